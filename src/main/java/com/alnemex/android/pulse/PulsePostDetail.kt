/*
 * Bundles a post with its replies, reactions and optional server time.
 */
package com.alnemex.android.pulse

data class PulsePostDetail(
    val post: PulsePost,
    val replies: List<PulsePost>,
    val reactions: List<PulseReaction>,
    val serverTime: String?
)
