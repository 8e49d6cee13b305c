/*
 * Assembles the Chats tab from the home state and draws it, then places the invite and push
 * navigation hosts after it with the same state and callbacks. Most fields and callbacks pass
 * through unchanged. The parts built here are the direct-chat translation controller and its
 * coroutine scope, the outgoing translation status, the send and translate actions built on them,
 * and small adaptations such as the outbox count and a default for group translation preferences.
 * Both objects are rebuilt on every recomposition from the current home values.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.alnemex.android.chat.GroupTranslationPreferences

/**
 * The Chats tab of [HomeState]: its chat values and callbacks become [ChatsTabState] and
 * [ChatsTabCallbacks], which [ChatsTab] renders (direct chats, groups, attachments and voice).
 */
@Composable
internal fun ColumnScope.HomeChatsTab(home: HomeState) {
    // A direct chat's translations: the cached ones of the open chat, and a message on request.
    val translation = rememberChatTranslationController(LocalContext.current, home.walletRepository)
    // This scope belongs to the composition, so translation work launched through the actions
    // below is cancelled when the tab leaves it.
    val scope = rememberCoroutineScope()
    // The status starts empty, is handed to the send action and reaches the tab through the state
    // below.
    val outgoingTranslationStatus = remember { mutableStateOf<String?>(null) }
    // Any change of the open conversation, its messages or the wallet cancels the running refresh
    // and starts a new one with the new values.
    LaunchedEffect(home.selectedConversation, home.messages, home.wallet) { translation.refreshCached(home.selectedConversation, home.messages, home.wallet) }
    // Besides plain copies, pendingOutboxCount is only the size of the pending list, for example 3
    // for three pending messages, and the list itself is not passed. canSync is true whenever a
    // wallet is present, and missing group translation preferences become a default
    // GroupTranslationPreferences.
    val state = ChatsTabState(
        wallet = home.wallet,
        growthUi = home.growthChatUi,
        contacts = home.contacts,
        contactRequests = home.contactRequests,
        contactRequestActions = home.contactRequestActions,
        conversations = home.conversations,
        groupConversations = home.groupConversations,
        recentGroupMessages = home.recentGroupMessages,
        recentGroupMessagesReady = home.recentGroupMessagesReady,
        recentMessages = home.recentMessages,
        directChatUnreadObservation = home.directChatUnreadObservation,
        readMarkers = home.readMarkers,
        selectedConversation = home.selectedConversation,
        selectedConversationJumpMessageId = home.selectedConversationJumpMessageId,
        selectedConversationTimelineReady = home.selectedConversationTimelineReady,
        activeChatRoute = home.activeChatRoute,
        selectedGroup = home.selectedGroup,
        selectedGroupRouteId = home.visibleGroupId,
        selectedGroupJumpEventId = home.groupJumpEventId,
        groupOwnSendScrollToken = home.ownSendScrollToken,
        selectedGroupParticipants = home.groupParticipants,
        selectedGroupMessages = home.selectedGroupMessages,
        selectedGroupTimelineReady = home.selectedGroupTimelineReady,
        selectedGroupJoinRequests = home.groupJoinRequests,
        groupMessageDraft = home.groupDraft,
        groupReplyTarget = home.groupReply,
        groupEditTarget = home.groupEdit,
        selectedPeerBalanceSompi = home.selectedPeerBalanceSompi,
        selectedPeerLastSeenAtMillis = home.selectedPeerLastSeenAtMillis,
        messages = home.messages,
        fastMessages = home.fastMessages,
        fastAttachments = home.fastAttachments,
        archiveMessages = home.archiveMessages,
        receipts = home.receipts,
        outboxMessages = home.outboxMessages,
        activeUploads = home.activeUploads,
        chatIssueOverlay = home.chatIssueOverlay,
        pendingOutboxCount = home.pendingOutboxMessages.size,
        openWorkState = home.chatOpenWorkState,
        outboxBroadcastStatus = home.outboxBroadcastStatus,
        messageDraft = home.messageDraft,
        replyTarget = home.chatReplyTarget,
        isVoiceRecording = home.recording,
        isVoiceRecordingPaused = home.recordingPaused,
        voiceRecordingDurationMillis = home.recordingDurationMillis,
        hasVoiceDraft = home.hasDraft,
        voiceDraftDurationMillis = home.draftDurationMillis,
        voiceDraftWaveformBars = home.draftWaveformBars,
        isVoiceDraftSending = home.draftSending,
        isVoiceInputAvailable = home.inputAvailable,
        attachmentBubbleStates = home.attachmentBubbleStates,
        voicePlaybackState = home.voicePlaybackState,
        voicePlaybackSourceTitle = home.voicePlaybackSourceTitle,
        showAttachmentActions = home.showAttachmentActions,
        isBusy = home.isBusy,
        syncStatus = home.chatSyncStatus,
        isSyncing = home.isChatSyncLoading,
        isOutboxBroadcasting = home.isOutboxBroadcasting,
        canSync = home.wallet != null,
        smokeRunState = home.chatReceiptSmokeRunState,
        chatTranslationPresentations = translation.presentations,
        groupTranslationPresentations = home.translationPresentations,
        groupTranslationPreferences = home.translationPreferences ?: GroupTranslationPreferences(),
        canUseGroupTranslation = home.canUseGroupTranslation,
        outgoingTranslationStatus = outgoingTranslationStatus.value,
    )
    // The send and translate actions are new objects on each recomposition, taking the selected
    // conversation, wallet and draft as they are now, and ::invoke binds that instance.
    // checkNotNull turns a refused join preview or join into an IllegalStateException carrying its
    // message. Null strings from publishing the invite mode reach the tab as empty strings.
    val callbacks = ChatsTabCallbacks(
        onSelectConversation = home.onSelectConversation,
        onSelectGroup = home.onSelectGroup,
        onJumpToConversationMessage = home.onJumpToConversationMessage,
        onCloseConversation = home.onCloseConversation,
        onCloseGroup = home.onCloseGroup,
        onMessageDraftChange = home.onMessageDraftChange,
        // Where the chat's settings translate outgoing texts, the draft goes out translated (or waits for review).
        onSendMessage = SendMessageWithOptionalTranslationAction(
            home.selectedConversation, home.wallet, home.messageDraft, home.onSendMessage, home.reviewedOutgoingTranslationDraft,
            home.onReviewedOutgoingTranslationDraftChange, translation, scope, outgoingTranslationStatus, home.onMessageDraftChange,
        )::invoke,
        onGroupMessageDraftChange = home.onGroupMessageDraftChange,
        onSendGroupMessage = home.sendGroupMessageAction,
        onSendGroupReadReceipts = home.onSendGroupReadReceipts,
        onGroupReply = home.onGroupReply,
        onGroupReact = home.onGroupReact,
        onCancelGroupReply = home.onCancelGroupReply,
        onGroupEdit = home.onGroupEdit,
        onCancelGroupEdit = home.onCancelGroupEdit,
        onDeleteGroupMessageForEveryone = home.onDeleteGroupMessageForEveryone,
        onGroupTranslationPreferencesChange = home.onGroupTranslationPreferencesChange,
        onTranslateGroupMessage = home.onTranslateGroupMessage,
        onPickGroupImageAttachment = home.onPickGroupImageAttachment,
        onPickGroupFileAttachment = home.onPickGroupFileAttachment,
        onCreateGroup = home.onCreateGroup,
        // A preview or join that the wallet content refuses (null) leaves its reason in the
        // group status; the tab shows the refusal.
        onPreviewGroupJoinCode = { code -> checkNotNull(home.onPreviewGroupJoinCode(code)) { "Code ungueltig." } },
        onJoinGroupCode = { code, preview, operationId ->
            checkNotNull(home.onJoinGroupCode(code, preview, operationId)) { "Beitritt abgelehnt." }
        },
        onUpdateGroupParticipants = home.onUpdateGroupParticipants,
        onUpdateGroupAvatar = home.onUpdateGroupAvatar,
        onPublishGroupInviteMode = { group, mode, onResult -> home.onPublishGroupInviteMode(group, mode) { a, b -> onResult(a.orEmpty(), b.orEmpty()) } },
        onRefreshGroupJoinRequests = home.onRefreshGroupJoinRequests,
        onAcceptGroupJoinRequest = home.onAcceptGroupJoinRequest,
        onRejectGroupJoinRequest = home.onRejectGroupJoinRequest,
        onAcceptGroupInvite = home.onAcceptGroupInvite,
        onDeclineGroupInvite = home.onDeclineGroupInvite,
        onLeaveGroup = home.onLeaveGroup,
        onRejoinGroup = home.onRejoinGroup,
        onRequestGroupParticipantContact = home.onRequestGroupParticipantContact,
        onAuthQrScanned = home.onAuthQrScanned,
        onSendPayment = home.onSendPayment,
        paymentRequestV2Actions = home.paymentRequestV2Actions,
        onSendHandshake = home.onSendHandshake,
        onQuoteMessage = home.onQuoteMessage,
        onCancelQuote = home.onCancelQuote,
        onReactToMessage = home.onReactToMessage,
        onCopyMessage = home.onCopyMessage,
        onCopyTransactionId = home.onCopyTransactionId,
        onOpenTransactionExplorer = home.onOpenTransactionExplorer,
        onDeleteMessageForMe = home.onDeleteMessageForMe,
        onDeleteMessageForEveryone = home.onDeleteMessageForEveryone,
        onRetryFastMessage = home.onRetryFastMessage,
        onTranslateMessage = TranslateChatMessageAction(translation, scope, home.selectedConversation, home.wallet)::invoke,
        onToggleAttachmentActions = home.onToggleAttachmentActions,
        onPickImageAttachment = home.onPickImageAttachment,
        onPickVideoAttachment = home.onPickVideoAttachment,
        onPickFileAttachment = home.onPickFileAttachment,
        onToggleVoiceRecording = home.toggleDirectVoiceRecordingAction,
        onToggleVoiceRecordingPause = home.toggleDirectVoiceRecordingPauseAction,
        onPlayVoiceDraftPreview = home.playDirectVoiceDraftPreviewAction,
        onDiscardVoiceDraft = home.discardDirectVoiceDraftAction,
        onToggleGroupVoiceRecording = home.toggleGroupVoiceRecordingAction,
        onPlayGroupVoiceDraftPreview = home.playGroupVoiceDraftPreviewAction,
        onDiscardGroupVoiceDraft = home.discardGroupVoiceDraftAction,
        onPlayVoiceAttachment = home.onPlayVoiceAttachment,
        onStopVoicePlayback = home.onStopVoicePlayback,
        onToggleVoiceAudioOutput = home.onToggleVoiceAudioOutput,
        onCycleVoicePlaybackSpeed = home.onCycleVoicePlaybackSpeed,
        onOpenAttachment = home.onOpenAttachment,
        onOpenGroupVisualAttachment = home.onOpenGroupVisualAttachment,
        onSaveAttachment = home.onSaveAttachment,
        onSaveGalleryMessagesToDevice = home.onSaveGalleryMessagesToDevice,
        onSendGalleryMessages = home.onSendGalleryMessages,
        onDismissChatIssueOverlay = home.onDismissChatIssueOverlay,
        globalWallpaperSkin = home.globalChatWallpaperControls.skin,
        onContactSettingsOpened = home.onContactSettingsOpened,
        onContactSettingsSaved = home.onChatWallpaperChanged,
        onMessagesDisplayed = home.onMessagesDisplayed,
        onSyncIndexerChats = home.onSyncIndexerChats,
        onBroadcastPendingOutbox = home.onBroadcastPendingOutbox,
        onCleanupSelectedOutbox = home.onCleanupSelectedOutbox,
    )
    // ChatsTab draws first; the two hosts follow it in the same column scope.
    ChatsTab(state, callbacks)
    // A pending contact invite from a link (MainActivity's invite inbox) is handled under the Chats tab.
    ContactInviteDeepLinkHost(state, callbacks, home.appLanguage)
    // The push host also gets the group-event jump, which the callbacks object does not carry.
    AlneMexPushChatNavigationHost(state, callbacks, home.onJumpToGroupEvent)
}
