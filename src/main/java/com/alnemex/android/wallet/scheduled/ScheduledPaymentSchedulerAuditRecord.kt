/*
 * Typed counterpart of the audit entity, with the same fields but enum statuses and event type;
 * fromStatus may be null.
 */
package com.alnemex.android.wallet.scheduled

data class ScheduledPaymentSchedulerAuditRecord(
    val walletRootId: String,
    val jobId: String,
    val revision: Long,
    val fromStatus: ScheduledPaymentSchedulerStatus?,
    val toStatus: ScheduledPaymentSchedulerStatus,
    val eventType: ScheduledPaymentSchedulerEventType,
    val occurredAtMillis: Long
)
