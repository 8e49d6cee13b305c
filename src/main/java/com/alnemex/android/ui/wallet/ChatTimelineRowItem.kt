/*
 * Renders one chat timeline row inside an entry animation and decides, per row, whether the
 * slide-in should run. ChatTimelineRowItem is built with the row, lookup maps, playback and
 * styling state, and event callbacks, and is then called as a composable lambda. Its invoke reads
 * slidingEntryKeys and slidingEntryOrderByKey to choose the animation flag and order. It then
 * hands every other value unchanged to ChatTimelineRowContent inside NewChatBubbleEntryAnimation.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.alnemex.android.chat.ChatTranslationPresentation
import com.alnemex.android.db.FastMessageEntity
import com.alnemex.android.db.MessageEntity
import com.alnemex.android.db.SqlCompactBitmap

internal class ChatTimelineRowItem(
    private val slidingEntryKeys: Set<String>,
    private val row: ChatTimelineRow,
    private val slidingEntryOrderByKey: Map<String, Int>,
    private val timelineDisplayKeyByRowKey: Map<String, String>,
    private val structuralTimelineRows: List<ChatTimelineRow>,
    private val index: Int,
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
    private val onTranslateMessage: (MessageEntity) -> Unit
) : @Composable (() -> Unit) {

    @Composable
    override fun invoke() {
        // A row counts as new when its lazyKey is listed in slidingEntryKeys, and membership is
        // the only test.
        val isNewRowItem = row.lazyKey in slidingEntryKeys
        // Media and textual entries never animate here, even when they are new. For example, a new
        // textual row gives isNewRowItem true but shouldAnimateRowItem false, so only rows of
        // other kinds slide in.
        val shouldAnimateRowItem = isNewRowItem &&
            !row.isMediaTimelineEntry &&
            !row.isTextualTimelineEntry
        // A key absent from slidingEntryOrderByKey gets order 0, the same slot as an entry
        // explicitly ordered first.
        val rowItemEntryOrder = slidingEntryOrderByKey[row.lazyKey] ?: 0
        // Every row goes through this wrapper, and whether it animates is carried only by
        // animateEntry and entryOrder.
        NewChatBubbleEntryAnimation(
            animateEntry = shouldAnimateRowItem,
            entryOrder = rowItemEntryOrder
        ) {
            // Arguments are passed by name, so their order here does not matter, and each one is
            // the property of the same name, unchanged.
            ChatTimelineRowContent(
                timelineDisplayKeyByRowKey = timelineDisplayKeyByRowKey,
                row = row,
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
            )
        }
    }
}
