/*
 * Defines the concrete Room database. It opens the SQLite file through a RoomOpenHelper whose
 * delegate creates, drops, opens and validates the schema, and it hands out the DAO objects that
 * run queries against that file. On a new file the delegate runs every CREATE statement and stamps
 * an identity hash into room_master_table. On each open it turns on foreign keys, prepares the
 * invalidation tracker and only then runs registered callbacks. Schema validation compares each
 * table's live columns, keys and indices with the expected layout and stops at the first mismatch.
 * Beyond the three methods the class comment names, the invalidation tracker list and
 * clearAllTables also name every table, so a new table belongs in all five places.
 */
package com.alnemex.android.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This is the Room database implementation behind AlneMexDatabase. It creates, drops, opens and
 * validates the 50 tables below. createAllTables, dropAllTables and onValidateSchema each describe
 * the same schema, so a change to any table has to be made in all three.
 *
 * Database for the wallet, contact, messaging, group and timeline tables. It holds one lazily
 * created instance of each DAO, and clearAllTables wipes all tables in a single transaction.
 *
 * Holds one lazily created DAO per type. Each getter builds its DAO on the first call, passing
 * this database to the constructor, and returns that same instance on every later call for the
 * life of this object. The annotation silences unchecked and deprecation warnings for the whole
 * class.
 */
// Cached references to the database's data-access objects.
@SuppressWarnings({"unchecked", "deprecation"})
public final class AlneMexDatabase_Impl extends AlneMexDatabase {
  // Stays null until walletDao() first runs and is written nowhere else, so once set it is never
  // cleared for the life of this object. The volatile modifier lets the getter's unlocked read see
  // a fully constructed WalletDao_Impl that another thread published inside the synchronized
  // block.
  private volatile WalletDao _walletDao;

  // Written only by conversationDao(); null before that getter's first call and unchanged
  // afterwards.
  private volatile ConversationDao _conversationDao;

  // Written only by messageDao(); the double check inside that getter's lock keeps a second
  // MessageDao_Impl from ever replacing the first.
  private volatile MessageDao _messageDao;

  // Written only by outboxMessageDao(); read without locking on every call after the first.
  private volatile OutboxMessageDao _outboxMessageDao;

  // Written only by syncMarkerDao(); being private, no other class can reset or swap it.
  private volatile SyncMarkerDao _syncMarkerDao;

  // Written only by contactDao(); volatile for the same unlocked-read reason as _walletDao.
  private volatile ContactDao _contactDao;

  // Written only by contactRequestDao(); null until that getter runs for the first time.
  private volatile ContactRequestDao _contactRequestDao;

  // Written only by contactRequestQuarantineMessageDao(); the getter publishes it under the lock
  // on this database.
  private volatile ContactRequestQuarantineMessageDao _contactRequestQuarantineMessageDao;

  // Written only by pendingContactInviteDao(); never cleared once set.
  private volatile PendingContactInviteDao _pendingContactInviteDao;

  // Written only by pendingInviteIngressDao(); read without locking after the first call.
  private volatile PendingInviteIngressDao _pendingInviteIngressDao;

  // Written only by contactInviteChainDispatchDao(); one instance at most for this database
  // object.
  private volatile ContactInviteChainDispatchDao _contactInviteChainDispatchDao;

  // Written only by messageReceiptDao(); volatile so the unlocked fast path sees a complete
  // object.
  private volatile MessageReceiptDao _messageReceiptDao;

  // Written only by readMarkerDao(); null until first requested.
  private volatile ReadMarkerDao _readMarkerDao;

  // Written only by contactInvitePublicCacheDao(); never replaced after the first assignment.
  private volatile ContactInvitePublicCacheDao _contactInvitePublicCacheDao;

  // Written only by knsProfileCacheDao(); read without locking once set.
  private volatile KnsProfileCacheDao _knsProfileCacheDao;

  // Written only by groupConversationDao(); filled under the lock on this database.
  private volatile GroupConversationDao _groupConversationDao;

  // Written only by groupParticipantDao(); null until that getter first runs.
  private volatile GroupParticipantDao _groupParticipantDao;

  // Written only by groupMessageDao(); at most one GroupMessageDao_Impl is ever stored.
  private volatile GroupMessageDao _groupMessageDao;

  // Written only by groupMembershipAuditEventDao(); volatile for the unlocked read in its getter.
  private volatile GroupMembershipAuditEventDao _groupMembershipAuditEventDao;

  // Written only by groupMembershipTombstoneDao(); never cleared once set.
  private volatile GroupMembershipTombstoneDao _groupMembershipTombstoneDao;

  // Written only by groupV2EpochKeyDao(); read without locking after the first call.
  private volatile GroupV2EpochKeyDao _groupV2EpochKeyDao;

  // Written only by groupSeenEventDao(); null until first requested.
  private volatile GroupSeenEventDao _groupSeenEventDao;

  // Written only by groupFastFeedEventDao(); filled once under the lock on this database.
  private volatile GroupFastFeedEventDao _groupFastFeedEventDao;

  // Written only by groupFastFeedJoinRequestDao(); never replaced after the first assignment.
  private volatile GroupFastFeedJoinRequestDao _groupFastFeedJoinRequestDao;

  // Written only by groupFastFeedOutboxDao(); volatile so a reader never sees a half-built object.
  private volatile GroupFastFeedOutboxDao _groupFastFeedOutboxDao;

  // Written only by groupFastFeedCursorDao(); null until that getter first runs.
  private volatile GroupFastFeedCursorDao _groupFastFeedCursorDao;

  // Written only by fastMessageDao(); one instance at most for this database object.
  private volatile FastMessageDao _fastMessageDao;

  // Written only by fastAttachmentDao(); read without locking once set.
  private volatile FastAttachmentDao _fastAttachmentDao;

  // Written only by walletAddressDao(); never cleared once set.
  private volatile WalletAddressDao _walletAddressDao;

  // Written only by walletPaymentRequestDao(); filled under the lock on this database.
  private volatile WalletPaymentRequestDao _walletPaymentRequestDao;

  // Written only by walletCommunicationReceiveStateDao(); null until first requested.
  private volatile WalletCommunicationReceiveStateDao _walletCommunicationReceiveStateDao;

  // Written only by timelinePresentationDao(); volatile for the unlocked fast path.
  private volatile TimelinePresentationDao _timelinePresentationDao;

  // Written only by timelineFullContentDao(); at most one instance is ever stored.
  private volatile TimelineFullContentDao _timelineFullContentDao;

  // Filled by chatOverviewDao(), not by a getter named after this field, so a search for
  // alneMexChatOverviewDao() finds no method.
  private volatile AlneMexChatOverviewDao _alneMexChatOverviewDao;

  // Written only by profilePresentationDao(); never replaced once assigned.
  private volatile ProfilePresentationDao _profilePresentationDao;

  // Written only by presentationAssetDao(); read without locking after the first call.
  private volatile PresentationAssetDao _presentationAssetDao;

  // Written only by stateSnapshotDao(); null until that getter first runs.
  private volatile StateSnapshotDao _stateSnapshotDao;

  // Written only by diagnosticLogDao(); volatile so the unlocked read sees a complete object.
  private volatile DiagnosticLogDao _diagnosticLogDao;

  // Written only by contactInviteLiveRegistryDao(); filled once under the lock on this database.
  private volatile ContactInviteLiveRegistryDao _contactInviteLiveRegistryDao;

  // Written only by contextualAliasDao(); never cleared once set.
  private volatile ContextualAliasDao _contextualAliasDao;


