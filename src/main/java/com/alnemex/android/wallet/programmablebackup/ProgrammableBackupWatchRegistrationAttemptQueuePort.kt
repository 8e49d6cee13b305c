/*
 * Declares a suspending queue of registration attempts: claimDue hands out a claim for a given
 * duration, and that claim is then passed to complete, retry or block.
 */
package com.alnemex.android.wallet.programmablebackup

/**
 * Durable queue of pending watchtower registration attempts.
 */
interface ProgrammableBackupWatchRegistrationAttemptQueuePort {
    suspend fun claimDue(
        nowMillis: Long,
        claimDurationMillis: Long,
    ): ProgrammableBackupWatchQueueClaim?

    suspend fun complete(
        claim: ProgrammableBackupWatchQueueClaim,
        canonicalAcknowledgementJson: ByteArray,
        updatedAtMillis: Long,
    )

    /**
     * Unlike block, retry carries a time for the next attempt.
     */
    suspend fun retry(
        claim: ProgrammableBackupWatchQueueClaim,
        nextAttemptAtMillis: Long,
        updatedAtMillis: Long,
    )

    suspend fun block(
        claim: ProgrammableBackupWatchQueueClaim,
        updatedAtMillis: Long,
    )
}
