/*
 * Renders the app's root screen in one full-size Box. The Box holds the open chat's wallpaper and
 * a Column with header, status bands and the page chosen by the wallet screen. Over that come the
 * fullscreen media viewer, its action and reaction dialogs, the contact-request balance dialog, a
 * voice mini player, the share handler and the auth overlay. The class keeps every value and
 * callback as fields and draws them in invoke. Group actions are routed through shared
 * MutableState holders into the top-level helpers below, which write the same selection, draft,
 * reply, edit and pending-attachment holders. The viewer watches its media scope's archive in the
 * database and resolves each settled page from that page's current presentation row.
 */
package com.alnemex.android.ui.wallet

import android.content.ActivityNotFoundException
import android.content.Context

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.alnemex.android.auth.ApprovalResult
import com.alnemex.android.auth.AuthLink
import com.alnemex.android.auth.GatewayChallenge
import com.alnemex.android.auth.AlneMexAuthFlowCoordinator
import com.alnemex.android.backup.AlneMexAutomaticBackupResult
import com.alnemex.android.chat.ChatWallpaperSkin
import com.alnemex.android.chat.ContactChatPreferencesStore
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.db.ContactEntity
import com.alnemex.android.db.ContactRequestEntity
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.FastAttachmentEntity
import com.alnemex.android.db.FastMessageEntity
import com.alnemex.android.db.GroupConversationEntity
import com.alnemex.android.db.GroupMessageEntity
import com.alnemex.android.db.MessageEntity
import com.alnemex.android.db.MessageReceiptEntity
import com.alnemex.android.db.OutboxMessageEntity
import com.alnemex.android.db.ReadMarkerEntity
import com.alnemex.android.db.TimelinePresentationRepository
import com.alnemex.android.db.TimelinePresentationSnapshot
import com.alnemex.android.fast.FastSendRouteMode
import com.alnemex.android.features.AlneMexFeature
import com.alnemex.android.features.AlneMexFeatureGate
import com.alnemex.android.growth.GrowthGiftPresentationPolicy
import com.alnemex.android.protocol.AlneMexChatPayload
import com.alnemex.android.pulse.PulsePost
import com.alnemex.android.ui.auth.AlneMexAuthFlowOverlay
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.State
import com.alnemex.android.chat.ChatOutboxBroadcastUseCase
import com.alnemex.android.chat.ChatSendUseCase
import com.alnemex.android.chat.ChatTranslationPresentation
import com.alnemex.android.chat.ChatTranslationPresentationStore
import com.alnemex.android.chat.ChatTranslationSettingsStore
import com.alnemex.android.chat.GroupMessagingUseCase
import com.alnemex.android.chat.GroupTranslationPreferences
import com.alnemex.android.chat.GroupTranslationPreferencesStore
import com.alnemex.android.chat.AlneMexTranslationService
import com.alnemex.android.chat.RelaySharedAccessGrantSettings
import com.alnemex.android.db.ContactRequestRepository
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.db.GroupParticipantEntity
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.groups.GroupsFastFeedJoinRequestSummary
import com.alnemex.android.i18n.AlneMexAppLanguage
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.i18n.localizedUiError
import com.alnemex.android.protocol.AlneMexReplyReferenceSnapshot
import com.alnemex.android.pulse.PulseAuthor
import com.alnemex.android.pulse.PulsePostDetail
import com.alnemex.android.push.PushRegistrationUiState
import com.alnemex.android.wallet.KaspaFeePolicySettings
import com.alnemex.android.wallet.KaspaNodeConnectionMode
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import com.alnemex.android.db.SqlCompactBitmap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.delay
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.alnemex.android.db.TimelinePayloadPresentationEntity
import com.alnemex.android.db.TimelinePresentationSourceKey
import java.io.File
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.alnemex.android.backup.AlneMexBackupManager
import com.alnemex.android.backup.AlneMexBackupOptions
import com.alnemex.android.backup.AlneMexBackupRestoreResult
import com.alnemex.android.backup.AlneMexBackupRunKind
import com.alnemex.android.backup.exportAutomaticBackup
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.i18n.ContactGrowthFirstRunCopy
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds all root-screen input as constructor fields. Some are plain values read for this
 * composition. Others are MutableState holders that the callbacks built in invoke write back into.
 * The class has no other fields, so state that must outlive a recomposition lives in the holders
 * passed in or in the composables it calls. Callers build an instance with current values and call
 * it like a composable function.
 */
