/*
 * Holds three row counts as one immutable value with generated equality.
 */
package com.alnemex.android.db

data class AvatarPresentationBackfillReport(
    val processedRows: Int,
    val appliedRows: Int,
    val terminalDebtRows: Int,
)
