package com.alnemex.android.db

suspend fun TimelinePresentationThumbnailMaterializer.bindVerifiedInlineContent(
    asset: TimelineFullContentAssetEntity,
    presentation: TimelinePayloadPresentationEntity,
    role: String,
): Boolean {
    // Unverified assets are never compacted or bound.
    if (!isVerifiedTimelineFullContentAsset(asset)) return false
    // Only image and video are compacted; other kinds or a null result return false unbound.
    val encoded = when (presentation.presentationKind) {
        "image" -> asset.contentBytes.compactEncodedImage()
        "video" -> inlineVideoCompactor(asset.contentBytes)
        else -> null
    } ?: return false
    return bindEncodedPreview(
        sourceKind = presentation.sourceKind,
        sourceId = presentation.sourceId,
        encodedPreview = encoded,
        role = role,
        expectedSourceRevision = presentation.sourceRevision,
    )
}
