/*
 * Stores and reads the wallet's inactivity lifecycle data in SQLite through Room, over six tables:
 * per-vault states, their beneficiaries, revisioned checkpoints with their own beneficiary
 * snapshots, an event log and operation intents. The constructor prepares insert adapters, update
 * adapters and delete statements once, and every write method reuses them inside its own
 * transaction on Room's transaction path. Read methods bind their arguments into pooled queries,
 * walk the cursor and rebuild entities; state and checkpoint rows share one column layout and are
 * both rebuilt through InactivityStateColumns. Every read and every delete is scoped by
 * walletRootId, and most also by vaultId. Callers bound batch sizes with maximumRows and trim
 * history with the prune and delete methods.
 */
package com.alnemex.android.wallet.inactivity;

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

/**
 * Concrete implementation of the abstract InactivityLifecycleDao. Each override is the Java shape
 * of a Kotlin suspend function: it returns Object and delivers its real result, or its exception,
 * through the trailing Continuation. One instance holds every prepared adapter and statement for
 * the RoomDatabase it was built with, and those objects are reused across calls. One instance per
 * database therefore serves all callers.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class InactivityLifecycleDao_Impl extends InactivityLifecycleDao {
  // The database that every adapter, shared statement and query in this class runs against. Every
  // write method also brackets its work with this object's beginTransaction,
  // setTransactionSuccessful and endTransaction.
  private final RoomDatabase __db;

  // Inserts full state rows with INSERT OR IGNORE. A row that would violate a constraint, such as
  // an existing key, is skipped instead of raising an error. insertState passes on the outcome as
  // the returned row id, which is -1 when the row was skipped.
  private final EntityInsertionAdapter<InactivityStateEntity> __insertionAdapterOfInactivityStateEntity;

  // Inserts live beneficiary rows with INSERT OR ABORT. A clashing row throws a constraint
  // exception. Because insertBeneficiaries runs the whole list in one transaction, that exception
  // rolls back the rows already written by the same call as well.
  private final EntityInsertionAdapter<InactivityBeneficiaryEntity> __insertionAdapterOfInactivityBeneficiaryEntity;

  // Inserts checkpoint rows, which carry the same 36 columns as a state row. OR ABORT turns a
  // second checkpoint with a clashing key into an exception instead of a silent skip, unlike the
  // state insert.
  private final EntityInsertionAdapter<InactivityCheckpointEntity> __insertionAdapterOfInactivityCheckpointEntity;

  // Inserts the beneficiary snapshot rows attached to a checkpoint revision. Any constraint clash
  // aborts the statement and the surrounding transaction.
  private final EntityInsertionAdapter<InactivityCheckpointBeneficiaryEntity> __insertionAdapterOfInactivityCheckpointBeneficiaryEntity;

  // Appends rows to the event log. Under OR ABORT, a row that clashes with the table's key or a
  // unique constraint raises an exception that reaches the caller of insertEvent.
  private final EntityInsertionAdapter<InactivityEventEntity> __insertionAdapterOfInactivityEventEntity;

  // Inserts intent rows with INSERT OR IGNORE. An intent that clashes with an existing one is
  // dropped without error, the stored row stays as it was, and insertIntent returns -1 instead of
  // a row id.
  private final EntityInsertionAdapter<InactivityIntentEntity> __insertionAdapterOfInactivityIntentEntity;

  // Rewrites every column of an existing state row, locating the row by walletRootId and vaultId.
  // It backs updateState, which reports how many rows changed.
  private final EntityDeletionOrUpdateAdapter<InactivityStateEntity> __updateAdapterOfInactivityStateEntity;

  // Rewrites an intent row in place, locating it by the three values walletRootId, vaultId and
  // intentId. It backs updateIntent.
  private final EntityDeletionOrUpdateAdapter<InactivityIntentEntity> __updateAdapterOfInactivityIntentEntity;

  // Compiled delete statement that removes all beneficiary rows of one vault.
  // SharedSQLiteStatement hands the compiled statement out through acquire and takes it back
  // through release, so repeated calls skip recompiling the SQL.
  private final SharedSQLiteStatement __preparedStmtOfDeleteBeneficiaries;

  // Compiled delete statement that keeps only the newest checkpoint revisions of one vault and
  // removes the rest. The worked example is at pruneCheckpoints.
  private final SharedSQLiteStatement __preparedStmtOfPruneCheckpoints;

  // Compiled delete statement that trims one vault's event log down to a given number of most
  // recent rows.
  private final SharedSQLiteStatement __preparedStmtOfPruneEvents;

  // Compiled delete statement that removes up to a given number of the oldest intents whose status
  // is not 'pending', within one vault.
  private final SharedSQLiteStatement __preparedStmtOfDeleteOldestResolvedIntents;

  // Compiled delete statement that removes every state row under one wallet root, across all of
  // that root's vaults.
  private final SharedSQLiteStatement __preparedStmtOfClear;

  // Builds every adapter and shared statement up front from the same database. The SQL text of
  // each is supplied through a createQuery callback, which Room calls when the statement is first
  // needed rather than here. Constructing the DAO therefore performs no database work.
  public InactivityLifecycleDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // Adapter for insertState. The column list in createQuery and the bind indexes in bind must
    // stay in step: index 1 is stateHash, 2 is recordHash, 3 to 36 follow InactivityStateColumns,
    // and 36 is updatedAtMillis. Adding a column means extending the column list, the placeholder
    // list and the bind numbering together.
    this.__insertionAdapterOfInactivityStateEntity = new EntityInsertionAdapter<InactivityStateEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Thirty-six named columns against thirty-six placeholders. OR IGNORE turns a conflicting
        // insert into a no-op, and the platform's executeInsert then reports -1 because no row was
        // written.
        return "INSERT OR IGNORE INTO `wallet_inactivity_lifecycle_states` (`stateHash`,`recordHash`,`schemaVersion`,`vaultId`,`walletRootId`,`templateId`,`network`,`artifactProfile`,`status`,`contractTransactionId`,`contractOutputIndex`,`contractBlockHash`,`contractBlockDaaScore`,`covenantId`,`contractValue`,`contractScriptHash`,`ownerPublicKeyHex`,`inactivityDelayDaa`,`heartbeatCounter`,`minerFee`,`maxExecutorBounty`,`readyDaaScore`,`lastObservedDaaScore`,`revision`,`nextCheckAtMillis`,`previousStateHash`,`lastTransitionTransactionId`,`lastTransitionBlockHash`,`lastTransitionOperation`,`lastTransitionDaaScore`,`terminalTransactionId`,`terminalBlockHash`,`terminalExecutorBounty`,`lastEventId`,`lastEventHash`,`updatedAtMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Copies one entity into the compiled insert. bindString cannot take a null, and a null Long
      // cannot be unboxed for bindLong. Each optional field therefore has an explicit bindNull
      // branch, while required fields are bound directly.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final InactivityStateEntity entity) {
        // The two hash columns are read from the entity itself. Every other value comes from its
        // InactivityStateColumns object.
        statement.bindString(1, entity.getStateHash());
        statement.bindString(2, entity.getRecordHash());
        // The columns object is fetched once and used for every index from 3 to 36.
        final InactivityStateColumns _tmpColumns = entity.getColumns();
        // schemaVersion is an int widened to long for binding. The read methods bring it back with
        // getInt, and it is the only int in the state layout.
        statement.bindLong(3, _tmpColumns.getSchemaVersion());
        statement.bindString(4, _tmpColumns.getVaultId());
        statement.bindString(5, _tmpColumns.getWalletRootId());
        statement.bindString(6, _tmpColumns.getTemplateId());
        statement.bindString(7, _tmpColumns.getNetwork());
        statement.bindString(8, _tmpColumns.getArtifactProfile());
        statement.bindString(9, _tmpColumns.getStatus());
        statement.bindString(10, _tmpColumns.getContractTransactionId());
        // The output index is stored as a 64-bit integer. stateByOutpoint later matches it with
        // bindLong, so the stored value and the lookup argument compare as the same numeric type.
        statement.bindLong(11, _tmpColumns.getContractOutputIndex());
        statement.bindString(12, _tmpColumns.getContractBlockHash());
        statement.bindLong(13, _tmpColumns.getContractBlockDaaScore());
        statement.bindString(14, _tmpColumns.getCovenantId());
        statement.bindLong(15, _tmpColumns.getContractValue());
        statement.bindString(16, _tmpColumns.getContractScriptHash());
        statement.bindString(17, _tmpColumns.getOwnerPublicKeyHex());
        statement.bindLong(18, _tmpColumns.getInactivityDelayDaa());
        statement.bindLong(19, _tmpColumns.getHeartbeatCounter());
        statement.bindLong(20, _tmpColumns.getMinerFee());
        statement.bindLong(21, _tmpColumns.getMaxExecutorBounty());
        statement.bindLong(22, _tmpColumns.getReadyDaaScore());
        // lastObservedDaaScore is a boxed Long that may be absent. Storing SQL NULL keeps an
        // absent value distinct from a real score of 0, and the read methods test isNull for the
        // same reason.
        if (_tmpColumns.getLastObservedDaaScore() == null) {
          statement.bindNull(23);
        } else {
          statement.bindLong(23, _tmpColumns.getLastObservedDaaScore());
        }
        // revision and nextCheckAtMillis are required longs. nextCheckAtMillis is the column that
        // dueArmedStates and dueRecoveryReadyStates compare with their nowMillis argument, so its
        // value decides when a state next comes up as due.
        statement.bindLong(24, _tmpColumns.getRevision());
        statement.bindLong(25, _tmpColumns.getNextCheckAtMillis());
        // From here through index 35 every column is optional. Each gets the same null test, so
        // absent strings and absent numbers alike are stored as SQL NULL rather than as empty text
        // or zero.
        if (_tmpColumns.getPreviousStateHash() == null) {
          statement.bindNull(26);
        } else {
          statement.bindString(26, _tmpColumns.getPreviousStateHash());
        }
        if (_tmpColumns.getLastTransitionTransactionId() == null) {
          statement.bindNull(27);
        } else {
          statement.bindString(27, _tmpColumns.getLastTransitionTransactionId());
        }
        if (_tmpColumns.getLastTransitionBlockHash() == null) {
          statement.bindNull(28);
        } else {
          statement.bindString(28, _tmpColumns.getLastTransitionBlockHash());
        }
        if (_tmpColumns.getLastTransitionOperation() == null) {
          statement.bindNull(29);
        } else {
          statement.bindString(29, _tmpColumns.getLastTransitionOperation());
        }
        // A nullable DAA score. It is bound with bindLong only after the null test, since unboxing
        // a null Long for bindLong would throw a NullPointerException.
        if (_tmpColumns.getLastTransitionDaaScore() == null) {
          statement.bindNull(30);
        } else {
          statement.bindLong(30, _tmpColumns.getLastTransitionDaaScore());
        }
        if (_tmpColumns.getTerminalTransactionId() == null) {
          statement.bindNull(31);
        } else {
          statement.bindString(31, _tmpColumns.getTerminalTransactionId());
        }
        if (_tmpColumns.getTerminalBlockHash() == null) {
          statement.bindNull(32);
        } else {
          statement.bindString(32, _tmpColumns.getTerminalBlockHash());
        }
        // terminalExecutorBounty is optional like the other terminal fields. A real bounty of 0 is
        // stored as the number 0, while an absent one becomes NULL, and the read side keeps the
        // two apart.
        if (_tmpColumns.getTerminalExecutorBounty() == null) {
          statement.bindNull(33);
        } else {
          statement.bindLong(33, _tmpColumns.getTerminalExecutorBounty());
        }
        if (_tmpColumns.getLastEventId() == null) {
          statement.bindNull(34);
        } else {
          statement.bindString(34, _tmpColumns.getLastEventId());
        }
        if (_tmpColumns.getLastEventHash() == null) {
          statement.bindNull(35);
        } else {
          statement.bindString(35, _tmpColumns.getLastEventHash());
        }
        // updatedAtMillis fills the last of the 36 placeholders and is always present.
        statement.bindLong(36, _tmpColumns.getUpdatedAtMillis());
      }
    };
    // Adapter for insertBeneficiaries. When it is given a list, the compiled statement is bound
    // and executed once per element, in iteration order.
    this.__insertionAdapterOfInactivityBeneficiaryEntity = new EntityInsertionAdapter<InactivityBeneficiaryEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Five columns, none of them nullable. OR ABORT makes a clash on the table's key fail the
        // statement. Inside insertBeneficiaries' transaction, that failure also discards the rows
        // inserted earlier in the same call.
        return "INSERT OR ABORT INTO `wallet_inactivity_lifecycle_beneficiaries` (`walletRootId`,`vaultId`,`slot`,`publicKeyHex`,`bps`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final InactivityBeneficiaryEntity entity) {
        statement.bindString(1, entity.getWalletRootId());
        statement.bindString(2, entity.getVaultId());
        // slot is an int position within the vault. Both beneficiaries() and
        // checkpointBeneficiaries() return rows sorted by it, so it sets the order callers see.
        statement.bindLong(3, entity.getSlot());
        statement.bindString(4, entity.getPublicKeyHex());
        // bps is bound as a long exactly as given. This method applies no range or sum check to
        // the shares.
        statement.bindLong(5, entity.getBps());
      }
    };
    // Checkpoint insert adapter. Its bind body matches the state adapter line for line, because a
    // checkpoint row holds the same InactivityStateColumns plus the two hashes. A field added to
    // InactivityStateColumns therefore has to be bound here, in the state insert, in the state
    // update, and read back in every state and checkpoint query.
    this.__insertionAdapterOfInactivityCheckpointEntity = new EntityInsertionAdapter<InactivityCheckpointEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Same 36-column layout and placeholder count as the state insert, but with OR ABORT.
        // Storing a checkpoint whose key already exists throws a constraint exception instead of
        // being skipped.
        return "INSERT OR ABORT INTO `wallet_inactivity_lifecycle_checkpoints` (`stateHash`,`recordHash`,`schemaVersion`,`vaultId`,`walletRootId`,`templateId`,`network`,`artifactProfile`,`status`,`contractTransactionId`,`contractOutputIndex`,`contractBlockHash`,`contractBlockDaaScore`,`covenantId`,`contractValue`,`contractScriptHash`,`ownerPublicKeyHex`,`inactivityDelayDaa`,`heartbeatCounter`,`minerFee`,`maxExecutorBounty`,`readyDaaScore`,`lastObservedDaaScore`,`revision`,`nextCheckAtMillis`,`previousStateHash`,`lastTransitionTransactionId`,`lastTransitionBlockHash`,`lastTransitionOperation`,`lastTransitionDaaScore`,`terminalTransactionId`,`terminalBlockHash`,`terminalExecutorBounty`,`lastEventId`,`lastEventHash`,`updatedAtMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final InactivityCheckpointEntity entity) {
        // As for states, the hashes come from the checkpoint entity and every other value from its
        // columns object.
        statement.bindString(1, entity.getStateHash());
        statement.bindString(2, entity.getRecordHash());
        final InactivityStateColumns _tmpColumns = entity.getColumns();
        statement.bindLong(3, _tmpColumns.getSchemaVersion());
        statement.bindString(4, _tmpColumns.getVaultId());
        statement.bindString(5, _tmpColumns.getWalletRootId());
        statement.bindString(6, _tmpColumns.getTemplateId());
        statement.bindString(7, _tmpColumns.getNetwork());
        statement.bindString(8, _tmpColumns.getArtifactProfile());
        statement.bindString(9, _tmpColumns.getStatus());
        statement.bindString(10, _tmpColumns.getContractTransactionId());
        statement.bindLong(11, _tmpColumns.getContractOutputIndex());
        statement.bindString(12, _tmpColumns.getContractBlockHash());
        statement.bindLong(13, _tmpColumns.getContractBlockDaaScore());
        statement.bindString(14, _tmpColumns.getCovenantId());
        statement.bindLong(15, _tmpColumns.getContractValue());
        statement.bindString(16, _tmpColumns.getContractScriptHash());
        statement.bindString(17, _tmpColumns.getOwnerPublicKeyHex());
        statement.bindLong(18, _tmpColumns.getInactivityDelayDaa());
        statement.bindLong(19, _tmpColumns.getHeartbeatCounter());
        statement.bindLong(20, _tmpColumns.getMinerFee());
        statement.bindLong(21, _tmpColumns.getMaxExecutorBounty());
        statement.bindLong(22, _tmpColumns.getReadyDaaScore());
        // The same null-to-bindNull rule as in the state adapter applies to every optional field
        // from index 23 onward.
        if (_tmpColumns.getLastObservedDaaScore() == null) {
          statement.bindNull(23);
        } else {
          statement.bindLong(23, _tmpColumns.getLastObservedDaaScore());
        }
        statement.bindLong(24, _tmpColumns.getRevision());
        statement.bindLong(25, _tmpColumns.getNextCheckAtMillis());
        if (_tmpColumns.getPreviousStateHash() == null) {
          statement.bindNull(26);
        } else {
          statement.bindString(26, _tmpColumns.getPreviousStateHash());
        }
        if (_tmpColumns.getLastTransitionTransactionId() == null) {
          statement.bindNull(27);
        } else {
          statement.bindString(27, _tmpColumns.getLastTransitionTransactionId());
        }
        if (_tmpColumns.getLastTransitionBlockHash() == null) {
          statement.bindNull(28);
        } else {
          statement.bindString(28, _tmpColumns.getLastTransitionBlockHash());
        }
        if (_tmpColumns.getLastTransitionOperation() == null) {
          statement.bindNull(29);
        } else {
          statement.bindString(29, _tmpColumns.getLastTransitionOperation());
        }
        if (_tmpColumns.getLastTransitionDaaScore() == null) {
          statement.bindNull(30);
        } else {
          statement.bindLong(30, _tmpColumns.getLastTransitionDaaScore());
        }
        if (_tmpColumns.getTerminalTransactionId() == null) {
          statement.bindNull(31);
        } else {
          statement.bindString(31, _tmpColumns.getTerminalTransactionId());
        }
        if (_tmpColumns.getTerminalBlockHash() == null) {
          statement.bindNull(32);
        } else {
          statement.bindString(32, _tmpColumns.getTerminalBlockHash());
        }
        if (_tmpColumns.getTerminalExecutorBounty() == null) {
          statement.bindNull(33);
        } else {
          statement.bindLong(33, _tmpColumns.getTerminalExecutorBounty());
        }
        if (_tmpColumns.getLastEventId() == null) {
          statement.bindNull(34);
        } else {
          statement.bindString(34, _tmpColumns.getLastEventId());
        }
        if (_tmpColumns.getLastEventHash() == null) {
          statement.bindNull(35);
        } else {
          statement.bindString(35, _tmpColumns.getLastEventHash());
        }
        // updatedAtMillis closes the 36 placeholders of the checkpoint insert.
        statement.bindLong(36, _tmpColumns.getUpdatedAtMillis());
      }
    };
    // Adapter for insertCheckpointBeneficiaries. A row has the shape of a live beneficiary row
    // plus the revision of the checkpoint it belongs to.
    this.__insertionAdapterOfInactivityCheckpointBeneficiaryEntity = new EntityInsertionAdapter<InactivityCheckpointBeneficiaryEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Six columns. revision sits between vaultId and slot, so slot, publicKeyHex and bps are
        // bound one index later than in the plain beneficiary adapter.
        return "INSERT OR ABORT INTO `wallet_inactivity_lifecycle_checkpoint_beneficiaries` (`walletRootId`,`vaultId`,`revision`,`slot`,`publicKeyHex`,`bps`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final InactivityCheckpointBeneficiaryEntity entity) {
        statement.bindString(1, entity.getWalletRootId());
        statement.bindString(2, entity.getVaultId());
        // revision ties the row to a checkpoint revision. checkpointBeneficiaries reads rows back
        // by the same walletRootId, vaultId and revision triple, so a snapshot written with a
        // different revision is not found there.
        statement.bindLong(3, entity.getRevision());
        statement.bindLong(4, entity.getSlot());
        statement.bindString(5, entity.getPublicKeyHex());
        statement.bindLong(6, entity.getBps());
      }
    };
    // Event-log insert adapter with 16 columns, five of which are optional.
    this.__insertionAdapterOfInactivityEventEntity = new EntityInsertionAdapter<InactivityEventEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR ABORT means a row that clashes with the event table's key or a unique constraint
        // throws. The exception rolls back insertEvent's transaction and reaches the caller.
        return "INSERT OR ABORT INTO `wallet_inactivity_lifecycle_events` (`walletRootId`,`vaultId`,`eventId`,`eventHash`,`recordHash`,`eventType`,`operation`,`expectedRevision`,`resultingRevision`,`previousStateHash`,`resultingStateHash`,`transactionId`,`blockHash`,`observedDaaScore`,`occurredAtMillis`,`restoredCheckpointRevision`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final InactivityEventEntity entity) {
        // walletRootId and vaultId scope the event. eventById and eventByHash find it again with
        // the same pair plus eventId or eventHash.
        statement.bindString(1, entity.getWalletRootId());
        statement.bindString(2, entity.getVaultId());
        statement.bindString(3, entity.getEventId());
        statement.bindString(4, entity.getEventHash());
        statement.bindString(5, entity.getRecordHash());
        statement.bindString(6, entity.getEventType());
        // operation may be null. bindNull stores SQL NULL rather than an empty string, so the read
        // side can return null again.
        if (entity.getOperation() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getOperation());
        }
        // expectedRevision and resultingRevision are both required longs. pruneEvents sorts on
        // resultingRevision first when it decides which events survive.
        statement.bindLong(8, entity.getExpectedRevision());
        statement.bindLong(9, entity.getResultingRevision());
        // Both hash columns of an event are bound as required strings. In a state row the column
        // of the same name, previousStateHash, is optional.
        statement.bindString(10, entity.getPreviousStateHash());
        statement.bindString(11, entity.getResultingStateHash());
        // transactionId and blockHash are optional and stored as NULL when absent.
        if (entity.getTransactionId() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getTransactionId());
        }
        if (entity.getBlockHash() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getBlockHash());
        }
        // observedDaaScore is a boxed Long, so it is tested for null before it is unboxed for
        // bindLong.
        if (entity.getObservedDaaScore() == null) {
          statement.bindNull(14);
        } else {
          statement.bindLong(14, entity.getObservedDaaScore());
        }
        // occurredAtMillis is required. pruneEvents uses it as the second sort key, after
        // resultingRevision.
        statement.bindLong(15, entity.getOccurredAtMillis());
        // restoredCheckpointRevision is optional. When present, it is stored as an integer in the
        // same numeric domain as checkpoint revisions.
        if (entity.getRestoredCheckpointRevision() == null) {
          statement.bindNull(16);
        } else {
          statement.bindLong(16, entity.getRestoredCheckpointRevision());
        }
      }
    };
    // Intent insert adapter used by insertIntent, with 15 columns.
    this.__insertionAdapterOfInactivityIntentEntity = new EntityInsertionAdapter<InactivityIntentEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR IGNORE means an intent that collides with a stored one leaves that row untouched.
        // insertAndReturnId then yields -1 instead of a row id, so the caller can tell a fresh
        // insert from a skipped duplicate.
        return "INSERT OR IGNORE INTO `wallet_inactivity_lifecycle_intents` (`walletRootId`,`vaultId`,`intentId`,`expectedRevision`,`expectedStateHash`,`operation`,`contractTransactionId`,`contractOutputIndex`,`candidateTransactionId`,`generation`,`status`,`createdAtMillis`,`updatedAtMillis`,`resolvedAtMillis`,`recordHash`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final InactivityIntentEntity entity) {
        // The first three bound columns, walletRootId, vaultId and intentId, are the values the
        // intent update and intent() use to find the row.
        statement.bindString(1, entity.getWalletRootId());
        statement.bindString(2, entity.getVaultId());
        statement.bindString(3, entity.getIntentId());
        statement.bindLong(4, entity.getExpectedRevision());
        statement.bindString(5, entity.getExpectedStateHash());
        statement.bindString(6, entity.getOperation());
        statement.bindString(7, entity.getContractTransactionId());
        statement.bindLong(8, entity.getContractOutputIndex());
        // candidateTransactionId is the only optional string of an intent.
        if (entity.getCandidateTransactionId() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getCandidateTransactionId());
        }
        // generation is the filter of intentsForGeneration and the first sort key of
        // pendingIntents and intentsForOutpoint.
        statement.bindLong(10, entity.getGeneration());
        // status is stored as free text. The queries in this class compare it only with the
        // literal 'pending', and intentsForGeneration also sorts by it.
        statement.bindString(11, entity.getStatus());
        statement.bindLong(12, entity.getCreatedAtMillis());
        statement.bindLong(13, entity.getUpdatedAtMillis());
        // resolvedAtMillis may be NULL. deleteOldestResolvedIntents sorts on it ascending, and
        // SQLite places NULL before any number in that order.
        if (entity.getResolvedAtMillis() == null) {
          statement.bindNull(14);
        } else {
          statement.bindLong(14, entity.getResolvedAtMillis());
        }
        // recordHash fills the last of the 15 placeholders.
        statement.bindString(15, entity.getRecordHash());
      }
    };
    // Update adapter for state rows. SET lists all 36 columns and WHERE adds two more
    // placeholders, so binding runs up to index 38.
    this.__updateAdapterOfInactivityStateEntity = new EntityDeletionOrUpdateAdapter<InactivityStateEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // UPDATE OR ABORT means a change that would break a constraint throws. When no row has the
        // given walletRootId and vaultId, nothing changes and handle returns 0; the statement
        // never inserts a new row.
        return "UPDATE OR ABORT `wallet_inactivity_lifecycle_states` SET `stateHash` = ?,`recordHash` = ?,`schemaVersion` = ?,`vaultId` = ?,`walletRootId` = ?,`templateId` = ?,`network` = ?,`artifactProfile` = ?,`status` = ?,`contractTransactionId` = ?,`contractOutputIndex` = ?,`contractBlockHash` = ?,`contractBlockDaaScore` = ?,`covenantId` = ?,`contractValue` = ?,`contractScriptHash` = ?,`ownerPublicKeyHex` = ?,`inactivityDelayDaa` = ?,`heartbeatCounter` = ?,`minerFee` = ?,`maxExecutorBounty` = ?,`readyDaaScore` = ?,`lastObservedDaaScore` = ?,`revision` = ?,`nextCheckAtMillis` = ?,`previousStateHash` = ?,`lastTransitionTransactionId` = ?,`lastTransitionBlockHash` = ?,`lastTransitionOperation` = ?,`lastTransitionDaaScore` = ?,`terminalTransactionId` = ?,`terminalBlockHash` = ?,`terminalExecutorBounty` = ?,`lastEventId` = ?,`lastEventHash` = ?,`updatedAtMillis` = ? WHERE `walletRootId` = ? AND `vaultId` = ?";
      }

      // The new values are bound first, at indexes 1 to 36, and the lookup keys last, at 37 and
      // 38. This matches the order of the ? marks in the SQL.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final InactivityStateEntity entity) {
        // stateHash and recordHash are overwritten with whatever values the entity holds.
        statement.bindString(1, entity.getStateHash());
        statement.bindString(2, entity.getRecordHash());
        final InactivityStateColumns _tmpColumns = entity.getColumns();
        statement.bindLong(3, _tmpColumns.getSchemaVersion());
        statement.bindString(4, _tmpColumns.getVaultId());
        statement.bindString(5, _tmpColumns.getWalletRootId());
        statement.bindString(6, _tmpColumns.getTemplateId());
        statement.bindString(7, _tmpColumns.getNetwork());
        statement.bindString(8, _tmpColumns.getArtifactProfile());
        statement.bindString(9, _tmpColumns.getStatus());
        statement.bindString(10, _tmpColumns.getContractTransactionId());
        statement.bindLong(11, _tmpColumns.getContractOutputIndex());
        statement.bindString(12, _tmpColumns.getContractBlockHash());
        statement.bindLong(13, _tmpColumns.getContractBlockDaaScore());
        statement.bindString(14, _tmpColumns.getCovenantId());
        statement.bindLong(15, _tmpColumns.getContractValue());
        statement.bindString(16, _tmpColumns.getContractScriptHash());
        statement.bindString(17, _tmpColumns.getOwnerPublicKeyHex());
        statement.bindLong(18, _tmpColumns.getInactivityDelayDaa());
        statement.bindLong(19, _tmpColumns.getHeartbeatCounter());
        statement.bindLong(20, _tmpColumns.getMinerFee());
        statement.bindLong(21, _tmpColumns.getMaxExecutorBounty());
        statement.bindLong(22, _tmpColumns.getReadyDaaScore());
        if (_tmpColumns.getLastObservedDaaScore() == null) {
          statement.bindNull(23);
        } else {
          statement.bindLong(23, _tmpColumns.getLastObservedDaaScore());
        }
        // revision is written exactly as supplied. The statement itself does not compare it with
        // the revision already stored.
        statement.bindLong(24, _tmpColumns.getRevision());
        statement.bindLong(25, _tmpColumns.getNextCheckAtMillis());
        if (_tmpColumns.getPreviousStateHash() == null) {
          statement.bindNull(26);
        } else {
          statement.bindString(26, _tmpColumns.getPreviousStateHash());
        }
        if (_tmpColumns.getLastTransitionTransactionId() == null) {
          statement.bindNull(27);
        } else {
          statement.bindString(27, _tmpColumns.getLastTransitionTransactionId());
        }
        if (_tmpColumns.getLastTransitionBlockHash() == null) {
          statement.bindNull(28);
        } else {
          statement.bindString(28, _tmpColumns.getLastTransitionBlockHash());
        }
        if (_tmpColumns.getLastTransitionOperation() == null) {
          statement.bindNull(29);
        } else {
          statement.bindString(29, _tmpColumns.getLastTransitionOperation());
        }
        if (_tmpColumns.getLastTransitionDaaScore() == null) {
          statement.bindNull(30);
        } else {
          statement.bindLong(30, _tmpColumns.getLastTransitionDaaScore());
        }
        if (_tmpColumns.getTerminalTransactionId() == null) {
          statement.bindNull(31);
        } else {
          statement.bindString(31, _tmpColumns.getTerminalTransactionId());
        }
        if (_tmpColumns.getTerminalBlockHash() == null) {
          statement.bindNull(32);
        } else {
          statement.bindString(32, _tmpColumns.getTerminalBlockHash());
        }
        if (_tmpColumns.getTerminalExecutorBounty() == null) {
          statement.bindNull(33);
        } else {
          statement.bindLong(33, _tmpColumns.getTerminalExecutorBounty());
        }
        if (_tmpColumns.getLastEventId() == null) {
          statement.bindNull(34);
        } else {
          statement.bindString(34, _tmpColumns.getLastEventId());
        }
        if (_tmpColumns.getLastEventHash() == null) {
          statement.bindNull(35);
        } else {
          statement.bindString(35, _tmpColumns.getLastEventHash());
        }
        // Last SET value. The two WHERE keys follow it.
        statement.bindLong(36, _tmpColumns.getUpdatedAtMillis());
        // The columns object is fetched a second time for the WHERE keys. Both reads come from
        // entity.getColumns(), so the row is located by the same walletRootId and vaultId values
        // that indexes 5 and 4 write back.
        final InactivityStateColumns _tmpColumns_1 = entity.getColumns();
        // Indexes 37 and 38 select the row to change. The keys written and the keys matched come
        // from the same getters, so this update rewrites a row under its existing key rather than
        // moving it to another root or vault.
        statement.bindString(37, _tmpColumns_1.getWalletRootId());
        statement.bindString(38, _tmpColumns_1.getVaultId());
      }
    };
    // Update adapter for intents, matched on the three-part key walletRootId, vaultId and
    // intentId.
    this.__updateAdapterOfInactivityIntentEntity = new EntityDeletionOrUpdateAdapter<InactivityIntentEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // All 15 columns are rewritten, including the three key columns. They receive the same
        // values that WHERE matches on.
        return "UPDATE OR ABORT `wallet_inactivity_lifecycle_intents` SET `walletRootId` = ?,`vaultId` = ?,`intentId` = ?,`expectedRevision` = ?,`expectedStateHash` = ?,`operation` = ?,`contractTransactionId` = ?,`contractOutputIndex` = ?,`candidateTransactionId` = ?,`generation` = ?,`status` = ?,`createdAtMillis` = ?,`updatedAtMillis` = ?,`resolvedAtMillis` = ?,`recordHash` = ? WHERE `walletRootId` = ? AND `vaultId` = ? AND `intentId` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final InactivityIntentEntity entity) {
        // Indexes 1 to 15 follow the same order as the intent insert adapter.
        statement.bindString(1, entity.getWalletRootId());
        statement.bindString(2, entity.getVaultId());
        statement.bindString(3, entity.getIntentId());
        statement.bindLong(4, entity.getExpectedRevision());
        statement.bindString(5, entity.getExpectedStateHash());
        statement.bindString(6, entity.getOperation());
        statement.bindString(7, entity.getContractTransactionId());
        statement.bindLong(8, entity.getContractOutputIndex());
        if (entity.getCandidateTransactionId() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getCandidateTransactionId());
        }
        statement.bindLong(10, entity.getGeneration());
        statement.bindString(11, entity.getStatus());
        statement.bindLong(12, entity.getCreatedAtMillis());
        statement.bindLong(13, entity.getUpdatedAtMillis());
        if (entity.getResolvedAtMillis() == null) {
          statement.bindNull(14);
        } else {
          statement.bindLong(14, entity.getResolvedAtMillis());
        }
        // recordHash is the last SET value.
        statement.bindString(15, entity.getRecordHash());
        // WHERE keys 16 to 18 repeat the values of indexes 1 to 3. An entity whose key matches no
        // stored intent changes nothing, and updateIntent then returns 0.
        statement.bindString(16, entity.getWalletRootId());
        statement.bindString(17, entity.getVaultId());
        statement.bindString(18, entity.getIntentId());
      }
    };
    // Shared statement behind deleteBeneficiaries. acquire hands out the compiled statement and
    // release returns it for the next call.
    this.__preparedStmtOfDeleteBeneficiaries = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes every beneficiary slot of one vault in a single statement. Beneficiary rows of
        // other vaults under the same root are left in place.
        final String _query = "DELETE FROM wallet_inactivity_lifecycle_beneficiaries WHERE walletRootId = ? AND vaultId = ?";
        return _query;
      }
    };
    // Shared statement behind pruneCheckpoints.
    this.__preparedStmtOfPruneCheckpoints = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The subquery picks the revisions of the vault's N highest-revision checkpoints, where N
        // is the fifth argument. The outer DELETE then removes every other checkpoint of that
        // vault. Revisions are compared by value, so rows sharing one revision are kept or dropped
        // together.
        final String _query = "DELETE FROM wallet_inactivity_lifecycle_checkpoints WHERE walletRootId = ? AND vaultId = ? AND revision NOT IN (SELECT revision FROM wallet_inactivity_lifecycle_checkpoints WHERE walletRootId = ? AND vaultId = ? ORDER BY revision DESC LIMIT ?)";
        return _query;
      }
    };
    // Shared statement behind pruneEvents.
    this.__preparedStmtOfPruneEvents = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Keeps the N events that rank highest by resultingRevision, then occurredAtMillis, then
        // eventId, all descending, and deletes the rest of that vault's log. The eventId
        // tie-breaker makes the cut deterministic when both revision and time are equal, provided
        // the eventIds differ.
        final String _query = "DELETE FROM wallet_inactivity_lifecycle_events WHERE walletRootId = ? AND vaultId = ? AND eventId NOT IN (SELECT eventId FROM wallet_inactivity_lifecycle_events WHERE walletRootId = ? AND vaultId = ? ORDER BY resultingRevision DESC, occurredAtMillis DESC, eventId DESC LIMIT ?)";
        return _query;
      }
    };
    // Shared statement behind deleteOldestResolvedIntents.
    this.__preparedStmtOfDeleteOldestResolvedIntents = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The subquery picks up to N rowids among the vault's intents whose status is not
        // 'pending'. They are ordered oldest first by resolvedAtMillis, then updatedAtMillis,
        // createdAtMillis and intentId. The outer DELETE removes exactly those rows, so pending
        // intents are never deleted by this statement.
        final String _query = "DELETE FROM wallet_inactivity_lifecycle_intents WHERE rowid IN (SELECT rowid FROM wallet_inactivity_lifecycle_intents WHERE walletRootId = ? AND vaultId = ? AND status != 'pending' ORDER BY resolvedAtMillis ASC, updatedAtMillis ASC, createdAtMillis ASC, intentId ASC LIMIT ?)";
        return _query;
      }
    };
    // Shared statement behind clear.
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Only walletRootId is bound, so every vault's state row under that root is deleted. The
        // statement itself names only the states table.
        final String _query = "DELETE FROM wallet_inactivity_lifecycle_states WHERE walletRootId = ?";
        return _query;
      }
    };
  }

  // Inserts one state row. The Long passed to the caller is the new rowid, or -1 when OR IGNORE
  // skipped the row because it broke a constraint such as an existing key.
  @Override
  public Object insertState(final InactivityStateEntity entity,
      final Continuation<? super Long> $completion) {
    // The true flag selects Room's transaction path. When the current thread is already inside a
    // Room transaction, the Callable runs directly on it; otherwise it runs on the transaction
    // executor and its return value resumes $completion.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        // Each write opens its own transaction. Inside an outer transaction this nests, and a
        // failure here marks the outer transaction so that all of it rolls back.
        __db.beginTransaction();
        try {
          // insertAndReturnId binds the entity, executes the insert once and returns the rowid
          // SQLite reports.
          final Long _result = __insertionAdapterOfInactivityStateEntity.insertAndReturnId(entity);
          // This line is reached only when the insert did not throw. Without it, endTransaction
          // would roll the row back.
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          // Runs on both success and failure, committing or rolling back according to whether the
          // transaction was marked successful.
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Inserts a list of beneficiaries in one transaction. Either every row lands, or the first
  // conflicting row throws and none remain. An empty list inserts nothing and commits an empty
  // transaction.
  @Override
  public Object insertBeneficiaries(final List<InactivityBeneficiaryEntity> entities,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // insert(Iterable) reuses one compiled statement and runs it once per element, in list
          // order.
          __insertionAdapterOfInactivityBeneficiaryEntity.insert(entities);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Inserts one checkpoint. A key conflict throws out of the Callable, the transaction rolls back,
  // and the exception reaches the suspended caller through $completion.
  @Override
  public Object insertCheckpoint(final InactivityCheckpointEntity entity,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Unlike insertState, this insert returns no rowid. A checkpoint is found again by
          // revision or by stateHash.
          __insertionAdapterOfInactivityCheckpointEntity.insert(entity);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Stores the beneficiary snapshot of a checkpoint in one transaction, all-or-nothing like
  // insertBeneficiaries.
  @Override
  public Object insertCheckpointBeneficiaries(
      final List<InactivityCheckpointBeneficiaryEntity> entities,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Each element carries its own revision value. This method does not check that a
          // checkpoint with that revision exists.
          __insertionAdapterOfInactivityCheckpointBeneficiaryEntity.insert(entities);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Appends one event. The conflict rule is OR ABORT, so an event that clashes with a stored one
  // surfaces as an exception rather than being skipped.
  @Override
  public Object insertEvent(final InactivityEventEntity entity,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // No id is returned. Events are looked up again by eventId or eventHash.
          __insertionAdapterOfInactivityEventEntity.insert(entity);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Inserts one intent and returns its rowid, or -1 when OR IGNORE skipped it because it clashed
  // with a stored intent.
  @Override
  public Object insertIntent(final InactivityIntentEntity entity,
      final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          // A result of -1 means the stored intent was left exactly as it was and this entity's
          // values were not written.
          final Long _result = __insertionAdapterOfInactivityIntentEntity.insertAndReturnId(entity);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Overwrites the state row with the entity's walletRootId and vaultId. It returns the number of
  // rows changed, which is 0 when no row has that key.
  @Override
  public Object updateState(final InactivityStateEntity entity,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        __db.beginTransaction();
        try {
          // handle binds the entity, runs the UPDATE and returns the affected-row count from
          // executeUpdateDelete.
          final int _total = __updateAdapterOfInactivityStateEntity.handle(entity);
          __db.setTransactionSuccessful();
          return _total;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Overwrites one intent found by walletRootId, vaultId and intentId. The Integer result is 0
  // when no such intent is stored.
  @Override
  public Object updateIntent(final InactivityIntentEntity entity,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        __db.beginTransaction();
        try {
          // A count of 0 is returned normally rather than raised as an error, so the caller
          // decides what a missing intent means.
          final int _total = __updateAdapterOfInactivityIntentEntity.handle(entity);
          __db.setTransactionSuccessful();
          return _total;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Deletes all beneficiary rows of one vault inside a transaction and completes with Unit.
  @Override
  public Object deleteBeneficiaries(final String walletRootId, final String vaultId,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Takes the compiled statement from the shared holder. The outer finally releases it
        // again, so the next call can reuse it.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBeneficiaries.acquire();
        int _argIndex = 1;
        // Arguments are bound before the transaction begins. Index 1 is walletRootId and index 2
        // is vaultId, matching the order of the WHERE clause.
        _stmt.bindString(_argIndex, walletRootId);
        _argIndex = 2;
        _stmt.bindString(_argIndex, vaultId);
        // Two nested finally blocks: the inner one ends the transaction, and the outer one
        // releases the statement even when the delete throws.
        try {
          __db.beginTransaction();
          try {
            // The affected-row count is discarded, so deleting zero rows completes the same way as
            // deleting several.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Returns the statement to its holder whether or not the delete succeeded.
          __preparedStmtOfDeleteBeneficiaries.release(_stmt);
        }
      }
    }, $completion);
  }

  // Trims a vault's checkpoints to the maximumRows highest revisions. For example, revisions 1 to
  // 7 with maximumRows 3 keep 7, 6 and 5 and delete 1 to 4. maximumRows 0 deletes every checkpoint
  // of the vault, because NOT IN an empty set is true. A negative value means no LIMIT in SQLite,
  // so nothing is deleted.
  @Override
  public Object pruneCheckpoints(final String walletRootId, final String vaultId,
      final int maximumRows, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfPruneCheckpoints.acquire();
        int _argIndex = 1;
        // The root and vault are bound twice, once for the outer DELETE at indexes 1 and 2 and
        // once for the inner SELECT at 3 and 4, because the SQL has four placeholders for them.
        _stmt.bindString(_argIndex, walletRootId);
        _argIndex = 2;
        _stmt.bindString(_argIndex, vaultId);
        _argIndex = 3;
        _stmt.bindString(_argIndex, walletRootId);
        _argIndex = 4;
        _stmt.bindString(_argIndex, vaultId);
        _argIndex = 5;
        // The int is widened to long for the LIMIT placeholder.
        _stmt.bindLong(_argIndex, maximumRows);
        try {
          __db.beginTransaction();
          try {
            // Runs the delete inside this method's own transaction. The number of removed
            // checkpoints is not returned.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfPruneCheckpoints.release(_stmt);
        }
      }
    }, $completion);
  }

  // Trims a vault's event log to its maximumRows newest events, ranked by resultingRevision, then
  // occurredAtMillis, then eventId. Example with maximumRows 2 and events (rev 5, t 200, 'b'),
  // (rev 5, t 200, 'a'), (rev 4, t 300, 'c'): both rev-5 events are kept, 'b' ranked ahead of 'a'.
  // Event 'c' is deleted despite its later time.
  @Override
  public Object pruneEvents(final String walletRootId, final String vaultId,
      final int maximumRows, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfPruneEvents.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, walletRootId);
        _argIndex = 2;
        _stmt.bindString(_argIndex, vaultId);
        _argIndex = 3;
        // Indexes 3 and 4 repeat the root and vault for the subquery that ranks the events to
        // keep.
        _stmt.bindString(_argIndex, walletRootId);
        _argIndex = 4;
        _stmt.bindString(_argIndex, vaultId);
        _argIndex = 5;
        // maximumRows 0 removes the vault's whole event log, and a negative value keeps
        // everything.
        _stmt.bindLong(_argIndex, maximumRows);
        try {
          __db.beginTransaction();
          try {
            // The number of deleted events is not reported to the caller.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfPruneEvents.release(_stmt);
        }
      }
    }, $completion);
  }

  // Removes up to rowsToDelete resolved intents, meaning any status other than 'pending', from one
  // vault, oldest first, and returns how many were deleted. NULL sorts first in ascending order,
  // so a non-pending intent without resolvedAtMillis is deleted before any intent that has a
  // timestamp.
  @Override
  public Object deleteOldestResolvedIntents(final String walletRootId, final String vaultId,
      final int rowsToDelete, final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOldestResolvedIntents.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, walletRootId);
        _argIndex = 2;
        _stmt.bindString(_argIndex, vaultId);
        _argIndex = 3;
        // rowsToDelete becomes the LIMIT of the inner SELECT. A value of 0 deletes nothing, and a
        // negative value lifts the limit, deleting every resolved intent of the vault.
        _stmt.bindLong(_argIndex, rowsToDelete);
        try {
          __db.beginTransaction();
          try {
            // executeUpdateDelete returns how many rows the DELETE removed. It is less than
            // rowsToDelete when fewer resolved intents exist. The int is boxed to Integer for the
            // continuation.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteOldestResolvedIntents.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes all lifecycle state rows of one wallet root, every vault included, in one transaction.
  @Override
  public Object clear(final String walletRootId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
        int _argIndex = 1;
        // Only one argument is bound, so no vault filter applies.
        _stmt.bindString(_argIndex, walletRootId);
        try {
          __db.beginTransaction();
          try {
            // The deleted count is dropped, so clearing a root that has no states completes
            // normally.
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

  // Loads the state row of one vault, or null when there is none. As a read it opens no explicit
  // transaction.
  @Override
  public Object state(final String walletRootId, final String vaultId,
      final Continuation<? super InactivityStateEntity> $completion) {
    // LIMIT 1 on walletRootId and vaultId, the same pair the state update matches on.
    final String _sql = "SELECT * FROM wallet_inactivity_lifecycle_states WHERE walletRootId = ? AND vaultId = ? LIMIT 1";
    // Takes a pooled query holder for two arguments. The count matches the two ? marks, and the
    // finally block below releases the holder after the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindString(_argIndex, vaultId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false selects Room's non-transaction query path. The SQL and its arguments were already
    // bound on the calling thread before this dispatch.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<InactivityStateEntity>() {
      @Override
      @Nullable
      public InactivityStateEntity call() throws Exception {
        // Runs the bound query and returns the cursor as-is, without Room's optional copy step.
        // Column indexes are resolved once, before any row is read.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Indexes are looked up by name because the query uses SELECT *. If a column is missing
          // from the table, getColumnIndexOrThrow throws IllegalArgumentException before any row
          // is read.
          final int _cursorIndexOfStateHash = CursorUtil.getColumnIndexOrThrow(_cursor, "stateHash");
          final int _cursorIndexOfRecordHash = CursorUtil.getColumnIndexOrThrow(_cursor, "recordHash");
          final int _cursorIndexOfSchemaVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "schemaVersion");
          final int _cursorIndexOfVaultId = CursorUtil.getColumnIndexOrThrow(_cursor, "vaultId");
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfTemplateId = CursorUtil.getColumnIndexOrThrow(_cursor, "templateId");
          final int _cursorIndexOfNetwork = CursorUtil.getColumnIndexOrThrow(_cursor, "network");
          final int _cursorIndexOfArtifactProfile = CursorUtil.getColumnIndexOrThrow(_cursor, "artifactProfile");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfContractTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "contractTransactionId");
          final int _cursorIndexOfContractOutputIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "contractOutputIndex");
          final int _cursorIndexOfContractBlockHash = CursorUtil.getColumnIndexOrThrow(_cursor, "contractBlockHash");
          final int _cursorIndexOfContractBlockDaaScore = CursorUtil.getColumnIndexOrThrow(_cursor, "contractBlockDaaScore");
          final int _cursorIndexOfCovenantId = CursorUtil.getColumnIndexOrThrow(_cursor, "covenantId");
          final int _cursorIndexOfContractValue = CursorUtil.getColumnIndexOrThrow(_cursor, "contractValue");
          final int _cursorIndexOfContractScriptHash = CursorUtil.getColumnIndexOrThrow(_cursor, "contractScriptHash");
          final int _cursorIndexOfOwnerPublicKeyHex = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerPublicKeyHex");
          final int _cursorIndexOfInactivityDelayDaa = CursorUtil.getColumnIndexOrThrow(_cursor, "inactivityDelayDaa");
          final int _cursorIndexOfHeartbeatCounter = CursorUtil.getColumnIndexOrThrow(_cursor, "heartbeatCounter");
          final int _cursorIndexOfMinerFee = CursorUtil.getColumnIndexOrThrow(_cursor, "minerFee");
          final int _cursorIndexOfMaxExecutorBounty = CursorUtil.getColumnIndexOrThrow(_cursor, "maxExecutorBounty");
          final int _cursorIndexOfReadyDaaScore = CursorUtil.getColumnIndexOrThrow(_cursor, "readyDaaScore");
          final int _cursorIndexOfLastObservedDaaScore = CursorUtil.getColumnIndexOrThrow(_cursor, "lastObservedDaaScore");
          final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
          final int _cursorIndexOfNextCheckAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "nextCheckAtMillis");
          final int _cursorIndexOfPreviousStateHash = CursorUtil.getColumnIndexOrThrow(_cursor, "previousStateHash");
          final int _cursorIndexOfLastTransitionTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "lastTransitionTransactionId");
          final int _cursorIndexOfLastTransitionBlockHash = CursorUtil.getColumnIndexOrThrow(_cursor, "lastTransitionBlockHash");
          final int _cursorIndexOfLastTransitionOperation = CursorUtil.getColumnIndexOrThrow(_cursor, "lastTransitionOperation");
          final int _cursorIndexOfLastTransitionDaaScore = CursorUtil.getColumnIndexOrThrow(_cursor, "lastTransitionDaaScore");
          final int _cursorIndexOfTerminalTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "terminalTransactionId");
          final int _cursorIndexOfTerminalBlockHash = CursorUtil.getColumnIndexOrThrow(_cursor, "terminalBlockHash");
          final int _cursorIndexOfTerminalExecutorBounty = CursorUtil.getColumnIndexOrThrow(_cursor, "terminalExecutorBounty");
          final int _cursorIndexOfLastEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "lastEventId");
          final int _cursorIndexOfLastEventHash = CursorUtil.getColumnIndexOrThrow(_cursor, "lastEventHash");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final InactivityStateEntity _result;
          // moveToFirst returns false on an empty cursor, and that case produces the null result.
          if (_cursor.moveToFirst()) {
            final String _tmpStateHash;
            _tmpStateHash = _cursor.getString(_cursorIndexOfStateHash);
            final String _tmpRecordHash;
            _tmpRecordHash = _cursor.getString(_cursorIndexOfRecordHash);
            final int _tmpSchemaVersion;
            // schemaVersion is read with getInt, the only int of the state columns. All other
            // numbers are read as long.
            _tmpSchemaVersion = _cursor.getInt(_cursorIndexOfSchemaVersion);
            final String _tmpVaultId;
            _tmpVaultId = _cursor.getString(_cursorIndexOfVaultId);
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpTemplateId;
            _tmpTemplateId = _cursor.getString(_cursorIndexOfTemplateId);
            final String _tmpNetwork;
            _tmpNetwork = _cursor.getString(_cursorIndexOfNetwork);
            final String _tmpArtifactProfile;
            _tmpArtifactProfile = _cursor.getString(_cursorIndexOfArtifactProfile);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpContractTransactionId;
            _tmpContractTransactionId = _cursor.getString(_cursorIndexOfContractTransactionId);
            final long _tmpContractOutputIndex;
            _tmpContractOutputIndex = _cursor.getLong(_cursorIndexOfContractOutputIndex);
            final String _tmpContractBlockHash;
            _tmpContractBlockHash = _cursor.getString(_cursorIndexOfContractBlockHash);
            final long _tmpContractBlockDaaScore;
            _tmpContractBlockDaaScore = _cursor.getLong(_cursorIndexOfContractBlockDaaScore);
            final String _tmpCovenantId;
            _tmpCovenantId = _cursor.getString(_cursorIndexOfCovenantId);
            final long _tmpContractValue;
            _tmpContractValue = _cursor.getLong(_cursorIndexOfContractValue);
            final String _tmpContractScriptHash;
            _tmpContractScriptHash = _cursor.getString(_cursorIndexOfContractScriptHash);
            final String _tmpOwnerPublicKeyHex;
            _tmpOwnerPublicKeyHex = _cursor.getString(_cursorIndexOfOwnerPublicKeyHex);
            final long _tmpInactivityDelayDaa;
            _tmpInactivityDelayDaa = _cursor.getLong(_cursorIndexOfInactivityDelayDaa);
            final long _tmpHeartbeatCounter;
            _tmpHeartbeatCounter = _cursor.getLong(_cursorIndexOfHeartbeatCounter);
            final long _tmpMinerFee;
            _tmpMinerFee = _cursor.getLong(_cursorIndexOfMinerFee);
            final long _tmpMaxExecutorBounty;
            _tmpMaxExecutorBounty = _cursor.getLong(_cursorIndexOfMaxExecutorBounty);
            final long _tmpReadyDaaScore;
            _tmpReadyDaaScore = _cursor.getLong(_cursorIndexOfReadyDaaScore);
            final Long _tmpLastObservedDaaScore;
            // Nullable numbers are tested with isNull first. getLong would turn NULL into 0,
            // making a stored NULL indistinguishable from a real zero.
            if (_cursor.isNull(_cursorIndexOfLastObservedDaaScore)) {
              _tmpLastObservedDaaScore = null;
            } else {
              _tmpLastObservedDaaScore = _cursor.getLong(_cursorIndexOfLastObservedDaaScore);
            }
            final long _tmpRevision;
            _tmpRevision = _cursor.getLong(_cursorIndexOfRevision);
            final long _tmpNextCheckAtMillis;
            _tmpNextCheckAtMillis = _cursor.getLong(_cursorIndexOfNextCheckAtMillis);
            final String _tmpPreviousStateHash;
            // Nullable strings get the same isNull test, so the entity receives null for SQL NULL.
            if (_cursor.isNull(_cursorIndexOfPreviousStateHash)) {
              _tmpPreviousStateHash = null;
            } else {
              _tmpPreviousStateHash = _cursor.getString(_cursorIndexOfPreviousStateHash);
            }
            final String _tmpLastTransitionTransactionId;
            if (_cursor.isNull(_cursorIndexOfLastTransitionTransactionId)) {
              _tmpLastTransitionTransactionId = null;
            } else {
              _tmpLastTransitionTransactionId = _cursor.getString(_cursorIndexOfLastTransitionTransactionId);
            }
            final String _tmpLastTransitionBlockHash;
            if (_cursor.isNull(_cursorIndexOfLastTransitionBlockHash)) {
              _tmpLastTransitionBlockHash = null;
            } else {
              _tmpLastTransitionBlockHash = _cursor.getString(_cursorIndexOfLastTransitionBlockHash);
            }
            final String _tmpLastTransitionOperation;
            if (_cursor.isNull(_cursorIndexOfLastTransitionOperation)) {
              _tmpLastTransitionOperation = null;
            } else {
              _tmpLastTransitionOperation = _cursor.getString(_cursorIndexOfLastTransitionOperation);
            }
            final Long _tmpLastTransitionDaaScore;
            if (_cursor.isNull(_cursorIndexOfLastTransitionDaaScore)) {
              _tmpLastTransitionDaaScore = null;
            } else {
              _tmpLastTransitionDaaScore = _cursor.getLong(_cursorIndexOfLastTransitionDaaScore);
            }
            final String _tmpTerminalTransactionId;
            if (_cursor.isNull(_cursorIndexOfTerminalTransactionId)) {
              _tmpTerminalTransactionId = null;
            } else {
              _tmpTerminalTransactionId = _cursor.getString(_cursorIndexOfTerminalTransactionId);
            }
            final String _tmpTerminalBlockHash;
            if (_cursor.isNull(_cursorIndexOfTerminalBlockHash)) {
              _tmpTerminalBlockHash = null;
            } else {
              _tmpTerminalBlockHash = _cursor.getString(_cursorIndexOfTerminalBlockHash);
            }
            final Long _tmpTerminalExecutorBounty;
            if (_cursor.isNull(_cursorIndexOfTerminalExecutorBounty)) {
              _tmpTerminalExecutorBounty = null;
            } else {
              _tmpTerminalExecutorBounty = _cursor.getLong(_cursorIndexOfTerminalExecutorBounty);
            }
            final String _tmpLastEventId;
            if (_cursor.isNull(_cursorIndexOfLastEventId)) {
              _tmpLastEventId = null;
            } else {
              _tmpLastEventId = _cursor.getString(_cursorIndexOfLastEventId);
            }
            final String _tmpLastEventHash;
            if (_cursor.isNull(_cursorIndexOfLastEventHash)) {
              _tmpLastEventHash = null;
            } else {
              _tmpLastEventHash = _cursor.getString(_cursorIndexOfLastEventHash);
            }
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            // The 34 non-hash values are passed by position, so this argument order must follow
            // the InactivityStateColumns constructor exactly. Swapping two long fields here would
            // still compile and would silently put values in the wrong fields.
            final InactivityStateColumns _tmpColumns = new InactivityStateColumns(_tmpSchemaVersion,_tmpVaultId,_tmpWalletRootId,_tmpTemplateId,_tmpNetwork,_tmpArtifactProfile,_tmpStatus,_tmpContractTransactionId,_tmpContractOutputIndex,_tmpContractBlockHash,_tmpContractBlockDaaScore,_tmpCovenantId,_tmpContractValue,_tmpContractScriptHash,_tmpOwnerPublicKeyHex,_tmpInactivityDelayDaa,_tmpHeartbeatCounter,_tmpMinerFee,_tmpMaxExecutorBounty,_tmpReadyDaaScore,_tmpLastObservedDaaScore,_tmpRevision,_tmpNextCheckAtMillis,_tmpPreviousStateHash,_tmpLastTransitionTransactionId,_tmpLastTransitionBlockHash,_tmpLastTransitionOperation,_tmpLastTransitionDaaScore,_tmpTerminalTransactionId,_tmpTerminalBlockHash,_tmpTerminalExecutorBounty,_tmpLastEventId,_tmpLastEventHash,_tmpUpdatedAtMillis);
            // The entity constructor takes the columns object first and the two hashes after it,
            // which differs from the order of the table's columns.
            _result = new InactivityStateEntity(_tmpColumns,_tmpStateHash,_tmpRecordHash);
          } else {
            // No row exists for this root and vault.
            _result = null;
          }
          return _result;
        } finally {
          // Closing the cursor and releasing the pooled query happen even when reading a row
          // throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Answers whether the wallet root has at least one state row, without loading any row.
  @Override
  public Object hasStatesForRoot(final String walletRootId,
      final Continuation<? super Boolean> $completion) {
    // EXISTS yields a single row holding 1 or 0, and the inner LIMIT 1 stops the scan at the first
    // match.
    final String _sql = "\n"
            + "        SELECT EXISTS(\n"
            + "            SELECT 1 FROM wallet_inactivity_lifecycle_states\n"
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
          if (_cursor.moveToFirst()) {
            final int _tmp;
            // Column 0 holds the EXISTS value, and any non-zero int counts as true.
            _tmp = _cursor.getInt(0);
            _result = _tmp != 0;
          } else {
            // EXISTS always returns one row, so this branch is only a fallback that answers false.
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

  // Returns up to maximumRows state rows of a root, sorted by vaultId ascending, each rebuilt in
  // full. The result is an empty list, not null, when the root has no states.
  @Override
  public Object programmableBackupStates(final String walletRootId, final int maximumRows,
      final Continuation<? super List<InactivityStateEntity>> $completion) {
    // ORDER BY vaultId makes repeated calls over the same data return the same vaults in the same
    // order. A root with more vaults than maximumRows is cut off at the limit, and there is no
    // offset argument to read further.
    final String _sql = "SELECT * FROM wallet_inactivity_lifecycle_states WHERE walletRootId = ? ORDER BY vaultId ASC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    // A negative maximumRows means no limit in SQLite, and 0 returns an empty list.
    _statement.bindLong(_argIndex, maximumRows);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<InactivityStateEntity>>() {
      @Override
      @NonNull
      public List<InactivityStateEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfStateHash = CursorUtil.getColumnIndexOrThrow(_cursor, "stateHash");
          final int _cursorIndexOfRecordHash = CursorUtil.getColumnIndexOrThrow(_cursor, "recordHash");
          final int _cursorIndexOfSchemaVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "schemaVersion");
          final int _cursorIndexOfVaultId = CursorUtil.getColumnIndexOrThrow(_cursor, "vaultId");
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfTemplateId = CursorUtil.getColumnIndexOrThrow(_cursor, "templateId");
          final int _cursorIndexOfNetwork = CursorUtil.getColumnIndexOrThrow(_cursor, "network");
          final int _cursorIndexOfArtifactProfile = CursorUtil.getColumnIndexOrThrow(_cursor, "artifactProfile");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfContractTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "contractTransactionId");
          final int _cursorIndexOfContractOutputIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "contractOutputIndex");
          final int _cursorIndexOfContractBlockHash = CursorUtil.getColumnIndexOrThrow(_cursor, "contractBlockHash");
          final int _cursorIndexOfContractBlockDaaScore = CursorUtil.getColumnIndexOrThrow(_cursor, "contractBlockDaaScore");
          final int _cursorIndexOfCovenantId = CursorUtil.getColumnIndexOrThrow(_cursor, "covenantId");
          final int _cursorIndexOfContractValue = CursorUtil.getColumnIndexOrThrow(_cursor, "contractValue");
          final int _cursorIndexOfContractScriptHash = CursorUtil.getColumnIndexOrThrow(_cursor, "contractScriptHash");
          final int _cursorIndexOfOwnerPublicKeyHex = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerPublicKeyHex");
          final int _cursorIndexOfInactivityDelayDaa = CursorUtil.getColumnIndexOrThrow(_cursor, "inactivityDelayDaa");
          final int _cursorIndexOfHeartbeatCounter = CursorUtil.getColumnIndexOrThrow(_cursor, "heartbeatCounter");
          final int _cursorIndexOfMinerFee = CursorUtil.getColumnIndexOrThrow(_cursor, "minerFee");
          final int _cursorIndexOfMaxExecutorBounty = CursorUtil.getColumnIndexOrThrow(_cursor, "maxExecutorBounty");
          final int _cursorIndexOfReadyDaaScore = CursorUtil.getColumnIndexOrThrow(_cursor, "readyDaaScore");
          final int _cursorIndexOfLastObservedDaaScore = CursorUtil.getColumnIndexOrThrow(_cursor, "lastObservedDaaScore");
          final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
          final int _cursorIndexOfNextCheckAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "nextCheckAtMillis");
          final int _cursorIndexOfPreviousStateHash = CursorUtil.getColumnIndexOrThrow(_cursor, "previousStateHash");
          final int _cursorIndexOfLastTransitionTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "lastTransitionTransactionId");
          final int _cursorIndexOfLastTransitionBlockHash = CursorUtil.getColumnIndexOrThrow(_cursor, "lastTransitionBlockHash");
          final int _cursorIndexOfLastTransitionOperation = CursorUtil.getColumnIndexOrThrow(_cursor, "lastTransitionOperation");
          final int _cursorIndexOfLastTransitionDaaScore = CursorUtil.getColumnIndexOrThrow(_cursor, "lastTransitionDaaScore");
          final int _cursorIndexOfTerminalTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "terminalTransactionId");
          final int _cursorIndexOfTerminalBlockHash = CursorUtil.getColumnIndexOrThrow(_cursor, "terminalBlockHash");
          final int _cursorIndexOfTerminalExecutorBounty = CursorUtil.getColumnIndexOrThrow(_cursor, "terminalExecutorBounty");
          final int _cursorIndexOfLastEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "lastEventId");
          final int _cursorIndexOfLastEventHash = CursorUtil.getColumnIndexOrThrow(_cursor, "lastEventHash");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          // The list is pre-sized with getCount, the number of rows the limited query returned.
          final List<InactivityStateEntity> _result = new ArrayList<InactivityStateEntity>(_cursor.getCount());
          // The cursor starts before the first row, so the loop visits each row once and does
          // nothing on an empty cursor.
          while (_cursor.moveToNext()) {
            final InactivityStateEntity _item;
            final String _tmpStateHash;
            _tmpStateHash = _cursor.getString(_cursorIndexOfStateHash);
            final String _tmpRecordHash;
            _tmpRecordHash = _cursor.getString(_cursorIndexOfRecordHash);
            final int _tmpSchemaVersion;
            _tmpSchemaVersion = _cursor.getInt(_cursorIndexOfSchemaVersion);
            final String _tmpVaultId;
            _tmpVaultId = _cursor.getString(_cursorIndexOfVaultId);
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpTemplateId;
            _tmpTemplateId = _cursor.getString(_cursorIndexOfTemplateId);
            final String _tmpNetwork;
            _tmpNetwork = _cursor.getString(_cursorIndexOfNetwork);
            final String _tmpArtifactProfile;
            _tmpArtifactProfile = _cursor.getString(_cursorIndexOfArtifactProfile);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpContractTransactionId;
            _tmpContractTransactionId = _cursor.getString(_cursorIndexOfContractTransactionId);
            final long _tmpContractOutputIndex;
            _tmpContractOutputIndex = _cursor.getLong(_cursorIndexOfContractOutputIndex);
            final String _tmpContractBlockHash;
            _tmpContractBlockHash = _cursor.getString(_cursorIndexOfContractBlockHash);
            final long _tmpContractBlockDaaScore;
            _tmpContractBlockDaaScore = _cursor.getLong(_cursorIndexOfContractBlockDaaScore);
            final String _tmpCovenantId;
            _tmpCovenantId = _cursor.getString(_cursorIndexOfCovenantId);
            final long _tmpContractValue;
            _tmpContractValue = _cursor.getLong(_cursorIndexOfContractValue);
            final String _tmpContractScriptHash;
            _tmpContractScriptHash = _cursor.getString(_cursorIndexOfContractScriptHash);
            final String _tmpOwnerPublicKeyHex;
            _tmpOwnerPublicKeyHex = _cursor.getString(_cursorIndexOfOwnerPublicKeyHex);
            final long _tmpInactivityDelayDaa;
            _tmpInactivityDelayDaa = _cursor.getLong(_cursorIndexOfInactivityDelayDaa);
            final long _tmpHeartbeatCounter;
            _tmpHeartbeatCounter = _cursor.getLong(_cursorIndexOfHeartbeatCounter);
            final long _tmpMinerFee;
            _tmpMinerFee = _cursor.getLong(_cursorIndexOfMinerFee);
            final long _tmpMaxExecutorBounty;
            _tmpMaxExecutorBounty = _cursor.getLong(_cursorIndexOfMaxExecutorBounty);
            final long _tmpReadyDaaScore;
            _tmpReadyDaaScore = _cursor.getLong(_cursorIndexOfReadyDaaScore);
            final Long _tmpLastObservedDaaScore;
            if (_cursor.isNull(_cursorIndexOfLastObservedDaaScore)) {
              _tmpLastObservedDaaScore = null;
            } else {
              _tmpLastObservedDaaScore = _cursor.getLong(_cursorIndexOfLastObservedDaaScore);
            }
            final long _tmpRevision;
            _tmpRevision = _cursor.getLong(_cursorIndexOfRevision);
            final long _tmpNextCheckAtMillis;
            _tmpNextCheckAtMillis = _cursor.getLong(_cursorIndexOfNextCheckAtMillis);
            final String _tmpPreviousStateHash;
            if (_cursor.isNull(_cursorIndexOfPreviousStateHash)) {
              _tmpPreviousStateHash = null;
            } else {
              _tmpPreviousStateHash = _cursor.getString(_cursorIndexOfPreviousStateHash);
            }
            final String _tmpLastTransitionTransactionId;
            if (_cursor.isNull(_cursorIndexOfLastTransitionTransactionId)) {
              _tmpLastTransitionTransactionId = null;
            } else {
              _tmpLastTransitionTransactionId = _cursor.getString(_cursorIndexOfLastTransitionTransactionId);
            }
            final String _tmpLastTransitionBlockHash;
            if (_cursor.isNull(_cursorIndexOfLastTransitionBlockHash)) {
              _tmpLastTransitionBlockHash = null;
            } else {
              _tmpLastTransitionBlockHash = _cursor.getString(_cursorIndexOfLastTransitionBlockHash);
            }
            final String _tmpLastTransitionOperation;
            if (_cursor.isNull(_cursorIndexOfLastTransitionOperation)) {
              _tmpLastTransitionOperation = null;
            } else {
              _tmpLastTransitionOperation = _cursor.getString(_cursorIndexOfLastTransitionOperation);
            }
            final Long _tmpLastTransitionDaaScore;
            if (_cursor.isNull(_cursorIndexOfLastTransitionDaaScore)) {
              _tmpLastTransitionDaaScore = null;
            } else {
              _tmpLastTransitionDaaScore = _cursor.getLong(_cursorIndexOfLastTransitionDaaScore);
            }
            final String _tmpTerminalTransactionId;
            if (_cursor.isNull(_cursorIndexOfTerminalTransactionId)) {
              _tmpTerminalTransactionId = null;
            } else {
              _tmpTerminalTransactionId = _cursor.getString(_cursorIndexOfTerminalTransactionId);
            }
            final String _tmpTerminalBlockHash;
            if (_cursor.isNull(_cursorIndexOfTerminalBlockHash)) {
              _tmpTerminalBlockHash = null;
            } else {
              _tmpTerminalBlockHash = _cursor.getString(_cursorIndexOfTerminalBlockHash);
            }
            final Long _tmpTerminalExecutorBounty;
            if (_cursor.isNull(_cursorIndexOfTerminalExecutorBounty)) {
              _tmpTerminalExecutorBounty = null;
            } else {
              _tmpTerminalExecutorBounty = _cursor.getLong(_cursorIndexOfTerminalExecutorBounty);
            }
            final String _tmpLastEventId;
            if (_cursor.isNull(_cursorIndexOfLastEventId)) {
              _tmpLastEventId = null;
            } else {
              _tmpLastEventId = _cursor.getString(_cursorIndexOfLastEventId);
            }
            final String _tmpLastEventHash;
            if (_cursor.isNull(_cursorIndexOfLastEventHash)) {
              _tmpLastEventHash = null;
            } else {
              _tmpLastEventHash = _cursor.getString(_cursorIndexOfLastEventHash);
            }
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            // Same positional constructor call as in state(). The list keeps the order produced by
            // the SQL.
            final InactivityStateColumns _tmpColumns = new InactivityStateColumns(_tmpSchemaVersion,_tmpVaultId,_tmpWalletRootId,_tmpTemplateId,_tmpNetwork,_tmpArtifactProfile,_tmpStatus,_tmpContractTransactionId,_tmpContractOutputIndex,_tmpContractBlockHash,_tmpContractBlockDaaScore,_tmpCovenantId,_tmpContractValue,_tmpContractScriptHash,_tmpOwnerPublicKeyHex,_tmpInactivityDelayDaa,_tmpHeartbeatCounter,_tmpMinerFee,_tmpMaxExecutorBounty,_tmpReadyDaaScore,_tmpLastObservedDaaScore,_tmpRevision,_tmpNextCheckAtMillis,_tmpPreviousStateHash,_tmpLastTransitionTransactionId,_tmpLastTransitionBlockHash,_tmpLastTransitionOperation,_tmpLastTransitionDaaScore,_tmpTerminalTransactionId,_tmpTerminalBlockHash,_tmpTerminalExecutorBounty,_tmpLastEventId,_tmpLastEventHash,_tmpUpdatedAtMillis);
            _item = new InactivityStateEntity(_tmpColumns,_tmpStateHash,_tmpRecordHash);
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

  // Finds the state whose contract output is the given transaction id and output index under this
  // root, or returns null.
  @Override
  public Object stateByOutpoint(final String walletRootId, final String transactionId,
      final long outputIndex, final Continuation<? super InactivityStateEntity> $completion) {
    // There is no vault filter and no ORDER BY. If two vaults record the same outpoint, which row
    // LIMIT 1 returns depends on how SQLite scans the table.
    final String _sql = "SELECT * FROM wallet_inactivity_lifecycle_states WHERE walletRootId = ? AND contractTransactionId = ? AND contractOutputIndex = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindString(_argIndex, transactionId);
    _argIndex = 3;
    // outputIndex is a long compared with the integer contractOutputIndex column.
    _statement.bindLong(_argIndex, outputIndex);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<InactivityStateEntity>() {
      @Override
      @Nullable
      public InactivityStateEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfStateHash = CursorUtil.getColumnIndexOrThrow(_cursor, "stateHash");
          final int _cursorIndexOfRecordHash = CursorUtil.getColumnIndexOrThrow(_cursor, "recordHash");
          final int _cursorIndexOfSchemaVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "schemaVersion");
          final int _cursorIndexOfVaultId = CursorUtil.getColumnIndexOrThrow(_cursor, "vaultId");
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfTemplateId = CursorUtil.getColumnIndexOrThrow(_cursor, "templateId");
          final int _cursorIndexOfNetwork = CursorUtil.getColumnIndexOrThrow(_cursor, "network");
          final int _cursorIndexOfArtifactProfile = CursorUtil.getColumnIndexOrThrow(_cursor, "artifactProfile");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfContractTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "contractTransactionId");
          final int _cursorIndexOfContractOutputIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "contractOutputIndex");
          final int _cursorIndexOfContractBlockHash = CursorUtil.getColumnIndexOrThrow(_cursor, "contractBlockHash");
          final int _cursorIndexOfContractBlockDaaScore = CursorUtil.getColumnIndexOrThrow(_cursor, "contractBlockDaaScore");
          final int _cursorIndexOfCovenantId = CursorUtil.getColumnIndexOrThrow(_cursor, "covenantId");
          final int _cursorIndexOfContractValue = CursorUtil.getColumnIndexOrThrow(_cursor, "contractValue");
          final int _cursorIndexOfContractScriptHash = CursorUtil.getColumnIndexOrThrow(_cursor, "contractScriptHash");
          final int _cursorIndexOfOwnerPublicKeyHex = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerPublicKeyHex");
          final int _cursorIndexOfInactivityDelayDaa = CursorUtil.getColumnIndexOrThrow(_cursor, "inactivityDelayDaa");
          final int _cursorIndexOfHeartbeatCounter = CursorUtil.getColumnIndexOrThrow(_cursor, "heartbeatCounter");
          final int _cursorIndexOfMinerFee = CursorUtil.getColumnIndexOrThrow(_cursor, "minerFee");
          final int _cursorIndexOfMaxExecutorBounty = CursorUtil.getColumnIndexOrThrow(_cursor, "maxExecutorBounty");
          final int _cursorIndexOfReadyDaaScore = CursorUtil.getColumnIndexOrThrow(_cursor, "readyDaaScore");
          final int _cursorIndexOfLastObservedDaaScore = CursorUtil.getColumnIndexOrThrow(_cursor, "lastObservedDaaScore");
          final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
          final int _cursorIndexOfNextCheckAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "nextCheckAtMillis");
          final int _cursorIndexOfPreviousStateHash = CursorUtil.getColumnIndexOrThrow(_cursor, "previousStateHash");
          final int _cursorIndexOfLastTransitionTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "lastTransitionTransactionId");
          final int _cursorIndexOfLastTransitionBlockHash = CursorUtil.getColumnIndexOrThrow(_cursor, "lastTransitionBlockHash");
          final int _cursorIndexOfLastTransitionOperation = CursorUtil.getColumnIndexOrThrow(_cursor, "lastTransitionOperation");
          final int _cursorIndexOfLastTransitionDaaScore = CursorUtil.getColumnIndexOrThrow(_cursor, "lastTransitionDaaScore");
          final int _cursorIndexOfTerminalTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "terminalTransactionId");
          final int _cursorIndexOfTerminalBlockHash = CursorUtil.getColumnIndexOrThrow(_cursor, "terminalBlockHash");
          final int _cursorIndexOfTerminalExecutorBounty = CursorUtil.getColumnIndexOrThrow(_cursor, "terminalExecutorBounty");
          final int _cursorIndexOfLastEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "lastEventId");
          final int _cursorIndexOfLastEventHash = CursorUtil.getColumnIndexOrThrow(_cursor, "lastEventHash");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final InactivityStateEntity _result;
          // An empty cursor maps to null, as in state().
          if (_cursor.moveToFirst()) {
            final String _tmpStateHash;
            _tmpStateHash = _cursor.getString(_cursorIndexOfStateHash);
            final String _tmpRecordHash;
            _tmpRecordHash = _cursor.getString(_cursorIndexOfRecordHash);
            final int _tmpSchemaVersion;
            _tmpSchemaVersion = _cursor.getInt(_cursorIndexOfSchemaVersion);
            final String _tmpVaultId;
            _tmpVaultId = _cursor.getString(_cursorIndexOfVaultId);
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpTemplateId;
            _tmpTemplateId = _cursor.getString(_cursorIndexOfTemplateId);
            final String _tmpNetwork;
            _tmpNetwork = _cursor.getString(_cursorIndexOfNetwork);
            final String _tmpArtifactProfile;
            _tmpArtifactProfile = _cursor.getString(_cursorIndexOfArtifactProfile);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpContractTransactionId;
            _tmpContractTransactionId = _cursor.getString(_cursorIndexOfContractTransactionId);
            final long _tmpContractOutputIndex;
            _tmpContractOutputIndex = _cursor.getLong(_cursorIndexOfContractOutputIndex);
            final String _tmpContractBlockHash;
            _tmpContractBlockHash = _cursor.getString(_cursorIndexOfContractBlockHash);
            final long _tmpContractBlockDaaScore;
            _tmpContractBlockDaaScore = _cursor.getLong(_cursorIndexOfContractBlockDaaScore);
            final String _tmpCovenantId;
            _tmpCovenantId = _cursor.getString(_cursorIndexOfCovenantId);
            final long _tmpContractValue;
            _tmpContractValue = _cursor.getLong(_cursorIndexOfContractValue);
            final String _tmpContractScriptHash;
            _tmpContractScriptHash = _cursor.getString(_cursorIndexOfContractScriptHash);
            final String _tmpOwnerPublicKeyHex;
            _tmpOwnerPublicKeyHex = _cursor.getString(_cursorIndexOfOwnerPublicKeyHex);
            final long _tmpInactivityDelayDaa;
            _tmpInactivityDelayDaa = _cursor.getLong(_cursorIndexOfInactivityDelayDaa);
            final long _tmpHeartbeatCounter;
            _tmpHeartbeatCounter = _cursor.getLong(_cursorIndexOfHeartbeatCounter);
            final long _tmpMinerFee;
            _tmpMinerFee = _cursor.getLong(_cursorIndexOfMinerFee);
            final long _tmpMaxExecutorBounty;
            _tmpMaxExecutorBounty = _cursor.getLong(_cursorIndexOfMaxExecutorBounty);
            final long _tmpReadyDaaScore;
            _tmpReadyDaaScore = _cursor.getLong(_cursorIndexOfReadyDaaScore);
            final Long _tmpLastObservedDaaScore;
            if (_cursor.isNull(_cursorIndexOfLastObservedDaaScore)) {
              _tmpLastObservedDaaScore = null;
            } else {
              _tmpLastObservedDaaScore = _cursor.getLong(_cursorIndexOfLastObservedDaaScore);
            }
            final long _tmpRevision;
            _tmpRevision = _cursor.getLong(_cursorIndexOfRevision);
            final long _tmpNextCheckAtMillis;
            _tmpNextCheckAtMillis = _cursor.getLong(_cursorIndexOfNextCheckAtMillis);
            final String _tmpPreviousStateHash;
            if (_cursor.isNull(_cursorIndexOfPreviousStateHash)) {
              _tmpPreviousStateHash = null;
            } else {
              _tmpPreviousStateHash = _cursor.getString(_cursorIndexOfPreviousStateHash);
            }
            final String _tmpLastTransitionTransactionId;
            if (_cursor.isNull(_cursorIndexOfLastTransitionTransactionId)) {
              _tmpLastTransitionTransactionId = null;
            } else {
              _tmpLastTransitionTransactionId = _cursor.getString(_cursorIndexOfLastTransitionTransactionId);
            }
            final String _tmpLastTransitionBlockHash;
            if (_cursor.isNull(_cursorIndexOfLastTransitionBlockHash)) {
              _tmpLastTransitionBlockHash = null;
            } else {
              _tmpLastTransitionBlockHash = _cursor.getString(_cursorIndexOfLastTransitionBlockHash);
            }
            final String _tmpLastTransitionOperation;
            if (_cursor.isNull(_cursorIndexOfLastTransitionOperation)) {
              _tmpLastTransitionOperation = null;
            } else {
              _tmpLastTransitionOperation = _cursor.getString(_cursorIndexOfLastTransitionOperation);
            }
            final Long _tmpLastTransitionDaaScore;
            if (_cursor.isNull(_cursorIndexOfLastTransitionDaaScore)) {
              _tmpLastTransitionDaaScore = null;
            } else {
              _tmpLastTransitionDaaScore = _cursor.getLong(_cursorIndexOfLastTransitionDaaScore);
            }
            final String _tmpTerminalTransactionId;
            if (_cursor.isNull(_cursorIndexOfTerminalTransactionId)) {
              _tmpTerminalTransactionId = null;
            } else {
              _tmpTerminalTransactionId = _cursor.getString(_cursorIndexOfTerminalTransactionId);
            }
            final String _tmpTerminalBlockHash;
            if (_cursor.isNull(_cursorIndexOfTerminalBlockHash)) {
              _tmpTerminalBlockHash = null;
            } else {
              _tmpTerminalBlockHash = _cursor.getString(_cursorIndexOfTerminalBlockHash);
            }
            final Long _tmpTerminalExecutorBounty;
            if (_cursor.isNull(_cursorIndexOfTerminalExecutorBounty)) {
              _tmpTerminalExecutorBounty = null;
            } else {
              _tmpTerminalExecutorBounty = _cursor.getLong(_cursorIndexOfTerminalExecutorBounty);
            }
            final String _tmpLastEventId;
            if (_cursor.isNull(_cursorIndexOfLastEventId)) {
              _tmpLastEventId = null;
            } else {
              _tmpLastEventId = _cursor.getString(_cursorIndexOfLastEventId);
            }
            final String _tmpLastEventHash;
            if (_cursor.isNull(_cursorIndexOfLastEventHash)) {
              _tmpLastEventHash = null;
            } else {
              _tmpLastEventHash = _cursor.getString(_cursorIndexOfLastEventHash);
            }
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            // Rebuilds the columns object and entity exactly as state() does.
            final InactivityStateColumns _tmpColumns = new InactivityStateColumns(_tmpSchemaVersion,_tmpVaultId,_tmpWalletRootId,_tmpTemplateId,_tmpNetwork,_tmpArtifactProfile,_tmpStatus,_tmpContractTransactionId,_tmpContractOutputIndex,_tmpContractBlockHash,_tmpContractBlockDaaScore,_tmpCovenantId,_tmpContractValue,_tmpContractScriptHash,_tmpOwnerPublicKeyHex,_tmpInactivityDelayDaa,_tmpHeartbeatCounter,_tmpMinerFee,_tmpMaxExecutorBounty,_tmpReadyDaaScore,_tmpLastObservedDaaScore,_tmpRevision,_tmpNextCheckAtMillis,_tmpPreviousStateHash,_tmpLastTransitionTransactionId,_tmpLastTransitionBlockHash,_tmpLastTransitionOperation,_tmpLastTransitionDaaScore,_tmpTerminalTransactionId,_tmpTerminalBlockHash,_tmpTerminalExecutorBounty,_tmpLastEventId,_tmpLastEventHash,_tmpUpdatedAtMillis);
            _result = new InactivityStateEntity(_tmpColumns,_tmpStateHash,_tmpRecordHash);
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

  // Finds a root's state by covenantId, or returns null if none matches.
  @Override
  public Object stateByCovenant(final String walletRootId, final String covenantId,
      final Continuation<? super InactivityStateEntity> $completion) {
    // As with stateByOutpoint, there is no vault filter and no ordering. If several rows share a
    // covenantId, LIMIT 1 returns one of them without a defined choice.
    final String _sql = "SELECT * FROM wallet_inactivity_lifecycle_states WHERE walletRootId = ? AND covenantId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindString(_argIndex, covenantId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<InactivityStateEntity>() {
      @Override
      @Nullable
      public InactivityStateEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfStateHash = CursorUtil.getColumnIndexOrThrow(_cursor, "stateHash");
          final int _cursorIndexOfRecordHash = CursorUtil.getColumnIndexOrThrow(_cursor, "recordHash");
          final int _cursorIndexOfSchemaVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "schemaVersion");
          final int _cursorIndexOfVaultId = CursorUtil.getColumnIndexOrThrow(_cursor, "vaultId");
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfTemplateId = CursorUtil.getColumnIndexOrThrow(_cursor, "templateId");
          final int _cursorIndexOfNetwork = CursorUtil.getColumnIndexOrThrow(_cursor, "network");
          final int _cursorIndexOfArtifactProfile = CursorUtil.getColumnIndexOrThrow(_cursor, "artifactProfile");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfContractTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "contractTransactionId");
          final int _cursorIndexOfContractOutputIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "contractOutputIndex");
          final int _cursorIndexOfContractBlockHash = CursorUtil.getColumnIndexOrThrow(_cursor, "contractBlockHash");
          final int _cursorIndexOfContractBlockDaaScore = CursorUtil.getColumnIndexOrThrow(_cursor, "contractBlockDaaScore");
          final int _cursorIndexOfCovenantId = CursorUtil.getColumnIndexOrThrow(_cursor, "covenantId");
          final int _cursorIndexOfContractValue = CursorUtil.getColumnIndexOrThrow(_cursor, "contractValue");
          final int _cursorIndexOfContractScriptHash = CursorUtil.getColumnIndexOrThrow(_cursor, "contractScriptHash");
          final int _cursorIndexOfOwnerPublicKeyHex = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerPublicKeyHex");
          final int _cursorIndexOfInactivityDelayDaa = CursorUtil.getColumnIndexOrThrow(_cursor, "inactivityDelayDaa");
          final int _cursorIndexOfHeartbeatCounter = CursorUtil.getColumnIndexOrThrow(_cursor, "heartbeatCounter");
          final int _cursorIndexOfMinerFee = CursorUtil.getColumnIndexOrThrow(_cursor, "minerFee");
          final int _cursorIndexOfMaxExecutorBounty = CursorUtil.getColumnIndexOrThrow(_cursor, "maxExecutorBounty");
          final int _cursorIndexOfReadyDaaScore = CursorUtil.getColumnIndexOrThrow(_cursor, "readyDaaScore");
          final int _cursorIndexOfLastObservedDaaScore = CursorUtil.getColumnIndexOrThrow(_cursor, "lastObservedDaaScore");
          final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
          final int _cursorIndexOfNextCheckAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "nextCheckAtMillis");
          final int _cursorIndexOfPreviousStateHash = CursorUtil.getColumnIndexOrThrow(_cursor, "previousStateHash");
          final int _cursorIndexOfLastTransitionTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "lastTransitionTransactionId");
          final int _cursorIndexOfLastTransitionBlockHash = CursorUtil.getColumnIndexOrThrow(_cursor, "lastTransitionBlockHash");
          final int _cursorIndexOfLastTransitionOperation = CursorUtil.getColumnIndexOrThrow(_cursor, "lastTransitionOperation");
          final int _cursorIndexOfLastTransitionDaaScore = CursorUtil.getColumnIndexOrThrow(_cursor, "lastTransitionDaaScore");
          final int _cursorIndexOfTerminalTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "terminalTransactionId");
          final int _cursorIndexOfTerminalBlockHash = CursorUtil.getColumnIndexOrThrow(_cursor, "terminalBlockHash");
          final int _cursorIndexOfTerminalExecutorBounty = CursorUtil.getColumnIndexOrThrow(_cursor, "terminalExecutorBounty");
          final int _cursorIndexOfLastEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "lastEventId");
          final int _cursorIndexOfLastEventHash = CursorUtil.getColumnIndexOrThrow(_cursor, "lastEventHash");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final InactivityStateEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpStateHash;
            _tmpStateHash = _cursor.getString(_cursorIndexOfStateHash);
            final String _tmpRecordHash;
            _tmpRecordHash = _cursor.getString(_cursorIndexOfRecordHash);
            final int _tmpSchemaVersion;
            _tmpSchemaVersion = _cursor.getInt(_cursorIndexOfSchemaVersion);
            final String _tmpVaultId;
            _tmpVaultId = _cursor.getString(_cursorIndexOfVaultId);
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpTemplateId;
            _tmpTemplateId = _cursor.getString(_cursorIndexOfTemplateId);
            final String _tmpNetwork;
            _tmpNetwork = _cursor.getString(_cursorIndexOfNetwork);
            final String _tmpArtifactProfile;
            _tmpArtifactProfile = _cursor.getString(_cursorIndexOfArtifactProfile);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpContractTransactionId;
            _tmpContractTransactionId = _cursor.getString(_cursorIndexOfContractTransactionId);
            final long _tmpContractOutputIndex;
            _tmpContractOutputIndex = _cursor.getLong(_cursorIndexOfContractOutputIndex);
            final String _tmpContractBlockHash;
            _tmpContractBlockHash = _cursor.getString(_cursorIndexOfContractBlockHash);
            final long _tmpContractBlockDaaScore;
            _tmpContractBlockDaaScore = _cursor.getLong(_cursorIndexOfContractBlockDaaScore);
            final String _tmpCovenantId;
            _tmpCovenantId = _cursor.getString(_cursorIndexOfCovenantId);
            final long _tmpContractValue;
            _tmpContractValue = _cursor.getLong(_cursorIndexOfContractValue);
            final String _tmpContractScriptHash;
            _tmpContractScriptHash = _cursor.getString(_cursorIndexOfContractScriptHash);
            final String _tmpOwnerPublicKeyHex;
            _tmpOwnerPublicKeyHex = _cursor.getString(_cursorIndexOfOwnerPublicKeyHex);
            final long _tmpInactivityDelayDaa;
            _tmpInactivityDelayDaa = _cursor.getLong(_cursorIndexOfInactivityDelayDaa);
            final long _tmpHeartbeatCounter;
            _tmpHeartbeatCounter = _cursor.getLong(_cursorIndexOfHeartbeatCounter);
            final long _tmpMinerFee;
            _tmpMinerFee = _cursor.getLong(_cursorIndexOfMinerFee);
            final long _tmpMaxExecutorBounty;
            _tmpMaxExecutorBounty = _cursor.getLong(_cursorIndexOfMaxExecutorBounty);
            final long _tmpReadyDaaScore;
            _tmpReadyDaaScore = _cursor.getLong(_cursorIndexOfReadyDaaScore);
            final Long _tmpLastObservedDaaScore;
            if (_cursor.isNull(_cursorIndexOfLastObservedDaaScore)) {
              _tmpLastObservedDaaScore = null;
            } else {
              _tmpLastObservedDaaScore = _cursor.getLong(_cursorIndexOfLastObservedDaaScore);
            }
            final long _tmpRevision;
            _tmpRevision = _cursor.getLong(_cursorIndexOfRevision);
            final long _tmpNextCheckAtMillis;
            _tmpNextCheckAtMillis = _cursor.getLong(_cursorIndexOfNextCheckAtMillis);
            final String _tmpPreviousStateHash;
            if (_cursor.isNull(_cursorIndexOfPreviousStateHash)) {
              _tmpPreviousStateHash = null;
            } else {
              _tmpPreviousStateHash = _cursor.getString(_cursorIndexOfPreviousStateHash);
            }
            final String _tmpLastTransitionTransactionId;
            if (_cursor.isNull(_cursorIndexOfLastTransitionTransactionId)) {
              _tmpLastTransitionTransactionId = null;
            } else {
              _tmpLastTransitionTransactionId = _cursor.getString(_cursorIndexOfLastTransitionTransactionId);
            }
            final String _tmpLastTransitionBlockHash;
            if (_cursor.isNull(_cursorIndexOfLastTransitionBlockHash)) {
              _tmpLastTransitionBlockHash = null;
            } else {
              _tmpLastTransitionBlockHash = _cursor.getString(_cursorIndexOfLastTransitionBlockHash);
            }
            final String _tmpLastTransitionOperation;
            if (_cursor.isNull(_cursorIndexOfLastTransitionOperation)) {
              _tmpLastTransitionOperation = null;
            } else {
              _tmpLastTransitionOperation = _cursor.getString(_cursorIndexOfLastTransitionOperation);
            }
            final Long _tmpLastTransitionDaaScore;
            if (_cursor.isNull(_cursorIndexOfLastTransitionDaaScore)) {
              _tmpLastTransitionDaaScore = null;
            } else {
              _tmpLastTransitionDaaScore = _cursor.getLong(_cursorIndexOfLastTransitionDaaScore);
            }
            final String _tmpTerminalTransactionId;
            if (_cursor.isNull(_cursorIndexOfTerminalTransactionId)) {
              _tmpTerminalTransactionId = null;
            } else {
              _tmpTerminalTransactionId = _cursor.getString(_cursorIndexOfTerminalTransactionId);
            }
            final String _tmpTerminalBlockHash;
            if (_cursor.isNull(_cursorIndexOfTerminalBlockHash)) {
              _tmpTerminalBlockHash = null;
            } else {
              _tmpTerminalBlockHash = _cursor.getString(_cursorIndexOfTerminalBlockHash);
            }
            final Long _tmpTerminalExecutorBounty;
            if (_cursor.isNull(_cursorIndexOfTerminalExecutorBounty)) {
              _tmpTerminalExecutorBounty = null;
            } else {
              _tmpTerminalExecutorBounty = _cursor.getLong(_cursorIndexOfTerminalExecutorBounty);
            }
            final String _tmpLastEventId;
            if (_cursor.isNull(_cursorIndexOfLastEventId)) {
              _tmpLastEventId = null;
            } else {
              _tmpLastEventId = _cursor.getString(_cursorIndexOfLastEventId);
            }
            final String _tmpLastEventHash;
            if (_cursor.isNull(_cursorIndexOfLastEventHash)) {
              _tmpLastEventHash = null;
            } else {
              _tmpLastEventHash = _cursor.getString(_cursorIndexOfLastEventHash);
            }
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            final InactivityStateColumns _tmpColumns = new InactivityStateColumns(_tmpSchemaVersion,_tmpVaultId,_tmpWalletRootId,_tmpTemplateId,_tmpNetwork,_tmpArtifactProfile,_tmpStatus,_tmpContractTransactionId,_tmpContractOutputIndex,_tmpContractBlockHash,_tmpContractBlockDaaScore,_tmpCovenantId,_tmpContractValue,_tmpContractScriptHash,_tmpOwnerPublicKeyHex,_tmpInactivityDelayDaa,_tmpHeartbeatCounter,_tmpMinerFee,_tmpMaxExecutorBounty,_tmpReadyDaaScore,_tmpLastObservedDaaScore,_tmpRevision,_tmpNextCheckAtMillis,_tmpPreviousStateHash,_tmpLastTransitionTransactionId,_tmpLastTransitionBlockHash,_tmpLastTransitionOperation,_tmpLastTransitionDaaScore,_tmpTerminalTransactionId,_tmpTerminalBlockHash,_tmpTerminalExecutorBounty,_tmpLastEventId,_tmpLastEventHash,_tmpUpdatedAtMillis);
            // Returns a state entity, built with the same read code that checkpoint() wraps as a
            // checkpoint entity.
            _result = new InactivityStateEntity(_tmpColumns,_tmpStateHash,_tmpRecordHash);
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

  // Lists a vault's live beneficiaries in slot order. The result is an empty list when there are
  // none.
  @Override
  public Object beneficiaries(final String walletRootId, final String vaultId,
      final Continuation<? super List<InactivityBeneficiaryEntity>> $completion) {
    // ORDER BY slot ASC makes the returned order independent of the order in which rows were
    // inserted.
    final String _sql = "SELECT * FROM wallet_inactivity_lifecycle_beneficiaries WHERE walletRootId = ? AND vaultId = ? ORDER BY slot ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindString(_argIndex, vaultId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<InactivityBeneficiaryEntity>>() {
      @Override
      @NonNull
      public List<InactivityBeneficiaryEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfVaultId = CursorUtil.getColumnIndexOrThrow(_cursor, "vaultId");
          final int _cursorIndexOfSlot = CursorUtil.getColumnIndexOrThrow(_cursor, "slot");
          final int _cursorIndexOfPublicKeyHex = CursorUtil.getColumnIndexOrThrow(_cursor, "publicKeyHex");
          final int _cursorIndexOfBps = CursorUtil.getColumnIndexOrThrow(_cursor, "bps");
          final List<InactivityBeneficiaryEntity> _result = new ArrayList<InactivityBeneficiaryEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final InactivityBeneficiaryEntity _item;
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpVaultId;
            _tmpVaultId = _cursor.getString(_cursorIndexOfVaultId);
            final int _tmpSlot;
            // slot is read with getInt, matching the int bound by the insert adapter.
            _tmpSlot = _cursor.getInt(_cursorIndexOfSlot);
            final String _tmpPublicKeyHex;
            _tmpPublicKeyHex = _cursor.getString(_cursorIndexOfPublicKeyHex);
            final long _tmpBps;
            // bps comes back as a long, as it was stored.
            _tmpBps = _cursor.getLong(_cursorIndexOfBps);
            // Constructor order is walletRootId, vaultId, slot, publicKeyHex, bps, the same as the
            // table's columns.
            _item = new InactivityBeneficiaryEntity(_tmpWalletRootId,_tmpVaultId,_tmpSlot,_tmpPublicKeyHex,_tmpBps);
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

  // Returns the root's states with status 'armed' whose nextCheckAtMillis is at or before
  // nowMillis, earliest first, up to maximumRows. Example: nowMillis 1000 with armed rows at 900
  // (vault b), 900 (vault a), 1000 and 1001 returns a, then b, then the 1000 row. The 1001 row is
  // not yet due.
  @Override
  public Object dueArmedStates(final String walletRootId, final long nowMillis, final int maximumRows,
      final Continuation<? super List<InactivityStateEntity>> $completion) {
    // INDEXED BY forces SQLite to use idx_wallet_inactivity_lifecycle_states_due. If that index
    // does not exist, the statement fails to prepare instead of falling back to a table scan.
    // vaultId breaks ties between equal check times.
    final String _sql = "SELECT * FROM wallet_inactivity_lifecycle_states INDEXED BY idx_wallet_inactivity_lifecycle_states_due WHERE walletRootId = ? AND status = 'armed' AND nextCheckAtMillis <= ? ORDER BY nextCheckAtMillis ASC, vaultId ASC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    // nowMillis is compared inclusively, so a row scheduled for exactly now counts as due.
    _statement.bindLong(_argIndex, nowMillis);
    _argIndex = 3;
    // Rows beyond maximumRows are not returned. They stay due and come back on a later call unless
    // their status or nextCheckAtMillis changes first.
    _statement.bindLong(_argIndex, maximumRows);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<InactivityStateEntity>>() {
      @Override
      @NonNull
      public List<InactivityStateEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfStateHash = CursorUtil.getColumnIndexOrThrow(_cursor, "stateHash");
          final int _cursorIndexOfRecordHash = CursorUtil.getColumnIndexOrThrow(_cursor, "recordHash");
          final int _cursorIndexOfSchemaVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "schemaVersion");
          final int _cursorIndexOfVaultId = CursorUtil.getColumnIndexOrThrow(_cursor, "vaultId");
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfTemplateId = CursorUtil.getColumnIndexOrThrow(_cursor, "templateId");
          final int _cursorIndexOfNetwork = CursorUtil.getColumnIndexOrThrow(_cursor, "network");
          final int _cursorIndexOfArtifactProfile = CursorUtil.getColumnIndexOrThrow(_cursor, "artifactProfile");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfContractTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "contractTransactionId");
          final int _cursorIndexOfContractOutputIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "contractOutputIndex");
          final int _cursorIndexOfContractBlockHash = CursorUtil.getColumnIndexOrThrow(_cursor, "contractBlockHash");
          final int _cursorIndexOfContractBlockDaaScore = CursorUtil.getColumnIndexOrThrow(_cursor, "contractBlockDaaScore");
          final int _cursorIndexOfCovenantId = CursorUtil.getColumnIndexOrThrow(_cursor, "covenantId");
          final int _cursorIndexOfContractValue = CursorUtil.getColumnIndexOrThrow(_cursor, "contractValue");
          final int _cursorIndexOfContractScriptHash = CursorUtil.getColumnIndexOrThrow(_cursor, "contractScriptHash");
          final int _cursorIndexOfOwnerPublicKeyHex = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerPublicKeyHex");
          final int _cursorIndexOfInactivityDelayDaa = CursorUtil.getColumnIndexOrThrow(_cursor, "inactivityDelayDaa");
          final int _cursorIndexOfHeartbeatCounter = CursorUtil.getColumnIndexOrThrow(_cursor, "heartbeatCounter");
          final int _cursorIndexOfMinerFee = CursorUtil.getColumnIndexOrThrow(_cursor, "minerFee");
          final int _cursorIndexOfMaxExecutorBounty = CursorUtil.getColumnIndexOrThrow(_cursor, "maxExecutorBounty");
          final int _cursorIndexOfReadyDaaScore = CursorUtil.getColumnIndexOrThrow(_cursor, "readyDaaScore");
          final int _cursorIndexOfLastObservedDaaScore = CursorUtil.getColumnIndexOrThrow(_cursor, "lastObservedDaaScore");
          final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
          final int _cursorIndexOfNextCheckAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "nextCheckAtMillis");
          final int _cursorIndexOfPreviousStateHash = CursorUtil.getColumnIndexOrThrow(_cursor, "previousStateHash");
          final int _cursorIndexOfLastTransitionTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "lastTransitionTransactionId");
          final int _cursorIndexOfLastTransitionBlockHash = CursorUtil.getColumnIndexOrThrow(_cursor, "lastTransitionBlockHash");
          final int _cursorIndexOfLastTransitionOperation = CursorUtil.getColumnIndexOrThrow(_cursor, "lastTransitionOperation");
          final int _cursorIndexOfLastTransitionDaaScore = CursorUtil.getColumnIndexOrThrow(_cursor, "lastTransitionDaaScore");
          final int _cursorIndexOfTerminalTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "terminalTransactionId");
          final int _cursorIndexOfTerminalBlockHash = CursorUtil.getColumnIndexOrThrow(_cursor, "terminalBlockHash");
          final int _cursorIndexOfTerminalExecutorBounty = CursorUtil.getColumnIndexOrThrow(_cursor, "terminalExecutorBounty");
          final int _cursorIndexOfLastEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "lastEventId");
          final int _cursorIndexOfLastEventHash = CursorUtil.getColumnIndexOrThrow(_cursor, "lastEventHash");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final List<InactivityStateEntity> _result = new ArrayList<InactivityStateEntity>(_cursor.getCount());
          // Each row is rebuilt the same way as in state() and appended in query order.
          while (_cursor.moveToNext()) {
            final InactivityStateEntity _item;
            final String _tmpStateHash;
            _tmpStateHash = _cursor.getString(_cursorIndexOfStateHash);
            final String _tmpRecordHash;
            _tmpRecordHash = _cursor.getString(_cursorIndexOfRecordHash);
            final int _tmpSchemaVersion;
            _tmpSchemaVersion = _cursor.getInt(_cursorIndexOfSchemaVersion);
            final String _tmpVaultId;
            _tmpVaultId = _cursor.getString(_cursorIndexOfVaultId);
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpTemplateId;
            _tmpTemplateId = _cursor.getString(_cursorIndexOfTemplateId);
            final String _tmpNetwork;
            _tmpNetwork = _cursor.getString(_cursorIndexOfNetwork);
            final String _tmpArtifactProfile;
            _tmpArtifactProfile = _cursor.getString(_cursorIndexOfArtifactProfile);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpContractTransactionId;
            _tmpContractTransactionId = _cursor.getString(_cursorIndexOfContractTransactionId);
            final long _tmpContractOutputIndex;
            _tmpContractOutputIndex = _cursor.getLong(_cursorIndexOfContractOutputIndex);
            final String _tmpContractBlockHash;
            _tmpContractBlockHash = _cursor.getString(_cursorIndexOfContractBlockHash);
            final long _tmpContractBlockDaaScore;
            _tmpContractBlockDaaScore = _cursor.getLong(_cursorIndexOfContractBlockDaaScore);
            final String _tmpCovenantId;
            _tmpCovenantId = _cursor.getString(_cursorIndexOfCovenantId);
            final long _tmpContractValue;
            _tmpContractValue = _cursor.getLong(_cursorIndexOfContractValue);
            final String _tmpContractScriptHash;
            _tmpContractScriptHash = _cursor.getString(_cursorIndexOfContractScriptHash);
            final String _tmpOwnerPublicKeyHex;
            _tmpOwnerPublicKeyHex = _cursor.getString(_cursorIndexOfOwnerPublicKeyHex);
            final long _tmpInactivityDelayDaa;
            _tmpInactivityDelayDaa = _cursor.getLong(_cursorIndexOfInactivityDelayDaa);
            final long _tmpHeartbeatCounter;
            _tmpHeartbeatCounter = _cursor.getLong(_cursorIndexOfHeartbeatCounter);
            final long _tmpMinerFee;
            _tmpMinerFee = _cursor.getLong(_cursorIndexOfMinerFee);
            final long _tmpMaxExecutorBounty;
            _tmpMaxExecutorBounty = _cursor.getLong(_cursorIndexOfMaxExecutorBounty);
            final long _tmpReadyDaaScore;
            _tmpReadyDaaScore = _cursor.getLong(_cursorIndexOfReadyDaaScore);
            final Long _tmpLastObservedDaaScore;
            if (_cursor.isNull(_cursorIndexOfLastObservedDaaScore)) {
              _tmpLastObservedDaaScore = null;
            } else {
              _tmpLastObservedDaaScore = _cursor.getLong(_cursorIndexOfLastObservedDaaScore);
            }
            final long _tmpRevision;
            _tmpRevision = _cursor.getLong(_cursorIndexOfRevision);
            final long _tmpNextCheckAtMillis;
            _tmpNextCheckAtMillis = _cursor.getLong(_cursorIndexOfNextCheckAtMillis);
            final String _tmpPreviousStateHash;
            if (_cursor.isNull(_cursorIndexOfPreviousStateHash)) {
              _tmpPreviousStateHash = null;
            } else {
              _tmpPreviousStateHash = _cursor.getString(_cursorIndexOfPreviousStateHash);
            }
            final String _tmpLastTransitionTransactionId;
            if (_cursor.isNull(_cursorIndexOfLastTransitionTransactionId)) {
              _tmpLastTransitionTransactionId = null;
            } else {
              _tmpLastTransitionTransactionId = _cursor.getString(_cursorIndexOfLastTransitionTransactionId);
            }
            final String _tmpLastTransitionBlockHash;
            if (_cursor.isNull(_cursorIndexOfLastTransitionBlockHash)) {
              _tmpLastTransitionBlockHash = null;
            } else {
              _tmpLastTransitionBlockHash = _cursor.getString(_cursorIndexOfLastTransitionBlockHash);
            }
            final String _tmpLastTransitionOperation;
            if (_cursor.isNull(_cursorIndexOfLastTransitionOperation)) {
              _tmpLastTransitionOperation = null;
            } else {
              _tmpLastTransitionOperation = _cursor.getString(_cursorIndexOfLastTransitionOperation);
            }
            final Long _tmpLastTransitionDaaScore;
            if (_cursor.isNull(_cursorIndexOfLastTransitionDaaScore)) {
              _tmpLastTransitionDaaScore = null;
            } else {
              _tmpLastTransitionDaaScore = _cursor.getLong(_cursorIndexOfLastTransitionDaaScore);
            }
            final String _tmpTerminalTransactionId;
            if (_cursor.isNull(_cursorIndexOfTerminalTransactionId)) {
              _tmpTerminalTransactionId = null;
            } else {
              _tmpTerminalTransactionId = _cursor.getString(_cursorIndexOfTerminalTransactionId);
            }
            final String _tmpTerminalBlockHash;
            if (_cursor.isNull(_cursorIndexOfTerminalBlockHash)) {
              _tmpTerminalBlockHash = null;
            } else {
              _tmpTerminalBlockHash = _cursor.getString(_cursorIndexOfTerminalBlockHash);
            }
            final Long _tmpTerminalExecutorBounty;
            if (_cursor.isNull(_cursorIndexOfTerminalExecutorBounty)) {
              _tmpTerminalExecutorBounty = null;
            } else {
              _tmpTerminalExecutorBounty = _cursor.getLong(_cursorIndexOfTerminalExecutorBounty);
            }
            final String _tmpLastEventId;
            if (_cursor.isNull(_cursorIndexOfLastEventId)) {
              _tmpLastEventId = null;
            } else {
              _tmpLastEventId = _cursor.getString(_cursorIndexOfLastEventId);
            }
            final String _tmpLastEventHash;
            if (_cursor.isNull(_cursorIndexOfLastEventHash)) {
              _tmpLastEventHash = null;
            } else {
              _tmpLastEventHash = _cursor.getString(_cursorIndexOfLastEventHash);
            }
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            final InactivityStateColumns _tmpColumns = new InactivityStateColumns(_tmpSchemaVersion,_tmpVaultId,_tmpWalletRootId,_tmpTemplateId,_tmpNetwork,_tmpArtifactProfile,_tmpStatus,_tmpContractTransactionId,_tmpContractOutputIndex,_tmpContractBlockHash,_tmpContractBlockDaaScore,_tmpCovenantId,_tmpContractValue,_tmpContractScriptHash,_tmpOwnerPublicKeyHex,_tmpInactivityDelayDaa,_tmpHeartbeatCounter,_tmpMinerFee,_tmpMaxExecutorBounty,_tmpReadyDaaScore,_tmpLastObservedDaaScore,_tmpRevision,_tmpNextCheckAtMillis,_tmpPreviousStateHash,_tmpLastTransitionTransactionId,_tmpLastTransitionBlockHash,_tmpLastTransitionOperation,_tmpLastTransitionDaaScore,_tmpTerminalTransactionId,_tmpTerminalBlockHash,_tmpTerminalExecutorBounty,_tmpLastEventId,_tmpLastEventHash,_tmpUpdatedAtMillis);
            _item = new InactivityStateEntity(_tmpColumns,_tmpStateHash,_tmpRecordHash);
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

  // Same selection as dueArmedStates, but for status 'recovery_ready': due rows of one root,
  // earliest nextCheckAtMillis first, then vaultId, up to maximumRows.
  @Override
  public Object dueRecoveryReadyStates(final String walletRootId, final long nowMillis,
      final int maximumRows, final Continuation<? super List<InactivityStateEntity>> $completion) {
    // Shares the due index with dueArmedStates, and only the status literal differs. A missing
    // index makes the statement fail to prepare here as well.
    final String _sql = "SELECT * FROM wallet_inactivity_lifecycle_states INDEXED BY idx_wallet_inactivity_lifecycle_states_due WHERE walletRootId = ? AND status = 'recovery_ready' AND nextCheckAtMillis <= ? ORDER BY nextCheckAtMillis ASC, vaultId ASC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    // The same inclusive time bound as in dueArmedStates, so rows due exactly at nowMillis are
    // included.
    _statement.bindLong(_argIndex, nowMillis);
    _argIndex = 3;
    _statement.bindLong(_argIndex, maximumRows);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<InactivityStateEntity>>() {
      @Override
      @NonNull
      public List<InactivityStateEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfStateHash = CursorUtil.getColumnIndexOrThrow(_cursor, "stateHash");
          final int _cursorIndexOfRecordHash = CursorUtil.getColumnIndexOrThrow(_cursor, "recordHash");
          final int _cursorIndexOfSchemaVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "schemaVersion");
          final int _cursorIndexOfVaultId = CursorUtil.getColumnIndexOrThrow(_cursor, "vaultId");
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfTemplateId = CursorUtil.getColumnIndexOrThrow(_cursor, "templateId");
          final int _cursorIndexOfNetwork = CursorUtil.getColumnIndexOrThrow(_cursor, "network");
          final int _cursorIndexOfArtifactProfile = CursorUtil.getColumnIndexOrThrow(_cursor, "artifactProfile");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfContractTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "contractTransactionId");
          final int _cursorIndexOfContractOutputIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "contractOutputIndex");
          final int _cursorIndexOfContractBlockHash = CursorUtil.getColumnIndexOrThrow(_cursor, "contractBlockHash");
          final int _cursorIndexOfContractBlockDaaScore = CursorUtil.getColumnIndexOrThrow(_cursor, "contractBlockDaaScore");
          final int _cursorIndexOfCovenantId = CursorUtil.getColumnIndexOrThrow(_cursor, "covenantId");
          final int _cursorIndexOfContractValue = CursorUtil.getColumnIndexOrThrow(_cursor, "contractValue");
          final int _cursorIndexOfContractScriptHash = CursorUtil.getColumnIndexOrThrow(_cursor, "contractScriptHash");
          final int _cursorIndexOfOwnerPublicKeyHex = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerPublicKeyHex");
          final int _cursorIndexOfInactivityDelayDaa = CursorUtil.getColumnIndexOrThrow(_cursor, "inactivityDelayDaa");
          final int _cursorIndexOfHeartbeatCounter = CursorUtil.getColumnIndexOrThrow(_cursor, "heartbeatCounter");
          final int _cursorIndexOfMinerFee = CursorUtil.getColumnIndexOrThrow(_cursor, "minerFee");
          final int _cursorIndexOfMaxExecutorBounty = CursorUtil.getColumnIndexOrThrow(_cursor, "maxExecutorBounty");
          final int _cursorIndexOfReadyDaaScore = CursorUtil.getColumnIndexOrThrow(_cursor, "readyDaaScore");
          final int _cursorIndexOfLastObservedDaaScore = CursorUtil.getColumnIndexOrThrow(_cursor, "lastObservedDaaScore");
          final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
          final int _cursorIndexOfNextCheckAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "nextCheckAtMillis");
          final int _cursorIndexOfPreviousStateHash = CursorUtil.getColumnIndexOrThrow(_cursor, "previousStateHash");
          final int _cursorIndexOfLastTransitionTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "lastTransitionTransactionId");
          final int _cursorIndexOfLastTransitionBlockHash = CursorUtil.getColumnIndexOrThrow(_cursor, "lastTransitionBlockHash");
          final int _cursorIndexOfLastTransitionOperation = CursorUtil.getColumnIndexOrThrow(_cursor, "lastTransitionOperation");
          final int _cursorIndexOfLastTransitionDaaScore = CursorUtil.getColumnIndexOrThrow(_cursor, "lastTransitionDaaScore");
          final int _cursorIndexOfTerminalTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "terminalTransactionId");
          final int _cursorIndexOfTerminalBlockHash = CursorUtil.getColumnIndexOrThrow(_cursor, "terminalBlockHash");
          final int _cursorIndexOfTerminalExecutorBounty = CursorUtil.getColumnIndexOrThrow(_cursor, "terminalExecutorBounty");
          final int _cursorIndexOfLastEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "lastEventId");
          final int _cursorIndexOfLastEventHash = CursorUtil.getColumnIndexOrThrow(_cursor, "lastEventHash");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          // The result is an empty list when nothing is due.
          final List<InactivityStateEntity> _result = new ArrayList<InactivityStateEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final InactivityStateEntity _item;
            final String _tmpStateHash;
            _tmpStateHash = _cursor.getString(_cursorIndexOfStateHash);
            final String _tmpRecordHash;
            _tmpRecordHash = _cursor.getString(_cursorIndexOfRecordHash);
            final int _tmpSchemaVersion;
            _tmpSchemaVersion = _cursor.getInt(_cursorIndexOfSchemaVersion);
            final String _tmpVaultId;
            _tmpVaultId = _cursor.getString(_cursorIndexOfVaultId);
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpTemplateId;
            _tmpTemplateId = _cursor.getString(_cursorIndexOfTemplateId);
            final String _tmpNetwork;
            _tmpNetwork = _cursor.getString(_cursorIndexOfNetwork);
            final String _tmpArtifactProfile;
            _tmpArtifactProfile = _cursor.getString(_cursorIndexOfArtifactProfile);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpContractTransactionId;
            _tmpContractTransactionId = _cursor.getString(_cursorIndexOfContractTransactionId);
            final long _tmpContractOutputIndex;
            _tmpContractOutputIndex = _cursor.getLong(_cursorIndexOfContractOutputIndex);
            final String _tmpContractBlockHash;
            _tmpContractBlockHash = _cursor.getString(_cursorIndexOfContractBlockHash);
            final long _tmpContractBlockDaaScore;
            _tmpContractBlockDaaScore = _cursor.getLong(_cursorIndexOfContractBlockDaaScore);
            final String _tmpCovenantId;
            _tmpCovenantId = _cursor.getString(_cursorIndexOfCovenantId);
            final long _tmpContractValue;
            _tmpContractValue = _cursor.getLong(_cursorIndexOfContractValue);
            final String _tmpContractScriptHash;
            _tmpContractScriptHash = _cursor.getString(_cursorIndexOfContractScriptHash);
            final String _tmpOwnerPublicKeyHex;
            _tmpOwnerPublicKeyHex = _cursor.getString(_cursorIndexOfOwnerPublicKeyHex);
            final long _tmpInactivityDelayDaa;
            _tmpInactivityDelayDaa = _cursor.getLong(_cursorIndexOfInactivityDelayDaa);
            final long _tmpHeartbeatCounter;
            _tmpHeartbeatCounter = _cursor.getLong(_cursorIndexOfHeartbeatCounter);
            final long _tmpMinerFee;
            _tmpMinerFee = _cursor.getLong(_cursorIndexOfMinerFee);
            final long _tmpMaxExecutorBounty;
            _tmpMaxExecutorBounty = _cursor.getLong(_cursorIndexOfMaxExecutorBounty);
            final long _tmpReadyDaaScore;
            _tmpReadyDaaScore = _cursor.getLong(_cursorIndexOfReadyDaaScore);
            final Long _tmpLastObservedDaaScore;
            if (_cursor.isNull(_cursorIndexOfLastObservedDaaScore)) {
              _tmpLastObservedDaaScore = null;
            } else {
              _tmpLastObservedDaaScore = _cursor.getLong(_cursorIndexOfLastObservedDaaScore);
            }
            final long _tmpRevision;
            _tmpRevision = _cursor.getLong(_cursorIndexOfRevision);
            final long _tmpNextCheckAtMillis;
            _tmpNextCheckAtMillis = _cursor.getLong(_cursorIndexOfNextCheckAtMillis);
            final String _tmpPreviousStateHash;
            if (_cursor.isNull(_cursorIndexOfPreviousStateHash)) {
              _tmpPreviousStateHash = null;
            } else {
              _tmpPreviousStateHash = _cursor.getString(_cursorIndexOfPreviousStateHash);
            }
            final String _tmpLastTransitionTransactionId;
            if (_cursor.isNull(_cursorIndexOfLastTransitionTransactionId)) {
              _tmpLastTransitionTransactionId = null;
            } else {
              _tmpLastTransitionTransactionId = _cursor.getString(_cursorIndexOfLastTransitionTransactionId);
            }
            final String _tmpLastTransitionBlockHash;
            if (_cursor.isNull(_cursorIndexOfLastTransitionBlockHash)) {
              _tmpLastTransitionBlockHash = null;
            } else {
              _tmpLastTransitionBlockHash = _cursor.getString(_cursorIndexOfLastTransitionBlockHash);
            }
            final String _tmpLastTransitionOperation;
            if (_cursor.isNull(_cursorIndexOfLastTransitionOperation)) {
              _tmpLastTransitionOperation = null;
            } else {
              _tmpLastTransitionOperation = _cursor.getString(_cursorIndexOfLastTransitionOperation);
            }
            final Long _tmpLastTransitionDaaScore;
            if (_cursor.isNull(_cursorIndexOfLastTransitionDaaScore)) {
              _tmpLastTransitionDaaScore = null;
            } else {
              _tmpLastTransitionDaaScore = _cursor.getLong(_cursorIndexOfLastTransitionDaaScore);
            }
            final String _tmpTerminalTransactionId;
            if (_cursor.isNull(_cursorIndexOfTerminalTransactionId)) {
              _tmpTerminalTransactionId = null;
            } else {
              _tmpTerminalTransactionId = _cursor.getString(_cursorIndexOfTerminalTransactionId);
            }
            final String _tmpTerminalBlockHash;
            if (_cursor.isNull(_cursorIndexOfTerminalBlockHash)) {
              _tmpTerminalBlockHash = null;
            } else {
              _tmpTerminalBlockHash = _cursor.getString(_cursorIndexOfTerminalBlockHash);
            }
            final Long _tmpTerminalExecutorBounty;
            if (_cursor.isNull(_cursorIndexOfTerminalExecutorBounty)) {
              _tmpTerminalExecutorBounty = null;
            } else {
              _tmpTerminalExecutorBounty = _cursor.getLong(_cursorIndexOfTerminalExecutorBounty);
            }
            final String _tmpLastEventId;
            if (_cursor.isNull(_cursorIndexOfLastEventId)) {
              _tmpLastEventId = null;
            } else {
              _tmpLastEventId = _cursor.getString(_cursorIndexOfLastEventId);
            }
            final String _tmpLastEventHash;
            if (_cursor.isNull(_cursorIndexOfLastEventHash)) {
              _tmpLastEventHash = null;
            } else {
              _tmpLastEventHash = _cursor.getString(_cursorIndexOfLastEventHash);
            }
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            final InactivityStateColumns _tmpColumns = new InactivityStateColumns(_tmpSchemaVersion,_tmpVaultId,_tmpWalletRootId,_tmpTemplateId,_tmpNetwork,_tmpArtifactProfile,_tmpStatus,_tmpContractTransactionId,_tmpContractOutputIndex,_tmpContractBlockHash,_tmpContractBlockDaaScore,_tmpCovenantId,_tmpContractValue,_tmpContractScriptHash,_tmpOwnerPublicKeyHex,_tmpInactivityDelayDaa,_tmpHeartbeatCounter,_tmpMinerFee,_tmpMaxExecutorBounty,_tmpReadyDaaScore,_tmpLastObservedDaaScore,_tmpRevision,_tmpNextCheckAtMillis,_tmpPreviousStateHash,_tmpLastTransitionTransactionId,_tmpLastTransitionBlockHash,_tmpLastTransitionOperation,_tmpLastTransitionDaaScore,_tmpTerminalTransactionId,_tmpTerminalBlockHash,_tmpTerminalExecutorBounty,_tmpLastEventId,_tmpLastEventHash,_tmpUpdatedAtMillis);
            _item = new InactivityStateEntity(_tmpColumns,_tmpStateHash,_tmpRecordHash);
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

  // Loads the checkpoint of one vault at an exact revision. It returns null when that revision was
  // never stored or was removed by pruneCheckpoints.
  @Override
  public Object checkpoint(final String walletRootId, final String vaultId, final long revision,
      final Continuation<? super InactivityCheckpointEntity> $completion) {
    // revision is matched by equality only, with no fallback to the nearest earlier revision.
    final String _sql = "SELECT * FROM wallet_inactivity_lifecycle_checkpoints WHERE walletRootId = ? AND vaultId = ? AND revision = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindString(_argIndex, vaultId);
    _argIndex = 3;
    // revision is bound as a long into the third placeholder.
    _statement.bindLong(_argIndex, revision);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<InactivityCheckpointEntity>() {
      @Override
      @Nullable
      public InactivityCheckpointEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfStateHash = CursorUtil.getColumnIndexOrThrow(_cursor, "stateHash");
          final int _cursorIndexOfRecordHash = CursorUtil.getColumnIndexOrThrow(_cursor, "recordHash");
          final int _cursorIndexOfSchemaVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "schemaVersion");
          final int _cursorIndexOfVaultId = CursorUtil.getColumnIndexOrThrow(_cursor, "vaultId");
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfTemplateId = CursorUtil.getColumnIndexOrThrow(_cursor, "templateId");
          final int _cursorIndexOfNetwork = CursorUtil.getColumnIndexOrThrow(_cursor, "network");
          final int _cursorIndexOfArtifactProfile = CursorUtil.getColumnIndexOrThrow(_cursor, "artifactProfile");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfContractTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "contractTransactionId");
          final int _cursorIndexOfContractOutputIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "contractOutputIndex");
          final int _cursorIndexOfContractBlockHash = CursorUtil.getColumnIndexOrThrow(_cursor, "contractBlockHash");
          final int _cursorIndexOfContractBlockDaaScore = CursorUtil.getColumnIndexOrThrow(_cursor, "contractBlockDaaScore");
          final int _cursorIndexOfCovenantId = CursorUtil.getColumnIndexOrThrow(_cursor, "covenantId");
          final int _cursorIndexOfContractValue = CursorUtil.getColumnIndexOrThrow(_cursor, "contractValue");
          final int _cursorIndexOfContractScriptHash = CursorUtil.getColumnIndexOrThrow(_cursor, "contractScriptHash");
          final int _cursorIndexOfOwnerPublicKeyHex = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerPublicKeyHex");
          final int _cursorIndexOfInactivityDelayDaa = CursorUtil.getColumnIndexOrThrow(_cursor, "inactivityDelayDaa");
          final int _cursorIndexOfHeartbeatCounter = CursorUtil.getColumnIndexOrThrow(_cursor, "heartbeatCounter");
          final int _cursorIndexOfMinerFee = CursorUtil.getColumnIndexOrThrow(_cursor, "minerFee");
          final int _cursorIndexOfMaxExecutorBounty = CursorUtil.getColumnIndexOrThrow(_cursor, "maxExecutorBounty");
          final int _cursorIndexOfReadyDaaScore = CursorUtil.getColumnIndexOrThrow(_cursor, "readyDaaScore");
          final int _cursorIndexOfLastObservedDaaScore = CursorUtil.getColumnIndexOrThrow(_cursor, "lastObservedDaaScore");
          final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
          final int _cursorIndexOfNextCheckAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "nextCheckAtMillis");
          final int _cursorIndexOfPreviousStateHash = CursorUtil.getColumnIndexOrThrow(_cursor, "previousStateHash");
          final int _cursorIndexOfLastTransitionTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "lastTransitionTransactionId");
          final int _cursorIndexOfLastTransitionBlockHash = CursorUtil.getColumnIndexOrThrow(_cursor, "lastTransitionBlockHash");
          final int _cursorIndexOfLastTransitionOperation = CursorUtil.getColumnIndexOrThrow(_cursor, "lastTransitionOperation");
          final int _cursorIndexOfLastTransitionDaaScore = CursorUtil.getColumnIndexOrThrow(_cursor, "lastTransitionDaaScore");
          final int _cursorIndexOfTerminalTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "terminalTransactionId");
          final int _cursorIndexOfTerminalBlockHash = CursorUtil.getColumnIndexOrThrow(_cursor, "terminalBlockHash");
          final int _cursorIndexOfTerminalExecutorBounty = CursorUtil.getColumnIndexOrThrow(_cursor, "terminalExecutorBounty");
          final int _cursorIndexOfLastEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "lastEventId");
          final int _cursorIndexOfLastEventHash = CursorUtil.getColumnIndexOrThrow(_cursor, "lastEventHash");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final InactivityCheckpointEntity _result;
          // An empty cursor yields null.
          if (_cursor.moveToFirst()) {
            final String _tmpStateHash;
            _tmpStateHash = _cursor.getString(_cursorIndexOfStateHash);
            final String _tmpRecordHash;
            _tmpRecordHash = _cursor.getString(_cursorIndexOfRecordHash);
            final int _tmpSchemaVersion;
            _tmpSchemaVersion = _cursor.getInt(_cursorIndexOfSchemaVersion);
            final String _tmpVaultId;
            _tmpVaultId = _cursor.getString(_cursorIndexOfVaultId);
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpTemplateId;
            _tmpTemplateId = _cursor.getString(_cursorIndexOfTemplateId);
            final String _tmpNetwork;
            _tmpNetwork = _cursor.getString(_cursorIndexOfNetwork);
            final String _tmpArtifactProfile;
            _tmpArtifactProfile = _cursor.getString(_cursorIndexOfArtifactProfile);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpContractTransactionId;
            _tmpContractTransactionId = _cursor.getString(_cursorIndexOfContractTransactionId);
            final long _tmpContractOutputIndex;
            _tmpContractOutputIndex = _cursor.getLong(_cursorIndexOfContractOutputIndex);
            final String _tmpContractBlockHash;
            _tmpContractBlockHash = _cursor.getString(_cursorIndexOfContractBlockHash);
            final long _tmpContractBlockDaaScore;
            _tmpContractBlockDaaScore = _cursor.getLong(_cursorIndexOfContractBlockDaaScore);
            final String _tmpCovenantId;
            _tmpCovenantId = _cursor.getString(_cursorIndexOfCovenantId);
            final long _tmpContractValue;
            _tmpContractValue = _cursor.getLong(_cursorIndexOfContractValue);
            final String _tmpContractScriptHash;
            _tmpContractScriptHash = _cursor.getString(_cursorIndexOfContractScriptHash);
            final String _tmpOwnerPublicKeyHex;
            _tmpOwnerPublicKeyHex = _cursor.getString(_cursorIndexOfOwnerPublicKeyHex);
            final long _tmpInactivityDelayDaa;
            _tmpInactivityDelayDaa = _cursor.getLong(_cursorIndexOfInactivityDelayDaa);
            final long _tmpHeartbeatCounter;
            _tmpHeartbeatCounter = _cursor.getLong(_cursorIndexOfHeartbeatCounter);
            final long _tmpMinerFee;
            _tmpMinerFee = _cursor.getLong(_cursorIndexOfMinerFee);
            final long _tmpMaxExecutorBounty;
            _tmpMaxExecutorBounty = _cursor.getLong(_cursorIndexOfMaxExecutorBounty);
            final long _tmpReadyDaaScore;
            _tmpReadyDaaScore = _cursor.getLong(_cursorIndexOfReadyDaaScore);
            final Long _tmpLastObservedDaaScore;
            if (_cursor.isNull(_cursorIndexOfLastObservedDaaScore)) {
              _tmpLastObservedDaaScore = null;
            } else {
              _tmpLastObservedDaaScore = _cursor.getLong(_cursorIndexOfLastObservedDaaScore);
            }
            final long _tmpRevision;
            _tmpRevision = _cursor.getLong(_cursorIndexOfRevision);
            final long _tmpNextCheckAtMillis;
            _tmpNextCheckAtMillis = _cursor.getLong(_cursorIndexOfNextCheckAtMillis);
            final String _tmpPreviousStateHash;
            if (_cursor.isNull(_cursorIndexOfPreviousStateHash)) {
              _tmpPreviousStateHash = null;
            } else {
              _tmpPreviousStateHash = _cursor.getString(_cursorIndexOfPreviousStateHash);
            }
            final String _tmpLastTransitionTransactionId;
            if (_cursor.isNull(_cursorIndexOfLastTransitionTransactionId)) {
              _tmpLastTransitionTransactionId = null;
            } else {
              _tmpLastTransitionTransactionId = _cursor.getString(_cursorIndexOfLastTransitionTransactionId);
            }
            final String _tmpLastTransitionBlockHash;
            if (_cursor.isNull(_cursorIndexOfLastTransitionBlockHash)) {
              _tmpLastTransitionBlockHash = null;
            } else {
              _tmpLastTransitionBlockHash = _cursor.getString(_cursorIndexOfLastTransitionBlockHash);
            }
            final String _tmpLastTransitionOperation;
            if (_cursor.isNull(_cursorIndexOfLastTransitionOperation)) {
              _tmpLastTransitionOperation = null;
            } else {
              _tmpLastTransitionOperation = _cursor.getString(_cursorIndexOfLastTransitionOperation);
            }
            final Long _tmpLastTransitionDaaScore;
            if (_cursor.isNull(_cursorIndexOfLastTransitionDaaScore)) {
              _tmpLastTransitionDaaScore = null;
            } else {
              _tmpLastTransitionDaaScore = _cursor.getLong(_cursorIndexOfLastTransitionDaaScore);
            }
            final String _tmpTerminalTransactionId;
            if (_cursor.isNull(_cursorIndexOfTerminalTransactionId)) {
              _tmpTerminalTransactionId = null;
            } else {
              _tmpTerminalTransactionId = _cursor.getString(_cursorIndexOfTerminalTransactionId);
            }
            final String _tmpTerminalBlockHash;
            if (_cursor.isNull(_cursorIndexOfTerminalBlockHash)) {
              _tmpTerminalBlockHash = null;
            } else {
              _tmpTerminalBlockHash = _cursor.getString(_cursorIndexOfTerminalBlockHash);
            }
            final Long _tmpTerminalExecutorBounty;
            if (_cursor.isNull(_cursorIndexOfTerminalExecutorBounty)) {
              _tmpTerminalExecutorBounty = null;
            } else {
              _tmpTerminalExecutorBounty = _cursor.getLong(_cursorIndexOfTerminalExecutorBounty);
            }
            final String _tmpLastEventId;
            if (_cursor.isNull(_cursorIndexOfLastEventId)) {
              _tmpLastEventId = null;
            } else {
              _tmpLastEventId = _cursor.getString(_cursorIndexOfLastEventId);
            }
            final String _tmpLastEventHash;
            if (_cursor.isNull(_cursorIndexOfLastEventHash)) {
              _tmpLastEventHash = null;
            } else {
              _tmpLastEventHash = _cursor.getString(_cursorIndexOfLastEventHash);
            }
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            final InactivityStateColumns _tmpColumns = new InactivityStateColumns(_tmpSchemaVersion,_tmpVaultId,_tmpWalletRootId,_tmpTemplateId,_tmpNetwork,_tmpArtifactProfile,_tmpStatus,_tmpContractTransactionId,_tmpContractOutputIndex,_tmpContractBlockHash,_tmpContractBlockDaaScore,_tmpCovenantId,_tmpContractValue,_tmpContractScriptHash,_tmpOwnerPublicKeyHex,_tmpInactivityDelayDaa,_tmpHeartbeatCounter,_tmpMinerFee,_tmpMaxExecutorBounty,_tmpReadyDaaScore,_tmpLastObservedDaaScore,_tmpRevision,_tmpNextCheckAtMillis,_tmpPreviousStateHash,_tmpLastTransitionTransactionId,_tmpLastTransitionBlockHash,_tmpLastTransitionOperation,_tmpLastTransitionDaaScore,_tmpTerminalTransactionId,_tmpTerminalBlockHash,_tmpTerminalExecutorBounty,_tmpLastEventId,_tmpLastEventHash,_tmpUpdatedAtMillis);
            // The row reuses InactivityStateColumns but is wrapped as an
            // InactivityCheckpointEntity, not a state entity.
            _result = new InactivityCheckpointEntity(_tmpColumns,_tmpStateHash,_tmpRecordHash);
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

  // Looks up a vault's checkpoint by its stateHash instead of by revision. It returns null when no
  // checkpoint of that vault has the hash.
  @Override
  public Object checkpointByStateHash(final String walletRootId, final String vaultId,
      final String stateHash, final Continuation<? super InactivityCheckpointEntity> $completion) {
    // There is no ORDER BY. If several checkpoints of the vault share a stateHash, LIMIT 1 returns
    // one of them without a defined choice.
    final String _sql = "SELECT * FROM wallet_inactivity_lifecycle_checkpoints WHERE walletRootId = ? AND vaultId = ? AND stateHash = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindString(_argIndex, vaultId);
    _argIndex = 3;
    _statement.bindString(_argIndex, stateHash);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<InactivityCheckpointEntity>() {
      @Override
      @Nullable
      public InactivityCheckpointEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfStateHash = CursorUtil.getColumnIndexOrThrow(_cursor, "stateHash");
          final int _cursorIndexOfRecordHash = CursorUtil.getColumnIndexOrThrow(_cursor, "recordHash");
          final int _cursorIndexOfSchemaVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "schemaVersion");
          final int _cursorIndexOfVaultId = CursorUtil.getColumnIndexOrThrow(_cursor, "vaultId");
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfTemplateId = CursorUtil.getColumnIndexOrThrow(_cursor, "templateId");
          final int _cursorIndexOfNetwork = CursorUtil.getColumnIndexOrThrow(_cursor, "network");
          final int _cursorIndexOfArtifactProfile = CursorUtil.getColumnIndexOrThrow(_cursor, "artifactProfile");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfContractTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "contractTransactionId");
          final int _cursorIndexOfContractOutputIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "contractOutputIndex");
          final int _cursorIndexOfContractBlockHash = CursorUtil.getColumnIndexOrThrow(_cursor, "contractBlockHash");
          final int _cursorIndexOfContractBlockDaaScore = CursorUtil.getColumnIndexOrThrow(_cursor, "contractBlockDaaScore");
          final int _cursorIndexOfCovenantId = CursorUtil.getColumnIndexOrThrow(_cursor, "covenantId");
          final int _cursorIndexOfContractValue = CursorUtil.getColumnIndexOrThrow(_cursor, "contractValue");
          final int _cursorIndexOfContractScriptHash = CursorUtil.getColumnIndexOrThrow(_cursor, "contractScriptHash");
          final int _cursorIndexOfOwnerPublicKeyHex = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerPublicKeyHex");
          final int _cursorIndexOfInactivityDelayDaa = CursorUtil.getColumnIndexOrThrow(_cursor, "inactivityDelayDaa");
          final int _cursorIndexOfHeartbeatCounter = CursorUtil.getColumnIndexOrThrow(_cursor, "heartbeatCounter");
          final int _cursorIndexOfMinerFee = CursorUtil.getColumnIndexOrThrow(_cursor, "minerFee");
          final int _cursorIndexOfMaxExecutorBounty = CursorUtil.getColumnIndexOrThrow(_cursor, "maxExecutorBounty");
          final int _cursorIndexOfReadyDaaScore = CursorUtil.getColumnIndexOrThrow(_cursor, "readyDaaScore");
          final int _cursorIndexOfLastObservedDaaScore = CursorUtil.getColumnIndexOrThrow(_cursor, "lastObservedDaaScore");
          final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
          final int _cursorIndexOfNextCheckAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "nextCheckAtMillis");
          final int _cursorIndexOfPreviousStateHash = CursorUtil.getColumnIndexOrThrow(_cursor, "previousStateHash");
          final int _cursorIndexOfLastTransitionTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "lastTransitionTransactionId");
          final int _cursorIndexOfLastTransitionBlockHash = CursorUtil.getColumnIndexOrThrow(_cursor, "lastTransitionBlockHash");
          final int _cursorIndexOfLastTransitionOperation = CursorUtil.getColumnIndexOrThrow(_cursor, "lastTransitionOperation");
          final int _cursorIndexOfLastTransitionDaaScore = CursorUtil.getColumnIndexOrThrow(_cursor, "lastTransitionDaaScore");
          final int _cursorIndexOfTerminalTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "terminalTransactionId");
          final int _cursorIndexOfTerminalBlockHash = CursorUtil.getColumnIndexOrThrow(_cursor, "terminalBlockHash");
          final int _cursorIndexOfTerminalExecutorBounty = CursorUtil.getColumnIndexOrThrow(_cursor, "terminalExecutorBounty");
          final int _cursorIndexOfLastEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "lastEventId");
          final int _cursorIndexOfLastEventHash = CursorUtil.getColumnIndexOrThrow(_cursor, "lastEventHash");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final InactivityCheckpointEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpStateHash;
            _tmpStateHash = _cursor.getString(_cursorIndexOfStateHash);
            final String _tmpRecordHash;
            _tmpRecordHash = _cursor.getString(_cursorIndexOfRecordHash);
            final int _tmpSchemaVersion;
            _tmpSchemaVersion = _cursor.getInt(_cursorIndexOfSchemaVersion);
            final String _tmpVaultId;
            _tmpVaultId = _cursor.getString(_cursorIndexOfVaultId);
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpTemplateId;
            _tmpTemplateId = _cursor.getString(_cursorIndexOfTemplateId);
            final String _tmpNetwork;
            _tmpNetwork = _cursor.getString(_cursorIndexOfNetwork);
            final String _tmpArtifactProfile;
            _tmpArtifactProfile = _cursor.getString(_cursorIndexOfArtifactProfile);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpContractTransactionId;
            _tmpContractTransactionId = _cursor.getString(_cursorIndexOfContractTransactionId);
            final long _tmpContractOutputIndex;
            _tmpContractOutputIndex = _cursor.getLong(_cursorIndexOfContractOutputIndex);
            final String _tmpContractBlockHash;
            _tmpContractBlockHash = _cursor.getString(_cursorIndexOfContractBlockHash);
            final long _tmpContractBlockDaaScore;
            _tmpContractBlockDaaScore = _cursor.getLong(_cursorIndexOfContractBlockDaaScore);
            final String _tmpCovenantId;
            _tmpCovenantId = _cursor.getString(_cursorIndexOfCovenantId);
            final long _tmpContractValue;
            _tmpContractValue = _cursor.getLong(_cursorIndexOfContractValue);
            final String _tmpContractScriptHash;
            _tmpContractScriptHash = _cursor.getString(_cursorIndexOfContractScriptHash);
            final String _tmpOwnerPublicKeyHex;
            _tmpOwnerPublicKeyHex = _cursor.getString(_cursorIndexOfOwnerPublicKeyHex);
            final long _tmpInactivityDelayDaa;
            _tmpInactivityDelayDaa = _cursor.getLong(_cursorIndexOfInactivityDelayDaa);
            final long _tmpHeartbeatCounter;
            _tmpHeartbeatCounter = _cursor.getLong(_cursorIndexOfHeartbeatCounter);
            final long _tmpMinerFee;
            _tmpMinerFee = _cursor.getLong(_cursorIndexOfMinerFee);
            final long _tmpMaxExecutorBounty;
            _tmpMaxExecutorBounty = _cursor.getLong(_cursorIndexOfMaxExecutorBounty);
            final long _tmpReadyDaaScore;
            _tmpReadyDaaScore = _cursor.getLong(_cursorIndexOfReadyDaaScore);
            final Long _tmpLastObservedDaaScore;
            if (_cursor.isNull(_cursorIndexOfLastObservedDaaScore)) {
              _tmpLastObservedDaaScore = null;
            } else {
              _tmpLastObservedDaaScore = _cursor.getLong(_cursorIndexOfLastObservedDaaScore);
            }
            final long _tmpRevision;
            _tmpRevision = _cursor.getLong(_cursorIndexOfRevision);
            final long _tmpNextCheckAtMillis;
            _tmpNextCheckAtMillis = _cursor.getLong(_cursorIndexOfNextCheckAtMillis);
            final String _tmpPreviousStateHash;
            if (_cursor.isNull(_cursorIndexOfPreviousStateHash)) {
              _tmpPreviousStateHash = null;
            } else {
              _tmpPreviousStateHash = _cursor.getString(_cursorIndexOfPreviousStateHash);
            }
            final String _tmpLastTransitionTransactionId;
            if (_cursor.isNull(_cursorIndexOfLastTransitionTransactionId)) {
              _tmpLastTransitionTransactionId = null;
            } else {
              _tmpLastTransitionTransactionId = _cursor.getString(_cursorIndexOfLastTransitionTransactionId);
            }
            final String _tmpLastTransitionBlockHash;
            if (_cursor.isNull(_cursorIndexOfLastTransitionBlockHash)) {
              _tmpLastTransitionBlockHash = null;
            } else {
              _tmpLastTransitionBlockHash = _cursor.getString(_cursorIndexOfLastTransitionBlockHash);
            }
            final String _tmpLastTransitionOperation;
            if (_cursor.isNull(_cursorIndexOfLastTransitionOperation)) {
              _tmpLastTransitionOperation = null;
            } else {
              _tmpLastTransitionOperation = _cursor.getString(_cursorIndexOfLastTransitionOperation);
            }
            final Long _tmpLastTransitionDaaScore;
            if (_cursor.isNull(_cursorIndexOfLastTransitionDaaScore)) {
              _tmpLastTransitionDaaScore = null;
            } else {
              _tmpLastTransitionDaaScore = _cursor.getLong(_cursorIndexOfLastTransitionDaaScore);
            }
            final String _tmpTerminalTransactionId;
            if (_cursor.isNull(_cursorIndexOfTerminalTransactionId)) {
              _tmpTerminalTransactionId = null;
            } else {
              _tmpTerminalTransactionId = _cursor.getString(_cursorIndexOfTerminalTransactionId);
            }
            final String _tmpTerminalBlockHash;
            if (_cursor.isNull(_cursorIndexOfTerminalBlockHash)) {
              _tmpTerminalBlockHash = null;
            } else {
              _tmpTerminalBlockHash = _cursor.getString(_cursorIndexOfTerminalBlockHash);
            }
            final Long _tmpTerminalExecutorBounty;
            if (_cursor.isNull(_cursorIndexOfTerminalExecutorBounty)) {
              _tmpTerminalExecutorBounty = null;
            } else {
              _tmpTerminalExecutorBounty = _cursor.getLong(_cursorIndexOfTerminalExecutorBounty);
            }
            final String _tmpLastEventId;
            if (_cursor.isNull(_cursorIndexOfLastEventId)) {
              _tmpLastEventId = null;
            } else {
              _tmpLastEventId = _cursor.getString(_cursorIndexOfLastEventId);
            }
            final String _tmpLastEventHash;
            if (_cursor.isNull(_cursorIndexOfLastEventHash)) {
              _tmpLastEventHash = null;
            } else {
              _tmpLastEventHash = _cursor.getString(_cursorIndexOfLastEventHash);
            }
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            final InactivityStateColumns _tmpColumns = new InactivityStateColumns(_tmpSchemaVersion,_tmpVaultId,_tmpWalletRootId,_tmpTemplateId,_tmpNetwork,_tmpArtifactProfile,_tmpStatus,_tmpContractTransactionId,_tmpContractOutputIndex,_tmpContractBlockHash,_tmpContractBlockDaaScore,_tmpCovenantId,_tmpContractValue,_tmpContractScriptHash,_tmpOwnerPublicKeyHex,_tmpInactivityDelayDaa,_tmpHeartbeatCounter,_tmpMinerFee,_tmpMaxExecutorBounty,_tmpReadyDaaScore,_tmpLastObservedDaaScore,_tmpRevision,_tmpNextCheckAtMillis,_tmpPreviousStateHash,_tmpLastTransitionTransactionId,_tmpLastTransitionBlockHash,_tmpLastTransitionOperation,_tmpLastTransitionDaaScore,_tmpTerminalTransactionId,_tmpTerminalBlockHash,_tmpTerminalExecutorBounty,_tmpLastEventId,_tmpLastEventHash,_tmpUpdatedAtMillis);
            // Wrapped as a checkpoint entity, as in checkpoint().
            _result = new InactivityCheckpointEntity(_tmpColumns,_tmpStateHash,_tmpRecordHash);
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

  // Returns the beneficiary snapshot stored for one checkpoint revision, sorted by slot. The
  // result is empty if no rows were stored for that revision.
  @Override
  public Object checkpointBeneficiaries(final String walletRootId, final String vaultId,
      final long revision,
      final Continuation<? super List<InactivityCheckpointBeneficiaryEntity>> $completion) {
    // Reads the checkpoint-beneficiary table, which is separate from the live beneficiary table
    // that beneficiaries() reads.
    final String _sql = "SELECT * FROM wallet_inactivity_lifecycle_checkpoint_beneficiaries WHERE walletRootId = ? AND vaultId = ? AND revision = ? ORDER BY slot ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindString(_argIndex, vaultId);
    _argIndex = 3;
    _statement.bindLong(_argIndex, revision);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<InactivityCheckpointBeneficiaryEntity>>() {
      @Override
      @NonNull
      public List<InactivityCheckpointBeneficiaryEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfVaultId = CursorUtil.getColumnIndexOrThrow(_cursor, "vaultId");
          final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
          final int _cursorIndexOfSlot = CursorUtil.getColumnIndexOrThrow(_cursor, "slot");
          final int _cursorIndexOfPublicKeyHex = CursorUtil.getColumnIndexOrThrow(_cursor, "publicKeyHex");
          final int _cursorIndexOfBps = CursorUtil.getColumnIndexOrThrow(_cursor, "bps");
          final List<InactivityCheckpointBeneficiaryEntity> _result = new ArrayList<InactivityCheckpointBeneficiaryEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final InactivityCheckpointBeneficiaryEntity _item;
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpVaultId;
            _tmpVaultId = _cursor.getString(_cursorIndexOfVaultId);
            final long _tmpRevision;
            // revision is read back as a long, even though every returned row has the value used
            // in the filter.
            _tmpRevision = _cursor.getLong(_cursorIndexOfRevision);
            final int _tmpSlot;
            _tmpSlot = _cursor.getInt(_cursorIndexOfSlot);
            final String _tmpPublicKeyHex;
            _tmpPublicKeyHex = _cursor.getString(_cursorIndexOfPublicKeyHex);
            final long _tmpBps;
            _tmpBps = _cursor.getLong(_cursorIndexOfBps);
            // Constructor order is root, vault, revision, slot, key, bps.
            _item = new InactivityCheckpointBeneficiaryEntity(_tmpWalletRootId,_tmpVaultId,_tmpRevision,_tmpSlot,_tmpPublicKeyHex,_tmpBps);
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

  // Finds one event of a vault by eventId, or returns null.
  @Override
  public Object eventById(final String walletRootId, final String vaultId, final String eventId,
      final Continuation<? super InactivityEventEntity> $completion) {
    // walletRootId and vaultId are part of the match, so an event with the same eventId under
    // another vault is not returned.
    final String _sql = "SELECT * FROM wallet_inactivity_lifecycle_events WHERE walletRootId = ? AND vaultId = ? AND eventId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindString(_argIndex, vaultId);
    _argIndex = 3;
    _statement.bindString(_argIndex, eventId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<InactivityEventEntity>() {
      @Override
      @Nullable
      public InactivityEventEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfVaultId = CursorUtil.getColumnIndexOrThrow(_cursor, "vaultId");
          final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
          final int _cursorIndexOfEventHash = CursorUtil.getColumnIndexOrThrow(_cursor, "eventHash");
          final int _cursorIndexOfRecordHash = CursorUtil.getColumnIndexOrThrow(_cursor, "recordHash");
          final int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(_cursor, "eventType");
          final int _cursorIndexOfOperation = CursorUtil.getColumnIndexOrThrow(_cursor, "operation");
          final int _cursorIndexOfExpectedRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedRevision");
          final int _cursorIndexOfResultingRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "resultingRevision");
          final int _cursorIndexOfPreviousStateHash = CursorUtil.getColumnIndexOrThrow(_cursor, "previousStateHash");
          final int _cursorIndexOfResultingStateHash = CursorUtil.getColumnIndexOrThrow(_cursor, "resultingStateHash");
          final int _cursorIndexOfTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "transactionId");
          final int _cursorIndexOfBlockHash = CursorUtil.getColumnIndexOrThrow(_cursor, "blockHash");
          final int _cursorIndexOfObservedDaaScore = CursorUtil.getColumnIndexOrThrow(_cursor, "observedDaaScore");
          final int _cursorIndexOfOccurredAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "occurredAtMillis");
          final int _cursorIndexOfRestoredCheckpointRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "restoredCheckpointRevision");
          final InactivityEventEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpVaultId;
            _tmpVaultId = _cursor.getString(_cursorIndexOfVaultId);
            final String _tmpEventId;
            _tmpEventId = _cursor.getString(_cursorIndexOfEventId);
            final String _tmpEventHash;
            _tmpEventHash = _cursor.getString(_cursorIndexOfEventHash);
            final String _tmpRecordHash;
            _tmpRecordHash = _cursor.getString(_cursorIndexOfRecordHash);
            final String _tmpEventType;
            _tmpEventType = _cursor.getString(_cursorIndexOfEventType);
            final String _tmpOperation;
            // operation is optional in the event table, so it is tested for NULL before it is
            // read.
            if (_cursor.isNull(_cursorIndexOfOperation)) {
              _tmpOperation = null;
            } else {
              _tmpOperation = _cursor.getString(_cursorIndexOfOperation);
            }
            final long _tmpExpectedRevision;
            _tmpExpectedRevision = _cursor.getLong(_cursorIndexOfExpectedRevision);
            final long _tmpResultingRevision;
            _tmpResultingRevision = _cursor.getLong(_cursorIndexOfResultingRevision);
            final String _tmpPreviousStateHash;
            // previousStateHash is read here without a null test, whereas the state table's column
            // of the same name is read with one.
            _tmpPreviousStateHash = _cursor.getString(_cursorIndexOfPreviousStateHash);
            final String _tmpResultingStateHash;
            _tmpResultingStateHash = _cursor.getString(_cursorIndexOfResultingStateHash);
            final String _tmpTransactionId;
            if (_cursor.isNull(_cursorIndexOfTransactionId)) {
              _tmpTransactionId = null;
            } else {
              _tmpTransactionId = _cursor.getString(_cursorIndexOfTransactionId);
            }
            final String _tmpBlockHash;
            if (_cursor.isNull(_cursorIndexOfBlockHash)) {
              _tmpBlockHash = null;
            } else {
              _tmpBlockHash = _cursor.getString(_cursorIndexOfBlockHash);
            }
            final Long _tmpObservedDaaScore;
            if (_cursor.isNull(_cursorIndexOfObservedDaaScore)) {
              _tmpObservedDaaScore = null;
            } else {
              _tmpObservedDaaScore = _cursor.getLong(_cursorIndexOfObservedDaaScore);
            }
            final long _tmpOccurredAtMillis;
            _tmpOccurredAtMillis = _cursor.getLong(_cursorIndexOfOccurredAtMillis);
            // restoredCheckpointRevision stays null unless the column holds a number.
            final Long _tmpRestoredCheckpointRevision;
            if (_cursor.isNull(_cursorIndexOfRestoredCheckpointRevision)) {
              _tmpRestoredCheckpointRevision = null;
            } else {
              _tmpRestoredCheckpointRevision = _cursor.getLong(_cursorIndexOfRestoredCheckpointRevision);
            }
            // Sixteen positional arguments in table-column order.
            _result = new InactivityEventEntity(_tmpWalletRootId,_tmpVaultId,_tmpEventId,_tmpEventHash,_tmpRecordHash,_tmpEventType,_tmpOperation,_tmpExpectedRevision,_tmpResultingRevision,_tmpPreviousStateHash,_tmpResultingStateHash,_tmpTransactionId,_tmpBlockHash,_tmpObservedDaaScore,_tmpOccurredAtMillis,_tmpRestoredCheckpointRevision);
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

  // Finds one event of a vault by its eventHash, or returns null.
  @Override
  public Object eventByHash(final String walletRootId, final String vaultId, final String eventHash,
      final Continuation<? super InactivityEventEntity> $completion) {
    // There is no ORDER BY. If two events of a vault share a hash, one of them is returned without
    // a defined choice.
    final String _sql = "SELECT * FROM wallet_inactivity_lifecycle_events WHERE walletRootId = ? AND vaultId = ? AND eventHash = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindString(_argIndex, vaultId);
    _argIndex = 3;
    _statement.bindString(_argIndex, eventHash);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<InactivityEventEntity>() {
      @Override
      @Nullable
      public InactivityEventEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfVaultId = CursorUtil.getColumnIndexOrThrow(_cursor, "vaultId");
          final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
          final int _cursorIndexOfEventHash = CursorUtil.getColumnIndexOrThrow(_cursor, "eventHash");
          final int _cursorIndexOfRecordHash = CursorUtil.getColumnIndexOrThrow(_cursor, "recordHash");
          final int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(_cursor, "eventType");
          final int _cursorIndexOfOperation = CursorUtil.getColumnIndexOrThrow(_cursor, "operation");
          final int _cursorIndexOfExpectedRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedRevision");
          final int _cursorIndexOfResultingRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "resultingRevision");
          final int _cursorIndexOfPreviousStateHash = CursorUtil.getColumnIndexOrThrow(_cursor, "previousStateHash");
          final int _cursorIndexOfResultingStateHash = CursorUtil.getColumnIndexOrThrow(_cursor, "resultingStateHash");
          final int _cursorIndexOfTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "transactionId");
          final int _cursorIndexOfBlockHash = CursorUtil.getColumnIndexOrThrow(_cursor, "blockHash");
          final int _cursorIndexOfObservedDaaScore = CursorUtil.getColumnIndexOrThrow(_cursor, "observedDaaScore");
          final int _cursorIndexOfOccurredAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "occurredAtMillis");
          final int _cursorIndexOfRestoredCheckpointRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "restoredCheckpointRevision");
          final InactivityEventEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpVaultId;
            _tmpVaultId = _cursor.getString(_cursorIndexOfVaultId);
            final String _tmpEventId;
            _tmpEventId = _cursor.getString(_cursorIndexOfEventId);
            final String _tmpEventHash;
            _tmpEventHash = _cursor.getString(_cursorIndexOfEventHash);
            final String _tmpRecordHash;
            _tmpRecordHash = _cursor.getString(_cursorIndexOfRecordHash);
            final String _tmpEventType;
            _tmpEventType = _cursor.getString(_cursorIndexOfEventType);
            final String _tmpOperation;
            if (_cursor.isNull(_cursorIndexOfOperation)) {
              _tmpOperation = null;
            } else {
              _tmpOperation = _cursor.getString(_cursorIndexOfOperation);
            }
            final long _tmpExpectedRevision;
            _tmpExpectedRevision = _cursor.getLong(_cursorIndexOfExpectedRevision);
            final long _tmpResultingRevision;
            _tmpResultingRevision = _cursor.getLong(_cursorIndexOfResultingRevision);
            final String _tmpPreviousStateHash;
            _tmpPreviousStateHash = _cursor.getString(_cursorIndexOfPreviousStateHash);
            final String _tmpResultingStateHash;
            _tmpResultingStateHash = _cursor.getString(_cursorIndexOfResultingStateHash);
            final String _tmpTransactionId;
            if (_cursor.isNull(_cursorIndexOfTransactionId)) {
              _tmpTransactionId = null;
            } else {
              _tmpTransactionId = _cursor.getString(_cursorIndexOfTransactionId);
            }
            final String _tmpBlockHash;
            if (_cursor.isNull(_cursorIndexOfBlockHash)) {
              _tmpBlockHash = null;
            } else {
              _tmpBlockHash = _cursor.getString(_cursorIndexOfBlockHash);
            }
            final Long _tmpObservedDaaScore;
            if (_cursor.isNull(_cursorIndexOfObservedDaaScore)) {
              _tmpObservedDaaScore = null;
            } else {
              _tmpObservedDaaScore = _cursor.getLong(_cursorIndexOfObservedDaaScore);
            }
            final long _tmpOccurredAtMillis;
            _tmpOccurredAtMillis = _cursor.getLong(_cursorIndexOfOccurredAtMillis);
            final Long _tmpRestoredCheckpointRevision;
            if (_cursor.isNull(_cursorIndexOfRestoredCheckpointRevision)) {
              _tmpRestoredCheckpointRevision = null;
            } else {
              _tmpRestoredCheckpointRevision = _cursor.getLong(_cursorIndexOfRestoredCheckpointRevision);
            }
            // Built the same way as in eventById.
            _result = new InactivityEventEntity(_tmpWalletRootId,_tmpVaultId,_tmpEventId,_tmpEventHash,_tmpRecordHash,_tmpEventType,_tmpOperation,_tmpExpectedRevision,_tmpResultingRevision,_tmpPreviousStateHash,_tmpResultingStateHash,_tmpTransactionId,_tmpBlockHash,_tmpObservedDaaScore,_tmpOccurredAtMillis,_tmpRestoredCheckpointRevision);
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

  // Loads one intent by its three-part key, or returns null.
  @Override
  public Object intent(final String walletRootId, final String vaultId, final String intentId,
      final Continuation<? super InactivityIntentEntity> $completion) {
    // Uses the same key columns as the WHERE clause of the intent update.
    final String _sql = "SELECT * FROM wallet_inactivity_lifecycle_intents WHERE walletRootId = ? AND vaultId = ? AND intentId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindString(_argIndex, vaultId);
    _argIndex = 3;
    _statement.bindString(_argIndex, intentId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<InactivityIntentEntity>() {
      @Override
      @Nullable
      public InactivityIntentEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfVaultId = CursorUtil.getColumnIndexOrThrow(_cursor, "vaultId");
          final int _cursorIndexOfIntentId = CursorUtil.getColumnIndexOrThrow(_cursor, "intentId");
          final int _cursorIndexOfExpectedRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedRevision");
          final int _cursorIndexOfExpectedStateHash = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedStateHash");
          final int _cursorIndexOfOperation = CursorUtil.getColumnIndexOrThrow(_cursor, "operation");
          final int _cursorIndexOfContractTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "contractTransactionId");
          final int _cursorIndexOfContractOutputIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "contractOutputIndex");
          final int _cursorIndexOfCandidateTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "candidateTransactionId");
          final int _cursorIndexOfGeneration = CursorUtil.getColumnIndexOrThrow(_cursor, "generation");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final int _cursorIndexOfResolvedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "resolvedAtMillis");
          final int _cursorIndexOfRecordHash = CursorUtil.getColumnIndexOrThrow(_cursor, "recordHash");
          final InactivityIntentEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpVaultId;
            _tmpVaultId = _cursor.getString(_cursorIndexOfVaultId);
            final String _tmpIntentId;
            _tmpIntentId = _cursor.getString(_cursorIndexOfIntentId);
            final long _tmpExpectedRevision;
            _tmpExpectedRevision = _cursor.getLong(_cursorIndexOfExpectedRevision);
            final String _tmpExpectedStateHash;
            _tmpExpectedStateHash = _cursor.getString(_cursorIndexOfExpectedStateHash);
            final String _tmpOperation;
            // operation is required for intents, unlike for events, and is read without a null
            // test.
            _tmpOperation = _cursor.getString(_cursorIndexOfOperation);
            final String _tmpContractTransactionId;
            _tmpContractTransactionId = _cursor.getString(_cursorIndexOfContractTransactionId);
            final long _tmpContractOutputIndex;
            _tmpContractOutputIndex = _cursor.getLong(_cursorIndexOfContractOutputIndex);
            final String _tmpCandidateTransactionId;
            // candidateTransactionId is optional.
            if (_cursor.isNull(_cursorIndexOfCandidateTransactionId)) {
              _tmpCandidateTransactionId = null;
            } else {
              _tmpCandidateTransactionId = _cursor.getString(_cursorIndexOfCandidateTransactionId);
            }
            final long _tmpGeneration;
            _tmpGeneration = _cursor.getLong(_cursorIndexOfGeneration);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            final Long _tmpResolvedAtMillis;
            // resolvedAtMillis is set to null when the column is NULL, rather than read as 0.
            if (_cursor.isNull(_cursorIndexOfResolvedAtMillis)) {
              _tmpResolvedAtMillis = null;
            } else {
              _tmpResolvedAtMillis = _cursor.getLong(_cursorIndexOfResolvedAtMillis);
            }
            final String _tmpRecordHash;
            _tmpRecordHash = _cursor.getString(_cursorIndexOfRecordHash);
            // Fifteen positional arguments, in the same order the insert adapter binds them.
            _result = new InactivityIntentEntity(_tmpWalletRootId,_tmpVaultId,_tmpIntentId,_tmpExpectedRevision,_tmpExpectedStateHash,_tmpOperation,_tmpContractTransactionId,_tmpContractOutputIndex,_tmpCandidateTransactionId,_tmpGeneration,_tmpStatus,_tmpCreatedAtMillis,_tmpUpdatedAtMillis,_tmpResolvedAtMillis,_tmpRecordHash);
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

  // Lists a vault's intents with status 'pending', ordered by lowest generation, then oldest
  // createdAtMillis, then intentId, up to maximumRows.
  @Override
  public Object pendingIntents(final String walletRootId, final String vaultId, final int maximumRows,
      final Continuation<? super List<InactivityIntentEntity>> $completion) {
    // INDEXED BY pins the generation/status index, so the query fails to prepare if that index is
    // missing. Example: pending intents (gen 2, t 10), (gen 1, t 50) and (gen 1, t 20) come back
    // as (1, 20), (1, 50), (2, 10).
    final String _sql = "SELECT * FROM wallet_inactivity_lifecycle_intents INDEXED BY idx_wallet_inactivity_lifecycle_intents_generation_status WHERE walletRootId = ? AND vaultId = ? AND status = 'pending' ORDER BY generation ASC, createdAtMillis ASC, intentId ASC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindString(_argIndex, vaultId);
    _argIndex = 3;
    // A negative maximumRows returns every pending intent, and 0 returns none.
    _statement.bindLong(_argIndex, maximumRows);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<InactivityIntentEntity>>() {
      @Override
      @NonNull
      public List<InactivityIntentEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfVaultId = CursorUtil.getColumnIndexOrThrow(_cursor, "vaultId");
          final int _cursorIndexOfIntentId = CursorUtil.getColumnIndexOrThrow(_cursor, "intentId");
          final int _cursorIndexOfExpectedRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedRevision");
          final int _cursorIndexOfExpectedStateHash = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedStateHash");
          final int _cursorIndexOfOperation = CursorUtil.getColumnIndexOrThrow(_cursor, "operation");
          final int _cursorIndexOfContractTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "contractTransactionId");
          final int _cursorIndexOfContractOutputIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "contractOutputIndex");
          final int _cursorIndexOfCandidateTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "candidateTransactionId");
          final int _cursorIndexOfGeneration = CursorUtil.getColumnIndexOrThrow(_cursor, "generation");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final int _cursorIndexOfResolvedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "resolvedAtMillis");
          final int _cursorIndexOfRecordHash = CursorUtil.getColumnIndexOrThrow(_cursor, "recordHash");
          final List<InactivityIntentEntity> _result = new ArrayList<InactivityIntentEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final InactivityIntentEntity _item;
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpVaultId;
            _tmpVaultId = _cursor.getString(_cursorIndexOfVaultId);
            final String _tmpIntentId;
            _tmpIntentId = _cursor.getString(_cursorIndexOfIntentId);
            final long _tmpExpectedRevision;
            _tmpExpectedRevision = _cursor.getLong(_cursorIndexOfExpectedRevision);
            final String _tmpExpectedStateHash;
            _tmpExpectedStateHash = _cursor.getString(_cursorIndexOfExpectedStateHash);
            final String _tmpOperation;
            _tmpOperation = _cursor.getString(_cursorIndexOfOperation);
            final String _tmpContractTransactionId;
            _tmpContractTransactionId = _cursor.getString(_cursorIndexOfContractTransactionId);
            final long _tmpContractOutputIndex;
            _tmpContractOutputIndex = _cursor.getLong(_cursorIndexOfContractOutputIndex);
            final String _tmpCandidateTransactionId;
            if (_cursor.isNull(_cursorIndexOfCandidateTransactionId)) {
              _tmpCandidateTransactionId = null;
            } else {
              _tmpCandidateTransactionId = _cursor.getString(_cursorIndexOfCandidateTransactionId);
            }
            final long _tmpGeneration;
            _tmpGeneration = _cursor.getLong(_cursorIndexOfGeneration);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            final Long _tmpResolvedAtMillis;
            if (_cursor.isNull(_cursorIndexOfResolvedAtMillis)) {
              _tmpResolvedAtMillis = null;
            } else {
              _tmpResolvedAtMillis = _cursor.getLong(_cursorIndexOfResolvedAtMillis);
            }
            final String _tmpRecordHash;
            _tmpRecordHash = _cursor.getString(_cursorIndexOfRecordHash);
            // The list keeps the row order produced by the SQL.
            _item = new InactivityIntentEntity(_tmpWalletRootId,_tmpVaultId,_tmpIntentId,_tmpExpectedRevision,_tmpExpectedStateHash,_tmpOperation,_tmpContractTransactionId,_tmpContractOutputIndex,_tmpCandidateTransactionId,_tmpGeneration,_tmpStatus,_tmpCreatedAtMillis,_tmpUpdatedAtMillis,_tmpResolvedAtMillis,_tmpRecordHash);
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

  // Reports whether the vault has any intent with status 'pending'.
  @Override
  public Object hasPendingIntent(final String walletRootId, final String vaultId,
      final Continuation<? super Boolean> $completion) {
    // EXISTS with LIMIT 1 stops at the first pending row.
    final String _sql = "SELECT EXISTS(SELECT 1 FROM wallet_inactivity_lifecycle_intents WHERE walletRootId = ? AND vaultId = ? AND status = 'pending' LIMIT 1)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindString(_argIndex, vaultId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Boolean>() {
      @Override
      @NonNull
      public Boolean call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Boolean _result;
          // A cursor with no row is treated as false, the same fallback that hasStatesForRoot
          // uses.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            // A non-zero value means at least one pending intent exists.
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

  // Lists the intents of one generation of a vault, whatever their status, up to maximumRows.
  @Override
  public Object intentsForGeneration(final String walletRootId, final String vaultId,
      final long generation, final int maximumRows,
      final Continuation<? super List<InactivityIntentEntity>> $completion) {
    // Rows are sorted by status first, so intents with equal status sit together. Within a status,
    // the oldest createdAtMillis comes first, then intentId. INDEXED BY makes a missing index a
    // prepare error.
    final String _sql = "SELECT * FROM wallet_inactivity_lifecycle_intents INDEXED BY idx_wallet_inactivity_lifecycle_intents_generation_status WHERE walletRootId = ? AND vaultId = ? AND generation = ? ORDER BY status ASC, createdAtMillis ASC, intentId ASC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindString(_argIndex, vaultId);
    _argIndex = 3;
    _statement.bindLong(_argIndex, generation);
    _argIndex = 4;
    // maximumRows binds as the fourth placeholder, after root, vault and generation.
    _statement.bindLong(_argIndex, maximumRows);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<InactivityIntentEntity>>() {
      @Override
      @NonNull
      public List<InactivityIntentEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfVaultId = CursorUtil.getColumnIndexOrThrow(_cursor, "vaultId");
          final int _cursorIndexOfIntentId = CursorUtil.getColumnIndexOrThrow(_cursor, "intentId");
          final int _cursorIndexOfExpectedRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedRevision");
          final int _cursorIndexOfExpectedStateHash = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedStateHash");
          final int _cursorIndexOfOperation = CursorUtil.getColumnIndexOrThrow(_cursor, "operation");
          final int _cursorIndexOfContractTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "contractTransactionId");
          final int _cursorIndexOfContractOutputIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "contractOutputIndex");
          final int _cursorIndexOfCandidateTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "candidateTransactionId");
          final int _cursorIndexOfGeneration = CursorUtil.getColumnIndexOrThrow(_cursor, "generation");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final int _cursorIndexOfResolvedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "resolvedAtMillis");
          final int _cursorIndexOfRecordHash = CursorUtil.getColumnIndexOrThrow(_cursor, "recordHash");
          final List<InactivityIntentEntity> _result = new ArrayList<InactivityIntentEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final InactivityIntentEntity _item;
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpVaultId;
            _tmpVaultId = _cursor.getString(_cursorIndexOfVaultId);
            final String _tmpIntentId;
            _tmpIntentId = _cursor.getString(_cursorIndexOfIntentId);
            final long _tmpExpectedRevision;
            _tmpExpectedRevision = _cursor.getLong(_cursorIndexOfExpectedRevision);
            final String _tmpExpectedStateHash;
            _tmpExpectedStateHash = _cursor.getString(_cursorIndexOfExpectedStateHash);
            final String _tmpOperation;
            _tmpOperation = _cursor.getString(_cursorIndexOfOperation);
            final String _tmpContractTransactionId;
            _tmpContractTransactionId = _cursor.getString(_cursorIndexOfContractTransactionId);
            final long _tmpContractOutputIndex;
            _tmpContractOutputIndex = _cursor.getLong(_cursorIndexOfContractOutputIndex);
            final String _tmpCandidateTransactionId;
            if (_cursor.isNull(_cursorIndexOfCandidateTransactionId)) {
              _tmpCandidateTransactionId = null;
            } else {
              _tmpCandidateTransactionId = _cursor.getString(_cursorIndexOfCandidateTransactionId);
            }
            final long _tmpGeneration;
            _tmpGeneration = _cursor.getLong(_cursorIndexOfGeneration);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            final Long _tmpResolvedAtMillis;
            if (_cursor.isNull(_cursorIndexOfResolvedAtMillis)) {
              _tmpResolvedAtMillis = null;
            } else {
              _tmpResolvedAtMillis = _cursor.getLong(_cursorIndexOfResolvedAtMillis);
            }
            final String _tmpRecordHash;
            _tmpRecordHash = _cursor.getString(_cursorIndexOfRecordHash);
            // Built the same way as in intent().
            _item = new InactivityIntentEntity(_tmpWalletRootId,_tmpVaultId,_tmpIntentId,_tmpExpectedRevision,_tmpExpectedStateHash,_tmpOperation,_tmpContractTransactionId,_tmpContractOutputIndex,_tmpCandidateTransactionId,_tmpGeneration,_tmpStatus,_tmpCreatedAtMillis,_tmpUpdatedAtMillis,_tmpResolvedAtMillis,_tmpRecordHash);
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

  // Lists the intents that reference one contract outpoint of a vault. They are ordered by newest
  // generation, then newest createdAtMillis, then intentId descending, up to maximumRows.
  @Override
  public Object intentsForOutpoint(final String walletRootId, final String vaultId,
      final String contractTransactionId, final long contractOutputIndex, final int maximumRows,
      final Continuation<? super List<InactivityIntentEntity>> $completion) {
    // The sort order is the reverse of pendingIntents', and status is not filtered, so resolved
    // and pending intents both appear. Example: intents with (generation, time) of (3, 5), (3, 9)
    // and (1, 20) come back as (3, 9), (3, 5), (1, 20).
    final String _sql = "SELECT * FROM wallet_inactivity_lifecycle_intents INDEXED BY idx_wallet_inactivity_lifecycle_intents_outpoint WHERE walletRootId = ? AND vaultId = ? AND contractTransactionId = ? AND contractOutputIndex = ? ORDER BY generation DESC, createdAtMillis DESC, intentId DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindString(_argIndex, vaultId);
    _argIndex = 3;
    _statement.bindString(_argIndex, contractTransactionId);
    _argIndex = 4;
    _statement.bindLong(_argIndex, contractOutputIndex);
    _argIndex = 5;
    // Five placeholders in order: root, vault, transaction id, output index, limit.
    _statement.bindLong(_argIndex, maximumRows);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<InactivityIntentEntity>>() {
      @Override
      @NonNull
      public List<InactivityIntentEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfVaultId = CursorUtil.getColumnIndexOrThrow(_cursor, "vaultId");
          final int _cursorIndexOfIntentId = CursorUtil.getColumnIndexOrThrow(_cursor, "intentId");
          final int _cursorIndexOfExpectedRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedRevision");
          final int _cursorIndexOfExpectedStateHash = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedStateHash");
          final int _cursorIndexOfOperation = CursorUtil.getColumnIndexOrThrow(_cursor, "operation");
          final int _cursorIndexOfContractTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "contractTransactionId");
          final int _cursorIndexOfContractOutputIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "contractOutputIndex");
          final int _cursorIndexOfCandidateTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "candidateTransactionId");
          final int _cursorIndexOfGeneration = CursorUtil.getColumnIndexOrThrow(_cursor, "generation");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final int _cursorIndexOfResolvedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "resolvedAtMillis");
          final int _cursorIndexOfRecordHash = CursorUtil.getColumnIndexOrThrow(_cursor, "recordHash");
          final List<InactivityIntentEntity> _result = new ArrayList<InactivityIntentEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final InactivityIntentEntity _item;
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpVaultId;
            _tmpVaultId = _cursor.getString(_cursorIndexOfVaultId);
            final String _tmpIntentId;
            _tmpIntentId = _cursor.getString(_cursorIndexOfIntentId);
            final long _tmpExpectedRevision;
            _tmpExpectedRevision = _cursor.getLong(_cursorIndexOfExpectedRevision);
            final String _tmpExpectedStateHash;
            _tmpExpectedStateHash = _cursor.getString(_cursorIndexOfExpectedStateHash);
            final String _tmpOperation;
            _tmpOperation = _cursor.getString(_cursorIndexOfOperation);
            final String _tmpContractTransactionId;
            _tmpContractTransactionId = _cursor.getString(_cursorIndexOfContractTransactionId);
            final long _tmpContractOutputIndex;
            _tmpContractOutputIndex = _cursor.getLong(_cursorIndexOfContractOutputIndex);
            final String _tmpCandidateTransactionId;
            if (_cursor.isNull(_cursorIndexOfCandidateTransactionId)) {
              _tmpCandidateTransactionId = null;
            } else {
              _tmpCandidateTransactionId = _cursor.getString(_cursorIndexOfCandidateTransactionId);
            }
            final long _tmpGeneration;
            _tmpGeneration = _cursor.getLong(_cursorIndexOfGeneration);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            final Long _tmpResolvedAtMillis;
            if (_cursor.isNull(_cursorIndexOfResolvedAtMillis)) {
              _tmpResolvedAtMillis = null;
            } else {
              _tmpResolvedAtMillis = _cursor.getLong(_cursorIndexOfResolvedAtMillis);
            }
            final String _tmpRecordHash;
            _tmpRecordHash = _cursor.getString(_cursorIndexOfRecordHash);
            _item = new InactivityIntentEntity(_tmpWalletRootId,_tmpVaultId,_tmpIntentId,_tmpExpectedRevision,_tmpExpectedStateHash,_tmpOperation,_tmpContractTransactionId,_tmpContractOutputIndex,_tmpCandidateTransactionId,_tmpGeneration,_tmpStatus,_tmpCreatedAtMillis,_tmpUpdatedAtMillis,_tmpResolvedAtMillis,_tmpRecordHash);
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

  // Counts every intent of a vault, whatever its status.
  @Override
  public Object intentCount(final String walletRootId, final String vaultId,
      final Continuation<? super Integer> $completion) {
    // COUNT(*) always yields exactly one row, holding 0 when the vault has no intents.
    final String _sql = "SELECT COUNT(*) FROM wallet_inactivity_lifecycle_intents WHERE walletRootId = ? AND vaultId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindString(_argIndex, vaultId);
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
            // The count is read as an int from column 0.
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            // COUNT(*) always returns one row, so this branch is only a fallback that returns 0.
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

  // Returns an empty list because every field these entities store is a String or a number that
  // SQLite holds natively. The DAO therefore needs no type converter.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
