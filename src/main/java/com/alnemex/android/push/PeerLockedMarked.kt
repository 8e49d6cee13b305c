/*
 * Writes the sent checkpoint for an attempted receipt retry through the owner pin, then settles
 * the outbox row for the same claim. A recorded checkpoint completes the claim, which must still
 * match; otherwise the claim is only marked accepted durably.
 */
package com.alnemex.android.push

import com.alnemex.android.db.SentReadReceiptRepository
import com.alnemex.android.wallet.DirectChatLocalAuthorityOperationPin
import kotlinx.coroutines.CoroutineScope

private class PeerLockedMarked(
    private val ownerPin: DirectChatLocalAuthorityOperationPin,
    private val outbox: AlneMexDirectReceiptRetryOutbox,
    private val attemptClaim: DirectReceiptAttemptClaim,
    private val sentReceiptRepository: SentReadReceiptRepository,
    private val attempted: PendingDirectReceiptRetry,
) : suspend CoroutineScope.() -> Boolean {
    override suspend fun CoroutineScope.invoke(): Boolean {
        // Records the sent checkpoint under the owner pin; false if the pin did not run the operation.
        val marked =
            ownerPin.mutate(
                false,
                SentCheckpointed(sentReceiptRepository, attempted),
            )
        if (marked) {
            // check throws IllegalStateException when completeAccepted returns false, even though
            // the checkpoint is already persisted.
            check(outbox.completeAccepted(attemptClaim)) {
                "Direct receipt sent checkpoint persisted but claimed row changed"
            }
        } else {
            outbox.markAcceptedDurably(attemptClaim)
        }
        // Reports whether the checkpoint was recorded, not the outbox call's result.
        return marked
    }
}
