package com.alnemex.android.ui.wallet

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.i18n.localizedUiError
import com.alnemex.android.wallet.WalletSummary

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
        ChatComposerAttachmentDraftRuntime.activateWallet(context, wallet?.let(ChatWalletProvenance::from))
    }
    val binding = rememberChatAcceptedAttachmentEntryBinding(
        context, repository, database, runtime.chatSendUseCase, runtime.diagnosticLogRepository,
    )
    binding.setSelectedWallet(wallet)
    binding.setSelectedConversation(conversation)
    binding.setSelectedReplyTarget(chatReplyTarget.value)
    binding.setMessageDraft(messageDraft.value)
    binding.setUsesKasiaCompatibleRoute(runtime.chatSyncCoordinator)
    binding.setOnUnsupportedKasiaPayload(runtime.chatSyncCoordinator::showUnsupportedKasiaPayloadOverlay)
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
