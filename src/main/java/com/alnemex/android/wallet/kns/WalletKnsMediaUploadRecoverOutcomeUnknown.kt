/*
 * During recovery, marks a record's upload outcome as unknown again in the journal and returns the
 * bare status.
 */
package com.alnemex.android.wallet.kns

internal suspend fun WalletKnsMediaUploadCoordinator.recoverOutcomeUnknownUpload(
    handle: String,
    record: WalletKnsMediaUploadJournalRecord,
): WalletKnsMediaUploadJournalStatus = journal.markUploadOutcomeUnknown(
    handle,
    record.status.updatedAtMillis,
)
