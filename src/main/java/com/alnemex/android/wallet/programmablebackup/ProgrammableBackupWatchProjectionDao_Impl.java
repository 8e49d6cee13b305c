/*
 * Implements the watch projection DAO over two Room tables, a head table and a receipt table, both
 * looked up by a blob queue tag. Every call suspends through CoroutinesRoom. Inserts use INSERT OR
 * ABORT, so a constraint conflict fails the insert rather than replacing a row. After insertion a
 * head changes only through replaceHeadExact, a compare-and-swap on its timestamp and ciphertext.
 * The count and size queries report row totals per table and per tag, the largest receipt group
 * and the total ciphertext bytes. Each query closes its cursor and releases its statement in
 * finally blocks.
 */
package com.alnemex.android.wallet.programmablebackup;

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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.coroutines.Continuation;

/**
 * Projection heads and receipts over the tables that ProgrammableBackupWatchQueueDatabase_Impl
 * creates (wallet_programmable_backup_watch_projection_head and _receipt).
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ProgrammableBackupWatchProjectionDao_Impl implements ProgrammableBackupWatchProjectionDao {
  // These table names are concatenated into every SQL string here, so they must match the tables
  // the database creates.
  private static final String HEAD_TABLE = "wallet_programmable_backup_watch_projection_head";

  private static final String RECEIPT_TABLE = "wallet_programmable_backup_watch_projection_receipt";

  private final RoomDatabase __db;

  // The adapters build their INSERT text once and bind each entity's fields in the column order of
  // that text.
  private final EntityInsertionAdapter<ProgrammableBackupWatchProjectionHeadEntity> __insertionAdapterOfHead;

  private final EntityInsertionAdapter<ProgrammableBackupWatchProjectionReceiptEntity> __insertionAdapterOfReceipt;

  // One shared statement serves every replaceHeadExact call, so each acquire must be paired with a
  // release.
  private final SharedSQLiteStatement __preparedStmtOfReplaceHeadExact;

  public ProgrammableBackupWatchProjectionDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfHead = new EntityInsertionAdapter<ProgrammableBackupWatchProjectionHeadEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR ABORT INTO `" + HEAD_TABLE + "` (`storageSchemaVersion`,`queueTag`,`updatedAtMillis`,`encryptedPayload`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ProgrammableBackupWatchProjectionHeadEntity entity) {
        // The schema version is an Int widened for binding, and tags and payloads bind as blobs,
        // so tag matches compare bytes.
        statement.bindLong(1, (long) entity.getStorageSchemaVersion());
        statement.bindBlob(2, entity.getQueueTag());
        statement.bindLong(3, entity.getUpdatedAtMillis());
        statement.bindBlob(4, entity.getEncryptedPayload());
      }
    };
    this.__insertionAdapterOfReceipt = new EntityInsertionAdapter<ProgrammableBackupWatchProjectionReceiptEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR ABORT INTO `" + RECEIPT_TABLE + "` (`storageSchemaVersion`,`queueTag`,`receiptTag`,`observedAtMillis`,`storedAtMillis`,`encryptedPayload`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ProgrammableBackupWatchProjectionReceiptEntity entity) {
        statement.bindLong(1, (long) entity.getStorageSchemaVersion());
        statement.bindBlob(2, entity.getQueueTag());
        statement.bindBlob(3, entity.getReceiptTag());
        statement.bindLong(4, entity.getObservedAtMillis());
        statement.bindLong(5, entity.getStoredAtMillis());
        statement.bindBlob(6, entity.getEncryptedPayload());
      }
    };
    // Compare-and-swap: the head changes only while it still has the expected time and payload.
    this.__preparedStmtOfReplaceHeadExact = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The old ciphertext is matched as a whole blob, byte for byte. A head rewritten with the
        // same timestamp but other bytes therefore fails the match.
        return "UPDATE " + HEAD_TABLE + " SET updatedAtMillis = ?, encryptedPayload = ? WHERE queueTag = ? AND updatedAtMillis = ? AND encryptedPayload = ?";
      }
    };
  }

  @Override
  public Object headCount(final Continuation<? super Integer> $completion) {
    return count("SELECT COUNT(*) FROM " + HEAD_TABLE, null, $completion);
  }

  @Override
  public Object receiptCount(final Continuation<? super Integer> $completion) {
    return count("SELECT COUNT(*) FROM " + RECEIPT_TABLE, null, $completion);
  }

  @Override
  public Object maximumReceiptCountPerHead(final Continuation<? super Integer> $completion) {
    // Groups receipts by queue tag and takes the largest group, so tags with 3 and 5 receipts give
    // 5. With no receipts MAX is NULL, and COALESCE turns it into 0.
    return count("SELECT COALESCE(MAX(headReceiptCount), 0) FROM (SELECT COUNT(*) AS headReceiptCount FROM " + RECEIPT_TABLE + " GROUP BY queueTag)", null, $completion);
  }

  @Override
  public Object receiptCount(final byte[] queueTag, final Continuation<? super Integer> $completion) {
    return count("SELECT COUNT(*) FROM " + RECEIPT_TABLE + " WHERE queueTag = ?", queueTag, $completion);
  }

  @Override
  public Object totalCiphertextBytes(final Continuation<? super Long> $completion) {
    // Sums ciphertext lengths over both tables. COALESCE turns an empty table's NULL sum into 0,
    // so heads of 100 and 40 bytes with no receipts give 140.
    final String _sql = "SELECT (SELECT COALESCE(SUM(LENGTH(encryptedPayload)), 0) FROM " + HEAD_TABLE + ") + (SELECT COALESCE(SUM(LENGTH(encryptedPayload)), 0) FROM " + RECEIPT_TABLE + ")";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false runs the read outside a transaction. The cancellation signal lets coroutine
    // cancellation stop the query.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // The outer SELECT has no FROM and yields one row, so the 0L fallback covers only an
          // empty cursor.
          return _cursor.moveToFirst() ? _cursor.getLong(0) : 0L;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertHead(final ProgrammableBackupWatchProjectionHeadEntity entity,
      final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        // setTransactionSuccessful is reached only after the insert returns, so an aborted insert
        // is rolled back by endTransaction.
        __db.beginTransaction();
        try {
          // Returns the new rowid, and under OR ABORT a conflict throws here instead of returning.
          final Long _result = __insertionAdapterOfHead.insertAndReturnId(entity);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertReceipt(final ProgrammableBackupWatchProjectionReceiptEntity entity,
      final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          // Uses the same transaction pattern as insertHead, for one receipt row.
          final Long _result = __insertionAdapterOfReceipt.insertAndReturnId(entity);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object headByQueueTag(final byte[] queueTag,
      final Continuation<? super ProgrammableBackupWatchProjectionHeadEntity> $completion) {
    // Yields the first matching head, or null when no row has this tag.
    final String _sql = "SELECT * FROM " + HEAD_TABLE + " WHERE queueTag = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindBlob(1, queueTag);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ProgrammableBackupWatchProjectionHeadEntity>() {
      @Override
      @Nullable
      public ProgrammableBackupWatchProjectionHeadEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          if (!_cursor.moveToFirst()) return null;
          // Columns are found by name, so the table's column order does not matter.
          return new ProgrammableBackupWatchProjectionHeadEntity(
              _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "storageSchemaVersion")),
              _cursor.getBlob(CursorUtil.getColumnIndexOrThrow(_cursor, "queueTag")),
              _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis")),
              _cursor.getBlob(CursorUtil.getColumnIndexOrThrow(_cursor, "encryptedPayload")));
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns the number of rows changed: 1 when the head still holds the expected values, else 0.
  @Override
  public Object replaceHeadExact(final byte[] queueTag, final long expectedUpdatedAtMillis,
      final byte[] expectedEncryptedPayload, final long newUpdatedAtMillis,
      final byte[] newEncryptedPayload, final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        // Binding follows the placeholder order: 1 and 2 set the new values, and 3 to 5 fill the
        // WHERE match.
        final SupportSQLiteStatement _stmt = __preparedStmtOfReplaceHeadExact.acquire();
        _stmt.bindLong(1, newUpdatedAtMillis);
        _stmt.bindBlob(2, newEncryptedPayload);
        _stmt.bindBlob(3, queueTag);
        _stmt.bindLong(4, expectedUpdatedAtMillis);
        _stmt.bindBlob(5, expectedEncryptedPayload);
        try {
          __db.beginTransaction();
          try {
            // The WHERE check and the write run as one statement inside a transaction, so no other
            // writer can change the head between them.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // The statement goes back to the shared pool even when the update throws.
          __preparedStmtOfReplaceHeadExact.release(_stmt);
        }
      }
    }, $completion);
  }

  // Newest observation first, receiptTag breaking ties, at most limit rows.
  @Override
  public Object receiptsByQueueTag(final byte[] queueTag, final int limit,
      final Continuation<? super List<ProgrammableBackupWatchProjectionReceiptEntity>> $completion) {
    // limit is bound as a parameter, and SQLite reads a negative LIMIT as no limit.
    final String _sql = "SELECT * FROM " + RECEIPT_TABLE + " WHERE queueTag = ? ORDER BY observedAtMillis DESC, receiptTag DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindBlob(1, queueTag);
    _statement.bindLong(2, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ProgrammableBackupWatchProjectionReceiptEntity>>() {
      @Override
      @NonNull
      public List<ProgrammableBackupWatchProjectionReceiptEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Indexes are resolved once before the loop rather than for each row.
          final int _version = CursorUtil.getColumnIndexOrThrow(_cursor, "storageSchemaVersion");
          final int _queueTag = CursorUtil.getColumnIndexOrThrow(_cursor, "queueTag");
          final int _receiptTag = CursorUtil.getColumnIndexOrThrow(_cursor, "receiptTag");
          final int _observedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "observedAtMillis");
          final int _storedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "storedAtMillis");
          final int _payload = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptedPayload");
          final List<ProgrammableBackupWatchProjectionReceiptEntity> _result = new ArrayList<ProgrammableBackupWatchProjectionReceiptEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            _result.add(new ProgrammableBackupWatchProjectionReceiptEntity(
                _cursor.getInt(_version), _cursor.getBlob(_queueTag), _cursor.getBlob(_receiptTag),
                _cursor.getLong(_observedAt), _cursor.getLong(_storedAt), _cursor.getBlob(_payload)));
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Backs the count queries and binds queueTag as parameter 1 only when it is given. The SQL must
  // therefore have one placeholder when a tag is passed and none otherwise.
  private Object count(final String sql, @Nullable final byte[] queueTag,
      final Continuation<? super Integer> $completion) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(sql, queueTag == null ? 0 : 1);
    if (queueTag != null) _statement.bindBlob(1, queueTag);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Every count query returns one row, and an empty cursor still reads as 0.
          return _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Every column binds as a long or a blob, so this DAO needs no type converters.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
