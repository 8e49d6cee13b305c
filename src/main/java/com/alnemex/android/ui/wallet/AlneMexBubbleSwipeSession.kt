/*
 * Tracks one drag on a message bubble and decides from the summed movement whether it is a
 * horizontal swipe, then reports which action the swipe completes. Callers feed deltas to dragBy,
 * may cancel, then ask completedAction on release. Once cancelled, the session ignores all further
 * input.
 */
package com.alnemex.android.ui.wallet

import kotlin.math.abs

internal class AlneMexBubbleSwipeSession(
    private val intentThresholdPx: Float,
    private val horizontalAxisRatio: Float,
    private val maxOffsetPx: Float
) {
    var dragOffsetX: Float = 0f
        private set
    var hasHorizontalIntent: Boolean = false
        private set
    var isCancelled: Boolean = false
        private set

    private var totalX: Float = 0f
    private var totalY: Float = 0f

    fun dragBy(deltaX: Float, deltaY: Float) {
        if (isCancelled) return
        if (hasHorizontalIntent) {
            dragOffsetX = (dragOffsetX + deltaX).coerceIn(-maxOffsetPx, maxOffsetPx)
            return
        }

        // Until an intent is detected, a mostly vertical drag cancels the swipe.
        totalX += deltaX
        totalY += deltaY
        val absX = abs(totalX)
        val absY = abs(totalY)
        // Vertical wins ties, so equal totals past the threshold cancel the swipe.
        if (absY > intentThresholdPx && absY >= absX) {
            cancel()
            return
        }
        // Horizontal intent needs X past the threshold and more than ratio times Y; e.g. with
        // threshold 10 and ratio 2, totals of 30 and 12 pass since 30 > 24.
        if (absX > intentThresholdPx && absX > absY * horizontalAxisRatio) {
            hasHorizontalIntent = true
            dragOffsetX = totalX.coerceIn(-maxOffsetPx, maxOffsetPx)
        }
    }

    fun cancel() {
        isCancelled = true
        dragOffsetX = 0f
    }

    fun completedAction(
        triggerThresholdPx: Float,
        canReply: Boolean,
        canReact: Boolean
    ): AlneMexBubbleSwipeAction? {
        if (!hasHorizontalIntent || isCancelled) return null
        return when {
            dragOffsetX > triggerThresholdPx && canReply -> AlneMexBubbleSwipeAction.Reply
            dragOffsetX < -triggerThresholdPx && canReact -> AlneMexBubbleSwipeAction.Reaction
            else -> null
        }
    }
}
