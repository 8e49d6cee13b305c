/*
 * Defines the on-disk SQLite schema for vault inactivity lifecycle data and connects it to Room's
 * open, create, validate and clear steps. createOpenHelper hands Room a RoomOpenHelper whose
 * delegate creates the tables and indexes on a fresh file, turns on foreign keys on every open,
 * and compares each existing table against an expected TableInfo before use. The states table is
 * the parent: beneficiaries, checkpoints, events and intents each reference its (walletRootId,
 * vaultId) key with ON DELETE CASCADE, and checkpoint beneficiaries reference checkpoints by
 * (walletRootId, vaultId, revision). The single DAO instance is created lazily on first request
 * and then shared by all callers of this database object.
 */
package com.alnemex.android.wallet.inactivity;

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
 * Only compiler warnings are silenced here; the annotation has no effect on how the code runs.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class InactivityLifecycleDatabase_Impl extends InactivityLifecycleDatabase {
  // Holds the one DAO for this database object once it has been built. It is volatile so the
  // unsynchronized first check in inactivityLifecycleDao sees a fully built instance that another
  // thread has published.
  private volatile InactivityLifecycleDao _inactivityLifecycleDao;

  // Room calls this once while the database object is being built. The returned helper does not
  // open the file yet; the delegate callbacks below run later, on the first request for a readable
  // or writable database.
  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The delegate is built with schema version 1. Together with the identity hashes passed after
    // the delegate, it lets RoomOpenHelper tell whether the file needs creating, migrating or only
    // validating, and it decides which of the callbacks below to invoke.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      // Runs only when the file has no schema yet. Every statement uses IF NOT EXISTS, so running
      // it again against tables that already exist leaves them and their data unchanged.
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Holds one current row per vault, keyed by the pair (walletRootId, vaultId). Columns that
        // stay NULL until a later lifecycle step (lastObservedDaaScore, previousStateHash, the
        // lastTransition and terminal groups, lastEventId, lastEventHash) are the only nullable
        // ones. The key columns come after other columns in the column list, but key order is
        // walletRootId first, which the validation step checks through the position numbers.
        db.execSQL("CREATE TABLE IF NOT EXISTS `wallet_inactivity_lifecycle_states` (`stateHash` TEXT NOT NULL, `recordHash` TEXT NOT NULL, `schemaVersion` INTEGER NOT NULL, `vaultId` TEXT NOT NULL, `walletRootId` TEXT NOT NULL, `templateId` TEXT NOT NULL, `network` TEXT NOT NULL, `artifactProfile` TEXT NOT NULL, `status` TEXT NOT NULL, `contractTransactionId` TEXT NOT NULL, `contractOutputIndex` INTEGER NOT NULL, `contractBlockHash` TEXT NOT NULL, `contractBlockDaaScore` INTEGER NOT NULL, `covenantId` TEXT NOT NULL, `contractValue` INTEGER NOT NULL, `contractScriptHash` TEXT NOT NULL, `ownerPublicKeyHex` TEXT NOT NULL, `inactivityDelayDaa` INTEGER NOT NULL, `heartbeatCounter` INTEGER NOT NULL, `minerFee` INTEGER NOT NULL, `maxExecutorBounty` INTEGER NOT NULL, `readyDaaScore` INTEGER NOT NULL, `lastObservedDaaScore` INTEGER, `revision` INTEGER NOT NULL, `nextCheckAtMillis` INTEGER NOT NULL, `previousStateHash` TEXT, `lastTransitionTransactionId` TEXT, `lastTransitionBlockHash` TEXT, `lastTransitionOperation` TEXT, `lastTransitionDaaScore` INTEGER, `terminalTransactionId` TEXT, `terminalBlockHash` TEXT, `terminalExecutorBounty` INTEGER, `lastEventId` TEXT, `lastEventHash` TEXT, `updatedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`walletRootId`, `vaultId`))");
        // The column order lets one index range scan serve a query that fixes walletRootId and
        // status and then walks rows by ascending nextCheckAtMillis, with vaultId as the final
        // tiebreak. Reordering these columns would change which queries can use the index.
        db.execSQL("CREATE INDEX IF NOT EXISTS `idx_wallet_inactivity_lifecycle_states_due` ON `wallet_inactivity_lifecycle_states` (`walletRootId`, `status`, `nextCheckAtMillis`, `vaultId`)");
        // Within one wallet root, no two vault rows may point at the same contractTransactionId
        // plus contractOutputIndex. For example, vault A holding (tx T, output 0) blocks vault B
        // from being inserted or updated to (tx T, output 0) under the same walletRootId, with a
        // constraint error. The same pair under a different walletRootId is allowed.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `uidx_wallet_inactivity_lifecycle_states_outpoint` ON `wallet_inactivity_lifecycle_states` (`walletRootId`, `contractTransactionId`, `contractOutputIndex`)");
        // Each covenantId can appear at most once per wallet root, so two vaults in the same root
        // cannot share a covenant.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `uidx_wallet_inactivity_lifecycle_states_covenant` ON `wallet_inactivity_lifecycle_states` (`walletRootId`, `covenantId`)");
        // Up to one row per (walletRootId, vaultId, slot), so a vault's beneficiaries are numbered
        // by slot and a duplicate slot is rejected. A row cannot reference a vault that has no
        // state row once foreign keys are on, and deleting the state row deletes its
        // beneficiaries.
        db.execSQL("CREATE TABLE IF NOT EXISTS `wallet_inactivity_lifecycle_beneficiaries` (`walletRootId` TEXT NOT NULL, `vaultId` TEXT NOT NULL, `slot` INTEGER NOT NULL, `publicKeyHex` TEXT NOT NULL, `bps` INTEGER NOT NULL, PRIMARY KEY(`walletRootId`, `vaultId`, `slot`), FOREIGN KEY(`walletRootId`, `vaultId`) REFERENCES `wallet_inactivity_lifecycle_states`(`walletRootId`, `vaultId`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Lets a lookup by walletRootId plus publicKeyHex find the matching vaults and slots from
        // the index alone, without reading the table rows.
        db.execSQL("CREATE INDEX IF NOT EXISTS `idx_wallet_inactivity_lifecycle_beneficiaries_public_key` ON `wallet_inactivity_lifecycle_beneficiaries` (`walletRootId`, `publicKeyHex`, `vaultId`, `slot`)");
        // Stores snapshots of a vault's state with the same 36 columns as the states table, but
        // the primary key adds revision, so each revision of a vault has at most one checkpoint.
        // Checkpoints reference the current state row and are removed with it.
        db.execSQL("CREATE TABLE IF NOT EXISTS `wallet_inactivity_lifecycle_checkpoints` (`stateHash` TEXT NOT NULL, `recordHash` TEXT NOT NULL, `schemaVersion` INTEGER NOT NULL, `vaultId` TEXT NOT NULL, `walletRootId` TEXT NOT NULL, `templateId` TEXT NOT NULL, `network` TEXT NOT NULL, `artifactProfile` TEXT NOT NULL, `status` TEXT NOT NULL, `contractTransactionId` TEXT NOT NULL, `contractOutputIndex` INTEGER NOT NULL, `contractBlockHash` TEXT NOT NULL, `contractBlockDaaScore` INTEGER NOT NULL, `covenantId` TEXT NOT NULL, `contractValue` INTEGER NOT NULL, `contractScriptHash` TEXT NOT NULL, `ownerPublicKeyHex` TEXT NOT NULL, `inactivityDelayDaa` INTEGER NOT NULL, `heartbeatCounter` INTEGER NOT NULL, `minerFee` INTEGER NOT NULL, `maxExecutorBounty` INTEGER NOT NULL, `readyDaaScore` INTEGER NOT NULL, `lastObservedDaaScore` INTEGER, `revision` INTEGER NOT NULL, `nextCheckAtMillis` INTEGER NOT NULL, `previousStateHash` TEXT, `lastTransitionTransactionId` TEXT, `lastTransitionBlockHash` TEXT, `lastTransitionOperation` TEXT, `lastTransitionDaaScore` INTEGER, `terminalTransactionId` TEXT, `terminalBlockHash` TEXT, `terminalExecutorBounty` INTEGER, `lastEventId` TEXT, `lastEventHash` TEXT, `updatedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`walletRootId`, `vaultId`, `revision`), FOREIGN KEY(`walletRootId`, `vaultId`) REFERENCES `wallet_inactivity_lifecycle_states`(`walletRootId`, `vaultId`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Orders a vault's checkpoints by revision for timeline reads.
        db.execSQL("CREATE INDEX IF NOT EXISTS `idx_wallet_inactivity_lifecycle_checkpoints_timeline` ON `wallet_inactivity_lifecycle_checkpoints` (`walletRootId`, `vaultId`, `revision`)");
        // A given stateHash can be checkpointed only once per vault; a second checkpoint with the
        // same hash under another revision fails with a constraint error.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `uidx_wallet_inactivity_lifecycle_checkpoints_hash` ON `wallet_inactivity_lifecycle_checkpoints` (`walletRootId`, `vaultId`, `stateHash`)");
        // Holds the beneficiary list as it was at one checkpoint, keyed down to slot. The foreign
        // key targets the full three-column checkpoint key, so these rows are deleted when their
        // checkpoint is deleted, which in turn happens when the vault's state row is deleted.
        db.execSQL("CREATE TABLE IF NOT EXISTS `wallet_inactivity_lifecycle_checkpoint_beneficiaries` (`walletRootId` TEXT NOT NULL, `vaultId` TEXT NOT NULL, `revision` INTEGER NOT NULL, `slot` INTEGER NOT NULL, `publicKeyHex` TEXT NOT NULL, `bps` INTEGER NOT NULL, PRIMARY KEY(`walletRootId`, `vaultId`, `revision`, `slot`), FOREIGN KEY(`walletRootId`, `vaultId`, `revision`) REFERENCES `wallet_inactivity_lifecycle_checkpoints`(`walletRootId`, `vaultId`, `revision`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // One row per event on a vault. Every event records the revision and state hash on both
        // sides of the change (expected and resulting), while transaction, block, observed score,
        // operation and restoredCheckpointRevision may be NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `wallet_inactivity_lifecycle_events` (`walletRootId` TEXT NOT NULL, `vaultId` TEXT NOT NULL, `eventId` TEXT NOT NULL, `eventHash` TEXT NOT NULL, `recordHash` TEXT NOT NULL, `eventType` TEXT NOT NULL, `operation` TEXT, `expectedRevision` INTEGER NOT NULL, `resultingRevision` INTEGER NOT NULL, `previousStateHash` TEXT NOT NULL, `resultingStateHash` TEXT NOT NULL, `transactionId` TEXT, `blockHash` TEXT, `observedDaaScore` INTEGER, `occurredAtMillis` INTEGER NOT NULL, `restoredCheckpointRevision` INTEGER, PRIMARY KEY(`walletRootId`, `vaultId`, `eventId`), FOREIGN KEY(`walletRootId`, `vaultId`) REFERENCES `wallet_inactivity_lifecycle_states`(`walletRootId`, `vaultId`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Although the primary key includes vaultId, this index makes eventId unique across all
        // vaults of the same wallet root: inserting event E for vault B fails if vault A under the
        // same root already has event E.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `uidx_wallet_inactivity_lifecycle_events_id` ON `wallet_inactivity_lifecycle_events` (`walletRootId`, `eventId`)");
        // The same rule applies to eventHash: one hash value can appear only once per wallet root,
        // whichever vault it belongs to.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `uidx_wallet_inactivity_lifecycle_events_hash` ON `wallet_inactivity_lifecycle_events` (`walletRootId`, `eventHash`)");
        // Serves reading a vault's events in time order, with resultingRevision and then eventId
        // settling rows that share the same occurredAtMillis.
        db.execSQL("CREATE INDEX IF NOT EXISTS `idx_wallet_inactivity_lifecycle_events_timeline` ON `wallet_inactivity_lifecycle_events` (`walletRootId`, `vaultId`, `occurredAtMillis`, `resultingRevision`, `eventId`)");
        // Holds pending or resolved operations on a vault. Each row records the revision and state
        // hash it was created against and the contract outpoint it targets. candidateTransactionId
        // and resolvedAtMillis are the only nullable columns.
        db.execSQL("CREATE TABLE IF NOT EXISTS `wallet_inactivity_lifecycle_intents` (`walletRootId` TEXT NOT NULL, `vaultId` TEXT NOT NULL, `intentId` TEXT NOT NULL, `expectedRevision` INTEGER NOT NULL, `expectedStateHash` TEXT NOT NULL, `operation` TEXT NOT NULL, `contractTransactionId` TEXT NOT NULL, `contractOutputIndex` INTEGER NOT NULL, `candidateTransactionId` TEXT, `generation` INTEGER NOT NULL, `status` TEXT NOT NULL, `createdAtMillis` INTEGER NOT NULL, `updatedAtMillis` INTEGER NOT NULL, `resolvedAtMillis` INTEGER, `recordHash` TEXT NOT NULL, PRIMARY KEY(`walletRootId`, `vaultId`, `intentId`), FOREIGN KEY(`walletRootId`, `vaultId`) REFERENCES `wallet_inactivity_lifecycle_states`(`walletRootId`, `vaultId`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Makes intentId unique per wallet root, not only per vault, in the same way as eventId
        // above.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `uidx_wallet_inactivity_lifecycle_intents_id` ON `wallet_inactivity_lifecycle_intents` (`walletRootId`, `intentId`)");
        // Supports queries that fix a vault and a generation, optionally a status, and read
        // intents in creation order, with intentId as the final tiebreak.
        db.execSQL("CREATE INDEX IF NOT EXISTS `idx_wallet_inactivity_lifecycle_intents_generation_status` ON `wallet_inactivity_lifecycle_intents` (`walletRootId`, `vaultId`, `generation`, `status`, `createdAtMillis`, `intentId`)");
        // Supports finding a vault's intents by candidateTransactionId. Rows where that column is
        // NULL are stored in the index too and are never equal to each other.
        db.execSQL("CREATE INDEX IF NOT EXISTS `idx_wallet_inactivity_lifecycle_intents_candidate_transaction` ON `wallet_inactivity_lifecycle_intents` (`walletRootId`, `vaultId`, `candidateTransactionId`)");
        // Supports finding a vault's intents that target a given contract outpoint, narrowed by
        // generation.
        db.execSQL("CREATE INDEX IF NOT EXISTS `idx_wallet_inactivity_lifecycle_intents_outpoint` ON `wallet_inactivity_lifecycle_intents` (`walletRootId`, `vaultId`, `contractTransactionId`, `contractOutputIndex`, `generation`)");
        // Room's own bookkeeping table. It has one fixed row whose identity_hash is compared with
        // the expected identity hash on every later open.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The stored string must equal the first hash passed to RoomOpenHelper after the delegate.
        // If the two differ when an existing file is opened, Room treats the file as having a
        // different schema and will not use it as is.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '8deda35dd3e0c6d1a87d087252f4c851')");
      }

      // Called by Room during destructive migration, when the file has to be wiped and rebuilt. It
      // drops every application table and then tells each registered callback. room_master_table
      // is not dropped here.
      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `wallet_inactivity_lifecycle_states`");
        db.execSQL("DROP TABLE IF EXISTS `wallet_inactivity_lifecycle_beneficiaries`");
        db.execSQL("DROP TABLE IF EXISTS `wallet_inactivity_lifecycle_checkpoints`");
        db.execSQL("DROP TABLE IF EXISTS `wallet_inactivity_lifecycle_checkpoint_beneficiaries`");
        db.execSQL("DROP TABLE IF EXISTS `wallet_inactivity_lifecycle_events`");
        db.execSQL("DROP TABLE IF EXISTS `wallet_inactivity_lifecycle_intents`");
        // Reads the callback list into a local once so the null check and the loop use the same
        // list.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      // Runs after createAllTables on a brand-new file and only forwards the event to registered
      // callbacks; it does no schema work itself.
      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      // Runs on every open, after creation or migration. mDatabase is assigned first because the
      // invalidation tracker setup and the user callbacks that follow work through this database
      // object.
      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        mDatabase = db;
        // SQLite leaves foreign key enforcement off on each new connection. Without this line the
        // REFERENCES clauses above would neither reject orphan rows nor cascade deletes from the
        // states table, so it must run before any DAO work on the connection.
        db.execSQL("PRAGMA foreign_keys = ON");
        // Prepares change tracking on this connection so observers of the six tables are told when
        // rows change. It must follow the mDatabase assignment.
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      // Removes full-text-search sync triggers before a migration runs. None of the tables here
      // are full-text tables, so on this schema the call finds nothing to remove.
      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Nothing needs to happen after a migration because schema version 1 has no migration steps.
      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      // Checks each of the six tables in turn: it builds the expected TableInfo, reads the actual
      // one from the file with TableInfo.read, and returns a failed result for the first table
      // that differs. Only when all six match does it return success. A failed result carries the
      // expected and found descriptions so the mismatch can be diagnosed.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // The capacity 36 matches the column count of the states table. Each Column holds the
        // name, affinity, NOT NULL flag, position in the primary key (0 if outside the key), no
        // default value, and a marker that the column comes from the entity.
        final HashMap<String, TableInfo.Column> _columnsWalletInactivityLifecycleStates = new HashMap<String, TableInfo.Column>(36);
        _columnsWalletInactivityLifecycleStates.put("stateHash", new TableInfo.Column("stateHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleStates.put("recordHash", new TableInfo.Column("recordHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleStates.put("schemaVersion", new TableInfo.Column("schemaVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Position 2 marks vaultId as the second primary key column, matching PRIMARY
        // KEY(walletRootId, vaultId) even though vaultId appears earlier in the CREATE statement.
        _columnsWalletInactivityLifecycleStates.put("vaultId", new TableInfo.Column("vaultId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        // Position 1 makes walletRootId the leading key column. Swapping the positions of
        // walletRootId and vaultId would make validation fail against a file created by
        // createAllTables.
        _columnsWalletInactivityLifecycleStates.put("walletRootId", new TableInfo.Column("walletRootId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleStates.put("templateId", new TableInfo.Column("templateId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleStates.put("network", new TableInfo.Column("network", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleStates.put("artifactProfile", new TableInfo.Column("artifactProfile", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleStates.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleStates.put("contractTransactionId", new TableInfo.Column("contractTransactionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleStates.put("contractOutputIndex", new TableInfo.Column("contractOutputIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleStates.put("contractBlockHash", new TableInfo.Column("contractBlockHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleStates.put("contractBlockDaaScore", new TableInfo.Column("contractBlockDaaScore", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleStates.put("covenantId", new TableInfo.Column("covenantId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleStates.put("contractValue", new TableInfo.Column("contractValue", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleStates.put("contractScriptHash", new TableInfo.Column("contractScriptHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleStates.put("ownerPublicKeyHex", new TableInfo.Column("ownerPublicKeyHex", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleStates.put("inactivityDelayDaa", new TableInfo.Column("inactivityDelayDaa", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleStates.put("heartbeatCounter", new TableInfo.Column("heartbeatCounter", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleStates.put("minerFee", new TableInfo.Column("minerFee", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleStates.put("maxExecutorBounty", new TableInfo.Column("maxExecutorBounty", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleStates.put("readyDaaScore", new TableInfo.Column("readyDaaScore", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // lastObservedDaaScore is nullable (false for NOT NULL), matching the column without NOT
        // NULL in the CREATE statement. Changing only one side makes the comparison fail.
        _columnsWalletInactivityLifecycleStates.put("lastObservedDaaScore", new TableInfo.Column("lastObservedDaaScore", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleStates.put("revision", new TableInfo.Column("revision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleStates.put("nextCheckAtMillis", new TableInfo.Column("nextCheckAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleStates.put("previousStateHash", new TableInfo.Column("previousStateHash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleStates.put("lastTransitionTransactionId", new TableInfo.Column("lastTransitionTransactionId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleStates.put("lastTransitionBlockHash", new TableInfo.Column("lastTransitionBlockHash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleStates.put("lastTransitionOperation", new TableInfo.Column("lastTransitionOperation", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleStates.put("lastTransitionDaaScore", new TableInfo.Column("lastTransitionDaaScore", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleStates.put("terminalTransactionId", new TableInfo.Column("terminalTransactionId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleStates.put("terminalBlockHash", new TableInfo.Column("terminalBlockHash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleStates.put("terminalExecutorBounty", new TableInfo.Column("terminalExecutorBounty", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleStates.put("lastEventId", new TableInfo.Column("lastEventId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleStates.put("lastEventHash", new TableInfo.Column("lastEventHash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleStates.put("updatedAtMillis", new TableInfo.Column("updatedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The states table is the parent of the other tables and has no foreign keys of its own,
        // so the expected set is empty.
        final HashSet<TableInfo.ForeignKey> _foreignKeysWalletInactivityLifecycleStates = new HashSet<TableInfo.ForeignKey>(0);
        // Each expected index must match on name, uniqueness, column order and sort order, so
        // renaming an index in the CREATE statement without changing it here, or the reverse,
        // breaks validation.
        final HashSet<TableInfo.Index> _indicesWalletInactivityLifecycleStates = new HashSet<TableInfo.Index>(3);
        _indicesWalletInactivityLifecycleStates.add(new TableInfo.Index("idx_wallet_inactivity_lifecycle_states_due", false, Arrays.asList("walletRootId", "status", "nextCheckAtMillis", "vaultId"), Arrays.asList("ASC", "ASC", "ASC", "ASC")));
        _indicesWalletInactivityLifecycleStates.add(new TableInfo.Index("uidx_wallet_inactivity_lifecycle_states_outpoint", true, Arrays.asList("walletRootId", "contractTransactionId", "contractOutputIndex"), Arrays.asList("ASC", "ASC", "ASC")));
        _indicesWalletInactivityLifecycleStates.add(new TableInfo.Index("uidx_wallet_inactivity_lifecycle_states_covenant", true, Arrays.asList("walletRootId", "covenantId"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoWalletInactivityLifecycleStates = new TableInfo("wallet_inactivity_lifecycle_states", _columnsWalletInactivityLifecycleStates, _foreignKeysWalletInactivityLifecycleStates, _indicesWalletInactivityLifecycleStates);
        // Reads the columns, foreign keys and indexes the file really has for this table. For a
        // missing table the result has no columns and so differs from the expected info.
        final TableInfo _existingWalletInactivityLifecycleStates = TableInfo.read(db, "wallet_inactivity_lifecycle_states");
        // On the first mismatch the method returns at once, so the tables after it are not
        // checked.
        if (!_infoWalletInactivityLifecycleStates.equals(_existingWalletInactivityLifecycleStates)) {
          // The message names the table and its entity class and prints the expected and found
          // descriptions one after the other.
          return new RoomOpenHelper.ValidationResult(false, "wallet_inactivity_lifecycle_states(com.alnemex.android.wallet.inactivity.InactivityStateEntity).\n"
                  + " Expected:\n" + _infoWalletInactivityLifecycleStates + "\n"
                  + " Found:\n" + _existingWalletInactivityLifecycleStates);
        }
        // The beneficiaries table has five columns, three of which form the key in the order
        // walletRootId, vaultId, slot.
        final HashMap<String, TableInfo.Column> _columnsWalletInactivityLifecycleBeneficiaries = new HashMap<String, TableInfo.Column>(5);
        _columnsWalletInactivityLifecycleBeneficiaries.put("walletRootId", new TableInfo.Column("walletRootId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleBeneficiaries.put("vaultId", new TableInfo.Column("vaultId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        // Position 3 places slot last in the three-part key, so a vault can hold one beneficiary
        // per slot number.
        _columnsWalletInactivityLifecycleBeneficiaries.put("slot", new TableInfo.Column("slot", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleBeneficiaries.put("publicKeyHex", new TableInfo.Column("publicKeyHex", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleBeneficiaries.put("bps", new TableInfo.Column("bps", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWalletInactivityLifecycleBeneficiaries = new HashSet<TableInfo.ForeignKey>(1);
        // The arguments are the referenced table, the ON DELETE action, the ON UPDATE action, the
        // local columns and the referenced columns. They must match the FOREIGN KEY clause in
        // createAllTables exactly, including CASCADE and NO ACTION.
        _foreignKeysWalletInactivityLifecycleBeneficiaries.add(new TableInfo.ForeignKey("wallet_inactivity_lifecycle_states", "CASCADE", "NO ACTION", Arrays.asList("walletRootId", "vaultId"), Arrays.asList("walletRootId", "vaultId")));
        final HashSet<TableInfo.Index> _indicesWalletInactivityLifecycleBeneficiaries = new HashSet<TableInfo.Index>(1);
        _indicesWalletInactivityLifecycleBeneficiaries.add(new TableInfo.Index("idx_wallet_inactivity_lifecycle_beneficiaries_public_key", false, Arrays.asList("walletRootId", "publicKeyHex", "vaultId", "slot"), Arrays.asList("ASC", "ASC", "ASC", "ASC")));
        // Indexes SQLite creates automatically for primary keys are not listed here, so only the
        // named public key index is expected.
        final TableInfo _infoWalletInactivityLifecycleBeneficiaries = new TableInfo("wallet_inactivity_lifecycle_beneficiaries", _columnsWalletInactivityLifecycleBeneficiaries, _foreignKeysWalletInactivityLifecycleBeneficiaries, _indicesWalletInactivityLifecycleBeneficiaries);
        final TableInfo _existingWalletInactivityLifecycleBeneficiaries = TableInfo.read(db, "wallet_inactivity_lifecycle_beneficiaries");
        if (!_infoWalletInactivityLifecycleBeneficiaries.equals(_existingWalletInactivityLifecycleBeneficiaries)) {
          return new RoomOpenHelper.ValidationResult(false, "wallet_inactivity_lifecycle_beneficiaries(com.alnemex.android.wallet.inactivity.InactivityBeneficiaryEntity).\n"
                  + " Expected:\n" + _infoWalletInactivityLifecycleBeneficiaries + "\n"
                  + " Found:\n" + _existingWalletInactivityLifecycleBeneficiaries);
        }
        // Uses the same 36 columns as the states table. The differences are revision taking part
        // in the key and the extra foreign key back to the states table.
        final HashMap<String, TableInfo.Column> _columnsWalletInactivityLifecycleCheckpoints = new HashMap<String, TableInfo.Column>(36);
        _columnsWalletInactivityLifecycleCheckpoints.put("stateHash", new TableInfo.Column("stateHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleCheckpoints.put("recordHash", new TableInfo.Column("recordHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleCheckpoints.put("schemaVersion", new TableInfo.Column("schemaVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleCheckpoints.put("vaultId", new TableInfo.Column("vaultId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleCheckpoints.put("walletRootId", new TableInfo.Column("walletRootId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleCheckpoints.put("templateId", new TableInfo.Column("templateId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleCheckpoints.put("network", new TableInfo.Column("network", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleCheckpoints.put("artifactProfile", new TableInfo.Column("artifactProfile", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleCheckpoints.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleCheckpoints.put("contractTransactionId", new TableInfo.Column("contractTransactionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleCheckpoints.put("contractOutputIndex", new TableInfo.Column("contractOutputIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleCheckpoints.put("contractBlockHash", new TableInfo.Column("contractBlockHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleCheckpoints.put("contractBlockDaaScore", new TableInfo.Column("contractBlockDaaScore", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleCheckpoints.put("covenantId", new TableInfo.Column("covenantId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleCheckpoints.put("contractValue", new TableInfo.Column("contractValue", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleCheckpoints.put("contractScriptHash", new TableInfo.Column("contractScriptHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleCheckpoints.put("ownerPublicKeyHex", new TableInfo.Column("ownerPublicKeyHex", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleCheckpoints.put("inactivityDelayDaa", new TableInfo.Column("inactivityDelayDaa", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleCheckpoints.put("heartbeatCounter", new TableInfo.Column("heartbeatCounter", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleCheckpoints.put("minerFee", new TableInfo.Column("minerFee", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleCheckpoints.put("maxExecutorBounty", new TableInfo.Column("maxExecutorBounty", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleCheckpoints.put("readyDaaScore", new TableInfo.Column("readyDaaScore", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleCheckpoints.put("lastObservedDaaScore", new TableInfo.Column("lastObservedDaaScore", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Here revision has key position 3, whereas the same column in the states table has
        // position 0. This makes each checkpoint unique by (walletRootId, vaultId, revision).
        _columnsWalletInactivityLifecycleCheckpoints.put("revision", new TableInfo.Column("revision", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleCheckpoints.put("nextCheckAtMillis", new TableInfo.Column("nextCheckAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleCheckpoints.put("previousStateHash", new TableInfo.Column("previousStateHash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleCheckpoints.put("lastTransitionTransactionId", new TableInfo.Column("lastTransitionTransactionId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleCheckpoints.put("lastTransitionBlockHash", new TableInfo.Column("lastTransitionBlockHash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleCheckpoints.put("lastTransitionOperation", new TableInfo.Column("lastTransitionOperation", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleCheckpoints.put("lastTransitionDaaScore", new TableInfo.Column("lastTransitionDaaScore", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleCheckpoints.put("terminalTransactionId", new TableInfo.Column("terminalTransactionId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleCheckpoints.put("terminalBlockHash", new TableInfo.Column("terminalBlockHash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleCheckpoints.put("terminalExecutorBounty", new TableInfo.Column("terminalExecutorBounty", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleCheckpoints.put("lastEventId", new TableInfo.Column("lastEventId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleCheckpoints.put("lastEventHash", new TableInfo.Column("lastEventHash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleCheckpoints.put("updatedAtMillis", new TableInfo.Column("updatedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWalletInactivityLifecycleCheckpoints = new HashSet<TableInfo.ForeignKey>(1);
        // Ties each checkpoint to an existing vault state row and removes it when that row is
        // deleted.
        _foreignKeysWalletInactivityLifecycleCheckpoints.add(new TableInfo.ForeignKey("wallet_inactivity_lifecycle_states", "CASCADE", "NO ACTION", Arrays.asList("walletRootId", "vaultId"), Arrays.asList("walletRootId", "vaultId")));
        final HashSet<TableInfo.Index> _indicesWalletInactivityLifecycleCheckpoints = new HashSet<TableInfo.Index>(2);
        _indicesWalletInactivityLifecycleCheckpoints.add(new TableInfo.Index("idx_wallet_inactivity_lifecycle_checkpoints_timeline", false, Arrays.asList("walletRootId", "vaultId", "revision"), Arrays.asList("ASC", "ASC", "ASC")));
        // The expected unique hash index mirrors
        // uidx_wallet_inactivity_lifecycle_checkpoints_hash, which stops the same stateHash from
        // being stored twice for one vault.
        _indicesWalletInactivityLifecycleCheckpoints.add(new TableInfo.Index("uidx_wallet_inactivity_lifecycle_checkpoints_hash", true, Arrays.asList("walletRootId", "vaultId", "stateHash"), Arrays.asList("ASC", "ASC", "ASC")));
        final TableInfo _infoWalletInactivityLifecycleCheckpoints = new TableInfo("wallet_inactivity_lifecycle_checkpoints", _columnsWalletInactivityLifecycleCheckpoints, _foreignKeysWalletInactivityLifecycleCheckpoints, _indicesWalletInactivityLifecycleCheckpoints);
        final TableInfo _existingWalletInactivityLifecycleCheckpoints = TableInfo.read(db, "wallet_inactivity_lifecycle_checkpoints");
        if (!_infoWalletInactivityLifecycleCheckpoints.equals(_existingWalletInactivityLifecycleCheckpoints)) {
          return new RoomOpenHelper.ValidationResult(false, "wallet_inactivity_lifecycle_checkpoints(com.alnemex.android.wallet.inactivity.InactivityCheckpointEntity).\n"
                  + " Expected:\n" + _infoWalletInactivityLifecycleCheckpoints + "\n"
                  + " Found:\n" + _existingWalletInactivityLifecycleCheckpoints);
        }
        // The checkpoint beneficiary key has four parts: walletRootId, vaultId, revision and slot
        // at positions 1 to 4.
        final HashMap<String, TableInfo.Column> _columnsWalletInactivityLifecycleCheckpointBeneficiaries = new HashMap<String, TableInfo.Column>(6);
        _columnsWalletInactivityLifecycleCheckpointBeneficiaries.put("walletRootId", new TableInfo.Column("walletRootId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleCheckpointBeneficiaries.put("vaultId", new TableInfo.Column("vaultId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleCheckpointBeneficiaries.put("revision", new TableInfo.Column("revision", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleCheckpointBeneficiaries.put("slot", new TableInfo.Column("slot", "INTEGER", true, 4, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleCheckpointBeneficiaries.put("publicKeyHex", new TableInfo.Column("publicKeyHex", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleCheckpointBeneficiaries.put("bps", new TableInfo.Column("bps", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWalletInactivityLifecycleCheckpointBeneficiaries = new HashSet<TableInfo.ForeignKey>(1);
        // The foreign key lists all three checkpoint key columns in the same order on both sides.
        // A different order would be a different key and would no longer match what SQLite
        // reports.
        _foreignKeysWalletInactivityLifecycleCheckpointBeneficiaries.add(new TableInfo.ForeignKey("wallet_inactivity_lifecycle_checkpoints", "CASCADE", "NO ACTION", Arrays.asList("walletRootId", "vaultId", "revision"), Arrays.asList("walletRootId", "vaultId", "revision")));
        // No named indexes are declared for this table, so the expected set is empty and any extra
        // named index found in the file counts as a mismatch.
        final HashSet<TableInfo.Index> _indicesWalletInactivityLifecycleCheckpointBeneficiaries = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWalletInactivityLifecycleCheckpointBeneficiaries = new TableInfo("wallet_inactivity_lifecycle_checkpoint_beneficiaries", _columnsWalletInactivityLifecycleCheckpointBeneficiaries, _foreignKeysWalletInactivityLifecycleCheckpointBeneficiaries, _indicesWalletInactivityLifecycleCheckpointBeneficiaries);
        final TableInfo _existingWalletInactivityLifecycleCheckpointBeneficiaries = TableInfo.read(db, "wallet_inactivity_lifecycle_checkpoint_beneficiaries");
        if (!_infoWalletInactivityLifecycleCheckpointBeneficiaries.equals(_existingWalletInactivityLifecycleCheckpointBeneficiaries)) {
          return new RoomOpenHelper.ValidationResult(false, "wallet_inactivity_lifecycle_checkpoint_beneficiaries(com.alnemex.android.wallet.inactivity.InactivityCheckpointBeneficiaryEntity).\n"
                  + " Expected:\n" + _infoWalletInactivityLifecycleCheckpointBeneficiaries + "\n"
                  + " Found:\n" + _existingWalletInactivityLifecycleCheckpointBeneficiaries);
        }
        // Sixteen columns, keyed by walletRootId, vaultId and eventId.
        final HashMap<String, TableInfo.Column> _columnsWalletInactivityLifecycleEvents = new HashMap<String, TableInfo.Column>(16);
        _columnsWalletInactivityLifecycleEvents.put("walletRootId", new TableInfo.Column("walletRootId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleEvents.put("vaultId", new TableInfo.Column("vaultId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleEvents.put("eventId", new TableInfo.Column("eventId", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleEvents.put("eventHash", new TableInfo.Column("eventHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleEvents.put("recordHash", new TableInfo.Column("recordHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleEvents.put("eventType", new TableInfo.Column("eventType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleEvents.put("operation", new TableInfo.Column("operation", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleEvents.put("expectedRevision", new TableInfo.Column("expectedRevision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleEvents.put("resultingRevision", new TableInfo.Column("resultingRevision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleEvents.put("previousStateHash", new TableInfo.Column("previousStateHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleEvents.put("resultingStateHash", new TableInfo.Column("resultingStateHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleEvents.put("transactionId", new TableInfo.Column("transactionId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleEvents.put("blockHash", new TableInfo.Column("blockHash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleEvents.put("observedDaaScore", new TableInfo.Column("observedDaaScore", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleEvents.put("occurredAtMillis", new TableInfo.Column("occurredAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // restoredCheckpointRevision is nullable, so events that do not restore a checkpoint can
        // leave it NULL.
        _columnsWalletInactivityLifecycleEvents.put("restoredCheckpointRevision", new TableInfo.Column("restoredCheckpointRevision", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWalletInactivityLifecycleEvents = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysWalletInactivityLifecycleEvents.add(new TableInfo.ForeignKey("wallet_inactivity_lifecycle_states", "CASCADE", "NO ACTION", Arrays.asList("walletRootId", "vaultId"), Arrays.asList("walletRootId", "vaultId")));
        final HashSet<TableInfo.Index> _indicesWalletInactivityLifecycleEvents = new HashSet<TableInfo.Index>(3);
        _indicesWalletInactivityLifecycleEvents.add(new TableInfo.Index("uidx_wallet_inactivity_lifecycle_events_id", true, Arrays.asList("walletRootId", "eventId"), Arrays.asList("ASC", "ASC")));
        _indicesWalletInactivityLifecycleEvents.add(new TableInfo.Index("uidx_wallet_inactivity_lifecycle_events_hash", true, Arrays.asList("walletRootId", "eventHash"), Arrays.asList("ASC", "ASC")));
        // The five-column timeline index must match both the column order and all-ascending sort
        // order of the CREATE statement.
        _indicesWalletInactivityLifecycleEvents.add(new TableInfo.Index("idx_wallet_inactivity_lifecycle_events_timeline", false, Arrays.asList("walletRootId", "vaultId", "occurredAtMillis", "resultingRevision", "eventId"), Arrays.asList("ASC", "ASC", "ASC", "ASC", "ASC")));
        final TableInfo _infoWalletInactivityLifecycleEvents = new TableInfo("wallet_inactivity_lifecycle_events", _columnsWalletInactivityLifecycleEvents, _foreignKeysWalletInactivityLifecycleEvents, _indicesWalletInactivityLifecycleEvents);
        final TableInfo _existingWalletInactivityLifecycleEvents = TableInfo.read(db, "wallet_inactivity_lifecycle_events");
        if (!_infoWalletInactivityLifecycleEvents.equals(_existingWalletInactivityLifecycleEvents)) {
          return new RoomOpenHelper.ValidationResult(false, "wallet_inactivity_lifecycle_events(com.alnemex.android.wallet.inactivity.InactivityEventEntity).\n"
                  + " Expected:\n" + _infoWalletInactivityLifecycleEvents + "\n"
                  + " Found:\n" + _existingWalletInactivityLifecycleEvents);
        }
        // Fifteen columns, keyed by walletRootId, vaultId and intentId.
        final HashMap<String, TableInfo.Column> _columnsWalletInactivityLifecycleIntents = new HashMap<String, TableInfo.Column>(15);
        _columnsWalletInactivityLifecycleIntents.put("walletRootId", new TableInfo.Column("walletRootId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleIntents.put("vaultId", new TableInfo.Column("vaultId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleIntents.put("intentId", new TableInfo.Column("intentId", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleIntents.put("expectedRevision", new TableInfo.Column("expectedRevision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleIntents.put("expectedStateHash", new TableInfo.Column("expectedStateHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleIntents.put("operation", new TableInfo.Column("operation", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleIntents.put("contractTransactionId", new TableInfo.Column("contractTransactionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleIntents.put("contractOutputIndex", new TableInfo.Column("contractOutputIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // candidateTransactionId is the only nullable column besides resolvedAtMillis, so an
        // intent can exist before a candidate transaction is known.
        _columnsWalletInactivityLifecycleIntents.put("candidateTransactionId", new TableInfo.Column("candidateTransactionId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleIntents.put("generation", new TableInfo.Column("generation", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleIntents.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleIntents.put("createdAtMillis", new TableInfo.Column("createdAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleIntents.put("updatedAtMillis", new TableInfo.Column("updatedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleIntents.put("resolvedAtMillis", new TableInfo.Column("resolvedAtMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletInactivityLifecycleIntents.put("recordHash", new TableInfo.Column("recordHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWalletInactivityLifecycleIntents = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysWalletInactivityLifecycleIntents.add(new TableInfo.ForeignKey("wallet_inactivity_lifecycle_states", "CASCADE", "NO ACTION", Arrays.asList("walletRootId", "vaultId"), Arrays.asList("walletRootId", "vaultId")));
        final HashSet<TableInfo.Index> _indicesWalletInactivityLifecycleIntents = new HashSet<TableInfo.Index>(4);
        _indicesWalletInactivityLifecycleIntents.add(new TableInfo.Index("uidx_wallet_inactivity_lifecycle_intents_id", true, Arrays.asList("walletRootId", "intentId"), Arrays.asList("ASC", "ASC")));
        _indicesWalletInactivityLifecycleIntents.add(new TableInfo.Index("idx_wallet_inactivity_lifecycle_intents_generation_status", false, Arrays.asList("walletRootId", "vaultId", "generation", "status", "createdAtMillis", "intentId"), Arrays.asList("ASC", "ASC", "ASC", "ASC", "ASC", "ASC")));
        _indicesWalletInactivityLifecycleIntents.add(new TableInfo.Index("idx_wallet_inactivity_lifecycle_intents_candidate_transaction", false, Arrays.asList("walletRootId", "vaultId", "candidateTransactionId"), Arrays.asList("ASC", "ASC", "ASC")));
        // Expected to match the outpoint lookup index, with generation as its last column.
        _indicesWalletInactivityLifecycleIntents.add(new TableInfo.Index("idx_wallet_inactivity_lifecycle_intents_outpoint", false, Arrays.asList("walletRootId", "vaultId", "contractTransactionId", "contractOutputIndex", "generation"), Arrays.asList("ASC", "ASC", "ASC", "ASC", "ASC")));
        final TableInfo _infoWalletInactivityLifecycleIntents = new TableInfo("wallet_inactivity_lifecycle_intents", _columnsWalletInactivityLifecycleIntents, _foreignKeysWalletInactivityLifecycleIntents, _indicesWalletInactivityLifecycleIntents);
        final TableInfo _existingWalletInactivityLifecycleIntents = TableInfo.read(db, "wallet_inactivity_lifecycle_intents");
        if (!_infoWalletInactivityLifecycleIntents.equals(_existingWalletInactivityLifecycleIntents)) {
          return new RoomOpenHelper.ValidationResult(false, "wallet_inactivity_lifecycle_intents(com.alnemex.android.wallet.inactivity.InactivityIntentEntity).\n"
                  + " Expected:\n" + _infoWalletInactivityLifecycleIntents + "\n"
                  + " Found:\n" + _existingWalletInactivityLifecycleIntents);
        }
        // Reached only when all six tables matched their expected description; a null message
        // means there is nothing to report.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "8deda35dd3e0c6d1a87d087252f4c851", "3e8499ff752703efc6ad2d7a247046c2");
    // The file name and the open callback come from the database configuration. A null name, as
    // SQLiteOpenHelper treats it, gives an in-memory database that is lost when it is closed.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The configured factory decides which SQLite implementation backs the helper. The file is
    // opened, and the callbacks above run, only when a database is first requested from the
    // helper.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Tells the tracker which tables to watch for changes. Both maps are empty because the schema
  // has no full-text shadow tables and no views.
  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // All six application table names are listed. A table left out here would never notify
    // observers when its rows change.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "wallet_inactivity_lifecycle_states","wallet_inactivity_lifecycle_beneficiaries","wallet_inactivity_lifecycle_checkpoints","wallet_inactivity_lifecycle_checkpoint_beneficiaries","wallet_inactivity_lifecycle_events","wallet_inactivity_lifecycle_intents");
  }

  // Deletes every row from all six tables in one transaction, then compacts the file. The schema
  // and room_master_table are left in place.
  @Override
  public void clearAllTables() {
    // Throws if called on the main thread, because the deletes and VACUUM below can take a long
    // time.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // If any DELETE throws, setTransactionSuccessful is never reached and endTransaction rolls
      // the whole clear back, so the tables are never left half cleared.
      super.beginTransaction();
      // Postpones foreign key checks to commit time, so the order of the DELETE statements cannot
      // cause a constraint failure partway through. Deleting the states rows first also cascades
      // to every child table, leaving the later DELETEs to remove only rows not linked to a state.
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      _db.execSQL("DELETE FROM `wallet_inactivity_lifecycle_states`");
      _db.execSQL("DELETE FROM `wallet_inactivity_lifecycle_beneficiaries`");
      _db.execSQL("DELETE FROM `wallet_inactivity_lifecycle_checkpoints`");
      _db.execSQL("DELETE FROM `wallet_inactivity_lifecycle_checkpoint_beneficiaries`");
      _db.execSQL("DELETE FROM `wallet_inactivity_lifecycle_events`");
      _db.execSQL("DELETE FROM `wallet_inactivity_lifecycle_intents`");
      // Marks the transaction for commit; endTransaction in the finally block performs the commit
      // or the rollback.
      super.setTransactionSuccessful();
    } finally {
      // Runs even when a DELETE fails, so the transaction opened above is always closed.
      super.endTransaction();
      // Asks SQLite for a full checkpoint so pending write-ahead log content is written into the
      // main file before compaction. The cursor is closed straight away because only the side
      // effect is needed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM fails inside an open transaction, so it runs only when no outer transaction is
      // still active on this connection, for example when the caller had already started one.
      if (!_db.inTransaction()) {
        // Rebuilds the file so the space freed by the deletes is returned instead of left as free
        // pages.
        _db.execSQL("VACUUM");
      }
    }
  }

  // Maps the DAO interface to the converter classes its implementation needs, so Room can check at
  // build time that each required converter has been supplied.
  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(InactivityLifecycleDao.class, InactivityLifecycleDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // No auto-migration specs exist, which fits a schema still at version 1, so the set is empty.
  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  // Returns no migrations; with version 1 there is no earlier schema to migrate from.
  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  // Uses double-checked locking: the first read skips the lock once the DAO exists, and the second
  // read inside the lock stops two threads from each building an instance.
  @Override
  public InactivityLifecycleDao inactivityLifecycleDao() {
    if (_inactivityLifecycleDao != null) {
      return _inactivityLifecycleDao;
    } else {
      synchronized(this) {
        // Checked again because another thread may have created the DAO between the first check
        // and acquiring the lock.
        if(_inactivityLifecycleDao == null) {
          // The DAO is given this database object, so all its queries run through the helper and
          // transactions set up above.
          _inactivityLifecycleDao = new InactivityLifecycleDao_Impl(this);
        }
        // Returns from inside the lock so the caller gets the instance that this thread or the
        // winning thread stored.
        return _inactivityLifecycleDao;
      }
    }
  }
}
