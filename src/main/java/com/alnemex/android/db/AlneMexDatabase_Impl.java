package com.alnemex.android.db;

// Cached references to the database's data-access objects.
public final class AlneMexDatabase_Impl extends AlneMexDatabase {
  /**
   * Each field is volatile, so a DAO reference stored by one thread is visible to any other thread
   * that reads the field afterwards, without locking. Every field starts out null and stays null
   * until something assigns it. None is final, so each can be set after construction rather than
   * in the constructor.
   */
  private volatile WalletDao _walletDao;

  private volatile ConversationDao _conversationDao;

  private volatile MessageDao _messageDao;

  private volatile OutboxMessageDao _outboxMessageDao;

  private volatile SyncMarkerDao _syncMarkerDao;

  private volatile ContactDao _contactDao;

  private volatile ContactRequestDao _contactRequestDao;

  private volatile ContactRequestQuarantineMessageDao _contactRequestQuarantineMessageDao;

  private volatile PendingContactInviteDao _pendingContactInviteDao;

  private volatile PendingInviteIngressDao _pendingInviteIngressDao;

  private volatile ContactInviteChainDispatchDao _contactInviteChainDispatchDao;

  private volatile MessageReceiptDao _messageReceiptDao;

  private volatile ReadMarkerDao _readMarkerDao;

  private volatile ContactInvitePublicCacheDao _contactInvitePublicCacheDao;

  private volatile KnsProfileCacheDao _knsProfileCacheDao;

  private volatile GroupConversationDao _groupConversationDao;

  private volatile GroupParticipantDao _groupParticipantDao;

  private volatile GroupMessageDao _groupMessageDao;

  private volatile GroupMembershipAuditEventDao _groupMembershipAuditEventDao;

  private volatile GroupMembershipTombstoneDao _groupMembershipTombstoneDao;

  private volatile GroupV2EpochKeyDao _groupV2EpochKeyDao;

  private volatile GroupSeenEventDao _groupSeenEventDao;

  private volatile GroupFastFeedEventDao _groupFastFeedEventDao;

  private volatile GroupFastFeedJoinRequestDao _groupFastFeedJoinRequestDao;

  private volatile GroupFastFeedOutboxDao _groupFastFeedOutboxDao;

  private volatile GroupFastFeedCursorDao _groupFastFeedCursorDao;

  private volatile FastMessageDao _fastMessageDao;

  private volatile FastAttachmentDao _fastAttachmentDao;

  private volatile WalletAddressDao _walletAddressDao;

  private volatile WalletPaymentRequestDao _walletPaymentRequestDao;

  private volatile WalletCommunicationReceiveStateDao _walletCommunicationReceiveStateDao;

  private volatile TimelinePresentationDao _timelinePresentationDao;

  private volatile TimelineFullContentDao _timelineFullContentDao;

  private volatile AlneMexChatOverviewDao _alneMexChatOverviewDao;

  private volatile ProfilePresentationDao _profilePresentationDao;

  private volatile PresentationAssetDao _presentationAssetDao;

  private volatile StateSnapshotDao _stateSnapshotDao;

  private volatile DiagnosticLogDao _diagnosticLogDao;

  private volatile ContactInviteLiveRegistryDao _contactInviteLiveRegistryDao;

  private volatile ContextualAliasDao _contextualAliasDao;
}
