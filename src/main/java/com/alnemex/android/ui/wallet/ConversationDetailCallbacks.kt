package com.alnemex.android.ui.wallet

import com.alnemex.android.chat.ChatWallpaperSkin
import com.alnemex.android.db.FastMessageEntity
import com.alnemex.android.db.MessageEntity
import com.alnemex.android.fast.FastSendRouteMode

/**
 * Callback collection that the conversation detail screen needs from its host.
 */
internal data class ConversationDetailCallbacks(
    val onClose: () -> Unit,
    val onMessageDraftChange: (String) -> Unit,
    val onSendMessage: (FastSendRouteMode) -> Unit,
    val onSendPayment: (String, String) -> Unit,
    val paymentRequestV2Actions: WalletV2PaymentRequestChatActions = WalletV2PaymentRequestChatActions.Disabled,
    val onSendHandshake: () -> Unit,
    val onAcceptHandshake: (MessageEntity) -> Unit,
    val onDeclineHandshake: (MessageEntity) -> Unit,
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
    val onPlayVoiceAttachment: (MessageEntity) -> Unit,
    val onStopVoicePlayback: () -> Unit,
    val onToggleVoiceAudioOutput: () -> Unit,
    val onCycleVoicePlaybackSpeed: () -> Unit,
    val onOpenAttachment: (ChatAttachmentOpenRequest) -> Unit,
    val onSaveAttachment: (ChatAttachmentOpenRequest) -> Unit = {},
    val onSaveGalleryMessagesToDevice: (List<MessageEntity>) -> Unit = {},
    val onSendGalleryMessages: (List<MessageEntity>) -> Unit,
    val onDismissChatIssueOverlay: (ChatIssueOverlayState) -> Unit = {},
    val hasLocalRelayCredentialFallback: (String) -> Boolean = { false },
    val globalWallpaperSkin: ChatWallpaperSkin = ChatWallpaperSkin.Default,
    val profileAvatarWallpaperEnabled: Boolean = true,
    val profileAvatarWallpaperBrightnessPercent: Int = 25,
    val onContactSettingsOpened: (String) -> Unit = {},
    val onContactSettingsSaved: () -> Unit = {},
    val onMessagesDisplayed: (List<VisibleReadReceiptCandidate>) -> Unit = {},
    val onFastVoiceLocallyDisplayed: (FastMessageEntity) -> Unit = {},
    val onFastMessageDisplayed: (FastMessageEntity) -> Unit = {}
)
