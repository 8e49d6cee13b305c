/*
 * Immutable value pairing a group id with a Long sequence and an optional timestamp that defaults
 * to null.
 */
package com.alnemex.android.groups

data class GroupsFastFeedSyncGroupRequest(
    val groupId: String,
    val afterSeq: Long,
    val sinceCreatedAtMillis: Long? = null
)
