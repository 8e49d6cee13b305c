package com.alnemex.android.ui.wallet

import android.content.Context
import com.alnemex.android.db.ConversationEntity

// Finds an existing camera recovery job for a capture, re-binding its uploads and re-enqueuing the fallback worker.
// Returns null when no manifest is stored for the capture session.
private suspend fun existingCameraRecoveryJobId(
    context: Context,
    dependencies: ChatAcceptedAttachmentRecoveryDependencies,
    conversation: ConversationEntity,
    route: ChatAcceptedAttachmentRoute,
    walletProvenance: ChatWalletProvenance?,
    capture: ProcessOwnedCameraCapture,
): String? {
    val jobId = capture.target.captureSessionId
    // A manifest that cannot be read is treated the same as a missing one, so the caller gets null
    // instead of an exception.
    val manifest = runCatching {
        ChatAcceptedAttachmentRecoveryStore(context).read(jobId)
    }.getOrNull() ?: return null
    if (!manifest.matchesCameraRecoveryRetry(
            dependencies = dependencies,
            conversation = conversation,
            route = route,
            walletProvenance = walletProvenance,
            capture = capture,
        )
    ) {
        // The job id is the capture session id, so a mismatched manifest under that id is a
        // conflict and cannot be replaced.
        throw IllegalStateException("accepted_attachment_camera_session_conflict")
    }
    // Uploads are bound to the job before the fallback worker is enqueued.
    ChatAcceptedAttachmentRecoveryCancellationRegistry.bind(
        context = context,
        jobId = jobId,
        uploadIds = manifest.items.map { it.uploadId },
    )
    ChatAcceptedAttachmentRecoveryWorker.enqueueFallback(context, jobId)
    return jobId
}

// Checks whether a stored manifest describes exactly this single camera capture and is still owned by the current owner.
private suspend fun ChatAcceptedAttachmentRecoveryManifest.matchesCameraRecoveryRetry(
        dependencies: ChatAcceptedAttachmentRecoveryDependencies,
        conversation: ConversationEntity,
        route: ChatAcceptedAttachmentRoute,
        walletProvenance: ChatWalletProvenance?,
        capture: ProcessOwnedCameraCapture,
    ): Boolean {
    // Job id, item capture session id and upload id must all equal the capture session id.
    if (
        jobId != capture.target.captureSessionId ||
        this.route != route ||
        this.conversation?.id != conversation.id ||
        this.walletProvenance != walletProvenance ||
        items.size != 1 ||
        items.single().captureSessionId != capture.target.captureSessionId ||
        items.single().uploadId != capture.target.captureSessionId ||
        items.single().sourceUri != capture.target.outputUri.toString() ||
        items.single().cameraSourcePath != capture.target.localFile.absolutePath ||
        items.single().cameraKind != capture.target.kind ||
        items.single().fileName != capture.target.fileName ||
        items.single().mimeType != capture.target.mimeType
    ) {
        return false
    }
    // Matching fields are not enough; the recovery owner must also be current.
    return recoveryOwnerIsCurrent(dependencies, this)
}
