/*
 * Immutable record of one reaction change, compared field by field, with its target, emoji,
 * reactor, operation and ordering values.
 */
package com.alnemex.android.ui.wallet

internal data class DirectChatReactionEvent(
    val targetTxId: String,
    val emoji: String,
    val reactorStableId: String,
    val includesCurrentUser: Boolean,
    val operation: String,
    val createdAtMillis: Long,
    val eventOrder: Long,
    val eventId: String
)
