/*
 * Applies an authenticated internal control message from a peer and returns a short status string
 * for every outcome instead of throwing for expected rejections. It first checks that the
 * conversation still belongs to the peer and is not deleted. It then pins the inbound owner
 * authority and confirms the peer is an allowed contact before handing the message to the avatar
 * coordinator. For capability acks the coordinator accepts, it pins the authority again, records
 * the capability through the contextual message ingestor and, when that ingest reports true,
 * queues both receipt retry workers.
 */
package com.alnemex.android.fast

import android.content.Context

import com.alnemex.android.chat.ContactChatPreferencesStore
import com.alnemex.android.chat.ContextualMessageLocalIngestor
import com.alnemex.android.chat.directAuxiliaryProbeAckExactOwnerTag
import com.alnemex.android.db.ContactConnectionEligibilityPolicy
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.AlneMexLocalTruthPolicy
import com.alnemex.android.db.MessageReceiptRepository
import com.alnemex.android.db.MessageRepository
import com.alnemex.android.profile.ProfileAvatarV2Coordinator
import com.alnemex.android.protocol.DecryptedKasiaPayload
import com.alnemex.android.push.AlneMexReceiptRetryDrainWorker
import com.alnemex.android.wallet.DirectChatLocalAuthorityRuntime
import com.alnemex.android.wallet.DirectChatLocalAuthorityToken

import org.json.JSONObject

internal suspend fun fastInlineInternalControlBlock(
    database: AlneMexDatabase,
    conversationId: String,
    stablePeer: String,
    inboundOwnerAuthority: DirectChatLocalAuthorityToken,
    context: Context,
    wake: FastPushWakePayload,
    plaintext: String,
    authenticated: AuthenticatedFastSenderContext,
    isAvatarV2CapabilityAck: Boolean,
    rawJson: JSONObject,
    walletAddress: String,
): String {
    // A missing conversation row ends the call here, before any authority pin is requested.
    val conversation = database.conversationDao().get(conversationId) ?: return "avatar_v2_conversation_missing"
    // The comparison ignores letter case, so peer addresses that differ only in case still count
    // as the same conversation.
    if (!conversation.peerAddress.equals(stablePeer, ignoreCase = true)) return "avatar_v2_conversation_changed"
    if (AlneMexLocalTruthPolicy.isConversationDeleted(database, conversationId, stablePeer)) return "avatar_v2_conversation_changed"
    // The pin is held only while these checks run. Both a null pin and a pin that is no longer
    // current yield owner_authority_stale, and only the token leaves the block.
    val controlToken = DirectChatLocalAuthorityRuntime.controller
        .acquireOperationPin(database, inboundOwnerAuthority)
        ?.use { pin ->
            if (!pin.isCurrent()) return "avatar_v2_owner_authority_stale"
            val contactRepository = ContactRepository(database)
            val contact = contactRepository.getContact(stablePeer)
            // Capability acks need only an existing contact row, while other control messages must
            // also pass the connection eligibility policy.
            val authorizedContact = if (isAvatarV2CapabilityAck) {
                contact != null
            } else {
                ContactConnectionEligibilityPolicy.isConnected(contact)
            }
            if (!authorizedContact) return "avatar_v2_non_contact_dropped"
            // A contact that passes the check above is still dropped if local state marks it
            // deleted.
            if (AlneMexLocalTruthPolicy.isContactDeleted(database, stablePeer)) return "avatar_v2_non_contact_dropped"
            pin.token
        }
        ?: return "avatar_v2_owner_authority_stale"
    // Stays true until this whole block has finished, including the capability ack handling.
    var controlAuthorityActive = true
    // The finally block clears the flag read by peerAuthorityIsHeld on every exit, including the
    // early returns and exceptions inside the ack branch.
    return try {
        val coordinator = ProfileAvatarV2Coordinator(context =  context, database =  database)
        // A null result from the coordinator is reported as control_ignored.
        val controlResult = coordinator.handleAuthenticatedInternalControl(
            senderWireAddress = wake.fromWallet,
            stablePeerAddress = stablePeer,
            localRecipientWireAddress = wake.toWallet,
            plaintext = plaintext,
            authenticatedSenderContext = authenticated,
            inboundOwnerAuthority = controlToken,
            peerAuthorityIsHeld = { controlAuthorityActive },
        ) ?: "avatar_v2_control_ignored"
        if (
            isAvatarV2CapabilityAck &&
            controlResult in FastPushWakeIngestor.semanticallyAcceptedCapabilityAckResults
        ) {
            // Without a strict sent-at timestamp the call returns capability_ignored instead of
            // the coordinator's result, even though the coordinator has already run.
            val capabilitySentAt = rawJson.strictFastCapabilityAckSentAt() ?: return "avatar_v2_capability_ignored"
            // If no pin can be acquired, the use chain yields null and execution falls through to
            // return controlResult.
            DirectChatLocalAuthorityRuntime.controller
                .acquireOperationPin(database, controlToken)
                ?.use { pin ->
                    val contactRepository = ContactRepository(database)
                    // A failed re-check returns the coordinator's result unchanged and skips the
                    // capability ingest.
                    if (!pin.isCurrent()) {
                        return controlResult
                    }
                    if (contactRepository.getContact(stablePeer) == null) {
                        return controlResult
                    }
                    if (AlneMexLocalTruthPolicy.isContactDeleted(database, stablePeer)) {
                        return controlResult
                    }
                    // The decrypt callback always returns null because the content arrives here as
                    // plaintext. A null owner tag makes checkNotNull throw an
                    // IllegalStateException.
                    ContextualMessageLocalIngestor(
                        appContext = context.applicationContext,
                        contactRepository = contactRepository,
                        conversationRepository = ConversationRepository(database),
                        messageRepository = MessageRepository(database),
                        receiptRepository = MessageReceiptRepository(database),
                        contactPreferencesStore = ContactChatPreferencesStore(context.applicationContext),
                        decryptPayload = { _: String -> null as DecryptedKasiaPayload? },
                    ).ingestAuthenticatedFastCapabilityControl(
                        content = plaintext,
                        walletAddress = walletAddress,
                        peerAddress = stablePeer,
                        wireSenderAddress = wake.fromWallet,
                        conversationId = conversationId,
                        updatedAtMillis = capabilitySentAt,
                        exactOwnerAuthorityTag =
                            checkNotNull(
                                directAuxiliaryProbeAckExactOwnerTag(
                                    ownerAddress = pin.token.walletAddress,
                                    walletBindingHash = pin.token.walletBindingHash,
                                    walletRevision = pin.token.walletRevision,
                                ),
                            ) { "Fast capability owner tag unavailable" },
                    ).also { drained ->
                        if (drained) {
                            // Both workers are queued only when the ingest returns true, and the
                            // receipt worker is bound to the pinned owner authority.
                            AlneMexReceiptRetryDrainWorker.enqueue(context.applicationContext)
                            FastReceiptRetryWorker.enqueue(
                                context.applicationContext,
                                FastReceiptOwnerAuthority.from(pin.token),
                            )
                        }
                    }
                }
        }
        // This line is also reached when the ack branch is skipped or its second pin could not be
        // acquired.
        controlResult
    } finally {
        controlAuthorityActive = false
    }
}
