package com.alnemex.android.db;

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
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import java.lang.Boolean;
import java.lang.Class;
import java.lang.Exception;
import java.lang.Integer;
import java.lang.Long;
import java.lang.Object;
import java.lang.Override;
import java.lang.String;
import java.lang.StringBuilder;
import java.lang.SuppressWarnings;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import javax.annotation.processing.Generated;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

@Generated("androidx.room.RoomProcessor")
@SuppressWarnings({"unchecked", "deprecation"})
public final class ContactDao_Impl implements ContactDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ContactEntity> __insertionAdapterOfContactEntity;

  private final AlneMexRoomTypeConverters __alneMexRoomTypeConverters = new AlneMexRoomTypeConverters();

  private final EntityInsertionAdapter<ContactEntity> __insertionAdapterOfContactEntity_1;

  private final EntityDeletionOrUpdateAdapter<ContactEntity> __updateAdapterOfContactEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteRaw;

  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  public ContactDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfContactEntity = new EntityInsertionAdapter<ContactEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR IGNORE INTO `contacts` (`address`,`alias`,`displayName`,`displayNameSource`,`knsDomain`,`connectionKind`,`createdAtMillis`,`updatedAtMillis`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ContactEntity entity) {
        if (entity.getAddress() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getAddress());
        }
        if (entity.getAlias() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getAlias());
        }
        if (entity.getDisplayName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getDisplayName());
        }
        if (entity.getDisplayNameSource() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getDisplayNameSource());
        }
        if (entity.getKnsDomain() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getKnsDomain());
        }
        final String _tmp = __alneMexRoomTypeConverters.contactConnectionKindToStorage(entity.getConnectionKind());
        if (_tmp == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, _tmp);
        }
        statement.bindLong(7, entity.getCreatedAtMillis());
        statement.bindLong(8, entity.getUpdatedAtMillis());
      }
    };
    this.__insertionAdapterOfContactEntity_1 = new EntityInsertionAdapter<ContactEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `contacts` (`address`,`alias`,`displayName`,`displayNameSource`,`knsDomain`,`connectionKind`,`createdAtMillis`,`updatedAtMillis`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ContactEntity entity) {
        if (entity.getAddress() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getAddress());
        }
        if (entity.getAlias() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getAlias());
        }
        if (entity.getDisplayName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getDisplayName());
        }
        if (entity.getDisplayNameSource() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getDisplayNameSource());
        }
        if (entity.getKnsDomain() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getKnsDomain());
        }
        final String _tmp = __alneMexRoomTypeConverters.contactConnectionKindToStorage(entity.getConnectionKind());
        if (_tmp == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, _tmp);
        }
        statement.bindLong(7, entity.getCreatedAtMillis());
        statement.bindLong(8, entity.getUpdatedAtMillis());
      }
    };
    this.__updateAdapterOfContactEntity = new EntityDeletionOrUpdateAdapter<ContactEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "UPDATE OR ABORT `contacts` SET `address` = ?,`alias` = ?,`displayName` = ?,`displayNameSource` = ?,`knsDomain` = ?,`connectionKind` = ?,`createdAtMillis` = ?,`updatedAtMillis` = ? WHERE `address` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ContactEntity entity) {
        if (entity.getAddress() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getAddress());
        }
        if (entity.getAlias() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getAlias());
        }
        if (entity.getDisplayName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getDisplayName());
        }
        if (entity.getDisplayNameSource() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getDisplayNameSource());
        }
        if (entity.getKnsDomain() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getKnsDomain());
        }
        final String _tmp = __alneMexRoomTypeConverters.contactConnectionKindToStorage(entity.getConnectionKind());
        if (_tmp == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, _tmp);
        }
        statement.bindLong(7, entity.getCreatedAtMillis());
        statement.bindLong(8, entity.getUpdatedAtMillis());
        if (entity.getAddress() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getAddress());
        }
      }
    };
    this.__preparedStmtOfDeleteRaw = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM contacts WHERE address = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM contacts";
        return _query;
      }
    };
  }

  @Override
  public Object insertIgnore(final ContactEntity contact, final Continuation<? super Long> arg1) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          final Long _result = __insertionAdapterOfContactEntity.insertAndReturnId(contact);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, arg1);
  }

  @Override
  public Object upsertRaw(final ContactEntity contact, final Continuation<? super Unit> arg1) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfContactEntity_1.insert(contact);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, arg1);
  }

  @Override
  public Object updateExactRaw(final ContactEntity contact,
      final Continuation<? super Integer> arg1) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        int _total = 0;
        __db.beginTransaction();
        try {
          _total += __updateAdapterOfContactEntity.handle(contact);
          __db.setTransactionSuccessful();
          return _total;
        } finally {
          __db.endTransaction();
        }
      }
    }, arg1);
  }

  @Override
  public Object deleteRaw(final String address, final Continuation<? super Integer> arg1) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteRaw.acquire();
        int _argIndex = 1;
        if (address == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, address);
        }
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
          __preparedStmtOfDeleteRaw.release(_stmt);
        }
      }
    }, arg1);
  }

  @Override
  public Object clearAll(final Continuation<? super Integer> arg0) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearAll.acquire();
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
          __preparedStmtOfClearAll.release(_stmt);
        }
      }
    }, arg0);
  }

  @Override
  public Flow<List<ContactEntity>> observeContacts() {
    final String _sql = "SELECT * FROM contacts ORDER BY COALESCE(alias, displayName, address)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"contacts"}, new Callable<List<ContactEntity>>() {
      @Override
      @NonNull
      public List<ContactEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
          final int _cursorIndexOfAlias = CursorUtil.getColumnIndexOrThrow(_cursor, "alias");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
          final int _cursorIndexOfDisplayNameSource = CursorUtil.getColumnIndexOrThrow(_cursor, "displayNameSource");
          final int _cursorIndexOfKnsDomain = CursorUtil.getColumnIndexOrThrow(_cursor, "knsDomain");
          final int _cursorIndexOfConnectionKind = CursorUtil.getColumnIndexOrThrow(_cursor, "connectionKind");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final List<ContactEntity> _result = new ArrayList<ContactEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ContactEntity _item;
            final String _tmpAddress;
            if (_cursor.isNull(_cursorIndexOfAddress)) {
              _tmpAddress = null;
            } else {
              _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            }
            final String _tmpAlias;
            if (_cursor.isNull(_cursorIndexOfAlias)) {
              _tmpAlias = null;
            } else {
              _tmpAlias = _cursor.getString(_cursorIndexOfAlias);
            }
            final String _tmpDisplayName;
            if (_cursor.isNull(_cursorIndexOfDisplayName)) {
              _tmpDisplayName = null;
            } else {
              _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            }
            final String _tmpDisplayNameSource;
            if (_cursor.isNull(_cursorIndexOfDisplayNameSource)) {
              _tmpDisplayNameSource = null;
            } else {
              _tmpDisplayNameSource = _cursor.getString(_cursorIndexOfDisplayNameSource);
            }
            final String _tmpKnsDomain;
            if (_cursor.isNull(_cursorIndexOfKnsDomain)) {
              _tmpKnsDomain = null;
            } else {
              _tmpKnsDomain = _cursor.getString(_cursorIndexOfKnsDomain);
            }
            final ContactConnectionKind _tmpConnectionKind;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfConnectionKind)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfConnectionKind);
            }
            _tmpConnectionKind = __alneMexRoomTypeConverters.contactConnectionKindFromStorage(_tmp);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            _item = new ContactEntity(_tmpAddress,_tmpAlias,_tmpDisplayName,_tmpDisplayNameSource,_tmpKnsDomain,_tmpConnectionKind,_tmpCreatedAtMillis,_tmpUpdatedAtMillis);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Object listContacts(final Continuation<? super List<ContactEntity>> arg0) {
    final String _sql = "SELECT * FROM contacts ORDER BY COALESCE(alias, displayName, address)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ContactEntity>>() {
      @Override
      @NonNull
      public List<ContactEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
          final int _cursorIndexOfAlias = CursorUtil.getColumnIndexOrThrow(_cursor, "alias");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
          final int _cursorIndexOfDisplayNameSource = CursorUtil.getColumnIndexOrThrow(_cursor, "displayNameSource");
          final int _cursorIndexOfKnsDomain = CursorUtil.getColumnIndexOrThrow(_cursor, "knsDomain");
          final int _cursorIndexOfConnectionKind = CursorUtil.getColumnIndexOrThrow(_cursor, "connectionKind");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final List<ContactEntity> _result = new ArrayList<ContactEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ContactEntity _item;
            final String _tmpAddress;
            if (_cursor.isNull(_cursorIndexOfAddress)) {
              _tmpAddress = null;
            } else {
              _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            }
            final String _tmpAlias;
            if (_cursor.isNull(_cursorIndexOfAlias)) {
              _tmpAlias = null;
            } else {
              _tmpAlias = _cursor.getString(_cursorIndexOfAlias);
            }
            final String _tmpDisplayName;
            if (_cursor.isNull(_cursorIndexOfDisplayName)) {
              _tmpDisplayName = null;
            } else {
              _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            }
            final String _tmpDisplayNameSource;
            if (_cursor.isNull(_cursorIndexOfDisplayNameSource)) {
              _tmpDisplayNameSource = null;
            } else {
              _tmpDisplayNameSource = _cursor.getString(_cursorIndexOfDisplayNameSource);
            }
            final String _tmpKnsDomain;
            if (_cursor.isNull(_cursorIndexOfKnsDomain)) {
              _tmpKnsDomain = null;
            } else {
              _tmpKnsDomain = _cursor.getString(_cursorIndexOfKnsDomain);
            }
            final ContactConnectionKind _tmpConnectionKind;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfConnectionKind)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfConnectionKind);
            }
            _tmpConnectionKind = __alneMexRoomTypeConverters.contactConnectionKindFromStorage(_tmp);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            _item = new ContactEntity(_tmpAddress,_tmpAlias,_tmpDisplayName,_tmpDisplayNameSource,_tmpKnsDomain,_tmpConnectionKind,_tmpCreatedAtMillis,_tmpUpdatedAtMillis);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, arg0);
  }

  @Override
  public Object get(final String address, final Continuation<? super ContactEntity> arg1) {
    final String _sql = "SELECT * FROM contacts WHERE address = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (address == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, address);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ContactEntity>() {
      @Override
      @Nullable
      public ContactEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
          final int _cursorIndexOfAlias = CursorUtil.getColumnIndexOrThrow(_cursor, "alias");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
          final int _cursorIndexOfDisplayNameSource = CursorUtil.getColumnIndexOrThrow(_cursor, "displayNameSource");
          final int _cursorIndexOfKnsDomain = CursorUtil.getColumnIndexOrThrow(_cursor, "knsDomain");
          final int _cursorIndexOfConnectionKind = CursorUtil.getColumnIndexOrThrow(_cursor, "connectionKind");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final ContactEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpAddress;
            if (_cursor.isNull(_cursorIndexOfAddress)) {
              _tmpAddress = null;
            } else {
              _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            }
            final String _tmpAlias;
            if (_cursor.isNull(_cursorIndexOfAlias)) {
              _tmpAlias = null;
            } else {
              _tmpAlias = _cursor.getString(_cursorIndexOfAlias);
            }
            final String _tmpDisplayName;
            if (_cursor.isNull(_cursorIndexOfDisplayName)) {
              _tmpDisplayName = null;
            } else {
              _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            }
            final String _tmpDisplayNameSource;
            if (_cursor.isNull(_cursorIndexOfDisplayNameSource)) {
              _tmpDisplayNameSource = null;
            } else {
              _tmpDisplayNameSource = _cursor.getString(_cursorIndexOfDisplayNameSource);
            }
            final String _tmpKnsDomain;
            if (_cursor.isNull(_cursorIndexOfKnsDomain)) {
              _tmpKnsDomain = null;
            } else {
              _tmpKnsDomain = _cursor.getString(_cursorIndexOfKnsDomain);
            }
            final ContactConnectionKind _tmpConnectionKind;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfConnectionKind)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfConnectionKind);
            }
            _tmpConnectionKind = __alneMexRoomTypeConverters.contactConnectionKindFromStorage(_tmp);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            _result = new ContactEntity(_tmpAddress,_tmpAlias,_tmpDisplayName,_tmpDisplayNameSource,_tmpKnsDomain,_tmpConnectionKind,_tmpCreatedAtMillis,_tmpUpdatedAtMillis);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, arg1);
  }

  @Override
  public Object listByCanonicalAddress(final String canonicalAddress,
      final Continuation<? super List<ContactEntity>> arg1) {
    final String _sql = "\n"
            + "        SELECT * FROM contacts\n"
            + "        WHERE lower(address) = lower(?)\n"
            + "        ORDER BY CASE WHEN address = ? THEN 0 ELSE 1 END, address\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (canonicalAddress == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, canonicalAddress);
    }
    _argIndex = 2;
    if (canonicalAddress == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, canonicalAddress);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ContactEntity>>() {
      @Override
      @NonNull
      public List<ContactEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
          final int _cursorIndexOfAlias = CursorUtil.getColumnIndexOrThrow(_cursor, "alias");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
          final int _cursorIndexOfDisplayNameSource = CursorUtil.getColumnIndexOrThrow(_cursor, "displayNameSource");
          final int _cursorIndexOfKnsDomain = CursorUtil.getColumnIndexOrThrow(_cursor, "knsDomain");
          final int _cursorIndexOfConnectionKind = CursorUtil.getColumnIndexOrThrow(_cursor, "connectionKind");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final List<ContactEntity> _result = new ArrayList<ContactEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ContactEntity _item;
            final String _tmpAddress;
            if (_cursor.isNull(_cursorIndexOfAddress)) {
              _tmpAddress = null;
            } else {
              _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            }
            final String _tmpAlias;
            if (_cursor.isNull(_cursorIndexOfAlias)) {
              _tmpAlias = null;
            } else {
              _tmpAlias = _cursor.getString(_cursorIndexOfAlias);
            }
            final String _tmpDisplayName;
            if (_cursor.isNull(_cursorIndexOfDisplayName)) {
              _tmpDisplayName = null;
            } else {
              _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            }
            final String _tmpDisplayNameSource;
            if (_cursor.isNull(_cursorIndexOfDisplayNameSource)) {
              _tmpDisplayNameSource = null;
            } else {
              _tmpDisplayNameSource = _cursor.getString(_cursorIndexOfDisplayNameSource);
            }
            final String _tmpKnsDomain;
            if (_cursor.isNull(_cursorIndexOfKnsDomain)) {
              _tmpKnsDomain = null;
            } else {
              _tmpKnsDomain = _cursor.getString(_cursorIndexOfKnsDomain);
            }
            final ContactConnectionKind _tmpConnectionKind;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfConnectionKind)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfConnectionKind);
            }
            _tmpConnectionKind = __alneMexRoomTypeConverters.contactConnectionKindFromStorage(_tmp);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            _item = new ContactEntity(_tmpAddress,_tmpAlias,_tmpDisplayName,_tmpDisplayNameSource,_tmpKnsDomain,_tmpConnectionKind,_tmpCreatedAtMillis,_tmpUpdatedAtMillis);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, arg1);
  }

  @Override
  public Object listLocallyTombstoned(final Continuation<? super List<ContactEntity>> arg0) {
    final String _sql = "SELECT * FROM contacts WHERE address LIKE 'ksnr:%'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ContactEntity>>() {
      @Override
      @NonNull
      public List<ContactEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
          final int _cursorIndexOfAlias = CursorUtil.getColumnIndexOrThrow(_cursor, "alias");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
          final int _cursorIndexOfDisplayNameSource = CursorUtil.getColumnIndexOrThrow(_cursor, "displayNameSource");
          final int _cursorIndexOfKnsDomain = CursorUtil.getColumnIndexOrThrow(_cursor, "knsDomain");
          final int _cursorIndexOfConnectionKind = CursorUtil.getColumnIndexOrThrow(_cursor, "connectionKind");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final List<ContactEntity> _result = new ArrayList<ContactEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ContactEntity _item;
            final String _tmpAddress;
            if (_cursor.isNull(_cursorIndexOfAddress)) {
              _tmpAddress = null;
            } else {
              _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            }
            final String _tmpAlias;
            if (_cursor.isNull(_cursorIndexOfAlias)) {
              _tmpAlias = null;
            } else {
              _tmpAlias = _cursor.getString(_cursorIndexOfAlias);
            }
            final String _tmpDisplayName;
            if (_cursor.isNull(_cursorIndexOfDisplayName)) {
              _tmpDisplayName = null;
            } else {
              _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            }
            final String _tmpDisplayNameSource;
            if (_cursor.isNull(_cursorIndexOfDisplayNameSource)) {
              _tmpDisplayNameSource = null;
            } else {
              _tmpDisplayNameSource = _cursor.getString(_cursorIndexOfDisplayNameSource);
            }
            final String _tmpKnsDomain;
            if (_cursor.isNull(_cursorIndexOfKnsDomain)) {
              _tmpKnsDomain = null;
            } else {
              _tmpKnsDomain = _cursor.getString(_cursorIndexOfKnsDomain);
            }
            final ContactConnectionKind _tmpConnectionKind;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfConnectionKind)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfConnectionKind);
            }
            _tmpConnectionKind = __alneMexRoomTypeConverters.contactConnectionKindFromStorage(_tmp);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            _item = new ContactEntity(_tmpAddress,_tmpAlias,_tmpDisplayName,_tmpDisplayNameSource,_tmpKnsDomain,_tmpConnectionKind,_tmpCreatedAtMillis,_tmpUpdatedAtMillis);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, arg0);
  }

  @Override
  public Object getStateSnapshotForContactGuard(final String key,
      final Continuation<? super StateSnapshotEntity> arg1) {
    final String _sql = "SELECT * FROM state_snapshots WHERE key = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (key == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, key);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<StateSnapshotEntity>() {
      @Override
      @Nullable
      public StateSnapshotEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
          final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
          final int _cursorIndexOfJson = CursorUtil.getColumnIndexOrThrow(_cursor, "json");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final StateSnapshotEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpKey;
            if (_cursor.isNull(_cursorIndexOfKey)) {
              _tmpKey = null;
            } else {
              _tmpKey = _cursor.getString(_cursorIndexOfKey);
            }
            final String _tmpKind;
            if (_cursor.isNull(_cursorIndexOfKind)) {
              _tmpKind = null;
            } else {
              _tmpKind = _cursor.getString(_cursorIndexOfKind);
            }
            final String _tmpJson;
            if (_cursor.isNull(_cursorIndexOfJson)) {
              _tmpJson = null;
            } else {
              _tmpJson = _cursor.getString(_cursorIndexOfJson);
            }
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            _result = new StateSnapshotEntity(_tmpKey,_tmpKind,_tmpJson,_tmpUpdatedAtMillis);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, arg1);
  }

  @Override
  public Object clearAllExceptAddresses(final List<String> protectedAddresses,
      final Continuation<? super Integer> arg1) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM contacts WHERE address NOT IN (");
        final int _inputSize = protectedAddresses.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        for (String _item : protectedAddresses) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindString(_argIndex, _item);
          }
          _argIndex++;
        }
        __db.beginTransaction();
        try {
          final Integer _result = _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, arg1);
  }

  @Override
  public Object upsert(final ContactEntity contact, final Continuation<? super Unit> arg1) {
    return ContactDao.DefaultImpls.upsert(ContactDao_Impl.this, contact, arg1);
  }

  @Override
  public Object updateExact(final ContactEntity contact, final Continuation<? super Integer> arg1) {
    return ContactDao.DefaultImpls.updateExact(ContactDao_Impl.this, contact, arg1);
  }

  @Override
  public Object delete(final String address, final Continuation<? super Integer> arg1) {
    return ContactDao.DefaultImpls.delete(ContactDao_Impl.this, address, arg1);
  }

  @Override
  public Object deleteLocallyTombstoned(final Continuation<? super Integer> arg0) {
    return ContactDao.DefaultImpls.deleteLocallyTombstoned(ContactDao_Impl.this, arg0);
  }

  @Override
  public Object isDirectInviteD6Protected(final String address,
      final Continuation<? super Boolean> arg1) {
    return ContactDao.DefaultImpls.isDirectInviteD6Protected(ContactDao_Impl.this, address, arg1);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
