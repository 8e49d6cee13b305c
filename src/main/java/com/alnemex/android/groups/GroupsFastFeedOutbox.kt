/*
 * Stores outgoing group fast-feed events as rows in a local outbox table and sends the due rows to
 * the server through the networking client. enqueue adds a pending row keyed by the trimmed group
 * and event id. drainDue runs under a lock shared by every instance: it reads due pending rows,
 * appends each one, and hands every accepted result to GroupsFastFeedOutboxDrainBlock. Failures
 * become backed-off retries or terminal failed rows. The mark methods rewrite status, next-attempt
 * time and last error, by row id or by group and event id, with all timestamps taken from the
 * injected clock.
 */
package com.alnemex.android.groups

import android.util.Log
import com.alnemex.android.db.GroupFastFeedOutboxEntity
import com.alnemex.android.db.AlneMexDatabase
import java.io.IOException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class GroupsFastFeedOutbox(
    internal val database: AlneMexDatabase,
    private val client: GroupsFastFeedNetworking = GroupsFastFeedClient(),
    private val nowMillis: () -> Long = System::currentTimeMillis,
) : GroupsFastFeedOutboxStore {
    /**
     * Each DAO call in this class goes through this one DAO; drainDue also reads the cursor DAO
     * from the same database.
     */
    internal val dao = database.groupFastFeedOutboxDao()

    override suspend fun enqueue(
        groupId: String,
        eventId: String,
        clientLastKnownSeq: Long?,
        event: JSONObject,
        createdAtMillis: Long,
    ): Long {
        val entity = GroupFastFeedOutboxEntity(
            groupId = groupId.trim(),
            eventId = eventId.trim(),
            clientLastKnownSeq = clientLastKnownSeq,
            eventJson = event.toString(),
            status = StatusPending,
            attemptCount = 0,
            nextAttemptAtMillis = createdAtMillis,
            createdAtMillis = createdAtMillis,
            lastAttemptAtMillis = null,
            lastError = null,
        )
        // A result of -1 means the insert was ignored because a row with this group and event
        // already exists; any other value is the new row id.
        val inserted = dao.insertIgnore(entity)
        if (inserted != -1L) return inserted
        // If the conflicting row is gone by the time it is read back, the enqueue fails with an
        // I/O error instead of inserting again.
        val existing = dao.getByEvent(entity.groupId, entity.eventId)
            ?: throw IOException("group_outbox_insert_conflict")
        // Repeating an enqueue with identical JSON and createdAt returns the existing id, so
        // duplicate calls are harmless. A different payload under a reused event id is rejected.
        // Status and clientLastKnownSeq are not compared, so an existing failed row is returned as
        // it stands.
        if (
            existing.groupId != entity.groupId ||
            existing.eventId != entity.eventId ||
            existing.eventJson != entity.eventJson ||
            existing.createdAtMillis != entity.createdAtMillis
        ) {
            throw IllegalStateException("group_outbox_event_id_conflict")
        }
        return existing.id
    }

    override suspend fun markAppended(groupId: String, eventId: String) {
        // On success the row is deleted outright rather than given a status.
        dao.deleteByEvent(groupId.trim(), eventId.trim())
    }

    suspend fun scheduleRetry(id: Long, attemptCount: Int, error: Throwable) {
        val now = nowMillis()
        dao.markAttempt(
            id = id,
            status = StatusPending,
            nextAttemptAtMillis = now + backoffMillis(attemptCount + 1),
            lastAttemptAtMillis = now,
            lastError = error.safeMessage(),
        )
    }

    override suspend fun scheduleRetryByEvent(
        groupId: String,
        eventId: String,
        attemptCount: Int,
        error: Throwable,
    ) {
        val now = nowMillis()
        dao.markAttemptByEvent(
            groupId = groupId.trim(),
            eventId = eventId.trim(),
            status = StatusPending,
            nextAttemptAtMillis = now + backoffMillis(attemptCount + 1),
            lastAttemptAtMillis = now,
            lastError = error.safeMessage(),
        )
    }

    suspend fun markFailed(id: Long, error: Throwable) {
        val now = nowMillis()
        dao.markAttempt(
            id = id,
            status = StatusFailed,
            nextAttemptAtMillis = Long.MAX_VALUE,
            lastAttemptAtMillis = now,
            lastError = error.safeMessage(),
        )
    }

    /**
     * Unlike markAppended, this keeps the row with accepted status, which drainDue uses once the
     * server has taken the event.
     */
    internal suspend fun markRemoteAccepted(id: Long) {
        val now = nowMillis()
        dao.markAttempt(
            id = id,
            status = StatusAccepted,
            nextAttemptAtMillis = Long.MAX_VALUE,
            lastAttemptAtMillis = now,
            lastError = null,
        )
    }

    override suspend fun markFailedByEvent(groupId: String, eventId: String, error: Throwable) {
        val now = nowMillis()
        dao.markAttemptByEvent(
            groupId = groupId.trim(),
            eventId = eventId.trim(),
            status = StatusFailed,
            nextAttemptAtMillis = Long.MAX_VALUE,
            lastAttemptAtMillis = now,
            lastError = error.safeMessage(),
        )
    }

    suspend fun drainDue(
        limit: Int = DefaultDrainLimit,
        canAppend: suspend (GroupFastFeedOutboxEntity) -> Boolean = { true },
        shouldContinue: suspend () -> Boolean = { true },
    ): GroupsFastFeedOutboxDrainResult = drainMutex.withLock {
        val now = nowMillis()
        // The limit is clamped to 1..64, so 0 reads one row and 500 reads 64.
        val entities = dao.due(StatusPending, now, limit.coerceIn(1, DefaultDrainLimit))
        var attempted = 0
        var appended = 0
        var failed = 0
        var retried = 0
        for (entity in entities) {
            if (!shouldContinue()) break
            attempted += 1
            // Rows that have used all their tries or are older than a day are failed without any
            // network call. For example, attemptCount 16 fails, and so does a row created 25 hours
            // ago.
            if (
                entity.attemptCount >= MaxRetryAttempts ||
                now - entity.createdAtMillis > MaximumPendingAgeMillis
            ) {
                markFailed(entity.id, IOException("retry_budget_exhausted"))
                failed += 1
                continue
            }
            // Set once the server has accepted the append; later failures must not retry it.
            var remoteAccepted = false
            try {
                if (!canAppend(entity)) {
                    markFailed(entity.id, IOException("sender_not_joined"))
                    failed += 1
                    continue
                }
                val event = JSONObject(entity.eventJson)
                val cursor = database.groupFastFeedCursorDao().get(entity.groupId)
                // The stored sequence and the cursor's current one are merged so the server gets
                // the newest known value.
                val clientSeq = appendClientLastKnownSeq(
                    storedClientLastKnownSeq = entity.clientLastKnownSeq,
                    currentLastReceivedSeq = cursor?.lastReceivedSeq,
                )
                // A second check just before the network call means a stop request made during the
                // lookups sends nothing and leaves the row pending.
                if (!shouldContinue()) break
                val result = client.append(
                    groupId = entity.groupId,
                    clientLastKnownSeq = clientSeq,
                    event = event,
                )
                appended += 1
                remoteAccepted = true
                // The server accepted this event. Projection failures must not move
                // the local row back to retryable pending state or trigger a duplicate append.
                withContext(NonCancellable) { GroupsFastFeedOutboxDrainBlock(this@GroupsFastFeedOutbox, entity, result, event)(this) }
                Log.d(tag, "groups_fast_feed_outbox_appended group=${entity.groupId.take(32)} seq=${result.serverSeq}")
            } catch (error: IOException) {
                // The server already has the event, so the row is marked accepted, never retried.
                // A failure while marking is swallowed so the loop can go on.
                if (remoteAccepted) {
                    runCatching { markRemoteAccepted(entity.id) }
                    failed += 1
                    Log.w(
                        tag,
                        "Local Groups projection failed after remote acceptance event=${entity.eventId.take(32)}",
                        error,
                    )
                } else {
                    // Breaking here leaves the row unchanged, keeping its pending status and due
                    // time for a later drain.
                    if (!shouldContinue()) break
                    if (isRetryableGroupsFastFeedNetworkFailure(error)) {
                        scheduleRetry(entity.id, entity.attemptCount, error)
                        retried += 1
                    } else {
                        markFailed(entity.id, error)
                        failed += 1
                    }
                }
            } catch (error: Throwable) {
                // The error goes through throwIfGroupsFastFeedCancellation before any row is
                // marked. Any other non-I/O error before acceptance is terminal, not retried.
                throwIfGroupsFastFeedCancellation(error)
                if (remoteAccepted) {
                    runCatching { markRemoteAccepted(entity.id) }
                    failed += 1
                    Log.w(
                        tag,
                        "Local Groups projection failed after remote acceptance event=${entity.eventId.take(32)}",
                        error,
                    )
                } else {
                    if (!shouldContinue()) break
                    markFailed(entity.id, error)
                    failed += 1
                }
            }
        }
        // The pending count and next due time cover the whole table, not only this batch.
        val pendingCount = dao.countByStatus(StatusPending)
        val nextAttemptAtMillis = if (pendingCount > 0) dao.nextAttemptAtMillis(StatusPending) else null
        GroupsFastFeedOutboxDrainResult(
            attempted = attempted,
            appended = appended,
            failed = failed,
            retryable = retried,
            pending = pendingCount,
            nextAttemptAtMillis = nextAttemptAtMillis,
        )
    }

    companion object {
        // Process-wide lock so that only one drain runs at a time.
        private val drainMutex = Mutex()
        private const val tag = "AlneMexGroupsFastOutbox"
        const val DefaultDrainLimit: Int = 64
        const val MaxRetryAttempts: Int = 16
        /**
         * 24 hours in milliseconds, which is 86,400,000.
         */
        const val MaximumPendingAgeMillis: Long = 24L * 60L * 60L * 1_000L
        const val StatusPending: String = "pending"
        const val StatusFailed: String = "failed"
        const val StatusAccepted: String = "accepted"

        /**
         * Picks the larger known sequence. For example, stored 5 and current 9 give 9; stored null
         * gives the current value; both null give null.
         */
        internal fun appendClientLastKnownSeq(
            storedClientLastKnownSeq: Long?,
            currentLastReceivedSeq: Long?,
        ): Long? = when {
            storedClientLastKnownSeq == null -> currentLastReceivedSeq
            currentLastReceivedSeq == null -> storedClientLastKnownSeq
            else -> maxOf(storedClientLastKnownSeq, currentLastReceivedSeq)
        }

        /**
         * Attempts of 0 or below count as 1. From attempt 6 the delay grows by 15 s per attempt: 6
         * gives 75,000 ms and 8 gives 105,000 ms. From attempt 9 on it stays at the 120,000 ms
         * cap.
         */
        fun backoffMillis(attempt: Int): Long =
            when (attempt.coerceAtLeast(1)) {
                1 -> 750L
                2 -> 2_000L
                3 -> 5_000L
                4 -> 15_000L
                5 -> 30_000L
                else -> minOf(120_000L, 60_000L + ((attempt - 5) * 15_000L))
            }
    }
}
