/*
 * Stores and queries chat messages through Room, keeping each message's overview fields and its
 * direct-timeline projection in step with the raw row. The insert, insertIgnore and upsert writers
 * first run withChatOverviewPresentation, then write the messages row. Once a positive row id is
 * known, they call replaceDirectTimelineProjection, which rewrites the presentation, waveform
 * samples and asset bindings inside one transaction. Reads return Flows and lists ordered by
 * createdAtMillis then id, unread filters based on read_markers, and outbound lookups keyed by
 * conversation and millisecond. The remaining queries attach txIds to outbound rows, match rows
 * against outbox_messages, and prune placeholders, stale rows and legacy overview rows in batches.
 */
package com.alnemex.android.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/**
 * Room generates the annotated members; the default methods chain them so that callers get
 * overview fields and timeline rows written together with each message.
 */
@Dao
interface MessageDao : TimelineFullContentMutationWriter {
    /**
     * ABORT makes a conflicting insert throw instead of returning, so a successful call always
     * yields the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertRaw(message: MessageEntity): Long

    /**
     * With IGNORE, Room returns -1 when the row is skipped, which is why insertIgnore checks for a
     * positive id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIgnoreRaw(message: MessageEntity): Long

    /**
     * Inserts the message with its chat overview fields and, when a row was
     * written, stores its direct timeline projection.
     */
    suspend fun insert(message: MessageEntity): Long =
        insertRaw(message.withChatOverviewPresentation()).also { rowId ->
            if (rowId > 0L) {
                // The projection is keyed by the id SQLite just assigned, because message.id may
                // still be 0 before insertion.
                replaceDirectTimelineProjection(message.toTimelineProjectionBundle(rowId))
            }
        }

    /** Like [insert], but ignores conflicting rows. */
    suspend fun insertIgnore(message: MessageEntity): Long =
        insertIgnoreRaw(message.withChatOverviewPresentation()).also { rowId ->
            if (rowId > 0L) {
                // An ignored insert returns -1, so an existing row's projection is left untouched.
                replaceDirectTimelineProjection(message.toTimelineProjectionBundle(rowId))
            }
        }

    @Update
    suspend fun upsertRaw(message: MessageEntity)

    @Query(
        """
        UPDATE messages
        SET payload = :payload,
            payloadType = :payloadType,
            overviewProjectionVersion = :projectionVersion,
            overviewPreviewKind = :previewKind,
            overviewPreviewText = :previewText,
            overviewVisible = :visible,
            overviewUnreadEligible = :unreadEligible
        WHERE txId = :txId
        """
    )
    /**
     * Returns the number of rows changed, which is 0 when no message has this txId; only the
     * messages row is touched, not the timeline tables.
     */
    suspend fun updatePayloadByTxIdRaw(
        txId: String,
        payload: String,
        payloadType: String,
        projectionVersion: Int,
        previewKind: String?,
        previewText: String?,
        visible: Boolean,
        unreadEligible: Boolean,
    ): Int

    /**
     * Writes the message with its chat overview fields and refreshes its direct
     * timeline projection once the stored row id is known.
     */
    suspend fun upsert(message: MessageEntity) {
        // The presentation keyed by "direct" and the row id is read before upsertRaw and passed
        // down, so replaceDirectTimelineProjection does not look it up a second time.
        val existing = message.id.takeIf { id -> id > 0L }
            ?.let { id -> directTimelinePresentationForWrite("direct", id.toString()) }
        upsertRaw(message.withChatOverviewPresentation())
        // A positive id is trusted as is. Otherwise the stored id is found by matching fields,
        // with a trimmed blank txId treated as null so the match falls back to createdAtMillis.
        val messageId = message.id.takeIf { id -> id > 0L }
            ?: resolveStoredDirectMessageId(
                conversationId = message.conversationId,
                txId = message.txId?.trim()?.takeIf { txId -> txId.isNotEmpty() },
                createdAtMillis = message.createdAtMillis,
                senderAddress = message.senderAddress,
                direction = message.direction,
                payloadType = message.payloadType,
            )
        // When no stored row matches, for example because direction is null and SQL equality never
        // matches NULL, no projection is written.
        if (messageId != null && messageId > 0L) {
            replaceDirectTimelineProjection(
                bundle = message.toTimelineProjectionBundle(messageId),
                existingBeforeRawWrite = existing,
            )
        }
    }

