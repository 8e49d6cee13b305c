/*
 * Implements the chat overview data access on a RoomDatabase: it reads the visible chat list rows,
 * one migration-state row per schema version and one group read cursor per group, and writes these
 * through two upsert adapters and two shared UPDATE/DELETE statements. Each write runs in a
 * database transaction through CoroutinesRoom.execute, and each one-shot read resumes a suspended
 * caller with its result, while observeRows returns a Flow that re-runs its query when
 * chat_overview_rows changes. In each upsert adapter the insert and update halves bind the same
 * columns in the same order, and the update binds the key once more for its WHERE clause.
 * advanceGroupReadCursor runs the interface's own default body inside one transaction, passing
 * this object so that body's calls reach the methods here.
 */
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
import androidx.room.RoomDatabaseKt;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AlneMexChatOverviewDao_Impl implements AlneMexChatOverviewDao {
  // The one database that every adapter, shared statement and query in this class runs against;
  // the transactions begun in the methods below and in withTransaction are all on this same
  // instance.
  private final RoomDatabase __db;

  // Writes migration-state rows keyed by schemaVersion: upsert tries the INSERT below and, when it
  // fails on a uniqueness conflict, runs the UPDATE instead, so storing the same version twice
  // rewrites the existing row.
  private final EntityUpsertionAdapter<AlneMexChatOverviewMigrationStateEntity> __upsertionAdapterOfAlneMexChatOverviewMigrationStateEntity;

  // Same insert-then-update upsert for read cursors; the UPDATE matches on groupId, so a
  // conflicting write for a group rewrites that group's row instead of adding a second one.
  private final EntityUpsertionAdapter<GroupChatReadCursorEntity> __upsertionAdapterOfGroupChatReadCursorEntity;

  // One compiled UPDATE shared by every call to expireRetainedGroupPreview; that method acquires
  // it, binds its two values and releases it.
  private final SharedSQLiteStatement __preparedStmtOfExpireRetainedGroupPreview;

  // Shared DELETE used by clearGroupReadCursors; it has no placeholders, so nothing is bound
  // before it runs.
  private final SharedSQLiteStatement __preparedStmtOfClearGroupReadCursors;

  // Builds every adapter and shared statement against the given database once, so each later call
  // only binds values and executes.
  public AlneMexChatOverviewDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // The insertion half is the first attempt; the update half passed as the second argument only
    // runs when that insert conflicts with an existing key.
    this.__upsertionAdapterOfAlneMexChatOverviewMigrationStateEntity = new EntityUpsertionAdapter<AlneMexChatOverviewMigrationStateEntity>(new EntityInsertionAdapter<AlneMexChatOverviewMigrationStateEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The column order here fixes bind positions 1 to 7 in the bind method below; adding a
        // column means changing this string, the UPDATE string and both bind methods together.
        return "INSERT INTO `chat_overview_migration_state` (`schemaVersion`,`legacyGroupReadCursorComplete`,`messageProjectionComplete`,`fastProjectionComplete`,`groupProjectionComplete`,`completedAtMillis`,`updatedAtMillis`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final AlneMexChatOverviewMigrationStateEntity entity) {
        // Booleans are stored as 1 or 0 and read back as nonzero-means-true in migrationState, so
        // both sides must agree on this encoding.
        statement.bindLong(1, entity.getSchemaVersion());
        final int _tmp = entity.getLegacyGroupReadCursorComplete() ? 1 : 0;
        statement.bindLong(2, _tmp);
        final int _tmp_1 = entity.getMessageProjectionComplete() ? 1 : 0;
        statement.bindLong(3, _tmp_1);
        final int _tmp_2 = entity.getFastProjectionComplete() ? 1 : 0;
        statement.bindLong(4, _tmp_2);
        final int _tmp_3 = entity.getGroupProjectionComplete() ? 1 : 0;
        statement.bindLong(5, _tmp_3);
        // completedAtMillis is a nullable Long; bindLong takes a primitive, so unboxing a null
        // here would throw, and the explicit bindNull stores SQL NULL instead.
        if (entity.getCompletedAtMillis() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getCompletedAtMillis());
        }
        statement.bindLong(7, entity.getUpdatedAtMillis());
      }
    }, new EntityDeletionOrUpdateAdapter<AlneMexChatOverviewMigrationStateEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The key column is both set and matched, so an update only rewrites the row whose
        // schemaVersion equals the entity's; positions 1 and 8 get the same value, leaving the key
        // itself unchanged.
        return "UPDATE `chat_overview_migration_state` SET `schemaVersion` = ?,`legacyGroupReadCursorComplete` = ?,`messageProjectionComplete` = ?,`fastProjectionComplete` = ?,`groupProjectionComplete` = ?,`completedAtMillis` = ?,`updatedAtMillis` = ? WHERE `schemaVersion` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final AlneMexChatOverviewMigrationStateEntity entity) {
        statement.bindLong(1, entity.getSchemaVersion());
        final int _tmp = entity.getLegacyGroupReadCursorComplete() ? 1 : 0;
        statement.bindLong(2, _tmp);
        final int _tmp_1 = entity.getMessageProjectionComplete() ? 1 : 0;
        statement.bindLong(3, _tmp_1);
        final int _tmp_2 = entity.getFastProjectionComplete() ? 1 : 0;
        statement.bindLong(4, _tmp_2);
        final int _tmp_3 = entity.getGroupProjectionComplete() ? 1 : 0;
        statement.bindLong(5, _tmp_3);
        if (entity.getCompletedAtMillis() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getCompletedAtMillis());
        }
        statement.bindLong(7, entity.getUpdatedAtMillis());
        // Position 8 feeds the WHERE clause; an entity with schemaVersion 3, for example, updates
        // only the row holding schemaVersion 3.
        statement.bindLong(8, entity.getSchemaVersion());
      }
    });
    this.__upsertionAdapterOfGroupChatReadCursorEntity = new EntityUpsertionAdapter<GroupChatReadCursorEntity>(new EntityInsertionAdapter<GroupChatReadCursorEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Four columns, every one bound as a value with no NULL case: groupId as a string and the
        // three numbers as longs.
        return "INSERT INTO `group_chat_read_cursors` (`groupId`,`messageCreatedAtMillis`,`localMessageId`,`updatedAtMillis`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final GroupChatReadCursorEntity entity) {
        statement.bindString(1, entity.getGroupId());
        statement.bindLong(2, entity.getMessageCreatedAtMillis());
        statement.bindLong(3, entity.getLocalMessageId());
        statement.bindLong(4, entity.getUpdatedAtMillis());
      }
    }, new EntityDeletionOrUpdateAdapter<GroupChatReadCursorEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Keyed on groupId, bound again at position 5, so that group's row is rewritten in place
        // with the new message time, local message id and update time.
        return "UPDATE `group_chat_read_cursors` SET `groupId` = ?,`messageCreatedAtMillis` = ?,`localMessageId` = ?,`updatedAtMillis` = ? WHERE `groupId` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final GroupChatReadCursorEntity entity) {
        statement.bindString(1, entity.getGroupId());
        statement.bindLong(2, entity.getMessageCreatedAtMillis());
        statement.bindLong(3, entity.getLocalMessageId());
        statement.bindLong(4, entity.getUpdatedAtMillis());
        statement.bindString(5, entity.getGroupId());
      }
    });
    // SharedSQLiteStatement keeps one compiled statement and hands it out on acquire; the SQL text
    // is fixed and only the two bound values change between calls.
    this.__preparedStmtOfExpireRetainedGroupPreview = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // For one group's row whose preview still comes from the group transport and is older than
        // the cutoff, this resets the preview: a pending invite shows 'pending_invite' dated at
        // groupUpdatedAtMillis, any other row shows 'none' dated at groupCreatedAtMillis, a NULL
        // date becomes 0, and unread drops to 0. With cutoff 1000, a non-invite row at 900 with
        // groupCreatedAtMillis 500 becomes 'none' at 500; a row at exactly 1000 is untouched. As
        // previewTransport becomes NULL, repeating the call matches nothing.
        final String _query = "\n"
                + "        UPDATE chat_overview_rows\n"
                + "        SET previewKind = CASE WHEN groupPendingInvite = 1 THEN 'pending_invite' ELSE 'none' END,\n"
                + "            previewText = NULL,\n"
                + "            previewOutbound = 0,\n"
                + "            previewTransport = NULL,\n"
                + "            lastActivityAtMillis = CASE\n"
                + "                WHEN groupPendingInvite = 1 THEN COALESCE(groupUpdatedAtMillis, 0)\n"
                + "                ELSE COALESCE(groupCreatedAtMillis, 0)\n"
                + "            END,\n"
                + "            unreadInboundCount = 0\n"
                + "        WHERE groupId = ?\n"
                + "          AND previewTransport = 'group'\n"
                + "          AND lastActivityAtMillis < ?\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfClearGroupReadCursors = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Unconditional delete of every stored read cursor, for all groups at once.
        final String _query = "DELETE FROM group_chat_read_cursors";
        return _query;
      }
    };
  }

  @Override
  public Object advanceGroupReadCursor(final String groupId, final long messageCreatedAtMillis,
      final long localMessageId, final long updatedAtMillis,
      final Continuation<? super Unit> $completion) {
    // Runs the interface's default body inside withTransaction, passing this object and the
    // continuation, so all the calls that body makes on this DAO commit together or roll back
    // together; the suspending caller resumes once that transaction ends.
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> AlneMexChatOverviewDao.DefaultImpls.advanceGroupReadCursor(AlneMexChatOverviewDao_Impl.this, groupId, messageCreatedAtMillis, localMessageId, updatedAtMillis, __cont), $completion);
  }

  @Override
  public Object expireRetainedGroupPreview(final String groupId, final long cutoffMillis,
      final Continuation<? super Integer> $completion) {
    // The true flag makes Room run this callable in its transaction context instead of on the
    // caller's thread; the explicit begin and end below are what wrap the UPDATE in a transaction.
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfExpireRetainedGroupPreview.acquire();
        int _argIndex = 1;
        // groupId fills the first placeholder and cutoffMillis the second, matching the order of
        // the two ? in the SQL.
        _stmt.bindString(_argIndex, groupId);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, cutoffMillis);
        try {
          __db.beginTransaction();
          try {
            // executeUpdateDelete returns how many rows changed: 1 when the group's row qualified,
            // 0 when it is absent, not group-transported or not older than the cutoff.
            final Integer _result = _stmt.executeUpdateDelete();
            // Marking success before endTransaction is what commits; if the update throws, this
            // line is skipped and endTransaction rolls back.
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Release sits in the outer finally so the shared statement is handed back even when the
          // transaction throws, letting the next call reuse it.
          __preparedStmtOfExpireRetainedGroupPreview.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object clearGroupReadCursors(final Continuation<? super Integer> $completion) {
    // Same transactional pattern as expireRetainedGroupPreview, with nothing to bind before
    // executing.
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearGroupReadCursors.acquire();
        try {
          __db.beginTransaction();
          try {
            // The count of deleted cursor rows, 0 when the table was already empty.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfClearGroupReadCursors.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object upsertMigrationState(final AlneMexChatOverviewMigrationStateEntity state,
      final Continuation<? super Unit> $completion) {
    // Runs the upsert in one transaction so the insert attempt and any fallback update act as a
    // single unit; Unit is returned once it commits.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // For a new schemaVersion the insert succeeds; when a row for that version already
          // exists the insert conflicts and the update rewrites all seven columns.
          __upsertionAdapterOfAlneMexChatOverviewMigrationStateEntity.upsert(state);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object upsertGroupReadCursorRaw(final GroupChatReadCursorEntity cursor,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Writes the cursor exactly as passed, with no comparison against the stored row in this
          // method, so whatever values arrive replace the current ones; a caller wanting the
          // cursor to move only forward must check first.
          __upsertionAdapterOfGroupChatReadCursorEntity.upsert(cursor);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object migrationState(final int schemaVersion,
      final Continuation<? super AlneMexChatOverviewMigrationStateEntity> $completion) {
    final String _sql = "SELECT * FROM chat_overview_migration_state WHERE schemaVersion = ? LIMIT 1";
    // Each call takes its own query object from Room's pool with one argument slot and releases it
    // in the finally after the single read.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, schemaVersion);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false means a plain read outside a transaction; the callable runs off the caller's thread
    // and its result, possibly null, resumes the caller.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<AlneMexChatOverviewMigrationStateEntity>() {
      @Override
      @Nullable
      public AlneMexChatOverviewMigrationStateEntity call() throws Exception {
        // false for the copy flag and null for the signal give a live cursor over the result,
        // which the finally closes after mapping.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are found by name, so SELECT * maps correctly regardless of the table's column
          // order; a column missing from the result makes this lookup throw.
          final int _cursorIndexOfSchemaVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "schemaVersion");
          final int _cursorIndexOfLegacyGroupReadCursorComplete = CursorUtil.getColumnIndexOrThrow(_cursor, "legacyGroupReadCursorComplete");
          final int _cursorIndexOfMessageProjectionComplete = CursorUtil.getColumnIndexOrThrow(_cursor, "messageProjectionComplete");
          final int _cursorIndexOfFastProjectionComplete = CursorUtil.getColumnIndexOrThrow(_cursor, "fastProjectionComplete");
          final int _cursorIndexOfGroupProjectionComplete = CursorUtil.getColumnIndexOrThrow(_cursor, "groupProjectionComplete");
          final int _cursorIndexOfCompletedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "completedAtMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final AlneMexChatOverviewMigrationStateEntity _result;
          // LIMIT 1 and moveToFirst yield at most one entity; with no row for the requested
          // version the result is null, meaning no state has been stored for it.
          if (_cursor.moveToFirst()) {
            final int _tmpSchemaVersion;
            _tmpSchemaVersion = _cursor.getInt(_cursorIndexOfSchemaVersion);
            final boolean _tmpLegacyGroupReadCursorComplete;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfLegacyGroupReadCursorComplete);
            // Any nonzero integer reads as true, matching the 1 and 0 the adapters write.
            _tmpLegacyGroupReadCursorComplete = _tmp != 0;
            final boolean _tmpMessageProjectionComplete;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfMessageProjectionComplete);
            _tmpMessageProjectionComplete = _tmp_1 != 0;
            final boolean _tmpFastProjectionComplete;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfFastProjectionComplete);
            _tmpFastProjectionComplete = _tmp_2 != 0;
            final boolean _tmpGroupProjectionComplete;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfGroupProjectionComplete);
            _tmpGroupProjectionComplete = _tmp_3 != 0;
            final Long _tmpCompletedAtMillis;
            // completedAtMillis goes through isNull first because getLong returns a primitive, so
            // a stored NULL would otherwise come back as a number instead of null.
            if (_cursor.isNull(_cursorIndexOfCompletedAtMillis)) {
              _tmpCompletedAtMillis = null;
            } else {
              _tmpCompletedAtMillis = _cursor.getLong(_cursorIndexOfCompletedAtMillis);
            }
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            _result = new AlneMexChatOverviewMigrationStateEntity(_tmpSchemaVersion,_tmpLegacyGroupReadCursorComplete,_tmpMessageProjectionComplete,_tmpFastProjectionComplete,_tmpGroupProjectionComplete,_tmpCompletedAtMillis,_tmpUpdatedAtMillis);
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
  public Flow<List<AlneMexChatOverviewRow>> observeRows() {
    // Lists visible rows except those whose trimmed conversationId starts with 'group_transport_';
    // the IS NULL branch keeps rows with no conversationId, since substr of NULL makes the
    // comparison NULL, which WHERE treats as false. Example: ' group_transport_x' is hidden, while
    // 'dm_7' and NULL are kept. Newest activity comes first and chatKey breaks ties, so two rows
    // at time 500 with keys 'a' and 'b' list 'a' first.
    final String _sql = "SELECT * FROM chat_overview_rows WHERE visible = 1 AND (conversationId IS NULL OR substr(trim(conversationId), 1, length('group_transport_')) != 'group_transport_') ORDER BY lastActivityAtMillis DESC, chatKey ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // createFlow re-runs the callable and emits a fresh list whenever Room reports a write to
    // chat_overview_rows, the only table named here; writes to other tables never trigger it.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"chat_overview_rows"}, new Callable<List<AlneMexChatOverviewRow>>() {
      @Override
      @NonNull
      public List<AlneMexChatOverviewRow> call() throws Exception {
        // Each emission opens a fresh cursor over the same reusable query object.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfChatKey = CursorUtil.getColumnIndexOrThrow(_cursor, "chatKey");
          final int _cursorIndexOfChatKind = CursorUtil.getColumnIndexOrThrow(_cursor, "chatKind");
          final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationId");
          final int _cursorIndexOfPeerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "peerAddress");
          final int _cursorIndexOfConversationAlias = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationAlias");
          final int _cursorIndexOfConversationCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationCreatedAtMillis");
          final int _cursorIndexOfContactAlias = CursorUtil.getColumnIndexOrThrow(_cursor, "contactAlias");
          final int _cursorIndexOfContactDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "contactDisplayName");
          final int _cursorIndexOfContactKnsDomain = CursorUtil.getColumnIndexOrThrow(_cursor, "contactKnsDomain");
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfGroupName = CursorUtil.getColumnIndexOrThrow(_cursor, "groupName");
          final int _cursorIndexOfGroupCreatedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "groupCreatedBy");
          final int _cursorIndexOfGroupCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "groupCreatedAtMillis");
          final int _cursorIndexOfGroupPendingInvite = CursorUtil.getColumnIndexOrThrow(_cursor, "groupPendingInvite");
          final int _cursorIndexOfGroupPendingInviteFromAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "groupPendingInviteFromAddress");
          final int _cursorIndexOfGroupUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "groupUpdatedAtMillis");
          final int _cursorIndexOfPreviewKind = CursorUtil.getColumnIndexOrThrow(_cursor, "previewKind");
          final int _cursorIndexOfPreviewText = CursorUtil.getColumnIndexOrThrow(_cursor, "previewText");
          final int _cursorIndexOfPreviewOutbound = CursorUtil.getColumnIndexOrThrow(_cursor, "previewOutbound");
          final int _cursorIndexOfPreviewTransport = CursorUtil.getColumnIndexOrThrow(_cursor, "previewTransport");
          final int _cursorIndexOfLastActivityAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "lastActivityAtMillis");
          final int _cursorIndexOfUnreadInboundCount = CursorUtil.getColumnIndexOrThrow(_cursor, "unreadInboundCount");
          final int _cursorIndexOfVisible = CursorUtil.getColumnIndexOrThrow(_cursor, "visible");
          final int _cursorIndexOfProjectionVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "projectionVersion");
          // Presized to the cursor's row count; no matching rows gives an empty list, never null.
          final List<AlneMexChatOverviewRow> _result = new ArrayList<AlneMexChatOverviewRow>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final AlneMexChatOverviewRow _item;
            final String _tmpChatKey;
            _tmpChatKey = _cursor.getString(_cursorIndexOfChatKey);
            final String _tmpChatKind;
            _tmpChatKind = _cursor.getString(_cursorIndexOfChatKind);
            final String _tmpConversationId;
            // Every nullable text or time column is checked with isNull so SQL NULL stays null on
            // the row object, while chatKey, chatKind, previewKind, lastActivityAtMillis,
            // unreadInboundCount and projectionVersion are read without a check.
            if (_cursor.isNull(_cursorIndexOfConversationId)) {
              _tmpConversationId = null;
            } else {
              _tmpConversationId = _cursor.getString(_cursorIndexOfConversationId);
            }
            final String _tmpPeerAddress;
            if (_cursor.isNull(_cursorIndexOfPeerAddress)) {
              _tmpPeerAddress = null;
            } else {
              _tmpPeerAddress = _cursor.getString(_cursorIndexOfPeerAddress);
            }
            final String _tmpConversationAlias;
            if (_cursor.isNull(_cursorIndexOfConversationAlias)) {
              _tmpConversationAlias = null;
            } else {
              _tmpConversationAlias = _cursor.getString(_cursorIndexOfConversationAlias);
            }
            final Long _tmpConversationCreatedAtMillis;
            if (_cursor.isNull(_cursorIndexOfConversationCreatedAtMillis)) {
              _tmpConversationCreatedAtMillis = null;
            } else {
              _tmpConversationCreatedAtMillis = _cursor.getLong(_cursorIndexOfConversationCreatedAtMillis);
            }
            final String _tmpContactAlias;
            if (_cursor.isNull(_cursorIndexOfContactAlias)) {
              _tmpContactAlias = null;
            } else {
              _tmpContactAlias = _cursor.getString(_cursorIndexOfContactAlias);
            }
            final String _tmpContactDisplayName;
            if (_cursor.isNull(_cursorIndexOfContactDisplayName)) {
              _tmpContactDisplayName = null;
            } else {
              _tmpContactDisplayName = _cursor.getString(_cursorIndexOfContactDisplayName);
            }
            final String _tmpContactKnsDomain;
            if (_cursor.isNull(_cursorIndexOfContactKnsDomain)) {
              _tmpContactKnsDomain = null;
            } else {
              _tmpContactKnsDomain = _cursor.getString(_cursorIndexOfContactKnsDomain);
            }
            final String _tmpGroupId;
            if (_cursor.isNull(_cursorIndexOfGroupId)) {
              _tmpGroupId = null;
            } else {
              _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
            }
            final String _tmpGroupName;
            if (_cursor.isNull(_cursorIndexOfGroupName)) {
              _tmpGroupName = null;
            } else {
              _tmpGroupName = _cursor.getString(_cursorIndexOfGroupName);
            }
            final String _tmpGroupCreatedBy;
            if (_cursor.isNull(_cursorIndexOfGroupCreatedBy)) {
              _tmpGroupCreatedBy = null;
            } else {
              _tmpGroupCreatedBy = _cursor.getString(_cursorIndexOfGroupCreatedBy);
            }
            final Long _tmpGroupCreatedAtMillis;
            if (_cursor.isNull(_cursorIndexOfGroupCreatedAtMillis)) {
              _tmpGroupCreatedAtMillis = null;
            } else {
              _tmpGroupCreatedAtMillis = _cursor.getLong(_cursorIndexOfGroupCreatedAtMillis);
            }
            final boolean _tmpGroupPendingInvite;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfGroupPendingInvite);
            // groupPendingInvite, previewOutbound and visible are stored as integers and mapped as
            // nonzero-means-true.
            _tmpGroupPendingInvite = _tmp != 0;
            final String _tmpGroupPendingInviteFromAddress;
            if (_cursor.isNull(_cursorIndexOfGroupPendingInviteFromAddress)) {
              _tmpGroupPendingInviteFromAddress = null;
            } else {
              _tmpGroupPendingInviteFromAddress = _cursor.getString(_cursorIndexOfGroupPendingInviteFromAddress);
            }
            final Long _tmpGroupUpdatedAtMillis;
            if (_cursor.isNull(_cursorIndexOfGroupUpdatedAtMillis)) {
              _tmpGroupUpdatedAtMillis = null;
            } else {
              _tmpGroupUpdatedAtMillis = _cursor.getLong(_cursorIndexOfGroupUpdatedAtMillis);
            }
            final String _tmpPreviewKind;
            _tmpPreviewKind = _cursor.getString(_cursorIndexOfPreviewKind);
            final String _tmpPreviewText;
            if (_cursor.isNull(_cursorIndexOfPreviewText)) {
              _tmpPreviewText = null;
            } else {
              _tmpPreviewText = _cursor.getString(_cursorIndexOfPreviewText);
            }
            final boolean _tmpPreviewOutbound;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfPreviewOutbound);
            _tmpPreviewOutbound = _tmp_1 != 0;
            final String _tmpPreviewTransport;
            if (_cursor.isNull(_cursorIndexOfPreviewTransport)) {
              _tmpPreviewTransport = null;
            } else {
              _tmpPreviewTransport = _cursor.getString(_cursorIndexOfPreviewTransport);
            }
            final long _tmpLastActivityAtMillis;
            _tmpLastActivityAtMillis = _cursor.getLong(_cursorIndexOfLastActivityAtMillis);
            final int _tmpUnreadInboundCount;
            _tmpUnreadInboundCount = _cursor.getInt(_cursorIndexOfUnreadInboundCount);
            final boolean _tmpVisible;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfVisible);
            _tmpVisible = _tmp_2 != 0;
            final int _tmpProjectionVersion;
            _tmpProjectionVersion = _cursor.getInt(_cursorIndexOfProjectionVersion);
            // Arguments follow the row type's constructor order, which mirrors the column lookups
            // above; a column added to the table needs a lookup and an argument here and in
            // listRows.
            _item = new AlneMexChatOverviewRow(_tmpChatKey,_tmpChatKind,_tmpConversationId,_tmpPeerAddress,_tmpConversationAlias,_tmpConversationCreatedAtMillis,_tmpContactAlias,_tmpContactDisplayName,_tmpContactKnsDomain,_tmpGroupId,_tmpGroupName,_tmpGroupCreatedBy,_tmpGroupCreatedAtMillis,_tmpGroupPendingInvite,_tmpGroupPendingInviteFromAddress,_tmpGroupUpdatedAtMillis,_tmpPreviewKind,_tmpPreviewText,_tmpPreviewOutbound,_tmpPreviewTransport,_tmpLastActivityAtMillis,_tmpUnreadInboundCount,_tmpVisible,_tmpProjectionVersion);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed after each run; the query object stays alive because the
          // Flow reruns the same query on every change.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The query object is released only when this callable is finalized, since every emission
        // of the Flow reuses it.
        _statement.release();
      }
    });
  }

  @Override
  public Object listRows(final Continuation<? super List<AlneMexChatOverviewRow>> $completion) {
    // Same filter and order as observeRows, returned once instead of as a stream; the two SQL
    // strings must stay identical for the list and the Flow to agree.
    final String _sql = "SELECT * FROM chat_overview_rows WHERE visible = 1 AND (conversationId IS NULL OR substr(trim(conversationId), 1, length('group_transport_')) != 'group_transport_') ORDER BY lastActivityAtMillis DESC, chatKey ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<AlneMexChatOverviewRow>>() {
      @Override
      @NonNull
      public List<AlneMexChatOverviewRow> call() throws Exception {
        // One cursor for this single read, mapped with the same column-by-name logic as
        // observeRows.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfChatKey = CursorUtil.getColumnIndexOrThrow(_cursor, "chatKey");
          final int _cursorIndexOfChatKind = CursorUtil.getColumnIndexOrThrow(_cursor, "chatKind");
          final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationId");
          final int _cursorIndexOfPeerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "peerAddress");
          final int _cursorIndexOfConversationAlias = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationAlias");
          final int _cursorIndexOfConversationCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationCreatedAtMillis");
          final int _cursorIndexOfContactAlias = CursorUtil.getColumnIndexOrThrow(_cursor, "contactAlias");
          final int _cursorIndexOfContactDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "contactDisplayName");
          final int _cursorIndexOfContactKnsDomain = CursorUtil.getColumnIndexOrThrow(_cursor, "contactKnsDomain");
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfGroupName = CursorUtil.getColumnIndexOrThrow(_cursor, "groupName");
          final int _cursorIndexOfGroupCreatedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "groupCreatedBy");
          final int _cursorIndexOfGroupCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "groupCreatedAtMillis");
          final int _cursorIndexOfGroupPendingInvite = CursorUtil.getColumnIndexOrThrow(_cursor, "groupPendingInvite");
          final int _cursorIndexOfGroupPendingInviteFromAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "groupPendingInviteFromAddress");
          final int _cursorIndexOfGroupUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "groupUpdatedAtMillis");
          final int _cursorIndexOfPreviewKind = CursorUtil.getColumnIndexOrThrow(_cursor, "previewKind");
          final int _cursorIndexOfPreviewText = CursorUtil.getColumnIndexOrThrow(_cursor, "previewText");
          final int _cursorIndexOfPreviewOutbound = CursorUtil.getColumnIndexOrThrow(_cursor, "previewOutbound");
          final int _cursorIndexOfPreviewTransport = CursorUtil.getColumnIndexOrThrow(_cursor, "previewTransport");
          final int _cursorIndexOfLastActivityAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "lastActivityAtMillis");
          final int _cursorIndexOfUnreadInboundCount = CursorUtil.getColumnIndexOrThrow(_cursor, "unreadInboundCount");
          final int _cursorIndexOfVisible = CursorUtil.getColumnIndexOrThrow(_cursor, "visible");
          final int _cursorIndexOfProjectionVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "projectionVersion");
          final List<AlneMexChatOverviewRow> _result = new ArrayList<AlneMexChatOverviewRow>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final AlneMexChatOverviewRow _item;
            final String _tmpChatKey;
            _tmpChatKey = _cursor.getString(_cursorIndexOfChatKey);
            final String _tmpChatKind;
            _tmpChatKind = _cursor.getString(_cursorIndexOfChatKind);
            final String _tmpConversationId;
            if (_cursor.isNull(_cursorIndexOfConversationId)) {
              _tmpConversationId = null;
            } else {
              _tmpConversationId = _cursor.getString(_cursorIndexOfConversationId);
            }
            final String _tmpPeerAddress;
            if (_cursor.isNull(_cursorIndexOfPeerAddress)) {
              _tmpPeerAddress = null;
            } else {
              _tmpPeerAddress = _cursor.getString(_cursorIndexOfPeerAddress);
            }
            final String _tmpConversationAlias;
            if (_cursor.isNull(_cursorIndexOfConversationAlias)) {
              _tmpConversationAlias = null;
            } else {
              _tmpConversationAlias = _cursor.getString(_cursorIndexOfConversationAlias);
            }
            final Long _tmpConversationCreatedAtMillis;
            if (_cursor.isNull(_cursorIndexOfConversationCreatedAtMillis)) {
              _tmpConversationCreatedAtMillis = null;
            } else {
              _tmpConversationCreatedAtMillis = _cursor.getLong(_cursorIndexOfConversationCreatedAtMillis);
            }
            final String _tmpContactAlias;
            if (_cursor.isNull(_cursorIndexOfContactAlias)) {
              _tmpContactAlias = null;
            } else {
              _tmpContactAlias = _cursor.getString(_cursorIndexOfContactAlias);
            }
            final String _tmpContactDisplayName;
            if (_cursor.isNull(_cursorIndexOfContactDisplayName)) {
              _tmpContactDisplayName = null;
            } else {
              _tmpContactDisplayName = _cursor.getString(_cursorIndexOfContactDisplayName);
            }
            final String _tmpContactKnsDomain;
            if (_cursor.isNull(_cursorIndexOfContactKnsDomain)) {
              _tmpContactKnsDomain = null;
            } else {
              _tmpContactKnsDomain = _cursor.getString(_cursorIndexOfContactKnsDomain);
            }
            final String _tmpGroupId;
            if (_cursor.isNull(_cursorIndexOfGroupId)) {
              _tmpGroupId = null;
            } else {
              _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
            }
            final String _tmpGroupName;
            if (_cursor.isNull(_cursorIndexOfGroupName)) {
              _tmpGroupName = null;
            } else {
              _tmpGroupName = _cursor.getString(_cursorIndexOfGroupName);
            }
            final String _tmpGroupCreatedBy;
            if (_cursor.isNull(_cursorIndexOfGroupCreatedBy)) {
              _tmpGroupCreatedBy = null;
            } else {
              _tmpGroupCreatedBy = _cursor.getString(_cursorIndexOfGroupCreatedBy);
            }
            final Long _tmpGroupCreatedAtMillis;
            if (_cursor.isNull(_cursorIndexOfGroupCreatedAtMillis)) {
              _tmpGroupCreatedAtMillis = null;
            } else {
              _tmpGroupCreatedAtMillis = _cursor.getLong(_cursorIndexOfGroupCreatedAtMillis);
            }
            final boolean _tmpGroupPendingInvite;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfGroupPendingInvite);
            _tmpGroupPendingInvite = _tmp != 0;
            final String _tmpGroupPendingInviteFromAddress;
            if (_cursor.isNull(_cursorIndexOfGroupPendingInviteFromAddress)) {
              _tmpGroupPendingInviteFromAddress = null;
            } else {
              _tmpGroupPendingInviteFromAddress = _cursor.getString(_cursorIndexOfGroupPendingInviteFromAddress);
            }
            final Long _tmpGroupUpdatedAtMillis;
            if (_cursor.isNull(_cursorIndexOfGroupUpdatedAtMillis)) {
              _tmpGroupUpdatedAtMillis = null;
            } else {
              _tmpGroupUpdatedAtMillis = _cursor.getLong(_cursorIndexOfGroupUpdatedAtMillis);
            }
            final String _tmpPreviewKind;
            _tmpPreviewKind = _cursor.getString(_cursorIndexOfPreviewKind);
            final String _tmpPreviewText;
            if (_cursor.isNull(_cursorIndexOfPreviewText)) {
              _tmpPreviewText = null;
            } else {
              _tmpPreviewText = _cursor.getString(_cursorIndexOfPreviewText);
            }
            final boolean _tmpPreviewOutbound;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfPreviewOutbound);
            _tmpPreviewOutbound = _tmp_1 != 0;
            final String _tmpPreviewTransport;
            if (_cursor.isNull(_cursorIndexOfPreviewTransport)) {
              _tmpPreviewTransport = null;
            } else {
              _tmpPreviewTransport = _cursor.getString(_cursorIndexOfPreviewTransport);
            }
            final long _tmpLastActivityAtMillis;
            _tmpLastActivityAtMillis = _cursor.getLong(_cursorIndexOfLastActivityAtMillis);
            final int _tmpUnreadInboundCount;
            _tmpUnreadInboundCount = _cursor.getInt(_cursorIndexOfUnreadInboundCount);
            final boolean _tmpVisible;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfVisible);
            _tmpVisible = _tmp_2 != 0;
            final int _tmpProjectionVersion;
            _tmpProjectionVersion = _cursor.getInt(_cursorIndexOfProjectionVersion);
            _item = new AlneMexChatOverviewRow(_tmpChatKey,_tmpChatKind,_tmpConversationId,_tmpPeerAddress,_tmpConversationAlias,_tmpConversationCreatedAtMillis,_tmpContactAlias,_tmpContactDisplayName,_tmpContactKnsDomain,_tmpGroupId,_tmpGroupName,_tmpGroupCreatedBy,_tmpGroupCreatedAtMillis,_tmpGroupPendingInvite,_tmpGroupPendingInviteFromAddress,_tmpGroupUpdatedAtMillis,_tmpPreviewKind,_tmpPreviewText,_tmpPreviewOutbound,_tmpPreviewTransport,_tmpLastActivityAtMillis,_tmpUnreadInboundCount,_tmpVisible,_tmpProjectionVersion);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Unlike observeRows, the query object is released right after the single run because
          // nothing reuses it.
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object groupReadCursor(final String groupId,
      final Continuation<? super GroupChatReadCursorEntity> $completion) {
    // Looks up one group's read cursor; the result is null when that group has none, for instance
    // after clearGroupReadCursors.
    final String _sql = "SELECT * FROM group_chat_read_cursors WHERE groupId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // groupId fills the single placeholder as a string; the row is found by that value alone.
    _statement.bindString(_argIndex, groupId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<GroupChatReadCursorEntity>() {
      @Override
      @Nullable
      public GroupChatReadCursorEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfMessageCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "messageCreatedAtMillis");
          final int _cursorIndexOfLocalMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "localMessageId");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final GroupChatReadCursorEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpGroupId;
            // All four columns are read without null checks, as the insert adapter binds each of
            // them as a value.
            _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
            final long _tmpMessageCreatedAtMillis;
            _tmpMessageCreatedAtMillis = _cursor.getLong(_cursorIndexOfMessageCreatedAtMillis);
            final long _tmpLocalMessageId;
            _tmpLocalMessageId = _cursor.getLong(_cursorIndexOfLocalMessageId);
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            _result = new GroupChatReadCursorEntity(_tmpGroupId,_tmpMessageCreatedAtMillis,_tmpLocalMessageId,_tmpUpdatedAtMillis);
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

  // No type converters are needed: every field is bound and read as a long, int, string or NULL
  // directly.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
