/*
 * Defines, opens and checks the SQLite schema behind four vault lifecycle tables through Room's
 * open-helper callbacks, and hands out one shared DAO. createOpenHelper wraps a RoomOpenHelper
 * delegate: createAllTables builds the schema on a new database, onOpen turns on foreign-key
 * enforcement and starts change tracking, and onValidateSchema compares each live table with an
 * expected description. The states table, keyed by (walletRootId, vaultId), is the parent.
 * Checkpoints, events and intents each point at it with ON DELETE CASCADE, so deleting a state row
 * also removes that vault's children while foreign keys are on. clearAllTables empties all four
 * tables in one transaction, and vaultLifecycleDao builds its DAO lazily under double-checked
 * locking.
 */
package com.alnemex.android.wallet.vault;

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
public final class VaultLifecycleDatabase_Impl extends VaultLifecycleDatabase {
  // Starts null and is set at most once, inside vaultLifecycleDao. It is volatile so that a thread
  // reading it outside the lock sees a fully built DAO once another thread has published it.
  private volatile VaultLifecycleDao _vaultLifecycleDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The 2 is the schema version, which RoomOpenHelper compares with the version stored in the
    // file to decide whether to create, migrate or just open. The two hash strings passed after
    // this delegate are checked against the row in room_master_table when the database opens. A
    // file whose stored hash differs from them is treated as a schema mismatch.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // One row holds the current state of one vault under one wallet root, because the
        // composite primary key allows a single row per (walletRootId, vaultId). Columns declared
        // without NOT NULL, such as readyDaaScore or terminalTransactionId, may be absent. Every
        // NOT NULL column must be supplied on every insert.
        db.execSQL("CREATE TABLE IF NOT EXISTS `wallet_vault_lifecycle_states` (`stateHash` TEXT NOT NULL, `schemaVersion` INTEGER NOT NULL, `vaultId` TEXT NOT NULL, `walletRootId` TEXT NOT NULL, `templateId` TEXT NOT NULL, `network` TEXT NOT NULL, `variant` TEXT NOT NULL, `artifactProfile` TEXT NOT NULL, `status` TEXT NOT NULL, `contractTransactionId` TEXT NOT NULL, `contractOutputIndex` INTEGER NOT NULL, `covenantId` TEXT NOT NULL, `contractValue` INTEGER NOT NULL, `contractScriptHash` TEXT NOT NULL, `readyDaaScore` INTEGER, `lastObservedDaaScore` INTEGER, `revision` INTEGER NOT NULL, `nextCheckAtMillis` INTEGER NOT NULL, `previousStateHash` TEXT, `lastTransitionTransactionId` TEXT, `lastTransitionBlockHash` TEXT, `lastTransitionOperation` TEXT, `lastTransitionDaaScore` INTEGER, `terminalTransactionId` TEXT, `terminalBlockHash` TEXT, `lastEventId` TEXT, `lastEventHash` TEXT, `updatedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`walletRootId`, `vaultId`))");
        // Inside one wallet root, no two vaults may refer to the same (contractTransactionId,
        // contractOutputIndex) pair. A second row reusing that pair breaks this unique index and
        // the write fails with a constraint error.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `uidx_wallet_vault_lifecycle_states_outpoint` ON `wallet_vault_lifecycle_states` (`walletRootId`, `contractTransactionId`, `contractOutputIndex`)");
        // covenantId must be unique within a wallet root, but the same covenantId may appear under
        // different wallet roots.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `uidx_wallet_vault_lifecycle_states_covenant` ON `wallet_vault_lifecycle_states` (`walletRootId`, `covenantId`)");
        // The column order decides which lookups this index can serve. With walletRootId fixed, it
        // can walk rows in nextCheckAtMillis order, using vaultId as the tie-breaker, and it also
        // carries status so that column can be read from the index itself.
        db.execSQL("CREATE INDEX IF NOT EXISTS `idx_wallet_vault_lifecycle_states_due` ON `wallet_vault_lifecycle_states` (`walletRootId`, `nextCheckAtMillis`, `vaultId`, `status`)");
        // With walletRootId, templateId and status all fixed by equality, this index can range
        // over nextCheckAtMillis and return rows ordered by nextCheckAtMillis and then vaultId.
        db.execSQL("CREATE INDEX IF NOT EXISTS `idx_wallet_vault_lifecycle_states_due_template` ON `wallet_vault_lifecycle_states` (`walletRootId`, `templateId`, `status`, `nextCheckAtMillis`, `vaultId`)");
        // This has the same shape as the template index but without templateId: fixing
        // walletRootId and status leaves a range over nextCheckAtMillis, ordered by it and then by
        // vaultId.
        db.execSQL("CREATE INDEX IF NOT EXISTS `idx_wallet_vault_lifecycle_states_due_allowlist_eligible` ON `wallet_vault_lifecycle_states` (`walletRootId`, `status`, `nextCheckAtMillis`, `vaultId`)");
        // Holds the same 28 columns as the states table, but revision is part of the primary key,
        // so one vault can keep many snapshots, one per revision. The foreign key requires a
        // matching states row, and deleting that row cascades here once foreign keys are enabled
        // in onOpen.
        db.execSQL("CREATE TABLE IF NOT EXISTS `wallet_vault_lifecycle_checkpoints` (`stateHash` TEXT NOT NULL, `schemaVersion` INTEGER NOT NULL, `vaultId` TEXT NOT NULL, `walletRootId` TEXT NOT NULL, `templateId` TEXT NOT NULL, `network` TEXT NOT NULL, `variant` TEXT NOT NULL, `artifactProfile` TEXT NOT NULL, `status` TEXT NOT NULL, `contractTransactionId` TEXT NOT NULL, `contractOutputIndex` INTEGER NOT NULL, `covenantId` TEXT NOT NULL, `contractValue` INTEGER NOT NULL, `contractScriptHash` TEXT NOT NULL, `readyDaaScore` INTEGER, `lastObservedDaaScore` INTEGER, `revision` INTEGER NOT NULL, `nextCheckAtMillis` INTEGER NOT NULL, `previousStateHash` TEXT, `lastTransitionTransactionId` TEXT, `lastTransitionBlockHash` TEXT, `lastTransitionOperation` TEXT, `lastTransitionDaaScore` INTEGER, `terminalTransactionId` TEXT, `terminalBlockHash` TEXT, `lastEventId` TEXT, `lastEventHash` TEXT, `updatedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`walletRootId`, `vaultId`, `revision`), FOREIGN KEY(`walletRootId`, `vaultId`) REFERENCES `wallet_vault_lifecycle_states`(`walletRootId`, `vaultId`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Within one vault, a given stateHash may appear in only one checkpoint, so two revisions
        // cannot carry the same hash.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `uidx_wallet_vault_lifecycle_checkpoints_hash` ON `wallet_vault_lifecycle_checkpoints` (`walletRootId`, `vaultId`, `stateHash`)");
        // Lets a vault's checkpoints be read in revision order.
        db.execSQL("CREATE INDEX IF NOT EXISTS `idx_wallet_vault_lifecycle_checkpoints_timeline` ON `wallet_vault_lifecycle_checkpoints` (`walletRootId`, `vaultId`, `revision`)");
        // Each event is identified by eventId within its vault. The expected and result revision
        // and state-hash columns are all NOT NULL, so every event row records both sides of the
        // transition it describes. The last four columns may be null. Like checkpoints, events
        // cascade away with their parent state row.
        db.execSQL("CREATE TABLE IF NOT EXISTS `wallet_vault_lifecycle_events` (`walletRootId` TEXT NOT NULL, `vaultId` TEXT NOT NULL, `eventId` TEXT NOT NULL, `eventHash` TEXT NOT NULL, `recordHash` TEXT NOT NULL, `eventType` TEXT NOT NULL, `expectedRevision` INTEGER NOT NULL, `expectedStateHash` TEXT NOT NULL, `resultRevision` INTEGER NOT NULL, `resultStateHash` TEXT NOT NULL, `occurredAtMillis` INTEGER NOT NULL, `operation` TEXT, `transactionId` TEXT, `consumedTransactionId` TEXT, `consumedOutputIndex` INTEGER, PRIMARY KEY(`walletRootId`, `vaultId`, `eventId`), FOREIGN KEY(`walletRootId`, `vaultId`) REFERENCES `wallet_vault_lifecycle_states`(`walletRootId`, `vaultId`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // eventHash is unique per vault, so recording the same hash twice for one vault fails with
        // a constraint error even when the two rows use different eventIds.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `uidx_wallet_vault_lifecycle_events_hash` ON `wallet_vault_lifecycle_events` (`walletRootId`, `vaultId`, `eventHash`)");
        // Orders a vault's events by occurredAtMillis. When two events share a timestamp,
        // resultRevision and then eventId break the tie, which keeps the order fixed.
        db.execSQL("CREATE INDEX IF NOT EXISTS `idx_wallet_vault_lifecycle_events_timeline` ON `wallet_vault_lifecycle_events` (`walletRootId`, `vaultId`, `occurredAtMillis`, `resultRevision`, `eventId`)");
        // An intent is identified by intentId within its vault, and every column except
        // resolvedAtMillis and activeOutpointKey is required. Intent rows are removed by the
        // cascade when their parent state row is deleted.
        db.execSQL("CREATE TABLE IF NOT EXISTS `wallet_vault_lifecycle_intents` (`walletRootId` TEXT NOT NULL, `vaultId` TEXT NOT NULL, `intentId` TEXT NOT NULL, `operation` TEXT NOT NULL, `expectedRevision` INTEGER NOT NULL, `expectedStateHash` TEXT NOT NULL, `consumedTransactionId` TEXT NOT NULL, `consumedOutputIndex` INTEGER NOT NULL, `transactionId` TEXT NOT NULL, `status` TEXT NOT NULL, `createdAtMillis` INTEGER NOT NULL, `expiresAtMillis` INTEGER NOT NULL, `resolvedAtMillis` INTEGER, `activeOutpointKey` TEXT, PRIMARY KEY(`walletRootId`, `vaultId`, `intentId`), FOREIGN KEY(`walletRootId`, `vaultId`) REFERENCES `wallet_vault_lifecycle_states`(`walletRootId`, `vaultId`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Within one vault, a (transactionId, expectedStateHash) pair may be used by only one
        // intent.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `uidx_wallet_vault_lifecycle_intents_transaction` ON `wallet_vault_lifecycle_intents` (`walletRootId`, `vaultId`, `transactionId`, `expectedStateHash`)");
        // SQLite treats NULLs as distinct in a unique index. Any number of intents with a null
        // activeOutpointKey can therefore coexist in a vault, while each non-null key may be held
        // by only one intent of that vault at a time.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `uidx_wallet_vault_lifecycle_intents_active_outpoint` ON `wallet_vault_lifecycle_intents` (`walletRootId`, `vaultId`, `activeOutpointKey`)");
        // Leads with walletRootId, vaultId and status, then the transaction and consumed-outpoint
        // columns, then createdAtMillis and intentId. Lookups that fix the leading columns by
        // equality can therefore read matching intents in creation order.
        db.execSQL("CREATE INDEX IF NOT EXISTS `idx_wallet_vault_lifecycle_intents_match` ON `wallet_vault_lifecycle_intents` (`walletRootId`, `vaultId`, `status`, `transactionId`, `consumedTransactionId`, `consumedOutputIndex`, `createdAtMillis`, `intentId`)");
        // Room's bookkeeping table, which holds one row with id 42.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Records the schema identity hash in that row. INSERT OR REPLACE overwrites any earlier
        // value, and RoomOpenHelper reads the value back on later opens to detect schema drift.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c928905689505247c309f3edd97c100b')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Drops the four tables and then tells callbacks about the destructive migration.
        // RoomOpenHelper calls this when it rebuilds the schema instead of migrating it, so every
        // stored vault state, checkpoint, event and intent is lost.
        db.execSQL("DROP TABLE IF EXISTS `wallet_vault_lifecycle_states`");
        db.execSQL("DROP TABLE IF EXISTS `wallet_vault_lifecycle_checkpoints`");
        db.execSQL("DROP TABLE IF EXISTS `wallet_vault_lifecycle_events`");
        db.execSQL("DROP TABLE IF EXISTS `wallet_vault_lifecycle_intents`");
        // Reads the callback list into a local, which is null when no callbacks were registered.
        // The null check below keeps that case from throwing.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      // Only forwards to registered callbacks. The tables already exist at this point because
      // createAllTables runs before onCreate.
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
        // Stores the open connection so that RoomDatabase's own transaction and query methods run
        // on it.
        mDatabase = db;
        db.execSQL("PRAGMA foreign_keys = ON");
        // Sets up the change tracking for the four tables named in createInvalidationTracker on
        // this connection, so that observers hear about writes to them.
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
        // Removes any full-text-search sync triggers before migrations run, so that a migration
        // does not fire them part way through.
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Nothing has to be restored after migrations run.
      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      // Runs after creation or migration. For each table it builds the expected columns, foreign
      // keys and indices, reads the live table from the file, and returns a failure at the first
      // mismatch with both descriptions in the message. Tables are checked in the order states,
      // checkpoints, events, intents. RoomOpenHelper treats a false result as a fatal schema
      // error.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // The capacity 28 matches the number of columns put into the map below.
        final HashMap<String, TableInfo.Column> _columnsWalletVaultLifecycleStates = new HashMap<String, TableInfo.Column>(28);
        // The arguments are column name, type affinity, whether the column is NOT NULL, its
        // 1-based position in the primary key (0 if it is not part of the key), default value, and
        // where the description came from.
        _columnsWalletVaultLifecycleStates.put("stateHash", new TableInfo.Column("stateHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleStates.put("schemaVersion", new TableInfo.Column("schemaVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // vaultId is at key position 2 and walletRootId at position 1, which matches PRIMARY
        // KEY(`walletRootId`, `vaultId`). Swapping the two positions would make the live table
        // fail validation.
        _columnsWalletVaultLifecycleStates.put("vaultId", new TableInfo.Column("vaultId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleStates.put("walletRootId", new TableInfo.Column("walletRootId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleStates.put("templateId", new TableInfo.Column("templateId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleStates.put("network", new TableInfo.Column("network", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleStates.put("variant", new TableInfo.Column("variant", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleStates.put("artifactProfile", new TableInfo.Column("artifactProfile", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleStates.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleStates.put("contractTransactionId", new TableInfo.Column("contractTransactionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleStates.put("contractOutputIndex", new TableInfo.Column("contractOutputIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleStates.put("covenantId", new TableInfo.Column("covenantId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleStates.put("contractValue", new TableInfo.Column("contractValue", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleStates.put("contractScriptHash", new TableInfo.Column("contractScriptHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The false matches the nullable INTEGER declaration in the CREATE statement, so a live
        // column marked NOT NULL would not match.
        _columnsWalletVaultLifecycleStates.put("readyDaaScore", new TableInfo.Column("readyDaaScore", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleStates.put("lastObservedDaaScore", new TableInfo.Column("lastObservedDaaScore", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleStates.put("revision", new TableInfo.Column("revision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleStates.put("nextCheckAtMillis", new TableInfo.Column("nextCheckAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleStates.put("previousStateHash", new TableInfo.Column("previousStateHash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleStates.put("lastTransitionTransactionId", new TableInfo.Column("lastTransitionTransactionId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleStates.put("lastTransitionBlockHash", new TableInfo.Column("lastTransitionBlockHash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleStates.put("lastTransitionOperation", new TableInfo.Column("lastTransitionOperation", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleStates.put("lastTransitionDaaScore", new TableInfo.Column("lastTransitionDaaScore", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleStates.put("terminalTransactionId", new TableInfo.Column("terminalTransactionId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleStates.put("terminalBlockHash", new TableInfo.Column("terminalBlockHash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleStates.put("lastEventId", new TableInfo.Column("lastEventId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleStates.put("lastEventHash", new TableInfo.Column("lastEventHash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleStates.put("updatedAtMillis", new TableInfo.Column("updatedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The states table is the parent and declares no foreign keys, so the expected set is
        // empty. A live states table carrying any foreign key would fail the comparison.
        final HashSet<TableInfo.ForeignKey> _foreignKeysWalletVaultLifecycleStates = new HashSet<TableInfo.ForeignKey>(0);
        // The five indices must match the live index names, uniqueness, column order and sort
        // order, so renaming or reordering an index in the CREATE statements without doing the
        // same here makes validation fail.
        final HashSet<TableInfo.Index> _indicesWalletVaultLifecycleStates = new HashSet<TableInfo.Index>(5);
        _indicesWalletVaultLifecycleStates.add(new TableInfo.Index("uidx_wallet_vault_lifecycle_states_outpoint", true, Arrays.asList("walletRootId", "contractTransactionId", "contractOutputIndex"), Arrays.asList("ASC", "ASC", "ASC")));
        _indicesWalletVaultLifecycleStates.add(new TableInfo.Index("uidx_wallet_vault_lifecycle_states_covenant", true, Arrays.asList("walletRootId", "covenantId"), Arrays.asList("ASC", "ASC")));
        _indicesWalletVaultLifecycleStates.add(new TableInfo.Index("idx_wallet_vault_lifecycle_states_due", false, Arrays.asList("walletRootId", "nextCheckAtMillis", "vaultId", "status"), Arrays.asList("ASC", "ASC", "ASC", "ASC")));
        _indicesWalletVaultLifecycleStates.add(new TableInfo.Index("idx_wallet_vault_lifecycle_states_due_template", false, Arrays.asList("walletRootId", "templateId", "status", "nextCheckAtMillis", "vaultId"), Arrays.asList("ASC", "ASC", "ASC", "ASC", "ASC")));
        _indicesWalletVaultLifecycleStates.add(new TableInfo.Index("idx_wallet_vault_lifecycle_states_due_allowlist_eligible", false, Arrays.asList("walletRootId", "status", "nextCheckAtMillis", "vaultId"), Arrays.asList("ASC", "ASC", "ASC", "ASC")));
        final TableInfo _infoWalletVaultLifecycleStates = new TableInfo("wallet_vault_lifecycle_states", _columnsWalletVaultLifecycleStates, _foreignKeysWalletVaultLifecycleStates, _indicesWalletVaultLifecycleStates);
        // Reads the table's actual columns, foreign keys and indices from the open database for
        // comparison with the expected description above.
        final TableInfo _existingWalletVaultLifecycleStates = TableInfo.read(db, "wallet_vault_lifecycle_states");
        // Any difference fails validation, including a missing column, a changed nullability, a
        // different key position or a renamed index, and the message lists the expected and found
        // descriptions.
        if (!_infoWalletVaultLifecycleStates.equals(_existingWalletVaultLifecycleStates)) {
          return new RoomOpenHelper.ValidationResult(false, "wallet_vault_lifecycle_states(com.alnemex.android.wallet.vault.VaultLifecycleStateEntity).\n"
                  + " Expected:\n" + _infoWalletVaultLifecycleStates + "\n"
                  + " Found:\n" + _existingWalletVaultLifecycleStates);
        }
        // Built the same way as the states check, because the checkpoint table repeats all 28 of
        // the states columns.
        final HashMap<String, TableInfo.Column> _columnsWalletVaultLifecycleCheckpoints = new HashMap<String, TableInfo.Column>(28);
        _columnsWalletVaultLifecycleCheckpoints.put("stateHash", new TableInfo.Column("stateHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleCheckpoints.put("schemaVersion", new TableInfo.Column("schemaVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleCheckpoints.put("vaultId", new TableInfo.Column("vaultId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleCheckpoints.put("walletRootId", new TableInfo.Column("walletRootId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleCheckpoints.put("templateId", new TableInfo.Column("templateId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleCheckpoints.put("network", new TableInfo.Column("network", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleCheckpoints.put("variant", new TableInfo.Column("variant", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleCheckpoints.put("artifactProfile", new TableInfo.Column("artifactProfile", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleCheckpoints.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleCheckpoints.put("contractTransactionId", new TableInfo.Column("contractTransactionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleCheckpoints.put("contractOutputIndex", new TableInfo.Column("contractOutputIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleCheckpoints.put("covenantId", new TableInfo.Column("covenantId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleCheckpoints.put("contractValue", new TableInfo.Column("contractValue", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleCheckpoints.put("contractScriptHash", new TableInfo.Column("contractScriptHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleCheckpoints.put("readyDaaScore", new TableInfo.Column("readyDaaScore", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleCheckpoints.put("lastObservedDaaScore", new TableInfo.Column("lastObservedDaaScore", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // revision is key position 3 here, but 0 in the states table, because only the checkpoint
        // key includes revision.
        _columnsWalletVaultLifecycleCheckpoints.put("revision", new TableInfo.Column("revision", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleCheckpoints.put("nextCheckAtMillis", new TableInfo.Column("nextCheckAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleCheckpoints.put("previousStateHash", new TableInfo.Column("previousStateHash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleCheckpoints.put("lastTransitionTransactionId", new TableInfo.Column("lastTransitionTransactionId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleCheckpoints.put("lastTransitionBlockHash", new TableInfo.Column("lastTransitionBlockHash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleCheckpoints.put("lastTransitionOperation", new TableInfo.Column("lastTransitionOperation", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleCheckpoints.put("lastTransitionDaaScore", new TableInfo.Column("lastTransitionDaaScore", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleCheckpoints.put("terminalTransactionId", new TableInfo.Column("terminalTransactionId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleCheckpoints.put("terminalBlockHash", new TableInfo.Column("terminalBlockHash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleCheckpoints.put("lastEventId", new TableInfo.Column("lastEventId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleCheckpoints.put("lastEventHash", new TableInfo.Column("lastEventHash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleCheckpoints.put("updatedAtMillis", new TableInfo.Column("updatedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Checkpoints must carry exactly one foreign key, the one back to the states table.
        final HashSet<TableInfo.ForeignKey> _foreignKeysWalletVaultLifecycleCheckpoints = new HashSet<TableInfo.ForeignKey>(1);
        // The arguments are referenced table, ON DELETE action, ON UPDATE action, local columns,
        // then referenced columns. They must match the FOREIGN KEY clause of the checkpoint CREATE
        // statement, so CASCADE on delete and NO ACTION on update.
        _foreignKeysWalletVaultLifecycleCheckpoints.add(new TableInfo.ForeignKey("wallet_vault_lifecycle_states", "CASCADE", "NO ACTION", Arrays.asList("walletRootId", "vaultId"), Arrays.asList("walletRootId", "vaultId")));
        final HashSet<TableInfo.Index> _indicesWalletVaultLifecycleCheckpoints = new HashSet<TableInfo.Index>(2);
        _indicesWalletVaultLifecycleCheckpoints.add(new TableInfo.Index("uidx_wallet_vault_lifecycle_checkpoints_hash", true, Arrays.asList("walletRootId", "vaultId", "stateHash"), Arrays.asList("ASC", "ASC", "ASC")));
        _indicesWalletVaultLifecycleCheckpoints.add(new TableInfo.Index("idx_wallet_vault_lifecycle_checkpoints_timeline", false, Arrays.asList("walletRootId", "vaultId", "revision"), Arrays.asList("ASC", "ASC", "ASC")));
        final TableInfo _infoWalletVaultLifecycleCheckpoints = new TableInfo("wallet_vault_lifecycle_checkpoints", _columnsWalletVaultLifecycleCheckpoints, _foreignKeysWalletVaultLifecycleCheckpoints, _indicesWalletVaultLifecycleCheckpoints);
        final TableInfo _existingWalletVaultLifecycleCheckpoints = TableInfo.read(db, "wallet_vault_lifecycle_checkpoints");
        if (!_infoWalletVaultLifecycleCheckpoints.equals(_existingWalletVaultLifecycleCheckpoints)) {
          return new RoomOpenHelper.ValidationResult(false, "wallet_vault_lifecycle_checkpoints(com.alnemex.android.wallet.vault.VaultLifecycleCheckpointEntity).\n"
                  + " Expected:\n" + _infoWalletVaultLifecycleCheckpoints + "\n"
                  + " Found:\n" + _existingWalletVaultLifecycleCheckpoints);
        }
        // The 15 event columns include only walletRootId and vaultId in common with the parent
        // table.
        final HashMap<String, TableInfo.Column> _columnsWalletVaultLifecycleEvents = new HashMap<String, TableInfo.Column>(15);
        _columnsWalletVaultLifecycleEvents.put("walletRootId", new TableInfo.Column("walletRootId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleEvents.put("vaultId", new TableInfo.Column("vaultId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        // eventId is third in the primary key, after walletRootId and vaultId.
        _columnsWalletVaultLifecycleEvents.put("eventId", new TableInfo.Column("eventId", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleEvents.put("eventHash", new TableInfo.Column("eventHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleEvents.put("recordHash", new TableInfo.Column("recordHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleEvents.put("eventType", new TableInfo.Column("eventType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleEvents.put("expectedRevision", new TableInfo.Column("expectedRevision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleEvents.put("expectedStateHash", new TableInfo.Column("expectedStateHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleEvents.put("resultRevision", new TableInfo.Column("resultRevision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleEvents.put("resultStateHash", new TableInfo.Column("resultStateHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleEvents.put("occurredAtMillis", new TableInfo.Column("occurredAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleEvents.put("operation", new TableInfo.Column("operation", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleEvents.put("transactionId", new TableInfo.Column("transactionId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleEvents.put("consumedTransactionId", new TableInfo.Column("consumedTransactionId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleEvents.put("consumedOutputIndex", new TableInfo.Column("consumedOutputIndex", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWalletVaultLifecycleEvents = new HashSet<TableInfo.ForeignKey>(1);
        // This is the same foreign key as on checkpoints, so deleting a state row also deletes
        // that vault's events.
        _foreignKeysWalletVaultLifecycleEvents.add(new TableInfo.ForeignKey("wallet_vault_lifecycle_states", "CASCADE", "NO ACTION", Arrays.asList("walletRootId", "vaultId"), Arrays.asList("walletRootId", "vaultId")));
        final HashSet<TableInfo.Index> _indicesWalletVaultLifecycleEvents = new HashSet<TableInfo.Index>(2);
        _indicesWalletVaultLifecycleEvents.add(new TableInfo.Index("uidx_wallet_vault_lifecycle_events_hash", true, Arrays.asList("walletRootId", "vaultId", "eventHash"), Arrays.asList("ASC", "ASC", "ASC")));
        _indicesWalletVaultLifecycleEvents.add(new TableInfo.Index("idx_wallet_vault_lifecycle_events_timeline", false, Arrays.asList("walletRootId", "vaultId", "occurredAtMillis", "resultRevision", "eventId"), Arrays.asList("ASC", "ASC", "ASC", "ASC", "ASC")));
        final TableInfo _infoWalletVaultLifecycleEvents = new TableInfo("wallet_vault_lifecycle_events", _columnsWalletVaultLifecycleEvents, _foreignKeysWalletVaultLifecycleEvents, _indicesWalletVaultLifecycleEvents);
        final TableInfo _existingWalletVaultLifecycleEvents = TableInfo.read(db, "wallet_vault_lifecycle_events");
        if (!_infoWalletVaultLifecycleEvents.equals(_existingWalletVaultLifecycleEvents)) {
          return new RoomOpenHelper.ValidationResult(false, "wallet_vault_lifecycle_events(com.alnemex.android.wallet.vault.VaultLifecycleEventEntity).\n"
                  + " Expected:\n" + _infoWalletVaultLifecycleEvents + "\n"
                  + " Found:\n" + _existingWalletVaultLifecycleEvents);
        }
        // Intents are checked last, and reaching this point means the other three tables all
        // matched.
        final HashMap<String, TableInfo.Column> _columnsWalletVaultLifecycleIntents = new HashMap<String, TableInfo.Column>(14);
        _columnsWalletVaultLifecycleIntents.put("walletRootId", new TableInfo.Column("walletRootId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleIntents.put("vaultId", new TableInfo.Column("vaultId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleIntents.put("intentId", new TableInfo.Column("intentId", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleIntents.put("operation", new TableInfo.Column("operation", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleIntents.put("expectedRevision", new TableInfo.Column("expectedRevision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleIntents.put("expectedStateHash", new TableInfo.Column("expectedStateHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleIntents.put("consumedTransactionId", new TableInfo.Column("consumedTransactionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleIntents.put("consumedOutputIndex", new TableInfo.Column("consumedOutputIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleIntents.put("transactionId", new TableInfo.Column("transactionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleIntents.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleIntents.put("createdAtMillis", new TableInfo.Column("createdAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleIntents.put("expiresAtMillis", new TableInfo.Column("expiresAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // resolvedAtMillis and the next column are the only nullable intent columns, matching the
        // CREATE statement.
        _columnsWalletVaultLifecycleIntents.put("resolvedAtMillis", new TableInfo.Column("resolvedAtMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletVaultLifecycleIntents.put("activeOutpointKey", new TableInfo.Column("activeOutpointKey", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWalletVaultLifecycleIntents = new HashSet<TableInfo.ForeignKey>(1);
        // The intent foreign key also cascades on delete, so a vault's intents disappear along
        // with its state row.
        _foreignKeysWalletVaultLifecycleIntents.add(new TableInfo.ForeignKey("wallet_vault_lifecycle_states", "CASCADE", "NO ACTION", Arrays.asList("walletRootId", "vaultId"), Arrays.asList("walletRootId", "vaultId")));
        final HashSet<TableInfo.Index> _indicesWalletVaultLifecycleIntents = new HashSet<TableInfo.Index>(3);
        _indicesWalletVaultLifecycleIntents.add(new TableInfo.Index("uidx_wallet_vault_lifecycle_intents_transaction", true, Arrays.asList("walletRootId", "vaultId", "transactionId", "expectedStateHash"), Arrays.asList("ASC", "ASC", "ASC", "ASC")));
        _indicesWalletVaultLifecycleIntents.add(new TableInfo.Index("uidx_wallet_vault_lifecycle_intents_active_outpoint", true, Arrays.asList("walletRootId", "vaultId", "activeOutpointKey"), Arrays.asList("ASC", "ASC", "ASC")));
        // The index columns are compared in order, so all eight must line up with the CREATE INDEX
        // statement for the match index.
        _indicesWalletVaultLifecycleIntents.add(new TableInfo.Index("idx_wallet_vault_lifecycle_intents_match", false, Arrays.asList("walletRootId", "vaultId", "status", "transactionId", "consumedTransactionId", "consumedOutputIndex", "createdAtMillis", "intentId"), Arrays.asList("ASC", "ASC", "ASC", "ASC", "ASC", "ASC", "ASC", "ASC")));
        final TableInfo _infoWalletVaultLifecycleIntents = new TableInfo("wallet_vault_lifecycle_intents", _columnsWalletVaultLifecycleIntents, _foreignKeysWalletVaultLifecycleIntents, _indicesWalletVaultLifecycleIntents);
        final TableInfo _existingWalletVaultLifecycleIntents = TableInfo.read(db, "wallet_vault_lifecycle_intents");
        if (!_infoWalletVaultLifecycleIntents.equals(_existingWalletVaultLifecycleIntents)) {
          return new RoomOpenHelper.ValidationResult(false, "wallet_vault_lifecycle_intents(com.alnemex.android.wallet.vault.VaultLifecycleIntentEntity).\n"
                  + " Expected:\n" + _infoWalletVaultLifecycleIntents + "\n"
                  + " Found:\n" + _existingWalletVaultLifecycleIntents);
        }
        // Reached only when all four tables matched their expected descriptions, so the open may
        // go on.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "c928905689505247c309f3edd97c100b", "1b1bd7617c0220883e6c82dbde1c2e98");
    // Binds the database file name from the configuration and the RoomOpenHelper callback above.
    // When the configured name is null, SupportSQLiteOpenHelper opens an in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The helper factory comes from the configuration, and the callback passed in is what drives
    // the create, upgrade, open and validation steps above.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because no full-text-search shadow tables or views are declared. Only
    // the four table names passed below can be observed.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "wallet_vault_lifecycle_states","wallet_vault_lifecycle_checkpoints","wallet_vault_lifecycle_events","wallet_vault_lifecycle_intents");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, unless main-thread queries were allowed when the
    // database was built.
    super.assertNotMainThread();
    // Opening the writable database here may trigger the create or migration path of the open
    // helper if it has not already run.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Goes through RoomDatabase's own transaction methods rather than the raw connection so that
      // Room's change tracking is kept in step with the deletes.
      super.beginTransaction();
      // Postpones foreign-key checks until commit, so the deletes below cannot fail part way
      // through because of a row that a later delete removes. SQLite resets this setting when the
      // transaction ends.
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      // Deleting the parent rows first cascades into the three child tables while foreign keys are
      // on. The next three deletes then clear whatever is left in them.
      _db.execSQL("DELETE FROM `wallet_vault_lifecycle_states`");
      _db.execSQL("DELETE FROM `wallet_vault_lifecycle_checkpoints`");
      _db.execSQL("DELETE FROM `wallet_vault_lifecycle_events`");
      _db.execSQL("DELETE FROM `wallet_vault_lifecycle_intents`");
      // Without this mark, endTransaction rolls back and all four tables keep their rows.
      super.setTransactionSuccessful();
    } finally {
      // Commits or rolls back, and runs even when a delete throws.
      super.endTransaction();
      // Copies the write-ahead log back into the main database file. The result cursor is closed
      // at once because only the side effect is needed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction, so it is skipped when the caller still holds
      // an outer transaction, for example when clearAllTables runs nested inside another one.
      if (!_db.inTransaction()) {
        // Rebuilds the database file so that pages freed by the deletes are given back to the file
        // system.
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps the DAO interface to the converter classes its implementation needs, so that Room can
    // check those converters were supplied when the database was built.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(VaultLifecycleDao.class, VaultLifecycleDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No automatic migration specs are declared, so the returned set is always empty.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // No automatic migrations are declared either. Moving an older file to version 2 therefore
    // relies on migrations added when the database was built, or on the destructive rebuild in
    // dropAllTables.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  // Returns one DAO per database instance. The unlocked read serves the common case after the
  // first call, and the second null check inside the lock stops two racing first callers from each
  // building a DAO. If threads A and B both see null, A builds the DAO, and B then finds it set
  // and returns the same object.
  @Override
  public VaultLifecycleDao vaultLifecycleDao() {
    if (_vaultLifecycleDao != null) {
      return _vaultLifecycleDao;
    } else {
      synchronized(this) {
        if(_vaultLifecycleDao == null) {
          // The DAO gets this database, so its queries share the connection, transactions and
          // change tracking set up above.
          _vaultLifecycleDao = new VaultLifecycleDao_Impl(this);
        }
        return _vaultLifecycleDao;
      }
    }
  }
}
