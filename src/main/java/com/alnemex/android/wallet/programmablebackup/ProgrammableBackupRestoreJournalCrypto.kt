/*
 * Seals journal bundles with AES-GCM and derives HMAC-SHA256 lookup tags, using two keys that are
 * checked when the object is built. hmacTag builds each tag over a domain string followed by
 * length-prefixed fields. Bundle envelopes carry AAD built from a
 * ProgrammableBackupRestoreJournalAad, so a payload moved to another record, or one whose stage,
 * generation, revision or timestamps were altered, fails to open. Callers store
 * metadataHmacKeyCheck and encryptedMetadataKeyCheck once, and verifyMetadata later uses them to
 * prove both keys are the same. Errors from the JCA are turned into journal failure codes by
 * cryptoBoundary, and top-level helpers check key properties held by the Android Keystore.
 */
package com.alnemex.android.wallet.programmablebackup

import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec

internal class ProgrammableBackupRestoreJournalCrypto(
    private val aesKey: SecretKey,
    private val hmacKey: SecretKey
) {
    init {
        // Rejecting bad keys here means every later method can assume an AES-256 key and an
        // HMAC-SHA256 key.
        if (!isValidAes256Key(aesKey) || !isValidHmacSha256Key(hmacKey)) {
            restoreJournalFailure(ProgrammableBackupRestoreJournalFailure.KEY_UNUSABLE)
        }
    }

    /**
     * An empty id fails with CORRUPT_RECORD inside writeLengthPrefixed, and cryptoBoundary passes
     * that code through unchanged.
     */
    fun walletRootTag(walletRootId: String): ByteArray =
        hmacTag(
            subdomain = WalletRootSubdomain,
            fields = arrayOf(walletRootId.encodeToByteArray())
        )

    fun bundleTag(canonicalBundle: ByteArray): ByteArray =
        hmacTag(
            subdomain = BundleSubdomain,
            fields = arrayOf(canonicalBundle)
        )

    /**
     * This value is deterministic for a given HMAC key, so a stored copy that differs shows that
     * the HMAC key has changed.
     */
    fun metadataHmacKeyCheck(): ByteArray =
        hmacTag(
            subdomain = KeyCheckSubdomain,
            fields = arrayOf(KeyCheckPlaintext)
        )

    /**
     * The AAD includes the HMAC check, so this envelope opens only under the same AES key and next
     * to the same HMAC check.
     */
    fun encryptedMetadataKeyCheck(hmacKeyCheck: ByteArray): ByteArray {
        hmacKeyCheck.requireTag()
        return seal(
            plaintext = KeyCheckPlaintext,
            aad = metadataAad(hmacKeyCheck),
            maximumPlaintextBytes = KeyCheckPlaintext.size
        )
    }

    fun verifyMetadata(hmacKeyCheck: ByteArray, encryptedKeyCheck: ByteArray) {
        hmacKeyCheck.requireTag()
        // The HMAC key is checked before any decryption. Each failure in this method, including
        // CORRUPT_RECORD raised inside open, is caught and reported as CORRUPT_METADATA.
        if (!constantTimeEquals(metadataHmacKeyCheck(), hmacKeyCheck)) {
            restoreJournalFailure(ProgrammableBackupRestoreJournalFailure.CORRUPT_METADATA)
        }

        val decrypted = try {
            open(
                sealedPayload = encryptedKeyCheck,
                aad = metadataAad(hmacKeyCheck),
                maximumPlaintextBytes = KeyCheckPlaintext.size
            )
        } catch (error: Exception) {
            restoreJournalFailure(ProgrammableBackupRestoreJournalFailure.CORRUPT_METADATA, error)
        }
        if (!constantTimeEquals(decrypted, KeyCheckPlaintext)) {
            restoreJournalFailure(ProgrammableBackupRestoreJournalFailure.CORRUPT_METADATA)
        }
    }

    fun sealBundle(
        canonicalBundle: ByteArray,
        aad: ProgrammableBackupRestoreJournalAad
    ): ByteArray = seal(
        plaintext = canonicalBundle,
        aad = aad.journalAad(),
        maximumPlaintextBytes = 1_048_576
    )

    fun openBundle(
        encryptedPayload: ByteArray,
        aad: ProgrammableBackupRestoreJournalAad
    ): ByteArray = open(
        sealedPayload = encryptedPayload,
        aad = aad.journalAad(),
        maximumPlaintextBytes = 1_048_576
    )

    fun tagsEqual(left: ByteArray, right: ByteArray): Boolean = constantTimeEquals(left, right)

    /**
     * The domain string is written without a prefix, but the subdomain and each field get a 4-byte
     * length. This keeps field boundaries unambiguous, so "ab"+"c" and "a"+"bc" produce different
     * payloads.
     */
    private fun hmacTag(subdomain: String, fields: Array<out ByteArray>): ByteArray {
        val payload = cryptoBoundary(ProgrammableBackupRestoreJournalFailure.KEY_UNUSABLE) {
            ByteArrayOutputStream().use { bytes ->
                DataOutputStream(bytes).use { output ->
                    output.write(LookupDomain.encodeToByteArray())
                    output.writeLengthPrefixed(subdomain.encodeToByteArray())
                    fields.forEach { output.writeLengthPrefixed(it) }
                }
                bytes.toByteArray()
            }
        }
        return cryptoBoundary(ProgrammableBackupRestoreJournalFailure.KEY_UNUSABLE) {
            Mac.getInstance(HmacAlgorithm).run {
                init(hmacKey)
                doFinal(payload)
            }
        }.also { it.requireTag() }
    }

    private fun metadataAad(hmacKeyCheck: ByteArray): ByteArray = ByteArrayOutputStream().use { bytes ->
        DataOutputStream(bytes).use { output ->
            output.write(MetadataAadDomain.encodeToByteArray())
            // Changing the schema or envelope version changes the AAD, so key-check envelopes
            // sealed under the old values stop opening.
            output.writeLong(ProgrammableBackupRestoreJournalContract.StorageSchemaVersion.toLong())
            output.writeLong(EnvelopeVersion.toLong())
            output.write(hmacKeyCheck)
        }
        bytes.toByteArray()
    }

    /**
     * Every field after the domain is fixed width: 8 + 32 + 32 + 6×8 bytes. That is why no length
     * prefixes are needed, and why both tags are size-checked first.
     */
    private fun ProgrammableBackupRestoreJournalAad.journalAad(): ByteArray {
        walletRootTag.requireTag()
        bundleTag.requireTag()
        return ByteArrayOutputStream().use { bytes ->
            DataOutputStream(bytes).use { output ->
                output.write(JournalAadDomain.encodeToByteArray())
                output.writeLong(storageSchemaVersion.toLong())
                output.write(walletRootTag)
                output.write(bundleTag)
                output.writeLong(stage.toLong())
                output.writeLong(generation)
                output.writeLong(revision)
                output.writeLong(createdAtMillis)
                output.writeLong(updatedAtMillis)
            }
            bytes.toByteArray()
        }
    }

    /**
     * Empty input or empty AAD is refused. The size limit is enforced before any encryption work.
     */
    private fun seal(
        plaintext: ByteArray,
        aad: ByteArray,
        maximumPlaintextBytes: Int
    ): ByteArray = cryptoBoundary(ProgrammableBackupRestoreJournalFailure.CORRUPT_RECORD) {
        if (plaintext.isEmpty() || plaintext.size > maximumPlaintextBytes || aad.isEmpty()) {
            restoreJournalFailure(ProgrammableBackupRestoreJournalFailure.CORRUPT_RECORD)
        }
        val cipher = Cipher.getInstance(AesTransformation)
        // No IV is passed, so the provider generates the nonce, which is then read back from
        // cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, aesKey)
        cipher.updateAAD(aad)
        val ciphertext = cipher.doFinal(plaintext)
        val nonce = cipher.iv
        // GCM adds exactly 16 tag bytes. For example, a 100-byte plaintext must yield 116
        // ciphertext bytes, which gives a 129-byte envelope.
        if (
            nonce == null ||
            nonce.size != NonceBytes ||
            ciphertext.size != plaintext.size + GcmTagBytes
        ) {
            restoreJournalFailure(ProgrammableBackupRestoreJournalFailure.CORRUPT_RECORD)
        }
        // Envelope layout: version byte, GCM nonce, ciphertext with appended tag.
        ByteArray(1 + nonce.size + ciphertext.size).also { envelope ->
            envelope[0] = EnvelopeVersion.toByte()
            nonce.copyInto(envelope, destinationOffset = 1)
            ciphertext.copyInto(envelope, destinationOffset = 1 + nonce.size)
        }
    }

    private fun open(
        sealedPayload: ByteArray,
        aad: ByteArray,
        maximumPlaintextBytes: Int
    ): ByteArray =
        cryptoBoundary(ProgrammableBackupRestoreJournalFailure.CORRUPT_RECORD) {
            // For bundles this allows 1,048,576 + 29 = 1,048,605 bytes. The minimum of 30 bytes
            // ensures at least one plaintext byte.
            val maximumEnvelopeBytes = maximumPlaintextBytes + EnvelopeOverheadBytes
            if (
                sealedPayload.size !in MinimumEnvelopeBytes..maximumEnvelopeBytes ||
                aad.isEmpty()
            ) {
                restoreJournalFailure(ProgrammableBackupRestoreJournalFailure.CORRUPT_RECORD)
            }
            // The byte is masked so that it is compared as an unsigned value from 0 to 255.
            if ((sealedPayload[0].toInt() and 0xff) != EnvelopeVersion) {
                restoreJournalFailure(ProgrammableBackupRestoreJournalFailure.CORRUPT_RECORD)
            }
            val nonce = sealedPayload.copyOfRange(1, 1 + NonceBytes)
            val ciphertext = sealedPayload.copyOfRange(1 + NonceBytes, sealedPayload.size)
            if (ciphertext.size !in (GcmTagBytes + 1)..(maximumPlaintextBytes + GcmTagBytes)) {
                restoreJournalFailure(ProgrammableBackupRestoreJournalFailure.CORRUPT_RECORD)
            }
            val cipher = Cipher.getInstance(AesTransformation)
            // A wrong key, a changed AAD or altered bytes make doFinal throw, and cryptoBoundary
            // reports that as CORRUPT_RECORD.
            cipher.init(Cipher.DECRYPT_MODE, aesKey, GCMParameterSpec(GcmTagBits, nonce))
            cipher.updateAAD(aad)
            cipher.doFinal(ciphertext).also { plaintext ->
                if (plaintext.isEmpty() || plaintext.size > maximumPlaintextBytes) {
                    restoreJournalFailure(ProgrammableBackupRestoreJournalFailure.CORRUPT_RECORD)
                }
            }
        }

    private fun ByteArray.requireTag() {
        if (size != ProgrammableBackupRestoreJournalContract.TagBytes) {
            restoreJournalFailure(ProgrammableBackupRestoreJournalFailure.CORRUPT_RECORD)
        }
    }

    /**
     * DataOutputStream.writeInt writes the length as a 4-byte big-endian value.
     */
    private fun DataOutputStream.writeLengthPrefixed(value: ByteArray) {
        if (value.isEmpty() || value.size > 1_048_576) {
            restoreJournalFailure(ProgrammableBackupRestoreJournalFailure.CORRUPT_RECORD)
        }
        writeInt(value.size)
        write(value)
    }

    /**
     * A ProgrammableBackupRestoreJournalException raised inside the block keeps its own failure
     * code. Any other exception is wrapped with the given code and kept as the cause.
     */
    private inline fun <T> cryptoBoundary(
        failure: ProgrammableBackupRestoreJournalFailure,
        block: () -> T
    ): T =
        try {
            block()
        } catch (error: ProgrammableBackupRestoreJournalException) {
            throw error
        } catch (error: Exception) {
            restoreJournalFailure(failure, error)
        }

    private companion object {
        const val EnvelopeVersion = 1
        const val NonceBytes = 12
        const val GcmTagBits = 128
        /**
         * 128 / 8 = 16 tag bytes, so the overhead is 1 + 12 + 16 = 29 and the minimum envelope is
         * 30 bytes.
         */
        const val GcmTagBytes = GcmTagBits / Byte.SIZE_BITS
        const val EnvelopeOverheadBytes = 1 + NonceBytes + GcmTagBytes
        const val MinimumEnvelopeBytes = EnvelopeOverheadBytes + 1
        const val AesTransformation = "AES/GCM/NoPadding"
        const val HmacAlgorithm = "HmacSHA256"

        const val LookupDomain: String =
            "ALNEMEX_PROGRAMMABLE_BACKUP_RESTORE_JOURNAL_LOOKUP_V1"
        const val MetadataAadDomain: String =
            "ALNEMEX_PROGRAMMABLE_BACKUP_RESTORE_JOURNAL_METADATA_AAD_V1"
        const val JournalAadDomain: String =
            "ALNEMEX_PROGRAMMABLE_BACKUP_RESTORE_JOURNAL_AAD_V1"
        const val WalletRootSubdomain: String = "wallet_root"
        const val BundleSubdomain: String = "bundle"
        const val KeyCheckSubdomain: String = "key_check"

        val KeyCheckPlaintext: ByteArray =
            "ALNEMEX_PROGRAMMABLE_BACKUP_RESTORE_JOURNAL_KEY_CHECK_V1".encodeToByteArray()
    }
}

