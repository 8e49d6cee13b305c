package com.alnemex.android.pulse

/** One bounded page of the Pulse v2 feed. */
data class PulseV2FeedPage(
    val items: List<PulseV2Post>,
    val nextCursor: String? = null,
    val serverTimeMillis: Long? = null,
    /** Opaque endpoint revision. */
    val feedRevision: String? = null,
    /** Optional producer-supplied digest for the response. */
    val pageDigest: String? = null,
    val supportsChangesSinceRevision: Boolean = false
)
