/*
 * Holds readable contract details as strings and numbers, with SHA-256 digest strings for the
 * lifecycle, recovery and watchtower material.
 */
package com.alnemex.android.wallet.programmablebackup

/**
 * Visible only inside its module; the expected transaction id and the recovery and watchtower
 * digests may be null.
 */
internal data class ProgrammableBackupContractPrivateMetadata(
    val walletRootId: String,
    val network: String,
    val contractId: String,
    val instanceId: String,
    val templateId: String,
    val artifactId: String,
    val outpointTransactionId: String,
    val outpointIndex: Long,
    val contractAddress: String,
    val contractValueSompi: Long,
    val status: String,
    val revision: Long,
    val updatedAtMillis: Long,
    val expectedTransactionId: String?,
    val lifecycleSha256: String,
    val recoverySha256: String?,
    val watchtowerSha256: String?,
)
