/*
 * Uploads a recorded voice draft through the relay media client and returns the resulting chat
 * payload string with an optional reply reference attached. Each upload progress event is mapped
 * to a chat upload phase and written into the shared progress map under uploadId through the
 * supplied getter and setter.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.chat.AlneMexRelayMediaClient
import com.alnemex.android.protocol.AlneMexChatPayload
import com.alnemex.android.protocol.AlneMexReplyReferenceSnapshot

internal suspend fun sendGroupVoiceAttachmentPayload(
    snapshot: AlneMexVoiceDraftSendSnapshot,
    sizeBytes: Long,
    caption: String?,
    replyTo: AlneMexReplyReferenceSnapshot?,
    uploadId: String,
    getActiveUploadProgress: () -> Map<String, ChatUploadProgressModel>,
    setActiveUploadProgress: (Map<String, ChatUploadProgressModel>) -> Unit
): String {
    val upload = AlneMexRelayMediaClient().uploadFileReferencePayloadFromFile(
        fileName = snapshot.file.name,
        mimeType = "audio/mp4",
        sourceFile = snapshot.file,
        sizeBytes = sizeBytes,
        caption = caption,
        durationSeconds = snapshot.durationMillis / 1_000.0,
        waveformBars = snapshot.waveformBars,
        onProgress = { event ->
            updateUploadProgress(
                uploadId,
                event.uploadedBytes,
                event.totalBytes,
                relayUploadPhaseToChatUploadPhase(event.phase),
                null,
                getActiveUploadProgress,
                setActiveUploadProgress
            )
        }
    )
    return AlneMexChatPayload.withOutgoingReplyReference(upload, replyTo)
}
