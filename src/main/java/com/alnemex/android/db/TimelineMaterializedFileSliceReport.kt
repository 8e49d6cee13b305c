/*
 * Immutable report of two row counts plus a flag for pending rows.
 */
package com.alnemex.android.db

data class TimelineMaterializedFileSliceReport(
    val inspectedRows: Int,
    val appliedRows: Int,
    val hasPendingRows: Boolean,
)
