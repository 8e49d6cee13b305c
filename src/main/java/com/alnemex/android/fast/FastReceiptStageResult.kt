package com.alnemex.android.fast

/** Result of staging a receipt retry entry. */
internal data class FastReceiptStageResult(
    val entry: PendingFastReceiptRetry,
    val attemptClaim: FastReceiptRetryAttemptClaim?,
    val priorEntry: PendingFastReceiptRetry?,
    val newlyEnqueued: Boolean,
)
