/*
 * Repairs the journal after an upload failure by choosing one step according to how far the upload
 * got.
 */
package com.alnemex.android.wallet.kns

internal suspend fun WalletKnsMediaUploadCoordinator.reconcileUploadAfterFailure(
    uploadAttempt: WalletKnsMediaUploadAttempt?,
    beginUploadInvoked: Boolean,
    safeStatus: WalletKnsMediaUploadJournalStatus?,
) {
    // The branches are checked in order, and when there is neither an attempt nor a status,
    // nothing happens.
    when {
        uploadAttempt != null -> ensureUnknownOutcome(uploadAttempt)
        beginUploadInvoked && safeStatus != null -> reconcileAmbiguousBeginUpload(safeStatus)
        safeStatus != null -> ensureSafelyCancelled(safeStatus)
    }
}
