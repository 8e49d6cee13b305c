/*
 * Converts intent statuses to and from the strings stored for them.
 */
package com.alnemex.android.wallet.inactivity

/** Persisted status of an inactivity intent. */
enum class InactivityIntentStatus(val persistedValue: String) {
    PENDING("pending"),
    OBSERVED("observed"),
    SUPERSEDED("superseded"),
    CANCELLED("cancelled");

    companion object {
        /**
         * Zero or several matching entries both yield null, falling through to
         * invalidInactivityRecord.
         */
        fun fromPersisted(value: String): InactivityIntentStatus =
            entries.singleOrNull { it.persistedValue == value } ?: invalidInactivityRecord("unknown intent status")
    }
}
