/*
 * Holds a vault lifecycle event as flat values, with event type and operation stored as strings
 * and the consumed outpoint split into a nullable transaction id and output index.
 */
package com.alnemex.android.wallet.vault

data class VaultLifecycleEventEntity(
    val walletRootId: String,
    val vaultId: String,
    val eventId: String,
    val eventHash: String,
    val recordHash: String,
    val eventType: String,
    val expectedRevision: Long,
    val expectedStateHash: String,
    val resultRevision: Long,
    val resultStateHash: String,
    val occurredAtMillis: Long,
    val operation: String?,
    val transactionId: String?,
    val consumedTransactionId: String?,
    val consumedOutputIndex: Long?,
)
