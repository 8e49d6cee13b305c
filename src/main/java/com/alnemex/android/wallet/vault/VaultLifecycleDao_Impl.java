/*
 * Keeps wallet vault lifecycle data in four SQLite tables through Room: current states, checkpoint
 * snapshots that share the state's 28 columns, an event log, and intents that move from pending to
 * a resolved status. Single writes use insertion or update adapters and shared prepared
 * statements, each in its own transaction. Reads bind a pooled query, copy each cursor row into an
 * entity and then release the query. Intent updates are compare-and-set statements, so a row count
 * of 0 means the row had already changed. Composite public operations run their superclass body
 * inside one withTransaction block, so any calls that body makes here commit or roll back
 * together.
 */
package com.alnemex.android.wallet.vault;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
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
 * Every adapter and shared statement below is created once per instance against the single
 * database passed to the constructor. All reads and writes in the methods go through that same
 * handle.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class VaultLifecycleDao_Impl extends VaultLifecycleDao {
  // Database handle used by every adapter, statement and transaction here. A
  // beginTransaction/endTransaction pair opened below while another transaction is already open on
  // this handle nests inside it. The outer transaction is then committed or rolled back as a
  // whole, and it rolls back if any nested level ends without being marked successful.
  private final RoomDatabase __db;

  // Inserts a whole state row with OR IGNORE, so a row that would break a uniqueness constraint is
  // skipped without raising. insertState reports that case to its caller through the returned row
  // id rather than through an exception.
  private final EntityInsertionAdapter<VaultLifecycleStateEntity> __insertionAdapterOfVaultLifecycleStateEntity;

  // Inserts checkpoint snapshots with OR ABORT. A row that conflicts with an existing one makes
  // the insert throw, and the transaction opened by insertCheckpoint rolls back instead of keeping
  // or replacing the old snapshot.
  private final EntityInsertionAdapter<VaultLifecycleCheckpointEntity> __insertionAdapterOfVaultLifecycleCheckpointEntity;

  // Appends event rows with OR ABORT, so inserting an event whose key already exists throws
  // instead of being ignored. Callers that may retry an event can look it up first with eventById
  // or eventByHash.
  private final EntityInsertionAdapter<VaultLifecycleEventEntity> __insertionAdapterOfVaultLifecycleEventEntity;

  // Inserts intents with OR IGNORE. A duplicate intent is skipped, and insertIntent returns -1 for
  // it instead of a new row id.
  private final EntityInsertionAdapter<VaultLifecycleIntentEntity> __insertionAdapterOfVaultLifecycleIntentEntity;

  // Rewrites every column of the state row found by walletRootId and vaultId. Because the match is
  // on those two keys and not on stateHash, the hash and revision can change in place from one
  // update to the next.
  private final EntityDeletionOrUpdateAdapter<VaultLifecycleStateEntity> __updateAdapterOfVaultLifecycleStateEntity;

  // Shared statement for rebindPendingIntent. acquire hands out the one cached compiled statement,
  // or compiles a fresh one when another caller is holding it, and release gives it back. For that
  // reason every use below releases it in a finally block.
  private final SharedSQLiteStatement __preparedStmtOfRebindPendingIntent;

  // Shared statement that moves an intent from one status to another only if it still has the
  // expected status, stamping resolvedAtMillis and clearing activeOutpointKey.
  private final SharedSQLiteStatement __preparedStmtOfCompareAndSetIntentStatus;

  // Shared statement that marks a matching intent as observed. Its WHERE clause checks nearly
  // every stored field, so a stale caller changes nothing.
  private final SharedSQLiteStatement __preparedStmtOfObserveIntent;

  // Shared delete that trims old checkpoints for one vault, keeping the newest revisions and those
  // referenced by cancelled or expired intents.
  private final SharedSQLiteStatement __preparedStmtOfPruneCheckpoints;

  // Shared delete that trims the event log for one vault down to a caller-given number of newest
  // events.
  private final SharedSQLiteStatement __preparedStmtOfPruneEvents;

  // Shared delete of the state rows that belong to one wallet root.
  private final SharedSQLiteStatement __preparedStmtOfClearWallet;

  // Wires each adapter and statement to the given database. No SQL runs here; each createQuery
  // string is only handed to SQLite when its statement is first prepared.
  public VaultLifecycleDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // Insertion adapter for current states. Its bind method must keep the exact placeholder order
    // of its createQuery text.
    this.__insertionAdapterOfVaultLifecycleStateEntity = new EntityInsertionAdapter<VaultLifecycleStateEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The column list fixes the placeholder numbers used in bind below: 1 is stateHash, 2
        // through 28 come from the columns object, and updatedAtMillis ends the list at 28. Adding
        // a column means extending this list, the 28 question marks, and the binds, all at the
        // same position.
        return "INSERT OR IGNORE INTO `wallet_vault_lifecycle_states` (`stateHash`,`schemaVersion`,`vaultId`,`walletRootId`,`templateId`,`network`,`variant`,`artifactProfile`,`status`,`contractTransactionId`,`contractOutputIndex`,`covenantId`,`contractValue`,`contractScriptHash`,`readyDaaScore`,`lastObservedDaaScore`,`revision`,`nextCheckAtMillis`,`previousStateHash`,`lastTransitionTransactionId`,`lastTransitionBlockHash`,`lastTransitionOperation`,`lastTransitionDaaScore`,`terminalTransactionId`,`terminalBlockHash`,`lastEventId`,`lastEventHash`,`updatedAtMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final VaultLifecycleStateEntity entity) {
        // stateHash lives on the entity itself rather than in the columns object and always takes
        // placeholder 1. All remaining values come from the one getColumns() result captured on
        // the next line.
        statement.bindString(1, entity.getStateHash());
        final VaultLifecycleStateColumns _columns = entity.getColumns();
        // Required columns are bound without a null check. bindString throws on a null String, so
        // a state missing any of the values from vaultId to contractScriptHash cannot be inserted.
        statement.bindLong(2, _columns.getSchemaVersion());
        statement.bindString(3, _columns.getVaultId());
        statement.bindString(4, _columns.getWalletRootId());
        statement.bindString(5, _columns.getTemplateId());
        statement.bindString(6, _columns.getNetwork());
        statement.bindString(7, _columns.getVariant());
        statement.bindString(8, _columns.getArtifactProfile());
        statement.bindString(9, _columns.getStatus());
        statement.bindString(10, _columns.getContractTransactionId());
        statement.bindLong(11, _columns.getContractOutputIndex());
        statement.bindString(12, _columns.getCovenantId());
        statement.bindLong(13, _columns.getContractValue());
        statement.bindString(14, _columns.getContractScriptHash());
        // Nullable Long values are checked before binding, because passing a null Long to bindLong
        // would throw a NullPointerException when Java unboxes it. Example: a state whose
        // readyDaaScore is null stores SQL NULL at 15, while one holding 1200 stores 1200.
        if (_columns.getReadyDaaScore() == null) {
          statement.bindNull(15);
        } else {
          statement.bindLong(15, _columns.getReadyDaaScore());
        }
        if (_columns.getLastObservedDaaScore() == null) {
          statement.bindNull(16);
        } else {
          statement.bindLong(16, _columns.getLastObservedDaaScore());
        }
        // revision and nextCheckAtMillis are primitive values, so they go straight to bindLong
        // with no null branch.
        statement.bindLong(17, _columns.getRevision());
        statement.bindLong(18, _columns.getNextCheckAtMillis());
        // The optional strings from previousStateHash through lastEventHash, placeholders 19 to
        // 27, use the same pattern. A null value becomes SQL NULL, which the read mappers turn
        // back into null through their isNull checks.
        if (_columns.getPreviousStateHash() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, _columns.getPreviousStateHash());
        }
        if (_columns.getLastTransitionTransactionId() == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, _columns.getLastTransitionTransactionId());
        }
        if (_columns.getLastTransitionBlockHash() == null) {
          statement.bindNull(21);
        } else {
          statement.bindString(21, _columns.getLastTransitionBlockHash());
        }
        if (_columns.getLastTransitionOperation() == null) {
          statement.bindNull(22);
        } else {
          statement.bindString(22, _columns.getLastTransitionOperation());
        }
        // lastTransitionDaaScore is the only optional Long in the middle of the optional string
        // block, so it uses bindLong rather than bindString.
        if (_columns.getLastTransitionDaaScore() == null) {
          statement.bindNull(23);
        } else {
          statement.bindLong(23, _columns.getLastTransitionDaaScore());
        }
        if (_columns.getTerminalTransactionId() == null) {
          statement.bindNull(24);
        } else {
          statement.bindString(24, _columns.getTerminalTransactionId());
        }
        if (_columns.getTerminalBlockHash() == null) {
          statement.bindNull(25);
        } else {
          statement.bindString(25, _columns.getTerminalBlockHash());
        }
        if (_columns.getLastEventId() == null) {
          statement.bindNull(26);
        } else {
          statement.bindString(26, _columns.getLastEventId());
        }
        if (_columns.getLastEventHash() == null) {
          statement.bindNull(27);
        } else {
          statement.bindString(27, _columns.getLastEventHash());
        }
        // updatedAtMillis is bound last at 28, matching the last column named in the INSERT text.
        statement.bindLong(28, _columns.getUpdatedAtMillis());
      }
    };
    // Checkpoint adapter with the same 28-column layout as the state adapter, aimed at the
    // checkpoints table. The bind code is repeated here and in the update adapter, so a change to
    // the state columns has to be made in all three places.
    this.__insertionAdapterOfVaultLifecycleCheckpointEntity = new EntityInsertionAdapter<VaultLifecycleCheckpointEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR ABORT makes a duplicate checkpoint throw a constraint exception. insertCheckpoint
        // then never reaches setTransactionSuccessful, so its transaction, and any outer
        // withTransaction block, is rolled back.
        return "INSERT OR ABORT INTO `wallet_vault_lifecycle_checkpoints` (`stateHash`,`schemaVersion`,`vaultId`,`walletRootId`,`templateId`,`network`,`variant`,`artifactProfile`,`status`,`contractTransactionId`,`contractOutputIndex`,`covenantId`,`contractValue`,`contractScriptHash`,`readyDaaScore`,`lastObservedDaaScore`,`revision`,`nextCheckAtMillis`,`previousStateHash`,`lastTransitionTransactionId`,`lastTransitionBlockHash`,`lastTransitionOperation`,`lastTransitionDaaScore`,`terminalTransactionId`,`terminalBlockHash`,`lastEventId`,`lastEventHash`,`updatedAtMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final VaultLifecycleCheckpointEntity entity) {
        // Checkpoints carry their own stateHash, bound at position 1 exactly as for a state, so a
        // snapshot can later be found by checkpointByHash.
        statement.bindString(1, entity.getStateHash());
        final VaultLifecycleStateColumns _columns = entity.getColumns();
        statement.bindLong(2, _columns.getSchemaVersion());
        statement.bindString(3, _columns.getVaultId());
        statement.bindString(4, _columns.getWalletRootId());
        statement.bindString(5, _columns.getTemplateId());
        statement.bindString(6, _columns.getNetwork());
        statement.bindString(7, _columns.getVariant());
        statement.bindString(8, _columns.getArtifactProfile());
        statement.bindString(9, _columns.getStatus());
        statement.bindString(10, _columns.getContractTransactionId());
        statement.bindLong(11, _columns.getContractOutputIndex());
        statement.bindString(12, _columns.getCovenantId());
        statement.bindLong(13, _columns.getContractValue());
        statement.bindString(14, _columns.getContractScriptHash());
        // The nullable DAA-score fields are checked here as in the state adapter, so a snapshot
        // taken before any score is known stores NULL, not 0.
        if (_columns.getReadyDaaScore() == null) {
          statement.bindNull(15);
        } else {
          statement.bindLong(15, _columns.getReadyDaaScore());
        }
        if (_columns.getLastObservedDaaScore() == null) {
          statement.bindNull(16);
        } else {
          statement.bindLong(16, _columns.getLastObservedDaaScore());
        }
        // revision is stored per checkpoint. checkpointByRevision and pruneCheckpoints both select
        // on it, so it is the value that decides whether a snapshot survives pruning.
        statement.bindLong(17, _columns.getRevision());
        statement.bindLong(18, _columns.getNextCheckAtMillis());
        // Optional hashes and transition fields keep NULL for absent values. A later read of this
        // checkpoint therefore rebuilds the same null fields the snapshot had when it was written.
        if (_columns.getPreviousStateHash() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, _columns.getPreviousStateHash());
        }
        if (_columns.getLastTransitionTransactionId() == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, _columns.getLastTransitionTransactionId());
        }
        if (_columns.getLastTransitionBlockHash() == null) {
          statement.bindNull(21);
        } else {
          statement.bindString(21, _columns.getLastTransitionBlockHash());
        }
        if (_columns.getLastTransitionOperation() == null) {
          statement.bindNull(22);
        } else {
          statement.bindString(22, _columns.getLastTransitionOperation());
        }
        if (_columns.getLastTransitionDaaScore() == null) {
          statement.bindNull(23);
        } else {
          statement.bindLong(23, _columns.getLastTransitionDaaScore());
        }
        if (_columns.getTerminalTransactionId() == null) {
          statement.bindNull(24);
        } else {
          statement.bindString(24, _columns.getTerminalTransactionId());
        }
        if (_columns.getTerminalBlockHash() == null) {
          statement.bindNull(25);
        } else {
          statement.bindString(25, _columns.getTerminalBlockHash());
        }
        if (_columns.getLastEventId() == null) {
          statement.bindNull(26);
        } else {
          statement.bindString(26, _columns.getLastEventId());
        }
        if (_columns.getLastEventHash() == null) {
          statement.bindNull(27);
        } else {
          statement.bindString(27, _columns.getLastEventHash());
        }
        // The snapshot's updatedAtMillis closes the binding at 28, in the same place as in the
        // state row it mirrors.
        statement.bindLong(28, _columns.getUpdatedAtMillis());
      }
    };
    // Event adapter. It binds 15 values in the order of the column list in its INSERT text.
    this.__insertionAdapterOfVaultLifecycleEventEntity = new EntityInsertionAdapter<VaultLifecycleEventEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Placeholders follow this list: identity and hash columns 1 to 6, the expected and result
        // revision and hash 7 to 10, occurredAtMillis 11, and optional operation and outpoint data
        // 12 to 15.
        return "INSERT OR ABORT INTO `wallet_vault_lifecycle_events` (`walletRootId`,`vaultId`,`eventId`,`eventHash`,`recordHash`,`eventType`,`expectedRevision`,`expectedStateHash`,`resultRevision`,`resultStateHash`,`occurredAtMillis`,`operation`,`transactionId`,`consumedTransactionId`,`consumedOutputIndex`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final VaultLifecycleEventEntity entity) {
        // Columns 1 to 11 are bound without null checks. bindString rejects null, so every event
        // must carry its ids, hashes, type, expected and result state, and time.
        statement.bindString(1, entity.getWalletRootId());
        statement.bindString(2, entity.getVaultId());
        statement.bindString(3, entity.getEventId());
        statement.bindString(4, entity.getEventHash());
        statement.bindString(5, entity.getRecordHash());
        statement.bindString(6, entity.getEventType());
        // expectedRevision and resultRevision are stored as plain longs. pruneEvents orders by
        // resultRevision first, and eventRecords orders by it second.
        statement.bindLong(7, entity.getExpectedRevision());
        statement.bindString(8, entity.getExpectedStateHash());
        statement.bindLong(9, entity.getResultRevision());
        statement.bindString(10, entity.getResultStateHash());
        statement.bindLong(11, entity.getOccurredAtMillis());
        // operation, transactionId and the consumed outpoint may be null on the entity. Each one
        // becomes SQL NULL, and the event read mappers test isNull before reading it back.
        if (entity.getOperation() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getOperation());
        }
        if (entity.getTransactionId() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getTransactionId());
        }
        if (entity.getConsumedTransactionId() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getConsumedTransactionId());
        }
        // consumedOutputIndex is a boxed Long here, unlike the primitive long on intents. A null
        // index is stored as NULL rather than unboxed.
        if (entity.getConsumedOutputIndex() == null) {
          statement.bindNull(15);
        } else {
          statement.bindLong(15, entity.getConsumedOutputIndex());
        }
      }
    };
    // Intent adapter. It binds 14 values, twelve of them required.
    this.__insertionAdapterOfVaultLifecycleIntentEntity = new EntityInsertionAdapter<VaultLifecycleIntentEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR IGNORE means inserting an intent that collides with an existing row on a unique key
        // leaves the existing row as it is. insertIntent signals that case with -1.
        return "INSERT OR IGNORE INTO `wallet_vault_lifecycle_intents` (`walletRootId`,`vaultId`,`intentId`,`operation`,`expectedRevision`,`expectedStateHash`,`consumedTransactionId`,`consumedOutputIndex`,`transactionId`,`status`,`createdAtMillis`,`expiresAtMillis`,`resolvedAtMillis`,`activeOutpointKey`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final VaultLifecycleIntentEntity entity) {
        // Unlike events, an intent stores its operation, expected state, consumed outpoint,
        // transactionId and status as required values. bindString would throw if any of these
        // strings were null.
        statement.bindString(1, entity.getWalletRootId());
        statement.bindString(2, entity.getVaultId());
        statement.bindString(3, entity.getIntentId());
        statement.bindString(4, entity.getOperation());
        statement.bindLong(5, entity.getExpectedRevision());
        statement.bindString(6, entity.getExpectedStateHash());
        statement.bindString(7, entity.getConsumedTransactionId());
        statement.bindLong(8, entity.getConsumedOutputIndex());
        statement.bindString(9, entity.getTransactionId());
        statement.bindString(10, entity.getStatus());
        statement.bindLong(11, entity.getCreatedAtMillis());
        statement.bindLong(12, entity.getExpiresAtMillis());
        // resolvedAtMillis may be NULL. compareAndSetIntentStatus and observeIntent both write it,
        // and observeIntent tests it with IS so that a NULL matches a NULL.
        if (entity.getResolvedAtMillis() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, entity.getResolvedAtMillis());
        }
        // activeOutpointKey may be NULL, and both resolving statements set it to NULL.
        // activeIntentByOutpoint and rebindPendingIntent use equality on it, so they only find
        // rows where it still holds a value.
        if (entity.getActiveOutpointKey() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getActiveOutpointKey());
        }
      }
    };
    // Update adapter for current states. Its 30 placeholders are the 28 SET values followed by the
    // two WHERE keys.
    this.__updateAdapterOfVaultLifecycleStateEntity = new EntityDeletionOrUpdateAdapter<VaultLifecycleStateEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // handle() returns how many rows this UPDATE changed, so 0 means no state exists for that
        // walletRootId and vaultId. OR ABORT makes a uniqueness conflict throw instead of being
        // skipped, for example when the new stateHash, outpoint or covenantId collides with
        // another row.
        return "UPDATE OR ABORT `wallet_vault_lifecycle_states` SET `stateHash` = ?,`schemaVersion` = ?,`vaultId` = ?,`walletRootId` = ?,`templateId` = ?,`network` = ?,`variant` = ?,`artifactProfile` = ?,`status` = ?,`contractTransactionId` = ?,`contractOutputIndex` = ?,`covenantId` = ?,`contractValue` = ?,`contractScriptHash` = ?,`readyDaaScore` = ?,`lastObservedDaaScore` = ?,`revision` = ?,`nextCheckAtMillis` = ?,`previousStateHash` = ?,`lastTransitionTransactionId` = ?,`lastTransitionBlockHash` = ?,`lastTransitionOperation` = ?,`lastTransitionDaaScore` = ?,`terminalTransactionId` = ?,`terminalBlockHash` = ?,`lastEventId` = ?,`lastEventHash` = ?,`updatedAtMillis` = ? WHERE `walletRootId` = ? AND `vaultId` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final VaultLifecycleStateEntity entity) {
        // Positions 1 to 28 repeat the insertion adapter's order exactly. A state that round-trips
        // through state() and back through updateState keeps every field in place.
        statement.bindString(1, entity.getStateHash());
        final VaultLifecycleStateColumns _columns = entity.getColumns();
        statement.bindLong(2, _columns.getSchemaVersion());
        statement.bindString(3, _columns.getVaultId());
        statement.bindString(4, _columns.getWalletRootId());
        statement.bindString(5, _columns.getTemplateId());
        statement.bindString(6, _columns.getNetwork());
        statement.bindString(7, _columns.getVariant());
        statement.bindString(8, _columns.getArtifactProfile());
        statement.bindString(9, _columns.getStatus());
        statement.bindString(10, _columns.getContractTransactionId());
        statement.bindLong(11, _columns.getContractOutputIndex());
        statement.bindString(12, _columns.getCovenantId());
        statement.bindLong(13, _columns.getContractValue());
        statement.bindString(14, _columns.getContractScriptHash());
        if (_columns.getReadyDaaScore() == null) {
          statement.bindNull(15);
        } else {
          statement.bindLong(15, _columns.getReadyDaaScore());
        }
        if (_columns.getLastObservedDaaScore() == null) {
          statement.bindNull(16);
        } else {
          statement.bindLong(16, _columns.getLastObservedDaaScore());
        }
        statement.bindLong(17, _columns.getRevision());
        statement.bindLong(18, _columns.getNextCheckAtMillis());
        if (_columns.getPreviousStateHash() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, _columns.getPreviousStateHash());
        }
        if (_columns.getLastTransitionTransactionId() == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, _columns.getLastTransitionTransactionId());
        }
        if (_columns.getLastTransitionBlockHash() == null) {
          statement.bindNull(21);
        } else {
          statement.bindString(21, _columns.getLastTransitionBlockHash());
        }
        if (_columns.getLastTransitionOperation() == null) {
          statement.bindNull(22);
        } else {
          statement.bindString(22, _columns.getLastTransitionOperation());
        }
        if (_columns.getLastTransitionDaaScore() == null) {
          statement.bindNull(23);
        } else {
          statement.bindLong(23, _columns.getLastTransitionDaaScore());
        }
        if (_columns.getTerminalTransactionId() == null) {
          statement.bindNull(24);
        } else {
          statement.bindString(24, _columns.getTerminalTransactionId());
        }
        if (_columns.getTerminalBlockHash() == null) {
          statement.bindNull(25);
        } else {
          statement.bindString(25, _columns.getTerminalBlockHash());
        }
        if (_columns.getLastEventId() == null) {
          statement.bindNull(26);
        } else {
          statement.bindString(26, _columns.getLastEventId());
        }
        if (_columns.getLastEventHash() == null) {
          statement.bindNull(27);
        } else {
          statement.bindString(27, _columns.getLastEventHash());
        }
        statement.bindLong(28, _columns.getUpdatedAtMillis());
        // The WHERE keys are read from getColumns() a second time and bound at 29 and 30, after
        // all SET values. Both keys also appear in the SET list, so the row keeps its own keys.
        final VaultLifecycleStateColumns _columns_1 = entity.getColumns();
        statement.bindString(29, _columns_1.getWalletRootId());
        statement.bindString(30, _columns_1.getVaultId());
      }
    };
    // Built once per instance; the SQL below is prepared on first acquire and then reused.
    this.__preparedStmtOfRebindPendingIntent = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Compare-and-set rebase of a pending intent onto a newer state. Example: an intent
        // pending at revision 4 with hash H4 is rebound with expected 4/H4 and next 5/H5, and
        // returns 1. A second caller still expecting 4/H4 then matches nothing and gets 0. The
        // outpoint and activeOutpointKey conditions keep the intent tied to the same input.
        final String _query = "\n" +
                "        UPDATE wallet_vault_lifecycle_intents\n" +
                "        SET expectedRevision = ?,\n" +
                "            expectedStateHash = ?\n" +
                "        WHERE walletRootId = ?\n" +
                "          AND vaultId = ?\n" +
                "          AND intentId = ?\n" +
                "          AND status = 'pending'\n" +
                "          AND expectedRevision = ?\n" +
                "          AND expectedStateHash = ?\n" +
                "          AND consumedTransactionId = ?\n" +
                "          AND consumedOutputIndex = ?\n" +
                "          AND activeOutpointKey = ?\n" +
                "        ";
        return _query;
      }
    };
    // Built once per instance; the status change it holds is guarded by an expected-status
    // condition.
    this.__preparedStmtOfCompareAndSetIntentStatus = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Changes status only if the row still has the expected one. Example: expected 'pending',
        // new 'cancelled', resolvedAt 5000 gives status 'cancelled', resolvedAtMillis 5000 and a
        // NULL key, with a count of 1. Repeating the same call finds 'cancelled' instead of
        // 'pending' and returns 0.
        final String _query = "\n" +
                "        UPDATE wallet_vault_lifecycle_intents\n" +
                "        SET status = ?,\n" +
                "            resolvedAtMillis = ?,\n" +
                "            activeOutpointKey = NULL\n" +
                "        WHERE walletRootId = ?\n" +
                "          AND vaultId = ?\n" +
                "          AND intentId = ?\n" +
                "          AND status = ?\n" +
                "        ";
        return _query;
      }
    };
    // Built once per instance; holds the guarded update that marks an intent observed.
    this.__preparedStmtOfObserveIntent = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Marks an intent observed and moves it to the next revision and hash only when every
        // stored field matches what the caller read. The last clause depends on the expected
        // status: 'pending' also requires the given activeOutpointKey, 'cancelled' or 'expired'
        // require a NULL key, and any other expected status matches no row.
        final String _query = "\n" +
                "        UPDATE wallet_vault_lifecycle_intents\n" +
                "        SET expectedRevision = ?,\n" +
                "            expectedStateHash = ?,\n" +
                "            status = 'observed',\n" +
                "            resolvedAtMillis = ?,\n" +
                "            activeOutpointKey = NULL\n" +
                "        WHERE walletRootId = ?\n" +
                "          AND vaultId = ?\n" +
                "          AND intentId = ?\n" +
                "          AND status = ?\n" +
                "          AND expectedRevision = ?\n" +
                "          AND expectedStateHash = ?\n" +
                "          AND operation = ?\n" +
                "          AND transactionId = ?\n" +
                "          AND consumedTransactionId = ?\n" +
                "          AND consumedOutputIndex = ?\n" +
                "          AND resolvedAtMillis IS ?\n" +
                "          AND (\n" +
                "              (? = 'pending' AND activeOutpointKey = ?) OR\n" +
                "              (? IN ('cancelled', 'expired') AND activeOutpointKey IS NULL)\n" +
                "          )\n" +
                "        ";
        return _query;
      }
    };
    // Built once per instance; holds the checkpoint retention delete.
    this.__preparedStmtOfPruneCheckpoints = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Deletes a vault's checkpoints except the newest LIMIT revisions and any revision that a
        // cancelled or expired intent of the same vault expects. Example: revisions 1 to 10, limit
        // 3, one expired intent expecting 4 keeps 4, 8, 9 and 10. A limit of 0 keeps only
        // intent-referenced revisions, and a negative limit, which SQLite treats as unbounded,
        // keeps all. INDEXED BY makes preparation fail if that index is missing or unusable.
        final String _query = "\n" +
                "        DELETE FROM wallet_vault_lifecycle_checkpoints\n" +
                "        WHERE walletRootId = ?\n" +
                "          AND vaultId = ?\n" +
                "          AND revision NOT IN (\n" +
                "              SELECT revision FROM wallet_vault_lifecycle_checkpoints\n" +
                "              WHERE walletRootId = ? AND vaultId = ?\n" +
                "              ORDER BY revision DESC\n" +
                "              LIMIT ?\n" +
                "          )\n" +
                "          AND revision NOT IN (\n" +
                "              SELECT expectedRevision FROM wallet_vault_lifecycle_intents\n" +
                "              INDEXED BY idx_wallet_vault_lifecycle_intents_match\n" +
                "              WHERE walletRootId = ?\n" +
                "                AND vaultId = ?\n" +
                "                AND status IN ('cancelled', 'expired')\n" +
                "          )\n" +
                "        ";
        return _query;
      }
    };
    // Built once per instance; holds the event-log retention delete.
    this.__preparedStmtOfPruneEvents = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Keeps only the LIMIT newest events of one vault, ranked by resultRevision, then
        // occurredAtMillis, then eventId, all descending; eventId breaks ties. Example: events at
        // revisions 3, 5 and 5 with limit 2 keep both revision-5 events and delete the revision-3
        // one. A negative limit is unbounded in SQLite and deletes nothing.
        final String _query = "\n" +
                "        DELETE FROM wallet_vault_lifecycle_events\n" +
                "        WHERE walletRootId = ?\n" +
                "          AND vaultId = ?\n" +
                "          AND eventId NOT IN (\n" +
                "              SELECT eventId FROM wallet_vault_lifecycle_events\n" +
                "              WHERE walletRootId = ? AND vaultId = ?\n" +
                "              ORDER BY resultRevision DESC, occurredAtMillis DESC, eventId DESC\n" +
                "              LIMIT ?\n" +
                "          )\n" +
                "        ";
        return _query;
      }
    };
    // Built once per instance; holds the wallet-root delete.
    this.__preparedStmtOfClearWallet = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Matches every state row of the wallet root whatever its vaultId, so one call removes all
        // of its vaults' current states.
        final String _query = "DELETE FROM wallet_vault_lifecycle_states WHERE walletRootId = ?";
        return _query;
      }
    };
  }

  // Inserts one state in its own transaction and returns the new rowid, or -1 when OR IGNORE
  // skipped it because a conflicting row exists. Callers should check for -1 rather than expect an
  // exception. Inside a withTransaction block the transaction opened here nests in the outer one.
  @Override
  protected Object insertState(final VaultLifecycleStateEntity state,
      final Continuation<? super Long> $completion) {
    // The true argument runs the callable as a transaction through Room's coroutine support. That
    // moves the work off the caller's thread and onto the transaction path that withTransaction
    // blocks also use.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          // insertAndReturnId runs the adapter's OR IGNORE statement once. Its Long result is the
          // rowid, or -1 when no row was written.
          final Long _result = __insertionAdapterOfVaultLifecycleStateEntity.insertAndReturnId(state);
          // Marking success before returning means endTransaction commits. If the insert throws,
          // this line is skipped and the transaction is rolled back.
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          // Always ends the transaction, whether it commits or rolls back, so a failed insert does
          // not leave the database inside an open transaction.
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Stores one checkpoint snapshot in its own transaction and returns Unit. A conflicting snapshot
  // makes the OR ABORT insert throw; the transaction is rolled back and the exception reaches the
  // suspended caller.
  @Override
  protected Object insertCheckpoint(final VaultLifecycleCheckpointEntity checkpoint,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // insert ignores the row id, since a checkpoint insert either succeeds or throws under
          // OR ABORT.
          __insertionAdapterOfVaultLifecycleCheckpointEntity.insert(checkpoint);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Appends one event in its own transaction. Under OR ABORT, an event that conflicts with an
  // existing one throws and is rolled back instead of being silently dropped.
  @Override
  protected Object insertEvent(final VaultLifecycleEventEntity event,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // A single-row insert whose success is marked on the next line; an exception here skips
          // that marking so endTransaction rolls back.
          __insertionAdapterOfVaultLifecycleEventEntity.insert(event);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Inserts one intent and returns its rowid, or -1 when OR IGNORE dropped it because an intent
  // with the same unique key already exists.
  @Override
  protected Object insertIntent(final VaultLifecycleIntentEntity intent,
      final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          // The Long from insertAndReturnId passes through unchanged, so the caller sees -1 for
          // the ignored case.
          final Long _result = __insertionAdapterOfVaultLifecycleIntentEntity.insertAndReturnId(intent);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Rewrites a whole state row found by walletRootId and vaultId and returns the number of rows
  // changed. A return of 0 tells the caller no such state exists; the method inserts nothing in
  // that case.
  @Override
  protected Object updateState(final VaultLifecycleStateEntity state,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        __db.beginTransaction();
        try {
          // handle runs the update adapter once for this entity and returns the
          // executeUpdateDelete count.
          final Integer _total = __updateAdapterOfVaultLifecycleStateEntity.handle(state);
          __db.setTransactionSuccessful();
          return _total;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Runs the superclass programmableBackupStates inside a single Room transaction, so every query
  // it issues for this wallet root reads from one consistent snapshot. maximumRows is passed
  // through unchanged.
  @Override
  public Object programmableBackupStates(@NonNull final String walletRootId,
      final int maximumRows,
      @NonNull final Continuation<? super List<VaultLifecycleRestoreEntityCandidate>> $completion) {
    // The lambda gets the transaction's continuation, so the superclass suspend function resumes
    // inside the transaction scope. Calls it makes to this class's CoroutinesRoom methods join
    // that transaction instead of opening a separate one.
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> VaultLifecycleDao_Impl.super.programmableBackupStates(walletRootId, maximumRows, __cont), $completion);
  }

  // Runs the superclass preflight for the given restore candidates inside one transaction. All
  // reads behind the returned decisions therefore see the same database state.
  @Override
  public Object preflightProgrammableBackupRestore(
      @NonNull final List<VaultLifecycleRestoreEntityCandidate> candidates,
      @NonNull final Continuation<? super List<ProgrammableBackupLifecycleRestoreDecision>> $completion) {
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> VaultLifecycleDao_Impl.super.preflightProgrammableBackupRestore(candidates, __cont), $completion);
  }

  // Runs the superclass restore for the candidates inside one transaction, so a failure partway
  // through rolls back every row it had already written.
  @Override
  public Object restoreProgrammableBackupFreshOrIdempotent(
      @NonNull final List<VaultLifecycleRestoreEntityCandidate> candidates,
      @NonNull final Continuation<? super ProgrammableBackupLifecycleRestoreWriteResult> $completion) {
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> VaultLifecycleDao_Impl.super.restoreProgrammableBackupFreshOrIdempotent(candidates, __cont), $completion);
  }

  // Runs the superclass register for a new state and its first checkpoint in one transaction.
  // Either both rows are committed or, if anything throws, neither is.
  @Override
  public Object register(final VaultLifecycleStateEntity state,
      final VaultLifecycleCheckpointEntity checkpoint,
      final Continuation<? super VaultLifecycleWriteResult> $completion) {
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> VaultLifecycleDao_Impl.super.register(state, checkpoint, __cont), $completion);
  }

  // Runs the superclass apply with the expected state, the next state, its checkpoint and its
  // event in one transaction. If any write inside it throws, for example a duplicate event under
  // OR ABORT, none of the other writes are kept.
  @Override
  public Object apply(final VaultLifecycleStateEntity expected,
      final VaultLifecycleStateEntity next, final VaultLifecycleCheckpointEntity checkpoint,
      final VaultLifecycleEventEntity event,
      final Continuation<? super VaultLifecycleWriteResult> $completion) {
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> VaultLifecycleDao_Impl.super.apply(expected, next, checkpoint, event, __cont), $completion);
  }

  // Same as apply but also passes matchedIntentId, which may be null, to the superclass
  // applyObservation. Any intent update it makes commits or rolls back together with the state
  // change.
  @Override
  public Object applyObservation(final VaultLifecycleStateEntity expected,
      final VaultLifecycleStateEntity next, final VaultLifecycleCheckpointEntity checkpoint,
      final VaultLifecycleEventEntity event, @Nullable final String matchedIntentId,
      final Continuation<? super VaultLifecycleWriteResult> $completion) {
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> VaultLifecycleDao_Impl.super.applyObservation(expected, next, checkpoint, event, matchedIntentId, __cont), $completion);
  }

  // Runs the superclass registerIntent for one intent inside a transaction, so any checks it reads
  // and the insert it makes are kept or discarded together.
  @Override
  public Object registerIntent(final VaultLifecycleIntentEntity intent,
      final Continuation<? super VaultLifecycleWriteResult> $completion) {
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> VaultLifecycleDao_Impl.super.registerIntent(intent, __cont), $completion);
  }

  // Runs the superclass resolveIntent with the intent as read and as wanted, inside one
  // transaction, so a compare-and-set it issues and any related writes stay atomic.
  @Override
  public Object resolveIntent(final VaultLifecycleIntentEntity expected,
      final VaultLifecycleIntentEntity next,
      final Continuation<? super VaultLifecycleWriteResult> $completion) {
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> VaultLifecycleDao_Impl.super.resolveIntent(expected, next, __cont), $completion);
  }

  // Executes the rebind statement with the caller's expected values and the new revision and hash.
  // It returns the count of rows changed: 0 when the intent is no longer pending or any expected
  // field differs.
  @Override
  protected Object rebindPendingIntent(final String walletRootId, final String vaultId,
      final String intentId, final long expectedRevision, final String expectedStateHash,
      final String consumedTransactionId, final long consumedOutputIndex,
      final String activeOutpointKey, final long nextRevision, final String nextStateHash,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        // Takes the shared compiled statement. Bindings persist on it, so every placeholder is set
        // again below before each execution.
        final SupportSQLiteStatement _stmt = __preparedStmtOfRebindPendingIntent.acquire();
        int _argIndex = 1;
        // Placeholders 1 and 2 carry the new values for the SET clause. Placeholders 3 onward
        // repeat the key and the expected values in the order the WHERE clause names them.
        _stmt.bindLong(_argIndex, nextRevision);
        _argIndex = 2;
        _stmt.bindString(_argIndex, nextStateHash);
        _argIndex = 3;
        _stmt.bindString(_argIndex, walletRootId);
        _argIndex = 4;
        _stmt.bindString(_argIndex, vaultId);
        _argIndex = 5;
        _stmt.bindString(_argIndex, intentId);
        _argIndex = 6;
        _stmt.bindLong(_argIndex, expectedRevision);
        _argIndex = 7;
        _stmt.bindString(_argIndex, expectedStateHash);
        _argIndex = 8;
        _stmt.bindString(_argIndex, consumedTransactionId);
        _argIndex = 9;
        _stmt.bindLong(_argIndex, consumedOutputIndex);
        _argIndex = 10;
        // activeOutpointKey is compared with =, so an intent whose key was cleared to NULL by a
        // resolving update never matches and the call returns 0.
        _stmt.bindString(_argIndex, activeOutpointKey);
        // The outer try returns the statement to the shared slot even if starting or ending the
        // transaction throws; the inner try pairs the transaction itself.
        try {
          __db.beginTransaction();
          try {
            // executeUpdateDelete reports the number of rows SQLite changed, which is the
            // compare-and-set outcome the caller acts on.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Releasing the statement lets the next caller reuse it instead of compiling a new copy.
          __preparedStmtOfRebindPendingIntent.release(_stmt);
        }
      }
    }, $completion);
  }

  // Moves one intent from expectedStatus to newStatus, stamps resolvedAtMillis and clears
  // activeOutpointKey, but only if the stored status still equals expectedStatus. It returns the
  // count of rows changed, 0 or more.
  @Override
  protected Object compareAndSetIntentStatus(final String walletRootId, final String vaultId,
      final String intentId, final String expectedStatus, final String newStatus,
      final long resolvedAtMillis, final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfCompareAndSetIntentStatus.acquire();
        int _argIndex = 1;
        // Positions 1 and 2 are the SET values; position 6, bound last, is the status the row must
        // still have.
        _stmt.bindString(_argIndex, newStatus);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, resolvedAtMillis);
        _argIndex = 3;
        _stmt.bindString(_argIndex, walletRootId);
        _argIndex = 4;
        _stmt.bindString(_argIndex, vaultId);
        _argIndex = 5;
        _stmt.bindString(_argIndex, intentId);
        _argIndex = 6;
        _stmt.bindString(_argIndex, expectedStatus);
        try {
          __db.beginTransaction();
          try {
            // A result of 0 means another writer already changed the status; no partial change is
            // made, since the single UPDATE either matches or not.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfCompareAndSetIntentStatus.release(_stmt);
        }
      }
    }, $completion);
  }

  // Executes the observe statement, marking an intent observed and moving it to nextRevision and
  // nextStateHash. Every other argument must equal the stored value, and the expected status
  // decides whether a matching key or a NULL key is required. Returns the changed-row count.
  @Override
  protected Object observeIntent(final String walletRootId, final String vaultId,
      final String intentId, final String expectedStatus, final long expectedRevision,
      final String expectedStateHash, final String operation, final String transactionId,
      final String consumedTransactionId, final long consumedOutputIndex,
      @Nullable final Long expectedResolvedAtMillis, final String activeOutpointKey,
      final long nextRevision, final String nextStateHash, final long resolvedAtMillis,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfObserveIntent.acquire();
        int _argIndex = 1;
        // The first three placeholders are the SET values: the new revision, the new hash and the
        // resolution time.
        _stmt.bindLong(_argIndex, nextRevision);
        _argIndex = 2;
        _stmt.bindString(_argIndex, nextStateHash);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, resolvedAtMillis);
        _argIndex = 4;
        _stmt.bindString(_argIndex, walletRootId);
        _argIndex = 5;
        _stmt.bindString(_argIndex, vaultId);
        _argIndex = 6;
        _stmt.bindString(_argIndex, intentId);
        _argIndex = 7;
        // expectedStatus is bound three times, at 7, 15 and 17. It is matched against the row at 7
        // and drives the pending and cancelled-or-expired branches at 15 and 17.
        _stmt.bindString(_argIndex, expectedStatus);
        _argIndex = 8;
        _stmt.bindLong(_argIndex, expectedRevision);
        _argIndex = 9;
        _stmt.bindString(_argIndex, expectedStateHash);
        _argIndex = 10;
        _stmt.bindString(_argIndex, operation);
        _argIndex = 11;
        _stmt.bindString(_argIndex, transactionId);
        _argIndex = 12;
        _stmt.bindString(_argIndex, consumedTransactionId);
        _argIndex = 13;
        _stmt.bindLong(_argIndex, consumedOutputIndex);
        _argIndex = 14;
        // The expected resolution time is compared with IS rather than =, so binding NULL matches
        // only rows whose resolvedAtMillis is NULL. A value such as 5000 matches only rows holding
        // 5000.
        if (expectedResolvedAtMillis == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, expectedResolvedAtMillis);
        }
        _argIndex = 15;
        // Position 15 selects the pending branch: it is true only when expectedStatus is
        // 'pending', and then placeholder 16 must equal the stored key.
        _stmt.bindString(_argIndex, expectedStatus);
        _argIndex = 16;
        // This key matters only in the pending branch. For an expected status of 'cancelled' or
        // 'expired' the other branch requires a NULL stored key instead.
        _stmt.bindString(_argIndex, activeOutpointKey);
        _argIndex = 17;
        // Position 17 tests the cancelled-or-expired branch. Example: an expected status of
        // 'observed' makes both branches false, so the call always returns 0.
        _stmt.bindString(_argIndex, expectedStatus);
        try {
          __db.beginTransaction();
          try {
            // The returned count is the only signal of success; the caller cannot tell which
            // condition failed when it is 0.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfObserveIntent.release(_stmt);
        }
      }
    }, $completion);
  }

  // Trims checkpoint history for one vault to the newest maximumRows revisions, plus any revision
  // a cancelled or expired intent expects. It returns Unit; the delete count is not reported.
  @Override
  protected Object pruneCheckpoints(final String walletRootId, final String vaultId,
      final int maximumRows, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfPruneCheckpoints.acquire();
        int _argIndex = 1;
        // walletRootId and vaultId are bound three times: for the outer delete, the
        // newest-revisions subquery, and the intent subquery. A change in the SQL's placeholder
        // order must be repeated here.
        _stmt.bindString(_argIndex, walletRootId);
        _argIndex = 2;
        _stmt.bindString(_argIndex, vaultId);
        _argIndex = 3;
        _stmt.bindString(_argIndex, walletRootId);
        _argIndex = 4;
        _stmt.bindString(_argIndex, vaultId);
        _argIndex = 5;
        // maximumRows goes into the subquery's LIMIT. Zero keeps no revisions by recency, and a
        // negative value keeps them all, as SQLite reads a negative LIMIT as no limit.
        _stmt.bindLong(_argIndex, maximumRows);
        _argIndex = 6;
        // Positions 6 and 7 scope the intent subquery to the same vault, so only this vault's
        // cancelled and expired intents protect its revisions.
        _stmt.bindString(_argIndex, walletRootId);
        _argIndex = 7;
        _stmt.bindString(_argIndex, vaultId);
        try {
          __db.beginTransaction();
          try {
            // The number of deleted rows is discarded; the caller only learns that the delete ran
            // without throwing.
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

  // Trims the event log for one vault down to the maximumRows highest-ranked events and returns
  // Unit. The count of removed events is not returned.
  @Override
  protected Object pruneEvents(final String walletRootId, final String vaultId,
      final int maximumRows, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfPruneEvents.acquire();
        int _argIndex = 1;
        // The wallet root and vault are bound twice: once to scope the delete and once to scope
        // the ranking subquery, which must cover the same vault.
        _stmt.bindString(_argIndex, walletRootId);
        _argIndex = 2;
        _stmt.bindString(_argIndex, vaultId);
        _argIndex = 3;
        _stmt.bindString(_argIndex, walletRootId);
        _argIndex = 4;
        _stmt.bindString(_argIndex, vaultId);
        _argIndex = 5;
        // maximumRows limits the kept set. A value of 0 deletes every event of the vault, and a
        // negative value deletes none.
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
          __preparedStmtOfPruneEvents.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes the state rows of every vault under one wallet root in a single transaction and
  // returns Unit. Deleting a root with no rows is not an error.
  @Override
  public Object clearWallet(final String walletRootId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearWallet.acquire();
        int _argIndex = 1;
        // Only one placeholder is needed, since the delete is scoped by wallet root alone and not
        // by vault.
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
          __preparedStmtOfClearWallet.release(_stmt);
        }
      }
    }, $completion);
  }

  // Reads the current state of one vault, or null when no row matches the wallet root and vault.
  // LIMIT 1 stops after the first match, so only one row is mapped even if several match.
  @Override
  public Object state(final String walletRootId, final String vaultId,
      final Continuation<? super VaultLifecycleStateEntity> $completion) {
    final String _sql = "\n" +
            "        SELECT * FROM wallet_vault_lifecycle_states\n" +
            "        WHERE walletRootId = ? AND vaultId = ?\n" +
            "        LIMIT 1\n" +
            "        ";
    // Takes a pooled query object sized for two arguments. It is released in the finally block
    // below, once the cursor has been read.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindString(_argIndex, vaultId);
    // The cancellation signal lets a cancelled coroutine abort the running query rather than wait
    // for it to finish.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false means the read runs without opening a transaction of its own. Called inside a
    // withTransaction block, it still sees that transaction's uncommitted writes.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<VaultLifecycleStateEntity>() {
      @Override
      @Nullable
      public VaultLifecycleStateEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are looked up by name, so physical column order in the table does not matter.
          // A missing column makes getColumnIndexOrThrow throw IllegalArgumentException instead of
          // reading the wrong field.
          final int _cursorIndexOfStateHash = CursorUtil.getColumnIndexOrThrow(_cursor, "stateHash");
          final int _cursorIndexOfSchemaVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "schemaVersion");
          final int _cursorIndexOfVaultId = CursorUtil.getColumnIndexOrThrow(_cursor, "vaultId");
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfTemplateId = CursorUtil.getColumnIndexOrThrow(_cursor, "templateId");
          final int _cursorIndexOfNetwork = CursorUtil.getColumnIndexOrThrow(_cursor, "network");
          final int _cursorIndexOfVariant = CursorUtil.getColumnIndexOrThrow(_cursor, "variant");
          final int _cursorIndexOfArtifactProfile = CursorUtil.getColumnIndexOrThrow(_cursor, "artifactProfile");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfContractTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "contractTransactionId");
          final int _cursorIndexOfContractOutputIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "contractOutputIndex");
          final int _cursorIndexOfCovenantId = CursorUtil.getColumnIndexOrThrow(_cursor, "covenantId");
          final int _cursorIndexOfContractValue = CursorUtil.getColumnIndexOrThrow(_cursor, "contractValue");
          final int _cursorIndexOfContractScriptHash = CursorUtil.getColumnIndexOrThrow(_cursor, "contractScriptHash");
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
          final int _cursorIndexOfLastEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "lastEventId");
          final int _cursorIndexOfLastEventHash = CursorUtil.getColumnIndexOrThrow(_cursor, "lastEventHash");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final VaultLifecycleStateEntity _result;
          // moveToFirst is false on an empty result, which is how the method ends up returning
          // null for an unknown vault.
          if (_cursor.moveToFirst()) {
            final String _tmpStateHash;
            _tmpStateHash = _cursor.getString(_cursorIndexOfStateHash);
            final VaultLifecycleStateColumns _tmpColumns;
            final int _tmpSchemaVersion;
            // schemaVersion is read with getInt, matching the int parameter of the columns
            // constructor, while the other numeric columns are read as longs.
            _tmpSchemaVersion = _cursor.getInt(_cursorIndexOfSchemaVersion);
            final String _tmpVaultId;
            _tmpVaultId = _cursor.getString(_cursorIndexOfVaultId);
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpTemplateId;
            _tmpTemplateId = _cursor.getString(_cursorIndexOfTemplateId);
            final String _tmpNetwork;
            _tmpNetwork = _cursor.getString(_cursorIndexOfNetwork);
            final String _tmpVariant;
            _tmpVariant = _cursor.getString(_cursorIndexOfVariant);
            final String _tmpArtifactProfile;
            _tmpArtifactProfile = _cursor.getString(_cursorIndexOfArtifactProfile);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpContractTransactionId;
            _tmpContractTransactionId = _cursor.getString(_cursorIndexOfContractTransactionId);
            final long _tmpContractOutputIndex;
            _tmpContractOutputIndex = _cursor.getLong(_cursorIndexOfContractOutputIndex);
            final String _tmpCovenantId;
            _tmpCovenantId = _cursor.getString(_cursorIndexOfCovenantId);
            final long _tmpContractValue;
            _tmpContractValue = _cursor.getLong(_cursorIndexOfContractValue);
            final String _tmpContractScriptHash;
            _tmpContractScriptHash = _cursor.getString(_cursorIndexOfContractScriptHash);
            final Long _tmpReadyDaaScore;
            // Without this isNull test, getLong would return 0 for a NULL column. The check keeps
            // an absent readyDaaScore as null rather than turning it into the value 0.
            if (_cursor.isNull(_cursorIndexOfReadyDaaScore)) {
              _tmpReadyDaaScore = null;
            } else {
              _tmpReadyDaaScore = _cursor.getLong(_cursorIndexOfReadyDaaScore);
            }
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
            // Arguments follow the table's column order with stateHash left out. A change to the
            // VaultLifecycleStateColumns constructor has to be matched here and in the five other
            // state and checkpoint mappers in this class.
            _tmpColumns = new VaultLifecycleStateColumns(_tmpSchemaVersion,_tmpVaultId,_tmpWalletRootId,_tmpTemplateId,_tmpNetwork,_tmpVariant,_tmpArtifactProfile,_tmpStatus,_tmpContractTransactionId,_tmpContractOutputIndex,_tmpCovenantId,_tmpContractValue,_tmpContractScriptHash,_tmpReadyDaaScore,_tmpLastObservedDaaScore,_tmpRevision,_tmpNextCheckAtMillis,_tmpPreviousStateHash,_tmpLastTransitionTransactionId,_tmpLastTransitionBlockHash,_tmpLastTransitionOperation,_tmpLastTransitionDaaScore,_tmpTerminalTransactionId,_tmpTerminalBlockHash,_tmpLastEventId,_tmpLastEventHash,_tmpUpdatedAtMillis);
            // The entity pairs the columns with the stateHash read separately, matching how the
            // adapters split the two when binding.
            _result = new VaultLifecycleStateEntity(_tmpColumns,_tmpStateHash);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed before the query object goes back to the pool, and both happen
          // even if mapping throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Reports in one round trip whether the wallet root holds any vault using each of the two named
  // templates. Each flag is computed independently of the other.
  @Override
  public Object protectedTemplatePresence(final String walletRootId,
      final Continuation<? super VaultLifecycleProtectedTemplatePresence> $completion) {
    // Each EXISTS yields 0 or 1 and stops at the first matching row. A SELECT without FROM returns
    // exactly one row, so the cursor always has one row with the two flags. Both subqueries force
    // idx_wallet_vault_lifecycle_states_due_template, and preparation fails if that index is
    // missing or cannot serve them.
    final String _sql = "\n" +
            "        SELECT\n" +
            "            EXISTS(\n" +
            "                SELECT 1 FROM wallet_vault_lifecycle_states\n" +
            "                INDEXED BY idx_wallet_vault_lifecycle_states_due_template\n" +
            "                WHERE walletRootId = ?\n" +
            "                  AND templateId = 'allowlist_vault_v1'\n" +
            "                LIMIT 1\n" +
            "            ) AS hasAllowlist,\n" +
            "            EXISTS(\n" +
            "                SELECT 1 FROM wallet_vault_lifecycle_states\n" +
            "                INDEXED BY idx_wallet_vault_lifecycle_states_due_template\n" +
            "                WHERE walletRootId = ?\n" +
            "                  AND templateId = 'savings_timelock_v1'\n" +
            "                LIMIT 1\n" +
            "            ) AS hasSavingsTimelock\n" +
            "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // walletRootId fills both placeholders, one per EXISTS. Leaving either unbound would make that
    // subquery compare against NULL and always report false.
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindString(_argIndex, walletRootId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<VaultLifecycleProtectedTemplatePresence>() {
      @Override
      @Nullable
      public VaultLifecycleProtectedTemplatePresence call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final VaultLifecycleProtectedTemplatePresence _result;
          if (_cursor.moveToFirst()) {
            final boolean _tmpHasAllowlist;
            // Columns are read by position, 0 for hasAllowlist and 1 for hasSavingsTimelock,
            // matching the order of the SELECT list; a nonzero value means true.
            _tmpHasAllowlist = _cursor.getInt(0) != 0;
            final boolean _tmpHasSavingsTimelock;
            _tmpHasSavingsTimelock = _cursor.getInt(1) != 0;
            _result = new VaultLifecycleProtectedTemplatePresence(_tmpHasAllowlist,_tmpHasSavingsTimelock);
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

  // Lists up to maximumRows states of one wallet root sorted by vaultId. Repeated calls on
  // unchanged data therefore return the same vaults in the same order, which
  // programmableBackupStates can rely on.
  @Override
  protected Object programmableBackupStateRows(final String walletRootId,
      final int maximumRows,
      final Continuation<? super List<VaultLifecycleStateEntity>> $completion) {
    // ORDER BY vaultId before LIMIT decides which vaults are kept when a wallet root has more than
    // maximumRows. Example: vaults a, b, c with limit 2 return a and b.
    final String _sql = "\n" +
            "        SELECT * FROM wallet_vault_lifecycle_states\n" +
            "        WHERE walletRootId = ?\n" +
            "        ORDER BY vaultId ASC\n" +
            "        LIMIT ?\n" +
            "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    // maximumRows is bound as a long into LIMIT; a negative value removes the cap in SQLite.
    _statement.bindLong(_argIndex, maximumRows);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<VaultLifecycleStateEntity>>() {
      @Override
      @NonNull
      public List<VaultLifecycleStateEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfStateHash = CursorUtil.getColumnIndexOrThrow(_cursor, "stateHash");
          final int _cursorIndexOfSchemaVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "schemaVersion");
          final int _cursorIndexOfVaultId = CursorUtil.getColumnIndexOrThrow(_cursor, "vaultId");
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfTemplateId = CursorUtil.getColumnIndexOrThrow(_cursor, "templateId");
          final int _cursorIndexOfNetwork = CursorUtil.getColumnIndexOrThrow(_cursor, "network");
          final int _cursorIndexOfVariant = CursorUtil.getColumnIndexOrThrow(_cursor, "variant");
          final int _cursorIndexOfArtifactProfile = CursorUtil.getColumnIndexOrThrow(_cursor, "artifactProfile");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfContractTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "contractTransactionId");
          final int _cursorIndexOfContractOutputIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "contractOutputIndex");
          final int _cursorIndexOfCovenantId = CursorUtil.getColumnIndexOrThrow(_cursor, "covenantId");
          final int _cursorIndexOfContractValue = CursorUtil.getColumnIndexOrThrow(_cursor, "contractValue");
          final int _cursorIndexOfContractScriptHash = CursorUtil.getColumnIndexOrThrow(_cursor, "contractScriptHash");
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
          final int _cursorIndexOfLastEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "lastEventId");
          final int _cursorIndexOfLastEventHash = CursorUtil.getColumnIndexOrThrow(_cursor, "lastEventHash");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          // The list is presized from the cursor's row count; a wallet root with no states gives
          // an empty list, never null.
          final List<VaultLifecycleStateEntity> _result = new ArrayList<VaultLifecycleStateEntity>(_cursor.getCount());
          // moveToNext starts before the first row, so the loop body runs once per returned row
          // and not at all for an empty result.
          while (_cursor.moveToNext()) {
            final VaultLifecycleStateEntity _item;
            final String _tmpStateHash;
            _tmpStateHash = _cursor.getString(_cursorIndexOfStateHash);
            final VaultLifecycleStateColumns _tmpColumns;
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
            final String _tmpVariant;
            _tmpVariant = _cursor.getString(_cursorIndexOfVariant);
            final String _tmpArtifactProfile;
            _tmpArtifactProfile = _cursor.getString(_cursorIndexOfArtifactProfile);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpContractTransactionId;
            _tmpContractTransactionId = _cursor.getString(_cursorIndexOfContractTransactionId);
            final long _tmpContractOutputIndex;
            _tmpContractOutputIndex = _cursor.getLong(_cursorIndexOfContractOutputIndex);
            final String _tmpCovenantId;
            _tmpCovenantId = _cursor.getString(_cursorIndexOfCovenantId);
            final long _tmpContractValue;
            _tmpContractValue = _cursor.getLong(_cursorIndexOfContractValue);
            final String _tmpContractScriptHash;
            _tmpContractScriptHash = _cursor.getString(_cursorIndexOfContractScriptHash);
            final Long _tmpReadyDaaScore;
            if (_cursor.isNull(_cursorIndexOfReadyDaaScore)) {
              _tmpReadyDaaScore = null;
            } else {
              _tmpReadyDaaScore = _cursor.getLong(_cursorIndexOfReadyDaaScore);
            }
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
            // Each row becomes a new columns object plus entity; the field order here must match
            // the state constructor, as in state().
            _tmpColumns = new VaultLifecycleStateColumns(_tmpSchemaVersion,_tmpVaultId,_tmpWalletRootId,_tmpTemplateId,_tmpNetwork,_tmpVariant,_tmpArtifactProfile,_tmpStatus,_tmpContractTransactionId,_tmpContractOutputIndex,_tmpCovenantId,_tmpContractValue,_tmpContractScriptHash,_tmpReadyDaaScore,_tmpLastObservedDaaScore,_tmpRevision,_tmpNextCheckAtMillis,_tmpPreviousStateHash,_tmpLastTransitionTransactionId,_tmpLastTransitionBlockHash,_tmpLastTransitionOperation,_tmpLastTransitionDaaScore,_tmpTerminalTransactionId,_tmpTerminalBlockHash,_tmpLastEventId,_tmpLastEventHash,_tmpUpdatedAtMillis);
            _item = new VaultLifecycleStateEntity(_tmpColumns,_tmpStateHash);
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

  // Returns true if any other vault under the wallet root already uses the given contract outpoint
  // or covenantId. Restoring these binding values for vaultId would then make them shared with
  // another vault.
  @Override
  protected Object hasProgrammableBackupBindingCollision(final String walletRootId,
      final String vaultId, final String contractTransactionId, final long contractOutputIndex,
      final String covenantId, final Continuation<? super Boolean> $completion) {
    // Two EXISTS tests joined by OR: same outpoint, meaning the same transaction id and output
    // index, or same covenantId, each excluding the vault being checked. Example: vault A holds
    // outpoint (T,0); checking B with (T,0) is true, checking A itself is false. Each subquery
    // names its own unique index, and preparation fails if either index is missing or unusable.
    final String _sql = "\n" +
            "        SELECT\n" +
            "            EXISTS(\n" +
            "                SELECT 1 FROM wallet_vault_lifecycle_states\n" +
            "                    INDEXED BY uidx_wallet_vault_lifecycle_states_outpoint\n" +
            "                WHERE walletRootId = ?\n" +
            "                  AND contractTransactionId = ?\n" +
            "                  AND contractOutputIndex = ?\n" +
            "                  AND vaultId != ?\n" +
            "                LIMIT 1\n" +
            "            ) OR\n" +
            "            EXISTS(\n" +
            "                SELECT 1 FROM wallet_vault_lifecycle_states\n" +
            "                    INDEXED BY uidx_wallet_vault_lifecycle_states_covenant\n" +
            "                WHERE walletRootId = ?\n" +
            "                  AND covenantId = ?\n" +
            "                  AND vaultId != ?\n" +
            "                LIMIT 1\n" +
            "            )\n" +
            "        ";
    // Seven placeholders: four for the outpoint test and three for the covenant test. vaultId
    // appears in both so the vault's own row never counts as a collision.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 7);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindString(_argIndex, contractTransactionId);
    _argIndex = 3;
    _statement.bindLong(_argIndex, contractOutputIndex);
    _argIndex = 4;
    _statement.bindString(_argIndex, vaultId);
    _argIndex = 5;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 6;
    _statement.bindString(_argIndex, covenantId);
    _argIndex = 7;
    // The second vaultId at position 7 keeps the covenant test from matching the vault's own
    // covenant row.
    _statement.bindString(_argIndex, vaultId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Boolean>() {
      @Override
      @NonNull
      public Boolean call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Boolean _result;
          // An OR of two EXISTS yields one row holding 0 or 1; nonzero means a collision. The
          // false fallback covers a cursor with no row.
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

  // Returns allowlist-template vaults of one wallet root in the given status whose next check time
  // is at or before atMillis, earliest due first. At most maximumRows are returned, and vaults
  // with contractValue below 600001 are left out.
  @Override
  public Object dueAllowlistStatesForStatus(final String walletRootId, final long atMillis,
      final String status, final int maximumRows,
      final Continuation<? super List<VaultLifecycleStateEntity>> $completion) {
    // contractValue >= 600001 excludes a vault holding exactly 600000 and includes one holding
    // 600001. Ties on nextCheckAtMillis are broken by vaultId, so batches come out in a stable
    // order. The forced index must exist and be usable or preparation fails.
    final String _sql = "\n" +
            "        SELECT * FROM wallet_vault_lifecycle_states\n" +
            "        INDEXED BY idx_wallet_vault_lifecycle_states_due_allowlist_eligible\n" +
            "        WHERE walletRootId = ?\n" +
            "          AND templateId = 'allowlist_vault_v1'\n" +
            "          AND status = ?\n" +
            "          AND contractValue >= 600001\n" +
            "          AND nextCheckAtMillis <= ?\n" +
            "        ORDER BY nextCheckAtMillis ASC, vaultId ASC\n" +
            "        LIMIT ?\n" +
            "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    // Placeholders are bound in WHERE order: wallet root, status, then the due time compared with
    // nextCheckAtMillis, and finally the LIMIT.
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindString(_argIndex, status);
    _argIndex = 3;
    // atMillis is an inclusive cutoff. Example: a vault with nextCheckAtMillis 1000 is due for
    // atMillis 1000 but not for 999.
    _statement.bindLong(_argIndex, atMillis);
    _argIndex = 4;
    _statement.bindLong(_argIndex, maximumRows);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<VaultLifecycleStateEntity>>() {
      @Override
      @NonNull
      public List<VaultLifecycleStateEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfStateHash = CursorUtil.getColumnIndexOrThrow(_cursor, "stateHash");
          final int _cursorIndexOfSchemaVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "schemaVersion");
          final int _cursorIndexOfVaultId = CursorUtil.getColumnIndexOrThrow(_cursor, "vaultId");
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfTemplateId = CursorUtil.getColumnIndexOrThrow(_cursor, "templateId");
          final int _cursorIndexOfNetwork = CursorUtil.getColumnIndexOrThrow(_cursor, "network");
          final int _cursorIndexOfVariant = CursorUtil.getColumnIndexOrThrow(_cursor, "variant");
          final int _cursorIndexOfArtifactProfile = CursorUtil.getColumnIndexOrThrow(_cursor, "artifactProfile");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfContractTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "contractTransactionId");
          final int _cursorIndexOfContractOutputIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "contractOutputIndex");
          final int _cursorIndexOfCovenantId = CursorUtil.getColumnIndexOrThrow(_cursor, "covenantId");
          final int _cursorIndexOfContractValue = CursorUtil.getColumnIndexOrThrow(_cursor, "contractValue");
          final int _cursorIndexOfContractScriptHash = CursorUtil.getColumnIndexOrThrow(_cursor, "contractScriptHash");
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
          final int _cursorIndexOfLastEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "lastEventId");
          final int _cursorIndexOfLastEventHash = CursorUtil.getColumnIndexOrThrow(_cursor, "lastEventHash");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          // Returns an empty list, not null, when no vault is due; callers can loop over the
          // result without a null check.
          final List<VaultLifecycleStateEntity> _result = new ArrayList<VaultLifecycleStateEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final VaultLifecycleStateEntity _item;
            final String _tmpStateHash;
            _tmpStateHash = _cursor.getString(_cursorIndexOfStateHash);
            final VaultLifecycleStateColumns _tmpColumns;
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
            final String _tmpVariant;
            _tmpVariant = _cursor.getString(_cursorIndexOfVariant);
            final String _tmpArtifactProfile;
            _tmpArtifactProfile = _cursor.getString(_cursorIndexOfArtifactProfile);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpContractTransactionId;
            _tmpContractTransactionId = _cursor.getString(_cursorIndexOfContractTransactionId);
            final long _tmpContractOutputIndex;
            _tmpContractOutputIndex = _cursor.getLong(_cursorIndexOfContractOutputIndex);
            final String _tmpCovenantId;
            _tmpCovenantId = _cursor.getString(_cursorIndexOfCovenantId);
            final long _tmpContractValue;
            _tmpContractValue = _cursor.getLong(_cursorIndexOfContractValue);
            final String _tmpContractScriptHash;
            _tmpContractScriptHash = _cursor.getString(_cursorIndexOfContractScriptHash);
            final Long _tmpReadyDaaScore;
            if (_cursor.isNull(_cursorIndexOfReadyDaaScore)) {
              _tmpReadyDaaScore = null;
            } else {
              _tmpReadyDaaScore = _cursor.getLong(_cursorIndexOfReadyDaaScore);
            }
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
            // Mapping mirrors the other state readers; the due filters above only limit which rows
            // reach it.
            _tmpColumns = new VaultLifecycleStateColumns(_tmpSchemaVersion,_tmpVaultId,_tmpWalletRootId,_tmpTemplateId,_tmpNetwork,_tmpVariant,_tmpArtifactProfile,_tmpStatus,_tmpContractTransactionId,_tmpContractOutputIndex,_tmpCovenantId,_tmpContractValue,_tmpContractScriptHash,_tmpReadyDaaScore,_tmpLastObservedDaaScore,_tmpRevision,_tmpNextCheckAtMillis,_tmpPreviousStateHash,_tmpLastTransitionTransactionId,_tmpLastTransitionBlockHash,_tmpLastTransitionOperation,_tmpLastTransitionDaaScore,_tmpTerminalTransactionId,_tmpTerminalBlockHash,_tmpLastEventId,_tmpLastEventHash,_tmpUpdatedAtMillis);
            _item = new VaultLifecycleStateEntity(_tmpColumns,_tmpStateHash);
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

  // Returns savings-timelock vaults of one wallet root in the given status that are due by
  // atMillis and hold at least 250001 in contractValue. They are ordered earliest due first, then
  // by vaultId, and capped at maximumRows.
  @Override
  public Object dueSavingsStatesForStatus(final String walletRootId, final long atMillis,
      final String status, final int maximumRows,
      final Continuation<? super List<VaultLifecycleStateEntity>> $completion) {
    // Same shape as the allowlist query but with the savings template, a 250001 minimum, where
    // 250000 is excluded, and the generic due_template index, which must exist and be usable or
    // preparation fails.
    final String _sql = "\n" +
            "        SELECT * FROM wallet_vault_lifecycle_states\n" +
            "        INDEXED BY idx_wallet_vault_lifecycle_states_due_template\n" +
            "        WHERE walletRootId = ?\n" +
            "          AND templateId = 'savings_timelock_v1'\n" +
            "          AND status = ?\n" +
            "          AND contractValue >= 250001\n" +
            "          AND nextCheckAtMillis <= ?\n" +
            "        ORDER BY nextCheckAtMillis ASC, vaultId ASC\n" +
            "        LIMIT ?\n" +
            "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindString(_argIndex, status);
    _argIndex = 3;
    _statement.bindLong(_argIndex, atMillis);
    _argIndex = 4;
    // LIMIT caps the batch size; a negative value returns every due row, since SQLite treats it as
    // no limit.
    _statement.bindLong(_argIndex, maximumRows);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<VaultLifecycleStateEntity>>() {
      @Override
      @NonNull
      public List<VaultLifecycleStateEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfStateHash = CursorUtil.getColumnIndexOrThrow(_cursor, "stateHash");
          final int _cursorIndexOfSchemaVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "schemaVersion");
          final int _cursorIndexOfVaultId = CursorUtil.getColumnIndexOrThrow(_cursor, "vaultId");
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfTemplateId = CursorUtil.getColumnIndexOrThrow(_cursor, "templateId");
          final int _cursorIndexOfNetwork = CursorUtil.getColumnIndexOrThrow(_cursor, "network");
          final int _cursorIndexOfVariant = CursorUtil.getColumnIndexOrThrow(_cursor, "variant");
          final int _cursorIndexOfArtifactProfile = CursorUtil.getColumnIndexOrThrow(_cursor, "artifactProfile");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfContractTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "contractTransactionId");
          final int _cursorIndexOfContractOutputIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "contractOutputIndex");
          final int _cursorIndexOfCovenantId = CursorUtil.getColumnIndexOrThrow(_cursor, "covenantId");
          final int _cursorIndexOfContractValue = CursorUtil.getColumnIndexOrThrow(_cursor, "contractValue");
          final int _cursorIndexOfContractScriptHash = CursorUtil.getColumnIndexOrThrow(_cursor, "contractScriptHash");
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
          final int _cursorIndexOfLastEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "lastEventId");
          final int _cursorIndexOfLastEventHash = CursorUtil.getColumnIndexOrThrow(_cursor, "lastEventHash");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          // The result list is sized to the cursor count before mapping, so no regrowth happens
          // while rows are added.
          final List<VaultLifecycleStateEntity> _result = new ArrayList<VaultLifecycleStateEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final VaultLifecycleStateEntity _item;
            final String _tmpStateHash;
            _tmpStateHash = _cursor.getString(_cursorIndexOfStateHash);
            final VaultLifecycleStateColumns _tmpColumns;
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
            final String _tmpVariant;
            _tmpVariant = _cursor.getString(_cursorIndexOfVariant);
            final String _tmpArtifactProfile;
            _tmpArtifactProfile = _cursor.getString(_cursorIndexOfArtifactProfile);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpContractTransactionId;
            _tmpContractTransactionId = _cursor.getString(_cursorIndexOfContractTransactionId);
            final long _tmpContractOutputIndex;
            _tmpContractOutputIndex = _cursor.getLong(_cursorIndexOfContractOutputIndex);
            final String _tmpCovenantId;
            _tmpCovenantId = _cursor.getString(_cursorIndexOfCovenantId);
            final long _tmpContractValue;
            _tmpContractValue = _cursor.getLong(_cursorIndexOfContractValue);
            final String _tmpContractScriptHash;
            _tmpContractScriptHash = _cursor.getString(_cursorIndexOfContractScriptHash);
            final Long _tmpReadyDaaScore;
            if (_cursor.isNull(_cursorIndexOfReadyDaaScore)) {
              _tmpReadyDaaScore = null;
            } else {
              _tmpReadyDaaScore = _cursor.getLong(_cursorIndexOfReadyDaaScore);
            }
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
            _tmpColumns = new VaultLifecycleStateColumns(_tmpSchemaVersion,_tmpVaultId,_tmpWalletRootId,_tmpTemplateId,_tmpNetwork,_tmpVariant,_tmpArtifactProfile,_tmpStatus,_tmpContractTransactionId,_tmpContractOutputIndex,_tmpCovenantId,_tmpContractValue,_tmpContractScriptHash,_tmpReadyDaaScore,_tmpLastObservedDaaScore,_tmpRevision,_tmpNextCheckAtMillis,_tmpPreviousStateHash,_tmpLastTransitionTransactionId,_tmpLastTransitionBlockHash,_tmpLastTransitionOperation,_tmpLastTransitionDaaScore,_tmpTerminalTransactionId,_tmpTerminalBlockHash,_tmpLastEventId,_tmpLastEventHash,_tmpUpdatedAtMillis);
            _item = new VaultLifecycleStateEntity(_tmpColumns,_tmpStateHash);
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

  // Reads the checkpoint snapshot a vault had at one revision, or null if that revision was never
  // stored or has been pruned by pruneCheckpoints.
  @Override
  public Object checkpointByRevision(final String walletRootId, final String vaultId,
      final long revision,
      final Continuation<? super VaultLifecycleCheckpointEntity> $completion) {
    // LIMIT 1 returns at most one snapshot per revision even if several rows share it; which one
    // comes back is not ordered.
    final String _sql = "\n" +
            "        SELECT * FROM wallet_vault_lifecycle_checkpoints\n" +
            "        WHERE walletRootId = ? AND vaultId = ? AND revision = ?\n" +
            "        LIMIT 1\n" +
            "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindString(_argIndex, vaultId);
    _argIndex = 3;
    // The revision is bound as a long, matching the stored INTEGER, so 5 matches only revision 5.
    _statement.bindLong(_argIndex, revision);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<VaultLifecycleCheckpointEntity>() {
      @Override
      @Nullable
      public VaultLifecycleCheckpointEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfStateHash = CursorUtil.getColumnIndexOrThrow(_cursor, "stateHash");
          final int _cursorIndexOfSchemaVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "schemaVersion");
          final int _cursorIndexOfVaultId = CursorUtil.getColumnIndexOrThrow(_cursor, "vaultId");
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfTemplateId = CursorUtil.getColumnIndexOrThrow(_cursor, "templateId");
          final int _cursorIndexOfNetwork = CursorUtil.getColumnIndexOrThrow(_cursor, "network");
          final int _cursorIndexOfVariant = CursorUtil.getColumnIndexOrThrow(_cursor, "variant");
          final int _cursorIndexOfArtifactProfile = CursorUtil.getColumnIndexOrThrow(_cursor, "artifactProfile");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfContractTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "contractTransactionId");
          final int _cursorIndexOfContractOutputIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "contractOutputIndex");
          final int _cursorIndexOfCovenantId = CursorUtil.getColumnIndexOrThrow(_cursor, "covenantId");
          final int _cursorIndexOfContractValue = CursorUtil.getColumnIndexOrThrow(_cursor, "contractValue");
          final int _cursorIndexOfContractScriptHash = CursorUtil.getColumnIndexOrThrow(_cursor, "contractScriptHash");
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
          final int _cursorIndexOfLastEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "lastEventId");
          final int _cursorIndexOfLastEventHash = CursorUtil.getColumnIndexOrThrow(_cursor, "lastEventHash");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final VaultLifecycleCheckpointEntity _result;
          // An empty cursor leaves the result null, the caller's signal that no snapshot exists
          // for that revision.
          if (_cursor.moveToFirst()) {
            final String _tmpStateHash;
            _tmpStateHash = _cursor.getString(_cursorIndexOfStateHash);
            final VaultLifecycleStateColumns _tmpColumns;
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
            final String _tmpVariant;
            _tmpVariant = _cursor.getString(_cursorIndexOfVariant);
            final String _tmpArtifactProfile;
            _tmpArtifactProfile = _cursor.getString(_cursorIndexOfArtifactProfile);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpContractTransactionId;
            _tmpContractTransactionId = _cursor.getString(_cursorIndexOfContractTransactionId);
            final long _tmpContractOutputIndex;
            _tmpContractOutputIndex = _cursor.getLong(_cursorIndexOfContractOutputIndex);
            final String _tmpCovenantId;
            _tmpCovenantId = _cursor.getString(_cursorIndexOfCovenantId);
            final long _tmpContractValue;
            _tmpContractValue = _cursor.getLong(_cursorIndexOfContractValue);
            final String _tmpContractScriptHash;
            _tmpContractScriptHash = _cursor.getString(_cursorIndexOfContractScriptHash);
            final Long _tmpReadyDaaScore;
            if (_cursor.isNull(_cursorIndexOfReadyDaaScore)) {
              _tmpReadyDaaScore = null;
            } else {
              _tmpReadyDaaScore = _cursor.getLong(_cursorIndexOfReadyDaaScore);
            }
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
            _tmpColumns = new VaultLifecycleStateColumns(_tmpSchemaVersion,_tmpVaultId,_tmpWalletRootId,_tmpTemplateId,_tmpNetwork,_tmpVariant,_tmpArtifactProfile,_tmpStatus,_tmpContractTransactionId,_tmpContractOutputIndex,_tmpCovenantId,_tmpContractValue,_tmpContractScriptHash,_tmpReadyDaaScore,_tmpLastObservedDaaScore,_tmpRevision,_tmpNextCheckAtMillis,_tmpPreviousStateHash,_tmpLastTransitionTransactionId,_tmpLastTransitionBlockHash,_tmpLastTransitionOperation,_tmpLastTransitionDaaScore,_tmpTerminalTransactionId,_tmpTerminalBlockHash,_tmpLastEventId,_tmpLastEventHash,_tmpUpdatedAtMillis);
            // The row is rebuilt as a checkpoint entity, not a state entity, although both share
            // the same columns type.
            _result = new VaultLifecycleCheckpointEntity(_tmpColumns,_tmpStateHash);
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

  // Finds a vault's checkpoint by state hash, or returns null if none matches. It serves callers
  // that know a hash, such as an expected or previous state hash, rather than a revision.
  @Override
  public Object checkpointByHash(final String walletRootId, final String vaultId,
      final String stateHash,
      final Continuation<? super VaultLifecycleCheckpointEntity> $completion) {
    // The hash is matched exactly as stored; a hash differing in case or formatting will not
    // match.
    final String _sql = "\n" +
            "        SELECT * FROM wallet_vault_lifecycle_checkpoints\n" +
            "        WHERE walletRootId = ? AND vaultId = ? AND stateHash = ?\n" +
            "        LIMIT 1\n" +
            "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindString(_argIndex, vaultId);
    _argIndex = 3;
    _statement.bindString(_argIndex, stateHash);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<VaultLifecycleCheckpointEntity>() {
      @Override
      @Nullable
      public VaultLifecycleCheckpointEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfStateHash = CursorUtil.getColumnIndexOrThrow(_cursor, "stateHash");
          final int _cursorIndexOfSchemaVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "schemaVersion");
          final int _cursorIndexOfVaultId = CursorUtil.getColumnIndexOrThrow(_cursor, "vaultId");
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfTemplateId = CursorUtil.getColumnIndexOrThrow(_cursor, "templateId");
          final int _cursorIndexOfNetwork = CursorUtil.getColumnIndexOrThrow(_cursor, "network");
          final int _cursorIndexOfVariant = CursorUtil.getColumnIndexOrThrow(_cursor, "variant");
          final int _cursorIndexOfArtifactProfile = CursorUtil.getColumnIndexOrThrow(_cursor, "artifactProfile");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfContractTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "contractTransactionId");
          final int _cursorIndexOfContractOutputIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "contractOutputIndex");
          final int _cursorIndexOfCovenantId = CursorUtil.getColumnIndexOrThrow(_cursor, "covenantId");
          final int _cursorIndexOfContractValue = CursorUtil.getColumnIndexOrThrow(_cursor, "contractValue");
          final int _cursorIndexOfContractScriptHash = CursorUtil.getColumnIndexOrThrow(_cursor, "contractScriptHash");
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
          final int _cursorIndexOfLastEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "lastEventId");
          final int _cursorIndexOfLastEventHash = CursorUtil.getColumnIndexOrThrow(_cursor, "lastEventHash");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final VaultLifecycleCheckpointEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpStateHash;
            _tmpStateHash = _cursor.getString(_cursorIndexOfStateHash);
            final VaultLifecycleStateColumns _tmpColumns;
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
            final String _tmpVariant;
            _tmpVariant = _cursor.getString(_cursorIndexOfVariant);
            final String _tmpArtifactProfile;
            _tmpArtifactProfile = _cursor.getString(_cursorIndexOfArtifactProfile);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpContractTransactionId;
            _tmpContractTransactionId = _cursor.getString(_cursorIndexOfContractTransactionId);
            final long _tmpContractOutputIndex;
            _tmpContractOutputIndex = _cursor.getLong(_cursorIndexOfContractOutputIndex);
            final String _tmpCovenantId;
            _tmpCovenantId = _cursor.getString(_cursorIndexOfCovenantId);
            final long _tmpContractValue;
            _tmpContractValue = _cursor.getLong(_cursorIndexOfContractValue);
            final String _tmpContractScriptHash;
            _tmpContractScriptHash = _cursor.getString(_cursorIndexOfContractScriptHash);
            final Long _tmpReadyDaaScore;
            if (_cursor.isNull(_cursorIndexOfReadyDaaScore)) {
              _tmpReadyDaaScore = null;
            } else {
              _tmpReadyDaaScore = _cursor.getLong(_cursorIndexOfReadyDaaScore);
            }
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
            _tmpColumns = new VaultLifecycleStateColumns(_tmpSchemaVersion,_tmpVaultId,_tmpWalletRootId,_tmpTemplateId,_tmpNetwork,_tmpVariant,_tmpArtifactProfile,_tmpStatus,_tmpContractTransactionId,_tmpContractOutputIndex,_tmpCovenantId,_tmpContractValue,_tmpContractScriptHash,_tmpReadyDaaScore,_tmpLastObservedDaaScore,_tmpRevision,_tmpNextCheckAtMillis,_tmpPreviousStateHash,_tmpLastTransitionTransactionId,_tmpLastTransitionBlockHash,_tmpLastTransitionOperation,_tmpLastTransitionDaaScore,_tmpTerminalTransactionId,_tmpTerminalBlockHash,_tmpLastEventId,_tmpLastEventHash,_tmpUpdatedAtMillis);
            // Same reconstruction as checkpointByRevision, so both lookups return equal entities
            // for the same stored row.
            _result = new VaultLifecycleCheckpointEntity(_tmpColumns,_tmpStateHash);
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

  // Returns the logged event with the given eventId for one vault, or null. Because event inserts
  // abort on conflict, a lookup before inserting lets a caller tell an existing event from a new
  // one.
  @Override
  protected Object eventById(final String walletRootId, final String vaultId, final String eventId,
      final Continuation<? super VaultLifecycleEventEntity> $completion) {
    // The event is scoped by wallet root and vault as well as eventId, so the same eventId under
    // another vault is not returned.
    final String _sql = "\n" +
            "        SELECT * FROM wallet_vault_lifecycle_events\n" +
            "        WHERE walletRootId = ? AND vaultId = ? AND eventId = ?\n" +
            "        LIMIT 1\n" +
            "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindString(_argIndex, vaultId);
    _argIndex = 3;
    _statement.bindString(_argIndex, eventId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<VaultLifecycleEventEntity>() {
      @Override
      @Nullable
      public VaultLifecycleEventEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfVaultId = CursorUtil.getColumnIndexOrThrow(_cursor, "vaultId");
          final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
          final int _cursorIndexOfEventHash = CursorUtil.getColumnIndexOrThrow(_cursor, "eventHash");
          final int _cursorIndexOfRecordHash = CursorUtil.getColumnIndexOrThrow(_cursor, "recordHash");
          final int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(_cursor, "eventType");
          final int _cursorIndexOfExpectedRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedRevision");
          final int _cursorIndexOfExpectedStateHash = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedStateHash");
          final int _cursorIndexOfResultRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "resultRevision");
          final int _cursorIndexOfResultStateHash = CursorUtil.getColumnIndexOrThrow(_cursor, "resultStateHash");
          final int _cursorIndexOfOccurredAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "occurredAtMillis");
          final int _cursorIndexOfOperation = CursorUtil.getColumnIndexOrThrow(_cursor, "operation");
          final int _cursorIndexOfTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "transactionId");
          final int _cursorIndexOfConsumedTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "consumedTransactionId");
          final int _cursorIndexOfConsumedOutputIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "consumedOutputIndex");
          final VaultLifecycleEventEntity _result;
          // A missing event gives null rather than an exception, so the caller decides how to
          // treat it.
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
            final long _tmpExpectedRevision;
            _tmpExpectedRevision = _cursor.getLong(_cursorIndexOfExpectedRevision);
            final String _tmpExpectedStateHash;
            _tmpExpectedStateHash = _cursor.getString(_cursorIndexOfExpectedStateHash);
            final long _tmpResultRevision;
            _tmpResultRevision = _cursor.getLong(_cursorIndexOfResultRevision);
            final String _tmpResultStateHash;
            _tmpResultStateHash = _cursor.getString(_cursorIndexOfResultStateHash);
            final long _tmpOccurredAtMillis;
            _tmpOccurredAtMillis = _cursor.getLong(_cursorIndexOfOccurredAtMillis);
            final String _tmpOperation;
            // Optional event fields are tested with isNull first, so a NULL operation or
            // transaction stays null; getLong on a NULL consumedOutputIndex would otherwise yield
            // 0.
            if (_cursor.isNull(_cursorIndexOfOperation)) {
              _tmpOperation = null;
            } else {
              _tmpOperation = _cursor.getString(_cursorIndexOfOperation);
            }
            final String _tmpTransactionId;
            if (_cursor.isNull(_cursorIndexOfTransactionId)) {
              _tmpTransactionId = null;
            } else {
              _tmpTransactionId = _cursor.getString(_cursorIndexOfTransactionId);
            }
            final String _tmpConsumedTransactionId;
            if (_cursor.isNull(_cursorIndexOfConsumedTransactionId)) {
              _tmpConsumedTransactionId = null;
            } else {
              _tmpConsumedTransactionId = _cursor.getString(_cursorIndexOfConsumedTransactionId);
            }
            final Long _tmpConsumedOutputIndex;
            if (_cursor.isNull(_cursorIndexOfConsumedOutputIndex)) {
              _tmpConsumedOutputIndex = null;
            } else {
              _tmpConsumedOutputIndex = _cursor.getLong(_cursorIndexOfConsumedOutputIndex);
            }
            // Constructor arguments follow the event column order of the INSERT text; the three
            // event mappers must change together if that order changes.
            _result = new VaultLifecycleEventEntity(_tmpWalletRootId,_tmpVaultId,_tmpEventId,_tmpEventHash,_tmpRecordHash,_tmpEventType,_tmpExpectedRevision,_tmpExpectedStateHash,_tmpResultRevision,_tmpResultStateHash,_tmpOccurredAtMillis,_tmpOperation,_tmpTransactionId,_tmpConsumedTransactionId,_tmpConsumedOutputIndex);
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

  // Looks an event up by eventHash within one vault and returns it, or null when no event carries
  // that hash.
  @Override
  protected Object eventByHash(final String walletRootId, final String vaultId,
      final String eventHash, final Continuation<? super VaultLifecycleEventEntity> $completion) {
    // LIMIT 1 makes the result a single event even if several rows share the hash.
    final String _sql = "\n" +
            "        SELECT * FROM wallet_vault_lifecycle_events\n" +
            "        WHERE walletRootId = ? AND vaultId = ? AND eventHash = ?\n" +
            "        LIMIT 1\n" +
            "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindString(_argIndex, vaultId);
    _argIndex = 3;
    _statement.bindString(_argIndex, eventHash);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<VaultLifecycleEventEntity>() {
      @Override
      @Nullable
      public VaultLifecycleEventEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfVaultId = CursorUtil.getColumnIndexOrThrow(_cursor, "vaultId");
          final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
          final int _cursorIndexOfEventHash = CursorUtil.getColumnIndexOrThrow(_cursor, "eventHash");
          final int _cursorIndexOfRecordHash = CursorUtil.getColumnIndexOrThrow(_cursor, "recordHash");
          final int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(_cursor, "eventType");
          final int _cursorIndexOfExpectedRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedRevision");
          final int _cursorIndexOfExpectedStateHash = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedStateHash");
          final int _cursorIndexOfResultRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "resultRevision");
          final int _cursorIndexOfResultStateHash = CursorUtil.getColumnIndexOrThrow(_cursor, "resultStateHash");
          final int _cursorIndexOfOccurredAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "occurredAtMillis");
          final int _cursorIndexOfOperation = CursorUtil.getColumnIndexOrThrow(_cursor, "operation");
          final int _cursorIndexOfTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "transactionId");
          final int _cursorIndexOfConsumedTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "consumedTransactionId");
          final int _cursorIndexOfConsumedOutputIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "consumedOutputIndex");
          final VaultLifecycleEventEntity _result;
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
            final long _tmpExpectedRevision;
            _tmpExpectedRevision = _cursor.getLong(_cursorIndexOfExpectedRevision);
            final String _tmpExpectedStateHash;
            _tmpExpectedStateHash = _cursor.getString(_cursorIndexOfExpectedStateHash);
            final long _tmpResultRevision;
            _tmpResultRevision = _cursor.getLong(_cursorIndexOfResultRevision);
            final String _tmpResultStateHash;
            _tmpResultStateHash = _cursor.getString(_cursorIndexOfResultStateHash);
            final long _tmpOccurredAtMillis;
            _tmpOccurredAtMillis = _cursor.getLong(_cursorIndexOfOccurredAtMillis);
            final String _tmpOperation;
            if (_cursor.isNull(_cursorIndexOfOperation)) {
              _tmpOperation = null;
            } else {
              _tmpOperation = _cursor.getString(_cursorIndexOfOperation);
            }
            final String _tmpTransactionId;
            if (_cursor.isNull(_cursorIndexOfTransactionId)) {
              _tmpTransactionId = null;
            } else {
              _tmpTransactionId = _cursor.getString(_cursorIndexOfTransactionId);
            }
            final String _tmpConsumedTransactionId;
            if (_cursor.isNull(_cursorIndexOfConsumedTransactionId)) {
              _tmpConsumedTransactionId = null;
            } else {
              _tmpConsumedTransactionId = _cursor.getString(_cursorIndexOfConsumedTransactionId);
            }
            final Long _tmpConsumedOutputIndex;
            if (_cursor.isNull(_cursorIndexOfConsumedOutputIndex)) {
              _tmpConsumedOutputIndex = null;
            } else {
              _tmpConsumedOutputIndex = _cursor.getLong(_cursorIndexOfConsumedOutputIndex);
            }
            // Same field order as eventById, so both lookups build identical entities for one
            // stored row.
            _result = new VaultLifecycleEventEntity(_tmpWalletRootId,_tmpVaultId,_tmpEventId,_tmpEventHash,_tmpRecordHash,_tmpEventType,_tmpExpectedRevision,_tmpExpectedStateHash,_tmpResultRevision,_tmpResultStateHash,_tmpOccurredAtMillis,_tmpOperation,_tmpTransactionId,_tmpConsumedTransactionId,_tmpConsumedOutputIndex);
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

  // Returns up to maximumRows events of one vault, newest first by occurrence time. An empty log
  // gives an empty list.
  @Override
  public Object eventRecords(final String walletRootId, final String vaultId, final int maximumRows,
      final Continuation<? super List<VaultLifecycleEventEntity>> $completion) {
    // Ordering here puts occurredAtMillis first, while pruneEvents ranks by resultRevision first.
    // Example: an event at revision 5 and time 100 and another at revision 4 and time 200 are
    // listed revision 4 first, but pruning to one keeps the revision 5 event.
    final String _sql = "\n" +
            "        SELECT * FROM wallet_vault_lifecycle_events\n" +
            "        WHERE walletRootId = ? AND vaultId = ?\n" +
            "        ORDER BY occurredAtMillis DESC, resultRevision DESC, eventId DESC\n" +
            "        LIMIT ?\n" +
            "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindString(_argIndex, vaultId);
    _argIndex = 3;
    // maximumRows goes into LIMIT; 0 returns an empty list and a negative value returns the whole
    // log.
    _statement.bindLong(_argIndex, maximumRows);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<VaultLifecycleEventEntity>>() {
      @Override
      @NonNull
      public List<VaultLifecycleEventEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfVaultId = CursorUtil.getColumnIndexOrThrow(_cursor, "vaultId");
          final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
          final int _cursorIndexOfEventHash = CursorUtil.getColumnIndexOrThrow(_cursor, "eventHash");
          final int _cursorIndexOfRecordHash = CursorUtil.getColumnIndexOrThrow(_cursor, "recordHash");
          final int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(_cursor, "eventType");
          final int _cursorIndexOfExpectedRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedRevision");
          final int _cursorIndexOfExpectedStateHash = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedStateHash");
          final int _cursorIndexOfResultRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "resultRevision");
          final int _cursorIndexOfResultStateHash = CursorUtil.getColumnIndexOrThrow(_cursor, "resultStateHash");
          final int _cursorIndexOfOccurredAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "occurredAtMillis");
          final int _cursorIndexOfOperation = CursorUtil.getColumnIndexOrThrow(_cursor, "operation");
          final int _cursorIndexOfTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "transactionId");
          final int _cursorIndexOfConsumedTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "consumedTransactionId");
          final int _cursorIndexOfConsumedOutputIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "consumedOutputIndex");
          // Events are added in cursor order, so the list keeps the query's newest-first ordering.
          final List<VaultLifecycleEventEntity> _result = new ArrayList<VaultLifecycleEventEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final VaultLifecycleEventEntity _item;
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
            final long _tmpExpectedRevision;
            _tmpExpectedRevision = _cursor.getLong(_cursorIndexOfExpectedRevision);
            final String _tmpExpectedStateHash;
            _tmpExpectedStateHash = _cursor.getString(_cursorIndexOfExpectedStateHash);
            final long _tmpResultRevision;
            _tmpResultRevision = _cursor.getLong(_cursorIndexOfResultRevision);
            final String _tmpResultStateHash;
            _tmpResultStateHash = _cursor.getString(_cursorIndexOfResultStateHash);
            final long _tmpOccurredAtMillis;
            _tmpOccurredAtMillis = _cursor.getLong(_cursorIndexOfOccurredAtMillis);
            final String _tmpOperation;
            if (_cursor.isNull(_cursorIndexOfOperation)) {
              _tmpOperation = null;
            } else {
              _tmpOperation = _cursor.getString(_cursorIndexOfOperation);
            }
            final String _tmpTransactionId;
            if (_cursor.isNull(_cursorIndexOfTransactionId)) {
              _tmpTransactionId = null;
            } else {
              _tmpTransactionId = _cursor.getString(_cursorIndexOfTransactionId);
            }
            final String _tmpConsumedTransactionId;
            if (_cursor.isNull(_cursorIndexOfConsumedTransactionId)) {
              _tmpConsumedTransactionId = null;
            } else {
              _tmpConsumedTransactionId = _cursor.getString(_cursorIndexOfConsumedTransactionId);
            }
            final Long _tmpConsumedOutputIndex;
            if (_cursor.isNull(_cursorIndexOfConsumedOutputIndex)) {
              _tmpConsumedOutputIndex = null;
            } else {
              _tmpConsumedOutputIndex = _cursor.getLong(_cursorIndexOfConsumedOutputIndex);
            }
            _item = new VaultLifecycleEventEntity(_tmpWalletRootId,_tmpVaultId,_tmpEventId,_tmpEventHash,_tmpRecordHash,_tmpEventType,_tmpExpectedRevision,_tmpExpectedStateHash,_tmpResultRevision,_tmpResultStateHash,_tmpOccurredAtMillis,_tmpOperation,_tmpTransactionId,_tmpConsumedTransactionId,_tmpConsumedOutputIndex);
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

  // Reads one intent by its id within a wallet root and vault, or null when it does not exist.
  @Override
  public Object intent(final String walletRootId, final String vaultId, final String intentId,
      final Continuation<? super VaultLifecycleIntentEntity> $completion) {
    final String _sql = "\n" +
            "        SELECT * FROM wallet_vault_lifecycle_intents\n" +
            "        WHERE walletRootId = ? AND vaultId = ? AND intentId = ?\n" +
            "        LIMIT 1\n" +
            "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindString(_argIndex, vaultId);
    _argIndex = 3;
    _statement.bindString(_argIndex, intentId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<VaultLifecycleIntentEntity>() {
      @Override
      @Nullable
      public VaultLifecycleIntentEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfVaultId = CursorUtil.getColumnIndexOrThrow(_cursor, "vaultId");
          final int _cursorIndexOfIntentId = CursorUtil.getColumnIndexOrThrow(_cursor, "intentId");
          final int _cursorIndexOfOperation = CursorUtil.getColumnIndexOrThrow(_cursor, "operation");
          final int _cursorIndexOfExpectedRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedRevision");
          final int _cursorIndexOfExpectedStateHash = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedStateHash");
          final int _cursorIndexOfConsumedTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "consumedTransactionId");
          final int _cursorIndexOfConsumedOutputIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "consumedOutputIndex");
          final int _cursorIndexOfTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "transactionId");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfExpiresAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "expiresAtMillis");
          final int _cursorIndexOfResolvedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "resolvedAtMillis");
          final int _cursorIndexOfActiveOutpointKey = CursorUtil.getColumnIndexOrThrow(_cursor, "activeOutpointKey");
          final VaultLifecycleIntentEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpVaultId;
            _tmpVaultId = _cursor.getString(_cursorIndexOfVaultId);
            final String _tmpIntentId;
            _tmpIntentId = _cursor.getString(_cursorIndexOfIntentId);
            final String _tmpOperation;
            // operation is read without an isNull test because the intent adapter always binds it.
            // The same holds for the other required intent fields read here.
            _tmpOperation = _cursor.getString(_cursorIndexOfOperation);
            final long _tmpExpectedRevision;
            _tmpExpectedRevision = _cursor.getLong(_cursorIndexOfExpectedRevision);
            final String _tmpExpectedStateHash;
            _tmpExpectedStateHash = _cursor.getString(_cursorIndexOfExpectedStateHash);
            final String _tmpConsumedTransactionId;
            _tmpConsumedTransactionId = _cursor.getString(_cursorIndexOfConsumedTransactionId);
            final long _tmpConsumedOutputIndex;
            _tmpConsumedOutputIndex = _cursor.getLong(_cursorIndexOfConsumedOutputIndex);
            final String _tmpTransactionId;
            _tmpTransactionId = _cursor.getString(_cursorIndexOfTransactionId);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final long _tmpExpiresAtMillis;
            _tmpExpiresAtMillis = _cursor.getLong(_cursorIndexOfExpiresAtMillis);
            final Long _tmpResolvedAtMillis;
            // Only resolvedAtMillis and activeOutpointKey can be NULL on an intent, so only they
            // get isNull checks.
            if (_cursor.isNull(_cursorIndexOfResolvedAtMillis)) {
              _tmpResolvedAtMillis = null;
            } else {
              _tmpResolvedAtMillis = _cursor.getLong(_cursorIndexOfResolvedAtMillis);
            }
            final String _tmpActiveOutpointKey;
            if (_cursor.isNull(_cursorIndexOfActiveOutpointKey)) {
              _tmpActiveOutpointKey = null;
            } else {
              _tmpActiveOutpointKey = _cursor.getString(_cursorIndexOfActiveOutpointKey);
            }
            // Constructor arguments follow the column order of the intent INSERT text; the six
            // intent mappers share this order.
            _result = new VaultLifecycleIntentEntity(_tmpWalletRootId,_tmpVaultId,_tmpIntentId,_tmpOperation,_tmpExpectedRevision,_tmpExpectedStateHash,_tmpConsumedTransactionId,_tmpConsumedOutputIndex,_tmpTransactionId,_tmpStatus,_tmpCreatedAtMillis,_tmpExpiresAtMillis,_tmpResolvedAtMillis,_tmpActiveOutpointKey);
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

  // Finds an intent of one vault by transactionId that was also built against the given expected
  // state hash, or returns null. The hash check keeps an intent made for an older state from
  // matching.
  @Override
  protected Object intentByTransaction(final String walletRootId, final String vaultId,
      final String transactionId, final String expectedStateHash,
      final Continuation<? super VaultLifecycleIntentEntity> $completion) {
    // Both transactionId and expectedStateHash must match. Example: an intent for transaction T
    // expecting hash H4 is not returned when the caller asks for T with H5.
    final String _sql = "\n" +
            "        SELECT * FROM wallet_vault_lifecycle_intents\n" +
            "        WHERE walletRootId = ?\n" +
            "          AND vaultId = ?\n" +
            "          AND transactionId = ?\n" +
            "          AND expectedStateHash = ?\n" +
            "        LIMIT 1\n" +
            "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindString(_argIndex, vaultId);
    _argIndex = 3;
    _statement.bindString(_argIndex, transactionId);
    _argIndex = 4;
    _statement.bindString(_argIndex, expectedStateHash);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<VaultLifecycleIntentEntity>() {
      @Override
      @Nullable
      public VaultLifecycleIntentEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfVaultId = CursorUtil.getColumnIndexOrThrow(_cursor, "vaultId");
          final int _cursorIndexOfIntentId = CursorUtil.getColumnIndexOrThrow(_cursor, "intentId");
          final int _cursorIndexOfOperation = CursorUtil.getColumnIndexOrThrow(_cursor, "operation");
          final int _cursorIndexOfExpectedRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedRevision");
          final int _cursorIndexOfExpectedStateHash = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedStateHash");
          final int _cursorIndexOfConsumedTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "consumedTransactionId");
          final int _cursorIndexOfConsumedOutputIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "consumedOutputIndex");
          final int _cursorIndexOfTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "transactionId");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfExpiresAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "expiresAtMillis");
          final int _cursorIndexOfResolvedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "resolvedAtMillis");
          final int _cursorIndexOfActiveOutpointKey = CursorUtil.getColumnIndexOrThrow(_cursor, "activeOutpointKey");
          final VaultLifecycleIntentEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpVaultId;
            _tmpVaultId = _cursor.getString(_cursorIndexOfVaultId);
            final String _tmpIntentId;
            _tmpIntentId = _cursor.getString(_cursorIndexOfIntentId);
            final String _tmpOperation;
            _tmpOperation = _cursor.getString(_cursorIndexOfOperation);
            final long _tmpExpectedRevision;
            _tmpExpectedRevision = _cursor.getLong(_cursorIndexOfExpectedRevision);
            final String _tmpExpectedStateHash;
            _tmpExpectedStateHash = _cursor.getString(_cursorIndexOfExpectedStateHash);
            final String _tmpConsumedTransactionId;
            _tmpConsumedTransactionId = _cursor.getString(_cursorIndexOfConsumedTransactionId);
            final long _tmpConsumedOutputIndex;
            _tmpConsumedOutputIndex = _cursor.getLong(_cursorIndexOfConsumedOutputIndex);
            final String _tmpTransactionId;
            _tmpTransactionId = _cursor.getString(_cursorIndexOfTransactionId);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final long _tmpExpiresAtMillis;
            _tmpExpiresAtMillis = _cursor.getLong(_cursorIndexOfExpiresAtMillis);
            final Long _tmpResolvedAtMillis;
            if (_cursor.isNull(_cursorIndexOfResolvedAtMillis)) {
              _tmpResolvedAtMillis = null;
            } else {
              _tmpResolvedAtMillis = _cursor.getLong(_cursorIndexOfResolvedAtMillis);
            }
            final String _tmpActiveOutpointKey;
            if (_cursor.isNull(_cursorIndexOfActiveOutpointKey)) {
              _tmpActiveOutpointKey = null;
            } else {
              _tmpActiveOutpointKey = _cursor.getString(_cursorIndexOfActiveOutpointKey);
            }
            // Any status is accepted here, so the caller must check the returned intent's status
            // itself.
            _result = new VaultLifecycleIntentEntity(_tmpWalletRootId,_tmpVaultId,_tmpIntentId,_tmpOperation,_tmpExpectedRevision,_tmpExpectedStateHash,_tmpConsumedTransactionId,_tmpConsumedOutputIndex,_tmpTransactionId,_tmpStatus,_tmpCreatedAtMillis,_tmpExpiresAtMillis,_tmpResolvedAtMillis,_tmpActiveOutpointKey);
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

  // Lists up to maximumRows intents of one vault that name the given transactionId, in any status
  // and in no set order, since the query has no ORDER BY.
  @Override
  public Object intentsByTransaction(final String walletRootId, final String vaultId,
      final String transactionId, final int maximumRows,
      final Continuation<? super List<VaultLifecycleIntentEntity>> $completion) {
    // INDEXED BY forces uidx_wallet_vault_lifecycle_intents_transaction; statement preparation
    // fails if that index is dropped or cannot serve this filter.
    final String _sql = "\n" +
            "        SELECT * FROM wallet_vault_lifecycle_intents\n" +
            "        INDEXED BY uidx_wallet_vault_lifecycle_intents_transaction\n" +
            "        WHERE walletRootId = ?\n" +
            "          AND vaultId = ?\n" +
            "          AND transactionId = ?\n" +
            "        LIMIT ?\n" +
            "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindString(_argIndex, vaultId);
    _argIndex = 3;
    _statement.bindString(_argIndex, transactionId);
    _argIndex = 4;
    // The caller's cap goes into LIMIT; a negative value returns every matching intent.
    _statement.bindLong(_argIndex, maximumRows);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<VaultLifecycleIntentEntity>>() {
      @Override
      @NonNull
      public List<VaultLifecycleIntentEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfVaultId = CursorUtil.getColumnIndexOrThrow(_cursor, "vaultId");
          final int _cursorIndexOfIntentId = CursorUtil.getColumnIndexOrThrow(_cursor, "intentId");
          final int _cursorIndexOfOperation = CursorUtil.getColumnIndexOrThrow(_cursor, "operation");
          final int _cursorIndexOfExpectedRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedRevision");
          final int _cursorIndexOfExpectedStateHash = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedStateHash");
          final int _cursorIndexOfConsumedTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "consumedTransactionId");
          final int _cursorIndexOfConsumedOutputIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "consumedOutputIndex");
          final int _cursorIndexOfTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "transactionId");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfExpiresAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "expiresAtMillis");
          final int _cursorIndexOfResolvedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "resolvedAtMillis");
          final int _cursorIndexOfActiveOutpointKey = CursorUtil.getColumnIndexOrThrow(_cursor, "activeOutpointKey");
          // An empty list comes back when no intent names the transaction.
          final List<VaultLifecycleIntentEntity> _result = new ArrayList<VaultLifecycleIntentEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final VaultLifecycleIntentEntity _item;
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpVaultId;
            _tmpVaultId = _cursor.getString(_cursorIndexOfVaultId);
            final String _tmpIntentId;
            _tmpIntentId = _cursor.getString(_cursorIndexOfIntentId);
            final String _tmpOperation;
            _tmpOperation = _cursor.getString(_cursorIndexOfOperation);
            final long _tmpExpectedRevision;
            _tmpExpectedRevision = _cursor.getLong(_cursorIndexOfExpectedRevision);
            final String _tmpExpectedStateHash;
            _tmpExpectedStateHash = _cursor.getString(_cursorIndexOfExpectedStateHash);
            final String _tmpConsumedTransactionId;
            _tmpConsumedTransactionId = _cursor.getString(_cursorIndexOfConsumedTransactionId);
            final long _tmpConsumedOutputIndex;
            _tmpConsumedOutputIndex = _cursor.getLong(_cursorIndexOfConsumedOutputIndex);
            final String _tmpTransactionId;
            _tmpTransactionId = _cursor.getString(_cursorIndexOfTransactionId);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final long _tmpExpiresAtMillis;
            _tmpExpiresAtMillis = _cursor.getLong(_cursorIndexOfExpiresAtMillis);
            final Long _tmpResolvedAtMillis;
            if (_cursor.isNull(_cursorIndexOfResolvedAtMillis)) {
              _tmpResolvedAtMillis = null;
            } else {
              _tmpResolvedAtMillis = _cursor.getLong(_cursorIndexOfResolvedAtMillis);
            }
            final String _tmpActiveOutpointKey;
            if (_cursor.isNull(_cursorIndexOfActiveOutpointKey)) {
              _tmpActiveOutpointKey = null;
            } else {
              _tmpActiveOutpointKey = _cursor.getString(_cursorIndexOfActiveOutpointKey);
            }
            _item = new VaultLifecycleIntentEntity(_tmpWalletRootId,_tmpVaultId,_tmpIntentId,_tmpOperation,_tmpExpectedRevision,_tmpExpectedStateHash,_tmpConsumedTransactionId,_tmpConsumedOutputIndex,_tmpTransactionId,_tmpStatus,_tmpCreatedAtMillis,_tmpExpiresAtMillis,_tmpResolvedAtMillis,_tmpActiveOutpointKey);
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

  // Counts every intent of one vault regardless of status, returning 0 when there are none.
  @Override
  public Object intentCount(final String walletRootId, final String vaultId,
      final Continuation<? super Integer> $completion) {
    // COUNT(*) always yields exactly one row; the query forces the transaction index, which must
    // exist and cover walletRootId and vaultId or preparation fails.
    final String _sql = "\n" +
            "        SELECT COUNT(*) FROM wallet_vault_lifecycle_intents\n" +
            "        INDEXED BY uidx_wallet_vault_lifecycle_intents_transaction\n" +
            "        WHERE walletRootId = ? AND vaultId = ?\n" +
            "        ";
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
          // The count is read from column 0; the 0 fallback only applies if the cursor were empty.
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

  // Returns the oldest pending intent of one vault that holds the given active outpoint key, or
  // null. Resolved intents have their key cleared to NULL, so they never appear here.
  @Override
  protected Object activeIntentByOutpoint(final String walletRootId, final String vaultId,
      final String activeOutpointKey,
      final Continuation<? super VaultLifecycleIntentEntity> $completion) {
    // Ordering by createdAtMillis then intentId picks one intent deterministically when several
    // pending ones share the key. Example: intents created at 10 and 20 return the one created at
    // 10.
    final String _sql = "\n" +
            "        SELECT * FROM wallet_vault_lifecycle_intents\n" +
            "        WHERE walletRootId = ?\n" +
            "          AND vaultId = ?\n" +
            "          AND status = 'pending'\n" +
            "          AND activeOutpointKey = ?\n" +
            "        ORDER BY createdAtMillis ASC, intentId ASC\n" +
            "        LIMIT 1\n" +
            "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindString(_argIndex, vaultId);
    _argIndex = 3;
    _statement.bindString(_argIndex, activeOutpointKey);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<VaultLifecycleIntentEntity>() {
      @Override
      @Nullable
      public VaultLifecycleIntentEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfVaultId = CursorUtil.getColumnIndexOrThrow(_cursor, "vaultId");
          final int _cursorIndexOfIntentId = CursorUtil.getColumnIndexOrThrow(_cursor, "intentId");
          final int _cursorIndexOfOperation = CursorUtil.getColumnIndexOrThrow(_cursor, "operation");
          final int _cursorIndexOfExpectedRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedRevision");
          final int _cursorIndexOfExpectedStateHash = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedStateHash");
          final int _cursorIndexOfConsumedTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "consumedTransactionId");
          final int _cursorIndexOfConsumedOutputIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "consumedOutputIndex");
          final int _cursorIndexOfTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "transactionId");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfExpiresAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "expiresAtMillis");
          final int _cursorIndexOfResolvedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "resolvedAtMillis");
          final int _cursorIndexOfActiveOutpointKey = CursorUtil.getColumnIndexOrThrow(_cursor, "activeOutpointKey");
          final VaultLifecycleIntentEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpVaultId;
            _tmpVaultId = _cursor.getString(_cursorIndexOfVaultId);
            final String _tmpIntentId;
            _tmpIntentId = _cursor.getString(_cursorIndexOfIntentId);
            final String _tmpOperation;
            _tmpOperation = _cursor.getString(_cursorIndexOfOperation);
            final long _tmpExpectedRevision;
            _tmpExpectedRevision = _cursor.getLong(_cursorIndexOfExpectedRevision);
            final String _tmpExpectedStateHash;
            _tmpExpectedStateHash = _cursor.getString(_cursorIndexOfExpectedStateHash);
            final String _tmpConsumedTransactionId;
            _tmpConsumedTransactionId = _cursor.getString(_cursorIndexOfConsumedTransactionId);
            final long _tmpConsumedOutputIndex;
            _tmpConsumedOutputIndex = _cursor.getLong(_cursorIndexOfConsumedOutputIndex);
            final String _tmpTransactionId;
            _tmpTransactionId = _cursor.getString(_cursorIndexOfTransactionId);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final long _tmpExpiresAtMillis;
            _tmpExpiresAtMillis = _cursor.getLong(_cursorIndexOfExpiresAtMillis);
            final Long _tmpResolvedAtMillis;
            if (_cursor.isNull(_cursorIndexOfResolvedAtMillis)) {
              _tmpResolvedAtMillis = null;
            } else {
              _tmpResolvedAtMillis = _cursor.getLong(_cursorIndexOfResolvedAtMillis);
            }
            final String _tmpActiveOutpointKey;
            if (_cursor.isNull(_cursorIndexOfActiveOutpointKey)) {
              _tmpActiveOutpointKey = null;
            } else {
              _tmpActiveOutpointKey = _cursor.getString(_cursorIndexOfActiveOutpointKey);
            }
            // Mapping matches the other intent readers, so the entity can be passed back into the
            // compare-and-set methods unchanged.
            _result = new VaultLifecycleIntentEntity(_tmpWalletRootId,_tmpVaultId,_tmpIntentId,_tmpOperation,_tmpExpectedRevision,_tmpExpectedStateHash,_tmpConsumedTransactionId,_tmpConsumedOutputIndex,_tmpTransactionId,_tmpStatus,_tmpCreatedAtMillis,_tmpExpiresAtMillis,_tmpResolvedAtMillis,_tmpActiveOutpointKey);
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

  // Lists up to maximumRows pending intents of one vault, oldest first, with intentId breaking
  // ties on equal creation times.
  @Override
  public Object pendingIntents(final String walletRootId, final String vaultId,
      final int maximumRows,
      final Continuation<? super List<VaultLifecycleIntentEntity>> $completion) {
    // Only the literal status 'pending' is selected; observed, cancelled or expired intents are
    // never listed here.
    final String _sql = "\n" +
            "        SELECT * FROM wallet_vault_lifecycle_intents\n" +
            "        WHERE walletRootId = ? AND vaultId = ? AND status = 'pending'\n" +
            "        ORDER BY createdAtMillis ASC, intentId ASC\n" +
            "        LIMIT ?\n" +
            "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindString(_argIndex, vaultId);
    _argIndex = 3;
    // maximumRows is bound into LIMIT; 0 gives an empty list.
    _statement.bindLong(_argIndex, maximumRows);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<VaultLifecycleIntentEntity>>() {
      @Override
      @NonNull
      public List<VaultLifecycleIntentEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfVaultId = CursorUtil.getColumnIndexOrThrow(_cursor, "vaultId");
          final int _cursorIndexOfIntentId = CursorUtil.getColumnIndexOrThrow(_cursor, "intentId");
          final int _cursorIndexOfOperation = CursorUtil.getColumnIndexOrThrow(_cursor, "operation");
          final int _cursorIndexOfExpectedRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedRevision");
          final int _cursorIndexOfExpectedStateHash = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedStateHash");
          final int _cursorIndexOfConsumedTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "consumedTransactionId");
          final int _cursorIndexOfConsumedOutputIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "consumedOutputIndex");
          final int _cursorIndexOfTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "transactionId");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfExpiresAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "expiresAtMillis");
          final int _cursorIndexOfResolvedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "resolvedAtMillis");
          final int _cursorIndexOfActiveOutpointKey = CursorUtil.getColumnIndexOrThrow(_cursor, "activeOutpointKey");
          // The list size is taken from the cursor before reading rows.
          final List<VaultLifecycleIntentEntity> _result = new ArrayList<VaultLifecycleIntentEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final VaultLifecycleIntentEntity _item;
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpVaultId;
            _tmpVaultId = _cursor.getString(_cursorIndexOfVaultId);
            final String _tmpIntentId;
            _tmpIntentId = _cursor.getString(_cursorIndexOfIntentId);
            final String _tmpOperation;
            _tmpOperation = _cursor.getString(_cursorIndexOfOperation);
            final long _tmpExpectedRevision;
            _tmpExpectedRevision = _cursor.getLong(_cursorIndexOfExpectedRevision);
            final String _tmpExpectedStateHash;
            _tmpExpectedStateHash = _cursor.getString(_cursorIndexOfExpectedStateHash);
            final String _tmpConsumedTransactionId;
            _tmpConsumedTransactionId = _cursor.getString(_cursorIndexOfConsumedTransactionId);
            final long _tmpConsumedOutputIndex;
            _tmpConsumedOutputIndex = _cursor.getLong(_cursorIndexOfConsumedOutputIndex);
            final String _tmpTransactionId;
            _tmpTransactionId = _cursor.getString(_cursorIndexOfTransactionId);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final long _tmpExpiresAtMillis;
            _tmpExpiresAtMillis = _cursor.getLong(_cursorIndexOfExpiresAtMillis);
            final Long _tmpResolvedAtMillis;
            if (_cursor.isNull(_cursorIndexOfResolvedAtMillis)) {
              _tmpResolvedAtMillis = null;
            } else {
              _tmpResolvedAtMillis = _cursor.getLong(_cursorIndexOfResolvedAtMillis);
            }
            final String _tmpActiveOutpointKey;
            if (_cursor.isNull(_cursorIndexOfActiveOutpointKey)) {
              _tmpActiveOutpointKey = null;
            } else {
              _tmpActiveOutpointKey = _cursor.getString(_cursorIndexOfActiveOutpointKey);
            }
            _item = new VaultLifecycleIntentEntity(_tmpWalletRootId,_tmpVaultId,_tmpIntentId,_tmpOperation,_tmpExpectedRevision,_tmpExpectedStateHash,_tmpConsumedTransactionId,_tmpConsumedOutputIndex,_tmpTransactionId,_tmpStatus,_tmpCreatedAtMillis,_tmpExpiresAtMillis,_tmpResolvedAtMillis,_tmpActiveOutpointKey);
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

  // Returns whether one vault has at least one pending intent. EXISTS stops at the first match, so
  // the result costs the same whether there is one pending intent or many.
  @Override
  protected Object hasPendingIntent(final String walletRootId, final String vaultId,
      final Continuation<? super Boolean> $completion) {
    // The query forces idx_wallet_vault_lifecycle_intents_match, so preparation fails if that
    // index is missing or cannot serve walletRootId, vaultId and status.
    final String _sql = "\n" +
            "        SELECT EXISTS(\n" +
            "            SELECT 1 FROM wallet_vault_lifecycle_intents\n" +
            "                INDEXED BY idx_wallet_vault_lifecycle_intents_match\n" +
            "            WHERE walletRootId = ?\n" +
            "              AND vaultId = ?\n" +
            "              AND status = 'pending'\n" +
            "            LIMIT 1\n" +
            "        )\n" +
            "        ";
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
          // EXISTS yields 1 or 0 in column 0; any nonzero value is taken as true.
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

  // Lists pending intents of one vault that name both the given transactionId and the consumed
  // outpoint, oldest first, up to maximumRows. Intents for the same transaction but a different
  // consumed output do not match.
  @Override
  public Object matchingIntents(final String walletRootId, final String vaultId,
      final String transactionId, final String consumedTransactionId,
      final long consumedOutputIndex, final int maximumRows,
      final Continuation<? super List<VaultLifecycleIntentEntity>> $completion) {
    // All five equality filters must hold. Example: a pending intent for transaction T consuming
    // (P,1) matches a query for T with (P,1) but not T with (P,0). The match index is forced and
    // must stay usable.
    final String _sql = "\n" +
            "        SELECT * FROM wallet_vault_lifecycle_intents\n" +
            "        INDEXED BY idx_wallet_vault_lifecycle_intents_match\n" +
            "        WHERE walletRootId = ?\n" +
            "          AND vaultId = ?\n" +
            "          AND status = 'pending'\n" +
            "          AND transactionId = ?\n" +
            "          AND consumedTransactionId = ?\n" +
            "          AND consumedOutputIndex = ?\n" +
            "        ORDER BY createdAtMillis ASC, intentId ASC\n" +
            "        LIMIT ?\n" +
            "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 6);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindString(_argIndex, vaultId);
    _argIndex = 3;
    _statement.bindString(_argIndex, transactionId);
    _argIndex = 4;
    _statement.bindString(_argIndex, consumedTransactionId);
    _argIndex = 5;
    _statement.bindLong(_argIndex, consumedOutputIndex);
    _argIndex = 6;
    // maximumRows is bound last as the LIMIT; a negative value returns every matching intent.
    _statement.bindLong(_argIndex, maximumRows);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<VaultLifecycleIntentEntity>>() {
      @Override
      @NonNull
      public List<VaultLifecycleIntentEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfVaultId = CursorUtil.getColumnIndexOrThrow(_cursor, "vaultId");
          final int _cursorIndexOfIntentId = CursorUtil.getColumnIndexOrThrow(_cursor, "intentId");
          final int _cursorIndexOfOperation = CursorUtil.getColumnIndexOrThrow(_cursor, "operation");
          final int _cursorIndexOfExpectedRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedRevision");
          final int _cursorIndexOfExpectedStateHash = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedStateHash");
          final int _cursorIndexOfConsumedTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "consumedTransactionId");
          final int _cursorIndexOfConsumedOutputIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "consumedOutputIndex");
          final int _cursorIndexOfTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "transactionId");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfExpiresAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "expiresAtMillis");
          final int _cursorIndexOfResolvedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "resolvedAtMillis");
          final int _cursorIndexOfActiveOutpointKey = CursorUtil.getColumnIndexOrThrow(_cursor, "activeOutpointKey");
          // An empty list means no pending intent matches the transaction and outpoint.
          final List<VaultLifecycleIntentEntity> _result = new ArrayList<VaultLifecycleIntentEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final VaultLifecycleIntentEntity _item;
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpVaultId;
            _tmpVaultId = _cursor.getString(_cursorIndexOfVaultId);
            final String _tmpIntentId;
            _tmpIntentId = _cursor.getString(_cursorIndexOfIntentId);
            final String _tmpOperation;
            _tmpOperation = _cursor.getString(_cursorIndexOfOperation);
            final long _tmpExpectedRevision;
            _tmpExpectedRevision = _cursor.getLong(_cursorIndexOfExpectedRevision);
            final String _tmpExpectedStateHash;
            _tmpExpectedStateHash = _cursor.getString(_cursorIndexOfExpectedStateHash);
            final String _tmpConsumedTransactionId;
            _tmpConsumedTransactionId = _cursor.getString(_cursorIndexOfConsumedTransactionId);
            final long _tmpConsumedOutputIndex;
            _tmpConsumedOutputIndex = _cursor.getLong(_cursorIndexOfConsumedOutputIndex);
            final String _tmpTransactionId;
            _tmpTransactionId = _cursor.getString(_cursorIndexOfTransactionId);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final long _tmpExpiresAtMillis;
            _tmpExpiresAtMillis = _cursor.getLong(_cursorIndexOfExpiresAtMillis);
            final Long _tmpResolvedAtMillis;
            if (_cursor.isNull(_cursorIndexOfResolvedAtMillis)) {
              _tmpResolvedAtMillis = null;
            } else {
              _tmpResolvedAtMillis = _cursor.getLong(_cursorIndexOfResolvedAtMillis);
            }
            final String _tmpActiveOutpointKey;
            if (_cursor.isNull(_cursorIndexOfActiveOutpointKey)) {
              _tmpActiveOutpointKey = null;
            } else {
              _tmpActiveOutpointKey = _cursor.getString(_cursorIndexOfActiveOutpointKey);
            }
            _item = new VaultLifecycleIntentEntity(_tmpWalletRootId,_tmpVaultId,_tmpIntentId,_tmpOperation,_tmpExpectedRevision,_tmpExpectedStateHash,_tmpConsumedTransactionId,_tmpConsumedOutputIndex,_tmpTransactionId,_tmpStatus,_tmpCreatedAtMillis,_tmpExpiresAtMillis,_tmpResolvedAtMillis,_tmpActiveOutpointKey);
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

  // Returns an empty list because every column here is read and bound directly as a String, int or
  // long, so this DAO needs no type converters.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
