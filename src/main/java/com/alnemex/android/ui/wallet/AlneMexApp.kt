/*
 * Composes the wallet root. AlneMexApp makes one AlneMexRootState per repository and ties it,
 * through effects, to the startup contract, push events, deep-link inboxes and the database's
 * flows. It then gathers the composable-only values into an AlneMexRootFrame. walletContent turns
 * that state and frame into one AlneMexWalletContentLambda, whose callbacks write back into the
 * root's mutable states and launch work on the composition's coroutine scope. Both are rebuilt on
 * each composition, so callbacks see the wallet, selection and drafts as they were when composed,
 * while states read through .value inside a callback give their value at call time.
 */
@file:JvmName("AlneMexAppRootKt")

package com.alnemex.android.ui.wallet

import android.util.Log
import com.alnemex.android.groups.GroupsFastFeedRuntime
import androidx.compose.runtime.rememberUpdatedState
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers
import com.alnemex.android.chat.AlneMexRelayTimingLogger
import com.alnemex.android.profile.AlneMexProfileAvatarSnapshotRuntime
import android.net.Uri
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.runtime.State
import com.alnemex.android.auth.AlneMexAuthFlowCoordinator
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.GroupConversationEntity
import com.alnemex.android.db.MessageReceiptEntity
import com.alnemex.android.db.ReadMarkerEntity
import com.alnemex.android.i18n.ContactGrowthFirstRunCopy
import com.alnemex.android.i18n.ContactGrowthFirstRunFixtureCopy
import com.alnemex.android.i18n.ContactGrowthPendingInviteCopy
import kotlinx.coroutines.CoroutineScope
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.alnemex.android.AlneMexGestureBackHandler
import com.alnemex.android.R
import com.alnemex.android.auth.AuthGatewayClient
import com.alnemex.android.chat.ChatTranslationPresentation
import com.alnemex.android.chat.ChatWallpaperSettingsStore
import com.alnemex.android.chat.ChatWallpaperSkin
import com.alnemex.android.chat.GroupTranslationPreferences
import com.alnemex.android.chat.Phil79GroupTranslationGate
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.fast.FastDirectAuxiliaryCapabilityBootstrapRuntime
import com.alnemex.android.fast.FastLocalFinalizationRuntime
import com.alnemex.android.fast.FastMessageRepository
import com.alnemex.android.fast.FastRetrySendUseCase
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.db.GroupMessageEntity
import com.alnemex.android.db.ContactRequestDirection
import com.alnemex.android.db.GroupParticipantEntity
import com.alnemex.android.db.MessageEntity
import com.alnemex.android.db.MessageReceiptRepository
import com.alnemex.android.fast.FastSendRouteMode
import com.alnemex.android.growth.AndroidGrowthIdentityBackupPassphrasePort
import com.alnemex.android.growth.AndroidGrowthIdentityBackupPort
import com.alnemex.android.growth.AndroidGrowthIdentityBackupStateStore
import com.alnemex.android.growth.AndroidGrowthIdentityBackupWalletPort
import com.alnemex.android.growth.ContactGrowthGate
import com.alnemex.android.growth.GrowthGeneralInviteCoordinator
import com.alnemex.android.growth.GrowthPendingInviteLoadCoordinator
import com.alnemex.android.growth.GrowthPendingInviteStore
import com.alnemex.android.growth.GrowthGateSnapshot
import com.alnemex.android.growth.GrowthGateSnapshotProvider
import com.alnemex.android.growth.GrowthIdentityBackupCoordinator
import com.alnemex.android.growth.GrowthPendingPreviewState
import com.alnemex.android.groups.GroupsFastFeedJoinRequestSummary
import com.alnemex.android.i18n.ContactGrowthFirstRunFixtureText
import com.alnemex.android.i18n.ContactGrowthFirstRunText
import com.alnemex.android.i18n.ContactGrowthPendingInviteText
import com.alnemex.android.i18n.localizedUiError
import com.alnemex.android.pos.PaymentInvoiceLinkSource
import com.alnemex.android.protocol.AlneMexChatPayload
import com.alnemex.android.protocol.AlneMexReplyReferenceSnapshot
import com.alnemex.android.pulse.PulseFeedClient
import com.alnemex.android.push.AlneMexPushSyncEvents
import com.alnemex.android.push.AlneMexPeerActivityStore
import androidx.compose.runtime.collectAsState
import com.alnemex.android.push.PushRegistrationUiState
import com.alnemex.android.security.AlneMexSensitiveActionAuthorizer
import com.alnemex.android.settings.AlneMexDeviceProtectionSettingsStore
import com.alnemex.android.ui.auth.rememberAlneMexAuthFlow
import com.alnemex.android.wallet.FallbackKaspaUtxoSource
import com.alnemex.android.ui.auth.AlneMexAuthDeepLinkEffect
import com.alnemex.android.ui.auth.toAlneMexAuthWalletSnapshot
import com.alnemex.android.auth.AuthLink
import com.alnemex.android.auth.AuthLinkSource
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary
import com.alnemex.android.wallet.WalletV2ExperimentalPresentationRuntime
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The tab label; Home is the wallet key. */
internal val AppTab.labelRes: Int
    get() = when (this) {
        // The when has no else branch, so it compiles only while it covers every AppTab, and a new
        // tab must get its label here.
        AppTab.Chats -> R.string.tab_chats
        AppTab.Requests -> R.string.tab_requests
        AppTab.Pulse -> R.string.tab_pulse
        AppTab.Home -> R.string.tab_key
    }

/**
 * The wallet root below the startup host: it creates the values of the first commit's wallet
 * content (AlneMexWalletContentLambda) from the root's state holders, the database's lists, the
 * collectors and the action classes, and renders it. Without a wallet that is onboarding, the
 * restore choices, import, backup restore and the seed-phrase backup; with one, HomeState and its
 * tabs. The chat, voice and settings values come from AlneMexApp*Values.kt.
 */
