/*
 * Keeps a per-source presentation projection of timeline messages in Room, with waveform samples,
 * compact assets, asset bindings and attachment transports beside it. Reads come in families:
 * plain presentation entities, render rows that join compact assets and transport flags, metadata
 * rows that leave out the compact blobs, and waveform sample lists. Backfill moves rows from four
 * source tables into the projection. The missing*Rows queries find source rows with no projection
 * at the wanted version, each backfill*Batch method converts them and passes them to
 * replaceProjection, and recordBackfillProgress then stores a checkpoint for that kind.
 * Materialization updates are unguarded, revision-guarded or compare-and-set, so callers can drop
 * results that belong to an older revision.
 */
package com.alnemex.android.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

// TimelinePresentationRenderRow columns beyond p.*: the compact media and quote assets that the row
// names, and whether its attachment transport holds a remote reference and credentials.
internal const val TimelineRenderRowMetadataColumns = """p.*,
            media.contentSha256Hex AS mediaCompactSha256Hex, media.mimeType AS mediaCompactMimeType,
            media.width AS mediaCompactWidth, media.height AS mediaCompactHeight,
            quote.contentSha256Hex AS quoteCompactSha256Hex, quote.mimeType AS quoteCompactMimeType,
            quote.width AS quoteCompactWidth, quote.height AS quoteCompactHeight,
            COALESCE(trim(t.downloadUrl) != '', 0) AS hasExactAttachmentRemoteReference,
            COALESCE(trim(t.keyBase64) != '', 0) AS hasExactAttachmentRemoteCredentials"""
/**
 * Render-row queries use this column list and metadata queries use
 * TimelineRenderRowMetadataColumns alone, so metadata results never load the compactBytes blobs.
 */
internal const val TimelineRenderRowColumns =
    "$TimelineRenderRowMetadataColumns, media.compactBytes AS mediaCompactBytes, quote.compactBytes AS quoteCompactBytes"
/**
 * Each join is LEFT, so a row with a null mediaAssetId or no transport row still appears, with the
 * joined columns null. In the metadata columns, trim(NULL) != '' yields NULL and COALESCE turns it
 * into 0. A downloadUrl of "  " trims to '' and also gives 0.
 */
internal const val TimelineRenderRowJoins = """LEFT JOIN presentation_assets media ON media.assetId = p.mediaAssetId
        LEFT JOIN presentation_assets quote ON quote.assetId = p.quotedThumbnailAssetId
        LEFT JOIN timeline_attachment_transports t ON t.sourceKind = p.sourceKind AND t.sourceId = p.sourceId"""
/**
 * The correlated subquery names the outer table without an alias. It only resolves where the
 * enclosing FROM uses timeline_payload_presentations unaliased, as both of its uses below do.
 */
internal const val MissingFullContentBinding = """NOT EXISTS (SELECT 1 FROM timeline_full_content_bindings b
            WHERE b.sourceKind = timeline_payload_presentations.sourceKind AND b.sourceId = timeline_payload_presentations.sourceId)"""

/**
 * Room generates the annotated query methods. The methods with bodies run as Room transactions and
 * are built only from the generated calls, so a nested call such as replaceProjection inside a
 * backfill batch joins the caller's transaction.
 */
@Dao
interface TimelinePresentationDao : TimelineFullContentMutationWriter {
    /**
     * Looks a row up by its (sourceKind, sourceId) key and returns null when none exists.
     * replaceProjection reads it before overwriting the row.
     */
    @Query("SELECT * FROM timeline_payload_presentations WHERE sourceKind = :sourceKind AND sourceId = :sourceId")
    suspend fun get(sourceKind: String, sourceId: String): TimelinePayloadPresentationEntity?

    @Query(
        """
        SELECT p.* FROM timeline_payload_presentations p
        WHERE p.visible = 1
            AND p.scopeKind = :scopeKind
            AND p.scopeId = :scopeId
            AND p.sourceKind IN (:sourceKinds)
        ORDER BY p.createdAtMillis ASC, p.sourceRowOrdinal ASC
        """
    )
    /**
     * Has no limit: every visible row of the scope, oldest first, with sourceRowOrdinal breaking
     * ties at equal createdAtMillis. The Flow emits a fresh full list whenever Room sees the table
     * change.
     */
    fun observeVisibleForScope(
        scopeKind: String,
        scopeId: String,
        sourceKinds: List<String>,
    ): Flow<List<TimelinePayloadPresentationEntity>>

