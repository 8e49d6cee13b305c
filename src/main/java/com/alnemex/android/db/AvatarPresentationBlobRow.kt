/*
 * Holds one row's fields; because compactBytes is a ByteArray, the generated equals and hashCode
 * compare it by reference, not by content.
 */
package com.alnemex.android.db

data class AvatarPresentationBlobRow(
    val ownerKind: String,
    val ownerId: String,
    val revisionCounter: Long,
    val revisionId: String,
    val revisionKind: String,
    val state: String,
    val assetId: String?,
    val contentSha256Hex: String?,
    val boundAtMillis: Long,
    val compactBytes: ByteArray?,
    val mimeType: String?,
    val width: Int?,
    val height: Int?,
)
