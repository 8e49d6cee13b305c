/*
 * Holds the visible wallpaper presentation plus an optional decode presentation, null by default.
 */
package com.alnemex.android.ui.wallet

internal data class AlneMexWallpaperPresentationTransition(
    val visible: AlneMexWallpaperPresentation,
    val decode: AlneMexWallpaperPresentation? = null,
)
