/*
 * Holds the mutable voice-recording state as Compose snapshot state, so composables that read a
 * field recompose when it is written. It tracks the owner and the owner awaiting permission, the
 * active MediaRecorder and its file, pause and timing values, and the finished draft file with its
 * duration, waveform and sending flag.
 */
package com.alnemex.android.ui.wallet

import android.media.MediaRecorder

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import java.io.File

class AlneMexVoiceUiState {
    var ownerScope by mutableStateOf<AlneMexVoiceOwnerScope?>(null)
    var pendingPermissionOwner by mutableStateOf<AlneMexVoiceOwnerScope?>(null)
    var recorder by mutableStateOf<MediaRecorder?>(null)
    var recordingFile by mutableStateOf<File?>(null)
    var isRecording by mutableStateOf(false)
    var isRecordingPaused by mutableStateOf(false)
    var recordingStartedAtMillis by mutableStateOf<Long?>(null)
    var recordingBaseMillis by mutableStateOf(0)
    var recordingDurationMillis by mutableStateOf(0)
    var draftFile by mutableStateOf<File?>(null)
    var draftDurationMillis by mutableStateOf(0)
    /**
     * Starts from the fallback bars so the waveform has bars to show before any draft sets its
     * own.
     */
    var draftWaveformBars by mutableStateOf<List<Float>>(alneMexFallbackVoiceWaveformBars)
    var appendBaseFile by mutableStateOf<File?>(null)
    var isDraftSending by mutableStateOf(false)

    // True while recording or while any recorded audio file still exists.
    fun hasMaterial(): Boolean =
        recorder != null || recordingFile?.isFile == true || appendBaseFile?.isFile == true || draftFile?.isFile == true
}
