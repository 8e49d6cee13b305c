/*
 * Carries a staged receipt retry entry, an optional attempt claim and a newly-enqueued flag.
 */
package com.alnemex.android.push

internal data class DirectReceiptStageResult(
    val entry: PendingDirectReceiptRetry,
    val attemptClaim: DirectReceiptAttemptClaim?,
    val newlyEnqueued: Boolean,
)
