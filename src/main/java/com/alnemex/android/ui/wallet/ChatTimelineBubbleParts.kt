/*
 * Provides the pieces a timeline bubble is built from: the bubble surface, reaction chips, the
 * reply quote, payment and handshake cards, link previews, single attachments and two-column media
 * groups. Each piece draws from a model plus callbacks and holds no state of its own beyond
 * remembered decoded bitmaps. On media a tap opens the attachment and a long press opens the
 * message's action menu. When a picture is shown, the preview-displayed callback runs from an
 * effect keyed by the preview identity, so it fires when the picture first appears and when that
 * identity changes, not on each recomposition.
 */
package com.alnemex.android.ui.wallet

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.alnemex.android.db.MessageEntity
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.ui.theme.AlneMexCyan
import com.alnemex.android.ui.theme.AlneMexError
import com.alnemex.android.ui.theme.AlneMexGlassInset
import com.alnemex.android.ui.theme.AlneMexMint
import com.alnemex.android.ui.theme.AlneMexWarning

/** Text drawn over framed media (captions under photos and videos), the same in both directions. */
internal val chatFramedMediaForeground: Color = Color.White
/**
 * The same white at 72% opacity, used for placeholders and secondary labels over media.
 */
internal val chatFramedMediaMutedForeground: Color = Color.White.copy(alpha = 0.72f)

/** How far (dp) reaction chips are lifted over the bubble's lower edge. */
internal const val timelineReactionBubbleOverlap: Int = 6

/**
 * A message bubble in the contact's colours. Framed media sits edge to edge, so the bubble then
 * only clips it to its corners.
 */
@Composable
internal fun ChatBubbleSurface(
    isOutbound: Boolean,
    framedMedia: Boolean,
    contactStyle: ContactChatBubbleStyle,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Bubbles are capped at 300dp wide. Framed media gets a black background instead of the
    // contact colour, while the content colour still comes from the contact style.
    Surface(
        modifier = modifier.widthIn(max = 300.dp),
        shape = RoundedCornerShape(18.dp),
        color = if (framedMedia) Color.Black else contactStyle.bubbleColor(isOutbound),
        contentColor = contactStyle.textColor(isOutbound),
    ) { content() }
}

/** The reactions under a bubble: one chip per emoji with its count; nothing when there are none. */
@Composable
internal fun TimelineReactionIndicators(
    reactions: List<ChatReactionModel>,
    isOutbound: Boolean,
    modifier: Modifier = Modifier,
) {
    // An empty list returns early, so no padded empty row sits under the bubble.
    if (reactions.isEmpty()) return
    Row(
        modifier = modifier.padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp, if (isOutbound) Alignment.End else Alignment.Start),
    ) {
        // A chip is tinted mint when the current user is among its reactors, else it uses the
        // glass inset colour.
        reactions.forEach { reaction ->
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (reaction.includesCurrentUser) AlneMexMint.copy(alpha = 0.32f) else AlneMexGlassInset)
                    .padding(horizontal = 6.dp, vertical = 2.dp),
            ) {
                // The count is shown only above one: a reaction with count 3 reads "👍 3", while
                // with count 1 it is just the emoji.
                Text(
                    if (reaction.count > 1) "${reaction.emoji} ${reaction.count}" else reaction.emoji,
                    style = MaterialTheme.typography.labelSmall,
                    color = Color.White,
                )
            }
        }
    }
}

/**
 * A media group's reactions: the members' reactions summed per emoji, in first-seen order; an
 * emoji counts as the user's own when any member's does.
 */
internal fun List<ChatMessageRowModel>.mediaGroupReactions(): List<ChatReactionModel> =
    flatMap { it.reactions }
        .groupBy { it.emoji }
        .map { (emoji, same) ->
            ChatReactionModel(
                emoji = emoji,
                count = same.sumOf { it.count },
                includesCurrentUser = same.any { it.includesCurrentUser },
                reactorStableIds = same.flatMap { it.reactorStableIds }.distinct(),
                lastEventAtMillis = same.maxOf { it.lastEventAtMillis },
                lastEventOrder = same.maxOf { it.lastEventOrder },
                lastEventId = same.maxBy { it.lastEventOrder }.lastEventId,
            )
        }

