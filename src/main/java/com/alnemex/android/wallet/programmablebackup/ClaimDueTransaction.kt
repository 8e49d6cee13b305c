/*
 * Wraps claimDueInTransaction in a Room transaction so selecting, checking and re-sealing the due
 * entry happen atomically.
 */
package com.alnemex.android.wallet.programmablebackup

import androidx.room.withTransaction

internal suspend fun RoomProgrammableBackupWatchQueueStore.claimDueTransaction(
    crypto: ProgrammableBackupWatchQueueCrypto,
    nowMillis: Long,
    expiresAtMillis: Long,
): ProgrammableBackupWatchQueueClaim? = database.withTransaction {
    claimDueInTransaction(
        crypto = crypto,
        nowMillis = nowMillis,
        expiresAtMillis = expiresAtMillis,
    )
}
