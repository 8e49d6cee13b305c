/*
 * Renders one chat timeline row. MessageRow first derives the display values: which text to show
 * (translation or original body), whether that text becomes a media caption or a large emoji, and
 * whether the media is framed edge to edge. It then lays out the bubble, the reaction indicators
 * and the footer in a column aligned by direction. The bubble body is drawn by
 * ChatMessageRowBubbleContent, which holds those precomputed values and is built and invoked on
 * the spot. It stacks the reply quote, special card, text, link preview and attachment in that
 * order. The swipe offset state lives in MessageRow and moves the whole bubble, and
 * chatTimelineTimeLabel supplies the footer's time.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.offset
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import com.alnemex.android.db.SqlCompactBitmap
import com.alnemex.android.ui.theme.AlneMexCyan
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.alnemex.android.chat.ChatTranslationPresentation
import com.alnemex.android.db.MessageEntity
import com.alnemex.android.i18n.alnemexLocale
import com.alnemex.android.i18n.alnemexText

/**
 * Holds every value the bubble body needs, already resolved by MessageRow, so that its invoke only
 * decides what to show; a fresh instance is built on each composition of MessageRow and invoked
 * immediately.
 */
private class ChatMessageRowBubbleContent(
    private val bubblePaddingHorizontal: Dp,
    private val bubblePaddingVertical: Dp,
    private val replyPreview: ChatReplyPreviewModel?,
    private val onOpenReplyTarget: (Long) -> Unit,
    private val messageRow: ChatMessageRowModel,
    private val displayBodyText: String,
    private val displaysBodyAsMediaCaption: Boolean,
    private val isStandaloneEmojiMessage: Boolean,
    private val contactBubbleStyle: ContactChatBubbleStyle,
    private val isOutbound: Boolean,
    private val translationPresentation: ChatTranslationPresentation?,
    private val attachmentModel: ChatAttachmentBubbleModel?,
    private val message: MessageEntity,
    private val voiceMessageAvatar: VoiceMessageAvatarModel?,
    private val onOpenActionMenu: (MessageEntity) -> Unit,
    private val onPlayVoiceAttachment: (MessageEntity) -> Unit,
    private val onOpenAttachment: (ChatAttachmentOpenRequest) -> Unit,
    private val onMediaPreviewDisplayed: (MessageEntity) -> Unit,
    private val canRespondToHandshake: Boolean,
    private val onAcceptHandshake: (MessageEntity) -> Unit,
    private val onDeclineHandshake: (MessageEntity) -> Unit,
    private val resolvedLinkPreview: ChatResolvedLinkPreview?,
) {
    @Composable
    operator fun invoke() {
            // The padding comes from MessageRow and is zero for framed media, so an image or PDF
            // preview reaches the bubble edges; spacing between the stacked parts stays 4 dp
            // either way.
            Column(
                modifier = Modifier.padding(horizontal = bubblePaddingHorizontal, vertical = bubblePaddingVertical),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The quote card is always called and receives the bubble paddings and an 18 dp
                // corner, so it can size itself against the bubble even when that padding is zero.
                FlushedTimelineReplyQuoteCard(
                    replyPreview = replyPreview,
                    onClick = onOpenReplyTarget,
                    bubblePaddingHorizontal = bubblePaddingHorizontal,
                    bubblePaddingVertical = bubblePaddingVertical,
                    bubbleCorner = 18.dp,
                )
                // A special state such as a handshake request gets its own card; the accept and
                // decline lambdas wrap the callbacks with this row's message, so the card never
                // needs the entity itself.
                messageRow.specialState?.let { specialState ->
                    ChatSpecialMessageCard(
                        state = specialState,
                        isOutbound = isOutbound,
                        contactBubbleStyle = contactBubbleStyle,
                        canRespondToHandshake = canRespondToHandshake,
                        onAccept = { onAcceptHandshake(message) },
                        onDecline = { onDeclineHandshake(message) },
                    )
                }
                // Body text is drawn here only when it is not blank and no attachment takes it as
                // a caption; with an attachment the same text moves below the media further down.
                if (displayBodyText.isNotBlank() && !displaysBodyAsMediaCaption) {
                    // A standalone emoji message is drawn large and centred and capped at 3 lines,
                    // while ordinary text keeps bodyMedium, start alignment and no line limit.
                    Text(
                        text = displayBodyText,
                        modifier = if (isStandaloneEmojiMessage) {
                            // The width cap keeps large emoji from stretching the bubble across
                            // the row.
                            Modifier.widthIn(max = ChatEmojiPresentationPolicy.maxStandaloneEmojiWidth)
                        } else {
                            Modifier
                        },
                        style = if (isStandaloneEmojiMessage) {
                            MaterialTheme.typography.bodyMedium.copy(
                                fontSize = ChatEmojiPresentationPolicy.largeEmojiFontSize,
                                lineHeight = ChatEmojiPresentationPolicy.largeEmojiLineHeight,
                            )
                        } else {
                            MaterialTheme.typography.bodyMedium
                        },
                        color = contactBubbleStyle.textColor(isOutbound),
                        maxLines = if (isStandaloneEmojiMessage) 3 else Int.MAX_VALUE,
                        textAlign = if (isStandaloneEmojiMessage) TextAlign.Center else TextAlign.Start,
                    )
                    // The original text is shown under the translation only when the presentation
                    // asks for it and the original is not blank; a null presentation skips this
                    // through the safe call.
                    if (translationPresentation?.showOriginalAlongsideTranslation == true &&
                        translationPresentation.originalText.isNotBlank()
                    ) {
                        // The original is passed as the argument of a localized "Original: %s"
                        // label in the muted colour, so it reads as secondary to the translated
                        // body above.
                        Text(
                            text = alnemexText("Original: %s", translationPresentation.originalText),
                            style = MaterialTheme.typography.labelSmall,
                            color = contactBubbleStyle.mutedTextColor(isOutbound),
                        )
                    }
                }
                // The row model's preview is drawn together with the resolved preview passed in,
                // which may be null, so the card can render before or after any resolution.
                messageRow.linkPreview?.let { linkPreview ->
                    LinkPreviewCard(
                        model = linkPreview,
                        resolvedPreview = resolvedLinkPreview,
                        isOutbound = isOutbound,
                        contactBubbleStyle = contactBubbleStyle,
                    )
                }
                // The attachment controls get the action menu, playback, open and preview
                // callbacks straight through, since this class adds no behaviour of its own to
                // them.
                attachmentModel?.let { attachment ->
                    AttachmentBubbleControls(
                        message = message,
                        attachment = attachment,
                        voiceAvatar = voiceMessageAvatar,
                        contactBubbleStyle = contactBubbleStyle,
                        onOpenActionMenu = onOpenActionMenu,
                        onPlayVoiceAttachment = onPlayVoiceAttachment,
                        onOpenAttachment = onOpenAttachment,
                        onMediaPreviewDisplayed = onMediaPreviewDisplayed,
                    )
                    // The body text is shown as a caption below the media.
                    if (displaysBodyAsMediaCaption) {
                        // The caption sits inside the attachment block because
                        // displaysBodyAsMediaCaption is only true when an attachment model exists;
                        // its own 12/8/12/10 dp padding restores the inset that framed media
                        // removes from the bubble.
                        Column(
                            modifier = Modifier.padding(
                                start = 12.dp,
                                top = 8.dp,
                                end = 12.dp,
                                bottom = 10.dp,
                            ),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            // Caption text uses the framed-media foreground colours, not the
                            // contact bubble style, because it is drawn over the media frame.
                            Text(
                                text = displayBodyText,
                                style = MaterialTheme.typography.bodyMedium,
                                color = chatFramedMediaForeground,
                            )
                            // Unlike the inline text path, the caption path also hides the
                            // original when it equals the translated text, so the same line does
                            // not appear twice under media.
                            if (translationPresentation?.showOriginalAlongsideTranslation == true &&
                                translationPresentation.originalText.isNotBlank() &&
                                translationPresentation.originalText != translationPresentation.translatedText
                            ) {
                                // The original under a caption is shown as bare text with no
                                // "Original:" label.
                                Text(
                                    text = translationPresentation.originalText,
                                    style = MaterialTheme.typography.labelSmall,
                                    color = chatFramedMediaMutedForeground,
                                )
                            }
                        }
                    }
                }
            }
    }
}

