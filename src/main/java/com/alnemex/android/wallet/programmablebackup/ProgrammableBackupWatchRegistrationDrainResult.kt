/*
 * Carries five integer counters, named for claimed, registered, retried, blocked and stale claims.
 */
package com.alnemex.android.wallet.programmablebackup

data class ProgrammableBackupWatchRegistrationDrainResult(
    val claimedCount: Int,
    val registeredCount: Int,
    val retriedCount: Int,
    val blockedCount: Int,
    val staleClaimCount: Int,
)
