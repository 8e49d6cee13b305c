/*
 * Drives a swipe-from-the-left-edge back gesture. The pointer handler tracks one press that starts
 * in the edge strip and moves a direct offset while the finger drags. On release it hands off to
 * startEdgeBackTransition, which animates either off screen and then calls back, or back to zero.
 * Both share the direct offset, the useDirectOffset switch, the transitioning flag and the
 * animatable, and useDirectOffset marks which of the two offsets is current. The animation runtime
 * holds the running job, and the exit gate's token decides which run may reset the shared state.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.positionChange

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Handles one press per call and returns once it ends; a press starting right of edgeWidthPx
 * returns at once with no state touched.
 */
@Suppress("CyclomaticComplexMethod")
internal suspend fun AwaitPointerEventScope.alnemexChatEdgeBackPointerHandler(
    edgeWidthPx: Float,
    verticalCancelDistancePx: Float,
    triggerDistancePx: Float,
    directOffsetXPx: MutableFloatState,
    useDirectOffset: MutableState<Boolean>,
    animationRuntime: AlneMexEdgeBackAnimationRuntime,
    exitGate: AlneMexEdgeBackExitGate,
    animationScope: CoroutineScope,
    isTransitioning: MutableState<Boolean>,
    animatedOffsetXPx: Animatable<Float, AnimationVector1D>,
    currentEnabled: State<Boolean>,
    currentOnBack: State<() -> Unit>
) {
    // The Initial pass lets this parent see the down before its children, and requireUnconsumed =
    // false lets the gesture start even if the down was already consumed.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    val startsInDirectEdge = down.position.x in 0f..edgeWidthPx
    if (!startsInDirectEdge) return
    var pointerId = down.id
    var horizontalDistance = 0f
    var verticalDistance = 0f
    var directGestureActive = false

    // Every press inside the strip starts from a zero preview, whether or not it is later accepted
    // as a swipe.
    setDirectOffsetXPx(directOffsetXPx, 0f)
    setUseDirectOffset(useDirectOffset, true)
    // Set once a settle transition has been started; otherwise the finally block cleans up.
    var settled = false
    try {
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            // If the tracked pointer is missing from the event, another pressed pointer takes
            // over; with none pressed the gesture ends.
            val change = event.changes.firstOrNull { it.id == pointerId }
                ?: event.changes.firstOrNull { it.pressed }
                ?: break
            // Follow whichever pointer is tracked now.
            pointerId = change.id
            if (!change.pressed) break

            // Distances are summed with their sign, so moving left cancels rightward travel and a
            // mostly leftward drag is never accepted.
            val delta = change.positionChange()
            horizontalDistance += delta.x
            verticalDistance += delta.y

            // With a cancel distance of 10 px, a drag of 20 px right and 16 px down neither
            // cancels (16 < 20) nor activates (20 is not above 16 × 1.35 = 21.6), so tracking goes
            // on; at 30 px right and 20 px down, 30 > 27 activates it.
            if (!directGestureActive) {
                val horizontal = kotlin.math.abs(horizontalDistance)
                val vertical = kotlin.math.abs(verticalDistance)
                if (vertical > verticalCancelDistancePx && vertical >= horizontal) break
                if (horizontalDistance > verticalCancelDistancePx && horizontalDistance > vertical * 1.35f) {
                    directGestureActive = true
                }
            }

            if (directGestureActive) {
                val visualOffset = AlneMexChatGesturePolicy.edgeBackVisualOffset(
                    horizontalIntentAccepted = true,
                    totalXPx = horizontalDistance
                )
                setDirectOffsetXPx(directOffsetXPx, visualOffset)
                // Consuming on the Initial pass claims the drag before children handle it, so
                // content below does not also react to it.
                change.consume()
            }
        }

        // Commits only when the swipe was accepted and the policy judges it a back intent from
        // start x, travel and the two thresholds.
        if (directGestureActive && AlneMexChatGesturePolicy.isEdgeBackIntent(down.position.x, horizontalDistance, verticalDistance, edgeWidthPx, triggerDistancePx)) {
            settled = true
            // size is the pointer input area, so the exit target is computed against this view's
            // own width.
            val viewportWidthPx = size.width.toFloat()
            startEdgeBackTransition(
                animationRuntime = animationRuntime,
                exitGate = exitGate,
                animationScope = animationScope,
                directOffsetXPx = directOffsetXPx,
                useDirectOffset = useDirectOffset,
                isTransitioning = isTransitioning,
                animatedOffsetXPx = animatedOffsetXPx,
                currentEnabled = currentEnabled,
                currentOnBack = currentOnBack,
                startOffsetPx = getDirectOffsetXPx(directOffsetXPx),
                endOffsetPx = AlneMexChatGesturePolicy.edgeBackExitTarget(
                    containerWidthPx = viewportWidthPx,
                    currentOffsetPx = getDirectOffsetXPx(directOffsetXPx)
                ),
                durationMillis = 180,
                commitBack = true
            )
        } else if (getDirectOffsetXPx(directOffsetXPx) > 0f) {
            // The gesture ended without a commit but a preview is showing, so it eases back to
            // zero in 140 ms and does not go back.
            settled = true
            startEdgeBackTransition(
                animationRuntime = animationRuntime,
                exitGate = exitGate,
                animationScope = animationScope,
                directOffsetXPx = directOffsetXPx,
                useDirectOffset = useDirectOffset,
                isTransitioning = isTransitioning,
                animatedOffsetXPx = animatedOffsetXPx,
                currentEnabled = currentEnabled,
                currentOnBack = currentOnBack,
                startOffsetPx = getDirectOffsetXPx(directOffsetXPx),
                endOffsetPx = 0f,
                durationMillis = 140,
                commitBack = false
            )
        }
    } finally {
        // The finally block also runs when the handler's coroutine is cancelled mid-drag; settled
        // tells it that a transition already owns the cleanup.
        if (!settled) {
            if (isCurrentEnabled(currentEnabled) && getDirectOffsetXPx(directOffsetXPx) > 0f) {
                // Interrupted gesture: animate back from the current offset instead of jumping to 0.
                startEdgeBackTransition(
                    animationRuntime = animationRuntime,
                    exitGate = exitGate,
                    animationScope = animationScope,
                    directOffsetXPx = directOffsetXPx,
                    useDirectOffset = useDirectOffset,
                    isTransitioning = isTransitioning,
                    animatedOffsetXPx = animatedOffsetXPx,
                    currentEnabled = currentEnabled,
                    currentOnBack = currentOnBack,
                    startOffsetPx = getDirectOffsetXPx(directOffsetXPx),
                    endOffsetPx = 0f,
                    durationMillis = 140,
                    commitBack = false
                )
            } else {
                // Disabled, or no preview showing: the preview is dropped at once.
                resetEdgeBackVisualState(directOffsetXPx, useDirectOffset, isTransitioning)
            }
        }
    }
}

