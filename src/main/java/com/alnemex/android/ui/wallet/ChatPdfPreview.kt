/*
 * Turns a PDF, given as bytes, a local path or a content URI, into a bitmap of a page and, for
 * previews, into JPEG bytes of the first page. Each path opens a PdfRenderer over a read-only
 * descriptor and sizes an ARGB bitmap to the requested width using the page's aspect ratio. It
 * fills the bitmap white, renders the page into it, and compresses previews at quality 82. Any
 * failure is caught by runCatching and returned as null, or as 0 for the page count.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Locale

/**
 * Either test is enough. Input is trimmed and lowercased, so " Application/PDF " or "Scan.PDF"
 * both match, and null for both arguments gives false.
 */
fun isPdfAttachment(mimeType: String?, fileName: String?): Boolean {
    val normalizedMime = mimeType?.trim()?.lowercase(Locale.US).orEmpty()
    val normalizedName = fileName?.trim()?.lowercase(Locale.US).orEmpty()
    return normalizedMime == "application/pdf" || normalizedName.endsWith(".pdf")
}

internal fun renderPdfPreviewBytes(
    context: Context,
    bytes: ByteArray,
    maxWidth: Int = 720,
): ByteArray? {
    // PdfRenderer needs a seekable file, so the bytes are written to a temp file in the cache
    // directory. The finally block deletes it even when rendering throws or the early return null
    // exits.
    return runCatching {
        val temp = File.createTempFile("alnemex-pdf-preview-", ".pdf", context.cacheDir)
        try {
            temp.writeBytes(bytes)
            // This function owns the bitmap, so it recycles it after compressing. Because
            // runCatching is inline, return null here leaves the whole function, not just the
            // lambda.
            val bitmap = loadPdfPageBitmap(
                localPath = temp.absolutePath,
                pageIndex = 0,
                maxWidth = maxWidth,
            ) ?: return null
            try {
                ByteArrayOutputStream().use { output ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 82, output)
                    output.toByteArray()
                }
            } finally {
                bitmap.recycle()
            }
        } finally {
            temp.delete()
        }
    }.getOrNull()
}

internal fun renderPdfPreviewBytesFromFile(
    localPath: String,
    maxWidth: Int = 720,
): ByteArray? {
    return runCatching {
        val bitmap = loadPdfPageBitmap(
            localPath = localPath,
            pageIndex = 0,
            maxWidth = maxWidth,
        ) ?: return null
        try {
            ByteArrayOutputStream().use { output ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 82, output)
                output.toByteArray()
            }
        } finally {
            bitmap.recycle()
        }
    }.getOrNull()
}

internal fun renderPdfPreviewBytesFromUri(
    context: Context,
    uri: Uri,
    maxWidth: Int = 720,
): ByteArray? {
    return runCatching {
        // If the resolver gives a null descriptor, the whole expression is null. A document with
        // no pages returns null before any page is opened.
        context.contentResolver.openFileDescriptor(uri, "r")?.use { descriptor ->
            PdfRenderer(descriptor).use { renderer ->
                if (renderer.pageCount <= 0) return null
                renderer.openPage(0).use { page ->
                    val safeWidth = page.width.coerceAtLeast(1)
                    val safeHeight = page.height.coerceAtLeast(1)
                    // Width is at least 320, and height follows the page ratio with the same
                    // floor. A 612x792 page at 720 gives 720x931, while a 792x612 page at 320
                    // gives a height of 247, raised to 320.
                    val targetWidth = maxWidth.coerceAtLeast(320)
                    val targetHeight = ((safeHeight.toFloat() / safeWidth.toFloat()) * targetWidth)
                        .toInt()
                        .coerceAtLeast(320)
                    val bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
                    try {
                        // JPEG keeps no alpha, so the bitmap is filled white before rendering to
                        // give the page a white background.
                        bitmap.eraseColor(android.graphics.Color.WHITE)
                        page.render(
                            bitmap,
                            null,
                            null,
                            PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY,
                        )
                        ByteArrayOutputStream().use { output ->
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 82, output)
                            output.toByteArray()
                        }
                    } finally {
                        bitmap.recycle()
                    }
                }
            }
        }
    }.getOrNull()
}

internal fun loadPdfPreview(
    localPath: String,
    maxWidth: Int = 720,
): Bitmap? {
    return loadPdfPageBitmap(localPath = localPath, pageIndex = 0, maxWidth = maxWidth)
}

internal fun pdfPageCount(localPath: String): Int {
    // A missing, unreadable or malformed file counts as 0 pages instead of throwing.
    return runCatching {
        withPdfRenderer(localPath) { renderer -> renderer.pageCount }
    }.getOrDefault(0)
}

/**
 * Unlike the preview helpers, this hands the bitmap to the caller, who must recycle it. An index
 * outside the page range gives null.
 */
internal fun loadPdfPageBitmap(
    localPath: String,
    pageIndex: Int,
    maxWidth: Int = 1600,
): Bitmap? {
    return runCatching {
        withPdfRenderer(localPath) { renderer ->
            if (pageIndex !in 0 until renderer.pageCount) return null
            renderer.openPage(pageIndex).use { page ->
                val safeWidth = page.width.coerceAtLeast(1)
                val safeHeight = page.height.coerceAtLeast(1)
                val targetWidth = maxWidth.coerceAtLeast(320)
                val targetHeight = ((safeHeight.toFloat() / safeWidth.toFloat()) * targetWidth)
                    .toInt()
                    .coerceAtLeast(320)
                val bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
                bitmap.eraseColor(android.graphics.Color.WHITE)
                page.render(
                    bitmap,
                    null,
                    null,
                    PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY,
                )
                bitmap
            }
        }
    }.getOrNull()
}

private inline fun <T> withPdfRenderer(
    localPath: String,
    block: (PdfRenderer) -> T,
): T {
    // The IllegalArgumentException is not caught here; each caller wraps this function in
    // runCatching. The nested use blocks close the renderer before the descriptor.
    val file = File(localPath)
    if (!file.isFile || !file.canRead()) {
        throw IllegalArgumentException("PDF nicht lesbar.")
    }
    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
        return PdfRenderer(descriptor).use(block)
    }
}
