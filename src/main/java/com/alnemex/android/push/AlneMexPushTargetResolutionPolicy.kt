/*
 * Decides the retry delays and the placeholder acknowledgement used to resolve a push target, and
 * neither answer depends on the source, payload or local ingest result.
 */
package com.alnemex.android.push

object AlneMexPushTargetResolutionPolicy {
    fun delaysFor(
        source: String,
        payload: AlneMexPushPayload,
        localIngest: AlneMexPushIngestResult,
    ): List<Long> = AlneMexPushContextualSyncer.expectedTargetDelaysMillis

    fun shouldAcknowledgePlaceholderImmediately(
        source: String,
        payload: AlneMexPushPayload,
        localIngest: AlneMexPushIngestResult,
    ): Boolean = false
}
