/*
 * Loads one PDF page as a bitmap through the shared loader with a fixed 1500 argument.
 */
package com.alnemex.android.ui.wallet

import android.graphics.Bitmap

internal fun loadPdfPageImage(localPath: String, pageIndex: Int): Bitmap? =
    loadPdfPageBitmap(localPath, pageIndex, 1500)
