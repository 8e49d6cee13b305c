/*
 * Holds a bitmap together with its media kind, width, height and media and reference hashes, and
 * keeps every value out of toString.
 */
package com.alnemex.android.wallet.kns

import android.graphics.Bitmap

class WalletKnsVerifiedRenderableMedia(
    val bitmap: Bitmap,
    val kind: WalletKnsMediaKind,
    val width: Int,
    val height: Int,
    val mediaSha256: String,
    val referenceSha256: String
) {
    override fun toString(): String = "WalletKnsVerifiedRenderableMedia(value=[redacted])"
}
