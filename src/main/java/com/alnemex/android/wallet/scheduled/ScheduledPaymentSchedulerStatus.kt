/*
 * Enumerates the scheduler job statuses, each paired with the string stored for it, and marks four
 * of them as terminal.
 */
package com.alnemex.android.wallet.scheduled

enum class ScheduledPaymentSchedulerStatus(
    val persistedValue: String,
) {
    Armed("armed"),
    Ready("ready"),
    Claimed("claimed"),
    Prepared("prepared"),
    SubmissionUnknown("submission_unknown"),
    Submitted("submitted"),
    Confirmed("confirmed"),
    ExecutedExternally("executed_externally"),
    Cancelled("cancelled"),
    SpentExternally("spent_externally");

    val isTerminal: Boolean
        get() = this in terminalStatuses

    companion object {
        /**
         * Lookup is by stored string, so "submission_unknown" maps to SubmissionUnknown; an
         * unknown value goes to invalidRecord().
         */
        fun fromPersisted(value: String): ScheduledPaymentSchedulerStatus {
            return entries.singleOrNull { status -> status.persistedValue == value }
                ?: invalidRecord()
        }

        val terminalStatuses = setOf(
            Confirmed,
            ExecutedExternally,
            Cancelled,
            SpentExternally,
        )
    }
}
