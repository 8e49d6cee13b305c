/*
 * Returns the queue's crypto inside one transaction. When metadata exists, the crypto is opened
 * from the stored row, then the row and capacity are checked. Otherwise a new key and metadata row
 * are created, but only when allowKeyCreation is set and every queue and projection table is
 * empty.
 */
package com.alnemex.android.wallet.programmablebackup

import androidx.room.withTransaction

internal suspend fun RoomProgrammableBackupWatchQueueStore.readyCryptoTransaction(): ProgrammableBackupWatchQueueCrypto {
    return database.withTransaction {
        val metadataCount = dao.metadataCount()
        val metadata = dao.metadata()
        // A nonzero count or a present row both mean metadata exists; then exactly one row is
        // required, so a count of 2 fails integrity.
        if (metadataCount != 0 || metadata != null) {
            if (metadataCount != 1 || metadata == null) watchQueueFailure(ProgrammableBackupWatchQueueFailure.INTEGRITY_FAILURE)
            validateMetadataShape(metadata)
            // A null key from acquire(false) fails as KEY_UNAVAILABLE.
            val crypto = ProgrammableBackupWatchQueueCrypto.open(aesKeyProvider.acquire(false) ?: watchQueueFailure(ProgrammableBackupWatchQueueFailure.KEY_UNAVAILABLE), metadata.wrappedLookupKey)
            verifyMetadata(metadata, crypto)
            validateCapacityState()
            validateProjectionCapacityState()
            return@withTransaction crypto
        }
        if (!allowKeyCreation) watchQueueFailure(ProgrammableBackupWatchQueueFailure.KEY_UNAVAILABLE)
        val capacity = validateProjectionCapacityState()
        // Rows, ciphertext bytes, heads or receipts with no metadata row are treated as an
        // integrity failure rather than kept under a new key.
        if (dao.rowCount() != 0 || dao.totalCiphertextBytes() != 0L || capacity.heads != 0 || capacity.receipts != 0 || capacity.ciphertextBytes != 0L) {
            watchQueueFailure(ProgrammableBackupWatchQueueFailure.INTEGRITY_FAILURE)
        }
        val crypto = ProgrammableBackupWatchQueueCrypto.create(aesKeyProvider.acquire(true) ?: watchQueueFailure(ProgrammableBackupWatchQueueFailure.KEY_UNAVAILABLE), randomness)
        val wrappedLookupKey = crypto.wrappedLookupKey()
        val metadataHmacKeyCheck = crypto.metadataHmacKeyCheck()
        val created = ProgrammableBackupWatchQueueMetadataEntity(
            singletonId = 1,
            storageSchemaVersion = 1,
            wrappedLookupKey = wrappedLookupKey,
            hmacKeyCheck = metadataHmacKeyCheck,
            encryptedKeyCheck = crypto.encryptedMetadataKeyCheck(metadataHmacKeyCheck, wrappedLookupKey),
        )
        dao.insertMetadata(created)
        // The newly inserted row goes through the same verification that later opens will apply.
        verifyMetadata(created, crypto)
        crypto
    }
}
