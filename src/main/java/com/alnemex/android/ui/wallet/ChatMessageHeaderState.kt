/*
 * Holds a chat message header's labels and joins the present ones with " - " separators.
 */
package com.alnemex.android.ui.wallet

data class ChatMessageHeaderState(
    val authorLabel: String,
    val timestampLabel: String,
    val statusLabel: String?,
) {
    val displayText: String
        get() = listOfNotNull(authorLabel, timestampLabel, statusLabel).joinToString(" - ")
}
