/*
 * Turns wallet screen events into work: group chat actions, handling group join requests, contact
 * requests sent to a group participant, attachment menu actions and passing an external share into
 * a chat. Most group handlers follow one pattern. They check the Groups feature gate and, if it is
 * off, write its unavailable message into the per-group status map. Otherwise they need a non-null
 * WalletSummary and launch the real work on the caller's CoroutineScope. Results go back through
 * the Compose MutableState holders passed in, so callers must pass the states the screen observes.
 * All three attachment handlers close the menu by clearing its descriptor state after acting.
 */
package com.alnemex.android.ui.wallet

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.alnemex.android.chat.ChatOutboxBroadcastUseCase
import com.alnemex.android.chat.ChatSendUseCase
import com.alnemex.android.chat.GroupMessagingUseCase
import com.alnemex.android.db.ContactRequestRepository
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.db.GroupConversationEntity
import com.alnemex.android.db.GroupMessageEntity
import com.alnemex.android.db.GroupParticipantEntity
import com.alnemex.android.db.MessageEntity
import com.alnemex.android.features.AlneMexFeature
import com.alnemex.android.features.AlneMexFeatureGate
import com.alnemex.android.groups.GroupsFastFeedJoinRequestSummary
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.i18n.localizedUiError
import com.alnemex.android.protocol.AlneMexGroupsV2JoinAdmissionMode
import com.alnemex.android.settings.AlneMexActionHaptics
import com.alnemex.android.settings.AlneMexHapticFeedbackChannel
import com.alnemex.android.wallet.WalletSummary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Overwrites the state's current value, so any earlier selection is replaced.
 */
internal fun applySelectedValue(value: String, state: MutableState<String?>) {
    state.value = value
}

/**
 * Returns at once: receipts go out in a launched coroutine, and no status state is touched.
 */
internal fun onGroupMessagesVisible(
    scope: CoroutineScope,
    groupMessaging: GroupMessagingUseCase,
    receiptGroupId: String,
    receiptSenderAddress: String,
    visibleMessages: List<GroupMessageEntity>,
) {
    // Receipts are only sent when every visible message belongs to the receipt group.
    val allInReceiptGroup =
        visibleMessages.isNotEmpty() && visibleMessages.all { it.groupId == receiptGroupId }
    // All three conditions must hold. Example: gate on, sender "a1", messages in groups [g1, g1]
    // with receiptGroupId g1 sends receipts. One message from g2, a blank sender or an empty list
    // sends nothing.
    if (AlneMexFeatureGate.isEnabled(AlneMexFeature.Groups) &&
        receiptSenderAddress.isNotBlank() &&
        allInReceiptGroup
    ) {
        // Any outcome of alneMexWalletSendReadReceipts stays inside the coroutine; nothing is
        // reported back to the caller.
        scope.launch {
            alneMexWalletSendReadReceipts(groupMessaging, receiptGroupId, receiptSenderAddress, visibleMessages)
        }
    }
}

internal fun onGroupMessageReaction(
    summary: WalletSummary?,
    scope: CoroutineScope,
    selectedGroupChatIdState: MutableState<String?>,
    groupChatStatusState: MutableState<Map<String, String>>,
    context: Context,
    groupMessaging: GroupMessagingUseCase,
    outboxBroadcast: ChatOutboxBroadcastUseCase,
    groupMessagesState: MutableState<String?>,
    message: GroupMessageEntity,
    emoji: String,
    operation: String,
) {
    // The selected group id is read once, before launching. The coroutine keeps using the group
    // that was selected when the reaction was made, even if the selection changes meanwhile.
    val groupId = selectedGroupChatIdState.value
    // The gate is checked first, so a disabled feature is reported even with no wallet or no
    // selected group. With the gate on, a null summary or null group id makes the call do nothing.
    if (!AlneMexFeatureGate.isEnabled(AlneMexFeature.Groups)) {
        setGroupChatStatus(
            groupChatStatusState,
            groupId,
            AlneMexFeatureGate.unavailableMessage(AlneMexFeature.Groups),
        )
    } else if (summary != null && groupId != null) {
        scope.launch {
            // The reaction object gets every input plus the message and status states. execute()
            // runs it inside the coroutine.
            GroupReactionBroadcastLambda(
                groupId,
                context,
                groupMessaging,
                summary,
                message,
                emoji,
                operation,
                outboxBroadcast,
                groupMessagesState,
                groupChatStatusState,
            ).execute()
        }
    }
}

