/*
 * Loads and decodes one media poster bitmap for a presentation source while guarding against stale
 * data. It trims the inputs and checks the stored presentation revision. It then reads the blob
 * and fingerprint in one Room transaction and decodes them under the current memory access scope.
 * Finally it rereads the presentation and metadata, returning the bitmap only if the revision, the
 * fingerprint and the scope are all still current. Cancellation is checked between stages.
 */
package com.alnemex.android.db

import androidx.room.withTransaction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun CoroutineScope.loadExactMediaPosterOnce(
    repository: TimelinePresentationRepository,
    sourceKind: String,
    sourceId: String,
    expectedSourceRevision: String,
): SqlCompactBitmap? {
    val normalizedSourceKind = sourceKind.trim()
    val normalizedSourceId = sourceId.trim()
    val normalizedRevision = expectedSourceRevision.trim()
    // Any blank part after trimming returns null before touching the database.
    if (
        normalizedSourceKind.isEmpty() ||
        normalizedSourceId.isEmpty() ||
        normalizedRevision.isEmpty()
    ) {
        return null
    }

    val database = repository.database
    val dao = database.timelinePresentationDao()
    // A missing presentation row also fails this check, since its null revision never equals a
    // non-empty revision.
    if (dao.get(normalizedSourceKind, normalizedSourceId)?.sourceRevision != normalizedRevision) {
        return null
    }

    val read = database.withTransaction {
        // For kind "post", id "42" and revision "7", the owner is "post:42" and the revision id is
        // "7:media".
        exactReadMediaPoster(
            repository = repository,
            ownerId = "$normalizedSourceKind:$normalizedSourceId",
            expectedRevisionId = "$normalizedRevision:media",
            normalizedSourceKind = normalizedSourceKind,
            normalizedSourceId = normalizedSourceId,
            normalizedRevision = normalizedRevision,
        )
    } ?: return null
    val row = read.first
    val fingerprint = read.second
    ensureActive()

    // The scope is captured before decoding so that isCurrent can later tell whether it is still
    // the current one.
    val accessScope = SqlPresentationBitmapMemory.currentAccessScope()
    // The identity comes from the content hash first, then the asset id, and finally from a
    // composed source key.
    val bitmapIdentity = stableSqlBitmapIdentity(fingerprint.contentSha256Hex)
        ?: stableSqlBitmapIdentity(fingerprint.assetId)
        ?: "$normalizedSourceKind:$normalizedSourceId:$normalizedRevision:media"
    val bitmap = SqlPresentationBitmapMemory.decode(
        bitmapIdentity,
        row.compactBytes,
        SqlPresentationBitmapSurface.Timeline,
        accessScope,
    ) ?: return null
    ensureActive()
    // Re-read presentation and binding after decoding; the bitmap is only returned if both are unchanged.
    val confirmationDatabase = repository.database
    val currentEntity = confirmationDatabase.timelinePresentationDao()
        .get(normalizedSourceKind, normalizedSourceId)
    val current = confirmationDatabase.presentationAssetDao()
        .timelineMediaCompactBlobMetadataForOwner(
            "$normalizedSourceKind:$normalizedSourceId",
            "$normalizedRevision:media",
        )
    // If the metadata is gone, currentFingerprint is null and cannot equal the non-null
    // fingerprint read earlier.
    val currentFingerprint = current?.let {
        exactTimelineMediaPosterBindingFingerprint(
            it,
            normalizedSourceKind,
            normalizedSourceId,
            normalizedRevision,
        )
    }
    ensureActive()
    // If any condition fails, the decoded bitmap is discarded and null is returned.
    return bitmap.takeIf {
        currentEntity?.sourceRevision == normalizedRevision &&
            currentFingerprint == fingerprint &&
            SqlPresentationBitmapMemory.isCurrent(accessScope)
    }
}
