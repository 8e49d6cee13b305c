/*
 * Bundles the current avatar state and asset, both nullable, with a snapshot and a fingerprint.
 */
package com.alnemex.android.profile

internal data class CurrentProfileAvatarV2OwnerMaterial(
    val state: AvatarStateV2?,
    val asset: AlneMexVisualAsset?,
    val snapshot: ProfileAvatarV2OwnerMaterialSnapshot,
    val fingerprint: String,
)
