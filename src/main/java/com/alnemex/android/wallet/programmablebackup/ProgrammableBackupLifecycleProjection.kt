/*
 * Holds one projected lifecycle record: contract and wallet identity, current outpoint, value,
 * status and revision. Its current and optional previous state are each kept as a SHA-256 string
 * and canonical JSON, beside the typed lifecycle. Top-level helpers here convert Long to Int and
 * throw projection or restore failures.
 */
package com.alnemex.android.wallet.programmablebackup

import org.json.JSONObject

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
 * Only the upper bound is checked, so 3_000_000_000L fails with INVALID_RECORD, while 42L returns
 * 42.
 */
internal fun Long.toIntExact(): Int {
    if (this > Int.MAX_VALUE) fail(ProgrammableBackupLifecycleProjectionFailure.INVALID_RECORD)
    return toInt()
}

/**
 * Returning Nothing lets callers use fail as an expression, for example after an elvis operator.
 */
internal fun fail(failure: ProgrammableBackupLifecycleProjectionFailure): Nothing =
    throw ProgrammableBackupLifecycleProjectionException(failure)

fun restoreFail(failure: ProgrammableBackupLifecycleRestoreFailure): Nothing =
    throw ProgrammableBackupLifecycleRestoreException(failure)
