/*
 * Reserves an outbox message and a dispatch record for a contact-invite chain payload, keyed by
 * invite id, and binds the matching contact request. The first call for an invite id ensures the
 * conversation row, inserts a "pending_local" outbox row and a "reserved" dispatch, then binds the
 * request. Later calls reuse the stored dispatch after checking its request key, peer and
 * conversation. They rebuild a missing or diverged outbox row and re-point the dispatch at it, and
 * reset reserved or prepared outbox rows for retry. Every failed rule throws IllegalStateException
 * with a short code from check or error.
 */
package com.alnemex.android.db

import com.alnemex.android.protocol.ContactInviteV2Mode
import java.util.Locale

/**
 * Holds the inputs for one reservation; the extension at the bottom builds an instance and invokes
 * it once.
 */
private class ReserveContactInviteChainPayload(
    private val inviteId: String,
    private val requestKey: String,
    private val peerAddress: String,
    private val conversationId: String,
    private val outboxRepository: OutboxRepository,
    private val createdAtMillis: Long,
    private val payload: String,
    private val payloadType: String,
    private val requestBinding: ContactInviteChainRequestBinding,
) {
    /**
     * Calling again with an invite id that already has a dispatch never inserts a second dispatch;
     * it validates and repairs the existing one and returns it with its outbox row.
     */
    suspend operator fun invoke(): ContactInviteChainOutboxReservation {
        val localInviteId = inviteId.trim()
        check(localInviteId.isNotEmpty()) { "contact_invite_chain_id_missing" }
        // Request key and peer are trimmed and lowercased with Locale.US, so " AbC " becomes
        // "abc"; invite and conversation ids are only trimmed, so their case still matters.
        val localRequestKey = requestKey.trim().lowercase(Locale.US)
        check(localRequestKey.isNotEmpty()) { "contact_invite_chain_request_key_missing" }
        val peer = peerAddress.trim().lowercase(Locale.US)
        check(peer.isNotEmpty()) { "contact_invite_chain_peer_missing" }
        val conversation = conversationId.trim()
        check(conversation.isNotEmpty()) { "contact_invite_chain_conversation_missing" }
        val dispatchDao = outboxRepository.database.contactInviteChainDispatchDao()
        val conversationDao = outboxRepository.database.conversationDao()
        // A missing conversation is created for this peer; an existing one must already belong to
        // the same peer, ignoring case, or the call fails before any outbox or dispatch row is
        // written.
        val existingConversation = conversationDao.get(conversation)
        if (existingConversation == null) {
            outboxRepository.database.conversationDao().upsert(
                ConversationEntity(
                    id = conversation,
                    peerAddress = peer,
                    alias = null,
                    createdAtMillis = createdAtMillis,
                    lastMessageAtMillis = null,
                ),
            )
        } else {
            check(existingConversation.peerAddress.equals(peer, ignoreCase = true)) {
                "contact_invite_chain_conversation_peer_mismatch"
            }
        }
        val dispatch = when (val existingDispatch = dispatchDao.get(localInviteId)) {
            null -> {
                // The dispatch below copies this payload, type and creation time so a lost or
                // altered outbox row can later be rebuilt from the dispatch alone.
                val outbox = OutboxMessageEntity(
                    conversationId = conversation,
                    peerAddress = peer,
                    payload = payload,
                    payloadType = payloadType,
                    status = "pending_local",
                    createdAtMillis = createdAtMillis,
                )
                val outboxId = outboxRepository.database.outboxMessageDao().insert(outbox)
                val reserved = ContactInviteChainDispatchEntity(
                    inviteId = localInviteId,
                    requestKey = localRequestKey,
                    peerAddress = peer,
                    conversationId = conversation,
                    outboxId = outboxId,
                    outboxPayload = payload,
                    outboxPayloadType = payloadType,
                    outboxCreatedAtMillis = createdAtMillis,
                    state = "reserved",
                    submittedTxId = null,
                    createdAtMillis = createdAtMillis,
                    updatedAtMillis = createdAtMillis,
                    acceptedAtMillis = null,
                )
                val insertedId = dispatchDao.insert(reserved)
                // A -1 row id from the dispatch insert is treated as a reservation conflict for
                // this invite id.
                check(insertedId != -1L) { "contact_invite_chain_reservation_conflict" }
                // The fresh path binds with this call's createdAtMillis and returns early,
                // skipping the reuse checks below.
                bindRequest(requestBinding, outboxRepository, localRequestKey, peer, createdAtMillis)
                return ContactInviteChainOutboxReservation(
                    dispatch = reserved,
                    outboxMessage = outbox.copy(id = outboxId),
                )
            }
            else -> existingDispatch
        }
        // A repeated call with the same invite id but a different normalized request key, peer or
        // conversation fails here, before the outbox row is touched.
        requireSameBinding(
            entity = dispatch,
            requestKey = requestKey,
            expectedRequestKey = localRequestKey,
            peerAddress = peerAddress,
            expectedPeerAddress = peer,
            conversationId = conversationId,
            expectedConversationId = conversation,
        )
        var currentDispatch = dispatch
        var outbox = outboxRepository.database.outboxMessageDao().getById(dispatch.outboxId)
        // Recreate the outbox row when it is gone or no longer matches the reserved dispatch.
        if (
            outbox == null ||
            outbox.conversationId != dispatch.conversationId ||
            !outbox.peerAddress.trim().equals(dispatch.peerAddress, ignoreCase = true) ||
            outbox.payload != dispatch.outboxPayload ||
            outbox.payloadType != dispatch.outboxPayloadType ||
            outbox.createdAtMillis != dispatch.outboxCreatedAtMillis
        ) {
            // The replacement status follows the dispatch state: "reserved" or "prepared" gives
            // "pending_local", "submitted" gives "pending_verification", "accepted" gives
            // "submitted"; any other state throws before anything is inserted.
            val replacementStatus = when (dispatch.state) {
                "prepared",
                "reserved",
                -> "pending_local"
                "submitted" ->
                    "pending_verification"
                "accepted" ->
                    "submitted"
                else -> error("contact_invite_chain_state_invalid")
            }
            val replacement = OutboxMessageEntity(
                conversationId = dispatch.conversationId,
                peerAddress = dispatch.peerAddress,
                payload = dispatch.outboxPayload,
                payloadType = dispatch.outboxPayloadType,
                status = replacementStatus,
                createdAtMillis = dispatch.outboxCreatedAtMillis,
            )
            val replacementId = outboxRepository.database.outboxMessageDao().insert(replacement)
            // The rebind must change exactly one row still pointing at the old outbox id, so a
            // concurrent rebind is reported as a conflict. The update time never goes backward:
            // createdAtMillis 1000 with stored 1500 gives 1500.
            check(
                dispatchDao.rebindOutbox(
                    inviteId = localInviteId,
                    expectedOutboxId = dispatch.outboxId,
                    newOutboxId = replacementId,
                    updatedAtMillis = maxOf(createdAtMillis, dispatch.updatedAtMillis),
                ) == 1,
            ) { "contact_invite_chain_outbox_replace_conflict" }
            // Re-reading the dispatch picks up the new outboxId and update time written by the
            // rebind.
            currentDispatch = checkNotNull(dispatchDao.get(localInviteId))
            outbox = replacement.copy(id = replacementId)
        }
        checkNotNull(outbox)
        // These checks run on both the reused and the rebuilt row, comparing it with this call's
        // normalized inputs and the current dispatch.
        check(outbox.conversationId == conversation) {
            "contact_invite_chain_outbox_conversation_mismatch"
        }
        check(outbox.peerAddress.trim().equals(peer, ignoreCase = true)) {
            "contact_invite_chain_outbox_peer_mismatch"
        }
        check(
            outbox.payload == currentDispatch.outboxPayload &&
                outbox.payloadType == currentDispatch.outboxPayloadType &&
                outbox.createdAtMillis == currentDispatch.outboxCreatedAtMillis,
        ) {
            "contact_invite_chain_outbox_payload_mismatch"
        }
        if (
            currentDispatch.state == "reserved" ||
            currentDispatch.state == "prepared"
        ) {
            // Only dispatches not yet submitted are reset. The DAO gets the statuses eligible for
            // an immediate retry and the status to use instead. The row is re-read afterward so
            // the returned message shows whatever the DAO changed.
            outboxRepository.database.outboxMessageDao().resetReservedContactInviteChainOutboxForRetry(
                inviteId = localInviteId,
                outboxId = currentDispatch.outboxId,
                immediateRetryStatuses = listOf(
                    "stale_local",
                    "paused_liquidity",
                    "broadcasting",
                    "pending_indexer",
                    "pending_verification",
                ),
                pendingStatus = "pending_local",
            )
            outbox = checkNotNull(
                outboxRepository.database.outboxMessageDao().getById(currentDispatch.outboxId),
            )
        }
        // On reuse the request is rebased onto the dispatch's stored outbox creation time, not
        // this call's time. Repeated calls therefore produce the same rebased request, and
        // bindRequest can find it already complete.
        bindRequest(
            binding = requestBinding,
            repository = outboxRepository,
            localRequestKey = localRequestKey,
            localPeerAddress = peer,
            createdAtMillis = currentDispatch.outboxCreatedAtMillis,
        )
        return ContactInviteChainOutboxReservation(
            dispatch = currentDispatch,
            outboxMessage = outbox,
        )
    }

    /**
     * Either verifies an existing incoming live request or writes a rebased outgoing one; it
     * throws when the request does not match the normalized key and peer.
     */
    private suspend fun bindRequest(
        binding: ContactInviteChainRequestBinding,
        repository: OutboxRepository,
        localRequestKey: String,
        localPeerAddress: String,
        createdAtMillis: Long,
    ) {
        // The incoming mode only reads. It needs a row for this key with the same peer, Incoming
        // direction, Pending or Accepted status, purpose "contact_invite_v2" and live invite mode.
        if (binding == ContactInviteChainRequestBinding.ExistingIncomingLive) {
            val existing = repository.database.contactRequestDao().get(localRequestKey)
            check(existing != null) { "contact_invite_chain_existing_request_missing" }
            val existingLiveIncomingBinding = existing.peerAddress.trim().lowercase(Locale.US) == localPeerAddress &&
                ContactRequestDirection.canonical(existing.direction) ==
                ContactRequestDirection.Incoming &&
                ContactRequestStatus.canonical(existing.status) in setOf(
                    ContactRequestStatus.Pending,
                    ContactRequestStatus.Accepted,
                ) &&
                existing.protocolPurpose.equals(
                    "contact_invite_v2",
                    ignoreCase = true,
                ) &&
                existing.inviteMode.equals(
                    ContactInviteV2Mode.Live.wireValue,
                    ignoreCase = true,
                )
            check(existingLiveIncomingBinding) { "contact_invite_chain_existing_request_missing" }
            return
        }
        // Any binding other than ExistingIncomingLive is cast to PendingOutgoing; a value of
        // another type makes the cast throw ClassCastException.
        val outgoing = (binding as ContactInviteChainRequestBinding.PendingOutgoing).request
        val normalizedRequester = outgoing.requesterAddress.trim().lowercase(Locale.US)
        val normalizedTarget = outgoing.targetAddress.trim().lowercase(Locale.US)
        val normalizedRequestKey = outgoing.requestKey.trim().lowercase(Locale.US)
        val normalizedRequestPeer = outgoing.peerAddress.trim().lowercase(Locale.US)
        // The outgoing request must name this peer as both peer and target, come from a different
        // non-empty requester, and be Outgoing with Pending or Accepted status.
        check(
            normalizedRequestKey == localRequestKey &&
                normalizedRequestPeer == localPeerAddress &&
                normalizedRequester.isNotEmpty() &&
                normalizedRequester != localPeerAddress &&
                normalizedTarget == localPeerAddress &&
                ContactRequestDirection.canonical(outgoing.direction) ==
                ContactRequestDirection.Outgoing &&
                ContactRequestStatus.canonical(outgoing.status) in setOf(
                    ContactRequestStatus.Pending,
                    ContactRequestStatus.Accepted,
                ),
        ) {
            "contact_invite_chain_pending_request_binding_invalid"
        }
        // The deadline is kept as an offset from the request time and clamped at zero. Deadline
        // 5000 with block time 3000 gives 2000; rebased onto 10000 it becomes 12000. A deadline
        // before the block time gives 0, so the deadline equals createdAtMillis.
        val deadlineDelta = outgoing.verificationDeadlineMillis
            ?.let { deadline -> (deadline - outgoing.requestBlockTimeMillis).coerceAtLeast(0L) }
        val rebasedPending = outgoing.copy(
            requestKey = localRequestKey,
            peerAddress = localPeerAddress,
            requesterAddress = normalizedRequester,
            targetAddress = normalizedTarget,
            requestBlockTimeMillis = createdAtMillis,
            responseBlockTimeMillis = createdAtMillis.takeIf {
                // responseBlockTimeMillis is set only when the request is already Accepted. Otherwise it
                // stays null.
                ContactRequestStatus.canonical(outgoing.status) == ContactRequestStatus.Accepted
            },
            updatedAtMillis = createdAtMillis,
            verificationDeadlineMillis = deadlineDelta?.let { delta ->
                if (createdAtMillis > Long.MAX_VALUE - delta) Long.MAX_VALUE
                else createdAtMillis + delta
            },
        )

        // The stored row is compared with the rebased values, including a request time equal to
        // createdAtMillis, so an identical earlier write makes a repeated call skip the upsert.
        val existing = repository.database.contactRequestDao().get(localRequestKey)
        // An existing matching row is kept unless it is still provisional with a transaction attached.
        val requestReservationComplete = existing != null &&
            existing.requestKey.trim().lowercase(Locale.US) == localRequestKey &&
            existing.peerAddress.trim().lowercase(Locale.US) == localPeerAddress &&
            existing.requesterAddress.trim().lowercase(Locale.US) == normalizedRequester &&
            existing.targetAddress.trim().lowercase(Locale.US) == normalizedTarget &&
            existing.requestBlockTimeMillis == createdAtMillis &&
            existing.inviteId == rebasedPending.inviteId &&
            existing.inviteMode == rebasedPending.inviteMode &&
            existing.protocolPurpose.equals("contact_invite_v2", ignoreCase = true) &&
            ContactRequestDirection.canonical(existing.direction) ==
            ContactRequestDirection.Outgoing &&
            ContactRequestStatus.canonical(existing.status) in setOf(
                ContactRequestStatus.Pending,
                ContactRequestStatus.Accepted,
            ) &&
            (existing.requestTxId.isNullOrBlank() || !existing.isProvisional)
        if (!requestReservationComplete) {
            // The live flag comes from the invite mode, ignoring case. The upsert must hand back a
            // value equal to the rebased request, or the reservation fails.
            val requestReserved = ContactRequestRepository(repository.database)
                .upsert(
                rebasedPending,
                true,
                isLiveInvite = rebasedPending.inviteMode.equals(
                    ContactInviteV2Mode.Live.wireValue,
                    ignoreCase = true,
                ),
            )
            check(requestReserved == rebasedPending) {
                "contact_invite_chain_pending_request_insert_failed"
            }
        }
    }

    /**
     * The stored dispatch fields were normalized when reserved, so they are compared exactly,
     * without trimming or case folding, against the normalized expectations.
     */
    private fun requireSameBinding(
        entity: ContactInviteChainDispatchEntity,
        requestKey: String,
        expectedRequestKey: String,
        peerAddress: String,
        expectedPeerAddress: String,
        conversationId: String,
        expectedConversationId: String,
    ) {
        check(entity.requestKey == expectedRequestKey) {
            "contact_invite_chain_request_mismatch"
        }
        check(entity.peerAddress == expectedPeerAddress) {
            "contact_invite_chain_peer_mismatch"
        }
        check(entity.conversationId == expectedConversationId) {
            "contact_invite_chain_conversation_mismatch"
        }
    }
}

/**
 * Builds and runs one reservation with this repository. Note the constructor order here differs
 * from this parameter list: the repository comes fifth and createdAtMillis comes before payload.
 */
internal suspend fun OutboxRepository.reserveContactInviteChainPayloadTransaction(
    inviteId: String,
    requestKey: String,
    peerAddress: String,
    conversationId: String,
    payload: String,
    payloadType: String,
    createdAtMillis: Long,
    requestBinding: ContactInviteChainRequestBinding,
): ContactInviteChainOutboxReservation = ReserveContactInviteChainPayload(
    inviteId, requestKey, peerAddress, conversationId, this, createdAtMillis, payload, payloadType, requestBinding,
)()