    /**
     * Every write below runs in one transaction, so a failure in any step rolls back the
     * presentation, waveform, transport and asset changes of this call together.
     */
    @Transaction
    suspend fun replaceDirectTimelineProjection(
        bundle: TimelineProjectionBundle,
        existingBeforeRawWrite: TimelinePayloadPresentationEntity? = null,
    ) {
        // A caller that already read the row before its raw write supplies it. Otherwise the
        // current row for the bundle's source key is loaded, and may be null for a first
        // projection.
        val existing = existingBeforeRawWrite ?: directTimelinePresentationForWrite(
            sourceKind = bundle.presentation.sourceKind,
            sourceId = bundle.presentation.sourceId,
        )
        // The bundle is merged with whatever the existing presentation already materialized before
        // anything is written.
        val safeBundle = bundle.preservingMaterializationFrom(existing)
        // REPLACE swaps the whole presentation row for this source key.
        upsertDirectTimelinePresentationRaw(safeBundle.presentation)
        applyTimelineAttachmentTransport(safeBundle.attachmentTransport)
        applyTimelineFullContentMutation(safeBundle.fullContentMutation)
        // Waveform samples are replaced wholesale: the old ones are deleted first, so a bundle
        // with no samples leaves none behind.
        deleteDirectTimelineWaveformRaw(
            sourceKind = safeBundle.presentation.sourceKind,
            sourceId = safeBundle.presentation.sourceId,
        )
        if (safeBundle.waveformSamples.isNotEmpty()) {
            insertDirectTimelineWaveformRaw(safeBundle.waveformSamples)
        }
        // Direct timeline full-content rows are mutation-ordered. A newer
        // sender's ready asset may replace an older ready asset, but a failed,
        // queued, or an unschedulable mutation from a stale sender cannot erase it.
        safeBundle.assetMutations.forEach { mutation ->
            if (!mutation.isVerifiedReadyOrTombstone()) return@forEach
            // The current binding for this owner and role decides whether the mutation may win,
            // and is null when none exists yet.
            val current = directTimelineAssetBindingForWrite(
                ownerKind = mutation.binding.ownerKind,
                ownerId = mutation.binding.ownerId,
                role = mutation.binding.role,
            )
            // The mutation's counter is moved past the current binding's before comparing, and
            // only a binding that is then newer is written.
            val monotonicMutation = mutation.withMonotonicTimelineCounterAfter(current)
            if (monotonicMutation.binding.isNewerThan(current)) {
                val candidateAsset = monotonicMutation.asset
                if (candidateAsset != null) {
                    // The asset is written and then read back by assetId. If the stored row
                    // differs from the candidate, the binding is skipped, so it never points at
                    // content other than what this mutation carried.
                    upsertDirectTimelineAssetRaw(candidateAsset)
                    val storedAsset = directTimelineAssetForReadback(candidateAsset.assetId)
                    if (!storedAsset.hasSameStoredContentAs(candidateAsset)) return@forEach
                }
                // A mutation without an asset writes only its binding.
                upsertDirectTimelineAssetBindingRaw(monotonicMutation.binding)
            }
        }
    }

    /**
     * REPLACE on conflict deletes the old row and inserts the new one, so columns missing from the
     * new entity are not kept.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertDirectTimelinePresentationRaw(
        presentation: TimelinePayloadPresentationEntity,
    )

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertDirectTimelineWaveformRaw(samples: List<TimelineWaveformSampleEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertDirectTimelineAssetRaw(
        asset: PresentationAssetEntity,
    )

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertDirectTimelineAssetBindingRaw(
        binding: PresentationAssetBindingEntity,
    )

    /**
     * Returns null when this source key has no presentation yet.
     */
    @Query(
        """
        SELECT * FROM timeline_payload_presentations
        WHERE sourceKind = :sourceKind
          AND sourceId = :sourceId
        LIMIT 1
        """,
    )
    suspend fun directTimelinePresentationForWrite(
        sourceKind: String,
        sourceId: String,
    ): TimelinePayloadPresentationEntity?

