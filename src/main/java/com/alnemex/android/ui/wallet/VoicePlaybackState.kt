/*
 * Describes voice playback progress, speed and output; defaults give no message, zero position and
 * duration, 1x speed and speaker output.
 */
package com.alnemex.android.ui.wallet

data class VoicePlaybackState(
    val messageId: Long? = null,
    val conversationId: String? = null,
    val isPlaying: Boolean = false,
    val positionMillis: Int = 0,
    val durationMillis: Int = 0,
    val playbackSpeed: Float = 1f,
    val audioOutput: VoiceAudioOutput = VoiceAudioOutput.Speaker,
    val isAudioOutputManual: Boolean = false,
)
