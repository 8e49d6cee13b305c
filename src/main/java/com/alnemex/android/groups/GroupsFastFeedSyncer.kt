/*
 * Pulls group event pages from a remote feed into a local repository, then acknowledges the stored
 * cursors back to the server. Each public entry point follows the same path: it builds per-group
 * requests from repository state filtered by the retention policy, calls the client, and writes
 * every returned group page through storeSyncedGroupPage, failing if that write is not fully
 * durable. ackPending runs after a successful sync or a successful from-start backfill, and only
 * for cursors the repository reports as pending. Failures other than those handled by
 * throwIfGroupsFastFeedCancellation turn into a summary with skippedReason "sync_failed", or in
 * waitVisibleGroup into a plain sync of the same group.
 */
package com.alnemex.android.groups

/**
 * The enabled default is read once, when the syncer is constructed, so a flag change reaches only
 * syncers created afterwards.
 */
internal class GroupsFastFeedSyncer(
    private val repository: GroupsFastFeedLocalRepository,
    private val client: GroupsFastFeedNetworking = GroupsFastFeedClient(),
    private val enabled: Boolean = GroupsFastFeedFeatureFlags.enabled,
) {
    /**
     * nowMillis is taken once per call and reused for every page, so the retention filter uses the
     * same cutoff across the whole loop.
     */
    suspend fun syncKnownGroups(
        groupIds: List<String>,
        identity: GroupsFastFeedSyncIdentity,
        limit: Int = 200,
        maxPages: Int = 5,
        nowMillis: Long = System.currentTimeMillis(),
    ): GroupsFastFeedSyncSummary {
        if (!enabled) {
            return GroupsFastFeedSyncSummary(
                requestedGroups = 0,
                fetchedEvents = 0,
                storedEvents = 0,
                pendingAckGroups = 0,
                ackedGroups = 0,
                hasMore = false,
                skippedReason = "feature_disabled",
            )
        }

        // This first request list is used only to count groups and to reject an empty set; the
        // loop builds its own list on every pass.
        val initialRequests = GroupsFastFeedRetentionPolicy.applyToRequests(
            repository.syncGroups(groupIds),
            nowMillis = nowMillis,
        )
        if (initialRequests.isEmpty()) {
            return GroupsFastFeedSyncSummary(
                requestedGroups = 0,
                fetchedEvents = 0,
                storedEvents = 0,
                pendingAckGroups = 0,
                ackedGroups = 0,
                hasMore = false,
                skippedReason = "no_groups",
            )
        }

        // If any page throws, the result reports zero fetched and stored events, even when earlier
        // pages were already written to the repository.
        return try {
            var fetchedEvents = 0
            var storedEvents = 0
            var pageCount = 0
            var hasMore = false

            while (true) {
                // Requests are rebuilt from the repository on each pass, so each page starts from
                // whatever state the previous page's store left behind.
                val requests = GroupsFastFeedRetentionPolicy.applyToRequests(
                    repository.syncGroups(groupIds),
                    nowMillis = nowMillis,
                )
                if (requests.isEmpty()) break

                val groups = client.sync(
                    GroupsFastFeedSyncRequest(
                        wallet = identity.wallet,
                        deviceId = identity.deviceId,
                        groups = requests,
                        signature = identity.signature,
                        limit = limit,
                    ),
                )
                hasMore = false
                var pageEvents = 0
                // Requests are keyed by normalizedGroupId so a response can be matched to its
                // request even if the server returns the id in another form.
                val requestedGroups = requests.associateBy { it.groupId.normalizedGroupId() }
                // A returned group with no matching request aborts the whole sync instead of being
                // stored against the wrong cursor.
                groups.forEach { group ->
                    val request = requestedGroups[group.groupId.normalizedGroupId()]
                        ?: error("groups_fast_feed_unrequested_group")
                    pageEvents += group.events.size
                    val storeResult = repository.storeSyncedGroupPage(group, request)
                    // A page that is not fully durable stops the sync before any acknowledgement,
                    // so the server is never acked past data that may not be saved.
                    if (!storeResult.fullyDurable) error("groups_fast_feed_page_not_durable")
                    storedEvents += storeResult.storedEvents
                    hasMore = hasMore || group.hasMore
                }

                fetchedEvents += pageEvents
                pageCount += 1
                // The loop stops when no group reports more data, when the page limit is hit, or
                // when a page brings no events. For example, maxPages = 0 is raised to 1, which
                // allows exactly one page.
                if (!hasMore || pageCount >= maxPages.coerceAtLeast(1) || pageEvents == 0) {
                    break
                }
            }

            // pendingAckGroups is derived by subtraction: 3 requested groups with 2 acked cursors
            // gives 1 pending.
            val acked = ackPending(identity)
            GroupsFastFeedSyncSummary(
                requestedGroups = initialRequests.size,
                fetchedEvents = fetchedEvents,
                storedEvents = storedEvents,
                pendingAckGroups = initialRequests.size - acked,
                ackedGroups = acked,
                hasMore = hasMore,
            )
        } catch (error: Exception) {
            // Every caught exception goes through throwIfGroupsFastFeedCancellation before a
            // failure summary is built.
            error.throwIfGroupsFastFeedCancellation()
            GroupsFastFeedSyncSummary(
                requestedGroups = initialRequests.size,
                fetchedEvents = 0,
                storedEvents = 0,
                pendingAckGroups = 0,
                ackedGroups = 0,
                hasMore = false,
                skippedReason = "sync_failed",
            )
        }
    }

    /**
     * Starts from the default cursor of 0 and acks only when the backfill was not skipped.
     * pendingAckGroups is 1 when no cursor was acked and 0 otherwise.
     */
    suspend fun backfillGroupHistoryFromStart(
        groupId: String,
        identity: GroupsFastFeedSyncIdentity,
        limit: Int = 200,
        maxPages: Int = 5,
        sinceCreatedAtMillis: Long? = null,
    ): GroupsFastFeedSyncSummary {
        val result = backfillGroupHistory(
            groupId = groupId,
            identity = identity,
            limit = limit,
            maxPages = maxPages,
            sinceCreatedAtMillis = sinceCreatedAtMillis,
        )
        if (result.summary.skippedReason != null) return result.summary
        val acked = ackPending(identity)
        return result.summary.copy(
            pendingAckGroups = if (acked == 0) 1 else 0,
            ackedGroups = acked,
        )
    }

    /**
     * Pages one group forward from startingAfterSeq until the cursor reaches a target sequence or
     * the page budget runs out. continuationAfterSeq lets a caller resume where the last call
     * stopped.
     */
    suspend fun backfillGroupHistory(
        groupId: String,
        identity: GroupsFastFeedSyncIdentity,
        limit: Int = 200,
        maxPages: Int = 5,
        sinceCreatedAtMillis: Long? = null,
        startingAfterSeq: Long = 0L,
        targetSeq: Long? = null,
    ): GroupsFastFeedBackfillResult {
        // Negative cursors and targets are clamped to 0, and these clamped values are also what
        // every early and failure return hands back.
        val initialAfterSeq = startingAfterSeq.coerceAtLeast(0L)
        val initialTargetSeq = targetSeq?.coerceAtLeast(0L)
        if (!enabled) {
            return GroupsFastFeedBackfillResult(
                summary = GroupsFastFeedSyncSummary(
                    requestedGroups = 0,
                    fetchedEvents = 0,
                    storedEvents = 0,
                    pendingAckGroups = 0,
                    ackedGroups = 0,
                    hasMore = false,
                    skippedReason = "feature_disabled",
                ),
                continuationAfterSeq = initialAfterSeq,
                targetSeq = initialTargetSeq,
                reachedTarget = false,
            )
        }
        // The trimmed id is sent in the request and is also used for a case-insensitive match
        // against the response.
        val targetGroupId = groupId.trim()
        if (targetGroupId.isEmpty()) {
            return GroupsFastFeedBackfillResult(
                summary = GroupsFastFeedSyncSummary(
                    requestedGroups = 0,
                    fetchedEvents = 0,
                    storedEvents = 0,
                    pendingAckGroups = 0,
                    ackedGroups = 0,
                    hasMore = false,
                    skippedReason = "no_groups",
                ),
                continuationAfterSeq = initialAfterSeq,
                targetSeq = initialTargetSeq,
                reachedTarget = false,
            )
        }
        val backfillSinceCreatedAtMillis = sinceCreatedAtMillis?.coerceAtLeast(0L)

        return try {
            var afterSeq = initialAfterSeq
            var effectiveTargetSeq = initialTargetSeq
            // The call can be complete before any request is made. For example, afterSeq 50 with
            // targetSeq 40 and no since filter skips the loop and reports reachedTarget with zero
            // events.
            var complete = backfillSinceCreatedAtMillis == null &&
                effectiveTargetSeq?.let { afterSeq >= it } == true
            var hasMore = false
            var pageCount = 0
            var fetchedEvents = 0
            var storedEvents = 0

            while (pageCount < maxPages.coerceAtLeast(1) && !complete) {
                val request = GroupsFastFeedSyncGroupRequest(
                    groupId = targetGroupId,
                    afterSeq = afterSeq,
                    sinceCreatedAtMillis = backfillSinceCreatedAtMillis,
                )
                val group = client.sync(
                    GroupsFastFeedSyncRequest(
                        wallet = identity.wallet,
                        deviceId = identity.deviceId,
                        groups = listOf(request),
                        signature = identity.signature,
                        limit = limit,
                    ),
                ).firstOrNull { it.groupId.equals(targetGroupId, ignoreCase = true) }
                // A missing group, or a latestSeq below the cursor that was asked for, is treated
                // as a failure instead of being stored.
                if (group == null || group.latestSeq < request.afterSeq) {
                    error("groups_fast_feed_missing_or_regressed_backfill_group")
                }
                // With no target given, the target is fixed on the first page as max(afterSeq,
                // latestSeq) and then kept for later pages. For example, afterSeq 0 and latestSeq
                // 120 give a target of 120.
                effectiveTargetSeq = effectiveTargetSeq ?: maxOf(afterSeq, group.latestSeq)
                val pageTargetSeq = effectiveTargetSeq
                fetchedEvents += group.events.size
                val storeResult = repository.storeSyncedGroupPage(group, request)
                if (!storeResult.fullyDurable) {
                    error("groups_fast_feed_backfill_page_not_durable")
                }
                storedEvents += storeResult.storedEvents
                // The cursor advances to the sequence the repository reports it applied; if none
                // is reported, the cursor stays where it was.
                val nextAfterSeq = storeResult.appliedReceiveSeq ?: request.afterSeq
                if (nextAfterSeq < afterSeq) {
                    error("groups_fast_feed_backfill_cursor_regressed")
                }
                afterSeq = nextAfterSeq
                // With a since filter, completion also requires the server to send nextAfterSeq.
                // Without it, reaching the target is enough. For example, applying 100 of a 120
                // target continues, and applying 120 completes.
                complete = (backfillSinceCreatedAtMillis == null || group.nextAfterSeq != null) &&
                    afterSeq >= pageTargetSeq
                if (complete) break
                // Only pages that did not complete count toward maxPages.
                pageCount += 1
                // If the server sends a next cursor but the call is not complete, the server must
                // also report more data and the cursor must have moved forward; otherwise the
                // backfill fails instead of looping on the same page.
                if (group.nextAfterSeq != null) {
                    if (!group.hasMore || nextAfterSeq <= request.afterSeq) {
                        error("groups_fast_feed_backfill_terminal_watermark_incomplete")
                    }
                } else {
                    // The cursor did not advance, so no further pages are expected.
                    if (nextAfterSeq <= request.afterSeq) break
                }
            }
            // hasMore is set only when incomplete and there is still a since window or a gap below
            // the target.
            hasMore = complete.not() && (
                backfillSinceCreatedAtMillis != null || effectiveTargetSeq?.let { afterSeq < it } == true
            )

            GroupsFastFeedBackfillResult(
                summary = GroupsFastFeedSyncSummary(
                    requestedGroups = 1,
                    fetchedEvents = fetchedEvents,
                    storedEvents = storedEvents,
                    pendingAckGroups = 0,
                    ackedGroups = 0,
                    hasMore = hasMore,
                ),
                continuationAfterSeq = afterSeq,
                targetSeq = effectiveTargetSeq,
                reachedTarget = complete,
            )
        } catch (error: Exception) {
            // On failure the cursor is reported as the starting one, so a retry repeats the whole
            // range from where the call began.
            error.throwIfGroupsFastFeedCancellation()
            GroupsFastFeedBackfillResult(
                summary = GroupsFastFeedSyncSummary(
                    requestedGroups = 1,
                    fetchedEvents = 0,
                    storedEvents = 0,
                    pendingAckGroups = 0,
                    ackedGroups = 0,
                    hasMore = false,
                    skippedReason = "sync_failed",
                ),
                continuationAfterSeq = initialAfterSeq,
                targetSeq = initialTargetSeq,
                reachedTarget = false,
            )
        }
    }

    /**
     * Waits on the server for new events of one group, then follows up with ordinary sync pages
     * while data remains.
     */
    suspend fun waitVisibleGroup(
        groupId: String,
        identity: GroupsFastFeedSyncIdentity,
        limit: Int = 200,
        waitTimeoutMillis: Long = 12_000L,
        maxPages: Int = 5,
        nowMillis: Long = System.currentTimeMillis(),
    ): GroupsFastFeedSyncSummary {
        if (!enabled) {
            return GroupsFastFeedSyncSummary(
                requestedGroups = 0,
                fetchedEvents = 0,
                storedEvents = 0,
                pendingAckGroups = 0,
                ackedGroups = 0,
                hasMore = false,
                skippedReason = "feature_disabled",
            )
        }

        // Exactly one request must survive the retention filter; zero requests, or any other
        // count, is reported as "no_groups".
        val initialRequests = GroupsFastFeedRetentionPolicy.applyToRequests(
            repository.syncGroups(listOf(groupId)),
            nowMillis = nowMillis,
        )
        if (initialRequests.size != 1) {
            return GroupsFastFeedSyncSummary(
                requestedGroups = 0,
                fetchedEvents = 0,
                storedEvents = 0,
                pendingAckGroups = 0,
                ackedGroups = 0,
                hasMore = false,
                skippedReason = "no_groups",
            )
        }

        return try {
            // The wait timeout is clamped to at least 0, and the wait response counts as the first
            // page.
            val response = client.wait(
                GroupsFastFeedWaitRequest(
                    wallet = identity.wallet,
                    deviceId = identity.deviceId,
                    groups = initialRequests,
                    signature = identity.signature,
                    limit = limit,
                    waitTimeoutMillis = waitTimeoutMillis.coerceAtLeast(0L),
                ),
            )
            var fetchedEvents = 0
            var storedEvents = 0
            var hasMore = false
            var pageEvents = 0
            var pageRequests = initialRequests
            // The same matching and durability rules as in syncKnownGroups apply to the wait
            // response.
            val requestedGroups = pageRequests.associateBy { it.groupId.normalizedGroupId() }
            response.groups.forEach { group ->
                val request = requestedGroups[group.groupId.normalizedGroupId()]
                    ?: error("groups_fast_feed_unrequested_group")
                pageEvents += group.events.size
                val storeResult = repository.storeSyncedGroupPage(group, request)
                if (!storeResult.fullyDurable) error("groups_fast_feed_page_not_durable")
                storedEvents += storeResult.storedEvents
                hasMore = hasMore || group.hasMore
            }

            fetchedEvents += pageEvents
            // Starting at 1 means maxPages = 3 allows the wait response plus at most 2 sync pages.
            var pageCount = 1
            // Follow-up pages run only while a group reports more data and the previous page
            // brought at least one event.
            while (hasMore && pageCount < maxPages.coerceAtLeast(1) && pageEvents > 0) {
                // Requests are rebuilt from the repository before each follow-up page, as in
                // syncKnownGroups.
                pageRequests = GroupsFastFeedRetentionPolicy.applyToRequests(
                    repository.syncGroups(listOf(groupId)),
                    nowMillis = nowMillis,
                )
                if (pageRequests.isEmpty()) break

                val groups = client.sync(
                    GroupsFastFeedSyncRequest(
                        wallet = identity.wallet,
                        deviceId = identity.deviceId,
                        groups = pageRequests,
                        signature = identity.signature,
                        limit = limit,
                    ),
                )
                hasMore = false
                pageEvents = 0
                val pageRequestedGroups = pageRequests.associateBy { it.groupId.normalizedGroupId() }
                groups.forEach { group ->
                    val request = pageRequestedGroups[group.groupId.normalizedGroupId()]
                        ?: error("groups_fast_feed_unrequested_group")
                    pageEvents += group.events.size
                    val storeResult = repository.storeSyncedGroupPage(group, request)
                    if (!storeResult.fullyDurable) error("groups_fast_feed_page_not_durable")
                    storedEvents += storeResult.storedEvents
                    hasMore = hasMore || group.hasMore
                }
                fetchedEvents += pageEvents
                pageCount += 1
            }

            val acked = ackPending(identity)
            GroupsFastFeedSyncSummary(
                requestedGroups = initialRequests.size,
                fetchedEvents = fetchedEvents,
                storedEvents = storedEvents,
                pendingAckGroups = initialRequests.size - acked,
                ackedGroups = acked,
                hasMore = hasMore,
            )
        } catch (error: Exception) {
            // On failure, the method runs syncKnownGroups for the same group instead. Pages
            // already stored stay stored, but the returned counts come only from that fallback.
            error.throwIfGroupsFastFeedCancellation()
            // Fall back to a regular paged sync of the same group.
            syncKnownGroups(
                groupIds = listOf(groupId),
                identity = identity,
                limit = limit,
                maxPages = maxPages,
                nowMillis = nowMillis,
            )
        }
    }

    /**
     * Acknowledges each pending cursor separately and returns how many were both accepted by the
     * server and marked as acked locally.
     */
    suspend fun ackPending(identity: GroupsFastFeedSyncIdentity): Int {
        var skipped = 0
        var ackedCount = 0
        repository.pendingAcks().forEach { cursor ->
            if (repository.hasUndecryptedEvent(cursor.groupId, cursor.lastReceivedSeq)) {
                skipped += 1
                return@forEach
            }
            // Each cursor has its own try, so a failed ack does not stop the cursors after it.
            try {
                val acked = client.ack(
                    GroupsFastFeedAckRequest(
                        wallet = identity.wallet,
                        deviceId = identity.deviceId,
                        groupId = cursor.groupId,
                        lastReceivedSeq = cursor.lastReceivedSeq,
                        lastDecryptedSeq = cursor.lastDecryptedSeq,
                        signature = identity.signature,
                    ),
                )
                // The server's answer and the local markAcked must both succeed; if either fails,
                // the cursor is marked as failed.
                if (!acked || !repository.markAcked(cursor)) {
                    skipped += 1
                    repository.markAckFailed(cursor)
                } else {
                    ackedCount += 1
                }
            } catch (error: Exception) {
                // Exceptions go through throwIfGroupsFastFeedCancellation first; any other error
                // marks only this cursor as failed.
                error.throwIfGroupsFastFeedCancellation()
                skipped += 1
                repository.markAckFailed(cursor)
            }
        }
        return ackedCount
    }
}