/**
 * The quoted message at the top of a bubble, pulled out to the bubble's edges; a tap jumps to the
 * quoted message. Nothing is drawn without a reply.
 */
@Composable
internal fun FlushedTimelineReplyQuoteCard(
    replyPreview: ChatReplyPreviewModel?,
    onClick: (Long) -> Unit,
    bubblePaddingHorizontal: Dp,
    bubblePaddingVertical: Dp,
    bubbleCorner: Dp,
) {
    // Without a reply preview nothing is composed, not even padding.
    if (replyPreview == null) return
    // Top padding is the bubble's vertical padding minus 6dp, floored at zero: 10dp gives 4dp and
    // 4dp gives 0dp. The corner is half the bubble's, and a tap passes the target message id.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = (bubblePaddingVertical - 6.dp).coerceAtLeast(0.dp))
            .clip(RoundedCornerShape(bubbleCorner / 2))
            .background(Color.Black.copy(alpha = 0.18f))
            .clickable { onClick(replyPreview.targetMessageId) }
            .padding(end = bubblePaddingHorizontal / 2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A thin cyan bar at the quote's leading edge marks it as a quotation.
        Box(modifier = Modifier.width(3.dp).height(36.dp).background(AlneMexCyan))
        Column(modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)) {
            Text(replyPreview.title, color = AlneMexCyan, style = MaterialTheme.typography.labelMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(replyPreview.body, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * Payment, handshake and delete-status messages: title and subtitle, the v2 payment fields, and
 * accept/decline buttons while a handshake request may still be answered.
 */
@Composable
internal fun ChatSpecialMessageCard(
    state: ChatSpecialMessageState,
    isOutbound: Boolean,
    contactBubbleStyle: ContactChatBubbleStyle,
    canRespondToHandshake: Boolean,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
) {
    // The muted colour is shared by the subtitle and the payment memo.
    val muted = contactBubbleStyle.mutedTextColor(isOutbound)
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        val payment = state.paymentV2CardState
        // A blank state title falls back to the payment's title source passed through alnemexText.
        // With no payment it is empty, and no title line is drawn.
        val title = state.title.ifBlank { payment?.titleSource?.let { alnemexText(it) }.orEmpty() }
        if (title.isNotBlank()) {
            Text(title, style = MaterialTheme.typography.titleSmall, color = contactBubbleStyle.textColor(isOutbound))
        }
        state.subtitle?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = muted) }
        if (payment != null) {
            // The amount is formatted by formatWalletV2Sompi and followed by " KAS". A payment
            // without an amount gets no amount line.
            payment.amountSompi?.let { Text("${formatWalletV2Sompi(it)} KAS", style = MaterialTheme.typography.titleMedium) }
            payment.memo?.takeIf(String::isNotBlank)?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = muted) }
            // Invalid takes precedence: when a payment is both invalid and expired, only
            // "Ungueltig" is shown.
            if (payment.isExpired || payment.isInvalid) {
                Text(alnemexText(if (payment.isInvalid) "Ungueltig" else "Abgelaufen"), color = AlneMexError, style = MaterialTheme.typography.labelSmall)
            }
            payment.warningSource?.let { Text(alnemexText(it), color = AlneMexWarning, style = MaterialTheme.typography.labelSmall) }
        }
        // Accept and decline appear only when the caller allows a response and the message is a
        // handshake request.
        if (canRespondToHandshake && state.kind == ChatSpecialMessageKind.HandshakeRequest) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = onDecline) { SecondaryActionLabel(state)(this) }
                Button(onClick = onAccept) { PrimaryActionLabel(state)() }
            }
        }
    }
}

