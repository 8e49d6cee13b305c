/*
 * Keeps a queue of contact invites in the pending_contact_invites table and moves each row between
 * states with guarded SQL updates. A row enters through insert. A worker reads the oldest
 * 'pending' row with nextPending, takes it with claimPending ('pending' to 'processing' under a
 * claim token), then ends the claim with completeClaim ('consumed'), releaseClaim (back to
 * 'pending') or markProcessingTerminal. expirePending sweeps open rows whose expiry has passed,
 * and the two readmit methods put 'invalid' or 'consumed' public rows back to 'pending'. Each
 * UPDATE tests the row's current state in its WHERE clause and returns the number of rows changed,
 * so 0 means the transition did not apply. Writes run inside a transaction through
 * CoroutinesRoom.execute; reads run as cancellable queries outside one.
 */
package com.alnemex.android.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PendingContactInviteDao_Impl implements PendingContactInviteDao {
  // Database behind every statement and transaction in this class; all the SharedSQLiteStatement
  // fields below are tied to it.
  private final RoomDatabase __db;

  // Builds and binds the single INSERT used by insert; it is created once in the constructor and
  // reused for each call.
  private final EntityInsertionAdapter<PendingContactInviteEntity> __insertionAdapterOfPendingContactInviteEntity;

  // Each SharedSQLiteStatement field holds one fixed SQL text and hands out a reusable statement
  // through acquire/release; a method must release what it acquired before the next caller can
  // reuse it.
  private final SharedSQLiteStatement __preparedStmtOfClaimPending;

  private final SharedSQLiteStatement __preparedStmtOfCompleteClaim;

  private final SharedSQLiteStatement __preparedStmtOfReleaseClaim;

  private final SharedSQLiteStatement __preparedStmtOfReadmitInvalidPublicInvite;

  private final SharedSQLiteStatement __preparedStmtOfReadmitConsumedPublicAfterContactDeletion;

  private final SharedSQLiteStatement __preparedStmtOfMarkProcessingTerminal;

  private final SharedSQLiteStatement __preparedStmtOfMarkTerminalIfPending;

  private final SharedSQLiteStatement __preparedStmtOfExpirePending;

  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  // Builds the insertion adapter and all nine shared statements up front, so each DAO method only
  // binds arguments and executes.
  public PendingContactInviteDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPendingContactInviteEntity = new EntityInsertionAdapter<PendingContactInviteEntity>(__db) {
      @Override
      protected String createQuery() {
        // OR IGNORE makes an insert that breaks a uniqueness rule of the table skip the row
        // instead of throwing, so a duplicate arrival leaves the stored row and its state
        // untouched. nullif(?, 0) turns an id of 0 into NULL so SQLite assigns a fresh rowid; for
        // example an entity with id 0 gets the next free id, while one with id 7 is written with
        // id 7.
        return "INSERT OR IGNORE INTO `pending_contact_invites` (`id`,`inviteId`,`rawInviteLink`,`mode`,`receivedAtMillis`,`expiresAtMillis`,`state`,`terminalAtMillis`,`claimToken`,`claimSessionId`,`claimedAtMillis`,`claimExpiresAtMillis`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final PendingContactInviteEntity entity) {
        // Positions 1 to 12 follow the column list of the INSERT exactly, so adding or reordering
        // a column means changing both places together.
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getInviteId());
        statement.bindString(3, entity.getRawInviteLink());
        statement.bindString(4, entity.getMode());
        statement.bindLong(5, entity.getReceivedAtMillis());
        statement.bindLong(6, entity.getExpiresAtMillis());
        statement.bindString(7, entity.getState());
        // The five nullable columns are tested first because passing a null Long to bindLong would
        // unbox it and throw a NullPointerException; NULL is bound explicitly instead.
        if (entity.getTerminalAtMillis() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.getTerminalAtMillis());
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
    // Claiming is a compare-and-set. The row must still be 'pending' and both id and inviteId must
    // match, so when two workers race for the same row the second update finds 'processing' and
    // changes 0 rows. terminalAtMillis is cleared so a claimed row carries no terminal time.
    this.__preparedStmtOfClaimPending = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "\n"
                + "        UPDATE pending_contact_invites\n"
                + "        SET state = 'processing',\n"
                + "            claimToken = ?,\n"
                + "            claimSessionId = ?,\n"
                + "            claimedAtMillis = ?,\n"
                + "            claimExpiresAtMillis = ?,\n"
                + "            terminalAtMillis = NULL\n"
                + "        WHERE id = ?\n"
                + "          AND inviteId = ?\n"
                + "          AND state = 'pending'\n"
                + "        ";
        return _query;
      }
    };
    // Finishing needs the same claimToken that claimPending wrote. A worker whose claim was
    // released, expired or replaced by another token changes 0 rows here. All claim columns are
    // cleared on the way to 'consumed'.
    this.__preparedStmtOfCompleteClaim = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "\n"
                + "        UPDATE pending_contact_invites\n"
                + "        SET state = 'consumed',\n"
                + "            terminalAtMillis = ?,\n"
                + "            claimToken = NULL,\n"
                + "            claimSessionId = NULL,\n"
                + "            claimedAtMillis = NULL,\n"
                + "            claimExpiresAtMillis = NULL\n"
                + "        WHERE id = ?\n"
                + "          AND state = 'processing'\n"
                + "          AND claimToken = ?\n"
                + "        ";
        return _query;
      }
    };
    // Gives a claim back: with the matching token a 'processing' row returns to 'pending' with
    // every claim and terminal column cleared, so nextPending can hand it out again.
    this.__preparedStmtOfReleaseClaim = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "\n"
                + "        UPDATE pending_contact_invites\n"
                + "        SET state = 'pending',\n"
                + "            terminalAtMillis = NULL,\n"
                + "            claimToken = NULL,\n"
                + "            claimSessionId = NULL,\n"
                + "            claimedAtMillis = NULL,\n"
                + "            claimExpiresAtMillis = NULL\n"
                + "        WHERE id = ?\n"
                + "          AND state = 'processing'\n"
                + "          AND claimToken = ?\n"
                + "        ";
        return _query;
      }
    };
    // Readmission checks every column against the snapshot the caller passes in and only then
    // writes the new link, received time and expiry. Plain "col = ?" is never true when either
    // side is NULL, so each nullable column uses "(col IS NULL AND ? IS NULL) OR col = ?". For
    // example, a prior claimToken of null matches a stored NULL through the first branch, while a
    // stored 'abc' fails both branches and the update changes nothing.
    this.__preparedStmtOfReadmitInvalidPublicInvite = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "\n"
                + "        UPDATE pending_contact_invites\n"
                + "        SET rawInviteLink = ?,\n"
                + "            receivedAtMillis = ?,\n"
                + "            expiresAtMillis = ?,\n"
                + "            state = 'pending',\n"
                + "            terminalAtMillis = NULL,\n"
                + "            claimToken = NULL,\n"
                + "            claimSessionId = NULL,\n"
                + "            claimedAtMillis = NULL,\n"
                + "            claimExpiresAtMillis = NULL\n"
                + "        WHERE id = ?\n"
                + "          AND inviteId = ?\n"
                + "          AND mode = 'public'\n"
                + "          AND state = 'invalid'\n"
                + "          AND rawInviteLink = ?\n"
                + "          AND receivedAtMillis = ?\n"
                + "          AND expiresAtMillis = ?\n"
                + "          AND (\n"
                + "            (terminalAtMillis IS NULL AND ? IS NULL)\n"
                + "            OR terminalAtMillis = ?\n"
                + "          )\n"
                + "          AND (\n"
                + "            (claimToken IS NULL AND ? IS NULL)\n"
                + "            OR claimToken = ?\n"
                + "          )\n"
                + "          AND (\n"
                + "            (claimSessionId IS NULL AND ? IS NULL)\n"
                + "            OR claimSessionId = ?\n"
                + "          )\n"
                + "          AND (\n"
                + "            (claimedAtMillis IS NULL AND ? IS NULL)\n"
                + "            OR claimedAtMillis = ?\n"
                + "          )\n"
                + "          AND (\n"
                + "            (claimExpiresAtMillis IS NULL AND ? IS NULL)\n"
                + "            OR claimExpiresAtMillis = ?\n"
                + "          )\n"
                + "        ";
        return _query;
      }
    };
    // Only a 'public' row that is 'consumed' and still has the same link goes back to 'pending'.
    // receivedAtMillis is set to the readmission time, which moves the row to its new place in
    // nextPending's ordering. expiresAtMillis is left as it was, so a row whose expiry has already
    // passed is caught by the next expirePending.
    this.__preparedStmtOfReadmitConsumedPublicAfterContactDeletion = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "\n"
                + "        UPDATE pending_contact_invites\n"
                + "        SET state = 'pending',\n"
                + "            receivedAtMillis = ?,\n"
                + "            terminalAtMillis = NULL,\n"
                + "            claimToken = NULL,\n"
                + "            claimSessionId = NULL,\n"
                + "            claimedAtMillis = NULL,\n"
                + "            claimExpiresAtMillis = NULL\n"
                + "        WHERE id = ?\n"
                + "          AND inviteId = ?\n"
                + "          AND mode = 'public'\n"
                + "          AND rawInviteLink = ?\n"
                + "          AND state = 'consumed'\n"
                + "        ";
        return _query;
      }
    };
    // Moves a 'processing' row to whatever state string the caller binds and clears the claim.
    // Unlike completeClaim it does not check the claim token, so it ends any current claim on that
    // id.
    this.__preparedStmtOfMarkProcessingTerminal = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "\n"
                + "        UPDATE pending_contact_invites\n"
                + "        SET state = ?,\n"
                + "            terminalAtMillis = ?,\n"
                + "            claimToken = NULL,\n"
                + "            claimSessionId = NULL,\n"
                + "            claimedAtMillis = NULL,\n"
                + "            claimExpiresAtMillis = NULL\n"
                + "        WHERE id = ? AND state = 'processing'\n"
                + "        ";
        return _query;
      }
    };
    // Same columns as markProcessingTerminal but guarded on 'pending', so a row a worker has
    // already claimed is left alone.
    this.__preparedStmtOfMarkTerminalIfPending = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "\n"
                + "        UPDATE pending_contact_invites\n"
                + "        SET state = ?,\n"
                + "            terminalAtMillis = ?,\n"
                + "            claimToken = NULL,\n"
                + "            claimSessionId = NULL,\n"
                + "            claimedAtMillis = NULL,\n"
                + "            claimExpiresAtMillis = NULL\n"
                + "        WHERE id = ? AND state = 'pending'\n"
                + "        ";
        return _query;
      }
    };
    // Both open states expire, and a 'processing' row expires on expiresAtMillis alone, whatever
    // its claimExpiresAtMillis. The bound is inclusive: with expiresAtMillis 1000 and now 1000 the
    // row becomes 'expired'. A worker that later calls completeClaim or releaseClaim on it then
    // finds no 'processing' row and gets 0.
    this.__preparedStmtOfExpirePending = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "\n"
                + "        UPDATE pending_contact_invites\n"
                + "        SET state = 'expired',\n"
                + "            terminalAtMillis = ?,\n"
                + "            claimToken = NULL,\n"
                + "            claimSessionId = NULL,\n"
                + "            claimedAtMillis = NULL,\n"
                + "            claimExpiresAtMillis = NULL\n"
                + "        WHERE state IN ('pending', 'processing')\n"
                + "          AND expiresAtMillis <= ?\n"
                + "        ";
        return _query;
      }
    };
    // Removes every row whatever its state; the count returned is the number of rows deleted.
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM pending_contact_invites";
        return _query;
      }
    };
  }

  // Suspends until the insert is done and yields the rowid from insertAndReturnId; with OR IGNORE
  // a skipped duplicate produces no new row.
  @Override
  public Object insert(final PendingContactInviteEntity entry,
      final Continuation<? super Long> $completion) {
    // The true argument tells Room this callable runs in a transaction context. The explicit
    // begin/commit/end below wraps the single statement, and endTransaction in finally rolls back
    // if the insert throws before setTransactionSuccessful.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          final Long _result = __insertionAdapterOfPendingContactInviteEntity.insertAndReturnId(entry);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Yields 1 when this caller now owns the row and 0 when it was not 'pending' or id and inviteId
  // did not match together; callers should treat only 1 as a successful claim.
  @Override
  public Object claimPending(final long id, final String inviteId, final String claimToken,
      final String claimSessionId, final long claimedAtMillis, final long claimExpiresAtMillis,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClaimPending.acquire();
        // Bind positions follow the order of the ? marks in the SQL: the four SET values first
        // (token, session, claimed time, claim expiry), then the WHERE values id and inviteId.
        int _argIndex = 1;
        _stmt.bindString(_argIndex, claimToken);
        _argIndex = 2;
        _stmt.bindString(_argIndex, claimSessionId);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, claimedAtMillis);
        _argIndex = 4;
        _stmt.bindLong(_argIndex, claimExpiresAtMillis);
        _argIndex = 5;
        _stmt.bindLong(_argIndex, id);
        _argIndex = 6;
        _stmt.bindString(_argIndex, inviteId);
        try {
          __db.beginTransaction();
          try {
            // executeUpdateDelete returns the count of changed rows; since the WHERE clause
            // includes the id, that count can only be 0 or 1.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Released in an outer finally so the shared statement is handed back even when the
          // update or the transaction throws.
          __preparedStmtOfClaimPending.release(_stmt);
        }
      }
    }, $completion);
  }

  // Yields 1 only when the row is still 'processing' under exactly this claimToken; position 1 is
  // the terminal time from SET, and positions 2 and 3 are the WHERE values id and token.
  @Override
  public Object completeClaim(final long id, final String claimToken,
      final long terminalAtMillis, final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfCompleteClaim.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, terminalAtMillis);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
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
          __preparedStmtOfCompleteClaim.release(_stmt);
        }
      }
    }, $completion);
  }

  // Yields 1 when the token still owns the 'processing' row and it went back to 'pending'; 0 means
  // another path already ended or replaced the claim.
  @Override
  public Object releaseClaim(final long id, final String claimToken,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfReleaseClaim.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        _argIndex = 2;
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

  // Optimistic update: the prior* arguments are the row as the caller last read it, for example
  // from getById, and the validated* arguments plus readmissionEpochMillis are the new values. If
  // any column changed in between, the WHERE clause fails and the method yields 0 rather than
  // overwriting that change.
  @Override
  public Object readmitInvalidPublicInvite(final long id, final String inviteId,
      final String priorRawInviteLink, final String validatedRawInviteLink,
      final long priorReceivedAtMillis, final long readmissionEpochMillis,
      final long priorExpiresAtMillis, final long validatedExpiresAtMillis,
      final Long priorTerminalAtMillis, final String priorClaimToken,
      final String priorClaimSessionId, final Long priorClaimedAtMillis,
      final Long priorClaimExpiresAtMillis, final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfReadmitInvalidPublicInvite.acquire();
        // Positions 1 to 3 fill the SET clause, 4 and 5 pick the row by id and inviteId, and 6 to
        // 8 compare the non-nullable prior link, received time and expiry.
        int _argIndex = 1;
        _stmt.bindString(_argIndex, validatedRawInviteLink);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, readmissionEpochMillis);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, validatedExpiresAtMillis);
        _argIndex = 4;
        _stmt.bindLong(_argIndex, id);
        _argIndex = 5;
        _stmt.bindString(_argIndex, inviteId);
        _argIndex = 6;
        _stmt.bindString(_argIndex, priorRawInviteLink);
        _argIndex = 7;
        _stmt.bindLong(_argIndex, priorReceivedAtMillis);
        _argIndex = 8;
        _stmt.bindLong(_argIndex, priorExpiresAtMillis);
        _argIndex = 9;
        // Each nullable prior value fills two placeholders: the first feeds the "? IS NULL" test
        // and the second the equality test. Both copies must hold the same value, or a NULL
        // snapshot could never match a NULL column.
        if (priorTerminalAtMillis == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, priorTerminalAtMillis);
        }
        _argIndex = 10;
        if (priorTerminalAtMillis == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, priorTerminalAtMillis);
        }
        _argIndex = 11;
        if (priorClaimToken == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, priorClaimToken);
        }
        _argIndex = 12;
        if (priorClaimToken == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, priorClaimToken);
        }
        _argIndex = 13;
        if (priorClaimSessionId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, priorClaimSessionId);
        }
        _argIndex = 14;
        if (priorClaimSessionId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, priorClaimSessionId);
        }
        _argIndex = 15;
        if (priorClaimedAtMillis == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, priorClaimedAtMillis);
        }
        _argIndex = 16;
        if (priorClaimedAtMillis == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, priorClaimedAtMillis);
        }
        _argIndex = 17;
        if (priorClaimExpiresAtMillis == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, priorClaimExpiresAtMillis);
        }
        _argIndex = 18;
        if (priorClaimExpiresAtMillis == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, priorClaimExpiresAtMillis);
        }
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
          __preparedStmtOfReadmitInvalidPublicInvite.release(_stmt);
        }
      }
    }, $completion);
  }

  // Yields 1 when the consumed public row with this id, inviteId and link was reopened and 0 when
  // any of those conditions failed.
  @Override
  public Object readmitConsumedPublicAfterContactDeletion(final long id, final String inviteId,
      final String rawInviteLink, final long readmissionEpochMillis,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfReadmitConsumedPublicAfterContactDeletion.acquire();
        int _argIndex = 1;
        // Position 1 is the new receivedAtMillis from SET; positions 2 to 4 are the WHERE values
        // id, inviteId and link, in the order they appear.
        _stmt.bindLong(_argIndex, readmissionEpochMillis);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        _argIndex = 3;
        _stmt.bindString(_argIndex, inviteId);
        _argIndex = 4;
        _stmt.bindString(_argIndex, rawInviteLink);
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
          __preparedStmtOfReadmitConsumedPublicAfterContactDeletion.release(_stmt);
        }
      }
    }, $completion);
  }

  // The caller picks the terminal state string; it is bound as-is, so nothing here limits it to a
  // known set of states. Yields 0 if the row had already left 'processing'.
  @Override
  public Object markProcessingTerminal(final long id, final String terminalState,
      final long terminalAtMillis, final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkProcessingTerminal.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, terminalState);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, terminalAtMillis);
        _argIndex = 3;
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
          __preparedStmtOfMarkProcessingTerminal.release(_stmt);
        }
      }
    }, $completion);
  }

  // Yields 1 only if the row was still 'pending', which lets a caller give up on an invite without
  // touching one that a worker has already claimed.
  @Override
  public Object markTerminalIfPending(final long id, final String terminalState,
      final long terminalAtMillis, final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkTerminalIfPending.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, terminalState);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, terminalAtMillis);
        _argIndex = 3;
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
          __preparedStmtOfMarkTerminalIfPending.release(_stmt);
        }
      }
    }, $completion);
  }

  // Yields the number of rows moved to 'expired'; this sweep covers the whole table, not one id.
  @Override
  public Object expirePending(final long nowMillis, final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfExpirePending.acquire();
        int _argIndex = 1;
        // nowMillis fills both placeholders: as the stored terminalAtMillis and as the inclusive
        // cutoff compared with expiresAtMillis.
        _stmt.bindLong(_argIndex, nowMillis);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, nowMillis);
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
          __preparedStmtOfExpirePending.release(_stmt);
        }
      }
    }, $completion);
  }

  // Runs the DELETE in a transaction and yields how many rows it removed; an empty table yields 0.
  @Override
  public Object clearAll(final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearAll.acquire();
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
          __preparedStmtOfClearAll.release(_stmt);
        }
      }
    }, $completion);
  }

  // Yields the row with this id, or null when none exists. The false argument marks a read outside
  // a transaction.
  @Override
  public Object getById(final long id,
      final Continuation<? super PendingContactInviteEntity> $completion) {
    // The query is built per call with one bound argument, unlike the shared write statements, and
    // is released in the finally below.
    final String _sql = "SELECT * FROM pending_contact_invites WHERE id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // Linked to the coroutine so that cancelling the caller can cancel the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<PendingContactInviteEntity>() {
      @Override
      public PendingContactInviteEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once per query. getColumnIndexOrThrow throws if
          // the table lacks a column, which surfaces a schema mismatch here instead of as misread
          // data.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfInviteId = CursorUtil.getColumnIndexOrThrow(_cursor, "inviteId");
          final int _cursorIndexOfRawInviteLink = CursorUtil.getColumnIndexOrThrow(_cursor, "rawInviteLink");
          final int _cursorIndexOfMode = CursorUtil.getColumnIndexOrThrow(_cursor, "mode");
          final int _cursorIndexOfReceivedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedAtMillis");
          final int _cursorIndexOfExpiresAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "expiresAtMillis");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfTerminalAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "terminalAtMillis");
          final int _cursorIndexOfClaimToken = CursorUtil.getColumnIndexOrThrow(_cursor, "claimToken");
          final int _cursorIndexOfClaimSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "claimSessionId");
          final int _cursorIndexOfClaimedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "claimedAtMillis");
          final int _cursorIndexOfClaimExpiresAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "claimExpiresAtMillis");
          final PendingContactInviteEntity _result;
          // moveToFirst is false on an empty cursor, which is how a missing id becomes a null
          // result rather than an exception.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpInviteId;
            _tmpInviteId = _cursor.getString(_cursorIndexOfInviteId);
            final String _tmpRawInviteLink;
            _tmpRawInviteLink = _cursor.getString(_cursorIndexOfRawInviteLink);
            final String _tmpMode;
            _tmpMode = _cursor.getString(_cursorIndexOfMode);
            final long _tmpReceivedAtMillis;
            _tmpReceivedAtMillis = _cursor.getLong(_cursorIndexOfReceivedAtMillis);
            final long _tmpExpiresAtMillis;
            _tmpExpiresAtMillis = _cursor.getLong(_cursorIndexOfExpiresAtMillis);
            final String _tmpState;
            _tmpState = _cursor.getString(_cursorIndexOfState);
            final Long _tmpTerminalAtMillis;
            // Nullable columns are tested with isNull first so that a NULL in the table stays null
            // in the entity instead of being read as a number.
            if (_cursor.isNull(_cursorIndexOfTerminalAtMillis)) {
              _tmpTerminalAtMillis = null;
            } else {
              _tmpTerminalAtMillis = _cursor.getLong(_cursorIndexOfTerminalAtMillis);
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
            _result = new PendingContactInviteEntity(_tmpId,_tmpInviteId,_tmpRawInviteLink,_tmpMode,_tmpReceivedAtMillis,_tmpExpiresAtMillis,_tmpState,_tmpTerminalAtMillis,_tmpClaimToken,_tmpClaimSessionId,_tmpClaimedAtMillis,_tmpClaimExpiresAtMillis);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Closing the cursor and releasing the query in finally frees both even when reading a
          // column throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Looks a row up by inviteId instead of by rowid. Without ORDER BY, if several rows share an
  // inviteId, which one LIMIT 1 returns is not fixed by the query; with no match the result is
  // null.
  @Override
  public Object getByInviteId(final String inviteId,
      final Continuation<? super PendingContactInviteEntity> $completion) {
    final String _sql = "SELECT * FROM pending_contact_invites WHERE inviteId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, inviteId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<PendingContactInviteEntity>() {
      @Override
      public PendingContactInviteEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfInviteId = CursorUtil.getColumnIndexOrThrow(_cursor, "inviteId");
          final int _cursorIndexOfRawInviteLink = CursorUtil.getColumnIndexOrThrow(_cursor, "rawInviteLink");
          final int _cursorIndexOfMode = CursorUtil.getColumnIndexOrThrow(_cursor, "mode");
          final int _cursorIndexOfReceivedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedAtMillis");
          final int _cursorIndexOfExpiresAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "expiresAtMillis");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfTerminalAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "terminalAtMillis");
          final int _cursorIndexOfClaimToken = CursorUtil.getColumnIndexOrThrow(_cursor, "claimToken");
          final int _cursorIndexOfClaimSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "claimSessionId");
          final int _cursorIndexOfClaimedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "claimedAtMillis");
          final int _cursorIndexOfClaimExpiresAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "claimExpiresAtMillis");
          final PendingContactInviteEntity _result;
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpInviteId;
            _tmpInviteId = _cursor.getString(_cursorIndexOfInviteId);
            final String _tmpRawInviteLink;
            _tmpRawInviteLink = _cursor.getString(_cursorIndexOfRawInviteLink);
            final String _tmpMode;
            _tmpMode = _cursor.getString(_cursorIndexOfMode);
            final long _tmpReceivedAtMillis;
            _tmpReceivedAtMillis = _cursor.getLong(_cursorIndexOfReceivedAtMillis);
            final long _tmpExpiresAtMillis;
            _tmpExpiresAtMillis = _cursor.getLong(_cursorIndexOfExpiresAtMillis);
            final String _tmpState;
            _tmpState = _cursor.getString(_cursorIndexOfState);
            final Long _tmpTerminalAtMillis;
            if (_cursor.isNull(_cursorIndexOfTerminalAtMillis)) {
              _tmpTerminalAtMillis = null;
            } else {
              _tmpTerminalAtMillis = _cursor.getLong(_cursorIndexOfTerminalAtMillis);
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
            _result = new PendingContactInviteEntity(_tmpId,_tmpInviteId,_tmpRawInviteLink,_tmpMode,_tmpReceivedAtMillis,_tmpExpiresAtMillis,_tmpState,_tmpTerminalAtMillis,_tmpClaimToken,_tmpClaimSessionId,_tmpClaimedAtMillis,_tmpClaimExpiresAtMillis);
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

  // Picks the next invite to work on, oldest receivedAtMillis first, with id breaking ties.
  // Example: rows (id 5, at 100), (id 3, at 100) and (id 9, at 50) come out as 9, then 3, then 5.
  // The read is not tied to a claim, so two workers can both get the same row; claimPending's
  // state check lets only one of them win.
  @Override
  public Object nextPending(
      final Continuation<? super PendingContactInviteEntity> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM pending_contact_invites\n"
            + "        WHERE state = 'pending'\n"
            + "        ORDER BY receivedAtMillis ASC, id ASC\n"
            + "        LIMIT 1\n"
            + "        ";
    // Zero bind arguments, since the state filter and the ordering are written into the SQL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<PendingContactInviteEntity>() {
      @Override
      public PendingContactInviteEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfInviteId = CursorUtil.getColumnIndexOrThrow(_cursor, "inviteId");
          final int _cursorIndexOfRawInviteLink = CursorUtil.getColumnIndexOrThrow(_cursor, "rawInviteLink");
          final int _cursorIndexOfMode = CursorUtil.getColumnIndexOrThrow(_cursor, "mode");
          final int _cursorIndexOfReceivedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedAtMillis");
          final int _cursorIndexOfExpiresAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "expiresAtMillis");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfTerminalAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "terminalAtMillis");
          final int _cursorIndexOfClaimToken = CursorUtil.getColumnIndexOrThrow(_cursor, "claimToken");
          final int _cursorIndexOfClaimSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "claimSessionId");
          final int _cursorIndexOfClaimedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "claimedAtMillis");
          final int _cursorIndexOfClaimExpiresAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "claimExpiresAtMillis");
          final PendingContactInviteEntity _result;
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpInviteId;
            _tmpInviteId = _cursor.getString(_cursorIndexOfInviteId);
            final String _tmpRawInviteLink;
            _tmpRawInviteLink = _cursor.getString(_cursorIndexOfRawInviteLink);
            final String _tmpMode;
            _tmpMode = _cursor.getString(_cursorIndexOfMode);
            final long _tmpReceivedAtMillis;
            _tmpReceivedAtMillis = _cursor.getLong(_cursorIndexOfReceivedAtMillis);
            final long _tmpExpiresAtMillis;
            _tmpExpiresAtMillis = _cursor.getLong(_cursorIndexOfExpiresAtMillis);
            final String _tmpState;
            _tmpState = _cursor.getString(_cursorIndexOfState);
            final Long _tmpTerminalAtMillis;
            if (_cursor.isNull(_cursorIndexOfTerminalAtMillis)) {
              _tmpTerminalAtMillis = null;
            } else {
              _tmpTerminalAtMillis = _cursor.getLong(_cursorIndexOfTerminalAtMillis);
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
            _result = new PendingContactInviteEntity(_tmpId,_tmpInviteId,_tmpRawInviteLink,_tmpMode,_tmpReceivedAtMillis,_tmpExpiresAtMillis,_tmpState,_tmpTerminalAtMillis,_tmpClaimToken,_tmpClaimSessionId,_tmpClaimedAtMillis,_tmpClaimExpiresAtMillis);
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

  // Lists every 'processing' row, earliest claim first, with id breaking ties; this is the set
  // that completeClaim, releaseClaim or markProcessingTerminal still have to settle.
  @Override
  public Object listProcessing(
      final Continuation<? super List<PendingContactInviteEntity>> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM pending_contact_invites\n"
            + "        WHERE state = 'processing'\n"
            + "        ORDER BY claimedAtMillis ASC, id ASC\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PendingContactInviteEntity>>() {
      @Override
      public List<PendingContactInviteEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfInviteId = CursorUtil.getColumnIndexOrThrow(_cursor, "inviteId");
          final int _cursorIndexOfRawInviteLink = CursorUtil.getColumnIndexOrThrow(_cursor, "rawInviteLink");
          final int _cursorIndexOfMode = CursorUtil.getColumnIndexOrThrow(_cursor, "mode");
          final int _cursorIndexOfReceivedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedAtMillis");
          final int _cursorIndexOfExpiresAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "expiresAtMillis");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfTerminalAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "terminalAtMillis");
          final int _cursorIndexOfClaimToken = CursorUtil.getColumnIndexOrThrow(_cursor, "claimToken");
          final int _cursorIndexOfClaimSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "claimSessionId");
          final int _cursorIndexOfClaimedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "claimedAtMillis");
          final int _cursorIndexOfClaimExpiresAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "claimExpiresAtMillis");
          // The list is sized from the row count. No matching rows gives an empty list, never
          // null.
          final List<PendingContactInviteEntity> _result = new ArrayList<PendingContactInviteEntity>(_cursor.getCount());
          // moveToNext starts before the first row, so the loop visits each row once and stops
          // after the last.
          while (_cursor.moveToNext()) {
            final PendingContactInviteEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpInviteId;
            _tmpInviteId = _cursor.getString(_cursorIndexOfInviteId);
            final String _tmpRawInviteLink;
            _tmpRawInviteLink = _cursor.getString(_cursorIndexOfRawInviteLink);
            final String _tmpMode;
            _tmpMode = _cursor.getString(_cursorIndexOfMode);
            final long _tmpReceivedAtMillis;
            _tmpReceivedAtMillis = _cursor.getLong(_cursorIndexOfReceivedAtMillis);
            final long _tmpExpiresAtMillis;
            _tmpExpiresAtMillis = _cursor.getLong(_cursorIndexOfExpiresAtMillis);
            final String _tmpState;
            _tmpState = _cursor.getString(_cursorIndexOfState);
            final Long _tmpTerminalAtMillis;
            if (_cursor.isNull(_cursorIndexOfTerminalAtMillis)) {
              _tmpTerminalAtMillis = null;
            } else {
              _tmpTerminalAtMillis = _cursor.getLong(_cursorIndexOfTerminalAtMillis);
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
            _item = new PendingContactInviteEntity(_tmpId,_tmpInviteId,_tmpRawInviteLink,_tmpMode,_tmpReceivedAtMillis,_tmpExpiresAtMillis,_tmpState,_tmpTerminalAtMillis,_tmpClaimToken,_tmpClaimSessionId,_tmpClaimedAtMillis,_tmpClaimExpiresAtMillis);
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

  // Every column maps to a plain long, Long or String, so no type converters are needed and the
  // list is empty.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
