/*
 * Applies a prepared observation write through applyInTransaction, then requires the observation
 * to be resolved for the winning intent, so that only a fully applied or a matching replayed
 * observation counts as success.
 */
package com.alnemex.android.wallet.inactivity

internal suspend fun RoomInactivityLifecycleStore.applyObservationWrite(
    write: RoomInactivityLifecycleStore.PreparedWrite,
    winnerIntentId: String?,
): InactivityLifecycleWriteResult = when (applyInTransaction(write)) {
    InactivityLifecycleWriteResult.APPLIED -> {
        // A state write that applied but could not be resolved is raised as an exception, not
        // returned as a result.
        if (!resolveObservationInTransaction(write, winnerIntentId)) {
            throw RoomInactivityLifecycleStore.AtomicObservationConflictException()
        }
        InactivityLifecycleWriteResult.APPLIED
    }
    InactivityLifecycleWriteResult.REPLAY -> {
        // A replay is reported as REPLAY only when observationReplayIsAtomic confirms it for this
        // winner; otherwise it is CONFLICT.
        if (observationReplayIsAtomic(write, winnerIntentId)) {
            InactivityLifecycleWriteResult.REPLAY
        } else {
            InactivityLifecycleWriteResult.CONFLICT
        }
    }
    // IDEMPOTENT is not an accepted outcome for an observation, so it maps to CONFLICT.
    InactivityLifecycleWriteResult.IDEMPOTENT,
    InactivityLifecycleWriteResult.CONFLICT,
    -> InactivityLifecycleWriteResult.CONFLICT
}
