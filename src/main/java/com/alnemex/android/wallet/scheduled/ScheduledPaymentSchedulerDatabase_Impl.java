/*
 * Defines the Room database that stores scheduled-payment jobs and an audit trail of their status
 * changes, and hands out one lazily created DAO. createOpenHelper wraps a RoomOpenHelper delegate
 * whose callbacks create the tables and indexes on a new database, drop them on a destructive
 * migration, turn on foreign keys on each open, and compare the live schema with the expected one.
 * The invalidation tracker watches both tables so observers learn of writes, and clearAllTables
 * empties both in one transaction. Audit rows reference jobs by (walletRootId, jobId), so a job
 * row must exist before its audit rows, and deleting it cascades to them.
 */
package com.alnemex.android.wallet.scheduled;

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

public final class ScheduledPaymentSchedulerDatabase_Impl extends ScheduledPaymentSchedulerDatabase {
  /**
   * Volatile so that a DAO created inside the synchronized block in schedulerDao is seen fully
   * built by threads that read it without taking the lock.
   */
  private volatile ScheduledPaymentSchedulerDao _scheduledPaymentSchedulerDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // Delegate(1) declares schema version 1. The first hash string passed after the delegate
    // equals the identity hash that createAllTables stores in room_master_table, and
    // RoomOpenHelper compares the stored hash with it when an existing file is opened.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // The primary key is (walletRootId, jobId), so the same jobId may appear under different
        // wallet roots. Only the six lease, chain-time and transaction-result columns may hold
        // NULL, and every other column needs a value on insert.
        db.execSQL("CREATE TABLE IF NOT EXISTS `wallet_scheduled_payment_jobs` (`schemaVersion` INTEGER NOT NULL, `templateId` TEXT NOT NULL, `jobId` TEXT NOT NULL, `walletRootId` TEXT NOT NULL, `network` TEXT NOT NULL, `variant` TEXT NOT NULL, `artifactProfile` TEXT NOT NULL, `contractTransactionId` TEXT NOT NULL, `contractOutputIndex` INTEGER NOT NULL, `covenantId` TEXT NOT NULL, `contractValue` INTEGER NOT NULL, `executeAfter` INTEGER NOT NULL, `executorPublicKeyHex` TEXT NOT NULL, `executorBounty` INTEGER NOT NULL, `status` TEXT NOT NULL, `revision` INTEGER NOT NULL, `attemptCount` INTEGER NOT NULL, `nextCheckAtMillis` INTEGER NOT NULL, `lastObservedChainTime` INTEGER, `leaseId` TEXT, `leaseExpiresAtMillis` INTEGER, `expectedExecuteTransactionId` TEXT, `confirmedBlockHash` TEXT, `terminalTransactionId` TEXT, `updatedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`walletRootId`, `jobId`))");
        // Within one wallet root, at most one job may point at a given contract output
        // (transaction id plus output index); a second insert for the same triple violates this
        // unique index.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `uidx_wallet_scheduled_payment_jobs_outpoint` ON `wallet_scheduled_payment_jobs` (`walletRootId`, `contractTransactionId`, `contractOutputIndex`)");
        // Within one wallet root, each covenantId may belong to at most one job.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `uidx_wallet_scheduled_payment_jobs_covenant` ON `wallet_scheduled_payment_jobs` (`walletRootId`, `covenantId`)");
        // Rows are ordered by wallet root, status, next-check time, executeAfter, then jobId;
        // SQLite can use a later column of this index only when the query pins the columns before
        // it.
        db.execSQL("CREATE INDEX IF NOT EXISTS `idx_wallet_scheduled_payment_jobs_due` ON `wallet_scheduled_payment_jobs` (`walletRootId`, `status`, `nextCheckAtMillis`, `executeAfter`, `jobId`)");
        // Same leading pair as the due index, then lease expiry, so a query fixing wallet root and
        // status can range over leaseExpiresAtMillis.
        db.execSQL("CREATE INDEX IF NOT EXISTS `idx_wallet_scheduled_payment_jobs_lease` ON `wallet_scheduled_payment_jobs` (`walletRootId`, `status`, `leaseExpiresAtMillis`, `jobId`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `wallet_scheduled_payment_audit` (`walletRootId` TEXT NOT NULL, `jobId` TEXT NOT NULL, `revision` INTEGER NOT NULL, `fromStatus` TEXT, `toStatus` TEXT NOT NULL, `eventType` TEXT NOT NULL, `occurredAtMillis` INTEGER NOT NULL, PRIMARY KEY(`walletRootId`, `jobId`, `revision`), FOREIGN KEY(`walletRootId`, `jobId`) REFERENCES `wallet_scheduled_payment_jobs`(`walletRootId`, `jobId`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Orders each job's audit rows by time, with revision breaking ties between events at the
        // same millisecond.
        db.execSQL("CREATE INDEX IF NOT EXISTS `idx_wallet_scheduled_payment_audit_timeline` ON `wallet_scheduled_payment_audit` (`walletRootId`, `jobId`, `occurredAtMillis`, `revision`)");
        // A single-row table, keyed 42, holding the identity hash that later opens check against
        // the expected schema.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b33e49debfe932ef0edfae93fc21ed99')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Runs when Room discards the schema instead of migrating it; both tables are dropped and
        // then registered callbacks are told of the destructive migration.
        db.execSQL("DROP TABLE IF EXISTS `wallet_scheduled_payment_jobs`");
        db.execSQL("DROP TABLE IF EXISTS `wallet_scheduled_payment_audit`");
        // mCallbacks is copied to a local and may be null when no callbacks were registered, hence
        // the check.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        // Reached only for a new database after createAllTables, so callbacks see the finished
        // schema.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // mDatabase is set first so the invalidation tracker and DAOs have a connection before any
        // callback runs.
        mDatabase = db;
        // SQLite starts each connection with foreign keys off; without this the audit table's
        // reference check and cascade delete would do nothing.
        db.execSQL("PRAGMA foreign_keys = ON");
        // Sets up the tracker's bookkeeping on this connection so writes to the two tables can be
        // reported to observers.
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
        // Called before any migration runs on an existing database.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      // Builds the expected TableInfo for each table, reads the actual one from the database, and
      // returns failure on the first mismatch with both descriptions in the message; success comes
      // only if both tables match.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        final HashMap<String, TableInfo.Column> _columnsWalletScheduledPaymentJobs = new HashMap<String, TableInfo.Column>(25);
        // Column arguments are name, type affinity, NOT NULL flag, position in the primary key (0
        // meaning not part of it), default value and origin.
        _columnsWalletScheduledPaymentJobs.put("schemaVersion", new TableInfo.Column("schemaVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletScheduledPaymentJobs.put("templateId", new TableInfo.Column("templateId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // jobId is key position 2 and walletRootId position 1, matching the order in PRIMARY
        // KEY(`walletRootId`, `jobId`).
        _columnsWalletScheduledPaymentJobs.put("jobId", new TableInfo.Column("jobId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletScheduledPaymentJobs.put("walletRootId", new TableInfo.Column("walletRootId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletScheduledPaymentJobs.put("network", new TableInfo.Column("network", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletScheduledPaymentJobs.put("variant", new TableInfo.Column("variant", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletScheduledPaymentJobs.put("artifactProfile", new TableInfo.Column("artifactProfile", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletScheduledPaymentJobs.put("contractTransactionId", new TableInfo.Column("contractTransactionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletScheduledPaymentJobs.put("contractOutputIndex", new TableInfo.Column("contractOutputIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletScheduledPaymentJobs.put("covenantId", new TableInfo.Column("covenantId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletScheduledPaymentJobs.put("contractValue", new TableInfo.Column("contractValue", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletScheduledPaymentJobs.put("executeAfter", new TableInfo.Column("executeAfter", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletScheduledPaymentJobs.put("executorPublicKeyHex", new TableInfo.Column("executorPublicKeyHex", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletScheduledPaymentJobs.put("executorBounty", new TableInfo.Column("executorBounty", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletScheduledPaymentJobs.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletScheduledPaymentJobs.put("revision", new TableInfo.Column("revision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletScheduledPaymentJobs.put("attemptCount", new TableInfo.Column("attemptCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletScheduledPaymentJobs.put("nextCheckAtMillis", new TableInfo.Column("nextCheckAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The nullable columns pass false for NOT NULL; a schema where any of them became NOT NULL
        // would fail the comparison.
        _columnsWalletScheduledPaymentJobs.put("lastObservedChainTime", new TableInfo.Column("lastObservedChainTime", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletScheduledPaymentJobs.put("leaseId", new TableInfo.Column("leaseId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletScheduledPaymentJobs.put("leaseExpiresAtMillis", new TableInfo.Column("leaseExpiresAtMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletScheduledPaymentJobs.put("expectedExecuteTransactionId", new TableInfo.Column("expectedExecuteTransactionId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletScheduledPaymentJobs.put("confirmedBlockHash", new TableInfo.Column("confirmedBlockHash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletScheduledPaymentJobs.put("terminalTransactionId", new TableInfo.Column("terminalTransactionId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletScheduledPaymentJobs.put("updatedAtMillis", new TableInfo.Column("updatedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The jobs table references no other table, so its expected foreign-key set is empty.
        final HashSet<TableInfo.ForeignKey> _foreignKeysWalletScheduledPaymentJobs = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWalletScheduledPaymentJobs = new HashSet<TableInfo.Index>(4);
        _indicesWalletScheduledPaymentJobs.add(new TableInfo.Index("uidx_wallet_scheduled_payment_jobs_outpoint", true, Arrays.asList("walletRootId", "contractTransactionId", "contractOutputIndex"), Arrays.asList("ASC", "ASC", "ASC")));
        _indicesWalletScheduledPaymentJobs.add(new TableInfo.Index("uidx_wallet_scheduled_payment_jobs_covenant", true, Arrays.asList("walletRootId", "covenantId"), Arrays.asList("ASC", "ASC")));
        _indicesWalletScheduledPaymentJobs.add(new TableInfo.Index("idx_wallet_scheduled_payment_jobs_due", false, Arrays.asList("walletRootId", "status", "nextCheckAtMillis", "executeAfter", "jobId"), Arrays.asList("ASC", "ASC", "ASC", "ASC", "ASC")));
        _indicesWalletScheduledPaymentJobs.add(new TableInfo.Index("idx_wallet_scheduled_payment_jobs_lease", false, Arrays.asList("walletRootId", "status", "leaseExpiresAtMillis", "jobId"), Arrays.asList("ASC", "ASC", "ASC", "ASC")));
        final TableInfo _infoWalletScheduledPaymentJobs = new TableInfo("wallet_scheduled_payment_jobs", _columnsWalletScheduledPaymentJobs, _foreignKeysWalletScheduledPaymentJobs, _indicesWalletScheduledPaymentJobs);
        // Reads the table's real columns, foreign keys and indexes from the open database for
        // comparison.
        final TableInfo _existingWalletScheduledPaymentJobs = TableInfo.read(db, "wallet_scheduled_payment_jobs");
        // Equality covers columns, foreign keys and indexes; on a mismatch the method returns
        // here, so the audit table is not checked.
        if (!_infoWalletScheduledPaymentJobs.equals(_existingWalletScheduledPaymentJobs)) {
          return new RoomOpenHelper.ValidationResult(false, "wallet_scheduled_payment_jobs(com.alnemex.android.wallet.scheduled.ScheduledPaymentSchedulerJobEntity).\n"
                  + " Expected:\n" + _infoWalletScheduledPaymentJobs + "\n"
                  + " Found:\n" + _existingWalletScheduledPaymentJobs);
        }
        final HashMap<String, TableInfo.Column> _columnsWalletScheduledPaymentAudit = new HashMap<String, TableInfo.Column>(7);
        _columnsWalletScheduledPaymentAudit.put("walletRootId", new TableInfo.Column("walletRootId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletScheduledPaymentAudit.put("jobId", new TableInfo.Column("jobId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        // revision is third in the audit key, after walletRootId and jobId.
        _columnsWalletScheduledPaymentAudit.put("revision", new TableInfo.Column("revision", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletScheduledPaymentAudit.put("fromStatus", new TableInfo.Column("fromStatus", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletScheduledPaymentAudit.put("toStatus", new TableInfo.Column("toStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletScheduledPaymentAudit.put("eventType", new TableInfo.Column("eventType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletScheduledPaymentAudit.put("occurredAtMillis", new TableInfo.Column("occurredAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWalletScheduledPaymentAudit = new HashSet<TableInfo.ForeignKey>(1);
        // Arguments are the referenced table, ON DELETE action, ON UPDATE action, local columns
        // and referenced columns; they must agree with the FOREIGN KEY clause in createAllTables.
        _foreignKeysWalletScheduledPaymentAudit.add(new TableInfo.ForeignKey("wallet_scheduled_payment_jobs", "CASCADE", "NO ACTION", Arrays.asList("walletRootId", "jobId"), Arrays.asList("walletRootId", "jobId")));
        final HashSet<TableInfo.Index> _indicesWalletScheduledPaymentAudit = new HashSet<TableInfo.Index>(1);
        _indicesWalletScheduledPaymentAudit.add(new TableInfo.Index("idx_wallet_scheduled_payment_audit_timeline", false, Arrays.asList("walletRootId", "jobId", "occurredAtMillis", "revision"), Arrays.asList("ASC", "ASC", "ASC", "ASC")));
        final TableInfo _infoWalletScheduledPaymentAudit = new TableInfo("wallet_scheduled_payment_audit", _columnsWalletScheduledPaymentAudit, _foreignKeysWalletScheduledPaymentAudit, _indicesWalletScheduledPaymentAudit);
        final TableInfo _existingWalletScheduledPaymentAudit = TableInfo.read(db, "wallet_scheduled_payment_audit");
        if (!_infoWalletScheduledPaymentAudit.equals(_existingWalletScheduledPaymentAudit)) {
          return new RoomOpenHelper.ValidationResult(false, "wallet_scheduled_payment_audit(com.alnemex.android.wallet.scheduled.ScheduledPaymentSchedulerAuditEntity).\n"
                  + " Expected:\n" + _infoWalletScheduledPaymentAudit + "\n"
                  + " Found:\n" + _existingWalletScheduledPaymentAudit);
        }
        // Reached only when both tables match the expected definitions.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "b33e49debfe932ef0edfae93fc21ed99", "2b430689142f08087a94a0d964496d87");
    // config.name selects the database file; a null name gives an in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The factory supplied in the configuration chooses the SQLite implementation behind the
    // helper.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // No full-text shadow tables or views exist here, so both maps are empty.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only these two table names are tracked; a table added to the schema must be listed here for
    // its writes to notify observers.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "wallet_scheduled_payment_jobs","wallet_scheduled_payment_audit");
  }

  @Override
  public void clearAllTables() {
    // Refuses to run on the main thread, since it deletes every row and may vacuum the file.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Defers foreign-key checks to commit, so the order of the two deletes cannot fail a
      // reference check; both tables are empty at commit.
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      _db.execSQL("DELETE FROM `wallet_scheduled_payment_jobs`");
      _db.execSQL("DELETE FROM `wallet_scheduled_payment_audit`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs after the transaction ends so the write-ahead log is copied into the main file before
      // VACUUM compacts it.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when this call was nested in an
      // outer transaction that endTransaction left open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Maps the DAO class to the converters its implementation reports, so Room can check they were
    // supplied when the database was built.
    _typeConvertersMap.put(ScheduledPaymentSchedulerDao.class, ScheduledPaymentSchedulerDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs are needed, so the set is empty.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // No automatic migrations exist for this schema; version changes rely on migrations supplied
    // when the database is built, or on a destructive rebuild.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  /**
   * Double-checked locking: the unlocked read serves later calls cheaply, and the second null
   * check inside the lock keeps two racing threads from each creating a DAO, so every caller gets
   * the same instance.
   */
  @Override
  public ScheduledPaymentSchedulerDao schedulerDao() {
    if (_scheduledPaymentSchedulerDao != null) {
      return _scheduledPaymentSchedulerDao;
    } else {
      synchronized(this) {
        if(_scheduledPaymentSchedulerDao == null) {
          _scheduledPaymentSchedulerDao = new ScheduledPaymentSchedulerDao_Impl(this);
        }
        return _scheduledPaymentSchedulerDao;
      }
    }
  }
}
