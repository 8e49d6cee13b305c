package com.alnemex.android.pulse

/**
 * Result of one detail fetch: post, replies, optional server time.
 */
data class PulseV2PostDetailPage(
    val post: PulseV2Post,
    val replies: List<PulseV2Post>,
    val serverTimeMillis: Long? = null
)
