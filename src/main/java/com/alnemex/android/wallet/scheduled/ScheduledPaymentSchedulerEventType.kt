/*
 * Lists the scheduled-payment event kinds, each paired with its stored string, and maps stored
 * strings back to constants.
 */
package com.alnemex.android.wallet.scheduled

enum class ScheduledPaymentSchedulerEventType(val persistedValue: String) {
    Register("register"),
    ObserveUnspent("observe_unspent"),
    Claim("claim"),
    Prepare("prepare"),
    SubmissionUnknown("submission_unknown"),
    Accepted("accepted"),
    Confirmed("confirmed"),
    ReconcileNotFoundUnspent("reconcile_not_found_unspent"),
    Offline("offline"),
    LeaseExpired("lease_expired"),
    Spent("spent");

    companion object {
        fun fromPersisted(value: String): ScheduledPaymentSchedulerEventType {
            // Uses an exact, case-sensitive match; an unknown string gives null and falls to
            // invalidRecord().
            return entries.singleOrNull { it.persistedValue == value }
                ?: invalidRecord()
        }
    }
}
