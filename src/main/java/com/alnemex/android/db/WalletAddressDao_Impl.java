/*
 * Stores and queries rows of the SQLite table wallet_addresses through Room, and offers each
 * operation as a suspending call run by CoroutinesRoom.execute. The writes are insert, upsert, two
 * conditional claims, one conditional demotion and a delete per root. Each write runs on Room's
 * transaction path inside an explicit begin/succeed/end transaction, while each read runs outside
 * a transaction. The constructor builds the statements and adapters once, and every call on the
 * instance shares them. Each row read maps the same twenty columns back into a
 * WalletAddressEntity, turning 0/1 integers into booleans and SQL NULL into null for the optional
 * columns. The claim and demote updates are guarded state transitions: they change only rows still
 * in the expected state and return how many rows changed, so a zero tells the caller the row was
 * absent or had already moved on.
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
 * Implements WalletAddressDao against one RoomDatabase. From Java, every public method returns
 * Object because each is a Kotlin suspending function: its last parameter is the coroutine
 * continuation, and the value handed back is whatever CoroutinesRoom.execute returns for that
 * continuation.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class WalletAddressDao_Impl implements WalletAddressDao {
  // The database that every statement, transaction and query in this class runs against. It is
  // also handed to each adapter and shared statement so they compile their SQL on the same
  // connection pool.
  private final RoomDatabase __db;

  // Insert adapter whose SQL uses OR IGNORE, so a row that would break a uniqueness rule is
  // skipped silently instead of raising an error; only insert uses it.
  private final EntityInsertionAdapter<WalletAddressEntity> __insertionAdapterOfWalletAddressEntity;

  // Reusable compiled UPDATE that moves a reserved payments row to active;
  // claimPaymentAddressIfReserved binds, runs and releases it on each call.
  private final SharedSQLiteStatement __preparedStmtOfClaimPaymentAddressIfReserved;

  // Reusable compiled UPDATE that activates a reserved identity row only while all three of its
  // flags are still clear; used by claimCommunicationAddressIfReserved.
  private final SharedSQLiteStatement __preparedStmtOfClaimCommunicationAddressIfReserved;

  // Reusable compiled UPDATE that moves the current identity row to 'used' and clears its flags;
  // used by demoteCommunicationIdentityIfCurrent.
  private final SharedSQLiteStatement __preparedStmtOfDemoteCommunicationIdentityIfCurrent;

  // Reusable compiled DELETE for all rows of one wallet root; used by deleteForRoot.
  private final SharedSQLiteStatement __preparedStmtOfDeleteForRoot;

  // Pairs a plain INSERT with an UPDATE matched on address, so upsert can write an entity whether
  // or not a row with that address already exists.
  private final EntityUpsertionAdapter<WalletAddressEntity> __upsertionAdapterOfWalletAddressEntity;

  // Only creates the adapter and statement objects here. Each one supplies its SQL through
  // createQuery, which runs later, when a statement is first acquired, so no SQL is compiled
  // during construction.
  public WalletAddressDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // The column list in createQuery and the bind positions below must stay in the same order:
    // position 1 is walletRootId, position 20 is lastScannedAtMillis. Moving a column in one place
    // without the other would store values in the wrong columns.
    this.__insertionAdapterOfWalletAddressEntity = new EntityInsertionAdapter<WalletAddressEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR IGNORE turns a conflicting insert into a no-op. insert reports this through the
        // returned row id rather than through an exception.
        return "INSERT OR IGNORE INTO `wallet_addresses` (`walletRootId`,`address`,`publicKeyHex`,`network`,`derivationSchemeVersion`,`account`,`chain`,`addressIndex`,`compartment`,`role`,`label`,`state`,`activeForIdentity`,`activeForReceive`,`exposedToContacts`,`clusterId`,`createdAtMillis`,`firstSeenAtMillis`,`lastUsedAtMillis`,`lastScannedAtMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Binds all twenty placeholders from the entity. Booleans become 1 or 0. The five optional
      // fields (label, clusterId and the three later timestamps) become SQL NULL when absent. All
      // other fields are bound directly with no null check.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final WalletAddressEntity entity) {
        statement.bindString(1, entity.getWalletRootId());
        statement.bindString(2, entity.getAddress());
        statement.bindString(3, entity.getPublicKeyHex());
        statement.bindString(4, entity.getNetwork());
        statement.bindLong(5, entity.getDerivationSchemeVersion());
        statement.bindLong(6, entity.getAccount());
        statement.bindLong(7, entity.getChain());
        statement.bindLong(8, entity.getAddressIndex());
        statement.bindString(9, entity.getCompartment());
        statement.bindString(10, entity.getRole());
        // A missing label is stored as SQL NULL, so the read path's isNull check turns it back
        // into null rather than into some stored text.
        if (entity.getLabel() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getLabel());
        }
        statement.bindString(12, entity.getState());
        // SQLite has no boolean type, so each flag is stored as 1 for true and 0 for false. The
        // claim, demote, count and list statements compare these columns against exactly 0 or 1.
        final int _tmp = entity.getActiveForIdentity() ? 1 : 0;
        statement.bindLong(13, _tmp);
        final int _tmp_1 = entity.getActiveForReceive() ? 1 : 0;
        statement.bindLong(14, _tmp_1);
        final int _tmp_2 = entity.getExposedToContacts() ? 1 : 0;
        statement.bindLong(15, _tmp_2);
        // A null clusterId is stored as NULL. hasClusteredAddressForRoot relies on that, because
        // its IS NOT NULL test counts only rows given a real cluster id.
        if (entity.getClusterId() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getClusterId());
        }
        statement.bindLong(17, entity.getCreatedAtMillis());
        // The optional timestamps come back as boxed Long values. Testing for null before bindLong
        // avoids unboxing a null, which would throw a NullPointerException.
        if (entity.getFirstSeenAtMillis() == null) {
          statement.bindNull(18);
        } else {
          statement.bindLong(18, entity.getFirstSeenAtMillis());
        }
        if (entity.getLastUsedAtMillis() == null) {
          statement.bindNull(19);
        } else {
          statement.bindLong(19, entity.getLastUsedAtMillis());
        }
        if (entity.getLastScannedAtMillis() == null) {
          statement.bindNull(20);
        } else {
          statement.bindLong(20, entity.getLastScannedAtMillis());
        }
      }
    };
    // Payment claim: the caller chooses only the activeForReceive value. activeForIdentity and
    // exposedToContacts are always forced to 0 and state to 'active'.
    this.__preparedStmtOfClaimPaymentAddressIfReserved = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The state = 'reserved' condition makes this a one-time transition. Once a row is active,
        // the same call matches nothing and changes 0 rows. The compartment is fixed to 'payments'
        // in the SQL, while address, root, account, chain and role come from the caller.
        final String _query = "\n"
                + "        UPDATE wallet_addresses\n"
                + "        SET state = 'active',\n"
                + "            activeForIdentity = 0,\n"
                + "            activeForReceive = ?,\n"
                + "            exposedToContacts = 0\n"
                + "        WHERE address = ?\n"
                + "          AND walletRootId = ?\n"
                + "          AND compartment = 'payments'\n"
                + "          AND account = ?\n"
                + "          AND chain = ?\n"
                + "          AND role = ?\n"
                + "          AND state = 'reserved'\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfClaimCommunicationAddressIfReserved = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Unlike the payment claim, account is fixed at 2 and the row must also have all three
        // flags at 0. A reserved row that already carries any flag is left as it is, and the call
        // reports 0 changed rows.
        final String _query = "\n"
                + "        UPDATE wallet_addresses\n"
                + "        SET state = 'active',\n"
                + "            activeForIdentity = ?,\n"
                + "            activeForReceive = 0,\n"
                + "            exposedToContacts = 0\n"
                + "        WHERE address = ?\n"
                + "          AND walletRootId = ?\n"
                + "          AND compartment = 'identity'\n"
                + "          AND account = 2\n"
                + "          AND chain = ?\n"
                + "          AND role = ?\n"
                + "          AND state = 'reserved'\n"
                + "          AND activeForIdentity = 0\n"
                + "          AND activeForReceive = 0\n"
                + "          AND exposedToContacts = 0\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfDemoteCommunicationIdentityIfCurrent = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Changes only a row that is currently marked activeForIdentity = 1, with the other two
        // flags at 0, state active or used, account 2, chain 0 and role identity_receive. The row
        // becomes 'used' with every flag cleared, so a second identical call finds
        // activeForIdentity = 0 and changes nothing: 1 row, then 0.
        final String _query = "\n"
                + "        UPDATE wallet_addresses\n"
                + "        SET state = 'used',\n"
                + "            activeForIdentity = 0,\n"
                + "            activeForReceive = 0,\n"
                + "            exposedToContacts = 0\n"
                + "        WHERE address = ?\n"
                + "          AND walletRootId = ?\n"
                + "          AND compartment = 'identity'\n"
                + "          AND account = 2\n"
                + "          AND chain = 0\n"
                + "          AND role = 'identity_receive'\n"
                + "          AND state IN ('active', 'used')\n"
                + "          AND activeForIdentity = 1\n"
                + "          AND activeForReceive = 0\n"
                + "          AND exposedToContacts = 0\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteForRoot = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes every row whose walletRootId matches, in a single statement. Rows of other roots
        // are untouched.
        final String _query = "DELETE FROM wallet_addresses WHERE walletRootId = ?";
        return _query;
      }
    };
    // On upsert, the upsertion adapter first runs the insert adapter. If that insert fails with a
    // uniqueness constraint error, it runs the update adapter for the same entity instead. Other
    // errors are not turned into an update.
    this.__upsertionAdapterOfWalletAddressEntity = new EntityUpsertionAdapter<WalletAddressEntity>(new EntityInsertionAdapter<WalletAddressEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // A plain INSERT with no conflict clause. A duplicate raises the constraint error that the
        // upsertion adapter catches to switch to the update. With OR IGNORE here, the update would
        // never run.
        return "INSERT INTO `wallet_addresses` (`walletRootId`,`address`,`publicKeyHex`,`network`,`derivationSchemeVersion`,`account`,`chain`,`addressIndex`,`compartment`,`role`,`label`,`state`,`activeForIdentity`,`activeForReceive`,`exposedToContacts`,`clusterId`,`createdAtMillis`,`firstSeenAtMillis`,`lastUsedAtMillis`,`lastScannedAtMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Same twenty bindings, in the same order, as the insert-or-ignore adapter. Both must be
      // changed together with their column lists.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final WalletAddressEntity entity) {
        statement.bindString(1, entity.getWalletRootId());
        statement.bindString(2, entity.getAddress());
        statement.bindString(3, entity.getPublicKeyHex());
        statement.bindString(4, entity.getNetwork());
        statement.bindLong(5, entity.getDerivationSchemeVersion());
        statement.bindLong(6, entity.getAccount());
        statement.bindLong(7, entity.getChain());
        statement.bindLong(8, entity.getAddressIndex());
        statement.bindString(9, entity.getCompartment());
        statement.bindString(10, entity.getRole());
        if (entity.getLabel() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getLabel());
        }
        statement.bindString(12, entity.getState());
        final int _tmp = entity.getActiveForIdentity() ? 1 : 0;
        statement.bindLong(13, _tmp);
        final int _tmp_1 = entity.getActiveForReceive() ? 1 : 0;
        statement.bindLong(14, _tmp_1);
        final int _tmp_2 = entity.getExposedToContacts() ? 1 : 0;
        statement.bindLong(15, _tmp_2);
        if (entity.getClusterId() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getClusterId());
        }
        statement.bindLong(17, entity.getCreatedAtMillis());
        if (entity.getFirstSeenAtMillis() == null) {
          statement.bindNull(18);
        } else {
          statement.bindLong(18, entity.getFirstSeenAtMillis());
        }
        if (entity.getLastUsedAtMillis() == null) {
          statement.bindNull(19);
        } else {
          statement.bindLong(19, entity.getLastUsedAtMillis());
        }
        if (entity.getLastScannedAtMillis() == null) {
          statement.bindNull(20);
        } else {
          statement.bindLong(20, entity.getLastScannedAtMillis());
        }
      }
    }, new EntityDeletionOrUpdateAdapter<WalletAddressEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Overwrites every column of the row whose address equals the entity's address, including
        // flags, state and timestamps. On this path a row is found by address alone, not by root
        // or position.
        return "UPDATE `wallet_addresses` SET `walletRootId` = ?,`address` = ?,`publicKeyHex` = ?,`network` = ?,`derivationSchemeVersion` = ?,`account` = ?,`chain` = ?,`addressIndex` = ?,`compartment` = ?,`role` = ?,`label` = ?,`state` = ?,`activeForIdentity` = ?,`activeForReceive` = ?,`exposedToContacts` = ?,`clusterId` = ?,`createdAtMillis` = ?,`firstSeenAtMillis` = ?,`lastUsedAtMillis` = ?,`lastScannedAtMillis` = ? WHERE `address` = ?";
      }

      // Positions 1 to 20 follow the SET list; position 21 fills the WHERE address condition.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final WalletAddressEntity entity) {
        statement.bindString(1, entity.getWalletRootId());
        statement.bindString(2, entity.getAddress());
        statement.bindString(3, entity.getPublicKeyHex());
        statement.bindString(4, entity.getNetwork());
        statement.bindLong(5, entity.getDerivationSchemeVersion());
        statement.bindLong(6, entity.getAccount());
        statement.bindLong(7, entity.getChain());
        statement.bindLong(8, entity.getAddressIndex());
        statement.bindString(9, entity.getCompartment());
        statement.bindString(10, entity.getRole());
        if (entity.getLabel() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getLabel());
        }
        statement.bindString(12, entity.getState());
        final int _tmp = entity.getActiveForIdentity() ? 1 : 0;
        statement.bindLong(13, _tmp);
        final int _tmp_1 = entity.getActiveForReceive() ? 1 : 0;
        statement.bindLong(14, _tmp_1);
        final int _tmp_2 = entity.getExposedToContacts() ? 1 : 0;
        statement.bindLong(15, _tmp_2);
        if (entity.getClusterId() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getClusterId());
        }
        statement.bindLong(17, entity.getCreatedAtMillis());
        if (entity.getFirstSeenAtMillis() == null) {
          statement.bindNull(18);
        } else {
          statement.bindLong(18, entity.getFirstSeenAtMillis());
        }
        if (entity.getLastUsedAtMillis() == null) {
          statement.bindNull(19);
        } else {
          statement.bindLong(19, entity.getLastUsedAtMillis());
        }
        if (entity.getLastScannedAtMillis() == null) {
          statement.bindNull(20);
        } else {
          statement.bindLong(20, entity.getLastScannedAtMillis());
        }
        // The key comes from the same getter as the SET value at position 2. The matched address
        // and the written address are therefore always equal, and an upsert never changes a row's
        // address.
        statement.bindString(21, entity.getAddress());
      }
    });
  }

  // Writes one row and returns its new row id. When OR IGNORE skipped the row because of a
  // conflict, no row is written and the id comes back as -1, so a caller can tell a duplicate from
  // a fresh insert without an exception. The existing row is not modified; use upsert for that.
  @Override
  public Object insert(final WalletAddressEntity address,
      final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        // The order is begin, mark successful, end in finally. If the insert throws,
        // setTransactionSuccessful is never reached and endTransaction rolls the write back.
        __db.beginTransaction();
        try {
          final Long _result = __insertionAdapterOfWalletAddressEntity.insertAndReturnId(address);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Returns how many rows went from reserved to active. 0 means no row matched: the address is
  // unknown, it belongs to another root, account, chain or role, or it was already claimed. For
  // example, a reserved row claimed twice with the same arguments gives 1 and then 0, which lets
  // concurrent claimers detect that they lost.
  @Override
  public Object claimPaymentAddressIfReserved(final String address, final String walletRootId,
      final int account, final int chain, final String role, final boolean activeForReceive,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        // The shared statement is taken before binding and returned in the outer finally. It goes
        // back for reuse even when binding, the update or the transaction throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfClaimPaymentAddressIfReserved.acquire();
        int _argIndex = 1;
        // Placeholder 1 is activeForReceive because its ? comes first in the SET clause. The WHERE
        // placeholders follow in order: address, walletRootId, account, chain, role. Reordering
        // the SQL means renumbering these indexes.
        final int _tmp = activeForReceive ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        _stmt.bindString(_argIndex, address);
        _argIndex = 3;
        _stmt.bindString(_argIndex, walletRootId);
        _argIndex = 4;
        _stmt.bindLong(_argIndex, account);
        _argIndex = 5;
        _stmt.bindLong(_argIndex, chain);
        _argIndex = 6;
        _stmt.bindString(_argIndex, role);
        try {
          // The transaction opens only after binding, because binding touches the statement object
          // and not the database.
          __db.beginTransaction();
          try {
            // executeUpdateDelete returns the number of rows the UPDATE changed, and that number
            // is passed straight back as the method's result.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfClaimPaymentAddressIfReserved.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns how many identity rows were activated. The SQL fixes account at 2, so there is no
  // account parameter. A row is claimed only if it is reserved and all three flags are still 0;
  // otherwise the result is 0 and nothing changes.
  @Override
  public Object claimCommunicationAddressIfReserved(final String address,
      final String walletRootId, final int chain, final String role,
      final boolean activeForIdentity, final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClaimCommunicationAddressIfReserved.acquire();
        int _argIndex = 1;
        // Placeholder order: activeForIdentity from the SET clause, then address, walletRootId,
        // chain and role from the WHERE clause.
        final int _tmp = activeForIdentity ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        _stmt.bindString(_argIndex, address);
        _argIndex = 3;
        _stmt.bindString(_argIndex, walletRootId);
        _argIndex = 4;
        _stmt.bindLong(_argIndex, chain);
        _argIndex = 5;
        _stmt.bindString(_argIndex, role);
        try {
          __db.beginTransaction();
          try {
            // The count of changed rows is the whole result: with matching arguments, a second
            // claim of the same row changes nothing because its state is no longer 'reserved'.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfClaimCommunicationAddressIfReserved.release(_stmt);
        }
      }
    }, $completion);
  }

  // Takes only an address and a root because every other condition is fixed in the SQL. Returns
  // the number of rows demoted: 0 means the address was not a current identity row for that root,
  // for instance because it was demoted already. A demoted row keeps state 'used' but drops out of
  // countActiveCommunicationIdentities and listActiveCommunicationIdentities, because its
  // activeForIdentity is now 0.
  @Override
  public Object demoteCommunicationIdentityIfCurrent(final String address,
      final String walletRootId, final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        // The statement is bound with just two values, address then walletRootId, in the order of
        // their placeholders in the WHERE clause.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDemoteCommunicationIdentityIfCurrent.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, address);
        _argIndex = 2;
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
          // Releasing in finally returns the shared statement for reuse even when the update or
          // the commit throws.
          __preparedStmtOfDemoteCommunicationIdentityIfCurrent.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns how many rows were removed. A root with no rows deletes nothing and returns 0, so the
  // call can be repeated harmlessly.
  @Override
  public Object deleteForRoot(final String walletRootId,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        // The single placeholder is the root id, and each delete binds it afresh on the shared
        // statement.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteForRoot.acquire();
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
          __preparedStmtOfDeleteForRoot.release(_stmt);
        }
      }
    }, $completion);
  }

  // Inserts the entity or, on a uniqueness conflict, overwrites the row with the same address with
  // every field of the entity. Unlike insert, this replaces existing flags, state and timestamps.
  // It returns Unit because no id or count is reported.
  @Override
  public Object upsert(final WalletAddressEntity address,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The insert attempt and any fallback update both run inside this one transaction, so a
          // failure in either is rolled back together.
          __upsertionAdapterOfWalletAddressEntity.upsert(address);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Looks up a row by address and returns null when there is none. LIMIT 1 means at most one
  // matching row is read.
  @Override
  public Object get(final String address,
      final Continuation<? super WalletAddressEntity> $completion) {
    final String _sql = "SELECT * FROM wallet_addresses WHERE address = ? LIMIT 1";
    // The query object is acquired and bound on the calling thread before dispatch. It is released
    // in the callable's finally, after the cursor is closed, so it is freed however the read ends.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, address);
    // CoroutinesRoom.execute cancels this signal when the calling coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false: reads run without a transaction, unlike the write methods above.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<WalletAddressEntity>() {
      @Override
      @Nullable
      public WalletAddressEntity call() throws Exception {
        // The third argument false means the cursor is read directly rather than copied into
        // memory first. It stays open until the finally below.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once per query rather than assumed.
          // getColumnIndexOrThrow throws at once if the result lacks any expected column, instead
          // of reading the wrong one.
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
          final int _cursorIndexOfPublicKeyHex = CursorUtil.getColumnIndexOrThrow(_cursor, "publicKeyHex");
          final int _cursorIndexOfNetwork = CursorUtil.getColumnIndexOrThrow(_cursor, "network");
          final int _cursorIndexOfDerivationSchemeVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "derivationSchemeVersion");
          final int _cursorIndexOfAccount = CursorUtil.getColumnIndexOrThrow(_cursor, "account");
          final int _cursorIndexOfChain = CursorUtil.getColumnIndexOrThrow(_cursor, "chain");
          final int _cursorIndexOfAddressIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "addressIndex");
          final int _cursorIndexOfCompartment = CursorUtil.getColumnIndexOrThrow(_cursor, "compartment");
          final int _cursorIndexOfRole = CursorUtil.getColumnIndexOrThrow(_cursor, "role");
          final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfActiveForIdentity = CursorUtil.getColumnIndexOrThrow(_cursor, "activeForIdentity");
          final int _cursorIndexOfActiveForReceive = CursorUtil.getColumnIndexOrThrow(_cursor, "activeForReceive");
          final int _cursorIndexOfExposedToContacts = CursorUtil.getColumnIndexOrThrow(_cursor, "exposedToContacts");
          final int _cursorIndexOfClusterId = CursorUtil.getColumnIndexOrThrow(_cursor, "clusterId");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfFirstSeenAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "firstSeenAtMillis");
          final int _cursorIndexOfLastUsedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUsedAtMillis");
          final int _cursorIndexOfLastScannedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "lastScannedAtMillis");
          final WalletAddressEntity _result;
          // moveToFirst returns false on an empty result, and that is how an unknown address
          // becomes a null return instead of an exception.
          if (_cursor.moveToFirst()) {
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpAddress;
            _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            final String _tmpPublicKeyHex;
            _tmpPublicKeyHex = _cursor.getString(_cursorIndexOfPublicKeyHex);
            final String _tmpNetwork;
            _tmpNetwork = _cursor.getString(_cursorIndexOfNetwork);
            final int _tmpDerivationSchemeVersion;
            _tmpDerivationSchemeVersion = _cursor.getInt(_cursorIndexOfDerivationSchemeVersion);
            final int _tmpAccount;
            _tmpAccount = _cursor.getInt(_cursorIndexOfAccount);
            final int _tmpChain;
            _tmpChain = _cursor.getInt(_cursorIndexOfChain);
            final int _tmpAddressIndex;
            _tmpAddressIndex = _cursor.getInt(_cursorIndexOfAddressIndex);
            final String _tmpCompartment;
            _tmpCompartment = _cursor.getString(_cursorIndexOfCompartment);
            final String _tmpRole;
            _tmpRole = _cursor.getString(_cursorIndexOfRole);
            final String _tmpLabel;
            // The optional columns are tested with isNull first, so SQL NULL comes back as null
            // and stays distinct from any stored value. The required columns are read without this
            // test.
            if (_cursor.isNull(_cursorIndexOfLabel)) {
              _tmpLabel = null;
            } else {
              _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
            }
            final String _tmpState;
            _tmpState = _cursor.getString(_cursorIndexOfState);
            final boolean _tmpActiveForIdentity;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfActiveForIdentity);
            // Any non-zero integer reads as true, so only 0 means false. This matches the 1/0
            // written by every bind method.
            _tmpActiveForIdentity = _tmp != 0;
            final boolean _tmpActiveForReceive;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfActiveForReceive);
            _tmpActiveForReceive = _tmp_1 != 0;
            final boolean _tmpExposedToContacts;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfExposedToContacts);
            _tmpExposedToContacts = _tmp_2 != 0;
            final String _tmpClusterId;
            if (_cursor.isNull(_cursorIndexOfClusterId)) {
              _tmpClusterId = null;
            } else {
              _tmpClusterId = _cursor.getString(_cursorIndexOfClusterId);
            }
            final long _tmpCreatedAtMillis;
            // createdAtMillis is required and read as a primitive long, unlike the three optional
            // timestamps that follow.
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final Long _tmpFirstSeenAtMillis;
            if (_cursor.isNull(_cursorIndexOfFirstSeenAtMillis)) {
              _tmpFirstSeenAtMillis = null;
            } else {
              _tmpFirstSeenAtMillis = _cursor.getLong(_cursorIndexOfFirstSeenAtMillis);
            }
            final Long _tmpLastUsedAtMillis;
            if (_cursor.isNull(_cursorIndexOfLastUsedAtMillis)) {
              _tmpLastUsedAtMillis = null;
            } else {
              _tmpLastUsedAtMillis = _cursor.getLong(_cursorIndexOfLastUsedAtMillis);
            }
            final Long _tmpLastScannedAtMillis;
            if (_cursor.isNull(_cursorIndexOfLastScannedAtMillis)) {
              _tmpLastScannedAtMillis = null;
            } else {
              _tmpLastScannedAtMillis = _cursor.getLong(_cursorIndexOfLastScannedAtMillis);
            }
            // The constructor arguments follow the same column order the bind methods use, from
            // walletRootId through lastScannedAtMillis.
            _result = new WalletAddressEntity(_tmpWalletRootId,_tmpAddress,_tmpPublicKeyHex,_tmpNetwork,_tmpDerivationSchemeVersion,_tmpAccount,_tmpChain,_tmpAddressIndex,_tmpCompartment,_tmpRole,_tmpLabel,_tmpState,_tmpActiveForIdentity,_tmpActiveForReceive,_tmpExposedToContacts,_tmpClusterId,_tmpCreatedAtMillis,_tmpFirstSeenAtMillis,_tmpLastUsedAtMillis,_tmpLastScannedAtMillis);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed before the query is released, in finally, so both are freed even
          // if mapping a column throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Finds the row stored at the position given by root, account, chain and addressIndex, and
  // returns null if that position has no row. With LIMIT 1, only one row is returned even if
  // several share the position; without an ORDER BY, which one is not defined by this query.
  @Override
  public Object getByPath(final String walletRootId, final int account, final int chain,
      final int addressIndex, final Continuation<? super WalletAddressEntity> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM wallet_addresses\n"
            + "        WHERE walletRootId = ?\n"
            + "          AND account = ?\n"
            + "          AND chain = ?\n"
            + "          AND addressIndex = ?\n"
            + "        LIMIT 1\n"
            + "        ";
    // The 4 is the number of ? placeholders in the SQL and must change with it. The bindings
    // follow in WHERE order: root, account, chain, addressIndex.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, account);
    _argIndex = 3;
    _statement.bindLong(_argIndex, chain);
    _argIndex = 4;
    _statement.bindLong(_argIndex, addressIndex);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<WalletAddressEntity>() {
      @Override
      @Nullable
      public WalletAddressEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
          final int _cursorIndexOfPublicKeyHex = CursorUtil.getColumnIndexOrThrow(_cursor, "publicKeyHex");
          final int _cursorIndexOfNetwork = CursorUtil.getColumnIndexOrThrow(_cursor, "network");
          final int _cursorIndexOfDerivationSchemeVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "derivationSchemeVersion");
          final int _cursorIndexOfAccount = CursorUtil.getColumnIndexOrThrow(_cursor, "account");
          final int _cursorIndexOfChain = CursorUtil.getColumnIndexOrThrow(_cursor, "chain");
          final int _cursorIndexOfAddressIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "addressIndex");
          final int _cursorIndexOfCompartment = CursorUtil.getColumnIndexOrThrow(_cursor, "compartment");
          final int _cursorIndexOfRole = CursorUtil.getColumnIndexOrThrow(_cursor, "role");
          final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfActiveForIdentity = CursorUtil.getColumnIndexOrThrow(_cursor, "activeForIdentity");
          final int _cursorIndexOfActiveForReceive = CursorUtil.getColumnIndexOrThrow(_cursor, "activeForReceive");
          final int _cursorIndexOfExposedToContacts = CursorUtil.getColumnIndexOrThrow(_cursor, "exposedToContacts");
          final int _cursorIndexOfClusterId = CursorUtil.getColumnIndexOrThrow(_cursor, "clusterId");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfFirstSeenAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "firstSeenAtMillis");
          final int _cursorIndexOfLastUsedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUsedAtMillis");
          final int _cursorIndexOfLastScannedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "lastScannedAtMillis");
          final WalletAddressEntity _result;
          // The same empty-cursor check as in get: a position with no row yields null.
          if (_cursor.moveToFirst()) {
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpAddress;
            _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            final String _tmpPublicKeyHex;
            _tmpPublicKeyHex = _cursor.getString(_cursorIndexOfPublicKeyHex);
            final String _tmpNetwork;
            _tmpNetwork = _cursor.getString(_cursorIndexOfNetwork);
            final int _tmpDerivationSchemeVersion;
            _tmpDerivationSchemeVersion = _cursor.getInt(_cursorIndexOfDerivationSchemeVersion);
            final int _tmpAccount;
            _tmpAccount = _cursor.getInt(_cursorIndexOfAccount);
            final int _tmpChain;
            _tmpChain = _cursor.getInt(_cursorIndexOfChain);
            final int _tmpAddressIndex;
            _tmpAddressIndex = _cursor.getInt(_cursorIndexOfAddressIndex);
            final String _tmpCompartment;
            _tmpCompartment = _cursor.getString(_cursorIndexOfCompartment);
            final String _tmpRole;
            _tmpRole = _cursor.getString(_cursorIndexOfRole);
            final String _tmpLabel;
            if (_cursor.isNull(_cursorIndexOfLabel)) {
              _tmpLabel = null;
            } else {
              _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
            }
            final String _tmpState;
            _tmpState = _cursor.getString(_cursorIndexOfState);
            final boolean _tmpActiveForIdentity;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfActiveForIdentity);
            _tmpActiveForIdentity = _tmp != 0;
            final boolean _tmpActiveForReceive;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfActiveForReceive);
            _tmpActiveForReceive = _tmp_1 != 0;
            final boolean _tmpExposedToContacts;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfExposedToContacts);
            _tmpExposedToContacts = _tmp_2 != 0;
            final String _tmpClusterId;
            if (_cursor.isNull(_cursorIndexOfClusterId)) {
              _tmpClusterId = null;
            } else {
              _tmpClusterId = _cursor.getString(_cursorIndexOfClusterId);
            }
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final Long _tmpFirstSeenAtMillis;
            if (_cursor.isNull(_cursorIndexOfFirstSeenAtMillis)) {
              _tmpFirstSeenAtMillis = null;
            } else {
              _tmpFirstSeenAtMillis = _cursor.getLong(_cursorIndexOfFirstSeenAtMillis);
            }
            final Long _tmpLastUsedAtMillis;
            if (_cursor.isNull(_cursorIndexOfLastUsedAtMillis)) {
              _tmpLastUsedAtMillis = null;
            } else {
              _tmpLastUsedAtMillis = _cursor.getLong(_cursorIndexOfLastUsedAtMillis);
            }
            final Long _tmpLastScannedAtMillis;
            if (_cursor.isNull(_cursorIndexOfLastScannedAtMillis)) {
              _tmpLastScannedAtMillis = null;
            } else {
              _tmpLastScannedAtMillis = _cursor.getLong(_cursorIndexOfLastScannedAtMillis);
            }
            _result = new WalletAddressEntity(_tmpWalletRootId,_tmpAddress,_tmpPublicKeyHex,_tmpNetwork,_tmpDerivationSchemeVersion,_tmpAccount,_tmpChain,_tmpAddressIndex,_tmpCompartment,_tmpRole,_tmpLabel,_tmpState,_tmpActiveForIdentity,_tmpActiveForReceive,_tmpExposedToContacts,_tmpClusterId,_tmpCreatedAtMillis,_tmpFirstSeenAtMillis,_tmpLastUsedAtMillis,_tmpLastScannedAtMillis);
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

  // Returns every row for one root, never null; an unknown root yields an empty list. Rows sort by
  // account, then chain, then addressIndex, with address only breaking ties. For example, rows at
  // (account, chain, index) (2,0,0), (1,0,5) and (1,0,2) come back as (1,0,2), (1,0,5), (2,0,0).
  @Override
  public Object listForRoot(final String walletRootId,
      final Continuation<? super List<WalletAddressEntity>> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM wallet_addresses\n"
            + "        WHERE walletRootId = ?\n"
            + "        ORDER BY account ASC, chain ASC, addressIndex ASC, address ASC\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The root id is the only bound value; ordering is fixed in the SQL.
    _statement.bindString(_argIndex, walletRootId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<WalletAddressEntity>>() {
      @Override
      @NonNull
      public List<WalletAddressEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
          final int _cursorIndexOfPublicKeyHex = CursorUtil.getColumnIndexOrThrow(_cursor, "publicKeyHex");
          final int _cursorIndexOfNetwork = CursorUtil.getColumnIndexOrThrow(_cursor, "network");
          final int _cursorIndexOfDerivationSchemeVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "derivationSchemeVersion");
          final int _cursorIndexOfAccount = CursorUtil.getColumnIndexOrThrow(_cursor, "account");
          final int _cursorIndexOfChain = CursorUtil.getColumnIndexOrThrow(_cursor, "chain");
          final int _cursorIndexOfAddressIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "addressIndex");
          final int _cursorIndexOfCompartment = CursorUtil.getColumnIndexOrThrow(_cursor, "compartment");
          final int _cursorIndexOfRole = CursorUtil.getColumnIndexOrThrow(_cursor, "role");
          final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfActiveForIdentity = CursorUtil.getColumnIndexOrThrow(_cursor, "activeForIdentity");
          final int _cursorIndexOfActiveForReceive = CursorUtil.getColumnIndexOrThrow(_cursor, "activeForReceive");
          final int _cursorIndexOfExposedToContacts = CursorUtil.getColumnIndexOrThrow(_cursor, "exposedToContacts");
          final int _cursorIndexOfClusterId = CursorUtil.getColumnIndexOrThrow(_cursor, "clusterId");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfFirstSeenAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "firstSeenAtMillis");
          final int _cursorIndexOfLastUsedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUsedAtMillis");
          final int _cursorIndexOfLastScannedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "lastScannedAtMillis");
          // The list is sized to the cursor's row count up front. moveToNext starts before the
          // first row, so the loop visits each row exactly once, and on an empty result it never
          // runs.
          final List<WalletAddressEntity> _result = new ArrayList<WalletAddressEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final WalletAddressEntity _item;
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpAddress;
            _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            final String _tmpPublicKeyHex;
            _tmpPublicKeyHex = _cursor.getString(_cursorIndexOfPublicKeyHex);
            final String _tmpNetwork;
            _tmpNetwork = _cursor.getString(_cursorIndexOfNetwork);
            final int _tmpDerivationSchemeVersion;
            _tmpDerivationSchemeVersion = _cursor.getInt(_cursorIndexOfDerivationSchemeVersion);
            final int _tmpAccount;
            _tmpAccount = _cursor.getInt(_cursorIndexOfAccount);
            final int _tmpChain;
            _tmpChain = _cursor.getInt(_cursorIndexOfChain);
            final int _tmpAddressIndex;
            _tmpAddressIndex = _cursor.getInt(_cursorIndexOfAddressIndex);
            final String _tmpCompartment;
            _tmpCompartment = _cursor.getString(_cursorIndexOfCompartment);
            final String _tmpRole;
            _tmpRole = _cursor.getString(_cursorIndexOfRole);
            final String _tmpLabel;
            if (_cursor.isNull(_cursorIndexOfLabel)) {
              _tmpLabel = null;
            } else {
              _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
            }
            final String _tmpState;
            _tmpState = _cursor.getString(_cursorIndexOfState);
            final boolean _tmpActiveForIdentity;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfActiveForIdentity);
            _tmpActiveForIdentity = _tmp != 0;
            final boolean _tmpActiveForReceive;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfActiveForReceive);
            _tmpActiveForReceive = _tmp_1 != 0;
            final boolean _tmpExposedToContacts;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfExposedToContacts);
            _tmpExposedToContacts = _tmp_2 != 0;
            final String _tmpClusterId;
            if (_cursor.isNull(_cursorIndexOfClusterId)) {
              _tmpClusterId = null;
            } else {
              _tmpClusterId = _cursor.getString(_cursorIndexOfClusterId);
            }
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final Long _tmpFirstSeenAtMillis;
            if (_cursor.isNull(_cursorIndexOfFirstSeenAtMillis)) {
              _tmpFirstSeenAtMillis = null;
            } else {
              _tmpFirstSeenAtMillis = _cursor.getLong(_cursorIndexOfFirstSeenAtMillis);
            }
            final Long _tmpLastUsedAtMillis;
            if (_cursor.isNull(_cursorIndexOfLastUsedAtMillis)) {
              _tmpLastUsedAtMillis = null;
            } else {
              _tmpLastUsedAtMillis = _cursor.getLong(_cursorIndexOfLastUsedAtMillis);
            }
            final Long _tmpLastScannedAtMillis;
            if (_cursor.isNull(_cursorIndexOfLastScannedAtMillis)) {
              _tmpLastScannedAtMillis = null;
            } else {
              _tmpLastScannedAtMillis = _cursor.getLong(_cursorIndexOfLastScannedAtMillis);
            }
            _item = new WalletAddressEntity(_tmpWalletRootId,_tmpAddress,_tmpPublicKeyHex,_tmpNetwork,_tmpDerivationSchemeVersion,_tmpAccount,_tmpChain,_tmpAddressIndex,_tmpCompartment,_tmpRole,_tmpLabel,_tmpState,_tmpActiveForIdentity,_tmpActiveForReceive,_tmpExposedToContacts,_tmpClusterId,_tmpCreatedAtMillis,_tmpFirstSeenAtMillis,_tmpLastUsedAtMillis,_tmpLastScannedAtMillis);
            // Rows are added in cursor order, so the list keeps the ORDER BY sequence.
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

  // Reports whether the root has any payments row on account 1, whatever its state, chain or role.
  // EXISTS yields a single 0 or 1, which is read as a boolean.
  @Override
  public Object hasPaymentAddressForRoot(final String walletRootId,
      final Continuation<? super Boolean> $completion) {
    final String _sql = "\n"
            + "        SELECT EXISTS(\n"
            + "            SELECT 1 FROM wallet_addresses\n"
            + "            WHERE walletRootId = ?\n"
            + "              AND compartment = 'payments'\n"
            + "              AND account = 1\n"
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
          // SELECT EXISTS always returns exactly one row. The false branch only guards against an
          // empty cursor.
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

  // The same test for identity rows on account 2. It is independent of hasPaymentAddressForRoot,
  // so a root can have either kind, both or neither.
  @Override
  public Object hasCommunicationIdentityAddressForRoot(final String walletRootId,
      final Continuation<? super Boolean> $completion) {
    final String _sql = "\n"
            + "        SELECT EXISTS(\n"
            + "            SELECT 1 FROM wallet_addresses\n"
            + "            WHERE walletRootId = ?\n"
            + "              AND compartment = 'identity'\n"
            + "              AND account = 2\n"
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
          // The single EXISTS value is 1 when a matching row was found and 0 otherwise, so != 0
          // gives the answer directly.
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

  // True when at least one row of the root has a non-NULL clusterId. Rows stored with a null
  // clusterId never count, whatever their other columns hold.
  @Override
  public Object hasClusteredAddressForRoot(final String walletRootId,
      final Continuation<? super Boolean> $completion) {
    final String _sql = "\n"
            + "        SELECT EXISTS(\n"
            + "            SELECT 1 FROM wallet_addresses\n"
            + "            WHERE walletRootId = ?\n"
            + "              AND clusterId IS NOT NULL\n"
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

  // Lists the rows of one root, account and chain across every compartment, role and state,
  // ordered by addressIndex with address breaking ties. Returns an empty list when that branch has
  // no rows.
  @Override
  public Object listForBranch(final String walletRootId, final int account, final int chain,
      final Continuation<? super List<WalletAddressEntity>> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM wallet_addresses\n"
            + "        WHERE walletRootId = ?\n"
            + "          AND account = ?\n"
            + "          AND chain = ?\n"
            + "        ORDER BY addressIndex ASC, address ASC\n"
            + "        ";
    // Three placeholders: root, account and chain, bound in WHERE order.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, account);
    _argIndex = 3;
    _statement.bindLong(_argIndex, chain);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<WalletAddressEntity>>() {
      @Override
      @NonNull
      public List<WalletAddressEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
          final int _cursorIndexOfPublicKeyHex = CursorUtil.getColumnIndexOrThrow(_cursor, "publicKeyHex");
          final int _cursorIndexOfNetwork = CursorUtil.getColumnIndexOrThrow(_cursor, "network");
          final int _cursorIndexOfDerivationSchemeVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "derivationSchemeVersion");
          final int _cursorIndexOfAccount = CursorUtil.getColumnIndexOrThrow(_cursor, "account");
          final int _cursorIndexOfChain = CursorUtil.getColumnIndexOrThrow(_cursor, "chain");
          final int _cursorIndexOfAddressIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "addressIndex");
          final int _cursorIndexOfCompartment = CursorUtil.getColumnIndexOrThrow(_cursor, "compartment");
          final int _cursorIndexOfRole = CursorUtil.getColumnIndexOrThrow(_cursor, "role");
          final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfActiveForIdentity = CursorUtil.getColumnIndexOrThrow(_cursor, "activeForIdentity");
          final int _cursorIndexOfActiveForReceive = CursorUtil.getColumnIndexOrThrow(_cursor, "activeForReceive");
          final int _cursorIndexOfExposedToContacts = CursorUtil.getColumnIndexOrThrow(_cursor, "exposedToContacts");
          final int _cursorIndexOfClusterId = CursorUtil.getColumnIndexOrThrow(_cursor, "clusterId");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfFirstSeenAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "firstSeenAtMillis");
          final int _cursorIndexOfLastUsedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUsedAtMillis");
          final int _cursorIndexOfLastScannedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "lastScannedAtMillis");
          // Pre-sized from the cursor's count; the loop below maps each row once in index order.
          final List<WalletAddressEntity> _result = new ArrayList<WalletAddressEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final WalletAddressEntity _item;
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpAddress;
            _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            final String _tmpPublicKeyHex;
            _tmpPublicKeyHex = _cursor.getString(_cursorIndexOfPublicKeyHex);
            final String _tmpNetwork;
            _tmpNetwork = _cursor.getString(_cursorIndexOfNetwork);
            final int _tmpDerivationSchemeVersion;
            _tmpDerivationSchemeVersion = _cursor.getInt(_cursorIndexOfDerivationSchemeVersion);
            final int _tmpAccount;
            _tmpAccount = _cursor.getInt(_cursorIndexOfAccount);
            final int _tmpChain;
            _tmpChain = _cursor.getInt(_cursorIndexOfChain);
            final int _tmpAddressIndex;
            _tmpAddressIndex = _cursor.getInt(_cursorIndexOfAddressIndex);
            final String _tmpCompartment;
            _tmpCompartment = _cursor.getString(_cursorIndexOfCompartment);
            final String _tmpRole;
            _tmpRole = _cursor.getString(_cursorIndexOfRole);
            final String _tmpLabel;
            if (_cursor.isNull(_cursorIndexOfLabel)) {
              _tmpLabel = null;
            } else {
              _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
            }
            final String _tmpState;
            _tmpState = _cursor.getString(_cursorIndexOfState);
            final boolean _tmpActiveForIdentity;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfActiveForIdentity);
            _tmpActiveForIdentity = _tmp != 0;
            final boolean _tmpActiveForReceive;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfActiveForReceive);
            _tmpActiveForReceive = _tmp_1 != 0;
            final boolean _tmpExposedToContacts;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfExposedToContacts);
            _tmpExposedToContacts = _tmp_2 != 0;
            final String _tmpClusterId;
            if (_cursor.isNull(_cursorIndexOfClusterId)) {
              _tmpClusterId = null;
            } else {
              _tmpClusterId = _cursor.getString(_cursorIndexOfClusterId);
            }
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final Long _tmpFirstSeenAtMillis;
            if (_cursor.isNull(_cursorIndexOfFirstSeenAtMillis)) {
              _tmpFirstSeenAtMillis = null;
            } else {
              _tmpFirstSeenAtMillis = _cursor.getLong(_cursorIndexOfFirstSeenAtMillis);
            }
            final Long _tmpLastUsedAtMillis;
            if (_cursor.isNull(_cursorIndexOfLastUsedAtMillis)) {
              _tmpLastUsedAtMillis = null;
            } else {
              _tmpLastUsedAtMillis = _cursor.getLong(_cursorIndexOfLastUsedAtMillis);
            }
            final Long _tmpLastScannedAtMillis;
            if (_cursor.isNull(_cursorIndexOfLastScannedAtMillis)) {
              _tmpLastScannedAtMillis = null;
            } else {
              _tmpLastScannedAtMillis = _cursor.getLong(_cursorIndexOfLastScannedAtMillis);
            }
            _item = new WalletAddressEntity(_tmpWalletRootId,_tmpAddress,_tmpPublicKeyHex,_tmpNetwork,_tmpDerivationSchemeVersion,_tmpAccount,_tmpChain,_tmpAddressIndex,_tmpCompartment,_tmpRole,_tmpLabel,_tmpState,_tmpActiveForIdentity,_tmpActiveForReceive,_tmpExposedToContacts,_tmpClusterId,_tmpCreatedAtMillis,_tmpFirstSeenAtMillis,_tmpLastUsedAtMillis,_tmpLastScannedAtMillis);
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

  // Counts payments rows still reserved in one branch for one role. These are exactly the rows
  // claimPaymentAddressIfReserved would accept with the same root, account, chain and role. For
  // example, three reserved rows with one of them then claimed give a count of 2.
  @Override
  public Object countReservedPaymentBranch(final String walletRootId, final int account,
      final int chain, final String role, final Continuation<? super Integer> $completion) {
    final String _sql = "\n"
            + "        SELECT COUNT(*) FROM wallet_addresses\n"
            + "        WHERE walletRootId = ?\n"
            + "          AND compartment = 'payments'\n"
            + "          AND account = ?\n"
            + "          AND chain = ?\n"
            + "          AND role = ?\n"
            + "          AND state = 'reserved'\n"
            + "        ";
    // The placeholders are root, account, chain and role; compartment and state are fixed in the
    // SQL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, account);
    _argIndex = 3;
    _statement.bindLong(_argIndex, chain);
    _argIndex = 4;
    _statement.bindString(_argIndex, role);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) always returns one row, so the 0 in the other branch only guards against an
          // empty cursor. A zero count arrives through the first branch.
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

  // Returns the reserved row with the lowest addressIndex in the branch, or null when none is
  // reserved. It uses the same filter as countReservedPaymentBranch, so a count of 0 goes with a
  // null result. For example, reserved indexes 7, 3 and 9 give the row at 3.
  @Override
  public Object firstReservedPaymentBranch(final String walletRootId, final int account,
      final int chain, final String role,
      final Continuation<? super WalletAddressEntity> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM wallet_addresses\n"
            + "        WHERE walletRootId = ?\n"
            + "          AND compartment = 'payments'\n"
            + "          AND account = ?\n"
            + "          AND chain = ?\n"
            + "          AND role = ?\n"
            + "          AND state = 'reserved'\n"
            + "        ORDER BY addressIndex ASC, address ASC\n"
            + "        LIMIT 1\n"
            + "        ";
    // The bindings match countReservedPaymentBranch: root, account, chain, role.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, account);
    _argIndex = 3;
    _statement.bindLong(_argIndex, chain);
    _argIndex = 4;
    _statement.bindString(_argIndex, role);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<WalletAddressEntity>() {
      @Override
      @Nullable
      public WalletAddressEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
          final int _cursorIndexOfPublicKeyHex = CursorUtil.getColumnIndexOrThrow(_cursor, "publicKeyHex");
          final int _cursorIndexOfNetwork = CursorUtil.getColumnIndexOrThrow(_cursor, "network");
          final int _cursorIndexOfDerivationSchemeVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "derivationSchemeVersion");
          final int _cursorIndexOfAccount = CursorUtil.getColumnIndexOrThrow(_cursor, "account");
          final int _cursorIndexOfChain = CursorUtil.getColumnIndexOrThrow(_cursor, "chain");
          final int _cursorIndexOfAddressIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "addressIndex");
          final int _cursorIndexOfCompartment = CursorUtil.getColumnIndexOrThrow(_cursor, "compartment");
          final int _cursorIndexOfRole = CursorUtil.getColumnIndexOrThrow(_cursor, "role");
          final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfActiveForIdentity = CursorUtil.getColumnIndexOrThrow(_cursor, "activeForIdentity");
          final int _cursorIndexOfActiveForReceive = CursorUtil.getColumnIndexOrThrow(_cursor, "activeForReceive");
          final int _cursorIndexOfExposedToContacts = CursorUtil.getColumnIndexOrThrow(_cursor, "exposedToContacts");
          final int _cursorIndexOfClusterId = CursorUtil.getColumnIndexOrThrow(_cursor, "clusterId");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfFirstSeenAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "firstSeenAtMillis");
          final int _cursorIndexOfLastUsedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUsedAtMillis");
          final int _cursorIndexOfLastScannedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "lastScannedAtMillis");
          final WalletAddressEntity _result;
          // Reading this row and claiming it are separate calls. If another caller claims the row
          // in between, claimPaymentAddressIfReserved finds its state no longer 'reserved' and
          // returns 0.
          if (_cursor.moveToFirst()) {
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpAddress;
            _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            final String _tmpPublicKeyHex;
            _tmpPublicKeyHex = _cursor.getString(_cursorIndexOfPublicKeyHex);
            final String _tmpNetwork;
            _tmpNetwork = _cursor.getString(_cursorIndexOfNetwork);
            final int _tmpDerivationSchemeVersion;
            _tmpDerivationSchemeVersion = _cursor.getInt(_cursorIndexOfDerivationSchemeVersion);
            final int _tmpAccount;
            _tmpAccount = _cursor.getInt(_cursorIndexOfAccount);
            final int _tmpChain;
            _tmpChain = _cursor.getInt(_cursorIndexOfChain);
            final int _tmpAddressIndex;
            _tmpAddressIndex = _cursor.getInt(_cursorIndexOfAddressIndex);
            final String _tmpCompartment;
            _tmpCompartment = _cursor.getString(_cursorIndexOfCompartment);
            final String _tmpRole;
            _tmpRole = _cursor.getString(_cursorIndexOfRole);
            final String _tmpLabel;
            if (_cursor.isNull(_cursorIndexOfLabel)) {
              _tmpLabel = null;
            } else {
              _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
            }
            final String _tmpState;
            _tmpState = _cursor.getString(_cursorIndexOfState);
            final boolean _tmpActiveForIdentity;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfActiveForIdentity);
            _tmpActiveForIdentity = _tmp != 0;
            final boolean _tmpActiveForReceive;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfActiveForReceive);
            _tmpActiveForReceive = _tmp_1 != 0;
            final boolean _tmpExposedToContacts;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfExposedToContacts);
            _tmpExposedToContacts = _tmp_2 != 0;
            final String _tmpClusterId;
            if (_cursor.isNull(_cursorIndexOfClusterId)) {
              _tmpClusterId = null;
            } else {
              _tmpClusterId = _cursor.getString(_cursorIndexOfClusterId);
            }
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final Long _tmpFirstSeenAtMillis;
            if (_cursor.isNull(_cursorIndexOfFirstSeenAtMillis)) {
              _tmpFirstSeenAtMillis = null;
            } else {
              _tmpFirstSeenAtMillis = _cursor.getLong(_cursorIndexOfFirstSeenAtMillis);
            }
            final Long _tmpLastUsedAtMillis;
            if (_cursor.isNull(_cursorIndexOfLastUsedAtMillis)) {
              _tmpLastUsedAtMillis = null;
            } else {
              _tmpLastUsedAtMillis = _cursor.getLong(_cursorIndexOfLastUsedAtMillis);
            }
            final Long _tmpLastScannedAtMillis;
            if (_cursor.isNull(_cursorIndexOfLastScannedAtMillis)) {
              _tmpLastScannedAtMillis = null;
            } else {
              _tmpLastScannedAtMillis = _cursor.getLong(_cursorIndexOfLastScannedAtMillis);
            }
            _result = new WalletAddressEntity(_tmpWalletRootId,_tmpAddress,_tmpPublicKeyHex,_tmpNetwork,_tmpDerivationSchemeVersion,_tmpAccount,_tmpChain,_tmpAddressIndex,_tmpCompartment,_tmpRole,_tmpLabel,_tmpState,_tmpActiveForIdentity,_tmpActiveForReceive,_tmpExposedToContacts,_tmpClusterId,_tmpCreatedAtMillis,_tmpFirstSeenAtMillis,_tmpLastUsedAtMillis,_tmpLastScannedAtMillis);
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

  // Counts reserved identity rows on account 2 for one chain and role. It does not test the three
  // flags, so it can also count reserved rows that claimCommunicationAddressIfReserved would
  // refuse because a flag is set.
  @Override
  public Object countReservedCommunicationBranch(final String walletRootId, final int chain,
      final String role, final Continuation<? super Integer> $completion) {
    final String _sql = "\n"
            + "        SELECT COUNT(*) FROM wallet_addresses\n"
            + "        WHERE walletRootId = ?\n"
            + "          AND compartment = 'identity'\n"
            + "          AND account = 2\n"
            + "          AND chain = ?\n"
            + "          AND role = ?\n"
            + "          AND state = 'reserved'\n"
            + "        ";
    // Three placeholders: root, chain and role. Account 2, compartment and state are fixed in the
    // SQL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, chain);
    _argIndex = 3;
    _statement.bindString(_argIndex, role);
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

  // Counts the identity rows in the current-identity state: account 2, chain 0, role
  // identity_receive, activeForIdentity = 1 and state active or used. It does not test
  // activeForReceive or exposedToContacts, so its result can be larger than the size of the list
  // from listActiveCommunicationIdentities.
  @Override
  public Object countActiveCommunicationIdentities(final String walletRootId,
      final Continuation<? super Integer> $completion) {
    final String _sql = "\n"
            + "        SELECT COUNT(*) FROM wallet_addresses\n"
            + "        WHERE walletRootId = ?\n"
            + "          AND compartment = 'identity'\n"
            + "          AND account = 2\n"
            + "          AND chain = 0\n"
            + "          AND role = 'identity_receive'\n"
            + "          AND activeForIdentity = 1\n"
            + "          AND state IN ('active', 'used')\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // The COUNT value is returned unchanged; a root with no identity rows gives 0.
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

  // Returns the current identity rows that also have activeForReceive and exposedToContacts at 0,
  // ordered by addressIndex, then address. The filter is the same as in
  // demoteCommunicationIdentityIfCurrent. For example, a row claimed with activeForIdentity true
  // on chain 0, role identity_receive appears here as 'active'; demoting it makes it 'used' with
  // the flag cleared, and it drops out of this list.
  @Override
  public Object listActiveCommunicationIdentities(final String walletRootId,
      final Continuation<? super List<WalletAddressEntity>> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM wallet_addresses\n"
            + "        WHERE walletRootId = ?\n"
            + "          AND compartment = 'identity'\n"
            + "          AND account = 2\n"
            + "          AND chain = 0\n"
            + "          AND role = 'identity_receive'\n"
            + "          AND activeForIdentity = 1\n"
            + "          AND activeForReceive = 0\n"
            + "          AND exposedToContacts = 0\n"
            + "          AND state IN ('active', 'used')\n"
            + "        ORDER BY addressIndex ASC, address ASC\n"
            + "        ";
    // Only the root is bound; every other condition, including the fixed chain 0 and role, is
    // written into the SQL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletRootId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<WalletAddressEntity>>() {
      @Override
      @NonNull
      public List<WalletAddressEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "walletRootId");
          final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
          final int _cursorIndexOfPublicKeyHex = CursorUtil.getColumnIndexOrThrow(_cursor, "publicKeyHex");
          final int _cursorIndexOfNetwork = CursorUtil.getColumnIndexOrThrow(_cursor, "network");
          final int _cursorIndexOfDerivationSchemeVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "derivationSchemeVersion");
          final int _cursorIndexOfAccount = CursorUtil.getColumnIndexOrThrow(_cursor, "account");
          final int _cursorIndexOfChain = CursorUtil.getColumnIndexOrThrow(_cursor, "chain");
          final int _cursorIndexOfAddressIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "addressIndex");
          final int _cursorIndexOfCompartment = CursorUtil.getColumnIndexOrThrow(_cursor, "compartment");
          final int _cursorIndexOfRole = CursorUtil.getColumnIndexOrThrow(_cursor, "role");
          final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfActiveForIdentity = CursorUtil.getColumnIndexOrThrow(_cursor, "activeForIdentity");
          final int _cursorIndexOfActiveForReceive = CursorUtil.getColumnIndexOrThrow(_cursor, "activeForReceive");
          final int _cursorIndexOfExposedToContacts = CursorUtil.getColumnIndexOrThrow(_cursor, "exposedToContacts");
          final int _cursorIndexOfClusterId = CursorUtil.getColumnIndexOrThrow(_cursor, "clusterId");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfFirstSeenAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "firstSeenAtMillis");
          final int _cursorIndexOfLastUsedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUsedAtMillis");
          final int _cursorIndexOfLastScannedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "lastScannedAtMillis");
          // Pre-sized from the cursor's count; an empty list is returned when the root has no
          // current identity.
          final List<WalletAddressEntity> _result = new ArrayList<WalletAddressEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final WalletAddressEntity _item;
            final String _tmpWalletRootId;
            _tmpWalletRootId = _cursor.getString(_cursorIndexOfWalletRootId);
            final String _tmpAddress;
            _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            final String _tmpPublicKeyHex;
            _tmpPublicKeyHex = _cursor.getString(_cursorIndexOfPublicKeyHex);
            final String _tmpNetwork;
            _tmpNetwork = _cursor.getString(_cursorIndexOfNetwork);
            final int _tmpDerivationSchemeVersion;
            _tmpDerivationSchemeVersion = _cursor.getInt(_cursorIndexOfDerivationSchemeVersion);
            final int _tmpAccount;
            _tmpAccount = _cursor.getInt(_cursorIndexOfAccount);
            final int _tmpChain;
            _tmpChain = _cursor.getInt(_cursorIndexOfChain);
            final int _tmpAddressIndex;
            _tmpAddressIndex = _cursor.getInt(_cursorIndexOfAddressIndex);
            final String _tmpCompartment;
            _tmpCompartment = _cursor.getString(_cursorIndexOfCompartment);
            final String _tmpRole;
            _tmpRole = _cursor.getString(_cursorIndexOfRole);
            final String _tmpLabel;
            if (_cursor.isNull(_cursorIndexOfLabel)) {
              _tmpLabel = null;
            } else {
              _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
            }
            final String _tmpState;
            _tmpState = _cursor.getString(_cursorIndexOfState);
            final boolean _tmpActiveForIdentity;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfActiveForIdentity);
            _tmpActiveForIdentity = _tmp != 0;
            final boolean _tmpActiveForReceive;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfActiveForReceive);
            _tmpActiveForReceive = _tmp_1 != 0;
            final boolean _tmpExposedToContacts;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfExposedToContacts);
            _tmpExposedToContacts = _tmp_2 != 0;
            final String _tmpClusterId;
            if (_cursor.isNull(_cursorIndexOfClusterId)) {
              _tmpClusterId = null;
            } else {
              _tmpClusterId = _cursor.getString(_cursorIndexOfClusterId);
            }
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final Long _tmpFirstSeenAtMillis;
            if (_cursor.isNull(_cursorIndexOfFirstSeenAtMillis)) {
              _tmpFirstSeenAtMillis = null;
            } else {
              _tmpFirstSeenAtMillis = _cursor.getLong(_cursorIndexOfFirstSeenAtMillis);
            }
            final Long _tmpLastUsedAtMillis;
            if (_cursor.isNull(_cursorIndexOfLastUsedAtMillis)) {
              _tmpLastUsedAtMillis = null;
            } else {
              _tmpLastUsedAtMillis = _cursor.getLong(_cursorIndexOfLastUsedAtMillis);
            }
            final Long _tmpLastScannedAtMillis;
            if (_cursor.isNull(_cursorIndexOfLastScannedAtMillis)) {
              _tmpLastScannedAtMillis = null;
            } else {
              _tmpLastScannedAtMillis = _cursor.getLong(_cursorIndexOfLastScannedAtMillis);
            }
            _item = new WalletAddressEntity(_tmpWalletRootId,_tmpAddress,_tmpPublicKeyHex,_tmpNetwork,_tmpDerivationSchemeVersion,_tmpAccount,_tmpChain,_tmpAddressIndex,_tmpCompartment,_tmpRole,_tmpLabel,_tmpState,_tmpActiveForIdentity,_tmpActiveForReceive,_tmpExposedToContacts,_tmpClusterId,_tmpCreatedAtMillis,_tmpFirstSeenAtMillis,_tmpLastUsedAtMillis,_tmpLastScannedAtMillis);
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

  // Reports that these queries need no type converters, since every column maps directly to a
  // String, int, long, Long or boolean.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // An empty list means Room has no converter classes to supply to this DAO.
    return Collections.emptyList();
  }
}