    @Query(
        """
        SELECT asset.*
        FROM presentation_assets AS asset
        WHERE asset.assetId = :assetId
        LIMIT 1
        """,
    )
    suspend fun directTimelineAssetForReadback(assetId: String): PresentationAssetEntity?

    @Query(
        """
        SELECT * FROM presentation_asset_bindings
        WHERE ownerKind = :ownerKind
          AND ownerId = :ownerId
          AND role = :role
        LIMIT 1
        """,
    )
    /**
     * Looks up at most one binding per owner kind, owner id and role; null means the mutation has
     * nothing to compete with.
     */
    suspend fun directTimelineAssetBindingForWrite(
        ownerKind: String,
        ownerId: String,
        role: String,
    ): PresentationAssetBindingEntity?

    @Query(
        """
        DELETE FROM timeline_waveform_samples
        WHERE sourceKind = :sourceKind AND sourceId = :sourceId
        """,
    )
    /**
     * Returns the number of samples removed, which is 0 for a source with no waveform.
     */
    suspend fun deleteDirectTimelineWaveformRaw(
        sourceKind: String,
        sourceId: String,
    ): Int

    /**
     * Both lookups return null when no row matches; getByTxId returns one row even if several
     * share the txId.
     */
    @Query("SELECT * FROM messages WHERE id = :id LIMIT 1")
    suspend fun getById(id: Long): MessageEntity?

    @Query("SELECT * FROM messages WHERE txId = :txId LIMIT 1")
    suspend fun getByTxId(txId: String): MessageEntity?

    @Query(
        """
        SELECT id FROM messages
        WHERE conversationId = :conversationId
          AND (txId = :txId OR (:txId IS NULL AND txId IS NULL AND createdAtMillis = :createdAtMillis))
          AND senderAddress = :senderAddress
          AND direction = :direction
          AND payloadType = :payloadType
        ORDER BY id DESC
        LIMIT 1
        """
    )
    /**
     * With a txId, rows match on txId; with a null txId, they match on a null stored txId and the
     * exact createdAtMillis. Ties go to the highest id.
     */
    suspend fun resolveStoredDirectMessageId(
        conversationId: String,
        txId: String?,
        createdAtMillis: Long,
        senderAddress: String,
        direction: String?,
        payloadType: String,
    ): Long?

    /**
     * Recomputes the overview fields from a projection-only copy of the message
     * before writing the new payload.
     */
    suspend fun updatePayloadByTxId(
        txId: String,
        payload: String,
        payloadType: String,
    ): Int {
        // Direction is taken from the stored row so the preview is computed the same way, and
        // defaults to "inbound" when no row has this txId.
        val direction = getByTxId(txId)?.direction ?: "inbound"
        // Only the overview fields of this copy are used, so the placeholder conversation, sender
        // and zero timestamp never reach the database.
        val projected = MessageEntity(
            conversationId = "projection-only",
            senderAddress = "projection-only",
            payload = payload,
            payloadType = payloadType,
            direction = direction,
            txId = txId,
            createdAtMillis = 0L,
        ).withChatOverviewPresentation()
        return updatePayloadByTxIdRaw(
            txId = txId,
            payload = payload,
            payloadType = payloadType,
            projectionVersion = projected.overviewProjectionVersion,
            previewKind = projected.overviewPreviewKind,
            previewText = projected.overviewPreviewText,
            visible = projected.overviewVisible,
            unreadEligible = projected.overviewUnreadEligible,
        )
    }

    @Query(
        "SELECT txId FROM messages WHERE conversationId = :conversationId AND direction = 'outbound' AND createdAtMillis = :createdAtMillis AND txId IS NOT NULL LIMIT 1",
    )
    /**
     * These four lookups share one filter on conversation, outbound direction and exact
     * millisecond. Without ORDER BY, when several rows share that millisecond, any one of them may
     * be returned.
     */
    suspend fun outboundTxId(conversationId: String, createdAtMillis: Long): String?

