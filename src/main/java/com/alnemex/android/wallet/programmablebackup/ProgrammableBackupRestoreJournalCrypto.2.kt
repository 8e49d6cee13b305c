package com.alnemex.android.wallet.programmablebackup

import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory

private const val AndroidKeyStore = "AndroidKeyStore"

internal fun androidKeyStore(): KeyStore =
    KeyStore.getInstance(AndroidKeyStore).apply { load(null) }

internal fun requireValidAlias(alias: String) {
    // Alias must be non-blank and at most 128 characters, otherwise this throws
    // IllegalArgumentException.
    require(alias.isNotBlank() && alias.length <= 128)
}

internal fun isValidAes256Key(
    key: SecretKey,
    expectedAlias: String? = null,
): Boolean {
    if (!key.algorithm.equals(KeyProperties.KEY_ALGORITHM_AES, ignoreCase = true)) return false
    // A key that exposes its bytes is judged by length alone: 32 bytes × 8 = 256 bits.
    // Keystore-held keys return null here and fall through to the KeyInfo checks.
    key.encoded?.let { return it.size * Byte.SIZE_BITS == 256 }
    // A key whose info cannot be read, or whose alias differs from expectedAlias, is rejected.
    val info = androidKeyInfo(key, expectedAlias) ?: return false
    return info.keySize == 256 &&
        info.purposes ==
        (KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT) &&
        info.blockModes.toSet() == setOf(KeyProperties.BLOCK_MODE_GCM) &&
        info.encryptionPaddings.toSet() == setOf(KeyProperties.ENCRYPTION_PADDING_NONE) &&
        hasNoDigests(info) &&
        enforcesRandomizedEncryption(key)
}

internal fun isValidHmacSha256Key(
    key: SecretKey,
    expectedAlias: String? = null,
): Boolean {
    if (!key.algorithm.equals("HmacSHA256", ignoreCase = true)) return false
    key.encoded?.let { return it.size * Byte.SIZE_BITS == 256 }
    val info = androidKeyInfo(key, expectedAlias) ?: return false
    return info.keySize == 256 &&
        info.purposes == (KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY) &&
        info.digests.toSet() == setOf(KeyProperties.DIGEST_SHA256) &&
        info.blockModes.isEmpty() &&
        info.encryptionPaddings.isEmpty()
}

private fun androidKeyInfo(
    key: SecretKey,
    expectedAlias: String?,
): KeyInfo? =
    try {
        val factory = SecretKeyFactory.getInstance(key.algorithm, AndroidKeyStore)
        (factory.getKeySpec(key, KeyInfo::class.java) as KeyInfo)
            .takeIf { expectedAlias == null || it.keystoreAlias == expectedAlias }
    } catch (e: Exception) {
        // Any failure to read key info is treated as no info, so validation returns false.
        null
    }

private fun hasNoDigests(info: KeyInfo): Boolean =
    try {
        info.digests.isEmpty()
    } catch (e: IllegalStateException) {
        // Digest state that cannot be read counts as no digests.
        true
    } catch (e: Exception) {
        false
    }

// A key that requires randomized encryption rejects a caller-supplied IV.
private fun enforcesRandomizedEncryption(key: SecretKey): Boolean =
    try {
        javax.crypto.Cipher.getInstance("AES/GCM/NoPadding").init(
            javax.crypto.Cipher.ENCRYPT_MODE,
            key,
            javax.crypto.spec.GCMParameterSpec(128, ByteArray(12)),
        )
        // Init accepted a caller-chosen IV, so the key does not enforce randomized encryption.
        false
    } catch (e: java.security.InvalidAlgorithmParameterException) {
        true
    } catch (e: Exception) {
        false
    }

/**
 * Compares without stopping at the first differing byte; arrays of different length are unequal.
 */
internal fun constantTimeEquals(left: ByteArray, right: ByteArray): Boolean =
    java.security.MessageDigest.isEqual(left, right)
