/*
 * Runs the entry lookup and identity check in one Room transaction, so the metadata check, the row
 * read and its decode all see the same database state.
 */
package com.alnemex.android.wallet.programmablebackup

import androidx.room.withTransaction

private suspend fun RoomProgrammableBackupWatchQueueStore.entryTransactionRunner(
    crypto: ProgrammableBackupWatchQueueCrypto,
    queueTag: ByteArray,
    serviceId: String,
    planId: String,
    planSequence: Long,
    planSha256: String,
): ProgrammableBackupWatchQueueEntry? = database.withTransaction {
    entryTransactionBody(crypto, queueTag, serviceId, planId, planSequence, planSha256)
}
