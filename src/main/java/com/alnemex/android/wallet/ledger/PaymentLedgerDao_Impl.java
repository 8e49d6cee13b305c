/*
 * Stores and reads a wallet payment ledger in SQLite through Room, across four tables (intents,
 * events, revisions and transaction bindings), each filtered first by walletRootId. Each write
 * opens a database transaction around its statement and runs through CoroutinesRoom with the
 * transaction flag set. Each read runs without that flag, takes a CancellationSignal, and maps
 * cursor rows column by column into entity objects. Inserts differ by conflict policy:
 * insertIntent and insertEvents use INSERT OR IGNORE, while the other inserts use INSERT OR ABORT,
 * so one conflicting row rolls back the whole call. Event changes go through a revision-guarded
 * compare-and-set, and exports page through accepted economic events with a keyset cursor on
 * (occurredAtMillis, eventId).
 */
package com.alnemex.android.wallet.ledger;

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
 * Implements PaymentLedgerDao against a single RoomDatabase. The constructor builds every insert
 * adapter, the update adapter and both shared statements once, and each call reuses them, so a new
 * instance per call would rebuild all of them. Seen from Java, each Kotlin suspend method takes a
 * Continuation and returns Object: either its finished result or the coroutine-suspended marker.
 * CoroutinesRoom.execute produces that value and later resumes the continuation with the real
 * result.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PaymentLedgerDao_Impl implements PaymentLedgerDao {
  // The one database that every statement, transaction and query in this class runs against. Each
  // adapter and shared statement is constructed with this same instance, so the beginTransaction
  // and endTransaction calls made on it cover the adapters' writes. Mixing in an adapter bound to
  // another database would put that adapter's write outside those transactions.
  private final RoomDatabase __db;

  // Insert adapter for intent rows using INSERT OR IGNORE, and only insertIntent uses it. SQLite
  // skips a row that breaks a primary-key or unique constraint of payment_ledger_intents. No
  // exception is raised, so the stored row keeps its values and the call still completes normally.
  // For example, if an intent with the same key is already stored, the second insertIntent leaves
  // it untouched and returns Unit.
  private final EntityInsertionAdapter<PaymentLedgerIntentEntity> __insertionAdapterOfPaymentLedgerIntentEntity;

  // Insert adapter for event rows using INSERT OR IGNORE, used by insertEvents. For a batch of
  // three where the second event's key already exists, SQLite skips the second row and inserts the
  // first and third. It raises no error and does not touch the stored row's status, revision or
  // timestamps, so this path never overwrites an existing event.
  private final EntityInsertionAdapter<PaymentLedgerEventEntity> __insertionAdapterOfPaymentLedgerEventEntity;

  // Binds exactly like the IGNORE intent adapter but uses INSERT OR ABORT, and only
  // insertBackupIntents uses it. On a constraint conflict the insert throws, so
  // setTransactionSuccessful is skipped and endTransaction rolls back every intent already
  // inserted in that call. The list is therefore stored in full or not at all.
  private final EntityInsertionAdapter<PaymentLedgerIntentEntity> __insertionAdapterOfPaymentLedgerIntentEntityAbort;

  // ABORT counterpart of the event adapter, used only by insertBackupEvents. For a list of three
  // where the second collides, the first row is inserted, the second throws, and the third is
  // never attempted. The enclosing transaction then rolls back the first row as well, so after the
  // exception none of the three are present.
  private final EntityInsertionAdapter<PaymentLedgerEventEntity> __insertionAdapterOfPaymentLedgerEventEntityAbort;

  // Single insert adapter for revision rows. It uses INSERT OR ABORT and serves both
  // insertRevision and insertBackupRevisions. A revision that conflicts with a stored row
  // therefore throws on either path instead of being skipped, and there is no IGNORE variant for
  // this table.
  private final EntityInsertionAdapter<PaymentLedgerRevisionEntity> __insertionAdapterOfPaymentLedgerRevisionEntity;

  // Single insert adapter for binding rows, using INSERT OR ABORT and shared by insertBinding and
  // insertBackupBindings. A duplicate binding throws on both paths. Changing an existing binding
  // goes through the update adapter below instead.
  private final EntityInsertionAdapter<PaymentLedgerTransactionBindingEntity> __insertionAdapterOfPaymentLedgerTransactionBindingEntity;

  // Update adapter for binding rows. It finds the target row by walletRootId, eventId and txId,
  // all taken from the entity passed in, and rewrites all eight columns. Because the key columns
  // in SET get the same values as the WHERE clause, it can change status, replacement links and
  // timestamps, but it cannot move a binding to a different key.
  private final EntityDeletionOrUpdateAdapter<PaymentLedgerTransactionBindingEntity> __updateAdapterOfPaymentLedgerTransactionBindingEntity;

  // Reusable compiled statement behind compareAndSetEvent. Its WHERE clause also requires the
  // current revision, so an update only lands when the caller read the latest revision. Room hands
  // this statement out through acquire and expects it back through release.
  private final SharedSQLiteStatement __preparedStmtOfCompareAndSetEvent;

  // Reusable compiled statement behind clearRoot. Its SQL deletes from payment_ledger_intents
  // only. Rows in the events, revisions and bindings tables are not named by this statement.
  private final SharedSQLiteStatement __preparedStmtOfClearRoot;

  // Creates each adapter and shared statement as an anonymous subclass that supplies its SQL
  // through createQuery. No SQL is compiled here: SharedSQLiteStatement, which these adapters
  // extend, compiles the createQuery string the first time a statement is acquired and then reuses
  // it. The constructor therefore does no database work and can run before the database is opened.
  public PaymentLedgerDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPaymentLedgerIntentEntity = new EntityInsertionAdapter<PaymentLedgerIntentEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The column list fixes the bind positions used below: position 1 is walletRootId and
        // position 9 is createdAtMillis. Adding or reordering a column needs the same change in
        // bind, in the ABORT twin's SQL and bind, and in the cursor mapping of every intent read.
        return "INSERT OR IGNORE INTO `payment_ledger_intents` (`walletRootId`,`intentSha256`,`network`,`direction`,`expectedAmountSompi`,`economicGroupId`,`eventCount`,`totalAmountSompi`,`createdAtMillis`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PaymentLedgerIntentEntity entity) {
        // Each position matches the column list in createQuery. Non-nullable fields go straight to
        // bindString or bindLong. Android's bindString rejects a null value with an exception, so
        // walletRootId, intentSha256, network, direction and economicGroupId must be set before
        // insert.
        statement.bindString(1, entity.getWalletRootId());
        statement.bindString(2, entity.getIntentSha256());
        statement.bindString(3, entity.getNetwork());
        statement.bindString(4, entity.getDirection());
        // expectedAmountSompi is the only nullable intent column. The getter returns a boxed Long,
        // so null is written with bindNull, and only a present value is unboxed into bindLong.
        // Passing a null Long to bindLong would fail with a NullPointerException while unboxing.
        if (entity.getExpectedAmountSompi() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getExpectedAmountSompi());
        }
        statement.bindString(6, entity.getEconomicGroupId());
        // eventCount and totalAmountSompi are stored exactly as the entity holds them, and nothing
        // in this class recomputes them from payment_ledger_events. Any agreement between these
        // totals and the stored events has to come from whoever builds the entity.
        statement.bindLong(7, entity.getEventCount());
        statement.bindLong(8, entity.getTotalAmountSompi());
        statement.bindLong(9, entity.getCreatedAtMillis());
      }
    };
    this.__insertionAdapterOfPaymentLedgerIntentEntityAbort = new EntityInsertionAdapter<PaymentLedgerIntentEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Same nine columns in the same order as the IGNORE intent SQL, with only the conflict
        // clause changed to ABORT. The two strings and their bind methods have to stay in step, or
        // backup and regular intent inserts would write different columns.
        return "INSERT OR ABORT INTO `payment_ledger_intents` (`walletRootId`,`intentSha256`,`network`,`direction`,`expectedAmountSompi`,`economicGroupId`,`eventCount`,`totalAmountSompi`,`createdAtMillis`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PaymentLedgerIntentEntity entity) {
        // Same binding as the IGNORE adapter, position for position, so an intent written through
        // either adapter comes back identical through intent, intentsForRoot or intentsForGroup.
        statement.bindString(1, entity.getWalletRootId());
        statement.bindString(2, entity.getIntentSha256());
        statement.bindString(3, entity.getNetwork());
        statement.bindString(4, entity.getDirection());
        if (entity.getExpectedAmountSompi() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getExpectedAmountSompi());
        }
        statement.bindString(6, entity.getEconomicGroupId());
        statement.bindLong(7, entity.getEventCount());
        statement.bindLong(8, entity.getTotalAmountSompi());
        statement.bindLong(9, entity.getCreatedAtMillis());
      }
    };
    this.__insertionAdapterOfPaymentLedgerEventEntity = new EntityInsertionAdapter<PaymentLedgerEventEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // There are thirty-three columns and thirty-three placeholders, bound in order in the
        // method below. A mismatch between the count of names and question marks makes SQLite
        // reject the statement when it is first compiled, not when this adapter is created.
        return "INSERT OR IGNORE INTO `payment_ledger_events` (`walletRootId`,`eventId`,`intentSha256`,`txId`,`outputIndex`,`paymentRequestId`,`network`,`intentClass`,`origin`,`metadataConfidence`,`evidenceKind`,`evidenceSha256`,`occurredAtMillis`,`chainAcceptedAtMillis`,`direction`,`classification`,`asset`,`amountSompi`,`paymentNetworkFeeSompi`,`expectedAmountSompi`,`economicGroupId`,`settlement`,`relationship`,`relatedEventId`,`counterpartyLabel`,`counterpartyAddress`,`sourceAddress`,`memo`,`status`,`replacedByTxId`,`revision`,`createdAtMillis`,`updatedAtMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PaymentLedgerEventEntity entity) {
        // walletRootId, eventId and intentSha256 are required. walletRootId with eventId is the
        // pair that event, compareAndSetEvent and the binding and revision queries look up.
        // intentSha256 is the column eventsForIntent filters on to collect the events of one
        // intent.
        statement.bindString(1, entity.getWalletRootId());
        statement.bindString(2, entity.getEventId());
        statement.bindString(3, entity.getIntentSha256());
        // txId may be null on insert. compareAndSetEvent can later write a transaction id, or null
        // again, into this column. Nullable strings take this null-or-bindString branch because
        // bindString does not accept null.
        if (entity.getTxId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getTxId());
        }
        // outputIndex is a boxed Integer. A present value widens into bindLong, and null becomes
        // SQL NULL. eventsForIntent sorts on this column, and SQLite orders NULL before every
        // number in ascending order.
        if (entity.getOutputIndex() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getOutputIndex());
        }
        if (entity.getPaymentRequestId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getPaymentRequestId());
        }
        statement.bindString(7, entity.getNetwork());
        statement.bindString(8, entity.getIntentClass());
        statement.bindString(9, entity.getOrigin());
        statement.bindString(10, entity.getMetadataConfidence());
        statement.bindString(11, entity.getEvidenceKind());
        statement.bindString(12, entity.getEvidenceSha256());
        // occurredAtMillis is required. It is the first sort key in eventsForRoot, eventsForGroup
        // and both export queries, and the value checked against the export period bounds.
        statement.bindLong(13, entity.getOccurredAtMillis());
        // A null chainAcceptedAtMillis is stored as SQL NULL. Both export queries test IS NOT NULL
        // on this column, so such an event stays out of exports until compareAndSetEvent writes a
        // time here.
        if (entity.getChainAcceptedAtMillis() == null) {
          statement.bindNull(14);
        } else {
          statement.bindLong(14, entity.getChainAcceptedAtMillis());
        }
        statement.bindString(15, entity.getDirection());
        statement.bindString(16, entity.getClassification());
        statement.bindString(17, entity.getAsset());
        // amountSompi is a required long. The fee and expected amount that follow are nullable
        // Longs and get the bindNull branch. An absent amount therefore cannot be stored here,
        // while an absent fee or expectation can.
        statement.bindLong(18, entity.getAmountSompi());
        if (entity.getPaymentNetworkFeeSompi() == null) {
          statement.bindNull(19);
        } else {
          statement.bindLong(19, entity.getPaymentNetworkFeeSompi());
        }
        if (entity.getExpectedAmountSompi() == null) {
          statement.bindNull(20);
        } else {
          statement.bindLong(20, entity.getExpectedAmountSompi());
        }
        // economicGroupId and settlement are required strings. eventsForGroup selects events by
        // the economicGroupId written here, together with walletRootId.
        statement.bindString(21, entity.getEconomicGroupId());
        statement.bindString(22, entity.getSettlement());
        if (entity.getRelationship() == null) {
          statement.bindNull(23);
        } else {
          statement.bindString(23, entity.getRelationship());
        }
        // relatedEventId is stored as a plain nullable string. This class never checks that it
        // names an existing event, so whether the link is valid depends on the caller.
        if (entity.getRelatedEventId() == null) {
          statement.bindNull(24);
        } else {
          statement.bindString(24, entity.getRelatedEventId());
        }
        if (entity.getCounterpartyLabel() == null) {
          statement.bindNull(25);
        } else {
          statement.bindString(25, entity.getCounterpartyLabel());
        }
        if (entity.getCounterpartyAddress() == null) {
          statement.bindNull(26);
        } else {
          statement.bindString(26, entity.getCounterpartyAddress());
        }
        if (entity.getSourceAddress() == null) {
          statement.bindNull(27);
        } else {
          statement.bindString(27, entity.getSourceAddress());
        }
        if (entity.getMemo() == null) {
          statement.bindNull(28);
        } else {
          statement.bindString(28, entity.getMemo());
        }
        // status is a required string written as given. The export queries keep only rows whose
        // status is exactly the literal 'accepted', so any other value, including a different
        // letter case, keeps the event out of exports.
        statement.bindString(29, entity.getStatus());
        if (entity.getReplacedByTxId() == null) {
          statement.bindNull(30);
        } else {
          statement.bindString(30, entity.getReplacedByTxId());
        }
        // revision is an int widened into bindLong. The value inserted becomes the starting point
        // that compareAndSetEvent must match through its expectedRevision argument. For example,
        // an event inserted with revision 0 needs expectedRevision 0 on its first update.
        statement.bindLong(31, entity.getRevision());
        statement.bindLong(32, entity.getCreatedAtMillis());
        // updatedAtMillis is compared against exportedAtMillis in the export queries. An event
        // updated after the export cut-off time is left out of that export.
        statement.bindLong(33, entity.getUpdatedAtMillis());
      }
    };
    this.__insertionAdapterOfPaymentLedgerEventEntityAbort = new EntityInsertionAdapter<PaymentLedgerEventEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // ABORT twin of the event insert. The column text must stay identical to the IGNORE
        // version, and its bind method must keep the same position for every field.
        return "INSERT OR ABORT INTO `payment_ledger_events` (`walletRootId`,`eventId`,`intentSha256`,`txId`,`outputIndex`,`paymentRequestId`,`network`,`intentClass`,`origin`,`metadataConfidence`,`evidenceKind`,`evidenceSha256`,`occurredAtMillis`,`chainAcceptedAtMillis`,`direction`,`classification`,`asset`,`amountSompi`,`paymentNetworkFeeSompi`,`expectedAmountSompi`,`economicGroupId`,`settlement`,`relationship`,`relatedEventId`,`counterpartyLabel`,`counterpartyAddress`,`sourceAddress`,`memo`,`status`,`replacedByTxId`,`revision`,`createdAtMillis`,`updatedAtMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PaymentLedgerEventEntity entity) {
        // Mirrors the IGNORE adapter's binding exactly, including each null branch, so backup and
        // regular event inserts store the same values for the same entity.
        statement.bindString(1, entity.getWalletRootId());
        statement.bindString(2, entity.getEventId());
        statement.bindString(3, entity.getIntentSha256());
        if (entity.getTxId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getTxId());
        }
        if (entity.getOutputIndex() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getOutputIndex());
        }
        if (entity.getPaymentRequestId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getPaymentRequestId());
        }
        statement.bindString(7, entity.getNetwork());
        statement.bindString(8, entity.getIntentClass());
        statement.bindString(9, entity.getOrigin());
        statement.bindString(10, entity.getMetadataConfidence());
        statement.bindString(11, entity.getEvidenceKind());
        statement.bindString(12, entity.getEvidenceSha256());
        statement.bindLong(13, entity.getOccurredAtMillis());
        if (entity.getChainAcceptedAtMillis() == null) {
          statement.bindNull(14);
        } else {
          statement.bindLong(14, entity.getChainAcceptedAtMillis());
        }
        statement.bindString(15, entity.getDirection());
        statement.bindString(16, entity.getClassification());
        statement.bindString(17, entity.getAsset());
        statement.bindLong(18, entity.getAmountSompi());
        if (entity.getPaymentNetworkFeeSompi() == null) {
          statement.bindNull(19);
        } else {
          statement.bindLong(19, entity.getPaymentNetworkFeeSompi());
        }
        if (entity.getExpectedAmountSompi() == null) {
          statement.bindNull(20);
        } else {
          statement.bindLong(20, entity.getExpectedAmountSompi());
        }
        statement.bindString(21, entity.getEconomicGroupId());
        statement.bindString(22, entity.getSettlement());
        if (entity.getRelationship() == null) {
          statement.bindNull(23);
        } else {
          statement.bindString(23, entity.getRelationship());
        }
        if (entity.getRelatedEventId() == null) {
          statement.bindNull(24);
        } else {
          statement.bindString(24, entity.getRelatedEventId());
        }
        if (entity.getCounterpartyLabel() == null) {
          statement.bindNull(25);
        } else {
          statement.bindString(25, entity.getCounterpartyLabel());
        }
        if (entity.getCounterpartyAddress() == null) {
          statement.bindNull(26);
        } else {
          statement.bindString(26, entity.getCounterpartyAddress());
        }
        if (entity.getSourceAddress() == null) {
          statement.bindNull(27);
        } else {
          statement.bindString(27, entity.getSourceAddress());
        }
        if (entity.getMemo() == null) {
          statement.bindNull(28);
        } else {
          statement.bindString(28, entity.getMemo());
        }
        statement.bindString(29, entity.getStatus());
        if (entity.getReplacedByTxId() == null) {
          statement.bindNull(30);
        } else {
          statement.bindString(30, entity.getReplacedByTxId());
        }
        statement.bindLong(31, entity.getRevision());
        statement.bindLong(32, entity.getCreatedAtMillis());
        statement.bindLong(33, entity.getUpdatedAtMillis());
      }
    };
    this.__insertionAdapterOfPaymentLedgerRevisionEntity = new EntityInsertionAdapter<PaymentLedgerRevisionEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Eleven columns go into payment_ledger_revisions. Each row holds one revision number of
        // one event together with the before and after status and transaction ids. The revision
        // reads sort on eventId and revision.
        return "INSERT OR ABORT INTO `payment_ledger_revisions` (`walletRootId`,`eventId`,`revision`,`revisionId`,`reason`,`previousStatus`,`newStatus`,`previousTxId`,`newTxId`,`replacementTxId`,`changedAtMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PaymentLedgerRevisionEntity entity) {
        // walletRootId, eventId and revision are bound first, and revisionsForEvent returns rows
        // ordered by the revision value bound here. revisionId, reason and both status strings are
        // required and go straight to bindString.
        statement.bindString(1, entity.getWalletRootId());
        statement.bindString(2, entity.getEventId());
        statement.bindLong(3, entity.getRevision());
        statement.bindString(4, entity.getRevisionId());
        statement.bindString(5, entity.getReason());
        statement.bindString(6, entity.getPreviousStatus());
        statement.bindString(7, entity.getNewStatus());
        // previousTxId, newTxId and replacementTxId may each be null. Each gets its own
        // null-or-bindString branch, so a revision can record a change where no transaction id
        // existed before or after.
        if (entity.getPreviousTxId() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getPreviousTxId());
        }
        if (entity.getNewTxId() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getNewTxId());
        }
        if (entity.getReplacementTxId() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getReplacementTxId());
        }
        statement.bindLong(11, entity.getChangedAtMillis());
      }
    };
    this.__insertionAdapterOfPaymentLedgerTransactionBindingEntity = new EntityInsertionAdapter<PaymentLedgerTransactionBindingEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Eight columns go into payment_ledger_tx_bindings. The binding update uses walletRootId,
        // eventId and txId to locate a row, so all three are required here.
        return "INSERT OR ABORT INTO `payment_ledger_tx_bindings` (`walletRootId`,`eventId`,`txId`,`status`,`replacesTxId`,`replacedByTxId`,`observedAtMillis`,`acceptedAtMillis`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PaymentLedgerTransactionBindingEntity entity) {
        statement.bindString(1, entity.getWalletRootId());
        statement.bindString(2, entity.getEventId());
        // Unlike an event's txId, a binding's txId is bound without a null branch, because it is
        // part of the key the update adapter matches on. A null here makes bindString throw before
        // anything is written.
        statement.bindString(3, entity.getTxId());
        statement.bindString(4, entity.getStatus());
        // replacesTxId and replacedByTxId are optional links to other transaction ids and are
        // stored as NULL when absent. Nothing here checks that they name existing bindings.
        if (entity.getReplacesTxId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getReplacesTxId());
        }
        if (entity.getReplacedByTxId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getReplacedByTxId());
        }
        statement.bindLong(7, entity.getObservedAtMillis());
        // acceptedAtMillis is a nullable Long. It stays NULL until set, and the update adapter can
        // fill it in later through the same null-or-bindLong branch.
        if (entity.getAcceptedAtMillis() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.getAcceptedAtMillis());
        }
      }
    };
    this.__updateAdapterOfPaymentLedgerTransactionBindingEntity = new EntityDeletionOrUpdateAdapter<PaymentLedgerTransactionBindingEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Eleven placeholders: positions 1 to 8 set the columns, and 9 to 11 select the row. Zero
        // matching rows is not an error, and handle then reports 0. OR ABORT makes a constraint
        // failure during the update throw instead of being silently resolved.
        return "UPDATE OR ABORT `payment_ledger_tx_bindings` SET `walletRootId` = ?,`eventId` = ?,`txId` = ?,`status` = ?,`replacesTxId` = ?,`replacedByTxId` = ?,`observedAtMillis` = ?,`acceptedAtMillis` = ? WHERE `walletRootId` = ? AND `eventId` = ? AND `txId` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PaymentLedgerTransactionBindingEntity entity) {
        // SET values take positions 1 to 8 in the same order and with the same null handling as
        // the insert adapter, so an updated row reads back exactly like a freshly inserted one.
        statement.bindString(1, entity.getWalletRootId());
        statement.bindString(2, entity.getEventId());
        statement.bindString(3, entity.getTxId());
        statement.bindString(4, entity.getStatus());
        if (entity.getReplacesTxId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getReplacesTxId());
        }
        if (entity.getReplacedByTxId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getReplacedByTxId());
        }
        statement.bindLong(7, entity.getObservedAtMillis());
        if (entity.getAcceptedAtMillis() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.getAcceptedAtMillis());
        }
        // WHERE values 9 to 11 repeat the same getters used for positions 1 to 3. For an entity
        // with walletRootId R, eventId E and txId T, the statement sets those columns to R, E and
        // T on the row already keyed by R, E and T, so the key never changes.
        statement.bindString(9, entity.getWalletRootId());
        statement.bindString(10, entity.getEventId());
        statement.bindString(11, entity.getTxId());
      }
    };
    this.__preparedStmtOfCompareAndSetEvent = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Placeholders 1 to 6 are the new txId, chainAcceptedAtMillis, status, replacedByTxId,
        // revision and updatedAtMillis, and 7 to 9 select the row. Suppose a row holds revision 3.
        // A call with expectedRevision 3 and newRevision 4 updates one row. A second call that
        // also read revision 3 then finds revision 4, matches nothing and updates zero rows.
        final String _query = "\n"
                + "        UPDATE payment_ledger_events\n"
                + "        SET txId = ?,\n"
                + "            chainAcceptedAtMillis = ?,\n"
                + "            status = ?,\n"
                + "            replacedByTxId = ?,\n"
                + "            revision = ?,\n"
                + "            updatedAtMillis = ?\n"
                + "        WHERE walletRootId = ?\n"
                + "          AND eventId = ?\n"
                + "          AND revision = ?\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfClearRoot = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // One placeholder for walletRootId. Every intent row with that root is removed in one
        // statement, and rows for other roots are untouched.
        final String _query = "DELETE FROM payment_ledger_intents WHERE walletRootId = ?";
        return _query;
      }
    };
  }

  // Inserts one intent and ignores a key conflict. The returned Object comes from
  // CoroutinesRoom.execute, and the caller's coroutine resumes with Unit once the write commits.
  @Override
  public Object insertIntent(final PaymentLedgerIntentEntity intent,
      final Continuation<? super Unit> $completion) {
    // The true flag tells CoroutinesRoom to run the callable on Room's transaction path, which
    // suits a callable that opens its own transaction with beginTransaction.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Runs the insert inside an explicit transaction. The order is begin, then write, then
        // mark successful, and endTransaction commits only when that mark was set. If the insert
        // throws, the mark is skipped and the finally block rolls the write back.
        __db.beginTransaction();
        try {
          __insertionAdapterOfPaymentLedgerIntentEntity.insert(intent);
          // Must come after the insert and before endTransaction. Moving it above the insert would
          // commit even if the insert failed partway, and dropping it would make endTransaction
          // roll back every successful insert.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Inserts a list of intents all or nothing through the ABORT adapter. An empty list inserts
  // nothing and commits an empty transaction. A conflict surfaces as an exception from the
  // suspending call.
  @Override
  public Object insertBackupIntents(final List<PaymentLedgerIntentEntity> intents,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The adapter's list overload runs one compiled statement per element in list order, all
          // inside the transaction opened above. One failure therefore discards the whole list.
          __insertionAdapterOfPaymentLedgerIntentEntityAbort.insert(intents);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Inserts events with IGNORE, so duplicates are skipped silently and the other rows of the batch
  // are still written and committed together.
  @Override
  public Object insertEvents(final List<PaymentLedgerEventEntity> events,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Elements are inserted in list order. When two elements in the same list share a key,
          // the first one is stored and the later one is ignored.
          __insertionAdapterOfPaymentLedgerEventEntity.insert(events);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Inserts events all or nothing through the ABORT adapter. A key conflict raises an exception,
  // and the transaction is rolled back so no event from this list stays stored.
  @Override
  public Object insertBackupEvents(final List<PaymentLedgerEventEntity> events,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfPaymentLedgerEventEntityAbort.insert(events);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Inserts one revision row and raises on a key conflict, because the revision adapter uses
  // INSERT OR ABORT. Any pairing with an event update is up to the caller, since this transaction
  // covers only the revision insert.
  @Override
  public Object insertRevision(final PaymentLedgerRevisionEntity revision,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The single-entity insert overload writes one row. A constraint failure throws out of
          // call(), the transaction rolls back, and the exception reaches the awaiting coroutine.
          __insertionAdapterOfPaymentLedgerRevisionEntity.insert(revision);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Inserts a list of revisions through the same ABORT adapter as insertRevision, all or nothing.
  // Rows with the same eventId and revision as a stored row throw when the table's key covers
  // those columns.
  @Override
  public Object insertBackupRevisions(final List<PaymentLedgerRevisionEntity> revisions,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The list is written in order inside one transaction. An exception at element k leaves
          // elements 0 to k-1 uncommitted, because endTransaction then rolls back.
          __insertionAdapterOfPaymentLedgerRevisionEntity.insert(revisions);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Inserts one binding with INSERT OR ABORT. A binding that already exists makes the call throw
  // rather than update, and updateBinding is the path for changing one.
  @Override
  public Object insertBinding(final PaymentLedgerTransactionBindingEntity binding,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The single-row insert, committed only through the setTransactionSuccessful that
          // follows.
          __insertionAdapterOfPaymentLedgerTransactionBindingEntity.insert(binding);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Inserts a list of bindings all or nothing through the same ABORT adapter used by
  // insertBinding.
  @Override
  public Object insertBackupBindings(final List<PaymentLedgerTransactionBindingEntity> bindings,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Each binding is inserted in list order, and any conflict rolls back every binding from
          // this call.
          __insertionAdapterOfPaymentLedgerTransactionBindingEntity.insert(bindings);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Rewrites one binding found by its walletRootId, eventId and txId. It resumes with the number
  // of rows changed: 1 when the binding exists and 0 when no such row exists, which the caller can
  // use to detect a missing binding.
  @Override
  public Object updateBinding(final PaymentLedgerTransactionBindingEntity binding,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        __db.beginTransaction();
        try {
          // handle binds the entity, runs the UPDATE and returns SQLite's changed-row count. The
          // count is read before setTransactionSuccessful, so a zero result is still committed as
          // a successful no-op.
          final int _total = __updateAdapterOfPaymentLedgerTransactionBindingEntity.handle(binding);
          __db.setTransactionSuccessful();
          return _total;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Updates one event only if its stored revision equals expectedRevision, and resumes with the
  // number of rows changed. A result of 1 means the write landed. A result of 0 means the event is
  // missing or another writer already moved its revision. newRevision is stored as passed, and
  // nothing here derives it from expectedRevision.
  @Override
  public Object compareAndSetEvent(final String walletRootId, final String eventId,
      final int expectedRevision, final String txId, final Long chainAcceptedAtMillis,
      final String status, final String replacedByTxId, final int newRevision,
      final long updatedAtMillis, final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        // Takes the shared compiled statement for this call. When another call holds it, acquire
        // returns a fresh statement instead, so concurrent callers do not overwrite each other's
        // bindings.
        final SupportSQLiteStatement _stmt = __preparedStmtOfCompareAndSetEvent.acquire();
        int _argIndex = 1;
        // txId may be null here, and null is bound as SQL NULL, so a compare-and-set can clear an
        // event's transaction id as well as set one.
        if (txId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, txId);
        }
        _argIndex = 2;
        // chainAcceptedAtMillis is a boxed Long. Null unbinds the acceptance time, which hides the
        // event from export queries until a later update sets it again.
        if (chainAcceptedAtMillis == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, chainAcceptedAtMillis);
        }
        _argIndex = 3;
        _stmt.bindString(_argIndex, status);
        _argIndex = 4;
        if (replacedByTxId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, replacedByTxId);
        }
        _argIndex = 5;
        // Positions 5 and 6 take newRevision and updatedAtMillis. For the guard to hold across
        // updates, the next call has to pass this newRevision as its expectedRevision.
        _stmt.bindLong(_argIndex, newRevision);
        _argIndex = 6;
        _stmt.bindLong(_argIndex, updatedAtMillis);
        _argIndex = 7;
        // Positions 7 to 9 form the WHERE clause: root, event id and the expected revision. Every
        // one of the nine placeholders is bound on each call, so values left from an earlier use
        // of the shared statement are replaced.
        _stmt.bindString(_argIndex, walletRootId);
        _argIndex = 8;
        _stmt.bindString(_argIndex, eventId);
        _argIndex = 9;
        _stmt.bindLong(_argIndex, expectedRevision);
        // Two nested try blocks keep two cleanups separate. The inner one ends the transaction,
        // committing or rolling back. The outer one hands the statement back to the pool even when
        // beginTransaction or the update throws.
        try {
          __db.beginTransaction();
          try {
            // executeUpdateDelete returns how many rows the UPDATE changed. Because the WHERE
            // clause includes the primary lookup plus the revision, the result here is 0 or 1 when
            // walletRootId and eventId identify a single event.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Returning the statement lets the next compareAndSetEvent call reuse the compiled SQL
          // instead of compiling it again. Skipping this would not break later calls, but each one
          // would then compile its own statement.
          __preparedStmtOfCompareAndSetEvent.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes every intent row for one walletRootId and resumes with the number of rows deleted. A
  // root with no intents yields 0.
  @Override
  public Object clearRoot(final String walletRootId, final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        // Acquire, bind, then a nested try follows the same pattern as compareAndSetEvent: the
        // transaction is always ended, and the statement is always released.
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearRoot.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, walletRootId);
        try {
          __db.beginTransaction();
          try {
            // The count returned by executeUpdateDelete for a DELETE is the number of rows
            // removed. For example, a root holding five intents gives 5.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfClearRoot.release(_stmt);
        }
      }
    }, $completion);
  }

  // Looks up one intent by walletRootId and intentSha256. It resumes with null when no row
  // matches, so callers must handle a missing intent.
  @Override
  public Object intent(final String walletRootId, final String intentSha256,
      final Continuation<? super PaymentLedgerIntentEntity> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM payment_ledger_intents\n"
            + "        WHERE walletRootId = ? AND intentSha256 = ?\n"
            + "        LIMIT 1\n"
            + "        ";
    // Takes a pooled query object with two argument slots, matching the two question marks in the
    // SQL. The object is handed back to the pool with release in the finally block below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindString(_argIndex, intentSha256);
    // The signal is handed to CoroutinesRoom so Room can cancel the read when the awaiting
    // coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // False means the read does not open a transaction. It runs on Room's query path, so a write
    // committed just before it on another coroutine is visible once that commit finishes.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<PaymentLedgerIntentEntity>() {
      @Override
      @Nullable
      public PaymentLedgerIntentEntity call() throws Exception {
        // Runs the bound query and returns a cursor. The false argument means the cursor is not
        // copied into a window up front, and the null means no cancellation signal is attached at
        // this level.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once per query, not assumed from SELECT *
          // order. If the table lacks a column, getColumnIndexOrThrow throws instead of silently
          // reading another column.
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfIntentSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "intentSha256");
          final int _cursorIndexOfNetwork = CursorUtil.getColumnIndexOrThrow(_cursor, "network");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfExpectedAmountSompi = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedAmountSompi");
          final int _cursorIndexOfEconomicGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "economicGroupId");
          final int _cursorIndexOfEventCount = CursorUtil.getColumnIndexOrThrow(_cursor, "eventCount");
          final int _cursorIndexOfTotalAmountSompi = CursorUtil.getColumnIndexOrThrow(_cursor, "totalAmountSompi");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final PaymentLedgerIntentEntity _result;
          // Because of LIMIT 1, at most one row comes back. moveToFirst returns false on an empty
          // cursor, and that case yields null rather than an exception.
          if (_cursor.moveToFirst()) {
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpIntentSha256;
            _tmpIntentSha256 = _cursor.getString(_cursorIndexOfIntentSha256);
            final String _tmpNetwork;
            _tmpNetwork = _cursor.getString(_cursorIndexOfNetwork);
            final String _tmpDirection;
            _tmpDirection = _cursor.getString(_cursorIndexOfDirection);
            final Long _tmpExpectedAmountSompi;
            // A cursor returns 0 from getLong on a NULL cell, so the explicit isNull check is what
            // keeps a missing expected amount as null rather than turning it into 0.
            if (_cursor.isNull(_cursorIndexOfExpectedAmountSompi)) {
              _tmpExpectedAmountSompi = null;
            } else {
              _tmpExpectedAmountSompi = _cursor.getLong(_cursorIndexOfExpectedAmountSompi);
            }
            final String _tmpEconomicGroupId;
            _tmpEconomicGroupId = _cursor.getString(_cursorIndexOfEconomicGroupId);
            final int _tmpEventCount;
            _tmpEventCount = _cursor.getInt(_cursorIndexOfEventCount);
            final long _tmpTotalAmountSompi;
            _tmpTotalAmountSompi = _cursor.getLong(_cursorIndexOfTotalAmountSompi);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            // The constructor arguments follow the entity's parameter order, which matches the
            // column order used for inserts. Reordering the entity's fields means reordering this
            // call too.
            _result = new PaymentLedgerIntentEntity(_tmpWalletRootId,_tmpIntentSha256,_tmpNetwork,_tmpDirection,_tmpExpectedAmountSompi,_tmpEconomicGroupId,_tmpEventCount,_tmpTotalAmountSompi,_tmpCreatedAtMillis);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed and the pooled query released in finally, so a mapping exception
          // cannot leak either one.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns all intents for a root, oldest createdAtMillis first, with intentSha256 breaking ties
  // so the order is the same on every call. A root with no intents gives an empty list, never
  // null.
  @Override
  public Object intentsForRoot(final String walletRootId,
      final Continuation<? super List<PaymentLedgerIntentEntity>> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM payment_ledger_intents\n"
            + "        WHERE walletRootId = ?\n"
            + "        ORDER BY createdAtMillis ASC, intentSha256 ASC\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PaymentLedgerIntentEntity>>() {
      @Override
      @NonNull
      public List<PaymentLedgerIntentEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfIntentSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "intentSha256");
          final int _cursorIndexOfNetwork = CursorUtil.getColumnIndexOrThrow(_cursor, "network");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfExpectedAmountSompi = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedAmountSompi");
          final int _cursorIndexOfEconomicGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "economicGroupId");
          final int _cursorIndexOfEventCount = CursorUtil.getColumnIndexOrThrow(_cursor, "eventCount");
          final int _cursorIndexOfTotalAmountSompi = CursorUtil.getColumnIndexOrThrow(_cursor, "totalAmountSompi");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          // The list is sized from the cursor's row count, then filled row by row. Each iteration
          // reads a fresh set of locals, so no value carries over from the previous row.
          final List<PaymentLedgerIntentEntity> _result = new ArrayList<PaymentLedgerIntentEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PaymentLedgerIntentEntity _item;
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpIntentSha256;
            _tmpIntentSha256 = _cursor.getString(_cursorIndexOfIntentSha256);
            final String _tmpNetwork;
            _tmpNetwork = _cursor.getString(_cursorIndexOfNetwork);
            final String _tmpDirection;
            _tmpDirection = _cursor.getString(_cursorIndexOfDirection);
            final Long _tmpExpectedAmountSompi;
            if (_cursor.isNull(_cursorIndexOfExpectedAmountSompi)) {
              _tmpExpectedAmountSompi = null;
            } else {
              _tmpExpectedAmountSompi = _cursor.getLong(_cursorIndexOfExpectedAmountSompi);
            }
            final String _tmpEconomicGroupId;
            _tmpEconomicGroupId = _cursor.getString(_cursorIndexOfEconomicGroupId);
            final int _tmpEventCount;
            _tmpEventCount = _cursor.getInt(_cursorIndexOfEventCount);
            final long _tmpTotalAmountSompi;
            _tmpTotalAmountSompi = _cursor.getLong(_cursorIndexOfTotalAmountSompi);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            _item = new PaymentLedgerIntentEntity(_tmpWalletRootId,_tmpIntentSha256,_tmpNetwork,_tmpDirection,_tmpExpectedAmountSompi,_tmpEconomicGroupId,_tmpEventCount,_tmpTotalAmountSompi,_tmpCreatedAtMillis);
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

  // Returns a root's intents that share one economicGroupId, in the same createdAtMillis then
  // intentSha256 order as intentsForRoot. With no match the list is empty.
  @Override
  public Object intentsForGroup(final String walletRootId, final String economicGroupId,
      final Continuation<? super List<PaymentLedgerIntentEntity>> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM payment_ledger_intents\n"
            + "        WHERE walletRootId = ? AND economicGroupId = ?\n"
            + "        ORDER BY createdAtMillis ASC, intentSha256 ASC\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindString(_argIndex, economicGroupId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PaymentLedgerIntentEntity>>() {
      @Override
      @NonNull
      public List<PaymentLedgerIntentEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfIntentSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "intentSha256");
          final int _cursorIndexOfNetwork = CursorUtil.getColumnIndexOrThrow(_cursor, "network");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfExpectedAmountSompi = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedAmountSompi");
          final int _cursorIndexOfEconomicGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "economicGroupId");
          final int _cursorIndexOfEventCount = CursorUtil.getColumnIndexOrThrow(_cursor, "eventCount");
          final int _cursorIndexOfTotalAmountSompi = CursorUtil.getColumnIndexOrThrow(_cursor, "totalAmountSompi");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final List<PaymentLedgerIntentEntity> _result = new ArrayList<PaymentLedgerIntentEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PaymentLedgerIntentEntity _item;
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpIntentSha256;
            _tmpIntentSha256 = _cursor.getString(_cursorIndexOfIntentSha256);
            final String _tmpNetwork;
            _tmpNetwork = _cursor.getString(_cursorIndexOfNetwork);
            final String _tmpDirection;
            _tmpDirection = _cursor.getString(_cursorIndexOfDirection);
            final Long _tmpExpectedAmountSompi;
            if (_cursor.isNull(_cursorIndexOfExpectedAmountSompi)) {
              _tmpExpectedAmountSompi = null;
            } else {
              _tmpExpectedAmountSompi = _cursor.getLong(_cursorIndexOfExpectedAmountSompi);
            }
            final String _tmpEconomicGroupId;
            _tmpEconomicGroupId = _cursor.getString(_cursorIndexOfEconomicGroupId);
            final int _tmpEventCount;
            _tmpEventCount = _cursor.getInt(_cursorIndexOfEventCount);
            final long _tmpTotalAmountSompi;
            _tmpTotalAmountSompi = _cursor.getLong(_cursorIndexOfTotalAmountSompi);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            _item = new PaymentLedgerIntentEntity(_tmpWalletRootId,_tmpIntentSha256,_tmpNetwork,_tmpDirection,_tmpExpectedAmountSompi,_tmpEconomicGroupId,_tmpEventCount,_tmpTotalAmountSompi,_tmpCreatedAtMillis);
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

  // Fetches one event by walletRootId and eventId. It resumes with null when absent, for example
  // to read the current revision before a compareAndSetEvent call.
  @Override
  public Object event(final String walletRootId, final String eventId,
      final Continuation<? super PaymentLedgerEventEntity> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM payment_ledger_events\n"
            + "        WHERE walletRootId = ? AND eventId = ?\n"
            + "        LIMIT 1\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindString(_argIndex, eventId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<PaymentLedgerEventEntity>() {
      @Override
      @Nullable
      public PaymentLedgerEventEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
          final int _cursorIndexOfIntentSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "intentSha256");
          final int _cursorIndexOfTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "txId");
          final int _cursorIndexOfOutputIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "outputIndex");
          final int _cursorIndexOfPaymentRequestId = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentRequestId");
          final int _cursorIndexOfNetwork = CursorUtil.getColumnIndexOrThrow(_cursor, "network");
          final int _cursorIndexOfIntentClass = CursorUtil.getColumnIndexOrThrow(_cursor, "intentClass");
          final int _cursorIndexOfOrigin = CursorUtil.getColumnIndexOrThrow(_cursor, "origin");
          final int _cursorIndexOfMetadataConfidence = CursorUtil.getColumnIndexOrThrow(_cursor, "metadataConfidence");
          final int _cursorIndexOfEvidenceKind = CursorUtil.getColumnIndexOrThrow(_cursor, "evidenceKind");
          final int _cursorIndexOfEvidenceSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "evidenceSha256");
          final int _cursorIndexOfOccurredAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "occurredAtMillis");
          final int _cursorIndexOfChainAcceptedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "chainAcceptedAtMillis");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfClassification = CursorUtil.getColumnIndexOrThrow(_cursor, "classification");
          final int _cursorIndexOfAsset = CursorUtil.getColumnIndexOrThrow(_cursor, "asset");
          final int _cursorIndexOfAmountSompi = CursorUtil.getColumnIndexOrThrow(_cursor, "amountSompi");
          final int _cursorIndexOfPaymentNetworkFeeSompi = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentNetworkFeeSompi");
          final int _cursorIndexOfExpectedAmountSompi = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedAmountSompi");
          final int _cursorIndexOfEconomicGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "economicGroupId");
          final int _cursorIndexOfSettlement = CursorUtil.getColumnIndexOrThrow(_cursor, "settlement");
          final int _cursorIndexOfRelationship = CursorUtil.getColumnIndexOrThrow(_cursor, "relationship");
          final int _cursorIndexOfRelatedEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "relatedEventId");
          final int _cursorIndexOfCounterpartyLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "counterpartyLabel");
          final int _cursorIndexOfCounterpartyAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "counterpartyAddress");
          final int _cursorIndexOfSourceAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceAddress");
          final int _cursorIndexOfMemo = CursorUtil.getColumnIndexOrThrow(_cursor, "memo");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfReplacedByTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "replacedByTxId");
          final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final PaymentLedgerEventEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpEventId;
            _tmpEventId = _cursor.getString(_cursorIndexOfEventId);
            final String _tmpIntentSha256;
            _tmpIntentSha256 = _cursor.getString(_cursorIndexOfIntentSha256);
            final String _tmpTxId;
            // Every nullable column gets an isNull check before it is read. For the Long and
            // Integer columns this matters because getLong and getInt would otherwise turn NULL
            // into 0.
            if (_cursor.isNull(_cursorIndexOfTxId)) {
              _tmpTxId = null;
            } else {
              _tmpTxId = _cursor.getString(_cursorIndexOfTxId);
            }
            final Integer _tmpOutputIndex;
            // outputIndex is read with getInt into a boxed Integer. A stored 0 and a stored NULL
            // therefore stay distinct: 0 for output zero, null for no output.
            if (_cursor.isNull(_cursorIndexOfOutputIndex)) {
              _tmpOutputIndex = null;
            } else {
              _tmpOutputIndex = _cursor.getInt(_cursorIndexOfOutputIndex);
            }
            final String _tmpPaymentRequestId;
            if (_cursor.isNull(_cursorIndexOfPaymentRequestId)) {
              _tmpPaymentRequestId = null;
            } else {
              _tmpPaymentRequestId = _cursor.getString(_cursorIndexOfPaymentRequestId);
            }
            final String _tmpNetwork;
            _tmpNetwork = _cursor.getString(_cursorIndexOfNetwork);
            final String _tmpIntentClass;
            _tmpIntentClass = _cursor.getString(_cursorIndexOfIntentClass);
            final String _tmpOrigin;
            _tmpOrigin = _cursor.getString(_cursorIndexOfOrigin);
            final String _tmpMetadataConfidence;
            _tmpMetadataConfidence = _cursor.getString(_cursorIndexOfMetadataConfidence);
            final String _tmpEvidenceKind;
            _tmpEvidenceKind = _cursor.getString(_cursorIndexOfEvidenceKind);
            final String _tmpEvidenceSha256;
            _tmpEvidenceSha256 = _cursor.getString(_cursorIndexOfEvidenceSha256);
            final long _tmpOccurredAtMillis;
            _tmpOccurredAtMillis = _cursor.getLong(_cursorIndexOfOccurredAtMillis);
            final Long _tmpChainAcceptedAtMillis;
            if (_cursor.isNull(_cursorIndexOfChainAcceptedAtMillis)) {
              _tmpChainAcceptedAtMillis = null;
            } else {
              _tmpChainAcceptedAtMillis = _cursor.getLong(_cursorIndexOfChainAcceptedAtMillis);
            }
            final String _tmpDirection;
            _tmpDirection = _cursor.getString(_cursorIndexOfDirection);
            final String _tmpClassification;
            _tmpClassification = _cursor.getString(_cursorIndexOfClassification);
            final String _tmpAsset;
            _tmpAsset = _cursor.getString(_cursorIndexOfAsset);
            final long _tmpAmountSompi;
            _tmpAmountSompi = _cursor.getLong(_cursorIndexOfAmountSompi);
            final Long _tmpPaymentNetworkFeeSompi;
            if (_cursor.isNull(_cursorIndexOfPaymentNetworkFeeSompi)) {
              _tmpPaymentNetworkFeeSompi = null;
            } else {
              _tmpPaymentNetworkFeeSompi = _cursor.getLong(_cursorIndexOfPaymentNetworkFeeSompi);
            }
            final Long _tmpExpectedAmountSompi;
            if (_cursor.isNull(_cursorIndexOfExpectedAmountSompi)) {
              _tmpExpectedAmountSompi = null;
            } else {
              _tmpExpectedAmountSompi = _cursor.getLong(_cursorIndexOfExpectedAmountSompi);
            }
            final String _tmpEconomicGroupId;
            _tmpEconomicGroupId = _cursor.getString(_cursorIndexOfEconomicGroupId);
            final String _tmpSettlement;
            _tmpSettlement = _cursor.getString(_cursorIndexOfSettlement);
            final String _tmpRelationship;
            if (_cursor.isNull(_cursorIndexOfRelationship)) {
              _tmpRelationship = null;
            } else {
              _tmpRelationship = _cursor.getString(_cursorIndexOfRelationship);
            }
            final String _tmpRelatedEventId;
            if (_cursor.isNull(_cursorIndexOfRelatedEventId)) {
              _tmpRelatedEventId = null;
            } else {
              _tmpRelatedEventId = _cursor.getString(_cursorIndexOfRelatedEventId);
            }
            final String _tmpCounterpartyLabel;
            if (_cursor.isNull(_cursorIndexOfCounterpartyLabel)) {
              _tmpCounterpartyLabel = null;
            } else {
              _tmpCounterpartyLabel = _cursor.getString(_cursorIndexOfCounterpartyLabel);
            }
            final String _tmpCounterpartyAddress;
            if (_cursor.isNull(_cursorIndexOfCounterpartyAddress)) {
              _tmpCounterpartyAddress = null;
            } else {
              _tmpCounterpartyAddress = _cursor.getString(_cursorIndexOfCounterpartyAddress);
            }
            final String _tmpSourceAddress;
            if (_cursor.isNull(_cursorIndexOfSourceAddress)) {
              _tmpSourceAddress = null;
            } else {
              _tmpSourceAddress = _cursor.getString(_cursorIndexOfSourceAddress);
            }
            final String _tmpMemo;
            if (_cursor.isNull(_cursorIndexOfMemo)) {
              _tmpMemo = null;
            } else {
              _tmpMemo = _cursor.getString(_cursorIndexOfMemo);
            }
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpReplacedByTxId;
            if (_cursor.isNull(_cursorIndexOfReplacedByTxId)) {
              _tmpReplacedByTxId = null;
            } else {
              _tmpReplacedByTxId = _cursor.getString(_cursorIndexOfReplacedByTxId);
            }
            final int _tmpRevision;
            // revision is a primitive int with no null check. The insert adapters always bind a
            // value for it, and this number is what a caller passes back as expectedRevision.
            _tmpRevision = _cursor.getInt(_cursorIndexOfRevision);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            // All thirty-three values are passed positionally in the same order as the insert
            // column list. A field added to the entity has to be added here, in both insert
            // adapters and in every event read below.
            _result = new PaymentLedgerEventEntity(_tmpWalletRootId,_tmpEventId,_tmpIntentSha256,_tmpTxId,_tmpOutputIndex,_tmpPaymentRequestId,_tmpNetwork,_tmpIntentClass,_tmpOrigin,_tmpMetadataConfidence,_tmpEvidenceKind,_tmpEvidenceSha256,_tmpOccurredAtMillis,_tmpChainAcceptedAtMillis,_tmpDirection,_tmpClassification,_tmpAsset,_tmpAmountSompi,_tmpPaymentNetworkFeeSompi,_tmpExpectedAmountSompi,_tmpEconomicGroupId,_tmpSettlement,_tmpRelationship,_tmpRelatedEventId,_tmpCounterpartyLabel,_tmpCounterpartyAddress,_tmpSourceAddress,_tmpMemo,_tmpStatus,_tmpReplacedByTxId,_tmpRevision,_tmpCreatedAtMillis,_tmpUpdatedAtMillis);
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

  // Lists the events belonging to one intent. They are ordered by outputIndex and then by eventId,
  // so events with no outputIndex come first. For outputIndex values NULL, 1 and 0 the order is
  // NULL, 0, 1.
  @Override
  public Object eventsForIntent(final String walletRootId, final String intentSha256,
      final Continuation<? super List<PaymentLedgerEventEntity>> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM payment_ledger_events\n"
            + "        WHERE walletRootId = ? AND intentSha256 = ?\n"
            + "        ORDER BY outputIndex ASC, eventId ASC\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindString(_argIndex, intentSha256);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PaymentLedgerEventEntity>>() {
      @Override
      @NonNull
      public List<PaymentLedgerEventEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
          final int _cursorIndexOfIntentSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "intentSha256");
          final int _cursorIndexOfTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "txId");
          final int _cursorIndexOfOutputIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "outputIndex");
          final int _cursorIndexOfPaymentRequestId = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentRequestId");
          final int _cursorIndexOfNetwork = CursorUtil.getColumnIndexOrThrow(_cursor, "network");
          final int _cursorIndexOfIntentClass = CursorUtil.getColumnIndexOrThrow(_cursor, "intentClass");
          final int _cursorIndexOfOrigin = CursorUtil.getColumnIndexOrThrow(_cursor, "origin");
          final int _cursorIndexOfMetadataConfidence = CursorUtil.getColumnIndexOrThrow(_cursor, "metadataConfidence");
          final int _cursorIndexOfEvidenceKind = CursorUtil.getColumnIndexOrThrow(_cursor, "evidenceKind");
          final int _cursorIndexOfEvidenceSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "evidenceSha256");
          final int _cursorIndexOfOccurredAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "occurredAtMillis");
          final int _cursorIndexOfChainAcceptedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "chainAcceptedAtMillis");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfClassification = CursorUtil.getColumnIndexOrThrow(_cursor, "classification");
          final int _cursorIndexOfAsset = CursorUtil.getColumnIndexOrThrow(_cursor, "asset");
          final int _cursorIndexOfAmountSompi = CursorUtil.getColumnIndexOrThrow(_cursor, "amountSompi");
          final int _cursorIndexOfPaymentNetworkFeeSompi = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentNetworkFeeSompi");
          final int _cursorIndexOfExpectedAmountSompi = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedAmountSompi");
          final int _cursorIndexOfEconomicGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "economicGroupId");
          final int _cursorIndexOfSettlement = CursorUtil.getColumnIndexOrThrow(_cursor, "settlement");
          final int _cursorIndexOfRelationship = CursorUtil.getColumnIndexOrThrow(_cursor, "relationship");
          final int _cursorIndexOfRelatedEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "relatedEventId");
          final int _cursorIndexOfCounterpartyLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "counterpartyLabel");
          final int _cursorIndexOfCounterpartyAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "counterpartyAddress");
          final int _cursorIndexOfSourceAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceAddress");
          final int _cursorIndexOfMemo = CursorUtil.getColumnIndexOrThrow(_cursor, "memo");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfReplacedByTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "replacedByTxId");
          final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          // The list is sized from the cursor count before filling. An intent with no events gives
          // an empty list.
          final List<PaymentLedgerEventEntity> _result = new ArrayList<PaymentLedgerEventEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PaymentLedgerEventEntity _item;
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpEventId;
            _tmpEventId = _cursor.getString(_cursorIndexOfEventId);
            final String _tmpIntentSha256;
            _tmpIntentSha256 = _cursor.getString(_cursorIndexOfIntentSha256);
            final String _tmpTxId;
            if (_cursor.isNull(_cursorIndexOfTxId)) {
              _tmpTxId = null;
            } else {
              _tmpTxId = _cursor.getString(_cursorIndexOfTxId);
            }
            final Integer _tmpOutputIndex;
            if (_cursor.isNull(_cursorIndexOfOutputIndex)) {
              _tmpOutputIndex = null;
            } else {
              _tmpOutputIndex = _cursor.getInt(_cursorIndexOfOutputIndex);
            }
            final String _tmpPaymentRequestId;
            if (_cursor.isNull(_cursorIndexOfPaymentRequestId)) {
              _tmpPaymentRequestId = null;
            } else {
              _tmpPaymentRequestId = _cursor.getString(_cursorIndexOfPaymentRequestId);
            }
            final String _tmpNetwork;
            _tmpNetwork = _cursor.getString(_cursorIndexOfNetwork);
            final String _tmpIntentClass;
            _tmpIntentClass = _cursor.getString(_cursorIndexOfIntentClass);
            final String _tmpOrigin;
            _tmpOrigin = _cursor.getString(_cursorIndexOfOrigin);
            final String _tmpMetadataConfidence;
            _tmpMetadataConfidence = _cursor.getString(_cursorIndexOfMetadataConfidence);
            final String _tmpEvidenceKind;
            _tmpEvidenceKind = _cursor.getString(_cursorIndexOfEvidenceKind);
            final String _tmpEvidenceSha256;
            _tmpEvidenceSha256 = _cursor.getString(_cursorIndexOfEvidenceSha256);
            final long _tmpOccurredAtMillis;
            _tmpOccurredAtMillis = _cursor.getLong(_cursorIndexOfOccurredAtMillis);
            final Long _tmpChainAcceptedAtMillis;
            if (_cursor.isNull(_cursorIndexOfChainAcceptedAtMillis)) {
              _tmpChainAcceptedAtMillis = null;
            } else {
              _tmpChainAcceptedAtMillis = _cursor.getLong(_cursorIndexOfChainAcceptedAtMillis);
            }
            final String _tmpDirection;
            _tmpDirection = _cursor.getString(_cursorIndexOfDirection);
            final String _tmpClassification;
            _tmpClassification = _cursor.getString(_cursorIndexOfClassification);
            final String _tmpAsset;
            _tmpAsset = _cursor.getString(_cursorIndexOfAsset);
            final long _tmpAmountSompi;
            _tmpAmountSompi = _cursor.getLong(_cursorIndexOfAmountSompi);
            final Long _tmpPaymentNetworkFeeSompi;
            if (_cursor.isNull(_cursorIndexOfPaymentNetworkFeeSompi)) {
              _tmpPaymentNetworkFeeSompi = null;
            } else {
              _tmpPaymentNetworkFeeSompi = _cursor.getLong(_cursorIndexOfPaymentNetworkFeeSompi);
            }
            final Long _tmpExpectedAmountSompi;
            if (_cursor.isNull(_cursorIndexOfExpectedAmountSompi)) {
              _tmpExpectedAmountSompi = null;
            } else {
              _tmpExpectedAmountSompi = _cursor.getLong(_cursorIndexOfExpectedAmountSompi);
            }
            final String _tmpEconomicGroupId;
            _tmpEconomicGroupId = _cursor.getString(_cursorIndexOfEconomicGroupId);
            final String _tmpSettlement;
            _tmpSettlement = _cursor.getString(_cursorIndexOfSettlement);
            final String _tmpRelationship;
            if (_cursor.isNull(_cursorIndexOfRelationship)) {
              _tmpRelationship = null;
            } else {
              _tmpRelationship = _cursor.getString(_cursorIndexOfRelationship);
            }
            final String _tmpRelatedEventId;
            if (_cursor.isNull(_cursorIndexOfRelatedEventId)) {
              _tmpRelatedEventId = null;
            } else {
              _tmpRelatedEventId = _cursor.getString(_cursorIndexOfRelatedEventId);
            }
            final String _tmpCounterpartyLabel;
            if (_cursor.isNull(_cursorIndexOfCounterpartyLabel)) {
              _tmpCounterpartyLabel = null;
            } else {
              _tmpCounterpartyLabel = _cursor.getString(_cursorIndexOfCounterpartyLabel);
            }
            final String _tmpCounterpartyAddress;
            if (_cursor.isNull(_cursorIndexOfCounterpartyAddress)) {
              _tmpCounterpartyAddress = null;
            } else {
              _tmpCounterpartyAddress = _cursor.getString(_cursorIndexOfCounterpartyAddress);
            }
            final String _tmpSourceAddress;
            if (_cursor.isNull(_cursorIndexOfSourceAddress)) {
              _tmpSourceAddress = null;
            } else {
              _tmpSourceAddress = _cursor.getString(_cursorIndexOfSourceAddress);
            }
            final String _tmpMemo;
            if (_cursor.isNull(_cursorIndexOfMemo)) {
              _tmpMemo = null;
            } else {
              _tmpMemo = _cursor.getString(_cursorIndexOfMemo);
            }
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpReplacedByTxId;
            if (_cursor.isNull(_cursorIndexOfReplacedByTxId)) {
              _tmpReplacedByTxId = null;
            } else {
              _tmpReplacedByTxId = _cursor.getString(_cursorIndexOfReplacedByTxId);
            }
            final int _tmpRevision;
            _tmpRevision = _cursor.getInt(_cursorIndexOfRevision);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            _item = new PaymentLedgerEventEntity(_tmpWalletRootId,_tmpEventId,_tmpIntentSha256,_tmpTxId,_tmpOutputIndex,_tmpPaymentRequestId,_tmpNetwork,_tmpIntentClass,_tmpOrigin,_tmpMetadataConfidence,_tmpEvidenceKind,_tmpEvidenceSha256,_tmpOccurredAtMillis,_tmpChainAcceptedAtMillis,_tmpDirection,_tmpClassification,_tmpAsset,_tmpAmountSompi,_tmpPaymentNetworkFeeSompi,_tmpExpectedAmountSompi,_tmpEconomicGroupId,_tmpSettlement,_tmpRelationship,_tmpRelatedEventId,_tmpCounterpartyLabel,_tmpCounterpartyAddress,_tmpSourceAddress,_tmpMemo,_tmpStatus,_tmpReplacedByTxId,_tmpRevision,_tmpCreatedAtMillis,_tmpUpdatedAtMillis);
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

  // Lists every event of a root by occurredAtMillis and then eventId. This is the same order the
  // export queries page through, but with no status, class or period filter.
  @Override
  public Object eventsForRoot(final String walletRootId,
      final Continuation<? super List<PaymentLedgerEventEntity>> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM payment_ledger_events\n"
            + "        WHERE walletRootId = ?\n"
            + "        ORDER BY occurredAtMillis ASC, eventId ASC\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PaymentLedgerEventEntity>>() {
      @Override
      @NonNull
      public List<PaymentLedgerEventEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
          final int _cursorIndexOfIntentSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "intentSha256");
          final int _cursorIndexOfTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "txId");
          final int _cursorIndexOfOutputIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "outputIndex");
          final int _cursorIndexOfPaymentRequestId = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentRequestId");
          final int _cursorIndexOfNetwork = CursorUtil.getColumnIndexOrThrow(_cursor, "network");
          final int _cursorIndexOfIntentClass = CursorUtil.getColumnIndexOrThrow(_cursor, "intentClass");
          final int _cursorIndexOfOrigin = CursorUtil.getColumnIndexOrThrow(_cursor, "origin");
          final int _cursorIndexOfMetadataConfidence = CursorUtil.getColumnIndexOrThrow(_cursor, "metadataConfidence");
          final int _cursorIndexOfEvidenceKind = CursorUtil.getColumnIndexOrThrow(_cursor, "evidenceKind");
          final int _cursorIndexOfEvidenceSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "evidenceSha256");
          final int _cursorIndexOfOccurredAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "occurredAtMillis");
          final int _cursorIndexOfChainAcceptedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "chainAcceptedAtMillis");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfClassification = CursorUtil.getColumnIndexOrThrow(_cursor, "classification");
          final int _cursorIndexOfAsset = CursorUtil.getColumnIndexOrThrow(_cursor, "asset");
          final int _cursorIndexOfAmountSompi = CursorUtil.getColumnIndexOrThrow(_cursor, "amountSompi");
          final int _cursorIndexOfPaymentNetworkFeeSompi = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentNetworkFeeSompi");
          final int _cursorIndexOfExpectedAmountSompi = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedAmountSompi");
          final int _cursorIndexOfEconomicGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "economicGroupId");
          final int _cursorIndexOfSettlement = CursorUtil.getColumnIndexOrThrow(_cursor, "settlement");
          final int _cursorIndexOfRelationship = CursorUtil.getColumnIndexOrThrow(_cursor, "relationship");
          final int _cursorIndexOfRelatedEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "relatedEventId");
          final int _cursorIndexOfCounterpartyLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "counterpartyLabel");
          final int _cursorIndexOfCounterpartyAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "counterpartyAddress");
          final int _cursorIndexOfSourceAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceAddress");
          final int _cursorIndexOfMemo = CursorUtil.getColumnIndexOrThrow(_cursor, "memo");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfReplacedByTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "replacedByTxId");
          final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final List<PaymentLedgerEventEntity> _result = new ArrayList<PaymentLedgerEventEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PaymentLedgerEventEntity _item;
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpEventId;
            _tmpEventId = _cursor.getString(_cursorIndexOfEventId);
            final String _tmpIntentSha256;
            _tmpIntentSha256 = _cursor.getString(_cursorIndexOfIntentSha256);
            final String _tmpTxId;
            if (_cursor.isNull(_cursorIndexOfTxId)) {
              _tmpTxId = null;
            } else {
              _tmpTxId = _cursor.getString(_cursorIndexOfTxId);
            }
            final Integer _tmpOutputIndex;
            if (_cursor.isNull(_cursorIndexOfOutputIndex)) {
              _tmpOutputIndex = null;
            } else {
              _tmpOutputIndex = _cursor.getInt(_cursorIndexOfOutputIndex);
            }
            final String _tmpPaymentRequestId;
            if (_cursor.isNull(_cursorIndexOfPaymentRequestId)) {
              _tmpPaymentRequestId = null;
            } else {
              _tmpPaymentRequestId = _cursor.getString(_cursorIndexOfPaymentRequestId);
            }
            final String _tmpNetwork;
            _tmpNetwork = _cursor.getString(_cursorIndexOfNetwork);
            final String _tmpIntentClass;
            _tmpIntentClass = _cursor.getString(_cursorIndexOfIntentClass);
            final String _tmpOrigin;
            _tmpOrigin = _cursor.getString(_cursorIndexOfOrigin);
            final String _tmpMetadataConfidence;
            _tmpMetadataConfidence = _cursor.getString(_cursorIndexOfMetadataConfidence);
            final String _tmpEvidenceKind;
            _tmpEvidenceKind = _cursor.getString(_cursorIndexOfEvidenceKind);
            final String _tmpEvidenceSha256;
            _tmpEvidenceSha256 = _cursor.getString(_cursorIndexOfEvidenceSha256);
            final long _tmpOccurredAtMillis;
            _tmpOccurredAtMillis = _cursor.getLong(_cursorIndexOfOccurredAtMillis);
            final Long _tmpChainAcceptedAtMillis;
            if (_cursor.isNull(_cursorIndexOfChainAcceptedAtMillis)) {
              _tmpChainAcceptedAtMillis = null;
            } else {
              _tmpChainAcceptedAtMillis = _cursor.getLong(_cursorIndexOfChainAcceptedAtMillis);
            }
            final String _tmpDirection;
            _tmpDirection = _cursor.getString(_cursorIndexOfDirection);
            final String _tmpClassification;
            _tmpClassification = _cursor.getString(_cursorIndexOfClassification);
            final String _tmpAsset;
            _tmpAsset = _cursor.getString(_cursorIndexOfAsset);
            final long _tmpAmountSompi;
            _tmpAmountSompi = _cursor.getLong(_cursorIndexOfAmountSompi);
            final Long _tmpPaymentNetworkFeeSompi;
            if (_cursor.isNull(_cursorIndexOfPaymentNetworkFeeSompi)) {
              _tmpPaymentNetworkFeeSompi = null;
            } else {
              _tmpPaymentNetworkFeeSompi = _cursor.getLong(_cursorIndexOfPaymentNetworkFeeSompi);
            }
            final Long _tmpExpectedAmountSompi;
            if (_cursor.isNull(_cursorIndexOfExpectedAmountSompi)) {
              _tmpExpectedAmountSompi = null;
            } else {
              _tmpExpectedAmountSompi = _cursor.getLong(_cursorIndexOfExpectedAmountSompi);
            }
            final String _tmpEconomicGroupId;
            _tmpEconomicGroupId = _cursor.getString(_cursorIndexOfEconomicGroupId);
            final String _tmpSettlement;
            _tmpSettlement = _cursor.getString(_cursorIndexOfSettlement);
            final String _tmpRelationship;
            if (_cursor.isNull(_cursorIndexOfRelationship)) {
              _tmpRelationship = null;
            } else {
              _tmpRelationship = _cursor.getString(_cursorIndexOfRelationship);
            }
            final String _tmpRelatedEventId;
            if (_cursor.isNull(_cursorIndexOfRelatedEventId)) {
              _tmpRelatedEventId = null;
            } else {
              _tmpRelatedEventId = _cursor.getString(_cursorIndexOfRelatedEventId);
            }
            final String _tmpCounterpartyLabel;
            if (_cursor.isNull(_cursorIndexOfCounterpartyLabel)) {
              _tmpCounterpartyLabel = null;
            } else {
              _tmpCounterpartyLabel = _cursor.getString(_cursorIndexOfCounterpartyLabel);
            }
            final String _tmpCounterpartyAddress;
            if (_cursor.isNull(_cursorIndexOfCounterpartyAddress)) {
              _tmpCounterpartyAddress = null;
            } else {
              _tmpCounterpartyAddress = _cursor.getString(_cursorIndexOfCounterpartyAddress);
            }
            final String _tmpSourceAddress;
            if (_cursor.isNull(_cursorIndexOfSourceAddress)) {
              _tmpSourceAddress = null;
            } else {
              _tmpSourceAddress = _cursor.getString(_cursorIndexOfSourceAddress);
            }
            final String _tmpMemo;
            if (_cursor.isNull(_cursorIndexOfMemo)) {
              _tmpMemo = null;
            } else {
              _tmpMemo = _cursor.getString(_cursorIndexOfMemo);
            }
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpReplacedByTxId;
            if (_cursor.isNull(_cursorIndexOfReplacedByTxId)) {
              _tmpReplacedByTxId = null;
            } else {
              _tmpReplacedByTxId = _cursor.getString(_cursorIndexOfReplacedByTxId);
            }
            final int _tmpRevision;
            _tmpRevision = _cursor.getInt(_cursorIndexOfRevision);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            _item = new PaymentLedgerEventEntity(_tmpWalletRootId,_tmpEventId,_tmpIntentSha256,_tmpTxId,_tmpOutputIndex,_tmpPaymentRequestId,_tmpNetwork,_tmpIntentClass,_tmpOrigin,_tmpMetadataConfidence,_tmpEvidenceKind,_tmpEvidenceSha256,_tmpOccurredAtMillis,_tmpChainAcceptedAtMillis,_tmpDirection,_tmpClassification,_tmpAsset,_tmpAmountSompi,_tmpPaymentNetworkFeeSompi,_tmpExpectedAmountSompi,_tmpEconomicGroupId,_tmpSettlement,_tmpRelationship,_tmpRelatedEventId,_tmpCounterpartyLabel,_tmpCounterpartyAddress,_tmpSourceAddress,_tmpMemo,_tmpStatus,_tmpReplacedByTxId,_tmpRevision,_tmpCreatedAtMillis,_tmpUpdatedAtMillis);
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

  // Returns the first page of exportable events. These are rows of the given root and network
  // whose occurredAtMillis falls in [periodStartMillis, periodEndExclusiveMillis), with status
  // 'accepted', intentClass 'economic' and direction 'incoming' or 'outgoing'. Each also needs a
  // non-null chainAcceptedAtMillis, and both that time and updatedAtMillis must be at or before
  // exportedAtMillis. At most limit rows come back, ordered by occurredAtMillis and then eventId.
  @Override
  public Object exportableEventsFirstPage(final String walletRootId, final String network,
      final long periodStartMillis, final long periodEndExclusiveMillis,
      final long exportedAtMillis, final int limit,
      final Continuation<? super List<PaymentLedgerEventEntity>> $completion) {
    // The period bound is half-open. With start 1000 and end 2000, an event at 1999 is included
    // and one at 2000 is not, so back-to-back periods never export the same event twice. The
    // status, class and direction values are fixed literals in the SQL, not parameters.
    final String _sql = "\n"
            + "        SELECT * FROM payment_ledger_events\n"
            + "        WHERE walletRootId = ?\n"
            + "          AND occurredAtMillis >= ?\n"
            + "          AND occurredAtMillis < ?\n"
            + "          AND network = ?\n"
            + "          AND status = 'accepted'\n"
            + "          AND intentClass = 'economic'\n"
            + "          AND direction IN ('incoming', 'outgoing')\n"
            + "          AND chainAcceptedAtMillis IS NOT NULL\n"
            + "          AND chainAcceptedAtMillis <= ?\n"
            + "          AND updatedAtMillis <= ?\n"
            + "        ORDER BY occurredAtMillis ASC, eventId ASC\n"
            + "        LIMIT ?\n"
            + "        ";
    // Seven slots are used, one per question mark. exportedAtMillis fills two of them.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 7);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, periodStartMillis);
    _argIndex = 3;
    _statement.bindLong(_argIndex, periodEndExclusiveMillis);
    _argIndex = 4;
    _statement.bindString(_argIndex, network);
    _argIndex = 5;
    // exportedAtMillis is bound to both the chainAcceptedAtMillis bound and the updatedAtMillis
    // bound. With exportedAtMillis 5000, an event accepted at 5000 and last updated at 4800
    // qualifies, but one updated at 5001 does not.
    _statement.bindLong(_argIndex, exportedAtMillis);
    _argIndex = 6;
    _statement.bindLong(_argIndex, exportedAtMillis);
    _argIndex = 7;
    // A limit of 0 returns an empty list. In SQLite a negative LIMIT means no upper bound, so a
    // negative limit returns every matching row.
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PaymentLedgerEventEntity>>() {
      @Override
      @NonNull
      public List<PaymentLedgerEventEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
          final int _cursorIndexOfIntentSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "intentSha256");
          final int _cursorIndexOfTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "txId");
          final int _cursorIndexOfOutputIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "outputIndex");
          final int _cursorIndexOfPaymentRequestId = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentRequestId");
          final int _cursorIndexOfNetwork = CursorUtil.getColumnIndexOrThrow(_cursor, "network");
          final int _cursorIndexOfIntentClass = CursorUtil.getColumnIndexOrThrow(_cursor, "intentClass");
          final int _cursorIndexOfOrigin = CursorUtil.getColumnIndexOrThrow(_cursor, "origin");
          final int _cursorIndexOfMetadataConfidence = CursorUtil.getColumnIndexOrThrow(_cursor, "metadataConfidence");
          final int _cursorIndexOfEvidenceKind = CursorUtil.getColumnIndexOrThrow(_cursor, "evidenceKind");
          final int _cursorIndexOfEvidenceSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "evidenceSha256");
          final int _cursorIndexOfOccurredAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "occurredAtMillis");
          final int _cursorIndexOfChainAcceptedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "chainAcceptedAtMillis");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfClassification = CursorUtil.getColumnIndexOrThrow(_cursor, "classification");
          final int _cursorIndexOfAsset = CursorUtil.getColumnIndexOrThrow(_cursor, "asset");
          final int _cursorIndexOfAmountSompi = CursorUtil.getColumnIndexOrThrow(_cursor, "amountSompi");
          final int _cursorIndexOfPaymentNetworkFeeSompi = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentNetworkFeeSompi");
          final int _cursorIndexOfExpectedAmountSompi = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedAmountSompi");
          final int _cursorIndexOfEconomicGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "economicGroupId");
          final int _cursorIndexOfSettlement = CursorUtil.getColumnIndexOrThrow(_cursor, "settlement");
          final int _cursorIndexOfRelationship = CursorUtil.getColumnIndexOrThrow(_cursor, "relationship");
          final int _cursorIndexOfRelatedEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "relatedEventId");
          final int _cursorIndexOfCounterpartyLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "counterpartyLabel");
          final int _cursorIndexOfCounterpartyAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "counterpartyAddress");
          final int _cursorIndexOfSourceAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceAddress");
          final int _cursorIndexOfMemo = CursorUtil.getColumnIndexOrThrow(_cursor, "memo");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfReplacedByTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "replacedByTxId");
          final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          // The result keeps SQL order. The caller takes the last element's occurredAtMillis and
          // eventId as the cursor for exportableEventsAfter.
          final List<PaymentLedgerEventEntity> _result = new ArrayList<PaymentLedgerEventEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PaymentLedgerEventEntity _item;
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpEventId;
            _tmpEventId = _cursor.getString(_cursorIndexOfEventId);
            final String _tmpIntentSha256;
            _tmpIntentSha256 = _cursor.getString(_cursorIndexOfIntentSha256);
            final String _tmpTxId;
            if (_cursor.isNull(_cursorIndexOfTxId)) {
              _tmpTxId = null;
            } else {
              _tmpTxId = _cursor.getString(_cursorIndexOfTxId);
            }
            final Integer _tmpOutputIndex;
            if (_cursor.isNull(_cursorIndexOfOutputIndex)) {
              _tmpOutputIndex = null;
            } else {
              _tmpOutputIndex = _cursor.getInt(_cursorIndexOfOutputIndex);
            }
            final String _tmpPaymentRequestId;
            if (_cursor.isNull(_cursorIndexOfPaymentRequestId)) {
              _tmpPaymentRequestId = null;
            } else {
              _tmpPaymentRequestId = _cursor.getString(_cursorIndexOfPaymentRequestId);
            }
            final String _tmpNetwork;
            _tmpNetwork = _cursor.getString(_cursorIndexOfNetwork);
            final String _tmpIntentClass;
            _tmpIntentClass = _cursor.getString(_cursorIndexOfIntentClass);
            final String _tmpOrigin;
            _tmpOrigin = _cursor.getString(_cursorIndexOfOrigin);
            final String _tmpMetadataConfidence;
            _tmpMetadataConfidence = _cursor.getString(_cursorIndexOfMetadataConfidence);
            final String _tmpEvidenceKind;
            _tmpEvidenceKind = _cursor.getString(_cursorIndexOfEvidenceKind);
            final String _tmpEvidenceSha256;
            _tmpEvidenceSha256 = _cursor.getString(_cursorIndexOfEvidenceSha256);
            final long _tmpOccurredAtMillis;
            _tmpOccurredAtMillis = _cursor.getLong(_cursorIndexOfOccurredAtMillis);
            final Long _tmpChainAcceptedAtMillis;
            if (_cursor.isNull(_cursorIndexOfChainAcceptedAtMillis)) {
              _tmpChainAcceptedAtMillis = null;
            } else {
              _tmpChainAcceptedAtMillis = _cursor.getLong(_cursorIndexOfChainAcceptedAtMillis);
            }
            final String _tmpDirection;
            _tmpDirection = _cursor.getString(_cursorIndexOfDirection);
            final String _tmpClassification;
            _tmpClassification = _cursor.getString(_cursorIndexOfClassification);
            final String _tmpAsset;
            _tmpAsset = _cursor.getString(_cursorIndexOfAsset);
            final long _tmpAmountSompi;
            _tmpAmountSompi = _cursor.getLong(_cursorIndexOfAmountSompi);
            final Long _tmpPaymentNetworkFeeSompi;
            if (_cursor.isNull(_cursorIndexOfPaymentNetworkFeeSompi)) {
              _tmpPaymentNetworkFeeSompi = null;
            } else {
              _tmpPaymentNetworkFeeSompi = _cursor.getLong(_cursorIndexOfPaymentNetworkFeeSompi);
            }
            final Long _tmpExpectedAmountSompi;
            if (_cursor.isNull(_cursorIndexOfExpectedAmountSompi)) {
              _tmpExpectedAmountSompi = null;
            } else {
              _tmpExpectedAmountSompi = _cursor.getLong(_cursorIndexOfExpectedAmountSompi);
            }
            final String _tmpEconomicGroupId;
            _tmpEconomicGroupId = _cursor.getString(_cursorIndexOfEconomicGroupId);
            final String _tmpSettlement;
            _tmpSettlement = _cursor.getString(_cursorIndexOfSettlement);
            final String _tmpRelationship;
            if (_cursor.isNull(_cursorIndexOfRelationship)) {
              _tmpRelationship = null;
            } else {
              _tmpRelationship = _cursor.getString(_cursorIndexOfRelationship);
            }
            final String _tmpRelatedEventId;
            if (_cursor.isNull(_cursorIndexOfRelatedEventId)) {
              _tmpRelatedEventId = null;
            } else {
              _tmpRelatedEventId = _cursor.getString(_cursorIndexOfRelatedEventId);
            }
            final String _tmpCounterpartyLabel;
            if (_cursor.isNull(_cursorIndexOfCounterpartyLabel)) {
              _tmpCounterpartyLabel = null;
            } else {
              _tmpCounterpartyLabel = _cursor.getString(_cursorIndexOfCounterpartyLabel);
            }
            final String _tmpCounterpartyAddress;
            if (_cursor.isNull(_cursorIndexOfCounterpartyAddress)) {
              _tmpCounterpartyAddress = null;
            } else {
              _tmpCounterpartyAddress = _cursor.getString(_cursorIndexOfCounterpartyAddress);
            }
            final String _tmpSourceAddress;
            if (_cursor.isNull(_cursorIndexOfSourceAddress)) {
              _tmpSourceAddress = null;
            } else {
              _tmpSourceAddress = _cursor.getString(_cursorIndexOfSourceAddress);
            }
            final String _tmpMemo;
            if (_cursor.isNull(_cursorIndexOfMemo)) {
              _tmpMemo = null;
            } else {
              _tmpMemo = _cursor.getString(_cursorIndexOfMemo);
            }
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpReplacedByTxId;
            if (_cursor.isNull(_cursorIndexOfReplacedByTxId)) {
              _tmpReplacedByTxId = null;
            } else {
              _tmpReplacedByTxId = _cursor.getString(_cursorIndexOfReplacedByTxId);
            }
            final int _tmpRevision;
            _tmpRevision = _cursor.getInt(_cursorIndexOfRevision);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            _item = new PaymentLedgerEventEntity(_tmpWalletRootId,_tmpEventId,_tmpIntentSha256,_tmpTxId,_tmpOutputIndex,_tmpPaymentRequestId,_tmpNetwork,_tmpIntentClass,_tmpOrigin,_tmpMetadataConfidence,_tmpEvidenceKind,_tmpEvidenceSha256,_tmpOccurredAtMillis,_tmpChainAcceptedAtMillis,_tmpDirection,_tmpClassification,_tmpAsset,_tmpAmountSompi,_tmpPaymentNetworkFeeSompi,_tmpExpectedAmountSompi,_tmpEconomicGroupId,_tmpSettlement,_tmpRelationship,_tmpRelatedEventId,_tmpCounterpartyLabel,_tmpCounterpartyAddress,_tmpSourceAddress,_tmpMemo,_tmpStatus,_tmpReplacedByTxId,_tmpRevision,_tmpCreatedAtMillis,_tmpUpdatedAtMillis);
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

  // Returns the page after a known position, with the same filters as exportableEventsFirstPage
  // plus a condition that each row sort strictly after (afterOccurredAtMillis, afterEventId). A
  // page shorter than limit means no matching rows are left at the time of the call.
  @Override
  public Object exportableEventsAfter(final String walletRootId, final String network,
      final long periodStartMillis, final long periodEndExclusiveMillis,
      final long exportedAtMillis, final long afterOccurredAtMillis, final String afterEventId,
      final int limit,
      final Continuation<? super List<PaymentLedgerEventEntity>> $completion) {
    // The row-value comparison orders by the first element and then the second. After cursor
    // (1000, "b"): (1000, "c") qualifies, (1000, "b") itself does not, (999, "z") does not, and
    // (1001, "a") does. Paired with the same ORDER BY, this resumes exactly where the previous
    // page ended, even when many events share one occurredAtMillis.
    final String _sql = "\n"
            + "        SELECT * FROM payment_ledger_events\n"
            + "        WHERE walletRootId = ?\n"
            + "          AND occurredAtMillis >= ?\n"
            + "          AND occurredAtMillis < ?\n"
            + "          AND network = ?\n"
            + "          AND status = 'accepted'\n"
            + "          AND intentClass = 'economic'\n"
            + "          AND direction IN ('incoming', 'outgoing')\n"
            + "          AND chainAcceptedAtMillis IS NOT NULL\n"
            + "          AND chainAcceptedAtMillis <= ?\n"
            + "          AND updatedAtMillis <= ?\n"
            + "          AND (occurredAtMillis, eventId) > (?, ?)\n"
            + "        ORDER BY occurredAtMillis ASC, eventId ASC\n"
            + "        LIMIT ?\n"
            + "        ";
    // Nine slots are used. The first six are bound exactly as in the first-page query, so both
    // methods apply identical filters.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 9);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, periodStartMillis);
    _argIndex = 3;
    _statement.bindLong(_argIndex, periodEndExclusiveMillis);
    _argIndex = 4;
    _statement.bindString(_argIndex, network);
    _argIndex = 5;
    _statement.bindLong(_argIndex, exportedAtMillis);
    _argIndex = 6;
    _statement.bindLong(_argIndex, exportedAtMillis);
    _argIndex = 7;
    // Positions 7 and 8 hold the cursor taken from the last event of the previous page. Passing a
    // cursor from a different walletRootId, network or period still runs, and simply starts from
    // that position within the current filters.
    _statement.bindLong(_argIndex, afterOccurredAtMillis);
    _argIndex = 8;
    _statement.bindString(_argIndex, afterEventId);
    _argIndex = 9;
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PaymentLedgerEventEntity>>() {
      @Override
      @NonNull
      public List<PaymentLedgerEventEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
          final int _cursorIndexOfIntentSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "intentSha256");
          final int _cursorIndexOfTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "txId");
          final int _cursorIndexOfOutputIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "outputIndex");
          final int _cursorIndexOfPaymentRequestId = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentRequestId");
          final int _cursorIndexOfNetwork = CursorUtil.getColumnIndexOrThrow(_cursor, "network");
          final int _cursorIndexOfIntentClass = CursorUtil.getColumnIndexOrThrow(_cursor, "intentClass");
          final int _cursorIndexOfOrigin = CursorUtil.getColumnIndexOrThrow(_cursor, "origin");
          final int _cursorIndexOfMetadataConfidence = CursorUtil.getColumnIndexOrThrow(_cursor, "metadataConfidence");
          final int _cursorIndexOfEvidenceKind = CursorUtil.getColumnIndexOrThrow(_cursor, "evidenceKind");
          final int _cursorIndexOfEvidenceSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "evidenceSha256");
          final int _cursorIndexOfOccurredAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "occurredAtMillis");
          final int _cursorIndexOfChainAcceptedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "chainAcceptedAtMillis");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfClassification = CursorUtil.getColumnIndexOrThrow(_cursor, "classification");
          final int _cursorIndexOfAsset = CursorUtil.getColumnIndexOrThrow(_cursor, "asset");
          final int _cursorIndexOfAmountSompi = CursorUtil.getColumnIndexOrThrow(_cursor, "amountSompi");
          final int _cursorIndexOfPaymentNetworkFeeSompi = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentNetworkFeeSompi");
          final int _cursorIndexOfExpectedAmountSompi = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedAmountSompi");
          final int _cursorIndexOfEconomicGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "economicGroupId");
          final int _cursorIndexOfSettlement = CursorUtil.getColumnIndexOrThrow(_cursor, "settlement");
          final int _cursorIndexOfRelationship = CursorUtil.getColumnIndexOrThrow(_cursor, "relationship");
          final int _cursorIndexOfRelatedEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "relatedEventId");
          final int _cursorIndexOfCounterpartyLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "counterpartyLabel");
          final int _cursorIndexOfCounterpartyAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "counterpartyAddress");
          final int _cursorIndexOfSourceAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceAddress");
          final int _cursorIndexOfMemo = CursorUtil.getColumnIndexOrThrow(_cursor, "memo");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfReplacedByTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "replacedByTxId");
          final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final List<PaymentLedgerEventEntity> _result = new ArrayList<PaymentLedgerEventEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PaymentLedgerEventEntity _item;
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpEventId;
            _tmpEventId = _cursor.getString(_cursorIndexOfEventId);
            final String _tmpIntentSha256;
            _tmpIntentSha256 = _cursor.getString(_cursorIndexOfIntentSha256);
            final String _tmpTxId;
            if (_cursor.isNull(_cursorIndexOfTxId)) {
              _tmpTxId = null;
            } else {
              _tmpTxId = _cursor.getString(_cursorIndexOfTxId);
            }
            final Integer _tmpOutputIndex;
            if (_cursor.isNull(_cursorIndexOfOutputIndex)) {
              _tmpOutputIndex = null;
            } else {
              _tmpOutputIndex = _cursor.getInt(_cursorIndexOfOutputIndex);
            }
            final String _tmpPaymentRequestId;
            if (_cursor.isNull(_cursorIndexOfPaymentRequestId)) {
              _tmpPaymentRequestId = null;
            } else {
              _tmpPaymentRequestId = _cursor.getString(_cursorIndexOfPaymentRequestId);
            }
            final String _tmpNetwork;
            _tmpNetwork = _cursor.getString(_cursorIndexOfNetwork);
            final String _tmpIntentClass;
            _tmpIntentClass = _cursor.getString(_cursorIndexOfIntentClass);
            final String _tmpOrigin;
            _tmpOrigin = _cursor.getString(_cursorIndexOfOrigin);
            final String _tmpMetadataConfidence;
            _tmpMetadataConfidence = _cursor.getString(_cursorIndexOfMetadataConfidence);
            final String _tmpEvidenceKind;
            _tmpEvidenceKind = _cursor.getString(_cursorIndexOfEvidenceKind);
            final String _tmpEvidenceSha256;
            _tmpEvidenceSha256 = _cursor.getString(_cursorIndexOfEvidenceSha256);
            final long _tmpOccurredAtMillis;
            _tmpOccurredAtMillis = _cursor.getLong(_cursorIndexOfOccurredAtMillis);
            final Long _tmpChainAcceptedAtMillis;
            if (_cursor.isNull(_cursorIndexOfChainAcceptedAtMillis)) {
              _tmpChainAcceptedAtMillis = null;
            } else {
              _tmpChainAcceptedAtMillis = _cursor.getLong(_cursorIndexOfChainAcceptedAtMillis);
            }
            final String _tmpDirection;
            _tmpDirection = _cursor.getString(_cursorIndexOfDirection);
            final String _tmpClassification;
            _tmpClassification = _cursor.getString(_cursorIndexOfClassification);
            final String _tmpAsset;
            _tmpAsset = _cursor.getString(_cursorIndexOfAsset);
            final long _tmpAmountSompi;
            _tmpAmountSompi = _cursor.getLong(_cursorIndexOfAmountSompi);
            final Long _tmpPaymentNetworkFeeSompi;
            if (_cursor.isNull(_cursorIndexOfPaymentNetworkFeeSompi)) {
              _tmpPaymentNetworkFeeSompi = null;
            } else {
              _tmpPaymentNetworkFeeSompi = _cursor.getLong(_cursorIndexOfPaymentNetworkFeeSompi);
            }
            final Long _tmpExpectedAmountSompi;
            if (_cursor.isNull(_cursorIndexOfExpectedAmountSompi)) {
              _tmpExpectedAmountSompi = null;
            } else {
              _tmpExpectedAmountSompi = _cursor.getLong(_cursorIndexOfExpectedAmountSompi);
            }
            final String _tmpEconomicGroupId;
            _tmpEconomicGroupId = _cursor.getString(_cursorIndexOfEconomicGroupId);
            final String _tmpSettlement;
            _tmpSettlement = _cursor.getString(_cursorIndexOfSettlement);
            final String _tmpRelationship;
            if (_cursor.isNull(_cursorIndexOfRelationship)) {
              _tmpRelationship = null;
            } else {
              _tmpRelationship = _cursor.getString(_cursorIndexOfRelationship);
            }
            final String _tmpRelatedEventId;
            if (_cursor.isNull(_cursorIndexOfRelatedEventId)) {
              _tmpRelatedEventId = null;
            } else {
              _tmpRelatedEventId = _cursor.getString(_cursorIndexOfRelatedEventId);
            }
            final String _tmpCounterpartyLabel;
            if (_cursor.isNull(_cursorIndexOfCounterpartyLabel)) {
              _tmpCounterpartyLabel = null;
            } else {
              _tmpCounterpartyLabel = _cursor.getString(_cursorIndexOfCounterpartyLabel);
            }
            final String _tmpCounterpartyAddress;
            if (_cursor.isNull(_cursorIndexOfCounterpartyAddress)) {
              _tmpCounterpartyAddress = null;
            } else {
              _tmpCounterpartyAddress = _cursor.getString(_cursorIndexOfCounterpartyAddress);
            }
            final String _tmpSourceAddress;
            if (_cursor.isNull(_cursorIndexOfSourceAddress)) {
              _tmpSourceAddress = null;
            } else {
              _tmpSourceAddress = _cursor.getString(_cursorIndexOfSourceAddress);
            }
            final String _tmpMemo;
            if (_cursor.isNull(_cursorIndexOfMemo)) {
              _tmpMemo = null;
            } else {
              _tmpMemo = _cursor.getString(_cursorIndexOfMemo);
            }
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpReplacedByTxId;
            if (_cursor.isNull(_cursorIndexOfReplacedByTxId)) {
              _tmpReplacedByTxId = null;
            } else {
              _tmpReplacedByTxId = _cursor.getString(_cursorIndexOfReplacedByTxId);
            }
            final int _tmpRevision;
            _tmpRevision = _cursor.getInt(_cursorIndexOfRevision);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            _item = new PaymentLedgerEventEntity(_tmpWalletRootId,_tmpEventId,_tmpIntentSha256,_tmpTxId,_tmpOutputIndex,_tmpPaymentRequestId,_tmpNetwork,_tmpIntentClass,_tmpOrigin,_tmpMetadataConfidence,_tmpEvidenceKind,_tmpEvidenceSha256,_tmpOccurredAtMillis,_tmpChainAcceptedAtMillis,_tmpDirection,_tmpClassification,_tmpAsset,_tmpAmountSompi,_tmpPaymentNetworkFeeSompi,_tmpExpectedAmountSompi,_tmpEconomicGroupId,_tmpSettlement,_tmpRelationship,_tmpRelatedEventId,_tmpCounterpartyLabel,_tmpCounterpartyAddress,_tmpSourceAddress,_tmpMemo,_tmpStatus,_tmpReplacedByTxId,_tmpRevision,_tmpCreatedAtMillis,_tmpUpdatedAtMillis);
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

  // Lists the events of one root that share an economicGroupId, ordered by occurredAtMillis and
  // then eventId, with no status or export filtering.
  @Override
  public Object eventsForGroup(final String walletRootId, final String economicGroupId,
      final Continuation<? super List<PaymentLedgerEventEntity>> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM payment_ledger_events\n"
            + "        WHERE walletRootId = ? AND economicGroupId = ?\n"
            + "        ORDER BY occurredAtMillis ASC, eventId ASC\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindString(_argIndex, economicGroupId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PaymentLedgerEventEntity>>() {
      @Override
      @NonNull
      public List<PaymentLedgerEventEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
          final int _cursorIndexOfIntentSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "intentSha256");
          final int _cursorIndexOfTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "txId");
          final int _cursorIndexOfOutputIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "outputIndex");
          final int _cursorIndexOfPaymentRequestId = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentRequestId");
          final int _cursorIndexOfNetwork = CursorUtil.getColumnIndexOrThrow(_cursor, "network");
          final int _cursorIndexOfIntentClass = CursorUtil.getColumnIndexOrThrow(_cursor, "intentClass");
          final int _cursorIndexOfOrigin = CursorUtil.getColumnIndexOrThrow(_cursor, "origin");
          final int _cursorIndexOfMetadataConfidence = CursorUtil.getColumnIndexOrThrow(_cursor, "metadataConfidence");
          final int _cursorIndexOfEvidenceKind = CursorUtil.getColumnIndexOrThrow(_cursor, "evidenceKind");
          final int _cursorIndexOfEvidenceSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "evidenceSha256");
          final int _cursorIndexOfOccurredAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "occurredAtMillis");
          final int _cursorIndexOfChainAcceptedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "chainAcceptedAtMillis");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfClassification = CursorUtil.getColumnIndexOrThrow(_cursor, "classification");
          final int _cursorIndexOfAsset = CursorUtil.getColumnIndexOrThrow(_cursor, "asset");
          final int _cursorIndexOfAmountSompi = CursorUtil.getColumnIndexOrThrow(_cursor, "amountSompi");
          final int _cursorIndexOfPaymentNetworkFeeSompi = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentNetworkFeeSompi");
          final int _cursorIndexOfExpectedAmountSompi = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedAmountSompi");
          final int _cursorIndexOfEconomicGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "economicGroupId");
          final int _cursorIndexOfSettlement = CursorUtil.getColumnIndexOrThrow(_cursor, "settlement");
          final int _cursorIndexOfRelationship = CursorUtil.getColumnIndexOrThrow(_cursor, "relationship");
          final int _cursorIndexOfRelatedEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "relatedEventId");
          final int _cursorIndexOfCounterpartyLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "counterpartyLabel");
          final int _cursorIndexOfCounterpartyAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "counterpartyAddress");
          final int _cursorIndexOfSourceAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceAddress");
          final int _cursorIndexOfMemo = CursorUtil.getColumnIndexOrThrow(_cursor, "memo");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfReplacedByTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "replacedByTxId");
          final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final List<PaymentLedgerEventEntity> _result = new ArrayList<PaymentLedgerEventEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PaymentLedgerEventEntity _item;
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpEventId;
            _tmpEventId = _cursor.getString(_cursorIndexOfEventId);
            final String _tmpIntentSha256;
            _tmpIntentSha256 = _cursor.getString(_cursorIndexOfIntentSha256);
            final String _tmpTxId;
            if (_cursor.isNull(_cursorIndexOfTxId)) {
              _tmpTxId = null;
            } else {
              _tmpTxId = _cursor.getString(_cursorIndexOfTxId);
            }
            final Integer _tmpOutputIndex;
            if (_cursor.isNull(_cursorIndexOfOutputIndex)) {
              _tmpOutputIndex = null;
            } else {
              _tmpOutputIndex = _cursor.getInt(_cursorIndexOfOutputIndex);
            }
            final String _tmpPaymentRequestId;
            if (_cursor.isNull(_cursorIndexOfPaymentRequestId)) {
              _tmpPaymentRequestId = null;
            } else {
              _tmpPaymentRequestId = _cursor.getString(_cursorIndexOfPaymentRequestId);
            }
            final String _tmpNetwork;
            _tmpNetwork = _cursor.getString(_cursorIndexOfNetwork);
            final String _tmpIntentClass;
            _tmpIntentClass = _cursor.getString(_cursorIndexOfIntentClass);
            final String _tmpOrigin;
            _tmpOrigin = _cursor.getString(_cursorIndexOfOrigin);
            final String _tmpMetadataConfidence;
            _tmpMetadataConfidence = _cursor.getString(_cursorIndexOfMetadataConfidence);
            final String _tmpEvidenceKind;
            _tmpEvidenceKind = _cursor.getString(_cursorIndexOfEvidenceKind);
            final String _tmpEvidenceSha256;
            _tmpEvidenceSha256 = _cursor.getString(_cursorIndexOfEvidenceSha256);
            final long _tmpOccurredAtMillis;
            _tmpOccurredAtMillis = _cursor.getLong(_cursorIndexOfOccurredAtMillis);
            final Long _tmpChainAcceptedAtMillis;
            if (_cursor.isNull(_cursorIndexOfChainAcceptedAtMillis)) {
              _tmpChainAcceptedAtMillis = null;
            } else {
              _tmpChainAcceptedAtMillis = _cursor.getLong(_cursorIndexOfChainAcceptedAtMillis);
            }
            final String _tmpDirection;
            _tmpDirection = _cursor.getString(_cursorIndexOfDirection);
            final String _tmpClassification;
            _tmpClassification = _cursor.getString(_cursorIndexOfClassification);
            final String _tmpAsset;
            _tmpAsset = _cursor.getString(_cursorIndexOfAsset);
            final long _tmpAmountSompi;
            _tmpAmountSompi = _cursor.getLong(_cursorIndexOfAmountSompi);
            final Long _tmpPaymentNetworkFeeSompi;
            if (_cursor.isNull(_cursorIndexOfPaymentNetworkFeeSompi)) {
              _tmpPaymentNetworkFeeSompi = null;
            } else {
              _tmpPaymentNetworkFeeSompi = _cursor.getLong(_cursorIndexOfPaymentNetworkFeeSompi);
            }
            final Long _tmpExpectedAmountSompi;
            if (_cursor.isNull(_cursorIndexOfExpectedAmountSompi)) {
              _tmpExpectedAmountSompi = null;
            } else {
              _tmpExpectedAmountSompi = _cursor.getLong(_cursorIndexOfExpectedAmountSompi);
            }
            final String _tmpEconomicGroupId;
            _tmpEconomicGroupId = _cursor.getString(_cursorIndexOfEconomicGroupId);
            final String _tmpSettlement;
            _tmpSettlement = _cursor.getString(_cursorIndexOfSettlement);
            final String _tmpRelationship;
            if (_cursor.isNull(_cursorIndexOfRelationship)) {
              _tmpRelationship = null;
            } else {
              _tmpRelationship = _cursor.getString(_cursorIndexOfRelationship);
            }
            final String _tmpRelatedEventId;
            if (_cursor.isNull(_cursorIndexOfRelatedEventId)) {
              _tmpRelatedEventId = null;
            } else {
              _tmpRelatedEventId = _cursor.getString(_cursorIndexOfRelatedEventId);
            }
            final String _tmpCounterpartyLabel;
            if (_cursor.isNull(_cursorIndexOfCounterpartyLabel)) {
              _tmpCounterpartyLabel = null;
            } else {
              _tmpCounterpartyLabel = _cursor.getString(_cursorIndexOfCounterpartyLabel);
            }
            final String _tmpCounterpartyAddress;
            if (_cursor.isNull(_cursorIndexOfCounterpartyAddress)) {
              _tmpCounterpartyAddress = null;
            } else {
              _tmpCounterpartyAddress = _cursor.getString(_cursorIndexOfCounterpartyAddress);
            }
            final String _tmpSourceAddress;
            if (_cursor.isNull(_cursorIndexOfSourceAddress)) {
              _tmpSourceAddress = null;
            } else {
              _tmpSourceAddress = _cursor.getString(_cursorIndexOfSourceAddress);
            }
            final String _tmpMemo;
            if (_cursor.isNull(_cursorIndexOfMemo)) {
              _tmpMemo = null;
            } else {
              _tmpMemo = _cursor.getString(_cursorIndexOfMemo);
            }
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpReplacedByTxId;
            if (_cursor.isNull(_cursorIndexOfReplacedByTxId)) {
              _tmpReplacedByTxId = null;
            } else {
              _tmpReplacedByTxId = _cursor.getString(_cursorIndexOfReplacedByTxId);
            }
            final int _tmpRevision;
            _tmpRevision = _cursor.getInt(_cursorIndexOfRevision);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            _item = new PaymentLedgerEventEntity(_tmpWalletRootId,_tmpEventId,_tmpIntentSha256,_tmpTxId,_tmpOutputIndex,_tmpPaymentRequestId,_tmpNetwork,_tmpIntentClass,_tmpOrigin,_tmpMetadataConfidence,_tmpEvidenceKind,_tmpEvidenceSha256,_tmpOccurredAtMillis,_tmpChainAcceptedAtMillis,_tmpDirection,_tmpClassification,_tmpAsset,_tmpAmountSompi,_tmpPaymentNetworkFeeSompi,_tmpExpectedAmountSompi,_tmpEconomicGroupId,_tmpSettlement,_tmpRelationship,_tmpRelatedEventId,_tmpCounterpartyLabel,_tmpCounterpartyAddress,_tmpSourceAddress,_tmpMemo,_tmpStatus,_tmpReplacedByTxId,_tmpRevision,_tmpCreatedAtMillis,_tmpUpdatedAtMillis);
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

  // Lists every revision of a root ordered by eventId and then revision. All revisions of one
  // event sit together in ascending revision order. An empty root gives an empty list.
  @Override
  public Object revisionsForRoot(final String walletRootId,
      final Continuation<? super List<PaymentLedgerRevisionEntity>> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM payment_ledger_revisions\n"
            + "        WHERE walletRootId = ?\n"
            + "        ORDER BY eventId ASC, revision ASC\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PaymentLedgerRevisionEntity>>() {
      @Override
      @NonNull
      public List<PaymentLedgerRevisionEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
          final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
          final int _cursorIndexOfRevisionId = CursorUtil.getColumnIndexOrThrow(_cursor, "revisionId");
          final int _cursorIndexOfReason = CursorUtil.getColumnIndexOrThrow(_cursor, "reason");
          final int _cursorIndexOfPreviousStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "previousStatus");
          final int _cursorIndexOfNewStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "newStatus");
          final int _cursorIndexOfPreviousTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "previousTxId");
          final int _cursorIndexOfNewTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "newTxId");
          final int _cursorIndexOfReplacementTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "replacementTxId");
          final int _cursorIndexOfChangedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "changedAtMillis");
          // Only three revision columns are nullable, the transaction ids, and only those get
          // isNull checks. The revision number is a required int.
          final List<PaymentLedgerRevisionEntity> _result = new ArrayList<PaymentLedgerRevisionEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PaymentLedgerRevisionEntity _item;
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpEventId;
            _tmpEventId = _cursor.getString(_cursorIndexOfEventId);
            final int _tmpRevision;
            _tmpRevision = _cursor.getInt(_cursorIndexOfRevision);
            final String _tmpRevisionId;
            _tmpRevisionId = _cursor.getString(_cursorIndexOfRevisionId);
            final String _tmpReason;
            _tmpReason = _cursor.getString(_cursorIndexOfReason);
            final String _tmpPreviousStatus;
            _tmpPreviousStatus = _cursor.getString(_cursorIndexOfPreviousStatus);
            final String _tmpNewStatus;
            _tmpNewStatus = _cursor.getString(_cursorIndexOfNewStatus);
            final String _tmpPreviousTxId;
            if (_cursor.isNull(_cursorIndexOfPreviousTxId)) {
              _tmpPreviousTxId = null;
            } else {
              _tmpPreviousTxId = _cursor.getString(_cursorIndexOfPreviousTxId);
            }
            final String _tmpNewTxId;
            if (_cursor.isNull(_cursorIndexOfNewTxId)) {
              _tmpNewTxId = null;
            } else {
              _tmpNewTxId = _cursor.getString(_cursorIndexOfNewTxId);
            }
            final String _tmpReplacementTxId;
            if (_cursor.isNull(_cursorIndexOfReplacementTxId)) {
              _tmpReplacementTxId = null;
            } else {
              _tmpReplacementTxId = _cursor.getString(_cursorIndexOfReplacementTxId);
            }
            final long _tmpChangedAtMillis;
            _tmpChangedAtMillis = _cursor.getLong(_cursorIndexOfChangedAtMillis);
            _item = new PaymentLedgerRevisionEntity(_tmpWalletRootId,_tmpEventId,_tmpRevision,_tmpRevisionId,_tmpReason,_tmpPreviousStatus,_tmpNewStatus,_tmpPreviousTxId,_tmpNewTxId,_tmpReplacementTxId,_tmpChangedAtMillis);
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

  // Lists the revisions of one event by ascending revision, oldest change first. An event with no
  // revisions yields an empty list.
  @Override
  public Object revisionsForEvent(final String walletRootId, final String eventId,
      final Continuation<? super List<PaymentLedgerRevisionEntity>> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM payment_ledger_revisions\n"
            + "        WHERE walletRootId = ? AND eventId = ?\n"
            + "        ORDER BY revision ASC\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindString(_argIndex, eventId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PaymentLedgerRevisionEntity>>() {
      @Override
      @NonNull
      public List<PaymentLedgerRevisionEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
          final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
          final int _cursorIndexOfRevisionId = CursorUtil.getColumnIndexOrThrow(_cursor, "revisionId");
          final int _cursorIndexOfReason = CursorUtil.getColumnIndexOrThrow(_cursor, "reason");
          final int _cursorIndexOfPreviousStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "previousStatus");
          final int _cursorIndexOfNewStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "newStatus");
          final int _cursorIndexOfPreviousTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "previousTxId");
          final int _cursorIndexOfNewTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "newTxId");
          final int _cursorIndexOfReplacementTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "replacementTxId");
          final int _cursorIndexOfChangedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "changedAtMillis");
          final List<PaymentLedgerRevisionEntity> _result = new ArrayList<PaymentLedgerRevisionEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PaymentLedgerRevisionEntity _item;
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpEventId;
            _tmpEventId = _cursor.getString(_cursorIndexOfEventId);
            final int _tmpRevision;
            _tmpRevision = _cursor.getInt(_cursorIndexOfRevision);
            final String _tmpRevisionId;
            _tmpRevisionId = _cursor.getString(_cursorIndexOfRevisionId);
            final String _tmpReason;
            _tmpReason = _cursor.getString(_cursorIndexOfReason);
            final String _tmpPreviousStatus;
            _tmpPreviousStatus = _cursor.getString(_cursorIndexOfPreviousStatus);
            final String _tmpNewStatus;
            _tmpNewStatus = _cursor.getString(_cursorIndexOfNewStatus);
            final String _tmpPreviousTxId;
            if (_cursor.isNull(_cursorIndexOfPreviousTxId)) {
              _tmpPreviousTxId = null;
            } else {
              _tmpPreviousTxId = _cursor.getString(_cursorIndexOfPreviousTxId);
            }
            final String _tmpNewTxId;
            if (_cursor.isNull(_cursorIndexOfNewTxId)) {
              _tmpNewTxId = null;
            } else {
              _tmpNewTxId = _cursor.getString(_cursorIndexOfNewTxId);
            }
            final String _tmpReplacementTxId;
            if (_cursor.isNull(_cursorIndexOfReplacementTxId)) {
              _tmpReplacementTxId = null;
            } else {
              _tmpReplacementTxId = _cursor.getString(_cursorIndexOfReplacementTxId);
            }
            final long _tmpChangedAtMillis;
            _tmpChangedAtMillis = _cursor.getLong(_cursorIndexOfChangedAtMillis);
            _item = new PaymentLedgerRevisionEntity(_tmpWalletRootId,_tmpEventId,_tmpRevision,_tmpRevisionId,_tmpReason,_tmpPreviousStatus,_tmpNewStatus,_tmpPreviousTxId,_tmpNewTxId,_tmpReplacementTxId,_tmpChangedAtMillis);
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

  // Lists every binding of a root grouped by eventId, then ordered by observedAtMillis and txId
  // within each event, so the order is the same across calls.
  @Override
  public Object bindingsForRoot(final String walletRootId,
      final Continuation<? super List<PaymentLedgerTransactionBindingEntity>> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM payment_ledger_tx_bindings\n"
            + "        WHERE walletRootId = ?\n"
            + "        ORDER BY eventId ASC, observedAtMillis ASC, txId ASC\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PaymentLedgerTransactionBindingEntity>>() {
      @Override
      @NonNull
      public List<PaymentLedgerTransactionBindingEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
          final int _cursorIndexOfTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "txId");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfReplacesTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "replacesTxId");
          final int _cursorIndexOfReplacedByTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "replacedByTxId");
          final int _cursorIndexOfObservedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "observedAtMillis");
          final int _cursorIndexOfAcceptedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "acceptedAtMillis");
          // txId and status are read directly as required strings. The links and acceptedAtMillis
          // are nullable and checked with isNull. acceptedAtMillis in particular would come back
          // as 0 without that check.
          final List<PaymentLedgerTransactionBindingEntity> _result = new ArrayList<PaymentLedgerTransactionBindingEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PaymentLedgerTransactionBindingEntity _item;
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpEventId;
            _tmpEventId = _cursor.getString(_cursorIndexOfEventId);
            final String _tmpTxId;
            _tmpTxId = _cursor.getString(_cursorIndexOfTxId);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpReplacesTxId;
            if (_cursor.isNull(_cursorIndexOfReplacesTxId)) {
              _tmpReplacesTxId = null;
            } else {
              _tmpReplacesTxId = _cursor.getString(_cursorIndexOfReplacesTxId);
            }
            final String _tmpReplacedByTxId;
            if (_cursor.isNull(_cursorIndexOfReplacedByTxId)) {
              _tmpReplacedByTxId = null;
            } else {
              _tmpReplacedByTxId = _cursor.getString(_cursorIndexOfReplacedByTxId);
            }
            final long _tmpObservedAtMillis;
            _tmpObservedAtMillis = _cursor.getLong(_cursorIndexOfObservedAtMillis);
            final Long _tmpAcceptedAtMillis;
            if (_cursor.isNull(_cursorIndexOfAcceptedAtMillis)) {
              _tmpAcceptedAtMillis = null;
            } else {
              _tmpAcceptedAtMillis = _cursor.getLong(_cursorIndexOfAcceptedAtMillis);
            }
            _item = new PaymentLedgerTransactionBindingEntity(_tmpWalletRootId,_tmpEventId,_tmpTxId,_tmpStatus,_tmpReplacesTxId,_tmpReplacedByTxId,_tmpObservedAtMillis,_tmpAcceptedAtMillis);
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

  // Lists the bindings of one event ordered by observedAtMillis and then txId, the order in which
  // the bindings were observed.
  @Override
  public Object bindingsForEvent(final String walletRootId, final String eventId,
      final Continuation<? super List<PaymentLedgerTransactionBindingEntity>> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM payment_ledger_tx_bindings\n"
            + "        WHERE walletRootId = ? AND eventId = ?\n"
            + "        ORDER BY observedAtMillis ASC, txId ASC\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindString(_argIndex, eventId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PaymentLedgerTransactionBindingEntity>>() {
      @Override
      @NonNull
      public List<PaymentLedgerTransactionBindingEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
          final int _cursorIndexOfTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "txId");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfReplacesTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "replacesTxId");
          final int _cursorIndexOfReplacedByTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "replacedByTxId");
          final int _cursorIndexOfObservedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "observedAtMillis");
          final int _cursorIndexOfAcceptedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "acceptedAtMillis");
          final List<PaymentLedgerTransactionBindingEntity> _result = new ArrayList<PaymentLedgerTransactionBindingEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PaymentLedgerTransactionBindingEntity _item;
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpEventId;
            _tmpEventId = _cursor.getString(_cursorIndexOfEventId);
            final String _tmpTxId;
            _tmpTxId = _cursor.getString(_cursorIndexOfTxId);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpReplacesTxId;
            if (_cursor.isNull(_cursorIndexOfReplacesTxId)) {
              _tmpReplacesTxId = null;
            } else {
              _tmpReplacesTxId = _cursor.getString(_cursorIndexOfReplacesTxId);
            }
            final String _tmpReplacedByTxId;
            if (_cursor.isNull(_cursorIndexOfReplacedByTxId)) {
              _tmpReplacedByTxId = null;
            } else {
              _tmpReplacedByTxId = _cursor.getString(_cursorIndexOfReplacedByTxId);
            }
            final long _tmpObservedAtMillis;
            _tmpObservedAtMillis = _cursor.getLong(_cursorIndexOfObservedAtMillis);
            final Long _tmpAcceptedAtMillis;
            if (_cursor.isNull(_cursorIndexOfAcceptedAtMillis)) {
              _tmpAcceptedAtMillis = null;
            } else {
              _tmpAcceptedAtMillis = _cursor.getLong(_cursorIndexOfAcceptedAtMillis);
            }
            _item = new PaymentLedgerTransactionBindingEntity(_tmpWalletRootId,_tmpEventId,_tmpTxId,_tmpStatus,_tmpReplacesTxId,_tmpReplacedByTxId,_tmpObservedAtMillis,_tmpAcceptedAtMillis);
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

  // Reports whether any of the four ledger tables holds a row for this root, and resumes with true
  // or false.
  @Override
  public Object rootHasRows(final String walletRootId,
      final Continuation<? super Boolean> $completion) {
    // The CASE turns the four EXISTS tests into a single 1 or 0. OR lets SQLite stop at the first
    // table that has a row, and the LIMIT 1 in each subquery stops each search at one match.
    final String _sql = "\n"
            + "        SELECT CASE WHEN\n"
            + "            EXISTS(\n"
            + "                SELECT 1 FROM payment_ledger_intents\n"
            + "                WHERE walletRootId = ?\n"
            + "                LIMIT 1\n"
            + "            ) OR\n"
            + "            EXISTS(\n"
            + "                SELECT 1 FROM payment_ledger_events\n"
            + "                WHERE walletRootId = ?\n"
            + "                LIMIT 1\n"
            + "            ) OR\n"
            + "            EXISTS(\n"
            + "                SELECT 1 FROM payment_ledger_revisions\n"
            + "                WHERE walletRootId = ?\n"
            + "                LIMIT 1\n"
            + "            ) OR\n"
            + "            EXISTS(\n"
            + "                SELECT 1 FROM payment_ledger_tx_bindings\n"
            + "                WHERE walletRootId = ?\n"
            + "                LIMIT 1\n"
            + "            )\n"
            + "        THEN 1 ELSE 0 END\n"
            + "        ";
    // Four slots, one per EXISTS subquery, each filled with the same walletRootId.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 3;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 4;
    _statement.bindString(_argIndex, walletRootId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Boolean>() {
      @Override
      @NonNull
      public Boolean call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Boolean _result;
          // A SELECT of a CASE expression returns one row, and moveToFirst is still checked. An
          // empty cursor falls back to false instead of throwing.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            // Column 0 is the CASE value. Any non-zero value maps to true, so 1 means the root has
            // data in at least one table.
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

  // Returns an empty list because every column here maps directly to a String, int, long, Integer
  // or Long, so the DAO needs no Room type converters.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
