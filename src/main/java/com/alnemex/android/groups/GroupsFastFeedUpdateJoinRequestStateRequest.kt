/*
 * Bundles group, request, new state, wallet, device id and signature for one state update.
 */
package com.alnemex.android.groups

data class GroupsFastFeedUpdateJoinRequestStateRequest(
    val groupId: String,
    val requestId: String,
    val state: String,
    val wallet: String,
    val deviceId: String,
    val signature: String,
)