internal class AlneMexWalletContentLambda(
    private val screen: WalletScreen,
    private val selectedTab: AppTab,
    private val isOpenChat: Boolean,
    private val context: Context,
    private val wallet: WalletSummary?,
    private val selectedConversation: ConversationEntity?,
    private val selectedGroup: GroupConversationEntity?,
    private val contentContactPreferencesStore: ContactChatPreferencesStore,
    private val profileAvatarWallpapersEnabled: Boolean,
    private val activeChatMedia: ChatFullscreenMedia?,
    private val voicePlaybackState: VoicePlaybackState,
    private val onStopVoicePlayback: () -> Unit,
    private val onToggleVoiceAudioOutput: () -> Unit,
    private val onCycleVoicePlaybackSpeed: () -> Unit,
    private val voicePlaybackSourceTitle: String?,
    private val contacts: List<ContactEntity>,
    private val conversations: List<ConversationEntity>,
    private val onSelectConversation: (String) -> Unit,
    private val onMessageDraftChange: (String) -> Unit,
    private val onTabSelected: (AppTab) -> Unit,
    private val authFlowCoordinator: AlneMexAuthFlowCoordinator?,
    private val globalChatWallpaperSkin: MutableState<ChatWallpaperSkin>,
    private val chatWallpaperRevision: MutableState<Int>,
    private val globalProfileAvatarWallpaperBrightnessPercent: MutableState<Int>,
    private val visibleError: String?,
    private val growthWalletUi: GrowthWalletUiAdapter,
    private val onOpenRestoreChoices: () -> Unit,
    private val isBusy: Boolean,
    private val network: CoreNetwork,
    private val onNetworkChange: (CoreNetwork) -> Unit,
    private val onCreateWallet: () -> Unit,
    private val onOpenImport: () -> Unit,
    private val onOpenBackupRestore: () -> Unit,
    private val onBack: () -> Unit,
    private val importText: String,
    private val onImportTextChange: (String) -> Unit,
    private val onImportWallet: () -> Unit,
    private val backupPhrase: String,
    private val onConfirmBackup: (AlneMexAutomaticBackupResult) -> Unit,
    private val growthPendingInviteUi: GrowthPendingInviteUiAdapter,
    private val renderedVoiceComposerBridge: AlneMexVoiceComposerBridge,
    private val walletRepository: WalletRepository,
    private val walletV2ExperimentalAuthorizationRequest: AlneMexWalletV2ExperimentalAuthorizationRequest?,
    private val growthChatUi: GrowthChatUiAdapter,
    private val authLink: AuthLink?,
    private val gatewayChallenge: GatewayChallenge?,
    private val approvalResult: ApprovalResult?,
    private val authStatus: String,
    private val contactAddress: String,
    private val isContactQrScannerVisible: Boolean,
    private val contactAlias: String,
    private val manualAuthLinkText: String,
    private val isAuthQrScannerVisible: Boolean,
    private val contactRequests: List<ContactRequestEntity>,
    private val groupConversations: List<GroupConversationEntity>,
    private val chatInventoryReady: Boolean,
    private val recentGroupMessages: List<GroupMessageEntity>,
    private val recentGroupMessagesReady: Boolean,
    private val recentMessagesReady: Boolean,
    private val recentMessages: List<MessageEntity>,
    private val directChatUnreadObservation: AppDirectChatUnreadObservation,
    private val readMarkers: List<ReadMarkerEntity>,
    private val selectedConversationJumpMessageId: Long?,
    private val selectedConversationTimelineReady: Boolean,
    private val activeChatRoute: AlneMexActiveChatRoute,
    private val selectedGroupMessages: List<GroupMessageEntity>,
    private val selectedGroupTimelineReady: Boolean,
    private val selectedPeerBalanceSompi: ULong?,
    private val selectedPeerLastSeenAtMillis: Long?,
    private val onContactSettingsOpened: (String) -> Unit,
    private val messages: List<MessageEntity>,
    private val fastMessages: List<FastMessageEntity>,
    private val fastAttachments: List<FastAttachmentEntity>,
    private val archiveMessages: List<MessageEntity>,
    private val receipts: List<MessageReceiptEntity>,
    private val outboxMessages: List<OutboxMessageEntity>,
    private val activeUploads: List<ChatUploadProgressModel>,
    private val chatIssueOverlay: ChatIssueOverlayState?,
    private val pendingOutboxMessages: List<OutboxMessageEntity>,
    private val chatOpenWorkState: ChatOpenWorkState,
    private val chatReceiptSmokeRunState: ChatReceiptSmokeRunState,
    private val canUseGroupTranslation: Boolean,
    private val chatSyncStatus: String,
    private val isChatSyncLoading: Boolean,
    private val outboxBroadcastStatus: String,
    private val isOutboxBroadcasting: Boolean,
    private val pulsePosts: List<PulsePost>,
    private val pulseAuthorPosts: List<PulsePost>,
    private val pulseStatus: String,
    private val pulseAuthorStatus: String,
    private val pulseDraft: String,
    private val pulseReplyDraft: String,
    private val pulsePublishStatus: String,
    private val pulseReplyStatus: String,
    private val pulseReactionStatus: String,
    private val pulseHasMore: Boolean,
    private val isPulseLoading: Boolean,
    private val selectedPulsePostId: String?,
    private val selectedPulseAuthor: PulseAuthor?,
    private val pulsePostDetail: PulsePostDetail?,
    private val pulseDetailStatus: String,
    private val isPulseDetailLoading: Boolean,
    private val isPulseAuthorLoading: Boolean,
    private val pushRegistrationStatus: PushRegistrationUiState,
    private val appLanguage: AlneMexAppLanguage,
    private val onAppLanguageChange: (AlneMexAppLanguage) -> Unit,
    private val nodeConnectionMode: KaspaNodeConnectionMode,
    private val fixedGrpcEndpoint: String,
    private val feePolicySettings: KaspaFeePolicySettings,
    private val feeMempoolSize: Long?,
    private val feeMempoolUpdatedAtMillis: Long?,
    private val feeMempoolStatus: String,
    private val isFeeMempoolRefreshing: Boolean,
    private val messageDraft: String,
    private val reviewedOutgoingTranslationDraft: ReviewedOutgoingTranslationDraft?,
    private val chatReplyTarget: MessageEntity?,
    private val attachmentBubbleStates: Map<Long, AttachmentBubbleState>,
    private val showAttachmentActions: Boolean,
    private val paymentRequestV2Actions: WalletV2PaymentRequestChatActions,
    private val onRevealBackup: () -> Unit,
    private val onLogoutWallet: () -> Unit,
    private val onDeleteWallet: () -> Unit,
    private val onDismissAuthLink: () -> Unit,
    private val onManualAuthLinkTextChange: (String) -> Unit,
    private val onOpenManualAuthLink: () -> Unit,
    private val onAuthQrScanned: (String) -> Unit,
    private val onToggleAuthQrScanner: () -> Unit,
    private val onContactAddressChange: (String) -> Unit,
    private val onContactQrScanned: (String) -> Unit,
    private val onToggleContactQrScanner: () -> Unit,
    private val onContactAliasChange: (String) -> Unit,
    private val onSaveContact: () -> Unit,
    private val contactRequestActions: ContactRequestUiCallbacks,
    private val onJumpToConversationMessage: (String, Long) -> Unit,
    private val selectedGroupId: MutableState<String?>,
    private val onCloseConversation: () -> Unit,
    private val onReviewedOutgoingTranslationDraftChange: (ReviewedOutgoingTranslationDraft?) -> Unit,
    private val onSendMessage: (FastSendRouteMode) -> Unit,
    private val sendGroupMessageAction: () -> Unit,
    private val scope: CoroutineScope,
    private val groupMessagingUseCase: GroupMessagingUseCase,
    private val groupChatStatusByGroupId: MutableState<Map<String, String>>,
    private val contentOutboxBroadcastUseCase: ChatOutboxBroadcastUseCase,
    private val groupTranslationPreferences: MutableState<GroupTranslationPreferences?>,
    private val groupTranslationPreferencesStore: GroupTranslationPreferencesStore,
    private val groupTranslationSettingsStore: ChatTranslationSettingsStore,
    private val groupTranslationPresentationStore: ChatTranslationPresentationStore,
    private val contentWalletRepository: WalletRepository,
    private val contactRequestRepository: ContactRequestRepository,
    private val contactRequestKasBalanceChecker: ContactRequestKasBalanceChecking,
    private val conversationRepository: ConversationRepository,
    private val contentChatSendUseCase: ChatSendUseCase,
    private val onSendPayment: (String, String) -> Unit,
    private val onSendHandshake: () -> Unit,
    private val onQuoteMessage: (MessageEntity) -> Unit,
    private val onCancelQuote: () -> Unit,
    private val onReactToMessage: (MessageEntity, String, FastSendRouteMode) -> Unit,
    private val onCopyMessage: (MessageEntity) -> Unit,
    private val onCopyTransactionId: (MessageEntity) -> Unit,
    private val onOpenTransactionExplorer: (MessageEntity) -> Unit,
    private val onDeleteMessageForMe: (MessageEntity) -> Unit,
    private val onDeleteMessageForEveryone: (MessageEntity) -> Unit,
    private val onRetryFastMessage: (FastMessageEntity) -> Unit,
    private val onToggleAttachmentActions: () -> Unit,
    private val onPickImageAttachment: () -> Unit,
    private val onPickVideoAttachment: () -> Unit,
    private val onPickFileAttachment: () -> Unit,
    private val toggleDirectVoiceRecordingAction: () -> Unit,
    private val toggleDirectVoiceRecordingPauseAction: () -> Unit,
    private val playDirectVoiceDraftPreviewAction: () -> Unit,
    private val discardDirectVoiceDraftAction: () -> Unit,
    private val toggleGroupVoiceRecordingAction: () -> Unit,
    private val playGroupVoiceDraftPreviewAction: () -> Unit,
    private val discardGroupVoiceDraftAction: () -> Unit,
    private val onPlayVoiceAttachment: (MessageEntity) -> Unit,
    private val onOpenAttachment: (ChatAttachmentOpenRequest) -> Unit,
    private val onOpenGroupVisualAttachment: (GroupMediaViewerRequest) -> Unit,
    private val onSaveAttachment: (ChatAttachmentOpenRequest) -> Unit,
    private val onSaveGalleryMessagesToDevice: (List<MessageEntity>) -> Unit,
    private val onSendGalleryMessages: (List<MessageEntity>) -> Unit,
    private val onDismissChatIssueOverlay: (ChatIssueOverlayState) -> Unit,
    private val onDismissChatMedia: () -> Unit,
    private val onShareChatMedia: (ChatFullscreenMedia) -> Unit,
    private val onMessagesDisplayed: (List<VisibleReadReceiptCandidate>) -> Unit,
    private val onSyncIndexerChats: () -> Unit,
    private val onBroadcastPendingOutbox: () -> Unit,
    private val onCleanupSelectedOutbox: () -> Unit,
    private val globalChatWallpaperControls: AlneMexGlobalChatWallpaperControls,
    private val onRequestChallenge: () -> Unit,
    private val onApproveChallenge: () -> Unit,
    private val onRefreshPulseFeed: () -> Unit,
    private val onLoadMorePulse: () -> Unit,
    private val onPulseDraftChange: (String) -> Unit,
    private val onPublishPulsePost: () -> Unit,
    private val onPulseReplyDraftChange: (String) -> Unit,
    private val onPublishPulseReply: () -> Unit,
    private val onTogglePulseReaction: (String) -> Unit,
    private val onOpenPulseAuthor: (PulseAuthor) -> Unit,
    private val onClosePulseAuthor: () -> Unit,
    private val onOpenPulsePost: (String) -> Unit,
    private val onClosePulsePost: () -> Unit,
    private val onRetryPushRegistration: () -> Unit,
    private val onNodeConnectionModeChange: (KaspaNodeConnectionMode) -> Unit,
    private val onFixedGrpcEndpointChange: (String) -> Unit,
    private val onFeePolicySettingsChange: (KaspaFeePolicySettings) -> Unit,
    private val onRefreshFeeMempool: () -> Unit,
    private val onSetRelaySharing: (ContactEntity, Boolean) -> Unit,
    private val onSelectSharedRelayGrant: (RelaySharedAccessGrantSettings) -> Unit,
    private val onReleaseSharedRelayGrant: (RelaySharedAccessGrantSettings) -> Unit,
    private val dismissedError: MutableState<String?>,
    private val groupActionStatus: MutableState<String?>,
    private val selectedGroupJumpEventId: MutableState<String?>,
    private val groupOwnSendScrollToken: MutableState<GroupOwnSendScrollToken?>,
    private val selectedGroupParticipants: State<List<GroupParticipantEntity>>,
    private val groupJoinRequestsByGroupId: MutableState<Map<String, List<GroupsFastFeedJoinRequestSummary>>>,
    private val groupMessageDraft: MutableState<String>,
    private val groupReplyTarget: MutableState<GroupMessageEntity?>,
    private val groupEditTarget: MutableState<GroupMessageEntity?>,
    private val groupTranslationPresentations: MutableState<Map<Long, ChatTranslationPresentation>>,
    private val groupTranslationService: AlneMexTranslationService,
    private val groupImageAttachmentPickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, List<@JvmWildcard Uri>>,
    private val pendingGroupAttachmentTargetId: MutableState<String?>,
    private val pendingGroupAttachmentCaptionDraft: MutableState<String>,
    private val pendingGroupAttachmentWalletProvenance: MutableState<ChatWalletProvenance?>,
    private val pendingGroupAttachmentReplySnapshot: MutableState<AlneMexReplyReferenceSnapshot?>,
    private val groupFileAttachmentPickerLauncher: ManagedActivityResultLauncher<Array<String>, List<@JvmWildcard Uri>>,
    private val contactRequestKasBalanceDialogState: MutableState<ContactRequestKasBalanceState?>,
    private val contentDatabase: AlneMexDatabase,
    private val attachmentController: ChatAttachmentController,
    private val activeChatMediaActionTarget: MutableState<SqlAttachmentActionDescriptor?>,
    private val activeChatMediaReactionTarget: MutableState<SqlAttachmentActionDescriptor?>,
    private val deferredContactRequestKasBalanceDialogState: State<ContactRequestKasBalanceState?>
) {
    // Draws the screen. Inside the outer Box, later children paint over earlier ones, so the order
    // below sets the stacking: wallpaper, content column, media viewer, dialogs, mini player,
    // share handler and auth overlay last.
    @Composable
    operator fun invoke() {
        // Remembered at this call site, so the Column's scroll offset survives recomposition. The
        // same state object is also handed to HomeState, so Home and this Column share one offset.
        val scrollState: ScrollState = rememberScrollState()
        // True only on the Home screen with the Chats, Requests or Pulse tab selected. For
        // example, Home with any other tab gives false and gets the normal header, scroll and
        // spacing; a non-Home screen is always false here.
        val globalChatSurface: Boolean = screen == WalletScreen.Home &&
                setOf(AppTab.Chats, AppTab.Requests, AppTab.Pulse).contains(selectedTab)
        // These screens manage their own layout and are not wrapped in the shared vertical scroll.
        val unscrolledScreen: Boolean =
            screen == WalletScreen.GrowthPendingInvite || screen == WalletScreen.Loading
        // The header shows neither on a chat surface nor on the listed loading, failure, growth
        // and restore screens. For example, Onboarding, Import, Backup, and Home on a non-chat tab
        // all show it.
        val showAppHeader: Boolean = !globalChatSurface && !setOf(
            WalletScreen.Loading,
            WalletScreen.IdentityLoadFailed,
            WalletScreen.GrowthWelcome,
            WalletScreen.RestoreChoices,
            WalletScreen.RestoreBackup,
            WalletScreen.GrowthIdentityReady,
            WalletScreen.GrowthGift,
            WalletScreen.GrowthPendingInvite
        ).contains(screen)
        Box(modifier = Modifier.fillMaxSize()) {
            // The wallpaper is only drawn while a chat is open. It comes first in the Box, so the
            // column content paints over it.
            if (isOpenChat) {
                // The own-chat flag is true only for a direct conversation with no group selected.
                // The skin, revision and brightness are read from their states here, so writing
                // any of them recomposes the wallpaper with the new value.
                AlneMexActiveChatWallpaper(
                    Modifier.fillMaxSize(),
                    context,
                    wallet?.address,
                    selectedConversation?.peerAddress,
                    selectedConversation != null && selectedGroup == null,
                    globalChatWallpaperSkin.value,
                    contentContactPreferencesStore,
                    chatWallpaperRevision.value,
                    profileAvatarWallpapersEnabled,
                    globalProfileAvatarWallpaperBrightnessPercent.value
                )
            }
            // Chat surfaces use tighter spacing. They get 14 dp side and 10 dp vertical padding
            // with 10 dp gaps, instead of 16, 12 and 14 dp.
            val contentPadding: Dp = (if (globalChatSurface) 14 else 16).dp
            val verticalPadding: Dp = (if (globalChatSurface) 10 else 12).dp
            // Chat surfaces and the loading and pending-invite screens get no scroll modifier, so
            // they are laid out in the Column's bounded height. Every other screen scrolls as one
            // unit with the remembered state.
            val scrollModifier: Modifier = if (!globalChatSurface && !unscrolledScreen)
                Modifier.verticalScroll(scrollState)
            else
                Modifier

            val contentArrangement = if (globalChatSurface) {
                Arrangement.spacedBy(10.dp)
            } else {
                Arrangement.spacedBy(14.dp)
            }
            // The scroll modifier sits before the padding, so the padding scrolls together with
            // the content rather than staying fixed at the edges.
            Column(
                modifier = Modifier.fillMaxSize()
                    .then(scrollModifier)
                    .padding(horizontal = contentPadding, vertical = verticalPadding),
                verticalArrangement = contentArrangement
            ) {
                // The header is only drawn on the screens selected by showAppHeader above.
                if (showAppHeader) {
                    AppHeader()
                }
                // Dismissing writes the shown text into dismissedError. This class never clears
                // visibleError itself, so the band stays until the caller passes a different
                // value.
                visibleError?.let {
                    StatusBand(
                        it,
                        onDismiss = { dismissedError.value = it }
                    )
                }
                // A status stored for the selected group takes priority. visibleText gets the
                // whole per-group map and the selected id, which may be null when no group is
                // open.
                val visibleGroupStatus = GroupScopedActionStatusPolicy.visibleText(
                    groupChatStatusByGroupId.value,
                    selectedGroupId.value
                )
                // For example, with a status stored for the selected group, that text is shown.
                // Without one, the general group status shows only while no chat route is open. An
                // open chat hides it, but the text stays in groupActionStatus and reappears once
                // the route is None again.
                val actionStatusText: String? =
                    visibleGroupStatus ?: groupActionStatus.value?.takeUnless {
                        activeChatRoute != AlneMexActiveChatRoute.None
                    }
                actionStatusText?.let {
                    // The tone comes from groupActionStatusToneFor, which reads trailing dots and
                    // failure words in the text itself.
                    StatusBand(
                        it,
                        tone = groupActionStatusToneFor(it),
                        onDismiss = {
                            if (visibleGroupStatus != null) {
                                // Dismiss clears whichever source produced the band. That is
                                // either the selected group's entry in the map, set to null, or
                                // the general status, so the other source can still show
                                // afterwards.
                                setGroupChatStatus(groupChatStatusByGroupId, selectedGroupId.value, null)
                            } else {
                                groupActionStatus.value = null
                            }
                        }
                    )
                }
                // Picks the page for the current wallet screen. Only Home reads the group and
                // voice state collected below; the other branches use the growth adapter and plain
                // callbacks.
                when (screen) {
                    WalletScreen.Loading -> {
                        // First-run builds get the growth loading view with its copy; otherwise
                        // the plain loading state is shown.
                        if (growthWalletUi.firstRunEnabled) {
                            GrowthIdentityLoadingState(growthWalletUi.copy)
                        } else {
                            LoadingState()
                        }
                    }
                    WalletScreen.IdentityLoadFailed -> {
                        GrowthIdentityLoadFailureState(
                            growthWalletUi.copy,
                            growthWalletUi.onIdentityLoadRetry
                        )
                    }
                    WalletScreen.GrowthWelcome -> {
                        val quickCopy = growthWalletUi.quickCopy
                        // Without quick copy, the failure state with its retry callback stands in
                        // for the welcome page. RestoreChoices and RestoreBackup fall back the
                        // same way.
                        if (quickCopy == null) {
                            GrowthIdentityLoadFailureState(
                                growthWalletUi.copy,
                                growthWalletUi.onIdentityLoadRetry
                            )
                        } else {
                            GrowthIdentityBackupQuickState(
                                quickCopy,
                                growthWalletUi.identityBackup,
                                growthWalletUi.identityBackupDispatchPending,
                                growthWalletUi.identityBackupDestinationLabel,
                                growthWalletUi.identityBackupFolderPermissionError,
                                growthWalletUi.onQuickIdentityBackup,
                                growthWalletUi.onChangeIdentityBackupDestination,
                                onOpenRestoreChoices
                            ) {
                                // The onboarding page is passed as trailing content of the
                                // quick-backup state. The four growth values are passed only
                                // during an active first run and are null otherwise, so outside a
                                // first run onboarding gets no growth copy or saved-wallet hooks.
                                OnboardingState(
                                    isBusy,
                                    network,
                                    onNetworkChange,
                                    onCreateWallet,
                                    onOpenRestoreChoices,
                                    if (growthWalletUi.activeFirstRun) growthWalletUi.copy else null,
                                    if (growthWalletUi.activeFirstRun) growthWalletUi.onBeforeSavedWalletActivation else null,
                                    if (growthWalletUi.activeFirstRun) growthWalletUi.onDeleteSavedWallet else null,
                                    if (growthWalletUi.activeFirstRun) growthWalletUi.onSavedWalletActivated else null
                                )
                            }
                        }
                    }
                    WalletScreen.Onboarding -> {
                        // Same arguments as the onboarding content inside the welcome branch, so
                        // both paths behave alike; a change to one call belongs in the other as
                        // well.
                        OnboardingState(
                            isBusy,
                            network,
                            onNetworkChange,
                            onCreateWallet,
                            onOpenRestoreChoices,
                            if (growthWalletUi.activeFirstRun) growthWalletUi.copy else null,
                            if (growthWalletUi.activeFirstRun) growthWalletUi.onBeforeSavedWalletActivation else null,
                            if (growthWalletUi.activeFirstRun) growthWalletUi.onDeleteSavedWallet else null,
                            if (growthWalletUi.activeFirstRun) growthWalletUi.onSavedWalletActivated else null
                        )
                    }
                    WalletScreen.RestoreChoices -> {
                        val quickCopy = growthWalletUi.quickCopy
                        if (quickCopy == null) {
                            GrowthIdentityLoadFailureState(
                                growthWalletUi.copy,
                                growthWalletUi.onIdentityLoadRetry
                            )
                        } else {
                            // The restore choices are enabled only while nothing is busy, by
                            // passing the inverted busy flag.
                            GrowthIdentityRestoreChoiceState(
                                quickCopy,
                                !isBusy,
                                onOpenImport,
                                onOpenBackupRestore,
                                onBack
                            )
                        }
                    }
                    WalletScreen.Import -> {
                        ImportState(
                            importText,
                            isBusy,
                            network,
                            onNetworkChange,
                            onImportTextChange,
                            onImportWallet,
                            onBack
                        )
                    }
                    WalletScreen.RestoreBackup -> {
                        val quickCopy = growthWalletUi.quickCopy
                        if (quickCopy == null) {
                            GrowthIdentityLoadFailureState(
                                growthWalletUi.copy,
                                growthWalletUi.onIdentityLoadRetry
                            )
                        } else {
                            // The restore-success handler and both external-identity hooks are
                            // passed only during an active first run; otherwise the restore page
                            // gets null for each.
                            GrowthAlneMexBackupRestoreState(
                                quickCopy,
                                isBusy,
                                if (growthWalletUi.activeFirstRun) growthWalletUi.onRestoreSucceeded else null,
                                if (growthWalletUi.activeFirstRun) growthWalletUi.onBeforeExternalIdentityOperation else null,
                                if (growthWalletUi.activeFirstRun) growthWalletUi.onExternalIdentityOperationFailed else null,
                                onBack
                            )
                        }
                    }
                    WalletScreen.Backup -> {
                        // The backup step gets first-run copy and hooks only in an active first
                        // run. GrowthGiftPresentationPolicy decides from the same flag whether the
                        // gift shows.
                        BackupState(
                            backupPhrase,
                            wallet,
                            onConfirmBackup,
                            if (growthWalletUi.activeFirstRun) growthWalletUi.copy else null,
                            GrowthGiftPresentationPolicy.showInBackup(growthWalletUi.activeFirstRun),
                            if (growthWalletUi.activeFirstRun) growthWalletUi.onRestoreSucceeded else null,
                            if (growthWalletUi.activeFirstRun) growthWalletUi.onBeforeExternalIdentityOperation else null,
                            if (growthWalletUi.activeFirstRun) growthWalletUi.onExternalIdentityOperationFailed else null
                        )
                    }
                    WalletScreen.GrowthIdentityReady -> {
                        GrowthIdentityReadyState(
                            growthWalletUi.copy,
                            growthWalletUi.hasPendingInvite,
                            growthWalletUi.onIdentityReadyCheckInvite,
                            growthWalletUi.onIdentityReadyExplore
                        )
                    }
                    WalletScreen.GrowthGift -> {
                        GrowthPostIdentityGiftState(
                            growthWalletUi.copy,
                            wallet,
                            growthWalletUi.onGiftContinue
                        )
                    }
                    WalletScreen.GrowthPendingInvite -> {
                        GrowthPendingInviteState(growthPendingInviteUi)
                    }
                    WalletScreen.Home -> {
                        // These holders are read here, inside composition, so a write to any of
                        // them recomposes this branch and HomeState receives the new values on the
                        // next pass.
                        val visibleGroupId = selectedGroupId.value
                        val groupJumpEventId = selectedGroupJumpEventId.value
                        val ownSendScrollToken = groupOwnSendScrollToken.value
                        val groupParticipants = selectedGroupParticipants.value
                        // Join requests come from the per-group map under the selected group's id.
                        // No selected group or no entry for it gives an empty list.
                        val groupJoinRequests = selectedGroup?.let {
                            groupJoinRequestsByGroupId.value[it.groupId]
                        } ?: emptyList()
                        val groupDraft = groupMessageDraft.value
                        val groupReply = groupReplyTarget.value
                        val groupEdit = groupEditTarget.value
                        val translationPresentations = groupTranslationPresentations.value
                        val translationPreferences = groupTranslationPreferences.value
                        // The voice composer's projection is unpacked into plain values because
                        // HomeState takes them as separate parameters.
                        val recording = renderedVoiceComposerBridge.projection.isRecording
                        val recordingPaused = renderedVoiceComposerBridge.projection.isRecordingPaused
                        val recordingDurationMillis = renderedVoiceComposerBridge.projection.recordingDurationMillis
                        val hasDraft = renderedVoiceComposerBridge.projection.hasDraft
                        val draftDurationMillis = renderedVoiceComposerBridge.projection.draftDurationMillis
                        val draftWaveformBars = renderedVoiceComposerBridge.projection.draftWaveformBars
                        val draftSending = renderedVoiceComposerBridge.projection.isDraftSending
                        val inputAvailable = renderedVoiceComposerBridge.projection.isInputAvailable
                        // Captures the Column's receiver so the join-submit handler built below
                        // gets the ColumnScope it needs.
                        val columnScope = this
                        // HomeState takes almost everything positionally, so the argument order
                        // must match its parameter list exactly. The lambdas below are created on
                        // each recomposition and close over the MutableState holders rather than
                        // their current values, so they always write the latest state.
                        HomeState(
                            walletRepository, walletV2ExperimentalAuthorizationRequest, wallet, network,
                            onNetworkChange, growthChatUi, isBusy, selectedTab, scrollState,
                            authLink, gatewayChallenge, approvalResult, authStatus, contactAddress,
                            isContactQrScannerVisible, contactAlias, manualAuthLinkText, isAuthQrScannerVisible,
                            contacts, contactRequests, conversations, groupConversations, chatInventoryReady,
                            recentGroupMessages, recentGroupMessagesReady, recentMessagesReady, recentMessages,
                            directChatUnreadObservation, readMarkers, selectedConversation,
                            selectedConversationJumpMessageId, selectedConversationTimelineReady, activeChatRoute,
                            selectedGroup, visibleGroupId, groupJumpEventId, ownSendScrollToken, groupParticipants,
                            selectedGroupMessages, selectedGroupTimelineReady, groupJoinRequests, groupDraft,
                            groupReply, groupEdit, selectedPeerBalanceSompi, selectedPeerLastSeenAtMillis,
                            onContactSettingsOpened, messages, fastMessages, fastAttachments, archiveMessages,
                            receipts, outboxMessages, activeUploads, chatIssueOverlay, pendingOutboxMessages,
                            chatOpenWorkState, chatReceiptSmokeRunState, translationPresentations,
                            translationPreferences, canUseGroupTranslation, chatSyncStatus, isChatSyncLoading,
                            outboxBroadcastStatus, isOutboxBroadcasting, pulsePosts, pulseAuthorPosts, pulseStatus,
                            pulseAuthorStatus, pulseDraft, pulseReplyDraft, pulsePublishStatus, pulseReplyStatus,
                            pulseReactionStatus, pulseHasMore, isPulseLoading, selectedPulsePostId,
                            selectedPulseAuthor, pulsePostDetail, pulseDetailStatus, isPulseDetailLoading,
                            isPulseAuthorLoading, pushRegistrationStatus, appLanguage, onAppLanguageChange,
                            nodeConnectionMode, fixedGrpcEndpoint, feePolicySettings, feeMempoolSize,
                            feeMempoolUpdatedAtMillis, feeMempoolStatus, isFeeMempoolRefreshing, messageDraft,
                            reviewedOutgoingTranslationDraft, chatReplyTarget, recording, recordingPaused,
                            recordingDurationMillis, hasDraft, draftDurationMillis, draftWaveformBars, draftSending,
                            inputAvailable, attachmentBubbleStates, voicePlaybackState, voicePlaybackSourceTitle,
                            showAttachmentActions, paymentRequestV2Actions, onCreateWallet, onOpenImport,
                            onRevealBackup, onLogoutWallet, onDeleteWallet, onDismissAuthLink,
                            onManualAuthLinkTextChange, onOpenManualAuthLink, onAuthQrScanned, onToggleAuthQrScanner,
                            onContactAddressChange, onContactQrScanned, onToggleContactQrScanner,
                            onContactAliasChange, onSaveContact, contactRequestActions, onSelectConversation,
                            onJumpToConversationMessage,
                            {
                                // This callback and the later close callback end the visible chat
                                // the same way. Besides closing the conversation, they clear the
                                // group selection, jump target, draft, reply and edit.
                                closeVisibleChatRoute(
                                    onCloseConversation, selectedGroupId, selectedGroupJumpEventId,
                                    groupMessageDraft, groupReplyTarget, groupEditTarget
                                )
                            },
                            { groupId: String ->
                                if (AlneMexFeatureGate.isEnabled(AlneMexFeature.Groups)) {
                                    // Opening a group is allowed only while the Groups feature
                                    // gate is on.
                                    openGroupRoute(onCloseConversation, selectedGroupJumpEventId, selectedGroupId, groupId)
                                } else {
                                    // With the gate off, the gate's unavailable message lands in
                                    // the general status band. If a chat route is open, that band
                                    // stays hidden until it closes.
                                    groupActionStatus.value = AlneMexFeatureGate.unavailableMessage(AlneMexFeature.Groups)
                                }
                            },
                            {
                                closeVisibleChatRoute(
                                    onCloseConversation, selectedGroupId, selectedGroupJumpEventId,
                                    groupMessageDraft, groupReplyTarget, groupEditTarget
                                )
                            },
                            onMessageDraftChange, onReviewedOutgoingTranslationDraftChange, onSendMessage,
                            { draftText: String ->
                                groupMessageDraft.value = alnemexClampChatTextDraft(draftText)
                            },
                            sendGroupMessageAction,
                            { first, second, third ->
                                onGroupMessagesVisible(scope, groupMessagingUseCase, first, second, third)
                            },
                            { message: GroupMessageEntity ->
                                groupReplyTarget.value = message
                                // Starting a reply drops any edit in progress, so the composer
                                // then sends a reply rather than an edit.
                                groupEditTarget.value = null
                            },
                            { message, first, second ->
                                onGroupMessageReaction(
                                    wallet, scope, selectedGroupId, groupChatStatusByGroupId, context,
                                    groupMessagingUseCase, contentOutboxBroadcastUseCase, groupActionStatus,
                                    message, first, second
                                )
                            },
                            { groupReplyTarget.value = null },
                            { message: GroupMessageEntity ->
                                groupEditTarget.value = message
                                // Editing replaces any reply and loads the message's parsed
                                // display text into the draft, overwriting whatever was typed.
                                groupReplyTarget.value = null
                                // The stored payload is parsed, so the draft gets the visible text
                                // rather than the raw encoded payload.
                                groupMessageDraft.value = AlneMexChatPayload.parse(message.payload).displayText
                            },
                            {
                                // Cancelling an edit also empties the draft, so the old message
                                // text is not left in the composer to go out as a new message.
                                groupEditTarget.value = null
                                groupMessageDraft.value = ""
                            },
                            { message ->
                                onDeleteGroupMessage(
                                    wallet, scope, selectedGroupId, groupChatStatusByGroupId,
                                    groupMessagingUseCase, contentOutboxBroadcastUseCase, groupActionStatus, message
                                )
                            },
                            { preferences ->
                                val normalized = preferences.normalized
                                // Normalized preferences update the state even when no group is
                                // selected. They are saved to the store only under a selected
                                // group id.
                                groupTranslationPreferences.value = normalized
                                val groupId = selectedGroupId.value
                                if (groupId != null) {
                                    groupTranslationPreferencesStore.save(groupId, normalized)
                                }
                            },
                            { target ->
                                translateGroupMessage(
                                    groupTranslationSettingsStore, groupTranslationPresentationStore, wallet,
                                    canUseGroupTranslation, scope, groupChatStatusByGroupId,
                                    groupTranslationPreferences, groupTranslationPresentations,
                                    groupTranslationService, contentWalletRepository, target
                                )
                            },
                            {
                                // The group id is read when the tap happens, not when the lambda
                                // is built. Without a selected group the tap does nothing.
                                val groupId = selectedGroupId.value
                                if (groupId != null) {
                                    pickGroupImageAttachment(
                                        onCloseConversation, selectedGroupJumpEventId, selectedGroupId,
                                        groupImageAttachmentPickerLauncher, wallet, scope, groupChatStatusByGroupId,
                                        pendingGroupAttachmentTargetId, groupMessageDraft,
                                        pendingGroupAttachmentCaptionDraft, pendingGroupAttachmentWalletProvenance,
                                        groupReplyTarget, context, pendingGroupAttachmentReplySnapshot, groupId
                                    )
                                }
                            },
                            {
                                // Same guard as the image pick: no selected group means no picker
                                // and no pending state.
                                val groupId = selectedGroupId.value
                                if (groupId != null) {
                                    pickGroupFileAttachment(
                                        onCloseConversation, selectedGroupJumpEventId, selectedGroupId,
                                        groupFileAttachmentPickerLauncher, wallet, scope, groupChatStatusByGroupId,
                                        pendingGroupAttachmentTargetId, groupMessageDraft,
                                        pendingGroupAttachmentCaptionDraft, pendingGroupAttachmentWalletProvenance,
                                        groupReplyTarget, context, pendingGroupAttachmentReplySnapshot, groupId
                                    )
                                }
                            },
                            { first, second, third, fourth ->
                                onCreateGroup(
                                    wallet, scope, groupActionStatus, groupMessagingUseCase, onCloseConversation,
                                    selectedGroupJumpEventId, selectedGroupId, groupMessageDraft,
                                    contentOutboxBroadcastUseCase, groupChatStatusByGroupId,
                                    first, second, third, fourth
                                )
                            },
                            { argument ->
                                JoinPreviewStatus(groupActionStatus, groupMessagingUseCase)(argument)
                            },
                            { first, second, third ->
                                JoinSubmit(columnScope, groupActionStatus, groupMessagingUseCase, groupMessageDraft)(
                                    first, second, third
                                )
                            },
                            { group, members ->
                                onAddGroupParticipants(
                                    wallet, scope, groupChatStatusByGroupId, groupMessagingUseCase,
                                    contentOutboxBroadcastUseCase, groupActionStatus, group, members
                                )
                            },
                            { group, first, second ->
                                onUpdateGroupDetails(
                                    scope, groupMessagingUseCase, contentOutboxBroadcastUseCase, groupActionStatus,
                                    groupChatStatusByGroupId, group, first, second
                                )
                            },
                            { group, admissionMode, callback ->
                                onPublishGroupJoinAdmissionMode(
                                    wallet, scope, groupChatStatusByGroupId, groupMessagingUseCase,
                                    contentOutboxBroadcastUseCase, groupActionStatus, group, admissionMode, callback
                                )
                            },
                            { group ->
                                onLoadGroupJoinRequests(scope, groupMessagingUseCase, groupJoinRequestsByGroupId, group)
                            },
                            { group, request ->
                                onApproveGroupJoinRequest(
                                    scope, groupJoinRequestsByGroupId, groupMessagingUseCase,
                                    groupChatStatusByGroupId, group, request
                                )
                            },
                            { group, request ->
                                onRejectGroupJoinRequest(
                                    scope, groupMessagingUseCase, groupJoinRequestsByGroupId, group, request
                                )
                            },
                            { group ->
                                onRotateGroupInvite(
                                    wallet, scope, groupChatStatusByGroupId, groupMessagingUseCase,
                                    contentOutboxBroadcastUseCase, groupActionStatus, group
                                )
                            },
                            { group ->
                                onResendGroupState(
                                    wallet, scope, groupChatStatusByGroupId, groupMessagingUseCase,
                                    contentOutboxBroadcastUseCase, groupActionStatus, group
                                )
                            },
                            { group ->
                                onLeaveGroup(
                                    wallet, scope, groupChatStatusByGroupId, groupMessagingUseCase,
                                    selectedGroupJumpEventId, selectedGroupId, groupMessageDraft,
                                    contentOutboxBroadcastUseCase, groupActionStatus, group
                                )
                            },
                            { group ->
                                onDissolveGroup(
                                    wallet, scope, groupChatStatusByGroupId, groupMessagingUseCase,
                                    contentOutboxBroadcastUseCase, groupActionStatus, group
                                )
                            },
                            { participant ->
                                onSendGroupParticipantContactRequest(
                                    wallet, context, scope, selectedGroupId, groupChatStatusByGroupId,
                                    contactRequestKasBalanceChecker, contactRequestRepository,
                                    contactRequestKasBalanceDialogState, contentOutboxBroadcastUseCase,
                                    conversationRepository, contentChatSendUseCase, participant
                                )
                            },
                            onSendPayment, onSendHandshake, onQuoteMessage, onCancelQuote, onReactToMessage,
                            onCopyMessage, onCopyTransactionId, onOpenTransactionExplorer, onDeleteMessageForMe,
                            onDeleteMessageForEveryone, onRetryFastMessage, onToggleAttachmentActions,
                            onPickImageAttachment, onPickVideoAttachment, onPickFileAttachment,
                            toggleDirectVoiceRecordingAction, toggleDirectVoiceRecordingPauseAction,
                            playDirectVoiceDraftPreviewAction, discardDirectVoiceDraftAction,
                            toggleGroupVoiceRecordingAction, playGroupVoiceDraftPreviewAction,
                            discardGroupVoiceDraftAction, onPlayVoiceAttachment, onStopVoicePlayback,
                            onToggleVoiceAudioOutput, onCycleVoicePlaybackSpeed, onOpenAttachment,
                            onOpenGroupVisualAttachment, onSaveAttachment, onSaveGalleryMessagesToDevice,
                            onSendGalleryMessages, onDismissChatIssueOverlay, onDismissChatMedia, onShareChatMedia,
                            onMessagesDisplayed, onSyncIndexerChats, onBroadcastPendingOutbox,
                            onCleanupSelectedOutbox, globalChatWallpaperControls,
                            {
                                // Bumping the revision changes a value that the wallpaper above
                                // reads, so the wallpaper recomposes with the new input. For
                                // example, a revision of 3 becomes 4.
                                chatWallpaperRevision.value = chatWallpaperRevision.value + 1
                            },
                            onRequestChallenge, onApproveChallenge, onRefreshPulseFeed, onLoadMorePulse,
                            onPulseDraftChange, onPublishPulsePost, onPulseReplyDraftChange, onPublishPulseReply,
                            onTogglePulseReaction, onOpenPulseAuthor, onClosePulseAuthor, onOpenPulsePost,
                            onClosePulsePost, onRetryPushRegistration, onNodeConnectionModeChange,
                            onFixedGrpcEndpointChange, onFeePolicySettingsChange, onRefreshFeeMempool,
                            onSetRelaySharing, onSelectSharedRelayGrant, onReleaseSharedRelayGrant, onTabSelected,
                            onJumpToGroupEvent = { selectedGroupJumpEventId.value = it },
                        ).run { Content() }
                    }
                }
            }
            val media: ChatFullscreenMedia? = activeChatMedia
            // Stays null unless an open viewer has an authoritative catalog. The action and
            // reaction dialogs below use it to decide whether their target still belongs to the
            // gallery.
            var galleryIdentitySet: Set<FullscreenSqlMediaIdentity>? = null
            // The viewer and its gallery observers exist only while a media item is open. Once the
            // item is gone, all state remembered inside this branch is dropped, and the next
            // opening starts fresh.
            if (media != null) {
                // The flow is rebuilt only when the scope kind, scope id or database changes. A
                // group scope reads group sources; any other kind reads direct, fast and outbox
                // sources together.
                val archiveFlow = remember(media.scopeKind, contentDatabase, media.scopeId) {
                    TimelinePresentationRepository(contentDatabase).observeCompleteMediaArchiveScope(
                        media.scopeKind,
                        media.scopeId,
                        if (media.scopeKind == "group") listOf("group") else listOf("direct", "fast", "outbox")
                    )
                }
                // Starts as Pending until the archive flow emits its first snapshot.
                val fullscreenState = rememberStableFullscreenTimelinePresentationState(
                    archiveFlow,
                    TimelinePresentationSnapshot.Pending
                )
                val presentationState = fullscreenState.presentationState
                val metadataSnapshot = fullscreenState.metadataSnapshot
                // When the snapshot carries no authority value, the snapshot object itself becomes
                // the remember key. Each new snapshot then rebuilds the observed items and the
                // visible set.
                val metadataAuthority: Any = metadataSnapshot.metadataAuthority ?: metadataSnapshot
                // The items depend on the same authority key and the scope, so they are rebuilt
                // only when the metadata authority or the viewed scope changes.
                val observedItems = remember(metadataAuthority, media.scopeKind, media.scopeId) {
                    FullscreenSqlGalleryPolicy.buildItems(metadataSnapshot, media.scopeKind, media.scopeId, true)
                }
                // Only rows whose presentation is marked visible contribute. Each becomes an
                // identity of source kind, source id and source revision.
                val visibleIdentities = remember(metadataAuthority) {
                    metadataSnapshot.renderRows.mapNotNull { model ->
                        model.row.presentation.takeIf { it.visible }?.let {
                            FullscreenSqlMediaIdentity(it.sourceKind, it.sourceId, it.sourceRevision)
                        }
                    }
                }
                // Decided from the state's authoritative flag and the number of projection sources
                // the snapshot still lacks.
                val observerCatalogIsAuthoritative =
                    FullscreenSqlGallerySeedRetentionPolicy.observerCatalogIsAuthoritative(
                        fullscreenState.metadataAuthoritative,
                        metadataSnapshot.missingProjectionSources.size
                    )
                // Recomputed whenever the opening identity, the observed items, the visible set or
                // the authority flag changes. The result is passed on to the catalog merge.
                val fallbackIdentityConfirmed = remember(
                    media.identity, observedItems, visibleIdentities, observerCatalogIsAuthoritative
                ) {
                    FullscreenSqlGallerySeedRetentionPolicy.fallbackIdentityConfirmed(
                        observerCatalogIsAuthoritative,
                        media.identity,
                        observedItems.map { it.identity },
                        visibleIdentities
                    )
                }
                // Merges the seed items that came with the opening media, the observed items, and
                // a fallback item built from the opening media. The authority and confirmation
                // flags steer how the seed and the fallback are kept.
                val galleryItems = remember(
                    media.initialGalleryItems, observedItems, media.identity,
                    observerCatalogIsAuthoritative, fallbackIdentityConfirmed
                ) {
                    FullscreenSqlGalleryPolicy.mergeSeededCatalog(
                        media.initialGalleryItems,
                        observedItems,
                        fallbackFullscreenSqlGalleryItem(media),
                        observerCatalogIsAuthoritative,
                        fallbackIdentityConfirmed
                    )
                }
                // Prepared once per merged list. Its identity set is what the pager filters pages
                // by and what the dialogs check targets against.
                val catalog = remember(galleryItems) {
                    FullscreenSqlGalleryPreparedCatalog.from(galleryItems)
                }
                val identitySet = catalog.identitySet
                // Re-runs when the authority, the catalog identities, the opening identity or
                // either dialog target's identity changes. Each run hands them to
                // dismissStaleChatMediaTargets together with the viewer's dismiss callback.
                LaunchedEffect(
                    observerCatalogIsAuthoritative,
                    identitySet,
                    media.identity,
                    activeChatMediaActionTarget.value?.fullscreenIdentity,
                    activeChatMediaReactionTarget.value?.fullscreenIdentity
                ) {
                    dismissStaleChatMediaTargets(
                        observerCatalogIsAuthoritative, media, identitySet,
                        activeChatMediaActionTarget, activeChatMediaReactionTarget, onDismissChatMedia
                    )
                }
                // The viewer counts as interactive only while neither the action dialog nor the
                // reaction dialog is open, so its bar is disabled under a dialog.
                ChatFullscreenMediaOverlay(
                    media,
                    catalog,
                    galleryItems,
                    presentationState,
                    { first, second ->
                        resolveFullscreenAttachment(context, contentDatabase, attachmentController, media, first, second)
                    },
                    { row -> loadFullscreenPresentationRow(contentDatabase, row) },
                    onStopVoicePlayback,
                    activeChatMediaActionTarget.value == null && activeChatMediaReactionTarget.value == null,
                    {
                        // Dismissing the viewer also clears both dialog targets, so no dialog is
                        // left behind without its media.
                        dismissActiveChatMediaAndInteractionTargets(
                            onDismissChatMedia, activeChatMediaActionTarget, activeChatMediaReactionTarget
                        )
                    },
                    onShareChatMedia,
                    { pageMedia: ChatFullscreenMedia ->
                        val action = pageMedia.action
                        // Only pages with a direct attachment action open the action dialog; for
                        // other pages the tap does nothing.
                        if (action != null) {
                            activeChatMediaActionTarget.value = action
                        }
                    },
                    { pageMedia: ChatFullscreenMedia ->
                        val action = pageMedia.action
                        val groupMessage = pageMedia.groupMessage
                        val groupActions = pageMedia.groupActions
                        // On a direct page the message is quoted and everything is closed. On a
                        // group page the viewer is closed first and then the group's own reply
                        // handler gets the message. A page with neither does nothing.
                        if (action != null) {
                            onQuoteMessage(action.message)
                            dismissActiveChatMediaAndInteractionTargets(
                                onDismissChatMedia, activeChatMediaActionTarget, activeChatMediaReactionTarget
                            )
                        } else if (groupMessage != null && groupActions != null) {
                            val onReply = groupActions.onReply
                            dismissActiveChatMediaAndInteractionTargets(
                                onDismissChatMedia, activeChatMediaActionTarget, activeChatMediaReactionTarget
                            )
                            onReply(groupMessage)
                        }
                    },
                    { pageMedia: ChatFullscreenMedia ->
                        val action = pageMedia.action
                        val groupMessage = pageMedia.groupMessage
                        val groupActions = pageMedia.groupActions
                        // On a direct page the reaction picker opens over the viewer, which stays
                        // open. On a group page the viewer closes and the group's react handler
                        // runs.
                        if (action != null) {
                            activeChatMediaReactionTarget.value = action
                        } else if (groupMessage != null && groupActions != null) {
                            val onReact = groupActions.onReact
                            dismissActiveChatMediaAndInteractionTargets(
                                onDismissChatMedia, activeChatMediaActionTarget, activeChatMediaReactionTarget
                            )
                            onReact(groupMessage)
                        }
                    }
                )
                // Only an authoritative catalog limits the dialogs. Null tells the interaction
                // policy that there is no gallery set to check against.
                galleryIdentitySet = if (observerCatalogIsAuthoritative) identitySet else null
            }
            // The action dialog shows only while the policy says its target is still interactive.
            // With no media open, it gets a null identity, false flags and an empty set.
            val actionTarget = activeChatMediaActionTarget.value?.takeIf {
                FullscreenSqlGalleryInteractionAuthorityPolicy.targetRemainsInteractive(
                    media?.identity,
                    media != null && media.isolatedFromDirectGallery,
                    galleryIdentitySet != null,
                    galleryIdentitySet ?: emptySet(),
                    it.fullscreenIdentity
                )
            }
            if (actionTarget != null) {
                val message = actionTarget.message
                // Uses the sender's contact display name if known, else the open conversation's
                // compacted peer address. With neither, the preview falls back to the compacted
                // sender address.
                val senderName: String? = contacts.firstOrNull { it.address == message.senderAddress }
                    ?.chatVisibleDisplayName()
                    ?: selectedConversation?.let { compactAddress(it.peerAddress) }
                val preview = sqlAttachmentActionPreview(actionTarget, senderName)
                // A null or blank transaction id marks the message as having no transaction, which
                // the dialog receives as false.
                val hasTransactionId = !message.txId.isNullOrBlank()
                val saveable = isSaveableChatAttachment(actionTarget.payload)
                // Each confirming entry clears the action target after acting, which removes this
                // dialog on the next composition.
                ChatBubbleActionDialog(
                    preview,
                    hasTransactionId,
                    saveable,
                    false,
                    { activeChatMediaActionTarget.value = null },
                    {
                        onQuoteMessage(message)
                        activeChatMediaActionTarget.value = null
                    },
                    {
                        // Moving from actions to reactions is handed to
                        // onSelectChatAttachmentAction with both target holders.
                        onSelectChatAttachmentAction(
                            actionTarget, activeChatMediaReactionTarget, activeChatMediaActionTarget
                        )
                    },
                    { onCopyChatAttachmentCaption(context, actionTarget, activeChatMediaActionTarget) },
                    {
                        // Opening the attachment goes through the save callback with the message
                        // and the action target; the helper receives the holder as well.
                        onOpenChatAttachment(
                            onSaveAttachment, message, actionTarget, activeChatMediaActionTarget
                        )
                    },
                    { activeChatMediaActionTarget.value = null },
                    {
                        onCopyTransactionId(message)
                        activeChatMediaActionTarget.value = null
                    },
                    {
                        onOpenTransactionExplorer(message)
                        activeChatMediaActionTarget.value = null
                    },
                    {
                        onDeleteMessageForMe(message)
                        activeChatMediaActionTarget.value = null
                    },
                    {
                        onDeleteMessageForEveryone(message)
                        activeChatMediaActionTarget.value = null
                    }
                )
            }
            // Same interactivity check as the action dialog, against the same gallery set.
            val reactionTarget = activeChatMediaReactionTarget.value?.takeIf {
                FullscreenSqlGalleryInteractionAuthorityPolicy.targetRemainsInteractive(
                    media?.identity,
                    media != null && media.isolatedFromDirectGallery,
                    galleryIdentitySet != null,
                    galleryIdentitySet ?: emptySet(),
                    it.fullscreenIdentity
                )
            }
            if (reactionTarget != null) {
                val message = reactionTarget.message
                val senderName: String? = contacts.firstOrNull { it.address == message.senderAddress }
                    ?.chatVisibleDisplayName()
                    ?: selectedConversation?.let { compactAddress(it.peerAddress) }
                val preview = sqlAttachmentActionPreview(reactionTarget, senderName)
                EmojiReactionPickerDialog(
                    preview,
                    { activeChatMediaReactionTarget.value = null },
                    { emoji: String ->
                        // Messages not yet on chain carry negative ids and react over the fast route.
                        val route = if (message.id < 0L) FastSendRouteMode.Fast else FastSendRouteMode.Chain
                        // The picker closes after the reaction is handed on, whichever route was
                        // chosen.
                        onReactToMessage(message, emoji, route)
                        activeChatMediaReactionTarget.value = null
                    }
                )
            }
            // The direct dialog state takes priority over the deferred one. Dismissing clears the
            // direct state and the block inbox, but not the deferred state.
            ContactRequestKasBalanceDialog(
                contactRequestKasBalanceDialogState.value ?: deferredContactRequestKasBalanceDialogState.value,
                {
                    contactRequestKasBalanceDialogState.value = null
                    ContactRequestKasBalanceBlockInbox.clear()
                }
            )
            // The mini player is left out inside an open chat. Elsewhere it floats at the top
            // centre, 86 dp down with 18 dp side insets.
            if (!isOpenChat) {
                AlneMexGlobalVoiceMiniPlayer(
                    voicePlaybackState,
                    onStopVoicePlayback,
                    onToggleVoiceAudioOutput,
                    onCycleVoicePlaybackSpeed,
                    Modifier.align(Alignment.TopCenter).padding(start = 18.dp, top = 86.dp, end = 18.dp),
                    voicePlaybackSourceTitle,
                    VoiceMiniPlayerMode.Compact
                )
            }
            // The handler gets the current pending share from the bridge and the known contacts
            // and conversations. Consuming goes back through the bridge, and a chosen conversation
            // receives the share through shareToConversation with the selection, draft and tab
            // callbacks.
            AlneMexIncomingShareHandler(
                AlneMexExternalShareBridge.share,
                contacts,
                conversations,
                { AlneMexExternalShareBridge.consume() },
                { conversation, share ->
                    shareToConversation(
                        onSelectConversation, onMessageDraftChange, onTabSelected, conversation, share
                    )
                }
            )
            // Drawn last, so it paints over everything else in the Box; it is present only when a
            // coordinator exists.
            authFlowCoordinator?.let {
                AlneMexAuthFlowOverlay(it)
            }
        }
    }
}

