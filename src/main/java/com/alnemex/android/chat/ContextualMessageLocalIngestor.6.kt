package com.alnemex.android.chat

import com.alnemex.android.db.ContactConnectionKind
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.ContactRequestDirection
import com.alnemex.android.db.ContactRequestEntity
import com.alnemex.android.db.ContactRequestRepository
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.protocol.ContactInviteV2IngressGate
import com.alnemex.android.protocol.ContactInviteV2LiveRegistry
import com.alnemex.android.protocol.ContactInviteV2Mode
import com.alnemex.android.protocol.ContactRequestOpenPayload
import com.alnemex.android.protocol.ContactRequestPayload
import com.alnemex.android.protocol.ContactRequestResponsePayload

internal class ContextualMessageLocalIngestor(
    private val conversationRepository: ConversationRepository,
    private val contactRepository: ContactRepository,
    private val messageRepository: MessageRepository,
    private val attachmentRepository: AttachmentRepository,
    private val outgoingSenderTagRepository: OutgoingSenderTagRepository,
    private val senderPseudonymRepository: SenderPseudonymRepository,
    private val contactRequestRepository: ContactRequestRepository? = null
) {

    private companion object

    private suspend fun allowsOpenAfterPeerReset(
        repository: ContactRequestRepository,
        peerAddress: String,
        requestedAtMillis: Long
    ): Boolean {
        val resetAt = repository.peerResetAtMillis(peerAddress)
        // A missing reset time always allows the open. Otherwise the request must be strictly
        // later, so one stamped at the exact reset millisecond is refused.
        return resetAt == null || requestedAtMillis > resetAt
    }

    private suspend fun exactStoredRequestForResponse(
        repository: ContactRequestRepository,
        payload: ContactRequestResponsePayload,
        peerAddress: String,
        direction: ContactRequestDirection
    ): ContactRequestEntity? {
        // A missing or blank key returns null without a repository lookup.
        val requestKey = payload.requestKey?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val stored = repository.get(requestKey) ?: return null
        return stored.takeIf {
            // All four must match. Direction is compared in canonical form and addresses ignore
            // case.
            ContactRequestDirection.canonical(it.direction) == direction &&
                it.requesterAddress.equals(payload.requesterAddress, ignoreCase = true) &&
                it.targetAddress.equals(payload.responderAddress, ignoreCase = true) &&
                it.peerAddress.equals(peerAddress, ignoreCase = true)
        }
    }

    // Unless allowDeleted is set, a contact or conversation the user deleted locally is not recreated.
    private suspend fun ensureAcceptedPeer(
        peerAddress: String,
        timestampMillis: Long,
        contactAddress: String,
        contactName: String,
        allowDeleted: Boolean = false
    ) {
        if (!allowDeleted &&
            (contactRepository.isLocallyDeleted(contactAddress) ||
                conversationRepository.isLocallyDeleted(peerAddress, contactAddress))
        ) {
            return
        }
        // With allowDeleted set, the contact and conversation are written with denied also set.
        contactRepository.upsertContact(
            address = contactAddress,
            displayName = contactName,
            connectionKind = ContactConnectionKind.Connected,
            denied = allowDeleted
        )
        conversationRepository.upsertConversation(
            peerAddress = peerAddress,
            participantAddress = contactAddress,
            participantDisplayName = contactName,
            updatedAtMillis = timestampMillis,
            denied = allowDeleted
        )
    }

    private suspend fun hasExactActiveLiveInvite(
        duplicate: Boolean,
        activated: Boolean,
        payload: ContactRequestPayload,
        repository: ContactRequestRepository,
        peerAddress: String
    ): Boolean {
        if (duplicate || !activated) return false
        // Callers must pass a ContactRequestOpenPayload whenever the request is activated and not
        // a duplicate; any other payload type fails this cast.
        val open = payload as ContactRequestOpenPayload
        if (open.inviteMode != ContactInviteV2Mode.Live) return false
        // duplicate is false here because duplicates already returned above.
        return ContactInviteV2PeerResetPolicy.shouldBypass(
            duplicate = false,
            purpose = open.purpose,
            inviteMode = open.inviteMode,
            hasExactActiveLiveInvite = ContactInviteV2LiveRegistry.isActive(
                database = repository.database,
                inviterAddress = peerAddress,
                inviteId = open.inviteId,
                nowMillis = System.currentTimeMillis()
            )
        )
    }

    private suspend fun shouldDropContactInviteV2(payload: ContactRequestPayload): Boolean {
        // With contact invites enabled, nothing is dropped here.
        if (ContactInviteV2IngressGate.contactEnabled()) return false
        if (!ContactInviteV2IngressGate.requiresStoredProvenanceLookup(payload)) {
            return ContactInviteV2IngressGate.shouldDrop(
                payload = payload,
                contactInviteV2Enabled = false
            )
        }
        // Without a request repository the stored provenance cannot be checked, so the payload is
        // dropped.
        val repository = contactRequestRepository ?: return true
        val provenance = repository.storedIngressProvenance(
            ContactInviteV2IngressGate.correlationRequestKey(payload)?.let { repository.getWithInviteV2Provenance(it) }
        )
        return ContactInviteV2IngressGate.shouldDrop(
            payload = payload,
            contactInviteV2Enabled = false,
            storedProvenance = provenance
        )
    }

}
