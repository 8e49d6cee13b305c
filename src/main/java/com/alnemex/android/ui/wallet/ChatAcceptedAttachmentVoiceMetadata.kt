/*
 * Holds a voice attachment's duration in milliseconds and its waveform bar values.
 */
package com.alnemex.android.ui.wallet

internal data class ChatAcceptedAttachmentVoiceMetadata(
    val durationMillis: Int,
    val waveformBars: List<Float>,
)
