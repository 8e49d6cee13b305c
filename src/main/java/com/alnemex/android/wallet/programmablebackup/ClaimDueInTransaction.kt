/*
 * Claims the next due watch queue entry for work, or returns null when nothing is due. It first
 * calls blockOneExpiredExhaustedClaim. It then re-seals the due entity as CLAIMED with one more
 * attempt, the given expiry and a tag derived from a fresh random token. Only the tag is stored,
 * and the raw token is returned to the caller.
 */
package com.alnemex.android.wallet.programmablebackup

internal suspend fun RoomProgrammableBackupWatchQueueStore.claimDueInTransaction(
    crypto: ProgrammableBackupWatchQueueCrypto,
    nowMillis: Long,
    expiresAtMillis: Long,
): ProgrammableBackupWatchQueueClaim? {
    validateMetadataAndCapacity(crypto)
    blockOneExpiredExhaustedClaim(nowMillis = nowMillis, crypto = crypto)
    val entity = dueEntity(nowMillis = nowMillis) ?: return null
    // A due entry must not be from the future or already have used all 32 attempts.
    if (nowMillis < entity.updatedAtMillis ||
        entity.attemptCount >= 32L
    ) {
        watchQueueFailure(ProgrammableBackupWatchQueueFailure.CONFLICT)
    }
    val decoded = openPayload(entity, crypto)
    // 32-byte random claim token.
    val claimToken = randomness.randomBytes(32)
    // Guards against the randomness source returning a token of the wrong length.
    if (claimToken.size != 32) {
        watchQueueFailure(ProgrammableBackupWatchQueueFailure.LOCAL_STORAGE)
    }
    val replacement = sealedEntity(
        tags = tags(entity),
        planSequence = entity.planSequence,
        state = ProgrammableBackupWatchQueueState.CLAIMED,
        attemptCount = entity.attemptCount + 1L,
        nextAttemptAtMillis = 0L,
        claimExpiresAtMillis = expiresAtMillis,
        claimTokenTag = crypto.claimTokenTag(entity.queueTag, claimToken),
        createdAtMillis = entity.createdAtMillis,
        updatedAtMillis = nowMillis,
        plaintext = decoded.canonicalData(),
        crypto = crypto,
    )
    replace(current = entity, target = replacement)
    return ProgrammableBackupWatchQueueClaim(
        entry = decode(entity = replacement, crypto = crypto),
        token = claimToken,
    )
}
