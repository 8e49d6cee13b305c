/*
 * Supplies the AES-256 GCM key that encrypts the watch queue in Android Keystore. Its flow matches
 * the restore-journal providers, but its failures come as watch-queue failures: KEY_UNAVAILABLE
 * when no key exists and creation is off, KEY_UNUSABLE otherwise. It loads the Keystore itself and
 * checks the alias inline. One class-wide lock covers lookup and generation, so concurrent callers
 * in the process cannot both create a key.
 */
package com.alnemex.android.wallet.programmablebackup

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

class AndroidKeystoreProgrammableBackupWatchQueueAesKeyProvider(
    private val alias: String = "alnemex_wallet_programmable_backup_watch_queue_encryption_v1",
) : ProgrammableBackupWatchQueueAesKeyProvider {
    init {
        // The alias must be non-blank and at most 128 characters. Unlike the journal providers,
        // this check rules out no particular alias.
        require(alias.isNotBlank() && alias.length <= MaxAliasLength)
    }

    override fun acquire(createIfAbsent: Boolean): SecretKey = synchronized(KeyLock) {
        // An Android Keystore instance must be loaded before use, and it takes no load parameter.
        val keyStore = KeyStore.getInstance(AndroidKeyStore).apply { load(null) }
        val existingEntry = keyStore.getKey(alias, null)
        val existingKey = existingEntry as? SecretKey
        if (existingKey != null) {
            if (!existingKey.isValidWatchQueueAesKey(alias)) watchQueueFailure(ProgrammableBackupWatchQueueFailure.KEY_UNUSABLE)
            // This labelled return leaves only the lock block, and that block's value becomes the
            // result of acquire.
            return@synchronized existingKey
        }
        if (keyStore.containsAlias(alias)) {
            watchQueueFailure(ProgrammableBackupWatchQueueFailure.KEY_UNUSABLE)
        }
        if (!createIfAbsent) watchQueueFailure(ProgrammableBackupWatchQueueFailure.KEY_UNAVAILABLE)
        try {
            val generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                AndroidKeyStore,
            )
            generator.init(
                KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                )
                    .setKeySize(256)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true)
                    .build(),
            )
            // The generated key is the value of the try expression, so it is returned once the
            // validation passes.
            generator.generateKey().also { key ->
                if (!key.isValidWatchQueueAesKey(alias)) watchQueueFailure(ProgrammableBackupWatchQueueFailure.KEY_UNUSABLE)
            }
        } catch (failure: ProgrammableBackupWatchQueueException) {
            // Keeps watch-queue failures as raised, so only unexpected exceptions are wrapped as
            // KEY_UNUSABLE.
            throw failure
        } catch (error: Exception) {
            watchQueueFailure(ProgrammableBackupWatchQueueFailure.KEY_UNUSABLE, error)
        }
    }

    private companion object {
        const val MaxAliasLength = 128
        const val AndroidKeyStore = "AndroidKeyStore"
        val KeyLock = Any()
    }
}
