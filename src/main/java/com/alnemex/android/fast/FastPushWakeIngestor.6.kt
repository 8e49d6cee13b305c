package com.alnemex.android.fast

import android.content.Context
import android.util.Log
import com.alnemex.android.chat.DirectChatIdentityPayloadClassifier
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.db.ContactRequestQuarantineRepository
import com.alnemex.android.db.ContactRequestRepository
import com.alnemex.android.db.DirectChatPeerAuthorityRuntime
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.protocol.AlneMexChatPayload
import com.alnemex.android.protocol.ParsedAlneMexChatPayload
import com.alnemex.android.wallet.DirectChatLocalAuthorityController
import com.alnemex.android.wallet.DirectChatLocalAuthorityRuntime
import com.alnemex.android.wallet.DirectChatLocalAuthorityToken
import com.alnemex.android.wallet.identity.InboundWalletIdentityDirectChatResolution
import com.alnemex.android.wallet.identity.WalletIdentityDirectChatRoutingPolicy
import com.alnemex.android.wallet.identity.WalletIdentityInboundDirectChatResolver
import java.util.concurrent.CancellationException

object FastPushWakeIngestor {
    private const val TAG = "AlneMexFastWake"

    internal suspend fun resolveInboundIdentityMaterializationRoute(
        resolver: WalletIdentityInboundDirectChatResolver,
        legacyPeerAddress: String,
        wireSenderAddress: String,
        walletNetwork: CoreNetwork,
        nowMillis: Long,
        plaintext: String?,
    ): FastInboundIdentityMaterializationRoute? {
        // A null plaintext and an unparseable payload both end up as null here, so both take the
        // legacy route below.
        val payload: ParsedAlneMexChatPayload? =
            plaintext?.let { runCatching { AlneMexChatPayload.parse(it) }.getOrNull() }
        // Only payloads whose kind allows recipient rotation go through the identity resolver.
        if (payload == null ||
            !WalletIdentityDirectChatRoutingPolicy.allowsRecipientRotation(
                DirectChatIdentityPayloadClassifier.classify(payload),
            )
        ) {
            // The legacy route uses the legacy peer address both as the peer and as the source of
            // the conversation id.
            return FastInboundIdentityMaterializationRoute(
                legacyPeerAddress,
                conversationIdForAddress(legacyPeerAddress),
            )
        }
        val resolution: InboundWalletIdentityDirectChatResolution = try {
            resolver.resolve(legacyPeerAddress, wireSenderAddress, walletNetwork, nowMillis)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Only the exception class name is logged, not its message. A null return means the
            // route was rejected; unlike the branch above, it does not fall back to the legacy
            // address.
            Log.w(TAG, "Inbound Fast identity route rejected reason=" + e.javaClass.simpleName)
            return null
        }
        // The conversation id is always derived from the resolved peer address, so the two cannot
        // point at different peers.
        return FastInboundIdentityMaterializationRoute(
            resolution.peerAddress,
            conversationIdForAddress(resolution.peerAddress),
        )
    }

