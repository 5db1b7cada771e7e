package nl.meldaria.myai

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicReference

class MainActivity : ComponentActivity() {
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
                vmRef.set(vm)
                // If we landed on this activity from an auth callback, process it with the fresh VM.
                LaunchedEffect(intent?.dataString) { handleAuthIntent(intent) }
                DeskApp(vm)
            }
        }
        handleAuthIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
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
        if (data.scheme != "nl.meldaria.myai" || data.host != "auth") return
        val token = data.getQueryParameter("token").orEmpty()
        val user = data.getQueryParameter("user").orEmpty()
        if (token.isBlank()) return
        if (lastAuthToken.get() == token) {
            // Already handled (redelivered intent): do not re-persist anything.
            vmRef.get()?.acceptDeviceToken(token, user)
            return
        }
        lastAuthToken.set(token)
        lifecycleScope.launch {
            val (saved, _, _) = store.load()
            val serverUrl = saved.ifBlank { "https://desk.example" }
            store.save(serverUrl, token, user)
            vmRef.get()?.acceptDeviceToken(token, user)
        }
    }
}
