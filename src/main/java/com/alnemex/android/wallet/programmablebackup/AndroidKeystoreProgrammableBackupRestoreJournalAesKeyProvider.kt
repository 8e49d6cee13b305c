/*
 * Supplies the AES-256 key that encrypts the restore journal, kept in Android Keystore under one
 * alias. acquire returns the stored key after validating it. If no key is stored and creation is
 * allowed, it generates a GCM encrypt/decrypt key under that alias and validates that key too.
 * Faults end in a restore-journal failure: KEY_UNAVAILABLE when no key exists and creation is off,
 * and KEY_UNUSABLE otherwise. One lock shared by all instances of this class guards both lookup
 * and generation, so two callers in the process cannot both find the alias empty and both generate
 * a key.
 */
package com.alnemex.android.wallet.programmablebackup

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

class AndroidKeystoreProgrammableBackupRestoreJournalAesKeyProvider(
    private val alias: String = "alnemex_wallet_programmable_backup_restore_journal_encryption_v1",
) : ProgrammableBackupRestoreJournalAesKeyProvider {
    init {
        requireValidAlias(alias)
        // Keeps this key off the HMAC provider's default alias, so the two keys never share one
        // Keystore entry.
        require(alias != "alnemex_wallet_programmable_backup_restore_journal_lookup_v1")
    }

    override fun acquire(createIfAbsent: Boolean): SecretKey = synchronized(AesKeyLock) {
        val keyStore = androidKeyStore()
        val existingEntry = keyStore.getKey(alias, null)
        val existingKey = existingEntry as? SecretKey
        if (existingKey != null) {
            if (!isValidAes256Key(existingKey, alias)) {
                restoreJournalFailure(
                    ProgrammableBackupRestoreJournalFailure.KEY_UNUSABLE,
                )
            }
            return existingKey
        }
        // Reached when the alias holds an entry that is not a secret key; failing here means no
        // new key is generated over it.
        if (keyStore.containsAlias(alias)) {
            restoreJournalFailure(ProgrammableBackupRestoreJournalFailure.KEY_UNUSABLE)
        }
        if (!createIfAbsent) {
            restoreJournalFailure(ProgrammableBackupRestoreJournalFailure.KEY_UNAVAILABLE)
        }
        try {
            val generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore",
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
            val key = generator.generateKey()
            if (!isValidAes256Key(key, alias)) {
                restoreJournalFailure(ProgrammableBackupRestoreJournalFailure.KEY_UNUSABLE)
            }
            return key
        } catch (failure: ProgrammableBackupRestoreJournalException) {
            // Failures raised above pass through unchanged instead of being wrapped again by the
            // generic catch below.
            throw failure
        } catch (error: Exception) {
            restoreJournalFailure(ProgrammableBackupRestoreJournalFailure.KEY_UNUSABLE, error)
        }
    }

    private companion object {
        val AesKeyLock = Any()
    }
}
