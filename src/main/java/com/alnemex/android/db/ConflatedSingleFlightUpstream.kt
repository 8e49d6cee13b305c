/*
 * Drives one collection of the source flow through a ConflatedSingleFlightCollector built from
 * this instance's shared counters and channel. It closes the channel when collection stops for any
 * reason.
 */
package com.alnemex.android.db

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import java.util.concurrent.atomic.AtomicLong

internal class ConflatedSingleFlightUpstream<T>(
    private val flow: Flow<T>,
    private val pending: Channel<ConflatedSingleFlightRequest<T>>,
    private val nextGeneration: AtomicLong,
    private val latestGeneration: AtomicLong,
    private val shouldTransform: (T) -> Boolean,
) {
    suspend fun run() {
        try {
            // A new collector per run, though its counters are shared AtomicLongs, so numbering
            // continues across runs.
            flow.collect(
                ConflatedSingleFlightCollector(
                    nextGeneration = nextGeneration,
                    latestGeneration = latestGeneration,
                    shouldTransform = shouldTransform,
                    pending = pending,
                )
            )
        } finally {
            // The finally block makes the close happen on completion, exceptions and cancellation
            // alike.
            pending.close()
        }
    }
}
