package com.alnemex.android.ui.wallet

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream

/**
 * A bounded JPEG preview of an image, the first frame of a video or the first page of a PDF, or
 * null for other files and for anything that cannot be decoded.
 */
internal fun chatMediaPreviewBytesFromLocalFile(
    fileName: String,
    mimeType: String,
    file: File,
): ByteArray? = runCatching {
    when {
        isChatVideoAttachment(mimeType, fileName) -> MediaMetadataRetriever().let { retriever ->
            try {
                retriever.setDataSource(file.absolutePath)
                retriever.getFrameAtTime(0L)?.let(::chatMediaPreviewJpegBytes)
            } finally {
                retriever.release()
            }
        }
        mimeType.startsWith("image/", ignoreCase = true) ->
            decodeChatMediaPreviewBitmap { file.inputStream() }?.let(::chatMediaPreviewJpegBytes)
        isPdfAttachment(mimeType, fileName) ->
            renderPdfPreviewBytesFromFile(file.absolutePath, chatMediaUploadPreviewMaximumDimensionPx)
        else -> null
    }
}.getOrNull()

// Decodes with a power-of-two sample size so the longer side lands near the preview bound.
internal fun decodeChatMediaPreviewBitmap(open: () -> InputStream?): Bitmap? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    open()?.use { BitmapFactory.decodeStream(it, null, bounds); Unit } ?: return null
    var sampleSize = 1
    while (maxOf(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= chatMediaUploadPreviewMaximumDimensionPx) {
        sampleSize *= 2
    }
    val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
    return open()?.use { BitmapFactory.decodeStream(it, null, options) }
}

// Scales down to the preview bound and lowers the JPEG quality until the bytes fit the limit.
internal fun chatMediaPreviewJpegBytes(source: Bitmap): ByteArray? {
    val longest = maxOf(source.width, source.height).coerceAtLeast(1)
    val scale = minOf(1f, chatMediaUploadPreviewMaximumDimensionPx.toFloat() / longest)
    val bitmap = if (scale < 1f) {
        Bitmap.createScaledBitmap(
            source,
            (source.width * scale).toInt().coerceAtLeast(1),
            (source.height * scale).toInt().coerceAtLeast(1),
            true,
        )
    } else {
        source
    }
    var quality = 85
    while (quality >= 40) {
        val bytes = ByteArrayOutputStream().use { output ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)
            output.toByteArray()
        }
        if (bytes.size <= chatMediaUploadPreviewMaximumBytes) return bytes
        quality -= 15
    }
    return null
}
