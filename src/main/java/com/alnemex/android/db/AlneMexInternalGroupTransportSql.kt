/*
 * Reassigns user-visible data from conversations whose ids are "group_transport_" plus 24
 * lowercase hex characters to matching "peer_" conversations, all inside one transaction. repair
 * runs fixed steps: build a temp inventory of transport and canonical id pairs, create any missing
 * canonical conversations, snapshot the visible messages, fast messages and outbox rows to move,
 * then rewrite conversationId or scopeId in each dependent table from those snapshots. The
 * snapshots are taken before any update because the updates change the conversationId used to find
 * the rows. Timeline triggers are dropped first, installTriggers runs after the moves, and the
 * temp tables are dropped at the end.
 */
package com.alnemex.android.db

import androidx.sqlite.db.SupportSQLiteDatabase

internal object AlneMexInternalGroupTransportSql {
    private const val PREFIX = "group_transport_"
    /**
     * transportId is the primary key, so each transport conversation appears at most once and
     * every later join yields one canonical id per transport.
     */
    private const val RAW_INVENTORY = """
CREATE TEMP TABLE alnemex_group_transport_repair (
  transportId TEXT NOT NULL PRIMARY KEY,
  canonicalId TEXT NOT NULL,
  peerAddress TEXT NOT NULL
)
"""

    // Moves user-visible rows from internal group transport conversations to their canonical peer conversations.
    fun repair(db: SupportSQLiteDatabase) {
        // When a caller already holds a transaction, repair neither begins nor commits it, and a
        // thrown exception leaves the partial changes to the caller's own rollback.
        val outermostTransaction = !db.inTransaction()
        if (outermostTransaction) db.beginTransaction()
        try {
            // These triggers are dropped before any row moves, so the four update triggers do not
            // fire on the bulk updates below.
            dropScopeInvalidationTriggers(db)
            createRepairInventory(db)
            ensureCanonicalConversations(db)
            captureUserVisibleRows(db)
            repairReadAndReceiptOwnership(db)
            repairSourceOwnership(db)
            repairTimelineScopeOwnership(db)
            refreshConversationActivity(db)
            removeTechnicalOverviewRows(db)
            dropRepairInventory(db)
            // This is called only after all moves and after the inventory has been dropped.
            AlneMexTimelineProjectionSql.installTriggers(db)
            if (outermostTransaction) db.setTransactionSuccessful()
        } finally {
            // If any step threw, endTransaction runs without setTransactionSuccessful, so the
            // outermost transaction rolls back every step.
            if (outermostTransaction) db.endTransaction()
        }
    }

    private fun dropScopeInvalidationTriggers(db: SupportSQLiteDatabase) {
        listOf(
            "alnemex_timeline_direct_update",
            "alnemex_timeline_fast_update",
            "alnemex_timeline_fast_attachment_update",
            "alnemex_timeline_outbox_update"
        ).forEach { db.execSQL("DROP TRIGGER IF EXISTS `$it`") }
    }

    private fun createRepairInventory(db: SupportSQLiteDatabase) {
        // This removes a leftover inventory on this connection, because the CREATE below has no IF
        // NOT EXISTS and would otherwise fail.
        db.execSQL("DROP TABLE IF EXISTS temp.alnemex_group_transport_repair")
        db.execSQL(RAW_INVENTORY.trimIndent())
        // Example: "group_transport_" followed by 24 hex characters has length 16 + 24 = 40 and
        // maps to "peer_" plus the same 24 characters. The NOT GLOB rejects any suffix with a
        // character outside 0-9 and a-f, so uppercase hex is skipped.
        db.execSQL(
            """
INSERT INTO alnemex_group_transport_repair (transportId, canonicalId, peerAddress)
SELECT id,
       'peer_' ||
         substr(id, length('$PREFIX') + 1),
       peerAddress
FROM conversations
WHERE substr(id, 1, length('$PREFIX')) =
        '$PREFIX'
  AND length(id) =
        length('$PREFIX') +
        24
  AND substr(
        id,
        length('$PREFIX') + 1
      ) NOT GLOB '*[^0-9a-f]*'
""".trimIndent()
        )
    }

