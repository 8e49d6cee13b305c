/*
 * Holds every value and callback of the home screen in one immutable object and draws that screen
 * through Content, which is called from inside a Column with a HomeState as receiver. Content
 * never changes selectedTab itself: a tab click only reports the tab to onTabSelected, and the
 * shown tab changes when the caller builds a new HomeState with a different selectedTab. Each tab
 * composable receives the whole state, picks out the values it needs and calls the callbacks for
 * user actions. Only onJumpToGroupEvent has a default, a no-op, so a caller may leave it out.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.res.stringResource
import com.alnemex.android.auth.ApprovalResult
import com.alnemex.android.auth.AuthLink
import com.alnemex.android.auth.GatewayChallenge
import com.alnemex.android.chat.ChatTranslationPresentation
import com.alnemex.android.chat.GroupTranslationPreferences
import com.alnemex.android.chat.RelaySharedAccessGrantSettings
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.db.ContactEntity
import com.alnemex.android.db.ContactRequestEntity
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.FastAttachmentEntity
import com.alnemex.android.db.FastMessageEntity
import com.alnemex.android.db.GroupConversationEntity
import com.alnemex.android.db.GroupMessageEntity
import com.alnemex.android.db.GroupParticipantEntity
import com.alnemex.android.db.MessageEntity
import com.alnemex.android.db.MessageReceiptEntity
import com.alnemex.android.db.OutboxMessageEntity
import com.alnemex.android.db.ReadMarkerEntity
import com.alnemex.android.fast.FastSendRouteMode
import com.alnemex.android.groups.GroupsFastFeedJoinPreview
import com.alnemex.android.groups.GroupsFastFeedJoinRequestSummary
import com.alnemex.android.i18n.AlneMexAppLanguage
import com.alnemex.android.protocol.AlneMexGroupsV2JoinAdmissionMode
import com.alnemex.android.pulse.PulseAuthor
import com.alnemex.android.pulse.PulsePost
import com.alnemex.android.pulse.PulsePostDetail
import com.alnemex.android.push.PushRegistrationUiState
import com.alnemex.android.wallet.KaspaFeePolicySettings
import com.alnemex.android.wallet.KaspaNodeConnectionMode
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary

/**
 * The home screen's state for one composition: the wallet, chat, request and Pulse values with the
 * callbacks that change them, in the order the wallet content hands them over.
 */
