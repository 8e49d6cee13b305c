/*
 * Resolves the active SQL gallery item by passing the active identity, the current gallery
 * identities, a resolver and an identity extractor to resolveFullscreenSqlMediaWithExactAuthority.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState

internal suspend fun resolveActiveSqlGalleryMedia(
    activeIdentity: FullscreenSqlMediaIdentity,
    currentGalleryMediaIds: Set<FullscreenSqlMediaIdentity>,
    onResolveMedia: suspend (FullscreenSqlGalleryItem, Boolean) -> ChatFullscreenMedia?,
    item: FullscreenSqlGalleryItem,
    rejectedSqlLocalAuthorityByIdentity: MutableState<Map<FullscreenSqlMediaIdentity, FullscreenSqlLocalRenderAuthority>>,
): ChatFullscreenMedia? = resolveFullscreenSqlMediaWithExactAuthority(
    activeIdentity,
    currentGalleryMediaIds,
    {
        // The resolver delegates to resolveRejectedSqlMedia, which compares the item's local
        // authority with the authority recorded as rejected for it.
        resolveRejectedSqlMedia(
            onResolveMedia = onResolveMedia,
            item = item,
            rejectedSqlLocalAuthorityByIdentity = rejectedSqlLocalAuthorityByIdentity,
        )
    },
    { it.identity },
)
