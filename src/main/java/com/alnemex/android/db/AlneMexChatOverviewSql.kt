package com.alnemex.android.db

import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Keeps chat_overview_rows in step with the chat tables: triggers refresh a chat's preview, last
 * activity and unread count whenever one of its messages or its conversation changes, and the
 * repair adds rows missing for a conversation or group and refreshes stale ones.
 */
internal object AlneMexChatOverviewSql {
    // Scalar subquery for one column of the chat's latest visible message; %s is that column.
    private const val directPreview = """
        SELECT value FROM (
            SELECT %s AS value, createdAtMillis AS at
            FROM messages WHERE conversationId = chat_overview_rows.conversationId AND overviewVisible = 1
            UNION ALL
            SELECT %f, createdAtMillis
            FROM fast_messages WHERE conversationId = chat_overview_rows.conversationId AND overviewVisible = 1
        ) ORDER BY at DESC LIMIT 1"""

    private const val groupPreview = """
        SELECT %s FROM group_messages
        WHERE groupId = chat_overview_rows.groupId AND overviewVisible = 1
        ORDER BY createdAtMillis DESC, id DESC LIMIT 1"""

    private const val directUnread = """
        (SELECT COUNT(*) FROM messages AS m
         WHERE m.conversationId = chat_overview_rows.conversationId AND m.direction = 'inbound'
           AND m.overviewUnreadEligible = 1
           AND NOT EXISTS (SELECT 1 FROM read_markers AS r
                           WHERE r.conversationId = m.conversationId AND r.messageId = m.id))
        + (SELECT COUNT(*) FROM fast_messages AS f
           WHERE f.conversationId = chat_overview_rows.conversationId AND f.direction = 'inbound'
             AND f.overviewUnreadEligible = 1 AND f.readAtMillis IS NULL)"""

    private const val groupUnread = """
        (SELECT COUNT(*) FROM group_messages AS g
         WHERE g.groupId = chat_overview_rows.groupId AND g.direction = 'inbound'
           AND g.overviewUnreadEligible = 1
           AND g.createdAtMillis > COALESCE((SELECT messageCreatedAtMillis FROM group_chat_read_cursors
                                             WHERE groupId = g.groupId), 0))"""

    private fun refreshSql(preview: String, transport: String, unread: String, fallbackActivity: String, where: String): String {
        fun latest(column: String, fastColumn: String = column) =
            "(" + preview.replace("%s", column).replace("%f", fastColumn) + ")"
        return """
        UPDATE chat_overview_rows SET
            previewKind = COALESCE(${latest("overviewPreviewKind")}, CASE WHEN groupPendingInvite = 1 THEN 'pending_invite' ELSE 'none' END),
            previewText = ${latest("overviewPreviewText")},
            previewOutbound = COALESCE(${latest("direction = 'outbound'")}, 0),
            previewTransport = ${latest("'$transport'", "'fast'")},
            lastActivityAtMillis = MAX(COALESCE(${latest("createdAtMillis")}, 0), $fallbackActivity),
            unreadInboundCount = $unread,
            projectionVersion = $ChatOverviewProjectionVersion
        WHERE $where"""
    }

    private fun refreshDirect(where: String) =
        refreshSql(directPreview, "chain", directUnread, "COALESCE(conversationCreatedAtMillis, 0)", "chatKind = 'direct' AND $where")

    private fun refreshGroup(where: String) =
        refreshSql(groupPreview, "group", groupUnread, "COALESCE(groupUpdatedAtMillis, 0)", "chatKind = 'group' AND $where")

    private const val insertDirectRow = """
        INSERT OR IGNORE INTO chat_overview_rows (
            chatKey, chatKind, conversationId, peerAddress, conversationAlias,
            conversationCreatedAtMillis, contactAlias, contactDisplayName, contactKnsDomain,
            groupPendingInvite, previewKind, previewOutbound, lastActivityAtMillis,
            unreadInboundCount, visible, projectionVersion)
        SELECT 'direct:' || c.id, 'direct', c.id, c.peerAddress, c.alias, c.createdAtMillis,
               contact.alias, contact.displayName, contact.knsDomain,
               0, 'none', 0, COALESCE(c.lastMessageAtMillis, c.createdAtMillis), 0, 1, 0
        FROM conversations AS c
        LEFT JOIN contacts AS contact ON lower(trim(contact.address)) = lower(trim(c.peerAddress))"""

    private const val insertGroupRow = """
        INSERT OR IGNORE INTO chat_overview_rows (
            chatKey, chatKind, groupId, groupName, groupCreatedBy, groupCreatedAtMillis,
            groupPendingInvite, groupPendingInviteFromAddress, groupUpdatedAtMillis, previewKind,
            previewOutbound, lastActivityAtMillis, unreadInboundCount, visible, projectionVersion)
        SELECT 'group:' || g.groupId, 'group', g.groupId, g.name, g.createdBy, g.createdAtMillis,
               g.pendingInvite, g.pendingInviteFromAddress, g.updatedAtMillis,
               CASE WHEN g.pendingInvite = 1 THEN 'pending_invite' ELSE 'none' END,
               0, g.updatedAtMillis, 0, CASE WHEN g.isArchived = 0 THEN 1 ELSE 0 END, 0
        FROM group_conversations AS g"""

