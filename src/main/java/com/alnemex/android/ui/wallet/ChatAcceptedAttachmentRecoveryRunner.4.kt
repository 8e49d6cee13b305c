package com.alnemex.android.ui.wallet

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException

// Copies every accepted attachment into its job source file, then publishes pending camera captures to MediaStore.
private suspend fun stageAcceptedAttachmentSources(context: Context, store: ChatAcceptedAttachmentRecoveryStore, lock: ChatAcceptedAttachmentJobLock, dependencies: ChatAcceptedAttachmentRecoveryDependencies, manifest: ChatAcceptedAttachmentRecoveryManifest): ChatAcceptedAttachmentRecoveryManifest {
    var latest = manifest
    latest.items.sortedBy(ChatAcceptedAttachmentRecoveryItem::index).forEach { item ->
        if (item.checkpoint == ChatAcceptedAttachmentCheckpoint.Cancelled) throw CancellationException("accepted_attachment_cancelled")
        // Enum order matters: items already at SourceReady or later are skipped, so a rerun
        // resumes where the last run stopped.
        if (item.checkpoint.ordinal >= ChatAcceptedAttachmentCheckpoint.SourceReady.ordinal) return@forEach
        requireRecoveryMayContinue(store, dependencies, latest)
        val extension = item.fileName.substringAfterLast('.', "")
        val expected = store.expectedSourceFile(latest.jobId, item.index, extension)
        // A non-empty job source file left by an earlier run is reused instead of copied again.
        val source = if (expected.isFile && expected.length() > 0L) expected else if (item.cameraSourcePath != null) {
            val cameraFile = File(item.cameraSourcePath)
            val cameraSource = stableFinalizedChatCameraCapture(cameraFile) ?: run {
                // The camera gets ten minutes after acceptance to finalize the capture.
                if (System.currentTimeMillis() - latest.acceptedAtMillis < 600_000L) throw ChatAcceptedAttachmentCameraFinalizePendingException()
                // Past the ten-minute window the unfinalized capture is deleted and the item fails
                // instead of waiting further.
                runCatching { cameraFile.delete() }
                throw IllegalArgumentException("accepted_attachment_camera_finalize_timeout")
            }
            store.moveOrCopyCameraToSource(context, lock, item.index, cameraSource, extension)
        } else {
            store.copyUriToSource(context, lock, item.index, Uri.parse(checkNotNull(item.sourceUri)), extension)
        }
        if (!source.isFile || source.length() <= 0L) throw IllegalArgumentException("accepted_attachment_source_missing")
        requireRecoveryMayContinue(store, dependencies, latest)
        latest = store.update(lock) { current -> current.copy(items = current.items.replaceRecoveryItem(item.index) {
            // The stored item must still be Accepted; if another update advanced it, this write
            // throws rather than overwriting it.
            check(it.checkpoint == ChatAcceptedAttachmentCheckpoint.Accepted) { "accepted_attachment_source_checkpoint" }
            it.copy(fileSize = source.length(), fileName = source.name, checkpoint = ChatAcceptedAttachmentCheckpoint.SourceReady, lastError = null)
        }) }
        // The read grant is released only once SourceReady is stored, because the data now lives
        // in the job file.
        if (item.persistableGrantTaken) runCatching { context.contentResolver.releasePersistableUriPermission(Uri.parse(checkNotNull(item.sourceUri)), Intent.FLAG_GRANT_READ_URI_PERMISSION) }
    }
    latest.items.sortedBy(ChatAcceptedAttachmentRecoveryItem::index).forEach { item ->
        if (item.cameraKind != null && item.cameraPublishedUri == null) {
            requireRecoveryMayContinue(store, dependencies, latest)
            // Looks up by list position, so each item's index must equal its position in items.
            val currentItem = latest.items[item.index]
            val sourceFile = store.jobFile(latest.jobId, checkNotNull(currentItem.sourceRelativePath))
            // The camera file is preferred while it still exists; otherwise the job source copy is
            // published.
            val stagedFile = currentItem.cameraSourcePath?.let(::File)?.takeIf { it.isFile && it.length() > 0L } ?: sourceFile
            val publishedUri = publishChatCameraCaptureToMediaStore(context, ChatCameraCaptureTarget(checkNotNull(currentItem.captureSessionId), Uri.parse(checkNotNull(currentItem.sourceUri)), stagedFile, currentItem.fileName, currentItem.mimeType, checkNotNull(currentItem.cameraKind), checkNotNull(latest.conversation), ChatAttachmentCaptionSnapshot(latest.captionDraft), latest.walletProvenance, latest.replySnapshot))
                ?: throw IOException("accepted_attachment_camera_publish")
            latest = store.update(lock) { current -> current.copy(items = current.items.replaceRecoveryItem(item.index) { it.copy(cameraPublishedUri = publishedUri.toString(), cameraPublished = true, lastError = null) }) }
            // Deleted only after the published URI is stored, so a crash before then leaves the
            // file for a retry.
            if (stagedFile.absolutePath != sourceFile.absolutePath) runCatching { stagedFile.delete() }
        }
    }
    if (latest.items.any { it.checkpoint.ordinal < ChatAcceptedAttachmentCheckpoint.SourceReady.ordinal }) error("accepted_attachment_sources_incomplete")
    return latest
}
