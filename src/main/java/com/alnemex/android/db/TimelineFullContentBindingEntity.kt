/*
 * Room table linking one source item and role to an asset, with the source revision, state and
 * optional debt code.
 */
package com.alnemex.android.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

/**
 * Each source kind, id and role has one binding; deleting the asset nulls assetId here instead of
 * deleting the binding.
 */
@Entity(
    tableName = "timeline_full_content_bindings",
    primaryKeys = ["sourceKind", "sourceId", "role"],
    foreignKeys = [
        ForeignKey(entity = TimelineFullContentAssetEntity::class, parentColumns = ["assetId"], childColumns = ["assetId"], onDelete = ForeignKey.SET_NULL),
    ],
    indices = [
        Index(value = ["sourceKind", "sourceId"]),
        Index(value = ["assetId"]),
        Index(value = ["sourceRevision"]),
    ],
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
