package com.alnemex.android.ui.wallet

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.alnemex.android.auth.ApprovalResult
import com.alnemex.android.auth.AuthLink
import com.alnemex.android.auth.GatewayChallenge
import com.alnemex.android.auth.AlneMexAuthFlowCoordinator
import com.alnemex.android.backup.AlneMexAutomaticBackupResult
import com.alnemex.android.chat.ChatOutboxBroadcastUseCase
import com.alnemex.android.chat.ChatSendUseCase
import com.alnemex.android.chat.ChatTranslationPresentation
import com.alnemex.android.chat.ChatTranslationPresentationStore
import com.alnemex.android.chat.ChatTranslationSettingsStore
import com.alnemex.android.chat.ChatWallpaperSkin
import com.alnemex.android.chat.ContactChatPreferencesStore
import com.alnemex.android.chat.GroupMessagingUseCase
import com.alnemex.android.chat.GroupTranslationPreferences
import com.alnemex.android.chat.GroupTranslationPreferencesStore
import com.alnemex.android.chat.AlneMexTranslationService
import com.alnemex.android.chat.RelaySharedAccessGrantSettings
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.db.ContactEntity
import com.alnemex.android.db.ContactRequestEntity
import com.alnemex.android.db.ContactRequestRepository
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.db.FastAttachmentEntity
import com.alnemex.android.db.FastMessageEntity
import com.alnemex.android.db.GroupConversationEntity
import com.alnemex.android.db.GroupMessageEntity
import com.alnemex.android.db.GroupParticipantEntity
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.MessageEntity
import com.alnemex.android.db.MessageReceiptEntity
import com.alnemex.android.db.OutboxMessageEntity
import com.alnemex.android.db.ReadMarkerEntity
import com.alnemex.android.fast.FastSendRouteMode
import com.alnemex.android.groups.GroupsFastFeedJoinRequestSummary
import com.alnemex.android.i18n.AlneMexAppLanguage
import com.alnemex.android.protocol.AlneMexReplyReferenceSnapshot
import com.alnemex.android.pulse.PulseAuthor
import com.alnemex.android.pulse.PulsePost
import com.alnemex.android.pulse.PulsePostDetail
import com.alnemex.android.push.PushRegistrationUiState
import com.alnemex.android.wallet.KaspaFeePolicySettings
import com.alnemex.android.wallet.KaspaNodeConnectionMode
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope

