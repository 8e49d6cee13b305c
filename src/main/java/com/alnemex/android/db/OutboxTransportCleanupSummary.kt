/*
 * Per-kind counts of rows removed in one cleanup; didChange is true once any count is positive.
 */
package com.alnemex.android.db

data class OutboxTransportCleanupSummary(
    val removedStale: Int = 0,
    val removedOldControls: Int = 0,
    val removedOldBroadcasts: Int = 0,
) {
    val removedTotal: Int
        get() = removedStale + removedOldControls + removedOldBroadcasts

    val didChange: Boolean
        get() = removedTotal > 0
}
