/*
 * Backfill outcome: sync summary, the sequence to continue after, an optional target sequence and
 * whether it was reached.
 */
package com.alnemex.android.groups

data class GroupsFastFeedBackfillResult(
    val summary: GroupsFastFeedSyncSummary,
    val continuationAfterSeq: Long,
    val targetSeq: Long?,
    val reachedTarget: Boolean,
)
