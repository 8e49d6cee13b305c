package com.alnemex.android.db

/**
 * Direct, Fast and Outbox equal the sourceKind literals in AlneMexInternalGroupTransportSql, so a
 * rename must change both.
 */
object AlneMexTimelineSourceKind {
    const val Direct = "direct"
    const val Fast = "fast"
    const val Outbox = "outbox"
    const val Group = "group"

    val all: List<String> = listOf(Direct, Group, Fast, Outbox)
}
