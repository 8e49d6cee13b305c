/*
 * Keeps the outbox_messages table and a timeline projection of each outbox row in step, through a
 * Room DAO. Rows are read and written by the generated queries. insert, upsert and
 * updatePayloadAndStatus wrap a raw write in one transaction and then call
 * replaceOutboxTimelineProjection. That call rewrites the presentation row, the waveform samples
 * and the asset bindings keyed by sourceKind "outbox" and the row id as a string. The bulk status
 * updates and deletes change only outbox_messages and leave the projection tables untouched. For
 * upserts and payload updates, the stored presentation is read before the raw write and handed on,
 * so the projection is built against the state that existed before that write.
 */
package com.alnemex.android.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface OutboxMessageDao : TimelineFullContentMutationWriter {
    /**
     * Emits the whole outbox newest first and emits again whenever the table changes.
     */
    @Query("SELECT * FROM outbox_messages ORDER BY createdAtMillis DESC")
    fun observeOutbox(): Flow<List<OutboxMessageEntity>>

    @Query("SELECT * FROM outbox_messages WHERE status = :status ORDER BY createdAtMillis DESC")
    fun observeByStatus(status: String): Flow<List<OutboxMessageEntity>>

    /**
     * Unlike observeByStatus this is a one-shot read in ascending order, so the oldest rows of a
     * status come first.
     */
    @Query("SELECT * FROM outbox_messages WHERE status = :status ORDER BY createdAtMillis ASC")
    suspend fun getByStatus(status: String): List<OutboxMessageEntity>

    /**
     * A row qualifies through either of two cutoffs: it is newer than
     * interactiveCreatedAfterMillis and is not an image_transfer.Manifest, or it is newer than
     * createdAfterMillis whatever its type. With createdAfter 1000 and interactive 500, a text row
     * at 700 qualifies, a manifest at 700 does not, and a manifest at 1200 does. Both bounds are
     * inclusive, and LIMIT caps the batch.
     */
    @Query(
        """
        SELECT * FROM outbox_messages
        WHERE status = :status
        AND (
            (createdAtMillis >= :interactiveCreatedAfterMillis AND payloadType != 'image_transfer.Manifest')
            OR createdAtMillis >= :createdAfterMillis
        )
        ORDER BY createdAtMillis ASC
        LIMIT :limit
        """,
    )
    suspend fun getRetryableByStatus(
        status: String,
        createdAfterMillis: Long,
        interactiveCreatedAfterMillis: Long,
        limit: Int,
    ): List<OutboxMessageEntity>

    @Query("SELECT * FROM outbox_messages")
    suspend fun listOutbox(): List<OutboxMessageEntity>

    /**
     * REPLACE means a row whose key conflicts is removed and the new one takes its place, rather
     * than the write failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertRaw(message: OutboxMessageEntity)

    @Transaction
    suspend fun upsert(message: OutboxMessageEntity) {
        // The presentation is captured before the raw write and is only looked up for a positive
        // id, since an id of 0 or less has no stored row to match.
        val existingBeforeWrite = message.id.takeIf { it > 0L }?.let {
            outboxTimelinePresentationForWrite("outbox", it.toString())
        }
        upsertRaw(message)
        // For a non-positive id, the generated id is recovered by matching conversationId,
        // createdAtMillis, peerAddress and payloadType. If several rows match, the highest id is
        // taken.
        val storedId = message.id.takeIf { it > 0L }
            ?: resolveStoredOutboxId(
                conversationId = message.conversationId,
                createdAtMillis = message.createdAtMillis,
                peerAddress = message.peerAddress,
                payloadType = message.payloadType,
            )
        // If no stored id can be found, the outbox row is still written but no timeline projection
        // is made for it.
        if (storedId != null && storedId > 0L) {
            replaceOutboxTimelineProjection(
                message.toTimelineProjectionBundle(sourceId = storedId),
                existingBeforeRawWrite = existingBeforeWrite,
            )
        }
    }

    @Query(
        """
        UPDATE outbox_messages
        SET payload = :payload,
            payloadType = :payloadType,
            status = :status
        WHERE id = :id
        """,
    )
    /**
     * Returns the number of rows changed, which is 0 when the id does not exist.
     */
    suspend fun updatePayloadAndStatusRaw(
        id: Long,
        payload: String,
        payloadType: String,
        status: String,
    ): Int

    @Transaction
    suspend fun updatePayloadAndStatus(
        id: Long,
        payload: String,
        payloadType: String,
        status: String,
    ): Int {
        // The projection is keyed by the id as a string, matching the sourceId written by insert
        // and upsert.
        val sourceId = id.toString()
        val existingBeforeWrite = outboxTimelinePresentationForWrite(
            sourceKind = "outbox",
            sourceId = sourceId,
        )
        val updated = updatePayloadAndStatusRaw(
            id = id,
            payload = payload,
            payloadType = payloadType,
            status = status,
        )
        // The projection is rebuilt from the re-read row, so columns this update leaves alone
        // still carry their stored values. With 0 rows updated, the projection is left as it was.
        if (updated > 0) {
            getById(id)?.let { row ->
                replaceOutboxTimelineProjection(
                    row.toTimelineProjectionBundle(),
                    existingBeforeRawWrite = existingBeforeWrite,
                )
            }
        }
        return updated
    }

    /**
     * ABORT makes a key conflict fail the insert instead of replacing the existing row.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertRaw(message: OutboxMessageEntity): Long

    @Transaction
    suspend fun insert(message: OutboxMessageEntity): Long {
        // The returned value is the new rowid, and the projection is only written when it is
        // positive.
        val id = insertRaw(message)
        if (id > 0L) {
            replaceOutboxTimelineProjection(
                message.toTimelineProjectionBundle(sourceId = id),
            )
        }
        return id
    }

    @Query("SELECT * FROM outbox_messages WHERE id = :id")
    suspend fun getById(id: Long): OutboxMessageEntity?

    @Query("UPDATE outbox_messages SET status = :status WHERE id = :id")
    suspend fun updateStatus(id: Long, status: String)

    /**
     * Acts as a compare-and-set. If two callers both pass the same oldStatus, only the first sees
     * 1 and the second sees 0, because the status no longer matches.
     */
    @Query(
        """
        UPDATE outbox_messages
        SET status = :newStatus
        WHERE id = :id
        AND status = :oldStatus
        """,
    )
    suspend fun updateStatusIfCurrent(id: Long, oldStatus: String, newStatus: String): Int

    /**
     * Submitted rows that no contact_invite_chain_dispatches row records a submitted tx for go
     * back to pending. The returned count is how many were reset.
     */
    @Query(
        """
        UPDATE outbox_messages
        SET status = :pendingStatus
        WHERE status IN (:submittedStatuses)
        AND NOT EXISTS (
            SELECT 1 FROM contact_invite_chain_dispatches
            WHERE contact_invite_chain_dispatches.outboxId = outbox_messages.id
              AND contact_invite_chain_dispatches.submittedTxId IS NOT NULL
        )
        """,
    )
    /**
     * Returns the number of rows reset.
     */
    suspend fun resetSubmittedRowsWithoutOutboundTx(
        submittedStatuses: List<String>,
        pendingStatus: String,
    ): Int

    @Query(
        """
        UPDATE outbox_messages
        SET status = :newStatus
        WHERE status = :oldStatus AND createdAtMillis >= :createdAfterMillis
        """,
    )
    /**
     * Both bounds here are inclusive, so a row created exactly at createdAfterMillis is moved.
     */
    suspend fun updateStatusNewerThan(
        oldStatus: String,
        newStatus: String,
        createdAfterMillis: Long,
    ): Int

    @Query(
        """
        UPDATE outbox_messages
        SET status = :newStatus
        WHERE status = :oldStatus AND createdAtMillis < :beforeMillis
        """,
    )
    /**
     * The cutoff is strict, so a row at exactly beforeMillis keeps its status.
     */
    suspend fun updateStatusOlderThan(
        oldStatus: String,
        newStatus: String,
        beforeMillis: Long,
    ): Int

    @Query(
        """
        DELETE FROM outbox_messages
        WHERE status IN (:statuses) AND createdAtMillis < :beforeMillis
        """,
    )
    /**
     * Removes rows in any of the given statuses that were created strictly before beforeMillis.
     */
    suspend fun deleteSettledSubmittedRows(
        statuses: List<String>,
        beforeMillis: Long,
    ): Int

    @Query(
        """
        DELETE FROM outbox_messages
        WHERE payloadType = :payloadType
        AND status = :broadcastingStatus
        AND createdAtMillis < :beforeMillis
        """,
    )
    /**
     * Same as deleteOldBroadcastingRows below, except the payload type is passed in rather than
     * fixed in the SQL.
     */
    suspend fun deleteOldControlTransportRows(
        payloadType: String,
        broadcastingStatus: String,
        beforeMillis: Long,
    ): Int

    @Query(
        """
        DELETE FROM outbox_messages
        WHERE payloadType = 'relay_send_request_v1'
        AND status = :broadcastingStatus
        AND createdAtMillis < :beforeMillis
        """,
    )
    suspend fun deleteOldBroadcastingRows(
        broadcastingStatus: String,
        beforeMillis: Long,
    ): Int

    @Query(
        """
        UPDATE outbox_messages
        SET status = :newStatus
        WHERE status = :oldStatus AND payloadType = :payloadType AND createdAtMillis < :beforeMillis
        AND (
            payload NOT LIKE :routeScopedSilentPattern
            OR payload LIKE '%"delivery_mode":"silent_drop"%'
            OR payload LIKE '%"deliveryMode":"silent_drop"%'
        )
        """,
    )
    /**
     * Rows of the given type and status older than the cutoff move to newStatus. The only ones
     * kept back are those whose payload matches routeScopedSilentPattern without a silent_drop
     * delivery mode in either the snake_case or camelCase key spelling.
     */
    suspend fun updateOldRouteScopedSilentContextualStatus(
        oldStatus: String,
        newStatus: String,
        payloadType: String,
        routeScopedSilentPattern: String,
        beforeMillis: Long,
    ): Int

    @Query(
        """
        UPDATE outbox_messages
        SET status = :pendingStatus
        WHERE payloadType = :payloadType
          AND status = :broadcastingStatus
          AND createdAtMillis < :beforeMillis
          AND (
            payload LIKE :routeScopedVisiblePattern
            OR payload LIKE '%"context":{"route":%'
            OR payload LIKE '%"context": { "route":%'
          )
        """,
    )
    /**
     * A payload counts as visible when it matches the caller's pattern, or when it carries a route
     * context written either compactly or with the spaced JSON form.
     */
    suspend fun resetOldVisibleContextualBroadcasts(
        broadcastingStatus: String,
        pendingStatus: String,
        payloadType: String,
        routeScopedVisiblePattern: String,
        beforeMillis: Long,
    ): Int

    @Query(
        """
        UPDATE outbox_messages
        SET status = :pendingStatus
        WHERE payloadType = :payloadType
            AND payload LIKE :routeScopedReplyPattern
            AND status = :broadcastingStatus
            AND conversationId IN (
                SELECT conversationId FROM outbox_messages
                WHERE status IN (:visibleStatuses)
                  AND (
                      payload LIKE :routeScopedVisiblePattern
                      OR payload LIKE '%"context":{"route":%'
                      OR payload LIKE '%"context": { "route":%'
                  )
            )
        """,
    )
    /**
     * Reply broadcasts are reset only in conversations that also hold a row in one of
     * visibleStatuses whose payload carries a route context. Reply rows in other conversations
     * stay broadcasting.
     */
    suspend fun resetModernReplyBroadcastsBehindVisibleSends(
        broadcastingStatus: String,
        pendingStatus: String,
        payloadType: String,
        routeScopedReplyPattern: String,
        routeScopedVisiblePattern: String,
        visibleStatuses: List<String>,
    ): Int

    @Query(
        """
        UPDATE outbox_messages
        SET status = :pendingStatus
        WHERE id = :outboxId
          AND payload LIKE '%' || :inviteId || '%'
          AND status IN (:immediateRetryStatuses)
        """,
    )
    /**
     * The invite id is matched as a substring of the payload, so any % or _ it contains also acts
     * as a LIKE wildcard. The row must match the id, the invite and one of the given statuses to
     * be reset.
     */
    suspend fun resetReservedContactInviteChainOutboxForRetry(
        inviteId: String,
        outboxId: Long,
        immediateRetryStatuses: List<String>,
        pendingStatus: String,
    ): Int

    @Query(
        """
        SELECT id FROM outbox_messages
        WHERE conversationId = :conversationId
            AND createdAtMillis = :createdAtMillis
            AND COALESCE(peerAddress, '') = COALESCE(:peerAddress, '')
            AND payloadType = :payloadType
        ORDER BY id DESC
        LIMIT 1
        """,
    )
    /**
     * COALESCE makes a null peerAddress and an empty one compare equal, both in the column and in
     * the argument.
     */
    suspend fun resolveStoredOutboxId(
        conversationId: String,
        createdAtMillis: Long,
        peerAddress: String?,
        payloadType: String,
    ): Long?

    @Query(
        """
        DELETE FROM outbox_messages
        WHERE payload LIKE :pattern
        """,
    )
    /**
     * Matches across every payload type and status, unlike the type-restricted delete below it.
     */
    suspend fun deleteWherePayloadLike(pattern: String): Int

    @Query(
        """
        DELETE FROM outbox_messages
        WHERE payloadType = 'local_outbound_message_v1'
          AND payload LIKE :pattern
        """,
    )
    /**
     * Only rows of type local_outbound_message_v1 are deleted, leaving rows of other types
     * untouched.
     */
    suspend fun deleteWhereLocalOutboundMessagePayloadLike(pattern: String): Int

    @Query("DELETE FROM outbox_messages WHERE id = :id")
    suspend fun delete(id: Long): Int

    @Query(
        """
        DELETE FROM outbox_messages
        WHERE status = :status AND payloadType = :payloadType AND payload LIKE :payloadPattern
        """,
    )
    suspend fun deleteWhereStatusPayloadPattern(
        status: String,
        payloadType: String,
        payloadPattern: String,
    ): Int

    @Query(
        """
        UPDATE outbox_messages
        SET status = :newStatus
        WHERE status = :oldStatus AND payloadType = :payloadType AND payload LIKE :payloadPattern
        """,
    )
    suspend fun updateStatusWherePayloadPattern(
        oldStatus: String,
        newStatus: String,
        payloadType: String,
        payloadPattern: String,
    ): Int

    @Query(
        """
        UPDATE outbox_messages
        SET status = :newStatus
        WHERE status = :oldStatus AND createdAtMillis >= :createdAfterMillis
        """,
    )
    suspend fun updateStatusWhereNewerThan(
        oldStatus: String,
        newStatus: String,
        createdAfterMillis: Long,
    ): Int

    @Query(
        """
        UPDATE outbox_messages
        SET status = :newStatus
        WHERE status = :oldStatus
        AND (payload NOT LIKE :excludedPayloadPattern OR payloadType != :excludedPayloadType)
        """,
    )
    /**
     * A row is held back only when both its payload matches the pattern and its type equals
     * excludedPayloadType. A matching payload of another type is still moved.
     */
    suspend fun updateStatusWhereExcludingPayloadPattern(
        oldStatus: String,
        newStatus: String,
        excludedPayloadType: String,
        excludedPayloadPattern: String,
    ): Int

    /**
     * Unlike the other status updates, this one returns no count.
     */
    @Query("UPDATE outbox_messages SET status = :newStatus WHERE status = :oldStatus")
    suspend fun updateStatusWhere(oldStatus: String, newStatus: String)

    @Query("DELETE FROM outbox_messages WHERE status = :status")
    suspend fun deleteWhereStatus(status: String): Int

    @Query("DELETE FROM outbox_messages")
    suspend fun clearAll(): Int

    @Query(
        """
        SELECT * FROM outbox_messages
        WHERE conversationId = :conversationId
          AND createdAtMillis = :createdAtMillis
        ORDER BY id ASC
        """,
    )
    /**
     * Rows sharing one conversation and timestamp come back in insertion order by id.
     */
    suspend fun listAtConversationTime(
        conversationId: String,
        createdAtMillis: Long,
    ): List<OutboxMessageEntity>

    @Query(
        """
        DELETE FROM outbox_messages
        WHERE conversationId = :conversationId
          AND createdAtMillis = :createdAtMillis
          AND status IN (:statuses)
        """,
    )
    suspend fun deleteByConversationCreatedAtAndStatus(
        conversationId: String,
        createdAtMillis: Long,
        statuses: List<String>,
    ): Int

    @Query("DELETE FROM outbox_messages WHERE conversationId = :conversationId")
    suspend fun deleteForConversation(conversationId: String): Int

    @Query(
        """
        SELECT * FROM timeline_payload_presentations
        WHERE sourceKind = :sourceKind AND sourceId = :sourceId
        LIMIT 1
        """,
    )
    /**
     * The presentation table is keyed by sourceKind and sourceId, and LIMIT 1 returns at most one
     * row.
     */
    suspend fun outboxTimelinePresentationForWrite(
        sourceKind: String,
        sourceId: String,
    ): TimelinePayloadPresentationEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertOutboxTimelinePresentationRaw(presentation: TimelinePayloadPresentationEntity)

    @Query(
        """
        DELETE FROM timeline_waveform_samples
        WHERE sourceKind = :sourceKind AND sourceId = :sourceId
        """,
    )
    /**
     * Returns how many samples were removed.
     */
    suspend fun deleteOutboxTimelineWaveformRaw(sourceKind: String, sourceId: String): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOutboxTimelineWaveformRaw(samples: List<TimelineWaveformSampleEntity>)

    @Query(
        """
        SELECT * FROM presentation_asset_bindings
        WHERE ownerKind = :ownerKind AND ownerId = :ownerId AND role = :role
        LIMIT 1
        """,
    )
    /**
     * A binding is looked up by owner and role, so each owner has at most one binding per role
     * returned here.
     */
    suspend fun outboxTimelineAssetBindingForWrite(
        ownerKind: String,
        ownerId: String,
        role: String,
    ): PresentationAssetBindingEntity?

    @Query("SELECT * FROM presentation_assets WHERE assetId = :assetId LIMIT 1")
    suspend fun outboxTimelineAssetForReadback(assetId: String): PresentationAssetEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertOutboxTimelineAssetRaw(asset: PresentationAssetEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertOutboxTimelineAssetBindingRaw(binding: PresentationAssetBindingEntity)

    @Transaction
    suspend fun replaceOutboxTimelineProjection(
        bundle: TimelineProjectionBundle,
        existingBeforeRawWrite: TimelinePayloadPresentationEntity? = null,
    ) {
        // The caller's snapshot taken before its raw write is preferred. Only when none is given
        // is the current stored presentation read.
        val existing = existingBeforeRawWrite ?: outboxTimelinePresentationForWrite(
            bundle.presentation.sourceKind,
            bundle.presentation.sourceId,
        )
        // The stored projection is built from the incoming bundle and the existing presentation,
        // which is null for a source with no projection yet.
        val projection = bundle.preservingMaterializationFrom(existing)
        upsertOutboxTimelinePresentationRaw(projection.presentation)
        applyTimelineAttachmentTransport(projection.attachmentTransport)
        applyTimelineFullContentMutation(projection.fullContentMutation)
        // Old samples are always deleted first, so an empty new sample list clears the waveform
        // rather than keeping the previous one.
        deleteOutboxTimelineWaveformRaw(
            projection.presentation.sourceKind,
            projection.presentation.sourceId,
        )
        if (projection.waveformSamples.isNotEmpty()) {
            insertOutboxTimelineWaveformRaw(projection.waveformSamples)
        }
        // A binding is only written when newer than the stored one, and only after its asset reads back unchanged.
        for (mutation in projection.assetMutations) {
            // Mutations that are neither verified ready nor a tombstone are skipped entirely, so
            // neither their asset nor their binding is written.
            if (!mutation.isVerifiedReadyOrTombstone()) continue
            val storedBinding = outboxTimelineAssetBindingForWrite(
                mutation.binding.ownerKind,
                mutation.binding.ownerId,
                mutation.binding.role,
            )
            // The mutation's counter is adjusted against the stored binding before comparing. If
            // it is still not newer, nothing is written for this mutation.
            val guarded = mutation.withMonotonicTimelineCounterAfter(storedBinding)
            if (!guarded.binding.isNewerThan(storedBinding)) continue
            val asset = guarded.asset
            if (asset != null) {
                upsertOutboxTimelineAssetRaw(asset)
                val readback = outboxTimelineAssetForReadback(asset.assetId)
                // When the read-back asset differs from what was written, the binding is skipped,
                // but the asset row written just above stays in place.
                if (!readback.hasSameStoredContentAs(asset)) continue
            }
            // Reached both for a verified asset and for a mutation with no asset, in which case
            // only the binding is written.
            upsertOutboxTimelineAssetBindingRaw(guarded.binding)
        }
    }
}
