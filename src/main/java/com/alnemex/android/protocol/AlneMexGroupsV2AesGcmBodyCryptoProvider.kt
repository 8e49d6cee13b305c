/*
 * Encrypts and decrypts group message bodies with AES-GCM under an epoch key resolved from the
 * context. Both directions get key bytes through requireKey, bind the context's AAD bytes to the
 * 128-bit tag, and use a 12-byte nonce. Encryption packs the nonce and the sealed bytes into one
 * Base64url string, and decryption splits that string back apart, so the two methods must agree on
 * this layout.
 */
package com.alnemex.android.protocol

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class AlneMexGroupsV2AesGcmBodyCryptoProvider(
    private val keyResolver: suspend (AlneMexGroupsV2BodyCryptoContext) -> AlneMexGroupsV2EpochKey?,
    private val nonceGenerator: () -> ByteArray = {
        ByteArray(12).also { bytes ->
            SecureRandom().nextBytes(bytes)
        }
    }
) : AlneMexGroupsV2BodyCryptoProvider {
    override suspend fun encryptMessageBody(
        body: AlneMexGroupsV2MessageBody,
        context: AlneMexGroupsV2BodyCryptoContext
    ): AlneMexGroupsV2BodyCiphertext {
        // Delegates to the plaintext path, so message bodies and raw strings share one format.
        return encryptPlaintextBody(
            plaintext = body.plaintext(),
            context = context
        )
    }

    override suspend fun encryptPlaintextBody(
        plaintext: String,
        context: AlneMexGroupsV2BodyCryptoContext
    ): AlneMexGroupsV2BodyCiphertext {
        val key = requireKey(context = context)
        val nonce = nonceGenerator()
        require(nonce.size == 12) {
            "Groups v2 AES-GCM nonce must be 12 bytes."
        }

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(key, "AES"),
            GCMParameterSpec(128, nonce)
        )
        // AAD must be supplied before doFinal, and decryption fails tag verification unless its
        // context yields identical bytes.
        cipher.updateAAD(context.aadBytes)
        val encrypted = cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))

        // The nonce is prepended to the encrypted payload.
        return AlneMexGroupsV2BodyCiphertext(
            nonce = AlneMexGroupsV2Base64Url.encode(nonce),
            aad = AlneMexGroupsV2Base64Url.encode(context.aadBytes),
            ciphertext = AlneMexGroupsV2Base64Url.encode(nonce + encrypted)
        )
    }

    override suspend fun decryptBody(
        ciphertext: AlneMexGroupsV2BodyCiphertext,
        context: AlneMexGroupsV2BodyCryptoContext
    ): String {
        val key = requireKey(context = context)
        val packed = AlneMexGroupsV2Base64Url.decode(value = ciphertext.ciphertext)
            ?: error("Invalid Groups v2 ciphertext.")
        // The decoded value needs at least 13 bytes, 12 for the nonce plus the payload; 12 or
        // fewer throws IllegalArgumentException.
        require(packed.size > 12) {
            "Invalid Groups v2 ciphertext."
        }
        // The nonce is read from the packed bytes, not from the separate nonce field.
        val nonce = packed.copyOfRange(0, 12)
        val payload = packed.copyOfRange(12, packed.size)

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(key, "AES"),
            GCMParameterSpec(128, nonce)
        )
        cipher.updateAAD(context.aadBytes)
        val plaintext = cipher.doFinal(payload)
        return plaintext.toString(Charsets.UTF_8)
    }

    // Throws IllegalStateException when the resolver returns null or the epoch key has no bytes.
    private suspend fun requireKey(context: AlneMexGroupsV2BodyCryptoContext): ByteArray {
        val key = keyResolver(context)
            ?: error("Missing Groups v2 epoch key for ${context.groupId}/${context.epochId}.")
        return key.keyBytes
            ?: error("Invalid Groups v2 epoch key for ${context.groupId}/${context.epochId}.")
    }
}
