/*
 * Stores and reads rows of the contact_invite_chain_dispatches table on top of a RoomDatabase, for
 * the ContactInviteChainDispatchDao interface. The constructor builds one insert adapter, one
 * whole-row update adapter and five reusable SQL statements, and the suspend-style methods run
 * them through CoroutinesRoom.execute. Every write runs inside its own database transaction. The
 * two reads each run one SELECT and turn the first matching row into an entity. markSubmitted,
 * markAccepted, rebindOutbox and deleteReservedBinding each change a row only when its current
 * inviteId, outboxId, state and transaction ids match their WHERE guards, and they return the
 * count of rows changed, so a caller can spot a stale or refused transition by getting 0.
 */
package com.alnemex.android.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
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
 * Implements each DAO method by hand-binding SQL parameters by position, so the column lists in
 * the queries, the bind indexes and the entity getters must stay in the same order. Changing a
 * column means editing the insert, the update and both cursor readers together.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ContactInviteChainDispatchDao_Impl implements ContactInviteChainDispatchDao {
  // Database that owns all statements and transactions; every method goes through it.
  private final RoomDatabase __db;

  // Adapter for insert, which writes all 24 columns with INSERT OR IGNORE.
  private final EntityInsertionAdapter<ContactInviteChainDispatchEntity> __insertionAdapterOfContactInviteChainDispatchEntity;

  // Adapter for update, which rewrites all 24 columns of the row whose inviteId matches the
  // entity's.
  private final EntityDeletionOrUpdateAdapter<ContactInviteChainDispatchEntity> __updateAdapterOfContactInviteChainDispatchEntity;

  // Reusable statement for markSubmitted; it is acquired and released around each call so the
  // compiled SQL can be reused.
  private final SharedSQLiteStatement __preparedStmtOfMarkSubmitted;

  // Reusable statement for markAccepted, holding the idempotent accept transition.
  private final SharedSQLiteStatement __preparedStmtOfMarkAccepted;

  // Reusable statement for rebindOutbox, a compare-and-set on a row's outboxId.
  private final SharedSQLiteStatement __preparedStmtOfRebindOutbox;

  // Reusable statement for deleteReservedBinding, which deletes only rows still in the 'reserved'
  // state.
  private final SharedSQLiteStatement __preparedStmtOfDeleteReservedBinding;

  // Reusable statement for clearAll, which empties the table.
  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  // Builds every adapter and shared statement up front; each createQuery only returns SQL text,
  // and the statement is compiled from it when it is first acquired.
  public ContactInviteChainDispatchDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfContactInviteChainDispatchEntity = new EntityInsertionAdapter<ContactInviteChainDispatchEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // With OR IGNORE, a row that breaks a uniqueness or key constraint is skipped instead of
        // raising an error, so insert reports that case through its return value, not an
        // exception.
        return "INSERT OR IGNORE INTO `contact_invite_chain_dispatches` (`inviteId`,`requestKey`,`peerAddress`,`conversationId`,`outboxId`,`outboxPayload`,`outboxPayloadType`,`outboxCreatedAtMillis`,`state`,`submittedTxId`,`createdAtMillis`,`updatedAtMillis`,`acceptedAtMillis`,`preparedTransactionHex`,`preparedPayloadHex`,`preparedTotalInputSompi`,`preparedFeeSompi`,`preparedOutputAmountSompi`,`preparedAllowOrphan`,`preparedTransactionModelJson`,`preparedTxId`,`preparedUtxoCount`,`preparedSenderAddress`,`preparedSenderScriptPublicKeyHex`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Binds the entity's fields to placeholders 1 to 24 in the order of the column list above.
      // The first nine fields and the two timestamps are bound without null checks, so the entity
      // must supply them.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ContactInviteChainDispatchEntity entity) {
        // Indexes are 1-based in SQLite binding; index 1 is inviteId, the column that update uses
        // to find the row.
        statement.bindString(1, entity.getInviteId());
        statement.bindString(2, entity.getRequestKey());
        statement.bindString(3, entity.getPeerAddress());
        statement.bindString(4, entity.getConversationId());
        statement.bindLong(5, entity.getOutboxId());
        statement.bindString(6, entity.getOutboxPayload());
        statement.bindString(7, entity.getOutboxPayloadType());
        statement.bindLong(8, entity.getOutboxCreatedAtMillis());
        statement.bindString(9, entity.getState());
        // Nullable text columns get an explicit bindNull, because bindString cannot take a null
        // value.
        if (entity.getSubmittedTxId() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getSubmittedTxId());
        }
        statement.bindLong(11, entity.getCreatedAtMillis());
        statement.bindLong(12, entity.getUpdatedAtMillis());
        // acceptedAtMillis is a boxed Long; null means the row was never accepted, and
        // markAccepted's COALESCE depends on that NULL.
        if (entity.getAcceptedAtMillis() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, entity.getAcceptedAtMillis());
        }
        if (entity.getPreparedTransactionHex() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getPreparedTransactionHex());
        }
        if (entity.getPreparedPayloadHex() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getPreparedPayloadHex());
        }
        // The three Sompi amounts are kept as text, not integers, so the database sees them as
        // strings and no numeric conversion happens here.
        if (entity.getPreparedTotalInputSompi() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getPreparedTotalInputSompi());
        }
        if (entity.getPreparedFeeSompi() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getPreparedFeeSompi());
        }
        if (entity.getPreparedOutputAmountSompi() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getPreparedOutputAmountSompi());
        }
        // SQLite has no boolean type, so a Boolean is stored as 1 or 0 and null stays NULL; for
        // example, true binds 1 and false binds 0.
        final Integer _tmp;
        if (entity.getPreparedAllowOrphan() == null) {
          _tmp = null;
        } else {
          _tmp = entity.getPreparedAllowOrphan() ? 1 : 0;
        }
        if (_tmp == null) {
          statement.bindNull(19);
        } else {
          statement.bindLong(19, _tmp);
        }
        if (entity.getPreparedTransactionModelJson() == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, entity.getPreparedTransactionModelJson());
        }
        if (entity.getPreparedTxId() == null) {
          statement.bindNull(21);
        } else {
          statement.bindString(21, entity.getPreparedTxId());
        }
        // preparedUtxoCount is a boxed Integer, bound with bindLong and widened to a long when it
        // is present.
        if (entity.getPreparedUtxoCount() == null) {
          statement.bindNull(22);
        } else {
          statement.bindLong(22, entity.getPreparedUtxoCount());
        }
        if (entity.getPreparedSenderAddress() == null) {
          statement.bindNull(23);
        } else {
          statement.bindString(23, entity.getPreparedSenderAddress());
        }
        if (entity.getPreparedSenderScriptPublicKeyHex() == null) {
          statement.bindNull(24);
        } else {
          statement.bindString(24, entity.getPreparedSenderScriptPublicKeyHex());
        }
      }
    };
    this.__updateAdapterOfContactInviteChainDispatchEntity = new EntityDeletionOrUpdateAdapter<ContactInviteChainDispatchEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR ABORT makes a constraint failure roll back this statement and throw. The final
        // placeholder, number 25, is the WHERE key, so a row is found by the entity's own
        // inviteId.
        return "UPDATE OR ABORT `contact_invite_chain_dispatches` SET `inviteId` = ?,`requestKey` = ?,`peerAddress` = ?,`conversationId` = ?,`outboxId` = ?,`outboxPayload` = ?,`outboxPayloadType` = ?,`outboxCreatedAtMillis` = ?,`state` = ?,`submittedTxId` = ?,`createdAtMillis` = ?,`updatedAtMillis` = ?,`acceptedAtMillis` = ?,`preparedTransactionHex` = ?,`preparedPayloadHex` = ?,`preparedTotalInputSompi` = ?,`preparedFeeSompi` = ?,`preparedOutputAmountSompi` = ?,`preparedAllowOrphan` = ?,`preparedTransactionModelJson` = ?,`preparedTxId` = ?,`preparedUtxoCount` = ?,`preparedSenderAddress` = ?,`preparedSenderScriptPublicKeyHex` = ? WHERE `inviteId` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ContactInviteChainDispatchEntity entity) {
        // Same 24 bindings as the insert adapter, followed by one more for the WHERE clause.
        statement.bindString(1, entity.getInviteId());
        statement.bindString(2, entity.getRequestKey());
        statement.bindString(3, entity.getPeerAddress());
        statement.bindString(4, entity.getConversationId());
        statement.bindLong(5, entity.getOutboxId());
        statement.bindString(6, entity.getOutboxPayload());
        statement.bindString(7, entity.getOutboxPayloadType());
        statement.bindLong(8, entity.getOutboxCreatedAtMillis());
        statement.bindString(9, entity.getState());
        if (entity.getSubmittedTxId() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getSubmittedTxId());
        }
        statement.bindLong(11, entity.getCreatedAtMillis());
        statement.bindLong(12, entity.getUpdatedAtMillis());
        if (entity.getAcceptedAtMillis() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, entity.getAcceptedAtMillis());
        }
        if (entity.getPreparedTransactionHex() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getPreparedTransactionHex());
        }
        if (entity.getPreparedPayloadHex() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getPreparedPayloadHex());
        }
        if (entity.getPreparedTotalInputSompi() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getPreparedTotalInputSompi());
        }
        if (entity.getPreparedFeeSompi() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getPreparedFeeSompi());
        }
        if (entity.getPreparedOutputAmountSompi() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getPreparedOutputAmountSompi());
        }
        final Integer _tmp;
        if (entity.getPreparedAllowOrphan() == null) {
          _tmp = null;
        } else {
          _tmp = entity.getPreparedAllowOrphan() ? 1 : 0;
        }
        if (_tmp == null) {
          statement.bindNull(19);
        } else {
          statement.bindLong(19, _tmp);
        }
        if (entity.getPreparedTransactionModelJson() == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, entity.getPreparedTransactionModelJson());
        }
        if (entity.getPreparedTxId() == null) {
          statement.bindNull(21);
        } else {
          statement.bindString(21, entity.getPreparedTxId());
        }
        if (entity.getPreparedUtxoCount() == null) {
          statement.bindNull(22);
        } else {
          statement.bindLong(22, entity.getPreparedUtxoCount());
        }
        if (entity.getPreparedSenderAddress() == null) {
          statement.bindNull(23);
        } else {
          statement.bindString(23, entity.getPreparedSenderAddress());
        }
        if (entity.getPreparedSenderScriptPublicKeyHex() == null) {
          statement.bindNull(24);
        } else {
          statement.bindString(24, entity.getPreparedSenderScriptPublicKeyHex());
        }
        // The WHERE key is the same inviteId that is written to the inviteId column, so update can
        // never move a row to a different inviteId. An entity whose id has no row changes nothing
        // and returns 0.
        statement.bindString(25, entity.getInviteId());
      }
    };
    this.__preparedStmtOfMarkSubmitted = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Moves a row to 'submitted' only if it belongs to the given outbox and is still reserved,
        // prepared or submitted; an 'accepted' row is left alone. The transaction-id checks are
        // case-insensitive, and a stored NULL lets any id through, so repeating the call with the
        // same id is allowed but a different id is refused.
        final String _query = "\n"
                + "        UPDATE contact_invite_chain_dispatches\n"
                + "        SET state = 'submitted',\n"
                + "            submittedTxId = ?,\n"
                + "            updatedAtMillis = ?\n"
                + "        WHERE inviteId = ?\n"
                + "          AND outboxId = ?\n"
                + "          AND state IN ('reserved', 'prepared', 'submitted')\n"
                + "          AND (submittedTxId IS NULL OR lower(submittedTxId) = lower(?))\n"
                + "          AND (preparedTxId IS NULL OR lower(preparedTxId) = lower(?))\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfMarkAccepted = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Moves a row to 'accepted' and can be repeated. SQLite evaluates every SET expression
        // against the old row, so the CASE sees the acceptedAtMillis from before this update.
        // First call with 1000 on a NULL row sets both timestamps to 1000; a later call with 2000
        // leaves both at 1000.
        final String _query = "\n"
                + "        UPDATE contact_invite_chain_dispatches\n"
                + "        SET state = 'accepted',\n"
                + "            submittedTxId = ?,\n"
                + "            updatedAtMillis = CASE\n"
                + "                WHEN acceptedAtMillis IS NULL THEN ?\n"
                + "                ELSE updatedAtMillis\n"
                + "            END,\n"
                + "            acceptedAtMillis = COALESCE(acceptedAtMillis, ?)\n"
                + "        WHERE inviteId = ?\n"
                + "          AND outboxId = ?\n"
                + "          AND state IN ('reserved', 'prepared', 'submitted', 'accepted')\n"
                + "          AND (submittedTxId IS NULL OR lower(submittedTxId) = lower(?))\n"
                + "          AND (preparedTxId IS NULL OR lower(preparedTxId) = lower(?))\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfRebindOutbox = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Compare-and-set on outboxId: the row changes only if its outboxId still equals the
        // expected value, whatever its state.
        final String _query = "\n"
                + "        UPDATE contact_invite_chain_dispatches\n"
                + "        SET outboxId = ?,\n"
                + "            updatedAtMillis = ?\n"
                + "        WHERE inviteId = ?\n"
                + "          AND outboxId = ?\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteReservedBinding = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes a row only while it is still 'reserved' and tied to the given outbox, so rows
        // that have moved on to later states are never removed here.
        final String _query = "\n"
                + "        DELETE FROM contact_invite_chain_dispatches\n"
                + "        WHERE inviteId = ?\n"
                + "          AND outboxId = ?\n"
                + "          AND state = 'reserved'\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // No WHERE clause, so every row in the table is deleted.
        final String _query = "DELETE FROM contact_invite_chain_dispatches";
        return _query;
      }
    };
  }

  // Returns the SQLite row id of the new row. When OR IGNORE skips a conflicting row, the
  // underlying executeInsert reports -1 instead.
  @Override
  public Object insert(final ContactInviteChainDispatchEntity entry,
      final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        // An explicit transaction wraps the single insert; setTransactionSuccessful must come
        // before endTransaction, or the insert is rolled back.
        __db.beginTransaction();
        try {
          // A caller that needs to know whether the row was written should compare this value with
          // -1.
          final Long _result = __insertionAdapterOfContactInviteChainDispatchEntity.insertAndReturnId(entry);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Rewrites a whole row from the entity and returns the number of rows changed: 1 when the
  // inviteId exists, 0 when it does not.
  @Override
  public Object update(final ContactInviteChainDispatchEntity entry,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        __db.beginTransaction();
        try {
          // handle binds the entity and runs the UPDATE OR ABORT statement; a constraint failure
          // throws here, and the transaction then ends without being marked successful.
          final int _total = __updateAdapterOfContactInviteChainDispatchEntity.handle(entry);
          __db.setTransactionSuccessful();
          return _total;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Returns 1 when the row moved to 'submitted', or stayed there with a matching id, and 0 when
  // any guard failed: wrong outbox, an 'accepted' or unknown state, or a different stored
  // submittedTxId or preparedTxId.
  @Override
  public Object markSubmitted(final String inviteId, final long outboxId,
      final String submittedTxId, final long updatedAtMillis,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        // acquire returns the cached compiled statement when it is free and a fresh one otherwise;
        // it has to be paired with the release in the outer finally.
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkSubmitted.acquire();
        int _argIndex = 1;
        // Placeholder 1 is the new submittedTxId; placeholders 5 and 6 below reuse the same value
        // for the two guard comparisons.
        _stmt.bindString(_argIndex, submittedTxId);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, updatedAtMillis);
        _argIndex = 3;
        _stmt.bindString(_argIndex, inviteId);
        _argIndex = 4;
        _stmt.bindLong(_argIndex, outboxId);
        _argIndex = 5;
        // Compared with the stored submittedTxId through lower(), so 'AB' and 'ab' count as the
        // same id.
        _stmt.bindString(_argIndex, submittedTxId);
        _argIndex = 6;
        // The same submittedTxId is compared with the stored preparedTxId, so a row prepared under
        // one id can only be submitted under that id, ignoring case.
        _stmt.bindString(_argIndex, submittedTxId);
        // Parameters are bound before the transaction starts; the outer try makes sure the
        // statement is released even if beginTransaction or the update throws.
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
          // Releasing hands the statement back for reuse; if this were skipped, later calls would
          // keep compiling new statements.
          __preparedStmtOfMarkSubmitted.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns 1 when the row is now 'accepted', including a repeat call, and 0 when the outbox, the
  // state or either stored transaction id does not match.
  @Override
  public Object markAccepted(final String inviteId, final long outboxId,
      final String submittedTxId, final long acceptedAtMillis,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkAccepted.acquire();
        int _argIndex = 1;
        // Placeholder 1 overwrites submittedTxId; the guards below allow only a NULL or a
        // case-insensitive match, so at most the letter case of the stored id changes.
        _stmt.bindString(_argIndex, submittedTxId);
        _argIndex = 2;
        // Placeholders 2 and 3 both carry acceptedAtMillis: one for the CASE that sets
        // updatedAtMillis and one for the COALESCE that sets acceptedAtMillis.
        _stmt.bindLong(_argIndex, acceptedAtMillis);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, acceptedAtMillis);
        _argIndex = 4;
        _stmt.bindString(_argIndex, inviteId);
        _argIndex = 5;
        _stmt.bindLong(_argIndex, outboxId);
        _argIndex = 6;
        // Placeholders 6 and 7 reuse submittedTxId to check both the stored submitted id and the
        // stored prepared id.
        _stmt.bindString(_argIndex, submittedTxId);
        _argIndex = 7;
        _stmt.bindString(_argIndex, submittedTxId);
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
          __preparedStmtOfMarkAccepted.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns 1 when the row was moved from expectedOutboxId to newOutboxId, and 0 when the row's
  // outboxId had already changed or the inviteId does not exist. For example, expected 7 and new 9
  // succeeds only while the row still holds 7.
  @Override
  public Object rebindOutbox(final String inviteId, final long expectedOutboxId,
      final long newOutboxId, final long updatedAtMillis,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfRebindOutbox.acquire();
        int _argIndex = 1;
        // Binding order follows the SQL: the SET values first, then inviteId and the expected
        // outboxId for the WHERE clause.
        _stmt.bindLong(_argIndex, newOutboxId);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, updatedAtMillis);
        _argIndex = 3;
        _stmt.bindString(_argIndex, inviteId);
        _argIndex = 4;
        // A stale expected value fails to match, so two racing rebinds cannot both win.
        _stmt.bindLong(_argIndex, expectedOutboxId);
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
          __preparedStmtOfRebindOutbox.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns 1 when a reserved row for this invite and outbox was deleted, and 0 when the row is
  // missing, bound to another outbox or already past 'reserved'.
  @Override
  public Object deleteReservedBinding(final String inviteId, final long outboxId,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteReservedBinding.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, inviteId);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, outboxId);
        try {
          __db.beginTransaction();
          try {
            // executeUpdateDelete returns the number of rows the DELETE affected, and that number
            // is what the caller receives.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteReservedBinding.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns how many rows were deleted; an empty table gives 0.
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

  // Reads one row by inviteId and resolves to null when there is none.
  @Override
  public Object get(final String inviteId,
      final Continuation<? super ContactInviteChainDispatchEntity> $completion) {
    // LIMIT 1 stops the query after the first match; the result holds at most one row.
    final String _sql = "SELECT * FROM contact_invite_chain_dispatches WHERE inviteId = ? LIMIT 1";
    // Takes a pooled query with room for one argument; it is released in the finally block after
    // the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, inviteId);
    // The cancellation signal lets the query stop when the calling coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false means no transaction is opened for this read, unlike the write methods.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ContactInviteChainDispatchEntity>() {
      @Override
      @Nullable
      public ContactInviteChainDispatchEntity call() throws Exception {
        // The false argument skips wrapping the cursor in a copy, and null passes the signal-free
        // path to DBUtil; the cursor is read right here and closed in finally.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are looked up by name because SELECT * does not fix their order in code; a
          // column missing from the schema throws IllegalArgumentException here.
          final int _cursorIndexOfInviteId = CursorUtil.getColumnIndexOrThrow(_cursor, "inviteId");
          final int _cursorIndexOfRequestKey = CursorUtil.getColumnIndexOrThrow(_cursor, "requestKey");
          final int _cursorIndexOfPeerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "peerAddress");
          final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationId");
          final int _cursorIndexOfOutboxId = CursorUtil.getColumnIndexOrThrow(_cursor, "outboxId");
          final int _cursorIndexOfOutboxPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "outboxPayload");
          final int _cursorIndexOfOutboxPayloadType = CursorUtil.getColumnIndexOrThrow(_cursor, "outboxPayloadType");
          final int _cursorIndexOfOutboxCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "outboxCreatedAtMillis");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfSubmittedTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "submittedTxId");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final int _cursorIndexOfAcceptedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "acceptedAtMillis");
          final int _cursorIndexOfPreparedTransactionHex = CursorUtil.getColumnIndexOrThrow(_cursor, "preparedTransactionHex");
          final int _cursorIndexOfPreparedPayloadHex = CursorUtil.getColumnIndexOrThrow(_cursor, "preparedPayloadHex");
          final int _cursorIndexOfPreparedTotalInputSompi = CursorUtil.getColumnIndexOrThrow(_cursor, "preparedTotalInputSompi");
          final int _cursorIndexOfPreparedFeeSompi = CursorUtil.getColumnIndexOrThrow(_cursor, "preparedFeeSompi");
          final int _cursorIndexOfPreparedOutputAmountSompi = CursorUtil.getColumnIndexOrThrow(_cursor, "preparedOutputAmountSompi");
          final int _cursorIndexOfPreparedAllowOrphan = CursorUtil.getColumnIndexOrThrow(_cursor, "preparedAllowOrphan");
          final int _cursorIndexOfPreparedTransactionModelJson = CursorUtil.getColumnIndexOrThrow(_cursor, "preparedTransactionModelJson");
          final int _cursorIndexOfPreparedTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "preparedTxId");
          final int _cursorIndexOfPreparedUtxoCount = CursorUtil.getColumnIndexOrThrow(_cursor, "preparedUtxoCount");
          final int _cursorIndexOfPreparedSenderAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "preparedSenderAddress");
          final int _cursorIndexOfPreparedSenderScriptPublicKeyHex = CursorUtil.getColumnIndexOrThrow(_cursor, "preparedSenderScriptPublicKeyHex");
          final ContactInviteChainDispatchEntity _result;
          // moveToFirst returns false on an empty result, which leads to the null branch below.
          if (_cursor.moveToFirst()) {
            final String _tmpInviteId;
            _tmpInviteId = _cursor.getString(_cursorIndexOfInviteId);
            final String _tmpRequestKey;
            _tmpRequestKey = _cursor.getString(_cursorIndexOfRequestKey);
            final String _tmpPeerAddress;
            _tmpPeerAddress = _cursor.getString(_cursorIndexOfPeerAddress);
            final String _tmpConversationId;
            _tmpConversationId = _cursor.getString(_cursorIndexOfConversationId);
            final long _tmpOutboxId;
            _tmpOutboxId = _cursor.getLong(_cursorIndexOfOutboxId);
            final String _tmpOutboxPayload;
            _tmpOutboxPayload = _cursor.getString(_cursorIndexOfOutboxPayload);
            final String _tmpOutboxPayloadType;
            _tmpOutboxPayloadType = _cursor.getString(_cursorIndexOfOutboxPayloadType);
            final long _tmpOutboxCreatedAtMillis;
            _tmpOutboxCreatedAtMillis = _cursor.getLong(_cursorIndexOfOutboxCreatedAtMillis);
            final String _tmpState;
            _tmpState = _cursor.getString(_cursorIndexOfState);
            final String _tmpSubmittedTxId;
            // Nullable columns are checked with isNull first, because getLong and getInt on a NULL
            // would give 0 rather than null.
            if (_cursor.isNull(_cursorIndexOfSubmittedTxId)) {
              _tmpSubmittedTxId = null;
            } else {
              _tmpSubmittedTxId = _cursor.getString(_cursorIndexOfSubmittedTxId);
            }
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            final Long _tmpAcceptedAtMillis;
            if (_cursor.isNull(_cursorIndexOfAcceptedAtMillis)) {
              _tmpAcceptedAtMillis = null;
            } else {
              _tmpAcceptedAtMillis = _cursor.getLong(_cursorIndexOfAcceptedAtMillis);
            }
            final String _tmpPreparedTransactionHex;
            if (_cursor.isNull(_cursorIndexOfPreparedTransactionHex)) {
              _tmpPreparedTransactionHex = null;
            } else {
              _tmpPreparedTransactionHex = _cursor.getString(_cursorIndexOfPreparedTransactionHex);
            }
            final String _tmpPreparedPayloadHex;
            if (_cursor.isNull(_cursorIndexOfPreparedPayloadHex)) {
              _tmpPreparedPayloadHex = null;
            } else {
              _tmpPreparedPayloadHex = _cursor.getString(_cursorIndexOfPreparedPayloadHex);
            }
            final String _tmpPreparedTotalInputSompi;
            if (_cursor.isNull(_cursorIndexOfPreparedTotalInputSompi)) {
              _tmpPreparedTotalInputSompi = null;
            } else {
              _tmpPreparedTotalInputSompi = _cursor.getString(_cursorIndexOfPreparedTotalInputSompi);
            }
            final String _tmpPreparedFeeSompi;
            if (_cursor.isNull(_cursorIndexOfPreparedFeeSompi)) {
              _tmpPreparedFeeSompi = null;
            } else {
              _tmpPreparedFeeSompi = _cursor.getString(_cursorIndexOfPreparedFeeSompi);
            }
            final String _tmpPreparedOutputAmountSompi;
            if (_cursor.isNull(_cursorIndexOfPreparedOutputAmountSompi)) {
              _tmpPreparedOutputAmountSompi = null;
            } else {
              _tmpPreparedOutputAmountSompi = _cursor.getString(_cursorIndexOfPreparedOutputAmountSompi);
            }
            // Reverses the insert mapping: NULL becomes null, 0 becomes false and any other
            // integer becomes true, so a stored 2 would read as true.
            final Boolean _tmpPreparedAllowOrphan;
            final Integer _tmp;
            if (_cursor.isNull(_cursorIndexOfPreparedAllowOrphan)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(_cursorIndexOfPreparedAllowOrphan);
            }
            if (_tmp == null) {
              _tmpPreparedAllowOrphan = null;
            } else {
              _tmpPreparedAllowOrphan = _tmp != 0;
            }
            final String _tmpPreparedTransactionModelJson;
            if (_cursor.isNull(_cursorIndexOfPreparedTransactionModelJson)) {
              _tmpPreparedTransactionModelJson = null;
            } else {
              _tmpPreparedTransactionModelJson = _cursor.getString(_cursorIndexOfPreparedTransactionModelJson);
            }
            final String _tmpPreparedTxId;
            if (_cursor.isNull(_cursorIndexOfPreparedTxId)) {
              _tmpPreparedTxId = null;
            } else {
              _tmpPreparedTxId = _cursor.getString(_cursorIndexOfPreparedTxId);
            }
            // Read with getInt, so a stored value larger than an int would not fit here.
            final Integer _tmpPreparedUtxoCount;
            if (_cursor.isNull(_cursorIndexOfPreparedUtxoCount)) {
              _tmpPreparedUtxoCount = null;
            } else {
              _tmpPreparedUtxoCount = _cursor.getInt(_cursorIndexOfPreparedUtxoCount);
            }
            final String _tmpPreparedSenderAddress;
            if (_cursor.isNull(_cursorIndexOfPreparedSenderAddress)) {
              _tmpPreparedSenderAddress = null;
            } else {
              _tmpPreparedSenderAddress = _cursor.getString(_cursorIndexOfPreparedSenderAddress);
            }
            final String _tmpPreparedSenderScriptPublicKeyHex;
            if (_cursor.isNull(_cursorIndexOfPreparedSenderScriptPublicKeyHex)) {
              _tmpPreparedSenderScriptPublicKeyHex = null;
            } else {
              _tmpPreparedSenderScriptPublicKeyHex = _cursor.getString(_cursorIndexOfPreparedSenderScriptPublicKeyHex);
            }
            // Constructor arguments follow the same 24-column order used by the insert and update
            // bindings.
            _result = new ContactInviteChainDispatchEntity(_tmpInviteId,_tmpRequestKey,_tmpPeerAddress,_tmpConversationId,_tmpOutboxId,_tmpOutboxPayload,_tmpOutboxPayloadType,_tmpOutboxCreatedAtMillis,_tmpState,_tmpSubmittedTxId,_tmpCreatedAtMillis,_tmpUpdatedAtMillis,_tmpAcceptedAtMillis,_tmpPreparedTransactionHex,_tmpPreparedPayloadHex,_tmpPreparedTotalInputSompi,_tmpPreparedFeeSompi,_tmpPreparedOutputAmountSompi,_tmpPreparedAllowOrphan,_tmpPreparedTransactionModelJson,_tmpPreparedTxId,_tmpPreparedUtxoCount,_tmpPreparedSenderAddress,_tmpPreparedSenderScriptPublicKeyHex);
          } else {
            // No row for this inviteId, so null is returned.
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed before the query goes back to the pool, and both happen even when
          // reading a column throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Reads one row by outboxId and resolves to null when there is none; it is the lookup from an
  // outbox entry back to its dispatch row.
  @Override
  public Object getByOutboxId(final long outboxId,
      final Continuation<? super ContactInviteChainDispatchEntity> $completion) {
    // There is no ORDER BY, so if several rows shared an outboxId, SQLite would return any one of
    // them.
    final String _sql = "SELECT * FROM contact_invite_chain_dispatches WHERE outboxId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // outboxId is bound as a long to match the integer column.
    _statement.bindLong(_argIndex, outboxId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ContactInviteChainDispatchEntity>() {
      @Override
      @Nullable
      public ContactInviteChainDispatchEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfInviteId = CursorUtil.getColumnIndexOrThrow(_cursor, "inviteId");
          final int _cursorIndexOfRequestKey = CursorUtil.getColumnIndexOrThrow(_cursor, "requestKey");
          final int _cursorIndexOfPeerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "peerAddress");
          final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationId");
          final int _cursorIndexOfOutboxId = CursorUtil.getColumnIndexOrThrow(_cursor, "outboxId");
          final int _cursorIndexOfOutboxPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "outboxPayload");
          final int _cursorIndexOfOutboxPayloadType = CursorUtil.getColumnIndexOrThrow(_cursor, "outboxPayloadType");
          final int _cursorIndexOfOutboxCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "outboxCreatedAtMillis");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfSubmittedTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "submittedTxId");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final int _cursorIndexOfAcceptedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "acceptedAtMillis");
          final int _cursorIndexOfPreparedTransactionHex = CursorUtil.getColumnIndexOrThrow(_cursor, "preparedTransactionHex");
          final int _cursorIndexOfPreparedPayloadHex = CursorUtil.getColumnIndexOrThrow(_cursor, "preparedPayloadHex");
          final int _cursorIndexOfPreparedTotalInputSompi = CursorUtil.getColumnIndexOrThrow(_cursor, "preparedTotalInputSompi");
          final int _cursorIndexOfPreparedFeeSompi = CursorUtil.getColumnIndexOrThrow(_cursor, "preparedFeeSompi");
          final int _cursorIndexOfPreparedOutputAmountSompi = CursorUtil.getColumnIndexOrThrow(_cursor, "preparedOutputAmountSompi");
          final int _cursorIndexOfPreparedAllowOrphan = CursorUtil.getColumnIndexOrThrow(_cursor, "preparedAllowOrphan");
          final int _cursorIndexOfPreparedTransactionModelJson = CursorUtil.getColumnIndexOrThrow(_cursor, "preparedTransactionModelJson");
          final int _cursorIndexOfPreparedTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "preparedTxId");
          final int _cursorIndexOfPreparedUtxoCount = CursorUtil.getColumnIndexOrThrow(_cursor, "preparedUtxoCount");
          final int _cursorIndexOfPreparedSenderAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "preparedSenderAddress");
          final int _cursorIndexOfPreparedSenderScriptPublicKeyHex = CursorUtil.getColumnIndexOrThrow(_cursor, "preparedSenderScriptPublicKeyHex");
          final ContactInviteChainDispatchEntity _result;
          // Same mapping as in get: an empty result gives null, and otherwise the first row is
          // converted.
          if (_cursor.moveToFirst()) {
            final String _tmpInviteId;
            _tmpInviteId = _cursor.getString(_cursorIndexOfInviteId);
            final String _tmpRequestKey;
            _tmpRequestKey = _cursor.getString(_cursorIndexOfRequestKey);
            final String _tmpPeerAddress;
            _tmpPeerAddress = _cursor.getString(_cursorIndexOfPeerAddress);
            final String _tmpConversationId;
            _tmpConversationId = _cursor.getString(_cursorIndexOfConversationId);
            final long _tmpOutboxId;
            _tmpOutboxId = _cursor.getLong(_cursorIndexOfOutboxId);
            final String _tmpOutboxPayload;
            _tmpOutboxPayload = _cursor.getString(_cursorIndexOfOutboxPayload);
            final String _tmpOutboxPayloadType;
            _tmpOutboxPayloadType = _cursor.getString(_cursorIndexOfOutboxPayloadType);
            final long _tmpOutboxCreatedAtMillis;
            _tmpOutboxCreatedAtMillis = _cursor.getLong(_cursorIndexOfOutboxCreatedAtMillis);
            final String _tmpState;
            _tmpState = _cursor.getString(_cursorIndexOfState);
            final String _tmpSubmittedTxId;
            if (_cursor.isNull(_cursorIndexOfSubmittedTxId)) {
              _tmpSubmittedTxId = null;
            } else {
              _tmpSubmittedTxId = _cursor.getString(_cursorIndexOfSubmittedTxId);
            }
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            final Long _tmpAcceptedAtMillis;
            if (_cursor.isNull(_cursorIndexOfAcceptedAtMillis)) {
              _tmpAcceptedAtMillis = null;
            } else {
              _tmpAcceptedAtMillis = _cursor.getLong(_cursorIndexOfAcceptedAtMillis);
            }
            final String _tmpPreparedTransactionHex;
            if (_cursor.isNull(_cursorIndexOfPreparedTransactionHex)) {
              _tmpPreparedTransactionHex = null;
            } else {
              _tmpPreparedTransactionHex = _cursor.getString(_cursorIndexOfPreparedTransactionHex);
            }
            final String _tmpPreparedPayloadHex;
            if (_cursor.isNull(_cursorIndexOfPreparedPayloadHex)) {
              _tmpPreparedPayloadHex = null;
            } else {
              _tmpPreparedPayloadHex = _cursor.getString(_cursorIndexOfPreparedPayloadHex);
            }
            final String _tmpPreparedTotalInputSompi;
            if (_cursor.isNull(_cursorIndexOfPreparedTotalInputSompi)) {
              _tmpPreparedTotalInputSompi = null;
            } else {
              _tmpPreparedTotalInputSompi = _cursor.getString(_cursorIndexOfPreparedTotalInputSompi);
            }
            final String _tmpPreparedFeeSompi;
            if (_cursor.isNull(_cursorIndexOfPreparedFeeSompi)) {
              _tmpPreparedFeeSompi = null;
            } else {
              _tmpPreparedFeeSompi = _cursor.getString(_cursorIndexOfPreparedFeeSompi);
            }
            final String _tmpPreparedOutputAmountSompi;
            if (_cursor.isNull(_cursorIndexOfPreparedOutputAmountSompi)) {
              _tmpPreparedOutputAmountSompi = null;
            } else {
              _tmpPreparedOutputAmountSompi = _cursor.getString(_cursorIndexOfPreparedOutputAmountSompi);
            }
            final Boolean _tmpPreparedAllowOrphan;
            final Integer _tmp;
            if (_cursor.isNull(_cursorIndexOfPreparedAllowOrphan)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(_cursorIndexOfPreparedAllowOrphan);
            }
            if (_tmp == null) {
              _tmpPreparedAllowOrphan = null;
            } else {
              _tmpPreparedAllowOrphan = _tmp != 0;
            }
            final String _tmpPreparedTransactionModelJson;
            if (_cursor.isNull(_cursorIndexOfPreparedTransactionModelJson)) {
              _tmpPreparedTransactionModelJson = null;
            } else {
              _tmpPreparedTransactionModelJson = _cursor.getString(_cursorIndexOfPreparedTransactionModelJson);
            }
            final String _tmpPreparedTxId;
            if (_cursor.isNull(_cursorIndexOfPreparedTxId)) {
              _tmpPreparedTxId = null;
            } else {
              _tmpPreparedTxId = _cursor.getString(_cursorIndexOfPreparedTxId);
            }
            final Integer _tmpPreparedUtxoCount;
            if (_cursor.isNull(_cursorIndexOfPreparedUtxoCount)) {
              _tmpPreparedUtxoCount = null;
            } else {
              _tmpPreparedUtxoCount = _cursor.getInt(_cursorIndexOfPreparedUtxoCount);
            }
            final String _tmpPreparedSenderAddress;
            if (_cursor.isNull(_cursorIndexOfPreparedSenderAddress)) {
              _tmpPreparedSenderAddress = null;
            } else {
              _tmpPreparedSenderAddress = _cursor.getString(_cursorIndexOfPreparedSenderAddress);
            }
            final String _tmpPreparedSenderScriptPublicKeyHex;
            if (_cursor.isNull(_cursorIndexOfPreparedSenderScriptPublicKeyHex)) {
              _tmpPreparedSenderScriptPublicKeyHex = null;
            } else {
              _tmpPreparedSenderScriptPublicKeyHex = _cursor.getString(_cursorIndexOfPreparedSenderScriptPublicKeyHex);
            }
            // Builds the entity in the same column order as get, so both readers have to change
            // together.
            _result = new ContactInviteChainDispatchEntity(_tmpInviteId,_tmpRequestKey,_tmpPeerAddress,_tmpConversationId,_tmpOutboxId,_tmpOutboxPayload,_tmpOutboxPayloadType,_tmpOutboxCreatedAtMillis,_tmpState,_tmpSubmittedTxId,_tmpCreatedAtMillis,_tmpUpdatedAtMillis,_tmpAcceptedAtMillis,_tmpPreparedTransactionHex,_tmpPreparedPayloadHex,_tmpPreparedTotalInputSompi,_tmpPreparedFeeSompi,_tmpPreparedOutputAmountSompi,_tmpPreparedAllowOrphan,_tmpPreparedTransactionModelJson,_tmpPreparedTxId,_tmpPreparedUtxoCount,_tmpPreparedSenderAddress,_tmpPreparedSenderScriptPublicKeyHex);
          } else {
            // No row holds this outboxId, so null is returned.
            _result = null;
          }
          return _result;
        } finally {
          // Same cleanup order as in get: the cursor first, then the pooled query.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // No type converters are needed, because each field maps straight to TEXT or INTEGER and the
  // Boolean is converted inline.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
