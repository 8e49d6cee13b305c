package com.alnemex.android.groups

import androidx.room.withTransaction
import com.alnemex.android.db.GroupFastFeedJoinRequestEntity
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.StateSnapshotEntity
import com.alnemex.android.db.SyncStateRepository
import java.util.concurrent.CancellationException
import kotlin.math.max

/**
 * Snapshots always go through the sync state repository. Join requests, feed cursors and feed
 * events use the Room database when one is given and otherwise fall back to the interface
 * defaults.
 */
internal class GroupsFastFeedRoomStateStore(
    private val syncStateRepository: SyncStateRepository,
    private val database: AlneMexDatabase? = null,
) : GroupsFastFeedStateStore {

    override suspend fun get(key: String): StateSnapshotEntity? {
        return syncStateRepository.getStateSnapshot(key)
    }

    override suspend fun listByKind(kind: String): List<StateSnapshotEntity> {
        return syncStateRepository.stateSnapshots(kind)
    }

    override suspend fun upsert(
        key: String,
        kind: String,
        json: String,
        updatedAtMillis: Long,
    ) {
        syncStateRepository.upsertStateSnapshot(
            key = key,
            kind = kind,
            json = json,
            updatedAtMillis = updatedAtMillis,
        )
    }

    override suspend fun outboundJoinRequest(
        groupId: String,
        requestId: String,
    ): GroupFastFeedJoinRequestEntity? {
        val database = database ?: return super.outboundJoinRequest(groupId, requestId)
        return database.groupFastFeedJoinRequestDao().get(groupId, requestId)
    }

    override suspend fun outboundJoinRequestsBySubmittedRequestId(
        requestId: String,
    ): List<GroupFastFeedJoinRequestEntity> {
        return database?.groupFastFeedJoinRequestDao()?.outboundBySubmittedRequestId(requestId)
            ?: super.outboundJoinRequestsBySubmittedRequestId(requestId)
    }

    /**
     * Runs in one transaction so the alias check, the duplicate lookup and the write see the same
     * rows. Returns false when a live matching record only had its ids refreshed, and true when a
     * new or retried record was written or when an alias id was resolved.
     */
    override suspend fun upsertOutboundJoinRequest(
        request: GroupFastFeedJoinRequestEntity,
    ): Boolean {
        val database = database ?: return super.upsertOutboundJoinRequest(request)
        return database.withTransaction {
            var inserted = false
            val dao = database.groupFastFeedJoinRequestDao()
            val canonicalAliasRequestId = resolveOutboundJoinCanonicalAliasRequestId(
                groupId = request.groupId,
                requestId = request.requestId,
                requestedCanonicalRequestId = request.canonicalRequestId,
            )
            val canonicalRequestId = canonicalAliasRequestId ?: request.requestId
            if (canonicalAliasRequestId != null) {
                val canonicalRecords = dao.outbound(request.groupId, canonicalAliasRequestId)
                inserted = canonicalRecords.none {
                    it.inviteCode == request.inviteCode &&
                        groupRequestKeyMatches(it.statusKey, request.statusKey)
                }
                // A canonical row with the same invite code and status key already covers this
                // request, so nothing is written.
                if (!inserted) {
                    return@withTransaction inserted
                }
            }
            val submittedRequestId = request.submittedRequestId.ifBlank { canonicalRequestId }
            val existing = dao.outboundBySubmittedRequestId(submittedRequestId)
                .filter { record ->
                    record.inviteCode == request.inviteCode &&
                        groupRequestKeyMatches(record.statusKey, request.statusKey) &&
                        (
                            canonicalAliasRequestId == null ||
                                record.requestId == canonicalAliasRequestId
                            )
                }
                .minWithOrNull(
                    compareBy<GroupFastFeedJoinRequestEntity> { record ->
                        if (record.requestId == record.submittedRequestId) 0 else 1
                    }.thenBy { it.updatedAtMillis },
                )
            if (existing == null) {
                upsertOutboundJoinRequestFact(request.copy(requestId = canonicalRequestId))
                inserted = true
                return@withTransaction inserted
            }
            // A failed record that was neither invalidated nor acked is replaced outright, so the
            // request can be retried.
            if (
                existing.failedAtMillis != null &&
                existing.bindingInvalidatedAtMillis == null &&
                existing.ackedAtMillis == null
            ) {
                upsertOutboundJoinRequestFact(request.copy(requestId = canonicalRequestId))
                inserted = true
                return@withTransaction inserted
            }
            // Keeps the first non-blank canonical id from the alias, the request, then the
            // existing record, so a rebound id is not lost when the record is rewritten.
            val preservedCanonicalRequestId = listOf(
                canonicalAliasRequestId,
                request.canonicalRequestId,
                if (request.requestId != request.submittedRequestId) request.requestId else null,
                existing.canonicalRequestId,
                if (existing.requestId != existing.submittedRequestId) existing.requestId else null,
            )
                .mapNotNull(String?::contentOrNull)
                .filter { it.isNotBlank() }
                .firstOrNull()
            upsertOutboundJoinRequestFact(
                request.copy(
                    requestId = preservedCanonicalRequestId ?: canonicalRequestId,
                    canonicalRequestId = preservedCanonicalRequestId ?: canonicalRequestId,
                ),
            )
            inserted
        }
    }

    /**
     * Rebinds rows submitted under submittedRequestId to the trimmed canonical id in one
     * transaction. A blank canonical id binds nothing. The result is true when at least one row
     * ends up under the canonical id, either bound now, already bound, or dropped as a duplicate
     * of a canonical row.
     */
    override suspend fun bindOutboundJoinCanonicalRequestId(
        groupId: String,
        submittedRequestId: String,
        canonicalRequestId: String,
        nowMillis: Long,
    ): Boolean {
        val database = database ?: return super.bindOutboundJoinCanonicalRequestId(
            groupId = groupId,
            submittedRequestId = submittedRequestId,
            canonicalRequestId = canonicalRequestId,
            nowMillis = nowMillis,
        )
        return database.withTransaction {
            val normalizedCanonical = canonicalRequestId.trim()
            if (normalizedCanonical.isEmpty()) {
                return@withTransaction false
            }
            var bound = false
            val dao = database.groupFastFeedJoinRequestDao()
            // Only live rows that have a requestId of their own, distinct from the submitted id,
            // are candidates, newest first.
            dao.outboundBySubmittedRequestId(submittedRequestId)
                .filter {
                    groupIdKeyMatches(it.groupId, groupId) &&
                        it.failedAtMillis == null &&
                        it.bindingInvalidatedAtMillis == null &&
                        it.requestId != it.submittedRequestId
                }
                .sortedByDescending { it.updatedAtMillis }
                .forEach { request ->
                    if (request.requestId == normalizedCanonical) {
                        bound = true
                        return@forEach
                    }
                    val canonicalRecords = dao.outbound(request.groupId, normalizedCanonical)
                    // Without a canonical row for the same event, the row is migrated. A canonical
                    // row for the same event with the same status key makes this row a duplicate.
                    // A different event already holding the same seq under the canonical id leaves
                    // this row untouched.
                    when {
                        canonicalRecords.none { it.eventId == request.eventId } -> Unit
                        canonicalRecords.any { it.statusKey == request.statusKey } -> {
                            dao.delete(request.groupId, request.requestId)
                            bound = true
                            return@forEach
                        }
                        canonicalRecords.any {
                            it.eventId != request.eventId && it.seq == request.seq
                        } -> return@forEach
                    }
                    dao.upsert(
                        request.copy(
                            canonicalRequestId = normalizedCanonical,
                            updatedAtMillis = max(request.updatedAtMillis, nowMillis),
                        ),
                    )
                    // The old row is deleted only after a row under the canonical id is read back
                    // carrying that canonical id, so a failed migration never leaves the request
                    // with no row at all.
                    val current = dao.get(request.groupId, normalizedCanonical)
                    val migrated = current?.takeIf {
                        it.canonicalRequestId == normalizedCanonical &&
                            it.requestId != it.submittedRequestId
                    }
                    if (migrated == null) {
                        return@forEach
                    }
                    bound = true
                    dao.delete(request.groupId, request.requestId)
                }
            bound
        }
    }

    override suspend fun clearOutboundJoinRequest(
        groupId: String,
        requestId: String,
        nowMillis: Long,
    ): Boolean {
        val database = database ?: return super.clearOutboundJoinRequest(
            groupId = groupId,
            requestId = requestId,
            nowMillis = nowMillis,
        )
        database.groupFastFeedJoinRequestDao().delete(groupId, requestId)
        // True whenever no row remains, including when none existed before.
        return database.groupFastFeedJoinRequestDao().get(groupId, requestId) == null
    }

    override suspend fun feedCursor(groupId: String): GroupsFastFeedCursor? {
        // A blank group id returns null before any storage is consulted.
        val normalizedGroupId = groupId.normalizedGroupId()
        if (normalizedGroupId.isEmpty()) {
            return null
        }
        val database = database ?: return super.feedCursor(normalizedGroupId)
        val dao = database.groupFastFeedCursorDao() ?: return super.feedCursor(normalizedGroupId)
        // A missing row falls through to the default lookup instead of returning null directly.
        return dao.get(normalizedGroupId)?.toFeedCursor()
            ?: super.feedCursor(normalizedGroupId)
    }

    override suspend fun upsertFeedCursor(cursor: GroupsFastFeedCursor): Boolean {
        val database = database ?: return super.upsertFeedCursor(cursor)
        database.groupFastFeedCursorDao().upsert(cursor.toEntity())
        // True only when the row read back maps to a cursor equal to the one written.
        return database.groupFastFeedCursorDao().get(cursor.groupId)?.toFeedCursor() == cursor
    }

    override suspend fun initializeFeedCursorIfMissing(cursor: GroupsFastFeedCursor): Boolean {
        val database = database ?: return super.initializeFeedCursorIfMissing(cursor)
        return try {
            // Check and insert share a transaction so an existing cursor is never overwritten.
            database.withTransaction {
                val existing = database.groupFastFeedCursorDao().get(cursor.groupId)
                if (existing == null) {
                    database.groupFastFeedCursorDao().upsert(cursor.toEntity())
                    true
                } else {
                    false
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            false
        }
    }

    override suspend fun advanceFeedReceived(
        groupId: String,
        lastReceivedSeq: Long,
        nowMillis: Long,
    ): Boolean {
        val database = database ?: return super.advanceFeedReceived(
            groupId = groupId,
            lastReceivedSeq = lastReceivedSeq,
            nowMillis = nowMillis,
        )
        return try {
            database.withTransaction {
                val existing = database.groupFastFeedCursorDao().get(groupId) ?: return@withTransaction false
                // Advances only to a strictly higher seq and only once everything previously
                // received is acked. With received 10 and acked 10, moving to 15 succeeds; moving
                // to 20 before 15 is acked fails.
                if (lastReceivedSeq <= existing.lastReceivedSeq || existing.lastReceivedSeq != existing.lastAckedSeq) {
                    return@withTransaction false
                }
                database.groupFastFeedCursorDao().upsert(
                    existing.copy(
                        lastReceivedSeq = lastReceivedSeq,
                        updatedAtMillis = nowMillis,
                    ),
                )
                true
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            false
        }
    }

    override suspend fun pendingFeedAcks(): List<GroupsFastFeedCursor> {
        val database = database ?: return super.pendingFeedAcks()
        return database.groupFastFeedCursorDao().pendingAcks()?.map { it.toFeedCursor() }
            ?: super.pendingFeedAcks()
    }

    override suspend fun feedEvent(
        groupId: String,
        eventId: String,
    ): GroupsFastFeedStoredEvent? {
        val normalizedGroupId = groupId.normalizedGroupId()
        val normalizedEventId = eventId.trim()
        // Both ids are trimmed; either being blank returns null without a lookup.
        if (normalizedGroupId.isEmpty() || normalizedEventId.isEmpty()) {
            return null
        }
        val database = database ?: return super.feedEvent(normalizedGroupId, normalizedEventId)
        val dao = database.groupFastFeedEventDao() ?: return super.feedEvent(normalizedGroupId, normalizedEventId)
        return dao.get(normalizedGroupId, normalizedEventId)?.toStoredEvent()
            ?: super.feedEvent(normalizedGroupId, normalizedEventId)
    }

    override suspend fun upsertFeedEvent(
        event: GroupsFastFeedStoredEvent,
        updatedAtMillis: Long,
    ): Boolean {
        val database = database ?: return super.upsertFeedEvent(event, updatedAtMillis)
        database.groupFastFeedEventDao().upsert(event.toEntity(updatedAtMillis))
        // True only when the event read back equals the one written.
        return database.groupFastFeedEventDao().get(event.groupId, event.eventId)?.toStoredEvent() == event
    }

    override suspend fun markFeedEventMaterialized(
        event: GroupsFastFeedStoredEvent,
        updatedAtMillis: Long,
    ): Boolean {
        val database = database ?: return super.markFeedEventMaterialized(event, updatedAtMillis)
        return try {
            database.withTransaction {
                val existing = database.groupFastFeedEventDao().get(event.groupId, event.eventId)?.toStoredEvent()
                // The stored event must match the caller's copy exactly before it is marked
                // stored.
                if (existing != event) {
                    return@withTransaction false
                }
                database.groupFastFeedEventDao().markStored(
                    groupId = event.groupId,
                    eventId = event.eventId,
                    storedAtMillis = updatedAtMillis,
                    updatedAtMillis = updatedAtMillis,
                )
                true
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            false
        }
    }

    override suspend fun markFeedCursorAckFailed(
        expected: GroupsFastFeedCursor,
        nowMillis: Long,
    ): Boolean {
        val database = database ?: return super.markFeedCursorAckFailed(expected, nowMillis)
        return try {
            database.withTransaction {
                val existing = database.groupFastFeedCursorDao().get(expected.groupId)?.toFeedCursor()
                // Compare-and-set: the whole stored cursor must equal the caller's copy, or
                // nothing changes and false is returned.
                if (existing != expected) {
                    return@withTransaction false
                }
                database.groupFastFeedCursorDao().markAckFailed(
                    groupId = expected.groupId,
                    expectedSeq = expected.lastAckedSeq,
                    failedAtMillis = nowMillis,
                    updatedAtMillis = nowMillis,
                )
                true
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            false
        }
    }

    override suspend fun markFeedCursorAcked(
        expected: GroupsFastFeedCursor,
        nowMillis: Long,
    ): Boolean {
        val database = database ?: return super.markFeedCursorAcked(expected, nowMillis)
        return try {
            database.withTransaction {
                val existing = database.groupFastFeedCursorDao().get(expected.groupId)?.toFeedCursor()
                if (existing != expected) {
                    return@withTransaction false
                }
                // The received seq the caller saw becomes the acknowledged value, so a later
                // advance is not marked acked by this call.
                database.groupFastFeedCursorDao().markAcked(
                    groupId = expected.groupId,
                    expectedSeq = expected.lastAckedSeq,
                    acknowledged = expected.lastReceivedSeq,
                    updatedAtMillis = nowMillis,
                )
                true
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            false
        }
    }

    override suspend fun pendingFeedEvents(
        groupIds: List<String>?,
        limit: Int,
    ): List<GroupsFastFeedStoredEvent> {
        val database = database ?: return super.pendingFeedEvents(groupIds, limit)
        // A negative limit counts as zero and returns nothing without a query.
        val boundedLimit = limit.coerceAtLeast(0)
        if (boundedLimit == 0) {
            return emptyList()
        }
        val normalizedGroupIds = groupIds?.normalizedDistinctGroupIds().orEmpty()
        // A null group list means "any group"; an empty one after normalization means none.
        val pending = when {
            groupIds == null -> database.groupFastFeedEventDao().pendingMaterialization(boundedLimit)
            normalizedGroupIds.isEmpty() -> emptyList()
            else -> database.groupFastFeedEventDao()
                .pendingMaterializationForGroups(normalizedGroupIds, boundedLimit)
        }
        return pending.map { it.toStoredEvent() }
    }

    override suspend fun pendingFeedGroupIds(limit: Int): List<String> {
        val database = database ?: return super.pendingFeedGroupIds(limit)
        val boundedLimit = limit.coerceAtLeast(0)
        if (boundedLimit == 0) {
            return emptyList()
        }
        // Ids are normalized, blanks dropped and duplicates removed after the query, so fewer than
        // the limit may come back.
        return database.groupFastFeedEventDao()
            .pendingMaterializationGroupIds(boundedLimit)
            .map(::normalizedGroupId)
            .filter { it.isNotEmpty() }
            .distinct()
    }

    override suspend fun missingMessageProjectionFeedEvents(
        groupIds: List<String>,
        limit: Int,
    ): List<GroupsFastFeedStoredEvent> {
        // Without a database this returns nothing instead of delegating.
        val database = database ?: return emptyList()
        val normalizedGroupIds = groupIds.normalizedDistinctGroupIds()
        // Clamped to 0..64, so a limit of 100 queries at most 64 events.
        val boundedLimit = limit.coerceIn(0, 64)
        if (normalizedGroupIds.isEmpty() || boundedLimit == 0) {
            return emptyList()
        }
        return database.groupFastFeedEventDao()
            .missingMessageProjectionsForGroups(normalizedGroupIds, boundedLimit)
            .map { it.toStoredEvent() }
    }

    override suspend fun hasUndecryptedFeedEvent(groupId: String, upToSeq: Long): Boolean {
        val database = database ?: return super.hasUndecryptedFeedEvent(groupId, upToSeq)
        val normalizedGroupId = groupId.normalizedGroupId()
        // A blank group or a seq of zero or less has nothing to check and returns false.
        if (normalizedGroupId.isEmpty() || upToSeq <= 0L) {
            return false
        }
        return database.groupFastFeedEventDao().countUndecryptedUpTo(normalizedGroupId, upToSeq) > 0
    }
}
