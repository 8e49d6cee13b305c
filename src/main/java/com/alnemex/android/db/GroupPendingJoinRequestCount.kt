/*
 * Pairs a groupId with its count of pending join requests.
 */
package com.alnemex.android.db

data class GroupPendingJoinRequestCount(
    val groupId: String,
    val pendingCount: Int,
)
