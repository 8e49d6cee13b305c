/*
 * Lists the handoff lifecycle states, each with a lowercase text form; fromWireValue trims and
 * lowercases its input under Locale.US and returns null for null or unmatched text.
 */
package com.alnemex.android.fast

import java.util.Locale

enum class FastLocalFinalizationHandoffState(
    val wireValue: String
) {
    AwaitingTransport("awaiting_transport"),
    RemoteDurable("remote_durable"),
    TransportFailed("transport_failed");

    companion object {
        fun fromWireValue(value: String?): FastLocalFinalizationHandoffState? {
            val normalized = value?.trim()?.lowercase(Locale.US)
            return entries.firstOrNull { candidate ->
                candidate.wireValue == normalized
            }
        }
    }
}
