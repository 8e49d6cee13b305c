/*
 * Uploads a prepared video to the relay and returns its chat payload with the reply reference
 * applied. The wallet check runs first, so a check that throws stops the work before any upload
 * begins. As bytes go out, each relay progress event becomes a chat upload phase and is written
 * under uploadId into the shared progress map through the getter and setter pair. That write
 * happens either at once on the reporting thread or as a coroutine launched in scope.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.chat.AlneMexRelayMediaClient
import com.alnemex.android.chat.RelayUploadProgressEvent
import com.alnemex.android.protocol.AlneMexChatPayload
import com.alnemex.android.protocol.AlneMexReplyReferenceSnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class VideoUploadPayload(
    private val validateWalletBeforeMutation: suspend () -> Unit,
    private val upload: ChatPreparedVideoUpload,
    private val caption: String,
    private val durationSeconds: Double?,
    private val waveformBars: List<Float>,
    private val replyReference: AlneMexReplyReferenceSnapshot?,
    private val uploadId: String,
    private val getActiveUploadProgress: () -> Map<String, ChatUploadProgressModel>,
    private val setActiveUploadProgress: (Map<String, ChatUploadProgressModel>) -> Unit,
    private val directProgressCallbacks: Boolean,
    private val scope: CoroutineScope,
) : suspend () -> String {
    override suspend operator fun invoke(): String {
        validateWalletBeforeMutation()
        // A new relay client is built on every invoke. The upload's quality tier is sent as its
        // payload value, or as null when the upload has none.
        val payload = AlneMexRelayMediaClient()
            .uploadFileReferencePayloadFromFile(
                fileName = upload.fileName,
                mimeType = upload.mimeType,
                sourceFile = upload.sourceFile,
                sizeBytes = upload.sizeBytes,
                caption = caption,
                durationSeconds = durationSeconds,
                waveformBars = waveformBars,
                qualityTier = upload.qualityTier?.payloadValue,
            ) { event: RelayUploadProgressEvent ->
                dispatchProgressUpdate(
                    directProgressCallbacks = directProgressCallbacks,
                    scope = scope,
                    update = {
                        updateUploadProgress(
                            uploadId,
                            event.uploadedBytes,
                            event.totalBytes,
                            relayUploadPhaseToChatUploadPhase(event.phase),
                            null,
                            getActiveUploadProgress,
                            setActiveUploadProgress,
                        )
                    },
                )
            }
        return AlneMexChatPayload.withOutgoingReplyReference(payload, replyReference)
    }
}

/**
 * Direct callbacks update the progress on the reporting thread; otherwise each update is launched
 * in scope, so the upload never waits for it.
 */
private fun dispatchProgressUpdate(
    directProgressCallbacks: Boolean,
    scope: CoroutineScope,
    update: () -> Unit,
) {
    // A launched update reads the progress map when it runs, not when the event was reported.
    if (directProgressCallbacks) update() else scope.launch { update() }
}
