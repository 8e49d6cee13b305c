/*
 * Returns the journal crypto without creating it when absent. Exactly one metadata row gives
 * crypto verified against it. No metadata and no rows gives null. Any other combination fails as
 * corrupt metadata.
 */
package com.alnemex.android.wallet.programmablebackup

internal suspend fun RoomProgrammableBackupRestoreJournalStore.existingLookupTransaction(): ProgrammableBackupRestoreJournalCrypto? {
    val metadataCount = dao.metadataCount()
    val metadata = dao.metadata()
    if (metadataCount != 0 || metadata != null) {
        if (metadataCount != 1 || metadata == null) {
            restoreJournalFailure(ProgrammableBackupRestoreJournalFailure.CORRUPT_METADATA)
        }
        return acquireCrypto(createIfAbsent = false).also { crypto -> verifyMetadata(metadata, crypto) }
    }
    if (dao.hasAnyRows()) {
        restoreJournalFailure(ProgrammableBackupRestoreJournalFailure.CORRUPT_METADATA)
    }
    return null
}