internal class HomeState(
    val walletRepository: WalletRepository,
    val walletV2ExperimentalAuthorizationRequest: AlneMexWalletV2ExperimentalAuthorizationRequest?,
    val wallet: WalletSummary?,
    val network: CoreNetwork,
    val onNetworkChange: (CoreNetwork) -> Unit,
    val growthChatUi: GrowthChatUiAdapter,
    val isBusy: Boolean,
    val selectedTab: AppTab,
    val scrollState: ScrollState,
    val authLink: AuthLink?,
    val gatewayChallenge: GatewayChallenge?,
    val approvalResult: ApprovalResult?,
    val authStatus: String,
    val contactAddress: String,
    val isContactQrScannerVisible: Boolean,
    val contactAlias: String,
    val manualAuthLinkText: String,
    val isAuthQrScannerVisible: Boolean,
    val contacts: List<ContactEntity>,
    val contactRequests: List<ContactRequestEntity>,
    val conversations: List<ConversationEntity>,
    val groupConversations: List<GroupConversationEntity>,
    val chatInventoryReady: Boolean,
    val recentGroupMessages: List<GroupMessageEntity>,
    val recentGroupMessagesReady: Boolean,
    val recentMessagesReady: Boolean,
    val recentMessages: List<MessageEntity>,
    val directChatUnreadObservation: AppDirectChatUnreadObservation,
    val readMarkers: List<ReadMarkerEntity>,
    val selectedConversation: ConversationEntity?,
    val selectedConversationJumpMessageId: Long?,
    val selectedConversationTimelineReady: Boolean,
    val activeChatRoute: AlneMexActiveChatRoute,
    val selectedGroup: GroupConversationEntity?,
    val visibleGroupId: String?,
    val groupJumpEventId: String?,
    val ownSendScrollToken: GroupOwnSendScrollToken?,
    val groupParticipants: List<GroupParticipantEntity>,
    val selectedGroupMessages: List<GroupMessageEntity>,
    val selectedGroupTimelineReady: Boolean,
    val groupJoinRequests: List<GroupsFastFeedJoinRequestSummary>,
    val groupDraft: String,
    val groupReply: GroupMessageEntity?,
    val groupEdit: GroupMessageEntity?,
    val selectedPeerBalanceSompi: ULong?,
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
    val translationPresentations: Map<Long, ChatTranslationPresentation>,
    val translationPreferences: GroupTranslationPreferences?,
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
    val recording: Boolean,
    val recordingPaused: Boolean,
    val recordingDurationMillis: Int,
    val hasDraft: Boolean,
    val draftDurationMillis: Int,
    val draftWaveformBars: List<Float>,
    val draftSending: Boolean,
    val inputAvailable: Boolean,
    val attachmentBubbleStates: Map<Long, AttachmentBubbleState>,
    val voicePlaybackState: VoicePlaybackState,
    val voicePlaybackSourceTitle: String?,
    val showAttachmentActions: Boolean,
    val paymentRequestV2Actions: WalletV2PaymentRequestChatActions,
    val onCreateWallet: () -> Unit,
    val onOpenImport: () -> Unit,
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
    val onSelectConversation: (String) -> Unit,
    val onJumpToConversationMessage: (String, Long) -> Unit,
    val onCloseConversation: () -> Unit,
    val onSelectGroup: (String) -> Unit,
    val onCloseGroup: () -> Unit,
    val onMessageDraftChange: (String) -> Unit,
    val onReviewedOutgoingTranslationDraftChange: (ReviewedOutgoingTranslationDraft?) -> Unit,
    val onSendMessage: (FastSendRouteMode) -> Unit,
    val onGroupMessageDraftChange: (String) -> Unit,
    val sendGroupMessageAction: () -> Unit,
    val onSendGroupReadReceipts: (String, String, List<GroupMessageEntity>) -> Unit,
    val onGroupReply: (GroupMessageEntity) -> Unit,
    val onGroupReact: (GroupMessageEntity, String, String) -> Unit,
    val onCancelGroupReply: () -> Unit,
    val onGroupEdit: (GroupMessageEntity) -> Unit,
    val onCancelGroupEdit: () -> Unit,
    val onDeleteGroupMessageForEveryone: (GroupMessageEntity) -> Unit,
    val onGroupTranslationPreferencesChange: (GroupTranslationPreferences) -> Unit,
    val onTranslateGroupMessage: (GroupMessageEntity) -> Unit,
    val onPickGroupImageAttachment: () -> Unit,
    val onPickGroupFileAttachment: () -> Unit,
    val onCreateGroup: (String, List<String>, String, String) -> Unit,
    val onPreviewGroupJoinCode: suspend (String) -> GroupsFastFeedJoinPreview?,
    val onJoinGroupCode: suspend (String, GroupsFastFeedJoinPreview, String) -> GroupJoinSubmissionResult?,
    val onUpdateGroupParticipants: (GroupConversationEntity, List<String>) -> Unit,
    val onUpdateGroupAvatar: (GroupConversationEntity, String?, String?) -> Unit,
    val onPublishGroupInviteMode: (GroupConversationEntity, AlneMexGroupsV2JoinAdmissionMode, (String?, String?) -> Unit) -> Unit,
    val onRefreshGroupJoinRequests: (GroupConversationEntity) -> Unit,
    val onAcceptGroupJoinRequest: (GroupConversationEntity, GroupsFastFeedJoinRequestSummary) -> Unit,
    val onRejectGroupJoinRequest: (GroupConversationEntity, GroupsFastFeedJoinRequestSummary) -> Unit,
    val onAcceptGroupInvite: (GroupConversationEntity) -> Unit,
    val onDeclineGroupInvite: (GroupConversationEntity) -> Unit,
    val onLeaveGroup: (GroupConversationEntity) -> Unit,
    val onRejoinGroup: (GroupConversationEntity) -> Unit,
    val onRequestGroupParticipantContact: (GroupParticipantEntity) -> Unit,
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
    val onStopVoicePlayback: () -> Unit,
    val onToggleVoiceAudioOutput: () -> Unit,
    val onCycleVoicePlaybackSpeed: () -> Unit,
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
    val onChatWallpaperChanged: () -> Unit,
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
    val onTabSelected: (AppTab) -> Unit,
    /** Marks the event that the open group scrolls to (a tapped notification's). */
    val onJumpToGroupEvent: (String) -> Unit = {},
) {
    /** The Home screen: the tab bar over [AppTab], then the selected tab's content. */
    @Composable
    fun ColumnScope.Content() {
        // The bar is emitted first in the column, so it sits above the tab content. Its highlight
        // is worked out again on each recomposition from selectedTab alone, so it stays in step
        // with the state the caller passes in.
        NavigationBar {
            // AppTab.entries follows the enum's declaration order, so the order of the bar's items
            // is the order of the constants. A new AppTab constant gets an item here without any
            // change, but the when below must also get a branch for it before the code compiles.
            // Clicking the tab that is already selected still calls onTabSelected with that tab.
            // The icon slot is an empty lambda, so each item shows only its label, which comes
            // from the tab's labelRes string resource.
            AppTab.entries.forEach { tab ->
                NavigationBarItem(
                    selected = selectedTab == tab,
                    onClick = { onTabSelected(tab) },
                    icon = {},
                    label = { Text(stringResource(tab.labelRes)) },
                )
            }
        }
        // Each tab keeps its saved state (an open entry, a toggled list) under its stable key while another is shown.
        rememberSaveableStateHolder().SaveableStateProvider(AlneMexStableTabSaveableStatePolicy.key(selectedTab.name)) {
            // The when covers all four AppTab values, so exactly one tab composable is in
            // composition at a time. For example, when selectedTab goes from Chats to Pulse,
            // HomeChatsTab leaves the composition and HomePulseTab enters it under the Pulse key.
            // Plain remember values inside HomeChatsTab are lost. Its rememberSaveable values stay
            // in the holder and come back when Chats is selected again.
            when (selectedTab) {
                // Inside the extension function ColumnScope.Content, a bare this refers to the
                // ColumnScope. The qualified this@HomeState is therefore needed to pass the
                // enclosing HomeState to the tab.
                AppTab.Chats -> HomeChatsTab(this@HomeState)
                // The Requests tab gets the same whole state object as every other tab. It chooses
                // for itself which request lists and callbacks it uses.
                AppTab.Requests -> HomeRequestsTab(this@HomeState)
                // The Pulse tab also receives the full state, which includes the feed, the
                // selected post or author and their loading flags.
                AppTab.Pulse -> HomePulseTab(this@HomeState)
                // The Home entry renders HomeKeyTab; the enum name and the composable name differ,
                // and the mapping is kept as written here.
                AppTab.Home -> HomeKeyTab(this@HomeState)
            }
        }
    }
}
