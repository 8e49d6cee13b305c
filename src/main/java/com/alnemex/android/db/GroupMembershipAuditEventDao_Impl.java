package com.alnemex.android.db;

import android.database.Cursor;
import android.os.CancellationSignal;
import androidx.annotation.NonNull;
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

@Generated("androidx.room.RoomProcessor")
@SuppressWarnings({"unchecked", "deprecation"})
public final class GroupMembershipAuditEventDao_Impl implements GroupMembershipAuditEventDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<GroupMembershipAuditEventEntity> __insertionAdapterOfGroupMembershipAuditEventEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteForGroup;

  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  public GroupMembershipAuditEventDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGroupMembershipAuditEventEntity = new EntityInsertionAdapter<GroupMembershipAuditEventEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR IGNORE INTO `group_membership_audit_events` (`id`,`groupId`,`address`,`previousRole`,`previousState`,`nextRole`,`nextState`,`sourceEventId`,`createdAtMillis`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final GroupMembershipAuditEventEntity entity) {
        statement.bindLong(1, entity.getId());
        if (entity.getGroupId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getGroupId());
        }
        if (entity.getAddress() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getAddress());
        }
        if (entity.getPreviousRole() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getPreviousRole());
        }
        if (entity.getPreviousState() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getPreviousState());
        }
        if (entity.getNextRole() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getNextRole());
        }
        if (entity.getNextState() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getNextState());
        }
        if (entity.getSourceEventId() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getSourceEventId());
        }
        statement.bindLong(9, entity.getCreatedAtMillis());
      }
    };
    this.__preparedStmtOfDeleteForGroup = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM group_membership_audit_events WHERE groupId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM group_membership_audit_events";
        return _query;
      }
    };
  }

  @Override
  public Object insert(final GroupMembershipAuditEventEntity event,
      final Continuation<? super Long> arg1) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          final Long _result = __insertionAdapterOfGroupMembershipAuditEventEntity.insertAndReturnId(event);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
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
  public Object listForGroup(final String groupId,
      final Continuation<? super List<GroupMembershipAuditEventEntity>> arg1) {
    final String _sql = "SELECT * FROM group_membership_audit_events WHERE groupId = ? ORDER BY createdAtMillis DESC, id DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<GroupMembershipAuditEventEntity>>() {
      @Override
      @NonNull
      public List<GroupMembershipAuditEventEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
          final int _cursorIndexOfPreviousRole = CursorUtil.getColumnIndexOrThrow(_cursor, "previousRole");
          final int _cursorIndexOfPreviousState = CursorUtil.getColumnIndexOrThrow(_cursor, "previousState");
          final int _cursorIndexOfNextRole = CursorUtil.getColumnIndexOrThrow(_cursor, "nextRole");
          final int _cursorIndexOfNextState = CursorUtil.getColumnIndexOrThrow(_cursor, "nextState");
          final int _cursorIndexOfSourceEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceEventId");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final List<GroupMembershipAuditEventEntity> _result = new ArrayList<GroupMembershipAuditEventEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final GroupMembershipAuditEventEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpGroupId;
            if (_cursor.isNull(_cursorIndexOfGroupId)) {
              _tmpGroupId = null;
            } else {
              _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
            }
            final String _tmpAddress;
            if (_cursor.isNull(_cursorIndexOfAddress)) {
              _tmpAddress = null;
            } else {
              _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            }
            final String _tmpPreviousRole;
            if (_cursor.isNull(_cursorIndexOfPreviousRole)) {
              _tmpPreviousRole = null;
            } else {
              _tmpPreviousRole = _cursor.getString(_cursorIndexOfPreviousRole);
            }
            final String _tmpPreviousState;
            if (_cursor.isNull(_cursorIndexOfPreviousState)) {
              _tmpPreviousState = null;
            } else {
              _tmpPreviousState = _cursor.getString(_cursorIndexOfPreviousState);
            }
            final String _tmpNextRole;
            if (_cursor.isNull(_cursorIndexOfNextRole)) {
              _tmpNextRole = null;
            } else {
              _tmpNextRole = _cursor.getString(_cursorIndexOfNextRole);
            }
            final String _tmpNextState;
            if (_cursor.isNull(_cursorIndexOfNextState)) {
              _tmpNextState = null;
            } else {
              _tmpNextState = _cursor.getString(_cursorIndexOfNextState);
            }
            final String _tmpSourceEventId;
            if (_cursor.isNull(_cursorIndexOfSourceEventId)) {
              _tmpSourceEventId = null;
            } else {
              _tmpSourceEventId = _cursor.getString(_cursorIndexOfSourceEventId);
            }
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            _item = new GroupMembershipAuditEventEntity(_tmpId,_tmpGroupId,_tmpAddress,_tmpPreviousRole,_tmpPreviousState,_tmpNextRole,_tmpNextState,_tmpSourceEventId,_tmpCreatedAtMillis);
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

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
