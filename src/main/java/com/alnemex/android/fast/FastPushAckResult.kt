/*
 * Holds the count of pending wakes an ack call removed, as reported by the server.
 */
package com.alnemex.android.fast

data class FastPushAckResult(
    val removed: Int,
)
