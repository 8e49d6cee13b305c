/*
 * Renders one direct chat as a Compose screen and builds the lookup data its rows, quotes and
 * dialogs read. The timeline comes from the caller's state until the user scrolls to the top; each
 * growth of the window then re-reads the presentation and messages straight from the database.
 * Those rows go through buildSqlChatTimelineState and then buildSqlFastChatTimelineRows, and the
 * result is indexed by message id for scroll jumps, quotes and dialogs. Effects keyed on row
 * count, highlight and visible messages drive scrolling, paging and read receipts, with one-slot
 * arrays carrying values between effect runs without causing recomposition. ContactSettingsDialog
 * loads the contact's stored preferences and copies a picked wallpaper into app storage before
 * showing the settings content.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.window.Dialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import com.alnemex.android.chat.ChatTranslationSettingsStore
import com.alnemex.android.chat.ContactChatPreferences
import com.alnemex.android.chat.ContactChatPreferencesStore
import com.alnemex.android.chat.ContactChatWallpaperImagePreferences
import com.alnemex.android.chat.ContactCompatibilityOverride
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOf
import androidx.compose.runtime.mutableIntStateOf
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.MessageRepository
import com.alnemex.android.db.TimelinePresentationReadiness
import com.alnemex.android.db.TimelinePresentationRepository
import kotlinx.coroutines.delay
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.alnemex.android.db.MessageEntity
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.protocol.AlneMexChatPayloadKind
import com.alnemex.android.protocol.AlneMexReadReceiptTrigger
import com.alnemex.android.push.AlneMexForegroundChatState
import com.alnemex.android.ui.theme.AlneMexGlassElevated
import com.alnemex.android.ui.theme.AlneMexGraphite
import com.alnemex.android.ui.theme.AlneMexMintGlow
import kotlinx.coroutines.launch

/**
 * One direct conversation: header, the timeline built from the SQL presentation, the quoted reply,
 * and the composer. Long-press actions and reactions open the bubble dialogs; shown inbound
 * messages are reported for read receipts.
 */
