/*
 * Holds one immutable chat message, flagging whether the user sent it.
 */
package nl.meldaria.myai

data class ChatLine(val id: String, val who: String, val body: String, val isUser: Boolean)
