/*
 * Lets only one coroutine at a time run a media chain execution for each key, while other callers
 * either reuse a cached result or wait. The first caller of acquire becomes the owner and must
 * later call finish, which stores a non-null result, clears the running entry and wakes the
 * waiters. Both maps are touched only while the mutex is held.
 */
package com.alnemex.android.wallet.kns

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal object WalletKnsMediaChainExecutionGate {
    /**
     * Cache limit; storing a 65th distinct key evicts the earliest inserted one.
     */
    private const val MaximumCachedResults = 64

    private val mutex = Mutex()
    private val running = LinkedHashMap<String, CompletableDeferred<Unit>>()
    private val cached = LinkedHashMap<String, WalletKnsMediaChainExecutionResult>()

    // Returns null when the caller becomes the owner of the key and must run the execution itself.
    suspend fun acquire(key: String): WalletKnsMediaChainExecutionResult? {
        // After a wait the loop starts over: a cached result is returned, or, if finish stored
        // none, the first caller back in the lock becomes the new owner.
        while (true) {
            val acquisition = mutex.withLock {
                cached[key]?.let { return@withLock Acquisition.Cached(it) }
                val completion = running[key]
                if (completion != null) {
                    Acquisition.Wait(completion)
                } else {
                    running[key] = CompletableDeferred()
                    Acquisition.Owner
                }
            }
            when (acquisition) {
                Acquisition.Owner -> return null
                is Acquisition.Cached -> return acquisition.result
                is Acquisition.Wait -> acquisition.completion.await()
            }
        }
    }

    suspend fun finish(key: String, result: WalletKnsMediaChainExecutionResult?) {
        val completion = mutex.withLock {
            val completion = running.remove(key)
            if (result != null) {
                cached[key] = result
                while (cached.size > MaximumCachedResults) {
                    cached.remove(cached.entries.first().key)
                }
            }
            completion
        }
        // Completed outside the lock so that woken waiters can take the mutex at once; null when
        // no owner was registered for the key.
        completion?.complete(Unit)
    }

    private sealed interface Acquisition {
        data object Owner : Acquisition
        data class Cached(val result: WalletKnsMediaChainExecutionResult) : Acquisition
        data class Wait(val completion: CompletableDeferred<Unit>) : Acquisition
    }
}
