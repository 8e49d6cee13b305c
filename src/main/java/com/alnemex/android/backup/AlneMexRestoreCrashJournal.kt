/*
 * Shared pieces of an encrypted restore crash journal: on-disk envelope size limits, URL-safe
 * unpadded Base64 with length caps, lowercase-hex SHA-256, case-folded string canonicalization,
 * and a keystore-backed AES key provider. Record equality is decided by comparing serialized JSON
 * text.
 */
package com.alnemex.android.backup

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Locale
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import org.json.JSONArray
import org.json.JSONObject

internal const val journalDirectoryName = "alnemex-restore-crash-journal-v1"
internal const val activeJournalFileName = "active.restore-journal"
internal const val maximumJournalPlaintextBytes = 100663296

private const val journalKeyAlias = "alnemex_restore_crash_journal_aes_v1"
private const val envelopeVersion = 1
private const val aesTransformation = "AES/GCM/NoPadding"
private const val androidKeyStore = "AndroidKeyStore"
private const val nonceBytes = 12
private const val gcmTagBytes = 16
private const val journalSchemaVersion = 1
internal val journalMagic = "ALNEMEX_RESTORE_JOURNAL_V1".toByteArray(Charsets.US_ASCII)
internal val journalAad = "ALNEMEX_RESTORE_JOURNAL_AAD_V1".toByteArray(Charsets.US_ASCII)

// Size bounds for an encrypted journal envelope on disk.
internal val minimumEnvelopeBytes: Long = journalMagic.size + 41L
/**
 * The 26-byte magic plus 12 fixed bytes, the nonce and the GCM tag sit around at most
 * maximumJournalPlaintextBytes of ciphertext, so the upper bound is 26+12+12+16+100663296 =
 * 100663362 bytes.
 */
internal val maximumEnvelopeBytes: Long =
    journalMagic.size + 12L + nonceBytes + gcmTagBytes + maximumJournalPlaintextBytes
internal val lowerHexSha256 = Regex("^[a-f0-9]{64}$")
internal val journalRecordKeys = setOf(
    "schemaVersion",
    "operationId",
    "backupSha256",
    "exportedAtMillis",
    "walletBindings",
    "phase",
    "createdAtMillis",
    "updatedAtMillis",
    "preimage",
    "expectedPostimage",
)

internal fun ByteArray.toJournalBase64(): String =
    Base64.encodeToString(this, Base64.NO_WRAP or Base64.URL_SAFE or Base64.NO_PADDING)

/**
 * Unpadded Base64 needs ceil(4n/3) characters for n bytes, so the text cap is (4*max+2)/3; for
 * maximumBytes 32 that is 130/3 = 43 characters. The arithmetic is done in Long and clamped to Int
 * range so large limits cannot overflow. Blank text, decode errors and an empty result all surface
 * as the same corrupt-journal exception.
 */
internal fun String.fromJournalBase64(maximumBytes: Int): ByteArray {
    if (
        isBlank() ||
        length > (((maximumBytes.toLong() * 4L) + 2L) / 3L).coerceAtMost(Int.MAX_VALUE.toLong())
    ) {
        throw AlneMexBackupException("backup_restore_journal_corrupt")
    }
    val decoded = try {
        Base64.decode(this, Base64.NO_WRAP or Base64.URL_SAFE or Base64.NO_PADDING)
    } catch (throwable: Throwable) {
        throw AlneMexBackupException("backup_restore_journal_corrupt", throwable)
    }
    if (decoded.isEmpty() || decoded.size > maximumBytes) {
        throw AlneMexBackupException("backup_restore_journal_corrupt")
    }
    return decoded
}

/**
 * Each byte is masked to 0..255 and printed as two lowercase hex digits, giving 64 characters that
 * match lowerHexSha256.
 */
internal fun journalSha256(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { byte ->
        "%02x".format(byte.toInt() and 0xff)
    }

/**
 * Locale.US keeps lowercasing independent of the device locale, so the same input always
 * canonicalizes identically.
 */
internal fun String.canonicalJournalValue(): String =
    trim().lowercase(Locale.US)

internal val AlneMexRestoreCrashPhase.requiresPostimage: Boolean
    get() = this in setOf(
        AlneMexRestoreCrashPhase.PostimageVerified,
        AlneMexRestoreCrashPhase.Committed,
        AlneMexRestoreCrashPhase.CommittedFinalized,
    )

/**
 * A null record never matches, and two records match only when their JSON serializations are the
 * identical string.
 */
internal fun contentEquals(
    record: AlneMexRestoreCrashJournalRecord?,
    other: AlneMexRestoreCrashJournalRecord,
): Boolean =
    record != null && record.toJson().toString() == other.toJson().toString()

/** The crash-journal key: one AES-256 key in the Android keystore, made on first use. */
class AndroidKeystoreAlneMexRestoreCrashJournalKeyProvider : AlneMexRestoreCrashJournalKeyProvider {
    // Locking on the class object stops two callers in this process from generating the key at
    // once. An alias that exists but does not yield a SecretKey raises an error instead of being
    // replaced. Because randomized encryption is required, the keystore supplies the GCM IV and
    // rejects caller-chosen IVs when encrypting.
    override fun getOrCreate(): SecretKey = synchronized(AndroidKeystoreAlneMexRestoreCrashJournalKeyProvider::class.java) {
        val keyStore = KeyStore.getInstance(androidKeyStore).apply { load(null) }
        (keyStore.getKey(journalKeyAlias, null) as? SecretKey)?.let { return it }
        if (keyStore.containsAlias(journalKeyAlias)) throw AlneMexBackupException("backup_restore_journal_key_unusable")
        KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, androidKeyStore).apply {
            init(
                KeyGenParameterSpec.Builder(journalKeyAlias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(256)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true)
                    .build(),
            )
        }.generateKey()
    }
}
