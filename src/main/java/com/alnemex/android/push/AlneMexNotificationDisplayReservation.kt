/*
 * Pairs an optional reservation key with the time it was reserved.
 */
package com.alnemex.android.push

data class AlneMexNotificationDisplayReservation(
    val key: String?,
    val reservedAtMillis: Long,
)
