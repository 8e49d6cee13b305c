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
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

@Generated("androidx.room.RoomProcessor")
@SuppressWarnings({"unchecked", "deprecation"})
public final class GroupFastFeedOutboxDao_Impl implements GroupFastFeedOutboxDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<GroupFastFeedOutboxEntity> __insertionAdapterOfGroupFastFeedOutboxEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByEvent;

  private final SharedSQLiteStatement __preparedStmtOfMarkAttempt;

  private final SharedSQLiteStatement __preparedStmtOfMarkAttemptByEvent;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  private final SharedSQLiteStatement __preparedStmtOfDeleteForGroup;

  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  public GroupFastFeedOutboxDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGroupFastFeedOutboxEntity = new EntityInsertionAdapter<GroupFastFeedOutboxEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR IGNORE INTO `group_fast_feed_outbox` (`id`,`groupId`,`eventId`,`clientLastKnownSeq`,`eventJson`,`status`,`attemptCount`,`createdAtMillis`,`nextAttemptAtMillis`,`lastAttemptAtMillis`,`lastError`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final GroupFastFeedOutboxEntity entity) {
        statement.bindLong(1, entity.getId());
        if (entity.getGroupId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getGroupId());
        }
        if (entity.getEventId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getEventId());
        }
        if (entity.getClientLastKnownSeq() == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, entity.getClientLastKnownSeq());
        }
        if (entity.getEventJson() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getEventJson());
        }
        if (entity.getStatus() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getStatus());
        }
        statement.bindLong(7, entity.getAttemptCount());
        statement.bindLong(8, entity.getCreatedAtMillis());
        statement.bindLong(9, entity.getNextAttemptAtMillis());
        if (entity.getLastAttemptAtMillis() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getLastAttemptAtMillis());
        }
        if (entity.getLastError() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getLastError());
        }
      }
    };
    this.__preparedStmtOfDeleteByEvent = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM group_fast_feed_outbox WHERE groupId = ? AND eventId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfMarkAttempt = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE group_fast_feed_outbox SET status = ?, attemptCount = attemptCount + 1, nextAttemptAtMillis = ?, lastAttemptAtMillis = ?, lastError = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfMarkAttemptByEvent = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE group_fast_feed_outbox SET status = ?, attemptCount = attemptCount + 1, nextAttemptAtMillis = ?, lastAttemptAtMillis = ?, lastError = ? WHERE groupId = ? AND eventId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM group_fast_feed_outbox WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteForGroup = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM group_fast_feed_outbox WHERE groupId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM group_fast_feed_outbox";
        return _query;
      }
    };
  }

  @Override
  public Object insertIgnore(final GroupFastFeedOutboxEntity row,
      final Continuation<? super Long> arg1) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          final Long _result = __insertionAdapterOfGroupFastFeedOutboxEntity.insertAndReturnId(row);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, arg1);
  }

  @Override
  public Object deleteByEvent(final String groupId, final String eventId,
      final Continuation<? super Integer> arg2) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByEvent.acquire();
        int _argIndex = 1;
        if (groupId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, groupId);
        }
        _argIndex = 2;
        if (eventId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, eventId);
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
          __preparedStmtOfDeleteByEvent.release(_stmt);
        }
      }
    }, arg2);
  }

  @Override
  public Object markAttempt(final long id, final String status, final long nextAttemptAtMillis,
      final long lastAttemptAtMillis, final String lastError,
      final Continuation<? super Integer> arg5) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkAttempt.acquire();
        int _argIndex = 1;
        if (status == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, status);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, nextAttemptAtMillis);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, lastAttemptAtMillis);
        _argIndex = 4;
        if (lastError == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, lastError);
        }
        _argIndex = 5;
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
          __preparedStmtOfMarkAttempt.release(_stmt);
        }
      }
    }, arg5);
  }

  @Override
  public Object markAttemptByEvent(final String groupId, final String eventId, final String status,
      final long nextAttemptAtMillis, final long lastAttemptAtMillis, final String lastError,
      final Continuation<? super Integer> arg6) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkAttemptByEvent.acquire();
        int _argIndex = 1;
        if (status == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, status);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, nextAttemptAtMillis);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, lastAttemptAtMillis);
        _argIndex = 4;
        if (lastError == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, lastError);
        }
        _argIndex = 5;
        if (groupId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, groupId);
        }
        _argIndex = 6;
        if (eventId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, eventId);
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
          __preparedStmtOfMarkAttemptByEvent.release(_stmt);
        }
      }
    }, arg6);
  }

  @Override
  public Object delete(final long id, final Continuation<? super Integer> arg1) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
        int _argIndex = 1;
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
          __preparedStmtOfDelete.release(_stmt);
        }
      }
    }, arg1);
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
  public Object getByEvent(final String groupId, final String eventId,
      final Continuation<? super GroupFastFeedOutboxEntity> arg2) {
    final String _sql = "SELECT * FROM group_fast_feed_outbox WHERE groupId = ? AND eventId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    _argIndex = 2;
    if (eventId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, eventId);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<GroupFastFeedOutboxEntity>() {
      @Override
      @Nullable
      public GroupFastFeedOutboxEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
          final int _cursorIndexOfClientLastKnownSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "clientLastKnownSeq");
          final int _cursorIndexOfEventJson = CursorUtil.getColumnIndexOrThrow(_cursor, "eventJson");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfAttemptCount = CursorUtil.getColumnIndexOrThrow(_cursor, "attemptCount");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfNextAttemptAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "nextAttemptAtMillis");
          final int _cursorIndexOfLastAttemptAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "lastAttemptAtMillis");
          final int _cursorIndexOfLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "lastError");
          final GroupFastFeedOutboxEntity _result;
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpGroupId;
            if (_cursor.isNull(_cursorIndexOfGroupId)) {
              _tmpGroupId = null;
            } else {
              _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
            }
            final String _tmpEventId;
            if (_cursor.isNull(_cursorIndexOfEventId)) {
              _tmpEventId = null;
            } else {
              _tmpEventId = _cursor.getString(_cursorIndexOfEventId);
            }
            final Long _tmpClientLastKnownSeq;
            if (_cursor.isNull(_cursorIndexOfClientLastKnownSeq)) {
              _tmpClientLastKnownSeq = null;
            } else {
              _tmpClientLastKnownSeq = _cursor.getLong(_cursorIndexOfClientLastKnownSeq);
            }
            final String _tmpEventJson;
            if (_cursor.isNull(_cursorIndexOfEventJson)) {
              _tmpEventJson = null;
            } else {
              _tmpEventJson = _cursor.getString(_cursorIndexOfEventJson);
            }
            final String _tmpStatus;
            if (_cursor.isNull(_cursorIndexOfStatus)) {
              _tmpStatus = null;
            } else {
              _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            }
            final int _tmpAttemptCount;
            _tmpAttemptCount = _cursor.getInt(_cursorIndexOfAttemptCount);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final long _tmpNextAttemptAtMillis;
            _tmpNextAttemptAtMillis = _cursor.getLong(_cursorIndexOfNextAttemptAtMillis);
            final Long _tmpLastAttemptAtMillis;
            if (_cursor.isNull(_cursorIndexOfLastAttemptAtMillis)) {
              _tmpLastAttemptAtMillis = null;
            } else {
              _tmpLastAttemptAtMillis = _cursor.getLong(_cursorIndexOfLastAttemptAtMillis);
            }
            final String _tmpLastError;
            if (_cursor.isNull(_cursorIndexOfLastError)) {
              _tmpLastError = null;
            } else {
              _tmpLastError = _cursor.getString(_cursorIndexOfLastError);
            }
            _result = new GroupFastFeedOutboxEntity(_tmpId,_tmpGroupId,_tmpEventId,_tmpClientLastKnownSeq,_tmpEventJson,_tmpStatus,_tmpAttemptCount,_tmpCreatedAtMillis,_tmpNextAttemptAtMillis,_tmpLastAttemptAtMillis,_tmpLastError);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, arg2);
  }

  @Override
  public Flow<List<GroupFastFeedOutboxEntity>> observeForGroup(final String groupId) {
    final String _sql = "SELECT * FROM group_fast_feed_outbox WHERE groupId = ? ORDER BY createdAtMillis ASC, id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    return CoroutinesRoom.createFlow(__db, false, new String[] {"group_fast_feed_outbox"}, new Callable<List<GroupFastFeedOutboxEntity>>() {
      @Override
      @NonNull
      public List<GroupFastFeedOutboxEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
          final int _cursorIndexOfClientLastKnownSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "clientLastKnownSeq");
          final int _cursorIndexOfEventJson = CursorUtil.getColumnIndexOrThrow(_cursor, "eventJson");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfAttemptCount = CursorUtil.getColumnIndexOrThrow(_cursor, "attemptCount");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfNextAttemptAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "nextAttemptAtMillis");
          final int _cursorIndexOfLastAttemptAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "lastAttemptAtMillis");
          final int _cursorIndexOfLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "lastError");
          final List<GroupFastFeedOutboxEntity> _result = new ArrayList<GroupFastFeedOutboxEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final GroupFastFeedOutboxEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpGroupId;
            if (_cursor.isNull(_cursorIndexOfGroupId)) {
              _tmpGroupId = null;
            } else {
              _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
            }
            final String _tmpEventId;
            if (_cursor.isNull(_cursorIndexOfEventId)) {
              _tmpEventId = null;
            } else {
              _tmpEventId = _cursor.getString(_cursorIndexOfEventId);
            }
            final Long _tmpClientLastKnownSeq;
            if (_cursor.isNull(_cursorIndexOfClientLastKnownSeq)) {
              _tmpClientLastKnownSeq = null;
            } else {
              _tmpClientLastKnownSeq = _cursor.getLong(_cursorIndexOfClientLastKnownSeq);
            }
            final String _tmpEventJson;
            if (_cursor.isNull(_cursorIndexOfEventJson)) {
              _tmpEventJson = null;
            } else {
              _tmpEventJson = _cursor.getString(_cursorIndexOfEventJson);
            }
            final String _tmpStatus;
            if (_cursor.isNull(_cursorIndexOfStatus)) {
              _tmpStatus = null;
            } else {
              _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            }
            final int _tmpAttemptCount;
            _tmpAttemptCount = _cursor.getInt(_cursorIndexOfAttemptCount);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final long _tmpNextAttemptAtMillis;
            _tmpNextAttemptAtMillis = _cursor.getLong(_cursorIndexOfNextAttemptAtMillis);
            final Long _tmpLastAttemptAtMillis;
            if (_cursor.isNull(_cursorIndexOfLastAttemptAtMillis)) {
              _tmpLastAttemptAtMillis = null;
            } else {
              _tmpLastAttemptAtMillis = _cursor.getLong(_cursorIndexOfLastAttemptAtMillis);
            }
            final String _tmpLastError;
            if (_cursor.isNull(_cursorIndexOfLastError)) {
              _tmpLastError = null;
            } else {
              _tmpLastError = _cursor.getString(_cursorIndexOfLastError);
            }
            _item = new GroupFastFeedOutboxEntity(_tmpId,_tmpGroupId,_tmpEventId,_tmpClientLastKnownSeq,_tmpEventJson,_tmpStatus,_tmpAttemptCount,_tmpCreatedAtMillis,_tmpNextAttemptAtMillis,_tmpLastAttemptAtMillis,_tmpLastError);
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

  @Override
  public Object due(final String status, final long nowMillis, final int limit,
      final Continuation<? super List<GroupFastFeedOutboxEntity>> arg3) {
    final String _sql = "SELECT * FROM group_fast_feed_outbox WHERE status = ? AND nextAttemptAtMillis <= ? ORDER BY createdAtMillis ASC, id ASC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (status == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, status);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, nowMillis);
    _argIndex = 3;
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<GroupFastFeedOutboxEntity>>() {
      @Override
      @NonNull
      public List<GroupFastFeedOutboxEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
          final int _cursorIndexOfClientLastKnownSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "clientLastKnownSeq");
          final int _cursorIndexOfEventJson = CursorUtil.getColumnIndexOrThrow(_cursor, "eventJson");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfAttemptCount = CursorUtil.getColumnIndexOrThrow(_cursor, "attemptCount");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfNextAttemptAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "nextAttemptAtMillis");
          final int _cursorIndexOfLastAttemptAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "lastAttemptAtMillis");
          final int _cursorIndexOfLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "lastError");
          final List<GroupFastFeedOutboxEntity> _result = new ArrayList<GroupFastFeedOutboxEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final GroupFastFeedOutboxEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpGroupId;
            if (_cursor.isNull(_cursorIndexOfGroupId)) {
              _tmpGroupId = null;
            } else {
              _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
            }
            final String _tmpEventId;
            if (_cursor.isNull(_cursorIndexOfEventId)) {
              _tmpEventId = null;
            } else {
              _tmpEventId = _cursor.getString(_cursorIndexOfEventId);
            }
            final Long _tmpClientLastKnownSeq;
            if (_cursor.isNull(_cursorIndexOfClientLastKnownSeq)) {
              _tmpClientLastKnownSeq = null;
            } else {
              _tmpClientLastKnownSeq = _cursor.getLong(_cursorIndexOfClientLastKnownSeq);
            }
            final String _tmpEventJson;
            if (_cursor.isNull(_cursorIndexOfEventJson)) {
              _tmpEventJson = null;
            } else {
              _tmpEventJson = _cursor.getString(_cursorIndexOfEventJson);
            }
            final String _tmpStatus;
            if (_cursor.isNull(_cursorIndexOfStatus)) {
              _tmpStatus = null;
            } else {
              _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            }
            final int _tmpAttemptCount;
            _tmpAttemptCount = _cursor.getInt(_cursorIndexOfAttemptCount);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final long _tmpNextAttemptAtMillis;
            _tmpNextAttemptAtMillis = _cursor.getLong(_cursorIndexOfNextAttemptAtMillis);
            final Long _tmpLastAttemptAtMillis;
            if (_cursor.isNull(_cursorIndexOfLastAttemptAtMillis)) {
              _tmpLastAttemptAtMillis = null;
            } else {
              _tmpLastAttemptAtMillis = _cursor.getLong(_cursorIndexOfLastAttemptAtMillis);
            }
            final String _tmpLastError;
            if (_cursor.isNull(_cursorIndexOfLastError)) {
              _tmpLastError = null;
            } else {
              _tmpLastError = _cursor.getString(_cursorIndexOfLastError);
            }
            _item = new GroupFastFeedOutboxEntity(_tmpId,_tmpGroupId,_tmpEventId,_tmpClientLastKnownSeq,_tmpEventJson,_tmpStatus,_tmpAttemptCount,_tmpCreatedAtMillis,_tmpNextAttemptAtMillis,_tmpLastAttemptAtMillis,_tmpLastError);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, arg3);
  }

  @Override
  public Object countByStatus(final String status, final Continuation<? super Integer> arg1) {
    final String _sql = "SELECT COUNT(*) FROM group_fast_feed_outbox WHERE status = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (status == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, status);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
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
  public Object nextAttemptAtMillis(final String status, final Continuation<? super Long> arg1) {
    final String _sql = "SELECT MIN(nextAttemptAtMillis) FROM group_fast_feed_outbox WHERE status = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (status == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, status);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Long>() {
      @Override
      @Nullable
      public Long call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Long _result;
          if (_cursor.moveToFirst()) {
            final Long _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(0);
            }
            _result = _tmp;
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

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
