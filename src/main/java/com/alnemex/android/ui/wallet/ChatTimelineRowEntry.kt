package com.alnemex.android.ui.wallet

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Rows that show media: media groups, and single messages whose payload is media. */
internal val ChatTimelineRow.isMediaTimelineEntry: Boolean
    get() = when (this) {
        is ChatTimelineRow.MediaGroup, is ChatTimelineRow.FastMediaGroup -> true
        is ChatTimelineRow.Message -> model.parsedPayload.isMedia
        is ChatTimelineRow.FastMessage -> model.messageModel.parsedPayload.isMedia
        is ChatTimelineRow.DaySeparator -> false
    }

/** Single plain-text messages: neither media nor a special card. */
internal val ChatTimelineRow.isTextualTimelineEntry: Boolean
    get() = when (this) {
        is ChatTimelineRow.Message -> !model.parsedPayload.isMedia && model.specialState == null
        is ChatTimelineRow.FastMessage ->
            !model.messageModel.parsedPayload.isMedia && model.messageModel.specialState == null
        else -> false
    }

/**
 * Slides and fades a new bubble in, each later entry 40 ms after the one before; without
 * animateEntry the content is shown at once, inside the same structure.
 */
@Composable
internal fun NewChatBubbleEntryAnimation(
    animateEntry: Boolean,
    entryOrder: Int,
    content: @Composable () -> Unit,
) {
    val visibleState = remember { MutableTransitionState(!animateEntry).apply { targetState = true } }
    val delayMillis = entryOrder.coerceIn(0, 8) * 40
    AnimatedVisibility(
        visibleState = visibleState,
        enter = fadeIn(tween(180, delayMillis)) + slideInVertically(tween(220, delayMillis)) { it / 3 },
    ) {
        content()
    }
}