@Composable
internal fun AlneMexApp(
    repository: WalletRepository,
    startupContract: AlneMexAppStartupContract,
    growthGateSnapshotProvider: GrowthGateSnapshotProvider?,
    pushRegistrationUiState: PushRegistrationUiState,
    authGatewayClient: AuthGatewayClient?,
    fallbackHandle: String?,
    fallbackPaymentInvoiceLinkSource: PaymentInvoiceLinkSource,
    fallbackCashPaymentReceivedCount: Int,
    cashHandoffTimeoutAtMs: Long?,
    fallbackCashPaymentAttemptLimitPerHandle: Int,
    cashProofAttemptSequence: Int,
    sensitiveActionAuthorizer: AlneMexSensitiveActionAuthorizer?,
    callbacks: AlneMexAppCallbacks,
) {
    val context = LocalContext.current
    // Work launched from this scope is cancelled when AlneMexApp leaves the composition; the root
    // state and every callback built below share it.
    val scope = rememberCoroutineScope()
    // Keyed by the repository: a new repository instance builds a fresh root, dropping every
    // draft, selection and runtime the old one held.
    val root = remember(repository) { AlneMexRootState(context, scope, repository) }
    // When the root is replaced or leaves, Compose disposes the old root's effect before a new one
    // starts, so each attachment controller gets its own disposable.
    DisposableEffect(root) { ChatAttachmentReleaseDisposable(root.runtime.attachmentController) }
    // The relay's upload and download timings go to the diagnostics log while the root is shown.
    DisposableEffect(root) {
        // Each event is logged in its own coroutine on the composition scope, so the logger
        // callback returns at once and pending logging stops with the scope.
        AlneMexRelayTimingLogger.install { event -> scope.launch { logRelayTimingEvent(root.runtime.diagnosticLogRepository, event) } }
        RelayTimingLoggerDisposable()
    }
    val rootUiState = root.rootUiState
    // Reading walletState.value here subscribes this composition, so every wallet change
    // recomposes the root and rebuilds the frame and the content.
    val wallet = root.walletState.value

    // Each resolved startup attempt sets the wallet and the screen it opens on.
    LaunchedEffect(startupContract.liveWallet) {
        // Order matters: the wallet is set first, the network follows only a non-null wallet (a
        // null one keeps the last network), and the screen is chosen from the state just written.
        root.walletState.value = startupContract.liveWallet.wallet
        root.walletState.value?.let { root.networkState.value = it.network }
        rootUiState.screen = if (root.walletState.value == null) WalletScreen.Onboarding else WalletScreen.Home
    }
    // A failed startup attempt shows the load failure with its retry.
    LaunchedEffect(startupContract.failureAttempt) {
        // Keyed by the attempt itself, so each new failed attempt sets the screen again; a null
        // attempt leaves the screen to the live-wallet effect.
        if (startupContract.failureAttempt != null) rootUiState.screen = WalletScreen.IdentityLoadFailed
    }
    LaunchedEffect(wallet) {
        // Keyed by the whole summary, so any change to the wallet value, not only its address,
        // calls onWalletAvailable again and reruns the migration and the invite resume. With no
        // wallet both still run, with a null address.
        if (wallet != null) callbacks.onWalletAvailable()
        // A profile stored before avatar images (an emoji alone) gets its emoji drawn as the avatar image.
        withContext(Dispatchers.IO) { migrateLegacyProfileAvatar(context, wallet?.address) }
        // Invite links that came in before this wallet (or under another) are taken up for it.
        ContactInviteDeepLinkInbox.resumePendingIngress(wallet?.address)
    }
    // The profile avatars' snapshot follows the loaded wallet, and is cleared when the root leaves.
    DisposableEffect(wallet?.address) {
        AlneMexProfileAvatarSnapshotRuntime.selectActiveWallet(wallet?.address)
        ActiveWalletClearDisposable()
    }
    LaunchedEffect(rootUiState.screen) {
        // Also runs on the first composition, so a backup phrase is kept only while the Backup
        // screen is showing.
        if (rootUiState.screen != WalletScreen.Backup) rootUiState.backupPhrase = null
    }
    // The seed phrase and the restore inputs are on screen only on the protected steps; leaving them reports hidden.
    val sensitiveWalletSurfaceVisible = WalletScreenWindowPrivacyPolicy.requiresProtection(rootUiState.screen)
    DisposableEffect(sensitiveWalletSurfaceVisible) {
        callbacks.onSensitiveContentVisibilityChanged(sensitiveWalletSurfaceVisible)
        SensitiveWalletSurfaceVisibilityDisposable(sensitiveWalletSurfaceVisible, callbacks)
    }
    // System back on a setup screen that owns it goes where the screen's own back goes.
    val growthFirstRun = (growthGateSnapshotProvider ?: AllOffGrowthGateSnapshotProvider).currentSnapshot().isEnabled(ContactGrowthGate.GrowthFirstRun)
    // The handler is enabled only for screens that the back policy says own parent navigation,
    // given whether the first run is active (gate on and no wallet).
    AlneMexGestureBackHandler(WalletScreenBackNavigationPolicy.ownsParentNavigation(rootUiState.screen, growthFirstRun && wallet == null)) {
        root.workUiState.navigateBackFromWalletScreen(rootUiState, growthFirstRun, scope, root.growthIdentityBackupCoordinator, root.walletState)
    }
    // Read as state, so a language change recomposes the root with new copies and content.
    val appLanguage = root.settings.appLanguage.value
    val overview = rememberAlneMexFirstOverview(root.runtime, wallet?.address)
    // The selection is looked up by id in the observed lists, so a chat or group missing from the
    // overview selects nothing even while its id stays in rootUiState.
    val selectedConversation = overview.conversations.firstOrNull { it.id == rootUiState.selectedConversationId }
    val selectedGroup = overview.groupConversations.firstOrNull { it.groupId == rootUiState.selectedGroupIdState.value }
    // Restarts whenever the wallet, the selection or either list changes, handing the coordinator
    // the newest snapshot.
    LaunchedEffect(wallet, selectedConversation, overview.conversations, overview.contacts) {
        root.runtime.chatSyncCoordinator.updateSnapshot(wallet, selectedConversation, overview.conversations, overview.contacts)
    }
    // A processed push (AlneMexPushMessageProcessor's events) syncs the sender's chat, or all chats and the outbox.
    LaunchedEffect(wallet?.address) {
        // The collector restarts when the address changes, so each event is handled with the
        // address loaded when it arrived.
        AlneMexPushSyncEvents.events.collect { handlePushSyncEvent(it, wallet?.address, root.runtime.chatSyncCoordinator) }
    }
    // Address-only and Kasia-compatible peers, whose messages no push announces, are caught up one at a
    // time (KasiaDormantCatchupScheduler: each at most once a window, a failure retried later).
    val dormantCatchup = remember(context) { KasiaDormantCatchupScheduler(context) }
    // A new address or contact list cancels the running loop; the cancellation branch below then
    // closes the plan in progress.
    LaunchedEffect(wallet?.address, overview.contacts) {
        // The peers come from the coordinator's effect key, not from the overview directly. With
        // no wallet address there, the loop never starts.
        val key = root.runtime.chatSyncCoordinator.effectKey
        val walletAddress = key.walletAddress ?: return@LaunchedEffect
        val peers = selectEligiblePeers(dormantCatchup, key.contactPeerAddresses, key.addressOnlyPeerAddresses)
        while (true) {
            // Each pass asks the scheduler for the next plan; null means no peer is due and ends
            // the loop until the keys change.
            val plan = planDormantCatchup(dormantCatchup, walletAddress, peers) ?: break
            // The wait is a cancellable delay, so a key change during it stops the loop before any
            // peer is marked.
            delay(plan.waitMillis)
            // When the scheduler refuses to mark the plan started, the loop plans again instead of
            // syncing.
            if (!markDormantCatchupStarted(dormantCatchup, walletAddress, plan)) continue
            // The peer-opened decision is relabelled for this catch-up; it may be null, and
            // runNoPushDecision receives it as is.
            val decision = ChatSyncOrchestrator.peerOpened(plan.peerAddress)?.copy(reason = "kasia-dormant-catchup")
            val completed = try {
                runNoPushDecision(root.runtime.chatSyncCoordinator, decision)
            } catch (cancelled: CancellationException) {
                // A cancelled sync is closed without a result, so the started plan is closed
                // before the cancellation is rethrown and the effect ends.
                completeDormantCatchupWithoutResult(dormantCatchup, walletAddress, plan)
                throw cancelled
            }
            // Only a sync that returned records its result; the loop then plans the next peer.
            completeDormantCatchupWithResult(dormantCatchup, walletAddress, plan, completed)
        }
    }
    // A group's attachments go out as the draft runtime asks for them.
    LaunchedEffect(wallet) {
        // Keyed by the whole wallet summary; a new wallet value restarts collection with a new
        // collector bound to it.
        val current = wallet ?: return@LaunchedEffect
        // The collector gets the selected-group state object itself, so it sees later selections,
        // while the wallet stays the one captured here.
        ChatComposerAttachmentDraftRuntime.sendRequests.collect(
            AlneMexWalletContentCollector(
                current, root.groupChatStatusByGroupId, context, repository, root.database, root.runtime.groupMessagingUseCase,
                root.runtime.outboxBroadcastUseCase, rootUiState.selectedGroupIdState, root.groupMessageDraft, root.groupReplyTarget,
            )
        )
    }
    // This wallet's uploads in the accepted-attachment runtime (direct and group) are the root's active uploads.
    LaunchedEffect(wallet?.address) {
        // Each emission replaces the whole map: it keeps the entries whose wallet provenance
        // address matches this wallet's, ignoring case, and maps them to their progress models.
        ChatAcceptedAttachmentRuntime.progress.collect { entries ->
            root.activeUploadProgress.value = entries.filterValues { it.walletProvenance.address.equals(wallet?.address, ignoreCase = true) }.mapValues { it.value.model }
        }
    }
    // In the foreground the pending group wakes drain once and the open group (or the known ones) syncs.
    LaunchedEffect(wallet, selectedGroup?.groupId) {
        // Runs once per wallet and selected group; without a wallet nothing drains.
        val current = wallet ?: return@LaunchedEffect
        alneMexWalletForegroundRefresh(
            selectedGroup, current, current.address, context, rootUiState.selectedGroupIdState,
            root.runtime.groupMessagingUseCase, root.groupJoinRequestsByGroupId,
        )
    }
    // A join-request wake reloads that group's requests, once the admin has taken in the joins the feed accepted pending a new key.
    val groupConversations = rememberUpdatedState(overview.groupConversations)
    LaunchedEffect(wallet?.address) {
        val walletAddress = wallet?.address ?: return@LaunchedEffect
        // Each wake refreshes one group. A failure is logged and collection goes on with the next
        // wake, while a cancellation is rethrown so the effect can end.
        GroupsFastFeedRuntime.joinRequestWakeGroupIds.collect { groupId ->
            runCatching {
                alneMexWalletGroupJoinRequestsRefresh(groupId, groupConversations.value, walletAddress, root.runtime.groupMessagingUseCase, root.groupJoinRequestsByGroupId)
            }.onFailure { if (it is CancellationException) throw it else Log.w("AlneMexApp", "Group join request refresh failed", it) }
        }
    }
    // The open direct chat's id, null when none is selected; it is the key passed to the
    // selected-row flows below.
    val selectedKey = selectedConversation?.id
    val runtime = root.runtime
    // The voice owner follows the open direct chat or group and feeds both the voice bridge and
    // the frame.
    val voiceOwner = AlneMexVoiceOwnerScope.active(selectedKey, selectedGroup?.groupId)
    // Login links from MainActivity's deep-link inbox go to the auth flow with the wallet.
    val authFlowCoordinator = authGatewayClient?.let { rememberAlneMexAuthFlow(scope, it, repository) }
    authFlowCoordinator?.let { AlneMexAuthDeepLinkEffect(it, wallet) }
    // A shared Pulse post from MainActivity's deep-link inbox opens on the Pulse tab.
    AlneMexDeepLinkActionEffect(rootUiState, root.pulseUiState)
    // A tapped chat notification from MainActivity's push inbox opens its chat on the Chats tab.
    AlneMexPushChatNavigationTabEffect(rootUiState)
    // A logout (EffectiveLogoutWalletLambda) leaves the root without a wallet, on onboarding.
    AlneMexWalletLogoutEffect {
        // Cleared in this order: wallet, backup phrase and chat selection, then the onboarding
        // screen.
        root.walletState.value = null
        rootUiState.backupPhrase = null
        rootUiState.selectedConversationId = null
        rootUiState.screen = WalletScreen.Onboarding
    }
    // A reload (a saved wallet switched to, a contact refresh) reads the active wallet again; the lists follow it.
    AlneMexWalletReloadEffect {
        // The reload runs on the composition scope; a null result from loadWallet leaves the
        // current wallet and network unchanged.
        scope.launch { repository.loadWallet()?.let { root.walletState.value = it; root.networkState.value = it.network } }
    }
    // Built anew on each composition; the selected-row helpers inside are given the selected chat
    // or group key, and the pickers and bridges are remembered.
    val frame = AlneMexRootFrame(
        startupContract = startupContract,
        callbacks = callbacks,
        pushRegistrationUiState = pushRegistrationUiState,
        growthGate = (growthGateSnapshotProvider ?: AllOffGrowthGateSnapshotProvider).currentSnapshot(),
        growthCopy = remember(appLanguage) { ContactGrowthFirstRunText.copy(appLanguage) },
        quickCopy = remember(appLanguage) { ContactGrowthFirstRunFixtureText.copy(context, appLanguage) },
        pendingInviteCopy = remember(appLanguage) { ContactGrowthPendingInviteText.copy(appLanguage) },
        overview = overview,
        selectedConversation = selectedConversation,
        selectedGroup = selectedGroup,
        messages = rememberSelectedRows(selectedKey) { runtime.messageRepository.observeRecentMessages(it) }.value,
        // The media gallery's messages, across the chats, while a chat is open.
        archiveMessages = rememberSelectedRows(selectedKey) { runtime.messageRepository.observeArchiveMessagesAcrossConversations() }.value,
        receipts = rememberSelectedRows(selectedKey) { MessageReceiptRepository(root.database).observeReceipts(it) }.value,
        readMarkers = rememberSelectedRows(selectedKey) { runtime.messageRepository.observeReadMarkers(it) }.value,
        // The open chat's Fast messages and attachments, with the Fast attachments' bubble states merged in.
        fastStreams = rememberFastConversationUiStreams(
            root.database, remember(root.database) { FastMessageRepository(root.database) }, selectedKey, root.runtime.chatAttachmentUiState.value.bubbleStates,
        ),
        selectedGroupMessages = rememberSelectedRows(selectedGroup?.groupId) { runtime.groupRepository.observeMessages(it) }.value,
        selectedGroupParticipants = rememberSelectedRows<GroupParticipantEntity>(selectedGroup?.groupId) {
            // Unlike the other lists, participants go into the frame as State, so the content
            // reads them where they are used.
            runtime.groupRepository.observeParticipants(it)
        },
        groupImagePicker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris: List<Uri> ->
            root.stagePickedGroupAttachments(uris)
        },
        groupFilePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris: List<Uri> ->
            root.stagePickedGroupAttachments(uris)
        },
        directPickers = root.rememberDirectAttachmentPickers(wallet, selectedConversation),
        deviceSave = root.rememberDeviceSave(),
        voiceOwner = voiceOwner,
        voiceBridge = rememberAlneMexVoiceComposerBridge(
            context, scope, runtime, root.voiceUiState, root.workUiState, root.messageDraft, voiceOwner,
        ),
        contactRequestActions = rememberContactRequestUiActions(wallet, { root.selectConversation(it) }) {
            // The first callback selects a chat; this trailing one opens the KAS balance dialog by
            // setting its state.
            root.contactRequestKasBalanceDialogState.value = it
        },
        authFlowCoordinator = authFlowCoordinator,
        walletV2AuthorizationRequest = remember(sensitiveActionAuthorizer) {
            // Remembered per authorizer: without one, the content gets no wallet V2 authorization
            // request.
            sensitiveActionAuthorizer?.let {
                alnemexWalletV2ExperimentalAuthorizationRequest(
                    WalletV2ExperimentalAuthorizationRequester(AlneMexDeviceProtectionSettingsStore(context), it, context, repository)
                )
            }
        },
        // A scanned code goes through the QR dispatcher: invites to their inboxes, an address to the add-contact field.
        contactQrScanned = remember(root) {
            // Built once per root. The gate provider is fixed at that moment, but its snapshot is
            // read on each scan, so a general-invite gate change takes effect without rebuilding.
            val gate = growthGateSnapshotProvider ?: AllOffGrowthGateSnapshotProvider
            // The atomic counters and mutable states passed here are fresh per root and held only
            // by this handler.
            ContactQrScanned(
                rootUiState, GrowthGeneralInviteCoordinator { gate.currentSnapshot().isEnabled(ContactGrowthGate.GrowthGeneralInviteShare) },
                scope, AtomicLong(), mutableStateOf(0), mutableStateOf(null), mutableStateOf(null), GrowthPendingInviteStore(context),
                GrowthPendingInviteLoadCoordinator(), callbacks, gate, mutableStateOf(false), AtomicLong(), AtomicLong(),
                GrowthDirectInviteAvatarSqlProjection(), mutableStateOf(null), mutableStateOf(null), root.networkState,
            )
        },
        // The open chat's peer balance, read once per peer from the node; unknown while loading or on failure.
        selectedPeerBalanceSompi = produceState<ULong?>(null, selectedConversation?.peerAddress) {
            // Reset first, so a previous peer's balance is never shown for the new peer while the
            // node is asked.
            value = null
            // A failed fetch gives null, and with no chat open no fetch is made.
            value = selectedConversation?.peerAddress?.let { fetchPeerBalance(FallbackKaspaUtxoSource(), it).getOrNull() }
        }.value,
        // The open chat's peer activity: the newest evidence stored for this wallet and peer, read again as activity is recorded.
        selectedPeerLastSeenAtMillis = remember(context) { AlneMexPeerActivityStore(context) }.let { store ->
            val activities = store.activities.collectAsState().value
            produceState<Long?>(null, wallet?.address, selectedConversation?.peerAddress, activities) {
                // A null key gives null; otherwise the stored activity is read on the IO
                // dispatcher.
                value = AlneMexPeerActivityStore.normalizedKey(wallet?.address, selectedConversation?.peerAddress)
                    ?.let { withContext(Dispatchers.IO) { loadPersistedPeerActivity(store, it) } }
            }.value
        },
    )
    // alnemexText reads the language outside Compose's state, so a switch composes the content anew.
    key(appLanguage) { root.walletContent(frame)() }
}

