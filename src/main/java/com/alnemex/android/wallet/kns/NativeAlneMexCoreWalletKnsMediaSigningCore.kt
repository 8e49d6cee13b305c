/*
 * Signs and verifies UTF-8 messages by passing the key, message and signature hex straight to
 * NativeAlneMexCore's Schnorr functions; as a stateless object, one instance serves every caller.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.core.NativeAlneMexCore

/**
 * Same native Schnorr calls as NativeAlneMexCoreWalletKnsSigningCore, but needs no fee policy.
 */
object NativeAlneMexCoreWalletKnsMediaSigningCore : WalletKnsMediaSigningCore {
    override fun signRawUtf8(privateKeyHex: String, message: String): String =
        NativeAlneMexCore.signRawUtf8Schnorr(privateKeyHex, message)

    override fun verifyRawUtf8(publicKeyHex: String, message: String, signatureHex: String): Boolean =
        NativeAlneMexCore.verifyRawUtf8Schnorr(publicKeyHex, message, signatureHex)
}
