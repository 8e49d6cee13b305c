/*
 * Carries whether a wake sync was handled, its summary, and any skip reason.
 */
package com.alnemex.android.groups

data class GroupsFastFeedWakeSyncResult(
    val handled: Boolean,
    val summary: GroupsFastFeedSyncSummary = GroupsFastFeedSyncSummary(),
    val skippedReason: String? = null
)
