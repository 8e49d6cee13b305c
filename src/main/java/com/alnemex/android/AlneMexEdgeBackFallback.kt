/*
 * Detects back gestures in two ways and, in each, plays a haptic before going back. The handler
 * wraps PredictiveBackHandler: it collects the gesture's progress events and runs the latest
 * callback only after the gesture is committed. The modifier is a fallback for navigation modes
 * that AlneMexEdgeBackFallbackPolicy enables. It tracks one pointer dragged in from the left edge
 * and sends back through the OnBackPressedDispatcher once the policy reports the swipe complete.
 */
package com.alnemex.android

import androidx.activity.BackEventCompat
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.activity.compose.PredictiveBackHandler
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.alnemex.android.settings.AlneMexActionHaptics
import com.alnemex.android.settings.AlneMexHapticFeedbackChannel

@Composable
internal fun AlneMexGestureBackHandler(
    enabled: Boolean = true,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // The handler lambda lives across recompositions, so this keeps it calling the newest onBack
    // without restarting the handler.
    val currentOnBack by rememberUpdatedState(onBack)
    PredictiveBackHandler(enabled = enabled) { progress ->
        // Haptic feedback only for back gestures that started from a screen edge.
        var committedEdgeGesture = false
        // If the gesture is cancelled, collection ends with a CancellationException, so neither
        // the haptic nor onBack below runs.
        progress.collect { event ->
            if (
                event.swipeEdge == BackEventCompat.EDGE_LEFT ||
                event.swipeEdge == BackEventCompat.EDGE_RIGHT
            ) {
                committedEdgeGesture = true
            }
        }
        if (committedEdgeGesture) {
            AlneMexActionHaptics.perform(
                context.applicationContext,
                AlneMexHapticFeedbackChannel.SendButton,
            )
        }
        currentOnBack()
    }
}

@Composable
internal fun Modifier.alnemexThreeButtonEdgeBackFallback(
    enabled: Boolean = true,
): Modifier {
    val context = LocalContext.current
    val resources = context.resources
    // Resolved once per Resources instance and recomputed only when a new instance arrives.
    val navigationMode = remember(resources) {
        AlneMexEdgeBackFallbackPolicy.resolveNavigationMode(resources)
    }
    val dispatcherOwner = LocalOnBackPressedDispatcherOwner.current
    val onBack = {
        AlneMexActionHaptics.perform(
            context.applicationContext,
            AlneMexHapticFeedbackChannel.SendButton,
        )
        dispatcherOwner?.onBackPressedDispatcher?.onBackPressed()
    }
    val currentOnBack by rememberUpdatedState(onBack)
    val density = LocalDensity.current
    // These pixel values are pointerInput keys, so a density change restarts the detector with new
    // thresholds; at density 2, the 24dp edge becomes 48px.
    val edgeWidthPx = with(density) { 24.dp.toPx() }
    val triggerDistancePx = with(density) { 72.dp.toPx() }
    val verticalCancelDistancePx = with(density) { 28.dp.toPx() }

    // Returning the receiver unchanged adds no pointer handling at all.
    if (!enabled || dispatcherOwner == null || !AlneMexEdgeBackFallbackPolicy.isEnabled(navigationMode)) {
        return this
    }

    return pointerInput(
        enabled,
        navigationMode,
        edgeWidthPx,
        triggerDistancePx,
        verticalCancelDistancePx,
    ) {
        awaitEachGesture {
            // The Initial pass and requireUnconsumed = false let this see the touch before
            // children handle or consume it.
            val down = awaitFirstDown(requireUnconsumed = false, PointerEventPass.Initial)
            // Only the left edge is checked, so x = 10px passes a 48px edge and x = 60px is
            // ignored.
            val startsAtEdge = down.position.x in 0f..edgeWidthPx
            if (!startsAtEdge) {
                return@awaitEachGesture
            }

            var pointerId = down.id
            var totalDx = 0f
            var totalDy = 0f
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                // If the tracked pointer is gone, it follows any pressed pointer; if none is
                // pressed, the gesture is dropped.
                val change = event.changes.firstOrNull { it.id == pointerId }
                    ?: event.changes.firstOrNull { it.pressed }
                    ?: return@awaitEachGesture
                pointerId = change.id
                if (!change.pressed) {
                    return@awaitEachGesture
                }

                // positionChange is the movement since the previous event, so the running sums
                // give the offset from the first down.
                val dragAmount = change.positionChange()
                totalDx += dragAmount.x
                totalDy += dragAmount.y

                if (
                    AlneMexEdgeBackFallbackPolicy.shouldCancel(
                        totalXPx = totalDx,
                        totalYPx = totalDy,
                        verticalCancelDistancePx = verticalCancelDistancePx,
                    )
                ) {
                    return@awaitEachGesture
                }

                if (
                    AlneMexEdgeBackFallbackPolicy.hasCompletedBack(
                        startXPx = down.position.x,
                        totalXPx = totalDx,
                        totalYPx = totalDy,
                        edgeWidthPx = edgeWidthPx,
                        triggerDistancePx = triggerDistancePx,
                    )
                ) {
                    // Consuming marks the change so handlers in later passes can see it was
                    // already used for back.
                    change.consume()
                    currentOnBack()
                    return@awaitEachGesture
                }
            }
        }
    }
}
