/*
 * Builds and checks a sender signature over a fast message envelope. The signed text is the domain
 * string, a newline, and the SHA-256 hex of the envelope's canonical JSON without its sender
 * proof. attach stores that digest together with a normalized 64-byte signature.
 * verificationStatus rebuilds the unsigned JSON from the received text and compares digests. It
 * then takes the sender key from a 32-byte PubKey address and leaves the signature check to the
 * caller's verifyRawUtf8 callback. A missing proof gives Missing, and failed checks, parse errors
 * and callback exceptions give Invalid.
 */
package com.alnemex.android.fast

import com.alnemex.android.wallet.KaspaAddress
import com.alnemex.android.wallet.KaspaAddressType
import org.json.JSONObject
import java.security.MessageDigest

object FastSenderProofContract {
    const val signatureDomain = "ALNEMEX_FAST_SENDER_PROOF_V1"

    fun signableMessage(envelope: FastMessageEnvelope): String =
        signableMessage(envelope.copy(senderProof = null).toCanonicalJson())

    /**
     * Expects JSON that is already unsigned and canonical; nothing here removes a proof from it.
     */
    fun signableMessage(unsignedCanonicalEnvelopeJson: String): String =
        "$signatureDomain\n${sha256Hex(unsignedCanonicalEnvelopeJson)}"

    fun attach(envelope: FastMessageEnvelope, signatureHex: String): FastMessageEnvelope {
        val unsigned = envelope.copy(senderProof = null).toCanonicalJson()
        val normalizedSignature = signatureHex.trim().lowercase()
        // The input is trimmed and lowercased first, so padded or uppercase hex is accepted, but
        // it must be exactly 128 hex characters or this throws IllegalArgumentException.
        require(normalizedSignature.isLowerHex(64)) { "Fast sender signature must be 64 canonical bytes" }
        return envelope.copy(
            senderProof = FastSenderProof(
                unsignedEnvelopeSha256 = sha256Hex(unsigned),
                signatureHex = normalizedSignature,
            ),
        )
    }

    fun verificationStatus(
        envelope: FastMessageEnvelope,
        verifyRawUtf8: (senderPublicKeyHex: String, message: String, signatureHex: String) -> Boolean,
    ): FastSenderProofStatus {
        // Checks against the model re-serialized to JSON rather than against the received text.
        return verificationStatus(envelope, envelope.toCanonicalJson(), verifyRawUtf8)
    }

    fun verificationStatus(
        envelope: FastMessageEnvelope,
        envelopeJson: String,
        verifyRawUtf8: (senderPublicKeyHex: String, message: String, signatureHex: String) -> Boolean,
    ): FastSenderProofStatus {
        val proof = envelope.senderProof ?: return FastSenderProofStatus.Missing
        val normalizedDigest = proof.unsignedEnvelopeSha256.trim().lowercase()
        val normalizedSignature = proof.signatureHex.trim().lowercase()
        val senderPublicKey = senderPublicKeyHex(envelope.fromWallet)
            ?: return FastSenderProofStatus.Invalid
        if (proof.type != fastSenderProofType || proof.algorithm != fastSenderProofAlgorithm) {
            return FastSenderProofStatus.Invalid
        }
        // Stored fields must already be trimmed and lowercase, so an uppercase digest is rejected
        // here rather than normalized; the digest must be 64 hex characters and the signature 128.
        if (proof.unsignedEnvelopeSha256 != normalizedDigest ||
            proof.signatureHex != normalizedSignature ||
            normalizedDigest.isLowerHex(32).not() ||
            normalizedSignature.isLowerHex(64).not()
        ) {
            return FastSenderProofStatus.Invalid
        }
        // Recompute the unsigned envelope from the received JSON, not from the parsed model.
        val unsigned = runCatching {
            val json = JSONObject(envelopeJson)
            // Makes the proof in the raw JSON match the parsed proof exactly, so the digest
            // checked above belongs to the JSON being hashed.
            requireExactProofShape(json, proof)
            // Removing the proof before canonicalizing means the hash covers the envelope content
            // without its signature.
            json.remove("sender_proof")
            canonicalFastJson(json)
        }.getOrNull() ?: return FastSenderProofStatus.Invalid
        val computedDigest = sha256Hex(unsigned)
        // Compares the full byte arrays rather than stopping at the first differing byte.
        if (!MessageDigest.isEqual(
                normalizedDigest.toByteArray(Charsets.UTF_8),
                computedDigest.toByteArray(Charsets.UTF_8),
            )
        ) {
            return FastSenderProofStatus.Invalid
        }
        // An exception thrown by the callback counts as a failed verification.
        val valid = runCatching {
            verifyRawUtf8(
                senderPublicKey,
                signableMessage(unsigned),
                normalizedSignature,
            )
        }.getOrDefault(false)
        return if (valid) FastSenderProofStatus.Valid else FastSenderProofStatus.Invalid
    }

    private fun senderPublicKeyHex(address: String): String? {
        val decoded = KaspaAddress.decode(address) ?: return null
        // Any other address type or payload length yields null, which the caller turns into
        // Invalid.
        if (decoded.type != KaspaAddressType.PubKey || decoded.payload.size != 32) return null
        // Produces 64 lowercase hex characters from the 32-byte key.
        return decoded.payload.joinToString("") { "%02x".format(it) }
    }

    /**
     * Throws if the proof object is absent, has extra or missing keys, or any value differs; the
     * caller's runCatching turns this into Invalid.
     */
    private fun requireExactProofShape(envelope: JSONObject, expected: FastSenderProof) {
        val value = envelope.optJSONObject("sender_proof") ?: throw IllegalArgumentException(
            "Required value was null.",
        )
        val keys = value.keys().asSequence().toSet()
        require(keys == setOf("type", "algorithm", "unsigned_envelope_sha256", "signature_hex"))
        require(value.getString("type") == expected.type)
        require(value.getString("algorithm") == expected.algorithm)
        require(value.getString("unsigned_envelope_sha256") == expected.unsignedEnvelopeSha256)
        require(value.getString("signature_hex") == expected.signatureHex)
    }

    private fun sha256Hex(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /**
     * For example, isLowerHex(32) needs exactly 64 characters, each in 0-9 or a-f.
     */
    private fun String.isLowerHex(expectedBytes: Int): Boolean =
        length == expectedBytes * 2 && all { it in '0'..'9' || it in 'a'..'f' }
}
