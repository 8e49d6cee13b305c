/*
 * Pairs a pixel width and height as one immutable value.
 */
package com.alnemex.android.ui.wallet

data class ChatVisualMediaDimensions(
    val widthPx: Int,
    val heightPx: Int,
)
