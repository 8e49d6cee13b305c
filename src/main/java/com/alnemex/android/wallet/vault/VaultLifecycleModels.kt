/*
 * Builds and hashes a canonical record for a vault lifecycle event and holds shared validators.
 * vaultLifecycleEventRecordMaterial turns the event fields into one length-prefixed string.
 * vaultLifecycleEventRecordHash hashes that string with the native BLAKE2b-256 hex function and
 * lowercases the result. The validators throw IllegalArgumentException through require,
 * invalidVaultRecord is the shared failure, and the JSONObject and String extensions forward to
 * the top-level readers.
 */
package com.alnemex.android.wallet.vault

import com.alnemex.android.core.NativeAlneMexCore
import org.json.JSONObject

internal fun vaultLifecycleEventRecordMaterial(
    walletRootId: String,
    vaultId: String,
    eventId: String,
    eventHash: String,
    eventType: String,
    expectedRevision: Long,
    expectedStateHash: String,
    resultRevision: Long,
    resultStateHash: String,
    occurredAtMillis: Long,
    operation: String?,
    transactionId: String?,
    consumedTransactionId: String?,
    consumedOutputIndex: Long?,
): String {
    // The version tag and the fixed field order are part of the hash input, so reordering or
    // adding fields changes every record hash; null optionals become empty strings, so null and an
    // empty string hash the same.
    val fields = listOf(
        "alnemex-vault-lifecycle-event-record-v1",
        walletRootId,
        vaultId,
        eventId,
        eventHash,
        eventType,
        expectedRevision.toString(),
        expectedStateHash,
        resultRevision.toString(),
        resultStateHash,
        occurredAtMillis.toString(),
        operation.orEmpty(),
        transactionId.orEmpty(),
        consumedTransactionId.orEmpty(),
        consumedOutputIndex?.toString().orEmpty(),
    )
    // Each field is prefixed with its UTF-8 byte length and a colon.
    return buildString {
        // The length prefix keeps field boundaries unambiguous: fields "ab","c" give 2:ab1:c while
        // "a","bc" give 1:a2:bc.
        fields.forEach { field ->
            val byteLength = field.toByteArray(Charsets.UTF_8).size
            append(byteLength)
            append(':')
            append(field)
        }
    }
}

internal fun vaultLifecycleEventRecordHash(
    walletRootId: String,
    vaultId: String,
    eventId: String,
    eventHash: String,
    eventType: String,
    expectedRevision: Long,
    expectedStateHash: String,
    resultRevision: Long,
    resultStateHash: String,
    occurredAtMillis: Long,
    operation: String?,
    transactionId: String?,
    consumedTransactionId: String?,
    consumedOutputIndex: Long?,
): String = NativeAlneMexCore.blake2b256Utf8Hex(
    value = vaultLifecycleEventRecordMaterial(
        walletRootId = walletRootId,
        vaultId = vaultId,
        eventId = eventId,
        eventHash = eventHash,
        eventType = eventType,
        expectedRevision = expectedRevision,
        expectedStateHash = expectedStateHash,
        resultRevision = resultRevision,
        resultStateHash = resultStateHash,
        occurredAtMillis = occurredAtMillis,
        operation = operation,
        transactionId = transactionId,
        consumedTransactionId = consumedTransactionId,
        consumedOutputIndex = consumedOutputIndex,
    ),
).lowercase()

internal fun requireVaultIdentifier(value: String) {
    require(value.isNotEmpty())
    // This counts UTF-16 units, but the next check admits only ASCII, so a value that passes both
    // has this many bytes.
    require(value.length <= VaultLifecyclePersistenceContract.MaximumIdentifierBytes)
    // isLetterOrDigit alone would admit non-ASCII letters, so the 0x7F test limits identifiers to
    // ASCII letters, digits and the four listed marks.
    require(value.all { it.code <= 0x7F && (it.isLetterOrDigit() || it in setOf('-', '.', ':', '_')) })
}

internal fun requireVaultHash(value: String) {
    require(value.matches(VaultHashRegex))
}

internal fun requireOptionalVaultHash(value: String?) {
    value?.let(::requireVaultHash)
}

internal fun requireNonNegative(value: Long?) {
    value?.let { require(it >= 0) }
}

internal fun VaultLifecycleOutpoint.activeIntentKey(): String {
    validate()
    // Validation runs first, so the key is always 64 lowercase hex characters, a colon and a
    // decimal index.
    return "$transactionId:$index"
}

internal fun invalidVaultRecord(): Nothing = throw IllegalArgumentException("Invalid vault lifecycle record")

private val VaultHashRegex = Regex("^[0-9a-f]{64}$")

internal fun String.requireJson() = requireJson(this)

internal fun JSONObject.requireInt(field: String) = requireInt(this, field)

internal fun JSONObject.requireLong(field: String) = requireLong(this, field)

internal fun JSONObject.optionalLong(field: String) = optionalLong(this, field)

internal fun JSONObject.requireString(field: String) = requireString(this, field)

internal fun JSONObject.optionalString(field: String) = optionalString(this, field)

internal fun JSONObject.requireObject(field: String) = requireObject(this, field)

internal fun JSONObject.optionalObject(field: String) = optionalObject(this, field)

internal fun JSONObject.keysOf() = keysOf(this)
