/*
 * Snapshot of a byte transfer that turns its counts, speed and remaining time into a clamped
 * fraction, a percent label and a joined detail line.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.i18n.alnemexText

data class ChatAttachmentTransferProgress(
    val loadedBytes: Long,
    val totalBytes: Long,
    val createdAtMillis: Long,
    val updatedAtMillis: Long,
    val averageBytesPerSecond: Double?,
    val estimatedRemainingSeconds: Long?,
) {
    /**
     * Zero when the total is zero or negative, and clamped so an overshoot such as 3000 of 2048
     * reads as 1.
     */
    val fraction: Float
        get() = if (totalBytes <= 0L) 0f else (loadedBytes.toFloat() / totalBytes.toFloat()).coerceIn(0f, 1f)

    /**
     * Truncates rather than rounds, so a fraction of 0.999 shows 99%, and only a complete transfer
     * shows 100%.
     */
    val percentLabel: String
        get() = "${(fraction * 100f).toInt()}%"

    val detailLabel: String
        get() {
            val parts = mutableListOf<String>()
            parts += alnemexText("%s von %s", byteCountLabel(loadedBytes), byteCountLabel(totalBytes))
            // Speed is appended only when above one byte per second, and the remaining time only
            // when it is positive.
            averageBytesPerSecond?.takeIf { it > 1.0 }?.let { speed ->
                parts += "${byteCountLabel(speed.toLong())}/s"
            }
            estimatedRemainingSeconds?.takeIf { it > 0L }?.let { seconds ->
                parts += alnemexText("noch %s", durationLabel(seconds))
            }
            return parts.joinToString(" \u00b7 ")
        }
}
