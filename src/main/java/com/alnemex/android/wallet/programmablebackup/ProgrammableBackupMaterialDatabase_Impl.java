/*
 * Sets up the SQLite database, through Room, that stores encrypted backup material in two tables:
 * artifacts, and contracts that each point at one artifact through a composite foreign key.
 * createOpenHelper supplies a version-1 delegate that creates the schema, turns on foreign-key
 * enforcement when a connection opens, and checks the tables on disk against an expected
 * description of their columns, indexes and keys. The invalidation tracker watches both tables.
 * clearAllTables empties them inside one transaction, and programmableBackupMaterialDao hands out
 * a single lazily built DAO bound to this database.
 */
package com.alnemex.android.wallet.programmablebackup;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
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
 * Concrete database whose schema strings and validation descriptions must stay in step with each
 * other: a column, index or key changed in one place but not the other makes schema validation
 * fail.
 */
public final class ProgrammableBackupMaterialDatabase_Impl extends ProgrammableBackupMaterialDatabase {
  /**
   * Volatile so a thread that reads a non-null value on the unlocked fast path sees a fully
   * constructed DAO.
   */
  private volatile ProgrammableBackupMaterialDao _programmableBackupMaterialDao;

  @Override
  @NonNull
  @SuppressWarnings("deprecation")
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The delegate is built with version 1, and the two hash strings passed after it are what
    // RoomOpenHelper compares with the identity hash stored in room_master_table to detect a
    // schema change.
    final SupportSQLiteOpenHelper.Configuration configuration = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Artifact rows are identified by the pair (walletRootTag, artifactTag), so the same
        // artifactTag may appear once under each wallet root; every column is NOT NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `wallet_programmable_backup_artifacts` (`storageSchemaVersion` INTEGER NOT NULL, `walletRootTag` BLOB NOT NULL, `artifactTag` BLOB NOT NULL, `encryptedMetadata` BLOB NOT NULL, `encryptedManifestMaterial` BLOB NOT NULL, `encryptedContractPreimageMaterial` BLOB NOT NULL, `encryptedRedeemScriptMaterial` BLOB NOT NULL, `encryptedContractScriptPublicKeyMaterial` BLOB NOT NULL, PRIMARY KEY(`walletRootTag`, `artifactTag`))");
        // Lists the key columns in reverse order from the primary key, so a lookup that starts
        // from artifactTag alone can still use an index.
        db.execSQL("CREATE INDEX IF NOT EXISTS `idx_wallet_programmable_backup_artifacts_id` ON `wallet_programmable_backup_artifacts` (`artifactTag`, `walletRootTag`)");
        // Contract rows are keyed by (walletRootTag, contractTag), and their (walletRootTag,
        // artifactTag) pair must name an existing artifact; ON DELETE RESTRICT refuses to delete
        // an artifact that any contract still references. Only the recovery and watchtower columns
        // accept NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `wallet_programmable_backup_contracts` (`storageSchemaVersion` INTEGER NOT NULL, `walletRootTag` BLOB NOT NULL, `contractTag` BLOB NOT NULL, `artifactTag` BLOB NOT NULL, `outpointTag` BLOB NOT NULL, `statusTag` BLOB NOT NULL, `revision` INTEGER NOT NULL, `updatedAtMillis` INTEGER NOT NULL, `encryptedMetadata` BLOB NOT NULL, `encryptedLifecycleMaterial` BLOB NOT NULL, `encryptedRecoveryMaterial` BLOB, `encryptedWatchtowerMaterial` BLOB, PRIMARY KEY(`walletRootTag`, `contractTag`), FOREIGN KEY(`walletRootTag`, `artifactTag`) REFERENCES `wallet_programmable_backup_artifacts`(`walletRootTag`, `artifactTag`) ON UPDATE NO ACTION ON DELETE RESTRICT )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `idx_wallet_programmable_backup_contracts_id` ON `wallet_programmable_backup_contracts` (`contractTag`, `walletRootTag`)");
        // The leading (walletRootTag, artifactTag) columns match the foreign key, so finding the
        // contracts of one artifact, and the RESTRICT check on artifact delete, can use this index
        // instead of a table scan.
        db.execSQL("CREATE INDEX IF NOT EXISTS `idx_wallet_programmable_backup_contracts_artifact` ON `wallet_programmable_backup_contracts` (`walletRootTag`, `artifactTag`, `contractTag`)");
        // Unique on outpointTag alone, not per wallet: a second contract with the same outpointTag
        // is rejected even when its walletRootTag differs.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `idx_wallet_programmable_backup_contracts_outpoint` ON `wallet_programmable_backup_contracts` (`outpointTag`)");
        // Column order serves queries that filter by wallet and status and then read rows in
        // revision order, with contractTag breaking ties.
        db.execSQL("CREATE INDEX IF NOT EXISTS `idx_wallet_programmable_backup_contracts_status` ON `wallet_programmable_backup_contracts` (`walletRootTag`, `statusTag`, `revision`, `contractTag`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `idx_wallet_programmable_backup_contracts_revision` ON `wallet_programmable_backup_contracts` (`walletRootTag`, `revision`, `contractTag`)");
        // Room's bookkeeping table; the single row with id 42 holds the identity hash, and the
        // value written here is the first hash passed to RoomOpenHelper below.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'ddaf51637c08736730ade532013923dd')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `wallet_programmable_backup_artifacts`");
        db.execSQL("DROP TABLE IF EXISTS `wallet_programmable_backup_contracts`");
        // Registered callbacks hear of the destructive migration only after both tables have been
        // dropped.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        // Runs after createAllTables on a new database, so callbacks can rely on the tables
        // already existing.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // Stored first so the invalidation tracker and the callbacks below work against this open
        // connection.
        mDatabase = db;
        db.execSQL("PRAGMA foreign_keys = ON");
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Clears full-text-search sync triggers before any migration runs, so that migration steps
        // are not carried out with those triggers still attached.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // In each Column the integer is the column's position in the primary key, and 0 means the
        // column is not part of it. Here walletRootTag is 1 and artifactTag is 2, matching PRIMARY
        // KEY(`walletRootTag`, `artifactTag`).
        final HashMap<String, TableInfo.Column> _columnsWalletProgrammableBackupArtifacts = new HashMap<String, TableInfo.Column>(8);
        _columnsWalletProgrammableBackupArtifacts.put("storageSchemaVersion", new TableInfo.Column("storageSchemaVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletProgrammableBackupArtifacts.put("walletRootTag", new TableInfo.Column("walletRootTag", "BLOB", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletProgrammableBackupArtifacts.put("artifactTag", new TableInfo.Column("artifactTag", "BLOB", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletProgrammableBackupArtifacts.put("encryptedMetadata", new TableInfo.Column("encryptedMetadata", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletProgrammableBackupArtifacts.put("encryptedManifestMaterial", new TableInfo.Column("encryptedManifestMaterial", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletProgrammableBackupArtifacts.put("encryptedContractPreimageMaterial", new TableInfo.Column("encryptedContractPreimageMaterial", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletProgrammableBackupArtifacts.put("encryptedRedeemScriptMaterial", new TableInfo.Column("encryptedRedeemScriptMaterial", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletProgrammableBackupArtifacts.put("encryptedContractScriptPublicKeyMaterial", new TableInfo.Column("encryptedContractScriptPublicKeyMaterial", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWalletProgrammableBackupArtifacts = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWalletProgrammableBackupArtifacts = new HashSet<TableInfo.Index>(1);
        _indicesWalletProgrammableBackupArtifacts.add(new TableInfo.Index("idx_wallet_programmable_backup_artifacts_id", false, Arrays.asList("artifactTag", "walletRootTag"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoWalletProgrammableBackupArtifacts = new TableInfo("wallet_programmable_backup_artifacts", _columnsWalletProgrammableBackupArtifacts, _foreignKeysWalletProgrammableBackupArtifacts, _indicesWalletProgrammableBackupArtifacts);
        // Reads the real table from the database and compares it with the expected description. A
        // mismatch returns a failed result, and the database then does not open; the message shows
        // both versions so the difference can be found.
        final TableInfo _existingWalletProgrammableBackupArtifacts = TableInfo.read(db, "wallet_programmable_backup_artifacts");
        if (!_infoWalletProgrammableBackupArtifacts.equals(_existingWalletProgrammableBackupArtifacts)) {
          return new RoomOpenHelper.ValidationResult(false, "wallet_programmable_backup_artifacts(com.alnemex.android.wallet.programmablebackup.ProgrammableBackupArtifactMaterialEntity).\n"
                  + " Expected:\n" + _infoWalletProgrammableBackupArtifacts + "\n"
                  + " Found:\n" + _existingWalletProgrammableBackupArtifacts);
        }
        // Primary key positions are walletRootTag = 1 and contractTag = 2. The two nullable
        // columns are marked false here, matching the NULL-allowing columns in the CREATE
        // statement.
        final HashMap<String, TableInfo.Column> _columnsWalletProgrammableBackupContracts = new HashMap<String, TableInfo.Column>(12);
        _columnsWalletProgrammableBackupContracts.put("storageSchemaVersion", new TableInfo.Column("storageSchemaVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletProgrammableBackupContracts.put("walletRootTag", new TableInfo.Column("walletRootTag", "BLOB", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletProgrammableBackupContracts.put("contractTag", new TableInfo.Column("contractTag", "BLOB", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletProgrammableBackupContracts.put("artifactTag", new TableInfo.Column("artifactTag", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletProgrammableBackupContracts.put("outpointTag", new TableInfo.Column("outpointTag", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletProgrammableBackupContracts.put("statusTag", new TableInfo.Column("statusTag", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletProgrammableBackupContracts.put("revision", new TableInfo.Column("revision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletProgrammableBackupContracts.put("updatedAtMillis", new TableInfo.Column("updatedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletProgrammableBackupContracts.put("encryptedMetadata", new TableInfo.Column("encryptedMetadata", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletProgrammableBackupContracts.put("encryptedLifecycleMaterial", new TableInfo.Column("encryptedLifecycleMaterial", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletProgrammableBackupContracts.put("encryptedRecoveryMaterial", new TableInfo.Column("encryptedRecoveryMaterial", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletProgrammableBackupContracts.put("encryptedWatchtowerMaterial", new TableInfo.Column("encryptedWatchtowerMaterial", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWalletProgrammableBackupContracts = new HashSet<TableInfo.ForeignKey>(1);
        // Arguments are the referenced table, the on-delete action (RESTRICT), the on-update
        // action (NO ACTION), the local columns and the referenced columns. They must match the
        // FOREIGN KEY clause exactly or validation fails.
        _foreignKeysWalletProgrammableBackupContracts.add(new TableInfo.ForeignKey("wallet_programmable_backup_artifacts", "RESTRICT", "NO ACTION", Arrays.asList("walletRootTag", "artifactTag"), Arrays.asList("walletRootTag", "artifactTag")));
        final HashSet<TableInfo.Index> _indicesWalletProgrammableBackupContracts = new HashSet<TableInfo.Index>(5);
        _indicesWalletProgrammableBackupContracts.add(new TableInfo.Index("idx_wallet_programmable_backup_contracts_id", false, Arrays.asList("contractTag", "walletRootTag"), Arrays.asList("ASC", "ASC")));
        _indicesWalletProgrammableBackupContracts.add(new TableInfo.Index("idx_wallet_programmable_backup_contracts_artifact", false, Arrays.asList("walletRootTag", "artifactTag", "contractTag"), Arrays.asList("ASC", "ASC", "ASC")));
        // The true flag mirrors CREATE UNIQUE INDEX; leaving it false while the database holds the
        // unique index would be reported as a mismatch.
        _indicesWalletProgrammableBackupContracts.add(new TableInfo.Index("idx_wallet_programmable_backup_contracts_outpoint", true, Arrays.asList("outpointTag"), Arrays.asList("ASC")));
        _indicesWalletProgrammableBackupContracts.add(new TableInfo.Index("idx_wallet_programmable_backup_contracts_status", false, Arrays.asList("walletRootTag", "statusTag", "revision", "contractTag"), Arrays.asList("ASC", "ASC", "ASC", "ASC")));
        _indicesWalletProgrammableBackupContracts.add(new TableInfo.Index("idx_wallet_programmable_backup_contracts_revision", false, Arrays.asList("walletRootTag", "revision", "contractTag"), Arrays.asList("ASC", "ASC", "ASC")));
        final TableInfo _infoWalletProgrammableBackupContracts = new TableInfo("wallet_programmable_backup_contracts", _columnsWalletProgrammableBackupContracts, _foreignKeysWalletProgrammableBackupContracts, _indicesWalletProgrammableBackupContracts);
        final TableInfo _existingWalletProgrammableBackupContracts = TableInfo.read(db, "wallet_programmable_backup_contracts");
        if (!_infoWalletProgrammableBackupContracts.equals(_existingWalletProgrammableBackupContracts)) {
          return new RoomOpenHelper.ValidationResult(false, "wallet_programmable_backup_contracts(com.alnemex.android.wallet.programmablebackup.ProgrammableBackupContractMaterialEntity).\n"
                  + " Expected:\n" + _infoWalletProgrammableBackupContracts + "\n"
                  + " Found:\n" + _existingWalletProgrammableBackupContracts);
        }
        // Reached only when both tables match their expected descriptions.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "ddaf51637c08736730ade532013923dd", "4e949f3f9236f70575a3ee1edb1c9773")).build();
    // The factory carried in the config decides which concrete helper opens the file; this method
    // only supplies its name and the callback.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(configuration);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because the schema has no full-text shadow tables and no views.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Observers are notified of writes to these two tables only.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "wallet_programmable_backup_artifacts","wallet_programmable_backup_contracts");
  }

  @Override
  public void clearAllTables() {
    // Fails fast when called on the main thread, because the deletes, checkpoint and VACUUM below
    // block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Postpones foreign-key checks until commit, so the RESTRICT rule is checked once against
      // the final empty state and not after each statement.
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      // Contracts are deleted before artifacts, so no contract is left referencing a deleted
      // artifact even when the checks are not deferred.
      _db.execSQL("DELETE FROM `wallet_programmable_backup_contracts`");
      _db.execSQL("DELETE FROM `wallet_programmable_backup_artifacts`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs after the transaction ends so the write-ahead log holding the deletes is flushed into
      // the main file. VACUUM then runs only outside any enclosing transaction, because SQLite
      // refuses VACUUM inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // The converters this database must be given are the ones the DAO implementation declares it
    // needs.
    _typeConvertersMap.put(ProgrammableBackupMaterialDao.class, ProgrammableBackupMaterialDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // An empty set: this database declares no auto-migration specs.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // An empty list: no automatic migrations are defined, so version changes depend on migrations
    // supplied elsewhere or on destructive recreation.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public ProgrammableBackupMaterialDao programmableBackupMaterialDao() {
    // Double-checked locking: the common path reads the volatile field without locking, and only
    // the first callers synchronize. The second null check inside the lock keeps two threads from
    // each building a DAO.
    if (_programmableBackupMaterialDao != null) {
      return _programmableBackupMaterialDao;
    } else {
      synchronized(this) {
        if(_programmableBackupMaterialDao == null) {
          _programmableBackupMaterialDao = new ProgrammableBackupMaterialDao_Impl(this);
        }
        return _programmableBackupMaterialDao;
      }
    }
  }
}
