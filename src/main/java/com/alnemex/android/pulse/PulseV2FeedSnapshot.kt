/*
 * Pairs a stored page with its endpoint identity and save time.
 */
package com.alnemex.android.pulse

data class PulseV2FeedSnapshot(
    val endpointIdentity: String,
    val savedAtMillis: Long,
    val page: PulseV2FeedPage
)
