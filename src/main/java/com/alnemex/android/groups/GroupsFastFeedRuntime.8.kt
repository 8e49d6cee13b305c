package com.alnemex.android.groups

import com.alnemex.android.db.AlneMexDatabase

object GroupsFastFeedRuntime {

    // Walks the candidates and persists a Done marker for each one that has no undecrypted event left.
    private suspend fun finalizePublicHistoryBootstrap(
        database: AlneMexDatabase,
        repository: GroupsFastFeedLocalRepository,
        candidates: Map<String, PublicHistoryBootstrapCandidate>,
        nowMillis: Long,
    ) {
        candidates.forEach { (relayUrl, candidate) ->
            val targetSeq = candidate.marker.targetSeq
            // A relay with an undecrypted event at its target sequence keeps its current marker
            // phase; only that relay is skipped.
            if (repository.hasUndecryptedEvent(relayUrl, targetSeq)) return@forEach
            try {
                persistPublicHistoryMarker(
                    database = database,
                    source = candidate.markerSource,
                    marker = candidate.marker.copy(phase = PublicHistoryBootstrapPhase.Done),
                    nowMillis = nowMillis,
                )
            } catch (e: Exception) {
                // Apart from whatever this call throws, the error is dropped, so one relay's
                // failed write does not stop the remaining candidates.
                throwIfGroupsFastFeedCancellation(e)
            }
        }
    }
}
