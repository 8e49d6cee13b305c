/*
 * Routes composer attachment send requests for group chats into the durable group attachment
 * pipeline. The collector drops requests whose owner is not a group or that the draft runtime will
 * not dispatch. It then walks the runtime's dispatch snapshot one draft at a time, giving images
 * and videos their visual batch metadata. Each draft that begins dispatch goes to
 * handlePickedGroupAttachments, which reserves a progress row and launches a persisted run inside
 * the runtime's handoff; drafts it does not hand off are rejected back to the runtime. Afterwards
 * the request is completed and marked accepted or rejected, and the text draft and reply target
 * are cleared only if that group is still selected.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.alnemex.android.chat.ChatOutboxBroadcastUseCase
import com.alnemex.android.chat.GroupMessagingUseCase
import com.alnemex.android.db.GroupMessageEntity
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.i18n.localizedUiError
import com.alnemex.android.protocol.AlneMexReplyReferenceSnapshot
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * Holds the wallet, persistence and use-case dependencies for handing off attachments, plus the
 * Compose states it reads and writes: the selected group, the group text draft, the reply target
 * and the per-group status map.
 */
internal class AlneMexWalletContentCollector(
    private val wallet: WalletSummary,
    private val groupChatStatusByGroupIdState: MutableState<Map<String, String>>,
    private val context: Context,
    private val walletRepository: WalletRepository,
    private val database: AlneMexDatabase,
    private val groupMessagingUseCase: GroupMessagingUseCase,
    private val outboxBroadcastUseCase: ChatOutboxBroadcastUseCase,
    private val selectedGroupIdState: MutableState<String?>,
    private val groupMessageDraftState: MutableState<String>,
    private val groupReplyTargetState: MutableState<GroupMessageEntity?>
) : FlowCollector<ChatComposerAttachmentSendRequest> {
    /**
     * Handles one send request from start to finish; every draft in the snapshot is either handed
     * off, rejected, or skipped when beginDispatch yields null.
     */
    override suspend fun emit(value: ChatComposerAttachmentSendRequest) {
                                        // Only owner keys with the group prefix are handled here;
                                        // any other request returns without touching the runtime.
                                        if (!value.ownerKey.startsWith("group:")) return
                                        if (!ChatComposerAttachmentDraftRuntime.canDispatch(value)) return
                                        // The prefix is removed before trimming, so an owner key
                                        // of "group: abc " yields the group id "abc".
                                        val groupId = value.ownerKey
                                            .removePrefix("group:")
                                            .trim()
                                        val snapshot = ChatComposerAttachmentDraftRuntime.dispatchSnapshot(value)
                                        // Positions refer to the whole snapshot, not only the
                                        // visual drafts; for kinds [Image, File, Video] this
                                        // yields [0, 2].
                                        val visualPositions = snapshot
                                            .mapIndexedNotNull { index, draft ->
                                                when (draft.kind) {
                                                    ChatComposerAttachmentDraftKind.Image,
                                                    ChatComposerAttachmentDraftKind.Video -> index
                                                    else -> null
                                                }
                                            }
                                        // Collects the ids of drafts actually handed off; it
                                        // decides acceptance versus rejection and is passed to
                                        // completeSendRequest.
                                        val dispatchedDraftIds = mutableSetOf<String>()
                                        snapshot.forEachIndexed { attachmentIndex, item ->
                                            val handoffMetadata = chatComposerVisualHandoffBatchMetadata(
                                                visualAttachmentPositions = visualPositions,
                                                attachmentIndex = attachmentIndex,
                                                requestId = value.requestId
                                            )
                                            // A null result skips this draft entirely: it is
                                            // neither added to the dispatched set nor rejected.
                                            val dispatchItem = ChatComposerAttachmentDraftRuntime.beginDispatch(
                                                request = value,
                                                draftId = item.id
                                            ) ?: return@forEachIndexed
                                            // Exactly one URI is sent per call, so each draft
                                            // becomes its own handoff and upload id;
                                            // requireNotNull throws if the dispatch upload id is
                                            // missing.
                                            val handed = handlePickedGroupAttachments(
                                                wallet = wallet,
                                                groupChatStatusByGroupIdState = groupChatStatusByGroupIdState,
                                                context = context,
                                                walletRepository = walletRepository,
                                                database = database,
                                                groupMessagingUseCase = groupMessagingUseCase,
                                                outboxBroadcastUseCase = outboxBroadcastUseCase,
                                                groupId = groupId,
                                                uris = listOf(dispatchItem.effectiveUri),
                                                caption = ChatAttachmentCaptionSnapshot(dispatchItem.caption),
                                                walletProvenance = dispatchItem.walletProvenance,
                                                replySnapshot = dispatchItem.replySnapshot,
                                                preparationHint = dispatchItem.preparationHintWithBoundedPreview(),
                                                dispatchAttachmentId = requireNotNull(dispatchItem.dispatchUploadId),
                                                visualHandoffBatchId = handoffMetadata?.batchId,
                                                visualHandoffBatchIndex =
                                                    handoffMetadata?.batchIndex ?: 0,
                                                visualHandoffBatchSize = handoffMetadata?.batchSize,
                                                sourceStillReady = {
                                                    ChatComposerAttachmentDraftRuntime.sourceReady(dispatchItem)
                                                },
                                                enqueueDurableWork = { enqueue ->
                                                    ChatComposerAttachmentDraftRuntime.handoffDispatch(
                                                        request = value,
                                                        draft = dispatchItem,
                                                        enqueue = enqueue
                                                    )
                                                }
                                            )
                                            // handed is false when the wallet check fails or when
                                            // enqueueDurableWork reports that the handoff was not
                                            // taken.
                                            if (handed) {
                                                dispatchedDraftIds += dispatchItem.id
                                            } else {
                                                // Returns the draft to the runtime under its owner
                                                // key and upload id so it is not left in a
                                                // dispatching state.
                                                ChatComposerAttachmentDraftRuntime.rejectDispatch(
                                                    ownerKey = value.ownerKey,
                                                    draftId = dispatchItem.id,
                                                    uploadId = requireNotNull(dispatchItem.dispatchUploadId)
                                                )
                                            }
                                        }
                                        // completeSendRequest is given the dispatched ids, and a
                                        // non-null result is the main draft revision it consumed.
                                        val consumedMain = ChatComposerAttachmentDraftRuntime
                                            .completeSendRequest(value, dispatchedDraftIds)
                                        // Because && short-circuits, consumeIfMatches runs only
                                        // while this group is still selected (compared
                                        // case-insensitively) and a main draft was consumed, so
                                        // another group's draft text is never cleared.
                                        if (
                                            selectedGroupIdState.value.equals(groupId, ignoreCase = true) &&
                                            consumedMain != null &&
                                            ChatComposerMainDraftRevisionRegistry.consumeIfMatches(consumedMain)
                                        ) {
                                            groupMessageDraftState.value = ""
                                        }
                                        // If no draft was handed off, for example because every
                                        // beginDispatch returned null, the whole request is marked
                                        // rejected.
                                        if (dispatchedDraftIds.isEmpty()) {
                                            ChatComposerAttachmentDraftRuntime.markDispatchRejected(value)
                                        } else {
                                            ChatComposerAttachmentDraftRuntime.markDispatchAccepted(
                                                request = value,
                                                acceptedIds = dispatchedDraftIds
                                            )
                                            // The reply target is cleared only after at least one
                                            // handoff, and only if the user is still viewing the
                                            // same group.
                                            if (selectedGroupIdState.value.equals(groupId, ignoreCase = true)) {
                                                groupReplyTargetState.value = null
                                            }
                                        }
    }
}

