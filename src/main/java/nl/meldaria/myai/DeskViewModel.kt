/*
 * Holds the whole chat screen as one DeskUi state flow and drives it from saved credentials,
 * sign-in and sign-out, and a streamed chat endpoint. On creation it loads base URL, token and
 * username from DeskPrefs, then checks the token against the server's me endpoint. send appends
 * the user's line and an empty agent line, then streamChat reads the server-sent-event response
 * line by line. handleSse turns each event into edits of that agent line or of the status text,
 * usually through patchAgent. The busy flag stops a second send while a stream is running.
 */
package nl.meldaria.myai

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/** Creates the DeskViewModel on the app's DeskPrefs. */
class DeskVmFactory(private val prefs: DeskPrefs) : ViewModelProvider.Factory {
    /**
     * The unchecked cast is needed because modelClass is ignored, so every request from this
     * factory gets a DeskViewModel.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = DeskViewModel(prefs) as T
}

class DeskViewModel(private val prefs: DeskPrefs) : ViewModel() {
    /**
     * All state changes go through update, which applies its lambda to the latest value and
     * retries if another thread changed the state in between, so edits from the IO and Main
     * dispatchers are not lost.
     */
    private val _ui = MutableStateFlow(DeskUi())
    val ui: StateFlow<DeskUi> = _ui.asStateFlow()

    /**
     * OkHttp's read timeout limits the gap between received bytes, so a stream that sends nothing
     * for longer than this fails with an exception.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(620, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    init {
        viewModelScope.launch {
            val (url, tok, user) = prefs.load()
            // Settings open exactly when no token is stored, and a blank stored URL falls back to
            // the default base.
            _ui.update { it.copy(baseUrl = url.ifBlank { "https://desk.example" }, token = tok, username = user, settingsOpen = tok.isBlank(), status = if (tok.isBlank()) "Sign in with Example" else "desk · $user") }
            // false keeps settings closed on a 401 or 403 at startup; the status still reports the
            // expired session.
            if (tok.isNotBlank()) probeMe(false)
        }
    }

    fun setDraft(s: String) = _ui.update { it.copy(draft = s) }
    fun openSettings(v: Boolean) = _ui.update { it.copy(settingsOpen = v) }

    /** Starts a new conversation: the chat lines are cleared, the sign-in stays. */
    fun newSession() = _ui.update { it.copy(lines = emptyList()) }

    fun acceptDeviceToken(token: String, username: String) {
        viewModelScope.launch {
            // The token is saved with the current base URL, or the default base when none is set
            // yet.
            val base = _ui.value.baseUrl.ifBlank { "https://desk.example" }
            prefs.save(base, token, username)
            _ui.update {
                it.copy(
                    token = token,
                    username = username,
                    status = "signed in · $username",
                    settingsOpen = false,
                )
            }
            // Confirms the new token and replaces the username with the server's value if it
            // returns one.
            probeMe(false)
        }
    }

    fun saveBaseUrl(base: String) {
        viewModelScope.launch {
            val b = base.trim().trimEnd('/')
            prefs.save(b, _ui.value.token, _ui.value.username)
            _ui.update { it.copy(baseUrl = b) }
        }
    }

    fun signOut() {
        viewModelScope.launch {
            val u = _ui.value
            // runCatching discards any network or HTTP failure, so local sign-out always happens,
            // and the response is closed without being read.
            if (u.token.isNotBlank()) {
                withContext(Dispatchers.IO) {
                    runCatching {
                        http.newCall(
                            Request.Builder()
                                .url("${u.baseUrl}/api/logout.php")
                                .header("Authorization", "Bearer ${u.token}")
                                .post(ByteArray(0).toRequestBody())
                                .build()
                        ).execute().close()
                    }
                }
            }
            prefs.clearSession()
            _ui.update {
                it.copy(
                    token = "",
                    username = "",
                    lines = emptyList(),
                    status = "signed out",
                    settingsOpen = true,
                )
            }
        }
    }

