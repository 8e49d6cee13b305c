package com.alnemex.android.wallet.kns

import android.graphics.Bitmap

/** A decoded, verified image; the caller owns [bitmap] and recycles it when it drops it. */
class WalletKnsMediaDecodedImage(
    val bitmap: Bitmap,
    val width: Int,
    val height: Int,
) {
    override fun toString(): String = "WalletKnsMediaDecodedImage(width=$width, height=$height)"
}