/**
 * The root's state holders, made once per repository: the screen and work state, the chat runtime,
 * settings, the Pulse state, the drafts and selections that the wallet content writes back.
 */
internal class AlneMexRootState(
    val context: Context,
    val scope: CoroutineScope,
    val repository: WalletRepository,
) {
    /**
     * The UI holders below are plain objects made once per root; callbacks in walletContent write
     * into them directly.
     */
    val rootUiState = AlneMexRootUiState()
    val workUiState = AlneMexWorkUiState()
    val pulseUiState = AlneMexPulseUiState()
    val voiceUiState = AlneMexVoiceUiState()
    val fullscreenMediaOpenState = FullscreenMediaOpenState()
    val walletState = mutableStateOf<WalletSummary?>(null)
    val networkState = mutableStateOf(CoreNetwork.Mainnet)
    /**
     * The database comes from the provider through the application context and is shared by the
     * runtime and the actions below.
     */
    val database: AlneMexDatabase = AlneMexDatabaseProvider.get(context.applicationContext)
    /**
     * The runtime gets the same work state the content renders, so its writes to that state are
     * what the user sees.
     */
    val runtime = AlneMexChatRuntime(context, scope, repository, database, workUiState)
    /**
     * Property initializers run in declaration order, so runtime must stay above settings and
     * relay, which read its members; moved below them, it would not be initialised yet.
     */
    val settings = AlneMexSettingsValues(context, scope, runtime.diagnosticLogRepository)
    val relay = AlneMexRelayValues(context, runtime.chatSendUseCase, runtime.chatOutboxUiCoordinator)
    /**
     * One passphrase port fills both the third and the fourth parameter.
     */
    val growthIdentityBackupCoordinator = AndroidGrowthIdentityBackupPassphrasePort(context).let { passphrasePort ->
        GrowthIdentityBackupCoordinator(
            AndroidGrowthIdentityBackupStateStore(context),
            AndroidGrowthIdentityBackupWalletPort(repository),
            passphrasePort,
            passphrasePort,
            AndroidGrowthIdentityBackupPort(context),
        )
    }
    /**
     * The direct chat's draft; the select action and the send action hold this same state.
     */
    val messageDraft = mutableStateOf("")
    val chatReplyTarget = mutableStateOf<MessageEntity?>(null)
    val showAttachmentActions = mutableStateOf(false)
    val activeUploadProgress = mutableStateOf(emptyMap<String, ChatUploadProgressModel>())
    /**
     * One counter shared by the select, jump, close and save-contact actions.
     */
    val conversationSelectionGeneration = AtomicLong()
    val reviewedTranslationDraft = mutableStateOf<ReviewedOutgoingTranslationDraft?>(null)
    /**
     * Holds the error text that was dismissed. The content hides workUiState.error only while it
     * equals this string: with "timeout" dismissed, a "timeout" error stays hidden, but an
     * "offline" error shows.
     */
    val dismissedError = mutableStateOf<String?>(null)
    val groupActionStatus = mutableStateOf<String?>(null)
    /**
     * Status text per group id; group sends write their failures here.
     */
    val groupChatStatusByGroupId = mutableStateOf(emptyMap<String, String>())
    val selectedGroupJumpEventId = mutableStateOf<String?>(null)
    /**
     * The own-send token and its generation are handed to every group send.
     */
    val groupOwnSendScrollToken = mutableStateOf<GroupOwnSendScrollToken?>(null)
    val groupOwnSendScrollGeneration = mutableStateOf(0L)
    val groupJoinRequestsByGroupId = mutableStateOf(emptyMap<String, List<GroupsFastFeedJoinRequestSummary>>())
    val groupMessageDraft = mutableStateOf("")
    val groupReplyTarget = mutableStateOf<GroupMessageEntity?>(null)
    val groupEditTarget = mutableStateOf<GroupMessageEntity?>(null)
    /**
     * Translation presentations keyed by a Long message id.
     */
    val groupTranslationPresentations = mutableStateOf(emptyMap<Long, ChatTranslationPresentation>())
    val groupTranslationPreferences = mutableStateOf<GroupTranslationPreferences?>(null)
    val pendingGroupAttachmentTargetId = mutableStateOf<String?>(null)
    val pendingGroupAttachmentCaptionDraft = mutableStateOf("")
    val pendingGroupAttachmentWalletProvenance = mutableStateOf<ChatWalletProvenance?>(null)
    val pendingGroupAttachmentReplySnapshot = mutableStateOf<AlneMexReplyReferenceSnapshot?>(null)
    /**
     * Passed to the content twice, as the dialog state and as the deferred dialog state.
     */
    val contactRequestKasBalanceDialogState = mutableStateOf<ContactRequestKasBalanceState?>(null)
    val activeChatMediaActionTarget = mutableStateOf<SqlAttachmentActionDescriptor?>(null)
    val activeChatMediaReactionTarget = mutableStateOf<SqlAttachmentActionDescriptor?>(null)
    // The global chat wallpaper starts from its store, and each change is saved there.
    val chatWallpaperSettingsStore = ChatWallpaperSettingsStore(context)
    /**
     * Read once when the root is built; afterwards the three states below are the source, and
     * saveChatWallpaper writes them back.
     */
    val storedChatWallpaper = chatWallpaperSettingsStore.loadGlobalPreferences()
    val globalChatWallpaperSkin = mutableStateOf(storedChatWallpaper.skin)
    /**
     * Bumped on every skin change, so anything keyed by it refreshes even when the same skin is
     * chosen again.
     */
    val chatWallpaperRevision = mutableStateOf(0)
    val globalProfileAvatarWallpaperEnabled = mutableStateOf(storedChatWallpaper.profileAvatarWallpapersEnabled)
    val globalProfileAvatarWallpaperBrightnessPercent = mutableStateOf(storedChatWallpaper.profileAvatarWallpaperBrightnessPercent)
    /**
     * Writes all three current values together, so a change to one rewrites the whole stored set.
     */
    fun saveChatWallpaper() = chatWallpaperSettingsStore.saveGlobalPreferences(
        globalChatWallpaperSkin.value, globalProfileAvatarWallpaperEnabled.value, globalProfileAvatarWallpaperBrightnessPercent.value,
    )
    /**
     * Select and jump are built once per root from the same collaborators; only select is given
     * the message draft.
     */
    val selectConversation = AlneMexSelectConversationAction(
        messageDraft, fullscreenMediaOpenState, rootUiState, conversationSelectionGeneration, scope, voiceUiState, context,
        runtime.diagnosticLogRepository, workUiState, chatReplyTarget, showAttachmentActions,
        runtime.preparedConversationMessagesById, runtime.messageRepository,
    )
    val jumpToMessage = AlneMexJumpToConversationMessageAction(
        fullscreenMediaOpenState, rootUiState, conversationSelectionGeneration, scope, voiceUiState, context,
        runtime.diagnosticLogRepository, workUiState, chatReplyTarget, showAttachmentActions,
        runtime.preparedConversationMessagesById, runtime.messageRepository,
    )

    /** Reactions, handshakes and deletes go out in the background; a failure shows as the error. */
    fun runSend(block: suspend () -> Unit) {
        // The error is cleared before the launch, so an earlier error disappears at once. A
        // failure inside the block becomes a localized message with the given fallback text.
        workUiState.error = null
        scope.launch {
            runCatching { block() }.onFailure { workUiState.error = it.localizedUiError("Nachricht konnte nicht gesendet werden.") }
        }
    }
}

