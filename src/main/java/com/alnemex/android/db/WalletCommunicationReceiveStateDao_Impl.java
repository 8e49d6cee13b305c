/*
 * Stores and updates the receive-address state of a wallet root in the
 * wallet_communication_receive_state table. Each row holds a current address, an optional grace
 * address with its expiry, a sequence number and an update time. Every write runs through
 * CoroutinesRoom.execute inside a transaction on db. The UPDATE and DELETE writes return how many
 * rows changed. The two conditional updates act as compare-and-set: they change a row only while
 * the caller's snapshot of it still matches, so a result of 0 means the row was changed by someone
 * else or is gone. Reads run outside a transaction and can be cancelled together with the calling
 * coroutine.
 */
package com.alnemex.android.db;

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
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class WalletCommunicationReceiveStateDao_Impl implements WalletCommunicationReceiveStateDao {
  // Database used by every statement and transaction in this DAO.
  private final RoomDatabase db;

  // Uses INSERT OR ABORT, so a constraint conflict makes insert throw instead of replacing an
  // existing row.
  private final EntityInsertionAdapter<WalletCommunicationReceiveStateEntity> insertionAdapter;

  // The shared statements below are handed out through acquire and must be given back with release
  // after each use, even when execution throws.
  private final SharedSQLiteStatement clearExpiredGraceStatement;

  private final SharedSQLiteStatement rotateIfCurrentStatement;

  private final SharedSQLiteStatement deleteForRootStatement;

  // Only the SQL text of each write is defined here. Binding happens later, in the method that
  // uses the statement.
  public WalletCommunicationReceiveStateDao_Impl(@NonNull final RoomDatabase __db) {
    this.db = __db;
    this.insertionAdapter = new EntityInsertionAdapter<WalletCommunicationReceiveStateEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR ABORT INTO `wallet_communication_receive_state` (`walletRootId`,`network`,`currentAddress`,`graceAddress`,`graceUntilMillis`,`sequence`,`updatedAtMillis`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final WalletCommunicationReceiveStateEntity entity) {
        statement.bindString(1, entity.getWalletRootId());
        statement.bindString(2, entity.getNetwork());
        statement.bindString(3, entity.getCurrentAddress());
        // graceAddress and graceUntilMillis are optional and are stored as SQL NULL when absent.
        // The other columns are always bound.
        if (entity.getGraceAddress() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getGraceAddress());
        }
        if (entity.getGraceUntilMillis() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getGraceUntilMillis());
        }
        statement.bindLong(6, entity.getSequence());
        statement.bindLong(7, entity.getUpdatedAtMillis());
      }
    };
    this.clearExpiredGraceStatement = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // All five columns must equal the caller's values, so only the exact grace the caller saw
        // expire gets cleared. A rotation in between changes sequence or graceAddress, and then
        // the update hits 0 rows. A row whose grace columns are already NULL never matches,
        // because NULL = ? is not true in SQL.
        final String _query = "\n"
                + "        UPDATE wallet_communication_receive_state\n"
                + "        SET graceAddress = NULL,\n"
                + "            graceUntilMillis = NULL\n"
                + "        WHERE walletRootId = ?\n"
                + "          AND currentAddress = ?\n"
                + "          AND graceAddress = ?\n"
                + "          AND graceUntilMillis = ?\n"
                + "          AND sequence = ?\n"
                + "        ";
        return _query;
      }
    };
    this.rotateIfCurrentStatement = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Compare-and-set rotation: the row must still have the caller's currentAddress, sequence
        // and updatedAtMillis. Example: the row has current A, sequence 3 and updated 100.
        // Rotating to B with nextSequence 4 gives current B, grace A, sequence 4. A second caller
        // still holding sequence 3 then updates 0 rows.
        final String _query = "\n"
                + "        UPDATE wallet_communication_receive_state\n"
                + "        SET currentAddress = ?,\n"
                + "            graceAddress = ?,\n"
                + "            graceUntilMillis = ?,\n"
                + "            sequence = ?,\n"
                + "            updatedAtMillis = ?\n"
                + "        WHERE walletRootId = ?\n"
                + "          AND currentAddress = ?\n"
                + "          AND sequence = ?\n"
                + "          AND updatedAtMillis = ?\n"
                + "        ";
        return _query;
      }
    };
    this.deleteForRootStatement = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes every row for the root, not just the first one.
        final String _query = "DELETE FROM wallet_communication_receive_state WHERE walletRootId = ?";
        return _query;
      }
    };
  }

  // A constraint violation from the OR ABORT insert propagates as an exception, and the
  // transaction is not marked successful.
  @Override
  public Object insert(final WalletCommunicationReceiveStateEntity state,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          insertionAdapter.insert(state);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  // Returns 1 or more when the grace fields were cleared, and 0 when the snapshot is stale or no
  // row exists. Argument indexes follow the placeholder order of the WHERE clause.
  @Override
  public Object clearExpiredGrace(final String walletRootId, final String currentAddress,
      final String graceAddress, final long graceUntilMillis, final long sequence,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = clearExpiredGraceStatement.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, walletRootId);
        _argIndex = 2;
        _stmt.bindString(_argIndex, currentAddress);
        _argIndex = 3;
        _stmt.bindString(_argIndex, graceAddress);
        _argIndex = 4;
        _stmt.bindLong(_argIndex, graceUntilMillis);
        _argIndex = 5;
        _stmt.bindLong(_argIndex, sequence);
        // The outer finally releases the statement even if the transaction or the update throws,
        // so the shared statement is never left checked out.
        try {
          db.beginTransaction();
          try {
            final Integer _result = _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return _result;
          } finally {
            db.endTransaction();
          }
        } finally {
          clearExpiredGraceStatement.release(_stmt);
        }
      }
    }, $completion);
  }

  // currentSequence and currentUpdatedAtMillis identify the row version the caller read.
  // nextSequence, graceUntilMillis and updatedAtMillis are the new values. The result is the count
  // of rows changed, and 0 means the rotation lost a race.
  @Override
  public Object rotateIfCurrent(final String walletRootId, final String currentAddress,
      final String newAddress, final long currentSequence, final long nextSequence,
      final long currentUpdatedAtMillis, final long graceUntilMillis, final long updatedAtMillis,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = rotateIfCurrentStatement.acquire();
        int _argIndex = 1;
        // The first five indexes fill the SET clause, in its column order.
        _stmt.bindString(_argIndex, newAddress);
        _argIndex = 2;
        // The outgoing current address is written as the new grace address, so it stays recorded
        // until graceUntilMillis. currentAddress is bound twice, here and in the WHERE clause.
        _stmt.bindString(_argIndex, currentAddress);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, graceUntilMillis);
        _argIndex = 4;
        _stmt.bindLong(_argIndex, nextSequence);
        _argIndex = 5;
        _stmt.bindLong(_argIndex, updatedAtMillis);
        _argIndex = 6;
        // Indexes 6 to 9 fill the WHERE clause that checks the caller's snapshot.
        _stmt.bindString(_argIndex, walletRootId);
        _argIndex = 7;
        _stmt.bindString(_argIndex, currentAddress);
        _argIndex = 8;
        _stmt.bindLong(_argIndex, currentSequence);
        _argIndex = 9;
        _stmt.bindLong(_argIndex, currentUpdatedAtMillis);
        try {
          db.beginTransaction();
          try {
            final Integer _result = _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return _result;
          } finally {
            db.endTransaction();
          }
        } finally {
          rotateIfCurrentStatement.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns the number of rows deleted, which is 0 when the root has no state.
  @Override
  public Object deleteForRoot(final String walletRootId,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = deleteForRootStatement.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, walletRootId);
        try {
          db.beginTransaction();
          try {
            final Integer _result = _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return _result;
          } finally {
            db.endTransaction();
          }
        } finally {
          deleteForRootStatement.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns the first matching row, or null when none exists. The query statement is acquired
  // before execution and released in the finally block after the cursor closes.
  @Override
  public Object get(final String walletRootId,
      final Continuation<? super WalletCommunicationReceiveStateEntity> $completion) {
    final String _sql = "SELECT * FROM wallet_communication_receive_state WHERE walletRootId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    // The signal lets cancelling the coroutine abort the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<WalletCommunicationReceiveStateEntity>() {
      @Override
      @Nullable
      public WalletCommunicationReceiveStateEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Columns are located by name and throw if one is missing, so the column order of SELECT
          // * does not matter.
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfNetwork = CursorUtil.getColumnIndexOrThrow(_cursor, "network");
          final int _cursorIndexOfCurrentAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "currentAddress");
          final int _cursorIndexOfGraceAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "graceAddress");
          final int _cursorIndexOfGraceUntilMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "graceUntilMillis");
          final int _cursorIndexOfSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final WalletCommunicationReceiveStateEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpNetwork;
            _tmpNetwork = _cursor.getString(_cursorIndexOfNetwork);
            final String _tmpCurrentAddress;
            _tmpCurrentAddress = _cursor.getString(_cursorIndexOfCurrentAddress);
            final String _tmpGraceAddress;
            // NULL grace columns are mapped to null, which keeps "no grace address" distinct from
            // any stored value.
            if (_cursor.isNull(_cursorIndexOfGraceAddress)) {
              _tmpGraceAddress = null;
            } else {
              _tmpGraceAddress = _cursor.getString(_cursorIndexOfGraceAddress);
            }
            final Long _tmpGraceUntilMillis;
            if (_cursor.isNull(_cursorIndexOfGraceUntilMillis)) {
              _tmpGraceUntilMillis = null;
            } else {
              _tmpGraceUntilMillis = _cursor.getLong(_cursorIndexOfGraceUntilMillis);
            }
            final long _tmpSequence;
            _tmpSequence = _cursor.getLong(_cursorIndexOfSequence);
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            _result = new WalletCommunicationReceiveStateEntity(_tmpWalletRootId,_tmpNetwork,_tmpCurrentAddress,_tmpGraceAddress,_tmpGraceUntilMillis,_tmpSequence,_tmpUpdatedAtMillis);
          } else {
            // No matching row yields null rather than an exception.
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

  // EXISTS returns a single 0 or 1 row, so the query reads column 0 without building an entity.
  @Override
  public Object hasStateForRoot(final String walletRootId,
      final Continuation<? super Boolean> $completion) {
    final String _sql = "\n"
            + "        SELECT EXISTS(\n"
            + "            SELECT 1 FROM wallet_communication_receive_state\n"
            + "            WHERE walletRootId = ?\n"
            + "            LIMIT 1\n"
            + "        )\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<Boolean>() {
      @Override
      @NonNull
      public Boolean call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final Boolean _result;
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp != 0;
          } else {
            // Falls back to false if the cursor has no row at all.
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

  // Returns an empty list because every column maps directly to a string or a long, so no type
  // converters are needed.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
