/*
 * Stores presentation assets (compact image bytes with hash, MIME type and size), the bindings
 * that attach an asset to an owner under a role, and sync markers, all through one RoomDatabase.
 * Writes go through upsert adapters or shared DELETE statements, each inside its own transaction.
 * The four mutation entry points instead run the interface's default bodies under Room's
 * withTransaction. Reads bind arguments to a pooled RoomSQLiteQuery in placeholder order, map
 * cursor columns into row objects and release the query in a finally block. The observe methods
 * return Flows that re-run their query whenever a listed table changes.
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
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Implements PresentationAssetDao against the RoomDatabase handed to the constructor. Every field
 * is final and assigned once there. The adapters and shared statements built up front are
 * therefore reused by every later call instead of being rebuilt per query.
 */
@SuppressWarnings({"unchecked", "deprecation", "removal"})
public final class PresentationAssetDao_Impl implements PresentationAssetDao {
  // Database that every query, statement and transaction here runs on. Each write method that
  // calls beginTransaction on it calls endTransaction in a finally block. An exception thrown
  // before setTransactionSuccessful therefore rolls the change back rather than leaving a
  // transaction open.
  private final RoomDatabase __db;

  // Upsert path for presentation_assets. Room's EntityUpsertionAdapter first tries the INSERT
  // below. If that fails with a unique-key conflict, it runs the UPDATE instead, which finds the
  // existing row by assetId. A second upsert of an assetId therefore replaces every stored column
  // of that row with the new entity's values, createdAtMillis and compactBytes included, rather
  // than merging them.
  private final EntityUpsertionAdapter<PresentationAssetEntity> __upsertionAdapterOfPresentationAssetEntity;

  // Upsert path for presentation_asset_bindings. On an insert conflict, the fallback UPDATE
  // rewrites the row whose ownerKind, ownerId and role all match the entity, so those three values
  // act as the binding's identity. Upserting ('timeline', 'chat:7', 'media') a second time leaves
  // that row holding whatever assetId, revision and state the second entity carried.
  private final EntityUpsertionAdapter<PresentationAssetBindingEntity> __upsertionAdapterOfPresentationAssetBindingEntity;

  // Upsert path for sync_markers, keyed by source in its fallback UPDATE. Only
  // upsertPresentationUpgradeDebt uses it. The markers it writes are what the NOT EXISTS clauses
  // in the two NeedingBinding queries look up by source and cursor.
  private final EntityUpsertionAdapter<SyncMarkerEntity> __upsertionAdapterOfSyncMarkerEntity;

  // Reusable DELETE of every binding row, used only by clearBindings. SharedSQLiteStatement hands
  // out one compiled statement, which must be released after each use so the next acquire can
  // reuse it.
  private final SharedSQLiteStatement __preparedStmtOfClearBindings;

  // Reusable DELETE of every asset row, used only by clearAssets. It leaves
  // presentation_asset_bindings untouched, so bindings can remain that name an assetId no longer
  // present.
  private final SharedSQLiteStatement __preparedStmtOfClearAssets;

  // Reusable DELETE of assets that no binding references, used only by pruneUnboundAssets.
  private final SharedSQLiteStatement __preparedStmtOfPruneUnboundAssets;

