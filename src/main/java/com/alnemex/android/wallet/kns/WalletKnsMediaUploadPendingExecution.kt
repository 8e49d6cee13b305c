/*
 * Marks an attempt's outcome as unknown in the journal and wraps the returned status as a Pending
 * execution result.
 */
package com.alnemex.android.wallet.kns

internal suspend fun WalletKnsMediaUploadCoordinator.markPendingUploadExecution(
    attempt: WalletKnsMediaUploadAttempt,
): WalletKnsMediaUploadExecutionResult.Pending = WalletKnsMediaUploadExecutionResult.Pending(
    journal.markUploadOutcomeUnknown(
        attempt.status.handle,
        attempt.status.updatedAtMillis,
    ),
)
