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

@Generated("androidx.room.RoomProcessor")
@SuppressWarnings({"unchecked", "deprecation"})
public final class ContactRequestQuarantineMessageDao_Impl implements ContactRequestQuarantineMessageDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ContactRequestQuarantineMessageEntity> __insertionAdapterOfContactRequestQuarantineMessageEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteForPeer;

  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByTxId;

  public ContactRequestQuarantineMessageDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfContactRequestQuarantineMessageEntity = new EntityInsertionAdapter<ContactRequestQuarantineMessageEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `contact_request_quarantine_messages` (`id`,`peerAddress`,`conversationId`,`senderAddress`,`txId`,`payload`,`payloadType`,`direction`,`createdAtMillis`,`quarantinedAtMillis`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ContactRequestQuarantineMessageEntity entity) {
        statement.bindLong(1, entity.getId());
        if (entity.getPeerAddress() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getPeerAddress());
        }
        if (entity.getConversationId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getConversationId());
        }
        if (entity.getSenderAddress() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getSenderAddress());
        }
        if (entity.getTxId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getTxId());
        }
        if (entity.getPayload() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getPayload());
        }
        if (entity.getPayloadType() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getPayloadType());
        }
        if (entity.getDirection() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getDirection());
        }
        statement.bindLong(9, entity.getCreatedAtMillis());
        statement.bindLong(10, entity.getQuarantinedAtMillis());
      }
    };
    this.__preparedStmtOfDeleteForPeer = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM contact_request_quarantine_messages WHERE peerAddress = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM contact_request_quarantine_messages";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByTxId = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM contact_request_quarantine_messages WHERE txId = ?";
        return _query;
      }
    };
  }

  @Override
  public Object upsert(final ContactRequestQuarantineMessageEntity message,
      final Continuation<? super Unit> arg1) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfContactRequestQuarantineMessageEntity.insert(message);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, arg1);
  }

  @Override
  public Object deleteForPeer(final String peerAddress, final Continuation<? super Integer> arg1) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteForPeer.acquire();
        int _argIndex = 1;
        if (peerAddress == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, peerAddress);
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
          __preparedStmtOfDeleteForPeer.release(_stmt);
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
  public Object deleteByTxId(final String txId, final Continuation<? super Integer> arg1) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByTxId.acquire();
        int _argIndex = 1;
        if (txId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, txId);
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
          __preparedStmtOfDeleteByTxId.release(_stmt);
        }
      }
    }, arg1);
  }

  @Override
  public Object listForPeer(final String peerAddress,
      final Continuation<? super List<ContactRequestQuarantineMessageEntity>> arg1) {
    final String _sql = "SELECT * FROM contact_request_quarantine_messages WHERE peerAddress = ? ORDER BY createdAtMillis ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (peerAddress == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, peerAddress);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ContactRequestQuarantineMessageEntity>>() {
      @Override
      @NonNull
      public List<ContactRequestQuarantineMessageEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPeerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "peerAddress");
          final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationId");
          final int _cursorIndexOfSenderAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "senderAddress");
          final int _cursorIndexOfTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "txId");
          final int _cursorIndexOfPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "payload");
          final int _cursorIndexOfPayloadType = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadType");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfQuarantinedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "quarantinedAtMillis");
          final List<ContactRequestQuarantineMessageEntity> _result = new ArrayList<ContactRequestQuarantineMessageEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ContactRequestQuarantineMessageEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpPeerAddress;
            if (_cursor.isNull(_cursorIndexOfPeerAddress)) {
              _tmpPeerAddress = null;
            } else {
              _tmpPeerAddress = _cursor.getString(_cursorIndexOfPeerAddress);
            }
            final String _tmpConversationId;
            if (_cursor.isNull(_cursorIndexOfConversationId)) {
              _tmpConversationId = null;
            } else {
              _tmpConversationId = _cursor.getString(_cursorIndexOfConversationId);
            }
            final String _tmpSenderAddress;
            if (_cursor.isNull(_cursorIndexOfSenderAddress)) {
              _tmpSenderAddress = null;
            } else {
              _tmpSenderAddress = _cursor.getString(_cursorIndexOfSenderAddress);
            }
            final String _tmpTxId;
            if (_cursor.isNull(_cursorIndexOfTxId)) {
              _tmpTxId = null;
            } else {
              _tmpTxId = _cursor.getString(_cursorIndexOfTxId);
            }
            final String _tmpPayload;
            if (_cursor.isNull(_cursorIndexOfPayload)) {
              _tmpPayload = null;
            } else {
              _tmpPayload = _cursor.getString(_cursorIndexOfPayload);
            }
            final String _tmpPayloadType;
            if (_cursor.isNull(_cursorIndexOfPayloadType)) {
              _tmpPayloadType = null;
            } else {
              _tmpPayloadType = _cursor.getString(_cursorIndexOfPayloadType);
            }
            final String _tmpDirection;
            if (_cursor.isNull(_cursorIndexOfDirection)) {
              _tmpDirection = null;
            } else {
              _tmpDirection = _cursor.getString(_cursorIndexOfDirection);
            }
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final long _tmpQuarantinedAtMillis;
            _tmpQuarantinedAtMillis = _cursor.getLong(_cursorIndexOfQuarantinedAtMillis);
            _item = new ContactRequestQuarantineMessageEntity(_tmpId,_tmpPeerAddress,_tmpConversationId,_tmpSenderAddress,_tmpTxId,_tmpPayload,_tmpPayloadType,_tmpDirection,_tmpCreatedAtMillis,_tmpQuarantinedAtMillis);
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
  public Object getByTxId(final String txId,
      final Continuation<? super ContactRequestQuarantineMessageEntity> arg1) {
    final String _sql = "SELECT * FROM contact_request_quarantine_messages WHERE txId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (txId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, txId);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ContactRequestQuarantineMessageEntity>() {
      @Override
      @Nullable
      public ContactRequestQuarantineMessageEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPeerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "peerAddress");
          final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationId");
          final int _cursorIndexOfSenderAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "senderAddress");
          final int _cursorIndexOfTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "txId");
          final int _cursorIndexOfPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "payload");
          final int _cursorIndexOfPayloadType = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadType");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfQuarantinedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "quarantinedAtMillis");
          final ContactRequestQuarantineMessageEntity _result;
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpPeerAddress;
            if (_cursor.isNull(_cursorIndexOfPeerAddress)) {
              _tmpPeerAddress = null;
            } else {
              _tmpPeerAddress = _cursor.getString(_cursorIndexOfPeerAddress);
            }
            final String _tmpConversationId;
            if (_cursor.isNull(_cursorIndexOfConversationId)) {
              _tmpConversationId = null;
            } else {
              _tmpConversationId = _cursor.getString(_cursorIndexOfConversationId);
            }
            final String _tmpSenderAddress;
            if (_cursor.isNull(_cursorIndexOfSenderAddress)) {
              _tmpSenderAddress = null;
            } else {
              _tmpSenderAddress = _cursor.getString(_cursorIndexOfSenderAddress);
            }
            final String _tmpTxId;
            if (_cursor.isNull(_cursorIndexOfTxId)) {
              _tmpTxId = null;
            } else {
              _tmpTxId = _cursor.getString(_cursorIndexOfTxId);
            }
            final String _tmpPayload;
            if (_cursor.isNull(_cursorIndexOfPayload)) {
              _tmpPayload = null;
            } else {
              _tmpPayload = _cursor.getString(_cursorIndexOfPayload);
            }
            final String _tmpPayloadType;
            if (_cursor.isNull(_cursorIndexOfPayloadType)) {
              _tmpPayloadType = null;
            } else {
              _tmpPayloadType = _cursor.getString(_cursorIndexOfPayloadType);
            }
            final String _tmpDirection;
            if (_cursor.isNull(_cursorIndexOfDirection)) {
              _tmpDirection = null;
            } else {
              _tmpDirection = _cursor.getString(_cursorIndexOfDirection);
            }
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final long _tmpQuarantinedAtMillis;
            _tmpQuarantinedAtMillis = _cursor.getLong(_cursorIndexOfQuarantinedAtMillis);
            _result = new ContactRequestQuarantineMessageEntity(_tmpId,_tmpPeerAddress,_tmpConversationId,_tmpSenderAddress,_tmpTxId,_tmpPayload,_tmpPayloadType,_tmpDirection,_tmpCreatedAtMillis,_tmpQuarantinedAtMillis);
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