    @Query(
        """
        SELECT p.* FROM (
            SELECT * FROM timeline_payload_presentations
            WHERE scopeKind = :scopeKind
                AND scopeId = :scopeId
                AND sourceKind IN (:sourceKinds)
            ORDER BY createdAtMillis DESC, sourceRowOrdinal DESC
            LIMIT :limit
        ) p
        WHERE p.visible = 1
        ORDER BY p.createdAtMillis ASC, p.sourceRowOrdinal ASC
        """
    )
    /**
     * LIMIT is applied inside the subquery before the visible filter, so hidden rows among the
     * newest take slots. With limit 50 and 5 hidden rows among the newest 50, only 45 rows come
     * back. The outer ORDER BY turns the newest-first page oldest first.
     */
    fun observeRecentVisibleForScope(
        scopeKind: String,
        scopeId: String,
        sourceKinds: List<String>,
        limit: Int,
    ): Flow<List<TimelinePayloadPresentationEntity>>

    /**
     * Not restricted to a scope. LIMIT counts presentation rows, not samples, so limit 20 can
     * yield many more sample rows. Sources without samples add nothing. Output is grouped by
     * source, then sample index.
     */
    @Query(
        """
        SELECT w.* FROM timeline_waveform_samples w
        INNER JOIN (
            SELECT sourceKind, sourceId FROM timeline_payload_presentations
            WHERE visible = 1
                AND sourceKind IN (:sourceKinds)
                AND (:includeControlRows OR presentationKind NOT IN ('reaction', 'edit', 'delete'))
            ORDER BY createdAtMillis DESC, sourceRowOrdinal DESC
            LIMIT :limit
        ) p ON p.sourceKind = w.sourceKind AND p.sourceId = w.sourceId
        ORDER BY w.sourceKind, w.sourceId, w.sampleIndex
        """
    )
    /**
     * With includeControlRows false, rows of kind reaction, edit or delete are dropped before
     * LIMIT counts, so they take no slots. With true, the parenthesised condition holds for every
     * row.
     */
    fun observeRecentVisibleWaveforms(
        sourceKinds: List<String>,
        limit: Int,
        includeControlRows: Boolean = false,
    ): Flow<List<TimelineWaveformSampleEntity>>

    /**
     * Samples for one source in sample order.
     */
    @Query("SELECT * FROM timeline_waveform_samples WHERE sourceKind = :sourceKind AND sourceId = :sourceId ORDER BY sampleIndex")
    suspend fun waveform(sourceKind: String, sourceId: String): List<TimelineWaveformSampleEntity>

    /**
     * Batch form of waveform for one sourceKind. Ids with no samples add nothing, and ordering by
     * sourceId then sampleIndex keeps each source's samples in one consecutive run.
     */
    @Query(
        """
        SELECT * FROM timeline_waveform_samples
        WHERE sourceKind = :sourceKind AND sourceId IN (:sourceIds)
        ORDER BY sourceId, sampleIndex
        """
    )
    suspend fun waveforms(sourceKind: String, sourceIds: List<String>): List<TimelineWaveformSampleEntity>

    @Query(
        """
        SELECT w.* FROM timeline_waveform_samples w
        INNER JOIN (
            SELECT sourceKind, sourceId FROM timeline_payload_presentations
            WHERE visible = 1
                AND scopeKind = :scopeKind
                AND scopeId = :scopeId
                AND sourceKind IN (:sourceKinds)
                AND (:includeControlRows OR presentationKind NOT IN ('reaction', 'edit', 'delete'))
            ORDER BY createdAtMillis DESC, sourceRowOrdinal DESC
            LIMIT :limit
        ) p ON p.sourceKind = w.sourceKind AND p.sourceId = w.sourceId
        ORDER BY w.sourceKind, w.sourceId, w.sampleIndex
        """
    )
    /**
     * Scoped form of observeRecentVisibleWaveforms. Unlike observeRecentVisibleForScope,
     * visibility is filtered before the limit here, so only visible sources use up the limit.
     */
    fun observeVisibleWaveformsForScope(
        scopeKind: String,
        scopeId: String,
        sourceKinds: List<String>,
        limit: Int,
        includeControlRows: Boolean = false,
    ): Flow<List<TimelineWaveformSampleEntity>>

    /**
     * Here visibility is filtered inside the LIMIT, so up to limit visible rows are returned. LEFT
     * JOIN keeps rows that have no compact asset or transport, with those columns null.
     */
    @Query(
        """
        SELECT $TimelineRenderRowColumns
        FROM (
            SELECT * FROM timeline_payload_presentations
            WHERE visible = 1
                AND sourceKind IN (:sourceKinds)
                AND (:includeControlRows OR presentationKind NOT IN ('reaction', 'edit', 'delete'))
            ORDER BY createdAtMillis DESC, sourceRowOrdinal DESC
            LIMIT :limit
        ) p
        $TimelineRenderRowJoins
        ORDER BY p.createdAtMillis ASC, p.sourceRowOrdinal ASC
        """
    )
    /**
     * includeControlRows works as in the waveform queries. The inner newest-first page is
     * reordered oldest first after the joins, so the limit picks the newest rows while the list
     * still reads chronologically.
     */
    fun observeRecentVisibleRenderRows(
        sourceKinds: List<String>,
        limit: Int,
        includeControlRows: Boolean = false,
    ): Flow<List<TimelinePresentationRenderRow>>