/** The values of one composition that come from composables: the startup inputs, the database's lists and the remembered bridges. */
internal class AlneMexRootFrame(
    val startupContract: AlneMexAppStartupContract,
    val callbacks: AlneMexAppCallbacks,
    val pushRegistrationUiState: PushRegistrationUiState,
    val growthGate: GrowthGateSnapshot,
    val growthCopy: ContactGrowthFirstRunCopy,
    val quickCopy: ContactGrowthFirstRunFixtureCopy?,
    val pendingInviteCopy: ContactGrowthPendingInviteCopy,
    val overview: AlneMexFirstOverviewInventories,
    val selectedConversation: ConversationEntity?,
    val selectedGroup: GroupConversationEntity?,
    val messages: List<MessageEntity>,
    val archiveMessages: List<MessageEntity>,
    val receipts: List<MessageReceiptEntity>,
    val readMarkers: List<ReadMarkerEntity>,
    val fastStreams: FastConversationUiStreams,
    val selectedGroupMessages: List<GroupMessageEntity>,
    val selectedGroupParticipants: State<List<GroupParticipantEntity>>,
    val groupImagePicker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<@JvmWildcard Uri>>,
    val groupFilePicker: ManagedActivityResultLauncher<Array<String>, List<@JvmWildcard Uri>>,
    val directPickers: ChatAttachmentPickerActions,
    val deviceSave: AlneMexDeviceSave,
    val voiceOwner: AlneMexVoiceOwnerScope?,
    val voiceBridge: AlneMexVoiceComposerBridge,
    val contactRequestActions: ContactRequestUiCallbacks,
    val authFlowCoordinator: AlneMexAuthFlowCoordinator?,
    val walletV2AuthorizationRequest: AlneMexWalletV2ExperimentalAuthorizationRequest?,
    val contactQrScanned: (String) -> Unit,
    val selectedPeerBalanceSompi: ULong?,
    val selectedPeerLastSeenAtMillis: Long?,
)

