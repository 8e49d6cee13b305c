/*
 * Builds the bitmap the draft editor paints on, picking the path by draft kind. Images take a
 * bounds-only pass, a power-of-two subsampled decode, then an exact downscale, while PDFs render a
 * single page through PdfRenderer. Any exception, such as a missing file descriptor, ends in an
 * empty source with page count 0.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import androidx.compose.runtime.MutableState
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri

/**
 * Reads currentPage once at call time, so showing another page needs another call.
 */
private fun loadEditorSource(
    context: Context,
    draft: ChatComposerAttachmentDraft,
    currentPage: MutableState<Int>,
): DraftEditorSource {
    return loadDraftEditorSource(
        context = context.applicationContext,
        uri = draft.effectiveUri,
        kind = draft.kind,
        maxDimensionPx = 1800,
        pdfPageIndex = currentPage.value,
    )
}

/**
 * The editable picture of a draft: an image decoded to at most maxDimensionPx on its longer edge,
 * or the requested PDF page rendered on white at that width, with the PDF's page count. Other kinds
 * and unreadable sources give no bitmap.
 */
internal fun loadDraftEditorSource(
    context: Context,
    uri: Uri,
    kind: ChatComposerAttachmentDraftKind,
    maxDimensionPx: Int,
    pdfPageIndex: Int,
): DraftEditorSource = runCatching {
    when (kind) {
        ChatComposerAttachmentDraftKind.Image -> {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // Bounds-only pass: no bitmap comes back, only outWidth and outHeight. The stream is
            // used up, so the real decode opens a new one.
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            var sample = 1
            // Doubles sample while one more halving still leaves the longer edge at or above the
            // bound: 4000x3000 gives 4000/2 = 2000 ≥ 1800, then 4000/4 = 1000 < 1800, so sample is
            // 2.
            while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxDimensionPx) sample *= 2
            val decoded = context.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
            }
            // The 1 in maxOf avoids division by zero, and minOf never enlarges the image. The
            // 2000x1500 subsample gets 1800/2000 = 0.9 and becomes 1800x1350.
            val scale = decoded?.let { minOf(1f, maxDimensionPx.toFloat() / maxOf(it.width, it.height, 1)) } ?: 1f
            val bitmap = if (decoded != null && scale < 1f) {
                Bitmap.createScaledBitmap(
                    decoded,
                    (decoded.width * scale).toInt().coerceAtLeast(1),
                    (decoded.height * scale).toInt().coerceAtLeast(1),
                    true,
                )
            } else {
                decoded
            }
            DraftEditorSource(bitmap, if (bitmap == null) 0 else 1)
        }
        ChatComposerAttachmentDraftKind.Pdf -> context.contentResolver.openFileDescriptor(uri, "r")!!.use { descriptor ->
            PdfRenderer(descriptor).use { renderer ->
                val pageCount = renderer.pageCount
                // An out-of-range page index yields no bitmap but still reports the real page
                // count.
                if (pdfPageIndex !in 0 until pageCount) return@use DraftEditorSource(null, pageCount)
                renderer.openPage(pdfPageIndex).use { page ->
                    val height = (page.height.toFloat() / page.width.coerceAtLeast(1) * maxDimensionPx).toInt().coerceAtLeast(1)
                    // Width is always maxDimensionPx and height keeps the page's aspect ratio: a
                    // 612x792 page gives 792/612*1800 = 2329.
                    val bitmap = Bitmap.createBitmap(maxDimensionPx, height, Bitmap.Config.ARGB_8888)
                    // A new ARGB_8888 bitmap starts transparent, so it is filled white before the
                    // page is rendered onto it.
                    bitmap.eraseColor(Color.WHITE)
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    DraftEditorSource(bitmap, pageCount)
                }
            }
        }
        else -> DraftEditorSource(null, 0)
    }
}.getOrElse { DraftEditorSource(null, 0) }
