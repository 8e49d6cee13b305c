/*
 * Value record of one vault operation tied to an expected revision and state hash, naming a
 * contract output by transaction id and index, with a status, generation and timestamps.
 */
package com.alnemex.android.wallet.inactivity

data class InactivityIntentEntity(
    val walletRootId: String,
    val vaultId: String,
    val intentId: String,
    val expectedRevision: Long,
    val expectedStateHash: String,
    val operation: String,
    val contractTransactionId: String,
    val contractOutputIndex: Long,
    val candidateTransactionId: String?,
    val generation: Long,
    val status: String,
    val createdAtMillis: Long,
    val updatedAtMillis: Long,
    val resolvedAtMillis: Long?,
    val recordHash: String,
)
