/*
 * Checks that image bytes hold exactly one still JPEG, PNG or WebP image by walking the
 * container's own segments or chunks, then lets the platform decoder read and re-encode them.
 * inspect runs that walk, requires the platform decoder to report the same MIME type, and reads
 * the EXIF orientation into a source description. normalize takes the source width, height and
 * orientation from plan.source rather than from the bytes. It decodes with power-of-two
 * subsampling, draws onto a white sRGB bitmap through an orientation matrix, compresses to JPEG
 * through a size-capped stream, and decodes the result again to confirm its shape. Every rejection
 * ends through failMedia with InvalidImage or MediaTooLarge.
 */
package com.alnemex.android.wallet.kns

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorSpace
import android.graphics.Matrix
import android.graphics.Paint
import android.media.ExifInterface
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.zip.CRC32

/**
 * Normalizes supported image bytes into a bounded static JPEG.
 *
 * The implementation rejects multi-image and multi-frame source containers before handing bytes to
 * the platform decoder. Decoded pixels are then drawn onto an opaque sRGB canvas with the source
 * orientation applied, scaled to the target size and encoded as JPEG within the plan's byte limit.
 */
internal class AndroidWalletKnsMediaCodec : WalletKnsMediaCodec {
    /**
     * The strict container walk runs first, so the platform decoder only sees bytes already
     * accepted as one still image. The bounds-only decode must then agree on the MIME type, so
     * bytes whose signature says PNG but which the decoder reads as something else are rejected.
     * Image count, animation and completeness are fixed values because the walk has already
     * refused anything else.
     */
    override fun inspect(sourceBytes: ByteArray): WalletKnsMediaSourceInfo {
        val containerMimeType = inspectStaticContainer(sourceBytes)
        val bounds = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
            inScaled = false
        }
        // With inJustDecodeBounds set, no pixels are allocated; if decoding fails, outWidth and
        // outHeight stay non-positive, and the next check catches that.
        BitmapFactory.decodeByteArray(sourceBytes, 0, sourceBytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 ||
            bounds.outMimeType != containerMimeType
        ) {
            failMedia(WalletKnsMediaFailure.InvalidImage)
        }
        return WalletKnsMediaSourceInfo(
            width = bounds.outWidth,
            height = bounds.outHeight,
            orientation = readOrientation(sourceBytes),
            imageCount = 1,
            isAnimated = false,
            isComplete = true,
        )
    }

    /**
     * Bitmaps live in nullable locals so the finally block can recycle whichever are still alive
     * when a failure interrupts. Each one is recycled and nulled as soon as the next stage no
     * longer needs it, so at most two exist at once.
     */
    override fun normalize(
        sourceBytes: ByteArray,
        plan: WalletKnsMediaNormalizationPlan,
    ): ByteArray {
        var sampled: Bitmap? = null
        var target: Bitmap? = null
        var encoded: Bitmap? = null
        try {
            val sampleOptions = BitmapFactory.Options().apply {
                // Subsampling keeps the decoded largest side at or above the larger target side,
                // so the later canvas draw never has to enlarge a heavily subsampled image.
                inSampleSize = sampleSizeFor(
                    width = plan.source.width,
                    height = plan.source.height,
                    maximumSide = maxOf(plan.targetWidth, plan.targetHeight),
                )
                inPreferredConfig = Bitmap.Config.ARGB_8888
                // Decoding into sRGB puts the canvas draw and the final colour-space check in one
                // space.
                inPreferredColorSpace = ColorSpace.get(ColorSpace.Named.SRGB)
                inMutable = true
                inScaled = false
            }
            sampled = BitmapFactory.decodeByteArray(
                sourceBytes,
                0,
                sourceBytes.size,
                sampleOptions,
            ) ?: failMedia(WalletKnsMediaFailure.InvalidImage)
            if (sampled.width <= 0 || sampled.height <= 0) {
                failMedia(WalletKnsMediaFailure.InvalidImage)
            }

            // hasAlpha is false and density is DENSITY_NONE, so the canvas and compress work in
            // raw pixel sizes with no density scaling.
            target = Bitmap.createBitmap(
                plan.targetWidth,
                plan.targetHeight,
                Bitmap.Config.ARGB_8888,
                false,
                ColorSpace.get(ColorSpace.Named.SRGB),
            ).apply { density = Bitmap.DENSITY_NONE }
            Canvas(target).apply {
                // Filling white first gives transparent source pixels an opaque background, since
                // JPEG carries no alpha.
                drawColor(Color.WHITE)
                drawBitmap(
                    sampled,
                    orientationMatrix(
                        orientation = plan.source.orientation,
                        sourceWidth = sampled.width,
                        sourceHeight = sampled.height,
                        targetWidth = plan.targetWidth,
                        targetHeight = plan.targetHeight,
                    ),
                    Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG),
                )
            }
            target.setHasAlpha(false)
            sampled.recycle()
            sampled = null

            // The capped stream aborts compression once the JPEG would pass
            // plan.maximumOutputByteCount, instead of buffering an unbounded result.
            val limited = BoundedByteArrayOutputStream(plan.maximumOutputByteCount)
            val rendered = target
            val compressed = runCatching {
                rendered.compress(Bitmap.CompressFormat.JPEG, JpegQuality, limited)
            }
            // A failure caused by the cap becomes MediaTooLarge; any other exception from compress
            // is rethrown unchanged.
            if (compressed.isFailure) {
                if (limited.exceeded) failMedia(WalletKnsMediaFailure.MediaTooLarge)
                throw compressed.exceptionOrNull()!!
            }
            // This is checked again after a normal return, in case compress stopped on the cap's
            // exception without letting it propagate.
            if (limited.exceeded) failMedia(WalletKnsMediaFailure.MediaTooLarge)
            if (!compressed.getOrThrow()) failMedia(WalletKnsMediaFailure.InvalidImage)
            val normalizedBytes = limited.toByteArray()
            target.recycle()
            target = null

            // Decoding the produced JPEG again confirms the output matches the plan: exact target
            // dimensions, ARGB_8888, no alpha and an sRGB colour space. Any mismatch rejects the
            // output instead of returning it.
            encoded = BitmapFactory.decodeByteArray(
                normalizedBytes,
                0,
                normalizedBytes.size,
                BitmapFactory.Options().apply {
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                    inPreferredColorSpace = ColorSpace.get(ColorSpace.Named.SRGB)
                    inMutable = true
                    inScaled = false
                },
            ) ?: failMedia(WalletKnsMediaFailure.InvalidImage)
            val colorSpace = encoded.colorSpace
            if (encoded.width != plan.targetWidth ||
                encoded.height != plan.targetHeight ||
                encoded.config != Bitmap.Config.ARGB_8888 ||
                encoded.hasAlpha() ||
                colorSpace == null ||
                !colorSpace.isSrgb
            ) {
                failMedia(WalletKnsMediaFailure.InvalidImage)
            }
            return normalizedBytes
        } finally {
            // Only what an exception left behind is recycled here, because locals nulled after
            // their normal recycle are skipped. encoded is recycled here even on success, since
            // only its bytes are returned.
            sampled?.takeUnless(Bitmap::isRecycled)?.recycle()
            target?.takeUnless(Bitmap::isRecycled)?.recycle()
            encoded?.takeUnless(Bitmap::isRecycled)?.recycle()
        }
    }

    /**
     * A missing tag reads as ORIENTATION_NORMAL through the default argument. Any exception while
     * parsing also falls back to it, so orientation never fails an inspection.
     */
    private fun readOrientation(sourceBytes: ByteArray): WalletKnsImageOrientation {
        val encoded = runCatching {
            ByteArrayInputStream(sourceBytes).use { input ->
                ExifInterface(input).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL,
                )
            }
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        return encoded.toWalletOrientation()
    }

    /**
     * Maps three corners of the sampled bitmap (top-left, top-right, bottom-left) to the target
     * points where those pixels must land, and setPolyToPoly with three pairs solves rotation,
     * flip and scale together. For Rotate90, top-left goes to (right, 0), top-right to (right,
     * bottom) and bottom-left to (0, 0). That is a clockwise quarter turn that also stretches each
     * source axis onto the target axis it now follows.
     */
    private fun orientationMatrix(
        orientation: WalletKnsImageOrientation,
        sourceWidth: Int,
        sourceHeight: Int,
        targetWidth: Int,
        targetHeight: Int,
    ): Matrix {
        val source = floatArrayOf(
            0f, 0f,
            sourceWidth.toFloat(), 0f,
            0f, sourceHeight.toFloat(),
        )
        val right = targetWidth.toFloat()
        val bottom = targetHeight.toFloat()
        val destination = when (orientation) {
            WalletKnsImageOrientation.Normal -> floatArrayOf(0f, 0f, right, 0f, 0f, bottom)
            WalletKnsImageOrientation.FlipHorizontal ->
                floatArrayOf(right, 0f, 0f, 0f, right, bottom)
            WalletKnsImageOrientation.Rotate180 ->
                floatArrayOf(right, bottom, 0f, bottom, right, 0f)
            WalletKnsImageOrientation.FlipVertical ->
                floatArrayOf(0f, bottom, right, bottom, 0f, 0f)
            WalletKnsImageOrientation.Transpose -> floatArrayOf(0f, 0f, 0f, bottom, right, 0f)
            WalletKnsImageOrientation.Rotate90 -> floatArrayOf(right, 0f, right, bottom, 0f, 0f)
            WalletKnsImageOrientation.Transverse -> floatArrayOf(right, bottom, right, 0f, 0f, bottom)
            WalletKnsImageOrientation.Rotate270 -> floatArrayOf(0f, bottom, 0f, 0f, right, bottom)
        }
        return Matrix().apply {
            // A false result means no matrix maps these points, and that is treated as an invalid
            // image.
            if (!setPolyToPoly(source, 0, destination, 0, 3)) {
                failMedia(WalletKnsMediaFailure.InvalidImage)
            }
        }
    }

    /**
     * Doubles the sample size while the next halving would still leave the largest side, rounded
     * up, at or above maximumSide. Tracing 4000 against 1000: ceil(4000/2)=2000 and
     * ceil(4000/4)=1000 both pass, ceil(4000/8)=500 fails, so the result is 4. A source already at
     * or below maximumSide stays at 1, and the Int.MAX_VALUE / 2 guard stops doubling before the
     * Int could overflow.
     */
    private fun sampleSizeFor(width: Int, height: Int, maximumSide: Int): Int {
        val largestSide = maxOf(width, height).toLong()
        var sampleSize = 1
        while (sampleSize <= Int.MAX_VALUE / 2 &&
            largestSide.divideRoundingUp(sampleSize * 2L) >= maximumSide
        ) {
            sampleSize *= 2
        }
        return sampleSize
    }

    /**
     * The walker is chosen by leading signature bytes, and each walker returns the MIME type the
     * platform decoder must then report.
     */
    private fun inspectStaticContainer(bytes: ByteArray): String = when {
        bytes.isJpeg() -> inspectJpeg(bytes)
        bytes.isPng() -> inspectPng(bytes)
        bytes.isWebP() -> inspectWebP(bytes)
        else -> failMedia(WalletKnsMediaFailure.InvalidImage)
    }

    /**
     * Walks markers from just after the start-of-image marker, skipping each segment by its length
     * field and each scan's entropy data by searching for the next real marker. A stream is
     * accepted only with exactly one frame header, at least one scan, no MPF APP2 segment, and an
     * end-of-image marker on the last byte. Running out of bytes first is invalid.
     */
    private fun inspectJpeg(bytes: ByteArray): String {
        var offset = 2
        var scanCount = 0
        var frameCount = 0
        var initializedScanDecoderSinceFrame = false
        while (offset < bytes.size) {
            // This flag is set only right after a start-of-scan header, so the search runs once
            // per scan.
            if (initializedScanDecoderSinceFrame) {
                // Skip entropy-coded scan data up to the next real marker.
                offset = bytes.nextEntropyMarker(offset)
                if (offset < 0) failMedia(WalletKnsMediaFailure.InvalidImage)
                initializedScanDecoderSinceFrame = false
            }
            if (offset >= bytes.size || bytes[offset].unsigned() != MarkerPrefix) {
                failMedia(WalletKnsMediaFailure.InvalidImage)
            }
            // Repeated marker prefixes are fill bytes before the marker code and are skipped.
            while (offset < bytes.size && bytes[offset].unsigned() == MarkerPrefix) offset++
            if (offset >= bytes.size) failMedia(WalletKnsMediaFailure.InvalidImage)
            val marker = bytes[offset].unsigned()
            offset++
            if (marker == StartOfImage || marker == 0) failMedia(WalletKnsMediaFailure.InvalidImage)
            when (marker) {
                EndOfImage -> {
                    // Trailing bytes after end-of-image, no frame header, or no scan all reject
                    // the file.
                    if (offset != bytes.size || frameCount != 1 || scanCount <= 0) {
                        failMedia(WalletKnsMediaFailure.InvalidImage)
                    }
                    return MimeJpeg
                }
                StartOfScan -> {
                    // Only the scan header is skipped here; the entropy-coded data after it is
                    // skipped at the top of the next pass.
                    offset = bytes.jpegSegmentEnd(offset)
                    scanCount += 1
                    initializedScanDecoderSinceFrame = true
                    continue
                }
            }
            if (marker in StartOfFrameMarkers) {
                frameCount += 1
                if (frameCount > 1) failMedia(WalletKnsMediaFailure.InvalidImage)
                offset = bytes.jpegSegmentEnd(offset)
                continue
            }
            if (marker == App2) {
                // The MPF identifier is checked just past the two length bytes at the start of the
                // APP2 segment.
                val segmentEnd = bytes.jpegSegmentEnd(offset)
                // An MPF segment announces additional embedded pictures.
                if (bytes.matchesAscii(offset + 2, "MPF\u0000")) {
                    failMedia(WalletKnsMediaFailure.InvalidImage)
                }
                offset = segmentEnd
                continue
            }
            // TEM (0x01) and the restart markers have no length field, so only their marker bytes
            // are consumed; every other marker is skipped as a length-prefixed segment.
            if (marker != 0x01 && marker !in 0xD0..0xD7) {
                offset = bytes.jpegSegmentEnd(offset)
            }
        }
        failMedia(WalletKnsMediaFailure.InvalidImage)
    }

    /**
     * Returns the offset of the first prefix byte of the next marker that ends entropy-coded data,
     * or -1 if the array ends first. A prefix followed by 0x00 is a stuffed data byte, and one
     * followed by a restart code stays inside the scan, so both are passed over. In FF 00 12 FF D3
     * 34 FF FF DA, the result is the offset of the first FF of the final run.
     */
    private fun ByteArray.nextEntropyMarker(from: Int): Int {
        var offset = from
        while (offset < size) {
            if (this[offset].unsigned() != MarkerPrefix) {
                offset++
                continue
            }
            var markerOffset = offset
            while (markerOffset < size && this[markerOffset].unsigned() == MarkerPrefix) {
                markerOffset++
            }
            if (markerOffset >= size) return -1
            val marker = this[markerOffset].unsigned()
            if (marker != 0 && marker !in 0xD0..0xD7) return offset
            offset = markerOffset + 1
        }
        return -1
    }

    /**
     * Reads the big-endian segment length, which counts its own two bytes, and returns the offset
     * just past the segment; 0x0010 read at offset 10 gives 26. Lengths under 2, or segments
     * ending past the array, are invalid. The bound compares against size - length, so no sum is
     * formed.
     */
    private fun ByteArray.jpegSegmentEnd(lengthOffset: Int): Int {
        if (lengthOffset + 1 >= size) failMedia(WalletKnsMediaFailure.InvalidImage)
        val length = (this[lengthOffset].unsigned() shl 8) or this[lengthOffset + 1].unsigned()
        if (length < 2 || lengthOffset > size - length) failMedia(WalletKnsMediaFailure.InvalidImage)
        return lengthOffset + length
    }

    /**
     * Walks chunks after the signature, each laid out as a 4-byte length, 4-byte type, data and
     * 4-byte CRC, so 12 bytes is the smallest chunk. Every CRC is verified over type plus data.
     * IHDR must be the sole first chunk with 13 data bytes, and APNG animation chunks are refused.
     * IEND must be empty, final and preceded by at least one IDAT. Other chunk types pass
     * unchecked.
     */
    private fun inspectPng(bytes: ByteArray): String {
        var offset = PngSignature.size
        var headerCount = 0
        var imageDataCount = 0
        var chunkCount = 0
        while (offset < bytes.size) {
            if (offset > bytes.size - 12) failMedia(WalletKnsMediaFailure.InvalidImage)
            val length = bytes.readBigEndianUInt32(offset)
            // The length is read unsigned into a Long, so values above Int.MAX_VALUE are refused
            // before any Int arithmetic, and nextOffset is computed as a Long.
            if (length > Int.MAX_VALUE.toLong()) failMedia(WalletKnsMediaFailure.InvalidImage)
            val type = bytes.ascii(offset + 4, 4)
            val dataOffset = offset + 8
            val nextOffset = dataOffset + length + 4L
            if (nextOffset > bytes.size) failMedia(WalletKnsMediaFailure.InvalidImage)
            val expectedCrc = bytes.readBigEndianUInt32(dataOffset + length.toInt())
            val checksum = CRC32().apply { update(bytes, offset + 4, length.toInt() + 4) }
            if (checksum.value != expectedCrc) failMedia(WalletKnsMediaFailure.InvalidImage)
            chunkCount += 1
            when (type) {
                "IHDR" -> {
                    headerCount += 1
                    if (chunkCount != 1 || headerCount != 1 || length != 13L) {
                        failMedia(WalletKnsMediaFailure.InvalidImage)
                    }
                }
                "acTL", "fcTL", "fdAT" -> failMedia(WalletKnsMediaFailure.InvalidImage)
                "IDAT" -> imageDataCount += 1
                "IEND" -> {
                    if (length != 0L || headerCount != 1 || imageDataCount <= 0 ||
                        nextOffset != bytes.size.toLong()
                    ) {
                        failMedia(WalletKnsMediaFailure.InvalidImage)
                    }
                    return MimePng
                }
            }
            offset = nextOffset.toInt()
        }
        failMedia(WalletKnsMediaFailure.InvalidImage)
    }

    /**
     * Requires the RIFF size field plus its 8-byte header to equal the array size exactly, then
     * walks chunks from offset 12 with little-endian lengths. ANIM and ANMF chunks, or a VP8X
     * whose first flags byte has the animation bit set, are refused. Exactly one VP8 or VP8L
     * bitstream chunk must be present, and the walk must end on the last byte.
     */
    private fun inspectWebP(bytes: ByteArray): String {
        if (bytes.size < 20 || bytes.readLittleEndianUInt32(4) + 8L != bytes.size.toLong()) {
            failMedia(WalletKnsMediaFailure.InvalidImage)
        }
        var offset = 12
        var staticImageChunkCount = 0
        while (offset < bytes.size) {
            if (offset > bytes.size - 8) failMedia(WalletKnsMediaFailure.InvalidImage)
            val type = bytes.ascii(offset, 4)
            // The length is an unsigned Long, so the padded sum below stays out of Int arithmetic;
            // a length of 5 moves the next chunk 8 + 6 = 14 bytes on.
            val length = bytes.readLittleEndianUInt32(offset + 4)
            // Chunk payloads are padded to an even length.
            val nextOffset = offset + 8 + ((length and 1L) + length)
            if (nextOffset > bytes.size) failMedia(WalletKnsMediaFailure.InvalidImage)
            when (type) {
                "ANIM", "ANMF" -> failMedia(WalletKnsMediaFailure.InvalidImage)
                "VP8X" -> {
                    // length < 1 is tested first, so the flags byte is read only when the chunk
                    // has one.
                    if (length < 1L || bytes[offset + 8].unsigned() and WebPAnimationFlag != 0) {
                        failMedia(WalletKnsMediaFailure.InvalidImage)
                    }
                }
                "VP8 ", "VP8L" -> staticImageChunkCount += 1
            }
            offset = nextOffset.toInt()
        }
        if (offset != bytes.size || staticImageChunkCount != 1) {
            failMedia(WalletKnsMediaFailure.InvalidImage)
        }
        return MimeWebP
    }

    /**
     * Buffers compressor output up to maximumByteCount. On the first write that would pass the
     * limit, it sets exceeded and throws OutputLimitExceededException without writing any of that
     * data. The initial buffer is the smaller of the limit and 65536, so a large limit does not
     * allocate up front.
     */
    private class BoundedByteArrayOutputStream(
        private val maximumByteCount: Int,
    ) : OutputStream() {
        private val output = ByteArrayOutputStream(minOf(maximumByteCount, 65536))
        /**
         * Once set, this stays true, letting normalize tell a cap failure apart from other
         * compress errors after the exception has passed.
         */
        var exceeded = false
            private set

        override fun write(value: Int) {
            requireCapacity(1)
            output.write(value)
        }

        override fun write(bytes: ByteArray, offset: Int, length: Int) {
            // The range check is written as offset > bytes.size - length, so a large offset plus
            // length cannot overflow past it.
            if (offset < 0 || length < 0 || offset > bytes.size - length) {
                throw IndexOutOfBoundsException()
            }
            requireCapacity(length)
            output.write(bytes, offset, length)
        }

        fun toByteArray(): ByteArray = output.toByteArray()

        private fun requireCapacity(additionalBytes: Int) {
            // Compares against the remaining room rather than adding to size(), so a huge length
            // cannot overflow. With a limit of 100 and 98 bytes written, a 3-byte write is
            // refused.
            if (additionalBytes > maximumByteCount - output.size()) {
                exceeded = true
                throw OutputLimitExceededException()
            }
        }
    }

    private class OutputLimitExceededException : RuntimeException()

    private companion object {
        const val MimeJpeg = "image/jpeg"
        const val MimePng = "image/png"
        const val MimeWebP = "image/webp"

        const val JpegQuality = 86

        /**
         * These are the JPEG frame-header marker codes. 0xC4, 0xC8 and 0xCC fall in the same range
         * but are not frame headers, so they are left out and skipped as ordinary segments.
         */
        val StartOfFrameMarkers = setOf(
            0xC0, 0xC1, 0xC2, 0xC3, 0xC5, 0xC6, 0xC7,
            0xC9, 0xCA, 0xCB, 0xCD, 0xCE, 0xCF,
        )

        val PngSignature = AndroidPngSignature

        const val MarkerPrefix = 0xFF
        const val StartOfImage = 0xD8
        const val StartOfScan = 0xDA
        const val EndOfImage = 0xD9
        const val App2 = 0xE2
        const val WebPAnimationFlag = 0x2
    }
}

