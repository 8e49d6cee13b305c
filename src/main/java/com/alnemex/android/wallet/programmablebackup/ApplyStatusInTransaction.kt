/*
 * Merges a fetched watchtower status snapshot into the encrypted projection head of a registered
 * queue entry and reports whether it was STALE, IDEMPOTENT or APPLIED. It decrypts the existing
 * head, or starts from an empty one. It then compares status timestamps and seals a new head that
 * keeps the old receipt cursor and hasMore flag. Finally it checks capacity and inserts or
 * replaces the row.
 */
package com.alnemex.android.wallet.programmablebackup

import kotlin.collections.emptyList

internal suspend fun RoomProgrammableBackupWatchQueueStore.applyStatusInTransaction(
    crypto: ProgrammableBackupWatchQueueCrypto,
    identity: ProgrammableBackupWatchProjectionIdentity,
    snapshot: ProgrammableBackupWatchtowerStatusSnapshot,
    fetchedAtMillis: Long,
): ProgrammableBackupWatchProjectionWriteAction {
    validateMetadataAndCapacity(crypto)
    val queueEntity = registeredEntity(identity, crypto)
    val existingHead = projectionDao.headByQueueTag(queueEntity.queueTag)
    val decodedHead = existingHead?.let { encrypted -> openProjectionHead(encrypted, crypto) }
        ?: emptyProjectionHead(identity)
    // A head whose stored identity differs from the requested one is treated as an integrity
    // failure rather than overwritten.
    if (decodedHead.identity != identity) {
        watchQueueFailure(ProgrammableBackupWatchQueueFailure.INTEGRITY_FAILURE)
    }
    val currentStatus = decodedHead.status
    if (currentStatus != null) {
        // An older snapshot is ignored: stored status at 1000 and incoming at 900 returns STALE
        // with no write.
        if (snapshot.statusUpdatedAtMillis < currentStatus.statusUpdatedAtMillis) {
            return ProgrammableBackupWatchProjectionWriteAction.STALE
        }
        // Two different snapshots claiming the same update time cannot be ordered, so this is a
        // conflict.
        if (snapshot.statusUpdatedAtMillis == currentStatus.statusUpdatedAtMillis &&
            snapshot != currentStatus
        ) {
            watchQueueFailure(ProgrammableBackupWatchQueueFailure.CONFLICT)
        }
        // Same snapshot at 1000 fetched at 5000 again returns IDEMPOTENT, but a fetch at 6000
        // rewrites the head to record the newer fetch time.
        if (snapshot.statusUpdatedAtMillis == currentStatus.statusUpdatedAtMillis &&
            fetchedAtMillis <= requireNotNull(decodedHead.statusFetchedAtMillis)
        ) {
            return ProgrammableBackupWatchProjectionWriteAction.IDEMPOTENT
        }
    }

    val replacement = ProgrammableBackupWatchProjectionHeadPayload(
        identity = identity,
        status = snapshot,
        statusFetchedAtMillis = fetchedAtMillis,
        receiptCursor = decodedHead.receiptCursor,
        hasMore = decodedHead.hasMore,
    )
    val replacementRow = sealedProjectionHead(
        payload = replacement,
        queueTag = queueEntity.queueTag,
        updatedAtMillis = maxOf(existingHead?.updatedAtMillis ?: 0L, fetchedAtMillis),
        crypto = crypto,
    )
    // Only the head size changes here, so no receipts are counted.
    requireProjectionCapacity(
        replacingHeadBytes = existingHead?.encryptedPayload?.size?.toLong() ?: 0L,
        withHeadBytes = replacementRow.encryptedPayload.size.toLong(),
        insertingHead = existingHead == null,
        insertingReceipts = emptyList(),
    )
    if (existingHead == null) {
        projectionDao.insertHead(entity = replacementRow)
    } else {
        replaceProjectionHead(current = existingHead, target = replacementRow)
    }
    return ProgrammableBackupWatchProjectionWriteAction.APPLIED
}
