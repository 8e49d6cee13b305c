package com.alnemex.android.ui.wallet

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.alnemex.android.chat.AlneMexMediaDisplayNamePolicy
import com.alnemex.android.i18n.alnemexText
import java.io.File
import java.net.URLConnection
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong

/**
 * Starts at zero, so the first call simply returns the current wall-clock time.
 */
private val acceptedAttachmentCreatedAtClock = AtomicLong(0L)

private fun reserveRecoveryProgress(
    context: Context,
    store: ChatAcceptedAttachmentRecoveryStore,
    manifest: ChatAcceptedAttachmentRecoveryManifest,
) {
    // Items that are already terminal, or whose uploadId already has live progress, are left out
    // so their existing progress entry is not reserved again.
    val active = ChatAcceptedAttachmentRuntime.progress.value.keys
    ChatAcceptedAttachmentRuntime.reserve(
        walletProvenance = manifest.walletProvenance,
        items = manifest.items
            .filterNot { item -> item.checkpoint.isTerminal || item.uploadId in active }
            .map { item ->
        val preparedFile = item.preparedRelativePath?.let { store.jobFile(manifest.jobId, it) }
        val sourceFile = item.sourceRelativePath?.let { store.jobFile(manifest.jobId, it) }
        val cameraSourceFile = item.cameraSourcePath?.let(::File)
        // Preference order is prepared, then source, then camera file. Only a readable, non-empty
        // regular file is used.
        val playbackFile = listOfNotNull(preparedFile, sourceFile, cameraSourceFile)
            .firstOrNull { file -> file.isFile && file.canRead() && file.length() > 0L }
        // The prepared type and name apply only when the prepared file was picked. When no file is
        // usable and there is no prepared path, both sides are null and compare equal, so the
        // prepared values still win if set.
        val playbackMimeType =
            if (playbackFile == preparedFile) item.preparedMimeType ?: item.mimeType
            else item.mimeType
        val playbackFileName =
            if (playbackFile == preparedFile) item.preparedFileName ?: item.fileName
            else item.fileName
        val localPreviewBytes = playbackFile?.let { file ->
            chatMediaPreviewBytesFromLocalFile(
                fileName = playbackFileName,
                mimeType = playbackMimeType,
                file = file,
            )
        }
        // The content URI is tried only when no local file gave preview bytes. Any failure there
        // leaves the preview null instead of aborting the reservation.
        val previewBytes = localPreviewBytes
            ?: item.sourceUri?.let { raw ->
                runCatching {
                    chatMediaPreviewBytesFromUri(
                        context = context,
                        fileName = playbackFileName,
                        mimeType = playbackMimeType,
                        uri = Uri.parse(raw),
                    )
                }.getOrNull()
            }
        prewarmChatUploadPreview(
            chatUploadPreviewCacheKey(
                uploadId = item.uploadId,
                isVideo = isChatVideoAttachment(playbackMimeType, playbackFileName),
            ),
            previewBytes,
            isChatVideoAttachment(playbackMimeType, playbackFileName),
        )
        chatAttachmentPreparationProgress(
            uploadId = item.uploadId,
            walletAddress = manifest.walletProvenance.address,
            conversationId = manifest.conversation?.id ?: "group:${manifest.groupId}",
            hint = ChatAttachmentPreparationHint(
                mimeType = playbackMimeType,
                fileName = playbackFileName,
                visualWidthPx = item.visualWidthPx,
                visualHeightPx = item.visualHeightPx,
                previewBytes = previewBytes,
            ),
            createdAtMillis = item.stableCreatedAtMillis,
            handoffBatchId = item.handoffBatchId,
            handoffBatchIndex = item.handoffBatchIndex,
            handoffBatchSize = item.handoffBatchSize,
        )
            },
    )
}

