package com.alnemex.android.db

import androidx.room.Entity
import androidx.room.Index

/**
 * The composite key allows at most one binding per source and role; assetId and hash may be null.
 */
@Entity(
    tableName = "timeline_full_content_bindings",
    primaryKeys = ["sourceKind", "sourceId", "role"],
    indices = [Index("state")],
)
data class TimelineFullContentBindingEntity(
    val sourceKind: String,
    val sourceId: String,
    val role: String,
    val assetId: String?,
    val sourceRevision: String,
    val contentSha256Hex: String?,
    val state: String,
    val debtCode: String?,
    val boundAtMillis: Long,
)
