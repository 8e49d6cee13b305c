package com.alnemex.android.chat

import com.alnemex.android.db.ContactInviteChainRequestBinding
import com.alnemex.android.db.ContactRequestDirection
import com.alnemex.android.db.ContactRequestEntity
import com.alnemex.android.db.ContactRequestRepository
import com.alnemex.android.db.ContactRequestStatus
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.protocol.ContactInviteV2Mode
import com.alnemex.android.protocol.ContactRequestPayloadCodec
import com.alnemex.android.protocol.ContextualAliasPolicy
import com.alnemex.android.wallet.WalletRepository
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ChatSendUseCase internal constructor(
    private val walletRepository: WalletRepository,
    private val contactRequestRepository: ContactRequestRepository? = null,
    private val nowMillis: () -> Long = System::currentTimeMillis,
) {
    /**
     * Loads the wallet, builds the contact-request payload and enqueues it. Without an invite
     * chain the outgoing request is stored afterwards; with one, the reserved request row is
     * checked against the enqueued message's timestamp.
     */
    suspend fun enqueueContactRequest(
        conversation: ConversationEntity,
        requesterDisplayName: String?,
        requesterDomain: String? = null,
        requesterBio: String? = null,
        localeIdentifier: String? = null,
        inviteId: String? = null,
        inviteMode: ContactInviteV2Mode? = null,
        inviteAutoAccept: Boolean = false,
        preserveAcceptedStatus: Boolean = false,
        requestMessage: String? = null,
        capabilities: List<String>? = null,
        inviteChainDispatchId: String? = null,
        minimumRequestBlockTimeMillis: Long? = null
    ): EnqueuedContactRequestAction {
        // The wallet is loaded on the IO dispatcher. A missing wallet throws IllegalStateException
        // before any argument checks run.
        val wallet = withContext(Dispatchers.IO) { walletRepository.loadStoredWallet() } ?: error("Wallet fehlt.")
        if (minimumRequestBlockTimeMillis != null) {
            // A zero or negative minimum throws IllegalArgumentException. An absent minimum skips
            // this check.
            require(minimumRequestBlockTimeMillis > 0) { "contact_invite_minimum_request_time_invalid" }
        }
        // Clamps the request time so it is never earlier than the caller's minimum block time.
        // With now = 1_000 and minimum = 5_000 it becomes 5_000. Without a minimum, the floor of 1
        // keeps it positive.
        val timestamp = max(nowMillis(), minimumRequestBlockTimeMillis ?: 1L)
        // The same pair key identifies the payload and the repository row, so both must be derived
        // from these two addresses.
        val pairKey = ContactRequestPayloadCodec.pairKey(wallet.address, conversation.peerAddress)
        val payload = ContactRequestPayloadCodec.buildOpen(
            pairKey = pairKey,
            fromAddress = wallet.address,
            toAddress = conversation.peerAddress,
            requesterDomain = requesterDomain,
            requesterDisplayName = requesterDisplayName,
            requesterBio = requesterBio,
            requesterLocaleIdentifier = localeIdentifier,
            emittedAtMillis = timestamp,
            bindingSource = if (!inviteId.isNullOrBlank()) {
                "contact_invite_v2"
            } else {
                null
            },
            invitationCode = inviteId,
            invitationKind = inviteMode,
            invitationAutoAccept = inviteAutoAccept,
            message = requestMessage,
            capabilities = capabilities
        )
        // A blank or whitespace-only dispatch id counts as no invite chain, so the request takes
        // the direct upsert branch below.
        val reservationSpec = inviteChainDispatchId
            ?.trim()
            ?.takeIf(String::isNotEmpty)
            ?.let { dispatchId ->
                ContactInviteChainReservationSpec(
                    dispatchId = dispatchId,
                    pairKey = pairKey,
                    binding = ContactInviteChainRequestBinding.PendingOutgoing(
                        ContactRequestEntity(
                            pairKey = pairKey,
                            ownerAddress = wallet.address,
                            peerAddress = conversation.peerAddress,
                            peerInboxAlias = conversation.peerAddress,
                            peerDomain = requesterDomain,
                            myShareName = conversation.alias ?: conversation.peerAddress,
                            myShareBio = requestMessage ?: requesterBio,
                            direction = ContactRequestDirection.Outgoing.value,
                            status = if (preserveAcceptedStatus) ContactRequestStatus.Accepted.value else ContactRequestStatus.Pending.value,
                            requestTimeMillis = timestamp,
                            requestBlockTimeMillis = if (preserveAcceptedStatus) timestamp else null,
                            updatedAtMillis = timestamp,
                            inviteBound = !inviteId.isNullOrBlank() && !preserveAcceptedStatus,
                            // Pending invite-bound requests expire after 15 minutes.
                            pendingExpiresAtMillis = if (!inviteId.isNullOrBlank() && !preserveAcceptedStatus) {
                                // An accepted request keeps no expiry and is not invite-bound.
                                // Only accepted requests get a block time here.
                                timestamp + 900_000L
                            } else {
                                null
                            },
                            bindingSource = if (!inviteId.isNullOrBlank()) {
                                "contact_invite_v2"
                            } else {
                                null
                            },
                            invitationCode = inviteId,
                            invitationKind = inviteMode?.wireValue
                        )
                    )
                )
            }
        val envelope = enqueueContextualPayload(
            conversation,
            payload,
            false,
            ContextualAliasPolicy.contactRequestInboxAlias(conversation.peerAddress),
            createdAtMillis = timestamp,
            expectedOwner = processOwnedSendExpectedOwner(wallet),
            inviteChainReservationSpec = reservationSpec
        )
        // The stored row is keyed to the creation time the enqueued outbox message carries, not
        // the local timestamp, so row and message agree.
        val contactRequestCreatedAt = envelope.outboxMessage.createdAtMillis
        if (reservationSpec != null) {
            val row = contactRequestRepository?.get(pairKey)
            // With an invite chain, the reserved row must already hold this message's creation
            // time as its block time, otherwise IllegalStateException is thrown.
            check(row?.requestBlockTimeMillis == contactRequestCreatedAt) {
                "contact_invite_chain_request_reservation_missing"
            }
        } else {
            // With no repository this call is skipped and only the message is enqueued.
            contactRequestRepository?.upsert(
                contactPublicKey = pairKey,
                ownerAddress = wallet.address,
                requesterInboxAlias = conversation.peerAddress,
                requesterWalletAddress = conversation.peerAddress,
                direction = ContactRequestDirection.Outgoing,
                status = if (preserveAcceptedStatus) ContactRequestStatus.Accepted else ContactRequestStatus.Pending,
                requesterDomain = requesterDomain,
                myShareName = conversation.alias ?: conversation.peerAddress,
                myShareBio = requestMessage ?: requesterBio,
                timeMillis = contactRequestCreatedAt,
                requestBlockTimeMillis = if (preserveAcceptedStatus) contactRequestCreatedAt else null,
                updatedAtMillis = contactRequestCreatedAt,
                inviteBound = !inviteId.isNullOrBlank() && !preserveAcceptedStatus,
                pendingExpiresAtMillis = if (!inviteId.isNullOrBlank() && !preserveAcceptedStatus) {
                    // Same 15-minute window as the reserved row, counted from the enqueued
                    // creation time: created at 1_000 expires at 901_000.
                    contactRequestCreatedAt + 900_000L
                } else {
                    null
                },
                bindingSource = if (!inviteId.isNullOrBlank()) {
                    "contact_invite_v2"
                } else {
                    null
                },
                invitationCode = inviteId,
                invitationKind = inviteMode?.wireValue,
                updateInboxAddress = true
            )
        }
        // Exactly one outgoing message is returned, together with the wallet used to build it.
        return EnqueuedContactRequestAction(
            outgoingMessages = listOf(envelope.outboxMessage),
            wallet = wallet
        )
    }

}
