/*
 * Pairs one timeline render row with optional compact bitmaps for its media and its quote.
 */
package com.alnemex.android.db

data class TimelinePresentationRenderModel(
    val row: TimelinePresentationRenderRow,
    val mediaBitmap: SqlCompactBitmap?,
    val quoteBitmap: SqlCompactBitmap?,
)
