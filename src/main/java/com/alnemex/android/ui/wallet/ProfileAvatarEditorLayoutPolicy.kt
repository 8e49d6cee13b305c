/*
 * Stacks the avatar editor when width is under 460dp or font scale exceeds 1.15, so 480dp at scale
 * 1.2 stacks.
 */
package com.alnemex.android.ui.wallet

internal object ProfileAvatarEditorLayoutPolicy {
    fun usesStackedLayout(
        availableWidthDp: Float,
        fontScale: Float,
    ): Boolean {
        return availableWidthDp < 460f || fontScale > 1.15f
    }
}
