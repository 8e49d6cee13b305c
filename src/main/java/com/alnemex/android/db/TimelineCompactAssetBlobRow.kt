/*
 * Plain result row for a timeline asset, carrying its compact bytes with their owner, revision,
 * state, hash and dimensions.
 */
package com.alnemex.android.db

data class TimelineCompactAssetBlobRow(
    val ownerId: String,
    val role: String,
    val revisionId: String,
    val state: String,
    val assetId: String?,
    val contentSha256Hex: String?,
    val compactBytes: ByteArray?,
    val mimeType: String?,
    val width: Int?,
    val height: Int?
)
