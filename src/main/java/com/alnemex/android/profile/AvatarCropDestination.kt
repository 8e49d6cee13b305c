/*
 * Holds the rectangle in target coordinates where the scaled source is drawn.
 */
package com.alnemex.android.profile

data class AvatarCropDestination(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
)
