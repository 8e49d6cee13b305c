package com.alnemex.android.ui.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.alnemex.android.ui.theme.AlneMexGlassInset
import com.alnemex.android.ui.theme.AlneMexGraphite

/** The day label between messages of different days. */
@Composable
internal fun DaySeparatorRow(label: String) {
    Box(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
        Text(
            label,
            modifier = Modifier
                .background(AlneMexGlassInset, RoundedCornerShape(10.dp))
                .padding(horizontal = 10.dp, vertical = 3.dp),
            color = AlneMexGraphite,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * The handed-over upload's size stands in for the row's own until the row has it, so a sent photo
 * keeps the size of its upload bubble; without a handoff the row is unchanged.
 */
internal fun ChatMessageRowModel.withMediaHandoffDimensions(handoff: ChatMediaUploadHandoffSnapshot?): ChatMessageRowModel {
    val dimensions = handoff?.visualDimensions ?: return this
    if (mediaWidthPx != null && mediaHeightPx != null) return this
    return copy(mediaWidthPx = dimensions.widthPx, mediaHeightPx = dimensions.heightPx)
}

/** The playback state as one message sees it: the real state for the playing message, else idle. */
internal fun VoicePlaybackState.forMessage(messageId: Long): VoicePlaybackState =
    if (this.messageId == messageId) this else VoicePlaybackState(playbackSpeed = playbackSpeed, audioOutput = audioOutput)

/** A settled failure the user can act on (retry); resolving or error-free states are not. */
internal val AttachmentBubbleState.isActionable: Boolean
    get() = !isResolving && !error.isNullOrBlank()

/**
 * Space above a timeline row: none for the first, more around day separators and where the
 * direction changes, little between messages of one side.
 */
internal fun timelineRowTopPadding(rows: List<ChatTimelineRow>, index: Int): Dp {
    val row = rows.getOrNull(index) ?: return 0.dp
    val previous = rows.getOrNull(index - 1) ?: return 0.dp
    if (row is ChatTimelineRow.DaySeparator || previous is ChatTimelineRow.DaySeparator) return 10.dp
    return if (row.isOutboundRow() == previous.isOutboundRow()) 2.dp else 8.dp
}

private fun ChatTimelineRow.isOutboundRow(): Boolean? = when (this) {
    is ChatTimelineRow.DaySeparator -> null
    is ChatTimelineRow.Message -> model.isOutbound
    is ChatTimelineRow.MediaGroup -> models.firstOrNull()?.isOutbound
    is ChatTimelineRow.FastMessage -> model.isOutbound
    is ChatTimelineRow.FastMediaGroup -> models.firstOrNull()?.isOutbound
}
