/*
 * Pairs a pending hint as it was before and after an attempt claim. Construction fails unless both
 * txIds match ignoring case and the claim ID is non-blank.
 */
package com.alnemex.android.chat

internal data class DirectContextualPushAttemptClaim(
    val previous: PendingDirectContextualPushHint,
    val attempted: PendingDirectContextualPushHint
) {
    init {
        require(attempted.txId.equals(previous.txId, ignoreCase = true))
        require(!attempted.attemptClaimId.isNullOrBlank())
    }
}
