/*
 * Serializes an encrypted envelope to canonical JSON bytes with a fixed algorithm label and
 * envelope version 3, base64url-encoding the ciphertext and the nonce.
 */
package com.alnemex.android.growth

object DirectInviteRecoveryV3EnvelopeCodec {
    fun encode(envelope: DirectInviteRecoveryV3EncryptedEnvelope): ByteArray {
        val bytes = DirectInviteRecoveryV3CanonicalJson.encode(
            DirectInviteRecoveryV3CanonicalJson.objectValue(
                "algorithm" to DirectInviteRecoveryV3JsonString("A256GCM"),
                "ciphertext_b64url" to DirectInviteRecoveryV3JsonString(
                    DirectInviteRecoveryV3Base64Url.encode(envelope.ciphertextAndTag())
                ),
                "envelope_version" to DirectInviteRecoveryV3JsonLong(3L),
                "nonce_b64url" to DirectInviteRecoveryV3JsonString(
                    DirectInviteRecoveryV3Base64Url.encode(envelope.nonce())
                )
            )
        )
        // The result is discarded: the new bytes are run back through the decoder so that any
        // failure it raises shows up here, before the bytes are returned.
        DirectInviteRecoveryV3ModelCodec.decodeEnvelope(bytes)
        return bytes
    }
}
