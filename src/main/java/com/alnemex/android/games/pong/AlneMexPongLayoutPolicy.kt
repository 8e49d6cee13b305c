/*
 * Maps container pixels onto a fixed 1600 x 900 logical field. aspectFit letterboxes the field,
 * centered, and logicalPaddleY converts a pointer's y back through that viewport.
 * laneForPointerStart picks a side from the x where a touch began.
 */
package com.alnemex.android.games.pong

import kotlin.math.min

internal object AlneMexPongLayoutPolicy {
    fun aspectFit(containerWidth: Float, containerHeight: Float): AlneMexPongViewport {
        require(containerWidth > 0f && containerHeight > 0f)
        // The logical playing field is 1600 x 900.
        val scale = min(containerWidth / 1600f, containerHeight / 900f)
        // Example: for a 2000 x 900 container, scale is min(1.25, 1) = 1, so width is 1600 and
        // left is 200.
        val width = scale * 1600f
        val height = scale * 900f
        return AlneMexPongViewport(
            left = (containerWidth - width) / 2f,
            top = (containerHeight - height) / 2f,
            width = width,
            height = height,
            scale = scale,
        )
    }

    /**
     * Assign a touch to the side where it starts, not where it currently hovers.
     */
    fun laneForPointerStart(startX: Float, containerWidth: Float): AlneMexPongTouchLane =
        if (startX < containerWidth / 2f) AlneMexPongTouchLane.Left else AlneMexPongTouchLane.Right

    /**
     * Clamping to 0..900 maps touches in the letterbox bars to the field's edges.
     */
    fun logicalPaddleY(pointerY: Float, viewport: AlneMexPongViewport): Double =
        ((pointerY - viewport.top) / viewport.scale).toDouble()
            .coerceIn(0.0, 900.0)
}
