/*
 * Size and last-modified time recorded for a camera capture file.
 */
package com.alnemex.android.ui.wallet

internal data class ChatCameraCaptureFileObservation(
    val sizeBytes: Long,
    val modifiedAtMillis: Long,
)
