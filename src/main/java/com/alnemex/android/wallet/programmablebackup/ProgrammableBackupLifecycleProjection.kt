package com.alnemex.android.wallet.programmablebackup

/**
 * Equality spans every field, including the nested outpoint and typed lifecycle. The expected
 * transaction id and both previous-state fields may be null.
 */
internal data class ProgrammableBackupLifecycleProjection(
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
