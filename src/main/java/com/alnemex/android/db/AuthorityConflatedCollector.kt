/*
 * Turns each upstream value into a request on a shared channel, tagged with a shared generation
 * counter that advances only when the authority key changes. A value that needs no transform sends
 * nothing and instead drops a queued request.
 */
package com.alnemex.android.db

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector
import java.util.concurrent.atomic.AtomicLong

internal class AuthorityConflatedCollector<T>(
    private val authorityOf: (T) -> Any?,
    private val latestAuthorityGeneration: AtomicLong,
    private val pending: Channel<AuthorityConflatedSingleFlightRequest<T>>,
    private val shouldTransform: (T) -> Boolean,
) : FlowCollector<T> {
    private var initialized = false
    /**
     * Compared with equals. The initialized flag makes even a first value whose authority is null
     * count as a change.
     */
    private var latestAuthority: Any? = null

    override suspend fun emit(value: T) {
        val authority = authorityOf(value)
        // A new authority starts a new generation and discards any queued request.
        if (!initialized || latestAuthority != authority) {
            initialized = true
            latestAuthority = authority
            latestAuthorityGeneration.incrementAndGet()
            // tryReceive never suspends and removes at most one buffered element, so only a
            // request already waiting is dropped.
            pending.tryReceive()
        }

        if (shouldTransform(value)) {
            pending.send(AuthorityConflatedSingleFlightRequest(latestAuthorityGeneration.get(), value))
        } else {
            pending.tryReceive()
        }
    }

}
