/*
 * Encrypts and decrypts a string with AES-GCM, using a key and a nonce supplied on each call, and
 * wraps the result in a three-field JSON envelope. seal draws a nonce, encrypts with a fixed
 * associated-data string and passes the nonce and ciphertext to envelope. open checks the
 * envelope's exact shape and version before decrypting with the same associated data, so the two
 * paths must stay matched.
 */
package com.alnemex.android.growth

import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

class AesGcmGrowthDirectInstallReferrerStateCryptor(
    private val keyProvider: () -> SecretKey,
    private val nonceProvider: () -> ByteArray,
) : GrowthDirectInstallReferrerStateCryptor {
    override fun seal(plainText: String): String {
        val nonce = nonceProvider.invoke()
        // A nonce of any length other than 12 bytes fails here, before the key is fetched.
        require(nonce.size == nonceByteCount)
        val cipher = Cipher.getInstance(transformation)
        cipher.init(Cipher.ENCRYPT_MODE, keyProvider.invoke(), GCMParameterSpec(tagBits, nonce))
        cipher.updateAAD(associatedData)
        return envelope(nonce, cipher.doFinal(plainText.toByteArray(Charsets.UTF_8)))
    }

    override fun open(envelope: String): String {
        val json = JSONObject(envelope)

        // A missing field and an extra field both cause the envelope to be rejected.
        require(json.keys().asSequence().toSet() == envelopeFields)
        // The version must be a JSON integer, so a string "1" fails the is Int test.
        require(json.opt("envelope_version") is Int && json.getInt("envelope_version") == 1)

        val nonce = json.getString("nonce_b64url").decodeCanonicalBase64Url()
        val ciphertext = json.getString("ciphertext_b64url").decodeCanonicalBase64Url()

        // A 128-bit tag makes 16 bytes the minimum ciphertext length, which is exactly what
        // sealing an empty string produces.
        require(nonce.size == nonceByteCount && ciphertext.size >= tagBits / Byte.SIZE_BITS)
        val cipher = Cipher.getInstance(transformation)
        cipher.init(Cipher.DECRYPT_MODE, keyProvider.invoke(), GCMParameterSpec(tagBits, nonce))
        cipher.updateAAD(associatedData)

        return try {
            String(cipher.doFinal(ciphertext), Charsets.UTF_8)
        } catch (exception: BadPaddingException) {
            throw IllegalArgumentException("Invalid encrypted install-referrer state", exception)
        }
    }

    companion object {
        const val transformation = "AES/GCM/NoPadding"
        const val tagBits = 128
        const val nonceByteCount = 12
        val envelopeFields = setOf("envelope_version", "nonce_b64url", "ciphertext_b64url")
        /**
         * This value is bound into every tag, so changing it makes envelopes sealed earlier fail
         * to open.
         */
        val associatedData = "alnemex_contact_growth_install_referrer|envelope=1|format=json".toByteArray(Charsets.UTF_8)

        fun envelope(nonce: ByteArray, ciphertext: ByteArray): String =
            JSONObject()
                .put("envelope_version", 1)
                .put("nonce_b64url", nonce.canonicalBase64Url())
                .put("ciphertext_b64url", ciphertext.canonicalBase64Url())
                .toString()
    }
}
