/*
 * Checks that a sent outbox message has reached the indexer by polling it with growing pauses.
 * Only the two contextual payload types are checked, and any other type counts as accepted at
 * once. A lookup that throws counts as not found, while coroutine cancellation still propagates.
 */
package com.alnemex.android.chat

import com.alnemex.android.db.OutboxMessageEntity
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

class IndexerContextualOutboxAcceptanceVerifier(
    private val indexerClient: IndexerChatClient = IndexerChatClient(),
    // Waits between indexer lookups; one lookup more is made than there are delays.
    private val retryDelaysMillis: LongArray = longArrayOf(500, 1_500, 3_000, 5_000)
) : ContextualOutboxAcceptanceVerifier {
    override suspend fun verifyAccepted(
        txId: String,
        senderAddress: String,
        message: OutboxMessageEntity
    ): Boolean {
        if (!requiresIndexerAcceptanceVerification(message.payloadType)) {
            return true
        }
        // Uses Locale.ROOT so the lookup key does not change with the device locale.
        val normalizedTxId = txId.trim().lowercase(Locale.ROOT)
        // With the four default delays this gives five lookups and at most 10,000 ms of waiting.
        val maxAttempts = retryDelaysMillis.size + 1
        repeat(maxAttempts) { attemptIndex ->
            val contextualMessage = try {
                indexerClient.fetchContextualMessageByTxId(normalizedTxId, senderAddress)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                null
            }
            if (contextualMessage != null) return true
            // There is no pause after the last attempt, so a final miss returns false at once.
            if (attemptIndex < retryDelaysMillis.size) {
                delay(retryDelaysMillis[attemptIndex])
            }
        }
        return false
    }

    private fun requiresIndexerAcceptanceVerification(payloadType: String): Boolean {
        return payloadType == contextualPayloadType || payloadType == contextualControlPayloadType
    }

    private companion object {
        const val contextualPayloadType = "kasia/contextual-v1"
        const val contextualControlPayloadType = "kasia/contextual-control-v1"
    }
}
