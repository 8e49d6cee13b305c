/*
 * Persists a work queue of encrypted payload rows, plus one metadata row, in SQLite through Room,
 * and exposes each operation as a suspending call that CoroutinesRoom.execute runs and then
 * resumes through the Continuation. Inserts go through two insertion adapters, and the one update
 * goes through a shared, reusable UPDATE statement; each write runs in its own transaction. Reads
 * take a pooled RoomSQLiteQuery, map entity columns by name, and close the cursor and release the
 * query in finally. Rows are picked for work by state, attempt count and a time column compared
 * with a caller-supplied clock, and existing rows change only through a compare-and-swap update
 * that must find every mutable column unchanged. The remaining queries report counts, presence and
 * total ciphertext size.
 */
package com.alnemex.android.wallet.programmablebackup;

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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.coroutines.Continuation;

/**
 * Implements the DAO interface on top of one RoomDatabase. Its only state is the database handle
 * plus three statement helpers, which the constructor creates once and every later call on the
 * instance reuses.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ProgrammableBackupWatchQueueDao_Impl implements ProgrammableBackupWatchQueueDao {
  // Database that every call runs against. It also provides the transactions that the write
  // methods begin and end around their statements.
  private final RoomDatabase __db;

  // Holds the INSERT SQL and binding rules for the metadata table; insertMetadata is the only
  // method that uses it.
  private final EntityInsertionAdapter<ProgrammableBackupWatchQueueMetadataEntity> __insertionAdapterOfProgrammableBackupWatchQueueMetadataEntity;

  // Holds the INSERT SQL and binding rules for the queue table; insert is the only method that
  // uses it.
  private final EntityInsertionAdapter<ProgrammableBackupWatchQueueEntity> __insertionAdapterOfProgrammableBackupWatchQueueEntity;

  // Holds the compare-and-swap UPDATE used by replaceExact. acquire hands out the compiled
  // statement and release gives it back, so later calls rebind the same statement instead of
  // preparing the SQL again.
  private final SharedSQLiteStatement __preparedStmtOfReplaceExact;

  // Only the SQL text and the binding rules are fixed here. The database handle must be passed in
  // before any DAO method runs, since every helper is built against it.
  public ProgrammableBackupWatchQueueDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfProgrammableBackupWatchQueueMetadataEntity = new EntityInsertionAdapter<ProgrammableBackupWatchQueueMetadataEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR ABORT turns any constraint violation into an exception and leaves the table as it
        // was, rather than replacing or ignoring the conflicting row. insertMetadata then ends its
        // transaction without marking it successful.
        return "INSERT OR ABORT INTO `wallet_programmable_backup_watch_queue_metadata` (`singletonId`,`storageSchemaVersion`,`wrappedLookupKey`,`hmacKeyCheck`,`encryptedKeyCheck`) VALUES (?,?,?,?,?)";
      }

      // Placeholder positions 1 to 5 follow the column list in createQuery, so adding or
      // reordering a column means changing both together. The two int fields are widened to long
      // because bindLong is the only integer binder.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ProgrammableBackupWatchQueueMetadataEntity entity) {
        // metadata() reads only the row whose singletonId is 1. An entity inserted with any other
        // id is stored and counted by metadataCount, but metadata() never returns it.
        statement.bindLong(1, (long) entity.getSingletonId());
        statement.bindLong(2, (long) entity.getStorageSchemaVersion());
        // The three byte-array fields are bound as BLOBs with no null branch, unlike the two
        // nullable claim columns of the queue table.
        statement.bindBlob(3, entity.getWrappedLookupKey());
        statement.bindBlob(4, entity.getHmacKeyCheck());
        statement.bindBlob(5, entity.getEncryptedKeyCheck());
      }
    };
    this.__insertionAdapterOfProgrammableBackupWatchQueueEntity = new EntityInsertionAdapter<ProgrammableBackupWatchQueueEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Fifteen placeholders, one per listed column in the same order. The value that
        // insertAndReturnId hands back is SQLite's rowid for the new row, not any of these
        // columns.
        return "INSERT OR ABORT INTO `wallet_programmable_backup_watch_queue` (`storageSchemaVersion`,`queueTag`,`walletRootTag`,`contractTag`,`serviceTag`,`planHeadTag`,`planSequence`,`state`,`attemptCount`,`nextAttemptAtMillis`,`claimExpiresAtMillis`,`claimTokenTag`,`createdAtMillis`,`updatedAtMillis`,`encryptedPayload`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Positions follow the createQuery column list exactly. Positions 11 and 12 are the only
      // ones given a null branch, and they match the two columns that the read mappings also treat
      // as nullable.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ProgrammableBackupWatchQueueEntity entity) {
        statement.bindLong(1, (long) entity.getStorageSchemaVersion());
        statement.bindBlob(2, entity.getQueueTag());
        statement.bindBlob(3, entity.getWalletRootTag());
        statement.bindBlob(4, entity.getContractTag());
        statement.bindBlob(5, entity.getServiceTag());
        statement.bindBlob(6, entity.getPlanHeadTag());
        // planSequence is the third part of the triple that byPlanIdentity matches exactly,
        // together with serviceTag and planHeadTag.
        statement.bindLong(7, entity.getPlanSequence());
        statement.bindLong(8, (long) entity.getState());
        // attemptCount is stored as a long; the selection queries compare it with 32, using
        // less-than for some and equality for one.
        statement.bindLong(9, entity.getAttemptCount());
        // nextAttemptAtMillis is the column that firstPendingDue compares with the caller's
        // nowMillis and uses as its first sort key, so it must use the same clock as that
        // argument.
        statement.bindLong(10, entity.getNextAttemptAtMillis());
        // claimExpiresAtMillis is a Long that may be null, so it is tested before unboxing.
        // Binding NULL keeps an unclaimed row apart from a claim that expires at 0, which the
        // expired-claim queries' <= test would pick up at any non-negative now.
        if (entity.getClaimExpiresAtMillis() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getClaimExpiresAtMillis());
        }
        // claimTokenTag gets the same null test, so the column stores SQL NULL rather than a blob.
        // replaceExact's IS NULL comparison depends on that NULL.
        if (entity.getClaimTokenTag() == null) {
          statement.bindNull(12);
        } else {
          statement.bindBlob(12, entity.getClaimTokenTag());
        }
        // createdAtMillis is never changed by replaceExact. It serves as the second tie-break key
        // in all three first* queries, so older rows win ties.
        statement.bindLong(13, entity.getCreatedAtMillis());
        statement.bindLong(14, entity.getUpdatedAtMillis());
        statement.bindBlob(15, entity.getEncryptedPayload());
      }
    };
    // One shared UPDATE acts as a compare-and-swap. SET takes the seven new values in placeholders
    // 1 to 7, and WHERE takes the queue key in 8 and the caller's expected copy of the same seven
    // columns in 9 to 17.
    this.__preparedStmtOfReplaceExact = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Each nullable column is compared as (column IS NULL AND ? IS NULL) OR column = ?,
        // because a plain = against NULL is never true in SQL. queueTag, the wallet, contract,
        // service and plan columns, createdAtMillis and storageSchemaVersion are not in SET, so a
        // swap keeps them as they are.
        final String _query = "UPDATE wallet_programmable_backup_watch_queue SET state = ?, attemptCount = ?, nextAttemptAtMillis = ?, claimExpiresAtMillis = ?, claimTokenTag = ?, updatedAtMillis = ?, encryptedPayload = ? WHERE queueTag = ? AND state = ? AND attemptCount = ? AND nextAttemptAtMillis = ? AND ((claimExpiresAtMillis IS NULL AND ? IS NULL) OR claimExpiresAtMillis = ?) AND ((claimTokenTag IS NULL AND ? IS NULL) OR claimTokenTag = ?) AND updatedAtMillis = ? AND encryptedPayload = ?";
        return _query;
      }
    };
  }

  // Inserts the metadata entity inside a write transaction and resumes the caller with the new
  // row's rowid. A constraint failure reaches the caller as an exception instead of a value.
  @Override
  public Object insertMetadata(
      final ProgrammableBackupWatchQueueMetadataEntity entity,
      final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        // The explicit transaction makes the insert all-or-nothing. setTransactionSuccessful is
        // reached only if insertAndReturnId returns, and endTransaction in finally then commits,
        // or else rolls back.
        __db.beginTransaction();
        try {
          final Long _result = __insertionAdapterOfProgrammableBackupWatchQueueMetadataEntity.insertAndReturnId(entity);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Adds one queue row the same way as insertMetadata and returns its rowid. The row is stored
  // with exactly the state, attemptCount and timestamps the caller set, since nothing here fills
  // in defaults.
  @Override
  public Object insert(final ProgrammableBackupWatchQueueEntity entity,
      final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          // A failed insert throws out of insertAndReturnId before setTransactionSuccessful, so
          // the finally block rolls the transaction back and nothing is written.
          final Long _result = __insertionAdapterOfProgrammableBackupWatchQueueEntity.insertAndReturnId(entity);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Writes the new mutable values to the row keyed by queueTag only if all seven mutable columns
  // still hold the expected values, and resumes with the number of rows changed. A result of 0
  // means the row is gone or some column changed since it was read, and nothing is written. If the
  // expected set comes from a row just returned by a read method, any other write to that row in
  // between makes this call return 0.
  @Override
  public Object replaceExact(final byte[] queueTag, final int expectedState,
      final long expectedAttemptCount, final long expectedNextAttemptAtMillis,
      final Long expectedClaimExpiresAtMillis, final byte[] expectedClaimTokenTag,
      final long expectedUpdatedAtMillis, final byte[] expectedEncryptedPayload,
      final int newState, final long newAttemptCount,
      final long newNextAttemptAtMillis, final Long newClaimExpiresAtMillis,
      final byte[] newClaimTokenTag, final long newUpdatedAtMillis,
      final byte[] newEncryptedPayload, final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        // acquire hands back the shared compiled statement. All seventeen placeholders are rebound
        // below before it runs, so no value from an earlier call is carried into this one.
        final SupportSQLiteStatement _stmt = __preparedStmtOfReplaceExact.acquire();
        int _argIndex = 1;
        // Placeholders 1 to 7 feed the SET clause in its column order: state, attemptCount,
        // nextAttemptAtMillis, claimExpiresAtMillis, claimTokenTag, updatedAtMillis,
        // encryptedPayload.
        _stmt.bindLong(_argIndex, (long) newState);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, newAttemptCount);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, newNextAttemptAtMillis);
        _argIndex = 4;
        // A null new expiry writes SQL NULL, which puts the row out of reach of both expired-claim
        // queries, because NULL <= now is never true.
        if (newClaimExpiresAtMillis == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, newClaimExpiresAtMillis);
        }
        _argIndex = 5;
        if (newClaimTokenTag == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindBlob(_argIndex, newClaimTokenTag);
        }
        _argIndex = 6;
        _stmt.bindLong(_argIndex, newUpdatedAtMillis);
        _argIndex = 7;
        _stmt.bindBlob(_argIndex, newEncryptedPayload);
        _argIndex = 8;
        // Placeholder 8 is the row key. Everything bound after it is the expected snapshot that
        // the row must still match.
        _stmt.bindBlob(_argIndex, queueTag);
        _argIndex = 9;
        _stmt.bindLong(_argIndex, (long) expectedState);
        _argIndex = 10;
        _stmt.bindLong(_argIndex, expectedAttemptCount);
        _argIndex = 11;
        _stmt.bindLong(_argIndex, expectedNextAttemptAtMillis);
        _argIndex = 12;
        // Positions 12 and 13 must both hold the expected expiry because the SQL uses it twice,
        // once in ? IS NULL and once in claimExpiresAtMillis = ?. For an expected 5000 the IS NULL
        // test is false and only a stored 5000 matches. For null the equality is never true and
        // only a stored NULL matches.
        if (expectedClaimExpiresAtMillis == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, expectedClaimExpiresAtMillis);
        }
        _argIndex = 13;
        if (expectedClaimExpiresAtMillis == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, expectedClaimExpiresAtMillis);
        }
        _argIndex = 14;
        // Positions 14 and 15 repeat that pairing for the expected claim token, whose stored value
        // must equal the argument byte for byte.
        if (expectedClaimTokenTag == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindBlob(_argIndex, expectedClaimTokenTag);
        }
        _argIndex = 15;
        if (expectedClaimTokenTag == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindBlob(_argIndex, expectedClaimTokenTag);
        }
        _argIndex = 16;
        // Positions 16 and 17 complete the snapshot. Because the whole encrypted payload is
        // compared, a write that kept updatedAtMillis but changed the payload bytes still makes
        // the swap return 0.
        _stmt.bindLong(_argIndex, expectedUpdatedAtMillis);
        _argIndex = 17;
        _stmt.bindBlob(_argIndex, expectedEncryptedPayload);
        // The outer finally returns the statement to the shared helper even when the update or the
        // transaction throws, so the next replaceExact call can acquire it again.
        try {
          __db.beginTransaction();
          try {
            // executeUpdateDelete returns how many rows the UPDATE changed, and that count becomes
            // the resumed Integer. It is 0 whenever any WHERE term fails.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfReplaceExact.release(_stmt);
        }
      }
    }, $completion);
  }

  // Reads the metadata row whose singletonId is 1, or resumes with null when that row does not
  // exist. Rows with any other singletonId are never returned here, though metadataCount still
  // counts them.
  @Override
  public Object metadata(
      final Continuation<? super ProgrammableBackupWatchQueueMetadataEntity> $completion) {
    final String _sql = "SELECT * FROM wallet_programmable_backup_watch_queue_metadata WHERE singletonId = 1 LIMIT 1";
    // The query comes from Room's shared pool with zero arguments. It must be released exactly
    // once, which the finally block below does after the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The cancellation signal lets the running SQLite query be stopped when the calling coroutine
    // is cancelled. Reads pass false to execute and so run outside a transaction.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ProgrammableBackupWatchQueueMetadataEntity>() {
      @Override
      @Nullable
      public ProgrammableBackupWatchQueueMetadataEntity call() throws Exception {
        // The false argument tells DBUtil.query not to copy the cursor into memory first, so the
        // cursor must be read and closed inside this callable.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are found by name because the query is SELECT *. getColumnIndexOrThrow throws
          // if the table lacks a column, so a schema without one of these columns fails here
          // instead of reading a wrong field.
          final int _cursorIndexOfSingletonId = CursorUtil.getColumnIndexOrThrow(_cursor, "singletonId");
          final int _cursorIndexOfStorageSchemaVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "storageSchemaVersion");
          final int _cursorIndexOfWrappedLookupKey = CursorUtil.getColumnIndexOrThrow(_cursor, "wrappedLookupKey");
          final int _cursorIndexOfHmacKeyCheck = CursorUtil.getColumnIndexOrThrow(_cursor, "hmacKeyCheck");
          final int _cursorIndexOfEncryptedKeyCheck = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptedKeyCheck");
          final ProgrammableBackupWatchQueueMetadataEntity _result;
          // LIMIT 1 leaves at most one row, so moveToFirst is enough. An empty cursor yields null,
          // which callers must check before using the metadata.
          if (_cursor.moveToFirst()) {
            final int _tmpSingletonId;
            _tmpSingletonId = _cursor.getInt(_cursorIndexOfSingletonId);
            final int _tmpStorageSchemaVersion;
            _tmpStorageSchemaVersion = _cursor.getInt(_cursorIndexOfStorageSchemaVersion);
            final byte[] _tmpWrappedLookupKey;
            _tmpWrappedLookupKey = _cursor.getBlob(_cursorIndexOfWrappedLookupKey);
            final byte[] _tmpHmacKeyCheck;
            _tmpHmacKeyCheck = _cursor.getBlob(_cursorIndexOfHmacKeyCheck);
            final byte[] _tmpEncryptedKeyCheck;
            _tmpEncryptedKeyCheck = _cursor.getBlob(_cursorIndexOfEncryptedKeyCheck);
            _result = new ProgrammableBackupWatchQueueMetadataEntity(_tmpSingletonId,_tmpStorageSchemaVersion,_tmpWrappedLookupKey,_tmpHmacKeyCheck,_tmpEncryptedKeyCheck);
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

  // Counts every metadata row whatever its singletonId. A count above 1, or a count of 1 while
  // metadata() returns null, shows rows that metadata() cannot see.
  @Override
  public Object metadataCount(final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM wallet_programmable_backup_watch_queue_metadata";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) always produces one row, even for an empty table, so the 0 fallback is
          // reached only if the cursor has no row at all.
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

  // Looks up one queue row whose queueTag equals the given bytes, or resumes with null when none
  // does. If several rows matched, LIMIT 1 without ORDER BY returns one of them in no defined
  // order.
  @Override
  public Object byQueueTag(final byte[] queueTag,
      final Continuation<? super ProgrammableBackupWatchQueueEntity> $completion) {
    final String _sql = "SELECT * FROM wallet_programmable_backup_watch_queue WHERE queueTag = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindBlob(_argIndex, queueTag);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ProgrammableBackupWatchQueueEntity>() {
      @Override
      @Nullable
      public ProgrammableBackupWatchQueueEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // The fifteen indexes are looked up once per call, before any row is read, and then
          // reused for every field read below.
          final int _cursorIndexOfStorageSchemaVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "storageSchemaVersion");
          final int _cursorIndexOfQueueTag = CursorUtil.getColumnIndexOrThrow(_cursor, "queueTag");
          final int _cursorIndexOfWalletRootTag = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootTag");
          final int _cursorIndexOfContractTag = CursorUtil.getColumnIndexOrThrow(_cursor, "contractTag");
          final int _cursorIndexOfServiceTag = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceTag");
          final int _cursorIndexOfPlanHeadTag = CursorUtil.getColumnIndexOrThrow(_cursor, "planHeadTag");
          final int _cursorIndexOfPlanSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "planSequence");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfAttemptCount = CursorUtil.getColumnIndexOrThrow(_cursor, "attemptCount");
          final int _cursorIndexOfNextAttemptAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "nextAttemptAtMillis");
          final int _cursorIndexOfClaimExpiresAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "claimExpiresAtMillis");
          final int _cursorIndexOfClaimTokenTag = CursorUtil.getColumnIndexOrThrow(_cursor, "claimTokenTag");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final int _cursorIndexOfEncryptedPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptedPayload");
          final ProgrammableBackupWatchQueueEntity _result;
          if (_cursor.moveToFirst()) {
            final int _tmpStorageSchemaVersion;
            _tmpStorageSchemaVersion = _cursor.getInt(_cursorIndexOfStorageSchemaVersion);
            final byte[] _tmpQueueTag;
            _tmpQueueTag = _cursor.getBlob(_cursorIndexOfQueueTag);
            final byte[] _tmpWalletRootTag;
            _tmpWalletRootTag = _cursor.getBlob(_cursorIndexOfWalletRootTag);
            final byte[] _tmpContractTag;
            _tmpContractTag = _cursor.getBlob(_cursorIndexOfContractTag);
            final byte[] _tmpServiceTag;
            _tmpServiceTag = _cursor.getBlob(_cursorIndexOfServiceTag);
            final byte[] _tmpPlanHeadTag;
            _tmpPlanHeadTag = _cursor.getBlob(_cursorIndexOfPlanHeadTag);
            final long _tmpPlanSequence;
            _tmpPlanSequence = _cursor.getLong(_cursorIndexOfPlanSequence);
            final int _tmpState;
            _tmpState = _cursor.getInt(_cursorIndexOfState);
            final long _tmpAttemptCount;
            _tmpAttemptCount = _cursor.getLong(_cursorIndexOfAttemptCount);
            final long _tmpNextAttemptAtMillis;
            _tmpNextAttemptAtMillis = _cursor.getLong(_cursorIndexOfNextAttemptAtMillis);
            // The two nullable columns are checked with isNull first, so a NULL comes back as
            // null. Reading them directly with getLong or getBlob would not return the null that
            // marks an unclaimed row.
            final Long _tmpClaimExpiresAtMillis;
            if (_cursor.isNull(_cursorIndexOfClaimExpiresAtMillis)) {
              _tmpClaimExpiresAtMillis = null;
            } else {
              _tmpClaimExpiresAtMillis = _cursor.getLong(_cursorIndexOfClaimExpiresAtMillis);
            }
            final byte[] _tmpClaimTokenTag;
            if (_cursor.isNull(_cursorIndexOfClaimTokenTag)) {
              _tmpClaimTokenTag = null;
            } else {
              _tmpClaimTokenTag = _cursor.getBlob(_cursorIndexOfClaimTokenTag);
            }
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            final byte[] _tmpEncryptedPayload;
            _tmpEncryptedPayload = _cursor.getBlob(_cursorIndexOfEncryptedPayload);
            // The constructor takes the fifteen values in the table's column order. A new column
            // therefore has to be added to the insert binding, to every read mapping and to the
            // constructor together.
            _result = new ProgrammableBackupWatchQueueEntity(_tmpStorageSchemaVersion,_tmpQueueTag,_tmpWalletRootTag,_tmpContractTag,_tmpServiceTag,_tmpPlanHeadTag,_tmpPlanSequence,_tmpState,_tmpAttemptCount,_tmpNextAttemptAtMillis,_tmpClaimExpiresAtMillis,_tmpClaimTokenTag,_tmpCreatedAtMillis,_tmpUpdatedAtMillis,_tmpEncryptedPayload);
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

  // Finds a row whose serviceTag, planHeadTag and planSequence all equal the arguments, or null.
  // insert does not check this triple, and with several matches LIMIT 1 returns one of them with
  // no ORDER BY.
  @Override
  public Object byPlanIdentity(final byte[] serviceTag, final byte[] planHeadTag,
      final long planSequence,
      final Continuation<? super ProgrammableBackupWatchQueueEntity> $completion) {
    final String _sql = "SELECT * FROM wallet_programmable_backup_watch_queue WHERE serviceTag = ? AND planHeadTag = ? AND planSequence = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindBlob(_argIndex, serviceTag);
    _argIndex = 2;
    _statement.bindBlob(_argIndex, planHeadTag);
    _argIndex = 3;
    // planSequence is compared as an exact integer, so with both tags equal, sequence 7 does not
    // match a row stored with 8.
    _statement.bindLong(_argIndex, planSequence);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ProgrammableBackupWatchQueueEntity>() {
      @Override
      @Nullable
      public ProgrammableBackupWatchQueueEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfStorageSchemaVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "storageSchemaVersion");
          final int _cursorIndexOfQueueTag = CursorUtil.getColumnIndexOrThrow(_cursor, "queueTag");
          final int _cursorIndexOfWalletRootTag = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootTag");
          final int _cursorIndexOfContractTag = CursorUtil.getColumnIndexOrThrow(_cursor, "contractTag");
          final int _cursorIndexOfServiceTag = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceTag");
          final int _cursorIndexOfPlanHeadTag = CursorUtil.getColumnIndexOrThrow(_cursor, "planHeadTag");
          final int _cursorIndexOfPlanSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "planSequence");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfAttemptCount = CursorUtil.getColumnIndexOrThrow(_cursor, "attemptCount");
          final int _cursorIndexOfNextAttemptAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "nextAttemptAtMillis");
          final int _cursorIndexOfClaimExpiresAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "claimExpiresAtMillis");
          final int _cursorIndexOfClaimTokenTag = CursorUtil.getColumnIndexOrThrow(_cursor, "claimTokenTag");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final int _cursorIndexOfEncryptedPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptedPayload");
          final ProgrammableBackupWatchQueueEntity _result;
          // Only the first row matters because of LIMIT 1. The mapping is the same as in
          // byQueueTag, so a change to one has to be made in every read method.
          if (_cursor.moveToFirst()) {
            final int _tmpStorageSchemaVersion;
            _tmpStorageSchemaVersion = _cursor.getInt(_cursorIndexOfStorageSchemaVersion);
            final byte[] _tmpQueueTag;
            _tmpQueueTag = _cursor.getBlob(_cursorIndexOfQueueTag);
            final byte[] _tmpWalletRootTag;
            _tmpWalletRootTag = _cursor.getBlob(_cursorIndexOfWalletRootTag);
            final byte[] _tmpContractTag;
            _tmpContractTag = _cursor.getBlob(_cursorIndexOfContractTag);
            final byte[] _tmpServiceTag;
            _tmpServiceTag = _cursor.getBlob(_cursorIndexOfServiceTag);
            final byte[] _tmpPlanHeadTag;
            _tmpPlanHeadTag = _cursor.getBlob(_cursorIndexOfPlanHeadTag);
            final long _tmpPlanSequence;
            _tmpPlanSequence = _cursor.getLong(_cursorIndexOfPlanSequence);
            final int _tmpState;
            _tmpState = _cursor.getInt(_cursorIndexOfState);
            final long _tmpAttemptCount;
            _tmpAttemptCount = _cursor.getLong(_cursorIndexOfAttemptCount);
            final long _tmpNextAttemptAtMillis;
            _tmpNextAttemptAtMillis = _cursor.getLong(_cursorIndexOfNextAttemptAtMillis);
            final Long _tmpClaimExpiresAtMillis;
            if (_cursor.isNull(_cursorIndexOfClaimExpiresAtMillis)) {
              _tmpClaimExpiresAtMillis = null;
            } else {
              _tmpClaimExpiresAtMillis = _cursor.getLong(_cursorIndexOfClaimExpiresAtMillis);
            }
            final byte[] _tmpClaimTokenTag;
            if (_cursor.isNull(_cursorIndexOfClaimTokenTag)) {
              _tmpClaimTokenTag = null;
            } else {
              _tmpClaimTokenTag = _cursor.getBlob(_cursorIndexOfClaimTokenTag);
            }
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            final byte[] _tmpEncryptedPayload;
            _tmpEncryptedPayload = _cursor.getBlob(_cursorIndexOfEncryptedPayload);
            _result = new ProgrammableBackupWatchQueueEntity(_tmpStorageSchemaVersion,_tmpQueueTag,_tmpWalletRootTag,_tmpContractTag,_tmpServiceTag,_tmpPlanHeadTag,_tmpPlanSequence,_tmpState,_tmpAttemptCount,_tmpNextAttemptAtMillis,_tmpClaimExpiresAtMillis,_tmpClaimTokenTag,_tmpCreatedAtMillis,_tmpUpdatedAtMillis,_tmpEncryptedPayload);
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

  // Returns up to limit rows for one wallet, ordered by state and then by queueTag bytes, so the
  // order is the same from call to call. A limit of 0 yields an empty list, and a negative limit,
  // under SQLite's rules, sets no cap.
  @Override
  public Object listByWallet(final byte[] walletRootTag, final int limit,
      final Continuation<? super List<ProgrammableBackupWatchQueueEntity>> $completion) {
    final String _sql = "SELECT * FROM wallet_programmable_backup_watch_queue WHERE walletRootTag = ? ORDER BY state ASC, queueTag ASC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindBlob(_argIndex, walletRootTag);
    _argIndex = 2;
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ProgrammableBackupWatchQueueEntity>>() {
      @Override
      @NonNull
      public List<ProgrammableBackupWatchQueueEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfStorageSchemaVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "storageSchemaVersion");
          final int _cursorIndexOfQueueTag = CursorUtil.getColumnIndexOrThrow(_cursor, "queueTag");
          final int _cursorIndexOfWalletRootTag = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootTag");
          final int _cursorIndexOfContractTag = CursorUtil.getColumnIndexOrThrow(_cursor, "contractTag");
          final int _cursorIndexOfServiceTag = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceTag");
          final int _cursorIndexOfPlanHeadTag = CursorUtil.getColumnIndexOrThrow(_cursor, "planHeadTag");
          final int _cursorIndexOfPlanSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "planSequence");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfAttemptCount = CursorUtil.getColumnIndexOrThrow(_cursor, "attemptCount");
          final int _cursorIndexOfNextAttemptAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "nextAttemptAtMillis");
          final int _cursorIndexOfClaimExpiresAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "claimExpiresAtMillis");
          final int _cursorIndexOfClaimTokenTag = CursorUtil.getColumnIndexOrThrow(_cursor, "claimTokenTag");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final int _cursorIndexOfEncryptedPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptedPayload");
          // The list is sized from getCount up front and filled in cursor order, which keeps the
          // SQL ORDER BY. An empty result returns an empty list, never null.
          final List<ProgrammableBackupWatchQueueEntity> _result = new ArrayList<ProgrammableBackupWatchQueueEntity>(_cursor.getCount());
          // The cursor starts before the first row, so moveToNext visits every row, including the
          // first.
          while (_cursor.moveToNext()) {
            final ProgrammableBackupWatchQueueEntity _item;
            final int _tmpStorageSchemaVersion;
            _tmpStorageSchemaVersion = _cursor.getInt(_cursorIndexOfStorageSchemaVersion);
            final byte[] _tmpQueueTag;
            _tmpQueueTag = _cursor.getBlob(_cursorIndexOfQueueTag);
            final byte[] _tmpWalletRootTag;
            _tmpWalletRootTag = _cursor.getBlob(_cursorIndexOfWalletRootTag);
            final byte[] _tmpContractTag;
            _tmpContractTag = _cursor.getBlob(_cursorIndexOfContractTag);
            final byte[] _tmpServiceTag;
            _tmpServiceTag = _cursor.getBlob(_cursorIndexOfServiceTag);
            final byte[] _tmpPlanHeadTag;
            _tmpPlanHeadTag = _cursor.getBlob(_cursorIndexOfPlanHeadTag);
            final long _tmpPlanSequence;
            _tmpPlanSequence = _cursor.getLong(_cursorIndexOfPlanSequence);
            final int _tmpState;
            _tmpState = _cursor.getInt(_cursorIndexOfState);
            final long _tmpAttemptCount;
            _tmpAttemptCount = _cursor.getLong(_cursorIndexOfAttemptCount);
            final long _tmpNextAttemptAtMillis;
            _tmpNextAttemptAtMillis = _cursor.getLong(_cursorIndexOfNextAttemptAtMillis);
            final Long _tmpClaimExpiresAtMillis;
            if (_cursor.isNull(_cursorIndexOfClaimExpiresAtMillis)) {
              _tmpClaimExpiresAtMillis = null;
            } else {
              _tmpClaimExpiresAtMillis = _cursor.getLong(_cursorIndexOfClaimExpiresAtMillis);
            }
            final byte[] _tmpClaimTokenTag;
            if (_cursor.isNull(_cursorIndexOfClaimTokenTag)) {
              _tmpClaimTokenTag = null;
            } else {
              _tmpClaimTokenTag = _cursor.getBlob(_cursorIndexOfClaimTokenTag);
            }
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            final byte[] _tmpEncryptedPayload;
            _tmpEncryptedPayload = _cursor.getBlob(_cursorIndexOfEncryptedPayload);
            _item = new ProgrammableBackupWatchQueueEntity(_tmpStorageSchemaVersion,_tmpQueueTag,_tmpWalletRootTag,_tmpContractTag,_tmpServiceTag,_tmpPlanHeadTag,_tmpPlanSequence,_tmpState,_tmpAttemptCount,_tmpNextAttemptAtMillis,_tmpClaimExpiresAtMillis,_tmpClaimTokenTag,_tmpCreatedAtMillis,_tmpUpdatedAtMillis,_tmpEncryptedPayload);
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

  // Same as listByWallet but limited to one state value, so rows are ordered by queueTag alone.
  // With limit 2 and three matching rows, only the two with the lowest queueTag bytes come back.
  @Override
  public Object listByWalletAndState(final byte[] walletRootTag, final int state, final int limit,
      final Continuation<? super List<ProgrammableBackupWatchQueueEntity>> $completion) {
    final String _sql = "SELECT * FROM wallet_programmable_backup_watch_queue WHERE walletRootTag = ? AND state = ? ORDER BY queueTag ASC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindBlob(_argIndex, walletRootTag);
    _argIndex = 2;
    _statement.bindLong(_argIndex, state);
    _argIndex = 3;
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ProgrammableBackupWatchQueueEntity>>() {
      @Override
      @NonNull
      public List<ProgrammableBackupWatchQueueEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfStorageSchemaVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "storageSchemaVersion");
          final int _cursorIndexOfQueueTag = CursorUtil.getColumnIndexOrThrow(_cursor, "queueTag");
          final int _cursorIndexOfWalletRootTag = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootTag");
          final int _cursorIndexOfContractTag = CursorUtil.getColumnIndexOrThrow(_cursor, "contractTag");
          final int _cursorIndexOfServiceTag = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceTag");
          final int _cursorIndexOfPlanHeadTag = CursorUtil.getColumnIndexOrThrow(_cursor, "planHeadTag");
          final int _cursorIndexOfPlanSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "planSequence");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfAttemptCount = CursorUtil.getColumnIndexOrThrow(_cursor, "attemptCount");
          final int _cursorIndexOfNextAttemptAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "nextAttemptAtMillis");
          final int _cursorIndexOfClaimExpiresAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "claimExpiresAtMillis");
          final int _cursorIndexOfClaimTokenTag = CursorUtil.getColumnIndexOrThrow(_cursor, "claimTokenTag");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final int _cursorIndexOfEncryptedPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptedPayload");
          final List<ProgrammableBackupWatchQueueEntity> _result = new ArrayList<ProgrammableBackupWatchQueueEntity>(_cursor.getCount());
          // Each row is mapped exactly as in byQueueTag and appended in cursor order, which keeps
          // the result sorted by queueTag.
          while (_cursor.moveToNext()) {
            final ProgrammableBackupWatchQueueEntity _item;
            final int _tmpStorageSchemaVersion;
            _tmpStorageSchemaVersion = _cursor.getInt(_cursorIndexOfStorageSchemaVersion);
            final byte[] _tmpQueueTag;
            _tmpQueueTag = _cursor.getBlob(_cursorIndexOfQueueTag);
            final byte[] _tmpWalletRootTag;
            _tmpWalletRootTag = _cursor.getBlob(_cursorIndexOfWalletRootTag);
            final byte[] _tmpContractTag;
            _tmpContractTag = _cursor.getBlob(_cursorIndexOfContractTag);
            final byte[] _tmpServiceTag;
            _tmpServiceTag = _cursor.getBlob(_cursorIndexOfServiceTag);
            final byte[] _tmpPlanHeadTag;
            _tmpPlanHeadTag = _cursor.getBlob(_cursorIndexOfPlanHeadTag);
            final long _tmpPlanSequence;
            _tmpPlanSequence = _cursor.getLong(_cursorIndexOfPlanSequence);
            final int _tmpState;
            _tmpState = _cursor.getInt(_cursorIndexOfState);
            final long _tmpAttemptCount;
            _tmpAttemptCount = _cursor.getLong(_cursorIndexOfAttemptCount);
            final long _tmpNextAttemptAtMillis;
            _tmpNextAttemptAtMillis = _cursor.getLong(_cursorIndexOfNextAttemptAtMillis);
            final Long _tmpClaimExpiresAtMillis;
            if (_cursor.isNull(_cursorIndexOfClaimExpiresAtMillis)) {
              _tmpClaimExpiresAtMillis = null;
            } else {
              _tmpClaimExpiresAtMillis = _cursor.getLong(_cursorIndexOfClaimExpiresAtMillis);
            }
            final byte[] _tmpClaimTokenTag;
            if (_cursor.isNull(_cursorIndexOfClaimTokenTag)) {
              _tmpClaimTokenTag = null;
            } else {
              _tmpClaimTokenTag = _cursor.getBlob(_cursorIndexOfClaimTokenTag);
            }
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            final byte[] _tmpEncryptedPayload;
            _tmpEncryptedPayload = _cursor.getBlob(_cursorIndexOfEncryptedPayload);
            _item = new ProgrammableBackupWatchQueueEntity(_tmpStorageSchemaVersion,_tmpQueueTag,_tmpWalletRootTag,_tmpContractTag,_tmpServiceTag,_tmpPlanHeadTag,_tmpPlanSequence,_tmpState,_tmpAttemptCount,_tmpNextAttemptAtMillis,_tmpClaimExpiresAtMillis,_tmpClaimTokenTag,_tmpCreatedAtMillis,_tmpUpdatedAtMillis,_tmpEncryptedPayload);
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

  // Answers whether any queue row belongs to the wallet without reading row data. EXISTS yields 1
  // or 0, which is turned into a Boolean, and the inner LIMIT 1 lets SQLite stop at the first
  // match.
  @Override
  public Object hasRowsForWallet(final byte[] walletRootTag,
      final Continuation<? super Boolean> $completion) {
    final String _sql = "\n"
            + "        SELECT EXISTS(\n"
            + "            SELECT 1 FROM wallet_programmable_backup_watch_queue\n"
            + "            WHERE walletRootTag = ?\n"
            + "            LIMIT 1\n"
            + "        )\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindBlob(_argIndex, walletRootTag);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Boolean>() {
      @Override
      @NonNull
      public Boolean call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Boolean _result;
          // A select of EXISTS always returns exactly one row, so the false fallback covers only
          // an empty cursor.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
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

  // Reports true if the queue table or either of two projection tables holds at least one row. It
  // is the only method here that reads those two projection tables, so a false result means all
  // three are empty.
  @Override
  public Object hasAnyRows(final Continuation<? super Boolean> $completion) {
    // CASE turns the OR of three EXISTS tests into 1 or 0. With only a projection receipt row
    // present, the first two tests give 0, the third gives 1 and the result is true.
    final String _sql = "\n"
            + "        SELECT CASE WHEN\n"
            + "            EXISTS(SELECT 1 FROM wallet_programmable_backup_watch_queue LIMIT 1) OR\n"
            + "            EXISTS(\n"
            + "                SELECT 1 FROM wallet_programmable_backup_watch_projection_head LIMIT 1\n"
            + "            ) OR\n"
            + "            EXISTS(\n"
            + "                SELECT 1 FROM wallet_programmable_backup_watch_projection_receipt LIMIT 1\n"
            + "            )\n"
            + "        THEN 1 ELSE 0 END\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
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

  // Picks the next queue row to work on at nowMillis: state 0, fewer than 32 attempts, and
  // nextAttemptAtMillis not after now. Ties go to the earliest due time, then the oldest
  // createdAtMillis, then the lowest queueTag, so the choice is fixed. At now 1000, with A due 900
  // created 50, B due 900 created 40 and C due 1200, C is not yet due and B beats A on
  // createdAtMillis.
  @Override
  public Object firstPendingDue(final long nowMillis,
      final Continuation<? super ProgrammableBackupWatchQueueEntity> $completion) {
    // A row whose attemptCount has reached 32 never matches here, whatever its due time. Rows due
    // exactly at nowMillis match because the test is <=.
    final String _sql = "SELECT * FROM wallet_programmable_backup_watch_queue WHERE state = 0 AND attemptCount < 32 AND nextAttemptAtMillis <= ? ORDER BY nextAttemptAtMillis ASC, createdAtMillis ASC, queueTag ASC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, nowMillis);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ProgrammableBackupWatchQueueEntity>() {
      @Override
      @Nullable
      public ProgrammableBackupWatchQueueEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfStorageSchemaVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "storageSchemaVersion");
          final int _cursorIndexOfQueueTag = CursorUtil.getColumnIndexOrThrow(_cursor, "queueTag");
          final int _cursorIndexOfWalletRootTag = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootTag");
          final int _cursorIndexOfContractTag = CursorUtil.getColumnIndexOrThrow(_cursor, "contractTag");
          final int _cursorIndexOfServiceTag = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceTag");
          final int _cursorIndexOfPlanHeadTag = CursorUtil.getColumnIndexOrThrow(_cursor, "planHeadTag");
          final int _cursorIndexOfPlanSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "planSequence");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfAttemptCount = CursorUtil.getColumnIndexOrThrow(_cursor, "attemptCount");
          final int _cursorIndexOfNextAttemptAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "nextAttemptAtMillis");
          final int _cursorIndexOfClaimExpiresAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "claimExpiresAtMillis");
          final int _cursorIndexOfClaimTokenTag = CursorUtil.getColumnIndexOrThrow(_cursor, "claimTokenTag");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final int _cursorIndexOfEncryptedPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptedPayload");
          final ProgrammableBackupWatchQueueEntity _result;
          // A null result means no row is due yet. It does not say whether state-0 rows exist with
          // later due times.
          if (_cursor.moveToFirst()) {
            final int _tmpStorageSchemaVersion;
            _tmpStorageSchemaVersion = _cursor.getInt(_cursorIndexOfStorageSchemaVersion);
            final byte[] _tmpQueueTag;
            _tmpQueueTag = _cursor.getBlob(_cursorIndexOfQueueTag);
            final byte[] _tmpWalletRootTag;
            _tmpWalletRootTag = _cursor.getBlob(_cursorIndexOfWalletRootTag);
            final byte[] _tmpContractTag;
            _tmpContractTag = _cursor.getBlob(_cursorIndexOfContractTag);
            final byte[] _tmpServiceTag;
            _tmpServiceTag = _cursor.getBlob(_cursorIndexOfServiceTag);
            final byte[] _tmpPlanHeadTag;
            _tmpPlanHeadTag = _cursor.getBlob(_cursorIndexOfPlanHeadTag);
            final long _tmpPlanSequence;
            _tmpPlanSequence = _cursor.getLong(_cursorIndexOfPlanSequence);
            final int _tmpState;
            _tmpState = _cursor.getInt(_cursorIndexOfState);
            final long _tmpAttemptCount;
            _tmpAttemptCount = _cursor.getLong(_cursorIndexOfAttemptCount);
            final long _tmpNextAttemptAtMillis;
            _tmpNextAttemptAtMillis = _cursor.getLong(_cursorIndexOfNextAttemptAtMillis);
            final Long _tmpClaimExpiresAtMillis;
            if (_cursor.isNull(_cursorIndexOfClaimExpiresAtMillis)) {
              _tmpClaimExpiresAtMillis = null;
            } else {
              _tmpClaimExpiresAtMillis = _cursor.getLong(_cursorIndexOfClaimExpiresAtMillis);
            }
            final byte[] _tmpClaimTokenTag;
            if (_cursor.isNull(_cursorIndexOfClaimTokenTag)) {
              _tmpClaimTokenTag = null;
            } else {
              _tmpClaimTokenTag = _cursor.getBlob(_cursorIndexOfClaimTokenTag);
            }
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            final byte[] _tmpEncryptedPayload;
            _tmpEncryptedPayload = _cursor.getBlob(_cursorIndexOfEncryptedPayload);
            _result = new ProgrammableBackupWatchQueueEntity(_tmpStorageSchemaVersion,_tmpQueueTag,_tmpWalletRootTag,_tmpContractTag,_tmpServiceTag,_tmpPlanHeadTag,_tmpPlanSequence,_tmpState,_tmpAttemptCount,_tmpNextAttemptAtMillis,_tmpClaimExpiresAtMillis,_tmpClaimTokenTag,_tmpCreatedAtMillis,_tmpUpdatedAtMillis,_tmpEncryptedPayload);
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

  // Finds the state 1 row with fewer than 32 attempts whose claim expired earliest, at or before
  // nowMillis, with ties broken by createdAtMillis and then queueTag. Rows with a NULL
  // claimExpiresAtMillis never match, because NULL <= now is not true. At now 500, claims expiring
  // at 450 and 300 both qualify and the 300 row is returned, while a claim expiring at 600 does
  // not qualify.
  @Override
  public Object firstExpiredClaim(final long nowMillis,
      final Continuation<? super ProgrammableBackupWatchQueueEntity> $completion) {
    final String _sql = "SELECT * FROM wallet_programmable_backup_watch_queue WHERE state = 1 AND attemptCount < 32 AND claimExpiresAtMillis <= ? ORDER BY claimExpiresAtMillis ASC, createdAtMillis ASC, queueTag ASC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, nowMillis);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ProgrammableBackupWatchQueueEntity>() {
      @Override
      @Nullable
      public ProgrammableBackupWatchQueueEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfStorageSchemaVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "storageSchemaVersion");
          final int _cursorIndexOfQueueTag = CursorUtil.getColumnIndexOrThrow(_cursor, "queueTag");
          final int _cursorIndexOfWalletRootTag = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootTag");
          final int _cursorIndexOfContractTag = CursorUtil.getColumnIndexOrThrow(_cursor, "contractTag");
          final int _cursorIndexOfServiceTag = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceTag");
          final int _cursorIndexOfPlanHeadTag = CursorUtil.getColumnIndexOrThrow(_cursor, "planHeadTag");
          final int _cursorIndexOfPlanSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "planSequence");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfAttemptCount = CursorUtil.getColumnIndexOrThrow(_cursor, "attemptCount");
          final int _cursorIndexOfNextAttemptAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "nextAttemptAtMillis");
          final int _cursorIndexOfClaimExpiresAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "claimExpiresAtMillis");
          final int _cursorIndexOfClaimTokenTag = CursorUtil.getColumnIndexOrThrow(_cursor, "claimTokenTag");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final int _cursorIndexOfEncryptedPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptedPayload");
          final ProgrammableBackupWatchQueueEntity _result;
          if (_cursor.moveToFirst()) {
            final int _tmpStorageSchemaVersion;
            _tmpStorageSchemaVersion = _cursor.getInt(_cursorIndexOfStorageSchemaVersion);
            final byte[] _tmpQueueTag;
            _tmpQueueTag = _cursor.getBlob(_cursorIndexOfQueueTag);
            final byte[] _tmpWalletRootTag;
            _tmpWalletRootTag = _cursor.getBlob(_cursorIndexOfWalletRootTag);
            final byte[] _tmpContractTag;
            _tmpContractTag = _cursor.getBlob(_cursorIndexOfContractTag);
            final byte[] _tmpServiceTag;
            _tmpServiceTag = _cursor.getBlob(_cursorIndexOfServiceTag);
            final byte[] _tmpPlanHeadTag;
            _tmpPlanHeadTag = _cursor.getBlob(_cursorIndexOfPlanHeadTag);
            final long _tmpPlanSequence;
            _tmpPlanSequence = _cursor.getLong(_cursorIndexOfPlanSequence);
            final int _tmpState;
            _tmpState = _cursor.getInt(_cursorIndexOfState);
            final long _tmpAttemptCount;
            _tmpAttemptCount = _cursor.getLong(_cursorIndexOfAttemptCount);
            final long _tmpNextAttemptAtMillis;
            _tmpNextAttemptAtMillis = _cursor.getLong(_cursorIndexOfNextAttemptAtMillis);
            final Long _tmpClaimExpiresAtMillis;
            if (_cursor.isNull(_cursorIndexOfClaimExpiresAtMillis)) {
              _tmpClaimExpiresAtMillis = null;
            } else {
              _tmpClaimExpiresAtMillis = _cursor.getLong(_cursorIndexOfClaimExpiresAtMillis);
            }
            final byte[] _tmpClaimTokenTag;
            if (_cursor.isNull(_cursorIndexOfClaimTokenTag)) {
              _tmpClaimTokenTag = null;
            } else {
              _tmpClaimTokenTag = _cursor.getBlob(_cursorIndexOfClaimTokenTag);
            }
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            final byte[] _tmpEncryptedPayload;
            _tmpEncryptedPayload = _cursor.getBlob(_cursorIndexOfEncryptedPayload);
            _result = new ProgrammableBackupWatchQueueEntity(_tmpStorageSchemaVersion,_tmpQueueTag,_tmpWalletRootTag,_tmpContractTag,_tmpServiceTag,_tmpPlanHeadTag,_tmpPlanSequence,_tmpState,_tmpAttemptCount,_tmpNextAttemptAtMillis,_tmpClaimExpiresAtMillis,_tmpClaimTokenTag,_tmpCreatedAtMillis,_tmpUpdatedAtMillis,_tmpEncryptedPayload);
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

  // Uses the same selection and order as firstExpiredClaim, but only for rows whose attemptCount
  // is exactly 32, the value at which that query and firstPendingDue stop matching. Expired state
  // 1 rows are thus split by count: 31 goes to firstExpiredClaim, 32 comes here, and a count above
  // 32 matches neither.
  @Override
  public Object firstExpiredExhaustedClaim(final long nowMillis,
      final Continuation<? super ProgrammableBackupWatchQueueEntity> $completion) {
    final String _sql = "SELECT * FROM wallet_programmable_backup_watch_queue WHERE state = 1 AND attemptCount = 32 AND claimExpiresAtMillis <= ? ORDER BY claimExpiresAtMillis ASC, createdAtMillis ASC, queueTag ASC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, nowMillis);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ProgrammableBackupWatchQueueEntity>() {
      @Override
      @Nullable
      public ProgrammableBackupWatchQueueEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfStorageSchemaVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "storageSchemaVersion");
          final int _cursorIndexOfQueueTag = CursorUtil.getColumnIndexOrThrow(_cursor, "queueTag");
          final int _cursorIndexOfWalletRootTag = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootTag");
          final int _cursorIndexOfContractTag = CursorUtil.getColumnIndexOrThrow(_cursor, "contractTag");
          final int _cursorIndexOfServiceTag = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceTag");
          final int _cursorIndexOfPlanHeadTag = CursorUtil.getColumnIndexOrThrow(_cursor, "planHeadTag");
          final int _cursorIndexOfPlanSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "planSequence");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfAttemptCount = CursorUtil.getColumnIndexOrThrow(_cursor, "attemptCount");
          final int _cursorIndexOfNextAttemptAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "nextAttemptAtMillis");
          final int _cursorIndexOfClaimExpiresAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "claimExpiresAtMillis");
          final int _cursorIndexOfClaimTokenTag = CursorUtil.getColumnIndexOrThrow(_cursor, "claimTokenTag");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final int _cursorIndexOfEncryptedPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptedPayload");
          final ProgrammableBackupWatchQueueEntity _result;
          // As with the other first* queries, null means no expired claim at exactly 32 attempts
          // at nowMillis.
          if (_cursor.moveToFirst()) {
            final int _tmpStorageSchemaVersion;
            _tmpStorageSchemaVersion = _cursor.getInt(_cursorIndexOfStorageSchemaVersion);
            final byte[] _tmpQueueTag;
            _tmpQueueTag = _cursor.getBlob(_cursorIndexOfQueueTag);
            final byte[] _tmpWalletRootTag;
            _tmpWalletRootTag = _cursor.getBlob(_cursorIndexOfWalletRootTag);
            final byte[] _tmpContractTag;
            _tmpContractTag = _cursor.getBlob(_cursorIndexOfContractTag);
            final byte[] _tmpServiceTag;
            _tmpServiceTag = _cursor.getBlob(_cursorIndexOfServiceTag);
            final byte[] _tmpPlanHeadTag;
            _tmpPlanHeadTag = _cursor.getBlob(_cursorIndexOfPlanHeadTag);
            final long _tmpPlanSequence;
            _tmpPlanSequence = _cursor.getLong(_cursorIndexOfPlanSequence);
            final int _tmpState;
            _tmpState = _cursor.getInt(_cursorIndexOfState);
            final long _tmpAttemptCount;
            _tmpAttemptCount = _cursor.getLong(_cursorIndexOfAttemptCount);
            final long _tmpNextAttemptAtMillis;
            _tmpNextAttemptAtMillis = _cursor.getLong(_cursorIndexOfNextAttemptAtMillis);
            final Long _tmpClaimExpiresAtMillis;
            if (_cursor.isNull(_cursorIndexOfClaimExpiresAtMillis)) {
              _tmpClaimExpiresAtMillis = null;
            } else {
              _tmpClaimExpiresAtMillis = _cursor.getLong(_cursorIndexOfClaimExpiresAtMillis);
            }
            final byte[] _tmpClaimTokenTag;
            if (_cursor.isNull(_cursorIndexOfClaimTokenTag)) {
              _tmpClaimTokenTag = null;
            } else {
              _tmpClaimTokenTag = _cursor.getBlob(_cursorIndexOfClaimTokenTag);
            }
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            final byte[] _tmpEncryptedPayload;
            _tmpEncryptedPayload = _cursor.getBlob(_cursorIndexOfEncryptedPayload);
            _result = new ProgrammableBackupWatchQueueEntity(_tmpStorageSchemaVersion,_tmpQueueTag,_tmpWalletRootTag,_tmpContractTag,_tmpServiceTag,_tmpPlanHeadTag,_tmpPlanSequence,_tmpState,_tmpAttemptCount,_tmpNextAttemptAtMillis,_tmpClaimExpiresAtMillis,_tmpClaimTokenTag,_tmpCreatedAtMillis,_tmpUpdatedAtMillis,_tmpEncryptedPayload);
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

  // Counts all queue rows across every wallet and state. COUNT(*) returns one row even for an
  // empty table, giving 0.
  @Override
  public Object rowCount(final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM wallet_programmable_backup_watch_queue";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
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

  // Sums the stored size of every encryptedPayload. LENGTH of a BLOB is its byte count, SUM over
  // no rows is NULL, and COALESCE turns that NULL into 0. Payloads of 48 and 112 bytes give 160,
  // and an empty table gives 0.
  @Override
  public Object totalCiphertextBytes(final Continuation<? super Long> $completion) {
    final String _sql = "SELECT COALESCE(SUM(LENGTH(encryptedPayload)), 0) FROM wallet_programmable_backup_watch_queue";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Long _result;
          if (_cursor.moveToFirst()) {
            final long _tmp;
            // The sum is read with getLong and returned as a Long, so a total above the int range
            // is not truncated.
            _tmp = _cursor.getLong(0);
            _result = _tmp;
          } else {
            _result = 0L;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Reports that no type converters are needed, because every column maps directly to an int,
  // long, Long or byte[] value, as in the bindings and reads above.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
