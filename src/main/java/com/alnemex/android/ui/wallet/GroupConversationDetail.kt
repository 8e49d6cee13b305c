package com.alnemex.android.ui.wallet

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.alnemex.android.chat.ChatComposerReturnModeStore
import com.alnemex.android.chat.ChatTranslationPresentation
import com.alnemex.android.chat.GroupReadCursor
import com.alnemex.android.chat.GroupTranslationPreferences
import com.alnemex.android.db.ContactEntity
import com.alnemex.android.db.ContactRequestEntity
import com.alnemex.android.db.GroupConversationEntity
import com.alnemex.android.db.GroupMessageEntity
import com.alnemex.android.db.GroupParticipantEntity
import com.alnemex.android.db.ProfileAvatarPresentationRenderModel
import com.alnemex.android.db.SqlCompactBitmap
import com.alnemex.android.groups.GroupsFastFeedJoinRequestSummary
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.profile.KnsProfileInfo
import com.alnemex.android.protocol.AlneMexChatPayload
import com.alnemex.android.protocol.AlneMexGroupsV2JoinAdmissionMode
import com.alnemex.android.wallet.WalletSummary

/**
 * One group conversation, as [ChatsTabGroupDetailContent] hands it over: the header with leave or
 * rejoin, a pending invite's accept and decline, the join requests, the timeline with its reply,
 * react, edit and delete actions, and the composer (text, attachments, voice) whose trailing slot
 * is [GroupComposerBarRowContent].
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun GroupConversationDetail(
    modifier: Modifier,
    conversation: GroupConversationEntity,
    readCursor: GroupReadCursor,
    avatarEmojiOverride: String?,
    avatarImagePathOverride: String?,
    avatarBitmapOverride: SqlCompactBitmap?,
    ownWallet: WalletSummary?,
    contacts: List<ContactEntity>,
    contactRequests: List<ContactRequestEntity>,
    knsProfilesByAddress: Map<String, KnsProfileInfo>,
    remoteAvatarsByAddress: Map<String, ProfileAvatarPresentationRenderModel>,
    ownReplySenderVisual: ChatReplySenderVisual,
    ownSenderDisplayName: String,
    participants: List<GroupParticipantEntity>,
    messages: List<GroupMessageEntity>,
    messagePresentationState: StableTimelinePresentationState,
    mediaArchivePresentationState: StableTimelinePresentationState,
    messagePresentationReady: Boolean,
    jumpTargetMessageId: String?,
    ownFreshSendScrollToken: GroupOwnSendScrollToken?,
    handledOwnFreshSendScrollGeneration: Long,
    onMarkOwnFreshSendScrollHandled: (Long) -> Unit,
    joinRequests: List<GroupsFastFeedJoinRequestSummary>,
    activeUploads: List<ChatUploadProgressModel>,
    messageDraft: String,
    replyTarget: GroupMessageEntity?,
    editTarget: GroupMessageEntity?,
    isVoiceRecording: Boolean,
    isVoiceRecordingPaused: Boolean,
    voiceRecordingDurationMillis: Int,
    hasVoiceDraft: Boolean,
    voiceDraftDurationMillis: Int,
    voiceDraftWaveformBars: List<Float>,
    isVoiceDraftSending: Boolean,
    isVoiceInputAvailable: Boolean,
    isBusy: Boolean,
    onUpdateName: (String, String) -> Unit,
    onBack: () -> Unit,
    onDraftChanged: (String) -> Unit,
    onSend: () -> Unit,
    onMessagesVisible: (List<GroupMessageEntity>) -> Unit,
    onMessageReadReceipt: (GroupMessageEntity) -> Unit,
    onReply: (GroupMessageEntity) -> Unit,
    onReact: (GroupMessageEntity) -> Unit,
    onCancelReply: () -> Unit,
    onEdit: (GroupMessageEntity) -> Unit,
    onCancelEdit: () -> Unit,
    onDeleteForEveryone: (GroupMessageEntity) -> Unit,
    translationPresentations: Map<Long, ChatTranslationPresentation>,
    translationPreferences: GroupTranslationPreferences,
    canToggleTranslation: Boolean,
    onTranslationPreferencesChange: (GroupTranslationPreferences) -> Unit,
    onTranslateMessage: (GroupMessageEntity) -> Unit,
    onPickImageAttachment: () -> Unit,
    onPickFileAttachment: () -> Unit,
    onToggleVoiceRecording: () -> Unit,
    onPlayVoiceDraftPreview: () -> Unit,
    onDiscardVoiceDraft: () -> Unit,
    voicePlaybackState: VoicePlaybackState,
    onCycleVoicePlaybackSpeed: () -> Unit,
    onOpenVisualAttachment: (GroupMediaViewerRequest) -> Unit,
    onUpdateGroup: (GroupConversationEntity, List<String>) -> Unit,
    onUpdateInviteMode: (GroupConversationEntity, AlneMexGroupsV2JoinAdmissionMode, (String, String) -> Unit) -> Unit,
    onRefreshJoinRequests: (GroupConversationEntity) -> Unit,
    onAcceptJoinRequest: (GroupConversationEntity, GroupsFastFeedJoinRequestSummary) -> Unit,
    onRejectJoinRequest: (GroupConversationEntity, GroupsFastFeedJoinRequestSummary) -> Unit,
    onAcceptInvite: (GroupConversationEntity) -> Unit,
    onDeclineInvite: (GroupConversationEntity) -> Unit,
    onLeaveGroup: (GroupConversationEntity) -> Unit,
    onRejoinGroup: (GroupConversationEntity) -> Unit,
    onRequestParticipantContact: (GroupParticipantEntity) -> Unit,
    onAddParticipantContact: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val ownAddress = ownWallet?.address
    val timeline = remember(messages) { messages.sortedWith(compareBy<GroupMessageEntity> { it.createdAtMillis }.thenBy { it.id }) }
    val listState = rememberLazyListState()
    val actionTarget = remember { mutableStateOf<GroupMessageEntity?>(null) }
    val ownerKey = ChatComposerAttachmentDraftRuntime.groupOwnerKey(conversation.groupId)
    val drafts by ChatComposerAttachmentDraftRuntime.drafts.collectAsState()
    val ownDrafts = drafts[ownerKey].orEmpty()
    val showCameraCaptureDialog = remember { mutableStateOf(false) }
    val returnModeStore = remember { ChatComposerReturnModeStore(context) }
    val returnMode = remember { mutableStateOf(returnModeStore.load()) }
    val showReturnModeMenu = remember { mutableStateOf(false) }
    val isJoined = participants.any { it.address.equals(ownAddress, ignoreCase = true) } || participants.isEmpty()

    // The newest message stays in view; shown messages are handed on for the read cursor.
    LaunchedEffect(timeline.size) {
        if (timeline.isNotEmpty()) listState.scrollToItem(timeline.lastIndex)
        onMessagesVisible(timeline.filterNot { it.isSystem })
    }
    // The camera button opens the image picker here.
    LaunchedEffect(showCameraCaptureDialog.value) {
        if (showCameraCaptureDialog.value) {
            showCameraCaptureDialog.value = false
            onPickImageAttachment()
        }
    }

    Column(modifier = modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = alnemexText("Zurueck")) }
            Text(
                listOfNotNull(avatarEmojiOverride, conversation.name ?: conversation.groupId).joinToString(" "),
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.weight(1f),
            )
            if (isJoined) {
                TextButton(onClick = { onLeaveGroup(conversation) }) { Text(alnemexText("Verlassen")) }
            } else {
                TextButton(onClick = { onRejoinGroup(conversation) }) { Text(alnemexText("Wieder beitreten")) }
            }
        }
        if (conversation.pendingInvite) {
            Row {
                TextButton(onClick = { onAcceptInvite(conversation) }) { Text(alnemexText("Einladung annehmen")) }
                TextButton(onClick = { onDeclineInvite(conversation) }) { Text(alnemexText("Ablehnen")) }
            }
        }
        joinRequests.forEach { request ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(request.toString(), modifier = Modifier.weight(1f), maxLines = 1)
                TextButton(onClick = { onAcceptJoinRequest(conversation, request) }) { Text(alnemexText("Annehmen")) }
                TextButton(onClick = { onRejectJoinRequest(conversation, request) }) { Text(alnemexText("Ablehnen")) }
            }
        }
        LazyColumn(state = listState, modifier = Modifier.weight(1f).fillMaxWidth()) {
            items(timeline, key = { it.id }) { message ->
                val parsed = remember(message.payload) { runCatching { AlneMexChatPayload.parse(message.payload) }.getOrNull() }
                val outbound = message.direction.equals("outbound", ignoreCase = true)
                Box(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
                        .combinedClickable(onClick = {}, onLongClick = { actionTarget.value = message }),
                    contentAlignment = if (outbound) Alignment.CenterEnd else Alignment.CenterStart,
                ) {
                    Column {
                        if (!outbound) Text(message.senderAddress.takeLast(8), style = MaterialTheme.typography.labelSmall)
                        Text(translationPresentations[message.id]?.translatedText ?: parsed?.displayText ?: message.payload)
                    }
                    DropdownMenu(expanded = actionTarget.value?.id == message.id, onDismissRequest = { actionTarget.value = null }) {
                        val close = { actionTarget.value = null }
                        DropdownMenuItem(text = { Text(alnemexText("Antworten")) }, onClick = { close(); onReply(message) })
                        DropdownMenuItem(text = { Text(alnemexText("Reagieren")) }, onClick = { close(); onReact(message) })
                        if (canToggleTranslation && !outbound) {
                            DropdownMenuItem(text = { Text(alnemexText("Uebersetzen")) }, onClick = { close(); onTranslateMessage(message) })
                        }
                        if (outbound) {
                            DropdownMenuItem(text = { Text(alnemexText("Bearbeiten")) }, onClick = { close(); onEdit(message) })
                            DropdownMenuItem(text = { Text(alnemexText("Fuer alle loeschen")) }, onClick = { close(); onDeleteForEveryone(message) })
                        }
                    }
                }
            }
            item { GroupComposerTimelineSpacer(8.dp)(this) }
        }
        val quoted = editTarget ?: replyTarget
        if (quoted != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                val quotedText = runCatching { AlneMexChatPayload.parse(quoted.payload).displayText }.getOrDefault(quoted.payload)
                Text(alnemexText(if (editTarget != null) "Bearbeiten" else "Antworten") + ": " + quotedText, modifier = Modifier.weight(1f), maxLines = 1)
                IconButton(onClick = if (editTarget != null) onCancelEdit else onCancelReply) {
                    Icon(Icons.Filled.Close, contentDescription = alnemexText("Abbrechen"))
                }
            }
        }
        if (hasVoiceDraft) {
            Row {
                TextButton(onClick = onPlayVoiceDraftPreview) { Text(alnemexText("Anhoeren")) }
                TextButton(onClick = onDiscardVoiceDraft) { Text(alnemexText("Verwerfen")) }
            }
        }
        val composerState = buildChatComposerState(
            messageDraft, false, isVoiceRecording, isVoiceRecordingPaused, voiceRecordingDurationMillis,
            hasVoiceDraft, voiceDraftDurationMillis, isBusy || isVoiceDraftSending, isVoiceInputAvailable,
        )
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            IconButton(onClick = onPickFileAttachment, enabled = !isBusy) {
                Icon(Icons.Filled.AttachFile, contentDescription = alnemexText("Anhang hinzufuegen"))
            }
            OutlinedTextField(
                value = messageDraft,
                onValueChange = onDraftChanged,
                enabled = isJoined,
                modifier = Modifier.weight(1f),
                placeholder = { Text(alnemexText("Nachricht")) },
            )
            GroupComposerBarRowContent(
                canPickAttachments = !isBusy && isJoined,
                showCameraCaptureDialog = showCameraCaptureDialog,
                attachmentVoiceRecordingDraft = null,
                hasAttachmentDrafts = ownDrafts.isNotEmpty(),
                attachmentDraftsReady = true,
                draft = messageDraft,
                editPreview = null,
                composerState = composerState,
                onToggleVoiceRecording = onToggleVoiceRecording,
                canSend = isJoined && (composerState.canSendText || ownDrafts.isNotEmpty()),
                attachmentSendScope = scope,
                attachmentDraftOwnerKey = ownerKey,
                replyPreview = null,
                isVoiceRecording = isVoiceRecording,
                hasVoiceDraft = hasVoiceDraft,
                onPlainTextSendStarted = {},
                onSend = onSend,
                context = context,
                returnModeStore = returnModeStore,
                showReturnModeMenu = showReturnModeMenu,
                returnMode = returnMode,
            )(this)
        }
    }
}
