/*
 * Renders one open group conversation and keeps its list in step with new, older, own-sent and
 * jumped-to messages. GroupConversationDetail derives lookup maps from the messages, participants
 * and contacts. Its scrolling effects share followBottom and the navigation states. One LazyColumn
 * holds the join requests, the message rows, the pending uploads and a bottom spacer, so every row
 * index is offset by the number of join requests. Rows come from groupTimelinePreparedRows, which
 * folds edits and deletes into their targets, and quotes come from groupReplyPreviews. The dialog
 * state string is shared with GroupConversationDialogs, which shows at most one named dialog plus
 * the language picker and the avatar editor.
 */
package com.alnemex.android.ui.wallet

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Surface
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.window.Dialog
import com.alnemex.android.chat.TranslationLanguageCatalog
import com.alnemex.android.db.SyncStateRepository
import com.alnemex.android.groups.GroupNotificationPreferencesStore
import com.alnemex.android.profile.AlneMexProfileStore
import com.alnemex.android.ui.theme.AlneMexGlassElevated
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
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import com.alnemex.android.push.AlneMexForegroundChatState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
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
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import com.alnemex.android.groups.GroupsFastFeedJoinRequestSummary
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.profile.KnsProfileInfo
import com.alnemex.android.protocol.AlneMexChatPayload
import com.alnemex.android.protocol.AlneMexGroupsV2JoinAdmissionMode
import com.alnemex.android.wallet.WalletSummary

