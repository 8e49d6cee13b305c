/*
 * Lists the five results a purge can report as singleton objects, so a when over them needs no
 * else branch.
 */
package com.alnemex.android.growth

sealed interface DirectInviteRecoveryV3PurgeOutcome {
    data object Purged : DirectInviteRecoveryV3PurgeOutcome
    data object Absent : DirectInviteRecoveryV3PurgeOutcome
    data object SessionAdoptionRequired : DirectInviteRecoveryV3PurgeOutcome
    data object SecurityLocked : DirectInviteRecoveryV3PurgeOutcome
    data object GuardRejected : DirectInviteRecoveryV3PurgeOutcome
}
