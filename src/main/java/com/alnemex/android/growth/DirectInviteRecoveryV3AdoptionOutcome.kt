/*
 * Lists the possible results of an adoption attempt; only Adopted and Loaded carry a vault
 * snapshot, and a when over them can be exhaustive.
 */
package com.alnemex.android.growth

internal sealed interface DirectInviteRecoveryV3AdoptionOutcome {
    class Adopted(val snapshot: DirectInviteRecoveryV3VaultSnapshot) : DirectInviteRecoveryV3AdoptionOutcome
    class Loaded(val snapshot: DirectInviteRecoveryV3VaultSnapshot) : DirectInviteRecoveryV3AdoptionOutcome
    data object GuardRejected : DirectInviteRecoveryV3AdoptionOutcome
    data object Conflict : DirectInviteRecoveryV3AdoptionOutcome
    data object SecurityLocked : DirectInviteRecoveryV3AdoptionOutcome
}
