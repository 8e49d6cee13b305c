/*
 * Derives deterministic HMAC-SHA256 lookup tags and seals or opens AES-GCM envelopes for the
 * programmable-backup watch queue. An instance holds two keys: the caller's AES key, which seals
 * every envelope, and a 32-byte lookup key, which keys every tag. The lookup key is sealed under
 * the AES key by wrappedLookupKey and unwrapped again by the companion open. verifyMetadata can
 * then confirm, through an HMAC check and an encrypted key check, that both keys match the values
 * produced earlier. Each envelope is bound through its AAD to a fixed binary layout of its
 * context, and the file-level helpers decide which AES keys are acceptable.
 */
package com.alnemex.android.wallet.programmablebackup

import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Built only through create or open. Every method uses the same two keys, so one instance can seal
 * and later open any envelope it produced.
 */
internal class ProgrammableBackupWatchQueueCrypto private constructor(
    private val aesKey: SecretKey,
    lookupKeyBytes: ByteArray,
) {
    /**
     * HMAC-SHA256 key behind every tag. It leaves the instance only as the plaintext that
     * wrappedLookupKey seals.
     */
    private val lookupKey: SecretKeySpec

    init {
        lookupKey = SecretKeySpec(lookupKeyBytes.copyOf(), HmacAlgorithm)
        // The checks run after lookupKey is assigned. An AES key failing isValidWatchQueueAesKey
        // (called without an alias) or a lookup key other than 32 bytes is rejected with
        // KEY_UNUSABLE.
        if (!aesKey.isValidWatchQueueAesKey() || lookupKeyBytes.size != LookupKeyBytes) {
            watchQueueFailure(ProgrammableBackupWatchQueueFailure.KEY_UNUSABLE)
        }
    }

    /**
     * The result is always 61 bytes: 1 version byte, 12 nonce bytes, the 32-byte key and a 16-byte
     * GCM tag.
     */
    fun wrappedLookupKey(): ByteArray = seal(
        plaintext = lookupKey.encoded,
        aad = lookupWrapAad(),
        maximumPlaintextBytes = LookupKeyBytes,
    )

    /**
     * The same lookup key always yields the same 32 bytes, so verifyMetadata can recompute this
     * value and compare it with the one passed in.
     */
    fun metadataHmacKeyCheck(): ByteArray = tag(KeyCheckSubdomain, KeyCheckPlaintext)

    /**
     * The AAD covers the HMAC check and a SHA-256 of the wrapped lookup key, so the result opens
     * in verifyMetadata only alongside those same two values.
     */
    fun encryptedMetadataKeyCheck(
        hmacKeyCheck: ByteArray,
        wrappedLookupKey: ByteArray,
    ): ByteArray {
        hmacKeyCheck.requireTag()
        return seal(
            plaintext = KeyCheckPlaintext,
            aad = metadataAad(
                hmacKeyCheck = hmacKeyCheck,
                wrappedLookupKey = wrappedLookupKey,
            ),
            maximumPlaintextBytes = KeyCheckPlaintext.size,
        )
    }

    /**
     * The checks run in order: tag length, then the recomputed HMAC check, which proves the lookup
     * key, then decryption of the key check, which proves the AES key and the binding to both
     * other values. Any mismatch ends in INTEGRITY_FAILURE, and a normal return means every check
     * passed.
     */
    fun verifyMetadata(
        hmacKeyCheck: ByteArray,
        wrappedLookupKey: ByteArray,
        encryptedKeyCheck: ByteArray,
    ) {
        hmacKeyCheck.requireTag()
        if (!tagsEqual(hmacKeyCheck, metadataHmacKeyCheck())) {
            watchQueueFailure(ProgrammableBackupWatchQueueFailure.INTEGRITY_FAILURE)
        }
        val openedKeyCheck = open(
            sealedPayload = encryptedKeyCheck,
            aad = metadataAad(
                hmacKeyCheck = hmacKeyCheck,
                wrappedLookupKey = wrappedLookupKey,
            ),
            maximumPlaintextBytes = KeyCheckPlaintext.size,
        )
        // A successful decryption already authenticates the data; this also requires the plaintext
        // to equal the fixed key-check constant.
        if (!MessageDigest.isEqual(openedKeyCheck, KeyCheckPlaintext)) {
            watchQueueFailure(ProgrammableBackupWatchQueueFailure.INTEGRITY_FAILURE)
        }
    }

    /**
     * planSequence is encoded as decimal text, so 42 becomes the bytes "42" and -1 becomes "-1".
     * Each part gets its own length prefix inside tag, so moving characters between serviceId and
     * planId changes the result. Empty strings fail, because tag rejects empty fields.
     */
    fun queueTag(
        serviceId: String,
        planId: String,
        planSequence: Long,
        planSha256: String,
    ): ByteArray = tag(
        QueueSubdomain,
        serviceId.encodeToByteArray(),
        planId.encodeToByteArray(),
        planSequence.toString().encodeToByteArray(),
        planSha256.encodeToByteArray(),
    )

    /**
     * Each tag method uses its own subdomain, so walletRootTag("x") and serviceTag("x") differ
     * even though their field bytes match.
     */
    fun walletRootTag(walletRootId: String): ByteArray = tag(
        WalletRootSubdomain,
        walletRootId.encodeToByteArray(),
    )

    fun contractTag(
        walletRootId: String,
        contractId: String,
    ): ByteArray = tag(
        ContractSubdomain,
        walletRootId.encodeToByteArray(),
        contractId.encodeToByteArray(),
    )

    fun serviceTag(serviceId: String): ByteArray = tag(
        ServiceSubdomain,
        serviceId.encodeToByteArray(),
    )

    fun planHeadTag(planId: String): ByteArray = tag(
        PlanHeadSubdomain,
        planId.encodeToByteArray(),
    )

    /**
     * The queue tag must be 32 bytes (else INTEGRITY_FAILURE) and the token exactly 32 bytes (else
     * CRYPTO_FAILURE). The result ties the token to that one queue tag.
     */
    fun claimTokenTag(
        queueTag: ByteArray,
        token: ByteArray,
    ): ByteArray {
        queueTag.requireTag()
        if (token.size != 32) {
            watchQueueFailure(ProgrammableBackupWatchQueueFailure.CRYPTO_FAILURE)
        }
        return tag(ClaimTokenSubdomain, queueTag, token)
    }

    /** The returned blob contains no filename, not even a random row identifier. */
    fun sealPayload(
        plaintext: ByteArray,
        aad: ProgrammableBackupWatchQueueAad,
    ): ByteArray = seal(
        plaintext = plaintext,
        aad = rowAad(aad),
        maximumPlaintextBytes = 32 * 1024,
    )

    /**
     * Uses the same 32 KiB limit as sealPayload. The AAD must be rebuilt from exactly the values
     * used when sealing, or GCM authentication fails and this reports INTEGRITY_FAILURE.
     */
    fun openPayload(
        encryptedPayload: ByteArray,
        aad: ProgrammableBackupWatchQueueAad,
    ): ByteArray = open(
        sealedPayload = encryptedPayload,
        aad = rowAad(aad),
        maximumPlaintextBytes = 32 * 1024,
    )

    fun projectionReceiptTag(
        queueTag: ByteArray,
        receiptId: String,
    ): ByteArray {
        queueTag.requireTag()
        return tag(
            ProjectionReceiptSubdomain,
            queueTag,
            receiptId.encodeToByteArray(),
        )
    }

    /**
     * Head and receipt envelopes have their own limits, 4096 and 2048 bytes. Each limit matches
     * between its seal and open, so anything sealed here passes the size check on opening.
     */
    fun sealProjectionHead(
        plaintext: ByteArray,
        aad: ProgrammableBackupWatchProjectionHeadAad,
    ): ByteArray = seal(
        plaintext = plaintext,
        aad = projectionHeadAad(aad),
        maximumPlaintextBytes = 4096,
    )

    fun openProjectionHead(
        encryptedPayload: ByteArray,
        aad: ProgrammableBackupWatchProjectionHeadAad,
    ): ByteArray = open(
        sealedPayload = encryptedPayload,
        aad = projectionHeadAad(aad),
        maximumPlaintextBytes = 4096,
    )

    fun sealProjectionReceipt(
        plaintext: ByteArray,
        aad: ProgrammableBackupWatchProjectionReceiptAad,
    ): ByteArray = seal(
        plaintext = plaintext,
        aad = projectionReceiptAad(aad),
        maximumPlaintextBytes = 2048,
    )

    fun openProjectionReceipt(
        encryptedPayload: ByteArray,
        aad: ProgrammableBackupWatchProjectionReceiptAad,
    ): ByteArray = open(
        sealedPayload = encryptedPayload,
        aad = projectionReceiptAad(aad),
        maximumPlaintextBytes = 2048,
    )

    /**
     * MessageDigest.isEqual returns false for arrays of different lengths.
     */
    fun tagsEqual(
        left: ByteArray,
        right: ByteArray,
    ): Boolean = MessageDigest.isEqual(left, right)

    /**
     * The input is the lookup domain bytes without a prefix, then the subdomain and each field,
     * each preceded by its 4-byte big-endian length. For the fields "ab" and "c" the field part is
     * 00 00 00 02 'a' 'b' 00 00 00 01 'c', which differs from the encoding of "a" and "bc".
     */
    private fun tag(
        subdomain: String,
        vararg fields: ByteArray,
    ): ByteArray = cryptoBoundary {
        // Needs at least one field, each from 1 to 32768 bytes, or it fails with CRYPTO_FAILURE.
        if (fields.isEmpty() || fields.any { it.isEmpty() || it.size > MaximumTagFieldBytes }) {
            watchQueueFailure(ProgrammableBackupWatchQueueFailure.CRYPTO_FAILURE)
        }
        val input = ByteArrayOutputStream().use { buffer ->
            DataOutputStream(buffer).use { stream ->
                stream.write(LookupDomain.encodeToByteArray())
                stream.writeLengthPrefixed(subdomain.encodeToByteArray())
                fields.forEach { stream.writeLengthPrefixed(it) }
            }
            // The buffer is read after the DataOutputStream block has closed, so everything
            // written through that stream is present.
            buffer.toByteArray()
        }
        // A new Mac for each call keeps concurrent calls from sharing one Mac object.
        val mac = Mac.getInstance(HmacAlgorithm)
        mac.init(lookupKey)
        // requireTag enforces the 32-byte length that the AAD builders rely on when they write
        // tags without a length prefix.
        mac.doFinal(input).also { tag -> tag.requireTag() }
    }

    /**
     * Tags here carry no length prefix, so each must be exactly 32 bytes to keep the layout
     * fixed-width. Reordering or adding fields changes the AAD for every row, and rows sealed
     * before the change would then fail to open.
     */
    private fun rowAad(value: ProgrammableBackupWatchQueueAad): ByteArray {
        listOf(
            value.queueTag,
            value.walletRootTag,
            value.contractTag,
            value.serviceTag,
            value.planHeadTag,
        ).forEach { it.requireTag() }
        // claimTokenTag may be null; only a value that is present is checked.
        value.claimTokenTag?.requireTag()
        return ByteArrayOutputStream().use { buffer ->
            DataOutputStream(buffer).use { stream ->
                stream.write(RowAadDomain.encodeToByteArray())
                stream.writeLong(value.storageSchemaVersion.toLong())
                stream.write(value.queueTag)
                stream.write(value.walletRootTag)
                stream.write(value.contractTag)
                stream.write(value.serviceTag)
                stream.write(value.planHeadTag)
                stream.writeLong(value.planSequence)
                stream.writeLong(value.state.toLong())
                stream.writeLong(value.attemptCount.toLong())
                stream.writeLong(value.nextAttemptAtMillis)
                // Each optional value carries a 0 or 1 marker byte, so a missing value cannot be
                // mistaken for a present one.
                stream.writeOptionalLong(value.claimExpiresAtMillis)
                stream.writeOptionalBytes(value.claimTokenTag)
                stream.writeLong(value.createdAtMillis)
                stream.writeLong(value.updatedAtMillis)
            }
            buffer.toByteArray()
        }
    }

    private fun projectionHeadAad(value: ProgrammableBackupWatchProjectionHeadAad): ByteArray {
        value.queueTag.requireTag()
        return ByteArrayOutputStream().use { buffer ->
            DataOutputStream(buffer).use { stream ->
                stream.write(ProjectionHeadAadDomain.encodeToByteArray())
                stream.writeLong(value.storageSchemaVersion.toLong())
                stream.write(value.queueTag)
                stream.writeLong(value.updatedAtMillis)
            }
            buffer.toByteArray()
        }
    }

    private fun projectionReceiptAad(value: ProgrammableBackupWatchProjectionReceiptAad): ByteArray {
        value.queueTag.requireTag()
        value.receiptTag.requireTag()
        return ByteArrayOutputStream().use { buffer ->
            DataOutputStream(buffer).use { stream ->
                stream.write(ProjectionReceiptAadDomain.encodeToByteArray())
                stream.writeLong(value.storageSchemaVersion.toLong())
                stream.write(value.queueTag)
                stream.write(value.receiptTag)
                stream.writeLong(value.observedAtMillis)
                stream.writeLong(value.storedAtMillis)
            }
            buffer.toByteArray()
        }
    }

    private fun metadataAad(
        hmacKeyCheck: ByteArray,
        wrappedLookupKey: ByteArray,
    ): ByteArray {
        // Hashing yields 32 bytes whatever the wrapped key's length. The AAD is therefore the
        // domain, two longs, the 32-byte HMAC check and this 32-byte digest.
        val wrappedLookupKeyDigest = MessageDigest.getInstance("SHA-256")
            .digest(wrappedLookupKey)
        return ByteArrayOutputStream().use { buffer ->
            DataOutputStream(buffer).use { stream ->
                stream.write(MetadataAadDomain.encodeToByteArray())
                stream.writeLong(1L)
                stream.writeLong(1L)
                stream.write(hmacKeyCheck)
                stream.write(wrappedLookupKeyDigest)
            }
            buffer.toByteArray()
        }
    }

    /**
     * Must produce the same bytes as the AAD built inside the companion open, or unwrapping the
     * lookup key there fails.
     */
    private fun lookupWrapAad(): ByteArray = ByteArrayOutputStream().use { buffer ->
        DataOutputStream(buffer).use { stream ->
            stream.write(LookupWrapAadDomain.encodeToByteArray())
            stream.writeLong(EnvelopeVersion.toLong())
            stream.writeLong(1L)
        }
        buffer.toByteArray()
    }

    /**
     * The cipher is initialised without parameters, so the provider chooses the nonce, which is
     * read back from cipher.iv after encryption.
     */
    private fun seal(
        plaintext: ByteArray,
        aad: ByteArray,
        maximumPlaintextBytes: Int,
    ): ByteArray = cryptoBoundary {
        // Empty plaintext is refused. This is why open and MinimumEnvelopeBytes can require at
        // least one plaintext byte.
        if (plaintext.isEmpty() || plaintext.size > maximumPlaintextBytes || aad.isEmpty()) {
            watchQueueFailure(ProgrammableBackupWatchQueueFailure.CRYPTO_FAILURE)
        }
        val cipher = Cipher.getInstance(AesTransformation)
        cipher.init(Cipher.ENCRYPT_MODE, aesKey)
        cipher.updateAAD(aad)
        val ciphertext = cipher.doFinal(plaintext)
        val nonce = cipher.iv
        // With a 128-bit tag, GCM output is the plaintext length plus 16 bytes. Any other nonce
        // size or output size is refused.
        if (nonce == null ||
            nonce.size != NonceBytes ||
            ciphertext.size != plaintext.size + GcmTagBytes
        ) {
            watchQueueFailure(ProgrammableBackupWatchQueueFailure.CRYPTO_FAILURE)
        }
        // The layout is the version byte, the 12-byte nonce, then ciphertext with its tag
        // appended. For example, a 100-byte plaintext gives 1 + 12 + 116 = 129 bytes.
        ByteArray(1 + nonce.size + ciphertext.size).also { envelope ->
            envelope[0] = EnvelopeVersion.toByte()
            nonce.copyInto(envelope, destinationOffset = 1)
            ciphertext.copyInto(
                destination = envelope,
                destinationOffset = 1 + nonce.size,
            )
        }
    }

    private fun open(
        sealedPayload: ByteArray,
        aad: ByteArray,
        maximumPlaintextBytes: Int,
    ): ByteArray = try {
        // For the 32 KiB limit this is 30 + 32767 = 32797, that is, 29 bytes of overhead plus the
        // largest plaintext. For a 32-byte plaintext the accepted range is 30 to 61.
        val maximumSealedBytes = MinimumEnvelopeBytes +
            (maximumPlaintextBytes - 1)
        // The size test short-circuits, so the version byte is read only from an array of at least
        // 30 bytes. Masking with 0xFF reads it as unsigned.
        if (sealedPayload.size !in MinimumEnvelopeBytes..maximumSealedBytes ||
            sealedPayload[0].toInt() and 0xFF != EnvelopeVersion ||
            aad.isEmpty()
        ) {
            watchQueueFailure(ProgrammableBackupWatchQueueFailure.INTEGRITY_FAILURE)
        }
        val nonce = sealedPayload.copyOfRange(
            fromIndex = 1,
            toIndex = 1 + NonceBytes,
        )
        val ciphertext = sealedPayload.copyOfRange(
            fromIndex = 1 + NonceBytes,
            toIndex = sealedPayload.size,
        )
        val cipher = Cipher.getInstance(AesTransformation)
        cipher.init(
            Cipher.DECRYPT_MODE,
            aesKey,
            GCMParameterSpec(GcmTagBits, nonce),
        )
        cipher.updateAAD(aad)
        // A wrong key, nonce, ciphertext or AAD makes doFinal throw, and the outer catch turns
        // that into INTEGRITY_FAILURE.
        cipher.doFinal(ciphertext).also { plaintext ->
            if (plaintext.isEmpty() ||
                plaintext.size > maximumPlaintextBytes
            ) {
                watchQueueFailure(ProgrammableBackupWatchQueueFailure.INTEGRITY_FAILURE)
            }
        }
    } catch (error: ProgrammableBackupWatchQueueException) {
        // Failures raised above pass through with their own kind. Any other exception, such as a
        // failed GCM check, becomes INTEGRITY_FAILURE with the cause attached.
        throw error
    } catch (error: Exception) {
        watchQueueFailure(ProgrammableBackupWatchQueueFailure.INTEGRITY_FAILURE, error)
    }

    /**
     * A tag of the wrong length is reported as INTEGRITY_FAILURE wherever it is checked.
     */
    private fun ByteArray.requireTag() {
        if (size != 32) {
            watchQueueFailure(ProgrammableBackupWatchQueueFailure.INTEGRITY_FAILURE)
        }
    }

    /**
     * Used by tag and seal. A watch-queue exception passes through, and any other exception
     * becomes CRYPTO_FAILURE, whereas open maps the same kind of error to INTEGRITY_FAILURE.
     */
    private inline fun <T> cryptoBoundary(block: () -> T): T {
        return try {
            block()
        } catch (error: ProgrammableBackupWatchQueueException) {
            throw error
        } catch (error: Exception) {
            watchQueueFailure(ProgrammableBackupWatchQueueFailure.CRYPTO_FAILURE, error)
        }
    }

    private fun DataOutputStream.writeLengthPrefixed(value: ByteArray) {
        writeInt(value.size)
        write(value)
    }

    private fun DataOutputStream.writeOptionalLong(value: Long?) {
        writeByte(if (value == null) 0 else 1)
        if (value != null) writeLong(value)
    }

    /**
     * There is no length prefix; the only caller passes a claim tag already checked to be 32
     * bytes.
     */
    private fun DataOutputStream.writeOptionalBytes(value: ByteArray?) {
        writeByte(if (value == null) 0 else 1)
        if (value != null) write(value)
    }

    companion object {
        private const val LookupDomain =
            "ALNEMEX_PROGRAMMABLE_BACKUP_WATCH_QUEUE_LOOKUP_V1"
        private const val MetadataAadDomain =
            "ALNEMEX_PROGRAMMABLE_BACKUP_WATCH_QUEUE_METADATA_AAD_V1"
        private const val RowAadDomain =
            "ALNEMEX_PROGRAMMABLE_BACKUP_WATCH_QUEUE_ROW_AAD_V1"
        private const val ProjectionHeadAadDomain =
            "ALNEMEX_PROGRAMMABLE_BACKUP_WATCH_PROJECTION_HEAD_AAD_V1"
        private const val ProjectionReceiptAadDomain =
            "ALNEMEX_PROGRAMMABLE_BACKUP_WATCH_PROJECTION_RECEIPT_AAD_V1"
        private const val LookupWrapAadDomain =
            "ALNEMEX_PROGRAMMABLE_BACKUP_WATCH_QUEUE_LOOKUP_WRAP_AAD_V1"
        private const val KeyCheckSubdomain = "key_check"
        private const val QueueSubdomain = "queue"
        private const val WalletRootSubdomain = "wallet_root"
        private const val ContractSubdomain = "contract"
        private const val ServiceSubdomain = "service"
        private const val PlanHeadSubdomain = "plan_head"
        private const val ClaimTokenSubdomain = "claim_token"
        private const val ProjectionReceiptSubdomain = "projection_receipt"
        private const val HmacAlgorithm = "HmacSHA256"
        private const val AesTransformation = "AES/GCM/NoPadding"
        private const val EnvelopeVersion = 1
        private const val NonceBytes = 12
        private const val GcmTagBits = 128
        private const val GcmTagBytes = 16
        private const val LookupKeyBytes = 32

        // Version byte, nonce and GCM tag.
        private const val EnvelopeOverheadBytes = 1 + NonceBytes + GcmTagBytes
        /**
         * 30 bytes: 29 bytes of overhead plus at least one plaintext byte, matching seal's refusal
         * of empty plaintext.
         */
        private const val MinimumEnvelopeBytes = EnvelopeOverheadBytes + 1
        private const val MaximumTagFieldBytes = 32 * 1024
        /**
         * Known plaintext that encryptedMetadataKeyCheck seals and verifyMetadata requires to come
         * back unchanged.
         */
        private val KeyCheckPlaintext =
            "ALNEMEX_PROGRAMMABLE_BACKUP_WATCH_QUEUE_KEY_CHECK_V1"
                .encodeToByteArray()

        /**
         * The length is checked here because the bytes come from an outside randomness source. The
         * constructor then validates the AES key.
         */
        fun create(
            aesKey: SecretKey,
            randomness: ProgrammableBackupWatchQueueRandomness,
        ): ProgrammableBackupWatchQueueCrypto {
            val lookupKey = randomness.randomBytes(LookupKeyBytes)
            if (lookupKey.size != LookupKeyBytes) {
                watchQueueFailure(ProgrammableBackupWatchQueueFailure.CRYPTO_FAILURE)
            }
            return ProgrammableBackupWatchQueueCrypto(
                aesKey = aesKey,
                lookupKeyBytes = lookupKey,
            )
        }

        /**
         * Builds the wrap AAD inline because lookupWrapAad is an instance member. A wrong AES key
         * or a changed envelope ends as INTEGRITY_FAILURE.
         */
        fun open(
            aesKey: SecretKey,
            wrappedLookupKey: ByteArray,
        ): ProgrammableBackupWatchQueueCrypto {
            return try {
                val aad = ByteArrayOutputStream().use { buffer ->
                    DataOutputStream(buffer).use { stream ->
                        stream.write(LookupWrapAadDomain.encodeToByteArray())
                        stream.writeLong(EnvelopeVersion.toLong())
                        stream.writeLong(1L)
                    }
                    buffer.toByteArray()
                }
                val lookupKey = openWithKey(
                    aesKey = aesKey,
                    sealedPayload = wrappedLookupKey,
                    aad = aad,
                    maximumPlaintextBytes = LookupKeyBytes,
                )
                // openWithKey does not bound the plaintext size, so this check enforces exactly 32
                // bytes.
                if (lookupKey.size != LookupKeyBytes) {
                    watchQueueFailure(ProgrammableBackupWatchQueueFailure.INTEGRITY_FAILURE)
                }
                ProgrammableBackupWatchQueueCrypto(
                    aesKey = aesKey,
                    lookupKeyBytes = lookupKey,
                )
            } catch (error: ProgrammableBackupWatchQueueException) {
                throw error
            } catch (error: Exception) {
                watchQueueFailure(ProgrammableBackupWatchQueueFailure.INTEGRITY_FAILURE, error)
            }
        }

        /**
         * Same envelope checks and decryption as the instance open, but with the key passed in,
         * since no instance exists yet while unwrapping.
         */
        private fun openWithKey(
            aesKey: SecretKey,
            sealedPayload: ByteArray,
            aad: ByteArray,
            maximumPlaintextBytes: Int,
        ): ByteArray {
            if (sealedPayload.size !in MinimumEnvelopeBytes..(MinimumEnvelopeBytes + maximumPlaintextBytes - 1) ||
                sealedPayload[0].toInt() and 0xFF != EnvelopeVersion
            ) {
                watchQueueFailure(ProgrammableBackupWatchQueueFailure.INTEGRITY_FAILURE)
            }
            val cipher = Cipher.getInstance(AesTransformation)
            cipher.init(
                Cipher.DECRYPT_MODE,
                aesKey,
                GCMParameterSpec(
                    GcmTagBits,
                    sealedPayload.copyOfRange(1, 1 + NonceBytes),
                ),
            )
            cipher.updateAAD(aad)
            return cipher.doFinal(sealedPayload.copyOfRange(1 + NonceBytes, sealedPayload.size))
        }
    }
}

