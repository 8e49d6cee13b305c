/*
 * Sets up and opens the SQLite storage for wallet privacy data through Room. It defines four
 * tables, all keyed by walletRootId first: per-transaction observations, relations between address
 * pairs, clusters, and the addresses in each cluster. When the file is opened, RoomOpenHelper
 * calls createAllTables for a new file and onValidateSchema to compare an existing file with the
 * expected schema. It then calls onOpen, which turns on foreign keys so that deleting an
 * observation or cluster cascades to its relations or members. The single DAO is built lazily on
 * first request and shared by all threads.
 */
package com.alnemex.android.wallet.privacy;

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
public final class WalletPrivacyDatabase_Impl extends WalletPrivacyDatabase {
  // Stays null until the first privacyDao call. It is volatile so that the unlocked read in that
  // method sees a fully constructed instance published by another thread under the lock.
  private volatile WalletPrivacyDao _walletPrivacyDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // Declares schema version 1. RoomOpenHelper compares the identity hash stored in
    // room_master_table with the first string passed after this delegate, so the schema and that
    // string must change together.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // One observation row per (walletRootId, transactionId). Inserting a second row for the
        // same wallet and transaction conflicts on the primary key.
        db.execSQL("CREATE TABLE IF NOT EXISTS `wallet_privacy_observations` (`walletRootId` TEXT NOT NULL, `transactionId` TEXT NOT NULL, `fingerprint` TEXT NOT NULL, `observedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`walletRootId`, `transactionId`))");
        // Each relation must point at an existing observation with the same walletRootId and
        // transactionId once foreign keys are on (see onOpen), so the observation has to be
        // inserted first. Deleting that observation deletes its relations through ON DELETE
        // CASCADE.
        db.execSQL("CREATE TABLE IF NOT EXISTS `wallet_privacy_relations` (`walletRootId` TEXT NOT NULL, `evidenceId` TEXT NOT NULL, `transactionId` TEXT NOT NULL, `kind` TEXT NOT NULL, `linkageLevel` TEXT NOT NULL, `addressA` TEXT NOT NULL, `addressB` TEXT NOT NULL, `observedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`walletRootId`, `evidenceId`), FOREIGN KEY(`walletRootId`, `transactionId`) REFERENCES `wallet_privacy_observations`(`walletRootId`, `transactionId`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Allows at most one relation per wallet, transaction, kind and ordered address pair.
        // Because addressA and addressB are compared in order, (x, y) and (y, x) are two distinct
        // rows.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_wallet_privacy_relations_walletRootId_transactionId_kind_addressA_addressB` ON `wallet_privacy_relations` (`walletRootId`, `transactionId`, `kind`, `addressA`, `addressB`)");
        // This index and the next one let a lookup by an address, on either side of the pair, stay
        // within one wallet without scanning every relation.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_wallet_privacy_relations_walletRootId_addressA` ON `wallet_privacy_relations` (`walletRootId`, `addressA`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_wallet_privacy_relations_walletRootId_addressB` ON `wallet_privacy_relations` (`walletRootId`, `addressB`)");
        // Covers the foreign key columns, which the cascade from observations and per-transaction
        // lookups search on.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_wallet_privacy_relations_walletRootId_transactionId` ON `wallet_privacy_relations` (`walletRootId`, `transactionId`)");
        // One cluster row per (walletRootId, clusterId). There are two timestamp columns, both
        // required, so every insert must supply both.
        db.execSQL("CREATE TABLE IF NOT EXISTS `wallet_privacy_clusters` (`walletRootId` TEXT NOT NULL, `clusterId` TEXT NOT NULL, `compartment` TEXT NOT NULL, `exposureLevel` TEXT NOT NULL, `reason` TEXT NOT NULL, `createdAtMillis` INTEGER NOT NULL, `updatedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`walletRootId`, `clusterId`))");
        // The primary key is (walletRootId, address), not the cluster id, so an address can sit in
        // at most one cluster per wallet. Adding it to a second cluster conflicts. Deleting a
        // cluster cascades to its members.
        db.execSQL("CREATE TABLE IF NOT EXISTS `wallet_privacy_cluster_members` (`walletRootId` TEXT NOT NULL, `clusterId` TEXT NOT NULL, `address` TEXT NOT NULL, PRIMARY KEY(`walletRootId`, `address`), FOREIGN KEY(`walletRootId`, `clusterId`) REFERENCES `wallet_privacy_clusters`(`walletRootId`, `clusterId`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Starts with walletRootId and clusterId, which serves listing a cluster's members and the
        // cascade from wallet_privacy_clusters.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_wallet_privacy_cluster_members_walletRootId_clusterId_address` ON `wallet_privacy_cluster_members` (`walletRootId`, `clusterId`, `address`)");
        // Holds a single row carrying the identity hash. The value inserted next must equal the
        // first string passed to RoomOpenHelper, or the next open reports a schema mismatch.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4e7d2aaf104c813d284304729bc31a94')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Runs when Room falls back to destructive migration. The tables are dropped first, and
        // then every registered callback is told through onDestructiveMigration.
        db.execSQL("DROP TABLE IF EXISTS `wallet_privacy_observations`");
        db.execSQL("DROP TABLE IF EXISTS `wallet_privacy_relations`");
        db.execSQL("DROP TABLE IF EXISTS `wallet_privacy_clusters`");
        db.execSQL("DROP TABLE IF EXISTS `wallet_privacy_cluster_members`");
        // Copies the callback list into a local, so the null check and the loop work on the same
        // reference.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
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
        mDatabase = db;
        // SQLite leaves foreign key enforcement off for each new connection. Without this line,
        // neither the cascades nor the references declared above would apply.
        db.execSQL("PRAGMA foreign_keys = ON");
        // The invalidation tracker is set up on this connection before user callbacks run, so any
        // writes those callbacks make can already be observed.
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
        // Removes FTS sync triggers before a migration. The schema declares no FTS tables, and
        // onPostMigrate has nothing to restore.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // Builds the expected shape of each table and compares it with TableInfo.read from the
        // file. It returns at the first mismatch, checking in the order observations, relations,
        // clusters, members, with a message that shows both the expected and the found shape.
        // Column arguments are name, type, not-null flag, 1-based position in the primary key (0
        // means not part of the key) and default value. Here walletRootId at 1 and transactionId
        // at 2 mirror PRIMARY KEY(`walletRootId`, `transactionId`).
        final HashMap<String, TableInfo.Column> _columnsWalletPrivacyObservations = new HashMap<String, TableInfo.Column>(4);
        _columnsWalletPrivacyObservations.put("walletRootId", new TableInfo.Column("walletRootId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletPrivacyObservations.put("transactionId", new TableInfo.Column("transactionId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletPrivacyObservations.put("fingerprint", new TableInfo.Column("fingerprint", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletPrivacyObservations.put("observedAtMillis", new TableInfo.Column("observedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWalletPrivacyObservations = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWalletPrivacyObservations = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWalletPrivacyObservations = new TableInfo("wallet_privacy_observations", _columnsWalletPrivacyObservations, _foreignKeysWalletPrivacyObservations, _indicesWalletPrivacyObservations);
        final TableInfo _existingWalletPrivacyObservations = TableInfo.read(db, "wallet_privacy_observations");
        if (!_infoWalletPrivacyObservations.equals(_existingWalletPrivacyObservations)) {
          return new RoomOpenHelper.ValidationResult(false, "wallet_privacy_observations(com.alnemex.android.wallet.privacy.WalletPrivacyObservationEntity).\n"
                  + " Expected:\n" + _infoWalletPrivacyObservations + "\n"
                  + " Found:\n" + _existingWalletPrivacyObservations);
        }
        final HashMap<String, TableInfo.Column> _columnsWalletPrivacyRelations = new HashMap<String, TableInfo.Column>(8);
        _columnsWalletPrivacyRelations.put("walletRootId", new TableInfo.Column("walletRootId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletPrivacyRelations.put("evidenceId", new TableInfo.Column("evidenceId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletPrivacyRelations.put("transactionId", new TableInfo.Column("transactionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletPrivacyRelations.put("kind", new TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletPrivacyRelations.put("linkageLevel", new TableInfo.Column("linkageLevel", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletPrivacyRelations.put("addressA", new TableInfo.Column("addressA", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletPrivacyRelations.put("addressB", new TableInfo.Column("addressB", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletPrivacyRelations.put("observedAtMillis", new TableInfo.Column("observedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWalletPrivacyRelations = new HashSet<TableInfo.ForeignKey>(1);
        // The arguments are the referenced table, the delete action, the update action, the local
        // columns and the referenced columns. They must match the FOREIGN KEY clause in
        // createAllTables exactly, or validation fails.
        _foreignKeysWalletPrivacyRelations.add(new TableInfo.ForeignKey("wallet_privacy_observations", "CASCADE", "NO ACTION", Arrays.asList("walletRootId", "transactionId"), Arrays.asList("walletRootId", "transactionId")));
        final HashSet<TableInfo.Index> _indicesWalletPrivacyRelations = new HashSet<TableInfo.Index>(4);
        // The boolean marks uniqueness. It is true only for this index, matching the CREATE UNIQUE
        // INDEX statement. Each column is listed with an ASC order.
        _indicesWalletPrivacyRelations.add(new TableInfo.Index("index_wallet_privacy_relations_walletRootId_transactionId_kind_addressA_addressB", true, Arrays.asList("walletRootId", "transactionId", "kind", "addressA", "addressB"), Arrays.asList("ASC", "ASC", "ASC", "ASC", "ASC")));
        _indicesWalletPrivacyRelations.add(new TableInfo.Index("index_wallet_privacy_relations_walletRootId_addressA", false, Arrays.asList("walletRootId", "addressA"), Arrays.asList("ASC", "ASC")));
        _indicesWalletPrivacyRelations.add(new TableInfo.Index("index_wallet_privacy_relations_walletRootId_addressB", false, Arrays.asList("walletRootId", "addressB"), Arrays.asList("ASC", "ASC")));
        _indicesWalletPrivacyRelations.add(new TableInfo.Index("index_wallet_privacy_relations_walletRootId_transactionId", false, Arrays.asList("walletRootId", "transactionId"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoWalletPrivacyRelations = new TableInfo("wallet_privacy_relations", _columnsWalletPrivacyRelations, _foreignKeysWalletPrivacyRelations, _indicesWalletPrivacyRelations);
        final TableInfo _existingWalletPrivacyRelations = TableInfo.read(db, "wallet_privacy_relations");
        if (!_infoWalletPrivacyRelations.equals(_existingWalletPrivacyRelations)) {
          return new RoomOpenHelper.ValidationResult(false, "wallet_privacy_relations(com.alnemex.android.wallet.privacy.WalletPrivacyRelationEntity).\n"
                  + " Expected:\n" + _infoWalletPrivacyRelations + "\n"
                  + " Found:\n" + _existingWalletPrivacyRelations);
        }
        final HashMap<String, TableInfo.Column> _columnsWalletPrivacyClusters = new HashMap<String, TableInfo.Column>(7);
        _columnsWalletPrivacyClusters.put("walletRootId", new TableInfo.Column("walletRootId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletPrivacyClusters.put("clusterId", new TableInfo.Column("clusterId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletPrivacyClusters.put("compartment", new TableInfo.Column("compartment", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletPrivacyClusters.put("exposureLevel", new TableInfo.Column("exposureLevel", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletPrivacyClusters.put("reason", new TableInfo.Column("reason", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletPrivacyClusters.put("createdAtMillis", new TableInfo.Column("createdAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletPrivacyClusters.put("updatedAtMillis", new TableInfo.Column("updatedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWalletPrivacyClusters = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWalletPrivacyClusters = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWalletPrivacyClusters = new TableInfo("wallet_privacy_clusters", _columnsWalletPrivacyClusters, _foreignKeysWalletPrivacyClusters, _indicesWalletPrivacyClusters);
        final TableInfo _existingWalletPrivacyClusters = TableInfo.read(db, "wallet_privacy_clusters");
        if (!_infoWalletPrivacyClusters.equals(_existingWalletPrivacyClusters)) {
          return new RoomOpenHelper.ValidationResult(false, "wallet_privacy_clusters(com.alnemex.android.wallet.privacy.WalletPrivacyClusterEntity).\n"
                  + " Expected:\n" + _infoWalletPrivacyClusters + "\n"
                  + " Found:\n" + _existingWalletPrivacyClusters);
        }
        final HashMap<String, TableInfo.Column> _columnsWalletPrivacyClusterMembers = new HashMap<String, TableInfo.Column>(3);
        _columnsWalletPrivacyClusterMembers.put("walletRootId", new TableInfo.Column("walletRootId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletPrivacyClusterMembers.put("clusterId", new TableInfo.Column("clusterId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The address column has key position 2 and clusterId has 0, matching PRIMARY
        // KEY(`walletRootId`, `address`) rather than the foreign key columns.
        _columnsWalletPrivacyClusterMembers.put("address", new TableInfo.Column("address", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWalletPrivacyClusterMembers = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysWalletPrivacyClusterMembers.add(new TableInfo.ForeignKey("wallet_privacy_clusters", "CASCADE", "NO ACTION", Arrays.asList("walletRootId", "clusterId"), Arrays.asList("walletRootId", "clusterId")));
        final HashSet<TableInfo.Index> _indicesWalletPrivacyClusterMembers = new HashSet<TableInfo.Index>(1);
        _indicesWalletPrivacyClusterMembers.add(new TableInfo.Index("index_wallet_privacy_cluster_members_walletRootId_clusterId_address", false, Arrays.asList("walletRootId", "clusterId", "address"), Arrays.asList("ASC", "ASC", "ASC")));
        final TableInfo _infoWalletPrivacyClusterMembers = new TableInfo("wallet_privacy_cluster_members", _columnsWalletPrivacyClusterMembers, _foreignKeysWalletPrivacyClusterMembers, _indicesWalletPrivacyClusterMembers);
        final TableInfo _existingWalletPrivacyClusterMembers = TableInfo.read(db, "wallet_privacy_cluster_members");
        if (!_infoWalletPrivacyClusterMembers.equals(_existingWalletPrivacyClusterMembers)) {
          return new RoomOpenHelper.ValidationResult(false, "wallet_privacy_cluster_members(com.alnemex.android.wallet.privacy.WalletPrivacyClusterMemberEntity).\n"
                  + " Expected:\n" + _infoWalletPrivacyClusterMembers + "\n"
                  + " Found:\n" + _existingWalletPrivacyClusterMembers);
        }
        // Reached only when all four tables match their expected shape.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "4e7d2aaf104c813d284304729bc31a94", "d7988972e801758b7c181eed9b8c8832");
    // Hands the database name and the callback above to whichever SupportSQLiteOpenHelper factory
    // the configuration carries. That helper then drives createAllTables, validation and onOpen.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because the schema has no FTS shadow tables and no views. Observers are
    // notified when any of the four listed tables changes.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "wallet_privacy_observations","wallet_privacy_relations","wallet_privacy_clusters","wallet_privacy_cluster_members");
  }

  @Override
  public void clearAllTables() {
    // Room's main-thread check makes this method fail on the main thread unless the builder
    // allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Foreign key checks are deferred to commit, so deleting parent tables before their child
      // tables inside this transaction cannot fail partway through.
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      _db.execSQL("DELETE FROM `wallet_privacy_observations`");
      _db.execSQL("DELETE FROM `wallet_privacy_relations`");
      _db.execSQL("DELETE FROM `wallet_privacy_clusters`");
      _db.execSQL("DELETE FROM `wallet_privacy_cluster_members`");
      super.setTransactionSuccessful();
    } finally {
      // endTransaction commits, or rolls back if setTransactionSuccessful was not reached. A full
      // WAL checkpoint then flushes the log, and the returned cursor is closed at once.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction, so it runs only when no outer transaction is
      // still open on this connection.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps the DAO class to the type converters it needs, as reported by WalletPrivacyDao_Impl, so
    // Room can check that they were supplied to the builder.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(WalletPrivacyDao.class, WalletPrivacyDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // The schema has no auto-migrations, so both this set and the list below stay empty.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public WalletPrivacyDao privacyDao$alnemex_android() {
    // Fast path without locking once the DAO exists. Inside the lock the null check repeats, so
    // when two threads race, only one WalletPrivacyDao_Impl is constructed and both threads get
    // that same instance.
    if (_walletPrivacyDao != null) {
      return _walletPrivacyDao;
    } else {
      synchronized(this) {
        if(_walletPrivacyDao == null) {
          _walletPrivacyDao = new WalletPrivacyDao_Impl(this);
        }
        return _walletPrivacyDao;
      }
    }
  }
}