    private fun ensureCanonicalConversations(db: SupportSQLiteDatabase) {
        // INSERT OR IGNORE leaves an existing canonical row and its alias unchanged. A new
        // canonical row copies the transport's timestamps, and it is created only when the
        // transport has at least one overview-visible message or fast message.
        db.execSQL(
            """
INSERT OR IGNORE INTO conversations (
  id, peerAddress, alias, createdAtMillis, lastMessageAtMillis
)
SELECT repair.canonicalId,
       repair.peerAddress,
       NULL,
       transport.createdAtMillis,
       transport.lastMessageAtMillis
FROM alnemex_group_transport_repair AS repair
JOIN conversations AS transport ON transport.id = repair.transportId
WHERE EXISTS (
  SELECT 1 FROM messages AS message
  WHERE message.conversationId = repair.transportId
    AND message.overviewVisible = 1
) OR EXISTS (
  SELECT 1 FROM fast_messages AS fast
  WHERE fast.conversationId = repair.transportId
    AND fast.overviewVisible = 1
)
""".trimIndent()
        )
    }

    private fun captureUserVisibleRows(db: SupportSQLiteDatabase) {
        // These tables are cleared first, so a leftover snapshot from an earlier run on this
        // connection does not block the CREATE TEMP TABLE statements.
        listOf(
            "alnemex_group_transport_visible_messages",
            "alnemex_group_transport_visible_fast",
            "alnemex_group_transport_visible_outbox"
        ).forEach { db.execSQL("DROP TABLE IF EXISTS temp.$it") }

        // Only rows whose canonical conversation has the same peer address, compared trimmed and
        // case-insensitive, are captured. If a canonical conversation already exists for another
        // peer, the transport rows stay where they are.
        db.execSQL(
            """
CREATE TEMP TABLE alnemex_group_transport_visible_messages AS
SELECT message.id AS messageId,
       message.txId AS txId,
       repair.transportId AS transportId,
       repair.canonicalId AS canonicalId
FROM messages AS message
JOIN alnemex_group_transport_repair AS repair
  ON repair.transportId = message.conversationId
JOIN conversations AS canonical
  ON canonical.id = repair.canonicalId
 AND lower(trim(canonical.peerAddress)) = lower(trim(repair.peerAddress))
WHERE message.overviewVisible = 1
""".trimIndent()
        )
        // The unique index makes this step throw and abort the repair if a message id is captured
        // twice.
        db.execSQL("CREATE UNIQUE INDEX temp.alnemex_group_transport_visible_messages_id ON alnemex_group_transport_visible_messages(messageId)")

        db.execSQL(
            """
CREATE TEMP TABLE alnemex_group_transport_visible_fast AS
SELECT fast.fastMessageId AS fastMessageId,
       repair.transportId AS transportId,
       repair.canonicalId AS canonicalId
FROM fast_messages AS fast
JOIN alnemex_group_transport_repair AS repair
  ON repair.transportId = fast.conversationId
JOIN conversations AS canonical
  ON canonical.id = repair.canonicalId
 AND lower(trim(canonical.peerAddress)) = lower(trim(repair.peerAddress))
WHERE fast.overviewVisible = 1
""".trimIndent()
        )
        db.execSQL("CREATE UNIQUE INDEX temp.alnemex_group_transport_visible_fast_id ON alnemex_group_transport_visible_fast(fastMessageId)")

        // An outbox row is moved only when all of these hold: it belongs to the same transport as
        // a moved outbound message with a null or blank txId and the same createdAtMillis; its own
        // peer address matches the canonical one; its payload type is not the contextual control
        // type; and no invite dispatch references it. DISTINCT collapses the duplicates that
        // appear when several moved messages share that timestamp.
        db.execSQL(
            """
CREATE TEMP TABLE alnemex_group_transport_visible_outbox AS
SELECT DISTINCT outbox.id AS outboxId,
       moved.transportId AS transportId,
       moved.canonicalId AS canonicalId
FROM outbox_messages AS outbox
JOIN alnemex_group_transport_visible_messages AS moved
  ON moved.transportId = outbox.conversationId
JOIN messages AS message
  ON message.id = moved.messageId
 AND message.createdAtMillis = outbox.createdAtMillis
JOIN conversations AS canonical
  ON canonical.id = moved.canonicalId
 AND lower(trim(canonical.peerAddress)) = lower(trim(outbox.peerAddress))
WHERE lower(trim(message.direction)) = 'outbound'
  AND (message.txId IS NULL OR trim(message.txId) = '')
  AND lower(trim(outbox.payloadType)) != 'kasia/contextual-control-v1'
  AND NOT EXISTS (
    SELECT 1 FROM contact_invite_chain_dispatches AS invite_dispatch
    WHERE invite_dispatch.outboxId = outbox.id
  )
""".trimIndent()
        )
        db.execSQL("CREATE UNIQUE INDEX temp.alnemex_group_transport_visible_outbox_id ON alnemex_group_transport_visible_outbox(outboxId)")
    }