@Composable
internal fun ConversationDetail(
    modifier: Modifier,
    state: ConversationDetailState,
    callbacks: ConversationDetailCallbacks,
) {
    // The chat opens over its newest page of rows; scrolling to the top grows the window by a page,
    // and the rows and their presentation are then read over the grown window.
    val context = LocalContext.current
    // Keyed on the conversation id, so opening another chat resets the window to one page. Each
    // growth adds a page: 200, then 400, then 600 rows.
    var timelineMessageWindowSize by remember(state.conversation.id) { mutableIntStateOf(DIRECT_TIMELINE_PAGE_SIZE) }
    // Stays false until the first growth; before that, rows and presentation come only from the
    // caller's state.
    val windowGrown = timelineMessageWindowSize > DIRECT_TIMELINE_PAGE_SIZE
    // A one-slot holder, written at 147 without causing recomposition, that keeps the snapshot
    // last put on screen. It is handed to the grown presentation below, so a newly keyed window
    // starts from what is already visible.
    val shownSnapshot = remember(state.conversation.id) { arrayOf(state.presentationSnapshot) }
    // Re-keyed on the window size, so every growth subscribes again with the larger row limit.
    val grownPresentation = rememberStableTimelinePresentationState(
        remember(state.conversation.id, timelineMessageWindowSize) {
            // emptyFlow emits nothing, so while the window is not grown the presentation state
            // stays on its initial snapshot and the caller's snapshot is used at 147.
            if (!windowGrown) emptyFlow()
            else TimelinePresentationRepository(AlneMexDatabaseProvider.get(context)).observeScope("direct", state.conversation.id, DIRECT_TIMELINE_SOURCE_KINDS, timelineMessageWindowSize)
                // The grown window's pending seed would empty the list: the shown rows stay until its rows are read.
                .filter { it.readiness != TimelinePresentationReadiness.Pending }
        },
        shownSnapshot[0],
    )
    val grownMessages by remember(state.conversation.id, windowGrown) {
        if (!windowGrown) flowOf(null) else MessageRepository(AlneMexDatabaseProvider.get(context)).observeMessages(state.conversation.id)
    }.collectAsState(null)
    // Picks the grown or the caller's snapshot, and also records it as the last shown one for the
    // next re-key.
    val presentationSnapshot = (if (windowGrown) grownPresentation.metadataSnapshot else state.presentationSnapshot).also { shownSnapshot[0] = it }
    val sourceMessages = grownMessages ?: state.messages
    val hasOlderTimelineMessages = presentationSnapshot.renderRows.size >= timelineMessageWindowSize
    // Rebuilt only when one of the listed keys changes; otherwise the previous timeline object is
    // reused.
    val timeline = remember(state.conversation.id, presentationSnapshot, sourceMessages, state.receipts, state.outboxMessages) {
        buildSqlChatTimelineState(
            conversationId = state.conversation.id,
            presentationSnapshot = presentationSnapshot,
            messages = sourceMessages,
            receipts = state.receipts,
            outboxMessages = state.outboxMessages,
            dayKeyForMillis = TimelineDayKey,
            dayLabelForMillis = TimelineDaySeparator,
            paymentRequestV2Enabled = callbacks.paymentRequestV2Actions != WalletV2PaymentRequestChatActions.Disabled,
        )
    }
    // The chat's Fast messages take their places among its rows.
    val rows = remember(timeline, presentationSnapshot, state.fastMessages, state.fastAttachments) {
        // The result is the final list the LazyColumn shows; every later index refers to positions
        // in this list.
        buildSqlFastChatTimelineRows(
            timeline.rows, presentationSnapshot, state.fastMessages, state.fastAttachments, TimelineDayKey, TimelineDaySeparator,
            paymentRequestV2Enabled = callbacks.paymentRequestV2Actions != WalletV2PaymentRequestChatActions.Disabled,
        )
    }
    // Flattens grouped rows into one map from message id to row model. associateBy keeps the last
    // model when an id appears twice.
    val modelsByMessageId = remember(rows) {
        rows.flatMap(::conversationRowModels).associateBy { it.message.id }
    }
    // Maps every message to the index of the row that holds it, so all messages of a media group
    // share the group's index. Jump targets, reply taps and highlight scrolling use this map.
    val indexByMessageId = remember(rows) {
        buildMap { rows.forEachIndexed { index, row -> conversationRowModels(row).forEach { put(it.message.id, index) } } }
    }
    // Recomputed whenever the models, the source messages or the peer name change.
    val replyPreviewByMessageId = remember(modelsByMessageId, sourceMessages, state.displayName) {
        conversationReplyPreviews(modelsByMessageId, sourceMessages, state.displayName)
    }
    // Each link's page is fetched once, off the main thread; its preview shows in the bubble.
    val resolvedLinkPreviews = remember { mutableStateMapOf<String, ChatResolvedLinkPreview>() }
    // Restarted whenever the models change, which cancels a fetch still in progress. URLs are
    // resolved one after another, and each distinct URL is skipped once resolved. A null result is
    // not stored, so that URL is tried again the next time the effect runs.
    LaunchedEffect(modelsByMessageId) {
        modelsByMessageId.values.mapNotNull { it.linkPreview }.distinctBy { it.url }.filter { it.url !in resolvedLinkPreviews }.forEach { preview ->
            withContext(Dispatchers.IO) { ChatLinkPreviewResolver.resolve(preview) }?.let { resolvedLinkPreviews[preview.url] = it }
        }
    }
    // Shared by the LazyColumn and every scroll effect below.
    val listState = rememberLazyListState()
    // Handed to each row; the rows themselves read and write it.
    val mediaHandoffTraceByKey = remember { mutableStateMapOf<String, String>() }
    // Set by a jump request or a tapped quote, and cleared by the effect at 355 after the
    // highlight has run.
    var highlightedMessageId by remember { mutableStateOf<Long?>(null) }
    // A non-null value opens the long-press action dialog for that message (see 437).
    var actionTarget by remember { mutableStateOf<MessageEntity?>(null) }
    // A non-null value opens the emoji picker for that message (see 488).
    var reactionTarget by remember { mutableStateOf<MessageEntity?>(null) }
    // Controls the payment dialog at 459.
    var paymentOpen by remember { mutableStateOf(false) }
    // Controls the contact settings dialog at 474.
    var settingsOpen by remember { mutableStateOf(false) }
    // Controls the media gallery sheet at 482.
    var galleryOpen by remember { mutableStateOf(false) }
    // Controls the enlarged avatar dialog at 475.
    var avatarPreviewOpen by remember { mutableStateOf(false) }
    // Null when no jump is requested or when the requested message is not among the loaded rows.
    val scrollTarget = state.jumpToMessageId?.let(indexByMessageId::get)
    // Picked attachments wait as drafts of this chat; Send hands them on with the text as caption.
    val attachmentDraftOwnerKey = ChatComposerAttachmentDraftRuntime.directOwnerKey(state.conversation.id)
    // Observes the shared draft store as Compose state, so adding or removing a draft recomposes
    // the composer.
    val attachmentDrafts by ChatComposerAttachmentDraftRuntime.drafts.collectAsState()
    val hasAttachmentDrafts = attachmentDrafts[attachmentDraftOwnerKey].orEmpty().isNotEmpty()
    // Scope tied to this composition; a send launched in it is cancelled if the chat leaves
    // composition.
    val composerScope = rememberCoroutineScope()
    // The main text's revision: a send consumes only the text it bound as caption; leaving drops it.
    LaunchedEffect(attachmentDraftOwnerKey, state.messageDraft) {
        // Runs again on every draft edit, so the registry always holds the current text for this
        // owner key.
        ChatComposerMainDraftRevisionRegistry.update(attachmentDraftOwnerKey, state.messageDraft)
    }
    // Keyed on the owner key, so switching chats disposes the old key's registration.
    DisposableEffect(attachmentDraftOwnerKey) { ChatComposerDraftRevisionDisposable(attachmentDraftOwnerKey) }
    // Leaving the chat stops its voice notes' playback.
    DisposableEffect(state.conversation.id) { ConversationVoiceDisposable(state) }
    // The open chat counts as the foreground one (its messages raise no notification) until it closes.
    DisposableEffect(state.conversation.peerAddress) {
        // Set on entry and re-set whenever the peer address changes.
        AlneMexForegroundChatState.setActiveChatPeerAddress(state.conversation.peerAddress)
        ForegroundChatDisposable()
    }
    // A voice draft that is being sent counts as busy, which disables the composer controls just
    // as a running send does.
    val composerState = buildChatComposerState(
        state.messageDraft, state.showAttachmentActions, state.isVoiceRecording, state.isVoiceRecordingPaused,
        state.voiceRecordingDurationMillis, state.hasVoiceDraft, state.voiceDraftDurationMillis,
        state.isBusy || state.isVoiceDraftSending, state.isVoiceInputAvailable,
    )
    // With attachment drafts, the send runs as a coroutine that takes the drafts together with the
    // text. Without drafts, the text goes to onSendMessage using the chat's automatic route mode.
    val submit = chatComposerSubmitAction(composerState, null, hasAttachmentDrafts, {}) {
        if (hasAttachmentDrafts) composerScope.launch(block = chatComposerSendCoroutine(attachmentDraftOwnerKey, composerState))
        else callbacks.onSendMessage(state.automaticSendRouteMode)
    }

    // A requested message is shown and highlighted; otherwise new rows are followed to the end while
    // the newest row was in view (ChatAutoScrollPolicy) or when it is one's own, so reading older
    // rows is not interrupted by the peer's.
    val previousRowCount = remember { intArrayOf(0) }
    // One-slot arrays keep values between effect runs without causing recomposition.
    val previousNewestRowKey = remember { arrayOfNulls<Any>(1) }
    // Remembers the last jump applied, so the same jump id is not scrolled to again on later runs.
    val appliedJumpMessageId = remember { arrayOfNulls<Long>(1) }
    // Keyed on the conversation id, so a newly opened chat blocks paging until its first scroll
    // has run.
    val didInitialScrollToNewest = remember(state.conversation.id) { booleanArrayOf(false) }
    // Lets code that is already suspended read the current index map instead of the one captured
    // at launch.
    val latestIndexByMessageId = rememberUpdatedState(indexByMessageId)
    // Reruns only when the row count or the jump index changes; a row edited in place with the
    // same count does not trigger it.
    LaunchedEffect(rows.size, scrollTarget) {
        // Older rows put before the first one leave the newest row as it was: only a new newest row of one's own is followed.
        val ownNewRow = rows.lastOrNull()?.lazyKey != previousNewestRowKey[0] && rows.lastOrNull()?.let(::conversationRowModels)?.lastOrNull()?.isOutbound == true
        previousNewestRowKey[0] = rows.lastOrNull()?.lazyKey
        // Follows the newest row when it is one's own, or when ChatAutoScrollPolicy says the list
        // was sitting at the bottom before the count changed.
        val followNewest = ChatBottomAnchorPolicy.shouldJumpImmediatelyForNewTail(
            isOutboundEntry = ownNewRow,
            isLocalUploadEntry = false,
            wasBottomAnchored = ChatAutoScrollPolicy.shouldScrollToBottom(
                previousRowCount[0], rows.size, listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index, listState.isScrollInProgress,
            ),
        )
        // Stored after the decision, because the policy above compares the old count with the new
        // one.
        previousRowCount[0] = rows.size
        // A requested message is scrolled to once; later rows leave the reader where they are.
        val jumpTarget = scrollTarget?.takeIf { appliedJumpMessageId[0] != state.jumpToMessageId }
        if (jumpTarget != null) {
            appliedJumpMessageId[0] = state.jumpToMessageId
            // An instant scroll with no animation; the highlight effect then centres the row.
            listState.scrollToItem(jumpTarget)
            // Setting this starts the highlight effect at 355.
            highlightedMessageId = state.jumpToMessageId
        } else if (followNewest) {
            // The settled scroll reads the laid-out item count, so it waits for the list to hold the rows.
            snapshotFlow { listState.layoutInfo.totalItemsCount }.first { it >= rows.size }
            scrollToNewestMessageSettled(null, listState, latestIndexByMessageId)
        }
        if (rows.isNotEmpty()) didInitialScrollToNewest[0] = true
    }
    // The first row in view after the opening scroll asks for the next older page, while the last page came back full.
    val latestHasOlderTimelineMessages = rememberUpdatedState(hasOlderTimelineMessages)
    // Collects for as long as this chat is open; it reads the older-rows flag through updated
    // state, so it does not restart when that flag changes.
    LaunchedEffect(state.conversation.id) {
        // snapshotFlow emits only when the first visible index changes. Resting at the top
        // therefore grows the window once; the user must scroll away from index 0 and back to ask
        // for the next page.
        snapshotFlow { listState.firstVisibleItemIndex }.collect { index ->
            if (index == 0 && didInitialScrollToNewest[0] && latestHasOlderTimelineMessages.value) {
                // Changing this re-keys the presentation flow at 136 and, on the first growth, the
                // message flow at 144.
                timelineMessageWindowSize += DIRECT_TIMELINE_PAGE_SIZE
            }
        }
    }
    // Inbound messages on screen are handed on; the receipt rules decide what is sent.
    LaunchedEffect(timeline.visibleMessages) {
        // Outbound messages are dropped, and so are messages that have no row model.
        val shown = timeline.visibleMessages
            .filterNot { it.direction.equals("outbound", ignoreCase = true) }
            .mapNotNull { message ->
                modelsByMessageId[message.id]?.let {
                    // These candidates use the Display trigger; the media preview path at 337 uses
                    // PreviewDisplayed instead.
                    VisibleReadReceiptCandidate(message, it.parsedPayload, AlneMexReadReceiptTrigger.Display)
                }
            }
        // An empty screen makes no call.
        if (shown.isNotEmpty()) callbacks.onMessagesDisplayed(shown)
    }

    // The header's lines; the peer's activity is read again when ChatHeaderPresenceTimerPolicy says it changes.
    var nowMillis by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Updating nowMillis restarts this effect, so the loop repeats for as long as the policy
    // returns a delay. When it returns null, the clock stops until the last-seen time changes.
    LaunchedEffect(state.peerLastSeenAtMillis, nowMillis) {
        // Typing and recording indicators are always passed as false to the policy and the header
        // here.
        ChatHeaderPresenceTimerPolicy.nextDelayMillis(nowMillis, null, null, state.peerLastSeenAtMillis)?.let { delay(it); nowMillis = System.currentTimeMillis() }
    }
    // Rebuilt on every recomposition, using the clock from the timer effect above.
    val header = buildChatConversationHeaderState(
        state.displayName, state.knsDomain, state.conversation.peerAddress, state.peerBalanceSompi, state.peerLastSeenAtMillis,
        isPeerTyping = false, isPeerRecordingVoice = false, state.openWorkState, state.showDiagnostics, nowMillis, headerAddressFormatter,
    )
    // A drag from the left edge slides the chat away and leaves it.
    Column(modifier = modifier.fillMaxWidth().alnemexChatEdgeBackGesture(enabled = true, onBack = callbacks.onClose)) {
        // Header row: back button, avatar, the title lines, then the payment, gallery and settings
        // actions.
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp)) {
            IconButton(onClick = callbacks.onClose) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = alnemexText("Zurueck"), tint = Color.White)
            }
            // The contact's avatar; a tap shows it enlarged.
            Box(Modifier.size(40.dp).clip(CircleShape).clickable { avatarPreviewOpen = true }) {
                // Shows the stored avatar image when one exists, otherwise the emoji or an empty
                // string.
                contactAvatarPreviewImage(state.contactAvatarSqlBitmap?.bitmap, state.contactAvatarEmoji.orEmpty())
            }
            Column(modifier = Modifier.weight(1f).padding(start = 8.dp)) {
                Text(header.title, color = Color.White, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // An empty address line is left out, and listOfNotNull drops a null diagnostics
                // line. Balance and activity always share one line, joined by a middle dot.
                listOfNotNull(header.addressLine.takeIf(String::isNotEmpty), "${header.balanceLine} · ${header.activityLine}", header.diagnosticsLine).forEach {
                    Text(it, color = AlneMexGraphite, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            // Opens the payment dialog at 459.
            TextButton(onClick = { paymentOpen = true }) { Text(alnemexText("KAS senden"), color = AlneMexMintGlow) }
            IconButton(onClick = { galleryOpen = true }) {
                Icon(Icons.Filled.PhotoLibrary, contentDescription = ChatMediaGalleryTab.Media.label, tint = Color.White)
            }
            // Opening the settings also tells the caller which peer is being edited.
            IconButton(onClick = { settingsOpen = true; callbacks.onContactSettingsOpened(state.conversation.peerAddress) }) {
                Icon(Icons.Filled.Settings, contentDescription = alnemexText("Einstellungen oeffnen"), tint = Color.White)
            }
        }
        // Items are keyed by lazyKey, so rows keep their identity and scroll position when older
        // pages are added above them.
        LazyColumn(state = listState, modifier = Modifier.weight(1f).fillMaxWidth()) {
            itemsIndexed(rows, key = { _, row -> row.lazyKey }) { index, row ->
                ChatTimelineRowContent(
                    timelineDisplayKeyByRowKey = emptyMap(),
                    row = row,
                    structuralTimelineRows = rows,
                    index = index,
                    mediaHandoffTraceByKey = mediaHandoffTraceByKey,
                    mediaHandoffByFinalRowKey = emptyMap(),
                    transientMediaPreviewByFinalRowKey = emptyMap(),
                    replyPreviewByMessageId = replyPreviewByMessageId,
                    highlightedReplyTargetMessageId = highlightedMessageId,
                    resolvedLinkPreviews = resolvedLinkPreviews,
                    voicePlaybackState = state.voicePlaybackState,
                    displayName = state.displayName,
                    contactAvatarEmoji = state.contactAvatarEmoji,
                    contactAvatarSqlBitmap = state.contactAvatarSqlBitmap,
                    outboundSenderVisual = state.outboundReplySenderVisual ?: ChatReplySenderVisual(),
                    contactBubbleStyle = ContactChatBubbleStyle(),
                    onQuoteMessage = callbacks.onQuoteMessage,
                    onOpenReactionPicker = { reactionTarget = it },
                    onOpenActionMenu = { actionTarget = it },
                    onPlayVoiceAttachment = callbacks.onPlayVoiceAttachment,
                    onRetryFastMessage = callbacks.onRetryFastMessage,
                    onOpenAttachment = callbacks.onOpenAttachment,
                    onOpenReplyTarget = { messageId -> highlightedMessageId = messageId.takeIf { it in indexByMessageId } },
                    onMediaPreviewDisplayed = { message ->
                        modelsByMessageId[message.id]?.let {
                            // A displayed media preview reports one candidate with the attachment
                            // marked ready for display.
                            callbacks.onMessagesDisplayed(
                                listOf(VisibleReadReceiptCandidate(message, it.parsedPayload, AlneMexReadReceiptTrigger.PreviewDisplayed, attachmentReadyForDisplay = true))
                            )
                        }
                    },
                    attachmentBubbleStates = state.attachmentBubbleStates,
                    translationPresentations = state.translationPresentations,
                    locallyReadMessageIds = emptySet(),
                    hasLocalRelayCredentialFallback = callbacks.hasLocalRelayCredentialFallback,
                    actionableHandshakeRequestTxIds = state.actionableHandshakeRequestTxIds,
                    onAcceptHandshake = callbacks.onAcceptHandshake,
                    onDeclineHandshake = callbacks.onDeclineHandshake,
                    onTranslateMessage = callbacks.onTranslateMessage,
                )()
            }
        }
        // A highlighted message (a tapped quote, a jump target) is scrolled to the middle, tinted for a moment.
        LaunchedEffect(highlightedMessageId) {
            // Nothing is done once the highlight has been cleared.
            val id = highlightedMessageId ?: return@LaunchedEffect
            // The index is looked up again through the latest map on each call. The highlight is
            // cleared only when the scroll reports success; otherwise it stays until the id
            // changes.
            if (listState.animateScrollToReplyTargetCentered { latestIndexByMessageId.value[id] }) {
                delay(ChatReplyTargetHighlightPolicy.durationMillis)
                highlightedMessageId = null
            }
        }
        // Shown only while a translation of the outgoing text is in progress.
        state.outgoingTranslationStatus?.let { ComposerTranslationProgressPill(it) }
        // The quote being replied to sits above the composer with a button to cancel it.
        state.replyTarget?.let { reply ->
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(horizontal = 12.dp)) {
                // Built with the same quote form that the bubble dialogs use.
                Column(modifier = Modifier.weight(1f)) { ReplyQuoteCard(conversationPreview(reply, modelsByMessageId, state.displayName)) }
                IconButton(onClick = callbacks.onCancelQuote) {
                    Icon(Icons.Filled.Close, contentDescription = null, tint = AlneMexGraphite)
                }
            }
        }
        // Remembered inside the Column, so it resets only when this composable leaves composition.
        var composingPaymentRequest by remember { mutableStateOf(false) }
        // The attachment actions show while the caller's toggle is on.
        if (state.showAttachmentActions) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(horizontal = 12.dp)) {
                TextButton(onClick = callbacks.onPickImageAttachment) { Text(alnemexText("Bild")) }
                TextButton(onClick = callbacks.onPickVideoAttachment) { Text(alnemexText("Video")) }
                TextButton(onClick = callbacks.onPickFileAttachment) { Text(alnemexText("Datei")) }
                // A payment request, where the Wallet V2 gate lets this wallet make one.
                if (WalletV2PaymentRequestAttachmentState.fromGate(callbacks.paymentRequestV2Actions.enabled).entryVisible) {
                    TextButton(onClick = { composingPaymentRequest = true }) { Text(alnemexText(WalletV2PaymentRequestText.RequestPayment)) }
                }
            }
        }
        // While recording, and for a finished voice draft: its time, pause, preview and discard.
        if (state.isVoiceRecording || state.hasVoiceDraft) {
            // The pause button appears only while recording; a finished draft shows just the
            // panel.
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(horizontal = 12.dp)) {
                VoiceComposerPanel(
                    composerState, state.voicePlaybackState, state.voiceDraftWaveformBars, callbacks.onPlayVoiceDraftPreview,
                    callbacks.onDiscardVoiceDraft, callbacks.onCycleVoicePlaybackSpeed, Modifier.weight(1f),
                )
                if (state.isVoiceRecording) {
                    TextButton(onClick = callbacks.onToggleVoiceRecordingPause) { Text(composerState.voicePauseActionText) }
                }
            }
        }
        // The composer dialog clears the flag when it finishes.
        if (composingPaymentRequest) WalletV2PaymentRequestComposerDialog(callbacks.paymentRequestV2Actions) { composingPaymentRequest = false }
        // An address-only contact has no handshake yet: the offer sends one through the root until declined.
        val handshakeOfferDismissed = remember(state.conversation.id) { mutableStateOf(false) }
        // Flips to true when the user confirms the offer; the offer then hides, and the effect
        // below sends the handshake.
        val showHandshakeConfirmation = remember(state.conversation.id) { mutableStateOf(false) }
        // Fires on the change to true; the flag is never reset here, so one handshake is sent per
        // chat.
        LaunchedEffect(showHandshakeConfirmation.value) { if (showHandshakeConfirmation.value) callbacks.onSendHandshake() }
        // Hidden once it is dismissed or confirmed, and never shown for contacts that are not
        // address-only.
        if (state.isAddressOnlyContact && !handshakeOfferDismissed.value && !showHandshakeConfirmation.value) {
            HandshakeConfirmationContent(handshakeOfferDismissed, showHandshakeConfirmation)
        }
        // Shows the drafts under this chat's owner key; like the input, it is disabled while busy.
        ChatComposerAttachmentDraftStrip(attachmentDraftOwnerKey, enabled = !state.isBusy)
        // Edits go to the caller through onDraftChange; the shown text is always
        // state.messageDraft.
        AdaptiveChatComposerInput(
            draft = state.messageDraft,
            enabled = !state.isBusy,
            placeholder = alnemexText("Nachricht"),
            keyboardOptions = KeyboardOptions.Default,
            keyboardActions = KeyboardActions.Default,
            containerColor = AlneMexGlassElevated,
            borderColor = AlneMexMintGlow.copy(alpha = 0.32f),
            leadingActions = {
                IconButton(onClick = callbacks.onToggleAttachmentActions) {
                    Icon(Icons.Filled.AttachFile, contentDescription = alnemexText("Anhang"), tint = AlneMexGraphite)
                }
            },
            trailingActions = {
                val voiceIdle = !state.hasVoiceDraft || state.isVoiceRecording
                if (state.messageDraft.isBlank() && !hasAttachmentDrafts && state.isVoiceInputAvailable && voiceIdle) {
                    // The microphone replaces Send only when there is no text and no attachment
                    // draft, voice input is available, and no finished voice draft is waiting,
                    // unless recording is active.
                    IconButton(onClick = callbacks.onToggleVoiceRecording, enabled = composerState.canToggleVoice) {
                        Icon(
                            Icons.Filled.Mic,
                            contentDescription = alnemexText("Sprachnachricht"),
                            tint = if (state.isVoiceRecording) AlneMexMintGlow else AlneMexGraphite,
                        )
                    }
                } else {
                    // Uses the submit action from 217, so attachment drafts take priority over a
                    // plain text send.
                    IconButton(onClick = submit, enabled = !state.isBusy) {
                        Icon(Icons.AutoMirrored.Filled.Send, contentDescription = alnemexText("Senden"), tint = AlneMexMintGlow)
                    }
                }
            },
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            onDraftChange = callbacks.onMessageDraftChange,
        )
    }

    // Every action first clears actionTarget, which closes the dialog before the callback runs.
    actionTarget?.let { message ->
        val model = modelsByMessageId[message.id]
        // Save appears only for image, video and file payloads; Translate appears only for inbound
        // messages; the transaction actions need a non-blank txId.
        ChatBubbleActionDialog(
            target = conversationPreview(message, modelsByMessageId, state.displayName),
            hasTransactionId = !message.txId.isNullOrBlank(),
            showSave = model?.parsedPayload?.kind in savableConversationKinds,
            showTranslate = !message.direction.equals("outbound", ignoreCase = true),
            onDismiss = { actionTarget = null },
            onReply = { actionTarget = null; callbacks.onQuoteMessage(message) },
            onAddReaction = { actionTarget = null; reactionTarget = message },
            onCopy = { actionTarget = null; callbacks.onCopyMessage(message) },
            onSave = {
                actionTarget = null
                callbacks.onSaveGalleryMessagesToDevice(listOf(message))
            },
            onTranslate = { actionTarget = null; callbacks.onTranslateMessage(message) },
            onCopyTransactionId = { actionTarget = null; callbacks.onCopyTransactionId(message) },
            onOpenExplorer = { actionTarget = null; callbacks.onOpenTransactionExplorer(message) },
            onDeleteForMe = { actionTarget = null; callbacks.onDeleteMessageForMe(message) },
            onDeleteForEveryone = { actionTarget = null; callbacks.onDeleteMessageForEveryone(message) },
        )
    }
    // These states are remembered inside the if, so closing the dialog discards them and each
    // opening starts with an empty amount.
    if (paymentOpen) {
        val amount = remember { mutableStateOf("") }
        val sendAll = remember { mutableStateOf(false) }
        val note = remember { mutableStateOf("") }
        Dialog(onDismissRequest = { paymentOpen = false }) {
            Surface(shape = RoundedCornerShape(24.dp), color = AlneMexGlassElevated) {
                // Send is enabled when sweep-all is chosen or the amount is not blank.
                ChatConversationUiPaymentSendDialogContent(
                    canSweep = true, amount = amount, sendAll = sendAll, note = note,
                    onDismiss = { paymentOpen = false },
                    onSend = { value, text -> paymentOpen = false; callbacks.onSendPayment(value, text) },
                    canSend = sendAll.value || amount.value.isNotBlank(),
                )()
            }
        }
    }
    // The dialog reports its own dismissal through the trailing lambda.
    if (settingsOpen) ContactSettingsDialog(state, callbacks) { settingsOpen = false }
    // Shows the avatar enlarged with the display name; the content's own close action dismisses
    // it.
    if (avatarPreviewOpen) {
        Dialog(onDismissRequest = { avatarPreviewOpen = false }) {
            Surface(shape = RoundedCornerShape(24.dp), color = AlneMexGlassElevated) {
                contactAvatarPreviewContent(state.displayName, state.contactAvatarSqlBitmap?.bitmap, state.contactAvatarEmoji.orEmpty()) { avatarPreviewOpen = false }
            }
        }
    }
    // The sheet receives the chat's gallery messages and archive state; saving and forwarding go
    // through the caller's callbacks.
    if (galleryOpen) {
        ChatMediaGallerySheet(
            state.conversation.id, state.mediaGalleryMessages, state.archivePresentationState, callbacks.onOpenAttachment,
            callbacks.onSaveGalleryMessagesToDevice, callbacks.onSendGalleryMessages,
        ) { galleryOpen = false }
    }
    // Picking an emoji closes the picker and sends the reaction using the chat's automatic route
    // mode.
    reactionTarget?.let { message ->
        EmojiReactionPickerDialog(
            target = conversationPreview(message, modelsByMessageId, state.displayName),
            onDismiss = { reactionTarget = null },
            onSelect = { emoji ->
                reactionTarget = null
                callbacks.onReactToMessage(message, emoji, state.automaticSendRouteMode)
            },
        )
    }
}

