/*
 * Stores and queries five SQLite tables of wallet identity data through Room: contacts holding a
 * current and a previous identity, a history of identities, packet deliveries with retry state,
 * chat bindings and backup owners. Writes hand a Callable to CoroutinesRoom.execute and run inside
 * an explicit transaction, either through insertion adapters that abort on constraint conflicts or
 * through shared UPDATE and DELETE statements that are acquired, bound, executed and released on
 * each call. The compare-and-swap updates match the columns a caller last read, so callers read a
 * row first and pass its values back as the expected arguments; a result of 0 means the row
 * changed or is gone. Reads bind their parameters up front, map each cursor row into an entity,
 * and close the cursor and release the query in a finally block.
 */
package com.alnemex.android.wallet.identity;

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

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Implements WalletIdentityDao on top of one RoomDatabase. Each public method returns Object in
 * Kotlin's continuation-passing form, which is either the finished value or the
 * coroutine-suspended marker, so Kotlin callers see them as suspending functions. Write methods
 * pass true to CoroutinesRoom.execute and read methods pass false, which decides whether the
 * callable is routed through Room's transaction dispatcher. Every helper object held in the fields
 * is created once in the constructor and reused across calls.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class WalletIdentityDao_Impl implements WalletIdentityDao {
  // The database every adapter and statement below is bound to. It supplies the beginTransaction,
  // setTransactionSuccessful and endTransaction calls each write method makes, and the executors
  // CoroutinesRoom.execute dispatches onto. Because all helpers are built against this one
  // instance, the explicit transaction around each statement covers exactly the statement it runs.
  private final RoomDatabase __db;

  // Inserts one wallet_identity_contacts row per entity with INSERT OR ABORT, so a row that breaks
  // a uniqueness or NOT NULL rule makes SQLite throw instead of replacing or skipping the old row.
  // Shared by insertContact for a single row and insertBackupContacts for a list.
  private final EntityInsertionAdapter<WalletIdentityContactEntity> __insertionAdapterOfWalletIdentityContactEntity;

  // Inserts wallet_identity_history rows with INSERT OR ABORT; used by insertHistory for one entry
  // and insertBackupHistory for a list.
  private final EntityInsertionAdapter<WalletIdentityHistoryEntity> __insertionAdapterOfWalletIdentityHistoryEntity;

  // Inserts wallet_identity_deliveries rows with INSERT OR ABORT; used by insertDelivery for one
  // row and insertBackupDeliveries for a list.
  private final EntityInsertionAdapter<WalletIdentityDeliveryEntity> __insertionAdapterOfWalletIdentityDeliveryEntity;

  // Inserts wallet_identity_chat_bindings rows with INSERT OR ABORT; used by insertChatBinding and
  // insertBackupChatBindings.
  private final EntityInsertionAdapter<WalletIdentityChatBindingEntity> __insertionAdapterOfWalletIdentityChatBindingEntity;

  // Inserts wallet_identity_backup_owners rows with INSERT OR ABORT. Only insertBackupOwners uses
  // it; there is no single-row insert for owners in this class.
  private final EntityInsertionAdapter<WalletIdentityBackupOwnerEntity> __insertionAdapterOfWalletIdentityBackupOwnerEntity;

  // Optimistic update of a contact: rewrites every mutable column of one row, but only when four
  // of its columns still hold the values the caller read. The row count it returns is how
  // compareAndSwapContact reports whether the caller's write won.
  private final SharedSQLiteStatement __preparedStmtOfCompareAndSwapContact;

  // Optimistic update that records a transport attempt on one delivery, guarded by its state,
  // attempt count and updatedAtMillis.
  private final SharedSQLiteStatement __preparedStmtOfCompareAndSwapDeliveryAttempt;

  // Optimistic update that moves one delivery to 'acknowledged', guarded by its state and
  // updatedAtMillis only.
  private final SharedSQLiteStatement __preparedStmtOfCompareAndSwapDeliveryAcknowledged;

  // Moves one delivery to 'expired' if it is still 'prepared' or 'transported'; unlike the two
  // delivery swaps above it takes no expected values.
  private final SharedSQLiteStatement __preparedStmtOfExpireDelivery;

  // Deletes every chat binding; backs clearChatBindings.
  private final SharedSQLiteStatement __preparedStmtOfClearChatBindings;

  private final SharedSQLiteStatement __preparedStmtOfClearBackupOwners;

  // Deletes the backup owner rows of one walletRootId, leaving rows of other roots in place.
  private final SharedSQLiteStatement __preparedStmtOfDeleteBackupOwnersForRoot;

  // Deletes one contact row by stableContactId; backs deleteContact.
  private final SharedSQLiteStatement __preparedStmtOfDeleteContact;

  private final SharedSQLiteStatement __preparedStmtOfClearDeliveries;

  private final SharedSQLiteStatement __preparedStmtOfClearHistory;

  private final SharedSQLiteStatement __preparedStmtOfClearContacts;

  // Builds every adapter and shared statement against __db. Each helper supplies its SQL through a
  // createQuery override that the library asks for when a statement is needed. Binding is by
  // position, so the column lists in these SQL strings, the bind calls and the entity getters must
  // be kept in the same order; a mismatch would write values into the wrong columns without any
  // error when the types agree.
  public WalletIdentityDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfWalletIdentityContactEntity = new EntityInsertionAdapter<WalletIdentityContactEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Thirteen columns in entity order; the placeholder numbers 1 to 13 used in bind below
        // follow this list, so adding or reordering a column means changing both together. OR
        // ABORT undoes only the failing statement and throws; the exception then skips
        // setTransactionSuccessful in the caller, so the surrounding transaction rolls back as
        // well.
        return "INSERT OR ABORT INTO `wallet_identity_contacts` (`stableContactId`,`network`,`sequence`,`currentIdentityAddress`,`currentIdentityPublicKeyHex`,`previousIdentityAddress`,`previousIdentityPublicKeyHex`,`activeRotationId`,`lastRotationId`,`graceUntilMillis`,`status`,`createdAtMillis`,`updatedAtMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final WalletIdentityContactEntity entity) {
        // Required text and number columns are bound straight from the getters. Only the previous
        // identity, the two rotation ids and graceUntilMillis are checked for null, because
        // bindString and bindLong need a value and bindString rejects null.
        statement.bindString(1, entity.getStableContactId());
        statement.bindString(2, entity.getNetwork());
        statement.bindLong(3, entity.getSequence());
        statement.bindString(4, entity.getCurrentIdentityAddress());
        statement.bindString(5, entity.getCurrentIdentityPublicKeyHex());
        // A contact with no earlier identity stores NULL in columns 6 and 7; contactsForRoute and
        // contactsForEnvelope then cannot match it through previousIdentityAddress, since NULL
        // never equals a bound string.
        if (entity.getPreviousIdentityAddress() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getPreviousIdentityAddress());
        }
        if (entity.getPreviousIdentityPublicKeyHex() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getPreviousIdentityPublicKeyHex());
        }
        // A NULL lastRotationId keeps the row out of contactForLastRotationId, whose WHERE clause
        // uses equality and so never matches NULL.
        if (entity.getActiveRotationId() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getActiveRotationId());
        }
        if (entity.getLastRotationId() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getLastRotationId());
        }
        // graceUntilMillis is a boxed Long. Stored as NULL, it keeps the row out of
        // dueGraceContactIds even when status is 'grace', because NULL <= x is never true in SQL.
        if (entity.getGraceUntilMillis() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getGraceUntilMillis());
        }
        // Status is required text. updatedAtMillis, bound last, is one of the values
        // compareAndSwapContact later compares, so the value written here is the first version
        // stamp a caller reads back.
        statement.bindString(11, entity.getStatus());
        statement.bindLong(12, entity.getCreatedAtMillis());
        statement.bindLong(13, entity.getUpdatedAtMillis());
      }
    };
    this.__insertionAdapterOfWalletIdentityHistoryEntity = new EntityInsertionAdapter<WalletIdentityHistoryEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Seven columns, all required: bind has no null branches, so every getter has to return a
        // value or bindString throws before the insert runs.
        return "INSERT OR ABORT INTO `wallet_identity_history` (`stableContactId`,`identityAddress`,`identityPublicKeyHex`,`sequence`,`rotationId`,`disposition`,`recordedAtMillis`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final WalletIdentityHistoryEntity entity) {
        statement.bindString(1, entity.getStableContactId());
        statement.bindString(2, entity.getIdentityAddress());
        statement.bindString(3, entity.getIdentityPublicKeyHex());
        // Sequence and recordedAtMillis are the only numeric history columns; both go in with
        // bindLong.
        statement.bindLong(4, entity.getSequence());
        statement.bindString(5, entity.getRotationId());
        statement.bindString(6, entity.getDisposition());
        statement.bindLong(7, entity.getRecordedAtMillis());
      }
    };
    this.__insertionAdapterOfWalletIdentityDeliveryEntity = new EntityInsertionAdapter<WalletIdentityDeliveryEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Fifteen columns in entity order, with acknowledgedAtMillis the only one that may be
        // NULL. The placeholder numbers in bind below follow this list one to one.
        return "INSERT OR ABORT INTO `wallet_identity_deliveries` (`deliveryPacketId`,`stableContactId`,`rotationId`,`sequence`,`network`,`recipientAddress`,`recipientPublicKeyHex`,`packetDigestHex`,`expiresAtMillis`,`state`,`attemptCount`,`nextAttemptAtMillis`,`acknowledgedAtMillis`,`createdAtMillis`,`updatedAtMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final WalletIdentityDeliveryEntity entity) {
        statement.bindString(1, entity.getDeliveryPacketId());
        statement.bindString(2, entity.getStableContactId());
        statement.bindString(3, entity.getRotationId());
        statement.bindLong(4, entity.getSequence());
        statement.bindString(5, entity.getNetwork());
        statement.bindString(6, entity.getRecipientAddress());
        statement.bindString(7, entity.getRecipientPublicKeyHex());
        statement.bindString(8, entity.getPacketDigestHex());
        // expiresAtMillis and nextAttemptAtMillis are the two times the scheduling queries read:
        // resumableDeliveryIds needs nextAttemptAtMillis <= due and expiresAtMillis >= due, and
        // expiredDeliveryIds needs expiresAtMillis < now.
        statement.bindLong(9, entity.getExpiresAtMillis());
        // state is free text at this layer. The SQL in this class sets or tests 'prepared',
        // 'transported', 'acknowledged' and 'expired'; any other value is never picked up by the
        // resume or expiry queries.
        statement.bindString(10, entity.getState());
        statement.bindLong(11, entity.getAttemptCount());
        statement.bindLong(12, entity.getNextAttemptAtMillis());
        // acknowledgedAtMillis is NULL until compareAndSwapDeliveryAcknowledged writes it; a
        // backup restore through insertBackupDeliveries keeps whatever value the entity carries.
        if (entity.getAcknowledgedAtMillis() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, entity.getAcknowledgedAtMillis());
        }
        statement.bindLong(14, entity.getCreatedAtMillis());
        statement.bindLong(15, entity.getUpdatedAtMillis());
      }
    };
    this.__insertionAdapterOfWalletIdentityChatBindingEntity = new EntityInsertionAdapter<WalletIdentityChatBindingEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Three required columns. A contact can only be found by chatBinding and a peer address by
        // chatBindingForPeerAddress once a row here links them.
        return "INSERT OR ABORT INTO `wallet_identity_chat_bindings` (`stableContactId`,`peerAddress`,`boundAtMillis`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final WalletIdentityChatBindingEntity entity) {
        statement.bindString(1, entity.getStableContactId());
        statement.bindString(2, entity.getPeerAddress());
        statement.bindLong(3, entity.getBoundAtMillis());
      }
    };
    this.__insertionAdapterOfWalletIdentityBackupOwnerEntity = new EntityInsertionAdapter<WalletIdentityBackupOwnerEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Three required columns linking a contact to a walletRootId and network; read back by
        // backupOwners, backupOwnersForRoot and allBackupOwners.
        return "INSERT OR ABORT INTO `wallet_identity_backup_owners` (`stableContactId`,`walletRootId`,`network`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final WalletIdentityBackupOwnerEntity entity) {
        statement.bindString(1, entity.getStableContactId());
        statement.bindString(2, entity.getWalletRootId());
        statement.bindString(3, entity.getNetwork());
      }
    };
    this.__preparedStmtOfCompareAndSwapContact = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Placeholders 1 to 11 are the new values, 12 is the key and 13 to 16 are the expected
        // values, matching the bind order in compareAndSwapContact. stableContactId and
        // createdAtMillis are not in the SET list, so a swap leaves both unchanged. Only sequence,
        // currentIdentityAddress, status and updatedAtMillis are compared; the previous identity,
        // rotation and grace columns may differ from what the caller read and the update still
        // applies.
        final String _query = "\n        UPDATE wallet_identity_contacts SET\n            network = ?,\n            sequence = ?,\n            currentIdentityAddress = ?,\n            currentIdentityPublicKeyHex = ?,\n            previousIdentityAddress = ?,\n            previousIdentityPublicKeyHex = ?,\n            activeRotationId = ?,\n            lastRotationId = ?,\n            graceUntilMillis = ?,\n            status = ?,\n            updatedAtMillis = ?\n        WHERE stableContactId = ?\n          AND sequence = ?\n          AND currentIdentityAddress = ?\n          AND status = ?\n          AND updatedAtMillis = ?\n        ";
        return _query;
      }
    };
    this.__preparedStmtOfCompareAndSwapDeliveryAttempt = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // attemptCount is incremented in SQL, so the stored count, not a value passed in, is the
        // base. Example: a row at attemptCount 2 with a caller expecting 2 becomes 3 and the call
        // returns 1; a second caller that also read 2 matches nothing and gets 0. The expected
        // state is a parameter, so a row already 'transported' can be moved to 'transported' again
        // for a retry.
        final String _query = "\n        UPDATE wallet_identity_deliveries SET\n            state = 'transported', attemptCount = attemptCount + 1,\n            nextAttemptAtMillis = ?,\n            updatedAtMillis = ?\n        WHERE deliveryPacketId = ?\n          AND state = ?\n          AND attemptCount = ?\n          AND updatedAtMillis = ?\n        ";
        return _query;
      }
    };
    this.__preparedStmtOfCompareAndSwapDeliveryAcknowledged = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Only state and updatedAtMillis are compared, not attemptCount. An acknowledgement
        // therefore succeeds as long as no other write has touched the row since the caller read
        // it, whichever attempt that read reflected.
        final String _query = "\n        UPDATE wallet_identity_deliveries SET\n            state = 'acknowledged', acknowledgedAtMillis = ?,\n            updatedAtMillis = ?\n        WHERE deliveryPacketId = ?\n          AND state = ?\n          AND updatedAtMillis = ?\n        ";
        return _query;
      }
    };
    this.__preparedStmtOfExpireDelivery = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // No expected-value check: any row still 'prepared' or 'transported' is expired whoever
        // wrote it last, while 'acknowledged' or already 'expired' rows are left as they are and
        // the call counts 0. Copying expiresAtMillis into nextAttemptAtMillis fixes the stored
        // retry time at the expiry moment.
        final String _query = "\n        UPDATE wallet_identity_deliveries SET\n            state = 'expired', nextAttemptAtMillis = expiresAtMillis,\n            updatedAtMillis = ?\n        WHERE deliveryPacketId = ?\n          AND state IN ('prepared', 'transported')\n        ";
        return _query;
      }
    };
    this.__preparedStmtOfClearChatBindings = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // No WHERE clause, so every chat binding row is removed.
        final String _query = "DELETE FROM wallet_identity_chat_bindings";
        return _query;
      }
    };
    this.__preparedStmtOfClearBackupOwners = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // No WHERE clause, so every backup owner row for every wallet root is removed.
        final String _query = "DELETE FROM wallet_identity_backup_owners";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteBackupOwnersForRoot = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes only rows whose walletRootId equals the bound value; owners under other roots
        // stay in the table.
        final String _query = "DELETE FROM wallet_identity_backup_owners WHERE walletRootId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteContact = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The statement names only wallet_identity_contacts, so history, deliveries, chat bindings
        // and backup owners that carry the same stableContactId are not removed by this SQL.
        final String _query = "DELETE FROM wallet_identity_contacts WHERE stableContactId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearDeliveries = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // No WHERE clause, so every delivery row is removed, whatever its state.
        final String _query = "DELETE FROM wallet_identity_deliveries";
        return _query;
      }
    };
    this.__preparedStmtOfClearHistory = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // No WHERE clause, so every history row is removed.
        final String _query = "DELETE FROM wallet_identity_history";
        return _query;
      }
    };
    this.__preparedStmtOfClearContacts = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // No WHERE clause, so every contact row is removed.
        final String _query = "DELETE FROM wallet_identity_contacts";
        return _query;
      }
    };
  }

  // Inserts one contact in its own transaction and resumes the caller with the SQLite rowid of the
  // new row. A constraint conflict throws out of the callable; setTransactionSuccessful is then
  // skipped, endTransaction rolls back, and the exception resumes the caller instead of a value.
  @Override
  public Object insertContact(final WalletIdentityContactEntity contact,
      final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        // beginTransaction comes before the insert and endTransaction sits in finally; without the
        // finally, an exception would leave the connection inside an open transaction.
        __db.beginTransaction();
        try {
          // The rowid is SQLite's internal row number for the insert; it is a number and is not
          // the same thing as stableContactId, which is text.
          final Long _result = __insertionAdapterOfWalletIdentityContactEntity.insertAndReturnId(contact);
          // Marking success before returning is what lets endTransaction commit; if the return
          // came first the finally block would roll the insert back.
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Inserts the whole list in one transaction. If any element violates a constraint, the abort
  // exception skips setTransactionSuccessful and endTransaction discards the rows already
  // inserted, so a restore lands all of them or none. An empty list commits an empty transaction
  // and returns Unit.
  @Override
  public Object insertBackupContacts(final List<WalletIdentityContactEntity> contacts,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The adapter binds each entity in list order into the same INSERT statement and runs it
          // once per element, so a duplicate inside the list fails just as a duplicate against
          // stored rows would.
          __insertionAdapterOfWalletIdentityContactEntity.insert(contacts);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Inserts one history entry in its own transaction and returns its rowid; a conflict throws and
  // rolls back as in insertContact.
  @Override
  public Object insertHistory(final WalletIdentityHistoryEntity entry,
      final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          final Long _result = __insertionAdapterOfWalletIdentityHistoryEntity.insertAndReturnId(entry);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Inserts all history entries in one transaction, so one conflicting entry discards the whole
  // list; an empty list inserts nothing.
  @Override
  public Object insertBackupHistory(final List<WalletIdentityHistoryEntity> history,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfWalletIdentityHistoryEntity.insert(history);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Inserts one delivery in its own transaction and returns its rowid. The row's state,
  // attemptCount and times are stored as given, so a new delivery only appears in
  // resumableDeliveryIds if the caller set a state of 'prepared' or 'transported'.
  @Override
  public Object insertDelivery(final WalletIdentityDeliveryEntity delivery,
      final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          final Long _result = __insertionAdapterOfWalletIdentityDeliveryEntity.insertAndReturnId(delivery);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Inserts all deliveries in one transaction; one conflicting row discards the whole batch, so a
  // failed restore leaves the table as it was before the call.
  @Override
  public Object insertBackupDeliveries(final List<WalletIdentityDeliveryEntity> deliveries,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfWalletIdentityDeliveryEntity.insert(deliveries);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Inserts one chat binding in its own transaction and returns its rowid; a conflict throws and
  // nothing is stored.
  @Override
  public Object insertChatBinding(final WalletIdentityChatBindingEntity binding,
      final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          final Long _result = __insertionAdapterOfWalletIdentityChatBindingEntity.insertAndReturnId(binding);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Inserts all chat bindings in one transaction, all or nothing; an empty list returns Unit
  // without writing rows.
  @Override
  public Object insertBackupChatBindings(final List<WalletIdentityChatBindingEntity> bindings,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfWalletIdentityChatBindingEntity.insert(bindings);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Inserts all backup owners in one transaction, all or nothing. Owners already stored are not
  // cleared first; pairing this with clearBackupOwners or deleteBackupOwnersForRoot is left to the
  // caller.
  @Override
  public Object insertBackupOwners(final List<WalletIdentityBackupOwnerEntity> owners,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfWalletIdentityBackupOwnerEntity.insert(owners);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Applies a contact update only if the row still holds the sequence, current address, status and
  // updatedAtMillis the caller read, and returns how many rows changed. Example: a stored row has
  // sequence 4 and updatedAtMillis 1000; a caller passing expectedSequence 4,
  // expectedUpdatedAtMillis 1000, sequence 5 and updatedAtMillis 2000 gets 1. A second caller that
  // also read sequence 4 now gets 0 and has to re-read with contact before trying again. An
  // unknown stableContactId also gives 0.
  @Override
  public Object compareAndSwapContact(final String stableContactId, final String network,
      final long sequence, final String currentIdentityAddress,
      final String currentIdentityPublicKeyHex, final String previousIdentityAddress,
      final String previousIdentityPublicKeyHex, final String activeRotationId,
      final String lastRotationId, final Long graceUntilMillis, final String status,
      final long updatedAtMillis, final long expectedSequence,
      final String expectedCurrentIdentityAddress, final String expectedStatus,
      final long expectedUpdatedAtMillis, final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        // acquire returns the shared compiled statement, or a new one while another caller holds
        // it; the release in the outer finally returns it so later calls can reuse it.
        final SupportSQLiteStatement _stmt = __preparedStmtOfCompareAndSwapContact.acquire();
        // Arguments are bound before the transaction starts. Positions must match the placeholders
        // in the UPDATE, where the key sits at 12 after all eleven SET values.
        int _argIndex = 1;
        _stmt.bindString(_argIndex, network);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, sequence);
        _argIndex = 3;
        _stmt.bindString(_argIndex, currentIdentityAddress);
        _argIndex = 4;
        _stmt.bindString(_argIndex, currentIdentityPublicKeyHex);
        _argIndex = 5;
        // The SET list writes every column, so passing null here clears the stored previous
        // address rather than keeping it; callers that want to keep a value must pass back what
        // they read.
        if (previousIdentityAddress == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, previousIdentityAddress);
        }
        _argIndex = 6;
        if (previousIdentityPublicKeyHex == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, previousIdentityPublicKeyHex);
        }
        _argIndex = 7;
        if (activeRotationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, activeRotationId);
        }
        _argIndex = 8;
        if (lastRotationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, lastRotationId);
        }
        _argIndex = 9;
        // A null graceUntilMillis writes NULL, which also takes the contact out of
        // dueGraceContactIds regardless of its status.
        if (graceUntilMillis == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, graceUntilMillis);
        }
        _argIndex = 10;
        _stmt.bindString(_argIndex, status);
        _argIndex = 11;
        // The new updatedAtMillis becomes the value the next caller must pass as
        // expectedUpdatedAtMillis; reusing the expected value here would let a stale copy still
        // match the row after this write.
        _stmt.bindLong(_argIndex, updatedAtMillis);
        _argIndex = 12;
        // The key is bound at 12, after the SET values, because the WHERE clause follows the SET
        // list in the SQL.
        _stmt.bindString(_argIndex, stableContactId);
        _argIndex = 13;
        // Positions 13 to 16 carry the expected values; all four must equal the stored ones for
        // the WHERE clause to match.
        _stmt.bindLong(_argIndex, expectedSequence);
        _argIndex = 14;
        _stmt.bindString(_argIndex, expectedCurrentIdentityAddress);
        _argIndex = 15;
        _stmt.bindString(_argIndex, expectedStatus);
        _argIndex = 16;
        _stmt.bindLong(_argIndex, expectedUpdatedAtMillis);
        try {
          __db.beginTransaction();
          try {
            // executeUpdateDelete returns the number of rows changed; this integer is the method's
            // only success signal, with 0 meaning the guard failed or the key was absent.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Released in an outer finally so the statement goes back for reuse even when executing
          // it or ending the transaction throws.
          __preparedStmtOfCompareAndSwapContact.release(_stmt);
        }
      }
    }, $completion);
  }

  // Records one transport attempt on a delivery: sets state 'transported', increments attemptCount
  // and stores the next retry time, only if state, attemptCount and updatedAtMillis still match
  // what the caller read. Example: a row 'prepared', attemptCount 0, updatedAtMillis 500; a call
  // with those expected values, nextAttemptAtMillis 9000 and updatedAtMillis 600 returns 1 and
  // leaves 'transported', 1, 9000, 600. Repeating the same call returns 0.
  @Override
  public Object compareAndSwapDeliveryAttempt(final String deliveryPacketId,
      final long nextAttemptAtMillis, final long updatedAtMillis, final String expectedState,
      final long expectedAttemptCount, final long expectedUpdatedAtMillis,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfCompareAndSwapDeliveryAttempt.acquire();
        int _argIndex = 1;
        // Bind order follows the UPDATE: the two SET values first, then the key at 3, then the
        // three expected values.
        _stmt.bindLong(_argIndex, nextAttemptAtMillis);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, updatedAtMillis);
        _argIndex = 3;
        _stmt.bindString(_argIndex, deliveryPacketId);
        _argIndex = 4;
        _stmt.bindString(_argIndex, expectedState);
        _argIndex = 5;
        _stmt.bindLong(_argIndex, expectedAttemptCount);
        _argIndex = 6;
        _stmt.bindLong(_argIndex, expectedUpdatedAtMillis);
        try {
          __db.beginTransaction();
          try {
            // A 0 here means another writer moved the delivery first, or the id is unknown; the
            // stored row is then unchanged.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfCompareAndSwapDeliveryAttempt.release(_stmt);
        }
      }
    }, $completion);
  }

  // Marks a delivery 'acknowledged' and stamps acknowledgedAtMillis, only if state and
  // updatedAtMillis still match the caller's read. Example: a row 'transported' with
  // updatedAtMillis 600, acknowledged at 700 with updatedAtMillis 700, returns 1; a late duplicate
  // acknowledgement that still expects 600 returns 0 and leaves the first stamp in place.
  @Override
  public Object compareAndSwapDeliveryAcknowledged(final String deliveryPacketId,
      final long acknowledgedAtMillis, final long updatedAtMillis, final String expectedState,
      final long expectedUpdatedAtMillis, final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfCompareAndSwapDeliveryAcknowledged.acquire();
        int _argIndex = 1;
        // acknowledgedAtMillis and updatedAtMillis are separate arguments, so the recorded
        // acknowledgement time need not equal the row's new version stamp.
        _stmt.bindLong(_argIndex, acknowledgedAtMillis);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, updatedAtMillis);
        _argIndex = 3;
        _stmt.bindString(_argIndex, deliveryPacketId);
        _argIndex = 4;
        _stmt.bindString(_argIndex, expectedState);
        _argIndex = 5;
        _stmt.bindLong(_argIndex, expectedUpdatedAtMillis);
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
          __preparedStmtOfCompareAndSwapDeliveryAcknowledged.release(_stmt);
        }
      }
    }, $completion);
  }

  // Expires one delivery and returns the number of rows changed: non-zero when a 'prepared' or
  // 'transported' row was moved to 'expired', 0 when the id is unknown or the row is already
  // 'acknowledged' or 'expired'. Because of that state filter, calling it twice for the same id
  // changes the row once and returns 0 the second time.
  @Override
  public Object expireDelivery(final String deliveryPacketId, final long updatedAtMillis,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfExpireDelivery.acquire();
        int _argIndex = 1;
        // updatedAtMillis is bound at 1 and the key at 2, matching the SQL, which has no other
        // placeholders; the expiry time written comes from the row's own expiresAtMillis.
        _stmt.bindLong(_argIndex, updatedAtMillis);
        _argIndex = 2;
        _stmt.bindString(_argIndex, deliveryPacketId);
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
          __preparedStmtOfExpireDelivery.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes every chat binding in one transaction and returns Unit.
  @Override
  public Object clearChatBindings(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearChatBindings.acquire();
        try {
          __db.beginTransaction();
          try {
            // The row count is discarded; callers only learn that the delete finished without
            // throwing.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfClearChatBindings.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes every backup owner in one transaction and returns Unit, so an empty table and a full
  // one look the same to the caller.
  @Override
  public Object clearBackupOwners(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearBackupOwners.acquire();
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
          __preparedStmtOfClearBackupOwners.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes the owners under one walletRootId and returns how many rows went; 0 means none were
  // stored under that root.
  @Override
  public Object deleteBackupOwnersForRoot(final String walletRootId,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBackupOwnersForRoot.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, walletRootId);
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
          __preparedStmtOfDeleteBackupOwnersForRoot.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes one contact and returns the number of rows removed, 0 when the id is not stored.
  @Override
  public Object deleteContact(final String stableContactId,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteContact.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, stableContactId);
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
          __preparedStmtOfDeleteContact.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes every delivery, including ones still 'prepared' or 'transported', so nothing is left
  // for resumableDeliveryIds or expiredDeliveryIds to find.
  @Override
  public Object clearDeliveries(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearDeliveries.acquire();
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
          __preparedStmtOfClearDeliveries.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes every history row and returns Unit; the row count is discarded.
  @Override
  public Object clearHistory(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearHistory.acquire();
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
          __preparedStmtOfClearHistory.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes every contact row and returns Unit; the other tables are not touched by this
  // statement.
  @Override
  public Object clearContacts(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearContacts.acquire();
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
          __preparedStmtOfClearContacts.release(_stmt);
        }
      }
    }, $completion);
  }

  // Reads every contact ordered by stableContactId, so the same table contents always give the
  // same list order for backup output. An empty table yields an empty list, never null.
  @Override
  public Object allBackupContacts(
      final Continuation<? super List<WalletIdentityContactEntity>> $completion) {
    final String _sql = "SELECT * FROM wallet_identity_contacts ORDER BY stableContactId ASC";
    // RoomSQLiteQuery.acquire takes a pooled query object sized for zero arguments. It is acquired
    // per call and released in the finally after the cursor closes, because a released query can
    // be handed to another caller.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The signal is handed to CoroutinesRoom.execute, which cancels it if the calling coroutine is
    // cancelled while the read is pending.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false keeps the read off the transaction dispatcher the write methods use.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<WalletIdentityContactEntity>>() {
      @Override
      @NonNull
      public List<WalletIdentityContactEntity> call() throws Exception {
        // The two trailing arguments ask DBUtil.query not to copy the cursor and pass no
        // cancellation signal to the query itself.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Each column index is resolved by name once, before the loop, so the column order of
          // SELECT * does not matter; a missing column throws IllegalArgumentException before any
          // row is read.
          final int _cursorIndexOfStableContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "stableContactId");
          final int _cursorIndexOfNetwork = CursorUtil.getColumnIndexOrThrow(_cursor, "network");
          final int _cursorIndexOfSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence");
          final int _cursorIndexOfCurrentIdentityAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "currentIdentityAddress");
          final int _cursorIndexOfCurrentIdentityPublicKeyHex = CursorUtil.getColumnIndexOrThrow(_cursor, "currentIdentityPublicKeyHex");
          final int _cursorIndexOfPreviousIdentityAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "previousIdentityAddress");
          final int _cursorIndexOfPreviousIdentityPublicKeyHex = CursorUtil.getColumnIndexOrThrow(_cursor, "previousIdentityPublicKeyHex");
          final int _cursorIndexOfActiveRotationId = CursorUtil.getColumnIndexOrThrow(_cursor, "activeRotationId");
          final int _cursorIndexOfLastRotationId = CursorUtil.getColumnIndexOrThrow(_cursor, "lastRotationId");
          final int _cursorIndexOfGraceUntilMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "graceUntilMillis");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          // The list is presized from the cursor's row count, which costs one count of the result
          // set but avoids growing the list while reading.
          final List<WalletIdentityContactEntity> _result = new ArrayList<WalletIdentityContactEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final WalletIdentityContactEntity _item;
            final String _tmpStableContactId;
            _tmpStableContactId = _cursor.getString(_cursorIndexOfStableContactId);
            final String _tmpNetwork;
            _tmpNetwork = _cursor.getString(_cursorIndexOfNetwork);
            final long _tmpSequence;
            _tmpSequence = _cursor.getLong(_cursorIndexOfSequence);
            final String _tmpCurrentIdentityAddress;
            _tmpCurrentIdentityAddress = _cursor.getString(_cursorIndexOfCurrentIdentityAddress);
            final String _tmpCurrentIdentityPublicKeyHex;
            _tmpCurrentIdentityPublicKeyHex = _cursor.getString(_cursorIndexOfCurrentIdentityPublicKeyHex);
            final String _tmpPreviousIdentityAddress;
            // Nullable columns are tested with isNull first, so a stored NULL comes back as a Java
            // null rather than a converted value.
            if (_cursor.isNull(_cursorIndexOfPreviousIdentityAddress)) {
              _tmpPreviousIdentityAddress = null;
            } else {
              _tmpPreviousIdentityAddress = _cursor.getString(_cursorIndexOfPreviousIdentityAddress);
            }
            final String _tmpPreviousIdentityPublicKeyHex;
            if (_cursor.isNull(_cursorIndexOfPreviousIdentityPublicKeyHex)) {
              _tmpPreviousIdentityPublicKeyHex = null;
            } else {
              _tmpPreviousIdentityPublicKeyHex = _cursor.getString(_cursorIndexOfPreviousIdentityPublicKeyHex);
            }
            final String _tmpActiveRotationId;
            if (_cursor.isNull(_cursorIndexOfActiveRotationId)) {
              _tmpActiveRotationId = null;
            } else {
              _tmpActiveRotationId = _cursor.getString(_cursorIndexOfActiveRotationId);
            }
            final String _tmpLastRotationId;
            if (_cursor.isNull(_cursorIndexOfLastRotationId)) {
              _tmpLastRotationId = null;
            } else {
              _tmpLastRotationId = _cursor.getString(_cursorIndexOfLastRotationId);
            }
            // Kept as a boxed Long so a NULL grace time stays distinct from 0.
            final Long _tmpGraceUntilMillis;
            if (_cursor.isNull(_cursorIndexOfGraceUntilMillis)) {
              _tmpGraceUntilMillis = null;
            } else {
              _tmpGraceUntilMillis = _cursor.getLong(_cursorIndexOfGraceUntilMillis);
            }
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            // Constructor arguments follow the entity's parameter order, the same order the
            // insertion adapter binds, so a stored row reads back into an equal-looking entity.
            _item = new WalletIdentityContactEntity(_tmpStableContactId,_tmpNetwork,_tmpSequence,_tmpCurrentIdentityAddress,_tmpCurrentIdentityPublicKeyHex,_tmpPreviousIdentityAddress,_tmpPreviousIdentityPublicKeyHex,_tmpActiveRotationId,_tmpLastRotationId,_tmpGraceUntilMillis,_tmpStatus,_tmpCreatedAtMillis,_tmpUpdatedAtMillis);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed before the query is released, and both happen in finally so a
          // mapping exception cannot leak either one.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Reads every history row ordered by stableContactId, then identityAddress, so entries for one
  // contact are grouped and their order is repeatable for backups; an empty table gives an empty
  // list.
  @Override
  public Object allBackupHistory(
      final Continuation<? super List<WalletIdentityHistoryEntity>> $completion) {
    final String _sql = "\n        SELECT * FROM wallet_identity_history\n        ORDER BY stableContactId ASC, identityAddress ASC\n        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<WalletIdentityHistoryEntity>>() {
      @Override
      @NonNull
      public List<WalletIdentityHistoryEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfStableContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "stableContactId");
          final int _cursorIndexOfIdentityAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "identityAddress");
          final int _cursorIndexOfIdentityPublicKeyHex = CursorUtil.getColumnIndexOrThrow(_cursor, "identityPublicKeyHex");
          final int _cursorIndexOfSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence");
          final int _cursorIndexOfRotationId = CursorUtil.getColumnIndexOrThrow(_cursor, "rotationId");
          final int _cursorIndexOfDisposition = CursorUtil.getColumnIndexOrThrow(_cursor, "disposition");
          final int _cursorIndexOfRecordedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "recordedAtMillis");
          // Presized from the cursor count; history has no nullable columns, so every field below
          // is read directly.
          final List<WalletIdentityHistoryEntity> _result = new ArrayList<WalletIdentityHistoryEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final WalletIdentityHistoryEntity _item;
            final String _tmpStableContactId;
            _tmpStableContactId = _cursor.getString(_cursorIndexOfStableContactId);
            final String _tmpIdentityAddress;
            _tmpIdentityAddress = _cursor.getString(_cursorIndexOfIdentityAddress);
            final String _tmpIdentityPublicKeyHex;
            _tmpIdentityPublicKeyHex = _cursor.getString(_cursorIndexOfIdentityPublicKeyHex);
            final long _tmpSequence;
            _tmpSequence = _cursor.getLong(_cursorIndexOfSequence);
            final String _tmpRotationId;
            _tmpRotationId = _cursor.getString(_cursorIndexOfRotationId);
            final String _tmpDisposition;
            _tmpDisposition = _cursor.getString(_cursorIndexOfDisposition);
            final long _tmpRecordedAtMillis;
            _tmpRecordedAtMillis = _cursor.getLong(_cursorIndexOfRecordedAtMillis);
            // Arguments follow the order the history adapter binds: contact, address, key,
            // sequence, rotation, disposition, time.
            _item = new WalletIdentityHistoryEntity(_tmpStableContactId,_tmpIdentityAddress,_tmpIdentityPublicKeyHex,_tmpSequence,_tmpRotationId,_tmpDisposition,_tmpRecordedAtMillis);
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

  // Reads every chat binding ordered by stableContactId, then peerAddress, giving a repeatable
  // order for backups; an empty table yields an empty list.
  @Override
  public Object allBackupChatBindings(
      final Continuation<? super List<WalletIdentityChatBindingEntity>> $completion) {
    final String _sql = "\n        SELECT * FROM wallet_identity_chat_bindings\n        ORDER BY stableContactId ASC, peerAddress ASC\n        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<WalletIdentityChatBindingEntity>>() {
      @Override
      @NonNull
      public List<WalletIdentityChatBindingEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfStableContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "stableContactId");
          final int _cursorIndexOfPeerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "peerAddress");
          final int _cursorIndexOfBoundAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "boundAtMillis");
          final List<WalletIdentityChatBindingEntity> _result = new ArrayList<WalletIdentityChatBindingEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final WalletIdentityChatBindingEntity _item;
            final String _tmpStableContactId;
            _tmpStableContactId = _cursor.getString(_cursorIndexOfStableContactId);
            final String _tmpPeerAddress;
            _tmpPeerAddress = _cursor.getString(_cursorIndexOfPeerAddress);
            final long _tmpBoundAtMillis;
            _tmpBoundAtMillis = _cursor.getLong(_cursorIndexOfBoundAtMillis);
            // Built from three columns, none of them nullable, in the order the chat binding
            // adapter binds them.
            _item = new WalletIdentityChatBindingEntity(_tmpStableContactId,_tmpPeerAddress,_tmpBoundAtMillis);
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

  // Reads every delivery ordered by stableContactId, sequence and then deliveryPacketId; the last
  // key breaks ties between deliveries of the same contact and sequence, so the order is fully
  // repeatable.
  @Override
  public Object allBackupDeliveries(
      final Continuation<? super List<WalletIdentityDeliveryEntity>> $completion) {
    final String _sql = "\n        SELECT * FROM wallet_identity_deliveries\n        ORDER BY stableContactId ASC, sequence ASC, deliveryPacketId ASC\n        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<WalletIdentityDeliveryEntity>>() {
      @Override
      @NonNull
      public List<WalletIdentityDeliveryEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfDeliveryPacketId = CursorUtil.getColumnIndexOrThrow(_cursor, "deliveryPacketId");
          final int _cursorIndexOfStableContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "stableContactId");
          final int _cursorIndexOfRotationId = CursorUtil.getColumnIndexOrThrow(_cursor, "rotationId");
          final int _cursorIndexOfSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence");
          final int _cursorIndexOfNetwork = CursorUtil.getColumnIndexOrThrow(_cursor, "network");
          final int _cursorIndexOfRecipientAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "recipientAddress");
          final int _cursorIndexOfRecipientPublicKeyHex = CursorUtil.getColumnIndexOrThrow(_cursor, "recipientPublicKeyHex");
          final int _cursorIndexOfPacketDigestHex = CursorUtil.getColumnIndexOrThrow(_cursor, "packetDigestHex");
          final int _cursorIndexOfExpiresAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "expiresAtMillis");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfAttemptCount = CursorUtil.getColumnIndexOrThrow(_cursor, "attemptCount");
          final int _cursorIndexOfNextAttemptAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "nextAttemptAtMillis");
          final int _cursorIndexOfAcknowledgedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "acknowledgedAtMillis");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final List<WalletIdentityDeliveryEntity> _result = new ArrayList<WalletIdentityDeliveryEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final WalletIdentityDeliveryEntity _item;
            final String _tmpDeliveryPacketId;
            _tmpDeliveryPacketId = _cursor.getString(_cursorIndexOfDeliveryPacketId);
            final String _tmpStableContactId;
            _tmpStableContactId = _cursor.getString(_cursorIndexOfStableContactId);
            final String _tmpRotationId;
            _tmpRotationId = _cursor.getString(_cursorIndexOfRotationId);
            final long _tmpSequence;
            _tmpSequence = _cursor.getLong(_cursorIndexOfSequence);
            final String _tmpNetwork;
            _tmpNetwork = _cursor.getString(_cursorIndexOfNetwork);
            final String _tmpRecipientAddress;
            _tmpRecipientAddress = _cursor.getString(_cursorIndexOfRecipientAddress);
            final String _tmpRecipientPublicKeyHex;
            _tmpRecipientPublicKeyHex = _cursor.getString(_cursorIndexOfRecipientPublicKeyHex);
            final String _tmpPacketDigestHex;
            _tmpPacketDigestHex = _cursor.getString(_cursorIndexOfPacketDigestHex);
            final long _tmpExpiresAtMillis;
            _tmpExpiresAtMillis = _cursor.getLong(_cursorIndexOfExpiresAtMillis);
            final String _tmpState;
            _tmpState = _cursor.getString(_cursorIndexOfState);
            final long _tmpAttemptCount;
            _tmpAttemptCount = _cursor.getLong(_cursorIndexOfAttemptCount);
            final long _tmpNextAttemptAtMillis;
            _tmpNextAttemptAtMillis = _cursor.getLong(_cursorIndexOfNextAttemptAtMillis);
            // acknowledgedAtMillis is the only delivery column read through an isNull check,
            // matching the only nullable column the delivery adapter binds.
            final Long _tmpAcknowledgedAtMillis;
            if (_cursor.isNull(_cursorIndexOfAcknowledgedAtMillis)) {
              _tmpAcknowledgedAtMillis = null;
            } else {
              _tmpAcknowledgedAtMillis = _cursor.getLong(_cursorIndexOfAcknowledgedAtMillis);
            }
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            // Fifteen constructor arguments in the same order as the delivery insert's column
            // list; swapping two long fields here would compile and silently misread times.
            _item = new WalletIdentityDeliveryEntity(_tmpDeliveryPacketId,_tmpStableContactId,_tmpRotationId,_tmpSequence,_tmpNetwork,_tmpRecipientAddress,_tmpRecipientPublicKeyHex,_tmpPacketDigestHex,_tmpExpiresAtMillis,_tmpState,_tmpAttemptCount,_tmpNextAttemptAtMillis,_tmpAcknowledgedAtMillis,_tmpCreatedAtMillis,_tmpUpdatedAtMillis);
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

  // Reads every backup owner ordered by walletRootId, then stableContactId, so owners are grouped
  // by root in the output.
  @Override
  public Object allBackupOwners(
      final Continuation<? super List<WalletIdentityBackupOwnerEntity>> $completion) {
    final String _sql = "\n        SELECT * FROM wallet_identity_backup_owners\n        ORDER BY walletRootId ASC, stableContactId ASC\n        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<WalletIdentityBackupOwnerEntity>>() {
      @Override
      @NonNull
      public List<WalletIdentityBackupOwnerEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfStableContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "stableContactId");
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfNetwork = CursorUtil.getColumnIndexOrThrow(_cursor, "network");
          final List<WalletIdentityBackupOwnerEntity> _result = new ArrayList<WalletIdentityBackupOwnerEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final WalletIdentityBackupOwnerEntity _item;
            final String _tmpStableContactId;
            _tmpStableContactId = _cursor.getString(_cursorIndexOfStableContactId);
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpNetwork;
            _tmpNetwork = _cursor.getString(_cursorIndexOfNetwork);
            _item = new WalletIdentityBackupOwnerEntity(_tmpStableContactId,_tmpWalletRootId,_tmpNetwork);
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

  // Returns the owners of one contact ordered by walletRootId, or an empty list when the contact
  // has none. The argument is bound when the method is called, before the callable is scheduled,
  // so the string in use is the one passed at call time.
  @Override
  public Object backupOwners(final String stableContactId,
      final Continuation<? super List<WalletIdentityBackupOwnerEntity>> $completion) {
    final String _sql = "\n        SELECT * FROM wallet_identity_backup_owners\n        WHERE stableContactId = ?\n        ORDER BY walletRootId ASC\n        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, stableContactId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<WalletIdentityBackupOwnerEntity>>() {
      @Override
      @NonNull
      public List<WalletIdentityBackupOwnerEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfStableContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "stableContactId");
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfNetwork = CursorUtil.getColumnIndexOrThrow(_cursor, "network");
          final List<WalletIdentityBackupOwnerEntity> _result = new ArrayList<WalletIdentityBackupOwnerEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final WalletIdentityBackupOwnerEntity _item;
            final String _tmpStableContactId;
            _tmpStableContactId = _cursor.getString(_cursorIndexOfStableContactId);
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpNetwork;
            _tmpNetwork = _cursor.getString(_cursorIndexOfNetwork);
            _item = new WalletIdentityBackupOwnerEntity(_tmpStableContactId,_tmpWalletRootId,_tmpNetwork);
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

  // Returns the owners under one walletRootId ordered by stableContactId, or an empty list; this
  // is the read counterpart of deleteBackupOwnersForRoot.
  @Override
  public Object backupOwnersForRoot(final String walletRootId,
      final Continuation<? super List<WalletIdentityBackupOwnerEntity>> $completion) {
    final String _sql = "\n        SELECT * FROM wallet_identity_backup_owners\n        WHERE walletRootId = ?\n        ORDER BY stableContactId ASC\n        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<WalletIdentityBackupOwnerEntity>>() {
      @Override
      @NonNull
      public List<WalletIdentityBackupOwnerEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfStableContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "stableContactId");
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfNetwork = CursorUtil.getColumnIndexOrThrow(_cursor, "network");
          final List<WalletIdentityBackupOwnerEntity> _result = new ArrayList<WalletIdentityBackupOwnerEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final WalletIdentityBackupOwnerEntity _item;
            final String _tmpStableContactId;
            _tmpStableContactId = _cursor.getString(_cursorIndexOfStableContactId);
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpNetwork;
            _tmpNetwork = _cursor.getString(_cursorIndexOfNetwork);
            _item = new WalletIdentityBackupOwnerEntity(_tmpStableContactId,_tmpWalletRootId,_tmpNetwork);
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

  // Looks up one contact by stableContactId and returns it, or null when no row matches. LIMIT 1
  // with moveToFirst reads at most the first matching row.
  @Override
  public Object contact(final String stableContactId,
      final Continuation<? super WalletIdentityContactEntity> $completion) {
    final String _sql = "\n        SELECT * FROM wallet_identity_contacts\n        WHERE stableContactId = ?\n        LIMIT 1\n        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, stableContactId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<WalletIdentityContactEntity>() {
      @Override
      @Nullable
      public WalletIdentityContactEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfStableContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "stableContactId");
          final int _cursorIndexOfNetwork = CursorUtil.getColumnIndexOrThrow(_cursor, "network");
          final int _cursorIndexOfSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence");
          final int _cursorIndexOfCurrentIdentityAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "currentIdentityAddress");
          final int _cursorIndexOfCurrentIdentityPublicKeyHex = CursorUtil.getColumnIndexOrThrow(_cursor, "currentIdentityPublicKeyHex");
          final int _cursorIndexOfPreviousIdentityAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "previousIdentityAddress");
          final int _cursorIndexOfPreviousIdentityPublicKeyHex = CursorUtil.getColumnIndexOrThrow(_cursor, "previousIdentityPublicKeyHex");
          final int _cursorIndexOfActiveRotationId = CursorUtil.getColumnIndexOrThrow(_cursor, "activeRotationId");
          final int _cursorIndexOfLastRotationId = CursorUtil.getColumnIndexOrThrow(_cursor, "lastRotationId");
          final int _cursorIndexOfGraceUntilMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "graceUntilMillis");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final WalletIdentityContactEntity _result;
          // moveToFirst is false on an empty result, which is the only path that produces null.
          if (_cursor.moveToFirst()) {
            final String _tmpStableContactId;
            _tmpStableContactId = _cursor.getString(_cursorIndexOfStableContactId);
            final String _tmpNetwork;
            _tmpNetwork = _cursor.getString(_cursorIndexOfNetwork);
            final long _tmpSequence;
            _tmpSequence = _cursor.getLong(_cursorIndexOfSequence);
            final String _tmpCurrentIdentityAddress;
            _tmpCurrentIdentityAddress = _cursor.getString(_cursorIndexOfCurrentIdentityAddress);
            final String _tmpCurrentIdentityPublicKeyHex;
            _tmpCurrentIdentityPublicKeyHex = _cursor.getString(_cursorIndexOfCurrentIdentityPublicKeyHex);
            final String _tmpPreviousIdentityAddress;
            if (_cursor.isNull(_cursorIndexOfPreviousIdentityAddress)) {
              _tmpPreviousIdentityAddress = null;
            } else {
              _tmpPreviousIdentityAddress = _cursor.getString(_cursorIndexOfPreviousIdentityAddress);
            }
            final String _tmpPreviousIdentityPublicKeyHex;
            if (_cursor.isNull(_cursorIndexOfPreviousIdentityPublicKeyHex)) {
              _tmpPreviousIdentityPublicKeyHex = null;
            } else {
              _tmpPreviousIdentityPublicKeyHex = _cursor.getString(_cursorIndexOfPreviousIdentityPublicKeyHex);
            }
            final String _tmpActiveRotationId;
            if (_cursor.isNull(_cursorIndexOfActiveRotationId)) {
              _tmpActiveRotationId = null;
            } else {
              _tmpActiveRotationId = _cursor.getString(_cursorIndexOfActiveRotationId);
            }
            final String _tmpLastRotationId;
            if (_cursor.isNull(_cursorIndexOfLastRotationId)) {
              _tmpLastRotationId = null;
            } else {
              _tmpLastRotationId = _cursor.getString(_cursorIndexOfLastRotationId);
            }
            final Long _tmpGraceUntilMillis;
            if (_cursor.isNull(_cursorIndexOfGraceUntilMillis)) {
              _tmpGraceUntilMillis = null;
            } else {
              _tmpGraceUntilMillis = _cursor.getLong(_cursorIndexOfGraceUntilMillis);
            }
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            _result = new WalletIdentityContactEntity(_tmpStableContactId,_tmpNetwork,_tmpSequence,_tmpCurrentIdentityAddress,_tmpCurrentIdentityPublicKeyHex,_tmpPreviousIdentityAddress,_tmpPreviousIdentityPublicKeyHex,_tmpActiveRotationId,_tmpLastRotationId,_tmpGraceUntilMillis,_tmpStatus,_tmpCreatedAtMillis,_tmpUpdatedAtMillis);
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

  // Returns at most limit contacts on one network, ordered by stableContactId. There is no offset,
  // so repeated calls return the same first rows unless the table changes. A limit of 0 returns an
  // empty list, and SQLite treats a negative LIMIT as no upper bound, so -1 returns every contact
  // on the network.
  @Override
  public Object contactsForRecovery(final String network, final int limit,
      final Continuation<? super List<WalletIdentityContactEntity>> $completion) {
    final String _sql = "\n        SELECT * FROM wallet_identity_contacts\n        WHERE network = ?\n        ORDER BY stableContactId ASC\n        LIMIT ?\n        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, network);
    _argIndex = 2;
    // limit is an int widened to long for bindLong; the value itself is passed through unchanged.
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<WalletIdentityContactEntity>>() {
      @Override
      @NonNull
      public List<WalletIdentityContactEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfStableContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "stableContactId");
          final int _cursorIndexOfNetwork = CursorUtil.getColumnIndexOrThrow(_cursor, "network");
          final int _cursorIndexOfSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence");
          final int _cursorIndexOfCurrentIdentityAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "currentIdentityAddress");
          final int _cursorIndexOfCurrentIdentityPublicKeyHex = CursorUtil.getColumnIndexOrThrow(_cursor, "currentIdentityPublicKeyHex");
          final int _cursorIndexOfPreviousIdentityAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "previousIdentityAddress");
          final int _cursorIndexOfPreviousIdentityPublicKeyHex = CursorUtil.getColumnIndexOrThrow(_cursor, "previousIdentityPublicKeyHex");
          final int _cursorIndexOfActiveRotationId = CursorUtil.getColumnIndexOrThrow(_cursor, "activeRotationId");
          final int _cursorIndexOfLastRotationId = CursorUtil.getColumnIndexOrThrow(_cursor, "lastRotationId");
          final int _cursorIndexOfGraceUntilMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "graceUntilMillis");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final List<WalletIdentityContactEntity> _result = new ArrayList<WalletIdentityContactEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final WalletIdentityContactEntity _item;
            final String _tmpStableContactId;
            _tmpStableContactId = _cursor.getString(_cursorIndexOfStableContactId);
            final String _tmpNetwork;
            _tmpNetwork = _cursor.getString(_cursorIndexOfNetwork);
            final long _tmpSequence;
            _tmpSequence = _cursor.getLong(_cursorIndexOfSequence);
            final String _tmpCurrentIdentityAddress;
            _tmpCurrentIdentityAddress = _cursor.getString(_cursorIndexOfCurrentIdentityAddress);
            final String _tmpCurrentIdentityPublicKeyHex;
            _tmpCurrentIdentityPublicKeyHex = _cursor.getString(_cursorIndexOfCurrentIdentityPublicKeyHex);
            final String _tmpPreviousIdentityAddress;
            if (_cursor.isNull(_cursorIndexOfPreviousIdentityAddress)) {
              _tmpPreviousIdentityAddress = null;
            } else {
              _tmpPreviousIdentityAddress = _cursor.getString(_cursorIndexOfPreviousIdentityAddress);
            }
            final String _tmpPreviousIdentityPublicKeyHex;
            if (_cursor.isNull(_cursorIndexOfPreviousIdentityPublicKeyHex)) {
              _tmpPreviousIdentityPublicKeyHex = null;
            } else {
              _tmpPreviousIdentityPublicKeyHex = _cursor.getString(_cursorIndexOfPreviousIdentityPublicKeyHex);
            }
            final String _tmpActiveRotationId;
            if (_cursor.isNull(_cursorIndexOfActiveRotationId)) {
              _tmpActiveRotationId = null;
            } else {
              _tmpActiveRotationId = _cursor.getString(_cursorIndexOfActiveRotationId);
            }
            final String _tmpLastRotationId;
            if (_cursor.isNull(_cursorIndexOfLastRotationId)) {
              _tmpLastRotationId = null;
            } else {
              _tmpLastRotationId = _cursor.getString(_cursorIndexOfLastRotationId);
            }
            final Long _tmpGraceUntilMillis;
            if (_cursor.isNull(_cursorIndexOfGraceUntilMillis)) {
              _tmpGraceUntilMillis = null;
            } else {
              _tmpGraceUntilMillis = _cursor.getLong(_cursorIndexOfGraceUntilMillis);
            }
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            _item = new WalletIdentityContactEntity(_tmpStableContactId,_tmpNetwork,_tmpSequence,_tmpCurrentIdentityAddress,_tmpCurrentIdentityPublicKeyHex,_tmpPreviousIdentityAddress,_tmpPreviousIdentityPublicKeyHex,_tmpActiveRotationId,_tmpLastRotationId,_tmpGraceUntilMillis,_tmpStatus,_tmpCreatedAtMillis,_tmpUpdatedAtMillis);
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

  // Returns the contact whose lastRotationId equals the argument, or null. The query has no ORDER
  // BY, so if more than one row carries the same lastRotationId, which one comes back is up to
  // SQLite.
  @Override
  public Object contactForLastRotationId(final String rotationId,
      final Continuation<? super WalletIdentityContactEntity> $completion) {
    final String _sql = "\n        SELECT * FROM wallet_identity_contacts\n        WHERE lastRotationId = ?\n        LIMIT 1\n        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, rotationId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<WalletIdentityContactEntity>() {
      @Override
      @Nullable
      public WalletIdentityContactEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfStableContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "stableContactId");
          final int _cursorIndexOfNetwork = CursorUtil.getColumnIndexOrThrow(_cursor, "network");
          final int _cursorIndexOfSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence");
          final int _cursorIndexOfCurrentIdentityAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "currentIdentityAddress");
          final int _cursorIndexOfCurrentIdentityPublicKeyHex = CursorUtil.getColumnIndexOrThrow(_cursor, "currentIdentityPublicKeyHex");
          final int _cursorIndexOfPreviousIdentityAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "previousIdentityAddress");
          final int _cursorIndexOfPreviousIdentityPublicKeyHex = CursorUtil.getColumnIndexOrThrow(_cursor, "previousIdentityPublicKeyHex");
          final int _cursorIndexOfActiveRotationId = CursorUtil.getColumnIndexOrThrow(_cursor, "activeRotationId");
          final int _cursorIndexOfLastRotationId = CursorUtil.getColumnIndexOrThrow(_cursor, "lastRotationId");
          final int _cursorIndexOfGraceUntilMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "graceUntilMillis");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final WalletIdentityContactEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpStableContactId;
            _tmpStableContactId = _cursor.getString(_cursorIndexOfStableContactId);
            final String _tmpNetwork;
            _tmpNetwork = _cursor.getString(_cursorIndexOfNetwork);
            final long _tmpSequence;
            _tmpSequence = _cursor.getLong(_cursorIndexOfSequence);
            final String _tmpCurrentIdentityAddress;
            _tmpCurrentIdentityAddress = _cursor.getString(_cursorIndexOfCurrentIdentityAddress);
            final String _tmpCurrentIdentityPublicKeyHex;
            _tmpCurrentIdentityPublicKeyHex = _cursor.getString(_cursorIndexOfCurrentIdentityPublicKeyHex);
            final String _tmpPreviousIdentityAddress;
            if (_cursor.isNull(_cursorIndexOfPreviousIdentityAddress)) {
              _tmpPreviousIdentityAddress = null;
            } else {
              _tmpPreviousIdentityAddress = _cursor.getString(_cursorIndexOfPreviousIdentityAddress);
            }
            final String _tmpPreviousIdentityPublicKeyHex;
            if (_cursor.isNull(_cursorIndexOfPreviousIdentityPublicKeyHex)) {
              _tmpPreviousIdentityPublicKeyHex = null;
            } else {
              _tmpPreviousIdentityPublicKeyHex = _cursor.getString(_cursorIndexOfPreviousIdentityPublicKeyHex);
            }
            final String _tmpActiveRotationId;
            if (_cursor.isNull(_cursorIndexOfActiveRotationId)) {
              _tmpActiveRotationId = null;
            } else {
              _tmpActiveRotationId = _cursor.getString(_cursorIndexOfActiveRotationId);
            }
            final String _tmpLastRotationId;
            if (_cursor.isNull(_cursorIndexOfLastRotationId)) {
              _tmpLastRotationId = null;
            } else {
              _tmpLastRotationId = _cursor.getString(_cursorIndexOfLastRotationId);
            }
            final Long _tmpGraceUntilMillis;
            if (_cursor.isNull(_cursorIndexOfGraceUntilMillis)) {
              _tmpGraceUntilMillis = null;
            } else {
              _tmpGraceUntilMillis = _cursor.getLong(_cursorIndexOfGraceUntilMillis);
            }
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            _result = new WalletIdentityContactEntity(_tmpStableContactId,_tmpNetwork,_tmpSequence,_tmpCurrentIdentityAddress,_tmpCurrentIdentityPublicKeyHex,_tmpPreviousIdentityAddress,_tmpPreviousIdentityPublicKeyHex,_tmpActiveRotationId,_tmpLastRotationId,_tmpGraceUntilMillis,_tmpStatus,_tmpCreatedAtMillis,_tmpUpdatedAtMillis);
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

  // Returns every contact whose current or previous identity address equals the argument, ordered
  // by stableContactId. The same address is bound twice because the SQL has one placeholder per
  // column. A contact whose previous address is NULL can still match through its current address.
  @Override
  public Object contactsForRoute(final String identityAddress,
      final Continuation<? super List<WalletIdentityContactEntity>> $completion) {
    final String _sql = "\n        SELECT * FROM wallet_identity_contacts\n        WHERE currentIdentityAddress = ?\n           OR previousIdentityAddress = ?\n        ORDER BY stableContactId ASC\n        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // Both bind positions take the same value; binding only the first would leave the second
    // placeholder NULL and drop matches on previousIdentityAddress.
    _statement.bindString(_argIndex, identityAddress);
    _argIndex = 2;
    _statement.bindString(_argIndex, identityAddress);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<WalletIdentityContactEntity>>() {
      @Override
      @NonNull
      public List<WalletIdentityContactEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfStableContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "stableContactId");
          final int _cursorIndexOfNetwork = CursorUtil.getColumnIndexOrThrow(_cursor, "network");
          final int _cursorIndexOfSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence");
          final int _cursorIndexOfCurrentIdentityAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "currentIdentityAddress");
          final int _cursorIndexOfCurrentIdentityPublicKeyHex = CursorUtil.getColumnIndexOrThrow(_cursor, "currentIdentityPublicKeyHex");
          final int _cursorIndexOfPreviousIdentityAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "previousIdentityAddress");
          final int _cursorIndexOfPreviousIdentityPublicKeyHex = CursorUtil.getColumnIndexOrThrow(_cursor, "previousIdentityPublicKeyHex");
          final int _cursorIndexOfActiveRotationId = CursorUtil.getColumnIndexOrThrow(_cursor, "activeRotationId");
          final int _cursorIndexOfLastRotationId = CursorUtil.getColumnIndexOrThrow(_cursor, "lastRotationId");
          final int _cursorIndexOfGraceUntilMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "graceUntilMillis");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final List<WalletIdentityContactEntity> _result = new ArrayList<WalletIdentityContactEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final WalletIdentityContactEntity _item;
            final String _tmpStableContactId;
            _tmpStableContactId = _cursor.getString(_cursorIndexOfStableContactId);
            final String _tmpNetwork;
            _tmpNetwork = _cursor.getString(_cursorIndexOfNetwork);
            final long _tmpSequence;
            _tmpSequence = _cursor.getLong(_cursorIndexOfSequence);
            final String _tmpCurrentIdentityAddress;
            _tmpCurrentIdentityAddress = _cursor.getString(_cursorIndexOfCurrentIdentityAddress);
            final String _tmpCurrentIdentityPublicKeyHex;
            _tmpCurrentIdentityPublicKeyHex = _cursor.getString(_cursorIndexOfCurrentIdentityPublicKeyHex);
            final String _tmpPreviousIdentityAddress;
            if (_cursor.isNull(_cursorIndexOfPreviousIdentityAddress)) {
              _tmpPreviousIdentityAddress = null;
            } else {
              _tmpPreviousIdentityAddress = _cursor.getString(_cursorIndexOfPreviousIdentityAddress);
            }
            final String _tmpPreviousIdentityPublicKeyHex;
            if (_cursor.isNull(_cursorIndexOfPreviousIdentityPublicKeyHex)) {
              _tmpPreviousIdentityPublicKeyHex = null;
            } else {
              _tmpPreviousIdentityPublicKeyHex = _cursor.getString(_cursorIndexOfPreviousIdentityPublicKeyHex);
            }
            final String _tmpActiveRotationId;
            if (_cursor.isNull(_cursorIndexOfActiveRotationId)) {
              _tmpActiveRotationId = null;
            } else {
              _tmpActiveRotationId = _cursor.getString(_cursorIndexOfActiveRotationId);
            }
            final String _tmpLastRotationId;
            if (_cursor.isNull(_cursorIndexOfLastRotationId)) {
              _tmpLastRotationId = null;
            } else {
              _tmpLastRotationId = _cursor.getString(_cursorIndexOfLastRotationId);
            }
            final Long _tmpGraceUntilMillis;
            if (_cursor.isNull(_cursorIndexOfGraceUntilMillis)) {
              _tmpGraceUntilMillis = null;
            } else {
              _tmpGraceUntilMillis = _cursor.getLong(_cursorIndexOfGraceUntilMillis);
            }
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            _item = new WalletIdentityContactEntity(_tmpStableContactId,_tmpNetwork,_tmpSequence,_tmpCurrentIdentityAddress,_tmpCurrentIdentityPublicKeyHex,_tmpPreviousIdentityAddress,_tmpPreviousIdentityPublicKeyHex,_tmpActiveRotationId,_tmpLastRotationId,_tmpGraceUntilMillis,_tmpStatus,_tmpCreatedAtMillis,_tmpUpdatedAtMillis);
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

  // Returns contacts whose current or previous address is either of two addresses, ordered by
  // stableContactId. Each row appears at most once, even when it matches through both columns.
  // Example: a contact with current address A and previous address B is returned once for the pair
  // (A, B) and also for (B, A).
  @Override
  public Object contactsForEnvelope(final String firstAddress, final String secondAddress,
      final Continuation<? super List<WalletIdentityContactEntity>> $completion) {
    final String _sql = "\n        SELECT * FROM wallet_identity_contacts\n        WHERE currentIdentityAddress IN (?, ?)\n           OR previousIdentityAddress IN (?, ?)\n        ORDER BY stableContactId ASC\n        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    // The four placeholders are bound first, second, first, second to fill both IN lists; passing
    // the same address twice simply makes each IN list test one value.
    _statement.bindString(_argIndex, firstAddress);
    _argIndex = 2;
    _statement.bindString(_argIndex, secondAddress);
    _argIndex = 3;
    _statement.bindString(_argIndex, firstAddress);
    _argIndex = 4;
    _statement.bindString(_argIndex, secondAddress);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<WalletIdentityContactEntity>>() {
      @Override
      @NonNull
      public List<WalletIdentityContactEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfStableContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "stableContactId");
          final int _cursorIndexOfNetwork = CursorUtil.getColumnIndexOrThrow(_cursor, "network");
          final int _cursorIndexOfSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence");
          final int _cursorIndexOfCurrentIdentityAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "currentIdentityAddress");
          final int _cursorIndexOfCurrentIdentityPublicKeyHex = CursorUtil.getColumnIndexOrThrow(_cursor, "currentIdentityPublicKeyHex");
          final int _cursorIndexOfPreviousIdentityAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "previousIdentityAddress");
          final int _cursorIndexOfPreviousIdentityPublicKeyHex = CursorUtil.getColumnIndexOrThrow(_cursor, "previousIdentityPublicKeyHex");
          final int _cursorIndexOfActiveRotationId = CursorUtil.getColumnIndexOrThrow(_cursor, "activeRotationId");
          final int _cursorIndexOfLastRotationId = CursorUtil.getColumnIndexOrThrow(_cursor, "lastRotationId");
          final int _cursorIndexOfGraceUntilMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "graceUntilMillis");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final List<WalletIdentityContactEntity> _result = new ArrayList<WalletIdentityContactEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final WalletIdentityContactEntity _item;
            final String _tmpStableContactId;
            _tmpStableContactId = _cursor.getString(_cursorIndexOfStableContactId);
            final String _tmpNetwork;
            _tmpNetwork = _cursor.getString(_cursorIndexOfNetwork);
            final long _tmpSequence;
            _tmpSequence = _cursor.getLong(_cursorIndexOfSequence);
            final String _tmpCurrentIdentityAddress;
            _tmpCurrentIdentityAddress = _cursor.getString(_cursorIndexOfCurrentIdentityAddress);
            final String _tmpCurrentIdentityPublicKeyHex;
            _tmpCurrentIdentityPublicKeyHex = _cursor.getString(_cursorIndexOfCurrentIdentityPublicKeyHex);
            final String _tmpPreviousIdentityAddress;
            if (_cursor.isNull(_cursorIndexOfPreviousIdentityAddress)) {
              _tmpPreviousIdentityAddress = null;
            } else {
              _tmpPreviousIdentityAddress = _cursor.getString(_cursorIndexOfPreviousIdentityAddress);
            }
            final String _tmpPreviousIdentityPublicKeyHex;
            if (_cursor.isNull(_cursorIndexOfPreviousIdentityPublicKeyHex)) {
              _tmpPreviousIdentityPublicKeyHex = null;
            } else {
              _tmpPreviousIdentityPublicKeyHex = _cursor.getString(_cursorIndexOfPreviousIdentityPublicKeyHex);
            }
            final String _tmpActiveRotationId;
            if (_cursor.isNull(_cursorIndexOfActiveRotationId)) {
              _tmpActiveRotationId = null;
            } else {
              _tmpActiveRotationId = _cursor.getString(_cursorIndexOfActiveRotationId);
            }
            final String _tmpLastRotationId;
            if (_cursor.isNull(_cursorIndexOfLastRotationId)) {
              _tmpLastRotationId = null;
            } else {
              _tmpLastRotationId = _cursor.getString(_cursorIndexOfLastRotationId);
            }
            final Long _tmpGraceUntilMillis;
            if (_cursor.isNull(_cursorIndexOfGraceUntilMillis)) {
              _tmpGraceUntilMillis = null;
            } else {
              _tmpGraceUntilMillis = _cursor.getLong(_cursorIndexOfGraceUntilMillis);
            }
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            _item = new WalletIdentityContactEntity(_tmpStableContactId,_tmpNetwork,_tmpSequence,_tmpCurrentIdentityAddress,_tmpCurrentIdentityPublicKeyHex,_tmpPreviousIdentityAddress,_tmpPreviousIdentityPublicKeyHex,_tmpActiveRotationId,_tmpLastRotationId,_tmpGraceUntilMillis,_tmpStatus,_tmpCreatedAtMillis,_tmpUpdatedAtMillis);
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

  // Returns every history row of one contact ordered by identityAddress, or an empty list when
  // there are none.
  @Override
  public Object historyForContact(final String stableContactId,
      final Continuation<? super List<WalletIdentityHistoryEntity>> $completion) {
    final String _sql = "\n        SELECT * FROM wallet_identity_history\n        WHERE stableContactId = ?\n        ORDER BY identityAddress ASC\n        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, stableContactId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<WalletIdentityHistoryEntity>>() {
      @Override
      @NonNull
      public List<WalletIdentityHistoryEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfStableContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "stableContactId");
          final int _cursorIndexOfIdentityAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "identityAddress");
          final int _cursorIndexOfIdentityPublicKeyHex = CursorUtil.getColumnIndexOrThrow(_cursor, "identityPublicKeyHex");
          final int _cursorIndexOfSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence");
          final int _cursorIndexOfRotationId = CursorUtil.getColumnIndexOrThrow(_cursor, "rotationId");
          final int _cursorIndexOfDisposition = CursorUtil.getColumnIndexOrThrow(_cursor, "disposition");
          final int _cursorIndexOfRecordedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "recordedAtMillis");
          final List<WalletIdentityHistoryEntity> _result = new ArrayList<WalletIdentityHistoryEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final WalletIdentityHistoryEntity _item;
            final String _tmpStableContactId;
            _tmpStableContactId = _cursor.getString(_cursorIndexOfStableContactId);
            final String _tmpIdentityAddress;
            _tmpIdentityAddress = _cursor.getString(_cursorIndexOfIdentityAddress);
            final String _tmpIdentityPublicKeyHex;
            _tmpIdentityPublicKeyHex = _cursor.getString(_cursorIndexOfIdentityPublicKeyHex);
            final long _tmpSequence;
            _tmpSequence = _cursor.getLong(_cursorIndexOfSequence);
            final String _tmpRotationId;
            _tmpRotationId = _cursor.getString(_cursorIndexOfRotationId);
            final String _tmpDisposition;
            _tmpDisposition = _cursor.getString(_cursorIndexOfDisposition);
            final long _tmpRecordedAtMillis;
            _tmpRecordedAtMillis = _cursor.getLong(_cursorIndexOfRecordedAtMillis);
            _item = new WalletIdentityHistoryEntity(_tmpStableContactId,_tmpIdentityAddress,_tmpIdentityPublicKeyHex,_tmpSequence,_tmpRotationId,_tmpDisposition,_tmpRecordedAtMillis);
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

  // Returns at most limit history rows whose contact is on the given network, ordered by contact,
  // then address. The INNER JOIN drops history rows that have no contact row with the same
  // stableContactId. LIMIT applies to history rows, not contacts, so a limit can cut off a
  // contact's entries partway.
  @Override
  public Object historyForRecovery(final String network, final int limit,
      final Continuation<? super List<WalletIdentityHistoryEntity>> $completion) {
    // SELECT wallet_identity_history.* keeps the result to history columns only, so the column
    // names looked up below cannot collide with the contact columns of the join, such as sequence.
    final String _sql = "\n        SELECT wallet_identity_history.*\n        FROM wallet_identity_history\n        INNER JOIN wallet_identity_contacts\n          ON wallet_identity_contacts.stableContactId = wallet_identity_history.stableContactId\n        WHERE wallet_identity_contacts.network = ?\n        ORDER BY wallet_identity_history.stableContactId ASC,\n                 wallet_identity_history.identityAddress ASC\n        LIMIT ?\n        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, network);
    _argIndex = 2;
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<WalletIdentityHistoryEntity>>() {
      @Override
      @NonNull
      public List<WalletIdentityHistoryEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfStableContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "stableContactId");
          final int _cursorIndexOfIdentityAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "identityAddress");
          final int _cursorIndexOfIdentityPublicKeyHex = CursorUtil.getColumnIndexOrThrow(_cursor, "identityPublicKeyHex");
          final int _cursorIndexOfSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence");
          final int _cursorIndexOfRotationId = CursorUtil.getColumnIndexOrThrow(_cursor, "rotationId");
          final int _cursorIndexOfDisposition = CursorUtil.getColumnIndexOrThrow(_cursor, "disposition");
          final int _cursorIndexOfRecordedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "recordedAtMillis");
          final List<WalletIdentityHistoryEntity> _result = new ArrayList<WalletIdentityHistoryEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final WalletIdentityHistoryEntity _item;
            final String _tmpStableContactId;
            _tmpStableContactId = _cursor.getString(_cursorIndexOfStableContactId);
            final String _tmpIdentityAddress;
            _tmpIdentityAddress = _cursor.getString(_cursorIndexOfIdentityAddress);
            final String _tmpIdentityPublicKeyHex;
            _tmpIdentityPublicKeyHex = _cursor.getString(_cursorIndexOfIdentityPublicKeyHex);
            final long _tmpSequence;
            _tmpSequence = _cursor.getLong(_cursorIndexOfSequence);
            final String _tmpRotationId;
            _tmpRotationId = _cursor.getString(_cursorIndexOfRotationId);
            final String _tmpDisposition;
            _tmpDisposition = _cursor.getString(_cursorIndexOfDisposition);
            final long _tmpRecordedAtMillis;
            _tmpRecordedAtMillis = _cursor.getLong(_cursorIndexOfRecordedAtMillis);
            _item = new WalletIdentityHistoryEntity(_tmpStableContactId,_tmpIdentityAddress,_tmpIdentityPublicKeyHex,_tmpSequence,_tmpRotationId,_tmpDisposition,_tmpRecordedAtMillis);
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

  // Returns the history row for one identity address, or null. With no ORDER BY, if several rows
  // share the address, which one comes back is up to SQLite.
  @Override
  public Object history(final String identityAddress,
      final Continuation<? super WalletIdentityHistoryEntity> $completion) {
    final String _sql = "\n        SELECT * FROM wallet_identity_history\n        WHERE identityAddress = ?\n        LIMIT 1\n        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, identityAddress);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<WalletIdentityHistoryEntity>() {
      @Override
      @Nullable
      public WalletIdentityHistoryEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfStableContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "stableContactId");
          final int _cursorIndexOfIdentityAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "identityAddress");
          final int _cursorIndexOfIdentityPublicKeyHex = CursorUtil.getColumnIndexOrThrow(_cursor, "identityPublicKeyHex");
          final int _cursorIndexOfSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence");
          final int _cursorIndexOfRotationId = CursorUtil.getColumnIndexOrThrow(_cursor, "rotationId");
          final int _cursorIndexOfDisposition = CursorUtil.getColumnIndexOrThrow(_cursor, "disposition");
          final int _cursorIndexOfRecordedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "recordedAtMillis");
          final WalletIdentityHistoryEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpStableContactId;
            _tmpStableContactId = _cursor.getString(_cursorIndexOfStableContactId);
            final String _tmpIdentityAddress;
            _tmpIdentityAddress = _cursor.getString(_cursorIndexOfIdentityAddress);
            final String _tmpIdentityPublicKeyHex;
            _tmpIdentityPublicKeyHex = _cursor.getString(_cursorIndexOfIdentityPublicKeyHex);
            final long _tmpSequence;
            _tmpSequence = _cursor.getLong(_cursorIndexOfSequence);
            final String _tmpRotationId;
            _tmpRotationId = _cursor.getString(_cursorIndexOfRotationId);
            final String _tmpDisposition;
            _tmpDisposition = _cursor.getString(_cursorIndexOfDisposition);
            final long _tmpRecordedAtMillis;
            _tmpRecordedAtMillis = _cursor.getLong(_cursorIndexOfRecordedAtMillis);
            _result = new WalletIdentityHistoryEntity(_tmpStableContactId,_tmpIdentityAddress,_tmpIdentityPublicKeyHex,_tmpSequence,_tmpRotationId,_tmpDisposition,_tmpRecordedAtMillis);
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

  // Returns a contact's chat binding, or null. Without ORDER BY, if a contact has more than one
  // binding row, which one comes back is up to SQLite.
  @Override
  public Object chatBinding(final String stableContactId,
      final Continuation<? super WalletIdentityChatBindingEntity> $completion) {
    final String _sql = "\n        SELECT * FROM wallet_identity_chat_bindings\n        WHERE stableContactId = ?\n        LIMIT 1\n        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, stableContactId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<WalletIdentityChatBindingEntity>() {
      @Override
      @Nullable
      public WalletIdentityChatBindingEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfStableContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "stableContactId");
          final int _cursorIndexOfPeerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "peerAddress");
          final int _cursorIndexOfBoundAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "boundAtMillis");
          final WalletIdentityChatBindingEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpStableContactId;
            _tmpStableContactId = _cursor.getString(_cursorIndexOfStableContactId);
            final String _tmpPeerAddress;
            _tmpPeerAddress = _cursor.getString(_cursorIndexOfPeerAddress);
            final long _tmpBoundAtMillis;
            _tmpBoundAtMillis = _cursor.getLong(_cursorIndexOfBoundAtMillis);
            _result = new WalletIdentityChatBindingEntity(_tmpStableContactId,_tmpPeerAddress,_tmpBoundAtMillis);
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

  // Reverse lookup from a peer address to its binding, or null when none is stored.
  @Override
  public Object chatBindingForPeerAddress(final String peerAddress,
      final Continuation<? super WalletIdentityChatBindingEntity> $completion) {
    final String _sql = "\n        SELECT * FROM wallet_identity_chat_bindings\n        WHERE peerAddress = ?\n        LIMIT 1\n        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, peerAddress);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<WalletIdentityChatBindingEntity>() {
      @Override
      @Nullable
      public WalletIdentityChatBindingEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfStableContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "stableContactId");
          final int _cursorIndexOfPeerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "peerAddress");
          final int _cursorIndexOfBoundAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "boundAtMillis");
          final WalletIdentityChatBindingEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpStableContactId;
            _tmpStableContactId = _cursor.getString(_cursorIndexOfStableContactId);
            final String _tmpPeerAddress;
            _tmpPeerAddress = _cursor.getString(_cursorIndexOfPeerAddress);
            final long _tmpBoundAtMillis;
            _tmpBoundAtMillis = _cursor.getLong(_cursorIndexOfBoundAtMillis);
            _result = new WalletIdentityChatBindingEntity(_tmpStableContactId,_tmpPeerAddress,_tmpBoundAtMillis);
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

  // Returns one delivery by deliveryPacketId, or null; callers read it before
  // compareAndSwapDeliveryAttempt or compareAndSwapDeliveryAcknowledged to obtain the expected
  // state, attemptCount and updatedAtMillis.
  @Override
  public Object delivery(final String deliveryPacketId,
      final Continuation<? super WalletIdentityDeliveryEntity> $completion) {
    final String _sql = "\n        SELECT * FROM wallet_identity_deliveries\n        WHERE deliveryPacketId = ?\n        LIMIT 1\n        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, deliveryPacketId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<WalletIdentityDeliveryEntity>() {
      @Override
      @Nullable
      public WalletIdentityDeliveryEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfDeliveryPacketId = CursorUtil.getColumnIndexOrThrow(_cursor, "deliveryPacketId");
          final int _cursorIndexOfStableContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "stableContactId");
          final int _cursorIndexOfRotationId = CursorUtil.getColumnIndexOrThrow(_cursor, "rotationId");
          final int _cursorIndexOfSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence");
          final int _cursorIndexOfNetwork = CursorUtil.getColumnIndexOrThrow(_cursor, "network");
          final int _cursorIndexOfRecipientAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "recipientAddress");
          final int _cursorIndexOfRecipientPublicKeyHex = CursorUtil.getColumnIndexOrThrow(_cursor, "recipientPublicKeyHex");
          final int _cursorIndexOfPacketDigestHex = CursorUtil.getColumnIndexOrThrow(_cursor, "packetDigestHex");
          final int _cursorIndexOfExpiresAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "expiresAtMillis");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfAttemptCount = CursorUtil.getColumnIndexOrThrow(_cursor, "attemptCount");
          final int _cursorIndexOfNextAttemptAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "nextAttemptAtMillis");
          final int _cursorIndexOfAcknowledgedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "acknowledgedAtMillis");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final WalletIdentityDeliveryEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpDeliveryPacketId;
            _tmpDeliveryPacketId = _cursor.getString(_cursorIndexOfDeliveryPacketId);
            final String _tmpStableContactId;
            _tmpStableContactId = _cursor.getString(_cursorIndexOfStableContactId);
            final String _tmpRotationId;
            _tmpRotationId = _cursor.getString(_cursorIndexOfRotationId);
            final long _tmpSequence;
            _tmpSequence = _cursor.getLong(_cursorIndexOfSequence);
            final String _tmpNetwork;
            _tmpNetwork = _cursor.getString(_cursorIndexOfNetwork);
            final String _tmpRecipientAddress;
            _tmpRecipientAddress = _cursor.getString(_cursorIndexOfRecipientAddress);
            final String _tmpRecipientPublicKeyHex;
            _tmpRecipientPublicKeyHex = _cursor.getString(_cursorIndexOfRecipientPublicKeyHex);
            final String _tmpPacketDigestHex;
            _tmpPacketDigestHex = _cursor.getString(_cursorIndexOfPacketDigestHex);
            final long _tmpExpiresAtMillis;
            _tmpExpiresAtMillis = _cursor.getLong(_cursorIndexOfExpiresAtMillis);
            final String _tmpState;
            _tmpState = _cursor.getString(_cursorIndexOfState);
            final long _tmpAttemptCount;
            _tmpAttemptCount = _cursor.getLong(_cursorIndexOfAttemptCount);
            final long _tmpNextAttemptAtMillis;
            _tmpNextAttemptAtMillis = _cursor.getLong(_cursorIndexOfNextAttemptAtMillis);
            final Long _tmpAcknowledgedAtMillis;
            if (_cursor.isNull(_cursorIndexOfAcknowledgedAtMillis)) {
              _tmpAcknowledgedAtMillis = null;
            } else {
              _tmpAcknowledgedAtMillis = _cursor.getLong(_cursorIndexOfAcknowledgedAtMillis);
            }
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            _result = new WalletIdentityDeliveryEntity(_tmpDeliveryPacketId,_tmpStableContactId,_tmpRotationId,_tmpSequence,_tmpNetwork,_tmpRecipientAddress,_tmpRecipientPublicKeyHex,_tmpPacketDigestHex,_tmpExpiresAtMillis,_tmpState,_tmpAttemptCount,_tmpNextAttemptAtMillis,_tmpAcknowledgedAtMillis,_tmpCreatedAtMillis,_tmpUpdatedAtMillis);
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

  // Returns up to limit ids of deliveries that are still live and due at dueAtMillis, oldest retry
  // time first, ties broken by id. Example with dueAtMillis 1000: a 'prepared' row with
  // nextAttemptAtMillis 900 and expiresAtMillis 1000 is returned; one with expiresAtMillis 999 is
  // not, and is the kind expiredDeliveryIds picks up. A row with nextAttemptAtMillis 1001 waits
  // for a later call.
  @Override
  public Object resumableDeliveryIds(final long dueAtMillis, final int limit,
      final Continuation<? super List<String>> $completion) {
    final String _sql = "\n        SELECT deliveryPacketId FROM wallet_identity_deliveries\n        WHERE state IN ('prepared', 'transported')\n          AND nextAttemptAtMillis <= ?\n          AND expiresAtMillis >= ?\n        ORDER BY nextAttemptAtMillis ASC, deliveryPacketId ASC\n        LIMIT ?\n        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    // dueAtMillis fills both time placeholders: at or before it for the retry time, at or after it
    // for the expiry time.
    _statement.bindLong(_argIndex, dueAtMillis);
    _argIndex = 2;
    _statement.bindLong(_argIndex, dueAtMillis);
    _argIndex = 3;
    _statement.bindLong(_argIndex, limit);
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
            // Only deliveryPacketId is selected, so column 0 is read directly instead of being
            // looked up by name.
            _item = _cursor.getString(0);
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

  // Returns up to limit ids of 'prepared' or 'transported' deliveries whose expiresAtMillis is
  // strictly before nowMillis, earliest expiry first. Example at nowMillis 1000: expiresAtMillis
  // 999 is returned, 1000 is not, so a row is never both resumable and expired at the same
  // instant. The ids are meant to feed expireDelivery, whose state filter accepts the same two
  // states.
  @Override
  public Object expiredDeliveryIds(final long nowMillis, final int limit,
      final Continuation<? super List<String>> $completion) {
    final String _sql = "\n        SELECT deliveryPacketId FROM wallet_identity_deliveries\n        WHERE state IN ('prepared', 'transported') AND expiresAtMillis < ?\n        ORDER BY expiresAtMillis ASC, deliveryPacketId ASC\n        LIMIT ?\n        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, nowMillis);
    _argIndex = 2;
    _statement.bindLong(_argIndex, limit);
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
            // Single-column result, so the id is read by position 0.
            _item = _cursor.getString(0);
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

  // Returns up to limit ids of contacts with status 'grace' whose graceUntilMillis is at or before
  // dueAtMillis, earliest first, ties broken by id. Example at dueAtMillis 5000: graceUntilMillis
  // 5000 is returned, 5001 is not, and NULL is never returned because the comparison is not true
  // for NULL.
  @Override
  public Object dueGraceContactIds(final long dueAtMillis, final int limit,
      final Continuation<? super List<String>> $completion) {
    final String _sql = "\n        SELECT stableContactId FROM wallet_identity_contacts\n        WHERE status = 'grace' AND graceUntilMillis <= ?\n        ORDER BY graceUntilMillis ASC, stableContactId ASC\n        LIMIT ?\n        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, dueAtMillis);
    _argIndex = 2;
    _statement.bindLong(_argIndex, limit);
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
            // The select has one column, stableContactId, so position 0 is the id.
            _item = _cursor.getString(0);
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

  // Returns an empty list because every column this class reads or writes is a String, long or
  // Long that the cursor and statement bind methods handle directly, so no type converters are
  // involved.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
