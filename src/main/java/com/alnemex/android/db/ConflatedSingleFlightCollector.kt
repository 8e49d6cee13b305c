/*
 * Gives every upstream value a fresh generation number and publishes it as the latest generation,
 * whether or not the value is sent. Values that need a transform are queued as requests carrying
 * that number.
 */
package com.alnemex.android.db

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector
import java.util.concurrent.atomic.AtomicLong

internal class ConflatedSingleFlightCollector<T>(
    private val nextGeneration: AtomicLong,
    private val latestGeneration: AtomicLong,
    private val shouldTransform: (T) -> Boolean,
    private val pending: Channel<ConflatedSingleFlightRequest<T>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val generation = nextGeneration.incrementAndGet()
        // A request's generation matches latestGeneration only until the next value arrives. For
        // example, after values A then B, latestGeneration is 2 while A's request carries 1.
        latestGeneration.set(generation)
        if (shouldTransform(value)) {
            pending.send(ConflatedSingleFlightRequest(generation, value))
        } else {
            // Drop any queued request the newer value has superseded.
            pending.tryReceive()
        }
    }

}
