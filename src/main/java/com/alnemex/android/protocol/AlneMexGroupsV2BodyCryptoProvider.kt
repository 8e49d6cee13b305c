/*
 * Suspending contract for sealing group bodies, taken from a message or a raw string, and for
 * opening them again; each call takes a context along with the body.
 */
package com.alnemex.android.protocol

interface AlneMexGroupsV2BodyCryptoProvider {
    suspend fun encryptMessageBody(
        body: AlneMexGroupsV2MessageBody,
        context: AlneMexGroupsV2BodyCryptoContext
    ): AlneMexGroupsV2BodyCiphertext

    suspend fun encryptPlaintextBody(
        plaintext: String,
        context: AlneMexGroupsV2BodyCryptoContext
    ): AlneMexGroupsV2BodyCiphertext

    suspend fun decryptBody(
        ciphertext: AlneMexGroupsV2BodyCiphertext,
        context: AlneMexGroupsV2BodyCryptoContext
    ): String
}
