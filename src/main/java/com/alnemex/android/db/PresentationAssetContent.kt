package com.alnemex.android.db

import java.security.MessageDigest
import java.util.Locale

internal fun ByteArray.sha256Hex(): String =
    MessageDigest.getInstance("SHA-256").digest(this).joinToString("") { "%02x".format(it) }

/** A compact blob counts as verified when its bytes are present and match its size and hash. */
fun PresentationAssetEntity.isVerifiedCompactBlob(): Boolean {
    val bytes = compactBytes ?: return false
    val expectedHash = contentSha256Hex ?: return false
    return bytes.isNotEmpty() &&
        byteCount == bytes.size.toLong() &&
        bytes.sha256Hex().equals(expectedHash, ignoreCase = true)
}

@JvmName("isVerifiedCompactBlobOf")
fun isVerifiedCompactBlob(asset: PresentationAssetEntity?): Boolean = asset?.isVerifiedCompactBlob() == true

/** True when the stored row holds the same content as the asset that was written. */
fun PresentationAssetEntity?.hasSameStoredContentAs(expected: PresentationAssetEntity): Boolean {
    val stored = this ?: return false
    return stored.assetId == expected.assetId &&
        stored.kind == expected.kind &&
        stored.contentSha256Hex?.lowercase(Locale.US) == expected.contentSha256Hex?.lowercase(Locale.US) &&
        stored.byteCount == expected.byteCount &&
        stored.mimeType == expected.mimeType &&
        (stored.compactBytes ?: ByteArray(0)).contentEquals(expected.compactBytes ?: ByteArray(0))
}

@JvmName("hasSameStoredContentOf")
fun hasSameStoredContentAs(stored: PresentationAssetEntity?, expected: PresentationAssetEntity): Boolean =
    stored.hasSameStoredContentAs(expected)

/** A binding is newer when nothing is stored or its revision counter is higher. */
fun PresentationAssetBindingEntity.isNewerThan(existing: PresentationAssetBindingEntity?): Boolean =
    existing == null || revisionCounter > existing.revisionCounter

@JvmName("isNewerThanOf")
fun isNewerThan(candidate: PresentationAssetBindingEntity, existing: PresentationAssetBindingEntity?): Boolean =
    candidate.isNewerThan(existing)

/**
 * A group avatar replaces the stored one when its counter is higher, or at the same counter when
 * it names another revision that was updated later.
 */
fun isNewerGroupAvatarThan(
    candidate: PresentationAssetBindingEntity,
    existing: PresentationAssetBindingEntity?,
): Boolean =
    existing == null ||
        candidate.revisionCounter > existing.revisionCounter ||
        (candidate.revisionCounter == existing.revisionCounter &&
            candidate.revisionId != existing.revisionId &&
            candidate.sourceUpdatedAtMillis > existing.sourceUpdatedAtMillis)

/**
 * As for groups; with allowSyntheticLegacyMetadataRepair a binding of the same counter may also
 * replace a legacy one whose metadata differs.
 */
fun isNewerProfileAvatarThan(
    candidate: PresentationAssetBindingEntity,
    existing: PresentationAssetBindingEntity?,
    allowSyntheticLegacyMetadataRepair: Boolean,
): Boolean =
    isNewerGroupAvatarThan(candidate, existing) ||
        (allowSyntheticLegacyMetadataRepair && existing != null &&
            candidate.revisionCounter == existing.revisionCounter &&
            existing.revisionId.startsWith("legacy:") &&
            candidate != existing)

@JvmName("isNewerProfileAvatarThanOf")
fun PresentationAssetBindingEntity.isNewerProfileAvatarThan(
    existing: PresentationAssetBindingEntity?,
    allowSyntheticLegacyMetadataRepair: Boolean,
): Boolean = isNewerProfileAvatarThan(this, existing, allowSyntheticLegacyMetadataRepair)

/**
 * A mutation for another revision than the stored binding gets a counter past the stored one; a
 * replay of the stored revision, or one older than it, keeps its counter and so is not newer.
 */
fun PresentationAssetMutation.withMonotonicTimelineCounterAfter(
    existing: PresentationAssetBindingEntity?,
): PresentationAssetMutation {
    if (existing == null || binding.revisionId == existing.revisionId) return this
    if (binding.sourceUpdatedAtMillis < existing.sourceUpdatedAtMillis) return this
    val counter = maxOf(binding.revisionCounter, existing.revisionCounter + 1)
    return copy(binding = binding.copy(revisionCounter = counter))
}

@JvmName("withMonotonicTimelineCounterAfterOf")
fun withMonotonicTimelineCounterAfter(
    candidate: PresentationAssetMutation,
    existingBinding: PresentationAssetBindingEntity?,
): PresentationAssetMutation? =
    candidate.withMonotonicTimelineCounterAfter(existingBinding).takeIf { it.binding.isNewerThan(existingBinding) }

/** An inline full-content asset is verified when its bytes match its size and hash. */
fun isVerifiedTimelineFullContentAsset(asset: TimelineFullContentAssetEntity): Boolean =
    asset.contentBytes.isNotEmpty() &&
        asset.byteCount == asset.contentBytes.size.toLong() &&
        asset.contentBytes.sha256Hex().equals(asset.contentSha256Hex, ignoreCase = true)

/** The resolved row's asset, or null when it lacks content or fails verification. */
fun TimelineFullContentResolvedRow.asVerifiedFullContentAsset(): TimelineFullContentAssetEntity? {
    val assetId = binding.assetId ?: return null
    val asset = TimelineFullContentAssetEntity(
        assetId = assetId,
        contentSha256Hex = binding.contentSha256Hex ?: return null,
        mimeType = mimeType ?: return null,
        byteCount = byteCount ?: return null,
        contentBytes = contentBytes ?: return null,
        createdAtMillis = binding.boundAtMillis,
        updatedAtMillis = binding.boundAtMillis,
    )
    return asset.takeIf(::isVerifiedTimelineFullContentAsset)
}