/**
 * Hands picked attachments of a group to the durable accepted-attachment pipeline: a progress row
 * is reserved under the dispatch upload id, and the persisted run starts once the composer takes
 * the handoff. A failed run becomes the group's status. Returns whether the work was handed off.
 */
private fun handlePickedGroupAttachments(
    wallet: WalletSummary,
    groupChatStatusByGroupIdState: MutableState<Map<String, String>>,
    context: Context,
    walletRepository: WalletRepository,
    database: AlneMexDatabase,
    groupMessagingUseCase: GroupMessagingUseCase,
    outboxBroadcastUseCase: ChatOutboxBroadcastUseCase,
    groupId: String,
    uris: List<Uri>,
    caption: ChatAttachmentCaptionSnapshot,
    walletProvenance: ChatWalletProvenance,
    replySnapshot: AlneMexReplyReferenceSnapshot?,
    preparationHint: ChatAttachmentPreparationHint,
    dispatchAttachmentId: String,
    visualHandoffBatchId: String?,
    visualHandoffBatchIndex: Int,
    visualHandoffBatchSize: Int?,
    sourceStillReady: () -> Unit,
    enqueueDurableWork: (() -> Unit) -> Boolean,
): Boolean {
    // Returns false before any side effect when there is nothing to send or when the draft's
    // provenance address differs from the current wallet address, ignoring case.
    if (uris.isEmpty() || !walletProvenance.address.equals(wallet.address, ignoreCase = true)) return false
    // Non-visual drafts have no batch metadata, so they form a batch of one keyed by their own
    // upload id: batchId = dispatchAttachmentId, index 0, size 1.
    val batchId = visualHandoffBatchId ?: dispatchAttachmentId
    val batchSize = visualHandoffBatchSize ?: 1
    // The result is whatever the enqueue callback reports; the reserve and launch below run only
    // if that callback invokes the lambda.
    return enqueueDurableWork {
        // The progress row is reserved under the upload id before the background run starts, so
        // the reserved entry exists before any upload work begins.
        ChatAcceptedAttachmentRuntime.reserve(
            walletProvenance,
            listOf(
                chatAttachmentPreparationProgress(
                    uploadId = dispatchAttachmentId,
                    walletScopeId = walletProvenance.address,
                    conversationId = "group:$groupId",
                    hint = preparationHint,
                    nowMillis = System.currentTimeMillis(),
                    batchId = batchId,
                    batchIndex = visualHandoffBatchIndex,
                    batchSize = batchSize,
                ),
            ),
        )
        // Launching on the shared transport scope lets this call return at once instead of waiting
        // for the upload to finish.
        AlneMexAppTransportScope.scope.launch {
            try {
                // The run receives only this draft's upload id, no voice metadata, and batch
                // metadata keyed by that same id; the media quality tier is read once, when the
                // run starts.
                createAndRunPersistedGroupAttachmentRecovery(
                    context = context,
                    targetGroupId = groupId,
                    uris = uris,
                    uploadIds = listOf(dispatchAttachmentId),
                    captionSnapshot = caption,
                    replySnapshot = replySnapshot,
                    walletProvenance = walletProvenance,
                    mediaQualityTier = ChatMediaQualityRuntimeSettings.current,
                    walletRepository = walletRepository,
                    database = database,
                    groupMessagingUseCase = groupMessagingUseCase,
                    onSourceReady = sourceStillReady,
                    voiceMetadataByUploadId = emptyMap(),
                    batchMetadataByUploadId = mapOf(
                        dispatchAttachmentId to ChatAcceptedAttachmentBatchMetadata(batchId, visualHandoffBatchIndex, batchSize),
                    ),
                )
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the coroutine stops normally and is not reported as
                // a failed send.
                throw error
            } catch (error: Throwable) {
                // Any other failure becomes the group's status text, using the given fallback
                // message when no localized error is available.
                setGroupChatStatus(groupChatStatusByGroupIdState, groupId, localizedUiError(error, "Anhang konnte nicht gesendet werden."))
            }
        }
    }
}
