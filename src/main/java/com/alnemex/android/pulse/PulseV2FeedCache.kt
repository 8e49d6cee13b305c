/*
 * Suspending storage contract for feed snapshots keyed by request; loading may return null.
 */
package com.alnemex.android.pulse

interface PulseV2FeedCache {
    suspend fun loadSnapshot(request: PulseV2FeedRequest): PulseV2FeedSnapshot?
    suspend fun saveSnapshot(request: PulseV2FeedRequest, snapshot: PulseV2FeedSnapshot)
}
