/*
 * Holds one indexer fetch for a chat, with handshakes, payments and contextual messages each split
 * into incoming and outgoing lists. The contextual lists default to empty.
 */
package com.alnemex.android.chat

data class IndexerChatSnapshot(
    val incomingHandshakes: List<IndexerHandshake>,
    val outgoingHandshakes: List<IndexerHandshake>,
    val incomingPayments: List<IndexerPayment>,
    val outgoingPayments: List<IndexerPayment>,
    val incomingContextualMessages: List<IndexerContextualMessage> = emptyList(),
    val outgoingContextualMessages: List<IndexerContextualMessage> = emptyList(),
) {
    /**
     * Recomputed on each access; for example, two incoming handshakes and one outgoing payment
     * give 3.
     */
    val totalItems: Int
        get() = incomingHandshakes.size +
            outgoingHandshakes.size +
            incomingPayments.size +
            outgoingPayments.size +
            incomingContextualMessages.size +
            outgoingContextualMessages.size
}
