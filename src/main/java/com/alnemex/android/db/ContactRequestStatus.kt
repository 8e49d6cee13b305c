/*
 * Maps contact request states to the lowercase strings stored for them, and back.
 */
package com.alnemex.android.db

import java.util.Locale

enum class ContactRequestStatus(val value: String) {
    Pending("pending"),
    Accepted("accepted"),
    Rejected("rejected"),
    Retracted("retracted"),
    Expired("expired");

    companion object {
        /**
         * Canonical-or-null lookup: unknown or missing status values yield null.
         */
        fun canonical(raw: String?): ContactRequestStatus? {
            // Trimming and US-locale lowercasing happen first, so " Accepted " resolves to
            // Accepted; a null input matches no entry.
            val normalized = raw?.trim()?.lowercase(Locale.US)
            return entries.firstOrNull { it.value == normalized }
        }
    }
}
