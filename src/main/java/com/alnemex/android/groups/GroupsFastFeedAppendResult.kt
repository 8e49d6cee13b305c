/*
 * Append outcome: event id, server and latest sequence numbers, push target count and dedupe flag.
 */
package com.alnemex.android.groups

data class GroupsFastFeedAppendResult(
    val groupId: String,
    val eventId: String,
    val serverSeq: Long,
    val latestSeq: Long,
    val pushTargetCount: Int,
    val deduped: Boolean,
)
