/*
 * Asks to wait on several groups' feeds; limit defaults to 200, timeout to 12 seconds.
 */
package com.alnemex.android.groups

data class GroupsFastFeedWaitRequest(
    val wallet: String,
    val deviceId: String,
    val groups: List<GroupsFastFeedSyncGroupRequest>,
    val signature: String,
    val limit: Int = 200,
    val waitTimeoutMillis: Long = 12_000L,
)
