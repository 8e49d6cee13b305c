/*
 * Pairs a group id with its latest sequence, a hasMore flag and raw org.json event objects;
 * nextAfterSeq defaults to null.
 */
package com.alnemex.android.groups

import org.json.JSONObject

data class GroupsFastFeedSyncedGroup(
    val groupId: String,
    val latestSeq: Long,
    val hasMore: Boolean,
    val events: List<JSONObject>,
    val nextAfterSeq: Long? = null
)
