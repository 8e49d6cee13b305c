/*
 * Holds the signed parameters for listing join requests, where state and limit default to null.
 */
package com.alnemex.android.groups

data class GroupsFastFeedListJoinRequestsRequest(
    val groupId: String,
    val wallet: String,
    val deviceId: String,
    val state: String? = null,
    val limit: Int? = null,
    val signature: String
)
