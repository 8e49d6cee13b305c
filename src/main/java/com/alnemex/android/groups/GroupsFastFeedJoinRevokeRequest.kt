/*
 * Carries the group, join code, wallet, device and signature for a join revoke.
 */
package com.alnemex.android.groups

data class GroupsFastFeedJoinRevokeRequest(
    val groupId: String,
    val joinCodeId: String,
    val wallet: String,
    val deviceId: String,
    val signature: String
)
