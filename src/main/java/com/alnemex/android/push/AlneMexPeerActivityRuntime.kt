/*
 * Keeps an in-memory, observable map from wallet-and-peer key to the highest timestamp published
 * for it, so each value can only rise.
 */
package com.alnemex.android.push

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class AlneMexPeerActivityRuntime {
    private val lock = Any()
    private val mutableActivities = MutableStateFlow<Map<AlneMexPeerActivityKey, Long>>(emptyMap())

    val activities: StateFlow<Map<AlneMexPeerActivityKey, Long>> = mutableActivities.asStateFlow()

    /**
     * The lock makes concurrent read-modify-write of the map lose no updates. It returns the
     * stored maximum: with 500 stored, input 300 returns 500 and emits nothing, and a new key
     * given -5 stores 0.
     */
    fun publishMaximum(
        key: AlneMexPeerActivityKey,
        timestampMillis: Long,
    ): Long = synchronized(lock) {
        val previous = mutableActivities.value[key]
        val resolved = maxOf(previous ?: 0L, timestampMillis)
        if (previous == null || resolved != previous) {
            // Building a new map rather than mutating gives the StateFlow a distinct value, so
            // collectors are notified.
            mutableActivities.value = mutableActivities.value + (key to resolved)
        }
        resolved
    }
}
