/*
 * Renders the Chats tab as one of three views, checked in order: an open direct chat, an open
 * group, or the combined list of chats and groups. The first two hand repositories, a timeline
 * presentation flow and the callbacks to their detail composables and return early. The list view
 * builds rows from the conversation state and the database's chat overview, splits them by archive
 * state, sorts them and shows them in a lazy column behind a search field, while a snapshot of the
 * visible items drives which avatars are queried. Pin, archive and sort choices come from a
 * per-wallet preferences store held in Compose state.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.Alignment
import com.alnemex.android.groups.GroupsFastFeedJoinPreview
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.material3.AlertDialog
import androidx.compose.ui.res.stringResource
import android.content.Context
import com.alnemex.android.R
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.alnemex.android.AlneMexGestureBackHandler
import com.alnemex.android.chat.ChatListPreferences
import com.alnemex.android.chat.ChatListPreferencesStore
import com.alnemex.android.chat.ChatListSortMode
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.ContactRequestRepository
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.db.DiagnosticLogRepository
import com.alnemex.android.db.GroupMessageEntity
import com.alnemex.android.db.GroupRepository
import com.alnemex.android.db.MessageRepository
import com.alnemex.android.db.TimelinePresentationRepository
import com.alnemex.android.db.TimelinePresentationSnapshot
import com.alnemex.android.fast.FastMessageRepository
import com.alnemex.android.fast.FastSendRoutePreferenceStore
import com.alnemex.android.features.AlneMexFeature
import com.alnemex.android.features.AlneMexFeatureGate
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.i18n.localizedUiError
import com.alnemex.android.protocol.AlneMexChatPayload
import kotlinx.coroutines.launch
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import com.alnemex.android.profile.AlneMexProfileAvatarSnapshotRuntime
import java.util.Locale

/**
 * The Chats tab over [ChatsTabState] and [ChatsTabCallbacks]: the open direct chat through
 * [ChatDetailContentLambda], the open group through [ChatsTabGroupDetailContent], or else the list
 * of direct chats and groups ([ChatListItemContent]) with its sort bar, archive, mark-all-read,
 * search ([ChatsTabSearchItemContent]), a new group and a join code.
 */
