/*
 * Stores scheduled-payment jobs and their audit trail, keyed by wallet root, in two SQLite tables
 * through Room, and exposes every read and write as a suspending call run on Room's coroutine
 * executors. A job row is written once by an insert that skips conflicts. After that, the only
 * update this class issues is a compare-and-set that matches both the stored revision and status,
 * so a caller must first read the job and then pass back the revision and status it saw. Audit
 * rows are appended per revision, and pruneAudit trims them to the newest N. The multi-step
 * methods register, apply and the backup restore paths run the superclass logic inside one
 * withTransaction block, so every DAO call they make commits or rolls back together.
 */
package com.alnemex.android.wallet.scheduled;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupLifecycleRestoreDecision;
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupLifecycleRestoreWriteResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Implements the abstract queries of ScheduledPaymentSchedulerDao against one RoomDatabase. It
 * overrides the superclass's concrete multi-step methods only to wrap them in a transaction. All
 * cached statements and adapters below are built from the same database instance as __db, so their
 * transactions nest into the same connection.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ScheduledPaymentSchedulerDao_Impl extends ScheduledPaymentSchedulerDao {
  // Database that every statement, cursor and transaction in this DAO uses. The explicit
  // beginTransaction/endTransaction pairs below and the withTransaction wrappers both go through
  // it, so a write started inside a withTransaction block joins that outer transaction instead of
  // committing on its own.
  private final RoomDatabase __db;

  // Cached INSERT OR IGNORE writer for job rows. When a row conflicts with an existing key, it is
  // skipped rather than replaced, so insertJob can never overwrite the revision, status or lease
  // of a job already stored.
  private final EntityInsertionAdapter<ScheduledPaymentSchedulerJobEntity> __insertionAdapterOfScheduledPaymentSchedulerJobEntity;

  // Cached INSERT OR ABORT writer for audit rows. A constraint conflict throws instead of being
  // dropped, which aborts the surrounding transaction, so a duplicate audit entry makes the whole
  // enclosing write fail.
  private final EntityInsertionAdapter<ScheduledPaymentSchedulerAuditEntity> __insertionAdapterOfScheduledPaymentSchedulerAuditEntity;

  // Reusable compiled UPDATE behind compareAndSetMutableState. It is acquired and released around
  // each call, so two concurrent callers never share bound arguments.
  private final SharedSQLiteStatement __preparedStmtOfCompareAndSetMutableState;

  // Reusable compiled DELETE that keeps only the newest audit revisions of one job; used by
  // pruneAudit.
  private final SharedSQLiteStatement __preparedStmtOfPruneAudit;

  // Reusable compiled DELETE that removes every job row of one wallet root; used by clear.
  private final SharedSQLiteStatement __preparedStmtOfClear;

  // Builds the two insertion adapters and three shared statements once per DAO instance. Nothing
  // here runs SQL yet; each statement is compiled against __db when it is first acquired.
  public ScheduledPaymentSchedulerDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfScheduledPaymentSchedulerJobEntity = new EntityInsertionAdapter<ScheduledPaymentSchedulerJobEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The 25 backquoted columns and the 25 placeholders are positional. The bind method below
        // must fill index 1 with schemaVersion through index 25 with updatedAtMillis in exactly
        // this order, or values land in the wrong columns without any error.
        return "INSERT OR IGNORE INTO `wallet_scheduled_payment_jobs` (`schemaVersion`,`templateId`,`jobId`,`walletRootId`,`network`,`variant`,`artifactProfile`,`contractTransactionId`,`contractOutputIndex`,`covenantId`,`contractValue`,`executeAfter`,`executorPublicKeyHex`,`executorBounty`,`status`,`revision`,`attemptCount`,`nextCheckAtMillis`,`lastObservedChainTime`,`leaseId`,`leaseExpiresAtMillis`,`expectedExecuteTransactionId`,`confirmedBlockHash`,`terminalTransactionId`,`updatedAtMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          final ScheduledPaymentSchedulerJobEntity entity) {
        // Indices 1 to 18 and 25 are bound without a null check, so these entity properties are
        // expected to be non-null. Numeric fields such as contractOutputIndex, contractValue and
        // executorBounty are stored as 64-bit integers.
        statement.bindLong(1, entity.getSchemaVersion());
        statement.bindString(2, entity.getTemplateId());
        statement.bindString(3, entity.getJobId());
        statement.bindString(4, entity.getWalletRootId());
        statement.bindString(5, entity.getNetwork());
        statement.bindString(6, entity.getVariant());
        statement.bindString(7, entity.getArtifactProfile());
        statement.bindString(8, entity.getContractTransactionId());
        statement.bindLong(9, entity.getContractOutputIndex());
        statement.bindString(10, entity.getCovenantId());
        statement.bindLong(11, entity.getContractValue());
        statement.bindLong(12, entity.getExecuteAfter());
        statement.bindString(13, entity.getExecutorPublicKeyHex());
        statement.bindLong(14, entity.getExecutorBounty());
        statement.bindString(15, entity.getStatus());
        statement.bindLong(16, entity.getRevision());
        statement.bindLong(17, entity.getAttemptCount());
        statement.bindLong(18, entity.getNextCheckAtMillis());
        // Indices 19 to 24 (lastObservedChainTime, leaseId, leaseExpiresAtMillis,
        // expectedExecuteTransactionId, confirmedBlockHash, terminalTransactionId) are the
        // nullable columns. A null property is written as SQL NULL rather than as 0 or an empty
        // string, which later lets queries such as expiredLeaseJobs skip rows with no lease.
        if (entity.getLastObservedChainTime() == null) {
          statement.bindNull(19);
        } else {
          statement.bindLong(19, entity.getLastObservedChainTime());
        }
        if (entity.getLeaseId() == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, entity.getLeaseId());
        }
        if (entity.getLeaseExpiresAtMillis() == null) {
          statement.bindNull(21);
        } else {
          statement.bindLong(21, entity.getLeaseExpiresAtMillis());
        }
        if (entity.getExpectedExecuteTransactionId() == null) {
          statement.bindNull(22);
        } else {
          statement.bindString(22, entity.getExpectedExecuteTransactionId());
        }
        if (entity.getConfirmedBlockHash() == null) {
          statement.bindNull(23);
        } else {
          statement.bindString(23, entity.getConfirmedBlockHash());
        }
        if (entity.getTerminalTransactionId() == null) {
          statement.bindNull(24);
        } else {
          statement.bindString(24, entity.getTerminalTransactionId());
        }
        // updatedAtMillis is the last of the 25 positions and must stay aligned with the final
        // column in the INSERT list.
        statement.bindLong(25, entity.getUpdatedAtMillis());
      }
    };
    this.__insertionAdapterOfScheduledPaymentSchedulerAuditEntity = new EntityInsertionAdapter<ScheduledPaymentSchedulerAuditEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Seven positional columns in this order. The revision column ties each audit entry to the
        // job revision it records, and pruneAudit and auditRecords order by it.
        return "INSERT OR ABORT INTO `wallet_scheduled_payment_audit` (`walletRootId`,`jobId`,`revision`,`fromStatus`,`toStatus`,`eventType`,`occurredAtMillis`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          final ScheduledPaymentSchedulerAuditEntity entity) {
        // walletRootId, jobId, toStatus, eventType and the two numeric fields are bound directly.
        // fromStatus is the only audit column that may be NULL.
        statement.bindString(1, entity.getWalletRootId());
        statement.bindString(2, entity.getJobId());
        statement.bindLong(3, entity.getRevision());
        // A null fromStatus is stored as SQL NULL and comes back as null from auditRecords,
        // because that reader checks isNull before calling getString.
        if (entity.getFromStatus() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getFromStatus());
        }
        statement.bindString(5, entity.getToStatus());
        statement.bindString(6, entity.getEventType());
        statement.bindLong(7, entity.getOccurredAtMillis());
      }
    };
    this.__preparedStmtOfCompareAndSetMutableState = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Placeholders 1 to 11 are the new values of the mutable columns, and 12 to 15 are the
        // match keys. Identity and contract columns (templateId, network, variant, contract
        // outpoint, covenantId, contractValue, executeAfter, executor key and bounty,
        // schemaVersion) are absent from the SET list, so this statement can never change them.
        // Because revision and status are both in the WHERE clause, the update only hits a row
        // still in the exact state the caller read.
        final String _query = "\n"
                + "        UPDATE wallet_scheduled_payment_jobs\n"
                + "        SET status = ?,\n"
                + "            revision = ?,\n"
                + "            attemptCount = ?,\n"
                + "            nextCheckAtMillis = ?,\n"
                + "            lastObservedChainTime = ?,\n"
                + "            leaseId = ?,\n"
                + "            leaseExpiresAtMillis = ?,\n"
                + "            expectedExecuteTransactionId = ?,\n"
                + "            confirmedBlockHash = ?,\n"
                + "            terminalTransactionId = ?,\n"
                + "            updatedAtMillis = ?\n"
                + "        WHERE walletRootId = ?\n"
                + "          AND jobId = ?\n"
                + "          AND revision = ?\n"
                + "          AND status = ?\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfPruneAudit = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Deletes every audit row of the job whose revision is not among the newest maximumRows
        // revisions. For example, with revisions 1 to 10 and a limit of 3, the subquery yields 10,
        // 9, 8 and rows 1 to 7 are removed. A limit of 0 gives an empty subquery, so NOT IN is
        // true for every row and all the job's audit rows are deleted. In SQLite a negative LIMIT
        // means no limit, so nothing is deleted. LIMIT counts rows, so duplicate revisions use up
        // more than one slot.
        final String _query = "\n"
                + "        DELETE FROM wallet_scheduled_payment_audit\n"
                + "        WHERE walletRootId = ?\n"
                + "          AND jobId = ?\n"
                + "          AND revision NOT IN (\n"
                + "              SELECT revision FROM wallet_scheduled_payment_audit\n"
                + "              WHERE walletRootId = ? AND jobId = ?\n"
                + "              ORDER BY revision DESC\n"
                + "              LIMIT ?\n"
                + "          )\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes job rows only; the audit table is not touched by this statement, so audit
        // entries for the root stay until pruned or removed elsewhere.
        final String _query = "DELETE FROM wallet_scheduled_payment_jobs WHERE walletRootId = ?";
        return _query;
      }
    };
  }

  // Inserts one job inside its own transaction and returns the rowid that SQLite reports. When OR
  // IGNORE skips the row because of a key conflict, Android's executeInsert reports -1, so a
  // caller can tell "already present" from "inserted" by checking for -1.
  @Override
  protected Object insertJob(final ScheduledPaymentSchedulerJobEntity entity,
      final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        // An explicit transaction around a single insert. When this runs inside a withTransaction
        // block (for example from register), it nests into the outer transaction instead of
        // committing independently.
        __db.beginTransaction();
        try {
          final Long _result = __insertionAdapterOfScheduledPaymentSchedulerJobEntity.insertAndReturnId(entity);
          // Marking success only after the insert returns means any exception from the insert
          // skips this line, and endTransaction in the finally block then rolls back.
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Appends one audit row. Because the adapter uses OR ABORT, a conflicting row raises an
  // exception out of this call and the transaction is rolled back instead of committed.
  @Override
  protected Object insertAudit(final ScheduledPaymentSchedulerAuditEntity entity,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // insert rather than insertAndReturnId, because nothing downstream needs the audit
          // rowid; the call returns Unit.
          __insertionAdapterOfScheduledPaymentSchedulerAuditEntity.insert(entity);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Runs the superclass implementation inside one Room transaction, so all the reads it makes
  // (such as programmableBackupStateRows) see a single consistent snapshot of the root's jobs.
  // Suspending DAO calls made inside withTransaction run on the transaction's thread and
  // connection.
  @Override
  public Object programmableBackupStates(final String walletRootId, final int maximumRows,
      final Continuation<? super List<ScheduledPaymentSchedulerJobEntity>> $completion) {
    return RoomDatabaseKt.withTransaction(__db,
        (__cont) -> ScheduledPaymentSchedulerDao_Impl.super.programmableBackupStates(walletRootId, maximumRows, __cont),
        $completion);
  }

  // Wraps the superclass restore preflight in one transaction, so every lookup it performs (for
  // example collision checks) is evaluated against the same database state. A concurrent writer
  // can't slip a conflicting row in between two of its checks.
  @Override
  public Object preflightProgrammableBackupRestore(final List<ScheduledPaymentSchedulerJobEntity> states,
      final Continuation<? super List<ProgrammableBackupLifecycleRestoreDecision>> $completion) {
    return RoomDatabaseKt.withTransaction(__db,
        (__cont) -> ScheduledPaymentSchedulerDao_Impl.super.preflightProgrammableBackupRestore(states, __cont),
        $completion);
  }

  // Runs the superclass restore write in a single transaction. If any step throws, every row
  // written so far in this call is rolled back, so a restore is either fully applied or not at
  // all.
  @Override
  public Object restoreProgrammableBackupFreshOrIdempotent(
      final List<ScheduledPaymentSchedulerJobEntity> states,
      final Continuation<? super ProgrammableBackupLifecycleRestoreWriteResult> $completion) {
    return RoomDatabaseKt.withTransaction(__db,
        (__cont) -> ScheduledPaymentSchedulerDao_Impl.super.restoreProgrammableBackupFreshOrIdempotent(states, __cont),
        $completion);
  }

  // Atomic registration: the superclass logic runs inside withTransaction, so the job and its
  // audit entry either commit together or not at all. Any exception, including an OR ABORT
  // conflict on the audit row, rolls both back.
  @Override
  public Object register(final ScheduledPaymentSchedulerJobEntity job,
      final ScheduledPaymentSchedulerAuditEntity audit,
      final Continuation<? super ScheduledPaymentSchedulerWriteResult> $completion) {
    return RoomDatabaseKt.withTransaction(__db,
        (__cont) -> ScheduledPaymentSchedulerDao_Impl.super.register(job, audit, __cont),
        $completion);
  }

  // Applies a transition from expected to next, writes its audit row and honours maximumAuditRows
  // inside a single transaction. The compare-and-set and audit writes therefore become visible
  // together, and a failure in any step undoes the rest.
  @Override
  public Object apply(final ScheduledPaymentSchedulerJobEntity expected,
      final ScheduledPaymentSchedulerJobEntity next, final ScheduledPaymentSchedulerAuditEntity audit,
      final int maximumAuditRows,
      final Continuation<? super ScheduledPaymentSchedulerWriteResult> $completion) {
    return RoomDatabaseKt.withTransaction(__db,
        (__cont) -> ScheduledPaymentSchedulerDao_Impl.super.apply(expected, next, audit, maximumAuditRows, __cont),
        $completion);
  }

  // Returns the number of rows the conditional UPDATE changed: 1 when the stored row still had
  // expectedRevision and expectedStatus, 0 when the job is missing or another writer already moved
  // it. For example, if a caller read revision 4 in status 'armed' but the row is now at revision
  // 5, nothing is written and 0 comes back. Callers must treat 0 as a lost race, not as success.
  @Override
  protected Object compareAndSetMutableState(final String walletRootId, final String jobId,
      final long expectedRevision, @NonNull final String expectedStatus,
      @NonNull final String newStatus, final long newRevision, final long newAttemptCount,
      final long newNextCheckAtMillis, final Long newLastObservedChainTime,
      final String newLeaseId, final Long newLeaseExpiresAtMillis,
      final String newExpectedExecuteTransactionId, final String newConfirmedBlockHash,
      final String newTerminalTransactionId, final long newUpdatedAtMillis,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        // The shared statement is acquired for the duration of this call and released in the outer
        // finally block, so the cached compiled UPDATE is returned even when binding or execution
        // throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfCompareAndSetMutableState.acquire();
        int _argIndex = 1;
        // Arguments are bound in SQL placeholder order: the eleven SET values first (status
        // through updatedAtMillis), then the four WHERE keys. Swapping the two groups would
        // compare the new revision against the stored one and match no rows.
        _stmt.bindString(_argIndex, newStatus);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, newRevision);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, newAttemptCount);
        _argIndex = 4;
        _stmt.bindLong(_argIndex, newNextCheckAtMillis);
        _argIndex = 5;
        // Every nullable new value overwrites its column. Passing null here clears
        // lastObservedChainTime (and likewise the lease, transaction and block-hash fields below)
        // instead of keeping the stored value, so a caller wanting to keep a field must pass its
        // current value.
        if (newLastObservedChainTime == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, newLastObservedChainTime);
        }
        _argIndex = 6;
        if (newLeaseId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, newLeaseId);
        }
        _argIndex = 7;
        if (newLeaseExpiresAtMillis == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, newLeaseExpiresAtMillis);
        }
        _argIndex = 8;
        if (newExpectedExecuteTransactionId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, newExpectedExecuteTransactionId);
        }
        _argIndex = 9;
        if (newConfirmedBlockHash == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, newConfirmedBlockHash);
        }
        _argIndex = 10;
        if (newTerminalTransactionId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, newTerminalTransactionId);
        }
        _argIndex = 11;
        _stmt.bindLong(_argIndex, newUpdatedAtMillis);
        _argIndex = 12;
        // The WHERE keys: the job is identified by walletRootId plus jobId, and guarded by the
        // revision and status the caller expects it to hold right now.
        _stmt.bindString(_argIndex, walletRootId);
        _argIndex = 13;
        _stmt.bindString(_argIndex, jobId);
        _argIndex = 14;
        _stmt.bindLong(_argIndex, expectedRevision);
        _argIndex = 15;
        _stmt.bindString(_argIndex, expectedStatus);
        try {
          // The transaction is opened only after all binding is done, so a binding failure never
          // leaves a transaction open. When called from apply, this nests into that method's
          // withTransaction.
          __db.beginTransaction();
          try {
            // executeUpdateDelete returns the SQLite change count for this statement. That count
            // is the only signal of whether the compare-and-set won.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfCompareAndSetMutableState.release(_stmt);
        }
      }
    }, $completion);
  }

  // Trims one job's audit trail down to its newest maximumRows revisions in a single DELETE. Rows
  // of other jobs or other wallet roots are never touched, because both the outer statement and
  // the subquery filter on the same root and job.
  @Override
  protected Object pruneAudit(final String walletRootId, final String jobId, final int maximumRows,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfPruneAudit.acquire();
        int _argIndex = 1;
        // walletRootId and jobId are bound twice, at indices 1 and 2 for the outer DELETE and
        // again at 3 and 4 for the subquery, because each occurrence in the SQL is its own
        // positional placeholder.
        _stmt.bindString(_argIndex, walletRootId);
        _argIndex = 2;
        _stmt.bindString(_argIndex, jobId);
        _argIndex = 3;
        _stmt.bindString(_argIndex, walletRootId);
        _argIndex = 4;
        _stmt.bindString(_argIndex, jobId);
        _argIndex = 5;
        // maximumRows fills the subquery's LIMIT; a value of 0 empties the job's audit trail, as
        // worked through at the statement definition.
        _stmt.bindLong(_argIndex, maximumRows);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfPruneAudit.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes all scheduled jobs of one wallet root inside a transaction. Rows of other roots are
  // left alone, and an unknown root simply deletes nothing without failing.
  @Override
  public Object clear(final String walletRootId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, walletRootId);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfClear.release(_stmt);
        }
      }
    }, $completion);
  }

  // Loads one job by walletRootId and jobId, or completes with null when no such row exists. LIMIT
  // 1 keeps at most one row even if the key were not unique, so only the first row SQLite returns
  // is mapped.
  @Override
  public Object job(final String walletRootId, final String jobId,
      final Continuation<? super ScheduledPaymentSchedulerJobEntity> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM wallet_scheduled_payment_jobs\n"
            + "        WHERE walletRootId = ? AND jobId = ?\n"
            + "        LIMIT 1\n"
            + "        ";
    // Arguments are bound here, before the Callable is scheduled, so the query object carries them
    // to whichever executor thread runs it. The 2 passed to acquire is the number of placeholders
    // in _sql.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindString(_argIndex, jobId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false selects Room's non-transactional query executor, which suits a read-only lookup.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ScheduledPaymentSchedulerJobEntity>() {
      @Override
      @Nullable
      public ScheduledPaymentSchedulerJobEntity call() throws Exception {
        // The cursor is closed and the pooled query released in the finally block below on every
        // path, including exceptions from column lookup or mapping.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are resolved by name once, before reading any row.
          // getColumnIndexOrThrow throws if the table lacks a column, so a schema that drifts from
          // this mapping fails loudly instead of reading wrong data.
          final int _cursorIndexOfSchemaVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "schemaVersion");
          final int _cursorIndexOfTemplateId = CursorUtil.getColumnIndexOrThrow(_cursor, "templateId");
          final int _cursorIndexOfJobId = CursorUtil.getColumnIndexOrThrow(_cursor, "jobId");
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfNetwork = CursorUtil.getColumnIndexOrThrow(_cursor, "network");
          final int _cursorIndexOfVariant = CursorUtil.getColumnIndexOrThrow(_cursor, "variant");
          final int _cursorIndexOfArtifactProfile = CursorUtil.getColumnIndexOrThrow(_cursor, "artifactProfile");
          final int _cursorIndexOfContractTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "contractTransactionId");
          final int _cursorIndexOfContractOutputIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "contractOutputIndex");
          final int _cursorIndexOfCovenantId = CursorUtil.getColumnIndexOrThrow(_cursor, "covenantId");
          final int _cursorIndexOfContractValue = CursorUtil.getColumnIndexOrThrow(_cursor, "contractValue");
          final int _cursorIndexOfExecuteAfter = CursorUtil.getColumnIndexOrThrow(_cursor, "executeAfter");
          final int _cursorIndexOfExecutorPublicKeyHex = CursorUtil.getColumnIndexOrThrow(_cursor, "executorPublicKeyHex");
          final int _cursorIndexOfExecutorBounty = CursorUtil.getColumnIndexOrThrow(_cursor, "executorBounty");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
          final int _cursorIndexOfAttemptCount = CursorUtil.getColumnIndexOrThrow(_cursor, "attemptCount");
          final int _cursorIndexOfNextCheckAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "nextCheckAtMillis");
          final int _cursorIndexOfLastObservedChainTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastObservedChainTime");
          final int _cursorIndexOfLeaseId = CursorUtil.getColumnIndexOrThrow(_cursor, "leaseId");
          final int _cursorIndexOfLeaseExpiresAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "leaseExpiresAtMillis");
          final int _cursorIndexOfExpectedExecuteTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedExecuteTransactionId");
          final int _cursorIndexOfConfirmedBlockHash = CursorUtil.getColumnIndexOrThrow(_cursor, "confirmedBlockHash");
          final int _cursorIndexOfTerminalTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "terminalTransactionId");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final ScheduledPaymentSchedulerJobEntity _result;
          // moveToFirst returns false on an empty result, which is the "job not found" case and
          // leads to a null result rather than an exception.
          if (_cursor.moveToFirst()) {
            final int _tmpSchemaVersion;
            _tmpSchemaVersion = _cursor.getInt(_cursorIndexOfSchemaVersion);
            final String _tmpTemplateId;
            _tmpTemplateId = _cursor.getString(_cursorIndexOfTemplateId);
            final String _tmpJobId;
            _tmpJobId = _cursor.getString(_cursorIndexOfJobId);
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpNetwork;
            _tmpNetwork = _cursor.getString(_cursorIndexOfNetwork);
            final String _tmpVariant;
            _tmpVariant = _cursor.getString(_cursorIndexOfVariant);
            final String _tmpArtifactProfile;
            _tmpArtifactProfile = _cursor.getString(_cursorIndexOfArtifactProfile);
            final String _tmpContractTransactionId;
            _tmpContractTransactionId = _cursor.getString(_cursorIndexOfContractTransactionId);
            final long _tmpContractOutputIndex;
            _tmpContractOutputIndex = _cursor.getLong(_cursorIndexOfContractOutputIndex);
            final String _tmpCovenantId;
            _tmpCovenantId = _cursor.getString(_cursorIndexOfCovenantId);
            final long _tmpContractValue;
            _tmpContractValue = _cursor.getLong(_cursorIndexOfContractValue);
            final long _tmpExecuteAfter;
            _tmpExecuteAfter = _cursor.getLong(_cursorIndexOfExecuteAfter);
            final String _tmpExecutorPublicKeyHex;
            _tmpExecutorPublicKeyHex = _cursor.getString(_cursorIndexOfExecutorPublicKeyHex);
            final long _tmpExecutorBounty;
            _tmpExecutorBounty = _cursor.getLong(_cursorIndexOfExecutorBounty);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final long _tmpRevision;
            _tmpRevision = _cursor.getLong(_cursorIndexOfRevision);
            final long _tmpAttemptCount;
            _tmpAttemptCount = _cursor.getLong(_cursorIndexOfAttemptCount);
            final long _tmpNextCheckAtMillis;
            _tmpNextCheckAtMillis = _cursor.getLong(_cursorIndexOfNextCheckAtMillis);
            final Long _tmpLastObservedChainTime;
            // Nullable columns are tested with isNull before reading. On Android's SQLite cursor,
            // getLong on a NULL yields 0, so without this check a missing lastObservedChainTime
            // would come back as chain time 0.
            if (_cursor.isNull(_cursorIndexOfLastObservedChainTime)) {
              _tmpLastObservedChainTime = null;
            } else {
              _tmpLastObservedChainTime = _cursor.getLong(_cursorIndexOfLastObservedChainTime);
            }
            final String _tmpLeaseId;
            if (_cursor.isNull(_cursorIndexOfLeaseId)) {
              _tmpLeaseId = null;
            } else {
              _tmpLeaseId = _cursor.getString(_cursorIndexOfLeaseId);
            }
            final Long _tmpLeaseExpiresAtMillis;
            if (_cursor.isNull(_cursorIndexOfLeaseExpiresAtMillis)) {
              _tmpLeaseExpiresAtMillis = null;
            } else {
              _tmpLeaseExpiresAtMillis = _cursor.getLong(_cursorIndexOfLeaseExpiresAtMillis);
            }
            final String _tmpExpectedExecuteTransactionId;
            if (_cursor.isNull(_cursorIndexOfExpectedExecuteTransactionId)) {
              _tmpExpectedExecuteTransactionId = null;
            } else {
              _tmpExpectedExecuteTransactionId = _cursor.getString(_cursorIndexOfExpectedExecuteTransactionId);
            }
            final String _tmpConfirmedBlockHash;
            if (_cursor.isNull(_cursorIndexOfConfirmedBlockHash)) {
              _tmpConfirmedBlockHash = null;
            } else {
              _tmpConfirmedBlockHash = _cursor.getString(_cursorIndexOfConfirmedBlockHash);
            }
            final String _tmpTerminalTransactionId;
            if (_cursor.isNull(_cursorIndexOfTerminalTransactionId)) {
              _tmpTerminalTransactionId = null;
            } else {
              _tmpTerminalTransactionId = _cursor.getString(_cursorIndexOfTerminalTransactionId);
            }
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            // Constructor arguments follow the same 25-column order as the insert. Reordering the
            // entity's constructor parameters without updating this call would mix fields of the
            // same type, for example two String identifiers, without any compile error.
            _result = new ScheduledPaymentSchedulerJobEntity(_tmpSchemaVersion,_tmpTemplateId,_tmpJobId,_tmpWalletRootId,_tmpNetwork,_tmpVariant,_tmpArtifactProfile,_tmpContractTransactionId,_tmpContractOutputIndex,_tmpCovenantId,_tmpContractValue,_tmpExecuteAfter,_tmpExecutorPublicKeyHex,_tmpExecutorBounty,_tmpStatus,_tmpRevision,_tmpAttemptCount,_tmpNextCheckAtMillis,_tmpLastObservedChainTime,_tmpLeaseId,_tmpLeaseExpiresAtMillis,_tmpExpectedExecuteTransactionId,_tmpConfirmedBlockHash,_tmpTerminalTransactionId,_tmpUpdatedAtMillis);
          } else {
            // No row matched walletRootId and jobId.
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

  // Completes with true when at least one job row exists for the wallet root, else false; it never
  // loads any job columns.
  @Override
  public Object hasJobsForRoot(final String walletRootId, final Continuation<? super Boolean> $completion) {
    // EXISTS stops at the first matching row and always yields exactly one row holding 0 or 1,
    // which the code below maps to false or true.
    final String _sql = "\n"
            + "        SELECT EXISTS(\n"
            + "            SELECT 1 FROM wallet_scheduled_payment_jobs\n"
            + "            WHERE walletRootId = ?\n"
            + "            LIMIT 1\n"
            + "        )\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Boolean>() {
      @Override
      @NonNull
      public Boolean call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Boolean _result;
          // The single EXISTS value is read by position 0, since the expression has no column name
          // to look up.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp != 0;
          } else {
            // Fallback when the cursor has no row at all; EXISTS always returns one row, so in
            // practice the value comes from the branch above.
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

  // Reads up to maximumRows jobs of one wallet root, ordered by jobId ascending. The order is
  // deterministic, so repeated calls over unchanged data return the same rows in the same
  // sequence, and truncation by the limit always drops the same highest jobIds. A negative
  // maximumRows means no limit in SQLite.
  @Override
  protected Object programmableBackupStateRows(final String walletRootId, final int maximumRows,
      final Continuation<? super List<ScheduledPaymentSchedulerJobEntity>> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM wallet_scheduled_payment_jobs\n"
            + "        WHERE walletRootId = ?\n"
            + "        ORDER BY jobId ASC\n"
            + "        LIMIT ?\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    // The int maximumRows is bound as a long for the LIMIT placeholder; a limit of 0 returns an
    // empty list.
    _statement.bindLong(_argIndex, maximumRows);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ScheduledPaymentSchedulerJobEntity>>() {
      @Override
      @NonNull
      public List<ScheduledPaymentSchedulerJobEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfSchemaVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "schemaVersion");
          final int _cursorIndexOfTemplateId = CursorUtil.getColumnIndexOrThrow(_cursor, "templateId");
          final int _cursorIndexOfJobId = CursorUtil.getColumnIndexOrThrow(_cursor, "jobId");
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfNetwork = CursorUtil.getColumnIndexOrThrow(_cursor, "network");
          final int _cursorIndexOfVariant = CursorUtil.getColumnIndexOrThrow(_cursor, "variant");
          final int _cursorIndexOfArtifactProfile = CursorUtil.getColumnIndexOrThrow(_cursor, "artifactProfile");
          final int _cursorIndexOfContractTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "contractTransactionId");
          final int _cursorIndexOfContractOutputIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "contractOutputIndex");
          final int _cursorIndexOfCovenantId = CursorUtil.getColumnIndexOrThrow(_cursor, "covenantId");
          final int _cursorIndexOfContractValue = CursorUtil.getColumnIndexOrThrow(_cursor, "contractValue");
          final int _cursorIndexOfExecuteAfter = CursorUtil.getColumnIndexOrThrow(_cursor, "executeAfter");
          final int _cursorIndexOfExecutorPublicKeyHex = CursorUtil.getColumnIndexOrThrow(_cursor, "executorPublicKeyHex");
          final int _cursorIndexOfExecutorBounty = CursorUtil.getColumnIndexOrThrow(_cursor, "executorBounty");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
          final int _cursorIndexOfAttemptCount = CursorUtil.getColumnIndexOrThrow(_cursor, "attemptCount");
          final int _cursorIndexOfNextCheckAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "nextCheckAtMillis");
          final int _cursorIndexOfLastObservedChainTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastObservedChainTime");
          final int _cursorIndexOfLeaseId = CursorUtil.getColumnIndexOrThrow(_cursor, "leaseId");
          final int _cursorIndexOfLeaseExpiresAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "leaseExpiresAtMillis");
          final int _cursorIndexOfExpectedExecuteTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedExecuteTransactionId");
          final int _cursorIndexOfConfirmedBlockHash = CursorUtil.getColumnIndexOrThrow(_cursor, "confirmedBlockHash");
          final int _cursorIndexOfTerminalTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "terminalTransactionId");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          // The list is presized from the cursor's row count; an empty result returns an empty
          // list, never null.
          final List<ScheduledPaymentSchedulerJobEntity> _result = new ArrayList<ScheduledPaymentSchedulerJobEntity>(_cursor.getCount());
          // moveToNext walks every row from before the first, so each returned row is mapped
          // exactly once and in the SQL ORDER BY order.
          while (_cursor.moveToNext()) {
            final ScheduledPaymentSchedulerJobEntity _item;
            final int _tmpSchemaVersion;
            _tmpSchemaVersion = _cursor.getInt(_cursorIndexOfSchemaVersion);
            final String _tmpTemplateId;
            _tmpTemplateId = _cursor.getString(_cursorIndexOfTemplateId);
            final String _tmpJobId;
            _tmpJobId = _cursor.getString(_cursorIndexOfJobId);
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpNetwork;
            _tmpNetwork = _cursor.getString(_cursorIndexOfNetwork);
            final String _tmpVariant;
            _tmpVariant = _cursor.getString(_cursorIndexOfVariant);
            final String _tmpArtifactProfile;
            _tmpArtifactProfile = _cursor.getString(_cursorIndexOfArtifactProfile);
            final String _tmpContractTransactionId;
            _tmpContractTransactionId = _cursor.getString(_cursorIndexOfContractTransactionId);
            final long _tmpContractOutputIndex;
            _tmpContractOutputIndex = _cursor.getLong(_cursorIndexOfContractOutputIndex);
            final String _tmpCovenantId;
            _tmpCovenantId = _cursor.getString(_cursorIndexOfCovenantId);
            final long _tmpContractValue;
            _tmpContractValue = _cursor.getLong(_cursorIndexOfContractValue);
            final long _tmpExecuteAfter;
            _tmpExecuteAfter = _cursor.getLong(_cursorIndexOfExecuteAfter);
            final String _tmpExecutorPublicKeyHex;
            _tmpExecutorPublicKeyHex = _cursor.getString(_cursorIndexOfExecutorPublicKeyHex);
            final long _tmpExecutorBounty;
            _tmpExecutorBounty = _cursor.getLong(_cursorIndexOfExecutorBounty);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final long _tmpRevision;
            _tmpRevision = _cursor.getLong(_cursorIndexOfRevision);
            final long _tmpAttemptCount;
            _tmpAttemptCount = _cursor.getLong(_cursorIndexOfAttemptCount);
            final long _tmpNextCheckAtMillis;
            _tmpNextCheckAtMillis = _cursor.getLong(_cursorIndexOfNextCheckAtMillis);
            final Long _tmpLastObservedChainTime;
            if (_cursor.isNull(_cursorIndexOfLastObservedChainTime)) {
              _tmpLastObservedChainTime = null;
            } else {
              _tmpLastObservedChainTime = _cursor.getLong(_cursorIndexOfLastObservedChainTime);
            }
            final String _tmpLeaseId;
            if (_cursor.isNull(_cursorIndexOfLeaseId)) {
              _tmpLeaseId = null;
            } else {
              _tmpLeaseId = _cursor.getString(_cursorIndexOfLeaseId);
            }
            final Long _tmpLeaseExpiresAtMillis;
            if (_cursor.isNull(_cursorIndexOfLeaseExpiresAtMillis)) {
              _tmpLeaseExpiresAtMillis = null;
            } else {
              _tmpLeaseExpiresAtMillis = _cursor.getLong(_cursorIndexOfLeaseExpiresAtMillis);
            }
            final String _tmpExpectedExecuteTransactionId;
            if (_cursor.isNull(_cursorIndexOfExpectedExecuteTransactionId)) {
              _tmpExpectedExecuteTransactionId = null;
            } else {
              _tmpExpectedExecuteTransactionId = _cursor.getString(_cursorIndexOfExpectedExecuteTransactionId);
            }
            final String _tmpConfirmedBlockHash;
            if (_cursor.isNull(_cursorIndexOfConfirmedBlockHash)) {
              _tmpConfirmedBlockHash = null;
            } else {
              _tmpConfirmedBlockHash = _cursor.getString(_cursorIndexOfConfirmedBlockHash);
            }
            final String _tmpTerminalTransactionId;
            if (_cursor.isNull(_cursorIndexOfTerminalTransactionId)) {
              _tmpTerminalTransactionId = null;
            } else {
              _tmpTerminalTransactionId = _cursor.getString(_cursorIndexOfTerminalTransactionId);
            }
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            _item = new ScheduledPaymentSchedulerJobEntity(_tmpSchemaVersion,_tmpTemplateId,_tmpJobId,_tmpWalletRootId,_tmpNetwork,_tmpVariant,_tmpArtifactProfile,_tmpContractTransactionId,_tmpContractOutputIndex,_tmpCovenantId,_tmpContractValue,_tmpExecuteAfter,_tmpExecutorPublicKeyHex,_tmpExecutorBounty,_tmpStatus,_tmpRevision,_tmpAttemptCount,_tmpNextCheckAtMillis,_tmpLastObservedChainTime,_tmpLeaseId,_tmpLeaseExpiresAtMillis,_tmpExpectedExecuteTransactionId,_tmpConfirmedBlockHash,_tmpTerminalTransactionId,_tmpUpdatedAtMillis);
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

  // Completes with true when a different job in the same wallet root already uses the same
  // contract outpoint (contractTransactionId plus contractOutputIndex) or the same covenantId. The
  // jobId != ? condition excludes the job being checked, so re-checking a job that is already
  // stored does not collide with itself. Jobs of other wallet roots never count.
  @Override
  protected Object hasProgrammableBackupBindingCollision(final String walletRootId, final String jobId,
      final String contractTransactionId, final long contractOutputIndex, final String covenantId,
      final Continuation<? super Boolean> $completion) {
    // Worked cases for a candidate job j1 with outpoint (T, 0) and covenant C: another job j2 in
    // the root at (T, 0) gives true. A job j2 at (T, 1) with covenant D gives false, because both
    // outpoint fields must match. A job j2 anywhere with covenant C gives true, because the OR
    // lets either condition match alone.
    final String _sql = "\n"
            + "        SELECT EXISTS(\n"
            + "            SELECT 1 FROM wallet_scheduled_payment_jobs\n"
            + "            WHERE walletRootId = ?\n"
            + "              AND jobId != ?\n"
            + "              AND (\n"
            + "                  (contractTransactionId = ? AND\n"
            + "                   contractOutputIndex = ?) OR\n"
            + "                  covenantId = ?\n"
            + "              )\n"
            + "            LIMIT 1\n"
            + "        )\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    // jobId fills the inequality that excludes the candidate's own row from the collision check.
    _statement.bindString(_argIndex, jobId);
    _argIndex = 3;
    _statement.bindString(_argIndex, contractTransactionId);
    _argIndex = 4;
    // contractOutputIndex is bound as a long alongside contractTransactionId, and both must equal
    // the stored pair for the outpoint branch of the OR to match.
    _statement.bindLong(_argIndex, contractOutputIndex);
    _argIndex = 5;
    _statement.bindString(_argIndex, covenantId);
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

  // Lists jobs of one root that are due for a check at atMillis and are in one of the four
  // non-leased working states. Results are ordered so the most overdue job comes first, and the
  // list is capped at maximumRows.
  @Override
  public Object dueActiveJobs(final String walletRootId, final long atMillis, final int maximumRows,
      final Continuation<? super List<ScheduledPaymentSchedulerJobEntity>> $completion) {
    // A job is due when nextCheckAtMillis <= atMillis, inclusive. Ties break on executeAfter, then
    // jobId. Example with atMillis 1000: A(next 900, executeAfter 50), B(next 900, executeAfter
    // 40), C(next 1000) and D(next 1001) return B, A, C; D is excluded. With maximumRows 2 only B
    // and A come back.
    final String _sql = "\n"
            + "        SELECT * FROM wallet_scheduled_payment_jobs\n"
            + "        WHERE walletRootId = ?\n"
            + "          AND status IN ('armed', 'ready', 'submission_unknown', 'submitted')\n"
            + "          AND nextCheckAtMillis <= ?\n"
            + "        ORDER BY nextCheckAtMillis ASC, executeAfter ASC, jobId ASC\n"
            + "        LIMIT ?\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    // atMillis is compared against nextCheckAtMillis, so it must use the same clock and unit that
    // the writers store there.
    _statement.bindLong(_argIndex, atMillis);
    _argIndex = 3;
    // The limit is applied after ordering, so a small maximumRows always keeps the earliest-due
    // jobs and leaves later ones for a following call.
    _statement.bindLong(_argIndex, maximumRows);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ScheduledPaymentSchedulerJobEntity>>() {
      @Override
      @NonNull
      public List<ScheduledPaymentSchedulerJobEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfSchemaVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "schemaVersion");
          final int _cursorIndexOfTemplateId = CursorUtil.getColumnIndexOrThrow(_cursor, "templateId");
          final int _cursorIndexOfJobId = CursorUtil.getColumnIndexOrThrow(_cursor, "jobId");
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfNetwork = CursorUtil.getColumnIndexOrThrow(_cursor, "network");
          final int _cursorIndexOfVariant = CursorUtil.getColumnIndexOrThrow(_cursor, "variant");
          final int _cursorIndexOfArtifactProfile = CursorUtil.getColumnIndexOrThrow(_cursor, "artifactProfile");
          final int _cursorIndexOfContractTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "contractTransactionId");
          final int _cursorIndexOfContractOutputIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "contractOutputIndex");
          final int _cursorIndexOfCovenantId = CursorUtil.getColumnIndexOrThrow(_cursor, "covenantId");
          final int _cursorIndexOfContractValue = CursorUtil.getColumnIndexOrThrow(_cursor, "contractValue");
          final int _cursorIndexOfExecuteAfter = CursorUtil.getColumnIndexOrThrow(_cursor, "executeAfter");
          final int _cursorIndexOfExecutorPublicKeyHex = CursorUtil.getColumnIndexOrThrow(_cursor, "executorPublicKeyHex");
          final int _cursorIndexOfExecutorBounty = CursorUtil.getColumnIndexOrThrow(_cursor, "executorBounty");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
          final int _cursorIndexOfAttemptCount = CursorUtil.getColumnIndexOrThrow(_cursor, "attemptCount");
          final int _cursorIndexOfNextCheckAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "nextCheckAtMillis");
          final int _cursorIndexOfLastObservedChainTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastObservedChainTime");
          final int _cursorIndexOfLeaseId = CursorUtil.getColumnIndexOrThrow(_cursor, "leaseId");
          final int _cursorIndexOfLeaseExpiresAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "leaseExpiresAtMillis");
          final int _cursorIndexOfExpectedExecuteTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedExecuteTransactionId");
          final int _cursorIndexOfConfirmedBlockHash = CursorUtil.getColumnIndexOrThrow(_cursor, "confirmedBlockHash");
          final int _cursorIndexOfTerminalTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "terminalTransactionId");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          // Mapping matches the single-job reader above: nullable columns go through isNull, and
          // every other column is read directly.
          final List<ScheduledPaymentSchedulerJobEntity> _result = new ArrayList<ScheduledPaymentSchedulerJobEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ScheduledPaymentSchedulerJobEntity _item;
            final int _tmpSchemaVersion;
            _tmpSchemaVersion = _cursor.getInt(_cursorIndexOfSchemaVersion);
            final String _tmpTemplateId;
            _tmpTemplateId = _cursor.getString(_cursorIndexOfTemplateId);
            final String _tmpJobId;
            _tmpJobId = _cursor.getString(_cursorIndexOfJobId);
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpNetwork;
            _tmpNetwork = _cursor.getString(_cursorIndexOfNetwork);
            final String _tmpVariant;
            _tmpVariant = _cursor.getString(_cursorIndexOfVariant);
            final String _tmpArtifactProfile;
            _tmpArtifactProfile = _cursor.getString(_cursorIndexOfArtifactProfile);
            final String _tmpContractTransactionId;
            _tmpContractTransactionId = _cursor.getString(_cursorIndexOfContractTransactionId);
            final long _tmpContractOutputIndex;
            _tmpContractOutputIndex = _cursor.getLong(_cursorIndexOfContractOutputIndex);
            final String _tmpCovenantId;
            _tmpCovenantId = _cursor.getString(_cursorIndexOfCovenantId);
            final long _tmpContractValue;
            _tmpContractValue = _cursor.getLong(_cursorIndexOfContractValue);
            final long _tmpExecuteAfter;
            _tmpExecuteAfter = _cursor.getLong(_cursorIndexOfExecuteAfter);
            final String _tmpExecutorPublicKeyHex;
            _tmpExecutorPublicKeyHex = _cursor.getString(_cursorIndexOfExecutorPublicKeyHex);
            final long _tmpExecutorBounty;
            _tmpExecutorBounty = _cursor.getLong(_cursorIndexOfExecutorBounty);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final long _tmpRevision;
            _tmpRevision = _cursor.getLong(_cursorIndexOfRevision);
            final long _tmpAttemptCount;
            _tmpAttemptCount = _cursor.getLong(_cursorIndexOfAttemptCount);
            final long _tmpNextCheckAtMillis;
            _tmpNextCheckAtMillis = _cursor.getLong(_cursorIndexOfNextCheckAtMillis);
            final Long _tmpLastObservedChainTime;
            if (_cursor.isNull(_cursorIndexOfLastObservedChainTime)) {
              _tmpLastObservedChainTime = null;
            } else {
              _tmpLastObservedChainTime = _cursor.getLong(_cursorIndexOfLastObservedChainTime);
            }
            final String _tmpLeaseId;
            if (_cursor.isNull(_cursorIndexOfLeaseId)) {
              _tmpLeaseId = null;
            } else {
              _tmpLeaseId = _cursor.getString(_cursorIndexOfLeaseId);
            }
            final Long _tmpLeaseExpiresAtMillis;
            if (_cursor.isNull(_cursorIndexOfLeaseExpiresAtMillis)) {
              _tmpLeaseExpiresAtMillis = null;
            } else {
              _tmpLeaseExpiresAtMillis = _cursor.getLong(_cursorIndexOfLeaseExpiresAtMillis);
            }
            final String _tmpExpectedExecuteTransactionId;
            if (_cursor.isNull(_cursorIndexOfExpectedExecuteTransactionId)) {
              _tmpExpectedExecuteTransactionId = null;
            } else {
              _tmpExpectedExecuteTransactionId = _cursor.getString(_cursorIndexOfExpectedExecuteTransactionId);
            }
            final String _tmpConfirmedBlockHash;
            if (_cursor.isNull(_cursorIndexOfConfirmedBlockHash)) {
              _tmpConfirmedBlockHash = null;
            } else {
              _tmpConfirmedBlockHash = _cursor.getString(_cursorIndexOfConfirmedBlockHash);
            }
            final String _tmpTerminalTransactionId;
            if (_cursor.isNull(_cursorIndexOfTerminalTransactionId)) {
              _tmpTerminalTransactionId = null;
            } else {
              _tmpTerminalTransactionId = _cursor.getString(_cursorIndexOfTerminalTransactionId);
            }
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            _item = new ScheduledPaymentSchedulerJobEntity(_tmpSchemaVersion,_tmpTemplateId,_tmpJobId,_tmpWalletRootId,_tmpNetwork,_tmpVariant,_tmpArtifactProfile,_tmpContractTransactionId,_tmpContractOutputIndex,_tmpCovenantId,_tmpContractValue,_tmpExecuteAfter,_tmpExecutorPublicKeyHex,_tmpExecutorBounty,_tmpStatus,_tmpRevision,_tmpAttemptCount,_tmpNextCheckAtMillis,_tmpLastObservedChainTime,_tmpLeaseId,_tmpLeaseExpiresAtMillis,_tmpExpectedExecuteTransactionId,_tmpConfirmedBlockHash,_tmpTerminalTransactionId,_tmpUpdatedAtMillis);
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

  // Narrower variant of dueActiveJobs that returns only jobs in status 'ready' whose
  // nextCheckAtMillis has been reached. It uses the same inclusive comparison, the same
  // nextCheckAtMillis, executeAfter, jobId ordering and the same maximumRows cap.
  @Override
  public Object dueReadyJobs(final String walletRootId, final long atMillis, final int maximumRows,
      final Continuation<? super List<ScheduledPaymentSchedulerJobEntity>> $completion) {
    // The status literal is fixed in the SQL, so a row in any other state, including the other
    // three active states, is never returned even when it is due.
    final String _sql = "\n"
            + "        SELECT * FROM wallet_scheduled_payment_jobs\n"
            + "        WHERE walletRootId = ?\n"
            + "          AND status = 'ready'\n"
            + "          AND nextCheckAtMillis <= ?\n"
            + "        ORDER BY nextCheckAtMillis ASC, executeAfter ASC, jobId ASC\n"
            + "        LIMIT ?\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, atMillis);
    _argIndex = 3;
    _statement.bindLong(_argIndex, maximumRows);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ScheduledPaymentSchedulerJobEntity>>() {
      @Override
      @NonNull
      public List<ScheduledPaymentSchedulerJobEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfSchemaVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "schemaVersion");
          final int _cursorIndexOfTemplateId = CursorUtil.getColumnIndexOrThrow(_cursor, "templateId");
          final int _cursorIndexOfJobId = CursorUtil.getColumnIndexOrThrow(_cursor, "jobId");
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfNetwork = CursorUtil.getColumnIndexOrThrow(_cursor, "network");
          final int _cursorIndexOfVariant = CursorUtil.getColumnIndexOrThrow(_cursor, "variant");
          final int _cursorIndexOfArtifactProfile = CursorUtil.getColumnIndexOrThrow(_cursor, "artifactProfile");
          final int _cursorIndexOfContractTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "contractTransactionId");
          final int _cursorIndexOfContractOutputIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "contractOutputIndex");
          final int _cursorIndexOfCovenantId = CursorUtil.getColumnIndexOrThrow(_cursor, "covenantId");
          final int _cursorIndexOfContractValue = CursorUtil.getColumnIndexOrThrow(_cursor, "contractValue");
          final int _cursorIndexOfExecuteAfter = CursorUtil.getColumnIndexOrThrow(_cursor, "executeAfter");
          final int _cursorIndexOfExecutorPublicKeyHex = CursorUtil.getColumnIndexOrThrow(_cursor, "executorPublicKeyHex");
          final int _cursorIndexOfExecutorBounty = CursorUtil.getColumnIndexOrThrow(_cursor, "executorBounty");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
          final int _cursorIndexOfAttemptCount = CursorUtil.getColumnIndexOrThrow(_cursor, "attemptCount");
          final int _cursorIndexOfNextCheckAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "nextCheckAtMillis");
          final int _cursorIndexOfLastObservedChainTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastObservedChainTime");
          final int _cursorIndexOfLeaseId = CursorUtil.getColumnIndexOrThrow(_cursor, "leaseId");
          final int _cursorIndexOfLeaseExpiresAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "leaseExpiresAtMillis");
          final int _cursorIndexOfExpectedExecuteTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedExecuteTransactionId");
          final int _cursorIndexOfConfirmedBlockHash = CursorUtil.getColumnIndexOrThrow(_cursor, "confirmedBlockHash");
          final int _cursorIndexOfTerminalTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "terminalTransactionId");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final List<ScheduledPaymentSchedulerJobEntity> _result = new ArrayList<ScheduledPaymentSchedulerJobEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ScheduledPaymentSchedulerJobEntity _item;
            final int _tmpSchemaVersion;
            _tmpSchemaVersion = _cursor.getInt(_cursorIndexOfSchemaVersion);
            final String _tmpTemplateId;
            _tmpTemplateId = _cursor.getString(_cursorIndexOfTemplateId);
            final String _tmpJobId;
            _tmpJobId = _cursor.getString(_cursorIndexOfJobId);
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpNetwork;
            _tmpNetwork = _cursor.getString(_cursorIndexOfNetwork);
            final String _tmpVariant;
            _tmpVariant = _cursor.getString(_cursorIndexOfVariant);
            final String _tmpArtifactProfile;
            _tmpArtifactProfile = _cursor.getString(_cursorIndexOfArtifactProfile);
            final String _tmpContractTransactionId;
            _tmpContractTransactionId = _cursor.getString(_cursorIndexOfContractTransactionId);
            final long _tmpContractOutputIndex;
            _tmpContractOutputIndex = _cursor.getLong(_cursorIndexOfContractOutputIndex);
            final String _tmpCovenantId;
            _tmpCovenantId = _cursor.getString(_cursorIndexOfCovenantId);
            final long _tmpContractValue;
            _tmpContractValue = _cursor.getLong(_cursorIndexOfContractValue);
            final long _tmpExecuteAfter;
            _tmpExecuteAfter = _cursor.getLong(_cursorIndexOfExecuteAfter);
            final String _tmpExecutorPublicKeyHex;
            _tmpExecutorPublicKeyHex = _cursor.getString(_cursorIndexOfExecutorPublicKeyHex);
            final long _tmpExecutorBounty;
            _tmpExecutorBounty = _cursor.getLong(_cursorIndexOfExecutorBounty);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final long _tmpRevision;
            _tmpRevision = _cursor.getLong(_cursorIndexOfRevision);
            final long _tmpAttemptCount;
            _tmpAttemptCount = _cursor.getLong(_cursorIndexOfAttemptCount);
            final long _tmpNextCheckAtMillis;
            _tmpNextCheckAtMillis = _cursor.getLong(_cursorIndexOfNextCheckAtMillis);
            final Long _tmpLastObservedChainTime;
            if (_cursor.isNull(_cursorIndexOfLastObservedChainTime)) {
              _tmpLastObservedChainTime = null;
            } else {
              _tmpLastObservedChainTime = _cursor.getLong(_cursorIndexOfLastObservedChainTime);
            }
            final String _tmpLeaseId;
            if (_cursor.isNull(_cursorIndexOfLeaseId)) {
              _tmpLeaseId = null;
            } else {
              _tmpLeaseId = _cursor.getString(_cursorIndexOfLeaseId);
            }
            final Long _tmpLeaseExpiresAtMillis;
            if (_cursor.isNull(_cursorIndexOfLeaseExpiresAtMillis)) {
              _tmpLeaseExpiresAtMillis = null;
            } else {
              _tmpLeaseExpiresAtMillis = _cursor.getLong(_cursorIndexOfLeaseExpiresAtMillis);
            }
            final String _tmpExpectedExecuteTransactionId;
            if (_cursor.isNull(_cursorIndexOfExpectedExecuteTransactionId)) {
              _tmpExpectedExecuteTransactionId = null;
            } else {
              _tmpExpectedExecuteTransactionId = _cursor.getString(_cursorIndexOfExpectedExecuteTransactionId);
            }
            final String _tmpConfirmedBlockHash;
            if (_cursor.isNull(_cursorIndexOfConfirmedBlockHash)) {
              _tmpConfirmedBlockHash = null;
            } else {
              _tmpConfirmedBlockHash = _cursor.getString(_cursorIndexOfConfirmedBlockHash);
            }
            final String _tmpTerminalTransactionId;
            if (_cursor.isNull(_cursorIndexOfTerminalTransactionId)) {
              _tmpTerminalTransactionId = null;
            } else {
              _tmpTerminalTransactionId = _cursor.getString(_cursorIndexOfTerminalTransactionId);
            }
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            _item = new ScheduledPaymentSchedulerJobEntity(_tmpSchemaVersion,_tmpTemplateId,_tmpJobId,_tmpWalletRootId,_tmpNetwork,_tmpVariant,_tmpArtifactProfile,_tmpContractTransactionId,_tmpContractOutputIndex,_tmpCovenantId,_tmpContractValue,_tmpExecuteAfter,_tmpExecutorPublicKeyHex,_tmpExecutorBounty,_tmpStatus,_tmpRevision,_tmpAttemptCount,_tmpNextCheckAtMillis,_tmpLastObservedChainTime,_tmpLeaseId,_tmpLeaseExpiresAtMillis,_tmpExpectedExecuteTransactionId,_tmpConfirmedBlockHash,_tmpTerminalTransactionId,_tmpUpdatedAtMillis);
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

  // Lists jobs of one root in status 'claimed' or 'prepared' whose lease expiry is at or before
  // atMillis. The oldest expiry comes first, with ties broken by jobId, and the list is capped at
  // maximumRows.
  @Override
  public Object expiredLeaseJobs(final String walletRootId, final long atMillis, final int maximumRows,
      final Continuation<? super List<ScheduledPaymentSchedulerJobEntity>> $completion) {
    // leaseExpiresAtMillis is nullable. In SQL, NULL <= ? is never true, so a claimed or prepared
    // row with no lease expiry is never returned here. Example with atMillis 5000: expiries 4000
    // and 5000 match, while 5001 and NULL do not.
    final String _sql = "\n"
            + "        SELECT * FROM wallet_scheduled_payment_jobs\n"
            + "        WHERE walletRootId = ?\n"
            + "          AND status IN ('claimed', 'prepared')\n"
            + "          AND leaseExpiresAtMillis <= ?\n"
            + "        ORDER BY leaseExpiresAtMillis ASC, jobId ASC\n"
            + "        LIMIT ?\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    // atMillis is compared with leaseExpiresAtMillis, so it has to share that column's millisecond
    // clock.
    _statement.bindLong(_argIndex, atMillis);
    _argIndex = 3;
    _statement.bindLong(_argIndex, maximumRows);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ScheduledPaymentSchedulerJobEntity>>() {
      @Override
      @NonNull
      public List<ScheduledPaymentSchedulerJobEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfSchemaVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "schemaVersion");
          final int _cursorIndexOfTemplateId = CursorUtil.getColumnIndexOrThrow(_cursor, "templateId");
          final int _cursorIndexOfJobId = CursorUtil.getColumnIndexOrThrow(_cursor, "jobId");
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfNetwork = CursorUtil.getColumnIndexOrThrow(_cursor, "network");
          final int _cursorIndexOfVariant = CursorUtil.getColumnIndexOrThrow(_cursor, "variant");
          final int _cursorIndexOfArtifactProfile = CursorUtil.getColumnIndexOrThrow(_cursor, "artifactProfile");
          final int _cursorIndexOfContractTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "contractTransactionId");
          final int _cursorIndexOfContractOutputIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "contractOutputIndex");
          final int _cursorIndexOfCovenantId = CursorUtil.getColumnIndexOrThrow(_cursor, "covenantId");
          final int _cursorIndexOfContractValue = CursorUtil.getColumnIndexOrThrow(_cursor, "contractValue");
          final int _cursorIndexOfExecuteAfter = CursorUtil.getColumnIndexOrThrow(_cursor, "executeAfter");
          final int _cursorIndexOfExecutorPublicKeyHex = CursorUtil.getColumnIndexOrThrow(_cursor, "executorPublicKeyHex");
          final int _cursorIndexOfExecutorBounty = CursorUtil.getColumnIndexOrThrow(_cursor, "executorBounty");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
          final int _cursorIndexOfAttemptCount = CursorUtil.getColumnIndexOrThrow(_cursor, "attemptCount");
          final int _cursorIndexOfNextCheckAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "nextCheckAtMillis");
          final int _cursorIndexOfLastObservedChainTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastObservedChainTime");
          final int _cursorIndexOfLeaseId = CursorUtil.getColumnIndexOrThrow(_cursor, "leaseId");
          final int _cursorIndexOfLeaseExpiresAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "leaseExpiresAtMillis");
          final int _cursorIndexOfExpectedExecuteTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedExecuteTransactionId");
          final int _cursorIndexOfConfirmedBlockHash = CursorUtil.getColumnIndexOrThrow(_cursor, "confirmedBlockHash");
          final int _cursorIndexOfTerminalTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "terminalTransactionId");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          // Same presized list and row loop as the other multi-row readers; no matching rows gives
          // an empty list.
          final List<ScheduledPaymentSchedulerJobEntity> _result = new ArrayList<ScheduledPaymentSchedulerJobEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ScheduledPaymentSchedulerJobEntity _item;
            final int _tmpSchemaVersion;
            _tmpSchemaVersion = _cursor.getInt(_cursorIndexOfSchemaVersion);
            final String _tmpTemplateId;
            _tmpTemplateId = _cursor.getString(_cursorIndexOfTemplateId);
            final String _tmpJobId;
            _tmpJobId = _cursor.getString(_cursorIndexOfJobId);
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpNetwork;
            _tmpNetwork = _cursor.getString(_cursorIndexOfNetwork);
            final String _tmpVariant;
            _tmpVariant = _cursor.getString(_cursorIndexOfVariant);
            final String _tmpArtifactProfile;
            _tmpArtifactProfile = _cursor.getString(_cursorIndexOfArtifactProfile);
            final String _tmpContractTransactionId;
            _tmpContractTransactionId = _cursor.getString(_cursorIndexOfContractTransactionId);
            final long _tmpContractOutputIndex;
            _tmpContractOutputIndex = _cursor.getLong(_cursorIndexOfContractOutputIndex);
            final String _tmpCovenantId;
            _tmpCovenantId = _cursor.getString(_cursorIndexOfCovenantId);
            final long _tmpContractValue;
            _tmpContractValue = _cursor.getLong(_cursorIndexOfContractValue);
            final long _tmpExecuteAfter;
            _tmpExecuteAfter = _cursor.getLong(_cursorIndexOfExecuteAfter);
            final String _tmpExecutorPublicKeyHex;
            _tmpExecutorPublicKeyHex = _cursor.getString(_cursorIndexOfExecutorPublicKeyHex);
            final long _tmpExecutorBounty;
            _tmpExecutorBounty = _cursor.getLong(_cursorIndexOfExecutorBounty);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final long _tmpRevision;
            _tmpRevision = _cursor.getLong(_cursorIndexOfRevision);
            final long _tmpAttemptCount;
            _tmpAttemptCount = _cursor.getLong(_cursorIndexOfAttemptCount);
            final long _tmpNextCheckAtMillis;
            _tmpNextCheckAtMillis = _cursor.getLong(_cursorIndexOfNextCheckAtMillis);
            final Long _tmpLastObservedChainTime;
            if (_cursor.isNull(_cursorIndexOfLastObservedChainTime)) {
              _tmpLastObservedChainTime = null;
            } else {
              _tmpLastObservedChainTime = _cursor.getLong(_cursorIndexOfLastObservedChainTime);
            }
            final String _tmpLeaseId;
            if (_cursor.isNull(_cursorIndexOfLeaseId)) {
              _tmpLeaseId = null;
            } else {
              _tmpLeaseId = _cursor.getString(_cursorIndexOfLeaseId);
            }
            final Long _tmpLeaseExpiresAtMillis;
            if (_cursor.isNull(_cursorIndexOfLeaseExpiresAtMillis)) {
              _tmpLeaseExpiresAtMillis = null;
            } else {
              _tmpLeaseExpiresAtMillis = _cursor.getLong(_cursorIndexOfLeaseExpiresAtMillis);
            }
            final String _tmpExpectedExecuteTransactionId;
            if (_cursor.isNull(_cursorIndexOfExpectedExecuteTransactionId)) {
              _tmpExpectedExecuteTransactionId = null;
            } else {
              _tmpExpectedExecuteTransactionId = _cursor.getString(_cursorIndexOfExpectedExecuteTransactionId);
            }
            final String _tmpConfirmedBlockHash;
            if (_cursor.isNull(_cursorIndexOfConfirmedBlockHash)) {
              _tmpConfirmedBlockHash = null;
            } else {
              _tmpConfirmedBlockHash = _cursor.getString(_cursorIndexOfConfirmedBlockHash);
            }
            final String _tmpTerminalTransactionId;
            if (_cursor.isNull(_cursorIndexOfTerminalTransactionId)) {
              _tmpTerminalTransactionId = null;
            } else {
              _tmpTerminalTransactionId = _cursor.getString(_cursorIndexOfTerminalTransactionId);
            }
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            _item = new ScheduledPaymentSchedulerJobEntity(_tmpSchemaVersion,_tmpTemplateId,_tmpJobId,_tmpWalletRootId,_tmpNetwork,_tmpVariant,_tmpArtifactProfile,_tmpContractTransactionId,_tmpContractOutputIndex,_tmpCovenantId,_tmpContractValue,_tmpExecuteAfter,_tmpExecutorPublicKeyHex,_tmpExecutorBounty,_tmpStatus,_tmpRevision,_tmpAttemptCount,_tmpNextCheckAtMillis,_tmpLastObservedChainTime,_tmpLeaseId,_tmpLeaseExpiresAtMillis,_tmpExpectedExecuteTransactionId,_tmpConfirmedBlockHash,_tmpTerminalTransactionId,_tmpUpdatedAtMillis);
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

  // Reads up to maximumRows audit entries of one job, newest revision first. Paired with
  // pruneAudit, the newest maximumRows revisions are exactly the ones that pruning keeps.
  @Override
  public Object auditRecords(final String walletRootId, final String jobId, final int maximumRows,
      final Continuation<? super List<ScheduledPaymentSchedulerAuditEntity>> $completion) {
    // ORDER BY revision DESC before LIMIT means a limit of N returns the N highest revisions;
    // entries sharing a revision come back in no defined order relative to each other.
    final String _sql = "\n"
            + "        SELECT * FROM wallet_scheduled_payment_audit\n"
            + "        WHERE walletRootId = ? AND jobId = ?\n"
            + "        ORDER BY revision DESC\n"
            + "        LIMIT ?\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindString(_argIndex, jobId);
    _argIndex = 3;
    _statement.bindLong(_argIndex, maximumRows);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ScheduledPaymentSchedulerAuditEntity>>() {
      @Override
      @NonNull
      public List<ScheduledPaymentSchedulerAuditEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfJobId = CursorUtil.getColumnIndexOrThrow(_cursor, "jobId");
          final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
          final int _cursorIndexOfFromStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "fromStatus");
          final int _cursorIndexOfToStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "toStatus");
          final int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(_cursor, "eventType");
          final int _cursorIndexOfOccurredAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "occurredAtMillis");
          // Only seven audit columns are resolved, matching the seven-argument
          // ScheduledPaymentSchedulerAuditEntity constructor below.
          final List<ScheduledPaymentSchedulerAuditEntity> _result = new ArrayList<ScheduledPaymentSchedulerAuditEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ScheduledPaymentSchedulerAuditEntity _item;
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpJobId;
            _tmpJobId = _cursor.getString(_cursorIndexOfJobId);
            final long _tmpRevision;
            _tmpRevision = _cursor.getLong(_cursorIndexOfRevision);
            final String _tmpFromStatus;
            // fromStatus is the one nullable audit column, so it is checked with isNull and mapped
            // to a Java null rather than read as a string.
            if (_cursor.isNull(_cursorIndexOfFromStatus)) {
              _tmpFromStatus = null;
            } else {
              _tmpFromStatus = _cursor.getString(_cursorIndexOfFromStatus);
            }
            final String _tmpToStatus;
            _tmpToStatus = _cursor.getString(_cursorIndexOfToStatus);
            final String _tmpEventType;
            _tmpEventType = _cursor.getString(_cursorIndexOfEventType);
            final long _tmpOccurredAtMillis;
            _tmpOccurredAtMillis = _cursor.getLong(_cursorIndexOfOccurredAtMillis);
            // Constructor arguments follow the audit insert's column order: walletRootId, jobId,
            // revision, fromStatus, toStatus, eventType, occurredAtMillis.
            _item = new ScheduledPaymentSchedulerAuditEntity(_tmpWalletRootId,_tmpJobId,_tmpRevision,_tmpFromStatus,_tmpToStatus,_tmpEventType,_tmpOccurredAtMillis);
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

  // No type converters are needed, because every column in both tables is bound and read as a
  // plain integer or string; the list is empty and immutable.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
