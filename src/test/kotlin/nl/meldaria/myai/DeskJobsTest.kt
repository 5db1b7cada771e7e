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
import androidx.test.core.app.ApplicationProvider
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
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.DeskStub
import java.util.concurrent.CompletableFuture

/** Each job run from MainActivity against the desk stand-in, as a user and the browser would. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp") // a phone's screen, which holds the whole sign-in screen
class DeskJobsTest {
    /** Closes the activity once the Compose test has ended, and runs what that leaves on the main looper. */
    @get:Rule(order = 0) val closing = object : ExternalResource() {
        override fun after() { app.close(); shadowOf(Looper.getMainLooper()).idle() }
    }
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val prefs = DeskPrefs(ctx)
    private val browser = OkHttpClient.Builder().followRedirects(false).build()
    private lateinit var desk: HttpServer
    private lateinit var url: String
    private lateinit var app: ActivityController<MainActivity>

    @Before fun setUp() {
        runBlocking { ctx.dataStore.edit { it.clear() } }
        desk = DeskStub.start(0)
        url = "http://127.0.0.1:${desk.address.port}"
    }

    @After fun tearDown() = desk.stop(0)

    private fun launch() {
        app = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** Reads the saved session on another thread: DataStore runs the app's edits on the main thread. */
    private fun saved(): Triple<String, String, String> {
        val read = CompletableFuture.supplyAsync { runBlocking { prefs.load() } }
        compose.waitUntil { shadowOf(Looper.getMainLooper()).idle(); read.isDone }
        return read.get()
    }

    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /** What the browser does with the login page: the callback that its redirect names. */
    private fun browse(page: String): String =
        browser.newCall(Request.Builder().url(page).build()).execute().use { it.header("Location")!! }

    private fun callback(uri: String) = app.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))

    /** Types the URL with a trailing slash and presses the sign-in button; returns the page that opened. */
    private fun signIn(): String {
        compose.onNodeWithText("Server URL").performTextReplacement("$url/")
        compose.onNodeWithText("Sign in via Authentik").performClick()
        val open = shadowOf(app.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        return open.dataString!!
    }

    /** A saved session, then the app started on it; returns its token. */
    private fun chat(): String {
        val token = Uri.parse(browse("$url/oauth/login.php?app=1&user=ann")).getQueryParameter("token")!!
        runBlocking { prefs.save(url, token, "ann") }
        launch()
        waitFor("desk · ann · desk stand-in")
        return token
    }

    private fun send(text: String) {
        compose.onNodeWithText("Ask MyAI Delta to build or fix something").performTextInput(text)
        compose.onNodeWithContentDescription("Send").performClick()
    }

    @Test fun startWithoutSessionShowsSignIn() {
        launch()
        compose.onNodeWithText("MyAI Delta").assertExists()
        compose.onNodeWithText("Server URL").assertExists()
        compose.onNodeWithText("Sign in via Authentik").assertExists()
    }

    @Test fun startWithSavedSessionShowsChatAndDeskStatus() {
        chat()
        compose.onNodeWithText("Sign out").assertExists()
    }

    @Test fun signInSavesTrimmedUrlAndOpensLoginPage() {
        launch()
        assertEquals("$url/oauth/login.php?app=1", signIn())
        compose.waitUntil { saved().first == url }
    }

    @Test fun callbackSignsInAndBlankTokenChangesNothing() {
        launch()
        callback("nl.meldaria.myai://auth?token=&user=eve")
        val settled = System.currentTimeMillis() + 500 // time for a save that must not happen
        compose.waitUntil { shadowOf(Looper.getMainLooper()).idle(); System.currentTimeMillis() > settled }
        assertEquals("", saved().third)
        compose.onNodeWithText("Sign in via Authentik").assertExists()
        val location = browse(signIn() + "&user=ann")
        callback(location)
        waitFor("desk · ann · desk stand-in")
        assertEquals(Triple(url, Uri.parse(location).getQueryParameter("token")!!, "ann"), saved())
        compose.onNodeWithText("Sign out").assertExists()
    }

    @Test fun chatStreamsReplyAndShowsRefusal() {
        val token = chat()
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
        val token = chat()
        send("hello")
        waitFor("echo: hello")
        compose.onNodeWithContentDescription("Новая сессия").performClick()
        compose.onNodeWithText("echo: hello").assertDoesNotExist()
        compose.onNodeWithText("Sign out").assertExists()
        assertEquals(token, saved().second)
    }

    @Test fun signOutForgetsTokenAndKeepsUrl() {
        val token = chat()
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
