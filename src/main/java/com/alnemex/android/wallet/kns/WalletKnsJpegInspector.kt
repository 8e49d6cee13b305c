/*
 * Checks JPEG bytes without decoding them: size bounds, start and end markers, then a walk over
 * marker segments up to start of scan. Segments with the standard JPEG marker codes for EXIF
 * (APP1), APP13 or comments are rejected as metadata. The last frame header seen supplies the
 * returned dimensions.
 */
package com.alnemex.android.wallet.kns

internal object WalletKnsJpegInspector {
    fun inspect(bytes: ByteArray): WalletKnsJpegInfo {
        // Sizes from 16 bytes to 2 MiB are accepted. Rejecting anything else first also keeps the
        // header and trailer reads below in range.
        if (bytes.size !in 16..2_097_152) {
            failMedia(WalletKnsMediaFailure.InvalidImage)
        }
        if (bytes.unsigned(0) != 0xFF || bytes.unsigned(1) != 0xD8 || bytes.unsigned(bytes.lastIndex - 1) != 0xFF || bytes.unsigned(bytes.lastIndex) != 0xD9) {
            failMedia(WalletKnsMediaFailure.InvalidImage)
        }
        var offset = 2
        var dimensions: WalletKnsJpegInfo? = null
        // The loop stops before the last two bytes, which hold the end marker already checked.
        // Each pass expects the current byte to begin a marker.
        while (offset + 1 < bytes.size - 2) {
            if (bytes.unsigned(offset) != 0xFF) {
                failMedia(WalletKnsMediaFailure.InvalidImage)
            }
            // Skips runs of 0xFF fill bytes, so the marker is the first byte after them.
            while (offset < bytes.size && bytes.unsigned(offset) == 0xFF) {
                offset += 1
            }
            if (offset >= bytes.size) {
                failMedia(WalletKnsMediaFailure.InvalidImage)
            }
            val marker = bytes.unsigned(offset)
            offset += 1
            if (marker == 0xDA) {
                break
            }
            // Standalone markers carry no length field.
            if (marker == 0xD8 || marker == 0xD9 || marker == 0x01 || marker in 0xD0..0xD7) {
                continue
            }
            if (offset + 1 >= bytes.size) {
                failMedia(WalletKnsMediaFailure.InvalidImage)
            }
            // The length is big-endian and counts its own two bytes but not the marker, so offset
            // plus segmentLength reaches the next marker. For example, bytes 00 11 give 17.
            val segmentLength = (bytes.unsigned(offset) shl 8) or bytes.unsigned(offset + 1)
            // Rejects lengths below the two-byte field itself and any segment that would run past
            // the end of the array.
            if (segmentLength < 2 || offset > bytes.size - segmentLength) {
                failMedia(WalletKnsMediaFailure.InvalidImage)
            }
            if (marker == 0xE1 || marker == 0xED || marker == 0xFE) {
                failMedia(WalletKnsMediaFailure.MetadataPresent)
            }
            if (marker in SofMarkers) {
                // After the length come the precision byte, which must be 8, then the height and
                // width as big-endian 16-bit values at offsets 3 to 6.
                if (segmentLength < 8 || bytes.unsigned(offset + 2) != 8) {
                    failMedia(WalletKnsMediaFailure.InvalidImage)
                }
                val height = (bytes.unsigned(offset + 3) shl 8) or bytes.unsigned(offset + 4)
                val width = (bytes.unsigned(offset + 5) shl 8) or bytes.unsigned(offset + 6)
                if (width <= 0 || height <= 0) {
                    failMedia(WalletKnsMediaFailure.InvalidImage)
                }
                dimensions = WalletKnsJpegInfo(width = width, height = height)
            }
            offset += segmentLength
        }
        // If no frame header came before start of scan, the image is treated as invalid.
        return dimensions ?: failMedia(WalletKnsMediaFailure.InvalidImage)
    }

    private fun ByteArray.unsigned(index: Int): Int = this[index].toInt() and 0xFF

    private val SofMarkers: Set<Int> = setOf(
        0xC0, 0xC1, 0xC2, 0xC3, 0xC5, 0xC6, 0xC7,
        0xC9, 0xCA, 0xCB, 0xCD, 0xCE, 0xCF,
    )
}
