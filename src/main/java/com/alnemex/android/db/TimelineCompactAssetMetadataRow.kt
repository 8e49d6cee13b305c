/*
 * Flat row pairing a binding's owner, role, revision and state with nullable asset hash, type and
 * dimensions.
 */
package com.alnemex.android.db

data class TimelineCompactAssetMetadataRow(
    val bindingRowId: Long,
    val ownerId: String,
    val role: String,
    val revisionId: String,
    val state: String,
    val assetId: String?,
    val contentSha256Hex: String?,
    val byteCount: Long,
    val mimeType: String?,
    val width: Int?,
    val height: Int?,
)
