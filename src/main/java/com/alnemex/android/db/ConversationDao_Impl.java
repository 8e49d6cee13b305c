package com.alnemex.android.db;

import android.database.Cursor;
import android.os.CancellationSignal;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import java.lang.Boolean;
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
public final class ConversationDao_Impl implements ConversationDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ConversationEntity> __insertionAdapterOfConversationEntity;

  private final EntityInsertionAdapter<ConversationEntity> __insertionAdapterOfConversationEntity_1;

  private final EntityDeletionOrUpdateAdapter<ConversationEntity> __updateAdapterOfConversationEntity;

  private final SharedSQLiteStatement __preparedStmtOfUpdateRecomputedActivityIfNotNewer;

  private final SharedSQLiteStatement __preparedStmtOfDeleteRaw;

  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  public ConversationDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfConversationEntity = new EntityInsertionAdapter<ConversationEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR IGNORE INTO `conversations` (`id`,`peerAddress`,`alias`,`createdAtMillis`,`lastMessageAtMillis`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ConversationEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getId());
        }
        if (entity.getPeerAddress() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getPeerAddress());
        }
        if (entity.getAlias() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getAlias());
        }
        statement.bindLong(4, entity.getCreatedAtMillis());
        if (entity.getLastMessageAtMillis() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getLastMessageAtMillis());
        }
      }
    };
    this.__insertionAdapterOfConversationEntity_1 = new EntityInsertionAdapter<ConversationEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `conversations` (`id`,`peerAddress`,`alias`,`createdAtMillis`,`lastMessageAtMillis`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ConversationEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getId());
        }
        if (entity.getPeerAddress() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getPeerAddress());
        }
        if (entity.getAlias() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getAlias());
        }
        statement.bindLong(4, entity.getCreatedAtMillis());
        if (entity.getLastMessageAtMillis() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getLastMessageAtMillis());
        }
      }
    };
    this.__updateAdapterOfConversationEntity = new EntityDeletionOrUpdateAdapter<ConversationEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "UPDATE OR ABORT `conversations` SET `id` = ?,`peerAddress` = ?,`alias` = ?,`createdAtMillis` = ?,`lastMessageAtMillis` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ConversationEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getId());
        }
        if (entity.getPeerAddress() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getPeerAddress());
        }
        if (entity.getAlias() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getAlias());
        }
        statement.bindLong(4, entity.getCreatedAtMillis());
        if (entity.getLastMessageAtMillis() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getLastMessageAtMillis());
        }
        if (entity.getId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getId());
        }
      }
    };
    this.__preparedStmtOfUpdateRecomputedActivityIfNotNewer = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "\n"
                + "        UPDATE conversations\n"
                + "        SET lastMessageAtMillis = ?\n"
                + "        WHERE\n"
                + "            id = ?\n"
                + "            AND COALESCE(lastMessageAtMillis, -1) = COALESCE(?, -1)\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteRaw = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM conversations WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM conversations";
        return _query;
      }
    };
  }

  @Override
  public Object insertIgnore(final ConversationEntity conversation,
      final Continuation<? super Long> arg1) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          final Long _result = __insertionAdapterOfConversationEntity.insertAndReturnId(conversation);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, arg1);
  }

  @Override
  public Object upsertRaw(final ConversationEntity conversation,
      final Continuation<? super Unit> arg1) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfConversationEntity_1.insert(conversation);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, arg1);
  }

  @Override
  public Object updateExactRaw(final ConversationEntity conversation,
      final Continuation<? super Integer> arg1) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        int _total = 0;
        __db.beginTransaction();
        try {
          _total += __updateAdapterOfConversationEntity.handle(conversation);
          __db.setTransactionSuccessful();
          return _total;
        } finally {
          __db.endTransaction();
        }
      }
    }, arg1);
  }

  @Override
  public Object upsert(final ConversationEntity conversation,
      final Continuation<? super Unit> arg1) {
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> ConversationDao.DefaultImpls.upsert(ConversationDao_Impl.this, conversation, __cont), arg1);
  }

  @Override
  public Object updateExact(final ConversationEntity conversation,
      final Continuation<? super Integer> arg1) {
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> ConversationDao.DefaultImpls.updateExact(ConversationDao_Impl.this, conversation, __cont), arg1);
  }

  @Override
  public Object delete(final String id, final Continuation<? super Integer> arg1) {
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> ConversationDao.DefaultImpls.delete(ConversationDao_Impl.this, id, __cont), arg1);
  }

  @Override
  public Object deleteLocallyTombstoned(final Continuation<? super Integer> arg0) {
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> ConversationDao.DefaultImpls.deleteLocallyTombstoned(ConversationDao_Impl.this, __cont), arg0);
  }

  @Override
  public Object updateRecomputedActivityIfNotNewer(final String conversationId,
      final long removedActivityAtMillis, final Long recomputedActivityAtMillis,
      final Continuation<? super Integer> arg3) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateRecomputedActivityIfNotNewer.acquire();
        int _argIndex = 1;
        if (recomputedActivityAtMillis == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, recomputedActivityAtMillis);
        }
        _argIndex = 2;
        if (conversationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, conversationId);
        }
        _argIndex = 3;
        _stmt.bindLong(_argIndex, removedActivityAtMillis);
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
          __preparedStmtOfUpdateRecomputedActivityIfNotNewer.release(_stmt);
        }
      }
    }, arg3);
  }

  @Override
  public Object deleteRaw(final String id, final Continuation<? super Integer> arg1) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteRaw.acquire();
        int _argIndex = 1;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, id);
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
          __preparedStmtOfDeleteRaw.release(_stmt);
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
  public Flow<List<ConversationEntity>> observeConversations() {
    final String _sql = "SELECT * FROM conversations ORDER BY lastMessageAtMillis DESC, createdAtMillis DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"conversations"}, new Callable<List<ConversationEntity>>() {
      @Override
      @NonNull
      public List<ConversationEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPeerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "peerAddress");
          final int _cursorIndexOfAlias = CursorUtil.getColumnIndexOrThrow(_cursor, "alias");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfLastMessageAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "lastMessageAtMillis");
          final List<ConversationEntity> _result = new ArrayList<ConversationEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ConversationEntity _item;
            final String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            final String _tmpPeerAddress;
            if (_cursor.isNull(_cursorIndexOfPeerAddress)) {
              _tmpPeerAddress = null;
            } else {
              _tmpPeerAddress = _cursor.getString(_cursorIndexOfPeerAddress);
            }
            final String _tmpAlias;
            if (_cursor.isNull(_cursorIndexOfAlias)) {
              _tmpAlias = null;
            } else {
              _tmpAlias = _cursor.getString(_cursorIndexOfAlias);
            }
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final Long _tmpLastMessageAtMillis;
            if (_cursor.isNull(_cursorIndexOfLastMessageAtMillis)) {
              _tmpLastMessageAtMillis = null;
            } else {
              _tmpLastMessageAtMillis = _cursor.getLong(_cursorIndexOfLastMessageAtMillis);
            }
            _item = new ConversationEntity(_tmpId,_tmpPeerAddress,_tmpAlias,_tmpCreatedAtMillis,_tmpLastMessageAtMillis);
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
  public Object listConversations(final Continuation<? super List<ConversationEntity>> arg0) {
    final String _sql = "SELECT * FROM conversations ORDER BY lastMessageAtMillis DESC, createdAtMillis DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ConversationEntity>>() {
      @Override
      @NonNull
      public List<ConversationEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPeerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "peerAddress");
          final int _cursorIndexOfAlias = CursorUtil.getColumnIndexOrThrow(_cursor, "alias");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfLastMessageAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "lastMessageAtMillis");
          final List<ConversationEntity> _result = new ArrayList<ConversationEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ConversationEntity _item;
            final String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            final String _tmpPeerAddress;
            if (_cursor.isNull(_cursorIndexOfPeerAddress)) {
              _tmpPeerAddress = null;
            } else {
              _tmpPeerAddress = _cursor.getString(_cursorIndexOfPeerAddress);
            }
            final String _tmpAlias;
            if (_cursor.isNull(_cursorIndexOfAlias)) {
              _tmpAlias = null;
            } else {
              _tmpAlias = _cursor.getString(_cursorIndexOfAlias);
            }
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final Long _tmpLastMessageAtMillis;
            if (_cursor.isNull(_cursorIndexOfLastMessageAtMillis)) {
              _tmpLastMessageAtMillis = null;
            } else {
              _tmpLastMessageAtMillis = _cursor.getLong(_cursorIndexOfLastMessageAtMillis);
            }
            _item = new ConversationEntity(_tmpId,_tmpPeerAddress,_tmpAlias,_tmpCreatedAtMillis,_tmpLastMessageAtMillis);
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
  public Object listLocallyTombstoned(final Continuation<? super List<ConversationEntity>> arg0) {
    final String _sql = "SELECT * FROM conversations WHERE alias LIKE '[dt:%'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ConversationEntity>>() {
      @Override
      @NonNull
      public List<ConversationEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPeerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "peerAddress");
          final int _cursorIndexOfAlias = CursorUtil.getColumnIndexOrThrow(_cursor, "alias");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfLastMessageAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "lastMessageAtMillis");
          final List<ConversationEntity> _result = new ArrayList<ConversationEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ConversationEntity _item;
            final String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            final String _tmpPeerAddress;
            if (_cursor.isNull(_cursorIndexOfPeerAddress)) {
              _tmpPeerAddress = null;
            } else {
              _tmpPeerAddress = _cursor.getString(_cursorIndexOfPeerAddress);
            }
            final String _tmpAlias;
            if (_cursor.isNull(_cursorIndexOfAlias)) {
              _tmpAlias = null;
            } else {
              _tmpAlias = _cursor.getString(_cursorIndexOfAlias);
            }
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final Long _tmpLastMessageAtMillis;
            if (_cursor.isNull(_cursorIndexOfLastMessageAtMillis)) {
              _tmpLastMessageAtMillis = null;
            } else {
              _tmpLastMessageAtMillis = _cursor.getLong(_cursorIndexOfLastMessageAtMillis);
            }
            _item = new ConversationEntity(_tmpId,_tmpPeerAddress,_tmpAlias,_tmpCreatedAtMillis,_tmpLastMessageAtMillis);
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
  public Object listByCanonicalPeerAddress(final String canonicalPeerAddress,
      final Continuation<? super List<ConversationEntity>> arg1) {
    final String _sql = "SELECT * FROM conversations WHERE peerAddress = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (canonicalPeerAddress == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, canonicalPeerAddress);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ConversationEntity>>() {
      @Override
      @NonNull
      public List<ConversationEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPeerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "peerAddress");
          final int _cursorIndexOfAlias = CursorUtil.getColumnIndexOrThrow(_cursor, "alias");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfLastMessageAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "lastMessageAtMillis");
          final List<ConversationEntity> _result = new ArrayList<ConversationEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ConversationEntity _item;
            final String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            final String _tmpPeerAddress;
            if (_cursor.isNull(_cursorIndexOfPeerAddress)) {
              _tmpPeerAddress = null;
            } else {
              _tmpPeerAddress = _cursor.getString(_cursorIndexOfPeerAddress);
            }
            final String _tmpAlias;
            if (_cursor.isNull(_cursorIndexOfAlias)) {
              _tmpAlias = null;
            } else {
              _tmpAlias = _cursor.getString(_cursorIndexOfAlias);
            }
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final Long _tmpLastMessageAtMillis;
            if (_cursor.isNull(_cursorIndexOfLastMessageAtMillis)) {
              _tmpLastMessageAtMillis = null;
            } else {
              _tmpLastMessageAtMillis = _cursor.getLong(_cursorIndexOfLastMessageAtMillis);
            }
            _item = new ConversationEntity(_tmpId,_tmpPeerAddress,_tmpAlias,_tmpCreatedAtMillis,_tmpLastMessageAtMillis);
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
  public Object durablePeerLocalRoutes(
      final Continuation<? super List<DurablePeerLocalRoute>> arg0) {
    final String _sql = "\n"
            + "        SELECT DISTINCT c.peerAddress AS peerAddress,\n"
            + "               CASE WHEN f.direction = 'outbound' THEN f.senderAddress ELSE f.receiverAddress END AS localRouteAddress\n"
            + "        FROM conversations AS c\n"
            + "        INNER JOIN fast_messages AS f ON f.conversationId = c.id\n"
            + "        UNION\n"
            + "        SELECT peerAddress,\n"
            + "               CASE WHEN lower(trim(requesterAddress)) = lower(trim(peerAddress)) THEN targetAddress ELSE requesterAddress END\n"
            + "        FROM contact_requests\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DurablePeerLocalRoute>>() {
      @Override
      @NonNull
      public List<DurablePeerLocalRoute> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfPeerAddress = 0;
          final int _cursorIndexOfLocalRouteAddress = 1;
          final List<DurablePeerLocalRoute> _result = new ArrayList<DurablePeerLocalRoute>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DurablePeerLocalRoute _item;
            final String _tmpPeerAddress;
            if (_cursor.isNull(_cursorIndexOfPeerAddress)) {
              _tmpPeerAddress = null;
            } else {
              _tmpPeerAddress = _cursor.getString(_cursorIndexOfPeerAddress);
            }
            final String _tmpLocalRouteAddress;
            if (_cursor.isNull(_cursorIndexOfLocalRouteAddress)) {
              _tmpLocalRouteAddress = null;
            } else {
              _tmpLocalRouteAddress = _cursor.getString(_cursorIndexOfLocalRouteAddress);
            }
            _item = new DurablePeerLocalRoute(_tmpPeerAddress,_tmpLocalRouteAddress);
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
  public Object getStateSnapshotForConversationGuard(final String key,
      final Continuation<? super StateSnapshotEntity> arg1) {
    final String _sql = "SELECT * FROM state_snapshots WHERE `key` = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (key == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, key);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<StateSnapshotEntity>() {
      @Override
      @Nullable
      public StateSnapshotEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
          final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
          final int _cursorIndexOfJson = CursorUtil.getColumnIndexOrThrow(_cursor, "json");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final StateSnapshotEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpKey;
            if (_cursor.isNull(_cursorIndexOfKey)) {
              _tmpKey = null;
            } else {
              _tmpKey = _cursor.getString(_cursorIndexOfKey);
            }
            final String _tmpKind;
            if (_cursor.isNull(_cursorIndexOfKind)) {
              _tmpKind = null;
            } else {
              _tmpKind = _cursor.getString(_cursorIndexOfKind);
            }
            final String _tmpJson;
            if (_cursor.isNull(_cursorIndexOfJson)) {
              _tmpJson = null;
            } else {
              _tmpJson = _cursor.getString(_cursorIndexOfJson);
            }
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            _result = new StateSnapshotEntity(_tmpKey,_tmpKind,_tmpJson,_tmpUpdatedAtMillis);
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
  public Object get(final String id, final Continuation<? super ConversationEntity> arg1) {
    final String _sql = "SELECT * FROM conversations WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ConversationEntity>() {
      @Override
      @Nullable
      public ConversationEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPeerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "peerAddress");
          final int _cursorIndexOfAlias = CursorUtil.getColumnIndexOrThrow(_cursor, "alias");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfLastMessageAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "lastMessageAtMillis");
          final ConversationEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            final String _tmpPeerAddress;
            if (_cursor.isNull(_cursorIndexOfPeerAddress)) {
              _tmpPeerAddress = null;
            } else {
              _tmpPeerAddress = _cursor.getString(_cursorIndexOfPeerAddress);
            }
            final String _tmpAlias;
            if (_cursor.isNull(_cursorIndexOfAlias)) {
              _tmpAlias = null;
            } else {
              _tmpAlias = _cursor.getString(_cursorIndexOfAlias);
            }
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final Long _tmpLastMessageAtMillis;
            if (_cursor.isNull(_cursorIndexOfLastMessageAtMillis)) {
              _tmpLastMessageAtMillis = null;
            } else {
              _tmpLastMessageAtMillis = _cursor.getLong(_cursorIndexOfLastMessageAtMillis);
            }
            _result = new ConversationEntity(_tmpId,_tmpPeerAddress,_tmpAlias,_tmpCreatedAtMillis,_tmpLastMessageAtMillis);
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
  public Object maxStableMessageActivityMillis(final String conversationId,
      final Continuation<? super Long> arg1) {
    final String _sql = "SELECT MAX(createdAtMillis) FROM messages WHERE conversationId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (conversationId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, conversationId);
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

  @Override
  public Object clearAllExceptPeerAddresses(final List<String> protectedPeerAddresses,
      final Continuation<? super Integer> arg1) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM conversations WHERE NOT (peerAddress IN (");
        final int _inputSize = protectedPeerAddresses.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append("))");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        for (String _item : protectedPeerAddresses) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindString(_argIndex, _item);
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
    }, arg1);
  }

  @Override
  public Object isDirectInviteD6Protected(final String peerAddress,
      final Continuation<? super Boolean> arg1) {
    return ConversationDao.DefaultImpls.isDirectInviteD6Protected(ConversationDao_Impl.this, peerAddress, arg1);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
