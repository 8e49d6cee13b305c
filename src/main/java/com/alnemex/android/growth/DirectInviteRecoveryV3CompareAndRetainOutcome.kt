/*
 * Returned by the vault port's compareAndRetain: Retained on success, or one of four refusals, all
 * data objects carrying no fields.
 */
package com.alnemex.android.growth

sealed interface DirectInviteRecoveryV3CompareAndRetainOutcome {
    data object Retained : DirectInviteRecoveryV3CompareAndRetainOutcome
    data object GuardRejected : DirectInviteRecoveryV3CompareAndRetainOutcome
    data object SessionAdoptionRequired : DirectInviteRecoveryV3CompareAndRetainOutcome
    data object SecurityLocked : DirectInviteRecoveryV3CompareAndRetainOutcome
    data object Conflict : DirectInviteRecoveryV3CompareAndRetainOutcome
}
