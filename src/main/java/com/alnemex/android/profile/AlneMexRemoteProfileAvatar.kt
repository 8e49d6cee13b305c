/*
 * One contact's avatar row holds the manifest avatar with its timestamp and optional signed state,
 * plus a separate device-local KNS image binding that merges keep.
 */
package com.alnemex.android.profile

data class AlneMexRemoteProfileAvatar(
    val ownerAddress: String,
    val emoji: String?,
    val fileReferenceJson: String?,
    val localImagePath: String? = null,
    val updatedAtMillis: Long,
    val avatarAssetId: String? = null,
    val presentedOwnerAddress: String = ownerAddress,
    val avatarStateV2: AvatarStateV2? = null,
    val knsLocalImagePath: String? = null,
    val knsAvatarAssetId: String? = null,
    val knsAvatarUrl: String? = null,
    val knsObservedSha256Hex: String? = null,
    val knsUpdatedAtMillis: Long = 0L
)
