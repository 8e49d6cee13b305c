/*
 * Implements FastAttachmentDao on a Room database. It writes and reads attachment rows in
 * fast_attachments and their waveform samples. It also covers transport details, full-content
 * assets and their bindings, per-payload presentation rows, and presentation assets with their
 * bindings. Every write shape has an adapter or shared statement that the constructor builds once
 * and each call then reuses. Each direct write runs in CoroutinesRoom.execute inside its own
 * begin, setTransactionSuccessful and endTransaction block, so an exception rolls that write back.
 * Several interface methods issue no SQL here and instead call the interface's default bodies,
 * some wrapped in withTransaction. One-shot reads close their cursor and release their pooled
 * query on every path, while the Flow queries re-run whenever fast_attachments changes.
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
import androidx.room.RoomDatabaseKt;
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

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class FastAttachmentDao_Impl implements FastAttachmentDao {
  // The database that every adapter, statement and query below is bound to. Its beginTransaction
  // and endTransaction calls bracket each direct write in this class, and it is the object
  // withTransaction runs against for the delegated methods.
  private final RoomDatabase __db;

  // This is the only plain insertion adapter in the class. Its statement uses INSERT OR REPLACE,
  // so a sample that collides with an existing row on a unique or primary key replaces that row
  // instead of failing the batch.
  private final EntityInsertionAdapter<TimelineWaveformSampleEntity> __insertionAdapterOfTimelineWaveformSampleEntity;

  // A reusable DELETE for the samples of one source. deleteFastAttachmentTimelineWaveformRaw
  // acquires it and releases it once per call, and it compiles on first use.
  private final SharedSQLiteStatement __preparedStmtOfDeleteFastAttachmentTimelineWaveformRaw;

  // A reusable UPDATE that writes status, error message and timestamp for one fastMessageId.
  // updateStatusRaw is its only user, and it returns that call's changed-row count.
  private final SharedSQLiteStatement __preparedStmtOfUpdateStatusRaw;

  // A reusable UPDATE used by markMaterializedRaw. It sets both paths and the status, and it
  // clears errorMessage for one fastMessageId.
  private final SharedSQLiteStatement __preparedStmtOfMarkMaterializedRaw;

  // A reusable unconditional DELETE on fast_attachments, used only by clearAll.
  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  // An upsertion adapter pairs a plain INSERT with an UPDATE keyed on sourceKind and sourceId.
  // Calling upsert tries the insert first and runs the update only when SQLite reports a
  // unique-constraint conflict. Any other error propagates to the caller.
  private final EntityUpsertionAdapter<TimelineAttachmentTransportEntity> __upsertionAdapterOfTimelineAttachmentTransportEntity;

  // Upserts full-content asset rows keyed by assetId, including their byte content as a BLOB.
  private final EntityUpsertionAdapter<TimelineFullContentAssetEntity> __upsertionAdapterOfTimelineFullContentAssetEntity;

  // Upserts full-content binding rows keyed by the three columns sourceKind, sourceId and role.
  private final EntityUpsertionAdapter<TimelineFullContentBindingEntity> __upsertionAdapterOfTimelineFullContentBindingEntity;

  // Upserts fast_attachments rows keyed by fastMessageId. upsertRaw is the direct user; the upsert
  // override goes through the interface's default body instead.
  private final EntityUpsertionAdapter<FastAttachmentEntity> __upsertionAdapterOfFastAttachmentEntity;

  // Upserts the 68-column timeline_payload_presentations rows keyed by sourceKind and sourceId.
  private final EntityUpsertionAdapter<TimelinePayloadPresentationEntity> __upsertionAdapterOfTimelinePayloadPresentationEntity;

  // Upserts presentation_assets rows keyed by assetId.
  private final EntityUpsertionAdapter<PresentationAssetEntity> __upsertionAdapterOfPresentationAssetEntity;

  // Upserts presentation_asset_bindings rows keyed by ownerKind, ownerId and role.
  private final EntityUpsertionAdapter<PresentationAssetBindingEntity> __upsertionAdapterOfPresentationAssetBindingEntity;

  // Builds every adapter and statement once and runs no SQL. A SharedSQLiteStatement compiles its
  // text only when first acquired, so constructing the DAO costs only object creation. All fields
  // are final, and every later call reuses these same instances.
  public FastAttachmentDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTimelineWaveformSampleEntity = new EntityInsertionAdapter<TimelineWaveformSampleEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Four placeholders, bound in this order by bind below. With OR REPLACE, a conflicting
        // existing row is deleted and the new one inserted. A second sample with the same key
        // therefore leaves one row holding the newer amplitude.
        return "INSERT OR REPLACE INTO `timeline_waveform_samples` (`sourceKind`,`sourceId`,`sampleIndex`,`amplitude`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final TimelineWaveformSampleEntity entity) {
        // sourceKind and sourceId are bound without null checks, so the entity has to supply both.
        // sampleIndex goes in as a 64-bit integer and amplitude as a REAL.
        statement.bindString(1, entity.getSourceKind());
        statement.bindString(2, entity.getSourceId());
        statement.bindLong(3, entity.getSampleIndex());
        statement.bindDouble(4, entity.getAmplitude());
      }
    };
    this.__preparedStmtOfDeleteFastAttachmentTimelineWaveformRaw = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Both placeholders are equality filters joined by AND, so a row is removed only when both
        // sourceKind and sourceId match. If either value differs, that row is kept, and a source
        // with no samples deletes nothing.
        final String _query = "DELETE FROM timeline_waveform_samples WHERE sourceKind = ? AND sourceId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateStatusRaw = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Bind positions are 1 status, 2 errorMessage (which may be NULL), 3 updatedAtMillis, and
        // 4 fastMessageId in the WHERE. The newlines and indentation inside the string are
        // whitespace to SQLite and do not affect the statement.
        final String _query = "\n"
                + "        UPDATE fast_attachments\n"
                + "        SET materializationStatus = ?,\n"
                + "            errorMessage = ?,\n"
                + "            updatedAtMillis = ?\n"
                + "        WHERE fastMessageId = ?\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfMarkMaterializedRaw = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Five placeholders, in order: localPath, previewPath, status, updatedAtMillis, then
        // fastMessageId. errorMessage is written as the literal NULL rather than a parameter, so
        // every call through this statement clears any earlier error text.
        final String _query = "\n"
                + "        UPDATE fast_attachments\n"
                + "        SET localPath = ?,\n"
                + "            previewPath = ?,\n"
                + "            materializationStatus = ?,\n"
                + "            errorMessage = NULL,\n"
                + "            updatedAtMillis = ?\n"
                + "        WHERE fastMessageId = ?\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // There is no WHERE clause, so every fast_attachments row is removed. Waveform samples,
        // presentations, assets and bindings in the other tables are untouched by this statement.
        final String _query = "DELETE FROM fast_attachments";
        return _query;
      }
    };
    // The first argument supplies the INSERT and the second the UPDATE. The upsertion adapter runs
    // them in that order, falling back to the update only on a unique-constraint failure.
    this.__upsertionAdapterOfTimelineAttachmentTransportEntity = new EntityUpsertionAdapter<TimelineAttachmentTransportEntity>(new EntityInsertionAdapter<TimelineAttachmentTransportEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // A plain INSERT with no conflict clause, so a duplicate key raises the constraint error
        // that makes the upsertion adapter switch to the UPDATE. An OR REPLACE here would turn
        // every upsert into delete-and-insert and the update path would never run.
        return "INSERT INTO `timeline_attachment_transports` (`sourceKind`,`sourceId`,`sourceRevision`,`downloadUrl`,`keyBase64`,`relayUser`,`relayPassword`,`projectedAtMillis`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final TimelineAttachmentTransportEntity entity) {
        // The compiled statement is reused across calls, so every slot is bound every time. The
        // bindNull branches for slots 4 to 7 stop a previous entity's value from carrying over
        // into a field that is null on this one.
        statement.bindString(1, entity.getSourceKind());
        statement.bindString(2, entity.getSourceId());
        statement.bindString(3, entity.getSourceRevision());
        if (entity.getDownloadUrl() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getDownloadUrl());
        }
        if (entity.getKeyBase64() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getKeyBase64());
        }
        if (entity.getRelayUser() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getRelayUser());
        }
        if (entity.getRelayPassword() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getRelayPassword());
        }
        // projectedAtMillis is bound as a plain long without a null check, so it is always present
        // in the row.
        statement.bindLong(8, entity.getProjectedAtMillis());
      }
    }, new EntityDeletionOrUpdateAdapter<TimelineAttachmentTransportEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Ten slots: eight SET values, then sourceKind and sourceId for the WHERE. The key columns
        // also appear in SET, but they receive the same values as the WHERE, so the row's key
        // stays the same.
        return "UPDATE `timeline_attachment_transports` SET `sourceKind` = ?,`sourceId` = ?,`sourceRevision` = ?,`downloadUrl` = ?,`keyBase64` = ?,`relayUser` = ?,`relayPassword` = ?,`projectedAtMillis` = ? WHERE `sourceKind` = ? AND `sourceId` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final TimelineAttachmentTransportEntity entity) {
        // The same bindings as the insert, in the same order, so a transport written by either
        // branch of the upsert stores identical column values.
        statement.bindString(1, entity.getSourceKind());
        statement.bindString(2, entity.getSourceId());
        statement.bindString(3, entity.getSourceRevision());
        if (entity.getDownloadUrl() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getDownloadUrl());
        }
        if (entity.getKeyBase64() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getKeyBase64());
        }
        if (entity.getRelayUser() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getRelayUser());
        }
        if (entity.getRelayPassword() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getRelayPassword());
        }
        statement.bindLong(8, entity.getProjectedAtMillis());
        // Slots 9 and 10 repeat the entity's own key. For example, an entity with sourceKind "a"
        // and sourceId "7" updates only a row whose key is ("a", "7").
        statement.bindString(9, entity.getSourceKind());
        statement.bindString(10, entity.getSourceId());
      }
    });
    // This is the asset side of the full-content pair; bindings refer to these rows through their
    // assetId column.
    this.__upsertionAdapterOfTimelineFullContentAssetEntity = new EntityUpsertionAdapter<TimelineFullContentAssetEntity>(new EntityInsertionAdapter<TimelineFullContentAssetEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Seven columns, none of them nullable at bind time. contentBytes is stored inline as a
        // BLOB, so each insert or update writes the whole byte array into the row.
        return "INSERT INTO `timeline_full_content_assets` (`assetId`,`contentSha256Hex`,`mimeType`,`byteCount`,`contentBytes`,`createdAtMillis`,`updatedAtMillis`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final TimelineFullContentAssetEntity entity) {
        // byteCount is bound as its own stored number; nothing here derives it from the length of
        // contentBytes or checks that the two agree.
        statement.bindString(1, entity.getAssetId());
        statement.bindString(2, entity.getContentSha256Hex());
        statement.bindString(3, entity.getMimeType());
        statement.bindLong(4, entity.getByteCount());
        statement.bindBlob(5, entity.getContentBytes());
        statement.bindLong(6, entity.getCreatedAtMillis());
        statement.bindLong(7, entity.getUpdatedAtMillis());
      }
    }, new EntityDeletionOrUpdateAdapter<TimelineFullContentAssetEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Eight slots: seven SET values, then assetId for the WHERE. An update rewrites the whole
        // row, including the BLOB, even when only a timestamp changed.
        return "UPDATE `timeline_full_content_assets` SET `assetId` = ?,`contentSha256Hex` = ?,`mimeType` = ?,`byteCount` = ?,`contentBytes` = ?,`createdAtMillis` = ?,`updatedAtMillis` = ? WHERE `assetId` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final TimelineFullContentAssetEntity entity) {
        statement.bindString(1, entity.getAssetId());
        statement.bindString(2, entity.getContentSha256Hex());
        statement.bindString(3, entity.getMimeType());
        statement.bindLong(4, entity.getByteCount());
        statement.bindBlob(5, entity.getContentBytes());
        statement.bindLong(6, entity.getCreatedAtMillis());
        statement.bindLong(7, entity.getUpdatedAtMillis());
        // Slot 8 matches on the entity's own assetId, so the update targets only the row with that
        // id and keeps the id unchanged.
        statement.bindString(8, entity.getAssetId());
      }
    });
    this.__upsertionAdapterOfTimelineFullContentBindingEntity = new EntityUpsertionAdapter<TimelineFullContentBindingEntity>(new EntityInsertionAdapter<TimelineFullContentBindingEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Nine columns. assetId, contentSha256Hex and debtCode are the only nullable ones, so a
        // binding row can exist with no asset or hash attached.
        return "INSERT INTO `timeline_full_content_bindings` (`sourceKind`,`sourceId`,`role`,`assetId`,`sourceRevision`,`contentSha256Hex`,`state`,`debtCode`,`boundAtMillis`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final TimelineFullContentBindingEntity entity) {
        statement.bindString(1, entity.getSourceKind());
        statement.bindString(2, entity.getSourceId());
        statement.bindString(3, entity.getRole());
        // A null assetId is stored as SQL NULL. The explicit bindNull keeps an earlier call's
        // asset id from staying bound on the reused statement.
        if (entity.getAssetId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getAssetId());
        }
        statement.bindString(5, entity.getSourceRevision());
        if (entity.getContentSha256Hex() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getContentSha256Hex());
        }
        statement.bindString(7, entity.getState());
        if (entity.getDebtCode() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getDebtCode());
        }
        // boundAtMillis is required and written on both the insert and the update path.
        statement.bindLong(9, entity.getBoundAtMillis());
      }
    }, new EntityDeletionOrUpdateAdapter<TimelineFullContentBindingEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Twelve slots: nine SET values, then sourceKind, sourceId and role for the WHERE. A
        // binding is matched by all three of those columns, not by source alone.
        return "UPDATE `timeline_full_content_bindings` SET `sourceKind` = ?,`sourceId` = ?,`role` = ?,`assetId` = ?,`sourceRevision` = ?,`contentSha256Hex` = ?,`state` = ?,`debtCode` = ?,`boundAtMillis` = ? WHERE `sourceKind` = ? AND `sourceId` = ? AND `role` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final TimelineFullContentBindingEntity entity) {
        statement.bindString(1, entity.getSourceKind());
        statement.bindString(2, entity.getSourceId());
        statement.bindString(3, entity.getRole());
        if (entity.getAssetId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getAssetId());
        }
        statement.bindString(5, entity.getSourceRevision());
        if (entity.getContentSha256Hex() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getContentSha256Hex());
        }
        statement.bindString(7, entity.getState());
        if (entity.getDebtCode() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getDebtCode());
        }
        statement.bindLong(9, entity.getBoundAtMillis());
        // Slots 10 to 12 repeat the key from the same entity. Two bindings for one source that
        // differ only in role are therefore matched and updated independently.
        statement.bindString(10, entity.getSourceKind());
        statement.bindString(11, entity.getSourceId());
        statement.bindString(12, entity.getRole());
      }
    });
    // This adapter backs upsertRaw. The upsert override does not use it directly and instead runs
    // the interface's default body.
    this.__upsertionAdapterOfFastAttachmentEntity = new EntityUpsertionAdapter<FastAttachmentEntity>(new EntityInsertionAdapter<FastAttachmentEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Twenty columns, in the order that bind below follows. fastMessageId is the column that
        // the update adapter, the status statements and getByFastMessageId all match on.
        return "INSERT INTO `fast_attachments` (`fastMessageId`,`conversationId`,`direction`,`payloadKind`,`fileId`,`fileName`,`mimeType`,`caption`,`sizeBytes`,`sha256Hex`,`fileExtension`,`durationSeconds`,`waveformBarsJson`,`qualityTier`,`localPath`,`previewPath`,`materializationStatus`,`errorMessage`,`createdAtMillis`,`updatedAtMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final FastAttachmentEntity entity) {
        // fastMessageId, conversationId, direction and payloadKind are bound without null checks.
        // So are materializationStatus at 17 and the two timestamps at 19 and 20. The remaining
        // columns are optional and get bindNull when absent.
        statement.bindString(1, entity.getFastMessageId());
        statement.bindString(2, entity.getConversationId());
        statement.bindString(3, entity.getDirection());
        statement.bindString(4, entity.getPayloadKind());
        if (entity.getFileId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getFileId());
        }
        if (entity.getFileName() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getFileName());
        }
        if (entity.getMimeType() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getMimeType());
        }
        if (entity.getCaption() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getCaption());
        }
        // sizeBytes is a boxed Long. Null is stored as SQL NULL, while a real 0 is stored as 0, so
        // the two stay distinct on readback.
        if (entity.getSizeBytes() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getSizeBytes());
        }
        if (entity.getSha256Hex() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getSha256Hex());
        }
        if (entity.getFileExtension() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getFileExtension());
        }
        // durationSeconds is bound as a REAL. A null value becomes SQL NULL and is read back as
        // null, separate from 0.0.
        if (entity.getDurationSeconds() == null) {
          statement.bindNull(12);
        } else {
          statement.bindDouble(12, entity.getDurationSeconds());
        }
        // waveformBarsJson is stored as a single text value and is never parsed in this class.
        // Per-sample amplitudes are stored separately in timeline_waveform_samples through the
        // waveform adapter.
        if (entity.getWaveformBarsJson() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getWaveformBarsJson());
        }
        if (entity.getQualityTier() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getQualityTier());
        }
        if (entity.getLocalPath() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getLocalPath());
        }
        if (entity.getPreviewPath() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getPreviewPath());
        }
        // materializationStatus is required here, unlike the nullable status column in
        // timeline_payload_presentations.
        statement.bindString(17, entity.getMaterializationStatus());
        if (entity.getErrorMessage() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getErrorMessage());
        }
        // createdAtMillis drives the ORDER BY in observeForConversation, observeRecent and
        // listForConversation.
        statement.bindLong(19, entity.getCreatedAtMillis());
        statement.bindLong(20, entity.getUpdatedAtMillis());
      }
    }, new EntityDeletionOrUpdateAdapter<FastAttachmentEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Twenty-one slots: the twenty SET values in insert order, then fastMessageId for the
        // WHERE.
        return "UPDATE `fast_attachments` SET `fastMessageId` = ?,`conversationId` = ?,`direction` = ?,`payloadKind` = ?,`fileId` = ?,`fileName` = ?,`mimeType` = ?,`caption` = ?,`sizeBytes` = ?,`sha256Hex` = ?,`fileExtension` = ?,`durationSeconds` = ?,`waveformBarsJson` = ?,`qualityTier` = ?,`localPath` = ?,`previewPath` = ?,`materializationStatus` = ?,`errorMessage` = ?,`createdAtMillis` = ?,`updatedAtMillis` = ? WHERE `fastMessageId` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final FastAttachmentEntity entity) {
        // This mirrors the insert bind position for position, so an upsert that falls back to this
        // update stores exactly what an insert would have.
        statement.bindString(1, entity.getFastMessageId());
        statement.bindString(2, entity.getConversationId());
        statement.bindString(3, entity.getDirection());
        statement.bindString(4, entity.getPayloadKind());
        if (entity.getFileId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getFileId());
        }
        if (entity.getFileName() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getFileName());
        }
        if (entity.getMimeType() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getMimeType());
        }
        if (entity.getCaption() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getCaption());
        }
        if (entity.getSizeBytes() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getSizeBytes());
        }
        if (entity.getSha256Hex() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getSha256Hex());
        }
        if (entity.getFileExtension() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getFileExtension());
        }
        if (entity.getDurationSeconds() == null) {
          statement.bindNull(12);
        } else {
          statement.bindDouble(12, entity.getDurationSeconds());
        }
        if (entity.getWaveformBarsJson() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getWaveformBarsJson());
        }
        if (entity.getQualityTier() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getQualityTier());
        }
        if (entity.getLocalPath() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getLocalPath());
        }
        if (entity.getPreviewPath() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getPreviewPath());
        }
        statement.bindString(17, entity.getMaterializationStatus());
        if (entity.getErrorMessage() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getErrorMessage());
        }
        statement.bindLong(19, entity.getCreatedAtMillis());
        statement.bindLong(20, entity.getUpdatedAtMillis());
        // Slot 21 matches on the entity's own fastMessageId. Slot 1 writes the same value back, so
        // this path never changes the key.
        statement.bindString(21, entity.getFastMessageId());
      }
    });
    // This adapter backs upsertFastAttachmentTimelinePresentationRaw; its row is the widest in the
    // class, at 68 columns.
    this.__upsertionAdapterOfTimelinePayloadPresentationEntity = new EntityUpsertionAdapter<TimelinePayloadPresentationEntity>(new EntityInsertionAdapter<TimelinePayloadPresentationEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Sixty-eight columns with one placeholder each. The bind below has to keep exactly this
        // order, because a shift by one slot would store every later value in the wrong column
        // without any error.
        return "INSERT INTO `timeline_payload_presentations` (`sourceKind`,`sourceId`,`sourceRowOrdinal`,`scopeKind`,`scopeId`,`senderAddress`,`direction`,`transportPayloadType`,`semanticType`,`presentationKind`,`displayText`,`visible`,`unreadEligible`,`txId`,`sourceStatus`,`createdAtMillis`,`expiresAtMillis`,`fileId`,`fileName`,`mimeType`,`caption`,`sizeBytes`,`sha256Hex`,`fileExtension`,`durationSeconds`,`qualityTier`,`mediaAssetId`,`localPath`,`previewPath`,`materializationStatus`,`materializationError`,`targetTxId`,`targetAttachmentId`,`targetAttachmentIndex`,`targetAttachmentType`,`quotedText`,`quotedAttachmentKind`,`quotedAttachmentName`,`quotedSenderAddress`,`quotedCreatedAtMillis`,`quotedDurationSeconds`,`quotedThumbnailAssetId`,`reactionEmoji`,`reactionOperation`,`editedText`,`canonicalLinkUrl`,`canonicalLinkDomain`,`specialKind`,`handshakeIsResponse`,`handshakeAlias`,`paymentAmountText`,`paymentAmountSompi`,`paymentNote`,`paymentRecipientAddress`,`paymentExpiresAtMillis`,`paymentTransactionId`,`paymentInvalid`,`systemEventKind`,`systemEventId`,`systemGroupName`,`systemActorAddress`,`systemTargetAddress`,`systemMessage`,`projectionVersion`,`sourceRevision`,`inlineContentExpected`,`materializationRevision`,`projectedAtMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final TimelinePayloadPresentationEntity entity) {
        // Slots 1 to 8 and slot 10 are required strings or longs bound without null checks.
        // semanticType at 9 is the first optional column.
        statement.bindString(1, entity.getSourceKind());
        statement.bindString(2, entity.getSourceId());
        statement.bindLong(3, entity.getSourceRowOrdinal());
        statement.bindString(4, entity.getScopeKind());
        statement.bindString(5, entity.getScopeId());
        statement.bindString(6, entity.getSenderAddress());
        statement.bindString(7, entity.getDirection());
        statement.bindString(8, entity.getTransportPayloadType());
        // A missing semanticType is stored as NULL, and the explicit bind keeps a previous row's
        // value from staying on the reused statement.
        if (entity.getSemanticType() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getSemanticType());
        }
        statement.bindString(10, entity.getPresentationKind());
        if (entity.getDisplayText() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getDisplayText());
        }
        // Booleans are stored as integers, true as 1 and false as 0.
        // fastAttachmentTimelinePresentationForWrite reads them back with != 0, so any non-zero
        // value returns as true.
        final int _tmp = entity.getVisible() ? 1 : 0;
        statement.bindLong(12, _tmp);
        final int _tmp_1 = entity.getUnreadEligible() ? 1 : 0;
        statement.bindLong(13, _tmp_1);
        if (entity.getTxId() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getTxId());
        }
        if (entity.getSourceStatus() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getSourceStatus());
        }
        // createdAtMillis is required, while expiresAtMillis at 17 is a nullable Long. A row with
        // no expiry therefore stores NULL rather than 0.
        statement.bindLong(16, entity.getCreatedAtMillis());
        if (entity.getExpiresAtMillis() == null) {
          statement.bindNull(17);
        } else {
          statement.bindLong(17, entity.getExpiresAtMillis());
        }
        if (entity.getFileId() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getFileId());
        }
        if (entity.getFileName() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.getFileName());
        }
        if (entity.getMimeType() == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, entity.getMimeType());
        }
        if (entity.getCaption() == null) {
          statement.bindNull(21);
        } else {
          statement.bindString(21, entity.getCaption());
        }
        if (entity.getSizeBytes() == null) {
          statement.bindNull(22);
        } else {
          statement.bindLong(22, entity.getSizeBytes());
        }
        if (entity.getSha256Hex() == null) {
          statement.bindNull(23);
        } else {
          statement.bindString(23, entity.getSha256Hex());
        }
        if (entity.getFileExtension() == null) {
          statement.bindNull(24);
        } else {
          statement.bindString(24, entity.getFileExtension());
        }
        if (entity.getDurationSeconds() == null) {
          statement.bindNull(25);
        } else {
          statement.bindDouble(25, entity.getDurationSeconds());
        }
        if (entity.getQualityTier() == null) {
          statement.bindNull(26);
        } else {
          statement.bindString(26, entity.getQualityTier());
        }
        if (entity.getMediaAssetId() == null) {
          statement.bindNull(27);
        } else {
          statement.bindString(27, entity.getMediaAssetId());
        }
        if (entity.getLocalPath() == null) {
          statement.bindNull(28);
        } else {
          statement.bindString(28, entity.getLocalPath());
        }
        if (entity.getPreviewPath() == null) {
          statement.bindNull(29);
        } else {
          statement.bindString(29, entity.getPreviewPath());
        }
        // Unlike fast_attachments, materializationStatus is nullable in this table, so a
        // presentation row can carry no status at all.
        if (entity.getMaterializationStatus() == null) {
          statement.bindNull(30);
        } else {
          statement.bindString(30, entity.getMaterializationStatus());
        }
        if (entity.getMaterializationError() == null) {
          statement.bindNull(31);
        } else {
          statement.bindString(31, entity.getMaterializationError());
        }
        if (entity.getTargetTxId() == null) {
          statement.bindNull(32);
        } else {
          statement.bindString(32, entity.getTargetTxId());
        }
        if (entity.getTargetAttachmentId() == null) {
          statement.bindNull(33);
        } else {
          statement.bindString(33, entity.getTargetAttachmentId());
        }
        // targetAttachmentIndex is a nullable Integer bound as a 64-bit integer. Null stays NULL,
        // so index 0 and no index stay distinct.
        if (entity.getTargetAttachmentIndex() == null) {
          statement.bindNull(34);
        } else {
          statement.bindLong(34, entity.getTargetAttachmentIndex());
        }
        if (entity.getTargetAttachmentType() == null) {
          statement.bindNull(35);
        } else {
          statement.bindString(35, entity.getTargetAttachmentType());
        }
        if (entity.getQuotedText() == null) {
          statement.bindNull(36);
        } else {
          statement.bindString(36, entity.getQuotedText());
        }
        if (entity.getQuotedAttachmentKind() == null) {
          statement.bindNull(37);
        } else {
          statement.bindString(37, entity.getQuotedAttachmentKind());
        }
        if (entity.getQuotedAttachmentName() == null) {
          statement.bindNull(38);
        } else {
          statement.bindString(38, entity.getQuotedAttachmentName());
        }
        if (entity.getQuotedSenderAddress() == null) {
          statement.bindNull(39);
        } else {
          statement.bindString(39, entity.getQuotedSenderAddress());
        }
        if (entity.getQuotedCreatedAtMillis() == null) {
          statement.bindNull(40);
        } else {
          statement.bindLong(40, entity.getQuotedCreatedAtMillis());
        }
        if (entity.getQuotedDurationSeconds() == null) {
          statement.bindNull(41);
        } else {
          statement.bindDouble(41, entity.getQuotedDurationSeconds());
        }
        if (entity.getQuotedThumbnailAssetId() == null) {
          statement.bindNull(42);
        } else {
          statement.bindString(42, entity.getQuotedThumbnailAssetId());
        }
        if (entity.getReactionEmoji() == null) {
          statement.bindNull(43);
        } else {
          statement.bindString(43, entity.getReactionEmoji());
        }
        if (entity.getReactionOperation() == null) {
          statement.bindNull(44);
        } else {
          statement.bindString(44, entity.getReactionOperation());
        }
        if (entity.getEditedText() == null) {
          statement.bindNull(45);
        } else {
          statement.bindString(45, entity.getEditedText());
        }
        if (entity.getCanonicalLinkUrl() == null) {
          statement.bindNull(46);
        } else {
          statement.bindString(46, entity.getCanonicalLinkUrl());
        }
        if (entity.getCanonicalLinkDomain() == null) {
          statement.bindNull(47);
        } else {
          statement.bindString(47, entity.getCanonicalLinkDomain());
        }
        if (entity.getSpecialKind() == null) {
          statement.bindNull(48);
        } else {
          statement.bindString(48, entity.getSpecialKind());
        }
        // handshakeIsResponse is a nullable Boolean, so it has three stored states: NULL, 1 or 0.
        // Mapping it into a nullable Integer first keeps null from turning into false; for
        // example, null is bound as NULL, true as 1 and false as 0.
        final Integer _tmp_2;
        if (entity.getHandshakeIsResponse() == null) {
          _tmp_2 = null;
        } else {
          _tmp_2 = entity.getHandshakeIsResponse() ? 1 : 0;
        }
        if (_tmp_2 == null) {
          statement.bindNull(49);
        } else {
          statement.bindLong(49, _tmp_2);
        }
        if (entity.getHandshakeAlias() == null) {
          statement.bindNull(50);
        } else {
          statement.bindString(50, entity.getHandshakeAlias());
        }
        if (entity.getPaymentAmountText() == null) {
          statement.bindNull(51);
        } else {
          statement.bindString(51, entity.getPaymentAmountText());
        }
        // paymentAmountSompi is bound as a 64-bit integer, so the amount is stored exactly. The
        // text form is a separate column at slot 51, and the two are not reconciled here.
        if (entity.getPaymentAmountSompi() == null) {
          statement.bindNull(52);
        } else {
          statement.bindLong(52, entity.getPaymentAmountSompi());
        }
        if (entity.getPaymentNote() == null) {
          statement.bindNull(53);
        } else {
          statement.bindString(53, entity.getPaymentNote());
        }
        if (entity.getPaymentRecipientAddress() == null) {
          statement.bindNull(54);
        } else {
          statement.bindString(54, entity.getPaymentRecipientAddress());
        }
        if (entity.getPaymentExpiresAtMillis() == null) {
          statement.bindNull(55);
        } else {
          statement.bindLong(55, entity.getPaymentExpiresAtMillis());
        }
        if (entity.getPaymentTransactionId() == null) {
          statement.bindNull(56);
        } else {
          statement.bindString(56, entity.getPaymentTransactionId());
        }
        // paymentInvalid is a non-null boolean, so it always stores 0 or 1. It has no NULL state,
        // unlike handshakeIsResponse.
        final int _tmp_3 = entity.getPaymentInvalid() ? 1 : 0;
        statement.bindLong(57, _tmp_3);
        if (entity.getSystemEventKind() == null) {
          statement.bindNull(58);
        } else {
          statement.bindString(58, entity.getSystemEventKind());
        }
        if (entity.getSystemEventId() == null) {
          statement.bindNull(59);
        } else {
          statement.bindString(59, entity.getSystemEventId());
        }
        if (entity.getSystemGroupName() == null) {
          statement.bindNull(60);
        } else {
          statement.bindString(60, entity.getSystemGroupName());
        }
        if (entity.getSystemActorAddress() == null) {
          statement.bindNull(61);
        } else {
          statement.bindString(61, entity.getSystemActorAddress());
        }
        if (entity.getSystemTargetAddress() == null) {
          statement.bindNull(62);
        } else {
          statement.bindString(62, entity.getSystemTargetAddress());
        }
        if (entity.getSystemMessage() == null) {
          statement.bindNull(63);
        } else {
          statement.bindString(63, entity.getSystemMessage());
        }
        // The last five columns are required. projectionVersion, materializationRevision and
        // projectedAtMillis are integers, sourceRevision is text, and inlineContentExpected is a
        // 0/1 boolean.
        statement.bindLong(64, entity.getProjectionVersion());
        statement.bindString(65, entity.getSourceRevision());
        final int _tmp_4 = entity.getInlineContentExpected() ? 1 : 0;
        statement.bindLong(66, _tmp_4);
        statement.bindLong(67, entity.getMaterializationRevision());
        statement.bindLong(68, entity.getProjectedAtMillis());
      }
    }, new EntityDeletionOrUpdateAdapter<TimelinePayloadPresentationEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Seventy slots: the 68 SET values in insert order, then sourceKind and sourceId for the
        // WHERE.
        return "UPDATE `timeline_payload_presentations` SET `sourceKind` = ?,`sourceId` = ?,`sourceRowOrdinal` = ?,`scopeKind` = ?,`scopeId` = ?,`senderAddress` = ?,`direction` = ?,`transportPayloadType` = ?,`semanticType` = ?,`presentationKind` = ?,`displayText` = ?,`visible` = ?,`unreadEligible` = ?,`txId` = ?,`sourceStatus` = ?,`createdAtMillis` = ?,`expiresAtMillis` = ?,`fileId` = ?,`fileName` = ?,`mimeType` = ?,`caption` = ?,`sizeBytes` = ?,`sha256Hex` = ?,`fileExtension` = ?,`durationSeconds` = ?,`qualityTier` = ?,`mediaAssetId` = ?,`localPath` = ?,`previewPath` = ?,`materializationStatus` = ?,`materializationError` = ?,`targetTxId` = ?,`targetAttachmentId` = ?,`targetAttachmentIndex` = ?,`targetAttachmentType` = ?,`quotedText` = ?,`quotedAttachmentKind` = ?,`quotedAttachmentName` = ?,`quotedSenderAddress` = ?,`quotedCreatedAtMillis` = ?,`quotedDurationSeconds` = ?,`quotedThumbnailAssetId` = ?,`reactionEmoji` = ?,`reactionOperation` = ?,`editedText` = ?,`canonicalLinkUrl` = ?,`canonicalLinkDomain` = ?,`specialKind` = ?,`handshakeIsResponse` = ?,`handshakeAlias` = ?,`paymentAmountText` = ?,`paymentAmountSompi` = ?,`paymentNote` = ?,`paymentRecipientAddress` = ?,`paymentExpiresAtMillis` = ?,`paymentTransactionId` = ?,`paymentInvalid` = ?,`systemEventKind` = ?,`systemEventId` = ?,`systemGroupName` = ?,`systemActorAddress` = ?,`systemTargetAddress` = ?,`systemMessage` = ?,`projectionVersion` = ?,`sourceRevision` = ?,`inlineContentExpected` = ?,`materializationRevision` = ?,`projectedAtMillis` = ? WHERE `sourceKind` = ? AND `sourceId` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final TimelinePayloadPresentationEntity entity) {
        // This mirrors the insert bind slot for slot, so whichever branch the upsert takes, the
        // stored row is identical.
        statement.bindString(1, entity.getSourceKind());
        statement.bindString(2, entity.getSourceId());
        statement.bindLong(3, entity.getSourceRowOrdinal());
        statement.bindString(4, entity.getScopeKind());
        statement.bindString(5, entity.getScopeId());
        statement.bindString(6, entity.getSenderAddress());
        statement.bindString(7, entity.getDirection());
        statement.bindString(8, entity.getTransportPayloadType());
        if (entity.getSemanticType() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getSemanticType());
        }
        statement.bindString(10, entity.getPresentationKind());
        if (entity.getDisplayText() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getDisplayText());
        }
        // The same 1/0 encoding as the insert, so a row written by the update path reads back the
        // same as one written by the insert path.
        final int _tmp = entity.getVisible() ? 1 : 0;
        statement.bindLong(12, _tmp);
        final int _tmp_1 = entity.getUnreadEligible() ? 1 : 0;
        statement.bindLong(13, _tmp_1);
        if (entity.getTxId() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getTxId());
        }
        if (entity.getSourceStatus() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getSourceStatus());
        }
        statement.bindLong(16, entity.getCreatedAtMillis());
        if (entity.getExpiresAtMillis() == null) {
          statement.bindNull(17);
        } else {
          statement.bindLong(17, entity.getExpiresAtMillis());
        }
        if (entity.getFileId() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getFileId());
        }
        if (entity.getFileName() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.getFileName());
        }
        if (entity.getMimeType() == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, entity.getMimeType());
        }
        if (entity.getCaption() == null) {
          statement.bindNull(21);
        } else {
          statement.bindString(21, entity.getCaption());
        }
        if (entity.getSizeBytes() == null) {
          statement.bindNull(22);
        } else {
          statement.bindLong(22, entity.getSizeBytes());
        }
        if (entity.getSha256Hex() == null) {
          statement.bindNull(23);
        } else {
          statement.bindString(23, entity.getSha256Hex());
        }
        if (entity.getFileExtension() == null) {
          statement.bindNull(24);
        } else {
          statement.bindString(24, entity.getFileExtension());
        }
        if (entity.getDurationSeconds() == null) {
          statement.bindNull(25);
        } else {
          statement.bindDouble(25, entity.getDurationSeconds());
        }
        if (entity.getQualityTier() == null) {
          statement.bindNull(26);
        } else {
          statement.bindString(26, entity.getQualityTier());
        }
        if (entity.getMediaAssetId() == null) {
          statement.bindNull(27);
        } else {
          statement.bindString(27, entity.getMediaAssetId());
        }
        if (entity.getLocalPath() == null) {
          statement.bindNull(28);
        } else {
          statement.bindString(28, entity.getLocalPath());
        }
        if (entity.getPreviewPath() == null) {
          statement.bindNull(29);
        } else {
          statement.bindString(29, entity.getPreviewPath());
        }
        if (entity.getMaterializationStatus() == null) {
          statement.bindNull(30);
        } else {
          statement.bindString(30, entity.getMaterializationStatus());
        }
        if (entity.getMaterializationError() == null) {
          statement.bindNull(31);
        } else {
          statement.bindString(31, entity.getMaterializationError());
        }
        if (entity.getTargetTxId() == null) {
          statement.bindNull(32);
        } else {
          statement.bindString(32, entity.getTargetTxId());
        }
        if (entity.getTargetAttachmentId() == null) {
          statement.bindNull(33);
        } else {
          statement.bindString(33, entity.getTargetAttachmentId());
        }
        if (entity.getTargetAttachmentIndex() == null) {
          statement.bindNull(34);
        } else {
          statement.bindLong(34, entity.getTargetAttachmentIndex());
        }
        if (entity.getTargetAttachmentType() == null) {
          statement.bindNull(35);
        } else {
          statement.bindString(35, entity.getTargetAttachmentType());
        }
        if (entity.getQuotedText() == null) {
          statement.bindNull(36);
        } else {
          statement.bindString(36, entity.getQuotedText());
        }
        if (entity.getQuotedAttachmentKind() == null) {
          statement.bindNull(37);
        } else {
          statement.bindString(37, entity.getQuotedAttachmentKind());
        }
        if (entity.getQuotedAttachmentName() == null) {
          statement.bindNull(38);
        } else {
          statement.bindString(38, entity.getQuotedAttachmentName());
        }
        if (entity.getQuotedSenderAddress() == null) {
          statement.bindNull(39);
        } else {
          statement.bindString(39, entity.getQuotedSenderAddress());
        }
        if (entity.getQuotedCreatedAtMillis() == null) {
          statement.bindNull(40);
        } else {
          statement.bindLong(40, entity.getQuotedCreatedAtMillis());
        }
        if (entity.getQuotedDurationSeconds() == null) {
          statement.bindNull(41);
        } else {
          statement.bindDouble(41, entity.getQuotedDurationSeconds());
        }
        if (entity.getQuotedThumbnailAssetId() == null) {
          statement.bindNull(42);
        } else {
          statement.bindString(42, entity.getQuotedThumbnailAssetId());
        }
        if (entity.getReactionEmoji() == null) {
          statement.bindNull(43);
        } else {
          statement.bindString(43, entity.getReactionEmoji());
        }
        if (entity.getReactionOperation() == null) {
          statement.bindNull(44);
        } else {
          statement.bindString(44, entity.getReactionOperation());
        }
        if (entity.getEditedText() == null) {
          statement.bindNull(45);
        } else {
          statement.bindString(45, entity.getEditedText());
        }
        if (entity.getCanonicalLinkUrl() == null) {
          statement.bindNull(46);
        } else {
          statement.bindString(46, entity.getCanonicalLinkUrl());
        }
        if (entity.getCanonicalLinkDomain() == null) {
          statement.bindNull(47);
        } else {
          statement.bindString(47, entity.getCanonicalLinkDomain());
        }
        if (entity.getSpecialKind() == null) {
          statement.bindNull(48);
        } else {
          statement.bindString(48, entity.getSpecialKind());
        }
        // The same three-state handling as the insert: null is bound as NULL, true as 1, false as
        // 0.
        final Integer _tmp_2;
        if (entity.getHandshakeIsResponse() == null) {
          _tmp_2 = null;
        } else {
          _tmp_2 = entity.getHandshakeIsResponse() ? 1 : 0;
        }
        if (_tmp_2 == null) {
          statement.bindNull(49);
        } else {
          statement.bindLong(49, _tmp_2);
        }
        if (entity.getHandshakeAlias() == null) {
          statement.bindNull(50);
        } else {
          statement.bindString(50, entity.getHandshakeAlias());
        }
        if (entity.getPaymentAmountText() == null) {
          statement.bindNull(51);
        } else {
          statement.bindString(51, entity.getPaymentAmountText());
        }
        if (entity.getPaymentAmountSompi() == null) {
          statement.bindNull(52);
        } else {
          statement.bindLong(52, entity.getPaymentAmountSompi());
        }
        if (entity.getPaymentNote() == null) {
          statement.bindNull(53);
        } else {
          statement.bindString(53, entity.getPaymentNote());
        }
        if (entity.getPaymentRecipientAddress() == null) {
          statement.bindNull(54);
        } else {
          statement.bindString(54, entity.getPaymentRecipientAddress());
        }
        if (entity.getPaymentExpiresAtMillis() == null) {
          statement.bindNull(55);
        } else {
          statement.bindLong(55, entity.getPaymentExpiresAtMillis());
        }
        if (entity.getPaymentTransactionId() == null) {
          statement.bindNull(56);
        } else {
          statement.bindString(56, entity.getPaymentTransactionId());
        }
        // Always bound as 0 or 1; there is no null branch because the field is a primitive
        // boolean.
        final int _tmp_3 = entity.getPaymentInvalid() ? 1 : 0;
        statement.bindLong(57, _tmp_3);
        if (entity.getSystemEventKind() == null) {
          statement.bindNull(58);
        } else {
          statement.bindString(58, entity.getSystemEventKind());
        }
        if (entity.getSystemEventId() == null) {
          statement.bindNull(59);
        } else {
          statement.bindString(59, entity.getSystemEventId());
        }
        if (entity.getSystemGroupName() == null) {
          statement.bindNull(60);
        } else {
          statement.bindString(60, entity.getSystemGroupName());
        }
        if (entity.getSystemActorAddress() == null) {
          statement.bindNull(61);
        } else {
          statement.bindString(61, entity.getSystemActorAddress());
        }
        if (entity.getSystemTargetAddress() == null) {
          statement.bindNull(62);
        } else {
          statement.bindString(62, entity.getSystemTargetAddress());
        }
        if (entity.getSystemMessage() == null) {
          statement.bindNull(63);
        } else {
          statement.bindString(63, entity.getSystemMessage());
        }
        // The required trailer columns are bound in the same order as the insert's slots 64 to 68.
        statement.bindLong(64, entity.getProjectionVersion());
        statement.bindString(65, entity.getSourceRevision());
        final int _tmp_4 = entity.getInlineContentExpected() ? 1 : 0;
        statement.bindLong(66, _tmp_4);
        statement.bindLong(67, entity.getMaterializationRevision());
        statement.bindLong(68, entity.getProjectedAtMillis());
        // Slots 69 and 70 identify the row by the entity's own sourceKind and sourceId, so the key
        // itself never changes through this update.
        statement.bindString(69, entity.getSourceKind());
        statement.bindString(70, entity.getSourceId());
      }
    });
    // This adapter backs upsertFastAttachmentTimelineAssetRaw.
    this.__upsertionAdapterOfPresentationAssetEntity = new EntityUpsertionAdapter<PresentationAssetEntity>(new EntityInsertionAdapter<PresentationAssetEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Eleven columns. compactBytes is an optional BLOB and managedLocalPath an optional path,
        // so an asset row can hold bytes inline, name a file, both, or neither.
        return "INSERT INTO `presentation_assets` (`assetId`,`kind`,`contentSha256Hex`,`mimeType`,`width`,`height`,`byteCount`,`compactBytes`,`managedLocalPath`,`createdAtMillis`,`updatedAtMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PresentationAssetEntity entity) {
        // assetId and kind are required. contentSha256Hex and mimeType may be null, and each gets
        // an explicit bindNull.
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
        // width and height are nullable Integers bound as 64-bit integers. An asset with unknown
        // dimensions stores NULL rather than 0.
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
        // byteCount is a required long, bound even when compactBytes is null, so the count does
        // not depend on the bytes being stored inline.
        statement.bindLong(7, entity.getByteCount());
        // A null compactBytes becomes SQL NULL. The reused statement would otherwise keep a
        // previous asset's blob bound in slot 8.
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
      }
    }, new EntityDeletionOrUpdateAdapter<PresentationAssetEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Twelve slots: eleven SET values, then assetId for the WHERE.
        return "UPDATE `presentation_assets` SET `assetId` = ?,`kind` = ?,`contentSha256Hex` = ?,`mimeType` = ?,`width` = ?,`height` = ?,`byteCount` = ?,`compactBytes` = ?,`managedLocalPath` = ?,`createdAtMillis` = ?,`updatedAtMillis` = ? WHERE `assetId` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PresentationAssetEntity entity) {
        // This mirrors the insert bind so that both upsert branches store identical values.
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
        // Slot 12 matches on the entity's own assetId.
        statement.bindString(12, entity.getAssetId());
      }
    });
    // This adapter backs upsertFastAttachmentTimelineAssetBindingRaw.
    this.__upsertionAdapterOfPresentationAssetBindingEntity = new EntityUpsertionAdapter<PresentationAssetBindingEntity>(new EntityInsertionAdapter<PresentationAssetBindingEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Eleven columns. The update adapter's WHERE shows that ownerKind, ownerId and role
        // identify a row. assetId and contentSha256Hex are the nullable ones, so a binding can
        // exist without an asset.
        return "INSERT INTO `presentation_asset_bindings` (`ownerKind`,`ownerId`,`role`,`assetId`,`revisionCounter`,`revisionId`,`revisionKind`,`contentSha256Hex`,`state`,`sourceUpdatedAtMillis`,`boundAtMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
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
        // revisionCounter is a required long, and revisionId and revisionKind are required
        // strings, all bound without null checks.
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
        // Fourteen slots: eleven SET values, then ownerKind, ownerId and role for the WHERE.
        return "UPDATE `presentation_asset_bindings` SET `ownerKind` = ?,`ownerId` = ?,`role` = ?,`assetId` = ?,`revisionCounter` = ?,`revisionId` = ?,`revisionKind` = ?,`contentSha256Hex` = ?,`state` = ?,`sourceUpdatedAtMillis` = ?,`boundAtMillis` = ? WHERE `ownerKind` = ? AND `ownerId` = ? AND `role` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PresentationAssetBindingEntity entity) {
        // This mirrors the insert bind for slots 1 to 11.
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
        // Slots 12 to 14 repeat the entity's own three-part key, so only the row for that owner
        // and role is updated.
        statement.bindString(12, entity.getOwnerKind());
        statement.bindString(13, entity.getOwnerId());
        statement.bindString(14, entity.getRole());
      }
    });
  }

  // Inserts every sample in one transaction. If any insert throws, setTransactionSuccessful is
  // never reached and endTransaction rolls back the whole list. For example, three samples with
  // sampleIndex 0, 1 and 2 run the same compiled INSERT OR REPLACE three times and commit
  // together. An empty list opens and commits a transaction that writes nothing.
  @Override
  public Object insertFastAttachmentTimelineWaveformRaw(
      final List<TimelineWaveformSampleEntity> samples,
      final Continuation<? super Unit> $completion) {
    // Passing true sends the Callable to Room's transaction dispatcher, and the calling coroutine
    // suspends until call() returns or throws.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The transaction is opened inside call(), so it lives on the thread that runs the
        // inserts.
        __db.beginTransaction();
        try {
          __insertionAdapterOfTimelineWaveformSampleEntity.insert(samples);
          // Marking success before returning is what makes endTransaction commit. If an exception
          // skips this line, the finally block still ends the transaction, and the batch is rolled
          // back.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Calls the interface's default upsert body inside withTransaction. Every read and write that
  // body issues against this database commits or rolls back as one unit. This class adds no SQL of
  // its own to this method.
  @Override
  public Object upsert(final FastAttachmentEntity attachment,
      final Continuation<? super Unit> $completion) {
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> FastAttachmentDao.DefaultImpls.upsert(FastAttachmentDao_Impl.this, attachment, __cont), $completion);
  }

  // Calls the interface's default updateStatus body inside withTransaction and returns the Integer
  // that body produces. The SQL for the raw variant is in updateStatusRaw below.
  @Override
  public Object updateStatus(final String fastMessageId, final String status,
      final String errorMessage, final long updatedAtMillis,
      final Continuation<? super Integer> $completion) {
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> FastAttachmentDao.DefaultImpls.updateStatus(FastAttachmentDao_Impl.this, fastMessageId, status, errorMessage, updatedAtMillis, __cont), $completion);
  }

  // All six arguments, including expectedSourceRevision and requireExactCompactMedia, pass through
  // unchanged to the default body. Running that body in withTransaction means its reads and the
  // writes that follow share one transaction.
  @Override
  public Object updateMaterializedStatusForTimelineRevision(final String fastMessageId,
      final String expectedSourceRevision, final String status, final String errorMessage,
      final long updatedAtMillis, final boolean requireExactCompactMedia,
      final Continuation<? super Integer> $completion) {
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> FastAttachmentDao.DefaultImpls.updateMaterializedStatusForTimelineRevision(FastAttachmentDao_Impl.this, fastMessageId, expectedSourceRevision, status, errorMessage, updatedAtMillis, requireExactCompactMedia, __cont), $completion);
  }

  // Calls the default markMaterialized body inside withTransaction and returns its Integer. The
  // single-statement raw form is markMaterializedRaw.
  @Override
  public Object markMaterialized(final String fastMessageId, final String localPath,
      final String previewPath, final String status, final long updatedAtMillis,
      final Continuation<? super Integer> $completion) {
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> FastAttachmentDao.DefaultImpls.markMaterialized(FastAttachmentDao_Impl.this, fastMessageId, localPath, previewPath, status, updatedAtMillis, __cont), $completion);
  }

  // Deletes the waveform samples of one source and returns how many rows were removed, for example
  // 0 when the source had none. Arguments are bound before the transaction opens because the
  // binding belongs to the acquired statement, not to the transaction.
  @Override
  public Object deleteFastAttachmentTimelineWaveformRaw(final String sourceKind,
      final String sourceId, final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        // acquire hands back the cached compiled statement when it is free. If another caller
        // still holds it, acquire builds a new statement instead of waiting.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteFastAttachmentTimelineWaveformRaw.acquire();
        int _argIndex = 1;
        // Both values are bound with bindString without a null check, so callers must pass
        // non-null strings.
        _stmt.bindString(_argIndex, sourceKind);
        _argIndex = 2;
        _stmt.bindString(_argIndex, sourceId);
        try {
          __db.beginTransaction();
          try {
            // executeUpdateDelete returns the number of rows SQLite reports as changed. That count
            // is boxed to Integer as this method's result.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // The outer finally releases the statement even when the delete or the transaction
          // throws. Without the release, later calls would keep compiling fresh statements instead
          // of reusing the cached one.
          __preparedStmtOfDeleteFastAttachmentTimelineWaveformRaw.release(_stmt);
        }
      }
    }, $completion);
  }

  // Runs one UPDATE for a single fastMessageId and returns the changed-row count, which is 0 when
  // no row has that id. status is required, while a null errorMessage stores NULL. The row's paths
  // and other columns are left untouched.
  @Override
  public Object updateStatusRaw(final String fastMessageId, final String status,
      final String errorMessage, final long updatedAtMillis,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateStatusRaw.acquire();
        int _argIndex = 1;
        // Position 1 is the first SET placeholder, status, not the WHERE. The WHERE value
        // fastMessageId goes last, at position 4.
        _stmt.bindString(_argIndex, status);
        _argIndex = 2;
        // A null errorMessage stores SQL NULL. Because the shared statement keeps its bindings
        // between calls, this explicit bindNull also stops an earlier call's message from carrying
        // into this row.
        if (errorMessage == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, errorMessage);
        }
        _argIndex = 3;
        _stmt.bindLong(_argIndex, updatedAtMillis);
        _argIndex = 4;
        // fastMessageId fills the WHERE placeholder. A value that matches no row makes the update
        // a no-op that returns 0.
        _stmt.bindString(_argIndex, fastMessageId);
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
          __preparedStmtOfUpdateStatusRaw.release(_stmt);
        }
      }
    }, $completion);
  }

  // Runs one UPDATE that sets localPath, previewPath, status and updatedAtMillis, and always
  // clears errorMessage. It returns the number of rows changed, which is 0 when fastMessageId
  // matches no row.
  @Override
  public Object markMaterializedRaw(final String fastMessageId, final String localPath,
      final String previewPath, final String status, final long updatedAtMillis,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkMaterializedRaw.acquire();
        int _argIndex = 1;
        // localPath is bound without a null check, so this path requires a non-null file path.
        // previewPath, by contrast, may be null.
        _stmt.bindString(_argIndex, localPath);
        _argIndex = 2;
        // A null previewPath stores NULL rather than leaving the previous call's path bound on the
        // reused statement.
        if (previewPath == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, previewPath);
        }
        _argIndex = 3;
        _stmt.bindString(_argIndex, status);
        _argIndex = 4;
        _stmt.bindLong(_argIndex, updatedAtMillis);
        _argIndex = 5;
        // fastMessageId is slot 5 here, not 4 as in updateStatusRaw, because this statement has
        // one more SET placeholder.
        _stmt.bindString(_argIndex, fastMessageId);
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
          __preparedStmtOfMarkMaterializedRaw.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes every fast_attachments row and returns how many went, for example 5 for five rows and
  // 0 for an empty table. Other tables keep their rows.
  @Override
  public Object clearAll(final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        // There is nothing to bind, so the statement is acquired and executed directly.
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearAll.acquire();
        try {
          __db.beginTransaction();
          try {
            // The delete runs in its own transaction, so a failure part way leaves the table as it
            // was.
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
    }, $completion);
  }

  // Writes one transport row in its own transaction. An existing row with the same sourceKind and
  // sourceId is updated in place; otherwise a new row is inserted. The method returns Unit, so the
  // caller cannot tell which branch ran.
  @Override
  public Object upsertTimelineAttachmentTransportRaw(final TimelineAttachmentTransportEntity transport,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // A constraint failure on the INSERT is handled inside the adapter by switching to the
          // UPDATE. Any other exception escapes, so the transaction ends without success and rolls
          // back.
          __upsertionAdapterOfTimelineAttachmentTransportEntity.upsert(transport);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Writes one full-content asset by assetId, inserting it or updating the existing row in its own
  // transaction. The whole contentBytes BLOB is written on either branch.
  @Override
  public Object upsertTimelineFullContentAssetRaw(final TimelineFullContentAssetEntity asset,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // If the adapter throws for a reason other than a unique conflict,
          // setTransactionSuccessful is skipped and the row is left as it was.
          __upsertionAdapterOfTimelineFullContentAssetEntity.upsert(asset);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Writes one full-content binding, matched on sourceKind, sourceId and role. An existing binding
  // for that triple is overwritten field by field, including a null assetId or debtCode.
  @Override
  public Object upsertTimelineFullContentBindingRaw(final TimelineFullContentBindingEntity binding,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __upsertionAdapterOfTimelineFullContentBindingEntity.upsert(binding);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Writes one fast_attachments row directly through the upsertion adapter, matching on
  // fastMessageId. Unlike upsert above, it runs no default-body logic, just the insert or update
  // in its own transaction.
  @Override
  public Object upsertRaw(final FastAttachmentEntity attachment,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __upsertionAdapterOfFastAttachmentEntity.upsert(attachment);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Writes one 68-column presentation row matched on sourceKind and sourceId. The update branch
  // replaces every column, so fields the caller leaves null become NULL in the stored row.
  @Override
  public Object upsertFastAttachmentTimelinePresentationRaw(
      final TimelinePayloadPresentationEntity presentation,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __upsertionAdapterOfTimelinePayloadPresentationEntity.upsert(presentation);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Writes one presentation asset by assetId, inserting or updating in its own transaction.
  @Override
  public Object upsertFastAttachmentTimelineAssetRaw(final PresentationAssetEntity asset,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __upsertionAdapterOfPresentationAssetEntity.upsert(asset);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Writes one presentation asset binding matched on ownerKind, ownerId and role, inserting or
  // updating in its own transaction.
  @Override
  public Object upsertFastAttachmentTimelineAssetBindingRaw(
      final PresentationAssetBindingEntity binding,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __upsertionAdapterOfPresentationAssetBindingEntity.upsert(binding);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Returns the asset row for assetId, or null when none exists. The argument is bound before
  // execution and the query runs outside any transaction. The pooled query is released in finally,
  // so each call uses it exactly once.
  @Override
  public Object timelineFullContentAssetForReadback(final String assetId,
      final Continuation<? super TimelineFullContentAssetEntity> $completion) {
    // LIMIT 1 caps the cursor at one row, so at most one entity is built even if the filter were
    // to match more.
    final String _sql = "SELECT * FROM timeline_full_content_assets WHERE assetId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, assetId);
    // The signal is handed to CoroutinesRoom.execute, which cancels it if the calling coroutine is
    // cancelled while the read is pending.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Passing false means no transaction is opened for this read.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<TimelineFullContentAssetEntity>() {
      @Override
      @Nullable
      public TimelineFullContentAssetEntity call() throws Exception {
        // Passing false returns the cursor as-is rather than a copy held in memory.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are looked up by name once per call. A column missing from the result
          // throws IllegalArgumentException before any row is mapped.
          final int _cursorIndexOfAssetId = CursorUtil.getColumnIndexOrThrow(_cursor, "assetId");
          final int _cursorIndexOfContentSha256Hex = CursorUtil.getColumnIndexOrThrow(_cursor, "contentSha256Hex");
          final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
          final int _cursorIndexOfByteCount = CursorUtil.getColumnIndexOrThrow(_cursor, "byteCount");
          final int _cursorIndexOfContentBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "contentBytes");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final TimelineFullContentAssetEntity _result;
          // moveToFirst returns false on an empty result, which is the only path to the null
          // return.
          if (_cursor.moveToFirst()) {
            final String _tmpAssetId;
            _tmpAssetId = _cursor.getString(_cursorIndexOfAssetId);
            final String _tmpContentSha256Hex;
            _tmpContentSha256Hex = _cursor.getString(_cursorIndexOfContentSha256Hex);
            final String _tmpMimeType;
            _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
            final long _tmpByteCount;
            _tmpByteCount = _cursor.getLong(_cursorIndexOfByteCount);
            final byte[] _tmpContentBytes;
            // getBlob returns the stored content as a byte array. contentBytes is read without an
            // isNull check, matching the insert, which never binds it as NULL.
            _tmpContentBytes = _cursor.getBlob(_cursorIndexOfContentBytes);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            _result = new TimelineFullContentAssetEntity(_tmpAssetId,_tmpContentSha256Hex,_tmpMimeType,_tmpByteCount,_tmpContentBytes,_tmpCreatedAtMillis,_tmpUpdatedAtMillis);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Both steps run even if mapping throws, so the cursor is closed and the pooled query
          // returned on every path.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns the binding for the three-part key sourceKind, sourceId and role, or null when none
  // exists. The three arguments are bound in the same order as the WHERE clause.
  @Override
  public Object timelineFullContentBindingForWrite(final String sourceKind, final String sourceId,
      final String role, final Continuation<? super TimelineFullContentBindingEntity> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM timeline_full_content_bindings\n"
            + "        WHERE sourceKind = ? AND sourceId = ? AND role = ?\n"
            + "        LIMIT 1\n"
            + "        ";
    // The second argument, 3, is the number of placeholders. It has to match the three values
    // bound just after it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, sourceKind);
    _argIndex = 2;
    _statement.bindString(_argIndex, sourceId);
    _argIndex = 3;
    _statement.bindString(_argIndex, role);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The read runs without a transaction, so it sees whatever is committed at the moment the
    // query executes.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<TimelineFullContentBindingEntity>() {
      @Override
      @Nullable
      public TimelineFullContentBindingEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfSourceKind = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceKind");
          final int _cursorIndexOfSourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceId");
          final int _cursorIndexOfRole = CursorUtil.getColumnIndexOrThrow(_cursor, "role");
          final int _cursorIndexOfAssetId = CursorUtil.getColumnIndexOrThrow(_cursor, "assetId");
          final int _cursorIndexOfSourceRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceRevision");
          final int _cursorIndexOfContentSha256Hex = CursorUtil.getColumnIndexOrThrow(_cursor, "contentSha256Hex");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfDebtCode = CursorUtil.getColumnIndexOrThrow(_cursor, "debtCode");
          final int _cursorIndexOfBoundAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "boundAtMillis");
          final TimelineFullContentBindingEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpSourceKind;
            _tmpSourceKind = _cursor.getString(_cursorIndexOfSourceKind);
            final String _tmpSourceId;
            _tmpSourceId = _cursor.getString(_cursorIndexOfSourceId);
            final String _tmpRole;
            _tmpRole = _cursor.getString(_cursorIndexOfRole);
            final String _tmpAssetId;
            // The nullable columns are read through isNull. assetId, contentSha256Hex and debtCode
            // are the only fields of this entity that can come back null.
            if (_cursor.isNull(_cursorIndexOfAssetId)) {
              _tmpAssetId = null;
            } else {
              _tmpAssetId = _cursor.getString(_cursorIndexOfAssetId);
            }
            final String _tmpSourceRevision;
            _tmpSourceRevision = _cursor.getString(_cursorIndexOfSourceRevision);
            final String _tmpContentSha256Hex;
            if (_cursor.isNull(_cursorIndexOfContentSha256Hex)) {
              _tmpContentSha256Hex = null;
            } else {
              _tmpContentSha256Hex = _cursor.getString(_cursorIndexOfContentSha256Hex);
            }
            final String _tmpState;
            // state is read without an isNull check, matching the insert, which always binds it
            // with bindString.
            _tmpState = _cursor.getString(_cursorIndexOfState);
            final String _tmpDebtCode;
            if (_cursor.isNull(_cursorIndexOfDebtCode)) {
              _tmpDebtCode = null;
            } else {
              _tmpDebtCode = _cursor.getString(_cursorIndexOfDebtCode);
            }
            final long _tmpBoundAtMillis;
            _tmpBoundAtMillis = _cursor.getLong(_cursorIndexOfBoundAtMillis);
            _result = new TimelineFullContentBindingEntity(_tmpSourceKind,_tmpSourceId,_tmpRole,_tmpAssetId,_tmpSourceRevision,_tmpContentSha256Hex,_tmpState,_tmpDebtCode,_tmpBoundAtMillis);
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

  // Returns a cold Flow that does nothing until collected. On collection, and again after every
  // write that invalidates fast_attachments, the query re-runs and emits the full list for
  // conversationId, oldest createdAtMillis first.
  @Override
  public Flow<List<FastAttachmentEntity>> observeForConversation(final String conversationId) {
    final String _sql = "SELECT * FROM fast_attachments WHERE conversationId = ? ORDER BY createdAtMillis ASC";
    // The pooled query is acquired and bound once, here, and then reused by every re-run. For that
    // reason call() closes the cursor but does not release the statement.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, conversationId);
    // The table array names only fast_attachments, so writes to the waveform, presentation or
    // asset tables do not trigger a new emission.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"fast_attachments"}, new Callable<List<FastAttachmentEntity>>() {
      @Override
      @NonNull
      public List<FastAttachmentEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfFastMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "fastMessageId");
          final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationId");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfPayloadKind = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadKind");
          final int _cursorIndexOfFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "fileId");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
          final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
          final int _cursorIndexOfCaption = CursorUtil.getColumnIndexOrThrow(_cursor, "caption");
          final int _cursorIndexOfSizeBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "sizeBytes");
          final int _cursorIndexOfSha256Hex = CursorUtil.getColumnIndexOrThrow(_cursor, "sha256Hex");
          final int _cursorIndexOfFileExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "fileExtension");
          final int _cursorIndexOfDurationSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "durationSeconds");
          final int _cursorIndexOfWaveformBarsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "waveformBarsJson");
          final int _cursorIndexOfQualityTier = CursorUtil.getColumnIndexOrThrow(_cursor, "qualityTier");
          final int _cursorIndexOfLocalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "localPath");
          final int _cursorIndexOfPreviewPath = CursorUtil.getColumnIndexOrThrow(_cursor, "previewPath");
          final int _cursorIndexOfMaterializationStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "materializationStatus");
          final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "errorMessage");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          // The list is presized to the cursor's row count, so adding items never has to grow it.
          final List<FastAttachmentEntity> _result = new ArrayList<FastAttachmentEntity>(_cursor.getCount());
          // Each row becomes one FastAttachmentEntity. A conversation with no attachments emits an
          // empty list, never null.
          while (_cursor.moveToNext()) {
            final FastAttachmentEntity _item;
            final String _tmpFastMessageId;
            _tmpFastMessageId = _cursor.getString(_cursorIndexOfFastMessageId);
            final String _tmpConversationId;
            _tmpConversationId = _cursor.getString(_cursorIndexOfConversationId);
            final String _tmpDirection;
            _tmpDirection = _cursor.getString(_cursorIndexOfDirection);
            final String _tmpPayloadKind;
            _tmpPayloadKind = _cursor.getString(_cursorIndexOfPayloadKind);
            final String _tmpFileId;
            if (_cursor.isNull(_cursorIndexOfFileId)) {
              _tmpFileId = null;
            } else {
              _tmpFileId = _cursor.getString(_cursorIndexOfFileId);
            }
            final String _tmpFileName;
            if (_cursor.isNull(_cursorIndexOfFileName)) {
              _tmpFileName = null;
            } else {
              _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            }
            final String _tmpMimeType;
            if (_cursor.isNull(_cursorIndexOfMimeType)) {
              _tmpMimeType = null;
            } else {
              _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
            }
            final String _tmpCaption;
            if (_cursor.isNull(_cursorIndexOfCaption)) {
              _tmpCaption = null;
            } else {
              _tmpCaption = _cursor.getString(_cursorIndexOfCaption);
            }
            // sizeBytes is read as a boxed Long so that a stored NULL comes back as null rather
            // than 0.
            final Long _tmpSizeBytes;
            if (_cursor.isNull(_cursorIndexOfSizeBytes)) {
              _tmpSizeBytes = null;
            } else {
              _tmpSizeBytes = _cursor.getLong(_cursorIndexOfSizeBytes);
            }
            final String _tmpSha256Hex;
            if (_cursor.isNull(_cursorIndexOfSha256Hex)) {
              _tmpSha256Hex = null;
            } else {
              _tmpSha256Hex = _cursor.getString(_cursorIndexOfSha256Hex);
            }
            final String _tmpFileExtension;
            if (_cursor.isNull(_cursorIndexOfFileExtension)) {
              _tmpFileExtension = null;
            } else {
              _tmpFileExtension = _cursor.getString(_cursorIndexOfFileExtension);
            }
            final Double _tmpDurationSeconds;
            if (_cursor.isNull(_cursorIndexOfDurationSeconds)) {
              _tmpDurationSeconds = null;
            } else {
              _tmpDurationSeconds = _cursor.getDouble(_cursorIndexOfDurationSeconds);
            }
            final String _tmpWaveformBarsJson;
            if (_cursor.isNull(_cursorIndexOfWaveformBarsJson)) {
              _tmpWaveformBarsJson = null;
            } else {
              _tmpWaveformBarsJson = _cursor.getString(_cursorIndexOfWaveformBarsJson);
            }
            final String _tmpQualityTier;
            if (_cursor.isNull(_cursorIndexOfQualityTier)) {
              _tmpQualityTier = null;
            } else {
              _tmpQualityTier = _cursor.getString(_cursorIndexOfQualityTier);
            }
            final String _tmpLocalPath;
            if (_cursor.isNull(_cursorIndexOfLocalPath)) {
              _tmpLocalPath = null;
            } else {
              _tmpLocalPath = _cursor.getString(_cursorIndexOfLocalPath);
            }
            final String _tmpPreviewPath;
            if (_cursor.isNull(_cursorIndexOfPreviewPath)) {
              _tmpPreviewPath = null;
            } else {
              _tmpPreviewPath = _cursor.getString(_cursorIndexOfPreviewPath);
            }
            // materializationStatus is read without an isNull check because the write paths always
            // bind a value for it.
            final String _tmpMaterializationStatus;
            _tmpMaterializationStatus = _cursor.getString(_cursorIndexOfMaterializationStatus);
            final String _tmpErrorMessage;
            if (_cursor.isNull(_cursorIndexOfErrorMessage)) {
              _tmpErrorMessage = null;
            } else {
              _tmpErrorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
            }
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            _item = new FastAttachmentEntity(_tmpFastMessageId,_tmpConversationId,_tmpDirection,_tmpPayloadKind,_tmpFileId,_tmpFileName,_tmpMimeType,_tmpCaption,_tmpSizeBytes,_tmpSha256Hex,_tmpFileExtension,_tmpDurationSeconds,_tmpWaveformBarsJson,_tmpQualityTier,_tmpLocalPath,_tmpPreviewPath,_tmpMaterializationStatus,_tmpErrorMessage,_tmpCreatedAtMillis,_tmpUpdatedAtMillis);
            _result.add(_item);
          }
          // The cursor is closed after each run, but the statement stays acquired for the next
          // re-run.
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Releases the pooled query when this Callable is garbage-collected. The Flow may run call()
      // any number of times, and there is no single point after its last run where a release could
      // go.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Emits the newest rows across all conversations. limit is bound as a 64-bit integer into LIMIT
  // ?, so 20 yields the 20 highest createdAtMillis values. A limit of 0 yields an empty list, and
  // since SQLite treats a negative limit as no bound, -1 yields every row.
  @Override
  public Flow<List<FastAttachmentEntity>> observeRecent(final int limit) {
    // DESC ordering makes the first list element the newest row. This is the reverse of the
    // conversation queries, which list oldest first.
    final String _sql = "SELECT * FROM fast_attachments ORDER BY createdAtMillis DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    // Like observeForConversation, only fast_attachments invalidations cause a re-query, and each
    // emission is a complete new list.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"fast_attachments"}, new Callable<List<FastAttachmentEntity>>() {
      @Override
      @NonNull
      public List<FastAttachmentEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfFastMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "fastMessageId");
          final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationId");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfPayloadKind = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadKind");
          final int _cursorIndexOfFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "fileId");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
          final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
          final int _cursorIndexOfCaption = CursorUtil.getColumnIndexOrThrow(_cursor, "caption");
          final int _cursorIndexOfSizeBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "sizeBytes");
          final int _cursorIndexOfSha256Hex = CursorUtil.getColumnIndexOrThrow(_cursor, "sha256Hex");
          final int _cursorIndexOfFileExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "fileExtension");
          final int _cursorIndexOfDurationSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "durationSeconds");
          final int _cursorIndexOfWaveformBarsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "waveformBarsJson");
          final int _cursorIndexOfQualityTier = CursorUtil.getColumnIndexOrThrow(_cursor, "qualityTier");
          final int _cursorIndexOfLocalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "localPath");
          final int _cursorIndexOfPreviewPath = CursorUtil.getColumnIndexOrThrow(_cursor, "previewPath");
          final int _cursorIndexOfMaterializationStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "materializationStatus");
          final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "errorMessage");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          // The list is sized from the cursor, which already holds at most limit rows.
          final List<FastAttachmentEntity> _result = new ArrayList<FastAttachmentEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final FastAttachmentEntity _item;
            final String _tmpFastMessageId;
            _tmpFastMessageId = _cursor.getString(_cursorIndexOfFastMessageId);
            final String _tmpConversationId;
            _tmpConversationId = _cursor.getString(_cursorIndexOfConversationId);
            final String _tmpDirection;
            _tmpDirection = _cursor.getString(_cursorIndexOfDirection);
            final String _tmpPayloadKind;
            _tmpPayloadKind = _cursor.getString(_cursorIndexOfPayloadKind);
            final String _tmpFileId;
            if (_cursor.isNull(_cursorIndexOfFileId)) {
              _tmpFileId = null;
            } else {
              _tmpFileId = _cursor.getString(_cursorIndexOfFileId);
            }
            final String _tmpFileName;
            if (_cursor.isNull(_cursorIndexOfFileName)) {
              _tmpFileName = null;
            } else {
              _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            }
            final String _tmpMimeType;
            if (_cursor.isNull(_cursorIndexOfMimeType)) {
              _tmpMimeType = null;
            } else {
              _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
            }
            final String _tmpCaption;
            if (_cursor.isNull(_cursorIndexOfCaption)) {
              _tmpCaption = null;
            } else {
              _tmpCaption = _cursor.getString(_cursorIndexOfCaption);
            }
            final Long _tmpSizeBytes;
            if (_cursor.isNull(_cursorIndexOfSizeBytes)) {
              _tmpSizeBytes = null;
            } else {
              _tmpSizeBytes = _cursor.getLong(_cursorIndexOfSizeBytes);
            }
            final String _tmpSha256Hex;
            if (_cursor.isNull(_cursorIndexOfSha256Hex)) {
              _tmpSha256Hex = null;
            } else {
              _tmpSha256Hex = _cursor.getString(_cursorIndexOfSha256Hex);
            }
            final String _tmpFileExtension;
            if (_cursor.isNull(_cursorIndexOfFileExtension)) {
              _tmpFileExtension = null;
            } else {
              _tmpFileExtension = _cursor.getString(_cursorIndexOfFileExtension);
            }
            final Double _tmpDurationSeconds;
            if (_cursor.isNull(_cursorIndexOfDurationSeconds)) {
              _tmpDurationSeconds = null;
            } else {
              _tmpDurationSeconds = _cursor.getDouble(_cursorIndexOfDurationSeconds);
            }
            final String _tmpWaveformBarsJson;
            if (_cursor.isNull(_cursorIndexOfWaveformBarsJson)) {
              _tmpWaveformBarsJson = null;
            } else {
              _tmpWaveformBarsJson = _cursor.getString(_cursorIndexOfWaveformBarsJson);
            }
            final String _tmpQualityTier;
            if (_cursor.isNull(_cursorIndexOfQualityTier)) {
              _tmpQualityTier = null;
            } else {
              _tmpQualityTier = _cursor.getString(_cursorIndexOfQualityTier);
            }
            final String _tmpLocalPath;
            if (_cursor.isNull(_cursorIndexOfLocalPath)) {
              _tmpLocalPath = null;
            } else {
              _tmpLocalPath = _cursor.getString(_cursorIndexOfLocalPath);
            }
            final String _tmpPreviewPath;
            if (_cursor.isNull(_cursorIndexOfPreviewPath)) {
              _tmpPreviewPath = null;
            } else {
              _tmpPreviewPath = _cursor.getString(_cursorIndexOfPreviewPath);
            }
            final String _tmpMaterializationStatus;
            _tmpMaterializationStatus = _cursor.getString(_cursorIndexOfMaterializationStatus);
            final String _tmpErrorMessage;
            if (_cursor.isNull(_cursorIndexOfErrorMessage)) {
              _tmpErrorMessage = null;
            } else {
              _tmpErrorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
            }
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            _item = new FastAttachmentEntity(_tmpFastMessageId,_tmpConversationId,_tmpDirection,_tmpPayloadKind,_tmpFileId,_tmpFileName,_tmpMimeType,_tmpCaption,_tmpSizeBytes,_tmpSha256Hex,_tmpFileExtension,_tmpDurationSeconds,_tmpWaveformBarsJson,_tmpQualityTier,_tmpLocalPath,_tmpPreviewPath,_tmpMaterializationStatus,_tmpErrorMessage,_tmpCreatedAtMillis,_tmpUpdatedAtMillis);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The same deferred release as observeForConversation, because this Flow also reuses one
      // bound query for every run.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // A one-shot form of observeForConversation with the same SQL and ordering. It returns a single
  // list and releases the query after that run. Rows with equal createdAtMillis have no guaranteed
  // relative order.
  @Override
  public Object listForConversation(final String conversationId,
      final Continuation<? super List<FastAttachmentEntity>> $completion) {
    final String _sql = "SELECT * FROM fast_attachments WHERE conversationId = ? ORDER BY createdAtMillis ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, conversationId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The read runs once, outside any transaction, and can be cancelled through the signal while
    // it is pending.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<FastAttachmentEntity>>() {
      @Override
      @NonNull
      public List<FastAttachmentEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfFastMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "fastMessageId");
          final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationId");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfPayloadKind = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadKind");
          final int _cursorIndexOfFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "fileId");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
          final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
          final int _cursorIndexOfCaption = CursorUtil.getColumnIndexOrThrow(_cursor, "caption");
          final int _cursorIndexOfSizeBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "sizeBytes");
          final int _cursorIndexOfSha256Hex = CursorUtil.getColumnIndexOrThrow(_cursor, "sha256Hex");
          final int _cursorIndexOfFileExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "fileExtension");
          final int _cursorIndexOfDurationSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "durationSeconds");
          final int _cursorIndexOfWaveformBarsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "waveformBarsJson");
          final int _cursorIndexOfQualityTier = CursorUtil.getColumnIndexOrThrow(_cursor, "qualityTier");
          final int _cursorIndexOfLocalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "localPath");
          final int _cursorIndexOfPreviewPath = CursorUtil.getColumnIndexOrThrow(_cursor, "previewPath");
          final int _cursorIndexOfMaterializationStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "materializationStatus");
          final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "errorMessage");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final List<FastAttachmentEntity> _result = new ArrayList<FastAttachmentEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final FastAttachmentEntity _item;
            final String _tmpFastMessageId;
            _tmpFastMessageId = _cursor.getString(_cursorIndexOfFastMessageId);
            final String _tmpConversationId;
            _tmpConversationId = _cursor.getString(_cursorIndexOfConversationId);
            final String _tmpDirection;
            _tmpDirection = _cursor.getString(_cursorIndexOfDirection);
            final String _tmpPayloadKind;
            _tmpPayloadKind = _cursor.getString(_cursorIndexOfPayloadKind);
            final String _tmpFileId;
            if (_cursor.isNull(_cursorIndexOfFileId)) {
              _tmpFileId = null;
            } else {
              _tmpFileId = _cursor.getString(_cursorIndexOfFileId);
            }
            final String _tmpFileName;
            if (_cursor.isNull(_cursorIndexOfFileName)) {
              _tmpFileName = null;
            } else {
              _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            }
            final String _tmpMimeType;
            if (_cursor.isNull(_cursorIndexOfMimeType)) {
              _tmpMimeType = null;
            } else {
              _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
            }
            final String _tmpCaption;
            if (_cursor.isNull(_cursorIndexOfCaption)) {
              _tmpCaption = null;
            } else {
              _tmpCaption = _cursor.getString(_cursorIndexOfCaption);
            }
            final Long _tmpSizeBytes;
            if (_cursor.isNull(_cursorIndexOfSizeBytes)) {
              _tmpSizeBytes = null;
            } else {
              _tmpSizeBytes = _cursor.getLong(_cursorIndexOfSizeBytes);
            }
            final String _tmpSha256Hex;
            if (_cursor.isNull(_cursorIndexOfSha256Hex)) {
              _tmpSha256Hex = null;
            } else {
              _tmpSha256Hex = _cursor.getString(_cursorIndexOfSha256Hex);
            }
            final String _tmpFileExtension;
            if (_cursor.isNull(_cursorIndexOfFileExtension)) {
              _tmpFileExtension = null;
            } else {
              _tmpFileExtension = _cursor.getString(_cursorIndexOfFileExtension);
            }
            final Double _tmpDurationSeconds;
            if (_cursor.isNull(_cursorIndexOfDurationSeconds)) {
              _tmpDurationSeconds = null;
            } else {
              _tmpDurationSeconds = _cursor.getDouble(_cursorIndexOfDurationSeconds);
            }
            final String _tmpWaveformBarsJson;
            if (_cursor.isNull(_cursorIndexOfWaveformBarsJson)) {
              _tmpWaveformBarsJson = null;
            } else {
              _tmpWaveformBarsJson = _cursor.getString(_cursorIndexOfWaveformBarsJson);
            }
            final String _tmpQualityTier;
            if (_cursor.isNull(_cursorIndexOfQualityTier)) {
              _tmpQualityTier = null;
            } else {
              _tmpQualityTier = _cursor.getString(_cursorIndexOfQualityTier);
            }
            final String _tmpLocalPath;
            if (_cursor.isNull(_cursorIndexOfLocalPath)) {
              _tmpLocalPath = null;
            } else {
              _tmpLocalPath = _cursor.getString(_cursorIndexOfLocalPath);
            }
            final String _tmpPreviewPath;
            if (_cursor.isNull(_cursorIndexOfPreviewPath)) {
              _tmpPreviewPath = null;
            } else {
              _tmpPreviewPath = _cursor.getString(_cursorIndexOfPreviewPath);
            }
            final String _tmpMaterializationStatus;
            _tmpMaterializationStatus = _cursor.getString(_cursorIndexOfMaterializationStatus);
            final String _tmpErrorMessage;
            if (_cursor.isNull(_cursorIndexOfErrorMessage)) {
              _tmpErrorMessage = null;
            } else {
              _tmpErrorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
            }
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            _item = new FastAttachmentEntity(_tmpFastMessageId,_tmpConversationId,_tmpDirection,_tmpPayloadKind,_tmpFileId,_tmpFileName,_tmpMimeType,_tmpCaption,_tmpSizeBytes,_tmpSha256Hex,_tmpFileExtension,_tmpDurationSeconds,_tmpWaveformBarsJson,_tmpQualityTier,_tmpLocalPath,_tmpPreviewPath,_tmpMaterializationStatus,_tmpErrorMessage,_tmpCreatedAtMillis,_tmpUpdatedAtMillis);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Unlike the Flow variants, the query can be released here because this Callable runs
          // exactly once.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns the attachment for fastMessageId, or null when no row matches. It maps the same 20
  // columns, in the same way, as the list queries.
  @Override
  public Object getByFastMessageId(final String fastMessageId,
      final Continuation<? super FastAttachmentEntity> $completion) {
    // fastMessageId is the column the update adapter's WHERE uses, so LIMIT 1 returns the row that
    // the status updates would also change.
    final String _sql = "SELECT * FROM fast_attachments WHERE fastMessageId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, fastMessageId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<FastAttachmentEntity>() {
      @Override
      @Nullable
      public FastAttachmentEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfFastMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "fastMessageId");
          final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationId");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfPayloadKind = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadKind");
          final int _cursorIndexOfFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "fileId");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
          final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
          final int _cursorIndexOfCaption = CursorUtil.getColumnIndexOrThrow(_cursor, "caption");
          final int _cursorIndexOfSizeBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "sizeBytes");
          final int _cursorIndexOfSha256Hex = CursorUtil.getColumnIndexOrThrow(_cursor, "sha256Hex");
          final int _cursorIndexOfFileExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "fileExtension");
          final int _cursorIndexOfDurationSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "durationSeconds");
          final int _cursorIndexOfWaveformBarsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "waveformBarsJson");
          final int _cursorIndexOfQualityTier = CursorUtil.getColumnIndexOrThrow(_cursor, "qualityTier");
          final int _cursorIndexOfLocalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "localPath");
          final int _cursorIndexOfPreviewPath = CursorUtil.getColumnIndexOrThrow(_cursor, "previewPath");
          final int _cursorIndexOfMaterializationStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "materializationStatus");
          final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "errorMessage");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final FastAttachmentEntity _result;
          // moveToFirst returning false on an empty cursor is what produces the null result.
          if (_cursor.moveToFirst()) {
            final String _tmpFastMessageId;
            _tmpFastMessageId = _cursor.getString(_cursorIndexOfFastMessageId);
            final String _tmpConversationId;
            _tmpConversationId = _cursor.getString(_cursorIndexOfConversationId);
            final String _tmpDirection;
            _tmpDirection = _cursor.getString(_cursorIndexOfDirection);
            final String _tmpPayloadKind;
            _tmpPayloadKind = _cursor.getString(_cursorIndexOfPayloadKind);
            final String _tmpFileId;
            if (_cursor.isNull(_cursorIndexOfFileId)) {
              _tmpFileId = null;
            } else {
              _tmpFileId = _cursor.getString(_cursorIndexOfFileId);
            }
            final String _tmpFileName;
            if (_cursor.isNull(_cursorIndexOfFileName)) {
              _tmpFileName = null;
            } else {
              _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            }
            final String _tmpMimeType;
            if (_cursor.isNull(_cursorIndexOfMimeType)) {
              _tmpMimeType = null;
            } else {
              _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
            }
            final String _tmpCaption;
            if (_cursor.isNull(_cursorIndexOfCaption)) {
              _tmpCaption = null;
            } else {
              _tmpCaption = _cursor.getString(_cursorIndexOfCaption);
            }
            final Long _tmpSizeBytes;
            if (_cursor.isNull(_cursorIndexOfSizeBytes)) {
              _tmpSizeBytes = null;
            } else {
              _tmpSizeBytes = _cursor.getLong(_cursorIndexOfSizeBytes);
            }
            final String _tmpSha256Hex;
            if (_cursor.isNull(_cursorIndexOfSha256Hex)) {
              _tmpSha256Hex = null;
            } else {
              _tmpSha256Hex = _cursor.getString(_cursorIndexOfSha256Hex);
            }
            final String _tmpFileExtension;
            if (_cursor.isNull(_cursorIndexOfFileExtension)) {
              _tmpFileExtension = null;
            } else {
              _tmpFileExtension = _cursor.getString(_cursorIndexOfFileExtension);
            }
            final Double _tmpDurationSeconds;
            if (_cursor.isNull(_cursorIndexOfDurationSeconds)) {
              _tmpDurationSeconds = null;
            } else {
              _tmpDurationSeconds = _cursor.getDouble(_cursorIndexOfDurationSeconds);
            }
            final String _tmpWaveformBarsJson;
            if (_cursor.isNull(_cursorIndexOfWaveformBarsJson)) {
              _tmpWaveformBarsJson = null;
            } else {
              _tmpWaveformBarsJson = _cursor.getString(_cursorIndexOfWaveformBarsJson);
            }
            final String _tmpQualityTier;
            if (_cursor.isNull(_cursorIndexOfQualityTier)) {
              _tmpQualityTier = null;
            } else {
              _tmpQualityTier = _cursor.getString(_cursorIndexOfQualityTier);
            }
            final String _tmpLocalPath;
            if (_cursor.isNull(_cursorIndexOfLocalPath)) {
              _tmpLocalPath = null;
            } else {
              _tmpLocalPath = _cursor.getString(_cursorIndexOfLocalPath);
            }
            final String _tmpPreviewPath;
            if (_cursor.isNull(_cursorIndexOfPreviewPath)) {
              _tmpPreviewPath = null;
            } else {
              _tmpPreviewPath = _cursor.getString(_cursorIndexOfPreviewPath);
            }
            final String _tmpMaterializationStatus;
            _tmpMaterializationStatus = _cursor.getString(_cursorIndexOfMaterializationStatus);
            final String _tmpErrorMessage;
            if (_cursor.isNull(_cursorIndexOfErrorMessage)) {
              _tmpErrorMessage = null;
            } else {
              _tmpErrorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
            }
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            _result = new FastAttachmentEntity(_tmpFastMessageId,_tmpConversationId,_tmpDirection,_tmpPayloadKind,_tmpFileId,_tmpFileName,_tmpMimeType,_tmpCaption,_tmpSizeBytes,_tmpSha256Hex,_tmpFileExtension,_tmpDurationSeconds,_tmpWaveformBarsJson,_tmpQualityTier,_tmpLocalPath,_tmpPreviewPath,_tmpMaterializationStatus,_tmpErrorMessage,_tmpCreatedAtMillis,_tmpUpdatedAtMillis);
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

  // Reads one row from fast_messages, a table that nothing in this class writes. All 22 columns
  // map to a FastMessageEntity, and the method returns null when no message has the given
  // fastMessageId.
  @Override
  public Object fastMessageForAttachmentProjection(final String fastMessageId,
      final Continuation<? super FastMessageEntity> $completion) {
    // The query reads a different table from the attachment queries but filters on the same
    // fastMessageId value.
    final String _sql = "SELECT * FROM fast_messages WHERE fastMessageId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, fastMessageId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<FastMessageEntity>() {
      @Override
      @Nullable
      public FastMessageEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // id is read as a long and is the first constructor argument, ahead of fastMessageId.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfFastMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "fastMessageId");
          final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationId");
          final int _cursorIndexOfSenderAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "senderAddress");
          final int _cursorIndexOfReceiverAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "receiverAddress");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfPayloadKind = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadKind");
          final int _cursorIndexOfDeliveryKind = CursorUtil.getColumnIndexOrThrow(_cursor, "deliveryKind");
          final int _cursorIndexOfEncryptedEnvelope = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptedEnvelope");
          final int _cursorIndexOfLocalPreviewText = CursorUtil.getColumnIndexOrThrow(_cursor, "localPreviewText");
          final int _cursorIndexOfEnvelopeRef = CursorUtil.getColumnIndexOrThrow(_cursor, "envelopeRef");
          final int _cursorIndexOfRouteAlias = CursorUtil.getColumnIndexOrThrow(_cursor, "routeAlias");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfExpiresAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "expiresAtMillis");
          final int _cursorIndexOfReceivedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedAtMillis");
          final int _cursorIndexOfReadAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "readAtMillis");
          final int _cursorIndexOfOverviewProjectionVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewProjectionVersion");
          final int _cursorIndexOfOverviewPreviewKind = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewPreviewKind");
          final int _cursorIndexOfOverviewPreviewText = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewPreviewText");
          final int _cursorIndexOfOverviewVisible = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewVisible");
          final int _cursorIndexOfOverviewUnreadEligible = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewUnreadEligible");
          final FastMessageEntity _result;
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpFastMessageId;
            _tmpFastMessageId = _cursor.getString(_cursorIndexOfFastMessageId);
            final String _tmpConversationId;
            _tmpConversationId = _cursor.getString(_cursorIndexOfConversationId);
            final String _tmpSenderAddress;
            _tmpSenderAddress = _cursor.getString(_cursorIndexOfSenderAddress);
            final String _tmpReceiverAddress;
            _tmpReceiverAddress = _cursor.getString(_cursorIndexOfReceiverAddress);
            final String _tmpDirection;
            _tmpDirection = _cursor.getString(_cursorIndexOfDirection);
            final String _tmpPayloadKind;
            _tmpPayloadKind = _cursor.getString(_cursorIndexOfPayloadKind);
            final String _tmpDeliveryKind;
            _tmpDeliveryKind = _cursor.getString(_cursorIndexOfDeliveryKind);
            // encryptedEnvelope and the fields before it are read without isNull checks. A NULL
            // stored in one of these columns would reach the entity as null.
            final String _tmpEncryptedEnvelope;
            _tmpEncryptedEnvelope = _cursor.getString(_cursorIndexOfEncryptedEnvelope);
            final String _tmpLocalPreviewText;
            if (_cursor.isNull(_cursorIndexOfLocalPreviewText)) {
              _tmpLocalPreviewText = null;
            } else {
              _tmpLocalPreviewText = _cursor.getString(_cursorIndexOfLocalPreviewText);
            }
            final String _tmpEnvelopeRef;
            if (_cursor.isNull(_cursorIndexOfEnvelopeRef)) {
              _tmpEnvelopeRef = null;
            } else {
              _tmpEnvelopeRef = _cursor.getString(_cursorIndexOfEnvelopeRef);
            }
            final String _tmpRouteAlias;
            if (_cursor.isNull(_cursorIndexOfRouteAlias)) {
              _tmpRouteAlias = null;
            } else {
              _tmpRouteAlias = _cursor.getString(_cursorIndexOfRouteAlias);
            }
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            // The three optional timestamps are read as boxed Longs, so a missing expiry, receipt
            // or read time stays null rather than becoming 0.
            final Long _tmpExpiresAtMillis;
            if (_cursor.isNull(_cursorIndexOfExpiresAtMillis)) {
              _tmpExpiresAtMillis = null;
            } else {
              _tmpExpiresAtMillis = _cursor.getLong(_cursorIndexOfExpiresAtMillis);
            }
            final Long _tmpReceivedAtMillis;
            if (_cursor.isNull(_cursorIndexOfReceivedAtMillis)) {
              _tmpReceivedAtMillis = null;
            } else {
              _tmpReceivedAtMillis = _cursor.getLong(_cursorIndexOfReceivedAtMillis);
            }
            final Long _tmpReadAtMillis;
            if (_cursor.isNull(_cursorIndexOfReadAtMillis)) {
              _tmpReadAtMillis = null;
            } else {
              _tmpReadAtMillis = _cursor.getLong(_cursorIndexOfReadAtMillis);
            }
            // overviewProjectionVersion is read as an int, and overviewPreviewKind just after it
            // is required text.
            final int _tmpOverviewProjectionVersion;
            _tmpOverviewProjectionVersion = _cursor.getInt(_cursorIndexOfOverviewProjectionVersion);
            final String _tmpOverviewPreviewKind;
            _tmpOverviewPreviewKind = _cursor.getString(_cursorIndexOfOverviewPreviewKind);
            final String _tmpOverviewPreviewText;
            if (_cursor.isNull(_cursorIndexOfOverviewPreviewText)) {
              _tmpOverviewPreviewText = null;
            } else {
              _tmpOverviewPreviewText = _cursor.getString(_cursorIndexOfOverviewPreviewText);
            }
            // The stored integer turns into a boolean by != 0, so 1 or any other non-zero value
            // reads as true and only 0 reads as false.
            final boolean _tmpOverviewVisible;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfOverviewVisible);
            _tmpOverviewVisible = _tmp != 0;
            final boolean _tmpOverviewUnreadEligible;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfOverviewUnreadEligible);
            _tmpOverviewUnreadEligible = _tmp_1 != 0;
            _result = new FastMessageEntity(_tmpId,_tmpFastMessageId,_tmpConversationId,_tmpSenderAddress,_tmpReceiverAddress,_tmpDirection,_tmpPayloadKind,_tmpDeliveryKind,_tmpEncryptedEnvelope,_tmpLocalPreviewText,_tmpEnvelopeRef,_tmpRouteAlias,_tmpStatus,_tmpCreatedAtMillis,_tmpExpiresAtMillis,_tmpReceivedAtMillis,_tmpReadAtMillis,_tmpOverviewProjectionVersion,_tmpOverviewPreviewKind,_tmpOverviewPreviewText,_tmpOverviewVisible,_tmpOverviewUnreadEligible);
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

  // Returns the presentation row for sourceKind and sourceId, or null. It rebuilds all 68 fields,
  // reading each column by name and passing it to the constructor in declaration order.
  @Override
  public Object fastAttachmentTimelinePresentationForWrite(final String sourceKind,
      final String sourceId,
      final Continuation<? super TimelinePayloadPresentationEntity> $completion) {
    // Both placeholders are equality filters, and the pair is the key that the presentation update
    // adapter matches on.
    final String _sql = "SELECT * FROM timeline_payload_presentations WHERE sourceKind = ? AND sourceId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, sourceKind);
    _argIndex = 2;
    _statement.bindString(_argIndex, sourceId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<TimelinePayloadPresentationEntity>() {
      @Override
      @Nullable
      public TimelinePayloadPresentationEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Sixty-eight lookups by name. Each throws if its column is absent, so a schema without
          // one of these columns fails here before any mapping.
          final int _cursorIndexOfSourceKind = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceKind");
          final int _cursorIndexOfSourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceId");
          final int _cursorIndexOfSourceRowOrdinal = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceRowOrdinal");
          final int _cursorIndexOfScopeKind = CursorUtil.getColumnIndexOrThrow(_cursor, "scopeKind");
          final int _cursorIndexOfScopeId = CursorUtil.getColumnIndexOrThrow(_cursor, "scopeId");
          final int _cursorIndexOfSenderAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "senderAddress");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfTransportPayloadType = CursorUtil.getColumnIndexOrThrow(_cursor, "transportPayloadType");
          final int _cursorIndexOfSemanticType = CursorUtil.getColumnIndexOrThrow(_cursor, "semanticType");
          final int _cursorIndexOfPresentationKind = CursorUtil.getColumnIndexOrThrow(_cursor, "presentationKind");
          final int _cursorIndexOfDisplayText = CursorUtil.getColumnIndexOrThrow(_cursor, "displayText");
          final int _cursorIndexOfVisible = CursorUtil.getColumnIndexOrThrow(_cursor, "visible");
          final int _cursorIndexOfUnreadEligible = CursorUtil.getColumnIndexOrThrow(_cursor, "unreadEligible");
          final int _cursorIndexOfTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "txId");
          final int _cursorIndexOfSourceStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceStatus");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfExpiresAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "expiresAtMillis");
          final int _cursorIndexOfFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "fileId");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
          final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
          final int _cursorIndexOfCaption = CursorUtil.getColumnIndexOrThrow(_cursor, "caption");
          final int _cursorIndexOfSizeBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "sizeBytes");
          final int _cursorIndexOfSha256Hex = CursorUtil.getColumnIndexOrThrow(_cursor, "sha256Hex");
          final int _cursorIndexOfFileExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "fileExtension");
          final int _cursorIndexOfDurationSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "durationSeconds");
          final int _cursorIndexOfQualityTier = CursorUtil.getColumnIndexOrThrow(_cursor, "qualityTier");
          final int _cursorIndexOfMediaAssetId = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaAssetId");
          final int _cursorIndexOfLocalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "localPath");
          final int _cursorIndexOfPreviewPath = CursorUtil.getColumnIndexOrThrow(_cursor, "previewPath");
          final int _cursorIndexOfMaterializationStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "materializationStatus");
          final int _cursorIndexOfMaterializationError = CursorUtil.getColumnIndexOrThrow(_cursor, "materializationError");
          final int _cursorIndexOfTargetTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "targetTxId");
          final int _cursorIndexOfTargetAttachmentId = CursorUtil.getColumnIndexOrThrow(_cursor, "targetAttachmentId");
          final int _cursorIndexOfTargetAttachmentIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "targetAttachmentIndex");
          final int _cursorIndexOfTargetAttachmentType = CursorUtil.getColumnIndexOrThrow(_cursor, "targetAttachmentType");
          final int _cursorIndexOfQuotedText = CursorUtil.getColumnIndexOrThrow(_cursor, "quotedText");
          final int _cursorIndexOfQuotedAttachmentKind = CursorUtil.getColumnIndexOrThrow(_cursor, "quotedAttachmentKind");
          final int _cursorIndexOfQuotedAttachmentName = CursorUtil.getColumnIndexOrThrow(_cursor, "quotedAttachmentName");
          final int _cursorIndexOfQuotedSenderAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "quotedSenderAddress");
          final int _cursorIndexOfQuotedCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "quotedCreatedAtMillis");
          final int _cursorIndexOfQuotedDurationSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "quotedDurationSeconds");
          final int _cursorIndexOfQuotedThumbnailAssetId = CursorUtil.getColumnIndexOrThrow(_cursor, "quotedThumbnailAssetId");
          final int _cursorIndexOfReactionEmoji = CursorUtil.getColumnIndexOrThrow(_cursor, "reactionEmoji");
          final int _cursorIndexOfReactionOperation = CursorUtil.getColumnIndexOrThrow(_cursor, "reactionOperation");
          final int _cursorIndexOfEditedText = CursorUtil.getColumnIndexOrThrow(_cursor, "editedText");
          final int _cursorIndexOfCanonicalLinkUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "canonicalLinkUrl");
          final int _cursorIndexOfCanonicalLinkDomain = CursorUtil.getColumnIndexOrThrow(_cursor, "canonicalLinkDomain");
          final int _cursorIndexOfSpecialKind = CursorUtil.getColumnIndexOrThrow(_cursor, "specialKind");
          final int _cursorIndexOfHandshakeIsResponse = CursorUtil.getColumnIndexOrThrow(_cursor, "handshakeIsResponse");
          final int _cursorIndexOfHandshakeAlias = CursorUtil.getColumnIndexOrThrow(_cursor, "handshakeAlias");
          final int _cursorIndexOfPaymentAmountText = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentAmountText");
          final int _cursorIndexOfPaymentAmountSompi = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentAmountSompi");
          final int _cursorIndexOfPaymentNote = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentNote");
          final int _cursorIndexOfPaymentRecipientAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentRecipientAddress");
          final int _cursorIndexOfPaymentExpiresAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentExpiresAtMillis");
          final int _cursorIndexOfPaymentTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentTransactionId");
          final int _cursorIndexOfPaymentInvalid = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentInvalid");
          final int _cursorIndexOfSystemEventKind = CursorUtil.getColumnIndexOrThrow(_cursor, "systemEventKind");
          final int _cursorIndexOfSystemEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "systemEventId");
          final int _cursorIndexOfSystemGroupName = CursorUtil.getColumnIndexOrThrow(_cursor, "systemGroupName");
          final int _cursorIndexOfSystemActorAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "systemActorAddress");
          final int _cursorIndexOfSystemTargetAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "systemTargetAddress");
          final int _cursorIndexOfSystemMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "systemMessage");
          final int _cursorIndexOfProjectionVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "projectionVersion");
          final int _cursorIndexOfSourceRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceRevision");
          final int _cursorIndexOfInlineContentExpected = CursorUtil.getColumnIndexOrThrow(_cursor, "inlineContentExpected");
          final int _cursorIndexOfMaterializationRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "materializationRevision");
          final int _cursorIndexOfProjectedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "projectedAtMillis");
          final TimelinePayloadPresentationEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpSourceKind;
            _tmpSourceKind = _cursor.getString(_cursorIndexOfSourceKind);
            final String _tmpSourceId;
            _tmpSourceId = _cursor.getString(_cursorIndexOfSourceId);
            final long _tmpSourceRowOrdinal;
            _tmpSourceRowOrdinal = _cursor.getLong(_cursorIndexOfSourceRowOrdinal);
            final String _tmpScopeKind;
            _tmpScopeKind = _cursor.getString(_cursorIndexOfScopeKind);
            final String _tmpScopeId;
            _tmpScopeId = _cursor.getString(_cursorIndexOfScopeId);
            final String _tmpSenderAddress;
            _tmpSenderAddress = _cursor.getString(_cursorIndexOfSenderAddress);
            final String _tmpDirection;
            _tmpDirection = _cursor.getString(_cursorIndexOfDirection);
            final String _tmpTransportPayloadType;
            _tmpTransportPayloadType = _cursor.getString(_cursorIndexOfTransportPayloadType);
            final String _tmpSemanticType;
            if (_cursor.isNull(_cursorIndexOfSemanticType)) {
              _tmpSemanticType = null;
            } else {
              _tmpSemanticType = _cursor.getString(_cursorIndexOfSemanticType);
            }
            final String _tmpPresentationKind;
            _tmpPresentationKind = _cursor.getString(_cursorIndexOfPresentationKind);
            final String _tmpDisplayText;
            if (_cursor.isNull(_cursorIndexOfDisplayText)) {
              _tmpDisplayText = null;
            } else {
              _tmpDisplayText = _cursor.getString(_cursorIndexOfDisplayText);
            }
            // visible and unreadEligible are decoded from 0/1 integers with != 0, the inverse of
            // the insert's true to 1 and false to 0.
            final boolean _tmpVisible;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfVisible);
            _tmpVisible = _tmp != 0;
            final boolean _tmpUnreadEligible;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfUnreadEligible);
            _tmpUnreadEligible = _tmp_1 != 0;
            final String _tmpTxId;
            if (_cursor.isNull(_cursorIndexOfTxId)) {
              _tmpTxId = null;
            } else {
              _tmpTxId = _cursor.getString(_cursorIndexOfTxId);
            }
            final String _tmpSourceStatus;
            if (_cursor.isNull(_cursorIndexOfSourceStatus)) {
              _tmpSourceStatus = null;
            } else {
              _tmpSourceStatus = _cursor.getString(_cursorIndexOfSourceStatus);
            }
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final Long _tmpExpiresAtMillis;
            if (_cursor.isNull(_cursorIndexOfExpiresAtMillis)) {
              _tmpExpiresAtMillis = null;
            } else {
              _tmpExpiresAtMillis = _cursor.getLong(_cursorIndexOfExpiresAtMillis);
            }
            final String _tmpFileId;
            if (_cursor.isNull(_cursorIndexOfFileId)) {
              _tmpFileId = null;
            } else {
              _tmpFileId = _cursor.getString(_cursorIndexOfFileId);
            }
            final String _tmpFileName;
            if (_cursor.isNull(_cursorIndexOfFileName)) {
              _tmpFileName = null;
            } else {
              _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            }
            final String _tmpMimeType;
            if (_cursor.isNull(_cursorIndexOfMimeType)) {
              _tmpMimeType = null;
            } else {
              _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
            }
            final String _tmpCaption;
            if (_cursor.isNull(_cursorIndexOfCaption)) {
              _tmpCaption = null;
            } else {
              _tmpCaption = _cursor.getString(_cursorIndexOfCaption);
            }
            final Long _tmpSizeBytes;
            if (_cursor.isNull(_cursorIndexOfSizeBytes)) {
              _tmpSizeBytes = null;
            } else {
              _tmpSizeBytes = _cursor.getLong(_cursorIndexOfSizeBytes);
            }
            final String _tmpSha256Hex;
            if (_cursor.isNull(_cursorIndexOfSha256Hex)) {
              _tmpSha256Hex = null;
            } else {
              _tmpSha256Hex = _cursor.getString(_cursorIndexOfSha256Hex);
            }
            final String _tmpFileExtension;
            if (_cursor.isNull(_cursorIndexOfFileExtension)) {
              _tmpFileExtension = null;
            } else {
              _tmpFileExtension = _cursor.getString(_cursorIndexOfFileExtension);
            }
            final Double _tmpDurationSeconds;
            if (_cursor.isNull(_cursorIndexOfDurationSeconds)) {
              _tmpDurationSeconds = null;
            } else {
              _tmpDurationSeconds = _cursor.getDouble(_cursorIndexOfDurationSeconds);
            }
            final String _tmpQualityTier;
            if (_cursor.isNull(_cursorIndexOfQualityTier)) {
              _tmpQualityTier = null;
            } else {
              _tmpQualityTier = _cursor.getString(_cursorIndexOfQualityTier);
            }
            final String _tmpMediaAssetId;
            if (_cursor.isNull(_cursorIndexOfMediaAssetId)) {
              _tmpMediaAssetId = null;
            } else {
              _tmpMediaAssetId = _cursor.getString(_cursorIndexOfMediaAssetId);
            }
            final String _tmpLocalPath;
            if (_cursor.isNull(_cursorIndexOfLocalPath)) {
              _tmpLocalPath = null;
            } else {
              _tmpLocalPath = _cursor.getString(_cursorIndexOfLocalPath);
            }
            final String _tmpPreviewPath;
            if (_cursor.isNull(_cursorIndexOfPreviewPath)) {
              _tmpPreviewPath = null;
            } else {
              _tmpPreviewPath = _cursor.getString(_cursorIndexOfPreviewPath);
            }
            // materializationStatus gets an isNull check in this table because the presentation
            // write paths can store NULL there.
            final String _tmpMaterializationStatus;
            if (_cursor.isNull(_cursorIndexOfMaterializationStatus)) {
              _tmpMaterializationStatus = null;
            } else {
              _tmpMaterializationStatus = _cursor.getString(_cursorIndexOfMaterializationStatus);
            }
            final String _tmpMaterializationError;
            if (_cursor.isNull(_cursorIndexOfMaterializationError)) {
              _tmpMaterializationError = null;
            } else {
              _tmpMaterializationError = _cursor.getString(_cursorIndexOfMaterializationError);
            }
            final String _tmpTargetTxId;
            if (_cursor.isNull(_cursorIndexOfTargetTxId)) {
              _tmpTargetTxId = null;
            } else {
              _tmpTargetTxId = _cursor.getString(_cursorIndexOfTargetTxId);
            }
            final String _tmpTargetAttachmentId;
            if (_cursor.isNull(_cursorIndexOfTargetAttachmentId)) {
              _tmpTargetAttachmentId = null;
            } else {
              _tmpTargetAttachmentId = _cursor.getString(_cursorIndexOfTargetAttachmentId);
            }
            final Integer _tmpTargetAttachmentIndex;
            if (_cursor.isNull(_cursorIndexOfTargetAttachmentIndex)) {
              _tmpTargetAttachmentIndex = null;
            } else {
              _tmpTargetAttachmentIndex = _cursor.getInt(_cursorIndexOfTargetAttachmentIndex);
            }
            final String _tmpTargetAttachmentType;
            if (_cursor.isNull(_cursorIndexOfTargetAttachmentType)) {
              _tmpTargetAttachmentType = null;
            } else {
              _tmpTargetAttachmentType = _cursor.getString(_cursorIndexOfTargetAttachmentType);
            }
            final String _tmpQuotedText;
            if (_cursor.isNull(_cursorIndexOfQuotedText)) {
              _tmpQuotedText = null;
            } else {
              _tmpQuotedText = _cursor.getString(_cursorIndexOfQuotedText);
            }
            final String _tmpQuotedAttachmentKind;
            if (_cursor.isNull(_cursorIndexOfQuotedAttachmentKind)) {
              _tmpQuotedAttachmentKind = null;
            } else {
              _tmpQuotedAttachmentKind = _cursor.getString(_cursorIndexOfQuotedAttachmentKind);
            }
            final String _tmpQuotedAttachmentName;
            if (_cursor.isNull(_cursorIndexOfQuotedAttachmentName)) {
              _tmpQuotedAttachmentName = null;
            } else {
              _tmpQuotedAttachmentName = _cursor.getString(_cursorIndexOfQuotedAttachmentName);
            }
            final String _tmpQuotedSenderAddress;
            if (_cursor.isNull(_cursorIndexOfQuotedSenderAddress)) {
              _tmpQuotedSenderAddress = null;
            } else {
              _tmpQuotedSenderAddress = _cursor.getString(_cursorIndexOfQuotedSenderAddress);
            }
            final Long _tmpQuotedCreatedAtMillis;
            if (_cursor.isNull(_cursorIndexOfQuotedCreatedAtMillis)) {
              _tmpQuotedCreatedAtMillis = null;
            } else {
              _tmpQuotedCreatedAtMillis = _cursor.getLong(_cursorIndexOfQuotedCreatedAtMillis);
            }
            final Double _tmpQuotedDurationSeconds;
            if (_cursor.isNull(_cursorIndexOfQuotedDurationSeconds)) {
              _tmpQuotedDurationSeconds = null;
            } else {
              _tmpQuotedDurationSeconds = _cursor.getDouble(_cursorIndexOfQuotedDurationSeconds);
            }
            final String _tmpQuotedThumbnailAssetId;
            if (_cursor.isNull(_cursorIndexOfQuotedThumbnailAssetId)) {
              _tmpQuotedThumbnailAssetId = null;
            } else {
              _tmpQuotedThumbnailAssetId = _cursor.getString(_cursorIndexOfQuotedThumbnailAssetId);
            }
            final String _tmpReactionEmoji;
            if (_cursor.isNull(_cursorIndexOfReactionEmoji)) {
              _tmpReactionEmoji = null;
            } else {
              _tmpReactionEmoji = _cursor.getString(_cursorIndexOfReactionEmoji);
            }
            final String _tmpReactionOperation;
            if (_cursor.isNull(_cursorIndexOfReactionOperation)) {
              _tmpReactionOperation = null;
            } else {
              _tmpReactionOperation = _cursor.getString(_cursorIndexOfReactionOperation);
            }
            final String _tmpEditedText;
            if (_cursor.isNull(_cursorIndexOfEditedText)) {
              _tmpEditedText = null;
            } else {
              _tmpEditedText = _cursor.getString(_cursorIndexOfEditedText);
            }
            final String _tmpCanonicalLinkUrl;
            if (_cursor.isNull(_cursorIndexOfCanonicalLinkUrl)) {
              _tmpCanonicalLinkUrl = null;
            } else {
              _tmpCanonicalLinkUrl = _cursor.getString(_cursorIndexOfCanonicalLinkUrl);
            }
            final String _tmpCanonicalLinkDomain;
            if (_cursor.isNull(_cursorIndexOfCanonicalLinkDomain)) {
              _tmpCanonicalLinkDomain = null;
            } else {
              _tmpCanonicalLinkDomain = _cursor.getString(_cursorIndexOfCanonicalLinkDomain);
            }
            final String _tmpSpecialKind;
            if (_cursor.isNull(_cursorIndexOfSpecialKind)) {
              _tmpSpecialKind = null;
            } else {
              _tmpSpecialKind = _cursor.getString(_cursorIndexOfSpecialKind);
            }
            // Decodes the three-state handshake flag. A NULL column gives null, 0 gives false, and
            // any non-zero value gives true, so a stored 1 reads back as true.
            final Boolean _tmpHandshakeIsResponse;
            final Integer _tmp_2;
            if (_cursor.isNull(_cursorIndexOfHandshakeIsResponse)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getInt(_cursorIndexOfHandshakeIsResponse);
            }
            if (_tmp_2 == null) {
              _tmpHandshakeIsResponse = null;
            } else {
              _tmpHandshakeIsResponse = _tmp_2 != 0;
            }
            final String _tmpHandshakeAlias;
            if (_cursor.isNull(_cursorIndexOfHandshakeAlias)) {
              _tmpHandshakeAlias = null;
            } else {
              _tmpHandshakeAlias = _cursor.getString(_cursorIndexOfHandshakeAlias);
            }
            final String _tmpPaymentAmountText;
            if (_cursor.isNull(_cursorIndexOfPaymentAmountText)) {
              _tmpPaymentAmountText = null;
            } else {
              _tmpPaymentAmountText = _cursor.getString(_cursorIndexOfPaymentAmountText);
            }
            // paymentAmountSompi is read as a boxed Long, so NULL stays null and a stored 0 reads
            // back as 0.
            final Long _tmpPaymentAmountSompi;
            if (_cursor.isNull(_cursorIndexOfPaymentAmountSompi)) {
              _tmpPaymentAmountSompi = null;
            } else {
              _tmpPaymentAmountSompi = _cursor.getLong(_cursorIndexOfPaymentAmountSompi);
            }
            final String _tmpPaymentNote;
            if (_cursor.isNull(_cursorIndexOfPaymentNote)) {
              _tmpPaymentNote = null;
            } else {
              _tmpPaymentNote = _cursor.getString(_cursorIndexOfPaymentNote);
            }
            final String _tmpPaymentRecipientAddress;
            if (_cursor.isNull(_cursorIndexOfPaymentRecipientAddress)) {
              _tmpPaymentRecipientAddress = null;
            } else {
              _tmpPaymentRecipientAddress = _cursor.getString(_cursorIndexOfPaymentRecipientAddress);
            }
            final Long _tmpPaymentExpiresAtMillis;
            if (_cursor.isNull(_cursorIndexOfPaymentExpiresAtMillis)) {
              _tmpPaymentExpiresAtMillis = null;
            } else {
              _tmpPaymentExpiresAtMillis = _cursor.getLong(_cursorIndexOfPaymentExpiresAtMillis);
            }
            final String _tmpPaymentTransactionId;
            if (_cursor.isNull(_cursorIndexOfPaymentTransactionId)) {
              _tmpPaymentTransactionId = null;
            } else {
              _tmpPaymentTransactionId = _cursor.getString(_cursorIndexOfPaymentTransactionId);
            }
            // paymentInvalid is read without an isNull check because it is always written as 0 or
            // 1.
            final boolean _tmpPaymentInvalid;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfPaymentInvalid);
            _tmpPaymentInvalid = _tmp_3 != 0;
            final String _tmpSystemEventKind;
            if (_cursor.isNull(_cursorIndexOfSystemEventKind)) {
              _tmpSystemEventKind = null;
            } else {
              _tmpSystemEventKind = _cursor.getString(_cursorIndexOfSystemEventKind);
            }
            final String _tmpSystemEventId;
            if (_cursor.isNull(_cursorIndexOfSystemEventId)) {
              _tmpSystemEventId = null;
            } else {
              _tmpSystemEventId = _cursor.getString(_cursorIndexOfSystemEventId);
            }
            final String _tmpSystemGroupName;
            if (_cursor.isNull(_cursorIndexOfSystemGroupName)) {
              _tmpSystemGroupName = null;
            } else {
              _tmpSystemGroupName = _cursor.getString(_cursorIndexOfSystemGroupName);
            }
            final String _tmpSystemActorAddress;
            if (_cursor.isNull(_cursorIndexOfSystemActorAddress)) {
              _tmpSystemActorAddress = null;
            } else {
              _tmpSystemActorAddress = _cursor.getString(_cursorIndexOfSystemActorAddress);
            }
            final String _tmpSystemTargetAddress;
            if (_cursor.isNull(_cursorIndexOfSystemTargetAddress)) {
              _tmpSystemTargetAddress = null;
            } else {
              _tmpSystemTargetAddress = _cursor.getString(_cursorIndexOfSystemTargetAddress);
            }
            final String _tmpSystemMessage;
            if (_cursor.isNull(_cursorIndexOfSystemMessage)) {
              _tmpSystemMessage = null;
            } else {
              _tmpSystemMessage = _cursor.getString(_cursorIndexOfSystemMessage);
            }
            // projectionVersion is read as an int, and sourceRevision is required text.
            final int _tmpProjectionVersion;
            _tmpProjectionVersion = _cursor.getInt(_cursorIndexOfProjectionVersion);
            final String _tmpSourceRevision;
            _tmpSourceRevision = _cursor.getString(_cursorIndexOfSourceRevision);
            final boolean _tmpInlineContentExpected;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfInlineContentExpected);
            _tmpInlineContentExpected = _tmp_4 != 0;
            final long _tmpMaterializationRevision;
            _tmpMaterializationRevision = _cursor.getLong(_cursorIndexOfMaterializationRevision);
            final long _tmpProjectedAtMillis;
            _tmpProjectedAtMillis = _cursor.getLong(_cursorIndexOfProjectedAtMillis);
            // Sixty-eight constructor arguments in declaration order. Adding a column means
            // updating the SQL, both bind methods and this call together.
            _result = new TimelinePayloadPresentationEntity(_tmpSourceKind,_tmpSourceId,_tmpSourceRowOrdinal,_tmpScopeKind,_tmpScopeId,_tmpSenderAddress,_tmpDirection,_tmpTransportPayloadType,_tmpSemanticType,_tmpPresentationKind,_tmpDisplayText,_tmpVisible,_tmpUnreadEligible,_tmpTxId,_tmpSourceStatus,_tmpCreatedAtMillis,_tmpExpiresAtMillis,_tmpFileId,_tmpFileName,_tmpMimeType,_tmpCaption,_tmpSizeBytes,_tmpSha256Hex,_tmpFileExtension,_tmpDurationSeconds,_tmpQualityTier,_tmpMediaAssetId,_tmpLocalPath,_tmpPreviewPath,_tmpMaterializationStatus,_tmpMaterializationError,_tmpTargetTxId,_tmpTargetAttachmentId,_tmpTargetAttachmentIndex,_tmpTargetAttachmentType,_tmpQuotedText,_tmpQuotedAttachmentKind,_tmpQuotedAttachmentName,_tmpQuotedSenderAddress,_tmpQuotedCreatedAtMillis,_tmpQuotedDurationSeconds,_tmpQuotedThumbnailAssetId,_tmpReactionEmoji,_tmpReactionOperation,_tmpEditedText,_tmpCanonicalLinkUrl,_tmpCanonicalLinkDomain,_tmpSpecialKind,_tmpHandshakeIsResponse,_tmpHandshakeAlias,_tmpPaymentAmountText,_tmpPaymentAmountSompi,_tmpPaymentNote,_tmpPaymentRecipientAddress,_tmpPaymentExpiresAtMillis,_tmpPaymentTransactionId,_tmpPaymentInvalid,_tmpSystemEventKind,_tmpSystemEventId,_tmpSystemGroupName,_tmpSystemActorAddress,_tmpSystemTargetAddress,_tmpSystemMessage,_tmpProjectionVersion,_tmpSourceRevision,_tmpInlineContentExpected,_tmpMaterializationRevision,_tmpProjectedAtMillis);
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

  // Returns the asset binding for the three-part key ownerKind, ownerId and role, or null. The
  // arguments are bound in WHERE order.
  @Override
  public Object fastAttachmentTimelineAssetBindingForWrite(final String ownerKind,
      final String ownerId, final String role,
      final Continuation<? super PresentationAssetBindingEntity> $completion) {
    // The key columns match the update adapter's WHERE for presentation_asset_bindings, so this
    // finds the row that an upsert of the same key would update.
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
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<PresentationAssetBindingEntity>() {
      @Override
      @Nullable
      public PresentationAssetBindingEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfOwnerKind = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerKind");
          final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerId");
          final int _cursorIndexOfRole = CursorUtil.getColumnIndexOrThrow(_cursor, "role");
          // assetId and contentSha256Hex are the nullable columns. The others are read directly,
          // as the write paths always supply them.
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
            // revisionCounter is read as a long, and revisionId and revisionKind are required
            // strings.
            final long _tmpRevisionCounter;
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
    }, $completion);
  }

  // Returns the presentation asset for assetId, or null when none exists. It maps eleven columns,
  // including an optional inline BLOB.
  @Override
  public Object fastAttachmentTimelineAssetForReadback(final String assetId,
      final Continuation<? super PresentationAssetEntity> $completion) {
    final String _sql = "SELECT * FROM presentation_assets WHERE assetId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, assetId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<PresentationAssetEntity>() {
      @Override
      @Nullable
      public PresentationAssetEntity call() throws Exception {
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
            // width and height come back as boxed Integers, so unknown dimensions stay null rather
            // than reading as 0.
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
            final long _tmpByteCount;
            _tmpByteCount = _cursor.getLong(_cursorIndexOfByteCount);
            // compactBytes is checked with isNull, so an asset stored without inline bytes yields
            // null instead of an empty array.
            final byte[] _tmpCompactBytes;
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
    }, $completion);
  }

  // Calls the interface's default body directly, passing this DAO and the caller's continuation.
  // Unlike upsert or markMaterialized, this class adds no withTransaction wrapper here, so any
  // transaction boundary comes from the default body itself.
  @Override
  public Object applyTimelineFullContentMutation(final TimelineFullContentMutation mutation,
      final Continuation<? super Unit> $completion) {
    return FastAttachmentDao.DefaultImpls.applyTimelineFullContentMutation(FastAttachmentDao_Impl.this, mutation, $completion);
  }

  // Hands the transport straight to the interface's default body with no transaction added here.
  // The single-row SQL write lives in upsertTimelineAttachmentTransportRaw.
  @Override
  public Object applyTimelineAttachmentTransport(final TimelineAttachmentTransportEntity transport,
      final Continuation<? super Unit> $completion) {
    return FastAttachmentDao.DefaultImpls.applyTimelineAttachmentTransport(FastAttachmentDao_Impl.this, transport, $completion);
  }

  // Passes both the new bundle and the presentation row read before the raw write through to the
  // default body unchanged. This class opens no transaction for the call.
  @Override
  public Object replaceFastAttachmentTimelineProjection(final TimelineProjectionBundle bundle,
      final TimelinePayloadPresentationEntity existingBeforeRawWrite,
      final Continuation<? super Unit> $completion) {
    return FastAttachmentDao.DefaultImpls.replaceFastAttachmentTimelineProjection(FastAttachmentDao_Impl.this, bundle, existingBeforeRawWrite, $completion);
  }

  // Returns an empty list because every column above maps with built-in bindings: strings, longs,
  // doubles, blobs and 0/1 booleans. Room therefore needs no type converter for this DAO.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