/**
 * Byte is signed in Kotlin, so masking yields 0 to 255 for comparison with marker codes.
 */
private fun Byte.unsigned(): Int = toInt() and 0xFF

/**
 * Ceiling division for positive values: 4000 by 8 gives 4007 / 8 = 500, and 3001 by 2 gives 1501.
 */
private fun Long.divideRoundingUp(divisor: Long): Long = (this + divisor - 1L) / divisor

/**
 * Returns false, rather than throwing, when the text would run past either end of the array.
 */
private fun ByteArray.matchesAscii(offset: Int, text: String): Boolean =
    offset >= 0 && offset <= size - text.length && text.indices.all { this[offset + it] == text[it].code.toByte() }

private fun ByteArray.ascii(offset: Int, length: Int): String = String(this, offset, length, Charsets.US_ASCII)

/**
 * Folds four bytes, most significant first, into a Long, so values up to 0xFFFFFFFF stay positive.
 */
private fun ByteArray.readBigEndianUInt32(offset: Int): Long =
    (0 until 4).fold(0L) { value, index -> (value shl 8) or this[offset + index].unsigned().toLong() }

/**
 * Folds from index 3 down to 0, so the last byte becomes most significant, which gives
 * little-endian order.
 */
private fun ByteArray.readLittleEndianUInt32(offset: Int): Long =
    (3 downTo 0).fold(0L) { value, index -> (value shl 8) or this[offset + index].unsigned().toLong() }

