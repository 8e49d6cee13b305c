/*
 * Creates one Room database for alnemex.db per process, hands it out to callers, and holds the
 * numbered migrations that raise an older file step by step to version 40. Both companion
 * extensions call AlneMexDatabaseProvider.get, which builds the database under a lock the first
 * time and caches it in a volatile field. openDatabase registers every migration and a callback
 * for new and reopened files, forces the real open, then runs SQLite's quick_check. If any of that
 * throws, it closes the instance, moves the files into a quarantine folder, and makes exactly one
 * more attempt, this time without recovery. Several migrations call tableHasColumn first, so ALTER
 * TABLE is skipped when the column already exists.
 */
package com.alnemex.android.db

import android.content.Context
import android.database.sqlite.SQLiteException
import android.util.Log
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.alnemex.android.profile.ProfilePresentationSqlStore
import java.io.File

/**
 * Process-wide holder of the single AlneMexDatabase for "alnemex.db". It builds the database with
 * every migration, checks it after open, and on failure moves the files aside once and starts
 * over.
 */
fun AlneMexDatabase.Companion.get(context: Context): AlneMexDatabase = AlneMexDatabaseProvider.get(context)

/**
 * This is a second name for the same lookup. Callers of get and of getInstance end up in
 * AlneMexDatabaseProvider.get, so they all share one cached instance.
 */
fun AlneMexDatabase.Companion.getInstance(context: Context): AlneMexDatabase = AlneMexDatabaseProvider.get(context)

/**
 * Kotlin initializes this object on first access, and builds the callback and every migration
 * object before get can run. The order in which the migrations are declared below does not affect
 * which one Room applies.
 */
object AlneMexDatabaseProvider {
    private const val tag = "AlneMexDatabaseProvider"
    // The builder and quarantineDatabaseFiles both use this name. The paths of the main file and
    // of its -wal, -shm and -journal companions are all derived from it, so they stay in step.
    private const val databaseName = "alnemex.db"
    // This field is written only inside the synchronized block, and @Volatile makes that write
    // visible to the unlocked read in get. Nothing in this object resets it, so once it is set,
    // get returns the same instance for the rest of the process.
    @Volatile
    private var instance: AlneMexDatabase? = null

    // This is double-checked locking. The first read skips the lock once an instance exists.
    // Inside synchronized the field is read again, because another thread may have finished
    // opening while this one waited, so two callers never build two Room instances. If
    // openDatabase throws, nothing is stored and the next call starts over.
    fun get(context: Context): AlneMexDatabase {
        val current = instance
        if (current != null) return current
        return synchronized(this) {
            val raced = instance
            if (raced != null) {
                raced
            } else {
                // Only the application context is passed on, so the cached database does not keep
                // an Activity or Service context alive for the life of the process. allowRecovery
                // = true permits one quarantine and retry inside openDatabase.
                val opened = openDatabase(context.applicationContext, allowRecovery = true)
                // The field is assigned only after openDatabase has returned a database that
                // passed its check. Other threads therefore never see an unchecked instance
                // through the unlocked read.
                instance = opened
                opened
            }
        }
    }

    // This compares references, not equals, and is true only for the object currently cached here.
    // A database from a failed attempt, which openDatabase closed, or one built elsewhere gives
    // false. Before the first get it is false for every argument.
    internal fun owns(database: AlneMexDatabase): Boolean = instance === database

    // Returns a database that opened and passed quick_check, or throws. With allowRecovery = true,
    // a failure closes the instance, quarantines the files and recurses once with false. That
    // second call rethrows its own failure instead of recursing, so one call builds at most two
    // databases.
    private fun openDatabase(context: Context, allowRecovery: Boolean): AlneMexDatabase {
        val applicationContext = context.applicationContext
        // build() only configures Room; the file is not created, migrated or opened until the
        // writable database is requested below. Room chains migrations by their start and end
        // versions, so their order in this list does not matter. If the stored version has no
        // complete chain to the target, the open fails.
        val database = Room.databaseBuilder(
            applicationContext,
            AlneMexDatabase::class.java,
            databaseName
        )
            .addMigrations(
                migration1To2, migration2To3, migration3To4, migration4To5, migration5To6,
                migration6To7, migration7To8, migration8To9, migration9To10, migration10To11,
                migration11To12,
                migration12To13, migration13To14, migration14To15, migration15To16,
                migration16To17, migration17To18, migration18To19, migration19To20,
                migration20To21, migration21To22, migration22To23, migration23To24,
                migration24To25, migration25To26, migration26To27, migration27To28,
                migration28To29, migration29To30, migration30To31, migration31To32,
                migration32To33, migration33To34, migration34To35, migration35To36,
                migration36To37, migration37To38, migration38To39, migration39To40
            )
            .addCallback(defaultContactSeederCallback)
            .build()
        val integrityFailure = runCatching {
            database.openHelper.writableDatabase.query("PRAGMA quick_check(1)").use { cursor ->
                if (!cursor.moveToFirst() || !"ok".equals(cursor.getString(0), ignoreCase = true)) {
                    throw SQLiteException("Room database quick_check failed after open")
                }
            }
        }.exceptionOrNull()
        if (integrityFailure == null) return database
        // Closing releases the failed instance's connections before the files it used are moved
        // and a new instance is built. The closed instance is never returned.
        database.close()
        // On the second attempt the original failure itself reaches get and its caller, not a
        // wrapped or new exception.
        if (!allowRecovery) throw integrityFailure
        // The warning and its cause are logged before anything is moved, so the log records why
        // the files went into quarantine.
        Log.w(
            tag,
            "Room database failed health check after open; quarantining local DB cache.",
            integrityFailure
        )
        // Every moved file's name carries the reason open_failed. If moving throws, that exception
        // leaves openDatabase and the retry below is never attempted.
        quarantineDatabaseFiles(context, reason = "open_failed")
        // This retries with a new builder. With the main file moved away, Room creates a fresh
        // database, so onCreate runs instead of the migrations. A failure here is thrown without
        // another quarantine.
        return openDatabase(context, allowRecovery = false)
    }

    /**
     * Moves alnemex.db and its journal files into a "quarantine" folder beside them, adding reason
     * and the current time to each name. It throws on the first file that cannot be moved.
     */
    private fun quarantineDatabaseFiles(context: Context, reason: String) {
        // This is called before the parentFile check, so it runs even when no file ends up moved.
        // The argument true is passed as it stands.
        ProfilePresentationSqlStore.invalidateAll(true)
        // getDatabasePath resolves the same name Room was given. The files moved are therefore the
        // ones the failed instance used.
        val databaseFile = context.getDatabasePath(databaseName)
        // If there is no parent directory, nothing is moved and the method returns normally.
        // openDatabase then retries against the same files.
        val databaseDir = databaseFile.parentFile ?: return
        // The result of mkdirs is not checked. If the folder still does not exist, renameTo fails
        // for the first file present and the loop throws.
        val quarantineDir = File(databaseDir, "quarantine").apply { mkdirs() }
        val stamp = System.currentTimeMillis()
        // The main file is moved first, then the WAL, shared-memory and rollback-journal files.
        // SQLite keeps these beside the main file under the same name plus a suffix.
        val files = listOf(
            databaseFile,
            File(databaseDir, "$databaseName-wal"),
            File(databaseDir, "$databaseName-shm"),
            File(databaseDir, "$databaseName-journal")
        )
        for (file in files) {
            // A companion file that does not exist is skipped rather than treated as an error.
            if (!file.exists()) continue
            // Each name gets the reason and one timestamp shared by the whole batch, e.g.
            // "alnemex.db-wal.open_failed.<millis>". Files from one quarantine share a suffix, and
            // separate runs differ by timestamp.
            val target = File(quarantineDir, "${file.name}.$reason.$stamp")
            // renameTo signals failure only through its Boolean result. It is turned into an
            // exception here so that onFailure can log it and rethrow it. Files earlier in the
            // list that were already moved stay in the quarantine folder.
            runCatching {
                if (!file.renameTo(target)) {
                    throw SQLiteException("Failed to quarantine database file ${file.name}")
                }
            }.onFailure { error ->
                Log.e(tag, "Failed to quarantine database file ${file.name}; preserving it in place.", error)
                // Rethrowing ends the loop, so later files in the list are not tried. The same
                // error then propagates out of openDatabase and get.
                throw error
            }
        }
    }

    // This callback is attached to every build, including the retry after quarantine. There the
    // main file has been moved away, so Room creates a new file and onCreate runs.
    private val defaultContactSeederCallback = object : RoomDatabase.Callback() {
        // Room calls onCreate only when it creates a new file at the current schema, and in that
        // case no migration runs. Upgraded files instead reach markLegacyDatabasePending in
        // migration30To31 and migrate34To35. New files get markFreshDatabaseComplete and
        // initializeFreshDatabase here.
        override fun onCreate(db: SupportSQLiteDatabase) {
            AlneMexChatOverviewSql.installTriggers(db)
            AlneMexChatOverviewMigrationStateSql.markFreshDatabaseComplete(db)
            AlneMexTimelineProjectionSql.initializeFreshDatabase(db)
            AlneMexDefaultContacts.seedSql(db)
        }

        // onOpen follows every open, including right after onCreate and after migrations. On a
        // brand-new file, the overview triggers and the default-contact seed therefore run twice
        // during one open. Timeline triggers are installed only here, not in onCreate.
        override fun onOpen(db: SupportSQLiteDatabase) {
            // Overview triggers are installed before the contacts are seeded, in the same order as
            // in onCreate. Any rows the seed writes therefore meet triggers that are already in
            // place.
            AlneMexChatOverviewSql.installTriggers(db)
            AlneMexTimelineProjectionSql.installTriggers(db)
            AlneMexDefaultContacts.seedSql(db)
        }
    }

