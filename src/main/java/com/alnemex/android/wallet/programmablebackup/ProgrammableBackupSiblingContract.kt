/*
 * Defines the fixed names, sizes and limits of the encrypted sibling format, and builds its byte
 * forms: validated context JSON, header JSON, full envelope JSON, and the AAD that binds header
 * and context together. Each JSON form is written by hand with keys in alphabetical order and no
 * whitespace, so equal inputs always give identical bytes. Context bytes are produced only after
 * validateContext passes, and canonicalAadBytes expects the header and context bytes built here.
 */
package com.alnemex.android.wallet.programmablebackup

import java.nio.ByteBuffer
import java.nio.ByteOrder

object ProgrammableBackupSiblingContract {
    const val Type = "alnemex_programmable_backup_sibling_v1"
    const val SchemaVersion = 1
    const val Kdf = "hkdf-sha256"
    const val CipherSuite = "aes-256-gcm"
    const val HkdfInfoUtf8 = "ALNEMEX_PROGRAMMABLE_BACKUP_SIBLING_KEY_V1"
    const val AadDomainUtf8 = "ALNEMEX_PROGRAMMABLE_BACKUP_SIBLING_AAD_V1"
    const val MaximumSiblingBytes = 1_400_000
    const val MaximumPlaintextBytes = 1_048_576
    const val KeyMaterialBytes = 32
    const val DerivedKeyBytes = 32
    const val SaltBytes = 16
    const val NonceBytes = 12
    const val GcmTagBytes = 16

    /**
     * Key names of the full envelope, matching the keys canonicalEnvelopeBytes writes; exposed
     * through envelopeFields.
     */
    private val EnvelopeFields = setOf(
        "cipherSuite",
        "ciphertextAndTagBase64Url",
        "kdf",
        "nonceBase64Url",
        "saltBase64Url",
        "schemaVersion",
        "type",
    )
    private val AllowedNetworks = setOf("devnet", "testnet-10")

    internal fun canonicalContextBytes(
        context: ProgrammableBackupSiblingContext,
    ): ByteArray {
        // Values are appended without JSON escaping, so validation has to come first: it limits
        // the strings to lowercase hex UUIDs and listed network names, which need no escaping.
        validateContext(context)
        return buildString(capacity = 192) {
            append("{\"backupId\":\"").append(context.backupId)
            append("\",\"exportedAtMillis\":").append(context.exportedAtMillis)
            append(",\"network\":\"").append(context.network)
            append("\",\"sectionSchemaVersion\":").append(context.sectionSchemaVersion)
            append(",\"walletRootId\":\"").append(context.walletRootId)
            append("\"}")
        }.toByteArray(Charsets.UTF_8)
    }

    internal fun canonicalHeaderBytes(
        nonceBase64Url: String,
        saltBase64Url: String,
    ): ByteArray = buildString(capacity = 224) {
        append("{\"cipherSuite\":\"")
        append(CipherSuite)
        append("\",\"kdf\":\"")
        append(Kdf)
        append("\",\"nonceBase64Url\":\"")
        append(nonceBase64Url)
        append("\",\"saltBase64Url\":\"")
        append(saltBase64Url)
        append("\",\"schemaVersion\":")
        append(SchemaVersion)
        append(",\"type\":\"")
        append(Type)
        append("\"}")
    }.toByteArray(Charsets.UTF_8)

    /**
     * Lays out the domain tag, then each part prefixed by its 4-byte big-endian length, so bytes
     * cannot shift between header and context without changing the result.
     */
    internal fun canonicalAadBytes(
        canonicalHeader: ByteArray,
        canonicalContext: ByteArray,
    ): ByteArray {
        if (canonicalHeader.isEmpty() || canonicalContext.isEmpty()) {
            siblingFailure(ProgrammableBackupSiblingCodecFailure.INVALID_CONTEXT)
        }
        val domain = AadDomainUtf8.toByteArray(Charsets.US_ASCII)
        // For example, the 42-byte domain with a 150-byte header and a 140-byte context gives 42 +
        // 4 + 150 + 4 + 140 = 340 bytes.
        val length = domain.size + Int.SIZE_BYTES +
            canonicalHeader.size + Int.SIZE_BYTES + canonicalContext.size
        return ByteBuffer.allocate(length)
            .order(ByteOrder.BIG_ENDIAN)
            .put(domain)
            .putInt(canonicalHeader.size)
            .put(canonicalHeader)
            .putInt(canonicalContext.size)
            .put(canonicalContext)
            .array()
    }

    /**
     * Same keys as the header, plus ciphertextAndTagBase64Url placed where alphabetical order puts
     * it.
     */
    internal fun canonicalEnvelopeBytes(
        ciphertextAndTagBase64Url: String,
        nonceBase64Url: String,
        saltBase64Url: String,
    ): ByteArray = buildString(capacity = ciphertextAndTagBase64Url.length + 256) {
        append("{\"cipherSuite\":\"")
        append(CipherSuite)
        append("\",\"ciphertextAndTagBase64Url\":\"")
        append(ciphertextAndTagBase64Url)
        append("\",\"kdf\":\"")
        append(Kdf)
        append("\",\"nonceBase64Url\":\"")
        append(nonceBase64Url)
        append("\",\"saltBase64Url\":\"")
        append(saltBase64Url)
        append("\",\"schemaVersion\":")
        append(SchemaVersion)
        append(",\"type\":\"")
        append(Type)
        append("\"}")
    }.toByteArray(Charsets.UTF_8)

    internal fun envelopeFields(): Set<String> = EnvelopeFields

    private fun validateContext(context: ProgrammableBackupSiblingContext) {
        // Rejects non-UUID ids, schema versions outside 1..65535, networks outside
        // AllowedNetworks, and timestamps of zero or below, all with INVALID_CONTEXT.
        val invalid = !context.backupId.isCanonicalUuid() ||
            !context.walletRootId.isCanonicalUuid() ||
            context.sectionSchemaVersion !in 1..65_535 ||
            context.network !in AllowedNetworks ||
            context.exportedAtMillis <= 0L
        if (invalid) siblingFailure(ProgrammableBackupSiblingCodecFailure.INVALID_CONTEXT)
    }

    /**
     * Accepts only the 36-character 8-4-4-4-12 form with lowercase hex digits; uppercase digits or
     * braces fail.
     */
    private fun String.isCanonicalUuid(): Boolean =
        length == 36 &&
            this[8] == '-' && this[13] == '-' &&
            this[18] == '-' && this[23] == '-' &&
            indices.all { index ->
                if (index == 8 || index == 13 || index == 18 || index == 23) return@all true
                when (this[index]) {
                    in '0'..'9', in 'a'..'f' -> true
                    else -> false
                }
            }
}