    internal suspend fun materializeInboundDirectFast(
        context: Context,
        database: AlneMexDatabase,
        expectedAuthority: DirectChatLocalAuthorityToken,
        request: FastInboundDirectMaterializationRequest,
        authorityController: DirectChatLocalAuthorityController = DirectChatLocalAuthorityRuntime.controller,
        beforePeerOperationForTesting: (suspend () -> Unit)? = null,
    ): FastInboundDirectMaterializationResult {
        // This test hook runs before the per-peer operation scope is entered.
        beforePeerOperationForTesting?.invoke()
        // The gate checks, the quarantine writes and the append all run inside the per-peer scope
        // and the authority scope for expectedAuthority.
        return DirectChatPeerAuthorityRuntime.withPeerOperation(request.peerAddress) {
            authorityController.withAuthority(expectedAuthority) {
                val repository = ChatRepository(database, context)
                val requestRepository = ContactRequestRepository(database)
                val audit = AppActionAuditRepository(database)
                val quarantine = ContactRequestQuarantineRepository(database)
                // One timestamp is shared by quarantine, audit and latency, so all records from
                // this call agree on "now".
                val nowMillis = System.currentTimeMillis()
                // When the request has no separate sender address, the peer address stands in as
                // the sender.
                val senderWallet = request.senderAddress ?: request.peerAddress
                when (
                    val decision = InboundContactGate.decide(
                        ChatMessage(
                            id = request.messageId,
                            conversationId = request.conversationId,
                            senderWallet = senderWallet,
                            kind = request.messageType,
                            body = request.payload,
                            createdAtEpochMillis = request.timestampEpochMillis,
                            localWallet = request.localAddress,
                        ),
                        request.peerAddress,
                        request.localAddress,
                        requestRepository.getRequests(request.localAddress),
                        requestRepository.isDeletedContact(request.peerAddress, request.localAddress),
                        requestRepository.isBlocked(request.peerAddress, request.localAddress),
                    )
                ) {
                    InboundContactGateDecision.DroppedInvalid,
                    InboundContactGateDecision.DroppedSelfChat,
                    InboundContactGateDecision.DroppedNoMatchingRequest -> {
                        // The reason comes from the decision's class name, e.g. "DroppedSelfChat",
                        // after passing through sanitizeFailureReason.
                        return@withAuthority FastInboundDirectMaterializationResult.Rejected(
                            sanitizeFailureReason(decision::class.java.simpleName),
                        )
                    }
                    // A blocked sender's message is dropped without being stored anywhere, not
                    // even in quarantine.
                    InboundContactGateDecision.DroppedBlocked -> {
                        return@withAuthority FastInboundDirectMaterializationResult.Dropped("blocked")
                    }
                    InboundContactGateDecision.DroppedDeletedContact -> {
                        // For a deleted contact, only a reactivation request is stored and
                        // reported as Enqueued. Every other payload is quarantined and reported as
                        // Dropped.
                        if (DirectChatReactivationSignal.isReactivationRequest(request.payload)) {
                            materializeDeletedContactReactivation(
                                database = database,
                                materializationAddress = request.peerAddress,
                                identityResolution = request.identityResolution,
                                messageId = request.messageId,
                                conversationId = request.conversationId,
                                senderAddress = senderWallet,
                                payload = request.payload,
                                payloadType = request.payloadType,
                                createdAtMillis = request.timestampEpochMillis,
                                nowMillis = nowMillis,
                            )
                            return@withAuthority FastInboundDirectMaterializationResult.Enqueued
                        }
                        quarantine.append(
                            peerAddress = request.peerAddress,
                            conversationId = request.conversationId,
                            senderAddress = senderWallet,
                            externalId = request.messageId,
                            payload = request.payload,
                            payloadType = request.payloadType,
                            direction = "inbound",
                            timestampEpochMillis = request.timestampEpochMillis,
                            nowMillis = nowMillis,
                        )
                        return@withAuthority FastInboundDirectMaterializationResult.Dropped("deleted_contact")
                    }
                    // A quarantined message is kept for later but reported as Dropped, and it
                    // never reaches the chat repository.
                    InboundContactGateDecision.Quarantine -> {
                        quarantine.append(
                            peerAddress = request.peerAddress,
                            conversationId = request.conversationId,
                            senderAddress = senderWallet,
                            externalId = request.messageId,
                            payload = request.payload,
                            payloadType = request.payloadType,
                            direction = "inbound",
                            timestampEpochMillis = request.timestampEpochMillis,
                            nowMillis = nowMillis,
                        )
                        return@withAuthority FastInboundDirectMaterializationResult.Dropped("quarantined")
                    }
                    InboundContactGateDecision.Allow -> Unit
                }

                // Duplicates are ignored rather than failing the call, so a replayed wake yields
                // DuplicateAlreadySettled and writes no second audit row.
                when (
                    repository.appendInboundIgnoringDuplicate(
                        request = ChatMessageAppendRequest(
                            id = request.messageId,
                            conversationId = request.conversationId,
                            senderWallet = senderWallet,
                            kind = request.messageType,
                            body = request.payload,
                            createdAtEpochMillis = request.timestampEpochMillis,
                            status = ChatMessageStatus.Sent,
                        ),
                        localWallet = request.localAddress,
                    )
                ) {
                    ChatRepository.InboundChatMessageAppendResult.Appended -> {
                        // The audit row is written only when the message was newly appended.
                        // Latency is nowMillis minus the message timestamp: sent at 1_000_000 and
                        // received at 1_000_500 gives 500 ms. It is null when the timestamp is
                        // absent.
                        audit.append(
                            actionType = "fast_message_received",
                            peerId = request.peerAddress,
                            conversationId = request.conversationId,
                            messageId = request.messageId,
                            status = "synced",
                            summary = "Received Fast message with key derived from the shared secret.",
                            details = AppActionAuditDetails.safeFastMessageDetails(
                                envelopeId = request.envelopeId,
                                messageId = request.messageId,
                                peerAddress = request.peerAddress,
                                localAddress = request.localAddress,
                                deliveryResult = "received",
                                latencyMillis = request.timestampEpochMillis?.let { nowMillis - it },
                            ),
                            createdAtEpochMillis = nowMillis,
                        )
                        return@withAuthority FastInboundDirectMaterializationResult.Appended
                    }
                    ChatRepository.InboundChatMessageAppendResult.DuplicateAlreadySettled -> {
                        return@withAuthority FastInboundDirectMaterializationResult.DuplicateAlreadySettled
                    }
                }
            }
        }
    }

    /**
     * A deleted contact's reactivation writes a contact request and quarantines the payload under
     * the same external id. The message is not appended to the chat.
     */
    private suspend fun materializeDeletedContactReactivation(
        database: AlneMexDatabase,
        wake: FastPushWakePayload,
        conversationId: String,
        peerAddress: String = wake.fromWallet,
        senderAddress: String = wake.fromWallet,
        payload: String,
        payloadType: String,
        createdAtMillis: Long,
        nowMillis: Long,
    ) {
        val repository = ContactRequestRepository(database)
        // The request record is written before the payload is quarantined.
        repository.upsertDeletedContactReactivationRequest(
            peerAddress = peerAddress,
            localAddress = wake.toWallet,
            externalId = wake.fastMessageId,
            timestampEpochMillis = createdAtMillis,
            nowMillis = nowMillis,
        )
        val quarantine = ContactRequestQuarantineRepository(database)
        quarantine.append(
            peerAddress = peerAddress,
            conversationId = conversationId,
            senderAddress = senderAddress,
            externalId = wake.fastMessageId,
            payload = payload,
            payloadType = payloadType,
            direction = "inbound",
            timestampEpochMillis = createdAtMillis,
            nowMillis = nowMillis,
        )
    }

}
