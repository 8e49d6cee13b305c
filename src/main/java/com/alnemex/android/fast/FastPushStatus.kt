/*
 * Holds registration and dedupe entry counts, with pending wakes defaulting to zero.
 */
package com.alnemex.android.fast

data class FastPushStatus(
    val registrations: Int,
    val dedupeEntries: Int,
    val pendingWakes: Int = 0,
)