/**
 * One group conversation, as [ChatsTabGroupDetailContent] hands it over: the header (picture and
 * title open the settings; invite; leave or rejoin), a pending invite's accept and decline, the join
 * requests ([GroupJoinRequestItemContent]), the timeline's rows ([GroupMessageRowContent], with reply,
 * react, translate, edit and delete for everyone), and the composer (text, attachments, voice) whose
 * trailing slot is [GroupComposerBarRowContent].
 */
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
    // Older pages are kept per group: the remember key drops them when another group opens. The
    // state is handed to the older-history collector and to each row.
    val olderMessages = remember(conversation.groupId) { mutableStateOf(emptyList<GroupMessageEntity>()) }
    // Older pages are merged with the current messages and sorted by creation time, with the id
    // breaking ties. For example, two messages both at 1000 ms with ids 7 and 5 are ordered 5,
    // then 7.
    val timeline = remember(messages, olderMessages.value) { (olderMessages.value + messages).sortedWith(compareBy<GroupMessageEntity> { it.createdAtMillis }.thenBy { it.id }) }
    val listState = rememberLazyListState()
    val database = remember { AlneMexDatabaseProvider.get(context) }
    // The rows are rebuilt only when the merged timeline or the stored presentation snapshot
    // changes.
    val rows = remember(timeline, messagePresentationState.metadataSnapshot) {
        groupTimelinePreparedRows(timeline, messagePresentationState.metadataSnapshot)
    }
    // Reactions come from the same snapshot's render rows, grouped by the message they target.
    val reactions = remember(messagePresentationState.metadataSnapshot) { sqlReactionModelsByTarget(messagePresentationState.metadataSnapshot.renderRows) }
    // Each message is indexed under every normalised target id it carries, which are its group
    // message id and its transaction id. Because toMap keeps the last value for a repeated key, a
    // later timeline message wins when two share an id.
    val messagesByTargetId = remember(timeline) { timeline.flatMap { message -> groupTargetIds(message).map { it to message } }.toMap() }
    val replyPreviews = remember(rows, messagesByTargetId) { groupReplyPreviews(rows, messagesByTargetId, ownAddress) }
    // These are row indexes, not list indexes: anything that scrolls adds joinRequests.size to
    // them.
    val indexByMessageId = remember(rows) { rows.withIndex().associate { (index, row) -> row.message.id to index } }
    // Addresses are trimmed and lowercased here and in the two maps below. Rows build
    // senderAddressKey the same way, so lookups ignore case and stray spaces.
    val contactsByAddress = remember(contacts) { contacts.associateBy { it.address.trim().lowercase() } }
    // Only contacts whose connection kind is Connected count as accepted; this decides which
    // senders are shown as contacts.
    val acceptedContacts = remember(contacts) { contacts.filter { it.connectionKind == ContactConnectionKind.Connected }.map { it.address.trim().lowercase() }.toSet() }
    val participantsByAddress = remember(participants) { participants.associateBy { it.address.trim().lowercase() } }
    val joinedAddresses = remember(participants) { participants.map { it.address.trim().lowercase() }.toSet() }
    // Keyed by message id. It is filled by the voice playback bridge callback registered further
    // down and passed into every row.
    val attachmentStates = remember { mutableStateOf(emptyMap<Long, AttachmentBubbleState>()) }
    // While true, a growing row count scrolls to the newest row. A quote jump or a notification
    // jump sets it to false, and an own send sets it back to true.
    val followBottom = remember { mutableStateOf(true) }
    val navigationTarget = remember { mutableStateOf<Long?>(null) }
    // The generation is bumped on every navigation request, so the scroll effect reruns even when
    // the same message is targeted twice in a row.
    val navigationGeneration = remember { mutableStateOf(0) }
    val highlighted = remember { mutableStateOf<Long?>(null) }
    // A mutable holder whose element starts as a no-op. Calling it before a row replaces the
    // element does nothing.
    val saveForFullscreen = remember { Ref.ObjectRef<(GroupMessageEntity, TimelinePayloadPresentationEntity) -> Unit>().apply { element = { _, _ -> } } }
    val actionTarget = remember { mutableStateOf<GroupMessageEntity?>(null) }
    // The group's conversation key ("group:<id>"), under which its drafts, uploads and voice notes run.
    val ownerKey = ChatComposerAttachmentDraftRuntime.groupOwnerKey(conversation.groupId)
    // Keyed by upload id, it is handed to the upload bubble so its entries survive recompositions
    // of this screen.
    val uploadTrace = remember { mutableStateMapOf<String, String>() }
    // The revision is only read as a remember key, so the handed-off set is recomputed whenever
    // the handoff registry changes.
    val handoffRevision by ChatMediaUploadHandoffRegistry.revision.collectAsState()
    // This group's uploads that are not yet Completed, matched by the group owner key and
    // recomputed on every composition.
    val groupUploads = activeUploads.filter { it.conversationId == ownerKey && it.phase != ChatUploadPhase.Completed }
    // The ids of uploads whose message already has a stored row. They are taken from the snapshot,
    // the timeline and the registry's handoff entries for this owner.
    val handedOffUploadIds = remember(groupUploads, messagePresentationState.metadataSnapshot, timeline, handoffRevision) {
        GroupUploadHandoffPreparedIndex.from(messagePresentationState.metadataSnapshot, timeline, conversation.groupId)
            .readyUploadIds(groupUploads, ChatMediaUploadHandoffRegistry.snapshot(ownAddress.orEmpty(), ownerKey))
    }
    val drafts by ChatComposerAttachmentDraftRuntime.drafts.collectAsState()
    // This group's attachment drafts, or an empty list when the group has none. Their presence
    // alone enables sending.
    val ownDrafts = drafts[ownerKey].orEmpty()
    val showCameraCaptureDialog = remember { mutableStateOf(false) }
    val returnModeStore = remember { ChatComposerReturnModeStore(context) }
    // The return mode is read from the store once per composition lifetime; later changes go
    // through the state passed to the composer row.
    val returnMode = remember { mutableStateOf(returnModeStore.load()) }
    val showReturnModeMenu = remember { mutableStateOf(false) }
    // A group with no known participants counts as joined. Otherwise the own address must appear,
    // ignoring case, with a state other than "left". With no wallet, only the empty-participants
    // case yields true.
    val isJoined = participants.isEmpty() || participants.any { it.address.equals(ownAddress, ignoreCase = true) && !it.state.equals("left", ignoreCase = true) }
    // Admin rights follow only from being the group's creator, compared with the own address
    // ignoring case.
    val isAdmin = conversation.createdBy.equals(ownAddress, ignoreCase = true)
    val title = conversation.name ?: conversation.groupId
    // Names the open dialog ("settings", "members", "manage" or "invite"), or null for none. The
    // state is shared with GroupConversationDialogs, which clears it on close.
    val dialog = remember { mutableStateOf<String?>(null) }
    // Holds "accept" or "rejoin" while that header action is in flight. It resets to empty
    // whenever the pending invite flag or the joined state changes, which is how a finished action
    // clears it.
    val pendingHeaderAction = remember(conversation.pendingInvite, isJoined) { mutableStateOf("") }

    // New rows are followed while the reader is at the newest (the follow intent is renewed whenever a scroll comes to
    // rest, FollowIntentCollector); shown messages are handed on for the read cursor.
    LaunchedEffect(listState) {
        // The collector is built once per list state with a fresh flag holder and receives every
        // change of isScrollInProgress.
        snapshotFlow { listState.isScrollInProgress }.collect(FollowIntentCollector(Ref.BooleanRef(), listState, GROUP_BOTTOM_SPACER_KEY, followBottom))
    }
    // scrolledToNewest gates loading of older pages; it and the two states below are reset
    // whenever another group opens.
    val scrolledToNewest = remember(conversation.groupId) { mutableStateOf(false) }
    val loadingOlder = remember(conversation.groupId) { mutableStateOf(false) }
    val historyStart = remember(conversation.groupId) { mutableStateOf(false) }
    // Keyed on the row count, so this runs when rows are added or dropped, but not when a row's
    // text changes.
    LaunchedEffect(rows.size) {
        if (rows.isNotEmpty() && ChatBottomAnchorPolicy.shouldFollowBottomMutation(followBottom.value, listState.isScrollInProgress)) {
            // For example, with 2 join requests and 10 rows, this scrolls to list index 2 + 9 =
            // 11, the newest row.
            listState.scrollToItem(joinRequests.size + rows.lastIndex)
        }
        if (rows.isNotEmpty()) scrolledToNewest.value = true
        // Every non-system message of the merged timeline, older pages included, is reported again
        // each time the row count changes.
        onMessagesVisible(timeline.filterNot { it.isSystem })
    }
    // At the first row (below the join requests), the page before the oldest shown message loads, once the newest was
    // scrolled to; the reader's place is kept (rows are keyed, and a reader scrolled up is not followed to the bottom).
    LaunchedEffect(timeline, joinRequests.size) {
        // An index at or below joinRequests.size means that a join request or the first row is on
        // screen. With 3 join requests, index 3 is the first row. The effect restarts when the
        // timeline changes, so the collector always holds the current list.
        snapshotFlow { listState.firstVisibleItemIndex }.filter { it <= joinRequests.size }.collect(
            OlderHistoryFlowCollector(timeline, scrolledToNewest, loadingOlder, historyStart, messages, olderMessages, messages, database, conversation, GroupRepository(database)),
        )
    }
    // An own send (the token it leaves) brings the newest row back into view and is followed from there, once per token.
    LaunchedEffect(ownFreshSendScrollToken, rows.lastOrNull()?.message?.id) {
        val token = ownFreshSendScrollToken ?: return@LaunchedEffect
        // The policy gets the group id, the last handled generation and the newest row's message
        // id, and decides whether this token applies now. Since the effect also reruns when the
        // newest row changes, a token can wait until its message's row appears.
        if (!GroupOwnSendScrollPolicy.shouldHandle(token, conversation.groupId, handledOwnFreshSendScrollGeneration, rows.lastOrNull()?.message?.id)) return@LaunchedEffect
        // Marked first: a scroll cut short (the reader's own) must not leave the token to be followed again.
        onMarkOwnFreshSendScrollHandled(token.generation)
        followBottom.value = true
        // This uses the same index arithmetic as the follow effect: the join request count plus
        // the last row index.
        listState.scrollToItem(joinRequests.size + rows.lastIndex)
    }
    // A notified event (a tapped notification) is scrolled to and marked once it is stored.
    val handledJump = remember(conversation.groupId) { mutableStateOf<String?>(null) }
    LaunchedEffect(jumpTargetMessageId, rows) {
        // The target is normalised like the rows' target ids. Nothing happens when there is no
        // target or when it was already handled for this group.
        val jump = AlneMexReadReceiptPayload.normalizedTargetTxId(jumpTargetMessageId)?.takeIf { it != handledJump.value } ?: return@LaunchedEffect
        // When the row is not there yet, the effect waits: it reruns whenever the rows change.
        val row = rows.firstOrNull { jump in it.targetIds } ?: return@LaunchedEffect
        handledJump.value = jump
        // Following is switched off so that the next row-count change does not pull the list away
        // from the jump target.
        followBottom.value = false
        navigationTarget.value = row.message.id
        // The bump restarts the navigation effect below, which performs the scroll and the
        // highlight.
        navigationGeneration.value += 1
    }
    // The open group counts as the active one (its messages raise no notification) until it closes.
    DisposableEffect(conversation.groupId) {
        AlneMexForegroundChatState.setActiveGroupId(conversation.groupId)
        ActiveGroupReset()
    }
    // Leaving the group stops its voice note; while it is open, its voice notes' fetch and cache states reach the bubbles.
    DisposableEffect(conversation.groupId) { GroupVoicePlaybackDisposer(ownerKey) }
    DisposableEffect(conversation.groupId) {
        // Assigning a new map through += replaces the state value, so rows reading
        // attachmentStates recompose with the new fetch or cache state.
        ChatVoicePlaybackBridge.bindGroupAttachmentState(ownerKey) { id, state -> attachmentStates.value += id to state }
        // The returned disposable is tied to the same owner key that was bound above.
        GroupAttachmentDisposable(ownerKey)
    }
    // A tapped quote scrolls to the quoted message and marks it.
    LaunchedEffect(navigationGeneration.value) {
        // Ids with no row index are ignored. The highlight is set only after the animated scroll
        // finishes.
        navigationTarget.value?.let { id -> indexByMessageId[id]?.let { listState.animateScrollToItem(joinRequests.size + it); highlighted.value = id } }
    }
    // The camera button opens the image picker here.
    LaunchedEffect(showCameraCaptureDialog.value) {
        if (showCameraCaptureDialog.value) {
            // The flag is cleared before the picker opens, so the next camera tap can set it and
            // fire this effect again.
            showCameraCaptureDialog.value = false
            onPickImageAttachment()
        }
    }

    // A drag from the left edge slides the group away and leaves it.
    Column(modifier = modifier.fillMaxWidth().alnemexChatEdgeBackGesture(enabled = true, onBack = onBack)) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = alnemexText("Zurueck")) }
            // The avatar and the title both open the settings dialog.
            Box(Modifier.size(40.dp).clickable { dialog.value = "settings" }) {
                GroupConversationHeaderAvatar(isPublicAlneMexGroupIdForRoute(conversation.groupId), avatarBitmapOverride?.bitmap, avatarEmojiOverride, title)
            }
            Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f).clickable { dialog.value = "settings" })
            // The pending-request badge appears only to the admin, and only when requests exist.
            if (isAdmin && joinRequests.isNotEmpty()) GroupConversationPendingCountBadge(joinRequests.size)()
            if (isJoined) {
                IconButton(onClick = { dialog.value = "invite" }) { Icon(Icons.Filled.QrCode2, contentDescription = alnemexText("Einladen")) }
                TextButton(onClick = { onLeaveGroup(conversation) }) { Text(alnemexText("Verlassen")) }
            } else {
                // The in-flight marker is set before the callback runs, so the button content can
                // reflect it at once.
                TextButton(onClick = { pendingHeaderAction.value = "rejoin"; onRejoinGroup(conversation) }) { GroupConversationRejoinContent(pendingHeaderAction)(this) }
            }
        }
        if (conversation.pendingInvite) {
            Row {
                // Accepting marks "accept" the same way; declining sets no marker.
                TextButton(onClick = { pendingHeaderAction.value = "accept"; onAcceptInvite(conversation) }) { GroupConversationHeaderAction(pendingHeaderAction) }
                TextButton(onClick = { onDeclineInvite(conversation) }) { Text(alnemexText("Ablehnen")) }
            }
        }
        // The accept and reject callbacks bind this conversation, so the item content only passes
        // the request.
        val joinRequestContent = GroupJoinRequestItemContent(joinRequests, { onAcceptJoinRequest(conversation, it) }, { onRejectJoinRequest(conversation, it) })
        LazyColumn(state = listState, modifier = Modifier.weight(1f).fillMaxWidth()) {
            // Join requests occupy the first joinRequests.size list indexes, which is why every
            // scroll into the rows adds that count.
            items(joinRequests.size) { joinRequestContent(this, it) }
            // Row keys come from the message id, so prepending an older page does not change the
            // identity of the rows already shown.
            items(
                rows.size,
                key = GroupItemKeyLookup({ _, row -> groupMessageLazyKey((row as GroupTimelinePreparedRow).message.id) }, rows),
                contentType = GroupItemContentTypeLookup(rows),
            ) { index ->
                val row = rows[index]
                // Outbound rows get the own sender visual and the others get null. Contact status
                // is looked up by the row's normalised sender key.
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
            // The group's uploads still on their way show their progress below the newest row, until their row takes over.
            val uploads = groupUploads.filterNot { it.uploadId in handedOffUploadIds }
            // The upload bubble is shown only while at least one of the group's uploads has not
            // been handed off to its row.
            if (uploads.isNotEmpty()) item { ChatUploadGroupBubble("upload_${conversation.groupId}", uploads, uploadTrace, ContactChatBubbleStyle())() }
            // A fixed key lets the follow-intent collector recognise the end of the list.
            item(key = GROUP_BOTTOM_SPACER_KEY) { GroupComposerTimelineSpacer(8.dp)(this) }
        }
        // When both an edit target and a reply target are set, the edit wins, and its close button
        // cancels the edit.
        val quoted = editTarget ?: replyTarget
        if (quoted != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A payload that fails to parse is shown as raw text, cut to one line.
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
        // Busy state and voice-draft sending both count as busy for the composer state.
        val composerState = buildChatComposerState(
            messageDraft, false, isVoiceRecording, isVoiceRecordingPaused, voiceRecordingDurationMillis,
            hasVoiceDraft, voiceDraftDurationMillis, isBusy || isVoiceDraftSending, isVoiceInputAvailable,
        )
        // Attachment drafts for this group appear above the input and are disabled while busy.
        ChatComposerAttachmentDraftStrip(ownerKey, enabled = !isBusy)
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            IconButton(onClick = onPickFileAttachment, enabled = !isBusy) {
                Icon(Icons.Filled.AttachFile, contentDescription = alnemexText("Anhang hinzufuegen"))
            }
            // Typing is blocked for a group the user is not joined to. The attach button above
            // depends only on isBusy.
            OutlinedTextField(
                value = messageDraft,
                onValueChange = onDraftChanged,
                enabled = isJoined,
                modifier = Modifier.weight(1f),
                placeholder = { Text(alnemexText("Nachricht")) },
            )
            // Sending needs the user to be joined, and either text the composer state accepts or
            // at least one attachment draft.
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
    // Composed after the column, so whichever dialog dialog names appears over the conversation.
    GroupConversationDialogs(
        dialog, conversation, isAdmin, title, avatarBitmapOverride, avatarEmojiOverride, avatarImagePathOverride, participants,
        contacts, contactsByAddress, acceptedContacts, ownAddress.orEmpty(), ownReplySenderVisual, ownSenderDisplayName, knsProfilesByAddress,
        translationPreferences, canToggleTranslation, onTranslationPreferencesChange, onUpdateName, onUpdateGroup, onUpdateInviteMode,
        onRequestParticipantContact, onAddParticipantContact,
    )
}

/** The key of the timeline's last item, the spacer under the newest row. */
private const val GROUP_BOTTOM_SPACER_KEY = "group_bottom_spacer"

/** A group message's payload target ids (its group message id, then its transaction id), normalised. */
private fun groupTargetIds(message: GroupMessageEntity): List<String> =
    listOfNotNull(message.groupMessageId, message.txId).mapNotNull(AlneMexReadReceiptPayload::normalizedTargetTxId).distinct()

/**
 * The timeline's rows: each message with its stored presentation (else its own projection) and the
 * snapshot's pictures. Reactions, edits, deletes and read receipts steer other rows and are no rows themselves: an
 * edit replaces its target's text, a delete for everyone hides its target.
 */
private fun groupTimelinePreparedRows(messages: List<GroupMessageEntity>, snapshot: TimelinePresentationSnapshot): List<GroupTimelinePreparedRow> {
    // Only group-sourced render rows are used, keyed by their source id, which is the message id
    // as a string.
    val models = snapshot.renderRows.filter { it.row.presentation.sourceKind == "group" }.associateBy { it.row.presentation.sourceId }
    // A stored presentation is preferred; a message without one falls back to a projection built
    // from its own entity.
    val presentations = messages.associate { it.id to (models[it.id.toString()]?.row?.presentation ?: it.toTimelineProjectionBundle().presentation) }
    val edited = HashMap<String, String>()
    val deleted = HashSet<String>()
    // Edits and deletes are applied in creation order, so of two edits to the same target the
    // later one wins. Edits with blank text are ignored, and presentations with no normalisable
    // target are skipped.
    presentations.values.sortedBy { it.createdAtMillis }.forEach { presentation ->
        val target = AlneMexReadReceiptPayload.normalizedTargetTxId(presentation.targetTxId) ?: return@forEach
        when (presentation.presentationKind) {
            "edit" -> presentation.editedText?.takeIf { it.isNotBlank() }?.let { edited[target] = it }
            "delete" -> deleted += target
        }
    }
    // Every message keeps its timeline order; only the messages dropped below are left out.
    return messages.mapNotNull { message ->
        val presentation = presentations.getValue(message.id)
        // These are the message's own normalised ids: the group message id, then the transaction
        // id, with nulls and duplicates dropped. Edits, deletes and jumps are matched against
        // them.
        val targetIds = groupTargetIds(message)
        // Read receipts and other internal payloads travel as group messages but are no rows.
        val internal = !message.isSystem && runCatching { AlneMexChatPayload.parse(message.payload).isInternal }.getOrDefault(false)
        // A row is dropped when it is invisible, internal, or when any of its ids was deleted for
        // everyone.
        if (!presentation.visible || internal || targetIds.any { it in deleted }) return@mapNotNull null
        val parsed = toParsedChatPayload(presentation)
        val model = models[message.id.toString()]
        // A reply target is set only when the payload has a reply reference. The text shown is the
        // system event text for system messages. For other messages it is the first edit found
        // under any of the row's ids, then the presentation text, then the parsed text.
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
            displayText = if (message.isSystem) GroupSystemEventPresentation.text(message.payload, message.senderAddress)
            else targetIds.firstNotNullOfOrNull(edited::get) ?: presentation.displayText ?: parsed.displayText,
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
    // A target outside the loaded timeline is null, and the preview then gets -1 as its target
    // message id.
    val target = messagesByTargetId[row.replyTargetId]
    // The quoted sender in the payload wins over the loaded target's sender.
    val sender = payload.quotedSenderAddress ?: target?.senderAddress.orEmpty()
    // A missing own address never matches, so such quotes are titled with the compact address.
    val own = sender.equals(ownAddress, ignoreCase = true)
    // The body prefers the quoted text, then the target's overview text, then the quoted
    // attachment name, and is empty when none of these exists.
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

/**
 * The group's dialogs, one at a time as [dialog] names it: its settings (picture, translation,
 * notifications, members), the picture editor, the translation language, the members and their
 * management, and the invite (code, QR and link, invite mode).
 */
@Composable
private fun GroupConversationDialogs(
    dialog: MutableState<String?>,
    conversation: GroupConversationEntity,
    isAdmin: Boolean,
    title: String,
    avatarBitmap: SqlCompactBitmap?,
    avatarLabel: String?,
    avatarImagePath: String?,
    participants: List<GroupParticipantEntity>,
    contacts: List<ContactEntity>,
    contactsByAddress: Map<String, ContactEntity>,
    acceptedContacts: Set<String>,
    ownAddress: String,
    ownReplySenderVisual: ChatReplySenderVisual,
    ownSenderDisplayName: String,
    knsProfilesByAddress: Map<String, KnsProfileInfo>,
    translationPreferences: GroupTranslationPreferences,
    canUseGroupTranslation: Boolean,
    onTranslationPreferencesChange: (GroupTranslationPreferences) -> Unit,
    onUpdateAvatar: (String, String) -> Unit,
    onUpdateMembers: (GroupConversationEntity, List<String>) -> Unit,
    onUpdateInviteMode: (GroupConversationEntity, AlneMexGroupsV2JoinAdmissionMode, (String, String) -> Unit) -> Unit,
    onRequestParticipantContact: (GroupParticipantEntity) -> Unit,
    onOpenScanner: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Closing any named dialog just clears the shared state.
    val close = { dialog.value = null }
    val showLanguagePicker = remember { mutableStateOf(false) }
    val showAvatarEditor = remember { mutableStateOf(false) }
    val notificationStore = remember { GroupNotificationPreferencesStore(context) }
    // Read once per group, then owned by the settings dialog, which passes it on along with the
    // store.
    val notificationsEnabled = remember(conversation.groupId) { mutableStateOf(notificationStore.isEnabled(conversation.groupId)) }
    // Members who left or were removed appear neither in the member count, the member list nor the
    // manage list.
    val active = participants.filterNot { it.state.equals("left", ignoreCase = true) || it.state.equals("removed", ignoreCase = true) }
    // Only one branch composes at a time; any other value, null included, shows none of the four.
    when (dialog.value) {
        "settings" -> Dialog(onDismissRequest = close) {
            Surface(color = AlneMexGlassElevated) {
                // The member count passed here is the number of active members; the members action
                // switches straight to the members dialog.
                GroupSettingsDialogContent(
                    conversation, isAdmin, active.size, true, title, 560.dp, conversation.createdBy?.let(::compactAddress), avatarBitmap,
                    avatarLabel, canUseGroupTranslation, translationPreferences, onTranslationPreferencesChange, showLanguagePicker,
                    showAvatarEditor, notificationsEnabled, notificationStore, LocalHapticFeedback.current, scope, context, close,
                    { dialog.value = "members" },
                )
            }
        }
        "members" -> Dialog(onDismissRequest = close) {
            Surface(color = AlneMexGlassElevated) {
                // The trailing lambda moves on to the manage dialog.
                GroupMembersListDialogBody(
                    active, contactsByAddress, ownAddress, ownReplySenderVisual, emptyMap(), knsProfilesByAddress, acceptedContacts,
                    ownSenderDisplayName, onRequestParticipantContact, close, remember { mutableStateOf(null) }, isAdmin,
                ) { dialog.value = "manage" }
            }
        }
        "manage" -> Dialog(onDismissRequest = close) {
            // The members to keep or add: the group's own and the connected contacts.
            val chosen = remember { mutableStateOf(active.map { it.address.lowercase() }) }
            Surface(color = AlneMexGlassElevated) {
                // Candidates are deduplicated ignoring case, and the own address is left out. The
                // selection starts as the active members' lowercased addresses.
                Column(Modifier.padding(16.dp)) {
                    (active.map { it.address } + contacts.filter { it.connectionKind == ContactConnectionKind.Connected }.map { it.address })
                        .distinctBy { it.lowercase() }.filterNot { it.equals(ownAddress, ignoreCase = true) }.forEach { address ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Selection is compared in lowercase, so a contact and a member
                                // that differ only in case share one checkbox.
                                val selected = address.lowercase() in chosen.value
                                // The own address is handed to the toggle together with the
                                // current selection.
                                Checkbox(selected, { ToggleMemberSelection(selected, address.lowercase(), ownAddress.lowercase(), chosen)() })
                                // A contact's display name is preferred; other addresses are shown
                                // compact.
                                Text(contactsByAddress[address.lowercase()]?.chatPrimaryDisplayName() ?: compactAddress(address))
                            }
                        }
                    // The chosen list of lowercased addresses is handed over as the new member
                    // set, and the dialog closes.
                    TextButton(onClick = { onUpdateMembers(conversation, chosen.value); close() }) { Text(alnemexText("Speichern")) }
                }
            }
        }
        "invite" -> Dialog(onDismissRequest = close) {
            val invite = remember { mutableStateOf<String?>(null) }
            val mode = remember { mutableStateOf<String?>(null) }
            val database = remember { AlneMexDatabaseProvider.get(context) }
            // The same load is run when the dialog opens and when the dialog's refresh is used. It
            // fills the invite and mode states.
            val load = { scope.launch { loadGroupInviteState(SyncStateRepository(database), database, conversation, invite, mode) } }
            LaunchedEffect(conversation.groupId) { load() }
            Surface(color = AlneMexGlassElevated) {
                GroupInviteDialogContent(
                    invite.value, remember(invite.value) { invite.value?.let { createQrBitmap(it) } }, remember { mutableStateOf(null) },
                    LocalHapticFeedback.current, remember { mutableStateOf(false) }, remember { mutableStateOf(null) }, scope, conversation, title,
                    context, { load() }, close, mode.value ?: AlneMexGroupsV2JoinAdmissionMode.OpenLink.wireValue,
                    { newMode, onResult ->
                        onUpdateInviteMode(conversation, newMode) { link, published ->
                            if (link.isNotBlank()) invite.value = link
                            // Only non-blank results replace the shown link or mode.
                            if (published.isNotBlank()) mode.value = published
                            // The change counts as successful when either the link or the
                            // published mode came back non-blank.
                            onResult(link.isNotBlank() || published.isNotBlank())
                        }
                    },
                    onOpenScanner,
                )()
            }
        }
    }
    // The language picker is independent of the dialog state and can open over the settings
    // dialog.
    if (showLanguagePicker.value) Dialog(onDismissRequest = { showLanguagePicker.value = false }) {
        val query = remember { mutableStateOf("") }
        Surface(color = AlneMexGlassElevated) {
            GroupTranslationLanguagePickerContent(
                TranslationLanguageCatalog.options.filter { query.value.isBlank() || it.toString().contains(query.value, ignoreCase = true) },
                translationPreferences.targetLanguageCode.orEmpty(), query,
            ) { code ->
                onTranslationPreferencesChange(translationPreferences.copy(targetLanguageCode = code))
                // Picking a language saves it into a copy of the preferences and closes the
                // picker.
                showLanguagePicker.value = false
            }
        }
    }
    // The avatar editor is likewise opened by the settings dialog through its own flag.
    if (showAvatarEditor.value) GroupAvatarEditor(avatarLabel, avatarImagePath, showAvatarEditor, onUpdateAvatar)
}

/**
 * The group picture: an emoji, or an image picked and placed in the avatar editor and saved through
 * [GroupAvatarSaveAction]; saving publishes it to the group.
 */
@Composable
private fun GroupAvatarEditor(
    avatarLabel: String?,
    avatarImagePath: String?,
    showAvatarEditor: MutableState<Boolean>,
    onUpdateAvatar: (String, String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The emoji and image path start from the current values, once per editor opening.
    val emoji = remember { mutableStateOf(avatarLabel.orEmpty()) }
    val imagePath = remember { mutableStateOf(avatarImagePath.orEmpty()) }
    val isDirty = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("") }
    val picked = remember { mutableStateOf<Uri?>(null) }
    val cropShown = remember { mutableStateOf(true) }
    val bitmap = remember { mutableStateOf<Bitmap?>(null) }
    // The picked URI is stored even when decoding fails; the bitmap is then null.
    val imageLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        picked.value = uri
        // A cancelled pick (null URI), a stream that cannot be opened, or undecodable data all
        // leave the bitmap null.
        bitmap.value = uri?.let { runCatching { context.contentResolver.openInputStream(it)?.use(BitmapFactory::decodeStream) }.getOrNull() }
    }
    Dialog(onDismissRequest = { showAvatarEditor.value = false }) {
        Surface(color = AlneMexGlassElevated) {
            Column(Modifier.padding(16.dp)) {
                // The emoji is cut to 8 UTF-16 chars; an emoji made of a surrogate pair already
                // uses 2 of them.
                OutlinedTextField(value = emoji.value, onValueChange = { emoji.value = it.take(8); isDirty.value = true }, label = { Text(alnemexText("Emoji")) })
                TextButton(onClick = { imageLauncher.launch("image/*") }) { Text(alnemexText("Bild waehlen")) }
                if (status.value.isNotEmpty()) Text(status.value)
                // An image path is sent only when the emoji is blank, so an emoji wins. For
                // example, "🙂" with a saved image sends the emoji and an empty path.
                TextButton(onClick = {
                    onUpdateAvatar(emoji.value, imagePath.value.takeIf { emoji.value.isBlank() }.orEmpty())
                    showAvatarEditor.value = false
                }) { Text(alnemexText("Speichern")) }
            }
        }
    }
    // The crop dialog appears as soon as an image is picked, and dismissing it clears the pick.
    picked.value?.let { uri ->
        val zoom = remember { mutableStateOf(1f) }
        // Zoom starts at 1 and both offsets start at 0 for each pick.
        val offsetX = remember { mutableStateOf(0f) }
        val offsetY = remember { mutableStateOf(0f) }
        Dialog(onDismissRequest = { picked.value = null }) {
            Surface(color = AlneMexGlassElevated) {
                ProfileAvatarImageEditorDialogContent(zoom, offsetX, offsetY, bitmap, { picked.value = null }) { z, x, y ->
                    scope.launch {
                        // The save runs in a coroutine with the chosen zoom and offsets, and it
                        // receives the editor's states to update.
                        GroupAvatarSaveAction(AlneMexProfileStore(context), uri, z, x, y, imagePath, emoji, isDirty, status, cropShown, picked)(this)
                    }
                }()
            }
        }
    }
}
