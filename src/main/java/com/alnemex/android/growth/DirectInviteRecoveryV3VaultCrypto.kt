/*
 * Seals a Recovery v3 vault payload into an AES-GCM envelope and opens such envelopes back into
 * payloads. seal encodes the payload to canonical bytes, encrypts them under the contract AAD and
 * packs ciphertext and nonce with the envelope codec; open parses the envelope, decrypts, and
 * insists the plaintext re-encodes to the same bytes. Both paths notify the observer before any
 * work and require an AES-256 key, judged by raw key length or by Android Keystore properties.
 * Byte arrays in results are handed out only as copies.
 */
package com.alnemex.android.growth

import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import java.security.InvalidAlgorithmParameterException
import javax.crypto.SecretKeyFactory

/**
 * nonceSource is consulted only for keys that expose encoded bytes; observer defaults to None.
 */
internal class DirectInviteRecoveryV3VaultCrypto(
    private val nonceSource: DirectInviteRecoveryV3NonceSource =
        SecureRandomDirectInviteRecoveryV3NonceSource(),
    private val observer: DirectInviteRecoveryV3CryptoObserver =
        DirectInviteRecoveryV3CryptoObserver.None,
) {
    /**
     * Holds the envelope bytes and the canonical plaintext they encrypt; accessors return copies
     * so the stored arrays cannot be mutated.
     */
    data class Sealed internal constructor(
        private val envelopeBytes: ByteArray,
        private val canonicalPlaintext: ByteArray,
    ) {
        fun envelopeBytes(): ByteArray = envelopeBytes.copyOf()

        fun canonicalPlaintext(): ByteArray = canonicalPlaintext.copyOf()
    }

    /**
     * canonicalBytes is the re-encoding of payload, which open has already checked equals the
     * decrypted plaintext byte for byte.
     */
    data class Opened internal constructor(
        val payload: DirectInviteRecoveryV3VaultPayload,
        private val canonicalBytes: ByteArray,
    ) {
        fun canonicalBytes(): ByteArray = canonicalBytes.copyOf()
    }

    fun seal(
        payload: DirectInviteRecoveryV3VaultPayload,
        key: SecretKey,
    ): Sealed {
        // Runs before encoding, so the observer is told of a seal even when encoding or encryption
        // later throws.
        observer.onSeal()
        val canonicalPlaintext = DirectInviteRecoveryV3ModelCodec.encodeVault(payload)
        val encrypted = encrypt(
            canonicalPlaintext,
            key,
            DirectInviteRecoveryV3VaultCryptoContract.aad,
        )
        val envelope = DirectInviteRecoveryV3EncryptedEnvelope(
            ciphertextAndTag = encrypted.ciphertextAndTag,
            nonce = encrypted.nonce,
        )
        val envelopeBytes = DirectInviteRecoveryV3EnvelopeCodec.encode(envelope)
        return Sealed(
            envelopeBytes = envelopeBytes,
            canonicalPlaintext = canonicalPlaintext,
        )
    }

    fun open(
        envelopeBytes: ByteArray,
        key: SecretKey,
    ): Opened {
        observer.onOpen()
        val envelope = DirectInviteRecoveryV3ModelCodec.decodeEnvelope(envelopeBytes)
        // GCM verifies the tag over ciphertext and AAD, so a wrong key, nonce, AAD or any altered
        // byte makes doFinal throw instead of returning plaintext.
        val plaintext = crypt(
            Cipher.DECRYPT_MODE,
            envelope.ciphertextAndTag(),
            key,
            envelope.nonce(),
            DirectInviteRecoveryV3VaultCryptoContract.aad,
        )
        val decoded = DirectInviteRecoveryV3ModelCodec.decodeVault(plaintext)
        val reencoded = DirectInviteRecoveryV3ModelCodec.encodeVault(decoded)
        // A plaintext that decodes but is not the exact encoding of its own decoded value is
        // rejected, so each accepted payload has a single byte form.
        if (!MessageDigest.isEqual(plaintext, reencoded)) {
            throw DirectInviteRecoveryV3CodecException(
                DirectInviteRecoveryV3CodecFailure.NonCanonicalJson,
                "Recovery-v3 plaintext was not byte-exact canonical JSON",
            )
        }
        return Opened(
            payload = decoded,
            canonicalBytes = reencoded,
        )
    }

    internal fun sealBytesForTesting(
        plaintext: ByteArray,
        key: SecretKey,
        nonce: ByteArray,
        aad: ByteArray,
    ): ByteArray = crypt(Cipher.ENCRYPT_MODE, plaintext, key, nonce, aad)

    internal fun openBytesForTesting(
        ciphertextAndTag: ByteArray,
        key: SecretKey,
        nonce: ByteArray,
        aad: ByteArray,
    ): ByteArray = crypt(Cipher.DECRYPT_MODE, ciphertextAndTag, key, nonce, aad)

    /**
     * Uses a fresh source nonce for keys with encoded bytes, otherwise lets the provider choose,
     * and returns whichever nonce the cipher actually used.
     */
    private fun encrypt(
        plaintext: ByteArray,
        key: SecretKey,
        aad: ByteArray,
    ): Encrypted {
        require(key.isUsableAes256Key()) {
            "Recovery-v3 requires an AES-256 key"
        }
        val cipher = Cipher.getInstance(DirectInviteRecoveryV3VaultCryptoContract.transformation)
        // Keys that expose no encoded material let the cipher pick the nonce.
        val requestedNonce = key.encoded?.let {
            nonceSource.freshNonce().also {
                require(it.size == DirectInviteRecoveryV3VaultCryptoContract.nonceBytes) {
                    "Recovery-v3 nonce source returned an invalid nonce"
                }
            }
        }
        if (requestedNonce == null) {
            cipher.init(Cipher.ENCRYPT_MODE, key)
        } else {
            cipher.init(
                Cipher.ENCRYPT_MODE,
                key,
                GCMParameterSpec(
                    DirectInviteRecoveryV3VaultCryptoContract.tagBits,
                    requestedNonce,
                ),
            )
        }
        cipher.updateAAD(aad)
        val ciphertextAndTag = cipher.doFinal(plaintext)
        // Read after doFinal so a provider-chosen nonce is captured for the envelope.
        val nonce = cipher.iv?.copyOf()
            ?: error("Recovery-v3 encryption did not expose its nonce")
        require(nonce.size == DirectInviteRecoveryV3VaultCryptoContract.nonceBytes) {
            "Recovery-v3 encryption returned an invalid nonce"
        }
        // When a nonce was requested, the cipher must have used exactly that one, or the envelope
        // would record a nonce that cannot decrypt it.
        requestedNonce?.let { requested ->
            require(MessageDigest.isEqual(requested, nonce)) {
                "Recovery-v3 encryption changed the requested nonce"
            }
        }
        return Encrypted(
            ciphertextAndTag = ciphertextAndTag,
            nonce = nonce,
        )
    }

    /**
     * Serves open and the test helpers; unlike encrypt it always takes the nonce from the caller
     * and requires it to be 12 bytes.
     */
    private fun crypt(
        mode: Int,
        input: ByteArray,
        key: SecretKey,
        nonce: ByteArray,
        aad: ByteArray,
    ): ByteArray {
        require(nonce.size == DirectInviteRecoveryV3VaultCryptoContract.nonceBytes)
        require(key.isUsableAes256Key()) {
            "Recovery-v3 requires an AES-256 key"
        }
        val cipher = Cipher.getInstance(DirectInviteRecoveryV3VaultCryptoContract.transformation)
        cipher.init(
            mode,
            key,
            GCMParameterSpec(DirectInviteRecoveryV3VaultCryptoContract.tagBits, nonce),
        )
        cipher.updateAAD(aad)
        return cipher.doFinal(input)
    }

    private data class Encrypted(
        val ciphertextAndTag: ByteArray,
        val nonce: ByteArray,
    )
}

