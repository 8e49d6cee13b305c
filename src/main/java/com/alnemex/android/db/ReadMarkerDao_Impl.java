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
import kotlinx.coroutines.flow.Flow;

@Generated("androidx.room.RoomProcessor")
@SuppressWarnings({"unchecked", "deprecation"})
public final class ReadMarkerDao_Impl implements ReadMarkerDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ReadMarkerEntity> __insertionAdapterOfReadMarkerEntity;

  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  public ReadMarkerDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfReadMarkerEntity = new EntityInsertionAdapter<ReadMarkerEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `read_markers` (`conversationId`,`messageId`,`readAtMillis`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ReadMarkerEntity entity) {
        if (entity.getConversationId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getConversationId());
        }
        statement.bindLong(2, entity.getMessageId());
        statement.bindLong(3, entity.getReadAtMillis());
      }
    };
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM read_markers";
        return _query;
      }
    };
  }

  @Override
  public Object upsert(final ReadMarkerEntity marker, final Continuation<? super Unit> arg1) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfReadMarkerEntity.insert(marker);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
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
  public Flow<List<ReadMarkerEntity>> observeForConversation(final String conversationId) {
    final String _sql = "SELECT * FROM read_markers WHERE conversationId = ? ORDER BY messageId ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (conversationId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, conversationId);
    }
    return CoroutinesRoom.createFlow(__db, false, new String[] {"read_markers"}, new Callable<List<ReadMarkerEntity>>() {
      @Override
      @NonNull
      public List<ReadMarkerEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationId");
          final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "messageId");
          final int _cursorIndexOfReadAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "readAtMillis");
          final List<ReadMarkerEntity> _result = new ArrayList<ReadMarkerEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ReadMarkerEntity _item;
            final String _tmpConversationId;
            if (_cursor.isNull(_cursorIndexOfConversationId)) {
              _tmpConversationId = null;
            } else {
              _tmpConversationId = _cursor.getString(_cursorIndexOfConversationId);
            }
            final long _tmpMessageId;
            _tmpMessageId = _cursor.getLong(_cursorIndexOfMessageId);
            final long _tmpReadAtMillis;
            _tmpReadAtMillis = _cursor.getLong(_cursorIndexOfReadAtMillis);
            _item = new ReadMarkerEntity(_tmpConversationId,_tmpMessageId,_tmpReadAtMillis);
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
  public Flow<List<ReadMarkerEntity>> observeAll() {
    final String _sql = "SELECT * FROM read_markers ORDER BY conversationId ASC, messageId ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"read_markers"}, new Callable<List<ReadMarkerEntity>>() {
      @Override
      @NonNull
      public List<ReadMarkerEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationId");
          final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "messageId");
          final int _cursorIndexOfReadAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "readAtMillis");
          final List<ReadMarkerEntity> _result = new ArrayList<ReadMarkerEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ReadMarkerEntity _item;
            final String _tmpConversationId;
            if (_cursor.isNull(_cursorIndexOfConversationId)) {
              _tmpConversationId = null;
            } else {
              _tmpConversationId = _cursor.getString(_cursorIndexOfConversationId);
            }
            final long _tmpMessageId;
            _tmpMessageId = _cursor.getLong(_cursorIndexOfMessageId);
            final long _tmpReadAtMillis;
            _tmpReadAtMillis = _cursor.getLong(_cursorIndexOfReadAtMillis);
            _item = new ReadMarkerEntity(_tmpConversationId,_tmpMessageId,_tmpReadAtMillis);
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
  public Object listAll(final Continuation<? super List<ReadMarkerEntity>> arg0) {
    final String _sql = "SELECT * FROM read_markers ORDER BY conversationId ASC, messageId ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ReadMarkerEntity>>() {
      @Override
      @NonNull
      public List<ReadMarkerEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationId");
          final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "messageId");
          final int _cursorIndexOfReadAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "readAtMillis");
          final List<ReadMarkerEntity> _result = new ArrayList<ReadMarkerEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ReadMarkerEntity _item;
            final String _tmpConversationId;
            if (_cursor.isNull(_cursorIndexOfConversationId)) {
              _tmpConversationId = null;
            } else {
              _tmpConversationId = _cursor.getString(_cursorIndexOfConversationId);
            }
            final long _tmpMessageId;
            _tmpMessageId = _cursor.getLong(_cursorIndexOfMessageId);
            final long _tmpReadAtMillis;
            _tmpReadAtMillis = _cursor.getLong(_cursorIndexOfReadAtMillis);
            _item = new ReadMarkerEntity(_tmpConversationId,_tmpMessageId,_tmpReadAtMillis);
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

  @Override
  public Object get(final String conversationId, final long messageId,
      final Continuation<? super ReadMarkerEntity> arg2) {
    final String _sql = "SELECT * FROM read_markers WHERE conversationId = ? AND messageId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (conversationId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, conversationId);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, messageId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ReadMarkerEntity>() {
      @Override
      @Nullable
      public ReadMarkerEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationId");
          final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "messageId");
          final int _cursorIndexOfReadAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "readAtMillis");
          final ReadMarkerEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpConversationId;
            if (_cursor.isNull(_cursorIndexOfConversationId)) {
              _tmpConversationId = null;
            } else {
              _tmpConversationId = _cursor.getString(_cursorIndexOfConversationId);
            }
            final long _tmpMessageId;
            _tmpMessageId = _cursor.getLong(_cursorIndexOfMessageId);
            final long _tmpReadAtMillis;
            _tmpReadAtMillis = _cursor.getLong(_cursorIndexOfReadAtMillis);
            _result = new ReadMarkerEntity(_tmpConversationId,_tmpMessageId,_tmpReadAtMillis);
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