internal fun onDeleteGroupMessage(
    summary: WalletSummary?,
    scope: CoroutineScope,
    selectedGroupChatIdState: MutableState<String?>,
    groupChatStatusState: MutableState<Map<String, String>>,
    groupMessaging: GroupMessagingUseCase,
    outboxBroadcast: ChatOutboxBroadcastUseCase,
    groupMessagesState: MutableState<String?>,
    message: GroupMessageEntity,
) {
    // Same gate, summary and selection handling as the reaction handler, captured before
    // launching.
    val groupId = selectedGroupChatIdState.value
    if (!AlneMexFeatureGate.isEnabled(AlneMexFeature.Groups)) {
        setGroupChatStatus(
            groupChatStatusState,
            groupId,
            AlneMexFeatureGate.unavailableMessage(AlneMexFeature.Groups),
        )
    } else if (summary != null && groupId != null) {
        // Unlike the reaction path, no Context is passed to the delete object.
        scope.launch {
            GroupDeleteBroadcastLambda(
                groupId,
                groupMessaging,
                summary,
                message,
                outboxBroadcast,
                groupMessagesState,
                groupChatStatusState,
            ).execute()
        }
    }
}

internal fun onCreateGroup(
    summary: WalletSummary?,
    scope: CoroutineScope,
    groupCreateStatusState: MutableState<String?>,
    groupMessaging: GroupMessagingUseCase,
    onCreated: () -> Unit,
    firstGroupState: MutableState<String?>,
    secondGroupState: MutableState<String?>,
    thirdGroupState: MutableState<String>,
    outboxBroadcast: ChatOutboxBroadcastUseCase,
    groupChatStatusState: MutableState<Map<String, String>>,
    name: String,
    selectedContacts: List<String>,
    description: String?,
    avatar: String?,
) {
    // Three outcomes, all written to the single-string create status rather than the per-group
    // map: gate off, sending, or missing wallet.
    if (!AlneMexFeatureGate.isEnabled(AlneMexFeature.Groups)) {
        groupCreateStatusState.value = AlneMexFeatureGate.unavailableMessage(AlneMexFeature.Groups)
    } else if (summary != null) {
        // The progress text is set before launching, so it shows while GroupCreationFlow runs. The
        // flow receives the same state.
        groupCreateStatusState.value = alnemexText("Gruppenereignis wird gesendet...")
        scope.launch {
            // The flow is handed onCreated and three selection states along with the group fields.
            GroupCreationFlow(
                groupMessaging,
                name,
                selectedContacts,
                description,
                avatar,
                onCreated,
                firstGroupState,
                secondGroupState,
                thirdGroupState,
                outboxBroadcast,
                groupCreateStatusState,
                groupChatStatusState,
            ).invoke()
        }
    } else {
        // Reached only with the gate on and no summary.
        groupCreateStatusState.value = alnemexText("Wallet fehlt.")
    }
}

internal fun onUpdateGroupDetails(
    scope: CoroutineScope,
    groupMessaging: GroupMessagingUseCase,
    outboxBroadcast: ChatOutboxBroadcastUseCase,
    groupsState: MutableState<String?>,
    groupChatStatusState: MutableState<Map<String, String>>,
    group: GroupConversationEntity,
    name: String?,
    description: String?,
) {
    // This handler checks neither the feature gate nor a wallet summary. It launches
    // saveGroupAvatar with the group and the optional name and description as given.
    scope.launch {
        saveGroupAvatar(
            group,
            groupMessaging,
            name,
            description,
            outboxBroadcast,
            groupsState,
            groupChatStatusState,
        )
    }
}

internal fun onAddGroupParticipants(
    summary: WalletSummary?,
    scope: CoroutineScope,
    groupChatStatusState: MutableState<Map<String, String>>,
    groupMessaging: GroupMessagingUseCase,
    outboxBroadcast: ChatOutboxBroadcastUseCase,
    groupsState: MutableState<String?>,
    group: GroupConversationEntity,
    participantAddresses: List<String>,
) {
    // The status is keyed by the group's own groupId, not by the selected chat state.
    if (!AlneMexFeatureGate.isEnabled(AlneMexFeature.Groups)) {
        setGroupChatStatus(
            groupChatStatusState,
            group.groupId,
            AlneMexFeatureGate.unavailableMessage(AlneMexFeature.Groups),
        )
    } else if (summary != null) {
        // participantAddresses is passed through unchanged; no normalization or deduplication
        // happens here.
        scope.launch {
            updateGroupMembers(
                group,
                groupMessaging,
                summary,
                participantAddresses,
                outboxBroadcast,
                groupsState,
                groupChatStatusState,
            )
        }
    }
}

