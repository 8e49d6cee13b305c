/*
 * Holds one cached link preview result, which may be null.
 */
package com.alnemex.android.ui.wallet

internal data class LinkPreviewCacheEntry(
    val preview: ChatResolvedLinkPreview?,
)
