/*
 * A Room DAO over the group_messages table that also writes each message's derived timeline
 * presentation, waveform samples and asset bindings. A write goes through upsert: it reads the
 * current presentation, stores the raw row, finds the stored row id, and rebuilds the projection
 * in one transaction. If the payload is an edit or delete control, it then updates the overview
 * columns of the target rows. The read queries page or observe only visible, non-blank chat rows.
 * Backfill, dedupe and pruning methods maintain the table.
 */
package com.alnemex.android.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.alnemex.android.protocol.AlneMexChatPayload

/**
 * Supports historical group K-identity rows with null groupMessageId/txId.
 */
@Dao
interface GroupMessageDao : TimelineFullContentMutationWriter {
    /**
     * Keyset page strictly before the (createdAtMillis, id) cursor, with id breaking ties so rows
     * sharing a timestamp are neither skipped nor repeated. Rows hidden from the overview and blank
     * payloads are excluded.
     */
    @Query("SELECT * FROM group_messages WHERE groupId = :groupId AND createdAtMillis >= :minimumCreatedAtMillis AND (createdAtMillis < :beforeCreatedAtMillis OR (createdAtMillis = :beforeCreatedAtMillis AND id < :beforeId)) AND payloadType = 'chat' AND overviewVisible = 1 AND trim(payload) <> '' ORDER BY createdAtMillis DESC, id DESC LIMIT :limit")
    suspend fun visibleMessagesBefore(groupId: String, minimumCreatedAtMillis: Long, beforeCreatedAtMillis: Long, beforeId: Long, limit: Int): List<GroupMessageEntity>

    /**
     * Returns the newest rows sent from the address in this group, of any payload type, so the
     * caller must pick out join events itself.
     */
    @Query("SELECT * FROM group_messages WHERE groupId = :groupId AND senderAddress = :address ORDER BY createdAtMillis DESC, id DESC LIMIT :limit")
    suspend fun candidateSelfJoinEvents(groupId: String, address: String, limit: Int): List<GroupMessageEntity>

    /**
     * Matches groupMessageId exactly, with no trimming or lowercasing, unlike the edit and delete
     * updates below.
     */
    @Query("SELECT * FROM group_messages WHERE groupId = :groupId AND groupMessageId = :groupMessageId LIMIT 1")
    suspend fun getByGroupMessageId(groupId: String, groupMessageId: String): GroupMessageEntity?

    @Query("SELECT * FROM group_messages WHERE groupId = :groupId AND txId = :txId LIMIT 1")
    suspend fun getByGroupTxId(groupId: String, txId: String): GroupMessageEntity?

    @Query("SELECT * FROM group_messages WHERE id = :id LIMIT 1")
    suspend fun getById(id: Long): GroupMessageEntity?

    @Query("SELECT * FROM group_messages WHERE txId = :txId LIMIT 1")
    suspend fun getByTxId(txId: String): GroupMessageEntity?
    @Query("UPDATE group_messages SET txId = :txId WHERE groupId = :groupId AND groupMessageId = :groupMessageId AND direction = 'out' AND (txId IS NULL OR trim(txId) = '')")
    suspend fun attachOutboundGroupTxId(groupId: String, groupMessageId: String, txId: String): Int

    /**
     * Outbound rows with a blank txId take their groupMessageId as txId. Rows
     * whose groupMessageId is also blank are left alone.
     */
    @Query("UPDATE group_messages SET txId = groupMessageId WHERE groupId = :groupId AND direction = 'out' AND (txId IS NULL OR trim(txId) = '') AND groupMessageId IS NOT NULL AND trim(groupMessageId) <> ''")
    suspend fun repairAcceptedOutboundGroupTxIds(groupId: String): Int

    /**
     * Picks the newest membership row, and the higher id wins when two rows share a timestamp.
     */
    @Query("SELECT * FROM group_messages WHERE groupId = :groupId AND payloadType = 'membership' ORDER BY createdAtMillis DESC, id DESC LIMIT 1")
    suspend fun latestMembershipSnapshot(groupId: String): GroupMessageEntity?

    @Query("SELECT * FROM group_messages WHERE groupId = :groupId AND (EXISTS (SELECT 1 FROM timeline_payload_presentations AS p WHERE p.sourceKind = 'group' AND p.sourceId = CAST(group_messages.id AS TEXT) AND lower(trim(p.targetTxId)) IN (:normalizedTargetIds)) OR lower(trim(txId)) IN (:normalizedTargetIds) OR lower(trim(groupMessageId)) IN (:normalizedTargetIds)) ORDER BY createdAtMillis ASC, id ASC")
    suspend fun presentationControlsForTargets(groupId: String, normalizedTargetIds: List<String>): List<GroupMessageEntity>

