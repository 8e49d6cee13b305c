/*
 * An IllegalStateException with a fixed message, signalling that remote writes cannot be
 * performed.
 */
package com.alnemex.android.pulse

class PulseV2RemoteWriteUnavailableException : IllegalStateException(
    "Pulse V2 remote writes are unavailable.",
)