  // RoomDatabase calls this while it initialises from config. The returned helper opens the file
  // only when a connection is first requested, so none of the delegate methods below run until the
  // first read or write.
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
    // RoomOpenHelper is the SQLite callback and dispatches to this delegate, choosing between the
    // create, upgrade and open paths. The 40 is the schema version stored in the file. Opening a
    // file stored at a lower version sends RoomOpenHelper down its upgrade path, and
    // getAutoMigrations contributes no steps to that path.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(40) {
      // RoomOpenHelper calls this when the file is new. Every statement uses IF NOT EXISTS, so
      // running it against a file that already holds some tables skips those and adds only the
      // missing ones. Each referenced parent table appears before its children, for example
      // conversations before messages and fast_messages before fast_attachments.
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        // Keyed by address alone, so a second row with an existing address conflicts. All four
        // columns are NOT NULL with no defaults, so every insert must supply each of them. The
        // table has no index besides its primary key.
        db.execSQL("CREATE TABLE IF NOT EXISTS `wallets` (`address` TEXT NOT NULL, `publicKeyHex` TEXT NOT NULL, `network` TEXT NOT NULL, `createdAtMillis` INTEGER NOT NULL, PRIMARY KEY(`address`))");
        // The primary key is address, but the unique index created next also forbids two rows that
        // share walletRootId, account, chain and addressIndex. activeForIdentity, activeForReceive
        // and exposedToContacts default to 0, so an INSERT that omits them stores 0. label,
        // clusterId and the three timestamps after createdAtMillis may be NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `wallet_addresses` (`walletRootId` TEXT NOT NULL, `address` TEXT NOT NULL, `publicKeyHex` TEXT NOT NULL, `network` TEXT NOT NULL, `derivationSchemeVersion` INTEGER NOT NULL, `account` INTEGER NOT NULL, `chain` INTEGER NOT NULL, `addressIndex` INTEGER NOT NULL, `compartment` TEXT NOT NULL, `role` TEXT NOT NULL, `label` TEXT, `state` TEXT NOT NULL, `activeForIdentity` INTEGER NOT NULL DEFAULT 0, `activeForReceive` INTEGER NOT NULL DEFAULT 0, `exposedToContacts` INTEGER NOT NULL DEFAULT 0, `clusterId` TEXT, `createdAtMillis` INTEGER NOT NULL, `firstSeenAtMillis` INTEGER, `lastUsedAtMillis` INTEGER, `lastScannedAtMillis` INTEGER, PRIMARY KEY(`address`))");
        // Example: two rows with walletRootId w1, account 0, chain 0 and addressIndex 5 cannot
        // both exist, even under different addresses. A row with chain 1 and the same other three
        // values differs and is accepted.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_wallet_addresses_walletRootId_account_chain_addressIndex` ON `wallet_addresses` (`walletRootId`, `account`, `chain`, `addressIndex`)");
        // SQLite can use a composite index only through a leading run of its columns. This one
        // helps queries on walletRootId, on walletRootId plus compartment, or on all three
        // columns, but not a query filtering on state alone.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_wallet_addresses_walletRootId_compartment_state` ON `wallet_addresses` (`walletRootId`, `compartment`, `state`)");
        // clusterId is nullable. Rows whose clusterId is NULL are still indexed and group together
        // under their walletRootId.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_wallet_addresses_walletRootId_clusterId` ON `wallet_addresses` (`walletRootId`, `clusterId`)");
        // Pairs each wallet root with its activeForIdentity flag so rows for one root can be
        // filtered by that 0-or-1 column without a table scan.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_wallet_addresses_walletRootId_activeForIdentity` ON `wallet_addresses` (`walletRootId`, `activeForIdentity`)");
        // Same shape as the previous index but over activeForReceive.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_wallet_addresses_walletRootId_activeForReceive` ON `wallet_addresses` (`walletRootId`, `activeForReceive`)");
        // A single-column index over a nullable timestamp. In ascending order SQLite sorts NULLs
        // first, so never-scanned rows lead any scan ordered by this column.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_wallet_addresses_lastScannedAtMillis` ON `wallet_addresses` (`lastScannedAtMillis`)");
        // One row per walletRootId. currentAddress is NOT NULL and unique across all rows through
        // the next index, while graceAddress and graceUntilMillis may both be NULL. sequence has
        // no default, so every insert has to provide it.
        db.execSQL("CREATE TABLE IF NOT EXISTS `wallet_communication_receive_state` (`walletRootId` TEXT NOT NULL, `network` TEXT NOT NULL, `currentAddress` TEXT NOT NULL, `graceAddress` TEXT, `graceUntilMillis` INTEGER, `sequence` INTEGER NOT NULL, `updatedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`walletRootId`))");
        // Two wallet roots cannot hold the same currentAddress. An insert that repeats one fails
        // with a constraint error unless its statement carries a conflict clause.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_wallet_communication_receive_state_currentAddress` ON `wallet_communication_receive_state` (`currentAddress`)");
        // Non-unique, so the same graceAddress may appear on several rows. NULL values are indexed
        // like any other.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_wallet_communication_receive_state_graceAddress` ON `wallet_communication_receive_state` (`graceAddress`)");
        // Indexes the nullable grace deadline, which lets rows be found by a range over
        // graceUntilMillis.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_wallet_communication_receive_state_graceUntilMillis` ON `wallet_communication_receive_state` (`graceUntilMillis`)");
        // The key spans four columns in the order walletRootId, direction, identityAddress,
        // requestId. amountSompi, paidTxId and paidAtMillis are the only nullable columns;
        // expiresAtMillis, admittedAtMillis and updatedAtMillis must always be set.
        db.execSQL("CREATE TABLE IF NOT EXISTS `wallet_payment_requests` (`walletRootId` TEXT NOT NULL, `direction` TEXT NOT NULL, `identityAddress` TEXT NOT NULL, `requestId` TEXT NOT NULL, `nonce` TEXT NOT NULL, `canonicalHash` TEXT NOT NULL, `network` TEXT NOT NULL, `recipientAddress` TEXT NOT NULL, `amountSompi` INTEGER, `expiresAtMillis` INTEGER NOT NULL, `state` TEXT NOT NULL, `admittedAtMillis` INTEGER NOT NULL, `updatedAtMillis` INTEGER NOT NULL, `paidTxId` TEXT, `paidAtMillis` INTEGER, PRIMARY KEY(`walletRootId`, `direction`, `identityAddress`, `requestId`))");
        // Within one walletRootId, direction and identityAddress a nonce can appear only once,
        // even under a different requestId. Example: requestIds r1 and r2 carrying the same nonce
        // n under the same first three values collide.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_wallet_payment_requests_walletRootId_direction_identityAddress_nonce` ON `wallet_payment_requests` (`walletRootId`, `direction`, `identityAddress`, `nonce`)");
        // The column order lets a query for one wallet and one state range over expiresAtMillis
        // using the index alone.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_wallet_payment_requests_walletRootId_state_expiresAtMillis` ON `wallet_payment_requests` (`walletRootId`, `state`, `expiresAtMillis`)");
        // paidTxId is nullable and this index is not unique, so several rows may point at the same
        // transaction id or have none.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_wallet_payment_requests_paidTxId` ON `wallet_payment_requests` (`paidTxId`)");
        // connectionKind is NOT NULL but defaults to the text connected, so an insert that leaves
        // it out still succeeds. alias, displayName, displayNameSource and knsDomain may be NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `contacts` (`address` TEXT NOT NULL, `alias` TEXT, `displayName` TEXT, `displayNameSource` TEXT, `knsDomain` TEXT, `connectionKind` TEXT NOT NULL DEFAULT 'connected', `createdAtMillis` INTEGER NOT NULL, `updatedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`address`))");
        // Non-unique, so several contacts may share an alias, and NULL aliases are allowed.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_contacts_alias` ON `contacts` (`alias`)");
        // Keyed by walletScope, ownerAddress and presentationScope, in that order.
        // presentedOwnerAddress is a separate NOT NULL column outside the key. knsUpdatedAtMillis
        // is NOT NULL with no default, so it must be supplied even when every other kns column is
        // NULL. The table has 29 columns in all.
        db.execSQL("CREATE TABLE IF NOT EXISTS `profile_presentations` (`walletScope` TEXT NOT NULL, `ownerAddress` TEXT NOT NULL, `presentationScope` TEXT NOT NULL, `displayName` TEXT, `emoji` TEXT, `fileReferenceJson` TEXT, `localImagePath` TEXT, `updatedAtMillis` INTEGER NOT NULL, `avatarAssetId` TEXT, `presentedOwnerAddress` TEXT NOT NULL, `avatarRevisionCounter` INTEGER, `avatarRevisionId` TEXT, `avatarKind` TEXT, `avatarContentSha256Hex` TEXT, `avatarMimeType` TEXT, `avatarSizeBytes` INTEGER, `avatarWidth` INTEGER, `avatarHeight` INTEGER, `avatarEmoji` TEXT, `avatarKnsName` TEXT, `avatarKnsUrl` TEXT, `avatarKnsObservedSha256Hex` TEXT, `avatarUpdatedAtMillis` INTEGER, `avatarOwnerSignatureHex` TEXT, `knsLocalImagePath` TEXT, `knsAvatarAssetId` TEXT, `knsAvatarUrl` TEXT, `knsObservedSha256Hex` TEXT, `knsUpdatedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`walletScope`, `ownerAddress`, `presentationScope`))");
        // Serves lookups by walletScope and presentationScope without ownerAddress. The primary
        // key starts with walletScope but puts ownerAddress second, so it cannot serve that pair.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_profile_presentations_walletScope_presentationScope` ON `profile_presentations` (`walletScope`, `presentationScope`)");
        // Indexes the presented owner within a wallet scope, which the primary key does not cover
        // because presentedOwnerAddress is not part of it.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_profile_presentations_walletScope_presentedOwnerAddress` ON `profile_presentations` (`walletScope`, `presentedOwnerAddress`)");
        // One row per address. Only address and fetchedAtMillis are NOT NULL; every other column
        // may be NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `kns_profile_cache` (`address` TEXT NOT NULL, `primaryDomain` TEXT, `primaryInscriptionId` TEXT, `profileAvatarUrl` TEXT, `profileBio` TEXT, `redirectUrl` TEXT, `x` TEXT, `website` TEXT, `telegram` TEXT, `discord` TEXT, `contactEmail` TEXT, `bannerUrl` TEXT, `github` TEXT, `fetchedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`address`))");
        // Child of kns_profile_cache, keyed by address and position. ON DELETE CASCADE removes
        // every domain row when the cache row for its address is deleted. Once onOpen has enabled
        // foreign keys, inserting a domain for an address with no cache row fails.
        db.execSQL("CREATE TABLE IF NOT EXISTS `kns_profile_domains` (`address` TEXT NOT NULL, `position` INTEGER NOT NULL, `fullName` TEXT NOT NULL, `inscriptionId` TEXT NOT NULL, `status` TEXT NOT NULL, PRIMARY KEY(`address`, `position`), FOREIGN KEY(`address`) REFERENCES `kns_profile_cache`(`address`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Indexes the foreign-key column, which lets SQLite find the child rows of a cache row
        // during a cascading delete without scanning.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_kns_profile_domains_address` ON `kns_profile_domains` (`address`)");
        // Keyed by a TEXT id. This is the parent table for messages, fast_messages,
        // fast_attachments, outbox_messages and read_markers, and deleting a conversation row
        // cascades into all five once foreign keys are on.
        db.execSQL("CREATE TABLE IF NOT EXISTS `conversations` (`id` TEXT NOT NULL, `peerAddress` TEXT NOT NULL, `alias` TEXT, `createdAtMillis` INTEGER NOT NULL, `lastMessageAtMillis` INTEGER, PRIMARY KEY(`id`))");
        // Non-unique, so several conversations may share one peerAddress.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_conversations_peerAddress` ON `conversations` (`peerAddress`)");
        // Keyed by peerAddress and alias together. The same alias may belong to different peers
        // and one peer may hold several aliases, but the same pair cannot be stored twice.
        db.execSQL("CREATE TABLE IF NOT EXISTS `contextual_aliases` (`peerAddress` TEXT NOT NULL, `alias` TEXT NOT NULL, `source` TEXT NOT NULL, `createdAtMillis` INTEGER NOT NULL, `updatedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`peerAddress`, `alias`))");
        // The primary key begins with peerAddress, so looking up rows by alias alone needs this
        // separate index.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_contextual_aliases_alias` ON `contextual_aliases` (`alias`)");
        // Keyed by requestKey. displayName is NOT NULL while knsDomain and bio are optional.
        // requestBlockTimeMillis is required but the response fields are nullable. isProvisional
        // is stored as an INTEGER flag with no default.
        db.execSQL("CREATE TABLE IF NOT EXISTS `contact_requests` (`requestKey` TEXT NOT NULL, `peerAddress` TEXT NOT NULL, `requesterAddress` TEXT NOT NULL, `targetAddress` TEXT NOT NULL, `knsDomain` TEXT, `displayName` TEXT NOT NULL, `bio` TEXT, `direction` TEXT NOT NULL, `status` TEXT NOT NULL, `requestTxId` TEXT, `requestBlockTimeMillis` INTEGER NOT NULL, `responseTxId` TEXT, `responseBlockTimeMillis` INTEGER, `updatedAtMillis` INTEGER NOT NULL, `isProvisional` INTEGER NOT NULL, `verificationDeadlineMillis` INTEGER, `protocolPurpose` TEXT, `inviteId` TEXT, `inviteMode` TEXT, PRIMARY KEY(`requestKey`))");
        // Non-unique, so one peer may appear in several requests.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_contact_requests_peerAddress` ON `contact_requests` (`peerAddress`)");
        // Leads with direction, so a query filtering on direction, or on direction and status, can
        // use it.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_contact_requests_direction_status` ON `contact_requests` (`direction`, `status`)");
        // Indexes updatedAtMillis on its own so rows can be ordered or ranged by it.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_contact_requests_updatedAtMillis` ON `contact_requests` (`updatedAtMillis`)");
        // The id uses AUTOINCREMENT, so SQLite never hands out an id it has used before, even
        // after rows are deleted, and it tracks the highest value in the sqlite_sequence table.
        // inviteId is unique through the next index. All four claim columns and terminalAtMillis
        // may be NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `pending_contact_invites` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `inviteId` TEXT NOT NULL, `rawInviteLink` TEXT NOT NULL, `mode` TEXT NOT NULL, `receivedAtMillis` INTEGER NOT NULL, `expiresAtMillis` INTEGER NOT NULL, `state` TEXT NOT NULL, `terminalAtMillis` INTEGER, `claimToken` TEXT, `claimSessionId` TEXT, `claimedAtMillis` INTEGER, `claimExpiresAtMillis` INTEGER)");
        // A given inviteId can be stored once only; a second insert with the same inviteId gets a
        // constraint error unless the statement names a conflict clause.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_pending_contact_invites_inviteId` ON `pending_contact_invites` (`inviteId`)");
        // Same shape as pending_contact_invites: an AUTOINCREMENT id plus a unique operationId
        // instead of a unique inviteId. boundWalletAddress is nullable.
        db.execSQL("CREATE TABLE IF NOT EXISTS `pending_invite_ingress` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `operationId` TEXT NOT NULL, `kind` TEXT NOT NULL, `rawValue` TEXT NOT NULL, `receivedAtMillis` INTEGER NOT NULL, `state` TEXT NOT NULL, `terminalAtMillis` INTEGER, `boundWalletAddress` TEXT, `claimToken` TEXT, `claimSessionId` TEXT, `claimedAtMillis` INTEGER, `claimExpiresAtMillis` INTEGER)");
        // Makes operationId unique across the table.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_pending_invite_ingress_operationId` ON `pending_invite_ingress` (`operationId`)");
        // Leads with kind and state, then receivedAtMillis, so rows of one kind and state can be
        // read in receive order from the index.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_pending_invite_ingress_kind_state_receivedAtMillis` ON `pending_invite_ingress` (`kind`, `state`, `receivedAtMillis`)");
        // boundWalletAddress is nullable, so rows without a bound wallet all share the NULL slot
        // of this index.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_pending_invite_ingress_boundWalletAddress_state` ON `pending_invite_ingress` (`boundWalletAddress`, `state`)");
        // Keyed by inviteId, and outboxId is unique through the next index. conversationId is NOT
        // NULL but carries no foreign key, so deleting a conversation leaves these rows in place.
        // The three amount columns ending in Sompi are stored as TEXT here, and every column
        // prefixed with prepared is nullable.
        db.execSQL("CREATE TABLE IF NOT EXISTS `contact_invite_chain_dispatches` (`inviteId` TEXT NOT NULL, `requestKey` TEXT NOT NULL, `peerAddress` TEXT NOT NULL, `conversationId` TEXT NOT NULL, `outboxId` INTEGER NOT NULL, `outboxPayload` TEXT NOT NULL, `outboxPayloadType` TEXT NOT NULL, `outboxCreatedAtMillis` INTEGER NOT NULL, `state` TEXT NOT NULL, `submittedTxId` TEXT, `createdAtMillis` INTEGER NOT NULL, `updatedAtMillis` INTEGER NOT NULL, `acceptedAtMillis` INTEGER, `preparedTransactionHex` TEXT, `preparedPayloadHex` TEXT, `preparedTotalInputSompi` TEXT, `preparedFeeSompi` TEXT, `preparedOutputAmountSompi` TEXT, `preparedAllowOrphan` INTEGER, `preparedTransactionModelJson` TEXT, `preparedTxId` TEXT, `preparedUtxoCount` INTEGER, `preparedSenderAddress` TEXT, `preparedSenderScriptPublicKeyHex` TEXT, PRIMARY KEY(`inviteId`))");
        // No two dispatch rows may refer to the same outboxId.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_contact_invite_chain_dispatches_outboxId` ON `contact_invite_chain_dispatches` (`outboxId`)");
        // Non-unique, so a peer may have several dispatch rows.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_contact_invite_chain_dispatches_peerAddress` ON `contact_invite_chain_dispatches` (`peerAddress`)");
        // Leads with state and then updatedAtMillis, so rows in one state can be read in update
        // order.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_contact_invite_chain_dispatches_state_updatedAtMillis` ON `contact_invite_chain_dispatches` (`state`, `updatedAtMillis`)");
        // Keyed by inviteId. walletAddress, expiresAtMillis, state, registeredAtMillis and
        // updatedAtMillis are required; the peer, conversation and completion fields stay NULL
        // until set.
        db.execSQL("CREATE TABLE IF NOT EXISTS `contact_invite_live_registry` (`inviteId` TEXT NOT NULL, `walletAddress` TEXT NOT NULL, `expiresAtMillis` INTEGER NOT NULL, `state` TEXT NOT NULL, `registeredAtMillis` INTEGER NOT NULL, `peerAddress` TEXT, `conversationId` TEXT, `completedAtMillis` INTEGER, `consumedAtMillis` INTEGER, `updatedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`inviteId`))");
        // Serves queries that filter on state and range over expiresAtMillis.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_contact_invite_live_registry_state_expiresAtMillis` ON `contact_invite_live_registry` (`state`, `expiresAtMillis`)");
        // One row per walletAddress, with inviteId unique across rows through the next index.
        // signature is NOT NULL while expiresAtMillis and ownerAvatarRef are optional.
        db.execSQL("CREATE TABLE IF NOT EXISTS `contact_invite_public_cache` (`walletAddress` TEXT NOT NULL, `inviteId` TEXT NOT NULL, `ownerAddress` TEXT NOT NULL, `ownerIdentityPubkey` TEXT NOT NULL, `ownerDisplayName` TEXT NOT NULL, `ownerAvatarRef` TEXT, `createdAtMillis` INTEGER NOT NULL, `expiresAtMillis` INTEGER, `signature` TEXT NOT NULL, `updatedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`walletAddress`))");
        // A given inviteId may belong to one wallet row only.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_contact_invite_public_cache_inviteId` ON `contact_invite_public_cache` (`inviteId`)");
        // expiresAtMillis is nullable here, so rows without an expiry sort first in this index.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_contact_invite_public_cache_expiresAtMillis` ON `contact_invite_public_cache` (`expiresAtMillis`)");
        // Keyed by walletAddress and value, so one value cannot repeat for a wallet. ordinal is
        // outside the key and not unique, so two values may share an ordinal. There is no foreign
        // key to contact_invite_public_cache, so deleting a cache row does not remove these rows.
        db.execSQL("CREATE TABLE IF NOT EXISTS `contact_invite_public_cache_route_aliases` (`walletAddress` TEXT NOT NULL, `value` TEXT NOT NULL, `ordinal` INTEGER NOT NULL, PRIMARY KEY(`walletAddress`, `value`))");
        // Lets a wallet's rows be read in ordinal order from the index.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_contact_invite_public_cache_route_aliases_walletAddress_ordinal` ON `contact_invite_public_cache_route_aliases` (`walletAddress`, `ordinal`)");
        // Same shape and rules as the route alias table: keyed by walletAddress and value, with an
        // ordinal that is not unique and no foreign key to the cache table.
        db.execSQL("CREATE TABLE IF NOT EXISTS `contact_invite_public_cache_capabilities` (`walletAddress` TEXT NOT NULL, `value` TEXT NOT NULL, `ordinal` INTEGER NOT NULL, PRIMARY KEY(`walletAddress`, `value`))");
        // Lets a wallet's capability rows be read in ordinal order.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_contact_invite_public_cache_capabilities_walletAddress_ordinal` ON `contact_invite_public_cache_capabilities` (`walletAddress`, `ordinal`)");
        // The id uses AUTOINCREMENT. Unlike messages, txId here is NOT NULL and unique, so every
        // quarantined row must carry a distinct transaction id. conversationId has no foreign key,
        // so these rows survive deletion of the conversation.
        db.execSQL("CREATE TABLE IF NOT EXISTS `contact_request_quarantine_messages` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `peerAddress` TEXT NOT NULL, `conversationId` TEXT NOT NULL, `senderAddress` TEXT NOT NULL, `txId` TEXT NOT NULL, `payload` TEXT NOT NULL, `payloadType` TEXT NOT NULL, `direction` TEXT NOT NULL, `createdAtMillis` INTEGER NOT NULL, `quarantinedAtMillis` INTEGER NOT NULL)");
        // Lets one peer's rows be read in createdAtMillis order.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_contact_request_quarantine_messages_peerAddress_createdAtMillis` ON `contact_request_quarantine_messages` (`peerAddress`, `createdAtMillis`)");
        // Because txId is NOT NULL in this table, every row takes part in the uniqueness check.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_contact_request_quarantine_messages_txId` ON `contact_request_quarantine_messages` (`txId`)");
        // Child of conversations with ON DELETE CASCADE. txId is nullable. The five overview
        // columns default to 0 or to the text message, so inserts that omit them still satisfy NOT
        // NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `conversationId` TEXT NOT NULL, `senderAddress` TEXT NOT NULL, `payload` TEXT NOT NULL, `payloadType` TEXT NOT NULL, `direction` TEXT NOT NULL, `txId` TEXT, `createdAtMillis` INTEGER NOT NULL, `overviewProjectionVersion` INTEGER NOT NULL DEFAULT 0, `overviewPreviewKind` TEXT NOT NULL DEFAULT 'message', `overviewPreviewText` TEXT, `overviewVisible` INTEGER NOT NULL DEFAULT 0, `overviewUnreadEligible` INTEGER NOT NULL DEFAULT 0, FOREIGN KEY(`conversationId`) REFERENCES `conversations`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Leads with conversationId and then createdAtMillis, so one conversation's messages can
        // be read in time order from the index.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_conversationId_createdAtMillis` ON `messages` (`conversationId`, `createdAtMillis`)");
        // Indexes payloadType on its own for filtering by type.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_payloadType` ON `messages` (`payloadType`)");
        // Unique but over a nullable column. SQLite treats NULLs as distinct in a unique index, so
        // any number of rows may lack a txId, while two rows with the same non-NULL txId conflict.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_messages_txId` ON `messages` (`txId`)");
        // Lets rows still at an old overviewProjectionVersion, such as the default 0, be found
        // without scanning the table.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_overviewProjectionVersion` ON `messages` (`overviewProjectionVersion`)");
        // Child of conversations with ON DELETE CASCADE, with an AUTOINCREMENT id and a separate
        // TEXT fastMessageId made unique by an index below. encryptedEnvelope is required while
        // the preview, reference and alias fields are optional. The overview columns carry the
        // same defaults as in messages.
        db.execSQL("CREATE TABLE IF NOT EXISTS `fast_messages` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `fastMessageId` TEXT NOT NULL, `conversationId` TEXT NOT NULL, `senderAddress` TEXT NOT NULL, `receiverAddress` TEXT NOT NULL, `direction` TEXT NOT NULL, `payloadKind` TEXT NOT NULL, `deliveryKind` TEXT NOT NULL, `encryptedEnvelope` TEXT NOT NULL, `localPreviewText` TEXT, `envelopeRef` TEXT, `routeAlias` TEXT, `status` TEXT NOT NULL, `createdAtMillis` INTEGER NOT NULL, `expiresAtMillis` INTEGER, `receivedAtMillis` INTEGER, `readAtMillis` INTEGER, `overviewProjectionVersion` INTEGER NOT NULL DEFAULT 0, `overviewPreviewKind` TEXT NOT NULL DEFAULT 'message', `overviewPreviewText` TEXT, `overviewVisible` INTEGER NOT NULL DEFAULT 0, `overviewUnreadEligible` INTEGER NOT NULL DEFAULT 0, FOREIGN KEY(`conversationId`) REFERENCES `conversations`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Same time-ordered per-conversation access as the messages index.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_fast_messages_conversationId_createdAtMillis` ON `fast_messages` (`conversationId`, `createdAtMillis`)");
        // fast_attachments declares fastMessageId as its parent key. SQLite requires a parent key
        // to be a primary key or to carry a unique index, so dropping this index would make every
        // write to fast_attachments fail with a foreign key mismatch.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_fast_messages_fastMessageId` ON `fast_messages` (`fastMessageId`)");
        // Indexes status on its own.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_fast_messages_status` ON `fast_messages` (`status`)");
        // expiresAtMillis is nullable, so rows that never expire sort first in this index.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_fast_messages_expiresAtMillis` ON `fast_messages` (`expiresAtMillis`)");
        // Same purpose as the overview version index on messages.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_fast_messages_overviewProjectionVersion` ON `fast_messages` (`overviewProjectionVersion`)");
        // Keyed by fastMessageId, so a fast message has at most one attachment row. The row has
        // two cascading foreign keys: deleting either its fast message or its conversation removes
        // it. materializationStatus is required and the file metadata fields are optional.
        db.execSQL("CREATE TABLE IF NOT EXISTS `fast_attachments` (`fastMessageId` TEXT NOT NULL, `conversationId` TEXT NOT NULL, `direction` TEXT NOT NULL, `payloadKind` TEXT NOT NULL, `fileId` TEXT, `fileName` TEXT, `mimeType` TEXT, `caption` TEXT, `sizeBytes` INTEGER, `sha256Hex` TEXT, `fileExtension` TEXT, `durationSeconds` REAL, `waveformBarsJson` TEXT, `qualityTier` TEXT, `localPath` TEXT, `previewPath` TEXT, `materializationStatus` TEXT NOT NULL, `errorMessage` TEXT, `createdAtMillis` INTEGER NOT NULL, `updatedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`fastMessageId`), FOREIGN KEY(`fastMessageId`) REFERENCES `fast_messages`(`fastMessageId`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`conversationId`) REFERENCES `conversations`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Indexes the conversationId foreign key so a cascade from conversations finds child rows
        // without a scan.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_fast_attachments_conversationId` ON `fast_attachments` (`conversationId`)");
        // Indexes materializationStatus for filtering attachments by status.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_fast_attachments_materializationStatus` ON `fast_attachments` (`materializationStatus`)");
        // fileId is nullable and this index is not unique, so several attachments may share a
        // fileId.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_fast_attachments_fileId` ON `fast_attachments` (`fileId`)");
        // Keyed by targetTxId, so only one receipt row exists per target. Recording a newer state
        // for the same target needs an update or a replacing insert. There is no foreign key, so
        // receipts are not removed with their conversation.
        db.execSQL("CREATE TABLE IF NOT EXISTS `message_receipts` (`targetTxId` TEXT NOT NULL, `conversationId` TEXT NOT NULL, `peerAddress` TEXT NOT NULL, `state` TEXT NOT NULL, `sourceTxId` TEXT NOT NULL, `updatedAtMillis` INTEGER NOT NULL, `receivedAtLocalMillis` INTEGER NOT NULL, PRIMARY KEY(`targetTxId`))");
        // Lets one conversation's receipts be read without a scan.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_message_receipts_conversationId` ON `message_receipts` (`conversationId`)");
        // Child of conversations with ON DELETE CASCADE, with an AUTOINCREMENT id and every column
        // required.
        db.execSQL("CREATE TABLE IF NOT EXISTS `outbox_messages` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `conversationId` TEXT NOT NULL, `peerAddress` TEXT NOT NULL, `payload` TEXT NOT NULL, `payloadType` TEXT NOT NULL, `status` TEXT NOT NULL, `createdAtMillis` INTEGER NOT NULL, FOREIGN KEY(`conversationId`) REFERENCES `conversations`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Gives time-ordered access per conversation.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_outbox_messages_conversationId_createdAtMillis` ON `outbox_messages` (`conversationId`, `createdAtMillis`)");
        // Indexes status on its own.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_outbox_messages_status` ON `outbox_messages` (`status`)");
        // One row per source; cursor may be NULL while updatedAtMillis is required.
        db.execSQL("CREATE TABLE IF NOT EXISTS `sync_markers` (`source` TEXT NOT NULL, `cursor` TEXT, `updatedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`source`))");
        // Keyed by conversationId and messageId, so a message can be marked once per conversation.
        // Only conversationId has a foreign key, so deleting a conversation removes its markers,
        // while messageId is not checked against messages.
        db.execSQL("CREATE TABLE IF NOT EXISTS `read_markers` (`conversationId` TEXT NOT NULL, `messageId` INTEGER NOT NULL, `readAtMillis` INTEGER NOT NULL, PRIMARY KEY(`conversationId`, `messageId`), FOREIGN KEY(`conversationId`) REFERENCES `conversations`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // This single-column index repeats the leading column of the primary key.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_read_markers_conversationId` ON `read_markers` (`conversationId`)");
        // A key-value table: one row per key, holding a kind and a JSON text body. Room quotes
        // every identifier in backticks, so names like key and json need no other handling.
        db.execSQL("CREATE TABLE IF NOT EXISTS `state_snapshots` (`key` TEXT NOT NULL, `kind` TEXT NOT NULL, `json` TEXT NOT NULL, `updatedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`key`))");
        // The id uses AUTOINCREMENT. conversationId, messageId and txId are nullable and have no
        // foreign keys, so a log row may name a conversation or message that no longer exists.
        db.execSQL("CREATE TABLE IF NOT EXISTS `diagnostic_logs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `createdAtMillis` INTEGER NOT NULL, `level` TEXT NOT NULL, `category` TEXT NOT NULL, `event` TEXT NOT NULL, `conversationId` TEXT, `messageId` INTEGER, `txId` TEXT, `details` TEXT)");
        // Lets log rows be ranged or ordered by time.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_diagnostic_logs_createdAtMillis` ON `diagnostic_logs` (`createdAtMillis`)");
        // Indexes category on its own.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_diagnostic_logs_category` ON `diagnostic_logs` (`category`)");
        // conversationId is nullable; rows without one share the NULL slot of this index.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_diagnostic_logs_conversationId` ON `diagnostic_logs` (`conversationId`)");
        // Keyed by groupId. This is the parent table for participants, tombstones, messages, seen
        // events and read cursors. pendingInvite and isArchived are NOT NULL with no default, so
        // each insert must set them; the avatar fields are optional.
        db.execSQL("CREATE TABLE IF NOT EXISTS `group_conversations` (`groupId` TEXT NOT NULL, `name` TEXT, `createdBy` TEXT, `createdAtMillis` INTEGER NOT NULL, `pendingInvite` INTEGER NOT NULL, `pendingInviteFromAddress` TEXT, `isArchived` INTEGER NOT NULL, `updatedAtMillis` INTEGER NOT NULL, `avatarEmoji` TEXT, `avatarImageBase64` TEXT, `avatarUpdatedAtMillis` INTEGER, `avatarEventId` TEXT, PRIMARY KEY(`groupId`))");
        // Lets groups be ordered or ranged by updatedAtMillis.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_group_conversations_updatedAtMillis` ON `group_conversations` (`updatedAtMillis`)");
        // Indexes the pendingInvite flag on its own.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_group_conversations_pendingInvite` ON `group_conversations` (`pendingInvite`)");
        // Keyed by groupId and address, so an address appears once per group. Deleting the group
        // cascades into these rows. role may be NULL, but state is required.
        db.execSQL("CREATE TABLE IF NOT EXISTS `group_participants` (`groupId` TEXT NOT NULL, `address` TEXT NOT NULL, `role` TEXT, `state` TEXT NOT NULL, `aliasHint` TEXT, `updatedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`groupId`, `address`), FOREIGN KEY(`groupId`) REFERENCES `group_conversations`(`groupId`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Indexes the foreign-key column for cascades and per-group reads.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_group_participants_groupId` ON `group_participants` (`groupId`)");
        // The primary key starts with groupId, so lookups by address across groups need this
        // index.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_group_participants_address` ON `group_participants` (`address`)");
        // The id uses AUTOINCREMENT. nextState is the only required state field. This table has no
        // foreign key to group_conversations, so audit rows outlive a deleted group.
        db.execSQL("CREATE TABLE IF NOT EXISTS `group_membership_audit_events` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `groupId` TEXT NOT NULL, `address` TEXT NOT NULL, `previousRole` TEXT, `previousState` TEXT, `nextRole` TEXT, `nextState` TEXT NOT NULL, `sourceEventId` TEXT, `createdAtMillis` INTEGER NOT NULL)");
        // id comes last so that rows with the same groupId and createdAtMillis still have a fixed
        // order. Example: two events at the same millisecond sort by their ids, lower id first.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_group_membership_audit_events_groupId_createdAtMillis_id` ON `group_membership_audit_events` (`groupId`, `createdAtMillis`, `id`)");
        // Same tie-breaking by id, but grouped by address instead of groupId.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_group_membership_audit_events_address_createdAtMillis_id` ON `group_membership_audit_events` (`address`, `createdAtMillis`, `id`)");
        // Keyed by groupId and address, like group_participants, and removed with the group by
        // cascade. sourceEventId is optional.
        db.execSQL("CREATE TABLE IF NOT EXISTS `group_membership_tombstones` (`groupId` TEXT NOT NULL, `address` TEXT NOT NULL, `state` TEXT NOT NULL, `sourceEventId` TEXT, `updatedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`groupId`, `address`), FOREIGN KEY(`groupId`) REFERENCES `group_conversations`(`groupId`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Indexes the foreign-key column.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_group_membership_tombstones_groupId` ON `group_membership_tombstones` (`groupId`)");
        // Lets one address's tombstones be found across groups.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_group_membership_tombstones_address` ON `group_membership_tombstones` (`address`)");
        // Lets tombstones be ranged by update time.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_group_membership_tombstones_updatedAtMillis` ON `group_membership_tombstones` (`updatedAtMillis`)");
        // Child of group_conversations with ON DELETE CASCADE and an AUTOINCREMENT id.
        // groupMessageId and txId are both nullable, and unlike messages.txId neither has a unique
        // index, so duplicates are not rejected by the database. The overview columns carry the
        // same defaults as in messages.
        db.execSQL("CREATE TABLE IF NOT EXISTS `group_messages` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `groupId` TEXT NOT NULL, `groupMessageId` TEXT, `txId` TEXT, `senderAddress` TEXT NOT NULL, `payload` TEXT NOT NULL, `payloadType` TEXT NOT NULL, `direction` TEXT NOT NULL, `isSystem` INTEGER NOT NULL, `createdAtMillis` INTEGER NOT NULL, `overviewProjectionVersion` INTEGER NOT NULL DEFAULT 0, `overviewPreviewKind` TEXT NOT NULL DEFAULT 'message', `overviewPreviewText` TEXT, `overviewVisible` INTEGER NOT NULL DEFAULT 0, `overviewUnreadEligible` INTEGER NOT NULL DEFAULT 0, FOREIGN KEY(`groupId`) REFERENCES `group_conversations`(`groupId`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Gives time-ordered reads per group, with id breaking ties between messages created in
        // the same millisecond.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_group_messages_groupId_createdAtMillis_id` ON `group_messages` (`groupId`, `createdAtMillis`, `id`)");
        // Non-unique over a nullable column.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_group_messages_groupMessageId` ON `group_messages` (`groupMessageId`)");
        // Non-unique, so the same txId may occur on several group message rows.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_group_messages_txId` ON `group_messages` (`txId`)");
        // Same purpose as the overview version index on messages.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_group_messages_overviewProjectionVersion` ON `group_messages` (`overviewProjectionVersion`)");
        // Keyed by sourceKind and sourceId. It has 68 columns, of which only a few are required:
        // the source, scope, sender, direction and type fields, visible, unreadEligible,
        // paymentInvalid, projectionVersion, sourceRevision and the timestamps.
        // inlineContentExpected and materializationRevision default to 0; paymentInvalid has no
        // default and must be set on every insert.
        db.execSQL("CREATE TABLE IF NOT EXISTS `timeline_payload_presentations` (`sourceKind` TEXT NOT NULL, `sourceId` TEXT NOT NULL, `sourceRowOrdinal` INTEGER NOT NULL, `scopeKind` TEXT NOT NULL, `scopeId` TEXT NOT NULL, `senderAddress` TEXT NOT NULL, `direction` TEXT NOT NULL, `transportPayloadType` TEXT NOT NULL, `semanticType` TEXT, `presentationKind` TEXT NOT NULL, `displayText` TEXT, `visible` INTEGER NOT NULL, `unreadEligible` INTEGER NOT NULL, `txId` TEXT, `sourceStatus` TEXT, `createdAtMillis` INTEGER NOT NULL, `expiresAtMillis` INTEGER, `fileId` TEXT, `fileName` TEXT, `mimeType` TEXT, `caption` TEXT, `sizeBytes` INTEGER, `sha256Hex` TEXT, `fileExtension` TEXT, `durationSeconds` REAL, `qualityTier` TEXT, `mediaAssetId` TEXT, `localPath` TEXT, `previewPath` TEXT, `materializationStatus` TEXT, `materializationError` TEXT, `targetTxId` TEXT, `targetAttachmentId` TEXT, `targetAttachmentIndex` INTEGER, `targetAttachmentType` TEXT, `quotedText` TEXT, `quotedAttachmentKind` TEXT, `quotedAttachmentName` TEXT, `quotedSenderAddress` TEXT, `quotedCreatedAtMillis` INTEGER, `quotedDurationSeconds` REAL, `quotedThumbnailAssetId` TEXT, `reactionEmoji` TEXT, `reactionOperation` TEXT, `editedText` TEXT, `canonicalLinkUrl` TEXT, `canonicalLinkDomain` TEXT, `specialKind` TEXT, `handshakeIsResponse` INTEGER, `handshakeAlias` TEXT, `paymentAmountText` TEXT, `paymentAmountSompi` INTEGER, `paymentNote` TEXT, `paymentRecipientAddress` TEXT, `paymentExpiresAtMillis` INTEGER, `paymentTransactionId` TEXT, `paymentInvalid` INTEGER NOT NULL, `systemEventKind` TEXT, `systemEventId` TEXT, `systemGroupName` TEXT, `systemActorAddress` TEXT, `systemTargetAddress` TEXT, `systemMessage` TEXT, `projectionVersion` INTEGER NOT NULL, `sourceRevision` TEXT NOT NULL, `inlineContentExpected` INTEGER NOT NULL DEFAULT 0, `materializationRevision` INTEGER NOT NULL DEFAULT 0, `projectedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`sourceKind`, `sourceId`))");
        // Leads with scopeKind and scopeId and ends with createdAtMillis, so one scope's rows can
        // be read in time order from the index.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_timeline_payload_presentations_scopeKind_scopeId_createdAtMillis` ON `timeline_payload_presentations` (`scopeKind`, `scopeId`, `createdAtMillis`)");
        // Lets rows of one sourceKind be walked in sourceRowOrdinal order, the same ordinal that
        // timeline_projection_backfill_state records per sourceKind.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_timeline_payload_presentations_sourceKind_sourceRowOrdinal` ON `timeline_payload_presentations` (`sourceKind`, `sourceRowOrdinal`)");
        // Non-unique over the nullable targetTxId.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_timeline_payload_presentations_targetTxId` ON `timeline_payload_presentations` (`targetTxId`)");
        // Non-unique over the nullable mediaAssetId.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_timeline_payload_presentations_mediaAssetId` ON `timeline_payload_presentations` (`mediaAssetId`)");
        // Non-unique over the nullable quotedThumbnailAssetId.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_timeline_payload_presentations_quotedThumbnailAssetId` ON `timeline_payload_presentations` (`quotedThumbnailAssetId`)");
        // Lets rows at a given projectionVersion be found without a scan.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_timeline_payload_presentations_projectionVersion` ON `timeline_payload_presentations` (`projectionVersion`)");
        // Keyed by the same two columns that form its foreign key into
        // timeline_payload_presentations, so each presentation row has at most one transport row.
        // The row is deleted with its presentation. sourceRevision is required while the URL, key
        // and relay fields are optional.
        db.execSQL("CREATE TABLE IF NOT EXISTS `timeline_attachment_transports` (`sourceKind` TEXT NOT NULL, `sourceId` TEXT NOT NULL, `sourceRevision` TEXT NOT NULL, `downloadUrl` TEXT, `keyBase64` TEXT, `relayUser` TEXT, `relayPassword` TEXT, `projectedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`sourceKind`, `sourceId`), FOREIGN KEY(`sourceKind`, `sourceId`) REFERENCES `timeline_payload_presentations`(`sourceKind`, `sourceId`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Non-unique index over the required sourceRevision.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_timeline_attachment_transports_sourceRevision` ON `timeline_attachment_transports` (`sourceRevision`)");
        // Keyed by sourceKind, sourceId and sampleIndex, so each sample index appears once per
        // source. The composite foreign key cascades, so deleting a presentation row removes all
        // its samples. amplitude is a required REAL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `timeline_waveform_samples` (`sourceKind` TEXT NOT NULL, `sourceId` TEXT NOT NULL, `sampleIndex` INTEGER NOT NULL, `amplitude` REAL NOT NULL, PRIMARY KEY(`sourceKind`, `sourceId`, `sampleIndex`), FOREIGN KEY(`sourceKind`, `sourceId`) REFERENCES `timeline_payload_presentations`(`sourceKind`, `sourceId`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Repeats the first two columns of the primary key, in the same order.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_timeline_waveform_samples_sourceKind_sourceId` ON `timeline_waveform_samples` (`sourceKind`, `sourceId`)");
        // Keyed by assetId. compactBytes is a nullable BLOB and byteCount is required.
        // contentSha256Hex is optional and, unlike in timeline_full_content_assets, not unique.
        db.execSQL("CREATE TABLE IF NOT EXISTS `presentation_assets` (`assetId` TEXT NOT NULL, `kind` TEXT NOT NULL, `contentSha256Hex` TEXT, `mimeType` TEXT, `width` INTEGER, `height` INTEGER, `byteCount` INTEGER NOT NULL, `compactBytes` BLOB, `managedLocalPath` TEXT, `createdAtMillis` INTEGER NOT NULL, `updatedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`assetId`))");
        // Non-unique, so two assets may carry the same hash.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_presentation_assets_contentSha256Hex` ON `presentation_assets` (`contentSha256Hex`)");
        // Lets assets of one kind be read in update order.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_presentation_assets_kind_updatedAtMillis` ON `presentation_assets` (`kind`, `updatedAtMillis`)");
        // Keyed by ownerKind, ownerId and role, with a nullable assetId pointing at
        // presentation_assets. ON DELETE SET NULL means deleting an asset keeps the binding but
        // clears its assetId; that only works because assetId is nullable here.
        db.execSQL("CREATE TABLE IF NOT EXISTS `presentation_asset_bindings` (`ownerKind` TEXT NOT NULL, `ownerId` TEXT NOT NULL, `role` TEXT NOT NULL, `assetId` TEXT, `revisionCounter` INTEGER NOT NULL, `revisionId` TEXT NOT NULL, `revisionKind` TEXT NOT NULL, `contentSha256Hex` TEXT, `state` TEXT NOT NULL, `sourceUpdatedAtMillis` INTEGER NOT NULL, `boundAtMillis` INTEGER NOT NULL, PRIMARY KEY(`ownerKind`, `ownerId`, `role`), FOREIGN KEY(`assetId`) REFERENCES `presentation_assets`(`assetId`) ON UPDATE NO ACTION ON DELETE SET NULL )");
        // Indexes the foreign-key column, which lets SQLite find bindings to clear when an asset
        // is deleted.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_presentation_asset_bindings_assetId` ON `presentation_asset_bindings` (`assetId`)");
        // Lets bindings of one ownerKind be read in revisionCounter order.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_presentation_asset_bindings_ownerKind_revisionCounter` ON `presentation_asset_bindings` (`ownerKind`, `revisionCounter`)");
        // Keyed by assetId. contentBytes is a required BLOB and contentSha256Hex is required and
        // unique through the next index, so the same content cannot be stored under two asset ids.
        db.execSQL("CREATE TABLE IF NOT EXISTS `timeline_full_content_assets` (`assetId` TEXT NOT NULL, `contentSha256Hex` TEXT NOT NULL, `mimeType` TEXT NOT NULL, `byteCount` INTEGER NOT NULL, `contentBytes` BLOB NOT NULL, `createdAtMillis` INTEGER NOT NULL, `updatedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`assetId`))");
        // Because the column is NOT NULL, every row takes part in this uniqueness check; a second
        // asset with an existing hash is rejected.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_timeline_full_content_assets_contentSha256Hex` ON `timeline_full_content_assets` (`contentSha256Hex`)");
        // Keyed by sourceKind, sourceId and role. assetId is nullable with ON DELETE SET NULL, so
        // deleting a full-content asset leaves the binding with no asset. sourceKind and sourceId
        // are not linked to timeline_payload_presentations by any foreign key.
        db.execSQL("CREATE TABLE IF NOT EXISTS `timeline_full_content_bindings` (`sourceKind` TEXT NOT NULL, `sourceId` TEXT NOT NULL, `role` TEXT NOT NULL, `assetId` TEXT, `sourceRevision` TEXT NOT NULL, `contentSha256Hex` TEXT, `state` TEXT NOT NULL, `debtCode` TEXT, `boundAtMillis` INTEGER NOT NULL, PRIMARY KEY(`sourceKind`, `sourceId`, `role`), FOREIGN KEY(`assetId`) REFERENCES `timeline_full_content_assets`(`assetId`) ON UPDATE NO ACTION ON DELETE SET NULL )");
        // Serves lookups of all roles for one source.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_timeline_full_content_bindings_sourceKind_sourceId` ON `timeline_full_content_bindings` (`sourceKind`, `sourceId`)");
        // Indexes the foreign-key column for the SET NULL action.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_timeline_full_content_bindings_assetId` ON `timeline_full_content_bindings` (`assetId`)");
        // Non-unique index over the required sourceRevision.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_timeline_full_content_bindings_sourceRevision` ON `timeline_full_content_bindings` (`sourceRevision`)");
        // One row per sourceKind, holding the last ordinal reached and an INTEGER completed flag.
        db.execSQL("CREATE TABLE IF NOT EXISTS `timeline_projection_backfill_state` (`sourceKind` TEXT NOT NULL, `lastSourceRowOrdinal` INTEGER NOT NULL, `completed` INTEGER NOT NULL, `updatedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`sourceKind`))");
        // Keyed by groupId and eventId. There is no foreign key to group_conversations, so feed
        // events are not removed with the group. decryptedAtMillis is the only nullable column.
        db.execSQL("CREATE TABLE IF NOT EXISTS `group_fast_feed_events` (`groupId` TEXT NOT NULL, `eventId` TEXT NOT NULL, `serverSeq` INTEGER NOT NULL, `rawJson` TEXT NOT NULL, `receivedAtMillis` INTEGER NOT NULL, `decryptedAtMillis` INTEGER, `updatedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`groupId`, `eventId`))");
        // Lets one group's events be read in serverSeq order.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_group_fast_feed_events_groupId_serverSeq` ON `group_fast_feed_events` (`groupId`, `serverSeq`)");
        // decryptedAtMillis comes second, so within one group rows whose value is NULL sort first
        // and then each range is ordered by serverSeq.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_group_fast_feed_events_groupId_decryptedAtMillis_serverSeq` ON `group_fast_feed_events` (`groupId`, `decryptedAtMillis`, `serverSeq`)");
        // Lets events be ranged by receive time across all groups.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_group_fast_feed_events_receivedAtMillis` ON `group_fast_feed_events` (`receivedAtMillis`)");
        // One row per groupId, with the received and decrypted sequence numbers, an INTEGER
        // pendingAck flag and an ackFailureCount, all required. There is no foreign key to
        // group_conversations.
        db.execSQL("CREATE TABLE IF NOT EXISTS `group_fast_feed_cursors` (`groupId` TEXT NOT NULL, `lastReceivedSeq` INTEGER NOT NULL, `lastDecryptedSeq` INTEGER NOT NULL, `pendingAck` INTEGER NOT NULL, `ackFailureCount` INTEGER NOT NULL, `lastAckAttemptAtMillis` INTEGER, `updatedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`groupId`))");
        // Indexes the pendingAck flag on its own.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_group_fast_feed_cursors_pendingAck` ON `group_fast_feed_cursors` (`pendingAck`)");
        // Lets cursors be ranged by update time.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_group_fast_feed_cursors_updatedAtMillis` ON `group_fast_feed_cursors` (`updatedAtMillis`)");
        // The id uses AUTOINCREMENT and eventId is unique through an index below. attemptCount and
        // nextAttemptAtMillis are required, while clientLastKnownSeq, lastAttemptAtMillis and
        // lastError are optional.
        db.execSQL("CREATE TABLE IF NOT EXISTS `group_fast_feed_outbox` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `groupId` TEXT NOT NULL, `eventId` TEXT NOT NULL, `clientLastKnownSeq` INTEGER, `eventJson` TEXT NOT NULL, `status` TEXT NOT NULL, `attemptCount` INTEGER NOT NULL, `createdAtMillis` INTEGER NOT NULL, `nextAttemptAtMillis` INTEGER NOT NULL, `lastAttemptAtMillis` INTEGER, `lastError` TEXT)");
        // This index is a leading prefix of the next one, which lists the same two columns before
        // createdAtMillis and id.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_group_fast_feed_outbox_status_nextAttemptAtMillis` ON `group_fast_feed_outbox` (`status`, `nextAttemptAtMillis`)");
        // Orders rows of one status by nextAttemptAtMillis, then createdAtMillis, then id.
        // Example: two rows both due at time 100 and created at time 50 are ordered by id.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_group_fast_feed_outbox_status_nextAttemptAtMillis_createdAtMillis_id` ON `group_fast_feed_outbox` (`status`, `nextAttemptAtMillis`, `createdAtMillis`, `id`)");
        // Serves per-group status filtering.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_group_fast_feed_outbox_groupId_status` ON `group_fast_feed_outbox` (`groupId`, `status`)");
        // Same ordering as the status index above, but within one group instead of one status.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_group_fast_feed_outbox_groupId_nextAttemptAtMillis_createdAtMillis_id` ON `group_fast_feed_outbox` (`groupId`, `nextAttemptAtMillis`, `createdAtMillis`, `id`)");
        // A given eventId can be queued once only.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_group_fast_feed_outbox_eventId` ON `group_fast_feed_outbox` (`eventId`)");
        // Keyed by groupId and epochId. keyBase64Url is a required TEXT column, and
        // membershipVersion is required too.
        db.execSQL("CREATE TABLE IF NOT EXISTS `group_v2_epoch_keys` (`groupId` TEXT NOT NULL, `epochId` TEXT NOT NULL, `membershipVersion` INTEGER NOT NULL, `keyBase64Url` TEXT NOT NULL, `createdAtMillis` INTEGER NOT NULL, `updatedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`groupId`, `epochId`))");
        // Lets one group's keys be looked up or ordered by membershipVersion.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_group_v2_epoch_keys_groupId_membershipVersion` ON `group_v2_epoch_keys` (`groupId`, `membershipVersion`)");
        // Keyed by groupId and requestId. canonicalRequestId is the only nullable column, and
        // joinRequestEventJson is required.
        db.execSQL("CREATE TABLE IF NOT EXISTS `group_fast_feed_join_requests` (`groupId` TEXT NOT NULL, `requestId` TEXT NOT NULL, `joinCodeId` TEXT NOT NULL, `requesterWallet` TEXT NOT NULL, `requesterDeviceId` TEXT NOT NULL, `state` TEXT NOT NULL, `createdAtMillis` INTEGER NOT NULL, `updatedAtMillis` INTEGER NOT NULL, `joinRequestEventJson` TEXT NOT NULL, `localUpdatedAtMillis` INTEGER NOT NULL, `canonicalRequestId` TEXT, PRIMARY KEY(`groupId`, `requestId`))");
        // This index is a leading prefix of the next one, which adds requestId after
        // createdAtMillis.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_group_fast_feed_join_requests_groupId_state_createdAtMillis` ON `group_fast_feed_join_requests` (`groupId`, `state`, `createdAtMillis`)");
        // requestId at the end fixes the order of rows created in the same millisecond within one
        // group and state.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_group_fast_feed_join_requests_groupId_state_createdAtMillis_requestId` ON `group_fast_feed_join_requests` (`groupId`, `state`, `createdAtMillis`, `requestId`)");
        // Lets rows sharing a canonicalRequestId within a group be found; NULL values are indexed
        // too.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_group_fast_feed_join_requests_groupId_canonicalRequestId` ON `group_fast_feed_join_requests` (`groupId`, `canonicalRequestId`)");
        // Lets one requester's rows be found across groups.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_group_fast_feed_join_requests_requesterWallet` ON `group_fast_feed_join_requests` (`requesterWallet`)");
        // Keyed by groupId and eventId, with a cascading foreign key to group_conversations, so a
        // group's seen events go when the group is deleted. txId is optional.
        db.execSQL("CREATE TABLE IF NOT EXISTS `group_seen_events` (`groupId` TEXT NOT NULL, `eventId` TEXT NOT NULL, `txId` TEXT, `seenAtMillis` INTEGER NOT NULL, PRIMARY KEY(`groupId`, `eventId`), FOREIGN KEY(`groupId`) REFERENCES `group_conversations`(`groupId`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Repeats the leading column of the primary key.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_group_seen_events_groupId` ON `group_seen_events` (`groupId`)");
        // One row per groupId, and that same column is the cascading foreign key. The primary
        // key's index therefore already covers lookups by groupId, and no separate index is
        // created for it.
        db.execSQL("CREATE TABLE IF NOT EXISTS `group_chat_read_cursors` (`groupId` TEXT NOT NULL, `messageCreatedAtMillis` INTEGER NOT NULL, `localMessageId` INTEGER NOT NULL, `updatedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`groupId`), FOREIGN KEY(`groupId`) REFERENCES `group_conversations`(`groupId`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Keyed by chatKey, with conversation and group columns side by side, all nullable.
        // groupPendingInvite, previewOutbound, unreadInboundCount, visible and projectionVersion
        // are NOT NULL with no defaults. There are no foreign keys, so rows are not removed when
        // their conversation or group is deleted.
        db.execSQL("CREATE TABLE IF NOT EXISTS `chat_overview_rows` (`chatKey` TEXT NOT NULL, `chatKind` TEXT NOT NULL, `conversationId` TEXT, `peerAddress` TEXT, `conversationAlias` TEXT, `conversationCreatedAtMillis` INTEGER, `contactAlias` TEXT, `contactDisplayName` TEXT, `contactKnsDomain` TEXT, `groupId` TEXT, `groupName` TEXT, `groupCreatedBy` TEXT, `groupCreatedAtMillis` INTEGER, `groupPendingInvite` INTEGER NOT NULL, `groupPendingInviteFromAddress` TEXT, `groupUpdatedAtMillis` INTEGER, `previewKind` TEXT NOT NULL, `previewText` TEXT, `previewOutbound` INTEGER NOT NULL, `previewTransport` TEXT, `lastActivityAtMillis` INTEGER NOT NULL, `unreadInboundCount` INTEGER NOT NULL, `visible` INTEGER NOT NULL, `projectionVersion` INTEGER NOT NULL, PRIMARY KEY(`chatKey`))");
        // Leads with visible and then lastActivityAtMillis, so visible rows can be read in
        // activity order from the index.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_chat_overview_rows_visible_lastActivityAtMillis` ON `chat_overview_rows` (`visible`, `lastActivityAtMillis`)");
        // Unique over a nullable column. Rows with no conversationId all hold NULL and do not
        // collide, so each conversation can have at most one row while rows without a conversation
        // are unlimited.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_chat_overview_rows_conversationId` ON `chat_overview_rows` (`conversationId`)");
        // Same rule for groupId: at most one row per group, with any number of rows that have no
        // group.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_chat_overview_rows_groupId` ON `chat_overview_rows` (`groupId`)");
        // Keyed by schemaVersion, with four INTEGER completion flags and an optional
        // completedAtMillis.
        db.execSQL("CREATE TABLE IF NOT EXISTS `chat_overview_migration_state` (`schemaVersion` INTEGER NOT NULL, `legacyGroupReadCursorComplete` INTEGER NOT NULL, `messageProjectionComplete` INTEGER NOT NULL, `fastProjectionComplete` INTEGER NOT NULL, `groupProjectionComplete` INTEGER NOT NULL, `completedAtMillis` INTEGER, `updatedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`schemaVersion`))");
        // RoomOpenHelper reads this table on every open to compare the stored identity hash with
        // the one it was built with.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Writes the identity hash under a single fixed row id, replacing any earlier row. This
        // string must equal the first hash passed to RoomOpenHelper at the end of this delegate,
        // or the next open of the file is refused.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9d91d9952096510f3d182d900792d16e')");
      }

      // RoomOpenHelper calls this when it falls back to a destructive upgrade, then runs
      // createAllTables. room_master_table is not dropped, so its row survives and is overwritten
      // by the INSERT OR REPLACE in createAllTables.
      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        // IF EXISTS lets each drop run against a file that never had the table, such as one built
        // at an earlier version.
        db.execSQL("DROP TABLE IF EXISTS `wallets`");
        db.execSQL("DROP TABLE IF EXISTS `wallet_addresses`");
        db.execSQL("DROP TABLE IF EXISTS `wallet_communication_receive_state`");
        db.execSQL("DROP TABLE IF EXISTS `wallet_payment_requests`");
        db.execSQL("DROP TABLE IF EXISTS `contacts`");
        db.execSQL("DROP TABLE IF EXISTS `profile_presentations`");
        db.execSQL("DROP TABLE IF EXISTS `kns_profile_cache`");
        db.execSQL("DROP TABLE IF EXISTS `kns_profile_domains`");
        // Drops conversations before messages, fast_messages, outbox_messages and read_markers
        // further down; the statements run in exactly the order listed.
        db.execSQL("DROP TABLE IF EXISTS `conversations`");
        db.execSQL("DROP TABLE IF EXISTS `contextual_aliases`");
        db.execSQL("DROP TABLE IF EXISTS `contact_requests`");
        db.execSQL("DROP TABLE IF EXISTS `pending_contact_invites`");
        db.execSQL("DROP TABLE IF EXISTS `pending_invite_ingress`");
        db.execSQL("DROP TABLE IF EXISTS `contact_invite_chain_dispatches`");
        db.execSQL("DROP TABLE IF EXISTS `contact_invite_live_registry`");
        db.execSQL("DROP TABLE IF EXISTS `contact_invite_public_cache`");
        db.execSQL("DROP TABLE IF EXISTS `contact_invite_public_cache_route_aliases`");
        db.execSQL("DROP TABLE IF EXISTS `contact_invite_public_cache_capabilities`");
        db.execSQL("DROP TABLE IF EXISTS `contact_request_quarantine_messages`");
        db.execSQL("DROP TABLE IF EXISTS `messages`");
        db.execSQL("DROP TABLE IF EXISTS `fast_messages`");
        db.execSQL("DROP TABLE IF EXISTS `fast_attachments`");
        db.execSQL("DROP TABLE IF EXISTS `message_receipts`");
        db.execSQL("DROP TABLE IF EXISTS `outbox_messages`");
        db.execSQL("DROP TABLE IF EXISTS `sync_markers`");
        db.execSQL("DROP TABLE IF EXISTS `read_markers`");
        db.execSQL("DROP TABLE IF EXISTS `state_snapshots`");
        db.execSQL("DROP TABLE IF EXISTS `diagnostic_logs`");
        // Drops group_conversations before its child tables, which follow in the next lines and
        // later.
        db.execSQL("DROP TABLE IF EXISTS `group_conversations`");
        db.execSQL("DROP TABLE IF EXISTS `group_participants`");
        db.execSQL("DROP TABLE IF EXISTS `group_membership_audit_events`");
        db.execSQL("DROP TABLE IF EXISTS `group_membership_tombstones`");
        db.execSQL("DROP TABLE IF EXISTS `group_messages`");
        db.execSQL("DROP TABLE IF EXISTS `timeline_payload_presentations`");
        db.execSQL("DROP TABLE IF EXISTS `timeline_attachment_transports`");
        db.execSQL("DROP TABLE IF EXISTS `timeline_waveform_samples`");
        db.execSQL("DROP TABLE IF EXISTS `presentation_assets`");
        db.execSQL("DROP TABLE IF EXISTS `presentation_asset_bindings`");
        db.execSQL("DROP TABLE IF EXISTS `timeline_full_content_assets`");
        db.execSQL("DROP TABLE IF EXISTS `timeline_full_content_bindings`");
        db.execSQL("DROP TABLE IF EXISTS `timeline_projection_backfill_state`");
        db.execSQL("DROP TABLE IF EXISTS `group_fast_feed_events`");
        db.execSQL("DROP TABLE IF EXISTS `group_fast_feed_cursors`");
        db.execSQL("DROP TABLE IF EXISTS `group_fast_feed_outbox`");
        db.execSQL("DROP TABLE IF EXISTS `group_v2_epoch_keys`");
        db.execSQL("DROP TABLE IF EXISTS `group_fast_feed_join_requests`");
        db.execSQL("DROP TABLE IF EXISTS `group_seen_events`");
        db.execSQL("DROP TABLE IF EXISTS `group_chat_read_cursors`");
        db.execSQL("DROP TABLE IF EXISTS `chat_overview_rows`");
        db.execSQL("DROP TABLE IF EXISTS `chat_overview_migration_state`");
        // Reads mCallbacks once into a local so the null check and the loop use the same list. The
        // field may be null, in which case nothing is notified.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            // Runs after all fifty drops, so each callback sees a database with these tables gone
            // and before createAllTables has rebuilt them.
            _callback.onDestructiveMigration(db);
          }
        }
      }