// Composable lambda of the wallet screen content, holding the state and callbacks it captured.
internal class AlneMexWalletContentLambda22(
    val screen: WalletScreen,
    val selectedTab: AppTab,
    val isOpenChat: Boolean,
    val context: Context,
    val wallet: WalletSummary,
    val selectedConversation: ConversationEntity,
    val selectedGroup: GroupConversationEntity,
    val contentContactPreferencesStore: ContactChatPreferencesStore,
    val profileAvatarWallpapersEnabled: Boolean,
    val activeChatMedia: ChatFullscreenMedia,
    val voicePlaybackState: VoicePlaybackState,
    val onStopVoicePlayback: () -> Unit,
    val onToggleVoiceAudioOutput: () -> Unit,
    val onCycleVoicePlaybackSpeed: () -> Unit,
    val voicePlaybackSourceTitle: String,
    val contacts: List<ContactEntity>,
    val conversations: List<ConversationEntity>,
    val onSelectConversation: (String) -> Unit,
    val onMessageDraftChange: (String) -> Unit,
    val onTabSelected: (AppTab) -> Unit,
    val authFlowCoordinator: AlneMexAuthFlowCoordinator,
    val globalChatWallpaperSkinDelegate: MutableState<ChatWallpaperSkin>,
    val chatWallpaperRevisionDelegate: MutableState<Int>,
    val globalProfileAvatarWallpaperBrightnessPercentDelegate: MutableState<Int>,
    val visibleError: String,
    val growthWalletUi: GrowthWalletUiAdapter,
    val onOpenRestoreChoices: () -> Unit,
    val isBusy: Boolean,
    val network: CoreNetwork,
    val onNetworkChange: (CoreNetwork) -> Unit,
    val onCreateWallet: () -> Unit,
    val onOpenImport: () -> Unit,
    val onOpenBackupRestore: () -> Unit,
    val onBack: () -> Unit,
    val importText: String,
    val onImportTextChange: (String) -> Unit,
    val onImportWallet: () -> Unit,
    val backupPhrase: String,
    val onConfirmBackup: (AlneMexAutomaticBackupResult) -> Unit,
    val growthPendingInviteUi: GrowthPendingInviteUiAdapter,
    val renderedVoiceComposerBridge: AlneMexVoiceComposerBridge,
    val walletRepository: WalletRepository,
    val walletV2ExperimentalAuthorizationRequest: AlneMexWalletV2ExperimentalAuthorizationRequest?,
    val growthChatUi: GrowthChatUiAdapter,
    val authLink: AuthLink?,
    val gatewayChallenge: GatewayChallenge?,
    val approvalResult: ApprovalResult?,
    val authStatus: String,
    val contactAddress: String,
    val isContactQrScannerVisible: Boolean,
    val contactAlias: String,
    val manualAuthLinkText: String,
    val isAuthQrScannerVisible: Boolean,
    val contactRequests: List<ContactRequestEntity>,
    val groupConversations: List<GroupConversationEntity>,
    val chatInventoryReady: Boolean,
    val recentGroupMessages: List<GroupMessageEntity>,
    val recentGroupMessagesReady: Boolean,
    val recentMessagesReady: Boolean,
    val recentMessages: List<MessageEntity>,
    val directChatUnreadObservation: AppDirectChatUnreadObservation,
    val readMarkers: List<ReadMarkerEntity>,
    val selectedConversationJumpMessageId: Long?,
    val selectedConversationTimelineReady: Boolean,
    val activeChatRoute: AlneMexActiveChatRoute,
    val selectedGroupMessages: List<GroupMessageEntity>,
    val selectedGroupTimelineReady: Boolean,
    val selectedPeerBalanceSompi: ULong,
    val selectedPeerLastSeenAtMillis: Long?,
    val onContactSettingsOpened: (String) -> Unit,
    val messages: List<MessageEntity>,
    val fastMessages: List<FastMessageEntity>,
    val fastAttachments: List<FastAttachmentEntity>,
    val archiveMessages: List<MessageEntity>,
    val receipts: List<MessageReceiptEntity>,
    val outboxMessages: List<OutboxMessageEntity>,
    val activeUploads: List<ChatUploadProgressModel>,
    val chatIssueOverlay: ChatIssueOverlayState?,
    val pendingOutboxMessages: List<OutboxMessageEntity>,
    val chatOpenWorkState: ChatOpenWorkState,
    val chatReceiptSmokeRunState: ChatReceiptSmokeRunState,
    val canUseGroupTranslation: Boolean,
    val chatSyncStatus: String,
    val isChatSyncLoading: Boolean,
    val outboxBroadcastStatus: String,
    val isOutboxBroadcasting: Boolean,
    val pulsePosts: List<PulsePost>,
    val pulseAuthorPosts: List<PulsePost>,
    val pulseStatus: String,
    val pulseAuthorStatus: String,
    val pulseDraft: String,
    val pulseReplyDraft: String,
    val pulsePublishStatus: String,
    val pulseReplyStatus: String,
    val pulseReactionStatus: String,
    val pulseHasMore: Boolean,
    val isPulseLoading: Boolean,
    val selectedPulsePostId: String?,
    val selectedPulseAuthor: PulseAuthor?,
    val pulsePostDetail: PulsePostDetail?,
    val pulseDetailStatus: String,
    val isPulseDetailLoading: Boolean,
    val isPulseAuthorLoading: Boolean,
    val pushRegistrationStatus: PushRegistrationUiState,
    val appLanguage: AlneMexAppLanguage,
    val onAppLanguageChange: (AlneMexAppLanguage) -> Unit,
    val nodeConnectionMode: KaspaNodeConnectionMode,
    val fixedGrpcEndpoint: String,
    val feePolicySettings: KaspaFeePolicySettings,
    val feeMempoolSize: Long?,
    val feeMempoolUpdatedAtMillis: Long?,
    val feeMempoolStatus: String,
    val isFeeMempoolRefreshing: Boolean,
    val messageDraft: String,
    val reviewedOutgoingTranslationDraft: ReviewedOutgoingTranslationDraft?,
    val chatReplyTarget: MessageEntity?,
    val attachmentBubbleStates: Map<Long, AttachmentBubbleState>,
    val showAttachmentActions: Boolean,
    val paymentRequestV2Actions: WalletV2PaymentRequestChatActions,
    val onRevealBackup: () -> Unit,
    val onLogoutWallet: () -> Unit,
    val onDeleteWallet: () -> Unit,
    val onDismissAuthLink: () -> Unit,
    val onManualAuthLinkTextChange: (String) -> Unit,
    val onOpenManualAuthLink: () -> Unit,
    val onAuthQrScanned: (String) -> Unit,
    val onToggleAuthQrScanner: () -> Unit,
    val onContactAddressChange: (String) -> Unit,
    val onContactQrScanned: (String) -> Unit,
    val onToggleContactQrScanner: () -> Unit,
    val onContactAliasChange: (String) -> Unit,
    val onSaveContact: () -> Unit,
    val contactRequestActions: ContactRequestUiCallbacks,
    val onJumpToConversationMessage: (String, Long) -> Unit,
    val selectedGroupIdDelegate: MutableState<String?>,
    val onCloseConversation: () -> Unit,
    val onReviewedOutgoingTranslationDraftChange: (ReviewedOutgoingTranslationDraft?) -> Unit,
    val onSendMessage: (FastSendRouteMode) -> Unit,
    val sendGroupMessageAction: () -> Unit,
    val scope: CoroutineScope,
    val groupMessagingUseCase: GroupMessagingUseCase,
    val groupChatStatusByGroupIdDelegate: MutableState<Map<String, String>>,
    val contentOutboxBroadcastUseCase: ChatOutboxBroadcastUseCase,
    val groupTranslationPreferencesDelegate: MutableState<GroupTranslationPreferences?>,
    val groupTranslationPreferencesStore: GroupTranslationPreferencesStore,
    val groupTranslationSettingsStore: ChatTranslationSettingsStore,
    val groupTranslationPresentationStore: ChatTranslationPresentationStore,
    val contentWalletRepository: WalletRepository,
    val contactRequestRepository: ContactRequestRepository,
    val contactRequestKasBalanceChecker: ContactRequestKasBalanceChecking,
    val conversationRepository: ConversationRepository,
    val contentChatSendUseCase: ChatSendUseCase,
    val onSendPayment: (String, String) -> Unit,
    val onSendHandshake: () -> Unit,
    val onQuoteMessage: (MessageEntity) -> Unit,
    val onCancelQuote: () -> Unit,
    val onReactToMessage: (MessageEntity, String, FastSendRouteMode) -> Unit,
    val onCopyMessage: (MessageEntity) -> Unit,
    val onCopyTransactionId: (MessageEntity) -> Unit,
    val onOpenTransactionExplorer: (MessageEntity) -> Unit,
    val onDeleteMessageForMe: (MessageEntity) -> Unit,
    val onDeleteMessageForEveryone: (MessageEntity) -> Unit,
    val onRetryFastMessage: (FastMessageEntity) -> Unit,
    val onToggleAttachmentActions: () -> Unit,
    val onPickImageAttachment: () -> Unit,
    val onPickVideoAttachment: () -> Unit,
    val onPickFileAttachment: () -> Unit,
    val toggleDirectVoiceRecordingAction: () -> Unit,
    val toggleDirectVoiceRecordingPauseAction: () -> Unit,
    val playDirectVoiceDraftPreviewAction: () -> Unit,
    val discardDirectVoiceDraftAction: () -> Unit,
    val toggleGroupVoiceRecordingAction: () -> Unit,
    val playGroupVoiceDraftPreviewAction: () -> Unit,
    val discardGroupVoiceDraftAction: () -> Unit,
    val onPlayVoiceAttachment: (MessageEntity) -> Unit,
    val onOpenAttachment: (ChatAttachmentOpenRequest) -> Unit,
    val onOpenGroupVisualAttachment: (GroupMediaViewerRequest) -> Unit,
    val onSaveAttachment: (ChatAttachmentOpenRequest) -> Unit,
    val onSaveGalleryMessagesToDevice: (List<MessageEntity>) -> Unit,
    val onSendGalleryMessages: (List<MessageEntity>) -> Unit,
    val onDismissChatIssueOverlay: (ChatIssueOverlayState) -> Unit,
    val onDismissChatMedia: () -> Unit,
    val onShareChatMedia: (ChatFullscreenMedia) -> Unit,
    val onMessagesDisplayed: (List<VisibleReadReceiptCandidate>) -> Unit,
    val onSyncIndexerChats: () -> Unit,
    val onBroadcastPendingOutbox: () -> Unit,
    val onCleanupSelectedOutbox: () -> Unit,
    val globalChatWallpaperControls: AlneMexGlobalChatWallpaperControls,
    val onRequestChallenge: () -> Unit,
    val onApproveChallenge: () -> Unit,
    val onRefreshPulseFeed: () -> Unit,
    val onLoadMorePulse: () -> Unit,
    val onPulseDraftChange: (String) -> Unit,
    val onPublishPulsePost: () -> Unit,
    val onPulseReplyDraftChange: (String) -> Unit,
    val onPublishPulseReply: () -> Unit,
    val onTogglePulseReaction: (String) -> Unit,
    val onOpenPulseAuthor: (PulseAuthor) -> Unit,
    val onClosePulseAuthor: () -> Unit,
    val onOpenPulsePost: (String) -> Unit,
    val onClosePulsePost: () -> Unit,
    val onRetryPushRegistration: () -> Unit,
    val onNodeConnectionModeChange: (KaspaNodeConnectionMode) -> Unit,
    val onFixedGrpcEndpointChange: (String) -> Unit,
    val onFeePolicySettingsChange: (KaspaFeePolicySettings) -> Unit,
    val onRefreshFeeMempool: () -> Unit,
    val onSetRelaySharing: (ContactEntity, Boolean) -> Unit,
    val onSelectSharedRelayGrant: (RelaySharedAccessGrantSettings) -> Unit,
    val onReleaseSharedRelayGrant: (RelaySharedAccessGrantSettings) -> Unit,
    val dismissedErrorDelegate: MutableState<String?>,
    val groupActionStatusDelegate: MutableState<String>,
    val selectedGroupJumpEventIdDelegate: MutableState<String?>,
    val groupOwnSendScrollTokenDelegate: MutableState<GroupOwnSendScrollToken?>,
    val selectedGroupParticipantsDelegate: State<List<GroupParticipantEntity>>,
    val groupJoinRequestsByGroupIdDelegate: MutableState<Map<String, List<GroupsFastFeedJoinRequestSummary>>>,
    val groupMessageDraftDelegate: MutableState<String>,
    val groupReplyTargetDelegate: MutableState<GroupMessageEntity?>,
    val groupEditTargetDelegate: MutableState<GroupMessageEntity?>,
    val groupTranslationPresentationsDelegate: MutableState<Map<Long, ChatTranslationPresentation>>,
    val groupTranslationService: AlneMexTranslationService,
    val groupImageAttachmentPickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, List<@JvmWildcard Uri>>,
    val pendingGroupAttachmentTargetIdDelegate: MutableState<String?>,
    val pendingGroupAttachmentCaptionDraftDelegate: MutableState<String>,
    val pendingGroupAttachmentWalletProvenanceDelegate: MutableState<ChatWalletProvenance?>,
    val pendingGroupAttachmentReplySnapshotDelegate: MutableState<AlneMexReplyReferenceSnapshot?>,
    val groupFileAttachmentPickerLauncher: ManagedActivityResultLauncher<Array<String>, List<@JvmWildcard Uri>>,
    val contactRequestKasBalanceDialogStateDelegate: MutableState<ContactRequestKasBalanceState?>,
    val contentDatabase: AlneMexDatabase,
    val attachmentController: ChatAttachmentController,
    val activeChatMediaActionTargetDelegate: MutableState<SqlAttachmentActionDescriptor?>,
    val activeChatMediaReactionTargetDelegate: MutableState<SqlAttachmentActionDescriptor?>,
    val deferredContactRequestKasBalanceDialogStateDelegate: State<ContactRequestKasBalanceState?>,
) : Function2<Composer, Int, Unit> {
}
