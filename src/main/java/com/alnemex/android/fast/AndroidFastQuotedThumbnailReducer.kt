/*
 * Shrinks a Base64-encoded image into a Base64 JPEG thumbnail whose decoded bytes fit a budget.
 * reduce rejects empty, oversized or undecodable input. encodeWithinBudget then tries each long
 * edge from largest to smallest and, at each edge, each JPEG quality from highest to lowest,
 * returning the first encoding that fits. Scaled copies are recycled when replaced or when the
 * search ends, and reduce recycles the decoded source.
 */
package com.alnemex.android.fast

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.util.Base64
import kotlin.math.roundToInt

object AndroidFastQuotedThumbnailReducer {
    /**
     * The edges run from largest to smallest, so at most 7 sizes times 6 qualities gives 42 encode
     * attempts before null.
     */
    private val thumbnailLongEdgesPx = intArrayOf(112, 96, 80, 64, 48, 40, 32)
    private val thumbnailJpegQualities = intArrayOf(62, 52, 42, 34, 26, 20)

    fun reduce(encoded: String, maximumDecodedBytes: Int): String? {
        if (maximumDecodedBytes <= 0) return null
        val trimmed = encoded.trim()
        if (trimmed.isEmpty() || trimmed.length > 32_768) return null

        // Malformed Base64 becomes null through runCatching, and decoded images over 24,576 bytes
        // are refused before BitmapFactory sees them.
        val decoded = runCatching { Base64.getDecoder().decode(trimmed) }
            .getOrNull()
            ?.takeIf { it.isNotEmpty() && it.size <= 24_576 }
            ?: return null
        val bitmap = BitmapFactory.decodeByteArray(decoded, 0, decoded.size) ?: return null
        return try {
            encodeWithinBudget(bitmap, maximumDecodedBytes)?.let { thumbnail ->
                Base64.getEncoder().encodeToString(thumbnail)
            }
        } finally {
            bitmap.recycle()
        }
    }

    // Steps down through smaller long edges and lower JPEG qualities until the encoding fits maximumBytes.
    private fun encodeWithinBudget(source: Bitmap, maximumBytes: Int): ByteArray? {
        var current = source
        var owned = false
        try {
            thumbnailLongEdgesPx.forEach { longEdge ->
                val candidate = scaleToLongEdge(current, longEdge)
                // Each edge scales the previous, already-shrunk bitmap. An identical return means
                // no scaling happened, so ownership stays as it is.
                if (candidate !== current) {
                    if (owned) current.recycle()
                    current = candidate
                    owned = true
                }
                thumbnailJpegQualities.forEach { quality ->
                    val encoded = ByteArrayOutputStream().use { output ->
                        if (!current.compress(Bitmap.CompressFormat.JPEG, quality, output)) {
                            // A failed compress yields an empty array, which the size check below
                            // treats as a miss.
                            return@use ByteArray(0)
                        }
                        output.toByteArray()
                    }
                    if (encoded.isNotEmpty() && encoded.size <= maximumBytes) {
                        return encoded
                    }
                }
            }
            return null
        } finally {
            if (owned) current.recycle()
        }
    }

    private fun scaleToLongEdge(source: Bitmap, maximumLongEdge: Int): Bitmap {
        val sourceLongEdge = maxOf(source.width, source.height)
        if (sourceLongEdge <= maximumLongEdge) return source
        // For a 400x300 source and edge 112, the scale is 0.28, giving 112x84.
        val scale = maximumLongEdge.toFloat() / sourceLongEdge.toFloat()
        return Bitmap.createScaledBitmap(
            source,
            (source.width * scale).roundToInt().coerceAtLeast(1),
            (source.height * scale).roundToInt().coerceAtLeast(1),
            true,
        )
    }
}
