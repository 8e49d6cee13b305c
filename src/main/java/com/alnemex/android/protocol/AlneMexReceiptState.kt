package com.alnemex.android.protocol

import java.util.Locale

/**
 * Canonical receipt states as stored: "received" and "read". Older spellings map onto them.
 */
object AlneMexReceiptState {
    private val receivedAliases = setOf("received", "delivered")
    private val readAliases = setOf("read", "seen", "opened")

    // Null for a blank or unknown state.
    fun canonical(state: String?): String? =
        when (state?.trim()?.lowercase(Locale.US)) {
            in receivedAliases -> AlneMexReadReceiptState.Received.wireValue
            in readAliases -> AlneMexReadReceiptState.Read.wireValue
            else -> null
        }

    // Read outranks received; an unknown state ranks below both.
    fun priority(state: String?): Int =
        when (canonical(state)) {
            AlneMexReadReceiptState.Received.wireValue -> 1
            AlneMexReadReceiptState.Read.wireValue -> 2
            else -> 0
        }
}
