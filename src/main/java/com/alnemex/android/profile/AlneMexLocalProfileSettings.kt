/*
 * Holds a local profile's name, avatar sources and kns avatar fields as one immutable value, with
 * a derived check for whether any avatar is set.
 */
package com.alnemex.android.profile

data class AlneMexLocalProfileSettings(
    val displayName: String = "",
    val avatarEmoji: String? = null,
    val avatarImagePath: String? = null,
    val updatedAtMillis: Long = 0L,
    val avatarAssetId: String? = null,
    val presentedOwnerAddress: String? = null,
    val avatarStateV2: AvatarStateV2? = null,
    val knsLocalImagePath: String? = null,
    val knsAvatarAssetId: String? = null,
    val knsAvatarUrl: String? = null,
    val knsObservedSha256Hex: String? = null,
    val knsUpdatedAtMillis: Long = 0L,
    val avatarUrl: String? = null
) {
    /**
     * When avatarStateV2 and its kind are present, only the kind decides: None gives false even if
     * avatarEmoji is set. Otherwise a non-blank emoji or image path counts. avatarUrl,
     * avatarAssetId and the kns fields never count.
     */
    val hasAvatar: Boolean
        get() = avatarStateV2?.kind?.let { it != ProfileAvatarKindV2.None } ?: (
            !avatarEmoji.isNullOrBlank() || !avatarImagePath.isNullOrBlank()
            )
}
