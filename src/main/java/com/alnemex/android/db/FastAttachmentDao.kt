/*
 * Stores fast-message attachments and keeps a derived timeline projection (presentation row,
 * waveform samples, asset bindings) in step with attachment writes. Each projecting mutator reads
 * the current presentation first, performs its raw SQL change, then reloads the parent fast
 * message (and, after updates, the attachment) and rebuilds the projection inside one transaction.
 * The pre-write presentation is passed along so the rebuilt bundle can be reconciled against it.
 * The revision-guarded status update also refuses to write unless the stored presentation, and
 * when needed the compact media binding, match the caller's expected revision. Raw methods touch
 * only their own table and build no projection.
 */
package com.alnemex.android.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface FastAttachmentDao : TimelineFullContentMutationWriter {
    /**
     * Returns null when no attachment carries this fast message id.
     */
    @Query("SELECT * FROM fast_attachments WHERE fast_message_id = :fastMessageId LIMIT 1")
    suspend fun getByFastMessageId(fastMessageId: String): FastAttachmentEntity?

    @Query("SELECT * FROM fast_attachments WHERE conversationId = :conversationId ORDER BY created_at ASC")
    fun observeForConversation(conversationId: String): Flow<List<FastAttachmentEntity>>

    /**
     * Newest first, the reverse of observeForConversation's ascending order.
     */
    @Query("SELECT * FROM fast_attachments WHERE conversationId = :conversationId ORDER BY created_at DESC")
    suspend fun listForConversation(conversationId: String): List<FastAttachmentEntity>

    /**
     * Ordered by updated_at, so status and materialization updates move a row back toward the
     * front.
     */
    @Query("SELECT * FROM fast_attachments ORDER BY updated_at DESC LIMIT :limit")
    fun observeRecent(limit: Int): Flow<List<FastAttachmentEntity>>

    /**
     * Writes only fast_attachments; the timeline projection is left as it was.
     */
    @Upsert
    suspend fun upsertRaw(attachment: FastAttachmentEntity)

    /**
     * The presentation is read before the raw write so the projection is reconciled against its
     * prior state. If the parent fast message row is absent, only the attachment is stored and no
     * projection is built.
     */
    @Transaction
    suspend fun upsert(attachment: FastAttachmentEntity) {
        val existing = fastAttachmentTimelinePresentationForWrite(
            sourceKind = "fast",
            sourceId = attachment.fastMessageId
        )
        upsertRaw(attachment)
        val message = fastMessageForAttachmentProjection(attachment.fastMessageId)
        if (message != null) {
            replaceFastAttachmentTimelineProjection(
                bundle = message.toTimelineProjectionBundle(attachment = attachment),
                existingBeforeRawWrite = existing
            )
        }
    }

    @Query(
        "UPDATE fast_attachments SET local_path = :localPath, preview_path = :previewPath, " +
            "message_status = :status, updated_at = :updatedAtMillis " +
            "WHERE fast_message_id = :fastMessageId"
    )
    /**
     * Returns the number of rows changed, which is 0 when no attachment has this id.
     */
    suspend fun markMaterializedRaw(
        fastMessageId: String,
        localPath: String,
        previewPath: String?,
        status: String,
        updatedAtMillis: Long,
    ): Int

    /**
     * When the update matches no row, it returns at once and the projection stays untouched. The
     * attachment is reloaded after the update so the bundle carries the new paths and status.
     */
    @Transaction
    suspend fun markMaterialized(
        fastMessageId: String,
        localPath: String,
        previewPath: String?,
        status: String,
        updatedAtMillis: Long,
    ): Int {
        val existing = fastAttachmentTimelinePresentationForWrite(
            sourceKind = "fast",
            sourceId = fastMessageId
        )
        val updated = markMaterializedRaw(fastMessageId, localPath, previewPath, status, updatedAtMillis)
        if (updated <= 0) return updated
        val message = fastMessageForAttachmentProjection(fastMessageId)
        val attachment = getByFastMessageId(fastMessageId)
        if (message != null && attachment != null) {
            replaceFastAttachmentTimelineProjection(
                bundle = message.toTimelineProjectionBundle(attachment = attachment),
                existingBeforeRawWrite = existing
            )
        }
        return updated
    }

    @Query(
        "UPDATE fast_attachments SET message_status = :status, error_message = :errorMessage, " +
            "updated_at = :updatedAtMillis WHERE fast_message_id = :fastMessageId"
    )
    /**
     * Changes status and error only; local_path and preview_path keep their values.
     */
    suspend fun updateStatusRaw(
        fastMessageId: String,
        status: String,
        errorMessage: String?,
        updatedAtMillis: Long,
    ): Int

    /**
     * Same read, raw write, reload and reproject order as markMaterialized, but without touching
     * the file paths.
     */
    @Transaction
    suspend fun updateStatus(
        fastMessageId: String,
        status: String,
        errorMessage: String?,
        updatedAtMillis: Long,
    ): Int {
        val existing = fastAttachmentTimelinePresentationForWrite(
            sourceKind = "fast",
            sourceId = fastMessageId
        )
        val updated = updateStatusRaw(fastMessageId, status, errorMessage, updatedAtMillis)
        if (updated <= 0) return updated
        val message = fastMessageForAttachmentProjection(fastMessageId)
        val attachment = getByFastMessageId(fastMessageId)
        if (message != null && attachment != null) {
            replaceFastAttachmentTimelineProjection(
                bundle = message.toTimelineProjectionBundle(attachment = attachment),
                existingBeforeRawWrite = existing
            )
        }
        return updated
    }

    /**
     * Returns 0 without writing when there is no presentation, its revision differs from
     * expectedSourceRevision, or a required compact media binding fails its checks.
     */
    @Transaction
    suspend fun updateMaterializedStatusForTimelineRevision(
        fastMessageId: String,
        expectedSourceRevision: String,
        status: String,
        errorMessage: String?,
        updatedAtMillis: Long,
        requireExactCompactMedia: Boolean,
    ): Int {
        val existing = fastAttachmentTimelinePresentationForWrite(
            sourceKind = "fast",
            sourceId = fastMessageId
        ) ?: return 0
        if (existing.sourceRevision != expectedSourceRevision) return 0
        // Trimmed and case-insensitive, so " READY " counts as ready.
        val isReady = status.trim().equals("ready", ignoreCase = true)
        // Compact media must be bound when the caller demands it, or when the status is ready and
        // the stored presentation requires a compact visual postimage.
        val mustBindCompactMedia = requireExactCompactMedia ||
            (isReady && existing.requiresCompactVisualPostimage())
        if (mustBindCompactMedia) {
            // For fastMessageId "abc" the binding is looked up under owner "timeline"/"fast:abc"
            // with role "media".
            val ownerId = "fast:$fastMessageId"
            val binding = fastAttachmentTimelineAssetBindingForWrite(
                ownerKind = "timeline",
                ownerId = ownerId,
                role = "media"
            ) ?: return 0
            val assetId = binding.assetId ?: return 0
            val asset = fastAttachmentTimelineAssetForReadback(assetId) ?: return 0
            // The binding must be ready, carry the revision id "<expected>:media" (for "r7",
            // "r7:media"), point to a verified compact blob, and agree with that asset on its
            // SHA-256 hex; any mismatch aborts with 0.
            if (binding.state != "ready" ||
                binding.revisionId != "$expectedSourceRevision:media" ||
                !asset.isVerifiedCompactBlob() ||
                binding.contentSha256Hex != asset.contentSha256Hex
            ) {
                return 0
            }
        }
        // The status is written only after every guard above has passed.
        val updated = updateStatusRaw(fastMessageId, status, errorMessage, updatedAtMillis)
        if (updated <= 0) return updated
        val message = fastMessageForAttachmentProjection(fastMessageId)
        val attachment = getByFastMessageId(fastMessageId)
        if (message != null && attachment != null) {
            replaceFastAttachmentTimelineProjection(
                bundle = message.toTimelineProjectionBundle(attachment = attachment),
                existingBeforeRawWrite = existing
            )
        }
        // Checked only when exactly one row changed; a failing check throws IllegalStateException,
        // which aborts the Room transaction so the status change and projection rewrite are rolled
        // back.
        if (updated == 1) {
            // The projection rewrite must not move the presentation off the expected revision.
            val terminal = fastAttachmentTimelinePresentationForWrite(
                sourceKind = "fast",
                sourceId = fastMessageId
            )
            check(terminal?.sourceRevision == expectedSourceRevision) {
                "Fast materialization terminal update changed its timeline source revision."
            }
        }
        return updated
    }

    @Transaction
    suspend fun replaceFastAttachmentTimelineProjection(
        bundle: TimelineProjectionBundle,
        existingBeforeRawWrite: TimelinePayloadPresentationEntity? = null
    ) {
        // Falls back to a fresh read when the caller passed no pre-write presentation.
        val existing = existingBeforeRawWrite ?: fastAttachmentTimelinePresentationForWrite(
            sourceKind = bundle.presentation.sourceKind,
            sourceId = bundle.presentation.sourceId
        )
        // Every write below uses the reconciled bundle, not the bundle as passed in.
        val protected = bundle.preservingMaterializationFrom(existing)
        upsertFastAttachmentTimelinePresentationRaw(protected.presentation)
        applyTimelineAttachmentTransport(protected.attachmentTransport)
        applyTimelineFullContentMutation(protected.fullContentMutation)
        // Waveform rows for the source are deleted and reinserted, so the stored set equals
        // protected.waveformSamples exactly; an empty list leaves none.
        deleteFastAttachmentTimelineWaveformRaw(
            sourceKind = protected.presentation.sourceKind,
            sourceId = protected.presentation.sourceId
        )
        if (protected.waveformSamples.isNotEmpty()) {
            insertFastAttachmentTimelineWaveformRaw(protected.waveformSamples)
        }
        // Mutations not flagged as verified-ready or tombstone are skipped without any write.
        for (mutation in protected.assetMutations.filter { it.isVerifiedReadyOrTombstone }) {
            val existingBinding = fastAttachmentTimelineAssetBindingForWrite(
                ownerKind = mutation.binding.ownerKind,
                ownerId = mutation.binding.ownerId,
                role = mutation.binding.role
            )
            // The counter is advanced relative to the stored binding; a mutation still not newer
            // than it is dropped, so a stale mutation never overwrites a later binding.
            val bindingMutation = mutation.withMonotonicTimelineCounterAfter(existingBinding)
            if (!bindingMutation.binding.isNewerThan(existingBinding)) continue
            // An asset is stored before its binding; a mutation with no asset writes its binding
            // directly.
            if (bindingMutation.asset != null) {
                upsertFastAttachmentTimelineAssetRaw(bindingMutation.asset)
                // Only bind once the stored asset reads back with the same content.
                val readback = fastAttachmentTimelineAssetForReadback(bindingMutation.asset.assetId)
                if (!readback.hasSameStoredContentAs(bindingMutation.asset)) continue
            }
            upsertFastAttachmentTimelineAssetBindingRaw(bindingMutation.binding)
        }
    }

    /**
     * Parent row used to build every projection bundle; callers skip projection when this returns
     * null.
     */
    @Query("SELECT * FROM fast_messages WHERE id = :fastMessageId LIMIT 1")
    suspend fun fastMessageForAttachmentProjection(fastMessageId: String): FastMessageEntity?

    @Query(
        "SELECT * FROM presentation_assets WHERE asset_id = :assetId LIMIT 1"
    )
    /**
     * Also used after an asset upsert to confirm the stored content before binding to it.
     */
    suspend fun fastAttachmentTimelineAssetForReadback(assetId: String): PresentationAssetEntity?

    @Query(
        "DELETE FROM timeline_waveform_samples WHERE source_kind = :sourceKind AND source_id = :sourceId"
    )
    /**
     * Returns the deleted row count, which replaceFastAttachmentTimelineProjection ignores.
     */
    suspend fun deleteFastAttachmentTimelineWaveformRaw(sourceKind: String, sourceId: String): Int

    @Query(
        "SELECT * FROM presentation_asset_bindings WHERE owner_kind = :ownerKind AND owner_id = :ownerId AND role = :role LIMIT 1"
    )
    /**
     * The (owner kind, owner id, role) triple identifies the binding whose counter new mutations
     * are compared against.
     */
    suspend fun fastAttachmentTimelineAssetBindingForWrite(
        ownerKind: String,
        ownerId: String,
        role: String
    ): PresentationAssetBindingEntity?

    @Query(
        "SELECT * FROM timeline_payload_presentations WHERE source_kind = :sourceKind AND source_id = :sourceId LIMIT 1"
    )
    suspend fun fastAttachmentTimelinePresentationForWrite(
        sourceKind: String,
        sourceId: String
    ): TimelinePayloadPresentationEntity?

    @Upsert
    suspend fun upsertFastAttachmentTimelinePresentationRaw(
        presentation: TimelinePayloadPresentationEntity
    )

    /**
     * Upsert despite the name, so a sample whose key already exists is replaced.
     */
    @Upsert
    suspend fun insertFastAttachmentTimelineWaveformRaw(
        samples: List<TimelineWaveformSampleEntity>
    )

    @Upsert
    suspend fun upsertFastAttachmentTimelineAssetRaw(asset: PresentationAssetEntity)

    @Upsert
    suspend fun upsertFastAttachmentTimelineAssetBindingRaw(
        binding: PresentationAssetBindingEntity
    )

    /**
     * Clears only fast_attachments; presentations, waveforms and asset bindings stay in place.
     * Returns the number of rows deleted.
     */
    @Query("DELETE FROM fast_attachments")
    suspend fun clearAll(): Int
}