    private fun repairReadAndReceiptOwnership(db: SupportSQLiteDatabase) {
        // Markers are copied to the canonical id, and then every original marker for a moved
        // message is deleted. A copy that conflicts with an existing canonical marker is ignored,
        // so the existing marker is kept.
        db.execSQL(
            """
INSERT OR IGNORE INTO read_markers (conversationId, messageId, readAtMillis)
SELECT moved.canonicalId, marker.messageId, marker.readAtMillis
FROM read_markers AS marker
JOIN alnemex_group_transport_visible_messages AS moved
  ON moved.transportId = marker.conversationId
 AND moved.messageId = marker.messageId
""".trimIndent()
        )
        db.execSQL(
            """
DELETE FROM read_markers
WHERE EXISTS (
  SELECT 1 FROM alnemex_group_transport_visible_messages AS moved
  WHERE moved.transportId = read_markers.conversationId
    AND moved.messageId = read_markers.messageId
)
""".trimIndent()
        )
        // Receipts are matched to moved messages by txId, trimmed and case-insensitive. Messages
        // with a NULL txId never match, because the comparison yields NULL. The WHERE clause
        // limits the update to receipts still in the transport, and LIMIT 1 keeps the SET subquery
        // to a single value.
        db.execSQL(
            """
UPDATE message_receipts
SET conversationId = (
  SELECT moved.canonicalId
  FROM alnemex_group_transport_visible_messages AS moved
  WHERE lower(trim(moved.txId)) = lower(trim(message_receipts.targetTxId))
  LIMIT 1
)
WHERE EXISTS (
  SELECT 1 FROM alnemex_group_transport_visible_messages AS moved
  WHERE moved.transportId = message_receipts.conversationId
    AND lower(trim(moved.txId)) = lower(trim(message_receipts.targetTxId))
)
""".trimIndent()
        )
    }

    private fun repairSourceOwnership(db: SupportSQLiteDatabase) {
        // Each update's WHERE clause restricts it to snapshotted ids, so the SET subquery always
        // finds a row and never writes NULL. Because the snapshots were taken beforehand, the
        // order of these four updates does not change which rows are selected.
        db.execSQL(
            """
UPDATE outbox_messages
SET conversationId = (
  SELECT moved.canonicalId
  FROM alnemex_group_transport_visible_outbox AS moved
  WHERE moved.outboxId = outbox_messages.id
)
WHERE id IN (SELECT outboxId FROM alnemex_group_transport_visible_outbox)
""".trimIndent()
        )
        // Attachments follow their fast message by fastMessageId, using the fast-message snapshot.
        db.execSQL(
            """
UPDATE fast_attachments
SET conversationId = (
  SELECT moved.canonicalId
  FROM alnemex_group_transport_visible_fast AS moved
  WHERE moved.fastMessageId = fast_attachments.fastMessageId
)
WHERE fastMessageId IN (
  SELECT fastMessageId FROM alnemex_group_transport_visible_fast
)
""".trimIndent()
        )
        db.execSQL(
            """
UPDATE messages
SET conversationId = (
  SELECT moved.canonicalId
  FROM alnemex_group_transport_visible_messages AS moved
  WHERE moved.messageId = messages.id
)
WHERE id IN (SELECT messageId FROM alnemex_group_transport_visible_messages)
""".trimIndent()
        )
        db.execSQL(
            """
UPDATE fast_messages
SET conversationId = (
  SELECT moved.canonicalId
  FROM alnemex_group_transport_visible_fast AS moved
  WHERE moved.fastMessageId = fast_messages.fastMessageId
)
WHERE fastMessageId IN (
  SELECT fastMessageId FROM alnemex_group_transport_visible_fast
)
""".trimIndent()
        )
    }

