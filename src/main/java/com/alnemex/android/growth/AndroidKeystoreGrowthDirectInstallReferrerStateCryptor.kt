/*
 * Encrypts and decrypts install referrer state strings with AES/GCM, using a keystore key that is
 * created on first use. seal encrypts with a keystore-chosen nonce and the shared associated data,
 * then packs nonce and ciphertext with AesGcmGrowthDirectInstallReferrerStateCryptor.envelope.
 * open hands the envelope to AesGcmGrowthDirectInstallReferrerStateCryptor, with key as its key
 * provider. All three paths run under one shared lock.
 */
package com.alnemex.android.growth

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

internal class AndroidKeystoreGrowthDirectInstallReferrerStateCryptor :
    GrowthDirectInstallReferrerStateCryptor {
    override fun seal(plainText: String): String = synchronized(cryptoLock) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the keystore generates the nonce, which is read back through
        // cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        // The associated data is fed before doFinal, because GCM takes AAD ahead of the plaintext.
        cipher.updateAAD(AesGcmGrowthDirectInstallReferrerStateCryptor.associatedData)
        AesGcmGrowthDirectInstallReferrerStateCryptor.envelope(
            nonce = cipher.iv,
            ciphertext = cipher.doFinal(plainText.toByteArray(StandardCharsets.UTF_8)),
        )
    }

    override fun open(envelope: String): String = synchronized(cryptoLock) {
        AesGcmGrowthDirectInstallReferrerStateCryptor(
            keyProvider = ::key,
            nonceProvider = { error("Nonce generation is not used for decryption") },
        ).open(envelope)
    }

    private fun key(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply {
            load(null)
        }
        // A missing alias or a non-secret entry gives null and falls through to key generation.
        val existing = (keyStore.getEntry(keyAlias, null) as? KeyStore.SecretKeyEntry)?.secretKey
        if (existing != null) {
            return existing
        }
        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, androidKeyStore)
        keyGenerator.init(
            KeyGenParameterSpec.Builder(
                keyAlias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build(),
        )
        return keyGenerator.generateKey()
    }

    private companion object {
        const val androidKeyStore = "AndroidKeyStore"
        const val keyAlias = "alnemex_contact_growth_install_referrer_v1"
        /**
         * One lock is shared by all instances, since key() checks and then creates, and two
         * unsynchronized callers could both generate a key under the alias.
         */
        val cryptoLock = Any()
    }
}
