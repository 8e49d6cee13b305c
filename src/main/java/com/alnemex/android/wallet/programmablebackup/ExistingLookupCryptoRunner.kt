/*
 * Runs the metadata checks and the crypto opening inside one Room transaction.
 */
package com.alnemex.android.wallet.programmablebackup

import androidx.room.withTransaction

internal suspend fun RoomProgrammableBackupWatchQueueStore.existingLookupCryptoRunner():
    ProgrammableBackupWatchQueueCrypto? = database.withTransaction {
    existingLookupCryptoBody()
}