    // Creates the outbox queue. Rows are removed along with their conversation through the
    // cascading foreign key whenever SQLite enforces foreign keys. AUTOINCREMENT never reuses the
    // id of a deleted row, so ids keep rising in insertion order.
    private val migration1To2 = object : Migration(1, 2) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `outbox_messages` (
                    `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    `conversationId` TEXT NOT NULL,
                    `peerAddress` TEXT NOT NULL,
                    `payload` TEXT NOT NULL,
                    `payloadType` TEXT NOT NULL,
                    `status` TEXT NOT NULL,
                    `createdAtMillis` INTEGER NOT NULL,
                    FOREIGN KEY(`conversationId`) REFERENCES `conversations`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE
                )
                """.trimIndent()
            )
            // This index serves per-conversation queries in creation order. The status index after
            // it serves selecting rows by status across all conversations.
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_outbox_messages_conversationId_createdAtMillis` " +
                    "ON `outbox_messages` (`conversationId`, `createdAtMillis`)"
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_outbox_messages_status` " +
                    "ON `outbox_messages` (`status`)"
            )
        }
    }

    // Aliases are keyed by (peerAddress, alias). One peer cannot hold the same alias twice, but
    // one alias may belong to several peers, and the alias index below lets queries find them all.
    private val migration2To3 = object : Migration(2, 3) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `contextual_aliases` (
                    `peerAddress` TEXT NOT NULL,
                    `alias` TEXT NOT NULL,
                    `source` TEXT NOT NULL,
                    `createdAtMillis` INTEGER NOT NULL,
                    `updatedAtMillis` INTEGER NOT NULL,
                    PRIMARY KEY(`peerAddress`, `alias`)
                )
                """.trimIndent()
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_contextual_aliases_alias` " +
                    "ON `contextual_aliases` (`alias`)"
            )
        }
    }

    // Stores one receipt row per targetTxId. A second plain INSERT for the same target is rejected
    // by the primary key, so a newer state must overwrite the existing row. conversationId has no
    // foreign key, so receipts are not removed along with a conversation.
    private val migration3To4 = object : Migration(3, 4) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `message_receipts` (
                    `targetTxId` TEXT NOT NULL,
                    `conversationId` TEXT NOT NULL,
                    `peerAddress` TEXT NOT NULL,
                    `state` TEXT NOT NULL,
                    `sourceTxId` TEXT NOT NULL,
                    `updatedAtMillis` INTEGER NOT NULL,
                    PRIMARY KEY(`targetTxId`)
                )
                """.trimIndent()
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_message_receipts_conversationId` " +
                    "ON `message_receipts` (`conversationId`)"
            )
        }
    }

    private val migration4To5 = object : Migration(4, 5) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // SQLite accepts ADD COLUMN with NOT NULL only together with a non-null default, so
            // every existing row starts at 0.
            db.execSQL(
                "ALTER TABLE `message_receipts` ADD COLUMN `receivedAtLocalMillis` INTEGER NOT NULL DEFAULT 0"
            )
            // Since every existing row now holds 0, this copies updatedAtMillis into all of them.
            // For example, a receipt with updatedAtMillis 1500 gets receivedAtLocalMillis 1500.
            // Running it again only touches rows still at 0.
            db.execSQL(
                """
                UPDATE `message_receipts`
                SET `receivedAtLocalMillis` = `updatedAtMillis`
                WHERE `receivedAtLocalMillis` = 0
                """.trimIndent()
            )
        }
    }

    // The diagnostic log table has no foreign keys, so entries outlive the conversations and
    // messages they mention. The context columns are nullable for events tied to neither. Three
    // indexes cover lookups by time, category and conversation.
    private val migration5To6 = object : Migration(5, 6) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `diagnostic_logs` (
                    `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    `createdAtMillis` INTEGER NOT NULL,
                    `level` TEXT NOT NULL,
                    `category` TEXT NOT NULL,
                    `event` TEXT NOT NULL,
                    `conversationId` TEXT,
                    `messageId` INTEGER,
                    `txId` TEXT,
                    `details` TEXT
                )
                """.trimIndent()
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_diagnostic_logs_createdAtMillis` " +
                    "ON `diagnostic_logs` (`createdAtMillis`)"
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_diagnostic_logs_category` " +
                    "ON `diagnostic_logs` (`category`)"
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_diagnostic_logs_conversationId` " +
                    "ON `diagnostic_logs` (`conversationId`)"
            )
        }
    }

    private val migration6To7 = object : Migration(6, 7) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // The column is nullable and has no default, so existing contacts get NULL.
            // migration10To11 treats a NULL source as not kns.
            db.execSQL("ALTER TABLE `contacts` ADD COLUMN `displayNameSource` TEXT")
        }
    }

    // Adds the group tables. Participants, messages and seen events each reference
    // group_conversations with ON DELETE CASCADE, so deleting a group row removes its dependents
    // when foreign keys are enforced. migration30To31 later reads pendingInvite = 1 and isArchived
    // = 0 as flags.
    private val migration7To8 = object : Migration(7, 8) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `group_conversations` (
                    `groupId` TEXT NOT NULL,
                    `name` TEXT,
                    `createdBy` TEXT,
                    `createdAtMillis` INTEGER NOT NULL,
                    `pendingInvite` INTEGER NOT NULL,
                    `pendingInviteFromAddress` TEXT,
                    `isArchived` INTEGER NOT NULL,
                    `updatedAtMillis` INTEGER NOT NULL,
                    PRIMARY KEY(`groupId`)
                )
                """.trimIndent()
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_group_conversations_updatedAtMillis` " +
                    "ON `group_conversations` (`updatedAtMillis`)"
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_group_conversations_pendingInvite` " +
                    "ON `group_conversations` (`pendingInvite`)"
            )
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `group_participants` (
                    `groupId` TEXT NOT NULL,
                    `address` TEXT NOT NULL,
                    `role` TEXT,
                    `state` TEXT NOT NULL,
                    `aliasHint` TEXT,
                    `updatedAtMillis` INTEGER NOT NULL,
                    PRIMARY KEY(`groupId`, `address`),
                    FOREIGN KEY(`groupId`) REFERENCES `group_conversations`(`groupId`) ON UPDATE NO ACTION ON DELETE CASCADE
                )
                """.trimIndent()
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_group_participants_groupId` " +
                    "ON `group_participants` (`groupId`)"
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_group_participants_address` " +
                    "ON `group_participants` (`address`)"
            )
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `group_messages` (
                    `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    `groupId` TEXT NOT NULL,
                    `groupMessageId` TEXT,
                    `txId` TEXT,
                    `senderAddress` TEXT NOT NULL,
                    `payload` TEXT NOT NULL,
                    `payloadType` TEXT NOT NULL,
                    `direction` TEXT NOT NULL,
                    `isSystem` INTEGER NOT NULL,
                    `createdAtMillis` INTEGER NOT NULL,
                    FOREIGN KEY(`groupId`) REFERENCES `group_conversations`(`groupId`) ON UPDATE NO ACTION ON DELETE CASCADE
                )
                """.trimIndent()
            )
            // Ordering by (groupId, createdAtMillis, id) stays stable when two messages share a
            // millisecond, because id breaks the tie. groupMessageId and txId get plain indexes
            // only, so the schema does not reject duplicates of either.
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_group_messages_groupId_createdAtMillis_id` " +
                    "ON `group_messages` (`groupId`, `createdAtMillis`, `id`)"
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_group_messages_groupMessageId` " +
                    "ON `group_messages` (`groupMessageId`)"
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_group_messages_txId` " +
                    "ON `group_messages` (`txId`)"
            )
            // Seen events are keyed by eventId within a group. Recording the same event twice in
            // one group collides on the primary key, while the same eventId in another group is a
            // separate row.
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `group_seen_events` (
                    `groupId` TEXT NOT NULL,
                    `eventId` TEXT NOT NULL,
                    `txId` TEXT,
                    `seenAtMillis` INTEGER NOT NULL,
                    PRIMARY KEY(`groupId`, `eventId`),
                    FOREIGN KEY(`groupId`) REFERENCES `group_conversations`(`groupId`) ON UPDATE NO ACTION ON DELETE CASCADE
                )
            """.trimIndent()
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_group_seen_events_groupId` " +
                    "ON `group_seen_events` (`groupId`)"
            )
        }
    }

    // Contact requests are keyed by requestKey. peerAddress is indexed but not unique, so one peer
    // may have several requests. migration30To31 checks for accepted or pending rows per peer on
    // that basis.
    private val migration8To9 = object : Migration(8, 9) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `contact_requests` (
                    `requestKey` TEXT NOT NULL,
                    `peerAddress` TEXT NOT NULL,
                    `requesterAddress` TEXT NOT NULL,
                    `targetAddress` TEXT NOT NULL,
                    `knsDomain` TEXT,
                    `displayName` TEXT NOT NULL,
                    `bio` TEXT,
                    `direction` TEXT NOT NULL,
                    `status` TEXT NOT NULL,
                    `requestTxId` TEXT,
                    `requestBlockTimeMillis` INTEGER NOT NULL,
                    `responseTxId` TEXT,
                    `responseBlockTimeMillis` INTEGER,
                    `updatedAtMillis` INTEGER NOT NULL,
                    `isProvisional` INTEGER NOT NULL,
                    `verificationDeadlineMillis` INTEGER,
                    PRIMARY KEY(`requestKey`)
                )
                """.trimIndent()
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_contact_requests_peerAddress` " +
                    "ON `contact_requests` (`peerAddress`)"
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_contact_requests_direction_status` " +
                    "ON `contact_requests` (`direction`, `status`)"
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_contact_requests_updatedAtMillis` " +
                    "ON `contact_requests` (`updatedAtMillis`)"
            )
        }
    }

    // Stores per-peer message copies together with the time they were quarantined. Because the
    // txId index below is unique, each transaction has one row. A second insert with the same txId
    // fails, or is skipped under INSERT OR IGNORE.
    private val migration9To10 = object : Migration(9, 10) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `contact_request_quarantine_messages` (
                    `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    `peerAddress` TEXT NOT NULL,
                    `conversationId` TEXT NOT NULL,
                    `senderAddress` TEXT NOT NULL,
                    `txId` TEXT NOT NULL,
                    `payload` TEXT NOT NULL,
                    `payloadType` TEXT NOT NULL,
                    `direction` TEXT NOT NULL,
                    `createdAtMillis` INTEGER NOT NULL,
                    `quarantinedAtMillis` INTEGER NOT NULL
                )
                """.trimIndent()
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_contact_request_quarantine_messages_peerAddress_createdAtMillis` " +
                    "ON `contact_request_quarantine_messages` (`peerAddress`, `createdAtMillis`)"
            )
            db.execSQL(
                "CREATE UNIQUE INDEX IF NOT EXISTS `index_contact_request_quarantine_messages_txId` " +
                    "ON `contact_request_quarantine_messages` (`txId`)"
            )
        }
    }

    private val migration10To11 = object : Migration(10, 11) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("ALTER TABLE `contacts` ADD COLUMN `knsDomain` TEXT")
            // Copies displayName into knsDomain for contacts whose name source is kns, in any
            // letter case. COALESCE turns a NULL source into an empty string, so it never matches.
            // For example, source KNS with displayName name.kas is copied, a displayName of only
            // spaces is skipped by the TRIM test, and a NULL source keeps knsDomain NULL.
            db.execSQL(
                """
                UPDATE `contacts`
                SET `knsDomain` = `displayName`
                WHERE lower(COALESCE(`displayNameSource`, '')) = 'kns'
                  AND `displayName` IS NOT NULL
                  AND TRIM(`displayName`) != ''
                """.trimIndent()
            )
        }
    }

    private val migration11To12 = object : Migration(11, 12) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Rows whose txIds differ only in case are removed first, because the lowercase UPDATE
            // below would make them equal and CREATE UNIQUE INDEX would then fail. In each group
            // the kept row is the lowest id whose payloadType is not 'alnemex/push-%'. Only when
            // every row is a push row is the lowest id overall kept. E.g. ids 5 (push), 7 and 9
            // sharing txId 'AB'/'ab': 7 is kept, and 5 and 9 are deleted. SQLite's LIKE ignores
            // ASCII case, and a NULL payloadType makes the CASE yield NULL, so such a row survives
            // only through the MIN(`id`) fallback.
            db.execSQL(
                """
                DELETE FROM `messages`
                WHERE `txId` IS NOT NULL
                  AND TRIM(`txId`) != ''
                  AND `id` NOT IN (
                      SELECT `keep_id`
                      FROM (
                          SELECT COALESCE(
                              MIN(CASE WHEN `payloadType` NOT LIKE 'alnemex/push-%' THEN `id` END),
                              MIN(`id`)
                          ) AS `keep_id`
                          FROM `messages`
                          WHERE `txId` IS NOT NULL
                            AND TRIM(`txId`) != ''
                          GROUP BY lower(`txId`)
                      )
                  )
                """.trimIndent()
            )
            // After the delete above, each lowercase txId is left on a single non-blank row, so
            // lowercasing cannot turn two of them into equal values. SQLite's lower() folds only
            // ASCII letters.
            db.execSQL("UPDATE `messages` SET `txId` = lower(`txId`) WHERE `txId` IS NOT NULL")
            // From here on txId is unique. SQLite allows any number of NULLs under a unique index,
            // so rows without a txId are unaffected.
            db.execSQL(
                "CREATE UNIQUE INDEX IF NOT EXISTS `index_messages_txId` " +
                    "ON `messages` (`txId`)"
            )
        }
    }

    // The unique fastMessageId index created below also makes that column a valid parent key for
    // the fast_attachments foreign key in migration14To15. SQLite requires a referenced parent
    // column to be a primary key or to carry a unique index.
    private val migration12To13 = object : Migration(12, 13) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `fast_messages` (
                    `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    `fastMessageId` TEXT NOT NULL,
                    `conversationId` TEXT NOT NULL,
                    `senderAddress` TEXT NOT NULL,
                    `receiverAddress` TEXT NOT NULL,
                    `direction` TEXT NOT NULL,
                    `payloadKind` TEXT NOT NULL,
                    `deliveryKind` TEXT NOT NULL,
                    `encryptedEnvelope` TEXT NOT NULL,
                    `localPreviewText` TEXT,
                    `envelopeRef` TEXT,
                    `routeAlias` TEXT,
                    `status` TEXT NOT NULL,
                    `createdAtMillis` INTEGER NOT NULL,
                    `expiresAtMillis` INTEGER,
                    `receivedAtMillis` INTEGER,
                    `readAtMillis` INTEGER,
                    FOREIGN KEY(`conversationId`) REFERENCES `conversations`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE
                )
                """.trimIndent()
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_fast_messages_conversationId_createdAtMillis` " +
                    "ON `fast_messages` (`conversationId`, `createdAtMillis`)"
            )
            db.execSQL(
                "CREATE UNIQUE INDEX IF NOT EXISTS `index_fast_messages_fastMessageId` " +
                    "ON `fast_messages` (`fastMessageId`)"
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_fast_messages_status` " +
                    "ON `fast_messages` (`status`)"
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_fast_messages_expiresAtMillis` " +
                    "ON `fast_messages` (`expiresAtMillis`)"
            )
        }
    }

    private val migration13To14 = object : Migration(13, 14) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // migration12To13 already creates localPreviewText, so a file that ran that step has
            // the column and an unguarded ADD COLUMN would fail as a duplicate. The check turns
            // the step into a no-op there.
            if (!tableHasColumn(db, "fast_messages", "localPreviewText")) {
                db.execSQL("ALTER TABLE `fast_messages` ADD COLUMN `localPreviewText` TEXT")
            }
        }
    }

    // Holds attachment metadata for fast messages. fastMessageId is both the primary key and a
    // foreign key, so each fast message has at most one attachment row. That row cascades away
    // with its message or its conversation. Only materializationStatus and the identifying and
    // time columns are NOT NULL.
    private val migration14To15 = object : Migration(14, 15) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `fast_attachments` (
                    `fastMessageId` TEXT NOT NULL,
                    `conversationId` TEXT NOT NULL,
                    `direction` TEXT NOT NULL,
                    `payloadKind` TEXT NOT NULL,
                    `fileId` TEXT,
                    `fileName` TEXT,
                    `mimeType` TEXT,
                    `caption` TEXT,
                    `sizeBytes` INTEGER,
                    `sha256Hex` TEXT,
                    `fileExtension` TEXT,
                    `durationSeconds` REAL,
                    `waveformBarsJson` TEXT,
                    `qualityTier` TEXT,
                    `localPath` TEXT,
                    `previewPath` TEXT,
                    `materializationStatus` TEXT NOT NULL,
                    `errorMessage` TEXT,
                    `createdAtMillis` INTEGER NOT NULL,
                    `updatedAtMillis` INTEGER NOT NULL,
                    PRIMARY KEY(`fastMessageId`),
                    FOREIGN KEY(`fastMessageId`) REFERENCES `fast_messages`(`fastMessageId`) ON UPDATE NO ACTION ON DELETE CASCADE,
                    FOREIGN KEY(`conversationId`) REFERENCES `conversations`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE
                )
                """.trimIndent()
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_fast_attachments_conversationId` " +
                    "ON `fast_attachments` (`conversationId`)"
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_fast_attachments_materializationStatus` " +
                    "ON `fast_attachments` (`materializationStatus`)"
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_fast_attachments_fileId` " +
                    "ON `fast_attachments` (`fileId`)"
            )
        }
    }

    // Creates an outbox for group fast-feed events, with retry bookkeeping columns. The unique
    // eventId index rejects queueing the same event twice. The other indexes let queries filter by
    // status or group and order by nextAttemptAtMillis. The four-column index ends with
    // createdAtMillis and id, so rows due at the same time keep insertion order.
    private val migration15To16 = object : Migration(15, 16) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `group_fast_feed_outbox` (
                    `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    `groupId` TEXT NOT NULL,
                    `eventId` TEXT NOT NULL,
                    `clientLastKnownSeq` INTEGER,
                    `eventJson` TEXT NOT NULL,
                    `status` TEXT NOT NULL,
                    `attemptCount` INTEGER NOT NULL,
                    `createdAtMillis` INTEGER NOT NULL,
                    `nextAttemptAtMillis` INTEGER NOT NULL,
                    `lastAttemptAtMillis` INTEGER,
                    `lastError` TEXT
                )
                """.trimIndent()
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_group_fast_feed_outbox_status_nextAttemptAtMillis` " +
                    "ON `group_fast_feed_outbox` (`status`, `nextAttemptAtMillis`)"
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_group_fast_feed_outbox_groupId_status` " +
                    "ON `group_fast_feed_outbox` (`groupId`, `status`)"
            )
            // migration21To22 issues this same statement. IF NOT EXISTS makes it a no-op on files
            // that already ran this step.
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_group_fast_feed_outbox_groupId_nextAttempt_created_id` " +
                    "ON `group_fast_feed_outbox` (`groupId`, `nextAttemptAtMillis`, `createdAtMillis`, `id`)"
            )
            db.execSQL(
                "CREATE UNIQUE INDEX IF NOT EXISTS `index_group_fast_feed_outbox_eventId` " +
                    "ON `group_fast_feed_outbox` (`eventId`)"
            )
        }
    }

    // Creates the fast-feed event and cursor tables, then copies data into them from JSON rows in
    // state_snapshots. The snapshot rows themselves are left in place.
    private val migration16To17 = object : Migration(16, 17) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `group_fast_feed_events` (
                    `groupId` TEXT NOT NULL,
                    `eventId` TEXT NOT NULL,
                    `serverSeq` INTEGER NOT NULL,
                    `rawJson` TEXT NOT NULL,
                    `receivedAtMillis` INTEGER NOT NULL,
                    `decryptedAtMillis` INTEGER,
                    `updatedAtMillis` INTEGER NOT NULL,
                    PRIMARY KEY(`groupId`, `eventId`)
                )
                """.trimIndent()
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_group_fast_feed_events_groupId_serverSeq` " +
                    "ON `group_fast_feed_events` (`groupId`, `serverSeq`)"
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_group_fast_feed_events_groupId_decryptedAtMillis_serverSeq` " +
                    "ON `group_fast_feed_events` (`groupId`, `decryptedAtMillis`, `serverSeq`)"
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_group_fast_feed_events_receivedAtMillis` " +
                    "ON `group_fast_feed_events` (`receivedAtMillis`)"
            )
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `group_fast_feed_cursors` (
                    `groupId` TEXT NOT NULL,
                    `lastReceivedSeq` INTEGER NOT NULL,
                    `lastDecryptedSeq` INTEGER NOT NULL,
                    `pendingAck` INTEGER NOT NULL,
                    `ackFailureCount` INTEGER NOT NULL,
                    `lastAckAttemptAtMillis` INTEGER,
                    `updatedAtMillis` INTEGER NOT NULL,
                    PRIMARY KEY(`groupId`)
                )
                """.trimIndent()
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_group_fast_feed_cursors_pendingAck` " +
                    "ON `group_fast_feed_cursors` (`pendingAck`)"
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_group_fast_feed_cursors_updatedAtMillis` " +
                    "ON `group_fast_feed_cursors` (`updatedAtMillis`)"
            )
            // Only snapshots that pass every filter are copied: kind groups_fast_feed_event_v1,
            // valid JSON, non-blank group and event ids, numeric server_seq and
            // received_at_millis, and a text raw_json. groupId is trimmed and lowercased, while
            // eventId is only trimmed. CAST to INTEGER truncates reals, so server_seq 12.9 becomes
            // 12, and a missing decrypted_at_millis stays NULL. Snapshots that normalize to the
            // same key, such as group ' ABC ' and 'abc' with one event id, produce a single row.
            db.execSQL(
                """
                INSERT OR IGNORE INTO `group_fast_feed_events` (
                    `groupId`,
                    `eventId`,
                    `serverSeq`,
                    `rawJson`,
                    `receivedAtMillis`,
                    `decryptedAtMillis`,
                    `updatedAtMillis`
                )
                SELECT
                    lower(trim(json_extract(`json`, '$.group_id'))),
                    trim(json_extract(`json`, '$.event_id')),
                    CAST(json_extract(`json`, '$.server_seq') AS INTEGER),
                    json_extract(`json`, '$.raw_json'),
                    CAST(json_extract(`json`, '$.received_at_millis') AS INTEGER),
                    CAST(json_extract(`json`, '$.decrypted_at_millis') AS INTEGER),
                    `updatedAtMillis`
                FROM `state_snapshots`
                WHERE `kind` = 'groups_fast_feed_event_v1'
                  AND json_valid(`json`)
                  AND trim(coalesce(json_extract(`json`, '$.group_id'), '')) <> ''
                  AND trim(coalesce(json_extract(`json`, '$.event_id'), '')) <> ''
                  AND json_type(`json`, '$.server_seq') IN ('integer', 'real')
                  AND json_type(`json`, '$.received_at_millis') IN ('integer', 'real')
                  AND json_type(`json`, '$.raw_json') = 'text'
                """.trimIndent()
            )
            // A cursor snapshot needs a non-blank group id and numeric last_received_seq and
            // last_decrypted_seq. pending_ack becomes 1 for JSON true (json_extract yields 1), the
            // number 1 or the string true, and 0 for anything else, including a missing key. A
            // missing ack_failure_count becomes 0, and a missing updated_at_millis falls back to
            // the snapshot row's updatedAtMillis. Lowercased group ids collide on the primary key,
            // so one cursor per group survives.
            db.execSQL(
                """
                INSERT OR IGNORE INTO `group_fast_feed_cursors` (
                    `groupId`,
                    `lastReceivedSeq`,
                    `lastDecryptedSeq`,
                    `pendingAck`,
                    `ackFailureCount`,
                    `lastAckAttemptAtMillis`,
                    `updatedAtMillis`
                )
                SELECT
                    lower(trim(json_extract(`json`, '$.group_id'))),
                    CAST(json_extract(`json`, '$.last_received_seq') AS INTEGER),
                    CAST(json_extract(`json`, '$.last_decrypted_seq') AS INTEGER),
                    CASE
                        WHEN json_extract(`json`, '$.pending_ack') IN (1, 'true') THEN 1
                        ELSE 0
                    END,
                    CAST(coalesce(json_extract(`json`, '$.ack_failure_count'), 0) AS INTEGER),
                    CAST(json_extract(`json`, '$.last_ack_attempt_at_millis') AS INTEGER),
                    CAST(coalesce(json_extract(`json`, '$.updated_at_millis'), `updatedAtMillis`) AS INTEGER)
                FROM `state_snapshots`
                WHERE `kind` = 'groups_fast_feed_cursor_v1'
                  AND json_valid(`json`)
                  AND trim(coalesce(json_extract(`json`, '$.group_id'), '')) <> ''
                  AND json_type(`json`, '$.last_received_seq') IN ('integer', 'real')
                  AND json_type(`json`, '$.last_decrypted_seq') IN ('integer', 'real')
                """.trimIndent()
            )
        }
    }

    // Epoch keys are stored per group under (groupId, epochId). The membershipVersion index is not
    // unique, so several epochs can share one version.
    private val migration17To18 = object : Migration(17, 18) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `group_v2_epoch_keys` (
                    `groupId` TEXT NOT NULL,
                    `epochId` TEXT NOT NULL,
                    `membershipVersion` INTEGER NOT NULL,
                    `keyBase64Url` TEXT NOT NULL,
                    `createdAtMillis` INTEGER NOT NULL,
                    `updatedAtMillis` INTEGER NOT NULL,
                    PRIMARY KEY(`groupId`, `epochId`)
                )
                """.trimIndent()
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_group_v2_epoch_keys_groupId_membershipVersion` " +
                    "ON `group_v2_epoch_keys` (`groupId`, `membershipVersion`)"
            )
        }
    }

    // Join requests are keyed by requestId within a group. The three-column index is a prefix of
    // the four-column one created after it, which adds requestId as a tiebreaker for equal
    // createdAtMillis. migration24To25 repeats the four-column statement.
    private val migration18To19 = object : Migration(18, 19) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `group_fast_feed_join_requests` (
                    `groupId` TEXT NOT NULL,
                    `requestId` TEXT NOT NULL,
                    `joinCodeId` TEXT NOT NULL,
                    `requesterWallet` TEXT NOT NULL,
                    `requesterDeviceId` TEXT NOT NULL,
                    `state` TEXT NOT NULL,
                    `createdAtMillis` INTEGER NOT NULL,
                    `updatedAtMillis` INTEGER NOT NULL,
                    `joinRequestEventJson` TEXT NOT NULL,
                    `localUpdatedAtMillis` INTEGER NOT NULL,
                    PRIMARY KEY(`groupId`, `requestId`)
                )
                """.trimIndent()
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_group_fast_feed_join_requests_groupId_state_createdAtMillis` " +
                    "ON `group_fast_feed_join_requests` (`groupId`, `state`, `createdAtMillis`)"
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_group_fast_feed_join_requests_groupId_state_createdAtMillis_requestId` " +
                    "ON `group_fast_feed_join_requests` (`groupId`, `state`, `createdAtMillis`, `requestId`)"
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_group_fast_feed_join_requests_requesterWallet` " +
                    "ON `group_fast_feed_join_requests` (`requesterWallet`)"
            )
        }
    }

    // Tombstones keep one row per (groupId, address) and cascade with their group. A plain INSERT
    // of a second state for the same member collides on the primary key.
    private val migration19To20 = object : Migration(19, 20) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `group_membership_tombstones` (
                    `groupId` TEXT NOT NULL,
                    `address` TEXT NOT NULL,
                    `state` TEXT NOT NULL,
                    `sourceEventId` TEXT,
                    `updatedAtMillis` INTEGER NOT NULL,
                    PRIMARY KEY(`groupId`, `address`),
                    FOREIGN KEY(`groupId`) REFERENCES `group_conversations`(`groupId`) ON UPDATE NO ACTION ON DELETE CASCADE
                )
                """.trimIndent()
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_group_membership_tombstones_groupId` " +
                    "ON `group_membership_tombstones` (`groupId`)"
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_group_membership_tombstones_address` " +
                    "ON `group_membership_tombstones` (`address`)"
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_group_membership_tombstones_updatedAtMillis` " +
                    "ON `group_membership_tombstones` (`updatedAtMillis`)"
            )
        }
    }

    private val migration20To21 = object : Migration(20, 21) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // DROP INDEX IF EXISTS does nothing when the older two-column index is absent. The
            // three-column index from migration7To8 is then ensured, which is a no-op where it
            // already exists.
            db.execSQL("DROP INDEX IF EXISTS `index_group_messages_groupId_createdAtMillis`")
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_group_messages_groupId_createdAtMillis_id` " +
                    "ON `group_messages` (`groupId`, `createdAtMillis`, `id`)"
            )
        }
    }

    // This is the same statement as in migration15To16, so files that created the outbox there see
    // no change. Only an outbox that lacks the index gains it.
    private val migration21To22 = object : Migration(21, 22) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_group_fast_feed_outbox_groupId_nextAttempt_created_id` " +
                    "ON `group_fast_feed_outbox` (`groupId`, `nextAttemptAtMillis`, `createdAtMillis`, `id`)"
            )
        }
    }

    // The membership audit trail has no foreign key to group_conversations, so audit rows stay
    // after a group is deleted. Both indexes end in (createdAtMillis, id), giving an ordered
    // history per group or per address.
    private val migration22To23 = object : Migration(22, 23) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `group_membership_audit_events` (
                    `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    `groupId` TEXT NOT NULL,
                    `address` TEXT NOT NULL,
                    `previousRole` TEXT,
                    `previousState` TEXT,
                    `nextRole` TEXT,
                    `nextState` TEXT NOT NULL,
                    `sourceEventId` TEXT,
                    `createdAtMillis` INTEGER NOT NULL
                )
                """.trimIndent()
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_group_membership_audit_events_groupId_createdAtMillis_id` " +
                    "ON `group_membership_audit_events` (`groupId`, `createdAtMillis`, `id`)"
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_group_membership_audit_events_address_createdAtMillis_id` " +
                    "ON `group_membership_audit_events` (`address`, `createdAtMillis`, `id`)"
            )
        }
    }

    // Extends the (status, nextAttemptAtMillis) index from migration15To16 with createdAtMillis
    // and id. A query across all groups can then take rows of one status in due, creation and id
    // order from the index.
    private val migration23To24 = object : Migration(23, 24) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_group_fast_feed_outbox_status_nextAttempt_created_id` " +
                    "ON `group_fast_feed_outbox` (`status`, `nextAttemptAtMillis`, `createdAtMillis`, `id`)"
            )
        }
    }

    // This is the same four-column statement as in migration18To19, so files that already ran that
    // step see no change.
    private val migration24To25 = object : Migration(24, 25) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_group_fast_feed_join_requests_groupId_state_createdAtMillis_requestId` " +
                    "ON `group_fast_feed_join_requests` (`groupId`, `state`, `createdAtMillis`, `requestId`)"
            )
        }
    }

    // Each avatar column is added only if it is absent, so a table that already has some of them
    // gains just the missing ones. All three columns are nullable.
    private val migration25To26 = object : Migration(25, 26) {
        override fun migrate(db: SupportSQLiteDatabase) {
            if (!tableHasColumn(db, "group_conversations", "avatarEmoji")) {
                db.execSQL("ALTER TABLE `group_conversations` ADD COLUMN `avatarEmoji` TEXT")
            }
            if (!tableHasColumn(db, "group_conversations", "avatarImageBase64")) {
                db.execSQL("ALTER TABLE `group_conversations` ADD COLUMN `avatarImageBase64` TEXT")
            }
            if (!tableHasColumn(db, "group_conversations", "avatarUpdatedAtMillis")) {
                db.execSQL("ALTER TABLE `group_conversations` ADD COLUMN `avatarUpdatedAtMillis` INTEGER")
            }
        }
    }

    // Declared out of version order, but Room places it between 37 and 38 regardless of where it
    // sits in this object. The column check keeps a table that already has avatarEventId from
    // failing the ALTER.
    internal val migration37To38 = object : Migration(37, 38) {
        override fun migrate(db: SupportSQLiteDatabase) {
            if (!tableHasColumn(db, "group_conversations", "avatarEventId")) {
                db.execSQL("ALTER TABLE `group_conversations` ADD COLUMN `avatarEventId` TEXT")
            }
        }
    }

    // Creates the invite ingress queue. The unique operationId index rejects a second row for the
    // same operation. terminalAtMillis, boundWalletAddress and all the claim columns are nullable.
    internal val migration38To39 = object : Migration(38, 39) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `pending_invite_ingress` (
                    `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    `operationId` TEXT NOT NULL,
                    `kind` TEXT NOT NULL,
                    `rawValue` TEXT NOT NULL,
                    `receivedAtMillis` INTEGER NOT NULL,
                    `state` TEXT NOT NULL,
                    `terminalAtMillis` INTEGER,
                    `boundWalletAddress` TEXT,
                    `claimToken` TEXT,
                    `claimSessionId` TEXT,
                    `claimedAtMillis` INTEGER,
                    `claimExpiresAtMillis` INTEGER
                )
                """.trimIndent()
            )
            db.execSQL(
                "CREATE UNIQUE INDEX IF NOT EXISTS `index_pending_invite_ingress_operationId` " +
                    "ON `pending_invite_ingress` (`operationId`)"
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_pending_invite_ingress_kind_state_receivedAtMillis` " +
                    "ON `pending_invite_ingress` (`kind`, `state`, `receivedAtMillis`)"
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_pending_invite_ingress_boundWalletAddress_state` " +
                    "ON `pending_invite_ingress` (`boundWalletAddress`, `state`)"
            )
        }
    }

    // 35 to 36 and 36 to 37 run the same two calls. A file that moves from 35 to 37 in one open
    // therefore runs the repair and the overview trigger install twice, and onOpen installs the
    // triggers again after that.
    internal val migration35To36 = object : Migration(35, 36) {
        override fun migrate(db: SupportSQLiteDatabase) {
            AlneMexInternalGroupTransportSql.repair(db)
            AlneMexChatOverviewSql.installTriggers(db)
        }
    }

    internal val migration36To37 = object : Migration(36, 37) {
        override fun migrate(db: SupportSQLiteDatabase) {
            AlneMexInternalGroupTransportSql.repair(db)
            AlneMexChatOverviewSql.installTriggers(db)
        }
    }

    // canonicalRequestId is nullable and not backfilled, so existing join requests start at NULL.
    // The index statement runs even when the column check skips the ALTER, and IF NOT EXISTS keeps
    // it from failing.
    internal val migration39To40 = object : Migration(39, 40) {
        override fun migrate(db: SupportSQLiteDatabase) {
            if (!tableHasColumn(db, "group_fast_feed_join_requests", "canonicalRequestId")) {
                db.execSQL("ALTER TABLE `group_fast_feed_join_requests` ADD COLUMN `canonicalRequestId` TEXT")
            }
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_group_fast_feed_join_requests_groupId_canonicalRequestId` " +
                    "ON `group_fast_feed_join_requests` (`groupId`, `canonicalRequestId`)"
            )
        }
    }

    // Derived wallet addresses, keyed by address. The unique index on (walletRootId, account,
    // chain, addressIndex) maps one derivation position within a wallet root to one address. The
    // three flag columns default to 0, so a row inserted without them starts inactive and
    // unexposed.
    internal val migration26To27 = object : Migration(26, 27) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `wallet_addresses` (
                    `walletRootId` TEXT NOT NULL,
                    `address` TEXT NOT NULL,
                    `publicKeyHex` TEXT NOT NULL,
                    `network` TEXT NOT NULL,
                    `derivationSchemeVersion` INTEGER NOT NULL,
                    `account` INTEGER NOT NULL,
                    `chain` INTEGER NOT NULL,
                    `addressIndex` INTEGER NOT NULL,
                    `compartment` TEXT NOT NULL,
                    `role` TEXT NOT NULL,
                    `label` TEXT,
                    `state` TEXT NOT NULL,
                    `activeForIdentity` INTEGER NOT NULL DEFAULT 0,
                    `activeForReceive` INTEGER NOT NULL DEFAULT 0,
                    `exposedToContacts` INTEGER NOT NULL DEFAULT 0,
                    `clusterId` TEXT,
                    `createdAtMillis` INTEGER NOT NULL,
                    `firstSeenAtMillis` INTEGER,
                    `lastUsedAtMillis` INTEGER,
                    `lastScannedAtMillis` INTEGER,
                    PRIMARY KEY(`address`)
                )
                """.trimIndent()
            )
            db.execSQL(
                "CREATE UNIQUE INDEX IF NOT EXISTS `index_wallet_addresses_walletRootId_account_chain_addressIndex` " +
                    "ON `wallet_addresses` (`walletRootId`, `account`, `chain`, `addressIndex`)"
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_wallet_addresses_walletRootId_compartment_state` " +
                    "ON `wallet_addresses` (`walletRootId`, `compartment`, `state`)"
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_wallet_addresses_walletRootId_clusterId` " +
                    "ON `wallet_addresses` (`walletRootId`, `clusterId`)"
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_wallet_addresses_walletRootId_activeForIdentity` " +
                    "ON `wallet_addresses` (`walletRootId`, `activeForIdentity`)"
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_wallet_addresses_walletRootId_activeForReceive` " +
                    "ON `wallet_addresses` (`walletRootId`, `activeForReceive`)"
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_wallet_addresses_lastScannedAtMillis` " +
                    "ON `wallet_addresses` (`lastScannedAtMillis`)"
            )
        }
    }

    // Payment requests are keyed by (walletRootId, direction, identityAddress, requestId). The
    // unique nonce index means a nonce is used once per wallet root, direction and identity
    // address. For example, two different requestIds with the same nonce under the same three
    // values collide. amountSompi may be NULL.
    internal val migration27To28 = object : Migration(27, 28) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `wallet_payment_requests` (
                    `walletRootId` TEXT NOT NULL,
                    `direction` TEXT NOT NULL,
                    `identityAddress` TEXT NOT NULL,
                    `requestId` TEXT NOT NULL,
                    `nonce` TEXT NOT NULL,
                    `canonicalHash` TEXT NOT NULL,
                    `network` TEXT NOT NULL,
                    `recipientAddress` TEXT NOT NULL,
                    `amountSompi` INTEGER,
                    `expiresAtMillis` INTEGER NOT NULL,
                    `state` TEXT NOT NULL,
                    `admittedAtMillis` INTEGER NOT NULL,
                    `updatedAtMillis` INTEGER NOT NULL,
                    `paidTxId` TEXT,
                    `paidAtMillis` INTEGER,
                    PRIMARY KEY(`walletRootId`, `direction`, `identityAddress`, `requestId`)
                )
                """.trimIndent()
            )
            db.execSQL(
                "CREATE UNIQUE INDEX IF NOT EXISTS `index_wallet_payment_requests_walletRootId_direction_identityAddress_nonce` " +
                    "ON `wallet_payment_requests` (`walletRootId`, `direction`, `identityAddress`, `nonce`)"
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_wallet_payment_requests_walletRootId_state_expiresAtMillis` " +
                    "ON `wallet_payment_requests` (`walletRootId`, `state`, `expiresAtMillis`)"
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_wallet_payment_requests_paidTxId` " +
                    "ON `wallet_payment_requests` (`paidTxId`)"
            )
        }
    }

    // Stores one receive-state row per walletRootId. currentAddress is unique across all rows, so
    // two wallet roots cannot share a current address. graceAddress and graceUntilMillis get plain
    // indexes only.
    internal val migration28To29 = object : Migration(28, 29) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `wallet_communication_receive_state` (
                    `walletRootId` TEXT NOT NULL,
                    `network` TEXT NOT NULL,
                    `currentAddress` TEXT NOT NULL,
                    `graceAddress` TEXT,
                    `graceUntilMillis` INTEGER,
                    `sequence` INTEGER NOT NULL,
                    `updatedAtMillis` INTEGER NOT NULL,
                    PRIMARY KEY(`walletRootId`)
                )
                """.trimIndent()
            )
            db.execSQL(
                "CREATE UNIQUE INDEX IF NOT EXISTS `index_wallet_communication_receive_state_currentAddress` " +
                    "ON `wallet_communication_receive_state` (`currentAddress`)"
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_wallet_communication_receive_state_graceAddress` " +
                    "ON `wallet_communication_receive_state` (`graceAddress`)"
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_wallet_communication_receive_state_graceUntilMillis` " +
                    "ON `wallet_communication_receive_state` (`graceUntilMillis`)"
            )
        }
    }

    // Profile presentations are keyed by (walletScope, ownerAddress, presentationScope). The
    // indexes support listing one scope and finding rows by presentedOwnerAddress. Unlike the
    // other time columns here, knsUpdatedAtMillis is NOT NULL.
    internal val migration29To30 = object : Migration(29, 30) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `profile_presentations` (
                    `walletScope` TEXT NOT NULL,
                    `ownerAddress` TEXT NOT NULL,
                    `presentationScope` TEXT NOT NULL,
                    `displayName` TEXT,
                    `emoji` TEXT,
                    `fileReferenceJson` TEXT,
                    `localImagePath` TEXT,
                    `updatedAtMillis` INTEGER NOT NULL,
                    `avatarAssetId` TEXT,
                    `presentedOwnerAddress` TEXT NOT NULL,
                    `avatarRevisionCounter` INTEGER,
                    `avatarRevisionId` TEXT,
                    `avatarKind` TEXT,
                    `avatarContentSha256Hex` TEXT,
                    `avatarMimeType` TEXT,
                    `avatarSizeBytes` INTEGER,
                    `avatarWidth` INTEGER,
                    `avatarHeight` INTEGER,
                    `avatarEmoji` TEXT,
                    `avatarKnsName` TEXT,
                    `avatarKnsUrl` TEXT,
                    `avatarKnsObservedSha256Hex` TEXT,
                    `avatarUpdatedAtMillis` INTEGER,
                    `avatarOwnerSignatureHex` TEXT,
                    `knsLocalImagePath` TEXT,
                    `knsAvatarAssetId` TEXT,
                    `knsAvatarUrl` TEXT,
                    `knsObservedSha256Hex` TEXT,
                    `knsUpdatedAtMillis` INTEGER NOT NULL,
                    PRIMARY KEY(`walletScope`, `ownerAddress`, `presentationScope`)
                )
                """.trimIndent()
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_profile_presentations_walletScope_presentationScope` " +
                    "ON `profile_presentations` (`walletScope`, `presentationScope`)"
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_profile_presentations_walletScope_presentedOwnerAddress` " +
                    "ON `profile_presentations` (`walletScope`, `presentedOwnerAddress`)"
            )
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `kns_profile_cache` (
                    `address` TEXT NOT NULL,
                    `primaryDomain` TEXT,
                    `primaryInscriptionId` TEXT,
                    `profileAvatarUrl` TEXT,
                    `profileBio` TEXT,
                    `redirectUrl` TEXT,
                    `x` TEXT,
                    `website` TEXT,
                    `telegram` TEXT,
                    `discord` TEXT,
                    `contactEmail` TEXT,
                    `bannerUrl` TEXT,
                    `github` TEXT,
                    `fetchedAtMillis` INTEGER NOT NULL,
                    PRIMARY KEY(`address`)
                )
                """.trimIndent()
            )
            // KNS domains are stored per cached address in position order, and reference
            // kns_profile_cache.address with ON DELETE CASCADE. Deleting a cache row therefore
            // removes its domains when foreign keys are enforced.
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `kns_profile_domains` (
                    `address` TEXT NOT NULL,
                    `position` INTEGER NOT NULL,
                    `fullName` TEXT NOT NULL,
                    `inscriptionId` TEXT NOT NULL,
                    `status` TEXT NOT NULL,
                    PRIMARY KEY(`address`, `position`),
                    FOREIGN KEY(`address`) REFERENCES `kns_profile_cache`(`address`) ON UPDATE NO ACTION ON DELETE CASCADE
                )
                """.trimIndent()
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_kns_profile_domains_address` " +
                    "ON `kns_profile_domains` (`address`)"
            )
        }
    }

    // Adds overview columns, creates the read-cursor, overview and state tables, marks the state
    // pending, and seeds rows. A direct row is visible only when no backup tombstone exists for
    // its conversation or contact, and when an accepted request exists, or no request is pending,
    // or the peer is a contact with no pending incoming request. For example, a contact whose only
    // request is pending and outgoing is visible. One with a pending incoming request and nothing
    // accepted is hidden.
    internal val migration30To31 = object : Migration(30, 31) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Existing message rows get projection version 0, preview kind message and both flags
            // at 0. The DEFAULT clauses are what let SQLite add these NOT NULL columns to
            // populated tables.
            db.execSQL("ALTER TABLE `messages` ADD COLUMN `overviewProjectionVersion` INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE `messages` ADD COLUMN `overviewPreviewKind` TEXT NOT NULL DEFAULT 'message'")
            db.execSQL("ALTER TABLE `messages` ADD COLUMN `overviewPreviewText` TEXT")
            db.execSQL("ALTER TABLE `messages` ADD COLUMN `overviewVisible` INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE `messages` ADD COLUMN `overviewUnreadEligible` INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE `fast_messages` ADD COLUMN `overviewProjectionVersion` INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE `fast_messages` ADD COLUMN `overviewPreviewKind` TEXT NOT NULL DEFAULT 'message'")
            db.execSQL("ALTER TABLE `fast_messages` ADD COLUMN `overviewPreviewText` TEXT")
            db.execSQL("ALTER TABLE `fast_messages` ADD COLUMN `overviewVisible` INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE `fast_messages` ADD COLUMN `overviewUnreadEligible` INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE `group_messages` ADD COLUMN `overviewProjectionVersion` INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE `group_messages` ADD COLUMN `overviewPreviewKind` TEXT NOT NULL DEFAULT 'message'")
            db.execSQL("ALTER TABLE `group_messages` ADD COLUMN `overviewPreviewText` TEXT")
            db.execSQL("ALTER TABLE `group_messages` ADD COLUMN `overviewVisible` INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE `group_messages` ADD COLUMN `overviewUnreadEligible` INTEGER NOT NULL DEFAULT 0")
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `group_chat_read_cursors` (
                    `groupId` TEXT NOT NULL,
                    `messageCreatedAtMillis` INTEGER NOT NULL,
                    `localMessageId` INTEGER NOT NULL,
                    `updatedAtMillis` INTEGER NOT NULL,
                    PRIMARY KEY(`groupId`),
                    FOREIGN KEY(`groupId`) REFERENCES `group_conversations`(`groupId`) ON UPDATE NO ACTION ON DELETE CASCADE
                )
                """.trimIndent()
            )
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `chat_overview_rows` (
                    `chatKey` TEXT NOT NULL,
                    `chatKind` TEXT NOT NULL,
                    `conversationId` TEXT,
                    `peerAddress` TEXT,
                    `conversationAlias` TEXT,
                    `conversationCreatedAtMillis` INTEGER,
                    `contactAlias` TEXT,
                    `contactDisplayName` TEXT,
                    `contactKnsDomain` TEXT,
                    `groupId` TEXT,
                    `groupName` TEXT,
                    `groupCreatedBy` TEXT,
                    `groupCreatedAtMillis` INTEGER,
                    `groupPendingInvite` INTEGER NOT NULL,
                    `groupPendingInviteFromAddress` TEXT,
                    `groupUpdatedAtMillis` INTEGER,
                    `previewKind` TEXT NOT NULL,
                    `previewText` TEXT,
                    `previewOutbound` INTEGER NOT NULL,
                    `previewTransport` TEXT,
                    `lastActivityAtMillis` INTEGER NOT NULL,
                    `unreadInboundCount` INTEGER NOT NULL,
                    `visible` INTEGER NOT NULL,
                    `projectionVersion` INTEGER NOT NULL,
                    PRIMARY KEY(`chatKey`)
                )
                """.trimIndent()
            )
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `chat_overview_migration_state` (
                    `schemaVersion` INTEGER NOT NULL,
                    `legacyGroupReadCursorComplete` INTEGER NOT NULL,
                    `messageProjectionComplete` INTEGER NOT NULL,
                    `fastProjectionComplete` INTEGER NOT NULL,
                    `groupProjectionComplete` INTEGER NOT NULL,
                    `completedAtMillis` INTEGER,
                    `updatedAtMillis` INTEGER NOT NULL,
                    PRIMARY KEY(`schemaVersion`)
                )
                """.trimIndent()
            )
            // Runs right after the state table exists and before any seeding. New files instead
            // get markFreshDatabaseComplete from the onCreate callback.
            AlneMexChatOverviewMigrationStateSql.markLegacyDatabasePending(db)
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_chat_overview_rows_visible_lastActivityAtMillis` " +
                    "ON `chat_overview_rows` (`visible`, `lastActivityAtMillis`)"
            )
            // SQLite lets many NULLs share a unique index. Direct rows, whose groupId is NULL, and
            // group rows, whose conversationId is NULL, therefore coexist, while each conversation
            // or group gets at most one row.
            db.execSQL(
                "CREATE UNIQUE INDEX IF NOT EXISTS `index_chat_overview_rows_conversationId` " +
                    "ON `chat_overview_rows` (`conversationId`)"
            )
            db.execSQL(
                "CREATE UNIQUE INDEX IF NOT EXISTS `index_chat_overview_rows_groupId` " +
                    "ON `chat_overview_rows` (`groupId`)"
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_messages_overviewProjectionVersion` ON `messages` (`overviewProjectionVersion`)"
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_fast_messages_overviewProjectionVersion` ON `fast_messages` (`overviewProjectionVersion`)"
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_group_messages_overviewProjectionVersion` ON `group_messages` (`overviewProjectionVersion`)"
            )
            // Seed overview rows before the triggers are installed; INSERT OR IGNORE
            // keeps a repeated run harmless.
            db.execSQL(
                """
                INSERT OR IGNORE INTO `chat_overview_rows` (
                    `chatKey`, `chatKind`, `conversationId`, `peerAddress`,
                    `conversationAlias`, `conversationCreatedAtMillis`, `contactAlias`,
                    `contactDisplayName`, `contactKnsDomain`, `groupId`, `groupName`,
                    `groupCreatedBy`, `groupCreatedAtMillis`, `groupPendingInvite`,
                    `groupPendingInviteFromAddress`, `groupUpdatedAtMillis`, `previewKind`,
                    `previewText`, `previewOutbound`, `previewTransport`, `lastActivityAtMillis`,
                    `unreadInboundCount`, `visible`, `projectionVersion`
                )
                SELECT 'direct:' || c.id, 'direct', c.id, c.peerAddress,
                       c.alias, c.createdAtMillis,
                       (SELECT alias FROM contacts
                        WHERE lower(trim(address)) = lower(trim(c.peerAddress)) LIMIT 1),
                       (SELECT displayName FROM contacts
                        WHERE lower(trim(address)) = lower(trim(c.peerAddress)) LIMIT 1),
                       (SELECT knsDomain FROM contacts
                        WHERE lower(trim(address)) = lower(trim(c.peerAddress)) LIMIT 1),
                       NULL, NULL, NULL, NULL, 0, NULL, NULL,
                       'none', NULL, 0, NULL,
                       COALESCE(c.lastMessageAtMillis, c.createdAtMillis), 0,
                       CASE WHEN
                         NOT EXISTS (
                           SELECT 1 FROM state_snapshots AS tombstone
                           WHERE tombstone.`key` =
                             'backup_tombstone:conversation:' || trim(c.id)
                         )
                         AND NOT EXISTS (
                           SELECT 1 FROM state_snapshots AS tombstone
                           WHERE tombstone.`key` =
                             'backup_tombstone:contact:' || lower(trim(c.peerAddress))
                         )
                         AND (
                           EXISTS (
                             SELECT 1 FROM contact_requests AS accepted
                             WHERE lower(trim(accepted.peerAddress)) =
                               lower(trim(c.peerAddress))
                               AND lower(trim(accepted.status)) = 'accepted'
                           )
                           OR NOT EXISTS (
                             SELECT 1 FROM contact_requests AS pending
                             WHERE lower(trim(pending.peerAddress)) =
                               lower(trim(c.peerAddress))
                               AND lower(trim(pending.status)) = 'pending'
                           )
                           OR (
                             EXISTS (
                               SELECT 1 FROM contacts AS contact
                               WHERE lower(trim(contact.address)) = lower(trim(c.peerAddress))
                             )
                             AND NOT EXISTS (
                               SELECT 1 FROM contact_requests AS incoming
                               WHERE lower(trim(incoming.peerAddress)) = lower(trim(c.peerAddress))
                                 AND lower(trim(incoming.status)) = 'pending'
                                 AND lower(trim(incoming.direction)) = 'incoming'
                             )
                           )
                         ) THEN 1 ELSE 0 END,
                       0
                FROM conversations AS c
                """.trimIndent()
            )
            // Group rows use chatKey group: plus the groupId and take updatedAtMillis as last
            // activity. They show a pending_invite preview when pendingInvite is 1 and are visible
            // only while isArchived is 0. Direct rows above use direct: plus the conversation id
            // and fall back from lastMessageAtMillis to createdAtMillis. Every seeded row starts
            // with unread count and projectionVersion at 0.
            db.execSQL(
                """
                INSERT OR IGNORE INTO `chat_overview_rows` (
                    `chatKey`, `chatKind`, `conversationId`, `peerAddress`,
                    `conversationAlias`, `conversationCreatedAtMillis`, `contactAlias`,
                    `contactDisplayName`, `contactKnsDomain`, `groupId`, `groupName`,
                    `groupCreatedBy`, `groupCreatedAtMillis`, `groupPendingInvite`,
                    `groupPendingInviteFromAddress`, `groupUpdatedAtMillis`, `previewKind`,
                    `previewText`, `previewOutbound`, `previewTransport`, `lastActivityAtMillis`,
                    `unreadInboundCount`, `visible`, `projectionVersion`
                )
                SELECT 'group:' || g.groupId, 'group', NULL, NULL,
                       NULL, NULL, NULL, NULL, NULL,
                       g.groupId, g.name, g.createdBy, g.createdAtMillis,
                       g.pendingInvite, g.pendingInviteFromAddress, g.updatedAtMillis,
                       CASE WHEN g.pendingInvite = 1 THEN 'pending_invite' ELSE 'none' END,
                       NULL, 0, NULL,
                       g.updatedAtMillis,
                       0, CASE WHEN g.isArchived = 0 THEN 1 ELSE 0 END, 0
                FROM group_conversations AS g
                """.trimIndent()
            )
            // The triggers are installed last, after both seeding statements. The callback's
            // onOpen installs them again on every later open.
            AlneMexChatOverviewSql.installTriggers(db)
        }
    }
    // connectionKind is NOT NULL with default connected, so every existing contact becomes
    // connected. The three contact_requests columns are nullable. Each ALTER is skipped when its
    // column is already there.
    internal val migration31To32 = object : Migration(31, 32) {
        override fun migrate(db: SupportSQLiteDatabase) {
            if (!tableHasColumn(db, "contacts", "connectionKind")) {
                db.execSQL(
                    "ALTER TABLE `contacts` ADD COLUMN `connectionKind` " +
                        "TEXT NOT NULL DEFAULT 'connected'"
                )
            }
            if (!tableHasColumn(db, "contact_requests", "protocolPurpose")) {
                db.execSQL("ALTER TABLE `contact_requests` ADD COLUMN `protocolPurpose` TEXT")
            }
            if (!tableHasColumn(db, "contact_requests", "inviteId")) {
                db.execSQL("ALTER TABLE `contact_requests` ADD COLUMN `inviteId` TEXT")
            }
            if (!tableHasColumn(db, "contact_requests", "inviteMode")) {
                db.execSQL("ALTER TABLE `contact_requests` ADD COLUMN `inviteMode` TEXT")
            }
            // Pending invites are keyed by an AUTOINCREMENT id, and the unique inviteId index
            // stores each invite id only once.
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `pending_contact_invites` (
                    `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    `inviteId` TEXT NOT NULL,
                    `rawInviteLink` TEXT NOT NULL,
                    `mode` TEXT NOT NULL,
                    `receivedAtMillis` INTEGER NOT NULL,
                    `expiresAtMillis` INTEGER NOT NULL,
                    `state` TEXT NOT NULL,
                    `terminalAtMillis` INTEGER,
                    `claimToken` TEXT,
                    `claimSessionId` TEXT,
                    `claimedAtMillis` INTEGER,
                    `claimExpiresAtMillis` INTEGER
                )
                """.trimIndent()
            )
            db.execSQL(
                "CREATE UNIQUE INDEX IF NOT EXISTS `index_pending_contact_invites_inviteId` " +
                    "ON `pending_contact_invites` (`inviteId`)"
            )
        }
    }

    // Creates dispatch rows, one per inviteId. The unique outboxId index also ties each outbox row
    // to at most one invite.
    internal val migration32To33 = object : Migration(32, 33) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `contact_invite_chain_dispatches` (
                    `inviteId` TEXT NOT NULL,
                    `requestKey` TEXT NOT NULL,
                    `peerAddress` TEXT NOT NULL,
                    `conversationId` TEXT NOT NULL,
                    `outboxId` INTEGER NOT NULL,
                    `outboxPayload` TEXT NOT NULL,
                    `outboxPayloadType` TEXT NOT NULL,
                    `outboxCreatedAtMillis` INTEGER NOT NULL,
                    `state` TEXT NOT NULL,
                    `submittedTxId` TEXT,
                    `createdAtMillis` INTEGER NOT NULL,
                    `updatedAtMillis` INTEGER NOT NULL,
                    `acceptedAtMillis` INTEGER,
                    PRIMARY KEY(`inviteId`)
                )
                """.trimIndent()
            )
            db.execSQL(
                "CREATE UNIQUE INDEX IF NOT EXISTS `index_contact_invite_chain_dispatches_outboxId` " +
                    "ON `contact_invite_chain_dispatches` (`outboxId`)"
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_contact_invite_chain_dispatches_peerAddress` " +
                    "ON `contact_invite_chain_dispatches` (`peerAddress`)"
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_contact_invite_chain_dispatches_state_updatedAtMillis` " +
                    "ON `contact_invite_chain_dispatches` (`state`, `updatedAtMillis`)"
            )
            // The live registry is keyed by inviteId. Its (state, expiresAtMillis) index lets
            // queries select rows by state in expiry order.
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `contact_invite_live_registry` (
                    `inviteId` TEXT NOT NULL,
                    `walletAddress` TEXT NOT NULL,
                    `expiresAtMillis` INTEGER NOT NULL,
                    `state` TEXT NOT NULL,
                    `registeredAtMillis` INTEGER NOT NULL,
                    `peerAddress` TEXT,
                    `conversationId` TEXT,
                    `completedAtMillis` INTEGER,
                    `consumedAtMillis` INTEGER,
                    `updatedAtMillis` INTEGER NOT NULL,
                    PRIMARY KEY(`inviteId`)
                )
                """.trimIndent()
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_contact_invite_live_registry_state_expiresAtMillis` " +
                    "ON `contact_invite_live_registry` (`state`, `expiresAtMillis`)"
            )
            // The public cache is keyed by walletAddress and has a unique inviteId, so a wallet
            // holds one cached invite and an invite belongs to one wallet.
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `contact_invite_public_cache` (
                    `walletAddress` TEXT NOT NULL,
                    `inviteId` TEXT NOT NULL,
                    `ownerAddress` TEXT NOT NULL,
                    `ownerIdentityPubkey` TEXT NOT NULL,
                    `ownerDisplayName` TEXT NOT NULL,
                    `ownerAvatarRef` TEXT,
                    `createdAtMillis` INTEGER NOT NULL,
                    `expiresAtMillis` INTEGER,
                    `signature` TEXT NOT NULL,
                    `updatedAtMillis` INTEGER NOT NULL,
                    PRIMARY KEY(`walletAddress`)
                )
                """.trimIndent()
            )
            db.execSQL(
                "CREATE UNIQUE INDEX IF NOT EXISTS `index_contact_invite_public_cache_inviteId` " +
                    "ON `contact_invite_public_cache` (`inviteId`)"
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_contact_invite_public_cache_expiresAtMillis` " +
                    "ON `contact_invite_public_cache` (`expiresAtMillis`)"
            )
            // Route aliases, like the capabilities below, form a list per wallet. The
            // (walletAddress, value) key lets a value appear once per wallet, and ordinal, indexed
            // with walletAddress, keeps the list order.
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `contact_invite_public_cache_route_aliases` (
                    `walletAddress` TEXT NOT NULL,
                    `value` TEXT NOT NULL,
                    `ordinal` INTEGER NOT NULL,
                    PRIMARY KEY(`walletAddress`, `value`)
                )
                """.trimIndent()
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_contact_invite_public_cache_route_aliases_walletAddress_ordinal` " +
                    "ON `contact_invite_public_cache_route_aliases` (`walletAddress`, `ordinal`)"
            )
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `contact_invite_public_cache_capabilities` (
                    `walletAddress` TEXT NOT NULL,
                    `value` TEXT NOT NULL,
                    `ordinal` INTEGER NOT NULL,
                    PRIMARY KEY(`walletAddress`, `value`)
                )
                """.trimIndent()
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_contact_invite_public_cache_capabilities_walletAddress_ordinal` " +
                    "ON `contact_invite_public_cache_capabilities` (`walletAddress`, `ordinal`)"
            )
        }
    }

    // These ADD COLUMN statements have no column check. SQLite rejects adding a column that
    // already exists, and that error surfaces as the open failure handled in openDatabase. The
    // amount fields are TEXT, so amounts are stored as strings.
    internal val migration33To34 = object : Migration(33, 34) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("ALTER TABLE `contact_invite_chain_dispatches` ADD COLUMN `preparedTransactionHex` TEXT")
            db.execSQL("ALTER TABLE `contact_invite_chain_dispatches` ADD COLUMN `preparedPayloadHex` TEXT")
            db.execSQL("ALTER TABLE `contact_invite_chain_dispatches` ADD COLUMN `preparedTotalInputSompi` TEXT")
            db.execSQL("ALTER TABLE `contact_invite_chain_dispatches` ADD COLUMN `preparedFeeSompi` TEXT")
            db.execSQL("ALTER TABLE `contact_invite_chain_dispatches` ADD COLUMN `preparedOutputAmountSompi` TEXT")
            db.execSQL("ALTER TABLE `contact_invite_chain_dispatches` ADD COLUMN `preparedAllowOrphan` INTEGER")
            db.execSQL("ALTER TABLE `contact_invite_chain_dispatches` ADD COLUMN `preparedTransactionModelJson` TEXT")
            db.execSQL("ALTER TABLE `contact_invite_chain_dispatches` ADD COLUMN `preparedTxId` TEXT")
            db.execSQL("ALTER TABLE `contact_invite_chain_dispatches` ADD COLUMN `preparedUtxoCount` INTEGER")
            db.execSQL("ALTER TABLE `contact_invite_chain_dispatches` ADD COLUMN `preparedSenderAddress` TEXT")
            db.execSQL("ALTER TABLE `contact_invite_chain_dispatches` ADD COLUMN `preparedSenderScriptPublicKeyHex` TEXT")
        }
    }

    // The whole step lives in AlneMexTimelineProjectionSql.migrate34To35; this object only binds
    // it to versions 34 and 35.
    internal val migration34To35 = object : Migration(34, 35) {
        override fun migrate(db: SupportSQLiteDatabase) {
            AlneMexTimelineProjectionSql.migrate34To35(db)
        }
    }

    private fun tableHasColumn(
        db: SupportSQLiteDatabase,
        tableName: String,
        columnName: String
    ): Boolean {
        // tableName is placed inside backticks in the SQL text. Because use is inline, it closes
        // the cursor on every exit, including the early returns inside the block.
        db.query("PRAGMA table_info(`$tableName`)").use { cursor ->
            val nameIndex = cursor.getColumnIndex("name")
            // If the result has no name column, nothing can be matched and the answer is false.
            if (nameIndex < 0) {
                return false
            }
            while (cursor.moveToNext()) {
                if (columnName.equals(cursor.getString(nameIndex), ignoreCase = true)) {
                    return true
                }
            }
        }
        // Reached once the cursor is exhausted without a match, for example when asking for
        // localPreviewText on a fast_messages table that lacks it.
        return false
    }

}