    /**
     * A 401 or 403 with forceSignInOnFail opens settings. Any other non-success code, or 401/403
     * without the flag, only changes the status. A thrown error, including invalid JSON in a
     * successful response, is shown as "desk offline".
     */
    private suspend fun probeMe(forceSignInOnFail: Boolean = true) {
        val u = _ui.value
        if (u.token.isBlank()) return
        try {
            val req = Request.Builder()
                .url("${u.baseUrl}/api/me.php")
                .header("Authorization", "Bearer ${u.token}")
                .get()
                .build()
            withContext(Dispatchers.IO) {
                http.newCall(req).execute().use { r ->
                    val body = r.body?.string().orEmpty()
                    if (!r.isSuccessful) {
                        // For example, code 500 is not a hard failure, so the status becomes "desk
                        // offline · HTTP 500".
                        val hardAuthFail = r.code == 401 || r.code == 403
                        if (hardAuthFail && forceSignInOnFail) {
                            _ui.update { it.copy(status = "session expired — sign in again", settingsOpen = true) }
                        } else {
                            _ui.update {
                                it.copy(
                                    status = if (hardAuthFail) "session expired — open settings to sign in"
                                    else "desk offline · HTTP ${r.code}"
                                )
                            }
                        }
                        // This leaves only the IO block, which skips the JSON parsing below for
                        // failed responses.
                        return@withContext
                    }
                    val j = JSONObject(body)
                    // If the server sends no user, the stored username is kept.
                    val name = j.optString("user").ifBlank { u.username }
                    _ui.update {
                        it.copy(
                            username = name,
                            status = "desk · $name · ${j.optString("source")}",
                            settingsOpen = false,
                        )
                    }
                }
            }
        } catch (e: Throwable) {
            _ui.update { it.copy(status = "desk offline · ${e.message ?: "me failed"}") }
        }
    }

    fun send() {
        val text = _ui.value.draft.trim()
        // A blank draft or a running stream makes send do nothing, and the draft is kept.
        if (text.isEmpty() || _ui.value.busy) return
        if (_ui.value.token.isBlank()) {
            _ui.update { it.copy(status = "sign in first", settingsOpen = true) }
            return
        }
        val you = ChatLine(id = "u-${System.nanoTime()}", who = "You", body = text, isUser = true)
        // The agent line's id is the only link between streamed events and the line they edit.
        val agentId = "a-${System.nanoTime()}"
        _ui.update {
            it.copy(
                lines = it.lines + you + ChatLine(id = agentId, who = "delta", body = "", isUser = false),
                draft = "",
                busy = true,
                status = "streaming…",
            )
        }
        viewModelScope.launch {
            try {
                streamChat(text, agentId)
            } catch (e: Exception) {
                // A thrown error replaces any text already streamed into the agent line.
                patchAgent(agentId, "error: ${e.message}")
                _ui.update { it.copy(status = e.message ?: "error") }
            } finally {
                // busy is cleared on success and on failure, so send works again either way.
                _ui.update { it.copy(busy = false) }
            }
        }
    }

