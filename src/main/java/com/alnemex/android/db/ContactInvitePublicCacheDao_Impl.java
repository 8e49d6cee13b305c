/*
 * Caches invite data per wallet address in three Room tables: one main row per wallet, plus
 * ordered route-alias rows and capability rows that are each keyed by wallet address and value.
 * Every public method is a suspend function that hands a Callable to CoroutinesRoom.execute. The
 * write methods pass true so the work runs inside a transaction. The reads pass false together
 * with a cancellation signal. The fixed DELETE statements and the three upsert adapters are built
 * once in the constructor and reused by later calls. Removing one wallet's data takes separate
 * calls to delete, deleteRouteAliases and deleteCapabilities, because each statement names only
 * its own table.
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
 * Implements the DAO against one RoomDatabase, which every statement and query in this class runs
 * on. The suppression silences unchecked generic casts and deprecated API use in the bodies below.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ContactInvitePublicCacheDao_Impl implements ContactInvitePublicCacheDao {
  // Database used to open transactions and to run every query and statement; all shared statements
  // and adapters are bound to it in the constructor.
  private final RoomDatabase __db;

  // Shared statements hold a compiled statement that acquire() hands out and release() takes back,
  // so repeated calls avoid recompiling the SQL.
  private final SharedSQLiteStatement __deleteRouteAliasesStatement;

  private final SharedSQLiteStatement __deleteCapabilitiesStatement;

  private final SharedSQLiteStatement __deleteStatement;

  private final SharedSQLiteStatement __clearAllStatement;

  private final SharedSQLiteStatement __clearAllRouteAliasesStatement;

  private final SharedSQLiteStatement __clearAllCapabilitiesStatement;

  // Upsert adapters pair an INSERT adapter with an UPDATE adapter. Room's upsert tries the INSERT
  // first and, if it fails on a uniqueness conflict, runs the UPDATE for the same entity instead.
  private final EntityUpsertionAdapter<ContactInvitePublicCacheEntity> __upsertionAdapterOfContactInvitePublicCacheEntity;

  private final EntityUpsertionAdapter<ContactInvitePublicCacheRouteAliasEntity> __upsertionAdapterOfContactInvitePublicCacheRouteAliasEntity;

  private final EntityUpsertionAdapter<ContactInvitePublicCacheCapabilityEntity> __upsertionAdapterOfContactInvitePublicCacheCapabilityEntity;

  public ContactInvitePublicCacheDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // Deletes every route-alias row for one wallet; the single placeholder is bound to the wallet
    // address by deleteRouteAliases.
    this.__deleteRouteAliasesStatement = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM contact_invite_public_cache_route_aliases WHERE walletAddress = ?";
        return _query;
      }
    };
    // Deletes every capability row for one wallet, with the wallet address bound as the only
    // argument.
    this.__deleteCapabilitiesStatement = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM contact_invite_public_cache_capabilities WHERE walletAddress = ?";
        return _query;
      }
    };
    // Deletes only the main cache row for a wallet; alias and capability rows for that wallet are
    // left in their tables.
    this.__deleteStatement = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM contact_invite_public_cache WHERE walletAddress = ?";
        return _query;
      }
    };
    // Empties the main cache table with no WHERE clause, so no argument is bound.
    // clearAllRouteAliases and clearAllCapabilities empty the other two tables the same way.
    this.__clearAllStatement = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM contact_invite_public_cache";
        return _query;
      }
    };
    this.__clearAllRouteAliasesStatement = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM contact_invite_public_cache_route_aliases";
        return _query;
      }
    };
    this.__clearAllCapabilitiesStatement = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM contact_invite_public_cache_capabilities";
        return _query;
      }
    };
    // The INSERT side lists all ten columns in order, and bind() fills placeholders 1 to 10 in
    // that same order, so a column added to the SQL must also be bound at the matching index.
    this.__upsertionAdapterOfContactInvitePublicCacheEntity = new EntityUpsertionAdapter<ContactInvitePublicCacheEntity>(new EntityInsertionAdapter<ContactInvitePublicCacheEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT INTO `contact_invite_public_cache` (`walletAddress`,`inviteId`,`ownerAddress`,`ownerIdentityPubkey`,`ownerDisplayName`,`ownerAvatarRef`,`createdAtMillis`,`expiresAtMillis`,`signature`,`updatedAtMillis`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ContactInvitePublicCacheEntity entity) {
        statement.bindString(1, entity.getWalletAddress());
        statement.bindString(2, entity.getInviteId());
        statement.bindString(3, entity.getOwnerAddress());
        statement.bindString(4, entity.getOwnerIdentityPubkey());
        statement.bindString(5, entity.getOwnerDisplayName());
        // ownerAvatarRef is nullable, so a null value is written as SQL NULL; calling bindString
        // with null would not store NULL.
        if (entity.getOwnerAvatarRef() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getOwnerAvatarRef());
        }
        statement.bindLong(7, entity.getCreatedAtMillis());
        // expiresAtMillis is a boxed Long that may be null, meaning no expiry is stored; a present
        // value is unboxed into bindLong.
        if (entity.getExpiresAtMillis() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.getExpiresAtMillis());
        }
        statement.bindString(9, entity.getSignature());
        statement.bindLong(10, entity.getUpdatedAtMillis());
      }
    }, new EntityDeletionOrUpdateAdapter<ContactInvitePublicCacheEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The UPDATE rewrites all ten columns and picks the target row by walletAddress, so the
        // wallet address is bound twice: once as the new value and once for the WHERE clause.
        return "UPDATE `contact_invite_public_cache` SET `walletAddress` = ?,`inviteId` = ?,`ownerAddress` = ?,`ownerIdentityPubkey` = ?,`ownerDisplayName` = ?,`ownerAvatarRef` = ?,`createdAtMillis` = ?,`expiresAtMillis` = ?,`signature` = ?,`updatedAtMillis` = ? WHERE `walletAddress` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ContactInvitePublicCacheEntity entity) {
        statement.bindString(1, entity.getWalletAddress());
        statement.bindString(2, entity.getInviteId());
        statement.bindString(3, entity.getOwnerAddress());
        statement.bindString(4, entity.getOwnerIdentityPubkey());
        statement.bindString(5, entity.getOwnerDisplayName());
        if (entity.getOwnerAvatarRef() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getOwnerAvatarRef());
        }
        statement.bindLong(7, entity.getCreatedAtMillis());
        if (entity.getExpiresAtMillis() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.getExpiresAtMillis());
        }
        statement.bindString(9, entity.getSignature());
        statement.bindLong(10, entity.getUpdatedAtMillis());
        // Index 11 feeds the WHERE clause. Because it holds the same value as index 1, the update
        // can never move a row to a different wallet address.
        statement.bindString(11, entity.getWalletAddress());
      }
    });
    // Alias rows are matched by the pair (walletAddress, value). Upserting an existing pair
    // replaces its ordinal, and a new value for the same wallet becomes an extra row.
    this.__upsertionAdapterOfContactInvitePublicCacheRouteAliasEntity = new EntityUpsertionAdapter<ContactInvitePublicCacheRouteAliasEntity>(new EntityInsertionAdapter<ContactInvitePublicCacheRouteAliasEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT INTO `contact_invite_public_cache_route_aliases` (`walletAddress`,`value`,`ordinal`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ContactInvitePublicCacheRouteAliasEntity entity) {
        statement.bindString(1, entity.getWalletAddress());
        statement.bindString(2, entity.getValue());
        statement.bindLong(3, entity.getOrdinal());
      }
    }, new EntityDeletionOrUpdateAdapter<ContactInvitePublicCacheRouteAliasEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The WHERE clause uses both walletAddress and value. For example, upserting ("w", "x", 3)
        // over an existing ("w", "x", 1) leaves a single row with ordinal 3.
        return "UPDATE `contact_invite_public_cache_route_aliases` SET `walletAddress` = ?,`value` = ?,`ordinal` = ? WHERE `walletAddress` = ? AND `value` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ContactInvitePublicCacheRouteAliasEntity entity) {
        statement.bindString(1, entity.getWalletAddress());
        statement.bindString(2, entity.getValue());
        statement.bindLong(3, entity.getOrdinal());
        statement.bindString(4, entity.getWalletAddress());
        statement.bindString(5, entity.getValue());
      }
    });
    // Capability rows follow the same scheme as route aliases: three columns, matched on the
    // (walletAddress, value) pair when updating.
    this.__upsertionAdapterOfContactInvitePublicCacheCapabilityEntity = new EntityUpsertionAdapter<ContactInvitePublicCacheCapabilityEntity>(new EntityInsertionAdapter<ContactInvitePublicCacheCapabilityEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT INTO `contact_invite_public_cache_capabilities` (`walletAddress`,`value`,`ordinal`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ContactInvitePublicCacheCapabilityEntity entity) {
        statement.bindString(1, entity.getWalletAddress());
        statement.bindString(2, entity.getValue());
        statement.bindLong(3, entity.getOrdinal());
      }
    }, new EntityDeletionOrUpdateAdapter<ContactInvitePublicCacheCapabilityEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "UPDATE `contact_invite_public_cache_capabilities` SET `walletAddress` = ?,`value` = ?,`ordinal` = ? WHERE `walletAddress` = ? AND `value` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ContactInvitePublicCacheCapabilityEntity entity) {
        statement.bindString(1, entity.getWalletAddress());
        statement.bindString(2, entity.getValue());
        statement.bindLong(3, entity.getOrdinal());
        statement.bindString(4, entity.getWalletAddress());
        statement.bindString(5, entity.getValue());
      }
    });
  }

  // Returns the number of alias rows removed for the wallet, which is 0 when it had none.
  @Override
  public Object deleteRouteAliases(final String walletAddress,
      final Continuation<? super Integer> $completion) {
    // The true flag makes Room run this block as a write inside a transaction on its coroutine
    // dispatcher. The caller suspends until the Integer is ready.
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        // The statement is bound before the try. The outer finally returns it to the shared holder
        // even if the transaction throws, so a later call can reuse it.
        final SupportSQLiteStatement _stmt = __deleteRouteAliasesStatement.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, walletAddress);
        try {
          // setTransactionSuccessful must run before endTransaction, or endTransaction rolls the
          // delete back. If executeUpdateDelete throws, the flag is never set, so nothing is
          // committed.
          __db.beginTransaction();
          try {
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __deleteRouteAliasesStatement.release(_stmt);
        }
      }
    }, $completion);
  }

  // Same flow as deleteRouteAliases, but on the capabilities table. The result is the count of
  // capability rows deleted for the wallet.
  @Override
  public Object deleteCapabilities(final String walletAddress,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __deleteCapabilitiesStatement.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, walletAddress);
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
          __deleteCapabilitiesStatement.release(_stmt);
        }
      }
    }, $completion);
  }

  // Removes the main cache row for the wallet and returns 1 if a row was deleted, 0 if none
  // matched.
  @Override
  public Object delete(final String walletAddress,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __deleteStatement.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, walletAddress);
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
          __deleteStatement.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns how many main rows were removed. Child tables are untouched, so callers that want a
  // full reset also call the two clearAll methods for those tables.
  @Override
  public Object clearAll(final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        // No argument is bound because the DELETE has no placeholder.
        final SupportSQLiteStatement _stmt = __clearAllStatement.acquire();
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
          __clearAllStatement.release(_stmt);
        }
      }
    }, $completion);
  }

  // Empties the route-alias table for all wallets and returns the number of rows removed.
  @Override
  public Object clearAllRouteAliases(final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __clearAllRouteAliasesStatement.acquire();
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
          __clearAllRouteAliasesStatement.release(_stmt);
        }
      }
    }, $completion);
  }

  // Empties the capability table for all wallets and returns the number of rows removed.
  @Override
  public Object clearAllCapabilities(final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __clearAllCapabilitiesStatement.acquire();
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
          __clearAllCapabilitiesStatement.release(_stmt);
        }
      }
    }, $completion);
  }

  // Inserts the main row or, if one already exists for the wallet address, overwrites all of its
  // columns. The result is Unit because no row id or count is exposed.
  @Override
  public Object upsert(final ContactInvitePublicCacheEntity entry,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The explicit transaction wraps the insert attempt and any fallback update, so a failed
        // upsert leaves no partial change.
        __db.beginTransaction();
        try {
          __upsertionAdapterOfContactInvitePublicCacheEntity.upsert(entry);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Upserts each alias in list order within one transaction, so either all entries are written or
  // none are. Aliases already stored but absent from the list stay in the table; to replace a
  // wallet's set, call deleteRouteAliases first.
  @Override
  public Object upsertRouteAliases(final List<ContactInvitePublicCacheRouteAliasEntity> entries,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // An empty list performs no SQL but still opens and commits the transaction.
          __upsertionAdapterOfContactInvitePublicCacheRouteAliasEntity.upsert(entries);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Writes a wallet's capability entries as one transaction. Like upsertRouteAliases, it adds or
  // updates rows but never removes ones missing from the list.
  @Override
  public Object upsertCapabilities(final List<ContactInvitePublicCacheCapabilityEntity> entries,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Each entry is matched on walletAddress plus value, so two entries in the list with the
          // same pair leave only the later one's ordinal.
          __upsertionAdapterOfContactInvitePublicCacheCapabilityEntity.upsert(entries);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Reads the main row for a wallet, or null when none exists. The query is built and bound on the
  // caller's thread before being handed to Room.
  @Override
  public Object get(final String walletAddress,
      final Continuation<? super ContactInvitePublicCacheEntity> $completion) {
    final String _sql = "SELECT * FROM contact_invite_public_cache WHERE walletAddress = ? LIMIT 1";
    // Acquires a pooled query object sized for one bind argument; the finally block below releases
    // it back to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletAddress);
    // Cancelling the calling coroutine triggers this signal, which lets Room stop the query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false means no transaction is opened; a single SELECT needs none.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ContactInvitePublicCacheEntity>() {
      @Override
      @Nullable
      public ContactInvitePublicCacheEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // The column indexes are looked up by name because the query uses SELECT *. A missing
          // column throws here instead of reading the wrong field.
          final int _cursorIndexOfWalletAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "walletAddress");
          final int _cursorIndexOfInviteId = CursorUtil.getColumnIndexOrThrow(_cursor, "inviteId");
          final int _cursorIndexOfOwnerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerAddress");
          final int _cursorIndexOfOwnerIdentityPubkey = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerIdentityPubkey");
          final int _cursorIndexOfOwnerDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerDisplayName");
          final int _cursorIndexOfOwnerAvatarRef = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerAvatarRef");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfExpiresAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "expiresAtMillis");
          final int _cursorIndexOfSignature = CursorUtil.getColumnIndexOrThrow(_cursor, "signature");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final ContactInvitePublicCacheEntity _result;
          // LIMIT 1 plus moveToFirst reads at most one row. An empty cursor takes the else branch
          // and yields null.
          if (_cursor.moveToFirst()) {
            final String _tmpWalletAddress;
            _tmpWalletAddress = _cursor.getString(_cursorIndexOfWalletAddress);
            final String _tmpInviteId;
            _tmpInviteId = _cursor.getString(_cursorIndexOfInviteId);
            final String _tmpOwnerAddress;
            _tmpOwnerAddress = _cursor.getString(_cursorIndexOfOwnerAddress);
            final String _tmpOwnerIdentityPubkey;
            _tmpOwnerIdentityPubkey = _cursor.getString(_cursorIndexOfOwnerIdentityPubkey);
            final String _tmpOwnerDisplayName;
            _tmpOwnerDisplayName = _cursor.getString(_cursorIndexOfOwnerDisplayName);
            final String _tmpOwnerAvatarRef;
            // Only ownerAvatarRef and expiresAtMillis are null-checked, mirroring the two nullable
            // bindings on write. The other columns are read directly.
            if (_cursor.isNull(_cursorIndexOfOwnerAvatarRef)) {
              _tmpOwnerAvatarRef = null;
            } else {
              _tmpOwnerAvatarRef = _cursor.getString(_cursorIndexOfOwnerAvatarRef);
            }
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final Long _tmpExpiresAtMillis;
            if (_cursor.isNull(_cursorIndexOfExpiresAtMillis)) {
              _tmpExpiresAtMillis = null;
            } else {
              // The long read from the cursor is boxed into the nullable Long field.
              _tmpExpiresAtMillis = _cursor.getLong(_cursorIndexOfExpiresAtMillis);
            }
            final String _tmpSignature;
            _tmpSignature = _cursor.getString(_cursorIndexOfSignature);
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            // The constructor arguments follow the same column order as the INSERT and UPDATE
            // statements.
            _result = new ContactInvitePublicCacheEntity(_tmpWalletAddress,_tmpInviteId,_tmpOwnerAddress,_tmpOwnerIdentityPubkey,_tmpOwnerDisplayName,_tmpOwnerAvatarRef,_tmpCreatedAtMillis,_tmpExpiresAtMillis,_tmpSignature,_tmpUpdatedAtMillis);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed before the query is released, and both happen even when a read or
          // constructor call throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns every route alias for a wallet, sorted first by ordinal and then alphabetically by
  // value to break ties. A wallet with no aliases gives an empty list, never null.
  @Override
  public Object routeAliases(final String walletAddress,
      final Continuation<? super List<ContactInvitePublicCacheRouteAliasEntity>> $completion) {
    // Sort example: stored rows ("b", 0), ("c", 1), ("a", 0) come back as a, b, c, because both
    // ordinal-0 rows sort by value before the ordinal-1 row.
    final String _sql = "SELECT * FROM contact_invite_public_cache_route_aliases WHERE walletAddress = ? ORDER BY ordinal ASC, value ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletAddress);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ContactInvitePublicCacheRouteAliasEntity>>() {
      @Override
      @NonNull
      public List<ContactInvitePublicCacheRouteAliasEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "walletAddress");
          final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
          final int _cursorIndexOfOrdinal = CursorUtil.getColumnIndexOrThrow(_cursor, "ordinal");
          // The list is presized to the cursor's row count, so it does not grow while rows are
          // added.
          final List<ContactInvitePublicCacheRouteAliasEntity> _result = new ArrayList<ContactInvitePublicCacheRouteAliasEntity>(_cursor.getCount());
          // moveToNext starts before the first row, so every row is visited once and a zero-row
          // cursor skips the loop.
          while (_cursor.moveToNext()) {
            final ContactInvitePublicCacheRouteAliasEntity _item;
            final String _tmpWalletAddress;
            _tmpWalletAddress = _cursor.getString(_cursorIndexOfWalletAddress);
            final String _tmpValue;
            _tmpValue = _cursor.getString(_cursorIndexOfValue);
            final int _tmpOrdinal;
            // The ordinal is read as an int, so it matches the int that the entity constructor
            // takes.
            _tmpOrdinal = _cursor.getInt(_cursorIndexOfOrdinal);
            _item = new ContactInvitePublicCacheRouteAliasEntity(_tmpWalletAddress,_tmpValue,_tmpOrdinal);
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

  // Returns a wallet's capabilities in the same ordinal-then-value order as routeAliases, as an
  // empty list when none are stored.
  @Override
  public Object capabilities(final String walletAddress,
      final Continuation<? super List<ContactInvitePublicCacheCapabilityEntity>> $completion) {
    final String _sql = "SELECT * FROM contact_invite_public_cache_capabilities WHERE walletAddress = ? ORDER BY ordinal ASC, value ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletAddress);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The read runs outside a transaction with a cancellation signal, like routeAliases.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ContactInvitePublicCacheCapabilityEntity>>() {
      @Override
      @NonNull
      public List<ContactInvitePublicCacheCapabilityEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWalletAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "walletAddress");
          final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
          final int _cursorIndexOfOrdinal = CursorUtil.getColumnIndexOrThrow(_cursor, "ordinal");
          // Each row becomes one capability entity in the order produced by the ORDER BY clause.
          final List<ContactInvitePublicCacheCapabilityEntity> _result = new ArrayList<ContactInvitePublicCacheCapabilityEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ContactInvitePublicCacheCapabilityEntity _item;
            final String _tmpWalletAddress;
            _tmpWalletAddress = _cursor.getString(_cursorIndexOfWalletAddress);
            final String _tmpValue;
            _tmpValue = _cursor.getString(_cursorIndexOfValue);
            final int _tmpOrdinal;
            _tmpOrdinal = _cursor.getInt(_cursorIndexOfOrdinal);
            _item = new ContactInvitePublicCacheCapabilityEntity(_tmpWalletAddress,_tmpValue,_tmpOrdinal);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The finally block closes the cursor and returns the pooled query object, however the
          // loop ends.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns an empty list because every column maps directly to a String, long or int, so this DAO
  // needs no type converters.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
