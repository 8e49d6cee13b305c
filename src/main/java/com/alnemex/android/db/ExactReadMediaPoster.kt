/*
 * Reads one owner's media poster blob and its binding fingerprint. The metadata row and the
 * fetched blob row are each fingerprinted against the normalized source, and the pair is returned
 * only when both fingerprints are equal; any missing row or fingerprint gives null.
 */
package com.alnemex.android.db

import kotlin.Pair

internal suspend fun exactReadMediaPoster(
    repository: TimelinePresentationRepository,
    ownerId: String,
    expectedRevisionId: String,
    normalizedSourceKind: String,
    normalizedSourceId: String,
    normalizedRevision: String,
): Pair<TimelineCompactAssetBlobRow, TimelineMediaPosterBindingFingerprint>? {
    val dao = repository.database.presentationAssetDao()
    val exactCandidate = dao.timelineMediaCompactBlobMetadataForOwner(ownerId, expectedRevisionId)
        ?: return null
    val exactCandidateFingerprint = exactTimelineMediaPosterBindingFingerprint(
        exactCandidate,
        normalizedSourceKind,
        normalizedSourceId,
        normalizedRevision,
    ) ?: return null
    // The lookup receives the candidate's asset id and content hash along with the binding row,
    // owner and revision.
    val exact = dao.timelineMediaCompactBlobForBinding(
        exactCandidate.bindingRowId,
        ownerId,
        expectedRevisionId,
        exactCandidateFingerprint.assetId,
        exactCandidateFingerprint.contentSha256Hex,
    ) ?: return null
    val fingerprint = exactTimelineMediaPosterBindingFingerprint(
        exact,
        normalizedSourceKind,
        normalizedSourceId,
        normalizedRevision,
    ) ?: return null
    // Unequal fingerprints mean the two reads disagree, so the result is null rather than a
    // mismatched pair.
    return if (fingerprint == exactCandidateFingerprint) exact to exactCandidateFingerprint else null
}
