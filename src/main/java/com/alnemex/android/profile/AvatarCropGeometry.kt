/*
 * Places a source image over a square target so that it always covers the target. The image is
 * scaled to cover, zoomed by 1 to 3 and centered, then shifted by offsets clamped to -1..1 so the
 * target never shows empty area.
 */
package com.alnemex.android.profile

fun avatarCropDestination(
    sourceWidth: Int,
    sourceHeight: Int,
    targetSize: Float,
    zoom: Float,
    offsetX: Float,
    offsetY: Float,
): AvatarCropDestination {
    val width = sourceWidth.coerceAtLeast(1).toFloat()
    val height = sourceHeight.coerceAtLeast(1).toFloat()
    val target = targetSize.coerceAtLeast(1f)
    val normalizedZoom = zoom.coerceIn(1f, 3f)
    val baseScale = maxOf(target / width, target / height)
    val scale = baseScale * normalizedZoom
    val renderedWidth = width * scale
    val renderedHeight = height * scale
    val maximumX = ((renderedWidth - target) / 2f).coerceAtLeast(0f)
    val maximumY = ((renderedHeight - target) / 2f).coerceAtLeast(0f)
    // Example: a 200×100 source with target 100 and zoom 1 gives scale 1, rendered size 200×100
    // and maximumX 50, so offsetX 1 yields left = -50 + 50 = 0.
    val left = ((target - renderedWidth) / 2f) +
        (offsetX.coerceIn(-1f, 1f) * maximumX)
    val top = ((target - renderedHeight) / 2f) +
        (offsetY.coerceIn(-1f, 1f) * maximumY)

    return AvatarCropDestination(
        left = left,
        top = top,
        right = left + renderedWidth,
        bottom = top + renderedHeight,
    )
}