private fun hydrateRecoveryVisualDimensions(
    context: Context,
    store: ChatAcceptedAttachmentRecoveryStore,
    lock: ChatAcceptedAttachmentJobLock,
    manifest: ChatAcceptedAttachmentRecoveryManifest,
): ChatAcceptedAttachmentRecoveryManifest {
    val dimensionsByUploadId = manifest.items
        .asSequence()
        .filterNot { item -> item.checkpoint.isTerminal }
        .filter { item -> chatVisualMediaDimensions(item.visualWidthPx, item.visualHeightPx) == null }
        .mapNotNull { item ->
            recoveryItemVisualDimensions(
                store = store,
                manifest = manifest,
                context = context,
                item = item,
            )
        }
        .toMap()
    // Nothing was resolved, so the stored manifest is returned without a write.
    if (dimensionsByUploadId.isEmpty()) return manifest
    // The merge runs against the manifest currently stored under the lock and touches only the
    // width and height of matched uploadIds. Other fields changed since the read are kept.
    return store.update(lock) { current ->
        current.copy(
            items = current.items.map { item ->
                val dimensions = dimensionsByUploadId[item.uploadId]
                if (dimensions == null) {
                    item
                } else {
                    item.copy(
                        visualWidthPx = dimensions.widthPx,
                        visualHeightPx = dimensions.heightPx,
                    )
                }
            },
        )
    }
}

private fun recoveryItemVisualDimensions(
    store: ChatAcceptedAttachmentRecoveryStore,
    manifest: ChatAcceptedAttachmentRecoveryManifest,
    context: Context,
    item: ChatAcceptedAttachmentRecoveryItem,
): Pair<String, ChatVisualMediaDimensions>? {
    val preparedFile = item.preparedRelativePath?.let { store.jobFile(manifest.jobId, it) }
    val sourceFile = item.sourceRelativePath?.let { store.jobFile(manifest.jobId, it) }
    val cameraSourceFile = item.cameraSourcePath?.let(::File)
    val playbackFile = listOfNotNull(preparedFile, sourceFile, cameraSourceFile)
        .firstOrNull { file -> file.isFile && file.canRead() && file.length() > 0L }
    val playbackMimeType =
        if (playbackFile == preparedFile) item.preparedMimeType ?: item.mimeType
        else item.mimeType
    val playbackFileName =
        if (playbackFile == preparedFile) item.preparedFileName ?: item.fileName
        else item.fileName
    val hint = ChatAttachmentPreparationHint(
        mimeType = playbackMimeType,
        fileName = playbackFileName,
    )
    val hydrated = when {
        playbackFile != null -> hint.withResolvedVisualDimensions(playbackFile)
        // A failing URI probe falls back to the hint without dimensions, and the item is then
        // skipped.
        item.sourceUri != null -> runCatching {
            hint.withResolvedVisualDimensions(context = context, uri = Uri.parse(item.sourceUri))
        }.getOrDefault(hint)
        else -> hint
    }
    return chatVisualMediaDimensions(hydrated.visualWidthPx, hydrated.visualHeightPx)
        ?.let { dimensions -> item.uploadId to dimensions }
}

private fun failRecoveryProgress(session: ChatAcceptedAttachmentProgressSession) {
    val now = System.currentTimeMillis()
    session.replace(
        session.snapshot().mapValues { (_, progress) ->
            if (progress.phase == ChatUploadPhase.Completed) progress
            else progress.updateChatUploadProgress(
                uploadedBytes = progress.uploadedBytes,
                totalBytes = progress.totalBytes,
                phase = ChatUploadPhase.Failed,
                nowMillis = now,
                message = alnemexText("Upload fehlgeschlagen"),
            )
        },
    )
}

/**
 * The manifest must have at least one item, because the first one owns the completion. It also
 * needs a conversation id or a group id, otherwise this throws.
 */
internal fun publishRecoveryCompletion(
    manifest: ChatAcceptedAttachmentRecoveryManifest,
    succeeded: Boolean,
    statusMessage: String?,
) {
    ChatAcceptedAttachmentRuntime.publishCompletion(
        ChatAcceptedAttachmentCompletion(
            ownerUploadId = manifest.items.first().uploadId,
            destination = if (manifest.route == ChatAcceptedAttachmentRoute.Group) {
                ChatAcceptedAttachmentDestination.Group
            } else {
                ChatAcceptedAttachmentDestination.Direct
            },
            conversationId = manifest.conversation?.id ?: manifest.groupId ?: error("Required value was null."),
            walletProvenance = manifest.walletProvenance,
            captionDraft = manifest.captionDraft,
            captionReplyTxId = manifest.replySnapshot?.targetTxId,
            captionReplyConsumed = manifest.captionReplyConsumed,
            succeeded = succeeded,
            statusMessage = statusMessage,
            jobId = manifest.jobId,
            items = manifest.items.map { item ->
                ChatAcceptedAttachmentCompletionItem(
                    uploadId = item.uploadId,
                    durableReference = item.durableReference,
                )
            },
        )
    )
}