      // Runs on a brand-new file after createAllTables and before onOpen. It only forwards to
      // registered callbacks, for example to seed rows.
      @Override
      public void onCreate(final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        // Stores the open connection in RoomDatabase first, so the rest of this method and any
        // callback run against a database object that already holds it.
        mDatabase = db;
        db.execSQL("PRAGMA foreign_keys = ON");
        // Prepares the invalidation tracker on this connection so DAO queries that observe the
        // tables listed in createInvalidationTracker get change notifications.
        internalInitInvalidationTracker(db);
        // Callbacks run last, so they see foreign keys enabled and the tracker ready.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      // Runs before migration steps are applied to an existing file.
      @Override
      public void onPreMigrate(final SupportSQLiteDatabase db) {
        // Removes any FTS sync triggers Room may have created before migration steps run. No FTS
        // table appears in createAllTables, and createInvalidationTracker passes an empty shadow
        // table map.
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Nothing extra is needed after a migration; validation is handled separately in
      // onValidateSchema.
      @Override
      public void onPostMigrate(final SupportSQLiteDatabase db) {
      }

      // Checks the live file table by table against the expected layout and returns at the first
      // difference, so a file with several broken tables reports only the first one in this order.
      // RoomOpenHelper treats a false result as a failed schema check. A table added to
      // createAllTables but not checked here passes unnoticed.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase db) {
        // The capacity is the table's column count, 4 here. Columns are keyed by name, so the
        // order of the put calls does not matter.
        final HashMap<String, TableInfo.Column> _columnsWallets = new HashMap<String, TableInfo.Column>(4);
        // TableInfo.Column takes the name, declared type, notNull flag, primary-key position and
        // expected default. Here address is TEXT, NOT NULL and position 1 of the key, matching
        // PRIMARY KEY(`address`) in createAllTables. Position 0 marks a column outside the key,
        // and null means no default is expected. CREATED_FROM_ENTITY marks this as the expected
        // side of the comparison.
        _columnsWallets.put("address", new TableInfo.Column("address", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWallets.put("publicKeyHex", new TableInfo.Column("publicKeyHex", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWallets.put("network", new TableInfo.Column("network", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWallets.put("createdAtMillis", new TableInfo.Column("createdAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // No foreign keys are expected; a file whose wallets table declares one fails the
        // comparison.
        final HashSet<TableInfo.ForeignKey> _foreignKeysWallets = new HashSet<TableInfo.ForeignKey>(0);
        // Empty because wallets has no index besides its primary key, which is checked through the
        // column key positions rather than as an index.
        final HashSet<TableInfo.Index> _indicesWallets = new HashSet<TableInfo.Index>(0);
        // Bundles the expected columns, foreign keys and indices under the table name for the
        // equals check below.
        final TableInfo _infoWallets = new TableInfo("wallets", _columnsWallets, _foreignKeysWallets, _indicesWallets);
        final TableInfo _existingWallets = TableInfo.read(db, "wallets");
        // TableInfo.equals compares name, columns, foreign keys and indices. Any difference, such
        // as a column that was nullable in the file but NOT NULL here, fails the check.
        if (!_infoWallets.equals(_existingWallets)) {
          // Builds the failure message as the table name, the entity class in parentheses, then
          // the expected and found TableInfo dumps. Example: if wallets lacked createdAtMillis,
          // the found dump would list three columns where the expected one lists four.
          return new RoomOpenHelper.ValidationResult(false, "wallets(com.alnemex.android.db.WalletEntity).\n"
                  + " Expected:\n" + _infoWallets + "\n"
                  + " Found:\n" + _existingWallets);
        }
        // Capacity 20 matches the twenty columns put below.
        final HashMap<String, TableInfo.Column> _columnsWalletAddresses = new HashMap<String, TableInfo.Column>(20);
        _columnsWalletAddresses.put("walletRootId", new TableInfo.Column("walletRootId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // address is key position 1 even though it is the second column put; positions come from
        // the PRIMARY KEY clause, not from put order.
        _columnsWalletAddresses.put("address", new TableInfo.Column("address", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletAddresses.put("publicKeyHex", new TableInfo.Column("publicKeyHex", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletAddresses.put("network", new TableInfo.Column("network", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletAddresses.put("derivationSchemeVersion", new TableInfo.Column("derivationSchemeVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletAddresses.put("account", new TableInfo.Column("account", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletAddresses.put("chain", new TableInfo.Column("chain", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletAddresses.put("addressIndex", new TableInfo.Column("addressIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletAddresses.put("compartment", new TableInfo.Column("compartment", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletAddresses.put("role", new TableInfo.Column("role", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletAddresses.put("label", new TableInfo.Column("label", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletAddresses.put("state", new TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The expected default is the text 0, matching DEFAULT 0 in createAllTables. A file whose
        // column was created without that default fails the check.
        _columnsWalletAddresses.put("activeForIdentity", new TableInfo.Column("activeForIdentity", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletAddresses.put("activeForReceive", new TableInfo.Column("activeForReceive", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletAddresses.put("exposedToContacts", new TableInfo.Column("exposedToContacts", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletAddresses.put("clusterId", new TableInfo.Column("clusterId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletAddresses.put("createdAtMillis", new TableInfo.Column("createdAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletAddresses.put("firstSeenAtMillis", new TableInfo.Column("firstSeenAtMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletAddresses.put("lastUsedAtMillis", new TableInfo.Column("lastUsedAtMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletAddresses.put("lastScannedAtMillis", new TableInfo.Column("lastScannedAtMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWalletAddresses = new HashSet<TableInfo.ForeignKey>(0);
        // Six indices are expected, matching the six CREATE INDEX statements for wallet_addresses.
        final HashSet<TableInfo.Index> _indicesWalletAddresses = new HashSet<TableInfo.Index>(6);
        // The second argument is the unique flag, true only for this index. The last list gives
        // the sort order of each column, all ascending.
        _indicesWalletAddresses.add(new TableInfo.Index("index_wallet_addresses_walletRootId_account_chain_addressIndex", true, Arrays.asList("walletRootId", "account", "chain", "addressIndex"), Arrays.asList("ASC", "ASC", "ASC", "ASC")));
        _indicesWalletAddresses.add(new TableInfo.Index("index_wallet_addresses_walletRootId_compartment_state", false, Arrays.asList("walletRootId", "compartment", "state"), Arrays.asList("ASC", "ASC", "ASC")));
        _indicesWalletAddresses.add(new TableInfo.Index("index_wallet_addresses_walletRootId_clusterId", false, Arrays.asList("walletRootId", "clusterId"), Arrays.asList("ASC", "ASC")));
        _indicesWalletAddresses.add(new TableInfo.Index("index_wallet_addresses_walletRootId_activeForIdentity", false, Arrays.asList("walletRootId", "activeForIdentity"), Arrays.asList("ASC", "ASC")));
        _indicesWalletAddresses.add(new TableInfo.Index("index_wallet_addresses_walletRootId_activeForReceive", false, Arrays.asList("walletRootId", "activeForReceive"), Arrays.asList("ASC", "ASC")));
        _indicesWalletAddresses.add(new TableInfo.Index("index_wallet_addresses_lastScannedAtMillis", false, Arrays.asList("lastScannedAtMillis"), Arrays.asList("ASC")));
        final TableInfo _infoWalletAddresses = new TableInfo("wallet_addresses", _columnsWalletAddresses, _foreignKeysWalletAddresses, _indicesWalletAddresses);
        final TableInfo _existingWalletAddresses = TableInfo.read(db, "wallet_addresses");
        // Fails on any difference, including a missing index or a changed unique flag.
        if (!_infoWalletAddresses.equals(_existingWalletAddresses)) {
          // The message names WalletAddressEntity so the failure points to the class whose layout
          // was expected.
          return new RoomOpenHelper.ValidationResult(false, "wallet_addresses(com.alnemex.android.db.WalletAddressEntity).\n"
                  + " Expected:\n" + _infoWalletAddresses + "\n"
                  + " Found:\n" + _existingWalletAddresses);
        }
        // Seven columns, matching the CREATE TABLE for wallet_communication_receive_state.
        final HashMap<String, TableInfo.Column> _columnsWalletCommunicationReceiveState = new HashMap<String, TableInfo.Column>(7);
        // walletRootId is the whole primary key, position 1.
        _columnsWalletCommunicationReceiveState.put("walletRootId", new TableInfo.Column("walletRootId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletCommunicationReceiveState.put("network", new TableInfo.Column("network", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletCommunicationReceiveState.put("currentAddress", new TableInfo.Column("currentAddress", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // graceAddress has notNull false, matching the nullable column in createAllTables.
        _columnsWalletCommunicationReceiveState.put("graceAddress", new TableInfo.Column("graceAddress", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletCommunicationReceiveState.put("graceUntilMillis", new TableInfo.Column("graceUntilMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletCommunicationReceiveState.put("sequence", new TableInfo.Column("sequence", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletCommunicationReceiveState.put("updatedAtMillis", new TableInfo.Column("updatedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWalletCommunicationReceiveState = new HashSet<TableInfo.ForeignKey>(0);
        // Three indices expected, of which only the currentAddress one is unique.
        final HashSet<TableInfo.Index> _indicesWalletCommunicationReceiveState = new HashSet<TableInfo.Index>(3);
        // Marked unique, matching the CREATE UNIQUE INDEX statement.
        _indicesWalletCommunicationReceiveState.add(new TableInfo.Index("index_wallet_communication_receive_state_currentAddress", true, Arrays.asList("currentAddress"), Arrays.asList("ASC")));
        _indicesWalletCommunicationReceiveState.add(new TableInfo.Index("index_wallet_communication_receive_state_graceAddress", false, Arrays.asList("graceAddress"), Arrays.asList("ASC")));
        _indicesWalletCommunicationReceiveState.add(new TableInfo.Index("index_wallet_communication_receive_state_graceUntilMillis", false, Arrays.asList("graceUntilMillis"), Arrays.asList("ASC")));
        final TableInfo _infoWalletCommunicationReceiveState = new TableInfo("wallet_communication_receive_state", _columnsWalletCommunicationReceiveState, _foreignKeysWalletCommunicationReceiveState, _indicesWalletCommunicationReceiveState);
        final TableInfo _existingWalletCommunicationReceiveState = TableInfo.read(db, "wallet_communication_receive_state");
        // Any difference in columns or indices ends validation here.
        if (!_infoWalletCommunicationReceiveState.equals(_existingWalletCommunicationReceiveState)) {
          // Names WalletCommunicationReceiveStateEntity as the expected layout.
          return new RoomOpenHelper.ValidationResult(false, "wallet_communication_receive_state(com.alnemex.android.db.WalletCommunicationReceiveStateEntity).\n"
                  + " Expected:\n" + _infoWalletCommunicationReceiveState + "\n"
                  + " Found:\n" + _existingWalletCommunicationReceiveState);
        }
        // Fifteen columns for wallet_payment_requests.
        final HashMap<String, TableInfo.Column> _columnsWalletPaymentRequests = new HashMap<String, TableInfo.Column>(15);
        _columnsWalletPaymentRequests.put("walletRootId", new TableInfo.Column("walletRootId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // Key positions 1 to 4 follow the order of PRIMARY KEY(walletRootId, direction,
        // identityAddress, requestId). A file whose key lists the same columns in another order
        // reports different positions and fails the check.
        _columnsWalletPaymentRequests.put("direction", new TableInfo.Column("direction", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletPaymentRequests.put("identityAddress", new TableInfo.Column("identityAddress", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletPaymentRequests.put("requestId", new TableInfo.Column("requestId", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletPaymentRequests.put("nonce", new TableInfo.Column("nonce", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletPaymentRequests.put("canonicalHash", new TableInfo.Column("canonicalHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletPaymentRequests.put("network", new TableInfo.Column("network", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletPaymentRequests.put("recipientAddress", new TableInfo.Column("recipientAddress", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // amountSompi is the only nullable amount column in this table.
        _columnsWalletPaymentRequests.put("amountSompi", new TableInfo.Column("amountSompi", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletPaymentRequests.put("expiresAtMillis", new TableInfo.Column("expiresAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletPaymentRequests.put("state", new TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletPaymentRequests.put("admittedAtMillis", new TableInfo.Column("admittedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletPaymentRequests.put("updatedAtMillis", new TableInfo.Column("updatedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletPaymentRequests.put("paidTxId", new TableInfo.Column("paidTxId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWalletPaymentRequests.put("paidAtMillis", new TableInfo.Column("paidAtMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWalletPaymentRequests = new HashSet<TableInfo.ForeignKey>(0);
        // Three indices expected.
        final HashSet<TableInfo.Index> _indicesWalletPaymentRequests = new HashSet<TableInfo.Index>(3);
        // Unique flag true, over the four columns walletRootId, direction, identityAddress and
        // nonce.
        _indicesWalletPaymentRequests.add(new TableInfo.Index("index_wallet_payment_requests_walletRootId_direction_identityAddress_nonce", true, Arrays.asList("walletRootId", "direction", "identityAddress", "nonce"), Arrays.asList("ASC", "ASC", "ASC", "ASC")));
        _indicesWalletPaymentRequests.add(new TableInfo.Index("index_wallet_payment_requests_walletRootId_state_expiresAtMillis", false, Arrays.asList("walletRootId", "state", "expiresAtMillis"), Arrays.asList("ASC", "ASC", "ASC")));
        _indicesWalletPaymentRequests.add(new TableInfo.Index("index_wallet_payment_requests_paidTxId", false, Arrays.asList("paidTxId"), Arrays.asList("ASC")));
        final TableInfo _infoWalletPaymentRequests = new TableInfo("wallet_payment_requests", _columnsWalletPaymentRequests, _foreignKeysWalletPaymentRequests, _indicesWalletPaymentRequests);
        final TableInfo _existingWalletPaymentRequests = TableInfo.read(db, "wallet_payment_requests");
        // Ends validation on the first difference in this table.
        if (!_infoWalletPaymentRequests.equals(_existingWalletPaymentRequests)) {
          // Names WalletPaymentRequestEntity in the failure text.
          return new RoomOpenHelper.ValidationResult(false, "wallet_payment_requests(com.alnemex.android.db.WalletPaymentRequestEntity).\n"
                  + " Expected:\n" + _infoWalletPaymentRequests + "\n"
                  + " Found:\n" + _existingWalletPaymentRequests);
        }
        // Eight columns for contacts.
        final HashMap<String, TableInfo.Column> _columnsContacts = new HashMap<String, TableInfo.Column>(8);
        _columnsContacts.put("address", new TableInfo.Column("address", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContacts.put("alias", new TableInfo.Column("alias", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContacts.put("displayName", new TableInfo.Column("displayName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContacts.put("displayNameSource", new TableInfo.Column("displayNameSource", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContacts.put("knsDomain", new TableInfo.Column("knsDomain", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The default is stored with its quotes, as the SQL literal 'connected', because SQLite
        // reports defaults as written in the CREATE statement.
        _columnsContacts.put("connectionKind", new TableInfo.Column("connectionKind", "TEXT", true, 0, "'connected'", TableInfo.CREATED_FROM_ENTITY));
        _columnsContacts.put("createdAtMillis", new TableInfo.Column("createdAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContacts.put("updatedAtMillis", new TableInfo.Column("updatedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysContacts = new HashSet<TableInfo.ForeignKey>(0);
        // One index expected, over alias.
        final HashSet<TableInfo.Index> _indicesContacts = new HashSet<TableInfo.Index>(1);
        _indicesContacts.add(new TableInfo.Index("index_contacts_alias", false, Arrays.asList("alias"), Arrays.asList("ASC")));
        final TableInfo _infoContacts = new TableInfo("contacts", _columnsContacts, _foreignKeysContacts, _indicesContacts);
        final TableInfo _existingContacts = TableInfo.read(db, "contacts");
        // Ends validation on any mismatch in contacts.
        if (!_infoContacts.equals(_existingContacts)) {
          // Names ContactEntity in the failure text.
          return new RoomOpenHelper.ValidationResult(false, "contacts(com.alnemex.android.db.ContactEntity).\n"
                  + " Expected:\n" + _infoContacts + "\n"
                  + " Found:\n" + _existingContacts);
        }
        // Twenty-nine columns for profile_presentations.
        final HashMap<String, TableInfo.Column> _columnsProfilePresentations = new HashMap<String, TableInfo.Column>(29);
        // Key position 1 of the three-column key; ownerAddress and presentationScope take
        // positions 2 and 3.
        _columnsProfilePresentations.put("walletScope", new TableInfo.Column("walletScope", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfilePresentations.put("ownerAddress", new TableInfo.Column("ownerAddress", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfilePresentations.put("presentationScope", new TableInfo.Column("presentationScope", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfilePresentations.put("displayName", new TableInfo.Column("displayName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfilePresentations.put("emoji", new TableInfo.Column("emoji", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfilePresentations.put("fileReferenceJson", new TableInfo.Column("fileReferenceJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfilePresentations.put("localImagePath", new TableInfo.Column("localImagePath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfilePresentations.put("updatedAtMillis", new TableInfo.Column("updatedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfilePresentations.put("avatarAssetId", new TableInfo.Column("avatarAssetId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // presentedOwnerAddress is NOT NULL but position 0, so it lies outside the key.
        _columnsProfilePresentations.put("presentedOwnerAddress", new TableInfo.Column("presentedOwnerAddress", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfilePresentations.put("avatarRevisionCounter", new TableInfo.Column("avatarRevisionCounter", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfilePresentations.put("avatarRevisionId", new TableInfo.Column("avatarRevisionId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfilePresentations.put("avatarKind", new TableInfo.Column("avatarKind", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfilePresentations.put("avatarContentSha256Hex", new TableInfo.Column("avatarContentSha256Hex", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfilePresentations.put("avatarMimeType", new TableInfo.Column("avatarMimeType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfilePresentations.put("avatarSizeBytes", new TableInfo.Column("avatarSizeBytes", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfilePresentations.put("avatarWidth", new TableInfo.Column("avatarWidth", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfilePresentations.put("avatarHeight", new TableInfo.Column("avatarHeight", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfilePresentations.put("avatarEmoji", new TableInfo.Column("avatarEmoji", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfilePresentations.put("avatarKnsName", new TableInfo.Column("avatarKnsName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfilePresentations.put("avatarKnsUrl", new TableInfo.Column("avatarKnsUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfilePresentations.put("avatarKnsObservedSha256Hex", new TableInfo.Column("avatarKnsObservedSha256Hex", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfilePresentations.put("avatarUpdatedAtMillis", new TableInfo.Column("avatarUpdatedAtMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfilePresentations.put("avatarOwnerSignatureHex", new TableInfo.Column("avatarOwnerSignatureHex", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfilePresentations.put("knsLocalImagePath", new TableInfo.Column("knsLocalImagePath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfilePresentations.put("knsAvatarAssetId", new TableInfo.Column("knsAvatarAssetId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfilePresentations.put("knsAvatarUrl", new TableInfo.Column("knsAvatarUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfilePresentations.put("knsObservedSha256Hex", new TableInfo.Column("knsObservedSha256Hex", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // knsUpdatedAtMillis is the only kns column with notNull true.
        _columnsProfilePresentations.put("knsUpdatedAtMillis", new TableInfo.Column("knsUpdatedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysProfilePresentations = new HashSet<TableInfo.ForeignKey>(0);
        // Two indices expected.
        final HashSet<TableInfo.Index> _indicesProfilePresentations = new HashSet<TableInfo.Index>(2);
        _indicesProfilePresentations.add(new TableInfo.Index("index_profile_presentations_walletScope_presentationScope", false, Arrays.asList("walletScope", "presentationScope"), Arrays.asList("ASC", "ASC")));
        _indicesProfilePresentations.add(new TableInfo.Index("index_profile_presentations_walletScope_presentedOwnerAddress", false, Arrays.asList("walletScope", "presentedOwnerAddress"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoProfilePresentations = new TableInfo("profile_presentations", _columnsProfilePresentations, _foreignKeysProfilePresentations, _indicesProfilePresentations);
        final TableInfo _existingProfilePresentations = TableInfo.read(db, "profile_presentations");
        // Ends validation on any mismatch in profile_presentations.
        if (!_infoProfilePresentations.equals(_existingProfilePresentations)) {
          // Names ProfilePresentationEntity in the failure text.
          return new RoomOpenHelper.ValidationResult(false, "profile_presentations(com.alnemex.android.db.ProfilePresentationEntity).\n"
                  + " Expected:\n" + _infoProfilePresentations + "\n"
                  + " Found:\n" + _existingProfilePresentations);
        }
        // Fourteen columns for kns_profile_cache.
        final HashMap<String, TableInfo.Column> _columnsKnsProfileCache = new HashMap<String, TableInfo.Column>(14);
        _columnsKnsProfileCache.put("address", new TableInfo.Column("address", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsKnsProfileCache.put("primaryDomain", new TableInfo.Column("primaryDomain", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsKnsProfileCache.put("primaryInscriptionId", new TableInfo.Column("primaryInscriptionId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsKnsProfileCache.put("profileAvatarUrl", new TableInfo.Column("profileAvatarUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsKnsProfileCache.put("profileBio", new TableInfo.Column("profileBio", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsKnsProfileCache.put("redirectUrl", new TableInfo.Column("redirectUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsKnsProfileCache.put("x", new TableInfo.Column("x", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsKnsProfileCache.put("website", new TableInfo.Column("website", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsKnsProfileCache.put("telegram", new TableInfo.Column("telegram", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsKnsProfileCache.put("discord", new TableInfo.Column("discord", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsKnsProfileCache.put("contactEmail", new TableInfo.Column("contactEmail", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsKnsProfileCache.put("bannerUrl", new TableInfo.Column("bannerUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsKnsProfileCache.put("github", new TableInfo.Column("github", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // fetchedAtMillis is the only required column besides the address key.
        _columnsKnsProfileCache.put("fetchedAtMillis", new TableInfo.Column("fetchedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysKnsProfileCache = new HashSet<TableInfo.ForeignKey>(0);
        // No index besides the primary key.
        final HashSet<TableInfo.Index> _indicesKnsProfileCache = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoKnsProfileCache = new TableInfo("kns_profile_cache", _columnsKnsProfileCache, _foreignKeysKnsProfileCache, _indicesKnsProfileCache);
        final TableInfo _existingKnsProfileCache = TableInfo.read(db, "kns_profile_cache");
        // Ends validation on any mismatch in kns_profile_cache.
        if (!_infoKnsProfileCache.equals(_existingKnsProfileCache)) {
          // Names KnsProfileCacheEntity in the failure text.
          return new RoomOpenHelper.ValidationResult(false, "kns_profile_cache(com.alnemex.android.db.KnsProfileCacheEntity).\n"
                  + " Expected:\n" + _infoKnsProfileCache + "\n"
                  + " Found:\n" + _existingKnsProfileCache);
        }
        // Five columns for kns_profile_domains.
        final HashMap<String, TableInfo.Column> _columnsKnsProfileDomains = new HashMap<String, TableInfo.Column>(5);
        _columnsKnsProfileDomains.put("address", new TableInfo.Column("address", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // position is key position 2 after address.
        _columnsKnsProfileDomains.put("position", new TableInfo.Column("position", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsKnsProfileDomains.put("fullName", new TableInfo.Column("fullName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsKnsProfileDomains.put("inscriptionId", new TableInfo.Column("inscriptionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsKnsProfileDomains.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysKnsProfileDomains = new HashSet<TableInfo.ForeignKey>(1);
        // TableInfo.ForeignKey takes the referenced table, the on-delete action, the on-update
        // action, the child columns and the parent columns. Here CASCADE and NO ACTION match the
        // ON UPDATE NO ACTION ON DELETE CASCADE clause in createAllTables.
        _foreignKeysKnsProfileDomains.add(new TableInfo.ForeignKey("kns_profile_cache", "CASCADE", "NO ACTION", Arrays.asList("address"), Arrays.asList("address")));
        final HashSet<TableInfo.Index> _indicesKnsProfileDomains = new HashSet<TableInfo.Index>(1);
        // The one expected index, over the foreign-key column address.
        _indicesKnsProfileDomains.add(new TableInfo.Index("index_kns_profile_domains_address", false, Arrays.asList("address"), Arrays.asList("ASC")));
        final TableInfo _infoKnsProfileDomains = new TableInfo("kns_profile_domains", _columnsKnsProfileDomains, _foreignKeysKnsProfileDomains, _indicesKnsProfileDomains);
        final TableInfo _existingKnsProfileDomains = TableInfo.read(db, "kns_profile_domains");
        // Ends validation on any mismatch in kns_profile_domains, including a missing or altered
        // foreign key.
        if (!_infoKnsProfileDomains.equals(_existingKnsProfileDomains)) {
          // Names KnsProfileDomainEntity in the failure text.
          return new RoomOpenHelper.ValidationResult(false, "kns_profile_domains(com.alnemex.android.db.KnsProfileDomainEntity).\n"
                  + " Expected:\n" + _infoKnsProfileDomains + "\n"
                  + " Found:\n" + _existingKnsProfileDomains);
        }
        // Five columns for conversations.
        final HashMap<String, TableInfo.Column> _columnsConversations = new HashMap<String, TableInfo.Column>(5);
        // id is TEXT and the sole key column.
        _columnsConversations.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversations.put("peerAddress", new TableInfo.Column("peerAddress", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversations.put("alias", new TableInfo.Column("alias", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversations.put("createdAtMillis", new TableInfo.Column("createdAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversations.put("lastMessageAtMillis", new TableInfo.Column("lastMessageAtMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysConversations = new HashSet<TableInfo.ForeignKey>(0);
        // One index expected, over peerAddress.
        final HashSet<TableInfo.Index> _indicesConversations = new HashSet<TableInfo.Index>(1);
        _indicesConversations.add(new TableInfo.Index("index_conversations_peerAddress", false, Arrays.asList("peerAddress"), Arrays.asList("ASC")));
        final TableInfo _infoConversations = new TableInfo("conversations", _columnsConversations, _foreignKeysConversations, _indicesConversations);
        final TableInfo _existingConversations = TableInfo.read(db, "conversations");
        // Ends validation on any mismatch in conversations.
        if (!_infoConversations.equals(_existingConversations)) {
          // Names ConversationEntity in the failure text.
          return new RoomOpenHelper.ValidationResult(false, "conversations(com.alnemex.android.db.ConversationEntity).\n"
                  + " Expected:\n" + _infoConversations + "\n"
                  + " Found:\n" + _existingConversations);
        }
        // Five columns for contextual_aliases.
        final HashMap<String, TableInfo.Column> _columnsContextualAliases = new HashMap<String, TableInfo.Column>(5);
        _columnsContextualAliases.put("peerAddress", new TableInfo.Column("peerAddress", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // alias is key position 2 and also NOT NULL.
        _columnsContextualAliases.put("alias", new TableInfo.Column("alias", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContextualAliases.put("source", new TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContextualAliases.put("createdAtMillis", new TableInfo.Column("createdAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContextualAliases.put("updatedAtMillis", new TableInfo.Column("updatedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysContextualAliases = new HashSet<TableInfo.ForeignKey>(0);
        // One index expected, over alias.
        final HashSet<TableInfo.Index> _indicesContextualAliases = new HashSet<TableInfo.Index>(1);
        _indicesContextualAliases.add(new TableInfo.Index("index_contextual_aliases_alias", false, Arrays.asList("alias"), Arrays.asList("ASC")));
        final TableInfo _infoContextualAliases = new TableInfo("contextual_aliases", _columnsContextualAliases, _foreignKeysContextualAliases, _indicesContextualAliases);
        final TableInfo _existingContextualAliases = TableInfo.read(db, "contextual_aliases");
        // Ends validation on any mismatch in contextual_aliases.
        if (!_infoContextualAliases.equals(_existingContextualAliases)) {
          // Names ContextualAliasEntity in the failure text.
          return new RoomOpenHelper.ValidationResult(false, "contextual_aliases(com.alnemex.android.db.ContextualAliasEntity).\n"
                  + " Expected:\n" + _infoContextualAliases + "\n"
                  + " Found:\n" + _existingContextualAliases);
        }
        // Nineteen columns for contact_requests.
        final HashMap<String, TableInfo.Column> _columnsContactRequests = new HashMap<String, TableInfo.Column>(19);
        _columnsContactRequests.put("requestKey", new TableInfo.Column("requestKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactRequests.put("peerAddress", new TableInfo.Column("peerAddress", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactRequests.put("requesterAddress", new TableInfo.Column("requesterAddress", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactRequests.put("targetAddress", new TableInfo.Column("targetAddress", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactRequests.put("knsDomain", new TableInfo.Column("knsDomain", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // displayName is required here, unlike the optional displayName in contacts.
        _columnsContactRequests.put("displayName", new TableInfo.Column("displayName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactRequests.put("bio", new TableInfo.Column("bio", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactRequests.put("direction", new TableInfo.Column("direction", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactRequests.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactRequests.put("requestTxId", new TableInfo.Column("requestTxId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactRequests.put("requestBlockTimeMillis", new TableInfo.Column("requestBlockTimeMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactRequests.put("responseTxId", new TableInfo.Column("responseTxId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactRequests.put("responseBlockTimeMillis", new TableInfo.Column("responseBlockTimeMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactRequests.put("updatedAtMillis", new TableInfo.Column("updatedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // isProvisional is a required INTEGER with no expected default.
        _columnsContactRequests.put("isProvisional", new TableInfo.Column("isProvisional", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactRequests.put("verificationDeadlineMillis", new TableInfo.Column("verificationDeadlineMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactRequests.put("protocolPurpose", new TableInfo.Column("protocolPurpose", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactRequests.put("inviteId", new TableInfo.Column("inviteId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactRequests.put("inviteMode", new TableInfo.Column("inviteMode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysContactRequests = new HashSet<TableInfo.ForeignKey>(0);
        // Three indices expected.
        final HashSet<TableInfo.Index> _indicesContactRequests = new HashSet<TableInfo.Index>(3);
        _indicesContactRequests.add(new TableInfo.Index("index_contact_requests_peerAddress", false, Arrays.asList("peerAddress"), Arrays.asList("ASC")));
        _indicesContactRequests.add(new TableInfo.Index("index_contact_requests_direction_status", false, Arrays.asList("direction", "status"), Arrays.asList("ASC", "ASC")));
        _indicesContactRequests.add(new TableInfo.Index("index_contact_requests_updatedAtMillis", false, Arrays.asList("updatedAtMillis"), Arrays.asList("ASC")));
        final TableInfo _infoContactRequests = new TableInfo("contact_requests", _columnsContactRequests, _foreignKeysContactRequests, _indicesContactRequests);
        final TableInfo _existingContactRequests = TableInfo.read(db, "contact_requests");
        // Ends validation on any mismatch in contact_requests.
        if (!_infoContactRequests.equals(_existingContactRequests)) {
          // Names ContactRequestEntity in the failure text.
          return new RoomOpenHelper.ValidationResult(false, "contact_requests(com.alnemex.android.db.ContactRequestEntity).\n"
                  + " Expected:\n" + _infoContactRequests + "\n"
                  + " Found:\n" + _existingContactRequests);
        }
        // Twelve columns for pending_contact_invites.
        final HashMap<String, TableInfo.Column> _columnsPendingContactInvites = new HashMap<String, TableInfo.Column>(12);
        // The INTEGER id key. AUTOINCREMENT is not described in TableInfo, so this check does not
        // cover it.
        _columnsPendingContactInvites.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingContactInvites.put("inviteId", new TableInfo.Column("inviteId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingContactInvites.put("rawInviteLink", new TableInfo.Column("rawInviteLink", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingContactInvites.put("mode", new TableInfo.Column("mode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingContactInvites.put("receivedAtMillis", new TableInfo.Column("receivedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingContactInvites.put("expiresAtMillis", new TableInfo.Column("expiresAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingContactInvites.put("state", new TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingContactInvites.put("terminalAtMillis", new TableInfo.Column("terminalAtMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingContactInvites.put("claimToken", new TableInfo.Column("claimToken", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingContactInvites.put("claimSessionId", new TableInfo.Column("claimSessionId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingContactInvites.put("claimedAtMillis", new TableInfo.Column("claimedAtMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingContactInvites.put("claimExpiresAtMillis", new TableInfo.Column("claimExpiresAtMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPendingContactInvites = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPendingContactInvites = new HashSet<TableInfo.Index>(1);
        // Unique flag true, matching the unique inviteId index.
        _indicesPendingContactInvites.add(new TableInfo.Index("index_pending_contact_invites_inviteId", true, Arrays.asList("inviteId"), Arrays.asList("ASC")));
        final TableInfo _infoPendingContactInvites = new TableInfo("pending_contact_invites", _columnsPendingContactInvites, _foreignKeysPendingContactInvites, _indicesPendingContactInvites);
        final TableInfo _existingPendingContactInvites = TableInfo.read(db, "pending_contact_invites");
        // Ends validation on any mismatch in pending_contact_invites.
        if (!_infoPendingContactInvites.equals(_existingPendingContactInvites)) {
          // Names PendingContactInviteEntity in the failure text.
          return new RoomOpenHelper.ValidationResult(false, "pending_contact_invites(com.alnemex.android.db.PendingContactInviteEntity).\n"
                  + " Expected:\n" + _infoPendingContactInvites + "\n"
                  + " Found:\n" + _existingPendingContactInvites);
        }
        // Twelve columns for pending_invite_ingress.
        final HashMap<String, TableInfo.Column> _columnsPendingInviteIngress = new HashMap<String, TableInfo.Column>(12);
        _columnsPendingInviteIngress.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingInviteIngress.put("operationId", new TableInfo.Column("operationId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingInviteIngress.put("kind", new TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingInviteIngress.put("rawValue", new TableInfo.Column("rawValue", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingInviteIngress.put("receivedAtMillis", new TableInfo.Column("receivedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingInviteIngress.put("state", new TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingInviteIngress.put("terminalAtMillis", new TableInfo.Column("terminalAtMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // boundWalletAddress has notNull false.
        _columnsPendingInviteIngress.put("boundWalletAddress", new TableInfo.Column("boundWalletAddress", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingInviteIngress.put("claimToken", new TableInfo.Column("claimToken", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingInviteIngress.put("claimSessionId", new TableInfo.Column("claimSessionId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingInviteIngress.put("claimedAtMillis", new TableInfo.Column("claimedAtMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingInviteIngress.put("claimExpiresAtMillis", new TableInfo.Column("claimExpiresAtMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPendingInviteIngress = new HashSet<TableInfo.ForeignKey>(0);
        // Three indices expected, the first unique.
        final HashSet<TableInfo.Index> _indicesPendingInviteIngress = new HashSet<TableInfo.Index>(3);
        _indicesPendingInviteIngress.add(new TableInfo.Index("index_pending_invite_ingress_operationId", true, Arrays.asList("operationId"), Arrays.asList("ASC")));
        _indicesPendingInviteIngress.add(new TableInfo.Index("index_pending_invite_ingress_kind_state_receivedAtMillis", false, Arrays.asList("kind", "state", "receivedAtMillis"), Arrays.asList("ASC", "ASC", "ASC")));
        _indicesPendingInviteIngress.add(new TableInfo.Index("index_pending_invite_ingress_boundWalletAddress_state", false, Arrays.asList("boundWalletAddress", "state"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoPendingInviteIngress = new TableInfo("pending_invite_ingress", _columnsPendingInviteIngress, _foreignKeysPendingInviteIngress, _indicesPendingInviteIngress);
        final TableInfo _existingPendingInviteIngress = TableInfo.read(db, "pending_invite_ingress");
        // Ends validation on any mismatch in pending_invite_ingress.
        if (!_infoPendingInviteIngress.equals(_existingPendingInviteIngress)) {
          // Names PendingInviteIngressEntity in the failure text.
          return new RoomOpenHelper.ValidationResult(false, "pending_invite_ingress(com.alnemex.android.db.PendingInviteIngressEntity).\n"
                  + " Expected:\n" + _infoPendingInviteIngress + "\n"
                  + " Found:\n" + _existingPendingInviteIngress);
        }
        // Twenty-four columns for contact_invite_chain_dispatches.
        final HashMap<String, TableInfo.Column> _columnsContactInviteChainDispatches = new HashMap<String, TableInfo.Column>(24);
        _columnsContactInviteChainDispatches.put("inviteId", new TableInfo.Column("inviteId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactInviteChainDispatches.put("requestKey", new TableInfo.Column("requestKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactInviteChainDispatches.put("peerAddress", new TableInfo.Column("peerAddress", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactInviteChainDispatches.put("conversationId", new TableInfo.Column("conversationId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // outboxId is a required INTEGER, also covered by a unique index below.
        _columnsContactInviteChainDispatches.put("outboxId", new TableInfo.Column("outboxId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactInviteChainDispatches.put("outboxPayload", new TableInfo.Column("outboxPayload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactInviteChainDispatches.put("outboxPayloadType", new TableInfo.Column("outboxPayloadType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactInviteChainDispatches.put("outboxCreatedAtMillis", new TableInfo.Column("outboxCreatedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactInviteChainDispatches.put("state", new TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactInviteChainDispatches.put("submittedTxId", new TableInfo.Column("submittedTxId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactInviteChainDispatches.put("createdAtMillis", new TableInfo.Column("createdAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactInviteChainDispatches.put("updatedAtMillis", new TableInfo.Column("updatedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactInviteChainDispatches.put("acceptedAtMillis", new TableInfo.Column("acceptedAtMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactInviteChainDispatches.put("preparedTransactionHex", new TableInfo.Column("preparedTransactionHex", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactInviteChainDispatches.put("preparedPayloadHex", new TableInfo.Column("preparedPayloadHex", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Declared TEXT here, so a file storing this column as INTEGER would fail the type
        // comparison.
        _columnsContactInviteChainDispatches.put("preparedTotalInputSompi", new TableInfo.Column("preparedTotalInputSompi", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactInviteChainDispatches.put("preparedFeeSompi", new TableInfo.Column("preparedFeeSompi", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactInviteChainDispatches.put("preparedOutputAmountSompi", new TableInfo.Column("preparedOutputAmountSompi", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactInviteChainDispatches.put("preparedAllowOrphan", new TableInfo.Column("preparedAllowOrphan", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactInviteChainDispatches.put("preparedTransactionModelJson", new TableInfo.Column("preparedTransactionModelJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactInviteChainDispatches.put("preparedTxId", new TableInfo.Column("preparedTxId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactInviteChainDispatches.put("preparedUtxoCount", new TableInfo.Column("preparedUtxoCount", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactInviteChainDispatches.put("preparedSenderAddress", new TableInfo.Column("preparedSenderAddress", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactInviteChainDispatches.put("preparedSenderScriptPublicKeyHex", new TableInfo.Column("preparedSenderScriptPublicKeyHex", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // No foreign keys expected, so conversationId is not tied to conversations.
        final HashSet<TableInfo.ForeignKey> _foreignKeysContactInviteChainDispatches = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesContactInviteChainDispatches = new HashSet<TableInfo.Index>(3);
        // The only unique index of this table, over outboxId.
        _indicesContactInviteChainDispatches.add(new TableInfo.Index("index_contact_invite_chain_dispatches_outboxId", true, Arrays.asList("outboxId"), Arrays.asList("ASC")));
        _indicesContactInviteChainDispatches.add(new TableInfo.Index("index_contact_invite_chain_dispatches_peerAddress", false, Arrays.asList("peerAddress"), Arrays.asList("ASC")));
        _indicesContactInviteChainDispatches.add(new TableInfo.Index("index_contact_invite_chain_dispatches_state_updatedAtMillis", false, Arrays.asList("state", "updatedAtMillis"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoContactInviteChainDispatches = new TableInfo("contact_invite_chain_dispatches", _columnsContactInviteChainDispatches, _foreignKeysContactInviteChainDispatches, _indicesContactInviteChainDispatches);
        final TableInfo _existingContactInviteChainDispatches = TableInfo.read(db, "contact_invite_chain_dispatches");
        // Ends validation on any mismatch in contact_invite_chain_dispatches.
        if (!_infoContactInviteChainDispatches.equals(_existingContactInviteChainDispatches)) {
          // Names ContactInviteChainDispatchEntity in the failure text.
          return new RoomOpenHelper.ValidationResult(false, "contact_invite_chain_dispatches(com.alnemex.android.db.ContactInviteChainDispatchEntity).\n"
                  + " Expected:\n" + _infoContactInviteChainDispatches + "\n"
                  + " Found:\n" + _existingContactInviteChainDispatches);
        }
        // Ten columns for contact_invite_live_registry.
        final HashMap<String, TableInfo.Column> _columnsContactInviteLiveRegistry = new HashMap<String, TableInfo.Column>(10);
        _columnsContactInviteLiveRegistry.put("inviteId", new TableInfo.Column("inviteId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactInviteLiveRegistry.put("walletAddress", new TableInfo.Column("walletAddress", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactInviteLiveRegistry.put("expiresAtMillis", new TableInfo.Column("expiresAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactInviteLiveRegistry.put("state", new TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactInviteLiveRegistry.put("registeredAtMillis", new TableInfo.Column("registeredAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactInviteLiveRegistry.put("peerAddress", new TableInfo.Column("peerAddress", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactInviteLiveRegistry.put("conversationId", new TableInfo.Column("conversationId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactInviteLiveRegistry.put("completedAtMillis", new TableInfo.Column("completedAtMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactInviteLiveRegistry.put("consumedAtMillis", new TableInfo.Column("consumedAtMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactInviteLiveRegistry.put("updatedAtMillis", new TableInfo.Column("updatedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysContactInviteLiveRegistry = new HashSet<TableInfo.ForeignKey>(0);
        // One index expected, over state and expiresAtMillis.
        final HashSet<TableInfo.Index> _indicesContactInviteLiveRegistry = new HashSet<TableInfo.Index>(1);
        _indicesContactInviteLiveRegistry.add(new TableInfo.Index("index_contact_invite_live_registry_state_expiresAtMillis", false, Arrays.asList("state", "expiresAtMillis"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoContactInviteLiveRegistry = new TableInfo("contact_invite_live_registry", _columnsContactInviteLiveRegistry, _foreignKeysContactInviteLiveRegistry, _indicesContactInviteLiveRegistry);
        final TableInfo _existingContactInviteLiveRegistry = TableInfo.read(db, "contact_invite_live_registry");
        // Ends validation on any mismatch in contact_invite_live_registry.
        if (!_infoContactInviteLiveRegistry.equals(_existingContactInviteLiveRegistry)) {
          // Names ContactInviteLiveRegistryEntity in the failure text.
          return new RoomOpenHelper.ValidationResult(false, "contact_invite_live_registry(com.alnemex.android.db.ContactInviteLiveRegistryEntity).\n"
                  + " Expected:\n" + _infoContactInviteLiveRegistry + "\n"
                  + " Found:\n" + _existingContactInviteLiveRegistry);
        }
        // Ten columns for contact_invite_public_cache.
        final HashMap<String, TableInfo.Column> _columnsContactInvitePublicCache = new HashMap<String, TableInfo.Column>(10);
        _columnsContactInvitePublicCache.put("walletAddress", new TableInfo.Column("walletAddress", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactInvitePublicCache.put("inviteId", new TableInfo.Column("inviteId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactInvitePublicCache.put("ownerAddress", new TableInfo.Column("ownerAddress", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactInvitePublicCache.put("ownerIdentityPubkey", new TableInfo.Column("ownerIdentityPubkey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactInvitePublicCache.put("ownerDisplayName", new TableInfo.Column("ownerDisplayName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactInvitePublicCache.put("ownerAvatarRef", new TableInfo.Column("ownerAvatarRef", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactInvitePublicCache.put("createdAtMillis", new TableInfo.Column("createdAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // expiresAtMillis is optional here, unlike in the live registry where it is required.
        _columnsContactInvitePublicCache.put("expiresAtMillis", new TableInfo.Column("expiresAtMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactInvitePublicCache.put("signature", new TableInfo.Column("signature", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactInvitePublicCache.put("updatedAtMillis", new TableInfo.Column("updatedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysContactInvitePublicCache = new HashSet<TableInfo.ForeignKey>(0);
        // Two indices expected, one unique.
        final HashSet<TableInfo.Index> _indicesContactInvitePublicCache = new HashSet<TableInfo.Index>(2);
        _indicesContactInvitePublicCache.add(new TableInfo.Index("index_contact_invite_public_cache_inviteId", true, Arrays.asList("inviteId"), Arrays.asList("ASC")));
        _indicesContactInvitePublicCache.add(new TableInfo.Index("index_contact_invite_public_cache_expiresAtMillis", false, Arrays.asList("expiresAtMillis"), Arrays.asList("ASC")));
        final TableInfo _infoContactInvitePublicCache = new TableInfo("contact_invite_public_cache", _columnsContactInvitePublicCache, _foreignKeysContactInvitePublicCache, _indicesContactInvitePublicCache);
        final TableInfo _existingContactInvitePublicCache = TableInfo.read(db, "contact_invite_public_cache");
        // Ends validation on any mismatch in contact_invite_public_cache.
        if (!_infoContactInvitePublicCache.equals(_existingContactInvitePublicCache)) {
          // Names ContactInvitePublicCacheEntity in the failure text.
          return new RoomOpenHelper.ValidationResult(false, "contact_invite_public_cache(com.alnemex.android.db.ContactInvitePublicCacheEntity).\n"
                  + " Expected:\n" + _infoContactInvitePublicCache + "\n"
                  + " Found:\n" + _existingContactInvitePublicCache);
        }
        // Three columns for the route alias table.
        final HashMap<String, TableInfo.Column> _columnsContactInvitePublicCacheRouteAliases = new HashMap<String, TableInfo.Column>(3);
        _columnsContactInvitePublicCacheRouteAliases.put("walletAddress", new TableInfo.Column("walletAddress", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // value is key position 2 after walletAddress.
        _columnsContactInvitePublicCacheRouteAliases.put("value", new TableInfo.Column("value", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactInvitePublicCacheRouteAliases.put("ordinal", new TableInfo.Column("ordinal", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // No foreign keys expected, so these rows are not tied to the cache table.
        final HashSet<TableInfo.ForeignKey> _foreignKeysContactInvitePublicCacheRouteAliases = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesContactInvitePublicCacheRouteAliases = new HashSet<TableInfo.Index>(1);
        _indicesContactInvitePublicCacheRouteAliases.add(new TableInfo.Index("index_contact_invite_public_cache_route_aliases_walletAddress_ordinal", false, Arrays.asList("walletAddress", "ordinal"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoContactInvitePublicCacheRouteAliases = new TableInfo("contact_invite_public_cache_route_aliases", _columnsContactInvitePublicCacheRouteAliases, _foreignKeysContactInvitePublicCacheRouteAliases, _indicesContactInvitePublicCacheRouteAliases);
        final TableInfo _existingContactInvitePublicCacheRouteAliases = TableInfo.read(db, "contact_invite_public_cache_route_aliases");
        // Ends validation on any mismatch in the route alias table.
        if (!_infoContactInvitePublicCacheRouteAliases.equals(_existingContactInvitePublicCacheRouteAliases)) {
          // Names ContactInvitePublicCacheRouteAliasEntity in the failure text.
          return new RoomOpenHelper.ValidationResult(false, "contact_invite_public_cache_route_aliases(com.alnemex.android.db.ContactInvitePublicCacheRouteAliasEntity).\n"
                  + " Expected:\n" + _infoContactInvitePublicCacheRouteAliases + "\n"
                  + " Found:\n" + _existingContactInvitePublicCacheRouteAliases);
        }
        // Three columns for the capability table, the same shape as route aliases.
        final HashMap<String, TableInfo.Column> _columnsContactInvitePublicCacheCapabilities = new HashMap<String, TableInfo.Column>(3);
        _columnsContactInvitePublicCacheCapabilities.put("walletAddress", new TableInfo.Column("walletAddress", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactInvitePublicCacheCapabilities.put("value", new TableInfo.Column("value", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactInvitePublicCacheCapabilities.put("ordinal", new TableInfo.Column("ordinal", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysContactInvitePublicCacheCapabilities = new HashSet<TableInfo.ForeignKey>(0);
        // One index expected, over walletAddress and ordinal.
        final HashSet<TableInfo.Index> _indicesContactInvitePublicCacheCapabilities = new HashSet<TableInfo.Index>(1);
        _indicesContactInvitePublicCacheCapabilities.add(new TableInfo.Index("index_contact_invite_public_cache_capabilities_walletAddress_ordinal", false, Arrays.asList("walletAddress", "ordinal"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoContactInvitePublicCacheCapabilities = new TableInfo("contact_invite_public_cache_capabilities", _columnsContactInvitePublicCacheCapabilities, _foreignKeysContactInvitePublicCacheCapabilities, _indicesContactInvitePublicCacheCapabilities);
        final TableInfo _existingContactInvitePublicCacheCapabilities = TableInfo.read(db, "contact_invite_public_cache_capabilities");
        // Ends validation on any mismatch in the capability table.
        if (!_infoContactInvitePublicCacheCapabilities.equals(_existingContactInvitePublicCacheCapabilities)) {
          // Names ContactInvitePublicCacheCapabilityEntity in the failure text.
          return new RoomOpenHelper.ValidationResult(false, "contact_invite_public_cache_capabilities(com.alnemex.android.db.ContactInvitePublicCacheCapabilityEntity).\n"
                  + " Expected:\n" + _infoContactInvitePublicCacheCapabilities + "\n"
                  + " Found:\n" + _existingContactInvitePublicCacheCapabilities);
        }
        // Ten columns for contact_request_quarantine_messages.
        final HashMap<String, TableInfo.Column> _columnsContactRequestQuarantineMessages = new HashMap<String, TableInfo.Column>(10);
        _columnsContactRequestQuarantineMessages.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactRequestQuarantineMessages.put("peerAddress", new TableInfo.Column("peerAddress", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactRequestQuarantineMessages.put("conversationId", new TableInfo.Column("conversationId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactRequestQuarantineMessages.put("senderAddress", new TableInfo.Column("senderAddress", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // txId is required here, while in messages it is nullable.
        _columnsContactRequestQuarantineMessages.put("txId", new TableInfo.Column("txId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactRequestQuarantineMessages.put("payload", new TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactRequestQuarantineMessages.put("payloadType", new TableInfo.Column("payloadType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactRequestQuarantineMessages.put("direction", new TableInfo.Column("direction", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactRequestQuarantineMessages.put("createdAtMillis", new TableInfo.Column("createdAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactRequestQuarantineMessages.put("quarantinedAtMillis", new TableInfo.Column("quarantinedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysContactRequestQuarantineMessages = new HashSet<TableInfo.ForeignKey>(0);
        // Two indices expected, the txId one unique.
        final HashSet<TableInfo.Index> _indicesContactRequestQuarantineMessages = new HashSet<TableInfo.Index>(2);
        _indicesContactRequestQuarantineMessages.add(new TableInfo.Index("index_contact_request_quarantine_messages_peerAddress_createdAtMillis", false, Arrays.asList("peerAddress", "createdAtMillis"), Arrays.asList("ASC", "ASC")));
        _indicesContactRequestQuarantineMessages.add(new TableInfo.Index("index_contact_request_quarantine_messages_txId", true, Arrays.asList("txId"), Arrays.asList("ASC")));
        final TableInfo _infoContactRequestQuarantineMessages = new TableInfo("contact_request_quarantine_messages", _columnsContactRequestQuarantineMessages, _foreignKeysContactRequestQuarantineMessages, _indicesContactRequestQuarantineMessages);
        final TableInfo _existingContactRequestQuarantineMessages = TableInfo.read(db, "contact_request_quarantine_messages");
        // Ends validation on any mismatch in the quarantine table.
        if (!_infoContactRequestQuarantineMessages.equals(_existingContactRequestQuarantineMessages)) {
          // Names ContactRequestQuarantineMessageEntity in the failure text.
          return new RoomOpenHelper.ValidationResult(false, "contact_request_quarantine_messages(com.alnemex.android.db.ContactRequestQuarantineMessageEntity).\n"
                  + " Expected:\n" + _infoContactRequestQuarantineMessages + "\n"
                  + " Found:\n" + _existingContactRequestQuarantineMessages);
        }
        // Thirteen columns for messages.
        final HashMap<String, TableInfo.Column> _columnsMessages = new HashMap<String, TableInfo.Column>(13);
        _columnsMessages.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("conversationId", new TableInfo.Column("conversationId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("senderAddress", new TableInfo.Column("senderAddress", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("payload", new TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("payloadType", new TableInfo.Column("payloadType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("direction", new TableInfo.Column("direction", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("txId", new TableInfo.Column("txId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("createdAtMillis", new TableInfo.Column("createdAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Expected default 0, matching DEFAULT 0 in createAllTables.
        _columnsMessages.put("overviewProjectionVersion", new TableInfo.Column("overviewProjectionVersion", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        // The default is the quoted literal 'message', as written in the CREATE statement.
        _columnsMessages.put("overviewPreviewKind", new TableInfo.Column("overviewPreviewKind", "TEXT", true, 0, "'message'", TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("overviewPreviewText", new TableInfo.Column("overviewPreviewText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("overviewVisible", new TableInfo.Column("overviewVisible", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("overviewUnreadEligible", new TableInfo.Column("overviewUnreadEligible", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMessages = new HashSet<TableInfo.ForeignKey>(1);
        // Expects the cascading foreign key from conversationId to conversations.id.
        _foreignKeysMessages.add(new TableInfo.ForeignKey("conversations", "CASCADE", "NO ACTION", Arrays.asList("conversationId"), Arrays.asList("id")));
        // Four indices expected; only the txId index is unique.
        final HashSet<TableInfo.Index> _indicesMessages = new HashSet<TableInfo.Index>(4);
        _indicesMessages.add(new TableInfo.Index("index_messages_conversationId_createdAtMillis", false, Arrays.asList("conversationId", "createdAtMillis"), Arrays.asList("ASC", "ASC")));
        _indicesMessages.add(new TableInfo.Index("index_messages_payloadType", false, Arrays.asList("payloadType"), Arrays.asList("ASC")));
        _indicesMessages.add(new TableInfo.Index("index_messages_txId", true, Arrays.asList("txId"), Arrays.asList("ASC")));
        _indicesMessages.add(new TableInfo.Index("index_messages_overviewProjectionVersion", false, Arrays.asList("overviewProjectionVersion"), Arrays.asList("ASC")));
        final TableInfo _infoMessages = new TableInfo("messages", _columnsMessages, _foreignKeysMessages, _indicesMessages);
        final TableInfo _existingMessages = TableInfo.read(db, "messages");
        // Ends validation on any mismatch in messages.
        if (!_infoMessages.equals(_existingMessages)) {
          // Names MessageEntity in the failure text.
          return new RoomOpenHelper.ValidationResult(false, "messages(com.alnemex.android.db.MessageEntity).\n"
                  + " Expected:\n" + _infoMessages + "\n"
                  + " Found:\n" + _existingMessages);
        }
        // Twenty-two columns for fast_messages.
        final HashMap<String, TableInfo.Column> _columnsFastMessages = new HashMap<String, TableInfo.Column>(22);
        _columnsFastMessages.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // fastMessageId is NOT NULL but outside the key; its uniqueness is checked through the
        // index below.
        _columnsFastMessages.put("fastMessageId", new TableInfo.Column("fastMessageId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFastMessages.put("conversationId", new TableInfo.Column("conversationId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFastMessages.put("senderAddress", new TableInfo.Column("senderAddress", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFastMessages.put("receiverAddress", new TableInfo.Column("receiverAddress", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFastMessages.put("direction", new TableInfo.Column("direction", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFastMessages.put("payloadKind", new TableInfo.Column("payloadKind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFastMessages.put("deliveryKind", new TableInfo.Column("deliveryKind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFastMessages.put("encryptedEnvelope", new TableInfo.Column("encryptedEnvelope", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFastMessages.put("localPreviewText", new TableInfo.Column("localPreviewText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFastMessages.put("envelopeRef", new TableInfo.Column("envelopeRef", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFastMessages.put("routeAlias", new TableInfo.Column("routeAlias", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFastMessages.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFastMessages.put("createdAtMillis", new TableInfo.Column("createdAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFastMessages.put("expiresAtMillis", new TableInfo.Column("expiresAtMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFastMessages.put("receivedAtMillis", new TableInfo.Column("receivedAtMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFastMessages.put("readAtMillis", new TableInfo.Column("readAtMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFastMessages.put("overviewProjectionVersion", new TableInfo.Column("overviewProjectionVersion", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsFastMessages.put("overviewPreviewKind", new TableInfo.Column("overviewPreviewKind", "TEXT", true, 0, "'message'", TableInfo.CREATED_FROM_ENTITY));
        _columnsFastMessages.put("overviewPreviewText", new TableInfo.Column("overviewPreviewText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFastMessages.put("overviewVisible", new TableInfo.Column("overviewVisible", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsFastMessages.put("overviewUnreadEligible", new TableInfo.Column("overviewUnreadEligible", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFastMessages = new HashSet<TableInfo.ForeignKey>(1);
        // Same cascading foreign key to conversations as messages.
        _foreignKeysFastMessages.add(new TableInfo.ForeignKey("conversations", "CASCADE", "NO ACTION", Arrays.asList("conversationId"), Arrays.asList("id")));
        // Five indices expected.
        final HashSet<TableInfo.Index> _indicesFastMessages = new HashSet<TableInfo.Index>(5);
        _indicesFastMessages.add(new TableInfo.Index("index_fast_messages_conversationId_createdAtMillis", false, Arrays.asList("conversationId", "createdAtMillis"), Arrays.asList("ASC", "ASC")));
        // Unique flag true; fast_attachments relies on this as the parent key for its foreign key.
        _indicesFastMessages.add(new TableInfo.Index("index_fast_messages_fastMessageId", true, Arrays.asList("fastMessageId"), Arrays.asList("ASC")));
        _indicesFastMessages.add(new TableInfo.Index("index_fast_messages_status", false, Arrays.asList("status"), Arrays.asList("ASC")));
        _indicesFastMessages.add(new TableInfo.Index("index_fast_messages_expiresAtMillis", false, Arrays.asList("expiresAtMillis"), Arrays.asList("ASC")));
        _indicesFastMessages.add(new TableInfo.Index("index_fast_messages_overviewProjectionVersion", false, Arrays.asList("overviewProjectionVersion"), Arrays.asList("ASC")));
        final TableInfo _infoFastMessages = new TableInfo("fast_messages", _columnsFastMessages, _foreignKeysFastMessages, _indicesFastMessages);
        final TableInfo _existingFastMessages = TableInfo.read(db, "fast_messages");
        // Ends validation on any mismatch in fast_messages.
        if (!_infoFastMessages.equals(_existingFastMessages)) {
          // Names FastMessageEntity in the failure text.
          return new RoomOpenHelper.ValidationResult(false, "fast_messages(com.alnemex.android.db.FastMessageEntity).\n"
                  + " Expected:\n" + _infoFastMessages + "\n"
                  + " Found:\n" + _existingFastMessages);
        }
        // Twenty columns for fast_attachments.
        final HashMap<String, TableInfo.Column> _columnsFastAttachments = new HashMap<String, TableInfo.Column>(20);
        _columnsFastAttachments.put("fastMessageId", new TableInfo.Column("fastMessageId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFastAttachments.put("conversationId", new TableInfo.Column("conversationId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFastAttachments.put("direction", new TableInfo.Column("direction", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFastAttachments.put("payloadKind", new TableInfo.Column("payloadKind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFastAttachments.put("fileId", new TableInfo.Column("fileId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFastAttachments.put("fileName", new TableInfo.Column("fileName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFastAttachments.put("mimeType", new TableInfo.Column("mimeType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFastAttachments.put("caption", new TableInfo.Column("caption", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFastAttachments.put("sizeBytes", new TableInfo.Column("sizeBytes", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFastAttachments.put("sha256Hex", new TableInfo.Column("sha256Hex", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFastAttachments.put("fileExtension", new TableInfo.Column("fileExtension", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // durationSeconds is REAL and nullable.
        _columnsFastAttachments.put("durationSeconds", new TableInfo.Column("durationSeconds", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFastAttachments.put("waveformBarsJson", new TableInfo.Column("waveformBarsJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFastAttachments.put("qualityTier", new TableInfo.Column("qualityTier", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFastAttachments.put("localPath", new TableInfo.Column("localPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFastAttachments.put("previewPath", new TableInfo.Column("previewPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFastAttachments.put("materializationStatus", new TableInfo.Column("materializationStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFastAttachments.put("errorMessage", new TableInfo.Column("errorMessage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFastAttachments.put("createdAtMillis", new TableInfo.Column("createdAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFastAttachments.put("updatedAtMillis", new TableInfo.Column("updatedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Two foreign keys expected, to fast_messages and to conversations.
        final HashSet<TableInfo.ForeignKey> _foreignKeysFastAttachments = new HashSet<TableInfo.ForeignKey>(2);
        // The parent column here is fast_messages.fastMessageId, not the table's id key.
        _foreignKeysFastAttachments.add(new TableInfo.ForeignKey("fast_messages", "CASCADE", "NO ACTION", Arrays.asList("fastMessageId"), Arrays.asList("fastMessageId")));
        _foreignKeysFastAttachments.add(new TableInfo.ForeignKey("conversations", "CASCADE", "NO ACTION", Arrays.asList("conversationId"), Arrays.asList("id")));
        // Three indices expected.
        final HashSet<TableInfo.Index> _indicesFastAttachments = new HashSet<TableInfo.Index>(3);
        _indicesFastAttachments.add(new TableInfo.Index("index_fast_attachments_conversationId", false, Arrays.asList("conversationId"), Arrays.asList("ASC")));
        _indicesFastAttachments.add(new TableInfo.Index("index_fast_attachments_materializationStatus", false, Arrays.asList("materializationStatus"), Arrays.asList("ASC")));
        _indicesFastAttachments.add(new TableInfo.Index("index_fast_attachments_fileId", false, Arrays.asList("fileId"), Arrays.asList("ASC")));
        final TableInfo _infoFastAttachments = new TableInfo("fast_attachments", _columnsFastAttachments, _foreignKeysFastAttachments, _indicesFastAttachments);
        final TableInfo _existingFastAttachments = TableInfo.read(db, "fast_attachments");
        // Ends validation on any mismatch in fast_attachments.
        if (!_infoFastAttachments.equals(_existingFastAttachments)) {
          // Names FastAttachmentEntity in the failure text.
          return new RoomOpenHelper.ValidationResult(false, "fast_attachments(com.alnemex.android.db.FastAttachmentEntity).\n"
                  + " Expected:\n" + _infoFastAttachments + "\n"
                  + " Found:\n" + _existingFastAttachments);
        }
        // Seven columns for message_receipts.
        final HashMap<String, TableInfo.Column> _columnsMessageReceipts = new HashMap<String, TableInfo.Column>(7);
        _columnsMessageReceipts.put("targetTxId", new TableInfo.Column("targetTxId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageReceipts.put("conversationId", new TableInfo.Column("conversationId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageReceipts.put("peerAddress", new TableInfo.Column("peerAddress", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageReceipts.put("state", new TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageReceipts.put("sourceTxId", new TableInfo.Column("sourceTxId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageReceipts.put("updatedAtMillis", new TableInfo.Column("updatedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageReceipts.put("receivedAtLocalMillis", new TableInfo.Column("receivedAtLocalMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // No foreign keys expected.
        final HashSet<TableInfo.ForeignKey> _foreignKeysMessageReceipts = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMessageReceipts = new HashSet<TableInfo.Index>(1);
        _indicesMessageReceipts.add(new TableInfo.Index("index_message_receipts_conversationId", false, Arrays.asList("conversationId"), Arrays.asList("ASC")));
        final TableInfo _infoMessageReceipts = new TableInfo("message_receipts", _columnsMessageReceipts, _foreignKeysMessageReceipts, _indicesMessageReceipts);
        final TableInfo _existingMessageReceipts = TableInfo.read(db, "message_receipts");
        // Ends validation on any mismatch in message_receipts.
        if (!_infoMessageReceipts.equals(_existingMessageReceipts)) {
          // Names MessageReceiptEntity in the failure text.
          return new RoomOpenHelper.ValidationResult(false, "message_receipts(com.alnemex.android.db.MessageReceiptEntity).\n"
                  + " Expected:\n" + _infoMessageReceipts + "\n"
                  + " Found:\n" + _existingMessageReceipts);
        }
        // Seven columns for outbox_messages.
        final HashMap<String, TableInfo.Column> _columnsOutboxMessages = new HashMap<String, TableInfo.Column>(7);
        _columnsOutboxMessages.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOutboxMessages.put("conversationId", new TableInfo.Column("conversationId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOutboxMessages.put("peerAddress", new TableInfo.Column("peerAddress", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOutboxMessages.put("payload", new TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOutboxMessages.put("payloadType", new TableInfo.Column("payloadType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOutboxMessages.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOutboxMessages.put("createdAtMillis", new TableInfo.Column("createdAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOutboxMessages = new HashSet<TableInfo.ForeignKey>(1);
        // Expects the cascading foreign key to conversations.
        _foreignKeysOutboxMessages.add(new TableInfo.ForeignKey("conversations", "CASCADE", "NO ACTION", Arrays.asList("conversationId"), Arrays.asList("id")));
        // Two indices expected.
        final HashSet<TableInfo.Index> _indicesOutboxMessages = new HashSet<TableInfo.Index>(2);
        _indicesOutboxMessages.add(new TableInfo.Index("index_outbox_messages_conversationId_createdAtMillis", false, Arrays.asList("conversationId", "createdAtMillis"), Arrays.asList("ASC", "ASC")));
        _indicesOutboxMessages.add(new TableInfo.Index("index_outbox_messages_status", false, Arrays.asList("status"), Arrays.asList("ASC")));
        final TableInfo _infoOutboxMessages = new TableInfo("outbox_messages", _columnsOutboxMessages, _foreignKeysOutboxMessages, _indicesOutboxMessages);
        final TableInfo _existingOutboxMessages = TableInfo.read(db, "outbox_messages");
        // Ends validation on any mismatch in outbox_messages.
        if (!_infoOutboxMessages.equals(_existingOutboxMessages)) {
          // Names OutboxMessageEntity in the failure text.
          return new RoomOpenHelper.ValidationResult(false, "outbox_messages(com.alnemex.android.db.OutboxMessageEntity).\n"
                  + " Expected:\n" + _infoOutboxMessages + "\n"
                  + " Found:\n" + _existingOutboxMessages);
        }
        // Three columns for sync_markers.
        final HashMap<String, TableInfo.Column> _columnsSyncMarkers = new HashMap<String, TableInfo.Column>(3);
        _columnsSyncMarkers.put("source", new TableInfo.Column("source", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // cursor is the only nullable column.
        _columnsSyncMarkers.put("cursor", new TableInfo.Column("cursor", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncMarkers.put("updatedAtMillis", new TableInfo.Column("updatedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSyncMarkers = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSyncMarkers = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSyncMarkers = new TableInfo("sync_markers", _columnsSyncMarkers, _foreignKeysSyncMarkers, _indicesSyncMarkers);
        final TableInfo _existingSyncMarkers = TableInfo.read(db, "sync_markers");
        // Ends validation on any mismatch in sync_markers.
        if (!_infoSyncMarkers.equals(_existingSyncMarkers)) {
          // Names SyncMarkerEntity in the failure text.
          return new RoomOpenHelper.ValidationResult(false, "sync_markers(com.alnemex.android.db.SyncMarkerEntity).\n"
                  + " Expected:\n" + _infoSyncMarkers + "\n"
                  + " Found:\n" + _existingSyncMarkers);
        }
        // Three columns for read_markers.
        final HashMap<String, TableInfo.Column> _columnsReadMarkers = new HashMap<String, TableInfo.Column>(3);
        _columnsReadMarkers.put("conversationId", new TableInfo.Column("conversationId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // messageId is key position 2 but has no foreign key.
        _columnsReadMarkers.put("messageId", new TableInfo.Column("messageId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReadMarkers.put("readAtMillis", new TableInfo.Column("readAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysReadMarkers = new HashSet<TableInfo.ForeignKey>(1);
        // The only foreign key expected, from conversationId to conversations.
        _foreignKeysReadMarkers.add(new TableInfo.ForeignKey("conversations", "CASCADE", "NO ACTION", Arrays.asList("conversationId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesReadMarkers = new HashSet<TableInfo.Index>(1);
        _indicesReadMarkers.add(new TableInfo.Index("index_read_markers_conversationId", false, Arrays.asList("conversationId"), Arrays.asList("ASC")));
        final TableInfo _infoReadMarkers = new TableInfo("read_markers", _columnsReadMarkers, _foreignKeysReadMarkers, _indicesReadMarkers);
        final TableInfo _existingReadMarkers = TableInfo.read(db, "read_markers");
        // Ends validation on any mismatch in read_markers.
        if (!_infoReadMarkers.equals(_existingReadMarkers)) {
          // Names ReadMarkerEntity in the failure text.
          return new RoomOpenHelper.ValidationResult(false, "read_markers(com.alnemex.android.db.ReadMarkerEntity).\n"
                  + " Expected:\n" + _infoReadMarkers + "\n"
                  + " Found:\n" + _existingReadMarkers);
        }
        // Four columns for state_snapshots, all required.
        final HashMap<String, TableInfo.Column> _columnsStateSnapshots = new HashMap<String, TableInfo.Column>(4);
        _columnsStateSnapshots.put("key", new TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStateSnapshots.put("kind", new TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStateSnapshots.put("json", new TableInfo.Column("json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStateSnapshots.put("updatedAtMillis", new TableInfo.Column("updatedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStateSnapshots = new HashSet<TableInfo.ForeignKey>(0);
        // No indices expected.
        final HashSet<TableInfo.Index> _indicesStateSnapshots = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoStateSnapshots = new TableInfo("state_snapshots", _columnsStateSnapshots, _foreignKeysStateSnapshots, _indicesStateSnapshots);
        final TableInfo _existingStateSnapshots = TableInfo.read(db, "state_snapshots");
        // Ends validation on any mismatch in state_snapshots.
        if (!_infoStateSnapshots.equals(_existingStateSnapshots)) {
          // Names StateSnapshotEntity in the failure text.
          return new RoomOpenHelper.ValidationResult(false, "state_snapshots(com.alnemex.android.db.StateSnapshotEntity).\n"
                  + " Expected:\n" + _infoStateSnapshots + "\n"
                  + " Found:\n" + _existingStateSnapshots);
        }
        // Nine columns for diagnostic_logs.
        final HashMap<String, TableInfo.Column> _columnsDiagnosticLogs = new HashMap<String, TableInfo.Column>(9);
        _columnsDiagnosticLogs.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnosticLogs.put("createdAtMillis", new TableInfo.Column("createdAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnosticLogs.put("level", new TableInfo.Column("level", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnosticLogs.put("category", new TableInfo.Column("category", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnosticLogs.put("event", new TableInfo.Column("event", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnosticLogs.put("conversationId", new TableInfo.Column("conversationId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnosticLogs.put("messageId", new TableInfo.Column("messageId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnosticLogs.put("txId", new TableInfo.Column("txId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnosticLogs.put("details", new TableInfo.Column("details", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // No foreign keys expected, matching the unlinked conversationId and messageId columns.
        final HashSet<TableInfo.ForeignKey> _foreignKeysDiagnosticLogs = new HashSet<TableInfo.ForeignKey>(0);
        // Three indices expected.
        final HashSet<TableInfo.Index> _indicesDiagnosticLogs = new HashSet<TableInfo.Index>(3);
        _indicesDiagnosticLogs.add(new TableInfo.Index("index_diagnostic_logs_createdAtMillis", false, Arrays.asList("createdAtMillis"), Arrays.asList("ASC")));
        _indicesDiagnosticLogs.add(new TableInfo.Index("index_diagnostic_logs_category", false, Arrays.asList("category"), Arrays.asList("ASC")));
        _indicesDiagnosticLogs.add(new TableInfo.Index("index_diagnostic_logs_conversationId", false, Arrays.asList("conversationId"), Arrays.asList("ASC")));
        final TableInfo _infoDiagnosticLogs = new TableInfo("diagnostic_logs", _columnsDiagnosticLogs, _foreignKeysDiagnosticLogs, _indicesDiagnosticLogs);
        final TableInfo _existingDiagnosticLogs = TableInfo.read(db, "diagnostic_logs");
        // Ends validation on any mismatch in diagnostic_logs.
        if (!_infoDiagnosticLogs.equals(_existingDiagnosticLogs)) {
          // Names DiagnosticLogEntity in the failure text.
          return new RoomOpenHelper.ValidationResult(false, "diagnostic_logs(com.alnemex.android.db.DiagnosticLogEntity).\n"
                  + " Expected:\n" + _infoDiagnosticLogs + "\n"
                  + " Found:\n" + _existingDiagnosticLogs);
        }
        // Twelve columns for group_conversations.
        final HashMap<String, TableInfo.Column> _columnsGroupConversations = new HashMap<String, TableInfo.Column>(12);
        _columnsGroupConversations.put("groupId", new TableInfo.Column("groupId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupConversations.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupConversations.put("createdBy", new TableInfo.Column("createdBy", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupConversations.put("createdAtMillis", new TableInfo.Column("createdAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // pendingInvite is required with no expected default.
        _columnsGroupConversations.put("pendingInvite", new TableInfo.Column("pendingInvite", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupConversations.put("pendingInviteFromAddress", new TableInfo.Column("pendingInviteFromAddress", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupConversations.put("isArchived", new TableInfo.Column("isArchived", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupConversations.put("updatedAtMillis", new TableInfo.Column("updatedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupConversations.put("avatarEmoji", new TableInfo.Column("avatarEmoji", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupConversations.put("avatarImageBase64", new TableInfo.Column("avatarImageBase64", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupConversations.put("avatarUpdatedAtMillis", new TableInfo.Column("avatarUpdatedAtMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupConversations.put("avatarEventId", new TableInfo.Column("avatarEventId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGroupConversations = new HashSet<TableInfo.ForeignKey>(0);
        // Two indices expected.
        final HashSet<TableInfo.Index> _indicesGroupConversations = new HashSet<TableInfo.Index>(2);
        _indicesGroupConversations.add(new TableInfo.Index("index_group_conversations_updatedAtMillis", false, Arrays.asList("updatedAtMillis"), Arrays.asList("ASC")));
        _indicesGroupConversations.add(new TableInfo.Index("index_group_conversations_pendingInvite", false, Arrays.asList("pendingInvite"), Arrays.asList("ASC")));
        final TableInfo _infoGroupConversations = new TableInfo("group_conversations", _columnsGroupConversations, _foreignKeysGroupConversations, _indicesGroupConversations);
        final TableInfo _existingGroupConversations = TableInfo.read(db, "group_conversations");
        // Ends validation on any mismatch in group_conversations.
        if (!_infoGroupConversations.equals(_existingGroupConversations)) {
          // Names GroupConversationEntity in the failure text.
          return new RoomOpenHelper.ValidationResult(false, "group_conversations(com.alnemex.android.db.GroupConversationEntity).\n"
                  + " Expected:\n" + _infoGroupConversations + "\n"
                  + " Found:\n" + _existingGroupConversations);
        }
        // Six columns for group_participants.
        final HashMap<String, TableInfo.Column> _columnsGroupParticipants = new HashMap<String, TableInfo.Column>(6);
        _columnsGroupParticipants.put("groupId", new TableInfo.Column("groupId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupParticipants.put("address", new TableInfo.Column("address", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupParticipants.put("role", new TableInfo.Column("role", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupParticipants.put("state", new TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupParticipants.put("aliasHint", new TableInfo.Column("aliasHint", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupParticipants.put("updatedAtMillis", new TableInfo.Column("updatedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGroupParticipants = new HashSet<TableInfo.ForeignKey>(1);
        // Expects the cascading foreign key from groupId to group_conversations.groupId.
        _foreignKeysGroupParticipants.add(new TableInfo.ForeignKey("group_conversations", "CASCADE", "NO ACTION", Arrays.asList("groupId"), Arrays.asList("groupId")));
        // Two indices expected.
        final HashSet<TableInfo.Index> _indicesGroupParticipants = new HashSet<TableInfo.Index>(2);
        _indicesGroupParticipants.add(new TableInfo.Index("index_group_participants_groupId", false, Arrays.asList("groupId"), Arrays.asList("ASC")));
        _indicesGroupParticipants.add(new TableInfo.Index("index_group_participants_address", false, Arrays.asList("address"), Arrays.asList("ASC")));
        final TableInfo _infoGroupParticipants = new TableInfo("group_participants", _columnsGroupParticipants, _foreignKeysGroupParticipants, _indicesGroupParticipants);
        final TableInfo _existingGroupParticipants = TableInfo.read(db, "group_participants");
        // Ends validation on any mismatch in group_participants.
        if (!_infoGroupParticipants.equals(_existingGroupParticipants)) {
          // Names GroupParticipantEntity in the failure text.
          return new RoomOpenHelper.ValidationResult(false, "group_participants(com.alnemex.android.db.GroupParticipantEntity).\n"
                  + " Expected:\n" + _infoGroupParticipants + "\n"
                  + " Found:\n" + _existingGroupParticipants);
        }
        // Nine columns for group_membership_audit_events.
        final HashMap<String, TableInfo.Column> _columnsGroupMembershipAuditEvents = new HashMap<String, TableInfo.Column>(9);
        _columnsGroupMembershipAuditEvents.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupMembershipAuditEvents.put("groupId", new TableInfo.Column("groupId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupMembershipAuditEvents.put("address", new TableInfo.Column("address", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupMembershipAuditEvents.put("previousRole", new TableInfo.Column("previousRole", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupMembershipAuditEvents.put("previousState", new TableInfo.Column("previousState", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupMembershipAuditEvents.put("nextRole", new TableInfo.Column("nextRole", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupMembershipAuditEvents.put("nextState", new TableInfo.Column("nextState", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupMembershipAuditEvents.put("sourceEventId", new TableInfo.Column("sourceEventId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupMembershipAuditEvents.put("createdAtMillis", new TableInfo.Column("createdAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // No foreign keys expected, so audit rows are not tied to their group.
        final HashSet<TableInfo.ForeignKey> _foreignKeysGroupMembershipAuditEvents = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGroupMembershipAuditEvents = new HashSet<TableInfo.Index>(2);
        // Three ascending columns, with id last as the tie breaker.
        _indicesGroupMembershipAuditEvents.add(new TableInfo.Index("index_group_membership_audit_events_groupId_createdAtMillis_id", false, Arrays.asList("groupId", "createdAtMillis", "id"), Arrays.asList("ASC", "ASC", "ASC")));
        _indicesGroupMembershipAuditEvents.add(new TableInfo.Index("index_group_membership_audit_events_address_createdAtMillis_id", false, Arrays.asList("address", "createdAtMillis", "id"), Arrays.asList("ASC", "ASC", "ASC")));
        final TableInfo _infoGroupMembershipAuditEvents = new TableInfo("group_membership_audit_events", _columnsGroupMembershipAuditEvents, _foreignKeysGroupMembershipAuditEvents, _indicesGroupMembershipAuditEvents);
        final TableInfo _existingGroupMembershipAuditEvents = TableInfo.read(db, "group_membership_audit_events");
        // Ends validation on any mismatch in the audit table.
        if (!_infoGroupMembershipAuditEvents.equals(_existingGroupMembershipAuditEvents)) {
          // Names GroupMembershipAuditEventEntity in the failure text.
          return new RoomOpenHelper.ValidationResult(false, "group_membership_audit_events(com.alnemex.android.db.GroupMembershipAuditEventEntity).\n"
                  + " Expected:\n" + _infoGroupMembershipAuditEvents + "\n"
                  + " Found:\n" + _existingGroupMembershipAuditEvents);
        }
        // Five columns for group_membership_tombstones.
        final HashMap<String, TableInfo.Column> _columnsGroupMembershipTombstones = new HashMap<String, TableInfo.Column>(5);
        _columnsGroupMembershipTombstones.put("groupId", new TableInfo.Column("groupId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupMembershipTombstones.put("address", new TableInfo.Column("address", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupMembershipTombstones.put("state", new TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupMembershipTombstones.put("sourceEventId", new TableInfo.Column("sourceEventId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupMembershipTombstones.put("updatedAtMillis", new TableInfo.Column("updatedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGroupMembershipTombstones = new HashSet<TableInfo.ForeignKey>(1);
        // Expects the cascading foreign key to group_conversations.
        _foreignKeysGroupMembershipTombstones.add(new TableInfo.ForeignKey("group_conversations", "CASCADE", "NO ACTION", Arrays.asList("groupId"), Arrays.asList("groupId")));
        // Three indices expected.
        final HashSet<TableInfo.Index> _indicesGroupMembershipTombstones = new HashSet<TableInfo.Index>(3);
        _indicesGroupMembershipTombstones.add(new TableInfo.Index("index_group_membership_tombstones_groupId", false, Arrays.asList("groupId"), Arrays.asList("ASC")));
        _indicesGroupMembershipTombstones.add(new TableInfo.Index("index_group_membership_tombstones_address", false, Arrays.asList("address"), Arrays.asList("ASC")));
        _indicesGroupMembershipTombstones.add(new TableInfo.Index("index_group_membership_tombstones_updatedAtMillis", false, Arrays.asList("updatedAtMillis"), Arrays.asList("ASC")));
        final TableInfo _infoGroupMembershipTombstones = new TableInfo("group_membership_tombstones", _columnsGroupMembershipTombstones, _foreignKeysGroupMembershipTombstones, _indicesGroupMembershipTombstones);
        final TableInfo _existingGroupMembershipTombstones = TableInfo.read(db, "group_membership_tombstones");
        // Ends validation on any mismatch in the tombstone table.
        if (!_infoGroupMembershipTombstones.equals(_existingGroupMembershipTombstones)) {
          // Names GroupMembershipTombstoneEntity in the failure text.
          return new RoomOpenHelper.ValidationResult(false, "group_membership_tombstones(com.alnemex.android.db.GroupMembershipTombstoneEntity).\n"
                  + " Expected:\n" + _infoGroupMembershipTombstones + "\n"
                  + " Found:\n" + _existingGroupMembershipTombstones);
        }
        // Fifteen columns for group_messages.
        final HashMap<String, TableInfo.Column> _columnsGroupMessages = new HashMap<String, TableInfo.Column>(15);
        _columnsGroupMessages.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupMessages.put("groupId", new TableInfo.Column("groupId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupMessages.put("groupMessageId", new TableInfo.Column("groupMessageId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupMessages.put("txId", new TableInfo.Column("txId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupMessages.put("senderAddress", new TableInfo.Column("senderAddress", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupMessages.put("payload", new TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupMessages.put("payloadType", new TableInfo.Column("payloadType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupMessages.put("direction", new TableInfo.Column("direction", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // isSystem is a required INTEGER with no expected default.
        _columnsGroupMessages.put("isSystem", new TableInfo.Column("isSystem", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupMessages.put("createdAtMillis", new TableInfo.Column("createdAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupMessages.put("overviewProjectionVersion", new TableInfo.Column("overviewProjectionVersion", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupMessages.put("overviewPreviewKind", new TableInfo.Column("overviewPreviewKind", "TEXT", true, 0, "'message'", TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupMessages.put("overviewPreviewText", new TableInfo.Column("overviewPreviewText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupMessages.put("overviewVisible", new TableInfo.Column("overviewVisible", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupMessages.put("overviewUnreadEligible", new TableInfo.Column("overviewUnreadEligible", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGroupMessages = new HashSet<TableInfo.ForeignKey>(1);
        // Expects the cascading foreign key to group_conversations.
        _foreignKeysGroupMessages.add(new TableInfo.ForeignKey("group_conversations", "CASCADE", "NO ACTION", Arrays.asList("groupId"), Arrays.asList("groupId")));
        final HashSet<TableInfo.Index> _indicesGroupMessages = new HashSet<TableInfo.Index>(4);
        _indicesGroupMessages.add(new TableInfo.Index("index_group_messages_groupId_createdAtMillis_id", false, Arrays.asList("groupId", "createdAtMillis", "id"), Arrays.asList("ASC", "ASC", "ASC")));
        _indicesGroupMessages.add(new TableInfo.Index("index_group_messages_groupMessageId", false, Arrays.asList("groupMessageId"), Arrays.asList("ASC")));
        // Unique flag false, unlike the txId index on messages.
        _indicesGroupMessages.add(new TableInfo.Index("index_group_messages_txId", false, Arrays.asList("txId"), Arrays.asList("ASC")));
        _indicesGroupMessages.add(new TableInfo.Index("index_group_messages_overviewProjectionVersion", false, Arrays.asList("overviewProjectionVersion"), Arrays.asList("ASC")));
        final TableInfo _infoGroupMessages = new TableInfo("group_messages", _columnsGroupMessages, _foreignKeysGroupMessages, _indicesGroupMessages);
        final TableInfo _existingGroupMessages = TableInfo.read(db, "group_messages");
        // Ends validation on any mismatch in group_messages.
        if (!_infoGroupMessages.equals(_existingGroupMessages)) {
          // Names GroupMessageEntity in the failure text.
          return new RoomOpenHelper.ValidationResult(false, "group_messages(com.alnemex.android.db.GroupMessageEntity).\n"
                  + " Expected:\n" + _infoGroupMessages + "\n"
                  + " Found:\n" + _existingGroupMessages);
        }
        // Sixty-eight columns for timeline_payload_presentations, which is also the number of put
        // calls below.
        final HashMap<String, TableInfo.Column> _columnsTimelinePayloadPresentations = new HashMap<String, TableInfo.Column>(68);
        _columnsTimelinePayloadPresentations.put("sourceKind", new TableInfo.Column("sourceKind", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // sourceId is key position 2 after sourceKind.
        _columnsTimelinePayloadPresentations.put("sourceId", new TableInfo.Column("sourceId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePayloadPresentations.put("sourceRowOrdinal", new TableInfo.Column("sourceRowOrdinal", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePayloadPresentations.put("scopeKind", new TableInfo.Column("scopeKind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePayloadPresentations.put("scopeId", new TableInfo.Column("scopeId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePayloadPresentations.put("senderAddress", new TableInfo.Column("senderAddress", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePayloadPresentations.put("direction", new TableInfo.Column("direction", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePayloadPresentations.put("transportPayloadType", new TableInfo.Column("transportPayloadType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePayloadPresentations.put("semanticType", new TableInfo.Column("semanticType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePayloadPresentations.put("presentationKind", new TableInfo.Column("presentationKind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePayloadPresentations.put("displayText", new TableInfo.Column("displayText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePayloadPresentations.put("visible", new TableInfo.Column("visible", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePayloadPresentations.put("unreadEligible", new TableInfo.Column("unreadEligible", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePayloadPresentations.put("txId", new TableInfo.Column("txId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePayloadPresentations.put("sourceStatus", new TableInfo.Column("sourceStatus", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePayloadPresentations.put("createdAtMillis", new TableInfo.Column("createdAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePayloadPresentations.put("expiresAtMillis", new TableInfo.Column("expiresAtMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePayloadPresentations.put("fileId", new TableInfo.Column("fileId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePayloadPresentations.put("fileName", new TableInfo.Column("fileName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePayloadPresentations.put("mimeType", new TableInfo.Column("mimeType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePayloadPresentations.put("caption", new TableInfo.Column("caption", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePayloadPresentations.put("sizeBytes", new TableInfo.Column("sizeBytes", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePayloadPresentations.put("sha256Hex", new TableInfo.Column("sha256Hex", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePayloadPresentations.put("fileExtension", new TableInfo.Column("fileExtension", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePayloadPresentations.put("durationSeconds", new TableInfo.Column("durationSeconds", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePayloadPresentations.put("qualityTier", new TableInfo.Column("qualityTier", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePayloadPresentations.put("mediaAssetId", new TableInfo.Column("mediaAssetId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePayloadPresentations.put("localPath", new TableInfo.Column("localPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePayloadPresentations.put("previewPath", new TableInfo.Column("previewPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePayloadPresentations.put("materializationStatus", new TableInfo.Column("materializationStatus", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePayloadPresentations.put("materializationError", new TableInfo.Column("materializationError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePayloadPresentations.put("targetTxId", new TableInfo.Column("targetTxId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePayloadPresentations.put("targetAttachmentId", new TableInfo.Column("targetAttachmentId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePayloadPresentations.put("targetAttachmentIndex", new TableInfo.Column("targetAttachmentIndex", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePayloadPresentations.put("targetAttachmentType", new TableInfo.Column("targetAttachmentType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePayloadPresentations.put("quotedText", new TableInfo.Column("quotedText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePayloadPresentations.put("quotedAttachmentKind", new TableInfo.Column("quotedAttachmentKind", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePayloadPresentations.put("quotedAttachmentName", new TableInfo.Column("quotedAttachmentName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePayloadPresentations.put("quotedSenderAddress", new TableInfo.Column("quotedSenderAddress", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePayloadPresentations.put("quotedCreatedAtMillis", new TableInfo.Column("quotedCreatedAtMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePayloadPresentations.put("quotedDurationSeconds", new TableInfo.Column("quotedDurationSeconds", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePayloadPresentations.put("quotedThumbnailAssetId", new TableInfo.Column("quotedThumbnailAssetId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePayloadPresentations.put("reactionEmoji", new TableInfo.Column("reactionEmoji", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePayloadPresentations.put("reactionOperation", new TableInfo.Column("reactionOperation", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePayloadPresentations.put("editedText", new TableInfo.Column("editedText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePayloadPresentations.put("canonicalLinkUrl", new TableInfo.Column("canonicalLinkUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePayloadPresentations.put("canonicalLinkDomain", new TableInfo.Column("canonicalLinkDomain", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePayloadPresentations.put("specialKind", new TableInfo.Column("specialKind", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePayloadPresentations.put("handshakeIsResponse", new TableInfo.Column("handshakeIsResponse", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePayloadPresentations.put("handshakeAlias", new TableInfo.Column("handshakeAlias", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePayloadPresentations.put("paymentAmountText", new TableInfo.Column("paymentAmountText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePayloadPresentations.put("paymentAmountSompi", new TableInfo.Column("paymentAmountSompi", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePayloadPresentations.put("paymentNote", new TableInfo.Column("paymentNote", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePayloadPresentations.put("paymentRecipientAddress", new TableInfo.Column("paymentRecipientAddress", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePayloadPresentations.put("paymentExpiresAtMillis", new TableInfo.Column("paymentExpiresAtMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePayloadPresentations.put("paymentTransactionId", new TableInfo.Column("paymentTransactionId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // paymentInvalid is required with no expected default, so each insert must set it.
        _columnsTimelinePayloadPresentations.put("paymentInvalid", new TableInfo.Column("paymentInvalid", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePayloadPresentations.put("systemEventKind", new TableInfo.Column("systemEventKind", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePayloadPresentations.put("systemEventId", new TableInfo.Column("systemEventId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePayloadPresentations.put("systemGroupName", new TableInfo.Column("systemGroupName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePayloadPresentations.put("systemActorAddress", new TableInfo.Column("systemActorAddress", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePayloadPresentations.put("systemTargetAddress", new TableInfo.Column("systemTargetAddress", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePayloadPresentations.put("systemMessage", new TableInfo.Column("systemMessage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePayloadPresentations.put("projectionVersion", new TableInfo.Column("projectionVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePayloadPresentations.put("sourceRevision", new TableInfo.Column("sourceRevision", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Expected default 0, matching DEFAULT 0 in createAllTables.
        _columnsTimelinePayloadPresentations.put("inlineContentExpected", new TableInfo.Column("inlineContentExpected", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePayloadPresentations.put("materializationRevision", new TableInfo.Column("materializationRevision", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePayloadPresentations.put("projectedAtMillis", new TableInfo.Column("projectedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // No foreign keys go out of this table; the transport and waveform tables point into it
        // instead.
        final HashSet<TableInfo.ForeignKey> _foreignKeysTimelinePayloadPresentations = new HashSet<TableInfo.ForeignKey>(0);
        // Six indices expected, none unique.
        final HashSet<TableInfo.Index> _indicesTimelinePayloadPresentations = new HashSet<TableInfo.Index>(6);
        _indicesTimelinePayloadPresentations.add(new TableInfo.Index("index_timeline_payload_presentations_scopeKind_scopeId_createdAtMillis", false, Arrays.asList("scopeKind", "scopeId", "createdAtMillis"), Arrays.asList("ASC", "ASC", "ASC")));
        _indicesTimelinePayloadPresentations.add(new TableInfo.Index("index_timeline_payload_presentations_sourceKind_sourceRowOrdinal", false, Arrays.asList("sourceKind", "sourceRowOrdinal"), Arrays.asList("ASC", "ASC")));
        _indicesTimelinePayloadPresentations.add(new TableInfo.Index("index_timeline_payload_presentations_targetTxId", false, Arrays.asList("targetTxId"), Arrays.asList("ASC")));
        _indicesTimelinePayloadPresentations.add(new TableInfo.Index("index_timeline_payload_presentations_mediaAssetId", false, Arrays.asList("mediaAssetId"), Arrays.asList("ASC")));
        _indicesTimelinePayloadPresentations.add(new TableInfo.Index("index_timeline_payload_presentations_quotedThumbnailAssetId", false, Arrays.asList("quotedThumbnailAssetId"), Arrays.asList("ASC")));
        _indicesTimelinePayloadPresentations.add(new TableInfo.Index("index_timeline_payload_presentations_projectionVersion", false, Arrays.asList("projectionVersion"), Arrays.asList("ASC")));
        final TableInfo _infoTimelinePayloadPresentations = new TableInfo("timeline_payload_presentations", _columnsTimelinePayloadPresentations, _foreignKeysTimelinePayloadPresentations, _indicesTimelinePayloadPresentations);
        final TableInfo _existingTimelinePayloadPresentations = TableInfo.read(db, "timeline_payload_presentations");
        // Ends validation on any mismatch in timeline_payload_presentations.
        if (!_infoTimelinePayloadPresentations.equals(_existingTimelinePayloadPresentations)) {
          // Names TimelinePayloadPresentationEntity in the failure text.
          return new RoomOpenHelper.ValidationResult(false, "timeline_payload_presentations(com.alnemex.android.db.TimelinePayloadPresentationEntity).\n"
                  + " Expected:\n" + _infoTimelinePayloadPresentations + "\n"
                  + " Found:\n" + _existingTimelinePayloadPresentations);
        }
        // Eight columns for timeline_attachment_transports.
        final HashMap<String, TableInfo.Column> _columnsTimelineAttachmentTransports = new HashMap<String, TableInfo.Column>(8);
        _columnsTimelineAttachmentTransports.put("sourceKind", new TableInfo.Column("sourceKind", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelineAttachmentTransports.put("sourceId", new TableInfo.Column("sourceId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelineAttachmentTransports.put("sourceRevision", new TableInfo.Column("sourceRevision", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelineAttachmentTransports.put("downloadUrl", new TableInfo.Column("downloadUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelineAttachmentTransports.put("keyBase64", new TableInfo.Column("keyBase64", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelineAttachmentTransports.put("relayUser", new TableInfo.Column("relayUser", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelineAttachmentTransports.put("relayPassword", new TableInfo.Column("relayPassword", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelineAttachmentTransports.put("projectedAtMillis", new TableInfo.Column("projectedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTimelineAttachmentTransports = new HashSet<TableInfo.ForeignKey>(1);
        // A two-column foreign key; the child and parent lists pair by position, sourceKind to
        // sourceKind and sourceId to sourceId.
        _foreignKeysTimelineAttachmentTransports.add(new TableInfo.ForeignKey("timeline_payload_presentations", "CASCADE", "NO ACTION", Arrays.asList("sourceKind", "sourceId"), Arrays.asList("sourceKind", "sourceId")));
        // One index expected, over sourceRevision.
        final HashSet<TableInfo.Index> _indicesTimelineAttachmentTransports = new HashSet<TableInfo.Index>(1);
        _indicesTimelineAttachmentTransports.add(new TableInfo.Index("index_timeline_attachment_transports_sourceRevision", false, Arrays.asList("sourceRevision"), Arrays.asList("ASC")));
        final TableInfo _infoTimelineAttachmentTransports = new TableInfo("timeline_attachment_transports", _columnsTimelineAttachmentTransports, _foreignKeysTimelineAttachmentTransports, _indicesTimelineAttachmentTransports);
        final TableInfo _existingTimelineAttachmentTransports = TableInfo.read(db, "timeline_attachment_transports");
        // Ends validation on any mismatch in the transport table.
        if (!_infoTimelineAttachmentTransports.equals(_existingTimelineAttachmentTransports)) {
          // Names TimelineAttachmentTransportEntity in the failure text.
          return new RoomOpenHelper.ValidationResult(false, "timeline_attachment_transports(com.alnemex.android.db.TimelineAttachmentTransportEntity).\n"
                  + " Expected:\n" + _infoTimelineAttachmentTransports + "\n"
                  + " Found:\n" + _existingTimelineAttachmentTransports);
        }
        // Four columns for timeline_waveform_samples.
        final HashMap<String, TableInfo.Column> _columnsTimelineWaveformSamples = new HashMap<String, TableInfo.Column>(4);
        _columnsTimelineWaveformSamples.put("sourceKind", new TableInfo.Column("sourceKind", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelineWaveformSamples.put("sourceId", new TableInfo.Column("sourceId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        // sampleIndex is key position 3, after sourceKind and sourceId.
        _columnsTimelineWaveformSamples.put("sampleIndex", new TableInfo.Column("sampleIndex", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelineWaveformSamples.put("amplitude", new TableInfo.Column("amplitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTimelineWaveformSamples = new HashSet<TableInfo.ForeignKey>(1);
        // The same two-column cascading foreign key as the transport table.
        _foreignKeysTimelineWaveformSamples.add(new TableInfo.ForeignKey("timeline_payload_presentations", "CASCADE", "NO ACTION", Arrays.asList("sourceKind", "sourceId"), Arrays.asList("sourceKind", "sourceId")));
        final HashSet<TableInfo.Index> _indicesTimelineWaveformSamples = new HashSet<TableInfo.Index>(1);
        _indicesTimelineWaveformSamples.add(new TableInfo.Index("index_timeline_waveform_samples_sourceKind_sourceId", false, Arrays.asList("sourceKind", "sourceId"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoTimelineWaveformSamples = new TableInfo("timeline_waveform_samples", _columnsTimelineWaveformSamples, _foreignKeysTimelineWaveformSamples, _indicesTimelineWaveformSamples);
        final TableInfo _existingTimelineWaveformSamples = TableInfo.read(db, "timeline_waveform_samples");
        // Ends validation on any mismatch in the waveform table.
        if (!_infoTimelineWaveformSamples.equals(_existingTimelineWaveformSamples)) {
          // Names TimelineWaveformSampleEntity in the failure text.
          return new RoomOpenHelper.ValidationResult(false, "timeline_waveform_samples(com.alnemex.android.db.TimelineWaveformSampleEntity).\n"
                  + " Expected:\n" + _infoTimelineWaveformSamples + "\n"
                  + " Found:\n" + _existingTimelineWaveformSamples);
        }
        // Eleven columns for presentation_assets.
        final HashMap<String, TableInfo.Column> _columnsPresentationAssets = new HashMap<String, TableInfo.Column>(11);
        _columnsPresentationAssets.put("assetId", new TableInfo.Column("assetId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresentationAssets.put("kind", new TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresentationAssets.put("contentSha256Hex", new TableInfo.Column("contentSha256Hex", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresentationAssets.put("mimeType", new TableInfo.Column("mimeType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresentationAssets.put("width", new TableInfo.Column("width", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresentationAssets.put("height", new TableInfo.Column("height", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresentationAssets.put("byteCount", new TableInfo.Column("byteCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // compactBytes is a nullable BLOB.
        _columnsPresentationAssets.put("compactBytes", new TableInfo.Column("compactBytes", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresentationAssets.put("managedLocalPath", new TableInfo.Column("managedLocalPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresentationAssets.put("createdAtMillis", new TableInfo.Column("createdAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresentationAssets.put("updatedAtMillis", new TableInfo.Column("updatedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPresentationAssets = new HashSet<TableInfo.ForeignKey>(0);
        // Two indices expected, neither unique.
        final HashSet<TableInfo.Index> _indicesPresentationAssets = new HashSet<TableInfo.Index>(2);
        _indicesPresentationAssets.add(new TableInfo.Index("index_presentation_assets_contentSha256Hex", false, Arrays.asList("contentSha256Hex"), Arrays.asList("ASC")));
        _indicesPresentationAssets.add(new TableInfo.Index("index_presentation_assets_kind_updatedAtMillis", false, Arrays.asList("kind", "updatedAtMillis"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoPresentationAssets = new TableInfo("presentation_assets", _columnsPresentationAssets, _foreignKeysPresentationAssets, _indicesPresentationAssets);
        final TableInfo _existingPresentationAssets = TableInfo.read(db, "presentation_assets");
        // Ends validation on any mismatch in presentation_assets.
        if (!_infoPresentationAssets.equals(_existingPresentationAssets)) {
          // Names PresentationAssetEntity in the failure text.
          return new RoomOpenHelper.ValidationResult(false, "presentation_assets(com.alnemex.android.db.PresentationAssetEntity).\n"
                  + " Expected:\n" + _infoPresentationAssets + "\n"
                  + " Found:\n" + _existingPresentationAssets);
        }
        // Eleven columns for presentation_asset_bindings.
        final HashMap<String, TableInfo.Column> _columnsPresentationAssetBindings = new HashMap<String, TableInfo.Column>(11);
        _columnsPresentationAssetBindings.put("ownerKind", new TableInfo.Column("ownerKind", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresentationAssetBindings.put("ownerId", new TableInfo.Column("ownerId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresentationAssetBindings.put("role", new TableInfo.Column("role", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        // assetId must stay nullable for the SET NULL foreign key below to work.
        _columnsPresentationAssetBindings.put("assetId", new TableInfo.Column("assetId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresentationAssetBindings.put("revisionCounter", new TableInfo.Column("revisionCounter", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresentationAssetBindings.put("revisionId", new TableInfo.Column("revisionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresentationAssetBindings.put("revisionKind", new TableInfo.Column("revisionKind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresentationAssetBindings.put("contentSha256Hex", new TableInfo.Column("contentSha256Hex", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresentationAssetBindings.put("state", new TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresentationAssetBindings.put("sourceUpdatedAtMillis", new TableInfo.Column("sourceUpdatedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresentationAssetBindings.put("boundAtMillis", new TableInfo.Column("boundAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPresentationAssetBindings = new HashSet<TableInfo.ForeignKey>(1);
        // The on-delete action is SET NULL, matching ON DELETE SET NULL in createAllTables.
        _foreignKeysPresentationAssetBindings.add(new TableInfo.ForeignKey("presentation_assets", "SET NULL", "NO ACTION", Arrays.asList("assetId"), Arrays.asList("assetId")));
        // Two indices expected.
        final HashSet<TableInfo.Index> _indicesPresentationAssetBindings = new HashSet<TableInfo.Index>(2);
        _indicesPresentationAssetBindings.add(new TableInfo.Index("index_presentation_asset_bindings_assetId", false, Arrays.asList("assetId"), Arrays.asList("ASC")));
        _indicesPresentationAssetBindings.add(new TableInfo.Index("index_presentation_asset_bindings_ownerKind_revisionCounter", false, Arrays.asList("ownerKind", "revisionCounter"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoPresentationAssetBindings = new TableInfo("presentation_asset_bindings", _columnsPresentationAssetBindings, _foreignKeysPresentationAssetBindings, _indicesPresentationAssetBindings);
        final TableInfo _existingPresentationAssetBindings = TableInfo.read(db, "presentation_asset_bindings");
        // Ends validation on any mismatch in the binding table.
        if (!_infoPresentationAssetBindings.equals(_existingPresentationAssetBindings)) {
          // Names PresentationAssetBindingEntity in the failure text.
          return new RoomOpenHelper.ValidationResult(false, "presentation_asset_bindings(com.alnemex.android.db.PresentationAssetBindingEntity).\n"
                  + " Expected:\n" + _infoPresentationAssetBindings + "\n"
                  + " Found:\n" + _existingPresentationAssetBindings);
        }
        // Seven columns for timeline_full_content_assets, all required.
        final HashMap<String, TableInfo.Column> _columnsTimelineFullContentAssets = new HashMap<String, TableInfo.Column>(7);
        _columnsTimelineFullContentAssets.put("assetId", new TableInfo.Column("assetId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelineFullContentAssets.put("contentSha256Hex", new TableInfo.Column("contentSha256Hex", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelineFullContentAssets.put("mimeType", new TableInfo.Column("mimeType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelineFullContentAssets.put("byteCount", new TableInfo.Column("byteCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // contentBytes is a required BLOB.
        _columnsTimelineFullContentAssets.put("contentBytes", new TableInfo.Column("contentBytes", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelineFullContentAssets.put("createdAtMillis", new TableInfo.Column("createdAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelineFullContentAssets.put("updatedAtMillis", new TableInfo.Column("updatedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTimelineFullContentAssets = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTimelineFullContentAssets = new HashSet<TableInfo.Index>(1);
        // Unique flag true over contentSha256Hex.
        _indicesTimelineFullContentAssets.add(new TableInfo.Index("index_timeline_full_content_assets_contentSha256Hex", true, Arrays.asList("contentSha256Hex"), Arrays.asList("ASC")));
        final TableInfo _infoTimelineFullContentAssets = new TableInfo("timeline_full_content_assets", _columnsTimelineFullContentAssets, _foreignKeysTimelineFullContentAssets, _indicesTimelineFullContentAssets);
        final TableInfo _existingTimelineFullContentAssets = TableInfo.read(db, "timeline_full_content_assets");
        // Ends validation on any mismatch in the full content asset table.
        if (!_infoTimelineFullContentAssets.equals(_existingTimelineFullContentAssets)) {
          // Names TimelineFullContentAssetEntity in the failure text.
          return new RoomOpenHelper.ValidationResult(false, "timeline_full_content_assets(com.alnemex.android.db.TimelineFullContentAssetEntity).\n"
                  + " Expected:\n" + _infoTimelineFullContentAssets + "\n"
                  + " Found:\n" + _existingTimelineFullContentAssets);
        }
        // Nine columns for timeline_full_content_bindings.
        final HashMap<String, TableInfo.Column> _columnsTimelineFullContentBindings = new HashMap<String, TableInfo.Column>(9);
        _columnsTimelineFullContentBindings.put("sourceKind", new TableInfo.Column("sourceKind", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelineFullContentBindings.put("sourceId", new TableInfo.Column("sourceId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelineFullContentBindings.put("role", new TableInfo.Column("role", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelineFullContentBindings.put("assetId", new TableInfo.Column("assetId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelineFullContentBindings.put("sourceRevision", new TableInfo.Column("sourceRevision", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelineFullContentBindings.put("contentSha256Hex", new TableInfo.Column("contentSha256Hex", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelineFullContentBindings.put("state", new TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelineFullContentBindings.put("debtCode", new TableInfo.Column("debtCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelineFullContentBindings.put("boundAtMillis", new TableInfo.Column("boundAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTimelineFullContentBindings = new HashSet<TableInfo.ForeignKey>(1);
        // The on-delete action is SET NULL into timeline_full_content_assets.
        _foreignKeysTimelineFullContentBindings.add(new TableInfo.ForeignKey("timeline_full_content_assets", "SET NULL", "NO ACTION", Arrays.asList("assetId"), Arrays.asList("assetId")));
        // Three indices expected.
        final HashSet<TableInfo.Index> _indicesTimelineFullContentBindings = new HashSet<TableInfo.Index>(3);
        _indicesTimelineFullContentBindings.add(new TableInfo.Index("index_timeline_full_content_bindings_sourceKind_sourceId", false, Arrays.asList("sourceKind", "sourceId"), Arrays.asList("ASC", "ASC")));
        _indicesTimelineFullContentBindings.add(new TableInfo.Index("index_timeline_full_content_bindings_assetId", false, Arrays.asList("assetId"), Arrays.asList("ASC")));
        _indicesTimelineFullContentBindings.add(new TableInfo.Index("index_timeline_full_content_bindings_sourceRevision", false, Arrays.asList("sourceRevision"), Arrays.asList("ASC")));
        final TableInfo _infoTimelineFullContentBindings = new TableInfo("timeline_full_content_bindings", _columnsTimelineFullContentBindings, _foreignKeysTimelineFullContentBindings, _indicesTimelineFullContentBindings);
        final TableInfo _existingTimelineFullContentBindings = TableInfo.read(db, "timeline_full_content_bindings");
        // Ends validation on any mismatch in the full content binding table.
        if (!_infoTimelineFullContentBindings.equals(_existingTimelineFullContentBindings)) {
          // Names TimelineFullContentBindingEntity in the failure text.
          return new RoomOpenHelper.ValidationResult(false, "timeline_full_content_bindings(com.alnemex.android.db.TimelineFullContentBindingEntity).\n"
                  + " Expected:\n" + _infoTimelineFullContentBindings + "\n"
                  + " Found:\n" + _existingTimelineFullContentBindings);
        }
        // Four columns for timeline_projection_backfill_state.
        final HashMap<String, TableInfo.Column> _columnsTimelineProjectionBackfillState = new HashMap<String, TableInfo.Column>(4);
        _columnsTimelineProjectionBackfillState.put("sourceKind", new TableInfo.Column("sourceKind", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelineProjectionBackfillState.put("lastSourceRowOrdinal", new TableInfo.Column("lastSourceRowOrdinal", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // completed is a required INTEGER flag.
        _columnsTimelineProjectionBackfillState.put("completed", new TableInfo.Column("completed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelineProjectionBackfillState.put("updatedAtMillis", new TableInfo.Column("updatedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTimelineProjectionBackfillState = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTimelineProjectionBackfillState = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTimelineProjectionBackfillState = new TableInfo("timeline_projection_backfill_state", _columnsTimelineProjectionBackfillState, _foreignKeysTimelineProjectionBackfillState, _indicesTimelineProjectionBackfillState);
        final TableInfo _existingTimelineProjectionBackfillState = TableInfo.read(db, "timeline_projection_backfill_state");
        // Ends validation on any mismatch in the backfill table.
        if (!_infoTimelineProjectionBackfillState.equals(_existingTimelineProjectionBackfillState)) {
          // Names TimelineProjectionBackfillStateEntity in the failure text.
          return new RoomOpenHelper.ValidationResult(false, "timeline_projection_backfill_state(com.alnemex.android.db.TimelineProjectionBackfillStateEntity).\n"
                  + " Expected:\n" + _infoTimelineProjectionBackfillState + "\n"
                  + " Found:\n" + _existingTimelineProjectionBackfillState);
        }
        // Seven columns for group_fast_feed_events.
        final HashMap<String, TableInfo.Column> _columnsGroupFastFeedEvents = new HashMap<String, TableInfo.Column>(7);
        _columnsGroupFastFeedEvents.put("groupId", new TableInfo.Column("groupId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupFastFeedEvents.put("eventId", new TableInfo.Column("eventId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupFastFeedEvents.put("serverSeq", new TableInfo.Column("serverSeq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupFastFeedEvents.put("rawJson", new TableInfo.Column("rawJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupFastFeedEvents.put("receivedAtMillis", new TableInfo.Column("receivedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // decryptedAtMillis is the only nullable column.
        _columnsGroupFastFeedEvents.put("decryptedAtMillis", new TableInfo.Column("decryptedAtMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupFastFeedEvents.put("updatedAtMillis", new TableInfo.Column("updatedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // No foreign keys expected, so feed events are not tied to group_conversations.
        final HashSet<TableInfo.ForeignKey> _foreignKeysGroupFastFeedEvents = new HashSet<TableInfo.ForeignKey>(0);
        // Three indices expected.
        final HashSet<TableInfo.Index> _indicesGroupFastFeedEvents = new HashSet<TableInfo.Index>(3);
        _indicesGroupFastFeedEvents.add(new TableInfo.Index("index_group_fast_feed_events_groupId_serverSeq", false, Arrays.asList("groupId", "serverSeq"), Arrays.asList("ASC", "ASC")));
        _indicesGroupFastFeedEvents.add(new TableInfo.Index("index_group_fast_feed_events_groupId_decryptedAtMillis_serverSeq", false, Arrays.asList("groupId", "decryptedAtMillis", "serverSeq"), Arrays.asList("ASC", "ASC", "ASC")));
        _indicesGroupFastFeedEvents.add(new TableInfo.Index("index_group_fast_feed_events_receivedAtMillis", false, Arrays.asList("receivedAtMillis"), Arrays.asList("ASC")));
        final TableInfo _infoGroupFastFeedEvents = new TableInfo("group_fast_feed_events", _columnsGroupFastFeedEvents, _foreignKeysGroupFastFeedEvents, _indicesGroupFastFeedEvents);
        final TableInfo _existingGroupFastFeedEvents = TableInfo.read(db, "group_fast_feed_events");
        // Ends validation on any mismatch in the feed event table.
        if (!_infoGroupFastFeedEvents.equals(_existingGroupFastFeedEvents)) {
          // Names GroupFastFeedEventEntity in the failure text.
          return new RoomOpenHelper.ValidationResult(false, "group_fast_feed_events(com.alnemex.android.db.GroupFastFeedEventEntity).\n"
                  + " Expected:\n" + _infoGroupFastFeedEvents + "\n"
                  + " Found:\n" + _existingGroupFastFeedEvents);
        }
        // Seven columns for group_fast_feed_cursors.
        final HashMap<String, TableInfo.Column> _columnsGroupFastFeedCursors = new HashMap<String, TableInfo.Column>(7);
        _columnsGroupFastFeedCursors.put("groupId", new TableInfo.Column("groupId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupFastFeedCursors.put("lastReceivedSeq", new TableInfo.Column("lastReceivedSeq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupFastFeedCursors.put("lastDecryptedSeq", new TableInfo.Column("lastDecryptedSeq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupFastFeedCursors.put("pendingAck", new TableInfo.Column("pendingAck", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupFastFeedCursors.put("ackFailureCount", new TableInfo.Column("ackFailureCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // lastAckAttemptAtMillis is the only nullable column.
        _columnsGroupFastFeedCursors.put("lastAckAttemptAtMillis", new TableInfo.Column("lastAckAttemptAtMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupFastFeedCursors.put("updatedAtMillis", new TableInfo.Column("updatedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGroupFastFeedCursors = new HashSet<TableInfo.ForeignKey>(0);
        // Two indices expected.
        final HashSet<TableInfo.Index> _indicesGroupFastFeedCursors = new HashSet<TableInfo.Index>(2);
        _indicesGroupFastFeedCursors.add(new TableInfo.Index("index_group_fast_feed_cursors_pendingAck", false, Arrays.asList("pendingAck"), Arrays.asList("ASC")));
        _indicesGroupFastFeedCursors.add(new TableInfo.Index("index_group_fast_feed_cursors_updatedAtMillis", false, Arrays.asList("updatedAtMillis"), Arrays.asList("ASC")));
        final TableInfo _infoGroupFastFeedCursors = new TableInfo("group_fast_feed_cursors", _columnsGroupFastFeedCursors, _foreignKeysGroupFastFeedCursors, _indicesGroupFastFeedCursors);
        final TableInfo _existingGroupFastFeedCursors = TableInfo.read(db, "group_fast_feed_cursors");
        // Ends validation on any mismatch in the cursor table.
        if (!_infoGroupFastFeedCursors.equals(_existingGroupFastFeedCursors)) {
          // Names GroupFastFeedCursorEntity in the failure text.
          return new RoomOpenHelper.ValidationResult(false, "group_fast_feed_cursors(com.alnemex.android.db.GroupFastFeedCursorEntity).\n"
                  + " Expected:\n" + _infoGroupFastFeedCursors + "\n"
                  + " Found:\n" + _existingGroupFastFeedCursors);
        }
        // Eleven columns for group_fast_feed_outbox.
        final HashMap<String, TableInfo.Column> _columnsGroupFastFeedOutbox = new HashMap<String, TableInfo.Column>(11);
        _columnsGroupFastFeedOutbox.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupFastFeedOutbox.put("groupId", new TableInfo.Column("groupId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupFastFeedOutbox.put("eventId", new TableInfo.Column("eventId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // clientLastKnownSeq is nullable.
        _columnsGroupFastFeedOutbox.put("clientLastKnownSeq", new TableInfo.Column("clientLastKnownSeq", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupFastFeedOutbox.put("eventJson", new TableInfo.Column("eventJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupFastFeedOutbox.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupFastFeedOutbox.put("attemptCount", new TableInfo.Column("attemptCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupFastFeedOutbox.put("createdAtMillis", new TableInfo.Column("createdAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupFastFeedOutbox.put("nextAttemptAtMillis", new TableInfo.Column("nextAttemptAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupFastFeedOutbox.put("lastAttemptAtMillis", new TableInfo.Column("lastAttemptAtMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupFastFeedOutbox.put("lastError", new TableInfo.Column("lastError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGroupFastFeedOutbox = new HashSet<TableInfo.ForeignKey>(0);
        // Five indices expected, of which only the eventId index is unique.
        final HashSet<TableInfo.Index> _indicesGroupFastFeedOutbox = new HashSet<TableInfo.Index>(5);
        _indicesGroupFastFeedOutbox.add(new TableInfo.Index("index_group_fast_feed_outbox_status_nextAttemptAtMillis", false, Arrays.asList("status", "nextAttemptAtMillis"), Arrays.asList("ASC", "ASC")));
        _indicesGroupFastFeedOutbox.add(new TableInfo.Index("index_group_fast_feed_outbox_status_nextAttemptAtMillis_createdAtMillis_id", false, Arrays.asList("status", "nextAttemptAtMillis", "createdAtMillis", "id"), Arrays.asList("ASC", "ASC", "ASC", "ASC")));
        _indicesGroupFastFeedOutbox.add(new TableInfo.Index("index_group_fast_feed_outbox_groupId_status", false, Arrays.asList("groupId", "status"), Arrays.asList("ASC", "ASC")));
        _indicesGroupFastFeedOutbox.add(new TableInfo.Index("index_group_fast_feed_outbox_groupId_nextAttemptAtMillis_createdAtMillis_id", false, Arrays.asList("groupId", "nextAttemptAtMillis", "createdAtMillis", "id"), Arrays.asList("ASC", "ASC", "ASC", "ASC")));
        // Unique flag true over eventId.
        _indicesGroupFastFeedOutbox.add(new TableInfo.Index("index_group_fast_feed_outbox_eventId", true, Arrays.asList("eventId"), Arrays.asList("ASC")));
        final TableInfo _infoGroupFastFeedOutbox = new TableInfo("group_fast_feed_outbox", _columnsGroupFastFeedOutbox, _foreignKeysGroupFastFeedOutbox, _indicesGroupFastFeedOutbox);
        final TableInfo _existingGroupFastFeedOutbox = TableInfo.read(db, "group_fast_feed_outbox");
        // Ends validation on any mismatch in the feed outbox table.
        if (!_infoGroupFastFeedOutbox.equals(_existingGroupFastFeedOutbox)) {
          // Names GroupFastFeedOutboxEntity in the failure text.
          return new RoomOpenHelper.ValidationResult(false, "group_fast_feed_outbox(com.alnemex.android.db.GroupFastFeedOutboxEntity).\n"
                  + " Expected:\n" + _infoGroupFastFeedOutbox + "\n"
                  + " Found:\n" + _existingGroupFastFeedOutbox);
        }
        // Six columns for group_v2_epoch_keys, all required.
        final HashMap<String, TableInfo.Column> _columnsGroupV2EpochKeys = new HashMap<String, TableInfo.Column>(6);
        _columnsGroupV2EpochKeys.put("groupId", new TableInfo.Column("groupId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupV2EpochKeys.put("epochId", new TableInfo.Column("epochId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupV2EpochKeys.put("membershipVersion", new TableInfo.Column("membershipVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupV2EpochKeys.put("keyBase64Url", new TableInfo.Column("keyBase64Url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupV2EpochKeys.put("createdAtMillis", new TableInfo.Column("createdAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupV2EpochKeys.put("updatedAtMillis", new TableInfo.Column("updatedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGroupV2EpochKeys = new HashSet<TableInfo.ForeignKey>(0);
        // One index expected, over groupId and membershipVersion.
        final HashSet<TableInfo.Index> _indicesGroupV2EpochKeys = new HashSet<TableInfo.Index>(1);
        _indicesGroupV2EpochKeys.add(new TableInfo.Index("index_group_v2_epoch_keys_groupId_membershipVersion", false, Arrays.asList("groupId", "membershipVersion"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoGroupV2EpochKeys = new TableInfo("group_v2_epoch_keys", _columnsGroupV2EpochKeys, _foreignKeysGroupV2EpochKeys, _indicesGroupV2EpochKeys);
        final TableInfo _existingGroupV2EpochKeys = TableInfo.read(db, "group_v2_epoch_keys");
        // Ends validation on any mismatch in the epoch key table.
        if (!_infoGroupV2EpochKeys.equals(_existingGroupV2EpochKeys)) {
          // Names GroupV2EpochKeyEntity in the failure text.
          return new RoomOpenHelper.ValidationResult(false, "group_v2_epoch_keys(com.alnemex.android.db.GroupV2EpochKeyEntity).\n"
                  + " Expected:\n" + _infoGroupV2EpochKeys + "\n"
                  + " Found:\n" + _existingGroupV2EpochKeys);
        }
        // Eleven columns for group_fast_feed_join_requests.
        final HashMap<String, TableInfo.Column> _columnsGroupFastFeedJoinRequests = new HashMap<String, TableInfo.Column>(11);
        _columnsGroupFastFeedJoinRequests.put("groupId", new TableInfo.Column("groupId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupFastFeedJoinRequests.put("requestId", new TableInfo.Column("requestId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupFastFeedJoinRequests.put("joinCodeId", new TableInfo.Column("joinCodeId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupFastFeedJoinRequests.put("requesterWallet", new TableInfo.Column("requesterWallet", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupFastFeedJoinRequests.put("requesterDeviceId", new TableInfo.Column("requesterDeviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupFastFeedJoinRequests.put("state", new TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupFastFeedJoinRequests.put("createdAtMillis", new TableInfo.Column("createdAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupFastFeedJoinRequests.put("updatedAtMillis", new TableInfo.Column("updatedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupFastFeedJoinRequests.put("joinRequestEventJson", new TableInfo.Column("joinRequestEventJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupFastFeedJoinRequests.put("localUpdatedAtMillis", new TableInfo.Column("localUpdatedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // canonicalRequestId is the only nullable column.
        _columnsGroupFastFeedJoinRequests.put("canonicalRequestId", new TableInfo.Column("canonicalRequestId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGroupFastFeedJoinRequests = new HashSet<TableInfo.ForeignKey>(0);
        // Four indices expected.
        final HashSet<TableInfo.Index> _indicesGroupFastFeedJoinRequests = new HashSet<TableInfo.Index>(4);
        _indicesGroupFastFeedJoinRequests.add(new TableInfo.Index("index_group_fast_feed_join_requests_groupId_state_createdAtMillis", false, Arrays.asList("groupId", "state", "createdAtMillis"), Arrays.asList("ASC", "ASC", "ASC")));
        _indicesGroupFastFeedJoinRequests.add(new TableInfo.Index("index_group_fast_feed_join_requests_groupId_state_createdAtMillis_requestId", false, Arrays.asList("groupId", "state", "createdAtMillis", "requestId"), Arrays.asList("ASC", "ASC", "ASC", "ASC")));
        _indicesGroupFastFeedJoinRequests.add(new TableInfo.Index("index_group_fast_feed_join_requests_groupId_canonicalRequestId", false, Arrays.asList("groupId", "canonicalRequestId"), Arrays.asList("ASC", "ASC")));
        _indicesGroupFastFeedJoinRequests.add(new TableInfo.Index("index_group_fast_feed_join_requests_requesterWallet", false, Arrays.asList("requesterWallet"), Arrays.asList("ASC")));
        final TableInfo _infoGroupFastFeedJoinRequests = new TableInfo("group_fast_feed_join_requests", _columnsGroupFastFeedJoinRequests, _foreignKeysGroupFastFeedJoinRequests, _indicesGroupFastFeedJoinRequests);
        final TableInfo _existingGroupFastFeedJoinRequests = TableInfo.read(db, "group_fast_feed_join_requests");
        // Ends validation on any mismatch in the join request table.
        if (!_infoGroupFastFeedJoinRequests.equals(_existingGroupFastFeedJoinRequests)) {
          // Names GroupFastFeedJoinRequestEntity in the failure text.
          return new RoomOpenHelper.ValidationResult(false, "group_fast_feed_join_requests(com.alnemex.android.db.GroupFastFeedJoinRequestEntity).\n"
                  + " Expected:\n" + _infoGroupFastFeedJoinRequests + "\n"
                  + " Found:\n" + _existingGroupFastFeedJoinRequests);
        }
        // Four columns for group_seen_events.
        final HashMap<String, TableInfo.Column> _columnsGroupSeenEvents = new HashMap<String, TableInfo.Column>(4);
        _columnsGroupSeenEvents.put("groupId", new TableInfo.Column("groupId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupSeenEvents.put("eventId", new TableInfo.Column("eventId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupSeenEvents.put("txId", new TableInfo.Column("txId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupSeenEvents.put("seenAtMillis", new TableInfo.Column("seenAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGroupSeenEvents = new HashSet<TableInfo.ForeignKey>(1);
        // Expects the cascading foreign key to group_conversations.
        _foreignKeysGroupSeenEvents.add(new TableInfo.ForeignKey("group_conversations", "CASCADE", "NO ACTION", Arrays.asList("groupId"), Arrays.asList("groupId")));
        final HashSet<TableInfo.Index> _indicesGroupSeenEvents = new HashSet<TableInfo.Index>(1);
        _indicesGroupSeenEvents.add(new TableInfo.Index("index_group_seen_events_groupId", false, Arrays.asList("groupId"), Arrays.asList("ASC")));
        final TableInfo _infoGroupSeenEvents = new TableInfo("group_seen_events", _columnsGroupSeenEvents, _foreignKeysGroupSeenEvents, _indicesGroupSeenEvents);
        // Ends validation on any mismatch in group_seen_events.
        final TableInfo _existingGroupSeenEvents = TableInfo.read(db, "group_seen_events");
        if (!_infoGroupSeenEvents.equals(_existingGroupSeenEvents)) {
          // Names GroupSeenEventEntity in the failure text.
          return new RoomOpenHelper.ValidationResult(false, "group_seen_events(com.alnemex.android.db.GroupSeenEventEntity).\n"
                  + " Expected:\n" + _infoGroupSeenEvents + "\n"
                  + " Found:\n" + _existingGroupSeenEvents);
        }
        // Four columns for group_chat_read_cursors.
        final HashMap<String, TableInfo.Column> _columnsGroupChatReadCursors = new HashMap<String, TableInfo.Column>(4);
        _columnsGroupChatReadCursors.put("groupId", new TableInfo.Column("groupId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupChatReadCursors.put("messageCreatedAtMillis", new TableInfo.Column("messageCreatedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupChatReadCursors.put("localMessageId", new TableInfo.Column("localMessageId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupChatReadCursors.put("updatedAtMillis", new TableInfo.Column("updatedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGroupChatReadCursors = new HashSet<TableInfo.ForeignKey>(1);
        // Expects the cascading foreign key from the groupId key to group_conversations.
        _foreignKeysGroupChatReadCursors.add(new TableInfo.ForeignKey("group_conversations", "CASCADE", "NO ACTION", Arrays.asList("groupId"), Arrays.asList("groupId")));
        // No indices expected; the primary key on groupId covers lookups by that column.
        final HashSet<TableInfo.Index> _indicesGroupChatReadCursors = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGroupChatReadCursors = new TableInfo("group_chat_read_cursors", _columnsGroupChatReadCursors, _foreignKeysGroupChatReadCursors, _indicesGroupChatReadCursors);
        final TableInfo _existingGroupChatReadCursors = TableInfo.read(db, "group_chat_read_cursors");
        // Ends validation on any mismatch in the read cursor table.
        if (!_infoGroupChatReadCursors.equals(_existingGroupChatReadCursors)) {
          // Names GroupChatReadCursorEntity in the failure text.
          return new RoomOpenHelper.ValidationResult(false, "group_chat_read_cursors(com.alnemex.android.db.GroupChatReadCursorEntity).\n"
                  + " Expected:\n" + _infoGroupChatReadCursors + "\n"
                  + " Found:\n" + _existingGroupChatReadCursors);
        }
        // Twenty-four columns for chat_overview_rows.
        final HashMap<String, TableInfo.Column> _columnsChatOverviewRows = new HashMap<String, TableInfo.Column>(24);
        _columnsChatOverviewRows.put("chatKey", new TableInfo.Column("chatKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatOverviewRows.put("chatKind", new TableInfo.Column("chatKind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // conversationId is nullable, which lets the unique index below hold many rows without a
        // conversation.
        _columnsChatOverviewRows.put("conversationId", new TableInfo.Column("conversationId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatOverviewRows.put("peerAddress", new TableInfo.Column("peerAddress", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatOverviewRows.put("conversationAlias", new TableInfo.Column("conversationAlias", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatOverviewRows.put("conversationCreatedAtMillis", new TableInfo.Column("conversationCreatedAtMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatOverviewRows.put("contactAlias", new TableInfo.Column("contactAlias", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatOverviewRows.put("contactDisplayName", new TableInfo.Column("contactDisplayName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatOverviewRows.put("contactKnsDomain", new TableInfo.Column("contactKnsDomain", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatOverviewRows.put("groupId", new TableInfo.Column("groupId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatOverviewRows.put("groupName", new TableInfo.Column("groupName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatOverviewRows.put("groupCreatedBy", new TableInfo.Column("groupCreatedBy", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatOverviewRows.put("groupCreatedAtMillis", new TableInfo.Column("groupCreatedAtMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // groupPendingInvite is required even on rows that carry no groupId.
        _columnsChatOverviewRows.put("groupPendingInvite", new TableInfo.Column("groupPendingInvite", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatOverviewRows.put("groupPendingInviteFromAddress", new TableInfo.Column("groupPendingInviteFromAddress", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatOverviewRows.put("groupUpdatedAtMillis", new TableInfo.Column("groupUpdatedAtMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatOverviewRows.put("previewKind", new TableInfo.Column("previewKind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatOverviewRows.put("previewText", new TableInfo.Column("previewText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatOverviewRows.put("previewOutbound", new TableInfo.Column("previewOutbound", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatOverviewRows.put("previewTransport", new TableInfo.Column("previewTransport", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatOverviewRows.put("lastActivityAtMillis", new TableInfo.Column("lastActivityAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatOverviewRows.put("unreadInboundCount", new TableInfo.Column("unreadInboundCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatOverviewRows.put("visible", new TableInfo.Column("visible", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatOverviewRows.put("projectionVersion", new TableInfo.Column("projectionVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // No foreign keys expected, so overview rows are not removed with their conversation or
        // group.
        final HashSet<TableInfo.ForeignKey> _foreignKeysChatOverviewRows = new HashSet<TableInfo.ForeignKey>(0);
        // Three indices expected, two of them unique.
        final HashSet<TableInfo.Index> _indicesChatOverviewRows = new HashSet<TableInfo.Index>(3);
        _indicesChatOverviewRows.add(new TableInfo.Index("index_chat_overview_rows_visible_lastActivityAtMillis", false, Arrays.asList("visible", "lastActivityAtMillis"), Arrays.asList("ASC", "ASC")));
        // Unique flag true over a nullable column.
        _indicesChatOverviewRows.add(new TableInfo.Index("index_chat_overview_rows_conversationId", true, Arrays.asList("conversationId"), Arrays.asList("ASC")));
        _indicesChatOverviewRows.add(new TableInfo.Index("index_chat_overview_rows_groupId", true, Arrays.asList("groupId"), Arrays.asList("ASC")));
        final TableInfo _infoChatOverviewRows = new TableInfo("chat_overview_rows", _columnsChatOverviewRows, _foreignKeysChatOverviewRows, _indicesChatOverviewRows);
        final TableInfo _existingChatOverviewRows = TableInfo.read(db, "chat_overview_rows");
        // Ends validation on any mismatch in chat_overview_rows.
        if (!_infoChatOverviewRows.equals(_existingChatOverviewRows)) {
          // Here the class named is AlneMexChatOverviewRow, not a name ending in Entity.
          return new RoomOpenHelper.ValidationResult(false, "chat_overview_rows(com.alnemex.android.db.AlneMexChatOverviewRow).\n"
                  + " Expected:\n" + _infoChatOverviewRows + "\n"
                  + " Found:\n" + _existingChatOverviewRows);
        }
        // Runs the rest of the checks only once every table above has passed.
        final RoomOpenHelper.ValidationResult _result2 = onValidateSchema2(db);
        // Passes the second method's failure through unchanged, message included.
        if (!_result2.isValid) {
          return _result2;
        }
        // Reached only when both methods found no difference.
        return new RoomOpenHelper.ValidationResult(true, null);
      }

      // Validation of the remaining tables, split out of onValidateSchema.
      private RoomOpenHelper.ValidationResult onValidateSchema2(final SupportSQLiteDatabase db) {
        // Seven columns for chat_overview_migration_state.
        final HashMap<String, TableInfo.Column> _columnsChatOverviewMigrationState = new HashMap<String, TableInfo.Column>(7);
        // schemaVersion is the sole key column, position 1.
        _columnsChatOverviewMigrationState.put("schemaVersion", new TableInfo.Column("schemaVersion", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatOverviewMigrationState.put("legacyGroupReadCursorComplete", new TableInfo.Column("legacyGroupReadCursorComplete", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatOverviewMigrationState.put("messageProjectionComplete", new TableInfo.Column("messageProjectionComplete", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatOverviewMigrationState.put("fastProjectionComplete", new TableInfo.Column("fastProjectionComplete", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatOverviewMigrationState.put("groupProjectionComplete", new TableInfo.Column("groupProjectionComplete", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // completedAtMillis is the only nullable column.
        _columnsChatOverviewMigrationState.put("completedAtMillis", new TableInfo.Column("completedAtMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatOverviewMigrationState.put("updatedAtMillis", new TableInfo.Column("updatedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChatOverviewMigrationState = new HashSet<TableInfo.ForeignKey>(0);
        // No indices expected.
        final HashSet<TableInfo.Index> _indicesChatOverviewMigrationState = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoChatOverviewMigrationState = new TableInfo("chat_overview_migration_state", _columnsChatOverviewMigrationState, _foreignKeysChatOverviewMigrationState, _indicesChatOverviewMigrationState);
        final TableInfo _existingChatOverviewMigrationState = TableInfo.read(db, "chat_overview_migration_state");
        // Ends validation on any mismatch in the migration state table.
        if (!_infoChatOverviewMigrationState.equals(_existingChatOverviewMigrationState)) {
          // Names AlneMexChatOverviewMigrationStateEntity in the failure text.
          return new RoomOpenHelper.ValidationResult(false, "chat_overview_migration_state(com.alnemex.android.db.AlneMexChatOverviewMigrationStateEntity).\n"
                  + " Expected:\n" + _infoChatOverviewMigrationState + "\n"
                  + " Found:\n" + _existingChatOverviewMigrationState);
        }
        // Reached only when this last table matches.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "9d91d9952096510f3d182d900792d16e", "6445d31a56a8df51ce06b765e2fb987f");
    // Builds the SQLite helper configuration from the app context and database name and attaches
    // the RoomOpenHelper as its callback. A null name gives an in-memory database under the
    // SupportSQLite helper rules.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The factory comes from config, so the concrete SQLite implementation is whatever the builder
    // was given.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    // Returned without being opened; the first getWritableDatabase or getReadableDatabase call
    // triggers the create, upgrade and open callbacks above.
    return _helper;
  }

  // Lists every table the tracker may report changes for. A table left out here cannot trigger
  // refreshes of observing queries, even if DAOs write to it.
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Empty because no FTS table needs a shadow mapping.
    final HashMap<String, String> shadowTablesMap = new HashMap<String, String>(0);
    // Empty because the schema declares no views.
    final HashMap<String, Set<String>> viewTables = new HashMap<String, Set<String>>(0);
    // Fifty names, the same set and order as dropAllTables and clearAllTables.
    return new InvalidationTracker(this, shadowTablesMap, viewTables, "wallets","wallet_addresses","wallet_communication_receive_state","wallet_payment_requests","contacts","profile_presentations","kns_profile_cache","kns_profile_domains","conversations","contextual_aliases","contact_requests","pending_contact_invites","pending_invite_ingress","contact_invite_chain_dispatches","contact_invite_live_registry","contact_invite_public_cache","contact_invite_public_cache_route_aliases","contact_invite_public_cache_capabilities","contact_request_quarantine_messages","messages","fast_messages","fast_attachments","message_receipts","outbox_messages","sync_markers","read_markers","state_snapshots","diagnostic_logs","group_conversations","group_participants","group_membership_audit_events","group_membership_tombstones","group_messages","timeline_payload_presentations","timeline_attachment_transports","timeline_waveform_samples","presentation_assets","presentation_asset_bindings","timeline_full_content_assets","timeline_full_content_bindings","timeline_projection_backfill_state","group_fast_feed_events","group_fast_feed_cursors","group_fast_feed_outbox","group_v2_epoch_keys","group_fast_feed_join_requests","group_seen_events","group_chat_read_cursors","chat_overview_rows","chat_overview_migration_state");
  }

  // Empties every table but keeps the schema and the room_master_table row. The deletes run in one
  // transaction, so a failure part-way rolls all of them back.
  @Override
  public void clearAllTables() {
    // Throws when called on the main thread unless the database allows main-thread queries.
    super.assertNotMainThread();
    // Opens or reuses the writable connection, which may run the create, upgrade and open
    // callbacks first.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Uses RoomDatabase's beginTransaction rather than the raw connection's, so Room's own
      // transaction handling applies.
      super.beginTransaction();
      // Postpones foreign key checks until commit, when every table is already empty, so the order
      // of the deletes below cannot cause a constraint failure. Example: deleting conversations
      // before messages cascades into messages, and the later DELETE on messages then finds
      // nothing.
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      // Each DELETE without a WHERE removes all rows of one table.
      _db.execSQL("DELETE FROM `wallets`");
      _db.execSQL("DELETE FROM `wallet_addresses`");
      _db.execSQL("DELETE FROM `wallet_communication_receive_state`");
      _db.execSQL("DELETE FROM `wallet_payment_requests`");
      _db.execSQL("DELETE FROM `contacts`");
      _db.execSQL("DELETE FROM `profile_presentations`");
      _db.execSQL("DELETE FROM `kns_profile_cache`");
      _db.execSQL("DELETE FROM `kns_profile_domains`");
      // With foreign keys on, this cascade also empties messages, fast_messages, fast_attachments,
      // outbox_messages and read_markers before their own DELETE statements run.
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
      // Cascades into the five tables keyed to group_conversations.
      _db.execSQL("DELETE FROM `group_conversations`");
      _db.execSQL("DELETE FROM `group_participants`");
      _db.execSQL("DELETE FROM `group_membership_audit_events`");
      _db.execSQL("DELETE FROM `group_membership_tombstones`");
      _db.execSQL("DELETE FROM `group_messages`");
      _db.execSQL("DELETE FROM `timeline_payload_presentations`");
      _db.execSQL("DELETE FROM `timeline_attachment_transports`");
      _db.execSQL("DELETE FROM `timeline_waveform_samples`");
      // Deleting every asset sets assetId to NULL in any presentation_asset_bindings rows, which
      // the next DELETE then removes.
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
      // Marks the work for commit; without it endTransaction rolls back.
      super.setTransactionSuccessful();
    } finally {
      // Commits or rolls back. Because this is in finally, it also runs when a DELETE throws.
      super.endTransaction();
      // Asks SQLite to copy write-ahead log pages into the main file. The query is closed at once
      // because only its side effect is wanted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction. If clearAllTables was called within an outer
      // transaction, endTransaction leaves that one open and this check skips the VACUUM.
      if (!_db.inTransaction()) {
        // Rebuilds the file so pages freed by the deletes are released.
        _db.execSQL("VACUUM");
      }
    }
  }

  // Maps each DAO interface to the converter classes its implementation needs, so Room can check
  // at build time that matching converter instances were supplied.
  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Filled with forty entries, one per DAO, in an order that differs from the field order.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Each value comes from the static getRequiredConverters of the matching _Impl class; a new
    // DAO needs its own entry here as well as a field and a getter.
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
    // The caller receives the map itself, not a copy.
    return _typeConvertersMap;
  }

  // Returns an empty set because no auto-migration spec classes are declared.
  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // A fresh empty HashSet is returned on each call.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  // Returns no automatic migrations, so any version change has to be covered by migrations given
  // to the database builder or by its destructive fallback.
  @Override
  public List<Migration> getAutoMigrations(
      final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // A fresh empty list on each call.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  // Double-checked lazy creation, the pattern every DAO getter in this class repeats.
  @Override
  public WalletDao walletDao() {
    // Fast path: a single volatile read with no locking once the DAO exists.
    if (_walletDao != null) {
      return _walletDao;
    } else {
      // Locks on this database object, a lock all forty getters share, so first-time creation of
      // two different DAOs runs one after the other.
      synchronized(this) {
        // Second check inside the lock: another thread may have created the DAO between the
        // unlocked read and acquiring the lock, and this check keeps a second instance from being
        // built.
        if(_walletDao == null) {
          // The DAO is constructed while the lock is held, so its constructor runs at most once
          // per database object.
          _walletDao = new WalletDao_Impl(this);
        }
        // Returned from inside the lock, so the caller always gets the instance stored in the
        // field.
        return _walletDao;
      }
    }
  }

  // Same lazy pattern for _walletAddressDao; its converter needs are listed under
  // WalletAddressDao.class in getRequiredTypeConverters.
  @Override
  public WalletAddressDao walletAddressDao() {
    // Unlocked read of the volatile field.
    if (_walletAddressDao != null) {
      return _walletAddressDao;
    } else {
      // Holds the shared lock only for the first creation.
      synchronized(this) {
        if(_walletAddressDao == null) {
          _walletAddressDao = new WalletAddressDao_Impl(this);
        }
        return _walletAddressDao;
      }
    }
  }

  // Same lazy pattern for _walletCommunicationReceiveStateDao.
  @Override
  public WalletCommunicationReceiveStateDao walletCommunicationReceiveStateDao() {
    if (_walletCommunicationReceiveStateDao != null) {
      return _walletCommunicationReceiveStateDao;
    } else {
      synchronized(this) {
        // Rechecks under the lock before constructing.
        if(_walletCommunicationReceiveStateDao == null) {
          _walletCommunicationReceiveStateDao = new WalletCommunicationReceiveStateDao_Impl(this);
        }
        return _walletCommunicationReceiveStateDao;
      }
    }
  }

  // Same lazy pattern for _walletPaymentRequestDao.
  @Override
  public WalletPaymentRequestDao walletPaymentRequestDao() {
    if (_walletPaymentRequestDao != null) {
      return _walletPaymentRequestDao;
    } else {
      synchronized(this) {
        // Rechecks under the lock before constructing.
        if(_walletPaymentRequestDao == null) {
          _walletPaymentRequestDao = new WalletPaymentRequestDao_Impl(this);
        }
        return _walletPaymentRequestDao;
      }
    }
  }

  // Same lazy pattern for _contactDao.
  @Override
  public ContactDao contactDao() {
    if (_contactDao != null) {
      return _contactDao;
    } else {
      synchronized(this) {
        // Rechecks under the lock before constructing.
        if(_contactDao == null) {
          _contactDao = new ContactDao_Impl(this);
        }
        return _contactDao;
      }
    }
  }

  // Same lazy pattern for _profilePresentationDao.
  @Override
  public ProfilePresentationDao profilePresentationDao() {
    if (_profilePresentationDao != null) {
      return _profilePresentationDao;
    } else {
      synchronized(this) {
        // Rechecks under the lock before constructing.
        if(_profilePresentationDao == null) {
          _profilePresentationDao = new ProfilePresentationDao_Impl(this);
        }
        return _profilePresentationDao;
      }
    }
  }

  // Same lazy pattern for _knsProfileCacheDao.
  @Override
  public KnsProfileCacheDao knsProfileCacheDao() {
    if (_knsProfileCacheDao != null) {
      return _knsProfileCacheDao;
    } else {
      synchronized(this) {
        // Rechecks under the lock before constructing.
        if(_knsProfileCacheDao == null) {
          _knsProfileCacheDao = new KnsProfileCacheDao_Impl(this);
        }
        return _knsProfileCacheDao;
      }
    }
  }

  // Same lazy pattern for _conversationDao.
  @Override
  public ConversationDao conversationDao() {
    if (_conversationDao != null) {
      return _conversationDao;
    } else {
      synchronized(this) {
        // Rechecks under the lock before constructing.
        if(_conversationDao == null) {
          _conversationDao = new ConversationDao_Impl(this);
        }
        return _conversationDao;
      }
    }
  }

  // Same lazy pattern for _groupConversationDao.
  @Override
  public GroupConversationDao groupConversationDao() {
    if (_groupConversationDao != null) {
      return _groupConversationDao;
    } else {
      synchronized(this) {
        // Rechecks under the lock before constructing.
        if(_groupConversationDao == null) {
          _groupConversationDao = new GroupConversationDao_Impl(this);
        }
        return _groupConversationDao;
      }
    }
  }

  // Same lazy pattern for _groupParticipantDao.
  @Override
  public GroupParticipantDao groupParticipantDao() {
    if (_groupParticipantDao != null) {
      return _groupParticipantDao;
    } else {
      synchronized(this) {
        // Rechecks under the lock before constructing.
        if(_groupParticipantDao == null) {
          _groupParticipantDao = new GroupParticipantDao_Impl(this);
        }
        return _groupParticipantDao;
      }
    }
  }

  // Same lazy pattern for _groupMembershipAuditEventDao.
  @Override
  public GroupMembershipAuditEventDao groupMembershipAuditEventDao() {
    if (_groupMembershipAuditEventDao != null) {
      return _groupMembershipAuditEventDao;
    } else {
      synchronized(this) {
        // Rechecks under the lock before constructing.
        if(_groupMembershipAuditEventDao == null) {
          _groupMembershipAuditEventDao = new GroupMembershipAuditEventDao_Impl(this);
        }
        return _groupMembershipAuditEventDao;
      }
    }
  }

  // Same lazy pattern for _groupMembershipTombstoneDao.
  @Override
  public GroupMembershipTombstoneDao groupMembershipTombstoneDao() {
    if (_groupMembershipTombstoneDao != null) {
      return _groupMembershipTombstoneDao;
    } else {
      synchronized(this) {
        // Rechecks under the lock before constructing.
        if(_groupMembershipTombstoneDao == null) {
          _groupMembershipTombstoneDao = new GroupMembershipTombstoneDao_Impl(this);
        }
        return _groupMembershipTombstoneDao;
      }
    }
  }

  // Same lazy pattern for _groupMessageDao.
  @Override
  public GroupMessageDao groupMessageDao() {
    if (_groupMessageDao != null) {
      return _groupMessageDao;
    } else {
      synchronized(this) {
        // Rechecks under the lock before constructing.
        if(_groupMessageDao == null) {
          _groupMessageDao = new GroupMessageDao_Impl(this);
        }
        return _groupMessageDao;
      }
    }
  }

  // Same lazy pattern for _timelinePresentationDao.
  @Override
  public TimelinePresentationDao timelinePresentationDao() {
    if (_timelinePresentationDao != null) {
      return _timelinePresentationDao;
    } else {
      synchronized(this) {
        // Rechecks under the lock before constructing.
        if(_timelinePresentationDao == null) {
          _timelinePresentationDao = new TimelinePresentationDao_Impl(this);
        }
        return _timelinePresentationDao;
      }
    }
  }

  // Same lazy pattern for _presentationAssetDao.
  @Override
  public PresentationAssetDao presentationAssetDao() {
    if (_presentationAssetDao != null) {
      return _presentationAssetDao;
    } else {
      synchronized(this) {
        // Rechecks under the lock before constructing.
        if(_presentationAssetDao == null) {
          _presentationAssetDao = new PresentationAssetDao_Impl(this);
        }
        return _presentationAssetDao;
      }
    }
  }

  // Same lazy pattern for _timelineFullContentDao.
  @Override
  public TimelineFullContentDao timelineFullContentDao() {
    if (_timelineFullContentDao != null) {
      return _timelineFullContentDao;
    } else {
      synchronized(this) {
        // Rechecks under the lock before constructing.
        if(_timelineFullContentDao == null) {
          _timelineFullContentDao = new TimelineFullContentDao_Impl(this);
        }
        return _timelineFullContentDao;
      }
    }
  }

  // Same lazy pattern for _groupFastFeedEventDao.
  @Override
  public GroupFastFeedEventDao groupFastFeedEventDao() {
    if (_groupFastFeedEventDao != null) {
      return _groupFastFeedEventDao;
    } else {
      synchronized(this) {
        // Rechecks under the lock before constructing.
        if(_groupFastFeedEventDao == null) {
          _groupFastFeedEventDao = new GroupFastFeedEventDao_Impl(this);
        }
        return _groupFastFeedEventDao;
      }
    }
  }

  // Same lazy pattern for _groupFastFeedCursorDao.
  @Override
  public GroupFastFeedCursorDao groupFastFeedCursorDao() {
    if (_groupFastFeedCursorDao != null) {
      return _groupFastFeedCursorDao;
    } else {
      synchronized(this) {
        // Rechecks under the lock before constructing.
        if(_groupFastFeedCursorDao == null) {
          _groupFastFeedCursorDao = new GroupFastFeedCursorDao_Impl(this);
        }
        return _groupFastFeedCursorDao;
      }
    }
  }

  // Same lazy pattern for _groupFastFeedOutboxDao.
  @Override
  public GroupFastFeedOutboxDao groupFastFeedOutboxDao() {
    if (_groupFastFeedOutboxDao != null) {
      return _groupFastFeedOutboxDao;
    } else {
      synchronized(this) {
        // Rechecks under the lock before constructing.
        if(_groupFastFeedOutboxDao == null) {
          _groupFastFeedOutboxDao = new GroupFastFeedOutboxDao_Impl(this);
        }
        return _groupFastFeedOutboxDao;
      }
    }
  }

  // Same lazy pattern for _groupV2EpochKeyDao.
  @Override
  public GroupV2EpochKeyDao groupV2EpochKeyDao() {
    if (_groupV2EpochKeyDao != null) {
      return _groupV2EpochKeyDao;
    } else {
      synchronized(this) {
        // Rechecks under the lock before constructing.
        if(_groupV2EpochKeyDao == null) {
          _groupV2EpochKeyDao = new GroupV2EpochKeyDao_Impl(this);
        }
        return _groupV2EpochKeyDao;
      }
    }
  }

  // Same lazy pattern for _groupFastFeedJoinRequestDao.
  @Override
  public GroupFastFeedJoinRequestDao groupFastFeedJoinRequestDao() {
    if (_groupFastFeedJoinRequestDao != null) {
      return _groupFastFeedJoinRequestDao;
    } else {
      synchronized(this) {
        // Rechecks under the lock before constructing.
        if(_groupFastFeedJoinRequestDao == null) {
          _groupFastFeedJoinRequestDao = new GroupFastFeedJoinRequestDao_Impl(this);
        }
        return _groupFastFeedJoinRequestDao;
      }
    }
  }

  // Same lazy pattern for _groupSeenEventDao.
  @Override
  public GroupSeenEventDao groupSeenEventDao() {
    if (_groupSeenEventDao != null) {
      return _groupSeenEventDao;
    } else {
      synchronized(this) {
        // Rechecks under the lock before constructing.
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
    // Same unlocked fast path as the other getters, reading the volatile field.
    if (_alneMexChatOverviewDao != null) {
      return _alneMexChatOverviewDao;
    } else {
      synchronized(this) {
        // Rechecks under the shared lock before constructing AlneMexChatOverviewDao_Impl.
        if(_alneMexChatOverviewDao == null) {
          _alneMexChatOverviewDao = new AlneMexChatOverviewDao_Impl(this);
        }
        return _alneMexChatOverviewDao;
      }
    }
  }

  // Same lazy pattern for _contextualAliasDao.
  @Override
  public ContextualAliasDao contextualAliasDao() {
    if (_contextualAliasDao != null) {
      return _contextualAliasDao;
    } else {
      synchronized(this) {
        // Rechecks under the lock before constructing.
        if(_contextualAliasDao == null) {
          _contextualAliasDao = new ContextualAliasDao_Impl(this);
        }
        return _contextualAliasDao;
      }
    }
  }

  // Same lazy pattern for _contactRequestDao.
  @Override
  public ContactRequestDao contactRequestDao() {
    if (_contactRequestDao != null) {
      return _contactRequestDao;
    } else {
      synchronized(this) {
        // Rechecks under the lock before constructing.
        if(_contactRequestDao == null) {
          _contactRequestDao = new ContactRequestDao_Impl(this);
        }
        return _contactRequestDao;
      }
    }
  }

  // Same lazy pattern for _pendingContactInviteDao.
  @Override
  public PendingContactInviteDao pendingContactInviteDao() {
    if (_pendingContactInviteDao != null) {
      return _pendingContactInviteDao;
    } else {
      synchronized(this) {
        // Rechecks under the lock before constructing.
        if(_pendingContactInviteDao == null) {
          _pendingContactInviteDao = new PendingContactInviteDao_Impl(this);
        }
        return _pendingContactInviteDao;
      }
    }
  }

  // Same lazy pattern for _pendingInviteIngressDao.
  @Override
  public PendingInviteIngressDao pendingInviteIngressDao() {
    if (_pendingInviteIngressDao != null) {
      return _pendingInviteIngressDao;
    } else {
      synchronized(this) {
        // Rechecks under the lock before constructing.
        if(_pendingInviteIngressDao == null) {
          _pendingInviteIngressDao = new PendingInviteIngressDao_Impl(this);
        }
        return _pendingInviteIngressDao;
      }
    }
  }

  // Same lazy pattern for _contactInviteChainDispatchDao.
  @Override
  public ContactInviteChainDispatchDao contactInviteChainDispatchDao() {
    if (_contactInviteChainDispatchDao != null) {
      return _contactInviteChainDispatchDao;
    } else {
      synchronized(this) {
        // Rechecks under the lock before constructing.
        if(_contactInviteChainDispatchDao == null) {
          _contactInviteChainDispatchDao = new ContactInviteChainDispatchDao_Impl(this);
        }
        return _contactInviteChainDispatchDao;
      }
    }
  }

  // Same lazy pattern for _contactInviteLiveRegistryDao.
  @Override
  public ContactInviteLiveRegistryDao contactInviteLiveRegistryDao() {
    if (_contactInviteLiveRegistryDao != null) {
      return _contactInviteLiveRegistryDao;
    } else {
      synchronized(this) {
        // Rechecks under the lock before constructing.
        if(_contactInviteLiveRegistryDao == null) {
          _contactInviteLiveRegistryDao = new ContactInviteLiveRegistryDao_Impl(this);
        }
        return _contactInviteLiveRegistryDao;
      }
    }
  }

  // Same lazy pattern for _contactInvitePublicCacheDao.
  @Override
  public ContactInvitePublicCacheDao contactInvitePublicCacheDao() {
    if (_contactInvitePublicCacheDao != null) {
      return _contactInvitePublicCacheDao;
    } else {
      synchronized(this) {
        // Rechecks under the lock before constructing.
        if(_contactInvitePublicCacheDao == null) {
          _contactInvitePublicCacheDao = new ContactInvitePublicCacheDao_Impl(this);
        }
        return _contactInvitePublicCacheDao;
      }
    }
  }

  // Same lazy pattern for _contactRequestQuarantineMessageDao.
  @Override
  public ContactRequestQuarantineMessageDao contactRequestQuarantineMessageDao() {
    if (_contactRequestQuarantineMessageDao != null) {
      return _contactRequestQuarantineMessageDao;
    } else {
      synchronized(this) {
        // Rechecks under the lock before constructing.
        if(_contactRequestQuarantineMessageDao == null) {
          _contactRequestQuarantineMessageDao = new ContactRequestQuarantineMessageDao_Impl(this);
        }
        return _contactRequestQuarantineMessageDao;
      }
    }
  }

  // Same lazy pattern for _messageDao.
  @Override
  public MessageDao messageDao() {
    if (_messageDao != null) {
      return _messageDao;
    } else {
      synchronized(this) {
        // Rechecks under the lock before constructing.
        if(_messageDao == null) {
          _messageDao = new MessageDao_Impl(this);
        }
        return _messageDao;
      }
    }
  }

  // Same lazy pattern for _fastMessageDao.
  @Override
  public FastMessageDao fastMessageDao() {
    if (_fastMessageDao != null) {
      return _fastMessageDao;
    } else {
      synchronized(this) {
        // Rechecks under the lock before constructing.
        if(_fastMessageDao == null) {
          _fastMessageDao = new FastMessageDao_Impl(this);
        }
        return _fastMessageDao;
      }
    }
  }

  // Same lazy pattern for _fastAttachmentDao.
  @Override
  public FastAttachmentDao fastAttachmentDao() {
    if (_fastAttachmentDao != null) {
      return _fastAttachmentDao;
    } else {
      synchronized(this) {
        // Rechecks under the lock before constructing.
        if(_fastAttachmentDao == null) {
          _fastAttachmentDao = new FastAttachmentDao_Impl(this);
        }
        return _fastAttachmentDao;
      }
    }
  }

  // Same lazy pattern for _messageReceiptDao.
  @Override
  public MessageReceiptDao messageReceiptDao() {
    if (_messageReceiptDao != null) {
      return _messageReceiptDao;
    } else {
      synchronized(this) {
        // Rechecks under the lock before constructing.
        if(_messageReceiptDao == null) {
          _messageReceiptDao = new MessageReceiptDao_Impl(this);
        }
        return _messageReceiptDao;
      }
    }
  }

  // Same lazy pattern for _outboxMessageDao.
  @Override
  public OutboxMessageDao outboxMessageDao() {
    if (_outboxMessageDao != null) {
      return _outboxMessageDao;
    } else {
      synchronized(this) {
        // Rechecks under the lock before constructing.
        if(_outboxMessageDao == null) {
          _outboxMessageDao = new OutboxMessageDao_Impl(this);
        }
        return _outboxMessageDao;
      }
    }
  }

  // Same lazy pattern for _syncMarkerDao.
  @Override
  public SyncMarkerDao syncMarkerDao() {
    if (_syncMarkerDao != null) {
      return _syncMarkerDao;
    } else {
      synchronized(this) {
        // Rechecks under the lock before constructing.
        if(_syncMarkerDao == null) {
          _syncMarkerDao = new SyncMarkerDao_Impl(this);
        }
        return _syncMarkerDao;
      }
    }
  }

  // Same lazy pattern for _readMarkerDao.
  @Override
  public ReadMarkerDao readMarkerDao() {
    if (_readMarkerDao != null) {
      return _readMarkerDao;
    } else {
      synchronized(this) {
        // Rechecks under the lock before constructing.
        if(_readMarkerDao == null) {
          _readMarkerDao = new ReadMarkerDao_Impl(this);
        }
        return _readMarkerDao;
      }
    }
  }

  // Same lazy pattern for _stateSnapshotDao.
  @Override
  public StateSnapshotDao stateSnapshotDao() {
    if (_stateSnapshotDao != null) {
      return _stateSnapshotDao;
    } else {
      synchronized(this) {
        // Rechecks under the lock before constructing.
        if(_stateSnapshotDao == null) {
          _stateSnapshotDao = new StateSnapshotDao_Impl(this);
        }
        return _stateSnapshotDao;
      }
    }
  }

  // Same lazy pattern for _diagnosticLogDao, the last of the forty getters.
  @Override
  public DiagnosticLogDao diagnosticLogDao() {
    if (_diagnosticLogDao != null) {
      return _diagnosticLogDao;
    } else {
      synchronized(this) {
        // Rechecks under the lock before constructing.
        if(_diagnosticLogDao == null) {
          _diagnosticLogDao = new DiagnosticLogDao_Impl(this);
        }
        return _diagnosticLogDao;
      }
    }
  }
}