/** Progress ("...") informs, a failure reads as an error, anything else is a success. */
internal fun groupActionStatusToneFor(text: String): StatusBandTone {
    // Trimmed and lowercased, so matching ignores case and surrounding spaces.
    val lower = text.trim().lowercase()
    return when {
        // Checked first, so "Sending failed..." ends with three dots and reads as Info, not Error.
        lower.endsWith("...") -> StatusBandTone.Info
        // A plain substring test over German and English markers. For example, "Upload failed"
        // gives Error and "Gruppe gespeichert" gives Success. "not " needs its trailing space, so
        // "note" does not match, while "cannot " does.
        listOf("nicht", "fehlt", "fehler", "failed", "missing", "not ").any { it in lower } -> StatusBandTone.Error
        else -> StatusBandTone.Success
    }
}

/** Closes the open conversation or group and drops the group's jump, draft, reply and edit. */
private fun closeVisibleChatRoute(
    onCloseConversation: () -> Unit,
    selectedGroupId: MutableState<String?>,
    selectedGroupJumpEventId: MutableState<String?>,
    groupMessageDraft: MutableState<String>,
    groupReplyTarget: MutableState<GroupMessageEntity?>,
    groupEditTarget: MutableState<GroupMessageEntity?>,
) {
    // The conversation callback runs first, then the group selection, jump, draft, reply and edit
    // are reset.
    onCloseConversation()
    selectedGroupId.value = null
    selectedGroupJumpEventId.value = null
    groupMessageDraft.value = ""
    groupReplyTarget.value = null
    groupEditTarget.value = null
}

