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
public final class GroupSeenEventDao_Impl implements GroupSeenEventDao {
  private final RoomDatabase db;

  private final SharedSQLiteStatement preparedStmtOfAttachTxId;

  private final SharedSQLiteStatement preparedStmtOfRepairAcceptedTxIds;

  private final SharedSQLiteStatement preparedStmtOfDeleteBefore;

  private final SharedSQLiteStatement preparedStmtOfClearAll;

  private final EntityUpsertionAdapter<GroupSeenEventEntity> upsertionAdapterOfGroupSeenEventEntity;

  public GroupSeenEventDao_Impl(@NonNull final RoomDatabase __db) {
    this.db = __db;
    this.preparedStmtOfAttachTxId = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "\n"
                + "        UPDATE group_seen_events\n"
                + "        SET txId = ?\n"
                + "        WHERE groupId = ?\n"
                + "          AND eventId = ?\n"
                + "          AND (txId IS NULL OR trim(txId) = '')\n"
                + "        ";
        return _query;
      }
    };
    this.preparedStmtOfRepairAcceptedTxIds = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "\n"
                + "        UPDATE group_seen_events\n"
                + "        SET txId = eventId\n"
                + "        WHERE groupId = ?\n"
                + "          AND eventId IS NOT NULL\n"
                + "          AND trim(eventId) != ''\n"
                + "          AND (txId IS NULL OR trim(txId) = '')\n"
                + "          AND EXISTS (\n"
                + "              SELECT 1\n"
                + "              FROM group_fast_feed_events AS accepted\n"
                + "              WHERE accepted.groupId = group_seen_events.groupId\n"
                + "                AND accepted.eventId = group_seen_events.eventId\n"
                + "                AND accepted.serverSeq > 0\n"
                + "          )\n"
                + "        ";
        return _query;
      }
    };
    this.preparedStmtOfDeleteBefore = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM group_seen_events WHERE groupId = ? AND seenAtMillis < ?";
        return _query;
      }
    };
    this.preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM group_seen_events";
        return _query;
      }
    };
    this.upsertionAdapterOfGroupSeenEventEntity = new EntityUpsertionAdapter<GroupSeenEventEntity>(new EntityInsertionAdapter<GroupSeenEventEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT INTO `group_seen_events` (`groupId`,`eventId`,`txId`,`seenAtMillis`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final GroupSeenEventEntity entity) {
        statement.bindString(1, entity.getGroupId());
        statement.bindString(2, entity.getEventId());
        if (entity.getTxId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getTxId());
        }
        statement.bindLong(4, entity.getSeenAtMillis());
      }
    }, new EntityDeletionOrUpdateAdapter<GroupSeenEventEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "UPDATE `group_seen_events` SET `groupId` = ?,`eventId` = ?,`txId` = ?,`seenAtMillis` = ? WHERE `groupId` = ? AND `eventId` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final GroupSeenEventEntity entity) {
        statement.bindString(1, entity.getGroupId());
        statement.bindString(2, entity.getEventId());
        if (entity.getTxId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getTxId());
        }
        statement.bindLong(4, entity.getSeenAtMillis());
        statement.bindString(5, entity.getGroupId());
        statement.bindString(6, entity.getEventId());
      }
    });
  }

  @Override
  public Object attachTxId(final String groupId, final String eventId, final String txId,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = preparedStmtOfAttachTxId.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, txId);
        _argIndex = 2;
        _stmt.bindString(_argIndex, groupId);
        _argIndex = 3;
        _stmt.bindString(_argIndex, eventId);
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
          preparedStmtOfAttachTxId.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object repairAcceptedTxIds(final String groupId,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = preparedStmtOfRepairAcceptedTxIds.acquire();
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
          preparedStmtOfRepairAcceptedTxIds.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteBefore(final String groupId, final long cutoffMillis,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = preparedStmtOfDeleteBefore.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, groupId);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, cutoffMillis);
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
          preparedStmtOfDeleteBefore.release(_stmt);
        }
      }
    }, $completion);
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
  public Object upsert(final GroupSeenEventEntity event,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          upsertionAdapterOfGroupSeenEventEntity.upsert(event);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object get(final String groupId, final String eventId,
      final Continuation<? super GroupSeenEventEntity> $completion) {
    final String _sql = "SELECT * FROM group_seen_events WHERE groupId = ? AND eventId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, groupId);
    _argIndex = 2;
    _statement.bindString(_argIndex, eventId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<GroupSeenEventEntity>() {
      @Override
      @Nullable
      public GroupSeenEventEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
          final int _cursorIndexOfTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "txId");
          final int _cursorIndexOfSeenAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "seenAtMillis");
          final GroupSeenEventEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpGroupId;
            _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
            final String _tmpEventId;
            _tmpEventId = _cursor.getString(_cursorIndexOfEventId);
            final String _tmpTxId;
            if (_cursor.isNull(_cursorIndexOfTxId)) {
              _tmpTxId = null;
            } else {
              _tmpTxId = _cursor.getString(_cursorIndexOfTxId);
            }
            final long _tmpSeenAtMillis;
            _tmpSeenAtMillis = _cursor.getLong(_cursorIndexOfSeenAtMillis);
            _result = new GroupSeenEventEntity(_tmpGroupId,_tmpEventId,_tmpTxId,_tmpSeenAtMillis);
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