/**
 * The contact's chat settings (name, wallpaper, colours, translation, compatibility, notifications)
 * over [ContactChatSettingsDialogContent], with the stored preferences loaded first; a picked
 * wallpaper image is copied into the app's files.
 */
@Composable
private fun ContactSettingsDialog(state: ConversationDetailState, callbacks: ConversationDetailCallbacks, onDismiss: () -> Unit) {
    // The application context is used for the store so that it does not hold the activity.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val peerAddress = state.conversation.peerAddress
    // Created once for the dialog's lifetime.
    val store = remember { ContactChatPreferencesStore(context.applicationContext) }
    // Starts with default preferences until the load below replaces them; isLoading tells the
    // content to wait.
    val preferences = remember { mutableStateOf(ContactChatPreferences()) }
    val isLoading = remember { mutableStateOf(true) }
    // Holds the compatibility override as loaded, next to the editable preferences, for the
    // content to compare against.
    val initialCompatibility = remember { mutableStateOf(ContactCompatibilityOverride.Auto) }
    // Runs again if the peer address changes while the dialog is open.
    LaunchedEffect(peerAddress) {
        preferences.value = loadContactChatPreferences(store, state)
        initialCompatibility.value = preferences.value.compatibilityOverride
        isLoading.value = false
    }
    // A cancelled pick returns a null uri and is ignored.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        // Runs the copy on the dialog's scope, so closing the dialog cancels a copy that has not
        // finished.
        scope.launch {
            // The copy runs on the IO dispatcher; the preferences are updated back on the caller's
            // dispatcher.
            val file = withContext(Dispatchers.IO) {
                // Each chat has one wallpaper file named from its conversation id, so a new pick
                // overwrites the previous image.
                File(context.filesDir, "chat-wallpapers").apply { mkdirs() }.resolve("${conversationIdForAddress(peerAddress)}.img").also { target ->
                    context.contentResolver.openInputStream(uri)?.use { input -> target.outputStream().use(input::copyTo) }
                }
            }
            // Only the in-memory preferences change here; saving is left to the dialog content.
            preferences.value = preferences.value.copy(customWallpaperImage = ContactChatWallpaperImagePreferences(file.absolutePath))
        }
    }
    // Dismissing the dialog calls onDismiss, which clears settingsOpen in ConversationDetail.
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(24.dp), color = AlneMexGlassElevated) {
            // The arguments are positional, so their order must match the content's constructor.
            // The inline remember calls give it fresh state each time the dialog opens.
            ContactChatSettingsDialogContent(
                remember { mutableStateOf(state.displayName) }, state.knsDomain, state.displayName, peerAddress,
                state.contactAvatarSqlBitmap, state.contactAvatarEmoji, state.peerBalanceSompi, remember { mutableStateOf(null) },
                state.contactAvatarImagePath, callbacks.profileAvatarWallpaperEnabled, preferences, state.isAddressOnlyContact, isLoading,
                callbacks.globalWallpaperSkin, callbacks.profileAvatarWallpaperBrightnessPercent, context, picker,
                remember { mutableStateOf(ChatTranslationSettingsStore(context).load().featureEnabled) }, remember { mutableStateOf(null) },
                onDismiss, initialCompatibility, scope, state.conversation.id, store, callbacks.onContactSettingsSaved, remember { mutableStateOf(false) },
            ).Content()
        }
    }
}

