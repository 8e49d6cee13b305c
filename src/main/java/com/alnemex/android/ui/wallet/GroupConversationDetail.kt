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
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.ContactConnectionKind
import com.alnemex.android.db.GroupRepository
import com.alnemex.android.db.RemoteGroupVisualSqlMaterializer
import com.alnemex.android.db.TimelinePayloadPresentationEntity
import com.alnemex.android.db.TimelinePresentationSnapshot
import com.alnemex.android.db.toParsedChatPayload
import com.alnemex.android.db.toTimelineProjectionBundle
import com.alnemex.android.protocol.AlneMexReadReceiptPayload
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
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
    val database = remember { AlneMexDatabaseProvider.get(context) }
    val rows = remember(timeline, messagePresentationState.metadataSnapshot) {
        groupTimelinePreparedRows(timeline, messagePresentationState.metadataSnapshot)
    }
    val reactions = remember(messagePresentationState.metadataSnapshot) { sqlReactionModelsByTarget(messagePresentationState.metadataSnapshot.renderRows) }
    val messagesByTargetId = remember(timeline) { timeline.flatMap { message -> groupTargetIds(message).map { it to message } }.toMap() }
    val replyPreviews = remember(rows, messagesByTargetId) { groupReplyPreviews(rows, messagesByTargetId, ownAddress) }
    val indexByMessageId = remember(rows) { rows.withIndex().associate { (index, row) -> row.message.id to index } }
    val contactsByAddress = remember(contacts) { contacts.associateBy { it.address.trim().lowercase() } }
    val acceptedContacts = remember(contacts) { contacts.filter { it.connectionKind == ContactConnectionKind.Connected }.map { it.address.trim().lowercase() }.toSet() }
    val participantsByAddress = remember(participants) { participants.associateBy { it.address.trim().lowercase() } }
    val joinedAddresses = remember(participants) { participants.map { it.address.trim().lowercase() }.toSet() }
    val attachmentStates = remember { mutableStateOf(emptyMap<Long, AttachmentBubbleState>()) }
    val followBottom = remember { mutableStateOf(true) }
    val navigationTarget = remember { mutableStateOf<Long?>(null) }
    val navigationGeneration = remember { mutableStateOf(0) }
    val highlighted = remember { mutableStateOf<Long?>(null) }
    val olderMessages = remember(conversation.groupId) { mutableStateOf(emptyList<GroupMessageEntity>()) }
    val saveForFullscreen = remember { Ref.ObjectRef<(GroupMessageEntity, TimelinePayloadPresentationEntity) -> Unit>().apply { element = { _, _ -> } } }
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
    LaunchedEffect(rows.size) {
        if (rows.isNotEmpty() && followBottom.value) listState.scrollToItem(rows.lastIndex)
        onMessagesVisible(timeline.filterNot { it.isSystem })
    }
    // A tapped quote scrolls to the quoted message and marks it.
    LaunchedEffect(navigationGeneration.value) {
        navigationTarget.value?.let { id -> indexByMessageId[id]?.let { listState.animateScrollToItem(it); highlighted.value = id } }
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
            items(
                rows.size,
                key = GroupItemKeyLookup({ _, row -> groupMessageLazyKey((row as GroupTimelinePreparedRow).message.id) }, rows),
                contentType = GroupItemContentTypeLookup(rows),
            ) { index ->
                val row = rows[index]
                GroupMessageRowContent(
                    row, row.message, row, reactions, emptyMap(), joinedAddresses, replyPreviews, contactsByAddress,
                    row.senderAddressKey, knsProfilesByAddress, ownReplySenderVisual.takeIf { row.isOutbound }, ownSenderDisplayName,
                    participantsByAddress, attachmentStates.value, translationPresentations, canToggleTranslation, onTranslateMessage,
                    row.senderAddressKey in acceptedContacts, ownAddress, onRequestParticipantContact,
                    { sourceId, revision -> scope.launch { materializeRemoteGroupVisualSource(RemoteGroupVisualSqlMaterializer(database), sourceId, revision) } },
                    scope, database, attachmentStates, context.applicationContext, context, voicePlaybackState, emptyList(),
                    onReply, onReact, onEdit, onDeleteForEveryone, followBottom, indexByMessageId, navigationTarget, navigationGeneration,
                    messagesByTargetId, remember(database) { GroupRepository(database) }, conversation, olderMessages, emptyMap(),
                    highlighted, row.isOutbound, onOpenVisualAttachment, saveForFullscreen,
                )()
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

/** A group message's payload target ids (its group message id, then its transaction id), normalised. */
private fun groupTargetIds(message: GroupMessageEntity): List<String> =
    listOfNotNull(message.groupMessageId, message.txId).mapNotNull(AlneMexReadReceiptPayload::normalizedTargetTxId).distinct()

/**
 * The timeline's rows: each message with its stored presentation (else its own projection) and the
 * snapshot's pictures. Reactions, edits and deletes steer other rows and are no rows themselves: an
 * edit replaces its target's text, a delete for everyone hides its target.
 */
private fun groupTimelinePreparedRows(messages: List<GroupMessageEntity>, snapshot: TimelinePresentationSnapshot): List<GroupTimelinePreparedRow> {
    val models = snapshot.renderRows.filter { it.row.presentation.sourceKind == "group" }.associateBy { it.row.presentation.sourceId }
    val presentations = messages.associate { it.id to (models[it.id.toString()]?.row?.presentation ?: it.toTimelineProjectionBundle().presentation) }
    val edited = HashMap<String, String>()
    val deleted = HashSet<String>()
    presentations.values.sortedBy { it.createdAtMillis }.forEach { presentation ->
        val target = AlneMexReadReceiptPayload.normalizedTargetTxId(presentation.targetTxId) ?: return@forEach
        when (presentation.presentationKind) {
            "edit" -> presentation.editedText?.takeIf { it.isNotBlank() }?.let { edited[target] = it }
            "delete" -> deleted += target
        }
    }
    return messages.mapNotNull { message ->
        val presentation = presentations.getValue(message.id)
        val targetIds = groupTargetIds(message)
        if (!presentation.visible || targetIds.any { it in deleted }) return@mapNotNull null
        val parsed = toParsedChatPayload(presentation)
        val model = models[message.id.toString()]
        GroupTimelinePreparedRow(
            message = message,
            presentation = presentation,
            parsedPayload = parsed,
            mediaBitmap = model?.mediaBitmap,
            quoteBitmap = model?.quoteBitmap,
            mediaWidthPx = model?.row?.mediaCompactWidth,
            mediaHeightPx = model?.row?.mediaCompactHeight,
            hasExactAttachmentRemoteReference = model?.row?.hasExactAttachmentRemoteReference == true,
            hasExactAttachmentRemoteCredentials = model?.row?.hasExactAttachmentRemoteCredentials == true,
            senderAddressKey = message.senderAddress.trim().lowercase(),
            isOutbound = message.direction.equals("outbound", ignoreCase = true),
            targetIds = targetIds,
            replyTargetId = AlneMexReadReceiptPayload.normalizedTargetTxId(parsed.targetTxId).takeIf { parsed.hasReplyReference },
            contentType = groupTimelineContentType(message, parsed),
            displayText = targetIds.firstNotNullOfOrNull(edited::get) ?: presentation.displayText ?: parsed.displayText,
            linkPreview = presentation.canonicalLinkUrl?.let(::buildChatLinkPreview),
        )
    }
}

/** The quote shown in each reply row, from the quoted fields the reply carries; a tap scrolls to its target. */
private fun groupReplyPreviews(
    rows: List<GroupTimelinePreparedRow>,
    messagesByTargetId: Map<String, GroupMessageEntity>,
    ownAddress: String?,
): Map<Long, ChatReplyPreviewModel> = rows.mapNotNull { row ->
    val payload = row.parsedPayload?.takeIf { row.replyTargetId != null } ?: return@mapNotNull null
    val target = messagesByTargetId[row.replyTargetId]
    val sender = payload.quotedSenderAddress ?: target?.senderAddress.orEmpty()
    val own = sender.equals(ownAddress, ignoreCase = true)
    row.message.id to ChatReplyPreviewModel(
        targetMessageId = target?.id ?: -1L,
        title = if (own) alnemexText("Du") else compactAddress(sender),
        body = payload.quotedText ?: target?.overviewPreviewText ?: payload.quotedAttachmentName.orEmpty(),
        quotedMessageIsOutbound = own,
        senderStableId = sender,
        attachmentKind = payload.quotedAttachmentKind,
        attachmentName = payload.quotedAttachmentName,
        originalCreatedAtMillis = payload.quotedCreatedAtMillis,
        voiceDurationSeconds = payload.quotedDurationSeconds,
    )
}.toMap()