    @Query(
        "SELECT senderAddress FROM messages WHERE conversationId = :conversationId AND direction = 'outbound' AND createdAtMillis = :createdAtMillis LIMIT 1",
    )
    suspend fun outboundSenderAddress(conversationId: String, createdAtMillis: Long): String?

    @Query(
        "SELECT payloadType FROM messages WHERE conversationId = :conversationId AND direction = 'outbound' AND createdAtMillis = :createdAtMillis LIMIT 1",
    )
    suspend fun outboundPayloadType(conversationId: String, createdAtMillis: Long): String?

    @Query(
        "SELECT EXISTS(SELECT 1 FROM messages WHERE conversationId = :conversationId AND direction = 'outbound' AND createdAtMillis = :createdAtMillis LIMIT 1)",
    )
    suspend fun hasOutboundMessage(conversationId: String, createdAtMillis: Long): Boolean

    /**
     * Counts every row of the conversation, including push placeholders.
     */
    @Query("SELECT COUNT(*) FROM messages WHERE conversationId = :conversationId")
    suspend fun countForConversation(conversationId: String): Int

    /**
     * Room re-emits the list whenever the messages table changes; id breaks ties between equal
     * timestamps.
     */
    @Query(
        """
        SELECT * FROM messages
        WHERE conversationId = :conversationId
        ORDER BY createdAtMillis ASC, id ASC
        """,
    )
    fun observeMessages(conversationId: String): Flow<List<MessageEntity>>

    /**
     * The inner query takes the newest limit rows and the outer query puts them back in ascending
     * order. With limit 2 and times 1, 2 and 3, the inner query yields 3 and 2 and the result is
     * 2, 3.
     */
    @Query(
        """
        SELECT * FROM (
            SELECT * FROM messages
            WHERE conversationId = :conversationId
            ORDER BY createdAtMillis DESC, id DESC
            LIMIT :limit
        )
        ORDER BY createdAtMillis ASC, id ASC
        """,
    )
    fun observeRecentMessages(conversationId: String, limit: Int): Flow<List<MessageEntity>>

    @Query(
        """
        SELECT * FROM (
            SELECT *
            FROM messages
            ORDER BY createdAtMillis DESC, id DESC
            LIMIT :limit
        )
        ORDER BY createdAtMillis ASC, id ASC
        """,
    )
    /**
     * Uses the same newest-then-reorder pattern across all conversations.
     */
    fun observeRecentMessagesAcrossConversations(limit: Int): Flow<List<MessageEntity>>

    @Query(
        """
        SELECT *
        FROM messages
        ORDER BY createdAtMillis DESC, id DESC
        LIMIT :limit
        """,
    )
    /**
     * Unlike the recent variants, this stays newest first.
     */
    fun observeArchiveMessagesAcrossConversations(limit: Int): Flow<List<MessageEntity>>

    @Query(
        """
        SELECT * FROM messages
        WHERE conversationId = :conversationId
          AND createdAtMillis = :createdAtMillis
        ORDER BY createdAtMillis DESC, id DESC
        LIMIT 1
        """,
    )
    /**
     * LIMIT 1 makes the list hold at most one row, the highest id at that exact millisecond.
     */
    suspend fun listAtConversationTime(conversationId: String, createdAtMillis: Long): List<MessageEntity>

    @Query(
        """
        SELECT * FROM (
            SELECT *
            FROM messages
            ORDER BY createdAtMillis DESC, id DESC
            LIMIT :limit
        )
        ORDER BY createdAtMillis ASC, id ASC
        """,
    )
    /**
     * One-shot version of observeRecentMessagesAcrossConversations with the same ordering.
     */
    suspend fun listRecentMessagesAcrossConversations(limit: Int): List<MessageEntity>

    /**
     * A message counts as unread when read_markers has no row for its conversation and message id.
     */
    @Query(
        """
        SELECT *
        FROM messages
        WHERE direction = 'inbound'
          AND payloadType = 'user'
          AND NOT EXISTS (SELECT 1 FROM read_markers AS r WHERE r.conversationId = messages.conversationId AND r.messageId = messages.id)
        ORDER BY createdAtMillis ASC
        """,
    )
    suspend fun listUnreadInboundUserMessages(): List<MessageEntity>

