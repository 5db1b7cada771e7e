/*
 * Hosts the chat client's single activity. It builds the Compose UI around a DeskViewModel made
 * from DeskPrefs, and turns auth deep links into a stored session. DeskApp chooses between the
 * sign-in screen and the chat scaffold from the ViewModel's ui state. Composer and Bubble only
 * draw what they are given and report back through ViewModel calls. Auth intents arrive through
 * onCreate and onNewIntent, and handleAuthIntent persists the token in DeskPrefs before forwarding
 * it to the ViewModel held in vmRef. vmRef is filled only once composition has run.
 */
package nl.meldaria.myai

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.viewModel
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Assigned in onCreate before setContent and before the first handleAuthIntent call, because
     * both the ViewModel factory and the save coroutine read it.
     */
    private lateinit var store: DeskPrefs
    // The ViewModel is Compose-scoped; hold a reference so the deep-link handler can reach it.
    private val vmRef = AtomicReference<DeskViewModel?>(null)

    // Last token that was persisted, so a redelivered auth intent is not saved twice.
    private val lastAuthToken = AtomicReference<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        store = DeskPrefs(applicationContext)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                val vm: DeskViewModel = viewModel(factory = DeskVmFactory(store))
                // This runs on every recomposition, but viewModel returns the activity's existing
                // instance, so vmRef keeps pointing at the same ViewModel.
                vmRef.set(vm)
                // If we landed on this activity from an auth callback, process it with the fresh VM.
                LaunchedEffect(intent?.dataString) { handleAuthIntent(intent) }
                DeskApp(vm)
            }
        }
        // vmRef may still be null at this point, so on a cold start this call can persist the
        // token without reaching the ViewModel. The LaunchedEffect call that follows then takes
        // the already-handled branch and delivers it.
        handleAuthIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later reads of intent, including the LaunchedEffect
        // key, see this callback instead of the launch intent.
        setIntent(intent)
        handleAuthIntent(intent)
    }

    /**
     * Handles the `nl.meldaria.myai://auth` callback carrying a device token and a user label:
     * persists them together with the saved server URL and hands the token to the ViewModel.
     *
     * A callback whose token was already processed is not persisted again; the token is only
     * passed to the ViewModel once more.
     */
    private fun handleAuthIntent(intent: Intent?) {
        val data = intent?.data ?: return
        // Any other scheme or host is ignored, so ordinary launches with no matching data fall
        // through without touching stored credentials.
        if (data.scheme != "nl.meldaria.myai" || data.host != "auth") return
        // A missing query parameter becomes an empty string. A missing user is tolerated and
        // stored as empty, but a blank token stops the whole callback.
        val token = data.getQueryParameter("token").orEmpty()
        val user = data.getQueryParameter("user").orEmpty()
        if (token.isBlank()) return
        if (lastAuthToken.get() == token) {
            // Already handled (redelivered intent): do not re-persist anything.
            vmRef.get()?.acceptDeviceToken(token, user)
            return
        }
        // Recorded before the coroutine starts, so a second call arriving while the save is still
        // running takes the early-return branch instead of saving again.
        lastAuthToken.set(token)
        lifecycleScope.launch {
            // Only the first of the three loaded values, the saved server URL, is used; the stored
            // token and user are replaced below.
            val (saved, _, _) = store.load()
            // A blank saved URL falls back to a fixed default, so save always receives a non-blank
            // server URL alongside the new token.
            val serverUrl = saved.ifBlank { "https://desk.example" }
            store.save(serverUrl, token, user)
            vmRef.get()?.acceptDeviceToken(token, user)
        }
    }
}

/**
 * Only these roles are set; every other color role keeps the material3 dark defaults.
 */
private fun darkColorScheme(): ColorScheme = androidx.compose.material3.darkColorScheme(
    primary = Color(0xFF5B9DFF),
    background = Color(0xFF0B0F14),
    onBackground = Color(0xFFE7EEF7),
    surface = Color(0xFF121821),
    onSurface = Color(0xFFE7EEF7),
    error = Color(0xFFFF6B6B),
)

