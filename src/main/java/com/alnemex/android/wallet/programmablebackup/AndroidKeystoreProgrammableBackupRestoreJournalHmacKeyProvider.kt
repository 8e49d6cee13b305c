/*
 * Supplies the HMAC-SHA256 key used for restore-journal lookups, stored in Android Keystore under
 * one alias. acquire validates and returns an existing key, or generates a sign/verify key when
 * createIfAbsent is true. A missing key with creation off fails as KEY_UNAVAILABLE, and every
 * other fault fails as KEY_UNUSABLE. All instances share one lock, which is separate from the AES
 * provider's lock.
 */
package com.alnemex.android.wallet.programmablebackup

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

class AndroidKeystoreProgrammableBackupRestoreJournalHmacKeyProvider(
    private val alias: String = "alnemex_wallet_programmable_backup_restore_journal_lookup_v1",
) : ProgrammableBackupRestoreJournalHmacKeyProvider {
    init {
        requireValidAlias(alias)
        // Keeps this key off the AES provider's default alias, so the encryption key and the
        // lookup key never share one entry.
        require(alias != "alnemex_wallet_programmable_backup_restore_journal_encryption_v1")
    }

    override fun acquire(createIfAbsent: Boolean): SecretKey = synchronized(HmacKeyLock) {
        val keyStore = androidKeyStore()
        val existingEntry = keyStore.getKey(alias, null)
        val existingKey = existingEntry as? SecretKey
        if (existingKey != null) {
            if (!isValidHmacSha256Key(existingKey, alias)) {
                restoreJournalFailure(
                    ProgrammableBackupRestoreJournalFailure.KEY_UNUSABLE,
                )
            }
            return existingKey
        }
        // The alias is taken by something that is not a secret key, so it is reported unusable
        // rather than generated over.
        if (keyStore.containsAlias(alias)) {
            restoreJournalFailure(ProgrammableBackupRestoreJournalFailure.KEY_UNUSABLE)
        }
        if (!createIfAbsent) {
            restoreJournalFailure(ProgrammableBackupRestoreJournalFailure.KEY_UNAVAILABLE)
        }
        try {
            val generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_HMAC_SHA256,
                "AndroidKeyStore",
            )
            generator.init(
                KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
                )
                    .setKeySize(256)
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .build(),
            )
            val key = generator.generateKey()
            if (!isValidHmacSha256Key(key, alias)) {
                restoreJournalFailure(ProgrammableBackupRestoreJournalFailure.KEY_UNUSABLE)
            }
            return key
        } catch (failure: ProgrammableBackupRestoreJournalException) {
            // Rethrows the journal failure from the validation check so the generic catch does not
            // wrap it a second time.
            throw failure
        } catch (error: Exception) {
            restoreJournalFailure(ProgrammableBackupRestoreJournalFailure.KEY_UNUSABLE, error)
        }
    }

    private companion object {
        val HmacKeyLock = Any()
    }
}
