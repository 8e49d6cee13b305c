/*
 * Describes a lane by accent seed and its first and last row indices.
 */
package com.alnemex.android.ui.wallet

internal data class ChatReplyTimelineLane(
    val accentSeed: Int,
    val firstRowIndex: Int,
    val lastRowIndex: Int,
)
