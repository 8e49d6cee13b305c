package com.alnemex.android.ui.wallet

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.core.content.FileProvider
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.MessageEntity
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.i18n.localizedUiError
import com.alnemex.android.wallet.WalletSummary
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The direct chat's attachment entry: the draft runtime runs for the wallet, the accepted-attachment
 * binding reads the open chat, reply and draft, and its pickers stage the picked items as drafts
 * of the chat; Send hands them on (ChatAcceptedAttachmentUiHandler.dispatchStaged).
 */
@Composable
internal fun AlneMexRootState.rememberDirectAttachmentPickers(
    wallet: WalletSummary?,
    conversation: ConversationEntity?,
): ChatAttachmentPickerActions {
    LaunchedEffect(wallet) {
        // The media quality chosen earlier (the drafts' SD/HD chip) applies to this run's sends.
        ChatMediaQualityRuntimeSettings.update(ChatMediaQualitySettingsStore(context).load())
        ChatComposerAttachmentDraftRuntime.activateWallet(context, wallet?.let(ChatWalletProvenance::from))
    }
    // A sent batch's completion is taken once its runner has sealed it and let go of the job: its
    // recovery job is acknowledged and its spooled files deleted.
    LaunchedEffect(Unit) {
        val taking = mutableSetOf<String>()
        ChatAcceptedAttachmentRuntime.completions.collect { completions ->
            completions.values.filter { taking.add(it.batchId) }.forEach { completion ->
                launch(Dispatchers.IO) {
                    val store = ChatAcceptedAttachmentRecoveryStore(context)
                    var waits = 0
                    while (waits++ < 300 && !(store.read(completion.recoveryJobId)?.completionPublishedAtMillis != null &&
                            store.tryJobLock(completion.recoveryJobId)?.use { true } == true)) delay(100)
                    ChatAcceptedAttachmentRuntime.consumeCompletion(context, completion.batchId)
                }
            }
        }
    }
    // Leaving the root cancels a fullscreen open still loading.
    DisposableEffect(fullscreenMediaOpenState) { FullscreenMediaOpenStateDisposable(fullscreenMediaOpenState) }
    val binding = rememberChatAcceptedAttachmentEntryBinding(
        context, repository, database, runtime.chatSendUseCase, runtime.diagnosticLogRepository,
    )
    binding.setSelectedWallet(wallet)
    binding.setSelectedConversation(conversation)
    binding.setSelectedReplyTarget(chatReplyTarget.value)
    binding.setMessageDraft(messageDraft.value)
    binding.setUsesKasiaCompatibleRoute(runtime.chatSyncCoordinator)
    binding.setOnUnsupportedKasiaPayload(UnsupportedKasiaPayloadOverlayShower(runtime.chatSyncCoordinator))
    binding.setOnError { workUiState.error = it }
    binding.setOnCloseAttachmentActions { showAttachmentActions.value = false }
    // The main text that became the first caption leaves the composer with the drafts.
    binding.setOnAttachmentDraftDispatched { consumed ->
        if (ChatComposerMainDraftRevisionRegistry.consumeIfMatches(consumed)) {
            messageDraft.value = ""
            chatReplyTarget.value = null
        }
    }
    return rememberChatAcceptedAttachmentEntryPoints(binding)
}

/**
 * The group pickers' result: the picked items become drafts of the group that the pick was
 * prepared for (prepareGroupAttachmentPick), with its caption, wallet and reply.
 */
internal fun AlneMexRootState.stagePickedGroupAttachments(uris: List<Uri>) {
    val groupId = pendingGroupAttachmentTargetId.value ?: return
    pendingGroupAttachmentTargetId.value = null
    val provenance = pendingGroupAttachmentWalletProvenance.value ?: return
    if (uris.isEmpty()) return
    runCatching {
        ChatComposerAttachmentDraftRuntime.stage(
            context, ChatComposerAttachmentDraftRuntime.groupOwnerKey(groupId), uris,
            uris.map { chatAttachmentPreparationHintForUri(context, it) },
            ChatAttachmentCaptionSnapshot(pendingGroupAttachmentCaptionDraft.value), provenance,
            pendingGroupAttachmentReplySnapshot.value,
        )
    }.onFailure { setGroupChatStatus(groupChatStatusByGroupId, groupId, localizedUiError(it, "Anhang konnte nicht gesendet werden.")) }
}

/** Saving a chat attachment, or the chosen messages' attachments, to the device. */
internal class AlneMexDeviceSave(
    val onSaveAttachment: (ChatAttachmentOpenRequest) -> Unit,
    val onSaveMessages: (List<MessageEntity>) -> Unit,
)

/**
 * Photos and videos go to the shared collections at once; files wait for the folder that the
 * device's folder picker returns (SaveChatAttachmentsToDevice). The result shows as a toast.
 */
@Composable
internal fun AlneMexRootState.rememberDeviceSave(): AlneMexDeviceSave {
    val pendingFileSaveActions = remember { mutableStateOf(emptyList<SqlAttachmentActionDescriptor>()) }
    val pendingVisualSaveSummary = remember { mutableStateOf<DeviceSaveSummary?>(null) }
    val controller = runtime.attachmentController
    val onFeedback: (ChatGalleryDeviceSaveFeedback?) -> Unit = { feedback ->
        feedback?.let { Toast.makeText(context, it.message, Toast.LENGTH_SHORT).show() }
    }
    val folderPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { treeUri: Uri? ->
        val actions = pendingFileSaveActions.value
        val visualSummary = pendingVisualSaveSummary.value ?: DeviceSaveSummary()
        pendingFileSaveActions.value = emptyList()
        pendingVisualSaveSummary.value = null
        if (treeUri == null) onFeedback(visualSummary.toFeedback())
        else scope.launch { SaveChatAttachmentsToDevice(actions, onFeedback, visualSummary, context.applicationContext, controller, treeUri)() }
    }
    return remember(folderPicker) {
        AlneMexDeviceSave(
            onSaveAttachment = { request ->
                scope.launch {
                    saveChatAttachmentRequest(
                        controller, request, context, onFeedback, context.applicationContext, folderPicker,
                        pendingFileSaveActions, pendingVisualSaveSummary,
                    )
                }
            },
            onSaveMessages = { messages ->
                scope.launch {
                    saveUniqueChatMessages(
                        messages.distinctBy { it.id }, onFeedback, controller, context.applicationContext, folderPicker,
                        pendingFileSaveActions, pendingVisualSaveSummary,
                    )
                }
            },
        )
    }
}

/** The fullscreen viewer's share: the shown media's local file through the app's FileProvider. */
internal fun AlneMexRootState.shareChatMedia(media: ChatFullscreenMedia) {
    val file = File(media.localPath).takeIf { it.isFile } ?: return
    val uri = runCatching { FileProvider.getUriForFile(context, "com.alnemex.app.fileprovider", file) }.getOrNull() ?: return
    val send = Intent(Intent.ACTION_SEND).setType(media.mimeType).putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context.startActivity(Intent.createChooser(send, alnemexText("Teilen")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