private fun acceptedAttachmentSourceMetadata(context: Context, uri: Uri): AcceptedAttachmentSourceMetadata {
    // The message keeps the "accepted_attachment_" prefix so that the failure counts as terminal
    // in isTerminalAcceptedAttachmentRecoveryFailure.
    require(uri.scheme.equals(ContentResolver.SCHEME_CONTENT, ignoreCase = true)) {
        "accepted_attachment_source_scheme"
    }
    var displayName: String? = null
    var sizeBytes: Long? = null
    context.contentResolver.query(
        uri,
        arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
        null,
        null,
        null,
    )?.use { cursor ->
        if (cursor.moveToFirst()) {
            val displayNameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
            displayName = displayNameIndex.takeIf { it >= 0 }?.let { index ->
                cursor.getString(index)
            }
            // A missing, null, zero or negative size is treated as unknown (null).
            sizeBytes = sizeIndex.takeIf { index -> index >= 0 && !cursor.isNull(index) }
                ?.let { index -> cursor.getLong(index) }
                ?.takeIf { value -> value > 0L }
        }
    }
    val fallbackName = displayName?.takeIf { it.isNotBlank() } ?: uri.lastPathSegment
    // The resolved type is trimmed, lowercased and capped at 160 characters. A blank result
    // becomes application/octet-stream.
    val mimeType = (context.contentResolver.getType(uri)
        ?: URLConnection.guessContentTypeFromName(fallbackName)
        ?: "application/octet-stream")
        .trim().lowercase(Locale.US).take(160).ifBlank { "application/octet-stream" }
    return AcceptedAttachmentSourceMetadata(
        displayName = AlneMexMediaDisplayNamePolicy.canonicalOutgoingName(
            displayName = displayName,
            mimeType = mimeType,
            fallbackFileName = fallbackName,
        ),
        mimeType = mimeType,
        sizeBytes = sizeBytes,
    )
}

/**
 * Items are matched by their own index field, not by list position.
 */
private fun List<ChatAcceptedAttachmentRecoveryItem>.replaceRecoveryItem(
    index: Int,
    transform: (ChatAcceptedAttachmentRecoveryItem) -> ChatAcceptedAttachmentRecoveryItem,
): List<ChatAcceptedAttachmentRecoveryItem> = map { item ->
    if (item.index == index) transform(item) else item
}

// Hands out strictly increasing timestamps, even for calls within the same millisecond.
private fun nextAcceptedAttachmentCreatedAtMillis(): Long {
    while (true) {
        val observed = acceptedAttachmentCreatedAtClock.get()
        // Taking the larger of the wall clock and the last value plus one keeps values strictly
        // increasing even if the clock stalls or steps back. For example, a last value of 1000
        // with the clock still at 1000 yields 1001.
        val candidate = maxOf(System.currentTimeMillis(), observed + 1L)
        // Another thread may have advanced the clock since the read, so a failed compare-and-set
        // retries with a fresh value.
        if (acceptedAttachmentCreatedAtClock.compareAndSet(observed, candidate)) return candidate
    }
}

/**
 * Anonymous classes have an empty simpleName, which maps to "Throwable". Characters other than
 * letters, digits, '_' and '.' become '_'.
 */
private fun recoveryFailureClass(error: Throwable): String =
    error.javaClass.simpleName
        .ifBlank { "Throwable" }
        .map { character ->
            if (character.isLetterOrDigit() || character == '_' || character == '.') character else '_'
        }
        .joinToString(separator = "")
        .take(160)
        .ifBlank { "Throwable" }

fun isTerminalAcceptedAttachmentRecoveryFailure(error: Throwable): Boolean = when (error) {
    is FastAttachmentExplicitRejectionException,
    is ChatVideoCompressionBudgetExceededException,
    is SecurityException -> true
    is IllegalArgumentException -> (error.message ?: "").startsWith("accepted_attachment_")
    else -> false
}