/**
 * Accepts only Android Keystore AES keys of 256 bits, limited to GCM without padding and refusing
 * caller-supplied IVs; a null expectedAlias matches any alias, and any exception, such as from a
 * key the AndroidKeyStore factory cannot describe, yields false.
 */
internal fun SecretKey.isValidAndroidKeyStoreAes256Key(expectedAlias: String? = null): Boolean {
    if (!algorithm.equals("AES", ignoreCase = true)) return false

    return try {
        val keyInfo = SecretKeyFactory
            .getInstance(algorithm, "AndroidKeyStore")
            .getKeySpec(this, KeyInfo::class.java) as KeyInfo
        val requestedAlias = expectedAlias == null || keyInfo.keystoreAlias == expectedAlias
        // The infix or binds tighter than ==, so purposes must equal exactly encrypt plus decrypt;
        // any extra purpose fails.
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
        // If init accepts the IV, the key permits chosen nonces and the result is false; only
        // InvalidAlgorithmParameterException gives true, and any other failure gives false.
        Cipher.getInstance("AES/GCM/NoPadding").init(
            Cipher.ENCRYPT_MODE,
            this,
            GCMParameterSpec(128, ByteArray(12)),
        )
        false
    } catch (_: InvalidAlgorithmParameterException) {
        true
    } catch (_: Exception) {
        false
    }

/**
 * Keys with encoded bytes pass on length alone, e.g. 32 bytes × 8 = 256 passes while 16 bytes
 * gives 128 and fails; keys without encoded bytes go through the keystore property check with no
 * alias requirement.
 */
internal fun SecretKey.isUsableAes256Key(): Boolean {
    if (!algorithm.equals("AES", ignoreCase = true)) return false
    val encoded = encoded
    return if (encoded != null) {
        encoded.size * Byte.SIZE_BITS == 256
    } else {
        isValidAndroidKeyStoreAes256Key()
    }
}
