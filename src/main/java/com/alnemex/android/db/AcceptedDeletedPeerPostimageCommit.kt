/*
 * Accepts a pending contact request and writes the accepted request, a connected contact and its
 * conversation, returning null when any precondition fails and throwing when the writes do not
 * read back as intended. A single invoke call runs every step in a fixed order. It re-reads and
 * compares the stored request, then checks deleted-peer state, then, for live commits only, checks
 * the request fields, the invite registry and an optional chain dispatch with its outbox row. Only
 * then does it ask commitAuthority and complete the registry row, and no write happens until both
 * have succeeded. The result bundles the three written rows.
 */
package com.alnemex.android.db

import com.alnemex.android.backup.AlneMexBackupManager
import com.alnemex.android.protocol.ContactInviteV2Mode
import java.util.Locale
import kotlin.math.max

// Persists the accepted-request postimage only after revalidating the unchanged
// pending request, the deleted-peer context and, for live commits, the invite
// registry and the reserved chain dispatch binding. The written rows are verified
// afterwards; a mismatch throws.
internal class AcceptedDeletedPeerPostimageCommit(
    private val repository: ContactRequestRepository,
    private val normalizedRequestKey: String,
    private val expectedPendingRequest: ContactRequestEntity,
    private val normalizedPeer: String,
    private val normalizedConversationId: String,
    private val requireDeletedPeer: Boolean,
    private val isLiveCommit: Boolean,
    private val normalizedLiveWallet: String,
    private val normalizedLiveInviteId: String?,
    private val responseBlockTimeMillis: Long,
    private val nowMillis: Long,
    private val normalizedLiveChainDispatchId: String?,
    private val commitAuthority: suspend () -> Boolean,
    private val responseTxId: String?,
    private val normalizedLiveFastMessageId: String?,
    private val contactAlias: String?,
    private val liveChainOutboxId: Long?,
) {
    /**
     * Every null return through the completeIfActive check happens before any upsert; after that
     * point failures surface only as thrown errors.
     */
    suspend operator fun invoke(): AcceptedDeletedPeerPostimage? {
        val currentRequest = repository.database.contactRequestDao().get(
            normalizedRequestKey,
        ) ?: return null
        // The direction is taken from the expected snapshot, so an unrecognised direction there
        // stops the commit before the stored row is examined.
        val requestDirection = ContactRequestDirection.canonical(
            expectedPendingRequest.direction,
        ) ?: return null
        // Whole-entity equality means any field changed since the snapshot was taken, even
        // updatedAtMillis, rejects the commit.
        if (currentRequest != expectedPendingRequest ||
            ContactRequestDirection.canonical(currentRequest.direction) != requestDirection
        ) {
            return null
        }
        val currentStatus = ContactRequestStatus.canonical(currentRequest.status)
        // Live commits that do not require a deleted peer also accept a request already marked
        // Accepted; every other mode accepts only Pending.
        val pending = if (isLiveCommit && !requireDeletedPeer) {
            currentStatus == ContactRequestStatus.Pending ||
                currentStatus == ContactRequestStatus.Accepted
        } else {
            currentStatus == ContactRequestStatus.Pending
        }
        if (!pending) return null
        val contactWasDeleted = AlneMexLocalTruthPolicy.isContactDeleted(
            repository.database,
            normalizedPeer,
        )
        val conversationWasDeleted = AlneMexLocalTruthPolicy.isConversationDeleted(
            repository.database,
            normalizedConversationId,
            normalizedPeer,
        )
        // With requireDeletedPeer set, either the contact or the conversation being deleted is
        // enough; neither deleted rejects.
        if (requireDeletedPeer && !contactWasDeleted && !conversationWasDeleted) return null
        val verifiedDispatch = if (isLiveCommit) {
            // A live commit must be an incoming request sent by the peer to the live wallet, with
            // both addresses compared after normalization.
            if (requestDirection != ContactRequestDirection.Incoming ||
                repository.normalizeAddress(currentRequest.requesterAddress) != normalizedPeer ||
                repository.normalizeAddress(currentRequest.targetAddress) != normalizedLiveWallet
            ) {
                return null
            }
            val purpose = currentRequest.protocolPurpose
                ?.trim()
                ?.lowercase(Locale.US)
            if (purpose != "contact_invite_v2") return null
            // The stored invite id is trimmed but not lowercased before being compared with the
            // normalized live invite id.
            if (currentRequest.inviteId?.trim() != normalizedLiveInviteId) return null
            val requestMode = currentRequest.inviteMode?.trim()?.lowercase(Locale.US)
            // Equal block times pass; for example, a request at 1000 accepts a response at 1000
            // but rejects one at 999.
            if (requestMode != ContactInviteV2Mode.Live.wireValue ||
                responseBlockTimeMillis < currentRequest.requestBlockTimeMillis
            ) {
                return null
            }
            val registry = repository.database.contactInviteLiveRegistryDao().get(
                checkNotNull(normalizedLiveInviteId),
            ) ?: return null
            // The wallet is compared case-insensitively, and expiry is strict: a registry expiring
            // exactly at nowMillis is rejected.
            if (!registry.walletAddress.equals(normalizedLiveWallet, true) ||
                registry.state != "active" ||
                registry.expiresAtMillis <= nowMillis
            ) {
                return null
            }
            val chainDispatchId = normalizedLiveChainDispatchId
            // The dispatch binding is checked only when a dispatch id is supplied; otherwise
            // verifiedDispatch stays null, which skips the later unbind and its verification.
            if (chainDispatchId != null) {
                val dispatch = repository.database.contactInviteChainDispatchDao()
                    .get(chainDispatchId) ?: return null
                val outboxId = liveChainOutboxId ?: return null
                val outbox = repository.database.outboxMessageDao().getById(outboxId)
                    ?: return null
                // The dispatch must still be reserved for this outbox, request, peer and
                // conversation, and the outbox row must be an unsent contextual-control message
                // whose payload, type and creation time match the copy stored on the dispatch.
                if (dispatch.state != "reserved" ||
                    dispatch.outboxId != outboxId ||
                    !dispatch.requestKey.equals(normalizedRequestKey, true) ||
                    !dispatch.peerAddress.equals(normalizedPeer, true) ||
                    dispatch.conversationId != normalizedConversationId ||
                    outbox.conversationId != normalizedConversationId ||
                    !outbox.peerAddress.equals(normalizedPeer, true) ||
                    outbox.payload != dispatch.outboxPayload ||
                    outbox.payloadType != dispatch.outboxPayloadType ||
                    outbox.payloadType != "kasia/contextual-control-v1" ||
                    outbox.createdAtMillis != dispatch.outboxCreatedAtMillis ||
                    outbox.status != "pending_local"
                ) {
                    return null
                }
                dispatch
            } else {
                null
            }
        } else {
            null
        }
        // Authority is consulted only after every read-only check passes, immediately before the
        // first state change.
        if (!commitAuthority()) return null
        if (isLiveCommit) {
            val live = repository.database.contactInviteLiveRegistryDao().completeIfActive(
                checkNotNull(normalizedLiveInviteId),
                normalizedLiveWallet,
                normalizedPeer,
                normalizedConversationId,
                nowMillis,
            )
            // Exactly one completed registry row is required; zero means the row was no longer
            // active or matching.
            if (live != 1) return null
        }

        val acceptedStatus = ContactRequestStatus.Accepted.value
        // Response id precedence is the supplied responseTxId (normalized, then lowercased), then
        // the live fast message id, then whatever the request already held.
        val incomingResponseTxId = repository.normalizeNullable(responseTxId)
            ?.lowercase(Locale.US)
        val persistedResponseTxId = incomingResponseTxId
            ?: normalizedLiveFastMessageId
            ?: currentRequest.responseTxId
        val postimage = currentRequest.copy(
            status = acceptedStatus,
            responseTxId = persistedResponseTxId,
            responseBlockTimeMillis = responseBlockTimeMillis,
            updatedAtMillis = max(currentRequest.updatedAtMillis, nowMillis),
        )

        val existingContact = repository.database.contactDao().get(normalizedPeer)
        val candidateAlias = contactAlias
            ?.trim()
            ?.takeIf { it.isNotEmpty() && !isAlneMexTechnicalContextualAliasForRepository(it) }
        // The nullable-receiver equals yields false when there is no existing contact or no
        // source, so only an explicit manual source matches.
        val existingSourceIsManual = existingContact
            ?.displayNameSource
            .equals("manual", ignoreCase = true)
        // A manual source keeps the existing alias even when it is null; otherwise an existing
        // alias wins over the candidate, and the candidate fills in only a missing one.
        val contactAliasPostimage = when {
            existingSourceIsManual -> existingContact?.alias
            existingContact?.alias != null -> existingContact.alias
            candidateAlias != null -> candidateAlias
            else -> null
        }
        val contactDisplayNamePostimage = when {
            existingSourceIsManual -> existingContact?.displayName
            existingContact?.displayName != null -> existingContact.displayName
            candidateAlias != null -> candidateAlias
            else -> null
        }
        val contactDisplayNameSourcePostimage = when {
            existingSourceIsManual -> existingContact?.displayNameSource
            existingContact?.displayNameSource != null -> existingContact.displayNameSource
            // The invite source label is recorded only when the candidate alias is the value
            // actually used.
            candidateAlias != null -> "contact_invite_v2"
            else -> null
        }
        // The contact is always marked Connected, while the original creation time and domain
        // carry over when a contact already exists.
        val contactPostimage = ContactEntity(
            address = normalizedPeer,
            alias = contactAliasPostimage,
            displayName = contactDisplayNamePostimage,
            displayNameSource = contactDisplayNameSourcePostimage,
            knsDomain = existingContact?.knsDomain,
            connectionKind = ContactConnectionKind.Connected,
            createdAtMillis = existingContact?.createdAtMillis ?: nowMillis,
            updatedAtMillis = nowMillis,
        )

        val existingConversation = repository.database.conversationDao()
            .get(normalizedConversationId)
        // A technical alias on the conversation is dropped in favour of the candidate alias, which
        // may itself be null.
        val conversationAlias = existingConversation
            ?.alias
            ?.takeUnless(::isAlneMexTechnicalContextualAliasForRepository)
            ?: candidateAlias
        val conversationPostimage = ConversationEntity(
            id = normalizedConversationId,
            peerAddress = normalizedPeer,
            alias = conversationAlias,
            createdAtMillis = existingConversation?.createdAtMillis ?: nowMillis,
            lastMessageAtMillis = existingConversation?.lastMessageAtMillis,
        )

        // The request, contact and conversation are upserted in that order, and the three rows are
        // later compared against exactly these postimages.
        repository.database.contactRequestDao().upsert(postimage)
        repository.database.contactDao().upsert(contactPostimage)
        repository.database.conversationDao().upsert(conversationPostimage)
        // The contact, conversation and request tombstone snapshots are all removed.
        repository.database.stateSnapshotDao().delete(
            AlneMexBackupManager.contactTombstoneKey(normalizedPeer),
        )
        repository.database.stateSnapshotDao().delete(
            AlneMexBackupManager.conversationTombstoneKey(normalizedConversationId),
        )
        repository.database.stateSnapshotDao().delete(
            AlneMexBackupManager.contactRequestTombstoneKey(normalizedRequestKey),
        )
        // The verification below requires this release to leave no quarantined messages for the
        // peer.
        ContactRequestQuarantineRepository(repository.database).releaseForPeer(
            normalizedPeer,
            MessageRepository(repository.database),
        )
        // The decision is marked with the accepted postimage, not with the earlier stored request.
        repository.markContactRequestDecision(postimage)
        // The unbind must delete exactly one reserved binding; any other count throws after the
        // earlier writes have already been made.
        verifiedDispatch?.let { dispatch ->
            if (repository.database.contactInviteChainDispatchDao()
                    .deleteReservedBinding(dispatch.inviteId, dispatch.outboxId) != 1
            ) {
                error("accepted_live_response_dispatch_unbind_failed")
            }
        }
        val requestAfter = repository.database.contactRequestDao().get(normalizedRequestKey)
        val contactAfter = repository.database.contactDao().get(normalizedPeer)
        val conversationAfter = repository.database.conversationDao().get(
            normalizedConversationId,
        )
        // The stored rows must equal the postimages, neither the contact nor the conversation may
        // read as deleted, and no quarantine may remain. When a dispatch was verified, its binding
        // must be gone while its outbox row still exists.
        if (requestAfter != postimage ||
            contactAfter != contactPostimage ||
            conversationAfter != conversationPostimage ||
            AlneMexLocalTruthPolicy.isContactDeleted(repository.database, normalizedPeer) ||
            AlneMexLocalTruthPolicy.isConversationDeleted(
                repository.database,
                normalizedConversationId,
                normalizedPeer,
            ) ||
            repository.database.contactRequestQuarantineMessageDao()
                .listForPeer(normalizedPeer).isNotEmpty() ||
            verifiedDispatch != null &&
                (
                    repository.database.contactInviteChainDispatchDao()
                        .get(verifiedDispatch.inviteId) != null ||
                    repository.database.outboxMessageDao()
                        .getById(verifiedDispatch.outboxId) == null
                    )
        ) {
            error("accepted_deleted_peer_postimage_verification_failed")
        }
        return AcceptedDeletedPeerPostimage(
            request = postimage,
            contact = contactPostimage,
            conversation = conversationPostimage,
        )
    }
}