    private fun repairTimelineScopeOwnership(db: SupportSQLiteDatabase) {
        // sourceId holds text. Outbox and direct ids are integers compared through CAST, so outbox
        // id 42 matches sourceId '42'. Fast ids are compared as stored.
        db.execSQL(
            """
UPDATE timeline_payload_presentations
SET scopeId = (
  SELECT moved.canonicalId
  FROM alnemex_group_transport_visible_outbox AS moved
  WHERE CAST(moved.outboxId AS TEXT) = timeline_payload_presentations.sourceId
)
WHERE sourceKind = 'outbox'
  AND CAST(sourceId AS INTEGER) IN (
    SELECT outboxId FROM alnemex_group_transport_visible_outbox
  )
""".trimIndent()
        )
        db.execSQL(
            """
UPDATE timeline_payload_presentations
SET scopeId = (
  SELECT moved.canonicalId
  FROM alnemex_group_transport_visible_messages AS moved
  WHERE CAST(moved.messageId AS TEXT) = timeline_payload_presentations.sourceId
)
WHERE sourceKind = 'direct'
  AND CAST(sourceId AS INTEGER) IN (
    SELECT messageId FROM alnemex_group_transport_visible_messages
  )
""".trimIndent()
        )
        db.execSQL(
            """
UPDATE timeline_payload_presentations
SET scopeId = (
  SELECT moved.canonicalId
  FROM alnemex_group_transport_visible_fast AS moved
  WHERE moved.fastMessageId = timeline_payload_presentations.sourceId
)
WHERE sourceKind = 'fast'
  AND sourceId IN (
    SELECT fastMessageId FROM alnemex_group_transport_visible_fast
  )
""".trimIndent()
        )
    }

    private fun refreshConversationActivity(db: SupportSQLiteDatabase) {
        // lastMessageAtMillis only grows. It becomes the largest of createdAtMillis, its current
        // value (or createdAtMillis if NULL), and the newest visible message or fast message.
        // Example: created 100, last NULL, visible messages at 150 and 300 give 300. Every
        // canonical id in the inventory is refreshed, including ones that already existed.
        db.execSQL(
            """
UPDATE conversations
SET lastMessageAtMillis = MAX(
  createdAtMillis,
  COALESCE(lastMessageAtMillis, createdAtMillis),
  COALESCE((
    SELECT MAX(activityAtMillis)
    FROM (
      SELECT createdAtMillis AS activityAtMillis FROM messages
      WHERE conversationId = conversations.id AND overviewVisible = 1
      UNION ALL
      SELECT createdAtMillis FROM fast_messages
      WHERE conversationId = conversations.id AND overviewVisible = 1
    )
  ), createdAtMillis)
)
WHERE id IN (
  SELECT canonicalId FROM alnemex_group_transport_repair
)
""".trimIndent()
        )
    }

    private fun removeTechnicalOverviewRows(db: SupportSQLiteDatabase) {
        // This matches any direct overview row whose trimmed id starts with the prefix, which is
        // wider than the inventory's hex rule. The transport conversation rows themselves are not
        // deleted.
        db.execSQL(
            """
DELETE FROM chat_overview_rows
WHERE chatKind = 'direct'
  AND substr(
        trim(conversationId),
        1,
        length('$PREFIX')
      ) = '$PREFIX'
""".trimIndent()
        )
    }

    private fun dropRepairInventory(db: SupportSQLiteDatabase) {
        // This must run after every step that reads the snapshots or the inventory.
        listOf(
            "alnemex_group_transport_visible_outbox",
            "alnemex_group_transport_visible_fast",
            "alnemex_group_transport_visible_messages",
            "alnemex_group_transport_repair"
        ).forEach { db.execSQL("DROP TABLE IF EXISTS temp.$it") }
    }
}
