/*
 * Pairs a feed snapshot with the source that produced it and whether a delta was used.
 */
package com.alnemex.android.pulse

data class PulseV2RefreshResult(
    val snapshot: PulseV2FeedSnapshot,
    val source: Source,
    val didUseDelta: Boolean,
) {
    enum class Source {
        Cache,
        RemoteFull,
        RemoteDelta,
        RemoteAppend,
        RemoteWrite,
    }
}
