/*
 * Flat storage row for a vault lifecycle intent, with operation and status kept as strings and the
 * consumed outpoint split into a transaction id and an output index.
 */
package com.alnemex.android.wallet.vault

data class VaultLifecycleIntentEntity(
    val walletRootId: String,
    val vaultId: String,
    val intentId: String,
    val operation: String,
    val expectedRevision: Long,
    val expectedStateHash: String,
    val consumedTransactionId: String,
    val consumedOutputIndex: Long,
    val transactionId: String,
    val status: String,
    val createdAtMillis: Long,
    val expiresAtMillis: Long,
    val resolvedAtMillis: Long?,
    val activeOutpointKey: String?
)