private const val AndroidKeyStore = "AndroidKeyStore"

/**
 * Accepts either an AES key whose raw bytes are readable or a key that AndroidKeyStore can
 * describe through KeyInfo.
 */
internal fun SecretKey.isValidWatchQueueAesKey(expectedAlias: String? = null): Boolean {
    val key = this
    if (!key.algorithm.equals(KeyProperties.KEY_ALGORITHM_AES, ignoreCase = true)) {
        return false
    }
    // A key that exposes its bytes is judged only by their length: exactly 32 bytes passes.
    // expectedAlias is ignored on this path.
    key.encoded?.let { encoded ->
        return encoded.size * Byte.SIZE_BITS == 256
    }
    val keyInfo = key.watchQueueKeyInfo(expectedAlias) ?: return false
    // The key must be 256-bit, have exactly the encrypt and decrypt purposes, allow only GCM and
    // no padding, have no digests and refuse a caller-chosen nonce. The infix or binds tighter
    // than ==, so purposes must equal the combined flags.
    return keyInfo.keySize == 256 &&
        keyInfo.purposes ==
        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT &&
        keyInfo.blockModes.toSet() == setOf(KeyProperties.BLOCK_MODE_GCM) &&
        keyInfo.encryptionPaddings.toSet() == setOf(KeyProperties.ENCRYPTION_PADDING_NONE) &&
        keyInfo.hasNoDigests &&
        key.enforcesRandomizedEncryption
}

