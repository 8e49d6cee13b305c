/*
 * Per-emoji reaction count, plus whether the current user is among reactors.
 */
package com.alnemex.android.pulse

data class PulseReaction(
    val emoji: String,
    val count: Int,
    val includesCurrentUser: Boolean
)
