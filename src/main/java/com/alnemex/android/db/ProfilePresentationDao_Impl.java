/*
 * Stores and reads profile presentation data through Room. It works on three tables:
 * profile_presentations, keyed by walletScope, ownerAddress and presentationScope;
 * presentation_assets, keyed by assetId; and presentation_asset_bindings, keyed by ownerKind,
 * ownerId and role. The constructor builds two reusable DELETE statements and three upsertion
 * adapters, and the raw upsert methods run those adapters inside their own transactions. upsert
 * and applyVerifiedAvatarMutation wrap the interface's default bodies in one transaction and pass
 * this object, so any DAO calls those bodies make commit or roll back together. Every read binds
 * parameters into a pooled query, finds columns by name, maps rows with explicit null checks, then
 * closes the cursor and releases the query in finally.
 */
package com.alnemex.android.db;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

@SuppressWarnings("unchecked")
public final class ProfilePresentationDao_Impl implements ProfilePresentationDao {
  /**
   * Every statement, query and transaction in this class runs on this database. SQLite
   * transactions on one database nest, so a transaction opened here inside a caller's open
   * transaction only commits when the outermost one ends successfully.
   */
  private final RoomDatabase __db;

  /**
   * Reusable compiled DELETE for one profile row, chosen by its three key parts. delete() borrows
   * it with acquire and must give it back with release; its outer finally makes sure that happens
   * even when the delete fails.
   */
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  /**
   * Reusable DELETE with no parameters that empties profile_presentations. Only clearAll uses it,
   * and its SQL names no other table.
   */
  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  /**
   * Insert-or-update helper for profile rows, built in the constructor from an INSERT adapter and
   * an UPDATE adapter. Within this class only upsertRaw calls it.
   */
  private final EntityUpsertionAdapter<ProfilePresentationEntity> __upsertionAdapterOfProfilePresentationEntity;

  /**
   * Insert-or-update helper for presentation_assets rows. Within this class only
   * upsertProfilePresentationAssetRaw calls it; its update path matches on assetId alone.
   */
  private final EntityUpsertionAdapter<PresentationAssetEntity> __upsertionAdapterOfPresentationAssetEntity;

  /**
   * Insert-or-update helper for presentation_asset_bindings rows. Within this class only
   * upsertProfilePresentationAssetBindingRaw calls it; its update path matches on the ownerKind,
   * ownerId and role triple.
   */
  private final EntityUpsertionAdapter<PresentationAssetBindingEntity> __upsertionAdapterOfPresentationAssetBindingEntity;

