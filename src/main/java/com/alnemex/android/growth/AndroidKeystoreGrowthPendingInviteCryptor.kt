/*
 * Encrypts and decrypts pending-invite JSON with an AES-GCM key kept in the Android Keystore under
 * a fixed alias. seal runs the cipher itself, letting the keystore pick the nonce, and wraps nonce
 * and ciphertext in a versioned JSON envelope. open and openForRecovery pass the envelope to
 * AesGcmGrowthPendingInviteCryptor delegates. The open delegate creates the key when it is absent,
 * while the recovery delegate only finds an existing key and throws ProviderException otherwise.
 * All three operations hold one lock shared by every instance, so key creation and cipher use
 * never overlap.
 */
package com.alnemex.android.growth

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import java.security.ProviderException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import org.json.JSONObject

class AndroidKeystoreGrowthPendingInviteCryptor : GrowthPendingInviteCryptor {
    /**
     * The nonce provider throws on any call because seal here bypasses the delegate: a key built
     * with randomized encryption required rejects a caller-chosen IV.
     */
    private val delegate = AesGcmGrowthPendingInviteCryptor(
        keyProvider = ::getOrCreateKey,
        nonceProvider = { error("AndroidKeyStore encryption generates its own randomized nonce") },
    )
    private val recoveryDelegate = AesGcmGrowthPendingInviteCryptor(
        keyProvider = ::getExistingKey,
        nonceProvider = { error("AndroidKeyStore encryption generates its own randomized nonce") },
    )

    override fun seal(plainJson: String): String = synchronized(cryptoLock) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        // The AAD must match the bytes the delegates use when opening, or GCM tag checking fails
        // on decrypt.
        cipher.updateAAD(AesGcmGrowthPendingInviteCryptor.associatedData)
        val ciphertext = cipher.doFinal(plainJson.toByteArray(Charsets.UTF_8))
        val nonce = cipher.iv
        // The envelope format carries a 12-byte GCM nonce, so any other IV length from the
        // provider is rejected before the envelope is built.
        require(nonce.size == 12)
        JSONObject()
            .put("envelope_version", 1)
            .put("nonce_b64url", nonce.canonicalBase64Url())
            .put("ciphertext_b64url", ciphertext.canonicalBase64Url())
            .toString()
    }

    override fun open(envelopeJson: String): String = synchronized(cryptoLock) {
        delegate.open(envelopeJson)
    }

    override fun openForRecovery(envelopeJson: String): String = synchronized(cryptoLock) {
        // Recovery only uses an already existing key and never creates a new one.
        recoveryDelegate.openForRecovery(envelopeJson)
    }

    private fun getOrCreateKey(): SecretKey {
        findExistingKey()?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, androidKeyStore)
        generator.init(
            KeyGenParameterSpec.Builder(
                keyAlias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build(),
        )
        return generator.generateKey()
    }

    private fun getExistingKey(): SecretKey = findExistingKey()
        ?: throw ProviderException("Pending-invite Recovery key is unavailable")

    private fun findExistingKey(): SecretKey? {
        // An AndroidKeyStore instance must be loaded, here with a null parameter, before entries
        // can be read.
        val keyStore = KeyStore.getInstance(androidKeyStore).apply { load(null) }
        return (keyStore.getEntry(keyAlias, null) as? KeyStore.SecretKeyEntry)?.secretKey
    }

    private companion object {
        const val androidKeyStore = "AndroidKeyStore"
        const val keyAlias = "alnemex_contact_growth_pending_invite_v1"
        /**
         * The lock lives in the companion, so separate cryptor instances still serialize on it.
         */
        val cryptoLock = Any()
    }
}
