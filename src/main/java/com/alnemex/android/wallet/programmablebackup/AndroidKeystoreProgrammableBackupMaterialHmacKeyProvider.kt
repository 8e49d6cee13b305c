/*
 * Looks up or creates the AndroidKeyStore HMAC-SHA256 key used for lookups. The constructor
 * rejects blank aliases, aliases over 128 characters and the material key's production alias.
 * acquire opens the keystore under a process-wide lock and returns a stored secret key that passes
 * isValidHmacKey. A missing key is generated only when allowed. Any failure surfaces as
 * ProgrammableBackupMaterialLookupTagException, with non-tag exceptions kept as its cause.
 */
package com.alnemex.android.wallet.programmablebackup

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/**
 * Derived-material lookup-key acquirer with an independent 256-bit AndroidKeyStore key.
 *
 * The algorithm and alias are separated from the AES-GCM material key.
 */
class AndroidKeystoreProgrammableBackupMaterialHmacKeyProvider(
    private val keyAlias: String = ProductionKeyAlias,
) : ProgrammableBackupMaterialHmacKeyAcquirer {
    init {
        require(keyAlias.isNotBlank() && keyAlias.length <= MaximumKeyAliasCharacters) {
            "Invalid programmable-backup HMAC key alias"
        }
        // Only the AES provider's default alias is compared here, so a custom encryption alias is
        // not checked.
        require(
            keyAlias !=
                AndroidKeystoreProgrammableBackupMaterialKeyProvider.ProductionKeyAlias,
        ) {
            "Encryption and lookup keys must use separate aliases"
        }
    }

    override fun acquire(createIfAbsent: Boolean): SecretKey = try {
        // KeyLock lives in the companion, so all instances share it and concurrent calls cannot
        // both find the alias empty and generate.
        synchronized(KeyLock) {
            val keyStore = KeyStore.getInstance(AndroidKeyStore).apply { load(null) }
            (keyStore.getEntry(keyAlias, null) as? KeyStore.SecretKeyEntry)?.let { entry ->
                entry.secretKey.takeIf(::isValidHmacKey)
                    ?: throw ProgrammableBackupMaterialLookupTagException()
            } ?: if (keyStore.containsAlias(keyAlias) || !createIfAbsent) {
                // Reached when the alias holds no valid secret-key entry yet exists, or when
                // creation is disallowed, so an existing entry is never replaced.
                throw ProgrammableBackupMaterialLookupTagException()
            } else {
                KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, AndroidKeyStore)
                    .apply {
                        init(
                            KeyGenParameterSpec.Builder(
                                keyAlias,
                                KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
                            )
                                .setKeySize(256)
                                .setDigests(KeyProperties.DIGEST_SHA256)
                                .build(),
                        )
                    }
                    .generateKey()
                    .takeIf(::isValidHmacKey)
                    ?: throw ProgrammableBackupMaterialLookupTagException()
            }
        }
    } catch (failure: ProgrammableBackupMaterialLookupTagException) {
        throw failure
    } catch (failure: Exception) {
        throw ProgrammableBackupMaterialLookupTagException(failure)
    }

    /**
     * A null encoding passes: null != false is true; 32 encoded bytes pass and any other length
     * fails.
     */
    private fun isValidHmacKey(key: SecretKey): Boolean =
        key.algorithm.equals(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, ignoreCase = true) &&
            key.encoded?.let { it.size == 32 } != false

    companion object {
        const val ProductionKeyAlias = "alnemex_wallet_programmable_backup_lookup_v1"
        private const val AndroidKeyStore = "AndroidKeyStore"
        private const val MaximumKeyAliasCharacters = 128
        private val KeyLock = Any()
    }
}
