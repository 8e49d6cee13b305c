/*
 * Holds one flat record of a vault's inactivity contract state as plain strings and numbers, with
 * nullable fields for values that may not be set yet, such as the last transition, the terminal
 * outcome and the last event.
 */
package com.alnemex.android.wallet.inactivity

/**
 * As a data class, two instances are equal when every field matches, and copy gives a changed
 * record without altering the original.
 */
data class InactivityStateColumns(
    val schemaVersion: Int,
    val vaultId: String,
    val walletRootId: String,
    val templateId: String,
    val network: String,
    val artifactProfile: String,
    val status: String,
    val contractTransactionId: String,
    val contractOutputIndex: Long,
    val contractBlockHash: String,
    val contractBlockDaaScore: Long,
    val covenantId: String,
    val contractValue: Long,
    val contractScriptHash: String,
    val ownerPublicKeyHex: String,
    val inactivityDelayDaa: Long,
    val heartbeatCounter: Long,
    val minerFee: Long,
    val maxExecutorBounty: Long,
    val readyDaaScore: Long,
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
    val terminalExecutorBounty: Long?,
    val lastEventId: String?,
    val lastEventHash: String?,
    val updatedAtMillis: Long,
)
