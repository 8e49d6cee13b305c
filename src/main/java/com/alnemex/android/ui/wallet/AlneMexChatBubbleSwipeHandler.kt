/*
 * Tracks one pointer gesture on a chat bubble inside a pointer-input scope. The first down decides
 * whether a reply swipe may start, and each later move is fed to a swipe session whose offset is
 * reported to the listener. When the gesture ends, the session's completed action is dispatched to
 * the current callbacks. The reported offset is reset to zero at the start and again in finally,
 * so it returns to zero even when the coroutine is cancelled.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange

// Follows one pointer from its first down until release, reporting the horizontal drag offset
// while it moves and dispatching the completed swipe action at the end.
internal class AlneMexChatBubbleSwipeHandler(
    private val canReply: Boolean,
    private val bubbleLeftInWindowPx: AlneMexBubbleWindowLeftRef,
    private val edgeWidthPx: Float,
    private val intentThresholdPx: Float,
    private val horizontalAxisRatio: Float,
    private val maxOffsetPx: Float,
    private val triggerThresholdPx: Float,
    private val canReact: Boolean,
    private val currentOnDragOffsetChanged: State<(Float) -> Unit>,
    private val currentCallbacks: State<AlneMexBubbleSwipeCallbacks>
) {
    suspend operator fun AwaitPointerEventScope.invoke() {
        // With requireUnconsumed = false, a down that another handler has already consumed still
        // starts tracking.
        val down = awaitFirstDown(requireUnconsumed = false)
        val startsReply = canReply && AlneMexChatGesturePolicy.canStartBubbleReply(
            bubbleLeftInWindowPx = bubbleLeftInWindowPx.value,
            startXPx = down.position.x,
            edgeWidthPx = edgeWidthPx
        )
        val session = AlneMexBubbleSwipeSession(
            intentThresholdPx = intentThresholdPx,
            horizontalAxisRatio = horizontalAxisRatio,
            maxOffsetPx = maxOffsetPx
        )
        var pointerId = down.id
        currentOnDragOffsetChanged.value(0f)

        try {
            while (true) {
                val event = awaitPointerEvent()
                // If the tracked pointer is gone, tracking moves to any pointer that is still
                // pressed; if none is pressed, the loop ends.
                val change = event.changes.firstOrNull { it.id == pointerId }
                    ?: event.changes.firstOrNull { it.pressed }
                    ?: break
                pointerId = change.id
                if (!change.pressed) break

                val delta = change.positionChange()
                session.dragBy(delta.x, delta.y)

                // A positive horizontal drag cancels the session when the down did not land where
                // a reply may start.
                if (session.hasHorizontalIntent && session.dragOffsetX > 0f && !startsReply) {
                    session.cancel()
                    break
                }

                currentOnDragOffsetChanged.value(session.dragOffsetX)
                // Moves are consumed only after horizontal intent, so earlier moves stay available
                // to other handlers.
                if (session.hasHorizontalIntent) change.consume()
                if (session.isCancelled) break
            }

            // This runs after every loop exit, whether the pointer was released or the session was
            // cancelled. Passing startsReply as canReply ties the reply action to where the drag
            // began.
            session.completedAction(
                triggerThresholdPx = triggerThresholdPx,
                canReply = startsReply,
                canReact = canReact
            ).dispatch(
                callbacks = currentCallbacks.value
            )
        } finally {
            currentOnDragOffsetChanged.value(0f)
        }
    }

}
