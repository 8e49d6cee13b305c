package com.alnemex.android.ui.wallet

import android.content.Context
import com.alnemex.android.chat.AlneMexRelayMediaClient
import com.alnemex.android.chat.ProcessOwnedSendExpectedOwner
import com.alnemex.android.db.DirectChatPeerAuthorityRuntime
import com.alnemex.android.db.prepareTimelineLocalMediaPostimage
import com.alnemex.android.fast.FastSendResult
import com.alnemex.android.protocol.AlneMexChatPayload
import com.alnemex.android.protocol.AlneMexChatPayloadKind

// Walks the accepted attachment items in index order, skips finished ones and pushes each
// remaining item through the direct fast, direct chain or group send path.
private suspend fun sendAcceptedAttachmentFiles(
    context: Context,
    store: ChatAcceptedAttachmentRecoveryStore,
    lock: ChatAcceptedAttachmentJobLock,
    dependencies: ChatAcceptedAttachmentRecoveryDependencies,
    manifest: ChatAcceptedAttachmentRecoveryManifest,
    session: ChatAcceptedAttachmentProgressSession
): ChatAcceptedAttachmentRecoveryManifest {
    var current = manifest
    current.items.sortedBy(ChatAcceptedAttachmentRecoveryItem::index).forEach { item ->
        if (
            item.checkpoint == ChatAcceptedAttachmentCheckpoint.Durable ||
            item.checkpoint == ChatAcceptedAttachmentCheckpoint.Cancelled
        ) {
            // Durable and Cancelled are terminal, so these items are never sent again.
            return@forEach
        }
        // This reads the item by list position, so it assumes items[i].index == i. It takes the
        // latest copy because `current` is replaced after every seal, while `item` comes from the
        // manifest passed in.
        var latest = current.items[item.index]
        // This pass reconciles a publish that may already have gone out before cancellation was
        // requested. The flag is passed to every continuation check in this pass.
        val reconcilingCancelledAttempt =
            latest.checkpoint == ChatAcceptedAttachmentCheckpoint.PublishAttempted &&
            store.isCancellationRequested(current.jobId)
        requireRecoveryMayContinue(
            store = store,
            dependencies = dependencies,
            manifest = current,
            reconcilingCancelledAttempt = reconcilingCancelledAttempt
        )
        // If the attempt left no local commitment it is sealed Cancelled and not resent. If it did
        // leave one, the send is replayed so the item can end up Durable.
        if (
            reconcilingCancelledAttempt &&
            !attemptHasLocalCommitment(dependencies, current, latest)
        ) {
            current = sealUncommittedAttemptCancelled(store, lock, latest.index)
            return@forEach
        }
        if (
            latest.checkpoint == ChatAcceptedAttachmentCheckpoint.RelayPayloadReady &&
            current.route != ChatAcceptedAttachmentRoute.Group
        ) {
            // Non-group routes seal the publish attempt here; the group route seals it in its
            // publish callback.
            current = sealPublishAttempt(store, lock, current, latest.index)
            // Sealing returns a new manifest, so the local copy of the item is refreshed.
            latest = current.items[item.index]
        }
        val preparedFile = store.jobFile(
            current.jobId,
            latest.preparedRelativePath ?: error("Required value was null.")
        )
        // A missing prepared field throws, and the item is not sent.
        val preparedFileName = latest.preparedFileName ?: error("Required value was null.")
        val preparedMimeType = latest.preparedMimeType ?: error("Required value was null.")
        val preparedSizeBytes = latest.preparedSizeBytes ?: error("Required value was null.")
        // The prepared file must still exist with its recorded size. An empty file passes only if
        // the recorded size is also zero.
        require(preparedFile.isFile && preparedFile.length() == preparedSizeBytes) {
            "accepted_attachment_prepared_changed"
        }
        val selected = selectedAttachmentFromPreparedRecoveryFile(
            fileName = preparedFileName,
            mimeType = preparedMimeType,
            file = preparedFile,
            qualityTier = latest.qualityTier?.let(ChatMediaQualityTier.Companion::fromStorageValue)
        )
        // The caption and reply travel only on the first item (index 0), so a batch shows them
        // once.
        val isFirst = latest.index == 0
        val caption = ChatAttachmentCaptionSnapshot(current.captionDraft).caption.takeIf { isFirst }
        val reply = current.replySnapshot.takeIf { isFirst }
        val durableReference: String = when (current.route) {
            ChatAcceptedAttachmentRoute.DirectFast -> {
                val conversation = current.conversation ?: error("Required value was null.")
                // The materialized mark runs under the same pinned-send continuation checks as the
                // send itself.
                val markFastMaterialized: suspend (String, String) -> Unit = { messageId, localPath ->
                    withPinnedAcceptedAttachmentSend(
                        store,
                        dependencies,
                        current,
                        reconcilingCancelledAttempt
                    ) { _, _ ->
                        dependencies.database.chatDao().markFastAttachmentMaterialized(messageId, localPath)
                    }
                }
                // Sealing the relay payload before publish lets a later replay reuse it through
                // fallbackRelayPayload. beforePublish moves the item to PublishAttempted, so a
                // crash after that point goes through the reconcile path above.
                when (val result = sendFastAttachmentFileAction(
                    ownerAddress = current.walletProvenance.address,
                    context = context,
                    conversation = conversation,
                    fileName = selected.fileName,
                    mimeType = selected.mimeType,
                    file = selected.localFile,
                    fileSizeBytes = selected.sizeBytes,
                    caption = caption,
                    previewJpegBytes = selected.previewBytes,
                    audioDurationSeconds = latest.voiceDurationMillis?.toDouble()?.div(1_000.0),
                    audioWaveformBars = latest.voiceWaveformBars,
                    qualityTier = selected.qualityTier,
                    replySnapshot = reply,
                    walletRepository = dependencies.walletRepository,
                    chatDao = dependencies.database,
                    scope = ChatAcceptedAttachmentRuntime.workerScope,
                    currentUploads = session::snapshot,
                    updateUploads = session::replace,
                    onMessageSent = { _, _, _, _, _, _, _ -> },
                    stableUploadId = latest.uploadId,
                    requireMayContinue = {
                        requireRecoveryMayContinue(store, dependencies, current, reconcilingCancelledAttempt)
                    },
                    recoveryReplay = true,
                    stableFastMessageId = latest.stableFastMessageId,
                    stableCreatedAtEpochMs = latest.stableCreatedAtMillis,
                    fallbackRelayPayload = latest.relayPayload,
                    onRelayPayloadReady = { relayPayload ->
                        requireRecoveryMayContinue(store, dependencies, current, reconcilingCancelledAttempt)
                        current = sealRelayPayload(store, lock, current, latest.index, relayPayload)
                    },
                    beforePublish = {
                        requireRecoveryMayContinue(store, dependencies, current, reconcilingCancelledAttempt)
                        current = sealPublishAttempt(store, lock, current, latest.index)
                    },
                    retainUploadHandoff = true,
                    removeCompletedHandoff = session::removeCompletedHandoff,
                    onFastMaterialized = markFastMaterialized
                )) {
                    is FastSendResult.RemoteDurable -> {
                        // Cancellation is checked again after the remote send before touching the
                        // local cache.
                        requireRecoveryMayContinue(store, dependencies, current, reconcilingCancelledAttempt)
                        // A null cache result throws before the Durable seal, so the item stays
                        // unsealed and is retried.
                        checkNotNull(
                            cacheOutgoingFastAttachmentFile(
                                context = context,
                                chatDao = dependencies.database,
                                messageId = result.fastMessageId,
                                sourceFile = preparedFile,
                                onMaterialized = markFastMaterialized
                            )
                        ) { "accepted_attachment_fast_cache_pending" }
                        result.fastMessageId
                    }
                    is FastSendResult.LocallyQueued ->
                        throw ChatAcceptedAttachmentAwaitingStableRetryException()
                    is FastSendResult.Rejected -> throw FastAttachmentExplicitRejectionException()
                }
            }
            ChatAcceptedAttachmentRoute.DirectChain -> {
                // The direct routes require a conversation, and a missing one fails the item
                // before sending.
                val conversation = current.conversation ?: error("Required value was null.")
                // This is set only inside enqueuePayload. If the enqueue never ran, the error
                // after the send fails the item.
                var durableChainReference: String? = null
                sendAttachmentFileAction(
                    ownerAddress = current.walletProvenance.address,
                    context = context,
                    conversation = conversation,
                    fileName = selected.fileName,
                    mimeType = selected.mimeType,
                    file = selected.localFile,
                    fileSizeBytes = selected.sizeBytes,
                    caption = caption,
                    previewJpegBytes = selected.previewBytes,
                    audioDurationSeconds = latest.voiceDurationMillis?.toDouble()?.div(1_000.0),
                    audioWaveformBars = latest.voiceWaveformBars,
                    qualityTier = selected.qualityTier,
                    replySnapshot = reply,
                    scope = ChatAcceptedAttachmentRuntime.workerScope,
                    currentUploads = session::snapshot,
                    updateUploads = session::replace,
                    onMessageSent = { _, _, _, _, _, _, _ -> },
                    onBubbleState = { _, _ -> },
                    enqueuePayload = { peerConversation, payload, postimage, onProgress ->
                        DirectChatPeerAuthorityRuntime.withPeerOperation(peerConversation.peerAddress) {
                            requireRecoveryMayContinue(store, dependencies, current, reconcilingCancelledAttempt)
                            // The payload may have become RelayPayloadReady during this send
                            // through onRelayPayloadReady. It is sealed as PublishAttempted inside
                            // the peer operation, just before enqueueing.
                            if (
                                current.items[latest.index].checkpoint ==
                                ChatAcceptedAttachmentCheckpoint.RelayPayloadReady
                            ) {
                                current = sealPublishAttempt(store, lock, current, latest.index)
                            }
                            val enqueued = enqueueContextualChatPayload(
                                context,
                                dependencies.database,
                                peerConversation,
                                payload,
                                postimage,
                                onProgress
                            )
                            durableChainReference = enqueued.durableReference
                            enqueued
                        }
                    },
                    stableUploadId = latest.uploadId,
                    requireMayContinue = {
                        requireRecoveryMayContinue(store, dependencies, current, reconcilingCancelledAttempt)
                    },
                    recoveryReplay = true,
                    fallbackRelayPayload = latest.relayPayload,
                    onRelayPayloadReady = { relayPayload ->
                        requireRecoveryMayContinue(store, dependencies, current, reconcilingCancelledAttempt)
                        current = sealRelayPayload(store, lock, current, latest.index, relayPayload)
                    },
                    retainUploadHandoff = true,
                    removeCompletedHandoff = session::removeCompletedHandoff
                )
                durableChainReference ?: error("Required value was null.")
            }
            ChatAcceptedAttachmentRoute.Group -> {
                val groupId = current.groupId ?: error("Required value was null.")
                // Only media types are held to the per-group size limit, and other files pass
                // through unchecked.
                require(
                    !isGroupUploadMediaMimeType(preparedMimeType, preparedFileName) ||
                        preparedSizeBytes <= groupMediaUploadMaxBytes(groupId)
                ) { "accepted_attachment_group_media_limit" }
                // An upload already sealed in the manifest is reused, so a replay does not upload
                // the file again. A new upload is sealed with the reply reference embedded.
                val payload = latest.relayPayload ?: run {
                    requireRecoveryMayContinue(store, dependencies, current)
                    val uploaded = AlneMexRelayMediaClient().uploadFileReferencePayloadFromFile(
                        preparedFileName,
                        preparedMimeType,
                        preparedFile,
                        preparedSizeBytes,
                        caption,
                        latest.voiceDurationMillis?.toDouble()?.div(1_000.0),
                        latest.voiceWaveformBars,
                        selected.qualityTier?.payloadValue
                    ) { event ->
                        updateUploadProgress(
                            latest.uploadId,
                            event.uploadedBytes,
                            event.totalBytes,
                            relayUploadPhaseToChatUploadPhase(event.phase),
                            null,
                            session::snapshot,
                            session::replace
                        )
                    }
                    requireRecoveryMayContinue(store, dependencies, current)
                    AlneMexChatPayload.withOutgoingReplyReference(uploaded, reply).also { relayPayload ->
                        current = sealRelayPayload(store, lock, current, latest.index, relayPayload)
                    }
                }
                requireRecoveryMayContinue(store, dependencies, current)
                // A null cache result means the file is still pending, and the item is not
                // published.
                val cachedFile = checkNotNull(cacheOutgoingGroupAttachmentFile(context, payload, preparedFile)) {
                    "accepted_attachment_group_cache_pending"
                }
                val postimage = prepareTimelineLocalMediaPostimage(
                    payload,
                    selected.previewBytes,
                    cachedFile.absolutePath,
                    latest.visualWidthPx,
                    latest.visualHeightPx
                )
                val parsed = AlneMexChatPayload.parse(payload)
                // Images, videos and PDFs need a visual postimage. A PDF is recognised by mime
                // type, file name or extension, so any one of them is enough.
                val needsVisualPostimage =
                    parsed.kind == AlneMexChatPayloadKind.Image ||
                        parsed.kind == AlneMexChatPayloadKind.Video ||
                        (parsed.kind == AlneMexChatPayloadKind.File &&
                            (parsed.mimeType?.contains("pdf", ignoreCase = true) == true ||
                                parsed.fileName?.endsWith(".pdf", ignoreCase = true) == true ||
                                parsed.fileExtension?.equals("pdf", ignoreCase = true) == true))
                if (needsVisualPostimage) {
                    checkNotNull(postimage) { "accepted_attachment_group_visual_postimage" }
                }
                // A live upload model supplies the batch fields. If there is none, the values
                // persisted in the item are used.
                val uploadModel = session.snapshot()[latest.uploadId]
                ChatMediaUploadHandoffRegistry.register(
                    current.walletProvenance.address,
                    "group:$groupId",
                    groupMediaUploadHandoffRowKey(latest.stableGroupEventId),
                    "upload_${latest.uploadId}",
                    latest.visualWidthPx,
                    latest.visualHeightPx,
                    selected.previewBytes,
                    chatUploadPreviewCacheKey(
                        latest.uploadId,
                        isChatVideoAttachment(preparedMimeType, preparedFileName)
                    ),
                    uploadModel?.batchId ?: latest.handoffBatchId,
                    if (uploadModel != null) uploadModel.batchIndex else latest.handoffBatchIndex,
                    if (uploadModel != null) uploadModel.batchSize else latest.handoffBatchSize
                )
                val groupMessagingUseCase = dependencies.groupMessagingUseCase ?: error("Required value was null.")
                // The first callback must leave the item PublishAttempted before anything is
                // published. The second callback rejects a commit whose event id differs from
                // stableGroupEventId, and otherwise seals Durable with that id.
                groupMessagingUseCase.sendAcceptedAttachmentGroupPayload(
                    groupId,
                    current.walletProvenance.address,
                    payload,
                    latest.stableGroupEventId,
                    latest.stableCreatedAtMillis,
                    ProcessOwnedSendExpectedOwner(
                        current.owner.address,
                        current.owner.bindingHash,
                        current.owner.revision
                    ),
                    {
                        requireRecoveryMayContinue(store, dependencies, current, reconcilingCancelledAttempt)
                        if (
                            current.items[latest.index].checkpoint ==
                            ChatAcceptedAttachmentCheckpoint.RelayPayloadReady
                        ) {
                            current = sealPublishAttempt(store, lock, current, latest.index)
                        }
                        check(
                            current.items[latest.index].checkpoint ==
                                ChatAcceptedAttachmentCheckpoint.PublishAttempted
                        ) { "accepted_attachment_group_publish_checkpoint" }
                    },
                    { eventId ->
                        check(eventId == latest.stableGroupEventId) { "accepted_attachment_group_commit_identity" }
                        requireRecoveryMayContinue(store, dependencies, current, reconcilingCancelledAttempt)
                        current = sealDurableAttachment(store, lock, latest.index, eventId, isFirst)
                    },
                    postimage
                )
                // Progress is forced to full size and Completed. For example, a 5000-byte file is
                // reported as 5000 of 5000.
                updateUploadProgress(
                    latest.uploadId,
                    preparedSizeBytes,
                    preparedSizeBytes,
                    ChatUploadPhase.Completed,
                    null,
                    session::snapshot,
                    session::replace,
                    true
                )
                scheduleCompletedChatUploadHandoffCleanup(
                    ChatAcceptedAttachmentRuntime.workerScope,
                    latest.uploadId,
                    session::snapshot,
                    session::replace,
                    session::removeCompletedHandoff
                )
                // The group route's durable reference is the stable event id, which is the same
                // value the commit callback checked.
                latest.stableGroupEventId
            }
        }
        // The group commit callback may already have sealed this item Durable, and sealing it a
        // second time is avoided. The other routes reach Durable only here.
        if (current.items[latest.index].checkpoint != ChatAcceptedAttachmentCheckpoint.Durable) {
            requireRecoveryMayContinue(store, dependencies, current, reconcilingCancelledAttempt)
            current = sealDurableAttachment(store, lock, latest.index, durableReference, isFirst)
        }
    }
    // The result reflects every seal made during the walk, including any Cancelled items.
    return current
}
