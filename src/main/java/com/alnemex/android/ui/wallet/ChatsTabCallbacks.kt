/*
 * Bundles the actions and display settings a chats tab needs into one immutable holder, so the
 * screen calls back into its owner instead of changing data itself. Each action is a function
 * value set once at construction. The class keeps no state of its own and makes no decisions,
 * apart from routing a search hit. Direct-message actions mostly carry a MessageEntity and a
 * FastSendRouteMode, while group actions carry a GroupConversationEntity or GroupMessageEntity.
 * The join-code preview and the join submit are suspend functions, so the UI must call them from a
 * coroutine and pass the preview from the first into the second.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.chat.ChatWallpaperSkin
import com.alnemex.android.chat.GroupTranslationPreferences
import com.alnemex.android.db.FastMessageEntity
import com.alnemex.android.db.GroupConversationEntity
import com.alnemex.android.db.GroupMessageEntity
import com.alnemex.android.db.GroupParticipantEntity
import com.alnemex.android.db.MessageEntity
import com.alnemex.android.fast.FastSendRouteMode
import com.alnemex.android.groups.GroupsFastFeedJoinPreview
import com.alnemex.android.groups.GroupsFastFeedJoinRequestSummary
import com.alnemex.android.protocol.AlneMexGroupsV2JoinAdmissionMode

/**
 * Every caller must supply the parameters that have no default. The others have defaults, so an
 * owner can leave those features unwired: lambdas that ignore their arguments and do nothing,
 * ChatWallpaperSkin.Default, WalletV2PaymentRequestChatActions.Disabled, avatar wallpaper switched
 * on, and a brightness of 25. The brightness is stored as given, with no range check here.
 * onPublishGroupInviteMode receives a two-string callback alongside the group and the mode, and
 * the receiving code decides whether to call it; the default never does.
 */
