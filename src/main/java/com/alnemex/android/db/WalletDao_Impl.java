/*
 * Keeps the wallets table, read as a single wallet. Writes are clear, which deletes all rows, and
 * upsert, which pairs an INSERT with an UPDATE keyed on address. getWallet reads once.
 * observeWallet returns a Flow that re-runs the same query whenever the wallets table is
 * invalidated. Both reads use LIMIT 1 with no ORDER BY, so when several rows exist the query does
 * not decide which one is returned. Both reads produce null when the table is empty.
 */
package com.alnemex.android.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.EntityUpsertionAdapter;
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

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class WalletDao_Impl implements WalletDao {
  // Database shared by the shared statement, the upsertion adapter and both queries.
  private final RoomDatabase db;

  // Shared DELETE statement, checked out with acquire and returned with release on every call to
  // clear.
  private final SharedSQLiteStatement clearStatement;

  // Tries the insert first and runs the update when the insert fails on a unique constraint.
  private final EntityUpsertionAdapter<WalletEntity> upsertionAdapter;

  public WalletDao_Impl(@NonNull final RoomDatabase __db) {
    this.db = __db;
    this.clearStatement = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM wallets";
        return _query;
      }
    };
    this.upsertionAdapter = new EntityUpsertionAdapter<WalletEntity>(new EntityInsertionAdapter<WalletEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // This is a plain INSERT with no conflict clause, so an existing address raises a
        // constraint error, which triggers the update path.
        return "INSERT INTO `wallets` (`address`,`publicKeyHex`,`network`,`createdAtMillis`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final WalletEntity entity) {
        statement.bindString(1, entity.getAddress());
        statement.bindString(2, entity.getPublicKeyHex());
        statement.bindString(3, entity.getNetwork());
        statement.bindLong(4, entity.getCreatedAtMillis());
      }
    }, new EntityDeletionOrUpdateAdapter<WalletEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Rewrites every column of the row whose address matches. address is bound both as a new
        // value and as the key, so the update never moves a row to a different address.
        return "UPDATE `wallets` SET `address` = ?,`publicKeyHex` = ?,`network` = ?,`createdAtMillis` = ? WHERE `address` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final WalletEntity entity) {
        statement.bindString(1, entity.getAddress());
        statement.bindString(2, entity.getPublicKeyHex());
        statement.bindString(3, entity.getNetwork());
        statement.bindLong(4, entity.getCreatedAtMillis());
        statement.bindString(5, entity.getAddress());
      }
    });
  }

  // Deletes every wallet row. The affected count is discarded, and the result is Unit.
  @Override
  public Object clear(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = clearStatement.acquire();
        try {
          db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          clearStatement.release(_stmt);
        }
      }
    }, $completion);
  }

  // Runs the insert-or-update inside one transaction, so a failure leaves the table unchanged.
  @Override
  public Object upsert(final WalletEntity wallet, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          upsertionAdapter.upsert(wallet);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  // The query statement is acquired once and reused on every re-query. That is why the callable
  // only closes its cursor and leaves releasing the statement to finalize.
  @Override
  public Flow<WalletEntity> observeWallet() {
    final String _sql = "SELECT * FROM wallets LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Listing "wallets" makes the Flow re-query and emit again after any write to that table,
    // including clear and upsert.
    return CoroutinesRoom.createFlow(db, false, new String[] {"wallets"}, new Callable<WalletEntity>() {
      @Override
      @Nullable
      public WalletEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
          final int _cursorIndexOfPublicKeyHex = CursorUtil.getColumnIndexOrThrow(_cursor, "publicKeyHex");
          final int _cursorIndexOfNetwork = CursorUtil.getColumnIndexOrThrow(_cursor, "network");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final WalletEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpAddress;
            _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            final String _tmpPublicKeyHex;
            _tmpPublicKeyHex = _cursor.getString(_cursorIndexOfPublicKeyHex);
            final String _tmpNetwork;
            _tmpNetwork = _cursor.getString(_cursorIndexOfNetwork);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            _result = new WalletEntity(_tmpAddress,_tmpPublicKeyHex,_tmpNetwork,_tmpCreatedAtMillis);
          } else {
            // An empty table emits null, for example right after clear.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Releases the statement only once the callable itself is finalized, since the Flow may run
      // call many times.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // One-shot read with the same mapping as observeWallet. Here the statement is released in
  // finally, because the callable runs only once.
  @Override
  public Object getWallet(final Continuation<? super WalletEntity> $completion) {
    final String _sql = "SELECT * FROM wallets LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<WalletEntity>() {
      @Override
      @Nullable
      public WalletEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
          final int _cursorIndexOfPublicKeyHex = CursorUtil.getColumnIndexOrThrow(_cursor, "publicKeyHex");
          final int _cursorIndexOfNetwork = CursorUtil.getColumnIndexOrThrow(_cursor, "network");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final WalletEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpAddress;
            _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            final String _tmpPublicKeyHex;
            _tmpPublicKeyHex = _cursor.getString(_cursorIndexOfPublicKeyHex);
            final String _tmpNetwork;
            _tmpNetwork = _cursor.getString(_cursorIndexOfNetwork);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            _result = new WalletEntity(_tmpAddress,_tmpPublicKeyHex,_tmpNetwork,_tmpCreatedAtMillis);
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

  // Returns an empty list because the wallet columns map directly to strings and a long, so no
  // type converters are needed.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
