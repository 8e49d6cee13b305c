/*
 * Decodes image bytes, checking them against expected dimensions and a maximum side length.
 */
package com.alnemex.android.wallet.kns

interface WalletKnsMediaContentVerifier {
    fun verify(
        data: ByteArray,
        expectedWidth: Int,
        expectedHeight: Int,
        maximumSidePixels: Int,
    ): WalletKnsMediaDecodedImage
}
