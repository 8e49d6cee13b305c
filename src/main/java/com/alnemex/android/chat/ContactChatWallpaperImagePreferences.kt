/*
 * Holds the framing settings for a chat wallpaper image, and sanitized() returns a copy with every
 * bounded field clamped into range, or null when no usable path remains.
 */
package com.alnemex.android.chat

import kotlin.ranges.coerceIn

data class ContactChatWallpaperImagePreferences(
    val imagePath: String,
    val zoom: Float = 1f,
    val offsetX: Float = 0f,
    val offsetY: Float = 0f,
    val blackOverlayAlpha: Float = 0.42f,
    val rotationDegrees: Int = 0,
    val assetId: String? = null
) {
    /**
     * A path of only spaces gives null; otherwise zoom 5f becomes 3f, offsetX -2f becomes -1f, and
     * alpha 0.9f becomes 0.85f, while assetId passes through unchanged.
     */
    fun sanitized(): ContactChatWallpaperImagePreferences? {
        val cleanPath = imagePath.trim()
        if (cleanPath.isEmpty()) return null
        return copy(
            imagePath = cleanPath,
            zoom = zoom.coerceIn(1f, 3f),
            offsetX = offsetX.coerceIn(-1f, 1f),
            offsetY = offsetY.coerceIn(-1f, 1f),
            blackOverlayAlpha = blackOverlayAlpha.coerceIn(0f, 0.85f),
            rotationDegrees = rotationDegrees.normalizedRightAngleDegrees()
        )
    }
}
