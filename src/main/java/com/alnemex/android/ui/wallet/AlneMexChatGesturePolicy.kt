/*
 * Runs two horizontal drag gestures for chat screens: a swipe on a bubble that leads to reply or
 * reaction, and a swipe from the left edge that moves the conversation right to go back. The
 * policy object holds pure checks that decide whether a drag starts or counts, and which offset to
 * show or aim for. The bubble modifier records the bubble's left edge in window coordinates on
 * every layout pass. It then hands that holder and the latest callbacks to a new handler for each
 * gesture. The edge-back modifier draws its translation from either a direct float state or an
 * Animatable. It uses a token gate and a shared job holder to stop and reset that motion.
 */
package com.alnemex.android.ui.wallet

import kotlin.math.abs
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal object AlneMexChatGesturePolicy {
    /**
     * A drag counts as horizontal only when X travel is more than 1.35 times the absolute Y
     * travel: 100px X with 70px Y passes (94.5), but 100px with 80px fails (108).
     */
    private const val horizontalAxisRatio = 1.35f

    fun canStartBubbleReply(
        bubbleLeftInWindowPx: Float,
        startXPx: Float,
        edgeWidthPx: Float,
    ): Boolean {
        // If any input is NaN or infinite, or the edge width is negative, the result is false, so
        // a bad layout value can never let a swipe start.
        if (!bubbleLeftInWindowPx.isFinite() || !startXPx.isFinite() || !edgeWidthPx.isFinite() || edgeWidthPx < 0f) {
            return false
        }
        // Adds the bubble's window left to the touch X, which is local to the bubble. The start
        // must then lie strictly right of the edge strip: left 20 plus touch 5 gives 25, which is
        // not past an edge of 77, so the swipe is refused.
        val startXInWindowPx = bubbleLeftInWindowPx + startXPx
        return startXInWindowPx > edgeWidthPx
    }

    /**
     * True only for a start inside [0, edgeWidth], rightward travel of at least the trigger
     * distance, and mostly horizontal motion. For example, start 10, X 80, Y 40, edge 77 and
     * trigger 72 give 80 ≥ 72 and 80 > 54, so the result is true.
     */
    fun isEdgeBackIntent(
        startXPx: Float,
        totalXPx: Float,
        totalYPx: Float,
        edgeWidthPx: Float,
        triggerDistancePx: Float,
    ): Boolean = startXPx in 0f..edgeWidthPx &&
        totalXPx >= triggerDistancePx &&
        totalXPx > abs(totalYPx) * horizontalAxisRatio

    /**
     * Follows the finger only after intent is accepted, and is clamped so it never goes left of
     * zero. Before acceptance, or for a non-finite total, the offset stays 0.
     */
    fun edgeBackVisualOffset(
        horizontalIntentAccepted: Boolean,
        totalXPx: Float,
    ): Float = if (horizontalIntentAccepted && totalXPx.isFinite()) totalXPx.coerceAtLeast(0f) else 0f

    /**
     * Non-finite values count as 0 and negatives are clamped. Taking the larger value keeps the
     * target at or past a valid current offset: width 1080 with offset 1200 gives 1200.
     */
    fun edgeBackExitTarget(
        containerWidthPx: Float,
        currentOffsetPx: Float,
    ): Float = maxOf(
        containerWidthPx.takeIf(Float::isFinite)?.coerceAtLeast(0f) ?: 0f,
        currentOffsetPx.takeIf(Float::isFinite)?.coerceAtLeast(0f) ?: 0f,
    )
}

/**
 * A null receiver means no action and invokes nothing.
 */
fun AlneMexBubbleSwipeAction?.dispatch(callbacks: AlneMexBubbleSwipeCallbacks) {
    when (this) {
        AlneMexBubbleSwipeAction.Reply -> callbacks.onReply()
        AlneMexBubbleSwipeAction.Reaction -> callbacks.onReaction()
        null -> Unit
    }
}

/**
 * Swipe on a chat bubble to reply or react. Does nothing when disabled or
 * when neither action is allowed.
 */
@Composable
fun Modifier.alnemexChatBubbleSwipeGesture(
    enabled: Boolean = true,
    canReply: Boolean = true,
    canReact: Boolean = true,
    triggerThresholdPx: Float,
    intentThresholdPx: Float,
    horizontalAxisRatio: Float,
    maxOffsetPx: Float,
    onDragOffsetChanged: (Float) -> Unit,
    onReply: () -> Unit,
    onReact: () -> Unit
): Modifier {
    val density = LocalDensity.current
    // Uses the same 28dp strip as the edge-back gesture, converted with the current density.
    val edgeExclusionPx = with(density) { 28.dp.toPx() }
    // Remembered holder: the layout callback writes it and the gesture code reads it, so position
    // changes do not restart pointerInput.
    val bubbleWindowLeftPx = remember { AlneMexBubbleWindowLeftRef() }
    // Callbacks are wrapped in updated state rather than used as keys, so new lambdas reach the
    // running gesture without restarting it.
    val callbacks = rememberUpdatedState(
        AlneMexBubbleSwipeCallbacks(
            onReply = onReply,
            onReaction = onReact
        )
    )
    val latestOnDragOffsetChanged = rememberUpdatedState(onDragOffsetChanged)
    return this
        .onGloballyPositioned { coordinates ->
            bubbleWindowLeftPx.value = coordinates.positionInWindow().x
        }
        .pointerInput(
            enabled,
            canReply,
            canReact,
            triggerThresholdPx,
            intentThresholdPx,
            horizontalAxisRatio,
            maxOffsetPx,
            edgeExclusionPx
        ) {
            // Leaves this block idle. Because these flags are keys, detection comes back once they
            // change.
            if (!enabled || (!canReply && !canReact)) return@pointerInput
            // Builds a fresh handler for each gesture, so no per-gesture state carries over.
            awaitEachGesture {
                with(
                    AlneMexChatBubbleSwipeHandler(
                        canReply = canReply,
                        bubbleLeftInWindowPx = bubbleWindowLeftPx,
                        edgeWidthPx = edgeExclusionPx,
                        intentThresholdPx = intentThresholdPx,
                        horizontalAxisRatio = horizontalAxisRatio,
                        maxOffsetPx = maxOffsetPx,
                        triggerThresholdPx = triggerThresholdPx,
                        canReact = canReact,
                        currentOnDragOffsetChanged = latestOnDragOffsetChanged,
                        currentCallbacks = callbacks
                    )
                ) { invoke() }
            }
        }
}

