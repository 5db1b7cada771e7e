package nl.meldaria.myai

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.DeskStub
import java.util.concurrent.CompletableFuture

/** Each job run from MainActivity against the desk stand-in, as a user and the browser would. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp") // a phone's screen, which holds the whole sign-in screen
class DeskJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val prefs = DeskPrefs(ctx)
    private val browser = OkHttpClient.Builder().followRedirects(false).build()
    private lateinit var desk: HttpServer
    private lateinit var url: String

    @Before fun setUp() {
        runBlocking { ctx.dataStore.edit { it.clear() } }
        desk = DeskStub.start(0)
        url = "http://127.0.0.1:${desk.address.port}"
    }

    @After fun tearDown() = desk.stop(0)

    /** Reads the saved session on another thread: DataStore runs the app's edits on the main thread. */
    private fun saved(): Triple<String, String, String> {
        val read = CompletableFuture.supplyAsync { runBlocking { prefs.load() } }
        compose.waitUntil { shadowOf(Looper.getMainLooper()).idle(); read.isDone }
        return read.get()
    }

    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** What the browser does with the login page: the callback that its redirect names. */
    private fun browse(page: String): String =
        browser.newCall(Request.Builder().url(page).build()).execute().use { it.header("Location")!! }

    private fun callback(scenario: ActivityScenario<MainActivity>, uri: String) = scenario.onActivity {
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
    }

    /** Signs in through the sign-in screen and the browser; returns the token. */
    private fun signIn(scenario: ActivityScenario<MainActivity>): String {
        compose.onNodeWithText("Server URL").performTextReplacement("$url/")
        compose.onNodeWithText("Sign in via Authentik").performClick()
        var page = ""
        scenario.onActivity { page = shadowOf(it).nextStartedActivity.dataString!! }
        assertEquals("$url/oauth/login.php?app=1", page)
        val location = browse("$page&user=ann")
        callback(scenario, location)
        waitFor("desk · ann · desk stand-in")
        return Uri.parse(location).getQueryParameter("token")!!
    }

    /** A saved session, then the app started on it. */
    private fun chat(): Pair<ActivityScenario<MainActivity>, String> {
        val token = Uri.parse(browse("$url/oauth/login.php?app=1&user=ann")).getQueryParameter("token")!!
        runBlocking { prefs.save(url, token, "ann") }
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor("desk · ann · desk stand-in")
        return scenario to token
    }

    private fun send(text: String) {
        compose.onNodeWithText("Ask MyAI Delta to build or fix something").performTextInput(text)
        compose.onNodeWithContentDescription("Send").performClick()
    }

    @Test fun startWithoutSessionShowsSignIn() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("MyAI Delta").assertExists()
        compose.onNodeWithText("Server URL").assertExists()
        compose.onNodeWithText("Sign in via Authentik").assertExists()
    }

    @Test fun startWithSavedSessionShowsChatAndDeskStatus() {
        chat()
        compose.onNodeWithText("Sign out").assertExists()
    }

    @Test fun signInSavesTrimmedUrlAndOpensLoginPage() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Server URL").performTextReplacement("$url/")
        compose.onNodeWithText("Sign in via Authentik").performClick()
        compose.waitUntil { saved().first == url }
        scenario.onActivity {
            val open = shadowOf(it).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, open.action)
            assertEquals("$url/oauth/login.php?app=1", open.dataString)
        }
    }

    @Test fun callbackSignsInAndBlankTokenChangesNothing() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        callback(scenario, "nl.meldaria.myai://auth?token=&user=eve")
        compose.waitForIdle()
        assertEquals("", saved().second)
        compose.onNodeWithText("Sign in via Authentik").assertExists()
        val token = signIn(scenario)
        assertEquals(Triple(url, token, "ann"), saved())
        compose.onNodeWithText("Sign out").assertExists()
    }

    @Test fun chatStreamsReplyAndShowsRefusal() {
        val (_, token) = chat()
        compose.onNodeWithContentDescription("Send").assertIsNotEnabled()
        send("hello there desk")
        waitFor("echo: hello there desk")
        compose.onNodeWithText("hello there desk").assertExists()
        compose.onNodeWithText("desk stand-in").assertExists()
        waitFor("desk · ann")
        compose.onNodeWithText("Ask MyAI Delta to build or fix something").assertIsEnabled()
        browser.newCall(Request.Builder().url("$url/api/logout.php").header("Authorization", "Bearer $token")
            .post(ByteArray(0).toRequestBody()).build()).execute().close()
        send("again")
        waitFor("error: HTTP 401: unknown token")
    }

    @Test fun newSessionClearsLinesAndKeepsSignIn() {
        val (_, token) = chat()
        send("hello")
        waitFor("echo: hello")
        compose.onNodeWithContentDescription("Новая сессия").performClick()
        compose.onNodeWithText("echo: hello").assertDoesNotExist()
        compose.onNodeWithText("Sign out").assertExists()
        assertEquals(token, saved().second)
    }

    @Test fun signOutForgetsTokenAndKeepsUrl() {
        val (_, token) = chat()
        compose.onNodeWithText("Sign out").performClick()
        waitFor("signed out")
        compose.onNodeWithText("Sign in via Authentik").assertExists()
        assertEquals(Triple(url, "", ""), saved())
        val me = Request.Builder().url("$url/api/me.php").header("Authorization", "Bearer $token").build()
        assertEquals(401, browser.newCall(me).execute().use { it.code })
    }

    @Test fun settingsOpenFromChatAndReturn() {
        chat()
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithText("Sign out of current session").assertExists()
        compose.onNodeWithText("Back to chat").performClick()
        compose.onNodeWithText("Sign out").assertExists()
    }
}
