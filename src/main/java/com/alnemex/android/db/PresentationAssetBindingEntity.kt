package com.alnemex.android.db

/**
 * assetId and contentSha256Hex may be null even though the revision fields are always required.
 */
data class PresentationAssetBindingEntity(
    val ownerKind: String,
    val ownerId: String,
    val role: String,
    val assetId: String?,
    val revisionCounter: Long,
    val revisionId: String,
    val revisionKind: String,
    val contentSha256Hex: String?,
    val state: String,
    val sourceUpdatedAtMillis: Long,
    val boundAtMillis: Long,
)
