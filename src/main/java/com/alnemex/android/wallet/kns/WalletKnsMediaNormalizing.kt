/*
 * Single-method contract turning source image bytes into normalized bytes for a media kind.
 */
package com.alnemex.android.wallet.kns

fun interface WalletKnsMediaNormalizing {
    fun normalize(sourceBytes: ByteArray, kind: WalletKnsMediaKind): ByteArray
}
