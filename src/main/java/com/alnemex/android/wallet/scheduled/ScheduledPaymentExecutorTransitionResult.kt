/*
 * Models the outcome of an executor transition on a scheduled payment as one of six cases.
 */
package com.alnemex.android.wallet.scheduled

sealed interface ScheduledPaymentExecutorTransitionResult {
    /**
     * Only Applied and Idempotent carry the resulting scheduler state; the other four cases are
     * data-free singletons.
     */
    data class Applied(val state: ScheduledPaymentSchedulerState) : ScheduledPaymentExecutorTransitionResult
    data class Idempotent(val state: ScheduledPaymentSchedulerState) : ScheduledPaymentExecutorTransitionResult
    object Rejected : ScheduledPaymentExecutorTransitionResult
    object Conflict : ScheduledPaymentExecutorTransitionResult
    object NotFound : ScheduledPaymentExecutorTransitionResult
    object Disabled : ScheduledPaymentExecutorTransitionResult
}
