/*
 * Binds a verified inline full-content asset to a presentation through the recovery's thumbnail
 * materializer.
 */
package com.alnemex.android.db

private suspend fun bindInlinePostimage(
    recovery: TimelineVisualPostimageRecovery,
    presentation: TimelinePayloadPresentationEntity,
    asset: TimelineFullContentAssetEntity,
): Boolean = recovery.thumbnailMaterializer.bindVerifiedInlineContent(
    presentation = presentation,
    asset = asset,
)
