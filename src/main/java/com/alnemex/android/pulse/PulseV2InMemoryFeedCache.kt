/*
 * Keeps the latest saved feed snapshot for each request's endpoint identity in a process-local
 * map. One lock guards every read and write, and a save replaces any earlier snapshot.
 */
package com.alnemex.android.pulse

class PulseV2InMemoryFeedCache : PulseV2FeedCache {
    private val lock = Any()
    private val snapshotsByEndpoint = mutableMapOf<String, PulseV2FeedSnapshot>()

    override suspend fun loadSnapshot(request: PulseV2FeedRequest): PulseV2FeedSnapshot? =
        synchronized(lock) { snapshotsByEndpoint[request.endpointIdentity] }

    override suspend fun saveSnapshot(request: PulseV2FeedRequest, snapshot: PulseV2FeedSnapshot) {
        synchronized(lock) {
            snapshotsByEndpoint[request.endpointIdentity] = snapshot
        }
    }
}
