/*
 * Declares the single pause call, which takes the expected wallet handle and a cause and returns a
 * pause outcome.
 */
package com.alnemex.android.growth

import com.alnemex.android.wallet.ActiveWalletGuardHandle

/** Pauses authenticated recovery records before wallet deactivation. */
internal interface DirectInviteRecoveryV3PreDeactivationPausePort {
    fun pause(
        expectedHandle: ActiveWalletGuardHandle,
        cause: DirectInviteRecoveryV3PauseCause
    ): DirectInviteRecoveryV3PauseOutcome
}
