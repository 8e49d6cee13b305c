/*
 * Looks up and, when missing, creates an AES-256 GCM secret key held in the Android keystore under
 * one alias. Results come back as lookup and creation outcomes rather than exceptions.
 * createIfAbsent runs lookup first and generates a key only when the alias is absent. An existing
 * entry that fails validation is reported as unusable and is never replaced. Any exception from
 * the keystore becomes the unusable outcome.
 */
package com.alnemex.android.growth

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.SecretKey
import javax.crypto.KeyGenerator

class AndroidKeyStoreDirectInviteRecoveryV3KeyProvider(
    private val alias: String = "app.alnemex.contact-growth.direct-invite-recovery.v3",
) : DirectInviteRecoveryV3KeyProvider {
    override fun lookup(): DirectInviteRecoveryV3KeyLookup = try {
        val store = keyStore()
        if (!store.containsAlias(alias)) {
            DirectInviteRecoveryV3KeyLookup.Absent
        } else {
            // A non-secret entry casts to null; that case and a key failing
            // isValidAndroidKeyStoreAes256Key both count as unusable.
            val key = store.getKey(alias, null) as? SecretKey
            if (key == null || !key.isValidAndroidKeyStoreAes256Key(alias)) {
                DirectInviteRecoveryV3KeyLookup.Unusable
            } else {
                DirectInviteRecoveryV3KeyLookup.Available(key)
            }
        }
    } catch (_: Exception) {
        DirectInviteRecoveryV3KeyLookup.Unusable
    }

    override fun createIfAbsent(): DirectInviteRecoveryV3KeyCreation = when (val lookup = lookup()) {
        is DirectInviteRecoveryV3KeyLookup.Available -> {
            // created = false tells the caller the key already existed before this call.
            DirectInviteRecoveryV3KeyCreation.Available(key = lookup.key, created = false)
        }
        DirectInviteRecoveryV3KeyLookup.Unusable -> DirectInviteRecoveryV3KeyCreation.Unusable
        DirectInviteRecoveryV3KeyLookup.Absent -> try {
            val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            keyGenerator.init(
                KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .setRandomizedEncryptionRequired(true)
                    .build(),
            )
            val key = keyGenerator.generateKey()
            // The new key gets the same isValidAndroidKeyStoreAes256Key check that lookup applies,
            // so both paths accept keys by one rule.
            if (key.isValidAndroidKeyStoreAes256Key(alias)) {
                DirectInviteRecoveryV3KeyCreation.Available(key = key, created = true)
            } else {
                DirectInviteRecoveryV3KeyCreation.Unusable
            }
        } catch (_: Exception) {
            DirectInviteRecoveryV3KeyCreation.Unusable
        }
    }

    private fun keyStore(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply {
        load(null)
    }
}
