/*
 * Keeps rows of the pending_invite_ingress table moving through a small state machine. Rows are
 * inserted once, then optionally bound to a wallet address, claimed from 'pending' into
 * 'processing' under a claim token and session id, and finally marked terminal, released back to
 * 'pending', or recovered when their claim has gone stale. Each update and delete runs one fixed
 * SQL statement, reused through a SharedSQLiteStatement, inside its own transaction on Room's
 * coroutine executor, and returns how many rows it changed. A result of 0 tells the caller that
 * the row's state, token, wallet or expected value did not match. The two reads, getById and
 * nextPending, each map at most one row into a PendingInviteIngressEntity. Every wallet match in
 * the WHERE clauses compares lower(trim(...)) of both sides, so case and surrounding whitespace
 * are ignored.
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

import kotlin.coroutines.Continuation;

/**
 * Holds one database handle plus one insert adapter and eight reusable update or delete
 * statements, all created in the constructor. Every DAO method suspends through
 * CoroutinesRoom.execute; the first eight methods below are writes and the two after them are
 * reads.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PendingInviteIngressDao_Impl implements PendingInviteIngressDao {
  // The database that every statement, transaction and query in this class runs against.
  private final RoomDatabase __db;

  // Inserts with INSERT OR IGNORE, so a row that hits a uniqueness conflict is skipped instead of
  // replacing the existing row.
  private final EntityInsertionAdapter<PendingInviteIngressEntity> __insertionAdapterOfPendingInviteIngressEntity;

  // Sets the wallet only on a pending row that has no wallet yet.
  private final SharedSQLiteStatement __preparedStmtOfBindPendingToWallet;

  // Compare-and-swap on rawValue for a pending row already bound to the given wallet.
  private final SharedSQLiteStatement __preparedStmtOfReplacePendingRawValue;

  // Moves one pending row to 'processing' and records the claim fields.
  private final SharedSQLiteStatement __preparedStmtOfClaimPending;

  // Moves a pending or processing row to a caller-chosen terminal state.
  private final SharedSQLiteStatement __preparedStmtOfMarkTerminal;

  // Returns a processing row to 'pending', but only for the holder of its claim token.
  private final SharedSQLiteStatement __preparedStmtOfReleaseClaim;

  // Returns processing rows to 'pending' when their claim is stale, across the whole table.
  private final SharedSQLiteStatement __preparedStmtOfRecoverStaleClaims;

  // Deletes every row that has a bound wallet, whatever its state.
  private final SharedSQLiteStatement __preparedStmtOfDeleteBoundRows;

  // Deletes every row in the table.
  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  // Only builds the adapter and statement holders here; their SQL is supplied through createQuery
  // and prepared when a statement is first acquired.
  public PendingInviteIngressDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPendingInviteIngressEntity = new EntityInsertionAdapter<PendingInviteIngressEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif(?, 0) turns an entity id of 0 into NULL, so SQLite assigns a new rowid. For
        // example, id 0 is stored under the next free rowid, while id 5 is stored as 5, or the
        // insert is ignored if a row with 5 already exists.
        return "INSERT OR IGNORE INTO `pending_invite_ingress` (`id`,`operationId`,`kind`,`rawValue`,`receivedAtMillis`,`state`,`terminalAtMillis`,`boundWalletAddress`,`claimToken`,`claimSessionId`,`claimedAtMillis`,`claimExpiresAtMillis`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PendingInviteIngressEntity entity) {
        // Bind indexes must follow the column list in the INSERT exactly: 1 is id through 12 is
        // claimExpiresAtMillis.
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getOperationId());
        statement.bindString(3, entity.getKind());
        statement.bindString(4, entity.getRawValue());
        statement.bindLong(5, entity.getReceivedAtMillis());
        statement.bindString(6, entity.getState());
        // The six trailing columns are nullable, so each null is bound as SQL NULL. Passing a null
        // Long to bindLong would fail when it unboxes.
        if (entity.getTerminalAtMillis() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getTerminalAtMillis());
        }
        if (entity.getBoundWalletAddress() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getBoundWalletAddress());
        }
        if (entity.getClaimToken() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getClaimToken());
        }
        if (entity.getClaimSessionId() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getClaimSessionId());
        }
        if (entity.getClaimedAtMillis() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getClaimedAtMillis());
        }
        if (entity.getClaimExpiresAtMillis() == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, entity.getClaimExpiresAtMillis());
        }
      }
    };
    // Both conditions guard the write: a row that has left 'pending' or already has a wallet is
    // left untouched and the call returns 0. This statement therefore never overwrites an existing
    // binding.
    this.__preparedStmtOfBindPendingToWallet = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "\n"
                + "        UPDATE pending_invite_ingress\n"
                + "        SET boundWalletAddress = ?\n"
                + "        WHERE id = ?\n"
                + "          AND state = 'pending'\n"
                + "          AND boundWalletAddress IS NULL\n"
                + "        ";
        return _query;
      }
    };
    // Changes rawValue only if it still equals the expected old value and the row is pending and
    // bound to the same wallet. An unbound row never matches, because lower(trim(NULL)) is NULL
    // and the comparison is not true. For example, a pending row with rawValue 'a' bound to ' X '
    // is updated by (expected 'a', wallet 'x'), but not by expected 'b'.
    this.__preparedStmtOfReplacePendingRawValue = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "\n"
                + "        UPDATE pending_invite_ingress\n"
                + "        SET rawValue = ?\n"
                + "        WHERE id = ?\n"
                + "          AND operationId = ?\n"
                + "          AND kind = ?\n"
                + "          AND state = 'pending'\n"
                + "          AND rawValue = ?\n"
                + "          AND lower(trim(boundWalletAddress)) = lower(trim(?))\n"
                + "        ";
        return _query;
      }
    };
    // Succeeds only for a pending row with the given id and operationId that is either unbound or
    // bound to the same wallet. It sets all claim fields, clears terminalAtMillis, and returns 1
    // on success or 0 otherwise.
    this.__preparedStmtOfClaimPending = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "\n"
                + "        UPDATE pending_invite_ingress\n"
                + "        SET state = 'processing',\n"
                + "            boundWalletAddress = CASE\n"
                + "              WHEN boundWalletAddress IS NULL THEN ?\n"
                + "              ELSE boundWalletAddress\n"
                + "            END,\n"
                + "            claimToken = ?,\n"
                + "            claimSessionId = ?,\n"
                + "            claimedAtMillis = ?,\n"
                + "            claimExpiresAtMillis = ?,\n"
                + "            terminalAtMillis = NULL\n"
                + "        WHERE id = ?\n"
                + "          AND operationId = ?\n"
                + "          AND state = 'pending'\n"
                + "          AND (\n"
                + "            boundWalletAddress IS NULL OR\n"
                + "            lower(trim(boundWalletAddress)) = lower(trim(?))\n"
                + "          )\n"
                + "        ";
        return _query;
      }
    };
    // Accepts rows that are still 'pending' as well as 'processing', and clears every claim field
    // on the way out. A null token skips the token check. A non-null token must equal the stored
    // one, so it can never match a row whose claimToken is NULL, such as an unclaimed pending row.
    this.__preparedStmtOfMarkTerminal = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "\n"
                + "        UPDATE pending_invite_ingress\n"
                + "        SET state = ?,\n"
                + "            terminalAtMillis = ?,\n"
                + "            claimToken = NULL,\n"
                + "            claimSessionId = NULL,\n"
                + "            claimedAtMillis = NULL,\n"
                + "            claimExpiresAtMillis = NULL\n"
                + "        WHERE id = ?\n"
                + "          AND operationId = ?\n"
                + "          AND state IN ('pending', 'processing')\n"
                + "          AND (? IS NULL OR claimToken = ?)\n"
                + "        ";
        return _query;
      }
    };
    // Requires state 'processing' and an equal claimToken, so a stale or foreign token returns 0
    // and leaves the claim in place.
    this.__preparedStmtOfReleaseClaim = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "\n"
                + "        UPDATE pending_invite_ingress\n"
                + "        SET state = 'pending',\n"
                + "            claimToken = NULL,\n"
                + "            claimSessionId = NULL,\n"
                + "            claimedAtMillis = NULL,\n"
                + "            claimExpiresAtMillis = NULL,\n"
                + "            terminalAtMillis = NULL\n"
                + "        WHERE id = ?\n"
                + "          AND operationId = ?\n"
                + "          AND state = 'processing'\n"
                + "          AND claimToken = ?\n"
                + "        ";
        return _query;
      }
    };
    // A processing row is recovered when it was claimed under a different session, has no expiry,
    // or its expiry is at or before now. For example, with now = 1000 and the current session, a
    // row expiring at 1000 is recovered but one expiring at 1001 is kept. A row whose
    // claimSessionId is NULL makes the != test NULL, so it is recovered only through the expiry
    // conditions.
    this.__preparedStmtOfRecoverStaleClaims = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "\n"
                + "        UPDATE pending_invite_ingress\n"
                + "        SET state = 'pending',\n"
                + "            claimToken = NULL,\n"
                + "            claimSessionId = NULL,\n"
                + "            claimedAtMillis = NULL,\n"
                + "            claimExpiresAtMillis = NULL,\n"
                + "            terminalAtMillis = NULL\n"
                + "        WHERE state = 'processing'\n"
                + "          AND (\n"
                + "            claimSessionId != ? OR\n"
                + "            claimExpiresAtMillis IS NULL OR\n"
                + "            claimExpiresAtMillis <= ?\n"
                + "          )\n"
                + "        ";
        return _query;
      }
    };
    // Ignores state, so pending, processing and terminal rows are all removed once they carry a
    // wallet.
    this.__preparedStmtOfDeleteBoundRows = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM pending_invite_ingress WHERE boundWalletAddress IS NOT NULL";
        return _query;
      }
    };
    // Removes every row with no condition.
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM pending_invite_ingress";
        return _query;
      }
    };
  }

  @Override
  public Object insert(final PendingInviteIngressEntity entry,
      final Continuation<? super Long> $completion) {
    // true asks Room to run this in a write transaction context; the returned Object is the
    // coroutine result, which is the new rowid.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        // If the insert throws, endTransaction runs without setTransactionSuccessful and the
        // transaction rolls back.
        __db.beginTransaction();
        try {
          // Returns the assigned rowid. On Android, an ignored conflict changes no rows and the
          // result is -1.
          final Long _result = __insertionAdapterOfPendingInviteIngressEntity.insertAndReturnId(entry);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object bindPendingToWallet(final long id, @NonNull final String walletAddress,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        // The statement is acquired and bound before the transaction opens. The outer finally
        // releases it even if the transaction fails, so the shared statement can be reused.
        final SupportSQLiteStatement _stmt = __preparedStmtOfBindPendingToWallet.acquire();
        int _argIndex = 1;
        // Placeholder order in the SQL is the new wallet first, then the id.
        _stmt.bindString(_argIndex, walletAddress);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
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
          __preparedStmtOfBindPendingToWallet.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object replacePendingRawValue(final long id, @NonNull final String operationId,
      @NonNull final String kind, @NonNull final String walletAddress,
      @NonNull final String expectedRawValue, @NonNull final String resolvedRawValue,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfReplacePendingRawValue.acquire();
        int _argIndex = 1;
        // Index 1 is the new value written by SET. Index 5 is the old value that must still be
        // stored, and index 6 is the wallet the row must already be bound to.
        _stmt.bindString(_argIndex, resolvedRawValue);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        _argIndex = 3;
        _stmt.bindString(_argIndex, operationId);
        _argIndex = 4;
        _stmt.bindString(_argIndex, kind);
        _argIndex = 5;
        _stmt.bindString(_argIndex, expectedRawValue);
        _argIndex = 6;
        _stmt.bindString(_argIndex, walletAddress);
        try {
          __db.beginTransaction();
          try {
            // Returns 1 when the swap happened, or 0 when another write changed rawValue, state or
            // binding first.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfReplacePendingRawValue.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object claimPending(final long id, @NonNull final String operationId,
      @NonNull final String walletAddress, @NonNull final String claimToken,
      @NonNull final String claimSessionId, final long claimedAtMillis,
      final long claimExpiresAtMillis, final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClaimPending.acquire();
        int _argIndex = 1;
        // The wallet is bound twice, at index 1 for the CASE and at index 8 for the WHERE. Both
        // receive the same argument, so a row is only ever bound to the wallet that was checked.
        _stmt.bindString(_argIndex, walletAddress);
        _argIndex = 2;
        _stmt.bindString(_argIndex, claimToken);
        _argIndex = 3;
        _stmt.bindString(_argIndex, claimSessionId);
        _argIndex = 4;
        _stmt.bindLong(_argIndex, claimedAtMillis);
        _argIndex = 5;
        _stmt.bindLong(_argIndex, claimExpiresAtMillis);
        _argIndex = 6;
        // The WHERE keys (id, operationId) come after the five SET values, following the
        // placeholder order.
        _stmt.bindLong(_argIndex, id);
        _argIndex = 7;
        _stmt.bindString(_argIndex, operationId);
        _argIndex = 8;
        _stmt.bindString(_argIndex, walletAddress);
        try {
          __db.beginTransaction();
          try {
            // A 0 here means another claimer won, the row left 'pending', or it is bound to a
            // different wallet.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfClaimPending.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object markTerminal(final long id, @NonNull final String operationId,
      @Nullable final String claimToken, @NonNull final String terminalState,
      final long terminalAtMillis, final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkTerminal.acquire();
        int _argIndex = 1;
        // The terminal state is written as given, without any check on its value here.
        _stmt.bindString(_argIndex, terminalState);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, terminalAtMillis);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, id);
        _argIndex = 4;
        _stmt.bindString(_argIndex, operationId);
        _argIndex = 5;
        // The token fills both the IS NULL test and the equality test, so the two must always
        // receive the same value, whether null or a string.
        if (claimToken == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, claimToken);
        }
        _argIndex = 6;
        if (claimToken == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, claimToken);
        }
        try {
          __db.beginTransaction();
          try {
            // Returns 0 if the row is already terminal or the given token does not match.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfMarkTerminal.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object releaseClaim(final long id, @NonNull final String operationId,
      @NonNull final String claimToken, final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfReleaseClaim.acquire();
        int _argIndex = 1;
        // There are only WHERE parameters, since every SET value is a literal in the SQL.
        _stmt.bindLong(_argIndex, id);
        _argIndex = 2;
        _stmt.bindString(_argIndex, operationId);
        _argIndex = 3;
        _stmt.bindString(_argIndex, claimToken);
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
          __preparedStmtOfReleaseClaim.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object recoverStaleClaims(@NonNull final String processSessionId, final long nowMillis,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfRecoverStaleClaims.acquire();
        int _argIndex = 1;
        // The session id feeds the != test, and nowMillis is the cutoff for claimExpiresAtMillis.
        _stmt.bindString(_argIndex, processSessionId);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, nowMillis);
        try {
          __db.beginTransaction();
          try {
            // The result can be any count, since the statement has no id filter and may reset many
            // rows.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfRecoverStaleClaims.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteBoundRows(final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        // No parameters are bound; the statement is executed as acquired.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBoundRows.acquire();
        try {
          __db.beginTransaction();
          try {
            // The count of deleted rows is returned.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteBoundRows.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object clearAll(final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearAll.acquire();
        try {
          __db.beginTransaction();
          try {
            // The count of deleted rows is returned.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfClearAll.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object getById(final long id,
      final Continuation<? super PendingInviteIngressEntity> $completion) {
    // Looks up one row by primary key and resolves to null when none exists.
    final String _sql = "SELECT * FROM pending_invite_ingress WHERE id = ? LIMIT 1";
    // Takes a pooled query object with one argument slot. It must be released in the finally block
    // once the cursor is done.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // The signal is meant to let cancelling the calling coroutine stop the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false means this read runs outside a transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<PendingInviteIngressEntity>() {
      @Override
      @Nullable
      public PendingInviteIngressEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are located by name, so the SELECT * column order does not matter. A missing
          // column throws instead of silently reading the wrong index.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfOperationId = CursorUtil.getColumnIndexOrThrow(_cursor, "operationId");
          final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
          final int _cursorIndexOfRawValue = CursorUtil.getColumnIndexOrThrow(_cursor, "rawValue");
          final int _cursorIndexOfReceivedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedAtMillis");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfTerminalAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "terminalAtMillis");
          final int _cursorIndexOfBoundWalletAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "boundWalletAddress");
          final int _cursorIndexOfClaimToken = CursorUtil.getColumnIndexOrThrow(_cursor, "claimToken");
          final int _cursorIndexOfClaimSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "claimSessionId");
          final int _cursorIndexOfClaimedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "claimedAtMillis");
          final int _cursorIndexOfClaimExpiresAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "claimExpiresAtMillis");
          final PendingInviteIngressEntity _result;
          // If the cursor is empty, moveToFirst returns false and the result is null.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpOperationId;
            _tmpOperationId = _cursor.getString(_cursorIndexOfOperationId);
            final String _tmpKind;
            _tmpKind = _cursor.getString(_cursorIndexOfKind);
            final String _tmpRawValue;
            _tmpRawValue = _cursor.getString(_cursorIndexOfRawValue);
            final long _tmpReceivedAtMillis;
            _tmpReceivedAtMillis = _cursor.getLong(_cursorIndexOfReceivedAtMillis);
            final String _tmpState;
            _tmpState = _cursor.getString(_cursorIndexOfState);
            final Long _tmpTerminalAtMillis;
            // Each nullable column is checked with isNull first, so a NULL stays null instead of
            // being read as a number.
            if (_cursor.isNull(_cursorIndexOfTerminalAtMillis)) {
              _tmpTerminalAtMillis = null;
            } else {
              _tmpTerminalAtMillis = _cursor.getLong(_cursorIndexOfTerminalAtMillis);
            }
            final String _tmpBoundWalletAddress;
            if (_cursor.isNull(_cursorIndexOfBoundWalletAddress)) {
              _tmpBoundWalletAddress = null;
            } else {
              _tmpBoundWalletAddress = _cursor.getString(_cursorIndexOfBoundWalletAddress);
            }
            final String _tmpClaimToken;
            if (_cursor.isNull(_cursorIndexOfClaimToken)) {
              _tmpClaimToken = null;
            } else {
              _tmpClaimToken = _cursor.getString(_cursorIndexOfClaimToken);
            }
            final String _tmpClaimSessionId;
            if (_cursor.isNull(_cursorIndexOfClaimSessionId)) {
              _tmpClaimSessionId = null;
            } else {
              _tmpClaimSessionId = _cursor.getString(_cursorIndexOfClaimSessionId);
            }
            final Long _tmpClaimedAtMillis;
            if (_cursor.isNull(_cursorIndexOfClaimedAtMillis)) {
              _tmpClaimedAtMillis = null;
            } else {
              _tmpClaimedAtMillis = _cursor.getLong(_cursorIndexOfClaimedAtMillis);
            }
            final Long _tmpClaimExpiresAtMillis;
            if (_cursor.isNull(_cursorIndexOfClaimExpiresAtMillis)) {
              _tmpClaimExpiresAtMillis = null;
            } else {
              _tmpClaimExpiresAtMillis = _cursor.getLong(_cursorIndexOfClaimExpiresAtMillis);
            }
            // The constructor arguments follow the table's column order, from id through
            // claimExpiresAtMillis.
            _result = new PendingInviteIngressEntity(_tmpId,_tmpOperationId,_tmpKind,_tmpRawValue,_tmpReceivedAtMillis,_tmpState,_tmpTerminalAtMillis,_tmpBoundWalletAddress,_tmpClaimToken,_tmpClaimSessionId,_tmpClaimedAtMillis,_tmpClaimExpiresAtMillis);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Closing the cursor and releasing the pooled query happen even when mapping throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object nextPending(@NonNull final String kind, @NonNull final String walletAddress,
      final Continuation<? super PendingInviteIngressEntity> $completion) {
    // Finds the oldest claimable row of a kind for a wallet. Unbound rows qualify for any wallet,
    // and bound rows only for a matching wallet. Ties on receivedAtMillis are broken by the lower
    // id. For example, rows (id 7, 100) and (id 3, 100) give id 3 before any row received at 101.
    final String _sql = "\n"
            + "        SELECT * FROM pending_invite_ingress\n"
            + "        WHERE kind = ?\n"
            + "          AND state = 'pending'\n"
            + "          AND (\n"
            + "            boundWalletAddress IS NULL OR\n"
            + "            lower(trim(boundWalletAddress)) = lower(trim(?))\n"
            + "          )\n"
            + "        ORDER BY receivedAtMillis ASC, id ASC\n"
            + "        LIMIT 1\n"
            + "        ";
    // Two argument slots are used: kind at 1 and wallet at 2.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, kind);
    _argIndex = 2;
    _statement.bindString(_argIndex, walletAddress);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<PendingInviteIngressEntity>() {
      @Override
      @Nullable
      public PendingInviteIngressEntity call() throws Exception {
        // This query only reads the row and claims nothing. A caller that then calls claimPending
        // may get 0 if another caller claims the row in between.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfOperationId = CursorUtil.getColumnIndexOrThrow(_cursor, "operationId");
          final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
          final int _cursorIndexOfRawValue = CursorUtil.getColumnIndexOrThrow(_cursor, "rawValue");
          final int _cursorIndexOfReceivedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedAtMillis");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfTerminalAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "terminalAtMillis");
          final int _cursorIndexOfBoundWalletAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "boundWalletAddress");
          final int _cursorIndexOfClaimToken = CursorUtil.getColumnIndexOrThrow(_cursor, "claimToken");
          final int _cursorIndexOfClaimSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "claimSessionId");
          final int _cursorIndexOfClaimedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "claimedAtMillis");
          final int _cursorIndexOfClaimExpiresAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "claimExpiresAtMillis");
          final PendingInviteIngressEntity _result;
          // The mapping is the same as in getById, and an empty result resolves to null.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpOperationId;
            _tmpOperationId = _cursor.getString(_cursorIndexOfOperationId);
            final String _tmpKind;
            _tmpKind = _cursor.getString(_cursorIndexOfKind);
            final String _tmpRawValue;
            _tmpRawValue = _cursor.getString(_cursorIndexOfRawValue);
            final long _tmpReceivedAtMillis;
            _tmpReceivedAtMillis = _cursor.getLong(_cursorIndexOfReceivedAtMillis);
            final String _tmpState;
            _tmpState = _cursor.getString(_cursorIndexOfState);
            final Long _tmpTerminalAtMillis;
            if (_cursor.isNull(_cursorIndexOfTerminalAtMillis)) {
              _tmpTerminalAtMillis = null;
            } else {
              _tmpTerminalAtMillis = _cursor.getLong(_cursorIndexOfTerminalAtMillis);
            }
            final String _tmpBoundWalletAddress;
            if (_cursor.isNull(_cursorIndexOfBoundWalletAddress)) {
              _tmpBoundWalletAddress = null;
            } else {
              _tmpBoundWalletAddress = _cursor.getString(_cursorIndexOfBoundWalletAddress);
            }
            final String _tmpClaimToken;
            if (_cursor.isNull(_cursorIndexOfClaimToken)) {
              _tmpClaimToken = null;
            } else {
              _tmpClaimToken = _cursor.getString(_cursorIndexOfClaimToken);
            }
            final String _tmpClaimSessionId;
            if (_cursor.isNull(_cursorIndexOfClaimSessionId)) {
              _tmpClaimSessionId = null;
            } else {
              _tmpClaimSessionId = _cursor.getString(_cursorIndexOfClaimSessionId);
            }
            final Long _tmpClaimedAtMillis;
            if (_cursor.isNull(_cursorIndexOfClaimedAtMillis)) {
              _tmpClaimedAtMillis = null;
            } else {
              _tmpClaimedAtMillis = _cursor.getLong(_cursorIndexOfClaimedAtMillis);
            }
            final Long _tmpClaimExpiresAtMillis;
            if (_cursor.isNull(_cursorIndexOfClaimExpiresAtMillis)) {
              _tmpClaimExpiresAtMillis = null;
            } else {
              _tmpClaimExpiresAtMillis = _cursor.getLong(_cursorIndexOfClaimExpiresAtMillis);
            }
            _result = new PendingInviteIngressEntity(_tmpId,_tmpOperationId,_tmpKind,_tmpRawValue,_tmpReceivedAtMillis,_tmpState,_tmpTerminalAtMillis,_tmpBoundWalletAddress,_tmpClaimToken,_tmpClaimSessionId,_tmpClaimedAtMillis,_tmpClaimExpiresAtMillis);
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

  // The table needs no type converters, because every column maps directly to a long, Long or
  // String.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
