/*
 * Opens the lookup crypto from the single stored metadata row, or returns null when no metadata
 * exists yet. Inconsistent metadata or an unavailable AES key ends in a watch-queue failure
 * instead.
 */
package com.alnemex.android.wallet.programmablebackup

internal suspend fun RoomProgrammableBackupWatchQueueStore.existingLookupCryptoBody():
    ProgrammableBackupWatchQueueCrypto? {
    val metadataCount = dao.metadataCount()
    val metadata = dao.metadata()
    // Without metadata the queue must not hold any rows.
    if (metadataCount == 0 && metadata == null) {
        if (dao.hasAnyRows()) {
            watchQueueFailure(ProgrammableBackupWatchQueueFailure.INTEGRITY_FAILURE)
        }
        return null
    }
    // Some metadata is present at this point, so any state other than exactly one readable row
    // fails, for example a count of 2, or a count of 1 with a null row.
    if (metadataCount != 1 || metadata == null) {
        watchQueueFailure(ProgrammableBackupWatchQueueFailure.INTEGRITY_FAILURE)
    }
    validateMetadataShape(metadata)
    val crypto = ProgrammableBackupWatchQueueCrypto.open(
        aesKeyProvider.acquire(false) ?: watchQueueFailure(ProgrammableBackupWatchQueueFailure.KEY_UNAVAILABLE),
        metadata.wrappedLookupKey,
    )
    verifyMetadata(metadata, crypto)
    return crypto
}
