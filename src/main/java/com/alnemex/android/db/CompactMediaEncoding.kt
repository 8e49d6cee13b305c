package com.alnemex.android.db

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.media.MediaMetadataRetriever
import android.os.ParcelFileDescriptor
import java.io.ByteArrayOutputStream
import java.io.File

private const val compactImageMaximumEdge = 512
private const val compactImageJpegQuality = 80

private fun Bitmap.toCompactJpeg(): ByteArray? {
    if (width <= 0 || height <= 0) return null
    val scale = minOf(1f, compactImageMaximumEdge.toFloat() / maxOf(width, height))
    val scaled = if (scale < 1f) {
        Bitmap.createScaledBitmap(this, (width * scale).toInt().coerceAtLeast(1), (height * scale).toInt().coerceAtLeast(1), true)
    } else {
        this
    }
    return ByteArrayOutputStream().use { out ->
        scaled.compress(Bitmap.CompressFormat.JPEG, compactImageJpegQuality, out)
        out.toByteArray().takeIf { it.isNotEmpty() }
    }
}

/** A JPEG of at most 512 px on its longer edge, or null when the bytes do not decode. */
fun ByteArray.compactEncodedImage(): ByteArray? {
    if (isEmpty()) return null
    val bitmap = BitmapFactory.decodeByteArray(this, 0, size) ?: return null
    return bitmap.toCompactJpeg()
}

@JvmName("compactEncodedImageOf")
fun compactEncodedImage(bytes: ByteArray): ByteArray? = bytes.compactEncodedImage()

/** The video's first frame as a compact JPEG; empty when no frame can be read. */
fun ByteArray.compactVideoBytes(): ByteArray {
    if (isEmpty()) return ByteArray(0)
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(BoundedByteArrayMediaDataSource(this))
        retriever.getFrameAtTime(0L)?.toCompactJpeg() ?: ByteArray(0)
    } catch (_: RuntimeException) {
        ByteArray(0)
    } finally {
        runCatching { retriever.release() }
    }
}

@JvmName("compactVideoBytesOf")
fun compactVideoBytes(bytes: ByteArray): ByteArray = bytes.compactVideoBytes()

/** The image file as a compact JPEG, or null when it does not decode. */
internal fun File.compactImageFile(): ByteArray? =
    runCatching { BitmapFactory.decodeFile(absolutePath) }.getOrNull()?.toCompactJpeg()

/** The video file's first frame as a compact JPEG, or null when no frame can be read. */
internal fun File.compactVideoFile(): ByteArray? {
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(absolutePath)
        retriever.getFrameAtTime(0L)?.toCompactJpeg()
    } catch (_: RuntimeException) {
        null
    } finally {
        runCatching { retriever.release() }
    }
}

/** The PDF file's first page on white as a compact JPEG, or null when it cannot be rendered. */
internal fun File.compactPdfFile(): ByteArray? = runCatching {
    ParcelFileDescriptor.open(this, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
        PdfRenderer(descriptor).use { renderer ->
            if (renderer.pageCount < 1) return@runCatching null
            renderer.openPage(0).use { page ->
                val scale = minOf(1f, compactImageMaximumEdge.toFloat() / maxOf(page.width, page.height, 1))
                val bitmap = Bitmap.createBitmap(
                    (page.width * scale).toInt().coerceAtLeast(1),
                    (page.height * scale).toInt().coerceAtLeast(1),
                    Bitmap.Config.ARGB_8888,
                )
                bitmap.eraseColor(Color.WHITE)
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                bitmap.toCompactJpeg()
            }
        }
    }
}.getOrNull()
