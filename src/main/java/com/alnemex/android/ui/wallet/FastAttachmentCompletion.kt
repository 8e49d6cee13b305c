/*
 * Finishes a fast attachment send that has reached remote durability. It registers the
 * upload-to-message handoff, notifies the durable-send callback, marks upload progress Completed
 * and logs the outcome. When local finalization was applied, it also caches the source file for
 * the sent message between two wallet validations. On both paths it then schedules cleanup of the
 * completed upload handoff. Upload progress is held by the caller and is read and written only
 * through the supplied get and set functions.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.fast.FastLocalFinalization
import com.alnemex.android.fast.FastSendResult
import kotlinx.coroutines.CoroutineScope

internal class FastAttachmentCompletion(
    private val walletScopeId: String,
    private val conversation: ConversationEntity,
    private val completed: FastSendResult,
    private val uploadId: String,
    private val visualDimensions: ChatVisualMediaDimensions?,
    private val stablePreviewBytes: ByteArray,
    private val mimeType: String,
    private val fileName: String,
    private val existingUpload: ChatUploadProgressModel?,
    private val upload: ChatPreparedVideoUpload,
    private val getActiveUploadProgress: () -> Map<String, ChatUploadProgressModel>,
    private val setActiveUploadProgress: (Map<String, ChatUploadProgressModel>) -> Unit,
    private val logDiagnostic: (
        level: String,
        category: String,
        operation: String,
        peerAddress: String?,
        numericValue: Long?,
        messageId: String?,
        detail: String?
    ) -> Unit,
    private val scope: CoroutineScope,
    private val removeCompletedHandoff: (String, Long) -> Unit,
    private val onDurableSend: () -> Unit,
    private val validateWalletBeforeMutation: suspend () -> Unit,
    private val context: Context,
    private val database: AlneMexDatabase,
    private val markCachedFastAttachmentMaterialized: suspend (String, String) -> Unit
) {
    suspend operator fun invoke() {
        // This completion path only runs for sends that reached remote durability.
        val remoteDurable = completed as FastSendResult.RemoteDurable
        // Both keys are prefixed strings, for example fastMessageId "abc" gives "fast_abc" and
        // uploadId "u1" gives "upload_u1".
        val completedHandoffMessageId = "fast_${remoteDurable.fastMessageId}"
        val completedUploadId = "upload_$uploadId"
        val completedPreviewCacheKey = chatUploadPreviewCacheKey(
            uploadId = uploadId,
            isVideo = isChatVideoAttachment(mimeType, fileName)
        )
        // With no existing upload record, the attachment counts as a one-item batch keyed by its
        // own upload id: batchId = uploadId, index 0, size 1.
        val completedBatchId = existingUpload?.batchId ?: uploadId
        val completedBatchIndex = existingUpload?.batchIndex ?: 0
        val completedBatchSize = existingUpload?.batchSize ?: 1
        // Registration links the final message row key to the upload display key, preview bytes,
        // dimensions and batch position for this wallet scope and conversation, and it happens
        // before any callback or progress change.
        ChatMediaUploadHandoffRegistry.register(
            walletScopeId = walletScopeId,
            conversationId = conversation.id,
            finalRowKey = completedHandoffMessageId,
            uploadDisplayKey = completedUploadId,
            visualWidthPx = visualDimensions?.widthPx,
            visualHeightPx = visualDimensions?.heightPx,
            previewBytes = stablePreviewBytes,
            previewCacheKey = completedPreviewCacheKey,
            batchId = completedBatchId,
            batchIndex = completedBatchIndex,
            batchSize = completedBatchSize
        )
        // A failing callback is logged with only its exception class name and does not stop the
        // progress update, caching or cleanup that follow.
        runCatching {
            onDurableSend()
        }.onFailure { durableCallbackError ->
            logDiagnostic(
                "WARN",
                "fast_attachment",
                "durable_callback_failed",
                conversation.id,
                null,
                remoteDurable.fastMessageId,
                durableCallbackError::class.java.simpleName
            )
        }
        // Setting uploaded and total bytes both to the file size shows the upload as fully done,
        // with the error cleared.
        updateUploadProgress(
            uploadId = uploadId,
            uploadedBytes = upload.sizeBytes,
            totalBytes = upload.sizeBytes,
            phase = ChatUploadPhase.Completed,
            errorMessage = null,
            getActiveUploadProgressMap = getActiveUploadProgress,
            setActiveUploadProgressMap = setActiveUploadProgress
        )
        // File name and MIME type are cut to 96 characters, and the attachment kind is reduced to
        // a coarse class, to keep the log entry short.
        logDiagnostic(
            "INFO",
            "fast_attachment",
            "upload_done",
            conversation.id,
            null,
            remoteDurable.fastMessageId,
            "attachmentKind=${diagnosticAttachmentKind(upload.mimeType, upload.fileName)}; " +
                "fileName=${upload.fileName.take(96)}; mimeType=${upload.mimeType.take(96)}; " +
                "bytes=${upload.sizeBytes}; mode=fast_reference; localFinalization=${remoteDurable.localFinalization.javaClass.simpleName}"
        )
        // If local finalization was not Applied, the local file cache is skipped, but handoff
        // cleanup is still scheduled before returning.
        if (remoteDurable.localFinalization != FastLocalFinalization.Applied) {
            scheduleCompletedChatUploadHandoffCleanup(
                scope = scope,
                uploadId = uploadId,
                getActiveUploadProgress = getActiveUploadProgress,
                setActiveUploadProgress = setActiveUploadProgress,
                removeCompletedHandoffIfScopeMatches = removeCompletedHandoff
            )
            return
        }
        // Any failure here, including a failed wallet validation, is logged as a deferred local
        // handoff, and cleanup below still runs.
        runCatching {
            // The wallet is checked before and after the file copy, so a wallet change during the
            // copy still raises an error that gets logged.
            validateWalletBeforeMutation()
            cacheOutgoingFastAttachmentFile(
                context = context.applicationContext,
                database = database,
                fastMessageId = remoteDurable.fastMessageId,
                sourceFile = upload.sourceFile,
                markCachedFastAttachmentMaterialized = markCachedFastAttachmentMaterialized
            )
            validateWalletBeforeMutation()
        }.onFailure { localHandoffError ->
            logDiagnostic(
                "WARN",
                "fast_attachment",
                "local_handoff_deferred",
                conversation.id,
                null,
                remoteDurable.fastMessageId,
                localHandoffError::class.java.simpleName
            )
        }
        // Cleanup is scheduled only after the cache attempt has finished, whether that attempt
        // succeeded or failed.
        scheduleCompletedChatUploadHandoffCleanup(
            scope = scope,
            uploadId = uploadId,
            getActiveUploadProgress = getActiveUploadProgress,
            setActiveUploadProgress = setActiveUploadProgress,
            removeCompletedHandoffIfScopeMatches = removeCompletedHandoff
        )
    }
}

// Coarse attachment class for diagnostics, so logs never carry more than the kind of media.
private fun diagnosticAttachmentKind(mimeType: String, fileName: String): String = when {
    // The first matching branch wins, so video is tested first because that check also looks at
    // the file name, while image and audio rely only on a case-insensitive MIME prefix.
    isChatVideoAttachment(mimeType, fileName) -> "video"
    mimeType.startsWith("image/", ignoreCase = true) -> "image"
    isPdfAttachment(mimeType, fileName) -> "pdf"
    mimeType.startsWith("audio/", ignoreCase = true) -> "audio"
    else -> "file"
}