    private const val missingDirect =
        "NOT EXISTS (SELECT 1 FROM chat_overview_rows AS o WHERE o.conversationId = c.id)"

    private const val missingGroup =
        "NOT EXISTS (SELECT 1 FROM chat_overview_rows AS o WHERE o.groupId = g.groupId)"

    private fun messageTriggers(table: String, keyColumn: String, refresh: (String) -> String): List<String> {
        val where = if (keyColumn == "groupId") "groupId = %s.groupId" else "conversationId = %s.conversationId"
        return listOf("INSERT" to "NEW", "UPDATE" to "NEW", "DELETE" to "OLD").map { (event, row) ->
            "CREATE TRIGGER IF NOT EXISTS chat_overview_${table}_${event.lowercase()} AFTER $event ON $table " +
                "BEGIN ${refresh(where.format(row))}; END"
        }
    }

    private val triggers: List<String> by lazy {
        messageTriggers("messages", "conversationId", ::refreshDirect) +
            messageTriggers("fast_messages", "conversationId", ::refreshDirect) +
            messageTriggers("read_markers", "conversationId", ::refreshDirect) +
            messageTriggers("group_messages", "groupId", ::refreshGroup) +
            messageTriggers("group_chat_read_cursors", "groupId", ::refreshGroup) +
            listOf(
                "CREATE TRIGGER IF NOT EXISTS chat_overview_conversations_insert AFTER INSERT ON conversations " +
                    "BEGIN $insertDirectRow WHERE c.id = NEW.id; END",
                "CREATE TRIGGER IF NOT EXISTS chat_overview_conversations_delete AFTER DELETE ON conversations " +
                    "BEGIN DELETE FROM chat_overview_rows WHERE conversationId = OLD.id; END",
                "CREATE TRIGGER IF NOT EXISTS chat_overview_group_conversations_insert AFTER INSERT ON group_conversations " +
                    "BEGIN $insertGroupRow WHERE g.groupId = NEW.groupId; END",
                "CREATE TRIGGER IF NOT EXISTS chat_overview_group_conversations_update AFTER UPDATE ON group_conversations " +
                    "BEGIN UPDATE chat_overview_rows SET groupName = NEW.name, groupPendingInvite = NEW.pendingInvite, " +
                    "groupPendingInviteFromAddress = NEW.pendingInviteFromAddress, groupUpdatedAtMillis = NEW.updatedAtMillis, " +
                    "visible = CASE WHEN NEW.isArchived = 0 THEN 1 ELSE 0 END WHERE groupId = NEW.groupId; " +
                    "${refreshGroup("groupId = NEW.groupId")}; END",
                "CREATE TRIGGER IF NOT EXISTS chat_overview_group_conversations_delete AFTER DELETE ON group_conversations " +
                    "BEGIN DELETE FROM chat_overview_rows WHERE groupId = OLD.groupId; END",
            )
    }

    /** Safe to repeat: every trigger is created only if it does not exist yet. */
    fun installTriggers(db: SupportSQLiteDatabase) {
        triggers.forEach(db::execSQL)
    }

    /**
     * Adds up to batchSize missing direct and group rows, then refreshes up to batchSize rows
     * written under an older projection version.
     */
    fun repairMissingOrStaleRows(database: SupportSQLiteDatabase, batchSize: Int): AlneMexChatOverviewRepairReport {
        val limit = batchSize.coerceAtLeast(1)
        var repaired = 0
        repaired += database.compileStatement("$insertDirectRow WHERE $missingDirect ORDER BY c.id LIMIT ?")
            .apply { bindLong(1, limit.toLong()) }.executeUpdateDelete()
        repaired += database.compileStatement("$insertGroupRow WHERE $missingGroup ORDER BY g.groupId LIMIT ?")
            .apply { bindLong(1, limit.toLong()) }.executeUpdateDelete()
        val staleKeys = "chatKey IN (SELECT chatKey FROM chat_overview_rows WHERE projectionVersion < " +
            "$ChatOverviewProjectionVersion ORDER BY chatKey LIMIT $limit)"
        repaired += database.compileStatement(refreshDirect(staleKeys)).executeUpdateDelete()
        repaired += database.compileStatement(refreshGroup(staleKeys)).executeUpdateDelete()
        val stillMissing = database.query(
            "SELECT EXISTS (SELECT 1 FROM conversations AS c WHERE $missingDirect) " +
                "OR EXISTS (SELECT 1 FROM group_conversations AS g WHERE $missingGroup) " +
                "OR EXISTS (SELECT 1 FROM chat_overview_rows WHERE projectionVersion < $ChatOverviewProjectionVersion)",
        ).use { it.moveToFirst() && it.getInt(0) != 0 }
        return AlneMexChatOverviewRepairReport(repairedRows = repaired, hasMissingRows = stillMissing)
    }
}
