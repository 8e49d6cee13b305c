/*
 * Pairs a decoded bitmap with a flag saying whether a warm cache retains it.
 */
package com.alnemex.android.ui.wallet

import android.graphics.Bitmap

internal data class FullscreenDecodedImage(
    val bitmap: Bitmap,
    val retainedByWarmCache: Boolean,
)
