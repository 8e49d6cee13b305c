/*
 * Every field has a default, so a no-argument constructor gives zero counts, hasMore false and a
 * null skippedReason.
 */
package com.alnemex.android.groups

data class GroupsFastFeedSyncSummary(
    val requestedGroups: Int = 0,
    val fetchedEvents: Int = 0,
    val storedEvents: Int = 0,
    val ackedGroups: Int = 0,
    val pendingAckGroups: Int = 0,
    val hasMore: Boolean = false,
    val skippedReason: String? = null
)
