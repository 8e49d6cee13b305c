/*
 * Encrypts and decrypts activation payload JSON with an AES-256-GCM key kept in the Android
 * keystore. Seal creates the key on first use, binds the root tag as associated data and wraps the
 * ciphertext and IV in a small JSON envelope. Open checks that envelope strictly, then decrypts
 * with the same root tag. Open never creates a key, so it fails if seal has not run first.
 */
package com.alnemex.android.wallet

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

internal class AndroidKeystoreWalletV2ExperimentalActivationPayloadCodec :
    WalletV2ExperimentalActivationPayloadCodec {
    override fun seal(rootTag: String, canonicalJson: String): String {
        val plaintext = canonicalJson.toByteArray(StandardCharsets.UTF_8)
        val cipher = Cipher.getInstance(Transformation)
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        // The root tag is authenticated but not encrypted; opening with a different tag makes
        // doFinal throw.
        cipher.updateAAD(rootTag.toByteArray(StandardCharsets.UTF_8))
        val ciphertext = cipher.doFinal(plaintext)
        return CanonicalJSONObject().apply {
            put("ciphertext", Base64.encodeToString(ciphertext, Base64.NO_WRAP))
            // The IV is read after init because the key requires randomized encryption, so the
            // cipher picks the IV itself.
            put("iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            put("version", EnvelopeVersion)
        }.toString()
    }

    override fun open(rootTag: String, sealedPayload: String): String {
        val root = JSONObject(sealedPayload)
        require(root.jsonKeys().toSet() == EnvelopeKeys) { "Invalid activation envelope" }
        // Only an integer 1 is accepted; parsed values such as 1.0 or "1" are rejected.
        require(root.get("version") is Int && root.getInt("version") == EnvelopeVersion) {
            "Unsupported activation envelope"
        }
        val iv = Base64.decode(root.getString("iv"), Base64.NO_WRAP)
        val ciphertext = Base64.decode(root.getString("ciphertext"), Base64.NO_WRAP)
        // Example: the IV must be exactly 12 bytes and the ciphertext at least 16 bytes, since GCM
        // appends a 128-bit tag even to an empty plaintext.
        require(iv.size == GcmIvBytes && ciphertext.size >= GcmTagBytes) { "Invalid activation envelope" }
        val cipher = Cipher.getInstance(Transformation)
        cipher.init(Cipher.DECRYPT_MODE, loadKey(), GCMParameterSpec(GcmTagBits, iv))
        cipher.updateAAD(rootTag.toByteArray(StandardCharsets.UTF_8))
        return String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8)
    }

    /**
     * Throws when no secret key entry exists under the alias.
     */
    private fun loadKey(): SecretKey =
        (KeyStore.getInstance(AndroidKeyStore).apply { load(null) }
            .getEntry(KeyAlias, null) as? KeyStore.SecretKeyEntry)
            ?.secretKey ?: error("Activation encryption key is missing")

    /**
     * Returns the stored key if present, otherwise generates a 256-bit AES key for GCM with no
     * padding.
     */
    private fun getOrCreateKey(): SecretKey {
        val keyStore = KeyStore.getInstance(AndroidKeyStore).apply { load(null) }
        (keyStore.getEntry(KeyAlias, null) as? KeyStore.SecretKeyEntry)?.let { return it.secretKey }
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, AndroidKeyStore).apply {
            init(
                KeyGenParameterSpec.Builder(
                    KeyAlias,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .setRandomizedEncryptionRequired(true)
                    .build(),
            )
        }.generateKey()
    }
    private companion object {
        const val KeyAlias = "alnemex_wallet_v2_experimental_activation_key_v1"
        const val Transformation = "AES/GCM/NoPadding"
        const val AndroidKeyStore = "AndroidKeyStore"
        const val EnvelopeVersion = 1
        const val GcmIvBytes = 12
        const val GcmTagBits = 128
        const val GcmTagBytes = GcmTagBits / 8
        val EnvelopeKeys = setOf("ciphertext", "iv", "version")
    }
}
