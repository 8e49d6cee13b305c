package com.alnemex.android.wallet.programmablebackup

import androidx.room.withTransaction
import kotlin.math.max

private suspend fun RoomProgrammableBackupWatchQueueStore.applyReceiptPageInTransaction(
    metadataCrypto: ProgrammableBackupWatchQueueCrypto,
    identity: ProgrammableBackupWatchProjectionIdentity,
    page: ProgrammableBackupWatchtowerReceiptPage,
    requestedAfter: ProgrammableBackupWatchtowerReceiptCursor,
    storedAtMillis: Long,
): ProgrammableBackupWatchProjectionWriteAction = database.withTransaction {
    validateMetadataAndCapacity(metadataCrypto)
    val previousEntity = registeredEntity(identity, metadataCrypto)
    val existingEntity = projectionDao.headByQueueTag(previousEntity.queueTag)
    val existing = existingEntity?.let { openProjectionHead(it, metadataCrypto) }
        ?: emptyProjectionHead(identity)
    // A decrypted head belonging to another identity is an integrity failure.
    if (existing.identity != identity) {
        watchQueueFailure(ProgrammableBackupWatchQueueFailure.INTEGRITY_FAILURE)
    }

    val materialized = projectionDao.receiptsByQueueTag(
        queueTag = previousEntity.queueTag,
        limit = 129,
    )
        .map { entity -> openProjectionReceipt(entity, identity, metadataCrypto) }
        .sortedWith(receiptComparator)
    val materializedById = receiptIndex(materialized)
    // Every stored receipt id must carry identical content, so a differing receipt aborts as a
    // conflict even on a page that would otherwise be stale.
    page.receipts.forEach { receipt ->
        val stored = materializedById[receipt.receiptId]
        if (stored != null && stored != receipt) {
            watchQueueFailure(ProgrammableBackupWatchQueueFailure.CONFLICT)
        }
    }

    // A page requested from a cursor other than the stored one writes nothing. It counts as
    // idempotent only when it exactly replays what is already stored and would leave the same
    // cursor and hasMore; otherwise it is stale.
    if (existing.receiptCursor != requestedAfter) {
        val healsExactReplay = existing.receiptCursor == page.nextCursor &&
            existing.hasMore == page.hasMore &&
            receiptPageIsExactReplay(
                response = page,
                requestedAfter = requestedAfter,
                existingReceipts = materialized,
            )
        return@withTransaction if (healsExactReplay) {
            ProgrammableBackupWatchProjectionWriteAction.IDEMPOTENT
        } else {
            ProgrammableBackupWatchProjectionWriteAction.STALE
        }
    }

    val knownById = materializedById.toMutableMap()
    val newReceiptEntities = buildList {
        page.receipts.forEach { receipt ->
            if (knownById[receipt.receiptId] == receipt) return@forEach
            validateCausalReferences(receipt, knownById)
            add(
                sealedProjectionReceipt(
                    receipt,
                    identity,
                    previousEntity.queueTag,
                    storedAtMillis,
                    metadataCrypto,
                ),
            )
            // Recording each accepted receipt lets later receipts in the same page reference it
            // causally.
            knownById[receipt.receiptId] = receipt
        }
    }
    val next = ProgrammableBackupWatchProjectionHeadPayload(
        identity = identity,
        status = existing.status,
        statusFetchedAtMillis = existing.statusFetchedAtMillis,
        receiptCursor = page.nextCursor,
        hasMore = page.hasMore,
    )
    if (newReceiptEntities.isEmpty() && next == existing) {
        return@withTransaction ProgrammableBackupWatchProjectionWriteAction.IDEMPOTENT
    }

    val headEntity = sealedProjectionHead(
        next,
        previousEntity.queueTag,
        max(existingEntity?.updatedAtMillis ?: 0L, storedAtMillis),
        metadataCrypto,
    )
    // Capacity is measured on the sealed replacement head, so the encrypted size is what counts.
    requireProjectionCapacity(
        existingHeadBytes = existingEntity?.encryptedPayload?.size?.toLong() ?: 0L,
        replacementHeadBytes = headEntity.encryptedPayload.size.toLong(),
        addsNewQueue = existingEntity == null,
        newReceipts = newReceiptEntities,
    )

    if (existingEntity == null) {
        projectionDao.insertHead(headEntity)
    } else {
        replaceProjectionHead(existingEntity, headEntity)
    }
    newReceiptEntities.forEach { projectionDao.insertReceipt(it) }
    ProgrammableBackupWatchProjectionWriteAction.APPLIED
}
