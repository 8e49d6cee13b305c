/*
 * Encrypts serialized wallets and wallet-root metadata with an AES-GCM key kept in the Android
 * Keystore, and reverses this on read. Encoding serializes to JSON first and then encrypts;
 * decoding decrypts first and then parses with the matching JSON codec. All key lookup, key
 * creation and cipher work runs under one companion-level lock that every instance shares,
 * whatever its alias. The key is created on first use and reused after that.
 */
package com.alnemex.android.data

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

internal class AndroidKeyStoreStoredWalletPayloadCodec(
    private val keyAlias: String = productionKeyAlias,
) : StoredWalletPayloadCodec {
    override fun encode(wallet: StoredWallet): String {
        val payload = StoredWalletPayloadJsonCodec.encode(wallet)
        // Serialization runs outside the lock, so only the keystore and cipher work is serialized.
        return synchronized(cryptoLock) {
            encrypt(payload)
        }
    }

    override fun decode(payload: String): StoredWallet =
        StoredWalletPayloadJsonCodec.decode(
            synchronized(cryptoLock) {
                decrypt(payload)
            },
        )

    /**
     * Decryption is the same as in decode. Only the JSON parsing step differs.
     */
    override fun decodeForRecoveryRevisionPreflight(payload: String): StoredWallet =
        StoredWalletPayloadJsonCodec.decodeForRecoveryRevisionPreflight(
            synchronized(cryptoLock) {
                decrypt(payload)
            },
        )

    override fun encodeWalletRootMetadata(metadata: WalletRootMetadata): String {
        val payload = WalletRootMetadataPayloadJsonCodec.encode(metadata)
        return synchronized(cryptoLock) {
            encrypt(payload)
        }
    }

    /**
     * The wallet is not encrypted. It is passed to the JSON decoder together with the decrypted
     * text.
     */
    override fun decodeWalletRootMetadata(payload: String, wallet: StoredWallet): WalletRootMetadata =
        WalletRootMetadataPayloadJsonCodec.decode(
            synchronized(cryptoLock) {
                decrypt(payload)
            },
            wallet,
        )

    // Output is Base64 of a JSON envelope holding the Base64 IV and ciphertext.
    private fun encrypt(plainText: String): String {
        val cipher = Cipher.getInstance(transformation)
        // No IV is supplied. Because the key requires randomized encryption, the keystore creates
        // a fresh IV, which is read back through cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        val ciphertext = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))
        val envelope = JSONObject()
            .put("iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .put("ciphertext", Base64.encodeToString(ciphertext, Base64.NO_WRAP))
            .toString()
        return Base64.encodeToString(envelope.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
    }

    private fun decrypt(encodedPayload: String): String {
        val envelope = JSONObject(String(Base64.decode(encodedPayload, Base64.NO_WRAP), Charsets.UTF_8))
        val iv = Base64.decode(envelope.getString("iv"), Base64.NO_WRAP)
        val ciphertext = Base64.decode(envelope.getString("ciphertext"), Base64.NO_WRAP)
        val cipher = Cipher.getInstance(transformation)
        // The IV must be the one stored at encryption time. doFinal throws if the ciphertext or
        // tag was altered or the key is different.
        cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), GCMParameterSpec(gcmTagBits, iv))
        return String(cipher.doFinal(ciphertext), Charsets.UTF_8)
    }

    private fun getOrCreateKey(): SecretKey {
        // The Android Keystore must be loaded with null before it can be queried.
        val keyStore = KeyStore.getInstance(androidKeyStore).apply { load(null) }
        // An entry under this alias that is not a secret key is treated as missing.
        val existing = keyStore.getEntry(keyAlias, null) as? KeyStore.SecretKeyEntry
        if (existing != null) return existing.secretKey

        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, androidKeyStore)
        val spec = KeyGenParameterSpec.Builder(
            keyAlias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build()
        keyGenerator.init(spec)
        return keyGenerator.generateKey()
    }

    private companion object {
        const val androidKeyStore = "AndroidKeyStore"
        const val transformation = "AES/GCM/NoPadding"
        const val gcmTagBits = 128
        const val productionKeyAlias = "alnemex_wallet_payload_v1"
        val cryptoLock = Any()
    }
}
