package com.alnemex.android.profile

/**
 * Pure inputs for rendering a resolved profile avatar presentation.
 */
data class AlneMexProfileAvatarResolverInput(
    val stableOwnerAddress: String,
    val presentedOwnerAddress: String,
    val stateV2: AvatarStateV2?,
    val legacyUpdatedAtMillis: Long,
    val verifiedCanonicalImagePath: String?,
    val verifiedThumbnailPath: String?,
    val legacyEmoji: String?,
    val verifiedKnsCanonicalImagePath: String?,
    val verifiedKnsThumbnailPath: String?,
    val knsUpdatedAtMillis: Long,
    val fallbackText: String,
    val localPresentation: Boolean,
)
