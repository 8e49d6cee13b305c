/*
 * Stores and reads the rows of five payment ledger tables: valuations, valuation revisions,
 * acquisition lots, lot allocation plans and per-lot allocations. Every query and statement here
 * filters or orders by walletRootId first. Writes go through insertion adapters and shared UPDATE
 * or DELETE statements that the constructor builds once, and each write runs in its own database
 * transaction through CoroutinesRoom.execute with the transaction flag set. Reads acquire a
 * RoomSQLiteQuery, bind arguments in placeholder order, map each cursor row into an entity by
 * column name, and release the cursor and query in finally blocks. Two compare-and-set updates, on
 * a valuation's latest revision and on a lot's remaining amount, report through their changed-row
 * count whether the expected state still held. Keyset paging pairs each first-page query with an
 * "after" query that resumes past the sort key of the last row already seen.
 */
package com.alnemex.android.wallet.ledger;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Implements PaymentValuationDao over a single RoomDatabase. Each method hands its Continuation to
 * CoroutinesRoom.execute and returns whatever execute returns, so a caller receives the Callable's
 * result when the suspend call resumes. Single-row lookups resolve to null when nothing matches;
 * list queries resolve to a possibly empty list and never to null.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PaymentValuationDao_Impl implements PaymentValuationDao {
  // Database shared by every adapter, prepared statement and query in this class. The write
  // methods begin, mark and end transactions on it directly, and the read methods pass it to
  // DBUtil.query to obtain their cursors.
  private final RoomDatabase __db;

  // Insert adapter for payment_valuations rows. Both insertValuation and insertBackupValuations
  // use it, so a single row and a backup batch are bound column for column the same way.
  private final EntityInsertionAdapter<PaymentValuationEntity> __insertionAdapterOfPaymentValuationEntity;

  // Insert adapter for payment_valuation_revisions rows. It is shared by insertRevision and
  // insertBackupRevisions, and it holds the only insert bind logic in this class that writes SQL
  // NULL for optional columns.
  private final EntityInsertionAdapter<PaymentValuationRevisionEntity> __insertionAdapterOfPaymentValuationRevisionEntity;

  // Insert adapter for payment_acquisition_lots rows, used by insertLot and insertBackupLots.
  // After a lot is inserted, this class changes its remainingSompi only through
  // compareAndSetLotRemaining.
  private final EntityInsertionAdapter<PaymentAcquisitionLotEntity> __insertionAdapterOfPaymentAcquisitionLotEntity;

  // Insert adapter for payment_lot_allocation_plans rows, used by insertPlan and
  // insertBackupPlans. The applicationSequence it writes is the value that plan paging and
  // maximumApplicationSequence later sort on or aggregate.
  private final EntityInsertionAdapter<PaymentLotAllocationPlanEntity> __insertionAdapterOfPaymentLotAllocationPlanEntity;

  // Insert adapter for payment_lot_allocations rows. Only insertAllocations uses it, and it always
  // inserts a whole list at once.
  private final EntityInsertionAdapter<PaymentLotAllocationEntity> __insertionAdapterOfPaymentLotAllocationEntity;

  // Shared UPDATE for the valuation compare-and-set. Each use must acquire the statement, bind all
  // six arguments, execute it, and release it in a finally block. compareAndSetLatestRevision
  // follows exactly that order so the statement returns to the pool even when execution throws.
  private final SharedSQLiteStatement __preparedStmtOfCompareAndSetLatestRevision;

  // Shared UPDATE for the lot compare-and-set. It is acquired, bound with four arguments, executed
  // and released by compareAndSetLotRemaining in the same order as the valuation compare-and-set.
  private final SharedSQLiteStatement __preparedStmtOfCompareAndSetLotRemaining;

  // Shared DELETE that removes every plan row under one walletRootId. deletePlansForRoot uses it
  // and reports how many rows it deleted.
  private final SharedSQLiteStatement __preparedStmtOfDeletePlansForRoot;

  // Shared DELETE that removes every valuation row under one walletRootId. deleteValuationsForRoot
  // uses it and reports how many rows it deleted.
  private final SharedSQLiteStatement __preparedStmtOfDeleteValuationsForRoot;

  // Builds the five insert adapters and four shared statements once per DAO instance, each bound
  // to the same database. Each anonymous subclass supplies its SQL text, and the insert adapters
  // also supply the mapping from entity getters to placeholder indexes. Later calls reuse these
  // objects instead of rebuilding them per call.
  public PaymentValuationDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPaymentValuationEntity = new EntityInsertionAdapter<PaymentValuationEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR ABORT means a row that breaks a table constraint fails the statement with an
        // exception. Because the insert methods then never reach setTransactionSuccessful, their
        // transaction is rolled back and nothing from that call stays written. The order of the
        // column list fixes the placeholder indexes that bind uses below.
        return "INSERT OR ABORT INTO `payment_valuations` (`walletRootId`,`valuationId`,`eventId`,`quoteCurrency`,`latestRevision`,`latestRevisionSha256`,`createdAtMillis`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PaymentValuationEntity entity) {
        // Binds seven values for the seven placeholders, in column-list order. latestRevision is
        // an int that bindLong widens to a long, and createdAtMillis is a long. No value in this
        // adapter gets a null check, so every getter's value goes straight to bindString or
        // bindLong.
        statement.bindString(1, entity.getWalletRootId());
        statement.bindString(2, entity.getValuationId());
        statement.bindString(3, entity.getEventId());
        statement.bindString(4, entity.getQuoteCurrency());
        statement.bindLong(5, entity.getLatestRevision());
        statement.bindString(6, entity.getLatestRevisionSha256());
        statement.bindLong(7, entity.getCreatedAtMillis());
      }
    };
    this.__insertionAdapterOfPaymentValuationRevisionEntity = new EntityInsertionAdapter<PaymentValuationRevisionEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Seventeen columns and seventeen placeholders. Any column added to the list needs a
        // matching bind index below, and the revision read paths also need a matching CursorUtil
        // lookup and constructor argument, or the round trip breaks.
        return "INSERT OR ABORT INTO `payment_valuation_revisions` (`walletRootId`,`valuationId`,`revision`,`revisionSha256`,`eventId`,`quoteCurrency`,`unitPriceCoefficient`,`unitPriceScale`,`source`,`method`,`sourceReference`,`evidenceSha256`,`originalValue`,`priceTimestampMillis`,`capturedAtMillis`,`timeZoneOffsetMinutes`,`previousRevisionSha256`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PaymentValuationRevisionEntity entity) {
        // Indexes follow the column list exactly: revision sits at 3, the price coefficient text
        // and its integer scale at 7 and 8, and the three timestamps or offsets at 14 to 16.
        statement.bindString(1, entity.getWalletRootId());
        statement.bindString(2, entity.getValuationId());
        statement.bindLong(3, entity.getRevision());
        statement.bindString(4, entity.getRevisionSha256());
        statement.bindString(5, entity.getEventId());
        statement.bindString(6, entity.getQuoteCurrency());
        statement.bindString(7, entity.getUnitPriceCoefficient());
        statement.bindLong(8, entity.getUnitPriceScale());
        statement.bindString(9, entity.getSource());
        statement.bindString(10, entity.getMethod());
        // sourceReference may be null. In that case bindNull stores SQL NULL at index 11 instead
        // of passing a null string to bindString. The readers test the column with isNull and map
        // it back to null.
        if (entity.getSourceReference() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getSourceReference());
        }
        statement.bindString(12, entity.getEvidenceSha256());
        statement.bindString(13, entity.getOriginalValue());
        statement.bindLong(14, entity.getPriceTimestampMillis());
        statement.bindLong(15, entity.getCapturedAtMillis());
        statement.bindLong(16, entity.getTimeZoneOffsetMinutes());
        // previousRevisionSha256 gets the same null handling at index 17. A revision saved without
        // this hash is read back with a null previousRevisionSha256, because every revision reader
        // checks isNull on the column first.
        if (entity.getPreviousRevisionSha256() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getPreviousRevisionSha256());
        }
      }
    };
    this.__insertionAdapterOfPaymentAcquisitionLotEntity = new EntityInsertionAdapter<PaymentAcquisitionLotEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Eleven columns for a lot: its event, quote currency, the valuation and revision hash it
        // was priced from, the unit price as a coefficient and scale, the original and remaining
        // amounts, and its acquisition time.
        return "INSERT OR ABORT INTO `payment_acquisition_lots` (`walletRootId`,`lotId`,`eventId`,`quoteCurrency`,`valuationId`,`valuationRevisionSha256`,`unitPriceCoefficient`,`unitPriceScale`,`amountSompi`,`remainingSompi`,`acquiredAtMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PaymentAcquisitionLotEntity entity) {
        // The insert takes amountSompi and remainingSompi from the entity exactly as given. After
        // that, this class only updates remainingSompi through compareAndSetLotRemaining, and the
        // available-lot queries read only rows whose remainingSompi is above zero.
        statement.bindString(1, entity.getWalletRootId());
        statement.bindString(2, entity.getLotId());
        statement.bindString(3, entity.getEventId());
        statement.bindString(4, entity.getQuoteCurrency());
        statement.bindString(5, entity.getValuationId());
        statement.bindString(6, entity.getValuationRevisionSha256());
        statement.bindString(7, entity.getUnitPriceCoefficient());
        statement.bindLong(8, entity.getUnitPriceScale());
        statement.bindLong(9, entity.getAmountSompi());
        statement.bindLong(10, entity.getRemainingSompi());
        statement.bindLong(11, entity.getAcquiredAtMillis());
      }
    };
    this.__insertionAdapterOfPaymentLotAllocationPlanEntity = new EntityInsertionAdapter<PaymentLotAllocationPlanEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Ten columns for a plan. The total acquisition cost is stored like the unit prices, as a
        // text coefficient at index 7 with a separate integer scale at index 8.
        return "INSERT OR ABORT INTO `payment_lot_allocation_plans` (`walletRootId`,`planId`,`disposalEventId`,`quoteCurrency`,`method`,`outputScale`,`totalAcquisitionCostCoefficient`,`totalAcquisitionCostScale`,`createdAtMillis`,`applicationSequence`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PaymentLotAllocationPlanEntity entity) {
        // applicationSequence is bound last, at index 10. plansFirstPage, plansAfter and
        // allPlansForIntegrity order by it, and maximumApplicationSequence returns its largest
        // value under a root.
        statement.bindString(1, entity.getWalletRootId());
        statement.bindString(2, entity.getPlanId());
        statement.bindString(3, entity.getDisposalEventId());
        statement.bindString(4, entity.getQuoteCurrency());
        statement.bindString(5, entity.getMethod());
        statement.bindLong(6, entity.getOutputScale());
        statement.bindString(7, entity.getTotalAcquisitionCostCoefficient());
        statement.bindLong(8, entity.getTotalAcquisitionCostScale());
        statement.bindLong(9, entity.getCreatedAtMillis());
        statement.bindLong(10, entity.getApplicationSequence());
      }
    };
    this.__insertionAdapterOfPaymentLotAllocationEntity = new EntityInsertionAdapter<PaymentLotAllocationEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Nine columns for one allocation line of a plan. position is the within-plan order key
        // that allocationsForPlan and allocationsForPlans sort by.
        return "INSERT OR ABORT INTO `payment_lot_allocations` (`walletRootId`,`planId`,`position`,`lotId`,`amountSompi`,`acquisitionCostCoefficient`,`acquisitionCostScale`,`remainingBeforeSompi`,`remainingAfterSompi`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PaymentLotAllocationEntity entity) {
        // Binds walletRootId and planId at 1 and 2 and position at 3. The lot's remaining amounts
        // before and after the allocation are stored as plain longs at 8 and 9; nothing in this
        // adapter checks them against the lots table.
        statement.bindString(1, entity.getWalletRootId());
        statement.bindString(2, entity.getPlanId());
        statement.bindLong(3, entity.getPosition());
        statement.bindString(4, entity.getLotId());
        statement.bindLong(5, entity.getAmountSompi());
        statement.bindString(6, entity.getAcquisitionCostCoefficient());
        statement.bindLong(7, entity.getAcquisitionCostScale());
        statement.bindLong(8, entity.getRemainingBeforeSompi());
        statement.bindLong(9, entity.getRemainingAfterSompi());
      }
    };
    this.__preparedStmtOfCompareAndSetLatestRevision = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Writes the new revision number and hash only where the row's current pair equals the
        // expected pair. The two SET placeholders come first and the four WHERE placeholders
        // follow, and compareAndSetLatestRevision binds its arguments in that same order. Example:
        // the row holds (3, h3); a call expecting (3, h3) with new (4, h4) changes one row, and a
        // second call that still expects (3, h3) then changes none.
        final String _query = "\n"
                + "        UPDATE payment_valuations\n"
                + "        SET latestRevision = ?,\n"
                + "            latestRevisionSha256 = ?\n"
                + "        WHERE walletRootId = ?\n"
                + "          AND valuationId = ?\n"
                + "          AND latestRevision = ?\n"
                + "          AND latestRevisionSha256 = ?\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfCompareAndSetLotRemaining = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Replaces remainingSompi only when it still equals the value the caller read. Placeholder
        // 1 is the new amount, and placeholders 2 to 4 are the root, the lot and the expected old
        // amount. A concurrent change to the amount makes the WHERE clause miss, and the update
        // then reports zero rows.
        final String _query = "\n"
                + "        UPDATE payment_acquisition_lots\n"
                + "        SET remainingSompi = ?\n"
                + "        WHERE walletRootId = ?\n"
                + "          AND lotId = ?\n"
                + "          AND remainingSompi = ?\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfDeletePlansForRoot = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes every plan under one root. The statement touches only
        // payment_lot_allocation_plans, so its row count covers plan rows alone.
        final String _query = "DELETE FROM payment_lot_allocation_plans WHERE walletRootId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteValuationsForRoot = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes every valuation under one root, again from payment_valuations only. Revisions
        // and lots are not part of this statement or of the count it returns.
        final String _query = "DELETE FROM payment_valuations WHERE walletRootId = ?";
        return _query;
      }
    };
  }

  // Inserts a single valuation in its own transaction and resolves to Unit. If the row conflicts,
  // OR ABORT throws, the transaction is not marked successful, and the exception reaches the
  // suspended caller with nothing written.
  @Override
  public Object insertValuation(final PaymentValuationEntity valuation,
      final Continuation<? super Unit> $completion) {
    // The true flag asks CoroutinesRoom.execute to run this Callable as a transactional write, off
    // the caller's thread. The Callable itself opens the transaction explicitly around the insert.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // endTransaction sits in finally, so it runs on both success and failure. It commits only
        // when setTransactionSuccessful has been reached, which here happens only after the insert
        // returns without throwing.
        __db.beginTransaction();
        try {
          __insertionAdapterOfPaymentValuationEntity.insert(valuation);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Inserts the whole list inside one transaction. If any row aborts, the exception skips
  // setTransactionSuccessful and no row from the list persists. An empty list inserts nothing and
  // still commits the empty transaction.
  @Override
  public Object insertBackupValuations(final List<PaymentValuationEntity> valuations,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfPaymentValuationEntity.insert(valuations);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Inserts a single revision in its own transaction. Only the insert runs here; moving the
  // valuation's latest-revision pointer to this revision is done separately through
  // compareAndSetLatestRevision.
  @Override
  public Object insertRevision(final PaymentValuationRevisionEntity revision,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfPaymentValuationRevisionEntity.insert(revision);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Bulk revision insert under one transaction, so the list is written completely or not at all.
  // Rows are inserted in list order, and an exception on any row rolls back all rows already
  // inserted in this call.
  @Override
  public Object insertBackupRevisions(final List<PaymentValuationRevisionEntity> revisions,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfPaymentValuationRevisionEntity.insert(revisions);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Inserts a single lot inside its own transaction and resolves to Unit. A conflicting row raises
  // an exception and leaves the table as it was before the call.
  @Override
  public Object insertLot(final PaymentAcquisitionLotEntity lot,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfPaymentAcquisitionLotEntity.insert(lot);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Bulk lot insert with all-or-nothing behaviour: the transaction is marked successful only after
  // the adapter has inserted every element. An empty list commits with no change.
  @Override
  public Object insertBackupLots(final List<PaymentAcquisitionLotEntity> lots,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfPaymentAcquisitionLotEntity.insert(lots);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Inserts a single plan row in its own transaction. Its allocation lines are written separately
  // by insertAllocations, so the plan and its allocations are not committed together by this
  // method.
  @Override
  public Object insertPlan(final PaymentLotAllocationPlanEntity plan,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfPaymentLotAllocationPlanEntity.insert(plan);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Bulk plan insert inside one transaction. A conflict on any plan rolls back every plan in the
  // list, which keeps a partial batch from staying in the table.
  @Override
  public Object insertBackupPlans(final List<PaymentLotAllocationPlanEntity> plans,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfPaymentLotAllocationPlanEntity.insert(plans);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Inserts all allocation lines for one or more plans in a single transaction. It is the only
  // allocation writer in this class, and a failure on any line leaves none of the list stored.
  @Override
  public Object insertAllocations(final List<PaymentLotAllocationEntity> allocations,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfPaymentLotAllocationEntity.insert(allocations);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Moves a valuation's latest-revision pointer only if it still equals the expected pair. The
  // Integer result is the number of rows changed: 0 means the row no longer held the expected
  // revision and hash, or does not exist under this root; 1 means the pointer moved. Example:
  // expected (2, a), new (3, b) against a row holding (2, a) gives 1 and leaves the row at (3, b).
  @Override
  public Object compareAndSetLatestRevision(final String walletRootId, final String valuationId,
      final int expectedRevision, final String expectedRevisionSha256, final int newRevision,
      final String newRevisionSha256, final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        // acquire hands out the shared compiled statement. Every path must pass it back through
        // release, which is why release sits in the outer finally.
        final SupportSQLiteStatement _stmt = __preparedStmtOfCompareAndSetLatestRevision.acquire();
        int _argIndex = 1;
        // The bind order mirrors the SQL: the new values for SET come first at 1 and 2, then root
        // and valuation id at 3 and 4, then the expected revision and hash at 5 and 6. Swapping
        // the SET and WHERE arguments would compare against the new pair and write the old one.
        _stmt.bindLong(_argIndex, newRevision);
        _argIndex = 2;
        _stmt.bindString(_argIndex, newRevisionSha256);
        _argIndex = 3;
        _stmt.bindString(_argIndex, walletRootId);
        _argIndex = 4;
        _stmt.bindString(_argIndex, valuationId);
        _argIndex = 5;
        _stmt.bindLong(_argIndex, expectedRevision);
        _argIndex = 6;
        _stmt.bindString(_argIndex, expectedRevisionSha256);
        // Binding happens before the transaction begins, so the transaction wraps only the single
        // UPDATE. The outer try makes sure release runs even if beginTransaction or the update
        // throws.
        try {
          __db.beginTransaction();
          try {
            // executeUpdateDelete returns the number of rows the UPDATE changed. Checking that
            // count is the only way a caller learns whether its expected state matched.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Returns the statement to the shared slot so the next call to this method can reuse it
          // instead of compiling a new one.
          __preparedStmtOfCompareAndSetLatestRevision.release(_stmt);
        }
      }
    }, $completion);
  }

  // Changes a lot's remaining amount only if it still equals remainingBeforeSompi, and resolves to
  // the changed-row count. Example: the lot holds 500; a call with before 500 and after 200
  // returns 1 and stores 200. A second call that also passes before 500 now returns 0, because the
  // lot holds 200.
  @Override
  public Object compareAndSetLotRemaining(final String walletRootId, final String lotId,
      final long remainingBeforeSompi, final long remainingAfterSompi,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfCompareAndSetLotRemaining.acquire();
        int _argIndex = 1;
        // The new amount binds first because it fills the SET placeholder. Root, lot id and the
        // expected old amount follow, in the WHERE clause's order.
        _stmt.bindLong(_argIndex, remainingAfterSompi);
        _argIndex = 2;
        _stmt.bindString(_argIndex, walletRootId);
        _argIndex = 3;
        _stmt.bindString(_argIndex, lotId);
        _argIndex = 4;
        _stmt.bindLong(_argIndex, remainingBeforeSompi);
        try {
          __db.beginTransaction();
          try {
            // The single UPDATE runs in its own transaction. Its changed-row count comes back to
            // the caller unchanged.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfCompareAndSetLotRemaining.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes every plan row under the root in one transaction and resolves to the number of rows
  // removed, which is 0 when the root has no plans.
  @Override
  public Object deletePlansForRoot(final String walletRootId,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        // Uses the same acquire, bind, transaction and release sequence as the compare-and-set
        // methods, with walletRootId as the only argument.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeletePlansForRoot.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, walletRootId);
        try {
          __db.beginTransaction();
          try {
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeletePlansForRoot.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes every valuation row under the root in one transaction and returns how many were
  // removed. Revision rows for those valuations live in another table and this statement leaves
  // them in place.
  @Override
  public Object deleteValuationsForRoot(final String walletRootId,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        // The shared DELETE is acquired and bound with the root before the transaction opens. It
        // is released in the outer finally, whether the delete succeeds or throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteValuationsForRoot.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, walletRootId);
        try {
          __db.beginTransaction();
          try {
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteValuationsForRoot.release(_stmt);
        }
      }
    }, $completion);
  }

  // Fetches the valuation with the given root and id, or null when no row matches. The query is
  // built and bound on the calling side, and execute then runs the cursor work with the
  // cancellation signal created below.
  @Override
  public Object valuation(final String walletRootId, final String valuationId,
      final Continuation<? super PaymentValuationEntity> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM payment_valuations\n"
            + "        WHERE walletRootId = ? AND valuationId = ?\n"
            + "        LIMIT 1\n"
            + "        ";
    // Acquires a pooled query object sized for two arguments. It must be released once the cursor
    // is done, which the finally block below does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindString(_argIndex, valuationId);
    // The signal lets execute cancel the running query when the caller's coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false flag runs this read outside a transaction, so each lookup sees whatever is
    // committed at the moment it runs.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<PaymentValuationEntity>() {
      @Override
      @Nullable
      public PaymentValuationEntity call() throws Exception {
        // The cursor is read in place rather than copied, and it is closed in finally before the
        // pooled query is released.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are located by name rather than by position, so the mapping does not depend on
          // the column order that SELECT * returns. A missing column makes getColumnIndexOrThrow
          // throw before any row is read.
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfValuationId = CursorUtil.getColumnIndexOrThrow(_cursor, "valuationId");
          final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
          final int _cursorIndexOfQuoteCurrency = CursorUtil.getColumnIndexOrThrow(_cursor, "quoteCurrency");
          final int _cursorIndexOfLatestRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "latestRevision");
          final int _cursorIndexOfLatestRevisionSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "latestRevisionSha256");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final PaymentValuationEntity _result;
          // Only the first row is read. When moveToFirst fails because no row matches, the method
          // resolves to null, which is why the Callable is marked Nullable.
          if (_cursor.moveToFirst()) {
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpValuationId;
            _tmpValuationId = _cursor.getString(_cursorIndexOfValuationId);
            final String _tmpEventId;
            _tmpEventId = _cursor.getString(_cursorIndexOfEventId);
            final String _tmpQuoteCurrency;
            _tmpQuoteCurrency = _cursor.getString(_cursorIndexOfQuoteCurrency);
            final int _tmpLatestRevision;
            _tmpLatestRevision = _cursor.getInt(_cursorIndexOfLatestRevision);
            final String _tmpLatestRevisionSha256;
            _tmpLatestRevisionSha256 = _cursor.getString(_cursorIndexOfLatestRevisionSha256);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            _result = new PaymentValuationEntity(_tmpWalletRootId,_tmpValuationId,_tmpEventId,_tmpQuoteCurrency,_tmpLatestRevision,_tmpLatestRevisionSha256,_tmpCreatedAtMillis);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Closes the cursor first and then returns the query object to its pool. Both steps sit
          // in finally, so they also run if a column lookup throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Finds a valuation by root, event and quote currency rather than by valuation id. LIMIT 1 with
  // no ORDER BY returns at most one row, and the query itself sets no order among several matches.
  @Override
  public Object valuationForEvent(final String walletRootId, final String eventId,
      final String quoteCurrency,
      final Continuation<? super PaymentValuationEntity> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM payment_valuations\n"
            + "        WHERE walletRootId = ?\n"
            + "          AND eventId = ?\n"
            + "          AND quoteCurrency = ?\n"
            + "        LIMIT 1\n"
            + "        ";
    // Three arguments, bound in WHERE order: root, event id, then quote currency.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindString(_argIndex, eventId);
    _argIndex = 3;
    _statement.bindString(_argIndex, quoteCurrency);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<PaymentValuationEntity>() {
      @Override
      @Nullable
      public PaymentValuationEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfValuationId = CursorUtil.getColumnIndexOrThrow(_cursor, "valuationId");
          final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
          final int _cursorIndexOfQuoteCurrency = CursorUtil.getColumnIndexOrThrow(_cursor, "quoteCurrency");
          final int _cursorIndexOfLatestRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "latestRevision");
          final int _cursorIndexOfLatestRevisionSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "latestRevisionSha256");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final PaymentValuationEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpValuationId;
            _tmpValuationId = _cursor.getString(_cursorIndexOfValuationId);
            final String _tmpEventId;
            _tmpEventId = _cursor.getString(_cursorIndexOfEventId);
            final String _tmpQuoteCurrency;
            _tmpQuoteCurrency = _cursor.getString(_cursorIndexOfQuoteCurrency);
            final int _tmpLatestRevision;
            _tmpLatestRevision = _cursor.getInt(_cursorIndexOfLatestRevision);
            final String _tmpLatestRevisionSha256;
            _tmpLatestRevisionSha256 = _cursor.getString(_cursorIndexOfLatestRevisionSha256);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            _result = new PaymentValuationEntity(_tmpWalletRootId,_tmpValuationId,_tmpEventId,_tmpQuoteCurrency,_tmpLatestRevision,_tmpLatestRevisionSha256,_tmpCreatedAtMillis);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns the first page of valuations for one event, sorted by quote currency and then
  // valuation id. valuationsForEventAfter continues from the last row's (quoteCurrency,
  // valuationId) pair. Example: with limit 2 and rows USD/v1, USD/v2 and XAU/v1, this page holds
  // USD/v1 and USD/v2.
  @Override
  public Object valuationsForEventFirstPage(final String walletRootId, final String eventId,
      final int limit, final Continuation<? super List<PaymentValuationEntity>> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM payment_valuations\n"
            + "        WHERE walletRootId = ? AND eventId = ?\n"
            + "        ORDER BY quoteCurrency ASC, valuationId ASC\n"
            + "        LIMIT ?\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindString(_argIndex, eventId);
    _argIndex = 3;
    // limit is bound as a long. A limit of 0 gives an empty list, and SQLite treats a negative
    // LIMIT as no upper bound, which returns every matching row.
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PaymentValuationEntity>>() {
      @Override
      @NonNull
      public List<PaymentValuationEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfValuationId = CursorUtil.getColumnIndexOrThrow(_cursor, "valuationId");
          final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
          final int _cursorIndexOfQuoteCurrency = CursorUtil.getColumnIndexOrThrow(_cursor, "quoteCurrency");
          final int _cursorIndexOfLatestRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "latestRevision");
          final int _cursorIndexOfLatestRevisionSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "latestRevisionSha256");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          // Sizes the list from the cursor's row count before iterating, and each moveToNext adds
          // one mapped entity in query order.
          final List<PaymentValuationEntity> _result = new ArrayList<PaymentValuationEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PaymentValuationEntity _item;
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpValuationId;
            _tmpValuationId = _cursor.getString(_cursorIndexOfValuationId);
            final String _tmpEventId;
            _tmpEventId = _cursor.getString(_cursorIndexOfEventId);
            final String _tmpQuoteCurrency;
            _tmpQuoteCurrency = _cursor.getString(_cursorIndexOfQuoteCurrency);
            final int _tmpLatestRevision;
            _tmpLatestRevision = _cursor.getInt(_cursorIndexOfLatestRevision);
            final String _tmpLatestRevisionSha256;
            _tmpLatestRevisionSha256 = _cursor.getString(_cursorIndexOfLatestRevisionSha256);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            _item = new PaymentValuationEntity(_tmpWalletRootId,_tmpValuationId,_tmpEventId,_tmpQuoteCurrency,_tmpLatestRevision,_tmpLatestRevisionSha256,_tmpCreatedAtMillis);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Resumes paging strictly after a known (quoteCurrency, valuationId) pair. The row-value
  // comparison keeps rows whose currency sorts higher, or whose currency is equal and whose id
  // sorts higher. Continuing the example, after (USD, v2) the next page starts at XAU/v1, and
  // USD/v2 itself is excluded because the comparison is strict.
  @Override
  public Object valuationsForEventAfter(final String walletRootId, final String eventId,
      final String afterQuoteCurrency, final String afterValuationId, final int limit,
      final Continuation<? super List<PaymentValuationEntity>> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM payment_valuations\n"
            + "        WHERE walletRootId = ?\n"
            + "          AND eventId = ?\n"
            + "          AND (quoteCurrency, valuationId) > (?, ?)\n"
            + "        ORDER BY quoteCurrency ASC, valuationId ASC\n"
            + "        LIMIT ?\n"
            + "        ";
    // Five arguments: root and event for the filter, the two cursor values for the row-value
    // comparison, and the page size. Their bind order must match the placeholders from left to
    // right.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindString(_argIndex, eventId);
    _argIndex = 3;
    _statement.bindString(_argIndex, afterQuoteCurrency);
    _argIndex = 4;
    _statement.bindString(_argIndex, afterValuationId);
    _argIndex = 5;
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PaymentValuationEntity>>() {
      @Override
      @NonNull
      public List<PaymentValuationEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfValuationId = CursorUtil.getColumnIndexOrThrow(_cursor, "valuationId");
          final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
          final int _cursorIndexOfQuoteCurrency = CursorUtil.getColumnIndexOrThrow(_cursor, "quoteCurrency");
          final int _cursorIndexOfLatestRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "latestRevision");
          final int _cursorIndexOfLatestRevisionSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "latestRevisionSha256");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final List<PaymentValuationEntity> _result = new ArrayList<PaymentValuationEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PaymentValuationEntity _item;
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpValuationId;
            _tmpValuationId = _cursor.getString(_cursorIndexOfValuationId);
            final String _tmpEventId;
            _tmpEventId = _cursor.getString(_cursorIndexOfEventId);
            final String _tmpQuoteCurrency;
            _tmpQuoteCurrency = _cursor.getString(_cursorIndexOfQuoteCurrency);
            final int _tmpLatestRevision;
            _tmpLatestRevision = _cursor.getInt(_cursorIndexOfLatestRevision);
            final String _tmpLatestRevisionSha256;
            _tmpLatestRevisionSha256 = _cursor.getString(_cursorIndexOfLatestRevisionSha256);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            _item = new PaymentValuationEntity(_tmpWalletRootId,_tmpValuationId,_tmpEventId,_tmpQuoteCurrency,_tmpLatestRevision,_tmpLatestRevisionSha256,_tmpCreatedAtMillis);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Loads valuations for a list of events in one quote currency, ordered by event and then
  // valuation id. The SQL is assembled at call time because the number of IN placeholders depends
  // on the list's size.
  @Override
  public Object valuationsForEvents(final String walletRootId, final List<String> eventIds,
      final String quoteCurrency,
      final Continuation<? super List<PaymentValuationEntity>> $completion) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("\n");
    _stringBuilder.append("        SELECT * FROM payment_valuations");
    _stringBuilder.append("\n");
    _stringBuilder.append("        WHERE walletRootId = ");
    _stringBuilder.append("?");
    _stringBuilder.append("\n");
    _stringBuilder.append("          AND eventId IN (");
    // Each event id adds one "?" to the IN list. An empty list appends no placeholders, so the
    // text reads IN (). Every id also counts toward SQLite's limit on bound parameters.
    final int _inputSize = eventIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    _stringBuilder.append("\n");
    _stringBuilder.append("          AND quoteCurrency = ");
    _stringBuilder.append("?");
    _stringBuilder.append("\n");
    _stringBuilder.append("        ORDER BY eventId ASC, valuationId ASC");
    _stringBuilder.append("\n");
    _stringBuilder.append("        ");
    final String _sql = _stringBuilder.toString();
    // Total arguments are the root, the n event ids and the currency. Example: three ids give 1 +
    // 3 + 1 = 5, with the root at 1, the ids at 2 to 4 and the currency at 5.
    final int _argCount = 1 + _inputSize + 1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    // Binds each id in list order, starting right after the root. Duplicate ids are bound twice,
    // but IN still matches each row only once.
    for (String _item : eventIds) {
      _statement.bindString(_argIndex, _item);
      _argIndex++;
    }
    // Recomputes the currency's index from the list size instead of relying on where the loop
    // stopped; both give the same value, 1 + n + 1.
    _argIndex = 1 + _inputSize + 1;
    _statement.bindString(_argIndex, quoteCurrency);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PaymentValuationEntity>>() {
      @Override
      @NonNull
      public List<PaymentValuationEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfValuationId = CursorUtil.getColumnIndexOrThrow(_cursor, "valuationId");
          final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
          final int _cursorIndexOfQuoteCurrency = CursorUtil.getColumnIndexOrThrow(_cursor, "quoteCurrency");
          final int _cursorIndexOfLatestRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "latestRevision");
          final int _cursorIndexOfLatestRevisionSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "latestRevisionSha256");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final List<PaymentValuationEntity> _result = new ArrayList<PaymentValuationEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PaymentValuationEntity _item_1;
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpValuationId;
            _tmpValuationId = _cursor.getString(_cursorIndexOfValuationId);
            final String _tmpEventId;
            _tmpEventId = _cursor.getString(_cursorIndexOfEventId);
            final String _tmpQuoteCurrency;
            _tmpQuoteCurrency = _cursor.getString(_cursorIndexOfQuoteCurrency);
            final int _tmpLatestRevision;
            _tmpLatestRevision = _cursor.getInt(_cursorIndexOfLatestRevision);
            final String _tmpLatestRevisionSha256;
            _tmpLatestRevisionSha256 = _cursor.getString(_cursorIndexOfLatestRevisionSha256);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            _item_1 = new PaymentValuationEntity(_tmpWalletRootId,_tmpValuationId,_tmpEventId,_tmpQuoteCurrency,_tmpLatestRevision,_tmpLatestRevisionSha256,_tmpCreatedAtMillis);
            _result.add(_item_1);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns all revisions of the listed valuations under one root, grouped by valuation id and
  // ascending by revision number within each group, so a caller can walk each revision chain in
  // order.
  @Override
  public Object revisionsForValuations(final String walletRootId, final List<String> valuationIds,
      final Continuation<? super List<PaymentValuationRevisionEntity>> $completion) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("\n");
    _stringBuilder.append("        SELECT * FROM payment_valuation_revisions");
    _stringBuilder.append("\n");
    _stringBuilder.append("        WHERE walletRootId = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND valuationId IN (");
    final int _inputSize = valuationIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    _stringBuilder.append("\n");
    _stringBuilder.append("        ORDER BY valuationId ASC, revision ASC");
    _stringBuilder.append("\n");
    _stringBuilder.append("        ");
    final String _sql = _stringBuilder.toString();
    // Argument count is one root plus one per valuation id. There is no trailing argument, so the
    // ids fill indexes 2 to n + 1.
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    for (String _item : valuationIds) {
      _statement.bindString(_argIndex, _item);
      _argIndex++;
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PaymentValuationRevisionEntity>>() {
      @Override
      @NonNull
      public List<PaymentValuationRevisionEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfValuationId = CursorUtil.getColumnIndexOrThrow(_cursor, "valuationId");
          final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
          final int _cursorIndexOfRevisionSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "revisionSha256");
          final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
          final int _cursorIndexOfQuoteCurrency = CursorUtil.getColumnIndexOrThrow(_cursor, "quoteCurrency");
          final int _cursorIndexOfUnitPriceCoefficient = CursorUtil.getColumnIndexOrThrow(_cursor, "unitPriceCoefficient");
          final int _cursorIndexOfUnitPriceScale = CursorUtil.getColumnIndexOrThrow(_cursor, "unitPriceScale");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final int _cursorIndexOfMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "method");
          final int _cursorIndexOfSourceReference = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceReference");
          final int _cursorIndexOfEvidenceSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "evidenceSha256");
          final int _cursorIndexOfOriginalValue = CursorUtil.getColumnIndexOrThrow(_cursor, "originalValue");
          final int _cursorIndexOfPriceTimestampMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "priceTimestampMillis");
          final int _cursorIndexOfCapturedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "capturedAtMillis");
          final int _cursorIndexOfTimeZoneOffsetMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "timeZoneOffsetMinutes");
          final int _cursorIndexOfPreviousRevisionSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "previousRevisionSha256");
          // Each revision row is rebuilt with all seventeen fields, in the constructor's order,
          // which matches the insert column order.
          final List<PaymentValuationRevisionEntity> _result = new ArrayList<PaymentValuationRevisionEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PaymentValuationRevisionEntity _item_1;
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpValuationId;
            _tmpValuationId = _cursor.getString(_cursorIndexOfValuationId);
            final int _tmpRevision;
            _tmpRevision = _cursor.getInt(_cursorIndexOfRevision);
            final String _tmpRevisionSha256;
            _tmpRevisionSha256 = _cursor.getString(_cursorIndexOfRevisionSha256);
            final String _tmpEventId;
            _tmpEventId = _cursor.getString(_cursorIndexOfEventId);
            final String _tmpQuoteCurrency;
            _tmpQuoteCurrency = _cursor.getString(_cursorIndexOfQuoteCurrency);
            final String _tmpUnitPriceCoefficient;
            _tmpUnitPriceCoefficient = _cursor.getString(_cursorIndexOfUnitPriceCoefficient);
            final int _tmpUnitPriceScale;
            _tmpUnitPriceScale = _cursor.getInt(_cursorIndexOfUnitPriceScale);
            final String _tmpSource;
            _tmpSource = _cursor.getString(_cursorIndexOfSource);
            final String _tmpMethod;
            _tmpMethod = _cursor.getString(_cursorIndexOfMethod);
            final String _tmpSourceReference;
            // sourceReference is NULL-able, so it is tested before reading. Without the isNull
            // check, the read would depend on how the cursor converts NULL.
            if (_cursor.isNull(_cursorIndexOfSourceReference)) {
              _tmpSourceReference = null;
            } else {
              _tmpSourceReference = _cursor.getString(_cursorIndexOfSourceReference);
            }
            final String _tmpEvidenceSha256;
            _tmpEvidenceSha256 = _cursor.getString(_cursorIndexOfEvidenceSha256);
            final String _tmpOriginalValue;
            _tmpOriginalValue = _cursor.getString(_cursorIndexOfOriginalValue);
            final long _tmpPriceTimestampMillis;
            _tmpPriceTimestampMillis = _cursor.getLong(_cursorIndexOfPriceTimestampMillis);
            final long _tmpCapturedAtMillis;
            _tmpCapturedAtMillis = _cursor.getLong(_cursorIndexOfCapturedAtMillis);
            final int _tmpTimeZoneOffsetMinutes;
            _tmpTimeZoneOffsetMinutes = _cursor.getInt(_cursorIndexOfTimeZoneOffsetMinutes);
            final String _tmpPreviousRevisionSha256;
            // A revision with no stored predecessor hash comes back with null here, the same way
            // it was written with bindNull.
            if (_cursor.isNull(_cursorIndexOfPreviousRevisionSha256)) {
              _tmpPreviousRevisionSha256 = null;
            } else {
              _tmpPreviousRevisionSha256 = _cursor.getString(_cursorIndexOfPreviousRevisionSha256);
            }
            _item_1 = new PaymentValuationRevisionEntity(_tmpWalletRootId,_tmpValuationId,_tmpRevision,_tmpRevisionSha256,_tmpEventId,_tmpQuoteCurrency,_tmpUnitPriceCoefficient,_tmpUnitPriceScale,_tmpSource,_tmpMethod,_tmpSourceReference,_tmpEvidenceSha256,_tmpOriginalValue,_tmpPriceTimestampMillis,_tmpCapturedAtMillis,_tmpTimeZoneOffsetMinutes,_tmpPreviousRevisionSha256);
            _result.add(_item_1);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Fetches one revision by root, valuation id and revision number, or null when that revision
  // number does not exist under the root.
  @Override
  public Object revision(final String walletRootId, final String valuationId, final int revision,
      final Continuation<? super PaymentValuationRevisionEntity> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM payment_valuation_revisions\n"
            + "        WHERE walletRootId = ?\n"
            + "          AND valuationId = ?\n"
            + "          AND revision = ?\n"
            + "        LIMIT 1\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindString(_argIndex, valuationId);
    _argIndex = 3;
    // The int revision is bound as a long; SQLite compares it numerically with the stored integer.
    _statement.bindLong(_argIndex, revision);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<PaymentValuationRevisionEntity>() {
      @Override
      @Nullable
      public PaymentValuationRevisionEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfValuationId = CursorUtil.getColumnIndexOrThrow(_cursor, "valuationId");
          final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
          final int _cursorIndexOfRevisionSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "revisionSha256");
          final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
          final int _cursorIndexOfQuoteCurrency = CursorUtil.getColumnIndexOrThrow(_cursor, "quoteCurrency");
          final int _cursorIndexOfUnitPriceCoefficient = CursorUtil.getColumnIndexOrThrow(_cursor, "unitPriceCoefficient");
          final int _cursorIndexOfUnitPriceScale = CursorUtil.getColumnIndexOrThrow(_cursor, "unitPriceScale");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final int _cursorIndexOfMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "method");
          final int _cursorIndexOfSourceReference = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceReference");
          final int _cursorIndexOfEvidenceSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "evidenceSha256");
          final int _cursorIndexOfOriginalValue = CursorUtil.getColumnIndexOrThrow(_cursor, "originalValue");
          final int _cursorIndexOfPriceTimestampMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "priceTimestampMillis");
          final int _cursorIndexOfCapturedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "capturedAtMillis");
          final int _cursorIndexOfTimeZoneOffsetMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "timeZoneOffsetMinutes");
          final int _cursorIndexOfPreviousRevisionSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "previousRevisionSha256");
          final PaymentValuationRevisionEntity _result;
          // moveToFirst failing means there is no such revision, and the Nullable result becomes
          // null instead of throwing.
          if (_cursor.moveToFirst()) {
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpValuationId;
            _tmpValuationId = _cursor.getString(_cursorIndexOfValuationId);
            final int _tmpRevision;
            _tmpRevision = _cursor.getInt(_cursorIndexOfRevision);
            final String _tmpRevisionSha256;
            _tmpRevisionSha256 = _cursor.getString(_cursorIndexOfRevisionSha256);
            final String _tmpEventId;
            _tmpEventId = _cursor.getString(_cursorIndexOfEventId);
            final String _tmpQuoteCurrency;
            _tmpQuoteCurrency = _cursor.getString(_cursorIndexOfQuoteCurrency);
            final String _tmpUnitPriceCoefficient;
            _tmpUnitPriceCoefficient = _cursor.getString(_cursorIndexOfUnitPriceCoefficient);
            final int _tmpUnitPriceScale;
            _tmpUnitPriceScale = _cursor.getInt(_cursorIndexOfUnitPriceScale);
            final String _tmpSource;
            _tmpSource = _cursor.getString(_cursorIndexOfSource);
            final String _tmpMethod;
            _tmpMethod = _cursor.getString(_cursorIndexOfMethod);
            final String _tmpSourceReference;
            if (_cursor.isNull(_cursorIndexOfSourceReference)) {
              _tmpSourceReference = null;
            } else {
              _tmpSourceReference = _cursor.getString(_cursorIndexOfSourceReference);
            }
            final String _tmpEvidenceSha256;
            _tmpEvidenceSha256 = _cursor.getString(_cursorIndexOfEvidenceSha256);
            final String _tmpOriginalValue;
            _tmpOriginalValue = _cursor.getString(_cursorIndexOfOriginalValue);
            final long _tmpPriceTimestampMillis;
            _tmpPriceTimestampMillis = _cursor.getLong(_cursorIndexOfPriceTimestampMillis);
            final long _tmpCapturedAtMillis;
            _tmpCapturedAtMillis = _cursor.getLong(_cursorIndexOfCapturedAtMillis);
            final int _tmpTimeZoneOffsetMinutes;
            _tmpTimeZoneOffsetMinutes = _cursor.getInt(_cursorIndexOfTimeZoneOffsetMinutes);
            final String _tmpPreviousRevisionSha256;
            if (_cursor.isNull(_cursorIndexOfPreviousRevisionSha256)) {
              _tmpPreviousRevisionSha256 = null;
            } else {
              _tmpPreviousRevisionSha256 = _cursor.getString(_cursorIndexOfPreviousRevisionSha256);
            }
            _result = new PaymentValuationRevisionEntity(_tmpWalletRootId,_tmpValuationId,_tmpRevision,_tmpRevisionSha256,_tmpEventId,_tmpQuoteCurrency,_tmpUnitPriceCoefficient,_tmpUnitPriceScale,_tmpSource,_tmpMethod,_tmpSourceReference,_tmpEvidenceSha256,_tmpOriginalValue,_tmpPriceTimestampMillis,_tmpCapturedAtMillis,_tmpTimeZoneOffsetMinutes,_tmpPreviousRevisionSha256);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns the full revision history of one valuation, ascending by revision, so the first
  // element has the lowest stored revision number. The list is empty when the valuation has no
  // revisions under this root.
  @Override
  public Object revisionsForValuation(final String walletRootId, final String valuationId,
      final Continuation<? super List<PaymentValuationRevisionEntity>> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM payment_valuation_revisions\n"
            + "        WHERE walletRootId = ? AND valuationId = ?\n"
            + "        ORDER BY revision ASC\n"
            + "        ";
    // Two arguments, root and valuation id. There is no LIMIT, so the whole history is read into
    // memory at once.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindString(_argIndex, valuationId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PaymentValuationRevisionEntity>>() {
      @Override
      @NonNull
      public List<PaymentValuationRevisionEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfValuationId = CursorUtil.getColumnIndexOrThrow(_cursor, "valuationId");
          final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
          final int _cursorIndexOfRevisionSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "revisionSha256");
          final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
          final int _cursorIndexOfQuoteCurrency = CursorUtil.getColumnIndexOrThrow(_cursor, "quoteCurrency");
          final int _cursorIndexOfUnitPriceCoefficient = CursorUtil.getColumnIndexOrThrow(_cursor, "unitPriceCoefficient");
          final int _cursorIndexOfUnitPriceScale = CursorUtil.getColumnIndexOrThrow(_cursor, "unitPriceScale");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final int _cursorIndexOfMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "method");
          final int _cursorIndexOfSourceReference = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceReference");
          final int _cursorIndexOfEvidenceSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "evidenceSha256");
          final int _cursorIndexOfOriginalValue = CursorUtil.getColumnIndexOrThrow(_cursor, "originalValue");
          final int _cursorIndexOfPriceTimestampMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "priceTimestampMillis");
          final int _cursorIndexOfCapturedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "capturedAtMillis");
          final int _cursorIndexOfTimeZoneOffsetMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "timeZoneOffsetMinutes");
          final int _cursorIndexOfPreviousRevisionSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "previousRevisionSha256");
          final List<PaymentValuationRevisionEntity> _result = new ArrayList<PaymentValuationRevisionEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PaymentValuationRevisionEntity _item;
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpValuationId;
            _tmpValuationId = _cursor.getString(_cursorIndexOfValuationId);
            final int _tmpRevision;
            _tmpRevision = _cursor.getInt(_cursorIndexOfRevision);
            final String _tmpRevisionSha256;
            _tmpRevisionSha256 = _cursor.getString(_cursorIndexOfRevisionSha256);
            final String _tmpEventId;
            _tmpEventId = _cursor.getString(_cursorIndexOfEventId);
            final String _tmpQuoteCurrency;
            _tmpQuoteCurrency = _cursor.getString(_cursorIndexOfQuoteCurrency);
            final String _tmpUnitPriceCoefficient;
            _tmpUnitPriceCoefficient = _cursor.getString(_cursorIndexOfUnitPriceCoefficient);
            final int _tmpUnitPriceScale;
            _tmpUnitPriceScale = _cursor.getInt(_cursorIndexOfUnitPriceScale);
            final String _tmpSource;
            _tmpSource = _cursor.getString(_cursorIndexOfSource);
            final String _tmpMethod;
            _tmpMethod = _cursor.getString(_cursorIndexOfMethod);
            final String _tmpSourceReference;
            if (_cursor.isNull(_cursorIndexOfSourceReference)) {
              _tmpSourceReference = null;
            } else {
              _tmpSourceReference = _cursor.getString(_cursorIndexOfSourceReference);
            }
            final String _tmpEvidenceSha256;
            _tmpEvidenceSha256 = _cursor.getString(_cursorIndexOfEvidenceSha256);
            final String _tmpOriginalValue;
            _tmpOriginalValue = _cursor.getString(_cursorIndexOfOriginalValue);
            final long _tmpPriceTimestampMillis;
            _tmpPriceTimestampMillis = _cursor.getLong(_cursorIndexOfPriceTimestampMillis);
            final long _tmpCapturedAtMillis;
            _tmpCapturedAtMillis = _cursor.getLong(_cursorIndexOfCapturedAtMillis);
            final int _tmpTimeZoneOffsetMinutes;
            _tmpTimeZoneOffsetMinutes = _cursor.getInt(_cursorIndexOfTimeZoneOffsetMinutes);
            final String _tmpPreviousRevisionSha256;
            if (_cursor.isNull(_cursorIndexOfPreviousRevisionSha256)) {
              _tmpPreviousRevisionSha256 = null;
            } else {
              _tmpPreviousRevisionSha256 = _cursor.getString(_cursorIndexOfPreviousRevisionSha256);
            }
            _item = new PaymentValuationRevisionEntity(_tmpWalletRootId,_tmpValuationId,_tmpRevision,_tmpRevisionSha256,_tmpEventId,_tmpQuoteCurrency,_tmpUnitPriceCoefficient,_tmpUnitPriceScale,_tmpSource,_tmpMethod,_tmpSourceReference,_tmpEvidenceSha256,_tmpOriginalValue,_tmpPriceTimestampMillis,_tmpCapturedAtMillis,_tmpTimeZoneOffsetMinutes,_tmpPreviousRevisionSha256);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Fetches a lot by root and lot id, including its current remainingSompi. That value is the one
  // a caller passes as remainingBeforeSompi to compareAndSetLotRemaining.
  @Override
  public Object lot(final String walletRootId, final String lotId,
      final Continuation<? super PaymentAcquisitionLotEntity> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM payment_acquisition_lots\n"
            + "        WHERE walletRootId = ? AND lotId = ?\n"
            + "        LIMIT 1\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindString(_argIndex, lotId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<PaymentAcquisitionLotEntity>() {
      @Override
      @Nullable
      public PaymentAcquisitionLotEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfLotId = CursorUtil.getColumnIndexOrThrow(_cursor, "lotId");
          final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
          final int _cursorIndexOfQuoteCurrency = CursorUtil.getColumnIndexOrThrow(_cursor, "quoteCurrency");
          final int _cursorIndexOfValuationId = CursorUtil.getColumnIndexOrThrow(_cursor, "valuationId");
          final int _cursorIndexOfValuationRevisionSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "valuationRevisionSha256");
          final int _cursorIndexOfUnitPriceCoefficient = CursorUtil.getColumnIndexOrThrow(_cursor, "unitPriceCoefficient");
          final int _cursorIndexOfUnitPriceScale = CursorUtil.getColumnIndexOrThrow(_cursor, "unitPriceScale");
          final int _cursorIndexOfAmountSompi = CursorUtil.getColumnIndexOrThrow(_cursor, "amountSompi");
          final int _cursorIndexOfRemainingSompi = CursorUtil.getColumnIndexOrThrow(_cursor, "remainingSompi");
          final int _cursorIndexOfAcquiredAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "acquiredAtMillis");
          // A single entity, or null when moveToFirst finds no row for this root and lot id.
          final PaymentAcquisitionLotEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpLotId;
            _tmpLotId = _cursor.getString(_cursorIndexOfLotId);
            final String _tmpEventId;
            _tmpEventId = _cursor.getString(_cursorIndexOfEventId);
            final String _tmpQuoteCurrency;
            _tmpQuoteCurrency = _cursor.getString(_cursorIndexOfQuoteCurrency);
            final String _tmpValuationId;
            _tmpValuationId = _cursor.getString(_cursorIndexOfValuationId);
            final String _tmpValuationRevisionSha256;
            _tmpValuationRevisionSha256 = _cursor.getString(_cursorIndexOfValuationRevisionSha256);
            final String _tmpUnitPriceCoefficient;
            _tmpUnitPriceCoefficient = _cursor.getString(_cursorIndexOfUnitPriceCoefficient);
            final int _tmpUnitPriceScale;
            _tmpUnitPriceScale = _cursor.getInt(_cursorIndexOfUnitPriceScale);
            final long _tmpAmountSompi;
            _tmpAmountSompi = _cursor.getLong(_cursorIndexOfAmountSompi);
            final long _tmpRemainingSompi;
            _tmpRemainingSompi = _cursor.getLong(_cursorIndexOfRemainingSompi);
            final long _tmpAcquiredAtMillis;
            _tmpAcquiredAtMillis = _cursor.getLong(_cursorIndexOfAcquiredAtMillis);
            _result = new PaymentAcquisitionLotEntity(_tmpWalletRootId,_tmpLotId,_tmpEventId,_tmpQuoteCurrency,_tmpValuationId,_tmpValuationRevisionSha256,_tmpUnitPriceCoefficient,_tmpUnitPriceScale,_tmpAmountSompi,_tmpRemainingSompi,_tmpAcquiredAtMillis);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Finds a lot by root, event and quote currency. As with the other LIMIT 1 lookups, the query
  // sets no order among several matches and returns at most one.
  @Override
  public Object lotForEvent(final String walletRootId, final String eventId,
      final String quoteCurrency,
      final Continuation<? super PaymentAcquisitionLotEntity> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM payment_acquisition_lots\n"
            + "        WHERE walletRootId = ?\n"
            + "          AND eventId = ?\n"
            + "          AND quoteCurrency = ?\n"
            + "        LIMIT 1\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindString(_argIndex, eventId);
    _argIndex = 3;
    _statement.bindString(_argIndex, quoteCurrency);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<PaymentAcquisitionLotEntity>() {
      @Override
      @Nullable
      public PaymentAcquisitionLotEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfLotId = CursorUtil.getColumnIndexOrThrow(_cursor, "lotId");
          final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
          final int _cursorIndexOfQuoteCurrency = CursorUtil.getColumnIndexOrThrow(_cursor, "quoteCurrency");
          final int _cursorIndexOfValuationId = CursorUtil.getColumnIndexOrThrow(_cursor, "valuationId");
          final int _cursorIndexOfValuationRevisionSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "valuationRevisionSha256");
          final int _cursorIndexOfUnitPriceCoefficient = CursorUtil.getColumnIndexOrThrow(_cursor, "unitPriceCoefficient");
          final int _cursorIndexOfUnitPriceScale = CursorUtil.getColumnIndexOrThrow(_cursor, "unitPriceScale");
          final int _cursorIndexOfAmountSompi = CursorUtil.getColumnIndexOrThrow(_cursor, "amountSompi");
          final int _cursorIndexOfRemainingSompi = CursorUtil.getColumnIndexOrThrow(_cursor, "remainingSompi");
          final int _cursorIndexOfAcquiredAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "acquiredAtMillis");
          final PaymentAcquisitionLotEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpLotId;
            _tmpLotId = _cursor.getString(_cursorIndexOfLotId);
            final String _tmpEventId;
            _tmpEventId = _cursor.getString(_cursorIndexOfEventId);
            final String _tmpQuoteCurrency;
            _tmpQuoteCurrency = _cursor.getString(_cursorIndexOfQuoteCurrency);
            final String _tmpValuationId;
            _tmpValuationId = _cursor.getString(_cursorIndexOfValuationId);
            final String _tmpValuationRevisionSha256;
            _tmpValuationRevisionSha256 = _cursor.getString(_cursorIndexOfValuationRevisionSha256);
            final String _tmpUnitPriceCoefficient;
            _tmpUnitPriceCoefficient = _cursor.getString(_cursorIndexOfUnitPriceCoefficient);
            final int _tmpUnitPriceScale;
            _tmpUnitPriceScale = _cursor.getInt(_cursorIndexOfUnitPriceScale);
            final long _tmpAmountSompi;
            _tmpAmountSompi = _cursor.getLong(_cursorIndexOfAmountSompi);
            final long _tmpRemainingSompi;
            _tmpRemainingSompi = _cursor.getLong(_cursorIndexOfRemainingSompi);
            final long _tmpAcquiredAtMillis;
            _tmpAcquiredAtMillis = _cursor.getLong(_cursorIndexOfAcquiredAtMillis);
            _result = new PaymentAcquisitionLotEntity(_tmpWalletRootId,_tmpLotId,_tmpEventId,_tmpQuoteCurrency,_tmpValuationId,_tmpValuationRevisionSha256,_tmpUnitPriceCoefficient,_tmpUnitPriceScale,_tmpAmountSompi,_tmpRemainingSompi,_tmpAcquiredAtMillis);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // First page of lots under one root and currency that still have a positive remaining amount,
  // oldest acquiredAtMillis first and lotId breaking ties. Lots with remainingSompi of zero or
  // below are left out.
  @Override
  public Object availableLotsFirstPage(final String walletRootId, final String quoteCurrency,
      final int limit,
      final Continuation<? super List<PaymentAcquisitionLotEntity>> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM payment_acquisition_lots\n"
            + "        WHERE walletRootId = ?\n"
            + "          AND quoteCurrency = ?\n"
            + "          AND remainingSompi > 0\n"
            + "        ORDER BY acquiredAtMillis ASC, lotId ASC\n"
            + "        LIMIT ?\n"
            + "        ";
    // Binds root, currency and page size. The positive-remaining filter is fixed in the SQL and
    // takes no argument.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindString(_argIndex, quoteCurrency);
    _argIndex = 3;
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PaymentAcquisitionLotEntity>>() {
      @Override
      @NonNull
      public List<PaymentAcquisitionLotEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfLotId = CursorUtil.getColumnIndexOrThrow(_cursor, "lotId");
          final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
          final int _cursorIndexOfQuoteCurrency = CursorUtil.getColumnIndexOrThrow(_cursor, "quoteCurrency");
          final int _cursorIndexOfValuationId = CursorUtil.getColumnIndexOrThrow(_cursor, "valuationId");
          final int _cursorIndexOfValuationRevisionSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "valuationRevisionSha256");
          final int _cursorIndexOfUnitPriceCoefficient = CursorUtil.getColumnIndexOrThrow(_cursor, "unitPriceCoefficient");
          final int _cursorIndexOfUnitPriceScale = CursorUtil.getColumnIndexOrThrow(_cursor, "unitPriceScale");
          final int _cursorIndexOfAmountSompi = CursorUtil.getColumnIndexOrThrow(_cursor, "amountSompi");
          final int _cursorIndexOfRemainingSompi = CursorUtil.getColumnIndexOrThrow(_cursor, "remainingSompi");
          final int _cursorIndexOfAcquiredAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "acquiredAtMillis");
          final List<PaymentAcquisitionLotEntity> _result = new ArrayList<PaymentAcquisitionLotEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PaymentAcquisitionLotEntity _item;
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpLotId;
            _tmpLotId = _cursor.getString(_cursorIndexOfLotId);
            final String _tmpEventId;
            _tmpEventId = _cursor.getString(_cursorIndexOfEventId);
            final String _tmpQuoteCurrency;
            _tmpQuoteCurrency = _cursor.getString(_cursorIndexOfQuoteCurrency);
            final String _tmpValuationId;
            _tmpValuationId = _cursor.getString(_cursorIndexOfValuationId);
            final String _tmpValuationRevisionSha256;
            _tmpValuationRevisionSha256 = _cursor.getString(_cursorIndexOfValuationRevisionSha256);
            final String _tmpUnitPriceCoefficient;
            _tmpUnitPriceCoefficient = _cursor.getString(_cursorIndexOfUnitPriceCoefficient);
            final int _tmpUnitPriceScale;
            _tmpUnitPriceScale = _cursor.getInt(_cursorIndexOfUnitPriceScale);
            final long _tmpAmountSompi;
            _tmpAmountSompi = _cursor.getLong(_cursorIndexOfAmountSompi);
            final long _tmpRemainingSompi;
            _tmpRemainingSompi = _cursor.getLong(_cursorIndexOfRemainingSompi);
            final long _tmpAcquiredAtMillis;
            _tmpAcquiredAtMillis = _cursor.getLong(_cursorIndexOfAcquiredAtMillis);
            _item = new PaymentAcquisitionLotEntity(_tmpWalletRootId,_tmpLotId,_tmpEventId,_tmpQuoteCurrency,_tmpValuationId,_tmpValuationRevisionSha256,_tmpUnitPriceCoefficient,_tmpUnitPriceScale,_tmpAmountSompi,_tmpRemainingSompi,_tmpAcquiredAtMillis);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Continues the available-lot listing after the last seen (acquiredAtMillis, lotId) pair.
  // Example: if the previous page ended at (1000, L2), this page can start with (1000, L3) or any
  // lot acquired after 1000. A lot whose remaining amount dropped to zero in between is skipped by
  // the remainingSompi filter.
  @Override
  public Object availableLotsAfter(final String walletRootId, final String quoteCurrency,
      final long afterAcquiredAtMillis, final String afterLotId, final int limit,
      final Continuation<? super List<PaymentAcquisitionLotEntity>> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM payment_acquisition_lots\n"
            + "        WHERE walletRootId = ?\n"
            + "          AND quoteCurrency = ?\n"
            + "          AND remainingSompi > 0\n"
            + "          AND (acquiredAtMillis, lotId) > (?, ?)\n"
            + "        ORDER BY acquiredAtMillis ASC, lotId ASC\n"
            + "        LIMIT ?\n"
            + "        ";
    // Five arguments: root, currency, the two cursor values, then limit. The millis cursor value
    // is bound as a long to match the stored acquiredAtMillis.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindString(_argIndex, quoteCurrency);
    _argIndex = 3;
    _statement.bindLong(_argIndex, afterAcquiredAtMillis);
    _argIndex = 4;
    _statement.bindString(_argIndex, afterLotId);
    _argIndex = 5;
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PaymentAcquisitionLotEntity>>() {
      @Override
      @NonNull
      public List<PaymentAcquisitionLotEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfLotId = CursorUtil.getColumnIndexOrThrow(_cursor, "lotId");
          final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
          final int _cursorIndexOfQuoteCurrency = CursorUtil.getColumnIndexOrThrow(_cursor, "quoteCurrency");
          final int _cursorIndexOfValuationId = CursorUtil.getColumnIndexOrThrow(_cursor, "valuationId");
          final int _cursorIndexOfValuationRevisionSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "valuationRevisionSha256");
          final int _cursorIndexOfUnitPriceCoefficient = CursorUtil.getColumnIndexOrThrow(_cursor, "unitPriceCoefficient");
          final int _cursorIndexOfUnitPriceScale = CursorUtil.getColumnIndexOrThrow(_cursor, "unitPriceScale");
          final int _cursorIndexOfAmountSompi = CursorUtil.getColumnIndexOrThrow(_cursor, "amountSompi");
          final int _cursorIndexOfRemainingSompi = CursorUtil.getColumnIndexOrThrow(_cursor, "remainingSompi");
          final int _cursorIndexOfAcquiredAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "acquiredAtMillis");
          final List<PaymentAcquisitionLotEntity> _result = new ArrayList<PaymentAcquisitionLotEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PaymentAcquisitionLotEntity _item;
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpLotId;
            _tmpLotId = _cursor.getString(_cursorIndexOfLotId);
            final String _tmpEventId;
            _tmpEventId = _cursor.getString(_cursorIndexOfEventId);
            final String _tmpQuoteCurrency;
            _tmpQuoteCurrency = _cursor.getString(_cursorIndexOfQuoteCurrency);
            final String _tmpValuationId;
            _tmpValuationId = _cursor.getString(_cursorIndexOfValuationId);
            final String _tmpValuationRevisionSha256;
            _tmpValuationRevisionSha256 = _cursor.getString(_cursorIndexOfValuationRevisionSha256);
            final String _tmpUnitPriceCoefficient;
            _tmpUnitPriceCoefficient = _cursor.getString(_cursorIndexOfUnitPriceCoefficient);
            final int _tmpUnitPriceScale;
            _tmpUnitPriceScale = _cursor.getInt(_cursorIndexOfUnitPriceScale);
            final long _tmpAmountSompi;
            _tmpAmountSompi = _cursor.getLong(_cursorIndexOfAmountSompi);
            final long _tmpRemainingSompi;
            _tmpRemainingSompi = _cursor.getLong(_cursorIndexOfRemainingSompi);
            final long _tmpAcquiredAtMillis;
            _tmpAcquiredAtMillis = _cursor.getLong(_cursorIndexOfAcquiredAtMillis);
            _item = new PaymentAcquisitionLotEntity(_tmpWalletRootId,_tmpLotId,_tmpEventId,_tmpQuoteCurrency,_tmpValuationId,_tmpValuationRevisionSha256,_tmpUnitPriceCoefficient,_tmpUnitPriceScale,_tmpAmountSompi,_tmpRemainingSompi,_tmpAcquiredAtMillis);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Fetches a plan by root and plan id, or null. Its allocation lines are fetched separately
  // through allocationsForPlan.
  @Override
  public Object plan(final String walletRootId, final String planId,
      final Continuation<? super PaymentLotAllocationPlanEntity> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM payment_lot_allocation_plans\n"
            + "        WHERE walletRootId = ? AND planId = ?\n"
            + "        LIMIT 1\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindString(_argIndex, planId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<PaymentLotAllocationPlanEntity>() {
      @Override
      @Nullable
      public PaymentLotAllocationPlanEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfPlanId = CursorUtil.getColumnIndexOrThrow(_cursor, "planId");
          final int _cursorIndexOfDisposalEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "disposalEventId");
          final int _cursorIndexOfQuoteCurrency = CursorUtil.getColumnIndexOrThrow(_cursor, "quoteCurrency");
          final int _cursorIndexOfMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "method");
          final int _cursorIndexOfOutputScale = CursorUtil.getColumnIndexOrThrow(_cursor, "outputScale");
          final int _cursorIndexOfTotalAcquisitionCostCoefficient = CursorUtil.getColumnIndexOrThrow(_cursor, "totalAcquisitionCostCoefficient");
          final int _cursorIndexOfTotalAcquisitionCostScale = CursorUtil.getColumnIndexOrThrow(_cursor, "totalAcquisitionCostScale");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfApplicationSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "applicationSequence");
          final PaymentLotAllocationPlanEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpPlanId;
            _tmpPlanId = _cursor.getString(_cursorIndexOfPlanId);
            final String _tmpDisposalEventId;
            _tmpDisposalEventId = _cursor.getString(_cursorIndexOfDisposalEventId);
            final String _tmpQuoteCurrency;
            _tmpQuoteCurrency = _cursor.getString(_cursorIndexOfQuoteCurrency);
            final String _tmpMethod;
            _tmpMethod = _cursor.getString(_cursorIndexOfMethod);
            final int _tmpOutputScale;
            _tmpOutputScale = _cursor.getInt(_cursorIndexOfOutputScale);
            final String _tmpTotalAcquisitionCostCoefficient;
            _tmpTotalAcquisitionCostCoefficient = _cursor.getString(_cursorIndexOfTotalAcquisitionCostCoefficient);
            final int _tmpTotalAcquisitionCostScale;
            _tmpTotalAcquisitionCostScale = _cursor.getInt(_cursorIndexOfTotalAcquisitionCostScale);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final long _tmpApplicationSequence;
            _tmpApplicationSequence = _cursor.getLong(_cursorIndexOfApplicationSequence);
            _result = new PaymentLotAllocationPlanEntity(_tmpWalletRootId,_tmpPlanId,_tmpDisposalEventId,_tmpQuoteCurrency,_tmpMethod,_tmpOutputScale,_tmpTotalAcquisitionCostCoefficient,_tmpTotalAcquisitionCostScale,_tmpCreatedAtMillis,_tmpApplicationSequence);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Looks up a plan by the disposal event it belongs to. The method returns at most one plan, and
  // the query sets no order among several matches.
  @Override
  public Object planForDisposal(final String walletRootId, final String disposalEventId,
      final Continuation<? super PaymentLotAllocationPlanEntity> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM payment_lot_allocation_plans\n"
            + "        WHERE walletRootId = ? AND disposalEventId = ?\n"
            + "        LIMIT 1\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindString(_argIndex, disposalEventId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<PaymentLotAllocationPlanEntity>() {
      @Override
      @Nullable
      public PaymentLotAllocationPlanEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfPlanId = CursorUtil.getColumnIndexOrThrow(_cursor, "planId");
          final int _cursorIndexOfDisposalEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "disposalEventId");
          final int _cursorIndexOfQuoteCurrency = CursorUtil.getColumnIndexOrThrow(_cursor, "quoteCurrency");
          final int _cursorIndexOfMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "method");
          final int _cursorIndexOfOutputScale = CursorUtil.getColumnIndexOrThrow(_cursor, "outputScale");
          final int _cursorIndexOfTotalAcquisitionCostCoefficient = CursorUtil.getColumnIndexOrThrow(_cursor, "totalAcquisitionCostCoefficient");
          final int _cursorIndexOfTotalAcquisitionCostScale = CursorUtil.getColumnIndexOrThrow(_cursor, "totalAcquisitionCostScale");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfApplicationSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "applicationSequence");
          final PaymentLotAllocationPlanEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpPlanId;
            _tmpPlanId = _cursor.getString(_cursorIndexOfPlanId);
            final String _tmpDisposalEventId;
            _tmpDisposalEventId = _cursor.getString(_cursorIndexOfDisposalEventId);
            final String _tmpQuoteCurrency;
            _tmpQuoteCurrency = _cursor.getString(_cursorIndexOfQuoteCurrency);
            final String _tmpMethod;
            _tmpMethod = _cursor.getString(_cursorIndexOfMethod);
            final int _tmpOutputScale;
            _tmpOutputScale = _cursor.getInt(_cursorIndexOfOutputScale);
            final String _tmpTotalAcquisitionCostCoefficient;
            _tmpTotalAcquisitionCostCoefficient = _cursor.getString(_cursorIndexOfTotalAcquisitionCostCoefficient);
            final int _tmpTotalAcquisitionCostScale;
            _tmpTotalAcquisitionCostScale = _cursor.getInt(_cursorIndexOfTotalAcquisitionCostScale);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final long _tmpApplicationSequence;
            _tmpApplicationSequence = _cursor.getLong(_cursorIndexOfApplicationSequence);
            _result = new PaymentLotAllocationPlanEntity(_tmpWalletRootId,_tmpPlanId,_tmpDisposalEventId,_tmpQuoteCurrency,_tmpMethod,_tmpOutputScale,_tmpTotalAcquisitionCostCoefficient,_tmpTotalAcquisitionCostScale,_tmpCreatedAtMillis,_tmpApplicationSequence);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // First page of plans under a root, ordered by applicationSequence and then planId. plansAfter
  // resumes from the last returned pair.
  @Override
  public Object plansFirstPage(final String walletRootId, final int limit,
      final Continuation<? super List<PaymentLotAllocationPlanEntity>> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM payment_lot_allocation_plans\n"
            + "        WHERE walletRootId = ?\n"
            + "        ORDER BY applicationSequence ASC, planId ASC\n"
            + "        LIMIT ?\n"
            + "        ";
    // Two arguments, the root and the page size. A limit of zero yields an empty list.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PaymentLotAllocationPlanEntity>>() {
      @Override
      @NonNull
      public List<PaymentLotAllocationPlanEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfPlanId = CursorUtil.getColumnIndexOrThrow(_cursor, "planId");
          final int _cursorIndexOfDisposalEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "disposalEventId");
          final int _cursorIndexOfQuoteCurrency = CursorUtil.getColumnIndexOrThrow(_cursor, "quoteCurrency");
          final int _cursorIndexOfMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "method");
          final int _cursorIndexOfOutputScale = CursorUtil.getColumnIndexOrThrow(_cursor, "outputScale");
          final int _cursorIndexOfTotalAcquisitionCostCoefficient = CursorUtil.getColumnIndexOrThrow(_cursor, "totalAcquisitionCostCoefficient");
          final int _cursorIndexOfTotalAcquisitionCostScale = CursorUtil.getColumnIndexOrThrow(_cursor, "totalAcquisitionCostScale");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfApplicationSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "applicationSequence");
          final List<PaymentLotAllocationPlanEntity> _result = new ArrayList<PaymentLotAllocationPlanEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PaymentLotAllocationPlanEntity _item;
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpPlanId;
            _tmpPlanId = _cursor.getString(_cursorIndexOfPlanId);
            final String _tmpDisposalEventId;
            _tmpDisposalEventId = _cursor.getString(_cursorIndexOfDisposalEventId);
            final String _tmpQuoteCurrency;
            _tmpQuoteCurrency = _cursor.getString(_cursorIndexOfQuoteCurrency);
            final String _tmpMethod;
            _tmpMethod = _cursor.getString(_cursorIndexOfMethod);
            final int _tmpOutputScale;
            _tmpOutputScale = _cursor.getInt(_cursorIndexOfOutputScale);
            final String _tmpTotalAcquisitionCostCoefficient;
            _tmpTotalAcquisitionCostCoefficient = _cursor.getString(_cursorIndexOfTotalAcquisitionCostCoefficient);
            final int _tmpTotalAcquisitionCostScale;
            _tmpTotalAcquisitionCostScale = _cursor.getInt(_cursorIndexOfTotalAcquisitionCostScale);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final long _tmpApplicationSequence;
            _tmpApplicationSequence = _cursor.getLong(_cursorIndexOfApplicationSequence);
            _item = new PaymentLotAllocationPlanEntity(_tmpWalletRootId,_tmpPlanId,_tmpDisposalEventId,_tmpQuoteCurrency,_tmpMethod,_tmpOutputScale,_tmpTotalAcquisitionCostCoefficient,_tmpTotalAcquisitionCostScale,_tmpCreatedAtMillis,_tmpApplicationSequence);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Next page of plans strictly after a known (applicationSequence, planId). Example: after (7,
  // P1), a plan at (7, P2) or (8, P0) qualifies, but (7, P1) and (6, P9) do not.
  @Override
  public Object plansAfter(final String walletRootId, final long afterApplicationSequence,
      final String afterPlanId, final int limit,
      final Continuation<? super List<PaymentLotAllocationPlanEntity>> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM payment_lot_allocation_plans\n"
            + "        WHERE walletRootId = ?\n"
            + "          AND (applicationSequence, planId) > (?, ?)\n"
            + "        ORDER BY applicationSequence ASC, planId ASC\n"
            + "        LIMIT ?\n"
            + "        ";
    // Binds the sequence as a long and the plan id as a string, matching the two sides of the
    // row-value comparison, before the limit.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, afterApplicationSequence);
    _argIndex = 3;
    _statement.bindString(_argIndex, afterPlanId);
    _argIndex = 4;
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PaymentLotAllocationPlanEntity>>() {
      @Override
      @NonNull
      public List<PaymentLotAllocationPlanEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfPlanId = CursorUtil.getColumnIndexOrThrow(_cursor, "planId");
          final int _cursorIndexOfDisposalEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "disposalEventId");
          final int _cursorIndexOfQuoteCurrency = CursorUtil.getColumnIndexOrThrow(_cursor, "quoteCurrency");
          final int _cursorIndexOfMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "method");
          final int _cursorIndexOfOutputScale = CursorUtil.getColumnIndexOrThrow(_cursor, "outputScale");
          final int _cursorIndexOfTotalAcquisitionCostCoefficient = CursorUtil.getColumnIndexOrThrow(_cursor, "totalAcquisitionCostCoefficient");
          final int _cursorIndexOfTotalAcquisitionCostScale = CursorUtil.getColumnIndexOrThrow(_cursor, "totalAcquisitionCostScale");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfApplicationSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "applicationSequence");
          final List<PaymentLotAllocationPlanEntity> _result = new ArrayList<PaymentLotAllocationPlanEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PaymentLotAllocationPlanEntity _item;
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpPlanId;
            _tmpPlanId = _cursor.getString(_cursorIndexOfPlanId);
            final String _tmpDisposalEventId;
            _tmpDisposalEventId = _cursor.getString(_cursorIndexOfDisposalEventId);
            final String _tmpQuoteCurrency;
            _tmpQuoteCurrency = _cursor.getString(_cursorIndexOfQuoteCurrency);
            final String _tmpMethod;
            _tmpMethod = _cursor.getString(_cursorIndexOfMethod);
            final int _tmpOutputScale;
            _tmpOutputScale = _cursor.getInt(_cursorIndexOfOutputScale);
            final String _tmpTotalAcquisitionCostCoefficient;
            _tmpTotalAcquisitionCostCoefficient = _cursor.getString(_cursorIndexOfTotalAcquisitionCostCoefficient);
            final int _tmpTotalAcquisitionCostScale;
            _tmpTotalAcquisitionCostScale = _cursor.getInt(_cursorIndexOfTotalAcquisitionCostScale);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final long _tmpApplicationSequence;
            _tmpApplicationSequence = _cursor.getLong(_cursorIndexOfApplicationSequence);
            _item = new PaymentLotAllocationPlanEntity(_tmpWalletRootId,_tmpPlanId,_tmpDisposalEventId,_tmpQuoteCurrency,_tmpMethod,_tmpOutputScale,_tmpTotalAcquisitionCostCoefficient,_tmpTotalAcquisitionCostScale,_tmpCreatedAtMillis,_tmpApplicationSequence);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Loads plans for the given disposal events that match a quote currency and an output scale and
  // were created no later than exportedAtMillis. The bound is inclusive, so a plan created at
  // exactly that millisecond is included. Results are ordered by disposal event and then plan id.
  @Override
  public Object plansForDisposalsAsOf(final String walletRootId,
      final List<String> disposalEventIds, final String quoteCurrency, final int outputScale,
      final long exportedAtMillis,
      final Continuation<? super List<PaymentLotAllocationPlanEntity>> $completion) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("\n");
    _stringBuilder.append("        SELECT * FROM payment_lot_allocation_plans");
    _stringBuilder.append("\n");
    _stringBuilder.append("        WHERE walletRootId = ");
    _stringBuilder.append("?");
    _stringBuilder.append("\n");
    _stringBuilder.append("          AND disposalEventId IN (");
    // One placeholder per disposal event id. An empty list produces IN () with no bound ids
    // between the root and the currency.
    final int _inputSize = disposalEventIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    _stringBuilder.append("\n");
    _stringBuilder.append("          AND quoteCurrency = ");
    _stringBuilder.append("?");
    _stringBuilder.append("\n");
    _stringBuilder.append("          AND outputScale = ");
    _stringBuilder.append("?");
    _stringBuilder.append("\n");
    _stringBuilder.append("          AND createdAtMillis <= ");
    _stringBuilder.append("?");
    _stringBuilder.append("\n");
    _stringBuilder.append("        ORDER BY disposalEventId ASC, planId ASC");
    _stringBuilder.append("\n");
    _stringBuilder.append("        ");
    final String _sql = _stringBuilder.toString();
    // The three fixed arguments after the list bring the total to 1 + n + 3. Example: two ids put
    // the currency at 4, the output scale at 5 and the cutoff at 6.
    final int _argCount = 1 + _inputSize + 3;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    for (String _item : disposalEventIds) {
      _statement.bindString(_argIndex, _item);
      _argIndex++;
    }
    // Each trailing index is computed from the list size, so the currency, scale and cutoff always
    // land right after the last event id.
    _argIndex = 1 + _inputSize + 1;
    _statement.bindString(_argIndex, quoteCurrency);
    _argIndex = 1 + _inputSize + 2;
    _statement.bindLong(_argIndex, outputScale);
    _argIndex = 1 + _inputSize + 3;
    _statement.bindLong(_argIndex, exportedAtMillis);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PaymentLotAllocationPlanEntity>>() {
      @Override
      @NonNull
      public List<PaymentLotAllocationPlanEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfPlanId = CursorUtil.getColumnIndexOrThrow(_cursor, "planId");
          final int _cursorIndexOfDisposalEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "disposalEventId");
          final int _cursorIndexOfQuoteCurrency = CursorUtil.getColumnIndexOrThrow(_cursor, "quoteCurrency");
          final int _cursorIndexOfMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "method");
          final int _cursorIndexOfOutputScale = CursorUtil.getColumnIndexOrThrow(_cursor, "outputScale");
          final int _cursorIndexOfTotalAcquisitionCostCoefficient = CursorUtil.getColumnIndexOrThrow(_cursor, "totalAcquisitionCostCoefficient");
          final int _cursorIndexOfTotalAcquisitionCostScale = CursorUtil.getColumnIndexOrThrow(_cursor, "totalAcquisitionCostScale");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfApplicationSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "applicationSequence");
          final List<PaymentLotAllocationPlanEntity> _result = new ArrayList<PaymentLotAllocationPlanEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PaymentLotAllocationPlanEntity _item_1;
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpPlanId;
            _tmpPlanId = _cursor.getString(_cursorIndexOfPlanId);
            final String _tmpDisposalEventId;
            _tmpDisposalEventId = _cursor.getString(_cursorIndexOfDisposalEventId);
            final String _tmpQuoteCurrency;
            _tmpQuoteCurrency = _cursor.getString(_cursorIndexOfQuoteCurrency);
            final String _tmpMethod;
            _tmpMethod = _cursor.getString(_cursorIndexOfMethod);
            final int _tmpOutputScale;
            _tmpOutputScale = _cursor.getInt(_cursorIndexOfOutputScale);
            final String _tmpTotalAcquisitionCostCoefficient;
            _tmpTotalAcquisitionCostCoefficient = _cursor.getString(_cursorIndexOfTotalAcquisitionCostCoefficient);
            final int _tmpTotalAcquisitionCostScale;
            _tmpTotalAcquisitionCostScale = _cursor.getInt(_cursorIndexOfTotalAcquisitionCostScale);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final long _tmpApplicationSequence;
            _tmpApplicationSequence = _cursor.getLong(_cursorIndexOfApplicationSequence);
            _item_1 = new PaymentLotAllocationPlanEntity(_tmpWalletRootId,_tmpPlanId,_tmpDisposalEventId,_tmpQuoteCurrency,_tmpMethod,_tmpOutputScale,_tmpTotalAcquisitionCostCoefficient,_tmpTotalAcquisitionCostScale,_tmpCreatedAtMillis,_tmpApplicationSequence);
            _result.add(_item_1);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns allocation lines for several plans, grouped by plan id and ordered by position within
  // each plan, so each plan's lines come back in sequence.
  @Override
  public Object allocationsForPlans(final String walletRootId, final List<String> planIds,
      final Continuation<? super List<PaymentLotAllocationEntity>> $completion) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("\n");
    _stringBuilder.append("        SELECT * FROM payment_lot_allocations");
    _stringBuilder.append("\n");
    _stringBuilder.append("        WHERE walletRootId = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND planId IN (");
    final int _inputSize = planIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    _stringBuilder.append("\n");
    _stringBuilder.append("        ORDER BY planId ASC, position ASC");
    _stringBuilder.append("\n");
    _stringBuilder.append("        ");
    final String _sql = _stringBuilder.toString();
    // One argument for the root plus one per plan id; the ids fill indexes 2 to n + 1.
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    for (String _item : planIds) {
      _statement.bindString(_argIndex, _item);
      _argIndex++;
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PaymentLotAllocationEntity>>() {
      @Override
      @NonNull
      public List<PaymentLotAllocationEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfPlanId = CursorUtil.getColumnIndexOrThrow(_cursor, "planId");
          final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
          final int _cursorIndexOfLotId = CursorUtil.getColumnIndexOrThrow(_cursor, "lotId");
          final int _cursorIndexOfAmountSompi = CursorUtil.getColumnIndexOrThrow(_cursor, "amountSompi");
          final int _cursorIndexOfAcquisitionCostCoefficient = CursorUtil.getColumnIndexOrThrow(_cursor, "acquisitionCostCoefficient");
          final int _cursorIndexOfAcquisitionCostScale = CursorUtil.getColumnIndexOrThrow(_cursor, "acquisitionCostScale");
          final int _cursorIndexOfRemainingBeforeSompi = CursorUtil.getColumnIndexOrThrow(_cursor, "remainingBeforeSompi");
          final int _cursorIndexOfRemainingAfterSompi = CursorUtil.getColumnIndexOrThrow(_cursor, "remainingAfterSompi");
          // Each line is rebuilt with its lot, amount, acquisition cost coefficient and scale, and
          // the remaining amounts before and after.
          final List<PaymentLotAllocationEntity> _result = new ArrayList<PaymentLotAllocationEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PaymentLotAllocationEntity _item_1;
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpPlanId;
            _tmpPlanId = _cursor.getString(_cursorIndexOfPlanId);
            final int _tmpPosition;
            _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
            final String _tmpLotId;
            _tmpLotId = _cursor.getString(_cursorIndexOfLotId);
            final long _tmpAmountSompi;
            _tmpAmountSompi = _cursor.getLong(_cursorIndexOfAmountSompi);
            final String _tmpAcquisitionCostCoefficient;
            _tmpAcquisitionCostCoefficient = _cursor.getString(_cursorIndexOfAcquisitionCostCoefficient);
            final int _tmpAcquisitionCostScale;
            _tmpAcquisitionCostScale = _cursor.getInt(_cursorIndexOfAcquisitionCostScale);
            final long _tmpRemainingBeforeSompi;
            _tmpRemainingBeforeSompi = _cursor.getLong(_cursorIndexOfRemainingBeforeSompi);
            final long _tmpRemainingAfterSompi;
            _tmpRemainingAfterSompi = _cursor.getLong(_cursorIndexOfRemainingAfterSompi);
            _item_1 = new PaymentLotAllocationEntity(_tmpWalletRootId,_tmpPlanId,_tmpPosition,_tmpLotId,_tmpAmountSompi,_tmpAcquisitionCostCoefficient,_tmpAcquisitionCostScale,_tmpRemainingBeforeSompi,_tmpRemainingAfterSompi);
            _result.add(_item_1);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns the largest applicationSequence among a root's plans. SQL MAX over no rows still
  // yields one row whose value is NULL, so a root without plans resolves to null rather than 0.
  @Override
  public Object maximumApplicationSequence(final String walletRootId,
      final Continuation<? super Long> $completion) {
    final String _sql = "\n"
            + "        SELECT MAX(applicationSequence) FROM payment_lot_allocation_plans\n"
            + "        WHERE walletRootId = ?\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Long>() {
      @Override
      @Nullable
      public Long call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Long _result;
          // Reads column 0 because the query selects a single unnamed aggregate. isNull separates
          // "no plans" from a real maximum, since getLong would not return null.
          if (_cursor.moveToFirst()) {
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              _result = _cursor.getLong(0);
            }
          } else {
            // Covers a cursor with no rows at all, which also resolves to null.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns one plan's allocation lines in ascending position order, or an empty list when the
  // plan has none.
  @Override
  public Object allocationsForPlan(final String walletRootId, final String planId,
      final Continuation<? super List<PaymentLotAllocationEntity>> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM payment_lot_allocations\n"
            + "        WHERE walletRootId = ? AND planId = ?\n"
            + "        ORDER BY position ASC\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindString(_argIndex, planId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PaymentLotAllocationEntity>>() {
      @Override
      @NonNull
      public List<PaymentLotAllocationEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfPlanId = CursorUtil.getColumnIndexOrThrow(_cursor, "planId");
          final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
          final int _cursorIndexOfLotId = CursorUtil.getColumnIndexOrThrow(_cursor, "lotId");
          final int _cursorIndexOfAmountSompi = CursorUtil.getColumnIndexOrThrow(_cursor, "amountSompi");
          final int _cursorIndexOfAcquisitionCostCoefficient = CursorUtil.getColumnIndexOrThrow(_cursor, "acquisitionCostCoefficient");
          final int _cursorIndexOfAcquisitionCostScale = CursorUtil.getColumnIndexOrThrow(_cursor, "acquisitionCostScale");
          final int _cursorIndexOfRemainingBeforeSompi = CursorUtil.getColumnIndexOrThrow(_cursor, "remainingBeforeSompi");
          final int _cursorIndexOfRemainingAfterSompi = CursorUtil.getColumnIndexOrThrow(_cursor, "remainingAfterSompi");
          final List<PaymentLotAllocationEntity> _result = new ArrayList<PaymentLotAllocationEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PaymentLotAllocationEntity _item;
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpPlanId;
            _tmpPlanId = _cursor.getString(_cursorIndexOfPlanId);
            final int _tmpPosition;
            _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
            final String _tmpLotId;
            _tmpLotId = _cursor.getString(_cursorIndexOfLotId);
            final long _tmpAmountSompi;
            _tmpAmountSompi = _cursor.getLong(_cursorIndexOfAmountSompi);
            final String _tmpAcquisitionCostCoefficient;
            _tmpAcquisitionCostCoefficient = _cursor.getString(_cursorIndexOfAcquisitionCostCoefficient);
            final int _tmpAcquisitionCostScale;
            _tmpAcquisitionCostScale = _cursor.getInt(_cursorIndexOfAcquisitionCostScale);
            final long _tmpRemainingBeforeSompi;
            _tmpRemainingBeforeSompi = _cursor.getLong(_cursorIndexOfRemainingBeforeSompi);
            final long _tmpRemainingAfterSompi;
            _tmpRemainingAfterSompi = _cursor.getLong(_cursorIndexOfRemainingAfterSompi);
            _item = new PaymentLotAllocationEntity(_tmpWalletRootId,_tmpPlanId,_tmpPosition,_tmpLotId,_tmpAmountSompi,_tmpAcquisitionCostCoefficient,_tmpAcquisitionCostScale,_tmpRemainingBeforeSompi,_tmpRemainingAfterSompi);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Reports whether any of the five tables holds a row for the root. Each EXISTS stops at its
  // first match, and the CASE folds the OR into 1 or 0.
  @Override
  public Object rootHasRows(final String walletRootId,
      final Continuation<? super Boolean> $completion) {
    final String _sql = "\n"
            + "        SELECT CASE WHEN\n"
            + "            EXISTS(SELECT 1 FROM payment_valuations WHERE walletRootId = ?) OR\n"
            + "            EXISTS(SELECT 1 FROM payment_valuation_revisions WHERE walletRootId = ?) OR\n"
            + "            EXISTS(SELECT 1 FROM payment_acquisition_lots WHERE walletRootId = ?) OR\n"
            + "            EXISTS(SELECT 1 FROM payment_lot_allocation_plans WHERE walletRootId = ?) OR\n"
            + "            EXISTS(SELECT 1 FROM payment_lot_allocations WHERE walletRootId = ?)\n"
            + "        THEN 1 ELSE 0 END\n"
            + "        ";
    // The root is bound five times, once for each EXISTS subquery, because every subquery has its
    // own placeholder.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 3;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 4;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 5;
    _statement.bindString(_argIndex, walletRootId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Boolean>() {
      @Override
      @NonNull
      public Boolean call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Boolean _result;
          // Any nonzero value in column 0 becomes true. The query always returns one row, and the
          // else branch gives false if none came back.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp != 0;
          } else {
            _result = false;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Reads every valuation across all roots, ordered by root and then valuation id. It takes no
  // arguments, so the pooled query is acquired with zero slots.
  @Override
  public Object allValuationsForIntegrity(
      final Continuation<? super List<PaymentValuationEntity>> $completion) {
    final String _sql = "SELECT * FROM payment_valuations ORDER BY walletRootId, valuationId";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PaymentValuationEntity>>() {
      @Override
      @NonNull
      public List<PaymentValuationEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfValuationId = CursorUtil.getColumnIndexOrThrow(_cursor, "valuationId");
          final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
          final int _cursorIndexOfQuoteCurrency = CursorUtil.getColumnIndexOrThrow(_cursor, "quoteCurrency");
          final int _cursorIndexOfLatestRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "latestRevision");
          final int _cursorIndexOfLatestRevisionSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "latestRevisionSha256");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          // The whole table is materialised into one list, sized from the cursor count, before the
          // method returns.
          final List<PaymentValuationEntity> _result = new ArrayList<PaymentValuationEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PaymentValuationEntity _item;
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpValuationId;
            _tmpValuationId = _cursor.getString(_cursorIndexOfValuationId);
            final String _tmpEventId;
            _tmpEventId = _cursor.getString(_cursorIndexOfEventId);
            final String _tmpQuoteCurrency;
            _tmpQuoteCurrency = _cursor.getString(_cursorIndexOfQuoteCurrency);
            final int _tmpLatestRevision;
            _tmpLatestRevision = _cursor.getInt(_cursorIndexOfLatestRevision);
            final String _tmpLatestRevisionSha256;
            _tmpLatestRevisionSha256 = _cursor.getString(_cursorIndexOfLatestRevisionSha256);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            _item = new PaymentValuationEntity(_tmpWalletRootId,_tmpValuationId,_tmpEventId,_tmpQuoteCurrency,_tmpLatestRevision,_tmpLatestRevisionSha256,_tmpCreatedAtMillis);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Reads every revision across all roots, ordered by root, valuation and revision, so each
  // valuation's chain appears contiguous and ascending.
  @Override
  public Object allRevisionsForIntegrity(
      final Continuation<? super List<PaymentValuationRevisionEntity>> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM payment_valuation_revisions\n"
            + "        ORDER BY walletRootId, valuationId, revision\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PaymentValuationRevisionEntity>>() {
      @Override
      @NonNull
      public List<PaymentValuationRevisionEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfValuationId = CursorUtil.getColumnIndexOrThrow(_cursor, "valuationId");
          final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
          final int _cursorIndexOfRevisionSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "revisionSha256");
          final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
          final int _cursorIndexOfQuoteCurrency = CursorUtil.getColumnIndexOrThrow(_cursor, "quoteCurrency");
          final int _cursorIndexOfUnitPriceCoefficient = CursorUtil.getColumnIndexOrThrow(_cursor, "unitPriceCoefficient");
          final int _cursorIndexOfUnitPriceScale = CursorUtil.getColumnIndexOrThrow(_cursor, "unitPriceScale");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final int _cursorIndexOfMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "method");
          final int _cursorIndexOfSourceReference = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceReference");
          final int _cursorIndexOfEvidenceSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "evidenceSha256");
          final int _cursorIndexOfOriginalValue = CursorUtil.getColumnIndexOrThrow(_cursor, "originalValue");
          final int _cursorIndexOfPriceTimestampMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "priceTimestampMillis");
          final int _cursorIndexOfCapturedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "capturedAtMillis");
          final int _cursorIndexOfTimeZoneOffsetMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "timeZoneOffsetMinutes");
          final int _cursorIndexOfPreviousRevisionSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "previousRevisionSha256");
          final List<PaymentValuationRevisionEntity> _result = new ArrayList<PaymentValuationRevisionEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PaymentValuationRevisionEntity _item;
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpValuationId;
            _tmpValuationId = _cursor.getString(_cursorIndexOfValuationId);
            final int _tmpRevision;
            _tmpRevision = _cursor.getInt(_cursorIndexOfRevision);
            final String _tmpRevisionSha256;
            _tmpRevisionSha256 = _cursor.getString(_cursorIndexOfRevisionSha256);
            final String _tmpEventId;
            _tmpEventId = _cursor.getString(_cursorIndexOfEventId);
            final String _tmpQuoteCurrency;
            _tmpQuoteCurrency = _cursor.getString(_cursorIndexOfQuoteCurrency);
            final String _tmpUnitPriceCoefficient;
            _tmpUnitPriceCoefficient = _cursor.getString(_cursorIndexOfUnitPriceCoefficient);
            final int _tmpUnitPriceScale;
            _tmpUnitPriceScale = _cursor.getInt(_cursorIndexOfUnitPriceScale);
            final String _tmpSource;
            _tmpSource = _cursor.getString(_cursorIndexOfSource);
            final String _tmpMethod;
            _tmpMethod = _cursor.getString(_cursorIndexOfMethod);
            final String _tmpSourceReference;
            // The same NULL handling as the other revision readers, so whole-table reads and
            // per-valuation reads build identical entities from identical rows.
            if (_cursor.isNull(_cursorIndexOfSourceReference)) {
              _tmpSourceReference = null;
            } else {
              _tmpSourceReference = _cursor.getString(_cursorIndexOfSourceReference);
            }
            final String _tmpEvidenceSha256;
            _tmpEvidenceSha256 = _cursor.getString(_cursorIndexOfEvidenceSha256);
            final String _tmpOriginalValue;
            _tmpOriginalValue = _cursor.getString(_cursorIndexOfOriginalValue);
            final long _tmpPriceTimestampMillis;
            _tmpPriceTimestampMillis = _cursor.getLong(_cursorIndexOfPriceTimestampMillis);
            final long _tmpCapturedAtMillis;
            _tmpCapturedAtMillis = _cursor.getLong(_cursorIndexOfCapturedAtMillis);
            final int _tmpTimeZoneOffsetMinutes;
            _tmpTimeZoneOffsetMinutes = _cursor.getInt(_cursorIndexOfTimeZoneOffsetMinutes);
            final String _tmpPreviousRevisionSha256;
            if (_cursor.isNull(_cursorIndexOfPreviousRevisionSha256)) {
              _tmpPreviousRevisionSha256 = null;
            } else {
              _tmpPreviousRevisionSha256 = _cursor.getString(_cursorIndexOfPreviousRevisionSha256);
            }
            _item = new PaymentValuationRevisionEntity(_tmpWalletRootId,_tmpValuationId,_tmpRevision,_tmpRevisionSha256,_tmpEventId,_tmpQuoteCurrency,_tmpUnitPriceCoefficient,_tmpUnitPriceScale,_tmpSource,_tmpMethod,_tmpSourceReference,_tmpEvidenceSha256,_tmpOriginalValue,_tmpPriceTimestampMillis,_tmpCapturedAtMillis,_tmpTimeZoneOffsetMinutes,_tmpPreviousRevisionSha256);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Reads every lot across all roots, ordered by root and lot id, including lots whose remaining
  // amount is zero.
  @Override
  public Object allLotsForIntegrity(
      final Continuation<? super List<PaymentAcquisitionLotEntity>> $completion) {
    final String _sql = "SELECT * FROM payment_acquisition_lots ORDER BY walletRootId, lotId";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PaymentAcquisitionLotEntity>>() {
      @Override
      @NonNull
      public List<PaymentAcquisitionLotEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfLotId = CursorUtil.getColumnIndexOrThrow(_cursor, "lotId");
          final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
          final int _cursorIndexOfQuoteCurrency = CursorUtil.getColumnIndexOrThrow(_cursor, "quoteCurrency");
          final int _cursorIndexOfValuationId = CursorUtil.getColumnIndexOrThrow(_cursor, "valuationId");
          final int _cursorIndexOfValuationRevisionSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "valuationRevisionSha256");
          final int _cursorIndexOfUnitPriceCoefficient = CursorUtil.getColumnIndexOrThrow(_cursor, "unitPriceCoefficient");
          final int _cursorIndexOfUnitPriceScale = CursorUtil.getColumnIndexOrThrow(_cursor, "unitPriceScale");
          final int _cursorIndexOfAmountSompi = CursorUtil.getColumnIndexOrThrow(_cursor, "amountSompi");
          final int _cursorIndexOfRemainingSompi = CursorUtil.getColumnIndexOrThrow(_cursor, "remainingSompi");
          final int _cursorIndexOfAcquiredAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "acquiredAtMillis");
          final List<PaymentAcquisitionLotEntity> _result = new ArrayList<PaymentAcquisitionLotEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PaymentAcquisitionLotEntity _item;
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpLotId;
            _tmpLotId = _cursor.getString(_cursorIndexOfLotId);
            final String _tmpEventId;
            _tmpEventId = _cursor.getString(_cursorIndexOfEventId);
            final String _tmpQuoteCurrency;
            _tmpQuoteCurrency = _cursor.getString(_cursorIndexOfQuoteCurrency);
            final String _tmpValuationId;
            _tmpValuationId = _cursor.getString(_cursorIndexOfValuationId);
            final String _tmpValuationRevisionSha256;
            _tmpValuationRevisionSha256 = _cursor.getString(_cursorIndexOfValuationRevisionSha256);
            final String _tmpUnitPriceCoefficient;
            _tmpUnitPriceCoefficient = _cursor.getString(_cursorIndexOfUnitPriceCoefficient);
            final int _tmpUnitPriceScale;
            _tmpUnitPriceScale = _cursor.getInt(_cursorIndexOfUnitPriceScale);
            final long _tmpAmountSompi;
            _tmpAmountSompi = _cursor.getLong(_cursorIndexOfAmountSompi);
            final long _tmpRemainingSompi;
            _tmpRemainingSompi = _cursor.getLong(_cursorIndexOfRemainingSompi);
            final long _tmpAcquiredAtMillis;
            _tmpAcquiredAtMillis = _cursor.getLong(_cursorIndexOfAcquiredAtMillis);
            _item = new PaymentAcquisitionLotEntity(_tmpWalletRootId,_tmpLotId,_tmpEventId,_tmpQuoteCurrency,_tmpValuationId,_tmpValuationRevisionSha256,_tmpUnitPriceCoefficient,_tmpUnitPriceScale,_tmpAmountSompi,_tmpRemainingSompi,_tmpAcquiredAtMillis);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Reads every plan across all roots, ordered by root, then applicationSequence, then planId.
  // Within a root this is the same order the paged plan queries use.
  @Override
  public Object allPlansForIntegrity(
      final Continuation<? super List<PaymentLotAllocationPlanEntity>> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM payment_lot_allocation_plans\n"
            + "        ORDER BY walletRootId, applicationSequence, planId\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PaymentLotAllocationPlanEntity>>() {
      @Override
      @NonNull
      public List<PaymentLotAllocationPlanEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfPlanId = CursorUtil.getColumnIndexOrThrow(_cursor, "planId");
          final int _cursorIndexOfDisposalEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "disposalEventId");
          final int _cursorIndexOfQuoteCurrency = CursorUtil.getColumnIndexOrThrow(_cursor, "quoteCurrency");
          final int _cursorIndexOfMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "method");
          final int _cursorIndexOfOutputScale = CursorUtil.getColumnIndexOrThrow(_cursor, "outputScale");
          final int _cursorIndexOfTotalAcquisitionCostCoefficient = CursorUtil.getColumnIndexOrThrow(_cursor, "totalAcquisitionCostCoefficient");
          final int _cursorIndexOfTotalAcquisitionCostScale = CursorUtil.getColumnIndexOrThrow(_cursor, "totalAcquisitionCostScale");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfApplicationSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "applicationSequence");
          final List<PaymentLotAllocationPlanEntity> _result = new ArrayList<PaymentLotAllocationPlanEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PaymentLotAllocationPlanEntity _item;
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpPlanId;
            _tmpPlanId = _cursor.getString(_cursorIndexOfPlanId);
            final String _tmpDisposalEventId;
            _tmpDisposalEventId = _cursor.getString(_cursorIndexOfDisposalEventId);
            final String _tmpQuoteCurrency;
            _tmpQuoteCurrency = _cursor.getString(_cursorIndexOfQuoteCurrency);
            final String _tmpMethod;
            _tmpMethod = _cursor.getString(_cursorIndexOfMethod);
            final int _tmpOutputScale;
            _tmpOutputScale = _cursor.getInt(_cursorIndexOfOutputScale);
            final String _tmpTotalAcquisitionCostCoefficient;
            _tmpTotalAcquisitionCostCoefficient = _cursor.getString(_cursorIndexOfTotalAcquisitionCostCoefficient);
            final int _tmpTotalAcquisitionCostScale;
            _tmpTotalAcquisitionCostScale = _cursor.getInt(_cursorIndexOfTotalAcquisitionCostScale);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final long _tmpApplicationSequence;
            _tmpApplicationSequence = _cursor.getLong(_cursorIndexOfApplicationSequence);
            _item = new PaymentLotAllocationPlanEntity(_tmpWalletRootId,_tmpPlanId,_tmpDisposalEventId,_tmpQuoteCurrency,_tmpMethod,_tmpOutputScale,_tmpTotalAcquisitionCostCoefficient,_tmpTotalAcquisitionCostScale,_tmpCreatedAtMillis,_tmpApplicationSequence);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Reads every allocation line across all roots, ordered by root, plan and position, so each
  // plan's lines appear together and in order.
  @Override
  public Object allAllocationsForIntegrity(
      final Continuation<? super List<PaymentLotAllocationEntity>> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM payment_lot_allocations\n"
            + "        ORDER BY walletRootId, planId, position\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PaymentLotAllocationEntity>>() {
      @Override
      @NonNull
      public List<PaymentLotAllocationEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfPlanId = CursorUtil.getColumnIndexOrThrow(_cursor, "planId");
          final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
          final int _cursorIndexOfLotId = CursorUtil.getColumnIndexOrThrow(_cursor, "lotId");
          final int _cursorIndexOfAmountSompi = CursorUtil.getColumnIndexOrThrow(_cursor, "amountSompi");
          final int _cursorIndexOfAcquisitionCostCoefficient = CursorUtil.getColumnIndexOrThrow(_cursor, "acquisitionCostCoefficient");
          final int _cursorIndexOfAcquisitionCostScale = CursorUtil.getColumnIndexOrThrow(_cursor, "acquisitionCostScale");
          final int _cursorIndexOfRemainingBeforeSompi = CursorUtil.getColumnIndexOrThrow(_cursor, "remainingBeforeSompi");
          final int _cursorIndexOfRemainingAfterSompi = CursorUtil.getColumnIndexOrThrow(_cursor, "remainingAfterSompi");
          final List<PaymentLotAllocationEntity> _result = new ArrayList<PaymentLotAllocationEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PaymentLotAllocationEntity _item;
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpPlanId;
            _tmpPlanId = _cursor.getString(_cursorIndexOfPlanId);
            final int _tmpPosition;
            _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
            final String _tmpLotId;
            _tmpLotId = _cursor.getString(_cursorIndexOfLotId);
            final long _tmpAmountSompi;
            _tmpAmountSompi = _cursor.getLong(_cursorIndexOfAmountSompi);
            final String _tmpAcquisitionCostCoefficient;
            _tmpAcquisitionCostCoefficient = _cursor.getString(_cursorIndexOfAcquisitionCostCoefficient);
            final int _tmpAcquisitionCostScale;
            _tmpAcquisitionCostScale = _cursor.getInt(_cursorIndexOfAcquisitionCostScale);
            final long _tmpRemainingBeforeSompi;
            _tmpRemainingBeforeSompi = _cursor.getLong(_cursorIndexOfRemainingBeforeSompi);
            final long _tmpRemainingAfterSompi;
            _tmpRemainingAfterSompi = _cursor.getLong(_cursorIndexOfRemainingAfterSompi);
            _item = new PaymentLotAllocationEntity(_tmpWalletRootId,_tmpPlanId,_tmpPosition,_tmpLotId,_tmpAmountSompi,_tmpAcquisitionCostCoefficient,_tmpAcquisitionCostScale,_tmpRemainingBeforeSompi,_tmpRemainingAfterSompi);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns an empty list because every mapped column is bound and read with the statement's and
  // cursor's built-in string, int and long accessors, so no type converter takes part.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
