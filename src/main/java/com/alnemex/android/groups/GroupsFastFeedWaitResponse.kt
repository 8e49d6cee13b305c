/*
 * Reports the milliseconds waited and the synced groups returned.
 */
package com.alnemex.android.groups

data class GroupsFastFeedWaitResponse(
    val waitedMillis: Long,
    val groups: List<GroupsFastFeedSyncedGroup>,
)
