/*
 * Builds the conversation detail screen for one chat inside a column by turning tab state, contact
 * data and avatar lookups into one ConversationDetailState and one ConversationDetailCallbacks
 * bundle. The caller builds ChatDetailContentLambda with every input for this composition and then
 * invokes it as a composable, passing only the uploads to show. Most callbacks are forwarded
 * unchanged from ChatsTabCallbacks. Handshake accept and decline and the two fast-message display
 * hooks arrive as separate constructor lambdas. Whether relay credentials are available is
 * answered by a private helper that checks configs held in a Compose State.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.alnemex.android.chat.AlneMexRelayConfig
import com.alnemex.android.db.ContactConnectionKind
import com.alnemex.android.db.ContactEntity
import com.alnemex.android.db.ContactRequestEntity
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.DiagnosticLogRepository
import com.alnemex.android.db.FastMessageEntity
import com.alnemex.android.db.MessageEntity
import com.alnemex.android.db.ProfileAvatarPresentationRenderModel
import com.alnemex.android.db.TimelinePresentationSnapshot
import com.alnemex.android.fast.FastSendRouteMode

/**
 * Acts as a composable function value taking the visible uploads, so it can be passed where a
 * content lambda is expected while carrying its many inputs as fields. The ColumnScope field must
 * be the scope of the column this content is placed in, because weight is only available there.
 * The State and MutableState fields are read through value during invoke, so changes to them
 * recompose this content.
 */
