package com.alnemex.android.growth

import com.alnemex.android.wallet.ActiveWalletGuardHandle

/** Delegates the pause to the vault store, stamped with the clock's current time. */
internal class DirectInviteRecoveryV3PreDeactivationPauseAdapter(
    private val store: DirectInviteRecoveryV3VaultStore,
    private val clock: DirectInviteRecoveryV3CompletionClock
) : DirectInviteRecoveryV3PreDeactivationPausePort {
    /**
     * The time is read on each call, so every pause is stamped with when it was requested, not
     * when the adapter was built.
     */
    override fun pause(
        expectedHandle: ActiveWalletGuardHandle,
        cause: DirectInviteRecoveryV3PauseCause
    ): DirectInviteRecoveryV3PauseOutcome =
        store.pauseAuthenticatedRecords(expectedHandle, cause, clock.nowMillis())
}
