/*
 * Defines a payment ledger stored in SQLite through Room, with four tables: intents, events,
 * transaction bindings and revisions. Every table is keyed first by walletRootId. createOpenHelper
 * gives Room a delegate whose callbacks create, drop, open and validate those tables. Foreign keys
 * cascade deletes from intents down to events, and from events down to bindings and revisions, and
 * onOpen turns foreign-key enforcement on for each connection. The invalidation tracker watches
 * the same four tables, clearAllTables empties them in one transaction, and
 * ledgerDao$alnemex_android hands out a single lazily built DAO shared by all callers.
 */
package com.alnemex.android.wallet.ledger;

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
 * Concrete database class behind PaymentLedgerDatabase. It fills in the hooks RoomDatabase needs:
 * building the open helper, building the invalidation tracker, clearing tables, listing type
 * converters and migrations, and creating the DAO. The table and index definitions written in
 * createAllTables must agree exactly with those rebuilt in onValidateSchema, or opening an
 * existing file reports a mismatch.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PaymentLedgerDatabase_Impl extends PaymentLedgerDatabase {
  // Volatile so that the unlocked null check in ledgerDao$alnemex_android sees a fully built DAO and
  // not a half-published reference.
  private volatile PaymentLedgerDao _paymentLedgerDao;

  // Builds the SQLite open helper. Its callback is a RoomOpenHelper wrapping the schema delegate
  // for version 1 plus two hash strings. The first hash string must equal the value that
  // createAllTables writes into room_master_table, so that a database created by this code passes
  // Room's identity check on a later open.
  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The delegate's callbacks share the enclosing instance's mCallbacks and mDatabase fields, so
    // they act on this database object rather than on a copy.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // The composite primary key lets one intentSha256 appear once per wallet root while still
        // being stored under other roots. expectedAmountSompi is the only column here that may
        // hold NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `payment_ledger_intents` (`walletRootId` TEXT NOT NULL, `intentSha256` TEXT NOT NULL, `network` TEXT NOT NULL, `direction` TEXT NOT NULL, `expectedAmountSompi` INTEGER, `economicGroupId` TEXT NOT NULL, `eventCount` INTEGER NOT NULL, `totalAmountSompi` INTEGER NOT NULL, `createdAtMillis` INTEGER NOT NULL, PRIMARY KEY(`walletRootId`, `intentSha256`))");
        // Both intent indexes lead with walletRootId, so they serve lookups scoped to one wallet
        // root that then filter by group or order by creation time.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_payment_ledger_intents_walletRootId_economicGroupId` ON `payment_ledger_intents` (`walletRootId`, `economicGroupId`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_payment_ledger_intents_walletRootId_createdAtMillis` ON `payment_ledger_intents` (`walletRootId`, `createdAtMillis`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `payment_ledger_events` (`walletRootId` TEXT NOT NULL, `eventId` TEXT NOT NULL, `intentSha256` TEXT NOT NULL, `txId` TEXT, `outputIndex` INTEGER, `paymentRequestId` TEXT, `network` TEXT NOT NULL, `intentClass` TEXT NOT NULL, `origin` TEXT NOT NULL, `metadataConfidence` TEXT NOT NULL, `evidenceKind` TEXT NOT NULL, `evidenceSha256` TEXT NOT NULL, `occurredAtMillis` INTEGER NOT NULL, `chainAcceptedAtMillis` INTEGER, `direction` TEXT NOT NULL, `classification` TEXT NOT NULL, `asset` TEXT NOT NULL, `amountSompi` INTEGER NOT NULL, `paymentNetworkFeeSompi` INTEGER, `expectedAmountSompi` INTEGER, `economicGroupId` TEXT NOT NULL, `settlement` TEXT NOT NULL, `relationship` TEXT, `relatedEventId` TEXT, `counterpartyLabel` TEXT, `counterpartyAddress` TEXT, `sourceAddress` TEXT, `memo` TEXT, `status` TEXT NOT NULL, `replacedByTxId` TEXT, `revision` INTEGER NOT NULL, `createdAtMillis` INTEGER NOT NULL, `updatedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`walletRootId`, `eventId`), FOREIGN KEY(`walletRootId`, `intentSha256`) REFERENCES `payment_ledger_intents`(`walletRootId`, `intentSha256`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_payment_ledger_events_walletRootId_intentSha256` ON `payment_ledger_events` (`walletRootId`, `intentSha256`)");
        // SQLite treats NULLs as distinct in a unique index. Under one intent, two events with
        // outputIndex 0 collide, while any number of events with a NULL outputIndex are accepted.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_payment_ledger_events_walletRootId_intentSha256_outputIndex` ON `payment_ledger_events` (`walletRootId`, `intentSha256`, `outputIndex`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_payment_ledger_events_walletRootId_occurredAtMillis` ON `payment_ledger_events` (`walletRootId`, `occurredAtMillis`)");
        // Index columns follow equality-then-range order, so a query on walletRootId and status
        // can use the index even without direction.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_payment_ledger_events_walletRootId_status_direction` ON `payment_ledger_events` (`walletRootId`, `status`, `direction`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_payment_ledger_events_walletRootId_economicGroupId_status` ON `payment_ledger_events` (`walletRootId`, `economicGroupId`, `status`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_payment_ledger_events_walletRootId_txId` ON `payment_ledger_events` (`walletRootId`, `txId`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_payment_ledger_events_walletRootId_paymentRequestId` ON `payment_ledger_events` (`walletRootId`, `paymentRequestId`)");
        // txId is part of the primary key, so one event may hold several binding rows, one for
        // each distinct transaction id. Each binding is removed when its parent event is deleted.
        db.execSQL("CREATE TABLE IF NOT EXISTS `payment_ledger_tx_bindings` (`walletRootId` TEXT NOT NULL, `eventId` TEXT NOT NULL, `txId` TEXT NOT NULL, `status` TEXT NOT NULL, `replacesTxId` TEXT, `replacedByTxId` TEXT, `observedAtMillis` INTEGER NOT NULL, `acceptedAtMillis` INTEGER, PRIMARY KEY(`walletRootId`, `eventId`, `txId`), FOREIGN KEY(`walletRootId`, `eventId`) REFERENCES `payment_ledger_events`(`walletRootId`, `eventId`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_payment_ledger_tx_bindings_walletRootId_eventId_observedAtMillis` ON `payment_ledger_tx_bindings` (`walletRootId`, `eventId`, `observedAtMillis`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_payment_ledger_tx_bindings_walletRootId_txId` ON `payment_ledger_tx_bindings` (`walletRootId`, `txId`)");
        // One row per (walletRootId, eventId, revision): an event's revision numbers must not
        // repeat. Rows cascade away with their event.
        db.execSQL("CREATE TABLE IF NOT EXISTS `payment_ledger_revisions` (`walletRootId` TEXT NOT NULL, `eventId` TEXT NOT NULL, `revision` INTEGER NOT NULL, `revisionId` TEXT NOT NULL, `reason` TEXT NOT NULL, `previousStatus` TEXT NOT NULL, `newStatus` TEXT NOT NULL, `previousTxId` TEXT, `newTxId` TEXT, `replacementTxId` TEXT, `changedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`walletRootId`, `eventId`, `revision`), FOREIGN KEY(`walletRootId`, `eventId`) REFERENCES `payment_ledger_events`(`walletRootId`, `eventId`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_payment_ledger_revisions_walletRootId_eventId_changedAtMillis` ON `payment_ledger_revisions` (`walletRootId`, `eventId`, `changedAtMillis`)");
        // Unlike the primary key, this unique index makes revisionId unique across all events of
        // one wallet root, not only within one event.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_payment_ledger_revisions_walletRootId_revisionId` ON `payment_ledger_revisions` (`walletRootId`, `revisionId`)");
        // The fixed-id row plus INSERT OR REPLACE keeps room_master_table at a single row holding
        // the identity hash that Room reads back on later opens.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7198afef2b741770e7114c3fea655174')");
      }

      // Drops the four ledger tables but leaves room_master_table in place, then notifies each
      // registered callback that a destructive migration happened.
      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `payment_ledger_intents`");
        db.execSQL("DROP TABLE IF EXISTS `payment_ledger_events`");
        db.execSQL("DROP TABLE IF EXISTS `payment_ledger_tx_bindings`");
        db.execSQL("DROP TABLE IF EXISTS `payment_ledger_revisions`");
        // Reading mCallbacks into a local once means the null check and the loop both see the same
        // list reference.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      // Runs only the registered callbacks; the tables themselves are created in createAllTables.
      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      // mDatabase is assigned first so that the invalidation tracker and any callback that queries
      // through this database see the open connection.
      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        mDatabase = db;
        db.execSQL("PRAGMA foreign_keys = ON");
        // The tracker is set up before user callbacks run, so writes made from those callbacks are
        // already seen by observers of the four tables.
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      // Removes Room's FTS sync triggers before a migration runs. None of the four ledger tables
      // is an FTS table.
      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Nothing to restore after a migration, since the schema has no FTS tables or views whose
      // triggers would need rebuilding.
      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      // Checks the live schema table by table in the order intents, events, bindings, revisions.
      // Each expected TableInfo is compared with the one read from the database. The first
      // mismatch returns a failed result and the remaining tables are not checked; the result is
      // valid only when all four match.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // Capacity 9 matches the column count. Each Column gives name, affinity, not-null flag and
        // primary-key position, where 0 means not in the key. Here walletRootId is position 1 and
        // intentSha256 position 2, matching the PRIMARY KEY order in createAllTables.
        final HashMap<String, TableInfo.Column> _columnsPaymentLedgerIntents = new HashMap<String, TableInfo.Column>(9);
        _columnsPaymentLedgerIntents.put("walletRootId", new TableInfo.Column("walletRootId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLedgerIntents.put("intentSha256", new TableInfo.Column("intentSha256", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLedgerIntents.put("network", new TableInfo.Column("network", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLedgerIntents.put("direction", new TableInfo.Column("direction", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLedgerIntents.put("expectedAmountSompi", new TableInfo.Column("expectedAmountSompi", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLedgerIntents.put("economicGroupId", new TableInfo.Column("economicGroupId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLedgerIntents.put("eventCount", new TableInfo.Column("eventCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLedgerIntents.put("totalAmountSompi", new TableInfo.Column("totalAmountSompi", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLedgerIntents.put("createdAtMillis", new TableInfo.Column("createdAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The intents table references no other table, so its expected foreign-key set is empty.
        final HashSet<TableInfo.ForeignKey> _foreignKeysPaymentLedgerIntents = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPaymentLedgerIntents = new HashSet<TableInfo.Index>(2);
        // Index entries carry name, uniqueness, column order and sort order. A renamed index or a
        // changed column order makes the comparison below fail.
        _indicesPaymentLedgerIntents.add(new TableInfo.Index("index_payment_ledger_intents_walletRootId_economicGroupId", false, Arrays.asList("walletRootId", "economicGroupId"), Arrays.asList("ASC", "ASC")));
        _indicesPaymentLedgerIntents.add(new TableInfo.Index("index_payment_ledger_intents_walletRootId_createdAtMillis", false, Arrays.asList("walletRootId", "createdAtMillis"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoPaymentLedgerIntents = new TableInfo("payment_ledger_intents", _columnsPaymentLedgerIntents, _foreignKeysPaymentLedgerIntents, _indicesPaymentLedgerIntents);
        // TableInfo.read inspects the table as it exists in the file. Equality requires matching
        // columns, foreign keys and indices, so a column whose nullability differs, for example,
        // counts as a mismatch.
        final TableInfo _existingPaymentLedgerIntents = TableInfo.read(db, "payment_ledger_intents");
        if (!_infoPaymentLedgerIntents.equals(_existingPaymentLedgerIntents)) {
          // The message names the table and its entity class, then prints the expected and found
          // definitions so the differing part can be spotted.
          return new RoomOpenHelper.ValidationResult(false, "payment_ledger_intents(com.alnemex.android.wallet.ledger.PaymentLedgerIntentEntity).\n"
                  + " Expected:\n" + _infoPaymentLedgerIntents + "\n"
                  + " Found:\n" + _existingPaymentLedgerIntents);
        }
        // Capacity 33 matches the events column count. Only walletRootId and eventId carry
        // primary-key positions; intentSha256 is position 0 because it is a foreign-key column,
        // not part of this table's key.
        final HashMap<String, TableInfo.Column> _columnsPaymentLedgerEvents = new HashMap<String, TableInfo.Column>(33);
        _columnsPaymentLedgerEvents.put("walletRootId", new TableInfo.Column("walletRootId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLedgerEvents.put("eventId", new TableInfo.Column("eventId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLedgerEvents.put("intentSha256", new TableInfo.Column("intentSha256", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLedgerEvents.put("txId", new TableInfo.Column("txId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLedgerEvents.put("outputIndex", new TableInfo.Column("outputIndex", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLedgerEvents.put("paymentRequestId", new TableInfo.Column("paymentRequestId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLedgerEvents.put("network", new TableInfo.Column("network", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLedgerEvents.put("intentClass", new TableInfo.Column("intentClass", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLedgerEvents.put("origin", new TableInfo.Column("origin", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLedgerEvents.put("metadataConfidence", new TableInfo.Column("metadataConfidence", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLedgerEvents.put("evidenceKind", new TableInfo.Column("evidenceKind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLedgerEvents.put("evidenceSha256", new TableInfo.Column("evidenceSha256", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLedgerEvents.put("occurredAtMillis", new TableInfo.Column("occurredAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLedgerEvents.put("chainAcceptedAtMillis", new TableInfo.Column("chainAcceptedAtMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLedgerEvents.put("direction", new TableInfo.Column("direction", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLedgerEvents.put("classification", new TableInfo.Column("classification", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLedgerEvents.put("asset", new TableInfo.Column("asset", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLedgerEvents.put("amountSompi", new TableInfo.Column("amountSompi", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLedgerEvents.put("paymentNetworkFeeSompi", new TableInfo.Column("paymentNetworkFeeSompi", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLedgerEvents.put("expectedAmountSompi", new TableInfo.Column("expectedAmountSompi", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLedgerEvents.put("economicGroupId", new TableInfo.Column("economicGroupId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLedgerEvents.put("settlement", new TableInfo.Column("settlement", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLedgerEvents.put("relationship", new TableInfo.Column("relationship", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLedgerEvents.put("relatedEventId", new TableInfo.Column("relatedEventId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLedgerEvents.put("counterpartyLabel", new TableInfo.Column("counterpartyLabel", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLedgerEvents.put("counterpartyAddress", new TableInfo.Column("counterpartyAddress", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLedgerEvents.put("sourceAddress", new TableInfo.Column("sourceAddress", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLedgerEvents.put("memo", new TableInfo.Column("memo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLedgerEvents.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLedgerEvents.put("replacedByTxId", new TableInfo.Column("replacedByTxId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLedgerEvents.put("revision", new TableInfo.Column("revision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLedgerEvents.put("createdAtMillis", new TableInfo.Column("createdAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLedgerEvents.put("updatedAtMillis", new TableInfo.Column("updatedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPaymentLedgerEvents = new HashSet<TableInfo.ForeignKey>(1);
        // Arguments are the referenced table, the ON DELETE action CASCADE, the ON UPDATE action
        // NO ACTION, the local columns and the referenced columns, mirroring the REFERENCES clause
        // in createAllTables.
        _foreignKeysPaymentLedgerEvents.add(new TableInfo.ForeignKey("payment_ledger_intents", "CASCADE", "NO ACTION", Arrays.asList("walletRootId", "intentSha256"), Arrays.asList("walletRootId", "intentSha256")));
        final HashSet<TableInfo.Index> _indicesPaymentLedgerEvents = new HashSet<TableInfo.Index>(7);
        _indicesPaymentLedgerEvents.add(new TableInfo.Index("index_payment_ledger_events_walletRootId_intentSha256", false, Arrays.asList("walletRootId", "intentSha256"), Arrays.asList("ASC", "ASC")));
        // The true flag records this index as unique, matching the CREATE UNIQUE INDEX statement
        // for (walletRootId, intentSha256, outputIndex).
        _indicesPaymentLedgerEvents.add(new TableInfo.Index("index_payment_ledger_events_walletRootId_intentSha256_outputIndex", true, Arrays.asList("walletRootId", "intentSha256", "outputIndex"), Arrays.asList("ASC", "ASC", "ASC")));
        _indicesPaymentLedgerEvents.add(new TableInfo.Index("index_payment_ledger_events_walletRootId_occurredAtMillis", false, Arrays.asList("walletRootId", "occurredAtMillis"), Arrays.asList("ASC", "ASC")));
        _indicesPaymentLedgerEvents.add(new TableInfo.Index("index_payment_ledger_events_walletRootId_status_direction", false, Arrays.asList("walletRootId", "status", "direction"), Arrays.asList("ASC", "ASC", "ASC")));
        _indicesPaymentLedgerEvents.add(new TableInfo.Index("index_payment_ledger_events_walletRootId_economicGroupId_status", false, Arrays.asList("walletRootId", "economicGroupId", "status"), Arrays.asList("ASC", "ASC", "ASC")));
        _indicesPaymentLedgerEvents.add(new TableInfo.Index("index_payment_ledger_events_walletRootId_txId", false, Arrays.asList("walletRootId", "txId"), Arrays.asList("ASC", "ASC")));
        _indicesPaymentLedgerEvents.add(new TableInfo.Index("index_payment_ledger_events_walletRootId_paymentRequestId", false, Arrays.asList("walletRootId", "paymentRequestId"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoPaymentLedgerEvents = new TableInfo("payment_ledger_events", _columnsPaymentLedgerEvents, _foreignKeysPaymentLedgerEvents, _indicesPaymentLedgerEvents);
        final TableInfo _existingPaymentLedgerEvents = TableInfo.read(db, "payment_ledger_events");
        if (!_infoPaymentLedgerEvents.equals(_existingPaymentLedgerEvents)) {
          return new RoomOpenHelper.ValidationResult(false, "payment_ledger_events(com.alnemex.android.wallet.ledger.PaymentLedgerEventEntity).\n"
                  + " Expected:\n" + _infoPaymentLedgerEvents + "\n"
                  + " Found:\n" + _existingPaymentLedgerEvents);
        }
        // Key positions 1, 2 and 3 for walletRootId, eventId and txId reproduce the three-column
        // primary key of the binding table.
        final HashMap<String, TableInfo.Column> _columnsPaymentLedgerTxBindings = new HashMap<String, TableInfo.Column>(8);
        _columnsPaymentLedgerTxBindings.put("walletRootId", new TableInfo.Column("walletRootId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLedgerTxBindings.put("eventId", new TableInfo.Column("eventId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLedgerTxBindings.put("txId", new TableInfo.Column("txId", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLedgerTxBindings.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLedgerTxBindings.put("replacesTxId", new TableInfo.Column("replacesTxId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLedgerTxBindings.put("replacedByTxId", new TableInfo.Column("replacedByTxId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLedgerTxBindings.put("observedAtMillis", new TableInfo.Column("observedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLedgerTxBindings.put("acceptedAtMillis", new TableInfo.Column("acceptedAtMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPaymentLedgerTxBindings = new HashSet<TableInfo.ForeignKey>(1);
        // Bindings point at events, not intents, which is why deleting an intent removes bindings
        // only through the event rows it cascades to.
        _foreignKeysPaymentLedgerTxBindings.add(new TableInfo.ForeignKey("payment_ledger_events", "CASCADE", "NO ACTION", Arrays.asList("walletRootId", "eventId"), Arrays.asList("walletRootId", "eventId")));
        final HashSet<TableInfo.Index> _indicesPaymentLedgerTxBindings = new HashSet<TableInfo.Index>(2);
        _indicesPaymentLedgerTxBindings.add(new TableInfo.Index("index_payment_ledger_tx_bindings_walletRootId_eventId_observedAtMillis", false, Arrays.asList("walletRootId", "eventId", "observedAtMillis"), Arrays.asList("ASC", "ASC", "ASC")));
        _indicesPaymentLedgerTxBindings.add(new TableInfo.Index("index_payment_ledger_tx_bindings_walletRootId_txId", false, Arrays.asList("walletRootId", "txId"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoPaymentLedgerTxBindings = new TableInfo("payment_ledger_tx_bindings", _columnsPaymentLedgerTxBindings, _foreignKeysPaymentLedgerTxBindings, _indicesPaymentLedgerTxBindings);
        final TableInfo _existingPaymentLedgerTxBindings = TableInfo.read(db, "payment_ledger_tx_bindings");
        if (!_infoPaymentLedgerTxBindings.equals(_existingPaymentLedgerTxBindings)) {
          return new RoomOpenHelper.ValidationResult(false, "payment_ledger_tx_bindings(com.alnemex.android.wallet.ledger.PaymentLedgerTransactionBindingEntity).\n"
                  + " Expected:\n" + _infoPaymentLedgerTxBindings + "\n"
                  + " Found:\n" + _existingPaymentLedgerTxBindings);
        }
        // revision holds key position 3, so changing the revision column's type or nullability
        // would also change the primary key that validation expects.
        final HashMap<String, TableInfo.Column> _columnsPaymentLedgerRevisions = new HashMap<String, TableInfo.Column>(11);
        _columnsPaymentLedgerRevisions.put("walletRootId", new TableInfo.Column("walletRootId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLedgerRevisions.put("eventId", new TableInfo.Column("eventId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLedgerRevisions.put("revision", new TableInfo.Column("revision", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLedgerRevisions.put("revisionId", new TableInfo.Column("revisionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLedgerRevisions.put("reason", new TableInfo.Column("reason", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLedgerRevisions.put("previousStatus", new TableInfo.Column("previousStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLedgerRevisions.put("newStatus", new TableInfo.Column("newStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLedgerRevisions.put("previousTxId", new TableInfo.Column("previousTxId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLedgerRevisions.put("newTxId", new TableInfo.Column("newTxId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLedgerRevisions.put("replacementTxId", new TableInfo.Column("replacementTxId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLedgerRevisions.put("changedAtMillis", new TableInfo.Column("changedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPaymentLedgerRevisions = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysPaymentLedgerRevisions.add(new TableInfo.ForeignKey("payment_ledger_events", "CASCADE", "NO ACTION", Arrays.asList("walletRootId", "eventId"), Arrays.asList("walletRootId", "eventId")));
        final HashSet<TableInfo.Index> _indicesPaymentLedgerRevisions = new HashSet<TableInfo.Index>(2);
        _indicesPaymentLedgerRevisions.add(new TableInfo.Index("index_payment_ledger_revisions_walletRootId_eventId_changedAtMillis", false, Arrays.asList("walletRootId", "eventId", "changedAtMillis"), Arrays.asList("ASC", "ASC", "ASC")));
        // Uniqueness must stay true here to match the CREATE UNIQUE INDEX on (walletRootId,
        // revisionId).
        _indicesPaymentLedgerRevisions.add(new TableInfo.Index("index_payment_ledger_revisions_walletRootId_revisionId", true, Arrays.asList("walletRootId", "revisionId"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoPaymentLedgerRevisions = new TableInfo("payment_ledger_revisions", _columnsPaymentLedgerRevisions, _foreignKeysPaymentLedgerRevisions, _indicesPaymentLedgerRevisions);
        final TableInfo _existingPaymentLedgerRevisions = TableInfo.read(db, "payment_ledger_revisions");
        if (!_infoPaymentLedgerRevisions.equals(_existingPaymentLedgerRevisions)) {
          return new RoomOpenHelper.ValidationResult(false, "payment_ledger_revisions(com.alnemex.android.wallet.ledger.PaymentLedgerRevisionEntity).\n"
                  + " Expected:\n" + _infoPaymentLedgerRevisions + "\n"
                  + " Found:\n" + _existingPaymentLedgerRevisions);
        }
        // Reached only after all four tables compared equal.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "7198afef2b741770e7114c3fea655174", "0ccd7a6b912cdef0074fca253f9cf572");
    // A null config.name gives an in-memory database. The helper itself comes from the factory
    // carried in config, so this method only decides the name and the callback.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // The tracker watches the four ledger tables by name for changes. The empty maps mean there are
  // no shadow (FTS) tables and no views to map onto base tables. A table missing from this list
  // would change without observers being told.
  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "payment_ledger_intents","payment_ledger_events","payment_ledger_tx_bindings","payment_ledger_revisions");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread unless the database allows main-thread queries, since
    // the deletes and VACUUM below can block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All deletes share one transaction: either every table is emptied, or an exception leaves
      // setTransactionSuccessful uncalled and endTransaction rolls the deletes back.
      super.beginTransaction();
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      // Deleting intents first cascades through events to bindings and revisions while enforcement
      // is on; the later statements then remove whatever remains.
      _db.execSQL("DELETE FROM `payment_ledger_intents`");
      _db.execSQL("DELETE FROM `payment_ledger_events`");
      _db.execSQL("DELETE FROM `payment_ledger_tx_bindings`");
      _db.execSQL("DELETE FROM `payment_ledger_revisions`");
      super.setTransactionSuccessful();
    } finally {
      // Runs whether or not the deletes succeeded, so the transaction opened above is always
      // closed.
      super.endTransaction();
      // Forces a full WAL checkpoint so deleted pages are written back to the main file. The
      // returned cursor is closed at once because its rows are not needed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction. If clearAllTables was called within an outer
      // transaction, the space is not reclaimed here.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Maps the DAO class to the converter classes its implementation reports, so Room can check that
  // the builder was given each of them.
  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(PaymentLedgerDao.class, PaymentLedgerDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // A new, empty set on each call: no auto-migration specs are declared for this schema.
  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  // Returns a new empty list, so Room gets no automatic migrations from this class whatever specs
  // are passed in.
  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  // Double-checked locking: the unlocked read serves the common case once the DAO exists. The lock
  // on this covers only the first creation, and every caller then receives the same DAO instance.
  @Override
  public PaymentLedgerDao ledgerDao$alnemex_android() {
    if (_paymentLedgerDao != null) {
      return _paymentLedgerDao;
    } else {
      synchronized(this) {
        // Checked again under the lock because two threads can both see null on the fast path;
        // only the first to enter builds the DAO, and the second returns that one.
        if(_paymentLedgerDao == null) {
          _paymentLedgerDao = new PaymentLedgerDao_Impl(this);
        }
        return _paymentLedgerDao;
      }
    }
  }
}
