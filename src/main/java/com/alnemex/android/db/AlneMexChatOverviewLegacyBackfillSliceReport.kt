/*
 * Result of one legacy backfill slice: rows inspected, and whether any remain.
 */
package com.alnemex.android.db

data class AlneMexChatOverviewLegacyBackfillSliceReport(
    val inspectedRows: Int,
    val hasPendingRows: Boolean,
)
