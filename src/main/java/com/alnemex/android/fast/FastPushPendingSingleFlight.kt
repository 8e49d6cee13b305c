/*
 * Runs at most one sync per wallet address at a time: the first caller registers a Flight and
 * launches the block in flightScope, and later callers join that Flight's deferred result. A
 * caller that joins while the first pass runs requests one catch-up pass, which runs the block
 * again and merges it with the first result. The mutex guards both the map and each Flight's
 * flags. The entry is removed when its result completes, so the next call starts a new flight.
 */
package com.alnemex.android.fast

import java.util.Locale
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class FastPushPendingSingleFlight(
    private val flightScope: CoroutineScope = fastPushPendingProcessScope,
) {
    private val mutex = Mutex()
    private val activeByWallet = mutableMapOf<String, Flight>()

    suspend fun run(
        walletAddress: String,
        onJoined: (catchUpScheduled: Boolean) -> Unit = {},
        block: suspend () -> FastPushPendingSyncResult,
    ): FastPushPendingSyncResult {
        // Addresses that differ only in case or surrounding whitespace share one flight, e.g. "
        // 0xAB " and "0xab".
        val walletKey = walletAddress.trim().lowercase(Locale.US)
        val claim =
            mutex.withLock {
                val existing = activeByWallet[walletKey]
                if (existing != null) {
                    // Only the first joiner that requests the catch-up sees true; later joiners,
                    // and those arriving after the catch-up began, see false.
                    val scheduledCatchUp = !existing.catchUpStarted && !existing.catchUpRequested
                    if (!existing.catchUpStarted) {
                        existing.catchUpRequested = true
                    }

                    Claim(
                        flight = existing,
                        ownsFlight = false,
                        scheduledCatchUp = scheduledCatchUp,
                    )
                } else {
                    val created = Flight(result = CompletableDeferred())
                    activeByWallet[walletKey] = created

                    Claim(
                        flight = created,
                        ownsFlight = true,
                        scheduledCatchUp = false,
                    )
                }
            }

        if (claim.ownsFlight) {
            // The block runs in flightScope, not in the caller's coroutine, so cancelling one
            // waiting caller does not stop the flight.
            flightScope.launch {
                // A failure is kept as a Result so it still completes the deferred and is rethrown
                // to every waiter by getOrThrow.
                var outcome = runCatching { block() }
                var completedAfterInitial = false

                if (outcome.isSuccess) {
                    val shouldCatchUp =
                        withContext(NonCancellable) {
                            mutex.withLock {
                                // Run a second pass when a joiner asked for it or the first pass fetched 100 or more.
                                if (activeByWallet[walletKey] == claim.flight) {
                                    if (claim.flight.catchUpRequested) {
                                        claim.flight.catchUpStarted = true
                                        return@withLock true
                                    }
                                    // For example, fetched = 100 starts a second pass with no
                                    // joiners, while 99 completes at once.
                                    if (outcome.getOrThrow().fetched >= 100) {
                                        claim.flight.catchUpStarted = true
                                        return@withLock true
                                    }
                                }

                                // Completing under the mutex means no caller can join a flight
                                // whose result is already set.
                                claim.flight.result.complete(outcome)
                                if (activeByWallet[walletKey] == claim.flight) {
                                    activeByWallet.remove(walletKey)
                                }
                                completedAfterInitial = true
                                false
                            }
                        }

                    if (shouldCatchUp) {
                        val initial = outcome.getOrThrow()
                        // If the catch-up throws, every waiter gets that failure and the first
                        // result is dropped.
                        outcome = runCatching { initial.mergedWith(block()) }
                    }
                }

                // Reached after a failed first pass or after a catch-up; the entry stayed
                // registered meanwhile, so callers arriving then receive the merged result.
                if (!completedAfterInitial) {
                    withContext(NonCancellable) {
                        mutex.withLock {
                            claim.flight.result.complete(outcome)
                            if (activeByWallet[walletKey] == claim.flight) {
                                activeByWallet.remove(walletKey)
                            }
                        }
                    }
                }
            }
        } else {
            onJoined(claim.scheduledCatchUp)
        }

        return claim.flight.result.await().getOrThrow()
    }

    private data class Claim(
        val flight: Flight,
        val ownsFlight: Boolean,
        val scheduledCatchUp: Boolean,
    )

    private data class Flight(
        val result: CompletableDeferred<Result<FastPushPendingSyncResult>>,
        var catchUpRequested: Boolean = false,
        var catchUpStarted: Boolean = false,
    )
}
