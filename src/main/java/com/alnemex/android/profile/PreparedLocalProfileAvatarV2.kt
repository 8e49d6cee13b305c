/*
 * Bundles a local profile with its avatar v2 state and optional visual asset.
 */
package com.alnemex.android.profile

internal data class PreparedLocalProfileAvatarV2(
    val profile: AlneMexLocalProfileSettings,
    val state: AvatarStateV2,
    val asset: AlneMexVisualAsset?
)
