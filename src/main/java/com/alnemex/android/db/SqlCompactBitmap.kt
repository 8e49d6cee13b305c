/*
 * Pairs a bitmap with its identity string and surface, which defaults to Timeline.
 */
package com.alnemex.android.db

import android.graphics.Bitmap

data class SqlCompactBitmap(
    val identity: String,
    val bitmap: Bitmap,
    val surface: SqlPresentationBitmapSurface = SqlPresentationBitmapSurface.Timeline,
)