  // Builds every adapter and shared statement once from the given database. Nothing is executed
  // here: each SQL string is only returned from createQuery, for Room to compile when that adapter
  // or statement is used.
  public PresentationAssetDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // Insert half of the asset upsert. Its column list names all eleven columns, and the bind
    // method below fills placeholders 1 to 11 in exactly that order. Adding or reordering a column
    // means changing the list, the update statement and every bind index together.
    this.__upsertionAdapterOfPresentationAssetEntity = new EntityUpsertionAdapter<PresentationAssetEntity>(new EntityInsertionAdapter<PresentationAssetEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT INTO `presentation_assets` (`assetId`,`kind`,`contentSha256Hex`,`mimeType`,`width`,`height`,`byteCount`,`compactBytes`,`managedLocalPath`,`createdAtMillis`,`updatedAtMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Binds one asset into the INSERT. Required properties (assetId, kind, byteCount and the two
      // timestamps) are bound directly. Each nullable one is checked first and bound as SQL NULL
      // when absent, so a missing value never reaches a non-null bind call. For example, an asset
      // with no width and height stores NULL in columns 5 and 6, and later reads turn those back
      // into null Integers.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PresentationAssetEntity entity) {
        statement.bindString(1, entity.getAssetId());
        statement.bindString(2, entity.getKind());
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
        // width is an Integer. After the null check it is unboxed and widened to long for
        // bindLong, so a width of 640 is stored as the integer 640.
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
        // byteCount is always bound, and nothing here compares it with the blob. An asset whose
        // byteCount differs from the length of compactBytes is stored as given. The timeline
        // compact-blob queries, however, require byteCount = length(compactBytes) and so never
        // return it.
        statement.bindLong(7, entity.getByteCount());
        if (entity.getCompactBytes() == null) {
          statement.bindNull(8);
        } else {
          // compactBytes is stored as a BLOB. An asset with null compactBytes is still written,
          // but every timeline compact-blob query filters on compactBytes IS NOT NULL, so those
          // queries never serve it.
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
    }, new EntityDeletionOrUpdateAdapter<PresentationAssetEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Every column is rewritten, assetId included. The WHERE clause matches the same assetId
        // that is written back, so the key itself never changes through this path.
        return "UPDATE `presentation_assets` SET `assetId` = ?,`kind` = ?,`contentSha256Hex` = ?,`mimeType` = ?,`width` = ?,`height` = ?,`byteCount` = ?,`compactBytes` = ?,`managedLocalPath` = ?,`createdAtMillis` = ?,`updatedAtMillis` = ? WHERE `assetId` = ?";
      }

      // Binds placeholders 1 to 11 exactly as the insert's bind does, then binds assetId again as
      // placeholder 12 for the WHERE clause. The two bind methods must stay in step. A column
      // bound at one index here and another in the insert would put values in the wrong columns,
      // and only on the conflict path.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PresentationAssetEntity entity) {
        statement.bindString(1, entity.getAssetId());
        statement.bindString(2, entity.getKind());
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
        // Placeholder 12 selects the row to overwrite; any other value here would update a
        // different asset.
        statement.bindString(12, entity.getAssetId());
      }
    });
    // Insert half of the binding upsert, writing all eleven binding columns in the listed order.
    this.__upsertionAdapterOfPresentationAssetBindingEntity = new EntityUpsertionAdapter<PresentationAssetBindingEntity>(new EntityInsertionAdapter<PresentationAssetBindingEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT INTO `presentation_asset_bindings` (`ownerKind`,`ownerId`,`role`,`assetId`,`revisionCounter`,`revisionId`,`revisionKind`,`contentSha256Hex`,`state`,`sourceUpdatedAtMillis`,`boundAtMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Binds one binding. Only assetId and contentSha256Hex may be NULL; the other nine values
      // are required. A binding with a NULL assetId is stored, but it never matches the join to
      // presentation_assets and is skipped by every timeline query. It also keeps no asset alive
      // in pruneUnboundAssets, because NULL equals nothing in SQL.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PresentationAssetBindingEntity entity) {
        statement.bindString(1, entity.getOwnerKind());
        statement.bindString(2, entity.getOwnerId());
        statement.bindString(3, entity.getRole());
        if (entity.getAssetId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getAssetId());
        }
        // revisionCounter is the value the two NeedingBinding queries compare with the owner's
        // current counter. A smaller stored counter makes the owner selectable again.
        statement.bindLong(5, entity.getRevisionCounter());
        statement.bindString(6, entity.getRevisionId());
        statement.bindString(7, entity.getRevisionKind());
        if (entity.getContentSha256Hex() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getContentSha256Hex());
        }
        // state is free text at this layer. The timeline queries only serve bindings whose state
        // equals 'ready', so any other stored value hides the binding from them.
        statement.bindString(9, entity.getState());
        statement.bindLong(10, entity.getSourceUpdatedAtMillis());
        statement.bindLong(11, entity.getBoundAtMillis());
      }
    }, new EntityDeletionOrUpdateAdapter<PresentationAssetBindingEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Fallback UPDATE for bindings. Its WHERE clause on ownerKind, ownerId and role decides
        // which existing row an upsert overwrites.
        return "UPDATE `presentation_asset_bindings` SET `ownerKind` = ?,`ownerId` = ?,`role` = ?,`assetId` = ?,`revisionCounter` = ?,`revisionId` = ?,`revisionKind` = ?,`contentSha256Hex` = ?,`state` = ?,`sourceUpdatedAtMillis` = ?,`boundAtMillis` = ? WHERE `ownerKind` = ? AND `ownerId` = ? AND `role` = ?";
      }

      // Binds the same eleven values as the insert, then repeats ownerKind, ownerId and role as
      // placeholders 12 to 14 for the WHERE clause.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PresentationAssetBindingEntity entity) {
        statement.bindString(1, entity.getOwnerKind());
        statement.bindString(2, entity.getOwnerId());
        statement.bindString(3, entity.getRole());
        if (entity.getAssetId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getAssetId());
        }
        statement.bindLong(5, entity.getRevisionCounter());
        statement.bindString(6, entity.getRevisionId());
        statement.bindString(7, entity.getRevisionKind());
        if (entity.getContentSha256Hex() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getContentSha256Hex());
        }
        statement.bindString(9, entity.getState());
        statement.bindLong(10, entity.getSourceUpdatedAtMillis());
        statement.bindLong(11, entity.getBoundAtMillis());
        statement.bindString(12, entity.getOwnerKind());
        statement.bindString(13, entity.getOwnerId());
        statement.bindString(14, entity.getRole());
      }
    });
    // Insert half of the sync marker upsert, writing source, cursor and updatedAtMillis.
    this.__upsertionAdapterOfSyncMarkerEntity = new EntityUpsertionAdapter<SyncMarkerEntity>(new EntityInsertionAdapter<SyncMarkerEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT INTO `sync_markers` (`source`,`cursor`,`updatedAtMillis`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final SyncMarkerEntity entity) {
        statement.bindString(1, entity.getSource());
        // A marker may have no cursor. Such a marker never suppresses any row in the
        // NeedingBinding queries. Their NOT EXISTS test compares debt.cursor with a built string,
        // and a comparison with NULL is never true.
        if (entity.getCursor() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getCursor());
        }
        statement.bindLong(3, entity.getUpdatedAtMillis());
      }
    }, new EntityDeletionOrUpdateAdapter<SyncMarkerEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Fallback UPDATE keyed by source, so a later upsert for the same source overwrites the
        // earlier cursor and timestamp instead of adding a second marker.
        return "UPDATE `sync_markers` SET `source` = ?,`cursor` = ?,`updatedAtMillis` = ? WHERE `source` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final SyncMarkerEntity entity) {
        statement.bindString(1, entity.getSource());
        if (entity.getCursor() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getCursor());
        }
        statement.bindLong(3, entity.getUpdatedAtMillis());
        statement.bindString(4, entity.getSource());
      }
    });
    // Deletes all rows of presentation_asset_bindings with no condition; no asset row is removed
    // with them.
    this.__preparedStmtOfClearBindings = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM presentation_asset_bindings";
        return _query;
      }
    };
    this.__preparedStmtOfClearAssets = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM presentation_assets";
        return _query;
      }
    };
    // Deletes assets that no binding points at. Example: assets A, B and C, with bindings naming
    // A, A and NULL. A is kept, B and C are removed, and executeUpdateDelete reports 2, because
    // the NULL assetId protects nothing. Running clearBindings first makes this delete every
    // asset.
    this.__preparedStmtOfPruneUnboundAssets = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "\n        DELETE FROM presentation_assets\n        WHERE NOT EXISTS (\n          SELECT 1 FROM presentation_asset_bindings\n          WHERE presentation_asset_bindings.assetId = presentation_assets.assetId\n        )\n        ";
        return _query;
      }
    };
  }

  // Runs the interface's default applyVerifiedMutation body inside Room's withTransaction, passing
  // this instance as the DAO. Every read and write that body makes through it commits together, or
  // is rolled back if it throws. The Boolean result is whatever that body returns; this method
  // adds no logic of its own.
  @Override
  public Object applyVerifiedMutation(final PresentationAssetMutation mutation,
      final Continuation<? super Boolean> $completion) {
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> PresentationAssetDao.DefaultImpls.applyVerifiedMutation(PresentationAssetDao_Impl.this, mutation, __cont), $completion);
  }

  // Same transactional wrapper for applyVerifiedGroupAvatarMutation. The default body runs with
  // this instance as the DAO, and all of its database work shares one transaction.
  @Override
  public Object applyVerifiedGroupAvatarMutation(final PresentationAssetMutation mutation,
      final Continuation<? super Boolean> $completion) {
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> PresentationAssetDao.DefaultImpls.applyVerifiedGroupAvatarMutation(PresentationAssetDao_Impl.this, mutation, __cont), $completion);
  }

  // Wraps the default bindTimelineCompactImage body in one transaction, so all of its reads and
  // writes land together or not at all. All six arguments, including the byte array and
  // expectedSourceRevision, are forwarded unchanged.
  @Override
  public Object bindTimelineCompactImage(final String sourceKind, final String sourceId,
      final String role, final byte[] compactBytes, final String expectedSourceRevision,
      final long nowMillis, final Continuation<? super Boolean> $completion) {
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> PresentationAssetDao.DefaultImpls.bindTimelineCompactImage(PresentationAssetDao_Impl.this, sourceKind, sourceId, role, compactBytes, expectedSourceRevision, nowMillis, __cont), $completion);
  }

  // Runs the default backfillAvatarBindingsBatch body in one transaction, forwarding perKindLimit
  // and nowMillis as given. Its batch result comes back through the continuation.
  @Override
  public Object backfillAvatarBindingsBatch(final int perKindLimit, final long nowMillis,
      final Continuation<? super AvatarBindingBackfillBatchResult> $completion) {
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> PresentationAssetDao.DefaultImpls.backfillAvatarBindingsBatch(PresentationAssetDao_Impl.this, perKindLimit, nowMillis, __cont), $completion);
  }

  // Deletes every binding and returns how many rows were removed. The true flag passed to
  // CoroutinesRoom.execute asks Room to run the callable in its transaction context. The callable
  // also opens its own transaction around the single DELETE.
  @Override
  public Object clearBindings(final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        // The shared statement is acquired before the transaction begins and released in the outer
        // finally. It is therefore handed back even when beginTransaction or the delete throws,
        // and the next acquire can reuse the compiled statement.
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearBindings.acquire();
        try {
          __db.beginTransaction();
          try {
            // executeUpdateDelete returns the number of rows changed. On an empty table it returns
            // 0, and the transaction still commits.
            final Integer _result = _stmt.executeUpdateDelete();
            // setTransactionSuccessful must come after the delete and before endTransaction. If
            // the delete throws, this line is skipped and endTransaction rolls back.
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfClearBindings.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes every asset and returns the count. Bindings are not touched, so afterwards they may
  // name missing assets. Queries that INNER JOIN presentation_assets drop such bindings.
  // avatarBlobsForOwners and the avatar Flows use LEFT JOIN and return them with null blob, MIME
  // type and size columns.
  @Override
  public Object clearAssets(final Continuation<? super Integer> $completion) {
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
    }, $completion);
  }

  // Runs the prune DELETE in a transaction and returns the number of assets removed. The result is
  // 0 when every asset still has a binding naming it.
  @Override
  public Object pruneUnboundAssets(final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfPruneUnboundAssets.acquire();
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
          __preparedStmtOfPruneUnboundAssets.release(_stmt);
        }
      }
    }, $completion);
  }

  // Upserts one asset in its own transaction with no validation, so the entity is stored exactly
  // as given, whatever its byteCount, hash or bytes. Agreement between byteCount, compactBytes and
  // contentSha256Hex is checked only by the read-side filters of the timeline queries in this
  // class.
  @Override
  public Object upsertAssetRaw(final PresentationAssetEntity asset,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __upsertionAdapterOfPresentationAssetEntity.upsert(asset);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Upserts one binding in its own transaction, unvalidated. A binding stored with a state other
  // than 'ready', or with a hash that differs from its asset's, is kept, but the timeline queries
  // skip it.
  @Override
  public Object upsertBindingRaw(final PresentationAssetBindingEntity binding,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __upsertionAdapterOfPresentationAssetBindingEntity.upsert(binding);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Upserts one sync_markers row. The two NeedingBinding queries skip an owner while a marker
  // exists whose source is the failure prefix plus the owner key and whose cursor equals the
  // owner's current revision string. Writing such a marker parks that owner until its revision
  // changes and the built cursor no longer matches.
  @Override
  public Object upsertPresentationUpgradeDebt(final SyncMarkerEntity marker,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __upsertionAdapterOfSyncMarkerEntity.upsert(marker);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Loads the asset with the given id, or null when none exists. The argument is bound when this
  // method is called. The query itself runs later inside the callable, and the pooled statement is
  // released there in finally after the cursor closes.
  @Override
  public Object getAsset(final String assetId,
      final Continuation<? super PresentationAssetEntity> $completion) {
    final String _sql = "SELECT * FROM presentation_assets WHERE assetId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, assetId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<PresentationAssetEntity>() {
      @Override
      @Nullable
      public PresentationAssetEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are located by name because SELECT * promises no fixed order.
          // getColumnIndexOrThrow fails at once if the table lacks a column the entity expects,
          // instead of reading the wrong one.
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
          // With LIMIT 1 the cursor holds at most one row. moveToFirst returns false when nothing
          // matched, which produces the null result.
          if (_cursor.moveToFirst()) {
            final String _tmpAssetId;
            _tmpAssetId = _cursor.getString(_cursorIndexOfAssetId);
            final String _tmpKind;
            _tmpKind = _cursor.getString(_cursorIndexOfKind);
            final String _tmpContentSha256Hex;
            // Each nullable column is tested with isNull before it is read, because the primitive
            // getters used for numbers cannot represent NULL. A missing value therefore reaches
            // the entity as null rather than as a number.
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
            // Arguments follow the entity constructor's parameter order. Swapping two same-typed
            // arguments, such as createdAtMillis and updatedAtMillis, would still compile but
            // exchange their values.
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
    }, $completion);
  }

  // Fetches the single binding identified by ownerKind, ownerId and role, or null when absent. The
  // three arguments are bound to placeholders 1 to 3 in the order the WHERE clause names them, and
  // are compared with the stored values as given.
  @Override
  public Object getBinding(final String ownerKind, final String ownerId, final String role,
      final Continuation<? super PresentationAssetBindingEntity> $completion) {
    final String _sql = "\n        SELECT * FROM presentation_asset_bindings\n        WHERE ownerKind = ? AND ownerId = ? AND role = ?\n        LIMIT 1\n        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, ownerKind);
    _argIndex = 2;
    _statement.bindString(_argIndex, ownerId);
    _argIndex = 3;
    _statement.bindString(_argIndex, role);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<PresentationAssetBindingEntity>() {
      @Override
      @Nullable
      public PresentationAssetBindingEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are resolved by name once per query, then reused for the one row read
          // below.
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
            _tmpOwnerKind = _cursor.getString(_cursorIndexOfOwnerKind);
            final String _tmpOwnerId;
            _tmpOwnerId = _cursor.getString(_cursorIndexOfOwnerId);
            final String _tmpRole;
            _tmpRole = _cursor.getString(_cursorIndexOfRole);
            final String _tmpAssetId;
            if (_cursor.isNull(_cursorIndexOfAssetId)) {
              _tmpAssetId = null;
            } else {
              _tmpAssetId = _cursor.getString(_cursorIndexOfAssetId);
            }
            final long _tmpRevisionCounter;
            _tmpRevisionCounter = _cursor.getLong(_cursorIndexOfRevisionCounter);
            final String _tmpRevisionId;
            _tmpRevisionId = _cursor.getString(_cursorIndexOfRevisionId);
            final String _tmpRevisionKind;
            _tmpRevisionKind = _cursor.getString(_cursorIndexOfRevisionKind);
            final String _tmpContentSha256Hex;
            if (_cursor.isNull(_cursorIndexOfContentSha256Hex)) {
              _tmpContentSha256Hex = null;
            } else {
              _tmpContentSha256Hex = _cursor.getString(_cursorIndexOfContentSha256Hex);
            }
            final String _tmpState;
            _tmpState = _cursor.getString(_cursorIndexOfState);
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
    }, $completion);
  }

  // Loads the timeline_payload_presentations row for sourceKind and sourceId, or null when absent.
  // The timeline compact-blob queries join this same table through ownerId = sourceKind || ':' ||
  // sourceId. The returned sourceRevision is the value those queries expect a media binding's
  // revisionId to extend with ':media'.
  @Override
  public Object timelinePresentationForAssetWrite(final String sourceKind, final String sourceId,
      final Continuation<? super TimelinePayloadPresentationEntity> $completion) {
    final String _sql = "\n        SELECT * FROM timeline_payload_presentations\n        WHERE sourceKind = ? AND sourceId = ?\n        LIMIT 1\n        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, sourceKind);
    _argIndex = 2;
    _statement.bindString(_argIndex, sourceId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<TimelinePayloadPresentationEntity>() {
      @Override
      @Nullable
      public TimelinePayloadPresentationEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Every column is resolved by name once, before the row is read. The lookup throws if
          // any expected column is missing from the table.
          final int _cursorIndexOfSourceKind = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceKind");
          final int _cursorIndexOfSourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceId");
          final int _cursorIndexOfSourceRowOrdinal = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceRowOrdinal");
          final int _cursorIndexOfScopeKind = CursorUtil.getColumnIndexOrThrow(_cursor, "scopeKind");
          final int _cursorIndexOfScopeId = CursorUtil.getColumnIndexOrThrow(_cursor, "scopeId");
          final int _cursorIndexOfSenderAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "senderAddress");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfTransportPayloadType = CursorUtil.getColumnIndexOrThrow(_cursor, "transportPayloadType");
          final int _cursorIndexOfSemanticType = CursorUtil.getColumnIndexOrThrow(_cursor, "semanticType");
          final int _cursorIndexOfPresentationKind = CursorUtil.getColumnIndexOrThrow(_cursor, "presentationKind");
          final int _cursorIndexOfDisplayText = CursorUtil.getColumnIndexOrThrow(_cursor, "displayText");
          final int _cursorIndexOfVisible = CursorUtil.getColumnIndexOrThrow(_cursor, "visible");
          final int _cursorIndexOfUnreadEligible = CursorUtil.getColumnIndexOrThrow(_cursor, "unreadEligible");
          final int _cursorIndexOfTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "txId");
          final int _cursorIndexOfSourceStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceStatus");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfExpiresAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "expiresAtMillis");
          final int _cursorIndexOfFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "fileId");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
          final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
          final int _cursorIndexOfCaption = CursorUtil.getColumnIndexOrThrow(_cursor, "caption");
          final int _cursorIndexOfSizeBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "sizeBytes");
          final int _cursorIndexOfSha256Hex = CursorUtil.getColumnIndexOrThrow(_cursor, "sha256Hex");
          final int _cursorIndexOfFileExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "fileExtension");
          final int _cursorIndexOfDurationSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "durationSeconds");
          final int _cursorIndexOfQualityTier = CursorUtil.getColumnIndexOrThrow(_cursor, "qualityTier");
          final int _cursorIndexOfMediaAssetId = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaAssetId");
          final int _cursorIndexOfLocalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "localPath");
          final int _cursorIndexOfPreviewPath = CursorUtil.getColumnIndexOrThrow(_cursor, "previewPath");
          final int _cursorIndexOfMaterializationStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "materializationStatus");
          final int _cursorIndexOfMaterializationError = CursorUtil.getColumnIndexOrThrow(_cursor, "materializationError");
          final int _cursorIndexOfTargetTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "targetTxId");
          final int _cursorIndexOfTargetAttachmentId = CursorUtil.getColumnIndexOrThrow(_cursor, "targetAttachmentId");
          final int _cursorIndexOfTargetAttachmentIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "targetAttachmentIndex");
          final int _cursorIndexOfTargetAttachmentType = CursorUtil.getColumnIndexOrThrow(_cursor, "targetAttachmentType");
          final int _cursorIndexOfQuotedText = CursorUtil.getColumnIndexOrThrow(_cursor, "quotedText");
          final int _cursorIndexOfQuotedAttachmentKind = CursorUtil.getColumnIndexOrThrow(_cursor, "quotedAttachmentKind");
          final int _cursorIndexOfQuotedAttachmentName = CursorUtil.getColumnIndexOrThrow(_cursor, "quotedAttachmentName");
          final int _cursorIndexOfQuotedSenderAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "quotedSenderAddress");
          final int _cursorIndexOfQuotedCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "quotedCreatedAtMillis");
          final int _cursorIndexOfQuotedDurationSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "quotedDurationSeconds");
          final int _cursorIndexOfQuotedThumbnailAssetId = CursorUtil.getColumnIndexOrThrow(_cursor, "quotedThumbnailAssetId");
          final int _cursorIndexOfReactionEmoji = CursorUtil.getColumnIndexOrThrow(_cursor, "reactionEmoji");
          final int _cursorIndexOfReactionOperation = CursorUtil.getColumnIndexOrThrow(_cursor, "reactionOperation");
          final int _cursorIndexOfEditedText = CursorUtil.getColumnIndexOrThrow(_cursor, "editedText");
          final int _cursorIndexOfCanonicalLinkUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "canonicalLinkUrl");
          final int _cursorIndexOfCanonicalLinkDomain = CursorUtil.getColumnIndexOrThrow(_cursor, "canonicalLinkDomain");
          final int _cursorIndexOfSpecialKind = CursorUtil.getColumnIndexOrThrow(_cursor, "specialKind");
          final int _cursorIndexOfHandshakeIsResponse = CursorUtil.getColumnIndexOrThrow(_cursor, "handshakeIsResponse");
          final int _cursorIndexOfHandshakeAlias = CursorUtil.getColumnIndexOrThrow(_cursor, "handshakeAlias");
          final int _cursorIndexOfPaymentAmountText = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentAmountText");
          final int _cursorIndexOfPaymentAmountSompi = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentAmountSompi");
          final int _cursorIndexOfPaymentNote = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentNote");
          final int _cursorIndexOfPaymentRecipientAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentRecipientAddress");
          final int _cursorIndexOfPaymentExpiresAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentExpiresAtMillis");
          final int _cursorIndexOfPaymentTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentTransactionId");
          final int _cursorIndexOfPaymentInvalid = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentInvalid");
          final int _cursorIndexOfSystemEventKind = CursorUtil.getColumnIndexOrThrow(_cursor, "systemEventKind");
          final int _cursorIndexOfSystemEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "systemEventId");
          final int _cursorIndexOfSystemGroupName = CursorUtil.getColumnIndexOrThrow(_cursor, "systemGroupName");
          final int _cursorIndexOfSystemActorAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "systemActorAddress");
          final int _cursorIndexOfSystemTargetAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "systemTargetAddress");
          final int _cursorIndexOfSystemMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "systemMessage");
          final int _cursorIndexOfProjectionVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "projectionVersion");
          final int _cursorIndexOfSourceRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceRevision");
          final int _cursorIndexOfInlineContentExpected = CursorUtil.getColumnIndexOrThrow(_cursor, "inlineContentExpected");
          final int _cursorIndexOfMaterializationRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "materializationRevision");
          final int _cursorIndexOfProjectedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "projectedAtMillis");
          final TimelinePayloadPresentationEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpSourceKind;
            _tmpSourceKind = _cursor.getString(_cursorIndexOfSourceKind);
            final String _tmpSourceId;
            _tmpSourceId = _cursor.getString(_cursorIndexOfSourceId);
            final long _tmpSourceRowOrdinal;
            _tmpSourceRowOrdinal = _cursor.getLong(_cursorIndexOfSourceRowOrdinal);
            final String _tmpScopeKind;
            _tmpScopeKind = _cursor.getString(_cursorIndexOfScopeKind);
            final String _tmpScopeId;
            _tmpScopeId = _cursor.getString(_cursorIndexOfScopeId);
            final String _tmpSenderAddress;
            _tmpSenderAddress = _cursor.getString(_cursorIndexOfSenderAddress);
            final String _tmpDirection;
            _tmpDirection = _cursor.getString(_cursorIndexOfDirection);
            final String _tmpTransportPayloadType;
            _tmpTransportPayloadType = _cursor.getString(_cursorIndexOfTransportPayloadType);
            final String _tmpSemanticType;
            if (_cursor.isNull(_cursorIndexOfSemanticType)) {
              _tmpSemanticType = null;
            } else {
              _tmpSemanticType = _cursor.getString(_cursorIndexOfSemanticType);
            }
            final String _tmpPresentationKind;
            _tmpPresentationKind = _cursor.getString(_cursorIndexOfPresentationKind);
            final String _tmpDisplayText;
            if (_cursor.isNull(_cursorIndexOfDisplayText)) {
              _tmpDisplayText = null;
            } else {
              _tmpDisplayText = _cursor.getString(_cursorIndexOfDisplayText);
            }
            // SQLite has no boolean type, so visible is read as an integer: 0 is false and any
            // other value is true. The same rule decodes unreadEligible, paymentInvalid and
            // inlineContentExpected, which are all read without a null check.
            final boolean _tmpVisible;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfVisible);
            _tmpVisible = _tmp != 0;
            final boolean _tmpUnreadEligible;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfUnreadEligible);
            _tmpUnreadEligible = _tmp_1 != 0;
            final String _tmpTxId;
            if (_cursor.isNull(_cursorIndexOfTxId)) {
              _tmpTxId = null;
            } else {
              _tmpTxId = _cursor.getString(_cursorIndexOfTxId);
            }
            final String _tmpSourceStatus;
            if (_cursor.isNull(_cursorIndexOfSourceStatus)) {
              _tmpSourceStatus = null;
            } else {
              _tmpSourceStatus = _cursor.getString(_cursorIndexOfSourceStatus);
            }
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final Long _tmpExpiresAtMillis;
            if (_cursor.isNull(_cursorIndexOfExpiresAtMillis)) {
              _tmpExpiresAtMillis = null;
            } else {
              _tmpExpiresAtMillis = _cursor.getLong(_cursorIndexOfExpiresAtMillis);
            }
            final String _tmpFileId;
            if (_cursor.isNull(_cursorIndexOfFileId)) {
              _tmpFileId = null;
            } else {
              _tmpFileId = _cursor.getString(_cursorIndexOfFileId);
            }
            final String _tmpFileName;
            if (_cursor.isNull(_cursorIndexOfFileName)) {
              _tmpFileName = null;
            } else {
              _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            }
            final String _tmpMimeType;
            if (_cursor.isNull(_cursorIndexOfMimeType)) {
              _tmpMimeType = null;
            } else {
              _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
            }
            final String _tmpCaption;
            if (_cursor.isNull(_cursorIndexOfCaption)) {
              _tmpCaption = null;
            } else {
              _tmpCaption = _cursor.getString(_cursorIndexOfCaption);
            }
            final Long _tmpSizeBytes;
            if (_cursor.isNull(_cursorIndexOfSizeBytes)) {
              _tmpSizeBytes = null;
            } else {
              _tmpSizeBytes = _cursor.getLong(_cursorIndexOfSizeBytes);
            }
            final String _tmpSha256Hex;
            if (_cursor.isNull(_cursorIndexOfSha256Hex)) {
              _tmpSha256Hex = null;
            } else {
              _tmpSha256Hex = _cursor.getString(_cursorIndexOfSha256Hex);
            }
            final String _tmpFileExtension;
            if (_cursor.isNull(_cursorIndexOfFileExtension)) {
              _tmpFileExtension = null;
            } else {
              _tmpFileExtension = _cursor.getString(_cursorIndexOfFileExtension);
            }
            final Double _tmpDurationSeconds;
            if (_cursor.isNull(_cursorIndexOfDurationSeconds)) {
              _tmpDurationSeconds = null;
            } else {
              _tmpDurationSeconds = _cursor.getDouble(_cursorIndexOfDurationSeconds);
            }
            final String _tmpQualityTier;
            if (_cursor.isNull(_cursorIndexOfQualityTier)) {
              _tmpQualityTier = null;
            } else {
              _tmpQualityTier = _cursor.getString(_cursorIndexOfQualityTier);
            }
            final String _tmpMediaAssetId;
            if (_cursor.isNull(_cursorIndexOfMediaAssetId)) {
              _tmpMediaAssetId = null;
            } else {
              _tmpMediaAssetId = _cursor.getString(_cursorIndexOfMediaAssetId);
            }
            final String _tmpLocalPath;
            if (_cursor.isNull(_cursorIndexOfLocalPath)) {
              _tmpLocalPath = null;
            } else {
              _tmpLocalPath = _cursor.getString(_cursorIndexOfLocalPath);
            }
            final String _tmpPreviewPath;
            if (_cursor.isNull(_cursorIndexOfPreviewPath)) {
              _tmpPreviewPath = null;
            } else {
              _tmpPreviewPath = _cursor.getString(_cursorIndexOfPreviewPath);
            }
            final String _tmpMaterializationStatus;
            if (_cursor.isNull(_cursorIndexOfMaterializationStatus)) {
              _tmpMaterializationStatus = null;
            } else {
              _tmpMaterializationStatus = _cursor.getString(_cursorIndexOfMaterializationStatus);
            }
            final String _tmpMaterializationError;
            if (_cursor.isNull(_cursorIndexOfMaterializationError)) {
              _tmpMaterializationError = null;
            } else {
              _tmpMaterializationError = _cursor.getString(_cursorIndexOfMaterializationError);
            }
            final String _tmpTargetTxId;
            if (_cursor.isNull(_cursorIndexOfTargetTxId)) {
              _tmpTargetTxId = null;
            } else {
              _tmpTargetTxId = _cursor.getString(_cursorIndexOfTargetTxId);
            }
            final String _tmpTargetAttachmentId;
            if (_cursor.isNull(_cursorIndexOfTargetAttachmentId)) {
              _tmpTargetAttachmentId = null;
            } else {
              _tmpTargetAttachmentId = _cursor.getString(_cursorIndexOfTargetAttachmentId);
            }
            final Integer _tmpTargetAttachmentIndex;
            if (_cursor.isNull(_cursorIndexOfTargetAttachmentIndex)) {
              _tmpTargetAttachmentIndex = null;
            } else {
              _tmpTargetAttachmentIndex = _cursor.getInt(_cursorIndexOfTargetAttachmentIndex);
            }
            final String _tmpTargetAttachmentType;
            if (_cursor.isNull(_cursorIndexOfTargetAttachmentType)) {
              _tmpTargetAttachmentType = null;
            } else {
              _tmpTargetAttachmentType = _cursor.getString(_cursorIndexOfTargetAttachmentType);
            }
            final String _tmpQuotedText;
            if (_cursor.isNull(_cursorIndexOfQuotedText)) {
              _tmpQuotedText = null;
            } else {
              _tmpQuotedText = _cursor.getString(_cursorIndexOfQuotedText);
            }
            final String _tmpQuotedAttachmentKind;
            if (_cursor.isNull(_cursorIndexOfQuotedAttachmentKind)) {
              _tmpQuotedAttachmentKind = null;
            } else {
              _tmpQuotedAttachmentKind = _cursor.getString(_cursorIndexOfQuotedAttachmentKind);
            }
            final String _tmpQuotedAttachmentName;
            if (_cursor.isNull(_cursorIndexOfQuotedAttachmentName)) {
              _tmpQuotedAttachmentName = null;
            } else {
              _tmpQuotedAttachmentName = _cursor.getString(_cursorIndexOfQuotedAttachmentName);
            }
            final String _tmpQuotedSenderAddress;
            if (_cursor.isNull(_cursorIndexOfQuotedSenderAddress)) {
              _tmpQuotedSenderAddress = null;
            } else {
              _tmpQuotedSenderAddress = _cursor.getString(_cursorIndexOfQuotedSenderAddress);
            }
            final Long _tmpQuotedCreatedAtMillis;
            if (_cursor.isNull(_cursorIndexOfQuotedCreatedAtMillis)) {
              _tmpQuotedCreatedAtMillis = null;
            } else {
              _tmpQuotedCreatedAtMillis = _cursor.getLong(_cursorIndexOfQuotedCreatedAtMillis);
            }
            final Double _tmpQuotedDurationSeconds;
            if (_cursor.isNull(_cursorIndexOfQuotedDurationSeconds)) {
              _tmpQuotedDurationSeconds = null;
            } else {
              _tmpQuotedDurationSeconds = _cursor.getDouble(_cursorIndexOfQuotedDurationSeconds);
            }
            final String _tmpQuotedThumbnailAssetId;
            if (_cursor.isNull(_cursorIndexOfQuotedThumbnailAssetId)) {
              _tmpQuotedThumbnailAssetId = null;
            } else {
              _tmpQuotedThumbnailAssetId = _cursor.getString(_cursorIndexOfQuotedThumbnailAssetId);
            }
            final String _tmpReactionEmoji;
            if (_cursor.isNull(_cursorIndexOfReactionEmoji)) {
              _tmpReactionEmoji = null;
            } else {
              _tmpReactionEmoji = _cursor.getString(_cursorIndexOfReactionEmoji);
            }
            final String _tmpReactionOperation;
            if (_cursor.isNull(_cursorIndexOfReactionOperation)) {
              _tmpReactionOperation = null;
            } else {
              _tmpReactionOperation = _cursor.getString(_cursorIndexOfReactionOperation);
            }
            final String _tmpEditedText;
            if (_cursor.isNull(_cursorIndexOfEditedText)) {
              _tmpEditedText = null;
            } else {
              _tmpEditedText = _cursor.getString(_cursorIndexOfEditedText);
            }
            final String _tmpCanonicalLinkUrl;
            if (_cursor.isNull(_cursorIndexOfCanonicalLinkUrl)) {
              _tmpCanonicalLinkUrl = null;
            } else {
              _tmpCanonicalLinkUrl = _cursor.getString(_cursorIndexOfCanonicalLinkUrl);
            }
            final String _tmpCanonicalLinkDomain;
            if (_cursor.isNull(_cursorIndexOfCanonicalLinkDomain)) {
              _tmpCanonicalLinkDomain = null;
            } else {
              _tmpCanonicalLinkDomain = _cursor.getString(_cursorIndexOfCanonicalLinkDomain);
            }
            final String _tmpSpecialKind;
            if (_cursor.isNull(_cursorIndexOfSpecialKind)) {
              _tmpSpecialKind = null;
            } else {
              _tmpSpecialKind = _cursor.getString(_cursorIndexOfSpecialKind);
            }
            // handshakeIsResponse is a nullable boolean. The integer is read only when the column
            // is not NULL, so three states survive the round trip: null, false for 0, and true for
            // any other value such as 1.
            final Boolean _tmpHandshakeIsResponse;
            final Integer _tmp_2;
            if (_cursor.isNull(_cursorIndexOfHandshakeIsResponse)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getInt(_cursorIndexOfHandshakeIsResponse);
            }
            _tmpHandshakeIsResponse = _tmp_2 == null ? null : _tmp_2 != 0;
            final String _tmpHandshakeAlias;
            if (_cursor.isNull(_cursorIndexOfHandshakeAlias)) {
              _tmpHandshakeAlias = null;
            } else {
              _tmpHandshakeAlias = _cursor.getString(_cursorIndexOfHandshakeAlias);
            }
            final String _tmpPaymentAmountText;
            if (_cursor.isNull(_cursorIndexOfPaymentAmountText)) {
              _tmpPaymentAmountText = null;
            } else {
              _tmpPaymentAmountText = _cursor.getString(_cursorIndexOfPaymentAmountText);
            }
            final Long _tmpPaymentAmountSompi;
            if (_cursor.isNull(_cursorIndexOfPaymentAmountSompi)) {
              _tmpPaymentAmountSompi = null;
            } else {
              _tmpPaymentAmountSompi = _cursor.getLong(_cursorIndexOfPaymentAmountSompi);
            }
            final String _tmpPaymentNote;
            if (_cursor.isNull(_cursorIndexOfPaymentNote)) {
              _tmpPaymentNote = null;
            } else {
              _tmpPaymentNote = _cursor.getString(_cursorIndexOfPaymentNote);
            }
            final String _tmpPaymentRecipientAddress;
            if (_cursor.isNull(_cursorIndexOfPaymentRecipientAddress)) {
              _tmpPaymentRecipientAddress = null;
            } else {
              _tmpPaymentRecipientAddress = _cursor.getString(_cursorIndexOfPaymentRecipientAddress);
            }
            final Long _tmpPaymentExpiresAtMillis;
            if (_cursor.isNull(_cursorIndexOfPaymentExpiresAtMillis)) {
              _tmpPaymentExpiresAtMillis = null;
            } else {
              _tmpPaymentExpiresAtMillis = _cursor.getLong(_cursorIndexOfPaymentExpiresAtMillis);
            }
            final String _tmpPaymentTransactionId;
            if (_cursor.isNull(_cursorIndexOfPaymentTransactionId)) {
              _tmpPaymentTransactionId = null;
            } else {
              _tmpPaymentTransactionId = _cursor.getString(_cursorIndexOfPaymentTransactionId);
            }
            final boolean _tmpPaymentInvalid;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfPaymentInvalid);
            _tmpPaymentInvalid = _tmp_3 != 0;
            final String _tmpSystemEventKind;
            if (_cursor.isNull(_cursorIndexOfSystemEventKind)) {
              _tmpSystemEventKind = null;
            } else {
              _tmpSystemEventKind = _cursor.getString(_cursorIndexOfSystemEventKind);
            }
            final String _tmpSystemEventId;
            if (_cursor.isNull(_cursorIndexOfSystemEventId)) {
              _tmpSystemEventId = null;
            } else {
              _tmpSystemEventId = _cursor.getString(_cursorIndexOfSystemEventId);
            }
            final String _tmpSystemGroupName;
            if (_cursor.isNull(_cursorIndexOfSystemGroupName)) {
              _tmpSystemGroupName = null;
            } else {
              _tmpSystemGroupName = _cursor.getString(_cursorIndexOfSystemGroupName);
            }
            final String _tmpSystemActorAddress;
            if (_cursor.isNull(_cursorIndexOfSystemActorAddress)) {
              _tmpSystemActorAddress = null;
            } else {
              _tmpSystemActorAddress = _cursor.getString(_cursorIndexOfSystemActorAddress);
            }
            final String _tmpSystemTargetAddress;
            if (_cursor.isNull(_cursorIndexOfSystemTargetAddress)) {
              _tmpSystemTargetAddress = null;
            } else {
              _tmpSystemTargetAddress = _cursor.getString(_cursorIndexOfSystemTargetAddress);
            }
            final String _tmpSystemMessage;
            if (_cursor.isNull(_cursorIndexOfSystemMessage)) {
              _tmpSystemMessage = null;
            } else {
              _tmpSystemMessage = _cursor.getString(_cursorIndexOfSystemMessage);
            }
            // projectionVersion, sourceRevision, materializationRevision and projectedAtMillis are
            // read without null checks, so every row must hold values for them. sourceRevision is
            // the string the timeline blob queries append ':media' to.
            final int _tmpProjectionVersion;
            _tmpProjectionVersion = _cursor.getInt(_cursorIndexOfProjectionVersion);
            final String _tmpSourceRevision;
            _tmpSourceRevision = _cursor.getString(_cursorIndexOfSourceRevision);
            final boolean _tmpInlineContentExpected;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfInlineContentExpected);
            _tmpInlineContentExpected = _tmp_4 != 0;
            final long _tmpMaterializationRevision;
            _tmpMaterializationRevision = _cursor.getLong(_cursorIndexOfMaterializationRevision);
            final long _tmpProjectedAtMillis;
            _tmpProjectedAtMillis = _cursor.getLong(_cursorIndexOfProjectedAtMillis);
            _result = new TimelinePayloadPresentationEntity(_tmpSourceKind,_tmpSourceId,_tmpSourceRowOrdinal,_tmpScopeKind,_tmpScopeId,_tmpSenderAddress,_tmpDirection,_tmpTransportPayloadType,_tmpSemanticType,_tmpPresentationKind,_tmpDisplayText,_tmpVisible,_tmpUnreadEligible,_tmpTxId,_tmpSourceStatus,_tmpCreatedAtMillis,_tmpExpiresAtMillis,_tmpFileId,_tmpFileName,_tmpMimeType,_tmpCaption,_tmpSizeBytes,_tmpSha256Hex,_tmpFileExtension,_tmpDurationSeconds,_tmpQualityTier,_tmpMediaAssetId,_tmpLocalPath,_tmpPreviewPath,_tmpMaterializationStatus,_tmpMaterializationError,_tmpTargetTxId,_tmpTargetAttachmentId,_tmpTargetAttachmentIndex,_tmpTargetAttachmentType,_tmpQuotedText,_tmpQuotedAttachmentKind,_tmpQuotedAttachmentName,_tmpQuotedSenderAddress,_tmpQuotedCreatedAtMillis,_tmpQuotedDurationSeconds,_tmpQuotedThumbnailAssetId,_tmpReactionEmoji,_tmpReactionOperation,_tmpEditedText,_tmpCanonicalLinkUrl,_tmpCanonicalLinkDomain,_tmpSpecialKind,_tmpHandshakeIsResponse,_tmpHandshakeAlias,_tmpPaymentAmountText,_tmpPaymentAmountSompi,_tmpPaymentNote,_tmpPaymentRecipientAddress,_tmpPaymentExpiresAtMillis,_tmpPaymentTransactionId,_tmpPaymentInvalid,_tmpSystemEventKind,_tmpSystemEventId,_tmpSystemGroupName,_tmpSystemActorAddress,_tmpSystemTargetAddress,_tmpSystemMessage,_tmpProjectionVersion,_tmpSourceRevision,_tmpInlineContentExpected,_tmpMaterializationRevision,_tmpProjectedAtMillis);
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

  // Returns every binding of one owner kind whose ownerId is in the list, sorted by ownerId and
  // then role. The IN list gets one placeholder per element, so the SQL text varies with the list
  // size. An empty list yields IN (), which SQLite accepts and which matches nothing, so the
  // result is an empty list.
  @Override
  public Object bindingsForOwners(final String ownerKind, final List<String> ownerIds,
      final Continuation<? super List<PresentationAssetBindingEntity>> $completion) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("\n");
    _stringBuilder.append("        SELECT * FROM presentation_asset_bindings");
    _stringBuilder.append("\n");
    _stringBuilder.append("        WHERE ownerKind = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND ownerId IN (");
    final int _inputSize = ownerIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    _stringBuilder.append("\n");
    _stringBuilder.append("        ORDER BY ownerId ASC, role ASC");
    _stringBuilder.append("\n");
    _stringBuilder.append("        ");
    final String _sql = _stringBuilder.toString();
    // Example: three owner ids give 1 + 3 = 4 arguments. ownerKind is bound at 1 and the ids at 2,
    // 3 and 4.
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindString(_argIndex, ownerKind);
    _argIndex = 2;
    // Ids are bound in list order, starting right after ownerKind. An id given twice still returns
    // its bindings once, because IN tests membership.
    for (String _item : ownerIds) {
      _statement.bindString(_argIndex, _item);
      _argIndex++;
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PresentationAssetBindingEntity>>() {
      @Override
      @NonNull
      public List<PresentationAssetBindingEntity> call() throws Exception {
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
          // The list is presized from the cursor's row count, then filled in cursor order, which
          // is the ORDER BY order.
          final List<PresentationAssetBindingEntity> _result = new ArrayList<PresentationAssetBindingEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PresentationAssetBindingEntity _item_1;
            final String _tmpOwnerKind;
            _tmpOwnerKind = _cursor.getString(_cursorIndexOfOwnerKind);
            final String _tmpOwnerId;
            _tmpOwnerId = _cursor.getString(_cursorIndexOfOwnerId);
            final String _tmpRole;
            _tmpRole = _cursor.getString(_cursorIndexOfRole);
            final String _tmpAssetId;
            if (_cursor.isNull(_cursorIndexOfAssetId)) {
              _tmpAssetId = null;
            } else {
              _tmpAssetId = _cursor.getString(_cursorIndexOfAssetId);
            }
            final long _tmpRevisionCounter;
            _tmpRevisionCounter = _cursor.getLong(_cursorIndexOfRevisionCounter);
            final String _tmpRevisionId;
            _tmpRevisionId = _cursor.getString(_cursorIndexOfRevisionId);
            final String _tmpRevisionKind;
            _tmpRevisionKind = _cursor.getString(_cursorIndexOfRevisionKind);
            final String _tmpContentSha256Hex;
            if (_cursor.isNull(_cursorIndexOfContentSha256Hex)) {
              _tmpContentSha256Hex = null;
            } else {
              _tmpContentSha256Hex = _cursor.getString(_cursorIndexOfContentSha256Hex);
            }
            final String _tmpState;
            _tmpState = _cursor.getString(_cursorIndexOfState);
            final long _tmpSourceUpdatedAtMillis;
            _tmpSourceUpdatedAtMillis = _cursor.getLong(_cursorIndexOfSourceUpdatedAtMillis);
            final long _tmpBoundAtMillis;
            _tmpBoundAtMillis = _cursor.getLong(_cursorIndexOfBoundAtMillis);
            _item_1 = new PresentationAssetBindingEntity(_tmpOwnerKind,_tmpOwnerId,_tmpRole,_tmpAssetId,_tmpRevisionCounter,_tmpRevisionId,_tmpRevisionKind,_tmpContentSha256Hex,_tmpState,_tmpSourceUpdatedAtMillis,_tmpBoundAtMillis);
            _result.add(_item_1);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns every 'ready' media or quote-thumbnail binding of the given timeline owners whose
  // asset bytes pass the integrity filters, with the bytes included. A row appears only when
  // binding, presentation row and asset all agree. The asset must exist and have a non-empty blob
  // of at most 1048576 bytes, whose length equals byteCount. It must also carry the same
  // contentSha256Hex as the binding.
  @Override
  public Object timelineCompactBlobsForOwners(final List<String> ownerIds,
      final Continuation<? super List<TimelineCompactAssetBlobRow>> $completion) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("\n");
    _stringBuilder.append("        SELECT binding.ownerId AS ownerId,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          binding.role AS role,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          binding.revisionId AS revisionId,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          binding.state AS state,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          binding.assetId AS assetId,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          binding.contentSha256Hex AS contentSha256Hex,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          asset.compactBytes AS compactBytes,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          asset.mimeType AS mimeType,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          asset.width AS width,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          asset.height AS height");
    _stringBuilder.append("\n");
    _stringBuilder.append("        FROM presentation_asset_bindings AS binding");
    _stringBuilder.append("\n");
    _stringBuilder.append("        INNER JOIN timeline_payload_presentations AS presentation");
    _stringBuilder.append("\n");
    // Timeline owner ids are the presentation's sourceKind and sourceId joined by a colon. For
    // example, sourceKind 'msg' with sourceId '42' matches ownerId 'msg:42'. A binding with no
    // such presentation row is dropped by the INNER JOIN.
    _stringBuilder.append("          ON binding.ownerId = presentation.sourceKind || ':' || presentation.sourceId");
    _stringBuilder.append("\n");
    // This is written as a LEFT JOIN, but the later asset.assetId IS NOT NULL and compactBytes
    // tests remove every binding without a matching asset. The result is the same as an inner
    // join.
    _stringBuilder.append("        LEFT JOIN presentation_assets AS asset ON asset.assetId = binding.assetId");
    _stringBuilder.append("\n");
    _stringBuilder.append("        WHERE binding.ownerKind = 'timeline'");
    _stringBuilder.append("\n");
    _stringBuilder.append("          AND binding.ownerId IN (");
    final int _inputSize = ownerIds.size();
    // appendPlaceholders writes one '?' per id, separated by commas. Two ids produce '?,?', and an
    // empty list produces nothing between the parentheses.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    _stringBuilder.append("\n");
    // Only the 'media' and 'quote_thumbnail' roles pass. Each is then checked by its own branch of
    // the OR below.
    _stringBuilder.append("          AND binding.role IN ('media', 'quote_thumbnail')");
    _stringBuilder.append("\n");
    _stringBuilder.append("          AND binding.state = 'ready'");
    _stringBuilder.append("\n");
    _stringBuilder.append("          AND binding.assetId IS NOT NULL");
    _stringBuilder.append("\n");
    _stringBuilder.append("          AND asset.assetId IS NOT NULL");
    _stringBuilder.append("\n");
    _stringBuilder.append("          AND asset.compactBytes IS NOT NULL");
    _stringBuilder.append("\n");
    // length() of a BLOB counts bytes. An asset stored with byteCount 2048 but holding a 2047-byte
    // blob is excluded, which makes this the read-side check that stored size and bytes agree.
    _stringBuilder.append("          AND asset.byteCount = length(asset.compactBytes)");
    _stringBuilder.append("\n");
    // Keeps sizes from 1 to 1048576 bytes inclusive. A 0-byte blob and a 1048577-byte blob are
    // both excluded; a blob of exactly 1048576 bytes is kept.
    _stringBuilder.append("          AND asset.byteCount BETWEEN 1 AND 1048576");
    _stringBuilder.append("\n");
    // The asset's hash must equal the hash recorded on the binding. If either side is NULL the
    // comparison is not true, and the row is dropped.
    _stringBuilder.append("          AND asset.contentSha256Hex = binding.contentSha256Hex");
    _stringBuilder.append("\n");
    _stringBuilder.append("          AND (");
    _stringBuilder.append("\n");
    _stringBuilder.append("            (");
    _stringBuilder.append("\n");
    _stringBuilder.append("              binding.role = 'media'");
    _stringBuilder.append("\n");
    _stringBuilder.append("              AND (");
    _stringBuilder.append("\n");
    // A media binding counts only for image and video presentations, or for a 'file' presentation
    // that passes one of the PDF tests below.
    _stringBuilder.append("                presentation.presentationKind IN ('image', 'video')");
    _stringBuilder.append("\n");
    _stringBuilder.append("                OR (");
    _stringBuilder.append("\n");
    _stringBuilder.append("                  presentation.presentationKind = 'file'");
    _stringBuilder.append("\n");
    _stringBuilder.append("                  AND (");
    _stringBuilder.append("\n");
    // Any one of three tests marks a file as a PDF, each run on a lower-cased value with NULL
    // replaced by an empty string. The MIME type contains 'pdf' anywhere ('application/PDF'
    // passes), the extension is exactly 'pdf', or the file name ends in '.pdf' ('Report.PDF'
    // passes, 'pdf-notes.txt' does not).
    _stringBuilder.append("                    lower(COALESCE(presentation.mimeType, '')) LIKE '%pdf%'");
    _stringBuilder.append("\n");
    _stringBuilder.append("                    OR lower(COALESCE(presentation.fileExtension, '')) = 'pdf'");
    _stringBuilder.append("\n");
    _stringBuilder.append("                    OR lower(COALESCE(presentation.fileName, '')) LIKE '%.pdf'");
    _stringBuilder.append("\n");
    _stringBuilder.append("                  )");
    _stringBuilder.append("\n");
    _stringBuilder.append("                )");
    _stringBuilder.append("\n");
    _stringBuilder.append("              )");
    _stringBuilder.append("\n");
    // A media binding must belong to the presentation's current revision. With sourceRevision
    // 'r7', only a binding whose revisionId is 'r7:media' is returned. A binding left from an
    // older revision stops appearing as soon as sourceRevision changes.
    _stringBuilder.append("              AND binding.revisionId = presentation.sourceRevision || ':media'");
    _stringBuilder.append("\n");
    _stringBuilder.append("            )");
    _stringBuilder.append("\n");
    _stringBuilder.append("            OR (");
    _stringBuilder.append("\n");
    _stringBuilder.append("              binding.role = 'quote_thumbnail'");
    _stringBuilder.append("\n");
    // A quote thumbnail is returned only when the presentation names a quoted-thumbnail asset and
    // the binding points at that same asset. Unlike the media branch, no revision string is
    // compared.
    _stringBuilder.append("              AND presentation.quotedThumbnailAssetId IS NOT NULL");
    _stringBuilder.append("\n");
    _stringBuilder.append("              AND binding.assetId = presentation.quotedThumbnailAssetId");
    _stringBuilder.append("\n");
    _stringBuilder.append("            )");
    _stringBuilder.append("\n");
    _stringBuilder.append("          )");
    _stringBuilder.append("\n");
    // Sorting by ownerId then role groups each owner's rows together. Because 'media' sorts before
    // 'quote_thumbnail', an owner's media row comes first.
    _stringBuilder.append("        ORDER BY binding.ownerId ASC, binding.role ASC");
    _stringBuilder.append("\n");
    _stringBuilder.append("        ");
    final String _sql = _stringBuilder.toString();
    // Only the id list is bound; ownerKind is the literal 'timeline' in the SQL, so placeholders
    // start at 1.
    final int _argCount = _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : ownerIds) {
      _statement.bindString(_argIndex, _item);
      _argIndex++;
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<TimelineCompactAssetBlobRow>>() {
      @Override
      @NonNull
      public List<TimelineCompactAssetBlobRow> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<TimelineCompactAssetBlobRow> _result = new ArrayList<TimelineCompactAssetBlobRow>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final TimelineCompactAssetBlobRow _item_1;
            final String _tmpOwnerId;
            // Result columns are read by position, 0 to 9, in the order of the SELECT list.
            // Reordering or adding a selected column requires shifting every index below to match.
            _tmpOwnerId = _cursor.getString(0);
            final String _tmpRole;
            _tmpRole = _cursor.getString(1);
            final String _tmpRevisionId;
            _tmpRevisionId = _cursor.getString(2);
            final String _tmpState;
            _tmpState = _cursor.getString(3);
            final String _tmpAssetId;
            if (_cursor.isNull(4)) {
              _tmpAssetId = null;
            } else {
              _tmpAssetId = _cursor.getString(4);
            }
            final String _tmpContentSha256Hex;
            if (_cursor.isNull(5)) {
              _tmpContentSha256Hex = null;
            } else {
              _tmpContentSha256Hex = _cursor.getString(5);
            }
            final byte[] _tmpCompactBytes;
            if (_cursor.isNull(6)) {
              _tmpCompactBytes = null;
            } else {
              _tmpCompactBytes = _cursor.getBlob(6);
            }
            final String _tmpMimeType;
            if (_cursor.isNull(7)) {
              _tmpMimeType = null;
            } else {
              _tmpMimeType = _cursor.getString(7);
            }
            final Integer _tmpWidth;
            if (_cursor.isNull(8)) {
              _tmpWidth = null;
            } else {
              _tmpWidth = _cursor.getInt(8);
            }
            final Integer _tmpHeight;
            if (_cursor.isNull(9)) {
              _tmpHeight = null;
            } else {
              _tmpHeight = _cursor.getInt(9);
            }
            _item_1 = new TimelineCompactAssetBlobRow(_tmpOwnerId,_tmpRole,_tmpRevisionId,_tmpState,_tmpAssetId,_tmpContentSha256Hex,_tmpCompactBytes,_tmpMimeType,_tmpWidth,_tmpHeight);
            _result.add(_item_1);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Same owners, filters and ordering as timelineCompactBlobsForOwners, but the result carries
  // binding.rowid and asset.byteCount instead of the blob, so no image bytes are read. The rowid
  // values are the kind timelineCompactBlobsForBindingRows and timelineMediaCompactBlobForBinding
  // accept for fetching the bytes later.
  @Override
  public Object timelineCompactBlobMetadataForOwners(final List<String> ownerIds,
      final Continuation<? super List<TimelineCompactAssetMetadataRow>> $completion) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("\n");
    // binding.rowid is SQLite's implicit row id, exposed as bindingRowId. It names one binding row
    // for the later by-rowid reads.
    _stringBuilder.append("        SELECT binding.rowid AS bindingRowId,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          binding.ownerId AS ownerId,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          binding.role AS role,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          binding.revisionId AS revisionId,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          binding.state AS state,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          binding.assetId AS assetId,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          binding.contentSha256Hex AS contentSha256Hex,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          asset.byteCount AS byteCount,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          asset.mimeType AS mimeType,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          asset.width AS width,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          asset.height AS height");
    _stringBuilder.append("\n");
    _stringBuilder.append("        FROM presentation_asset_bindings AS binding");
    _stringBuilder.append("\n");
    _stringBuilder.append("        INNER JOIN timeline_payload_presentations AS presentation");
    _stringBuilder.append("\n");
    _stringBuilder.append("          ON binding.ownerId = presentation.sourceKind || ':' || presentation.sourceId");
    _stringBuilder.append("\n");
    // Here the asset is joined with INNER JOIN, so bindings without an asset row are dropped by
    // the join itself.
    _stringBuilder.append("        INNER JOIN presentation_assets AS asset ON asset.assetId = binding.assetId");
    _stringBuilder.append("\n");
    _stringBuilder.append("        WHERE binding.ownerKind = 'timeline'");
    _stringBuilder.append("\n");
    _stringBuilder.append("          AND binding.ownerId IN (");
    final int _inputSize = ownerIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    _stringBuilder.append("\n");
    _stringBuilder.append("          AND binding.role IN ('media', 'quote_thumbnail')");
    _stringBuilder.append("\n");
    _stringBuilder.append("          AND binding.state = 'ready'");
    _stringBuilder.append("\n");
    _stringBuilder.append("          AND binding.assetId IS NOT NULL");
    _stringBuilder.append("\n");
    _stringBuilder.append("          AND asset.compactBytes IS NOT NULL");
    _stringBuilder.append("\n");
    _stringBuilder.append("          AND asset.byteCount = length(asset.compactBytes)");
    _stringBuilder.append("\n");
    _stringBuilder.append("          AND asset.byteCount BETWEEN 1 AND 1048576");
    _stringBuilder.append("\n");
    _stringBuilder.append("          AND asset.contentSha256Hex = binding.contentSha256Hex");
    _stringBuilder.append("\n");
    _stringBuilder.append("          AND (");
    _stringBuilder.append("\n");
    _stringBuilder.append("            (");
    _stringBuilder.append("\n");
    _stringBuilder.append("              binding.role = 'media'");
    _stringBuilder.append("\n");
    _stringBuilder.append("              AND (");
    _stringBuilder.append("\n");
    _stringBuilder.append("                presentation.presentationKind IN ('image', 'video')");
    _stringBuilder.append("\n");
    _stringBuilder.append("                OR (");
    _stringBuilder.append("\n");
    _stringBuilder.append("                  presentation.presentationKind = 'file'");
    _stringBuilder.append("\n");
    _stringBuilder.append("                  AND (");
    _stringBuilder.append("\n");
    _stringBuilder.append("                    lower(COALESCE(presentation.mimeType, '')) LIKE '%pdf%'");
    _stringBuilder.append("\n");
    _stringBuilder.append("                    OR lower(COALESCE(presentation.fileExtension, '')) = 'pdf'");
    _stringBuilder.append("\n");
    _stringBuilder.append("                    OR lower(COALESCE(presentation.fileName, '')) LIKE '%.pdf'");
    _stringBuilder.append("\n");
    _stringBuilder.append("                  )");
    _stringBuilder.append("\n");
    _stringBuilder.append("                )");
    _stringBuilder.append("\n");
    _stringBuilder.append("              )");
    _stringBuilder.append("\n");
    _stringBuilder.append("              AND binding.revisionId = presentation.sourceRevision || ':media'");
    _stringBuilder.append("\n");
    _stringBuilder.append("            )");
    _stringBuilder.append("\n");
    _stringBuilder.append("            OR (");
    _stringBuilder.append("\n");
    _stringBuilder.append("              binding.role = 'quote_thumbnail'");
    _stringBuilder.append("\n");
    _stringBuilder.append("              AND presentation.quotedThumbnailAssetId IS NOT NULL");
    _stringBuilder.append("\n");
    _stringBuilder.append("              AND binding.assetId = presentation.quotedThumbnailAssetId");
    _stringBuilder.append("\n");
    _stringBuilder.append("            )");
    _stringBuilder.append("\n");
    _stringBuilder.append("          )");
    _stringBuilder.append("\n");
    _stringBuilder.append("        ORDER BY binding.ownerId ASC, binding.role ASC");
    _stringBuilder.append("\n");
    _stringBuilder.append("        ");
    final String _sql = _stringBuilder.toString();
    final int _argCount = _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : ownerIds) {
      _statement.bindString(_argIndex, _item);
      _argIndex++;
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<TimelineCompactAssetMetadataRow>>() {
      @Override
      @NonNull
      public List<TimelineCompactAssetMetadataRow> call() throws Exception {
        // The query runs only when Room invokes this callable; the list is filled in ORDER BY
        // order.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<TimelineCompactAssetMetadataRow> _result = new ArrayList<TimelineCompactAssetMetadataRow>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final TimelineCompactAssetMetadataRow _item_1;
            final long _tmpBindingRowId;
            _tmpBindingRowId = _cursor.getLong(0);
            final String _tmpOwnerId;
            _tmpOwnerId = _cursor.getString(1);
            final String _tmpRole;
            _tmpRole = _cursor.getString(2);
            final String _tmpRevisionId;
            _tmpRevisionId = _cursor.getString(3);
            final String _tmpState;
            _tmpState = _cursor.getString(4);
            final String _tmpAssetId;
            if (_cursor.isNull(5)) {
              _tmpAssetId = null;
            } else {
              _tmpAssetId = _cursor.getString(5);
            }
            final String _tmpContentSha256Hex;
            if (_cursor.isNull(6)) {
              _tmpContentSha256Hex = null;
            } else {
              _tmpContentSha256Hex = _cursor.getString(6);
            }
            final long _tmpByteCount;
            // byteCount is read as a plain long without a null check. The filters already require
            // it to equal length(compactBytes) and to lie between 1 and 1048576.
            _tmpByteCount = _cursor.getLong(7);
            final String _tmpMimeType;
            if (_cursor.isNull(8)) {
              _tmpMimeType = null;
            } else {
              _tmpMimeType = _cursor.getString(8);
            }
            final Integer _tmpWidth;
            if (_cursor.isNull(9)) {
              _tmpWidth = null;
            } else {
              _tmpWidth = _cursor.getInt(9);
            }
            final Integer _tmpHeight;
            if (_cursor.isNull(10)) {
              _tmpHeight = null;
            } else {
              _tmpHeight = _cursor.getInt(10);
            }
            _item_1 = new TimelineCompactAssetMetadataRow(_tmpBindingRowId,_tmpOwnerId,_tmpRole,_tmpRevisionId,_tmpState,_tmpAssetId,_tmpContentSha256Hex,_tmpByteCount,_tmpMimeType,_tmpWidth,_tmpHeight);
            _result.add(_item_1);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns the metadata of one timeline owner's media binding, or null. The stored revisionId
  // must equal both the caller's expectedRevisionId and the presentation's sourceRevision plus
  // ':media'. If the presentation has moved to another revision since the caller formed its
  // expectation, both equalities cannot hold, and the result is null.
  @Override
  public Object timelineMediaCompactBlobMetadataForOwner(final String ownerId,
      final String expectedRevisionId,
      final Continuation<? super TimelineCompactAssetMetadataRow> $completion) {
    // The list queries' integrity filters apply here too: ready state, an asset whose 1 to 1048576
    // byte blob matches byteCount, equal hashes, and the image, video or PDF-like file check.
    // There is no quote-thumbnail branch, because the role is fixed to 'media'.
    final String _sql = "\n        SELECT binding.rowid AS bindingRowId,\n          binding.ownerId AS ownerId,\n          binding.role AS role,\n          binding.revisionId AS revisionId,\n          binding.state AS state,\n          binding.assetId AS assetId,\n          binding.contentSha256Hex AS contentSha256Hex,\n          asset.byteCount AS byteCount,\n          asset.mimeType AS mimeType,\n          asset.width AS width,\n          asset.height AS height\n        FROM presentation_asset_bindings AS binding\n        INNER JOIN timeline_payload_presentations AS presentation\n          ON binding.ownerId = presentation.sourceKind || ':' || presentation.sourceId\n        INNER JOIN presentation_assets AS asset ON asset.assetId = binding.assetId\n        WHERE binding.ownerKind = 'timeline'\n          AND binding.ownerId = ?\n          AND binding.role = 'media'\n          AND binding.revisionId = ?\n          AND binding.revisionId = presentation.sourceRevision || ':media'\n          AND binding.state = 'ready'\n          AND binding.assetId IS NOT NULL\n          AND asset.compactBytes IS NOT NULL\n          AND asset.byteCount = length(asset.compactBytes)\n          AND asset.byteCount BETWEEN 1 AND 1048576\n          AND asset.contentSha256Hex = binding.contentSha256Hex\n          AND (\n            presentation.presentationKind IN ('image', 'video')\n            OR (\n              presentation.presentationKind = 'file'\n              AND (\n                lower(COALESCE(presentation.mimeType, '')) LIKE '%pdf%'\n                OR lower(COALESCE(presentation.fileExtension, '')) = 'pdf'\n                OR lower(COALESCE(presentation.fileName, '')) LIKE '%.pdf'\n              )\n            )\n          )\n        LIMIT 1\n        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, ownerId);
    _argIndex = 2;
    // ownerId is placeholder 1 and expectedRevisionId is placeholder 2, the order in which they
    // appear in the WHERE clause.
    _statement.bindString(_argIndex, expectedRevisionId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<TimelineCompactAssetMetadataRow>() {
      @Override
      @Nullable
      public TimelineCompactAssetMetadataRow call() throws Exception {
        // With LIMIT 1, moveToFirst either lands on the single matching row or returns false, and
        // the result is null.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final TimelineCompactAssetMetadataRow _result;
          if (_cursor.moveToFirst()) {
            final long _tmpBindingRowId;
            _tmpBindingRowId = _cursor.getLong(0);
            final String _tmpOwnerId;
            _tmpOwnerId = _cursor.getString(1);
            final String _tmpRole;
            _tmpRole = _cursor.getString(2);
            final String _tmpRevisionId;
            _tmpRevisionId = _cursor.getString(3);
            final String _tmpState;
            _tmpState = _cursor.getString(4);
            final String _tmpAssetId;
            if (_cursor.isNull(5)) {
              _tmpAssetId = null;
            } else {
              _tmpAssetId = _cursor.getString(5);
            }
            final String _tmpContentSha256Hex;
            if (_cursor.isNull(6)) {
              _tmpContentSha256Hex = null;
            } else {
              _tmpContentSha256Hex = _cursor.getString(6);
            }
            final long _tmpByteCount;
            _tmpByteCount = _cursor.getLong(7);
            final String _tmpMimeType;
            if (_cursor.isNull(8)) {
              _tmpMimeType = null;
            } else {
              _tmpMimeType = _cursor.getString(8);
            }
            final Integer _tmpWidth;
            if (_cursor.isNull(9)) {
              _tmpWidth = null;
            } else {
              _tmpWidth = _cursor.getInt(9);
            }
            final Integer _tmpHeight;
            if (_cursor.isNull(10)) {
              _tmpHeight = null;
            } else {
              _tmpHeight = _cursor.getInt(10);
            }
            _result = new TimelineCompactAssetMetadataRow(_tmpBindingRowId,_tmpOwnerId,_tmpRole,_tmpRevisionId,_tmpState,_tmpAssetId,_tmpContentSha256Hex,_tmpByteCount,_tmpMimeType,_tmpWidth,_tmpHeight);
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

  // Reads the bytes of one media binding chosen by rowid. It returns them only if that row still
  // has exactly the owner, revision, asset id and hash the caller expects, and the asset still
  // passes the size and type filters; otherwise it returns null. A rowid alone could name a
  // different binding once rows are deleted and reinserted. The extra equalities turn a stale
  // rowid into null rather than another owner's bytes.
  @Override
  public Object timelineMediaCompactBlobForBinding(final long bindingRowId, final String ownerId,
      final String expectedRevisionId, final String expectedAssetId,
      final String expectedContentSha256Hex,
      final Continuation<? super TimelineCompactAssetBlobRow> $completion) {
    // Compared with timelineMediaCompactBlobMetadataForOwner, this adds the rowid, assetId and
    // hash equalities and selects the blob instead of the rowid and byteCount.
    final String _sql = "\n        SELECT binding.ownerId AS ownerId,\n          binding.role AS role,\n          binding.revisionId AS revisionId,\n          binding.state AS state,\n          binding.assetId AS assetId,\n          binding.contentSha256Hex AS contentSha256Hex,\n          asset.compactBytes AS compactBytes,\n          asset.mimeType AS mimeType,\n          asset.width AS width,\n          asset.height AS height\n        FROM presentation_asset_bindings AS binding\n        INNER JOIN timeline_payload_presentations AS presentation\n          ON binding.ownerId = presentation.sourceKind || ':' || presentation.sourceId\n        INNER JOIN presentation_assets AS asset ON asset.assetId = binding.assetId\n        WHERE binding.rowid = ?\n          AND binding.ownerKind = 'timeline'\n          AND binding.ownerId = ?\n          AND binding.role = 'media'\n          AND binding.revisionId = ?\n          AND binding.revisionId = presentation.sourceRevision || ':media'\n          AND binding.state = 'ready'\n          AND binding.assetId = ?\n          AND binding.contentSha256Hex = ?\n          AND asset.assetId = ?\n          AND asset.contentSha256Hex = ?\n          AND asset.compactBytes IS NOT NULL\n          AND asset.byteCount = length(asset.compactBytes)\n          AND asset.byteCount BETWEEN 1 AND 1048576\n          AND (\n            presentation.presentationKind IN ('image', 'video')\n            OR (\n              presentation.presentationKind = 'file'\n              AND (\n                lower(COALESCE(presentation.mimeType, '')) LIKE '%pdf%'\n                OR lower(COALESCE(presentation.fileExtension, '')) = 'pdf'\n                OR lower(COALESCE(presentation.fileName, '')) LIKE '%.pdf'\n              )\n            )\n          )\n        LIMIT 1\n        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 7);
    int _argIndex = 1;
    // Seven placeholders are bound in WHERE-clause order: rowid, ownerId, then revision. The
    // expected asset id and hash are bound twice each, first against the binding's columns (4 and
    // 5) and then against the asset's (6 and 7).
    _statement.bindLong(_argIndex, bindingRowId);
    _argIndex = 2;
    _statement.bindString(_argIndex, ownerId);
    _argIndex = 3;
    _statement.bindString(_argIndex, expectedRevisionId);
    _argIndex = 4;
    _statement.bindString(_argIndex, expectedAssetId);
    _argIndex = 5;
    _statement.bindString(_argIndex, expectedContentSha256Hex);
    _argIndex = 6;
    _statement.bindString(_argIndex, expectedAssetId);
    _argIndex = 7;
    _statement.bindString(_argIndex, expectedContentSha256Hex);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<TimelineCompactAssetBlobRow>() {
      @Override
      @Nullable
      public TimelineCompactAssetBlobRow call() throws Exception {
        // At most one row comes back. A null result means one of the expectations failed, without
        // saying which.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final TimelineCompactAssetBlobRow _result;
          if (_cursor.moveToFirst()) {
            final String _tmpOwnerId;
            _tmpOwnerId = _cursor.getString(0);
            final String _tmpRole;
            _tmpRole = _cursor.getString(1);
            final String _tmpRevisionId;
            _tmpRevisionId = _cursor.getString(2);
            final String _tmpState;
            _tmpState = _cursor.getString(3);
            final String _tmpAssetId;
            if (_cursor.isNull(4)) {
              _tmpAssetId = null;
            } else {
              _tmpAssetId = _cursor.getString(4);
            }
            final String _tmpContentSha256Hex;
            if (_cursor.isNull(5)) {
              _tmpContentSha256Hex = null;
            } else {
              _tmpContentSha256Hex = _cursor.getString(5);
            }
            final byte[] _tmpCompactBytes;
            if (_cursor.isNull(6)) {
              _tmpCompactBytes = null;
            } else {
              _tmpCompactBytes = _cursor.getBlob(6);
            }
            final String _tmpMimeType;
            if (_cursor.isNull(7)) {
              _tmpMimeType = null;
            } else {
              _tmpMimeType = _cursor.getString(7);
            }
            final Integer _tmpWidth;
            if (_cursor.isNull(8)) {
              _tmpWidth = null;
            } else {
              _tmpWidth = _cursor.getInt(8);
            }
            final Integer _tmpHeight;
            if (_cursor.isNull(9)) {
              _tmpHeight = null;
            } else {
              _tmpHeight = _cursor.getInt(9);
            }
            _result = new TimelineCompactAssetBlobRow(_tmpOwnerId,_tmpRole,_tmpRevisionId,_tmpState,_tmpAssetId,_tmpContentSha256Hex,_tmpCompactBytes,_tmpMimeType,_tmpWidth,_tmpHeight);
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

  // Fetches bytes for a set of binding rowids, such as those returned by
  // timelineCompactBlobMetadataForOwners. Every role, state, size, hash and revision filter is
  // applied again, so a binding that changed since its rowid was read is left out rather than
  // returned in its new state. Rows come back sorted by ownerId and role, not in input order.
  @Override
  public Object timelineCompactBlobsForBindingRows(final List<Long> bindingRowIds,
      final Continuation<? super List<TimelineCompactAssetBlobRow>> $completion) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("\n");
    _stringBuilder.append("        SELECT binding.ownerId AS ownerId,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          binding.role AS role,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          binding.revisionId AS revisionId,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          binding.state AS state,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          binding.assetId AS assetId,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          binding.contentSha256Hex AS contentSha256Hex,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          asset.compactBytes AS compactBytes,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          asset.mimeType AS mimeType,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          asset.width AS width,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          asset.height AS height");
    _stringBuilder.append("\n");
    _stringBuilder.append("        FROM presentation_asset_bindings AS binding");
    _stringBuilder.append("\n");
    _stringBuilder.append("        INNER JOIN timeline_payload_presentations AS presentation");
    _stringBuilder.append("\n");
    _stringBuilder.append("          ON binding.ownerId = presentation.sourceKind || ':' || presentation.sourceId");
    _stringBuilder.append("\n");
    _stringBuilder.append("        INNER JOIN presentation_assets AS asset ON asset.assetId = binding.assetId");
    _stringBuilder.append("\n");
    _stringBuilder.append("        WHERE binding.rowid IN (");
    final int _inputSize = bindingRowIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    _stringBuilder.append("\n");
    _stringBuilder.append("          AND binding.ownerKind = 'timeline'");
    _stringBuilder.append("\n");
    _stringBuilder.append("          AND binding.role IN ('media', 'quote_thumbnail')");
    _stringBuilder.append("\n");
    _stringBuilder.append("          AND binding.state = 'ready'");
    _stringBuilder.append("\n");
    _stringBuilder.append("          AND binding.assetId IS NOT NULL");
    _stringBuilder.append("\n");
    _stringBuilder.append("          AND asset.compactBytes IS NOT NULL");
    _stringBuilder.append("\n");
    _stringBuilder.append("          AND asset.byteCount = length(asset.compactBytes)");
    _stringBuilder.append("\n");
    _stringBuilder.append("          AND asset.byteCount BETWEEN 1 AND 1048576");
    _stringBuilder.append("\n");
    _stringBuilder.append("          AND asset.contentSha256Hex = binding.contentSha256Hex");
    _stringBuilder.append("\n");
    _stringBuilder.append("          AND (");
    _stringBuilder.append("\n");
    _stringBuilder.append("            (");
    _stringBuilder.append("\n");
    _stringBuilder.append("              binding.role = 'media'");
    _stringBuilder.append("\n");
    _stringBuilder.append("              AND (");
    _stringBuilder.append("\n");
    _stringBuilder.append("                presentation.presentationKind IN ('image', 'video')");
    _stringBuilder.append("\n");
    _stringBuilder.append("                OR (");
    _stringBuilder.append("\n");
    _stringBuilder.append("                  presentation.presentationKind = 'file'");
    _stringBuilder.append("\n");
    _stringBuilder.append("                  AND (");
    _stringBuilder.append("\n");
    _stringBuilder.append("                    lower(COALESCE(presentation.mimeType, '')) LIKE '%pdf%'");
    _stringBuilder.append("\n");
    _stringBuilder.append("                    OR lower(COALESCE(presentation.fileExtension, '')) = 'pdf'");
    _stringBuilder.append("\n");
    _stringBuilder.append("                    OR lower(COALESCE(presentation.fileName, '')) LIKE '%.pdf'");
    _stringBuilder.append("\n");
    _stringBuilder.append("                  )");
    _stringBuilder.append("\n");
    _stringBuilder.append("                )");
    _stringBuilder.append("\n");
    _stringBuilder.append("              )");
    _stringBuilder.append("\n");
    _stringBuilder.append("              AND binding.revisionId = presentation.sourceRevision || ':media'");
    _stringBuilder.append("\n");
    _stringBuilder.append("            )");
    _stringBuilder.append("\n");
    _stringBuilder.append("            OR (");
    _stringBuilder.append("\n");
    _stringBuilder.append("              binding.role = 'quote_thumbnail'");
    _stringBuilder.append("\n");
    _stringBuilder.append("              AND presentation.quotedThumbnailAssetId IS NOT NULL");
    _stringBuilder.append("\n");
    _stringBuilder.append("              AND binding.assetId = presentation.quotedThumbnailAssetId");
    _stringBuilder.append("\n");
    _stringBuilder.append("            )");
    _stringBuilder.append("\n");
    _stringBuilder.append("          )");
    _stringBuilder.append("\n");
    _stringBuilder.append("        ORDER BY binding.ownerId ASC, binding.role ASC");
    _stringBuilder.append("\n");
    _stringBuilder.append("        ");
    final String _sql = _stringBuilder.toString();
    final int _argCount = _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Each Long is unboxed for bindLong, so the list must not contain null elements; unboxing a
    // null throws.
    for (Long _item : bindingRowIds) {
      _statement.bindLong(_argIndex, _item);
      _argIndex++;
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<TimelineCompactAssetBlobRow>>() {
      @Override
      @NonNull
      public List<TimelineCompactAssetBlobRow> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<TimelineCompactAssetBlobRow> _result = new ArrayList<TimelineCompactAssetBlobRow>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final TimelineCompactAssetBlobRow _item_1;
            final String _tmpOwnerId;
            _tmpOwnerId = _cursor.getString(0);
            final String _tmpRole;
            _tmpRole = _cursor.getString(1);
            final String _tmpRevisionId;
            _tmpRevisionId = _cursor.getString(2);
            final String _tmpState;
            _tmpState = _cursor.getString(3);
            final String _tmpAssetId;
            if (_cursor.isNull(4)) {
              _tmpAssetId = null;
            } else {
              _tmpAssetId = _cursor.getString(4);
            }
            final String _tmpContentSha256Hex;
            if (_cursor.isNull(5)) {
              _tmpContentSha256Hex = null;
            } else {
              _tmpContentSha256Hex = _cursor.getString(5);
            }
            final byte[] _tmpCompactBytes;
            if (_cursor.isNull(6)) {
              _tmpCompactBytes = null;
            } else {
              _tmpCompactBytes = _cursor.getBlob(6);
            }
            final String _tmpMimeType;
            if (_cursor.isNull(7)) {
              _tmpMimeType = null;
            } else {
              _tmpMimeType = _cursor.getString(7);
            }
            final Integer _tmpWidth;
            if (_cursor.isNull(8)) {
              _tmpWidth = null;
            } else {
              _tmpWidth = _cursor.getInt(8);
            }
            final Integer _tmpHeight;
            if (_cursor.isNull(9)) {
              _tmpHeight = null;
            } else {
              _tmpHeight = _cursor.getInt(9);
            }
            _item_1 = new TimelineCompactAssetBlobRow(_tmpOwnerId,_tmpRole,_tmpRevisionId,_tmpState,_tmpAssetId,_tmpContentSha256Hex,_tmpCompactBytes,_tmpMimeType,_tmpWidth,_tmpHeight);
            _result.add(_item_1);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Flow counterpart of timelineCompactBlobsForOwners, with the same SQL. The owner ids are bound
  // once, when the Flow is created, so a collector sees the same owner set for its whole lifetime.
  // A different set needs a new Flow.
  @Override
  @NonNull
  public Flow<List<TimelineCompactAssetBlobRow>> observeTimelineCompactBlobsForOwners(
      final List<String> ownerIds) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("\n");
    _stringBuilder.append("        SELECT binding.ownerId AS ownerId,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          binding.role AS role,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          binding.revisionId AS revisionId,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          binding.state AS state,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          binding.assetId AS assetId,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          binding.contentSha256Hex AS contentSha256Hex,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          asset.compactBytes AS compactBytes,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          asset.mimeType AS mimeType,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          asset.width AS width,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          asset.height AS height");
    _stringBuilder.append("\n");
    _stringBuilder.append("        FROM presentation_asset_bindings AS binding");
    _stringBuilder.append("\n");
    _stringBuilder.append("        INNER JOIN timeline_payload_presentations AS presentation");
    _stringBuilder.append("\n");
    _stringBuilder.append("          ON binding.ownerId = presentation.sourceKind || ':' || presentation.sourceId");
    _stringBuilder.append("\n");
    _stringBuilder.append("        LEFT JOIN presentation_assets AS asset ON asset.assetId = binding.assetId");
    _stringBuilder.append("\n");
    _stringBuilder.append("        WHERE binding.ownerKind = 'timeline'");
    _stringBuilder.append("\n");
    _stringBuilder.append("          AND binding.ownerId IN (");
    final int _inputSize = ownerIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    _stringBuilder.append("\n");
    _stringBuilder.append("          AND binding.role IN ('media', 'quote_thumbnail')");
    _stringBuilder.append("\n");
    _stringBuilder.append("          AND binding.state = 'ready'");
    _stringBuilder.append("\n");
    _stringBuilder.append("          AND binding.assetId IS NOT NULL");
    _stringBuilder.append("\n");
    _stringBuilder.append("          AND asset.assetId IS NOT NULL");
    _stringBuilder.append("\n");
    _stringBuilder.append("          AND asset.compactBytes IS NOT NULL");
    _stringBuilder.append("\n");
    _stringBuilder.append("          AND asset.byteCount = length(asset.compactBytes)");
    _stringBuilder.append("\n");
    _stringBuilder.append("          AND asset.byteCount BETWEEN 1 AND 1048576");
    _stringBuilder.append("\n");
    _stringBuilder.append("          AND asset.contentSha256Hex = binding.contentSha256Hex");
    _stringBuilder.append("\n");
    _stringBuilder.append("          AND (");
    _stringBuilder.append("\n");
    _stringBuilder.append("            (");
    _stringBuilder.append("\n");
    _stringBuilder.append("              binding.role = 'media'");
    _stringBuilder.append("\n");
    _stringBuilder.append("              AND (");
    _stringBuilder.append("\n");
    _stringBuilder.append("                presentation.presentationKind IN ('image', 'video')");
    _stringBuilder.append("\n");
    _stringBuilder.append("                OR (");
    _stringBuilder.append("\n");
    _stringBuilder.append("                  presentation.presentationKind = 'file'");
    _stringBuilder.append("\n");
    _stringBuilder.append("                  AND (");
    _stringBuilder.append("\n");
    _stringBuilder.append("                    lower(COALESCE(presentation.mimeType, '')) LIKE '%pdf%'");
    _stringBuilder.append("\n");
    _stringBuilder.append("                    OR lower(COALESCE(presentation.fileExtension, '')) = 'pdf'");
    _stringBuilder.append("\n");
    _stringBuilder.append("                    OR lower(COALESCE(presentation.fileName, '')) LIKE '%.pdf'");
    _stringBuilder.append("\n");
    _stringBuilder.append("                  )");
    _stringBuilder.append("\n");
    _stringBuilder.append("                )");
    _stringBuilder.append("\n");
    _stringBuilder.append("              )");
    _stringBuilder.append("\n");
    _stringBuilder.append("              AND binding.revisionId = presentation.sourceRevision || ':media'");
    _stringBuilder.append("\n");
    _stringBuilder.append("            )");
    _stringBuilder.append("\n");
    _stringBuilder.append("            OR (");
    _stringBuilder.append("\n");
    _stringBuilder.append("              binding.role = 'quote_thumbnail'");
    _stringBuilder.append("\n");
    _stringBuilder.append("              AND presentation.quotedThumbnailAssetId IS NOT NULL");
    _stringBuilder.append("\n");
    _stringBuilder.append("              AND binding.assetId = presentation.quotedThumbnailAssetId");
    _stringBuilder.append("\n");
    _stringBuilder.append("            )");
    _stringBuilder.append("\n");
    _stringBuilder.append("          )");
    _stringBuilder.append("\n");
    _stringBuilder.append("        ORDER BY binding.ownerId ASC, binding.role ASC");
    _stringBuilder.append("\n");
    _stringBuilder.append("        ");
    final String _sql = _stringBuilder.toString();
    final int _argCount = _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : ownerIds) {
      _statement.bindString(_argIndex, _item);
      _argIndex++;
    }
    // Room re-runs the callable whenever any of these three tables is invalidated, and emits the
    // new list. A write to any of them, even to rows unrelated to these owners, causes a re-query.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"presentation_asset_bindings",
        "timeline_payload_presentations", "presentation_assets"}, new Callable<List<TimelineCompactAssetBlobRow>>() {
      @Override
      @NonNull
      public List<TimelineCompactAssetBlobRow> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<TimelineCompactAssetBlobRow> _result = new ArrayList<TimelineCompactAssetBlobRow>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final TimelineCompactAssetBlobRow _item_1;
            final String _tmpOwnerId;
            _tmpOwnerId = _cursor.getString(0);
            final String _tmpRole;
            _tmpRole = _cursor.getString(1);
            final String _tmpRevisionId;
            _tmpRevisionId = _cursor.getString(2);
            final String _tmpState;
            _tmpState = _cursor.getString(3);
            final String _tmpAssetId;
            if (_cursor.isNull(4)) {
              _tmpAssetId = null;
            } else {
              _tmpAssetId = _cursor.getString(4);
            }
            final String _tmpContentSha256Hex;
            if (_cursor.isNull(5)) {
              _tmpContentSha256Hex = null;
            } else {
              _tmpContentSha256Hex = _cursor.getString(5);
            }
            final byte[] _tmpCompactBytes;
            if (_cursor.isNull(6)) {
              _tmpCompactBytes = null;
            } else {
              _tmpCompactBytes = _cursor.getBlob(6);
            }
            final String _tmpMimeType;
            if (_cursor.isNull(7)) {
              _tmpMimeType = null;
            } else {
              _tmpMimeType = _cursor.getString(7);
            }
            final Integer _tmpWidth;
            if (_cursor.isNull(8)) {
              _tmpWidth = null;
            } else {
              _tmpWidth = _cursor.getInt(8);
            }
            final Integer _tmpHeight;
            if (_cursor.isNull(9)) {
              _tmpHeight = null;
            } else {
              _tmpHeight = _cursor.getInt(9);
            }
            _item_1 = new TimelineCompactAssetBlobRow(_tmpOwnerId,_tmpRole,_tmpRevisionId,_tmpState,_tmpAssetId,_tmpContentSha256Hex,_tmpCompactBytes,_tmpMimeType,_tmpWidth,_tmpHeight);
            _result.add(_item_1);
          }
          return _result;
        } finally {
          // Only the cursor is closed after each run. The bound query stays alive because the same
          // callable runs again on every invalidation.
          _cursor.close();
        }
      }

      // The pooled query is handed back only when the garbage collector finalizes the callable.
      // Until then, further re-runs can still need it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns the 'avatar' binding of each listed owner of one owner kind, joined with its asset.
  // Unlike the timeline queries, it does not filter on state, hash agreement or byte size.
  // Bindings in any state are returned, and one whose asset row is missing still appears, with
  // null compactBytes, mimeType, width and height. Rows are sorted by ownerId.
  @Override
  public Object avatarBlobsForOwners(final String ownerKind, final List<String> ownerIds,
      final Continuation<? super List<AvatarPresentationBlobRow>> $completion) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("\n");
    _stringBuilder.append("        SELECT binding.ownerKind AS ownerKind,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          binding.ownerId AS ownerId,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          binding.revisionCounter AS revisionCounter,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          binding.revisionId AS revisionId,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          binding.revisionKind AS revisionKind,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          binding.state AS state,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          binding.assetId AS assetId,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          binding.contentSha256Hex AS contentSha256Hex,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          binding.boundAtMillis AS boundAtMillis,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          asset.compactBytes AS compactBytes,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          asset.mimeType AS mimeType,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          asset.width AS width,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          asset.height AS height");
    _stringBuilder.append("\n");
    _stringBuilder.append("        FROM presentation_asset_bindings AS binding");
    _stringBuilder.append("\n");
    _stringBuilder.append("        LEFT JOIN presentation_assets AS asset ON asset.assetId = binding.assetId");
    _stringBuilder.append("\n");
    _stringBuilder.append("        WHERE binding.ownerKind = ");
    _stringBuilder.append("?");
    _stringBuilder.append("\n");
    _stringBuilder.append("          AND binding.ownerId IN (");
    final int _inputSize = ownerIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    _stringBuilder.append("\n");
    // The role is fixed to 'avatar' while the owner kind comes from the argument, so one query
    // serves every owner kind.
    _stringBuilder.append("          AND binding.role = 'avatar'");
    _stringBuilder.append("\n");
    _stringBuilder.append("        ORDER BY binding.ownerId ASC");
    _stringBuilder.append("\n");
    _stringBuilder.append("        ");
    final String _sql = _stringBuilder.toString();
    // ownerKind is bound at placeholder 1 and the owner ids from 2 onward; two ids give 1 + 2 = 3
    // arguments.
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindString(_argIndex, ownerKind);
    _argIndex = 2;
    for (String _item : ownerIds) {
      _statement.bindString(_argIndex, _item);
      _argIndex++;
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<AvatarPresentationBlobRow>>() {
      @Override
      @NonNull
      public List<AvatarPresentationBlobRow> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<AvatarPresentationBlobRow> _result = new ArrayList<AvatarPresentationBlobRow>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final AvatarPresentationBlobRow _item_1;
            final String _tmpOwnerKind;
            _tmpOwnerKind = _cursor.getString(0);
            final String _tmpOwnerId;
            _tmpOwnerId = _cursor.getString(1);
            final long _tmpRevisionCounter;
            _tmpRevisionCounter = _cursor.getLong(2);
            final String _tmpRevisionId;
            _tmpRevisionId = _cursor.getString(3);
            final String _tmpRevisionKind;
            _tmpRevisionKind = _cursor.getString(4);
            final String _tmpState;
            _tmpState = _cursor.getString(5);
            final String _tmpAssetId;
            if (_cursor.isNull(6)) {
              _tmpAssetId = null;
            } else {
              _tmpAssetId = _cursor.getString(6);
            }
            final String _tmpContentSha256Hex;
            if (_cursor.isNull(7)) {
              _tmpContentSha256Hex = null;
            } else {
              _tmpContentSha256Hex = _cursor.getString(7);
            }
            final long _tmpBoundAtMillis;
            _tmpBoundAtMillis = _cursor.getLong(8);
            final byte[] _tmpCompactBytes;
            if (_cursor.isNull(9)) {
              _tmpCompactBytes = null;
            } else {
              _tmpCompactBytes = _cursor.getBlob(9);
            }
            final String _tmpMimeType;
            if (_cursor.isNull(10)) {
              _tmpMimeType = null;
            } else {
              _tmpMimeType = _cursor.getString(10);
            }
            final Integer _tmpWidth;
            if (_cursor.isNull(11)) {
              _tmpWidth = null;
            } else {
              _tmpWidth = _cursor.getInt(11);
            }
            final Integer _tmpHeight;
            if (_cursor.isNull(12)) {
              _tmpHeight = null;
            } else {
              _tmpHeight = _cursor.getInt(12);
            }
            _item_1 = new AvatarPresentationBlobRow(_tmpOwnerKind,_tmpOwnerId,_tmpRevisionCounter,_tmpRevisionId,_tmpRevisionKind,_tmpState,_tmpAssetId,_tmpContentSha256Hex,_tmpBoundAtMillis,_tmpCompactBytes,_tmpMimeType,_tmpWidth,_tmpHeight);
            _result.add(_item_1);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Observes one row for each profile presentation in the given wallet and presentation scopes
  // whose owner address is listed. Each row carries the profile's avatar binding and asset when
  // they exist. Both joins are LEFT JOINs, so a profile without a binding still appears with every
  // binding and asset column null. That is why revisionCounter is read as a nullable Long here.
  @Override
  @NonNull
  public Flow<List<ProfileAvatarPresentationBlobRow>> observeProfileAvatarBlobs(
      final String walletScope, final String presentationScope,
      final List<String> normalizedOwnerAddresses) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("\n");
    _stringBuilder.append("        SELECT profile.walletScope AS walletScope,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          profile.ownerAddress AS ownerAddress,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          profile.presentationScope AS presentationScope,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          profile.displayName AS displayName,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          profile.emoji AS emoji,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          profile.avatarEmoji AS avatarEmoji,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          binding.revisionCounter AS revisionCounter,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          binding.revisionId AS revisionId,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          binding.revisionKind AS revisionKind,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          binding.state AS state,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          binding.assetId AS assetId,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          binding.contentSha256Hex AS contentSha256Hex,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          asset.compactBytes AS compactBytes,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          asset.mimeType AS mimeType,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          asset.width AS width,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          asset.height AS height");
    _stringBuilder.append("\n");
    _stringBuilder.append("        FROM profile_presentations AS profile");
    _stringBuilder.append("\n");
    _stringBuilder.append("        LEFT JOIN presentation_asset_bindings AS binding");
    _stringBuilder.append("\n");
    _stringBuilder.append("          ON binding.ownerKind = 'profile'");
    _stringBuilder.append("\n");
    _stringBuilder.append("         AND binding.ownerId = lower(");
    _stringBuilder.append("\n");
    // A profile's avatar binding has ownerId equal to walletScope:ownerAddress:presentationScope,
    // lower-cased. For example, walletScope 'W1', ownerAddress 'Addr' and presentationScope 'Main'
    // match ownerId 'w1:addr:main'. A binding stored with upper-case letters in its ownerId is
    // never joined.
    _stringBuilder.append("           profile.walletScope || ':' || profile.ownerAddress || ':' || profile.presentationScope");
    _stringBuilder.append("\n");
    _stringBuilder.append("         )");
    _stringBuilder.append("\n");
    _stringBuilder.append("         AND binding.role = 'avatar'");
    _stringBuilder.append("\n");
    _stringBuilder.append("        LEFT JOIN presentation_assets AS asset ON asset.assetId = binding.assetId");
    _stringBuilder.append("\n");
    // Scopes are compared by lower-casing both sides, so passing 'MAIN' finds rows stored as
    // 'main'.
    _stringBuilder.append("        WHERE lower(profile.walletScope) = lower(");
    _stringBuilder.append("?");
    _stringBuilder.append(")");
    _stringBuilder.append("\n");
    _stringBuilder.append("          AND lower(profile.presentationScope) = lower(");
    _stringBuilder.append("?");
    _stringBuilder.append(")");
    _stringBuilder.append("\n");
    // Only the stored address is lower-cased; the bound addresses are compared as given. They must
    // therefore already be lower-case: passing 'ABC' matches no row, because lower() never
    // produces upper-case letters.
    _stringBuilder.append("          AND lower(profile.ownerAddress) IN (");
    final int _inputSize = normalizedOwnerAddresses.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    _stringBuilder.append("\n");
    _stringBuilder.append("        ORDER BY profile.ownerAddress ASC");
    _stringBuilder.append("\n");
    _stringBuilder.append("        ");
    final String _sql = _stringBuilder.toString();
    // walletScope takes placeholder 1, presentationScope 2, and the addresses 3 onward. Three
    // addresses give 2 + 3 = 5 arguments.
    final int _argCount = 2 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletScope);
    _argIndex = 2;
    _statement.bindString(_argIndex, presentationScope);
    _argIndex = 3;
    for (String _item : normalizedOwnerAddresses) {
      _statement.bindString(_argIndex, _item);
      _argIndex++;
    }
    // All three joined tables are watched, so a change to a profile's own columns, such as
    // displayName, re-emits the list just as an avatar change does.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"profile_presentations",
        "presentation_asset_bindings", "presentation_assets"}, new Callable<List<ProfileAvatarPresentationBlobRow>>() {
      @Override
      @NonNull
      public List<ProfileAvatarPresentationBlobRow> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<ProfileAvatarPresentationBlobRow> _result = new ArrayList<ProfileAvatarPresentationBlobRow>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ProfileAvatarPresentationBlobRow _item_1;
            final String _tmpWalletScope;
            _tmpWalletScope = _cursor.getString(0);
            final String _tmpOwnerAddress;
            _tmpOwnerAddress = _cursor.getString(1);
            final String _tmpPresentationScope;
            _tmpPresentationScope = _cursor.getString(2);
            final String _tmpDisplayName;
            if (_cursor.isNull(3)) {
              _tmpDisplayName = null;
            } else {
              _tmpDisplayName = _cursor.getString(3);
            }
            final String _tmpEmoji;
            if (_cursor.isNull(4)) {
              _tmpEmoji = null;
            } else {
              _tmpEmoji = _cursor.getString(4);
            }
            final String _tmpAvatarEmoji;
            if (_cursor.isNull(5)) {
              _tmpAvatarEmoji = null;
            } else {
              _tmpAvatarEmoji = _cursor.getString(5);
            }
            // These columns come from the LEFT JOINed binding and asset, so each one is
            // null-checked even where the binding table itself requires a value.
            final Long _tmpRevisionCounter;
            if (_cursor.isNull(6)) {
              _tmpRevisionCounter = null;
            } else {
              _tmpRevisionCounter = _cursor.getLong(6);
            }
            final String _tmpRevisionId;
            if (_cursor.isNull(7)) {
              _tmpRevisionId = null;
            } else {
              _tmpRevisionId = _cursor.getString(7);
            }
            final String _tmpRevisionKind;
            if (_cursor.isNull(8)) {
              _tmpRevisionKind = null;
            } else {
              _tmpRevisionKind = _cursor.getString(8);
            }
            final String _tmpState;
            if (_cursor.isNull(9)) {
              _tmpState = null;
            } else {
              _tmpState = _cursor.getString(9);
            }
            final String _tmpAssetId;
            if (_cursor.isNull(10)) {
              _tmpAssetId = null;
            } else {
              _tmpAssetId = _cursor.getString(10);
            }
            final String _tmpContentSha256Hex;
            if (_cursor.isNull(11)) {
              _tmpContentSha256Hex = null;
            } else {
              _tmpContentSha256Hex = _cursor.getString(11);
            }
            final byte[] _tmpCompactBytes;
            if (_cursor.isNull(12)) {
              _tmpCompactBytes = null;
            } else {
              _tmpCompactBytes = _cursor.getBlob(12);
            }
            final String _tmpMimeType;
            if (_cursor.isNull(13)) {
              _tmpMimeType = null;
            } else {
              _tmpMimeType = _cursor.getString(13);
            }
            final Integer _tmpWidth;
            if (_cursor.isNull(14)) {
              _tmpWidth = null;
            } else {
              _tmpWidth = _cursor.getInt(14);
            }
            final Integer _tmpHeight;
            if (_cursor.isNull(15)) {
              _tmpHeight = null;
            } else {
              _tmpHeight = _cursor.getInt(15);
            }
            _item_1 = new ProfileAvatarPresentationBlobRow(_tmpWalletScope,_tmpOwnerAddress,_tmpPresentationScope,_tmpDisplayName,_tmpEmoji,_tmpAvatarEmoji,_tmpRevisionCounter,_tmpRevisionId,_tmpRevisionKind,_tmpState,_tmpAssetId,_tmpContentSha256Hex,_tmpCompactBytes,_tmpMimeType,_tmpWidth,_tmpHeight);
            _result.add(_item_1);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // As in the timeline Flow, the query is released only at finalization, since every
      // invalidation re-runs this callable with the same bound arguments.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Observes one row per listed group conversation, with its avatar binding and asset, both
  // optional. A group with no 'avatar' binding of owner kind 'group' still yields a row, with null
  // binding and asset columns. name and avatarEmoji come from the group row itself.
  @Override
  @NonNull
  public Flow<List<GroupAvatarPresentationBlobRow>> observeGroupAvatarBlobs(
      final List<String> normalizedGroupIds) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("\n");
    _stringBuilder.append("        SELECT groups.groupId AS groupId,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          groups.name AS name,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          groups.avatarEmoji AS avatarEmoji,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          binding.revisionCounter AS revisionCounter,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          binding.revisionId AS revisionId,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          binding.revisionKind AS revisionKind,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          binding.state AS state,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          binding.assetId AS assetId,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          binding.contentSha256Hex AS contentSha256Hex,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          asset.compactBytes AS compactBytes,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          asset.mimeType AS mimeType,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          asset.width AS width,");
    _stringBuilder.append("\n");
    _stringBuilder.append("          asset.height AS height");
    _stringBuilder.append("\n");
    _stringBuilder.append("        FROM group_conversations AS groups");
    _stringBuilder.append("\n");
    _stringBuilder.append("        LEFT JOIN presentation_asset_bindings AS binding");
    _stringBuilder.append("\n");
    _stringBuilder.append("          ON binding.ownerKind = 'group'");
    _stringBuilder.append("\n");
    // A group's avatar binding is stored under the lower-cased groupId, so group 'G-AB' joins a
    // binding with ownerId 'g-ab'.
    _stringBuilder.append("         AND binding.ownerId = lower(groups.groupId)");
    _stringBuilder.append("\n");
    _stringBuilder.append("         AND binding.role = 'avatar'");
    _stringBuilder.append("\n");
    _stringBuilder.append("        LEFT JOIN presentation_assets AS asset ON asset.assetId = binding.assetId");
    _stringBuilder.append("\n");
    // The stored group id is lower-cased before the IN test, but the bound ids are not, so ids
    // must be passed lower-case to match. The result keeps the stored casing of groupId and is
    // sorted by it.
    _stringBuilder.append("        WHERE lower(groups.groupId) IN (");
    final int _inputSize = normalizedGroupIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    _stringBuilder.append("\n");
    _stringBuilder.append("        ORDER BY groups.groupId ASC");
    _stringBuilder.append("\n");
    _stringBuilder.append("        ");
    final String _sql = _stringBuilder.toString();
    // The group ids are the only arguments, so the placeholder count equals the list size.
    final int _argCount = _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : normalizedGroupIds) {
      _statement.bindString(_argIndex, _item);
      _argIndex++;
    }
    // Any write to group_conversations, such as a rename, re-emits the list as well as binding or
    // asset changes.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"group_conversations",
        "presentation_asset_bindings", "presentation_assets"}, new Callable<List<GroupAvatarPresentationBlobRow>>() {
      @Override
      @NonNull
      public List<GroupAvatarPresentationBlobRow> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<GroupAvatarPresentationBlobRow> _result = new ArrayList<GroupAvatarPresentationBlobRow>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final GroupAvatarPresentationBlobRow _item_1;
            final String _tmpGroupId;
            _tmpGroupId = _cursor.getString(0);
            final String _tmpName;
            if (_cursor.isNull(1)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(1);
            }
            final String _tmpAvatarEmoji;
            if (_cursor.isNull(2)) {
              _tmpAvatarEmoji = null;
            } else {
              _tmpAvatarEmoji = _cursor.getString(2);
            }
            final Long _tmpRevisionCounter;
            if (_cursor.isNull(3)) {
              _tmpRevisionCounter = null;
            } else {
              _tmpRevisionCounter = _cursor.getLong(3);
            }
            final String _tmpRevisionId;
            if (_cursor.isNull(4)) {
              _tmpRevisionId = null;
            } else {
              _tmpRevisionId = _cursor.getString(4);
            }
            final String _tmpRevisionKind;
            if (_cursor.isNull(5)) {
              _tmpRevisionKind = null;
            } else {
              _tmpRevisionKind = _cursor.getString(5);
            }
            final String _tmpState;
            if (_cursor.isNull(6)) {
              _tmpState = null;
            } else {
              _tmpState = _cursor.getString(6);
            }
            final String _tmpAssetId;
            if (_cursor.isNull(7)) {
              _tmpAssetId = null;
            } else {
              _tmpAssetId = _cursor.getString(7);
            }
            final String _tmpContentSha256Hex;
            if (_cursor.isNull(8)) {
              _tmpContentSha256Hex = null;
            } else {
              _tmpContentSha256Hex = _cursor.getString(8);
            }
            final byte[] _tmpCompactBytes;
            if (_cursor.isNull(9)) {
              _tmpCompactBytes = null;
            } else {
              _tmpCompactBytes = _cursor.getBlob(9);
            }
            final String _tmpMimeType;
            if (_cursor.isNull(10)) {
              _tmpMimeType = null;
            } else {
              _tmpMimeType = _cursor.getString(10);
            }
            final Integer _tmpWidth;
            if (_cursor.isNull(11)) {
              _tmpWidth = null;
            } else {
              _tmpWidth = _cursor.getInt(11);
            }
            final Integer _tmpHeight;
            if (_cursor.isNull(12)) {
              _tmpHeight = null;
            } else {
              _tmpHeight = _cursor.getInt(12);
            }
            _item_1 = new GroupAvatarPresentationBlobRow(_tmpGroupId,_tmpName,_tmpAvatarEmoji,_tmpRevisionCounter,_tmpRevisionId,_tmpRevisionKind,_tmpState,_tmpAssetId,_tmpContentSha256Hex,_tmpCompactBytes,_tmpMimeType,_tmpWidth,_tmpHeight);
            _result.add(_item_1);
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

  // Loads the assets whose ids are in the list. Ids with no asset are simply absent, and an id
  // given twice yields its asset once. The SQL has no ORDER BY, so the result does not follow the
  // input order.
  @Override
  public Object assetsByIds(final List<String> assetIds,
      final Continuation<? super List<PresentationAssetEntity>> $completion) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM presentation_assets WHERE assetId IN (");
    final int _inputSize = assetIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : assetIds) {
      _statement.bindString(_argIndex, _item);
      _argIndex++;
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PresentationAssetEntity>>() {
      @Override
      @NonNull
      public List<PresentationAssetEntity> call() throws Exception {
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
          final List<PresentationAssetEntity> _result = new ArrayList<PresentationAssetEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PresentationAssetEntity _item_1;
            final String _tmpAssetId;
            _tmpAssetId = _cursor.getString(_cursorIndexOfAssetId);
            final String _tmpKind;
            _tmpKind = _cursor.getString(_cursorIndexOfKind);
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
            _item_1 = new PresentationAssetEntity(_tmpAssetId,_tmpKind,_tmpContentSha256Hex,_tmpMimeType,_tmpWidth,_tmpHeight,_tmpByteCount,_tmpCompactBytes,_tmpManagedLocalPath,_tmpCreatedAtMillis,_tmpUpdatedAtMillis);
            _result.add(_item_1);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Selects up to limit profile presentations whose avatar binding needs to be created or
  // refreshed. A row qualifies when avatarKind, lower-cased with NULL as empty, is 'emoji' or
  // 'none'. It also needs either no profile avatar binding, or a binding whose revisionCounter is
  // below avatarRevisionCounter (or updatedAtMillis when that counter is NULL). Finally, no
  // failure marker may match its current revision. The oldest updatedAtMillis come first, with
  // ties ordered by ownerAddress.
  @Override
  public Object profileAvatarRowsNeedingBinding(final int limit,
      final Continuation<? super List<ProfilePresentationEntity>> $completion) {
    // Worked example: avatarRevisionCounter NULL and updatedAtMillis 200 against a binding counter
    // of 100 gives 100 < 200, so the row is selected. Its failure marker would need source
    // 'presentation_upgrade_profile_avatar_failure_v2:' plus the lower-cased owner key. Its cursor
    // would be '200:' plus the trimmed avatarRevisionId, or, when that is NULL or blank,
    // 'legacy:200:' plus avatarAssetId (empty if NULL). That gives '200:legacy:200:' for a profile
    // with neither.
    final String _sql = "\n        SELECT profile_presentations.* FROM profile_presentations\n        LEFT JOIN presentation_asset_bindings AS binding\n          ON binding.ownerKind = 'profile'\n         AND binding.ownerId = lower(\n           profile_presentations.walletScope || ':' ||\n           profile_presentations.ownerAddress || ':' ||\n           profile_presentations.presentationScope\n         )\n         AND binding.role = 'avatar'\n        WHERE (\n          lower(COALESCE(profile_presentations.avatarKind, '')) IN ('emoji', 'none')\n        )\n          AND (\n            binding.ownerId IS NULL\n            OR binding.revisionCounter < COALESCE(\n              profile_presentations.avatarRevisionCounter,\n              profile_presentations.updatedAtMillis\n            )\n          )\n          AND NOT EXISTS (\n            SELECT 1 FROM sync_markers AS debt\n            WHERE debt.source =\n              'presentation_upgrade_profile_avatar_failure_v2:' || lower(\n                profile_presentations.walletScope || ':' ||\n                profile_presentations.ownerAddress || ':' ||\n                profile_presentations.presentationScope\n              )\n              AND debt.cursor =\n                CAST(COALESCE(\n                  profile_presentations.avatarRevisionCounter,\n                  profile_presentations.updatedAtMillis\n                ) AS TEXT) || ':' ||\n                COALESCE(\n                  NULLIF(TRIM(profile_presentations.avatarRevisionId), ''),\n                  'legacy:' || CAST(profile_presentations.updatedAtMillis AS TEXT) || ':' ||\n                    COALESCE(profile_presentations.avatarAssetId, '')\n                )\n          )\n        ORDER BY profile_presentations.updatedAtMillis ASC, profile_presentations.ownerAddress ASC\n        LIMIT ?\n        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // limit fills the LIMIT placeholder. SQLite treats a negative limit as no limit, and 0 returns
    // no rows.
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ProfilePresentationEntity>>() {
      @Override
      @NonNull
      public List<ProfilePresentationEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // SELECT profile_presentations.* returns only the profile's own columns, so nothing from
          // the joined binding reaches the entity. Each column is still located by name.
          final int _cursorIndexOfWalletScope = CursorUtil.getColumnIndexOrThrow(_cursor, "walletScope");
          final int _cursorIndexOfOwnerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerAddress");
          final int _cursorIndexOfPresentationScope = CursorUtil.getColumnIndexOrThrow(_cursor, "presentationScope");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
          final int _cursorIndexOfEmoji = CursorUtil.getColumnIndexOrThrow(_cursor, "emoji");
          final int _cursorIndexOfFileReferenceJson = CursorUtil.getColumnIndexOrThrow(_cursor, "fileReferenceJson");
          final int _cursorIndexOfLocalImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "localImagePath");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final int _cursorIndexOfAvatarAssetId = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarAssetId");
          final int _cursorIndexOfPresentedOwnerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "presentedOwnerAddress");
          final int _cursorIndexOfAvatarRevisionCounter = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarRevisionCounter");
          final int _cursorIndexOfAvatarRevisionId = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarRevisionId");
          final int _cursorIndexOfAvatarKind = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarKind");
          final int _cursorIndexOfAvatarContentSha256Hex = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarContentSha256Hex");
          final int _cursorIndexOfAvatarMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarMimeType");
          final int _cursorIndexOfAvatarSizeBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarSizeBytes");
          final int _cursorIndexOfAvatarWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarWidth");
          final int _cursorIndexOfAvatarHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarHeight");
          final int _cursorIndexOfAvatarEmoji = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarEmoji");
          final int _cursorIndexOfAvatarKnsName = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarKnsName");
          final int _cursorIndexOfAvatarKnsUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarKnsUrl");
          final int _cursorIndexOfAvatarKnsObservedSha256Hex = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarKnsObservedSha256Hex");
          final int _cursorIndexOfAvatarUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarUpdatedAtMillis");
          final int _cursorIndexOfAvatarOwnerSignatureHex = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarOwnerSignatureHex");
          final int _cursorIndexOfKnsLocalImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "knsLocalImagePath");
          final int _cursorIndexOfKnsAvatarAssetId = CursorUtil.getColumnIndexOrThrow(_cursor, "knsAvatarAssetId");
          final int _cursorIndexOfKnsAvatarUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "knsAvatarUrl");
          final int _cursorIndexOfKnsObservedSha256Hex = CursorUtil.getColumnIndexOrThrow(_cursor, "knsObservedSha256Hex");
          final int _cursorIndexOfKnsUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "knsUpdatedAtMillis");
          final List<ProfilePresentationEntity> _result = new ArrayList<ProfilePresentationEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ProfilePresentationEntity _item;
            final String _tmpWalletScope;
            _tmpWalletScope = _cursor.getString(_cursorIndexOfWalletScope);
            final String _tmpOwnerAddress;
            _tmpOwnerAddress = _cursor.getString(_cursorIndexOfOwnerAddress);
            final String _tmpPresentationScope;
            _tmpPresentationScope = _cursor.getString(_cursorIndexOfPresentationScope);
            final String _tmpDisplayName;
            if (_cursor.isNull(_cursorIndexOfDisplayName)) {
              _tmpDisplayName = null;
            } else {
              _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            }
            final String _tmpEmoji;
            if (_cursor.isNull(_cursorIndexOfEmoji)) {
              _tmpEmoji = null;
            } else {
              _tmpEmoji = _cursor.getString(_cursorIndexOfEmoji);
            }
            final String _tmpFileReferenceJson;
            if (_cursor.isNull(_cursorIndexOfFileReferenceJson)) {
              _tmpFileReferenceJson = null;
            } else {
              _tmpFileReferenceJson = _cursor.getString(_cursorIndexOfFileReferenceJson);
            }
            final String _tmpLocalImagePath;
            if (_cursor.isNull(_cursorIndexOfLocalImagePath)) {
              _tmpLocalImagePath = null;
            } else {
              _tmpLocalImagePath = _cursor.getString(_cursorIndexOfLocalImagePath);
            }
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            final String _tmpAvatarAssetId;
            if (_cursor.isNull(_cursorIndexOfAvatarAssetId)) {
              _tmpAvatarAssetId = null;
            } else {
              _tmpAvatarAssetId = _cursor.getString(_cursorIndexOfAvatarAssetId);
            }
            final String _tmpPresentedOwnerAddress;
            // presentedOwnerAddress is read without a null check, and so is knsUpdatedAtMillis
            // further down. Every selected row must therefore hold values for both.
            _tmpPresentedOwnerAddress = _cursor.getString(_cursorIndexOfPresentedOwnerAddress);
            final Long _tmpAvatarRevisionCounter;
            if (_cursor.isNull(_cursorIndexOfAvatarRevisionCounter)) {
              _tmpAvatarRevisionCounter = null;
            } else {
              _tmpAvatarRevisionCounter = _cursor.getLong(_cursorIndexOfAvatarRevisionCounter);
            }
            final String _tmpAvatarRevisionId;
            if (_cursor.isNull(_cursorIndexOfAvatarRevisionId)) {
              _tmpAvatarRevisionId = null;
            } else {
              _tmpAvatarRevisionId = _cursor.getString(_cursorIndexOfAvatarRevisionId);
            }
            final String _tmpAvatarKind;
            if (_cursor.isNull(_cursorIndexOfAvatarKind)) {
              _tmpAvatarKind = null;
            } else {
              _tmpAvatarKind = _cursor.getString(_cursorIndexOfAvatarKind);
            }
            final String _tmpAvatarContentSha256Hex;
            if (_cursor.isNull(_cursorIndexOfAvatarContentSha256Hex)) {
              _tmpAvatarContentSha256Hex = null;
            } else {
              _tmpAvatarContentSha256Hex = _cursor.getString(_cursorIndexOfAvatarContentSha256Hex);
            }
            final String _tmpAvatarMimeType;
            if (_cursor.isNull(_cursorIndexOfAvatarMimeType)) {
              _tmpAvatarMimeType = null;
            } else {
              _tmpAvatarMimeType = _cursor.getString(_cursorIndexOfAvatarMimeType);
            }
            final Long _tmpAvatarSizeBytes;
            if (_cursor.isNull(_cursorIndexOfAvatarSizeBytes)) {
              _tmpAvatarSizeBytes = null;
            } else {
              _tmpAvatarSizeBytes = _cursor.getLong(_cursorIndexOfAvatarSizeBytes);
            }
            final Integer _tmpAvatarWidth;
            if (_cursor.isNull(_cursorIndexOfAvatarWidth)) {
              _tmpAvatarWidth = null;
            } else {
              _tmpAvatarWidth = _cursor.getInt(_cursorIndexOfAvatarWidth);
            }
            final Integer _tmpAvatarHeight;
            if (_cursor.isNull(_cursorIndexOfAvatarHeight)) {
              _tmpAvatarHeight = null;
            } else {
              _tmpAvatarHeight = _cursor.getInt(_cursorIndexOfAvatarHeight);
            }
            final String _tmpAvatarEmoji;
            if (_cursor.isNull(_cursorIndexOfAvatarEmoji)) {
              _tmpAvatarEmoji = null;
            } else {
              _tmpAvatarEmoji = _cursor.getString(_cursorIndexOfAvatarEmoji);
            }
            final String _tmpAvatarKnsName;
            if (_cursor.isNull(_cursorIndexOfAvatarKnsName)) {
              _tmpAvatarKnsName = null;
            } else {
              _tmpAvatarKnsName = _cursor.getString(_cursorIndexOfAvatarKnsName);
            }
            final String _tmpAvatarKnsUrl;
            if (_cursor.isNull(_cursorIndexOfAvatarKnsUrl)) {
              _tmpAvatarKnsUrl = null;
            } else {
              _tmpAvatarKnsUrl = _cursor.getString(_cursorIndexOfAvatarKnsUrl);
            }
            final String _tmpAvatarKnsObservedSha256Hex;
            if (_cursor.isNull(_cursorIndexOfAvatarKnsObservedSha256Hex)) {
              _tmpAvatarKnsObservedSha256Hex = null;
            } else {
              _tmpAvatarKnsObservedSha256Hex = _cursor.getString(_cursorIndexOfAvatarKnsObservedSha256Hex);
            }
            final Long _tmpAvatarUpdatedAtMillis;
            if (_cursor.isNull(_cursorIndexOfAvatarUpdatedAtMillis)) {
              _tmpAvatarUpdatedAtMillis = null;
            } else {
              _tmpAvatarUpdatedAtMillis = _cursor.getLong(_cursorIndexOfAvatarUpdatedAtMillis);
            }
            final String _tmpAvatarOwnerSignatureHex;
            if (_cursor.isNull(_cursorIndexOfAvatarOwnerSignatureHex)) {
              _tmpAvatarOwnerSignatureHex = null;
            } else {
              _tmpAvatarOwnerSignatureHex = _cursor.getString(_cursorIndexOfAvatarOwnerSignatureHex);
            }
            final String _tmpKnsLocalImagePath;
            if (_cursor.isNull(_cursorIndexOfKnsLocalImagePath)) {
              _tmpKnsLocalImagePath = null;
            } else {
              _tmpKnsLocalImagePath = _cursor.getString(_cursorIndexOfKnsLocalImagePath);
            }
            final String _tmpKnsAvatarAssetId;
            if (_cursor.isNull(_cursorIndexOfKnsAvatarAssetId)) {
              _tmpKnsAvatarAssetId = null;
            } else {
              _tmpKnsAvatarAssetId = _cursor.getString(_cursorIndexOfKnsAvatarAssetId);
            }
            final String _tmpKnsAvatarUrl;
            if (_cursor.isNull(_cursorIndexOfKnsAvatarUrl)) {
              _tmpKnsAvatarUrl = null;
            } else {
              _tmpKnsAvatarUrl = _cursor.getString(_cursorIndexOfKnsAvatarUrl);
            }
            final String _tmpKnsObservedSha256Hex;
            if (_cursor.isNull(_cursorIndexOfKnsObservedSha256Hex)) {
              _tmpKnsObservedSha256Hex = null;
            } else {
              _tmpKnsObservedSha256Hex = _cursor.getString(_cursorIndexOfKnsObservedSha256Hex);
            }
            final long _tmpKnsUpdatedAtMillis;
            _tmpKnsUpdatedAtMillis = _cursor.getLong(_cursorIndexOfKnsUpdatedAtMillis);
            _item = new ProfilePresentationEntity(_tmpWalletScope,_tmpOwnerAddress,_tmpPresentationScope,_tmpDisplayName,_tmpEmoji,_tmpFileReferenceJson,_tmpLocalImagePath,_tmpUpdatedAtMillis,_tmpAvatarAssetId,_tmpPresentedOwnerAddress,_tmpAvatarRevisionCounter,_tmpAvatarRevisionId,_tmpAvatarKind,_tmpAvatarContentSha256Hex,_tmpAvatarMimeType,_tmpAvatarSizeBytes,_tmpAvatarWidth,_tmpAvatarHeight,_tmpAvatarEmoji,_tmpAvatarKnsName,_tmpAvatarKnsUrl,_tmpAvatarKnsObservedSha256Hex,_tmpAvatarUpdatedAtMillis,_tmpAvatarOwnerSignatureHex,_tmpKnsLocalImagePath,_tmpKnsAvatarAssetId,_tmpKnsAvatarUrl,_tmpKnsObservedSha256Hex,_tmpKnsUpdatedAtMillis);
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

  // Selects up to limit groups whose avatar binding needs work. A group qualifies only if
  // avatarUpdatedAtMillis is set, and then in one of three cases. It has no group avatar binding,
  // or the binding's revisionCounter is older than avatarUpdatedAtMillis. Or the two are equal,
  // the group has a non-blank avatarEventId, and the binding's lower-cased revisionId differs from
  // 'group-v2:' plus the trimmed, lower-cased event id. Groups with a matching failure marker are
  // skipped.
  @Override
  public Object groupAvatarRowsNeedingBinding(final int limit,
      final Continuation<? super List<GroupConversationEntity>> $completion) {
    // Worked example: both counters are 500 and avatarEventId is ' AbC ', so the expected
    // revisionId is 'group-v2:abc'. A binding holding 'GROUP-V2:ABC' lower-cases to the same
    // string and is left alone, while 'group-v2:old' makes the group selectable. Its failure
    // marker would need source 'presentation_upgrade_group_avatar_failure_v2:' plus the
    // lower-cased groupId, and cursor '500:abc' ('500:' when the event id is NULL or blank).
    final String _sql = "\n        SELECT group_conversations.* FROM group_conversations\n        LEFT JOIN presentation_asset_bindings AS binding\n          ON binding.ownerKind = 'group'\n         AND binding.ownerId = lower(group_conversations.groupId)\n         AND binding.role = 'avatar'\n        WHERE group_conversations.avatarUpdatedAtMillis IS NOT NULL\n          AND (\n            binding.ownerId IS NULL\n            OR binding.revisionCounter < group_conversations.avatarUpdatedAtMillis\n            OR (\n              binding.revisionCounter = group_conversations.avatarUpdatedAtMillis\n              AND NULLIF(TRIM(group_conversations.avatarEventId), '') IS NOT NULL\n              AND lower(COALESCE(binding.revisionId, '')) <>\n                'group-v2:' || lower(TRIM(group_conversations.avatarEventId))\n            )\n          )\n          AND NOT EXISTS (\n            SELECT 1 FROM sync_markers AS debt\n            WHERE debt.source =\n              'presentation_upgrade_group_avatar_failure_v2:' || lower(group_conversations.groupId)\n              AND debt.cursor =\n                CAST(group_conversations.avatarUpdatedAtMillis AS TEXT) || ':' ||\n                lower(COALESCE(\n                  NULLIF(TRIM(group_conversations.avatarEventId), ''),\n                  ''\n                ))\n          )\n        ORDER BY group_conversations.avatarUpdatedAtMillis ASC, group_conversations.groupId ASC\n        LIMIT ?\n        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Bound as a long. As in the profile query, a negative value means no limit and 0 returns
    // nothing. Results run from the oldest avatarUpdatedAtMillis, then by groupId.
    _statement.bindLong(_argIndex, limit);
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
          // Only group_conversations columns are selected, each found by name. The binding columns
          // used to decide selection are not part of the result.
          final int _cursorIndexOfAvatarImageBase64 = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarImageBase64");
          final int _cursorIndexOfAvatarUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarUpdatedAtMillis");
          final int _cursorIndexOfAvatarEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarEventId");
          final List<GroupConversationEntity> _result = new ArrayList<GroupConversationEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final GroupConversationEntity _item;
            final String _tmpGroupId;
            _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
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
            // pendingInvite and isArchived are stored as integers and decoded with non-zero
            // meaning true.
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
    }, $completion);
  }

  // Returns an empty list because no column read or written here needs a type converter. Every
  // value maps directly to a text, integer, real or blob column.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