/**
 * Any exception, such as a key that AndroidKeyStore cannot describe, yields null. An alias
 * mismatch also yields null when an alias is given.
 */
private fun SecretKey.watchQueueKeyInfo(expectedAlias: String?): KeyInfo? =
    try {
        (SecretKeyFactory.getInstance(algorithm, AndroidKeyStore)
            .getKeySpec(this, KeyInfo::class.java) as KeyInfo)
            .let { keyInfo ->
                if (expectedAlias != null && keyInfo.keystoreAlias != expectedAlias) {
                    null
                } else {
                    keyInfo
                }
            }
    } catch (_: Exception) {
        null
    }

/**
 * An IllegalStateException from digests counts as no digests. Any other exception counts as having
 * digests, which rejects the key.
 */
private val KeyInfo.hasNoDigests: Boolean
    get() = try {
        digests.isEmpty()
    } catch (_: IllegalStateException) {
        true
    } catch (_: Exception) {
        false
    }

// A key that requires randomized encryption rejects a caller-supplied IV.
private val SecretKey.enforcesRandomizedEncryption: Boolean
    get() = try {
        // This is only a probe: init alone decides the outcome and nothing is encrypted. A
        // successful init means the key accepted the nonce, so the result is false.
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, this, GCMParameterSpec(128, ByteArray(12)))
        false
    } catch (keyViolation: InvalidAlgorithmParameterException) {
        true
    } catch (_: Exception) {
        false
    }
