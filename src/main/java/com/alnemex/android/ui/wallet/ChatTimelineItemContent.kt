/*
 * Renders one chat timeline entry for a lazy list. Given a position, it reads the timeline row at
 * that index and decides whether and how the row's insertion should animate. It then draws the row
 * inside that animation. Every animation choice compares the row's lazy key against key sets and
 * single keys held in the fields. All other fields go unchanged to ChatTimelineRowItem, which
 * draws the row itself.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.alnemex.android.chat.ChatTranslationPresentation
import com.alnemex.android.db.FastMessageEntity
import com.alnemex.android.db.MessageEntity
import com.alnemex.android.db.SqlCompactBitmap

/**
 * Holds read-only values for drawing one timeline entry; new values need a new instance, except
 * mediaHandoffTraceByKey, a snapshot map whose contents can change under it. items and
 * timelineRows are read at the same index, so they must stay aligned.
 */
private class ChatTimelineItemContent(
    private val items: List<ChatTimelineRow>,
    private val timelineRows: List<ChatTimelineRow>,
    private val localTextBubbleInsertionKeys: Set<String>,
    private val localTextBubbleInsertionCancelled: Boolean,
    private val peerActivityHandoffEntryKey: String?,
    private val localOutboundTextBubbleInsertionKeys: Set<String>,
    private val localOutboundTextInsertionReadyEntryKeys: Set<String>,
    private val peerActivityHandoffReadyEntryKey: String?,
    private val slidingEntryKeys: Set<String>,
    private val slidingEntryOrderByKey: Map<String, Int>,
    private val timelineDisplayKeyByRowKey: Map<String, String>,
    private val structuralTimelineRows: List<ChatTimelineRow>,
    private val mediaHandoffTraceByKey: SnapshotStateMap<String, String>,
    private val mediaHandoffByFinalRowKey: Map<String, ChatMediaUploadHandoffSnapshot>,
    private val transientMediaPreviewByFinalRowKey: Map<String, ChatTransientMediaPreview>,
    private val replyPreviewByMessageId: Map<Long, ChatReplyPreviewModel>,
    private val highlightedReplyTargetMessageId: Long?,
    private val resolvedLinkPreviews: Map<String, ChatResolvedLinkPreview>,
    private val voicePlaybackState: VoicePlaybackState,
    private val displayName: String,
    private val contactAvatarEmoji: String?,
    private val contactAvatarSqlBitmap: SqlCompactBitmap?,
    private val outboundSenderVisual: ChatReplySenderVisual,
    private val contactBubbleStyle: ContactChatBubbleStyle,
    private val onQuoteMessage: (MessageEntity) -> Unit,
    private val onOpenReactionPicker: (MessageEntity) -> Unit,
    private val onOpenActionMenu: (MessageEntity) -> Unit,
    private val onPlayVoiceAttachment: (MessageEntity) -> Unit,
    private val onRetryFastMessage: (FastMessageEntity) -> Unit,
    private val onOpenAttachment: (ChatAttachmentOpenRequest) -> Unit,
    private val onOpenReplyTarget: (Long) -> Unit,
    private val onMediaPreviewDisplayed: (MessageEntity) -> Unit,
    private val attachmentBubbleStates: Map<Long, AttachmentBubbleState>,
    private val translationPresentations: Map<Long, ChatTranslationPresentation>,
    private val locallyReadMessageIds: Set<Long>,
    private val hasLocalRelayCredentialFallback: (String) -> Boolean,
    private val actionableHandshakeRequestTxIds: Set<String>,
    private val onAcceptHandshake: (MessageEntity) -> Unit,
    private val onDeclineHandshake: (MessageEntity) -> Unit,
    private val onTranslateMessage: (MessageEntity) -> Unit,
) {
    // Called per list position; both items and timelineRows are indexed directly, so an index at
    // or past either list's size throws IndexOutOfBoundsException.
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        val timelineRow = timelineRows[index]
        // The row's lazy key is the identity used for every animation decision below and as the
        // animation's own key.
        val entryKey = timelineRow.lazyKey
        // Wraps the row in the insertion animation. outboundTextReady is false only when a row is
        // animating, is an outbound text insertion, and is not yet in the ready set. For example,
        // key k in both localTextBubbleInsertionKeys and localOutboundTextBubbleInsertionKeys
        // stays false until k joins localOutboundTextInsertionReadyEntryKeys, while a row missing
        // from either of the first two sets is ready at once. handoffReady follows the same
        // pattern: rows other than peerActivityHandoffEntryKey are ready, and that one row becomes
        // ready only once it equals peerActivityHandoffReadyEntryKey.
        AlneMexLocalTextBubbleInsertionAnimation(
            entryKey = entryKey,
            animateTextBubble = timelineRow.lazyKey in localTextBubbleInsertionKeys,
            reduceMotionRequested = localTextBubbleInsertionCancelled,
            origin = if (timelineRow.lazyKey == peerActivityHandoffEntryKey) {
                // Only the one row whose key equals peerActivityHandoffEntryKey animates as
                // arriving from peer activity; all others use the composer origin.
                ChatLocalTextBubbleInsertionOrigin.PeerActivity
            } else {
                ChatLocalTextBubbleInsertionOrigin.Composer
            },
            outboundTextReady = timelineRow.lazyKey !in localTextBubbleInsertionKeys ||
                timelineRow.lazyKey !in localOutboundTextBubbleInsertionKeys ||
                timelineRow.lazyKey in localOutboundTextInsertionReadyEntryKeys,
            handoffReady = timelineRow.lazyKey != peerActivityHandoffEntryKey ||
                timelineRow.lazyKey == peerActivityHandoffReadyEntryKey,
        ) {
            // Builds the row renderer with the same index and every remaining field passed through
            // unchanged, then invokes it at once with the trailing (), so the row is drawn in the
            // animation's content slot.
            ChatTimelineRowItem(
                row = timelineRow,
                slidingEntryKeys = slidingEntryKeys,
                slidingEntryOrderByKey = slidingEntryOrderByKey,
                timelineDisplayKeyByRowKey = timelineDisplayKeyByRowKey,
                structuralTimelineRows = structuralTimelineRows,
                index = index,
                mediaHandoffTraceByKey = mediaHandoffTraceByKey,
                mediaHandoffByFinalRowKey = mediaHandoffByFinalRowKey,
                transientMediaPreviewByFinalRowKey = transientMediaPreviewByFinalRowKey,
                replyPreviewByMessageId = replyPreviewByMessageId,
                highlightedReplyTargetMessageId = highlightedReplyTargetMessageId,
                resolvedLinkPreviews = resolvedLinkPreviews,
                voicePlaybackState = voicePlaybackState,
                displayName = displayName,
                contactAvatarEmoji = contactAvatarEmoji,
                contactAvatarSqlBitmap = contactAvatarSqlBitmap,
                outboundSenderVisual = outboundSenderVisual,
                contactBubbleStyle = contactBubbleStyle,
                onQuoteMessage = onQuoteMessage,
                onOpenReactionPicker = onOpenReactionPicker,
                onOpenActionMenu = onOpenActionMenu,
                onPlayVoiceAttachment = onPlayVoiceAttachment,
                onRetryFastMessage = onRetryFastMessage,
                onOpenAttachment = onOpenAttachment,
                onOpenReplyTarget = onOpenReplyTarget,
                onMediaPreviewDisplayed = onMediaPreviewDisplayed,
                attachmentBubbleStates = attachmentBubbleStates,
                translationPresentations = translationPresentations,
                locallyReadMessageIds = locallyReadMessageIds,
                hasLocalRelayCredentialFallback = hasLocalRelayCredentialFallback,
                actionableHandshakeRequestTxIds = actionableHandshakeRequestTxIds,
                onAcceptHandshake = onAcceptHandshake,
                onDeclineHandshake = onDeclineHandshake,
                onTranslateMessage = onTranslateMessage,
            )()
        }
    }
}
