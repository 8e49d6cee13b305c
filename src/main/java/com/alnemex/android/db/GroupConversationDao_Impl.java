package com.alnemex.android.db;

import android.database.Cursor;
import android.os.CancellationSignal;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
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
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

@Generated("androidx.room.RoomProcessor")
@SuppressWarnings({"unchecked", "deprecation"})
public final class GroupConversationDao_Impl implements GroupConversationDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<GroupConversationEntity> __insertionAdapterOfGroupConversationEntity;

  private final EntityDeletionOrUpdateAdapter<GroupConversationEntity> __updateAdapterOfGroupConversationEntity;

  private final EntityInsertionAdapter<PresentationAssetEntity> __insertionAdapterOfPresentationAssetEntity;

  private final EntityInsertionAdapter<PresentationAssetBindingEntity> __insertionAdapterOfPresentationAssetBindingEntity;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  public GroupConversationDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGroupConversationEntity = new EntityInsertionAdapter<GroupConversationEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `group_conversations` (`groupId`,`name`,`createdBy`,`createdAtMillis`,`pendingInvite`,`pendingInviteFromAddress`,`isArchived`,`updatedAtMillis`,`avatarEmoji`,`avatarImageBase64`,`avatarUpdatedAtMillis`,`avatarEventId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final GroupConversationEntity entity) {
        if (entity.getGroupId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getGroupId());
        }
        if (entity.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getName());
        }
        if (entity.getCreatedBy() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getCreatedBy());
        }
        statement.bindLong(4, entity.getCreatedAtMillis());
        final int _tmp = entity.getPendingInvite() ? 1 : 0;
        statement.bindLong(5, _tmp);
        if (entity.getPendingInviteFromAddress() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getPendingInviteFromAddress());
        }
        final int _tmp_1 = entity.isArchived() ? 1 : 0;
        statement.bindLong(7, _tmp_1);
        statement.bindLong(8, entity.getUpdatedAtMillis());
        if (entity.getAvatarEmoji() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getAvatarEmoji());
        }
        if (entity.getAvatarImageBase64() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getAvatarImageBase64());
        }
        if (entity.getAvatarUpdatedAtMillis() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getAvatarUpdatedAtMillis());
        }
        if (entity.getAvatarEventId() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getAvatarEventId());
        }
      }
    };
    this.__updateAdapterOfGroupConversationEntity = new EntityDeletionOrUpdateAdapter<GroupConversationEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "UPDATE OR ABORT `group_conversations` SET `groupId` = ?,`name` = ?,`createdBy` = ?,`createdAtMillis` = ?,`pendingInvite` = ?,`pendingInviteFromAddress` = ?,`isArchived` = ?,`updatedAtMillis` = ?,`avatarEmoji` = ?,`avatarImageBase64` = ?,`avatarUpdatedAtMillis` = ?,`avatarEventId` = ? WHERE `groupId` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final GroupConversationEntity entity) {
        if (entity.getGroupId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getGroupId());
        }
        if (entity.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getName());
        }
        if (entity.getCreatedBy() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getCreatedBy());
        }
        statement.bindLong(4, entity.getCreatedAtMillis());
        final int _tmp = entity.getPendingInvite() ? 1 : 0;
        statement.bindLong(5, _tmp);
        if (entity.getPendingInviteFromAddress() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getPendingInviteFromAddress());
        }
        final int _tmp_1 = entity.isArchived() ? 1 : 0;
        statement.bindLong(7, _tmp_1);
        statement.bindLong(8, entity.getUpdatedAtMillis());
        if (entity.getAvatarEmoji() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getAvatarEmoji());
        }
        if (entity.getAvatarImageBase64() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getAvatarImageBase64());
        }
        if (entity.getAvatarUpdatedAtMillis() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getAvatarUpdatedAtMillis());
        }
        if (entity.getAvatarEventId() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getAvatarEventId());
        }
        if (entity.getGroupId() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getGroupId());
        }
      }
    };
    this.__insertionAdapterOfPresentationAssetEntity = new EntityInsertionAdapter<PresentationAssetEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `presentation_assets` (`assetId`,`kind`,`contentSha256Hex`,`mimeType`,`width`,`height`,`byteCount`,`compactBytes`,`managedLocalPath`,`createdAtMillis`,`updatedAtMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PresentationAssetEntity entity) {
        if (entity.getAssetId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getAssetId());
        }
        if (entity.getKind() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getKind());
        }
        if (entity.getContentSha256Hex() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getContentSha256Hex());
        }
        if (entity.getMimeType() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getMimeType());
        }
        if (entity.getWidth() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getWidth());
        }
        if (entity.getHeight() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getHeight());
        }
        statement.bindLong(7, entity.getByteCount());
        if (entity.getCompactBytes() == null) {
          statement.bindNull(8);
        } else {
          statement.bindBlob(8, entity.getCompactBytes());
        }
        if (entity.getManagedLocalPath() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getManagedLocalPath());
        }
        statement.bindLong(10, entity.getCreatedAtMillis());
        statement.bindLong(11, entity.getUpdatedAtMillis());
      }
    };
    this.__insertionAdapterOfPresentationAssetBindingEntity = new EntityInsertionAdapter<PresentationAssetBindingEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `presentation_asset_bindings` (`ownerKind`,`ownerId`,`role`,`assetId`,`revisionCounter`,`revisionId`,`revisionKind`,`contentSha256Hex`,`state`,`sourceUpdatedAtMillis`,`boundAtMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PresentationAssetBindingEntity entity) {
        if (entity.getOwnerKind() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getOwnerKind());
        }
        if (entity.getOwnerId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getOwnerId());
        }
        if (entity.getRole() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getRole());
        }
        if (entity.getAssetId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getAssetId());
        }
        statement.bindLong(5, entity.getRevisionCounter());
        if (entity.getRevisionId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getRevisionId());
        }
        if (entity.getRevisionKind() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getRevisionKind());
        }
        if (entity.getContentSha256Hex() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getContentSha256Hex());
        }
        if (entity.getState() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getState());
        }
        statement.bindLong(10, entity.getSourceUpdatedAtMillis());
        statement.bindLong(11, entity.getBoundAtMillis());
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM group_conversations WHERE groupId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM group_conversations";
        return _query;
      }
    };
  }

  @Override
  public Object updateRaw(final GroupConversationEntity group,
      final Continuation<? super Unit> arg1) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __updateAdapterOfGroupConversationEntity.handle(group);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, arg1);
  }

  @Override
  public Object upsertRaw(final GroupConversationEntity group,
      final Continuation<? super Unit> arg1) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfGroupConversationEntity.insert(group);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, arg1);
  }

  @Override
  public Object upsertGroupPresentationAssetRaw(final PresentationAssetEntity asset,
      final Continuation<? super Unit> arg1) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfPresentationAssetEntity.insert(asset);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, arg1);
  }

  @Override
  public Object upsertGroupPresentationAssetBindingRaw(final PresentationAssetBindingEntity binding,
      final Continuation<? super Unit> arg1) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfPresentationAssetBindingEntity.insert(binding);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, arg1);
  }

  @Override
  public Object delete(final String groupId, final Continuation<? super Integer> arg1) {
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
  public Flow<List<GroupConversationEntity>> observeGroups() {
    final String _sql = "SELECT * FROM group_conversations ORDER BY isArchived ASC, updatedAtMillis DESC, name COLLATE NOCASE ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"group_conversations"}, new Callable<List<GroupConversationEntity>>() {
      @Override
      @NonNull
      public List<GroupConversationEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfCreatedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "createdBy");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfPendingInvite = CursorUtil.getColumnIndexOrThrow(_cursor, "pendingInvite");
          final int _cursorIndexOfPendingInviteFromAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "pendingInviteFromAddress");
          final int _cursorIndexOfIsArchived = CursorUtil.getColumnIndexOrThrow(_cursor, "isArchived");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final int _cursorIndexOfAvatarEmoji = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarEmoji");
          final int _cursorIndexOfAvatarImageBase64 = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarImageBase64");
          final int _cursorIndexOfAvatarUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarUpdatedAtMillis");
          final int _cursorIndexOfAvatarEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarEventId");
          final List<GroupConversationEntity> _result = new ArrayList<GroupConversationEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final GroupConversationEntity _item;
            final String _tmpGroupId;
            if (_cursor.isNull(_cursorIndexOfGroupId)) {
              _tmpGroupId = null;
            } else {
              _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
            }
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final String _tmpCreatedBy;
            if (_cursor.isNull(_cursorIndexOfCreatedBy)) {
              _tmpCreatedBy = null;
            } else {
              _tmpCreatedBy = _cursor.getString(_cursorIndexOfCreatedBy);
            }
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final boolean _tmpPendingInvite;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfPendingInvite);
            _tmpPendingInvite = _tmp != 0;
            final String _tmpPendingInviteFromAddress;
            if (_cursor.isNull(_cursorIndexOfPendingInviteFromAddress)) {
              _tmpPendingInviteFromAddress = null;
            } else {
              _tmpPendingInviteFromAddress = _cursor.getString(_cursorIndexOfPendingInviteFromAddress);
            }
            final boolean _tmpIsArchived;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsArchived);
            _tmpIsArchived = _tmp_1 != 0;
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            final String _tmpAvatarEmoji;
            if (_cursor.isNull(_cursorIndexOfAvatarEmoji)) {
              _tmpAvatarEmoji = null;
            } else {
              _tmpAvatarEmoji = _cursor.getString(_cursorIndexOfAvatarEmoji);
            }
            final String _tmpAvatarImageBase64;
            if (_cursor.isNull(_cursorIndexOfAvatarImageBase64)) {
              _tmpAvatarImageBase64 = null;
            } else {
              _tmpAvatarImageBase64 = _cursor.getString(_cursorIndexOfAvatarImageBase64);
            }
            final Long _tmpAvatarUpdatedAtMillis;
            if (_cursor.isNull(_cursorIndexOfAvatarUpdatedAtMillis)) {
              _tmpAvatarUpdatedAtMillis = null;
            } else {
              _tmpAvatarUpdatedAtMillis = _cursor.getLong(_cursorIndexOfAvatarUpdatedAtMillis);
            }
            final String _tmpAvatarEventId;
            if (_cursor.isNull(_cursorIndexOfAvatarEventId)) {
              _tmpAvatarEventId = null;
            } else {
              _tmpAvatarEventId = _cursor.getString(_cursorIndexOfAvatarEventId);
            }
            _item = new GroupConversationEntity(_tmpGroupId,_tmpName,_tmpCreatedBy,_tmpCreatedAtMillis,_tmpPendingInvite,_tmpPendingInviteFromAddress,_tmpIsArchived,_tmpUpdatedAtMillis,_tmpAvatarEmoji,_tmpAvatarImageBase64,_tmpAvatarUpdatedAtMillis,_tmpAvatarEventId);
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
  public Object get(final String groupId,
      final Continuation<? super GroupConversationEntity> arg1) {
    final String _sql = "SELECT * FROM group_conversations WHERE groupId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<GroupConversationEntity>() {
      @Override
      @Nullable
      public GroupConversationEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfCreatedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "createdBy");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfPendingInvite = CursorUtil.getColumnIndexOrThrow(_cursor, "pendingInvite");
          final int _cursorIndexOfPendingInviteFromAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "pendingInviteFromAddress");
          final int _cursorIndexOfIsArchived = CursorUtil.getColumnIndexOrThrow(_cursor, "isArchived");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final int _cursorIndexOfAvatarEmoji = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarEmoji");
          final int _cursorIndexOfAvatarImageBase64 = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarImageBase64");
          final int _cursorIndexOfAvatarUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarUpdatedAtMillis");
          final int _cursorIndexOfAvatarEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarEventId");
          final GroupConversationEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpGroupId;
            if (_cursor.isNull(_cursorIndexOfGroupId)) {
              _tmpGroupId = null;
            } else {
              _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
            }
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final String _tmpCreatedBy;
            if (_cursor.isNull(_cursorIndexOfCreatedBy)) {
              _tmpCreatedBy = null;
            } else {
              _tmpCreatedBy = _cursor.getString(_cursorIndexOfCreatedBy);
            }
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final boolean _tmpPendingInvite;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfPendingInvite);
            _tmpPendingInvite = _tmp != 0;
            final String _tmpPendingInviteFromAddress;
            if (_cursor.isNull(_cursorIndexOfPendingInviteFromAddress)) {
              _tmpPendingInviteFromAddress = null;
            } else {
              _tmpPendingInviteFromAddress = _cursor.getString(_cursorIndexOfPendingInviteFromAddress);
            }
            final boolean _tmpIsArchived;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsArchived);
            _tmpIsArchived = _tmp_1 != 0;
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            final String _tmpAvatarEmoji;
            if (_cursor.isNull(_cursorIndexOfAvatarEmoji)) {
              _tmpAvatarEmoji = null;
            } else {
              _tmpAvatarEmoji = _cursor.getString(_cursorIndexOfAvatarEmoji);
            }
            final String _tmpAvatarImageBase64;
            if (_cursor.isNull(_cursorIndexOfAvatarImageBase64)) {
              _tmpAvatarImageBase64 = null;
            } else {
              _tmpAvatarImageBase64 = _cursor.getString(_cursorIndexOfAvatarImageBase64);
            }
            final Long _tmpAvatarUpdatedAtMillis;
            if (_cursor.isNull(_cursorIndexOfAvatarUpdatedAtMillis)) {
              _tmpAvatarUpdatedAtMillis = null;
            } else {
              _tmpAvatarUpdatedAtMillis = _cursor.getLong(_cursorIndexOfAvatarUpdatedAtMillis);
            }
            final String _tmpAvatarEventId;
            if (_cursor.isNull(_cursorIndexOfAvatarEventId)) {
              _tmpAvatarEventId = null;
            } else {
              _tmpAvatarEventId = _cursor.getString(_cursorIndexOfAvatarEventId);
            }
            _result = new GroupConversationEntity(_tmpGroupId,_tmpName,_tmpCreatedBy,_tmpCreatedAtMillis,_tmpPendingInvite,_tmpPendingInviteFromAddress,_tmpIsArchived,_tmpUpdatedAtMillis,_tmpAvatarEmoji,_tmpAvatarImageBase64,_tmpAvatarUpdatedAtMillis,_tmpAvatarEventId);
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
  public Object listActiveGroups(final Continuation<? super List<GroupConversationEntity>> arg0) {
    final String _sql = "SELECT * FROM group_conversations WHERE isArchived = 0 ORDER BY updatedAtMillis DESC, name COLLATE NOCASE ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<GroupConversationEntity>>() {
      @Override
      @NonNull
      public List<GroupConversationEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfCreatedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "createdBy");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfPendingInvite = CursorUtil.getColumnIndexOrThrow(_cursor, "pendingInvite");
          final int _cursorIndexOfPendingInviteFromAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "pendingInviteFromAddress");
          final int _cursorIndexOfIsArchived = CursorUtil.getColumnIndexOrThrow(_cursor, "isArchived");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final int _cursorIndexOfAvatarEmoji = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarEmoji");
          final int _cursorIndexOfAvatarImageBase64 = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarImageBase64");
          final int _cursorIndexOfAvatarUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarUpdatedAtMillis");
          final int _cursorIndexOfAvatarEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarEventId");
          final List<GroupConversationEntity> _result = new ArrayList<GroupConversationEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final GroupConversationEntity _item;
            final String _tmpGroupId;
            if (_cursor.isNull(_cursorIndexOfGroupId)) {
              _tmpGroupId = null;
            } else {
              _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
            }
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final String _tmpCreatedBy;
            if (_cursor.isNull(_cursorIndexOfCreatedBy)) {
              _tmpCreatedBy = null;
            } else {
              _tmpCreatedBy = _cursor.getString(_cursorIndexOfCreatedBy);
            }
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final boolean _tmpPendingInvite;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfPendingInvite);
            _tmpPendingInvite = _tmp != 0;
            final String _tmpPendingInviteFromAddress;
            if (_cursor.isNull(_cursorIndexOfPendingInviteFromAddress)) {
              _tmpPendingInviteFromAddress = null;
            } else {
              _tmpPendingInviteFromAddress = _cursor.getString(_cursorIndexOfPendingInviteFromAddress);
            }
            final boolean _tmpIsArchived;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsArchived);
            _tmpIsArchived = _tmp_1 != 0;
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            final String _tmpAvatarEmoji;
            if (_cursor.isNull(_cursorIndexOfAvatarEmoji)) {
              _tmpAvatarEmoji = null;
            } else {
              _tmpAvatarEmoji = _cursor.getString(_cursorIndexOfAvatarEmoji);
            }
            final String _tmpAvatarImageBase64;
            if (_cursor.isNull(_cursorIndexOfAvatarImageBase64)) {
              _tmpAvatarImageBase64 = null;
            } else {
              _tmpAvatarImageBase64 = _cursor.getString(_cursorIndexOfAvatarImageBase64);
            }
            final Long _tmpAvatarUpdatedAtMillis;
            if (_cursor.isNull(_cursorIndexOfAvatarUpdatedAtMillis)) {
              _tmpAvatarUpdatedAtMillis = null;
            } else {
              _tmpAvatarUpdatedAtMillis = _cursor.getLong(_cursorIndexOfAvatarUpdatedAtMillis);
            }
            final String _tmpAvatarEventId;
            if (_cursor.isNull(_cursorIndexOfAvatarEventId)) {
              _tmpAvatarEventId = null;
            } else {
              _tmpAvatarEventId = _cursor.getString(_cursorIndexOfAvatarEventId);
            }
            _item = new GroupConversationEntity(_tmpGroupId,_tmpName,_tmpCreatedBy,_tmpCreatedAtMillis,_tmpPendingInvite,_tmpPendingInviteFromAddress,_tmpIsArchived,_tmpUpdatedAtMillis,_tmpAvatarEmoji,_tmpAvatarImageBase64,_tmpAvatarUpdatedAtMillis,_tmpAvatarEventId);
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
  public Object listPushRegistrationEligibleGroupIds(final String address,
      final Continuation<? super List<String>> arg1) {
    final String _sql = "SELECT groupId FROM group_conversations WHERE isArchived = 0 AND pendingInvite = 0 AND EXISTS (SELECT 1 FROM group_participants WHERE group_participants.groupId = group_conversations.groupId AND lower(group_participants.address) = lower(?) AND group_participants.state = 'joined') ORDER BY updatedAtMillis DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (address == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, address);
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
  public Object groupAssetBindingForWrite(final String ownerKind, final String ownerId,
      final String role, final Continuation<? super PresentationAssetBindingEntity> arg3) {
    final String _sql = "SELECT * FROM presentation_asset_bindings WHERE ownerKind = ? AND ownerId = ? AND role = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (ownerKind == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, ownerKind);
    }
    _argIndex = 2;
    if (ownerId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, ownerId);
    }
    _argIndex = 3;
    if (role == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, role);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<PresentationAssetBindingEntity>() {
      @Override
      @Nullable
      public PresentationAssetBindingEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfOwnerKind = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerKind");
          final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerId");
          final int _cursorIndexOfRole = CursorUtil.getColumnIndexOrThrow(_cursor, "role");
          final int _cursorIndexOfAssetId = CursorUtil.getColumnIndexOrThrow(_cursor, "assetId");
          final int _cursorIndexOfRevisionCounter = CursorUtil.getColumnIndexOrThrow(_cursor, "revisionCounter");
          final int _cursorIndexOfRevisionId = CursorUtil.getColumnIndexOrThrow(_cursor, "revisionId");
          final int _cursorIndexOfRevisionKind = CursorUtil.getColumnIndexOrThrow(_cursor, "revisionKind");
          final int _cursorIndexOfContentSha256Hex = CursorUtil.getColumnIndexOrThrow(_cursor, "contentSha256Hex");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfSourceUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceUpdatedAtMillis");
          final int _cursorIndexOfBoundAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "boundAtMillis");
          final PresentationAssetBindingEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpOwnerKind;
            if (_cursor.isNull(_cursorIndexOfOwnerKind)) {
              _tmpOwnerKind = null;
            } else {
              _tmpOwnerKind = _cursor.getString(_cursorIndexOfOwnerKind);
            }
            final String _tmpOwnerId;
            if (_cursor.isNull(_cursorIndexOfOwnerId)) {
              _tmpOwnerId = null;
            } else {
              _tmpOwnerId = _cursor.getString(_cursorIndexOfOwnerId);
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
            final long _tmpRevisionCounter;
            _tmpRevisionCounter = _cursor.getLong(_cursorIndexOfRevisionCounter);
            final String _tmpRevisionId;
            if (_cursor.isNull(_cursorIndexOfRevisionId)) {
              _tmpRevisionId = null;
            } else {
              _tmpRevisionId = _cursor.getString(_cursorIndexOfRevisionId);
            }
            final String _tmpRevisionKind;
            if (_cursor.isNull(_cursorIndexOfRevisionKind)) {
              _tmpRevisionKind = null;
            } else {
              _tmpRevisionKind = _cursor.getString(_cursorIndexOfRevisionKind);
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
            final long _tmpSourceUpdatedAtMillis;
            _tmpSourceUpdatedAtMillis = _cursor.getLong(_cursorIndexOfSourceUpdatedAtMillis);
            final long _tmpBoundAtMillis;
            _tmpBoundAtMillis = _cursor.getLong(_cursorIndexOfBoundAtMillis);
            _result = new PresentationAssetBindingEntity(_tmpOwnerKind,_tmpOwnerId,_tmpRole,_tmpAssetId,_tmpRevisionCounter,_tmpRevisionId,_tmpRevisionKind,_tmpContentSha256Hex,_tmpState,_tmpSourceUpdatedAtMillis,_tmpBoundAtMillis);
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
  public Object groupPresentationAssetForReadback(final String assetId,
      final Continuation<? super PresentationAssetEntity> arg1) {
    final String _sql = "SELECT * FROM presentation_assets WHERE assetId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (assetId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, assetId);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<PresentationAssetEntity>() {
      @Override
      @Nullable
      public PresentationAssetEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfAssetId = CursorUtil.getColumnIndexOrThrow(_cursor, "assetId");
          final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
          final int _cursorIndexOfContentSha256Hex = CursorUtil.getColumnIndexOrThrow(_cursor, "contentSha256Hex");
          final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
          final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
          final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
          final int _cursorIndexOfByteCount = CursorUtil.getColumnIndexOrThrow(_cursor, "byteCount");
          final int _cursorIndexOfCompactBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "compactBytes");
          final int _cursorIndexOfManagedLocalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "managedLocalPath");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final PresentationAssetEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpAssetId;
            if (_cursor.isNull(_cursorIndexOfAssetId)) {
              _tmpAssetId = null;
            } else {
              _tmpAssetId = _cursor.getString(_cursorIndexOfAssetId);
            }
            final String _tmpKind;
            if (_cursor.isNull(_cursorIndexOfKind)) {
              _tmpKind = null;
            } else {
              _tmpKind = _cursor.getString(_cursorIndexOfKind);
            }
            final String _tmpContentSha256Hex;
            if (_cursor.isNull(_cursorIndexOfContentSha256Hex)) {
              _tmpContentSha256Hex = null;
            } else {
              _tmpContentSha256Hex = _cursor.getString(_cursorIndexOfContentSha256Hex);
            }
            final String _tmpMimeType;
            if (_cursor.isNull(_cursorIndexOfMimeType)) {
              _tmpMimeType = null;
            } else {
              _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
            }
            final Integer _tmpWidth;
            if (_cursor.isNull(_cursorIndexOfWidth)) {
              _tmpWidth = null;
            } else {
              _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
            }
            final Integer _tmpHeight;
            if (_cursor.isNull(_cursorIndexOfHeight)) {
              _tmpHeight = null;
            } else {
              _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
            }
            final long _tmpByteCount;
            _tmpByteCount = _cursor.getLong(_cursorIndexOfByteCount);
            final byte[] _tmpCompactBytes;
            if (_cursor.isNull(_cursorIndexOfCompactBytes)) {
              _tmpCompactBytes = null;
            } else {
              _tmpCompactBytes = _cursor.getBlob(_cursorIndexOfCompactBytes);
            }
            final String _tmpManagedLocalPath;
            if (_cursor.isNull(_cursorIndexOfManagedLocalPath)) {
              _tmpManagedLocalPath = null;
            } else {
              _tmpManagedLocalPath = _cursor.getString(_cursorIndexOfManagedLocalPath);
            }
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            _result = new PresentationAssetEntity(_tmpAssetId,_tmpKind,_tmpContentSha256Hex,_tmpMimeType,_tmpWidth,_tmpHeight,_tmpByteCount,_tmpCompactBytes,_tmpManagedLocalPath,_tmpCreatedAtMillis,_tmpUpdatedAtMillis);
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
  public Object upsert(final GroupConversationEntity group, final Continuation<? super Unit> arg1) {
    return GroupConversationDao.DefaultImpls.upsert(GroupConversationDao_Impl.this, group, arg1);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
