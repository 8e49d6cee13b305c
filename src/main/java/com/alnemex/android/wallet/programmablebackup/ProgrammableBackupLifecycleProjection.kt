package com.alnemex.android.wallet.programmablebackup

import org.json.JSONObject

/**
 * Equality spans every field, including the nested outpoint and typed lifecycle. The expected
 * transaction id and both previous-state fields may be null.
 */
data class ProgrammableBackupLifecycleProjection(
    val contractId: String,
    val walletRootId: String,
    val network: ProgrammableBackupMaterialNetwork,
    val template: ProgrammableBackupMaterialTemplate,
    val instanceId: String,
    val currentOutpoint: ProgrammableBackupLifecycleOutpoint,
    val covenantId: String,
    val contractValueSompi: Long,
    val status: String,
    val revision: Long,
    val updatedAtMillis: Long,
    val expectedTransactionId: String?,
    val stateSha256: String,
    val stateCanonicalJson: String,
    val previousStateSha256: String?,
    val previousStateCanonicalJson: String?,
    val lifecycle: ProgrammableBackupTypedLifecycle,
)

/**
 * Key order is dropped; callers can compare only the set of names, e.g. for an exact-match check.
 */
private fun JSONObject.keysSet(): Set<String> = keys().asSequence().toSet()

private fun JSONObject.requiredObject(key: String): JSONObject {
    if (!has(key)) fail(ProgrammableBackupLifecycleProjectionFailure.INVALID_RECORD)
    return get(key) as? JSONObject ?: fail(ProgrammableBackupLifecycleProjectionFailure.INVALID_RECORD)
}

private fun JSONObject.requiredString(key: String): String {
    if (!has(key)) fail(ProgrammableBackupLifecycleProjectionFailure.INVALID_RECORD)
    return (get(key) as? String)?.takeIf { it.isNotEmpty() }
        ?: fail(ProgrammableBackupLifecycleProjectionFailure.INVALID_RECORD)
}

/**
 * The key must be present. An explicit JSON null returns null, while an absent key or an empty
 * string fails.
 */
private fun JSONObject.optionalString(key: String): String? {
    if (!has(key)) fail(ProgrammableBackupLifecycleProjectionFailure.INVALID_RECORD)
    val value = get(key)
    if (value === JSONObject.NULL) return null
    return (value as? String)?.takeIf { it.isNotEmpty() }
        ?: fail(ProgrammableBackupLifecycleProjectionFailure.INVALID_RECORD)
}

private fun JSONObject.requiredLong(key: String): Long {
    if (!has(key)) fail(ProgrammableBackupLifecycleProjectionFailure.INVALID_RECORD)
    val value = get(key)
    // Only integral boxed values pass, so 1.0 fails even though it is whole. Negative values fail
    // below.
    if (value !is Byte && value !is Short && value !is Int && value !is Long) fail(ProgrammableBackupLifecycleProjectionFailure.INVALID_RECORD)
    return (value as Number).toLong().takeIf { it >= 0L }
        ?: fail(ProgrammableBackupLifecycleProjectionFailure.INVALID_RECORD)
}

internal fun Long.toIntExact(): Int {
    // Values above Int.MAX_VALUE, such as 2147483648, are rejected rather than wrapping to a
    // negative Int.
    if (this > Int.MAX_VALUE) fail(ProgrammableBackupLifecycleProjectionFailure.INVALID_RECORD)
    return toInt()
}

/**
 * Returns Nothing, so it can end an elvis branch.
 */
internal fun fail(failure: ProgrammableBackupLifecycleProjectionFailure): Nothing =
    throw ProgrammableBackupLifecycleProjectionException(failure)

fun restoreFail(failure: ProgrammableBackupLifecycleRestoreFailure): Nothing =
    throw ProgrammableBackupLifecycleRestoreException(failure)
