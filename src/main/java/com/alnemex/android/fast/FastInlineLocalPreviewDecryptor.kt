/*
 * Decrypts a message envelope with a local private key and, for text payloads, turns the plaintext
 * into a preview string. previewForEnvelope checks the payload kind and then calls
 * plaintextForEnvelope. That method accepts only one algorithm, decrypts through the injectable
 * function (the native core by default) and decodes the result. Each failed check yields null
 * rather than an exception.
 */
package com.alnemex.android.fast

import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.protocol.AlneMexPayloadCodec

internal object FastInlineLocalPreviewDecryptor {
    fun previewForEnvelope(
        envelope: FastMessageEnvelope,
        privateKeyHex: String,
        decryptCiphertext: (String, String) -> String? = { privateHex, ciphertextHex ->
            NativeAlneMexCore.decryptKasiaUtf8Hex(privateHex, ciphertextHex)
        },
    ): String? {
        // The kind comparison ignores surrounding whitespace and case, so " Text " is accepted.
        if (!envelope.payloadKind.trim().equals("text", ignoreCase = true)) return null
        val plaintext = plaintextForEnvelope(envelope, privateKeyHex, decryptCiphertext) ?: return null
        return FastTextLocalPreview.previewForPayload(plaintext)
    }

    fun plaintextForEnvelope(
        envelope: FastMessageEnvelope,
        privateKeyHex: String,
        decryptCiphertext: (String, String) -> String? = { privateHex, ciphertextHex ->
            NativeAlneMexCore.decryptKasiaUtf8Hex(privateHex, ciphertextHex)
        },
    ): String? {
        val algorithm = envelope.encrypted.algorithm.trim()
        if (!algorithm.equals("kasia-ecies-hex-v1", ignoreCase = true)) return null
        val ciphertext = envelope.encrypted.ciphertext
        // Any decryption failure yields no plaintext rather than an error.
        val plaintext = runCatching {
            decryptCiphertext(privateKeyHex, ciphertext)
        }.getOrNull() ?: return null
        // Blank plaintext is handled like a failed decryption.
        if (plaintext.isBlank()) return null
        return AlneMexPayloadCodec.decodeIfNeeded(plaintext)
    }
}
