/*
 * Calls the media resolver with a flag that is true unless the item's current local render
 * authority equals the authority recorded as rejected for its identity.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState

internal suspend fun resolveRejectedSqlMedia(
    onResolveMedia: suspend (FullscreenSqlGalleryItem, Boolean) -> ChatFullscreenMedia?,
    item: FullscreenSqlGalleryItem,
    rejectedSqlLocalAuthorityByIdentity: MutableState<Map<FullscreenSqlMediaIdentity, FullscreenSqlLocalRenderAuthority>>,
): ChatFullscreenMedia? = onResolveMedia(
    item,
    item.sqlLocalRenderAuthority() != rejectedSqlLocalAuthorityByIdentity.value[item.identity],
)