    @Query(
        """
        SELECT $TimelineRenderRowColumns
        FROM (
            SELECT * FROM timeline_payload_presentations
            WHERE visible = 1
                AND scopeKind = :scopeKind
                AND scopeId = :scopeId
                AND sourceKind IN (:sourceKinds)
                AND (:includeControlRows OR presentationKind NOT IN ('reaction', 'edit', 'delete'))
            ORDER BY createdAtMillis DESC, sourceRowOrdinal DESC
            LIMIT :limit
        ) p
        $TimelineRenderRowJoins
        ORDER BY p.createdAtMillis ASC, p.sourceRowOrdinal ASC
        """
    )
    /**
     * Scoped form of observeRecentVisibleRenderRows. The scope and kind filters also sit inside
     * the LIMIT, so limit 30 yields up to 30 visible rows of that scope.
     */
    fun observeRecentVisibleRenderRowsForScope(
        scopeKind: String,
        scopeId: String,
        sourceKinds: List<String>,
        limit: Int,
        includeControlRows: Boolean = false,
    ): Flow<List<TimelinePresentationRenderRow>>

    /**
     * Not limited: every visible row of the scope, oldest first, with its compact assets when
     * present.
     */
    @Query(
        """
        SELECT $TimelineRenderRowColumns
        FROM timeline_payload_presentations p
        $TimelineRenderRowJoins
        WHERE p.visible = 1
            AND p.scopeKind = :scopeKind
            AND p.scopeId = :scopeId
            AND p.sourceKind IN (:sourceKinds)
        ORDER BY p.createdAtMillis ASC, p.sourceRowOrdinal ASC
        """
    )
    /**
     * The filters sit after the joins because there is no subquery. Rows are still unique per
     * presentation as long as the joins match at most one row each.
     */
    fun observeVisibleRenderRowsForScope(
        scopeKind: String,
        scopeId: String,
        sourceKinds: List<String>,
    ): Flow<List<TimelinePresentationRenderRow>>

    /**
     * No lifecycle filter, so non-visible rows count toward the limit and are returned. Inner DESC
     * plus LIMIT takes the newest rows; the outer ORDER BY returns them oldest first. No compact
     * bytes are selected.
     */
    @Query(
        """
        SELECT $TimelineRenderRowMetadataColumns FROM (
            SELECT * FROM timeline_payload_presentations
            WHERE sourceKind IN (:sourceKinds)
                AND (:includeControlRows OR presentationKind NOT IN ('reaction', 'edit', 'delete'))
            ORDER BY createdAtMillis DESC, sourceRowOrdinal DESC
            LIMIT :limit
        ) p
        $TimelineRenderRowJoins
        ORDER BY p.createdAtMillis ASC, p.sourceRowOrdinal ASC
        """
    )
    fun observeRecentMetadata(
        sourceKinds: List<String>,
        limit: Int,
        includeControlRows: Boolean = false,
    ): Flow<List<TimelinePresentationRenderRow>>

    @Query(
        """
        SELECT $TimelineRenderRowMetadataColumns FROM (
            SELECT * FROM timeline_payload_presentations
            WHERE scopeKind = :scopeKind
                AND scopeId = :scopeId
                AND sourceKind IN (:sourceKinds)
                AND (:includeControlRows OR presentationKind NOT IN ('reaction', 'edit', 'delete'))
            ORDER BY createdAtMillis DESC, sourceRowOrdinal DESC
            LIMIT :limit
        ) p
        $TimelineRenderRowJoins
        ORDER BY p.createdAtMillis ASC, p.sourceRowOrdinal ASC
        """
    )
    /**
     * Scoped form of observeRecentMetadata. Non-visible rows still count toward the limit and are
     * returned, and each returned row's compact byte columns are left out.
     */
    fun observeRecentMetadataForScope(
        scopeKind: String,
        scopeId: String,
        sourceKinds: List<String>,
        limit: Int,
        includeControlRows: Boolean = false,
    ): Flow<List<TimelinePresentationRenderRow>>

    @Query(
        """
        SELECT * FROM timeline_payload_presentations
        WHERE scopeKind = :scopeKind
            AND scopeId = :scopeId
            AND sourceKind IN (:sourceKinds)
        ORDER BY createdAtMillis DESC, sourceRowOrdinal DESC
        LIMIT :limit
        """
    )
    /**
     * One-shot read, not a Flow. It returns plain entities with no joins, in newest-first order,
     * because there is no outer reorder. Non-visible rows are included.
     */
    suspend fun metadataForScope(
        scopeKind: String,
        scopeId: String,
        sourceKinds: List<String>,
        limit: Int,
    ): List<TimelinePayloadPresentationEntity>

