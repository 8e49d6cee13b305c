/*
 * Hands out refresh leases per wallet scope and owner. Each begin bumps the pair's generation, so
 * only the latest lease passes isCurrent.
 */
package com.alnemex.android.profile

import kotlinx.coroutines.sync.Mutex

internal object KnsAvatarRefreshSingleflight {
    private val lock = Any()
    private val generationByKey = mutableMapOf<String, Long>()
    private val mutexByKey = mutableMapOf<String, Mutex>()

    fun begin(walletScope: String, owner: String): KnsAvatarRefreshLease = synchronized(lock) {
        val key = buildString {
            append(walletScope)
            append('\u0000')
            append(owner)
        }
        // The count wraps from Long.MAX_VALUE back to 1, so a generation is never 0.
        val generation = (generationByKey[key] ?: 0L)
            .let { if (it == Long.MAX_VALUE) 1L else it + 1L }
        generationByKey[key] = generation
        // Reuses the key's mutex so overlapping refreshes of one pair can serialize on it.
        KnsAvatarRefreshLease(
            key = key,
            generation = generation,
            mutex = mutexByKey.getOrPut(key) { Mutex() },
        )
    }

    fun isCurrent(lease: KnsAvatarRefreshLease): Boolean = synchronized(lock) {
        generationByKey[lease.key] == lease.generation
    }
}
