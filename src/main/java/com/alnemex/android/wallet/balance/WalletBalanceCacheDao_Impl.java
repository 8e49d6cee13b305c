/*
 * Persists and reads a per-root balance cache in three SQLite tables through Room: unspent outputs
 * in wallet_utxo_cache, per-address summaries in wallet_balance_address_snapshots and
 * per-compartment scan progress in wallet_balance_scan_state. The constructor builds one insertion
 * adapter, two insert-then-update upsertion adapters and seven reusable delete statements on one
 * RoomDatabase. The protected suspend helpers run these inside short transactions of their own.
 * The eight public operations run the base-class body inside RoomDatabaseKt.withTransaction, so
 * whatever that body writes commits or rolls back together. Reads bind a pooled query on the
 * calling thread, run it through CoroutinesRoom.execute and map rows by column name.
 */
package com.alnemex.android.wallet.balance;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.EntityUpsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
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
 * Implements the abstract DAO. Every field is final and built once in the constructor, so the SQL
 * text and the bind layout of each statement stay fixed for the life of the instance. Any change
 * to a table's columns has to be mirrored in the insert SQL, the update SQL, both bind methods,
 * the column lookups and the entity constructor calls below.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class WalletBalanceCacheDao_Impl extends WalletBalanceCacheDao {
  // Database that owns every adapter and statement here. A helper's own
  // beginTransaction/endTransaction pair nests inside any transaction already open on it, such as
  // one opened by withTransaction in the public methods. Nothing the helper writes is committed
  // until that outermost transaction ends successfully.
  private final RoomDatabase __db;

  // Writes UTXO rows with INSERT OR ABORT. A row that breaks a table constraint aborts that
  // statement and throws. Because insertUtxos marks its transaction successful only after the
  // whole list is written, nothing from that call is committed when any row fails.
  private final EntityInsertionAdapter<WalletBalanceUtxoEntity> __insertionAdapterOfWalletBalanceUtxoEntity;

  // Reusable delete for one address under one root. It takes two bind arguments: the root at
  // position 1 and the address at position 2.
  private final SharedSQLiteStatement __preparedStmtOfDeleteUtxosForAddress;

  // Reusable delete for every UTXO row of one root. It takes a single bind argument and leaves
  // rows of other roots alone.
  private final SharedSQLiteStatement __preparedStmtOfDeleteUtxosForRoot;

  // Same one-argument, per-root delete for the snapshot table.
  private final SharedSQLiteStatement __preparedStmtOfDeleteSnapshotsForRoot;

  // Same one-argument, per-root delete for the scan-state table.
  private final SharedSQLiteStatement __preparedStmtOfDeleteScanStatesForRoot;

  // Delete with no WHERE clause and no bind arguments. It empties wallet_utxo_cache for every root
  // at once.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllUtxos;

  // Empties wallet_balance_address_snapshots for every root. It takes no bind arguments.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllSnapshots;

  // Empties wallet_balance_scan_state for every root. It takes no bind arguments.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllScanStates;

  // Create-or-overwrite writer for snapshots. The adapter first runs the plain INSERT built below.
  // When that INSERT fails on a unique constraint, the adapter runs the UPDATE keyed on
  // walletRootId and address instead, so one call leaves exactly one row for that pair.
  private final EntityUpsertionAdapter<WalletBalanceAddressSnapshotEntity> __upsertionAdapterOfWalletBalanceAddressSnapshotEntity;

  // Same insert-then-update writer for scan state. Its UPDATE selects the row by walletRootId and
  // compartment, so each root keeps at most one scan-state row per compartment.
  private final EntityUpsertionAdapter<WalletBalanceScanStateEntity> __upsertionAdapterOfWalletBalanceScanStateEntity;

  public WalletBalanceCacheDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // The adapter compiles createQuery's SQL once and reuses it for every entity in a list. bind
    // fills the nine placeholders in the same order as the column list in the SQL. Inserting a
    // column in the middle shifts every later index in bind.
    this.__insertionAdapterOfWalletBalanceUtxoEntity = new EntityInsertionAdapter<WalletBalanceUtxoEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR ABORT INTO `wallet_utxo_cache` (`walletRootId`,`address`,`transactionId`,`outputIndex`,`amountSompi`,`blockDaaScore`,`isCoinbase`,`observedAtMillis`,`spendClass`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final WalletBalanceUtxoEntity entity) {
        statement.bindString(1, entity.getWalletRootId());
        statement.bindString(2, entity.getAddress());
        statement.bindString(3, entity.getTransactionId());
        statement.bindLong(4, entity.getOutputIndex());
        statement.bindLong(5, entity.getAmountSompi());
        // blockDaaScore is the only nullable column of a UTXO row, so it alone goes through a null
        // check. Passing a null Long to bindLong would unbox it and throw before anything is
        // written.
        if (entity.getBlockDaaScore() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getBlockDaaScore());
        }
        // SQLite has no boolean type, so the flag is stored as 1 or 0. The readers below turn any
        // non-zero value back into true.
        final int _tmp = entity.isCoinbase() ? 1 : 0;
        statement.bindLong(7, _tmp);
        statement.bindLong(8, entity.getObservedAtMillis());
        statement.bindString(9, entity.getSpendClass());
      }
    };
    // Holds only the SQL text. The caller binds arguments after acquire and must call release when
    // done, so the one compiled statement can be reused by the next call.
    this.__preparedStmtOfDeleteUtxosForAddress = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The leading newline and indentation are only whitespace inside the statement and do not
        // change what SQLite executes.
        final String _query = "\n"
                + "        DELETE FROM wallet_utxo_cache\n"
                + "        WHERE walletRootId = ? AND address = ?\n"
                + "        ";
        return _query;
      }
    };
    // Deletes by root only. The single placeholder is bound at index 1 by deleteUtxosForRoot.
    this.__preparedStmtOfDeleteUtxosForRoot = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM wallet_utxo_cache WHERE walletRootId = ?";
        return _query;
      }
    };
    // Per-root delete for snapshots, bound the same way as the UTXO delete above.
    this.__preparedStmtOfDeleteSnapshotsForRoot = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM wallet_balance_address_snapshots WHERE walletRootId = ?";
        return _query;
      }
    };
    // Per-root delete for scan-state rows, bound the same way as the deletes above.
    this.__preparedStmtOfDeleteScanStatesForRoot = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM wallet_balance_scan_state WHERE walletRootId = ?";
        return _query;
      }
    };
    // No placeholders, so the delete helpers for whole tables skip the bind step entirely.
    this.__preparedStmtOfDeleteAllUtxos = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM wallet_utxo_cache";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllSnapshots = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM wallet_balance_address_snapshots";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllScanStates = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM wallet_balance_scan_state";
        return _query;
      }
    };
    // The insert half of the snapshot upsert uses a plain INSERT, whose conflict action defaults
    // to ABORT. The unique-constraint error it raises for an existing row is the signal the
    // upsertion adapter uses to run the UPDATE half instead. Adding OR REPLACE or OR IGNORE here
    // would stop the UPDATE from ever running.
    this.__upsertionAdapterOfWalletBalanceAddressSnapshotEntity = new EntityUpsertionAdapter<WalletBalanceAddressSnapshotEntity>(new EntityInsertionAdapter<WalletBalanceAddressSnapshotEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT INTO `wallet_balance_address_snapshots` (`walletRootId`,`address`,`totalSompi`,`nonCoinbaseSompi`,`coinbaseSompi`,`utxoCount`,`snapshotHash`,`lastSuccessGeneration`,`scanStatus`,`lastSuccessAtMillis`,`lastAttemptAtMillis`,`nextRetryAtMillis`,`failureClass`,`revision`,`lastSourceId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final WalletBalanceAddressSnapshotEntity entity) {
        statement.bindString(1, entity.getWalletRootId());
        statement.bindString(2, entity.getAddress());
        // Nine of the fifteen columns are bound through a null check, so a missing value is stored
        // as SQL NULL. walletRootId, address, utxoCount, scanStatus, lastAttemptAtMillis and
        // revision are bound directly, so the entity must always supply them.
        if (entity.getTotalSompi() == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, entity.getTotalSompi());
        }
        if (entity.getNonCoinbaseSompi() == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, entity.getNonCoinbaseSompi());
        }
        if (entity.getCoinbaseSompi() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getCoinbaseSompi());
        }
        statement.bindLong(6, entity.getUtxoCount());
        if (entity.getSnapshotHash() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getSnapshotHash());
        }
        if (entity.getLastSuccessGeneration() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.getLastSuccessGeneration());
        }
        statement.bindString(9, entity.getScanStatus());
        if (entity.getLastSuccessAtMillis() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getLastSuccessAtMillis());
        }
        statement.bindLong(11, entity.getLastAttemptAtMillis());
        if (entity.getNextRetryAtMillis() == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, entity.getNextRetryAtMillis());
        }
        if (entity.getFailureClass() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getFailureClass());
        }
        statement.bindLong(14, entity.getRevision());
        if (entity.getLastSourceId() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getLastSourceId());
        }
      }
    }, new EntityDeletionOrUpdateAdapter<WalletBalanceAddressSnapshotEntity>(__db) {
      // The update half rewrites all fifteen columns, including the two key columns. Those key
      // columns are bound to the same values as the WHERE clause, so the overwritten row keeps its
      // identity and only its other fields change.
      @Override
      @NonNull
      protected String createQuery() {
        return "UPDATE `wallet_balance_address_snapshots` SET `walletRootId` = ?,`address` = ?,`totalSompi` = ?,`nonCoinbaseSompi` = ?,`coinbaseSompi` = ?,`utxoCount` = ?,`snapshotHash` = ?,`lastSuccessGeneration` = ?,`scanStatus` = ?,`lastSuccessAtMillis` = ?,`lastAttemptAtMillis` = ?,`nextRetryAtMillis` = ?,`failureClass` = ?,`revision` = ?,`lastSourceId` = ? WHERE `walletRootId` = ? AND `address` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final WalletBalanceAddressSnapshotEntity entity) {
        statement.bindString(1, entity.getWalletRootId());
        statement.bindString(2, entity.getAddress());
        if (entity.getTotalSompi() == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, entity.getTotalSompi());
        }
        if (entity.getNonCoinbaseSompi() == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, entity.getNonCoinbaseSompi());
        }
        if (entity.getCoinbaseSompi() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getCoinbaseSompi());
        }
        statement.bindLong(6, entity.getUtxoCount());
        if (entity.getSnapshotHash() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getSnapshotHash());
        }
        if (entity.getLastSuccessGeneration() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.getLastSuccessGeneration());
        }
        statement.bindString(9, entity.getScanStatus());
        if (entity.getLastSuccessAtMillis() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getLastSuccessAtMillis());
        }
        statement.bindLong(11, entity.getLastAttemptAtMillis());
        if (entity.getNextRetryAtMillis() == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, entity.getNextRetryAtMillis());
        }
        if (entity.getFailureClass() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getFailureClass());
        }
        statement.bindLong(14, entity.getRevision());
        if (entity.getLastSourceId() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getLastSourceId());
        }
        // Placeholders 16 and 17 belong to the WHERE clause and pick the row to overwrite. If no
        // row matches, the UPDATE changes nothing and raises no error.
        statement.bindString(16, entity.getWalletRootId());
        statement.bindString(17, entity.getAddress());
      }
    });
    // Scan-state upsert, built the same way as the snapshot one. It has twelve columns; the
    // UPDATE's WHERE uses walletRootId and compartment rather than address.
    this.__upsertionAdapterOfWalletBalanceScanStateEntity = new EntityUpsertionAdapter<WalletBalanceScanStateEntity>(new EntityInsertionAdapter<WalletBalanceScanStateEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT INTO `wallet_balance_scan_state` (`walletRootId`,`compartment`,`runGeneration`,`afterAccount`,`afterChain`,`afterAddressIndex`,`sourceId`,`attemptedCount`,`failureCount`,`startedAtMillis`,`lastCompletedAtMillis`,`updatedAtMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final WalletBalanceScanStateEntity entity) {
        statement.bindString(1, entity.getWalletRootId());
        statement.bindString(2, entity.getCompartment());
        statement.bindLong(3, entity.getRunGeneration());
        // afterAccount, afterChain, afterAddressIndex and lastCompletedAtMillis are the only
        // nullable scan-state columns. Each is null-checked, and the three after* values are
        // written with bindLong even though they are read back with getInt.
        if (entity.getAfterAccount() == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, entity.getAfterAccount());
        }
        if (entity.getAfterChain() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getAfterChain());
        }
        if (entity.getAfterAddressIndex() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getAfterAddressIndex());
        }
        // sourceId, the two counters and both required timestamps are bound directly and must be
        // present on every scan-state entity.
        statement.bindString(7, entity.getSourceId());
        statement.bindLong(8, entity.getAttemptedCount());
        statement.bindLong(9, entity.getFailureCount());
        statement.bindLong(10, entity.getStartedAtMillis());
        if (entity.getLastCompletedAtMillis() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getLastCompletedAtMillis());
        }
        statement.bindLong(12, entity.getUpdatedAtMillis());
      }
    }, new EntityDeletionOrUpdateAdapter<WalletBalanceScanStateEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "UPDATE `wallet_balance_scan_state` SET `walletRootId` = ?,`compartment` = ?,`runGeneration` = ?,`afterAccount` = ?,`afterChain` = ?,`afterAddressIndex` = ?,`sourceId` = ?,`attemptedCount` = ?,`failureCount` = ?,`startedAtMillis` = ?,`lastCompletedAtMillis` = ?,`updatedAtMillis` = ? WHERE `walletRootId` = ? AND `compartment` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final WalletBalanceScanStateEntity entity) {
        statement.bindString(1, entity.getWalletRootId());
        statement.bindString(2, entity.getCompartment());
        statement.bindLong(3, entity.getRunGeneration());
        if (entity.getAfterAccount() == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, entity.getAfterAccount());
        }
        if (entity.getAfterChain() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getAfterChain());
        }
        if (entity.getAfterAddressIndex() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getAfterAddressIndex());
        }
        statement.bindString(7, entity.getSourceId());
        statement.bindLong(8, entity.getAttemptedCount());
        statement.bindLong(9, entity.getFailureCount());
        statement.bindLong(10, entity.getStartedAtMillis());
        if (entity.getLastCompletedAtMillis() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getLastCompletedAtMillis());
        }
        statement.bindLong(12, entity.getUpdatedAtMillis());
        // Positions 13 and 14 bind the WHERE key, root then compartment, in the same order as the
        // UPDATE text.
        statement.bindString(13, entity.getWalletRootId());
        statement.bindString(14, entity.getCompartment());
      }
    });
  }

  // Writes the whole list in one transaction on Room's transaction executor, chosen by the true
  // flag. Each entity is bound to the one compiled statement and executed in turn.
  // setTransactionSuccessful is reached only if every insert returned, so an exception part-way
  // leaves none of the list committed. An empty list opens and commits a transaction that writes
  // nothing.
  @Override
  protected Object insertUtxos(final List<WalletBalanceUtxoEntity> utxos,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfWalletBalanceUtxoEntity.insert(utxos);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          // endTransaction runs even when an insert throws. Without the success mark it rolls
          // back, and the exception then propagates to the awaiting coroutine.
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Runs the base-class body inside one suspending transaction. withTransaction begins it, passes
  // its own continuation through to super, and commits only if the body returns normally. A thrown
  // exception rolls back everything the body wrote and is rethrown to the caller. The stored scan
  // state the body returns is passed back unchanged.
  @Override
  public Object recordScanState(final WalletBalanceScanStateEntity value,
      final Continuation<? super WalletBalanceScanStateEntity> $completion) {
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> super.recordScanState(value, __cont), $completion);
  }

  // Hands the snapshot draft, the UTXO list and the scan state to the base-class body together
  // inside one transaction. Anything the body writes from the three inputs is committed as a unit
  // or not at all. The snapshot the body returns becomes the result.
  @Override
  public Object reconcileSuccess(final WalletBalanceAddressSnapshotEntity snapshotDraft,
      final List<WalletBalanceUtxoEntity> utxos, final WalletBalanceScanStateEntity scanState,
      final Continuation<? super WalletBalanceAddressSnapshotEntity> $completion) {
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> super.reconcileSuccess(snapshotDraft, utxos, scanState, __cont), $completion);
  }

  // Same transactional wrapper for the failure path. The failure description and the scan state
  // reach super together, and the snapshot returned by the body is passed back. An exception in
  // the body leaves all three tables as they were before the call.
  @Override
  public Object recordFailure(final WalletBalanceFailedReconciliation failure,
      final WalletBalanceScanStateEntity scanState,
      final Continuation<? super WalletBalanceAddressSnapshotEntity> $completion) {
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> super.recordFailure(failure, scanState, __cont), $completion);
  }

  // Wraps a read in a transaction so every query the body issues runs within that same transaction
  // rather than each taking its own. Inside a withTransaction body, Room runs the protected
  // helpers on that transaction's thread, so they also see any writes the body has made but not
  // yet committed.
  @Override
  public Object readRoot(final String walletRootId,
      final Continuation<? super WalletBalanceRootEntities> $completion) {
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> super.readRoot(walletRootId, __cont), $completion);
  }

  // Transactional read for one compartment of a root. The address list is passed through to super
  // untouched; how it is used is decided by the base-class body.
  @Override
  public Object readCompartment(final String walletRootId, final String compartment,
      final List<String> addresses,
      final Continuation<? super WalletBalanceCompartmentEntities> $completion) {
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> super.readCompartment(walletRootId, compartment, addresses, __cont), $completion);
  }

  // Transactional read scoped to a single root and address pair, using the same wrapper as
  // readRoot.
  @Override
  public Object readAddress(final String walletRootId, final String address,
      final Continuation<? super WalletBalanceAddressEntities> $completion) {
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> super.readAddress(walletRootId, address, __cont), $completion);
  }

  // Runs the base-class clearing body inside one transaction. If that body deletes from several
  // tables, a failure part-way rolls all of them back, so no table is left cleared while the
  // others still hold rows for the root.
  @Override
  public Object clearRoot(final String walletRootId, final Continuation<? super Unit> $completion) {
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> super.clearRoot(walletRootId, __cont), $completion);
  }

  // Same transactional wrapper for clearing every root. The base-class body decides which tables
  // it empties.
  @Override
  public Object clearAll(final Continuation<? super Unit> $completion) {
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> super.clearAll(__cont), $completion);
  }

  // Binds the root and address before opening the transaction, then runs executeUpdateDelete
  // inside a begin/end pair on the transaction executor. The affected-row count is discarded. An
  // address with no cached rows succeeds and changes nothing.
  @Override
  protected Object deleteUtxosForAddress(final String walletRootId, final String address,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // acquire hands out the shared compiled statement. The outer finally returns it with
        // release even when the delete throws; without that, later calls would each compile a
        // fresh statement instead of reusing this one.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteUtxosForAddress.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, walletRootId);
        _argIndex = 2;
        _stmt.bindString(_argIndex, address);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteUtxosForAddress.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes every UTXO row whose walletRootId matches the argument, with the same acquire, bind,
  // transaction and release order as the per-address delete.
  @Override
  protected Object deleteUtxosForRoot(final String walletRootId,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteUtxosForRoot.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, walletRootId);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteUtxosForRoot.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes every snapshot row of one root. Snapshots of other roots and the other two tables are
  // untouched.
  @Override
  protected Object deleteSnapshotsForRoot(final String walletRootId,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteSnapshotsForRoot.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, walletRootId);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteSnapshotsForRoot.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes every scan-state row of one root, whatever its compartment.
  @Override
  protected Object deleteScanStatesForRoot(final String walletRootId,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteScanStatesForRoot.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, walletRootId);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteScanStatesForRoot.release(_stmt);
        }
      }
    }, $completion);
  }

  // Empties the UTXO table for all roots. It has no bind step because the statement has no
  // placeholders; the transaction and release order match the per-root helpers.
  @Override
  protected Object deleteAllUtxos(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllUtxos.acquire();
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteAllUtxos.release(_stmt);
        }
      }
    }, $completion);
  }

  // Empties the snapshot table for all roots, using the same acquire, execute and release order as
  // deleteAllUtxos.
  @Override
  protected Object deleteAllSnapshots(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllSnapshots.acquire();
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteAllSnapshots.release(_stmt);
        }
      }
    }, $completion);
  }

  // Empties the scan-state table for all roots, in the same pattern as the other whole-table
  // deletes.
  @Override
  protected Object deleteAllScanStates(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllScanStates.acquire();
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteAllScanStates.release(_stmt);
        }
      }
    }, $completion);
  }

  // Writes one snapshot, creating or replacing it. For a new root and address pair the INSERT
  // succeeds. A second call with the same pair makes the INSERT fail on the key, so the adapter
  // runs the UPDATE, leaving one row that holds the second call's values.
  @Override
  protected Object upsertSnapshot(final WalletBalanceAddressSnapshotEntity snapshot,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __upsertionAdapterOfWalletBalanceAddressSnapshotEntity.upsert(snapshot);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Creates or overwrites the scan-state row for the entity's root and compartment, inside its own
  // short transaction on the transaction executor.
  @Override
  protected Object upsertScanState(final WalletBalanceScanStateEntity scanState,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __upsertionAdapterOfWalletBalanceScanStateEntity.upsert(scanState);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Binds root and address on the calling thread, then runs the query with the false flag, so it
  // is not wrapped in a transaction of its own. The cancellation signal is cancelled if the
  // calling coroutine is cancelled. Returns the matching row, or null when none exists.
  @Override
  protected Object snapshot(final String walletRootId, final String address,
      final Continuation<? super WalletBalanceAddressSnapshotEntity> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM wallet_balance_address_snapshots\n"
            + "        WHERE walletRootId = ? AND address = ?\n"
            + "        LIMIT 1\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindString(_argIndex, address);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<WalletBalanceAddressSnapshotEntity>() {
      @Override
      @Nullable
      public WalletBalanceAddressSnapshotEntity call() throws Exception {
        // With maybeCopy false the live cursor is returned rather than a copied one. The finally
        // block closes it and returns the pooled query on the success path, the no-row path and
        // the error path alike.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are resolved by name once, before any row is read.
          // getColumnIndexOrThrow throws if the SELECT * result lacks a column the entity needs,
          // so a schema mismatch fails at once instead of reading the wrong column.
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
          final int _cursorIndexOfTotalSompi = CursorUtil.getColumnIndexOrThrow(_cursor, "totalSompi");
          final int _cursorIndexOfNonCoinbaseSompi = CursorUtil.getColumnIndexOrThrow(_cursor, "nonCoinbaseSompi");
          final int _cursorIndexOfCoinbaseSompi = CursorUtil.getColumnIndexOrThrow(_cursor, "coinbaseSompi");
          final int _cursorIndexOfUtxoCount = CursorUtil.getColumnIndexOrThrow(_cursor, "utxoCount");
          final int _cursorIndexOfSnapshotHash = CursorUtil.getColumnIndexOrThrow(_cursor, "snapshotHash");
          final int _cursorIndexOfLastSuccessGeneration = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSuccessGeneration");
          final int _cursorIndexOfScanStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "scanStatus");
          final int _cursorIndexOfLastSuccessAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSuccessAtMillis");
          final int _cursorIndexOfLastAttemptAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "lastAttemptAtMillis");
          final int _cursorIndexOfNextRetryAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "nextRetryAtMillis");
          final int _cursorIndexOfFailureClass = CursorUtil.getColumnIndexOrThrow(_cursor, "failureClass");
          final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
          final int _cursorIndexOfLastSourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSourceId");
          final WalletBalanceAddressSnapshotEntity _result;
          // With LIMIT 1 and moveToFirst, at most one row is mapped. An empty cursor yields null,
          // which callers of snapshot must handle.
          if (_cursor.moveToFirst()) {
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpAddress;
            _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            final Long _tmpTotalSompi;
            // Each nullable column is tested with isNull first. getLong on a NULL cell returns 0,
            // which would turn a missing total into a real zero amount.
            if (_cursor.isNull(_cursorIndexOfTotalSompi)) {
              _tmpTotalSompi = null;
            } else {
              _tmpTotalSompi = _cursor.getLong(_cursorIndexOfTotalSompi);
            }
            final Long _tmpNonCoinbaseSompi;
            if (_cursor.isNull(_cursorIndexOfNonCoinbaseSompi)) {
              _tmpNonCoinbaseSompi = null;
            } else {
              _tmpNonCoinbaseSompi = _cursor.getLong(_cursorIndexOfNonCoinbaseSompi);
            }
            final Long _tmpCoinbaseSompi;
            if (_cursor.isNull(_cursorIndexOfCoinbaseSompi)) {
              _tmpCoinbaseSompi = null;
            } else {
              _tmpCoinbaseSompi = _cursor.getLong(_cursorIndexOfCoinbaseSompi);
            }
            // utxoCount, scanStatus, lastAttemptAtMillis and revision are read without a null
            // check, matching their direct binding on write.
            final long _tmpUtxoCount;
            _tmpUtxoCount = _cursor.getLong(_cursorIndexOfUtxoCount);
            final String _tmpSnapshotHash;
            if (_cursor.isNull(_cursorIndexOfSnapshotHash)) {
              _tmpSnapshotHash = null;
            } else {
              _tmpSnapshotHash = _cursor.getString(_cursorIndexOfSnapshotHash);
            }
            final Long _tmpLastSuccessGeneration;
            if (_cursor.isNull(_cursorIndexOfLastSuccessGeneration)) {
              _tmpLastSuccessGeneration = null;
            } else {
              _tmpLastSuccessGeneration = _cursor.getLong(_cursorIndexOfLastSuccessGeneration);
            }
            final String _tmpScanStatus;
            _tmpScanStatus = _cursor.getString(_cursorIndexOfScanStatus);
            final Long _tmpLastSuccessAtMillis;
            if (_cursor.isNull(_cursorIndexOfLastSuccessAtMillis)) {
              _tmpLastSuccessAtMillis = null;
            } else {
              _tmpLastSuccessAtMillis = _cursor.getLong(_cursorIndexOfLastSuccessAtMillis);
            }
            final long _tmpLastAttemptAtMillis;
            _tmpLastAttemptAtMillis = _cursor.getLong(_cursorIndexOfLastAttemptAtMillis);
            final Long _tmpNextRetryAtMillis;
            if (_cursor.isNull(_cursorIndexOfNextRetryAtMillis)) {
              _tmpNextRetryAtMillis = null;
            } else {
              _tmpNextRetryAtMillis = _cursor.getLong(_cursorIndexOfNextRetryAtMillis);
            }
            final String _tmpFailureClass;
            if (_cursor.isNull(_cursorIndexOfFailureClass)) {
              _tmpFailureClass = null;
            } else {
              _tmpFailureClass = _cursor.getString(_cursorIndexOfFailureClass);
            }
            final long _tmpRevision;
            _tmpRevision = _cursor.getLong(_cursorIndexOfRevision);
            final String _tmpLastSourceId;
            if (_cursor.isNull(_cursorIndexOfLastSourceId)) {
              _tmpLastSourceId = null;
            } else {
              _tmpLastSourceId = _cursor.getString(_cursorIndexOfLastSourceId);
            }
            // Constructor arguments follow the table's column order. Adding a column means
            // updating this call, the index lookups and both bind methods of the snapshot upsert.
            _result = new WalletBalanceAddressSnapshotEntity(_tmpWalletRootId,_tmpAddress,_tmpTotalSompi,_tmpNonCoinbaseSompi,_tmpCoinbaseSompi,_tmpUtxoCount,_tmpSnapshotHash,_tmpLastSuccessGeneration,_tmpScanStatus,_tmpLastSuccessAtMillis,_tmpLastAttemptAtMillis,_tmpNextRetryAtMillis,_tmpFailureClass,_tmpRevision,_tmpLastSourceId);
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

  // Returns every snapshot of one root sorted by address. The list is empty, never null, when the
  // root has no rows, because the ArrayList is created before the loop and returned as is.
  @Override
  protected Object snapshotsForRoot(final String walletRootId,
      final Continuation<? super List<WalletBalanceAddressSnapshotEntity>> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM wallet_balance_address_snapshots\n"
            + "        WHERE walletRootId = ?\n"
            + "        ORDER BY address ASC\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<WalletBalanceAddressSnapshotEntity>>() {
      @Override
      @NonNull
      public List<WalletBalanceAddressSnapshotEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
          final int _cursorIndexOfTotalSompi = CursorUtil.getColumnIndexOrThrow(_cursor, "totalSompi");
          final int _cursorIndexOfNonCoinbaseSompi = CursorUtil.getColumnIndexOrThrow(_cursor, "nonCoinbaseSompi");
          final int _cursorIndexOfCoinbaseSompi = CursorUtil.getColumnIndexOrThrow(_cursor, "coinbaseSompi");
          final int _cursorIndexOfUtxoCount = CursorUtil.getColumnIndexOrThrow(_cursor, "utxoCount");
          final int _cursorIndexOfSnapshotHash = CursorUtil.getColumnIndexOrThrow(_cursor, "snapshotHash");
          final int _cursorIndexOfLastSuccessGeneration = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSuccessGeneration");
          final int _cursorIndexOfScanStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "scanStatus");
          final int _cursorIndexOfLastSuccessAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSuccessAtMillis");
          final int _cursorIndexOfLastAttemptAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "lastAttemptAtMillis");
          final int _cursorIndexOfNextRetryAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "nextRetryAtMillis");
          final int _cursorIndexOfFailureClass = CursorUtil.getColumnIndexOrThrow(_cursor, "failureClass");
          final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
          final int _cursorIndexOfLastSourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSourceId");
          // The list is pre-sized to the cursor's row count. moveToNext starts before the first
          // row, so the loop visits each row exactly once and skips the body on an empty result.
          final List<WalletBalanceAddressSnapshotEntity> _result = new ArrayList<WalletBalanceAddressSnapshotEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final WalletBalanceAddressSnapshotEntity _item;
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpAddress;
            _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            final Long _tmpTotalSompi;
            if (_cursor.isNull(_cursorIndexOfTotalSompi)) {
              _tmpTotalSompi = null;
            } else {
              _tmpTotalSompi = _cursor.getLong(_cursorIndexOfTotalSompi);
            }
            final Long _tmpNonCoinbaseSompi;
            if (_cursor.isNull(_cursorIndexOfNonCoinbaseSompi)) {
              _tmpNonCoinbaseSompi = null;
            } else {
              _tmpNonCoinbaseSompi = _cursor.getLong(_cursorIndexOfNonCoinbaseSompi);
            }
            final Long _tmpCoinbaseSompi;
            if (_cursor.isNull(_cursorIndexOfCoinbaseSompi)) {
              _tmpCoinbaseSompi = null;
            } else {
              _tmpCoinbaseSompi = _cursor.getLong(_cursorIndexOfCoinbaseSompi);
            }
            final long _tmpUtxoCount;
            _tmpUtxoCount = _cursor.getLong(_cursorIndexOfUtxoCount);
            final String _tmpSnapshotHash;
            if (_cursor.isNull(_cursorIndexOfSnapshotHash)) {
              _tmpSnapshotHash = null;
            } else {
              _tmpSnapshotHash = _cursor.getString(_cursorIndexOfSnapshotHash);
            }
            final Long _tmpLastSuccessGeneration;
            if (_cursor.isNull(_cursorIndexOfLastSuccessGeneration)) {
              _tmpLastSuccessGeneration = null;
            } else {
              _tmpLastSuccessGeneration = _cursor.getLong(_cursorIndexOfLastSuccessGeneration);
            }
            final String _tmpScanStatus;
            _tmpScanStatus = _cursor.getString(_cursorIndexOfScanStatus);
            final Long _tmpLastSuccessAtMillis;
            if (_cursor.isNull(_cursorIndexOfLastSuccessAtMillis)) {
              _tmpLastSuccessAtMillis = null;
            } else {
              _tmpLastSuccessAtMillis = _cursor.getLong(_cursorIndexOfLastSuccessAtMillis);
            }
            final long _tmpLastAttemptAtMillis;
            _tmpLastAttemptAtMillis = _cursor.getLong(_cursorIndexOfLastAttemptAtMillis);
            final Long _tmpNextRetryAtMillis;
            if (_cursor.isNull(_cursorIndexOfNextRetryAtMillis)) {
              _tmpNextRetryAtMillis = null;
            } else {
              _tmpNextRetryAtMillis = _cursor.getLong(_cursorIndexOfNextRetryAtMillis);
            }
            final String _tmpFailureClass;
            if (_cursor.isNull(_cursorIndexOfFailureClass)) {
              _tmpFailureClass = null;
            } else {
              _tmpFailureClass = _cursor.getString(_cursorIndexOfFailureClass);
            }
            final long _tmpRevision;
            _tmpRevision = _cursor.getLong(_cursorIndexOfRevision);
            final String _tmpLastSourceId;
            if (_cursor.isNull(_cursorIndexOfLastSourceId)) {
              _tmpLastSourceId = null;
            } else {
              _tmpLastSourceId = _cursor.getString(_cursorIndexOfLastSourceId);
            }
            _item = new WalletBalanceAddressSnapshotEntity(_tmpWalletRootId,_tmpAddress,_tmpTotalSompi,_tmpNonCoinbaseSompi,_tmpCoinbaseSompi,_tmpUtxoCount,_tmpSnapshotHash,_tmpLastSuccessGeneration,_tmpScanStatus,_tmpLastSuccessAtMillis,_tmpLastAttemptAtMillis,_tmpNextRetryAtMillis,_tmpFailureClass,_tmpRevision,_tmpLastSourceId);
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

  // Selects snapshots of one root whose address is in the given list, sorted by address. The SQL
  // is rebuilt on every call because the number of placeholders depends on the list size.
  @Override
  protected Object snapshotsForAddresses(final String walletRootId, final List<String> addresses,
      final Continuation<? super List<WalletBalanceAddressSnapshotEntity>> $completion) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("\n");
    _stringBuilder.append("        SELECT * FROM wallet_balance_address_snapshots");
    _stringBuilder.append("\n");
    _stringBuilder.append("        WHERE walletRootId = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND address IN (");
    // The placeholder count follows the list size. For addresses [a, b, c], appendPlaceholders
    // writes ?,?,? and argCount is 1 + 3 = 4, with the root at index 1 and a, b and c at indexes
    // 2, 3 and 4.
    final int _inputSize = addresses.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    _stringBuilder.append("\n");
    _stringBuilder.append("        ORDER BY address ASC");
    _stringBuilder.append("\n");
    _stringBuilder.append("        ");
    final String _sql = _stringBuilder.toString();
    // An empty list gives IN (), which SQLite treats as matching nothing, so the result is an
    // empty list. A list longer than SQLite's host-parameter limit makes the statement fail when
    // it is prepared.
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    // Addresses are bound in the list's iteration order. A duplicate address gets its own
    // placeholder, but the IN test still returns each matching row only once.
    for (String _item : addresses) {
      _statement.bindString(_argIndex, _item);
      _argIndex++;
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<WalletBalanceAddressSnapshotEntity>>() {
      @Override
      @NonNull
      public List<WalletBalanceAddressSnapshotEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
          final int _cursorIndexOfTotalSompi = CursorUtil.getColumnIndexOrThrow(_cursor, "totalSompi");
          final int _cursorIndexOfNonCoinbaseSompi = CursorUtil.getColumnIndexOrThrow(_cursor, "nonCoinbaseSompi");
          final int _cursorIndexOfCoinbaseSompi = CursorUtil.getColumnIndexOrThrow(_cursor, "coinbaseSompi");
          final int _cursorIndexOfUtxoCount = CursorUtil.getColumnIndexOrThrow(_cursor, "utxoCount");
          final int _cursorIndexOfSnapshotHash = CursorUtil.getColumnIndexOrThrow(_cursor, "snapshotHash");
          final int _cursorIndexOfLastSuccessGeneration = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSuccessGeneration");
          final int _cursorIndexOfScanStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "scanStatus");
          final int _cursorIndexOfLastSuccessAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSuccessAtMillis");
          final int _cursorIndexOfLastAttemptAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "lastAttemptAtMillis");
          final int _cursorIndexOfNextRetryAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "nextRetryAtMillis");
          final int _cursorIndexOfFailureClass = CursorUtil.getColumnIndexOrThrow(_cursor, "failureClass");
          final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
          final int _cursorIndexOfLastSourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSourceId");
          final List<WalletBalanceAddressSnapshotEntity> _result = new ArrayList<WalletBalanceAddressSnapshotEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final WalletBalanceAddressSnapshotEntity _item_1;
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpAddress;
            _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            final Long _tmpTotalSompi;
            if (_cursor.isNull(_cursorIndexOfTotalSompi)) {
              _tmpTotalSompi = null;
            } else {
              _tmpTotalSompi = _cursor.getLong(_cursorIndexOfTotalSompi);
            }
            final Long _tmpNonCoinbaseSompi;
            if (_cursor.isNull(_cursorIndexOfNonCoinbaseSompi)) {
              _tmpNonCoinbaseSompi = null;
            } else {
              _tmpNonCoinbaseSompi = _cursor.getLong(_cursorIndexOfNonCoinbaseSompi);
            }
            final Long _tmpCoinbaseSompi;
            if (_cursor.isNull(_cursorIndexOfCoinbaseSompi)) {
              _tmpCoinbaseSompi = null;
            } else {
              _tmpCoinbaseSompi = _cursor.getLong(_cursorIndexOfCoinbaseSompi);
            }
            final long _tmpUtxoCount;
            _tmpUtxoCount = _cursor.getLong(_cursorIndexOfUtxoCount);
            final String _tmpSnapshotHash;
            if (_cursor.isNull(_cursorIndexOfSnapshotHash)) {
              _tmpSnapshotHash = null;
            } else {
              _tmpSnapshotHash = _cursor.getString(_cursorIndexOfSnapshotHash);
            }
            final Long _tmpLastSuccessGeneration;
            if (_cursor.isNull(_cursorIndexOfLastSuccessGeneration)) {
              _tmpLastSuccessGeneration = null;
            } else {
              _tmpLastSuccessGeneration = _cursor.getLong(_cursorIndexOfLastSuccessGeneration);
            }
            final String _tmpScanStatus;
            _tmpScanStatus = _cursor.getString(_cursorIndexOfScanStatus);
            final Long _tmpLastSuccessAtMillis;
            if (_cursor.isNull(_cursorIndexOfLastSuccessAtMillis)) {
              _tmpLastSuccessAtMillis = null;
            } else {
              _tmpLastSuccessAtMillis = _cursor.getLong(_cursorIndexOfLastSuccessAtMillis);
            }
            final long _tmpLastAttemptAtMillis;
            _tmpLastAttemptAtMillis = _cursor.getLong(_cursorIndexOfLastAttemptAtMillis);
            final Long _tmpNextRetryAtMillis;
            if (_cursor.isNull(_cursorIndexOfNextRetryAtMillis)) {
              _tmpNextRetryAtMillis = null;
            } else {
              _tmpNextRetryAtMillis = _cursor.getLong(_cursorIndexOfNextRetryAtMillis);
            }
            final String _tmpFailureClass;
            if (_cursor.isNull(_cursorIndexOfFailureClass)) {
              _tmpFailureClass = null;
            } else {
              _tmpFailureClass = _cursor.getString(_cursorIndexOfFailureClass);
            }
            final long _tmpRevision;
            _tmpRevision = _cursor.getLong(_cursorIndexOfRevision);
            final String _tmpLastSourceId;
            if (_cursor.isNull(_cursorIndexOfLastSourceId)) {
              _tmpLastSourceId = null;
            } else {
              _tmpLastSourceId = _cursor.getString(_cursorIndexOfLastSourceId);
            }
            _item_1 = new WalletBalanceAddressSnapshotEntity(_tmpWalletRootId,_tmpAddress,_tmpTotalSompi,_tmpNonCoinbaseSompi,_tmpCoinbaseSompi,_tmpUtxoCount,_tmpSnapshotHash,_tmpLastSuccessGeneration,_tmpScanStatus,_tmpLastSuccessAtMillis,_tmpLastAttemptAtMillis,_tmpNextRetryAtMillis,_tmpFailureClass,_tmpRevision,_tmpLastSourceId);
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

  // Returns every cached UTXO of one root. Ordering by address, then transactionId, then
  // outputIndex makes the result stable, so two reads of unchanged data list the outputs in the
  // same order.
  @Override
  protected Object utxosForRoot(final String walletRootId,
      final Continuation<? super List<WalletBalanceUtxoEntity>> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM wallet_utxo_cache\n"
            + "        WHERE walletRootId = ?\n"
            + "        ORDER BY address ASC, transactionId ASC, outputIndex ASC\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<WalletBalanceUtxoEntity>>() {
      @Override
      @NonNull
      public List<WalletBalanceUtxoEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
          final int _cursorIndexOfTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "transactionId");
          final int _cursorIndexOfOutputIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "outputIndex");
          final int _cursorIndexOfAmountSompi = CursorUtil.getColumnIndexOrThrow(_cursor, "amountSompi");
          final int _cursorIndexOfBlockDaaScore = CursorUtil.getColumnIndexOrThrow(_cursor, "blockDaaScore");
          final int _cursorIndexOfIsCoinbase = CursorUtil.getColumnIndexOrThrow(_cursor, "isCoinbase");
          final int _cursorIndexOfObservedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "observedAtMillis");
          final int _cursorIndexOfSpendClass = CursorUtil.getColumnIndexOrThrow(_cursor, "spendClass");
          // Pre-sized from getCount. A root with no cached outputs returns an empty list rather
          // than null.
          final List<WalletBalanceUtxoEntity> _result = new ArrayList<WalletBalanceUtxoEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final WalletBalanceUtxoEntity _item;
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpAddress;
            _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            final String _tmpTransactionId;
            _tmpTransactionId = _cursor.getString(_cursorIndexOfTransactionId);
            final long _tmpOutputIndex;
            _tmpOutputIndex = _cursor.getLong(_cursorIndexOfOutputIndex);
            final long _tmpAmountSompi;
            _tmpAmountSompi = _cursor.getLong(_cursorIndexOfAmountSompi);
            final Long _tmpBlockDaaScore;
            if (_cursor.isNull(_cursorIndexOfBlockDaaScore)) {
              _tmpBlockDaaScore = null;
            } else {
              _tmpBlockDaaScore = _cursor.getLong(_cursorIndexOfBlockDaaScore);
            }
            final boolean _tmpIsCoinbase;
            final int _tmp;
            // isCoinbase comes back as an integer. Any non-zero value, not just 1, reads as true,
            // which mirrors the 1/0 written by the insertion adapter.
            _tmp = _cursor.getInt(_cursorIndexOfIsCoinbase);
            _tmpIsCoinbase = _tmp != 0;
            final long _tmpObservedAtMillis;
            _tmpObservedAtMillis = _cursor.getLong(_cursorIndexOfObservedAtMillis);
            final String _tmpSpendClass;
            _tmpSpendClass = _cursor.getString(_cursorIndexOfSpendClass);
            // Argument order matches the nine insert columns; a column change has to be made here,
            // in the index lookups above and in the insertion adapter.
            _item = new WalletBalanceUtxoEntity(_tmpWalletRootId,_tmpAddress,_tmpTransactionId,_tmpOutputIndex,_tmpAmountSompi,_tmpBlockDaaScore,_tmpIsCoinbase,_tmpObservedAtMillis,_tmpSpendClass);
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

  // Returns one address's UTXOs under one root, sorted by transactionId then outputIndex. Address
  // is left out of the ORDER BY because every row shares it.
  @Override
  protected Object utxosForAddress(final String walletRootId, final String address,
      final Continuation<? super List<WalletBalanceUtxoEntity>> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM wallet_utxo_cache\n"
            + "        WHERE walletRootId = ? AND address = ?\n"
            + "        ORDER BY transactionId ASC, outputIndex ASC\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindString(_argIndex, address);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<WalletBalanceUtxoEntity>>() {
      @Override
      @NonNull
      public List<WalletBalanceUtxoEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
          final int _cursorIndexOfTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "transactionId");
          final int _cursorIndexOfOutputIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "outputIndex");
          final int _cursorIndexOfAmountSompi = CursorUtil.getColumnIndexOrThrow(_cursor, "amountSompi");
          final int _cursorIndexOfBlockDaaScore = CursorUtil.getColumnIndexOrThrow(_cursor, "blockDaaScore");
          final int _cursorIndexOfIsCoinbase = CursorUtil.getColumnIndexOrThrow(_cursor, "isCoinbase");
          final int _cursorIndexOfObservedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "observedAtMillis");
          final int _cursorIndexOfSpendClass = CursorUtil.getColumnIndexOrThrow(_cursor, "spendClass");
          final List<WalletBalanceUtxoEntity> _result = new ArrayList<WalletBalanceUtxoEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final WalletBalanceUtxoEntity _item;
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpAddress;
            _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            final String _tmpTransactionId;
            _tmpTransactionId = _cursor.getString(_cursorIndexOfTransactionId);
            final long _tmpOutputIndex;
            _tmpOutputIndex = _cursor.getLong(_cursorIndexOfOutputIndex);
            final long _tmpAmountSompi;
            _tmpAmountSompi = _cursor.getLong(_cursorIndexOfAmountSompi);
            final Long _tmpBlockDaaScore;
            if (_cursor.isNull(_cursorIndexOfBlockDaaScore)) {
              _tmpBlockDaaScore = null;
            } else {
              _tmpBlockDaaScore = _cursor.getLong(_cursorIndexOfBlockDaaScore);
            }
            final boolean _tmpIsCoinbase;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsCoinbase);
            _tmpIsCoinbase = _tmp != 0;
            final long _tmpObservedAtMillis;
            _tmpObservedAtMillis = _cursor.getLong(_cursorIndexOfObservedAtMillis);
            final String _tmpSpendClass;
            _tmpSpendClass = _cursor.getString(_cursorIndexOfSpendClass);
            _item = new WalletBalanceUtxoEntity(_tmpWalletRootId,_tmpAddress,_tmpTransactionId,_tmpOutputIndex,_tmpAmountSompi,_tmpBlockDaaScore,_tmpIsCoinbase,_tmpObservedAtMillis,_tmpSpendClass);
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

  // Multi-address form of utxosForAddress. The IN list is built as in snapshotsForAddresses, with
  // the root at index 1 and addresses from index 2. Example: two addresses give argCount 3, and an
  // empty list returns no rows.
  @Override
  protected Object utxosForAddresses(final String walletRootId, final List<String> addresses,
      final Continuation<? super List<WalletBalanceUtxoEntity>> $completion) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("\n");
    _stringBuilder.append("        SELECT * FROM wallet_utxo_cache");
    _stringBuilder.append("\n");
    _stringBuilder.append("        WHERE walletRootId = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND address IN (");
    final int _inputSize = addresses.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    _stringBuilder.append("\n");
    // Sorting by address first groups each address's outputs together in the returned list. Within
    // an address, outputs follow transactionId and outputIndex order.
    _stringBuilder.append("        ORDER BY address ASC, transactionId ASC, outputIndex ASC");
    _stringBuilder.append("\n");
    _stringBuilder.append("        ");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    for (String _item : addresses) {
      _statement.bindString(_argIndex, _item);
      _argIndex++;
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<WalletBalanceUtxoEntity>>() {
      @Override
      @NonNull
      public List<WalletBalanceUtxoEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
          final int _cursorIndexOfTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "transactionId");
          final int _cursorIndexOfOutputIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "outputIndex");
          final int _cursorIndexOfAmountSompi = CursorUtil.getColumnIndexOrThrow(_cursor, "amountSompi");
          final int _cursorIndexOfBlockDaaScore = CursorUtil.getColumnIndexOrThrow(_cursor, "blockDaaScore");
          final int _cursorIndexOfIsCoinbase = CursorUtil.getColumnIndexOrThrow(_cursor, "isCoinbase");
          final int _cursorIndexOfObservedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "observedAtMillis");
          final int _cursorIndexOfSpendClass = CursorUtil.getColumnIndexOrThrow(_cursor, "spendClass");
          final List<WalletBalanceUtxoEntity> _result = new ArrayList<WalletBalanceUtxoEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final WalletBalanceUtxoEntity _item_1;
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpAddress;
            _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            final String _tmpTransactionId;
            _tmpTransactionId = _cursor.getString(_cursorIndexOfTransactionId);
            final long _tmpOutputIndex;
            _tmpOutputIndex = _cursor.getLong(_cursorIndexOfOutputIndex);
            final long _tmpAmountSompi;
            _tmpAmountSompi = _cursor.getLong(_cursorIndexOfAmountSompi);
            final Long _tmpBlockDaaScore;
            if (_cursor.isNull(_cursorIndexOfBlockDaaScore)) {
              _tmpBlockDaaScore = null;
            } else {
              _tmpBlockDaaScore = _cursor.getLong(_cursorIndexOfBlockDaaScore);
            }
            final boolean _tmpIsCoinbase;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsCoinbase);
            _tmpIsCoinbase = _tmp != 0;
            final long _tmpObservedAtMillis;
            _tmpObservedAtMillis = _cursor.getLong(_cursorIndexOfObservedAtMillis);
            final String _tmpSpendClass;
            _tmpSpendClass = _cursor.getString(_cursorIndexOfSpendClass);
            _item_1 = new WalletBalanceUtxoEntity(_tmpWalletRootId,_tmpAddress,_tmpTransactionId,_tmpOutputIndex,_tmpAmountSompi,_tmpBlockDaaScore,_tmpIsCoinbase,_tmpObservedAtMillis,_tmpSpendClass);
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

  // Returns every scan-state row of one root, one per compartment given the upsert key, sorted by
  // compartment. The list is empty when nothing has been recorded for the root.
  @Override
  protected Object scanStatesForRoot(final String walletRootId,
      final Continuation<? super List<WalletBalanceScanStateEntity>> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM wallet_balance_scan_state\n"
            + "        WHERE walletRootId = ?\n"
            + "        ORDER BY compartment ASC\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<WalletBalanceScanStateEntity>>() {
      @Override
      @NonNull
      public List<WalletBalanceScanStateEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfCompartment = CursorUtil.getColumnIndexOrThrow(_cursor, "compartment");
          final int _cursorIndexOfRunGeneration = CursorUtil.getColumnIndexOrThrow(_cursor, "runGeneration");
          final int _cursorIndexOfAfterAccount = CursorUtil.getColumnIndexOrThrow(_cursor, "afterAccount");
          final int _cursorIndexOfAfterChain = CursorUtil.getColumnIndexOrThrow(_cursor, "afterChain");
          final int _cursorIndexOfAfterAddressIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "afterAddressIndex");
          final int _cursorIndexOfSourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceId");
          final int _cursorIndexOfAttemptedCount = CursorUtil.getColumnIndexOrThrow(_cursor, "attemptedCount");
          final int _cursorIndexOfFailureCount = CursorUtil.getColumnIndexOrThrow(_cursor, "failureCount");
          final int _cursorIndexOfStartedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "startedAtMillis");
          final int _cursorIndexOfLastCompletedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "lastCompletedAtMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final List<WalletBalanceScanStateEntity> _result = new ArrayList<WalletBalanceScanStateEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final WalletBalanceScanStateEntity _item;
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpCompartment;
            _tmpCompartment = _cursor.getString(_cursorIndexOfCompartment);
            final long _tmpRunGeneration;
            _tmpRunGeneration = _cursor.getLong(_cursorIndexOfRunGeneration);
            // The after* columns are read with getInt and boxed into Integer. A NULL cell stays
            // null rather than becoming 0, so a missing position is not read as position zero.
            final Integer _tmpAfterAccount;
            if (_cursor.isNull(_cursorIndexOfAfterAccount)) {
              _tmpAfterAccount = null;
            } else {
              _tmpAfterAccount = _cursor.getInt(_cursorIndexOfAfterAccount);
            }
            final Integer _tmpAfterChain;
            if (_cursor.isNull(_cursorIndexOfAfterChain)) {
              _tmpAfterChain = null;
            } else {
              _tmpAfterChain = _cursor.getInt(_cursorIndexOfAfterChain);
            }
            final Integer _tmpAfterAddressIndex;
            if (_cursor.isNull(_cursorIndexOfAfterAddressIndex)) {
              _tmpAfterAddressIndex = null;
            } else {
              _tmpAfterAddressIndex = _cursor.getInt(_cursorIndexOfAfterAddressIndex);
            }
            final String _tmpSourceId;
            _tmpSourceId = _cursor.getString(_cursorIndexOfSourceId);
            final long _tmpAttemptedCount;
            _tmpAttemptedCount = _cursor.getLong(_cursorIndexOfAttemptedCount);
            final long _tmpFailureCount;
            _tmpFailureCount = _cursor.getLong(_cursorIndexOfFailureCount);
            final long _tmpStartedAtMillis;
            _tmpStartedAtMillis = _cursor.getLong(_cursorIndexOfStartedAtMillis);
            final Long _tmpLastCompletedAtMillis;
            if (_cursor.isNull(_cursorIndexOfLastCompletedAtMillis)) {
              _tmpLastCompletedAtMillis = null;
            } else {
              _tmpLastCompletedAtMillis = _cursor.getLong(_cursorIndexOfLastCompletedAtMillis);
            }
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            _item = new WalletBalanceScanStateEntity(_tmpWalletRootId,_tmpCompartment,_tmpRunGeneration,_tmpAfterAccount,_tmpAfterChain,_tmpAfterAddressIndex,_tmpSourceId,_tmpAttemptedCount,_tmpFailureCount,_tmpStartedAtMillis,_tmpLastCompletedAtMillis,_tmpUpdatedAtMillis);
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

  // Looks up the single scan-state row for a root and compartment. It returns null when that
  // compartment has no row yet, and uses the same cursor and release handling as snapshot.
  @Override
  protected Object scanState(final String walletRootId, final String compartment,
      final Continuation<? super WalletBalanceScanStateEntity> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM wallet_balance_scan_state\n"
            + "        WHERE walletRootId = ? AND compartment = ?\n"
            + "        LIMIT 1\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindString(_argIndex, compartment);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<WalletBalanceScanStateEntity>() {
      @Override
      @Nullable
      public WalletBalanceScanStateEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfCompartment = CursorUtil.getColumnIndexOrThrow(_cursor, "compartment");
          final int _cursorIndexOfRunGeneration = CursorUtil.getColumnIndexOrThrow(_cursor, "runGeneration");
          final int _cursorIndexOfAfterAccount = CursorUtil.getColumnIndexOrThrow(_cursor, "afterAccount");
          final int _cursorIndexOfAfterChain = CursorUtil.getColumnIndexOrThrow(_cursor, "afterChain");
          final int _cursorIndexOfAfterAddressIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "afterAddressIndex");
          final int _cursorIndexOfSourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceId");
          final int _cursorIndexOfAttemptedCount = CursorUtil.getColumnIndexOrThrow(_cursor, "attemptedCount");
          final int _cursorIndexOfFailureCount = CursorUtil.getColumnIndexOrThrow(_cursor, "failureCount");
          final int _cursorIndexOfStartedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "startedAtMillis");
          final int _cursorIndexOfLastCompletedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "lastCompletedAtMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final WalletBalanceScanStateEntity _result;
          // At most one row can match the two-column key, so moveToFirst alone decides between a
          // mapped entity and null.
          if (_cursor.moveToFirst()) {
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpCompartment;
            _tmpCompartment = _cursor.getString(_cursorIndexOfCompartment);
            final long _tmpRunGeneration;
            _tmpRunGeneration = _cursor.getLong(_cursorIndexOfRunGeneration);
            final Integer _tmpAfterAccount;
            if (_cursor.isNull(_cursorIndexOfAfterAccount)) {
              _tmpAfterAccount = null;
            } else {
              _tmpAfterAccount = _cursor.getInt(_cursorIndexOfAfterAccount);
            }
            final Integer _tmpAfterChain;
            if (_cursor.isNull(_cursorIndexOfAfterChain)) {
              _tmpAfterChain = null;
            } else {
              _tmpAfterChain = _cursor.getInt(_cursorIndexOfAfterChain);
            }
            final Integer _tmpAfterAddressIndex;
            if (_cursor.isNull(_cursorIndexOfAfterAddressIndex)) {
              _tmpAfterAddressIndex = null;
            } else {
              _tmpAfterAddressIndex = _cursor.getInt(_cursorIndexOfAfterAddressIndex);
            }
            final String _tmpSourceId;
            _tmpSourceId = _cursor.getString(_cursorIndexOfSourceId);
            final long _tmpAttemptedCount;
            _tmpAttemptedCount = _cursor.getLong(_cursorIndexOfAttemptedCount);
            final long _tmpFailureCount;
            _tmpFailureCount = _cursor.getLong(_cursorIndexOfFailureCount);
            final long _tmpStartedAtMillis;
            _tmpStartedAtMillis = _cursor.getLong(_cursorIndexOfStartedAtMillis);
            final Long _tmpLastCompletedAtMillis;
            if (_cursor.isNull(_cursorIndexOfLastCompletedAtMillis)) {
              _tmpLastCompletedAtMillis = null;
            } else {
              _tmpLastCompletedAtMillis = _cursor.getLong(_cursorIndexOfLastCompletedAtMillis);
            }
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            _result = new WalletBalanceScanStateEntity(_tmpWalletRootId,_tmpCompartment,_tmpRunGeneration,_tmpAfterAccount,_tmpAfterChain,_tmpAfterAddressIndex,_tmpSourceId,_tmpAttemptedCount,_tmpFailureCount,_tmpStartedAtMillis,_tmpLastCompletedAtMillis,_tmpUpdatedAtMillis);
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

  // Room asks the DAO for the type converters it depends on. The empty list means every column
  // here maps to a plain SQLite type without one.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
