/*
 * Holds one immutable snapshot of everything the conversation screen shows: the peer's identity
 * and avatar, the message, receipt, outbox and fast-message lists, the timeline presentation
 * states, composer and voice-recording state, playback, translations and busy flags. The
 * hand-written equality lets a new snapshot be checked cheaply against the previous one. Scalar
 * fields and small values use ==, while lists, maps, sets, presentation states and the log
 * repository must be the very same instances. The hash depends only on the wallet scope and
 * conversation id, so equals does the real comparing.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.chat.ChatTranslationPresentation
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.DiagnosticLogRepository
import com.alnemex.android.db.FastAttachmentEntity
import com.alnemex.android.db.FastMessageEntity
import com.alnemex.android.db.MessageEntity
import com.alnemex.android.db.MessageReceiptEntity
import com.alnemex.android.db.OutboxMessageEntity
import com.alnemex.android.db.ReadMarkerEntity
import com.alnemex.android.db.SqlCompactBitmap
import com.alnemex.android.db.TimelinePresentationSnapshot
import com.alnemex.android.fast.FastSendRouteMode
import java.util.Locale

/**
 * archivePresentationState defaults to the same object as presentationState, and
 * mediaGalleryMessages defaults to the same list as messages. Leaving them at their defaults keeps
 * their reference checks in equals passing whenever the main fields are reused.
 */