/**
 * Opens the system photo picker for images and videos after the shared preparation records the
 * target group, caption, wallet and reply. The picked Uris reach whatever callback the launcher
 * was registered with.
 */
private fun pickGroupImageAttachment(
    onCloseConversation: () -> Unit,
    selectedGroupJumpEventId: MutableState<String?>,
    selectedGroupId: MutableState<String?>,
    launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, List<@JvmWildcard Uri>>,
    wallet: WalletSummary?,
    scope: CoroutineScope,
    groupChatStatusByGroupId: MutableState<Map<String, String>>,
    pendingGroupAttachmentTargetId: MutableState<String?>,
    groupMessageDraft: MutableState<String>,
    pendingGroupAttachmentCaptionDraft: MutableState<String>,
    pendingGroupAttachmentWalletProvenance: MutableState<ChatWalletProvenance?>,
    groupReplyTarget: MutableState<GroupMessageEntity?>,
    context: Context,
    pendingGroupAttachmentReplySnapshot: MutableState<AlneMexReplyReferenceSnapshot?>,
    groupId: String,
) = prepareGroupAttachmentPick(
    wallet, groupChatStatusByGroupId, pendingGroupAttachmentTargetId, groupMessageDraft,
    pendingGroupAttachmentCaptionDraft, pendingGroupAttachmentWalletProvenance, groupReplyTarget, context,
    pendingGroupAttachmentReplySnapshot, groupId,
) { launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)) }