  /**
   * Builds every shared statement and adapter up front but runs no SQL. Each statement's text is
   * compiled only when it is first acquired, so building this DAO costs nothing at the database
   * until a method is called.
   */
  public ProfilePresentationDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // createQuery supplies the SQL lazily, the first time the statement is acquired. delete()
    // fills the three placeholders in the order walletScope, ownerAddress, presentationScope,
    // which must match the order in this WHERE clause.
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // SQLite ignores the leading newline and the indentation. If the placeholders are
        // reordered here, the bind calls in delete() have to be reordered to match, or a delete
        // would compare each value against the wrong column.
        final String _query = "\n"
                + "        DELETE FROM profile_presentations\n"
                + "        WHERE walletScope = ?\n"
                + "          AND ownerAddress = ?\n"
                + "          AND presentationScope = ?\n"
                + "        ";
        return _query;
      }
    };
    // With no WHERE clause, each run removes every profile row, and executeUpdateDelete reports
    // how many rows that was.
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM profile_presentations";
        return _query;
      }
    };
    // Room's upsertion adapter first runs the INSERT adapter. If that insert fails on a unique-key
    // conflict, it runs the UPDATE adapter for the same entity. One call therefore handles both a
    // key that is new and a key that already has a row.
    this.__upsertionAdapterOfProfilePresentationEntity = new EntityUpsertionAdapter<ProfilePresentationEntity>(new EntityInsertionAdapter<ProfilePresentationEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The 29 column names and 29 placeholders are matched by position: bind() fills position N
        // with the value for the Nth column listed here. Adding, removing or reordering a column
        // means changing this list, the bind calls and the UPDATE text together.
        return "INSERT INTO `profile_presentations` (`walletScope`,`ownerAddress`,`presentationScope`,`displayName`,`emoji`,`fileReferenceJson`,`localImagePath`,`updatedAtMillis`,`avatarAssetId`,`presentedOwnerAddress`,`avatarRevisionCounter`,`avatarRevisionId`,`avatarKind`,`avatarContentSha256Hex`,`avatarMimeType`,`avatarSizeBytes`,`avatarWidth`,`avatarHeight`,`avatarEmoji`,`avatarKnsName`,`avatarKnsUrl`,`avatarKnsObservedSha256Hex`,`avatarUpdatedAtMillis`,`avatarOwnerSignatureHex`,`knsLocalImagePath`,`knsAvatarAssetId`,`knsAvatarUrl`,`knsObservedSha256Hex`,`knsUpdatedAtMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ProfilePresentationEntity entity) {
        // Positions 1 to 3 (the key), 8 and 29 (two millisecond timestamps) and 10
        // (presentedOwnerAddress) are bound without a null check. These are the fields the entity
        // exposes as non-null. Every other position takes the null-or-value branch.
        statement.bindString(1, entity.getWalletScope());
        statement.bindString(2, entity.getOwnerAddress());
        statement.bindString(3, entity.getPresentationScope());
        // A null field is written as SQL NULL rather than left out. So when the upsert falls
        // through to the UPDATE path, a column whose new value is null gets cleared instead of
        // keeping its old contents.
        if (entity.getDisplayName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getDisplayName());
        }
        if (entity.getEmoji() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getEmoji());
        }
        if (entity.getFileReferenceJson() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getFileReferenceJson());
        }
        if (entity.getLocalImagePath() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getLocalImagePath());
        }
        statement.bindLong(8, entity.getUpdatedAtMillis());
        if (entity.getAvatarAssetId() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getAvatarAssetId());
        }
        statement.bindString(10, entity.getPresentedOwnerAddress());
        // The revision counter is a boxed Long. It is checked for null before bindLong unboxes it,
        // because unboxing a null Long throws a NullPointerException.
        if (entity.getAvatarRevisionCounter() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getAvatarRevisionCounter());
        }
        if (entity.getAvatarRevisionId() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getAvatarRevisionId());
        }
        if (entity.getAvatarKind() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getAvatarKind());
        }
        if (entity.getAvatarContentSha256Hex() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getAvatarContentSha256Hex());
        }
        if (entity.getAvatarMimeType() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getAvatarMimeType());
        }
        // The size, width and height checks follow the same pattern. Size is a Long; width and
        // height are Integer values widened to long. The read methods use getInt for width and
        // height, so those columns are expected to hold int-range values.
        if (entity.getAvatarSizeBytes() == null) {
          statement.bindNull(16);
        } else {
          statement.bindLong(16, entity.getAvatarSizeBytes());
        }
        if (entity.getAvatarWidth() == null) {
          statement.bindNull(17);
        } else {
          statement.bindLong(17, entity.getAvatarWidth());
        }
        if (entity.getAvatarHeight() == null) {
          statement.bindNull(18);
        } else {
          statement.bindLong(18, entity.getAvatarHeight());
        }
        if (entity.getAvatarEmoji() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.getAvatarEmoji());
        }
        if (entity.getAvatarKnsName() == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, entity.getAvatarKnsName());
        }
        if (entity.getAvatarKnsUrl() == null) {
          statement.bindNull(21);
        } else {
          statement.bindString(21, entity.getAvatarKnsUrl());
        }
        if (entity.getAvatarKnsObservedSha256Hex() == null) {
          statement.bindNull(22);
        } else {
          statement.bindString(22, entity.getAvatarKnsObservedSha256Hex());
        }
        // avatarUpdatedAtMillis is nullable, unlike the two plain timestamps at positions 8 and
        // 29, so an avatar with no recorded update time is stored as NULL rather than 0.
        if (entity.getAvatarUpdatedAtMillis() == null) {
          statement.bindNull(23);
        } else {
          statement.bindLong(23, entity.getAvatarUpdatedAtMillis());
        }
        if (entity.getAvatarOwnerSignatureHex() == null) {
          statement.bindNull(24);
        } else {
          statement.bindString(24, entity.getAvatarOwnerSignatureHex());
        }
        if (entity.getKnsLocalImagePath() == null) {
          statement.bindNull(25);
        } else {
          statement.bindString(25, entity.getKnsLocalImagePath());
        }
        if (entity.getKnsAvatarAssetId() == null) {
          statement.bindNull(26);
        } else {
          statement.bindString(26, entity.getKnsAvatarAssetId());
        }
        if (entity.getKnsAvatarUrl() == null) {
          statement.bindNull(27);
        } else {
          statement.bindString(27, entity.getKnsAvatarUrl());
        }
        if (entity.getKnsObservedSha256Hex() == null) {
          statement.bindNull(28);
        } else {
          statement.bindString(28, entity.getKnsObservedSha256Hex());
        }
        // knsUpdatedAtMillis is a primitive long, so it is always written as a number. A profile
        // with no such time stores whatever value the entity holds, never NULL.
        statement.bindLong(29, entity.getKnsUpdatedAtMillis());
      }
    }, new EntityDeletionOrUpdateAdapter<ProfilePresentationEntity>(__db) {
      // The UPDATE half of the upsertion pair. It only runs when the INSERT above hits a key
      // conflict.
      @Override
      @NonNull
      protected String createQuery() {
        // Sets all 29 columns, key columns included, and then matches the row on the composite key
        // at positions 30 to 32. The key is set to the same values it is matched on, so an update
        // never moves a row to a different key.
        return "UPDATE `profile_presentations` SET `walletScope` = ?,`ownerAddress` = ?,`presentationScope` = ?,`displayName` = ?,`emoji` = ?,`fileReferenceJson` = ?,`localImagePath` = ?,`updatedAtMillis` = ?,`avatarAssetId` = ?,`presentedOwnerAddress` = ?,`avatarRevisionCounter` = ?,`avatarRevisionId` = ?,`avatarKind` = ?,`avatarContentSha256Hex` = ?,`avatarMimeType` = ?,`avatarSizeBytes` = ?,`avatarWidth` = ?,`avatarHeight` = ?,`avatarEmoji` = ?,`avatarKnsName` = ?,`avatarKnsUrl` = ?,`avatarKnsObservedSha256Hex` = ?,`avatarUpdatedAtMillis` = ?,`avatarOwnerSignatureHex` = ?,`knsLocalImagePath` = ?,`knsAvatarAssetId` = ?,`knsAvatarUrl` = ?,`knsObservedSha256Hex` = ?,`knsUpdatedAtMillis` = ? WHERE `walletScope` = ? AND `ownerAddress` = ? AND `presentationScope` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ProfilePresentationEntity entity) {
        // Positions 1 to 29 repeat the insert binding exactly. Only the trailing key positions are
        // added, so any change to the column list must be made identically in both bind methods.
        statement.bindString(1, entity.getWalletScope());
        statement.bindString(2, entity.getOwnerAddress());
        statement.bindString(3, entity.getPresentationScope());
        if (entity.getDisplayName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getDisplayName());
        }
        if (entity.getEmoji() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getEmoji());
        }
        if (entity.getFileReferenceJson() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getFileReferenceJson());
        }
        if (entity.getLocalImagePath() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getLocalImagePath());
        }
        statement.bindLong(8, entity.getUpdatedAtMillis());
        if (entity.getAvatarAssetId() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getAvatarAssetId());
        }
        statement.bindString(10, entity.getPresentedOwnerAddress());
        if (entity.getAvatarRevisionCounter() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getAvatarRevisionCounter());
        }
        if (entity.getAvatarRevisionId() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getAvatarRevisionId());
        }
        if (entity.getAvatarKind() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getAvatarKind());
        }
        if (entity.getAvatarContentSha256Hex() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getAvatarContentSha256Hex());
        }
        if (entity.getAvatarMimeType() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getAvatarMimeType());
        }
        if (entity.getAvatarSizeBytes() == null) {
          statement.bindNull(16);
        } else {
          statement.bindLong(16, entity.getAvatarSizeBytes());
        }
        if (entity.getAvatarWidth() == null) {
          statement.bindNull(17);
        } else {
          statement.bindLong(17, entity.getAvatarWidth());
        }
        if (entity.getAvatarHeight() == null) {
          statement.bindNull(18);
        } else {
          statement.bindLong(18, entity.getAvatarHeight());
        }
        if (entity.getAvatarEmoji() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.getAvatarEmoji());
        }
        if (entity.getAvatarKnsName() == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, entity.getAvatarKnsName());
        }
        if (entity.getAvatarKnsUrl() == null) {
          statement.bindNull(21);
        } else {
          statement.bindString(21, entity.getAvatarKnsUrl());
        }
        if (entity.getAvatarKnsObservedSha256Hex() == null) {
          statement.bindNull(22);
        } else {
          statement.bindString(22, entity.getAvatarKnsObservedSha256Hex());
        }
        if (entity.getAvatarUpdatedAtMillis() == null) {
          statement.bindNull(23);
        } else {
          statement.bindLong(23, entity.getAvatarUpdatedAtMillis());
        }
        if (entity.getAvatarOwnerSignatureHex() == null) {
          statement.bindNull(24);
        } else {
          statement.bindString(24, entity.getAvatarOwnerSignatureHex());
        }
        if (entity.getKnsLocalImagePath() == null) {
          statement.bindNull(25);
        } else {
          statement.bindString(25, entity.getKnsLocalImagePath());
        }
        if (entity.getKnsAvatarAssetId() == null) {
          statement.bindNull(26);
        } else {
          statement.bindString(26, entity.getKnsAvatarAssetId());
        }
        if (entity.getKnsAvatarUrl() == null) {
          statement.bindNull(27);
        } else {
          statement.bindString(27, entity.getKnsAvatarUrl());
        }
        if (entity.getKnsObservedSha256Hex() == null) {
          statement.bindNull(28);
        } else {
          statement.bindString(28, entity.getKnsObservedSha256Hex());
        }
        statement.bindLong(29, entity.getKnsUpdatedAtMillis());
        // The WHERE key comes from the same entity. For an entity keyed ('w', 'a', 's'), this
        // updates only the row with that exact triple, and it changes zero rows if no such row
        // exists.
        statement.bindString(30, entity.getWalletScope());
        statement.bindString(31, entity.getOwnerAddress());
        statement.bindString(32, entity.getPresentationScope());
      }
    });
    // The same insert-then-update scheme for presentation_assets, keyed by assetId alone.
    this.__upsertionAdapterOfPresentationAssetEntity = new EntityUpsertionAdapter<PresentationAssetEntity>(new EntityInsertionAdapter<PresentationAssetEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Eleven columns in fixed order. assetId and kind are required strings, and byteCount and
        // the two timestamps are required longs. The content hash, MIME type, dimensions,
        // compactBytes and managedLocalPath may be NULL.
        return "INSERT INTO `presentation_assets` (`assetId`,`kind`,`contentSha256Hex`,`mimeType`,`width`,`height`,`byteCount`,`compactBytes`,`managedLocalPath`,`createdAtMillis`,`updatedAtMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PresentationAssetEntity entity) {
        statement.bindString(1, entity.getAssetId());
        statement.bindString(2, entity.getKind());
        if (entity.getContentSha256Hex() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getContentSha256Hex());
        }
        if (entity.getMimeType() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getMimeType());
        }
        if (entity.getWidth() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getWidth());
        }
        if (entity.getHeight() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getHeight());
        }
        // byteCount is required even when compactBytes is null, so a row can record a size without
        // holding the bytes inline.
        statement.bindLong(7, entity.getByteCount());
        // compactBytes is stored as a BLOB through bindBlob. A null array becomes SQL NULL, so
        // absent bytes can be told apart on read.
        if (entity.getCompactBytes() == null) {
          statement.bindNull(8);
        } else {
          statement.bindBlob(8, entity.getCompactBytes());
        }
        if (entity.getManagedLocalPath() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getManagedLocalPath());
        }
        // createdAtMillis and updatedAtMillis are both written on every upsert. On the UPDATE
        // path, createdAtMillis is overwritten with whatever the entity carries, so callers that
        // want to keep the original creation time must pass it back in.
        statement.bindLong(10, entity.getCreatedAtMillis());
        statement.bindLong(11, entity.getUpdatedAtMillis());
      }
    }, new EntityDeletionOrUpdateAdapter<PresentationAssetEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Sets assetId to itself and matches on the assetId bound at position 12, so an asset
        // keeps its identity across upserts while every other column is replaced.
        return "UPDATE `presentation_assets` SET `assetId` = ?,`kind` = ?,`contentSha256Hex` = ?,`mimeType` = ?,`width` = ?,`height` = ?,`byteCount` = ?,`compactBytes` = ?,`managedLocalPath` = ?,`createdAtMillis` = ?,`updatedAtMillis` = ? WHERE `assetId` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PresentationAssetEntity entity) {
        statement.bindString(1, entity.getAssetId());
        statement.bindString(2, entity.getKind());
        if (entity.getContentSha256Hex() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getContentSha256Hex());
        }
        if (entity.getMimeType() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getMimeType());
        }
        if (entity.getWidth() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getWidth());
        }
        if (entity.getHeight() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getHeight());
        }
        statement.bindLong(7, entity.getByteCount());
        if (entity.getCompactBytes() == null) {
          statement.bindNull(8);
        } else {
          statement.bindBlob(8, entity.getCompactBytes());
        }
        if (entity.getManagedLocalPath() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getManagedLocalPath());
        }
        statement.bindLong(10, entity.getCreatedAtMillis());
        statement.bindLong(11, entity.getUpdatedAtMillis());
        // The only key position. For an asset 'a1', all eleven columns of row 'a1' are rewritten
        // and no other row is touched.
        statement.bindString(12, entity.getAssetId());
      }
    });
    // Bindings are keyed by ownerKind, ownerId and role. assetId and contentSha256Hex are the only
    // nullable columns, so a binding row can exist without pointing at any asset.
    this.__upsertionAdapterOfPresentationAssetBindingEntity = new EntityUpsertionAdapter<PresentationAssetBindingEntity>(new EntityInsertionAdapter<PresentationAssetBindingEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Same positional rule as the other inserts: eleven names, eleven placeholders, filled in
        // this order by bind() below.
        return "INSERT INTO `presentation_asset_bindings` (`ownerKind`,`ownerId`,`role`,`assetId`,`revisionCounter`,`revisionId`,`revisionKind`,`contentSha256Hex`,`state`,`sourceUpdatedAtMillis`,`boundAtMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PresentationAssetBindingEntity entity) {
        statement.bindString(1, entity.getOwnerKind());
        statement.bindString(2, entity.getOwnerId());
        statement.bindString(3, entity.getRole());
        // A null assetId is stored as NULL, which lets a binding carry revision and state data
        // while naming no asset.
        if (entity.getAssetId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getAssetId());
        }
        // revisionCounter, revisionId, revisionKind and state are required here, unlike the
        // matching avatar revision columns on a profile row, which are all nullable.
        statement.bindLong(5, entity.getRevisionCounter());
        statement.bindString(6, entity.getRevisionId());
        statement.bindString(7, entity.getRevisionKind());
        if (entity.getContentSha256Hex() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getContentSha256Hex());
        }
        statement.bindString(9, entity.getState());
        statement.bindLong(10, entity.getSourceUpdatedAtMillis());
        statement.bindLong(11, entity.getBoundAtMillis());
      }
    }, new EntityDeletionOrUpdateAdapter<PresentationAssetBindingEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Matches on ownerKind, ownerId and role at positions 12 to 14. That is the same triple
        // profileAssetBindingForWrite looks up, so a read followed by an upsert of the same triple
        // targets one row.
        return "UPDATE `presentation_asset_bindings` SET `ownerKind` = ?,`ownerId` = ?,`role` = ?,`assetId` = ?,`revisionCounter` = ?,`revisionId` = ?,`revisionKind` = ?,`contentSha256Hex` = ?,`state` = ?,`sourceUpdatedAtMillis` = ?,`boundAtMillis` = ? WHERE `ownerKind` = ? AND `ownerId` = ? AND `role` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PresentationAssetBindingEntity entity) {
        statement.bindString(1, entity.getOwnerKind());
        statement.bindString(2, entity.getOwnerId());
        statement.bindString(3, entity.getRole());
        if (entity.getAssetId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getAssetId());
        }
        statement.bindLong(5, entity.getRevisionCounter());
        statement.bindString(6, entity.getRevisionId());
        statement.bindString(7, entity.getRevisionKind());
        if (entity.getContentSha256Hex() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getContentSha256Hex());
        }
        statement.bindString(9, entity.getState());
        statement.bindLong(10, entity.getSourceUpdatedAtMillis());
        statement.bindLong(11, entity.getBoundAtMillis());
        // The key comes from the entity, as in the other update adapters. The binding ('profile',
        // 'id1', 'avatar') rewrites only that row.
        statement.bindString(12, entity.getOwnerKind());
        statement.bindString(13, entity.getOwnerId());
        statement.bindString(14, entity.getRole());
      }
    });
  }

  /**
   * Runs the interface's default upsert body as one unit. The transaction is marked successful
   * only after that body returns normally. If it throws, endTransaction in the finally rolls back
   * every write made during the call.
   */
  @Override
  public void upsert(@NonNull final ProfilePresentationEntity profile) {
    __db.beginTransaction();
    try {
      // The default body receives this DAO, so any DAO methods it calls run on this instance and
      // join the transaction opened above instead of committing separately.
      ProfilePresentationDao.DefaultImpls.upsert(ProfilePresentationDao_Impl.this, profile);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Same wrapping as upsert, but the default body's boolean is returned to the caller.
   * allowSyntheticLegacyMetadataRepair is passed through unchanged; this method does not read it.
   */
  @Override
  public boolean applyVerifiedAvatarMutation(@NonNull final PresentationAssetMutation mutation,
      final boolean allowSyntheticLegacyMetadataRepair) {
    __db.beginTransaction();
    try {
      // The result is captured before the transaction is marked successful, so the return value
      // reflects the body's decision and not the commit.
      final boolean _result = ProfilePresentationDao.DefaultImpls.applyVerifiedAvatarMutation(ProfilePresentationDao_Impl.this, mutation, allowSyntheticLegacyMetadataRepair);
      // The transaction is marked successful whether the result is true or false. A false result
      // still commits any writes the body made; only an exception rolls them back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deletes the profile rows whose three key parts all match exactly, and returns how many rows
   * were removed: 0 when none match.
   */
  @Override
  public int delete(@NonNull final String walletScope, @NonNull final String ownerAddress,
      @NonNull final String presentationScope) {
    // Room's guard against running this blocking call inside a suspending transaction from another
    // context. It throws in that case instead of running the delete.
    __db.assertNotSuspendingTransaction();
    // acquire hands out the shared compiled statement when it is free, or a fresh one when another
    // call holds it. Two concurrent deletes therefore never overwrite each other's bindings.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    // Arguments are bound before the transaction starts. The indexes follow the placeholder order
    // in the DELETE text: walletScope, then ownerAddress, then presentationScope.
    int _argIndex = 1;
    _stmt.bindString(_argIndex, walletScope);
    _argIndex = 2;
    _stmt.bindString(_argIndex, ownerAddress);
    _argIndex = 3;
    _stmt.bindString(_argIndex, presentationScope);
    try {
      __db.beginTransaction();
      try {
        // executeUpdateDelete returns the number of rows the DELETE changed, and that count
        // becomes the method's result.
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      // Release sits in the outer finally, so the statement goes back to its holder even if the
      // delete or the transaction fails. Without this, later calls would keep building fresh
      // statements.
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public int clearAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearAll.acquire();
    try {
      __db.beginTransaction();
      try {
        // The returned count is captured before the commit, so it is exactly the number of rows
        // this statement deleted.
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      // Same release rule as in delete(): the shared statement goes back even on failure.
      __preparedStmtOfClearAll.release(_stmt);
    }
  }

  /**
   * Writes one profile row through the profile upsertion adapter inside its own transaction. When
   * a transaction is already open on this database, this one nests, and its write commits only
   * when the outer transaction does.
   */
  @Override
  public void upsertRaw(@NonNull final ProfilePresentationEntity profile) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The insert is tried first. On a key conflict the adapter falls back to the full-row
      // UPDATE, which rewrites all 29 columns, including setting nullable columns to NULL where
      // the entity has null.
      __upsertionAdapterOfProfilePresentationEntity.upsert(profile);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Upserts one asset row by assetId inside its own transaction, with the same nesting behaviour
   * as upsertRaw.
   */
  @Override
  public void upsertProfilePresentationAssetRaw(@NonNull final PresentationAssetEntity asset) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // On a conflict with an existing assetId, all eleven columns are replaced, including
      // compactBytes and createdAtMillis.
      __upsertionAdapterOfPresentationAssetEntity.upsert(asset);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Upserts one binding row by its (ownerKind, ownerId, role) triple inside its own transaction,
   * with the same nesting behaviour as upsertRaw.
   */
  @Override
  public void upsertProfilePresentationAssetBindingRaw(
      @NonNull final PresentationAssetBindingEntity binding) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // A second binding for the same triple replaces the first in place, so each triple has at
      // most the one row this adapter wrote last.
      __upsertionAdapterOfPresentationAssetBindingEntity.upsert(binding);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns every profile row. The query has no ORDER BY, so rows come back in whatever order
   * SQLite produces. An empty table gives an empty list, never null.
   */
  @Override
  @NonNull
  public List<ProfilePresentationEntity> listAll() {
    final String _sql = "SELECT * FROM profile_presentations";
    // Borrows a pooled query object sized for zero arguments; the finally below returns it with
    // release.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // false skips copying the result into memory, and null means no cancellation signal. The
    // cursor stays open until the finally closes it.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once per call rather than assumed from the SELECT *
      // order. A missing column throws here, before any row is read.
      final int _cursorIndexOfWalletScope = CursorUtil.getColumnIndexOrThrow(_cursor, "walletScope");
      final int _cursorIndexOfOwnerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerAddress");
      final int _cursorIndexOfPresentationScope = CursorUtil.getColumnIndexOrThrow(_cursor, "presentationScope");
      final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
      final int _cursorIndexOfEmoji = CursorUtil.getColumnIndexOrThrow(_cursor, "emoji");
      final int _cursorIndexOfFileReferenceJson = CursorUtil.getColumnIndexOrThrow(_cursor, "fileReferenceJson");
      final int _cursorIndexOfLocalImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "localImagePath");
      final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
      final int _cursorIndexOfAvatarAssetId = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarAssetId");
      final int _cursorIndexOfPresentedOwnerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "presentedOwnerAddress");
      final int _cursorIndexOfAvatarRevisionCounter = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarRevisionCounter");
      final int _cursorIndexOfAvatarRevisionId = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarRevisionId");
      final int _cursorIndexOfAvatarKind = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarKind");
      final int _cursorIndexOfAvatarContentSha256Hex = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarContentSha256Hex");
      final int _cursorIndexOfAvatarMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarMimeType");
      final int _cursorIndexOfAvatarSizeBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarSizeBytes");
      final int _cursorIndexOfAvatarWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarWidth");
      final int _cursorIndexOfAvatarHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarHeight");
      final int _cursorIndexOfAvatarEmoji = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarEmoji");
      final int _cursorIndexOfAvatarKnsName = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarKnsName");
      final int _cursorIndexOfAvatarKnsUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarKnsUrl");
      final int _cursorIndexOfAvatarKnsObservedSha256Hex = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarKnsObservedSha256Hex");
      final int _cursorIndexOfAvatarUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarUpdatedAtMillis");
      final int _cursorIndexOfAvatarOwnerSignatureHex = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarOwnerSignatureHex");
      final int _cursorIndexOfKnsLocalImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "knsLocalImagePath");
      final int _cursorIndexOfKnsAvatarAssetId = CursorUtil.getColumnIndexOrThrow(_cursor, "knsAvatarAssetId");
      final int _cursorIndexOfKnsAvatarUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "knsAvatarUrl");
      final int _cursorIndexOfKnsObservedSha256Hex = CursorUtil.getColumnIndexOrThrow(_cursor, "knsObservedSha256Hex");
      final int _cursorIndexOfKnsUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "knsUpdatedAtMillis");
      // The list is presized from the cursor's row count, so filling it does not trigger resizing.
      final List<ProfilePresentationEntity> _result = new ArrayList<ProfilePresentationEntity>(_cursor.getCount());
      // moveToNext starts before the first row, so each row is visited once, and the loop body
      // never runs for an empty result.
      while (_cursor.moveToNext()) {
        final ProfilePresentationEntity _item;
        final String _tmpWalletScope;
        // Key columns and other non-null columns are read directly. Each nullable column is
        // checked with isNull first.
        _tmpWalletScope = _cursor.getString(_cursorIndexOfWalletScope);
        final String _tmpOwnerAddress;
        _tmpOwnerAddress = _cursor.getString(_cursorIndexOfOwnerAddress);
        final String _tmpPresentationScope;
        _tmpPresentationScope = _cursor.getString(_cursorIndexOfPresentationScope);
        final String _tmpDisplayName;
        if (_cursor.isNull(_cursorIndexOfDisplayName)) {
          _tmpDisplayName = null;
        } else {
          _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
        }
        final String _tmpEmoji;
        if (_cursor.isNull(_cursorIndexOfEmoji)) {
          _tmpEmoji = null;
        } else {
          _tmpEmoji = _cursor.getString(_cursorIndexOfEmoji);
        }
        final String _tmpFileReferenceJson;
        if (_cursor.isNull(_cursorIndexOfFileReferenceJson)) {
          _tmpFileReferenceJson = null;
        } else {
          _tmpFileReferenceJson = _cursor.getString(_cursorIndexOfFileReferenceJson);
        }
        final String _tmpLocalImagePath;
        if (_cursor.isNull(_cursorIndexOfLocalImagePath)) {
          _tmpLocalImagePath = null;
        } else {
          _tmpLocalImagePath = _cursor.getString(_cursorIndexOfLocalImagePath);
        }
        final long _tmpUpdatedAtMillis;
        _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
        final String _tmpAvatarAssetId;
        if (_cursor.isNull(_cursorIndexOfAvatarAssetId)) {
          _tmpAvatarAssetId = null;
        } else {
          _tmpAvatarAssetId = _cursor.getString(_cursorIndexOfAvatarAssetId);
        }
        final String _tmpPresentedOwnerAddress;
        _tmpPresentedOwnerAddress = _cursor.getString(_cursorIndexOfPresentedOwnerAddress);
        final Long _tmpAvatarRevisionCounter;
        // The isNull check matters most for numeric columns: getLong and getInt return 0 for a
        // NULL cell. Without the check, a missing revision counter of NULL would come back as 0
        // instead of null.
        if (_cursor.isNull(_cursorIndexOfAvatarRevisionCounter)) {
          _tmpAvatarRevisionCounter = null;
        } else {
          _tmpAvatarRevisionCounter = _cursor.getLong(_cursorIndexOfAvatarRevisionCounter);
        }
        final String _tmpAvatarRevisionId;
        if (_cursor.isNull(_cursorIndexOfAvatarRevisionId)) {
          _tmpAvatarRevisionId = null;
        } else {
          _tmpAvatarRevisionId = _cursor.getString(_cursorIndexOfAvatarRevisionId);
        }
        final String _tmpAvatarKind;
        if (_cursor.isNull(_cursorIndexOfAvatarKind)) {
          _tmpAvatarKind = null;
        } else {
          _tmpAvatarKind = _cursor.getString(_cursorIndexOfAvatarKind);
        }
        final String _tmpAvatarContentSha256Hex;
        if (_cursor.isNull(_cursorIndexOfAvatarContentSha256Hex)) {
          _tmpAvatarContentSha256Hex = null;
        } else {
          _tmpAvatarContentSha256Hex = _cursor.getString(_cursorIndexOfAvatarContentSha256Hex);
        }
        final String _tmpAvatarMimeType;
        if (_cursor.isNull(_cursorIndexOfAvatarMimeType)) {
          _tmpAvatarMimeType = null;
        } else {
          _tmpAvatarMimeType = _cursor.getString(_cursorIndexOfAvatarMimeType);
        }
        final Long _tmpAvatarSizeBytes;
        if (_cursor.isNull(_cursorIndexOfAvatarSizeBytes)) {
          _tmpAvatarSizeBytes = null;
        } else {
          _tmpAvatarSizeBytes = _cursor.getLong(_cursorIndexOfAvatarSizeBytes);
        }
        final Integer _tmpAvatarWidth;
        if (_cursor.isNull(_cursorIndexOfAvatarWidth)) {
          _tmpAvatarWidth = null;
        } else {
          _tmpAvatarWidth = _cursor.getInt(_cursorIndexOfAvatarWidth);
        }
        final Integer _tmpAvatarHeight;
        if (_cursor.isNull(_cursorIndexOfAvatarHeight)) {
          _tmpAvatarHeight = null;
        } else {
          _tmpAvatarHeight = _cursor.getInt(_cursorIndexOfAvatarHeight);
        }
        final String _tmpAvatarEmoji;
        if (_cursor.isNull(_cursorIndexOfAvatarEmoji)) {
          _tmpAvatarEmoji = null;
        } else {
          _tmpAvatarEmoji = _cursor.getString(_cursorIndexOfAvatarEmoji);
        }
        final String _tmpAvatarKnsName;
        if (_cursor.isNull(_cursorIndexOfAvatarKnsName)) {
          _tmpAvatarKnsName = null;
        } else {
          _tmpAvatarKnsName = _cursor.getString(_cursorIndexOfAvatarKnsName);
        }
        final String _tmpAvatarKnsUrl;
        if (_cursor.isNull(_cursorIndexOfAvatarKnsUrl)) {
          _tmpAvatarKnsUrl = null;
        } else {
          _tmpAvatarKnsUrl = _cursor.getString(_cursorIndexOfAvatarKnsUrl);
        }
        final String _tmpAvatarKnsObservedSha256Hex;
        if (_cursor.isNull(_cursorIndexOfAvatarKnsObservedSha256Hex)) {
          _tmpAvatarKnsObservedSha256Hex = null;
        } else {
          _tmpAvatarKnsObservedSha256Hex = _cursor.getString(_cursorIndexOfAvatarKnsObservedSha256Hex);
        }
        final Long _tmpAvatarUpdatedAtMillis;
        if (_cursor.isNull(_cursorIndexOfAvatarUpdatedAtMillis)) {
          _tmpAvatarUpdatedAtMillis = null;
        } else {
          _tmpAvatarUpdatedAtMillis = _cursor.getLong(_cursorIndexOfAvatarUpdatedAtMillis);
        }
        final String _tmpAvatarOwnerSignatureHex;
        if (_cursor.isNull(_cursorIndexOfAvatarOwnerSignatureHex)) {
          _tmpAvatarOwnerSignatureHex = null;
        } else {
          _tmpAvatarOwnerSignatureHex = _cursor.getString(_cursorIndexOfAvatarOwnerSignatureHex);
        }
        final String _tmpKnsLocalImagePath;
        if (_cursor.isNull(_cursorIndexOfKnsLocalImagePath)) {
          _tmpKnsLocalImagePath = null;
        } else {
          _tmpKnsLocalImagePath = _cursor.getString(_cursorIndexOfKnsLocalImagePath);
        }
        final String _tmpKnsAvatarAssetId;
        if (_cursor.isNull(_cursorIndexOfKnsAvatarAssetId)) {
          _tmpKnsAvatarAssetId = null;
        } else {
          _tmpKnsAvatarAssetId = _cursor.getString(_cursorIndexOfKnsAvatarAssetId);
        }
        final String _tmpKnsAvatarUrl;
        if (_cursor.isNull(_cursorIndexOfKnsAvatarUrl)) {
          _tmpKnsAvatarUrl = null;
        } else {
          _tmpKnsAvatarUrl = _cursor.getString(_cursorIndexOfKnsAvatarUrl);
        }
        final String _tmpKnsObservedSha256Hex;
        if (_cursor.isNull(_cursorIndexOfKnsObservedSha256Hex)) {
          _tmpKnsObservedSha256Hex = null;
        } else {
          _tmpKnsObservedSha256Hex = _cursor.getString(_cursorIndexOfKnsObservedSha256Hex);
        }
        final long _tmpKnsUpdatedAtMillis;
        _tmpKnsUpdatedAtMillis = _cursor.getLong(_cursorIndexOfKnsUpdatedAtMillis);
        // The constructor takes the 29 values in table column order. A change to the entity's
        // constructor has to be made here and in the row mapping of listUpgradeBatch,
        // listWalletUpgradeBatch, get and listForScope.
        _item = new ProfilePresentationEntity(_tmpWalletScope,_tmpOwnerAddress,_tmpPresentationScope,_tmpDisplayName,_tmpEmoji,_tmpFileReferenceJson,_tmpLocalImagePath,_tmpUpdatedAtMillis,_tmpAvatarAssetId,_tmpPresentedOwnerAddress,_tmpAvatarRevisionCounter,_tmpAvatarRevisionId,_tmpAvatarKind,_tmpAvatarContentSha256Hex,_tmpAvatarMimeType,_tmpAvatarSizeBytes,_tmpAvatarWidth,_tmpAvatarHeight,_tmpAvatarEmoji,_tmpAvatarKnsName,_tmpAvatarKnsUrl,_tmpAvatarKnsObservedSha256Hex,_tmpAvatarUpdatedAtMillis,_tmpAvatarOwnerSignatureHex,_tmpKnsLocalImagePath,_tmpKnsAvatarAssetId,_tmpKnsAvatarUrl,_tmpKnsObservedSha256Hex,_tmpKnsUpdatedAtMillis);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query returned to its pool even if mapping a row throws
      // partway through.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Keyset paging over the whole table. Returns up to limit rows whose (walletScope, ownerAddress,
   * presentationScope) tuple sorts strictly after the given one, in that same order. Passing the
   * last row of one batch as the start of the next walks the table in key order, with no offset to
   * shift when rows change between calls.
   */
  @Override
  @NonNull
  public List<ProfilePresentationEntity> listUpgradeBatch(@NonNull final String afterWalletScope,
      @NonNull final String afterOwnerAddress, @NonNull final String afterPresentationScope,
      final int limit) {
    // The three OR branches spell out a tuple "greater than". For a start of ('b', 'x', 'm'): any
    // wallet after 'b' qualifies; within wallet 'b', any owner after 'x'; within 'b' and 'x', any
    // scope after 'm'. The row ('b', 'x', 'm') itself is excluded, so it is not returned twice.
    final String _sql = "\n"
            + "        SELECT * FROM profile_presentations\n"
            + "        WHERE walletScope > ?\n"
            + "           OR (walletScope = ? AND ownerAddress > ?)\n"
            + "           OR (\n"
            + "             walletScope = ?\n"
            + "             AND ownerAddress = ?\n"
            + "             AND presentationScope > ?\n"
            + "           )\n"
            + "        ORDER BY walletScope ASC, ownerAddress ASC, presentationScope ASC\n"
            + "        LIMIT ?\n"
            + "        ";
    // Seven placeholders but only four distinct values: afterWalletScope fills positions 1, 2 and
    // 4, afterOwnerAddress fills 3 and 5, afterPresentationScope fills 6, and limit fills 7.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 7);
    int _argIndex = 1;
    _statement.bindString(_argIndex, afterWalletScope);
    _argIndex = 2;
    _statement.bindString(_argIndex, afterWalletScope);
    _argIndex = 3;
    _statement.bindString(_argIndex, afterOwnerAddress);
    _argIndex = 4;
    _statement.bindString(_argIndex, afterWalletScope);
    _argIndex = 5;
    _statement.bindString(_argIndex, afterOwnerAddress);
    _argIndex = 6;
    _statement.bindString(_argIndex, afterPresentationScope);
    _argIndex = 7;
    // limit is bound as a SQLite integer. 0 yields an empty list, and SQLite treats a negative
    // LIMIT as no upper bound.
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfWalletScope = CursorUtil.getColumnIndexOrThrow(_cursor, "walletScope");
      final int _cursorIndexOfOwnerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerAddress");
      final int _cursorIndexOfPresentationScope = CursorUtil.getColumnIndexOrThrow(_cursor, "presentationScope");
      final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
      final int _cursorIndexOfEmoji = CursorUtil.getColumnIndexOrThrow(_cursor, "emoji");
      final int _cursorIndexOfFileReferenceJson = CursorUtil.getColumnIndexOrThrow(_cursor, "fileReferenceJson");
      final int _cursorIndexOfLocalImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "localImagePath");
      final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
      final int _cursorIndexOfAvatarAssetId = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarAssetId");
      final int _cursorIndexOfPresentedOwnerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "presentedOwnerAddress");
      final int _cursorIndexOfAvatarRevisionCounter = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarRevisionCounter");
      final int _cursorIndexOfAvatarRevisionId = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarRevisionId");
      final int _cursorIndexOfAvatarKind = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarKind");
      final int _cursorIndexOfAvatarContentSha256Hex = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarContentSha256Hex");
      final int _cursorIndexOfAvatarMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarMimeType");
      final int _cursorIndexOfAvatarSizeBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarSizeBytes");
      final int _cursorIndexOfAvatarWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarWidth");
      final int _cursorIndexOfAvatarHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarHeight");
      final int _cursorIndexOfAvatarEmoji = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarEmoji");
      final int _cursorIndexOfAvatarKnsName = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarKnsName");
      final int _cursorIndexOfAvatarKnsUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarKnsUrl");
      final int _cursorIndexOfAvatarKnsObservedSha256Hex = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarKnsObservedSha256Hex");
      final int _cursorIndexOfAvatarUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarUpdatedAtMillis");
      final int _cursorIndexOfAvatarOwnerSignatureHex = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarOwnerSignatureHex");
      final int _cursorIndexOfKnsLocalImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "knsLocalImagePath");
      final int _cursorIndexOfKnsAvatarAssetId = CursorUtil.getColumnIndexOrThrow(_cursor, "knsAvatarAssetId");
      final int _cursorIndexOfKnsAvatarUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "knsAvatarUrl");
      final int _cursorIndexOfKnsObservedSha256Hex = CursorUtil.getColumnIndexOrThrow(_cursor, "knsObservedSha256Hex");
      final int _cursorIndexOfKnsUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "knsUpdatedAtMillis");
      // If this list has fewer than limit entries, no more rows sorted after the start existed
      // when the query ran.
      final List<ProfilePresentationEntity> _result = new ArrayList<ProfilePresentationEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ProfilePresentationEntity _item;
        final String _tmpWalletScope;
        _tmpWalletScope = _cursor.getString(_cursorIndexOfWalletScope);
        final String _tmpOwnerAddress;
        _tmpOwnerAddress = _cursor.getString(_cursorIndexOfOwnerAddress);
        final String _tmpPresentationScope;
        _tmpPresentationScope = _cursor.getString(_cursorIndexOfPresentationScope);
        final String _tmpDisplayName;
        if (_cursor.isNull(_cursorIndexOfDisplayName)) {
          _tmpDisplayName = null;
        } else {
          _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
        }
        final String _tmpEmoji;
        if (_cursor.isNull(_cursorIndexOfEmoji)) {
          _tmpEmoji = null;
        } else {
          _tmpEmoji = _cursor.getString(_cursorIndexOfEmoji);
        }
        final String _tmpFileReferenceJson;
        if (_cursor.isNull(_cursorIndexOfFileReferenceJson)) {
          _tmpFileReferenceJson = null;
        } else {
          _tmpFileReferenceJson = _cursor.getString(_cursorIndexOfFileReferenceJson);
        }
        final String _tmpLocalImagePath;
        if (_cursor.isNull(_cursorIndexOfLocalImagePath)) {
          _tmpLocalImagePath = null;
        } else {
          _tmpLocalImagePath = _cursor.getString(_cursorIndexOfLocalImagePath);
        }
        final long _tmpUpdatedAtMillis;
        _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
        final String _tmpAvatarAssetId;
        if (_cursor.isNull(_cursorIndexOfAvatarAssetId)) {
          _tmpAvatarAssetId = null;
        } else {
          _tmpAvatarAssetId = _cursor.getString(_cursorIndexOfAvatarAssetId);
        }
        final String _tmpPresentedOwnerAddress;
        _tmpPresentedOwnerAddress = _cursor.getString(_cursorIndexOfPresentedOwnerAddress);
        final Long _tmpAvatarRevisionCounter;
        if (_cursor.isNull(_cursorIndexOfAvatarRevisionCounter)) {
          _tmpAvatarRevisionCounter = null;
        } else {
          _tmpAvatarRevisionCounter = _cursor.getLong(_cursorIndexOfAvatarRevisionCounter);
        }
        final String _tmpAvatarRevisionId;
        if (_cursor.isNull(_cursorIndexOfAvatarRevisionId)) {
          _tmpAvatarRevisionId = null;
        } else {
          _tmpAvatarRevisionId = _cursor.getString(_cursorIndexOfAvatarRevisionId);
        }
        final String _tmpAvatarKind;
        if (_cursor.isNull(_cursorIndexOfAvatarKind)) {
          _tmpAvatarKind = null;
        } else {
          _tmpAvatarKind = _cursor.getString(_cursorIndexOfAvatarKind);
        }
        final String _tmpAvatarContentSha256Hex;
        if (_cursor.isNull(_cursorIndexOfAvatarContentSha256Hex)) {
          _tmpAvatarContentSha256Hex = null;
        } else {
          _tmpAvatarContentSha256Hex = _cursor.getString(_cursorIndexOfAvatarContentSha256Hex);
        }
        final String _tmpAvatarMimeType;
        if (_cursor.isNull(_cursorIndexOfAvatarMimeType)) {
          _tmpAvatarMimeType = null;
        } else {
          _tmpAvatarMimeType = _cursor.getString(_cursorIndexOfAvatarMimeType);
        }
        final Long _tmpAvatarSizeBytes;
        if (_cursor.isNull(_cursorIndexOfAvatarSizeBytes)) {
          _tmpAvatarSizeBytes = null;
        } else {
          _tmpAvatarSizeBytes = _cursor.getLong(_cursorIndexOfAvatarSizeBytes);
        }
        final Integer _tmpAvatarWidth;
        if (_cursor.isNull(_cursorIndexOfAvatarWidth)) {
          _tmpAvatarWidth = null;
        } else {
          _tmpAvatarWidth = _cursor.getInt(_cursorIndexOfAvatarWidth);
        }
        final Integer _tmpAvatarHeight;
        if (_cursor.isNull(_cursorIndexOfAvatarHeight)) {
          _tmpAvatarHeight = null;
        } else {
          _tmpAvatarHeight = _cursor.getInt(_cursorIndexOfAvatarHeight);
        }
        final String _tmpAvatarEmoji;
        if (_cursor.isNull(_cursorIndexOfAvatarEmoji)) {
          _tmpAvatarEmoji = null;
        } else {
          _tmpAvatarEmoji = _cursor.getString(_cursorIndexOfAvatarEmoji);
        }
        final String _tmpAvatarKnsName;
        if (_cursor.isNull(_cursorIndexOfAvatarKnsName)) {
          _tmpAvatarKnsName = null;
        } else {
          _tmpAvatarKnsName = _cursor.getString(_cursorIndexOfAvatarKnsName);
        }
        final String _tmpAvatarKnsUrl;
        if (_cursor.isNull(_cursorIndexOfAvatarKnsUrl)) {
          _tmpAvatarKnsUrl = null;
        } else {
          _tmpAvatarKnsUrl = _cursor.getString(_cursorIndexOfAvatarKnsUrl);
        }
        final String _tmpAvatarKnsObservedSha256Hex;
        if (_cursor.isNull(_cursorIndexOfAvatarKnsObservedSha256Hex)) {
          _tmpAvatarKnsObservedSha256Hex = null;
        } else {
          _tmpAvatarKnsObservedSha256Hex = _cursor.getString(_cursorIndexOfAvatarKnsObservedSha256Hex);
        }
        final Long _tmpAvatarUpdatedAtMillis;
        if (_cursor.isNull(_cursorIndexOfAvatarUpdatedAtMillis)) {
          _tmpAvatarUpdatedAtMillis = null;
        } else {
          _tmpAvatarUpdatedAtMillis = _cursor.getLong(_cursorIndexOfAvatarUpdatedAtMillis);
        }
        final String _tmpAvatarOwnerSignatureHex;
        if (_cursor.isNull(_cursorIndexOfAvatarOwnerSignatureHex)) {
          _tmpAvatarOwnerSignatureHex = null;
        } else {
          _tmpAvatarOwnerSignatureHex = _cursor.getString(_cursorIndexOfAvatarOwnerSignatureHex);
        }
        final String _tmpKnsLocalImagePath;
        if (_cursor.isNull(_cursorIndexOfKnsLocalImagePath)) {
          _tmpKnsLocalImagePath = null;
        } else {
          _tmpKnsLocalImagePath = _cursor.getString(_cursorIndexOfKnsLocalImagePath);
        }
        final String _tmpKnsAvatarAssetId;
        if (_cursor.isNull(_cursorIndexOfKnsAvatarAssetId)) {
          _tmpKnsAvatarAssetId = null;
        } else {
          _tmpKnsAvatarAssetId = _cursor.getString(_cursorIndexOfKnsAvatarAssetId);
        }
        final String _tmpKnsAvatarUrl;
        if (_cursor.isNull(_cursorIndexOfKnsAvatarUrl)) {
          _tmpKnsAvatarUrl = null;
        } else {
          _tmpKnsAvatarUrl = _cursor.getString(_cursorIndexOfKnsAvatarUrl);
        }
        final String _tmpKnsObservedSha256Hex;
        if (_cursor.isNull(_cursorIndexOfKnsObservedSha256Hex)) {
          _tmpKnsObservedSha256Hex = null;
        } else {
          _tmpKnsObservedSha256Hex = _cursor.getString(_cursorIndexOfKnsObservedSha256Hex);
        }
        final long _tmpKnsUpdatedAtMillis;
        _tmpKnsUpdatedAtMillis = _cursor.getLong(_cursorIndexOfKnsUpdatedAtMillis);
        // Built from the same 29 values in the same order as in listAll; the two mappings must
        // stay identical.
        _item = new ProfilePresentationEntity(_tmpWalletScope,_tmpOwnerAddress,_tmpPresentationScope,_tmpDisplayName,_tmpEmoji,_tmpFileReferenceJson,_tmpLocalImagePath,_tmpUpdatedAtMillis,_tmpAvatarAssetId,_tmpPresentedOwnerAddress,_tmpAvatarRevisionCounter,_tmpAvatarRevisionId,_tmpAvatarKind,_tmpAvatarContentSha256Hex,_tmpAvatarMimeType,_tmpAvatarSizeBytes,_tmpAvatarWidth,_tmpAvatarHeight,_tmpAvatarEmoji,_tmpAvatarKnsName,_tmpAvatarKnsUrl,_tmpAvatarKnsObservedSha256Hex,_tmpAvatarUpdatedAtMillis,_tmpAvatarOwnerSignatureHex,_tmpKnsLocalImagePath,_tmpKnsAvatarAssetId,_tmpKnsAvatarUrl,_tmpKnsObservedSha256Hex,_tmpKnsUpdatedAtMillis);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closed and released in finally, as in listAll, so a failed batch does not hold the cursor
      // or the pooled query.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * The same keyset paging, limited to one walletScope and advancing on (ownerAddress,
   * presentationScope). Rows from other wallets are never returned, so the caller only carries the
   * two-part position between batches.
   */
  @Override
  @NonNull
  public List<ProfilePresentationEntity> listWalletUpgradeBatch(
      @NonNull final String walletScope, @NonNull final String afterOwnerAddress,
      @NonNull final String afterPresentationScope, final int limit) {
    // For wallet 'w' and start ('x', 'm'), this returns rows of 'w' with an owner after 'x', or
    // with owner 'x' and a scope after 'm', sorted by owner then scope. The row ('x', 'm') itself
    // is excluded.
    final String _sql = "\n"
            + "        SELECT * FROM profile_presentations\n"
            + "        WHERE walletScope = ?\n"
            + "          AND (\n"
            + "            ownerAddress > ?\n"
            + "            OR (\n"
            + "              ownerAddress = ?\n"
            + "              AND presentationScope > ?\n"
            + "            )\n"
            + "          )\n"
            + "        ORDER BY ownerAddress ASC, presentationScope ASC\n"
            + "        LIMIT ?\n"
            + "        ";
    // Five placeholders: walletScope at 1, afterOwnerAddress at 2 and 3, afterPresentationScope at
    // 4, and limit at 5.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletScope);
    _argIndex = 2;
    _statement.bindString(_argIndex, afterOwnerAddress);
    _argIndex = 3;
    _statement.bindString(_argIndex, afterOwnerAddress);
    _argIndex = 4;
    _statement.bindString(_argIndex, afterPresentationScope);
    _argIndex = 5;
    // As in listUpgradeBatch, 0 returns nothing and a negative value removes the bound.
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfWalletScope = CursorUtil.getColumnIndexOrThrow(_cursor, "walletScope");
      final int _cursorIndexOfOwnerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerAddress");
      final int _cursorIndexOfPresentationScope = CursorUtil.getColumnIndexOrThrow(_cursor, "presentationScope");
      final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
      final int _cursorIndexOfEmoji = CursorUtil.getColumnIndexOrThrow(_cursor, "emoji");
      final int _cursorIndexOfFileReferenceJson = CursorUtil.getColumnIndexOrThrow(_cursor, "fileReferenceJson");
      final int _cursorIndexOfLocalImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "localImagePath");
      final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
      final int _cursorIndexOfAvatarAssetId = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarAssetId");
      final int _cursorIndexOfPresentedOwnerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "presentedOwnerAddress");
      final int _cursorIndexOfAvatarRevisionCounter = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarRevisionCounter");
      final int _cursorIndexOfAvatarRevisionId = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarRevisionId");
      final int _cursorIndexOfAvatarKind = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarKind");
      final int _cursorIndexOfAvatarContentSha256Hex = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarContentSha256Hex");
      final int _cursorIndexOfAvatarMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarMimeType");
      final int _cursorIndexOfAvatarSizeBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarSizeBytes");
      final int _cursorIndexOfAvatarWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarWidth");
      final int _cursorIndexOfAvatarHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarHeight");
      final int _cursorIndexOfAvatarEmoji = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarEmoji");
      final int _cursorIndexOfAvatarKnsName = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarKnsName");
      final int _cursorIndexOfAvatarKnsUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarKnsUrl");
      final int _cursorIndexOfAvatarKnsObservedSha256Hex = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarKnsObservedSha256Hex");
      final int _cursorIndexOfAvatarUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarUpdatedAtMillis");
      final int _cursorIndexOfAvatarOwnerSignatureHex = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarOwnerSignatureHex");
      final int _cursorIndexOfKnsLocalImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "knsLocalImagePath");
      final int _cursorIndexOfKnsAvatarAssetId = CursorUtil.getColumnIndexOrThrow(_cursor, "knsAvatarAssetId");
      final int _cursorIndexOfKnsAvatarUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "knsAvatarUrl");
      final int _cursorIndexOfKnsObservedSha256Hex = CursorUtil.getColumnIndexOrThrow(_cursor, "knsObservedSha256Hex");
      final int _cursorIndexOfKnsUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "knsUpdatedAtMillis");
      final List<ProfilePresentationEntity> _result = new ArrayList<ProfilePresentationEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ProfilePresentationEntity _item;
        final String _tmpWalletScope;
        _tmpWalletScope = _cursor.getString(_cursorIndexOfWalletScope);
        final String _tmpOwnerAddress;
        _tmpOwnerAddress = _cursor.getString(_cursorIndexOfOwnerAddress);
        final String _tmpPresentationScope;
        _tmpPresentationScope = _cursor.getString(_cursorIndexOfPresentationScope);
        final String _tmpDisplayName;
        if (_cursor.isNull(_cursorIndexOfDisplayName)) {
          _tmpDisplayName = null;
        } else {
          _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
        }
        final String _tmpEmoji;
        if (_cursor.isNull(_cursorIndexOfEmoji)) {
          _tmpEmoji = null;
        } else {
          _tmpEmoji = _cursor.getString(_cursorIndexOfEmoji);
        }
        final String _tmpFileReferenceJson;
        if (_cursor.isNull(_cursorIndexOfFileReferenceJson)) {
          _tmpFileReferenceJson = null;
        } else {
          _tmpFileReferenceJson = _cursor.getString(_cursorIndexOfFileReferenceJson);
        }
        final String _tmpLocalImagePath;
        if (_cursor.isNull(_cursorIndexOfLocalImagePath)) {
          _tmpLocalImagePath = null;
        } else {
          _tmpLocalImagePath = _cursor.getString(_cursorIndexOfLocalImagePath);
        }
        final long _tmpUpdatedAtMillis;
        _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
        final String _tmpAvatarAssetId;
        if (_cursor.isNull(_cursorIndexOfAvatarAssetId)) {
          _tmpAvatarAssetId = null;
        } else {
          _tmpAvatarAssetId = _cursor.getString(_cursorIndexOfAvatarAssetId);
        }
        final String _tmpPresentedOwnerAddress;
        _tmpPresentedOwnerAddress = _cursor.getString(_cursorIndexOfPresentedOwnerAddress);
        final Long _tmpAvatarRevisionCounter;
        if (_cursor.isNull(_cursorIndexOfAvatarRevisionCounter)) {
          _tmpAvatarRevisionCounter = null;
        } else {
          _tmpAvatarRevisionCounter = _cursor.getLong(_cursorIndexOfAvatarRevisionCounter);
        }
        final String _tmpAvatarRevisionId;
        if (_cursor.isNull(_cursorIndexOfAvatarRevisionId)) {
          _tmpAvatarRevisionId = null;
        } else {
          _tmpAvatarRevisionId = _cursor.getString(_cursorIndexOfAvatarRevisionId);
        }
        final String _tmpAvatarKind;
        if (_cursor.isNull(_cursorIndexOfAvatarKind)) {
          _tmpAvatarKind = null;
        } else {
          _tmpAvatarKind = _cursor.getString(_cursorIndexOfAvatarKind);
        }
        final String _tmpAvatarContentSha256Hex;
        if (_cursor.isNull(_cursorIndexOfAvatarContentSha256Hex)) {
          _tmpAvatarContentSha256Hex = null;
        } else {
          _tmpAvatarContentSha256Hex = _cursor.getString(_cursorIndexOfAvatarContentSha256Hex);
        }
        final String _tmpAvatarMimeType;
        if (_cursor.isNull(_cursorIndexOfAvatarMimeType)) {
          _tmpAvatarMimeType = null;
        } else {
          _tmpAvatarMimeType = _cursor.getString(_cursorIndexOfAvatarMimeType);
        }
        final Long _tmpAvatarSizeBytes;
        if (_cursor.isNull(_cursorIndexOfAvatarSizeBytes)) {
          _tmpAvatarSizeBytes = null;
        } else {
          _tmpAvatarSizeBytes = _cursor.getLong(_cursorIndexOfAvatarSizeBytes);
        }
        final Integer _tmpAvatarWidth;
        if (_cursor.isNull(_cursorIndexOfAvatarWidth)) {
          _tmpAvatarWidth = null;
        } else {
          _tmpAvatarWidth = _cursor.getInt(_cursorIndexOfAvatarWidth);
        }
        final Integer _tmpAvatarHeight;
        if (_cursor.isNull(_cursorIndexOfAvatarHeight)) {
          _tmpAvatarHeight = null;
        } else {
          _tmpAvatarHeight = _cursor.getInt(_cursorIndexOfAvatarHeight);
        }
        final String _tmpAvatarEmoji;
        if (_cursor.isNull(_cursorIndexOfAvatarEmoji)) {
          _tmpAvatarEmoji = null;
        } else {
          _tmpAvatarEmoji = _cursor.getString(_cursorIndexOfAvatarEmoji);
        }
        final String _tmpAvatarKnsName;
        if (_cursor.isNull(_cursorIndexOfAvatarKnsName)) {
          _tmpAvatarKnsName = null;
        } else {
          _tmpAvatarKnsName = _cursor.getString(_cursorIndexOfAvatarKnsName);
        }
        final String _tmpAvatarKnsUrl;
        if (_cursor.isNull(_cursorIndexOfAvatarKnsUrl)) {
          _tmpAvatarKnsUrl = null;
        } else {
          _tmpAvatarKnsUrl = _cursor.getString(_cursorIndexOfAvatarKnsUrl);
        }
        final String _tmpAvatarKnsObservedSha256Hex;
        if (_cursor.isNull(_cursorIndexOfAvatarKnsObservedSha256Hex)) {
          _tmpAvatarKnsObservedSha256Hex = null;
        } else {
          _tmpAvatarKnsObservedSha256Hex = _cursor.getString(_cursorIndexOfAvatarKnsObservedSha256Hex);
        }
        final Long _tmpAvatarUpdatedAtMillis;
        if (_cursor.isNull(_cursorIndexOfAvatarUpdatedAtMillis)) {
          _tmpAvatarUpdatedAtMillis = null;
        } else {
          _tmpAvatarUpdatedAtMillis = _cursor.getLong(_cursorIndexOfAvatarUpdatedAtMillis);
        }
        final String _tmpAvatarOwnerSignatureHex;
        if (_cursor.isNull(_cursorIndexOfAvatarOwnerSignatureHex)) {
          _tmpAvatarOwnerSignatureHex = null;
        } else {
          _tmpAvatarOwnerSignatureHex = _cursor.getString(_cursorIndexOfAvatarOwnerSignatureHex);
        }
        final String _tmpKnsLocalImagePath;
        if (_cursor.isNull(_cursorIndexOfKnsLocalImagePath)) {
          _tmpKnsLocalImagePath = null;
        } else {
          _tmpKnsLocalImagePath = _cursor.getString(_cursorIndexOfKnsLocalImagePath);
        }
        final String _tmpKnsAvatarAssetId;
        if (_cursor.isNull(_cursorIndexOfKnsAvatarAssetId)) {
          _tmpKnsAvatarAssetId = null;
        } else {
          _tmpKnsAvatarAssetId = _cursor.getString(_cursorIndexOfKnsAvatarAssetId);
        }
        final String _tmpKnsAvatarUrl;
        if (_cursor.isNull(_cursorIndexOfKnsAvatarUrl)) {
          _tmpKnsAvatarUrl = null;
        } else {
          _tmpKnsAvatarUrl = _cursor.getString(_cursorIndexOfKnsAvatarUrl);
        }
        final String _tmpKnsObservedSha256Hex;
        if (_cursor.isNull(_cursorIndexOfKnsObservedSha256Hex)) {
          _tmpKnsObservedSha256Hex = null;
        } else {
          _tmpKnsObservedSha256Hex = _cursor.getString(_cursorIndexOfKnsObservedSha256Hex);
        }
        final long _tmpKnsUpdatedAtMillis;
        _tmpKnsUpdatedAtMillis = _cursor.getLong(_cursorIndexOfKnsUpdatedAtMillis);
        // Same 29-value constructor call as the other profile row mappings.
        _item = new ProfilePresentationEntity(_tmpWalletScope,_tmpOwnerAddress,_tmpPresentationScope,_tmpDisplayName,_tmpEmoji,_tmpFileReferenceJson,_tmpLocalImagePath,_tmpUpdatedAtMillis,_tmpAvatarAssetId,_tmpPresentedOwnerAddress,_tmpAvatarRevisionCounter,_tmpAvatarRevisionId,_tmpAvatarKind,_tmpAvatarContentSha256Hex,_tmpAvatarMimeType,_tmpAvatarSizeBytes,_tmpAvatarWidth,_tmpAvatarHeight,_tmpAvatarEmoji,_tmpAvatarKnsName,_tmpAvatarKnsUrl,_tmpAvatarKnsObservedSha256Hex,_tmpAvatarUpdatedAtMillis,_tmpAvatarOwnerSignatureHex,_tmpKnsLocalImagePath,_tmpKnsAvatarAssetId,_tmpKnsAvatarUrl,_tmpKnsObservedSha256Hex,_tmpKnsUpdatedAtMillis);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Looks up one profile row by its full key and returns null when no row matches. With LIMIT 1
   * and moveToFirst, only the first match is mapped even if the filter matched more than one row.
   */
  @Override
  @Nullable
  public ProfilePresentationEntity get(@NonNull final String walletScope,
      @NonNull final String ownerAddress, @NonNull final String presentationScope) {
    final String _sql = "\n"
            + "        SELECT * FROM profile_presentations\n"
            + "        WHERE walletScope = ?\n"
            + "          AND ownerAddress = ?\n"
            + "          AND presentationScope = ?\n"
            + "        LIMIT 1\n"
            + "        ";
    // Three arguments, bound in the order the WHERE clause names them: walletScope, ownerAddress,
    // presentationScope.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletScope);
    _argIndex = 2;
    _statement.bindString(_argIndex, ownerAddress);
    _argIndex = 3;
    _statement.bindString(_argIndex, presentationScope);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfWalletScope = CursorUtil.getColumnIndexOrThrow(_cursor, "walletScope");
      final int _cursorIndexOfOwnerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerAddress");
      final int _cursorIndexOfPresentationScope = CursorUtil.getColumnIndexOrThrow(_cursor, "presentationScope");
      final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
      final int _cursorIndexOfEmoji = CursorUtil.getColumnIndexOrThrow(_cursor, "emoji");
      final int _cursorIndexOfFileReferenceJson = CursorUtil.getColumnIndexOrThrow(_cursor, "fileReferenceJson");
      final int _cursorIndexOfLocalImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "localImagePath");
      final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
      final int _cursorIndexOfAvatarAssetId = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarAssetId");
      final int _cursorIndexOfPresentedOwnerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "presentedOwnerAddress");
      final int _cursorIndexOfAvatarRevisionCounter = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarRevisionCounter");
      final int _cursorIndexOfAvatarRevisionId = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarRevisionId");
      final int _cursorIndexOfAvatarKind = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarKind");
      final int _cursorIndexOfAvatarContentSha256Hex = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarContentSha256Hex");
      final int _cursorIndexOfAvatarMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarMimeType");
      final int _cursorIndexOfAvatarSizeBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarSizeBytes");
      final int _cursorIndexOfAvatarWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarWidth");
      final int _cursorIndexOfAvatarHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarHeight");
      final int _cursorIndexOfAvatarEmoji = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarEmoji");
      final int _cursorIndexOfAvatarKnsName = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarKnsName");
      final int _cursorIndexOfAvatarKnsUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarKnsUrl");
      final int _cursorIndexOfAvatarKnsObservedSha256Hex = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarKnsObservedSha256Hex");
      final int _cursorIndexOfAvatarUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarUpdatedAtMillis");
      final int _cursorIndexOfAvatarOwnerSignatureHex = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarOwnerSignatureHex");
      final int _cursorIndexOfKnsLocalImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "knsLocalImagePath");
      final int _cursorIndexOfKnsAvatarAssetId = CursorUtil.getColumnIndexOrThrow(_cursor, "knsAvatarAssetId");
      final int _cursorIndexOfKnsAvatarUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "knsAvatarUrl");
      final int _cursorIndexOfKnsObservedSha256Hex = CursorUtil.getColumnIndexOrThrow(_cursor, "knsObservedSha256Hex");
      final int _cursorIndexOfKnsUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "knsUpdatedAtMillis");
      final ProfilePresentationEntity _result;
      // moveToFirst returns false on an empty result, which sends control to the null branch
      // below.
      if (_cursor.moveToFirst()) {
        final String _tmpWalletScope;
        _tmpWalletScope = _cursor.getString(_cursorIndexOfWalletScope);
        final String _tmpOwnerAddress;
        _tmpOwnerAddress = _cursor.getString(_cursorIndexOfOwnerAddress);
        final String _tmpPresentationScope;
        _tmpPresentationScope = _cursor.getString(_cursorIndexOfPresentationScope);
        final String _tmpDisplayName;
        if (_cursor.isNull(_cursorIndexOfDisplayName)) {
          _tmpDisplayName = null;
        } else {
          _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
        }
        final String _tmpEmoji;
        if (_cursor.isNull(_cursorIndexOfEmoji)) {
          _tmpEmoji = null;
        } else {
          _tmpEmoji = _cursor.getString(_cursorIndexOfEmoji);
        }
        final String _tmpFileReferenceJson;
        if (_cursor.isNull(_cursorIndexOfFileReferenceJson)) {
          _tmpFileReferenceJson = null;
        } else {
          _tmpFileReferenceJson = _cursor.getString(_cursorIndexOfFileReferenceJson);
        }
        final String _tmpLocalImagePath;
        if (_cursor.isNull(_cursorIndexOfLocalImagePath)) {
          _tmpLocalImagePath = null;
        } else {
          _tmpLocalImagePath = _cursor.getString(_cursorIndexOfLocalImagePath);
        }
        final long _tmpUpdatedAtMillis;
        _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
        final String _tmpAvatarAssetId;
        if (_cursor.isNull(_cursorIndexOfAvatarAssetId)) {
          _tmpAvatarAssetId = null;
        } else {
          _tmpAvatarAssetId = _cursor.getString(_cursorIndexOfAvatarAssetId);
        }
        final String _tmpPresentedOwnerAddress;
        _tmpPresentedOwnerAddress = _cursor.getString(_cursorIndexOfPresentedOwnerAddress);
        final Long _tmpAvatarRevisionCounter;
        if (_cursor.isNull(_cursorIndexOfAvatarRevisionCounter)) {
          _tmpAvatarRevisionCounter = null;
        } else {
          _tmpAvatarRevisionCounter = _cursor.getLong(_cursorIndexOfAvatarRevisionCounter);
        }
        final String _tmpAvatarRevisionId;
        if (_cursor.isNull(_cursorIndexOfAvatarRevisionId)) {
          _tmpAvatarRevisionId = null;
        } else {
          _tmpAvatarRevisionId = _cursor.getString(_cursorIndexOfAvatarRevisionId);
        }
        final String _tmpAvatarKind;
        if (_cursor.isNull(_cursorIndexOfAvatarKind)) {
          _tmpAvatarKind = null;
        } else {
          _tmpAvatarKind = _cursor.getString(_cursorIndexOfAvatarKind);
        }
        final String _tmpAvatarContentSha256Hex;
        if (_cursor.isNull(_cursorIndexOfAvatarContentSha256Hex)) {
          _tmpAvatarContentSha256Hex = null;
        } else {
          _tmpAvatarContentSha256Hex = _cursor.getString(_cursorIndexOfAvatarContentSha256Hex);
        }
        final String _tmpAvatarMimeType;
        if (_cursor.isNull(_cursorIndexOfAvatarMimeType)) {
          _tmpAvatarMimeType = null;
        } else {
          _tmpAvatarMimeType = _cursor.getString(_cursorIndexOfAvatarMimeType);
        }
        final Long _tmpAvatarSizeBytes;
        if (_cursor.isNull(_cursorIndexOfAvatarSizeBytes)) {
          _tmpAvatarSizeBytes = null;
        } else {
          _tmpAvatarSizeBytes = _cursor.getLong(_cursorIndexOfAvatarSizeBytes);
        }
        final Integer _tmpAvatarWidth;
        if (_cursor.isNull(_cursorIndexOfAvatarWidth)) {
          _tmpAvatarWidth = null;
        } else {
          _tmpAvatarWidth = _cursor.getInt(_cursorIndexOfAvatarWidth);
        }
        final Integer _tmpAvatarHeight;
        if (_cursor.isNull(_cursorIndexOfAvatarHeight)) {
          _tmpAvatarHeight = null;
        } else {
          _tmpAvatarHeight = _cursor.getInt(_cursorIndexOfAvatarHeight);
        }
        final String _tmpAvatarEmoji;
        if (_cursor.isNull(_cursorIndexOfAvatarEmoji)) {
          _tmpAvatarEmoji = null;
        } else {
          _tmpAvatarEmoji = _cursor.getString(_cursorIndexOfAvatarEmoji);
        }
        final String _tmpAvatarKnsName;
        if (_cursor.isNull(_cursorIndexOfAvatarKnsName)) {
          _tmpAvatarKnsName = null;
        } else {
          _tmpAvatarKnsName = _cursor.getString(_cursorIndexOfAvatarKnsName);
        }
        final String _tmpAvatarKnsUrl;
        if (_cursor.isNull(_cursorIndexOfAvatarKnsUrl)) {
          _tmpAvatarKnsUrl = null;
        } else {
          _tmpAvatarKnsUrl = _cursor.getString(_cursorIndexOfAvatarKnsUrl);
        }
        final String _tmpAvatarKnsObservedSha256Hex;
        if (_cursor.isNull(_cursorIndexOfAvatarKnsObservedSha256Hex)) {
          _tmpAvatarKnsObservedSha256Hex = null;
        } else {
          _tmpAvatarKnsObservedSha256Hex = _cursor.getString(_cursorIndexOfAvatarKnsObservedSha256Hex);
        }
        final Long _tmpAvatarUpdatedAtMillis;
        if (_cursor.isNull(_cursorIndexOfAvatarUpdatedAtMillis)) {
          _tmpAvatarUpdatedAtMillis = null;
        } else {
          _tmpAvatarUpdatedAtMillis = _cursor.getLong(_cursorIndexOfAvatarUpdatedAtMillis);
        }
        final String _tmpAvatarOwnerSignatureHex;
        if (_cursor.isNull(_cursorIndexOfAvatarOwnerSignatureHex)) {
          _tmpAvatarOwnerSignatureHex = null;
        } else {
          _tmpAvatarOwnerSignatureHex = _cursor.getString(_cursorIndexOfAvatarOwnerSignatureHex);
        }
        final String _tmpKnsLocalImagePath;
        if (_cursor.isNull(_cursorIndexOfKnsLocalImagePath)) {
          _tmpKnsLocalImagePath = null;
        } else {
          _tmpKnsLocalImagePath = _cursor.getString(_cursorIndexOfKnsLocalImagePath);
        }
        final String _tmpKnsAvatarAssetId;
        if (_cursor.isNull(_cursorIndexOfKnsAvatarAssetId)) {
          _tmpKnsAvatarAssetId = null;
        } else {
          _tmpKnsAvatarAssetId = _cursor.getString(_cursorIndexOfKnsAvatarAssetId);
        }
        final String _tmpKnsAvatarUrl;
        if (_cursor.isNull(_cursorIndexOfKnsAvatarUrl)) {
          _tmpKnsAvatarUrl = null;
        } else {
          _tmpKnsAvatarUrl = _cursor.getString(_cursorIndexOfKnsAvatarUrl);
        }
        final String _tmpKnsObservedSha256Hex;
        if (_cursor.isNull(_cursorIndexOfKnsObservedSha256Hex)) {
          _tmpKnsObservedSha256Hex = null;
        } else {
          _tmpKnsObservedSha256Hex = _cursor.getString(_cursorIndexOfKnsObservedSha256Hex);
        }
        final long _tmpKnsUpdatedAtMillis;
        _tmpKnsUpdatedAtMillis = _cursor.getLong(_cursorIndexOfKnsUpdatedAtMillis);
        _result = new ProfilePresentationEntity(_tmpWalletScope,_tmpOwnerAddress,_tmpPresentationScope,_tmpDisplayName,_tmpEmoji,_tmpFileReferenceJson,_tmpLocalImagePath,_tmpUpdatedAtMillis,_tmpAvatarAssetId,_tmpPresentedOwnerAddress,_tmpAvatarRevisionCounter,_tmpAvatarRevisionId,_tmpAvatarKind,_tmpAvatarContentSha256Hex,_tmpAvatarMimeType,_tmpAvatarSizeBytes,_tmpAvatarWidth,_tmpAvatarHeight,_tmpAvatarEmoji,_tmpAvatarKnsName,_tmpAvatarKnsUrl,_tmpAvatarKnsObservedSha256Hex,_tmpAvatarUpdatedAtMillis,_tmpAvatarOwnerSignatureHex,_tmpKnsLocalImagePath,_tmpKnsAvatarAssetId,_tmpKnsAvatarUrl,_tmpKnsObservedSha256Hex,_tmpKnsUpdatedAtMillis);
      } else {
        // A missing row gives null rather than an exception, so callers of this @Nullable method
        // must check for it.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the rows for every owner under one wallet and presentation scope, sorted by
   * ownerAddress. There is no paging or limit here, and nothing matching gives an empty list.
   */
  @Override
  @NonNull
  public List<ProfilePresentationEntity> listForScope(@NonNull final String walletScope,
      @NonNull final String presentationScope) {
    // Both parameters filter by equality. The ORDER BY fixes the order by owner, unlike listAll,
    // which has no order.
    final String _sql = "\n"
            + "        SELECT * FROM profile_presentations\n"
            + "        WHERE walletScope = ? AND presentationScope = ?\n"
            + "        ORDER BY ownerAddress\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, walletScope);
    _argIndex = 2;
    _statement.bindString(_argIndex, presentationScope);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfWalletScope = CursorUtil.getColumnIndexOrThrow(_cursor, "walletScope");
      final int _cursorIndexOfOwnerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerAddress");
      final int _cursorIndexOfPresentationScope = CursorUtil.getColumnIndexOrThrow(_cursor, "presentationScope");
      final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
      final int _cursorIndexOfEmoji = CursorUtil.getColumnIndexOrThrow(_cursor, "emoji");
      final int _cursorIndexOfFileReferenceJson = CursorUtil.getColumnIndexOrThrow(_cursor, "fileReferenceJson");
      final int _cursorIndexOfLocalImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "localImagePath");
      final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
      final int _cursorIndexOfAvatarAssetId = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarAssetId");
      final int _cursorIndexOfPresentedOwnerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "presentedOwnerAddress");
      final int _cursorIndexOfAvatarRevisionCounter = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarRevisionCounter");
      final int _cursorIndexOfAvatarRevisionId = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarRevisionId");
      final int _cursorIndexOfAvatarKind = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarKind");
      final int _cursorIndexOfAvatarContentSha256Hex = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarContentSha256Hex");
      final int _cursorIndexOfAvatarMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarMimeType");
      final int _cursorIndexOfAvatarSizeBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarSizeBytes");
      final int _cursorIndexOfAvatarWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarWidth");
      final int _cursorIndexOfAvatarHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarHeight");
      final int _cursorIndexOfAvatarEmoji = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarEmoji");
      final int _cursorIndexOfAvatarKnsName = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarKnsName");
      final int _cursorIndexOfAvatarKnsUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarKnsUrl");
      final int _cursorIndexOfAvatarKnsObservedSha256Hex = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarKnsObservedSha256Hex");
      final int _cursorIndexOfAvatarUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarUpdatedAtMillis");
      final int _cursorIndexOfAvatarOwnerSignatureHex = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarOwnerSignatureHex");
      final int _cursorIndexOfKnsLocalImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "knsLocalImagePath");
      final int _cursorIndexOfKnsAvatarAssetId = CursorUtil.getColumnIndexOrThrow(_cursor, "knsAvatarAssetId");
      final int _cursorIndexOfKnsAvatarUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "knsAvatarUrl");
      final int _cursorIndexOfKnsObservedSha256Hex = CursorUtil.getColumnIndexOrThrow(_cursor, "knsObservedSha256Hex");
      final int _cursorIndexOfKnsUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "knsUpdatedAtMillis");
      final List<ProfilePresentationEntity> _result = new ArrayList<ProfilePresentationEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ProfilePresentationEntity _item;
        final String _tmpWalletScope;
        _tmpWalletScope = _cursor.getString(_cursorIndexOfWalletScope);
        final String _tmpOwnerAddress;
        _tmpOwnerAddress = _cursor.getString(_cursorIndexOfOwnerAddress);
        final String _tmpPresentationScope;
        _tmpPresentationScope = _cursor.getString(_cursorIndexOfPresentationScope);
        final String _tmpDisplayName;
        if (_cursor.isNull(_cursorIndexOfDisplayName)) {
          _tmpDisplayName = null;
        } else {
          _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
        }
        final String _tmpEmoji;
        if (_cursor.isNull(_cursorIndexOfEmoji)) {
          _tmpEmoji = null;
        } else {
          _tmpEmoji = _cursor.getString(_cursorIndexOfEmoji);
        }
        final String _tmpFileReferenceJson;
        if (_cursor.isNull(_cursorIndexOfFileReferenceJson)) {
          _tmpFileReferenceJson = null;
        } else {
          _tmpFileReferenceJson = _cursor.getString(_cursorIndexOfFileReferenceJson);
        }
        final String _tmpLocalImagePath;
        if (_cursor.isNull(_cursorIndexOfLocalImagePath)) {
          _tmpLocalImagePath = null;
        } else {
          _tmpLocalImagePath = _cursor.getString(_cursorIndexOfLocalImagePath);
        }
        final long _tmpUpdatedAtMillis;
        _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
        final String _tmpAvatarAssetId;
        if (_cursor.isNull(_cursorIndexOfAvatarAssetId)) {
          _tmpAvatarAssetId = null;
        } else {
          _tmpAvatarAssetId = _cursor.getString(_cursorIndexOfAvatarAssetId);
        }
        final String _tmpPresentedOwnerAddress;
        _tmpPresentedOwnerAddress = _cursor.getString(_cursorIndexOfPresentedOwnerAddress);
        final Long _tmpAvatarRevisionCounter;
        if (_cursor.isNull(_cursorIndexOfAvatarRevisionCounter)) {
          _tmpAvatarRevisionCounter = null;
        } else {
          _tmpAvatarRevisionCounter = _cursor.getLong(_cursorIndexOfAvatarRevisionCounter);
        }
        final String _tmpAvatarRevisionId;
        if (_cursor.isNull(_cursorIndexOfAvatarRevisionId)) {
          _tmpAvatarRevisionId = null;
        } else {
          _tmpAvatarRevisionId = _cursor.getString(_cursorIndexOfAvatarRevisionId);
        }
        final String _tmpAvatarKind;
        if (_cursor.isNull(_cursorIndexOfAvatarKind)) {
          _tmpAvatarKind = null;
        } else {
          _tmpAvatarKind = _cursor.getString(_cursorIndexOfAvatarKind);
        }
        final String _tmpAvatarContentSha256Hex;
        if (_cursor.isNull(_cursorIndexOfAvatarContentSha256Hex)) {
          _tmpAvatarContentSha256Hex = null;
        } else {
          _tmpAvatarContentSha256Hex = _cursor.getString(_cursorIndexOfAvatarContentSha256Hex);
        }
        final String _tmpAvatarMimeType;
        if (_cursor.isNull(_cursorIndexOfAvatarMimeType)) {
          _tmpAvatarMimeType = null;
        } else {
          _tmpAvatarMimeType = _cursor.getString(_cursorIndexOfAvatarMimeType);
        }
        final Long _tmpAvatarSizeBytes;
        if (_cursor.isNull(_cursorIndexOfAvatarSizeBytes)) {
          _tmpAvatarSizeBytes = null;
        } else {
          _tmpAvatarSizeBytes = _cursor.getLong(_cursorIndexOfAvatarSizeBytes);
        }
        final Integer _tmpAvatarWidth;
        if (_cursor.isNull(_cursorIndexOfAvatarWidth)) {
          _tmpAvatarWidth = null;
        } else {
          _tmpAvatarWidth = _cursor.getInt(_cursorIndexOfAvatarWidth);
        }
        final Integer _tmpAvatarHeight;
        if (_cursor.isNull(_cursorIndexOfAvatarHeight)) {
          _tmpAvatarHeight = null;
        } else {
          _tmpAvatarHeight = _cursor.getInt(_cursorIndexOfAvatarHeight);
        }
        final String _tmpAvatarEmoji;
        if (_cursor.isNull(_cursorIndexOfAvatarEmoji)) {
          _tmpAvatarEmoji = null;
        } else {
          _tmpAvatarEmoji = _cursor.getString(_cursorIndexOfAvatarEmoji);
        }
        final String _tmpAvatarKnsName;
        if (_cursor.isNull(_cursorIndexOfAvatarKnsName)) {
          _tmpAvatarKnsName = null;
        } else {
          _tmpAvatarKnsName = _cursor.getString(_cursorIndexOfAvatarKnsName);
        }
        final String _tmpAvatarKnsUrl;
        if (_cursor.isNull(_cursorIndexOfAvatarKnsUrl)) {
          _tmpAvatarKnsUrl = null;
        } else {
          _tmpAvatarKnsUrl = _cursor.getString(_cursorIndexOfAvatarKnsUrl);
        }
        final String _tmpAvatarKnsObservedSha256Hex;
        if (_cursor.isNull(_cursorIndexOfAvatarKnsObservedSha256Hex)) {
          _tmpAvatarKnsObservedSha256Hex = null;
        } else {
          _tmpAvatarKnsObservedSha256Hex = _cursor.getString(_cursorIndexOfAvatarKnsObservedSha256Hex);
        }
        final Long _tmpAvatarUpdatedAtMillis;
        if (_cursor.isNull(_cursorIndexOfAvatarUpdatedAtMillis)) {
          _tmpAvatarUpdatedAtMillis = null;
        } else {
          _tmpAvatarUpdatedAtMillis = _cursor.getLong(_cursorIndexOfAvatarUpdatedAtMillis);
        }
        final String _tmpAvatarOwnerSignatureHex;
        if (_cursor.isNull(_cursorIndexOfAvatarOwnerSignatureHex)) {
          _tmpAvatarOwnerSignatureHex = null;
        } else {
          _tmpAvatarOwnerSignatureHex = _cursor.getString(_cursorIndexOfAvatarOwnerSignatureHex);
        }
        final String _tmpKnsLocalImagePath;
        if (_cursor.isNull(_cursorIndexOfKnsLocalImagePath)) {
          _tmpKnsLocalImagePath = null;
        } else {
          _tmpKnsLocalImagePath = _cursor.getString(_cursorIndexOfKnsLocalImagePath);
        }
        final String _tmpKnsAvatarAssetId;
        if (_cursor.isNull(_cursorIndexOfKnsAvatarAssetId)) {
          _tmpKnsAvatarAssetId = null;
        } else {
          _tmpKnsAvatarAssetId = _cursor.getString(_cursorIndexOfKnsAvatarAssetId);
        }
        final String _tmpKnsAvatarUrl;
        if (_cursor.isNull(_cursorIndexOfKnsAvatarUrl)) {
          _tmpKnsAvatarUrl = null;
        } else {
          _tmpKnsAvatarUrl = _cursor.getString(_cursorIndexOfKnsAvatarUrl);
        }
        final String _tmpKnsObservedSha256Hex;
        if (_cursor.isNull(_cursorIndexOfKnsObservedSha256Hex)) {
          _tmpKnsObservedSha256Hex = null;
        } else {
          _tmpKnsObservedSha256Hex = _cursor.getString(_cursorIndexOfKnsObservedSha256Hex);
        }
        final long _tmpKnsUpdatedAtMillis;
        _tmpKnsUpdatedAtMillis = _cursor.getLong(_cursorIndexOfKnsUpdatedAtMillis);
        // Same 29-value constructor call as in listAll; keep the two in step.
        _item = new ProfilePresentationEntity(_tmpWalletScope,_tmpOwnerAddress,_tmpPresentationScope,_tmpDisplayName,_tmpEmoji,_tmpFileReferenceJson,_tmpLocalImagePath,_tmpUpdatedAtMillis,_tmpAvatarAssetId,_tmpPresentedOwnerAddress,_tmpAvatarRevisionCounter,_tmpAvatarRevisionId,_tmpAvatarKind,_tmpAvatarContentSha256Hex,_tmpAvatarMimeType,_tmpAvatarSizeBytes,_tmpAvatarWidth,_tmpAvatarHeight,_tmpAvatarEmoji,_tmpAvatarKnsName,_tmpAvatarKnsUrl,_tmpAvatarKnsObservedSha256Hex,_tmpAvatarUpdatedAtMillis,_tmpAvatarOwnerSignatureHex,_tmpKnsLocalImagePath,_tmpKnsAvatarAssetId,_tmpKnsAvatarUrl,_tmpKnsObservedSha256Hex,_tmpKnsUpdatedAtMillis);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Reads the binding row for one (ownerKind, ownerId, role) triple, the same triple the binding
   * update adapter matches on. Returns null if none exists.
   */
  @Override
  @Nullable
  public PresentationAssetBindingEntity profileAssetBindingForWrite(@NonNull final String ownerKind,
      @NonNull final String ownerId, @NonNull final String role) {
    final String _sql = "\n"
            + "        SELECT * FROM presentation_asset_bindings\n"
            + "        WHERE ownerKind = ? AND ownerId = ? AND role = ?\n"
            + "        LIMIT 1\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, ownerKind);
    _argIndex = 2;
    _statement.bindString(_argIndex, ownerId);
    _argIndex = 3;
    _statement.bindString(_argIndex, role);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfOwnerKind = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerKind");
      final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerId");
      final int _cursorIndexOfRole = CursorUtil.getColumnIndexOrThrow(_cursor, "role");
      final int _cursorIndexOfAssetId = CursorUtil.getColumnIndexOrThrow(_cursor, "assetId");
      final int _cursorIndexOfRevisionCounter = CursorUtil.getColumnIndexOrThrow(_cursor, "revisionCounter");
      final int _cursorIndexOfRevisionId = CursorUtil.getColumnIndexOrThrow(_cursor, "revisionId");
      final int _cursorIndexOfRevisionKind = CursorUtil.getColumnIndexOrThrow(_cursor, "revisionKind");
      final int _cursorIndexOfContentSha256Hex = CursorUtil.getColumnIndexOrThrow(_cursor, "contentSha256Hex");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfSourceUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceUpdatedAtMillis");
      final int _cursorIndexOfBoundAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "boundAtMillis");
      final PresentationAssetBindingEntity _result;
      if (_cursor.moveToFirst()) {
        final String _tmpOwnerKind;
        // ownerKind, ownerId, role, revisionId, revisionKind and state are read without null
        // checks. assetId and contentSha256Hex are the two nullable columns and keep NULL as null.
        _tmpOwnerKind = _cursor.getString(_cursorIndexOfOwnerKind);
        final String _tmpOwnerId;
        _tmpOwnerId = _cursor.getString(_cursorIndexOfOwnerId);
        final String _tmpRole;
        _tmpRole = _cursor.getString(_cursorIndexOfRole);
        final String _tmpAssetId;
        if (_cursor.isNull(_cursorIndexOfAssetId)) {
          _tmpAssetId = null;
        } else {
          _tmpAssetId = _cursor.getString(_cursorIndexOfAssetId);
        }
        final long _tmpRevisionCounter;
        // The revision counter and both timestamps are primitive longs, read directly with
        // getLong.
        _tmpRevisionCounter = _cursor.getLong(_cursorIndexOfRevisionCounter);
        final String _tmpRevisionId;
        _tmpRevisionId = _cursor.getString(_cursorIndexOfRevisionId);
        final String _tmpRevisionKind;
        _tmpRevisionKind = _cursor.getString(_cursorIndexOfRevisionKind);
        final String _tmpContentSha256Hex;
        if (_cursor.isNull(_cursorIndexOfContentSha256Hex)) {
          _tmpContentSha256Hex = null;
        } else {
          _tmpContentSha256Hex = _cursor.getString(_cursorIndexOfContentSha256Hex);
        }
        final String _tmpState;
        _tmpState = _cursor.getString(_cursorIndexOfState);
        final long _tmpSourceUpdatedAtMillis;
        _tmpSourceUpdatedAtMillis = _cursor.getLong(_cursorIndexOfSourceUpdatedAtMillis);
        final long _tmpBoundAtMillis;
        _tmpBoundAtMillis = _cursor.getLong(_cursorIndexOfBoundAtMillis);
        // Built in the table's column order, which is also the order the binding insert uses.
        _result = new PresentationAssetBindingEntity(_tmpOwnerKind,_tmpOwnerId,_tmpRole,_tmpAssetId,_tmpRevisionCounter,_tmpRevisionId,_tmpRevisionKind,_tmpContentSha256Hex,_tmpState,_tmpSourceUpdatedAtMillis,_tmpBoundAtMillis);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Fetches one asset row by assetId, including its compactBytes blob. Returns null if the id
   * matches no row.
   */
  @Override
  @Nullable
  public PresentationAssetEntity profilePresentationAssetForReadback(
      @NonNull final String assetId) {
    final String _sql = "SELECT * FROM presentation_assets WHERE assetId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, assetId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfAssetId = CursorUtil.getColumnIndexOrThrow(_cursor, "assetId");
      final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
      final int _cursorIndexOfContentSha256Hex = CursorUtil.getColumnIndexOrThrow(_cursor, "contentSha256Hex");
      final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
      final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
      final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
      final int _cursorIndexOfByteCount = CursorUtil.getColumnIndexOrThrow(_cursor, "byteCount");
      final int _cursorIndexOfCompactBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "compactBytes");
      final int _cursorIndexOfManagedLocalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "managedLocalPath");
      final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
      final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
      final PresentationAssetEntity _result;
      if (_cursor.moveToFirst()) {
        final String _tmpAssetId;
        _tmpAssetId = _cursor.getString(_cursorIndexOfAssetId);
        final String _tmpKind;
        _tmpKind = _cursor.getString(_cursorIndexOfKind);
        final String _tmpContentSha256Hex;
        if (_cursor.isNull(_cursorIndexOfContentSha256Hex)) {
          _tmpContentSha256Hex = null;
        } else {
          _tmpContentSha256Hex = _cursor.getString(_cursorIndexOfContentSha256Hex);
        }
        final String _tmpMimeType;
        if (_cursor.isNull(_cursorIndexOfMimeType)) {
          _tmpMimeType = null;
        } else {
          _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
        }
        final Integer _tmpWidth;
        if (_cursor.isNull(_cursorIndexOfWidth)) {
          _tmpWidth = null;
        } else {
          _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
        }
        final Integer _tmpHeight;
        if (_cursor.isNull(_cursorIndexOfHeight)) {
          _tmpHeight = null;
        } else {
          _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
        }
        // byteCount is a required long and is read even when compactBytes is NULL, so the size is
        // known without the bytes.
        final long _tmpByteCount;
        _tmpByteCount = _cursor.getLong(_cursorIndexOfByteCount);
        final byte[] _tmpCompactBytes;
        // A NULL blob stays null, so an asset without inline bytes can be told apart from one that
        // has them.
        if (_cursor.isNull(_cursorIndexOfCompactBytes)) {
          _tmpCompactBytes = null;
        } else {
          _tmpCompactBytes = _cursor.getBlob(_cursorIndexOfCompactBytes);
        }
        final String _tmpManagedLocalPath;
        if (_cursor.isNull(_cursorIndexOfManagedLocalPath)) {
          _tmpManagedLocalPath = null;
        } else {
          _tmpManagedLocalPath = _cursor.getString(_cursorIndexOfManagedLocalPath);
        }
        final long _tmpCreatedAtMillis;
        _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
        final long _tmpUpdatedAtMillis;
        _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
        // Built in the column order of the asset insert: eleven values, with compactBytes in
        // eighth place.
        _result = new PresentationAssetEntity(_tmpAssetId,_tmpKind,_tmpContentSha256Hex,_tmpMimeType,_tmpWidth,_tmpHeight,_tmpByteCount,_tmpCompactBytes,_tmpManagedLocalPath,_tmpCreatedAtMillis,_tmpUpdatedAtMillis);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Empty because every column maps directly to String, long, int or byte[]. No type converters
   * have to be registered for this DAO.
   */
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
