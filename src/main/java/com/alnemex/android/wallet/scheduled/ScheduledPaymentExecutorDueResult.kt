/*
 * Outcome of asking the executor for due work: disabled, rejected, or the list of due scheduler
 * states.
 */
package com.alnemex.android.wallet.scheduled

sealed interface ScheduledPaymentExecutorDueResult {
    object Disabled : ScheduledPaymentExecutorDueResult
    data class Jobs(val states: List<ScheduledPaymentSchedulerState>) : ScheduledPaymentExecutorDueResult
    object Rejected : ScheduledPaymentExecutorDueResult
}
