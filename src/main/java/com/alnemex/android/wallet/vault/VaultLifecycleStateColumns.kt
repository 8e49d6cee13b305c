/*
 * Holds one vault's lifecycle record as flat values: identity, contract output, status, revision,
 * timing and optional transition, terminal and event links, with no behaviour.
 */
package com.alnemex.android.wallet.vault

/**
 * As a data class, equality and copy span every field; only the nullable fields may be omitted as
 * null.
 */
data class VaultLifecycleStateColumns(
    val schemaVersion: Int,
    val vaultId: String,
    val walletRootId: String,
    val templateId: String,
    val network: String,
    val variant: String,
    val artifactProfile: String,
    val status: String,
    val contractTransactionId: String,
    val contractOutputIndex: Long,
    val covenantId: String,
    val contractValue: Long,
    val contractScriptHash: String,
    val readyDaaScore: Long?,
    val lastObservedDaaScore: Long?,
    val revision: Long,
    val nextCheckAtMillis: Long,
    val previousStateHash: String?,
    val lastTransitionTransactionId: String?,
    val lastTransitionBlockHash: String?,
    val lastTransitionOperation: String?,
    val lastTransitionDaaScore: Long?,
    val terminalTransactionId: String?,
    val terminalBlockHash: String?,
    val lastEventId: String?,
    val lastEventHash: String?,
    val updatedAtMillis: Long,
)
