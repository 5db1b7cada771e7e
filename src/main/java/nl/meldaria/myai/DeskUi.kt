/*
 * Immutable screen state: connection settings, messages, unsent draft, and the busy, status and
 * settings-panel fields.
 */
package nl.meldaria.myai

data class DeskUi(
    val baseUrl: String = "https://chat.example",
    val token: String = "",
    val username: String = "",
    val lines: List<ChatLine> = emptyList(),
    val draft: String = "",
    val busy: Boolean = false,
    val status: String = "",
    val settingsOpen: Boolean = false,
)
