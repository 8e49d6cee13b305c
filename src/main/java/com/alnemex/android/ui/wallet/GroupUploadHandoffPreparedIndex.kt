/*
 * Matches in-progress group media uploads to timeline rows that can take their place. The factory
 * joins the snapshot's rendered rows to the source messages by record id and keeps a candidate per
 * group event id. readyUploadIds then walks the handoff snapshots. It resolves each row key to an
 * event id and each display key to an active upload id. It keeps the upload ids whose candidate
 * exists and, for visual media, has a bitmap that is not recycled.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.GroupMessageEntity
import com.alnemex.android.db.TimelinePresentationBitmapOverlay
import com.alnemex.android.db.TimelinePresentationSnapshot
import com.alnemex.android.db.TimelinePresentationSourceKey

internal class GroupUploadHandoffPreparedIndex private constructor(
    private val normalizedGroupId: String,
    private val candidateByEventId: Map<String, GroupUploadHandoffCandidate>,
) {
    fun readyUploadIds(
        activeUploads: List<ChatUploadProgressModel>,
        handoffsByRowKey: Map<String, ChatMediaUploadHandoffSnapshot>,
        bitmapOverlayForSource: (TimelinePresentationSourceKey) -> TimelinePresentationBitmapOverlay? = { null },
        onCandidateAccess: (() -> Unit)? = null,
    ): Set<String> {
        // Any empty input yields no ready ids, so an empty group id never matches a conversation
        // id of just "group:".
        if (normalizedGroupId.isEmpty() || activeUploads.isEmpty() || handoffsByRowKey.isEmpty()) return emptySet()
        // Drops uploads from other conversations; for group id g1, only uploads whose conversation
        // id is group:g1 remain. If upload ids repeat, the last upload wins.
        val uploadsByUploadId = activeUploads
            .filter { upload -> upload.conversationId == "group:$normalizedGroupId" }
            .associateBy { upload -> upload.uploadId }
        if (uploadsByUploadId.isEmpty()) return emptySet()

        return handoffsByRowKey.mapNotNullTo(mutableSetOf()) { (handoffRowKey, handoff) ->
            val eventId = groupEventIdFromMediaUploadHandoffRowKey(handoffRowKey) ?: return@mapNotNullTo null
            // Only display keys of the form upload_<id> that name an active upload count;
            // upload_42 yields 42 only when 42 is in the map.
            val uploadId = handoff.uploadDisplayKey
                .takeIf { key -> key.startsWith("upload_") }
                ?.removePrefix("upload_")
                ?.takeIf { candidateId -> candidateId in uploadsByUploadId }
                ?: return@mapNotNullTo null
            val candidate = candidateByEventId[eventId] ?: return@mapNotNullTo null
            // Fires once for each handoff that reaches a candidate.
            onCandidateAccess?.invoke()
            // Cannot throw, because uploadId was checked against this map above.
            val upload = uploadsByUploadId.getValue(uploadId)
            // The overlay lookup runs only when the row has no bitmap of its own and the upload is
            // visual.
            val preparedOverlay = if (!candidate.baseMediaBitmapAvailable && upload.isVisualMedia) {
                bitmapOverlayForSource(candidate.source)
            } else {
                null
            }
            // Visual uploads need a live bitmap, either in the row itself or in an overlay of the same revision.
            val visualHandoffReady = candidate.baseMediaBitmapAvailable ||
                (
                    preparedOverlay?.sourceRevision == candidate.sourceRevision &&
                        preparedOverlay.mediaBitmap?.bitmap?.isRecycled == false
                    )
            // Non-visual uploads are ready as soon as a candidate exists.
            uploadId.takeIf { !upload.isVisualMedia || visualHandoffReady }
        }
    }

    companion object {
        fun from(
            snapshot: TimelinePresentationSnapshot,
            sourceMessages: List<GroupMessageEntity>,
            groupId: String,
            onMetadataRowAccess: (() -> Unit)? = null,
        ): GroupUploadHandoffPreparedIndex {
            // Trimmed so it compares equal to presentation scope ids and to the conversation id
            // built in readyUploadIds.
            val normalizedGroupId = groupId.trim()
            // Maps each message's record id, as a string, to its trimmed event id; messages whose
            // event id is null or blank are skipped.
            val sourceIdByRecordId = sourceMessages
                .mapNotNull { sourceMessage ->
                    val eventId = sourceMessage.groupMessageId?.trim()?.takeIf(String::isNotEmpty)
                        ?: return@mapNotNull null
                    sourceMessage.id.toString() to eventId
                }
                .toMap()
            val candidateByEventId = snapshot.renderRows
                .mapNotNull { model ->
                    onMetadataRowAccess?.invoke()
                    val presentation = model.row.presentation
                    // Only visible rows of this group, with the group source kind, can become
                    // candidates.
                    if (
                        presentation.sourceKind != "group" ||
                        presentation.scopeId != normalizedGroupId ||
                        !presentation.visible
                    ) {
                        return@mapNotNull null
                    }
                    val eventId = sourceIdByRecordId[presentation.sourceId] ?: return@mapNotNull null
                    eventId to GroupUploadHandoffCandidate(
                        source = TimelinePresentationSourceKey(
                            sourceKind = presentation.sourceKind,
                            sourceId = presentation.sourceId,
                        ),
                        sourceRevision = presentation.sourceRevision,
                        baseMediaBitmapAvailable = model.mediaBitmap?.bitmap?.isRecycled == false,
                    )
                }
                .toMap()
            return GroupUploadHandoffPreparedIndex(
                normalizedGroupId = normalizedGroupId,
                candidateByEventId = candidateByEventId,
            )
        }
    }
}