    @Query(
        """
        SELECT *
        FROM messages
        WHERE id IN (:messageIds)
          AND direction = 'inbound'
          AND payloadType = 'user'
          AND NOT EXISTS (SELECT 1 FROM read_markers AS r WHERE r.conversationId = messages.conversationId AND r.messageId = messages.id)
        ORDER BY createdAtMillis ASC
        """,
    )
    /**
     * Applies the unread filter only to the given ids; ids of outbound, non-user or already marked
     * rows are dropped.
     */
    suspend fun listUnreadInboundMessagesByIds(messageIds: List<Long>): List<MessageEntity>

    @Query(
        """
        SELECT *
        FROM messages
        WHERE conversationId IN (:conversationIds)
          AND direction = 'inbound'
          AND payloadType = 'user'
        ORDER BY createdAtMillis ASC
        """,
    )
    /**
     * No read_markers check is applied here, so every inbound user message of the listed
     * conversations is returned; the observe variant below emits the same rows as a Flow.
     */
    suspend fun listUnreadInboundDirectChatCandidates(
        conversationIds: List<String>,
    ): List<MessageEntity>

    @Query(
        """
        SELECT *
        FROM messages
        WHERE conversationId IN (:conversationIds)
          AND direction = 'inbound'
          AND payloadType = 'user'
        ORDER BY createdAtMillis ASC
        """,
    )
    fun observeUnreadInboundDirectChatCandidates(
        conversationIds: List<String>,
    ): Flow<List<MessageEntity>>

    /**
     * MAX over no rows yields NULL, so both methods return null for a conversation without
     * matching messages.
     */
    @Query("SELECT MAX(createdAtMillis) FROM messages WHERE conversationId = :conversationId")
    suspend fun maxCreatedAtMillisForConversation(conversationId: String): Long?

    @Query(
        """
        SELECT MAX(createdAtMillis)
        FROM messages
        WHERE conversationId = :conversationId
          AND direction = 'inbound'
          AND payloadType = 'user'
        """,
    )
    suspend fun maxInboundUserMessageAtMillisForConversation(conversationId: String): Long?

    @Query(
        """
        SELECT *
        FROM messages
        WHERE overviewProjectionVersion < :projectionVersion
        ORDER BY id ASC
        LIMIT :limit
        """,
    )
    /**
     * Selects rows whose overviewProjectionVersion is below the given version, 3 by default,
     * oldest id first so batches advance in a stable order.
     */
    suspend fun listLegacyOverviewRows(
        projectionVersion: Int = 3,
        limit: Int,
    ): List<MessageEntity>

    /** Rewrites one batch of legacy overview rows and returns the batch size. */
    suspend fun backfillLegacyOverviewBatch(limit: Int): Int {
        // Each row goes back through upsert, which recomputes its overview fields and refreshes
        // its timeline projection.
        val rows = listLegacyOverviewRows(limit = limit)
        rows.forEach { row -> upsert(row) }
        // Returns the number of rows read, not the number whose version changed.
        return rows.size
    }

    /** True when any row is still below the projection version that listLegacyOverviewRows uses. */
    @Query("SELECT EXISTS(SELECT 1 FROM messages WHERE overviewProjectionVersion < :projectionVersion)")
    suspend fun hasLegacyOverviewRows(projectionVersion: Int = 3): Boolean

    /**
     * One row per given conversation that has messages, with the createdAtMillis of its newest one.
     */
    @Query(
        """
        SELECT conversationId, MAX(createdAtMillis) AS lastActivityAtMillis
        FROM messages
        WHERE conversationId IN (:conversationIds)
        GROUP BY conversationId
        """,
    )
    /**
     * Conversations without messages produce no row.
     */
    suspend fun maxCreatedAtMillisForConversations(
        conversationIds: List<String>,
    ): List<ConversationStableActivity>