private fun setDirectOffsetXPx(directOffsetXPx: MutableFloatState, value: Float) {
    directOffsetXPx.floatValue = value
}

private fun getDirectOffsetXPx(directOffsetXPx: MutableFloatState): Float = directOffsetXPx.floatValue

private fun setUseDirectOffset(useDirectOffset: MutableState<Boolean>, value: Boolean) {
    useDirectOffset.value = value
}

private fun isCurrentEnabled(currentEnabled: State<Boolean>): Boolean = currentEnabled.value

/**
 * Leaves useDirectOffset true, so the zeroed direct offset is current afterwards; it does not
 * touch the animatable, which callers snap themselves.
 */
private fun resetEdgeBackVisualState(
    directOffsetXPx: MutableFloatState,
    useDirectOffset: MutableState<Boolean>,
    isTransitioning: MutableState<Boolean>,
) {
    directOffsetXPx.floatValue = 0f
    useDirectOffset.value = true
    isTransitioning.value = false
}

/**
 * Animates the preview from the finger's offset to endOffsetPx. Only the run that still holds the
 * exit gate's token resets the state and, on a commit, goes back if still enabled; a cancelled run
 * resets at once.
 */
private fun startEdgeBackTransition(
    animationRuntime: AlneMexEdgeBackAnimationRuntime,
    exitGate: AlneMexEdgeBackExitGate,
    animationScope: CoroutineScope,
    directOffsetXPx: MutableFloatState,
    useDirectOffset: MutableState<Boolean>,
    isTransitioning: MutableState<Boolean>,
    animatedOffsetXPx: Animatable<Float, AnimationVector1D>,
    currentEnabled: State<Boolean>,
    currentOnBack: State<() -> Unit>,
    startOffsetPx: Float,
    endOffsetPx: Float,
    durationMillis: Int,
    commitBack: Boolean,
) {
    // Cancelling only requests a stop; the old run's finally executes later and checks its own
    // earlier token against the gate.
    animationRuntime.job?.cancel()
    val runToken = exitGate.begin()
    // Clamping keeps the preview from starting left of its resting place, and the direct offset
    // stays current until the animatable holds the same value.
    directOffsetXPx.floatValue = startOffsetPx.coerceAtLeast(0f)
    useDirectOffset.value = true
    isTransitioning.value = true
    animationRuntime.job = animationScope.launch {
        try {
            animatedOffsetXPx.snapTo(directOffsetXPx.floatValue)
            // Switching only after the snap keeps the handoff from showing a jump.
            useDirectOffset.value = false
            animatedOffsetXPx.animateTo(endOffsetPx.coerceAtLeast(0f), tween(durationMillis = durationMillis))
            if (exitGate.claimCompletion(runToken)) {
                animatedOffsetXPx.snapTo(0f)
                resetEdgeBackVisualState(directOffsetXPx, useDirectOffset, isTransitioning)
                // The State holders are read at completion, so the latest callback runs and back
                // is skipped if the handler was disabled during the animation.
                if (commitBack && currentEnabled.value) currentOnBack.value()
            }
        } finally {
            if (exitGate.cancelIfActive(runToken)) {
                // A cancelled coroutine cannot suspend normally in finally, so NonCancellable lets
                // this snap complete.
                withContext(NonCancellable) { animatedOffsetXPx.snapTo(0f) }
                resetEdgeBackVisualState(directOffsetXPx, useDirectOffset, isTransitioning)
            }
        }
    }
}
