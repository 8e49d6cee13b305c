/*
 * Satisfies the projection queue port by passing each payload and its creation time unchanged to
 * the Room watch queue store.
 */
package com.alnemex.android.wallet.programmablebackup

internal class RoomProgrammableBackupWatchProjectionQueueAdapter(
    private val store: RoomProgrammableBackupWatchQueueStore,
) : ProgrammableBackupWatchProjectionQueuePort {
    override suspend fun enqueue(
        payload: ProgrammableBackupWatchQueuePayload,
        createdAtMillis: Long,
    ) = store.enqueue(payload, createdAtMillis)
}