internal class ConversationDetailState(
    val walletScopeId: String,
    val conversation: ConversationEntity,
    val diagnosticLogRepository: DiagnosticLogRepository,
    val displayName: String,
    val knsDomain: String?,
    val isAddressOnlyContact: Boolean = false,
    val addressOnlyContactCreatedAtMillis: Long? = null,
    val contactAvatarImagePath: String?,
    val contactAvatarEmoji: String?,
    val contactAvatarUrl: String?,
    val contactAvatarSqlBitmap: SqlCompactBitmap? = null,
    val outboundReplySenderVisual: ChatReplySenderVisual? = null,
    val inboundReplySenderVisual: ChatReplySenderVisual? = null,
    val peerBalanceSompi: ULong?,
    val peerLastSeenAtMillis: Long?,
    val messages: List<MessageEntity>,
    val presentationState: StableTimelinePresentationState,
    val archivePresentationState: StableTimelinePresentationState = presentationState,
    val mediaGalleryMessages: List<MessageEntity> = messages,
    val fastMessages: List<FastMessageEntity> = emptyList(),
    val fastAttachments: List<FastAttachmentEntity> = emptyList(),
    val receipts: List<MessageReceiptEntity>,
    val outboxMessages: List<OutboxMessageEntity>,
    val readMarkers: List<ReadMarkerEntity>,
    val activeUploads: List<ChatUploadProgressModel>,
    val openWorkState: ChatOpenWorkState,
    val initialTimelineReady: Boolean = true,
    val chatIssueOverlay: ChatIssueOverlayState? = null,
    val automaticSendRouteMode: FastSendRouteMode = FastSendRouteMode.Chain,
    val messageDraft: String,
    val replyTarget: MessageEntity?,
    val isVoiceRecording: Boolean,
    val isVoiceRecordingPaused: Boolean,
    val voiceRecordingDurationMillis: Int,
    val hasVoiceDraft: Boolean,
    val voiceDraftDurationMillis: Int,
    val voiceDraftWaveformBars: List<Float>,
    val isVoiceDraftSending: Boolean = false,
    val isVoiceInputAvailable: Boolean = true,
    val attachmentBubbleStates: Map<Long, AttachmentBubbleState>,
    val voicePlaybackState: VoicePlaybackState,
    val voicePlaybackSourceTitle: String?,
    val showAttachmentActions: Boolean,
    val showDiagnostics: Boolean,
    val actionableHandshakeRequestTxIds: Set<String>,
    val jumpToMessageId: Long?,
    val translationPresentations: Map<Long, ChatTranslationPresentation> = emptyMap(),
    val outgoingTranslationStatus: String? = null,
    val isBusy: Boolean,
) {
    // Read through on every access rather than stored, so it follows the current presentationState
    // and plays no separate part in equals.
    val presentationSnapshot: TimelinePresentationSnapshot
        get() = presentationState.metadataSnapshot

    // Same as above for the archive state. When archivePresentationState is left at its default,
    // both getters read from the same object.
    val archivePresentationSnapshot: TimelinePresentationSnapshot
        get() = archivePresentationState.metadataSnapshot

    // Collections and presentation states are compared by reference to keep equality checks cheap.
    override fun equals(other: Any?): Boolean {
        // Anything that is not a ConversationDetailState, including null, is unequal. There is no
        // shortcut for other === this, so comparing a state with itself still walks every field.
        if (other !is ConversationDetailState) return false
        // The wallet scope is matched ignoring case, in line with hashCode lowercasing it. The
        // avatar bitmap is matched by its identity value rather than its contents, and two null
        // bitmaps match. For the reference-checked fields, a rebuilt list with identical entries
        // makes the states unequal, so a producer that wants an unchanged result must pass along
        // the previous instance.
        return walletScopeId.equals(other.walletScopeId, ignoreCase = true) &&
            conversation == other.conversation &&
            diagnosticLogRepository === other.diagnosticLogRepository &&
            displayName == other.displayName &&
            knsDomain == other.knsDomain &&
            isAddressOnlyContact == other.isAddressOnlyContact &&
            addressOnlyContactCreatedAtMillis == other.addressOnlyContactCreatedAtMillis &&
            contactAvatarImagePath == other.contactAvatarImagePath &&
            contactAvatarEmoji == other.contactAvatarEmoji &&
            contactAvatarUrl == other.contactAvatarUrl &&
            contactAvatarSqlBitmap?.identity == other.contactAvatarSqlBitmap?.identity &&
            outboundReplySenderVisual == other.outboundReplySenderVisual &&
            inboundReplySenderVisual == other.inboundReplySenderVisual &&
            peerBalanceSompi == other.peerBalanceSompi &&
            peerLastSeenAtMillis == other.peerLastSeenAtMillis &&
            messages === other.messages &&
            presentationState === other.presentationState &&
            archivePresentationState === other.archivePresentationState &&
            mediaGalleryMessages === other.mediaGalleryMessages &&
            fastMessages === other.fastMessages &&
            fastAttachments === other.fastAttachments &&
            receipts === other.receipts &&
            outboxMessages === other.outboxMessages &&
            readMarkers === other.readMarkers &&
            activeUploads === other.activeUploads &&
            openWorkState == other.openWorkState &&
            initialTimelineReady == other.initialTimelineReady &&
            chatIssueOverlay == other.chatIssueOverlay &&
            automaticSendRouteMode === other.automaticSendRouteMode &&
            messageDraft == other.messageDraft &&
            replyTarget == other.replyTarget &&
            isVoiceRecording == other.isVoiceRecording &&
            isVoiceRecordingPaused == other.isVoiceRecordingPaused &&
            voiceRecordingDurationMillis == other.voiceRecordingDurationMillis &&
            hasVoiceDraft == other.hasVoiceDraft &&
            voiceDraftDurationMillis == other.voiceDraftDurationMillis &&
            voiceDraftWaveformBars === other.voiceDraftWaveformBars &&
            isVoiceDraftSending == other.isVoiceDraftSending &&
            isVoiceInputAvailable == other.isVoiceInputAvailable &&
            attachmentBubbleStates === other.attachmentBubbleStates &&
            voicePlaybackState == other.voicePlaybackState &&
            voicePlaybackSourceTitle == other.voicePlaybackSourceTitle &&
            showAttachmentActions == other.showAttachmentActions &&
            showDiagnostics == other.showDiagnostics &&
            actionableHandshakeRequestTxIds === other.actionableHandshakeRequestTxIds &&
            jumpToMessageId == other.jumpToMessageId &&
            translationPresentations === other.translationPresentations &&
            outgoingTranslationStatus == other.outgoingTranslationStatus &&
            isBusy == other.isBusy
    }

    // Only two inputs feed the hash, so it stays the same across draft edits, new messages or
    // playback changes within one conversation. For example, two states that differ only in
    // messageDraft hash alike and are told apart by equals alone.
    override fun hashCode(): Int {
        // Locale.US keeps lowercasing independent of the device locale, so a scope such as
        // "WALLET" hashes the same on every device. The scope hash is multiplied by 31 and added
        // to the conversation id hash.
        return walletScopeId.lowercase(Locale.US).hashCode() * 31 + conversation.id.hashCode()
    }
}
