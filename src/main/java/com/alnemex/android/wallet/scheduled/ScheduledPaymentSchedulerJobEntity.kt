/*
 * Holds one scheduler job as plain values: its wallet and contract identifiers, the contract
 * amount and timing, a status string with revision and attempt counters, and nullable lease,
 * chain-observation and result fields.
 */
package com.alnemex.android.wallet.scheduled

/**
 * As a data class it compares by all fields and offers copy, so a changed record is made by
 * copying with new field values.
 */
data class ScheduledPaymentSchedulerJobEntity(
    val schemaVersion: Int,
    val templateId: String,
    val jobId: String,
    val walletRootId: String,
    val network: String,
    val variant: String,
    val artifactProfile: String,
    val contractTransactionId: String,
    val contractOutputIndex: Long,
    val covenantId: String,
    val contractValue: Long,
    val executeAfter: Long,
    val executorPublicKeyHex: String,
    val executorBounty: Long,
    val status: String,
    val revision: Long,
    val attemptCount: Long,
    val nextCheckAtMillis: Long,
    val lastObservedChainTime: Long?,
    val leaseId: String?,
    val leaseExpiresAtMillis: Long?,
    val expectedExecuteTransactionId: String?,
    val confirmedBlockHash: String?,
    val terminalTransactionId: String?,
    val updatedAtMillis: Long,
)
