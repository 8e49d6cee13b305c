/*
 * Declares a sign call returning a String and a Boolean verify call, both taking hex keys.
 */
package com.alnemex.android.wallet.kns

internal interface WalletKnsMediaSigningCore {
    fun signRawUtf8(privateKeyHex: String, message: String): String
    fun verifyRawUtf8(publicKeyHex: String, message: String, signatureHex: String): Boolean
}
