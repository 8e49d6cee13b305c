/*
 * Reports a join request's group, id, state and update time in milliseconds.
 */
package com.alnemex.android.groups

data class GroupsFastFeedUpdateJoinRequestStateResult(
    val groupId: String,
    val requestId: String,
    val state: String,
    val updatedAtMillis: Long,
)
