/*
 * Reads one identity's watch projection in a single transaction, returning null when its queue tag
 * has no head row. The head and its receipts are decrypted with the given crypto and checked
 * against each other: identity, sorted order, cursor and causal references. Only the newest
 * receiptLimit receipts are returned.
 */
package com.alnemex.android.wallet.programmablebackup

import androidx.room.withTransaction

internal suspend fun RoomProgrammableBackupWatchQueueStore.projectionTransaction(
    crypto: ProgrammableBackupWatchQueueCrypto,
    identity: ProgrammableBackupWatchProjectionIdentity,
    receiptLimit: Int,
): ProgrammableBackupWatchProjection? = database.withTransaction {
    validateMetadataAndCapacity(crypto)
    val registration = registeredEntity(identity = identity, crypto = crypto)
    val headEntity = projectionDao.headByQueueTag(registration.queueTag)
        ?: return@withTransaction null
    val head = openProjectionHead(headEntity, crypto)
    // A head decrypted for a different identity is treated as an integrity failure, not as a
    // missing projection.
    if (head.identity != identity) {
        watchQueueFailure(ProgrammableBackupWatchQueueFailure.INTEGRITY_FAILURE)
    }
    val receipts = projectionDao.receiptsByQueueTag(
        registration.queueTag,
        129,
    ).map { openProjectionReceipt(it, identity, crypto) }
        .sortedWith(receiptComparator)
    receiptIndex(receipts)
    // The head cursor must equal the newest receipt's cursor, and an empty receipt list pairs only
    // with a null cursor.
    if (head.receiptCursor != receipts.lastOrNull()?.let { receipt -> receiptCursor(receipt) } &&
        (head.receiptCursor != null || receipts.isNotEmpty())
    ) {
        watchQueueFailure(ProgrammableBackupWatchQueueFailure.INTEGRITY_FAILURE)
    }
    val retained = mutableMapOf<String, ProgrammableBackupWatchtowerReceipt>()
    // Receipts are visited oldest first, so each one is validated against the map of receipts
    // sorted before it.
    receipts.forEach { receipt ->
        validateCausalReferences(receipt, retained)
        retained[receipt.receiptId] = receipt
    }
    return@withTransaction ProgrammableBackupWatchProjection(
        identity = identity,
        status = head.status,
        statusFetchedAtMillis = head.statusFetchedAtMillis,
        receiptCursor = head.receiptCursor,
        hasMore = head.hasMore,
        receipts = receipts.takeLast(receiptLimit),
    )
}
