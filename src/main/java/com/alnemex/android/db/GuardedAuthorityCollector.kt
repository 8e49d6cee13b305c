/*
 * Builds a request for every upstream value carrying two counters: a per-value request generation
 * and an authority generation that advances only when the authority key changes. Each request is
 * stored in latestRequest before it is queued or discarded, so the shared reference holds the
 * newest value's request.
 */
package com.alnemex.android.db

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

internal class GuardedAuthorityCollector<T>(
    private val authorityOf: (T) -> Any?,
    private val latestAuthorityGeneration: AtomicLong,
    private val pending: Channel<GuardedAuthorityConflatedSingleFlightRequest<T>>,
    private val nextRequestGeneration: AtomicLong,
    private val latestRequest: AtomicReference<Any?>,
    private val shouldTransform: (T) -> Boolean,
) : FlowCollector<T> {
    private var initialized = false
    /**
     * Compared with equals; initialized lets a first null authority still count as a change.
     */
    private var latestAuthority: Any? = null

    override suspend fun emit(value: T) {
        val authority = authorityOf(value)
        // A new authority starts a new generation and discards any queued request.
        if (!initialized || latestAuthority != authority) {
            initialized = true
            latestAuthority = authority
            latestAuthorityGeneration.incrementAndGet()
            pending.tryReceive()
        }
        // Both counters are read after any bump above. Starting from zero, an X value gives
        // request 1 and authority 1, a second X value gives 2 and 1, and then a Y value gives 3
        // and 2.
        val request = GuardedAuthorityConflatedSingleFlightRequest(
            requestGeneration = nextRequestGeneration.incrementAndGet(),
            authorityGeneration = latestAuthorityGeneration.get(),
            value = value,
        )
        // Recorded for every value so in-flight work can tell whether it is still current.
        latestRequest.set(request)
        if (shouldTransform(value)) {
            pending.send(request)
        } else {
            // A skipped value has still replaced latestRequest; here at most one buffered request
            // is dropped, without suspending.
            pending.tryReceive()
        }
    }

}
