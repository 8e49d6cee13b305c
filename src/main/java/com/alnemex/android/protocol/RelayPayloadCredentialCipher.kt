/*
 * The file-credential pair and the access-grant pair run through the same seal and open and differ
 * only in the context string mixed into the key. The shared cipher helper derives the key from
 * context and id. Sealing draws a fresh 12-byte nonce per call and returns a JSON envelope of
 * version, algorithm, Base64 nonce and Base64 ciphertext. Opening first requires version 1 and
 * A256GCM, then decrypts and reads the plaintext back as a string map.
 */
package com.alnemex.android.protocol

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * Seals relay credentials inside a chat payload with AES-GCM under a key bound to one file id or
 * relay profile id, so an envelope only opens for the id it was written for.
 */
object RelayPayloadCredentialCipher {
    /**
     * Distinct contexts give a file key and a grant key that differ even when the id text is the
     * same.
     */
    private const val FILE_CONTEXT = "relay-file-credentials-v1"
    private const val GRANT_CONTEXT = "relay-access-grant-credentials-v1"
    /**
     * One shared generator supplies every nonce.
     */
    private val random = SecureRandom()

    fun encryptCredentialMap(credentials: Map<String, String>, fileId: String): JSONObject =
        seal(credentials, FILE_CONTEXT, fileId)

    fun decryptCredentialMap(envelope: JSONObject, fileId: String): Map<String, String> =
        open(envelope, FILE_CONTEXT, fileId)

    fun encryptRelayAccessGrantCredentials(credentials: Map<String, String>, relayProfileId: String): JSONObject =
        seal(credentials, GRANT_CONTEXT, relayProfileId)

    fun decryptRelayAccessGrantCredentials(envelope: JSONObject, relayProfileId: String): Map<String, String> =
        open(envelope, GRANT_CONTEXT, relayProfileId)

    private fun seal(credentials: Map<String, String>, context: String, id: String): JSONObject {
        // A new random 96-bit nonce per envelope matters because the key is fixed per id, and GCM
        // must never reuse a nonce under one key.
        val nonce = ByteArray(12).also(random::nextBytes)
        val plain = JSONObject(credentials).toString().toByteArray(StandardCharsets.UTF_8)
        val cipher = cipher(Cipher.ENCRYPT_MODE, context, id, nonce)
        return JSONObject()
            .put("v", 1)
            .put("alg", "A256GCM")
            .put("iv", Base64.getEncoder().encodeToString(nonce))
            .put("ct", Base64.getEncoder().encodeToString(cipher.doFinal(plain)))
    }

    // Throws when the envelope is malformed or was sealed for another id.
    private fun open(envelope: JSONObject, context: String, id: String): Map<String, String> {
        // optInt gives 0 and optString gives an empty string when a field is absent, so a missing
        // v or alg fails here.
        require(envelope.optInt("v") == 1 && envelope.optString("alg") == "A256GCM") { "Unsupported credential envelope." }
        val nonce = Base64.getDecoder().decode(envelope.getString("iv"))
        val sealed = Base64.getDecoder().decode(envelope.getString("ct"))
        // doFinal throws when the GCM tag does not verify. This happens for a wrong id, the other
        // context, or an altered iv or ct.
        val json = JSONObject(String(cipher(Cipher.DECRYPT_MODE, context, id, nonce).doFinal(sealed), StandardCharsets.UTF_8))
        return json.keys().asSequence().associateWith { json.getString(it) }
    }

    private fun cipher(mode: Int, context: String, id: String, nonce: ByteArray): Cipher {
        // The key is the 32-byte SHA-256 of "context:id", which makes it an AES-256 key. The id is
        // trimmed, so " abc " and "abc" open the same envelopes.
        val key = MessageDigest.getInstance("SHA-256")
            .digest("$context:${id.trim()}".toByteArray(StandardCharsets.UTF_8))
        return Cipher.getInstance("AES/GCM/NoPadding").apply {
            // With a 128-bit tag, doFinal appends the tag to the ciphertext when sealing and
            // checks it when opening.
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        }
    }
}
