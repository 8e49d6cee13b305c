/*
 * Keys per-source maps by kind and id, so equal pairs reach the same entry.
 */
package com.alnemex.android.db

data class TimelinePresentationSourceKey(
    val sourceKind: String,
    val sourceId: String,
)
