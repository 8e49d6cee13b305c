/*
 * Holds one chat video's planning result: source facts, output height, chosen bitrates, byte
 * targets and limit, and whether to transcode.
 */
package com.alnemex.android.ui.wallet

internal data class ChatVideoCompressionPlan(
    val durationMillis: Long,
    val sourceBytes: Long,
    val sourceDisplayHeightPx: Int,
    val outputHeightPx: Int,
    val videoBitrateBitsPerSecond: Int,
    val audioBitrateBitsPerSecond: Int,
    val targetBytes: Long,
    val upperTargetBytes: Long,
    val maximumOutputBytes: Long,
    val shouldTranscode: Boolean
)