/** Rows a direct chat reads per page of its history; the chat opens over the newest page. */
internal const val DIRECT_TIMELINE_PAGE_SIZE = 200

/** The sources of a direct chat's rows: its messages, its Fast messages and its outbox. */
internal val DIRECT_TIMELINE_SOURCE_KINDS = listOf("direct", "fast", "outbox")

/**
 * Only these payload kinds offer Save in the action dialog.
 */
private val savableConversationKinds = setOf(AlneMexChatPayloadKind.Image, AlneMexChatPayloadKind.Video, AlneMexChatPayloadKind.File)

/**
 * Day separators contribute no models; groups contribute all their models; Fast rows contribute
 * the message model they wrap. The when has no else branch, so adding a new row type requires a
 * new branch here.
 */
private fun conversationRowModels(row: ChatTimelineRow): List<ChatMessageRowModel> = when (row) {
    is ChatTimelineRow.DaySeparator -> emptyList()
    is ChatTimelineRow.Message -> listOf(row.model)
    is ChatTimelineRow.MediaGroup -> row.models
    is ChatTimelineRow.FastMessage -> listOf(row.model.messageModel)
    is ChatTimelineRow.FastMediaGroup -> row.models.map { it.messageModel }
}

/** The quoted form of a message: who wrote it and its shown text. */
private fun conversationPreview(
    message: MessageEntity,
    modelsByMessageId: Map<Long, ChatMessageRowModel>,
    peerName: String,
): ChatReplyPreviewModel {
    // Matched case-insensitively, so "OUTBOUND" also counts as one's own message.
    val outbound = message.direction.equals("outbound", ignoreCase = true)
    // The title is "Du" for one's own messages, otherwise the peer name, or the sender address
    // when the name is blank. The body prefers the row model's text, then the overview preview,
    // then an empty string.
    return ChatReplyPreviewModel(
        targetMessageId = message.id,
        title = if (outbound) alnemexText("Du") else peerName.ifBlank { message.senderAddress },
        body = modelsByMessageId[message.id]?.bodyText ?: message.overviewPreviewText.orEmpty(),
        quotedMessageIsOutbound = outbound,
        senderStableId = message.senderAddress,
    )
}

