package com.alnemex.android.growth

import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import java.security.InvalidAlgorithmParameterException
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec

/**
 * Accepts only an AndroidKeyStore AES-256 key. Any lookup failure, including a key the keystore
 * does not hold, returns false.
 */
internal fun SecretKey.isValidAndroidKeyStoreAes256Key(expectedAlias: String? = null): Boolean {
    if (!algorithm.equals("AES", ignoreCase = true)) return false

    return try {
        val keyInfo = SecretKeyFactory
            .getInstance(algorithm, "AndroidKeyStore")
            .getKeySpec(this, KeyInfo::class.java) as KeyInfo
        val requestedAlias = expectedAlias == null || keyInfo.keystoreAlias == expectedAlias
        requestedAlias &&
            keyInfo.keySize == 256 &&
            keyInfo.purposes == KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT &&
            keyInfo.blockModes.toSet() == setOf(KeyProperties.BLOCK_MODE_GCM) &&
            keyInfo.encryptionPaddings.toSet() == setOf(KeyProperties.ENCRYPTION_PADDING_NONE) &&
            enforcesRandomizedEncryption()
    } catch (_: Exception) {
        false
    }
}

// A key that requires randomized encryption rejects a caller-supplied IV.
private fun SecretKey.enforcesRandomizedEncryption(): Boolean =
    try {
        // Tries to init with a caller-chosen 12-byte IV. A key that enforces randomized encryption
        // must refuse it.
        Cipher.getInstance("AES/GCM/NoPadding").init(
            Cipher.ENCRYPT_MODE,
            this,
            GCMParameterSpec(128, ByteArray(12)),
        )
        // Init succeeded, so the key accepts caller IVs and fails the check.
        false
    } catch (_: InvalidAlgorithmParameterException) {
        true
    } catch (_: Exception) {
        false
    }

internal fun SecretKey.isUsableAes256Key(): Boolean {
    if (!algorithm.equals("AES", ignoreCase = true)) return false
    val encoded = encoded
    // Exportable keys are checked by length: 32 bytes × 8 = 256. A key with no encoding must pass
    // the keystore check.
    return if (encoded != null) {
        encoded.size * Byte.SIZE_BITS == 256
    } else {
        isValidAndroidKeyStoreAes256Key()
    }
}
