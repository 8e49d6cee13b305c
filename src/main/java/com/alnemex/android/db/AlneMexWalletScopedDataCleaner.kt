/*
 * Clears the wallet-scoped Room tables in a single transaction, optionally sparing the contacts
 * and conversations of peers that validatedDirectInviteD6Peers proves form complete direct-invite
 * D6 tuples. The short overload uses a lenient retain mode and keeps diagnostics, while the full
 * overload lets callers choose each option. Inside the transaction the peer list is computed
 * before any row is deleted. The contact and conversation deletes are then narrowed to spare those
 * peers, and state snapshots are cleared according to the same policy. The profile presentation
 * cache is invalidated only after the transaction returns.
 */
package com.alnemex.android.db

import androidx.room.withTransaction
import com.alnemex.android.growth.DirectInviteRecoveryV3CompletionHashes
import com.alnemex.android.growth.DirectInviteRecoveryV3LocalConversationIdentity
import com.alnemex.android.growth.DirectInviteRecoveryV3LocalSnapshotContract
import com.alnemex.android.profile.ProfilePresentationSqlStore

/**
 * Lenient defaults: D6 peers are retained when valid, but a conflict clears them too instead of
 * failing. Diagnostics are kept, and the profile cache is still invalidated because that parameter
 * keeps its default of true.
 */
internal suspend fun AlneMexDatabase.clearWalletScopedData(
    keepWallet: Boolean,
): AlneMexWalletScopedClearResult =
    clearWalletScopedData(
        keepWallet = keepWallet,
        directInviteD6Policy = DirectInviteD6ClearPolicy.Retain,
        clearDiagnostics = false,
        strictDirectInviteD6Validation = false,
    )