private fun pickGroupFileAttachment(
    onCloseConversation: () -> Unit,
    selectedGroupJumpEventId: MutableState<String?>,
    selectedGroupId: MutableState<String?>,
    launcher: ManagedActivityResultLauncher<Array<String>, List<@JvmWildcard Uri>>,
    wallet: WalletSummary?,
    scope: CoroutineScope,
    groupChatStatusByGroupId: MutableState<Map<String, String>>,
    pendingGroupAttachmentTargetId: MutableState<String?>,
    groupMessageDraft: MutableState<String>,
    pendingGroupAttachmentCaptionDraft: MutableState<String>,
    pendingGroupAttachmentWalletProvenance: MutableState<ChatWalletProvenance?>,
    groupReplyTarget: MutableState<GroupMessageEntity?>,
    context: Context,
    pendingGroupAttachmentReplySnapshot: MutableState<AlneMexReplyReferenceSnapshot?>,
    groupId: String,
) = prepareGroupAttachmentPick(
    wallet, groupChatStatusByGroupId, pendingGroupAttachmentTargetId, groupMessageDraft,
    pendingGroupAttachmentCaptionDraft, pendingGroupAttachmentWalletProvenance, groupReplyTarget, context,
    pendingGroupAttachmentReplySnapshot, groupId,
) { launcher.launch(arrayOf("*/*")) }

