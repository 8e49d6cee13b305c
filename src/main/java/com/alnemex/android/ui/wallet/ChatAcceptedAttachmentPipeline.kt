/*
 * Prepares accepted chat attachments for sending and wires the direct-chat composer to the
 * attachment picker, the camera and external shares. A draft's preview is read on the IO
 * dispatcher, put into the upload preview cache and attached to its preparation hint. The entry
 * binding holds a coordinator built from the repositories. The entry points read fresh state
 * snapshots from the binding, pass staged send requests for direct chats to its handler and
 * install camera, picker and share hooks on shared bridges. The camera action keeps its pending
 * target in saved state and reports each returned capture as accepted or declined.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import com.alnemex.android.chat.AlneMexMediaDisplayNamePolicy
import com.alnemex.android.chat.ChatSendUseCase
import com.alnemex.android.db.DiagnosticLogRepository
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.wallet.WalletRepository
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Derives a bounded preview from the local source file and prewarms the upload preview cache under
// the dispatch-upload-id key. Falls back to the existing preparation hint when no readable file or
// preview is available.
internal suspend fun ChatComposerAttachmentDraft.preparationHintWithBoundedPreview(): ChatAttachmentPreparationHint =
    withContext(Dispatchers.IO) {
        // The edited copy wins over the original; a blank path after trimming means there is
        // nothing to read.
        val sourcePath = (editedFilePath ?: sourceFilePath).trim()
        // Only an existing, readable, non-empty regular file is used; anything else returns the
        // hint unchanged.
        val source = sourcePath.takeIf { it.isNotEmpty() }?.let(::File)
            ?.takeIf { it.isFile && it.canRead() && it.length() > 0L } ?: return@withContext preparationHint
        // When the hint has a blank file name the draft's display name is used instead; a null
        // preview also leaves the hint unchanged.
        val previewBytes = chatMediaPreviewBytesFromLocalFile(
            preparationHint.fileName.ifBlank { displayName },
            preparationHint.mimeType,
            source,
        ) ?: return@withContext preparationHint
        // The video flag is part of the cache key, so an image and a video preview for the same
        // upload id land under different keys.
        val isVideo = isChatVideoAttachment(preparationHint.mimeType, preparationHint.fileName)
        // dispatchUploadId must be set once a preview exists, since checkNotNull throws on null.
        prewarmChatUploadPreview(
            chatUploadPreviewCacheKey(checkNotNull(dispatchUploadId), isVideo),
            previewBytes,
            isVideo,
        )
        // Only previewBytes changes; every other hint field is kept.
        preparationHint.copy(previewBytes = previewBytes)
    }

/**
 * Builds the coordinator and its binding once and keeps them across recompositions until an input
 * changes.
 */
@Composable
internal fun rememberChatAcceptedAttachmentEntryBinding(
    context: Context,
    walletRepository: WalletRepository,
    database: AlneMexDatabase,
    chatSendUseCase: ChatSendUseCase,
    diagnosticLogRepository: DiagnosticLogRepository,
): ChatAcceptedAttachmentEntryBinding {
    // A new coordinator is built only when one of the five inputs changes, and it gets the
    // application context rather than the activity.
    val coordinator = remember(
        context,
        walletRepository,
        database,
        chatSendUseCase,
        diagnosticLogRepository,
    ) {
        ChatAcceptedAttachmentCoordinator(
            context.applicationContext,
            walletRepository,
            database,
            chatSendUseCase,
            diagnosticLogRepository,
        )
    }
    // Keyed on the coordinator as well, so a rebuilt coordinator always gets a new binding.
    return remember(context, coordinator) {
        ChatAcceptedAttachmentEntryBinding(context.applicationContext, coordinator)
    }
}

/**
 * Connects the binding's handler to the attachment picker, the camera and the global bridges, and
 * returns the picker actions.
 */
