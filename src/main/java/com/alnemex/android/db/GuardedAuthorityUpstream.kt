/*
 * Runs the source flow once through a GuardedAuthorityCollector that shares this instance's
 * channel, both counters, latestRequest and callbacks. It closes the channel afterwards.
 */
package com.alnemex.android.db

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

internal class GuardedAuthorityUpstream<T>(
    private val flow: Flow<T>,
    private val pending: Channel<GuardedAuthorityConflatedSingleFlightRequest<T>>,
    private val authorityOf: (T) -> Any?,
    private val latestAuthorityGeneration: AtomicLong,
    private val nextRequestGeneration: AtomicLong,
    private val latestRequest: AtomicReference<Any?>,
    private val shouldTransform: (T) -> Boolean,
) {
    suspend fun run() {
        try {
            // A new collector per run starts authority tracking uninitialized. The counters and
            // latestRequest are shared, so they carry over between runs.
            flow.collect(
                GuardedAuthorityCollector(
                    authorityOf = authorityOf,
                    latestAuthorityGeneration = latestAuthorityGeneration,
                    pending = pending,
                    nextRequestGeneration = nextRequestGeneration,
                    latestRequest = latestRequest,
                    shouldTransform = shouldTransform,
                )
            )
        } finally {
            // Runs on completion, failure or cancellation, so receivers always see pending close.
            pending.close()
        }
    }
}
