package com.alnemex.android.wallet.programmablebackup;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Concrete database class; every DAO it returns is bound to this instance, so all DAOs share its
 * connection pool, transactions and invalidation tracker.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ProgrammableBackupWatchQueueDatabase_Impl extends ProgrammableBackupWatchQueueDatabase {
  // Holds the cached queue DAO. It is volatile so the unlocked null check in watchQueueDao sees a
  // fully built instance published by another thread.
  private volatile ProgrammableBackupWatchQueueDao _programmableBackupWatchQueueDao;

  // Holds the cached projection DAO and is read and published the same way as the queue DAO field.
  private volatile ProgrammableBackupWatchProjectionDao _programmableBackupWatchProjectionDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // Schema version 2 is passed to the delegate. Room compares it with the stored database
    // version to decide whether to create tables, run migrations or fall back to dropping tables.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // singletonId is the whole primary key, so the table can hold at most one row per id
        // value. Room reads and writes of the key-check blobs go through that row.
        db.execSQL("CREATE TABLE IF NOT EXISTS `wallet_programmable_backup_watch_queue_metadata` (`singletonId` INTEGER NOT NULL, `storageSchemaVersion` INTEGER NOT NULL, `wrappedLookupKey` BLOB NOT NULL, `hmacKeyCheck` BLOB NOT NULL, `encryptedKeyCheck` BLOB NOT NULL, PRIMARY KEY(`singletonId`))");
        // queueTag is the primary key. claimExpiresAtMillis and claimTokenTag are the only
        // nullable columns, so a row can exist with no claim while every other field is always
        // set.
        db.execSQL("CREATE TABLE IF NOT EXISTS `wallet_programmable_backup_watch_queue` (`storageSchemaVersion` INTEGER NOT NULL, `queueTag` BLOB NOT NULL, `walletRootTag` BLOB NOT NULL, `contractTag` BLOB NOT NULL, `serviceTag` BLOB NOT NULL, `planHeadTag` BLOB NOT NULL, `planSequence` INTEGER NOT NULL, `state` INTEGER NOT NULL, `attemptCount` INTEGER NOT NULL, `nextAttemptAtMillis` INTEGER NOT NULL, `claimExpiresAtMillis` INTEGER, `claimTokenTag` BLOB, `createdAtMillis` INTEGER NOT NULL, `updatedAtMillis` INTEGER NOT NULL, `encryptedPayload` BLOB NOT NULL, PRIMARY KEY(`queueTag`))");
        // Makes (serviceTag, planHeadTag, planSequence) unique across the queue. A second insert
        // with the same three values conflicts, and the DAO's conflict strategy decides whether
        // that aborts, ignores or replaces.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `uidx_wallet_programmable_backup_watch_queue_plan_identity` ON `wallet_programmable_backup_watch_queue` (`serviceTag`, `planHeadTag`, `planSequence`)");
        // Supports lookups filtered by state and ordered by nextAttemptAtMillis. For example, two
        // rows in one state, both due at 1000, are ordered by createdAtMillis and then queueTag,
        // which gives a stable order.
        db.execSQL("CREATE INDEX IF NOT EXISTS `idx_wallet_programmable_backup_watch_queue_due` ON `wallet_programmable_backup_watch_queue` (`state`, `nextAttemptAtMillis`, `createdAtMillis`, `queueTag`)");
        // Same layout as the due index but keyed on claim expiry. In SQLite, NULL
        // claimExpiresAtMillis values sort first within each state.
        db.execSQL("CREATE INDEX IF NOT EXISTS `idx_wallet_programmable_backup_watch_queue_claim_expiry` ON `wallet_programmable_backup_watch_queue` (`state`, `claimExpiresAtMillis`, `createdAtMillis`, `queueTag`)");
        // Lets queries select one wallet's rows by state without scanning the whole queue.
        db.execSQL("CREATE INDEX IF NOT EXISTS `idx_wallet_programmable_backup_watch_queue_wallet` ON `wallet_programmable_backup_watch_queue` (`walletRootTag`, `state`, `queueTag`)");
        // Lets queries select one service's rows by state. Its leading column matches the unique
        // index, but the column order after it differs.
        db.execSQL("CREATE INDEX IF NOT EXISTS `idx_wallet_programmable_backup_watch_queue_service` ON `wallet_programmable_backup_watch_queue` (`serviceTag`, `state`, `queueTag`)");
        // Orders rows by plan head and sequence, with serviceTag last, for lookups that know the
        // plan but not the service.
        db.execSQL("CREATE INDEX IF NOT EXISTS `idx_wallet_programmable_backup_watch_queue_plan` ON `wallet_programmable_backup_watch_queue` (`planHeadTag`, `planSequence`, `serviceTag`)");
        // Each head row shares its queueTag with exactly one queue row. Deleting that queue row
        // deletes the head, but only while foreign_keys is on (see onOpen).
        db.execSQL("CREATE TABLE IF NOT EXISTS `wallet_programmable_backup_watch_projection_head` (`storageSchemaVersion` INTEGER NOT NULL, `queueTag` BLOB NOT NULL, `updatedAtMillis` INTEGER NOT NULL, `encryptedPayload` BLOB NOT NULL, PRIMARY KEY(`queueTag`), FOREIGN KEY(`queueTag`) REFERENCES `wallet_programmable_backup_watch_queue`(`queueTag`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Receipts are keyed by (queueTag, receiptTag) and reference the head, not the queue.
        // Deleting queue row T therefore cascades to head T and then to receipts (T, r1) and (T,
        // r2). Inserting a receipt whose head is missing fails the foreign key check.
        db.execSQL("CREATE TABLE IF NOT EXISTS `wallet_programmable_backup_watch_projection_receipt` (`storageSchemaVersion` INTEGER NOT NULL, `queueTag` BLOB NOT NULL, `receiptTag` BLOB NOT NULL, `observedAtMillis` INTEGER NOT NULL, `storedAtMillis` INTEGER NOT NULL, `encryptedPayload` BLOB NOT NULL, PRIMARY KEY(`queueTag`, `receiptTag`), FOREIGN KEY(`queueTag`) REFERENCES `wallet_programmable_backup_watch_projection_head`(`queueTag`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Orders one queue row's receipts by observation time, with receiptTag breaking ties
        // between receipts observed in the same millisecond.
        db.execSQL("CREATE INDEX IF NOT EXISTS `idx_wallet_programmable_backup_watch_projection_receipt_timeline` ON `wallet_programmable_backup_watch_projection_receipt` (`queueTag`, `observedAtMillis`, `receiptTag`)");
        // Room's bookkeeping table. It is created in the same pass so that a freshly created file
        // already carries the identity marker.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores the schema identity string under fixed id 42. It must equal the first string
        // passed to the RoomOpenHelper constructor, otherwise Room rejects the file on a later
        // open.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '1a294ab3a95fa0d07a08a93d057d2763')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Drops the tables without changing the foreign-key state. Room calls this for destructive
        // fallback, after which createAllTables rebuilds them empty.
        db.execSQL("DROP TABLE IF EXISTS `wallet_programmable_backup_watch_queue_metadata`");
        db.execSQL("DROP TABLE IF EXISTS `wallet_programmable_backup_watch_queue`");
        db.execSQL("DROP TABLE IF EXISTS `wallet_programmable_backup_watch_projection_head`");
        db.execSQL("DROP TABLE IF EXISTS `wallet_programmable_backup_watch_projection_receipt`");
        // Reads mCallbacks into a local so the null check and the loop see the same list.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            // Tells each registered callback that all stored rows were discarded by a destructive
            // migration.
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // Stores the open connection in the base class before anything else, so code reached from
        // the following steps can use it.
        mDatabase = db;
        db.execSQL("PRAGMA foreign_keys = ON");
        // Installs Room's change-tracking triggers on this connection so that observers of the
        // four tables get notified after writes.
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Clears full-text-search sync triggers before migrations run. None of the tables declared
        // in this file are full-text-search tables.
        DBUtil.dropFtsSyncTriggers(db);
      }

      // No extra work is needed after a migration; validation runs separately through
      // onValidateSchema.
      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      // Builds the expected description of each table, reads the actual one from the file, and
      // returns a failed result with both descriptions at the first table that differs. Room
      // refuses to open a database that fails this check, so any schema change here must also
      // change createAllTables and be handled by a migration.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // The initial capacity only sizes the map; the five entries below must match the metadata
        // table's five columns.
        final HashMap<String, TableInfo.Column> _columnsWalletProgrammableBackupWatchQueueMetadata = new HashMap<String, TableInfo.Column>(5);
        // The Column arguments are name, SQL type, not-null flag, position in the primary key (0
        // means the column is not part of the key), default value, and where the column definition
        // came from.
        _columnsWalletProgrammableBackupWatchQueueMetadata.put("singletonId", new TableInfo.Column("singletonId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletProgrammableBackupWatchQueueMetadata.put("storageSchemaVersion", new TableInfo.Column("storageSchemaVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletProgrammableBackupWatchQueueMetadata.put("wrappedLookupKey", new TableInfo.Column("wrappedLookupKey", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletProgrammableBackupWatchQueueMetadata.put("hmacKeyCheck", new TableInfo.Column("hmacKeyCheck", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletProgrammableBackupWatchQueueMetadata.put("encryptedKeyCheck", new TableInfo.Column("encryptedKeyCheck", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The metadata table declares no foreign keys or indices, so it validates only if the
        // actual table has none either.
        final HashSet<TableInfo.ForeignKey> _foreignKeysWalletProgrammableBackupWatchQueueMetadata = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWalletProgrammableBackupWatchQueueMetadata = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWalletProgrammableBackupWatchQueueMetadata = new TableInfo("wallet_programmable_backup_watch_queue_metadata", _columnsWalletProgrammableBackupWatchQueueMetadata, _foreignKeysWalletProgrammableBackupWatchQueueMetadata, _indicesWalletProgrammableBackupWatchQueueMetadata);
        // Reads the live table's columns, foreign keys and indices from SQLite. Equality compares
        // all three, so an extra index on the file also causes a mismatch.
        final TableInfo _existingWalletProgrammableBackupWatchQueueMetadata = TableInfo.read(db, "wallet_programmable_backup_watch_queue_metadata");
        if (!_infoWalletProgrammableBackupWatchQueueMetadata.equals(_existingWalletProgrammableBackupWatchQueueMetadata)) {
          return new RoomOpenHelper.ValidationResult(false, "wallet_programmable_backup_watch_queue_metadata(com.alnemex.android.wallet.programmablebackup.ProgrammableBackupWatchQueueMetadataEntity).\n"
                  + " Expected:\n" + _infoWalletProgrammableBackupWatchQueueMetadata + "\n"
                  + " Found:\n" + _existingWalletProgrammableBackupWatchQueueMetadata);
        }
        final HashMap<String, TableInfo.Column> _columnsWalletProgrammableBackupWatchQueue = new HashMap<String, TableInfo.Column>(15);
        _columnsWalletProgrammableBackupWatchQueue.put("storageSchemaVersion", new TableInfo.Column("storageSchemaVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletProgrammableBackupWatchQueue.put("queueTag", new TableInfo.Column("queueTag", "BLOB", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletProgrammableBackupWatchQueue.put("walletRootTag", new TableInfo.Column("walletRootTag", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletProgrammableBackupWatchQueue.put("contractTag", new TableInfo.Column("contractTag", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletProgrammableBackupWatchQueue.put("serviceTag", new TableInfo.Column("serviceTag", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletProgrammableBackupWatchQueue.put("planHeadTag", new TableInfo.Column("planHeadTag", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletProgrammableBackupWatchQueue.put("planSequence", new TableInfo.Column("planSequence", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletProgrammableBackupWatchQueue.put("state", new TableInfo.Column("state", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletProgrammableBackupWatchQueue.put("attemptCount", new TableInfo.Column("attemptCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletProgrammableBackupWatchQueue.put("nextAttemptAtMillis", new TableInfo.Column("nextAttemptAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Both claim columns are marked nullable, matching the missing NOT NULL in the CREATE
        // statement. Adding NOT NULL in one place and not the other would fail validation.
        _columnsWalletProgrammableBackupWatchQueue.put("claimExpiresAtMillis", new TableInfo.Column("claimExpiresAtMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletProgrammableBackupWatchQueue.put("claimTokenTag", new TableInfo.Column("claimTokenTag", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletProgrammableBackupWatchQueue.put("createdAtMillis", new TableInfo.Column("createdAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletProgrammableBackupWatchQueue.put("updatedAtMillis", new TableInfo.Column("updatedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletProgrammableBackupWatchQueue.put("encryptedPayload", new TableInfo.Column("encryptedPayload", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWalletProgrammableBackupWatchQueue = new HashSet<TableInfo.ForeignKey>(0);
        // These six entries must match the six CREATE INDEX statements, including each name, the
        // unique flag, the column order and the sort order.
        final HashSet<TableInfo.Index> _indicesWalletProgrammableBackupWatchQueue = new HashSet<TableInfo.Index>(6);
        _indicesWalletProgrammableBackupWatchQueue.add(new TableInfo.Index("uidx_wallet_programmable_backup_watch_queue_plan_identity", true, Arrays.asList("serviceTag", "planHeadTag", "planSequence"), Arrays.asList("ASC", "ASC", "ASC")));
        _indicesWalletProgrammableBackupWatchQueue.add(new TableInfo.Index("idx_wallet_programmable_backup_watch_queue_due", false, Arrays.asList("state", "nextAttemptAtMillis", "createdAtMillis", "queueTag"), Arrays.asList("ASC", "ASC", "ASC", "ASC")));
        _indicesWalletProgrammableBackupWatchQueue.add(new TableInfo.Index("idx_wallet_programmable_backup_watch_queue_claim_expiry", false, Arrays.asList("state", "claimExpiresAtMillis", "createdAtMillis", "queueTag"), Arrays.asList("ASC", "ASC", "ASC", "ASC")));
        _indicesWalletProgrammableBackupWatchQueue.add(new TableInfo.Index("idx_wallet_programmable_backup_watch_queue_wallet", false, Arrays.asList("walletRootTag", "state", "queueTag"), Arrays.asList("ASC", "ASC", "ASC")));
        _indicesWalletProgrammableBackupWatchQueue.add(new TableInfo.Index("idx_wallet_programmable_backup_watch_queue_service", false, Arrays.asList("serviceTag", "state", "queueTag"), Arrays.asList("ASC", "ASC", "ASC")));
        _indicesWalletProgrammableBackupWatchQueue.add(new TableInfo.Index("idx_wallet_programmable_backup_watch_queue_plan", false, Arrays.asList("planHeadTag", "planSequence", "serviceTag"), Arrays.asList("ASC", "ASC", "ASC")));
        final TableInfo _infoWalletProgrammableBackupWatchQueue = new TableInfo("wallet_programmable_backup_watch_queue", _columnsWalletProgrammableBackupWatchQueue, _foreignKeysWalletProgrammableBackupWatchQueue, _indicesWalletProgrammableBackupWatchQueue);
        final TableInfo _existingWalletProgrammableBackupWatchQueue = TableInfo.read(db, "wallet_programmable_backup_watch_queue");
        if (!_infoWalletProgrammableBackupWatchQueue.equals(_existingWalletProgrammableBackupWatchQueue)) {
          return new RoomOpenHelper.ValidationResult(false, "wallet_programmable_backup_watch_queue(com.alnemex.android.wallet.programmablebackup.ProgrammableBackupWatchQueueEntity).\n"
                  + " Expected:\n" + _infoWalletProgrammableBackupWatchQueue + "\n"
                  + " Found:\n" + _existingWalletProgrammableBackupWatchQueue);
        }
        // The head table has four columns, and queueTag is its only primary key column.
        final HashMap<String, TableInfo.Column> _columnsWalletProgrammableBackupWatchProjectionHead = new HashMap<String, TableInfo.Column>(4);
        _columnsWalletProgrammableBackupWatchProjectionHead.put("storageSchemaVersion", new TableInfo.Column("storageSchemaVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletProgrammableBackupWatchProjectionHead.put("queueTag", new TableInfo.Column("queueTag", "BLOB", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletProgrammableBackupWatchProjectionHead.put("updatedAtMillis", new TableInfo.Column("updatedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletProgrammableBackupWatchProjectionHead.put("encryptedPayload", new TableInfo.Column("encryptedPayload", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWalletProgrammableBackupWatchProjectionHead = new HashSet<TableInfo.ForeignKey>(1);
        // The ForeignKey arguments are the referenced table, the on-delete action, the on-update
        // action, the local columns and the referenced columns. They mirror the REFERENCES clause
        // of the head table.
        _foreignKeysWalletProgrammableBackupWatchProjectionHead.add(new TableInfo.ForeignKey("wallet_programmable_backup_watch_queue", "CASCADE", "NO ACTION", Arrays.asList("queueTag"), Arrays.asList("queueTag")));
        // The head table has no secondary indices; its primary key already covers queueTag
        // lookups.
        final HashSet<TableInfo.Index> _indicesWalletProgrammableBackupWatchProjectionHead = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWalletProgrammableBackupWatchProjectionHead = new TableInfo("wallet_programmable_backup_watch_projection_head", _columnsWalletProgrammableBackupWatchProjectionHead, _foreignKeysWalletProgrammableBackupWatchProjectionHead, _indicesWalletProgrammableBackupWatchProjectionHead);
        final TableInfo _existingWalletProgrammableBackupWatchProjectionHead = TableInfo.read(db, "wallet_programmable_backup_watch_projection_head");
        if (!_infoWalletProgrammableBackupWatchProjectionHead.equals(_existingWalletProgrammableBackupWatchProjectionHead)) {
          return new RoomOpenHelper.ValidationResult(false, "wallet_programmable_backup_watch_projection_head(com.alnemex.android.wallet.programmablebackup.ProgrammableBackupWatchProjectionHeadEntity).\n"
                  + " Expected:\n" + _infoWalletProgrammableBackupWatchProjectionHead + "\n"
                  + " Found:\n" + _existingWalletProgrammableBackupWatchProjectionHead);
        }
        final HashMap<String, TableInfo.Column> _columnsWalletProgrammableBackupWatchProjectionReceipt = new HashMap<String, TableInfo.Column>(6);
        _columnsWalletProgrammableBackupWatchProjectionReceipt.put("storageSchemaVersion", new TableInfo.Column("storageSchemaVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // queueTag is position 1 of the composite primary key and receiptTag is position 2,
        // matching the order in PRIMARY KEY(queueTag, receiptTag).
        _columnsWalletProgrammableBackupWatchProjectionReceipt.put("queueTag", new TableInfo.Column("queueTag", "BLOB", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletProgrammableBackupWatchProjectionReceipt.put("receiptTag", new TableInfo.Column("receiptTag", "BLOB", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletProgrammableBackupWatchProjectionReceipt.put("observedAtMillis", new TableInfo.Column("observedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletProgrammableBackupWatchProjectionReceipt.put("storedAtMillis", new TableInfo.Column("storedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletProgrammableBackupWatchProjectionReceipt.put("encryptedPayload", new TableInfo.Column("encryptedPayload", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWalletProgrammableBackupWatchProjectionReceipt = new HashSet<TableInfo.ForeignKey>(1);
        // The receipt foreign key points at the head table, which is what chains the cascade from
        // queue row to head row to receipts.
        _foreignKeysWalletProgrammableBackupWatchProjectionReceipt.add(new TableInfo.ForeignKey("wallet_programmable_backup_watch_projection_head", "CASCADE", "NO ACTION", Arrays.asList("queueTag"), Arrays.asList("queueTag")));
        final HashSet<TableInfo.Index> _indicesWalletProgrammableBackupWatchProjectionReceipt = new HashSet<TableInfo.Index>(1);
        // The timeline index is the only secondary index on receipts, so it is the only one
        // listed.
        _indicesWalletProgrammableBackupWatchProjectionReceipt.add(new TableInfo.Index("idx_wallet_programmable_backup_watch_projection_receipt_timeline", false, Arrays.asList("queueTag", "observedAtMillis", "receiptTag"), Arrays.asList("ASC", "ASC", "ASC")));
        final TableInfo _infoWalletProgrammableBackupWatchProjectionReceipt = new TableInfo("wallet_programmable_backup_watch_projection_receipt", _columnsWalletProgrammableBackupWatchProjectionReceipt, _foreignKeysWalletProgrammableBackupWatchProjectionReceipt, _indicesWalletProgrammableBackupWatchProjectionReceipt);
        final TableInfo _existingWalletProgrammableBackupWatchProjectionReceipt = TableInfo.read(db, "wallet_programmable_backup_watch_projection_receipt");
        if (!_infoWalletProgrammableBackupWatchProjectionReceipt.equals(_existingWalletProgrammableBackupWatchProjectionReceipt)) {
          return new RoomOpenHelper.ValidationResult(false, "wallet_programmable_backup_watch_projection_receipt(com.alnemex.android.wallet.programmablebackup.ProgrammableBackupWatchProjectionReceiptEntity).\n"
                  + " Expected:\n" + _infoWalletProgrammableBackupWatchProjectionReceipt + "\n"
                  + " Found:\n" + _existingWalletProgrammableBackupWatchProjectionReceipt);
        }
        // Reached only when all four tables match, which lets the open continue.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "1a294ab3a95fa0d07a08a93d057d2763", "a1756becf10313c34ca4589cf954dfc6");
    // Uses the database name from the Room configuration and the callback built above. How the
    // file is opened is left to the configured SQLite open-helper factory.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because the schema has no full-text-search shadow tables and no views.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Lists exactly the four entity tables whose changes are tracked. Writes to room_master_table
    // are not reported to observers.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "wallet_programmable_backup_watch_queue_metadata","wallet_programmable_backup_watch_queue","wallet_programmable_backup_watch_projection_head","wallet_programmable_backup_watch_projection_receipt");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, unless the builder allowed main-thread queries,
    // because the work below can take a long time.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Holds foreign key checks until commit. Parent rows can then be deleted before their
      // children inside the transaction, and the cascades clear the children anyway.
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      _db.execSQL("DELETE FROM `wallet_programmable_backup_watch_queue_metadata`");
      // Deleting every queue row also cascades through heads to receipts, so the two deletes after
      // it usually find no rows left.
      _db.execSQL("DELETE FROM `wallet_programmable_backup_watch_queue`");
      _db.execSQL("DELETE FROM `wallet_programmable_backup_watch_projection_head`");
      _db.execSQL("DELETE FROM `wallet_programmable_backup_watch_projection_receipt`");
      super.setTransactionSuccessful();
    } finally {
      // Always ends the transaction, so on an exception the deletes roll back before the cleanup
      // steps run.
      super.endTransaction();
      // Copies the write-ahead log into the main file; the cursor is closed right away because
      // only the side effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when an outer transaction is
      // still open on this connection.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the converter classes its implementation needs, so Room can check
    // that they were supplied when the database was built.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(ProgrammableBackupWatchQueueDao.class, ProgrammableBackupWatchQueueDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ProgrammableBackupWatchProjectionDao.class, ProgrammableBackupWatchProjectionDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs are needed, so Room gets an empty set.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // No auto-migrations are declared, so any move between schema versions depends on migrations
    // added to the builder or on destructive fallback.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public ProgrammableBackupWatchQueueDao watchQueueDao() {
    // Fast path without locking once the DAO exists. Because the field is volatile, a non-null
    // read is safe to return.
    if (_programmableBackupWatchQueueDao != null) {
      return _programmableBackupWatchQueueDao;
    } else {
      // Locks on this database and checks the field again, so two threads racing here still create
      // only one instance.
      synchronized(this) {
        if(_programmableBackupWatchQueueDao == null) {
          _programmableBackupWatchQueueDao = new ProgrammableBackupWatchQueueDao_Impl(this);
        }
        return _programmableBackupWatchQueueDao;
      }
    }
  }

  @Override
  public ProgrammableBackupWatchProjectionDao watchProjectionDao() {
    // Same double-checked pattern as watchQueueDao, guarded by the same lock on this database
    // object.
    if (_programmableBackupWatchProjectionDao != null) {
      return _programmableBackupWatchProjectionDao;
    } else {
      synchronized(this) {
        if(_programmableBackupWatchProjectionDao == null) {
          _programmableBackupWatchProjectionDao = new ProgrammableBackupWatchProjectionDao_Impl(this);
        }
        return _programmableBackupWatchProjectionDao;
      }
    }
  }
}