/**
 * One message of the timeline: its bubble (reply quote, special card, text or translation, link
 * preview, attachment), reactions and footer, on the side of its direction. A long press opens the
 * message actions, a double tap the reaction picker, a swipe replies or reacts; the reply target
 * in view is tinted.
 */
@Composable
internal fun MessageRow(
    item: ChatMessageRowModel,
    mineLabel: String,
    attachmentState: AttachmentBubbleState?,
    transientMediaPreview: ChatTransientMediaPreview?,
    replyPreview: ChatReplyPreviewModel?,
    isHighlightedReplyTarget: Boolean,
    resolvedLinkPreview: ChatResolvedLinkPreview?,
    translationPresentation: ChatTranslationPresentation?,
    contactAvatarEmoji: String?,
    contactAvatarSqlBitmap: SqlCompactBitmap?,
    outboundSenderVisual: ChatReplySenderVisual,
    voicePlaybackState: VoicePlaybackState,
    isRead: Boolean,
    contactBubbleStyle: ContactChatBubbleStyle,
    canVoicePlay: Boolean,
    canRespondToHandshakeRequest: Boolean,
    onQuote: (MessageEntity) -> Unit,
    onOpenReactionPicker: (MessageEntity) -> Unit,
    onOpenActionMenu: (MessageEntity) -> Unit,
    onTranslate: (MessageEntity) -> Unit,
    onAcceptHandshake: (MessageEntity) -> Unit,
    onDeclineHandshake: (MessageEntity) -> Unit,
    onPlayVoice: (MessageEntity) -> Unit,
    onOpenAttachment: (ChatAttachmentOpenRequest) -> Unit,
    onReplyTargetClick: (Long) -> Unit,
    onMediaPreviewDisplayed: (MessageEntity) -> Unit,
    statusOverride: String? = null,
) {
    // The entity is kept separately because every callback below receives the whole MessageEntity,
    // not the row model.
    val message = item.message
    val isOutbound = item.isOutbound
    // The attachment model is null when the row has nothing to show as an attachment, and that
    // null drives the caption, emoji and framing decisions that follow.
    val attachmentModel = buildChatAttachmentBubbleModel(
        rowModel = item,
        state = attachmentState,
        voicePlaybackState = voicePlaybackState,
        isLocallyRead = isRead,
        hasLocalRelayCredentialFallback = canVoicePlay,
        transientMediaPreview = transientMediaPreview,
    )
    // A non-blank translation replaces the body: translatedText "Hallo" shows "Hallo", while a
    // null presentation or a blank translation falls back to item.bodyText.
    val displayBodyText = translationPresentation?.translatedText?.takeIf(String::isNotBlank) ?: item.bodyText
    // For example, a photo with the text "nice" gives true, and the text then moves under the
    // media; a photo with a blank body gives false and shows no caption.
    val displaysBodyAsMediaCaption = attachmentModel != null && displayBodyText.isNotBlank()
    // Large emoji rendering only applies to plain text messages, those with neither an attachment
    // nor a special card, whose displayed text the policy accepts.
    val isStandaloneEmojiMessage = attachmentModel == null && item.specialState == null &&
        ChatEmojiPresentationPolicy.isLargeEmojiMessage(displayBodyText)
    // Media is framed only when it is visual or a PDF and a bitmap is already available; a visual
    // attachment without a bitmap keeps the normal padded bubble.
    val framedMedia = attachmentModel?.let { it.isVisualMedia || it.isPdf } == true && attachmentModel.sqlBitmap != null
    // Framed media gets 0 dp padding on both axes, and every other bubble gets 12 dp horizontal
    // and 8 dp vertical padding.
    val bubblePaddingHorizontal = if (framedMedia) 0.dp else 12.dp
    val bubblePaddingVertical = if (framedMedia) 0.dp else 8.dp
    // Density converts the swipe thresholds from dp to pixels; at density 2.0, for example, the 56
    // dp trigger becomes 112 px and the 88 dp maximum 176 px.
    val density = LocalDensity.current
    // The offset is keyed on the message id, so a row that recomposes for another message starts
    // unshifted instead of inheriting a half-finished swipe.
    val swipeOffsetPx = remember(message.id) { mutableFloatStateOf(0f) }
    // The full-width column is tinted with cyan at 12 percent alpha while this message is the
    // highlighted reply target, and stays transparent otherwise.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isHighlightedReplyTarget) AlneMexCyan.copy(alpha = 0.12f) else Color.Transparent)
            .padding(horizontal = 10.dp),
        horizontalAlignment = if (isOutbound) Alignment.End else Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // Gesture order matters: the swipe modifier reports drag offsets into swipeOffsetPx, tap
        // detection handles long press and double tap, and the graphics layer reads that state to
        // move the drawn bubble.
        ChatBubbleSurface(
            isOutbound = isOutbound,
            framedMedia = framedMedia,
            contactStyle = contactBubbleStyle,
            // A swipe to the right quotes the message for a reply, one to the left opens the
            // reaction picker; the bubble follows the finger (the layer sits inside the gestures).
            modifier = Modifier
                .alnemexChatBubbleSwipeGesture(
                    triggerThresholdPx = with(density) { 56.dp.toPx() },
                    intentThresholdPx = with(density) { 12.dp.toPx() },
                    horizontalAxisRatio = 1.35f,
                    maxOffsetPx = with(density) { 88.dp.toPx() },
                    onDragOffsetChanged = { swipeOffsetPx.floatValue = it },
                    onReply = { onQuote(message) },
                    onReact = { onOpenReactionPicker(message) },
                )
                .pointerInput(message.id) {
                    // The tap detector is keyed on the message id, so its handlers restart when
                    // the row shows a different message.
                    detectTapGestures(
                        onLongPress = { onOpenActionMenu(message) },
                        onDoubleTap = { onOpenReactionPicker(message) },
                    )
                }
                .graphicsLayer { translationX = swipeOffsetPx.floatValue },
        ) {
            // voiceMessageAvatar is passed as null here, so the attachment controls in this row
            // get no voice avatar.
            ChatMessageRowBubbleContent(
                bubblePaddingHorizontal = bubblePaddingHorizontal,
                bubblePaddingVertical = bubblePaddingVertical,
                replyPreview = replyPreview,
                onOpenReplyTarget = onReplyTargetClick,
                messageRow = item,
                displayBodyText = displayBodyText,
                displaysBodyAsMediaCaption = displaysBodyAsMediaCaption,
                isStandaloneEmojiMessage = isStandaloneEmojiMessage,
                contactBubbleStyle = contactBubbleStyle,
                isOutbound = isOutbound,
                translationPresentation = translationPresentation,
                attachmentModel = attachmentModel,
                message = message,
                voiceMessageAvatar = null,
                onOpenActionMenu = onOpenActionMenu,
                onPlayVoiceAttachment = onPlayVoice,
                onOpenAttachment = onOpenAttachment,
                onMediaPreviewDisplayed = onMediaPreviewDisplayed,
                canRespondToHandshake = canRespondToHandshakeRequest,
                onAcceptHandshake = onAcceptHandshake,
                onDeclineHandshake = onDeclineHandshake,
                resolvedLinkPreview = resolvedLinkPreview,
            )()
        }
        // The negative y offset pulls the reaction indicators up by timelineReactionBubbleOverlap
        // dp so they overlap the bubble's lower edge.
        TimelineReactionIndicators(
            reactions = item.reactions,
            isOutbound = isOutbound,
            modifier = Modifier.offset(y = (-timelineReactionBubbleOverlap).dp),
        )
        // The footer gets its state from the row model plus the localized clock time of the
        // message, and its route label is empty unless statusOverride supplies one.
        ChatMessageFooter(
            state = buildChatMessageFooterState(item, chatTimelineTimeLabel(message.createdAtMillis)),
            isOutbound = isOutbound,
            routeLabel = statusOverride.orEmpty(),
            metadataColor = contactBubbleStyle.mutedTextColor(isOutbound, alpha = 0.88f),
            bodyColor = contactBubbleStyle.textColor(isOutbound),
        )
    }
}

/** Clock time of a message in the app's locale, e.g. "14:05". */
internal fun chatTimelineTimeLabel(createdAtMillis: Long): String =
    DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
        .withLocale(alnemexLocale())
        .format(Instant.ofEpochMilli(createdAtMillis).atZone(ZoneId.systemDefault()))
