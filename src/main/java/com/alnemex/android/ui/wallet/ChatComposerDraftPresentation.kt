/*
 * Holds dp sizes, a strip height range and a spacious flag for a composer draft card.
 */
package com.alnemex.android.ui.wallet

data class ChatComposerDraftPresentation(
    val cardWidthDp: Int,
    val previewHeightDp: Int,
    val actionSizeDp: Int,
    val iconSizeDp: Int,
    val stripMinHeightDp: Int,
    val stripMaxHeightDp: Int,
    val spacious: Boolean
)
