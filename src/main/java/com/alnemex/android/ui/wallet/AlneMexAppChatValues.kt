package com.alnemex.android.ui.wallet

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.mutableStateMapOf
import com.alnemex.android.config.AlneMexRuntimeBuildConfig
import com.alnemex.android.chat.AlneMexTranslationService
import com.alnemex.android.chat.ChatOutboxBroadcastUseCase
import com.alnemex.android.chat.ChatSendUseCase
import com.alnemex.android.chat.ChatTranslationPresentationStore
import com.alnemex.android.chat.ChatTranslationSettingsStore
import com.alnemex.android.chat.ContactChatPreferencesStore
import com.alnemex.android.chat.GroupMessagingUseCase
import com.alnemex.android.chat.GroupTranslationPreferencesStore
import com.alnemex.android.chat.IndexerChatClient
import com.alnemex.android.chat.PendingOutboxRetryPolicy
import com.alnemex.android.chat.PendingReadReceiptMarkerStore
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.ContactRequestRepository
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.db.DiagnosticLogRepository
import com.alnemex.android.db.GroupMessageEntity
import com.alnemex.android.db.GroupRepository
import com.alnemex.android.db.MessageEntity
import com.alnemex.android.db.MessageReceiptRepository
import com.alnemex.android.db.MessageRepository
import com.alnemex.android.db.VisibleRequestsFlow
import com.alnemex.android.db.OutboxRepository
import com.alnemex.android.db.SentReadReceiptRepository
import com.alnemex.android.db.SyncStateRepository
import com.alnemex.android.fast.FastTextSendUseCase
import com.alnemex.android.wallet.WalletRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

/**
 * The root's chat runtime over one database: the repositories, the send, outbox, sync and group
 * use cases and the attachment controller that the chat values and actions of the wallet content
 * share.
 */
internal class AlneMexChatRuntime(
    context: Context,
    scope: CoroutineScope,
    val repository: WalletRepository,
    val database: AlneMexDatabase,
    workUiState: AlneMexWorkUiState,
) {
    val contactRepository = ContactRepository(database)
    val conversationRepository = ConversationRepository(database)
    val groupRepository = GroupRepository(database)
    val contactRequestRepository = ContactRequestRepository(database)
    val messageRepository = MessageRepository(database)
    val outboxRepository = OutboxRepository(database)
    val diagnosticLogRepository = DiagnosticLogRepository(database)
    val syncStateRepository = SyncStateRepository(database)
    val contactPreferencesStore = ContactChatPreferencesStore(context)
    val chatSendUseCase = ChatSendUseCase(
        walletRepository = repository,
        messageRepository = messageRepository,
        outboxRepository = outboxRepository,
        conversationRepository = conversationRepository,
        contactRequestRepository = contactRequestRepository,
        contactPreferencesStore = contactPreferencesStore,
    )
    val fastTextSendUseCase = FastTextSendUseCase(repository, database)
    val outboxBroadcastUseCase = ChatOutboxBroadcastUseCase(
        context, outboxRepository, messageRepository, SentReadReceiptRepository(syncStateRepository),
    )
    private val log = AlneMexLogDiagnosticAction(scope, diagnosticLogRepository)
    val chatOutboxUiCoordinator = ChatOutboxUiCoordinator(
        scope, repository, outboxRepository, outboxBroadcastUseCase,
        PendingOutboxRetryPolicy(),
        ChatReceiptController(messageRepository, PendingReadReceiptMarkerStore(context.applicationContext), {}, log),
        { workUiState.outboxBroadcastStatus = it }, { workUiState.error = it },
        { workUiState.isOutboxBroadcasting }, { workUiState.isOutboxBroadcasting = it },
        { workUiState.shouldDrainOutboxAfterBroadcast }, { workUiState.shouldDrainOutboxAfterBroadcast = it },
        { workUiState.isOutboxRetryScheduled }, { workUiState.isOutboxRetryScheduled = it },
        log,
    )
    val chatSyncCoordinator = AlneMexChatSyncCoordinator(
        context, database, repository, IndexerChatClient(), scope, workUiState, chatOutboxUiCoordinator, diagnosticLogRepository,
    )
    val groupMessagingUseCase = GroupMessagingUseCase(
        walletRepository = repository,
        database = database,
        groupRepository = groupRepository,
        syncStateRepository = syncStateRepository,
        conversationRepository = conversationRepository,
        chatSendUseCase = chatSendUseCase,
        fastTextSendUseCase = fastTextSendUseCase,
        contactPreferencesStore = contactPreferencesStore,
        appContext = context.applicationContext,
    )
    val kasBalanceChecker = createContactRequestKasBalanceChecker(repository)
    val groupTranslationPreferencesStore = GroupTranslationPreferencesStore(context)
    val translationSettingsStore = ChatTranslationSettingsStore(context)
    val translationPresentationStore = ChatTranslationPresentationStore(context)
    val translationService = AlneMexTranslationService()
    val chatAttachmentUiState: MutableState<ChatAttachmentUiState> = mutableStateOf(ChatAttachmentUiState())
    val attachmentController = ChatAttachmentController(
        context = context,
        scope = scope,
        getAttachmentState = { chatAttachmentUiState.value.bubbleState(it) },
        setAttachmentState = { id, bubble -> chatAttachmentUiState.value = chatAttachmentUiState.value.withBubbleState(id, bubble) },
        getVoicePlaybackState = { chatAttachmentUiState.value.voicePlaybackState },
        setVoicePlaybackState = { chatAttachmentUiState.value = chatAttachmentUiState.value.copy(voicePlaybackState = it) },
        runChatAction = { action -> scope.launch { action() } },
        sendReadReceipt = { _, _, _ -> },
    )
    /** Messages of a conversation prepared by the select and jump actions before it opens. */
    val preparedConversationMessagesById: SnapshotStateMap<String, List<MessageEntity>> = mutableStateMapOf()
}

