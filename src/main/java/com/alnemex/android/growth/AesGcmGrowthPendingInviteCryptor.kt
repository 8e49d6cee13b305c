/*
 * Seals invite JSON with AES-GCM into a versioned JSON envelope and opens it again. Opening runs
 * in two stages: the envelope is first parsed and checked into a ParsedEnvelope, then decrypted
 * with the same associated data that was used when sealing. A failure in parsing, in the checks,
 * or in the tag check during decryption is reported as
 * GrowthPendingInviteCorruptCiphertextException, so callers see one error type for these cases.
 * openForRecovery behaves exactly like open.
 */
package com.alnemex.android.growth

import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

class AesGcmGrowthPendingInviteCryptor(
    private val keyProvider: () -> SecretKey,
    private val nonceProvider: () -> ByteArray,
) : GrowthPendingInviteCryptor {
    override fun seal(plainJson: String): String {
        val nonce = nonceProvider()
        // Only the length is checked here, and each call draws its own nonce from nonceProvider.
        require(nonce.size == nonceByteCount)

        val cipher = Cipher.getInstance(transformation)
        cipher.init(Cipher.ENCRYPT_MODE, keyProvider(), GCMParameterSpec(gcmTagBits, nonce))
        cipher.updateAAD(associatedData)
        val ciphertext = cipher.doFinal(plainJson.toByteArray(Charsets.UTF_8))

        return JSONObject()
            .put("envelope_version", envelopeVersion)
            .put("nonce_b64url", nonce.canonicalBase64Url())
            .put("ciphertext_b64url", ciphertext.canonicalBase64Url())
            .toString()
    }

    override fun open(envelopeJson: String): String {
        val envelope = try {
            val json = JSONObject(envelopeJson)
            // The key set must match exactly, so an envelope with an added or missing field is
            // rejected.
            require(json.keys().asSequence().toSet() == envelopeFields)
            require(json.opt("envelope_version") is Int)
            require(json.getInt("envelope_version") == envelopeVersion)
            val nonce = json.getString("nonce_b64url").decodeCanonicalBase64Url()
            val ciphertext = json.getString("ciphertext_b64url").decodeCanonicalBase64Url()
            require(nonce.size == nonceByteCount)
            // With a 128-bit tag, a ciphertext shorter than 16 bytes cannot hold the tag, and an
            // empty plaintext seals to exactly 16 bytes.
            require(ciphertext.size >= gcmTagBits / Byte.SIZE_BITS)
            ParsedEnvelope(nonce, ciphertext)
        } catch (exception: Exception) {
            throw GrowthPendingInviteCorruptCiphertextException(exception)
        }

        val cipher = Cipher.getInstance(transformation)
        cipher.init(Cipher.DECRYPT_MODE, keyProvider(), GCMParameterSpec(gcmTagBits, envelope.nonce))
        cipher.updateAAD(associatedData)

        val plainBytes = try {
            cipher.doFinal(envelope.ciphertext)
        } catch (exception: BadPaddingException) {
            throw GrowthPendingInviteCorruptCiphertextException(exception)
        }

        return String(plainBytes, Charsets.UTF_8)
    }

    override fun openForRecovery(envelopeJson: String): String =
        open(envelopeJson)

    private data class ParsedEnvelope(
        val nonce: ByteArray,
        val ciphertext: ByteArray,
    )

    companion object {
        const val envelopeVersion = 1
        const val transformation = "AES/GCM/NoPadding"
        const val gcmTagBits = 128
        const val nonceByteCount = 12
        val envelopeFields = setOf("envelope_version", "nonce_b64url", "ciphertext_b64url")
        val associatedData =
            "alnemex_contact_growth_pending_invite|envelope=1|format=json".toByteArray(Charsets.UTF_8)
    }
}