class ChatsTabCallbacks(
    val onSelectConversation: (String) -> Unit,
    val onSelectGroup: (String) -> Unit,
    val onJumpToConversationMessage: (String, Long) -> Unit,
    val onCloseConversation: () -> Unit,
    val onCloseGroup: () -> Unit,
    val onMessageDraftChange: (String) -> Unit,
    val onSendMessage: (FastSendRouteMode) -> Unit,
    val onGroupMessageDraftChange: (String) -> Unit,
    val onSendGroupMessage: () -> Unit,
    val onSendGroupReadReceipts: (String, String, List<GroupMessageEntity>) -> Unit = { _, _, _ -> },
    val onGroupReply: (GroupMessageEntity) -> Unit = {},
    val onGroupReact: (GroupMessageEntity, String, String) -> Unit = { _, _, _ -> },
    val onCancelGroupReply: () -> Unit = {},
    val onGroupEdit: (GroupMessageEntity) -> Unit = {},
    val onCancelGroupEdit: () -> Unit = {},
    val onDeleteGroupMessageForEveryone: (GroupMessageEntity) -> Unit = {},
    val onGroupTranslationPreferencesChange: (GroupTranslationPreferences) -> Unit = {},
    val onTranslateGroupMessage: (GroupMessageEntity) -> Unit = {},
    val onPickGroupImageAttachment: () -> Unit = {},
    val onPickGroupFileAttachment: () -> Unit = {},
    val onCreateGroup: (String, List<String>, String, String) -> Unit,
    val onPreviewGroupJoinCode: suspend (String) -> GroupsFastFeedJoinPreview,
    val onJoinGroupCode: suspend (String, GroupsFastFeedJoinPreview, String) -> GroupJoinSubmissionResult,
    val onUpdateGroupParticipants: (GroupConversationEntity, List<String>) -> Unit,
    val onUpdateGroupAvatar: (GroupConversationEntity, String, String) -> Unit,
    val onPublishGroupInviteMode: (GroupConversationEntity, AlneMexGroupsV2JoinAdmissionMode, (String, String) -> Unit) -> Unit = { _, _, _ -> },
    val onRefreshGroupJoinRequests: (GroupConversationEntity) -> Unit = {},
    val onAcceptGroupJoinRequest: (GroupConversationEntity, GroupsFastFeedJoinRequestSummary) -> Unit = { _, _ -> },
    val onRejectGroupJoinRequest: (GroupConversationEntity, GroupsFastFeedJoinRequestSummary) -> Unit = { _, _ -> },
    val onAcceptGroupInvite: (GroupConversationEntity) -> Unit,
    val onDeclineGroupInvite: (GroupConversationEntity) -> Unit,
    val onLeaveGroup: (GroupConversationEntity) -> Unit,
    val onRejoinGroup: (GroupConversationEntity) -> Unit,
    val onRequestGroupParticipantContact: (GroupParticipantEntity) -> Unit,
    val onAuthQrScanned: (String) -> Unit,
    val onSendPayment: (String, String) -> Unit,
    val paymentRequestV2Actions: WalletV2PaymentRequestChatActions = WalletV2PaymentRequestChatActions.Disabled,
    val onSendHandshake: () -> Unit,
    val onQuoteMessage: (MessageEntity) -> Unit,
    val onCancelQuote: () -> Unit,
    val onReactToMessage: (MessageEntity, String, FastSendRouteMode) -> Unit,
    val onCopyMessage: (MessageEntity) -> Unit,
    val onCopyTransactionId: (MessageEntity) -> Unit,
    val onOpenTransactionExplorer: (MessageEntity) -> Unit,
    val onDeleteMessageForMe: (MessageEntity) -> Unit,
    val onDeleteMessageForEveryone: (MessageEntity) -> Unit,
    val onTranslateMessage: (MessageEntity) -> Unit = {},
    val onRetryFastMessage: (FastMessageEntity) -> Unit = {},
    val onToggleAttachmentActions: () -> Unit,
    val onPickImageAttachment: () -> Unit,
    val onPickVideoAttachment: () -> Unit,
    val onPickFileAttachment: () -> Unit,
    val onToggleVoiceRecording: () -> Unit,
    val onToggleVoiceRecordingPause: () -> Unit,
    val onPlayVoiceDraftPreview: () -> Unit,
    val onDiscardVoiceDraft: () -> Unit,
    val onToggleGroupVoiceRecording: () -> Unit = {},
    val onPlayGroupVoiceDraftPreview: () -> Unit = {},
    val onDiscardGroupVoiceDraft: () -> Unit = {},
    val onPlayVoiceAttachment: (MessageEntity) -> Unit,
    val onStopVoicePlayback: () -> Unit,
    val onToggleVoiceAudioOutput: () -> Unit,
    val onCycleVoicePlaybackSpeed: () -> Unit,
    val onOpenAttachment: (ChatAttachmentOpenRequest) -> Unit,
    val onOpenGroupVisualAttachment: (GroupMediaViewerRequest) -> Unit = {},
    val onSaveAttachment: (ChatAttachmentOpenRequest) -> Unit,
    val onSaveGalleryMessagesToDevice: (List<MessageEntity>) -> Unit,
    val onSendGalleryMessages: (List<MessageEntity>) -> Unit,
    val onDismissChatIssueOverlay: (ChatIssueOverlayState) -> Unit = {},
    val globalWallpaperSkin: ChatWallpaperSkin = ChatWallpaperSkin.Default,
    val profileAvatarWallpaperEnabled: Boolean = true,
    val profileAvatarWallpaperBrightnessPercent: Int = 25,
    val onContactSettingsOpened: (String) -> Unit = {},
    val onContactSettingsSaved: () -> Unit = {},
    val onMessagesDisplayed: (List<VisibleReadReceiptCandidate>) -> Unit,
    val onSyncIndexerChats: () -> Unit,
    val onBroadcastPendingOutbox: () -> Unit,
    val onCleanupSelectedOutbox: () -> Unit,
) {
    /** A search hit opens its conversation at the found message. */
    fun onSearchResultClick(result: ChatSearchResultModel) {
        // Unwraps the hit into its conversation id and message id and passes both to
        // onJumpToConversationMessage. For a hit whose conversation id is "c1" and message id is
        // 42, the call is onJumpToConversationMessage("c1", 42), so a search jump goes through the
        // same path as any other jump to a message.
        onJumpToConversationMessage(result.conversation.id, result.message.id)
    }
}
