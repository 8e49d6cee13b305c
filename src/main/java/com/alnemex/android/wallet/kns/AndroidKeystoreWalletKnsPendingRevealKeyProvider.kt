/*
 * Two providers hand out AES-256 GCM keys held in the Android keystore, one for pending reveal
 * payloads and one for the media upload journal. Both use the shared androidKeystoreAesKey lookup.
 * Each provider serializes that lookup on a lock shared by its class, so two calls cannot both
 * find the alias missing and generate twice. The pending reveal provider creates a missing key on
 * every call, and the journal provider creates one only when built with createIfAbsent.
 */
package com.alnemex.android.wallet.kns

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/** AES-256-GCM key for the pending reveal payloads, kept in the Android keystore. */
internal class AndroidKeystoreWalletKnsPendingRevealKeyProvider(
    private val alias: String = "alnemex_wallet_kns_pending_reveal_v1",
) : WalletKnsPendingRevealSecretKeyProvider {
    override fun getOrCreateKey(): SecretKey = synchronized(KeyLock) {
        androidKeystoreAesKey(alias, createIfAbsent = true)
    }

    private companion object {
        val KeyLock = Any()
    }
}

/** AES-256-GCM key for the media upload journal; created only when [createIfAbsent] is set. */
internal class AndroidKeystoreWalletKnsMediaUploadJournalKeyProvider(
    private val createIfAbsent: Boolean,
    private val alias: String = "alnemex_wallet_kns_media_upload_journal_v1",
) : WalletKnsMediaUploadJournalSecretKeyProvider {
    override fun key(): SecretKey = synchronized(KeyLock) {
        androidKeystoreAesKey(alias, createIfAbsent)
    }

    private companion object {
        val KeyLock = Any()
    }
}

/**
 * Returns the stored key when the alias holds a secret key. If the alias exists but holds no
 * secret key, or creation is not allowed, it throws KeyStoreException and never overwrites the
 * entry.
 */
private fun androidKeystoreAesKey(alias: String, createIfAbsent: Boolean): SecretKey {
    val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    (keyStore.getKey(alias, null) as? SecretKey)?.let { return it }
    if (keyStore.containsAlias(alias) || !createIfAbsent) {
        throw java.security.KeyStoreException("Keystore key unavailable")
    }
    val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
    // Randomized encryption is required, so the keystore refuses a caller-chosen IV when
    // encrypting with this key.
    generator.init(
        KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setKeySize(256)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build(),
    )
    return generator.generateKey()
}