@Composable
internal fun rememberChatAcceptedAttachmentEntryPoints(
    binding: ChatAcceptedAttachmentEntryBinding,
): ChatAttachmentPickerActions {
    // This snapshot is taken during composition; the camera request below calls freeze() again so
    // it sees the conversation, wallet and draft current at capture time.
    val state = binding.freeze()
    val handler = binding.handler
    val actions = rememberChatAttachmentPickerActions(
        conversation = state.selectedConversation,
        walletSummary = state.selectedWallet,
        selectedReplySnapshot = handler.selectedReplySnapshot,
        messageDraft = state.messageDraft,
        onPickedAttachments = handler.onPickedAttachments,
        onHideInputMethod = handler.onCloseAttachmentActions,
        onError = handler.onError,
    )
    val context = handler.applicationContext
    val capture = rememberChatCameraCaptureAction(
        activityContext = context,
        requestForActiveDirectChat = { kind ->
            val latest = binding.freeze()
            val conversation = latest.selectedConversation
            val provenance = latest.selectedWallet?.let(ChatWalletProvenance::from)
            when {
                // Returning null makes the camera action do nothing, so a missing chat or wallet
                // only shows an error.
                conversation == null -> {
                    handler.onError(alnemexText("Chat fehlt."))
                    null
                }
                provenance == null -> {
                    handler.onError(alnemexText("Wallet fehlt."))
                    null
                }
                else -> ChatCameraCaptureRequest(
                    destination = ChatCameraCaptureDestination.Direct(conversation),
                    captionSnapshot = ChatAttachmentCaptionSnapshot(latest.messageDraft),
                    walletProvenance = provenance,
                    replySnapshot = handler.selectedReplySnapshot(),
                )
            }
        },
        onCameraCaptureReturned = binding.onCameraCaptureReturned,
        onCameraCaptureAccepted = handler.onCameraCaptureAccepted,
        onCloseAttachmentActions = handler.onCloseAttachmentActions,
        onError = handler.onError,
    )
    // Collection lasts as long as this binding and restarts with a new one; requests whose
    // ownerKey lacks the "direct:" prefix are skipped.
    LaunchedEffect(binding) {
        ChatComposerAttachmentDraftRuntime.sendRequests.collect { request ->
            if (request.ownerKey.startsWith("direct:")) handler.dispatchStaged(request)
        }
    }
    // Runs after every successful composition, so the shared bridges always point at the latest
    // capture action and handler.
    SideEffect {
        ChatCameraCaptureBridge.capture = { isVideo ->
            capture(if (isVideo) ChatCameraCaptureKind.Video else ChatCameraCaptureKind.Photo)
        }
        ChatCameraCaptureBridge.pickDeviceMedia = actions.pickDeviceMedia
        // Externally shared attachments go through the same handler as picked ones.
        AlneMexExternalShareBridge.attachmentSender = handler.onExternalAttachments
    }
    return actions
}

