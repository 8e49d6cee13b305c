/*
 * Holds a pixel width with separate content and total heights.
 */
package com.alnemex.android.ui.wallet

internal data class ChatVisualMediaGeometryPx(
    val widthPx: Int,
    val contentHeightPx: Int,
    val totalHeightPx: Int,
)
