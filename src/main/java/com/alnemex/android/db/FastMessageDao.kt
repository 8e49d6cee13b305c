package com.alnemex.android.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface FastMessageDao : TimelineFullContentMutationWriter {
    /**
     * Timestamps fall back from sent to received to local creation. Local creation breaks ties,
     * which keeps rows with equal timestamps in a stable order.
     */
    @Query(
        "SELECT * FROM fast_message_cache " +
            "WHERE conversation_id = :conversationId " +
            "ORDER BY COALESCE(sent_at, received_at, local_created_at) ASC, local_created_at ASC",
    )
    fun observeMessages(conversationId: String): Flow<List<FastMessageEntity>>

    /**
     * This predicate must stay identical to the one in hasLegacyOverviewRows. Otherwise the check
     * and the batch listing disagree about which rows are legacy.
     */
    @Query(
        """
        SELECT * FROM fast_message_cache
        WHERE timeline_projection_version < :projectionVersion
           OR timeline_preview_text IS NULL
           OR timeline_is_system IS NULL
           OR timeline_visibility IS NULL
           OR timeline_has_attachments IS NULL
           OR timeline_has_image IS NULL
           OR timeline_has_voice IS NULL
        ORDER BY COALESCE(sent_at, received_at, local_created_at) DESC, local_created_at DESC
        LIMIT :limit
        """,
    )
    suspend fun listLegacyOverviewRows(
        projectionVersion: Int = 3,
        limit: Int,
    ): List<FastMessageEntity>

    @Query(
        """
        SELECT COUNT(*) > 0 FROM fast_message_cache
        WHERE timeline_projection_version < :projectionVersion
           OR timeline_preview_text IS NULL
           OR timeline_is_system IS NULL
           OR timeline_visibility IS NULL
           OR timeline_has_attachments IS NULL
           OR timeline_has_image IS NULL
           OR timeline_has_voice IS NULL
        """,
    )
    suspend fun hasLegacyOverviewRows(
        projectionVersion: Int = 3,
    ): Boolean

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertRaw(message: FastMessageEntity)

    suspend fun upsert(message: FastMessageEntity) {
        // Read the presentation before the raw write so preservingMaterializationFrom compares
        // against the state that existed before this call changed the row.
        val existing = fastTimelinePresentationForWrite("fast", message.fastMessageId)
        upsertRaw(message.withChatOverviewPresentation())
        // Build the projection from the row as stored, not the argument. If the row cannot be read
        // back, no projection is written.
        val stored = getByFastMessageId(message.fastMessageId) ?: return
        replaceFastTimelineProjection(
            stored.toTimelineProjectionBundle(
                attachment = fastAttachmentForTimelineProjection(stored.fastMessageId),
            ),
            existing,
        )
    }

    @Query(
        """
        SELECT *
        FROM timeline_payload_presentation
        WHERE source_kind = :sourceKind AND source_id = :sourceId
        LIMIT 1
        """,
    )
    suspend fun fastTimelinePresentationForWrite(
        sourceKind: String,
        sourceId: String,
    ): TimelinePayloadPresentationEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertFastTimelinePresentationRaw(presentation: TimelinePayloadPresentationEntity)

    @Query(
        """
        SELECT *
        FROM presentation_asset_bindings
        WHERE owner_kind = :ownerKind AND owner_id = :ownerId AND role = :role
        LIMIT 1
        """,
    )
    suspend fun fastTimelineAssetBindingForWrite(
        ownerKind: String,
        ownerId: String,
        role: String,
    ): PresentationAssetBindingEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertFastTimelineAssetRaw(asset: PresentationAssetEntity)

    @Query("SELECT * FROM presentation_assets WHERE asset_id = :assetId LIMIT 1")
    suspend fun fastTimelineAssetForReadback(assetId: String): PresentationAssetEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertFastTimelineAssetBindingRaw(binding: PresentationAssetBindingEntity)

    open suspend fun replaceFastTimelineProjection(
        bundle: TimelineProjectionBundle,
        existingBeforeRawWrite: TimelinePayloadPresentationEntity? = null,
    ) {
        // Callers that have already written the raw row should pass the earlier presentation,
        // because a lookup made here would see the state after their write.
        val existing = existingBeforeRawWrite ?: fastTimelinePresentationForWrite(
            bundle.presentation.sourceKind,
            bundle.presentation.sourceId,
        )
        val normalized = bundle.preservingMaterializationFrom(existing)
        upsertFastTimelinePresentationRaw(normalized.presentation)
        applyTimelineAttachmentTransport(normalized.attachmentTransport)
        applyTimelineFullContentMutation(normalized.fullContentMutation)
        // Old waveform samples are always deleted, so an empty sample list leaves the source with
        // no waveform rather than keeping the old one.
        deleteFastTimelineWaveformRaw(
            normalized.presentation.sourceKind,
            normalized.presentation.sourceId,
        )
        if (normalized.waveformSamples.isNotEmpty()) {
            insertFastTimelineWaveformRaw(normalized.waveformSamples)
        }
        normalized.assetMutations.forEach { mutation ->
            if (!mutation.isVerifiedReadyOrTombstone()) return@forEach
            val currentBinding = fastTimelineAssetBindingForWrite(
                mutation.binding.ownerKind,
                mutation.binding.ownerId,
                mutation.binding.role,
            )
            // The candidate is derived from the currently stored binding and is written only if it
            // is strictly newer. This makes replays and stale mutations no-ops.
            val candidate = mutation.withMonotonicTimelineCounterAfter(currentBinding)
            if (!candidate.binding.isNewerThan(currentBinding)) return@forEach
            val asset = candidate.asset
            // Asset-less mutations publish the binding directly. When an asset is present, it must
            // be written and read back first.
            if (asset != null) {
                upsertFastTimelineAssetRaw(asset)
                // Verify the stored asset before publishing the binding so a failed asset write
                // cannot leave a binding to missing content.
                if (!fastTimelineAssetForReadback(asset.assetId).hasSameStoredContentAs(asset)) {
                    return@forEach
                }
            }
            // This is reached only when the asset readback matched or there was no asset.
            upsertFastTimelineAssetBindingRaw(candidate.binding)
        }
    }

    @Query("DELETE FROM fast_timeline_waveform_samples_raw WHERE source_kind = :sourceKind AND source_id = :sourceId")
    suspend fun deleteFastTimelineWaveformRaw(sourceKind: String, sourceId: String): Int

    @Insert
    suspend fun insertFastTimelineWaveformRaw(samples: List<TimelineWaveformSampleEntity>)

    @Query("SELECT * FROM fast_message_cache WHERE fast_message_id = :fastMessageId LIMIT 1")
    suspend fun getByFastMessageId(fastMessageId: String): FastMessageEntity?

    @Query("SELECT * FROM fast_attachment_cache WHERE fast_message_id = :fastMessageId LIMIT 1")
    suspend fun fastAttachmentForTimelineProjection(fastMessageId: String): FastAttachmentEntity?

    @Query(
        """
        SELECT * FROM fast_message_cache
        WHERE conversation_id = :conversationId
        ORDER BY COALESCE(sent_at, received_at, local_created_at) ASC, local_created_at ASC
        """,
    )
    suspend fun listForConversation(conversationId: String): List<FastMessageEntity>

    @Query(
        """
        SELECT * FROM fast_message_cache
        ORDER BY COALESCE(sent_at, received_at, local_created_at) DESC, local_created_at DESC
        LIMIT :limit
        """,
    )
    fun observeRecentMessagesAcrossConversations(limit: Int): Flow<List<FastMessageEntity>>

    @Query(
        """
        SELECT * FROM fast_message_cache
        ORDER BY COALESCE(sent_at, received_at, local_created_at) DESC, local_created_at DESC
        LIMIT :limit
        """,
    )
    suspend fun listRecentMessagesAcrossConversations(limit: Int): List<FastMessageEntity>

    @Query("DELETE FROM fast_message_cache WHERE fast_message_id = :fastMessageId")
    suspend fun deleteByFastMessageId(fastMessageId: String): Int

    @Query("UPDATE fast_message_cache SET status = :status WHERE fast_message_id = :fastMessageId")
    suspend fun updateStatus(fastMessageId: String, status: String): Int

    /**
     * An existing delivered_at is kept. Otherwise the first available message timestamp is used
     * instead of the current time.
     */
    @Query(
        """
        UPDATE fast_message_cache
        SET delivered_at = COALESCE(delivered_at, sent_at, received_at, local_created_at)
        WHERE fast_message_id = :fastMessageId
        """,
    )
    suspend fun markDelivered(fastMessageId: String): Int

    /**
     * Each column keeps its first value. A later call fills only the column that is still NULL.
     */
    @Query(
        """
        UPDATE fast_message_cache
        SET read_at = COALESCE(read_at, :readAtMillis),
            local_read_at = COALESCE(local_read_at, :readAtMillis)
        WHERE fast_message_id = :fastMessageId
        """,
    )
    suspend fun markRead(fastMessageId: String, readAtMillis: Long): Int

    /**
     * The state filter makes repeat calls return 0, so a positive result means this call performed
     * the first transition to READ. IS NOT also matches a NULL state, which != would not.
     */
    @Query(
        """
        UPDATE fast_message_cache
        SET remote_read_state = 'READ',
            remote_read_at = COALESCE(remote_read_at, :readAtMillis),
            remote_read_timestamp_reliable = 1
        WHERE fast_message_id = :fastMessageId AND remote_read_state IS NOT 'READ'
        """,
    )
    suspend fun markRemoteRead(fastMessageId: String, readAtMillis: Long): Int

    /**
     * A message counts as unread only while both read_at and local_read_at are NULL.
     */
    @Query(
        """
        SELECT * FROM fast_message_cache
        WHERE direction = 'inbound' AND read_at IS NULL AND local_read_at IS NULL
        ORDER BY COALESCE(sent_at, received_at, local_created_at) ASC, local_created_at ASC
        """,
    )
    suspend fun listUnreadInboundMessages(): List<FastMessageEntity>

    @Query(
        """
        SELECT * FROM fast_message_cache
        WHERE fast_message_id IN (:fastMessageIds)
          AND direction = 'inbound'
          AND read_at IS NULL
          AND local_read_at IS NULL
        ORDER BY COALESCE(sent_at, received_at, local_created_at) ASC, local_created_at ASC
        """,
    )
    suspend fun listUnreadInboundMessagesByIds(fastMessageIds: List<String>): List<FastMessageEntity>

    /**
     * This gives one row per conversation that has unread inbound messages. Conversations with
     * none are absent, not reported with a count of 0. The subquery picks the latest unread id
     * using the same ordering and tiebreak as the listings.
     */
    @Query(
        """
        SELECT conversation_id AS conversationId,
               COUNT(*) AS unreadCount,
               MAX(COALESCE(sent_at, received_at, local_created_at)) AS latestUnreadAt,
               (SELECT fast_message_id FROM fast_message_cache inner_candidate
                WHERE inner_candidate.conversation_id = outer_candidate.conversation_id
                  AND inner_candidate.direction = 'inbound'
                  AND inner_candidate.read_at IS NULL
                  AND inner_candidate.local_read_at IS NULL
                ORDER BY COALESCE(inner_candidate.sent_at, inner_candidate.received_at, inner_candidate.local_created_at) DESC,
                         inner_candidate.local_created_at DESC
                LIMIT 1) AS latestUnreadFastMessageId
        FROM fast_message_cache outer_candidate
        WHERE direction = 'inbound'
          AND read_at IS NULL
          AND local_read_at IS NULL
          AND conversation_id IN (:conversationIds)
        GROUP BY conversation_id
        """,
    )
    fun observeUnreadInboundInventory(conversationIds: List<String>): Flow<List<FastUnreadInventoryRow>>

    /**
     * Rows with a NULL expires_at never expire. A row expiring exactly at nowMillis is deleted.
     */
    @Query("DELETE FROM fast_message_cache WHERE expires_at IS NOT NULL AND expires_at <= :nowMillis")
    suspend fun deleteExpired(nowMillis: Long): Int

    @Query("DELETE FROM fast_message_cache")
    suspend fun clearAll(): Int

    /**
     * A row leaves the legacy set only after its rewrite sets projection version 3 or higher and
     * fills all six timeline columns. Until then, later batches return it again. The return value
     * is the number of rows processed, and 0 means none matched.
     */
    suspend fun backfillLegacyOverviewBatch(limit: Int): Int {
        val rows = listLegacyOverviewRows(limit = limit)
        rows.forEach { upsert(it) }
        return rows.size
    }

    @Query(
        """
        UPDATE fast_message_cache
        SET message_content = :localPreviewText,
            display_text = :localPreviewText,
            payload_kind = :payloadKind,
            status = 'deleted',
            attachment_id = NULL,
            attachment_filename = NULL,
            attachment_mime_type = NULL,
            attachment_size = NULL,
            attachment_thumb_filename = NULL,
            attachment_thumb_mime_type = NULL,
            attachment_thumb_size = NULL,
            status_reason = 'ios_like_message_deleted',
            updated_at = :deletedAtMillis
        WHERE fast_message_id = :fastMessageId
        """
    )
    suspend fun updateDeletePresentationRaw(
        fastMessageId: String,
        payloadKind: String,
        localPreviewText: String,
        deletedAtMillis: Long,
    ): Int

    open suspend fun updateDeletePresentation(
        fastMessageId: String,
        payloadKind: String,
        localPreviewText: String,
        deletedAtMillis: Long,
    ): Int {
        // Capture the presentation before the raw update for the same reason as in upsert.
        val existingPresentation = fastTimelinePresentationForWrite("fast", fastMessageId)
        val updated = updateDeletePresentationRaw(
            fastMessageId = fastMessageId,
            payloadKind = payloadKind,
            localPreviewText = localPreviewText,
            deletedAtMillis = deletedAtMillis,
        )
        // When no row matched, the projection is left unchanged.
        if (updated <= 0) return updated
        val deleted = getByFastMessageId(fastMessageId) ?: return updated
        replaceFastTimelineProjection(
            bundle = deleted.toTimelineProjectionBundle(
                attachment = fastAttachmentForTimelineProjection(fastMessageId),
            ),
            existingBeforeRawWrite = existingPresentation,
        )
        return updated
    }
}
