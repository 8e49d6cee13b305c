/*
 * Row counts written by one backfill batch per category, with their sum precomputed.
 */
package com.alnemex.android.db

data class TimelineProjectionBackfillBatchResult(
    val directRows: Int,
    val groupRows: Int,
    val fastRows: Int,
    val outboxRows: Int,
) {
    val totalRows: Int = directRows + groupRows + fastRows + outboxRows
}
