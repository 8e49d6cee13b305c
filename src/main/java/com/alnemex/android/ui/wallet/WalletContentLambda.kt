/*
 * Turns a chat message and an inline-image flag into an attachment action descriptor. It then
 * publishes that descriptor as the target of both the chat media action menu and the reaction
 * menu. The single class captures the wallet screen's state when it is constructed. It implements
 * a two-argument function, so an instance can be passed anywhere a (MessageEntity, Boolean) ->
 * Unit callback is expected. On each call it needs a loaded wallet, which supplies the network
 * namespace and the conversation id. It looks up caption translation source text through the group
 * translation preference, settings and presentation stores and the database, and passes everything
 * to the attachment controller. The outcome is written into two shared MutableState holders, so
 * Compose code reading those states picks up the new targets after the call returns.
 */
package com.alnemex.android.ui.wallet

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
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
import kotlin.ULong
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope

// Holds the screen state captured by one of the wallet content callbacks.
private class WalletContentLambda(
    private val screen: WalletScreen,
    private val selectedTab: AppTab,
    private val isOpenChat: Boolean,
    private val context: android.content.Context,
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
    private val voicePlaybackSourceTitle: String,
    private val contacts: List<ContactEntity>,
    private val conversations: List<ConversationEntity>,
    private val onSelectConversation: (String?) -> Unit,
    private val onMessageDraftChange: (String) -> Unit,
    private val onTabSelected: (AppTab) -> Unit,
    private val authFlowCoordinator: AlneMexAuthFlowCoordinator,
    private val globalChatWallpaperSkin: MutableState<ChatWallpaperSkin>,
    private val chatWallpaperRevision: MutableState<Int>,
    private val globalProfileAvatarWallpaperBrightnessPercent: MutableState<Int>,
    private val visibleError: String,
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
    private val backupPhrase: String?,
    private val onConfirmBackup: (AlneMexAutomaticBackupResult) -> Unit,
    private val growthPendingInviteUi: GrowthPendingInviteUiAdapter,
    private val renderedVoiceComposerBridge: AlneMexVoiceComposerBridge?,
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
    private val chatOpenWorkState: ChatOpenWorkState?,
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
    private val pushRegistrationStatus: PushRegistrationUiState?,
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
    private val reviewedOutgoingTranslationDraft: ReviewedOutgoingTranslationDraft,
    private val chatReplyTarget: MessageEntity?,
    private val attachmentBubbleStates: Map<Long, AttachmentBubbleState>,
    private val showAttachmentActions: Boolean,
    private val paymentRequestV2Actions: WalletV2PaymentRequestChatActions?,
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
    private val onReviewedOutgoingTranslationDraftChange: (ReviewedOutgoingTranslationDraft) -> Unit,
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
    private val globalChatWallpaperControls: AlneMexGlobalChatWallpaperControls?,
    private val onRequestChallenge: () -> Unit,
    private val onApproveChallenge: () -> Unit,
    private val onRefreshPulseFeed: () -> Unit,
    private val onLoadMorePulse: () -> Unit,
    private val onPulseDraftChange: (String) -> Unit,
    private val onPublishPulsePost: () -> Unit,
    private val onPulseReplyDraftChange: (String) -> Unit,
    private val onPublishPulseReply: () -> Unit,
    private val onTogglePulseReaction: (String) -> Unit,
    private val onOpenPulseAuthor: (PulseAuthor?) -> Unit,
    private val onClosePulseAuthor: () -> Unit,
    private val onOpenPulsePost: (String?) -> Unit,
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
    private val groupImageAttachmentPickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, List<@JvmSuppressWildcards Uri>>,
    private val pendingGroupAttachmentTargetId: MutableState<String?>,
    private val pendingGroupAttachmentCaptionDraft: MutableState<String>,
    private val pendingGroupAttachmentWalletProvenance: MutableState<ChatWalletProvenance?>,
    private val pendingGroupAttachmentReplySnapshot: MutableState<AlneMexReplyReferenceSnapshot?>,
    private val groupFileAttachmentPickerLauncher: ManagedActivityResultLauncher<Array<String>, List<@JvmSuppressWildcards Uri>>,
    private val contactRequestKasBalanceDialogState: MutableState<ContactRequestKasBalanceState?>,
    private val contentDatabase: AlneMexDatabase,
    private val attachmentController: ChatAttachmentController,
    private val activeChatMediaActionTarget: MutableState<SqlAttachmentActionDescriptor?>,
    private val activeChatMediaReactionTarget: MutableState<SqlAttachmentActionDescriptor?>,
    private val deferredContactRequestKasBalanceDialogState: State<ContactRequestKasBalanceState?>
) : Function2<MessageEntity, Boolean, Unit> {
    // Receives the message whose media was acted on and a flag saying whether it is to be treated
    // as an inline image; the flag is forwarded unchanged as inlineImage. The method returns
    // nothing, and its only effect is the two state writes at the end. Each early return leaves
    // both media targets holding whatever they held before, rather than clearing them.
    override fun invoke(
        message: MessageEntity,
        imageMime: Boolean
    ) {
        // With no wallet there is no network label to build the namespace from, so the call stops
        // here and neither target state is touched.
        val currentWallet = wallet ?: return
        // The conversation id joins the wallet namespace and the peer address with a colon, for
        // example namespace "N" and peer "P" give "N:P". The same chatWalletNamespace call is
        // repeated below as walletNamespace, so both values come from the same network label and
        // stay consistent with each other.
        val conversationId = "${chatWalletNamespace(currentWallet.networkLabel)}:${message.peerAddress}"
        // The timestamp is the wall-clock time of this call, not the message's own time.
        // fastAttachment and attachment are passed as null, so the descriptor is built only from
        // the message's direction, body and the message itself, plus the inline-image flag. The
        // caption translation source text is resolved first and becomes part of the descriptor. It
        // uses the current value of groupTranslationPreferences, read at call time, along with the
        // stores, the database, the wallet namespace, the conversation id above and the message
        // id. A null result from actionDescriptor ends the call with no state change.
        val descriptor =
            attachmentController.actionDescriptor(
                timestampMillis = System.currentTimeMillis(),
                direction = message.direction,
                body = message.body,
                inlineImage = imageMime,
                fastAttachment = null,
                attachment = null,
                message = message,
                translatedSourceText =
                    chatAttachmentCaptionTranslationSourceText(
                        preferences = groupTranslationPreferences.value,
                        preferencesStore = groupTranslationPreferencesStore,
                        translationSettingsStore = groupTranslationSettingsStore,
                        translationPresentationStore = groupTranslationPresentationStore,
                        database = contentDatabase,
                        walletNamespace = chatWalletNamespace(currentWallet.networkLabel),
                        conversationId = conversationId,
                        nativeExternalMessageId = message.id,
                    ),
            ) ?: return
        // The action target receives the descriptor exactly as the controller returned it. It is
        // written before the reaction target, and both writes come from the same descriptor in one
        // call.
        activeChatMediaActionTarget.value = descriptor
        // The reaction target gets the result of withActionLabel on the same descriptor, using the
        // React role and the fullscreen-media react label. The action menu and the reaction menu
        // therefore point at the same message and translation data and differ only in role and
        // label. Any new field added to the descriptor has to be carried through withActionLabel
        // to reach the reaction side.
        activeChatMediaReactionTarget.value = descriptor.withActionLabel(AlneMexActionRole.React, Res.string.chat_fullscreen_media_react_action)
    }
}
