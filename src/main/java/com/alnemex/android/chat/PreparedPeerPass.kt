/*
 * Gathers one peer's prepared contextual messages, plus its handshakes and payments split by
 * direction, and a fetched count.
 */
package com.alnemex.android.chat

internal data class PreparedPeerPass(
    val peerAddress: String,
    val contextualMessages: List<PreparedContextualMessage>,
    val incomingHandshakes: List<IndexerHandshake>,
    val outgoingHandshakes: List<IndexerHandshake>,
    val incomingPayments: List<IndexerPayment>,
    val outgoingPayments: List<IndexerPayment>,
    val fetched: Int,
) {
    /**
     * True when any of the five lists is non-empty; fetched is not checked, so a pass that fetched
     * items but prepared none reports no work.
     */
    val hasWork: Boolean get() = contextualMessages.isNotEmpty() ||
        incomingHandshakes.isNotEmpty() ||
        outgoingHandshakes.isNotEmpty() ||
        incomingPayments.isNotEmpty() ||
        outgoingPayments.isNotEmpty()
}
