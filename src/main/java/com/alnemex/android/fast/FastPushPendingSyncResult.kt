/*
 * Counts of pending wakes fetched, handled and acked in one sync.
 */
package com.alnemex.android.fast

data class FastPushPendingSyncResult(
    val fetched: Int,
    val handled: Int,
    val acked: Int
)
