package com.alnemex.android.ui.wallet

/**
 * Links a voice note upload to the media upload it is sent with.
 */
internal data class ChatComposerAttachmentVoiceDependency(
    val jobId: String,
    val mediaUploadId: String,
    val voiceUploadId: String,
    val voiceFilePath: String,
    val durationMillis: Int,
    val waveformBars: List<Float>,
    val mediaAlreadySent: Boolean,
    val createdAtMillis: Long,
)