@Composable
fun DeskApp(vm: DeskViewModel) {
    val ui by vm.ui.collectAsState()
    // The sign-in screen also appears while a session exists if settings are open. For example, a
    // non-blank token with settingsOpen true shows SignInScreen with its Back to chat option.
    if (ui.settingsOpen || ui.token.isBlank()) SignInScreen(vm) else {
        Scaffold(
            containerColor = MaterialTheme.colorScheme.background,
            topBar = {
                TopAppBar(
                    title = {
                        Column {
                            Text(
                                "MyAI Delta",
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.titleMedium,
                            )
                            // An empty status is shown as a fixed placeholder, so the subtitle row
                            // never collapses.
                            Text(
                                ui.status.ifBlank { "Ready" },
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.labelSmall,
                                color = Color(0xFF8B9BB0),
                            )
                        }
                    },
                    actions = {
                        IconButton(onClick = { vm.newSession() }) {
                            Icon(Icons.Default.Refresh, "Новая сессия")
                        }
                        IconButton(onClick = { vm.openSettings(true) }) {
                            Icon(Icons.Default.Settings, "Settings")
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface),
                )
            },
            bottomBar = {
                Composer(
                    draft = ui.draft,
                    busy = ui.busy,
                    onDraft = { vm.setDraft(it) },
                    onSend = { vm.send() },
                    onSignOut = { vm.signOut() },
                )
            },
        ) { pad ->
            val listState = rememberLazyListState()
            // Keying on the last line's body as well as the count re-runs the scroll when the
            // final message's text changes without a new line being added.
            LaunchedEffect(ui.lines.size, ui.lines.lastOrNull()?.body) {
                if (ui.lines.isNotEmpty())
                    // Scrolls to the newest line. With three lines, the target index is 2.
                    listState.animateScrollToItem((ui.lines.size - 1).coerceAtLeast(0))
            }
            LazyColumn(
                state = listState,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(pad)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                items(ui.lines) { line ->
                    Bubble(line)
                }
            }
        }
    }
}

@Composable
private fun SignInScreen(vm: DeskViewModel) {
    val ui by vm.ui.collectAsState()
    // The field's local state is rebuilt whenever the ViewModel's baseUrl changes, so any unsaved
    // typing is replaced by the new value.
    val baseState = remember(ui.baseUrl) { mutableStateOf(ui.baseUrl) }
    // The MutableState itself, not just its value, is passed to SignInLoginAction below, so the
    // action can read whatever is in the field when it is clicked.
    var base by baseState
    val ctx = LocalContext.current
    Scaffold(containerColor = MaterialTheme.colorScheme.background) { pad ->
        Column(
            modifier = Modifier
                .padding(pad)
                .padding(24.dp)
                .fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(48.dp))
            Text("MyAI Delta", style = MaterialTheme.typography.headlineMedium)
            Text(
                "Sign in with your Example account (Authentik). No API key typing — the browser hands a " +
                "desk session back to the app.",
                color = Color(0xFF8B9BB0),
            )
            OutlinedTextField(
                value = base,
                onValueChange = { base = it },
                label = { Text("Server URL") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // SignInLoginAction saves the typed URL and opens its login page in a browser tab. The
            // typed URL goes to it at click time, not on every keystroke.
            Button(
                onClick = SignInLoginAction(vm, ctx, baseState),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
            ) { Text("Sign in via Authentik") }
            Text(
                "Opens Authentik in a secure browser tab, then returns here automatically.",
                color = Color(0xFF8B9BB0),
                style = MaterialTheme.typography.bodySmall,
            )
            // These options appear only when a session token already exists, letting a signed-in
            // user leave settings without signing in again.
            if (ui.token.isNotBlank()) {
                TextButton(onClick = { vm.signOut() }) { Text("Sign out of current session") }
                TextButton(onClick = SignInSettingsAction(vm)) { Text("Back to chat") }
            }
            // Status messages from the ViewModel, such as sign-in progress or errors, are shown
            // only when non-blank.
            if (ui.status.isNotBlank()) {
                Text(ui.status, color = Color(0xFF8B9BB0), style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}

@Composable
private fun Composer(
    draft: String,
    busy: Boolean,
    onDraft: (String) -> Unit,
    onSend: () -> Unit,
    onSignOut: () -> Unit,
) {
    // Stateless composer: the draft text and busy flag come from the caller, and every edit is
    // passed back through onDraft.
    Surface(
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 2.dp,
    ) {
        Column {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.End,
            ) {
                TextButton(onClick = onSignOut) { Text("Sign out") }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(10.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                OutlinedTextField(
                    value = draft,
                    onValueChange = onDraft,
                    modifier = Modifier.weight(1f),
                    enabled = !busy,
                    placeholder = {
                        Text("Ask MyAI Delta to build or fix something")
                    },
                    maxLines = 6,
                )
                Spacer(Modifier.width(8.dp))
                FilledIconButton(
                    onClick = onSend,
                    enabled = !busy && draft.isNotBlank(),
                ) {
                    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send")
                }
            }
        }
    }
}

@Composable
private fun Bubble(line: ChatLine) {
    // User lines get a distinct background and are aligned to the end. All other lines use the
    // surface color and are aligned to the start.
    val bg = if (line.isUser) Color(0xFF1A2740) else MaterialTheme.colorScheme.surface
    val align = if (line.isUser) Alignment.CenterEnd else Alignment.CenterStart
    Box(Modifier.fillMaxWidth(), contentAlignment = align) {
        Column(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .background(bg, RoundedCornerShape(12.dp))
                .padding(12.dp),
        ) {
            Text(
                line.who,
                color = Color(0xFF8B9BB0),
                style = MaterialTheme.typography.labelSmall,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                line.body.ifBlank { "…" },
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