    @Query(
        """
        SELECT $TimelineRenderRowMetadataColumns FROM timeline_payload_presentations p
        $TimelineRenderRowJoins
        WHERE p.sourceKind IN (:sourceKinds)
            AND p.materializationStatus = 'ready'
        ORDER BY p.createdAtMillis ASC, p.sourceRowOrdinal ASC
        """
    )
    /**
     * Spans every scope and every visibility state and has no limit. Only rows whose
     * materializationStatus is exactly 'ready' qualify, so pending, claimed or failed rows are
     * left out until they become ready.
     */
    fun observeCompleteMediaArchiveMetadata(sourceKinds: List<String>): Flow<List<TimelinePresentationRenderRow>>

    @Query(
        """
        SELECT $TimelineRenderRowMetadataColumns FROM timeline_payload_presentations p
        $TimelineRenderRowJoins
        WHERE p.scopeKind = :scopeKind
            AND p.scopeId = :scopeId
            AND p.sourceKind IN (:sourceKinds)
            AND p.materializationStatus = 'ready'
        ORDER BY p.createdAtMillis ASC, p.sourceRowOrdinal ASC
        """
    )
    /**
     * Scoped form of observeCompleteMediaArchiveMetadata, with the same 'ready' filter and
     * oldest-first order.
     */
    fun observeCompleteMediaArchiveMetadataForScope(
        scopeKind: String,
        scopeId: String,
        sourceKinds: List<String>,
    ): Flow<List<TimelinePresentationRenderRow>>

    @Query(
        """
        SELECT sourceKind, sourceId, sourceRowOrdinal, createdAtMillis FROM timeline_payload_presentations
        WHERE scopeKind = :scopeKind
            AND scopeId = :scopeId
            AND sourceKind IN (:sourceKinds)
            AND projectionVersion < :projectionVersion
        ORDER BY createdAtMillis DESC, sourceRowOrdinal DESC
        LIMIT :limit
        """
    )
    /**
     * Lists rows whose stored projectionVersion is below the given one. With the default 1, a row
     * at version 0 appears and a row at 1 or 2 does not. Only the four key and order columns are
     * selected, newest first.
     */
    fun observeMissingProjectionRowsForScope(
        scopeKind: String,
        scopeId: String,
        sourceKinds: List<String>,
        limit: Int,
        projectionVersion: Int = 1,
    ): Flow<List<TimelineMissingProjectionRow>>

    /**
     * Returns the number of deleted rows. The statement itself names only the presentation table;
     * backfill state is cleared separately by clearBackfillState.
     */
    @Query("DELETE FROM timeline_payload_presentations")
    suspend fun clearAll(): Int

    /**
     * replaceProjection reads the asset back after upserting it and compares it before it writes
     * any binding.
     */
    @Query("SELECT * FROM presentation_assets WHERE assetId = :assetId")
    suspend fun assetForReadback(assetId: String): PresentationAssetEntity?

    @Query(
        """
        SELECT * FROM timeline_attachment_transports
        WHERE sourceKind = :sourceKind AND sourceId = :sourceId
        """
    )
    /**
     * Returns null when the source has no transport row.
     */
    suspend fun attachmentTransport(
        sourceKind: String,
        sourceId: String,
    ): TimelineAttachmentTransportEntity?

    @Query(
        """
        SELECT * FROM presentation_asset_bindings
        WHERE ownerKind = :ownerKind AND ownerId = :ownerId AND role = :role
        """
    )
    /**
     * Returns the current binding for one (ownerKind, ownerId, role) triple. replaceProjection
     * feeds it into the monotonic-counter and newer-than checks.
     */
    suspend fun assetBindingForWrite(
        ownerKind: String,
        ownerId: String,
        role: String,
    ): PresentationAssetBindingEntity?

    @Query("SELECT * FROM fast_attachments WHERE fastMessageId = :fastMessageId LIMIT 1")
    suspend fun fastAttachmentForBackfill(fastMessageId: String): FastAttachmentEntity?

    @Query("SELECT * FROM timeline_projection_backfill_state ORDER BY sourceKind")
    suspend fun backfillStates(): List<TimelineProjectionBackfillStateEntity>

    @Query(
        """
        SELECT m.* FROM messages m
        WHERE NOT EXISTS (
                SELECT 1 FROM timeline_payload_presentations p
                WHERE p.sourceKind = 'direct' AND p.sourceId = m.id
                    AND p.projectionVersion >= :projectionVersion
            )
        ORDER BY m.createdAtMillis ASC, m.id ASC
        LIMIT :limit
        """
    )
    /**
     * A message qualifies when no 'direct' presentation for its id has a projectionVersion at or
     * above the argument. With the default 1, a message projected at version 0 is returned again.
     * Rows leave the result once they are projected, so repeated calls move forward with no
     * offset. Order is oldest first, with id breaking ties.
     */
    suspend fun missingDirectRows(limit: Int, projectionVersion: Int = 1): List<MessageEntity>

