/*
 * Stores and reads payment request rows in the wallet_payment_requests table through Room, running
 * every operation through CoroutinesRoom.execute with a Kotlin Continuation. Updates and the get
 * lookup find a row by four values: walletRootId, direction, identityAddress and requestId;
 * getByNonce matches nonce in place of requestId. The state column moves through fixed strings
 * written in the SQL. reserveIfAccepted moves a row from accepted to payment_reserved,
 * releaseIfReserved moves it back, and markPaidIfOpen sets paid from any other state. Each
 * transition checks the current state and changes it in one statement, and the returned row count
 * tells the caller whether it applied. Write statements are held in shared fields built in the
 * constructor, while each read builds its own query per call.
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
public final class WalletPaymentRequestDao_Impl implements WalletPaymentRequestDao {
  // Database that every method runs against; writes open explicit transactions on it, and reads
  // query it through DBUtil.
  private final RoomDatabase __db;

  // Writes one entity as one row, binding all fifteen columns; INSERT OR ABORT makes a constraint
  // conflict throw instead of replacing or skipping an existing row.
  private final EntityInsertionAdapter<WalletPaymentRequestEntity> __insertionAdapterOfWalletPaymentRequestEntity;

  // Shared holders hand out a reusable compiled statement on acquire; each caller must release it
  // in a finally block so later calls can reuse it.
  private final SharedSQLiteStatement __preparedStmtOfReserveIfAccepted;

  private final SharedSQLiteStatement __preparedStmtOfReleaseIfReserved;

  // Paid is the one state this file has no statement to leave; deleteForRoot only removes rows.
  private final SharedSQLiteStatement __preparedStmtOfMarkPaidIfOpen;

  private final SharedSQLiteStatement __preparedStmtOfDeleteForRoot;

  // Builds only the adapter and statement holders and does no I/O; each SQL string is compiled
  // only when its statement is first acquired.
  public WalletPaymentRequestDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfWalletPaymentRequestEntity = new EntityInsertionAdapter<WalletPaymentRequestEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Column order here fixes the bind indexes 1 to 15 below and the constructor argument
        // order in the readers; adding a column means changing all three together.
        return "INSERT OR ABORT INTO `wallet_payment_requests` (`walletRootId`,`direction`,`identityAddress`,`requestId`,`nonce`,`canonicalHash`,`network`,`recipientAddress`,`amountSompi`,`expiresAtMillis`,`state`,`admittedAtMillis`,`updatedAtMillis`,`paidTxId`,`paidAtMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final WalletPaymentRequestEntity entity) {
        // These eight string columns and the state column are bound without a null check, so the
        // entity must carry a value for each.
        statement.bindString(1, entity.getWalletRootId());
        statement.bindString(2, entity.getDirection());
        statement.bindString(3, entity.getIdentityAddress());
        statement.bindString(4, entity.getRequestId());
        statement.bindString(5, entity.getNonce());
        statement.bindString(6, entity.getCanonicalHash());
        statement.bindString(7, entity.getNetwork());
        statement.bindString(8, entity.getRecipientAddress());
        // amountSompi is nullable: null is stored as SQL NULL, and otherwise the boxed value is
        // unboxed, so a Long of 500 is stored as the integer 500.
        if (entity.getAmountSompi() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getAmountSompi());
        }
        // Expiry, admission and update times are primitive longs, so they always get a value and
        // never NULL.
        statement.bindLong(10, entity.getExpiresAtMillis());
        statement.bindString(11, entity.getState());
        statement.bindLong(12, entity.getAdmittedAtMillis());
        statement.bindLong(13, entity.getUpdatedAtMillis());
        // paidTxId and paidAtMillis stay NULL until a payment is recorded, unless the entity
        // already carries them; markPaidIfOpen fills both.
        if (entity.getPaidTxId() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getPaidTxId());
        }
        if (entity.getPaidAtMillis() == null) {
          statement.bindNull(15);
        } else {
          statement.bindLong(15, entity.getPaidAtMillis());
        }
      }
    };
    this.__preparedStmtOfReserveIfAccepted = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The state = 'accepted' guard lets only one reserve succeed per acceptance: a second call
        // matches no row until releaseIfReserved puts the row back. Placeholder 1 is the timestamp
        // and 2 to 5 are the four matching values.
        final String _query = "\n"
                + "        UPDATE wallet_payment_requests\n"
                + "        SET state = 'payment_reserved', updatedAtMillis = ?\n"
                + "        WHERE walletRootId = ?\n"
                + "          AND direction = ?\n"
                + "          AND identityAddress = ?\n"
                + "          AND requestId = ?\n"
                + "          AND state = 'accepted'\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfReleaseIfReserved = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Mirrors the reserve: it matches only a row in payment_reserved, so releasing a row that
        // was never reserved, or already paid, changes nothing.
        final String _query = "\n"
                + "        UPDATE wallet_payment_requests\n"
                + "        SET state = 'accepted', updatedAtMillis = ?\n"
                + "        WHERE walletRootId = ?\n"
                + "          AND direction = ?\n"
                + "          AND identityAddress = ?\n"
                + "          AND requestId = ?\n"
                + "          AND state = 'payment_reserved'\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfMarkPaidIfOpen = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The state != 'paid' guard means the first recorded payment wins; a later call cannot
        // overwrite its paidTxId or paidAtMillis. Any state other than paid, not just
        // payment_reserved, can be marked paid.
        final String _query = "\n"
                + "        UPDATE wallet_payment_requests\n"
                + "        SET state = 'paid',\n"
                + "            paidTxId = ?,\n"
                + "            paidAtMillis = ?,\n"
                + "            updatedAtMillis = ?\n"
                + "        WHERE walletRootId = ?\n"
                + "          AND direction = ?\n"
                + "          AND identityAddress = ?\n"
                + "          AND requestId = ?\n"
                + "          AND state != 'paid'\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteForRoot = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes every row for the root whatever its direction, identity or state.
        final String _query = "DELETE FROM wallet_payment_requests WHERE walletRootId = ?";
        return _query;
      }
    };
  }

  // Passing true to execute makes Room run the block on its transaction executor, and the callable
  // still opens its own transaction around the insert. The Object return follows the Kotlin
  // suspend convention: either the result or a marker that the call suspended.
  @Override
  public Object insert(final WalletPaymentRequestEntity request,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls the
        // transaction back, so a failed insert leaves no partial write.
        __db.beginTransaction();
        try {
          __insertionAdapterOfWalletPaymentRequestEntity.insert(request);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Returns the number of rows changed: 1 when this call moved the row from accepted to
  // payment_reserved, 0 when the row is missing or in another state. Two calls in a row on the
  // same accepted row return 1, then 0.
  @Override
  public Object reserveIfAccepted(final String walletRootId, final String direction,
      final String identityAddress, final String requestId, final long updatedAtMillis,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfReserveIfAccepted.acquire();
        int _argIndex = 1;
        // The timestamp takes index 1 because the SET placeholder comes before the four WHERE
        // placeholders in the SQL text.
        _stmt.bindLong(_argIndex, updatedAtMillis);
        _argIndex = 2;
        _stmt.bindString(_argIndex, walletRootId);
        _argIndex = 3;
        _stmt.bindString(_argIndex, direction);
        _argIndex = 4;
        _stmt.bindString(_argIndex, identityAddress);
        _argIndex = 5;
        _stmt.bindString(_argIndex, requestId);
        try {
          __db.beginTransaction();
          try {
            // executeUpdateDelete reports how many rows the UPDATE touched, and that count is
            // boxed as the result.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Runs even when the update throws, so the shared statement goes back to its holder for
          // the next reserve.
          __preparedStmtOfReserveIfAccepted.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns 1 only when the row was in payment_reserved and is now accepted again, and 0
  // otherwise. After a release, reserveIfAccepted can succeed on the same row once more.
  @Override
  public Object releaseIfReserved(final String walletRootId, final String direction,
      final String identityAddress, final String requestId, final long updatedAtMillis,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfReleaseIfReserved.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, updatedAtMillis);
        _argIndex = 2;
        _stmt.bindString(_argIndex, walletRootId);
        _argIndex = 3;
        _stmt.bindString(_argIndex, direction);
        _argIndex = 4;
        _stmt.bindString(_argIndex, identityAddress);
        _argIndex = 5;
        _stmt.bindString(_argIndex, requestId);
        try {
          __db.beginTransaction();
          try {
            // Count of rows moved back to accepted; 0 tells the caller there was no reservation to
            // release.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfReleaseIfReserved.release(_stmt);
        }
      }
    }, $completion);
  }

  // Records a payment and returns the number of rows changed. It returns 0 when the row is already
  // paid or no row matches, so a caller can tell whether its txId was the one stored.
  @Override
  public Object markPaidIfOpen(final String walletRootId, final String direction,
      final String identityAddress, final String requestId, final String txId,
      final long paidAtMillis, final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkPaidIfOpen.acquire();
        int _argIndex = 1;
        // txId fills paidTxId at index 1; the WHERE values follow at indexes 4 to 7.
        _stmt.bindString(_argIndex, txId);
        _argIndex = 2;
        // paidAtMillis is bound twice, to paidAtMillis and to updatedAtMillis, so both hold the
        // same time: passing 1700 stores 1700 in each column.
        _stmt.bindLong(_argIndex, paidAtMillis);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, paidAtMillis);
        _argIndex = 4;
        _stmt.bindString(_argIndex, walletRootId);
        _argIndex = 5;
        _stmt.bindString(_argIndex, direction);
        _argIndex = 6;
        _stmt.bindString(_argIndex, identityAddress);
        _argIndex = 7;
        _stmt.bindString(_argIndex, requestId);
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
          // Returns the shared statement even if the update failed, as in the other writes.
          __preparedStmtOfMarkPaidIfOpen.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns the number of rows deleted, which is 0 when the root has none, and runs in a
  // transaction like the other writes.
  @Override
  public Object deleteForRoot(final String walletRootId,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteForRoot.acquire();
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
          __preparedStmtOfDeleteForRoot.release(_stmt);
        }
      }
    }, $completion);
  }

  // Reports whether the root has at least one row of any direction or state. It passes false to
  // execute, so the read runs outside a transaction, and the cancellation signal lets coroutine
  // cancellation stop the query.
  @Override
  public Object hasRequestForRoot(final String walletRootId,
      final Continuation<? super Boolean> $completion) {
    final String _sql = "\n"
            + "        SELECT EXISTS(\n"
            + "            SELECT 1 FROM wallet_payment_requests\n"
            + "            WHERE walletRootId = ?\n"
            + "            LIMIT 1\n"
            + "        )\n"
            + "        ";
    // A pooled query with one argument slot, bound here before execute; the finally block in
    // call() gives it back to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Boolean>() {
      @Override
      @NonNull
      public Boolean call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Boolean _result;
          // EXISTS yields one row holding 0 or 1, so 1 maps to true; the else branch still treats
          // an empty cursor as false.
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

  // Returns the row matching all four values, or null when there is none. LIMIT 1 means that if
  // several rows match, only the first one the query returns is read.
  @Override
  public Object get(final String walletRootId, final String direction, final String identityAddress,
      final String requestId,
      final Continuation<? super WalletPaymentRequestEntity> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM wallet_payment_requests\n"
            + "        WHERE walletRootId = ?\n"
            + "          AND direction = ?\n"
            + "          AND identityAddress = ?\n"
            + "          AND requestId = ?\n"
            + "        LIMIT 1\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindString(_argIndex, direction);
    _argIndex = 3;
    _statement.bindString(_argIndex, identityAddress);
    _argIndex = 4;
    _statement.bindString(_argIndex, requestId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<WalletPaymentRequestEntity>() {
      @Override
      @Nullable
      public WalletPaymentRequestEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name because the query uses SELECT *; a missing
          // column throws here rather than reading the wrong field.
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfIdentityAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "identityAddress");
          final int _cursorIndexOfRequestId = CursorUtil.getColumnIndexOrThrow(_cursor, "requestId");
          final int _cursorIndexOfNonce = CursorUtil.getColumnIndexOrThrow(_cursor, "nonce");
          final int _cursorIndexOfCanonicalHash = CursorUtil.getColumnIndexOrThrow(_cursor, "canonicalHash");
          final int _cursorIndexOfNetwork = CursorUtil.getColumnIndexOrThrow(_cursor, "network");
          final int _cursorIndexOfRecipientAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "recipientAddress");
          final int _cursorIndexOfAmountSompi = CursorUtil.getColumnIndexOrThrow(_cursor, "amountSompi");
          final int _cursorIndexOfExpiresAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "expiresAtMillis");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfAdmittedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "admittedAtMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final int _cursorIndexOfPaidTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "paidTxId");
          final int _cursorIndexOfPaidAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "paidAtMillis");
          final WalletPaymentRequestEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpDirection;
            _tmpDirection = _cursor.getString(_cursorIndexOfDirection);
            final String _tmpIdentityAddress;
            _tmpIdentityAddress = _cursor.getString(_cursorIndexOfIdentityAddress);
            final String _tmpRequestId;
            _tmpRequestId = _cursor.getString(_cursorIndexOfRequestId);
            final String _tmpNonce;
            _tmpNonce = _cursor.getString(_cursorIndexOfNonce);
            final String _tmpCanonicalHash;
            _tmpCanonicalHash = _cursor.getString(_cursorIndexOfCanonicalHash);
            final String _tmpNetwork;
            _tmpNetwork = _cursor.getString(_cursorIndexOfNetwork);
            final String _tmpRecipientAddress;
            _tmpRecipientAddress = _cursor.getString(_cursorIndexOfRecipientAddress);
            final Long _tmpAmountSompi;
            // The isNull check keeps a NULL amount as null rather than letting getLong turn it
            // into a number.
            if (_cursor.isNull(_cursorIndexOfAmountSompi)) {
              _tmpAmountSompi = null;
            } else {
              _tmpAmountSompi = _cursor.getLong(_cursorIndexOfAmountSompi);
            }
            final long _tmpExpiresAtMillis;
            _tmpExpiresAtMillis = _cursor.getLong(_cursorIndexOfExpiresAtMillis);
            final String _tmpState;
            _tmpState = _cursor.getString(_cursorIndexOfState);
            final long _tmpAdmittedAtMillis;
            _tmpAdmittedAtMillis = _cursor.getLong(_cursorIndexOfAdmittedAtMillis);
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            final String _tmpPaidTxId;
            // paidTxId and paidAtMillis are null for rows not yet marked paid, so both need the
            // same NULL check.
            if (_cursor.isNull(_cursorIndexOfPaidTxId)) {
              _tmpPaidTxId = null;
            } else {
              _tmpPaidTxId = _cursor.getString(_cursorIndexOfPaidTxId);
            }
            final Long _tmpPaidAtMillis;
            if (_cursor.isNull(_cursorIndexOfPaidAtMillis)) {
              _tmpPaidAtMillis = null;
            } else {
              _tmpPaidAtMillis = _cursor.getLong(_cursorIndexOfPaidAtMillis);
            }
            // Argument order follows the insert column order, so the read returns the same values
            // the insert stored.
            _result = new WalletPaymentRequestEntity(_tmpWalletRootId,_tmpDirection,_tmpIdentityAddress,_tmpRequestId,_tmpNonce,_tmpCanonicalHash,_tmpNetwork,_tmpRecipientAddress,_tmpAmountSompi,_tmpExpiresAtMillis,_tmpState,_tmpAdmittedAtMillis,_tmpUpdatedAtMillis,_tmpPaidTxId,_tmpPaidAtMillis);
          } else {
            // No matching row gives null, which callers must handle before using the entity.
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

  // Same lookup and row mapping as get, but it matches nonce where get matches requestId. With no
  // ORDER BY, if several rows share a nonce under one root, direction and identity, which one is
  // returned is unspecified.
  @Override
  public Object getByNonce(final String walletRootId, final String direction,
      final String identityAddress, final String nonce,
      final Continuation<? super WalletPaymentRequestEntity> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM wallet_payment_requests\n"
            + "        WHERE walletRootId = ?\n"
            + "          AND direction = ?\n"
            + "          AND identityAddress = ?\n"
            + "          AND nonce = ?\n"
            + "        LIMIT 1\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindString(_argIndex, direction);
    _argIndex = 3;
    _statement.bindString(_argIndex, identityAddress);
    _argIndex = 4;
    _statement.bindString(_argIndex, nonce);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<WalletPaymentRequestEntity>() {
      @Override
      @Nullable
      public WalletPaymentRequestEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // This mapping repeats the one in get; a column change must be made in both readers and
          // in the insert bind.
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfIdentityAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "identityAddress");
          final int _cursorIndexOfRequestId = CursorUtil.getColumnIndexOrThrow(_cursor, "requestId");
          final int _cursorIndexOfNonce = CursorUtil.getColumnIndexOrThrow(_cursor, "nonce");
          final int _cursorIndexOfCanonicalHash = CursorUtil.getColumnIndexOrThrow(_cursor, "canonicalHash");
          final int _cursorIndexOfNetwork = CursorUtil.getColumnIndexOrThrow(_cursor, "network");
          final int _cursorIndexOfRecipientAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "recipientAddress");
          final int _cursorIndexOfAmountSompi = CursorUtil.getColumnIndexOrThrow(_cursor, "amountSompi");
          final int _cursorIndexOfExpiresAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "expiresAtMillis");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfAdmittedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "admittedAtMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final int _cursorIndexOfPaidTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "paidTxId");
          final int _cursorIndexOfPaidAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "paidAtMillis");
          final WalletPaymentRequestEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpDirection;
            _tmpDirection = _cursor.getString(_cursorIndexOfDirection);
            final String _tmpIdentityAddress;
            _tmpIdentityAddress = _cursor.getString(_cursorIndexOfIdentityAddress);
            final String _tmpRequestId;
            _tmpRequestId = _cursor.getString(_cursorIndexOfRequestId);
            final String _tmpNonce;
            _tmpNonce = _cursor.getString(_cursorIndexOfNonce);
            final String _tmpCanonicalHash;
            _tmpCanonicalHash = _cursor.getString(_cursorIndexOfCanonicalHash);
            final String _tmpNetwork;
            _tmpNetwork = _cursor.getString(_cursorIndexOfNetwork);
            final String _tmpRecipientAddress;
            _tmpRecipientAddress = _cursor.getString(_cursorIndexOfRecipientAddress);
            final Long _tmpAmountSompi;
            if (_cursor.isNull(_cursorIndexOfAmountSompi)) {
              _tmpAmountSompi = null;
            } else {
              _tmpAmountSompi = _cursor.getLong(_cursorIndexOfAmountSompi);
            }
            final long _tmpExpiresAtMillis;
            _tmpExpiresAtMillis = _cursor.getLong(_cursorIndexOfExpiresAtMillis);
            final String _tmpState;
            _tmpState = _cursor.getString(_cursorIndexOfState);
            final long _tmpAdmittedAtMillis;
            _tmpAdmittedAtMillis = _cursor.getLong(_cursorIndexOfAdmittedAtMillis);
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            final String _tmpPaidTxId;
            if (_cursor.isNull(_cursorIndexOfPaidTxId)) {
              _tmpPaidTxId = null;
            } else {
              _tmpPaidTxId = _cursor.getString(_cursorIndexOfPaidTxId);
            }
            final Long _tmpPaidAtMillis;
            // As in get, NULL stays null so an unpaid row is not read as paid at time 0.
            if (_cursor.isNull(_cursorIndexOfPaidAtMillis)) {
              _tmpPaidAtMillis = null;
            } else {
              _tmpPaidAtMillis = _cursor.getLong(_cursorIndexOfPaidAtMillis);
            }
            _result = new WalletPaymentRequestEntity(_tmpWalletRootId,_tmpDirection,_tmpIdentityAddress,_tmpRequestId,_tmpNonce,_tmpCanonicalHash,_tmpNetwork,_tmpRecipientAddress,_tmpAmountSompi,_tmpExpiresAtMillis,_tmpState,_tmpAdmittedAtMillis,_tmpUpdatedAtMillis,_tmpPaidTxId,_tmpPaidAtMillis);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // Closing the cursor and releasing the query happen on every path, including when a
          // column lookup throws.
          _statement.release();
        }
      }
    }, $completion);
  }

  // The empty list shows this DAO needs no type converters: every column maps directly to a
  // String, a long or a nullable Long.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
