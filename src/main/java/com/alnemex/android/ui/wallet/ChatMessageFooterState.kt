/*
 * Groups a chat message footer's timestamp label, optional status mark and the mark's tone.
 */
package com.alnemex.android.ui.wallet

data class ChatMessageFooterState(
    val timestampLabel: String,
    val statusMark: String?,
    val statusTone: ChatMessageStatusMarkTone,
)
