/*
 * Send phases with their stored strings; canonical trims and lowercases, so " Reserved " gives
 * Reserved, and null or unknown input gives null.
 */
package com.alnemex.android.db

import java.util.Locale

enum class OutgoingContactRequestSendPhase(val wireValue: String) {
    Reserved("reserved"),
    DispatchStarted("dispatch_started");

    companion object {
        fun canonical(raw: String?): OutgoingContactRequestSendPhase? {
            val value = raw?.trim()?.lowercase(Locale.US)
            return entries.firstOrNull { it.wireValue == value }
        }
    }
}
