/*
 * Counts of processed, applied and terminal-debt rows for one backfill batch.
 */
package com.alnemex.android.db

data class AvatarBindingBackfillBatchResult(
    val processedRows: Int,
    val appliedRows: Int,
    val terminalDebtRows: Int,
)