/**
 * The first overview: the stored contacts, conversations, groups, contact requests, recent group
 * and direct messages and the outbox, each list keeping unchanged rows (keyed by the
 * AlneMexFirstOverview* properties) and telling when it was first read.
 */
@Composable
internal fun rememberAlneMexFirstOverview(runtime: AlneMexChatRuntime, walletKey: Any?): AlneMexFirstOverviewInventories {
    val database = runtime.database
    val contacts by remember(database) { runtime.contactRepository.observeContacts() }
        .collectRetainedGrowthInventory(emptyList(), false, walletKey, AlneMexFirstOverviewContactsAddress)
    val conversations by remember(database) { runtime.conversationRepository.observeConversations() }
        .collectRetainedGrowthInventory(emptyList(), false, walletKey, AlneMexFirstOverviewConversationsId)
    val groups by remember(database) { runtime.groupRepository.observeGroups() }
        .collectRetainedGrowthInventory(emptyList(), false, walletKey, AlneMexFirstOverviewGroupsGroupId)
    // The requests that the invite flag lets show (VisibleRequestsFlow): with it off, no contact-invite V2 request.
    val requests by remember(database) {
        VisibleRequestsFlow(database.contactRequestDao().observeRequests(), runtime.contactRequestRepository, AlneMexRuntimeBuildConfig.contactInviteV2Enabled)
    }
        .collectRetainedGrowthInventory(emptyList(), false, walletKey, AlneMexFirstOverviewRequestsRequestKey)
    val recentGroupMessages by remember(database) {
        database.groupMessageDao().observeRecentVisibleMessagesAcrossGroups("", 0L, RECENT_LIMIT)
    }.collectRetainedGrowthInventory(emptyList(), false, walletKey, AlneMexFirstOverviewRecentGroupsId)
    val outbox by remember(database) { runtime.outboxRepository.observeOutbox() }
        .collectRetainedSqlRows(emptyList(), walletKey, AlneMexFirstOverviewOutboxId)
    val recentMessages by remember(database) { runtime.messageRepository.observeRecentMessagesAcrossConversations(RECENT_LIMIT) }
        .collectRetainedGrowthInventory(emptyList(), false, walletKey, AlneMexFirstOverviewRecentId)
    return AlneMexFirstOverviewInventories(
        contacts = contacts.value,
        conversations = conversations.value,
        groupConversations = groups.value,
        chatInventoryReady = contacts.ready && conversations.ready && groups.ready,
        growthCapturedContactRequests = requests.value,
        growthInventoryReady = requests.ready,
        recentGroupMessages = recentGroupMessages.value,
        recentGroupMessagesReady = recentGroupMessages.ready,
        outboxMessages = outbox,
        recentMessages = recentMessages.value,
        recentMessagesReady = recentMessages.ready,
    )
}

/** A list flow of the open conversation or group, empty while none is open. */
@Composable
internal fun <T> rememberSelectedRows(key: String?, flowOf: (String) -> Flow<List<T>>): State<List<T>> =
    remember(key) { key?.let(flowOf) ?: flowOf(emptyList()) }.collectAsState(emptyList())

private const val RECENT_LIMIT = 300
