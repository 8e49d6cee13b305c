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
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import java.lang.Class;
import java.lang.Exception;
import java.lang.Integer;
import java.lang.Long;
import java.lang.Object;
import java.lang.Override;
import java.lang.String;
import java.lang.StringBuilder;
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
public final class GroupFastFeedEventDao_Impl implements GroupFastFeedEventDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<GroupFastFeedEventEntity> __insertionAdapterOfGroupFastFeedEventEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteMaterializedBefore;

  private final SharedSQLiteStatement __preparedStmtOfDeleteForGroup;

  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  public GroupFastFeedEventDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGroupFastFeedEventEntity = new EntityInsertionAdapter<GroupFastFeedEventEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `group_fast_feed_events` (`groupId`,`eventId`,`serverSeq`,`rawJson`,`receivedAtMillis`,`decryptedAtMillis`,`updatedAtMillis`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final GroupFastFeedEventEntity entity) {
        if (entity.getGroupId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getGroupId());
        }
        if (entity.getEventId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getEventId());
        }
        statement.bindLong(3, entity.getServerSeq());
        if (entity.getRawJson() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getRawJson());
        }
        statement.bindLong(5, entity.getReceivedAtMillis());
        if (entity.getDecryptedAtMillis() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getDecryptedAtMillis());
        }
        statement.bindLong(7, entity.getUpdatedAtMillis());
      }
    };
    this.__preparedStmtOfDeleteMaterializedBefore = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM group_fast_feed_events WHERE groupId = ? AND decryptedAtMillis IS NOT NULL AND updatedAtMillis < ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteForGroup = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM group_fast_feed_events WHERE groupId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM group_fast_feed_events";
        return _query;
      }
    };
  }

  @Override
  public Object upsert(final GroupFastFeedEventEntity event,
      final Continuation<? super Unit> arg1) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfGroupFastFeedEventEntity.insert(event);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, arg1);
  }

  @Override
  public Object deleteMaterializedBefore(final String groupId, final long cutoffMillis,
      final Continuation<? super Integer> arg2) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteMaterializedBefore.acquire();
        int _argIndex = 1;
        if (groupId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, groupId);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, cutoffMillis);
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
          __preparedStmtOfDeleteMaterializedBefore.release(_stmt);
        }
      }
    }, arg2);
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
  public Object get(final String groupId, final String eventId,
      final Continuation<? super GroupFastFeedEventEntity> arg2) {
    final String _sql = "SELECT * FROM group_fast_feed_events WHERE groupId = ? AND eventId = ? LIMIT 1";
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
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<GroupFastFeedEventEntity>() {
      @Override
      @Nullable
      public GroupFastFeedEventEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
          final int _cursorIndexOfServerSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "serverSeq");
          final int _cursorIndexOfRawJson = CursorUtil.getColumnIndexOrThrow(_cursor, "rawJson");
          final int _cursorIndexOfReceivedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedAtMillis");
          final int _cursorIndexOfDecryptedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "decryptedAtMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final GroupFastFeedEventEntity _result;
          if (_cursor.moveToFirst()) {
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
            final long _tmpServerSeq;
            _tmpServerSeq = _cursor.getLong(_cursorIndexOfServerSeq);
            final String _tmpRawJson;
            if (_cursor.isNull(_cursorIndexOfRawJson)) {
              _tmpRawJson = null;
            } else {
              _tmpRawJson = _cursor.getString(_cursorIndexOfRawJson);
            }
            final long _tmpReceivedAtMillis;
            _tmpReceivedAtMillis = _cursor.getLong(_cursorIndexOfReceivedAtMillis);
            final Long _tmpDecryptedAtMillis;
            if (_cursor.isNull(_cursorIndexOfDecryptedAtMillis)) {
              _tmpDecryptedAtMillis = null;
            } else {
              _tmpDecryptedAtMillis = _cursor.getLong(_cursorIndexOfDecryptedAtMillis);
            }
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            _result = new GroupFastFeedEventEntity(_tmpGroupId,_tmpEventId,_tmpServerSeq,_tmpRawJson,_tmpReceivedAtMillis,_tmpDecryptedAtMillis,_tmpUpdatedAtMillis);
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
  public Object pendingMaterialization(final int limit,
      final Continuation<? super List<GroupFastFeedEventEntity>> arg1) {
    final String _sql = "SELECT * FROM group_fast_feed_events WHERE decryptedAtMillis IS NULL ORDER BY receivedAtMillis ASC, serverSeq ASC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<GroupFastFeedEventEntity>>() {
      @Override
      @NonNull
      public List<GroupFastFeedEventEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
          final int _cursorIndexOfServerSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "serverSeq");
          final int _cursorIndexOfRawJson = CursorUtil.getColumnIndexOrThrow(_cursor, "rawJson");
          final int _cursorIndexOfReceivedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedAtMillis");
          final int _cursorIndexOfDecryptedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "decryptedAtMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final List<GroupFastFeedEventEntity> _result = new ArrayList<GroupFastFeedEventEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final GroupFastFeedEventEntity _item;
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
            final long _tmpServerSeq;
            _tmpServerSeq = _cursor.getLong(_cursorIndexOfServerSeq);
            final String _tmpRawJson;
            if (_cursor.isNull(_cursorIndexOfRawJson)) {
              _tmpRawJson = null;
            } else {
              _tmpRawJson = _cursor.getString(_cursorIndexOfRawJson);
            }
            final long _tmpReceivedAtMillis;
            _tmpReceivedAtMillis = _cursor.getLong(_cursorIndexOfReceivedAtMillis);
            final Long _tmpDecryptedAtMillis;
            if (_cursor.isNull(_cursorIndexOfDecryptedAtMillis)) {
              _tmpDecryptedAtMillis = null;
            } else {
              _tmpDecryptedAtMillis = _cursor.getLong(_cursorIndexOfDecryptedAtMillis);
            }
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            _item = new GroupFastFeedEventEntity(_tmpGroupId,_tmpEventId,_tmpServerSeq,_tmpRawJson,_tmpReceivedAtMillis,_tmpDecryptedAtMillis,_tmpUpdatedAtMillis);
            _result.add(_item);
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
  public Object pendingMaterializationForGroups(final List<String> groupIds, final int limit,
      final Continuation<? super List<GroupFastFeedEventEntity>> arg2) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM group_fast_feed_events WHERE decryptedAtMillis IS NULL AND groupId IN (");
    final int _inputSize = groupIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") ORDER BY receivedAtMillis ASC, serverSeq ASC LIMIT ");
    _stringBuilder.append("?");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : groupIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    _argIndex = 1 + _inputSize;
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<GroupFastFeedEventEntity>>() {
      @Override
      @NonNull
      public List<GroupFastFeedEventEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
          final int _cursorIndexOfServerSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "serverSeq");
          final int _cursorIndexOfRawJson = CursorUtil.getColumnIndexOrThrow(_cursor, "rawJson");
          final int _cursorIndexOfReceivedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedAtMillis");
          final int _cursorIndexOfDecryptedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "decryptedAtMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final List<GroupFastFeedEventEntity> _result = new ArrayList<GroupFastFeedEventEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final GroupFastFeedEventEntity _item_1;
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
            final long _tmpServerSeq;
            _tmpServerSeq = _cursor.getLong(_cursorIndexOfServerSeq);
            final String _tmpRawJson;
            if (_cursor.isNull(_cursorIndexOfRawJson)) {
              _tmpRawJson = null;
            } else {
              _tmpRawJson = _cursor.getString(_cursorIndexOfRawJson);
            }
            final long _tmpReceivedAtMillis;
            _tmpReceivedAtMillis = _cursor.getLong(_cursorIndexOfReceivedAtMillis);
            final Long _tmpDecryptedAtMillis;
            if (_cursor.isNull(_cursorIndexOfDecryptedAtMillis)) {
              _tmpDecryptedAtMillis = null;
            } else {
              _tmpDecryptedAtMillis = _cursor.getLong(_cursorIndexOfDecryptedAtMillis);
            }
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            _item_1 = new GroupFastFeedEventEntity(_tmpGroupId,_tmpEventId,_tmpServerSeq,_tmpRawJson,_tmpReceivedAtMillis,_tmpDecryptedAtMillis,_tmpUpdatedAtMillis);
            _result.add(_item_1);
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
  public Object pendingMaterializationGroupIds(final int limit,
      final Continuation<? super List<String>> arg1) {
    final String _sql = "SELECT DISTINCT groupId FROM group_fast_feed_events WHERE decryptedAtMillis IS NULL ORDER BY receivedAtMillis ASC, serverSeq ASC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<String>>() {
      @Override
      @NonNull
      public List<String> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<String> _result = new ArrayList<String>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final String _item;
            if (_cursor.isNull(0)) {
              _item = null;
            } else {
              _item = _cursor.getString(0);
            }
            _result.add(_item);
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
  public Object missingMessageProjectionsForGroups(final List<String> groupIds, final int limit,
      final Continuation<? super List<GroupFastFeedEventEntity>> arg2) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM group_fast_feed_events WHERE decryptedAtMillis IS NOT NULL AND groupId IN (");
    final int _inputSize = groupIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND serverSeq > 0 ORDER BY receivedAtMillis ASC, serverSeq ASC LIMIT ");
    _stringBuilder.append("?");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : groupIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    _argIndex = 1 + _inputSize;
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<GroupFastFeedEventEntity>>() {
      @Override
      @NonNull
      public List<GroupFastFeedEventEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
          final int _cursorIndexOfServerSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "serverSeq");
          final int _cursorIndexOfRawJson = CursorUtil.getColumnIndexOrThrow(_cursor, "rawJson");
          final int _cursorIndexOfReceivedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedAtMillis");
          final int _cursorIndexOfDecryptedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "decryptedAtMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final List<GroupFastFeedEventEntity> _result = new ArrayList<GroupFastFeedEventEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final GroupFastFeedEventEntity _item_1;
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
            final long _tmpServerSeq;
            _tmpServerSeq = _cursor.getLong(_cursorIndexOfServerSeq);
            final String _tmpRawJson;
            if (_cursor.isNull(_cursorIndexOfRawJson)) {
              _tmpRawJson = null;
            } else {
              _tmpRawJson = _cursor.getString(_cursorIndexOfRawJson);
            }
            final long _tmpReceivedAtMillis;
            _tmpReceivedAtMillis = _cursor.getLong(_cursorIndexOfReceivedAtMillis);
            final Long _tmpDecryptedAtMillis;
            if (_cursor.isNull(_cursorIndexOfDecryptedAtMillis)) {
              _tmpDecryptedAtMillis = null;
            } else {
              _tmpDecryptedAtMillis = _cursor.getLong(_cursorIndexOfDecryptedAtMillis);
            }
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            _item_1 = new GroupFastFeedEventEntity(_tmpGroupId,_tmpEventId,_tmpServerSeq,_tmpRawJson,_tmpReceivedAtMillis,_tmpDecryptedAtMillis,_tmpUpdatedAtMillis);
            _result.add(_item_1);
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
  public Object countUndecryptedUpTo(final String groupId, final long upToSeq,
      final Continuation<? super Integer> arg2) {
    final String _sql = "SELECT COUNT(*) FROM group_fast_feed_events WHERE groupId = ? AND serverSeq <= ? AND decryptedAtMillis IS NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, upToSeq);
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
    }, arg2);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
