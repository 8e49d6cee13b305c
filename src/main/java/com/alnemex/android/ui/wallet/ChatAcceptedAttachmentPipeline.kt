package com.alnemex.android.ui.wallet

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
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
        // An edited file takes precedence over the original source file; blank paths fall through
        // to the unchanged hint.
        val sourcePath = (editedFilePath ?: sourceFilePath).trim()
        // Only a non-empty, readable regular file is used; anything else returns the existing hint
        // without a preview.
        val source = sourcePath.takeIf { it.isNotEmpty() }?.let(::File)
            ?.takeIf { it.isFile && it.canRead() && it.length() > 0L } ?: return@withContext preparationHint
        val previewBytes = chatMediaPreviewBytesFromLocalFile(
            preparationHint.fileName.ifBlank { displayName },
            preparationHint.mimeType,
            source,
        ) ?: return@withContext preparationHint
        // The cache key includes the media kind, so video and image previews for one upload id use
        // separate keys.
        val isVideo = isChatVideoAttachment(preparationHint.mimeType, preparationHint.fileName)
        prewarmChatUploadPreview(
            chatUploadPreviewCacheKey(checkNotNull(dispatchUploadId), isVideo),
            previewBytes,
            isVideo,
        )
        preparationHint.copy(previewBytes = previewBytes)
    }

@Composable
internal fun rememberChatAcceptedAttachmentEntryBinding(
    context: Context,
    walletRepository: WalletRepository,
    database: AlneMexDatabase,
    chatSendUseCase: ChatSendUseCase,
    diagnosticLogRepository: DiagnosticLogRepository,
): ChatAcceptedAttachmentEntryBinding {
    // Built with the application context. A change in any dependency creates a new coordinator,
    // and because the binding below is keyed on it, a new binding too.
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
    return remember(context, coordinator) {
        ChatAcceptedAttachmentEntryBinding(context.applicationContext, coordinator)
    }
}

@Composable
internal fun rememberChatAcceptedAttachmentEntryPoints(
    binding: ChatAcceptedAttachmentEntryBinding,
): ChatAttachmentPickerActions {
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
    // The request lambda calls freeze() again at capture time instead of using this composition's
    // state, so it sees the current chat and wallet.
    val capture = rememberChatCameraCaptureAction(
        activityContext = context,
        requestForActiveDirectChat = { kind ->
            val latest = binding.freeze()
            val conversation = latest.selectedConversation
            val provenance = latest.selectedWallet?.let(ChatWalletProvenance::from)
            when {
                // A missing chat is reported before a missing wallet; returning null means no
                // capture request is made.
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
    // The collector restarts when the binding changes. Only requests with a "direct:" owner key
    // are dispatched here; others are ignored.
    LaunchedEffect(binding) {
        ChatComposerAttachmentDraftRuntime.sendRequests.collect { request ->
            if (request.ownerKey.startsWith("direct:")) handler.dispatchStaged(request)
        }
    }
    // This runs after every successful composition, so the bridges always hold the latest capture
    // and picker lambdas.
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
