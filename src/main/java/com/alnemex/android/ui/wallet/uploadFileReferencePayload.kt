/*
 * Uploads one prepared file to the relay as a file-reference payload and returns that payload with
 * any reply reference attached. The wallet is validated first. Each progress event is then pushed
 * into the shared progress map under uploadId on the given scope. Only the item at index 0 gets
 * the caption and reply reference, so a batch carries them once.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.chat.AlneMexRelayMediaClient
import com.alnemex.android.protocol.AlneMexChatPayload
import com.alnemex.android.protocol.AlneMexReplyReferenceSnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private suspend fun uploadFileReferencePayload(
    validateWalletBeforeMutation: suspend () -> Unit,
    upload: ChatPreparedVideoUpload,
    caption: String,
    replyReference: AlneMexReplyReferenceSnapshot?,
    index: Int,
    scope: CoroutineScope,
    uploadId: String,
    getActiveUploadProgress: () -> Map<String, ChatUploadProgressModel>,
    setActiveUploadProgress: (Map<String, ChatUploadProgressModel>) -> Unit
): String {
    // Runs before any upload, so a check that throws stops the work before any bytes are sent.
    validateWalletBeforeMutation()

    val client = AlneMexRelayMediaClient()

    val payload = client.uploadFileReferencePayloadFromFile(
        fileName = upload.fileName,
        mimeType = upload.mimeType,
        sourceFile = upload.sourceFile,
        sizeBytes = upload.sizeBytes,
        caption = caption.takeIf { index == 0 },
        qualityTier = upload.qualityTier?.payloadValue,
        onProgress = { event ->
            scope.launch {
                // Launched on scope, so the progress callback returns without waiting for the map
                // update.
                uploadedPayloadProgressUpdate(uploadId, event, getActiveUploadProgress, setActiveUploadProgress)
            }
        }
    )

    // For index 1 and later the reference is null, so in a three-file batch only the first item
    // shows the reply.
    return AlneMexChatPayload.withOutgoingReplyReference(
        payload = payload,
        reference = if (index == 0) replyReference else null
    )
}
