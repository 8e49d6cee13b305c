/*
 * Holds one contact's resolved avatar state: owner addresses, revision, kind, source, and image,
 * emoji or fallback data, with two derived views.
 */
package com.alnemex.android.profile

internal data class AlneMexResolvedProfileAvatar(
    val stableOwnerAddress: String,
    val presentedOwnerAddress: String,
    val revisionCounter: Long?,
    val revisionId: String?,
    val updatedAtMillis: Long,
    val kind: AlneMexResolvedProfileAvatarKind,
    val source: AlneMexResolvedProfileAvatarSource,
    val thumbnailPath: String?,
    val canonicalImagePath: String?,
    val emoji: String?,
    val fallbackText: String,
    val materialization: AlneMexProfileAvatarMaterialization
) {
    /**
     * Prefers the thumbnail and uses the canonical image only when there is no thumbnail; null
     * when both are null.
     */
    val displayImagePath: String?
        get() = thumbnailPath ?: canonicalImagePath
    /**
     * True only for V2, not for LocalV2.
     */
    val hasAuthoritativeV2State: Boolean
        get() = source == AlneMexResolvedProfileAvatarSource.V2
}