/** A link's card: the resolved page's image, title and description once known, else the URL's. */
@Composable
internal fun LinkPreviewCard(
    model: ChatLinkPreviewModel,
    resolvedPreview: ChatResolvedLinkPreview?,
    isOutbound: Boolean,
    contactBubbleStyle: ContactChatBubbleStyle,
) {
    val uriHandler = LocalUriHandler.current
    // Image bytes are decoded once per byte array, not per recomposition. Bytes that do not decode
    // yield null, and the card is then drawn without an image.
    val image = remember(resolvedPreview?.imageBytes) {
        resolvedPreview?.imageBytes?.let { bytes -> BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Color.Black.copy(alpha = 0.16f))
            .clickable { runCatching { uriHandler.openUri(model.url) } }
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        image?.let {
            Image(it.asImageBitmap(), contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxWidth().height(120.dp).clip(RoundedCornerShape(6.dp)))
        }
        // Title and domain fall back to the model's own values until a resolved preview exists.
        // The description appears only from a resolved preview and only when not blank.
        Text(resolvedPreview?.title ?: model.title, style = MaterialTheme.typography.labelLarge, maxLines = 2, overflow = TextOverflow.Ellipsis)
        resolvedPreview?.description?.takeIf(String::isNotBlank)?.let {
            Text(it, style = MaterialTheme.typography.bodySmall, maxLines = 3, overflow = TextOverflow.Ellipsis, color = contactBubbleStyle.mutedTextColor(isOutbound))
        }
        Text(resolvedPreview?.domain ?: model.domain, style = MaterialTheme.typography.labelSmall, color = contactBubbleStyle.mutedTextColor(isOutbound))
    }
}

/**
 * An attachment inside a bubble: the picture for visual media and PDFs (reported once shown; a tap
 * opens it), else its symbol, title and status with the action (play, open, load) the model
 * allows. A long press opens the message's actions.
 */
@Composable
internal fun AttachmentBubbleControls(
    message: MessageEntity,
    attachment: ChatAttachmentBubbleModel,
    voiceAvatar: VoiceMessageAvatarModel?,
    contactBubbleStyle: ContactChatBubbleStyle,
    onOpenActionMenu: (MessageEntity) -> Unit,
    onPlayVoiceAttachment: (MessageEntity) -> Unit,
    onOpenAttachment: (ChatAttachmentOpenRequest) -> Unit,
    onMediaPreviewDisplayed: (MessageEntity) -> Unit,
) {
    // The shared action does nothing unless the model allows it. Voice attachments play, and
    // others open through openRequest when one is present.
    val onAction = {
        if (attachment.canTriggerAction) {
            if (attachment.isVoice) onPlayVoiceAttachment(message) else attachment.openRequest?.let(onOpenAttachment)
        }
    }
    val bitmap = attachment.sqlBitmap?.bitmap
    // The picture branch needs both a bitmap and a visual or PDF attachment. Anything else,
    // including a PDF without a bitmap, falls through to the row layout.
    if (bitmap != null && (attachment.isVisualMedia || attachment.isPdf)) {
        LaunchedEffect(attachment.mediaPreviewIdentity) { onMediaPreviewDisplayed(message) }
        // The ratio comes from the stored visual dimensions when chatVisualMediaDimensions returns
        // them, else from the bitmap, with its height floored at 1. It is then clamped to 0.5..2,
        // so a 400x1200 image (0.33) is drawn at 0.5, twice as tall as wide.
        val ratio = chatVisualMediaDimensions(attachment.visualWidthPx, attachment.visualHeightPx)
            ?.let { it.widthPx.toFloat() / it.heightPx.toFloat() }
            ?: (bitmap.width.toFloat() / bitmap.height.coerceAtLeast(1).toFloat())
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = attachment.title,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxWidth().aspectRatio(ratio.coerceIn(0.5f, 2f)).pointerInput(message.id, attachment) {
                // The gesture detector restarts when the message id or attachment model changes,
                // so it never acts on a stale model.
                AttachmentBubbleTapGestures(onOpenActionMenu, message, attachment, onOpenAttachment)(this)
            },
        )
        // Returning here keeps the row layout below from being drawn as well as the picture.
        return
    }
    val isOutbound = attachment.isOutbound
    Row(
        // The row takes a tap too (its status says "Tippen zum Laden"), unlike AttachmentBubbleLongPressGestures.
        modifier = Modifier.fillMaxWidth().pointerInput(message.id, attachment.canTriggerAction, attachment.openRequest) {
            detectTapGestures(onTap = { onAction() }, onLongPress = { onOpenActionMenu(message) })
        }.padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(40.dp).clip(RoundedCornerShape(20.dp)).background(Color.Black.copy(alpha = 0.2f)),
            contentAlignment = Alignment.Center,
        ) {
            // Voice attachments show the avatar's emoji when one is given, else the attachment
            // symbol like other files.
            Text(
                if (attachment.isVoice) voiceAvatar?.emoji ?: attachment.symbol else attachment.symbol,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(attachment.title, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A voice attachment with a known duration shows playback position over duration.
            // Otherwise transfer progress is shown when present, with the total floored at 1 byte
            // so a zero total cannot divide by zero.
            if (attachment.isVoice && attachment.voiceDurationMillis > 0) {
                LinearProgressIndicator(
                    progress = { attachment.voicePositionMillis.toFloat() / attachment.voiceDurationMillis.toFloat() },
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    color = AlneMexMint,
                )
            } else {
                attachment.transferProgress?.let { progress ->
                    LinearProgressIndicator(
                        progress = { progress.loadedBytes.toFloat() / progress.totalBytes.coerceAtLeast(1L).toFloat() },
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        color = AlneMexMint,
                    )
                }
            }
            // Error text replaces the status text and turns it to the error colour.
            Text(
                attachment.errorText ?: attachment.statusText,
                style = MaterialTheme.typography.labelSmall,
                color = if (attachment.errorText != null) AlneMexError else contactBubbleStyle.mutedTextColor(isOutbound),
            )
        }
        // The button is disabled under the same condition that makes onAction a no-op.
        TextButton(onClick = onAction, enabled = attachment.canTriggerAction) {
            AttachmentBubbleActionLabel(attachment, contactBubbleStyle.textColor(isOutbound))(this)
        }
    }
}

