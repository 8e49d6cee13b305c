/*
 * Pairs a media identity with a generation number for a thumbnail pager request.
 */
package com.alnemex.android.ui.wallet

data class FullscreenThumbnailPagerRequest(
    val identity: FullscreenSqlMediaIdentity,
    val generation: Long,
)
