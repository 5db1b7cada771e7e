package nl.meldaria.myai

import android.content.Context
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules under the jobs: the chat stream reader and the session check, against crafted answers. */
@RunWith(RobolectricTestRunner::class)
class DeskRulesTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer()
    private var me = MockResponse().setBody("""{"user":"ann","source":"mock"}""")
    private val streams = ArrayDeque<String>()

    @Before fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path == "/api/me.php") me else MockResponse().setBody(streams.removeFirst())
        }
        server.start()
        runBlocking {
            ctx.dataStore.edit { it.clear() }
            DeskPrefs(ctx).save(server.url("").toString().trimEnd('/'), "tok", "ann")
        }
    }

    @After fun tearDown() = server.shutdown()

    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    private fun signedIn() = DeskViewModel(DeskPrefs(ctx)).also { vm -> await { vm.ui.value.status == "desk · ann · mock" } }

    /** Sends a message that the given stream answers; returns the agent's line. */
    private fun chat(vm: DeskViewModel, stream: String): ChatLine {
        streams += stream
        vm.setDraft("hi")
        vm.send()
        await { !vm.ui.value.busy }
        return vm.ui.value.lines.last()
    }

    @Test fun streamJoinsDataLinesCarriesEventNamesAndReplaces() {
        val vm = signedIn()
        val statuses = mutableListOf<String>()
        CoroutineScope(Dispatchers.Unconfined).launch { vm.ui.collect { statuses += it.status } }
        val line = chat(vm, """
            : keep-alive
            event: delta
            data: {"text":"xx"}

            event: delta
            data: {"text":"He",
            data: "replace":true}

            event: delta

            data: {"text":"llo"}

            data: {"text":"!"}

            event: status
            data: {"phase":"tool","detail":"grep"}
            """.trimIndent() + "\n\n")
        assertEquals("Hello", line.body)
        assertTrue(statuses.toString(), "tool · grep" in statuses)
        assertEquals("desk · ann", vm.ui.value.status)
    }

    @Test fun htmlDoneAndErrorEventsSetTheReply() {
        val vm = signedIn()
        assertEquals("a\nb", chat(vm, "event: html\ndata: {\"html\":\"<p>a<br/>b</p>\"}\n\n").body)
        val done = chat(vm, "event: done\ndata: {\"html\":\"<b>x</b>y\",\"from\":\"bot\"}\n\n")
        assertEquals("xy" to "bot", done.body to done.who)
        assertEquals("error: boom", chat(vm, "event: error\ndata: {\"error\":\"boom\"}\n\n").body)
    }

    @Test fun sessionCheckTellsExpiredFromOfflineAndBadBody() {
        me = MockResponse().setResponseCode(401)
        val expired = DeskViewModel(DeskPrefs(ctx))
        await { expired.ui.value.status == "session expired — open settings to sign in" }
        assertFalse(expired.ui.value.settingsOpen)
        me = MockResponse().setResponseCode(500)
        val offline = DeskViewModel(DeskPrefs(ctx))
        await { offline.ui.value.status == "desk offline · HTTP 500" }
        me = MockResponse().setBody("<html>")
        val bad = DeskViewModel(DeskPrefs(ctx))
        await { bad.ui.value.status.startsWith("desk offline · ") }
        assertFalse(bad.ui.value.status, "HTTP" in bad.ui.value.status)
    }
}
