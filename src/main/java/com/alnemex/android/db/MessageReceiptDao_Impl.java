/*
 * Stores and reads message receipts in the message_receipts table through Room, and links each
 * receipt to the messages table by comparing lower(messages.txId) with the receipt's targetTxId.
 * The constructor builds one upsert adapter and five shared write statements once. Each suspending
 * write borrows its compiled statement, runs it inside a database transaction, releases it and
 * hands the changed-row count to the coroutine. Reads either run once with a cancellation signal
 * (listRecent, get, getBySourceTxId) or return a Flow that re-runs the same bound query whenever a
 * watched table changes. Every read maps the same seven columns by name into MessageReceiptEntity,
 * in that constructor's argument order.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Implements MessageReceiptDao against a single RoomDatabase; apart from that handle, its only
 * fields are the precompiled statements built in the constructor.
 */
@SuppressWarnings({"unchecked", "deprecation", "removal"})
public final class MessageReceiptDao_Impl implements MessageReceiptDao {
  // Every query and transaction in this class runs against this database, including the explicit
  // begin/end transaction pairs around each write.
  private final RoomDatabase __db;

  // Room's upsertion adapter first tries the INSERT adapter below; on a primary-key or unique
  // constraint conflict it runs the UPDATE adapter instead, so a second upsert with the same
  // targetTxId overwrites the row rather than failing.
  private final EntityUpsertionAdapter<MessageReceiptEntity> __upsertionAdapterOfMessageReceiptEntity;

  // Shared statements are compiled once and handed out by acquire; every acquire in this class is
  // paired with a release in a finally block so the compiled statement can be reused by the next
  // call.
  private final SharedSQLiteStatement __preparedStmtOfRepairConversationIdsFromTargetMessages;

  private final SharedSQLiteStatement __preparedStmtOfDeleteReceiptsWithoutOutboundTarget;

  // Deletes by one id that may appear in either the targetTxId or the sourceTxId column.
  private final SharedSQLiteStatement __preparedStmtOfDeleteForFastMessageId;

