/*
 * Persists server address, token and username in the "desk" preferences store; load fills gaps
 * with defaults, and logout wipes only session fields.
 */
package nl.meldaria.myai

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

// ── persistence (DataStore) ──
val Context.dataStore by preferencesDataStore(name = "desk")

class DeskPrefs(private val context: Context) {
    private val kUrl = stringPreferencesKey("base_url")
    private val kTok = stringPreferencesKey("api_token")
    private val kUser = stringPreferencesKey("username")

    // Reads one snapshot; a missing URL becomes the placeholder address, a missing token or
    // username an empty string.
    suspend fun load(): Triple<String, String, String> {
        val p = context.dataStore.data.first()
        return Triple(p[kUrl] ?: "https://chat.example", p[kTok] ?: "", p[kUser] ?: "")
    }

    suspend fun save(baseUrl: String, token: String, username: String = "") {
        context.dataStore.edit {
            it[kUrl] = baseUrl; it[kTok] = token
            // A blank username keeps any stored one.
            if (username.isNotBlank()) it[kUser] = username
        }
    }

    suspend fun clearSession() {
        // The base URL is kept.
        context.dataStore.edit { it.remove(kTok); it.remove(kUser) }
    }

}
