/*
 * Builds an AuthenticatedFastSenderContext from an envelope only after a Valid sender-proof
 * result, normalizing identifiers and returning null on any failed check. Because the constructor
 * is private, createAfterVerification is the only way to get an instance.
 */
package com.alnemex.android.fast

import java.util.Locale

/**
 * Evidence that one FAST submission crossed sender-proof verification.
 *
 * This object contains no UI text, preview, or page state.
 */
class AuthenticatedFastSenderContext private constructor(
    val fastMessageId: String,
    val signedEnvelopeDigest: String,
    val wireSenderAddress: String,
    val wireRecipientAddress: String,
    val payloadKind: String,
    val observedAtMillis: Long,
) {
    companion object {
        fun createAfterVerification(
            envelope: FastMessageEnvelope,
            verificationStatus: FastSenderProofStatus,
            observedAtMillis: Long,
        ): AuthenticatedFastSenderContext? {
            // Any status other than Valid, or a zero or negative timestamp, yields no context.
            if (verificationStatus != FastSenderProofStatus.Valid || observedAtMillis <= 0L) return null
            val proof = envelope.senderProof ?: return null
            // The digest is trimmed and lowercased first, so uppercase hex passes, but it must
            // then be exactly 64 hex characters.
            val signedEnvelopeDigest = proof.unsignedEnvelopeSha256.trim().lowercase()
            if (!isLowerHexDigest(signedEnvelopeDigest, bytes = 32)) return null
            val fastMessageId = envelope.fastMessageId.trim()
            if (fastMessageId.isEmpty()) return null
            val fromWallet = envelope.fromWallet.trim().lowercase()
            if (fromWallet.isEmpty()) return null
            val toWallet = envelope.toWallet.trim().lowercase()
            if (toWallet.isEmpty()) return null
            val payloadKind = envelope.payloadKind
            // payloadKind is not normalized, so surrounding whitespace or any uppercase letter
            // rejects it instead of being cleaned up.
            if (payloadKind.isEmpty() || payloadKind != payloadKind.trim()) return null
            if (payloadKind != payloadKind.lowercase(Locale.US)) return null
            return AuthenticatedFastSenderContext(
                fastMessageId = fastMessageId,
                signedEnvelopeDigest = signedEnvelopeDigest,
                wireSenderAddress = fromWallet,
                wireRecipientAddress = toWallet,
                payloadKind = payloadKind,
                observedAtMillis = observedAtMillis,
            )
        }

        /**
         * For bytes = 32 the value must be 64 characters, each 0-9 or a-f.
         */
        private fun isLowerHexDigest(value: String, bytes: Int): Boolean =
            value.length == bytes * 2 && value.all { character -> character in '0'..'9' || character in 'a'..'f' }
    }
}
