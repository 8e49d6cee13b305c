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
 * Fades and slides a newly arrived timeline row in; rows later in entryOrder start a little
 * later, so a batch enters one after another. Without animateEntry the row shows at once.
 */
@Composable
internal fun NewChatBubbleEntryAnimation(
    animateEntry: Boolean,
    entryOrder: Int,
    content: @Composable () -> Unit,
) {
    val progress = remember { Animatable(if (animateEntry) 0f else 1f) }
    LaunchedEffect(animateEntry, entryOrder) {
        if (animateEntry) {
            progress.animateTo(1f, tween(durationMillis = 220, delayMillis = 40 * entryOrder.coerceIn(0, 8)))
        } else {
            progress.snapTo(1f)
        }
    }
    Box(
        Modifier.graphicsLayer {
            alpha = progress.value
            translationY = (1f - progress.value) * 16.dp.toPx()
        }
    ) {
        content()
    }
}
