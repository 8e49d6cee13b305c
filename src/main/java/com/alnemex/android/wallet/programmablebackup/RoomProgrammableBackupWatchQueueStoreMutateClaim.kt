/*
 * Changes a claimed watch-queue row in one transaction, but only while the caller still holds that
 * claim. The stored row's state, attempt count, timestamp, expiry and token tag are checked first.
 * Its decoded payload is then compared with the claim's entry. After that, target builds the
 * replacement, which is written and returned decoded.
 */
package com.alnemex.android.wallet.programmablebackup

import androidx.room.withTransaction

internal suspend fun RoomProgrammableBackupWatchQueueStore.mutateClaim(
	crypto: ProgrammableBackupWatchQueueCrypto,
	queueTag: ByteArray,
	claim: ProgrammableBackupWatchQueueClaim,
	updatedAtMillis: Long,
	token: ByteArray,
	target: (
		ProgrammableBackupWatchQueueEntity,
		ProgrammableBackupWatchQueuePayload,
		ProgrammableBackupWatchQueueCrypto,
	) -> ProgrammableBackupWatchQueueEntity,
): ProgrammableBackupWatchQueueEntry = database.withTransaction {
	validateMetadataAndCapacity(crypto)
	// A missing row is reported as a stale claim, not as not-found.
	val current = dao.byQueueTag(queueTag)
		?: watchQueueFailure(ProgrammableBackupWatchQueueFailure.STALE_CLAIM)
	val claimExpiry = current.claimExpiresAtMillis
	// The stored row must still be the same unexpired claim held by this token
	if (
		current.state != ProgrammableBackupWatchQueueState.CLAIMED.rawValue ||
		current.attemptCount != claim.entry.attemptCount ||
		current.updatedAtMillis != claim.entry.updatedAtMillis ||
		claimExpiry == null ||
		updatedAtMillis >= claimExpiry ||
		current.claimTokenTag == null ||
		!crypto.tagsEqual(current.claimTokenTag, crypto.claimTokenTag(queueTag, token))
	) watchQueueFailure(ProgrammableBackupWatchQueueFailure.STALE_CLAIM)
	// The payload is opened once and shared by decode and target.
	val payload = openPayload(current, crypto)
	val owned = decode(current, payload, crypto)
	if (!owned.sameRecord(claim.entry))
		watchQueueFailure(ProgrammableBackupWatchQueueFailure.STALE_CLAIM)
	val next = target(current, payload, crypto)
	// The row is written only after every check passes, so a failed check never replaces it.
	replace(current, next)
	decode(next, crypto)
}
