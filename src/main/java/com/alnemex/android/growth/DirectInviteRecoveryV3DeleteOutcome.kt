/*
 * Outcomes of deleting from the vault, none carrying data, with Absent kept apart from Deleted so
 * callers can tell a missing record from a removal.
 */
package com.alnemex.android.growth

internal sealed interface DirectInviteRecoveryV3DeleteOutcome {
    data object Deleted : DirectInviteRecoveryV3DeleteOutcome
    data object Absent : DirectInviteRecoveryV3DeleteOutcome
    data object Conflict : DirectInviteRecoveryV3DeleteOutcome
    data object SessionAdoptionRequired : DirectInviteRecoveryV3DeleteOutcome
    data object GuardRejected : DirectInviteRecoveryV3DeleteOutcome
    data object SecurityLocked : DirectInviteRecoveryV3DeleteOutcome
}
