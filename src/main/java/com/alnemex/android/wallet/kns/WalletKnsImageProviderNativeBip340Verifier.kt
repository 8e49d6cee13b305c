/*
 * Checks a Schnorr signature over a UTF-8 message by calling the native core's
 * verifyRawUtf8Schnorr; any exception from that call becomes false, so callers only see accept or
 * reject.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.core.NativeAlneMexCore

object WalletKnsImageProviderNativeBip340Verifier :
    WalletKnsImageProviderSignatureVerifier {
    override fun verify(
        publicKeyHex: String,
        signingMessage: String,
        signatureHex: String
    ): Boolean =
        runCatching {
            NativeAlneMexCore.verifyRawUtf8Schnorr(
                publicKeyHex = publicKeyHex,
                message = signingMessage,
                signatureHex = signatureHex
            )
        }.getOrDefault(false)

    override fun toString(): String = "WalletKnsImageProviderNativeBip340Verifier"
}
