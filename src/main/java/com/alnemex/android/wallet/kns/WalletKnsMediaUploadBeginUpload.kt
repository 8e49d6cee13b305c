/*
 * Starts an upload attempt in the journal from a status's handle and updatedAtMillis.
 */
package com.alnemex.android.wallet.kns

internal suspend fun WalletKnsMediaUploadCoordinator.beginUploadAttempt(
    status: WalletKnsMediaUploadJournalStatus,
): WalletKnsMediaUploadAttempt = journal.beginUpload(
    status.handle,
    status.updatedAtMillis,
)