/**
 * Remembers which group, caption, wallet and reply the picked attachments belong to, then opens
 * the picker. Without a wallet nothing is picked.
 */
private fun prepareGroupAttachmentPick(
    wallet: WalletSummary?,
    groupChatStatusByGroupId: MutableState<Map<String, String>>,
    pendingGroupAttachmentTargetId: MutableState<String?>,
    groupMessageDraft: MutableState<String>,
    pendingGroupAttachmentCaptionDraft: MutableState<String>,
    pendingGroupAttachmentWalletProvenance: MutableState<ChatWalletProvenance?>,
    groupReplyTarget: MutableState<GroupMessageEntity?>,
    context: Context,
    pendingGroupAttachmentReplySnapshot: MutableState<AlneMexReplyReferenceSnapshot?>,
    groupId: String,
    launchPicker: () -> Unit,
) {
    // Without a wallet, the status for that group shows the missing-wallet text, and no pending
    // value is set.
    if (wallet == null) {
        setGroupChatStatus(groupChatStatusByGroupId, groupId, alnemexText("Wallet fehlt."))
        return
    }
    // Pending values are set before the launch because the picker result arrives later through the
    // launcher's callback, which needs the target group and caption.
    pendingGroupAttachmentTargetId.value = groupId
    // The caption copies the current draft; the draft itself is not cleared here.
    pendingGroupAttachmentCaptionDraft.value = groupMessageDraft.value
    // Provenance is taken from the wallet at pick time, not at send time.
    pendingGroupAttachmentWalletProvenance.value = ChatWalletProvenance.from(wallet)
    // Built from the current reply target using the application context, so the snapshot does not
    // depend on this screen's context.
    pendingGroupAttachmentReplySnapshot.value =
        buildPersistentGroupReplyReferenceSnapshot(context.applicationContext, groupReplyTarget.value)
    // Only ActivityNotFoundException is caught. On that error the target id is reset and the error
    // shows in the group's status, while the caption, provenance and reply snapshot stay as set.
    try {
        launchPicker()
    } catch (error: ActivityNotFoundException) {
        pendingGroupAttachmentTargetId.value = null
        setGroupChatStatus(groupChatStatusByGroupId, groupId, localizedUiError(error, "Auswahl konnte nicht geoeffnet werden."))
    }
}