/**
 * The media of a group bubble in rows of two; a tile opens its attachment on tap and the message
 * actions on long press.
 */
@Composable
internal fun MediaGroupGrid(
    models: List<ChatMessageRowModel>,
    isOutbound: Boolean,
    attachmentBubbleStates: Map<Long, AttachmentBubbleState>,
    transientMediaPreviews: Map<Long, ChatTransientMediaPreview>,
    contactBubbleStyle: ContactChatBubbleStyle,
    onMediaPreviewDisplayed: (MessageEntity) -> Unit,
    onOpenAttachment: (ChatAttachmentOpenRequest) -> Unit,
    onOpenActionMenu: (MessageEntity) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // Models are paired into rows of two, and an odd final model gets a filler below.
        models.chunked(2).forEach { pair ->
            Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                pair.forEach { model ->
                    val message = model.message
                    // A transient preview counts only while usableAt accepts the current time,
                    // which is checked again at each recomposition.
                    val preview = transientMediaPreviews[message.id]?.usableAt(System.currentTimeMillis())
                    // The stored bitmap wins. Otherwise the transient preview bytes are decoded,
                    // and decoding repeats only when the identity, bitmap or preview changes.
                    val bitmap = remember(model.mediaPreviewIdentity, model.mediaBitmap, preview) {
                        model.mediaBitmap?.bitmap
                            ?: preview?.let { BitmapFactory.decodeByteArray(it.encodedBytes, 0, it.encodedBytes.size) }
                    }
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(1f)
                            .background(Color.Black)
                            .pointerInput(message.id, model) {
                                // A tap opens only when the model yields an open request, while a
                                // long press always opens the action menu.
                                detectTapGestures(
                                    onTap = { model.sqlAttachmentOpenRequest()?.let(onOpenAttachment) },
                                    onLongPress = { onOpenActionMenu(message) },
                                )
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        if (bitmap != null) {
                            // Display is reported only when a bitmap is actually shown, once per
                            // preview identity.
                            LaunchedEffect(model.mediaPreviewIdentity) { onMediaPreviewDisplayed(message) }
                            Image(bitmap.asImageBitmap(), contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.matchParentSize())
                        } else {
                            // The placeholder shows "…" while the attachment is resolving,
                            // otherwise "IMG".
                            Text(
                                if (attachmentBubbleStates[message.id]?.isResolving == true) "…" else "IMG",
                                color = chatFramedMediaMutedForeground,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                }
                // An empty weighted box keeps a lone last tile at half width instead of stretching
                // across the row.
                if (pair.size == 1) Box(modifier = Modifier.weight(1f))
            }
        }
    }
}
