/*
 * Turns a reference envelope's ciphertext into a decoded payload string, or null; the decrypt
 * function is injectable and defaults to the native core.
 */
package com.alnemex.android.fast

import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.protocol.AlneMexPayloadCodec

object FastReferenceAttachmentPayloadDecryptor {
    fun decryptPayload(
        envelope: FastMessageEnvelope,
        privateKeyHex: String,
        decryptCiphertext: (String, String) -> String? = NativeAlneMexCore::decryptKasiaUtf8Hex
    ): String? {
        if (envelope.deliveryKind != FastMessageDeliveryKind.Reference) {
            return null
        }
        // Whitespace and letter case around the algorithm name are ignored.
        if (!envelope.encrypted.algorithm.trim().equals("kasia-ecies-hex-v1", ignoreCase = true)) {
            return null
        }
        // A thrown decrypt error and blank plaintext both yield null.
        return runCatching {
            decryptCiphertext(privateKeyHex, envelope.encrypted.ciphertext)
        }.getOrNull()
            ?.takeIf(String::isNotBlank)
            ?.let(AlneMexPayloadCodec::decodeIfNeeded)
    }
}
