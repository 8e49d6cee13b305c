/*
 * Pairs a lease identifier with the millisecond time it expires.
 */
package com.alnemex.android.wallet.scheduled

data class ScheduledPaymentSchedulerLease(
    val leaseId: String,
    val expiresAtMillis: Long,
)
