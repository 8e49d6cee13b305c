package com.alnemex.android.chat

import com.alnemex.android.db.ContactConnectionKind
import com.alnemex.android.db.ContactInviteChainRequestBinding
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.ContactRequestDirection
import com.alnemex.android.db.ContactRequestStatus
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.AlneMexLocalTruthPolicy
import com.alnemex.android.protocol.ContactInviteV2Mode
import com.alnemex.android.protocol.ContactRequestOpenPayload
import com.alnemex.android.protocol.ContactRequestPayloadCodec
import com.alnemex.android.protocol.ContactRequestResponsePayload
import com.alnemex.android.protocol.AlneMexChatPayload
import java.util.Locale

class ChatSendUseCase {

    /**
     * Returns normally when the send is admitted. Argument problems throw IllegalArgumentException
     * through require, and state conflicts throw IllegalStateException through check.
     */
    internal suspend fun requireDirectSendAdmission(
        database: AlneMexDatabase,
        conversation: ConversationEntity,
        normalizedPayload: String,
        reservation: ContactInviteChainReservationSpec?,
        expectedOwner: ProcessOwnedSendExpectedOwner,
        trackLocally: Boolean,
        controlCreatedAtMillis: Long?,
    ) {
        val peerAddress = normalizedDirectPeer(conversation.peerAddress)
        val conversationId = conversation.id.trim()
        require(conversationId.isNotEmpty()) { "direct_conversation_missing" }
        val durableConversation = database.conversationDao().get(conversationId)
        // The stored conversation may be absent, but if it exists it must still point at the same
        // normalized peer.
        check(durableConversation == null || normalizedDirectPeer(durableConversation.peerAddress) == peerAddress) {
            "direct_conversation_peer_changed"
        }
        val contact = ContactRepository(database).getContact(peerAddress)
        // A missing contact counts as not address-only, so only an AddressOnly contact can be
        // rejected here, based on the payload's media flag.
        require(
            !shouldRejectAddressOnlyDirectPayload(
                contact?.connectionKind == ContactConnectionKind.AddressOnly,
                AlneMexChatPayload.parse(normalizedPayload).isMedia,
            ),
        ) { "accepted_attachment_address_only_requires_connected_contact" }
        val peerDeleted = AlneMexLocalTruthPolicy.isContactDeleted(database, peerAddress) ||
            AlneMexLocalTruthPolicy.isConversationDeleted(database, conversationId, peerAddress)
        // A deleted peer is still admitted when the payload is the control message of its contact invite reservation.
        val reservationAdmitted = if (trackLocally || controlCreatedAtMillis == null || reservation == null) {
            // Locally tracked sends, and sends without a control timestamp or reservation, never
            // use the deleted-peer exception.
            false
        } else {
            validatesDeletedPeerContactInviteReservation(
                database,
                normalizedPayload,
                reservation,
                peerAddress,
                expectedOwner,
                controlCreatedAtMillis,
            )
        }
        check(!peerDeleted || reservationAdmitted) { "direct_peer_deleted" }
        // Without a stored conversation, the send passes only as a reservation-admitted control
        // message to a deleted peer.
        check(durableConversation != null || (peerDeleted && reservationAdmitted)) {
            "direct_conversation_not_durable"
        }
    }

