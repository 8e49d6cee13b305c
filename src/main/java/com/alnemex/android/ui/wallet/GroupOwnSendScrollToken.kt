/*
 * Records one own send: its group, its generation and the tail message id before the send.
 */
package com.alnemex.android.ui.wallet

data class GroupOwnSendScrollToken(
    val groupId: String,
    val generation: Long,
    val baselineTailMessageId: Long?
)