    private suspend fun streamChat(message: String, agentLineId: String) = withContext(Dispatchers.IO) {
        val u = _ui.value
        val jsonBody = JSONObject().put("message", message).put("from", "android").toString()
        val req = Request.Builder()
            .url("${u.baseUrl}/api/chat-stream.php")
            .header("Authorization", "Bearer ${u.token}")
            .header("Accept", "text/event-stream")
            .header("Content-Type", "application/json")
            .post(jsonBody.toRequestBody("application/json".toMediaType()))
            .build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                // Only the first 400 characters of an error body go into the exception message,
                // which becomes the status text.
                val err = resp.body?.string().orEmpty().take(400)
                throw IllegalStateException("HTTP ${resp.code}: $err")
            }
            val source = resp.body?.source() ?: throw IllegalStateException("empty body")
            // Events without an "event:" line are handled under the name "message", which
            // handleSse ignores.
            var event = "message"
            val dataBuf = StringBuilder()
            // Server-sent events: an empty line ends the current event.
            while (!source.exhausted()) {
                val line = source.readUtf8Line() ?: break
                when {
                    line.startsWith(":") -> { /* comment */ }
                    line.startsWith("event:") -> event = line.removePrefix("event:").trim()
                    // Data lines are trimmed and joined with no separator, e.g. "data: {\"a\":"
                    // then "data: 1}" give {"a":1}.
                    line.startsWith("data:") -> dataBuf.append(line.removePrefix("data:").trim())
                    line.isEmpty() -> {
                        val payload = dataBuf.toString()
                        dataBuf.clear()
                        if (payload.isNotEmpty()) {
                            handleSse(event, payload, agentLineId)
                            // The event name is reset only after a dispatched payload, so a blank
                            // line with no data keeps the pending name.
                            event = "message"
                        }
                    }
                }
            }
        }
        // After the stream ends normally, the status shows the username again, or "idle" if there
        // is none.
        withContext(Dispatchers.Main) {
            _ui.update { it.copy(status = if (it.username.isNotBlank()) "desk · ${it.username}" else "idle") }
        }
    }

    private suspend fun handleSse(event: String, data: String, agentLineId: String) {
        // A payload that is not a JSON object is dropped without any change to the state.
        val j = try { JSONObject(data) } catch (_: Throwable) { return }
        when (event) {
            "delta" -> {
                val t = j.optString("text")
                // For example, body "Hel" with delta "lo" becomes "Hello"; with replace true it
                // becomes just "lo".
                val replace = j.optBoolean("replace")
                withContext(Dispatchers.Main) {
                    _ui.update { st ->
                        val lines = st.lines.toMutableList()
                        val idx = lines.indexOfFirst { it.id == agentLineId }
                        // If the agent line is gone, for example after newSession cleared the
                        // lines mid-stream, the delta is ignored.
                        if (idx >= 0) {
                            val cur = lines[idx]
                            val newBody = if (replace) t else cur.body + t
                            lines[idx] = cur.copy(body = newBody)
                        }
                        st.copy(lines = lines)
                    }
                }
            }
            "done" -> {
                // The final text, or the html field if text is blank, replaces the streamed body
                // after its tags are removed.
                val finalText = j.optString("text").ifBlank { j.optString("html") }
                if (finalText.isNotBlank()) patchAgent(agentLineId, stripTags(finalText))
                val from = j.optString("from")
                if (from.isNotBlank()) {
                    withContext(Dispatchers.Main) {
                        // A non-blank "from" renames the agent line's speaker.
                        _ui.update { st ->
                            st.copy(lines = st.lines.map { if (it.id == agentLineId) it.copy(who = from) else it })
                        }
                    }
                }
            }
            "error" -> patchAgent(agentLineId, "error: ${j.optString("error").ifBlank { data }}")
            "status" -> {
                val phase = j.optString("phase")
                val detail = j.optString("detail")
                withContext(Dispatchers.Main) {
                    // Blank parts are dropped, so phase "a" with detail "" shows "a", and both set
                    // shows "a · b".
                    _ui.update { it.copy(status = listOf(phase, detail).filter { s -> s.isNotBlank() }.joinToString(" · ")) }
                }
            }
            "html" -> {
                val t = j.optString("text").ifBlank { j.optString("html") }
                if (t.isNotBlank()) patchAgent(agentLineId, stripTags(t))
            }
        }
    }

    /**
     * The whole body is replaced; if no line has this id, the list is unchanged.
     */
    private suspend fun patchAgent(id: String, body: String) = withContext(Dispatchers.Main) {
        _ui.update { st ->
            st.copy(lines = st.lines.map { if (it.id == id) it.copy(body = body) else it })
        }
    }

    /**
     * For example, "<p>Hi<br/>there</p>" becomes "Hi\nthere\n" and then "Hi\nthere" after trim.
     */
    private fun stripTags(s: String): String =
        s.replace(Regex("<br\\s*/?>", RegexOption.IGNORE_CASE), "\n")
            .replace(Regex("</p>", RegexOption.IGNORE_CASE), "\n")
            .replace(Regex("<[^>]+>"), "")
            .trim()
}
