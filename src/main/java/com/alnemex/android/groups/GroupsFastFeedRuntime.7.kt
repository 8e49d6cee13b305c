package com.alnemex.android.groups

import com.alnemex.android.db.AlneMexDatabase
import kotlinx.coroutines.sync.Mutex

object GroupsFastFeedRuntime {
    private val publicHistoryBootstrapMutex = Mutex()

    private suspend fun preparePublicHistoryBootstrap(
        database: AlneMexDatabase,
        groupIds: List<String>,
        identity: GroupsFastFeedSyncIdentity,
        syncer: GroupsFastFeedSyncer,
        nowMillis: Long,
    ): PublicHistoryBootstrapPreparation {
        // Another bootstrap is already running; report the result as partial instead of waiting.
        if (!publicHistoryBootstrapMutex.tryLock()) {
            return PublicHistoryBootstrapPreparation(partial = true)
        }
        try {
            val candidates = LinkedHashMap<String, PublicHistoryBootstrapCandidate>()
            var fetchedEvents = 0
            var storedEvents = 0
            var partial = false
            val publicGroupIds = groupIds.filter { GroupsFastFeedRetentionPolicy.isPublicGroup(it) }
            for (rawGroupId in publicGroupIds) {
                // Filtering sees the raw id; marker source and candidate key use the trimmed one.
                val groupId = rawGroupId.trim()
                val source = publicHistoryMarkerSource(identity.wallet, identity.deviceId, groupId)
                try {
                    val marker = PublicHistoryBootstrapMarker.parse(database.syncMarkerDao().get(source)?.cursor)
                    if (marker?.phase == PublicHistoryBootstrapPhase.Done) continue
                    if (marker != null && marker.phase == PublicHistoryBootstrapPhase.Fetched) {
                        candidates[groupId] = PublicHistoryBootstrapCandidate(source, marker)
                        continue
                    }
                    // Without a stored marker, backfill covers the last day.
                    val cutoffMillis = marker?.cutoffMillis
                        ?: (nowMillis - 24L * 60L * 60L * 1_000L).coerceAtLeast(0L)
                    // With nowMillis 100_000_000 the fallback cutoff is 13_600_000; under one day
                    // it stays 0.
                    val result = syncer.backfillGroupHistory(
                        groupId = groupId,
                        identity = identity,
                        cutoffMillis = cutoffMillis,
                        afterSeq = marker?.afterSeq ?: 0L,
                        targetSeq = marker?.targetSeq,
                    )
                    val targetSeq = result.targetSeq
                    // Counts and marker stay untouched here, so the next run retries from the
                    // previous marker.
                    if (result.summary.skippedReason != null || targetSeq == null) {
                        partial = true
                        continue
                    }
                    fetchedEvents += result.summary.fetchedEvents
                    storedEvents += result.summary.storedEvents
                    val phase = if (result.reachedTarget) {
                        PublicHistoryBootstrapPhase.Fetched
                    } else {
                        // A Fetch marker keeps continuationAfterSeq, so the next run resumes from
                        // there with the same target.
                        PublicHistoryBootstrapPhase.Fetch
                    }
                    val nextMarker = PublicHistoryBootstrapMarker(
                        phase,
                        cutoffMillis,
                        result.continuationAfterSeq,
                        targetSeq,
                    )
                    val persisted = persistPublicHistoryMarker(database, source, nextMarker, nowMillis)
                    // A group becomes a candidate only once its Fetched marker is stored, so
                    // candidates always match persisted state.
                    if (!persisted) {
                        partial = true
                    } else if (result.reachedTarget) {
                        candidates[groupId] = PublicHistoryBootstrapCandidate(source, nextMarker)
                    } else {
                        partial = true
                    }
                } catch (error: Exception) {
                    // Cancellation is rethrown; any other failure only marks this group partial,
                    // and the loop moves on to the next group.
                    throwIfGroupsFastFeedCancellation(error)
                    partial = true
                }
            }
            return PublicHistoryBootstrapPreparation(candidates, fetchedEvents, storedEvents, partial)
        } finally {
            // This runs only when tryLock succeeded; the busy path returns before the try, so it
            // never unlocks a mutex held by another caller.
            publicHistoryBootstrapMutex.unlock()
        }
    }
}