/** The opening media as a gallery item, for when the observed catalog does not hold it yet. */
private fun fallbackFullscreenSqlGalleryItem(media: ChatFullscreenMedia): FullscreenSqlGalleryItem =
    FullscreenSqlGalleryItem(
        identity = media.identity,
        messageId = media.messageId,
        createdAtMillis = media.presentation.createdAtMillis,
        mimeType = media.mimeType,
        title = media.title,
        isVideo = media.isVideo,
        isPdf = media.isPdf,
        reactions = emptyList(),
        sqlThumbnail = media.initialSqlThumbnail,
        presentation = media.presentation,
    )

/** The quote card shown above the action and reaction dialogs for an attachment. */
private fun sqlAttachmentActionPreview(target: SqlAttachmentActionDescriptor, senderName: String?): ChatReplyPreviewModel {
    // The preview title is the given sender name or the compacted sender address. The body is the
    // caption, else the file name, else the display text. Any direction other than "inbound"
    // counts as outbound.
    val payload = target.payload
    return ChatReplyPreviewModel(
        targetMessageId = target.message.id,
        title = senderName ?: compactAddress(target.message.senderAddress),
        body = payload.caption ?: payload.presentationFileName ?: payload.displayText,
        quotedMessageIsOutbound = target.message.direction != "inbound",
        senderStableId = target.message.senderAddress,
        attachmentKind = payload.kind.name,
        attachmentName = payload.presentationFileName,
    )
}

/**
 * Shows the new wallet's seed phrase and, once a passphrase is given, writes the first encrypted
 * backup; the finished backup confirms the step.
 */
