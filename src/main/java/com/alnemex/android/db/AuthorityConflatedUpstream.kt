/*
 * Runs one collection of the source flow through an AuthorityConflatedCollector that shares this
 * instance's channel, counter and callbacks. It closes the channel when that collection ends.
 */
package com.alnemex.android.db

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import java.util.concurrent.atomic.AtomicLong

internal class AuthorityConflatedUpstream<T>(
    private val flow: Flow<T>,
    private val pending: Channel<AuthorityConflatedSingleFlightRequest<T>>,
    private val authorityOf: (T) -> Any?,
    private val latestAuthorityGeneration: AtomicLong,
    private val shouldTransform: (T) -> Boolean,
) {
    suspend fun run() {
        try {
            // Each run call builds a new collector, so authority tracking starts uninitialized
            // every time.
            flow.collect(
                AuthorityConflatedCollector(
                    authorityOf = authorityOf,
                    latestAuthorityGeneration = latestAuthorityGeneration,
                    pending = pending,
                    shouldTransform = shouldTransform,
                )
            )
        } finally {
            // Being in finally, the close happens on normal completion, failure and cancellation,
            // so receivers of pending see the channel end.
            pending.close()
        }
    }
}
