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
import java.lang.Boolean;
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
public final class ContactInviteLiveRegistryDao_Impl implements ContactInviteLiveRegistryDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ContactInviteLiveRegistryEntity> __insertionAdapterOfContactInviteLiveRegistryEntity;

  private final SharedSQLiteStatement __preparedStmtOfExtendActive;

  private final SharedSQLiteStatement __preparedStmtOfCompleteIfActive;

  private final SharedSQLiteStatement __preparedStmtOfConsumeCompleted;

  private final SharedSQLiteStatement __preparedStmtOfExpireUnfinished;

  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  public ContactInviteLiveRegistryDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfContactInviteLiveRegistryEntity = new EntityInsertionAdapter<ContactInviteLiveRegistryEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR IGNORE INTO `contact_invite_live_registry` (`inviteId`,`walletAddress`,`expiresAtMillis`,`state`,`registeredAtMillis`,`peerAddress`,`conversationId`,`completedAtMillis`,`consumedAtMillis`,`updatedAtMillis`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ContactInviteLiveRegistryEntity entity) {
        if (entity.getInviteId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getInviteId());
        }
        if (entity.getWalletAddress() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getWalletAddress());
        }
        statement.bindLong(3, entity.getExpiresAtMillis());
        if (entity.getState() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getState());
        }
        statement.bindLong(5, entity.getRegisteredAtMillis());
        if (entity.getPeerAddress() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getPeerAddress());
        }
        if (entity.getConversationId() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getConversationId());
        }
        if (entity.getCompletedAtMillis() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.getCompletedAtMillis());
        }
        if (entity.getConsumedAtMillis() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getConsumedAtMillis());
        }
        statement.bindLong(10, entity.getUpdatedAtMillis());
      }
    };
    this.__preparedStmtOfExtendActive = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "\n"
                + "        UPDATE contact_invite_live_registry\n"
                + "        SET expiresAtMillis = ?, updatedAtMillis = ?\n"
                + "        WHERE inviteId = ?\n"
                + "          AND walletAddress = ?\n"
                + "          AND state = 'active'\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfCompleteIfActive = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "\n"
                + "        UPDATE contact_invite_live_registry\n"
                + "        SET\n"
                + "            state = 'completed',\n"
                + "            peerAddress = ?,\n"
                + "            conversationId = ?,\n"
                + "            completedAtMillis = ?,\n"
                + "            updatedAtMillis = ?\n"
                + "        WHERE inviteId = ?\n"
                + "          AND walletAddress = ?\n"
                + "          AND state = 'active'\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfConsumeCompleted = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "\n"
                + "        UPDATE contact_invite_live_registry\n"
                + "        SET state = 'consumed', consumedAtMillis = COALESCE(consumedAtMillis, ?), updatedAtMillis = ?\n"
                + "        WHERE inviteId = ?\n"
                + "          AND walletAddress = ?\n"
                + "          AND state = 'completed'\n"
                + "          AND completedAtMillis IS NOT NULL\n"
                + "          AND completedAtMillis > ?\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfExpireUnfinished = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "\n"
                + "        UPDATE contact_invite_live_registry\n"
                + "        SET state = 'expired', updatedAtMillis = ?\n"
                + "        WHERE (state = 'active' AND expiresAtMillis <= ?)\n"
                + "           OR (state = 'completed' AND (completedAtMillis IS NULL OR completedAtMillis <= ?))\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM contact_invite_live_registry";
        return _query;
      }
    };
  }

  @Override
  public Object insert(final ContactInviteLiveRegistryEntity entry,
      final Continuation<? super Long> arg1) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          final Long _result = __insertionAdapterOfContactInviteLiveRegistryEntity.insertAndReturnId(entry);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, arg1);
  }

  @Override
  public Object extendActive(final String inviteId, final String walletAddress,
      final long expiresAtMillis, final long updatedAtMillis,
      final Continuation<? super Integer> arg4) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfExtendActive.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, expiresAtMillis);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, updatedAtMillis);
        _argIndex = 3;
        if (inviteId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, inviteId);
        }
        _argIndex = 4;
        if (walletAddress == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, walletAddress);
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
          __preparedStmtOfExtendActive.release(_stmt);
        }
      }
    }, arg4);
  }

  @Override
  public Object completeIfActive(final String inviteId, final String walletAddress,
      final String peerAddress, final String conversationId, final long completedAtMillis,
      final Continuation<? super Integer> arg5) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfCompleteIfActive.acquire();
        int _argIndex = 1;
        if (peerAddress == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, peerAddress);
        }
        _argIndex = 2;
        if (conversationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, conversationId);
        }
        _argIndex = 3;
        _stmt.bindLong(_argIndex, completedAtMillis);
        _argIndex = 4;
        _stmt.bindLong(_argIndex, completedAtMillis);
        _argIndex = 5;
        if (inviteId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, inviteId);
        }
        _argIndex = 6;
        if (walletAddress == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, walletAddress);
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
          __preparedStmtOfCompleteIfActive.release(_stmt);
        }
      }
    }, arg5);
  }

  @Override
  public Object consumeCompleted(final String inviteId, final String walletAddress,
      final long nowMillis, final long oldestCompletionMillis,
      final Continuation<? super Integer> arg4) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfConsumeCompleted.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, nowMillis);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, nowMillis);
        _argIndex = 3;
        if (inviteId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, inviteId);
        }
        _argIndex = 4;
        if (walletAddress == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, walletAddress);
        }
        _argIndex = 5;
        _stmt.bindLong(_argIndex, oldestCompletionMillis);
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
          __preparedStmtOfConsumeCompleted.release(_stmt);
        }
      }
    }, arg4);
  }

  @Override
  public Object expireUnfinished(final long nowMillis, final long oldestCompletionMillis,
      final Continuation<? super Integer> arg2) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfExpireUnfinished.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, nowMillis);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, nowMillis);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, oldestCompletionMillis);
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
          __preparedStmtOfExpireUnfinished.release(_stmt);
        }
      }
    }, arg2);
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
  public Object get(final String inviteId,
      final Continuation<? super ContactInviteLiveRegistryEntity> arg1) {
    final String _sql = "\n"
            + "        SELECT * FROM contact_invite_live_registry\n"
            + "        WHERE inviteId = ?\n"
            + "        LIMIT 1\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (inviteId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, inviteId);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ContactInviteLiveRegistryEntity>() {
      @Override
      @Nullable
      public ContactInviteLiveRegistryEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfInviteId = CursorUtil.getColumnIndexOrThrow(_cursor, "inviteId");
          final int _cursorIndexOfWalletAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "walletAddress");
          final int _cursorIndexOfExpiresAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "expiresAtMillis");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfRegisteredAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "registeredAtMillis");
          final int _cursorIndexOfPeerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "peerAddress");
          final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationId");
          final int _cursorIndexOfCompletedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "completedAtMillis");
          final int _cursorIndexOfConsumedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "consumedAtMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final ContactInviteLiveRegistryEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpInviteId;
            if (_cursor.isNull(_cursorIndexOfInviteId)) {
              _tmpInviteId = null;
            } else {
              _tmpInviteId = _cursor.getString(_cursorIndexOfInviteId);
            }
            final String _tmpWalletAddress;
            if (_cursor.isNull(_cursorIndexOfWalletAddress)) {
              _tmpWalletAddress = null;
            } else {
              _tmpWalletAddress = _cursor.getString(_cursorIndexOfWalletAddress);
            }
            final long _tmpExpiresAtMillis;
            _tmpExpiresAtMillis = _cursor.getLong(_cursorIndexOfExpiresAtMillis);
            final String _tmpState;
            if (_cursor.isNull(_cursorIndexOfState)) {
              _tmpState = null;
            } else {
              _tmpState = _cursor.getString(_cursorIndexOfState);
            }
            final long _tmpRegisteredAtMillis;
            _tmpRegisteredAtMillis = _cursor.getLong(_cursorIndexOfRegisteredAtMillis);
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
            final Long _tmpCompletedAtMillis;
            if (_cursor.isNull(_cursorIndexOfCompletedAtMillis)) {
              _tmpCompletedAtMillis = null;
            } else {
              _tmpCompletedAtMillis = _cursor.getLong(_cursorIndexOfCompletedAtMillis);
            }
            final Long _tmpConsumedAtMillis;
            if (_cursor.isNull(_cursorIndexOfConsumedAtMillis)) {
              _tmpConsumedAtMillis = null;
            } else {
              _tmpConsumedAtMillis = _cursor.getLong(_cursorIndexOfConsumedAtMillis);
            }
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            _result = new ContactInviteLiveRegistryEntity(_tmpInviteId,_tmpWalletAddress,_tmpExpiresAtMillis,_tmpState,_tmpRegisteredAtMillis,_tmpPeerAddress,_tmpConversationId,_tmpCompletedAtMillis,_tmpConsumedAtMillis,_tmpUpdatedAtMillis);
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
  public Object isActive(final String inviteId, final String walletAddress, final long nowMillis,
      final Continuation<? super Boolean> arg3) {
    final String _sql = "\n"
            + "        SELECT EXISTS(\n"
            + "            SELECT 1 FROM contact_invite_live_registry\n"
            + "            WHERE inviteId = ?\n"
            + "              AND walletAddress = ?\n"
            + "              AND state = 'active'\n"
            + "              AND expiresAtMillis > ?\n"
            + "            LIMIT 1\n"
            + "        )\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (inviteId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, inviteId);
    }
    _argIndex = 2;
    if (walletAddress == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, walletAddress);
    }
    _argIndex = 3;
    _statement.bindLong(_argIndex, nowMillis);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Boolean>() {
      @Override
      @NonNull
      public Boolean call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Boolean _result;
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp == null ? null : _tmp != 0;
          } else {
            _result = null;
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
  public Flow<List<ContactInviteLiveRegistryEntity>> observeCompleted(final String walletAddress) {
    final String _sql = "\n"
            + "        SELECT * FROM contact_invite_live_registry\n"
            + "        WHERE walletAddress = ? AND state = 'completed'\n"
            + "        ORDER BY completedAtMillis ASC, inviteId ASC\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (walletAddress == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, walletAddress);
    }
    return CoroutinesRoom.createFlow(__db, false, new String[] {"contact_invite_live_registry"}, new Callable<List<ContactInviteLiveRegistryEntity>>() {
      @Override
      @NonNull
      public List<ContactInviteLiveRegistryEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfInviteId = CursorUtil.getColumnIndexOrThrow(_cursor, "inviteId");
          final int _cursorIndexOfWalletAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "walletAddress");
          final int _cursorIndexOfExpiresAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "expiresAtMillis");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfRegisteredAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "registeredAtMillis");
          final int _cursorIndexOfPeerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "peerAddress");
          final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationId");
          final int _cursorIndexOfCompletedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "completedAtMillis");
          final int _cursorIndexOfConsumedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "consumedAtMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final List<ContactInviteLiveRegistryEntity> _result = new ArrayList<ContactInviteLiveRegistryEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ContactInviteLiveRegistryEntity _item;
            final String _tmpInviteId;
            if (_cursor.isNull(_cursorIndexOfInviteId)) {
              _tmpInviteId = null;
            } else {
              _tmpInviteId = _cursor.getString(_cursorIndexOfInviteId);
            }
            final String _tmpWalletAddress;
            if (_cursor.isNull(_cursorIndexOfWalletAddress)) {
              _tmpWalletAddress = null;
            } else {
              _tmpWalletAddress = _cursor.getString(_cursorIndexOfWalletAddress);
            }
            final long _tmpExpiresAtMillis;
            _tmpExpiresAtMillis = _cursor.getLong(_cursorIndexOfExpiresAtMillis);
            final String _tmpState;
            if (_cursor.isNull(_cursorIndexOfState)) {
              _tmpState = null;
            } else {
              _tmpState = _cursor.getString(_cursorIndexOfState);
            }
            final long _tmpRegisteredAtMillis;
            _tmpRegisteredAtMillis = _cursor.getLong(_cursorIndexOfRegisteredAtMillis);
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
            final Long _tmpCompletedAtMillis;
            if (_cursor.isNull(_cursorIndexOfCompletedAtMillis)) {
              _tmpCompletedAtMillis = null;
            } else {
              _tmpCompletedAtMillis = _cursor.getLong(_cursorIndexOfCompletedAtMillis);
            }
            final Long _tmpConsumedAtMillis;
            if (_cursor.isNull(_cursorIndexOfConsumedAtMillis)) {
              _tmpConsumedAtMillis = null;
            } else {
              _tmpConsumedAtMillis = _cursor.getLong(_cursorIndexOfConsumedAtMillis);
            }
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            _item = new ContactInviteLiveRegistryEntity(_tmpInviteId,_tmpWalletAddress,_tmpExpiresAtMillis,_tmpState,_tmpRegisteredAtMillis,_tmpPeerAddress,_tmpConversationId,_tmpCompletedAtMillis,_tmpConsumedAtMillis,_tmpUpdatedAtMillis);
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

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
