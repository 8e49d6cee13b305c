/*
 * Checks a hex signature over a message against a hex public key.
 */
package com.alnemex.android.wallet.identity

fun interface WalletIdentitySignatureVerifier {
    fun verify(
        publicKeyHex: String,
        message: String,
        signatureHex: String
    ): Boolean
}
