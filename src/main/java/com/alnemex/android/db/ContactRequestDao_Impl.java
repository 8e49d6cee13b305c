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
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.annotation.processing.Generated;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@Generated("androidx.room.RoomProcessor")
@SuppressWarnings({"unchecked", "deprecation", "removal"})
public final class ContactRequestDao_Impl implements ContactRequestDao {
  private final RoomDatabase __db;

  private final EntityUpsertionAdapter<ContactRequestEntity> __upsertionAdapterOfContactRequestEntity;

  private final SharedSQLiteStatement __preparedStmtOfBackfillInviteV2Provenance;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  private final SharedSQLiteStatement __preparedStmtOfExpirePendingBefore;

  private final SharedSQLiteStatement __preparedStmtOfDeleteTerminalBefore;

  private final SharedSQLiteStatement __preparedStmtOfDeleteStalePendingBefore;

  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  public ContactRequestDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__preparedStmtOfBackfillInviteV2Provenance = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "\n"
                + "        UPDATE contact_requests\n"
                + "        SET protocolPurpose = CASE\n"
                + "                WHEN protocolPurpose IS NULL OR trim(protocolPurpose) = '' THEN ?\n"
                + "                ELSE protocolPurpose\n"
                + "            END,\n"
                + "            inviteId = CASE\n"
                + "                WHEN inviteId IS NULL OR trim(inviteId) = '' THEN ?\n"
                + "                ELSE inviteId\n"
                + "            END,\n"
                + "            inviteMode = CASE\n"
                + "                WHEN inviteMode IS NULL OR trim(inviteMode) = '' THEN ?\n"
                + "                ELSE inviteMode\n"
                + "            END\n"
                + "        WHERE requestKey = ?\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM contact_requests WHERE requestKey = ?";
        return _query;
      }
    };
    this.__preparedStmtOfExpirePendingBefore = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "\n"
                + "        UPDATE contact_requests\n"
                + "        SET status = 'expired',\n"
                + "            updatedAtMillis = ?,\n"
                + "            isProvisional = 0,\n"
                + "            verificationDeadlineMillis = NULL\n"
                + "        WHERE status = 'pending'\n"
                + "          AND requestBlockTimeMillis <= ?\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteTerminalBefore = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "\n"
                + "        DELETE FROM contact_requests\n"
                + "        WHERE status IN ('rejected', 'retracted', 'expired')\n"
                + "          AND updatedAtMillis <= ?\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteStalePendingBefore = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM contact_requests WHERE status = 'pending' AND requestBlockTimeMillis <= ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM contact_requests";
        return _query;
      }
    };
    this.__upsertionAdapterOfContactRequestEntity = new EntityUpsertionAdapter<ContactRequestEntity>(new EntityInsertionAdapter<ContactRequestEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT INTO `contact_requests` (`requestKey`,`peerAddress`,`requesterAddress`,`targetAddress`,`knsDomain`,`displayName`,`bio`,`direction`,`status`,`requestTxId`,`requestBlockTimeMillis`,`responseTxId`,`responseBlockTimeMillis`,`updatedAtMillis`,`isProvisional`,`verificationDeadlineMillis`,`protocolPurpose`,`inviteId`,`inviteMode`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ContactRequestEntity entity) {
        statement.bindString(1, entity.getRequestKey());
        statement.bindString(2, entity.getPeerAddress());
        statement.bindString(3, entity.getRequesterAddress());
        statement.bindString(4, entity.getTargetAddress());
        if (entity.getKnsDomain() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getKnsDomain());
        }
        statement.bindString(6, entity.getDisplayName());
        if (entity.getBio() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getBio());
        }
        statement.bindString(8, entity.getDirection());
        statement.bindString(9, entity.getStatus());
        if (entity.getRequestTxId() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getRequestTxId());
        }
        statement.bindLong(11, entity.getRequestBlockTimeMillis());
        if (entity.getResponseTxId() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getResponseTxId());
        }
        if (entity.getResponseBlockTimeMillis() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, entity.getResponseBlockTimeMillis());
        }
        statement.bindLong(14, entity.getUpdatedAtMillis());
        final int _tmp = entity.isProvisional() ? 1 : 0;
        statement.bindLong(15, _tmp);
        if (entity.getVerificationDeadlineMillis() == null) {
          statement.bindNull(16);
        } else {
          statement.bindLong(16, entity.getVerificationDeadlineMillis());
        }
        if (entity.getProtocolPurpose() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getProtocolPurpose());
        }
        if (entity.getInviteId() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getInviteId());
        }
        if (entity.getInviteMode() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.getInviteMode());
        }
      }
    }, new EntityDeletionOrUpdateAdapter<ContactRequestEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "UPDATE `contact_requests` SET `requestKey` = ?,`peerAddress` = ?,`requesterAddress` = ?,`targetAddress` = ?,`knsDomain` = ?,`displayName` = ?,`bio` = ?,`direction` = ?,`status` = ?,`requestTxId` = ?,`requestBlockTimeMillis` = ?,`responseTxId` = ?,`responseBlockTimeMillis` = ?,`updatedAtMillis` = ?,`isProvisional` = ?,`verificationDeadlineMillis` = ?,`protocolPurpose` = ?,`inviteId` = ?,`inviteMode` = ? WHERE `requestKey` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ContactRequestEntity entity) {
        statement.bindString(1, entity.getRequestKey());
        statement.bindString(2, entity.getPeerAddress());
        statement.bindString(3, entity.getRequesterAddress());
        statement.bindString(4, entity.getTargetAddress());
        if (entity.getKnsDomain() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getKnsDomain());
        }
        statement.bindString(6, entity.getDisplayName());
        if (entity.getBio() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getBio());
        }
        statement.bindString(8, entity.getDirection());
        statement.bindString(9, entity.getStatus());
        if (entity.getRequestTxId() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getRequestTxId());
        }
        statement.bindLong(11, entity.getRequestBlockTimeMillis());
        if (entity.getResponseTxId() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getResponseTxId());
        }
        if (entity.getResponseBlockTimeMillis() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, entity.getResponseBlockTimeMillis());
        }
        statement.bindLong(14, entity.getUpdatedAtMillis());
        final int _tmp = entity.isProvisional() ? 1 : 0;
        statement.bindLong(15, _tmp);
        if (entity.getVerificationDeadlineMillis() == null) {
          statement.bindNull(16);
        } else {
          statement.bindLong(16, entity.getVerificationDeadlineMillis());
        }
        if (entity.getProtocolPurpose() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getProtocolPurpose());
        }
        if (entity.getInviteId() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getInviteId());
        }
        if (entity.getInviteMode() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.getInviteMode());
        }
        statement.bindString(20, entity.getRequestKey());
      }
    });
  }

  @Override
  public Object backfillInviteV2Provenance(final String requestKey, final String protocolPurpose,
      final String inviteId, final String inviteMode, final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfBackfillInviteV2Provenance.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, protocolPurpose);
        _argIndex = 2;
        if (inviteId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, inviteId);
        }
        _argIndex = 3;
        if (inviteMode == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, inviteMode);
        }
        _argIndex = 4;
        _stmt.bindString(_argIndex, requestKey);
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
          __preparedStmtOfBackfillInviteV2Provenance.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object delete(final String requestKey, final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, requestKey);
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
    }, $completion);
  }

  @Override
  public Object expirePendingBefore(final long oldestAllowedMillis, final long updatedAtMillis,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfExpirePendingBefore.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, updatedAtMillis);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, oldestAllowedMillis);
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
          __preparedStmtOfExpirePendingBefore.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteTerminalBefore(final long oldestAllowedMillis,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteTerminalBefore.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, oldestAllowedMillis);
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
          __preparedStmtOfDeleteTerminalBefore.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteStalePendingBefore(final long oldestAllowedMillis,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteStalePendingBefore.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, oldestAllowedMillis);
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
          __preparedStmtOfDeleteStalePendingBefore.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object clearAll(final Continuation<? super Integer> $completion) {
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
    }, $completion);
  }

  @Override
  public Object upsert(final ContactRequestEntity request,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __upsertionAdapterOfContactRequestEntity.upsert(request);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<ContactRequestEntity>> observeRequests() {
    final String _sql = "SELECT * FROM contact_requests ORDER BY updatedAtMillis DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"contact_requests"}, new Callable<List<ContactRequestEntity>>() {
      @Override
      @NonNull
      public List<ContactRequestEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfRequestKey = CursorUtil.getColumnIndexOrThrow(_cursor, "requestKey");
          final int _cursorIndexOfPeerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "peerAddress");
          final int _cursorIndexOfRequesterAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "requesterAddress");
          final int _cursorIndexOfTargetAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "targetAddress");
          final int _cursorIndexOfKnsDomain = CursorUtil.getColumnIndexOrThrow(_cursor, "knsDomain");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
          final int _cursorIndexOfBio = CursorUtil.getColumnIndexOrThrow(_cursor, "bio");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfRequestTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "requestTxId");
          final int _cursorIndexOfRequestBlockTimeMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "requestBlockTimeMillis");
          final int _cursorIndexOfResponseTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "responseTxId");
          final int _cursorIndexOfResponseBlockTimeMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "responseBlockTimeMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final int _cursorIndexOfIsProvisional = CursorUtil.getColumnIndexOrThrow(_cursor, "isProvisional");
          final int _cursorIndexOfVerificationDeadlineMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "verificationDeadlineMillis");
          final int _cursorIndexOfProtocolPurpose = CursorUtil.getColumnIndexOrThrow(_cursor, "protocolPurpose");
          final int _cursorIndexOfInviteId = CursorUtil.getColumnIndexOrThrow(_cursor, "inviteId");
          final int _cursorIndexOfInviteMode = CursorUtil.getColumnIndexOrThrow(_cursor, "inviteMode");
          final List<ContactRequestEntity> _result = new ArrayList<ContactRequestEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ContactRequestEntity _item;
            final String _tmpRequestKey;
            _tmpRequestKey = _cursor.getString(_cursorIndexOfRequestKey);
            final String _tmpPeerAddress;
            _tmpPeerAddress = _cursor.getString(_cursorIndexOfPeerAddress);
            final String _tmpRequesterAddress;
            _tmpRequesterAddress = _cursor.getString(_cursorIndexOfRequesterAddress);
            final String _tmpTargetAddress;
            _tmpTargetAddress = _cursor.getString(_cursorIndexOfTargetAddress);
            final String _tmpKnsDomain;
            if (_cursor.isNull(_cursorIndexOfKnsDomain)) {
              _tmpKnsDomain = null;
            } else {
              _tmpKnsDomain = _cursor.getString(_cursorIndexOfKnsDomain);
            }
            final String _tmpDisplayName;
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            final String _tmpBio;
            if (_cursor.isNull(_cursorIndexOfBio)) {
              _tmpBio = null;
            } else {
              _tmpBio = _cursor.getString(_cursorIndexOfBio);
            }
            final String _tmpDirection;
            _tmpDirection = _cursor.getString(_cursorIndexOfDirection);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpRequestTxId;
            if (_cursor.isNull(_cursorIndexOfRequestTxId)) {
              _tmpRequestTxId = null;
            } else {
              _tmpRequestTxId = _cursor.getString(_cursorIndexOfRequestTxId);
            }
            final long _tmpRequestBlockTimeMillis;
            _tmpRequestBlockTimeMillis = _cursor.getLong(_cursorIndexOfRequestBlockTimeMillis);
            final String _tmpResponseTxId;
            if (_cursor.isNull(_cursorIndexOfResponseTxId)) {
              _tmpResponseTxId = null;
            } else {
              _tmpResponseTxId = _cursor.getString(_cursorIndexOfResponseTxId);
            }
            final Long _tmpResponseBlockTimeMillis;
            if (_cursor.isNull(_cursorIndexOfResponseBlockTimeMillis)) {
              _tmpResponseBlockTimeMillis = null;
            } else {
              _tmpResponseBlockTimeMillis = _cursor.getLong(_cursorIndexOfResponseBlockTimeMillis);
            }
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            final boolean _tmpIsProvisional;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsProvisional);
            _tmpIsProvisional = _tmp != 0;
            final Long _tmpVerificationDeadlineMillis;
            if (_cursor.isNull(_cursorIndexOfVerificationDeadlineMillis)) {
              _tmpVerificationDeadlineMillis = null;
            } else {
              _tmpVerificationDeadlineMillis = _cursor.getLong(_cursorIndexOfVerificationDeadlineMillis);
            }
            final String _tmpProtocolPurpose;
            if (_cursor.isNull(_cursorIndexOfProtocolPurpose)) {
              _tmpProtocolPurpose = null;
            } else {
              _tmpProtocolPurpose = _cursor.getString(_cursorIndexOfProtocolPurpose);
            }
            final String _tmpInviteId;
            if (_cursor.isNull(_cursorIndexOfInviteId)) {
              _tmpInviteId = null;
            } else {
              _tmpInviteId = _cursor.getString(_cursorIndexOfInviteId);
            }
            final String _tmpInviteMode;
            if (_cursor.isNull(_cursorIndexOfInviteMode)) {
              _tmpInviteMode = null;
            } else {
              _tmpInviteMode = _cursor.getString(_cursorIndexOfInviteMode);
            }
            _item = new ContactRequestEntity(_tmpRequestKey,_tmpPeerAddress,_tmpRequesterAddress,_tmpTargetAddress,_tmpKnsDomain,_tmpDisplayName,_tmpBio,_tmpDirection,_tmpStatus,_tmpRequestTxId,_tmpRequestBlockTimeMillis,_tmpResponseTxId,_tmpResponseBlockTimeMillis,_tmpUpdatedAtMillis,_tmpIsProvisional,_tmpVerificationDeadlineMillis,_tmpProtocolPurpose,_tmpInviteId,_tmpInviteMode);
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
  public Flow<List<ContactRequestEntity>> observeByDirection(final String direction) {
    final String _sql = "SELECT * FROM contact_requests WHERE direction = ? ORDER BY updatedAtMillis DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, direction);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"contact_requests"}, new Callable<List<ContactRequestEntity>>() {
      @Override
      @NonNull
      public List<ContactRequestEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfRequestKey = CursorUtil.getColumnIndexOrThrow(_cursor, "requestKey");
          final int _cursorIndexOfPeerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "peerAddress");
          final int _cursorIndexOfRequesterAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "requesterAddress");
          final int _cursorIndexOfTargetAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "targetAddress");
          final int _cursorIndexOfKnsDomain = CursorUtil.getColumnIndexOrThrow(_cursor, "knsDomain");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
          final int _cursorIndexOfBio = CursorUtil.getColumnIndexOrThrow(_cursor, "bio");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfRequestTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "requestTxId");
          final int _cursorIndexOfRequestBlockTimeMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "requestBlockTimeMillis");
          final int _cursorIndexOfResponseTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "responseTxId");
          final int _cursorIndexOfResponseBlockTimeMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "responseBlockTimeMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final int _cursorIndexOfIsProvisional = CursorUtil.getColumnIndexOrThrow(_cursor, "isProvisional");
          final int _cursorIndexOfVerificationDeadlineMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "verificationDeadlineMillis");
          final int _cursorIndexOfProtocolPurpose = CursorUtil.getColumnIndexOrThrow(_cursor, "protocolPurpose");
          final int _cursorIndexOfInviteId = CursorUtil.getColumnIndexOrThrow(_cursor, "inviteId");
          final int _cursorIndexOfInviteMode = CursorUtil.getColumnIndexOrThrow(_cursor, "inviteMode");
          final List<ContactRequestEntity> _result = new ArrayList<ContactRequestEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ContactRequestEntity _item;
            final String _tmpRequestKey;
            _tmpRequestKey = _cursor.getString(_cursorIndexOfRequestKey);
            final String _tmpPeerAddress;
            _tmpPeerAddress = _cursor.getString(_cursorIndexOfPeerAddress);
            final String _tmpRequesterAddress;
            _tmpRequesterAddress = _cursor.getString(_cursorIndexOfRequesterAddress);
            final String _tmpTargetAddress;
            _tmpTargetAddress = _cursor.getString(_cursorIndexOfTargetAddress);
            final String _tmpKnsDomain;
            if (_cursor.isNull(_cursorIndexOfKnsDomain)) {
              _tmpKnsDomain = null;
            } else {
              _tmpKnsDomain = _cursor.getString(_cursorIndexOfKnsDomain);
            }
            final String _tmpDisplayName;
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            final String _tmpBio;
            if (_cursor.isNull(_cursorIndexOfBio)) {
              _tmpBio = null;
            } else {
              _tmpBio = _cursor.getString(_cursorIndexOfBio);
            }
            final String _tmpDirection;
            _tmpDirection = _cursor.getString(_cursorIndexOfDirection);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpRequestTxId;
            if (_cursor.isNull(_cursorIndexOfRequestTxId)) {
              _tmpRequestTxId = null;
            } else {
              _tmpRequestTxId = _cursor.getString(_cursorIndexOfRequestTxId);
            }
            final long _tmpRequestBlockTimeMillis;
            _tmpRequestBlockTimeMillis = _cursor.getLong(_cursorIndexOfRequestBlockTimeMillis);
            final String _tmpResponseTxId;
            if (_cursor.isNull(_cursorIndexOfResponseTxId)) {
              _tmpResponseTxId = null;
            } else {
              _tmpResponseTxId = _cursor.getString(_cursorIndexOfResponseTxId);
            }
            final Long _tmpResponseBlockTimeMillis;
            if (_cursor.isNull(_cursorIndexOfResponseBlockTimeMillis)) {
              _tmpResponseBlockTimeMillis = null;
            } else {
              _tmpResponseBlockTimeMillis = _cursor.getLong(_cursorIndexOfResponseBlockTimeMillis);
            }
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            final boolean _tmpIsProvisional;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsProvisional);
            _tmpIsProvisional = _tmp != 0;
            final Long _tmpVerificationDeadlineMillis;
            if (_cursor.isNull(_cursorIndexOfVerificationDeadlineMillis)) {
              _tmpVerificationDeadlineMillis = null;
            } else {
              _tmpVerificationDeadlineMillis = _cursor.getLong(_cursorIndexOfVerificationDeadlineMillis);
            }
            final String _tmpProtocolPurpose;
            if (_cursor.isNull(_cursorIndexOfProtocolPurpose)) {
              _tmpProtocolPurpose = null;
            } else {
              _tmpProtocolPurpose = _cursor.getString(_cursorIndexOfProtocolPurpose);
            }
            final String _tmpInviteId;
            if (_cursor.isNull(_cursorIndexOfInviteId)) {
              _tmpInviteId = null;
            } else {
              _tmpInviteId = _cursor.getString(_cursorIndexOfInviteId);
            }
            final String _tmpInviteMode;
            if (_cursor.isNull(_cursorIndexOfInviteMode)) {
              _tmpInviteMode = null;
            } else {
              _tmpInviteMode = _cursor.getString(_cursorIndexOfInviteMode);
            }
            _item = new ContactRequestEntity(_tmpRequestKey,_tmpPeerAddress,_tmpRequesterAddress,_tmpTargetAddress,_tmpKnsDomain,_tmpDisplayName,_tmpBio,_tmpDirection,_tmpStatus,_tmpRequestTxId,_tmpRequestBlockTimeMillis,_tmpResponseTxId,_tmpResponseBlockTimeMillis,_tmpUpdatedAtMillis,_tmpIsProvisional,_tmpVerificationDeadlineMillis,_tmpProtocolPurpose,_tmpInviteId,_tmpInviteMode);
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
  public Object listRequests(final Continuation<? super List<ContactRequestEntity>> $completion) {
    final String _sql = "SELECT * FROM contact_requests ORDER BY updatedAtMillis DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ContactRequestEntity>>() {
      @Override
      @NonNull
      public List<ContactRequestEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfRequestKey = CursorUtil.getColumnIndexOrThrow(_cursor, "requestKey");
          final int _cursorIndexOfPeerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "peerAddress");
          final int _cursorIndexOfRequesterAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "requesterAddress");
          final int _cursorIndexOfTargetAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "targetAddress");
          final int _cursorIndexOfKnsDomain = CursorUtil.getColumnIndexOrThrow(_cursor, "knsDomain");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
          final int _cursorIndexOfBio = CursorUtil.getColumnIndexOrThrow(_cursor, "bio");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfRequestTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "requestTxId");
          final int _cursorIndexOfRequestBlockTimeMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "requestBlockTimeMillis");
          final int _cursorIndexOfResponseTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "responseTxId");
          final int _cursorIndexOfResponseBlockTimeMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "responseBlockTimeMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final int _cursorIndexOfIsProvisional = CursorUtil.getColumnIndexOrThrow(_cursor, "isProvisional");
          final int _cursorIndexOfVerificationDeadlineMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "verificationDeadlineMillis");
          final int _cursorIndexOfProtocolPurpose = CursorUtil.getColumnIndexOrThrow(_cursor, "protocolPurpose");
          final int _cursorIndexOfInviteId = CursorUtil.getColumnIndexOrThrow(_cursor, "inviteId");
          final int _cursorIndexOfInviteMode = CursorUtil.getColumnIndexOrThrow(_cursor, "inviteMode");
          final List<ContactRequestEntity> _result = new ArrayList<ContactRequestEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ContactRequestEntity _item;
            final String _tmpRequestKey;
            _tmpRequestKey = _cursor.getString(_cursorIndexOfRequestKey);
            final String _tmpPeerAddress;
            _tmpPeerAddress = _cursor.getString(_cursorIndexOfPeerAddress);
            final String _tmpRequesterAddress;
            _tmpRequesterAddress = _cursor.getString(_cursorIndexOfRequesterAddress);
            final String _tmpTargetAddress;
            _tmpTargetAddress = _cursor.getString(_cursorIndexOfTargetAddress);
            final String _tmpKnsDomain;
            if (_cursor.isNull(_cursorIndexOfKnsDomain)) {
              _tmpKnsDomain = null;
            } else {
              _tmpKnsDomain = _cursor.getString(_cursorIndexOfKnsDomain);
            }
            final String _tmpDisplayName;
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            final String _tmpBio;
            if (_cursor.isNull(_cursorIndexOfBio)) {
              _tmpBio = null;
            } else {
              _tmpBio = _cursor.getString(_cursorIndexOfBio);
            }
            final String _tmpDirection;
            _tmpDirection = _cursor.getString(_cursorIndexOfDirection);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpRequestTxId;
            if (_cursor.isNull(_cursorIndexOfRequestTxId)) {
              _tmpRequestTxId = null;
            } else {
              _tmpRequestTxId = _cursor.getString(_cursorIndexOfRequestTxId);
            }
            final long _tmpRequestBlockTimeMillis;
            _tmpRequestBlockTimeMillis = _cursor.getLong(_cursorIndexOfRequestBlockTimeMillis);
            final String _tmpResponseTxId;
            if (_cursor.isNull(_cursorIndexOfResponseTxId)) {
              _tmpResponseTxId = null;
            } else {
              _tmpResponseTxId = _cursor.getString(_cursorIndexOfResponseTxId);
            }
            final Long _tmpResponseBlockTimeMillis;
            if (_cursor.isNull(_cursorIndexOfResponseBlockTimeMillis)) {
              _tmpResponseBlockTimeMillis = null;
            } else {
              _tmpResponseBlockTimeMillis = _cursor.getLong(_cursorIndexOfResponseBlockTimeMillis);
            }
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            final boolean _tmpIsProvisional;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsProvisional);
            _tmpIsProvisional = _tmp != 0;
            final Long _tmpVerificationDeadlineMillis;
            if (_cursor.isNull(_cursorIndexOfVerificationDeadlineMillis)) {
              _tmpVerificationDeadlineMillis = null;
            } else {
              _tmpVerificationDeadlineMillis = _cursor.getLong(_cursorIndexOfVerificationDeadlineMillis);
            }
            final String _tmpProtocolPurpose;
            if (_cursor.isNull(_cursorIndexOfProtocolPurpose)) {
              _tmpProtocolPurpose = null;
            } else {
              _tmpProtocolPurpose = _cursor.getString(_cursorIndexOfProtocolPurpose);
            }
            final String _tmpInviteId;
            if (_cursor.isNull(_cursorIndexOfInviteId)) {
              _tmpInviteId = null;
            } else {
              _tmpInviteId = _cursor.getString(_cursorIndexOfInviteId);
            }
            final String _tmpInviteMode;
            if (_cursor.isNull(_cursorIndexOfInviteMode)) {
              _tmpInviteMode = null;
            } else {
              _tmpInviteMode = _cursor.getString(_cursorIndexOfInviteMode);
            }
            _item = new ContactRequestEntity(_tmpRequestKey,_tmpPeerAddress,_tmpRequesterAddress,_tmpTargetAddress,_tmpKnsDomain,_tmpDisplayName,_tmpBio,_tmpDirection,_tmpStatus,_tmpRequestTxId,_tmpRequestBlockTimeMillis,_tmpResponseTxId,_tmpResponseBlockTimeMillis,_tmpUpdatedAtMillis,_tmpIsProvisional,_tmpVerificationDeadlineMillis,_tmpProtocolPurpose,_tmpInviteId,_tmpInviteMode);
            _result.add(_item);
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
  public Object get(final String requestKey, final Continuation<? super ContactRequestEntity> $completion) {
    final String _sql = "SELECT * FROM contact_requests WHERE requestKey = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, requestKey);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ContactRequestEntity>() {
      @Override
      @Nullable
      public ContactRequestEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfRequestKey = CursorUtil.getColumnIndexOrThrow(_cursor, "requestKey");
          final int _cursorIndexOfPeerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "peerAddress");
          final int _cursorIndexOfRequesterAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "requesterAddress");
          final int _cursorIndexOfTargetAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "targetAddress");
          final int _cursorIndexOfKnsDomain = CursorUtil.getColumnIndexOrThrow(_cursor, "knsDomain");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
          final int _cursorIndexOfBio = CursorUtil.getColumnIndexOrThrow(_cursor, "bio");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfRequestTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "requestTxId");
          final int _cursorIndexOfRequestBlockTimeMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "requestBlockTimeMillis");
          final int _cursorIndexOfResponseTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "responseTxId");
          final int _cursorIndexOfResponseBlockTimeMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "responseBlockTimeMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final int _cursorIndexOfIsProvisional = CursorUtil.getColumnIndexOrThrow(_cursor, "isProvisional");
          final int _cursorIndexOfVerificationDeadlineMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "verificationDeadlineMillis");
          final int _cursorIndexOfProtocolPurpose = CursorUtil.getColumnIndexOrThrow(_cursor, "protocolPurpose");
          final int _cursorIndexOfInviteId = CursorUtil.getColumnIndexOrThrow(_cursor, "inviteId");
          final int _cursorIndexOfInviteMode = CursorUtil.getColumnIndexOrThrow(_cursor, "inviteMode");
          final ContactRequestEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpRequestKey;
            _tmpRequestKey = _cursor.getString(_cursorIndexOfRequestKey);
            final String _tmpPeerAddress;
            _tmpPeerAddress = _cursor.getString(_cursorIndexOfPeerAddress);
            final String _tmpRequesterAddress;
            _tmpRequesterAddress = _cursor.getString(_cursorIndexOfRequesterAddress);
            final String _tmpTargetAddress;
            _tmpTargetAddress = _cursor.getString(_cursorIndexOfTargetAddress);
            final String _tmpKnsDomain;
            if (_cursor.isNull(_cursorIndexOfKnsDomain)) {
              _tmpKnsDomain = null;
            } else {
              _tmpKnsDomain = _cursor.getString(_cursorIndexOfKnsDomain);
            }
            final String _tmpDisplayName;
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            final String _tmpBio;
            if (_cursor.isNull(_cursorIndexOfBio)) {
              _tmpBio = null;
            } else {
              _tmpBio = _cursor.getString(_cursorIndexOfBio);
            }
            final String _tmpDirection;
            _tmpDirection = _cursor.getString(_cursorIndexOfDirection);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpRequestTxId;
            if (_cursor.isNull(_cursorIndexOfRequestTxId)) {
              _tmpRequestTxId = null;
            } else {
              _tmpRequestTxId = _cursor.getString(_cursorIndexOfRequestTxId);
            }
            final long _tmpRequestBlockTimeMillis;
            _tmpRequestBlockTimeMillis = _cursor.getLong(_cursorIndexOfRequestBlockTimeMillis);
            final String _tmpResponseTxId;
            if (_cursor.isNull(_cursorIndexOfResponseTxId)) {
              _tmpResponseTxId = null;
            } else {
              _tmpResponseTxId = _cursor.getString(_cursorIndexOfResponseTxId);
            }
            final Long _tmpResponseBlockTimeMillis;
            if (_cursor.isNull(_cursorIndexOfResponseBlockTimeMillis)) {
              _tmpResponseBlockTimeMillis = null;
            } else {
              _tmpResponseBlockTimeMillis = _cursor.getLong(_cursorIndexOfResponseBlockTimeMillis);
            }
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            final boolean _tmpIsProvisional;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsProvisional);
            _tmpIsProvisional = _tmp != 0;
            final Long _tmpVerificationDeadlineMillis;
            if (_cursor.isNull(_cursorIndexOfVerificationDeadlineMillis)) {
              _tmpVerificationDeadlineMillis = null;
            } else {
              _tmpVerificationDeadlineMillis = _cursor.getLong(_cursorIndexOfVerificationDeadlineMillis);
            }
            final String _tmpProtocolPurpose;
            if (_cursor.isNull(_cursorIndexOfProtocolPurpose)) {
              _tmpProtocolPurpose = null;
            } else {
              _tmpProtocolPurpose = _cursor.getString(_cursorIndexOfProtocolPurpose);
            }
            final String _tmpInviteId;
            if (_cursor.isNull(_cursorIndexOfInviteId)) {
              _tmpInviteId = null;
            } else {
              _tmpInviteId = _cursor.getString(_cursorIndexOfInviteId);
            }
            final String _tmpInviteMode;
            if (_cursor.isNull(_cursorIndexOfInviteMode)) {
              _tmpInviteMode = null;
            } else {
              _tmpInviteMode = _cursor.getString(_cursorIndexOfInviteMode);
            }
            _result = new ContactRequestEntity(_tmpRequestKey,_tmpPeerAddress,_tmpRequesterAddress,_tmpTargetAddress,_tmpKnsDomain,_tmpDisplayName,_tmpBio,_tmpDirection,_tmpStatus,_tmpRequestTxId,_tmpRequestBlockTimeMillis,_tmpResponseTxId,_tmpResponseBlockTimeMillis,_tmpUpdatedAtMillis,_tmpIsProvisional,_tmpVerificationDeadlineMillis,_tmpProtocolPurpose,_tmpInviteId,_tmpInviteMode);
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
  public Object listForInviteId(final String inviteId,
      final Continuation<? super List<ContactRequestEntity>> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM contact_requests\n"
            + "        WHERE inviteId = ?\n"
            + "        ORDER BY updatedAtMillis DESC\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, inviteId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ContactRequestEntity>>() {
      @Override
      @NonNull
      public List<ContactRequestEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfRequestKey = CursorUtil.getColumnIndexOrThrow(_cursor, "requestKey");
          final int _cursorIndexOfPeerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "peerAddress");
          final int _cursorIndexOfRequesterAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "requesterAddress");
          final int _cursorIndexOfTargetAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "targetAddress");
          final int _cursorIndexOfKnsDomain = CursorUtil.getColumnIndexOrThrow(_cursor, "knsDomain");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
          final int _cursorIndexOfBio = CursorUtil.getColumnIndexOrThrow(_cursor, "bio");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfRequestTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "requestTxId");
          final int _cursorIndexOfRequestBlockTimeMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "requestBlockTimeMillis");
          final int _cursorIndexOfResponseTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "responseTxId");
          final int _cursorIndexOfResponseBlockTimeMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "responseBlockTimeMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final int _cursorIndexOfIsProvisional = CursorUtil.getColumnIndexOrThrow(_cursor, "isProvisional");
          final int _cursorIndexOfVerificationDeadlineMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "verificationDeadlineMillis");
          final int _cursorIndexOfProtocolPurpose = CursorUtil.getColumnIndexOrThrow(_cursor, "protocolPurpose");
          final int _cursorIndexOfInviteId = CursorUtil.getColumnIndexOrThrow(_cursor, "inviteId");
          final int _cursorIndexOfInviteMode = CursorUtil.getColumnIndexOrThrow(_cursor, "inviteMode");
          final List<ContactRequestEntity> _result = new ArrayList<ContactRequestEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ContactRequestEntity _item;
            final String _tmpRequestKey;
            _tmpRequestKey = _cursor.getString(_cursorIndexOfRequestKey);
            final String _tmpPeerAddress;
            _tmpPeerAddress = _cursor.getString(_cursorIndexOfPeerAddress);
            final String _tmpRequesterAddress;
            _tmpRequesterAddress = _cursor.getString(_cursorIndexOfRequesterAddress);
            final String _tmpTargetAddress;
            _tmpTargetAddress = _cursor.getString(_cursorIndexOfTargetAddress);
            final String _tmpKnsDomain;
            if (_cursor.isNull(_cursorIndexOfKnsDomain)) {
              _tmpKnsDomain = null;
            } else {
              _tmpKnsDomain = _cursor.getString(_cursorIndexOfKnsDomain);
            }
            final String _tmpDisplayName;
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            final String _tmpBio;
            if (_cursor.isNull(_cursorIndexOfBio)) {
              _tmpBio = null;
            } else {
              _tmpBio = _cursor.getString(_cursorIndexOfBio);
            }
            final String _tmpDirection;
            _tmpDirection = _cursor.getString(_cursorIndexOfDirection);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpRequestTxId;
            if (_cursor.isNull(_cursorIndexOfRequestTxId)) {
              _tmpRequestTxId = null;
            } else {
              _tmpRequestTxId = _cursor.getString(_cursorIndexOfRequestTxId);
            }
            final long _tmpRequestBlockTimeMillis;
            _tmpRequestBlockTimeMillis = _cursor.getLong(_cursorIndexOfRequestBlockTimeMillis);
            final String _tmpResponseTxId;
            if (_cursor.isNull(_cursorIndexOfResponseTxId)) {
              _tmpResponseTxId = null;
            } else {
              _tmpResponseTxId = _cursor.getString(_cursorIndexOfResponseTxId);
            }
            final Long _tmpResponseBlockTimeMillis;
            if (_cursor.isNull(_cursorIndexOfResponseBlockTimeMillis)) {
              _tmpResponseBlockTimeMillis = null;
            } else {
              _tmpResponseBlockTimeMillis = _cursor.getLong(_cursorIndexOfResponseBlockTimeMillis);
            }
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            final boolean _tmpIsProvisional;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsProvisional);
            _tmpIsProvisional = _tmp != 0;
            final Long _tmpVerificationDeadlineMillis;
            if (_cursor.isNull(_cursorIndexOfVerificationDeadlineMillis)) {
              _tmpVerificationDeadlineMillis = null;
            } else {
              _tmpVerificationDeadlineMillis = _cursor.getLong(_cursorIndexOfVerificationDeadlineMillis);
            }
            final String _tmpProtocolPurpose;
            if (_cursor.isNull(_cursorIndexOfProtocolPurpose)) {
              _tmpProtocolPurpose = null;
            } else {
              _tmpProtocolPurpose = _cursor.getString(_cursorIndexOfProtocolPurpose);
            }
            final String _tmpInviteId;
            if (_cursor.isNull(_cursorIndexOfInviteId)) {
              _tmpInviteId = null;
            } else {
              _tmpInviteId = _cursor.getString(_cursorIndexOfInviteId);
            }
            final String _tmpInviteMode;
            if (_cursor.isNull(_cursorIndexOfInviteMode)) {
              _tmpInviteMode = null;
            } else {
              _tmpInviteMode = _cursor.getString(_cursorIndexOfInviteMode);
            }
            _item = new ContactRequestEntity(_tmpRequestKey,_tmpPeerAddress,_tmpRequesterAddress,_tmpTargetAddress,_tmpKnsDomain,_tmpDisplayName,_tmpBio,_tmpDirection,_tmpStatus,_tmpRequestTxId,_tmpRequestBlockTimeMillis,_tmpResponseTxId,_tmpResponseBlockTimeMillis,_tmpUpdatedAtMillis,_tmpIsProvisional,_tmpVerificationDeadlineMillis,_tmpProtocolPurpose,_tmpInviteId,_tmpInviteMode);
            _result.add(_item);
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
  public Object listForPeer(final String peerAddress,
      final Continuation<? super List<ContactRequestEntity>> $completion) {
    final String _sql = "SELECT * FROM contact_requests WHERE peerAddress = ? ORDER BY updatedAtMillis DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, peerAddress);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ContactRequestEntity>>() {
      @Override
      @NonNull
      public List<ContactRequestEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfRequestKey = CursorUtil.getColumnIndexOrThrow(_cursor, "requestKey");
          final int _cursorIndexOfPeerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "peerAddress");
          final int _cursorIndexOfRequesterAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "requesterAddress");
          final int _cursorIndexOfTargetAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "targetAddress");
          final int _cursorIndexOfKnsDomain = CursorUtil.getColumnIndexOrThrow(_cursor, "knsDomain");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
          final int _cursorIndexOfBio = CursorUtil.getColumnIndexOrThrow(_cursor, "bio");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfRequestTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "requestTxId");
          final int _cursorIndexOfRequestBlockTimeMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "requestBlockTimeMillis");
          final int _cursorIndexOfResponseTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "responseTxId");
          final int _cursorIndexOfResponseBlockTimeMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "responseBlockTimeMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final int _cursorIndexOfIsProvisional = CursorUtil.getColumnIndexOrThrow(_cursor, "isProvisional");
          final int _cursorIndexOfVerificationDeadlineMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "verificationDeadlineMillis");
          final int _cursorIndexOfProtocolPurpose = CursorUtil.getColumnIndexOrThrow(_cursor, "protocolPurpose");
          final int _cursorIndexOfInviteId = CursorUtil.getColumnIndexOrThrow(_cursor, "inviteId");
          final int _cursorIndexOfInviteMode = CursorUtil.getColumnIndexOrThrow(_cursor, "inviteMode");
          final List<ContactRequestEntity> _result = new ArrayList<ContactRequestEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ContactRequestEntity _item;
            final String _tmpRequestKey;
            _tmpRequestKey = _cursor.getString(_cursorIndexOfRequestKey);
            final String _tmpPeerAddress;
            _tmpPeerAddress = _cursor.getString(_cursorIndexOfPeerAddress);
            final String _tmpRequesterAddress;
            _tmpRequesterAddress = _cursor.getString(_cursorIndexOfRequesterAddress);
            final String _tmpTargetAddress;
            _tmpTargetAddress = _cursor.getString(_cursorIndexOfTargetAddress);
            final String _tmpKnsDomain;
            if (_cursor.isNull(_cursorIndexOfKnsDomain)) {
              _tmpKnsDomain = null;
            } else {
              _tmpKnsDomain = _cursor.getString(_cursorIndexOfKnsDomain);
            }
            final String _tmpDisplayName;
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            final String _tmpBio;
            if (_cursor.isNull(_cursorIndexOfBio)) {
              _tmpBio = null;
            } else {
              _tmpBio = _cursor.getString(_cursorIndexOfBio);
            }
            final String _tmpDirection;
            _tmpDirection = _cursor.getString(_cursorIndexOfDirection);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpRequestTxId;
            if (_cursor.isNull(_cursorIndexOfRequestTxId)) {
              _tmpRequestTxId = null;
            } else {
              _tmpRequestTxId = _cursor.getString(_cursorIndexOfRequestTxId);
            }
            final long _tmpRequestBlockTimeMillis;
            _tmpRequestBlockTimeMillis = _cursor.getLong(_cursorIndexOfRequestBlockTimeMillis);
            final String _tmpResponseTxId;
            if (_cursor.isNull(_cursorIndexOfResponseTxId)) {
              _tmpResponseTxId = null;
            } else {
              _tmpResponseTxId = _cursor.getString(_cursorIndexOfResponseTxId);
            }
            final Long _tmpResponseBlockTimeMillis;
            if (_cursor.isNull(_cursorIndexOfResponseBlockTimeMillis)) {
              _tmpResponseBlockTimeMillis = null;
            } else {
              _tmpResponseBlockTimeMillis = _cursor.getLong(_cursorIndexOfResponseBlockTimeMillis);
            }
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            final boolean _tmpIsProvisional;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsProvisional);
            _tmpIsProvisional = _tmp != 0;
            final Long _tmpVerificationDeadlineMillis;
            if (_cursor.isNull(_cursorIndexOfVerificationDeadlineMillis)) {
              _tmpVerificationDeadlineMillis = null;
            } else {
              _tmpVerificationDeadlineMillis = _cursor.getLong(_cursorIndexOfVerificationDeadlineMillis);
            }
            final String _tmpProtocolPurpose;
            if (_cursor.isNull(_cursorIndexOfProtocolPurpose)) {
              _tmpProtocolPurpose = null;
            } else {
              _tmpProtocolPurpose = _cursor.getString(_cursorIndexOfProtocolPurpose);
            }
            final String _tmpInviteId;
            if (_cursor.isNull(_cursorIndexOfInviteId)) {
              _tmpInviteId = null;
            } else {
              _tmpInviteId = _cursor.getString(_cursorIndexOfInviteId);
            }
            final String _tmpInviteMode;
            if (_cursor.isNull(_cursorIndexOfInviteMode)) {
              _tmpInviteMode = null;
            } else {
              _tmpInviteMode = _cursor.getString(_cursorIndexOfInviteMode);
            }
            _item = new ContactRequestEntity(_tmpRequestKey,_tmpPeerAddress,_tmpRequesterAddress,_tmpTargetAddress,_tmpKnsDomain,_tmpDisplayName,_tmpBio,_tmpDirection,_tmpStatus,_tmpRequestTxId,_tmpRequestBlockTimeMillis,_tmpResponseTxId,_tmpResponseBlockTimeMillis,_tmpUpdatedAtMillis,_tmpIsProvisional,_tmpVerificationDeadlineMillis,_tmpProtocolPurpose,_tmpInviteId,_tmpInviteMode);
            _result.add(_item);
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
  public Object listForSourceIds(final List<String> sourceIds,
      final Continuation<? super List<ContactRequestEntity>> $completion) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("\n");
    _stringBuilder.append("        SELECT * FROM contact_requests");
    _stringBuilder.append("\n");
    _stringBuilder.append("        WHERE requestTxId IN (");
    final int _inputSize = sourceIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") OR responseTxId IN (");
    final int _inputSize_1 = sourceIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize_1);
    _stringBuilder.append(")");
    _stringBuilder.append("\n");
    _stringBuilder.append("        ORDER BY updatedAtMillis DESC");
    _stringBuilder.append("\n");
    _stringBuilder.append("        ");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize + _inputSize_1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : sourceIds) {
      _statement.bindString(_argIndex, _item);
      _argIndex++;
    }
    int _argIndex_1 = 1 + _inputSize;
    for (String _item_1 : sourceIds) {
      _statement.bindString(_argIndex_1, _item_1);
      _argIndex_1++;
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ContactRequestEntity>>() {
      @Override
      @NonNull
      public List<ContactRequestEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfRequestKey = CursorUtil.getColumnIndexOrThrow(_cursor, "requestKey");
          final int _cursorIndexOfPeerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "peerAddress");
          final int _cursorIndexOfRequesterAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "requesterAddress");
          final int _cursorIndexOfTargetAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "targetAddress");
          final int _cursorIndexOfKnsDomain = CursorUtil.getColumnIndexOrThrow(_cursor, "knsDomain");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
          final int _cursorIndexOfBio = CursorUtil.getColumnIndexOrThrow(_cursor, "bio");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfRequestTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "requestTxId");
          final int _cursorIndexOfRequestBlockTimeMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "requestBlockTimeMillis");
          final int _cursorIndexOfResponseTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "responseTxId");
          final int _cursorIndexOfResponseBlockTimeMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "responseBlockTimeMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final int _cursorIndexOfIsProvisional = CursorUtil.getColumnIndexOrThrow(_cursor, "isProvisional");
          final int _cursorIndexOfVerificationDeadlineMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "verificationDeadlineMillis");
          final int _cursorIndexOfProtocolPurpose = CursorUtil.getColumnIndexOrThrow(_cursor, "protocolPurpose");
          final int _cursorIndexOfInviteId = CursorUtil.getColumnIndexOrThrow(_cursor, "inviteId");
          final int _cursorIndexOfInviteMode = CursorUtil.getColumnIndexOrThrow(_cursor, "inviteMode");
          final List<ContactRequestEntity> _result = new ArrayList<ContactRequestEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ContactRequestEntity _item_2;
            final String _tmpRequestKey;
            _tmpRequestKey = _cursor.getString(_cursorIndexOfRequestKey);
            final String _tmpPeerAddress;
            _tmpPeerAddress = _cursor.getString(_cursorIndexOfPeerAddress);
            final String _tmpRequesterAddress;
            _tmpRequesterAddress = _cursor.getString(_cursorIndexOfRequesterAddress);
            final String _tmpTargetAddress;
            _tmpTargetAddress = _cursor.getString(_cursorIndexOfTargetAddress);
            final String _tmpKnsDomain;
            if (_cursor.isNull(_cursorIndexOfKnsDomain)) {
              _tmpKnsDomain = null;
            } else {
              _tmpKnsDomain = _cursor.getString(_cursorIndexOfKnsDomain);
            }
            final String _tmpDisplayName;
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            final String _tmpBio;
            if (_cursor.isNull(_cursorIndexOfBio)) {
              _tmpBio = null;
            } else {
              _tmpBio = _cursor.getString(_cursorIndexOfBio);
            }
            final String _tmpDirection;
            _tmpDirection = _cursor.getString(_cursorIndexOfDirection);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpRequestTxId;
            if (_cursor.isNull(_cursorIndexOfRequestTxId)) {
              _tmpRequestTxId = null;
            } else {
              _tmpRequestTxId = _cursor.getString(_cursorIndexOfRequestTxId);
            }
            final long _tmpRequestBlockTimeMillis;
            _tmpRequestBlockTimeMillis = _cursor.getLong(_cursorIndexOfRequestBlockTimeMillis);
            final String _tmpResponseTxId;
            if (_cursor.isNull(_cursorIndexOfResponseTxId)) {
              _tmpResponseTxId = null;
            } else {
              _tmpResponseTxId = _cursor.getString(_cursorIndexOfResponseTxId);
            }
            final Long _tmpResponseBlockTimeMillis;
            if (_cursor.isNull(_cursorIndexOfResponseBlockTimeMillis)) {
              _tmpResponseBlockTimeMillis = null;
            } else {
              _tmpResponseBlockTimeMillis = _cursor.getLong(_cursorIndexOfResponseBlockTimeMillis);
            }
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            final boolean _tmpIsProvisional;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsProvisional);
            _tmpIsProvisional = _tmp != 0;
            final Long _tmpVerificationDeadlineMillis;
            if (_cursor.isNull(_cursorIndexOfVerificationDeadlineMillis)) {
              _tmpVerificationDeadlineMillis = null;
            } else {
              _tmpVerificationDeadlineMillis = _cursor.getLong(_cursorIndexOfVerificationDeadlineMillis);
            }
            final String _tmpProtocolPurpose;
            if (_cursor.isNull(_cursorIndexOfProtocolPurpose)) {
              _tmpProtocolPurpose = null;
            } else {
              _tmpProtocolPurpose = _cursor.getString(_cursorIndexOfProtocolPurpose);
            }
            final String _tmpInviteId;
            if (_cursor.isNull(_cursorIndexOfInviteId)) {
              _tmpInviteId = null;
            } else {
              _tmpInviteId = _cursor.getString(_cursorIndexOfInviteId);
            }
            final String _tmpInviteMode;
            if (_cursor.isNull(_cursorIndexOfInviteMode)) {
              _tmpInviteMode = null;
            } else {
              _tmpInviteMode = _cursor.getString(_cursorIndexOfInviteMode);
            }
            _item_2 = new ContactRequestEntity(_tmpRequestKey,_tmpPeerAddress,_tmpRequesterAddress,_tmpTargetAddress,_tmpKnsDomain,_tmpDisplayName,_tmpBio,_tmpDirection,_tmpStatus,_tmpRequestTxId,_tmpRequestBlockTimeMillis,_tmpResponseTxId,_tmpResponseBlockTimeMillis,_tmpUpdatedAtMillis,_tmpIsProvisional,_tmpVerificationDeadlineMillis,_tmpProtocolPurpose,_tmpInviteId,_tmpInviteMode);
            _result.add(_item_2);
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
  public Object listPendingBefore(final long oldestAllowedMillis,
      final Continuation<? super List<ContactRequestEntity>> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM contact_requests\n"
            + "        WHERE status = 'pending'\n"
            + "          AND requestBlockTimeMillis <= ?\n"
            + "        ORDER BY updatedAtMillis DESC\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, oldestAllowedMillis);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ContactRequestEntity>>() {
      @Override
      @NonNull
      public List<ContactRequestEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfRequestKey = CursorUtil.getColumnIndexOrThrow(_cursor, "requestKey");
          final int _cursorIndexOfPeerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "peerAddress");
          final int _cursorIndexOfRequesterAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "requesterAddress");
          final int _cursorIndexOfTargetAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "targetAddress");
          final int _cursorIndexOfKnsDomain = CursorUtil.getColumnIndexOrThrow(_cursor, "knsDomain");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
          final int _cursorIndexOfBio = CursorUtil.getColumnIndexOrThrow(_cursor, "bio");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfRequestTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "requestTxId");
          final int _cursorIndexOfRequestBlockTimeMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "requestBlockTimeMillis");
          final int _cursorIndexOfResponseTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "responseTxId");
          final int _cursorIndexOfResponseBlockTimeMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "responseBlockTimeMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final int _cursorIndexOfIsProvisional = CursorUtil.getColumnIndexOrThrow(_cursor, "isProvisional");
          final int _cursorIndexOfVerificationDeadlineMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "verificationDeadlineMillis");
          final int _cursorIndexOfProtocolPurpose = CursorUtil.getColumnIndexOrThrow(_cursor, "protocolPurpose");
          final int _cursorIndexOfInviteId = CursorUtil.getColumnIndexOrThrow(_cursor, "inviteId");
          final int _cursorIndexOfInviteMode = CursorUtil.getColumnIndexOrThrow(_cursor, "inviteMode");
          final List<ContactRequestEntity> _result = new ArrayList<ContactRequestEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ContactRequestEntity _item;
            final String _tmpRequestKey;
            _tmpRequestKey = _cursor.getString(_cursorIndexOfRequestKey);
            final String _tmpPeerAddress;
            _tmpPeerAddress = _cursor.getString(_cursorIndexOfPeerAddress);
            final String _tmpRequesterAddress;
            _tmpRequesterAddress = _cursor.getString(_cursorIndexOfRequesterAddress);
            final String _tmpTargetAddress;
            _tmpTargetAddress = _cursor.getString(_cursorIndexOfTargetAddress);
            final String _tmpKnsDomain;
            if (_cursor.isNull(_cursorIndexOfKnsDomain)) {
              _tmpKnsDomain = null;
            } else {
              _tmpKnsDomain = _cursor.getString(_cursorIndexOfKnsDomain);
            }
            final String _tmpDisplayName;
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            final String _tmpBio;
            if (_cursor.isNull(_cursorIndexOfBio)) {
              _tmpBio = null;
            } else {
              _tmpBio = _cursor.getString(_cursorIndexOfBio);
            }
            final String _tmpDirection;
            _tmpDirection = _cursor.getString(_cursorIndexOfDirection);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpRequestTxId;
            if (_cursor.isNull(_cursorIndexOfRequestTxId)) {
              _tmpRequestTxId = null;
            } else {
              _tmpRequestTxId = _cursor.getString(_cursorIndexOfRequestTxId);
            }
            final long _tmpRequestBlockTimeMillis;
            _tmpRequestBlockTimeMillis = _cursor.getLong(_cursorIndexOfRequestBlockTimeMillis);
            final String _tmpResponseTxId;
            if (_cursor.isNull(_cursorIndexOfResponseTxId)) {
              _tmpResponseTxId = null;
            } else {
              _tmpResponseTxId = _cursor.getString(_cursorIndexOfResponseTxId);
            }
            final Long _tmpResponseBlockTimeMillis;
            if (_cursor.isNull(_cursorIndexOfResponseBlockTimeMillis)) {
              _tmpResponseBlockTimeMillis = null;
            } else {
              _tmpResponseBlockTimeMillis = _cursor.getLong(_cursorIndexOfResponseBlockTimeMillis);
            }
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            final boolean _tmpIsProvisional;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsProvisional);
            _tmpIsProvisional = _tmp != 0;
            final Long _tmpVerificationDeadlineMillis;
            if (_cursor.isNull(_cursorIndexOfVerificationDeadlineMillis)) {
              _tmpVerificationDeadlineMillis = null;
            } else {
              _tmpVerificationDeadlineMillis = _cursor.getLong(_cursorIndexOfVerificationDeadlineMillis);
            }
            final String _tmpProtocolPurpose;
            if (_cursor.isNull(_cursorIndexOfProtocolPurpose)) {
              _tmpProtocolPurpose = null;
            } else {
              _tmpProtocolPurpose = _cursor.getString(_cursorIndexOfProtocolPurpose);
            }
            final String _tmpInviteId;
            if (_cursor.isNull(_cursorIndexOfInviteId)) {
              _tmpInviteId = null;
            } else {
              _tmpInviteId = _cursor.getString(_cursorIndexOfInviteId);
            }
            final String _tmpInviteMode;
            if (_cursor.isNull(_cursorIndexOfInviteMode)) {
              _tmpInviteMode = null;
            } else {
              _tmpInviteMode = _cursor.getString(_cursorIndexOfInviteMode);
            }
            _item = new ContactRequestEntity(_tmpRequestKey,_tmpPeerAddress,_tmpRequesterAddress,_tmpTargetAddress,_tmpKnsDomain,_tmpDisplayName,_tmpBio,_tmpDirection,_tmpStatus,_tmpRequestTxId,_tmpRequestBlockTimeMillis,_tmpResponseTxId,_tmpResponseBlockTimeMillis,_tmpUpdatedAtMillis,_tmpIsProvisional,_tmpVerificationDeadlineMillis,_tmpProtocolPurpose,_tmpInviteId,_tmpInviteMode);
            _result.add(_item);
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
  public Object listExpiredOutgoingProvisional(final long nowMillis,
      final Continuation<? super List<ContactRequestEntity>> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM contact_requests\n"
            + "        WHERE direction = 'outgoing'\n"
            + "          AND status = 'pending'\n"
            + "          AND isProvisional = 1\n"
            + "          AND verificationDeadlineMillis IS NOT NULL\n"
            + "          AND verificationDeadlineMillis <= ?\n"
            + "        ORDER BY verificationDeadlineMillis ASC, updatedAtMillis ASC\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, nowMillis);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ContactRequestEntity>>() {
      @Override
      @NonNull
      public List<ContactRequestEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfRequestKey = CursorUtil.getColumnIndexOrThrow(_cursor, "requestKey");
          final int _cursorIndexOfPeerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "peerAddress");
          final int _cursorIndexOfRequesterAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "requesterAddress");
          final int _cursorIndexOfTargetAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "targetAddress");
          final int _cursorIndexOfKnsDomain = CursorUtil.getColumnIndexOrThrow(_cursor, "knsDomain");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
          final int _cursorIndexOfBio = CursorUtil.getColumnIndexOrThrow(_cursor, "bio");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfRequestTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "requestTxId");
          final int _cursorIndexOfRequestBlockTimeMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "requestBlockTimeMillis");
          final int _cursorIndexOfResponseTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "responseTxId");
          final int _cursorIndexOfResponseBlockTimeMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "responseBlockTimeMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final int _cursorIndexOfIsProvisional = CursorUtil.getColumnIndexOrThrow(_cursor, "isProvisional");
          final int _cursorIndexOfVerificationDeadlineMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "verificationDeadlineMillis");
          final int _cursorIndexOfProtocolPurpose = CursorUtil.getColumnIndexOrThrow(_cursor, "protocolPurpose");
          final int _cursorIndexOfInviteId = CursorUtil.getColumnIndexOrThrow(_cursor, "inviteId");
          final int _cursorIndexOfInviteMode = CursorUtil.getColumnIndexOrThrow(_cursor, "inviteMode");
          final List<ContactRequestEntity> _result = new ArrayList<ContactRequestEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ContactRequestEntity _item;
            final String _tmpRequestKey;
            _tmpRequestKey = _cursor.getString(_cursorIndexOfRequestKey);
            final String _tmpPeerAddress;
            _tmpPeerAddress = _cursor.getString(_cursorIndexOfPeerAddress);
            final String _tmpRequesterAddress;
            _tmpRequesterAddress = _cursor.getString(_cursorIndexOfRequesterAddress);
            final String _tmpTargetAddress;
            _tmpTargetAddress = _cursor.getString(_cursorIndexOfTargetAddress);
            final String _tmpKnsDomain;
            if (_cursor.isNull(_cursorIndexOfKnsDomain)) {
              _tmpKnsDomain = null;
            } else {
              _tmpKnsDomain = _cursor.getString(_cursorIndexOfKnsDomain);
            }
            final String _tmpDisplayName;
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            final String _tmpBio;
            if (_cursor.isNull(_cursorIndexOfBio)) {
              _tmpBio = null;
            } else {
              _tmpBio = _cursor.getString(_cursorIndexOfBio);
            }
            final String _tmpDirection;
            _tmpDirection = _cursor.getString(_cursorIndexOfDirection);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpRequestTxId;
            if (_cursor.isNull(_cursorIndexOfRequestTxId)) {
              _tmpRequestTxId = null;
            } else {
              _tmpRequestTxId = _cursor.getString(_cursorIndexOfRequestTxId);
            }
            final long _tmpRequestBlockTimeMillis;
            _tmpRequestBlockTimeMillis = _cursor.getLong(_cursorIndexOfRequestBlockTimeMillis);
            final String _tmpResponseTxId;
            if (_cursor.isNull(_cursorIndexOfResponseTxId)) {
              _tmpResponseTxId = null;
            } else {
              _tmpResponseTxId = _cursor.getString(_cursorIndexOfResponseTxId);
            }
            final Long _tmpResponseBlockTimeMillis;
            if (_cursor.isNull(_cursorIndexOfResponseBlockTimeMillis)) {
              _tmpResponseBlockTimeMillis = null;
            } else {
              _tmpResponseBlockTimeMillis = _cursor.getLong(_cursorIndexOfResponseBlockTimeMillis);
            }
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            final boolean _tmpIsProvisional;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsProvisional);
            _tmpIsProvisional = _tmp != 0;
            final Long _tmpVerificationDeadlineMillis;
            if (_cursor.isNull(_cursorIndexOfVerificationDeadlineMillis)) {
              _tmpVerificationDeadlineMillis = null;
            } else {
              _tmpVerificationDeadlineMillis = _cursor.getLong(_cursorIndexOfVerificationDeadlineMillis);
            }
            final String _tmpProtocolPurpose;
            if (_cursor.isNull(_cursorIndexOfProtocolPurpose)) {
              _tmpProtocolPurpose = null;
            } else {
              _tmpProtocolPurpose = _cursor.getString(_cursorIndexOfProtocolPurpose);
            }
            final String _tmpInviteId;
            if (_cursor.isNull(_cursorIndexOfInviteId)) {
              _tmpInviteId = null;
            } else {
              _tmpInviteId = _cursor.getString(_cursorIndexOfInviteId);
            }
            final String _tmpInviteMode;
            if (_cursor.isNull(_cursorIndexOfInviteMode)) {
              _tmpInviteMode = null;
            } else {
              _tmpInviteMode = _cursor.getString(_cursorIndexOfInviteMode);
            }
            _item = new ContactRequestEntity(_tmpRequestKey,_tmpPeerAddress,_tmpRequesterAddress,_tmpTargetAddress,_tmpKnsDomain,_tmpDisplayName,_tmpBio,_tmpDirection,_tmpStatus,_tmpRequestTxId,_tmpRequestBlockTimeMillis,_tmpResponseTxId,_tmpResponseBlockTimeMillis,_tmpUpdatedAtMillis,_tmpIsProvisional,_tmpVerificationDeadlineMillis,_tmpProtocolPurpose,_tmpInviteId,_tmpInviteMode);
            _result.add(_item);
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
