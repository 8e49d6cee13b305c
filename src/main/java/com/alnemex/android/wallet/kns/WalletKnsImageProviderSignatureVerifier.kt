/*
 * Checks a hex signature over a signing message against a hex public key.
 */
package com.alnemex.android.wallet.kns

interface WalletKnsImageProviderSignatureVerifier {
    fun verify(
        publicKeyHex: String,
        signingMessage: String,
        signatureHex: String,
    ): Boolean
}
