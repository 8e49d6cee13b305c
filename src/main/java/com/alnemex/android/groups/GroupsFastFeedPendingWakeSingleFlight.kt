/*
 * Runs at most one block at a time per wallet and feed key, and gives its Int result or exception
 * to every caller for that key. A mutex guards the map of active flights. The first caller
 * registers a deferred and launches the block in flightScope; later callers run onJoined and await
 * the same deferred. The entry is dropped once the outcome is published, so the next call starts a
 * new flight.
 */
package com.alnemex.android.groups

import java.util.Locale
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class GroupsFastFeedPendingWakeSingleFlight(
    private val flightScope: CoroutineScope = groupsFastFeedPendingWakeProcessScope,
) {
    private val mutex = Mutex()
    private val activeFlights = mutableMapOf<FlightKey, Flight>()

    suspend fun run(
        walletAddress: String,
        feedKey: String,
        onJoined: () -> Unit = {},
        block: suspend () -> Int,
    ): Int {
        // Both parts are trimmed and lowercased with Locale.US, so " 0xAB " and "0xab" share one
        // flight.
        val key = FlightKey(
            walletAddress = walletAddress.trim().lowercase(Locale.US),
            feedKey = feedKey.trim().lowercase(Locale.US),
        )
        // Join an in-progress flight for the same key, or start a new one.
        val claim = mutex.withLock {
            val active = activeFlights[key]
            if (active != null) {
                Claim(active, ownsFlight = false)
            } else {
                val flight = Flight(CompletableDeferred())
                activeFlights[key] = flight
                Claim(flight, ownsFlight = true)
            }
        }
        if (claim.ownsFlight) {
            // Launched in flightScope, not the caller's coroutine, so cancelling the owning caller
            // while it awaits does not stop the block for joined callers.
            flightScope.launch {
                val outcome = runCatching { block() }
                // Publish the outcome and release the key even if the scope is being cancelled.
                withContext(NonCancellable) {
                    mutex.withLock {
                        claim.flight.result.complete(outcome)
                        // Removes the entry only if it still points at this flight.
                        if (activeFlights[key] === claim.flight) activeFlights.remove(key)
                    }
                }
            }
        } else {
            onJoined()
        }
        // getOrThrow rethrows the block's failure to every caller.
        return claim.flight.result.await().getOrThrow()
    }

    private data class Claim(
        val flight: Flight,
        val ownsFlight: Boolean,
    )

    private data class Flight(
        val result: CompletableDeferred<Result<Int>>,
    )

    private data class FlightKey(
        val walletAddress: String,
        val feedKey: String,
    )
}
