/*
 * Holds one immutable snapshot of everything the chats tab draws: wallet summary, contacts and
 * requests, direct and group conversations with their timelines, drafts, voice recording and
 * playback status, outbox and sync flags, translation settings, and the callback adapters the UI
 * calls back into. The class has no behaviour beyond its own equality. equals checks most lists
 * and maps, and the unread observation, by reference and all other fields by value. A producer
 * must therefore pass a new collection instance whenever contents change, since reusing the old
 * instance marks that part as unchanged. hashCode mixes only six fields, each compared by value in
 * equals.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.Immutable
import com.alnemex.android.chat.ChatTranslationPresentation
import com.alnemex.android.chat.GroupTranslationPreferences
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
import com.alnemex.android.groups.GroupsFastFeedJoinRequestSummary
import com.alnemex.android.wallet.WalletSummary

@Immutable
class ChatsTabState(
    val wallet: WalletSummary?,
    val growthUi: GrowthChatUiAdapter,
    val contacts: List<ContactEntity>,
    val contactRequests: List<ContactRequestEntity>,
    val contactRequestActions: ContactRequestUiCallbacks,
    val conversations: List<ConversationEntity>,
    val groupConversations: List<GroupConversationEntity>,
    val recentGroupMessages: List<GroupMessageEntity>,
    val recentGroupMessagesReady: Boolean = true,
    val recentMessages: List<MessageEntity>,
    val directChatUnreadObservation: AppDirectChatUnreadObservation,
    val readMarkers: List<ReadMarkerEntity>,
    val selectedConversation: ConversationEntity?,
    val selectedConversationJumpMessageId: Long?,
    val selectedConversationTimelineReady: Boolean,
    val activeChatRoute: AlneMexActiveChatRoute,
    val selectedGroup: GroupConversationEntity?,
    val selectedGroupRouteId: String?,
    val selectedGroupJumpEventId: String? = null,
    val groupOwnSendScrollToken: GroupOwnSendScrollToken? = null,
    val selectedGroupParticipants: List<GroupParticipantEntity>,
    val selectedGroupMessages: List<GroupMessageEntity>,
    val selectedGroupTimelineReady: Boolean,
    val selectedGroupJoinRequests: List<GroupsFastFeedJoinRequestSummary> = emptyList(),
    val groupMessageDraft: String,
    val groupReplyTarget: GroupMessageEntity?,
    val groupEditTarget: GroupMessageEntity?,
    val selectedPeerBalanceSompi: ULong?,
    val selectedPeerLastSeenAtMillis: Long?,
    val messages: List<MessageEntity>,
    val fastMessages: List<FastMessageEntity> = emptyList(),
    val fastAttachments: List<FastAttachmentEntity> = emptyList(),
    val archiveMessages: List<MessageEntity>,
    val receipts: List<MessageReceiptEntity>,
    val outboxMessages: List<OutboxMessageEntity>,
    val activeUploads: List<ChatUploadProgressModel>,
    val chatIssueOverlay: ChatIssueOverlayState? = null,
    val pendingOutboxCount: Int,
    val openWorkState: ChatOpenWorkState,
    val outboxBroadcastStatus: String?,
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
    val isBusy: Boolean,
    val syncStatus: String?,
    val isSyncing: Boolean,
    val isOutboxBroadcasting: Boolean,
    val canSync: Boolean,
    val smokeRunState: ChatReceiptSmokeRunState?,
    val chatTranslationPresentations: Map<Long, ChatTranslationPresentation> = emptyMap(),
    val groupTranslationPresentations: Map<Long, ChatTranslationPresentation> = emptyMap(),
    val groupTranslationPreferences: com.alnemex.android.chat.GroupTranslationPreferences = com.alnemex.android.chat.GroupTranslationPreferences(),
    val canUseGroupTranslation: Boolean = false,
    val outgoingTranslationStatus: String? = null,
) {
    // Fields are joined with && in declaration order, so the first mismatch ends the check.
    // Example: two states identical except that messages is a freshly copied list with the same
    // elements give false, because messages uses ===, and the tab is treated as changed. The same
    // reference check also applies to directChatUnreadObservation, which is not a collection.
    override fun equals(other: Any?): Boolean {
        // A null argument fails this type check, so equals(null) returns false without reading any
        // field.
        if (other !is ChatsTabState) return false
        // Collections are compared by instance; other fields by value.
        return wallet == other.wallet &&
            growthUi == other.growthUi &&
            contacts === other.contacts &&
            contactRequests === other.contactRequests &&
            contactRequestActions == other.contactRequestActions &&
            conversations === other.conversations &&
            groupConversations === other.groupConversations &&
            recentGroupMessages === other.recentGroupMessages &&
            recentGroupMessagesReady == other.recentGroupMessagesReady &&
            recentMessages === other.recentMessages &&
            directChatUnreadObservation === other.directChatUnreadObservation &&
            readMarkers === other.readMarkers &&
            selectedConversation == other.selectedConversation &&
            selectedConversationJumpMessageId == other.selectedConversationJumpMessageId &&
            selectedConversationTimelineReady == other.selectedConversationTimelineReady &&
            activeChatRoute == other.activeChatRoute &&
            selectedGroup == other.selectedGroup &&
            selectedGroupRouteId == other.selectedGroupRouteId &&
            selectedGroupJumpEventId == other.selectedGroupJumpEventId &&
            groupOwnSendScrollToken == other.groupOwnSendScrollToken &&
            selectedGroupParticipants === other.selectedGroupParticipants &&
            selectedGroupMessages === other.selectedGroupMessages &&
            selectedGroupTimelineReady == other.selectedGroupTimelineReady &&
            selectedGroupJoinRequests === other.selectedGroupJoinRequests &&
            groupMessageDraft == other.groupMessageDraft &&
            groupReplyTarget == other.groupReplyTarget &&
            groupEditTarget == other.groupEditTarget &&
            selectedPeerBalanceSompi == other.selectedPeerBalanceSompi &&
            selectedPeerLastSeenAtMillis == other.selectedPeerLastSeenAtMillis &&
            messages === other.messages &&
            fastMessages === other.fastMessages &&
            fastAttachments === other.fastAttachments &&
            archiveMessages === other.archiveMessages &&
            receipts === other.receipts &&
            outboxMessages === other.outboxMessages &&
            activeUploads === other.activeUploads &&
            chatIssueOverlay == other.chatIssueOverlay &&
            pendingOutboxCount == other.pendingOutboxCount &&
            openWorkState == other.openWorkState &&
            outboxBroadcastStatus == other.outboxBroadcastStatus &&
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
            isBusy == other.isBusy &&
            syncStatus == other.syncStatus &&
            isSyncing == other.isSyncing &&
            isOutboxBroadcasting == other.isOutboxBroadcasting &&
            canSync == other.canSync &&
            smokeRunState == other.smokeRunState &&
            chatTranslationPresentations === other.chatTranslationPresentations &&
            groupTranslationPresentations === other.groupTranslationPresentations &&
            groupTranslationPreferences == other.groupTranslationPreferences &&
            canUseGroupTranslation == other.canUseGroupTranslation &&
            outgoingTranslationStatus == other.outgoingTranslationStatus
    }

    // No reference-compared field feeds the hash, so swapping in a new list instance leaves the
    // hash unchanged. States that differ only in drafts, voice flags or translation settings share
    // a hash and are told apart only by equals.
    override fun hashCode(): Int {
        // A null wallet starts the hash at 0.
        var result = wallet?.hashCode() ?: 0
        // Only the selected conversation's id is hashed, not the whole entity. A null conversation
        // or null id adds 0 after the multiply.
        result = 31 * result + (selectedConversation?.id?.hashCode() ?: 0)
        result = 31 * result + activeChatRoute.hashCode()
        // The call runs on a nullable receiver, so Kotlin's Any?.hashCode() returns 0 when no
        // group is selected instead of throwing.
        result = 31 * result + (selectedGroup?.groupId.hashCode())
        // The route id goes through the same nullable hashCode, so a null id adds 0.
        result = 31 * result + (selectedGroupRouteId.hashCode())
        // The count is added as a raw Int. Example: with wallet, conversation, group and route id
        // all null and route hash h, the steps give 0, 0, h, 31h and 961h, then 29791h plus the
        // count. Int overflow wraps around silently.
        result = 31 * result + pendingOutboxCount
        return result
    }
}
