/*
 * Tracks one preview load's cache key, resulting bitmap and loading flag.
 */
package com.alnemex.android.ui.wallet

import android.graphics.Bitmap

private data class ChatPreviewBitmapLoadState(
    val cacheKey: String?,
    val bitmap: Bitmap?,
    val isLoading: Boolean,
)
