/*
 * Describes a crop rectangle as fractions of the image, from 0 to 1 on each axis. fromPointsOrNull
 * sorts two drag points into edges and rejects a sliver, while fromPoints and normalized fall back
 * to Full when the box is unusable.
 */
package com.alnemex.android.ui.wallet

data class DraftNormalizedCrop(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
) {
    fun normalized(): DraftNormalizedCrop {
        val safeLeft = left.coerceIn(0f, 0.95f)
        val safeTop = top.coerceIn(0f, 0.95f)
        val safeRight = right.coerceIn(0.05f, 1f)
        val safeBottom = bottom.coerceIn(0.05f, 1f)
        // Each edge is clamped on its own, so edges can cross. For example, left 0.97 and right
        // 0.03 become 0.95 and 0.05, which fails this check and returns Full.
        return if (safeRight > safeLeft && safeBottom > safeTop) {
            DraftNormalizedCrop(safeLeft, safeTop, safeRight, safeBottom)
        } else {
            Full
        }
    }

    companion object {
        val Full: DraftNormalizedCrop = DraftNormalizedCrop(0f, 0f, 1f, 1f)

        fun fromPoints(
            start: DraftNormalizedPoint,
            end: DraftNormalizedPoint,
        ): DraftNormalizedCrop {
            return fromPointsOrNull(start, end) ?: Full
        }

        fun fromPointsOrNull(
            start: DraftNormalizedPoint,
            end: DraftNormalizedPoint,
        ): DraftNormalizedCrop? {
            val left = minOf(start.x, end.x).coerceIn(0f, 1f)
            val top = minOf(start.y, end.y).coerceIn(0f, 1f)
            val right = maxOf(start.x, end.x).coerceIn(0f, 1f)
            val bottom = maxOf(start.y, end.y).coerceIn(0f, 1f)
            // Points (0.5, 0.2) and (0.51, 0.8) give a width of 0.01, so the result is null.
            if (right - left < 0.02f || bottom - top < 0.02f) {
                return null
            }
            return DraftNormalizedCrop(left, top, right, bottom)
        }
    }
}
