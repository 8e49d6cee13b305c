/*
 * Seals and opens byte payloads with AES-GCM under one 256-bit Android Keystore key, and binds
 * each payload to a draft id as associated data. seal lets the cipher choose a fresh nonce, then
 * wraps a schema tag, the Base64 nonce and the ciphertext in a UTF-8 JSON envelope. open checks
 * the size, the schema and the nonce length before decrypting, so the GCM tag check rejects a
 * wrong id or changed bytes. Both paths get the key through key(), which creates it at most once
 * under a shared lock.
 */
package com.alnemex.android.ui.wallet

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

/**
 * Encrypts composer-local manifests at rest. The stable draft identifier is
 * authenticated as associated data so an encrypted manifest cannot be moved
 * under another draft identity.
 */
class ChatComposerDraftManifestCipher {
    /** @return versioned sealed JSON bytes. */
    fun seal(draftId: String, plaintext: ByteArray): ByteArray {
        // No IV is passed because randomized encryption is required, so the Keystore picks the
        // nonce, which is read back below through cipher.iv.
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key())
        // The AAD must be added before doFinal, and open must supply the same draft id bytes or
        // decryption throws.
        cipher.updateAAD(draftId.toByteArray(Charsets.UTF_8))
        val ciphertext = cipher.doFinal(plaintext)
        return JSONObject()
            .put("schema", "alnemex-composer-attachment-draft-sealed-v1")
            .put("nonce", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .put("ciphertext", Base64.encodeToString(ciphertext, Base64.NO_WRAP))
            .toString()
            .toByteArray(Charsets.UTF_8)
    }

    /** Fails closed when the envelope belongs to another draft or was altered. */
    fun open(draftId: String, envelopeBytes: ByteArray): ByteArray {
        // Rejects empty envelopes and envelopes over 1 MiB before parsing, and getString throws if
        // a field is missing.
        require(envelopeBytes.size in 1..1_048_576)
        val envelope = JSONObject(String(envelopeBytes, Charsets.UTF_8))
        require(envelope.getString("schema") == "alnemex-composer-attachment-draft-sealed-v1")
        val nonce = Base64.decode(envelope.getString("nonce"), Base64.NO_WRAP)
        // Twelve bytes is the GCM nonce size, so any other length cannot have come from seal.
        require(nonce.size == 12)
        val ciphertext = Base64.decode(envelope.getString("ciphertext"), Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The 128-bit tag length must match the tag that sealing appended.
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, nonce))
        cipher.updateAAD(draftId.toByteArray(Charsets.UTF_8))
        return cipher.doFinal(ciphertext)
    }

    /**
     * Returns the stored key or generates it, and if generation throws it looks for the key again
     * before rethrowing that failure.
     */
    private fun key(): SecretKey = synchronized(composerDraftKeyLock) {
        existingKey()
            ?: runCatching {
                KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
                    .apply {
                        init(
                            KeyGenParameterSpec.Builder(
                                "alnemex_composer_attachment_draft_v1",
                                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                            )
                                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                                .setKeySize(256)
                                .setRandomizedEncryptionRequired(true)
                                .build(),
                        )
                    }
                    .generateKey()
            }.getOrElse { failure -> existingKey() ?: throw failure }
    }

    /**
     * Loads the keystore fresh on each call and yields null when the alias is absent or is not a
     * secret key.
     */
    private fun existingKey(): SecretKey? =
        KeyStore.getInstance("AndroidKeyStore")
            .apply { load(null) }
            .getKey("alnemex_composer_attachment_draft_v1", null) as? SecretKey

}
