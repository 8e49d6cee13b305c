/*
 * Holds one audit row for a job status change, with statuses and event type kept as plain strings.
 */
package com.alnemex.android.wallet.scheduled

data class ScheduledPaymentSchedulerAuditEntity(
    val walletRootId: String,
    val jobId: String,
    val revision: Long,
    val fromStatus: String?,
    val toStatus: String,
    val eventType: String,
    val occurredAtMillis: Long
)