// Camera capture for the active direct chat: prepares a private output file, launches the system
// camera for a photo or a video, and hands the returned capture on once. A capture restored after
// the activity was recreated is checked by polling its file instead of waiting for a result.
@Composable
internal fun rememberChatCameraCaptureAction(
    activityContext: Context,
    requestForActiveDirectChat: (ChatCameraCaptureKind) -> ChatCameraCaptureRequest?,
    onCameraCaptureReturned: (ChatCameraCaptureTarget) -> Unit,
    onCameraCaptureAccepted: (ChatCameraCaptureTarget, Boolean, () -> Unit) -> Unit,
    onCloseAttachmentActions: () -> Unit,
    onError: (String) -> Unit,
): (ChatCameraCaptureKind) -> Unit {
    // The saver lets the pending target survive activity recreation, which is what makes the
    // restore-and-poll path possible.
    val pendingTarget = androidx.compose.runtime.saveable.rememberSaveable(
        stateSaver = chatCameraCaptureTargetSaver,
    ) { androidx.compose.runtime.mutableStateOf<ChatCameraCaptureTarget?>(null) }
    // Plain remember, so a result reported before recreation is lost; the restored path depends on
    // polling instead.
    val reportedCaptureResult = remember { androidx.compose.runtime.mutableStateOf<Boolean?>(null) }
    // Updated-state holders let the launcher callback and the remembered action call the newest
    // lambdas without being recreated.
    val currentOnCaptureReturned = androidx.compose.runtime.rememberUpdatedState(onCameraCaptureReturned)
    val currentOnCaptureAccepted = androidx.compose.runtime.rememberUpdatedState(onCameraCaptureAccepted)
    val currentRequestForActiveDirectChat = androidx.compose.runtime.rememberUpdatedState(requestForActiveDirectChat)
    val currentOnCloseAttachmentActions = androidx.compose.runtime.rememberUpdatedState(onCloseAttachmentActions)
    val currentOnError = androidx.compose.runtime.rememberUpdatedState(onError)
    // The returned callback fires on every result, but only the first result is recorded until the
    // effect below clears it back to null.
    val onResult: (Boolean) -> Unit = { success ->
        pendingTarget.value?.let { currentOnCaptureReturned.value(it) }
        if (reportedCaptureResult.value == null) reportedCaptureResult.value = success
    }
    val photoLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.TakePicture(),
        onResult,
    )
    val videoLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.CaptureVideo(),
        onResult,
    )
    // Only a capture already pending at first composition was restored; a fresh one gets its
    // result from the launcher.
    LaunchedEffect(Unit) {
        // pendingTarget is only non-null here when it came back from saved state.
        if (pendingTarget.value != null) {
            rememberChatCameraCaptureActionPoll(pendingTarget, currentOnCaptureReturned, reportedCaptureResult)
        }
    }
    // Re-runs whenever a result is recorded; a result without a pending target is simply cleared.
    LaunchedEffect(reportedCaptureResult.value) {
        val reported = reportedCaptureResult.value ?: return@LaunchedEffect
        val target = pendingTarget.value
        if (target == null) {
            reportedCaptureResult.value = null
            return@LaunchedEffect
        }
        // A capture whose file never got content counts as declined.
        val accepted = reported && target.localFile.isFile && target.localFile.length() > 0L
        currentOnCaptureAccepted.value(target, accepted) {}
        // Clearing both values allows the next capture, which is blocked while a target is
        // pending.
        pendingTarget.value = null
        reportedCaptureResult.value = null
    }
    return remember(activityContext) {
        { kind ->
            val request = currentRequestForActiveDirectChat.value(kind)
            // A second request while a capture is pending is ignored.
            if (request != null && pendingTarget.value == null) {
                // Any exception while building the target, for example from FileProvider, is
                // reported as the camera being unavailable.
                val target = runCatching { newChatCameraCaptureTarget(activityContext, kind, request) }.getOrNull()
                if (target == null) {
                    currentOnError.value(alnemexText("Kamera nicht verfuegbar."))
                } else {
                    pendingTarget.value = target
                    // The result is reset before launching so a stale value cannot be paired with
                    // this new target.
                    reportedCaptureResult.value = null
                    currentOnCloseAttachmentActions.value()
                    val launched = runCatching {
                        if (kind == ChatCameraCaptureKind.Video) videoLauncher.launch(target.outputUri)
                        else photoLauncher.launch(target.outputUri)
                    }
                    // If launching fails, the prepared target is discarded and the pending slot is
                    // freed so a later attempt can run.
                    if (launched.isFailure) {
                        discardChatCameraCaptureTarget(target)
                        pendingTarget.value = null
                        currentOnError.value(alnemexText("Kamera nicht verfuegbar."))
                    }
                }
            }
        }
    }
}

// A new private capture file under cacheDir/alnemex-camera, shared with the camera app through the
// app's FileProvider.
private fun newChatCameraCaptureTarget(
    context: Context,
    kind: ChatCameraCaptureKind,
    request: ChatCameraCaptureRequest,
): ChatCameraCaptureTarget {
    // Videos are captured as mp4 and every other kind as jpeg; the file name follows the same
    // type.
    val mimeType = if (kind == ChatCameraCaptureKind.Video) "video/mp4" else "image/jpeg"
    val fileName = AlneMexMediaDisplayNamePolicy.newCameraName(mimeType)
    // mkdirs is harmless when the directory already exists; its result is not checked.
    val directory = File(context.applicationContext.cacheDir, "alnemex-camera").apply { mkdirs() }
    val localFile = File(directory, fileName)
    // The authority must match a FileProvider declared by the app, and the file must lie in one of
    // its configured paths, or getUriForFile throws.
    val outputUri = androidx.core.content.FileProvider.getUriForFile(
        context.applicationContext,
        "com.alnemex.app.fileprovider",
        localFile,
    )
    // A fresh random session id tells captures apart even if two file names were to collide.
    return ChatCameraCaptureTarget(
        captureSessionId = java.util.UUID.randomUUID().toString(),
        outputUri = outputUri,
        localFile = localFile,
        fileName = fileName,
        mimeType = mimeType,
        kind = kind,
        destination = request.destination,
        captionSnapshot = request.captionSnapshot,
        walletProvenance = request.walletProvenance,
        replySnapshot = request.replySnapshot,
    )
}
