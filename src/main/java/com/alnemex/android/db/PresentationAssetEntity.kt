/*
 * Room entity holding one presentation asset per assetId in the presentation_assets table, with
 * optional inline bytes or a managed local path.
 */
package com.alnemex.android.db

import androidx.room.Index

import androidx.room.Entity

@Entity(
    tableName = "presentation_assets",
    primaryKeys = ["assetId"],
    indices = [
        Index(value = ["contentSha256Hex"]),
        Index(value = ["kind", "updatedAtMillis"]),
    ],
)
data class PresentationAssetEntity(
    val assetId: String,
    val kind: String,
    val contentSha256Hex: String?,
    val mimeType: String?,
    val width: Int?,
    val height: Int?,
    val byteCount: Long,
    val compactBytes: ByteArray?,
    val managedLocalPath: String?,
    val createdAtMillis: Long,
    val updatedAtMillis: Long
)