    @Query(
        """
        SELECT m.* FROM group_messages m
        WHERE NOT EXISTS (
                SELECT 1 FROM timeline_payload_presentations p
                WHERE p.sourceKind = 'group' AND p.sourceId = m.id
                    AND p.projectionVersion >= :projectionVersion
            )
        ORDER BY m.createdAtMillis ASC, m.id ASC
        LIMIT :limit
        """
    )
    /**
     * Same rule as missingDirectRows for group_messages, matched under sourceKind 'group'.
     */
    suspend fun missingGroupRows(limit: Int, projectionVersion: Int = 1): List<GroupMessageEntity>

    @Query(
        """
        SELECT m.* FROM fast_messages m
        WHERE NOT EXISTS (
                SELECT 1 FROM timeline_payload_presentations p
                WHERE p.sourceKind = 'fast' AND p.sourceId = m.fastMessageId
                    AND p.projectionVersion >= :projectionVersion
            )
        ORDER BY m.createdAtMillis ASC, m.id ASC
        LIMIT :limit
        """
    )
    /**
     * Fast rows are matched by fastMessageId, not by id. Ordering and the progress checkpoint
     * still use the row's id.
     */
    suspend fun missingFastRows(limit: Int, projectionVersion: Int = 1): List<FastMessageEntity>

    @Query(
        """
        SELECT m.* FROM outbox_messages m
        WHERE NOT EXISTS (
                SELECT 1 FROM timeline_payload_presentations p
                WHERE p.sourceKind = 'outbox' AND p.sourceId = m.id
                    AND p.projectionVersion >= :projectionVersion
            )
        ORDER BY m.createdAtMillis ASC, m.id ASC
        LIMIT :limit
        """
    )
    /**
     * Same rule as missingDirectRows for outbox_messages, matched under sourceKind 'outbox'.
     */
    suspend fun missingOutboxRows(limit: Int, projectionVersion: Int = 1): List<OutboxMessageEntity>

    @Query(
        """
        SELECT
            (
                SELECT COUNT(*)
                FROM messages m
                WHERE NOT EXISTS (
                    SELECT 1 FROM timeline_payload_presentations p
                    WHERE p.sourceKind = 'direct' AND p.sourceId = m.id
                        AND p.projectionVersion >= :projectionVersion
                )
            ) +
            (
                SELECT COUNT(*)
                FROM group_messages m
                WHERE NOT EXISTS (
                    SELECT 1 FROM timeline_payload_presentations p
                    WHERE p.sourceKind = 'group' AND p.sourceId = m.id
                        AND p.projectionVersion >= :projectionVersion
                )
            ) +
            (
                SELECT COUNT(*)
                FROM fast_messages m
                WHERE NOT EXISTS (
                    SELECT 1 FROM timeline_payload_presentations p
                    WHERE p.sourceKind = 'fast' AND p.sourceId = m.fastMessageId
                        AND p.projectionVersion >= :projectionVersion
                )
            ) +
            (
                SELECT COUNT(*)
                FROM outbox_messages m
                WHERE NOT EXISTS (
                    SELECT 1 FROM timeline_payload_presentations p
                    WHERE p.sourceKind = 'outbox' AND p.sourceId = m.id
                        AND p.projectionVersion >= :projectionVersion
                )
            )
        """
    )
    /**
     * Adds the four NOT EXISTS counts, each with the same predicate as its missing*Rows query. The
     * total is 0 exactly when all four queries would return nothing for the same
     * projectionVersion.
     */
    suspend fun missingTimelineProjectionCount(
        projectionVersion: Int = 1,
    ): Int

    @Query(
        """
        SELECT * FROM timeline_payload_presentations
        WHERE inlineContentExpected = 1 AND $MissingFullContentBinding
        ORDER BY createdAtMillis ASC, sourceRowOrdinal ASC
        LIMIT :limit
        """
    )
    /**
     * Rows flagged inlineContentExpected = 1 that have no timeline_full_content_bindings row for
     * their source, oldest first.
     */
    suspend fun rowsMissingFullContentPostimage(limit: Int): List<TimelinePayloadPresentationEntity>

    /**
     * Counts with the same predicate as rowsMissingFullContentPostimage, so it drops to 0 when
     * that query would return nothing.
     */
    @Query("SELECT COUNT(*) FROM timeline_payload_presentations WHERE inlineContentExpected = 1 AND $MissingFullContentBinding")
    suspend fun missingFullContentPostimageCount(): Int