internal fun onPublishGroupJoinAdmissionMode(
    summary: WalletSummary?,
    scope: CoroutineScope,
    groupChatStatusState: MutableState<Map<String, String>>,
    groupMessaging: GroupMessagingUseCase,
    outboxBroadcast: ChatOutboxBroadcastUseCase,
    groupsState: MutableState<String?>,
    group: GroupConversationEntity,
    mode: AlneMexGroupsV2JoinAdmissionMode,
    onPublished: (String?, String?) -> Unit,
) {
    if (!AlneMexFeatureGate.isEnabled(AlneMexFeature.Groups)) {
        setGroupChatStatus(
            groupChatStatusState,
            group.groupId,
            AlneMexFeatureGate.unavailableMessage(AlneMexFeature.Groups),
        )
    } else if (summary != null) {
        // onPublished is forwarded untouched; this handler never invokes it itself.
        scope.launch {
            PublishGroupJoinLink(
                outboxBroadcast,
                mode,
                groupMessaging,
                group,
                groupsState,
                groupChatStatusState,
                onPublished,
            ).invoke()
        }
    }
}

internal fun onLoadGroupJoinRequests(
    scope: CoroutineScope,
    groupMessaging: GroupMessagingUseCase,
    joinRequestsState: MutableState<Map<String, List<GroupsFastFeedJoinRequestSummary>>>,
    group: GroupConversationEntity,
) {
    // No gate or wallet check here. The join-request map state is passed so the coroutine can fill
    // it.
    scope.launch {
        refreshGroupJoinRequests(groupMessaging, joinRequestsState, group)
    }
}

internal fun onApproveGroupJoinRequest(
    scope: CoroutineScope,
    joinRequestsState: MutableState<Map<String, List<GroupsFastFeedJoinRequestSummary>>>,
    groupMessaging: GroupMessagingUseCase,
    groupChatStatusState: MutableState<Map<String, String>>,
    group: GroupConversationEntity,
    request: GroupsFastFeedJoinRequestSummary,
) {
    scope.launch {
        // Approval also gets the per-group status map; the reject handler below gets only the
        // join-request map.
        AcceptGroupJoinRequest(groupMessaging, group, request, joinRequestsState, groupChatStatusState).invoke()
    }
}

internal fun onRejectGroupJoinRequest(
    scope: CoroutineScope,
    groupMessaging: GroupMessagingUseCase,
    joinRequestsState: MutableState<Map<String, List<GroupsFastFeedJoinRequestSummary>>>,
    group: GroupConversationEntity,
    request: GroupsFastFeedJoinRequestSummary,
) {
    scope.launch {
        // No gate check; only the request map state is handed over.
        rejectJoinRequestCoroutine(group, groupMessaging, request, joinRequestsState)
    }
}

internal fun onRotateGroupInvite(
    summary: WalletSummary?,
    scope: CoroutineScope,
    groupChatStatusState: MutableState<Map<String, String>>,
    groupMessaging: GroupMessagingUseCase,
    outboxBroadcast: ChatOutboxBroadcastUseCase,
    groupsState: MutableState<String?>,
    group: GroupConversationEntity,
) {
    // Same gate-then-summary pattern; a null summary with the gate on does nothing.
    if (!AlneMexFeatureGate.isEnabled(AlneMexFeature.Groups)) {
        setGroupChatStatus(
            groupChatStatusState,
            group.groupId,
            AlneMexFeatureGate.unavailableMessage(AlneMexFeature.Groups),
        )
    } else if (summary != null) {
        scope.launch {
            // acceptGroupInviteCoroutine gets the wallet summary, the outbox broadcaster and both
            // group states.
            acceptGroupInviteCoroutine(group, groupMessaging, summary, outboxBroadcast, groupsState, groupChatStatusState)
        }
    }
}

