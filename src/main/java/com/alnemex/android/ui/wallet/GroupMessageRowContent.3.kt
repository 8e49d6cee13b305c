package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.alnemex.android.chat.ChatTranslationPresentation
import com.alnemex.android.db.GroupMessageEntity
import com.alnemex.android.db.MessageEntity
import com.alnemex.android.db.SqlCompactBitmap
import com.alnemex.android.db.TimelinePayloadPresentationEntity
import com.alnemex.android.protocol.AlneMexChatPayloadKind
import com.alnemex.android.protocol.ParsedAlneMexChatPayload
import com.alnemex.android.ui.theme.AlneMexCyan

/**
 * Renders the body of one group timeline message as a single column: reply quote, author row, then
 * media or text, link preview and metadata. Padding depends on whether the row is a standalone
 * emoji, visual media or ordinary text.
 */
private class GroupMessageRowContent(
    private val isStandaloneEmojiMessage: Boolean,
    private val isVisualGroupMedia: Boolean,
    private val quotePreview: ChatReplyPreviewModel?,
    private val preparedRow: GroupTimelinePreparedRow,
    private val onOpenReplyTarget: (Long) -> Unit,
    private val mediaPayload: ParsedAlneMexChatPayload?,
    private val message: GroupMessageEntity,
    private val attachmentState: AttachmentBubbleState,
    private val isOutbound: Boolean,
    private val voicePlaybackState: VoicePlaybackState,
    private val authorName: String,
    private val senderAvatarEmoji: String,
    private val senderAvatarSqlBitmap: SqlCompactBitmap?,
    private val displayBodyText: String,
    private val primaryTextColor: Color,
    private val translationPresentation: ChatTranslationPresentation?,
    private val secondaryTextColor: Color,
    private val linkPreview: ChatLinkPreviewModel?,
    private val bubbleColor: Color,
    private val outboxStatus: String?,
    private val readReceiptCount: Int,
    private val readReceiptRequiredCount: Int,
    private val canRequestContact: Boolean,
    private val onRequestContact: () -> Unit,
    private val presentation: TimelinePayloadPresentationEntity?,
    private val actionMenuExpanded: MutableState<Boolean>,
    private val onPlayVoiceAttachment: (GroupMessageEntity) -> Unit,
    private val onOpenAttachment: (
        GroupMessageEntity,
        TimelinePayloadPresentationEntity?,
        SqlCompactBitmap?,
    ) -> Unit,
) {
    @Composable operator fun invoke() {
            Column(
                modifier = when {
                    isStandaloneEmojiMessage -> Modifier.padding(horizontal = 4.dp, vertical = 2.dp)
                    // Visual media gets no outer padding so the media spans the bubble. Each
                    // text-like child below adds its own 13dp side padding through
                    // chatVisualMediaBubbleWidth, keeping it to the media's width.
                    isVisualGroupMedia -> Modifier
                    else -> Modifier.padding(horizontal = 13.dp, vertical = 9.dp)
                },
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Only a present quote on visual media is wrapped to the media width. The else
                // branch also runs when quotePreview is null, so the card is always called and
                // receives null in that case.
                if (isVisualGroupMedia && quotePreview != null) {
                    Box(
                        modifier = Modifier.chatVisualMediaBubbleWidth(preparedRow.mediaWidthPx, preparedRow.mediaHeightPx).padding(start = 13.dp, top = 9.dp, end = 13.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        GroupReplyQuoteCard(quotePreview, onOpenReplyTarget, false)
                    }
                } else {
                    GroupReplyQuoteCard(quotePreview, onOpenReplyTarget, true)
                }
                // Standalone emoji rows have no author row. Their author name goes to the metadata
                // row below instead, which is why only that call passes authorName.
                if (!isStandaloneEmojiMessage) {
                    Row(
                        modifier = if (isVisualGroupMedia) {
                            Modifier.chatVisualMediaBubbleWidth(preparedRow.mediaWidthPx, preparedRow.mediaHeightPx).padding(start = 13.dp, top = 5.dp, end = 13.dp)
                        } else {
                            Modifier
                        },
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = authorName,
                            color = if (isOutbound) primaryTextColor.copy(alpha = 0.82f) else AlneMexCyan.copy(alpha = 0.92f),
                            fontWeight = FontWeight.SemiBold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = MaterialTheme.typography.labelSmall,
                        )
                        if (canRequestContact) {
                            IconButton(
                                onClick = onRequestContact,
                                modifier = Modifier.size(26.dp),
                            ) {
                                Text(text = ChatListLiteral52)
                            }
                        }
                    }
                }
                // The lambda ends in an if statement, so `let` yields Unit here. The text branch
                // after `?:` therefore runs only when mediaPayload is null. A nullable last
                // expression would render both branches.
                mediaPayload?.let { payload ->
                    val sharedMessage = remember(message) { message.toSharedGroupMediaMessage() }
                    val sqlMediaIdentity = preparedRow.mediaBitmap?.identity
                    // The bubble model is rebuilt only when one of these keys changes. An input
                    // read inside the builder but absent from this list keeps its first value
                    // until another key changes.
                    val mediaModel = remember(
                        message,
                        payload,
                        sqlMediaIdentity,
                        preparedRow.mediaWidthPx,
                        preparedRow.mediaHeightPx,
                        preparedRow.hasExactAttachmentRemoteReference,
                        preparedRow.hasExactAttachmentRemoteCredentials,
                        attachmentState,
                        isOutbound,
                        voicePlaybackState,
                    ) {
                        message.buildGroupSharedAttachmentBubbleModel(
                            payload = payload,
                            sqlMediaThumbnail = preparedRow.mediaBitmap,
                            sqlQuoteThumbnail = preparedRow.quoteBitmap,
                            mediaWidthPx = preparedRow.mediaWidthPx,
                            mediaHeightPx = preparedRow.mediaHeightPx,
                            hasExactRemoteReference = preparedRow.hasExactAttachmentRemoteReference,
                            hasCompatibilityRemoteReference = preparedRow.hasExactAttachmentRemoteCredentials,
                            payloadPresentation = presentation,
                            state = attachmentState,
                            isOutbound = isOutbound,
                            voicePlaybackState = voicePlaybackState,
                        )
                    }
                    // The same avatar visual is passed twice to buildVoiceMessageAvatarModel.
                    val avatarModel = remember(message.senderAddress, authorName, senderAvatarEmoji, senderAvatarSqlBitmap) {
                        val avatar = ChatReplySenderVisual(
                            emoji = senderAvatarEmoji,
                            senderAddress = message.senderAddress,
                            sqlBitmap = senderAvatarSqlBitmap,
                        )
                        buildVoiceMessageAvatarModel(isOutbound, message.senderAddress, authorName, avatar, avatar)
                    }
                    // The builder may return null. Then no attachment controls are shown, but a
                    // non-audio caption below is still rendered.
                    mediaModel?.let { model ->
                        AttachmentBubbleControls(
                            message = sharedMessage,
                            bubbleModel = model,
                            avatarModel = avatarModel,
                            isOutbound = false,
                            bubbleStyle = groupChatBubbleStyle,
                            onToggleVoiceMetadata = { actionMenuExpanded.value = true },
                            onPlayVoiceMessage = remember(onPlayVoiceAttachment, message) { { _: MessageEntity -> onPlayVoiceAttachment(message) } },
                            onOpenAttachment = remember(onOpenAttachment, message) { { request: ChatAttachmentOpenRequest -> onOpenAttachment(message, request.presentation, request.sqlThumbnail) } },
                            onCancelAttachment = remember {
                                { _: MessageEntity -> }
                            },
                        )
                    }
                    // Audio payloads never show a caption.
                    if (payload.kind != AlneMexChatPayloadKind.Audio) {
                        // Whitespace-only captions are dropped, and the trimmed text is what is
                        // shown.
                        payload.caption?.trim()?.takeIf { it.isNotEmpty() }?.let { caption ->
                            Text(
                                text = caption,
                                modifier = if (isVisualGroupMedia) {
                                    Modifier.chatVisualMediaBubbleWidth(preparedRow.mediaWidthPx, preparedRow.mediaHeightPx).padding(start = 13.dp, top = 4.dp, end = 13.dp, bottom = 3.dp)
                                } else {
                                    Modifier
                                },
                                color = primaryTextColor,
                                style = MaterialTheme.typography.bodyLarge,
                            )
                        }
                    }
                } ?: run {
                    // A standalone emoji is centred, capped in width, limited to 3 lines and drawn
                    // at the large emoji size. Other text has no line limit.
                    Text(
                        text = displayBodyText,
                        modifier = if (isStandaloneEmojiMessage) Modifier.widthIn(max = ChatEmojiPresentationPolicy.maxStandaloneEmojiWidth) else Modifier,
                        color = primaryTextColor,
                        textAlign = if (isStandaloneEmojiMessage) TextAlign.Center else TextAlign.Start,
                        maxLines = if (isStandaloneEmojiMessage) 3 else Int.MAX_VALUE,
                        style = if (isStandaloneEmojiMessage) {
                            MaterialTheme.typography.bodyLarge.copy(
                                fontSize = ChatEmojiPresentationPolicy.largeEmojiFontSize,
                                lineHeight = ChatEmojiPresentationPolicy.largeEmojiLineHeight,
                            )
                        } else {
                            MaterialTheme.typography.bodyLarge
                        },
                    )
                    // The original is shown only when requested, non-blank and different from the
                    // translation. This keeps identical text from appearing twice.
                    translationPresentation
                        ?.takeIf { presentation ->
                            presentation.showOriginalAlongsideTranslation &&
                                presentation.originalText.isNotBlank() &&
                                presentation.originalText != presentation.translatedText
                        }
                        ?.let { presentation ->
                            Text(
                                text = presentation.originalText,
                                color = secondaryTextColor,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                }
                // Same wrapping rule as the quote. A null linkPreview falls to the else branch and
                // is passed to the card as null.
                if (isVisualGroupMedia && linkPreview != null) {
                    Box(
                        modifier = Modifier.chatVisualMediaBubbleWidth(preparedRow.mediaWidthPx, preparedRow.mediaHeightPx).padding(horizontal = 13.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        GroupLinkPreviewCard(linkPreview, isOutbound)
                    }
                } else {
                    GroupLinkPreviewCard(linkPreview, isOutbound)
                }
                // Standalone emoji metadata sits in its own rounded surface in the bubble colour.
                if (isStandaloneEmojiMessage) {
                    Surface(
                        shape = RoundedCornerShape(12.dp),
                        color = bubbleColor,
                        tonalElevation = 0.dp,
                    ) {
                        // authorName is passed here because emoji rows skip the author row above.
                        GroupMessageMetadataRow(
                            Modifier,
                            authorName,
                            message.createdAtMillis,
                            isOutbound,
                            outboxStatus,
                            message.txId,
                            readReceiptCount,
                            readReceiptRequiredCount,
                            secondaryTextColor,
                        )
                    }
                } else {
                    GroupMessageMetadataRow(
                        if (isVisualGroupMedia) {
                            // The bottom padding stands in for the outer vertical padding that
                            // visual media rows do not get.
                            Modifier.chatVisualMediaBubbleWidth(preparedRow.mediaWidthPx, preparedRow.mediaHeightPx).padding(start = 13.dp, top = 1.dp, end = 13.dp, bottom = 8.dp)
                        } else {
                            Modifier
                        },
                        null,
                        message.createdAtMillis,
                        isOutbound,
                        outboxStatus,
                        message.txId,
                        readReceiptCount,
                        readReceiptRequiredCount,
                        secondaryTextColor,
                    )
                }
            }
    }

}
