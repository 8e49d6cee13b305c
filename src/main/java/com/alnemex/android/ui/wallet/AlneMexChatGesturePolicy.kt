package com.alnemex.android.ui.wallet

import kotlin.math.abs

internal object AlneMexChatGesturePolicy {
    /**
     * Horizontal travel must exceed 1.35× vertical: 40 px vertical needs over 54 px.
     */
    private const val horizontalAxisRatio = 1.35f

    fun canStartBubbleReply(
        bubbleLeftInWindowPx: Float,
        startXPx: Float,
        edgeWidthPx: Float,
    ): Boolean {
        if (!bubbleLeftInWindowPx.isFinite() || !startXPx.isFinite() || !edgeWidthPx.isFinite() || edgeWidthPx < 0f) {
            return false
        }
        val startXInWindowPx = bubbleLeftInWindowPx + startXPx
        // Reply starts only strictly past the edge strip, leaving edge touches to back.
        return startXInWindowPx > edgeWidthPx
    }

    fun isEdgeBackIntent(
        startXPx: Float,
        totalXPx: Float,
        totalYPx: Float,
        edgeWidthPx: Float,
        triggerDistancePx: Float,
    ): Boolean = startXPx in 0f..edgeWidthPx &&
        totalXPx >= triggerDistancePx &&
        totalXPx > abs(totalYPx) * horizontalAxisRatio

    fun edgeBackVisualOffset(
        horizontalIntentAccepted: Boolean,
        totalXPx: Float,
    ): Float = if (horizontalIntentAccepted && totalXPx.isFinite()) totalXPx.coerceAtLeast(0f) else 0f

    /**
     * Target never falls below the current offset; non-finite inputs count as 0.
     */
    fun edgeBackExitTarget(
        containerWidthPx: Float,
        currentOffsetPx: Float,
    ): Float = maxOf(
        containerWidthPx.takeIf(Float::isFinite)?.coerceAtLeast(0f) ?: 0f,
        currentOffsetPx.takeIf(Float::isFinite)?.coerceAtLeast(0f) ?: 0f,
    )
}