/**
 * Edge swipe to go back for AlneMex chat surfaces: starts from the left edge,
 * previews the conversation moving right and closes only after enough
 * horizontal travel.
 */
@Composable
fun Modifier.alnemexChatEdgeBackGesture(
    enabled: Boolean,
    onBack: () -> Unit
): Modifier {
    val density = LocalDensity.current
    // The edge and commit widths are pointerInput keys. The vertical abandon distance is not, so
    // its changes only reach a restarted handler.
    val edgeWidthPx = with(density) { 28.dp.toPx() }
    val commitThresholdPx = with(density) { 72.dp.toPx() }
    val verticalAbandonThresholdPx = with(density) { 24.dp.toPx() }
    // Lets the pointer handler read the current enabled flag and back callback without restarting.
    val currentEnabled = rememberUpdatedState(enabled)
    val currentOnBack = rememberUpdatedState(onBack)
    val latestEnabled by currentEnabled
    val latestOnBack by currentOnBack
    val scope = rememberCoroutineScope()
    // The graphics layer reads directOffsetX while useDirectOffset is true and offsetX otherwise.
    val offsetX = remember { Animatable(0f) }
    val exitGate = remember { AlneMexEdgeBackExitGate() }
    val animation = remember { AlneMexEdgeBackAnimationRuntime() }
    val directOffsetX = remember { mutableFloatStateOf(0f) }
    val useDirectOffset = remember { mutableStateOf(true) }
    val isExiting = remember { mutableStateOf(false) }

    // Goes back to direct mode at zero and clears isExiting, which turns pointer input back on. It
    // leaves offsetX alone, so callers snap it themselves.
    fun resetVisualState() {
        directOffsetX.floatValue = 0f
        useDirectOffset.value = true
        isExiting.value = false
    }

    fun launchTransition(
        startOffsetPx: Float,
        targetOffsetPx: Float,
        animationDurationMs: Int,
        invokeBackOnCompletion: Boolean
    ) {
        animation.job?.cancel()
        val runToken = exitGate.begin()
        directOffsetX.floatValue = startOffsetPx.coerceAtLeast(0f)
        useDirectOffset.value = true
        isExiting.value = true
        animation.job = scope.launch {
            try {
                offsetX.snapTo(directOffsetX.floatValue)
                useDirectOffset.value = false
                offsetX.animateTo(
                    targetValue = targetOffsetPx.coerceAtLeast(0f),
                    animationSpec = tween(durationMillis = animationDurationMs)
                )
                if (exitGate.claimCompletion(runToken)) {
                    offsetX.snapTo(0f)
                    resetVisualState()
                    if (invokeBackOnCompletion && latestEnabled) latestOnBack()
                }
            } finally {
                if (exitGate.cancelIfActive(runToken)) {
                    withContext(NonCancellable) {
                        offsetX.snapTo(0f)
                    }
                    resetVisualState()
                }
            }
        }
    }

    // Runs only when disabled. It waits for the animation job to finish before snapping to zero,
    // so that job cannot move offsetX after the reset. Re-enabling does nothing here.
    LaunchedEffect(enabled) {
        if (!enabled) {
            exitGate.cancel()
            animation.job?.cancelAndJoin()
            animation.job = null
            offsetX.snapTo(0f)
            resetVisualState()
        }
    }

    DisposableEffect(Unit) {
        onDispose {
            // Stops pending work when leaving composition; no snap is needed since this remembered
            // state is discarded.
            exitGate.cancel()
            animation.job?.cancel()
        }
    }

    // When isExiting turns true, the key changes and pointerInput restarts and returns at once, so
    // no new gesture starts during an exit.
    val pointerEnabled = enabled && !isExiting.value
    return this
        .graphicsLayer {
            // Reading state inside the layer block updates only the drawn translation, without
            // recomposing.
            translationX = if (useDirectOffset.value) directOffsetX.floatValue else offsetX.value
        }
        .pointerInput(pointerEnabled, edgeWidthPx, commitThresholdPx) {
            if (!pointerEnabled) return@pointerInput
            awaitEachGesture {
                // Gets the offset states, gate, job holder, scope and updated holders, so it can
                // drive both the direct and animated offsets.
                alnemexChatEdgeBackPointerHandler(
                    edgeWidthPx, verticalAbandonThresholdPx, commitThresholdPx, directOffsetX, useDirectOffset,
                    animation, exitGate, scope, isExiting, offsetX, currentEnabled, currentOnBack,
                )
            }
        }
}
