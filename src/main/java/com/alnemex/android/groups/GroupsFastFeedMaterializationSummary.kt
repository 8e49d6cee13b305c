/*
 * Tallies of events scanned, materialized, blocked and failed, each defaulting to zero.
 */
package com.alnemex.android.groups

data class GroupsFastFeedMaterializationSummary(
    val scannedEvents: Int = 0,
    val materializedEvents: Int = 0,
    val blockedEvents: Int = 0,
    val failedEvents: Int = 0
)