/**
 * The quote shown in each reply bubble, from the quoted fields the reply carries; the target is
 * looked up by its transaction id so a tap can scroll to it.
 */
private fun conversationReplyPreviews(
    modelsByMessageId: Map<Long, ChatMessageRowModel>,
    messages: List<MessageEntity>,
    peerName: String,
): Map<Long, ChatReplyPreviewModel> {
    // Transaction ids are trimmed and lowercased, so " AB12 " and "ab12" match. Messages with no
    // txId are skipped, and a duplicate id keeps the later message.
    val messagesByTxId = messages.mapNotNull { message -> message.txId?.trim()?.lowercase()?.let { it to message } }.toMap()
    // Only replies appear in the result, keyed by the id of the reply message.
    return modelsByMessageId.values.mapNotNull { model ->
        val payload = model.parsedPayload
        // Models without a reply reference are skipped.
        if (!payload.hasReplyReference) return@mapNotNull null
        // The target id is normalised the same way as the keys, so differences in case or spaces
        // still find the target.
        val target = payload.targetTxId?.trim()?.lowercase()?.let(messagesByTxId::get)
        // Null when the target is not loaded, which leaves the direction unknown.
        val targetOutbound = target?.direction?.equals("outbound", ignoreCase = true)
        // targetMessageId is -1 when the target is not loaded; "Du" is used only when the target
        // is found and outbound. The body falls back from the quoted text to the target's preview,
        // then to the attachment name.
        model.message.id to ChatReplyPreviewModel(
            targetMessageId = target?.id ?: -1L,
            title = if (targetOutbound == true) alnemexText("Du") else peerName.ifBlank { payload.quotedSenderAddress.orEmpty() },
            body = payload.quotedText ?: target?.overviewPreviewText ?: payload.quotedAttachmentName.orEmpty(),
            quotedMessageIsOutbound = targetOutbound,
            senderStableId = payload.quotedSenderAddress ?: target?.senderAddress.orEmpty(),
            attachmentKind = payload.quotedAttachmentKind,
            attachmentName = payload.quotedAttachmentName,
            originalCreatedAtMillis = payload.quotedCreatedAtMillis,
            voiceDurationSeconds = payload.quotedDurationSeconds,
        )
    }.toMap()
}
