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
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import java.lang.Boolean;
import java.lang.Class;
import java.lang.Double;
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
public final class GroupMessageDao_Impl implements GroupMessageDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<GroupMessageEntity> __insertionAdapterOfGroupMessageEntity;

  private final EntityInsertionAdapter<TimelineWaveformSampleEntity> __insertionAdapterOfTimelineWaveformSampleEntity;

  private final EntityInsertionAdapter<PresentationAssetEntity> __insertionAdapterOfPresentationAssetEntity;

  private final EntityInsertionAdapter<PresentationAssetBindingEntity> __insertionAdapterOfPresentationAssetBindingEntity;

  private final EntityInsertionAdapter<TimelinePayloadPresentationEntity> __insertionAdapterOfTimelinePayloadPresentationEntity;

  private final SharedSQLiteStatement __preparedStmtOfAttachOutboundGroupTxId;

  private final SharedSQLiteStatement __preparedStmtOfRepairAcceptedOutboundGroupTxIds;

  private final SharedSQLiteStatement __preparedStmtOfUpdateOverviewEditTarget;

  private final SharedSQLiteStatement __preparedStmtOfHideOverviewDeleteTarget;

  private final SharedSQLiteStatement __preparedStmtOfDeleteGroupTimelineWaveformRaw;

  private final SharedSQLiteStatement __preparedStmtOfDedupeByStableKeyForGroup;

  private final SharedSQLiteStatement __preparedStmtOfDeleteBefore;

  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  private final EntityUpsertionAdapter<TimelineAttachmentTransportEntity> __upsertionAdapterOfTimelineAttachmentTransportEntity;

  private final EntityUpsertionAdapter<TimelineFullContentAssetEntity> __upsertionAdapterOfTimelineFullContentAssetEntity;

  private final EntityUpsertionAdapter<TimelineFullContentBindingEntity> __upsertionAdapterOfTimelineFullContentBindingEntity;

  public GroupMessageDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGroupMessageEntity = new EntityInsertionAdapter<GroupMessageEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `group_messages` (`id`,`groupId`,`groupMessageId`,`txId`,`senderAddress`,`payload`,`payloadType`,`direction`,`isSystem`,`createdAtMillis`,`overviewProjectionVersion`,`overviewPreviewKind`,`overviewPreviewText`,`overviewVisible`,`overviewUnreadEligible`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final GroupMessageEntity entity) {
        statement.bindLong(1, entity.getId());
        if (entity.getGroupId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getGroupId());
        }
        if (entity.getGroupMessageId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getGroupMessageId());
        }
        if (entity.getTxId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getTxId());
        }
        if (entity.getSenderAddress() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getSenderAddress());
        }
        if (entity.getPayload() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getPayload());
        }
        if (entity.getPayloadType() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getPayloadType());
        }
        if (entity.getDirection() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getDirection());
        }
        final int _tmp = entity.isSystem() ? 1 : 0;
        statement.bindLong(9, _tmp);
        statement.bindLong(10, entity.getCreatedAtMillis());
        statement.bindLong(11, entity.getOverviewProjectionVersion());
        if (entity.getOverviewPreviewKind() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getOverviewPreviewKind());
        }
        if (entity.getOverviewPreviewText() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getOverviewPreviewText());
        }
        final int _tmp_1 = entity.getOverviewVisible() ? 1 : 0;
        statement.bindLong(14, _tmp_1);
        final int _tmp_2 = entity.getOverviewUnreadEligible() ? 1 : 0;
        statement.bindLong(15, _tmp_2);
      }
    };
    this.__insertionAdapterOfTimelineWaveformSampleEntity = new EntityInsertionAdapter<TimelineWaveformSampleEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR ABORT INTO `timeline_waveform_samples` (`sourceKind`,`sourceId`,`sampleIndex`,`amplitude`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final TimelineWaveformSampleEntity entity) {
        if (entity.getSourceKind() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getSourceKind());
        }
        if (entity.getSourceId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getSourceId());
        }
        statement.bindLong(3, entity.getSampleIndex());
        statement.bindDouble(4, entity.getAmplitude());
      }
    };
    this.__insertionAdapterOfPresentationAssetEntity = new EntityInsertionAdapter<PresentationAssetEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `presentation_assets` (`assetId`,`kind`,`contentSha256Hex`,`mimeType`,`width`,`height`,`byteCount`,`compactBytes`,`managedLocalPath`,`createdAtMillis`,`updatedAtMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PresentationAssetEntity entity) {
        if (entity.getAssetId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getAssetId());
        }
        if (entity.getKind() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getKind());
        }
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
      }
    };
    this.__insertionAdapterOfPresentationAssetBindingEntity = new EntityInsertionAdapter<PresentationAssetBindingEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `presentation_asset_bindings` (`ownerKind`,`ownerId`,`role`,`assetId`,`revisionCounter`,`revisionId`,`revisionKind`,`contentSha256Hex`,`state`,`sourceUpdatedAtMillis`,`boundAtMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PresentationAssetBindingEntity entity) {
        if (entity.getOwnerKind() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getOwnerKind());
        }
        if (entity.getOwnerId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getOwnerId());
        }
        if (entity.getRole() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getRole());
        }
        if (entity.getAssetId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getAssetId());
        }
        statement.bindLong(5, entity.getRevisionCounter());
        if (entity.getRevisionId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getRevisionId());
        }
        if (entity.getRevisionKind() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getRevisionKind());
        }
        if (entity.getContentSha256Hex() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getContentSha256Hex());
        }
        if (entity.getState() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getState());
        }
        statement.bindLong(10, entity.getSourceUpdatedAtMillis());
        statement.bindLong(11, entity.getBoundAtMillis());
      }
    };
    this.__insertionAdapterOfTimelinePayloadPresentationEntity = new EntityInsertionAdapter<TimelinePayloadPresentationEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `timeline_payload_presentations` (`sourceKind`,`sourceId`,`sourceRowOrdinal`,`scopeKind`,`scopeId`,`senderAddress`,`direction`,`transportPayloadType`,`semanticType`,`presentationKind`,`displayText`,`visible`,`unreadEligible`,`txId`,`sourceStatus`,`createdAtMillis`,`expiresAtMillis`,`fileId`,`fileName`,`mimeType`,`caption`,`sizeBytes`,`sha256Hex`,`fileExtension`,`durationSeconds`,`qualityTier`,`mediaAssetId`,`localPath`,`previewPath`,`materializationStatus`,`materializationError`,`targetTxId`,`targetAttachmentId`,`targetAttachmentIndex`,`targetAttachmentType`,`quotedText`,`quotedAttachmentKind`,`quotedAttachmentName`,`quotedSenderAddress`,`quotedCreatedAtMillis`,`quotedDurationSeconds`,`quotedThumbnailAssetId`,`reactionEmoji`,`reactionOperation`,`editedText`,`canonicalLinkUrl`,`canonicalLinkDomain`,`specialKind`,`handshakeIsResponse`,`handshakeAlias`,`paymentAmountText`,`paymentAmountSompi`,`paymentNote`,`paymentRecipientAddress`,`paymentExpiresAtMillis`,`paymentTransactionId`,`paymentInvalid`,`systemEventKind`,`systemEventId`,`systemGroupName`,`systemActorAddress`,`systemTargetAddress`,`systemMessage`,`projectionVersion`,`sourceRevision`,`inlineContentExpected`,`materializationRevision`,`projectedAtMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final TimelinePayloadPresentationEntity entity) {
        if (entity.getSourceKind() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getSourceKind());
        }
        if (entity.getSourceId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getSourceId());
        }
        statement.bindLong(3, entity.getSourceRowOrdinal());
        if (entity.getScopeKind() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getScopeKind());
        }
        if (entity.getScopeId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getScopeId());
        }
        if (entity.getSenderAddress() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getSenderAddress());
        }
        if (entity.getDirection() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getDirection());
        }
        if (entity.getTransportPayloadType() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getTransportPayloadType());
        }
        if (entity.getSemanticType() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getSemanticType());
        }
        if (entity.getPresentationKind() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getPresentationKind());
        }
        if (entity.getDisplayText() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getDisplayText());
        }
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
        final Integer _tmp_2 = entity.getHandshakeIsResponse() == null ? null : (entity.getHandshakeIsResponse() ? 1 : 0);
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
        statement.bindLong(64, entity.getProjectionVersion());
        if (entity.getSourceRevision() == null) {
          statement.bindNull(65);
        } else {
          statement.bindString(65, entity.getSourceRevision());
        }
        final int _tmp_4 = entity.getInlineContentExpected() ? 1 : 0;
        statement.bindLong(66, _tmp_4);
        statement.bindLong(67, entity.getMaterializationRevision());
        statement.bindLong(68, entity.getProjectedAtMillis());
      }
    };
    this.__preparedStmtOfAttachOutboundGroupTxId = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE group_messages SET txId = ? WHERE groupId = ? AND groupMessageId = ? AND direction = 'out' AND (txId IS NULL OR trim(txId) = '')";
        return _query;
      }
    };
    this.__preparedStmtOfRepairAcceptedOutboundGroupTxIds = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE group_messages SET txId = groupMessageId WHERE groupId = ? AND direction = 'out' AND (txId IS NULL OR trim(txId) = '') AND groupMessageId IS NOT NULL AND trim(groupMessageId) <> ''";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateOverviewEditTarget = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE group_messages SET overviewPreviewText = ?, overviewProjectionVersion = ? WHERE groupId = ? AND (lower(trim(txId)) = ? OR lower(trim(groupMessageId)) = ?)";
        return _query;
      }
    };
    this.__preparedStmtOfHideOverviewDeleteTarget = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE group_messages SET overviewVisible = 0, overviewProjectionVersion = ? WHERE groupId = ? AND (lower(trim(txId)) = ? OR lower(trim(groupMessageId)) = ?)";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteGroupTimelineWaveformRaw = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM timeline_waveform_samples WHERE sourceKind = ? AND sourceId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDedupeByStableKeyForGroup = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM group_messages WHERE groupId = ? AND id NOT IN (SELECT MIN(id) FROM group_messages WHERE groupId = ? GROUP BY COALESCE(NULLIF(trim(groupMessageId), ''), NULLIF(trim(txId), ''), CAST(id AS TEXT)))";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteBefore = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM group_messages WHERE groupId = ? AND createdAtMillis < ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM group_messages";
        return _query;
      }
    };
    this.__upsertionAdapterOfTimelineAttachmentTransportEntity = new EntityUpsertionAdapter<TimelineAttachmentTransportEntity>(new EntityInsertionAdapter<TimelineAttachmentTransportEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT INTO `timeline_attachment_transports` (`sourceKind`,`sourceId`,`sourceRevision`,`downloadUrl`,`keyBase64`,`relayUser`,`relayPassword`,`projectedAtMillis`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final TimelineAttachmentTransportEntity entity) {
        if (entity.getSourceKind() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getSourceKind());
        }
        if (entity.getSourceId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getSourceId());
        }
        if (entity.getSourceRevision() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getSourceRevision());
        }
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
      }
    }, new EntityDeletionOrUpdateAdapter<TimelineAttachmentTransportEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "UPDATE `timeline_attachment_transports` SET `sourceKind` = ?,`sourceId` = ?,`sourceRevision` = ?,`downloadUrl` = ?,`keyBase64` = ?,`relayUser` = ?,`relayPassword` = ?,`projectedAtMillis` = ? WHERE `sourceKind` = ? AND `sourceId` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final TimelineAttachmentTransportEntity entity) {
        if (entity.getSourceKind() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getSourceKind());
        }
        if (entity.getSourceId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getSourceId());
        }
        if (entity.getSourceRevision() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getSourceRevision());
        }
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
        if (entity.getSourceKind() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getSourceKind());
        }
        if (entity.getSourceId() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getSourceId());
        }
      }
    });
    this.__upsertionAdapterOfTimelineFullContentAssetEntity = new EntityUpsertionAdapter<TimelineFullContentAssetEntity>(new EntityInsertionAdapter<TimelineFullContentAssetEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT INTO `timeline_full_content_assets` (`assetId`,`contentSha256Hex`,`mimeType`,`byteCount`,`contentBytes`,`createdAtMillis`,`updatedAtMillis`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final TimelineFullContentAssetEntity entity) {
        if (entity.getAssetId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getAssetId());
        }
        if (entity.getContentSha256Hex() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getContentSha256Hex());
        }
        if (entity.getMimeType() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getMimeType());
        }
        statement.bindLong(4, entity.getByteCount());
        if (entity.getContentBytes() == null) {
          statement.bindNull(5);
        } else {
          statement.bindBlob(5, entity.getContentBytes());
        }
        statement.bindLong(6, entity.getCreatedAtMillis());
        statement.bindLong(7, entity.getUpdatedAtMillis());
      }
    }, new EntityDeletionOrUpdateAdapter<TimelineFullContentAssetEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "UPDATE `timeline_full_content_assets` SET `assetId` = ?,`contentSha256Hex` = ?,`mimeType` = ?,`byteCount` = ?,`contentBytes` = ?,`createdAtMillis` = ?,`updatedAtMillis` = ? WHERE `assetId` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final TimelineFullContentAssetEntity entity) {
        if (entity.getAssetId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getAssetId());
        }
        if (entity.getContentSha256Hex() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getContentSha256Hex());
        }
        if (entity.getMimeType() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getMimeType());
        }
        statement.bindLong(4, entity.getByteCount());
        if (entity.getContentBytes() == null) {
          statement.bindNull(5);
        } else {
          statement.bindBlob(5, entity.getContentBytes());
        }
        statement.bindLong(6, entity.getCreatedAtMillis());
        statement.bindLong(7, entity.getUpdatedAtMillis());
        if (entity.getAssetId() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getAssetId());
        }
      }
    });
    this.__upsertionAdapterOfTimelineFullContentBindingEntity = new EntityUpsertionAdapter<TimelineFullContentBindingEntity>(new EntityInsertionAdapter<TimelineFullContentBindingEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT INTO `timeline_full_content_bindings` (`sourceKind`,`sourceId`,`role`,`assetId`,`sourceRevision`,`contentSha256Hex`,`state`,`debtCode`,`boundAtMillis`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final TimelineFullContentBindingEntity entity) {
        if (entity.getSourceKind() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getSourceKind());
        }
        if (entity.getSourceId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getSourceId());
        }
        if (entity.getRole() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getRole());
        }
        if (entity.getAssetId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getAssetId());
        }
        if (entity.getSourceRevision() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getSourceRevision());
        }
        if (entity.getContentSha256Hex() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getContentSha256Hex());
        }
        if (entity.getState() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getState());
        }
        if (entity.getDebtCode() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getDebtCode());
        }
        statement.bindLong(9, entity.getBoundAtMillis());
      }
    }, new EntityDeletionOrUpdateAdapter<TimelineFullContentBindingEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "UPDATE `timeline_full_content_bindings` SET `sourceKind` = ?,`sourceId` = ?,`role` = ?,`assetId` = ?,`sourceRevision` = ?,`contentSha256Hex` = ?,`state` = ?,`debtCode` = ?,`boundAtMillis` = ? WHERE `sourceKind` = ? AND `sourceId` = ? AND `role` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final TimelineFullContentBindingEntity entity) {
        if (entity.getSourceKind() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getSourceKind());
        }
        if (entity.getSourceId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getSourceId());
        }
        if (entity.getRole() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getRole());
        }
        if (entity.getAssetId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getAssetId());
        }
        if (entity.getSourceRevision() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getSourceRevision());
        }
        if (entity.getContentSha256Hex() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getContentSha256Hex());
        }
        if (entity.getState() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getState());
        }
        if (entity.getDebtCode() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getDebtCode());
        }
        statement.bindLong(9, entity.getBoundAtMillis());
        if (entity.getSourceKind() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getSourceKind());
        }
        if (entity.getSourceId() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getSourceId());
        }
        if (entity.getRole() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getRole());
        }
      }
    });
  }

  @Override
  public Object upsertRaw(final GroupMessageEntity message, final Continuation<? super Unit> arg1) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfGroupMessageEntity.insert(message);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, arg1);
  }

  @Override
  public Object insertGroupTimelineWaveformRaw(final List<TimelineWaveformSampleEntity> samples,
      final Continuation<? super Unit> arg1) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfTimelineWaveformSampleEntity.insert(samples);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, arg1);
  }

  @Override
  public Object upsertGroupTimelineAssetRaw(final PresentationAssetEntity asset,
      final Continuation<? super Unit> arg1) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfPresentationAssetEntity.insert(asset);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, arg1);
  }

  @Override
  public Object upsertGroupTimelineAssetBindingRaw(final PresentationAssetBindingEntity binding,
      final Continuation<? super Unit> arg1) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfPresentationAssetBindingEntity.insert(binding);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, arg1);
  }

  @Override
  public Object upsertGroupTimelinePresentationRaw(
      final TimelinePayloadPresentationEntity presentation, final Continuation<? super Unit> arg1) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfTimelinePayloadPresentationEntity.insert(presentation);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, arg1);
  }

  @Override
  public Object replaceGroupTimelineProjection(final TimelineProjectionBundle bundle,
      final TimelinePayloadPresentationEntity existingBeforeRawWrite,
      final Continuation<? super Unit> arg2) {
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> GroupMessageDao.DefaultImpls.replaceGroupTimelineProjection(GroupMessageDao_Impl.this, bundle, existingBeforeRawWrite, __cont), arg2);
  }

  @Override
  public Object attachOutboundGroupTxId(final String groupId, final String groupMessageId,
      final String txId, final Continuation<? super Integer> arg3) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfAttachOutboundGroupTxId.acquire();
        int _argIndex = 1;
        if (txId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, txId);
        }
        _argIndex = 2;
        if (groupId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, groupId);
        }
        _argIndex = 3;
        if (groupMessageId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, groupMessageId);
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
          __preparedStmtOfAttachOutboundGroupTxId.release(_stmt);
        }
      }
    }, arg3);
  }

  @Override
  public Object repairAcceptedOutboundGroupTxIds(final String groupId,
      final Continuation<? super Integer> arg1) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfRepairAcceptedOutboundGroupTxIds.acquire();
        int _argIndex = 1;
        if (groupId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, groupId);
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
          __preparedStmtOfRepairAcceptedOutboundGroupTxIds.release(_stmt);
        }
      }
    }, arg1);
  }

  @Override
  public Object updateOverviewEditTarget(final String groupId, final String targetId,
      final String previewText, final int projectionVersion,
      final Continuation<? super Integer> arg4) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateOverviewEditTarget.acquire();
        int _argIndex = 1;
        if (previewText == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, previewText);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, projectionVersion);
        _argIndex = 3;
        if (groupId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, groupId);
        }
        _argIndex = 4;
        if (targetId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, targetId);
        }
        _argIndex = 5;
        if (targetId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, targetId);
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
          __preparedStmtOfUpdateOverviewEditTarget.release(_stmt);
        }
      }
    }, arg4);
  }

  @Override
  public Object hideOverviewDeleteTarget(final String groupId, final String targetId,
      final int projectionVersion, final Continuation<? super Integer> arg3) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfHideOverviewDeleteTarget.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, projectionVersion);
        _argIndex = 2;
        if (groupId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, groupId);
        }
        _argIndex = 3;
        if (targetId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, targetId);
        }
        _argIndex = 4;
        if (targetId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, targetId);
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
          __preparedStmtOfHideOverviewDeleteTarget.release(_stmt);
        }
      }
    }, arg3);
  }

  @Override
  public Object deleteGroupTimelineWaveformRaw(final String sourceKind, final String sourceId,
      final Continuation<? super Integer> arg2) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteGroupTimelineWaveformRaw.acquire();
        int _argIndex = 1;
        if (sourceKind == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, sourceKind);
        }
        _argIndex = 2;
        if (sourceId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, sourceId);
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
          __preparedStmtOfDeleteGroupTimelineWaveformRaw.release(_stmt);
        }
      }
    }, arg2);
  }

  @Override
  public Object dedupeByStableKeyForGroup(final String groupId,
      final Continuation<? super Integer> arg1) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDedupeByStableKeyForGroup.acquire();
        int _argIndex = 1;
        if (groupId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, groupId);
        }
        _argIndex = 2;
        if (groupId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, groupId);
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
          __preparedStmtOfDedupeByStableKeyForGroup.release(_stmt);
        }
      }
    }, arg1);
  }

  @Override
  public Object deleteBefore(final String groupId, final long cutoffMillis,
      final Continuation<? super Integer> arg2) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBefore.acquire();
        int _argIndex = 1;
        if (groupId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, groupId);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, cutoffMillis);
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
          __preparedStmtOfDeleteBefore.release(_stmt);
        }
      }
    }, arg2);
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
  public Object upsertTimelineAttachmentTransportRaw(
      final TimelineAttachmentTransportEntity transport, final Continuation<? super Unit> arg1) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __upsertionAdapterOfTimelineAttachmentTransportEntity.upsert(transport);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, arg1);
  }

  @Override
  public Object upsertTimelineFullContentAssetRaw(final TimelineFullContentAssetEntity asset,
      final Continuation<? super Unit> arg1) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __upsertionAdapterOfTimelineFullContentAssetEntity.upsert(asset);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, arg1);
  }

  @Override
  public Object upsertTimelineFullContentBindingRaw(final TimelineFullContentBindingEntity binding,
      final Continuation<? super Unit> arg1) {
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
    }, arg1);
  }

  @Override
  public Object timelineFullContentBindingForWrite(final String sourceKind, final String sourceId,
      final String role, final Continuation<? super TimelineFullContentBindingEntity> arg3) {
    final String _sql = "\n"
            + "        SELECT * FROM timeline_full_content_bindings\n"
            + "        WHERE sourceKind = ? AND sourceId = ? AND role = ?\n"
            + "        LIMIT 1\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (sourceKind == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, sourceKind);
    }
    _argIndex = 2;
    if (sourceId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, sourceId);
    }
    _argIndex = 3;
    if (role == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, role);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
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
            if (_cursor.isNull(_cursorIndexOfSourceKind)) {
              _tmpSourceKind = null;
            } else {
              _tmpSourceKind = _cursor.getString(_cursorIndexOfSourceKind);
            }
            final String _tmpSourceId;
            if (_cursor.isNull(_cursorIndexOfSourceId)) {
              _tmpSourceId = null;
            } else {
              _tmpSourceId = _cursor.getString(_cursorIndexOfSourceId);
            }
            final String _tmpRole;
            if (_cursor.isNull(_cursorIndexOfRole)) {
              _tmpRole = null;
            } else {
              _tmpRole = _cursor.getString(_cursorIndexOfRole);
            }
            final String _tmpAssetId;
            if (_cursor.isNull(_cursorIndexOfAssetId)) {
              _tmpAssetId = null;
            } else {
              _tmpAssetId = _cursor.getString(_cursorIndexOfAssetId);
            }
            final String _tmpSourceRevision;
            if (_cursor.isNull(_cursorIndexOfSourceRevision)) {
              _tmpSourceRevision = null;
            } else {
              _tmpSourceRevision = _cursor.getString(_cursorIndexOfSourceRevision);
            }
            final String _tmpContentSha256Hex;
            if (_cursor.isNull(_cursorIndexOfContentSha256Hex)) {
              _tmpContentSha256Hex = null;
            } else {
              _tmpContentSha256Hex = _cursor.getString(_cursorIndexOfContentSha256Hex);
            }
            final String _tmpState;
            if (_cursor.isNull(_cursorIndexOfState)) {
              _tmpState = null;
            } else {
              _tmpState = _cursor.getString(_cursorIndexOfState);
            }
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
    }, arg3);
  }

  @Override
  public Object timelineFullContentAssetForReadback(final String assetId,
      final Continuation<? super TimelineFullContentAssetEntity> arg1) {
    final String _sql = "SELECT * FROM timeline_full_content_assets WHERE assetId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (assetId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, assetId);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<TimelineFullContentAssetEntity>() {
      @Override
      @Nullable
      public TimelineFullContentAssetEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfAssetId = CursorUtil.getColumnIndexOrThrow(_cursor, "assetId");
          final int _cursorIndexOfContentSha256Hex = CursorUtil.getColumnIndexOrThrow(_cursor, "contentSha256Hex");
          final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
          final int _cursorIndexOfByteCount = CursorUtil.getColumnIndexOrThrow(_cursor, "byteCount");
          final int _cursorIndexOfContentBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "contentBytes");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final TimelineFullContentAssetEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpAssetId;
            if (_cursor.isNull(_cursorIndexOfAssetId)) {
              _tmpAssetId = null;
            } else {
              _tmpAssetId = _cursor.getString(_cursorIndexOfAssetId);
            }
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
            final long _tmpByteCount;
            _tmpByteCount = _cursor.getLong(_cursorIndexOfByteCount);
            final byte[] _tmpContentBytes;
            if (_cursor.isNull(_cursorIndexOfContentBytes)) {
              _tmpContentBytes = null;
            } else {
              _tmpContentBytes = _cursor.getBlob(_cursorIndexOfContentBytes);
            }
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
          _cursor.close();
          _statement.release();
        }
      }
    }, arg1);
  }

  @Override
  public Object visibleMessagesBefore(final String groupId, final long minimumCreatedAtMillis,
      final long beforeCreatedAtMillis, final long beforeId, final int limit,
      final Continuation<? super List<GroupMessageEntity>> arg5) {
    final String _sql = "SELECT * FROM group_messages WHERE groupId = ? AND createdAtMillis >= ? AND (createdAtMillis < ? OR (createdAtMillis = ? AND id < ?)) AND payloadType = 'chat' AND overviewVisible = 1 AND trim(payload) <> '' ORDER BY createdAtMillis DESC, id DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 6);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, minimumCreatedAtMillis);
    _argIndex = 3;
    _statement.bindLong(_argIndex, beforeCreatedAtMillis);
    _argIndex = 4;
    _statement.bindLong(_argIndex, beforeCreatedAtMillis);
    _argIndex = 5;
    _statement.bindLong(_argIndex, beforeId);
    _argIndex = 6;
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<GroupMessageEntity>>() {
      @Override
      @NonNull
      public List<GroupMessageEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfGroupMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupMessageId");
          final int _cursorIndexOfTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "txId");
          final int _cursorIndexOfSenderAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "senderAddress");
          final int _cursorIndexOfPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "payload");
          final int _cursorIndexOfPayloadType = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadType");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfIsSystem = CursorUtil.getColumnIndexOrThrow(_cursor, "isSystem");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfOverviewProjectionVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewProjectionVersion");
          final int _cursorIndexOfOverviewPreviewKind = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewPreviewKind");
          final int _cursorIndexOfOverviewPreviewText = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewPreviewText");
          final int _cursorIndexOfOverviewVisible = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewVisible");
          final int _cursorIndexOfOverviewUnreadEligible = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewUnreadEligible");
          final List<GroupMessageEntity> _result = new ArrayList<GroupMessageEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final GroupMessageEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpGroupId;
            if (_cursor.isNull(_cursorIndexOfGroupId)) {
              _tmpGroupId = null;
            } else {
              _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
            }
            final String _tmpGroupMessageId;
            if (_cursor.isNull(_cursorIndexOfGroupMessageId)) {
              _tmpGroupMessageId = null;
            } else {
              _tmpGroupMessageId = _cursor.getString(_cursorIndexOfGroupMessageId);
            }
            final String _tmpTxId;
            if (_cursor.isNull(_cursorIndexOfTxId)) {
              _tmpTxId = null;
            } else {
              _tmpTxId = _cursor.getString(_cursorIndexOfTxId);
            }
            final String _tmpSenderAddress;
            if (_cursor.isNull(_cursorIndexOfSenderAddress)) {
              _tmpSenderAddress = null;
            } else {
              _tmpSenderAddress = _cursor.getString(_cursorIndexOfSenderAddress);
            }
            final String _tmpPayload;
            if (_cursor.isNull(_cursorIndexOfPayload)) {
              _tmpPayload = null;
            } else {
              _tmpPayload = _cursor.getString(_cursorIndexOfPayload);
            }
            final String _tmpPayloadType;
            if (_cursor.isNull(_cursorIndexOfPayloadType)) {
              _tmpPayloadType = null;
            } else {
              _tmpPayloadType = _cursor.getString(_cursorIndexOfPayloadType);
            }
            final String _tmpDirection;
            if (_cursor.isNull(_cursorIndexOfDirection)) {
              _tmpDirection = null;
            } else {
              _tmpDirection = _cursor.getString(_cursorIndexOfDirection);
            }
            final boolean _tmpIsSystem;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsSystem);
            _tmpIsSystem = _tmp != 0;
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final int _tmpOverviewProjectionVersion;
            _tmpOverviewProjectionVersion = _cursor.getInt(_cursorIndexOfOverviewProjectionVersion);
            final String _tmpOverviewPreviewKind;
            if (_cursor.isNull(_cursorIndexOfOverviewPreviewKind)) {
              _tmpOverviewPreviewKind = null;
            } else {
              _tmpOverviewPreviewKind = _cursor.getString(_cursorIndexOfOverviewPreviewKind);
            }
            final String _tmpOverviewPreviewText;
            if (_cursor.isNull(_cursorIndexOfOverviewPreviewText)) {
              _tmpOverviewPreviewText = null;
            } else {
              _tmpOverviewPreviewText = _cursor.getString(_cursorIndexOfOverviewPreviewText);
            }
            final boolean _tmpOverviewVisible;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfOverviewVisible);
            _tmpOverviewVisible = _tmp_1 != 0;
            final boolean _tmpOverviewUnreadEligible;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfOverviewUnreadEligible);
            _tmpOverviewUnreadEligible = _tmp_2 != 0;
            _item = new GroupMessageEntity(_tmpId,_tmpGroupId,_tmpGroupMessageId,_tmpTxId,_tmpSenderAddress,_tmpPayload,_tmpPayloadType,_tmpDirection,_tmpIsSystem,_tmpCreatedAtMillis,_tmpOverviewProjectionVersion,_tmpOverviewPreviewKind,_tmpOverviewPreviewText,_tmpOverviewVisible,_tmpOverviewUnreadEligible);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, arg5);
  }

  @Override
  public Object candidateSelfJoinEvents(final String groupId, final String address, final int limit,
      final Continuation<? super List<GroupMessageEntity>> arg3) {
    final String _sql = "SELECT * FROM group_messages WHERE groupId = ? AND senderAddress = ? ORDER BY createdAtMillis DESC, id DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    _argIndex = 2;
    if (address == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, address);
    }
    _argIndex = 3;
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<GroupMessageEntity>>() {
      @Override
      @NonNull
      public List<GroupMessageEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfGroupMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupMessageId");
          final int _cursorIndexOfTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "txId");
          final int _cursorIndexOfSenderAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "senderAddress");
          final int _cursorIndexOfPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "payload");
          final int _cursorIndexOfPayloadType = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadType");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfIsSystem = CursorUtil.getColumnIndexOrThrow(_cursor, "isSystem");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfOverviewProjectionVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewProjectionVersion");
          final int _cursorIndexOfOverviewPreviewKind = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewPreviewKind");
          final int _cursorIndexOfOverviewPreviewText = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewPreviewText");
          final int _cursorIndexOfOverviewVisible = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewVisible");
          final int _cursorIndexOfOverviewUnreadEligible = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewUnreadEligible");
          final List<GroupMessageEntity> _result = new ArrayList<GroupMessageEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final GroupMessageEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpGroupId;
            if (_cursor.isNull(_cursorIndexOfGroupId)) {
              _tmpGroupId = null;
            } else {
              _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
            }
            final String _tmpGroupMessageId;
            if (_cursor.isNull(_cursorIndexOfGroupMessageId)) {
              _tmpGroupMessageId = null;
            } else {
              _tmpGroupMessageId = _cursor.getString(_cursorIndexOfGroupMessageId);
            }
            final String _tmpTxId;
            if (_cursor.isNull(_cursorIndexOfTxId)) {
              _tmpTxId = null;
            } else {
              _tmpTxId = _cursor.getString(_cursorIndexOfTxId);
            }
            final String _tmpSenderAddress;
            if (_cursor.isNull(_cursorIndexOfSenderAddress)) {
              _tmpSenderAddress = null;
            } else {
              _tmpSenderAddress = _cursor.getString(_cursorIndexOfSenderAddress);
            }
            final String _tmpPayload;
            if (_cursor.isNull(_cursorIndexOfPayload)) {
              _tmpPayload = null;
            } else {
              _tmpPayload = _cursor.getString(_cursorIndexOfPayload);
            }
            final String _tmpPayloadType;
            if (_cursor.isNull(_cursorIndexOfPayloadType)) {
              _tmpPayloadType = null;
            } else {
              _tmpPayloadType = _cursor.getString(_cursorIndexOfPayloadType);
            }
            final String _tmpDirection;
            if (_cursor.isNull(_cursorIndexOfDirection)) {
              _tmpDirection = null;
            } else {
              _tmpDirection = _cursor.getString(_cursorIndexOfDirection);
            }
            final boolean _tmpIsSystem;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsSystem);
            _tmpIsSystem = _tmp != 0;
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final int _tmpOverviewProjectionVersion;
            _tmpOverviewProjectionVersion = _cursor.getInt(_cursorIndexOfOverviewProjectionVersion);
            final String _tmpOverviewPreviewKind;
            if (_cursor.isNull(_cursorIndexOfOverviewPreviewKind)) {
              _tmpOverviewPreviewKind = null;
            } else {
              _tmpOverviewPreviewKind = _cursor.getString(_cursorIndexOfOverviewPreviewKind);
            }
            final String _tmpOverviewPreviewText;
            if (_cursor.isNull(_cursorIndexOfOverviewPreviewText)) {
              _tmpOverviewPreviewText = null;
            } else {
              _tmpOverviewPreviewText = _cursor.getString(_cursorIndexOfOverviewPreviewText);
            }
            final boolean _tmpOverviewVisible;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfOverviewVisible);
            _tmpOverviewVisible = _tmp_1 != 0;
            final boolean _tmpOverviewUnreadEligible;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfOverviewUnreadEligible);
            _tmpOverviewUnreadEligible = _tmp_2 != 0;
            _item = new GroupMessageEntity(_tmpId,_tmpGroupId,_tmpGroupMessageId,_tmpTxId,_tmpSenderAddress,_tmpPayload,_tmpPayloadType,_tmpDirection,_tmpIsSystem,_tmpCreatedAtMillis,_tmpOverviewProjectionVersion,_tmpOverviewPreviewKind,_tmpOverviewPreviewText,_tmpOverviewVisible,_tmpOverviewUnreadEligible);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, arg3);
  }

  @Override
  public Object getByGroupMessageId(final String groupId, final String groupMessageId,
      final Continuation<? super GroupMessageEntity> arg2) {
    final String _sql = "SELECT * FROM group_messages WHERE groupId = ? AND groupMessageId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    _argIndex = 2;
    if (groupMessageId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupMessageId);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<GroupMessageEntity>() {
      @Override
      @Nullable
      public GroupMessageEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfGroupMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupMessageId");
          final int _cursorIndexOfTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "txId");
          final int _cursorIndexOfSenderAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "senderAddress");
          final int _cursorIndexOfPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "payload");
          final int _cursorIndexOfPayloadType = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadType");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfIsSystem = CursorUtil.getColumnIndexOrThrow(_cursor, "isSystem");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfOverviewProjectionVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewProjectionVersion");
          final int _cursorIndexOfOverviewPreviewKind = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewPreviewKind");
          final int _cursorIndexOfOverviewPreviewText = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewPreviewText");
          final int _cursorIndexOfOverviewVisible = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewVisible");
          final int _cursorIndexOfOverviewUnreadEligible = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewUnreadEligible");
          final GroupMessageEntity _result;
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpGroupId;
            if (_cursor.isNull(_cursorIndexOfGroupId)) {
              _tmpGroupId = null;
            } else {
              _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
            }
            final String _tmpGroupMessageId;
            if (_cursor.isNull(_cursorIndexOfGroupMessageId)) {
              _tmpGroupMessageId = null;
            } else {
              _tmpGroupMessageId = _cursor.getString(_cursorIndexOfGroupMessageId);
            }
            final String _tmpTxId;
            if (_cursor.isNull(_cursorIndexOfTxId)) {
              _tmpTxId = null;
            } else {
              _tmpTxId = _cursor.getString(_cursorIndexOfTxId);
            }
            final String _tmpSenderAddress;
            if (_cursor.isNull(_cursorIndexOfSenderAddress)) {
              _tmpSenderAddress = null;
            } else {
              _tmpSenderAddress = _cursor.getString(_cursorIndexOfSenderAddress);
            }
            final String _tmpPayload;
            if (_cursor.isNull(_cursorIndexOfPayload)) {
              _tmpPayload = null;
            } else {
              _tmpPayload = _cursor.getString(_cursorIndexOfPayload);
            }
            final String _tmpPayloadType;
            if (_cursor.isNull(_cursorIndexOfPayloadType)) {
              _tmpPayloadType = null;
            } else {
              _tmpPayloadType = _cursor.getString(_cursorIndexOfPayloadType);
            }
            final String _tmpDirection;
            if (_cursor.isNull(_cursorIndexOfDirection)) {
              _tmpDirection = null;
            } else {
              _tmpDirection = _cursor.getString(_cursorIndexOfDirection);
            }
            final boolean _tmpIsSystem;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsSystem);
            _tmpIsSystem = _tmp != 0;
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final int _tmpOverviewProjectionVersion;
            _tmpOverviewProjectionVersion = _cursor.getInt(_cursorIndexOfOverviewProjectionVersion);
            final String _tmpOverviewPreviewKind;
            if (_cursor.isNull(_cursorIndexOfOverviewPreviewKind)) {
              _tmpOverviewPreviewKind = null;
            } else {
              _tmpOverviewPreviewKind = _cursor.getString(_cursorIndexOfOverviewPreviewKind);
            }
            final String _tmpOverviewPreviewText;
            if (_cursor.isNull(_cursorIndexOfOverviewPreviewText)) {
              _tmpOverviewPreviewText = null;
            } else {
              _tmpOverviewPreviewText = _cursor.getString(_cursorIndexOfOverviewPreviewText);
            }
            final boolean _tmpOverviewVisible;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfOverviewVisible);
            _tmpOverviewVisible = _tmp_1 != 0;
            final boolean _tmpOverviewUnreadEligible;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfOverviewUnreadEligible);
            _tmpOverviewUnreadEligible = _tmp_2 != 0;
            _result = new GroupMessageEntity(_tmpId,_tmpGroupId,_tmpGroupMessageId,_tmpTxId,_tmpSenderAddress,_tmpPayload,_tmpPayloadType,_tmpDirection,_tmpIsSystem,_tmpCreatedAtMillis,_tmpOverviewProjectionVersion,_tmpOverviewPreviewKind,_tmpOverviewPreviewText,_tmpOverviewVisible,_tmpOverviewUnreadEligible);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, arg2);
  }

  @Override
  public Object getByGroupTxId(final String groupId, final String txId,
      final Continuation<? super GroupMessageEntity> arg2) {
    final String _sql = "SELECT * FROM group_messages WHERE groupId = ? AND txId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    _argIndex = 2;
    if (txId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, txId);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<GroupMessageEntity>() {
      @Override
      @Nullable
      public GroupMessageEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfGroupMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupMessageId");
          final int _cursorIndexOfTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "txId");
          final int _cursorIndexOfSenderAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "senderAddress");
          final int _cursorIndexOfPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "payload");
          final int _cursorIndexOfPayloadType = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadType");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfIsSystem = CursorUtil.getColumnIndexOrThrow(_cursor, "isSystem");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfOverviewProjectionVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewProjectionVersion");
          final int _cursorIndexOfOverviewPreviewKind = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewPreviewKind");
          final int _cursorIndexOfOverviewPreviewText = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewPreviewText");
          final int _cursorIndexOfOverviewVisible = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewVisible");
          final int _cursorIndexOfOverviewUnreadEligible = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewUnreadEligible");
          final GroupMessageEntity _result;
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpGroupId;
            if (_cursor.isNull(_cursorIndexOfGroupId)) {
              _tmpGroupId = null;
            } else {
              _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
            }
            final String _tmpGroupMessageId;
            if (_cursor.isNull(_cursorIndexOfGroupMessageId)) {
              _tmpGroupMessageId = null;
            } else {
              _tmpGroupMessageId = _cursor.getString(_cursorIndexOfGroupMessageId);
            }
            final String _tmpTxId;
            if (_cursor.isNull(_cursorIndexOfTxId)) {
              _tmpTxId = null;
            } else {
              _tmpTxId = _cursor.getString(_cursorIndexOfTxId);
            }
            final String _tmpSenderAddress;
            if (_cursor.isNull(_cursorIndexOfSenderAddress)) {
              _tmpSenderAddress = null;
            } else {
              _tmpSenderAddress = _cursor.getString(_cursorIndexOfSenderAddress);
            }
            final String _tmpPayload;
            if (_cursor.isNull(_cursorIndexOfPayload)) {
              _tmpPayload = null;
            } else {
              _tmpPayload = _cursor.getString(_cursorIndexOfPayload);
            }
            final String _tmpPayloadType;
            if (_cursor.isNull(_cursorIndexOfPayloadType)) {
              _tmpPayloadType = null;
            } else {
              _tmpPayloadType = _cursor.getString(_cursorIndexOfPayloadType);
            }
            final String _tmpDirection;
            if (_cursor.isNull(_cursorIndexOfDirection)) {
              _tmpDirection = null;
            } else {
              _tmpDirection = _cursor.getString(_cursorIndexOfDirection);
            }
            final boolean _tmpIsSystem;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsSystem);
            _tmpIsSystem = _tmp != 0;
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final int _tmpOverviewProjectionVersion;
            _tmpOverviewProjectionVersion = _cursor.getInt(_cursorIndexOfOverviewProjectionVersion);
            final String _tmpOverviewPreviewKind;
            if (_cursor.isNull(_cursorIndexOfOverviewPreviewKind)) {
              _tmpOverviewPreviewKind = null;
            } else {
              _tmpOverviewPreviewKind = _cursor.getString(_cursorIndexOfOverviewPreviewKind);
            }
            final String _tmpOverviewPreviewText;
            if (_cursor.isNull(_cursorIndexOfOverviewPreviewText)) {
              _tmpOverviewPreviewText = null;
            } else {
              _tmpOverviewPreviewText = _cursor.getString(_cursorIndexOfOverviewPreviewText);
            }
            final boolean _tmpOverviewVisible;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfOverviewVisible);
            _tmpOverviewVisible = _tmp_1 != 0;
            final boolean _tmpOverviewUnreadEligible;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfOverviewUnreadEligible);
            _tmpOverviewUnreadEligible = _tmp_2 != 0;
            _result = new GroupMessageEntity(_tmpId,_tmpGroupId,_tmpGroupMessageId,_tmpTxId,_tmpSenderAddress,_tmpPayload,_tmpPayloadType,_tmpDirection,_tmpIsSystem,_tmpCreatedAtMillis,_tmpOverviewProjectionVersion,_tmpOverviewPreviewKind,_tmpOverviewPreviewText,_tmpOverviewVisible,_tmpOverviewUnreadEligible);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, arg2);
  }

  @Override
  public Object getById(final long id, final Continuation<? super GroupMessageEntity> arg1) {
    final String _sql = "SELECT * FROM group_messages WHERE id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<GroupMessageEntity>() {
      @Override
      @Nullable
      public GroupMessageEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfGroupMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupMessageId");
          final int _cursorIndexOfTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "txId");
          final int _cursorIndexOfSenderAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "senderAddress");
          final int _cursorIndexOfPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "payload");
          final int _cursorIndexOfPayloadType = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadType");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfIsSystem = CursorUtil.getColumnIndexOrThrow(_cursor, "isSystem");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfOverviewProjectionVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewProjectionVersion");
          final int _cursorIndexOfOverviewPreviewKind = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewPreviewKind");
          final int _cursorIndexOfOverviewPreviewText = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewPreviewText");
          final int _cursorIndexOfOverviewVisible = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewVisible");
          final int _cursorIndexOfOverviewUnreadEligible = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewUnreadEligible");
          final GroupMessageEntity _result;
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpGroupId;
            if (_cursor.isNull(_cursorIndexOfGroupId)) {
              _tmpGroupId = null;
            } else {
              _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
            }
            final String _tmpGroupMessageId;
            if (_cursor.isNull(_cursorIndexOfGroupMessageId)) {
              _tmpGroupMessageId = null;
            } else {
              _tmpGroupMessageId = _cursor.getString(_cursorIndexOfGroupMessageId);
            }
            final String _tmpTxId;
            if (_cursor.isNull(_cursorIndexOfTxId)) {
              _tmpTxId = null;
            } else {
              _tmpTxId = _cursor.getString(_cursorIndexOfTxId);
            }
            final String _tmpSenderAddress;
            if (_cursor.isNull(_cursorIndexOfSenderAddress)) {
              _tmpSenderAddress = null;
            } else {
              _tmpSenderAddress = _cursor.getString(_cursorIndexOfSenderAddress);
            }
            final String _tmpPayload;
            if (_cursor.isNull(_cursorIndexOfPayload)) {
              _tmpPayload = null;
            } else {
              _tmpPayload = _cursor.getString(_cursorIndexOfPayload);
            }
            final String _tmpPayloadType;
            if (_cursor.isNull(_cursorIndexOfPayloadType)) {
              _tmpPayloadType = null;
            } else {
              _tmpPayloadType = _cursor.getString(_cursorIndexOfPayloadType);
            }
            final String _tmpDirection;
            if (_cursor.isNull(_cursorIndexOfDirection)) {
              _tmpDirection = null;
            } else {
              _tmpDirection = _cursor.getString(_cursorIndexOfDirection);
            }
            final boolean _tmpIsSystem;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsSystem);
            _tmpIsSystem = _tmp != 0;
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final int _tmpOverviewProjectionVersion;
            _tmpOverviewProjectionVersion = _cursor.getInt(_cursorIndexOfOverviewProjectionVersion);
            final String _tmpOverviewPreviewKind;
            if (_cursor.isNull(_cursorIndexOfOverviewPreviewKind)) {
              _tmpOverviewPreviewKind = null;
            } else {
              _tmpOverviewPreviewKind = _cursor.getString(_cursorIndexOfOverviewPreviewKind);
            }
            final String _tmpOverviewPreviewText;
            if (_cursor.isNull(_cursorIndexOfOverviewPreviewText)) {
              _tmpOverviewPreviewText = null;
            } else {
              _tmpOverviewPreviewText = _cursor.getString(_cursorIndexOfOverviewPreviewText);
            }
            final boolean _tmpOverviewVisible;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfOverviewVisible);
            _tmpOverviewVisible = _tmp_1 != 0;
            final boolean _tmpOverviewUnreadEligible;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfOverviewUnreadEligible);
            _tmpOverviewUnreadEligible = _tmp_2 != 0;
            _result = new GroupMessageEntity(_tmpId,_tmpGroupId,_tmpGroupMessageId,_tmpTxId,_tmpSenderAddress,_tmpPayload,_tmpPayloadType,_tmpDirection,_tmpIsSystem,_tmpCreatedAtMillis,_tmpOverviewProjectionVersion,_tmpOverviewPreviewKind,_tmpOverviewPreviewText,_tmpOverviewVisible,_tmpOverviewUnreadEligible);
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
  public Object getByTxId(final String txId, final Continuation<? super GroupMessageEntity> arg1) {
    final String _sql = "SELECT * FROM group_messages WHERE txId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (txId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, txId);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<GroupMessageEntity>() {
      @Override
      @Nullable
      public GroupMessageEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfGroupMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupMessageId");
          final int _cursorIndexOfTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "txId");
          final int _cursorIndexOfSenderAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "senderAddress");
          final int _cursorIndexOfPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "payload");
          final int _cursorIndexOfPayloadType = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadType");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfIsSystem = CursorUtil.getColumnIndexOrThrow(_cursor, "isSystem");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfOverviewProjectionVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewProjectionVersion");
          final int _cursorIndexOfOverviewPreviewKind = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewPreviewKind");
          final int _cursorIndexOfOverviewPreviewText = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewPreviewText");
          final int _cursorIndexOfOverviewVisible = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewVisible");
          final int _cursorIndexOfOverviewUnreadEligible = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewUnreadEligible");
          final GroupMessageEntity _result;
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpGroupId;
            if (_cursor.isNull(_cursorIndexOfGroupId)) {
              _tmpGroupId = null;
            } else {
              _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
            }
            final String _tmpGroupMessageId;
            if (_cursor.isNull(_cursorIndexOfGroupMessageId)) {
              _tmpGroupMessageId = null;
            } else {
              _tmpGroupMessageId = _cursor.getString(_cursorIndexOfGroupMessageId);
            }
            final String _tmpTxId;
            if (_cursor.isNull(_cursorIndexOfTxId)) {
              _tmpTxId = null;
            } else {
              _tmpTxId = _cursor.getString(_cursorIndexOfTxId);
            }
            final String _tmpSenderAddress;
            if (_cursor.isNull(_cursorIndexOfSenderAddress)) {
              _tmpSenderAddress = null;
            } else {
              _tmpSenderAddress = _cursor.getString(_cursorIndexOfSenderAddress);
            }
            final String _tmpPayload;
            if (_cursor.isNull(_cursorIndexOfPayload)) {
              _tmpPayload = null;
            } else {
              _tmpPayload = _cursor.getString(_cursorIndexOfPayload);
            }
            final String _tmpPayloadType;
            if (_cursor.isNull(_cursorIndexOfPayloadType)) {
              _tmpPayloadType = null;
            } else {
              _tmpPayloadType = _cursor.getString(_cursorIndexOfPayloadType);
            }
            final String _tmpDirection;
            if (_cursor.isNull(_cursorIndexOfDirection)) {
              _tmpDirection = null;
            } else {
              _tmpDirection = _cursor.getString(_cursorIndexOfDirection);
            }
            final boolean _tmpIsSystem;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsSystem);
            _tmpIsSystem = _tmp != 0;
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final int _tmpOverviewProjectionVersion;
            _tmpOverviewProjectionVersion = _cursor.getInt(_cursorIndexOfOverviewProjectionVersion);
            final String _tmpOverviewPreviewKind;
            if (_cursor.isNull(_cursorIndexOfOverviewPreviewKind)) {
              _tmpOverviewPreviewKind = null;
            } else {
              _tmpOverviewPreviewKind = _cursor.getString(_cursorIndexOfOverviewPreviewKind);
            }
            final String _tmpOverviewPreviewText;
            if (_cursor.isNull(_cursorIndexOfOverviewPreviewText)) {
              _tmpOverviewPreviewText = null;
            } else {
              _tmpOverviewPreviewText = _cursor.getString(_cursorIndexOfOverviewPreviewText);
            }
            final boolean _tmpOverviewVisible;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfOverviewVisible);
            _tmpOverviewVisible = _tmp_1 != 0;
            final boolean _tmpOverviewUnreadEligible;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfOverviewUnreadEligible);
            _tmpOverviewUnreadEligible = _tmp_2 != 0;
            _result = new GroupMessageEntity(_tmpId,_tmpGroupId,_tmpGroupMessageId,_tmpTxId,_tmpSenderAddress,_tmpPayload,_tmpPayloadType,_tmpDirection,_tmpIsSystem,_tmpCreatedAtMillis,_tmpOverviewProjectionVersion,_tmpOverviewPreviewKind,_tmpOverviewPreviewText,_tmpOverviewVisible,_tmpOverviewUnreadEligible);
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
  public Object latestMembershipSnapshot(final String groupId,
      final Continuation<? super GroupMessageEntity> arg1) {
    final String _sql = "SELECT * FROM group_messages WHERE groupId = ? AND payloadType = 'membership' ORDER BY createdAtMillis DESC, id DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<GroupMessageEntity>() {
      @Override
      @Nullable
      public GroupMessageEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfGroupMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupMessageId");
          final int _cursorIndexOfTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "txId");
          final int _cursorIndexOfSenderAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "senderAddress");
          final int _cursorIndexOfPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "payload");
          final int _cursorIndexOfPayloadType = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadType");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfIsSystem = CursorUtil.getColumnIndexOrThrow(_cursor, "isSystem");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfOverviewProjectionVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewProjectionVersion");
          final int _cursorIndexOfOverviewPreviewKind = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewPreviewKind");
          final int _cursorIndexOfOverviewPreviewText = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewPreviewText");
          final int _cursorIndexOfOverviewVisible = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewVisible");
          final int _cursorIndexOfOverviewUnreadEligible = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewUnreadEligible");
          final GroupMessageEntity _result;
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpGroupId;
            if (_cursor.isNull(_cursorIndexOfGroupId)) {
              _tmpGroupId = null;
            } else {
              _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
            }
            final String _tmpGroupMessageId;
            if (_cursor.isNull(_cursorIndexOfGroupMessageId)) {
              _tmpGroupMessageId = null;
            } else {
              _tmpGroupMessageId = _cursor.getString(_cursorIndexOfGroupMessageId);
            }
            final String _tmpTxId;
            if (_cursor.isNull(_cursorIndexOfTxId)) {
              _tmpTxId = null;
            } else {
              _tmpTxId = _cursor.getString(_cursorIndexOfTxId);
            }
            final String _tmpSenderAddress;
            if (_cursor.isNull(_cursorIndexOfSenderAddress)) {
              _tmpSenderAddress = null;
            } else {
              _tmpSenderAddress = _cursor.getString(_cursorIndexOfSenderAddress);
            }
            final String _tmpPayload;
            if (_cursor.isNull(_cursorIndexOfPayload)) {
              _tmpPayload = null;
            } else {
              _tmpPayload = _cursor.getString(_cursorIndexOfPayload);
            }
            final String _tmpPayloadType;
            if (_cursor.isNull(_cursorIndexOfPayloadType)) {
              _tmpPayloadType = null;
            } else {
              _tmpPayloadType = _cursor.getString(_cursorIndexOfPayloadType);
            }
            final String _tmpDirection;
            if (_cursor.isNull(_cursorIndexOfDirection)) {
              _tmpDirection = null;
            } else {
              _tmpDirection = _cursor.getString(_cursorIndexOfDirection);
            }
            final boolean _tmpIsSystem;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsSystem);
            _tmpIsSystem = _tmp != 0;
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final int _tmpOverviewProjectionVersion;
            _tmpOverviewProjectionVersion = _cursor.getInt(_cursorIndexOfOverviewProjectionVersion);
            final String _tmpOverviewPreviewKind;
            if (_cursor.isNull(_cursorIndexOfOverviewPreviewKind)) {
              _tmpOverviewPreviewKind = null;
            } else {
              _tmpOverviewPreviewKind = _cursor.getString(_cursorIndexOfOverviewPreviewKind);
            }
            final String _tmpOverviewPreviewText;
            if (_cursor.isNull(_cursorIndexOfOverviewPreviewText)) {
              _tmpOverviewPreviewText = null;
            } else {
              _tmpOverviewPreviewText = _cursor.getString(_cursorIndexOfOverviewPreviewText);
            }
            final boolean _tmpOverviewVisible;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfOverviewVisible);
            _tmpOverviewVisible = _tmp_1 != 0;
            final boolean _tmpOverviewUnreadEligible;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfOverviewUnreadEligible);
            _tmpOverviewUnreadEligible = _tmp_2 != 0;
            _result = new GroupMessageEntity(_tmpId,_tmpGroupId,_tmpGroupMessageId,_tmpTxId,_tmpSenderAddress,_tmpPayload,_tmpPayloadType,_tmpDirection,_tmpIsSystem,_tmpCreatedAtMillis,_tmpOverviewProjectionVersion,_tmpOverviewPreviewKind,_tmpOverviewPreviewText,_tmpOverviewVisible,_tmpOverviewUnreadEligible);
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
  public Object presentationControlsForTargets(final String groupId,
      final List<String> normalizedTargetIds,
      final Continuation<? super List<GroupMessageEntity>> arg2) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM group_messages WHERE groupId = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND (EXISTS (SELECT 1 FROM timeline_payload_presentations AS p WHERE p.sourceKind = 'group' AND p.sourceId = CAST(group_messages.id AS TEXT) AND lower(trim(p.targetTxId)) IN (");
    final int _inputSize = normalizedTargetIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")) OR lower(trim(txId)) IN (");
    final int _inputSize_1 = normalizedTargetIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize_1);
    _stringBuilder.append(") OR lower(trim(groupMessageId)) IN (");
    final int _inputSize_2 = normalizedTargetIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize_2);
    _stringBuilder.append(")) ORDER BY createdAtMillis ASC, id ASC");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 1 + _inputSize + _inputSize_1 + _inputSize_2;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    _argIndex = 2;
    for (String _item : normalizedTargetIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    _argIndex = 2 + _inputSize;
    for (String _item_1 : normalizedTargetIds) {
      if (_item_1 == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item_1);
      }
      _argIndex++;
    }
    _argIndex = 2 + _inputSize + _inputSize;
    for (String _item_2 : normalizedTargetIds) {
      if (_item_2 == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item_2);
      }
      _argIndex++;
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<GroupMessageEntity>>() {
      @Override
      @NonNull
      public List<GroupMessageEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfGroupMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupMessageId");
          final int _cursorIndexOfTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "txId");
          final int _cursorIndexOfSenderAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "senderAddress");
          final int _cursorIndexOfPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "payload");
          final int _cursorIndexOfPayloadType = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadType");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfIsSystem = CursorUtil.getColumnIndexOrThrow(_cursor, "isSystem");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfOverviewProjectionVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewProjectionVersion");
          final int _cursorIndexOfOverviewPreviewKind = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewPreviewKind");
          final int _cursorIndexOfOverviewPreviewText = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewPreviewText");
          final int _cursorIndexOfOverviewVisible = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewVisible");
          final int _cursorIndexOfOverviewUnreadEligible = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewUnreadEligible");
          final List<GroupMessageEntity> _result = new ArrayList<GroupMessageEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final GroupMessageEntity _item_3;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpGroupId;
            if (_cursor.isNull(_cursorIndexOfGroupId)) {
              _tmpGroupId = null;
            } else {
              _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
            }
            final String _tmpGroupMessageId;
            if (_cursor.isNull(_cursorIndexOfGroupMessageId)) {
              _tmpGroupMessageId = null;
            } else {
              _tmpGroupMessageId = _cursor.getString(_cursorIndexOfGroupMessageId);
            }
            final String _tmpTxId;
            if (_cursor.isNull(_cursorIndexOfTxId)) {
              _tmpTxId = null;
            } else {
              _tmpTxId = _cursor.getString(_cursorIndexOfTxId);
            }
            final String _tmpSenderAddress;
            if (_cursor.isNull(_cursorIndexOfSenderAddress)) {
              _tmpSenderAddress = null;
            } else {
              _tmpSenderAddress = _cursor.getString(_cursorIndexOfSenderAddress);
            }
            final String _tmpPayload;
            if (_cursor.isNull(_cursorIndexOfPayload)) {
              _tmpPayload = null;
            } else {
              _tmpPayload = _cursor.getString(_cursorIndexOfPayload);
            }
            final String _tmpPayloadType;
            if (_cursor.isNull(_cursorIndexOfPayloadType)) {
              _tmpPayloadType = null;
            } else {
              _tmpPayloadType = _cursor.getString(_cursorIndexOfPayloadType);
            }
            final String _tmpDirection;
            if (_cursor.isNull(_cursorIndexOfDirection)) {
              _tmpDirection = null;
            } else {
              _tmpDirection = _cursor.getString(_cursorIndexOfDirection);
            }
            final boolean _tmpIsSystem;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsSystem);
            _tmpIsSystem = _tmp != 0;
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final int _tmpOverviewProjectionVersion;
            _tmpOverviewProjectionVersion = _cursor.getInt(_cursorIndexOfOverviewProjectionVersion);
            final String _tmpOverviewPreviewKind;
            if (_cursor.isNull(_cursorIndexOfOverviewPreviewKind)) {
              _tmpOverviewPreviewKind = null;
            } else {
              _tmpOverviewPreviewKind = _cursor.getString(_cursorIndexOfOverviewPreviewKind);
            }
            final String _tmpOverviewPreviewText;
            if (_cursor.isNull(_cursorIndexOfOverviewPreviewText)) {
              _tmpOverviewPreviewText = null;
            } else {
              _tmpOverviewPreviewText = _cursor.getString(_cursorIndexOfOverviewPreviewText);
            }
            final boolean _tmpOverviewVisible;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfOverviewVisible);
            _tmpOverviewVisible = _tmp_1 != 0;
            final boolean _tmpOverviewUnreadEligible;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfOverviewUnreadEligible);
            _tmpOverviewUnreadEligible = _tmp_2 != 0;
            _item_3 = new GroupMessageEntity(_tmpId,_tmpGroupId,_tmpGroupMessageId,_tmpTxId,_tmpSenderAddress,_tmpPayload,_tmpPayloadType,_tmpDirection,_tmpIsSystem,_tmpCreatedAtMillis,_tmpOverviewProjectionVersion,_tmpOverviewPreviewKind,_tmpOverviewPreviewText,_tmpOverviewVisible,_tmpOverviewUnreadEligible);
            _result.add(_item_3);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, arg2);
  }

  @Override
  public Object resolveStoredGroupMessageId(final String groupId, final String groupMessageId,
      final String txId, final long createdAtMillis, final String senderAddress,
      final String direction, final String payloadType, final Continuation<? super Long> arg7) {
    final String _sql = "SELECT id FROM group_messages WHERE groupId = ? AND ((? IS NOT NULL AND groupMessageId = ?) OR (? IS NOT NULL AND txId = ?) OR (? IS NULL AND ? IS NULL AND createdAtMillis = ? AND senderAddress = ? AND direction = ? AND payloadType = ?)) ORDER BY id DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 11);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    _argIndex = 2;
    if (groupMessageId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupMessageId);
    }
    _argIndex = 3;
    if (groupMessageId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupMessageId);
    }
    _argIndex = 4;
    if (txId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, txId);
    }
    _argIndex = 5;
    if (txId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, txId);
    }
    _argIndex = 6;
    if (groupMessageId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupMessageId);
    }
    _argIndex = 7;
    if (txId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, txId);
    }
    _argIndex = 8;
    _statement.bindLong(_argIndex, createdAtMillis);
    _argIndex = 9;
    if (senderAddress == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, senderAddress);
    }
    _argIndex = 10;
    if (direction == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, direction);
    }
    _argIndex = 11;
    if (payloadType == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, payloadType);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Long>() {
      @Override
      @Nullable
      public Long call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Long _result;
          if (_cursor.moveToFirst()) {
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              _result = _cursor.getLong(0);
            }
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, arg7);
  }

  @Override
  public Object groupTimelineAssetBindingForWrite(final String ownerKind, final String ownerId,
      final String role, final Continuation<? super PresentationAssetBindingEntity> arg3) {
    final String _sql = "SELECT * FROM presentation_asset_bindings WHERE ownerKind = ? AND ownerId = ? AND role = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (ownerKind == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, ownerKind);
    }
    _argIndex = 2;
    if (ownerId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, ownerId);
    }
    _argIndex = 3;
    if (role == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, role);
    }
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
            if (_cursor.isNull(_cursorIndexOfOwnerKind)) {
              _tmpOwnerKind = null;
            } else {
              _tmpOwnerKind = _cursor.getString(_cursorIndexOfOwnerKind);
            }
            final String _tmpOwnerId;
            if (_cursor.isNull(_cursorIndexOfOwnerId)) {
              _tmpOwnerId = null;
            } else {
              _tmpOwnerId = _cursor.getString(_cursorIndexOfOwnerId);
            }
            final String _tmpRole;
            if (_cursor.isNull(_cursorIndexOfRole)) {
              _tmpRole = null;
            } else {
              _tmpRole = _cursor.getString(_cursorIndexOfRole);
            }
            final String _tmpAssetId;
            if (_cursor.isNull(_cursorIndexOfAssetId)) {
              _tmpAssetId = null;
            } else {
              _tmpAssetId = _cursor.getString(_cursorIndexOfAssetId);
            }
            final long _tmpRevisionCounter;
            _tmpRevisionCounter = _cursor.getLong(_cursorIndexOfRevisionCounter);
            final String _tmpRevisionId;
            if (_cursor.isNull(_cursorIndexOfRevisionId)) {
              _tmpRevisionId = null;
            } else {
              _tmpRevisionId = _cursor.getString(_cursorIndexOfRevisionId);
            }
            final String _tmpRevisionKind;
            if (_cursor.isNull(_cursorIndexOfRevisionKind)) {
              _tmpRevisionKind = null;
            } else {
              _tmpRevisionKind = _cursor.getString(_cursorIndexOfRevisionKind);
            }
            final String _tmpContentSha256Hex;
            if (_cursor.isNull(_cursorIndexOfContentSha256Hex)) {
              _tmpContentSha256Hex = null;
            } else {
              _tmpContentSha256Hex = _cursor.getString(_cursorIndexOfContentSha256Hex);
            }
            final String _tmpState;
            if (_cursor.isNull(_cursorIndexOfState)) {
              _tmpState = null;
            } else {
              _tmpState = _cursor.getString(_cursorIndexOfState);
            }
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
    }, arg3);
  }

  @Override
  public Object groupTimelineAssetForReadback(final String assetId,
      final Continuation<? super PresentationAssetEntity> arg1) {
    final String _sql = "SELECT * FROM presentation_assets WHERE assetId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (assetId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, assetId);
    }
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
            if (_cursor.isNull(_cursorIndexOfAssetId)) {
              _tmpAssetId = null;
            } else {
              _tmpAssetId = _cursor.getString(_cursorIndexOfAssetId);
            }
            final String _tmpKind;
            if (_cursor.isNull(_cursorIndexOfKind)) {
              _tmpKind = null;
            } else {
              _tmpKind = _cursor.getString(_cursorIndexOfKind);
            }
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
            final long _tmpByteCount;
            _tmpByteCount = _cursor.getLong(_cursorIndexOfByteCount);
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
    }, arg1);
  }

  @Override
  public Object groupTimelinePresentationForWrite(final String sourceKind, final String sourceId,
      final Continuation<? super TimelinePayloadPresentationEntity> arg2) {
    final String _sql = "SELECT * FROM timeline_payload_presentations WHERE sourceKind = ? AND sourceId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (sourceKind == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, sourceKind);
    }
    _argIndex = 2;
    if (sourceId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, sourceId);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<TimelinePayloadPresentationEntity>() {
      @Override
      @Nullable
      public TimelinePayloadPresentationEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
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
            if (_cursor.isNull(_cursorIndexOfSourceKind)) {
              _tmpSourceKind = null;
            } else {
              _tmpSourceKind = _cursor.getString(_cursorIndexOfSourceKind);
            }
            final String _tmpSourceId;
            if (_cursor.isNull(_cursorIndexOfSourceId)) {
              _tmpSourceId = null;
            } else {
              _tmpSourceId = _cursor.getString(_cursorIndexOfSourceId);
            }
            final long _tmpSourceRowOrdinal;
            _tmpSourceRowOrdinal = _cursor.getLong(_cursorIndexOfSourceRowOrdinal);
            final String _tmpScopeKind;
            if (_cursor.isNull(_cursorIndexOfScopeKind)) {
              _tmpScopeKind = null;
            } else {
              _tmpScopeKind = _cursor.getString(_cursorIndexOfScopeKind);
            }
            final String _tmpScopeId;
            if (_cursor.isNull(_cursorIndexOfScopeId)) {
              _tmpScopeId = null;
            } else {
              _tmpScopeId = _cursor.getString(_cursorIndexOfScopeId);
            }
            final String _tmpSenderAddress;
            if (_cursor.isNull(_cursorIndexOfSenderAddress)) {
              _tmpSenderAddress = null;
            } else {
              _tmpSenderAddress = _cursor.getString(_cursorIndexOfSenderAddress);
            }
            final String _tmpDirection;
            if (_cursor.isNull(_cursorIndexOfDirection)) {
              _tmpDirection = null;
            } else {
              _tmpDirection = _cursor.getString(_cursorIndexOfDirection);
            }
            final String _tmpTransportPayloadType;
            if (_cursor.isNull(_cursorIndexOfTransportPayloadType)) {
              _tmpTransportPayloadType = null;
            } else {
              _tmpTransportPayloadType = _cursor.getString(_cursorIndexOfTransportPayloadType);
            }
            final String _tmpSemanticType;
            if (_cursor.isNull(_cursorIndexOfSemanticType)) {
              _tmpSemanticType = null;
            } else {
              _tmpSemanticType = _cursor.getString(_cursorIndexOfSemanticType);
            }
            final String _tmpPresentationKind;
            if (_cursor.isNull(_cursorIndexOfPresentationKind)) {
              _tmpPresentationKind = null;
            } else {
              _tmpPresentationKind = _cursor.getString(_cursorIndexOfPresentationKind);
            }
            final String _tmpDisplayText;
            if (_cursor.isNull(_cursorIndexOfDisplayText)) {
              _tmpDisplayText = null;
            } else {
              _tmpDisplayText = _cursor.getString(_cursorIndexOfDisplayText);
            }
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
            final Boolean _tmpHandshakeIsResponse;
            final Integer _tmp_2;
            if (_cursor.isNull(_cursorIndexOfHandshakeIsResponse)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getInt(_cursorIndexOfHandshakeIsResponse);
            }
            _tmpHandshakeIsResponse = _tmp_2 == null ? null : _tmp_2 != 0;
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
            final int _tmpProjectionVersion;
            _tmpProjectionVersion = _cursor.getInt(_cursorIndexOfProjectionVersion);
            final String _tmpSourceRevision;
            if (_cursor.isNull(_cursorIndexOfSourceRevision)) {
              _tmpSourceRevision = null;
            } else {
              _tmpSourceRevision = _cursor.getString(_cursorIndexOfSourceRevision);
            }
            final boolean _tmpInlineContentExpected;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfInlineContentExpected);
            _tmpInlineContentExpected = _tmp_4 != 0;
            final long _tmpMaterializationRevision;
            _tmpMaterializationRevision = _cursor.getLong(_cursorIndexOfMaterializationRevision);
            final long _tmpProjectedAtMillis;
            _tmpProjectedAtMillis = _cursor.getLong(_cursorIndexOfProjectedAtMillis);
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
    }, arg2);
  }

  @Override
  public Flow<List<GroupMessageEntity>> observeMessages(final String groupId) {
    final String _sql = "SELECT * FROM group_messages WHERE (? IS NOT NULL AND groupId = ?) OR (? IS NULL AND direction = 'out') ORDER BY createdAtMillis ASC, id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    _argIndex = 2;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    _argIndex = 3;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    return CoroutinesRoom.createFlow(__db, false, new String[] {"group_messages"}, new Callable<List<GroupMessageEntity>>() {
      @Override
      @NonNull
      public List<GroupMessageEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfGroupMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupMessageId");
          final int _cursorIndexOfTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "txId");
          final int _cursorIndexOfSenderAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "senderAddress");
          final int _cursorIndexOfPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "payload");
          final int _cursorIndexOfPayloadType = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadType");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfIsSystem = CursorUtil.getColumnIndexOrThrow(_cursor, "isSystem");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfOverviewProjectionVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewProjectionVersion");
          final int _cursorIndexOfOverviewPreviewKind = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewPreviewKind");
          final int _cursorIndexOfOverviewPreviewText = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewPreviewText");
          final int _cursorIndexOfOverviewVisible = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewVisible");
          final int _cursorIndexOfOverviewUnreadEligible = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewUnreadEligible");
          final List<GroupMessageEntity> _result = new ArrayList<GroupMessageEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final GroupMessageEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpGroupId;
            if (_cursor.isNull(_cursorIndexOfGroupId)) {
              _tmpGroupId = null;
            } else {
              _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
            }
            final String _tmpGroupMessageId;
            if (_cursor.isNull(_cursorIndexOfGroupMessageId)) {
              _tmpGroupMessageId = null;
            } else {
              _tmpGroupMessageId = _cursor.getString(_cursorIndexOfGroupMessageId);
            }
            final String _tmpTxId;
            if (_cursor.isNull(_cursorIndexOfTxId)) {
              _tmpTxId = null;
            } else {
              _tmpTxId = _cursor.getString(_cursorIndexOfTxId);
            }
            final String _tmpSenderAddress;
            if (_cursor.isNull(_cursorIndexOfSenderAddress)) {
              _tmpSenderAddress = null;
            } else {
              _tmpSenderAddress = _cursor.getString(_cursorIndexOfSenderAddress);
            }
            final String _tmpPayload;
            if (_cursor.isNull(_cursorIndexOfPayload)) {
              _tmpPayload = null;
            } else {
              _tmpPayload = _cursor.getString(_cursorIndexOfPayload);
            }
            final String _tmpPayloadType;
            if (_cursor.isNull(_cursorIndexOfPayloadType)) {
              _tmpPayloadType = null;
            } else {
              _tmpPayloadType = _cursor.getString(_cursorIndexOfPayloadType);
            }
            final String _tmpDirection;
            if (_cursor.isNull(_cursorIndexOfDirection)) {
              _tmpDirection = null;
            } else {
              _tmpDirection = _cursor.getString(_cursorIndexOfDirection);
            }
            final boolean _tmpIsSystem;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsSystem);
            _tmpIsSystem = _tmp != 0;
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final int _tmpOverviewProjectionVersion;
            _tmpOverviewProjectionVersion = _cursor.getInt(_cursorIndexOfOverviewProjectionVersion);
            final String _tmpOverviewPreviewKind;
            if (_cursor.isNull(_cursorIndexOfOverviewPreviewKind)) {
              _tmpOverviewPreviewKind = null;
            } else {
              _tmpOverviewPreviewKind = _cursor.getString(_cursorIndexOfOverviewPreviewKind);
            }
            final String _tmpOverviewPreviewText;
            if (_cursor.isNull(_cursorIndexOfOverviewPreviewText)) {
              _tmpOverviewPreviewText = null;
            } else {
              _tmpOverviewPreviewText = _cursor.getString(_cursorIndexOfOverviewPreviewText);
            }
            final boolean _tmpOverviewVisible;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfOverviewVisible);
            _tmpOverviewVisible = _tmp_1 != 0;
            final boolean _tmpOverviewUnreadEligible;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfOverviewUnreadEligible);
            _tmpOverviewUnreadEligible = _tmp_2 != 0;
            _item = new GroupMessageEntity(_tmpId,_tmpGroupId,_tmpGroupMessageId,_tmpTxId,_tmpSenderAddress,_tmpPayload,_tmpPayloadType,_tmpDirection,_tmpIsSystem,_tmpCreatedAtMillis,_tmpOverviewProjectionVersion,_tmpOverviewPreviewKind,_tmpOverviewPreviewText,_tmpOverviewVisible,_tmpOverviewUnreadEligible);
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
  public Flow<List<GroupMessageEntity>> observeRecentVisibleMessages(final String groupId,
      final long minimumCreatedAtMillis, final int limit) {
    final String _sql = "SELECT * FROM group_messages WHERE groupId = ? AND createdAtMillis >= ? AND payloadType = 'chat' AND overviewVisible = 1 AND trim(payload) <> '' ORDER BY createdAtMillis DESC, id DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, minimumCreatedAtMillis);
    _argIndex = 3;
    _statement.bindLong(_argIndex, limit);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"group_messages"}, new Callable<List<GroupMessageEntity>>() {
      @Override
      @NonNull
      public List<GroupMessageEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfGroupMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupMessageId");
          final int _cursorIndexOfTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "txId");
          final int _cursorIndexOfSenderAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "senderAddress");
          final int _cursorIndexOfPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "payload");
          final int _cursorIndexOfPayloadType = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadType");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfIsSystem = CursorUtil.getColumnIndexOrThrow(_cursor, "isSystem");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfOverviewProjectionVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewProjectionVersion");
          final int _cursorIndexOfOverviewPreviewKind = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewPreviewKind");
          final int _cursorIndexOfOverviewPreviewText = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewPreviewText");
          final int _cursorIndexOfOverviewVisible = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewVisible");
          final int _cursorIndexOfOverviewUnreadEligible = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewUnreadEligible");
          final List<GroupMessageEntity> _result = new ArrayList<GroupMessageEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final GroupMessageEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpGroupId;
            if (_cursor.isNull(_cursorIndexOfGroupId)) {
              _tmpGroupId = null;
            } else {
              _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
            }
            final String _tmpGroupMessageId;
            if (_cursor.isNull(_cursorIndexOfGroupMessageId)) {
              _tmpGroupMessageId = null;
            } else {
              _tmpGroupMessageId = _cursor.getString(_cursorIndexOfGroupMessageId);
            }
            final String _tmpTxId;
            if (_cursor.isNull(_cursorIndexOfTxId)) {
              _tmpTxId = null;
            } else {
              _tmpTxId = _cursor.getString(_cursorIndexOfTxId);
            }
            final String _tmpSenderAddress;
            if (_cursor.isNull(_cursorIndexOfSenderAddress)) {
              _tmpSenderAddress = null;
            } else {
              _tmpSenderAddress = _cursor.getString(_cursorIndexOfSenderAddress);
            }
            final String _tmpPayload;
            if (_cursor.isNull(_cursorIndexOfPayload)) {
              _tmpPayload = null;
            } else {
              _tmpPayload = _cursor.getString(_cursorIndexOfPayload);
            }
            final String _tmpPayloadType;
            if (_cursor.isNull(_cursorIndexOfPayloadType)) {
              _tmpPayloadType = null;
            } else {
              _tmpPayloadType = _cursor.getString(_cursorIndexOfPayloadType);
            }
            final String _tmpDirection;
            if (_cursor.isNull(_cursorIndexOfDirection)) {
              _tmpDirection = null;
            } else {
              _tmpDirection = _cursor.getString(_cursorIndexOfDirection);
            }
            final boolean _tmpIsSystem;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsSystem);
            _tmpIsSystem = _tmp != 0;
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final int _tmpOverviewProjectionVersion;
            _tmpOverviewProjectionVersion = _cursor.getInt(_cursorIndexOfOverviewProjectionVersion);
            final String _tmpOverviewPreviewKind;
            if (_cursor.isNull(_cursorIndexOfOverviewPreviewKind)) {
              _tmpOverviewPreviewKind = null;
            } else {
              _tmpOverviewPreviewKind = _cursor.getString(_cursorIndexOfOverviewPreviewKind);
            }
            final String _tmpOverviewPreviewText;
            if (_cursor.isNull(_cursorIndexOfOverviewPreviewText)) {
              _tmpOverviewPreviewText = null;
            } else {
              _tmpOverviewPreviewText = _cursor.getString(_cursorIndexOfOverviewPreviewText);
            }
            final boolean _tmpOverviewVisible;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfOverviewVisible);
            _tmpOverviewVisible = _tmp_1 != 0;
            final boolean _tmpOverviewUnreadEligible;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfOverviewUnreadEligible);
            _tmpOverviewUnreadEligible = _tmp_2 != 0;
            _item = new GroupMessageEntity(_tmpId,_tmpGroupId,_tmpGroupMessageId,_tmpTxId,_tmpSenderAddress,_tmpPayload,_tmpPayloadType,_tmpDirection,_tmpIsSystem,_tmpCreatedAtMillis,_tmpOverviewProjectionVersion,_tmpOverviewPreviewKind,_tmpOverviewPreviewText,_tmpOverviewVisible,_tmpOverviewUnreadEligible);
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
  public Flow<List<GroupMessageEntity>> observeRecentReactionControls(final String groupId,
      final long minimumCreatedAtMillis, final int limit) {
    final String _sql = "SELECT * FROM group_messages WHERE groupId = ? AND createdAtMillis >= ? AND payloadType = 'reaction' AND EXISTS (SELECT 1 FROM timeline_payload_presentations AS p WHERE p.sourceKind = 'group' AND p.sourceId = CAST(group_messages.id AS TEXT) AND trim(p.targetTxId) <> '') ORDER BY createdAtMillis DESC, id DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, minimumCreatedAtMillis);
    _argIndex = 3;
    _statement.bindLong(_argIndex, limit);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"group_messages",
        "timeline_payload_presentations"}, new Callable<List<GroupMessageEntity>>() {
      @Override
      @NonNull
      public List<GroupMessageEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfGroupMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupMessageId");
          final int _cursorIndexOfTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "txId");
          final int _cursorIndexOfSenderAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "senderAddress");
          final int _cursorIndexOfPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "payload");
          final int _cursorIndexOfPayloadType = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadType");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfIsSystem = CursorUtil.getColumnIndexOrThrow(_cursor, "isSystem");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfOverviewProjectionVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewProjectionVersion");
          final int _cursorIndexOfOverviewPreviewKind = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewPreviewKind");
          final int _cursorIndexOfOverviewPreviewText = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewPreviewText");
          final int _cursorIndexOfOverviewVisible = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewVisible");
          final int _cursorIndexOfOverviewUnreadEligible = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewUnreadEligible");
          final List<GroupMessageEntity> _result = new ArrayList<GroupMessageEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final GroupMessageEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpGroupId;
            if (_cursor.isNull(_cursorIndexOfGroupId)) {
              _tmpGroupId = null;
            } else {
              _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
            }
            final String _tmpGroupMessageId;
            if (_cursor.isNull(_cursorIndexOfGroupMessageId)) {
              _tmpGroupMessageId = null;
            } else {
              _tmpGroupMessageId = _cursor.getString(_cursorIndexOfGroupMessageId);
            }
            final String _tmpTxId;
            if (_cursor.isNull(_cursorIndexOfTxId)) {
              _tmpTxId = null;
            } else {
              _tmpTxId = _cursor.getString(_cursorIndexOfTxId);
            }
            final String _tmpSenderAddress;
            if (_cursor.isNull(_cursorIndexOfSenderAddress)) {
              _tmpSenderAddress = null;
            } else {
              _tmpSenderAddress = _cursor.getString(_cursorIndexOfSenderAddress);
            }
            final String _tmpPayload;
            if (_cursor.isNull(_cursorIndexOfPayload)) {
              _tmpPayload = null;
            } else {
              _tmpPayload = _cursor.getString(_cursorIndexOfPayload);
            }
            final String _tmpPayloadType;
            if (_cursor.isNull(_cursorIndexOfPayloadType)) {
              _tmpPayloadType = null;
            } else {
              _tmpPayloadType = _cursor.getString(_cursorIndexOfPayloadType);
            }
            final String _tmpDirection;
            if (_cursor.isNull(_cursorIndexOfDirection)) {
              _tmpDirection = null;
            } else {
              _tmpDirection = _cursor.getString(_cursorIndexOfDirection);
            }
            final boolean _tmpIsSystem;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsSystem);
            _tmpIsSystem = _tmp != 0;
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final int _tmpOverviewProjectionVersion;
            _tmpOverviewProjectionVersion = _cursor.getInt(_cursorIndexOfOverviewProjectionVersion);
            final String _tmpOverviewPreviewKind;
            if (_cursor.isNull(_cursorIndexOfOverviewPreviewKind)) {
              _tmpOverviewPreviewKind = null;
            } else {
              _tmpOverviewPreviewKind = _cursor.getString(_cursorIndexOfOverviewPreviewKind);
            }
            final String _tmpOverviewPreviewText;
            if (_cursor.isNull(_cursorIndexOfOverviewPreviewText)) {
              _tmpOverviewPreviewText = null;
            } else {
              _tmpOverviewPreviewText = _cursor.getString(_cursorIndexOfOverviewPreviewText);
            }
            final boolean _tmpOverviewVisible;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfOverviewVisible);
            _tmpOverviewVisible = _tmp_1 != 0;
            final boolean _tmpOverviewUnreadEligible;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfOverviewUnreadEligible);
            _tmpOverviewUnreadEligible = _tmp_2 != 0;
            _item = new GroupMessageEntity(_tmpId,_tmpGroupId,_tmpGroupMessageId,_tmpTxId,_tmpSenderAddress,_tmpPayload,_tmpPayloadType,_tmpDirection,_tmpIsSystem,_tmpCreatedAtMillis,_tmpOverviewProjectionVersion,_tmpOverviewPreviewKind,_tmpOverviewPreviewText,_tmpOverviewVisible,_tmpOverviewUnreadEligible);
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
  public Object listRecentVisibleMessagesAcrossGroups(final String retainedGroupId,
      final long retainedGroupCutoffMillis, final int limit,
      final Continuation<? super List<GroupMessageEntity>> arg3) {
    final String _sql = "SELECT * FROM group_messages WHERE ((groupId = ? AND createdAtMillis >= ?) OR groupId <> ?) AND payloadType = 'chat' AND overviewVisible = 1 AND trim(payload) <> '' ORDER BY createdAtMillis DESC, id DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    if (retainedGroupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, retainedGroupId);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, retainedGroupCutoffMillis);
    _argIndex = 3;
    if (retainedGroupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, retainedGroupId);
    }
    _argIndex = 4;
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<GroupMessageEntity>>() {
      @Override
      @NonNull
      public List<GroupMessageEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfGroupMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupMessageId");
          final int _cursorIndexOfTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "txId");
          final int _cursorIndexOfSenderAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "senderAddress");
          final int _cursorIndexOfPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "payload");
          final int _cursorIndexOfPayloadType = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadType");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfIsSystem = CursorUtil.getColumnIndexOrThrow(_cursor, "isSystem");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfOverviewProjectionVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewProjectionVersion");
          final int _cursorIndexOfOverviewPreviewKind = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewPreviewKind");
          final int _cursorIndexOfOverviewPreviewText = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewPreviewText");
          final int _cursorIndexOfOverviewVisible = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewVisible");
          final int _cursorIndexOfOverviewUnreadEligible = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewUnreadEligible");
          final List<GroupMessageEntity> _result = new ArrayList<GroupMessageEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final GroupMessageEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpGroupId;
            if (_cursor.isNull(_cursorIndexOfGroupId)) {
              _tmpGroupId = null;
            } else {
              _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
            }
            final String _tmpGroupMessageId;
            if (_cursor.isNull(_cursorIndexOfGroupMessageId)) {
              _tmpGroupMessageId = null;
            } else {
              _tmpGroupMessageId = _cursor.getString(_cursorIndexOfGroupMessageId);
            }
            final String _tmpTxId;
            if (_cursor.isNull(_cursorIndexOfTxId)) {
              _tmpTxId = null;
            } else {
              _tmpTxId = _cursor.getString(_cursorIndexOfTxId);
            }
            final String _tmpSenderAddress;
            if (_cursor.isNull(_cursorIndexOfSenderAddress)) {
              _tmpSenderAddress = null;
            } else {
              _tmpSenderAddress = _cursor.getString(_cursorIndexOfSenderAddress);
            }
            final String _tmpPayload;
            if (_cursor.isNull(_cursorIndexOfPayload)) {
              _tmpPayload = null;
            } else {
              _tmpPayload = _cursor.getString(_cursorIndexOfPayload);
            }
            final String _tmpPayloadType;
            if (_cursor.isNull(_cursorIndexOfPayloadType)) {
              _tmpPayloadType = null;
            } else {
              _tmpPayloadType = _cursor.getString(_cursorIndexOfPayloadType);
            }
            final String _tmpDirection;
            if (_cursor.isNull(_cursorIndexOfDirection)) {
              _tmpDirection = null;
            } else {
              _tmpDirection = _cursor.getString(_cursorIndexOfDirection);
            }
            final boolean _tmpIsSystem;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsSystem);
            _tmpIsSystem = _tmp != 0;
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final int _tmpOverviewProjectionVersion;
            _tmpOverviewProjectionVersion = _cursor.getInt(_cursorIndexOfOverviewProjectionVersion);
            final String _tmpOverviewPreviewKind;
            if (_cursor.isNull(_cursorIndexOfOverviewPreviewKind)) {
              _tmpOverviewPreviewKind = null;
            } else {
              _tmpOverviewPreviewKind = _cursor.getString(_cursorIndexOfOverviewPreviewKind);
            }
            final String _tmpOverviewPreviewText;
            if (_cursor.isNull(_cursorIndexOfOverviewPreviewText)) {
              _tmpOverviewPreviewText = null;
            } else {
              _tmpOverviewPreviewText = _cursor.getString(_cursorIndexOfOverviewPreviewText);
            }
            final boolean _tmpOverviewVisible;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfOverviewVisible);
            _tmpOverviewVisible = _tmp_1 != 0;
            final boolean _tmpOverviewUnreadEligible;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfOverviewUnreadEligible);
            _tmpOverviewUnreadEligible = _tmp_2 != 0;
            _item = new GroupMessageEntity(_tmpId,_tmpGroupId,_tmpGroupMessageId,_tmpTxId,_tmpSenderAddress,_tmpPayload,_tmpPayloadType,_tmpDirection,_tmpIsSystem,_tmpCreatedAtMillis,_tmpOverviewProjectionVersion,_tmpOverviewPreviewKind,_tmpOverviewPreviewText,_tmpOverviewVisible,_tmpOverviewUnreadEligible);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, arg3);
  }

  @Override
  public Flow<List<GroupMessageEntity>> observeRecentVisibleMessagesAcrossGroups(
      final String retainedGroupId, final long retainedGroupCutoffMillis, final int limit) {
    final String _sql = "SELECT * FROM group_messages WHERE ((groupId = ? AND createdAtMillis >= ?) OR groupId <> ?) AND payloadType = 'chat' AND overviewVisible = 1 AND trim(payload) <> '' ORDER BY createdAtMillis DESC, id DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    if (retainedGroupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, retainedGroupId);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, retainedGroupCutoffMillis);
    _argIndex = 3;
    if (retainedGroupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, retainedGroupId);
    }
    _argIndex = 4;
    _statement.bindLong(_argIndex, limit);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"group_messages"}, new Callable<List<GroupMessageEntity>>() {
      @Override
      @NonNull
      public List<GroupMessageEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfGroupMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupMessageId");
          final int _cursorIndexOfTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "txId");
          final int _cursorIndexOfSenderAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "senderAddress");
          final int _cursorIndexOfPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "payload");
          final int _cursorIndexOfPayloadType = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadType");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfIsSystem = CursorUtil.getColumnIndexOrThrow(_cursor, "isSystem");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfOverviewProjectionVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewProjectionVersion");
          final int _cursorIndexOfOverviewPreviewKind = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewPreviewKind");
          final int _cursorIndexOfOverviewPreviewText = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewPreviewText");
          final int _cursorIndexOfOverviewVisible = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewVisible");
          final int _cursorIndexOfOverviewUnreadEligible = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewUnreadEligible");
          final List<GroupMessageEntity> _result = new ArrayList<GroupMessageEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final GroupMessageEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpGroupId;
            if (_cursor.isNull(_cursorIndexOfGroupId)) {
              _tmpGroupId = null;
            } else {
              _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
            }
            final String _tmpGroupMessageId;
            if (_cursor.isNull(_cursorIndexOfGroupMessageId)) {
              _tmpGroupMessageId = null;
            } else {
              _tmpGroupMessageId = _cursor.getString(_cursorIndexOfGroupMessageId);
            }
            final String _tmpTxId;
            if (_cursor.isNull(_cursorIndexOfTxId)) {
              _tmpTxId = null;
            } else {
              _tmpTxId = _cursor.getString(_cursorIndexOfTxId);
            }
            final String _tmpSenderAddress;
            if (_cursor.isNull(_cursorIndexOfSenderAddress)) {
              _tmpSenderAddress = null;
            } else {
              _tmpSenderAddress = _cursor.getString(_cursorIndexOfSenderAddress);
            }
            final String _tmpPayload;
            if (_cursor.isNull(_cursorIndexOfPayload)) {
              _tmpPayload = null;
            } else {
              _tmpPayload = _cursor.getString(_cursorIndexOfPayload);
            }
            final String _tmpPayloadType;
            if (_cursor.isNull(_cursorIndexOfPayloadType)) {
              _tmpPayloadType = null;
            } else {
              _tmpPayloadType = _cursor.getString(_cursorIndexOfPayloadType);
            }
            final String _tmpDirection;
            if (_cursor.isNull(_cursorIndexOfDirection)) {
              _tmpDirection = null;
            } else {
              _tmpDirection = _cursor.getString(_cursorIndexOfDirection);
            }
            final boolean _tmpIsSystem;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsSystem);
            _tmpIsSystem = _tmp != 0;
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final int _tmpOverviewProjectionVersion;
            _tmpOverviewProjectionVersion = _cursor.getInt(_cursorIndexOfOverviewProjectionVersion);
            final String _tmpOverviewPreviewKind;
            if (_cursor.isNull(_cursorIndexOfOverviewPreviewKind)) {
              _tmpOverviewPreviewKind = null;
            } else {
              _tmpOverviewPreviewKind = _cursor.getString(_cursorIndexOfOverviewPreviewKind);
            }
            final String _tmpOverviewPreviewText;
            if (_cursor.isNull(_cursorIndexOfOverviewPreviewText)) {
              _tmpOverviewPreviewText = null;
            } else {
              _tmpOverviewPreviewText = _cursor.getString(_cursorIndexOfOverviewPreviewText);
            }
            final boolean _tmpOverviewVisible;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfOverviewVisible);
            _tmpOverviewVisible = _tmp_1 != 0;
            final boolean _tmpOverviewUnreadEligible;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfOverviewUnreadEligible);
            _tmpOverviewUnreadEligible = _tmp_2 != 0;
            _item = new GroupMessageEntity(_tmpId,_tmpGroupId,_tmpGroupMessageId,_tmpTxId,_tmpSenderAddress,_tmpPayload,_tmpPayloadType,_tmpDirection,_tmpIsSystem,_tmpCreatedAtMillis,_tmpOverviewProjectionVersion,_tmpOverviewPreviewKind,_tmpOverviewPreviewText,_tmpOverviewVisible,_tmpOverviewUnreadEligible);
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
  public Object listLegacyOverviewRows(final int projectionVersion, final int limit,
      final Continuation<? super List<GroupMessageEntity>> arg2) {
    final String _sql = "SELECT * FROM group_messages WHERE overviewProjectionVersion < ? ORDER BY id ASC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, projectionVersion);
    _argIndex = 2;
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<GroupMessageEntity>>() {
      @Override
      @NonNull
      public List<GroupMessageEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfGroupMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupMessageId");
          final int _cursorIndexOfTxId = CursorUtil.getColumnIndexOrThrow(_cursor, "txId");
          final int _cursorIndexOfSenderAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "senderAddress");
          final int _cursorIndexOfPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "payload");
          final int _cursorIndexOfPayloadType = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadType");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfIsSystem = CursorUtil.getColumnIndexOrThrow(_cursor, "isSystem");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfOverviewProjectionVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewProjectionVersion");
          final int _cursorIndexOfOverviewPreviewKind = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewPreviewKind");
          final int _cursorIndexOfOverviewPreviewText = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewPreviewText");
          final int _cursorIndexOfOverviewVisible = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewVisible");
          final int _cursorIndexOfOverviewUnreadEligible = CursorUtil.getColumnIndexOrThrow(_cursor, "overviewUnreadEligible");
          final List<GroupMessageEntity> _result = new ArrayList<GroupMessageEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final GroupMessageEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpGroupId;
            if (_cursor.isNull(_cursorIndexOfGroupId)) {
              _tmpGroupId = null;
            } else {
              _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
            }
            final String _tmpGroupMessageId;
            if (_cursor.isNull(_cursorIndexOfGroupMessageId)) {
              _tmpGroupMessageId = null;
            } else {
              _tmpGroupMessageId = _cursor.getString(_cursorIndexOfGroupMessageId);
            }
            final String _tmpTxId;
            if (_cursor.isNull(_cursorIndexOfTxId)) {
              _tmpTxId = null;
            } else {
              _tmpTxId = _cursor.getString(_cursorIndexOfTxId);
            }
            final String _tmpSenderAddress;
            if (_cursor.isNull(_cursorIndexOfSenderAddress)) {
              _tmpSenderAddress = null;
            } else {
              _tmpSenderAddress = _cursor.getString(_cursorIndexOfSenderAddress);
            }
            final String _tmpPayload;
            if (_cursor.isNull(_cursorIndexOfPayload)) {
              _tmpPayload = null;
            } else {
              _tmpPayload = _cursor.getString(_cursorIndexOfPayload);
            }
            final String _tmpPayloadType;
            if (_cursor.isNull(_cursorIndexOfPayloadType)) {
              _tmpPayloadType = null;
            } else {
              _tmpPayloadType = _cursor.getString(_cursorIndexOfPayloadType);
            }
            final String _tmpDirection;
            if (_cursor.isNull(_cursorIndexOfDirection)) {
              _tmpDirection = null;
            } else {
              _tmpDirection = _cursor.getString(_cursorIndexOfDirection);
            }
            final boolean _tmpIsSystem;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsSystem);
            _tmpIsSystem = _tmp != 0;
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final int _tmpOverviewProjectionVersion;
            _tmpOverviewProjectionVersion = _cursor.getInt(_cursorIndexOfOverviewProjectionVersion);
            final String _tmpOverviewPreviewKind;
            if (_cursor.isNull(_cursorIndexOfOverviewPreviewKind)) {
              _tmpOverviewPreviewKind = null;
            } else {
              _tmpOverviewPreviewKind = _cursor.getString(_cursorIndexOfOverviewPreviewKind);
            }
            final String _tmpOverviewPreviewText;
            if (_cursor.isNull(_cursorIndexOfOverviewPreviewText)) {
              _tmpOverviewPreviewText = null;
            } else {
              _tmpOverviewPreviewText = _cursor.getString(_cursorIndexOfOverviewPreviewText);
            }
            final boolean _tmpOverviewVisible;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfOverviewVisible);
            _tmpOverviewVisible = _tmp_1 != 0;
            final boolean _tmpOverviewUnreadEligible;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfOverviewUnreadEligible);
            _tmpOverviewUnreadEligible = _tmp_2 != 0;
            _item = new GroupMessageEntity(_tmpId,_tmpGroupId,_tmpGroupMessageId,_tmpTxId,_tmpSenderAddress,_tmpPayload,_tmpPayloadType,_tmpDirection,_tmpIsSystem,_tmpCreatedAtMillis,_tmpOverviewProjectionVersion,_tmpOverviewPreviewKind,_tmpOverviewPreviewText,_tmpOverviewVisible,_tmpOverviewUnreadEligible);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, arg2);
  }

  @Override
  public Object hasLegacyOverviewRows(final int projectionVersion,
      final Continuation<? super Boolean> arg1) {
    final String _sql = "SELECT EXISTS(SELECT 1 FROM group_messages WHERE overviewProjectionVersion < ?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, projectionVersion);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Boolean>() {
      @Override
      @NonNull
      public Boolean call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Boolean _result;
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp == null ? null : _tmp != 0;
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
  public Object applyTimelineAttachmentTransport(final TimelineAttachmentTransportEntity transport,
      final Continuation<? super Unit> arg1) {
    return GroupMessageDao.DefaultImpls.applyTimelineAttachmentTransport(GroupMessageDao_Impl.this, transport, arg1);
  }

  @Override
  public Object applyTimelineFullContentMutation(final TimelineFullContentMutation mutation,
      final Continuation<? super Unit> arg1) {
    return GroupMessageDao.DefaultImpls.applyTimelineFullContentMutation(GroupMessageDao_Impl.this, mutation, arg1);
  }

  @Override
  public Object upsert(final GroupMessageEntity message, final Continuation<? super Unit> arg1) {
    return GroupMessageDao.DefaultImpls.upsert(GroupMessageDao_Impl.this, message, arg1);
  }

  @Override
  public Object backfillLegacyOverviewBatch(final int limit,
      final Continuation<? super Integer> arg1) {
    return GroupMessageDao.DefaultImpls.backfillLegacyOverviewBatch(GroupMessageDao_Impl.this, limit, arg1);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
