/*
 * Uploads a reference attachment through a relay media client and returns the client's resulting
 * string.
 */
package com.alnemex.android.fast

import com.alnemex.android.chat.AlneMexRelayMediaClient
import com.alnemex.android.chat.RelayUploadProgressEvent

/**
 * The factory runs on every upload, so each call gets a new AlneMexRelayMediaClient. Tests can
 * inject their own client.
 */
internal class RelayFastAttachmentReferenceUploader(
    private val mediaClientFactory: () -> AlneMexRelayMediaClient = { AlneMexRelayMediaClient() },
) : FastAttachmentReferenceUploader {
    // Forwards each attachment field unchanged, except that a null mimeType or caption becomes an
    // empty string through orEmpty. Progress events go straight to the caller's callback, and the
    // client's String is returned as is.
    override suspend fun uploadReferencePayload(
        attachment: FastReferenceAttachment,
        onProgress: (RelayUploadProgressEvent) -> Unit,
    ): String = mediaClientFactory().uploadFileReferencePayloadFromFile(
        fileName = attachment.fileName,
        mimeType = attachment.mimeType.orEmpty(),
        sourceFile = attachment.sourceFile,
        sizeBytes = attachment.sizeBytes,
        caption = attachment.caption.orEmpty(),
        durationSeconds = attachment.durationSeconds,
        waveformBars = attachment.waveformBars,
        qualityTier = attachment.qualityTier,
        onProgress = onProgress,
    )
}
