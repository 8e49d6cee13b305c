/*
 * Pairs a chat wallpaper skin with an optional visual presentation, null by default.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.chat.ChatWallpaperSkin

internal data class AlneMexWallpaperPresentation(
    val skin: ChatWallpaperSkin,
    val visual: AlneMexWallpaperVisualPresentation? = null,
)
