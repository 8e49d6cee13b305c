/*
 * Six possible results of an insert attempt. Inserted and AlreadyMatching each carry a vault
 * snapshot, while the other four are payload-free singletons.
 */
package com.alnemex.android.growth

/**
 * Because the interface is sealed, a when over it can be exhaustive without an else branch.
 */
internal sealed interface DirectInviteRecoveryV3InsertOutcome {
    class Inserted(val snapshot: DirectInviteRecoveryV3VaultSnapshot) :
        DirectInviteRecoveryV3InsertOutcome

    class AlreadyMatching(val snapshot: DirectInviteRecoveryV3VaultSnapshot) :
        DirectInviteRecoveryV3InsertOutcome

    data object Conflict : DirectInviteRecoveryV3InsertOutcome
    data object GuardRejected : DirectInviteRecoveryV3InsertOutcome
    data object SecurityLocked : DirectInviteRecoveryV3InsertOutcome
    data object SessionAdoptionRequired : DirectInviteRecoveryV3InsertOutcome
}