@Composable
internal fun ColumnScope.ChatsTab(state: ChatsTabState, callbacks: ChatsTabCallbacks) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The database is fetched once for this composition, and each repository is rebuilt only if
    // that instance changes.
    val database = remember { AlneMexDatabaseProvider.get(context) }
    val conversationRepository = remember(database) { ConversationRepository(database) }
    val groupRepository = remember(database) { GroupRepository(database) }
    val contactRequestRepository = remember(database) { ContactRequestRepository(database) }
    val messageRepository = remember(database) { MessageRepository(database) }
    val diagnosticLogRepository = remember(database) { DiagnosticLogRepository(database) }
    val address = state.wallet?.address.orEmpty()
    // Keyed by the wallet address, so a wallet switch opens a new store, and the next line seeds
    // the preferences state from that store's load().
    val preferencesStore = remember(address) { ChatListPreferencesStore(context, address) }
    val preferences = remember(preferencesStore) { mutableStateOf(preferencesStore.load()) }
    // These holders are plain remember state, so the archive view, the notice, the mark-all-read
    // status and the search text all reset when the tab leaves composition.
    val showArchived = remember { mutableStateOf(false) }
    val lockedFeatureNotice = remember { mutableStateOf<String?>(null) }
    val markAllReadStatus = remember { mutableStateOf("") }
    val isMarkingAllRead = remember { mutableStateOf(false) }
    val searchQuery = remember { mutableStateOf("") }
    // The overview starts as an empty list, so the first frame shows rows without previews or
    // unread counts until the database emits.
    val overview by remember(database) { database.chatOverviewDao().observeRows() }.collectAsState(emptyList())
    val ownReplySenderVisual = ChatReplySenderVisual(senderAddress = address)
    val automaticRoute = rememberAutomaticSendRouteMode(address)

    // The notice of the chat's issue (a payload a Kasia-compatible contact can't show), its title and text.
    state.chatIssueOverlay?.let { overlay ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(stringResource(R.string.chat_issue_casia_payload_title), color = MaterialTheme.colorScheme.error)
                Text(stringResource(R.string.chat_issue_casia_payload_body), color = MaterialTheme.colorScheme.error)
            }
            // The overlay itself is passed back, so the callback knows which issue was dismissed.
            TextButton(onClick = { callbacks.onDismissChatIssueOverlay(overlay) }) { Text(alnemexText("Schliessen")) }
        }
    }
    val selected = state.selectedConversation
    // An open direct chat takes the whole tab; the return at the end of this branch keeps the
    // group and list code out of composition.
    if (selected != null) {
        AlneMexChatRouteBackHost(state.activeChatRoute, callbacks.onCloseConversation)
        // The timeline flow is rebuilt only when a different conversation opens; recomposition of
        // the same chat reuses it.
        val flow = remember(selected.id) {
            TimelinePresentationRepository(database).observeScope("direct", selected.id, DIRECT_TIMELINE_SOURCE_KINDS, DIRECT_TIMELINE_PAGE_SIZE)
        }
        // Shows the Pending snapshot until the flow's first emission.
        val presentation = rememberStableTimelinePresentationState(flow, TimelinePresentationSnapshot.Pending)
        // The contact is matched case-insensitively on the peer address; a chat without a saved
        // contact passes null.
        val contact = state.contacts.firstOrNull { it.address.equals(selected.peerAddress, ignoreCase = true) }
        // The contact's profile avatar, as received and stored for this wallet, for the header and the bubbles.
        val peerAvatars by remember(address, selected.peerAddress) {
            // The result is filtered again below by trimmed, case-insensitive owner address and
            // keyed by the peer address, so at most one avatar entry reaches the detail.
            TimelinePresentationRepository(database).observeProfileAvatars(address, "remote", listOf(selected.peerAddress))
        }.collectAsState(emptyList())
        // Only pending requests that carry a transaction id are indexed; accept and decline from a
        // message look up the message's txId and do nothing when it has no match.
        val pendingHandshakes = state.contactRequests.filter { it.isPending && it.requestTxId != null }.associateBy { it.requestTxId!! }
        // ChatDetailContentLambda returns a function that is then called with the active uploads;
        // one presentation state serves as both the direct and the archive presentation.
        ChatDetailContentLambda(
            scope = this,
            state = state,
            conversation = selected,
            diagnosticLogRepository = diagnosticLogRepository,
            contact = contact,
            sqlRemoteAvatarsByAddress = peerAvatars.filter { it.row.ownerAddress.trim().equals(selected.peerAddress.trim(), ignoreCase = true) }.associateBy { selected.peerAddress },
            conversationPeerAddress = selected.peerAddress,
            ownReplySenderVisual = ownReplySenderVisual,
            directPresentationState = presentation,
            archivePresentationState = presentation,
            directPresentationSnapshot = presentation.metadataSnapshot,
            automaticSendRouteMode = FastSendRoutePreferenceStore(context).load(selected.peerAddress, automaticRoute),
            detailAttachmentBubbleStates = state.attachmentBubbleStates,
            pendingIncomingHandshakeRequestsByTxId = pendingHandshakes,
            callbacks = callbacks,
            acceptHandshakeFromDetail = { message -> pendingHandshakes[message.txId]?.let(state.contactRequestActions.accept) },
            declineHandshakeFromDetail = { message -> pendingHandshakes[message.txId]?.let(state.contactRequestActions.reject) },
            relayCredentialConfigs = remember { mutableStateOf(emptyList()) },
            fastVoiceLocallyDisplayedFromDetail = {},
            fastMessageDisplayedFromDetail = {},
            mediaGalleryMessages = remember(state.archiveMessages) { mutableStateOf(state.archiveMessages) },
            showDiagnostics = remember { mutableStateOf(false) },
        )(state.activeUploads)
        // Returning here also skips the remember calls below, so state remembered after this point
        // is not held while a direct chat is open.
        return
    }
    // The own sends each group has followed, kept while groups open and close (the send's token stays).
    val handledGroupOwnSends = remember { mutableStateOf(emptyMap<String, Long>()) }
    val group = state.selectedGroup
    if (group != null) {
        AlneMexChatRouteBackHost(state.activeChatRoute, callbacks.onCloseGroup)
        // A group timeline uses the scope kind group, only group sources and a page size of 200,
        // and is rebuilt per group id.
        val flow = remember(group.groupId) {
            TimelinePresentationRepository(database).observeScope("group", group.groupId, listOf("group"), 200)
        }
        val presentation = rememberStableTimelinePresentationState(flow, TimelinePresentationSnapshot.Pending)
        // Keyed by group id, so a pending reaction target is dropped when another group opens.
        val reactionTarget = remember(group.groupId) { mutableStateOf<GroupMessageEntity?>(null) }
        // While a target is set the picker shows its preview text; dismissing or choosing clears
        // it, and a choice is sent as an add reaction for that message.
        reactionTarget.value?.let { target ->
            EmojiReactionPickerDialog(ChatReplyPreviewModel(target.id, "", target.overviewPreviewText.orEmpty()), { reactionTarget.value = null }) { emoji ->
                reactionTarget.value = null
                callbacks.onGroupReact(target, emoji, "add")
            }
        }
        // The group detail gets the shared handledGroupOwnSends map, the preferences store and
        // state, and new empty holders for its own flags, and is then called with the active
        // uploads.
        ChatsTabGroupDetailContent(
            emptyMap(), group, this, state, emptyMap(), ownReplySenderVisual, alnemexText("Du"),
            presentation, presentation, presentation.metadataSnapshot,
            handledGroupOwnSends, callbacks, scope, preferencesStore, database, preferences,
            context.applicationContext, remember { mutableStateOf(false) }, remember { mutableStateOf(emptyMap()) },
            reactionTarget,
        )(state.activeUploads)
        return
    }

    // Direct chats and groups, pinned first, then in the chosen sort order; archived ones only
    // while the archive is shown.
    // The vision intro shows once, on the list without a search.
    val showVisionIntro = remember { mutableStateOf(false) }
    // Runs once when the list view enters composition; the gate reads a flag from private shared
    // preferences and stores it with commit, which writes synchronously.
    LaunchedEffect(Unit) {
        val seen = context.getSharedPreferences("alnemex_vision_intro", Context.MODE_PRIVATE)
        val gate = VisionIntroOnceGate({ seen.getBoolean("seen", false) }, { seen.edit().putBoolean("seen", true).commit() })
        ChatsTabVisionIntro(false, gate, showVisionIntro, searchQuery)(this)
    }
    // Every button and the outside tap only hide the dialog; whether it returns depends on the
    // stored flag the gate checks.
    if (showVisionIntro.value) {
        AlertDialog(
            onDismissRequest = { showVisionIntro.value = false },
            title = { Text(stringResource(R.string.vision_intro_title)) },
            text = { Text(stringResource(R.string.vision_intro_body)) },
            confirmButton = { TextButton(onClick = { showVisionIntro.value = false }) { VisionIntroReadButtonText() } },
            dismissButton = { TextButton(onClick = { showVisionIntro.value = false }) { Text(stringResource(R.string.vision_intro_later)) } },
        )
    }
    val prefs = preferences.value
    // Contacts are keyed by lower-cased address so peers match whatever their letter case; for a
    // duplicate address associateBy keeps the last contact.
    val contactsByAddress = state.contacts.associateBy { it.address.lowercase() }
    // The overview is indexed once by conversation id and once by group id, each lookup below
    // using the map for its own row kind.
    val overviewByConversation = overview.associateBy { it.conversationId }
    val overviewByGroup = overview.associateBy { it.groupId }
    // A direct row's time prefers the overview's activity, then the conversation's last message
    // time, then its creation time; pending outbox counts scan the whole outbox for each
    // conversation.
    val allRows = state.conversations.map { conversation ->
        val listed = overviewByConversation[conversation.id]
        val contact = contactsByAddress[conversation.peerAddress.lowercase()]
        CombinedChatListRow.Direct(
            ChatListRowModel(
                conversation = conversation,
                displayName = contact?.chatPrimaryDisplayName() ?: conversation.alias.orEmpty(),
                knsDomain = contact?.knsDomain,
                peerAddress = conversation.peerAddress,
                previewText = listed?.previewText.orEmpty(),
                lastActivityAtMillis = listed?.lastActivityAtMillis ?: conversation.lastMessageAtMillis ?: conversation.createdAtMillis,
                pendingOutboxCount = state.outboxMessages.count { it.conversationId == conversation.id },
                latestDeliveryState = null,
                unreadInboundCount = listed?.unreadInboundCount ?: 0,
            ),
        )
    } + state.groupConversations.map { group ->
        val listed = overviewByGroup[group.groupId]
        // Group rows take the overview's preview, activity (else the creation time) and unread
        // count, and pass null and 0 for the remaining slots.
        CombinedChatListRow.Group(
            GroupChatListRowModel(group, listed?.previewText.orEmpty(), listed?.lastActivityAtMillis ?: group.createdAtMillis, null, listed?.unreadInboundCount ?: 0, 0),
        )
    }
    // A group is archived if its own flag is set or the preferences archive it; a direct chat only
    // through the preferences.
    val isArchived = { row: CombinedChatListRow ->
        when (row) {
            is CombinedChatListRow.Direct -> prefs.isArchivedDirect(row.row.peerAddress)
            // A left group is archived by leaving and waits there to be rejoined.
            is CombinedChatListRow.Group -> row.row.group.isArchived || prefs.isArchivedGroup(row.row.group.groupId)
        }
    }
    // Archived rows are taken from all rows before sorting; they feed both the archive view and
    // the entry that opens it.
    val archivedRows = allRows.filter(isArchived)
    // Only one side is sorted and shown: the archive view lists the archived rows, the normal view
    // the rest.
    val visibleRows = (if (showArchived.value) archivedRows else allRows.filterNot(isArchived))
        .sortedWith(chatListOrder(prefs))
    // The keys follow the sorted order, so they line up with the indexes the row content is called
    // with.
    val combinedKeys = visibleRows.map { it.key }
    val sortBar = ChatsTabSortBarContent(preferences, preferencesStore)
    // The sort bar appears once any chat or group exists, archived or not.
    AnimatedVisibility(visible = allRows.isNotEmpty()) { sortBar(this) }
    if (showArchived.value) {
        // While the archive is shown, both the back gesture and the Zurueck button return to the
        // normal list.
        AlneMexGestureBackHandler { showArchived.value = false }
        TextButton(onClick = { showArchived.value = false }) { Text(alnemexText("Zurueck")) }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The busy flag is set before the coroutine launches and disables the button, so a second
        // tap during the run does nothing; the flag and the status holder go to
        // ChatsTabMarkAllRead, and the run is cancelled if the tab leaves composition.
        TextButton(
            enabled = !isMarkingAllRead.value,
            onClick = {
                isMarkingAllRead.value = true
                scope.launch {
                    ChatsTabMarkAllRead(
                        context.applicationContext, messageRepository, FastMessageRepository(database),
                        diagnosticLogRepository, state, markAllReadStatus, isMarkingAllRead,
                    )(this)
                }
            },
        ) { ChatMarkAllReadBannerTextLambda(isMarkingAllRead.value)(this) }
        // The sync button shows only when the state allows syncing and is disabled while a sync
        // runs.
        if (state.canSync) TextButton(onClick = callbacks.onSyncIndexerChats, enabled = !state.isSyncing) { Text(alnemexText("Synchronisieren")) }
        if (state.pendingOutboxCount > 0) {
            TextButton(onClick = callbacks.onBroadcastPendingOutbox, enabled = !state.isOutboxBroadcasting) { Text(alnemexText("Outbox senden")) }
        }
    }
    // Status lines show in the order mark-all-read, sync, outbox broadcast; null and empty ones
    // are dropped.
    listOfNotNull(markAllReadStatus.value, state.syncStatus, state.outboxBroadcastStatus).filter { it.isNotEmpty() }.forEach { Text(it) }
    // A locked group row leaves its feature's key here.
    lockedFeatureNotice.value?.let { key ->
        AlneMexFeature.entries.firstOrNull { it.key == key }?.let { Text(AlneMexFeatureGate.unavailableMessage(it)) }
    }
    // The trimmed query picks between search hits and the chat list, so whitespace alone counts as
    // no search.
    val query = searchQuery.value.trim()
    val conversationsById = state.conversations.associateBy { it.id }
    // Search covers only state.recentMessages whose conversation is known; a payload that fails to
    // parse is matched as its raw text.
    val results = if (query.isEmpty()) emptyList() else state.recentMessages.mapNotNull { message ->
        val conversation = conversationsById[message.conversationId] ?: return@mapNotNull null
        val text = runCatching { AlneMexChatPayload.parse(message.payload).displayText }.getOrDefault(message.payload)
        // A case-insensitive substring test: the query "hal" matches "Hallo".
        if (!text.contains(query, ignoreCase = true)) return@mapNotNull null
        // The title falls back from the contact's display name to the alias to the peer address;
        // its first character, upper-cased, is the result's initial.
        val title = contactsByAddress[conversation.peerAddress.lowercase()]?.chatPrimaryDisplayName() ?: conversation.alias ?: conversation.peerAddress
        ChatSearchResultModel(message, conversation, title, text, "", "", title.take(1).uppercase())
    }
    val resultContent = ChatsTabSearchItemContent(results, callbacks, results)
    // The rows in view name the contacts and groups whose avatars the list reads; while the list
    // moves, the contacts of the last still view stay (ChatsTabAvatarCollector).
    val listState = rememberLazyListState()
    // The collector fills these sets: visible contact addresses, visible group ids, and the
    // contacts whose avatars are queried.
    val visibleAvatarOwners = remember { mutableStateOf(emptySet<String>()) }
    val visibleGroupAvatarIds = remember { mutableStateOf(emptySet<String>()) }
    val idleAvatarOwners = remember { mutableStateOf(emptySet<String>()) }
    // rememberUpdatedState lets the long-running flow read the latest sorted rows without
    // restarting the effect.
    val latestVisibleRows = rememberUpdatedState(visibleRows)
    // Keyed by the list state, so the collection starts once and runs while the list view stays
    // composed.
    LaunchedEffect(listState) {
        snapshotFlow {
            // The list's first item is the search field.
            val shown = listState.layoutInfo.visibleItemsInfo.mapNotNull { latestVisibleRows.value.getOrNull(it.index - 1) }
            // Addresses and group ids are trimmed and lower-cased in the US locale, the same form
            // the avatar maps below are keyed by; snapshotFlow emits only when this triple
            // changes.
            Triple(
                shown.filterIsInstance<CombinedChatListRow.Direct>().map { it.row.peerAddress.trim().lowercase(Locale.US) }.toSet(),
                shown.filterIsInstance<CombinedChatListRow.Group>().map { it.row.group.groupId.trim().lowercase(Locale.US) }.toSet(),
                listState.isScrollInProgress,
            )
        }.collect(ChatsTabAvatarCollector(AlneMexProfileAvatarSnapshotRuntime, visibleAvatarOwners, visibleGroupAvatarIds, idleAvatarOwners))
    }
    // Remote avatars follow the idle owner set, not the visible one, so a new query starts only
    // when the collector replaces that set.
    val remoteAvatars by remember(address, idleAvatarOwners.value) {
        TimelinePresentationRepository(database).observeProfileAvatars(address, "remote", idleAvatarOwners.value)
    }.collectAsState(emptyList())
    // Group avatars follow the visible group ids directly; each new set restarts the query.
    val groupAvatars by remember(visibleGroupAvatarIds.value) {
        TimelinePresentationRepository(database).observeGroupAvatars(visibleGroupAvatarIds.value)
    }.collectAsState(emptyList())
    // The avatar maps use the same trimmed, lower-cased keys the row content looks up, and the
    // groups flag comes from the feature gate.
    val itemContent = ChatListItemContent(
        visibleRows, preferences, preferencesStore, archivedRows, showArchived, scope, contactRequestRepository,
        conversationRepository, groupRepository, visibleRows,
        remoteAvatars.associateBy { it.row.ownerAddress.trim().lowercase(Locale.US) }, combinedKeys, callbacks,
        groupAvatars.associateBy { it.row.groupId.trim().lowercase(Locale.US) },
        AlneMexFeatureGate.isEnabled(AlneMexFeature.Groups), lockedFeatureNotice,
    )
    // The search field and the group entry scroll with the list; a query shows its hits instead
    // of the chats.
    LazyColumn(state = listState, modifier = Modifier.weight(1f).fillMaxWidth()) {
        // The search field is item 0, which is why visible item indexes are shifted by one when
        // mapped to rows.
        item {
            OutlinedTextField(
                value = searchQuery.value,
                onValueChange = { searchQuery.value = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                placeholder = { Text(alnemexText("Suchen")) },
            )
        }
        // With a query only the hits are listed, keyed by message id; the archive entry and group
        // entry are then not shown.
        if (query.isNotEmpty()) {
            items(results.size, key = ChatsTabSearchItemKey({ _, result -> result.message.id }, results), contentType = ChatsTabSearchItemContentType(results)) { index -> resultContent(this, index) }
        } else {
            // Rows are keyed by their combined key, so re-sorting moves items instead of rebinding
            // them to other chats.
            items(visibleRows.size, key = ChatsTabResultItemKey({ _, row -> (row as CombinedChatListRow).key }, visibleRows), contentType = ChatsTabResultItemContentType(visibleRows)) { index -> itemContent(this, index) }
            // The archive entry appears only in the normal view and only while something is
            // archived.
            if (!showArchived.value && archivedRows.isNotEmpty()) item { ArchivedEntryItem(archivedRows, showArchived)(this) }
            item { Column { ChatsTabGroupEntry(state, callbacks) } }
        }
    }
}

