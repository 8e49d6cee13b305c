/*
 * Reports whether a notification was recognized and how many were displayed, zero by default.
 */
package com.alnemex.android.push

data class ContactRequestNotificationOutcome(
    val recognized: Boolean,
    val displayedCount: Int = 0
)