internal suspend fun AlneMexDatabase.clearWalletScopedData(
    keepWallet: Boolean,
    directInviteD6Policy: DirectInviteD6ClearPolicy,
    clearDiagnostics: Boolean = true,
    strictDirectInviteD6Validation: Boolean = true,
    invalidateProfilePresentationCache: Boolean = true,
): AlneMexWalletScopedClearResult {
    // Validation reads snapshots, contacts, conversations and the wallet row, so it must run
    // before any of those tables are cleared below.
    val result = withTransaction {
        // In strict Retain mode a DirectInviteD6LocalStateConflictException escapes the
        // transaction block, so Room rolls back and nothing is deleted. An empty peer list means a
        // full clear further down.
        val d6Peers = when (directInviteD6Policy) {
            DirectInviteD6ClearPolicy.Retain ->
                if (strictDirectInviteD6Validation) validatedDirectInviteD6Peers()
                else directInviteD6PeersForOpaqueLegacyRetention()
            DirectInviteD6ClearPolicy.RemoveCompleteTuple -> emptyList()
        }
        val fastMessageAttachmentsCount = fastAttachmentDao().clearAll()
        val fastMessagesCount = fastMessageDao().clearAll()
        val messageReceiptsCount = messageReceiptDao().clearAll()
        val readMarkersCount = readMarkerDao().clearAll()
        contactInviteChainDispatchDao().clearAll()
        contactInviteLiveRegistryDao().clearAll()
        contactInvitePublicCacheDao().clearAllRouteAliases()
        contactInvitePublicCacheDao().clearAllCapabilities()
        contactInvitePublicCacheDao().clearAll()
        pendingContactInviteDao().clearAll()
        pendingInviteIngressDao().deleteBoundRows()
        val outboxMessagesCount = outboxMessageDao().clearAll()
        val messagesCount = messageDao().clearAll()
        val requestQuarantineCount = contactRequestQuarantineMessageDao().clearAll()
        val contactRequestsCount = contactRequestDao().clearAll()
        val contextualAliasesCount = contextualAliasDao().clearAll()
        if (clearDiagnostics) diagnosticLogDao().clear()
        val groupFastFeedJoinRequestsCount = groupFastFeedJoinRequestDao().clearAll()
        val groupV2EpochKeysCount = groupV2EpochKeyDao().clearAll()
        val groupFastFeedOutboxCount = groupFastFeedOutboxDao().clearAll()
        val groupFastFeedCursorsCount = groupFastFeedCursorDao().clearAll()
        val groupFastFeedEventsCount = groupFastFeedEventDao().clearAll()
        val groupSeenEventsCount = groupSeenEventDao().clearAll()
        val groupMessagesCount = groupMessageDao().clearAll()
        val groupMembershipAuditEventsCount = groupMembershipAuditEventDao().clearAll()
        val groupMembershipTombstonesCount = groupMembershipTombstoneDao().clearAll()
        val groupParticipantsCount = groupParticipantDao().clearAll()
        val groupConversationsCount = groupConversationDao().clearAll()
        // With d6Peers = [A], A's conversation and contact rows survive and all others are
        // deleted. With an empty list both tables are cleared completely.
        val conversationsCount = if (d6Peers.isEmpty()) conversationDao().clearAll()
        else conversationDao().clearAllExceptPeerAddresses(d6Peers)
        val contactsCount = if (d6Peers.isEmpty()) contactDao().clearAll()
        else contactDao().clearAllExceptAddresses(d6Peers)
        profilePresentationDao().clearAll()
        timelineFullContentDao().clearBindings()
        timelineFullContentDao().clearAssets()
        timelinePresentationDao().clearAll()
        timelinePresentationDao().clearBackfillState()
        presentationAssetDao().clearBindings()
        presentationAssetDao().clearAssets()
        syncMarkerDao().clearAll()
        // The policy also selects the snapshot delete call, matching the earlier choice of whether
        // any peers were retained.
        when (directInviteD6Policy) {
            DirectInviteD6ClearPolicy.Retain -> stateSnapshotDao().clearAll()
            DirectInviteD6ClearPolicy.RemoveCompleteTuple ->
                stateSnapshotDao().clearAllIncludingDirectInviteD6()
        }
        // The wallet row is deleted last. Validation has already read it for the self-peer check.
        if (!keepWallet) walletDao().clear()
        // Counts are folded into coarse buckets. For example, 3 messages, 5 receipts and 2 read
        // markers report messages = 10, and outboxMessages also includes contextual aliases.
        // Deletions whose counts were discarded, such as the invite and timeline tables, are not
        // reported.
        AlneMexWalletScopedClearResult(
            contacts = contactsCount,
            conversations = conversationsCount,
            contactRequests = contactRequestsCount + requestQuarantineCount,
            messages = messagesCount + messageReceiptsCount + readMarkersCount,
            fastMessages = fastMessagesCount + fastMessageAttachmentsCount,
            outboxMessages = outboxMessagesCount + contextualAliasesCount,
            groups = groupConversationsCount +
                groupMessagesCount +
                groupMembershipAuditEventsCount +
                groupMembershipTombstonesCount +
                groupParticipantsCount +
                groupSeenEventsCount +
                groupFastFeedOutboxCount +
                groupFastFeedEventsCount +
                groupFastFeedCursorsCount +
                groupV2EpochKeysCount +
                groupFastFeedJoinRequestsCount,
        )
    }
    // This runs outside the transaction, so it happens only after a successful commit and is
    // skipped when the block throws.
    if (invalidateProfilePresentationCache) ProfilePresentationSqlStore.invalidateAll(false)
    return result
}

/**
 * Only the conflict exception is turned into an empty list, meaning retain nothing. Any other
 * exception still propagates.
 */
private suspend fun AlneMexDatabase.directInviteD6PeersForOpaqueLegacyRetention(): List<String> =
    try {
        validatedDirectInviteD6Peers()
    } catch (error: DirectInviteD6LocalStateConflictException) {
        emptyList()
    }

