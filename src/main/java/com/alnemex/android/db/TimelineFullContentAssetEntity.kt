/*
 * Room table holding attachment bytes once per asset, keyed by assetId, with type, size and
 * timestamps.
 */
package com.alnemex.android.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique hash index lets at most one asset row hold each content hash, so identical bytes
 * cannot be stored twice.
 */
@Entity(
    tableName = "timeline_full_content_assets",
    indices = [
        Index(value = ["contentSha256Hex"], unique = true),
    ],
)
data class TimelineFullContentAssetEntity(
    @PrimaryKey
    val assetId: String,
    val contentSha256Hex: String,
    val mimeType: String,
    val byteCount: Long,
    val contentBytes: ByteArray,
    val createdAtMillis: Long,
    val updatedAtMillis: Long,
)
