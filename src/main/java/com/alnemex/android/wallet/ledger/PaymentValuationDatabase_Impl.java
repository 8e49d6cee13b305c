/*
 * Defines the storage for valuations, their revisions, acquisition lots, allocation plans and lot
 * allocations as one Room database whose tables are all keyed first by walletRootId.
 * createOpenHelper hands Room a delegate that creates the five tables with their indexes and
 * composite foreign keys on a fresh file, checks each table against an expected TableInfo on later
 * opens, and turns on foreign-key enforcement every time a connection opens. The invalidation
 * tracker watches the same five tables so that observers are told of writes. clearAllTables
 * empties every table in one transaction with foreign-key checks deferred. The single DAO is built
 * lazily on first request and shares this database instance.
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

@SuppressWarnings({"unchecked", "deprecation"})
public final class PaymentValuationDatabase_Impl extends PaymentValuationDatabase {
  // Cached DAO, null until the first call to valuationDao$alnemex_android. It is volatile so that
  // the unlocked first read in that method sees a fully built instance published by another
  // thread.
  private volatile PaymentValuationDao _paymentValuationDao;

  // Builds the open helper that Room uses for every connection. The delegate's hooks run inside
  // RoomOpenHelper: createAllTables and onCreate for a new file, onValidateSchema after opening or
  // migrating, and onOpen last. The identity hash written into room_master_table is passed
  // alongside so that later opens can spot a schema that differs from this code.
  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // Version 1 is compared by RoomOpenHelper with the database's stored user version. The result
    // decides whether the tables are created, migrated or only validated.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Each valuation is keyed by the pair (walletRootId, valuationId), so a valuationId only
        // needs to be unique within one wallet root. latestRevision and latestRevisionSha256 are
        // plain columns with no foreign key, so nothing in the schema ties them to an existing
        // revision row.
        db.execSQL("CREATE TABLE IF NOT EXISTS `payment_valuations` (`walletRootId` TEXT NOT NULL, `valuationId` TEXT NOT NULL, `eventId` TEXT NOT NULL, `quoteCurrency` TEXT NOT NULL, `latestRevision` INTEGER NOT NULL, `latestRevisionSha256` TEXT NOT NULL, `createdAtMillis` INTEGER NOT NULL, PRIMARY KEY(`walletRootId`, `valuationId`))");
        // Unique index: at most one valuation can exist per wallet root, event and quote currency.
        // A second row with the same three values breaks the constraint on insert.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_payment_valuations_walletRootId_eventId_quoteCurrency` ON `payment_valuations` (`walletRootId`, `eventId`, `quoteCurrency`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_payment_valuations_walletRootId_eventId_quoteCurrency_valuationId` ON `payment_valuations` (`walletRootId`, `eventId`, `quoteCurrency`, `valuationId`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_payment_valuations_walletRootId_valuationId_latestRevision_latestRevisionSha256` ON `payment_valuations` (`walletRootId`, `valuationId`, `latestRevision`, `latestRevisionSha256`)");
        // Revisions are keyed by (walletRootId, valuationId, revision), so revision numbers
        // restart for each valuation. ON DELETE CASCADE removes all of a valuation's revisions
        // when the valuation row is deleted. sourceReference and previousRevisionSha256 are the
        // only nullable columns.
        db.execSQL("CREATE TABLE IF NOT EXISTS `payment_valuation_revisions` (`walletRootId` TEXT NOT NULL, `valuationId` TEXT NOT NULL, `revision` INTEGER NOT NULL, `revisionSha256` TEXT NOT NULL, `eventId` TEXT NOT NULL, `quoteCurrency` TEXT NOT NULL, `unitPriceCoefficient` TEXT NOT NULL, `unitPriceScale` INTEGER NOT NULL, `source` TEXT NOT NULL, `method` TEXT NOT NULL, `sourceReference` TEXT, `evidenceSha256` TEXT NOT NULL, `originalValue` TEXT NOT NULL, `priceTimestampMillis` INTEGER NOT NULL, `capturedAtMillis` INTEGER NOT NULL, `timeZoneOffsetMinutes` INTEGER NOT NULL, `previousRevisionSha256` TEXT, PRIMARY KEY(`walletRootId`, `valuationId`, `revision`), FOREIGN KEY(`walletRootId`, `valuationId`) REFERENCES `payment_valuations`(`walletRootId`, `valuationId`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Makes revisionSha256 unique across all valuations of one wallet root, not just within
        // one valuation.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_payment_valuation_revisions_walletRootId_revisionSha256` ON `payment_valuation_revisions` (`walletRootId`, `revisionSha256`)");
        // This unique index is what allows payment_acquisition_lots to use (walletRootId,
        // valuationId, revisionSha256) as a foreign-key target. SQLite requires the parent columns
        // of a foreign key to be a primary key or to carry a unique index, and reports a foreign
        // key mismatch otherwise.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_payment_valuation_revisions_walletRootId_valuationId_revisionSha256` ON `payment_valuation_revisions` (`walletRootId`, `valuationId`, `revisionSha256`)");
        // Each lot points at one exact revision by its hash rather than by revision number.
        // Deleting that revision, including through the cascade from payment_valuations, deletes
        // the lot as well. amountSompi and remainingSompi are stored as integers.
        db.execSQL("CREATE TABLE IF NOT EXISTS `payment_acquisition_lots` (`walletRootId` TEXT NOT NULL, `lotId` TEXT NOT NULL, `eventId` TEXT NOT NULL, `quoteCurrency` TEXT NOT NULL, `valuationId` TEXT NOT NULL, `valuationRevisionSha256` TEXT NOT NULL, `unitPriceCoefficient` TEXT NOT NULL, `unitPriceScale` INTEGER NOT NULL, `amountSompi` INTEGER NOT NULL, `remainingSompi` INTEGER NOT NULL, `acquiredAtMillis` INTEGER NOT NULL, PRIMARY KEY(`walletRootId`, `lotId`), FOREIGN KEY(`walletRootId`, `valuationId`, `valuationRevisionSha256`) REFERENCES `payment_valuation_revisions`(`walletRootId`, `valuationId`, `revisionSha256`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Unique index: at most one lot per wallet root, event and quote currency.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_payment_acquisition_lots_walletRootId_eventId_quoteCurrency` ON `payment_acquisition_lots` (`walletRootId`, `eventId`, `quoteCurrency`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_payment_acquisition_lots_walletRootId_valuationId_valuationRevisionSha256` ON `payment_acquisition_lots` (`walletRootId`, `valuationId`, `valuationRevisionSha256`)");
        // Leading with walletRootId, quoteCurrency and remainingSompi lets a query that filters on
        // those columns read matching lots in acquiredAtMillis order, with lotId breaking ties.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_payment_acquisition_lots_walletRootId_quoteCurrency_remainingSompi_acquiredAtMillis_lotId` ON `payment_acquisition_lots` (`walletRootId`, `quoteCurrency`, `remainingSompi`, `acquiredAtMillis`, `lotId`)");
        // Same columns in a different order, so lots of one wallet root and currency can be
        // scanned in acquiredAtMillis then lotId order whatever their remaining amount.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_payment_acquisition_lots_walletRootId_quoteCurrency_acquiredAtMillis_lotId_remainingSompi` ON `payment_acquisition_lots` (`walletRootId`, `quoteCurrency`, `acquiredAtMillis`, `lotId`, `remainingSompi`)");
        // Plans have no foreign keys. Each one is tied to a disposal event, and its total
        // acquisition cost is stored as a text coefficient paired with an integer scale.
        db.execSQL("CREATE TABLE IF NOT EXISTS `payment_lot_allocation_plans` (`walletRootId` TEXT NOT NULL, `planId` TEXT NOT NULL, `disposalEventId` TEXT NOT NULL, `quoteCurrency` TEXT NOT NULL, `method` TEXT NOT NULL, `outputScale` INTEGER NOT NULL, `totalAcquisitionCostCoefficient` TEXT NOT NULL, `totalAcquisitionCostScale` INTEGER NOT NULL, `createdAtMillis` INTEGER NOT NULL, `applicationSequence` INTEGER NOT NULL, PRIMARY KEY(`walletRootId`, `planId`))");
        // Unique index: one plan per disposal event within a wallet root.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_payment_lot_allocation_plans_walletRootId_disposalEventId` ON `payment_lot_allocation_plans` (`walletRootId`, `disposalEventId`)");
        // Unique index: applicationSequence cannot repeat within a wallet root, so plans of one
        // root have a strict order.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_payment_lot_allocation_plans_walletRootId_applicationSequence` ON `payment_lot_allocation_plans` (`walletRootId`, `applicationSequence`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_payment_lot_allocation_plans_walletRootId_disposalEventId_createdAtMillis` ON `payment_lot_allocation_plans` (`walletRootId`, `disposalEventId`, `createdAtMillis`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_payment_lot_allocation_plans_walletRootId_applicationSequence_planId` ON `payment_lot_allocation_plans` (`walletRootId`, `applicationSequence`, `planId`)");
        // position is the third primary-key column, so the allocations of one plan are numbered
        // and each position is used once. Deleting a plan cascades to its allocations. The lot key
        // uses NO ACTION, so while foreign keys are enforced a lot cannot be removed while an
        // allocation still refers to it. That includes removal by the cascade from its revision or
        // valuation.
        db.execSQL("CREATE TABLE IF NOT EXISTS `payment_lot_allocations` (`walletRootId` TEXT NOT NULL, `planId` TEXT NOT NULL, `position` INTEGER NOT NULL, `lotId` TEXT NOT NULL, `amountSompi` INTEGER NOT NULL, `acquisitionCostCoefficient` TEXT NOT NULL, `acquisitionCostScale` INTEGER NOT NULL, `remainingBeforeSompi` INTEGER NOT NULL, `remainingAfterSompi` INTEGER NOT NULL, PRIMARY KEY(`walletRootId`, `planId`, `position`), FOREIGN KEY(`walletRootId`, `planId`) REFERENCES `payment_lot_allocation_plans`(`walletRootId`, `planId`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`walletRootId`, `lotId`) REFERENCES `payment_acquisition_lots`(`walletRootId`, `lotId`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        // Unique index: a given lot can appear at most once within one plan.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_payment_lot_allocations_walletRootId_planId_lotId` ON `payment_lot_allocations` (`walletRootId`, `planId`, `lotId`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_payment_lot_allocations_walletRootId_lotId_planId` ON `payment_lot_allocations` (`walletRootId`, `lotId`, `planId`)");
        // room_master_table holds the schema identity hash that RoomOpenHelper reads on later
        // opens. It compares that value with the hash passed in createOpenHelper.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single row under the fixed id, so running this again
        // overwrites the hash rather than adding a row.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '114f07f70195987e25d3bb4f6331d371')");
      }

      // Drops all five tables and then tells the registered callbacks that a destructive migration
      // happened, passing them the same database handle.
      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `payment_valuations`");
        db.execSQL("DROP TABLE IF EXISTS `payment_valuation_revisions`");
        db.execSQL("DROP TABLE IF EXISTS `payment_acquisition_lots`");
        db.execSQL("DROP TABLE IF EXISTS `payment_lot_allocation_plans`");
        db.execSQL("DROP TABLE IF EXISTS `payment_lot_allocations`");
        // mCallbacks is read once into a local. It is null when no callbacks were registered, and
        // the loop is skipped.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      // Runs only after the tables have been created for a new file. It only forwards the event to
      // the registered callbacks.
      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      // Runs on every open, after creation or migration and validation.
      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // Stores the handle before anything else so that later RoomDatabase calls made from the
        // callbacks below use this connection.
        mDatabase = db;
        db.execSQL("PRAGMA foreign_keys = ON");
        // Sets up change tracking for the tables listed in createInvalidationTracker on this
        // connection. It must come before the user callbacks so that writes they make are
        // observed.
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      // Removes the sync triggers of FTS tables before a migration runs. None of the tables
      // created above are FTS tables.
      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Nothing has to be restored after a migration, because onPreMigrate only removed FTS
      // triggers and this schema has no FTS tables.
      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      // Checks the five tables in a fixed order. For each one it builds the expected TableInfo,
      // reads the actual one from the database with TableInfo.read and compares the two. It
      // returns a failure for the first table that differs, naming the entity class and printing
      // both forms, and reports success only when all five match.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // The fourth Column argument is the position within the primary key, and 0 means the
        // column is not part of the key. Positions 1 and 2 must follow the order in PRIMARY
        // KEY(walletRootId, valuationId). Swapping them in either place fails validation.
        final HashMap<String, TableInfo.Column> _columnsPaymentValuations = new HashMap<String, TableInfo.Column>(7);
        _columnsPaymentValuations.put("walletRootId", new TableInfo.Column("walletRootId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentValuations.put("valuationId", new TableInfo.Column("valuationId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentValuations.put("eventId", new TableInfo.Column("eventId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentValuations.put("quoteCurrency", new TableInfo.Column("quoteCurrency", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentValuations.put("latestRevision", new TableInfo.Column("latestRevision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentValuations.put("latestRevisionSha256", new TableInfo.Column("latestRevisionSha256", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentValuations.put("createdAtMillis", new TableInfo.Column("createdAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // An empty set is expected because payment_valuations declares no foreign keys. A foreign
        // key added only in the CREATE statement would appear in the Found side and cause a
        // mismatch.
        final HashSet<TableInfo.ForeignKey> _foreignKeysPaymentValuations = new HashSet<TableInfo.ForeignKey>(0);
        // Index names, their unique flags, their column lists and their ASC orders must all equal
        // what the CREATE INDEX statements produce.
        final HashSet<TableInfo.Index> _indicesPaymentValuations = new HashSet<TableInfo.Index>(3);
        _indicesPaymentValuations.add(new TableInfo.Index("index_payment_valuations_walletRootId_eventId_quoteCurrency", true, Arrays.asList("walletRootId", "eventId", "quoteCurrency"), Arrays.asList("ASC", "ASC", "ASC")));
        _indicesPaymentValuations.add(new TableInfo.Index("index_payment_valuations_walletRootId_eventId_quoteCurrency_valuationId", false, Arrays.asList("walletRootId", "eventId", "quoteCurrency", "valuationId"), Arrays.asList("ASC", "ASC", "ASC", "ASC")));
        _indicesPaymentValuations.add(new TableInfo.Index("index_payment_valuations_walletRootId_valuationId_latestRevision_latestRevisionSha256", false, Arrays.asList("walletRootId", "valuationId", "latestRevision", "latestRevisionSha256"), Arrays.asList("ASC", "ASC", "ASC", "ASC")));
        final TableInfo _infoPaymentValuations = new TableInfo("payment_valuations", _columnsPaymentValuations, _foreignKeysPaymentValuations, _indicesPaymentValuations);
        final TableInfo _existingPaymentValuations = TableInfo.read(db, "payment_valuations");
        // Any difference in columns, foreign keys or indexes makes these unequal, and the open is
        // rejected with the message built below.
        if (!_infoPaymentValuations.equals(_existingPaymentValuations)) {
          return new RoomOpenHelper.ValidationResult(false, "payment_valuations(com.alnemex.android.wallet.ledger.PaymentValuationEntity).\n"
                  + " Expected:\n" + _infoPaymentValuations + "\n"
                  + " Found:\n" + _existingPaymentValuations);
        }
        // Only sourceReference and previousRevisionSha256 are expected with notNull false,
        // matching the two nullable columns in the CREATE statement. revision is primary-key
        // position 3.
        final HashMap<String, TableInfo.Column> _columnsPaymentValuationRevisions = new HashMap<String, TableInfo.Column>(17);
        _columnsPaymentValuationRevisions.put("walletRootId", new TableInfo.Column("walletRootId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentValuationRevisions.put("valuationId", new TableInfo.Column("valuationId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentValuationRevisions.put("revision", new TableInfo.Column("revision", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentValuationRevisions.put("revisionSha256", new TableInfo.Column("revisionSha256", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentValuationRevisions.put("eventId", new TableInfo.Column("eventId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentValuationRevisions.put("quoteCurrency", new TableInfo.Column("quoteCurrency", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentValuationRevisions.put("unitPriceCoefficient", new TableInfo.Column("unitPriceCoefficient", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentValuationRevisions.put("unitPriceScale", new TableInfo.Column("unitPriceScale", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentValuationRevisions.put("source", new TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentValuationRevisions.put("method", new TableInfo.Column("method", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentValuationRevisions.put("sourceReference", new TableInfo.Column("sourceReference", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentValuationRevisions.put("evidenceSha256", new TableInfo.Column("evidenceSha256", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentValuationRevisions.put("originalValue", new TableInfo.Column("originalValue", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentValuationRevisions.put("priceTimestampMillis", new TableInfo.Column("priceTimestampMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentValuationRevisions.put("capturedAtMillis", new TableInfo.Column("capturedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentValuationRevisions.put("timeZoneOffsetMinutes", new TableInfo.Column("timeZoneOffsetMinutes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentValuationRevisions.put("previousRevisionSha256", new TableInfo.Column("previousRevisionSha256", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPaymentValuationRevisions = new HashSet<TableInfo.ForeignKey>(1);
        // The arguments are, in order: parent table, delete action, update action, child columns
        // and parent columns. CASCADE here matches ON DELETE CASCADE in the CREATE statement.
        _foreignKeysPaymentValuationRevisions.add(new TableInfo.ForeignKey("payment_valuations", "CASCADE", "NO ACTION", Arrays.asList("walletRootId", "valuationId"), Arrays.asList("walletRootId", "valuationId")));
        final HashSet<TableInfo.Index> _indicesPaymentValuationRevisions = new HashSet<TableInfo.Index>(2);
        _indicesPaymentValuationRevisions.add(new TableInfo.Index("index_payment_valuation_revisions_walletRootId_revisionSha256", true, Arrays.asList("walletRootId", "revisionSha256"), Arrays.asList("ASC", "ASC")));
        _indicesPaymentValuationRevisions.add(new TableInfo.Index("index_payment_valuation_revisions_walletRootId_valuationId_revisionSha256", true, Arrays.asList("walletRootId", "valuationId", "revisionSha256"), Arrays.asList("ASC", "ASC", "ASC")));
        final TableInfo _infoPaymentValuationRevisions = new TableInfo("payment_valuation_revisions", _columnsPaymentValuationRevisions, _foreignKeysPaymentValuationRevisions, _indicesPaymentValuationRevisions);
        final TableInfo _existingPaymentValuationRevisions = TableInfo.read(db, "payment_valuation_revisions");
        if (!_infoPaymentValuationRevisions.equals(_existingPaymentValuationRevisions)) {
          return new RoomOpenHelper.ValidationResult(false, "payment_valuation_revisions(com.alnemex.android.wallet.ledger.PaymentValuationRevisionEntity).\n"
                  + " Expected:\n" + _infoPaymentValuationRevisions + "\n"
                  + " Found:\n" + _existingPaymentValuationRevisions);
        }
        final HashMap<String, TableInfo.Column> _columnsPaymentAcquisitionLots = new HashMap<String, TableInfo.Column>(11);
        _columnsPaymentAcquisitionLots.put("walletRootId", new TableInfo.Column("walletRootId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentAcquisitionLots.put("lotId", new TableInfo.Column("lotId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentAcquisitionLots.put("eventId", new TableInfo.Column("eventId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentAcquisitionLots.put("quoteCurrency", new TableInfo.Column("quoteCurrency", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentAcquisitionLots.put("valuationId", new TableInfo.Column("valuationId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentAcquisitionLots.put("valuationRevisionSha256", new TableInfo.Column("valuationRevisionSha256", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentAcquisitionLots.put("unitPriceCoefficient", new TableInfo.Column("unitPriceCoefficient", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentAcquisitionLots.put("unitPriceScale", new TableInfo.Column("unitPriceScale", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentAcquisitionLots.put("amountSompi", new TableInfo.Column("amountSompi", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentAcquisitionLots.put("remainingSompi", new TableInfo.Column("remainingSompi", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentAcquisitionLots.put("acquiredAtMillis", new TableInfo.Column("acquiredAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPaymentAcquisitionLots = new HashSet<TableInfo.ForeignKey>(1);
        // Child and parent columns are paired by list position, so valuationRevisionSha256 maps to
        // revisionSha256 even though the names differ.
        _foreignKeysPaymentAcquisitionLots.add(new TableInfo.ForeignKey("payment_valuation_revisions", "CASCADE", "NO ACTION", Arrays.asList("walletRootId", "valuationId", "valuationRevisionSha256"), Arrays.asList("walletRootId", "valuationId", "revisionSha256")));
        final HashSet<TableInfo.Index> _indicesPaymentAcquisitionLots = new HashSet<TableInfo.Index>(4);
        _indicesPaymentAcquisitionLots.add(new TableInfo.Index("index_payment_acquisition_lots_walletRootId_eventId_quoteCurrency", true, Arrays.asList("walletRootId", "eventId", "quoteCurrency"), Arrays.asList("ASC", "ASC", "ASC")));
        _indicesPaymentAcquisitionLots.add(new TableInfo.Index("index_payment_acquisition_lots_walletRootId_valuationId_valuationRevisionSha256", false, Arrays.asList("walletRootId", "valuationId", "valuationRevisionSha256"), Arrays.asList("ASC", "ASC", "ASC")));
        _indicesPaymentAcquisitionLots.add(new TableInfo.Index("index_payment_acquisition_lots_walletRootId_quoteCurrency_remainingSompi_acquiredAtMillis_lotId", false, Arrays.asList("walletRootId", "quoteCurrency", "remainingSompi", "acquiredAtMillis", "lotId"), Arrays.asList("ASC", "ASC", "ASC", "ASC", "ASC")));
        _indicesPaymentAcquisitionLots.add(new TableInfo.Index("index_payment_acquisition_lots_walletRootId_quoteCurrency_acquiredAtMillis_lotId_remainingSompi", false, Arrays.asList("walletRootId", "quoteCurrency", "acquiredAtMillis", "lotId", "remainingSompi"), Arrays.asList("ASC", "ASC", "ASC", "ASC", "ASC")));
        final TableInfo _infoPaymentAcquisitionLots = new TableInfo("payment_acquisition_lots", _columnsPaymentAcquisitionLots, _foreignKeysPaymentAcquisitionLots, _indicesPaymentAcquisitionLots);
        final TableInfo _existingPaymentAcquisitionLots = TableInfo.read(db, "payment_acquisition_lots");
        if (!_infoPaymentAcquisitionLots.equals(_existingPaymentAcquisitionLots)) {
          return new RoomOpenHelper.ValidationResult(false, "payment_acquisition_lots(com.alnemex.android.wallet.ledger.PaymentAcquisitionLotEntity).\n"
                  + " Expected:\n" + _infoPaymentAcquisitionLots + "\n"
                  + " Found:\n" + _existingPaymentAcquisitionLots);
        }
        // Ten columns and no foreign keys, matching the plan table's CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsPaymentLotAllocationPlans = new HashMap<String, TableInfo.Column>(10);
        _columnsPaymentLotAllocationPlans.put("walletRootId", new TableInfo.Column("walletRootId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLotAllocationPlans.put("planId", new TableInfo.Column("planId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLotAllocationPlans.put("disposalEventId", new TableInfo.Column("disposalEventId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLotAllocationPlans.put("quoteCurrency", new TableInfo.Column("quoteCurrency", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLotAllocationPlans.put("method", new TableInfo.Column("method", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLotAllocationPlans.put("outputScale", new TableInfo.Column("outputScale", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLotAllocationPlans.put("totalAcquisitionCostCoefficient", new TableInfo.Column("totalAcquisitionCostCoefficient", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLotAllocationPlans.put("totalAcquisitionCostScale", new TableInfo.Column("totalAcquisitionCostScale", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLotAllocationPlans.put("createdAtMillis", new TableInfo.Column("createdAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLotAllocationPlans.put("applicationSequence", new TableInfo.Column("applicationSequence", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPaymentLotAllocationPlans = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPaymentLotAllocationPlans = new HashSet<TableInfo.Index>(4);
        _indicesPaymentLotAllocationPlans.add(new TableInfo.Index("index_payment_lot_allocation_plans_walletRootId_disposalEventId", true, Arrays.asList("walletRootId", "disposalEventId"), Arrays.asList("ASC", "ASC")));
        _indicesPaymentLotAllocationPlans.add(new TableInfo.Index("index_payment_lot_allocation_plans_walletRootId_applicationSequence", true, Arrays.asList("walletRootId", "applicationSequence"), Arrays.asList("ASC", "ASC")));
        _indicesPaymentLotAllocationPlans.add(new TableInfo.Index("index_payment_lot_allocation_plans_walletRootId_disposalEventId_createdAtMillis", false, Arrays.asList("walletRootId", "disposalEventId", "createdAtMillis"), Arrays.asList("ASC", "ASC", "ASC")));
        _indicesPaymentLotAllocationPlans.add(new TableInfo.Index("index_payment_lot_allocation_plans_walletRootId_applicationSequence_planId", false, Arrays.asList("walletRootId", "applicationSequence", "planId"), Arrays.asList("ASC", "ASC", "ASC")));
        final TableInfo _infoPaymentLotAllocationPlans = new TableInfo("payment_lot_allocation_plans", _columnsPaymentLotAllocationPlans, _foreignKeysPaymentLotAllocationPlans, _indicesPaymentLotAllocationPlans);
        final TableInfo _existingPaymentLotAllocationPlans = TableInfo.read(db, "payment_lot_allocation_plans");
        if (!_infoPaymentLotAllocationPlans.equals(_existingPaymentLotAllocationPlans)) {
          return new RoomOpenHelper.ValidationResult(false, "payment_lot_allocation_plans(com.alnemex.android.wallet.ledger.PaymentLotAllocationPlanEntity).\n"
                  + " Expected:\n" + _infoPaymentLotAllocationPlans + "\n"
                  + " Found:\n" + _existingPaymentLotAllocationPlans);
        }
        // position is key position 3 after walletRootId and planId, as in PRIMARY
        // KEY(walletRootId, planId, position).
        final HashMap<String, TableInfo.Column> _columnsPaymentLotAllocations = new HashMap<String, TableInfo.Column>(9);
        _columnsPaymentLotAllocations.put("walletRootId", new TableInfo.Column("walletRootId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLotAllocations.put("planId", new TableInfo.Column("planId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLotAllocations.put("position", new TableInfo.Column("position", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLotAllocations.put("lotId", new TableInfo.Column("lotId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLotAllocations.put("amountSompi", new TableInfo.Column("amountSompi", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLotAllocations.put("acquisitionCostCoefficient", new TableInfo.Column("acquisitionCostCoefficient", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLotAllocations.put("acquisitionCostScale", new TableInfo.Column("acquisitionCostScale", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLotAllocations.put("remainingBeforeSompi", new TableInfo.Column("remainingBeforeSompi", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPaymentLotAllocations.put("remainingAfterSompi", new TableInfo.Column("remainingAfterSompi", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPaymentLotAllocations = new HashSet<TableInfo.ForeignKey>(2);
        // Deleting a plan cascades to its allocation rows.
        _foreignKeysPaymentLotAllocations.add(new TableInfo.ForeignKey("payment_lot_allocation_plans", "CASCADE", "NO ACTION", Arrays.asList("walletRootId", "planId"), Arrays.asList("walletRootId", "planId")));
        // NO ACTION for both delete and update on the lot key, as in the CREATE statement. Any
        // other action string here fails validation.
        _foreignKeysPaymentLotAllocations.add(new TableInfo.ForeignKey("payment_acquisition_lots", "NO ACTION", "NO ACTION", Arrays.asList("walletRootId", "lotId"), Arrays.asList("walletRootId", "lotId")));
        final HashSet<TableInfo.Index> _indicesPaymentLotAllocations = new HashSet<TableInfo.Index>(2);
        _indicesPaymentLotAllocations.add(new TableInfo.Index("index_payment_lot_allocations_walletRootId_planId_lotId", true, Arrays.asList("walletRootId", "planId", "lotId"), Arrays.asList("ASC", "ASC", "ASC")));
        _indicesPaymentLotAllocations.add(new TableInfo.Index("index_payment_lot_allocations_walletRootId_lotId_planId", false, Arrays.asList("walletRootId", "lotId", "planId"), Arrays.asList("ASC", "ASC", "ASC")));
        final TableInfo _infoPaymentLotAllocations = new TableInfo("payment_lot_allocations", _columnsPaymentLotAllocations, _foreignKeysPaymentLotAllocations, _indicesPaymentLotAllocations);
        final TableInfo _existingPaymentLotAllocations = TableInfo.read(db, "payment_lot_allocations");
        if (!_infoPaymentLotAllocations.equals(_existingPaymentLotAllocations)) {
          return new RoomOpenHelper.ValidationResult(false, "payment_lot_allocations(com.alnemex.android.wallet.ledger.PaymentLotAllocationEntity).\n"
                  + " Expected:\n" + _infoPaymentLotAllocations + "\n"
                  + " Found:\n" + _existingPaymentLotAllocations);
        }
        // Reached only when all five tables match. A null message means there was no mismatch.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "114f07f70195987e25d3bb4f6331d371", "73f1e984ca28a7e03a460d940c3b453b");
    // A null config.name gives an in-memory database, which is the standard behaviour of
    // SupportSQLiteOpenHelper. The callback built above is what routes create, open and validation
    // through the delegate.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The factory comes from the configuration, so the SQLite implementation is chosen by whoever
    // builds the database, not by this class.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // The maps are empty because no FTS shadow tables or views are declared. Only the five listed
  // tables notify observers, so a new table must also be added here to be tracked.
  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "payment_valuations","payment_valuation_revisions","payment_acquisition_lots","payment_lot_allocation_plans","payment_lot_allocations");
  }

  // Deletes every row from every table but keeps the schema.
  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, before any database work starts.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Foreign-key violations are normally checked statement by statement. Here parents are
      // deleted first, and the cascade from payment_valuations reaches lots that
      // payment_lot_allocations still references under NO ACTION. Deferring moves that check to
      // commit, when every table is empty. SQLite switches the setting off again at the end of the
      // transaction.
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      _db.execSQL("DELETE FROM `payment_valuations`");
      _db.execSQL("DELETE FROM `payment_valuation_revisions`");
      _db.execSQL("DELETE FROM `payment_acquisition_lots`");
      _db.execSQL("DELETE FROM `payment_lot_allocation_plans`");
      _db.execSQL("DELETE FROM `payment_lot_allocations`");
      // Marked successful only after all five deletes have run. An exception skips this line, so
      // endTransaction rolls the deletes back.
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // A full WAL checkpoint writes the deletions into the main file before VACUUM. The cursor is
      // closed at once because only the side effect is needed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction. When this call ran within an outer
      // transaction, endTransaction leaves it open, so the vacuum is skipped.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Maps the DAO class to the converter classes that PaymentValuationDao_Impl reports it needs.
  // RoomDatabase checks this map against the converters supplied at build time.
  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(PaymentValuationDao.class, PaymentValuationDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // Returns an empty set, so this database requires no auto-migration spec instances.
  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  // Returns an empty list, so this code contributes no automatic migrations for any version
  // change.
  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  // Double-checked locking. The unlocked read returns the cached DAO on every call after the
  // first. On a miss the second null check inside synchronized(this) ensures that threads racing
  // on the first call all receive the same PaymentValuationDao_Impl, so at most one is created per
  // database instance.
  @Override
  public PaymentValuationDao valuationDao$alnemex_android() {
    if (_paymentValuationDao != null) {
      return _paymentValuationDao;
    } else {
      synchronized(this) {
        if(_paymentValuationDao == null) {
          _paymentValuationDao = new PaymentValuationDao_Impl(this);
        }
        return _paymentValuationDao;
      }
    }
  }
}
