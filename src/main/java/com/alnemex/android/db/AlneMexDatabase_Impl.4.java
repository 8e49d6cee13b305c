package com.alnemex.android.db;

/**
 * Holds one lazily created DAO per type. Each getter builds its DAO on the first call, passing
 * this database to the constructor, and returns that same instance on every later call for the
 * life of this object. The annotation silences unchecked and deprecation warnings for the whole
 * class.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AlneMexDatabase_Impl extends AlneMexDatabase {
  // Every DAO field is volatile because the getters read it outside any lock. Without volatile,
  // another thread could see the reference already set but not yet see the writes made by the
  // DAO's constructor, and so use a half-built object. Each field starts null, and the shown code
  // writes it only once, under the lock.
  private volatile GroupConversationDao _groupConversationDao;

  // The same rule holds for every field below: volatile, null until first requested, and written
  // once.
  private volatile GroupParticipantDao _groupParticipantDao;

  private volatile GroupMembershipAuditEventDao _groupMembershipAuditEventDao;

  private volatile GroupMembershipTombstoneDao _groupMembershipTombstoneDao;

  private volatile GroupMessageDao _groupMessageDao;

  private volatile TimelinePresentationDao _timelinePresentationDao;

  private volatile PresentationAssetDao _presentationAssetDao;

  private volatile TimelineFullContentDao _timelineFullContentDao;

  private volatile GroupFastFeedEventDao _groupFastFeedEventDao;

  private volatile GroupFastFeedCursorDao _groupFastFeedCursorDao;

  private volatile GroupFastFeedOutboxDao _groupFastFeedOutboxDao;

  private volatile GroupV2EpochKeyDao _groupV2EpochKeyDao;

  private volatile GroupFastFeedJoinRequestDao _groupFastFeedJoinRequestDao;

  private volatile GroupSeenEventDao _groupSeenEventDao;

  private volatile AlneMexChatOverviewDao _alneMexChatOverviewDao;

  private volatile ContextualAliasDao _contextualAliasDao;

  private volatile ContactRequestDao _contactRequestDao;

  private volatile PendingContactInviteDao _pendingContactInviteDao;

  private volatile PendingInviteIngressDao _pendingInviteIngressDao;

  private volatile ContactInviteChainDispatchDao _contactInviteChainDispatchDao;

  private volatile ContactInviteLiveRegistryDao _contactInviteLiveRegistryDao;

  private volatile ContactInvitePublicCacheDao _contactInvitePublicCacheDao;

  private volatile ContactRequestQuarantineMessageDao _contactRequestQuarantineMessageDao;

  private volatile MessageDao _messageDao;

  private volatile FastMessageDao _fastMessageDao;

  private volatile FastAttachmentDao _fastAttachmentDao;

  private volatile MessageReceiptDao _messageReceiptDao;

  private volatile OutboxMessageDao _outboxMessageDao;

  private volatile SyncMarkerDao _syncMarkerDao;

  private volatile ReadMarkerDao _readMarkerDao;

  private volatile StateSnapshotDao _stateSnapshotDao;

  private volatile DiagnosticLogDao _diagnosticLogDao;

  @Override
  public GroupConversationDao groupConversationDao() {
    // Fast path: once the DAO exists, callers get it with a single volatile read and never take
    // the lock.
    if (_groupConversationDao != null) {
      return _groupConversationDao;
    } else {
      // All getters lock on this same database object. First-time creation of different DAOs
      // therefore runs one at a time, and any other code that synchronizes on this instance
      // contends with these getters.
      synchronized(this) {
        // This is checked again because another thread may have created the DAO while this one
        // waited for the lock. Without this check a second instance would be built and would
        // replace the first, so callers could end up holding different DAO objects.
        if(_groupConversationDao == null) {
          // The constructor runs while the lock is held, so a slow constructor blocks every other
          // getter's first call. If it throws, the field stays null, the lock is released, and the
          // next call tries again.
          _groupConversationDao = new GroupConversationDao_Impl(this);
        }
        // This is returned while the lock is still held, so it is the value this thread or an
        // earlier one stored. It is never null here.
        return _groupConversationDao;
      }
    }
  }

  // This works the same as groupConversationDao(): a lock-free check, then a locked second check
  // and a single creation. The remaining getters differ only in the DAO type and field.
  @Override
  public GroupParticipantDao groupParticipantDao() {
    if (_groupParticipantDao != null) {
      return _groupParticipantDao;
    } else {
      synchronized(this) {
        if(_groupParticipantDao == null) {
          _groupParticipantDao = new GroupParticipantDao_Impl(this);
        }
        return _groupParticipantDao;
      }
    }
  }

  @Override
  public GroupMembershipAuditEventDao groupMembershipAuditEventDao() {
    if (_groupMembershipAuditEventDao != null) {
      return _groupMembershipAuditEventDao;
    } else {
      synchronized(this) {
        if(_groupMembershipAuditEventDao == null) {
          _groupMembershipAuditEventDao = new GroupMembershipAuditEventDao_Impl(this);
        }
        return _groupMembershipAuditEventDao;
      }
    }
  }

  @Override
  public GroupMembershipTombstoneDao groupMembershipTombstoneDao() {
    if (_groupMembershipTombstoneDao != null) {
      return _groupMembershipTombstoneDao;
    } else {
      synchronized(this) {
        if(_groupMembershipTombstoneDao == null) {
          _groupMembershipTombstoneDao = new GroupMembershipTombstoneDao_Impl(this);
        }
        return _groupMembershipTombstoneDao;
      }
    }
  }

  @Override
  public GroupMessageDao groupMessageDao() {
    if (_groupMessageDao != null) {
      return _groupMessageDao;
    } else {
      synchronized(this) {
        if(_groupMessageDao == null) {
          _groupMessageDao = new GroupMessageDao_Impl(this);
        }
        return _groupMessageDao;
      }
    }
  }

  @Override
  public TimelinePresentationDao timelinePresentationDao() {
    if (_timelinePresentationDao != null) {
      return _timelinePresentationDao;
    } else {
      synchronized(this) {
        if(_timelinePresentationDao == null) {
          _timelinePresentationDao = new TimelinePresentationDao_Impl(this);
        }
        return _timelinePresentationDao;
      }
    }
  }

  @Override
  public PresentationAssetDao presentationAssetDao() {
    if (_presentationAssetDao != null) {
      return _presentationAssetDao;
    } else {
      synchronized(this) {
        if(_presentationAssetDao == null) {
          _presentationAssetDao = new PresentationAssetDao_Impl(this);
        }
        return _presentationAssetDao;
      }
    }
  }

  @Override
  public TimelineFullContentDao timelineFullContentDao() {
    if (_timelineFullContentDao != null) {
      return _timelineFullContentDao;
    } else {
      synchronized(this) {
        if(_timelineFullContentDao == null) {
          _timelineFullContentDao = new TimelineFullContentDao_Impl(this);
        }
        return _timelineFullContentDao;
      }
    }
  }

  @Override
  public GroupFastFeedEventDao groupFastFeedEventDao() {
    if (_groupFastFeedEventDao != null) {
      return _groupFastFeedEventDao;
    } else {
      synchronized(this) {
        if(_groupFastFeedEventDao == null) {
          _groupFastFeedEventDao = new GroupFastFeedEventDao_Impl(this);
        }
        return _groupFastFeedEventDao;
      }
    }
  }

  @Override
  public GroupFastFeedCursorDao groupFastFeedCursorDao() {
    if (_groupFastFeedCursorDao != null) {
      return _groupFastFeedCursorDao;
    } else {
      synchronized(this) {
        if(_groupFastFeedCursorDao == null) {
          _groupFastFeedCursorDao = new GroupFastFeedCursorDao_Impl(this);
        }
        return _groupFastFeedCursorDao;
      }
    }
  }

  @Override
  public GroupFastFeedOutboxDao groupFastFeedOutboxDao() {
    if (_groupFastFeedOutboxDao != null) {
      return _groupFastFeedOutboxDao;
    } else {
      synchronized(this) {
        if(_groupFastFeedOutboxDao == null) {
          _groupFastFeedOutboxDao = new GroupFastFeedOutboxDao_Impl(this);
        }
        return _groupFastFeedOutboxDao;
      }
    }
  }

  @Override
  public GroupV2EpochKeyDao groupV2EpochKeyDao() {
    if (_groupV2EpochKeyDao != null) {
      return _groupV2EpochKeyDao;
    } else {
      synchronized(this) {
        if(_groupV2EpochKeyDao == null) {
          _groupV2EpochKeyDao = new GroupV2EpochKeyDao_Impl(this);
        }
        return _groupV2EpochKeyDao;
      }
    }
  }

  @Override
  public GroupFastFeedJoinRequestDao groupFastFeedJoinRequestDao() {
    if (_groupFastFeedJoinRequestDao != null) {
      return _groupFastFeedJoinRequestDao;
    } else {
      synchronized(this) {
        if(_groupFastFeedJoinRequestDao == null) {
          _groupFastFeedJoinRequestDao = new GroupFastFeedJoinRequestDao_Impl(this);
        }
        return _groupFastFeedJoinRequestDao;
      }
    }
  }

  @Override
  public GroupSeenEventDao groupSeenEventDao() {
    if (_groupSeenEventDao != null) {
      return _groupSeenEventDao;
    } else {
      synchronized(this) {
        if(_groupSeenEventDao == null) {
          _groupSeenEventDao = new GroupSeenEventDao_Impl(this);
        }
        return _groupSeenEventDao;
      }
    }
  }

  // The method name differs from both its field, _alneMexChatOverviewDao, and its type,
  // AlneMexChatOverviewDao, so search for all three names when tracing uses.
  @Override
  public AlneMexChatOverviewDao chatOverviewDao() {
    if (_alneMexChatOverviewDao != null) {
      return _alneMexChatOverviewDao;
    } else {
      synchronized(this) {
        if(_alneMexChatOverviewDao == null) {
          _alneMexChatOverviewDao = new AlneMexChatOverviewDao_Impl(this);
        }
        return _alneMexChatOverviewDao;
      }
    }
  }

  @Override
  public ContextualAliasDao contextualAliasDao() {
    if (_contextualAliasDao != null) {
      return _contextualAliasDao;
    } else {
      synchronized(this) {
        if(_contextualAliasDao == null) {
          _contextualAliasDao = new ContextualAliasDao_Impl(this);
        }
        return _contextualAliasDao;
      }
    }
  }

  @Override
  public ContactRequestDao contactRequestDao() {
    if (_contactRequestDao != null) {
      return _contactRequestDao;
    } else {
      synchronized(this) {
        if(_contactRequestDao == null) {
          _contactRequestDao = new ContactRequestDao_Impl(this);
        }
        return _contactRequestDao;
      }
    }
  }

  @Override
  public PendingContactInviteDao pendingContactInviteDao() {
    if (_pendingContactInviteDao != null) {
      return _pendingContactInviteDao;
    } else {
      synchronized(this) {
        if(_pendingContactInviteDao == null) {
          _pendingContactInviteDao = new PendingContactInviteDao_Impl(this);
        }
        return _pendingContactInviteDao;
      }
    }
  }

  @Override
  public PendingInviteIngressDao pendingInviteIngressDao() {
    if (_pendingInviteIngressDao != null) {
      return _pendingInviteIngressDao;
    } else {
      synchronized(this) {
        if(_pendingInviteIngressDao == null) {
          _pendingInviteIngressDao = new PendingInviteIngressDao_Impl(this);
        }
        return _pendingInviteIngressDao;
      }
    }
  }

  @Override
  public ContactInviteChainDispatchDao contactInviteChainDispatchDao() {
    if (_contactInviteChainDispatchDao != null) {
      return _contactInviteChainDispatchDao;
    } else {
      synchronized(this) {
        if(_contactInviteChainDispatchDao == null) {
          _contactInviteChainDispatchDao = new ContactInviteChainDispatchDao_Impl(this);
        }
        return _contactInviteChainDispatchDao;
      }
    }
  }

  @Override
  public ContactInviteLiveRegistryDao contactInviteLiveRegistryDao() {
    if (_contactInviteLiveRegistryDao != null) {
      return _contactInviteLiveRegistryDao;
    } else {
      synchronized(this) {
        if(_contactInviteLiveRegistryDao == null) {
          _contactInviteLiveRegistryDao = new ContactInviteLiveRegistryDao_Impl(this);
        }
        return _contactInviteLiveRegistryDao;
      }
    }
  }

  @Override
  public ContactInvitePublicCacheDao contactInvitePublicCacheDao() {
    if (_contactInvitePublicCacheDao != null) {
      return _contactInvitePublicCacheDao;
    } else {
      synchronized(this) {
        if(_contactInvitePublicCacheDao == null) {
          _contactInvitePublicCacheDao = new ContactInvitePublicCacheDao_Impl(this);
        }
        return _contactInvitePublicCacheDao;
      }
    }
  }

  @Override
  public ContactRequestQuarantineMessageDao contactRequestQuarantineMessageDao() {
    if (_contactRequestQuarantineMessageDao != null) {
      return _contactRequestQuarantineMessageDao;
    } else {
      synchronized(this) {
        if(_contactRequestQuarantineMessageDao == null) {
          _contactRequestQuarantineMessageDao = new ContactRequestQuarantineMessageDao_Impl(this);
        }
        return _contactRequestQuarantineMessageDao;
      }
    }
  }

  @Override
  public MessageDao messageDao() {
    if (_messageDao != null) {
      return _messageDao;
    } else {
      synchronized(this) {
        if(_messageDao == null) {
          _messageDao = new MessageDao_Impl(this);
        }
        return _messageDao;
      }
    }
  }

  @Override
  public FastMessageDao fastMessageDao() {
    if (_fastMessageDao != null) {
      return _fastMessageDao;
    } else {
      synchronized(this) {
        if(_fastMessageDao == null) {
          _fastMessageDao = new FastMessageDao_Impl(this);
        }
        return _fastMessageDao;
      }
    }
  }

  @Override
  public FastAttachmentDao fastAttachmentDao() {
    if (_fastAttachmentDao != null) {
      return _fastAttachmentDao;
    } else {
      synchronized(this) {
        if(_fastAttachmentDao == null) {
          _fastAttachmentDao = new FastAttachmentDao_Impl(this);
        }
        return _fastAttachmentDao;
      }
    }
  }

  @Override
  public MessageReceiptDao messageReceiptDao() {
    if (_messageReceiptDao != null) {
      return _messageReceiptDao;
    } else {
      synchronized(this) {
        if(_messageReceiptDao == null) {
          _messageReceiptDao = new MessageReceiptDao_Impl(this);
        }
        return _messageReceiptDao;
      }
    }
  }

  @Override
  public OutboxMessageDao outboxMessageDao() {
    if (_outboxMessageDao != null) {
      return _outboxMessageDao;
    } else {
      synchronized(this) {
        if(_outboxMessageDao == null) {
          _outboxMessageDao = new OutboxMessageDao_Impl(this);
        }
        return _outboxMessageDao;
      }
    }
  }

  @Override
  public SyncMarkerDao syncMarkerDao() {
    if (_syncMarkerDao != null) {
      return _syncMarkerDao;
    } else {
      synchronized(this) {
        if(_syncMarkerDao == null) {
          _syncMarkerDao = new SyncMarkerDao_Impl(this);
        }
        return _syncMarkerDao;
      }
    }
  }

  @Override
  public ReadMarkerDao readMarkerDao() {
    if (_readMarkerDao != null) {
      return _readMarkerDao;
    } else {
      synchronized(this) {
        if(_readMarkerDao == null) {
          _readMarkerDao = new ReadMarkerDao_Impl(this);
        }
        return _readMarkerDao;
      }
    }
  }

  @Override
  public StateSnapshotDao stateSnapshotDao() {
    if (_stateSnapshotDao != null) {
      return _stateSnapshotDao;
    } else {
      synchronized(this) {
        if(_stateSnapshotDao == null) {
          _stateSnapshotDao = new StateSnapshotDao_Impl(this);
        }
        return _stateSnapshotDao;
      }
    }
  }

  @Override
  public DiagnosticLogDao diagnosticLogDao() {
    if (_diagnosticLogDao != null) {
      return _diagnosticLogDao;
    } else {
      synchronized(this) {
        if(_diagnosticLogDao == null) {
          _diagnosticLogDao = new DiagnosticLogDao_Impl(this);
        }
        return _diagnosticLogDao;
      }
    }
  }
}
