package com.alnemex.android.db

/** How many overview rows one repair pass wrote, and whether missing rows remain. */
data class AlneMexChatOverviewRepairReport(
    val repairedRows: Int,
    val hasMissingRows: Boolean,
)
