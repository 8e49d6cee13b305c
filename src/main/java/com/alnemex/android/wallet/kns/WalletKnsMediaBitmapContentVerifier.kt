package com.alnemex.android.wallet.kns

import android.graphics.BitmapFactory

/**
 * Reads the bounds first, so an image larger than the per-side limit or of other dimensions than
 * expected is refused before any pixel memory is allocated; then decodes it.
 */
object WalletKnsMediaBitmapContentVerifier : WalletKnsMediaContentVerifier {
    override fun verify(
        data: ByteArray,
        expectedWidth: Int,
        expectedHeight: Int,
        maximumSidePixels: Int,
    ): WalletKnsMediaDecodedImage {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 ||
            bounds.outWidth > maximumSidePixels || bounds.outHeight > maximumSidePixels
        ) {
            downloadFail(WalletKnsMediaDownloadFailure.InvalidImage)
        }
        if (bounds.outWidth != expectedWidth || bounds.outHeight != expectedHeight) {
            downloadFail(WalletKnsMediaDownloadFailure.ContentMismatch)
        }
        val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
            ?: downloadFail(WalletKnsMediaDownloadFailure.InvalidImage)
        return WalletKnsMediaDecodedImage(bitmap, bitmap.width, bitmap.height)
    }
}
