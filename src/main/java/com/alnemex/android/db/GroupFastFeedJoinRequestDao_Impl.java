package com.alnemex.android.db;

import android.database.Cursor;
import android.os.CancellationSignal;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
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
import kotlinx.coroutines.flow.Flow;

@Generated("androidx.room.RoomProcessor")
@SuppressWarnings({"unchecked", "deprecation"})
public final class GroupFastFeedJoinRequestDao_Impl implements GroupFastFeedJoinRequestDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<GroupFastFeedJoinRequestEntity> __insertionAdapterOfGroupFastFeedJoinRequestEntity;

  private final EntityInsertionAdapter<GroupFastFeedJoinRequestEntity> __insertionAdapterOfGroupFastFeedJoinRequestEntity_1;

  private final SharedSQLiteStatement __preparedStmtOfDeleteSiblingOutboundAttempts;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  private final SharedSQLiteStatement __preparedStmtOfBindCanonicalRequestId;

  private final SharedSQLiteStatement __preparedStmtOfDeleteForState;

  private final SharedSQLiteStatement __preparedStmtOfDeleteForRequester;

  private final SharedSQLiteStatement __preparedStmtOfDeleteForGroup;

  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  public GroupFastFeedJoinRequestDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGroupFastFeedJoinRequestEntity = new EntityInsertionAdapter<GroupFastFeedJoinRequestEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR IGNORE INTO `group_fast_feed_join_requests` (`groupId`,`requestId`,`joinCodeId`,`requesterWallet`,`requesterDeviceId`,`state`,`createdAtMillis`,`updatedAtMillis`,`joinRequestEventJson`,`localUpdatedAtMillis`,`canonicalRequestId`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final GroupFastFeedJoinRequestEntity entity) {
        if (entity.getGroupId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getGroupId());
        }
        if (entity.getRequestId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getRequestId());
        }
        if (entity.getJoinCodeId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getJoinCodeId());
        }
        if (entity.getRequesterWallet() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getRequesterWallet());
        }
        if (entity.getRequesterDeviceId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getRequesterDeviceId());
        }
        if (entity.getState() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getState());
        }
        statement.bindLong(7, entity.getCreatedAtMillis());
        statement.bindLong(8, entity.getUpdatedAtMillis());
        if (entity.getJoinRequestEventJson() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getJoinRequestEventJson());
        }
        statement.bindLong(10, entity.getLocalUpdatedAtMillis());
        if (entity.getCanonicalRequestId() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getCanonicalRequestId());
        }
      }
    };
    this.__insertionAdapterOfGroupFastFeedJoinRequestEntity_1 = new EntityInsertionAdapter<GroupFastFeedJoinRequestEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `group_fast_feed_join_requests` (`groupId`,`requestId`,`joinCodeId`,`requesterWallet`,`requesterDeviceId`,`state`,`createdAtMillis`,`updatedAtMillis`,`joinRequestEventJson`,`localUpdatedAtMillis`,`canonicalRequestId`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final GroupFastFeedJoinRequestEntity entity) {
        if (entity.getGroupId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getGroupId());
        }
        if (entity.getRequestId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getRequestId());
        }
        if (entity.getJoinCodeId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getJoinCodeId());
        }
        if (entity.getRequesterWallet() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getRequesterWallet());
        }
        if (entity.getRequesterDeviceId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getRequesterDeviceId());
        }
        if (entity.getState() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getState());
        }
        statement.bindLong(7, entity.getCreatedAtMillis());
        statement.bindLong(8, entity.getUpdatedAtMillis());
        if (entity.getJoinRequestEventJson() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getJoinRequestEventJson());
        }
        statement.bindLong(10, entity.getLocalUpdatedAtMillis());
        if (entity.getCanonicalRequestId() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getCanonicalRequestId());
        }
      }
    };
    this.__preparedStmtOfDeleteSiblingOutboundAttempts = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM group_fast_feed_join_requests WHERE groupId = ? AND requesterWallet = ? AND requestId != ? AND state IN ('sent','failed')";
        return _query;
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM group_fast_feed_join_requests WHERE groupId = ? AND requestId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfBindCanonicalRequestId = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE group_fast_feed_join_requests SET canonicalRequestId = ?, updatedAtMillis = CASE WHEN updatedAtMillis > ? THEN updatedAtMillis ELSE ? END WHERE groupId = ? AND requestId = ? AND (canonicalRequestId IS NULL OR canonicalRequestId != ?)";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteForState = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM group_fast_feed_join_requests WHERE groupId = ? AND state = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteForRequester = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM group_fast_feed_join_requests WHERE groupId = ? AND requesterWallet = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteForGroup = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM group_fast_feed_join_requests WHERE groupId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM group_fast_feed_join_requests";
        return _query;
      }
    };
  }

  @Override
  public Object insertIgnore(final GroupFastFeedJoinRequestEntity request,
      final Continuation<? super Long> arg1) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          final Long _result = __insertionAdapterOfGroupFastFeedJoinRequestEntity.insertAndReturnId(request);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, arg1);
  }

  @Override
  public Object upsertAll(final List<GroupFastFeedJoinRequestEntity> requests,
      final Continuation<? super Unit> arg1) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfGroupFastFeedJoinRequestEntity_1.insert(requests);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, arg1);
  }

  @Override
  public Object replaceForState(final String groupId, final String state,
      final List<GroupFastFeedJoinRequestEntity> requests, final Continuation<? super Unit> arg3) {
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> GroupFastFeedJoinRequestDao.DefaultImpls.replaceForState(GroupFastFeedJoinRequestDao_Impl.this, groupId, state, requests, __cont), arg3);
  }

  @Override
  public Object deleteSiblingOutboundAttempts(final String groupId, final String submittedRequestId,
      final String requesterWallet, final Continuation<? super Integer> arg3) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteSiblingOutboundAttempts.acquire();
        int _argIndex = 1;
        if (groupId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, groupId);
        }
        _argIndex = 2;
        if (requesterWallet == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, requesterWallet);
        }
        _argIndex = 3;
        if (submittedRequestId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, submittedRequestId);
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
          __preparedStmtOfDeleteSiblingOutboundAttempts.release(_stmt);
        }
      }
    }, arg3);
  }

  @Override
  public Object delete(final String groupId, final String requestId,
      final Continuation<? super Integer> arg2) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
        int _argIndex = 1;
        if (groupId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, groupId);
        }
        _argIndex = 2;
        if (requestId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, requestId);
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
          __preparedStmtOfDelete.release(_stmt);
        }
      }
    }, arg2);
  }

  @Override
  public Object bindCanonicalRequestId(final String groupId, final String submittedRequestId,
      final String canonicalRequestId, final long updatedAtMillis,
      final Continuation<? super Integer> arg4) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfBindCanonicalRequestId.acquire();
        int _argIndex = 1;
        if (canonicalRequestId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, canonicalRequestId);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, updatedAtMillis);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, updatedAtMillis);
        _argIndex = 4;
        if (groupId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, groupId);
        }
        _argIndex = 5;
        if (submittedRequestId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, submittedRequestId);
        }
        _argIndex = 6;
        if (canonicalRequestId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, canonicalRequestId);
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
          __preparedStmtOfBindCanonicalRequestId.release(_stmt);
        }
      }
    }, arg4);
  }

  @Override
  public Object deleteForState(final String groupId, final String state,
      final Continuation<? super Integer> arg2) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteForState.acquire();
        int _argIndex = 1;
        if (groupId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, groupId);
        }
        _argIndex = 2;
        if (state == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, state);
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
          __preparedStmtOfDeleteForState.release(_stmt);
        }
      }
    }, arg2);
  }

  @Override
  public Object deleteForRequester(final String groupId, final String requesterWallet,
      final Continuation<? super Integer> arg2) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteForRequester.acquire();
        int _argIndex = 1;
        if (groupId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, groupId);
        }
        _argIndex = 2;
        if (requesterWallet == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, requesterWallet);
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
          __preparedStmtOfDeleteForRequester.release(_stmt);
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
  public Object get(final String groupId, final String requestId,
      final Continuation<? super GroupFastFeedJoinRequestEntity> arg2) {
    final String _sql = "SELECT * FROM group_fast_feed_join_requests WHERE groupId = ? AND requestId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    _argIndex = 2;
    if (requestId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, requestId);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<GroupFastFeedJoinRequestEntity>() {
      @Override
      @Nullable
      public GroupFastFeedJoinRequestEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfRequestId = CursorUtil.getColumnIndexOrThrow(_cursor, "requestId");
          final int _cursorIndexOfJoinCodeId = CursorUtil.getColumnIndexOrThrow(_cursor, "joinCodeId");
          final int _cursorIndexOfRequesterWallet = CursorUtil.getColumnIndexOrThrow(_cursor, "requesterWallet");
          final int _cursorIndexOfRequesterDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "requesterDeviceId");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final int _cursorIndexOfJoinRequestEventJson = CursorUtil.getColumnIndexOrThrow(_cursor, "joinRequestEventJson");
          final int _cursorIndexOfLocalUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "localUpdatedAtMillis");
          final int _cursorIndexOfCanonicalRequestId = CursorUtil.getColumnIndexOrThrow(_cursor, "canonicalRequestId");
          final GroupFastFeedJoinRequestEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpGroupId;
            if (_cursor.isNull(_cursorIndexOfGroupId)) {
              _tmpGroupId = null;
            } else {
              _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
            }
            final String _tmpRequestId;
            if (_cursor.isNull(_cursorIndexOfRequestId)) {
              _tmpRequestId = null;
            } else {
              _tmpRequestId = _cursor.getString(_cursorIndexOfRequestId);
            }
            final String _tmpJoinCodeId;
            if (_cursor.isNull(_cursorIndexOfJoinCodeId)) {
              _tmpJoinCodeId = null;
            } else {
              _tmpJoinCodeId = _cursor.getString(_cursorIndexOfJoinCodeId);
            }
            final String _tmpRequesterWallet;
            if (_cursor.isNull(_cursorIndexOfRequesterWallet)) {
              _tmpRequesterWallet = null;
            } else {
              _tmpRequesterWallet = _cursor.getString(_cursorIndexOfRequesterWallet);
            }
            final String _tmpRequesterDeviceId;
            if (_cursor.isNull(_cursorIndexOfRequesterDeviceId)) {
              _tmpRequesterDeviceId = null;
            } else {
              _tmpRequesterDeviceId = _cursor.getString(_cursorIndexOfRequesterDeviceId);
            }
            final String _tmpState;
            if (_cursor.isNull(_cursorIndexOfState)) {
              _tmpState = null;
            } else {
              _tmpState = _cursor.getString(_cursorIndexOfState);
            }
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            final String _tmpJoinRequestEventJson;
            if (_cursor.isNull(_cursorIndexOfJoinRequestEventJson)) {
              _tmpJoinRequestEventJson = null;
            } else {
              _tmpJoinRequestEventJson = _cursor.getString(_cursorIndexOfJoinRequestEventJson);
            }
            final long _tmpLocalUpdatedAtMillis;
            _tmpLocalUpdatedAtMillis = _cursor.getLong(_cursorIndexOfLocalUpdatedAtMillis);
            final String _tmpCanonicalRequestId;
            if (_cursor.isNull(_cursorIndexOfCanonicalRequestId)) {
              _tmpCanonicalRequestId = null;
            } else {
              _tmpCanonicalRequestId = _cursor.getString(_cursorIndexOfCanonicalRequestId);
            }
            _result = new GroupFastFeedJoinRequestEntity(_tmpGroupId,_tmpRequestId,_tmpJoinCodeId,_tmpRequesterWallet,_tmpRequesterDeviceId,_tmpState,_tmpCreatedAtMillis,_tmpUpdatedAtMillis,_tmpJoinRequestEventJson,_tmpLocalUpdatedAtMillis,_tmpCanonicalRequestId);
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
  public Object outboundBySubmittedRequestId(final String requestId,
      final Continuation<? super List<GroupFastFeedJoinRequestEntity>> arg1) {
    final String _sql = "SELECT * FROM group_fast_feed_join_requests WHERE canonicalRequestId = ? OR requestId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (requestId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, requestId);
    }
    _argIndex = 2;
    if (requestId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, requestId);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<GroupFastFeedJoinRequestEntity>>() {
      @Override
      @NonNull
      public List<GroupFastFeedJoinRequestEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfRequestId = CursorUtil.getColumnIndexOrThrow(_cursor, "requestId");
          final int _cursorIndexOfJoinCodeId = CursorUtil.getColumnIndexOrThrow(_cursor, "joinCodeId");
          final int _cursorIndexOfRequesterWallet = CursorUtil.getColumnIndexOrThrow(_cursor, "requesterWallet");
          final int _cursorIndexOfRequesterDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "requesterDeviceId");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final int _cursorIndexOfJoinRequestEventJson = CursorUtil.getColumnIndexOrThrow(_cursor, "joinRequestEventJson");
          final int _cursorIndexOfLocalUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "localUpdatedAtMillis");
          final int _cursorIndexOfCanonicalRequestId = CursorUtil.getColumnIndexOrThrow(_cursor, "canonicalRequestId");
          final List<GroupFastFeedJoinRequestEntity> _result = new ArrayList<GroupFastFeedJoinRequestEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final GroupFastFeedJoinRequestEntity _item;
            final String _tmpGroupId;
            if (_cursor.isNull(_cursorIndexOfGroupId)) {
              _tmpGroupId = null;
            } else {
              _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
            }
            final String _tmpRequestId;
            if (_cursor.isNull(_cursorIndexOfRequestId)) {
              _tmpRequestId = null;
            } else {
              _tmpRequestId = _cursor.getString(_cursorIndexOfRequestId);
            }
            final String _tmpJoinCodeId;
            if (_cursor.isNull(_cursorIndexOfJoinCodeId)) {
              _tmpJoinCodeId = null;
            } else {
              _tmpJoinCodeId = _cursor.getString(_cursorIndexOfJoinCodeId);
            }
            final String _tmpRequesterWallet;
            if (_cursor.isNull(_cursorIndexOfRequesterWallet)) {
              _tmpRequesterWallet = null;
            } else {
              _tmpRequesterWallet = _cursor.getString(_cursorIndexOfRequesterWallet);
            }
            final String _tmpRequesterDeviceId;
            if (_cursor.isNull(_cursorIndexOfRequesterDeviceId)) {
              _tmpRequesterDeviceId = null;
            } else {
              _tmpRequesterDeviceId = _cursor.getString(_cursorIndexOfRequesterDeviceId);
            }
            final String _tmpState;
            if (_cursor.isNull(_cursorIndexOfState)) {
              _tmpState = null;
            } else {
              _tmpState = _cursor.getString(_cursorIndexOfState);
            }
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            final String _tmpJoinRequestEventJson;
            if (_cursor.isNull(_cursorIndexOfJoinRequestEventJson)) {
              _tmpJoinRequestEventJson = null;
            } else {
              _tmpJoinRequestEventJson = _cursor.getString(_cursorIndexOfJoinRequestEventJson);
            }
            final long _tmpLocalUpdatedAtMillis;
            _tmpLocalUpdatedAtMillis = _cursor.getLong(_cursorIndexOfLocalUpdatedAtMillis);
            final String _tmpCanonicalRequestId;
            if (_cursor.isNull(_cursorIndexOfCanonicalRequestId)) {
              _tmpCanonicalRequestId = null;
            } else {
              _tmpCanonicalRequestId = _cursor.getString(_cursorIndexOfCanonicalRequestId);
            }
            _item = new GroupFastFeedJoinRequestEntity(_tmpGroupId,_tmpRequestId,_tmpJoinCodeId,_tmpRequesterWallet,_tmpRequesterDeviceId,_tmpState,_tmpCreatedAtMillis,_tmpUpdatedAtMillis,_tmpJoinRequestEventJson,_tmpLocalUpdatedAtMillis,_tmpCanonicalRequestId);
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
  public Flow<List<GroupPendingJoinRequestCount>> observePendingCounts() {
    final String _sql = "SELECT DISTINCT groupId, COUNT(*) AS pendingCount FROM group_fast_feed_join_requests WHERE state = 'pending' GROUP BY groupId";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"group_fast_feed_join_requests"}, new Callable<List<GroupPendingJoinRequestCount>>() {
      @Override
      @NonNull
      public List<GroupPendingJoinRequestCount> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfGroupId = 0;
          final int _cursorIndexOfPendingCount = 1;
          final List<GroupPendingJoinRequestCount> _result = new ArrayList<GroupPendingJoinRequestCount>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final GroupPendingJoinRequestCount _item;
            final String _tmpGroupId;
            if (_cursor.isNull(_cursorIndexOfGroupId)) {
              _tmpGroupId = null;
            } else {
              _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
            }
            final int _tmpPendingCount;
            _tmpPendingCount = _cursor.getInt(_cursorIndexOfPendingCount);
            _item = new GroupPendingJoinRequestCount(_tmpGroupId,_tmpPendingCount);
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
  public Object listPendingCounts(
      final Continuation<? super List<GroupPendingJoinRequestCount>> arg0) {
    final String _sql = "SELECT DISTINCT groupId, COUNT(*) AS pendingCount FROM group_fast_feed_join_requests WHERE state = 'pending' GROUP BY groupId";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<GroupPendingJoinRequestCount>>() {
      @Override
      @NonNull
      public List<GroupPendingJoinRequestCount> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfGroupId = 0;
          final int _cursorIndexOfPendingCount = 1;
          final List<GroupPendingJoinRequestCount> _result = new ArrayList<GroupPendingJoinRequestCount>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final GroupPendingJoinRequestCount _item;
            final String _tmpGroupId;
            if (_cursor.isNull(_cursorIndexOfGroupId)) {
              _tmpGroupId = null;
            } else {
              _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
            }
            final int _tmpPendingCount;
            _tmpPendingCount = _cursor.getInt(_cursorIndexOfPendingCount);
            _item = new GroupPendingJoinRequestCount(_tmpGroupId,_tmpPendingCount);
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
  public Object outboundPendingGroupIds(final String requesterWallet,
      final Continuation<? super List<String>> arg1) {
    final String _sql = "SELECT DISTINCT groupId FROM group_fast_feed_join_requests WHERE requesterWallet = ? AND state IN ('pending','sent')";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (requesterWallet == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, requesterWallet);
    }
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
  public Object admissionMatches(final String groupId, final String admissionRequestId,
      final String requesterWallet,
      final Continuation<? super List<GroupFastFeedJoinRequestEntity>> arg3) {
    final String _sql = "SELECT * FROM group_fast_feed_join_requests WHERE groupId = ? AND requesterWallet = ? AND (requestId = ? OR canonicalRequestId = ?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    _argIndex = 2;
    if (requesterWallet == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, requesterWallet);
    }
    _argIndex = 3;
    if (admissionRequestId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, admissionRequestId);
    }
    _argIndex = 4;
    if (admissionRequestId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, admissionRequestId);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<GroupFastFeedJoinRequestEntity>>() {
      @Override
      @NonNull
      public List<GroupFastFeedJoinRequestEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfRequestId = CursorUtil.getColumnIndexOrThrow(_cursor, "requestId");
          final int _cursorIndexOfJoinCodeId = CursorUtil.getColumnIndexOrThrow(_cursor, "joinCodeId");
          final int _cursorIndexOfRequesterWallet = CursorUtil.getColumnIndexOrThrow(_cursor, "requesterWallet");
          final int _cursorIndexOfRequesterDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "requesterDeviceId");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final int _cursorIndexOfJoinRequestEventJson = CursorUtil.getColumnIndexOrThrow(_cursor, "joinRequestEventJson");
          final int _cursorIndexOfLocalUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "localUpdatedAtMillis");
          final int _cursorIndexOfCanonicalRequestId = CursorUtil.getColumnIndexOrThrow(_cursor, "canonicalRequestId");
          final List<GroupFastFeedJoinRequestEntity> _result = new ArrayList<GroupFastFeedJoinRequestEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final GroupFastFeedJoinRequestEntity _item;
            final String _tmpGroupId;
            if (_cursor.isNull(_cursorIndexOfGroupId)) {
              _tmpGroupId = null;
            } else {
              _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
            }
            final String _tmpRequestId;
            if (_cursor.isNull(_cursorIndexOfRequestId)) {
              _tmpRequestId = null;
            } else {
              _tmpRequestId = _cursor.getString(_cursorIndexOfRequestId);
            }
            final String _tmpJoinCodeId;
            if (_cursor.isNull(_cursorIndexOfJoinCodeId)) {
              _tmpJoinCodeId = null;
            } else {
              _tmpJoinCodeId = _cursor.getString(_cursorIndexOfJoinCodeId);
            }
            final String _tmpRequesterWallet;
            if (_cursor.isNull(_cursorIndexOfRequesterWallet)) {
              _tmpRequesterWallet = null;
            } else {
              _tmpRequesterWallet = _cursor.getString(_cursorIndexOfRequesterWallet);
            }
            final String _tmpRequesterDeviceId;
            if (_cursor.isNull(_cursorIndexOfRequesterDeviceId)) {
              _tmpRequesterDeviceId = null;
            } else {
              _tmpRequesterDeviceId = _cursor.getString(_cursorIndexOfRequesterDeviceId);
            }
            final String _tmpState;
            if (_cursor.isNull(_cursorIndexOfState)) {
              _tmpState = null;
            } else {
              _tmpState = _cursor.getString(_cursorIndexOfState);
            }
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            final String _tmpJoinRequestEventJson;
            if (_cursor.isNull(_cursorIndexOfJoinRequestEventJson)) {
              _tmpJoinRequestEventJson = null;
            } else {
              _tmpJoinRequestEventJson = _cursor.getString(_cursorIndexOfJoinRequestEventJson);
            }
            final long _tmpLocalUpdatedAtMillis;
            _tmpLocalUpdatedAtMillis = _cursor.getLong(_cursorIndexOfLocalUpdatedAtMillis);
            final String _tmpCanonicalRequestId;
            if (_cursor.isNull(_cursorIndexOfCanonicalRequestId)) {
              _tmpCanonicalRequestId = null;
            } else {
              _tmpCanonicalRequestId = _cursor.getString(_cursorIndexOfCanonicalRequestId);
            }
            _item = new GroupFastFeedJoinRequestEntity(_tmpGroupId,_tmpRequestId,_tmpJoinCodeId,_tmpRequesterWallet,_tmpRequesterDeviceId,_tmpState,_tmpCreatedAtMillis,_tmpUpdatedAtMillis,_tmpJoinRequestEventJson,_tmpLocalUpdatedAtMillis,_tmpCanonicalRequestId);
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
  public Object list(final String groupId, final String state, final int limit,
      final Continuation<? super List<GroupFastFeedJoinRequestEntity>> arg3) {
    final String _sql = "SELECT * FROM group_fast_feed_join_requests WHERE groupId = ? AND state = ? ORDER BY createdAtMillis DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    _argIndex = 2;
    if (state == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, state);
    }
    _argIndex = 3;
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<GroupFastFeedJoinRequestEntity>>() {
      @Override
      @NonNull
      public List<GroupFastFeedJoinRequestEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfRequestId = CursorUtil.getColumnIndexOrThrow(_cursor, "requestId");
          final int _cursorIndexOfJoinCodeId = CursorUtil.getColumnIndexOrThrow(_cursor, "joinCodeId");
          final int _cursorIndexOfRequesterWallet = CursorUtil.getColumnIndexOrThrow(_cursor, "requesterWallet");
          final int _cursorIndexOfRequesterDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "requesterDeviceId");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final int _cursorIndexOfJoinRequestEventJson = CursorUtil.getColumnIndexOrThrow(_cursor, "joinRequestEventJson");
          final int _cursorIndexOfLocalUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "localUpdatedAtMillis");
          final int _cursorIndexOfCanonicalRequestId = CursorUtil.getColumnIndexOrThrow(_cursor, "canonicalRequestId");
          final List<GroupFastFeedJoinRequestEntity> _result = new ArrayList<GroupFastFeedJoinRequestEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final GroupFastFeedJoinRequestEntity _item;
            final String _tmpGroupId;
            if (_cursor.isNull(_cursorIndexOfGroupId)) {
              _tmpGroupId = null;
            } else {
              _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
            }
            final String _tmpRequestId;
            if (_cursor.isNull(_cursorIndexOfRequestId)) {
              _tmpRequestId = null;
            } else {
              _tmpRequestId = _cursor.getString(_cursorIndexOfRequestId);
            }
            final String _tmpJoinCodeId;
            if (_cursor.isNull(_cursorIndexOfJoinCodeId)) {
              _tmpJoinCodeId = null;
            } else {
              _tmpJoinCodeId = _cursor.getString(_cursorIndexOfJoinCodeId);
            }
            final String _tmpRequesterWallet;
            if (_cursor.isNull(_cursorIndexOfRequesterWallet)) {
              _tmpRequesterWallet = null;
            } else {
              _tmpRequesterWallet = _cursor.getString(_cursorIndexOfRequesterWallet);
            }
            final String _tmpRequesterDeviceId;
            if (_cursor.isNull(_cursorIndexOfRequesterDeviceId)) {
              _tmpRequesterDeviceId = null;
            } else {
              _tmpRequesterDeviceId = _cursor.getString(_cursorIndexOfRequesterDeviceId);
            }
            final String _tmpState;
            if (_cursor.isNull(_cursorIndexOfState)) {
              _tmpState = null;
            } else {
              _tmpState = _cursor.getString(_cursorIndexOfState);
            }
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            final String _tmpJoinRequestEventJson;
            if (_cursor.isNull(_cursorIndexOfJoinRequestEventJson)) {
              _tmpJoinRequestEventJson = null;
            } else {
              _tmpJoinRequestEventJson = _cursor.getString(_cursorIndexOfJoinRequestEventJson);
            }
            final long _tmpLocalUpdatedAtMillis;
            _tmpLocalUpdatedAtMillis = _cursor.getLong(_cursorIndexOfLocalUpdatedAtMillis);
            final String _tmpCanonicalRequestId;
            if (_cursor.isNull(_cursorIndexOfCanonicalRequestId)) {
              _tmpCanonicalRequestId = null;
            } else {
              _tmpCanonicalRequestId = _cursor.getString(_cursorIndexOfCanonicalRequestId);
            }
            _item = new GroupFastFeedJoinRequestEntity(_tmpGroupId,_tmpRequestId,_tmpJoinCodeId,_tmpRequesterWallet,_tmpRequesterDeviceId,_tmpState,_tmpCreatedAtMillis,_tmpUpdatedAtMillis,_tmpJoinRequestEventJson,_tmpLocalUpdatedAtMillis,_tmpCanonicalRequestId);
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
  public Object deleteAdmissionMatches(final String groupId, final String requesterWallet,
      final List<String> submittedRequestIds, final Continuation<? super Integer> arg3) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM group_fast_feed_join_requests WHERE groupId = ");
        _stringBuilder.append("?");
        _stringBuilder.append(" AND requesterWallet = ");
        _stringBuilder.append("?");
        _stringBuilder.append(" AND (canonicalRequestId IN (");
        final int _inputSize = submittedRequestIds.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(") OR requestId IN (");
        final int _inputSize_1 = submittedRequestIds.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize_1);
        _stringBuilder.append("))");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        if (groupId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, groupId);
        }
        _argIndex = 2;
        if (requesterWallet == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, requesterWallet);
        }
        _argIndex = 3;
        for (String _item : submittedRequestIds) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindString(_argIndex, _item);
          }
          _argIndex++;
        }
        _argIndex = 3 + _inputSize;
        for (String _item_1 : submittedRequestIds) {
          if (_item_1 == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindString(_argIndex, _item_1);
          }
          _argIndex++;
        }
        __db.beginTransaction();
        try {
          final Integer _result = _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, arg3);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