/**
 * A new group (name and members from the contacts) goes to [ChatsTabCallbacks.onCreateGroup]; a
 * join code is previewed and then joined through the group join callbacks.
 */
@Composable
private fun ChatsTabGroupEntry(state: ChatsTabState, callbacks: ChatsTabCallbacks) {
    // Form state is remembered before the early return, so closing the form keeps the typed name
    // and members; only a create clears them.
    val scope = rememberCoroutineScope()
    var open by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    var members by remember { mutableStateOf(emptySet<String>()) }
    val joinCode = remember { mutableStateOf("") }
    val preview = remember { mutableStateOf<GroupsFastFeedJoinPreview?>(null) }
    val busy = remember { mutableStateOf(false) }
    var joinStatus by remember { mutableStateOf<String?>(null) }
    // Toggles the form; while it is closed nothing below is composed.
    TextButton(onClick = { open = !open }) { Text(alnemexText("Neue Gruppe")) }
    if (!open) return
    OutlinedTextField(value = name, onValueChange = { name = it }, modifier = Modifier.fillMaxWidth(), label = { Text(alnemexText("Gruppenname")) })
    state.contacts.forEach { contact ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Members are a set of contact addresses, so each toggle adds or removes exactly that
            // address.
            Checkbox(checked = contact.address in members, onCheckedChange = { members = if (it) members + contact.address else members - contact.address })
            Text(contact.chatPrimaryDisplayName() ?: contact.address)
        }
    }
    // Enabled only for a non-blank name, which is sent trimmed with the chosen members and two
    // empty strings; the form then closes and clears.
    TextButton(
        enabled = name.isNotBlank(),
        onClick = {
            callbacks.onCreateGroup(name.trim(), members.toList(), "", "")
            open = false
            name = ""
            members = emptySet()
        },
    ) { Text(alnemexText("Gruppe erstellen")) }
    // Each edit trims the code and drops the preview, so a preview shown for an earlier code does
    // not stay beside the new one.
    OutlinedTextField(value = joinCode.value, onValueChange = { joinCode.value = it.trim(); preview.value = null }, modifier = Modifier.fillMaxWidth(), label = { Text(alnemexText("Einladungscode")) })
    // The preview and the join go through the code's own steps; a refusal leaves its reason.
    val run = { step: suspend () -> Unit ->
        scope.launch { runCatching { step() }.onFailure { busy.value = false; joinStatus = it.localizedUiError("Beitritt fehlgeschlagen.") } }
    }
    Row {
        // Both buttons need a non-blank code and no step in progress.
        TextButton(enabled = joinCode.value.isNotBlank() && !busy.value, onClick = {
            run { loadGroupJoinPreview(callbacks.onPreviewGroupJoinCode, busy, joinCode, preview) }
        }) { Text(alnemexText("Pruefen")) }
        TextButton(enabled = joinCode.value.isNotBlank() && !busy.value, onClick = {
            run {
                // Each join passes a new random UUID; an Opened result clears the status and opens
                // the group, any other result reports a sent request.
                submitGroupJoin(callbacks.onPreviewGroupJoinCode, { code, shown -> callbacks.onJoinGroupCode(code, shown, java.util.UUID.randomUUID().toString()) }, { result ->
                    joinStatus = if (result is GroupJoinSubmissionResult.Opened) null else alnemexText("Beitrittsanfrage gesendet.")
                    (result as? GroupJoinSubmissionResult.Opened)?.let { callbacks.onSelectGroup(it.groupId) }
                }, busy, preview, joinCode)
            }
        }) { Text(alnemexText("Beitreten")) }
    }
    preview.value?.let { Text(groupPresentationTitle(it.groupId, it.titleHint, it.groupId)) }
    joinStatus?.let { Text(it) }
}