  private final SharedSQLiteStatement __preparedStmtOfDeleteForConversation;

  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  public MessageReceiptDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // The insert and update adapters bind the same seven entity fields in the same order; a column
    // added to the entity must be added to both queries and both bind methods.
    this.__upsertionAdapterOfMessageReceiptEntity = new EntityUpsertionAdapter<MessageReceiptEntity>(new EntityInsertionAdapter<MessageReceiptEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Placeholder positions 1 to 7 follow this column list exactly, and the bind method below
        // depends on that order.
        return "INSERT INTO `message_receipts` (`targetTxId`,`conversationId`,`peerAddress`,`state`,`sourceTxId`,`updatedAtMillis`,`receivedAtLocalMillis`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final MessageReceiptEntity entity) {
        // Text columns use bindString and the two time columns use bindLong, matching the String
        // and long getters on the entity.
        statement.bindString(1, entity.getTargetTxId());
        statement.bindString(2, entity.getConversationId());
        statement.bindString(3, entity.getPeerAddress());
        statement.bindString(4, entity.getState());
        statement.bindString(5, entity.getSourceTxId());
        statement.bindLong(6, entity.getUpdatedAtMillis());
        statement.bindLong(7, entity.getReceivedAtLocalMillis());
      }
    }, new EntityDeletionOrUpdateAdapter<MessageReceiptEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The row to overwrite is chosen by WHERE targetTxId = ?, so targetTxId acts as the key;
        // the SET clause also rewrites targetTxId, but with the same value.
        return "UPDATE `message_receipts` SET `targetTxId` = ?,`conversationId` = ?,`peerAddress` = ?,`state` = ?,`sourceTxId` = ?,`updatedAtMillis` = ?,`receivedAtLocalMillis` = ? WHERE `targetTxId` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final MessageReceiptEntity entity) {
        statement.bindString(1, entity.getTargetTxId());
        statement.bindString(2, entity.getConversationId());
        statement.bindString(3, entity.getPeerAddress());
        statement.bindString(4, entity.getState());
        statement.bindString(5, entity.getSourceTxId());
        statement.bindLong(6, entity.getUpdatedAtMillis());
        statement.bindLong(7, entity.getReceivedAtLocalMillis());
        // Index 8 is the WHERE parameter, bound again from targetTxId so the update hits the row
        // whose insert just conflicted.
        statement.bindString(8, entity.getTargetTxId());
      }
    });
    this.__preparedStmtOfRepairConversationIdsFromTargetMessages = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // For each receipt, finds a message whose lowercased txId equals targetTxId and whose
        // conversationId differs, then copies that message's conversationId onto the receipt.
        // Example: receipt (targetTxId "ab12", conversationId "c1") and message (txId "AB12",
        // conversationId "c2") match after lower(), differ, so the receipt becomes "c2" and one
        // row counts as changed. LIMIT 1 picks a single message when several share the txId. A
        // NULL conversationId on either side makes != not true, so such rows are left alone.
        final String _query = "\n"
                + "        UPDATE message_receipts\n"
                + "        SET conversationId = (\n"
                + "            SELECT messages.conversationId\n"
                + "            FROM messages\n"
                + "            WHERE lower(messages.txId) = message_receipts.targetTxId\n"
                + "            LIMIT 1\n"
                + "        )\n"
                + "        WHERE EXISTS (\n"
                + "            SELECT 1\n"
                + "            FROM messages\n"
                + "            WHERE lower(messages.txId) = message_receipts.targetTxId\n"
                + "              AND messages.conversationId != message_receipts.conversationId\n"
                + "        )\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteReceiptsWithoutOutboundTarget = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes every receipt that has no message with a matching lowercased txId and direction
        // 'outbound'. Example: a receipt whose only matching message is 'inbound' is deleted, and
        // so is a receipt with no matching message at all.
        final String _query = "\n"
                + "        DELETE FROM message_receipts\n"
                + "        WHERE NOT EXISTS (\n"
                + "            SELECT 1\n"
                + "            FROM messages\n"
                + "            WHERE lower(messages.txId) = message_receipts.targetTxId\n"
                + "              AND messages.direction = 'outbound'\n"
                + "        )\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteForFastMessageId = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The same id fills both placeholders, so a row matches when either column equals it.
        final String _query = "DELETE FROM message_receipts WHERE targetTxId = ? OR sourceTxId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteForConversation = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes all receipts whose stored conversationId equals the bound value; rows assigned
        // to another conversation stay.
        final String _query = "DELETE FROM message_receipts WHERE conversationId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // There is no WHERE clause, so every receipt row is deleted and the returned count is the
        // table's former size.
        final String _query = "DELETE FROM message_receipts";
        return _query;
      }
    };
  }

  // Returns, through the continuation, how many receipts had their conversationId changed; 0 means
  // every receipt already matched its target message or had none.
  @Override
  public Object repairConversationIdsFromTargetMessages(
      final Continuation<? super Integer> $completion) {
    // The true argument tells Room the block uses a transaction; execute runs the callable on
    // Room's executor and suspends the caller until it returns or throws.
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        // The statement is acquired outside the try blocks, so the outer finally only releases a
        // statement that was actually handed out.
        final SupportSQLiteStatement _stmt = __preparedStmtOfRepairConversationIdsFromTargetMessages.acquire();
        try {
          __db.beginTransaction();
          // If executeUpdateDelete throws, setTransactionSuccessful is skipped and endTransaction
          // rolls the update back, leaving every receipt unchanged.
          try {
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Returning the statement here lets the next call reuse the compiled UPDATE instead of
          // preparing it again.
          __preparedStmtOfRepairConversationIdsFromTargetMessages.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns the number of receipts deleted because no outbound message with the matching
  // lowercased txId exists.
  @Override
  public Object deleteReceiptsWithoutOutboundTarget(final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteReceiptsWithoutOutboundTarget.acquire();
        try {
          __db.beginTransaction();
          try {
            // The count comes from SQLite's changes for this single DELETE, so 0 means every
            // remaining receipt already has an outbound target.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteReceiptsWithoutOutboundTarget.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes receipts where the given id is either the target or the source transaction and returns
  // how many rows went; an unknown id deletes nothing and returns 0.
  @Override
  public Object deleteForFastMessageId(final String fastMessageId,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteForFastMessageId.acquire();
        int _argIndex = 1;
        // Parameters are bound before the transaction begins; binding only changes the borrowed
        // statement, not the database.
        _stmt.bindString(_argIndex, fastMessageId);
        _argIndex = 2;
        _stmt.bindString(_argIndex, fastMessageId);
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
          __preparedStmtOfDeleteForFastMessageId.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns the number of receipts removed for the given conversationId.
  @Override
  public Object deleteForConversation(final String conversationId,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteForConversation.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, conversationId);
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
          __preparedStmtOfDeleteForConversation.release(_stmt);
        }
      }
    }, $completion);
  }

  // Empties the receipts table inside a transaction and returns how many rows were removed.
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

  // Inserts the receipt or overwrites the row with the same targetTxId, then completes with Unit;
  // the insert attempt and any update fallback share one transaction, so a failure leaves no
  // partial change.
  @Override
  public Object upsert(final MessageReceiptEntity receipt,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Any exception from the adapter skips setTransactionSuccessful, so endTransaction in
          // the finally block rolls back.
          __upsertionAdapterOfMessageReceiptEntity.upsert(receipt);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Emits the receipts of one conversation whose target is an outbound message, re-querying
  // whenever either joined table changes.
  @Override
  public Flow<List<MessageReceiptEntity>> observeForConversation(final String conversationId) {
    // Because of the inner join, receipts without a matching outbound message are left out. If
    // several outbound messages share the same lowercased txId, the receipt appears once for each
    // of them.
    final String _sql = "\n"
            + "        SELECT message_receipts.*\n"
            + "        FROM message_receipts\n"
            + "        INNER JOIN messages ON lower(messages.txId) = message_receipts.targetTxId\n"
            + "        WHERE message_receipts.conversationId = ?\n"
            + "          AND messages.direction = 'outbound'\n"
            + "        ";
    // The query is taken from Room's pool with one argument slot and bound once; every emission of
    // the Flow re-executes this same bound statement.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, conversationId);
    // Both table names are watched, so a change to messages, such as a direction update or a new
    // message row, also triggers a fresh list even when no receipt changed.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"message_receipts",
        "messages"}, new Callable<List<MessageReceiptEntity>>() {
      @Override
      @NonNull
      public List<MessageReceiptEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name; a missing column throws
          // IllegalArgumentException instead of silently reading the wrong index.
          final int _cursorIndexOfTargetTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "targetTxId");
          final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationId");
          final int _cursorIndexOfPeerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "peerAddress");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfSourceTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceTxId");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final int _cursorIndexOfReceivedAtLocalMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedAtLocalMillis");
          // The cursor's row count is only the starting capacity; an empty result gives an empty
          // list, not null.
          final List<MessageReceiptEntity> _result = new ArrayList<MessageReceiptEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MessageReceiptEntity _item;
            final String _tmpTargetTxId;
            _tmpTargetTxId = _cursor.getString(_cursorIndexOfTargetTxId);
            final String _tmpConversationId;
            _tmpConversationId = _cursor.getString(_cursorIndexOfConversationId);
            final String _tmpPeerAddress;
            _tmpPeerAddress = _cursor.getString(_cursorIndexOfPeerAddress);
            final String _tmpState;
            _tmpState = _cursor.getString(_cursorIndexOfState);
            final String _tmpSourceTxId;
            _tmpSourceTxId = _cursor.getString(_cursorIndexOfSourceTxId);
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            final long _tmpReceivedAtLocalMillis;
            _tmpReceivedAtLocalMillis = _cursor.getLong(_cursorIndexOfReceivedAtLocalMillis);
            // Arguments follow the constructor's order: target, conversation, peer, state, source,
            // updated time, then local receive time.
            _item = new MessageReceiptEntity(_tmpTargetTxId,_tmpConversationId,_tmpPeerAddress,_tmpState,_tmpSourceTxId,_tmpUpdatedAtMillis,_tmpReceivedAtLocalMillis);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed after each run, but the statement stays acquired because the Flow
          // will run it again.
          _cursor.close();
        }
      }

      // The pooled query is released only when this callable is finalized, since it must stay
      // bound for the life of the Flow.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Emits the newest receipts first, re-querying whenever message_receipts changes.
  @Override
  public Flow<List<MessageReceiptEntity>> observeRecent(final int limit) {
    // Rows are sorted by updatedAtMillis, largest first; with limit 3 and times 50, 40, 30, 20 the
    // list holds the rows at 50, 40 and 30. A limit of 0 yields an empty list, and in SQLite a
    // negative LIMIT places no bound on the row count.
    final String _sql = "SELECT * FROM message_receipts ORDER BY updatedAtMillis DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    // Only message_receipts is watched here, because this query does not read the messages table.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"message_receipts"}, new Callable<List<MessageReceiptEntity>>() {
      @Override
      @NonNull
      public List<MessageReceiptEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfTargetTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "targetTxId");
          final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationId");
          final int _cursorIndexOfPeerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "peerAddress");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfSourceTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceTxId");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final int _cursorIndexOfReceivedAtLocalMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedAtLocalMillis");
          final List<MessageReceiptEntity> _result = new ArrayList<MessageReceiptEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MessageReceiptEntity _item;
            final String _tmpTargetTxId;
            _tmpTargetTxId = _cursor.getString(_cursorIndexOfTargetTxId);
            final String _tmpConversationId;
            _tmpConversationId = _cursor.getString(_cursorIndexOfConversationId);
            final String _tmpPeerAddress;
            _tmpPeerAddress = _cursor.getString(_cursorIndexOfPeerAddress);
            final String _tmpState;
            _tmpState = _cursor.getString(_cursorIndexOfState);
            final String _tmpSourceTxId;
            _tmpSourceTxId = _cursor.getString(_cursorIndexOfSourceTxId);
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            final long _tmpReceivedAtLocalMillis;
            _tmpReceivedAtLocalMillis = _cursor.getLong(_cursorIndexOfReceivedAtLocalMillis);
            _item = new MessageReceiptEntity(_tmpTargetTxId,_tmpConversationId,_tmpPeerAddress,_tmpState,_tmpSourceTxId,_tmpUpdatedAtMillis,_tmpReceivedAtLocalMillis);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Runs the observeRecent query once and returns the list through the continuation instead of a
  // Flow.
  @Override
  public Object listRecent(final int limit,
      final Continuation<? super List<MessageReceiptEntity>> $completion) {
    final String _sql = "SELECT * FROM message_receipts ORDER BY updatedAtMillis DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    // The cancellation signal lets Room abort the running query when the calling coroutine is
    // cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MessageReceiptEntity>>() {
      @Override
      @NonNull
      public List<MessageReceiptEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfTargetTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "targetTxId");
          final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationId");
          final int _cursorIndexOfPeerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "peerAddress");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfSourceTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceTxId");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final int _cursorIndexOfReceivedAtLocalMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedAtLocalMillis");
          final List<MessageReceiptEntity> _result = new ArrayList<MessageReceiptEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MessageReceiptEntity _item;
            final String _tmpTargetTxId;
            _tmpTargetTxId = _cursor.getString(_cursorIndexOfTargetTxId);
            final String _tmpConversationId;
            _tmpConversationId = _cursor.getString(_cursorIndexOfConversationId);
            final String _tmpPeerAddress;
            _tmpPeerAddress = _cursor.getString(_cursorIndexOfPeerAddress);
            final String _tmpState;
            _tmpState = _cursor.getString(_cursorIndexOfState);
            final String _tmpSourceTxId;
            _tmpSourceTxId = _cursor.getString(_cursorIndexOfSourceTxId);
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            final long _tmpReceivedAtLocalMillis;
            _tmpReceivedAtLocalMillis = _cursor.getLong(_cursorIndexOfReceivedAtLocalMillis);
            _item = new MessageReceiptEntity(_tmpTargetTxId,_tmpConversationId,_tmpPeerAddress,_tmpState,_tmpSourceTxId,_tmpUpdatedAtMillis,_tmpReceivedAtLocalMillis);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // This one-shot query runs once, so the pooled statement goes back to the pool right
          // after the cursor closes.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns the receipt whose targetTxId equals the argument, or null when there is none; the
  // comparison uses the stored value as is, with no lower() applied.
  @Override
  public Object get(final String targetTxId,
      final Continuation<? super MessageReceiptEntity> $completion) {
    final String _sql = "SELECT * FROM message_receipts WHERE targetTxId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, targetTxId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<MessageReceiptEntity>() {
      @Override
      @Nullable
      public MessageReceiptEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfTargetTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "targetTxId");
          final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationId");
          final int _cursorIndexOfPeerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "peerAddress");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfSourceTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceTxId");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final int _cursorIndexOfReceivedAtLocalMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedAtLocalMillis");
          final MessageReceiptEntity _result;
          // moveToFirst returns false on an empty cursor, which is how the not-found case becomes
          // null.
          if (_cursor.moveToFirst()) {
            final String _tmpTargetTxId;
            _tmpTargetTxId = _cursor.getString(_cursorIndexOfTargetTxId);
            final String _tmpConversationId;
            _tmpConversationId = _cursor.getString(_cursorIndexOfConversationId);
            final String _tmpPeerAddress;
            _tmpPeerAddress = _cursor.getString(_cursorIndexOfPeerAddress);
            final String _tmpState;
            _tmpState = _cursor.getString(_cursorIndexOfState);
            final String _tmpSourceTxId;
            _tmpSourceTxId = _cursor.getString(_cursorIndexOfSourceTxId);
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            final long _tmpReceivedAtLocalMillis;
            _tmpReceivedAtLocalMillis = _cursor.getLong(_cursorIndexOfReceivedAtLocalMillis);
            _result = new MessageReceiptEntity(_tmpTargetTxId,_tmpConversationId,_tmpPeerAddress,_tmpState,_tmpSourceTxId,_tmpUpdatedAtMillis,_tmpReceivedAtLocalMillis);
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

  // Looks up a receipt by its source transaction id and returns null when none matches. Without an
  // ORDER BY, if several rows share the sourceTxId, SQLite decides which one LIMIT 1 returns.
  @Override
  public Object getBySourceTxId(final String sourceTxId,
      final Continuation<? super MessageReceiptEntity> $completion) {
    final String _sql = "SELECT * FROM message_receipts WHERE sourceTxId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, sourceTxId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<MessageReceiptEntity>() {
      @Override
      @Nullable
      public MessageReceiptEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfTargetTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "targetTxId");
          final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationId");
          final int _cursorIndexOfPeerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "peerAddress");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfSourceTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceTxId");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final int _cursorIndexOfReceivedAtLocalMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedAtLocalMillis");
          final MessageReceiptEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpTargetTxId;
            _tmpTargetTxId = _cursor.getString(_cursorIndexOfTargetTxId);
            final String _tmpConversationId;
            _tmpConversationId = _cursor.getString(_cursorIndexOfConversationId);
            final String _tmpPeerAddress;
            _tmpPeerAddress = _cursor.getString(_cursorIndexOfPeerAddress);
            final String _tmpState;
            _tmpState = _cursor.getString(_cursorIndexOfState);
            final String _tmpSourceTxId;
            _tmpSourceTxId = _cursor.getString(_cursorIndexOfSourceTxId);
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            final long _tmpReceivedAtLocalMillis;
            _tmpReceivedAtLocalMillis = _cursor.getLong(_cursorIndexOfReceivedAtLocalMillis);
            _result = new MessageReceiptEntity(_tmpTargetTxId,_tmpConversationId,_tmpPeerAddress,_tmpState,_tmpSourceTxId,_tmpUpdatedAtMillis,_tmpReceivedAtLocalMillis);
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

  // Lists the type converters this DAO needs; every column maps directly to String or long, so the
  // list is empty.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