    // Identity lookup falls back to the row's content fields when neither id is present.
    @Query("SELECT id FROM group_messages WHERE groupId = :groupId AND ((:groupMessageId IS NOT NULL AND groupMessageId = :groupMessageId) OR (:txId IS NOT NULL AND txId = :txId) OR (:groupMessageId IS NULL AND :txId IS NULL AND createdAtMillis = :createdAtMillis AND senderAddress = :senderAddress AND direction = :direction AND payloadType = :payloadType)) ORDER BY id DESC LIMIT 1")
    suspend fun resolveStoredGroupMessageId(groupId: String, groupMessageId: String?, txId: String?, createdAtMillis: Long, senderAddress: String, direction: String, payloadType: String): Long?

    suspend fun upsert(message: GroupMessageEntity) { val existing = message.id.takeIf { it > 0 }?.let { groupTimelinePresentationForWrite("group", it.toString()) }; upsertRaw(message.withChatOverviewPresentation())
        // The presentation is read before upsertRaw runs and passed on as existing. A positive id
        // is used as is. Otherwise blank ids are turned into null, so "  " as groupMessageId makes
        // the lookup fall back to the content fields.
        val id = message.id.takeIf { it > 0L } ?: resolveStoredGroupMessageId(message.groupId, message.groupMessageId?.trim()?.takeIf { it.isNotEmpty() }, message.txId?.trim()?.takeIf { it.isNotEmpty() }, message.createdAtMillis, message.senderAddress, message.direction, message.payloadType)
        // If no stored row is found, no projection is written, but the edit and delete handling
        // below still runs.
        if (id != null && id > 0L) replaceGroupTimelineProjection(message.toTimelineProjectionBundle(id), existing)
        // A payload that fails to parse, or parses to null, ends the method quietly after the raw
        // row and projection are already written.
        val parsed = runCatching { AlneMexChatPayload.parse(message.payload) }.getOrNull() ?: return
        // The target is trimmed and lowercased to match the lower(trim(...)) column side of the
        // update queries, so " AbC " becomes "abc".
        val target = parsed.targetTxId?.trim()?.lowercase()?.takeIf { it.isNotEmpty() } ?: return
        // The type is normalized the same way, and two spellings are accepted for each control.
        // Any other type changes no target row.
        when (parsed.type?.trim()?.lowercase()) {
            "msg_edit_v1", "message_edit_v1" -> updateOverviewEditTarget(message.groupId, target, parsed.editedText)
            "message_delete_v1", "msg_delete_v1" -> hideOverviewDeleteTarget(message.groupId, target)
        }
    }

    /**
     * Updates every row in the group whose txId or groupMessageId matches. Only the column side is
     * normalized, so targetId must already be trimmed and lowercase. The preview text may be set
     * to null.
     */
    @Query("UPDATE group_messages SET overviewPreviewText = :previewText, overviewProjectionVersion = :projectionVersion WHERE groupId = :groupId AND (lower(trim(txId)) = :targetId OR lower(trim(groupMessageId)) = :targetId)")
    suspend fun updateOverviewEditTarget(groupId: String, targetId: String, previewText: String?, projectionVersion: Int = 3): Int

    /**
     * Hidden rows drop out of every query here that filters on overviewVisible = 1. They are not
     * deleted.
     */
    @Query("UPDATE group_messages SET overviewVisible = 0, overviewProjectionVersion = :projectionVersion WHERE groupId = :groupId AND (lower(trim(txId)) = :targetId OR lower(trim(groupMessageId)) = :targetId)")
    suspend fun hideOverviewDeleteTarget(groupId: String, targetId: String, projectionVersion: Int = 3): Int

