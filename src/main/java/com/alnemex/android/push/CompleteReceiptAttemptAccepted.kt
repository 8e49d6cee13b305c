/*
 * Marks a claimed receipt attempt accepted in the outbox and returns the outbox's Boolean result.
 */
package com.alnemex.android.push

private suspend fun completeReceiptAttemptAccepted(
    outbox: AlneMexDirectReceiptRetryOutbox,
    attemptClaim: DirectReceiptAttemptClaim,
): Boolean {
    return outbox.completeAccepted(
        attemptClaim,
    )
}
