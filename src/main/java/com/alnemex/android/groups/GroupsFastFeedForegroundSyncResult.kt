/*
 * Bundles a foreground feed sync's summary, its materialization summary and an optional skip
 * reason.
 */
package com.alnemex.android.groups

data class GroupsFastFeedForegroundSyncResult(
  val summary: GroupsFastFeedSyncSummary = GroupsFastFeedSyncSummary(),
  val materialized: GroupsFastFeedMaterializationSummary = GroupsFastFeedMaterializationSummary(),
  val skippedReason: String? = null,
)
