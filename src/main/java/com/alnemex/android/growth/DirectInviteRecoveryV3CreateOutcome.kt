/*
 * Results of creating a vault, where only Created carries a snapshot, and it is a plain class, so
 * its equality is by identity.
 */
package com.alnemex.android.growth

internal sealed interface DirectInviteRecoveryV3CreateOutcome {
    class Created(val snapshot: DirectInviteRecoveryV3VaultSnapshot) : DirectInviteRecoveryV3CreateOutcome
    data object AlreadyExists : DirectInviteRecoveryV3CreateOutcome
    data object SessionAdoptionRequired : DirectInviteRecoveryV3CreateOutcome
    data object GuardRejected : DirectInviteRecoveryV3CreateOutcome
    data object SecurityLocked : DirectInviteRecoveryV3CreateOutcome
}
