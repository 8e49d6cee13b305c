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
import java.lang.Class;
import java.lang.Exception;
import java.lang.Integer;
import java.lang.Long;
import java.lang.Object;
import java.lang.Override;
import java.lang.String;
import java.lang.SuppressWarnings;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import javax.annotation.processing.Generated;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

@Generated("androidx.room.RoomProcessor")
@SuppressWarnings({"unchecked", "deprecation"})
public final class GroupFastFeedCursorDao_Impl implements GroupFastFeedCursorDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<GroupFastFeedCursorEntity> __insertionAdapterOfGroupFastFeedCursorEntity;

  private final EntityInsertionAdapter<GroupFastFeedCursorEntity> __insertionAdapterOfGroupFastFeedCursorEntity_1;

  private final SharedSQLiteStatement __preparedStmtOfMarkAckedIfMatches;

  private final SharedSQLiteStatement __preparedStmtOfDeleteForGroup;

  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  public GroupFastFeedCursorDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGroupFastFeedCursorEntity = new EntityInsertionAdapter<GroupFastFeedCursorEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR IGNORE INTO `group_fast_feed_cursors` (`groupId`,`lastReceivedSeq`,`lastDecryptedSeq`,`pendingAck`,`ackFailureCount`,`lastAckAttemptAtMillis`,`updatedAtMillis`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final GroupFastFeedCursorEntity entity) {
        if (entity.getGroupId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getGroupId());
        }
        statement.bindLong(2, entity.getLastReceivedSeq());
        statement.bindLong(3, entity.getLastDecryptedSeq());
        final int _tmp = entity.getPendingAck() ? 1 : 0;
        statement.bindLong(4, _tmp);
        statement.bindLong(5, entity.getAckFailureCount());
        if (entity.getLastAckAttemptAtMillis() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getLastAckAttemptAtMillis());
        }
        statement.bindLong(7, entity.getUpdatedAtMillis());
      }
    };
    this.__insertionAdapterOfGroupFastFeedCursorEntity_1 = new EntityInsertionAdapter<GroupFastFeedCursorEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `group_fast_feed_cursors` (`groupId`,`lastReceivedSeq`,`lastDecryptedSeq`,`pendingAck`,`ackFailureCount`,`lastAckAttemptAtMillis`,`updatedAtMillis`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final GroupFastFeedCursorEntity entity) {
        if (entity.getGroupId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getGroupId());
        }
        statement.bindLong(2, entity.getLastReceivedSeq());
        statement.bindLong(3, entity.getLastDecryptedSeq());
        final int _tmp = entity.getPendingAck() ? 1 : 0;
        statement.bindLong(4, _tmp);
        statement.bindLong(5, entity.getAckFailureCount());
        if (entity.getLastAckAttemptAtMillis() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getLastAckAttemptAtMillis());
        }
        statement.bindLong(7, entity.getUpdatedAtMillis());
      }
    };
    this.__preparedStmtOfMarkAckedIfMatches = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE group_fast_feed_cursors SET pendingAck = 0, ackFailureCount = 0, lastAckAttemptAtMillis = ?, updatedAtMillis = ? WHERE groupId = ? AND lastReceivedSeq = ? AND lastDecryptedSeq = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteForGroup = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM group_fast_feed_cursors WHERE groupId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM group_fast_feed_cursors";
        return _query;
      }
    };
  }

  @Override
  public Object insertIgnore(final GroupFastFeedCursorEntity cursor,
      final Continuation<? super Long> arg1) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          final Long _result = __insertionAdapterOfGroupFastFeedCursorEntity.insertAndReturnId(cursor);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, arg1);
  }

  @Override
  public Object upsert(final GroupFastFeedCursorEntity cursor,
      final Continuation<? super Unit> arg1) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfGroupFastFeedCursorEntity_1.insert(cursor);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, arg1);
  }

  @Override
  public Object markAckedIfMatches(final String groupId, final long expectedLastReceivedSeq,
      final long expectedLastDecryptedSeq, final long lastAckAttemptAtMillis,
      final long updatedAtMillis, final Continuation<? super Integer> arg5) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkAckedIfMatches.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, lastAckAttemptAtMillis);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, updatedAtMillis);
        _argIndex = 3;
        if (groupId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, groupId);
        }
        _argIndex = 4;
        _stmt.bindLong(_argIndex, expectedLastReceivedSeq);
        _argIndex = 5;
        _stmt.bindLong(_argIndex, expectedLastDecryptedSeq);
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
          __preparedStmtOfMarkAckedIfMatches.release(_stmt);
        }
      }
    }, arg5);
  }

  @Override
  public Object deleteForGroup(final String groupId, final Continuation<? super Integer> arg1) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteForGroup.acquire();
        int _argIndex = 1;
        if (groupId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, groupId);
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
          __preparedStmtOfDeleteForGroup.release(_stmt);
        }
      }
    }, arg1);
  }

  @Override
  public Object clearAll(final Continuation<? super Integer> arg0) {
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
    }, arg0);
  }

  @Override
  public Object get(final String groupId,
      final Continuation<? super GroupFastFeedCursorEntity> arg1) {
    final String _sql = "SELECT * FROM group_fast_feed_cursors WHERE groupId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<GroupFastFeedCursorEntity>() {
      @Override
      @Nullable
      public GroupFastFeedCursorEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfLastReceivedSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "lastReceivedSeq");
          final int _cursorIndexOfLastDecryptedSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "lastDecryptedSeq");
          final int _cursorIndexOfPendingAck = CursorUtil.getColumnIndexOrThrow(_cursor, "pendingAck");
          final int _cursorIndexOfAckFailureCount = CursorUtil.getColumnIndexOrThrow(_cursor, "ackFailureCount");
          final int _cursorIndexOfLastAckAttemptAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "lastAckAttemptAtMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final GroupFastFeedCursorEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpGroupId;
            if (_cursor.isNull(_cursorIndexOfGroupId)) {
              _tmpGroupId = null;
            } else {
              _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
            }
            final long _tmpLastReceivedSeq;
            _tmpLastReceivedSeq = _cursor.getLong(_cursorIndexOfLastReceivedSeq);
            final long _tmpLastDecryptedSeq;
            _tmpLastDecryptedSeq = _cursor.getLong(_cursorIndexOfLastDecryptedSeq);
            final boolean _tmpPendingAck;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfPendingAck);
            _tmpPendingAck = _tmp != 0;
            final int _tmpAckFailureCount;
            _tmpAckFailureCount = _cursor.getInt(_cursorIndexOfAckFailureCount);
            final Long _tmpLastAckAttemptAtMillis;
            if (_cursor.isNull(_cursorIndexOfLastAckAttemptAtMillis)) {
              _tmpLastAckAttemptAtMillis = null;
            } else {
              _tmpLastAckAttemptAtMillis = _cursor.getLong(_cursorIndexOfLastAckAttemptAtMillis);
            }
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            _result = new GroupFastFeedCursorEntity(_tmpGroupId,_tmpLastReceivedSeq,_tmpLastDecryptedSeq,_tmpPendingAck,_tmpAckFailureCount,_tmpLastAckAttemptAtMillis,_tmpUpdatedAtMillis);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, arg1);
  }

  @Override
  public Object pendingAcks(final Continuation<? super List<GroupFastFeedCursorEntity>> arg0) {
    final String _sql = "SELECT * FROM group_fast_feed_cursors WHERE pendingAck = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<GroupFastFeedCursorEntity>>() {
      @Override
      @NonNull
      public List<GroupFastFeedCursorEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfLastReceivedSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "lastReceivedSeq");
          final int _cursorIndexOfLastDecryptedSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "lastDecryptedSeq");
          final int _cursorIndexOfPendingAck = CursorUtil.getColumnIndexOrThrow(_cursor, "pendingAck");
          final int _cursorIndexOfAckFailureCount = CursorUtil.getColumnIndexOrThrow(_cursor, "ackFailureCount");
          final int _cursorIndexOfLastAckAttemptAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "lastAckAttemptAtMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final List<GroupFastFeedCursorEntity> _result = new ArrayList<GroupFastFeedCursorEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final GroupFastFeedCursorEntity _item;
            final String _tmpGroupId;
            if (_cursor.isNull(_cursorIndexOfGroupId)) {
              _tmpGroupId = null;
            } else {
              _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
            }
            final long _tmpLastReceivedSeq;
            _tmpLastReceivedSeq = _cursor.getLong(_cursorIndexOfLastReceivedSeq);
            final long _tmpLastDecryptedSeq;
            _tmpLastDecryptedSeq = _cursor.getLong(_cursorIndexOfLastDecryptedSeq);
            final boolean _tmpPendingAck;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfPendingAck);
            _tmpPendingAck = _tmp != 0;
            final int _tmpAckFailureCount;
            _tmpAckFailureCount = _cursor.getInt(_cursorIndexOfAckFailureCount);
            final Long _tmpLastAckAttemptAtMillis;
            if (_cursor.isNull(_cursorIndexOfLastAckAttemptAtMillis)) {
              _tmpLastAckAttemptAtMillis = null;
            } else {
              _tmpLastAckAttemptAtMillis = _cursor.getLong(_cursorIndexOfLastAckAttemptAtMillis);
            }
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            _item = new GroupFastFeedCursorEntity(_tmpGroupId,_tmpLastReceivedSeq,_tmpLastDecryptedSeq,_tmpPendingAck,_tmpAckFailureCount,_tmpLastAckAttemptAtMillis,_tmpUpdatedAtMillis);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, arg0);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
