package com.alnemex.android.fast

import java.io.IOException

/** Raised when a Fast payload exceeds the canonical envelope limit. */
class FastPushPayloadTooLargeException(
    val actualBytes: Int? = null,
    val maximumBytes: Int = 64 * 1024,
    cause: Throwable? = null,
) : IOException(
    buildString {
        append("Fast payload exceeds the canonical envelope limit")
        /**
         * The byte count is omitted when unknown, as when built from an HTTP 413. The default
         * maximum is 65536 bytes.
         */
        actualBytes?.let { append(": $it bytes") }
        append(" (maximum $maximumBytes bytes)")
    },
    cause,
)