    /**
     * Only rows whose payload is still in the outbox with one of the given statuses qualify. An empty status list
     * matches nothing.
     */
    @Query(
        """
        SELECT *
        FROM messages
        WHERE conversationId = :conversationId
          AND direction = 'outbound'
          AND payloadType IN ('receipt', 'reaction')
          AND createdAtMillis > :createdAfterMillis
          AND txId IS NULL
          AND EXISTS (SELECT 1 FROM outbox_messages AS o WHERE o.conversationId = messages.conversationId
                      AND o.payload = messages.payload AND o.status IN (:outboxStatuses))
        ORDER BY createdAtMillis ASC, id ASC
        LIMIT :limit
        """,
    )
    /**
     * Matches the outbox by payload equality within the conversation, and keeps only rows strictly
     * after createdAfterMillis, oldest first.
     */
    suspend fun pendingOutboundWithoutTxForReceiptAdoption(
        conversationId: String,
        createdAfterMillis: Long,
        outboxStatuses: List<String>,
        limit: Int,
    ): List<MessageEntity>

    /**
     * Finds a conversation with pending outbound receipts or reactions that has
     * a peer with the given address.
     */
    @Query(
        """
        SELECT messages.conversationId AS conversationId,
            conversations.peerAddress AS peerAddress,
            COUNT(*) AS pendingCount
        FROM messages
        JOIN conversations ON conversations.id = messages.conversationId
        WHERE messages.direction = 'outbound'
          AND messages.payloadType IN ('receipt', 'reaction')
          AND messages.createdAtMillis > :createdAfterMillis
          AND lower(conversations.peerAddress) = lower(:peerAddress)
        GROUP BY messages.conversationId
        ORDER BY messages.conversationId ASC
        LIMIT 1
        """,
    )
    /**
     * The peer address is compared without case. pendingCount counts every outbound receipt and
     * reaction after the cutoff whatever its txId, and the lowest conversationId wins when several
     * match.
     */
    suspend fun pendingOutboundReceiptPeer(
        createdAfterMillis: Long,
        peerAddress: String,
    ): PendingOutboundReceiptPeer?

    @Query(
        """
        SELECT messages.conversationId AS conversationId,
            conversations.peerAddress AS peerAddress,
            COUNT(*) AS pendingCount
        FROM messages
        JOIN conversations ON conversations.id = messages.conversationId
        WHERE messages.direction = 'outbound'
          AND messages.payloadType IN ('receipt', 'reaction')
          AND messages.createdAtMillis > :createdAfterMillis
        GROUP BY messages.conversationId
        ORDER BY messages.conversationId ASC
        LIMIT :limit
        """,
    )
    /**
     * Uses the same grouping as pendingOutboundReceiptPeer without the address filter, returning
     * up to limit conversations.
     */
    suspend fun pendingOutboundReceiptPeers(
        createdAfterMillis: Long,
        limit: Int,
    ): List<PendingOutboundReceiptPeer>

    /**
     * Rows whose txId is null or only whitespace are filled in; rows that already carry a txId are
     * never overwritten, and 0 is returned when none qualify.
     */
    @Query(
        """
        UPDATE messages
        SET txId = :txId
        WHERE conversationId = :conversationId
          AND direction = 'outbound'
          AND payloadType IN ('receipt', 'reaction')
          AND createdAtMillis = :createdAtMillis
          AND (txId IS NULL OR TRIM(txId) = '')
        """
    )
    suspend fun attachOutboundTxId(
        conversationId: String,
        createdAtMillis: Long,
        txId: String,
    ): Int

    /**
     * Any other locally tracked outbound row at that millisecond (a text, payment or handshake)
     * with no txId, or a blank one, gets the txId. The count of rows changed is returned.
     */
    @Query(
        """
        UPDATE messages
        SET txId = :txId
        WHERE conversationId = :conversationId
          AND direction = 'outbound'
          AND createdAtMillis = :createdAtMillis
          AND (txId IS NULL OR TRIM(txId) = '')
        """
    )
    /**
     * Because rows that already have a txId are skipped, calling this after attachOutboundTxId
     * leaves the rows that call set unchanged.
     */
    suspend fun attachLocalOutboundTxId(
        conversationId: String,
        createdAtMillis: Long,
        txId: String,
    ): Int

    /**
     * Hides every row with this txId from the overview but keeps the rows themselves.
     */
    @Query("UPDATE messages SET overviewVisible = 0 WHERE txId = :txId")
    suspend fun hideByTxId(txId: String): Int

