/*
 * A flat read row that pairs a profile's display name and emoji fields with avatar revision
 * metadata and optional compact image bytes, keyed by wallet, owner and presentation scope.
 */
package com.alnemex.android.db

data class ProfileAvatarPresentationBlobRow(
    val walletScope: String,
    val ownerAddress: String,
    val presentationScope: String,
    val displayName: String?,
    val emoji: String?,
    val avatarEmoji: String?,
    val revisionCounter: Long?,
    val revisionId: String?,
    val revisionKind: String?,
    val state: String?,
    val assetId: String?,
    val contentSha256Hex: String?,
    val compactBytes: ByteArray?,
    val mimeType: String?,
    val width: Int?,
    val height: Int?,
)
