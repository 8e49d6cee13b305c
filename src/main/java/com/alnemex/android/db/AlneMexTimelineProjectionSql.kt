/*
 * Keeps a derived timeline projection in SQLite: it creates the projection, asset and backfill
 * tables, then installs triggers on the source message tables that keep that projection in step
 * with its sources. The triggers delete stale projection rows, together with their asset bindings,
 * when a source row is inserted, deleted or has a watched column changed. Status and txId changes
 * are instead copied into the existing projection row, so that row stays in place. Each source
 * kind gets one row in the backfill-state table. An upgraded database starts those rows pending,
 * while a fresh database starts them completed. In both paths the triggers are installed last,
 * after the rows they act on exist.
 */
package com.alnemex.android.db

import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * SQL-only projection migration and trigger lifecycle for schema v35.
 */
internal object AlneMexTimelineProjectionSql {
    /**
     * Runs the v34 to v35 upgrade in a fixed order: tables, then indices on those tables, then
     * backfill-state rows, then triggers. Every step uses IF NOT EXISTS, INSERT OR IGNORE or DROP
     * before CREATE, so running it again on a partly migrated database does not fail on existing
     * objects and keeps any backfill progress already stored.
     */
    fun migrate34To35(db: SupportSQLiteDatabase) {
        createTables(db)
        createIndices(db)
        markLegacyBackfillPending(db)
        installTriggers(db)
    }

    /**
     * Expects the projection tables to exist already, because the backfill-state insert would fail
     * without them. This path does not create tables or indices itself.
     */
    fun initializeFreshDatabase(db: SupportSQLiteDatabase) {
        // A fresh database has nothing to backfill, so every source kind starts completed.
        markFreshDatabaseComplete(db)
        installTriggers(db)
    }

    /**
     * Rebuilds every trigger from triggerDefinitions. The drop comes first because CREATE TRIGGER
     * here has no IF NOT EXISTS and would fail on a name that is already installed. Dropping first
     * also lets repeated calls replace older bodies with the current SQL.
     */
    fun installTriggers(db: SupportSQLiteDatabase) {
        triggerDefinitions.forEach { trigger ->
            db.execSQL("DROP TRIGGER IF EXISTS `${trigger.name}`")
            db.execSQL(trigger.sql)
        }
    }

