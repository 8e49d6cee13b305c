/*
 * Pairs a pending retry before and after a claim: keys must match, and the claim id must be
 * non-blank.
 */
package com.alnemex.android.push

data class DirectReceiptAttemptClaim(
    val previous: PendingDirectReceiptRetry,
    val attempted: PendingDirectReceiptRetry,
) {
    init {
        require(previous.key == attempted.key)
        require(!attempted.attemptClaimId.isNullOrBlank())
    }
}
