/*
 * Round-trips a payment URI through createQrBitmap and the ZXing QR reader, checking that the
 * generated code is square and encodes the exact string, query included.
 */
package com.alnemex.android.ui.wallet

import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QrBitmapTest {
    @Test
    fun paymentUriQrIsSquareAndDecodesBack() {
        val uri = "kaspa:qypq0aylk8lhhvu7ymq3u3xq9r5f6rd6eppdz4clw2rdzgh2sxmuxmgk3uxv3ar?amount=1.25"
        val bitmap = createQrBitmap(uri, 300)!!
        assertEquals(bitmap.width, bitmap.height)
        val pixels = IntArray(bitmap.width * bitmap.height)
        // Copies the pixels row by row with a stride of the bitmap width, the layout
        // RGBLuminanceSource reads.
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        assertEquals(uri, QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text)
    }
}
