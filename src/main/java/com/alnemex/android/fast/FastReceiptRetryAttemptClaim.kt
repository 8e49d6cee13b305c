/*
 * Pairs a retry entry before and after an attempt claim; construction fails unless both entries
 * share a key and the attempted entry has a non-blank claim id.
 */
package com.alnemex.android.fast

internal data class FastReceiptRetryAttemptClaim(
    val previous: PendingFastReceiptRetry,
    val attempted: PendingFastReceiptRetry,
) {
    init {
        require(attempted.key == previous.key) {
            "Fast receipt retry claim must preserve the durable entry key"
        }
        requireNotNull(attempted.attemptClaimId?.takeIf(String::isNotBlank)) {
            "Fast receipt retry claim id is required"
        }
    }
}
