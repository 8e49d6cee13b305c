/*
 * Holds the avatar wallpaper's on/off flag and brightness percent alongside the callbacks that
 * report changes to each.
 */
package com.alnemex.android.ui.wallet

data class AlneMexGlobalProfileAvatarWallpaperControls(
    val enabled: Boolean,
    val brightnessPercent: Int,
    val onEnabledChange: (Boolean) -> Unit,
    val onBrightnessPercentChange: (Int) -> Unit
)