internal fun onResendGroupState(
    summary: WalletSummary?,
    scope: CoroutineScope,
    groupChatStatusState: MutableState<Map<String, String>>,
    groupMessaging: GroupMessagingUseCase,
    outboxBroadcast: ChatOutboxBroadcastUseCase,
    groupsState: MutableState<String?>,
    group: GroupConversationEntity,
) {
    // Same gate-then-summary pattern as the other group actions.
    if (!AlneMexFeatureGate.isEnabled(AlneMexFeature.Groups)) {
        setGroupChatStatus(
            groupChatStatusState,
            group.groupId,
            AlneMexFeatureGate.unavailableMessage(AlneMexFeature.Groups),
        )
    } else if (summary != null) {
        scope.launch {
            // declineGroupInviteCoroutine receives the same argument set as the rotate handler's
            // call.
            declineGroupInviteCoroutine(group, groupMessaging, summary, outboxBroadcast, groupsState, groupChatStatusState)
        }
    }
}

internal fun onLeaveGroup(
    summary: WalletSummary?,
    scope: CoroutineScope,
    groupChatStatusState: MutableState<Map<String, String>>,
    groupMessaging: GroupMessagingUseCase,
    firstSelectionState: MutableState<String?>,
    secondSelectionState: MutableState<String?>,
    thirdSelectionState: MutableState<String>,
    outboxBroadcast: ChatOutboxBroadcastUseCase,
    groupsState: MutableState<String?>,
    group: GroupConversationEntity,
) {
    if (!AlneMexFeatureGate.isEnabled(AlneMexFeature.Groups)) {
        setGroupChatStatus(
            groupChatStatusState,
            group.groupId,
            AlneMexFeatureGate.unavailableMessage(AlneMexFeature.Groups),
        )
    } else if (summary != null) {
        // The three selection states go to leaveGroup unchanged. The third is non-nullable, unlike
        // the first two.
        scope.launch {
            leaveGroup(
                group,
                groupMessaging,
                summary,
                firstSelectionState,
                secondSelectionState,
                thirdSelectionState,
                outboxBroadcast,
                groupsState,
                groupChatStatusState,
            )
        }
    }
}

internal fun onDissolveGroup(
    summary: WalletSummary?,
    scope: CoroutineScope,
    groupChatStatusState: MutableState<Map<String, String>>,
    groupMessaging: GroupMessagingUseCase,
    outboxBroadcast: ChatOutboxBroadcastUseCase,
    groupsState: MutableState<String?>,
    group: GroupConversationEntity,
) {
    if (!AlneMexFeatureGate.isEnabled(AlneMexFeature.Groups)) {
        setGroupChatStatus(
            groupChatStatusState,
            group.groupId,
            AlneMexFeatureGate.unavailableMessage(AlneMexFeature.Groups),
        )
    } else if (summary != null) {
        // acceptInvite receives the same group, messaging, summary, broadcaster and state
        // arguments as the other group actions.
        scope.launch {
            acceptInvite(group, groupMessaging, summary, outboxBroadcast, groupsState, groupChatStatusState)
        }
    }
}

internal fun onSendGroupParticipantContactRequest(
    summary: WalletSummary?,
    context: Context,
    scope: CoroutineScope,
    selectedGroupChatIdState: MutableState<String?>,
    groupChatStatusState: MutableState<Map<String, String>>,
    kasBalanceChecking: ContactRequestKasBalanceChecking,
    contactRequestRepository: ContactRequestRepository,
    contactRequestsState: MutableState<ContactRequestKasBalanceState?>,
    outboxBroadcast: ChatOutboxBroadcastUseCase,
    conversationRepository: ConversationRepository,
    chatSend: ChatSendUseCase,
    participant: GroupParticipantEntity,
) {
    // Captured before launching, so the status key and the id sent stay fixed even if the
    // selection changes.
    val groupId = selectedGroupChatIdState.value
    // A null from normalization becomes "", which the blank check below rejects. Example: an
    // address that fails normalization produces the "could not be sent" status.
    val address = normalizedRenderableGroupParticipantAddressOrNull(participant.address) ?: ""
    // The address is checked before the wallet, so an unusable address is reported even when the
    // summary is also missing.
    if (address.isBlank()) {
        setGroupChatStatus(
            groupChatStatusState,
            groupId,
            alnemexText("Kontaktanfrage konnte nicht gesendet werden."),
        )
    } else if (summary == null) {
        setGroupChatStatus(groupChatStatusState, groupId, alnemexText("Wallet fehlt."))
    } else {
        // Haptics fire only on the sending path, using the application context.
        AlneMexActionHaptics.perform(context.applicationContext, AlneMexHapticFeedbackChannel.General)
        // The progress status is written before the coroutine starts, so it shows while the
        // request is pending.
        setGroupChatStatus(
            groupChatStatusState,
            groupId,
            alnemexText("Kontaktanfrage wird gesendet..."),
        )
        scope.launch {
            sendContactRequestIfNotPending(
                groupId.orEmpty(),
                summary,
                kasBalanceChecking,
                contactRequestRepository,
                address,
                groupChatStatusState,
                contactRequestsState,
                participant,
                outboxBroadcast,
                conversationRepository,
                chatSend,
            )
        }
    }
}

