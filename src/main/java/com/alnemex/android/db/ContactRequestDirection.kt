/*
 * Maps direction text to one of two values, ignoring surrounding whitespace and letter case;
 * unknown or null input gives null.
 */
package com.alnemex.android.db

import java.util.Locale

enum class ContactRequestDirection(val value: String) {
    Incoming("incoming"),
    Outgoing("outgoing");

    companion object {
        fun canonical(raw: String?): ContactRequestDirection? {
            val normalized = raw?.trim()?.lowercase(Locale.US)
            return entries.firstOrNull { it.value == normalized }
        }
    }
}