/** Pinned chats lead; then the newest activity, the name, or the manual order the sort bar chose. */
private fun chatListOrder(preferences: ChatListPreferences): Comparator<CombinedChatListRow> {
    // A Boolean key in descending order puts true first, since false sorts before true, so pinned
    // rows lead in every mode.
    val pinnedFirst = compareByDescending<CombinedChatListRow> { row ->
        when (row) {
            is CombinedChatListRow.Direct -> preferences.isPinnedDirect(row.row.peerAddress)
            is CombinedChatListRow.Group -> preferences.isPinnedGroup(row.row.group.groupId)
        }
    }
    return when (preferences.sortMode) {
        // Newest activity first; a row without a time counts as 0 and ends up last among its
        // pinned or unpinned rows.
        ChatListSortMode.Recent -> pinnedFirst.thenByDescending { it.lastActivityAtMillis ?: 0L }
        // Names compare lower-cased; a blank direct name falls back to the peer address, and a
        // group without a name sorts as empty, ahead of named ones.
        ChatListSortMode.Name -> pinnedFirst.thenBy { row ->
            when (row) {
                is CombinedChatListRow.Direct -> row.row.displayName.ifBlank { row.row.peerAddress }.lowercase()
                is CombinedChatListRow.Group -> row.row.group.name.orEmpty().lowercase()
            }
        }
        // Rows missing from the manual keys get Int.MAX_VALUE and follow every ordered row;
        // sortedWith is stable, so they keep their input order: direct chats, then groups, each in
        // state order.
        ChatListSortMode.Manual -> pinnedFirst.thenBy { row ->
            preferences.manualChatOrderKeys.indexOf(row.key).let { if (it < 0) Int.MAX_VALUE else it }
        }
    }
}
