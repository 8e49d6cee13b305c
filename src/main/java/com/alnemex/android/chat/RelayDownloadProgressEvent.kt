/*
 * Carries a relay download's byte counts and phase; progressFraction is 0 when the total is
 * unknown and clamped to 0..1.
 */
package com.alnemex.android.chat

data class RelayDownloadProgressEvent(
    val downloadedBytes: Long,
    val totalBytes: Long,
    val phase: RelayDownloadPhase,
) {
    val progressFraction: Float
        get() = if (totalBytes <= 0L) 0f else (downloadedBytes.toFloat() / totalBytes.toFloat()).coerceIn(0f, 1f)
}
