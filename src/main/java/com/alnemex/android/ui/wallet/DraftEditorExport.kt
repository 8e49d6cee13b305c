/*
 * Produces an edited copy of a composer draft as a new cache file. exportDraftEditCopy loads each
 * page through loadDraftEditorSource and hands it to renderDraftEditorPage, which paints that
 * page's marks and emojis and applies the crop. Images become one compressed bitmap, while PDFs
 * collect every rendered page into a PdfDocument. Any failure deletes the partial file and
 * rethrows.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.pdf.PdfDocument
import java.io.File
import java.util.Locale

/**
 * Pairs an output file with its MIME type.
 */
internal data class DraftEditorExport(
    val file: File,
    val mimeType: String,
)

/**
 * Writes the draft with the document's strokes and emojis drawn in and its crop applied, at the
 * editor's own resolution, into the cache folder that the draft runtime owns: an image stays an
 * image (PNG stays PNG, else JPEG), a PDF gets every page. Throws when a page cannot be read.
 */
internal fun exportDraftEditCopy(
    context: Context,
    draft: ChatComposerAttachmentDraft,
    document: DraftEditorDocument,
): DraftEditorExport {
    val pdf = draft.kind == ChatComposerAttachmentDraftKind.Pdf
    /**
     * Trimmed and lowercased so a hint like " Image/PNG " still selects PNG.
     */
    val mime = draft.preparationHint.mimeType.trim().lowercase(Locale.US)
    /**
     * The PDF kind wins over the MIME hint; any image MIME other than PNG becomes JPEG at quality
     * 92.
     */
    val plan = when {
        pdf -> DraftEditorImageExportPlan("pdf", "application/pdf", 100)
        mime == "image/png" -> DraftEditorImageExportPlan("png", "image/png", 100)
        else -> DraftEditorImageExportPlan("jpg", "image/jpeg", 92)
    }
    val directory = File(context.cacheDir, "alnemex-composer-edits").apply { mkdirs() }
    /**
     * The draft id plus the current millis keeps repeated exports of one draft from overwriting
     * each other.
     */
    val file = File(directory, "${draft.id}-${System.currentTimeMillis()}.${plan.extension}")
    fun page(index: Int): Pair<Bitmap, Int> {
        val source = loadDraftEditorSource(context, draft.effectiveUri, draft.kind, 1800, index)
        // checkNotNull turns a page that loads without a bitmap into an IllegalStateException.
        return renderDraftEditorPage(checkNotNull(source.bitmap), document, index) to source.pageCount
    }
    /**
     * onFailure deletes the file, then getOrThrow rethrows the original exception to the caller.
     */
    runCatching {
        if (pdf) {
            val output = PdfDocument()
            try {
                var index = 0
                // The do-while renders page 0 even if the source reports zero pages; the bound is
                // re-read from each page's load.
                do {
                    val (bitmap, pageCount) = page(index)
                    val pdfPage = output.startPage(PdfDocument.PageInfo.Builder(bitmap.width, bitmap.height, index + 1).create())
                    pdfPage.canvas.drawBitmap(bitmap, 0f, 0f, null)
                    output.finishPage(pdfPage)
                } while (++index < pageCount)
                file.outputStream().use(output::writeTo)
            } finally {
                output.close()
            }
        } else {
            val format = if (plan.extension == "png") Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
            // check turns a false return from compress into an exception, so runCatching still
            // cleans up the file.
            file.outputStream().use { check(page(0).first.compress(format, plan.compressionQuality, it)) }
        }
    }.onFailure { file.delete() }.getOrThrow()
    return DraftEditorExport(file, plan.mimeType)
}

/** The page's marks and emojis drawn onto a copy of bitmap, then cut to the document's crop. */
private fun renderDraftEditorPage(bitmap: Bitmap, document: DraftEditorDocument, pageIndex: Int): Bitmap {
    // A mutable ARGB_8888 copy, since Canvas needs a mutable bitmap; the input bitmap stays
    // unchanged.
    val output = bitmap.copy(Bitmap.Config.ARGB_8888, true)
    val canvas = Canvas(output)
    val width = output.width.toFloat()
    val height = output.height.toFloat()
    document.marks.filter { it.pageIndex == pageIndex && it.points.isNotEmpty() }.forEach { mark ->
        val path = Path().apply {
            moveTo(mark.points.first().x * width, mark.points.first().y * height)
            // lineTo also visits the first point, so a one-point mark draws a round-capped dot.
            mark.points.forEach { lineTo(it.x * width, it.y * height) }
        }
        canvas.drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            strokeWidth = mark.strokeWidth
            color = mark.color.toInt()
            // Scales the colour's own alpha: 255 at opacity 0.4 gives 102.
            alpha = (alpha * mark.opacity.coerceIn(0f, 1f)).toInt()
        })
    }
    val emojiPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    document.emojis.filter { it.pageIndex == pageIndex }.forEach { emoji ->
        emojiPaint.textSize = minOf(width, height) * 0.12f * emoji.scale.draftEditorNormalizedEmojiScale()
        canvas.save()
        canvas.translate(emoji.x * width, emoji.y * height)
        canvas.rotate(emoji.rotation)
        // Ascent is negative, so this baseline centres the glyph vertically on the emoji's point.
        canvas.drawText(emoji.value, 0f, -(emojiPaint.ascent() + emojiPaint.descent()) / 2f, emojiPaint)
        canvas.restore()
    }
    val crop = document.crop.normalized()
    if (crop == DraftNormalizedCrop.Full) return output
    // A normalized crop of left 0.1, top 0.2, right 0.6, bottom 0.7 on 1000x800 cuts 500x400 from
    // (100, 160); coerceIn keeps each side at least 1 px and inside the bitmap.
    val left = (crop.left * width).toInt()
    val top = (crop.top * height).toInt()
    return Bitmap.createBitmap(
        output,
        left,
        top,
        ((crop.right * width).toInt() - left).coerceIn(1, output.width - left),
        ((crop.bottom * height).toInt() - top).coerceIn(1, output.height - top),
    )
}
