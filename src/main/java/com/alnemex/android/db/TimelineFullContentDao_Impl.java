package com.alnemex.android.db;

import android.database.Cursor;
import android.os.CancellationSignal;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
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
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import javax.annotation.processing.Generated;
import kotlin.coroutines.Continuation;

@Generated("androidx.room.RoomProcessor")
@SuppressWarnings({"unchecked", "deprecation"})
public final class TimelineFullContentDao_Impl implements TimelineFullContentDao {
  private final RoomDatabase __db;

  private final SharedSQLiteStatement __preparedStmtOfClearBindings;

  private final SharedSQLiteStatement __preparedStmtOfClearAssets;

  public TimelineFullContentDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__preparedStmtOfClearBindings = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM timeline_full_content_bindings";
        return _query;
      }
    };
    this.__preparedStmtOfClearAssets = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM timeline_full_content_assets";
        return _query;
      }
    };
  }

  @Override
  public Object clearBindings(final Continuation<? super Integer> arg0) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearBindings.acquire();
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
          __preparedStmtOfClearBindings.release(_stmt);
        }
      }
    }, arg0);
  }

  @Override
  public Object clearAssets(final Continuation<? super Integer> arg0) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearAssets.acquire();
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
          __preparedStmtOfClearAssets.release(_stmt);
        }
      }
    }, arg0);
  }

  @Override
  public Object getBinding(final String sourceKind, final String sourceId, final String role,
      final Continuation<? super TimelineFullContentBindingEntity> arg3) {
    final String _sql = "SELECT * FROM timeline_full_content_bindings WHERE sourceKind = ? AND sourceId = ? AND role = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (sourceKind == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, sourceKind);
    }
    _argIndex = 2;
    if (sourceId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, sourceId);
    }
    _argIndex = 3;
    if (role == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, role);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<TimelineFullContentBindingEntity>() {
      @Override
      @Nullable
      public TimelineFullContentBindingEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfSourceKind = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceKind");
          final int _cursorIndexOfSourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceId");
          final int _cursorIndexOfRole = CursorUtil.getColumnIndexOrThrow(_cursor, "role");
          final int _cursorIndexOfAssetId = CursorUtil.getColumnIndexOrThrow(_cursor, "assetId");
          final int _cursorIndexOfSourceRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceRevision");
          final int _cursorIndexOfContentSha256Hex = CursorUtil.getColumnIndexOrThrow(_cursor, "contentSha256Hex");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfDebtCode = CursorUtil.getColumnIndexOrThrow(_cursor, "debtCode");
          final int _cursorIndexOfBoundAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "boundAtMillis");
          final TimelineFullContentBindingEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpSourceKind;
            if (_cursor.isNull(_cursorIndexOfSourceKind)) {
              _tmpSourceKind = null;
            } else {
              _tmpSourceKind = _cursor.getString(_cursorIndexOfSourceKind);
            }
            final String _tmpSourceId;
            if (_cursor.isNull(_cursorIndexOfSourceId)) {
              _tmpSourceId = null;
            } else {
              _tmpSourceId = _cursor.getString(_cursorIndexOfSourceId);
            }
            final String _tmpRole;
            if (_cursor.isNull(_cursorIndexOfRole)) {
              _tmpRole = null;
            } else {
              _tmpRole = _cursor.getString(_cursorIndexOfRole);
            }
            final String _tmpAssetId;
            if (_cursor.isNull(_cursorIndexOfAssetId)) {
              _tmpAssetId = null;
            } else {
              _tmpAssetId = _cursor.getString(_cursorIndexOfAssetId);
            }
            final String _tmpSourceRevision;
            if (_cursor.isNull(_cursorIndexOfSourceRevision)) {
              _tmpSourceRevision = null;
            } else {
              _tmpSourceRevision = _cursor.getString(_cursorIndexOfSourceRevision);
            }
            final String _tmpContentSha256Hex;
            if (_cursor.isNull(_cursorIndexOfContentSha256Hex)) {
              _tmpContentSha256Hex = null;
            } else {
              _tmpContentSha256Hex = _cursor.getString(_cursorIndexOfContentSha256Hex);
            }
            final String _tmpState;
            if (_cursor.isNull(_cursorIndexOfState)) {
              _tmpState = null;
            } else {
              _tmpState = _cursor.getString(_cursorIndexOfState);
            }
            final String _tmpDebtCode;
            if (_cursor.isNull(_cursorIndexOfDebtCode)) {
              _tmpDebtCode = null;
            } else {
              _tmpDebtCode = _cursor.getString(_cursorIndexOfDebtCode);
            }
            final long _tmpBoundAtMillis;
            _tmpBoundAtMillis = _cursor.getLong(_cursorIndexOfBoundAtMillis);
            _result = new TimelineFullContentBindingEntity(_tmpSourceKind,_tmpSourceId,_tmpRole,_tmpAssetId,_tmpSourceRevision,_tmpContentSha256Hex,_tmpState,_tmpDebtCode,_tmpBoundAtMillis);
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
  public Object resolvedForRevision(final String sourceKind, final String sourceId,
      final String expectedSourceRevision, final String role,
      final Continuation<? super TimelineFullContentResolvedRow> arg4) {
    final String _sql = "\n"
            + "        SELECT\n"
            + "            b.sourceKind,\n"
            + "            b.sourceId,\n"
            + "            b.role,\n"
            + "            b.assetId,\n"
            + "            b.sourceRevision,\n"
            + "            b.contentSha256Hex,\n"
            + "            b.state,\n"
            + "            b.debtCode,\n"
            + "            b.boundAtMillis,\n"
            + "            a.mimeType,\n"
            + "            a.byteCount,\n"
            + "            a.contentBytes\n"
            + "        FROM timeline_full_content_bindings AS b\n"
            + "        INNER JOIN timeline_full_content_assets AS a ON b.assetId = a.assetId\n"
            + "        WHERE b.sourceKind = ?\n"
            + "          AND b.sourceId = ?\n"
            + "          AND b.role = ?\n"
            + "          AND b.state = 'ready'\n"
            + "          AND b.assetId IS NOT NULL\n"
            + "          AND b.sourceRevision = ?\n"
            + "          AND b.contentSha256Hex = a.contentSha256Hex\n"
            + "          AND a.byteCount = a.byteCount\n"
            + "        LIMIT 1\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    if (sourceKind == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, sourceKind);
    }
    _argIndex = 2;
    if (sourceId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, sourceId);
    }
    _argIndex = 3;
    if (role == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, role);
    }
    _argIndex = 4;
    if (expectedSourceRevision == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, expectedSourceRevision);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<TimelineFullContentResolvedRow>() {
      @Override
      @Nullable
      public TimelineFullContentResolvedRow call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfSourceKind = 0;
          final int _cursorIndexOfSourceId = 1;
          final int _cursorIndexOfRole = 2;
          final int _cursorIndexOfAssetId = 3;
          final int _cursorIndexOfSourceRevision = 4;
          final int _cursorIndexOfContentSha256Hex = 5;
          final int _cursorIndexOfState = 6;
          final int _cursorIndexOfDebtCode = 7;
          final int _cursorIndexOfBoundAtMillis = 8;
          final int _cursorIndexOfMimeType = 9;
          final int _cursorIndexOfByteCount = 10;
          final int _cursorIndexOfContentBytes = 11;
          final TimelineFullContentResolvedRow _result;
          if (_cursor.moveToFirst()) {
            final String _tmpMimeType;
            if (_cursor.isNull(_cursorIndexOfMimeType)) {
              _tmpMimeType = null;
            } else {
              _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
            }
            final Long _tmpByteCount;
            if (_cursor.isNull(_cursorIndexOfByteCount)) {
              _tmpByteCount = null;
            } else {
              _tmpByteCount = _cursor.getLong(_cursorIndexOfByteCount);
            }
            final byte[] _tmpContentBytes;
            if (_cursor.isNull(_cursorIndexOfContentBytes)) {
              _tmpContentBytes = null;
            } else {
              _tmpContentBytes = _cursor.getBlob(_cursorIndexOfContentBytes);
            }
            final TimelineFullContentBindingEntity _tmpBinding;
            final String _tmpSourceKind;
            if (_cursor.isNull(_cursorIndexOfSourceKind)) {
              _tmpSourceKind = null;
            } else {
              _tmpSourceKind = _cursor.getString(_cursorIndexOfSourceKind);
            }
            final String _tmpSourceId;
            if (_cursor.isNull(_cursorIndexOfSourceId)) {
              _tmpSourceId = null;
            } else {
              _tmpSourceId = _cursor.getString(_cursorIndexOfSourceId);
            }
            final String _tmpRole;
            if (_cursor.isNull(_cursorIndexOfRole)) {
              _tmpRole = null;
            } else {
              _tmpRole = _cursor.getString(_cursorIndexOfRole);
            }
            final String _tmpAssetId;
            if (_cursor.isNull(_cursorIndexOfAssetId)) {
              _tmpAssetId = null;
            } else {
              _tmpAssetId = _cursor.getString(_cursorIndexOfAssetId);
            }
            final String _tmpSourceRevision;
            if (_cursor.isNull(_cursorIndexOfSourceRevision)) {
              _tmpSourceRevision = null;
            } else {
              _tmpSourceRevision = _cursor.getString(_cursorIndexOfSourceRevision);
            }
            final String _tmpContentSha256Hex;
            if (_cursor.isNull(_cursorIndexOfContentSha256Hex)) {
              _tmpContentSha256Hex = null;
            } else {
              _tmpContentSha256Hex = _cursor.getString(_cursorIndexOfContentSha256Hex);
            }
            final String _tmpState;
            if (_cursor.isNull(_cursorIndexOfState)) {
              _tmpState = null;
            } else {
              _tmpState = _cursor.getString(_cursorIndexOfState);
            }
            final String _tmpDebtCode;
            if (_cursor.isNull(_cursorIndexOfDebtCode)) {
              _tmpDebtCode = null;
            } else {
              _tmpDebtCode = _cursor.getString(_cursorIndexOfDebtCode);
            }
            final long _tmpBoundAtMillis;
            _tmpBoundAtMillis = _cursor.getLong(_cursorIndexOfBoundAtMillis);
            _tmpBinding = new TimelineFullContentBindingEntity(_tmpSourceKind,_tmpSourceId,_tmpRole,_tmpAssetId,_tmpSourceRevision,_tmpContentSha256Hex,_tmpState,_tmpDebtCode,_tmpBoundAtMillis);
            _result = new TimelineFullContentResolvedRow(_tmpBinding,_tmpMimeType,_tmpByteCount,_tmpContentBytes);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, arg4);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
