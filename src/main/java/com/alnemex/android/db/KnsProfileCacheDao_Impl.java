/*
 * Implements the KnsProfileCacheDao interface over a Room database. It keeps one cached profile
 * row per address in kns_profile_cache and a list of domain rows per address, ordered by position,
 * in kns_profile_domains. Write adapters and shared delete statements are built once in the
 * constructor and reused by every call, and each write runs in its own transaction. snapshot,
 * replace and delete run the interface's default bodies inside one outer transaction, so any DAO
 * calls those bodies make commit or roll back together. Reads map cursor columns back into
 * entities, and observePrimaryDomain exposes one query as a Flow.
 */
package com.alnemex.android.db;

import android.database.Cursor;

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

import kotlinx.coroutines.flow.Flow;

public final class KnsProfileCacheDao_Impl implements KnsProfileCacheDao {
  /**
   * All adapters, statements and queries below run against this database, and its transaction
   * calls bracket every write.
   */
  private final RoomDatabase __db;

  /**
   * Writes domain rows with INSERT OR REPLACE, so a row that conflicts on the table's key replaces
   * the stored one instead of failing the batch.
   */
  private final EntityInsertionAdapter<KnsProfileDomainEntity> __insertionAdapterOfKnsProfileDomainEntity;

  /**
   * One compiled DELETE reused across calls; acquire and release must be paired so concurrent
   * callers do not share a bound statement.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteDomains;

  private final SharedSQLiteStatement __preparedStmtOfDeleteProfile;

  /**
   * Pairs a plain INSERT with an UPDATE keyed on address; Room's upsert tries the insert first and
   * falls back to the update when it hits a unique-constraint conflict.
   */
  private final EntityUpsertionAdapter<KnsProfileCacheEntity> __upsertionAdapterOfKnsProfileCacheEntity;

