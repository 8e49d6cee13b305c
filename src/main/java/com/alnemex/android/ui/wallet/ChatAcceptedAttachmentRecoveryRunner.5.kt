package com.alnemex.android.ui.wallet

import android.content.Context
import com.alnemex.android.chat.AlneMexMediaDisplayNamePolicy
import java.io.File

// Walks the recovery manifest's items in index order, prepares the media for each item that has
// not reached PreparedReady, and stores the result in the manifest.
private suspend fun prepareAcceptedAttachmentFiles(
    context: Context,
    store: ChatAcceptedAttachmentRecoveryStore,
    lock: ChatAcceptedAttachmentJobLock,
    dependencies: ChatAcceptedAttachmentRecoveryDependencies,
    manifest: ChatAcceptedAttachmentRecoveryManifest,
    session: ChatAcceptedAttachmentProgressSession
): ChatAcceptedAttachmentRecoveryManifest {
    var current = manifest
    for (item in manifest.items.sortedBy(ChatAcceptedAttachmentRecoveryItem::index)) {
        // A resumed job skips items that already reached PreparedReady or a later checkpoint, so
        // finished work is not prepared again.
        if (item.checkpoint.ordinal >= ChatAcceptedAttachmentCheckpoint.PreparedReady.ordinal) continue

        var generatedSourceTemp: File? = null
        var compressedTemp: File? = null
        var sourceFile: File? = null
        try {
            requireRecoveryMayContinue(store, dependencies, current)
            // Items are looked up by position using their index, so each item's index must equal
            // its position in items. Reading from current picks up changes made by earlier
            // iterations.
            val latest = current.items[item.index]
            sourceFile = store.jobFile(current.jobId, checkNotNull(latest.sourceRelativePath))
            require(sourceFile.isFile && sourceFile.length() > 0L) {
                "accepted_attachment_source_missing"
            }
            var qualityTier = ChatMediaQualityTier.fromStorageValue(current.mediaQualityTier)
            // A non-empty mp4 left by an interrupted earlier run is reused, so the video is not
            // transcoded again.
            val existingPrepared = if (isChatVideoAttachment(latest.mimeType, latest.fileName)) {
                store.expectedPreparedFile(current.jobId, latest.index, "mp4")
                    .takeIf { it.isFile && it.length() > 0L }
            } else {
                null
            }
            val fileToPrepare: File
            val candidateName: String
            val candidateMime: String
            if (existingPrepared != null) {
                fileToPrepare = existingPrepared
                candidateName = AlneMexMediaDisplayNamePolicy.replacingExtension(
                    latest.fileName,
                    "mp4",
                    "video/mp4"
                )
                candidateMime = "video/mp4"
            } else {
                val transformed = transformSelectedMediaForQuality(
                    context,
                    sourceFile,
                    latest.fileName,
                    latest.mimeType,
                    qualityTier
                )
                // The transform result is treated as a temp file only when it differs from the
                // source, so the source is never deleted.
                generatedSourceTemp = if (transformed.localFile.absolutePath != sourceFile.absolutePath) {
                    transformed.localFile
                } else {
                    null
                }
                val prepared = prepareVideoForUpload(
                    context,
                    transformed.fileName,
                    transformed.mimeType,
                    transformed.localFile,
                    transformed.sizeBytes,
                    transformed.qualityTier
                ) { progress ->
                    updateVideoCompressionProgress(
                        uploadId = latest.uploadId,
                        progress = progress,
                        done = progress >= 1f,
                        cancel = session::cancel,
                        complete = session::markProgressComplete
                    )
                }
                compressedTemp = prepared.temporaryTranscode
                fileToPrepare = prepared.sourceFile
                candidateName = prepared.fileName
                candidateMime = prepared.mimeType
                qualityTier = prepared.qualityTier
            }
            // Only names of earlier items count, in index order. The candidate goes last, so
            // last() is this item's name after it is made unique against those names.
            val existingNames = current.items
                .filter { it.index < latest.index }
                .sortedBy(ChatAcceptedAttachmentRecoveryItem::index)
                .mapNotNull(ChatAcceptedAttachmentRecoveryItem::preparedFileName)
            val preparedName = AlneMexMediaDisplayNamePolicy.uniqueWithinBatch(
                selectedNames = existingNames + candidateName
            ).last()
            val extension = preparedName.substringAfterLast('.', "")
            val prepared = if (fileToPrepare.canonicalFile == sourceFile.canonicalFile) {
                sourceFile
            } else {
                val expected = store.expectedPreparedFile(current.jobId, latest.index, extension)
                // A non-empty file at the expected path is reused. This covers a run that moved
                // the file but stopped before the manifest update.
                if (expected.isFile && expected.length() > 0L) {
                    expected
                } else {
                    store.moveOrCopyPrepared(lock, latest.index, fileToPrepare, extension)
                }
            }
            require(prepared.isFile && prepared.length() > 0L) {
                "accepted_attachment_prepared_missing"
            }
            val candidateHint = withResolvedVisualDimensions(
                ChatAttachmentPreparationHint(mimeType = candidateMime, fileName = preparedName),
                prepared
            )
            // Checked again because the transcode above can take long, and nothing should be
            // stored once recovery must stop.
            requireRecoveryMayContinue(store, dependencies, current)
            current = store.update(lock) { stored ->
                stored.copy(
                    items = replaceRecoveryItem(stored.items, latest.index) { source ->
                        if (source.checkpoint != ChatAcceptedAttachmentCheckpoint.SourceReady) {
                            error("accepted_attachment_prepared_checkpoint")
                        }
                        source.copy(
                            preparedFileName = prepared.name,
                            uniqueFileName = preparedName,
                            preparedMimeType = candidateMime,
                            preparedSizeBytes = prepared.length(),
                            preparedQualityTier = qualityTier?.storageValue,
                            visualWidthPx = candidateHint.visualWidthPx ?: source.visualWidthPx,
                            visualHeightPx = candidateHint.visualHeightPx ?: source.visualHeightPx,
                            checkpoint = ChatAcceptedAttachmentCheckpoint.PreparedReady,
                            lastError = null
                        )
                    }
                )
            }
        } finally {
            // This runs on success and on failure. distinctBy stops one file from being deleted
            // twice, and the source file is always kept.
            listOfNotNull(compressedTemp, generatedSourceTemp)
                .distinctBy(File::getAbsolutePath)
                .forEach { temporary ->
                    if (temporary.absolutePath != sourceFile?.absolutePath) {
                        deleteChatUploadTempFile(temporary)
                    }
                }
        }
    }
    return current
}
