package com.alnemex.android.wallet.programmablebackup

import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import java.security.InvalidAlgorithmParameterException
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec

private const val AndroidKeyStore = "AndroidKeyStore"

/**
 * Accepts only 256-bit AES: a key with readable bytes passes on length alone, a Keystore key only
 * if limited to encrypt/decrypt, GCM, no padding, no digests and randomized encryption.
 */
internal fun SecretKey.isValidWatchQueueAesKey(expectedAlias: String? = null): Boolean {
    val key = this
    if (!key.algorithm.equals(KeyProperties.KEY_ALGORITHM_AES, ignoreCase = true)) {
        return false
    }
    // Keystore keys return null here; a readable key needs 32 bytes (32 * 8 = 256) and skips the
    // Keystore checks.
    key.encoded?.let { encoded ->
        return encoded.size * Byte.SIZE_BITS == 256
    }
    val keyInfo = key.watchQueueKeyInfo(expectedAlias) ?: return false
    return keyInfo.keySize == 256 &&
        keyInfo.purposes ==
        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT &&
        keyInfo.blockModes.toSet() == setOf(KeyProperties.BLOCK_MODE_GCM) &&
        keyInfo.encryptionPaddings.toSet() == setOf(KeyProperties.ENCRYPTION_PADDING_NONE) &&
        keyInfo.hasNoDigests &&
        key.enforcesRandomizedEncryption
}

private fun SecretKey.watchQueueKeyInfo(expectedAlias: String?): KeyInfo? =
    try {
        (SecretKeyFactory.getInstance(algorithm, AndroidKeyStore)
            .getKeySpec(this, KeyInfo::class.java) as KeyInfo)
            .let { keyInfo ->
                if (expectedAlias != null && keyInfo.keystoreAlias != expectedAlias) {
                    // A key under another alias is reported as unreadable, so the caller rejects
                    // it.
                    null
                } else {
                    keyInfo
                }
            }
    } catch (_: Exception) {
        null
    }

private val KeyInfo.hasNoDigests: Boolean
    get() = try {
        digests.isEmpty()
    } catch (_: IllegalStateException) {
        true
    } catch (_: Exception) {
        // Only IllegalStateException counts as no digests; any other failure rejects the key.
        false
    }

// A key that requires randomized encryption rejects a caller-supplied IV.
private val SecretKey.enforcesRandomizedEncryption: Boolean
    get() = try {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, this, GCMParameterSpec(128, ByteArray(12)))
        // Init succeeding means a caller IV was accepted, so randomization is not enforced.
        false
    } catch (keyViolation: InvalidAlgorithmParameterException) {
        true
    } catch (_: Exception) {
        false
    }
