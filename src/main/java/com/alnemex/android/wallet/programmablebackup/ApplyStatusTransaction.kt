/*
 * Runs applyStatusInTransaction inside a Room transaction, so the head read, capacity check and
 * write commit together or not at all.
 */
package com.alnemex.android.wallet.programmablebackup

import androidx.room.withTransaction

internal suspend fun RoomProgrammableBackupWatchQueueStore.applyStatusTransaction(
    crypto: ProgrammableBackupWatchQueueCrypto,
    identity: ProgrammableBackupWatchProjectionIdentity,
    snapshot: ProgrammableBackupWatchtowerStatusSnapshot,
    fetchedAtMillis: Long,
): ProgrammableBackupWatchProjectionWriteAction = database.withTransaction {
    applyStatusInTransaction(crypto, identity, snapshot, fetchedAtMillis)
}
