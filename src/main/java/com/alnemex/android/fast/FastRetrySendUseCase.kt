/*
 * Retries sending a failed outbound Fast message. It checks the message's conversation peer, then
 * runs the rest under a per-peer operation from DirectChatPeerAuthorityRuntime. There it re-reads
 * the message, checks its direction, status and envelope, and captures a finalization authority
 * that must match the owner provenance. It then prepares a handoff with
 * FastLocalFinalizationCoordinator and marks the message pending. Finally it either queues the
 * message behind a blocking message or sends it through the transport.
 */
package com.alnemex.android.fast

import com.alnemex.android.db.DirectChatPeerAuthorityRuntime
import org.json.JSONObject

internal class FastRetrySendUseCase(
    private val localStore: FastRetryLocalStore,
    private val transport: FastPushTransport = FastPushClient(),
    private val finalizationHandoffStore: FastLocalFinalizationHandoffStore,
    private val isEnabled: () -> Boolean = { FastPushOutboundPolicy.allowed },
) {
    suspend fun retry(
        fastMessageId: String,
        blockedByFastMessageId: String? = null,
        requiredConnectedPeerAddress: String? = null,
        expectedAuthority: FastLocalFinalizationAuthority? = null,
    ): FastSendResult {
        // The flag is read on every call, so a disabled policy fails the retry before any store
        // lookup.
        require(isEnabled()) { "Fast Push is disabled" }
        val message = localStore.getByFastMessageId(fastMessageId)
            ?: throw IllegalArgumentException("Fast-Nachricht nicht gefunden.")
        // The peer is trimmed and lowercased, so " Peer " becomes "peer"; a missing or blank peer
        // rejects the retry.
        val peerAddress = localStore.peerAddressForConversation(message.conversationId)
            ?.trim()
            ?.lowercase()
            ?.ifEmpty { null }
            ?: throw FastLocalAuthorityRejectedException("fast_retry_peer_missing")
        // A null or blank required peer means no constraint; otherwise, after the same
        // normalization, it must equal the conversation's peer.
        requiredConnectedPeerAddress
            ?.trim()
            ?.lowercase()
            ?.ifEmpty { null }
            ?.let { connectedPeer ->
                if (connectedPeer != peerAddress) {
                    throw FastLocalAuthorityRejectedException("fast_retry_peer_mismatch")
                }
            }
        // Whatever the block returns or throws is the result of retry, so every later check runs
        // inside this peer operation.
        return DirectChatPeerAuthorityRuntime.withPeerOperation(peerAddress) {
            // Re-read the message under the peer lock; it may have changed since the first lookup.
            val currentMessage = localStore.getByFastMessageId(fastMessageId)
                ?: throw FastLocalAuthorityRejectedException("fast_retry_message_disappeared")
            val currentPeer = localStore.peerAddressForConversation(currentMessage.conversationId)
                ?.trim()
                ?.lowercase()
                ?.ifEmpty { null }
            // A remapped conversation, or a peer that is now missing (null never equals the
            // non-null first peer), rejects the retry rather than sending to a different peer.
            val peerEvidenceChanged = currentMessage.fastMessageId != message.fastMessageId ||
                currentMessage.conversationId != message.conversationId ||
                currentPeer != peerAddress
            if (peerEvidenceChanged) {
                throw FastLocalAuthorityRejectedException(
                    "fast_retry_peer_authority",
                )
            }
            // Both checks ignore case and surrounding spaces.
            require(currentMessage.direction.trim().equals("outbound", ignoreCase = true)) {
                "Nur ausgehende Fast-Nachrichten koennen erneut gesendet werden."
            }
            require(
                currentMessage.status.trim().equals(FastMessageStatus.Failed.wireValue, ignoreCase = true),
            ) { "Nur fehlgeschlagene Fast-Nachrichten koennen erneut gesendet werden." }
            // The envelope is stored as JSON text, and malformed text makes the JSONObject
            // constructor throw.
            val envelope = FastMessageEnvelope.fromJson(JSONObject(currentMessage.encryptedEnvelope))
            require(envelope.fastMessageId == currentMessage.fastMessageId) {
                "Fast-Envelope passt nicht zur lokalen Nachricht."
            }
            // Reference delivery is passed to prepare as referenceAttachment.
            val isFallback = envelope.deliveryKind == FastMessageDeliveryKind.Reference

            val ownerProvenance = finalizationHandoffStore.messageOwnerProvenance(currentMessage.fastMessageId)
                ?: throw FastLocalAuthorityRejectedException("fast_retry_owner_provenance_missing")
            val ownerAddress = ownerProvenance.authority.ownerAddress
            // A caller-supplied expected authority takes precedence over the provenance authority
            // for the capture.
            val authority = localStore.captureFinalizationAuthority(
                ownerAddress,
                expectedAuthority ?: ownerProvenance.authority,
            ) ?: throw FastLocalAuthorityRejectedException("retry_capture_authority")
            // Since the result must equal both, an expected authority that differs from the
            // provenance authority always fails here.
            if (authority != ownerProvenance.authority ||
                (expectedAuthority != null && authority != expectedAuthority)
            ) {
                throw FastLocalAuthorityRejectedException("retry_expected_authority")
            }

            val coordinator = FastLocalFinalizationCoordinator(
                handoffStore = finalizationHandoffStore,
                localStore = localStore,
                transport = transport,
            )
            val handoff = coordinator.prepare(
                fastMessageId = currentMessage.fastMessageId,
                authority = authority,
                wireSenderAddress = envelope.fromWallet,
                wireRecipientAddress = envelope.toWallet,
                referenceAttachment = isFallback,
                transientControl = ownerProvenance.transientControl,
                blockedByFastMessageId = blockedByFastMessageId,
                requiredConnectedPeerAddress = peerAddress,
            )
            try {
                // A null result is rejected the same way as AuthorityRejected.
                val adopted = when (val pending = localStore.markPending(envelope.fastMessageId, authority)) {
                    is FastLocalPendingResult.Applied -> pending.authority
                    FastLocalPendingResult.AuthorityRejected, null ->
                        throw FastLocalAuthorityRejectedException("retry_mark_pending")
                }
                if (adopted != authority) {
                    throw FastLocalAuthorityRejectedException("retry_pending_authority_changed")
                }
            } catch (error: Throwable) {
                coordinator.discardPreparedIntent(handoff)
                throw error
            }

            // A blocked handoff is not sent now: the drain is scheduled without this message id,
            // and the caller gets LocallyQueued.
            if (handoff.blockedByFastMessageId != null) {
                coordinator.scheduleDrain(authority)
                return@withPeerOperation FastSendResult.LocallyQueued(
                    fastMessageId = envelope.fastMessageId,
                    failureClass = "CapabilityBootstrapQueued",
                )
            }

            // Otherwise the drain is scheduled for this message, and the direct transport send's
            // result is returned.
            coordinator.scheduleDrain(authority, envelope.fastMessageId)
            return@withPeerOperation coordinator.sendPreparedTransport(handoff, envelope)
        }
    }
}
