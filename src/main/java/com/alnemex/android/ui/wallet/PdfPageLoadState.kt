/*
 * Models a PDF page load as loading, ready with its bitmap, or failed; visible only within this
 * file.
 */
package com.alnemex.android.ui.wallet

import android.graphics.Bitmap

private sealed interface PdfPageLoadState {
    data object Loading : PdfPageLoadState

    data class Ready(
        val bitmap: Bitmap,
    ) : PdfPageLoadState

    data object Failed : PdfPageLoadState
}
