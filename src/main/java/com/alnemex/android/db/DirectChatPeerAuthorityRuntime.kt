/*
 * Serializes work per direct-chat peer, using one coroutine Mutex for each normalized address
 * (trimmed, then lowercased with Locale.US). While a lock is held, a DirectChatHeldPeerOperations
 * element in the coroutine context records the held addresses. A nested call for a peer that is
 * already held runs its block at once. A nested call that would add a different peer fails a check
 * instead of taking another lock. A batch locks its peers in sorted order, each lock nested inside
 * the previous one.
 */
package com.alnemex.android.db

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object DirectChatPeerAuthorityRuntime {
    private val peerMutexes = ConcurrentHashMap<String, Mutex>()

    suspend fun <T> withPeerOperation(peerAddress: String, block: suspend () -> T): T {
        // Example: " Alice@X " becomes "alice@x", so both spellings share one lock.
        val normalizedPeerAddress = peerAddress.trim().lowercase(Locale.US)
        require(normalizedPeerAddress.isNotEmpty()) { "Direct-chat peer authority requires a peer address" }
        val heldPeers = currentCoroutineContext()[DirectChatHeldPeerOperations]?.peers ?: emptySet()
        // Mutex is not reentrant, so locking a peer this coroutine already holds would suspend
        // forever; the block runs directly instead.
        if (normalizedPeerAddress in heldPeers) return block()
        check(heldPeers.isEmpty()) { "Direct-chat peer authority cannot expand to a different nested peer" }
        return acquirePeerOperation(normalizedPeerAddress, heldPeers, block)
    }

    private suspend fun <T> acquirePeerOperation(
        normalizedPeerAddress: String,
        heldPeers: Set<String>,
        block: suspend () -> T,
    ): T {
        // All callers for the same normalized address share one Mutex.
        val peerMutex = peerMutexes.computeIfAbsent(normalizedPeerAddress) { Mutex() }
        peerMutex.withLock {
            // The held set grows inside the lock, so nested calls see this peer as held.
            return withContext(DirectChatHeldPeerOperations(heldPeers + normalizedPeerAddress)) {
                block()
            }
        }
    }

    suspend fun <T> withPeerOperations(peerAddresses: Collection<String>, block: suspend () -> T): T {
        // Sorting gives one fixed lock order; for example, ["b", " A", "a"] becomes ["a", "b"].
        val normalizedPeerAddresses = peerAddresses
            .map { peerAddress -> peerAddress.trim().lowercase(Locale.US) }
            .onEach { peerAddress ->
                require(peerAddress.isNotEmpty()) {
                    "Direct-chat peer batch authority requires peer addresses"
                }
            }
            .distinct()
            .sorted()
        require(normalizedPeerAddresses.isNotEmpty()) {
            "Direct-chat peer batch authority requires at least one peer"
        }
        val heldPeers = currentCoroutineContext()[DirectChatHeldPeerOperations]?.peers ?: emptySet()
        val requestedPeers = normalizedPeerAddresses.filterNot { peerAddress -> peerAddress in heldPeers }
        // A batch whose peers are all held runs directly. Example: with {a} held, a request for
        // [a, b] leaves [b], so the check below fails rather than locking b while a is held.
        if (requestedPeers.isEmpty()) return block()
        check(heldPeers.isEmpty()) {
            "Direct-chat peer batch cannot expand a nested peer authority set"
        }

        // Locks the sorted peers one by one, nesting each next acquisition inside the previous lock.
        suspend fun run(peerIndex: Int): T {
            if (peerIndex == normalizedPeerAddresses.size) return block()
            val peerAddress = normalizedPeerAddresses[peerIndex]
            // At index i this holds the first i sorted peers, which the enclosing levels added.
            val currentHeldPeers = currentCoroutineContext()[DirectChatHeldPeerOperations]?.peers ?: emptySet()
            return acquirePeerOperation(peerAddress, currentHeldPeers) { run(peerIndex + 1) }
        }

        return run(0)
    }
}
