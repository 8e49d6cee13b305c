/*
 * Pauses direct-invite recovery with cause MasterOff for a given wallet guard handle. It does so
 * only when the master gate is currently off and the authority's current handle equals the
 * expected one; otherwise it rejects without calling the pause port. The pause outcome is then
 * mapped onto a passive safety result.
 */
package com.alnemex.android.growth

import com.alnemex.android.wallet.ActiveWalletGuardHandle

internal class DirectInviteRecoveryV3MasterOffPassiveSafety internal constructor(
    private val gates: DirectInviteRecoveryV3EffectiveGateProvider,
    private val authority: DirectInviteRecoveryV3CompletionAuthorityPort,
    private val pause: DirectInviteRecoveryV3PreDeactivationPausePort,
) {
    fun retainAndPause(
        expectedHandle: ActiveWalletGuardHandle,
    ): DirectInviteRecoveryV3PassiveSafetyResult {
        // An enabled gate or a handle that differs from the authority's current one both reject
        // before any pause attempt is made.
        if (gates.current().masterEnabled || authority.currentHandle() != expectedHandle) {
            return DirectInviteRecoveryV3PassiveSafetyResult.Rejected
        }
        return when (pause.pause(expectedHandle, DirectInviteRecoveryV3PauseCause.MasterOff)) {
            is DirectInviteRecoveryV3PauseOutcome.Updated ->
                DirectInviteRecoveryV3PassiveSafetyResult.Paused
            DirectInviteRecoveryV3PauseOutcome.AlreadyPaused ->
                DirectInviteRecoveryV3PassiveSafetyResult.AlreadyPaused
            DirectInviteRecoveryV3PauseOutcome.Absent ->
                DirectInviteRecoveryV3PassiveSafetyResult.Absent
            DirectInviteRecoveryV3PauseOutcome.SecurityLocked ->
                DirectInviteRecoveryV3PassiveSafetyResult.SecurityLocked
            // Session adoption and guard rejection both map to Rejected, so callers cannot tell
            // them apart.
            DirectInviteRecoveryV3PauseOutcome.SessionAdoptionRequired,
            DirectInviteRecoveryV3PauseOutcome.GuardRejected,
            -> DirectInviteRecoveryV3PassiveSafetyResult.Rejected
        }
    }
}