    /**
     * With REPLACE, an existing row with the same primary key is replaced by this one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertRaw(message: GroupMessageEntity)

    /**
     * All presentation, transport, content, waveform and asset writes below commit or roll back
     * together.
     */
    @Transaction
    suspend fun replaceGroupTimelineProjection(bundle: TimelineProjectionBundle, existingBeforeRawWrite: TimelinePayloadPresentationEntity? = null) {
        // The snapshot from upsert is used when present; otherwise the current presentation is
        // read now, inside the transaction.
        val effectiveExisting = existingBeforeRawWrite ?: groupTimelinePresentationForWrite(bundle.presentation.sourceKind, bundle.presentation.sourceId)
        // Every write below uses protectedBundle, not the incoming bundle.
        val protectedBundle = bundle.preservingMaterializationFrom(effectiveExisting)
        upsertGroupTimelinePresentationRaw(protectedBundle.presentation)
        applyTimelineAttachmentTransport(protectedBundle.attachmentTransport)
        applyTimelineFullContentMutation(protectedBundle.fullContentMutation)
        // Samples are deleted and then inserted, so the stored set always equals the new one. An
        // empty list leaves the source with no samples.
        deleteGroupTimelineWaveformRaw(protectedBundle.presentation.sourceKind, protectedBundle.presentation.sourceId)
        if (protectedBundle.waveformSamples.isNotEmpty()) insertGroupTimelineWaveformRaw(protectedBundle.waveformSamples)
        // Mutations that fail isVerifiedReadyOrTombstone are skipped. return@forEach moves on to
        // the next mutation and does not leave the method.
        protectedBundle.assetMutations.forEach { mutation -> if (!mutation.isVerifiedReadyOrTombstone()) return@forEach
            val binding = mutation.binding; val current = groupTimelineAssetBindingForWrite(binding.ownerKind, binding.ownerId, binding.role)
            // The counter is adjusted against the stored binding, and the write is skipped unless
            // the result is newer than that binding.
            val monotonicMutation = mutation.withMonotonicTimelineCounterAfter(current); val next = monotonicMutation.binding; if (!next.isNewerThan(current)) return@forEach
            // The asset is read back after being written. If it is missing or its stored content
            // differs, the binding is not written.
            monotonicMutation.asset?.let { asset -> upsertGroupTimelineAssetRaw(asset); val stored = groupTimelineAssetForReadback(asset.assetId); if (stored?.hasSameStoredContentAs(asset) != true) return@forEach }
            upsertGroupTimelineAssetBindingRaw(next)
        }
    }
    @Insert @Transaction suspend fun insertGroupTimelineWaveformRaw(samples: List<TimelineWaveformSampleEntity>)
    @Query("DELETE FROM timeline_waveform_samples WHERE sourceKind = :sourceKind AND sourceId = :sourceId")
    suspend fun deleteGroupTimelineWaveformRaw(sourceKind: String, sourceId: String): Int
    @Query("SELECT * FROM presentation_asset_bindings WHERE ownerKind = :ownerKind AND ownerId = :ownerId AND role = :role LIMIT 1")
    suspend fun groupTimelineAssetBindingForWrite(ownerKind: String, ownerId: String, role: String): PresentationAssetBindingEntity?
    @Query("SELECT * FROM presentation_assets WHERE assetId = :assetId LIMIT 1")
    suspend fun groupTimelineAssetForReadback(assetId: String): PresentationAssetEntity?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertGroupTimelineAssetRaw(asset: PresentationAssetEntity)
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertGroupTimelineAssetBindingRaw(binding: PresentationAssetBindingEntity)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertGroupTimelinePresentationRaw(presentation: TimelinePayloadPresentationEntity)
    @Query("SELECT * FROM timeline_payload_presentations WHERE sourceKind = :sourceKind AND sourceId = :sourceId LIMIT 1")
    suspend fun groupTimelinePresentationForWrite(sourceKind: String, sourceId: String): TimelinePayloadPresentationEntity?
    @Query("SELECT * FROM group_messages WHERE (:groupId IS NOT NULL AND groupId = :groupId) OR (:groupId IS NULL AND direction = 'out') ORDER BY createdAtMillis ASC, id ASC")
    fun observeMessages(groupId: String?): kotlinx.coroutines.flow.Flow<List<GroupMessageEntity>>

    /**
     * Uses the same filter and ordering as visibleMessagesBefore, with no cursor, so it gives the
     * newest page.
     */
    @Query("SELECT * FROM group_messages WHERE groupId = :groupId AND createdAtMillis >= :minimumCreatedAtMillis AND payloadType = 'chat' AND overviewVisible = 1 AND trim(payload) <> '' ORDER BY createdAtMillis DESC, id DESC LIMIT :limit")
    fun observeRecentVisibleMessages(groupId: String, minimumCreatedAtMillis: Long, limit: Int): kotlinx.coroutines.flow.Flow<List<GroupMessageEntity>>

