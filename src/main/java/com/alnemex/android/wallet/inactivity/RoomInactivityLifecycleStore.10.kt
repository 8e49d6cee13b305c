package com.alnemex.android.wallet.inactivity

import android.database.sqlite.SQLiteConstraintException

class RoomInactivityLifecycleStore : InactivityLifecycleCoordinatorStore {

    // Runs the write and reports constraint violations and atomic observation conflicts as CONFLICT.
    private suspend inline fun constraintAsConflict(
        block: suspend () -> InactivityLifecycleWriteResult,
    ): InactivityLifecycleWriteResult = try {
        // Other exceptions, including coroutine cancellation, propagate unchanged.
        block()
    } catch (_: SQLiteConstraintException) {
        InactivityLifecycleWriteResult.CONFLICT
    } catch (_: AtomicObservationConflictException) {
        InactivityLifecycleWriteResult.CONFLICT
    }

    /**
     * Private, so only this store can raise it; constraintAsConflict maps it to CONFLICT instead
     * of letting it escape.
     */
    private class AtomicObservationConflictException : RuntimeException()

    /**
     * Bundles the expected revision and state hash with the before and after states and every row
     * one write produces.
     */
    private data class PreparedWrite(
        val expectedRevision: Long,
        val expectedStateHash: String,
        val previous: InactivityStoredState,
        val resulting: InactivityStoredState,
        val event: InactivityLifecycleEvent,
        val resultingEntity: InactivityStateEntity,
        val checkpointEntity: InactivityCheckpointEntity,
        val resultingBeneficiaries: List<InactivityBeneficiaryEntity>,
        val checkpointBeneficiaries: List<InactivityCheckpointBeneficiaryEntity>,
        val eventEntity: InactivityEventEntity,
    )

    private data class ProgrammableBackupRestoreRecord(
        val current: InactivityStoredState,
        val previous: InactivityStoredState?,
    )

}