    /**
     * Creates the seven projection-related tables with IF NOT EXISTS. If a table is already
     * present, it is left as it is, even when its columns differ from the definition below.
     */
    private fun createTables(db: SupportSQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS `timeline_payload_presentations` (
              `sourceKind` TEXT NOT NULL,
              `sourceId` TEXT NOT NULL,
              `sourceRowOrdinal` INTEGER NOT NULL,
              `scopeKind` TEXT NOT NULL,
              `scopeId` TEXT NOT NULL,
              `senderAddress` TEXT NOT NULL,
              `direction` TEXT NOT NULL,
              `transportPayloadType` TEXT NOT NULL,
              `semanticType` TEXT,
              `presentationKind` TEXT NOT NULL,
              `displayText` TEXT,
              `visible` INTEGER NOT NULL,
              `unreadEligible` INTEGER NOT NULL,
              `txId` TEXT,
              `sourceStatus` TEXT,
              `createdAtMillis` INTEGER NOT NULL,
              `expiresAtMillis` INTEGER,
              `fileId` TEXT,
              `fileName` TEXT,
              `mimeType` TEXT,
              `caption` TEXT,
              `sizeBytes` INTEGER,
              `sha256Hex` TEXT,
              `fileExtension` TEXT,
              `durationSeconds` REAL,
              `qualityTier` TEXT,
              `mediaAssetId` TEXT,
              `localPath` TEXT,
              `previewPath` TEXT,
              `materializationStatus` TEXT,
              `materializationError` TEXT,
              `targetTxId` TEXT,
              `targetAttachmentId` TEXT,
              `targetAttachmentIndex` INTEGER,
              `targetAttachmentType` TEXT,
              `quotedText` TEXT,
              `quotedAttachmentKind` TEXT,
              `quotedAttachmentName` TEXT,
              `quotedSenderAddress` TEXT,
              `quotedCreatedAtMillis` INTEGER,
              `quotedDurationSeconds` REAL,
              `quotedThumbnailAssetId` TEXT,
              `reactionEmoji` TEXT,
              `reactionOperation` TEXT,
              `editedText` TEXT,
              `canonicalLinkUrl` TEXT,
              `canonicalLinkDomain` TEXT,
              `specialKind` TEXT,
              `handshakeIsResponse` INTEGER,
              `handshakeAlias` TEXT,
              `paymentAmountText` TEXT,
              `paymentAmountSompi` INTEGER,
              `paymentNote` TEXT,
              `paymentRecipientAddress` TEXT,
              `paymentExpiresAtMillis` INTEGER,
              `paymentTransactionId` TEXT,
              `paymentInvalid` INTEGER NOT NULL,
              `systemEventKind` TEXT,
              `systemEventId` TEXT,
              `systemGroupName` TEXT,
              `systemActorAddress` TEXT,
              `systemTargetAddress` TEXT,
              `systemMessage` TEXT,
              `projectionVersion` INTEGER NOT NULL,
              `sourceRevision` TEXT NOT NULL,
              `inlineContentExpected` INTEGER NOT NULL DEFAULT 0,
              `materializationRevision` INTEGER NOT NULL DEFAULT 0,
              `projectedAtMillis` INTEGER NOT NULL,
              PRIMARY KEY(`sourceKind`, `sourceId`)
            )
            """.trimIndent()
        )
        // Transport rows share the presentation key and cascade on delete. When foreign-key
        // enforcement is on for the connection, an invalidation trigger that deletes a
        // presentation row also removes its transport row.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS `timeline_attachment_transports` (
              `sourceKind` TEXT NOT NULL,
              `sourceId` TEXT NOT NULL,
              `sourceRevision` TEXT NOT NULL,
              `downloadUrl` TEXT,
              `keyBase64` TEXT,
              `relayUser` TEXT,
              `relayPassword` TEXT,
              `projectedAtMillis` INTEGER NOT NULL,
              PRIMARY KEY(`sourceKind`, `sourceId`),
              FOREIGN KEY(`sourceKind`, `sourceId`)
                REFERENCES `timeline_payload_presentations`(`sourceKind`, `sourceId`)
                ON UPDATE NO ACTION ON DELETE CASCADE
            )
            """.trimIndent()
        )
        // Holds one row per waveform sample, keyed by sampleIndex within a source. Like the
        // transport rows, samples cascade away with their presentation row when foreign keys are
        // enforced.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS `timeline_waveform_samples` (
              `sourceKind` TEXT NOT NULL,
              `sourceId` TEXT NOT NULL,
              `sampleIndex` INTEGER NOT NULL,
              `amplitude` REAL NOT NULL,
              PRIMARY KEY(`sourceKind`, `sourceId`, `sampleIndex`),
              FOREIGN KEY(`sourceKind`, `sourceId`)
                REFERENCES `timeline_payload_presentations`(`sourceKind`, `sourceId`)
                ON UPDATE NO ACTION ON DELETE CASCADE
            )
            """.trimIndent()
        )
        // Holds assets shared by the bindings table. The asset key is assetId alone, so the same
        // asset can be referenced from many bindings.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS `presentation_assets` (
              `assetId` TEXT NOT NULL,
              `kind` TEXT NOT NULL,
              `contentSha256Hex` TEXT,
              `mimeType` TEXT,
              `width` INTEGER,
              `height` INTEGER,
              `byteCount` INTEGER NOT NULL,
              `compactBytes` BLOB,
              `managedLocalPath` TEXT,
              `createdAtMillis` INTEGER NOT NULL,
              `updatedAtMillis` INTEGER NOT NULL,
              PRIMARY KEY(`assetId`)
            )
            """.trimIndent()
        )
        // Bindings are keyed by owner and role. The triggers address timeline owners as ownerKind
        // 'timeline' with ownerId built as '<sourceKind>:<sourceId>'. Deleting an asset sets
        // assetId to NULL here instead of removing the binding.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS `presentation_asset_bindings` (
              `ownerKind` TEXT NOT NULL,
              `ownerId` TEXT NOT NULL,
              `role` TEXT NOT NULL,
              `assetId` TEXT,
              `revisionCounter` INTEGER NOT NULL,
              `revisionId` TEXT NOT NULL,
              `revisionKind` TEXT NOT NULL,
              `contentSha256Hex` TEXT,
              `state` TEXT NOT NULL,
              `sourceUpdatedAtMillis` INTEGER NOT NULL,
              `boundAtMillis` INTEGER NOT NULL,
              PRIMARY KEY(`ownerKind`, `ownerId`, `role`),
              FOREIGN KEY(`assetId`) REFERENCES `presentation_assets`(`assetId`)
                ON UPDATE NO ACTION ON DELETE SET NULL
            )
            """.trimIndent()
        )
        // The unique index created in createIndices on contentSha256Hex allows only one stored
        // asset per content hash.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS `timeline_full_content_assets` (
              `assetId` TEXT NOT NULL,
              `contentSha256Hex` TEXT NOT NULL,
              `mimeType` TEXT NOT NULL,
              `byteCount` INTEGER NOT NULL,
              `contentBytes` BLOB NOT NULL,
              `createdAtMillis` INTEGER NOT NULL,
              `updatedAtMillis` INTEGER NOT NULL,
              PRIMARY KEY(`assetId`)
            )
            """.trimIndent()
        )
        // These bindings have no foreign key to timeline_payload_presentations, so a presentation
        // delete does not cascade to them. The invalidation triggers delete them explicitly
        // instead.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS `timeline_full_content_bindings` (
              `sourceKind` TEXT NOT NULL,
              `sourceId` TEXT NOT NULL,
              `role` TEXT NOT NULL,
              `assetId` TEXT,
              `sourceRevision` TEXT NOT NULL,
              `contentSha256Hex` TEXT,
              `state` TEXT NOT NULL,
              `debtCode` TEXT,
              `boundAtMillis` INTEGER NOT NULL,
              PRIMARY KEY(`sourceKind`, `sourceId`, `role`),
              FOREIGN KEY(`assetId`) REFERENCES `timeline_full_content_assets`(`assetId`)
                ON UPDATE NO ACTION ON DELETE SET NULL
            )
            """.trimIndent()
        )
        // Stores one row per source kind. lastSourceRowOrdinal holds a position and completed is a
        // 0/1 flag; the two insert helpers below write these values.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS `timeline_projection_backfill_state` (
              `sourceKind` TEXT NOT NULL,
              `lastSourceRowOrdinal` INTEGER NOT NULL,
              `completed` INTEGER NOT NULL,
              `updatedAtMillis` INTEGER NOT NULL,
              PRIMARY KEY(`sourceKind`)
            )
            """.trimIndent()
        )
    }

    /**
     * The indices are created only after createTables, since each one names a table. The UNIQUE
     * index on timeline_full_content_assets.contentSha256Hex rejects a second asset with the same
     * hash.
     */
    private fun createIndices(db: SupportSQLiteDatabase) {
        listOf(
            "CREATE INDEX IF NOT EXISTS `index_timeline_payload_presentations_scopeKind_scopeId_createdAtMillis` ON `timeline_payload_presentations` (`scopeKind`, `scopeId`, `createdAtMillis`)",
            "CREATE INDEX IF NOT EXISTS `index_timeline_payload_presentations_sourceKind_sourceRowOrdinal` ON `timeline_payload_presentations` (`sourceKind`, `sourceRowOrdinal`)",
            "CREATE INDEX IF NOT EXISTS `index_timeline_payload_presentations_targetTxId` ON `timeline_payload_presentations` (`targetTxId`)",
            "CREATE INDEX IF NOT EXISTS `index_timeline_payload_presentations_mediaAssetId` ON `timeline_payload_presentations` (`mediaAssetId`)",
            "CREATE INDEX IF NOT EXISTS `index_timeline_payload_presentations_quotedThumbnailAssetId` ON `timeline_payload_presentations` (`quotedThumbnailAssetId`)",
            "CREATE INDEX IF NOT EXISTS `index_timeline_payload_presentations_projectionVersion` ON `timeline_payload_presentations` (`projectionVersion`)",
            "CREATE INDEX IF NOT EXISTS `index_timeline_attachment_transports_sourceRevision` ON `timeline_attachment_transports` (`sourceRevision`)",
            "CREATE INDEX IF NOT EXISTS `index_timeline_waveform_samples_sourceKind_sourceId` ON `timeline_waveform_samples` (`sourceKind`, `sourceId`)",
            "CREATE INDEX IF NOT EXISTS `index_presentation_assets_contentSha256Hex` ON `presentation_assets` (`contentSha256Hex`)",
            "CREATE INDEX IF NOT EXISTS `index_presentation_assets_kind_updatedAtMillis` ON `presentation_assets` (`kind`, `updatedAtMillis`)",
            "CREATE INDEX IF NOT EXISTS `index_presentation_asset_bindings_assetId` ON `presentation_asset_bindings` (`assetId`)",
            "CREATE INDEX IF NOT EXISTS `index_presentation_asset_bindings_ownerKind_revisionCounter` ON `presentation_asset_bindings` (`ownerKind`, `revisionCounter`)",
            "CREATE UNIQUE INDEX IF NOT EXISTS `index_timeline_full_content_assets_contentSha256Hex` ON `timeline_full_content_assets` (`contentSha256Hex`)",
            "CREATE INDEX IF NOT EXISTS `index_timeline_full_content_bindings_sourceKind_sourceId` ON `timeline_full_content_bindings` (`sourceKind`, `sourceId`)",
            "CREATE INDEX IF NOT EXISTS `index_timeline_full_content_bindings_assetId` ON `timeline_full_content_bindings` (`assetId`)",
            "CREATE INDEX IF NOT EXISTS `index_timeline_full_content_bindings_sourceRevision` ON `timeline_full_content_bindings` (`sourceRevision`)"
        ).forEach(db::execSQL)
    }

    private fun markLegacyBackfillPending(db: SupportSQLiteDatabase) {
        // Clamping to at least 1 keeps updatedAtMillis positive even if the clock reports 0 or a
        // negative value.
        val now = System.currentTimeMillis().coerceAtLeast(1L)
        // Each kind is written into the SQL as a quoted literal, so the stored sourceKind strings
        // are exactly the values of AlneMexTimelineSourceKind.all. INSERT OR IGNORE keeps an
        // existing row, including its cursor and completed flag, if the migration runs again.
        AlneMexTimelineSourceKind.all.forEach { kind ->
            db.execSQL(
                """
                INSERT OR IGNORE INTO timeline_projection_backfill_state (
                  sourceKind, lastSourceRowOrdinal, completed, updatedAtMillis
                ) VALUES ('$kind', 0, 0, $now)
                """.trimIndent()
            )
        }
    }

    private fun markFreshDatabaseComplete(db: SupportSQLiteDatabase) {
        val now = System.currentTimeMillis().coerceAtLeast(1L)
        // INSERT OR REPLACE overwrites any existing row for the kind. Any earlier cursor is reset
        // to 0 and the row is marked completed = 1.
        AlneMexTimelineSourceKind.all.forEach { kind ->
            db.execSQL(
                """
                INSERT OR REPLACE INTO timeline_projection_backfill_state (
                  sourceKind, lastSourceRowOrdinal, completed, updatedAtMillis
                ) VALUES ('$kind', 0, 1, $now)
                """.trimIndent()
            )
        }
    }

    /**
     * Pairs a trigger name with its full CREATE TRIGGER statement, so installTriggers can drop the
     * trigger by name before creating it.
     */
    private data class TriggerDefinition(val name: String, val sql: String)

    /**
     * Builds a trigger that deletes the projection row or rows for one source kind, and can also
     * delete that source's asset bindings. sourceIdSql and previousSourceIdSql are SQL expressions
     * over NEW or OLD, placed directly into the trigger body.
     */
    private fun invalidationTrigger(
        name: String,
        timing: String,
        table: String,
        sourceKind: String,
        sourceIdSql: String,
        previousSourceIdSql: String? = null,
        bindingInvalidation: BindingInvalidation = BindingInvalidation.None
    ): TriggerDefinition {
        /**
         * With a previous id, both the old and new identities are matched. For example,
         * NEW.fastMessageId plus OLD.fastMessageId gives "sourceId IN (NEW.fastMessageId,
         * OLD.fastMessageId)". Without one, the predicate is "sourceId = CAST(NEW.id AS TEXT)".
         */
        val sourcePredicate = previousSourceIdSql
            ?.let { "sourceId IN ($sourceIdSql, $previousSourceIdSql)" }
            ?: "sourceId = $sourceIdSql"
        val bindingDeletes = when (bindingInvalidation) {
            // None adds nothing after the presentation delete, so bindings survive that trigger.
            BindingInvalidation.None -> ""
            // Current removes both binding kinds for the one affected source. For kind direct and
            // id 42, the ownerId matched is 'direct:42'.
            BindingInvalidation.Current -> """
              DELETE FROM presentation_asset_bindings
              WHERE ownerKind = 'timeline'
                AND ownerId = '$sourceKind:' || $sourceIdSql;
              DELETE FROM timeline_full_content_bindings
              WHERE sourceKind = '$sourceKind' AND sourceId = $sourceIdSql;
            """.trimIndent()
            BindingInvalidation.IdentityChange -> {
                // requireNotNull throws IllegalArgumentException while triggerDefinitions is being
                // built if IdentityChange is requested without a previous id. That happens when
                // the object is first initialized, not when the trigger fires. The "<>" guard
                // clears bindings only when the id really changed. Equal ids keep the bindings
                // even though the presentation row is still deleted, and a NULL on either side
                // makes "<>" NULL, so nothing is deleted.
                val previous = requireNotNull(previousSourceIdSql)
                """
                DELETE FROM presentation_asset_bindings
                WHERE ownerKind = 'timeline'
                  AND $previous <> $sourceIdSql
                  AND ownerId IN ('$sourceKind:' || $sourceIdSql, '$sourceKind:' || $previous);
                DELETE FROM timeline_full_content_bindings
                WHERE sourceKind = '$sourceKind'
                  AND $previous <> $sourceIdSql
                  AND sourceId IN ($sourceIdSql, $previous);
                """.trimIndent()
            }
        }
        /**
         * The presentation delete runs before the binding deletes in the same trigger body. For
         * BindingInvalidation.None, the empty bindingDeletes leaves just that single DELETE
         * between BEGIN and END.
         */
        return TriggerDefinition(
            name = name,
            sql = """
            CREATE TRIGGER `$name` $timing ON `$table`
            BEGIN
              DELETE FROM timeline_payload_presentations
              WHERE sourceKind = '$sourceKind' AND $sourcePredicate;
              $bindingDeletes
            END
            """.trimIndent()
        )
    }

    /**
     * Selects which binding deletes invalidationTrigger adds after the presentation delete.
     */
    private enum class BindingInvalidation { None, Current, IdentityChange }

    /**
     * Copies a status change into the projection row instead of deleting it, so status updates do
     * not force the row to be projected again. Status is normalized, so " Sent " is stored as
     * "sent". If no projection row exists, the UPDATE matches nothing.
     */
    private fun statusTrigger(
        name: String,
        table: String,
        sourceKind: String,
        sourceIdSql: String
    ): TriggerDefinition {
        return TriggerDefinition(
            name = name,
            sql = """
            CREATE TRIGGER `$name` AFTER UPDATE OF status ON `$table`
            BEGIN
              UPDATE timeline_payload_presentations
              SET sourceStatus = lower(trim(NEW.status))
              WHERE sourceKind = '$sourceKind' AND sourceId = $sourceIdSql;
            END
        """.trimIndent()
        )
    }

    /**
     * Copies a txId change into the existing projection row instead of invalidating it. valueSql
     * controls the normalization and any fallback value.
     */
    private fun txIdTrigger(
        name: String,
        table: String,
        sourceKind: String,
        sourceIdSql: String,
        valueSql: String
    ): TriggerDefinition {
        return TriggerDefinition(
            name = name,
            sql = """
            CREATE TRIGGER `$name` AFTER UPDATE OF txId ON `$table`
            BEGIN
              UPDATE timeline_payload_presentations
              SET txId = $valueSql
              WHERE sourceKind = '$sourceKind' AND sourceId = $sourceIdSql;
            END
        """.trimIndent()
        )
    }

    /**
     * Built once when the object initializes. Numeric ids are cast to TEXT to match the TEXT
     * sourceId column, while fast rows use fastMessageId as is. Insert and delete triggers clear
     * bindings with Current. The direct, group and outbox update triggers use None, so those
     * updates drop only the presentation row and keep the bindings. The fast_attachments update
     * trigger has no column list and fires on any column change. For txId, "  ABC " becomes "abc"
     * and a blank value becomes NULL. The group trigger falls back to groupMessageId when txId is
     * NULL.
     */
    private val triggerDefinitions = listOf(
        invalidationTrigger("alnemex_timeline_direct_insert", "AFTER INSERT", "messages", "direct", "CAST(NEW.id AS TEXT)", bindingInvalidation = BindingInvalidation.Current),
        invalidationTrigger("alnemex_timeline_direct_update", "AFTER UPDATE OF conversationId, senderAddress, payload, payloadType, direction, createdAtMillis", "messages", "direct", "CAST(NEW.id AS TEXT)"),
        invalidationTrigger("alnemex_timeline_direct_delete", "AFTER DELETE", "messages", "direct", "CAST(OLD.id AS TEXT)", bindingInvalidation = BindingInvalidation.Current),
        invalidationTrigger("alnemex_timeline_group_insert", "AFTER INSERT", "group_messages", "group", "CAST(NEW.id AS TEXT)", bindingInvalidation = BindingInvalidation.Current),
        invalidationTrigger("alnemex_timeline_group_update", "AFTER UPDATE OF groupId, groupMessageId, senderAddress, payload, payloadType, direction, isSystem, createdAtMillis", "group_messages", "group", "CAST(NEW.id AS TEXT)"),
        invalidationTrigger("alnemex_timeline_group_delete", "AFTER DELETE", "group_messages", "group", "CAST(OLD.id AS TEXT)", bindingInvalidation = BindingInvalidation.Current),
        // Fast rows can change fastMessageId in place, so the update triggers
        // invalidate both the old and the new identity.
        invalidationTrigger("alnemex_timeline_fast_insert", "AFTER INSERT", "fast_messages", "fast", "NEW.fastMessageId", bindingInvalidation = BindingInvalidation.Current),
        invalidationTrigger("alnemex_timeline_fast_update", "AFTER UPDATE OF fastMessageId, conversationId, senderAddress, receiverAddress, direction, payloadKind, localPreviewText, expiresAtMillis, createdAtMillis", "fast_messages", "fast", "NEW.fastMessageId", "OLD.fastMessageId", BindingInvalidation.IdentityChange),
        invalidationTrigger("alnemex_timeline_fast_delete", "AFTER DELETE", "fast_messages", "fast", "OLD.fastMessageId", bindingInvalidation = BindingInvalidation.Current),
        invalidationTrigger("alnemex_timeline_fast_attachment_insert", "AFTER INSERT", "fast_attachments", "fast", "NEW.fastMessageId", bindingInvalidation = BindingInvalidation.Current),
        invalidationTrigger("alnemex_timeline_fast_attachment_update", "AFTER UPDATE", "fast_attachments", "fast", "NEW.fastMessageId", "OLD.fastMessageId", BindingInvalidation.IdentityChange),
        invalidationTrigger("alnemex_timeline_fast_attachment_delete", "AFTER DELETE", "fast_attachments", "fast", "OLD.fastMessageId", bindingInvalidation = BindingInvalidation.Current),
        invalidationTrigger("alnemex_timeline_outbox_insert", "AFTER INSERT", "outbox_messages", "outbox", "CAST(NEW.id AS TEXT)", bindingInvalidation = BindingInvalidation.Current),
        invalidationTrigger("alnemex_timeline_outbox_update", "AFTER UPDATE OF conversationId, peerAddress, payload, payloadType, createdAtMillis", "outbox_messages", "outbox", "CAST(NEW.id AS TEXT)"),
        invalidationTrigger("alnemex_timeline_outbox_delete", "AFTER DELETE", "outbox_messages", "outbox", "CAST(OLD.id AS TEXT)", bindingInvalidation = BindingInvalidation.Current),
        statusTrigger("alnemex_timeline_fast_status", "fast_messages", "fast", "NEW.fastMessageId"),
        statusTrigger("alnemex_timeline_outbox_status", "outbox_messages", "outbox", "CAST(NEW.id AS TEXT)"),
        txIdTrigger(
            "alnemex_timeline_direct_tx_id",
            "messages",
            "direct",
            "CAST(NEW.id AS TEXT)",
            "NULLIF(lower(trim(NEW.txId)), '')"
        ),
        txIdTrigger(
            "alnemex_timeline_group_tx_id",
            "group_messages",
            "group",
            "CAST(NEW.id AS TEXT)",
            "NULLIF(lower(trim(CASE WHEN NEW.txId IS NULL THEN NEW.groupMessageId ELSE NEW.txId END)), '')"
        )
    )
}
