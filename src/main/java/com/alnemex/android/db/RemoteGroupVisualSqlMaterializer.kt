/*
 * Turns one remote group image or video presentation row into compact bytes stored through the
 * presentation asset DAO, and reports the outcome as a RemoteGroupVisualMaterialization value. The
 * row is first checked for eligibility, skipped if a matching compact binding already exists, and
 * then claimed with a status compare-and-set. The claimed work fetches transport details,
 * downloads the full bytes through the injected resolver and compacts them on Dispatchers.Default.
 * A single transaction then re-reads the row, binds the asset and moves the status to ready. Other
 * failures move a claimed row to a failed status, and cancellation puts it back to
 * pending_download.
 */
package com.alnemex.android.db

import androidx.room.withTransaction
import com.alnemex.android.chat.AlneMexRelayMediaClient
import com.alnemex.android.protocol.ParsedAlneMexChatPayload
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Resolves one eligible persisted group visual into SQL-owned compact bytes. State transitions are
 * compare-and-set operations scoped to the exact projection row + revision.
 */
class RemoteGroupVisualSqlMaterializer(
    private val database: AlneMexDatabase,
    private val resolveBytes: suspend (ParsedAlneMexChatPayload) -> ByteArray = { payload ->
        AlneMexRelayMediaClient().resolveAttachmentBytesSingleAttempt(payload)
    },
) {
    suspend fun materialize(
        sourceId: String,
        expectedSourceRevision: String,
    ): RemoteGroupVisualMaterialization {
        // Trimming lets " r1 " match a stored "r1"; an input that is blank after trimming returns
        // NotEligible without touching the database.
        val normalizedSourceId = sourceId.trim()
        val normalizedExpectedRevision = expectedSourceRevision.trim()
        if (normalizedSourceId.isEmpty() || normalizedExpectedRevision.isEmpty()) {
            return RemoteGroupVisualMaterialization.NotEligible
        }
        val presentation = database.timelinePresentationDao()
            .get("group", normalizedSourceId)
            ?: return RemoteGroupVisualMaterialization.NotEligible
        // A newer stored revision, a non-group scope, or a kind such as "audio" all make the row
        // NotEligible.
        if (presentation.sourceRevision != normalizedExpectedRevision ||
            presentation.scopeKind != "group" ||
            presentation.presentationKind !in setOf("image", "video")
        ) {
            return RemoteGroupVisualMaterialization.NotEligible
        }
        // Because this check runs before the claim, a row that is already bound returns
        // AlreadyBound without any claim update being issued.
        if (hasExactCompactBinding(presentation)) {
            return RemoteGroupVisualMaterialization.AlreadyBound
        }
        // The claim counts as won only when exactly one row was updated; zero means the DAO did
        // not claim it.
        val claimed = database.timelinePresentationDao().claimRemoteGroupVisualForRevision(
            sourceId = normalizedSourceId,
            expectedSourceRevision = normalizedExpectedRevision,
        ) == 1
        if (!claimed) return RemoteGroupVisualMaterialization.AlreadyClaimedOrTerminal

        return try {
            // The transport must carry the same revision plus a non-blank download URL and key,
            // otherwise the claim is moved to failed.
            val transport = database.timelinePresentationDao()
                .attachmentTransport("group", normalizedSourceId)
                ?.takeIf { candidate ->
                    candidate.sourceRevision == normalizedExpectedRevision &&
                        !candidate.downloadUrl.isNullOrBlank() &&
                        !candidate.keyBase64.isNullOrBlank()
                }
                ?: return fail(presentation)
            val fullBytes = resolveBytes(presentation.toParsedChatPayload(transport))
            // A null result from either encoder, or any kind other than image or video, also fails
            // the claim.
            val compactBytes = withContext(Dispatchers.Default) {
                when (presentation.presentationKind) {
                    "image" -> compactEncodedImage(fullBytes)
                    "video" -> compactVideoBytes(fullBytes)
                    else -> null
                }
            } ?: return fail(presentation)
            // The row is re-read inside the transaction because its revision or status may have
            // changed during the download; in that case nothing is written and RevisionChanged is
            // returned.
            val bound = database.withTransaction {
                val current = database.timelinePresentationDao().get("group", normalizedSourceId)
                if (current == null ||
                    current.sourceRevision != normalizedExpectedRevision ||
                    current.materializationStatus != "materializing_remote_sql"
                ) {
                    return@withTransaction false
                }
                val assetBound = database.presentationAssetDao().bindTimelineCompactImage(
                    sourceKind = "group",
                    sourceId = normalizedSourceId,
                    role = "media",
                    compactBytes = compactBytes,
                    expectedSourceRevision = normalizedExpectedRevision,
                )
                // A failed check throws inside the transaction, which rolls it back; the generic
                // handler below then catches it and calls fail.
                check(assetBound) { "remote_group_visual_compact_bind_failed" }
                val statusUpdated = database.timelinePresentationDao()
                    .compareAndSetRemoteGroupVisualStatus(
                        sourceId = normalizedSourceId,
                        expectedSourceRevision = normalizedExpectedRevision,
                        expectedStatus = "materializing_remote_sql",
                        nextStatus = "ready_remote_sql",
                        error = null,
                    ) == 1
                check(statusUpdated) { "remote_group_visual_status_cas_failed" }
                true
            }
            if (!bound) return RemoteGroupVisualMaterialization.RevisionChanged
            // The binding is verified again after commit against the revision read at the start,
            // so a mismatch reports RevisionChanged instead of Bound.
            if (hasExactCompactBinding(presentation)) {
                RemoteGroupVisualMaterialization.Bound
            } else {
                RemoteGroupVisualMaterialization.RevisionChanged
            }
        } catch (cancelled: CancellationException) {
            // Release the claim so the visual can be picked up again later.
            withContext(NonCancellable) {
                // NonCancellable lets this suspending update run even though the coroutine is
                // cancelled, and the compare-and-set only applies while the row is still
                // materializing.
                database.timelinePresentationDao().compareAndSetRemoteGroupVisualStatus(
                    sourceId = normalizedSourceId,
                    expectedSourceRevision = normalizedExpectedRevision,
                    expectedStatus = "materializing_remote_sql",
                    nextStatus = "pending_download",
                    error = null,
                )
            }
            // Rethrowing keeps the cancellation visible to the caller instead of turning it into a
            // result.
            throw cancelled
        } catch (_: Exception) {
            fail(presentation)
        }
    }

    // The update only applies from materializing_remote_sql, but Failed is returned whatever the
    // update count was.
    private suspend fun fail(
        presentation: TimelinePayloadPresentationEntity,
    ): RemoteGroupVisualMaterialization {
        database.timelinePresentationDao().compareAndSetRemoteGroupVisualStatus(
            sourceId = presentation.sourceId,
            expectedSourceRevision = presentation.sourceRevision,
            expectedStatus = "materializing_remote_sql",
            nextStatus = "remote_visual_failed",
            error = "remote_group_visual_materialization_failed",
        )
        return RemoteGroupVisualMaterialization.Failed
    }

    /** True when a ready media binding for this exact revision points at a verified compact asset. */
    private suspend fun hasExactCompactBinding(
        presentation: TimelinePayloadPresentationEntity,
    ): Boolean {
        // The owner id has the form "group:<sourceId>", and the expected revision id adds
        // ":media", so revision "r7" must match "r7:media".
        val binding = database.presentationAssetDao().getBinding(
            ownerKind = "timeline",
            ownerId = "${presentation.sourceKind}:${presentation.sourceId}",
            role = "media",
        )
        if (binding?.state != "ready" ||
            binding.revisionId != "${presentation.sourceRevision}:media"
        ) {
            return false
        }
        // The binding counts only if its asset exists, passes isVerifiedCompactBlob and has the
        // same content hash as the binding.
        val asset = binding.assetId?.let { database.presentationAssetDao().getAsset(it) }
        return asset != null &&
            isVerifiedCompactBlob(asset) &&
            binding.contentSha256Hex == asset.contentSha256Hex
    }
}
