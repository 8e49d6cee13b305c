@file:JvmName("ProgrammableBackupWatchQueueDatabaseProviderKt")

package com.alnemex.android.wallet.programmablebackup

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import kotlin.io.use

/**
 * Room runs this migration only when it opens a file stored at version 1, and ends it at the
 * contract's DatabaseVersion.
 */
internal val ProgrammableBackupWatchQueueMigration1To2: Migration =
    object : Migration(1, ProgrammableBackupWatchQueueDatabaseContract.DatabaseVersion) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // The v1 schema is validated before any v2 objects are added.
            ProgrammableBackupWatchQueueSchemaValidator.validateLegacyV1(db)

            // Holds one head per queue row, keyed by queueTag. ON DELETE CASCADE removes the head
            // when its queue row is deleted, where foreign keys are enforced.
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS `wallet_programmable_backup_watch_projection_head` " +
                    "(`storageSchemaVersion` INTEGER NOT NULL, `queueTag` BLOB NOT NULL, " +
                    "`updatedAtMillis` INTEGER NOT NULL, `encryptedPayload` BLOB NOT NULL, " +
                    "PRIMARY KEY(`queueTag`), " +
                    "FOREIGN KEY(`queueTag`) REFERENCES `wallet_programmable_backup_watch_queue`" +
                    "(`queueTag`) ON UPDATE NO ACTION ON DELETE CASCADE)",
            )
            // Receipts reference the head table, not the queue table. Deleting a queue row
            // therefore cascades through its head to its receipts, and the composite key allows
            // many receipts per queueTag.
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS `wallet_programmable_backup_watch_projection_receipt` " +
                    "(`storageSchemaVersion` INTEGER NOT NULL, `queueTag` BLOB NOT NULL, " +
                    "`receiptTag` BLOB NOT NULL, `observedAtMillis` INTEGER NOT NULL, " +
                    "`storedAtMillis` INTEGER NOT NULL, `encryptedPayload` BLOB NOT NULL, " +
                    "PRIMARY KEY(`queueTag`, `receiptTag`), " +
                    "FOREIGN KEY(`queueTag`) REFERENCES `wallet_programmable_backup_watch_projection_head`" +
                    "(`queueTag`) ON UPDATE NO ACTION ON DELETE CASCADE)",
            )
            // The column order serves reads of one queue's receipts in time order, with receiptTag
            // breaking ties between equal timestamps.
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS " +
                    "`${ProgrammableBackupWatchQueueDatabaseContract.ProjectionReceiptTimelineIndex}` " +
                    "ON `wallet_programmable_backup_watch_projection_receipt` " +
                    "(`queueTag`, `observedAtMillis`, `receiptTag`)",
            )
        }
    }

// Reads a single-value pragma; a pragma with no result columns yields null.
internal fun programmableBackupWatchQueuePragmaLongOrNull(db: SupportSQLiteDatabase, sql: String): Long? =
    db.query(sql).use { cursor ->
        if (cursor.columnCount == 0) {
            // A result with no columns must also have no row; otherwise check throws.
            check(!cursor.moveToFirst())
            null
        } else {
            // Any other shape must be exactly one column, with one non-null row. use closes the
            // cursor even when a check throws.
            check(cursor.columnCount == 1)
            check(cursor.moveToFirst())
            check(!cursor.isNull(0))
            // The value is read before the final check, which throws if a second row follows.
            cursor.getLong(0).also { check(!cursor.moveToNext()) }
        }
    }