    @Query(
        """
        SELECT p.* FROM timeline_payload_presentations p
        WHERE p.materializationStatus = 'ready'
            AND NOT EXISTS (
                SELECT 1 FROM presentation_asset_bindings b
                WHERE b.ownerKind = p.sourceKind AND b.ownerId = p.sourceId AND b.role = 'compact'
            )
        ORDER BY p.createdAtMillis DESC, p.sourceRowOrdinal DESC
        LIMIT :limit
        """
    )
    /**
     * Ready rows of any kind or visibility with no 'compact' binding for their source, newest
     * first. Unlike the visual queries below, it has no cursor.
     */
    suspend fun materializedRowsMissingCompactMedia(limit: Int): List<TimelinePayloadPresentationEntity>

    /**
     * Keyset page in the same order as ORDER BY: newest createdAtMillis first, then sourceKind and
     * sourceId ascending. Passing the last row's (createdAtMillis, sourceKind, sourceId) resumes
     * strictly after it. For example, cursor (1000, "group", "b") next returns ("group", "c") or
     * ("outbox", "a") at 1000, then anything below 1000. Ties are broken by kind and id, not
     * sourceRowOrdinal.
     */
    @Query(
        """
        SELECT p.* FROM timeline_payload_presentations p
        WHERE p.visible = 1 AND p.presentationKind IN ('image', 'video')
            AND (
                p.createdAtMillis < :beforeCreatedAtMillis
                OR (
                    p.createdAtMillis = :beforeCreatedAtMillis
                    AND (p.sourceKind > :afterSourceKind
                        OR (p.sourceKind = :afterSourceKind AND p.sourceId > :afterSourceId))
                )
            )
            AND NOT EXISTS (
                SELECT 1 FROM presentation_asset_bindings b
                WHERE b.ownerKind = p.sourceKind AND b.ownerId = p.sourceId AND b.role = 'compact'
            )
        ORDER BY p.createdAtMillis DESC, p.sourceKind ASC, p.sourceId ASC
        LIMIT :limit
        """
    )
    /**
     * A beforeCreatedAtMillis above every stored value makes the first branch true for every row,
     * so the whole set is eligible for the first page.
     */
    suspend fun visualRowsMissingExactCompactMediaAfter(
        beforeCreatedAtMillis: Long,
        afterSourceKind: String,
        afterSourceId: String,
        limit: Int,
    ): List<TimelinePayloadPresentationEntity>

    @Query(
        """
        SELECT p.* FROM timeline_payload_presentations p
        WHERE p.visible = 1 AND p.presentationKind IN ('image', 'video')
            AND p.sourceId IN (:ownerIds)
            AND NOT EXISTS (
                SELECT 1 FROM presentation_asset_bindings b
                WHERE b.ownerKind = p.sourceKind AND b.ownerId = p.sourceId AND b.role = 'compact'
            )
        ORDER BY p.createdAtMillis DESC, p.sourceRowOrdinal DESC
        LIMIT :limit
        """
    )
    /**
     * Matches on sourceId alone, so an id present under more than one sourceKind returns each such
     * row. Order is newest first, capped by limit.
     */
    suspend fun visualRowsMissingExactCompactMediaForOwners(
        ownerIds: List<String>,
        limit: Int,
    ): List<TimelinePayloadPresentationEntity>

    /**
     * REPLACE overwrites a row that has the same primary key in full.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertBackfillState(state: TimelineProjectionBackfillStateEntity)

    /**
     * REPLACE writes every column from the passed entity. Routing writes through replaceProjection
     * keeps the materialization state carried over by preservingMaterializationFrom.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertPresentationRaw(presentation: TimelinePayloadPresentationEntity)

    /**
     * Returns how many samples were removed; 0 when the source had none.
     */
    @Query("DELETE FROM timeline_waveform_samples WHERE sourceKind = :sourceKind AND sourceId = :sourceId")
    suspend fun deleteWaveformRaw(sourceKind: String, sourceId: String): Int

    /**
     * Existing samples with the same key are replaced rather than failing the insert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertWaveformRaw(samples: List<TimelineWaveformSampleEntity>)

    /**
     * Callers should read the asset back before binding to it, as replaceProjection does.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAssetRaw(asset: PresentationAssetEntity)

    /**
     * Overwrites the binding for its key unconditionally. The newer-than guard lives in
     * replaceProjection, not here.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAssetBindingRaw(binding: PresentationAssetBindingEntity)

    @Query(
        """
        UPDATE timeline_payload_presentations
        SET localPath = :localPath,
            previewPath = :previewPath,
            materializationStatus = :status,
            materializationError = :error
        WHERE sourceKind = :sourceKind AND sourceId = :sourceId
        """
    )
    /**
     * Overwrites all four columns with no revision check, and null arguments clear them. Returns
     * the number of rows changed, which is 0 when no row has that key.
     */
    suspend fun updateMaterialization(
        sourceKind: String,
        sourceId: String,
        localPath: String?,
        previewPath: String?,
        status: String?,
        error: String?,
    ): Int

