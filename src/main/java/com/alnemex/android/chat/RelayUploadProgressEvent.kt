/*
 * Carries uploaded and total byte counts with the current upload phase.
 */
package com.alnemex.android.chat

data class RelayUploadProgressEvent(
    val uploadedBytes: Long,
    val totalBytes: Long,
    val phase: RelayUploadPhase,
) {
    val progressFraction: Float
        get() = when {
            // A total of zero or below gives 0; 150 of 100 bytes clamps to 1.
            totalBytes <= 0L -> 0f
            else -> (uploadedBytes.toFloat() / totalBytes.toFloat()).coerceIn(0f, 1f)
        }
}
