/*
 * Declares the Room database: the entity classes that become its tables, the schema version, the
 * shared type converters and one abstract accessor per DAO. Callers get each DAO from a single
 * instance, so every DAO reads and writes this one SQLite database. Generated classes such as
 * ContactDao_Impl implement the DAOs over it.
 */
package com.alnemex.android.db

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

/**
 * Changing the entity list or any entity's columns needs a new version number. Room then needs a
 * migration for existing databases, or a destructive fallback. With exportSchema false, no schema
 * file is written for version 40.
 */
@Database(
    entities = [
        WalletEntity::class,
        WalletAddressEntity::class,
        WalletCommunicationReceiveStateEntity::class,
        WalletPaymentRequestEntity::class,
        ContactEntity::class,
        ProfilePresentationEntity::class,
        KnsProfileCacheEntity::class,
        KnsProfileDomainEntity::class,
        ConversationEntity::class,
        ContextualAliasEntity::class,
        ContactRequestEntity::class,
        PendingContactInviteEntity::class,
        PendingInviteIngressEntity::class,
        ContactInviteChainDispatchEntity::class,
        ContactInviteLiveRegistryEntity::class,
        ContactInvitePublicCacheEntity::class,
        ContactInvitePublicCacheRouteAliasEntity::class,
        ContactInvitePublicCacheCapabilityEntity::class,
        ContactRequestQuarantineMessageEntity::class,
        MessageEntity::class,
        FastMessageEntity::class,
        FastAttachmentEntity::class,
        MessageReceiptEntity::class,
        OutboxMessageEntity::class,
        SyncMarkerEntity::class,
        ReadMarkerEntity::class,
        StateSnapshotEntity::class,
        DiagnosticLogEntity::class,
        GroupConversationEntity::class,
        GroupParticipantEntity::class,
        GroupMembershipAuditEventEntity::class,
        GroupMembershipTombstoneEntity::class,
        GroupMessageEntity::class,
        TimelinePayloadPresentationEntity::class,
        TimelineAttachmentTransportEntity::class,
        TimelineWaveformSampleEntity::class,
        PresentationAssetEntity::class,
        PresentationAssetBindingEntity::class,
        TimelineFullContentAssetEntity::class,
        TimelineFullContentBindingEntity::class,
        TimelineProjectionBackfillStateEntity::class,
        GroupFastFeedEventEntity::class,
        GroupFastFeedCursorEntity::class,
        GroupFastFeedOutboxEntity::class,
        GroupV2EpochKeyEntity::class,
        GroupFastFeedJoinRequestEntity::class,
        GroupSeenEventEntity::class,
        GroupChatReadCursorEntity::class,
        AlneMexChatOverviewRow::class,
        AlneMexChatOverviewMigrationStateEntity::class,
    ],
    version = 40,
    exportSchema = false,
)
/**
 * Every DAO on this database converts its non-primitive fields through these converters. For
 * example, ContactEntity.connectionKind is stored with contactConnectionKindToStorage and read
 * back with contactConnectionKindFromStorage.
 */
@TypeConverters(AlneMexRoomTypeConverters::class)
abstract class AlneMexDatabase : RoomDatabase() {
    // Room supplies the implementations. Their suspend methods run through CoroutinesRoom.execute,
    // and the write methods run inside a transaction, as ContactDao_Impl shows.
    abstract fun walletDao(): WalletDao
    abstract fun walletAddressDao(): WalletAddressDao
    abstract fun walletCommunicationReceiveStateDao(): WalletCommunicationReceiveStateDao
    abstract fun walletPaymentRequestDao(): WalletPaymentRequestDao
    // Contacts are keyed by address. insertIgnore keeps an existing row, while upsertRaw replaces
    // it. Lists are ordered by alias, then display name, then address. listByCanonicalAddress
    // matches without case and puts the exact-case row first. listLocallyTombstoned returns
    // addresses starting with 'ksnr:'. clearAllExceptAddresses deletes every contact not in the
    // given list.
    abstract fun contactDao(): ContactDao
    abstract fun profilePresentationDao(): ProfilePresentationDao
    abstract fun knsProfileCacheDao(): KnsProfileCacheDao
    abstract fun conversationDao(): ConversationDao
    abstract fun groupConversationDao(): GroupConversationDao
    abstract fun groupParticipantDao(): GroupParticipantDao
    abstract fun groupMembershipAuditEventDao(): GroupMembershipAuditEventDao
    abstract fun groupMembershipTombstoneDao(): GroupMembershipTombstoneDao
    abstract fun groupMessageDao(): GroupMessageDao
    abstract fun timelinePresentationDao(): TimelinePresentationDao
    abstract fun presentationAssetDao(): PresentationAssetDao
    abstract fun timelineFullContentDao(): TimelineFullContentDao
    abstract fun groupFastFeedEventDao(): GroupFastFeedEventDao
    abstract fun groupFastFeedCursorDao(): GroupFastFeedCursorDao
    abstract fun groupFastFeedOutboxDao(): GroupFastFeedOutboxDao
    abstract fun groupV2EpochKeyDao(): GroupV2EpochKeyDao
    abstract fun groupFastFeedJoinRequestDao(): GroupFastFeedJoinRequestDao
    abstract fun groupSeenEventDao(): GroupSeenEventDao
    abstract fun chatOverviewDao(): AlneMexChatOverviewDao
    abstract fun contextualAliasDao(): ContextualAliasDao
    abstract fun contactRequestDao(): ContactRequestDao
    abstract fun pendingContactInviteDao(): PendingContactInviteDao
    abstract fun pendingInviteIngressDao(): PendingInviteIngressDao
    abstract fun contactInviteChainDispatchDao(): ContactInviteChainDispatchDao
    abstract fun contactInviteLiveRegistryDao(): ContactInviteLiveRegistryDao
    abstract fun contactInvitePublicCacheDao(): ContactInvitePublicCacheDao
    abstract fun contactRequestQuarantineMessageDao(): ContactRequestQuarantineMessageDao
    abstract fun messageDao(): MessageDao
    abstract fun fastMessageDao(): FastMessageDao
    abstract fun fastAttachmentDao(): FastAttachmentDao
    abstract fun messageReceiptDao(): MessageReceiptDao
    abstract fun outboxMessageDao(): OutboxMessageDao
    abstract fun syncMarkerDao(): SyncMarkerDao
    abstract fun readMarkerDao(): ReadMarkerDao
    // Rows are keyed by key and hold a kind, a JSON text and an update time; ContactDao reads the
    // same state_snapshots table for its contact guard.
    abstract fun stateSnapshotDao(): StateSnapshotDao
    abstract fun diagnosticLogDao(): DiagnosticLogDao

    companion object
}
