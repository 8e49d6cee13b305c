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

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.annotation.processing.Generated;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@Generated("androidx.room.RoomProcessor")
@SuppressWarnings({"unchecked", "deprecation"})
public final class GroupV2EpochKeyDao_Impl implements GroupV2EpochKeyDao {
  private final RoomDatabase db;

  private final SharedSQLiteStatement preparedStmtOfClearAll;

  private final SharedSQLiteStatement preparedStmtOfDeleteForGroup;

  private final EntityUpsertionAdapter<GroupV2EpochKeyEntity> upsertionAdapterOfGroupV2EpochKeyEntity;

  public GroupV2EpochKeyDao_Impl(@NonNull final RoomDatabase __db) {
    this.db = __db;
    this.preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM group_v2_epoch_keys";
        return _query;
      }
    };
    this.preparedStmtOfDeleteForGroup = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM group_v2_epoch_keys WHERE groupId = ?";
        return _query;
      }
    };
    this.upsertionAdapterOfGroupV2EpochKeyEntity = new EntityUpsertionAdapter<GroupV2EpochKeyEntity>(new EntityInsertionAdapter<GroupV2EpochKeyEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT INTO `group_v2_epoch_keys` (`groupId`,`epochId`,`membershipVersion`,`keyBase64Url`,`createdAtMillis`,`updatedAtMillis`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final GroupV2EpochKeyEntity entity) {
        statement.bindString(1, entity.getGroupId());
        statement.bindString(2, entity.getEpochId());
        statement.bindLong(3, entity.getMembershipVersion());
        statement.bindString(4, entity.getKeyBase64Url());
        statement.bindLong(5, entity.getCreatedAtMillis());
        statement.bindLong(6, entity.getUpdatedAtMillis());
      }
    }, new EntityDeletionOrUpdateAdapter<GroupV2EpochKeyEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "UPDATE `group_v2_epoch_keys` SET `groupId` = ?,`epochId` = ?,`membershipVersion` = ?,`keyBase64Url` = ?,`createdAtMillis` = ?,`updatedAtMillis` = ? WHERE `groupId` = ? AND `epochId` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final GroupV2EpochKeyEntity entity) {
        statement.bindString(1, entity.getGroupId());
        statement.bindString(2, entity.getEpochId());
        statement.bindLong(3, entity.getMembershipVersion());
        statement.bindString(4, entity.getKeyBase64Url());
        statement.bindLong(5, entity.getCreatedAtMillis());
        statement.bindLong(6, entity.getUpdatedAtMillis());
        statement.bindString(7, entity.getGroupId());
        statement.bindString(8, entity.getEpochId());
      }
    });
  }

  @Override
  public Object clearAll(final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = preparedStmtOfClearAll.acquire();
        try {
          db.beginTransaction();
          try {
            final Integer _result = _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return _result;
          } finally {
            db.endTransaction();
          }
        } finally {
          preparedStmtOfClearAll.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteForGroup(final String groupId,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = preparedStmtOfDeleteForGroup.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, groupId);
        try {
          db.beginTransaction();
          try {
            final Integer _result = _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return _result;
          } finally {
            db.endTransaction();
          }
        } finally {
          preparedStmtOfDeleteForGroup.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object upsert(final GroupV2EpochKeyEntity key,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          upsertionAdapterOfGroupV2EpochKeyEntity.upsert(key);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object get(final String groupId, final String epochId,
      final Continuation<? super GroupV2EpochKeyEntity> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM group_v2_epoch_keys\n"
            + "        WHERE groupId = ? AND epochId = ?\n"
            + "        LIMIT 1\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, groupId);
    _argIndex = 2;
    _statement.bindString(_argIndex, epochId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<GroupV2EpochKeyEntity>() {
      @Override
      @Nullable
      public GroupV2EpochKeyEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfEpochId = CursorUtil.getColumnIndexOrThrow(_cursor, "epochId");
          final int _cursorIndexOfMembershipVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "membershipVersion");
          final int _cursorIndexOfKeyBase64Url = CursorUtil.getColumnIndexOrThrow(_cursor, "keyBase64Url");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final GroupV2EpochKeyEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpGroupId;
            _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
            final String _tmpEpochId;
            _tmpEpochId = _cursor.getString(_cursorIndexOfEpochId);
            final int _tmpMembershipVersion;
            _tmpMembershipVersion = _cursor.getInt(_cursorIndexOfMembershipVersion);
            final String _tmpKeyBase64Url;
            _tmpKeyBase64Url = _cursor.getString(_cursorIndexOfKeyBase64Url);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            _result = new GroupV2EpochKeyEntity(_tmpGroupId,_tmpEpochId,_tmpMembershipVersion,_tmpKeyBase64Url,_tmpCreatedAtMillis,_tmpUpdatedAtMillis);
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

  @Override
  public Object latest(final String groupId,
      final Continuation<? super GroupV2EpochKeyEntity> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM group_v2_epoch_keys\n"
            + "        WHERE groupId = ?\n"
            + "        ORDER BY membershipVersion DESC, createdAtMillis DESC, epochId DESC\n"
            + "        LIMIT 1\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, groupId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<GroupV2EpochKeyEntity>() {
      @Override
      @Nullable
      public GroupV2EpochKeyEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfEpochId = CursorUtil.getColumnIndexOrThrow(_cursor, "epochId");
          final int _cursorIndexOfMembershipVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "membershipVersion");
          final int _cursorIndexOfKeyBase64Url = CursorUtil.getColumnIndexOrThrow(_cursor, "keyBase64Url");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final GroupV2EpochKeyEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpGroupId;
            _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
            final String _tmpEpochId;
            _tmpEpochId = _cursor.getString(_cursorIndexOfEpochId);
            final int _tmpMembershipVersion;
            _tmpMembershipVersion = _cursor.getInt(_cursorIndexOfMembershipVersion);
            final String _tmpKeyBase64Url;
            _tmpKeyBase64Url = _cursor.getString(_cursorIndexOfKeyBase64Url);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            _result = new GroupV2EpochKeyEntity(_tmpGroupId,_tmpEpochId,_tmpMembershipVersion,_tmpKeyBase64Url,_tmpCreatedAtMillis,_tmpUpdatedAtMillis);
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

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
