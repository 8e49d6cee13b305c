/*
 * Renders a run of chat media messages as a single bubble. MediaGroupRow picks the side from the
 * first message and builds the footer from the whole run, using the last message's time. It then
 * hands everything to MediaGroupRowColumnContent, which it creates and calls at once. That class
 * stacks the bubble, the reactions gathered across the run and the footer in a column; inside the
 * bubble the media grid is followed by at most one caption. Attachment states, transient previews
 * and the three callbacks pass unchanged to MediaGroupGrid.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.alnemex.android.db.MessageEntity

/**
 * Holds the layout inputs as fields and implements a composable function type, so an instance is
 * composed by calling it; MediaGroupRow builds a fresh one on each composition.
 */
private class MediaGroupRowColumnContent(
    private val isOutbound: Boolean,
    private val contactBubbleStyle: ContactChatBubbleStyle,
    private val models: List<ChatMessageRowModel>,
    private val footerState: ChatMessageFooterState,
    private val routeLabel: String,
    private val attachmentBubbleStates: Map<Long, AttachmentBubbleState>,
    private val transientMediaPreviews: Map<Long, ChatTransientMediaPreview>,
    private val onMediaPreviewDisplayed: (MessageEntity) -> Unit,
    private val onOpenAttachment: (ChatAttachmentOpenRequest) -> Unit,
    private val onOpenActionMenu: (MessageEntity) -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Outbound groups hug the end edge and inbound ones the start edge; the 3dp gap separates
        // bubble, reactions and footer.
        Column(
            horizontalAlignment = if (isOutbound) Alignment.End else Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            ChatBubbleSurface(
                isOutbound,
                true,
                contactStyle = contactBubbleStyle
            ) {
                // Zero spacing and padding keep the caption directly under the grid, so only the
                // caption's own padding separates them.
                Column(
                    verticalArrangement = Arrangement.spacedBy(0.dp),
                    modifier = Modifier.padding(horizontal = 0.dp, vertical = 0.dp)
                ) {
                    MediaGroupGrid(
                        models = models,
                        isOutbound = isOutbound,
                        attachmentBubbleStates = attachmentBubbleStates,
                        transientMediaPreviews = transientMediaPreviews,
                        contactBubbleStyle = contactBubbleStyle,
                        onMediaPreviewDisplayed = onMediaPreviewDisplayed,
                        onOpenAttachment = onOpenAttachment,
                        onOpenActionMenu = onOpenActionMenu
                    )
                    // The group shows the first caption that is not blank after trimming.
                    val caption = models.firstNotNullOfOrNull { model ->
                        model.parsedPayload.caption?.trim()?.takeIf { value -> value.isNotEmpty() }
                    }
                    // With captions null, "  " and " Hi ", the first two yield null and the
                    // caption is "Hi"; if every caption is null or blank, no text is drawn.
                    if (caption != null) {
                        Text(
                            text = caption,
                            color = chatFramedMediaForeground,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.padding(start = 14.dp, top = 10.dp, end = 14.dp, bottom = 12.dp)
                        )
                    }
                }
            }
            // Reactions from all messages in the run are merged into one indicator row. The row is
            // shifted up by timelineReactionBubbleOverlap so it overlaps the bubble's lower edge.
            TimelineReactionIndicators(
                reactions = models.mediaGroupReactions(),
                isOutbound = isOutbound,
                modifier = Modifier.offset(y = (-timelineReactionBubbleOverlap).dp)
            )
            // The footer is laid out once for the whole run rather than once per message.
            ChatMessageFooter(
                state = footerState,
                isOutbound = isOutbound,
                allowNarrowFooterLayout = true,
                routeLabel = routeLabel
            )
        }
    }
}

/**
 * A run of uncaptioned photos and videos shown as one bubble with one footer; its status is the
 * group's least advanced one unless statusOverride names it.
 */
@Composable
internal fun MediaGroupRow(
    items: List<ChatMessageRowModel>,
    mineLabel: String,
    attachmentStates: Map<Long, AttachmentBubbleState>,
    transientMediaPreviews: Map<Long, ChatTransientMediaPreview>,
    isHighlightedReplyTarget: Boolean,
    contactBubbleStyle: ContactChatBubbleStyle,
    onQuote: (MessageEntity) -> Unit,
    onOpenReactionPicker: (MessageEntity) -> Unit,
    onOpenActionMenu: (MessageEntity) -> Unit,
    onMediaPreviewDisplayed: (MessageEntity) -> Unit,
    onOpenAttachment: (ChatAttachmentOpenRequest) -> Unit,
    statusOverride: String? = null,
) {
    // Returning early also keeps first() and last() below from throwing on an empty list.
    if (items.isEmpty()) return
    // Only the first message decides the side, so a run is expected to come from one direction.
    val isOutbound = items.first().isOutbound
    Box(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp),
        contentAlignment = if (isOutbound) Alignment.TopEnd else Alignment.TopStart,
    ) {
        // The time label comes from the last message in the list, and a null statusOverride
        // becomes an empty route label. The trailing () composes the new instance right here.
        MediaGroupRowColumnContent(
            isOutbound = isOutbound,
            contactBubbleStyle = contactBubbleStyle,
            models = items,
            footerState = buildMediaGroupFooterState(items, chatTimelineTimeLabel(items.last().message.createdAtMillis)),
            routeLabel = statusOverride.orEmpty(),
            attachmentBubbleStates = attachmentStates,
            transientMediaPreviews = transientMediaPreviews,
            onMediaPreviewDisplayed = onMediaPreviewDisplayed,
            onOpenAttachment = onOpenAttachment,
            onOpenActionMenu = onOpenActionMenu,
        )()
    }
}