    @Query(
        """
        UPDATE timeline_payload_presentations
        SET localPath = :localPath,
            previewPath = :previewPath,
            materializationStatus = :status,
            materializationError = :error
        WHERE sourceKind = :sourceKind
            AND sourceId = :sourceId
            AND sourceRevision = :expectedSourceRevision
        """
    )
    /**
     * Applies only while the stored sourceRevision equals expectedSourceRevision. A 0 result means
     * the row is missing or has moved to another revision, so the caller's result is discarded.
     */
    suspend fun updateMaterializationForRevision(
        sourceKind: String,
        sourceId: String,
        expectedSourceRevision: String,
        localPath: String?,
        previewPath: String?,
        status: String?,
        error: String?,
    ): Int

    @Query(
        """
        UPDATE timeline_payload_presentations
        SET materializationStatus = 'claimed'
        WHERE sourceKind = 'group'
            AND sourceId = :sourceId
            AND sourceRevision = :expectedSourceRevision
            AND materializationStatus = 'pending'
        """
    )
    /**
     * Moves a group row from 'pending' to 'claimed' only at the expected revision. The check and
     * the set happen in one UPDATE, so a second claim on the same row finds 'claimed' and returns
     * 0. Only a caller that got 1 holds the claim.
     */
    suspend fun claimRemoteGroupVisualForRevision(sourceId: String, expectedSourceRevision: String): Int

    @Query(
        """
        UPDATE timeline_payload_presentations
        SET materializationStatus = :nextStatus,
            materializationError = :error
        WHERE sourceKind = 'group'
            AND sourceId = :sourceId
            AND sourceRevision = :expectedSourceRevision
            AND materializationStatus = :expectedStatus
        """
    )
    /**
     * General compare-and-set for group rows. It writes nextStatus and error only when both the
     * revision and the current status match, and returns 0 otherwise.
     */
    suspend fun compareAndSetRemoteGroupVisualStatus(
        sourceId: String,
        expectedSourceRevision: String,
        expectedStatus: String,
        nextStatus: String,
        error: String?,
    ): Int

    /**
     * Removes every kind's checkpoint, so later progress records start from scratch.
     */
    @Query("DELETE FROM timeline_projection_backfill_state")
    suspend fun clearBackfillState(): Int

    /**
     * Runs as one transaction, so the projection writes and the progress record commit or roll
     * back together.
     */
    @Transaction
    suspend fun backfillDirectBatch(limit: Int, nowMillis: Long = System.currentTimeMillis()): Int {
        // Clamps the batch size: 0 becomes 1, 1000 becomes 256, and 64 stays 64.
        val boundedLimit = limit.coerceIn(1, 256)
        // Uses the default projectionVersion 1, so only rows without a version-1 projection are
        // fetched.
        val rows = missingDirectRows(boundedLimit)
        // All rows in a batch share one nowMillis, so they carry the same timestamp.
        rows.forEach { row ->
            replaceProjection(
                row.toTimelineProjectionBundle(nowMillis = nowMillis)
            )
        }
        // The batch's ids become the checkpoint ordinals, and completion is judged against the
        // clamped limit rather than the raw one.
        recordBackfillProgress(
            sourceKind = "direct",
            sourceOrdinals = rows.map { it.id },
            boundedLimit = boundedLimit,
            nowMillis = nowMillis
        )
        // Returns the number of rows projected; 0 when nothing was missing.
        return rows.size
    }

    /**
     * Same steps as backfillDirectBatch over group_messages.
     */
    @Transaction
    suspend fun backfillGroupBatch(limit: Int, nowMillis: Long = System.currentTimeMillis()): Int {
        val boundedLimit = limit.coerceIn(1, 256)
        val rows = missingGroupRows(boundedLimit)
        rows.forEach { row ->
            replaceProjection(row.toTimelineProjectionBundle(nowMillis = nowMillis))
        }
        recordBackfillProgress(
            sourceKind = "group",
            sourceOrdinals = rows.map { it.id },
            boundedLimit = boundedLimit,
            nowMillis = nowMillis
        )
        return rows.size
    }

    @Transaction
    suspend fun backfillFastBatch(limit: Int, nowMillis: Long = System.currentTimeMillis()): Int {
        val boundedLimit = limit.coerceIn(1, 256)
        val rows = missingFastRows(boundedLimit)
        // Each fast row also needs one attachment lookup by its fastMessageId, which returns the
        // first match or null.
        rows.forEach { row ->
            replaceProjection(
                row.toTimelineProjectionBundle(
                    fastAttachmentForBackfill(row.fastMessageId),
                    nowMillis
                )
            )
        }
        // Records the row ids, not the fastMessageIds the missing check uses.
        recordBackfillProgress(
            sourceKind = "fast",
            sourceOrdinals = rows.map { it.id },
            boundedLimit = boundedLimit,
            nowMillis = nowMillis
        )
        return rows.size
    }

