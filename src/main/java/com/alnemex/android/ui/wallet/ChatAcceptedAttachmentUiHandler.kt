/*
 * Turns accepted attachment sources (picked files, externally shared URIs and camera captures)
 * into staged composer drafts for a direct conversation, and later sends those drafts through the
 * coordinator. Each entry point freezes the latest UI values, supplies wallet provenance,
 * preparation hints and a reply reference, then hands off to stage. stage checks the wallet, the
 * conversation and the Kasia-compatible route on the calling thread, repeats the route check on
 * the worker scope, then re-checks freshly frozen values on the main dispatcher before staging.
 * Every stage path ends in one completion of the handoff built from onSourceReady. dispatchStaged
 * validates a send request against the selected conversation, starts one direct send per staged
 * draft and reports the started ids back to the draft runtime.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import android.net.Uri
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.fast.FastPushOutboundPolicy
import com.alnemex.android.fast.FastSendRouteMode
import com.alnemex.android.fast.FastSendRoutePreferenceStore
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.protocol.AlneMexReplyReferenceSnapshot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ChatAcceptedAttachmentUiHandler(
    context: Context,
    private val coordinator: ChatAcceptedAttachmentCoordinator,
    latestValues: ChatAcceptedAttachmentEntryLatestValues,
) {
    /**
     * Staging, hint lookup, reply snapshots and the route preference store all use this
     * application context, not the context passed in.
     */
    internal val applicationContext = context.applicationContext
    private val routePreferenceStore = FastSendRoutePreferenceStore(applicationContext)

    /**
     * Read through freeze() at every entry point, and again after the worker hop, so each check
     * sees the values current at that moment rather than those seen earlier.
     */
    private val latestValues: ChatAcceptedAttachmentEntryLatestValues = latestValues
    /**
     * Exposed as function references so callers can pass the private entry points as plain
     * lambdas.
     */
    val onPickedAttachments:
        (ConversationEntity, List<Uri>, ChatAttachmentCaptionSnapshot, List<ChatAttachmentPreparationHint>, ChatWalletProvenance, AlneMexReplyReferenceSnapshot?, () -> Unit) -> Unit =
        ::handlePickedAttachments

    val onExternalAttachments:
        (ConversationEntity, List<Uri>, ChatAttachmentCaptionSnapshot, () -> Unit) -> Unit =
        ::handleExternalAttachments

    val onCameraCaptureAccepted:
        (ChatCameraCaptureTarget, Boolean, () -> Unit) -> Unit =
        ::handleCameraCaptureAccepted

    /**
     * Freezes on every call, so the result follows the reply target selected now; it is null when
     * that target belongs to another conversation or building fails.
     */
    val selectedReplySnapshot: () -> AlneMexReplyReferenceSnapshot? =
        {
            val currentLatestValues = latestValues.freeze()
            buildSelectedReplySnapshot(currentLatestValues)
        }

    /**
     * Like onCloseAttachmentActions below, this forwards to the callback in the current frozen
     * values, not one captured at construction.
     */
    val onError: (String) -> Unit =
        { message -> latestValues.freeze().onError(message) }
    val onCloseAttachmentActions: () -> Unit =
        { latestValues.freeze().onCloseAttachmentActions() }

    /**
     * The caller has already supplied hints, provenance and reply, so this only freezes the UI
     * values and forwards them with no camera capture.
     */
    private fun handlePickedAttachments(
        conversation: ConversationEntity,
        uris: List<Uri>,
        captionSnapshot: ChatAttachmentCaptionSnapshot,
        preparationHints: List<ChatAttachmentPreparationHint>,
        walletProvenance: ChatWalletProvenance,
        replySnapshot: AlneMexReplyReferenceSnapshot?,
        onSourceReady: () -> Unit,
    ) {
        stage(
            uiSnapshot = latestValues.freeze(),
            conversation = conversation,
            uris = uris,
            captionSnapshot = captionSnapshot,
            preparationHints = preparationHints,
            walletProvenance = walletProvenance,
            replySnapshot = replySnapshot,
            cameraCapture = null,
            onSourceReady = onSourceReady,
        )
    }

    private fun handleExternalAttachments(
        conversation: ConversationEntity,
        uris: List<Uri>,
        captionSnapshot: ChatAttachmentCaptionSnapshot,
        onSourceReady: () -> Unit,
    ) {
        val uiSnapshot = latestValues.freeze()
        // External shares carry no provenance of their own, so it comes from the selected wallet.
        // With no wallet selected, the source is released at once, with no staging and no error.
        val walletProvenance = uiSnapshot.selectedWallet?.let(ChatWalletProvenance::from)
        if (walletProvenance == null) {
            onSourceReady()
            return
        }
        // One hint per URI keeps both lists the same size, which stage requires.
        val preparationHints = uris.map { uri ->
            chatAttachmentPreparationHintForUri(applicationContext, uri)
        }
        stage(
            uiSnapshot = uiSnapshot,
            conversation = conversation,
            uris = uris,
            captionSnapshot = captionSnapshot,
            preparationHints = preparationHints,
            walletProvenance = walletProvenance,
            replySnapshot = buildSelectedReplySnapshot(uiSnapshot)?.takeIf {
                // The reply goes with the share only if its target is in the receiving
                // conversation; sharing into B while a reply target in A is selected sends no
                // reply.
                uiSnapshot.selectedReplyTarget?.conversationId == conversation.id
            },
            cameraCapture = null,
            onSourceReady = onSourceReady,
        )
    }

    private fun handleCameraCaptureAccepted(
        target: ChatCameraCaptureTarget,
        accepted: Boolean,
        onSourceReady: () -> Unit,
    ) {
        // A declined capture has its file discarded, and its source is released without staging.
        if (!accepted) {
            discardChatCameraCaptureTarget(target)
            onSourceReady()
            return
        }
        // Only captures bound to a direct conversation can be staged; otherwise the file is
        // discarded.
        val conversation = target.directConversation
        if (conversation == null) {
            discardChatCameraCaptureTarget(target)
            onSourceReady()
            return
        }
        // One output URI is paired with one hint built from the capture's mime type and file name.
        // Passing the capture lets any later rejection discard its file through rejectHandoff.
        stage(
            uiSnapshot = latestValues.freeze(),
            conversation = conversation,
            uris = listOf(target.outputUri),
            captionSnapshot = target.captionSnapshot,
            preparationHints = listOf(
                ChatAttachmentPreparationHint(
                    target.mimeType,
                    target.fileName,
                )
            ),
            walletProvenance = target.walletProvenance,
            replySnapshot = target.replySnapshot,
            cameraCapture = ProcessOwnedCameraCapture(target, accepted),
            onSourceReady = onSourceReady,
        )
    }

    /**
     * Runs on the caller's thread up to the launch. The cheap checks there reject at once; only
     * the coordinator's route check is deferred to the worker scope.
     */
    private fun stage(
        uiSnapshot: ChatAcceptedAttachmentEntrySnapshot,
        conversation: ConversationEntity,
        uris: List<Uri>,
        captionSnapshot: ChatAttachmentCaptionSnapshot,
        preparationHints: List<ChatAttachmentPreparationHint>,
        walletProvenance: ChatWalletProvenance,
        replySnapshot: AlneMexReplyReferenceSnapshot?,
        cameraCapture: ProcessOwnedCameraCapture?,
        onSourceReady: () -> Unit,
    ) {
        val handoff = ChatAcceptedAttachmentHandoffCompletion(onSourceReady)
        // Empty input, or a hint count that differs from the URI count, is rejected without a
        // message; for example, 3 URIs with 2 hints.
        if (uris.isEmpty() || preparationHints.size != uris.size) {
            rejectHandoff(cameraCapture, handoff)
            return
        }
        // A wallet mismatch shows the error text, while a conversation mismatch below rejects
        // silently.
        if (!uiSnapshot.accepts(walletProvenance)) {
            uiSnapshot.onError(alnemexText("Nicht verfuegbar"))
            rejectHandoff(cameraCapture, handoff)
            return
        }
        if (!uiSnapshot.targets(conversation)) {
            rejectHandoff(cameraCapture, handoff)
            return
        }
        if (uiSnapshot.usesKasiaCompatibleRoute(conversation)) {
            uiSnapshot.onUnsupportedKasiaPayload(conversation)
            rejectHandoff(cameraCapture, handoff)
            return
        }
        // The coordinator's route check runs on the worker scope. Selection can change while it
        // runs, so wallet, conversation and route are checked again on main against a new freeze.
        ChatAcceptedAttachmentRuntime.workerScope.launch {
            val durableKasiaRoute = try {
                coordinator.usesKasiaCompatibleRoute(conversation)
            } catch (throwable: Throwable) {
                // A failing route check counts as unavailable, not as a non-Kasia route, so
                // nothing is staged.
                withContext(Dispatchers.Main.immediate) {
                    latestValues.freeze().onError(alnemexText("Nicht verfuegbar"))
                    rejectHandoff(cameraCapture, handoff)
                }
                return@launch
            }
            withContext(Dispatchers.Main.immediate) {
                val latest = latestValues.freeze()
                if (!latest.accepts(walletProvenance)) {
                    latest.onError(alnemexText("Nicht verfuegbar"))
                    rejectHandoff(cameraCapture, handoff)
                    return@withContext
                }
                if (!latest.targets(conversation)) {
                    rejectHandoff(cameraCapture, handoff)
                    return@withContext
                }
                // Either the coordinator's answer or the UI-side flag is enough to block the
                // payload.
                if (durableKasiaRoute || latest.usesKasiaCompatibleRoute(conversation)) {
                    latest.onUnsupportedKasiaPayload(conversation)
                    rejectHandoff(cameraCapture, handoff)
                    return@withContext
                }

                // A throwing stage call shows the error and becomes an empty list, which falls
                // into the rejection branch below.
                val staged = runCatching {
                    ChatComposerAttachmentDraftRuntime.stage(
                        context = applicationContext,
                        ownerKey = ChatComposerAttachmentDraftRuntime.directOwnerKey(conversation.id),
                        uris = uris,
                        preparationHints = preparationHints,
                        captionSnapshot = captionSnapshot,
                        walletProvenance = walletProvenance,
                        replySnapshot = replySnapshot,
                        cameraCapture = cameraCapture,
                    )
                }.getOrElse {
                    latest.onError(alnemexText("Nicht verfuegbar"))
                    emptyList()
                }
                // On success the camera file is not discarded. The handoff completes before the
                // attachment actions close and the staged callback runs.
                if (staged.isNotEmpty()) {
                    handoff.complete()
                    latest.onCloseAttachmentActions()
                    latest.onAttachmentDraftStaged()
                } else {
                    rejectHandoff(cameraCapture, handoff)
                }
            }
        }
    }

    /**
     * Discards the capture's file only when a camera capture is present; for other sources only
     * the handoff completes.
     */
    private fun rejectHandoff(
        cameraCapture: ProcessOwnedCameraCapture?,
        handoff: ChatAcceptedAttachmentHandoffCompletion,
    ) {
        cameraCapture?.target?.let(::discardChatCameraCaptureTarget)
        handoff.complete()
    }

    /**
     * Requests whose owner key is not direct, or that the runtime reports as not dispatchable,
     * return here without being completed or marked.
     */
    suspend fun dispatchStaged(request: ChatComposerAttachmentSendRequest) {
        if (!request.ownerKey.startsWith("direct:")) return
        if (!ChatComposerAttachmentDraftRuntime.canDispatch(request)) return
        val uiSnapshot = latestValues.freeze()
        val conversation = uiSnapshot.selectedConversation
        // The request must belong to the selected conversation. If not, it is completed with no
        // ids and marked rejected.
        if (
            conversation == null ||
            request.ownerKey != ChatComposerAttachmentDraftRuntime.directOwnerKey(conversation.id)
        ) {
            ChatComposerAttachmentDraftRuntime.completeSendRequest(request, emptySet())
            ChatComposerAttachmentDraftRuntime.markDispatchRejected(request)
            return
        }
        val routeGuardResult = runCatching {
            coordinator.usesKasiaCompatibleRoute(conversation)
        }
        // A throwing guard gives unavailable=true and uses=false, so the error is shown. A true
        // result, or the UI-side flag, shows the unsupported-payload message instead. Both cases
        // complete the request empty and reject it.
        val routeGuardUnavailable = routeGuardResult.isFailure
        val routeUsesKasia = !routeGuardUnavailable && (routeGuardResult.getOrDefault(false) ||
            uiSnapshot.usesKasiaCompatibleRoute(conversation))
        if (routeGuardUnavailable || routeUsesKasia) {
            if (routeGuardUnavailable) {
                uiSnapshot.onError(alnemexText("Nicht verfuegbar"))
            } else {
                uiSnapshot.onUnsupportedKasiaPayload(conversation)
            }
            ChatComposerAttachmentDraftRuntime.completeSendRequest(request, emptySet())
            ChatComposerAttachmentDraftRuntime.markDispatchRejected(request)
            return
        }
        val stagedDrafts = ChatComposerAttachmentDraftRuntime.dispatchSnapshot(request)
        // Drafts [Image, File, Video] give [0, 2]. These indices go with each draft's index and
        // the request id to chatComposerVisualHandoffBatchMetadata; a null result means batch
        // index 0 and no batch id or size.
        val visualIndices = stagedDrafts.mapIndexedNotNull { index, draft ->
            index.takeIf {
                draft.kind == ChatComposerAttachmentDraftKind.Image ||
                    draft.kind == ChatComposerAttachmentDraftKind.Video
            }
        }
        // A linked set keeps the ids in dispatch order.
        val dispatchedIds = linkedSetOf<String>()
        stagedDrafts.forEachIndexed { index, draft ->
            val batch = chatComposerVisualHandoffBatchMetadata(visualIndices, index, request.requestId)
            // A draft that cannot begin dispatch is skipped here: it is neither counted nor
            // rejected by this loop.
            val active = ChatComposerAttachmentDraftRuntime.beginDispatch(request, draft.id)
                ?: return@forEachIndexed
            // Throws IllegalStateException if a begun draft has no upload id, which ends the loop
            // and skips completion below.
            val uploadId = checkNotNull(active.dispatchUploadId)
            // Each draft is checked against the provenance stored when it was staged, so drafts
            // staged under another wallet are rejected one by one.
            if (!uiSnapshot.accepts(active.walletProvenance)) {
                ChatComposerAttachmentDraftRuntime.rejectDispatch(request.ownerKey, active.id, uploadId)
                return@forEachIndexed
            }
            // The fast-route choice is made again for each draft. The camera capture is passed
            // only when the draft has no edited file path.
            val sealedHandoffStarted = coordinator.startDirect(
                conversation = conversation,
                uris = listOf(active.effectiveUri),
                captionSnapshot = ChatAttachmentCaptionSnapshot(active.caption),
                preparationHints = listOf(active.preparationHintWithBoundedPreview()),
                walletProvenance = active.walletProvenance,
                replySnapshot = active.replySnapshot,
                useFastRoute = shouldUseFastAttachmentRoute(conversation, uiSnapshot),
                cameraCapture = active.cameraCapture?.takeUnless { active.editedFilePath != null },
                stableUploadIds = listOf(uploadId),
                batchId = batch?.batchId,
                batchIndex = batch?.batchIndex ?: 0,
                batchSize = batch?.batchSize,
                onSourceReady = {
                    ChatComposerAttachmentDraftRuntime.sourceReady(active)
                },
                handoff = { enqueue ->
                    ChatComposerAttachmentDraftRuntime.handoffDispatch(request, active, enqueue)
                },
            )
            // A draft that did not start is rejected with its stable upload id so the runtime can
            // release it.
            if (sealedHandoffStarted) {
                dispatchedIds += active.id
            } else {
                ChatComposerAttachmentDraftRuntime.rejectDispatch(
                    request.ownerKey,
                    active.id,
                    uploadId,
                )
            }
        }
        // Called even when the set is empty; a non-null result is passed to
        // onAttachmentDraftDispatched on both branches below.
        val removed = ChatComposerAttachmentDraftRuntime.completeSendRequest(
            request,
            dispatchedIds,
        )
        // When no draft started, the request is marked rejected and the error is shown, and the
        // attachment actions stay open.
        if (dispatchedIds.isEmpty()) {
            if (removed != null) {
                uiSnapshot.onAttachmentDraftDispatched(removed)
            }
            ChatComposerAttachmentDraftRuntime.markDispatchRejected(request)
            uiSnapshot.onError(alnemexText("Nicht verfuegbar"))
            return
        }
        // At least one draft started, so only the started ids are marked accepted.
        ChatComposerAttachmentDraftRuntime.markDispatchAccepted(request, dispatchedIds)
        uiSnapshot.onCloseAttachmentActions()
        if (removed != null) uiSnapshot.onAttachmentDraftDispatched(removed)
    }

    /**
     * Returns Fast only when the outbound policy allows it and the stored preference for the peer
     * resolves to Fast, with the automatic mode derived from the selected wallet's address.
     */
    private fun shouldUseFastAttachmentRoute(
        conversation: ConversationEntity,
        uiSnapshot: ChatAcceptedAttachmentEntrySnapshot,
    ): Boolean {
        if (!FastPushOutboundPolicy.allowed) return false
        val cachedFastPeerDefault = routePreferenceStore.load(
            peerAddress = conversation.peerAddress,
            automaticMode = cachedAutomaticSendRouteMode(uiSnapshot.selectedWallet?.address),
        ) == FastSendRouteMode.Fast
        return cachedFastPeerDefault
    }

    /**
     * Null when no reply target is selected, when the target is in another conversation than the
     * selected one, or when building the persistent snapshot throws.
     */
    private fun buildSelectedReplySnapshot(
        uiSnapshot: ChatAcceptedAttachmentEntrySnapshot,
    ): AlneMexReplyReferenceSnapshot? {
        val replyTarget = uiSnapshot.selectedReplyTarget ?: return null
        if (replyTarget.conversationId != uiSnapshot.selectedConversation?.id) {
            return null
        }
        return runCatching {
            buildPersistentChatReplyReferenceSnapshot(
                context = applicationContext,
                message = replyTarget,
                attachmentState = uiSnapshot.selectedReplyAttachmentState,
            )
        }.getOrNull()
    }
}
