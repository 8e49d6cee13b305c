/*
 * Looks up or creates the 256-bit AES key in AndroidKeyStore that the envelope codec uses. The
 * alias must be non-blank and at most 128 characters. acquire opens the keystore under a
 * class-wide lock and returns a stored secret key that passes isValidAesKey. If no usable key
 * exists and the alias is unused, it generates one only when createIfAbsent is true. All failures
 * surface as ProgrammableBackupMaterialPayloadCodecException.
 */
package com.alnemex.android.wallet.programmablebackup

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/**
 * Production acquirer for the device-local programmable-backup material key.
 *
 * The secret is generated and retained by AndroidKeyStore. No key material or raw domain data
 * is logged or exposed by this class.
 */
class AndroidKeystoreProgrammableBackupMaterialKeyProvider(
    private val keyAlias: String = ProductionKeyAlias,
) : ProgrammableBackupMaterialAesKeyAcquirer {
    init {
        require(keyAlias.isNotBlank() && keyAlias.length <= MaximumKeyAliasCharacters) {
            "Invalid programmable-backup key alias"
        }
    }

    override fun acquire(createIfAbsent: Boolean): SecretKey = try {
        // This lock is separate from the HMAC provider's, so the two keys are acquired
        // independently.
        synchronized(KeyLock) {
            val keyStore = KeyStore.getInstance(AndroidKeyStore).apply { load(null) }
            (keyStore.getEntry(keyAlias, null) as? KeyStore.SecretKeyEntry)?.let { entry ->
                entry.secretKey.takeIf(::isValidAesKey)
                    ?: throw ProgrammableBackupMaterialPayloadCodecException()
            } ?: if (keyStore.containsAlias(keyAlias) || !createIfAbsent) {
                // Thrown when an alias holds a non-secret entry or a key is absent and creation is
                // off; existing entries are never overwritten.
                throw ProgrammableBackupMaterialPayloadCodecException()
            } else {
                KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, AndroidKeyStore)
                    .apply {
                        // GCM with no padding matches the codec's transformation, and randomized
                        // encryption makes the keystore refuse caller-chosen IVs, which fits seal
                        // letting the cipher pick one.
                        init(
                            KeyGenParameterSpec.Builder(
                                keyAlias,
                                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                            )
                                .setKeySize(256)
                                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                                .setRandomizedEncryptionRequired(true)
                                .build(),
                        )
                    }
                    .generateKey()
                    .takeIf(::isValidAesKey)
                    ?: throw ProgrammableBackupMaterialPayloadCodecException()
            }
        }
    } catch (failure: ProgrammableBackupMaterialPayloadCodecException) {
        throw failure
    } catch (failure: Exception) {
        throw ProgrammableBackupMaterialPayloadCodecException(failure)
    }

    /**
     * Keystore keys may return null from getEncoded; that counts as valid, while a non-null
     * encoding must be 32 bytes.
     */
    private fun isValidAesKey(key: SecretKey): Boolean =
        key.algorithm.equals(KeyProperties.KEY_ALGORITHM_AES, ignoreCase = true) &&
            key.encoded?.let { it.size == 32 } != false

    companion object {
        const val ProductionKeyAlias = "alnemex_wallet_programmable_backup_material_v1"
        private const val AndroidKeyStore = "AndroidKeyStore"
        private const val MaximumKeyAliasCharacters = 128
        private val KeyLock = Any()
    }
}
