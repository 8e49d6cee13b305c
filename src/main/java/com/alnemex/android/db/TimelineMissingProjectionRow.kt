/*
 * Immutable row pairing a source kind and id with ordinal and creation time.
 */
package com.alnemex.android.db

data class TimelineMissingProjectionRow(
    val sourceKind: String,
    val sourceId: String,
    val sourceRowOrdinal: Long,
    val createdAtMillis: Long,
)