/**
 * The wallet content for [frame]: every value that AlneMexWalletContentLambda takes, from the
 * root's state, the first commit's actions and the frame's lists. A plain function, so its
 * callbacks are made once per composition without Compose's bookkeeping.
 */
private fun AlneMexRootState.walletContent(frame: AlneMexRootFrame): AlneMexWalletContentLambda = with(frame) {
    // The wallet, settings and gates are read once per build. The callbacks below capture these
    // values and see new ones only after the next composition rebuilds them.
    val wallet = walletState.value
    val growthFirstRunEnabled = growthGate.isEnabled(ContactGrowthGate.GrowthFirstRun)
    val selectedGroupId = rootUiState.selectedGroupIdState
    // Needs both the feature flag from the normalized translation settings and
    // Phil79GroupTranslationGate for this wallet; the settings store is loaded on every build.
    val canUseGroupTranslation = runtime.translationSettingsStore.load().normalized.featureEnabled && Phil79GroupTranslationGate.canUse(wallet?.address)
    val appLanguage = settings.appLanguage.value
    val noOp = {}
    // The same back navigation as the gesture handler in AlneMexApp.
    val onBack = {
        workUiState.navigateBackFromWalletScreen(rootUiState, growthFirstRunEnabled, scope, growthIdentityBackupCoordinator, walletState)
    }
    // activeFirstRun holds only with the first-run gate on and no wallet. A successful restore and
    // the identity-load retry both restart through the startup contract, and an activated saved
    // wallet becomes the root's wallet at once.
    val growthWalletUi = GrowthWalletUiAdapter(
        firstRunEnabled = growthFirstRunEnabled,
        activeFirstRun = growthFirstRunEnabled && wallet == null,
        copy = growthCopy,
        quickCopy = quickCopy,
        identityBackup = rootUiState.growthIdentityBackup,
        identityBackupDispatchPending = false,
        identityBackupDestinationLabel = null,
        identityBackupFolderPermissionError = rootUiState.growthIdentityBackupFolderPermissionError,
        hasPendingInvite = rootUiState.growthPendingInvite != null,
        onStart = { rootUiState.screen = WalletScreen.Onboarding },
        onQuickIdentityBackup = { _, _ -> },
        onChangeIdentityBackupDestination = {},
        onBeforeSavedWalletActivation = { true },
        onDeleteSavedWallet = {},
        onBeforeExternalIdentityOperation = { true },
        onExternalIdentityOperationFailed = {},
        onRestoreSucceeded = { startupContract.onRestart() },
        onSavedWalletActivated = { walletState.value = it },
        onIdentityLoadRetry = startupContract.onRestart,
        onIdentityReadyCheckInvite = { rootUiState.screen = WalletScreen.GrowthPendingInvite },
        onIdentityReadyExplore = { rootUiState.screen = WalletScreen.Home },
        onGiftContinue = { rootUiState.screen = WalletScreen.Home },
    )
    // The pending-invite adapter is built hidden with no actions; dismissing marks the session as
    // dismissed and returns to Home.
    val growthPendingInviteUi = GrowthPendingInviteUiAdapter(
        copy = pendingInviteCopy,
        state = GrowthPendingPreviewState.Hidden,
        error = null,
        actions = emptyList(),
        onAction = {},
        onDismiss = { rootUiState.growthPendingDismissedThisSession = true; rootUiState.screen = WalletScreen.Home },
    )
    // The wallet is passed as a lambda, so the handler reads it when a backup is finished, not
    // when this content was built.
    val backupFinishHandler = GrowthBackupFinishHandler(
        growthFirstRunEnabled, growthIdentityBackupCoordinator, scope, rootUiState, callbacks,
    ) { walletState.value }
    // The close action is bound to the chat selected at build time.
    val closeConversation = AlneMexCloseConversationAction(
        fullscreenMediaOpenState, selectedConversation, conversationSelectionGeneration, rootUiState, voiceUiState, context, scope,
        runtime.diagnosticLogRepository, workUiState, messageDraft, chatReplyTarget, showAttachmentActions,
    )
    // The send action holds the chat selected at build time, the live wallet state and this
    // composition's Fast streams.
    val sendCurrentMessage = AlneMexSendCurrentMessageAction(
        selectedConversation, voiceUiState, voiceBridge.projection, runtime.chatSyncCoordinator, context,
        runtime.attachmentController, workUiState, scope, runtime.diagnosticLogRepository, runtime.chatAttachmentUiState,
        messageDraft, repository, database, walletState, chatReplyTarget,
        fastStreams,
        activeUploadProgress, runtime.chatSendUseCase, runtime.chatOutboxUiCoordinator, showAttachmentActions,
        runtime.fastTextSendUseCase, rootUiState,
    )
    val saveContact = AlneMexSaveContactAction(
        rootUiState, conversationSelectionGeneration, callbacks, context, networkState, runtime.contactRepository,
        showAttachmentActions, scope, workUiState,
    )
    // Without a wallet, the chat gets the disabled actions. With one, a built payment request goes
    // as a contextual payload into the chat selected at build time; nothing is sent when no chat
    // was selected.
    val paymentRequestV2Actions = wallet?.let { current ->
        walletV2PaymentRequestChatActions(repository, current, WalletV2ExperimentalPresentationRuntime.resolution.newUseConfiguration) { payload ->
            selectedConversation?.let {
                sendContextualChatPayload(
                    runtime.chatSendUseCase, context, scope, runtime.diagnosticLogRepository, runtime.chatOutboxUiCoordinator, it, payload,
                )
            }
        }
    } ?: WalletV2PaymentRequestChatActions.Disabled
    // Taken from the frame, so the lambdas below capture the coordinator and the request of this
    // composition.
    val authFlowCoordinator = frame.authFlowCoordinator
    val walletV2AuthorizationRequest = frame.walletV2AuthorizationRequest
    // A typed or scanned login link goes to the auth flow with the wallet; the scanner closes.
    val submitAuthLink = { link: AuthLink? ->
        rootUiState.isAuthQrScannerVisible = false
        link?.let { authFlowCoordinator?.submit(it, wallet.toAlneMexAuthWalletSnapshot()) }
    }
    // The parsed link is stored in authLink before submission, so an unparseable one (null) clears
    // the shown link and closes the scanner without submitting.
    val openAuthLink = { raw: String, source: AuthLinkSource ->
        submitAuthLink(AuthLink.fromRaw(raw, source).also { rootUiState.authLink = it })
    }
    // isOpenChat is true only on Home with the Chats tab and a direct chat or group selected.
    // visibleError hides the error while it equals the dismissed text.
    return AlneMexWalletContentLambda(
        screen = rootUiState.screen,
        selectedTab = rootUiState.selectedTab,
        isOpenChat = rootUiState.screen == WalletScreen.Home && rootUiState.selectedTab == AppTab.Chats &&
            (selectedConversation != null || selectedGroup != null),
        context = context,
        wallet = wallet,
        selectedConversation = selectedConversation,
        selectedGroup = selectedGroup,
        contentContactPreferencesStore = runtime.contactPreferencesStore,
        profileAvatarWallpapersEnabled = globalProfileAvatarWallpaperEnabled.value,
        activeChatMedia = fullscreenMediaOpenState.activeMedia,
        voicePlaybackState = runtime.chatAttachmentUiState.value.voicePlaybackState,
        onStopVoicePlayback = runtime.attachmentController::stopVoicePlayback,
        onToggleVoiceAudioOutput = runtime.attachmentController::toggleVoiceAudioOutput,
        onCycleVoicePlaybackSpeed = runtime.attachmentController::cycleVoicePlaybackSpeed,
        voicePlaybackSourceTitle = null,
        contacts = overview.contacts,
        conversations = overview.conversations,
        onSelectConversation = { selectConversation(it) },
        onMessageDraftChange = { messageDraft.value = alnemexClampChatTextDraft(it) },
        onTabSelected = { rootUiState.selectedTab = it },
        authFlowCoordinator = authFlowCoordinator,
        globalChatWallpaperSkin = globalChatWallpaperSkin,
        chatWallpaperRevision = chatWallpaperRevision,
        globalProfileAvatarWallpaperBrightnessPercent = globalProfileAvatarWallpaperBrightnessPercent,
        visibleError = workUiState.error?.takeUnless { it == dismissedError.value },
        growthWalletUi = growthWalletUi,
        onOpenRestoreChoices = RestoreChoicesScreenOpener(growthFirstRunEnabled, workUiState, rootUiState, scope, growthIdentityBackupCoordinator),
        isBusy = workUiState.isBusy,
        network = networkState.value,
        onNetworkChange = { networkState.value = it },
        onCreateWallet = WalletCreator(
            growthFirstRunEnabled, growthIdentityBackupCoordinator, rootUiState, callbacks, repository, networkState, walletState, scope, workUiState,
        ),
        onOpenImport = ImportScreenOpener(growthFirstRunEnabled, rootUiState, workUiState, scope, growthIdentityBackupCoordinator),
        onOpenBackupRestore = OpenBackupRestoreScreen(workUiState, rootUiState),
        onBack = onBack,
        importText = rootUiState.importText,
        onImportTextChange = { rootUiState.importText = it },
        onImportWallet = {
            importWallet(rootUiState, growthFirstRunEnabled, growthIdentityBackupCoordinator, callbacks, repository, networkState, walletState, scope, workUiState)
        },
        backupPhrase = rootUiState.backupPhrase.orEmpty(),
        onConfirmBackup = backupFinishHandler::finish,
        growthPendingInviteUi = growthPendingInviteUi,
        renderedVoiceComposerBridge = voiceBridge,
        walletRepository = repository,
        walletV2ExperimentalAuthorizationRequest = walletV2AuthorizationRequest,
        growthChatUi = GrowthChatUiAdapter(
            growthGate.isEnabled(ContactGrowthGate.ContactGrowthInvites),
            growthGate.isEnabled(ContactGrowthGate.GrowthEmptyState),
            growthGate.isEnabled(ContactGrowthGate.GrowthGeneralInviteShare),
            growthGate.isEnabled(ContactGrowthGate.GrowthDirectInviteCreate),
            growthGate.isEnabled(ContactGrowthGate.GrowthDirectInviteClaim),
            rootUiState.growthPendingInvite != null,
            overview.growthInventoryReady && overview.chatInventoryReady,
            growthCopy,
        ),
        authLink = rootUiState.authLink,
        gatewayChallenge = rootUiState.gatewayChallenge,
        approvalResult = rootUiState.approvalResult,
        authStatus = rootUiState.authStatus.orEmpty(),
        contactAddress = rootUiState.contactAddress,
        isContactQrScannerVisible = rootUiState.isContactQrScannerVisible,
        contactAlias = rootUiState.contactAlias,
        manualAuthLinkText = rootUiState.manualAuthLinkText,
        isAuthQrScannerVisible = rootUiState.isAuthQrScannerVisible,
        contactRequests = overview.growthCapturedContactRequests,
        groupConversations = overview.groupConversations,
        chatInventoryReady = overview.chatInventoryReady,
        recentGroupMessages = overview.recentGroupMessages,
        recentGroupMessagesReady = overview.recentGroupMessagesReady,
        recentMessagesReady = overview.recentMessagesReady,
        recentMessages = overview.recentMessages,
        directChatUnreadObservation = AppDirectChatUnreadObservation(),
        readMarkers = readMarkers,
        selectedConversationJumpMessageId = rootUiState.selectedConversationJumpMessageId,
        selectedConversationTimelineReady = true,
        activeChatRoute = AlneMexChatRouteBackPolicy.resolve(selectedConversation?.id, selectedGroup?.groupId),
        selectedGroupMessages = selectedGroupMessages,
        selectedGroupTimelineReady = true,
        selectedPeerBalanceSompi = selectedPeerBalanceSompi,
        selectedPeerLastSeenAtMillis = selectedPeerLastSeenAtMillis,
        onContactSettingsOpened = {},
        messages = messages,
        fastMessages = fastStreams.selectedMessages,
        fastAttachments = fastStreams.selectedAttachments,
        archiveMessages = archiveMessages,
        receipts = receipts,
        outboxMessages = overview.outboxMessages,
        activeUploads = activeUploadProgress.value.values.toList(),
        chatIssueOverlay = workUiState.chatIssueOverlay,
        pendingOutboxMessages = overview.outboxMessages.filter { it.conversationId == selectedConversation?.id },
        chatOpenWorkState = ChatOpenWorkState(0, 0, 0, 0, 0, 0, 0),
        chatReceiptSmokeRunState = ChatReceiptSmokeRunState(emptyList()),
        canUseGroupTranslation = canUseGroupTranslation,
        chatSyncStatus = workUiState.chatSyncStatus.orEmpty(),
        isChatSyncLoading = workUiState.isChatSyncLoading,
        outboxBroadcastStatus = workUiState.outboxBroadcastStatus.orEmpty(),
        isOutboxBroadcasting = workUiState.isOutboxBroadcasting,
        pulsePosts = pulseUiState.posts,
        pulseAuthorPosts = pulseUiState.authorPosts,
        pulseStatus = pulseUiState.status.orEmpty(),
        pulseAuthorStatus = pulseUiState.authorStatus.orEmpty(),
        pulseDraft = pulseUiState.draft,
        pulseReplyDraft = pulseUiState.replyDraft,
        pulsePublishStatus = pulseUiState.publishStatus.orEmpty(),
        pulseReplyStatus = pulseUiState.replyStatus.orEmpty(),
        pulseReactionStatus = pulseUiState.reactionStatus.orEmpty(),
        pulseHasMore = pulseUiState.nextCursor != null,
        isPulseLoading = pulseUiState.isLoading,
        selectedPulsePostId = pulseUiState.selectedPostId,
        selectedPulseAuthor = pulseUiState.selectedAuthor,
        pulsePostDetail = pulseUiState.postDetail,
        pulseDetailStatus = pulseUiState.detailStatus.orEmpty(),
        isPulseDetailLoading = pulseUiState.isDetailLoading,
        isPulseAuthorLoading = pulseUiState.isAuthorLoading,
        pushRegistrationStatus = pushRegistrationUiState,
        appLanguage = appLanguage,
        onAppLanguageChange = settings.onAppLanguageChange,
        nodeConnectionMode = settings.node.value.mode,
        fixedGrpcEndpoint = settings.node.value.fixedGrpcEndpoint,
        feePolicySettings = settings.feePolicySettings.value,
        feeMempoolSize = settings.feeMempoolSize.value,
        feeMempoolUpdatedAtMillis = settings.feeMempoolUpdatedAtMillis.value,
        feeMempoolStatus = settings.feeMempoolStatus.value,
        isFeeMempoolRefreshing = settings.isFeeMempoolRefreshing.value,
        messageDraft = messageDraft.value,
        reviewedOutgoingTranslationDraft = reviewedTranslationDraft.value,
        chatReplyTarget = chatReplyTarget.value,
        attachmentBubbleStates = fastStreams.mergedAttachmentBubbleStates,
        showAttachmentActions = showAttachmentActions.value,
        paymentRequestV2Actions = paymentRequestV2Actions,
        onRevealBackup = { revealBackup(rootUiState, repository, scope, workUiState) },
        onLogoutWallet = { logoutWallet(runtime.chatSyncCoordinator, repository, scope, workUiState) },
        onDeleteWallet = {
            deleteWallet(
                runtime.chatSyncCoordinator, growthFirstRunEnabled, rootUiState, growthIdentityBackupCoordinator, callbacks,
                repository, walletState, scope, workUiState,
            )
        },
        onDismissAuthLink = DismissAuthLink(rootUiState),
        onManualAuthLinkTextChange = UpdateManualAuthLinkText(rootUiState),
        onOpenManualAuthLink = { openAuthLink(rootUiState.manualAuthLinkText, AuthLinkSource.DeepLink) },
        onAuthQrScanned = { openAuthLink(it, AuthLinkSource.QrCode) },
        onToggleAuthQrScanner = ToggleAuthQrScanner(rootUiState),
        onContactAddressChange = { rootUiState.contactAddress = it },
        onContactQrScanned = contactQrScanned,
        onToggleContactQrScanner = { rootUiState.isContactQrScannerVisible = !rootUiState.isContactQrScannerVisible },
        onContactAliasChange = { rootUiState.contactAlias = it },
        onSaveContact = { saveContact() },
        contactRequestActions = contactRequestActions,
        onJumpToConversationMessage = { id, messageId ->
            // A draft typed for another chat is dropped, as selectConversation drops it.
            if (rootUiState.selectedConversationId != id) messageDraft.value = ""
            jumpToMessage(id, messageId)
        },
        selectedGroupId = selectedGroupId,
        onCloseConversation = { closeConversation() },
        onReviewedOutgoingTranslationDraftChange = { reviewedTranslationDraft.value = it },
        onSendMessage = { sendCurrentMessage(it) },
        sendGroupMessageAction = send@{
            // The open group's draft (an edit or a reply to the chosen message) is stored and broadcast.
            val current = wallet ?: return@send
            // Unlike the wallet, the group id is read from its state when the send runs, so the
            // group open at that moment is used.
            val groupId = selectedGroupId.value ?: return@send
            // The open group's voice draft goes out first, with the text as its caption (as in a direct chat).
            if (voiceBridge.projection.hasDraft && voiceBridge.projection.visibleOwnerScope == AlneMexVoiceOwnerScope.group(groupId)) {
                // The caption is taken and the draft cleared before the voice send starts. The
                // send returns here, so the text path below does not run.
                val caption = groupMessageDraft.value.also { groupMessageDraft.value = "" }
                return@send launchGroupVoiceDraftSend(
                    scope, groupMessageDraft, voiceBridge, context, groupChatStatusByGroupId, runtime.groupMessagingUseCase, repository,
                    groupOwnSendScrollGeneration, groupOwnSendScrollToken, groupReplyTarget, runtime.outboxBroadcastUseCase,
                    groupActionStatus, selectedGroupId, current, groupId, caption, groupReplyTarget.value, null,
                )
            }
            // A blank draft sends nothing and leaves the draft, reply and edit targets in place;
            // otherwise the trimmed text is sent, so "  hi " goes out as "hi".
            val draft = groupMessageDraft.value.trim().takeIf { it.isNotEmpty() } ?: return@send
            val reply = groupReplyTarget.value
            val edit = groupEditTarget.value
            // The draft and both targets are cleared before the launch, so the composer empties at
            // once and a second tap finds nothing to send. A failed send does not restore them; it
            // only sets the group's status text.
            groupMessageDraft.value = ""
            groupReplyTarget.value = null
            groupEditTarget.value = null
            scope.launch {
                // Translation, action building and the send run in order inside one runCatching,
                // so a failure at any step skips the steps after it.
                runCatching {
                    // Where the group's translation settings ask for it, the text goes out translated.
                    val text = translatedGroupTextIfNeeded(
                        current, canUseGroupTranslation, runtime.translationSettingsStore, groupTranslationPreferences, selectedGroupId,
                        groupChatStatusByGroupId, runtime.translationService, repository, groupId, draft,
                    )
                    // Built from the edit and reply targets captured before they were cleared,
                    // with the text after any translation.
                    val action = groupMessageSendAction(edit, text, current, reply, context, runtime.groupMessagingUseCase, groupId)
                    // As after a voice send: the own-send token brings the timeline to the newest row, then the broadcast.
                    performGroupVoiceDraftSend(
                        groupId, null, reply, action, groupOwnSendScrollGeneration, groupOwnSendScrollToken, groupReplyTarget,
                        runtime.outboxBroadcastUseCase, groupActionStatus, groupChatStatusByGroupId,
                    )
                }.onFailure { setGroupChatStatus(groupChatStatusByGroupId, groupId, localizedGroupSendError(context, it)) }
            }
        },
        scope = scope,
        groupMessagingUseCase = runtime.groupMessagingUseCase,
        groupChatStatusByGroupId = groupChatStatusByGroupId,
        contentOutboxBroadcastUseCase = runtime.outboxBroadcastUseCase,
        groupTranslationPreferences = groupTranslationPreferences,
        groupTranslationPreferencesStore = runtime.groupTranslationPreferencesStore,
        groupTranslationSettingsStore = runtime.translationSettingsStore,
        groupTranslationPresentationStore = runtime.translationPresentationStore,
        contentWalletRepository = repository,
        contactRequestRepository = runtime.contactRequestRepository,
        contactRequestKasBalanceChecker = runtime.kasBalanceChecker,
        conversationRepository = runtime.conversationRepository,
        contentChatSendUseCase = runtime.chatSendUseCase,
        // The in-chat payment: an amount in KAS, or the sweep marker for the whole balance, goes
        // into the outbox and is broadcast at once.
        onSendPayment = { amount, note ->
            selectedConversation?.let { conversation ->
                runSend {
                    // The sweep marker must match exactly; any other string must parse as a KAS
                    // amount.
                    val enqueued = if (amount == "__alnemex_sweep_all__") {
                        runtime.chatSendUseCase.enqueueSweepPayment(conversation, note)
                    } else {
                        // An amount that does not parse, such as "abc", makes requireNotNull throw
                        // with the localized message; nothing is enqueued and the failure reaches
                        // runSend's error handling.
                        val sompi = requireNotNull(parseOptionalKasAmountSompiLong(amount)?.value) { alnemexText("Betrag ungueltig.") }
                        runtime.chatSendUseCase.enqueuePayment(conversation, sompi.toULong(), note)
                    }
                    // Broadcast only after the enqueue returned; a thrown enqueue skips it.
                    broadcastPaymentDraftOutbox(runtime.chatOutboxUiCoordinator, enqueued)
                }
            }
        },
        // A handshake from the chat answers the peer's open incoming request, if there is one.
        onSendHandshake = {
            selectedConversation?.let { conversation ->
                runSend {
                    // Only the first pending incoming request for the peer is passed on; with
                    // none, null is passed.
                    val open = runtime.contactRequestRepository.listForPeer(conversation.peerAddress)
                        .firstOrNull { it.isPending && it.direction == ContactRequestDirection.Incoming.value }
                    // The logging callback launches each log on the scope, so the handshake code
                    // does not wait for it.
                    enqueueHandshakeRequestFromChat(
                        runtime.chatSendUseCase, conversation, open,
                        { level, tag, message, conversationId, messageId, packetId, metadata ->
                            scope.launch { runtime.diagnosticLogRepository.log(level, tag, message, conversationId, messageId, packetId, metadata) }
                        },
                        scope, runtime.contactRequestRepository, runtime.chatOutboxUiCoordinator,
                    )
                }
            }
        },
        // The timeline hands on its display copy of a message (payload blanked); reply and copy
        // take the stored message. A Fast message is quoted by its Fast id, as its receipts name it.
        onQuoteMessage = { message ->
            scope.launch {
                // Run on the scope because the stored row is read from the database; the reply
                // target changes only when that read finishes.
                chatReplyTarget.value = database.messageDao().getById(message.id)
                    ?: fastStreams.selectedMessages.firstOrNull { syntheticFastMessageId(it) == message.id }
                        ?.let { fast -> message.copy(txId = fast.fastMessageId, overviewPreviewText = fast.overviewPreviewText ?: fast.localPreviewText) }
                    ?: message
            }
        },
        onCancelQuote = { chatReplyTarget.value = null },
        onReactToMessage = { message, emoji, mode ->
            val targetTxId = message.txId?.trim()?.takeIf { it.isNotEmpty() }
            val conversation = selectedConversation
            if (conversation != null && targetTxId != null) {
                // Nothing is sent when no chat is open or the message has no non-blank transaction
                // id; the id is trimmed before it goes into the reaction payload.
                val payload = AlneMexChatPayload.buildReactionPayload(targetTxId, emoji)
                runSend {
                    // The chosen route picks the path: Fast sends the reaction as inline text, and
                    // Chain sends it through the contextual chat payload path with the outbox.
                    when (mode) {
                        FastSendRouteMode.Fast -> runtime.fastTextSendUseCase.sendInlineText(conversation, payload)
                        FastSendRouteMode.Chain -> sendContextualChatPayload(
                            runtime.chatSendUseCase, context, scope, runtime.diagnosticLogRepository, runtime.chatOutboxUiCoordinator,
                            conversation, payload,
                        )
                    }
                }
            }
        },
        onCopyMessage = { message -> scope.launch { copyChatMessageToClipboard(context, database.messageDao().getById(message.id) ?: message) } },
        onCopyTransactionId = { copyChatTransactionIdToClipboard(context, it) },
        onOpenTransactionExplorer = { openChatTransactionInExplorer(context, it) },
        onDeleteMessageForMe = { message ->
            scope.launch { DeleteMessageForMeFromChat(message, FastMessageRepository(database), runtime.messageRepository)(this) }
        },
        onDeleteMessageForEveryone = { message ->
            selectedConversation?.let {
                // The delete is enqueued first, then the broadcast for that enqueued result runs
                // on the scope; an enqueue failure skips the broadcast.
                runSend {
                    val enqueued = runtime.chatSendUseCase.enqueueMessageDeleteForEveryone(it, message)
                    DeleteMessageForEveryoneBroadcast(runtime.chatOutboxUiCoordinator, enqueued)(scope)
                }
            }
        },
        onRetryFastMessage = RetryFastMessageHandler(
            context, scope, repository, database, FastMessageRepository(database),
            FastRetrySendUseCase(FastMessageRepository(database), finalizationHandoffStore = FastLocalFinalizationRuntime.store(context)),
            FastDirectAuxiliaryCapabilityBootstrapRuntime(context, database, repository),
        ),
        onToggleAttachmentActions = { showAttachmentActions.value = !showAttachmentActions.value },
        onPickImageAttachment = directPickers.pickImage,
        onPickVideoAttachment = directPickers.pickVideo,
        onPickFileAttachment = directPickers.pickFile,
        toggleDirectVoiceRecordingAction = { voiceOwner?.let(voiceBridge.onToggleRecording) },
        toggleDirectVoiceRecordingPauseAction = { voiceOwner?.let(voiceBridge.onToggleRecordingPause) },
        playDirectVoiceDraftPreviewAction = { voiceOwner?.let(voiceBridge.onPlayDraftPreview) },
        discardDirectVoiceDraftAction = { voiceOwner?.let(voiceBridge.onDiscardDraft) },
        toggleGroupVoiceRecordingAction = { voiceOwner?.let(voiceBridge.onToggleRecording) },
        playGroupVoiceDraftPreviewAction = { voiceOwner?.let(voiceBridge.onPlayDraftPreview) },
        discardGroupVoiceDraftAction = { voiceOwner?.let(voiceBridge.onDiscardDraft) },
        onPlayVoiceAttachment = runtime.attachmentController::playVoiceAttachment,
        onOpenAttachment = runtime.attachmentController::openChatAttachment,
        onOpenGroupVisualAttachment = { request ->
            fullscreenMediaOpenState.launch(scope, workUiState) {
                // The loader runs through the fullscreen state's launch with the work state and
                // reads the group media from the database.
                loadFullscreenSqlGroupMedia(database, request, fullscreenMediaOpenState, scope, runtime.diagnosticLogRepository, context)
            }
        },
        onSaveAttachment = deviceSave.onSaveAttachment,
        onSaveGalleryMessagesToDevice = deviceSave.onSaveMessages,
        // The gallery's selected messages (other than attachments, which it stages as drafts) join the composer's text.
        onSendGalleryMessages = { selected ->
            val texts = selected.map { AlneMexChatPayload.parse(it.payload).displayText }
            messageDraft.value = alnemexClampChatTextDraft((listOf(messageDraft.value) + texts).filter { it.isNotBlank() }.joinToString("\n"))
        },
        onDismissChatIssueOverlay = { workUiState.chatIssueOverlay = null },
        onDismissChatMedia = fullscreenMediaOpenState::dismiss,
        onShareChatMedia = ::shareChatMedia,
        // Shown inbound messages of the open chat earn their receipts (marked read, sent Fast or by chain).
        onMessagesDisplayed = { candidates ->
            selectedConversation?.let { conversation ->
                scope.launch {
                    // A failed receipt flush is logged with only the exception's class name, and
                    // nothing is shown to the user.
                    runCatching {
                        flushDisplayedReceiptActions(conversation.id, candidates, runtime.attachmentController::sendAttachmentReceipt)
                    }.onFailure { runtime.diagnosticLogRepository.log("WARN", "receipt", "displayed_receipts_failed", conversation.id, details = it.javaClass.simpleName) }
                }
            }
        },
        onSyncIndexerChats = { runtime.chatSyncCoordinator.runDecision(ChatSyncOrchestrator.manual()) },
        onBroadcastPendingOutbox = { runtime.chatOutboxUiCoordinator.broadcastPendingOutbox() },
        onCleanupSelectedOutbox = CleanupSelectedOutboxAction(runtime.chatOutboxUiCoordinator, rootUiState, runtime.messageRepository),
        globalChatWallpaperControls = AlneMexGlobalChatWallpaperControls(
            globalChatWallpaperSkin.value,
            { globalChatWallpaperSkin.value = it; chatWallpaperRevision.value++; saveChatWallpaper() },
            AlneMexGlobalProfileAvatarWallpaperControls(
                globalProfileAvatarWallpaperEnabled.value,
                globalProfileAvatarWallpaperBrightnessPercent.value,
                { globalProfileAvatarWallpaperEnabled.value = it; saveChatWallpaper() },
                { globalProfileAvatarWallpaperBrightnessPercent.value = it; saveChatWallpaper() },
            ),
        ),
        onRequestChallenge = { submitAuthLink(rootUiState.authLink) },
        onApproveChallenge = { authFlowCoordinator?.retry() },
        // The Pulse tab loads, pages and publishes through its Pulse V2 controllers (HomePulseTab);
        // the root keeps the draft and which post or author is open, which those controllers load.
        onRefreshPulseFeed = {},
        onLoadMorePulse = {},
        onPulseDraftChange = UpdatePulseDraftAction(pulseUiState),
        onPublishPulsePost = {},
        onPulseReplyDraftChange = UpdatePulseReplyDraftAction(pulseUiState),
        onPublishPulseReply = {},
        onTogglePulseReaction = { reaction ->
            wallet?.let {
                // Each toggle builds a new feed client and wraps the wallet in a fresh state, so
                // the action sees the wallet captured at this build.
                TogglePulseReactionAction(pulseUiState, mutableStateOf(it), repository, PulseFeedClient(), scope, workUiState)(reaction)
            }
        },
        onOpenPulseAuthor = { pulseUiState.selectedAuthor = it },
        onClosePulseAuthor = ClosePulseAuthorAction(pulseUiState),
        onOpenPulsePost = { pulseUiState.selectedPostId = it },
        onClosePulsePost = ClosePulsePostAction(pulseUiState),
        onRetryPushRegistration = callbacks.onRetryPushRegistration,
        onNodeConnectionModeChange = { settings.saveNode(settings.node.value.copy(mode = it)) },
        onFixedGrpcEndpointChange = { settings.saveNode(settings.node.value.copy(fixedGrpcEndpoint = it)) },
        onFeePolicySettingsChange = settings::saveFeePolicy,
        onRefreshFeeMempool = settings.onRefreshFeeMempool,
        onSetRelaySharing = { contact, enabled ->
            relay.setSharing(contact, enabled, overview.conversations.firstOrNull { it.peerAddress.equals(contact.address, true) }, ::runSend)
        },
        onSelectSharedRelayGrant = relay::select,
        onReleaseSharedRelayGrant = { grant ->
            relay.release(grant, overview.conversations.firstOrNull { it.peerAddress.equals(grant.ownerAddress, true) }, wallet?.address, ::runSend)
        },
        dismissedError = dismissedError,
        groupActionStatus = groupActionStatus,
        selectedGroupJumpEventId = selectedGroupJumpEventId,
        groupOwnSendScrollToken = groupOwnSendScrollToken,
        selectedGroupParticipants = selectedGroupParticipants,
        groupJoinRequestsByGroupId = groupJoinRequestsByGroupId,
        groupMessageDraft = groupMessageDraft,
        groupReplyTarget = groupReplyTarget,
        groupEditTarget = groupEditTarget,
        groupTranslationPresentations = groupTranslationPresentations,
        groupTranslationService = runtime.translationService,
        groupImageAttachmentPickerLauncher = groupImagePicker,
        pendingGroupAttachmentTargetId = pendingGroupAttachmentTargetId,
        pendingGroupAttachmentCaptionDraft = pendingGroupAttachmentCaptionDraft,
        pendingGroupAttachmentWalletProvenance = pendingGroupAttachmentWalletProvenance,
        pendingGroupAttachmentReplySnapshot = pendingGroupAttachmentReplySnapshot,
        groupFileAttachmentPickerLauncher = groupFilePicker,
        contactRequestKasBalanceDialogState = contactRequestKasBalanceDialogState,
        contentDatabase = database,
        attachmentController = runtime.attachmentController,
        activeChatMediaActionTarget = activeChatMediaActionTarget,
        activeChatMediaReactionTarget = activeChatMediaReactionTarget,
        deferredContactRequestKasBalanceDialogState = contactRequestKasBalanceDialogState,
    )
}
