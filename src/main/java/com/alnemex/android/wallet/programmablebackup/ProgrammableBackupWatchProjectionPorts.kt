package com.alnemex.android.wallet.programmablebackup

/** The stored material that exactly matches a restore journal entry's bundle. */
interface ProgrammableBackupWatchProjectionMaterialPort {
    suspend fun exactMaterial(journal: ProgrammableBackupRestoreJournalEntry): ProgrammableBackupMaterialBatch
}

/** The watch bindings of the inactivity vault contracts in a material batch. */
interface ProgrammableBackupWatchProjectionLifecyclePort {
    suspend fun bindings(batch: ProgrammableBackupMaterialBatch): List<ProgrammableBackupWatchLifecycleBinding>
}

/** The durable watch queue that projected payloads are written to. */
interface ProgrammableBackupWatchProjectionQueuePort {
    suspend fun enqueue(
        payload: ProgrammableBackupWatchQueuePayload,
        createdAtMillis: Long,
    ): ProgrammableBackupWatchQueueEnqueueAction
}
