package com.alnemex.android.db;

import androidx.room.InvalidationTracker;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Database for the wallet, contact, messaging, group and timeline tables. It holds one lazily
 * created instance of each DAO, and clearAllTables wipes all tables in a single transaction.
 */
public final class AlneMexDatabase_Impl extends AlneMexDatabase {
  /**
   * The DAO fields are volatile so that the unlocked null check in each accessor only ever sees a
   * fully constructed instance.
   */
  private volatile WalletDao _walletDao;

  private volatile WalletAddressDao _walletAddressDao;

  private volatile WalletCommunicationReceiveStateDao _walletCommunicationReceiveStateDao;

  private volatile WalletPaymentRequestDao _walletPaymentRequestDao;

  private volatile ContactDao _contactDao;

  private volatile ProfilePresentationDao _profilePresentationDao;

  private volatile KnsProfileCacheDao _knsProfileCacheDao;

  private volatile ConversationDao _conversationDao;

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> viewTables = new HashMap<String, Set<String>>(0);
    // Observers are only notified for the tables named here. A new table left off this list would
    // change silently for any query watching it. Both maps are empty because there are no shadow
    // tables or views to track.
    return new InvalidationTracker(this, shadowTablesMap, viewTables, "wallets","wallet_addresses","wallet_communication_receive_state","wallet_payment_requests","contacts","profile_presentations","kns_profile_cache","kns_profile_domains","conversations","contextual_aliases","contact_requests","pending_contact_invites","pending_invite_ingress","contact_invite_chain_dispatches","contact_invite_live_registry","contact_invite_public_cache","contact_invite_public_cache_route_aliases","contact_invite_public_cache_capabilities","contact_request_quarantine_messages","messages","fast_messages","fast_attachments","message_receipts","outbox_messages","sync_markers","read_markers","state_snapshots","diagnostic_logs","group_conversations","group_participants","group_membership_audit_events","group_membership_tombstones","group_messages","timeline_payload_presentations","timeline_attachment_transports","timeline_waveform_samples","presentation_assets","presentation_asset_bindings","timeline_full_content_assets","timeline_full_content_bindings","timeline_projection_backfill_state","group_fast_feed_events","group_fast_feed_cursors","group_fast_feed_outbox","group_v2_epoch_keys","group_fast_feed_join_requests","group_seen_events","group_chat_read_cursors","chat_overview_rows","chat_overview_migration_state");
  }

  @Override
  public void clearAllTables() {
    // Clearing every table is slow and blocking, so this fails fast when called on the main
    // thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      // The order here does not have to follow parent-before-child, because foreign-key checks are
      // deferred to commit.
      _db.execSQL("DELETE FROM `wallets`");
      _db.execSQL("DELETE FROM `wallet_addresses`");
      _db.execSQL("DELETE FROM `wallet_communication_receive_state`");
      _db.execSQL("DELETE FROM `wallet_payment_requests`");
      _db.execSQL("DELETE FROM `contacts`");
      _db.execSQL("DELETE FROM `profile_presentations`");
      _db.execSQL("DELETE FROM `kns_profile_cache`");
      _db.execSQL("DELETE FROM `kns_profile_domains`");
      _db.execSQL("DELETE FROM `conversations`");
      _db.execSQL("DELETE FROM `contextual_aliases`");
      _db.execSQL("DELETE FROM `contact_requests`");
      _db.execSQL("DELETE FROM `pending_contact_invites`");
      _db.execSQL("DELETE FROM `pending_invite_ingress`");
      _db.execSQL("DELETE FROM `contact_invite_chain_dispatches`");
      _db.execSQL("DELETE FROM `contact_invite_live_registry`");
      _db.execSQL("DELETE FROM `contact_invite_public_cache`");
      _db.execSQL("DELETE FROM `contact_invite_public_cache_route_aliases`");
      _db.execSQL("DELETE FROM `contact_invite_public_cache_capabilities`");
      _db.execSQL("DELETE FROM `contact_request_quarantine_messages`");
      _db.execSQL("DELETE FROM `messages`");
      _db.execSQL("DELETE FROM `fast_messages`");
      _db.execSQL("DELETE FROM `fast_attachments`");
      _db.execSQL("DELETE FROM `message_receipts`");
      _db.execSQL("DELETE FROM `outbox_messages`");
      _db.execSQL("DELETE FROM `sync_markers`");
      _db.execSQL("DELETE FROM `read_markers`");
      _db.execSQL("DELETE FROM `state_snapshots`");
      _db.execSQL("DELETE FROM `diagnostic_logs`");
      _db.execSQL("DELETE FROM `group_conversations`");
      _db.execSQL("DELETE FROM `group_participants`");
      _db.execSQL("DELETE FROM `group_membership_audit_events`");
      _db.execSQL("DELETE FROM `group_membership_tombstones`");
      _db.execSQL("DELETE FROM `group_messages`");
      _db.execSQL("DELETE FROM `timeline_payload_presentations`");
      _db.execSQL("DELETE FROM `timeline_attachment_transports`");
      _db.execSQL("DELETE FROM `timeline_waveform_samples`");
      _db.execSQL("DELETE FROM `presentation_assets`");
      _db.execSQL("DELETE FROM `presentation_asset_bindings`");
      _db.execSQL("DELETE FROM `timeline_full_content_assets`");
      _db.execSQL("DELETE FROM `timeline_full_content_bindings`");
      _db.execSQL("DELETE FROM `timeline_projection_backfill_state`");
      _db.execSQL("DELETE FROM `group_fast_feed_events`");
      _db.execSQL("DELETE FROM `group_fast_feed_cursors`");
      _db.execSQL("DELETE FROM `group_fast_feed_outbox`");
      _db.execSQL("DELETE FROM `group_v2_epoch_keys`");
      _db.execSQL("DELETE FROM `group_fast_feed_join_requests`");
      _db.execSQL("DELETE FROM `group_seen_events`");
      _db.execSQL("DELETE FROM `group_chat_read_cursors`");
      _db.execSQL("DELETE FROM `chat_overview_rows`");
      _db.execSQL("DELETE FROM `chat_overview_migration_state`");
      // Without this mark, endTransaction rolls back every DELETE above.
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction. If the caller already held an outer transaction,
      // endTransaction only closed the nested level, so compaction is skipped rather than failing.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO class to the type converters it needs, so a converter the DAO requires but the
    // builder was not given can be reported when the database is set up.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(WalletDao.class, WalletDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(WalletAddressDao.class, WalletAddressDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(WalletCommunicationReceiveStateDao.class, WalletCommunicationReceiveStateDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(WalletPaymentRequestDao.class, WalletPaymentRequestDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ContactDao.class, ContactDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ProfilePresentationDao.class, ProfilePresentationDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(KnsProfileCacheDao.class, KnsProfileCacheDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ConversationDao.class, ConversationDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(GroupConversationDao.class, GroupConversationDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(GroupParticipantDao.class, GroupParticipantDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(GroupMembershipAuditEventDao.class, GroupMembershipAuditEventDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(GroupMembershipTombstoneDao.class, GroupMembershipTombstoneDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(GroupMessageDao.class, GroupMessageDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(TimelinePresentationDao.class, TimelinePresentationDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PresentationAssetDao.class, PresentationAssetDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(TimelineFullContentDao.class, TimelineFullContentDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(GroupFastFeedEventDao.class, GroupFastFeedEventDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(GroupFastFeedCursorDao.class, GroupFastFeedCursorDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(GroupFastFeedOutboxDao.class, GroupFastFeedOutboxDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(GroupV2EpochKeyDao.class, GroupV2EpochKeyDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(GroupFastFeedJoinRequestDao.class, GroupFastFeedJoinRequestDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(GroupSeenEventDao.class, GroupSeenEventDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(AlneMexChatOverviewDao.class, AlneMexChatOverviewDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ContextualAliasDao.class, ContextualAliasDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ContactRequestDao.class, ContactRequestDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PendingContactInviteDao.class, PendingContactInviteDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PendingInviteIngressDao.class, PendingInviteIngressDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ContactInviteChainDispatchDao.class, ContactInviteChainDispatchDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ContactInviteLiveRegistryDao.class, ContactInviteLiveRegistryDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ContactInvitePublicCacheDao.class, ContactInvitePublicCacheDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ContactRequestQuarantineMessageDao.class, ContactRequestQuarantineMessageDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MessageDao.class, MessageDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(FastMessageDao.class, FastMessageDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(FastAttachmentDao.class, FastAttachmentDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MessageReceiptDao.class, MessageReceiptDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(OutboxMessageDao.class, OutboxMessageDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SyncMarkerDao.class, SyncMarkerDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ReadMarkerDao.class, ReadMarkerDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(StateSnapshotDao.class, StateSnapshotDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(DiagnosticLogDao.class, DiagnosticLogDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs are declared, so this set is always empty.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // No auto-migrations exist; every schema step must come from migrations supplied elsewhere.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  /**
   * Double-checked locking: the fast path skips the lock once the DAO exists, and the second check
   * inside the lock keeps two threads from each creating one. The result is one instance per
   * database object.
   */
  @Override
  public WalletDao walletDao() {
    if (_walletDao != null) {
      return _walletDao;
    } else {
      synchronized(this) {
        if(_walletDao == null) {
          _walletDao = new WalletDao_Impl(this);
        }
        return _walletDao;
      }
    }
  }

  /**
   * Same lazy, single-instance pattern as walletDao.
   */
  @Override
  public WalletAddressDao walletAddressDao() {
    if (_walletAddressDao != null) {
      return _walletAddressDao;
    } else {
      synchronized(this) {
        if(_walletAddressDao == null) {
          _walletAddressDao = new WalletAddressDao_Impl(this);
        }
        return _walletAddressDao;
      }
    }
  }

  /**
   * Same lazy, single-instance pattern as walletDao.
   */
  @Override
  public WalletCommunicationReceiveStateDao walletCommunicationReceiveStateDao() {
    if (_walletCommunicationReceiveStateDao != null) {
      return _walletCommunicationReceiveStateDao;
    } else {
      synchronized(this) {
        if(_walletCommunicationReceiveStateDao == null) {
          _walletCommunicationReceiveStateDao = new WalletCommunicationReceiveStateDao_Impl(this);
        }
        return _walletCommunicationReceiveStateDao;
      }
    }
  }

  /**
   * Same lazy, single-instance pattern as walletDao.
   */
  @Override
  public WalletPaymentRequestDao walletPaymentRequestDao() {
    if (_walletPaymentRequestDao != null) {
      return _walletPaymentRequestDao;
    } else {
      synchronized(this) {
        if(_walletPaymentRequestDao == null) {
          _walletPaymentRequestDao = new WalletPaymentRequestDao_Impl(this);
        }
        return _walletPaymentRequestDao;
      }
    }
  }

  /**
   * Same lazy, single-instance pattern as walletDao.
   */
  @Override
  public ContactDao contactDao() {
    if (_contactDao != null) {
      return _contactDao;
    } else {
      synchronized(this) {
        if(_contactDao == null) {
          _contactDao = new ContactDao_Impl(this);
        }
        return _contactDao;
      }
    }
  }

  /**
   * Same lazy, single-instance pattern as walletDao.
   */
  @Override
  public ProfilePresentationDao profilePresentationDao() {
    if (_profilePresentationDao != null) {
      return _profilePresentationDao;
    } else {
      synchronized(this) {
        if(_profilePresentationDao == null) {
          _profilePresentationDao = new ProfilePresentationDao_Impl(this);
        }
        return _profilePresentationDao;
      }
    }
  }

  /**
   * Same lazy, single-instance pattern as walletDao.
   */
  @Override
  public KnsProfileCacheDao knsProfileCacheDao() {
    if (_knsProfileCacheDao != null) {
      return _knsProfileCacheDao;
    } else {
      synchronized(this) {
        if(_knsProfileCacheDao == null) {
          _knsProfileCacheDao = new KnsProfileCacheDao_Impl(this);
        }
        return _knsProfileCacheDao;
      }
    }
  }

  /**
   * Same lazy, single-instance pattern as walletDao.
   */
  @Override
  public ConversationDao conversationDao() {
    if (_conversationDao != null) {
      return _conversationDao;
    } else {
      synchronized(this) {
        if(_conversationDao == null) {
          _conversationDao = new ConversationDao_Impl(this);
        }
        return _conversationDao;
      }
    }
  }
}
