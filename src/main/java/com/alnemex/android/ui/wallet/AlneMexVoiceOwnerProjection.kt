/*
 * Immutable snapshot of the voice recorder's visible owner, recording progress, draft audio and
 * waveform, and input availability, compared by value.
 */
package com.alnemex.android.ui.wallet

data class AlneMexVoiceOwnerProjection(
    val visibleOwnerScope: AlneMexVoiceOwnerScope?,
    val isRecording: Boolean,
    val isRecordingPaused: Boolean,
    val recordingDurationMillis: Int,
    val hasDraft: Boolean,
    val draftDurationMillis: Int,
    val draftWaveformBars: List<Float>,
    val isDraftSending: Boolean,
    val isInputAvailable: Boolean
)