    private suspend fun validatesDeletedPeerContactInviteReservation(
        database: AlneMexDatabase,
        normalizedPayload: String,
        reservation: ContactInviteChainReservationSpec,
        peerAddress: String,
        expectedOwner: ProcessOwnedSendExpectedOwner,
        controlCreatedAtMillis: Long,
    ): Boolean {
        // Keys are compared trimmed and lowercased with Locale.US on every side, so case and
        // padding differences still match.
        val requestKey = reservation.requestKey.trim().lowercase(Locale.US)
        if (reservation.inviteId.isBlank() || requestKey.isEmpty()) {
            return false
        }
        // A payload the contact request codec cannot parse is never a reservation control message.
        val payload = ContactRequestPayloadCodec.parse(normalizedPayload) ?: return false
        return when (val requestBinding = reservation.requestBinding) {
            is ContactInviteChainRequestBinding.PendingOutgoing -> {
                val request = requestBinding.request
                val openPayload = payload as? ContactRequestOpenPayload ?: return false
                val mode = ContactInviteV2Mode.fromWire(request.inviteMode)
                // Every timestamp on the stored request and the open payload must equal
                // controlCreatedAtMillis. The addresses must name this wallet as requester and the
                // peer as target, ignoring case.
                request.requestKey.trim().lowercase(Locale.US) == requestKey &&
                    openPayload.requestKey?.trim()?.lowercase(Locale.US) == requestKey &&
                    request.peerAddress.trim().equals(peerAddress, ignoreCase = true) &&
                    request.requesterAddress.trim().equals(expectedOwner.walletAddress, ignoreCase = true) &&
                    request.targetAddress.trim().equals(peerAddress, ignoreCase = true) &&
                    openPayload.requesterAddress.equals(expectedOwner.walletAddress, ignoreCase = true) &&
                    openPayload.targetAddress.equals(peerAddress, ignoreCase = true) &&
                    openPayload.purpose.equals("contact_invite_v2", ignoreCase = true) &&
                    request.protocolPurpose.equals("contact_invite_v2", ignoreCase = true) &&
                    !openPayload.inviteId.isNullOrBlank() &&
                    openPayload.inviteId == request.inviteId &&
                    mode in setOf(ContactInviteV2Mode.Public, ContactInviteV2Mode.Live) &&
                    openPayload.inviteMode == mode &&
                    openPayload.requestedAtMillis == controlCreatedAtMillis &&
                    request.requestBlockTimeMillis == controlCreatedAtMillis &&
                    request.updatedAtMillis == controlCreatedAtMillis &&
                    when (ContactRequestStatus.canonical(request.status)) {
                        // A pending request must have no response time. An accepted one must carry
                        // the same control timestamp.
                        ContactRequestStatus.Pending -> request.responseBlockTimeMillis == null
                        ContactRequestStatus.Accepted -> request.responseBlockTimeMillis == controlCreatedAtMillis
                        else -> false
                    } &&
                    ContactRequestDirection.canonical(request.direction) == ContactRequestDirection.Outgoing &&
                    ContactRequestStatus.canonical(request.status) in
                    setOf(ContactRequestStatus.Pending, ContactRequestStatus.Accepted)
            }
            // The request key must already be stored locally, and it must be an incoming live
            // invite from the peer to this wallet.
            ContactInviteChainRequestBinding.ExistingIncomingLive -> {
                val responsePayload = payload as? ContactRequestResponsePayload ?: return false
                val request = database.contactRequestDao().get(requestKey) ?: return false
                // The reservation's invite id must equal the chain dispatch id that
                // ContactInviteLiveResponsePlanner derives from the stored invite id, key, wallet
                // and control timestamp.
                responsePayload.requestKey?.trim()?.lowercase(Locale.US) == requestKey &&
                    responsePayload.requesterAddress.equals(peerAddress, ignoreCase = true) &&
                    responsePayload.responderAddress.equals(expectedOwner.walletAddress, ignoreCase = true) &&
                    responsePayload.status.equals(ContactRequestStatus.Accepted.value, ignoreCase = true) &&
                    responsePayload.respondedAtMillis == controlCreatedAtMillis &&
                    request.peerAddress.equals(peerAddress, ignoreCase = true) &&
                    request.requesterAddress.equals(peerAddress, ignoreCase = true) &&
                    request.targetAddress.equals(expectedOwner.walletAddress, ignoreCase = true) &&
                    ContactRequestDirection.canonical(request.direction) == ContactRequestDirection.Incoming &&
                    ContactRequestStatus.canonical(request.status) in
                    setOf(ContactRequestStatus.Pending, ContactRequestStatus.Accepted) &&
                    request.protocolPurpose.equals("contact_invite_v2", ignoreCase = true) &&
                    request.inviteMode.equals(ContactInviteV2Mode.Live.wireValue, ignoreCase = true) &&
                    !request.inviteId.isNullOrBlank() &&
                    reservation.inviteId == ContactInviteLiveResponsePlanner.dispatchSpec(
                        checkNotNull(request.inviteId),
                        requestKey,
                        expectedOwner.walletAddress,
                        controlCreatedAtMillis,
                    ).chainDispatchId
            }
        }
    }

    companion object {
        val handshakeAmountSompi: ULong =
            DirectMessageEconomics.KASIA_COMPLETE_KNOWN_HANDSHAKE_AMOUNT_SOMPI.toULong()

        val kasiaCompatibleMessageAmountSompi: ULong =
            DirectMessageEconomics.KASIA_COMPLETE_KNOWN_MESSAGE_AMOUNT_SOMPI.toULong()

        val sweepMinimumBalanceSompi: ULong =
            DirectMessageEconomics.KASPA_MOVE_MINIMUM_DONOR_SOMPI.toULong()
    }
}