@Composable
private fun BackupState(
    backupPhrase: String,
    wallet: WalletSummary?,
    onConfirmBackup: (AlneMexAutomaticBackupResult) -> Unit,
    copy: ContactGrowthFirstRunCopy?,
    showGift: Boolean,
    onRestoreSucceeded: ((AlneMexBackupRestoreResult) -> Unit)?,
    onBeforeExternalIdentityOperation: (suspend () -> Boolean)?,
    onExternalIdentityOperationFailed: (suspend () -> Unit)?,
) {
    // The context is kept only to reach the application context when the export runs.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps the passphrase across recompositions, but not after this page leaves
    // composition.
    var passphrase by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // The phrase and address are read-only; only the passphrase field is editable.
    Text(alnemexText("Seed Phrase"), style = MaterialTheme.typography.headlineSmall)
    wallet?.let { Text(compactAddress(it.address), color = MaterialTheme.colorScheme.onSurfaceVariant) }
    // SelectionContainer lets the user select and copy the phrase text.
    SelectionContainer { Text(backupPhrase) }
    // Input is masked by the password transformation and kept to a single line.
    OutlinedTextField(
        value = passphrase,
        onValueChange = { passphrase = it },
        label = { Text(alnemexText("Backup-Passwort")) },
        visualTransformation = PasswordVisualTransformation(),
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    // Enabled only when idle with a non-blank passphrase, so a second tap cannot start a parallel
    // export while one runs.
    Button(
        onClick = {
            busy = true
            error = null
            scope.launch {
                // If the pre-check hook returns false, the export is skipped without an error, and
                // finally still resets busy. A null hook lets the export run.
                try {
                    if (onBeforeExternalIdentityOperation?.invoke() == false) return@launch
                    val appContext = context.applicationContext
                    // The export runs on the IO dispatcher. The coroutine then resumes in the
                    // remembered scope's context before onConfirmBackup gets the result.
                    val result = withContext(Dispatchers.IO) {
                        AlneMexBackupManager(appContext, AlneMexDatabaseProvider.get(appContext)).exportAutomaticBackup(
                            passphrase = passphrase,
                            options = AlneMexBackupOptions(),
                            runKind = AlneMexBackupRunKind.Setup,
                        )
                    }
                    onConfirmBackup(result)
                } catch (throwable: Throwable) {
                    // Cancellation is rethrown, so leaving the screen stops the job without
                    // showing an error.
                    if (throwable is CancellationException) throw throwable
                    error = localizedUiError(throwable, "Backup konnte nicht erstellt werden.")
                    // The failure hook runs after the error text is set; busy is reset afterwards
                    // in finally.
                    onExternalIdentityOperationFailed?.invoke()
                } finally {
                    busy = false
                }
            }
        },
        enabled = !busy && passphrase.isNotBlank(),
        modifier = Modifier.fillMaxWidth(),
    ) { Text(alnemexText("Weiter")) }
}

/**
 * The media viewer over the chat: one ChatFullscreenMediaPage per gallery item, opened at [media].
 * The settled page resolves its presentation row to local media; a page without it shows its
 * poster or a spinner. The thumbnail rail (ThumbnailStripContent) pages to a tapped item and hides
 * itself after a while. The bar acts on the page in view, and only while the viewer is interactive.
 */
@Composable
private fun ChatFullscreenMediaOverlay(
    media: ChatFullscreenMedia,
    catalog: FullscreenSqlGalleryPreparedCatalog,
    galleryItems: List<FullscreenSqlGalleryItem>,
    presentationState: StableTimelinePresentationState,
    resolveAttachment: suspend (FullscreenSqlGalleryItem, TimelinePayloadPresentationEntity?) -> ChatFullscreenMedia?,
    loadPresentationRow: suspend (TimelinePresentationSourceKey) -> TimelinePayloadPresentationEntity?,
    onWillStartPlayback: () -> Unit,
    interactive: Boolean,
    onDismiss: () -> Unit,
    onShare: (ChatFullscreenMedia) -> Unit,
    onOpenActions: (ChatFullscreenMedia) -> Unit,
    onReply: (ChatFullscreenMedia) -> Unit,
    onReact: (ChatFullscreenMedia) -> Unit,
) {
    // Only items present in the prepared catalog become pages.
    val items = galleryItems.filter { it.identity in catalog.identitySet }
    // If the opening media is not among the pages, indexOfFirst gives -1 and the pager starts at
    // page 0.
    val initialPage = items.indexOfFirst { it.identity == media.identity }.coerceAtLeast(0)
    // The page count is at least 1, so an empty list still has one page, which renders the opening
    // media directly.
    val pagerState = rememberPagerState(initialPage) { items.size.coerceAtLeast(1) }
    // Caches keyed by gallery identity, kept for the viewer's lifetime. They hold resolved media,
    // rejected local authorities, rejected file fingerprints, retained thumbnails, failures and
    // zoom state.
    val resolvedMediaByIdentity = remember { mutableStateOf(emptyMap<FullscreenSqlMediaIdentity, ChatFullscreenMedia>()) }
    val rejectedSqlLocalAuthorityByIdentity = remember { mutableStateOf(emptyMap<FullscreenSqlMediaIdentity, FullscreenSqlLocalRenderAuthority>()) }
    val rejectedVerifiedFileByIdentity = remember { mutableStateOf(emptyMap<FullscreenSqlMediaIdentity, FullscreenVerifiedFileFingerprint>()) }
    val retainedPageSqlThumbnails = remember { mutableStateOf(emptyMap<FullscreenSqlMediaIdentity, SqlCompactBitmap>()) }
    val failedMediaIdentities = remember { mutableStateOf(emptySet<FullscreenSqlMediaIdentity>()) }
    val zoomedMediaIds = remember { mutableStateOf(emptySet<FullscreenSqlMediaIdentity>()) }
    val groupActionTarget = remember { mutableStateOf<ChatFullscreenMedia?>(null) }
    val showThumbnailStrip = remember { mutableStateOf(true) }
    // Zero means there is no protection window yet.
    val protectedThumbnailAutoHideUntilMillis = remember { mutableStateOf(0L) }
    // By default the strip hides itself 5,000 ms after it settles untouched.
    val thumbnailAutoHideDelayMillis = remember { mutableStateOf(5_000L) }
    val isThumbnailStripInteracting = remember { mutableStateOf(false) }
    val pagerUserDragObserved = remember { mutableStateOf(false) }
    val thumbnailPagerRequest = remember { mutableStateOf<FullscreenThumbnailPagerRequest?>(null) }
    // A counter held across recompositions and passed to the strip together with its pager
    // requests.
    val thumbnailPagerRequestGeneration = remember { AtomicLong() }
    // The strip's list starts scrolled to the same page as the pager.
    val thumbnailListState = rememberLazyListState(initialPage)
    // rememberUpdatedState lets long-running collectors read the latest items and catalog without
    // being restarted.
    val currentGalleryItems = rememberUpdatedState(items)
    val currentPreparedCatalog = rememberUpdatedState(catalog)
    // Runs once per opened identity. From invoke this is the voice-stop callback, so opening media
    // stops voice playback.
    LaunchedEffect(media.identity) { onWillStartPlayback() }
    // The settled page resolves its media from its current presentation row; a local file whose
    // authority was rejected stays unresolved, and a page that resolves to nothing shows its failure.
    val settledItem = items.getOrNull(pagerState.settledPage)
    // Re-runs when the settled page or the rejected-authority map changes. A restart cancels a
    // resolution still in flight.
    LaunchedEffect(settledItem?.identity, rejectedSqlLocalAuthorityByIdentity.value) {
        val item = settledItem ?: return@LaunchedEffect
        // The opening media needs no lookup, and a page that already resolved is not resolved
        // again.
        if (item.identity == media.identity || item.identity in resolvedMediaByIdentity.value) return@LaunchedEffect
        // When localUsable is false, the row is not loaded and the result is null.
        val resolved = resolveActiveSqlGalleryMedia(
            activeIdentity = item.identity,
            currentGalleryMediaIds = catalog.identitySet,
            onResolveMedia = { page, localUsable ->
                if (localUsable) resolveAttachment(page, loadPresentationRow(presentationSourceKey(page))) else null
            },
            item = item,
            rejectedSqlLocalAuthorityByIdentity = rejectedSqlLocalAuthorityByIdentity,
        )
        // For example, settling on a page whose file exists adds it to resolvedMediaByIdentity,
        // and a page that resolves to nothing is added to failedMediaIdentities. A failed page is
        // tried again only when the effect's keys change.
        if (resolved != null) resolvedMediaByIdentity.value += item.identity to resolved
        else failedMediaIdentities.value += item.identity
    }
    // Each new strip request is handed to syncThumbnailPagerRequest with the pager and the latest
    // items and catalog.
    LaunchedEffect(thumbnailPagerRequest.value) {
        syncThumbnailPagerRequest(thumbnailPagerRequest.value, pagerState, currentPreparedCatalog, currentGalleryItems, thumbnailPagerRequest)
    }
    // Emits a pair of settled page and scrolling flag on each change. Each pair goes to
    // chatFullscreenThumbnailPageSelected with the strip's list state, drag flag and timers.
    LaunchedEffect(pagerState) {
        snapshotFlow { pagerState.settledPage to pagerState.isScrollInProgress }.collect {
            chatFullscreenThumbnailPageSelected(
                it, thumbnailListState, pagerUserDragObserved, thumbnailPagerRequest, currentGalleryItems,
                showThumbnailStrip, protectedThumbnailAutoHideUntilMillis, thumbnailAutoHideDelayMillis,
            )
        }
    }
    // Pager interactions are fed to observePagerDrag together with the drag flag it may update.
    LaunchedEffect(pagerState) { pagerState.interactionSource.interactions.collect { observePagerDrag(it, pagerUserDragObserved) } }
    // Runs on every show or hide of the strip, handing over the timers that the auto-hide effect
    // below reads.
    LaunchedEffect(showThumbnailStrip.value) {
        chatFullscreenThumbnailStripChanged(showThumbnailStrip.value, showThumbnailStrip, protectedThumbnailAutoHideUntilMillis, thumbnailAutoHideDelayMillis)
    }
    // The strip hides by itself once its delay (or the protection left) has passed without a touch.
    LaunchedEffect(showThumbnailStrip.value, isThumbnailStripInteracting.value, protectedThumbnailAutoHideUntilMillis.value) {
        // No timer runs while the strip is hidden or being touched.
        if (!showThumbnailStrip.value || isThumbnailStripInteracting.value) return@LaunchedEffect
        // The wait is computed from the delay, the current time and the protection deadline.
        delay(
            FullscreenMediaThumbnailAutoHidePolicy.effectiveDelayMillis(
                thumbnailAutoHideDelayMillis.value, System.currentTimeMillis(), protectedThumbnailAutoHideUntilMillis.value,
            ),
        )
        // Reached only if no key changed during the wait. Any change restarts the effect and
        // cancels the pending delay.
        showThumbnailStrip.value = false
    }
    // The page renderer is built with all shared caches and called per index inside the pager.
    val page = ChatFullscreenMediaPage(
        items, presentationState, onOpenActions, groupActionTarget, resolvedMediaByIdentity, media,
        rejectedSqlLocalAuthorityByIdentity, retainedPageSqlThumbnails, pagerState, rejectedVerifiedFileByIdentity,
        failedMediaIdentities, onWillStartPlayback, showThumbnailStrip, protectedThumbnailAutoHideUntilMillis,
        thumbnailAutoHideDelayMillis, zoomedMediaIds,
    )
    // usePlatformDefaultWidth set to false lets the dialog span the whole screen width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
            // Keys follow identities, so a page keeps its state when items shift. An index past
            // the list falls back to the opening media's identity.
            HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize(), key = { (items.getOrNull(it)?.identity ?: media.identity).toString() }) { index ->
                if (items.isEmpty()) {
                    // With no items, the single page shows the opening media with no-op handlers.
                    ZoomableFullscreenImage(media, null, interactive, {}, {}, null, {})
                } else {
                    page(this, index)
                }
            }
            // The bar follows currentPage, which changes during a swipe, while resolution waits
            // for settledPage.
            val current = items.getOrNull(pagerState.currentPage)
            // A page's media is its resolved entry, else the result of usableSqlLocalMedia for it.
            // With no items, the opening media stands in.
            val visible = current?.let { resolvedMediaByIdentity.value[it.identity] ?: usableSqlLocalMedia(media, rejectedSqlLocalAuthorityByIdentity, it) }
                ?: media.takeIf { items.isEmpty() }
            // The strip is only drawn when a current item exists.
            if (current != null) {
                AnimatedVisibility(visible = showThumbnailStrip.value, modifier = Modifier.align(Alignment.CenterEnd)) {
                    ThumbnailStripContent(
                        items, current.identity, presentationState, thumbnailListState, showThumbnailStrip,
                        protectedThumbnailAutoHideUntilMillis, thumbnailAutoHideDelayMillis, catalog, thumbnailPagerRequest,
                        thumbnailPagerRequestGeneration, isThumbnailStripInteracting, failedMediaIdentities,
                    )
                }
            }
            Row(
                modifier = Modifier.align(Alignment.TopCenter).fillMaxWidth().padding(8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // Close has no enabled flag, so it works even while a dialog sits over the viewer.
                TextButton(onClick = onDismiss) { Text(alnemexText("Schliessen"), color = Color.White) }
                // The other four buttons need an interactive viewer and media for the current
                // page.
                val enabled = interactive && visible != null
                TextButton(onClick = { visible?.let(onShare) }, enabled = enabled) { Text(alnemexText("Teilen"), color = Color.White) }
                TextButton(onClick = { visible?.let(onReply) }, enabled = enabled) { Text(alnemexText("Antworten"), color = Color.White) }
                TextButton(onClick = { visible?.let(onReact) }, enabled = enabled) { Text(alnemexText("Reagieren"), color = Color.White) }
                TextButton(onClick = { visible?.let(onOpenActions) }, enabled = enabled) { Text(alnemexText("Mehr"), color = Color.White) }
            }
        }
    }
}

/**
 * A gallery page as viewable media: the opened media stands as it is; another page needs a local
 * file in its current row. Direct pages also get their attachment action back.
 */
private suspend fun resolveFullscreenAttachment(
    context: Context,
    contentDatabase: AlneMexDatabase,
    attachmentController: ChatAttachmentController,
    media: ChatFullscreenMedia,
    item: FullscreenSqlGalleryItem,
    row: TimelinePayloadPresentationEntity?,
): ChatFullscreenMedia? {
    // The opening media is returned unchanged, keeping its own action and group data.
    if (item.identity == media.identity) return media
    // A freshly loaded row takes priority over the item's stored presentation.
    val presentation = row ?: item.presentation
    // A blank path, or a path that is not an existing file, gives null, so the page does not
    // resolve.
    val localPath = presentation.localPath?.takeIf { it.isNotBlank() && File(it).isFile } ?: return null
    // Only direct sources get an action, looked up by message id; a missing message row gives
    // none.
    val action = if (item.identity.sourceKind == "direct") {
        contentDatabase.messageDao().getById(item.messageId)?.let {
            attachmentController.sqlAttachmentAction(it, item.identity.sourceKind, item.identity.sourceId)
        }
    } else {
        null
    }
    // The scope comes from the opening media; identity, metadata and thumbnail come from the item.
    // No group message or group actions are passed.
    return ChatFullscreenMedia(
        messageId = item.messageId,
        localPath = localPath,
        mimeType = item.mimeType,
        title = item.title,
        isVideo = item.isVideo,
        isPdf = item.isPdf,
        action = action,
        scopeKind = media.scopeKind,
        scopeId = media.scopeId,
        sourceKind = item.identity.sourceKind,
        sourceId = item.identity.sourceId,
        sourceRevision = item.identity.sourceRevision,
        presentation = presentation,
        initialSqlThumbnail = item.sqlThumbnail,
    )
}

/** A gallery page resolved against its current presentation row. */
internal suspend fun resolveFullscreenSqlGalleryItem(
    context: Context,
    contentDatabase: AlneMexDatabase,
    attachmentController: ChatAttachmentController,
    current: ChatFullscreenMedia,
    item: FullscreenSqlGalleryItem,
    exportEnabled: Boolean,
): ChatFullscreenMedia? {
    // The key is built from the item's stored presentation source kind and id.
    val row = loadFullscreenPresentationRow(
        contentDatabase,
        TimelinePresentationSourceKey(item.presentation.sourceKind, item.presentation.sourceId),
    )
    // The opening media passed as current is returned as is when the item matches it.
    return resolveFullscreenAttachment(context, contentDatabase, attachmentController, current, item, row)
}

/** The current presentation row of a gallery source, read off the main thread. */
private suspend fun loadFullscreenPresentationRow(
    contentDatabase: AlneMexDatabase,
    row: TimelinePresentationSourceKey,
): TimelinePayloadPresentationEntity? = withContext(Dispatchers.IO) {
    // Read on the IO dispatcher. The DAO's nullable result is passed through when the source has
    // no row.
    contentDatabase.timelinePresentationDao().get(row.sourceKind, row.sourceId)
}