    /**
     * Same steps as backfillDirectBatch over outbox_messages.
     */
    @Transaction
    suspend fun backfillOutboxBatch(limit: Int, nowMillis: Long = System.currentTimeMillis()): Int {
        val boundedLimit = limit.coerceIn(1, 256)
        val rows = missingOutboxRows(boundedLimit)
        rows.forEach { row ->
            replaceProjection(row.toTimelineProjectionBundle(nowMillis = nowMillis))
        }
        recordBackfillProgress(
            sourceKind = "outbox",
            sourceOrdinals = rows.map { it.id },
            boundedLimit = boundedLimit,
            nowMillis = nowMillis
        )
        return rows.size
    }

    /**
     * Runs the four kinds in the order direct, group, fast, outbox inside one outer transaction,
     * so each kind's work is part of the same commit. With perSourceLimit 64, up to 256 rows are
     * projected. All four counts at 0 means no kind had a missing row.
     */
    @Transaction
    suspend fun backfillNextBatch(
        perSourceLimit: Int = 64,
        nowMillis: Long = System.currentTimeMillis(),
    ): TimelineProjectionBackfillBatchResult =
        TimelineProjectionBackfillBatchResult(
            directRows = backfillDirectBatch(perSourceLimit, nowMillis),
            groupRows = backfillGroupBatch(perSourceLimit, nowMillis),
            fastRows = backfillFastBatch(perSourceLimit, nowMillis),
            outboxRows = backfillOutboxBatch(perSourceLimit, nowMillis),
        )

    /**
     * Every write below uses the bundle returned by preservingMaterializationFrom, not the input
     * bundle.
     */
    @Transaction
    suspend fun replaceProjection(bundle: TimelineProjectionBundle) {
        // Null on the first projection of a source.
        val existing = get(bundle.presentation.sourceKind, bundle.presentation.sourceId)
        val preserved = bundle.preservingMaterializationFrom(existing)
        upsertPresentationRaw(preserved.presentation)
        applyTimelineAttachmentTransport(preserved.attachmentTransport)
        applyTimelineFullContentMutation(preserved.fullContentMutation)
        // The old samples are deleted first so the stored set matches the bundle exactly. An empty
        // list leaves the source with no samples.
        deleteWaveformRaw(preserved.presentation.sourceKind, preserved.presentation.sourceId)
        if (preserved.waveformSamples.isNotEmpty()) {
            insertWaveformRaw(preserved.waveformSamples)
        }
        // return@forEach only skips to the next mutation; the remaining mutations are still
        // processed.
        preserved.assetMutations.forEach { mutation ->
            if (!mutation.isVerifiedReadyOrTombstone()) {
                return@forEach
            }
            // The binding is read fresh on each iteration, so a write by an earlier mutation for
            // the same owner and role in this bundle is seen.
            val currentBinding = assetBindingForWrite(
                mutation.binding.ownerKind,
                mutation.binding.ownerId,
                mutation.binding.role,
            )
            val candidate = mutation.withMonotonicTimelineCounterAfter(currentBinding)
            // Ensures a binding is never replaced by one that is not newer than what is stored.
            if (!candidate.binding.isNewerThan(currentBinding)) {
                return@forEach
            }
            // When the candidate carries no asset, only the binding is written.
            candidate.asset?.let { asset ->
                upsertAssetRaw(asset)
                // Bind only when the stored asset reads back unchanged.
                if (!hasSameStoredContentAs(assetForReadback(asset.assetId), asset)) {
                    // Skipping here still leaves the asset row that was just upserted in place.
                    return@forEach
                }
            }
            // Runs only after the asset, if any, has passed the readback check.
            upsertAssetBindingRaw(candidate.binding)
        }
    }

    /**
     * lastSourceRowOrdinal is the largest id in the batch, or 0 for an empty one. completed is set
     * when the batch came back short. With limit 64, 10 rows sets complete. Exactly 64 rows does
     * not, even if none remain; the next empty call sets it.
     */
    @Transaction
    suspend fun recordBackfillProgress(
        sourceKind: String,
        sourceOrdinals: List<Long>,
        boundedLimit: Int,
        nowMillis: Long,
    ) {
        // REPLACE overwrites the kind's previous checkpoint, so an empty batch stores
        // lastSourceRowOrdinal 0. A nowMillis of 0 or below is stored as 1.
        upsertBackfillState(
            TimelineProjectionBackfillStateEntity(
                sourceKind = sourceKind,
                lastSourceRowOrdinal = sourceOrdinals.maxOrNull() ?: 0L,
                completed = sourceOrdinals.size < boundedLimit,
                updatedAtMillis = nowMillis.coerceAtLeast(1L),
            )
        )
    }
}