    /**
     * Removes every row with this txId in any conversation.
     */
    @Query("DELETE FROM messages WHERE txId = :txId")
    suspend fun deleteByTxId(txId: String): Int

    /**
     * Deletes the placeholder row of an outbound transaction, but only when
     * another row with the same txId in the conversation carries a real payload.
     */
    @Query(
        """
        DELETE FROM messages
        WHERE conversationId = :conversationId AND txId = :txId
          AND payload = 'outgoing' AND payloadType = 'user'
          AND (SELECT COUNT(*) FROM messages
               WHERE conversationId = :conversationId AND txId = :txId) > 1
          AND EXISTS (
            SELECT 1 FROM messages
            WHERE conversationId = :conversationId AND txId = :txId
              AND payload = 'outgoing' AND payloadType = 'user'
          )
          AND EXISTS (
            SELECT 1 FROM messages
            WHERE conversationId = :conversationId AND txId = :txId
              AND payloadType = 'user'
              AND (
                payload != 'outgoing' AND payload NOT LIKE '{%'
              )
          )
        """,
    )
    /**
     * A row counts as a real payload when it is neither 'outgoing' nor starts with '{'. Rows
     * 'outgoing' and 'hello' leave 1 deleted; rows 'outgoing' and a '{...}' payload leave both in
     * place.
     */
    suspend fun deleteOutboundIndexerConfirmationPlaceholder(
        conversationId: String,
        txId: String,
    ): Int

    /**
     * Rows with a NULL txId are never deleted here. A row survives while its payload is still in
     * the outbox of its conversation.
     */
    @Query("""
        DELETE FROM messages
        WHERE direction = 'outbound'
          AND createdAtMillis <= :beforeMillis
          AND payloadType = 'user'
          AND txId IS NOT NULL
          AND NOT EXISTS (SELECT 1 FROM outbox_messages AS o
                          WHERE o.conversationId = messages.conversationId AND o.payload = messages.payload)
    """)
    /**
     * The cutoff is inclusive, and rows are kept while the outbox still holds their payload.
     */
    suspend fun deleteStaleOutboundMessagesWithoutOutbox(beforeMillis: Long): Int

    /**
     * Only outbound user rows with no txId are deleted.
     */
    @Query("""
        DELETE FROM messages
        WHERE conversationId = :conversationId
          AND direction = 'outbound'
          AND payloadType = 'user'
          AND txId IS NULL
    """)
    /**
     * Rows whose txId is an empty string are not NULL, so they are kept.
     */
    suspend fun deleteUnsentOutboundMessagesForConversation(conversationId: String): Int

    /**
     * Returns the number of rows deleted; 0 on an empty table.
     */
    @Query("DELETE FROM messages")
    suspend fun clearAll(): Int

    @Query("DELETE FROM messages WHERE id = :id")
    suspend fun deleteById(id: Long): Int

    /**
     * Deletes at most 100 of the oldest inbound push placeholders per call.
     */
    @Query(
        """
        DELETE FROM messages
        WHERE id IN (
            SELECT id FROM messages
            WHERE direction = 'inbound'
              AND payloadType = 'push_placeholder'
              AND createdAtMillis < :oldestAllowedMillis
            ORDER BY createdAtMillis ASC, id ASC
            LIMIT 100
        )
        """,
    )
    /**
     * The cutoff is exclusive. Callers can repeat the call until it returns fewer than 100 to
     * clear older backlogs.
     */
    suspend fun deletePushPlaceholdersBefore(oldestAllowedMillis: Long): Int

    @Query(
        """
        SELECT COUNT(*) FROM messages
        WHERE conversationId = :conversationId
          AND payloadType != 'push_placeholder'
        """,
    )
    /**
     * Push placeholders are left out, so a conversation holding only placeholders counts 0.
     */
    suspend fun countEstablishedMessagesForConversation(conversationId: String): Int

    @Query(
        """
        SELECT COUNT(*) FROM messages
        WHERE conversationId = :conversationId
          AND payloadType != 'push_placeholder'
        """,
    )
    /**
     * Uses the same filter as countEstablishedMessagesForConversation, so both return the same
     * count.
     */
    suspend fun countNonPushForConversation(conversationId: String): Int
}
