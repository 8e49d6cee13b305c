/*
 * Body crypto provider in which each of the three operations throws IllegalStateException, so any
 * encrypt or decrypt call routed through it fails with that exception and never returns ciphertext
 * or plaintext.
 */
package com.alnemex.android.protocol

object AlneMexGroupsV2UnavailableBodyCryptoProvider : AlneMexGroupsV2BodyCryptoProvider {
    override suspend fun encryptPlaintextBody(
        plaintext: String,
        context: AlneMexGroupsV2BodyCryptoContext
    ): AlneMexGroupsV2BodyCiphertext {
        throw IllegalStateException("Groups v2 body crypto provider is not configured.")
    }

    override suspend fun encryptMessageBody(
        body: AlneMexGroupsV2MessageBody,
        context: AlneMexGroupsV2BodyCryptoContext
    ): AlneMexGroupsV2BodyCiphertext {
        throw IllegalStateException("Groups v2 body crypto provider is not configured.")
    }

    override suspend fun decryptBody(
        ciphertext: AlneMexGroupsV2BodyCiphertext,
        context: AlneMexGroupsV2BodyCryptoContext
    ): String {
        throw IllegalStateException("Groups v2 body crypto provider is not configured.")
    }
}
