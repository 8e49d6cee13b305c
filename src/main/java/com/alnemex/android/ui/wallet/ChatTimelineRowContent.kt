/*
 * Renders one chat timeline row by switching on the ChatTimelineRow variant: a day separator, a
 * single message bubble, a pending-outbox placeholder, or a grouped media row. The constructor
 * captures all lookup maps, display settings and callbacks, and invoke reads them for the current
 * row. Keys built as "fast_<fastMessageId>" or "message_<message id>" join a row to its media
 * handoff snapshot and transient preview. Fast-message variants get fixed options, with
 * translation and handshake replies disabled, while message variants look up read state,
 * translation, voice capability and handshake actionability from the captured inputs.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.alnemex.android.chat.ChatTranslationPresentation
import com.alnemex.android.db.FastMessageEntity
import com.alnemex.android.db.MessageEntity
import com.alnemex.android.db.SqlCompactBitmap
import com.alnemex.android.protocol.AlneMexChatPayloadKind

/**
 * Holds everything one timeline row needs, so the caller builds one instance per row and then
 * calls it like a composable function. index must be this row's position in
 * structuralTimelineRows, because the top padding is computed from that list at that index.
 */
internal class ChatTimelineRowContent(
    private val timelineDisplayKeyByRowKey: Map<String, String>,
    private val row: ChatTimelineRow,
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
) {
    // Produces the row content: it builds a padding modifier, adds a layout trace for media rows,
    // and then draws the variant-specific content inside a Box.
    @Composable
    operator fun invoke() {
        // The trace key prefers the display key mapped from the row's lazy key and falls back to
        // the lazy key itself when the map has no entry for it.
        val rowTraceKey = timelineDisplayKeyByRowKey[row.lazyKey] ?: row.lazyKey
        // Padding depends on the neighbouring structural rows, so a wrong index gives this row
        // another row's spacing.
        val rowModifier = Modifier.padding(top = timelineRowTopPadding(structuralTimelineRows, index))
        // Only media entries are traced, tagged with phase "final-row". The trace writes into the
        // shared snapshot map under rowTraceKey.
        val mediaTraceModifier = if (row.isMediaTimelineEntry) {
            rowModifier.traceMediaHandoffLayout(
                key = rowTraceKey,
                phase = "final-row",
                extra = "media=true",
                traceByKey = mediaHandoffTraceByKey
            )
        } else {
            rowModifier
        }
        // TopStart alignment pins the row content to the padded top-left corner of the Box.
        Box(
            modifier = mediaTraceModifier,
            contentAlignment = Alignment.TopStart
        ) {
            // Binds the row to a local value so each branch works with its concrete variant type.
            when (val row = row) {
                is ChatTimelineRow.DaySeparator -> DaySeparatorRow(row.label)
                is ChatTimelineRow.FastMessage -> {
                    // This key format has to match the keys in the handoff and transient-preview
                    // maps. For example, fastMessageId 42 looks up "fast_42" in both maps.
                    val fastRowKey = "fast_${row.model.fastMessage.fastMessageId}"
                    // Passes the handoff snapshot found under the fast key, which is null when no
                    // upload handoff is recorded for this row.
                    val messageModel = row.model.messageModel.withMediaHandoffDimensions(
                        mediaHandoffByFinalRowKey[fastRowKey]
                    )
                    val fastMessage = row.model.fastMessage
                    val attachmentState = row.model.attachmentState
                    // For a fast message, read state comes from readAtMillis being set, and the
                    // status label comes from the model's marker label. Translation and handshake
                    // replies are turned off with null or no-op callbacks, and voice playback is
                    // always allowed.
                    MessageRow(
                        item = messageModel,
                        mineLabel = displayName,
                        attachmentState = attachmentState,
                        transientMediaPreview = transientMediaPreviewByFinalRowKey[fastRowKey],
                        replyPreview = replyPreviewByMessageId[messageModel.message.id],
                        isHighlightedReplyTarget = highlightedReplyTargetMessageId == messageModel.message.id,
                        resolvedLinkPreview = messageModel.linkPreview?.url?.let { url ->
                            resolvedLinkPreviews[url]
                        },
                        translationPresentation = null,
                        contactAvatarEmoji = contactAvatarEmoji,
                        contactAvatarSqlBitmap = contactAvatarSqlBitmap,
                        outboundSenderVisual = outboundSenderVisual,
                        voicePlaybackState = voicePlaybackState.forMessage(messageModel.message.id),
                        isRead = fastMessage.readAtMillis != null,
                        statusOverride = row.model.markerLabel,
                        contactBubbleStyle = contactBubbleStyle,
                        canVoicePlay = true,
                        canRespondToHandshakeRequest = false,
                        onQuote = onQuoteMessage,
                        onOpenReactionPicker = onOpenReactionPicker,
                        onOpenActionMenu = onOpenActionMenu,
                        onTranslate = {},
                        onAcceptHandshake = {},
                        onDeclineHandshake = {},
                        onPlayVoice = { message ->
                            if (attachmentState?.isActionable == true) {
                                // While the attachment state is actionable, a tap on the voice
                                // control retries sending the fast message instead of playing it.
                                onRetryFastMessage(fastMessage)
                            } else {
                                onPlayVoiceAttachment(message)
                            }
                        },
                        onOpenAttachment = onOpenAttachment,
                        onReplyTargetClick = onOpenReplyTarget,
                        onMediaPreviewDisplayed = { onMediaPreviewDisplayed(messageModel.message) }
                    )
                }
                is ChatTimelineRow.Message -> {
                    // Persisted messages use the "message_<id>" key form, so message id 7 looks up
                    // "message_7" in the handoff and preview maps.
                    val messageRowKey = "message_${row.model.message.id}"
                    val messageModel = row.model.withMediaHandoffDimensions(
                        mediaHandoffByFinalRowKey[messageRowKey]
                    )
                    // This same preview feeds both the visibility decision below and the
                    // MessageRow, so both always agree.
                    val transientMediaPreview = transientMediaPreviewByFinalRowKey[messageRowKey]
                    // Pending media uploads keep the full row while a local preview is available.
                    val transientMediaVisible = messageModel.pendingOutbox != null &&
                        (
                            messageModel.parsedPayload.kind == AlneMexChatPayloadKind.Image ||
                                messageModel.parsedPayload.kind == AlneMexChatPayloadKind.Video ||
                                isPdfAttachment(
                                    mimeType = messageModel.parsedPayload.mimeType,
                                    fileName = messageModel.parsedPayload.fileName
                                )
                            ) &&
                        transientMediaPreview != null
                    // Rows that are not pending always render in full. A pending row renders in
                    // full only when it is an image, video or PDF and a local preview exists. For
                    // example, a pending voice note, or a pending image with no preview yet, falls
                    // through to PendingOutboxRow.
                    if (messageModel.pendingOutbox == null || transientMediaVisible) {
                        // Voice capability is decided by hasLocalRelayCredentialFallback on the
                        // payload's download URL. Handshake replies are enabled only when the
                        // txId, trimmed and lowercased, is in the actionable set, so " AB12 "
                        // matches "ab12". A null txId gives false.
                        MessageRow(
                            item = messageModel,
                            mineLabel = displayName,
                            attachmentState = attachmentBubbleStates[messageModel.message.id],
                            transientMediaPreview = transientMediaPreview,
                            replyPreview = replyPreviewByMessageId[messageModel.message.id],
                            isHighlightedReplyTarget = highlightedReplyTargetMessageId == messageModel.message.id,
                            resolvedLinkPreview = messageModel.linkPreview?.url?.let { url ->
                                resolvedLinkPreviews[url]
                            },
                            translationPresentation = translationPresentations[messageModel.message.id],
                            contactAvatarEmoji = contactAvatarEmoji,
                            contactAvatarSqlBitmap = contactAvatarSqlBitmap,
                            outboundSenderVisual = outboundSenderVisual,
                            voicePlaybackState = voicePlaybackState.forMessage(messageModel.message.id),
                            isRead = messageModel.message.id in locallyReadMessageIds,
                            contactBubbleStyle = contactBubbleStyle,
                            canVoicePlay = hasLocalRelayCredentialFallback(messageModel.parsedPayload.downloadUrl.orEmpty()),
                            canRespondToHandshakeRequest = messageModel.message.txId
                                ?.trim()
                                ?.lowercase()
                                ?.let(actionableHandshakeRequestTxIds::contains)
                                ?: false,
                            onQuote = onQuoteMessage,
                            onOpenReactionPicker = onOpenReactionPicker,
                            onOpenActionMenu = onOpenActionMenu,
                            onAcceptHandshake = onAcceptHandshake,
                            onDeclineHandshake = onDeclineHandshake,
                            onTranslate = onTranslateMessage,
                            onPlayVoice = onPlayVoiceAttachment,
                            onOpenAttachment = onOpenAttachment,
                            onReplyTargetClick = onOpenReplyTarget,
                            onMediaPreviewDisplayed = onMediaPreviewDisplayed
                        )
                    } else {
                        // A pending outbox message without a displayable local preview gets only
                        // the compact placeholder row.
                        PendingOutboxRow(messageModel)
                    }
                }
                is ChatTimelineRow.MediaGroup -> {
                    // Each group member gets the handoff snapshot found under its own
                    // "message_<id>" key, not a key for the whole group.
                    val items = row.models.map { item ->
                        item.withMediaHandoffDimensions(
                            mediaHandoffByFinalRowKey["message_${item.message.id}"]
                        )
                    }
                    // Attachment states and previews are re-keyed by message id, and members with
                    // no entry are left out of the maps. The whole group is highlighted when any
                    // member is the reply target, and no status override is passed for persisted
                    // groups.
                    MediaGroupRow(
                        items = items,
                        mineLabel = displayName,
                        attachmentStates = items.mapNotNull { item ->
                            attachmentBubbleStates[item.message.id]?.let { state ->
                                item.message.id to state
                            }
                        }.toMap(),
                        transientMediaPreviews = items.mapNotNull { item ->
                            transientMediaPreviewByFinalRowKey["message_${item.message.id}"]?.let { preview ->
                                item.message.id to preview
                            }
                        }.toMap(),
                        isHighlightedReplyTarget = row.models.any { item ->
                            highlightedReplyTargetMessageId == item.message.id
                        },
                        contactBubbleStyle = contactBubbleStyle,
                        onQuote = onQuoteMessage,
                        onOpenReactionPicker = onOpenReactionPicker,
                        onOpenActionMenu = onOpenActionMenu,
                        onMediaPreviewDisplayed = onMediaPreviewDisplayed,
                        onOpenAttachment = onOpenAttachment
                    )
                }
                is ChatTimelineRow.FastMediaGroup -> {
                    // Maps message id to fast model so the preview-displayed callback, which
                    // receives only a message, can find its model again. If two models share an
                    // id, associateBy keeps the last one.
                    val modelsByMessageId = row.models.associateBy { item -> item.messageModel.message.id }
                    // Each member's dimensions come from its own "fast_<id>" handoff entry, but
                    // the resulting maps are keyed by message id. The group's status label comes
                    // from the first model's marker label, and an empty group gives null. A
                    // preview callback for a message id not in modelsByMessageId does nothing.
                    MediaGroupRow(
                        items = row.models.map { item ->
                            item.messageModel.withMediaHandoffDimensions(
                                mediaHandoffByFinalRowKey["fast_${item.fastMessage.fastMessageId}"]
                            )
                        },
                        mineLabel = displayName,
                        attachmentStates = row.models.mapNotNull { item ->
                            item.attachmentState?.let { state ->
                                item.messageModel.message.id to state
                            }
                        }.toMap(),
                        transientMediaPreviews = row.models.mapNotNull { item ->
                            transientMediaPreviewByFinalRowKey["fast_${item.fastMessage.fastMessageId}"]?.let { preview ->
                                item.messageModel.message.id to preview
                            }
                        }.toMap(),
                        isHighlightedReplyTarget = row.models.any { item ->
                            highlightedReplyTargetMessageId == item.messageModel.message.id
                        },
                        statusOverride = row.models.firstOrNull()?.markerLabel,
                        contactBubbleStyle = contactBubbleStyle,
                        onQuote = onQuoteMessage,
                        onOpenReactionPicker = onOpenReactionPicker,
                        onOpenActionMenu = onOpenActionMenu,
                        onMediaPreviewDisplayed = { message ->
                            modelsByMessageId[message.id]?.let { item ->
                                onMediaPreviewDisplayed(item.messageModel.message)
                            }
                        },
                        onOpenAttachment = onOpenAttachment
                    )
                }
            }
        }
    }
}
