/*
 * Revision-tagged overlay where both bitmaps and both media pixel dimensions may be null.
 */
package com.alnemex.android.db

data class TimelinePresentationBitmapOverlay(
    val sourceRevision: String,
    val mediaBitmap: SqlCompactBitmap?,
    val quoteBitmap: SqlCompactBitmap?,
    val mediaWidthPx: Int?,
    val mediaHeightPx: Int?,
)
