/*
 * Defines the Room-backed SQLite database for wallet identity data. It has five tables keyed by
 * stableContactId: contacts is the parent, and history, chat bindings, deliveries and backup
 * owners reference it with cascading deletes. createOpenHelper wires a RoomOpenHelper delegate
 * whose callbacks create, drop, open and validate that schema at version 4, and the factory in the
 * supplied DatabaseConfiguration builds the helper. The invalidation tracker watches the same five
 * tables, clearAllTables empties them in one transaction, and the single DAO is created on first
 * request and then shared. Schema text, validation expectations and the stored identity hash
 * describe one schema and must change together.
 */
package com.alnemex.android.wallet.identity;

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
 * Overrides the framework hooks of WalletIdentityDatabase; apart from the DAO field, the state it
 * uses lives in the RoomDatabase base fields such as mDatabase and mCallbacks.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class WalletIdentityDatabase_Impl extends WalletIdentityDatabase {
  // Volatile so that the unsynchronized first read in identityDao$alnemex_android sees a fully built
  // instance, never a partly constructed one.
  private volatile WalletIdentityDao _walletIdentityDao;

  // Called by Room while the database object is initialised; the returned helper opens the file
  // only when a connection is first requested, so the delegate callbacks below run no earlier than
  // that.
  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The delegate's version 4 is compared with the version stored in the file. A fresh file gets
    // createAllTables and then onCreate. An older one runs migrations between onPreMigrate and
    // onPostMigrate, with onValidateSchema checking the result. When no migration path exists and
    // destructive fallback is allowed, dropAllTables and createAllTables rebuild it empty.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(4) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // IF NOT EXISTS keeps this from failing on a file that already holds the table; NOT NULL
        // columns here must match the notNull flags checked in onValidateSchema, or validation
        // after a migration reports a mismatch.
        db.execSQL("CREATE TABLE IF NOT EXISTS `wallet_identity_contacts` (`stableContactId` TEXT NOT NULL, `network` TEXT NOT NULL, `sequence` INTEGER NOT NULL, `currentIdentityAddress` TEXT NOT NULL, `currentIdentityPublicKeyHex` TEXT NOT NULL, `previousIdentityAddress` TEXT, `previousIdentityPublicKeyHex` TEXT, `activeRotationId` TEXT, `lastRotationId` TEXT, `graceUntilMillis` INTEGER, `status` TEXT NOT NULL, `createdAtMillis` INTEGER NOT NULL, `updatedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`stableContactId`))");
        // Unique, so two contacts cannot share a current address; an insert or update that repeats
        // one violates the constraint, and the outcome then depends on the DAO's conflict
        // strategy.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_wallet_identity_contacts_currentIdentityAddress` ON `wallet_identity_contacts` (`currentIdentityAddress`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_wallet_identity_contacts_previousIdentityAddress` ON `wallet_identity_contacts` (`previousIdentityAddress`)");
        // Column order matters: a lookup can fix status, then walk graceUntilMillis in ascending
        // order with stableContactId breaking ties, all from the index.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_wallet_identity_contacts_status_graceUntilMillis_stableContactId` ON `wallet_identity_contacts` (`status`, `graceUntilMillis`, `stableContactId`)");
        // lastRotationId is nullable and SQLite lets a unique index hold many NULLs, so any number
        // of contacts may have no rotation id while a non-null one can belong to only one contact.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_wallet_identity_contacts_lastRotationId` ON `wallet_identity_contacts` (`lastRotationId`)");
        // Composite key of contact and address; combined with the unique identityAddress index
        // below, one address can appear in only one history row across all contacts. The cascade
        // removes a contact's history when the contact is deleted, but only while foreign_keys is
        // on, as set in onOpen.
        db.execSQL("CREATE TABLE IF NOT EXISTS `wallet_identity_history` (`stableContactId` TEXT NOT NULL, `identityAddress` TEXT NOT NULL, `identityPublicKeyHex` TEXT NOT NULL, `sequence` INTEGER NOT NULL, `rotationId` TEXT NOT NULL, `disposition` TEXT NOT NULL, `recordedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`stableContactId`, `identityAddress`), FOREIGN KEY(`stableContactId`) REFERENCES `wallet_identity_contacts`(`stableContactId`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_wallet_identity_history_identityAddress` ON `wallet_identity_history` (`identityAddress`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_wallet_identity_history_stableContactId_disposition_recordedAtMillis` ON `wallet_identity_history` (`stableContactId`, `disposition`, `recordedAtMillis`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_wallet_identity_history_stableContactId_rotationId` ON `wallet_identity_history` (`stableContactId`, `rotationId`)");
        // stableContactId as primary key allows one binding per contact, and the unique
        // peerAddress index allows one contact per peer, so bindings are one-to-one.
        db.execSQL("CREATE TABLE IF NOT EXISTS `wallet_identity_chat_bindings` (`stableContactId` TEXT NOT NULL, `peerAddress` TEXT NOT NULL, `boundAtMillis` INTEGER NOT NULL, PRIMARY KEY(`stableContactId`), FOREIGN KEY(`stableContactId`) REFERENCES `wallet_identity_contacts`(`stableContactId`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_wallet_identity_chat_bindings_peerAddress` ON `wallet_identity_chat_bindings` (`peerAddress`)");
        // Keyed by deliveryPacketId; acknowledgedAtMillis is the only nullable column, and the row
        // is removed by cascade with its contact.
        db.execSQL("CREATE TABLE IF NOT EXISTS `wallet_identity_deliveries` (`deliveryPacketId` TEXT NOT NULL, `stableContactId` TEXT NOT NULL, `rotationId` TEXT NOT NULL, `sequence` INTEGER NOT NULL, `network` TEXT NOT NULL, `recipientAddress` TEXT NOT NULL, `recipientPublicKeyHex` TEXT NOT NULL, `packetDigestHex` TEXT NOT NULL, `expiresAtMillis` INTEGER NOT NULL, `state` TEXT NOT NULL, `attemptCount` INTEGER NOT NULL, `nextAttemptAtMillis` INTEGER NOT NULL, `acknowledgedAtMillis` INTEGER, `createdAtMillis` INTEGER NOT NULL, `updatedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`deliveryPacketId`), FOREIGN KEY(`stableContactId`) REFERENCES `wallet_identity_contacts`(`stableContactId`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // At most one delivery per contact and rotation id: a second row for contact A with
        // rotation R is rejected even under a different deliveryPacketId.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_wallet_identity_deliveries_stableContactId_rotationId` ON `wallet_identity_deliveries` (`stableContactId`, `rotationId`)");
        // Ordered state, nextAttemptAtMillis, expiresAtMillis, deliveryPacketId, so rows in one
        // state can be read in due-time order straight from the index.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_wallet_identity_deliveries_state_nextAttemptAtMillis_expiresAtMillis_deliveryPacketId` ON `wallet_identity_deliveries` (`state`, `nextAttemptAtMillis`, `expiresAtMillis`, `deliveryPacketId`)");
        // The primary key lists walletRootId first, which is why onValidateSchema gives
        // walletRootId position 1 and stableContactId position 2; the separate stableContactId
        // index serves lookups by contact, which the key's leading column cannot.
        db.execSQL("CREATE TABLE IF NOT EXISTS `wallet_identity_backup_owners` (`stableContactId` TEXT NOT NULL, `walletRootId` TEXT NOT NULL, `network` TEXT NOT NULL, PRIMARY KEY(`walletRootId`, `stableContactId`), FOREIGN KEY(`stableContactId`) REFERENCES `wallet_identity_contacts`(`stableContactId`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_wallet_identity_backup_owners_stableContactId` ON `wallet_identity_backup_owners` (`stableContactId`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_wallet_identity_backup_owners_network_walletRootId` ON `wallet_identity_backup_owners` (`network`, `walletRootId`)");
        // Bookkeeping table the open helper reads to compare the stored identity hash against the
        // expected one.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Writes the same string that is passed as the first hash argument at the end of this
        // delegate; if the stored and expected hashes differ, RoomOpenHelper refuses the file on
        // open.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4db8c9925b372253d42c1cd33698f881')");
      }

      // Drops only the five data tables; room_master_table stays, and its row is rewritten when
      // createAllTables runs again.
      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `wallet_identity_contacts`");
        db.execSQL("DROP TABLE IF EXISTS `wallet_identity_history`");
        db.execSQL("DROP TABLE IF EXISTS `wallet_identity_chat_bindings`");
        db.execSQL("DROP TABLE IF EXISTS `wallet_identity_deliveries`");
        db.execSQL("DROP TABLE IF EXISTS `wallet_identity_backup_owners`");
        // mCallbacks is null when no callbacks were registered, hence the guard; each callback is
        // told about the destructive migration after the tables are gone.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        // Runs after createAllTables on a brand-new file, so registered callbacks can already
        // write into the tables.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      // Runs on every open, including right after creation or migration.
      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // Stored first so that the base class and the steps below work against this connection.
        mDatabase = db;
        // SQLite starts each connection with foreign key enforcement off, so without this the ON
        // DELETE CASCADE clauses would not remove child rows.
        db.execSQL("PRAGMA foreign_keys = ON");
        // Sets up invalidation tracking on this connection before the registered onOpen callbacks
        // run.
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
        // Removes any FTS content-sync triggers before migrations alter tables; none of the tables
        // created here are FTS tables.
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Left empty: no step after migration is needed for the tables declared here.
      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      // Checks the five tables in a fixed order and returns at the first mismatch, so a failure
      // names only that table even if later ones also differ. RoomOpenHelper turns a false result
      // into an IllegalStateException carrying the expected and found descriptions.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        // Expected shape of the contacts table, mirroring its CREATE statement in createAllTables;
        // capacity 13 is the column count.
        final HashMap<String, TableInfo.Column> _columnsWalletIdentityContacts = new HashMap<String, TableInfo.Column>(13);
        // Arguments are name, type affinity, notNull, primary-key position (0 when not in the key)
        // and default value; for example, graceUntilMillis below is INTEGER, nullable and position
        // 0.
        _columnsWalletIdentityContacts.put("stableContactId", new TableInfo.Column("stableContactId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletIdentityContacts.put("network", new TableInfo.Column("network", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletIdentityContacts.put("sequence", new TableInfo.Column("sequence", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletIdentityContacts.put("currentIdentityAddress", new TableInfo.Column("currentIdentityAddress", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletIdentityContacts.put("currentIdentityPublicKeyHex", new TableInfo.Column("currentIdentityPublicKeyHex", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletIdentityContacts.put("previousIdentityAddress", new TableInfo.Column("previousIdentityAddress", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletIdentityContacts.put("previousIdentityPublicKeyHex", new TableInfo.Column("previousIdentityPublicKeyHex", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletIdentityContacts.put("activeRotationId", new TableInfo.Column("activeRotationId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletIdentityContacts.put("lastRotationId", new TableInfo.Column("lastRotationId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletIdentityContacts.put("graceUntilMillis", new TableInfo.Column("graceUntilMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletIdentityContacts.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletIdentityContacts.put("createdAtMillis", new TableInfo.Column("createdAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletIdentityContacts.put("updatedAtMillis", new TableInfo.Column("updatedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Contacts references no other table, so TableInfo.read must also find no foreign keys.
        final HashSet<TableInfo.ForeignKey> _foreignKeysWalletIdentityContacts = new HashSet<TableInfo.ForeignKey>(0);
        // Four indices, two of them unique, as created in createAllTables; each ASC entry gives
        // one column's sort order.
        final HashSet<TableInfo.Index> _indicesWalletIdentityContacts = new HashSet<TableInfo.Index>(4);
        _indicesWalletIdentityContacts.add(new TableInfo.Index("index_wallet_identity_contacts_currentIdentityAddress", true, Arrays.asList("currentIdentityAddress"), Arrays.asList("ASC")));
        _indicesWalletIdentityContacts.add(new TableInfo.Index("index_wallet_identity_contacts_previousIdentityAddress", false, Arrays.asList("previousIdentityAddress"), Arrays.asList("ASC")));
        _indicesWalletIdentityContacts.add(new TableInfo.Index("index_wallet_identity_contacts_status_graceUntilMillis_stableContactId", false, Arrays.asList("status", "graceUntilMillis", "stableContactId"), Arrays.asList("ASC", "ASC", "ASC")));
        _indicesWalletIdentityContacts.add(new TableInfo.Index("index_wallet_identity_contacts_lastRotationId", true, Arrays.asList("lastRotationId"), Arrays.asList("ASC")));
        final TableInfo _infoWalletIdentityContacts = new TableInfo("wallet_identity_contacts", _columnsWalletIdentityContacts, _foreignKeysWalletIdentityContacts, _indicesWalletIdentityContacts);
        // Reads the live columns, foreign keys and indices from the opened file.
        final TableInfo _existingWalletIdentityContacts = TableInfo.read(db, "wallet_identity_contacts");
        // Equality covers columns, foreign keys and indices, so a missing index or a flipped
        // unique flag in the file fails validation.
        if (!_infoWalletIdentityContacts.equals(_existingWalletIdentityContacts)) {
          return new RoomOpenHelper.ValidationResult(false, "wallet_identity_contacts(com.alnemex.android.wallet.identity.WalletIdentityContactEntity).\n"
                  + " Expected:\n" + _infoWalletIdentityContacts + "\n"
                  + " Found:\n" + _existingWalletIdentityContacts);
        }
        final HashMap<String, TableInfo.Column> _columnsWalletIdentityHistory = new HashMap<String, TableInfo.Column>(7);
        _columnsWalletIdentityHistory.put("stableContactId", new TableInfo.Column("stableContactId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // Position 2 follows stableContactId at 1, matching the PRIMARY KEY(stableContactId,
        // identityAddress) order.
        _columnsWalletIdentityHistory.put("identityAddress", new TableInfo.Column("identityAddress", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletIdentityHistory.put("identityPublicKeyHex", new TableInfo.Column("identityPublicKeyHex", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletIdentityHistory.put("sequence", new TableInfo.Column("sequence", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletIdentityHistory.put("rotationId", new TableInfo.Column("rotationId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletIdentityHistory.put("disposition", new TableInfo.Column("disposition", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletIdentityHistory.put("recordedAtMillis", new TableInfo.Column("recordedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWalletIdentityHistory = new HashSet<TableInfo.ForeignKey>(1);
        // Arguments are referenced table, ON DELETE action, ON UPDATE action, local columns and
        // referenced columns, matching the ON UPDATE NO ACTION ON DELETE CASCADE clause in
        // createAllTables.
        _foreignKeysWalletIdentityHistory.add(new TableInfo.ForeignKey("wallet_identity_contacts", "CASCADE", "NO ACTION", Arrays.asList("stableContactId"), Arrays.asList("stableContactId")));
        final HashSet<TableInfo.Index> _indicesWalletIdentityHistory = new HashSet<TableInfo.Index>(3);
        _indicesWalletIdentityHistory.add(new TableInfo.Index("index_wallet_identity_history_identityAddress", true, Arrays.asList("identityAddress"), Arrays.asList("ASC")));
        _indicesWalletIdentityHistory.add(new TableInfo.Index("index_wallet_identity_history_stableContactId_disposition_recordedAtMillis", false, Arrays.asList("stableContactId", "disposition", "recordedAtMillis"), Arrays.asList("ASC", "ASC", "ASC")));
        _indicesWalletIdentityHistory.add(new TableInfo.Index("index_wallet_identity_history_stableContactId_rotationId", false, Arrays.asList("stableContactId", "rotationId"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoWalletIdentityHistory = new TableInfo("wallet_identity_history", _columnsWalletIdentityHistory, _foreignKeysWalletIdentityHistory, _indicesWalletIdentityHistory);
        final TableInfo _existingWalletIdentityHistory = TableInfo.read(db, "wallet_identity_history");
        if (!_infoWalletIdentityHistory.equals(_existingWalletIdentityHistory)) {
          return new RoomOpenHelper.ValidationResult(false, "wallet_identity_history(com.alnemex.android.wallet.identity.WalletIdentityHistoryEntity).\n"
                  + " Expected:\n" + _infoWalletIdentityHistory + "\n"
                  + " Found:\n" + _existingWalletIdentityHistory);
        }
        // Three columns; stableContactId alone is the primary key at position 1.
        final HashMap<String, TableInfo.Column> _columnsWalletIdentityChatBindings = new HashMap<String, TableInfo.Column>(3);
        _columnsWalletIdentityChatBindings.put("stableContactId", new TableInfo.Column("stableContactId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletIdentityChatBindings.put("peerAddress", new TableInfo.Column("peerAddress", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletIdentityChatBindings.put("boundAtMillis", new TableInfo.Column("boundAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWalletIdentityChatBindings = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysWalletIdentityChatBindings.add(new TableInfo.ForeignKey("wallet_identity_contacts", "CASCADE", "NO ACTION", Arrays.asList("stableContactId"), Arrays.asList("stableContactId")));
        final HashSet<TableInfo.Index> _indicesWalletIdentityChatBindings = new HashSet<TableInfo.Index>(1);
        _indicesWalletIdentityChatBindings.add(new TableInfo.Index("index_wallet_identity_chat_bindings_peerAddress", true, Arrays.asList("peerAddress"), Arrays.asList("ASC")));
        final TableInfo _infoWalletIdentityChatBindings = new TableInfo("wallet_identity_chat_bindings", _columnsWalletIdentityChatBindings, _foreignKeysWalletIdentityChatBindings, _indicesWalletIdentityChatBindings);
        final TableInfo _existingWalletIdentityChatBindings = TableInfo.read(db, "wallet_identity_chat_bindings");
        if (!_infoWalletIdentityChatBindings.equals(_existingWalletIdentityChatBindings)) {
          return new RoomOpenHelper.ValidationResult(false, "wallet_identity_chat_bindings(com.alnemex.android.wallet.identity.WalletIdentityChatBindingEntity).\n"
                  + " Expected:\n" + _infoWalletIdentityChatBindings + "\n"
                  + " Found:\n" + _existingWalletIdentityChatBindings);
        }
        // Capacity 15 is the column count; acknowledgedAtMillis is the only entry with notNull
        // false.
        final HashMap<String, TableInfo.Column> _columnsWalletIdentityDeliveries = new HashMap<String, TableInfo.Column>(15);
        _columnsWalletIdentityDeliveries.put("deliveryPacketId", new TableInfo.Column("deliveryPacketId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletIdentityDeliveries.put("stableContactId", new TableInfo.Column("stableContactId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletIdentityDeliveries.put("rotationId", new TableInfo.Column("rotationId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletIdentityDeliveries.put("sequence", new TableInfo.Column("sequence", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletIdentityDeliveries.put("network", new TableInfo.Column("network", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletIdentityDeliveries.put("recipientAddress", new TableInfo.Column("recipientAddress", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletIdentityDeliveries.put("recipientPublicKeyHex", new TableInfo.Column("recipientPublicKeyHex", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletIdentityDeliveries.put("packetDigestHex", new TableInfo.Column("packetDigestHex", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletIdentityDeliveries.put("expiresAtMillis", new TableInfo.Column("expiresAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletIdentityDeliveries.put("state", new TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletIdentityDeliveries.put("attemptCount", new TableInfo.Column("attemptCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletIdentityDeliveries.put("nextAttemptAtMillis", new TableInfo.Column("nextAttemptAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletIdentityDeliveries.put("acknowledgedAtMillis", new TableInfo.Column("acknowledgedAtMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletIdentityDeliveries.put("createdAtMillis", new TableInfo.Column("createdAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletIdentityDeliveries.put("updatedAtMillis", new TableInfo.Column("updatedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWalletIdentityDeliveries = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysWalletIdentityDeliveries.add(new TableInfo.ForeignKey("wallet_identity_contacts", "CASCADE", "NO ACTION", Arrays.asList("stableContactId"), Arrays.asList("stableContactId")));
        final HashSet<TableInfo.Index> _indicesWalletIdentityDeliveries = new HashSet<TableInfo.Index>(2);
        _indicesWalletIdentityDeliveries.add(new TableInfo.Index("index_wallet_identity_deliveries_stableContactId_rotationId", true, Arrays.asList("stableContactId", "rotationId"), Arrays.asList("ASC", "ASC")));
        _indicesWalletIdentityDeliveries.add(new TableInfo.Index("index_wallet_identity_deliveries_state_nextAttemptAtMillis_expiresAtMillis_deliveryPacketId", false, Arrays.asList("state", "nextAttemptAtMillis", "expiresAtMillis", "deliveryPacketId"), Arrays.asList("ASC", "ASC", "ASC", "ASC")));
        final TableInfo _infoWalletIdentityDeliveries = new TableInfo("wallet_identity_deliveries", _columnsWalletIdentityDeliveries, _foreignKeysWalletIdentityDeliveries, _indicesWalletIdentityDeliveries);
        final TableInfo _existingWalletIdentityDeliveries = TableInfo.read(db, "wallet_identity_deliveries");
        if (!_infoWalletIdentityDeliveries.equals(_existingWalletIdentityDeliveries)) {
          return new RoomOpenHelper.ValidationResult(false, "wallet_identity_deliveries(com.alnemex.android.wallet.identity.WalletIdentityDeliveryEntity).\n"
                  + " Expected:\n" + _infoWalletIdentityDeliveries + "\n"
                  + " Found:\n" + _existingWalletIdentityDeliveries);
        }
        final HashMap<String, TableInfo.Column> _columnsWalletIdentityBackupOwners = new HashMap<String, TableInfo.Column>(3);
        // Positions 2 and 1 mirror PRIMARY KEY(walletRootId, stableContactId); swapping them would
        // fail validation against a file built by createAllTables.
        _columnsWalletIdentityBackupOwners.put("stableContactId", new TableInfo.Column("stableContactId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletIdentityBackupOwners.put("walletRootId", new TableInfo.Column("walletRootId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletIdentityBackupOwners.put("network", new TableInfo.Column("network", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWalletIdentityBackupOwners = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysWalletIdentityBackupOwners.add(new TableInfo.ForeignKey("wallet_identity_contacts", "CASCADE", "NO ACTION", Arrays.asList("stableContactId"), Arrays.asList("stableContactId")));
        final HashSet<TableInfo.Index> _indicesWalletIdentityBackupOwners = new HashSet<TableInfo.Index>(2);
        _indicesWalletIdentityBackupOwners.add(new TableInfo.Index("index_wallet_identity_backup_owners_stableContactId", false, Arrays.asList("stableContactId"), Arrays.asList("ASC")));
        _indicesWalletIdentityBackupOwners.add(new TableInfo.Index("index_wallet_identity_backup_owners_network_walletRootId", false, Arrays.asList("network", "walletRootId"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoWalletIdentityBackupOwners = new TableInfo("wallet_identity_backup_owners", _columnsWalletIdentityBackupOwners, _foreignKeysWalletIdentityBackupOwners, _indicesWalletIdentityBackupOwners);
        final TableInfo _existingWalletIdentityBackupOwners = TableInfo.read(db, "wallet_identity_backup_owners");
        if (!_infoWalletIdentityBackupOwners.equals(_existingWalletIdentityBackupOwners)) {
          return new RoomOpenHelper.ValidationResult(false, "wallet_identity_backup_owners(com.alnemex.android.wallet.identity.WalletIdentityBackupOwnerEntity).\n"
                  + " Expected:\n" + _infoWalletIdentityBackupOwners + "\n"
                  + " Found:\n" + _existingWalletIdentityBackupOwners);
        }
        // Reached only when all five tables matched.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "4db8c9925b372253d42c1cd33698f881", "04f353f4491efa0474ea8b875c70fffd");
    // config.name may be null, which SupportSQLiteOpenHelper treats as an in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The factory chosen in the configuration decides which SQLite implementation opens the file;
    // this class only supplies the callback.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because the schema has no FTS shadow tables and no views.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Observers are notified only for tables named here, so a table added to createAllTables must
    // also be listed or its changes go unseen.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "wallet_identity_contacts","wallet_identity_history","wallet_identity_chat_bindings","wallet_identity_deliveries","wallet_identity_backup_owners");
  }

  // Empties the five data tables but keeps their schema and room_master_table.
  @Override
  public void clearAllTables() {
    // Throws when called on the main thread unless the database allows main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Started through the base class so Room's own transaction handling covers it.
      super.beginTransaction();
      // Defers foreign key checks until commit, so the order of the deletes below cannot trip a
      // constraint partway through.
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      // With cascading deletes on, removing contacts already removes rows that reference them; the
      // deletes that follow clear whatever remains.
      _db.execSQL("DELETE FROM `wallet_identity_contacts`");
      _db.execSQL("DELETE FROM `wallet_identity_history`");
      _db.execSQL("DELETE FROM `wallet_identity_chat_bindings`");
      _db.execSQL("DELETE FROM `wallet_identity_deliveries`");
      _db.execSQL("DELETE FROM `wallet_identity_backup_owners`");
      super.setTransactionSuccessful();
    } finally {
      // Runs even when a delete throws; without setTransactionSuccessful the transaction rolls
      // back, so no table is left partly cleared.
      super.endTransaction();
      // A full checkpoint copies write-ahead log pages into the main file; the cursor is closed at
      // once because only the side effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite does not allow VACUUM inside a transaction, so it is skipped while an outer
      // transaction on this connection is still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Maps the DAO to the converter classes it needs, so Room can check that each one is available
  // when the database is built.
  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(WalletIdentityDao.class, WalletIdentityDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Empty: no auto-migration specs are declared, so upgrades come from migrations supplied in
    // the configuration or from destructive fallback.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // Also empty, so Room adds no auto-migrations of its own to the migration path.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  // Lazy, double-checked creation: the fast path returns the cached DAO without locking, and the
  // same instance serves every caller for the life of this database object.
  @Override
  public WalletIdentityDao identityDao$alnemex_android() {
    if (_walletIdentityDao != null) {
      return _walletIdentityDao;
    } else {
      synchronized(this) {
        // Checked again under the lock because another thread may have created the DAO between the
        // first check and entering the block; without it, two DAO instances could exist.
        if(_walletIdentityDao == null) {
          _walletIdentityDao = new WalletIdentityDao_Impl(this);
        }
        return _walletIdentityDao;
      }
    }
  }
}