/**
 * Only the two start-of-image bytes are checked here; inspectJpeg validates everything after them.
 */
private fun ByteArray.isJpeg(): Boolean = size >= 4 && this[0].unsigned() == 0xFF && this[1].unsigned() == 0xD8

/**
 * The array must be longer than the signature, so the chunk walk has bytes to start on.
 */
private fun ByteArray.isPng(): Boolean =
    size > AndroidPngSignature.size && AndroidPngSignature.indices.all { this[it] == AndroidPngSignature[it] }

/**
 * Checks only the RIFF tag and the WEBP form type; inspectWebP checks the declared size.
 */
private fun ByteArray.isWebP(): Boolean = size >= 12 && matchesAscii(0, "RIFF") && matchesAscii(8, "WEBP")

/** EXIF orientation codes 2 to 8; any other value, undefined included, reads as Normal. */
private fun Int.toWalletOrientation(): WalletKnsImageOrientation = when (this) {
    ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> WalletKnsImageOrientation.FlipHorizontal
    ExifInterface.ORIENTATION_ROTATE_180 -> WalletKnsImageOrientation.Rotate180
    ExifInterface.ORIENTATION_FLIP_VERTICAL -> WalletKnsImageOrientation.FlipVertical
    ExifInterface.ORIENTATION_TRANSPOSE -> WalletKnsImageOrientation.Transpose
    ExifInterface.ORIENTATION_ROTATE_90 -> WalletKnsImageOrientation.Rotate90
    ExifInterface.ORIENTATION_TRANSVERSE -> WalletKnsImageOrientation.Transverse
    ExifInterface.ORIENTATION_ROTATE_270 -> WalletKnsImageOrientation.Rotate270
    else -> WalletKnsImageOrientation.Normal
}
