/*
 * Bundles what a retry step knows about one owner's retry entry: its key, an optional attempt
 * claim, the entry before and after staging, and flags that default to false.
 */
package com.alnemex.android.fast

internal data class FastReceiptRetryHandle(
    val ownerAuthority: FastReceiptOwnerAuthority,
    val entryKey: String,
    val claimManaged: Boolean = false,
    val attemptClaim: FastReceiptRetryAttemptClaim? = null,
    val priorEntry: com.alnemex.android.fast.PendingFastReceiptRetry? = null,
    val stagedEntry: com.alnemex.android.fast.PendingFastReceiptRetry? = null,
    val durablyOwned: Boolean = false,
    val newlyEnqueued: Boolean = false,
    val shouldDispatch: Boolean = false,
)
