/*
 * Lifecycle event kinds, each paired with the string it is stored as.
 */
package com.alnemex.android.wallet.inactivity

enum class InactivityLifecycleEventType(val persistedValue: String) {
    OBSERVE_UNSPENT("observe_unspent"),
    RESCHEDULE("reschedule"),
    TRANSITION_OBSERVED("transition_observed"),
    REORG("reorg");

    companion object {
        /**
         * Unknown strings go to invalidInactivityRecord rather than yielding null.
         */
        fun fromPersisted(value: String): InactivityLifecycleEventType =
            entries.singleOrNull { it.persistedValue == value }
                ?: invalidInactivityRecord("unknown lifecycle event type")
    }
}
