package com.alnemex.android.db

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import java.io.ByteArrayOutputStream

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
