package com.alnemex.android.db

/**
 * Data-class equality compares compactBytes by reference, so two entities holding equal bytes in
 * separate arrays are unequal.
 */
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
