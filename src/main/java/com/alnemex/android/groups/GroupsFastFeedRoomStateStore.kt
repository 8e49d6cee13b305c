/*
 * Persists fast-feed state for groups: generic JSON snapshots go through the sync state
 * repository, while join requests, feed cursors and feed events go to Room DAOs on the optional
 * database. When no database is supplied, each Room-backed method defers to the interface's
 * default implementation, and missingMessageProjectionFeedEvents returns an empty list. Multi-step
 * updates run inside withTransaction so that reads and writes see the same rows. Most write paths
 * report success as a Boolean, either by reading the row back or by catching non-cancellation
 * failures as false.
 */
package com.alnemex.android.groups

import androidx.room.withTransaction
import com.alnemex.android.db.GroupFastFeedJoinRequestEntity
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.StateSnapshotEntity
import com.alnemex.android.db.SyncStateRepository
import java.util.concurrent.CancellationException
import kotlin.math.max

/**
 * The database is nullable with a null default, so the store can run on the repository alone for
 * snapshots.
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
        // Shadowing the property with a non-null local lets the rest of the method use the DAO
        // without null checks.
        val database = database ?: return super.outboundJoinRequest(groupId, requestId)
        return database.groupFastFeedJoinRequestDao().get(groupId, requestId)
    }

    override suspend fun outboundJoinRequestsBySubmittedRequestId(
        requestId: String,
    ): List<GroupFastFeedJoinRequestEntity> {
        // Falls back to the default implementation both when there is no database and when the DAO
        // call yields null.
        return database?.groupFastFeedJoinRequestDao()?.outboundBySubmittedRequestId(requestId)
            ?: super.outboundJoinRequestsBySubmittedRequestId(requestId)
    }

    /**
     * Runs in one transaction so the duplicate lookup and the write see the same rows.
     */
    override suspend fun upsertOutboundJoinRequest(
        request: GroupFastFeedJoinRequestEntity,
    ): Boolean {
        val database = database ?: return super.upsertOutboundJoinRequest(request)
        return database.withTransaction { upsertOutboundJoinRequest(database, request) }
    }

    /**
     * Binds the canonical id to the row submitted under submittedRequestId in one transaction.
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
            // The store itself is passed to the helper along with the database, so the helper can
            // reach other store methods inside the same transaction.
            bindOutboundJoinCanonicalRequestId(database, groupId, submittedRequestId, this@GroupsFastFeedRoomStateStore, canonicalRequestId, nowMillis)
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
        // Delete and read-back run outside a transaction; true means no row for this pair remains
        // afterwards, including when none existed before.
        database.groupFastFeedJoinRequestDao().delete(groupId, requestId)
        return database.groupFastFeedJoinRequestDao().get(groupId, requestId) == null
    }

    override suspend fun feedCursor(groupId: String): GroupsFastFeedCursor? {
        // A group id that normalizes to empty returns null without touching storage or the default
        // implementation.
        val normalizedGroupId = groupId.normalizedGroupId()
        if (normalizedGroupId.isEmpty()) {
            return null
        }
        val database = database ?: return super.feedCursor(normalizedGroupId)
        // A null cursor DAO, or a missing row, falls through to the default implementation with
        // the normalized id.
        val dao = database.groupFastFeedCursorDao() ?: return super.feedCursor(normalizedGroupId)
        return dao.get(normalizedGroupId)?.toFeedCursor()
            ?: super.feedCursor(normalizedGroupId)
    }

    override suspend fun upsertFeedCursor(cursor: GroupsFastFeedCursor): Boolean {
        val database = database ?: return super.upsertFeedCursor(cursor)
        database.groupFastFeedCursorDao().upsert(cursor.toEntity())
        // Success means the row read back converts to a cursor equal to the input, so any field
        // lost or altered in conversion yields false. The lookup uses cursor.groupId as given,
        // without normalizing it.
        return database.groupFastFeedCursorDao().get(cursor.groupId)?.toFeedCursor() == cursor
    }

    override suspend fun initializeFeedCursorIfMissing(cursor: GroupsFastFeedCursor): Boolean {
        val database = database ?: return super.initializeFeedCursorIfMissing(cursor)
        // Check and insert share one transaction, so only the caller that finds no row gets true;
        // an existing cursor is left untouched.
        return try {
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
            // On the JVM, coroutine cancellation uses this exception type, so rethrowing keeps
            // cancellation working while other failures become false.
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
            // The helper runs inside the transaction; any failure other than cancellation rolls it
            // back and returns false.
            database.withTransaction { advanceFeedReceived(database, groupId, lastReceivedSeq, nowMillis) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            false
        }
    }

    override suspend fun pendingFeedAcks(): List<GroupsFastFeedCursor> {
        val database = database ?: return super.pendingFeedAcks()
        // The DAO result can be null, in which case the default implementation answers instead.
        return database.groupFastFeedCursorDao().pendingAcks()?.map { it.toFeedCursor() }
            ?: super.pendingFeedAcks()
    }

    override suspend fun feedEvent(
        groupId: String,
        eventId: String,
    ): GroupsFastFeedStoredEvent? {
        val normalizedGroupId = groupId.normalizedGroupId()
        // Event ids are only trimmed, while group ids go through normalizedGroupId; both must be
        // non-empty to proceed.
        val normalizedEventId = eventId.trim()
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
        // Verified the same way as cursors: true only if the stored event converts back to a value
        // equal to the input.
        return database.groupFastFeedEventDao().get(event.groupId, event.eventId)?.toStoredEvent() == event
    }

    override suspend fun markFeedEventMaterialized(
        event: GroupsFastFeedStoredEvent,
        updatedAtMillis: Long,
    ): Boolean {
        val database = database ?: return super.markFeedEventMaterialized(event, updatedAtMillis)
        return try {
            database.withTransaction { markFeedEventMaterialized(database, event, updatedAtMillis) }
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
            // Both ack-state updates take the expected cursor, and the helpers compare against it
            // inside the transaction.
            database.withTransaction { markFeedCursorAckFailed(database, expected, nowMillis) }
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
            database.withTransaction { markFeedCursorAcked(database, expected, nowMillis) }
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
        // A negative limit is clamped to zero, for example -5 becomes 0, and returns an empty list
        // before any query.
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
        // Ids are normalized, emptied entries are dropped and duplicates are removed after the
        // query, so the result can hold fewer than limit entries even when more groups are
        // pending.
        return database.groupFastFeedEventDao()
            .pendingMaterializationGroupIds(boundedLimit)
            .map { it.normalizedGroupId() }
            .filter { it.isNotEmpty() }
            .distinct()
    }

    override suspend fun missingMessageProjectionFeedEvents(
        groupIds: List<String>,
        limit: Int,
    ): List<GroupsFastFeedStoredEvent> {
        // Unlike the other methods, there is no default-implementation fallback: without a
        // database the answer is an empty list.
        val database = database ?: return emptyList()
        val normalizedGroupIds = groupIds.normalizedDistinctGroupIds()
        // The limit is clamped to 0..64, so a request for 100 returns at most 64 events and -1
        // returns none.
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
        // A blank group or a non-positive upToSeq means there is no range to check, so the method
        // returns false without a query.
        if (normalizedGroupId.isEmpty() || upToSeq <= 0L) {
            return false
        }
        // True when at least one undecrypted event has a sequence up to upToSeq.
        return database.groupFastFeedEventDao().countUndecryptedUpTo(normalizedGroupId, upToSeq) > 0
    }
}