private const val AndroidKeyStore = "AndroidKeyStore"

/**
 * The Android Keystore must be loaded with a null parameter before its entries can be read.
 */
internal fun androidKeyStore(): KeyStore =
    KeyStore.getInstance(AndroidKeyStore).apply { load(null) }

internal fun requireValidAlias(alias: String) {
    // A blank alias, or one longer than 128 characters, throws IllegalArgumentException.
    require(alias.isNotBlank() && alias.length <= 128)
}

internal fun isValidAes256Key(
    key: SecretKey,
    expectedAlias: String? = null,
): Boolean {
    if (!key.algorithm.equals(KeyProperties.KEY_ALGORITHM_AES, ignoreCase = true)) return false
    // A key that exposes encoded bytes is judged only by its algorithm and by being 32 bytes long.
    // Keystore keys return null here and go on to the KeyInfo checks.
    key.encoded?.let { return it.size * Byte.SIZE_BITS == 256 }
    // A key that is not in the Android Keystore, or whose alias differs from expectedAlias, yields
    // null and is rejected.
    val info = androidKeyInfo(key, expectedAlias) ?: return false
    // The key must be limited to AES-256 GCM with no padding and no digests, for encrypt and
    // decrypt only, and must refuse caller-supplied IVs.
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
    // As with AES, a key with readable encoded bytes needs only a length of 32 bytes.
    key.encoded?.let { return it.size * Byte.SIZE_BITS == 256 }
    val info = androidKeyInfo(key, expectedAlias) ?: return false
    // A keystore HMAC key must be 256 bits, used only to sign and verify, with SHA-256 as its only
    // digest and no block modes or paddings.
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
        // Any failure here, such as a key from another provider, is treated as having no keystore
        // info.
        val factory = SecretKeyFactory.getInstance(key.algorithm, AndroidKeyStore)
        (factory.getKeySpec(key, KeyInfo::class.java) as KeyInfo)
            .takeIf { expectedAlias == null || it.keystoreAlias == expectedAlias }
    } catch (e: Exception) {
        null
    }

private fun hasNoDigests(info: KeyInfo): Boolean =
    try {
        info.digests.isEmpty()
    } catch (e: IllegalStateException) {
        // Digest state that cannot be read counts as no digests.
        true
    } catch (e: Exception) {
        // Any other failure to read the digests fails the key check.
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
        // The cipher accepted the supplied IV, so randomized encryption is not enforced and the
        // key is rejected.
        false
    } catch (e: java.security.InvalidAlgorithmParameterException) {
        true
    } catch (e: Exception) {
        // Errors other than an IV rejection prove nothing, so they count as not enforced.
        false
    }

/**
 * MessageDigest.isEqual takes the same time wherever the first difference occurs, and it returns
 * false when the lengths differ.
 */
internal fun constantTimeEquals(left: ByteArray, right: ByteArray): Boolean =
    java.security.MessageDigest.isEqual(left, right)
