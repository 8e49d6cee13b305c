/*
 * Carries the manifest fields together with the recipient addresses and a signed auth payload for
 * publishing.
 */
package com.alnemex.android.push

data class ProfileAvatarManifestPayload(
    val ownerAddress: String,
    val updatedAtMs: ULong,
    val displayName: String?,
    val emoji: String?,
    val fileReferenceJson: String?,
    val thumbnailBase64: String?,
    val recipientAddresses: List<String>,
    val auth: PushAuthPayload,
)
