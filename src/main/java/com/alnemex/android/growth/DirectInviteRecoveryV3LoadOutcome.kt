/*
 * Results of a recovery vault load. Only Loaded carries a snapshot; the other four cases are
 * payload-free singletons that callers branch on.
 */
package com.alnemex.android.growth

internal sealed interface DirectInviteRecoveryV3LoadOutcome {
    class Loaded(val snapshot: DirectInviteRecoveryV3VaultSnapshot) : DirectInviteRecoveryV3LoadOutcome
    data object SessionAdoptionRequired : DirectInviteRecoveryV3LoadOutcome
    data object Absent : DirectInviteRecoveryV3LoadOutcome
    data object GuardRejected : DirectInviteRecoveryV3LoadOutcome
    data object SecurityLocked : DirectInviteRecoveryV3LoadOutcome
}
