/*
 * Voice draft state captured for sending, with its owner scope, file, duration and waveform.
 */
package com.alnemex.android.ui.wallet

import java.io.File

internal data class AlneMexVoiceDraftSendSnapshot(
    val ownerScope: AlneMexVoiceOwnerScope,
    val file: File,
    val durationMillis: Int,
    val waveformBars: List<Float>
)
