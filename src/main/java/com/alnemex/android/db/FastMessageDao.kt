/*
 * Stores fast messages in Room and keeps a timeline projection of each one in step with its row.
 * Full writes go through upsert, updateDeletePresentation and the legacy backfill. Each reads the
 * current presentation first, writes the message row, reads the row back, and hands both to
 * replaceFastTimelineProjection. That method rewrites the presentation, waveform samples and asset
 * bindings. The status and read-time methods are guarded SQL updates, and their row counts tell
 * callers whether a change took place.
 */
package com.alnemex.android.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface FastMessageDao : TimelineFullContentMutationWriter {
    /**
     * The local row id breaks ties of createdAtMillis, which keeps rows with equal timestamps in a
     * stable order.
     */
    @Query(
        "SELECT * FROM fast_messages " +
            "WHERE conversationId = :conversationId " +
            "ORDER BY createdAtMillis ASC, id ASC",
    )
    fun observeMessages(conversationId: String): Flow<List<FastMessageEntity>>

    /**
     * Returns rows whose overview projection is older than projectionVersion (3 by default),
     * newest first. The same createdAtMillis and id tie-break applies, and at most limit rows are
     * returned.
     */
    @Query(
        """
        SELECT * FROM fast_messages
        WHERE overviewProjectionVersion < :projectionVersion
        ORDER BY createdAtMillis DESC, id DESC
        LIMIT :limit
        """,
    )
    suspend fun listLegacyOverviewRows(
        projectionVersion: Int = 3,
        limit: Int,
    ): List<FastMessageEntity>

    /**
     * Uses the same default threshold of 3 as listLegacyOverviewRows, so the two agree on which
     * rows count as legacy unless a caller passes a different version to only one of them.
     */
    @Query(
        """
        SELECT COUNT(*) > 0 FROM fast_messages
        WHERE overviewProjectionVersion < :projectionVersion
        """,
    )
    suspend fun hasLegacyOverviewRows(
        projectionVersion: Int = 3,
    ): Boolean

    /**
     * upsert calls this only when no row exists yet for the fastMessageId, so REPLACE never
     * removes an existing message here.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertRaw(message: FastMessageEntity)

    @Update
    suspend fun updateRaw(message: FastMessageEntity)

    suspend fun upsert(message: FastMessageEntity) {
        // This presentation is read before the message row changes and is passed as
        // existingBeforeRawWrite. The projection step then builds on the presentation as it stood
        // before this write, not on one read after it.
        val existing = fastTimelinePresentationForWrite("fast", message.fastMessageId)
        // An existing row is updated in place: REPLACE would delete it first, and the foreign key
        // would cascade that delete to its attachment.
        val current = getByFastMessageId(message.fastMessageId)
        val row = message.withChatOverviewPresentation()
        // The copy keeps the stored local id, so an incoming row with id 0 for a message stored as
        // id 7 updates row 7. The id tie-break in ordering and the attachment's link stay as they
        // were.
        if (current == null) upsertRaw(row) else updateRaw(row.copy(id = current.id))
        // The row is read back so the projection is built from what was stored, with its real id.
        // If nothing is found, no projection is written.
        val stored = getByFastMessageId(message.fastMessageId) ?: return
        replaceFastTimelineProjection(
            stored.toTimelineProjectionBundle(
                attachment = fastAttachmentForTimelineProjection(stored.fastMessageId),
            ),
            existing,
        )
    }

    /**
     * Fast messages use the sourceKind "fast". Only the first matching presentation is returned,
     * and null means none is stored.
     */
    @Query(
        """
        SELECT *
        FROM timeline_payload_presentations
        WHERE sourceKind = :sourceKind AND sourceId = :sourceId
        LIMIT 1
        """,
    )
    suspend fun fastTimelinePresentationForWrite(
        sourceKind: String,
        sourceId: String,
    ): TimelinePayloadPresentationEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertFastTimelinePresentationRaw(presentation: TimelinePayloadPresentationEntity)

    /**
     * A binding is identified by the owner kind, the owner id and the role. Only the first match
     * is returned.
     */
    @Query(
        """
        SELECT *
        FROM presentation_asset_bindings
        WHERE ownerKind = :ownerKind AND ownerId = :ownerId AND role = :role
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

    /**
     * Used only to read back an asset right after it is written, before its binding may be
     * published.
     */
    @Query("SELECT * FROM presentation_assets WHERE assetId = :assetId LIMIT 1")
    suspend fun fastTimelineAssetForReadback(assetId: String): PresentationAssetEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertFastTimelineAssetBindingRaw(binding: PresentationAssetBindingEntity)

    /**
     * The writes run in a fixed order: presentation, attachment transport, full-content mutation,
     * waveform samples, then asset bindings. Each asset mutation is judged on its own, so skipping
     * one does not stop the rest.
     */
    open suspend fun replaceFastTimelineProjection(
        bundle: TimelineProjectionBundle,
        existingBeforeRawWrite: TimelinePayloadPresentationEntity? = null,
    ) {
        // Callers that wrote the message row first pass the earlier presentation. Otherwise the
        // current one is read here.
        val existing = existingBeforeRawWrite ?: fastTimelinePresentationForWrite(
            bundle.presentation.sourceKind,
            bundle.presentation.sourceId,
        )
        // All the writes below use the normalized bundle, which keeps materialization from the
        // existing presentation.
        val normalized = bundle.preservingMaterializationFrom(existing)
        upsertFastTimelinePresentationRaw(normalized.presentation)
        applyTimelineAttachmentTransport(normalized.attachmentTransport)
        applyTimelineFullContentMutation(normalized.fullContentMutation)
        // Old samples are always deleted first, so the new list replaces them. An empty list
        // leaves the source with no samples.
        deleteFastTimelineWaveformRaw(
            normalized.presentation.sourceKind,
            normalized.presentation.sourceId,
        )
        if (normalized.waveformSamples.isNotEmpty()) {
            insertFastTimelineWaveformRaw(normalized.waveformSamples)
        }
        // A mutation that is not verified ready or a tombstone is skipped, and so is one whose
        // binding is not newer than the stored binding after the counter is adjusted. These checks
        // keep a stale mutation from overwriting a later binding.
        normalized.assetMutations.forEach { mutation ->
            if (!mutation.isVerifiedReadyOrTombstone()) return@forEach
            val currentBinding = fastTimelineAssetBindingForWrite(
                mutation.binding.ownerKind,
                mutation.binding.ownerId,
                mutation.binding.role,
            )
            val candidate = mutation.withMonotonicTimelineCounterAfter(currentBinding)
            if (!candidate.binding.isNewerThan(currentBinding)) return@forEach
            val asset = candidate.asset
            // A candidate without an asset publishes its binding directly, with no readback.
            if (asset != null) {
                upsertFastTimelineAssetRaw(asset)
                // Verify the stored asset before publishing the binding so a failed asset write
                // cannot leave a binding to missing content.
                if (!fastTimelineAssetForReadback(asset.assetId).hasSameStoredContentAs(asset)) {
                    return@forEach
                }
            }
            upsertFastTimelineAssetBindingRaw(candidate.binding)
        }
    }

    /**
     * Returns the number of samples removed, and replaceFastTimelineProjection ignores it.
     */
    @Query("DELETE FROM timeline_waveform_samples WHERE sourceKind = :sourceKind AND sourceId = :sourceId")
    suspend fun deleteFastTimelineWaveformRaw(sourceKind: String, sourceId: String): Int

    /**
     * This uses Room's default conflict strategy rather than REPLACE. Because the source's old
     * samples are deleted just before, they cannot clash with the new ones.
     */
    @Insert
    suspend fun insertFastTimelineWaveformRaw(samples: List<TimelineWaveformSampleEntity>)

    @Query("SELECT * FROM fast_messages WHERE fastMessageId = :fastMessageId LIMIT 1")
    suspend fun getByFastMessageId(fastMessageId: String): FastMessageEntity?

    @Query("SELECT * FROM fast_attachments WHERE fastMessageId = :fastMessageId LIMIT 1")
    suspend fun fastAttachmentForTimelineProjection(fastMessageId: String): FastAttachmentEntity?

    @Query(
        """
        SELECT * FROM fast_messages
        WHERE conversationId = :conversationId
        ORDER BY createdAtMillis ASC, id ASC
        """,
    )
    /**
     * Gives a one-shot list in the same order as observeMessages.
     */
    suspend fun listForConversation(conversationId: String): List<FastMessageEntity>

    @Query(
        """
        SELECT * FROM fast_messages
        ORDER BY createdAtMillis DESC, id DESC
        LIMIT :limit
        """,
    )
    /**
     * Newest first across every conversation. Room emits a new list when fast_messages changes.
     */
    fun observeRecentMessagesAcrossConversations(limit: Int): Flow<List<FastMessageEntity>>

    @Query(
        """
        SELECT * FROM fast_messages
        ORDER BY createdAtMillis DESC, id DESC
        LIMIT :limit
        """,
    )
    /**
     * Same query as observeRecentMessagesAcrossConversations, read once.
     */
    suspend fun listRecentMessagesAcrossConversations(limit: Int): List<FastMessageEntity>

    /**
     * Deletes only the message row, and this query leaves timeline presentation rows alone.
     */
    @Query("DELETE FROM fast_messages WHERE fastMessageId = :fastMessageId")
    suspend fun deleteByFastMessageId(fastMessageId: String): Int

    @Query("UPDATE fast_messages SET status = :status WHERE fastMessageId = :fastMessageId")
    suspend fun updateStatus(fastMessageId: String, status: String): Int

    /**
     * Returns 0 when the status already equals the requested value, so a positive count means this
     * call changed it. updateStatus counts the row either way.
     */
    @Query("UPDATE fast_messages SET status = :status WHERE fastMessageId = :fastMessageId AND status != :status")
    suspend fun updateStatusIfChanged(fastMessageId: String, status: String): Int

    /**
     * A message already delivered, read or deleted keeps its status.
     */
    @Query(
        """
        UPDATE fast_messages
        SET status = 'delivered'
        WHERE fastMessageId = :fastMessageId AND status NOT IN ('delivered', 'read', 'deleted')
        """,
    )
    /**
     * For example, a row with status 'sent' becomes 'delivered' and the call returns 1. For a row
     * with status 'read' it returns 0.
     */
    suspend fun markDelivered(fastMessageId: String): Int

    /**
     * readAtMillis keeps its first value. A later call changes nothing.
     */
    @Query(
        """
        UPDATE fast_messages
        SET readAtMillis = COALESCE(readAtMillis, :readAtMillis)
        WHERE fastMessageId = :fastMessageId
        """,
    )
    /**
     * The status is not touched. SQLite counts matched rows, so a repeat call still returns 1 even
     * though readAtMillis stays the same.
     */
    suspend fun markRead(fastMessageId: String, readAtMillis: Long): Int

    /**
     * The state filter makes repeat calls return 0, so a positive result means this call performed
     * the first transition to read.
     */
    @Query(
        """
        UPDATE fast_messages
        SET status = 'read',
            readAtMillis = COALESCE(readAtMillis, :readAtMillis)
        WHERE fastMessageId = :fastMessageId AND status NOT IN ('read', 'deleted')
        """,
    )
    /**
     * A message that was only 'delivered' can still move to 'read' here.
     */
    suspend fun markRemoteRead(fastMessageId: String, readAtMillis: Long): Int

    /**
     * A message counts as unread only while readAtMillis is NULL.
     */
    @Query(
        """
        SELECT * FROM fast_messages
        WHERE direction = 'inbound' AND readAtMillis IS NULL
        ORDER BY createdAtMillis ASC, id ASC
        """,
    )
    /**
     * Status is ignored, so only readAtMillis decides whether a message counts as unread.
     */
    suspend fun listUnreadInboundMessages(): List<FastMessageEntity>

    @Query(
        """
        SELECT * FROM fast_messages
        WHERE fastMessageId IN (:fastMessageIds)
          AND direction = 'inbound'
          AND readAtMillis IS NULL
        ORDER BY createdAtMillis ASC, id ASC
        """,
    )
    suspend fun listUnreadInboundMessagesByIds(fastMessageIds: List<String>): List<FastMessageEntity>

    /**
     * Returns one row for each listed conversation that has unread inbound messages, and none for
     * the others. The subquery applies the same filters and the newest-first tie-break to pick the
     * message id that matches latestUnreadAt.
     */
    @Query(
        """
        SELECT conversationId AS conversationId,
               COUNT(*) AS unreadCount,
               MAX(createdAtMillis) AS latestUnreadAt,
               (SELECT fastMessageId FROM fast_messages inner_candidate
                WHERE inner_candidate.conversationId = outer_candidate.conversationId
                  AND inner_candidate.direction = 'inbound'
                  AND inner_candidate.readAtMillis IS NULL
                ORDER BY inner_candidate.createdAtMillis DESC, inner_candidate.id DESC
                LIMIT 1) AS latestUnreadFastMessageId
        FROM fast_messages outer_candidate
        WHERE direction = 'inbound'
          AND readAtMillis IS NULL
          AND conversationId IN (:conversationIds)
        GROUP BY conversationId
        """,
    )
    fun observeUnreadInboundInventory(conversationIds: List<String>): Flow<List<FastUnreadInventoryRow>>

    /**
     * Rows with a NULL expiresAtMillis never expire. A row expiring exactly at nowMillis is deleted.
     */
    @Query("DELETE FROM fast_messages WHERE expiresAtMillis IS NOT NULL AND expiresAtMillis <= :nowMillis")
    suspend fun deleteExpired(nowMillis: Long): Int

    /**
     * Only message rows are deleted. The timeline tables are not touched by this query.
     */
    @Query("DELETE FROM fast_messages")
    suspend fun clearAll(): Int

    /**
     * A row leaves the legacy set only after its rewrite sets projection version 3 or higher and
     * fills the overview columns. Until then, later batches return it again. The return value
     * is the number of rows processed, and 0 means none matched.
     */
    suspend fun backfillLegacyOverviewBatch(limit: Int): Int {
        // The rows are rewritten one at a time through upsert, so each one also gets its timeline
        // projection rebuilt.
        val rows = listLegacyOverviewRows(limit = limit)
        rows.forEach { upsert(it) }
        return rows.size
    }

    /**
     * The status becomes 'deleted'. readAtMillis keeps an earlier read time, and only a NULL takes
     * deletedAtMillis, so a message read at 100 and deleted at 500 keeps 100.
     */
    @Query(
        """
        UPDATE fast_messages
        SET localPreviewText = :localPreviewText,
            payloadKind = :payloadKind,
            status = 'deleted',
            readAtMillis = COALESCE(readAtMillis, :deletedAtMillis)
        WHERE fastMessageId = :fastMessageId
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
        // Read before the raw update so the projection is normalized against the presentation that
        // existed before the delete.
        val existingPresentation = fastTimelinePresentationForWrite("fast", fastMessageId)
        val updated = updateDeletePresentationRaw(
            fastMessageId = fastMessageId,
            payloadKind = payloadKind,
            localPreviewText = localPreviewText,
            deletedAtMillis = deletedAtMillis,
        )
        // A count of 0 means no row has this fastMessageId, and in that case no projection is
        // written.
        if (updated <= 0) return updated
        val deleted = getByFastMessageId(fastMessageId) ?: return updated
        replaceFastTimelineProjection(
            bundle = deleted.toTimelineProjectionBundle(
                attachment = fastAttachmentForTimelineProjection(fastMessageId),
            ),
            existingBeforeRawWrite = existingPresentation,
        )
        // The result is the raw update's row count, whatever happened in the projection step.
        return updated
    }
}
