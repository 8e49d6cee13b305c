package com.alnemex.android.db

internal suspend fun TimelinePresentationThumbnailMaterializer.bindVerifiedInlineContentBinding(
    presentation: TimelinePayloadPresentationEntity,
    asset: TimelineFullContentAssetEntity,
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

/** Binds the compact postimage of verified cached full content to the row's current revision. */
internal suspend fun TimelinePresentationThumbnailMaterializer.bindCachedFullContentPostimageForRevision(
    row: TimelinePayloadPresentationEntity,
    asset: TimelineFullContentAssetEntity,
): Boolean = bindVerifiedInlineContentBinding(row, asset, "media")

/** Binds the compact postimage of a relay cache file to the row's current revision. */
internal suspend fun TimelinePresentationThumbnailMaterializer.bindRelayPostimageForRevision(
    row: TimelinePayloadPresentationEntity,
    file: java.io.File,
): Boolean = bindMaterializedFile(
    sourceKind = row.sourceKind,
    sourceId = row.sourceId,
    localPath = file.absolutePath,
    expectedSourceRevision = row.sourceRevision,
)

/**
 * A relay cache file belongs to the row's revision when it is a non-empty readable file whose size
 * and SHA-256 match the ones the row announces; a value the row does not announce is not checked.
 */
internal fun relayCacheMatchesPresentationRevision(
    file: java.io.File,
    row: TimelinePayloadPresentationEntity,
): Boolean {
    if (!file.isFile || !file.canRead() || file.length() <= 0L) return false
    row.sizeBytes?.takeIf { it > 0L }?.let { if (file.length() != it) return false }
    val expectedSha = row.sha256Hex?.trim()?.takeIf(String::isNotEmpty) ?: return true
    val digest = java.security.MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
    }
    return digest.digest().joinToString("") { "%02x".format(it) }.equals(expectedSha, ignoreCase = true)
}
