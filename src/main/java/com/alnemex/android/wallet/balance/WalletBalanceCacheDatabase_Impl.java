/*
 * Implements a Room database over three wallet-balance cache tables: per-address balance
 * snapshots, cached unspent outputs, and per-compartment scan progress. createOpenHelper wraps a
 * delegate in a RoomOpenHelper at schema version 3. The delegate creates, drops and checks these
 * tables, and it forwards lifecycle events to the registered callbacks. onOpen stores the open
 * database and starts the invalidation tracker, which watches the same three tables.
 * clearAllTables empties all three in one transaction. The single DAO is built lazily on first
 * request and shared by every caller after that.
 */
package com.alnemex.android.wallet.balance;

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

@SuppressWarnings({"unchecked", "deprecation"})
public final class WalletBalanceCacheDatabase_Impl extends WalletBalanceCacheDatabase {
  // Marked volatile so the unlocked first read in the DAO accessor sees either null or a fully
  // constructed DAO, never a half-built one.
  private volatile WalletBalanceCacheDao _walletBalanceCacheDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // RoomOpenHelper drives this delegate. It calls createAllTables for a fresh file, runs
    // migrations between onPreMigrate and onPostMigrate, and relies on onValidateSchema to confirm
    // that the on-disk tables match what this class expects.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Rows are keyed by wallet root and address, so each address has at most one snapshot per
        // wallet. The three sompi columns, snapshotHash and the success fields may be null, but
        // utxoCount, scanStatus, lastAttemptAtMillis and revision are NOT NULL and must be
        // supplied on every insert.
        db.execSQL("CREATE TABLE IF NOT EXISTS `wallet_balance_address_snapshots` (`walletRootId` TEXT NOT NULL, `address` TEXT NOT NULL, `totalSompi` INTEGER, `nonCoinbaseSompi` INTEGER, `coinbaseSompi` INTEGER, `utxoCount` INTEGER NOT NULL, `snapshotHash` TEXT, `lastSuccessGeneration` INTEGER, `scanStatus` TEXT NOT NULL, `lastSuccessAtMillis` INTEGER, `lastAttemptAtMillis` INTEGER NOT NULL, `nextRetryAtMillis` INTEGER, `failureClass` TEXT, `revision` INTEGER NOT NULL, `lastSourceId` TEXT, PRIMARY KEY(`walletRootId`, `address`))");
        // Both indexes lead with walletRootId. One serves lookups by wallet plus scanStatus with a
        // range or ordering on nextRetryAtMillis, and the next serves wallet plus
        // lastSuccessAtMillis.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_wallet_balance_address_snapshots_walletRootId_scanStatus_nextRetryAtMillis` ON `wallet_balance_address_snapshots` (`walletRootId`, `scanStatus`, `nextRetryAtMillis`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_wallet_balance_address_snapshots_walletRootId_lastSuccessAtMillis` ON `wallet_balance_address_snapshots` (`walletRootId`, `lastSuccessAtMillis`)");
        // The key is wallet, transactionId and outputIndex, without the address, so a given output
        // is stored once per wallet. isCoinbase defaults to 0 and spendClass defaults to
        // 'unknown', so inserts that omit them still satisfy NOT NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `wallet_utxo_cache` (`walletRootId` TEXT NOT NULL, `address` TEXT NOT NULL, `transactionId` TEXT NOT NULL, `outputIndex` INTEGER NOT NULL, `amountSompi` INTEGER NOT NULL, `blockDaaScore` INTEGER, `isCoinbase` INTEGER NOT NULL DEFAULT 0, `observedAtMillis` INTEGER NOT NULL, `spendClass` TEXT NOT NULL DEFAULT 'unknown', PRIMARY KEY(`walletRootId`, `transactionId`, `outputIndex`))");
        // address is not part of the key, so this index is what makes per-address reads within a
        // wallet efficient.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_wallet_utxo_cache_walletRootId_address` ON `wallet_utxo_cache` (`walletRootId`, `address`)");
        // Holds one row per wallet and compartment. The three after* columns are nullable, so a
        // row can exist without a resume position, while the counters and timestamps other than
        // lastCompletedAtMillis are required.
        db.execSQL("CREATE TABLE IF NOT EXISTS `wallet_balance_scan_state` (`walletRootId` TEXT NOT NULL, `compartment` TEXT NOT NULL, `runGeneration` INTEGER NOT NULL, `afterAccount` INTEGER, `afterChain` INTEGER, `afterAddressIndex` INTEGER, `sourceId` TEXT NOT NULL, `attemptedCount` INTEGER NOT NULL, `failureCount` INTEGER NOT NULL, `startedAtMillis` INTEGER NOT NULL, `lastCompletedAtMillis` INTEGER, `updatedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`walletRootId`, `compartment`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The identity hash stored in row 42 must equal the first hash passed to RoomOpenHelper
        // below. Room compares the two on open to decide whether the file matches this schema.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd74e0ca9f28d55c109bd1552244885e1')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // No foreign keys link these tables, so the drop order does not matter. Callbacks are told
        // about the destructive migration only after every table is gone.
        db.execSQL("DROP TABLE IF EXISTS `wallet_balance_address_snapshots`");
        db.execSQL("DROP TABLE IF EXISTS `wallet_utxo_cache`");
        db.execSQL("DROP TABLE IF EXISTS `wallet_balance_scan_state`");
        // The callback list is read into a local once, so the null check and the loop both use the
        // same reference.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        // Runs after createAllTables, so callbacks see the tables already in place.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // mDatabase is assigned before the tracker is initialized and before any callback runs, so
        // both work against the newly opened database.
        mDatabase = db;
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
        // Room's FTS sync triggers are removed before migrations run. None of the tables declared
        // here is an FTS table.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // Each table is checked the same way: build the expected TableInfo, read the actual one
        // from the file, and compare. The first mismatch returns a failure and skips the remaining
        // tables. The Column arguments are name, type, NOT NULL flag, position in the primary key
        // (0 means not in the key) and SQL default. For example, walletRootId at 1 and address at
        // 2 mirror PRIMARY KEY(walletRootId, address).
        final HashMap<String, TableInfo.Column> _columnsWalletBalanceAddressSnapshots = new HashMap<String, TableInfo.Column>(15);
        _columnsWalletBalanceAddressSnapshots.put("walletRootId", new TableInfo.Column("walletRootId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletBalanceAddressSnapshots.put("address", new TableInfo.Column("address", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletBalanceAddressSnapshots.put("totalSompi", new TableInfo.Column("totalSompi", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletBalanceAddressSnapshots.put("nonCoinbaseSompi", new TableInfo.Column("nonCoinbaseSompi", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletBalanceAddressSnapshots.put("coinbaseSompi", new TableInfo.Column("coinbaseSompi", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletBalanceAddressSnapshots.put("utxoCount", new TableInfo.Column("utxoCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletBalanceAddressSnapshots.put("snapshotHash", new TableInfo.Column("snapshotHash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletBalanceAddressSnapshots.put("lastSuccessGeneration", new TableInfo.Column("lastSuccessGeneration", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletBalanceAddressSnapshots.put("scanStatus", new TableInfo.Column("scanStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletBalanceAddressSnapshots.put("lastSuccessAtMillis", new TableInfo.Column("lastSuccessAtMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletBalanceAddressSnapshots.put("lastAttemptAtMillis", new TableInfo.Column("lastAttemptAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletBalanceAddressSnapshots.put("nextRetryAtMillis", new TableInfo.Column("nextRetryAtMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletBalanceAddressSnapshots.put("failureClass", new TableInfo.Column("failureClass", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletBalanceAddressSnapshots.put("revision", new TableInfo.Column("revision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletBalanceAddressSnapshots.put("lastSourceId", new TableInfo.Column("lastSourceId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWalletBalanceAddressSnapshots = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWalletBalanceAddressSnapshots = new HashSet<TableInfo.Index>(2);
        // The index names, column lists and ASC orders must match the CREATE INDEX statements
        // exactly, or the equals check fails.
        _indicesWalletBalanceAddressSnapshots.add(new TableInfo.Index("index_wallet_balance_address_snapshots_walletRootId_scanStatus_nextRetryAtMillis", false, Arrays.asList("walletRootId", "scanStatus", "nextRetryAtMillis"), Arrays.asList("ASC", "ASC", "ASC")));
        _indicesWalletBalanceAddressSnapshots.add(new TableInfo.Index("index_wallet_balance_address_snapshots_walletRootId_lastSuccessAtMillis", false, Arrays.asList("walletRootId", "lastSuccessAtMillis"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoWalletBalanceAddressSnapshots = new TableInfo("wallet_balance_address_snapshots", _columnsWalletBalanceAddressSnapshots, _foreignKeysWalletBalanceAddressSnapshots, _indicesWalletBalanceAddressSnapshots);
        final TableInfo _existingWalletBalanceAddressSnapshots = TableInfo.read(db, "wallet_balance_address_snapshots");
        if (!_infoWalletBalanceAddressSnapshots.equals(_existingWalletBalanceAddressSnapshots)) {
          // The failure text names the table and its entity class and prints the expected and
          // found definitions for diagnosis.
          return new RoomOpenHelper.ValidationResult(false, "wallet_balance_address_snapshots(com.alnemex.android.wallet.balance.WalletBalanceAddressSnapshotEntity).\n"
                  + " Expected:\n" + _infoWalletBalanceAddressSnapshots + "\n"
                  + " Found:\n" + _existingWalletBalanceAddressSnapshots);
        }
        final HashMap<String, TableInfo.Column> _columnsWalletUtxoCache = new HashMap<String, TableInfo.Column>(9);
        _columnsWalletUtxoCache.put("walletRootId", new TableInfo.Column("walletRootId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // address is NOT NULL but has key position 0, which matches its absence from this table's
        // primary key.
        _columnsWalletUtxoCache.put("address", new TableInfo.Column("address", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Key positions 1, 2 and 3 (walletRootId, transactionId, outputIndex) follow the PRIMARY
        // KEY order in the DDL.
        _columnsWalletUtxoCache.put("transactionId", new TableInfo.Column("transactionId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletUtxoCache.put("outputIndex", new TableInfo.Column("outputIndex", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletUtxoCache.put("amountSompi", new TableInfo.Column("amountSompi", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletUtxoCache.put("blockDaaScore", new TableInfo.Column("blockDaaScore", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Defaults are given as SQL text, so the number is "0" and the string keeps its quotes as
        // "'unknown'", matching the DEFAULT clauses.
        _columnsWalletUtxoCache.put("isCoinbase", new TableInfo.Column("isCoinbase", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletUtxoCache.put("observedAtMillis", new TableInfo.Column("observedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletUtxoCache.put("spendClass", new TableInfo.Column("spendClass", "TEXT", true, 0, "'unknown'", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWalletUtxoCache = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWalletUtxoCache = new HashSet<TableInfo.Index>(1);
        _indicesWalletUtxoCache.add(new TableInfo.Index("index_wallet_utxo_cache_walletRootId_address", false, Arrays.asList("walletRootId", "address"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoWalletUtxoCache = new TableInfo("wallet_utxo_cache", _columnsWalletUtxoCache, _foreignKeysWalletUtxoCache, _indicesWalletUtxoCache);
        final TableInfo _existingWalletUtxoCache = TableInfo.read(db, "wallet_utxo_cache");
        if (!_infoWalletUtxoCache.equals(_existingWalletUtxoCache)) {
          return new RoomOpenHelper.ValidationResult(false, "wallet_utxo_cache(com.alnemex.android.wallet.balance.WalletBalanceUtxoEntity).\n"
                  + " Expected:\n" + _infoWalletUtxoCache + "\n"
                  + " Found:\n" + _existingWalletUtxoCache);
        }
        final HashMap<String, TableInfo.Column> _columnsWalletBalanceScanState = new HashMap<String, TableInfo.Column>(12);
        _columnsWalletBalanceScanState.put("walletRootId", new TableInfo.Column("walletRootId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletBalanceScanState.put("compartment", new TableInfo.Column("compartment", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletBalanceScanState.put("runGeneration", new TableInfo.Column("runGeneration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletBalanceScanState.put("afterAccount", new TableInfo.Column("afterAccount", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletBalanceScanState.put("afterChain", new TableInfo.Column("afterChain", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletBalanceScanState.put("afterAddressIndex", new TableInfo.Column("afterAddressIndex", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletBalanceScanState.put("sourceId", new TableInfo.Column("sourceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletBalanceScanState.put("attemptedCount", new TableInfo.Column("attemptedCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletBalanceScanState.put("failureCount", new TableInfo.Column("failureCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletBalanceScanState.put("startedAtMillis", new TableInfo.Column("startedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletBalanceScanState.put("lastCompletedAtMillis", new TableInfo.Column("lastCompletedAtMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletBalanceScanState.put("updatedAtMillis", new TableInfo.Column("updatedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWalletBalanceScanState = new HashSet<TableInfo.ForeignKey>(0);
        // This table has no indexes in the DDL, so the expected index set is empty.
        final HashSet<TableInfo.Index> _indicesWalletBalanceScanState = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWalletBalanceScanState = new TableInfo("wallet_balance_scan_state", _columnsWalletBalanceScanState, _foreignKeysWalletBalanceScanState, _indicesWalletBalanceScanState);
        final TableInfo _existingWalletBalanceScanState = TableInfo.read(db, "wallet_balance_scan_state");
        if (!_infoWalletBalanceScanState.equals(_existingWalletBalanceScanState)) {
          return new RoomOpenHelper.ValidationResult(false, "wallet_balance_scan_state(com.alnemex.android.wallet.balance.WalletBalanceScanStateEntity).\n"
                  + " Expected:\n" + _infoWalletBalanceScanState + "\n"
                  + " Found:\n" + _existingWalletBalanceScanState);
        }
        // Reached only when all three tables match their expected definitions.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "d74e0ca9f28d55c109bd1552244885e1", "ad2aaad30fac9c3bbad28a84c52dab1f");
    // The file name comes from the configuration, and the RoomOpenHelper becomes the callback that
    // the SQLite helper invokes on create, upgrade and open.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // There are no FTS shadow tables and no views, so both maps are empty, and the tracker
    // observes only the three named tables.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "wallet_balance_address_snapshots","wallet_utxo_cache","wallet_balance_scan_state");
  }

  @Override
  public void clearAllTables() {
    // Refuses to run on the main thread unless the configuration allows main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All three deletes share one transaction, so after a failure either all the tables are
      // emptied or none of them are.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `wallet_balance_address_snapshots`");
      _db.execSQL("DELETE FROM `wallet_utxo_cache`");
      _db.execSQL("DELETE FROM `wallet_balance_scan_state`");
      super.setTransactionSuccessful();
    } finally {
      // endTransaction runs in finally so the transaction is always closed, and it rolls back when
      // setTransactionSuccessful was not reached.
      super.endTransaction();
      // A FULL checkpoint moves write-ahead-log content into the main file before VACUUM, so the
      // freed pages can be reclaimed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite cannot VACUUM inside a transaction, so it is skipped when this call is nested in an
      // outer transaction.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps the DAO class to the converter classes its implementation declares it needs, and Room
    // uses this map to check the converters supplied at build time.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(WalletBalanceCacheDao.class, WalletBalanceCacheDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs are declared, so an empty set is returned.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // No auto-migrations exist, so any change of schema version depends on migrations or fallback
    // rules in the configuration.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public WalletBalanceCacheDao cacheDao$alnemex_android() {
    // This fast path avoids locking once the DAO exists.
    if (_walletBalanceCacheDao != null) {
      return _walletBalanceCacheDao;
    } else {
      // The second null check inside the lock ensures that two racing first callers still create
      // only one DAO instance.
      synchronized(this) {
        if(_walletBalanceCacheDao == null) {
          _walletBalanceCacheDao = new WalletBalanceCacheDao_Impl(this);
        }
        return _walletBalanceCacheDao;
      }
    }
  }
}