internal fun onSelectChatAttachmentAction(
    descriptor: SqlAttachmentActionDescriptor,
    chatAttachmentActionDescriptorState: MutableState<SqlAttachmentActionDescriptor?>,
    chatAttachmentMenuDescriptorState: MutableState<SqlAttachmentActionDescriptor?>,
) {
    // Keeps the chosen descriptor for the action step and closes the menu in the same call.
    chatAttachmentActionDescriptorState.value = descriptor
    chatAttachmentMenuDescriptorState.value = null
}

internal fun onCopyChatAttachmentCaption(
    context: Context,
    descriptor: SqlAttachmentActionDescriptor,
    chatAttachmentMenuDescriptorState: MutableState<SqlAttachmentActionDescriptor?>,
) {
    // The first non-null value wins. Example: caption null, displayText "Hi" copies "Hi". If all
    // three are null, an empty string is copied.
    val caption = descriptor.payload.caption
        ?: descriptor.payload.displayText
        ?: descriptor.payload.presentationFileName
        ?: ""
    // "AlneMex" is only the clip label; the toast confirms the copy.
    copyTextToClipboard(context, "AlneMex", caption, alnemexText("Kopiert."))
    chatAttachmentMenuDescriptorState.value = null
}

internal fun onOpenChatAttachment(
    openAttachment: (ChatAttachmentOpenRequest) -> Unit,
    message: MessageEntity,
    descriptor: SqlAttachmentActionDescriptor,
    chatAttachmentMenuDescriptorState: MutableState<SqlAttachmentActionDescriptor?>,
) {
    // The request pairs the message with the descriptor's presentation; the menu is closed after
    // handing it off.
    openAttachment(ChatAttachmentOpenRequest(message, descriptor.presentation))
    chatAttachmentMenuDescriptorState.value = null
}

internal fun shareToConversation(
    selectConversation: (String) -> Unit,
    setChatComposeDraft: (String) -> Unit,
    selectTab: (AppTab) -> Unit,
    conversation: ConversationEntity,
    share: AlneMexExternalShare,
) {
    // Navigation runs first, whether or not any attachment is usable: select the chat, set the
    // draft, switch to the Chats tab.
    selectConversation(conversation.id)
    // A null share text becomes an empty draft.
    setChatComposeDraft(share.text ?: "")
    selectTab(AppTab.Chats)
    // Items whose URI cannot be parsed are skipped.
    val uris = share.items.mapNotNull { item ->
        runCatching { Uri.parse(item.uriString) }.getOrNull()
    }
    // Every branch ends with consume() then completeShare(). Only the sender path defers them.
    if (uris.isNotEmpty()) {
        // The bridge's sender is read once into a local, so the null check and the call use the
        // same value.
        val attachmentSender = AlneMexExternalShareBridge.attachmentSender
        if (attachmentSender != null) {
            // The caption snapshot uses the same text as the draft. The trailing lambda runs
            // consume and completeShare only when the sender invokes it.
            attachmentSender(
                conversation,
                uris,
                ChatAttachmentCaptionSnapshot(share.text ?: ""),
            ) {
                AlneMexExternalShareBridge.consume()
                AlneMexExternalShareBridge.completeShare()
            }
        } else {
            // No sender is registered, so the parsed URIs are dropped and the share is finished at
            // once.
            AlneMexExternalShareBridge.consume()
            AlneMexExternalShareBridge.completeShare()
        }
    } else {
        // No item parsed, so only the text draft carries the share.
        AlneMexExternalShareBridge.consume()
        AlneMexExternalShareBridge.completeShare()
    }
}

/** Puts text on the clipboard under the label and shows the message. */
private fun copyTextToClipboard(context: Context, label: String, text: String, message: String) {
    // getSystemService can return null; the safe call then skips setting the clip.
    context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText(label, text))
    // The toast is shown either way, whether or not the clip was set.
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}
