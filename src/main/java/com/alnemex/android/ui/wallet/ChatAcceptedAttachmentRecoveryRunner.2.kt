package com.alnemex.android.ui.wallet

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.alnemex.android.chat.AlneMexMediaDisplayNamePolicy
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.protocol.AlneMexReplyReferenceSnapshot
import com.alnemex.android.wallet.DirectChatLocalAuthorityRuntime
import java.util.Locale
import java.util.UUID

private fun requiredWorkerCallbackAddress(value: String?): String =
    value?.takeIf(String::isNotBlank) ?: throw ChatWalletProvenanceMismatchException()

/**
 * Missing, non-numeric, zero or negative revisions all fail as a provenance mismatch.
 */
private fun requiredWorkerCallbackRevision(value: String?): Long =
    value?.toLongOrNull()?.takeIf { it > 0L } ?: throw ChatWalletProvenanceMismatchException()

private class ChatRecoveryQueueFileRemovalFailedException : RuntimeException()

private class ChatRecoveryPublicCopyCleanupUnverifiedException : RuntimeException()

private class ChatRecoveryManagedPrivateFileRemovalFailedException : RuntimeException()

private fun isManagedRecoveryCameraPrivatePath(path: String): Boolean =
    path.startsWith("durable/conversations/") &&
        path.contains("files/camera/attachments/")

private fun isLegacyRecoveryCameraPrivatePath(path: String): Boolean =
    path.startsWith(".cache/camera/")

