/*
 * Checks a hex signature over a raw message against a hex public key.
 */
package com.alnemex.android.protocol

interface DirectInviteRawUtf8Verifier {
    fun verify(publicKeyHex: String, message: String, signatureHex: String): Boolean
}