  public KnsProfileCacheDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfKnsProfileDomainEntity = new EntityInsertionAdapter<KnsProfileDomainEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `kns_profile_domains` (`address`,`position`,`fullName`,`inscriptionId`,`status`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final KnsProfileDomainEntity entity) {
        // Address, fullName, inscriptionId and status are bound with bindString and no null check,
        // so these values are expected to be non-null.
        statement.bindString(1, entity.getAddress());
        statement.bindLong(2, entity.getPosition());
        statement.bindString(3, entity.getFullName());
        statement.bindString(4, entity.getInscriptionId());
        statement.bindString(5, entity.getStatus());
      }
    };
    this.__preparedStmtOfDeleteDomains = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM kns_profile_domains WHERE address = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteProfile = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM kns_profile_cache WHERE address = ?";
        return _query;
      }
    };
    // The insert here has no conflict clause on purpose, so that a duplicate address raises the
    // constraint error that triggers the update path.
    this.__upsertionAdapterOfKnsProfileCacheEntity = new EntityUpsertionAdapter<KnsProfileCacheEntity>(new EntityInsertionAdapter<KnsProfileCacheEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT INTO `kns_profile_cache` (`address`,`primaryDomain`,`primaryInscriptionId`,`profileAvatarUrl`,`profileBio`,`redirectUrl`,`x`,`website`,`telegram`,`discord`,`contactEmail`,`bannerUrl`,`github`,`fetchedAtMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final KnsProfileCacheEntity entity) {
        statement.bindString(1, entity.getAddress());
        // Every optional profile field maps a Kotlin null to SQL NULL, because bindString does not
        // accept null; the same pattern repeats for columns 2 through 13.
        if (entity.getPrimaryDomain() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getPrimaryDomain());
        }
        if (entity.getPrimaryInscriptionId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getPrimaryInscriptionId());
        }
        if (entity.getProfileAvatarUrl() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getProfileAvatarUrl());
        }
        if (entity.getProfileBio() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getProfileBio());
        }
        if (entity.getRedirectUrl() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getRedirectUrl());
        }
        if (entity.getX() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getX());
        }
        if (entity.getWebsite() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getWebsite());
        }
        if (entity.getTelegram() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getTelegram());
        }
        if (entity.getDiscord() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getDiscord());
        }
        if (entity.getContactEmail() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getContactEmail());
        }
        if (entity.getBannerUrl() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getBannerUrl());
        }
        if (entity.getGithub() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getGithub());
        }
        // fetchedAtMillis is a primitive long and is always bound, so a stored row never has a
        // NULL timestamp.
        statement.bindLong(14, entity.getFetchedAtMillis());
      }
    }, new EntityDeletionOrUpdateAdapter<KnsProfileCacheEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The UPDATE sets address as well as the other columns, but it matches on the same
        // address, so in effect only the other 13 columns change.
        return "UPDATE `kns_profile_cache` SET `address` = ?,`primaryDomain` = ?,`primaryInscriptionId` = ?,`profileAvatarUrl` = ?,`profileBio` = ?,`redirectUrl` = ?,`x` = ?,`website` = ?,`telegram` = ?,`discord` = ?,`contactEmail` = ?,`bannerUrl` = ?,`github` = ?,`fetchedAtMillis` = ? WHERE `address` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final KnsProfileCacheEntity entity) {
        statement.bindString(1, entity.getAddress());
        if (entity.getPrimaryDomain() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getPrimaryDomain());
        }
        if (entity.getPrimaryInscriptionId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getPrimaryInscriptionId());
        }
        if (entity.getProfileAvatarUrl() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getProfileAvatarUrl());
        }
        if (entity.getProfileBio() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getProfileBio());
        }
        if (entity.getRedirectUrl() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getRedirectUrl());
        }
        if (entity.getX() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getX());
        }
        if (entity.getWebsite() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getWebsite());
        }
        if (entity.getTelegram() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getTelegram());
        }
        if (entity.getDiscord() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getDiscord());
        }
        if (entity.getContactEmail() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getContactEmail());
        }
        if (entity.getBannerUrl() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getBannerUrl());
        }
        if (entity.getGithub() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getGithub());
        }
        statement.bindLong(14, entity.getFetchedAtMillis());
        // Index 15 fills the WHERE clause; for an entity with address A, the update changes only
        // the row whose address is A, or no row if none exists.
        statement.bindString(15, entity.getAddress());
      }
    });
  }

  @Override
  public void insertDomains(@NonNull final List<KnsProfileDomainEntity> domains) {
    // Throws if this blocking call is made from a coroutine that inherited a suspending Room
    // transaction, where it could deadlock on the connection.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list is written inside one transaction, so if one row fails, endTransaction runs
      // without the success mark and none of the rows are kept.
      __insertionAdapterOfKnsProfileDomainEntity.insert(domains);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  @NonNull
  public KnsProfileCacheSnapshot snapshot(@NonNull final String address) {
    __db.beginTransaction();
    try {
      // Runs the interface's default body inside this transaction, so every query it issues sees
      // one consistent state of both tables.
      KnsProfileCacheSnapshot _result = KnsProfileCacheDao.DefaultImpls.snapshot(KnsProfileCacheDao_Impl.this, address);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void replace(@NonNull final KnsProfileCacheEntity profile,
      @NonNull final List<KnsProfileDomainEntity> domains) {
    __db.beginTransaction();
    try {
      // Any writes made by the default body are committed only if it returns normally; an
      // exception skips setTransactionSuccessful and the finally block rolls them all back.
      KnsProfileCacheDao.DefaultImpls.replace(KnsProfileCacheDao_Impl.this, profile, domains);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(@NonNull final String address) {
    __db.beginTransaction();
    try {
      // Same wrapping as replace: any deletes the default body performs either all apply or none
      // do.
      KnsProfileCacheDao.DefaultImpls.delete(KnsProfileCacheDao_Impl.this, address);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteDomains(@NonNull final String address) {
    __db.assertNotSuspendingTransaction();
    // The statement is bound before the transaction starts and released in the outer finally, so
    // it is handed back even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteDomains.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, address);
    try {
      __db.beginTransaction();
      try {
        // Returns the number of domain rows removed; an address with no rows yields 0, not an
        // error.
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteDomains.release(_stmt);
    }
  }

  @Override
  public int deleteProfile(@NonNull final String address) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteProfile.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, address);
    try {
      __db.beginTransaction();
      try {
        // At most one profile row matches, assuming address is unique as the upsert's update path
        // implies, so this returns 0 or 1 in practice.
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteProfile.release(_stmt);
    }
  }

  @Override
  public void upsertProfile(@NonNull final KnsProfileCacheEntity profile) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Either inserts a new row for the profile's address or, if that address already exists,
      // overwrites all its columns through the update adapter.
      __upsertionAdapterOfKnsProfileCacheEntity.upsert(profile);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  @Nullable
  public KnsProfileCacheEntity get(@NonNull final String address) {
    // LIMIT 1 stops the scan after the first match; the method returns at most one entity.
    final String _sql = "SELECT * FROM kns_profile_cache WHERE address = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, address);
    __db.assertNotSuspendingTransaction();
    // Passing false for the cancellation argument and null for the signal means the query runs
    // outside a transaction and cannot be cancelled.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once, before reading the row; a missing column throws
      // IllegalArgumentException rather than reading the wrong field.
      final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
      final int _cursorIndexOfPrimaryDomain = CursorUtil.getColumnIndexOrThrow(_cursor, "primaryDomain");
      final int _cursorIndexOfPrimaryInscriptionId = CursorUtil.getColumnIndexOrThrow(_cursor, "primaryInscriptionId");
      final int _cursorIndexOfProfileAvatarUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "profileAvatarUrl");
      final int _cursorIndexOfProfileBio = CursorUtil.getColumnIndexOrThrow(_cursor, "profileBio");
      final int _cursorIndexOfRedirectUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "redirectUrl");
      final int _cursorIndexOfX = CursorUtil.getColumnIndexOrThrow(_cursor, "x");
      final int _cursorIndexOfWebsite = CursorUtil.getColumnIndexOrThrow(_cursor, "website");
      final int _cursorIndexOfTelegram = CursorUtil.getColumnIndexOrThrow(_cursor, "telegram");
      final int _cursorIndexOfDiscord = CursorUtil.getColumnIndexOrThrow(_cursor, "discord");
      final int _cursorIndexOfContactEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "contactEmail");
      final int _cursorIndexOfBannerUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "bannerUrl");
      final int _cursorIndexOfGithub = CursorUtil.getColumnIndexOrThrow(_cursor, "github");
      final int _cursorIndexOfFetchedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "fetchedAtMillis");
      final KnsProfileCacheEntity _result;
      // An empty cursor means no cached profile, and the method returns null instead of throwing.
      if (_cursor.moveToFirst()) {
        final String _tmpAddress;
        // address and fetchedAtMillis are read without null checks, which matches the bind side,
        // where both are always written.
        _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
        final String _tmpPrimaryDomain;
        if (_cursor.isNull(_cursorIndexOfPrimaryDomain)) {
          _tmpPrimaryDomain = null;
        } else {
          _tmpPrimaryDomain = _cursor.getString(_cursorIndexOfPrimaryDomain);
        }
        final String _tmpPrimaryInscriptionId;
        if (_cursor.isNull(_cursorIndexOfPrimaryInscriptionId)) {
          _tmpPrimaryInscriptionId = null;
        } else {
          _tmpPrimaryInscriptionId = _cursor.getString(_cursorIndexOfPrimaryInscriptionId);
        }
        final String _tmpProfileAvatarUrl;
        if (_cursor.isNull(_cursorIndexOfProfileAvatarUrl)) {
          _tmpProfileAvatarUrl = null;
        } else {
          _tmpProfileAvatarUrl = _cursor.getString(_cursorIndexOfProfileAvatarUrl);
        }
        final String _tmpProfileBio;
        if (_cursor.isNull(_cursorIndexOfProfileBio)) {
          _tmpProfileBio = null;
        } else {
          _tmpProfileBio = _cursor.getString(_cursorIndexOfProfileBio);
        }
        final String _tmpRedirectUrl;
        if (_cursor.isNull(_cursorIndexOfRedirectUrl)) {
          _tmpRedirectUrl = null;
        } else {
          _tmpRedirectUrl = _cursor.getString(_cursorIndexOfRedirectUrl);
        }
        final String _tmpX;
        if (_cursor.isNull(_cursorIndexOfX)) {
          _tmpX = null;
        } else {
          _tmpX = _cursor.getString(_cursorIndexOfX);
        }
        final String _tmpWebsite;
        if (_cursor.isNull(_cursorIndexOfWebsite)) {
          _tmpWebsite = null;
        } else {
          _tmpWebsite = _cursor.getString(_cursorIndexOfWebsite);
        }
        final String _tmpTelegram;
        if (_cursor.isNull(_cursorIndexOfTelegram)) {
          _tmpTelegram = null;
        } else {
          _tmpTelegram = _cursor.getString(_cursorIndexOfTelegram);
        }
        final String _tmpDiscord;
        if (_cursor.isNull(_cursorIndexOfDiscord)) {
          _tmpDiscord = null;
        } else {
          _tmpDiscord = _cursor.getString(_cursorIndexOfDiscord);
        }
        final String _tmpContactEmail;
        if (_cursor.isNull(_cursorIndexOfContactEmail)) {
          _tmpContactEmail = null;
        } else {
          _tmpContactEmail = _cursor.getString(_cursorIndexOfContactEmail);
        }
        final String _tmpBannerUrl;
        if (_cursor.isNull(_cursorIndexOfBannerUrl)) {
          _tmpBannerUrl = null;
        } else {
          _tmpBannerUrl = _cursor.getString(_cursorIndexOfBannerUrl);
        }
        final String _tmpGithub;
        if (_cursor.isNull(_cursorIndexOfGithub)) {
          _tmpGithub = null;
        } else {
          _tmpGithub = _cursor.getString(_cursorIndexOfGithub);
        }
        final long _tmpFetchedAtMillis;
        _tmpFetchedAtMillis = _cursor.getLong(_cursorIndexOfFetchedAtMillis);
        _result = new KnsProfileCacheEntity(_tmpAddress,_tmpPrimaryDomain,_tmpPrimaryInscriptionId,_tmpProfileAvatarUrl,_tmpProfileBio,_tmpRedirectUrl,_tmpX,_tmpWebsite,_tmpTelegram,_tmpDiscord,_tmpContactEmail,_tmpBannerUrl,_tmpGithub,_tmpFetchedAtMillis);
      } else {
        // Callers must handle null, since an address that was never cached or has been deleted
        // both end here.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  @NonNull
  public Flow<String> observePrimaryDomain(@NonNull final String address) {
    final String _sql = "SELECT primaryDomain FROM kns_profile_cache WHERE address = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, address);
    // The Flow re-runs the callable each time kns_profile_cache is invalidated by a write. Writes
    // that touch only kns_profile_domains do not trigger a new emission.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"kns_profile_cache"}, new Callable<String>() {
      @Override
      @Nullable
      public String call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final String _result;
          if (_cursor.moveToFirst()) {
            // Column 0 is the only selected column; a NULL primaryDomain and a missing row both
            // produce null, so collectors cannot tell them apart.
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              _result = _cursor.getString(0);
            }
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The bound query is reused for every emission of the Flow, so it can't be released after
      // one run; it is returned to the pool only when the callable is garbage-collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  @NonNull
  public List<KnsProfileDomainEntity> domains(@NonNull final String address) {
    // ORDER BY position returns domains in stored order; for example, rows saved at positions 2, 0
    // and 1 come back as 0, 1, 2.
    final String _sql = "SELECT * FROM kns_profile_domains WHERE address = ? ORDER BY position";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, address);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
      final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
      final int _cursorIndexOfFullName = CursorUtil.getColumnIndexOrThrow(_cursor, "fullName");
      final int _cursorIndexOfInscriptionId = CursorUtil.getColumnIndexOrThrow(_cursor, "inscriptionId");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      // getCount pre-sizes the list; a missing address gives an empty list, never null.
      final List<KnsProfileDomainEntity> _result = new ArrayList<KnsProfileDomainEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final KnsProfileDomainEntity _item;
        final String _tmpAddress;
        _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
        final int _tmpPosition;
        // position is read as an int, while the insert binds it with bindLong, so values must fit
        // in 32 bits to survive the round trip.
        _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
        final String _tmpFullName;
        _tmpFullName = _cursor.getString(_cursorIndexOfFullName);
        final String _tmpInscriptionId;
        _tmpInscriptionId = _cursor.getString(_cursorIndexOfInscriptionId);
        final String _tmpStatus;
        _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
        _item = new KnsProfileDomainEntity(_tmpAddress,_tmpPosition,_tmpFullName,_tmpInscriptionId,_tmpStatus);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // All columns are plain strings and numbers that SQLite stores natively, so this DAO needs no
    // type converters and reports an empty list.
    return Collections.emptyList();
  }
}
