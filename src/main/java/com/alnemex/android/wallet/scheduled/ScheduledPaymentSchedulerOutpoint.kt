/*
 * Names one transaction output by transaction id and output index.
 */
package com.alnemex.android.wallet.scheduled

data class ScheduledPaymentSchedulerOutpoint(
    val transactionId: String,
    val index: Long,
)
