/*
 * Results a pause operation can report: Updated carries the resulting vault snapshot, and the five
 * data objects carry no payload, covering lock, absence, session, guard and already-paused cases.
 */
package com.alnemex.android.growth

/** Outcome of a pause operation. */
internal sealed interface DirectInviteRecoveryV3PauseOutcome {
    class Updated(
        val snapshot: DirectInviteRecoveryV3VaultSnapshot
    ) : DirectInviteRecoveryV3PauseOutcome

    data object SecurityLocked : DirectInviteRecoveryV3PauseOutcome

    data object Absent : DirectInviteRecoveryV3PauseOutcome

    data object SessionAdoptionRequired : DirectInviteRecoveryV3PauseOutcome

    data object GuardRejected : DirectInviteRecoveryV3PauseOutcome

    data object AlreadyPaused : DirectInviteRecoveryV3PauseOutcome
}
