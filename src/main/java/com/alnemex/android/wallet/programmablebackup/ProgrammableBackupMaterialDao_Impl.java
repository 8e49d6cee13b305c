/*
 * Stores and reads per-wallet encrypted backup rows in two SQLite tables through a Room database,
 * one table of artifact records and one of contract records. Each method hands a Callable to
 * CoroutinesRoom.execute, so callers suspend while the SQL runs on a Room dispatcher. Writes pass
 * true and open their own transaction; reads pass false plus a cancellation signal. Insert, update
 * and delete use adapters and shared statements built once in the constructor. Each read acquires
 * a pooled query, binds its arguments, maps cursor rows by column name into entities, and releases
 * cursor and query in a finally block.
 */
package com.alnemex.android.wallet.programmablebackup;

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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ProgrammableBackupMaterialDao_Impl implements ProgrammableBackupMaterialDao {
  // Database that every adapter, shared statement and query in this class runs against;
  // transactions are begun and ended on it directly.
  private final RoomDatabase __db;

  // Built once and reused for every artifact batch; its query lists eight columns whose order must
  // match bind indexes 1 to 8 in bind.
  private final EntityInsertionAdapter<ProgrammableBackupArtifactMaterialEntity> __insertionAdapterOfProgrammableBackupArtifactMaterialEntity;

  // Contract insert adapter covering twelve columns; only indexes 11 and 12 can ever be bound as
  // SQL NULL.
  private final EntityInsertionAdapter<ProgrammableBackupContractMaterialEntity> __insertionAdapterOfProgrammableBackupContractMaterialEntity;

  // Rewrites a whole contract row located by the pair walletRootTag and contractTag, which are
  // bound last at indexes 13 and 14.
  private final EntityDeletionOrUpdateAdapter<ProgrammableBackupContractMaterialEntity> __updateAdapterOfProgrammableBackupContractMaterialEntity;

  // Holder for the per-wallet contract delete; it hands out a compiled statement on acquire and
  // takes it back on release.
  private final SharedSQLiteStatement __preparedStmtOfDeleteContracts;

  // Holder for the per-wallet artifact delete, used the same way as the contract delete holder.
  private final SharedSQLiteStatement __preparedStmtOfDeleteArtifacts;

  // Only prepares adapters and statement holders; no SQL runs until one of the DAO methods
  // executes.
  public ProgrammableBackupMaterialDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfProgrammableBackupArtifactMaterialEntity = new EntityInsertionAdapter<ProgrammableBackupArtifactMaterialEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR ABORT makes a constraint conflict throw. insertArtifacts runs the batch inside a
        // transaction that then never reaches setTransactionSuccessful, so rows inserted earlier
        // in the same list are rolled back too.
        return "INSERT OR ABORT INTO `wallet_programmable_backup_artifacts` (`storageSchemaVersion`,`walletRootTag`,`artifactTag`,`encryptedMetadata`,`encryptedManifestMaterial`,`encryptedContractPreimageMaterial`,`encryptedRedeemScriptMaterial`,`encryptedContractScriptPublicKeyMaterial`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ProgrammableBackupArtifactMaterialEntity entity) {
        // Bind indexes are 1-based and follow the column list in createQuery; changing the order
        // of one without the other would write values into the wrong columns.
        statement.bindLong(1, entity.getStorageSchemaVersion());
        statement.bindBlob(2, entity.getWalletRootTag());
        statement.bindBlob(3, entity.getArtifactTag());
        statement.bindBlob(4, entity.getEncryptedMetadata());
        statement.bindBlob(5, entity.getEncryptedManifestMaterial());
        statement.bindBlob(6, entity.getEncryptedContractPreimageMaterial());
        statement.bindBlob(7, entity.getEncryptedRedeemScriptMaterial());
        statement.bindBlob(8, entity.getEncryptedContractScriptPublicKeyMaterial());
      }
    };
    this.__insertionAdapterOfProgrammableBackupContractMaterialEntity = new EntityInsertionAdapter<ProgrammableBackupContractMaterialEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Same abort behaviour as the artifact insert: one conflicting contract makes the whole
        // insertContracts call fail.
        return "INSERT OR ABORT INTO `wallet_programmable_backup_contracts` (`storageSchemaVersion`,`walletRootTag`,`contractTag`,`artifactTag`,`outpointTag`,`statusTag`,`revision`,`updatedAtMillis`,`encryptedMetadata`,`encryptedLifecycleMaterial`,`encryptedRecoveryMaterial`,`encryptedWatchtowerMaterial`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ProgrammableBackupContractMaterialEntity entity) {
        // Indexes 1 to 12 follow the column order in the query above; revision and updatedAtMillis
        // go in as 64-bit integers.
        statement.bindLong(1, entity.getStorageSchemaVersion());
        statement.bindBlob(2, entity.getWalletRootTag());
        statement.bindBlob(3, entity.getContractTag());
        statement.bindBlob(4, entity.getArtifactTag());
        statement.bindBlob(5, entity.getOutpointTag());
        statement.bindBlob(6, entity.getStatusTag());
        statement.bindLong(7, entity.getRevision());
        statement.bindLong(8, entity.getUpdatedAtMillis());
        statement.bindBlob(9, entity.getEncryptedMetadata());
        statement.bindBlob(10, entity.getEncryptedLifecycleMaterial());
        // Recovery and watchtower material are optional: a null field is stored as SQL NULL, while
        // the other ten values are bound without a check.
        if (entity.getEncryptedRecoveryMaterial() == null) {
          statement.bindNull(11);
        } else {
          statement.bindBlob(11, entity.getEncryptedRecoveryMaterial());
        }
        if (entity.getEncryptedWatchtowerMaterial() == null) {
          statement.bindNull(12);
        } else {
          statement.bindBlob(12, entity.getEncryptedWatchtowerMaterial());
        }
      }
    };
    this.__updateAdapterOfProgrammableBackupContractMaterialEntity = new EntityDeletionOrUpdateAdapter<ProgrammableBackupContractMaterialEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Every column is rewritten, including the two key columns of the WHERE clause. Those are
        // set from the same entity values they are matched on, so an update cannot move a row to
        // another wallet or contract tag.
        return "UPDATE OR ABORT `wallet_programmable_backup_contracts` SET `storageSchemaVersion` = ?,`walletRootTag` = ?,`contractTag` = ?,`artifactTag` = ?,`outpointTag` = ?,`statusTag` = ?,`revision` = ?,`updatedAtMillis` = ?,`encryptedMetadata` = ?,`encryptedLifecycleMaterial` = ?,`encryptedRecoveryMaterial` = ?,`encryptedWatchtowerMaterial` = ? WHERE `walletRootTag` = ? AND `contractTag` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ProgrammableBackupContractMaterialEntity entity) {
        // Indexes 1 to 12 repeat the insert layout exactly, so the nullable handling for 11 and 12
        // is the same.
        statement.bindLong(1, entity.getStorageSchemaVersion());
        statement.bindBlob(2, entity.getWalletRootTag());
        statement.bindBlob(3, entity.getContractTag());
        statement.bindBlob(4, entity.getArtifactTag());
        statement.bindBlob(5, entity.getOutpointTag());
        statement.bindBlob(6, entity.getStatusTag());
        statement.bindLong(7, entity.getRevision());
        statement.bindLong(8, entity.getUpdatedAtMillis());
        statement.bindBlob(9, entity.getEncryptedMetadata());
        statement.bindBlob(10, entity.getEncryptedLifecycleMaterial());
        if (entity.getEncryptedRecoveryMaterial() == null) {
          statement.bindNull(11);
        } else {
          statement.bindBlob(11, entity.getEncryptedRecoveryMaterial());
        }
        if (entity.getEncryptedWatchtowerMaterial() == null) {
          statement.bindNull(12);
        } else {
          statement.bindBlob(12, entity.getEncryptedWatchtowerMaterial());
        }
        // Key values come from the same entity, so a row changes only if one with this wallet and
        // contract tag already exists; otherwise the statement adds 0 to the count returned by
        // updateContracts.
        statement.bindBlob(13, entity.getWalletRootTag());
        statement.bindBlob(14, entity.getContractTag());
      }
    };
    this.__preparedStmtOfDeleteContracts = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes every contract row of one wallet; the number of removed rows is the result of
        // deleteBackupContracts.
        final String _query = "DELETE FROM wallet_programmable_backup_contracts WHERE walletRootTag = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteArtifacts = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Artifacts are deleted by their own statement, so clearing both tables for a wallet needs
        // both delete methods.
        final String _query = "DELETE FROM wallet_programmable_backup_artifacts WHERE walletRootTag = ?";
        return _query;
      }
    };
  }

  @Override
  public Object insertArtifacts(
      @NonNull final List<ProgrammableBackupArtifactMaterialEntity> artifacts,
      @NonNull final Continuation<? super Unit> $completion) {
    // Passing true selects Room's transactional dispatcher; the transaction itself is opened
    // explicitly inside call.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // If insert throws, setTransactionSuccessful is skipped and endTransaction in finally
        // rolls back every row of the list; an empty list inserts nothing and still returns Unit.
        __db.beginTransaction();
        try {
          __insertionAdapterOfProgrammableBackupArtifactMaterialEntity.insert(artifacts);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertContracts(
      @NonNull final List<ProgrammableBackupContractMaterialEntity> contracts,
      @NonNull final Continuation<? super Unit> $completion) {
    // Same all-or-nothing batch insert as insertArtifacts, applied to the contract table.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfProgrammableBackupContractMaterialEntity.insert(contracts);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object updateContracts(
      @NonNull final List<ProgrammableBackupContractMaterialEntity> contracts,
      @NonNull final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        __db.beginTransaction();
        try {
          // handleMultiple runs the update once per entity and sums the affected-row counts. For
          // example, three contracts of which only two exist in the table yield 2, so callers can
          // compare the result with the list size to spot rows that were missing.
          final int _result = __updateAdapterOfProgrammableBackupContractMaterialEntity.handleMultiple(contracts);
          // Marked successful only after every entity was handled, so an exception part-way
          // through leaves none of the list's updates committed.
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteBackupContracts(@NonNull final byte[] walletRootTag,
      @NonNull final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        // The shared statement is acquired and bound before the transaction starts; the outer
        // finally gives it back even when the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteContracts.acquire();
        int _argIndex = 1;
        _stmt.bindBlob(_argIndex, walletRootTag);
        try {
          __db.beginTransaction();
          try {
            // executeUpdateDelete reports how many rows matched the wallet tag, which is 0 when
            // the wallet has no contract rows.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Release runs on every path and only after endTransaction, so the next delete can reuse
          // this statement.
          __preparedStmtOfDeleteContracts.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteBackupArtifacts(@NonNull final byte[] walletRootTag,
      @NonNull final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        // Mirrors deleteBackupContracts on the artifact table and returns the number of artifact
        // rows removed.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteArtifacts.acquire();
        int _argIndex = 1;
        _stmt.bindBlob(_argIndex, walletRootTag);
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
          __preparedStmtOfDeleteArtifacts.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object artifactsForWallet(@NonNull final byte[] walletRootTag, final int limit,
      @NonNull final Continuation<? super List<ProgrammableBackupArtifactMaterialEntity>> $completion) {
    // Ordering by the artifactTag blob sorts by raw bytes, so results come in a stable order
    // regardless of insert order. The bound limit caps the rows, for example limit 50 returns at
    // most the 50 smallest tags; in SQLite a negative limit means no upper bound. There is no
    // offset, so each call starts again from the smallest tag.
    final String _sql = "SELECT * FROM wallet_programmable_backup_artifacts WHERE walletRootTag = ? ORDER BY artifactTag ASC LIMIT ?";
    // Pooled query with two argument slots; it is released in the finally of call, after the
    // cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindBlob(_argIndex, walletRootTag);
    _argIndex = 2;
    _statement.bindLong(_argIndex, limit);
    // Cancelling the calling coroutine triggers this signal, which lets Room stop the query while
    // it is running.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ProgrammableBackupArtifactMaterialEntity>>() {
      @Override
      @NonNull
      public List<ProgrammableBackupArtifactMaterialEntity> call() throws Exception {
        // Opened without the copy option; the cancellation signal given to execute is not passed
        // to this query call.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Indexes are looked up by name because SELECT * leaves column order to the table
          // definition; a renamed or missing column throws here before any row is read.
          final int _cursorIndexOfStorageSchemaVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "storageSchemaVersion");
          final int _cursorIndexOfWalletRootTag = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootTag");
          final int _cursorIndexOfArtifactTag = CursorUtil.getColumnIndexOrThrow(_cursor, "artifactTag");
          final int _cursorIndexOfEncryptedMetadata = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptedMetadata");
          final int _cursorIndexOfEncryptedManifestMaterial = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptedManifestMaterial");
          final int _cursorIndexOfEncryptedContractPreimageMaterial = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptedContractPreimageMaterial");
          final int _cursorIndexOfEncryptedRedeemScriptMaterial = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptedRedeemScriptMaterial");
          final int _cursorIndexOfEncryptedContractScriptPublicKeyMaterial = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptedContractScriptPublicKeyMaterial");
          // Capacity comes from the row count, which LIMIT already caps; an empty result returns
          // an empty list, never null.
          final List<ProgrammableBackupArtifactMaterialEntity> _result = new ArrayList<ProgrammableBackupArtifactMaterialEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ProgrammableBackupArtifactMaterialEntity _item;
            final int _tmpStorageSchemaVersion;
            // Blob columns below are read without a null check because the insert adapter binds
            // each of them unconditionally.
            _tmpStorageSchemaVersion = _cursor.getInt(_cursorIndexOfStorageSchemaVersion);
            final byte[] _tmpWalletRootTag;
            _tmpWalletRootTag = _cursor.getBlob(_cursorIndexOfWalletRootTag);
            final byte[] _tmpArtifactTag;
            _tmpArtifactTag = _cursor.getBlob(_cursorIndexOfArtifactTag);
            final byte[] _tmpEncryptedMetadata;
            _tmpEncryptedMetadata = _cursor.getBlob(_cursorIndexOfEncryptedMetadata);
            final byte[] _tmpEncryptedManifestMaterial;
            _tmpEncryptedManifestMaterial = _cursor.getBlob(_cursorIndexOfEncryptedManifestMaterial);
            final byte[] _tmpEncryptedContractPreimageMaterial;
            _tmpEncryptedContractPreimageMaterial = _cursor.getBlob(_cursorIndexOfEncryptedContractPreimageMaterial);
            final byte[] _tmpEncryptedRedeemScriptMaterial;
            _tmpEncryptedRedeemScriptMaterial = _cursor.getBlob(_cursorIndexOfEncryptedRedeemScriptMaterial);
            final byte[] _tmpEncryptedContractScriptPublicKeyMaterial;
            _tmpEncryptedContractScriptPublicKeyMaterial = _cursor.getBlob(_cursorIndexOfEncryptedContractScriptPublicKeyMaterial);
            // Arguments are passed positionally, so their order must match the entity
            // constructor's parameters.
            _item = new ProgrammableBackupArtifactMaterialEntity(_tmpStorageSchemaVersion,_tmpWalletRootTag,_tmpArtifactTag,_tmpEncryptedMetadata,_tmpEncryptedManifestMaterial,_tmpEncryptedContractPreimageMaterial,_tmpEncryptedRedeemScriptMaterial,_tmpEncryptedContractScriptPublicKeyMaterial);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed before the pooled query is released; both steps run whether
          // mapping finishes or throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object contractsForWallet(@NonNull final byte[] walletRootTag, final int limit,
      @NonNull final Continuation<? super List<ProgrammableBackupContractMaterialEntity>> $completion) {
    // Same paging as artifactsForWallet, ordered by the raw bytes of contractTag and capped by
    // limit.
    final String _sql = "SELECT * FROM wallet_programmable_backup_contracts WHERE walletRootTag = ? ORDER BY contractTag ASC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindBlob(_argIndex, walletRootTag);
    _argIndex = 2;
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ProgrammableBackupContractMaterialEntity>>() {
      @Override
      @NonNull
      public List<ProgrammableBackupContractMaterialEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfStorageSchemaVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "storageSchemaVersion");
          final int _cursorIndexOfWalletRootTag = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootTag");
          final int _cursorIndexOfContractTag = CursorUtil.getColumnIndexOrThrow(_cursor, "contractTag");
          final int _cursorIndexOfArtifactTag = CursorUtil.getColumnIndexOrThrow(_cursor, "artifactTag");
          final int _cursorIndexOfOutpointTag = CursorUtil.getColumnIndexOrThrow(_cursor, "outpointTag");
          final int _cursorIndexOfStatusTag = CursorUtil.getColumnIndexOrThrow(_cursor, "statusTag");
          final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final int _cursorIndexOfEncryptedMetadata = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptedMetadata");
          final int _cursorIndexOfEncryptedLifecycleMaterial = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptedLifecycleMaterial");
          final int _cursorIndexOfEncryptedRecoveryMaterial = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptedRecoveryMaterial");
          final int _cursorIndexOfEncryptedWatchtowerMaterial = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptedWatchtowerMaterial");
          final List<ProgrammableBackupContractMaterialEntity> _result = new ArrayList<ProgrammableBackupContractMaterialEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ProgrammableBackupContractMaterialEntity _item;
            final int _tmpStorageSchemaVersion;
            _tmpStorageSchemaVersion = _cursor.getInt(_cursorIndexOfStorageSchemaVersion);
            final byte[] _tmpWalletRootTag;
            _tmpWalletRootTag = _cursor.getBlob(_cursorIndexOfWalletRootTag);
            final byte[] _tmpContractTag;
            _tmpContractTag = _cursor.getBlob(_cursorIndexOfContractTag);
            final byte[] _tmpArtifactTag;
            _tmpArtifactTag = _cursor.getBlob(_cursorIndexOfArtifactTag);
            final byte[] _tmpOutpointTag;
            _tmpOutpointTag = _cursor.getBlob(_cursorIndexOfOutpointTag);
            final byte[] _tmpStatusTag;
            _tmpStatusTag = _cursor.getBlob(_cursorIndexOfStatusTag);
            final long _tmpRevision;
            // Read as long to keep the full 64-bit range that bindLong wrote for revision and
            // updatedAtMillis.
            _tmpRevision = _cursor.getLong(_cursorIndexOfRevision);
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            final byte[] _tmpEncryptedMetadata;
            _tmpEncryptedMetadata = _cursor.getBlob(_cursorIndexOfEncryptedMetadata);
            final byte[] _tmpEncryptedLifecycleMaterial;
            _tmpEncryptedLifecycleMaterial = _cursor.getBlob(_cursorIndexOfEncryptedLifecycleMaterial);
            final byte[] _tmpEncryptedRecoveryMaterial;
            // Only the two optional columns are null-checked; a stored NULL becomes a null field
            // rather than a blob.
            if (_cursor.isNull(_cursorIndexOfEncryptedRecoveryMaterial)) {
              _tmpEncryptedRecoveryMaterial = null;
            } else {
              _tmpEncryptedRecoveryMaterial = _cursor.getBlob(_cursorIndexOfEncryptedRecoveryMaterial);
            }
            final byte[] _tmpEncryptedWatchtowerMaterial;
            if (_cursor.isNull(_cursorIndexOfEncryptedWatchtowerMaterial)) {
              _tmpEncryptedWatchtowerMaterial = null;
            } else {
              _tmpEncryptedWatchtowerMaterial = _cursor.getBlob(_cursorIndexOfEncryptedWatchtowerMaterial);
            }
            _item = new ProgrammableBackupContractMaterialEntity(_tmpStorageSchemaVersion,_tmpWalletRootTag,_tmpContractTag,_tmpArtifactTag,_tmpOutpointTag,_tmpStatusTag,_tmpRevision,_tmpUpdatedAtMillis,_tmpEncryptedMetadata,_tmpEncryptedLifecycleMaterial,_tmpEncryptedRecoveryMaterial,_tmpEncryptedWatchtowerMaterial);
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
  public Object contractByOutpoint(@NonNull final byte[] outpointTag,
      @NonNull final Continuation<? super ProgrammableBackupContractMaterialEntity> $completion) {
    // Looks up by outpointTag across all wallets. LIMIT 1 with no ORDER BY means that if several
    // rows share the tag, this query does not fix which one comes back.
    final String _sql = "SELECT * FROM wallet_programmable_backup_contracts WHERE outpointTag = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindBlob(_argIndex, outpointTag);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The Callable is Nullable: when no row matches, the result is null rather than an exception.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ProgrammableBackupContractMaterialEntity>() {
      @Override
      @Nullable
      public ProgrammableBackupContractMaterialEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfStorageSchemaVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "storageSchemaVersion");
          final int _cursorIndexOfWalletRootTag = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootTag");
          final int _cursorIndexOfContractTag = CursorUtil.getColumnIndexOrThrow(_cursor, "contractTag");
          final int _cursorIndexOfArtifactTag = CursorUtil.getColumnIndexOrThrow(_cursor, "artifactTag");
          final int _cursorIndexOfOutpointTag = CursorUtil.getColumnIndexOrThrow(_cursor, "outpointTag");
          final int _cursorIndexOfStatusTag = CursorUtil.getColumnIndexOrThrow(_cursor, "statusTag");
          final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final int _cursorIndexOfEncryptedMetadata = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptedMetadata");
          final int _cursorIndexOfEncryptedLifecycleMaterial = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptedLifecycleMaterial");
          final int _cursorIndexOfEncryptedRecoveryMaterial = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptedRecoveryMaterial");
          final int _cursorIndexOfEncryptedWatchtowerMaterial = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptedWatchtowerMaterial");
          final ProgrammableBackupContractMaterialEntity _result;
          // moveToFirst is false on an empty result, which leads to the null branch below.
          if (_cursor.moveToFirst()) {
            final int _tmpStorageSchemaVersion;
            _tmpStorageSchemaVersion = _cursor.getInt(_cursorIndexOfStorageSchemaVersion);
            final byte[] _tmpWalletRootTag;
            _tmpWalletRootTag = _cursor.getBlob(_cursorIndexOfWalletRootTag);
            final byte[] _tmpContractTag;
            _tmpContractTag = _cursor.getBlob(_cursorIndexOfContractTag);
            final byte[] _tmpArtifactTag;
            _tmpArtifactTag = _cursor.getBlob(_cursorIndexOfArtifactTag);
            final byte[] _tmpOutpointTag;
            _tmpOutpointTag = _cursor.getBlob(_cursorIndexOfOutpointTag);
            final byte[] _tmpStatusTag;
            _tmpStatusTag = _cursor.getBlob(_cursorIndexOfStatusTag);
            final long _tmpRevision;
            _tmpRevision = _cursor.getLong(_cursorIndexOfRevision);
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            final byte[] _tmpEncryptedMetadata;
            _tmpEncryptedMetadata = _cursor.getBlob(_cursorIndexOfEncryptedMetadata);
            final byte[] _tmpEncryptedLifecycleMaterial;
            _tmpEncryptedLifecycleMaterial = _cursor.getBlob(_cursorIndexOfEncryptedLifecycleMaterial);
            final byte[] _tmpEncryptedRecoveryMaterial;
            if (_cursor.isNull(_cursorIndexOfEncryptedRecoveryMaterial)) {
              _tmpEncryptedRecoveryMaterial = null;
            } else {
              _tmpEncryptedRecoveryMaterial = _cursor.getBlob(_cursorIndexOfEncryptedRecoveryMaterial);
            }
            final byte[] _tmpEncryptedWatchtowerMaterial;
            if (_cursor.isNull(_cursorIndexOfEncryptedWatchtowerMaterial)) {
              _tmpEncryptedWatchtowerMaterial = null;
            } else {
              _tmpEncryptedWatchtowerMaterial = _cursor.getBlob(_cursorIndexOfEncryptedWatchtowerMaterial);
            }
            // Built with the same positional argument order as in contractsForWallet.
            _result = new ProgrammableBackupContractMaterialEntity(_tmpStorageSchemaVersion,_tmpWalletRootTag,_tmpContractTag,_tmpArtifactTag,_tmpOutpointTag,_tmpStatusTag,_tmpRevision,_tmpUpdatedAtMillis,_tmpEncryptedMetadata,_tmpEncryptedLifecycleMaterial,_tmpEncryptedRecoveryMaterial,_tmpEncryptedWatchtowerMaterial);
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
  public Object artifactCount(@NonNull final byte[] walletRootTag,
      @NonNull final Continuation<? super Integer> $completion) {
    // COUNT(*) always returns exactly one row, so a wallet with no artifacts yields 0 from the
    // query itself; the else branch covers only an empty cursor.
    final String _sql = "SELECT COUNT(*) FROM wallet_programmable_backup_artifacts WHERE walletRootTag = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindBlob(_argIndex, walletRootTag);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final int _tmp;
            // Column 0 is read by position because the single aggregate column has no stable name.
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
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
  public Object contractCount(@NonNull final byte[] walletRootTag,
      @NonNull final Continuation<? super Integer> $completion) {
    // Same single-row count as artifactCount, taken over the contract table.
    final String _sql = "SELECT COUNT(*) FROM wallet_programmable_backup_contracts WHERE walletRootTag = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindBlob(_argIndex, walletRootTag);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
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
  public Object rootHasRows(@NonNull final byte[] walletRootTag,
      @NonNull final Continuation<? super Boolean> $completion) {
    // EXISTS stops at the first match, so the check never scans all of a wallet's rows, and the
    // CASE turns the OR into 1 or 0. For example, a wallet with 0 artifacts and 3 contracts gives
    // 1.
    final String _sql = "\n"
            + "        SELECT CASE WHEN\n"
            + "            EXISTS(\n"
            + "                SELECT 1 FROM wallet_programmable_backup_artifacts\n"
            + "                WHERE walletRootTag = ?\n"
            + "                LIMIT 1\n"
            + "            ) OR\n"
            + "            EXISTS(\n"
            + "                SELECT 1 FROM wallet_programmable_backup_contracts\n"
            + "                WHERE walletRootTag = ?\n"
            + "                LIMIT 1\n"
            + "            )\n"
            + "        THEN 1 ELSE 0 END\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindBlob(_argIndex, walletRootTag);
    _argIndex = 2;
    // The same tag goes into the second placeholder, which sits in the contracts subquery. Left
    // unbound it would be NULL, never equal to any tag, so wallets with only contract rows would
    // report false.
    _statement.bindBlob(_argIndex, walletRootTag);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Boolean>() {
      @Override
      @NonNull
      public Boolean call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Boolean _result;
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            // Any nonzero value maps to true; the query itself only produces 0 or 1.
            _result = _tmp != 0;
          } else {
            _result = false;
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
    // No type converters are needed because every column maps to an int, a long or a byte array.
    return Collections.emptyList();
  }
}