    /**
     * Reactions without a target are not observed.
     */
    @Query("SELECT * FROM group_messages WHERE groupId = :groupId AND createdAtMillis >= :minimumCreatedAtMillis AND payloadType = 'reaction' AND EXISTS (SELECT 1 FROM timeline_payload_presentations AS p WHERE p.sourceKind = 'group' AND p.sourceId = CAST(group_messages.id AS TEXT) AND trim(p.targetTxId) <> '') ORDER BY createdAtMillis DESC, id DESC LIMIT :limit")
    fun observeRecentReactionControls(groupId: String, minimumCreatedAtMillis: Long, limit: Int): kotlinx.coroutines.flow.Flow<List<GroupMessageEntity>>

    /**
     * The time cutoff applies only to retainedGroupId. For example, with group "g1" and a cutoff
     * of 1000, a g1 row at 900 is excluded but a g2 row at 900 is kept.
     */
    @Query("SELECT * FROM group_messages WHERE ((groupId = :retainedGroupId AND createdAtMillis >= :retainedGroupCutoffMillis) OR groupId <> :retainedGroupId) AND payloadType = 'chat' AND overviewVisible = 1 AND trim(payload) <> '' ORDER BY createdAtMillis DESC, id DESC LIMIT :limit")
    suspend fun listRecentVisibleMessagesAcrossGroups(retainedGroupId: String, retainedGroupCutoffMillis: Long, limit: Int): List<GroupMessageEntity>

    /**
     * A Flow form of the query above, re-emitted as the table changes.
     */
    @Query("SELECT * FROM group_messages WHERE ((groupId = :retainedGroupId AND createdAtMillis >= :retainedGroupCutoffMillis) OR groupId <> :retainedGroupId) AND payloadType = 'chat' AND overviewVisible = 1 AND trim(payload) <> '' ORDER BY createdAtMillis DESC, id DESC LIMIT :limit")
    fun observeRecentVisibleMessagesAcrossGroups(retainedGroupId: String, retainedGroupCutoffMillis: Long, limit: Int): kotlinx.coroutines.flow.Flow<List<GroupMessageEntity>>

    /**
     * The default of 3 matches the version written by the edit and delete updates. Rows come in
     * ascending id order so batches are stable.
     */
    @Query("SELECT * FROM group_messages WHERE overviewProjectionVersion < :projectionVersion ORDER BY id ASC LIMIT :limit")
    suspend fun listLegacyOverviewRows(projectionVersion: Int = 3, limit: Int): List<GroupMessageEntity>

    /**
     * SQLite EXISTS yields 0 or 1, which Room maps to the Boolean.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM group_messages WHERE overviewProjectionVersion < :projectionVersion)")
    suspend fun hasLegacyOverviewRows(projectionVersion: Int = 3): Boolean

    // Re-upserts one batch of legacy rows so their overview projection is rebuilt.
    suspend fun backfillLegacyOverviewBatch(limit: Int): Int {
        // Relies on the default projection version of 3.
        val rows = listLegacyOverviewRows(limit = limit)
        // Each row goes through the full upsert path: raw rewrite, projection rebuild, and edit or
        // delete target handling.
        rows.forEach { upsert(it) }
        // Returns 0 when no legacy rows were listed.
        return rows.size
    }

    /**
     * Rows are keyed by trimmed groupMessageId, then trimmed txId, then their own id as text, so
     * rows with neither id are never merged. The lowest id per key survives; for ids 5 and 9 that
     * share groupMessageId "m1", row 9 is deleted.
     */
    @Query("DELETE FROM group_messages WHERE groupId = :groupId AND id NOT IN (SELECT MIN(id) FROM group_messages WHERE groupId = :groupId GROUP BY COALESCE(NULLIF(trim(groupMessageId), ''), NULLIF(trim(txId), ''), CAST(id AS TEXT)))")
    suspend fun dedupeByStableKeyForGroup(groupId: String): Int

    /**
     * The comparison is strict, so a row created exactly at cutoffMillis is kept.
     */
    @Query("DELETE FROM group_messages WHERE groupId = :groupId AND createdAtMillis < :cutoffMillis")
    suspend fun deleteBefore(groupId: String, cutoffMillis: Long): Int

    /**
     * Deletes only from group_messages; this query does not touch the presentation, waveform or
     * asset tables.
     */
    @Query("DELETE FROM group_messages")
    suspend fun clearAll(): Int
}
