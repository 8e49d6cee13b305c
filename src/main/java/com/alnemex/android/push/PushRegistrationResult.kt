/*
 * Holds a registration outcome; device count and last-seen time default to null.
 */
package com.alnemex.android.push

data class PushRegistrationResult(
    val registered: Boolean,
    val deviceCount: Int? = null,
    val lastSeenMs: ULong? = null,
)