// Returns the peers of complete direct-invite D6 tuples (barrier, dedupe, contact, conversation);
// any inconsistency in local state raises DirectInviteD6LocalStateConflictException.
internal suspend fun AlneMexDatabase.validatedDirectInviteD6Peers(): List<String> {
    val barrierRows = stateSnapshotDao().listByKind(
        "contact_growth_direct_invite_peer_barrier_v1",
    )
    val dedupeRows = stateSnapshotDao().listByKind(
        "contact_growth_direct_invite_inbound_dedupe_v1",
    )
    // When there are no snapshot rows of either kind, no peer qualifies for retention.
    if (barrierRows.isEmpty() && dedupeRows.isEmpty()) return emptyList()
    // Each barrier needs exactly one dedupe row, so 2 barriers with 1 dedupe row fail here as a
    // partial pair.
    if (barrierRows.size != dedupeRows.size) {
        throw DirectInviteD6LocalStateConflictException("clear_partial_snapshot_pair")
    }
    val contacts = contactDao().listContacts()
    // Rows are indexed by key. Duplicate keys collapse into one entry, and the size check below
    // detects that.
    val dedupeByHash = dedupeRows.associateBy { it.key }
    if (dedupeByHash.size != dedupeRows.size) {
        throw DirectInviteD6LocalStateConflictException("clear_duplicate_dedupe")
    }
    // Records the dedupe rows already paired, so that each one binds to at most one barrier.
    val consumedDedupe = mutableSetOf<String>()
    val peers = buildList {
        barrierRows.forEach { barrierRow ->
            val barrier = DirectInviteRecoveryV3LocalSnapshotContract
                .decodeBarrier(barrierRow.json)
                ?: throw DirectInviteD6LocalStateConflictException("clear_barrier_payload")
            val dedupe = dedupeByHash[barrier.inboundDedupeHash]
                ?: throw DirectInviteD6LocalStateConflictException("clear_missing_dedupe")
            val dedupePayload = DirectInviteRecoveryV3LocalSnapshotContract
                .decodeDedupe(dedupe.json)
                ?: throw DirectInviteD6LocalStateConflictException("clear_dedupe_payload")
            // The barrier's row key must equal the dedupe's localContactIdHash, and the record
            // hash and revision must match. add returns false when an earlier barrier already
            // consumed this dedupe row.
            if (barrierRow.key != dedupePayload.localContactIdHash ||
                barrier.canonicalRecordSha256 != dedupePayload.canonicalRecordSha256 ||
                barrier.recordRevision != dedupePayload.recordRevision ||
                !consumedDedupe.add(dedupe.key)
            ) throw DirectInviteD6LocalStateConflictException("clear_snapshot_cross_binding")
            // Exactly one stored contact must hash, via localContactId, to the barrier's key. Zero
            // matches or several matches are both conflicts.
            val matchingContacts = contacts.filter {
                DirectInviteRecoveryV3CompletionHashes.localContactId(it.address) ==
                    barrierRow.key
            }
            if (matchingContacts.size != 1) {
                throw DirectInviteD6LocalStateConflictException("clear_contact_tuple")
            }
            val peer = matchingContacts.single().address
            if (!DirectInviteRecoveryV3CompletionHashes.isProductPublicKeyPeer(peer)) {
                throw DirectInviteD6LocalStateConflictException("clear_non_product_peer")
            }
            // The wallet is read on every iteration. When there is no wallet row, the self-peer
            // check is skipped.
            val currentWallet = walletDao().getWallet()?.address
            if (currentWallet != null && peer == currentWallet) {
                throw DirectInviteD6LocalStateConflictException("clear_self_peer")
            }
            // singleOrNull yields null when there are zero or several mappings, so
            // mapping?.peerAddress is null and the check throws. The single mapping must also
            // carry the id derived from the peer.
            val mappings = conversationDao().listByCanonicalPeerAddress(peer)
            val mapping = mappings.singleOrNull()
            if (mapping?.peerAddress != peer ||
                mapping?.id !=
                DirectInviteRecoveryV3LocalConversationIdentity.id(peer)
            ) {
                throw DirectInviteD6LocalStateConflictException("clear_conversation_tuple")
            }
            add(peer)
        }
    }
    // Every dedupe row must have been consumed, and no peer may appear twice. For example, two
    // barriers resolving to the same address fail here.
    if (consumedDedupe.size != dedupeRows.size || peers.distinct().size != peers.size) {
        throw DirectInviteD6LocalStateConflictException("clear_incomplete_tuple")
    }
    return peers
}
