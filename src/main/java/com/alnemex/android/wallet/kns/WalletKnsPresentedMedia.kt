/*
 * Decoded bitmap with its media kind, pixel width and height, and SHA-256 hashes of the media and
 * its reference. toString is redacted.
 */
package com.alnemex.android.wallet.kns

import android.graphics.Bitmap

class WalletKnsPresentedMedia(
    val bitmap: Bitmap,
    val kind: WalletKnsMediaKind,
    val width: Int,
    val height: Int,
    val mediaSha256: String,
    val referenceSha256: String
) {
    override fun toString(): String = "WalletKnsPresentedMedia(value=[redacted])"
}
