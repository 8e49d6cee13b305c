/*
 * Runs at most one sync block at a time for each trimmed, lowercased wallet and peer pair, using a
 * mutex-guarded map that holds the running flight. Callers with the owner's request key reuse its
 * result. Callers with another key wait for that flight to end and then loop to claim again. The
 * owner removes its entry before completing the shared deferred.
 */
package com.alnemex.android.chat

import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class ContextualPeerSingleFlight {
    private val mutex = Mutex()
    private val active = LinkedHashMap<String, Flight>()

    suspend fun run(
        walletAddress: String,
        peerAddress: String,
        requestKey: String,
        block: suspend () -> ContextualChatSyncResult,
    ): ContextualChatSyncResult {
        // Trimming and lowercasing make " 0xAB" and "0xab" the same key, so both share one flight.
        val key = "${walletAddress.trim().lowercase(Locale.US)}:${peerAddress.trim().lowercase(Locale.US)}"
        while (true) {
            val claim = mutex.withLock {
                active[key]?.let { Claim(it, ownsFlight = false) } ?: Flight(
                    requestKey = requestKey,
                    result = CompletableDeferred(),
                ).also { active[key] = it }.let { Claim(it, ownsFlight = true) }
            }
            if (claim.ownsFlight) {
                val result = runCatching { block() }
                // NonCancellable lets a cancelled owner still free the key and complete the
                // deferred; otherwise waiters would await forever.
                withContext(NonCancellable) {
                    mutex.withLock {
                        if (active[key] === claim.flight) active.remove(key)
                    }
                    claim.flight.result.complete(result)
                }
                return result.getOrThrow()
            }
            if (claim.flight.requestKey == requestKey) {
                val shared = claim.flight.result.await()
                // The owner's cancellation is not shared; this caller claims again instead.
                if (shared.exceptionOrNull() !is CancellationException) return shared.getOrThrow()
            }
            // A different request for this peer is running; wait for it, then try to claim again.
            try {
                // Any failure of the other request is ignored; only this caller's own cancellation
                // escapes the loop.
                claim.flight.result.await()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Throwable) {
            }
        }
    }

    private data class Flight(
        val requestKey: String,
        val result: CompletableDeferred<Result<ContextualChatSyncResult>>,
    )

    private data class Claim(
        val flight: Flight,
        val ownsFlight: Boolean,
    )
}
