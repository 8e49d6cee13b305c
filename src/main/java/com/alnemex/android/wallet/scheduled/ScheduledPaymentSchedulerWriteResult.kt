/*
 * Lists three outcomes for a scheduler state write: Applied, Idempotent and Conflict.
 */
package com.alnemex.android.wallet.scheduled

enum class ScheduledPaymentSchedulerWriteResult {
    Applied,
    Idempotent,
    Conflict,
}
