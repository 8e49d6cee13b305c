package com.alnemex.android.db

/**
 * Tallies from one postimage backfill; no relation between the counts is enforced here.
 */
data class TimelineFullContentPostimageBackfillReport(
    val processedRows: Int,
    val readyRows: Int,
    val terminalDebtRows: Int,
)
