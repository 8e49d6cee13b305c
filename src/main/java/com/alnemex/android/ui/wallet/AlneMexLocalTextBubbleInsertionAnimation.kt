package com.alnemex.android.ui.wallet

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

/**
 * Lets a text bubble the user just sent slide and fade into the timeline: up from the composer, or
 * down from the peer activity row. The bubble stays hidden until the outbound text and the handoff
 * are ready; with reduced motion, or for rows that are not being inserted, it shows at once.
 */
@Composable
internal fun AlneMexLocalTextBubbleInsertionAnimation(
    entryKey: Any,
    animateTextBubble: Boolean,
    reduceMotionRequested: Boolean,
    origin: ChatLocalTextBubbleInsertionOrigin = ChatLocalTextBubbleInsertionOrigin.Composer,
    outboundTextReady: Boolean = true,
    handoffReady: Boolean = true,
    content: @Composable () -> Unit,
) {
    val progress = remember(entryKey) { Animatable(if (animateTextBubble) 0f else 1f) }
    val ready = outboundTextReady && handoffReady
    LaunchedEffect(entryKey, animateTextBubble, reduceMotionRequested, ready) {
        when {
            !animateTextBubble || reduceMotionRequested -> progress.snapTo(1f)
            ready -> progress.animateTo(1f, tween(durationMillis = 220))
        }
    }
    val direction = if (origin == ChatLocalTextBubbleInsertionOrigin.PeerActivity) -1f else 1f
    Box(
        Modifier.graphicsLayer {
            val shown = if (!animateTextBubble || reduceMotionRequested) 1f else progress.value
            alpha = shown
            translationY = (1f - shown) * 24.dp.toPx() * direction
        }
    ) {
        content()
    }
}
