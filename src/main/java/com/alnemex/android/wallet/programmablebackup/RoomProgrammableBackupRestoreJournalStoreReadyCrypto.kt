/*
 * Returns the journal crypto state, creating its key and metadata row only when the journal is
 * entirely empty. Existing metadata must be exactly one row; it is verified against the acquired
 * key and capacity state. A concurrent first insert is detected by the constraint error and
 * handled by verifying the stored row instead.
 */
package com.alnemex.android.wallet.programmablebackup

import android.database.sqlite.SQLiteConstraintException

internal suspend fun RoomProgrammableBackupRestoreJournalStore.readyCryptoState(): ProgrammableBackupRestoreJournalCrypto {
    val metadataCount = dao.metadataCount()
    val existing = dao.metadata()
    // A nonzero count or a present row means metadata exists; it must then be exactly one readable
    // row, otherwise it is corrupt.
    if (metadataCount != 0 || existing != null) {
        if (metadataCount != 1 || existing == null) restoreJournalFailure(ProgrammableBackupRestoreJournalFailure.CORRUPT_METADATA)
        val crypto = acquireCrypto(false)
        verifyMetadata(existing, crypto)
        validateCapacityState()
        return crypto
    }
    if (!allowKeyCreation) restoreJournalFailure(ProgrammableBackupRestoreJournalFailure.KEY_UNAVAILABLE)
    // Without metadata the journal must be completely empty before a new key is created.
    if (dao.rowCount() != 0 || (dao.totalCiphertextBytes() ?: 0L) != 0L) restoreJournalFailure(ProgrammableBackupRestoreJournalFailure.CORRUPT_METADATA)
    val crypto = acquireCrypto(true)
    val hmac = crypto.metadataHmacKeyCheck()
    val created = ProgrammableBackupRestoreJournalMetadataEntity(
        1,
        1,
        hmac,
        crypto.encryptedMetadataKeyCheck(hmac),
    )
    try {
        dao.insertMetadata(created)
        // Verifying right after the insert confirms the stored key check matches the key just
        // acquired.
        verifyMetadata(created, crypto)
    } catch (_: SQLiteConstraintException) {
        // Another writer inserted the metadata first; verify theirs instead.
        val raced = dao.metadata() ?: restoreJournalFailure(ProgrammableBackupRestoreJournalFailure.CORRUPT_METADATA)
        verifyMetadata(raced, crypto)
    }
    return crypto
}
