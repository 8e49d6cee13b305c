/*
 * Adapts the Room-backed watch queue store to the registration attempt queue port by forwarding
 * each of the four calls to the store with its arguments unchanged, so the claim, complete, retry
 * and block behaviour is all defined by the store.
 */
package com.alnemex.android.wallet.programmablebackup

class RoomProgrammableBackupWatchRegistrationAttemptQueuePort(
    private val store: RoomProgrammableBackupWatchQueueStore,
) : ProgrammableBackupWatchRegistrationAttemptQueuePort {
    /**
     * The claim returned here is the value that callers later pass back to complete, retry or
     * block, and the claim duration is passed to the store as is.
     */
    override suspend fun claimDue(
        nowMillis: Long,
        claimDurationMillis: Long,
    ): ProgrammableBackupWatchQueueClaim? = store.claimDue(
        nowMillis = nowMillis,
        claimDurationMillis = claimDurationMillis,
    )

    override suspend fun complete(
        claim: ProgrammableBackupWatchQueueClaim,
        canonicalAcknowledgementJson: ByteArray,
        updatedAtMillis: Long,
    ) {
        store.complete(
            claim = claim,
            canonicalAcknowledgementJson = canonicalAcknowledgementJson,
            updatedAtMillis = updatedAtMillis,
        )
    }

    override suspend fun retry(
        claim: ProgrammableBackupWatchQueueClaim,
        nextAttemptAtMillis: Long,
        updatedAtMillis: Long,
    ) {
        store.retry(
            claim = claim,
            nextAttemptAtMillis = nextAttemptAtMillis,
            updatedAtMillis = updatedAtMillis,
        )
    }

    override suspend fun block(
        claim: ProgrammableBackupWatchQueueClaim,
        updatedAtMillis: Long,
    ) {
        store.block(
            claim = claim,
            updatedAtMillis = updatedAtMillis,
        )
    }
}
