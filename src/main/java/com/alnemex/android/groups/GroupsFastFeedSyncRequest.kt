/*
 * Bundles wallet, device id, signature and a list of per-group entries; limit defaults to 200 when
 * omitted.
 */
package com.alnemex.android.groups

data class GroupsFastFeedSyncRequest(
    val wallet: String,
    val deviceId: String,
    val groups: List<GroupsFastFeedSyncGroupRequest>,
    val signature: String,
    val limit: Int = 200
)
