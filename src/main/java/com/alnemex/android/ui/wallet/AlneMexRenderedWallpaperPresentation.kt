/*
 * Pairs a wallpaper presentation with an optional bitmap, null by default.
 */
package com.alnemex.android.ui.wallet

import android.graphics.Bitmap

internal data class AlneMexRenderedWallpaperPresentation(
    val presentation: AlneMexWallpaperPresentation,
    val bitmap: Bitmap? = null
)