private suspend fun persistAcceptedAttachmentManifest(
    context: Context,
    dependencies: ChatAcceptedAttachmentRecoveryDependencies,
    conversation: ConversationEntity?,
    groupId: String,
    draftKey: ChatAcceptedAttachmentRoute,
    uris: List<Uri>,
    uploadIds: List<String>,
    draft: ChatAttachmentCaptionSnapshot,
    replySnapshot: AlneMexReplyReferenceSnapshot?,
    walletProvenance: ChatWalletProvenance,
    mediaQualityTier: ChatMediaQualityTier,
    processOwnedCameraCapture: ProcessOwnedCameraCapture?,
    voiceMetadataByUploadId: Map<String, ChatAcceptedAttachmentVoiceMetadata> = emptyMap(),
    batchIdentityByUploadId: Map<String, ChatAcceptedAttachmentBatchMetadata> = emptyMap(),
): String {
    // Items pair URIs and upload ids by position, so both lists must be the same length, and an
    // empty batch is rejected.
    require(uris.size == uploadIds.size && uploadIds.isNotEmpty())
    val ownerCapability = DirectChatLocalAuthorityRuntime.controller.captureCurrent(
        database = dependencies.database,
        walletAddress = walletProvenance.address,
    ) ?: throw ChatAcceptedAttachmentWrongOwnerException()
    // The owner capability and the caller's provenance must name the same wallet revision, or the
    // manifest is never written.
    check(ownerCapability.walletRevision == walletProvenance.createdAtMillis) {
        "accepted_attachment_owner_revision"
    }
    val currentWallet = dependencies.walletRepository.loadStoredWallet()
        ?: throw ChatAcceptedAttachmentWrongOwnerException()
    check(walletProvenance.matches(currentWallet)) {
        "accepted_attachment_wallet_provenance"
    }
    val resolver = context.contentResolver
    val grantedRoutes = mutableListOf<Uri>()
    val fallbackRoutes = linkedMapOf<Int, Uri>()
    // The manifest's created and updated times come from this stamp, taken before any item's own
    // stamp.
    val commitAsMs = nextAcceptedAttachmentCreatedAtMillis()
    // Only the first item can be the process-owned camera capture; every later index gets a null
    // target even when a capture is present.
    val targets = uris.mapIndexed { index, sourceUri ->
        processOwnedCameraCapture?.takeIf { index == 0 }?.target
    }
    val raw = uris.mapIndexed { index, sourceUri ->
        targets[index]?.let { target ->
            AcceptedAttachmentSourceMetadata(
                fileName = target.fileName,
                mimeType = target.mimeType,
                sizeBytes = target.localFile.length().takeIf { it > 0L },
            )
        } ?: acceptedAttachmentSourceMetadata(context, sourceUri)
    }
    // Display names are made unique within the batch before any item uses them.
    val names = AlneMexMediaDisplayNamePolicy.uniqueWithinBatch(raw.map { it.fileName })
    val items = uris.mapIndexed { index, sourceUri ->
        val target = targets[index]
        val metadata = raw[index].copy(fileName = names[index])
        // Camera items never take a URI grant. A grant counts only if it then appears among the
        // persisted read permissions; any exception counts as not granted.
        val persistable = target == null && runCatching {
            resolver.takePersistableUriPermission(sourceUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            resolver.persistedUriPermissions.any { it.isReadPermission && it.uri == sourceUri }
        }.getOrDefault(false)
        // Non-camera URIs without a lasting grant are keyed by item index so the store can
        // pre-stage them at creation.
        if (persistable) grantedRoutes += sourceUri else if (target == null) {
            fallbackRoutes[index] = sourceUri
        }
        val createdAtMs = nextAcceptedAttachmentCreatedAtMillis()
        val voiceMetadata = voiceMetadataByUploadId[uploadIds[index]]
        val batchMetadata = batchIdentityByUploadId[uploadIds[index]]
        val preparationHint = ChatAttachmentPreparationHint(
            mimeType = metadata.mimeType,
            fileName = metadata.fileName,
        )
        val geometryHint = target?.let {
            preparationHint.withResolvedVisualDimensions(it.localFile)
        } ?: preparationHint.withResolvedVisualDimensions(context, sourceUri)
        ChatAcceptedAttachmentRecoveryItem(
            uploadId = uploadIds[index].trim().lowercase(Locale.US),
            itemIndex = index,
            originalRoute = sourceUri.toString(),
            cameraPrivatePath = target?.localFile?.absolutePath,
            cameraKind = target?.kind,
            persistableReadGranted = persistable,
            displayName = metadata.fileName,
            declaredMimeType = metadata.mimeType,
            sourceSizeBytes = metadata.sizeBytes,
            commitAsMs = createdAtMs,
            fastId = "fast_" + UUID.randomUUID().toString().lowercase(Locale.US),
            groupMsgId = "group_msg_" + UUID.randomUUID().toString().lowercase(Locale.US),
            checkpoint = ChatAcceptedAttachmentCheckpoint.Accepted,
            cameraCaptureSessionId = target?.captureSessionId,
            cameraPrivateBytesWiped = false,
            voiceDurationMillis = voiceMetadata?.durationMillis,
            voiceWaveformBars = voiceMetadata?.waveformBars,
            visualWidthPx = geometryHint.visualWidthPx,
            visualHeightPx = geometryHint.visualHeightPx,
            batchId = batchMetadata?.batchId ?: uploadIds[index],
            batchIndex = batchMetadata?.batchIndex ?: 0,
            batchSize = batchMetadata?.batchSize ?: 1,
        )
    }
    // Reusing the capture session id lets a failed create find a manifest already stored for the
    // same capture.
    val sessionId = processOwnedCameraCapture?.target?.captureSessionId
        ?: UUID.randomUUID().toString().lowercase(Locale.US)
    val manifest = ChatAcceptedAttachmentRecoveryManifest(
        sessionId = sessionId,
        owner = ChatAcceptedAttachmentOwner(
            walletAddress = ownerCapability.walletAddress,
            walletBindingHash = ownerCapability.walletBindingHash,
            walletRevision = ownerCapability.walletRevision,
        ),
        walletProvenance = walletProvenance,
        route = draftKey,
        conversation = conversation,
        groupId = groupId,
        draft = draft.draft,
        replySnapshot = replySnapshot,
        mediaQualityTier = mediaQualityTier.storageValue,
        createdAtMs = commitAsMs,
        updatedAtMs = commitAsMs,
        items = items,
    )
    val recoveryStore = ChatAcceptedAttachmentRecoveryStore(context)
    // Cancellation is bound before the manifest exists; each failure path that does not return
    // unbinds it.
    ChatAcceptedAttachmentRecoveryCancellationRegistry.bind(context, sessionId, uploadIds)
    try {
        recoveryStore.createWithPreStagedUris(context, manifest, fallbackRoutes, emptyMap())
    } catch (failure: Throwable) {
        // Undo the granted read permissions; a camera capture may still match a manifest already stored for it.
        grantedRoutes.forEach { persisted ->
            runCatching {
                // Release failures are ignored so the original create failure is the one that
                // surfaces.
                resolver.releasePersistableUriPermission(persisted, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }
        if (processOwnedCameraCapture != null) {
            // Only a stored manifest that matches this capture, conversation, route and wallet is
            // accepted as the retry; otherwise the registry binding is dropped and the original
            // failure is rethrown.
            val committed = runCatching { recoveryStore.read(sessionId) }.getOrNull()
            if (committed != null &&
                matchesCameraRecoveryRetry(
                    item = committed,
                    dependencies = dependencies,
                    conversation = checkNotNull(conversation),
                    route = draftKey,
                    walletProvenance = walletProvenance,
                    camera = processOwnedCameraCapture,
                )
            ) {
                ChatAcceptedAttachmentRecoveryWorker.enqueueFallback(context, sessionId)
                return sessionId
            }
        }
        ChatAcceptedAttachmentRecoveryCancellationRegistry.unbind(sessionId, uploadIds)
        throw failure
    }
    ChatAcceptedAttachmentRecoveryWorker.enqueueFallback(context, sessionId)
    return sessionId
}
