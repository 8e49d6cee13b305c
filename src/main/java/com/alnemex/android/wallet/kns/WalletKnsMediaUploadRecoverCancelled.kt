/*
 * Recovers a cancelled upload by cancelling it safely in the journal at the record's
 * updatedAtMillis, then returns a Cancelled result.
 */
package com.alnemex.android.wallet.kns

internal suspend fun WalletKnsMediaUploadCoordinator.recoverCancelledUpload(
    handle: String,
    record: WalletKnsMediaUploadJournalRecord,
): WalletKnsMediaUploadRecoveryResult.Cancelled = WalletKnsMediaUploadRecoveryResult.Cancelled(
    journal.cancelSafe(
        handle,
        record.status.updatedAtMillis,
    ),
)
