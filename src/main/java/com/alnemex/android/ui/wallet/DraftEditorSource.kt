/*
 * One loaded page bitmap, possibly null, plus the source's page count.
 */
package com.alnemex.android.ui.wallet

import android.graphics.Bitmap

internal data class DraftEditorSource(
    val bitmap: Bitmap?,
    val pageCount: Int,
)
