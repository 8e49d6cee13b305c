/*
 * Turns restored timeline media into persisted presentation state and checks each write by reading
 * it back. A restore runs in one Room transaction. finalizeProjection records any restored paths,
 * re-reads the projection and then settles on one outcome: an existing verified compact binding, a
 * newly bound compact BLOB, a terminal-debt sync marker, or nothing needed. The DAO extensions
 * match stored bindings and assets against expected revisions and hashes, and throw when a
 * readback disagrees.
 */
package com.alnemex.android.db

import androidx.room.withTransaction
import java.util.Locale

internal class RestoredTimelinePresentationMaterializer(
    internal val database: AlneMexDatabase,
) {
    /**
     * Runs the whole materialization inside withTransaction, so its writes commit together or roll
     * back together if anything throws.
     */
    suspend fun materialize(
        request: RestoredTimelinePresentationRequest,
        nowMillis: Long = System.currentTimeMillis(),
    ): RestoredTimelinePresentationResult = database.withTransaction {
        materializeTimeline(nowMillis, request)
    }

    internal suspend fun finalizeProjection(
        bundle: TimelineProjectionBundle,
        restoredMedia: RestoredTimelineMediaSource?,
    ): RestoredVisualPostimage {
        val presentation = bundle.presentation
        // Media counts only when its normalized form still has a local or preview path, because a
        // row update with neither path would record nothing.
        val source = restoredMedia?.normalized()
        source
            ?.takeIf { media -> media.localPath != null || media.previewPath != null }
            ?.let { media ->
                val updated = database.timelinePresentationDao().updateMaterialization(
                    sourceKind = presentation.sourceKind,
                    sourceId = presentation.sourceId,
                    localPath = media.localPath,
                    previewPath = media.previewPath,
                    status = if (media.localPath != null) "ready" else presentation.materializationStatus,
                    error = null,
                )
                // Exactly one row must match the source key. Zero means the projection row is
                // missing and throws here.
                check(updated == 1) {
                    "Restored timeline materialization path was not persisted for ${presentation.sourceKind}:${presentation.sourceId}."
                }
            }

        val stored = database.timelinePresentationDao().get(
            presentation.sourceKind,
            presentation.sourceId,
        ) ?: error(
            "Restored timeline projection is missing for ${presentation.sourceKind}:${presentation.sourceId}.",
        )
        // The readback must be projection version 1 with the same source revision as the bundle,
        // so later steps never act on a stale or foreign row.
        check(
            stored.projectionVersion == 1 &&
                stored.sourceRevision == presentation.sourceRevision,
        ) {
            "Restored timeline projection readback did not match its source revision."
        }

        val assetDao = database.presentationAssetDao()
        // A compact BLOB already verified for this revision ends the call early without rewriting
        // anything.
        if (assetDao.hasVerifiedRestoredTimelineBinding(stored)) return RestoredVisualPostimage.Bound
        val failureKey = projectedFileFailureMarker(
            sourceKind = stored.sourceKind,
            sourceId = stored.sourceId,
        )
        if (stored.requiresCompactVisualPostimage()) {
            // A debt marker for the current revision means this projection already failed terminally.
            val existingDebt = database.syncMarkerDao().get(failureKey)
            if (existingDebt?.cursor == stored.materializationDebtRevisionToken()) {
                return RestoredVisualPostimage.TerminalDebt
            }
        }

        // Freshly restored paths take precedence, and stored paths fill in whichever of the two is
        // missing.
        val replacementSource = source?.previewPath ?: stored.previewPath
        val replacementOriginal = source?.localPath ?: stored.localPath
        val replacementBytes = stored.compactRestoredTimelinePresentationSource(
            replacementSource,
            replacementOriginal,
        )
        if (replacementBytes != null) {
            // The bind uses the projection's own timestamp instead of the wall clock, so repeated
            // runs over the same row write the same time.
            assetDao.bindTimelineCompactImage(
                sourceKind = stored.sourceKind,
                sourceId = stored.sourceId,
                role = "media",
                compactBytes = replacementBytes,
                expectedSourceRevision = stored.sourceRevision,
                nowMillis = stored.projectedAtMillis,
            )
        } else {
            // Missing bytes count as a failure only when the projection requires a compact
            // postimage.
            if (!stored.requiresCompactVisualPostimage()) return RestoredVisualPostimage.NotRequired
            val token = stored.materializationDebtRevisionToken()
            database.syncMarkerDao().upsert(
                SyncMarkerEntity(
                    source = failureKey,
                    cursor = token,
                    updatedAtMillis = stored.projectedAtMillis.coerceAtLeast(1L),
                ),
            )
            // Reads the marker back, so TerminalDebt is returned only when the debt is actually
            // stored.
            check(database.syncMarkerDao().get(failureKey)?.cursor == token) {
                "Restored timeline terminal debt was not persisted for ${stored.sourceKind}:${stored.sourceId}."
            }
            return RestoredVisualPostimage.TerminalDebt
        }
        check(assetDao.hasVerifiedRestoredTimelineBinding(stored)) {
            "Restored compact timeline BLOB was not persisted for ${stored.sourceKind}:${stored.sourceId}."
        }
        return RestoredVisualPostimage.Bound
    }

    /**
     * True only for a ready "media" binding whose revisionId is the source revision plus ":media"
     * (revision 7 gives "7:media"), pointing to a verified compact BLOB with the same SHA-256.
     */
    private suspend fun PresentationAssetDao.hasVerifiedRestoredTimelineBinding(
        presentation: TimelinePayloadPresentationEntity,
    ): Boolean {
        val binding = getBinding(
            ownerKind = "timeline",
            ownerId = "${presentation.sourceKind}:${presentation.sourceId}",
            role = "media",
        ) ?: return false
        if (binding.state != "ready" ||
            binding.revisionId != "${presentation.sourceRevision}:media"
        ) {
            return false
        }
        val assetId = binding.assetId ?: return false
        val asset = getAsset(assetId) ?: return false
        return asset.isVerifiedCompactBlob() && binding.contentSha256Hex == asset.contentSha256Hex
    }

    /**
     * A null or non-positive avatar time means there is no avatar to verify, so the result is
     * true. A present time needs the stored binding to equal the expected mutation field by field.
     */
    internal suspend fun PresentationAssetDao.hasVerifiedRestoredGroupAvatar(
        group: GroupConversationEntity,
    ): Boolean {
        val target = group.avatarUpdatedAtMillis ?: return true
        if (target <= 0L) return true
        val expected = group.avatarAssetMutation(target) ?: return false
        val actual = getBinding(
            ownerKind = "group",
            ownerId = group.groupId.trim().lowercase(Locale.US),
            role = "avatar",
        ) ?: return false
        val expectedBinding = expected.binding
        if (actual.revisionCounter != expectedBinding.revisionCounter ||
            actual.revisionId != expectedBinding.revisionId ||
            actual.revisionKind != expectedBinding.revisionKind ||
            actual.state != expectedBinding.state ||
            actual.assetId != expectedBinding.assetId ||
            actual.contentSha256Hex != expectedBinding.contentSha256Hex
        ) {
            return false
        }
        return when (expectedBinding.state) {
            "tombstone" -> actual.assetId == null && expected.asset == null
            "ready" -> {
                val actualAsset = actual.assetId?.let { assetId -> getAsset(assetId) }
                val expectedAsset = expected.asset ?: return false
                actualAsset.hasSameStoredContentAs(expectedAsset) &&
                    actual.contentSha256Hex == actualAsset?.contentSha256Hex
            }
            else -> false
        }
    }
}

/**
 * Trims the path and turns blank input into null: "  " gives null and " /a " gives "/a".
 */
internal fun String?.normalizedRestorePath(): String? = this?.trim()
    ?.takeIf { path -> path.isNotEmpty() }
