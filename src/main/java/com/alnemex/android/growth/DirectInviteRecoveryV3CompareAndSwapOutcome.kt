/*
 * Returned by the vault port's compareAndSwap, with the same four refusals as the retain outcome,
 * but success is Updated, which hands back a vault snapshot.
 */
package com.alnemex.android.growth

/**
 * Only Updated carries a snapshot.
 */
internal sealed interface DirectInviteRecoveryV3CompareAndSwapOutcome {
    /**
     * A plain class rather than a data class, so two Updated values are equal only when they are
     * the same instance, even if their snapshots are equal.
     */
    class Updated(
        val snapshot: DirectInviteRecoveryV3VaultSnapshot
    ) : DirectInviteRecoveryV3CompareAndSwapOutcome
    data object GuardRejected : DirectInviteRecoveryV3CompareAndSwapOutcome
    data object SessionAdoptionRequired : DirectInviteRecoveryV3CompareAndSwapOutcome
    data object SecurityLocked : DirectInviteRecoveryV3CompareAndSwapOutcome
    data object Conflict : DirectInviteRecoveryV3CompareAndSwapOutcome
}