internal class ChatDetailContentLambda(
    private val scope: ColumnScope,
    private val state: ChatsTabState,
    private val conversation: ConversationEntity,
    private val diagnosticLogRepository: DiagnosticLogRepository,
    private val contact: ContactEntity?,
    private val sqlRemoteAvatarsByAddress: Map<String, ProfileAvatarPresentationRenderModel>,
    private val conversationPeerAddress: String,
    private val ownReplySenderVisual: ChatReplySenderVisual,
    private val directPresentationState: StableTimelinePresentationState,
    private val archivePresentationState: StableTimelinePresentationState,
    private val directPresentationSnapshot: TimelinePresentationSnapshot,
    private val automaticSendRouteMode: FastSendRouteMode,
    private val detailAttachmentBubbleStates: Map<Long, AttachmentBubbleState>,
    private val pendingIncomingHandshakeRequestsByTxId: Map<String, ContactRequestEntity>,
    private val callbacks: ChatsTabCallbacks,
    private val acceptHandshakeFromDetail: (MessageEntity) -> Unit,
    private val declineHandshakeFromDetail: (MessageEntity) -> Unit,
    private val relayCredentialConfigs: State<List<AlneMexRelayConfig>>,
    private val fastVoiceLocallyDisplayedFromDetail: (FastMessageEntity) -> Unit,
    private val fastMessageDisplayedFromDetail: (FastMessageEntity) -> Unit,
    private val mediaGalleryMessages: State<List<MessageEntity>>,
    private val showDiagnostics: MutableState<Boolean>,
) : @Composable (List<ChatUploadProgressModel>) -> Unit {
    // Each call rebuilds both the state and the callback objects from the current field values and
    // the given list, which is passed straight through as activeUploads. Nothing is kept between
    // calls except the remembered relay check.
    @Composable
    override fun invoke(visibleActiveUploads: List<ChatUploadProgressModel>) {
                // The detail fills the column's remaining height through weight 1f. Header and
                // inbound reply avatars share the map entry keyed by conversationPeerAddress,
                // taking avatarEmoji before emoji; image path and URL are always null.
                // Address-only creation time is set only for AddressOnly contacts, otherwise null.
                // initialTimelineReady needs both the selected timeline flag and the snapshot
                // ready, so true and false gives false. An issue overlay is passed only when its
                // conversationId matches this conversation, hiding overlays meant for other chats.
                // Only the pending handshake map's keys are passed, as the tx ids that can still
                // be acted on.
                ConversationDetail(
                    modifier = scope.run { Modifier.weight(1f) },
                    state = ConversationDetailState(
                        walletScopeId = state.wallet?.address.orEmpty(),
                        conversation = conversation,
                        diagnosticLogRepository = diagnosticLogRepository,
                        displayName = contact?.chatPrimaryDisplayName().orEmpty(),
                        knsDomain = contact?.knsDomain,
                        isAddressOnlyContact = contact?.connectionKind == ContactConnectionKind.AddressOnly,
                        addressOnlyContactCreatedAtMillis = contact?.takeIf { it.connectionKind == ContactConnectionKind.AddressOnly }?.createdAtMillis,
                        contactAvatarImagePath = null,
                        contactAvatarEmoji = sqlRemoteAvatarsByAddress[conversationPeerAddress]?.row?.let { it.avatarEmoji ?: it.emoji },
                        contactAvatarUrl = null,
                        contactAvatarSqlBitmap = sqlRemoteAvatarsByAddress[conversationPeerAddress]?.avatarBitmap,
                        outboundReplySenderVisual = ownReplySenderVisual,
                        inboundReplySenderVisual = ChatReplySenderVisual(
                            emoji = sqlRemoteAvatarsByAddress[conversationPeerAddress]?.row?.let { it.avatarEmoji ?: it.emoji },
                            senderAddress = conversation.peerAddress,
                            sqlBitmap = sqlRemoteAvatarsByAddress[conversationPeerAddress]?.avatarBitmap,
                        ),
                        peerBalanceSompi = state.selectedPeerBalanceSompi,
                        peerLastSeenAtMillis = state.selectedPeerLastSeenAtMillis,
                        messages = state.messages,
                        presentationState = directPresentationState,
                        archivePresentationState = archivePresentationState,
                        mediaGalleryMessages = mediaGalleryMessages.value,
                        fastMessages = state.fastMessages,
                        fastAttachments = state.fastAttachments,
                        receipts = state.receipts,
                        outboxMessages = state.outboxMessages,
                        readMarkers = state.readMarkers,
                        activeUploads = visibleActiveUploads,
                        openWorkState = state.openWorkState,
                        initialTimelineReady = state.selectedConversationTimelineReady && directPresentationSnapshot.isReady,
                        chatIssueOverlay = state.chatIssueOverlay?.takeIf { overlay -> overlay.conversationId == conversation.id },
                        automaticSendRouteMode = automaticSendRouteMode,
                        messageDraft = state.messageDraft,
                        replyTarget = state.replyTarget,
                        isVoiceRecording = state.isVoiceRecording,
                        isVoiceRecordingPaused = state.isVoiceRecordingPaused,
                        voiceRecordingDurationMillis = state.voiceRecordingDurationMillis,
                        hasVoiceDraft = state.hasVoiceDraft,
                        voiceDraftDurationMillis = state.voiceDraftDurationMillis,
                        voiceDraftWaveformBars = state.voiceDraftWaveformBars,
                        isVoiceDraftSending = state.isVoiceDraftSending,
                        isVoiceInputAvailable = state.isVoiceInputAvailable,
                        attachmentBubbleStates = detailAttachmentBubbleStates,
                        voicePlaybackState = state.voicePlaybackState,
                        voicePlaybackSourceTitle = state.voicePlaybackSourceTitle,
                        showAttachmentActions = state.showAttachmentActions,
                        showDiagnostics = showDiagnostics.value,
                        actionableHandshakeRequestTxIds = pendingIncomingHandshakeRequestsByTxId.keys,
                        jumpToMessageId = state.selectedConversationJumpMessageId,
                        translationPresentations = state.chatTranslationPresentations,
                        outgoingTranslationStatus = state.outgoingTranslationStatus,
                        isBusy = state.isBusy,
                    ),
                    callbacks = ConversationDetailCallbacks(
                        onClose = callbacks.onCloseConversation,
                        onMessageDraftChange = callbacks.onMessageDraftChange,
                        onSendMessage = callbacks.onSendMessage,
                        onSendPayment = callbacks.onSendPayment,
                        paymentRequestV2Actions = callbacks.paymentRequestV2Actions,
                        onSendHandshake = callbacks.onSendHandshake,
                        onAcceptHandshake = acceptHandshakeFromDetail,
                        onDeclineHandshake = declineHandshakeFromDetail,
                        onQuoteMessage = callbacks.onQuoteMessage,
                        onCancelQuote = callbacks.onCancelQuote,
                        onReactToMessage = callbacks.onReactToMessage,
                        onCopyMessage = callbacks.onCopyMessage,
                        onCopyTransactionId = callbacks.onCopyTransactionId,
                        onOpenTransactionExplorer = callbacks.onOpenTransactionExplorer,
                        onDeleteMessageForMe = callbacks.onDeleteMessageForMe,
                        onDeleteMessageForEveryone = callbacks.onDeleteMessageForEveryone,
                        onTranslateMessage = callbacks.onTranslateMessage,
                        onRetryFastMessage = callbacks.onRetryFastMessage,
                        onToggleAttachmentActions = callbacks.onToggleAttachmentActions,
                        onPickImageAttachment = callbacks.onPickImageAttachment,
                        onPickVideoAttachment = callbacks.onPickVideoAttachment,
                        onPickFileAttachment = callbacks.onPickFileAttachment,
                        onToggleVoiceRecording = callbacks.onToggleVoiceRecording,
                        onToggleVoiceRecordingPause = callbacks.onToggleVoiceRecordingPause,
                        onPlayVoiceDraftPreview = callbacks.onPlayVoiceDraftPreview,
                        onDiscardVoiceDraft = callbacks.onDiscardVoiceDraft,
                        onPlayVoiceAttachment = callbacks.onPlayVoiceAttachment,
                        onStopVoicePlayback = callbacks.onStopVoicePlayback,
                        onToggleVoiceAudioOutput = callbacks.onToggleVoiceAudioOutput,
                        onCycleVoicePlaybackSpeed = callbacks.onCycleVoicePlaybackSpeed,
                        onOpenAttachment = callbacks.onOpenAttachment,
                        onSaveAttachment = callbacks.onSaveAttachment,
                        onSaveGalleryMessagesToDevice = callbacks.onSaveGalleryMessagesToDevice,
                        onSendGalleryMessages = callbacks.onSendGalleryMessages,
                        onDismissChatIssueOverlay = callbacks.onDismissChatIssueOverlay,
                        hasLocalRelayCredentialFallback = remember(callbacks, relayCredentialConfigs) {
                            // remember, keyed on callbacks and relayCredentialConfigs, keeps one
                            // function instance across recompositions until either key changes, so
                            // the detail does not receive a new lambda each time. Because the
                            // helper reads the State on every call, newly loaded configs are still
                            // seen without re-creating the function. The fully qualified call
                            // names the private top-level helper below.
                            fun(transportProfileId: String): Boolean =
                                com.alnemex.android.ui.wallet.hasLocalRelayCredentialFallback(callbacks, relayCredentialConfigs, transportProfileId)
                        },
                        globalWallpaperSkin = callbacks.globalWallpaperSkin,
                        profileAvatarWallpaperEnabled = callbacks.profileAvatarWallpaperEnabled,
                        profileAvatarWallpaperBrightnessPercent = callbacks.profileAvatarWallpaperBrightnessPercent,
                        onContactSettingsOpened = callbacks.onContactSettingsOpened,
                        onContactSettingsSaved = callbacks.onContactSettingsSaved,
                        onMessagesDisplayed = callbacks.onMessagesDisplayed,
                        onFastVoiceLocallyDisplayed = fastVoiceLocallyDisplayedFromDetail,
                        onFastMessageDisplayed = fastMessageDisplayedFromDetail,
                    ),
                )
    }
}

/** A download from this address can fall back to relay credentials stored on this device. */
private fun hasLocalRelayCredentialFallback(
    callbacks: ChatsTabCallbacks,
    relayCredentialConfigs: State<List<AlneMexRelayConfig>>,
    transportProfileId: String,
): Boolean {
    // Trims the id and parses it as a URI. Any parse failure returns false rather than throwing,
    // so an id with a space in its middle simply has no fallback.
    val uri = runCatching { java.net.URI(transportProfileId.trim()) }.getOrNull() ?: return false
    // Returns true when at least one stored config yields credentials for the URI. An exception
    // from credentialsFor counts as no credentials for that config alone, and an empty config list
    // gives false.
    return relayCredentialConfigs.value.any { config -> runCatching { config.credentialsFor(uri) != null }.getOrDefault(false) }
}
