package com.alnemex.android.chat

import android.content.Context
import android.util.Log
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.db.ContactConnectionEligibilityPolicy
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.ContactRequestMessagingGate
import com.alnemex.android.db.ContactRequestQuarantineRepository
import com.alnemex.android.db.ContactRequestRepository
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.db.GroupRepository
import com.alnemex.android.db.MessageRepository
import com.alnemex.android.protocol.ContactRequestPayloadCodec
import com.alnemex.android.protocol.DecryptedKasiaPayload
import com.alnemex.android.protocol.AlneMexChatPayload
import com.alnemex.android.protocol.AlneMexChatPayloadKind
import com.alnemex.android.protocol.AlneMexGroupPayload
import com.alnemex.android.push.AlneMexPeerActivitySignal
import com.alnemex.android.push.AlneMexPeerActivityStore
import com.alnemex.android.wallet.WalletAddressSurface
import com.alnemex.android.wallet.identity.WalletIdentityDirectChatRoutingPolicy
import com.alnemex.android.wallet.identity.WalletIdentityDirectChatRuntime
import com.alnemex.android.wallet.identity.WalletIdentityInboundDirectChatResolver
import com.alnemex.android.wallet.identity.WalletIdentitySurfaceBindingMode
import kotlin.coroutines.cancellation.CancellationException

/**
 * Writes one indexer contextual message into local storage. Only decryptPayload and the three core
 * repositories are required; every other collaborator that is null makes its step a no-op.
 */
internal class ContextualMessageLocalIngestor(
    private val appContext: Context? = null,
    private val contactRepository: ContactRepository,
    private val conversationRepository: ConversationRepository,
    val messageRepository: MessageRepository,
    private val contactRequestRepository: ContactRequestRepository? = null,
    private val contactRequestQuarantineRepository: ContactRequestQuarantineRepository? = null,
    private val groupRepository: GroupRepository? = null,
    private val contactPreferencesStore: ContactChatPreferencesStore? = null,
    private val onStableMessageStored: (suspend (String) -> Unit)? = null,
    private val inboundIdentityResolver: WalletIdentityInboundDirectChatResolver? = null,
    private val decryptPayload: (String) -> DecryptedKasiaPayload?,
) {

    /**
     * Returns an outcome whose count is 1 only when a row was newly written (message or group
     * event). Throws if direction is not inbound or outbound, even for an already processed txId,
     * because validation runs before the dedup check.
     */
    internal suspend fun ingestWithOutcome(
        message: IndexerContextualMessage,
        walletAddress: String?,
        peerAddress: String?,
        direction: String,
        walletNetwork: CoreNetwork? = null,
        decryptedPayload: DecryptedKasiaPayload? = null,
        requireDecryptable: Boolean = true,
    ): ContextualMessageIngestOutcome {
        val normalizedDirection = direction.trim().lowercase()
        require(normalizedDirection == "inbound" || normalizedDirection == "outbound") {
            "Contextual direction must be inbound or outbound."
        }
        // A txId the repository rejects returns the same (0, false) outcome as an undecryptable
        // message.
        if (!messageRepository.shouldProcessIndexerTxId(message.txId)) return ContextualMessageIngestOutcome(0, false)
        var decrypted = decryptedPayload
        val alias = message.alias.takeIf { it.isNotBlank() }
        // Without an explicit peer, outbound messages use a "contextual:" key built from the
        // alias, or from aliasHex when the alias is blank.
        var resolvedPeerAddress = peerAddress ?: if (normalizedDirection == "inbound") {
            message.sender
        } else {
            alias?.let { "contextual:$it" } ?: "contextual:${message.aliasHex}"
        }
        var conversationId = conversationIdForAddress(resolvedPeerAddress)
        // For outbound this is walletAddress and may be null.
        var senderAddress = if (normalizedDirection == "outbound") walletAddress else resolvedPeerAddress
        val createdAtMillis = blockTimeToMillis(message.blockTime)
        val encodedPayload = IndexerChatClient.contextualPayloadEnvelope(message)
        if (decrypted == null) decrypted = decryptPayload(encodedPayload)
        // With requireDecryptable false, processing continues with no plaintext and ends in a
        // placeholder row.
        if (requireDecryptable && decrypted == null) return ContextualMessageIngestOutcome(0, false)
        // Receipts are checked first and use the peer and conversation derived from the message,
        // before any identity rotation below.
        val receiptOutcome = decrypted?.plaintext?.let { plaintext ->
            applyInternalReceiptPayload(plaintext, normalizedDirection == "inbound") { targetTxId, receiptStatus ->
                messageRepository.applyInternalReceipt(
                    conversationId,
                    resolvedPeerAddress,
                    targetTxId,
                    receiptStatus,
                    message.txId,
                    createdAtMillis,
                )
            }
        } ?: InternalReceiptApplyOutcome.NotReceipt
        val appliedInternalPayload = when (receiptOutcome) {
            InternalReceiptApplyOutcome.Applied -> return ContextualMessageIngestOutcome(0, true)
            // A receipt whose target is not stored yet reports false, unlike an applied receipt.
            InternalReceiptApplyOutcome.PendingTarget -> return ContextualMessageIngestOutcome(0, false)
            InternalReceiptApplyOutcome.NotReceipt -> decrypted?.plaintext?.let { plaintext ->
                applyInternalContextualPayload(
                    plaintext,
                    alias,
                    conversationId,
                    resolvedPeerAddress,
                    message.sender,
                    walletAddress,
                    walletNetwork,
                    normalizedDirection,
                    message.txId,
                    createdAtMillis,
                )
            } ?: false
        }
        if (appliedInternalPayload) return ContextualMessageIngestOutcome(0, true)
        // Group events return from this block, so they skip identity rotation, the reset cutoff,
        // deletion checks and request gating.
        val groupEvent = decrypted?.plaintext?.let { AlneMexGroupPayload.parseOrNull(it) }
        if (groupEvent != null) {
            contactPreferencesStore?.markModernAlneMexSignal(
                resolvedPeerAddress,
                alias,
                createdAtMillis,
                "group_event_sender",
            )
            // Drops the own wallet, ignoring case, so it never gets a participant signal. A null
            // walletAddress removes nothing.
            val groupParticipants = groupEvent.participants.filterNot { it.equals(walletAddress, ignoreCase = true) }
            groupParticipants.forEach { participant ->
                contactPreferencesStore?.markModernAlneMexSignal(
                    participant,
                    null,
                    createdAtMillis,
                    "group_participant_seen",
                )
            }
            val inserted = groupRepository?.ingestEvent(
                groupEvent,
                walletAddress,
                if (normalizedDirection == "outbound") walletAddress else resolvedPeerAddress,
                message.txId,
                createdAtMillis,
            ) ?: false
            // Activity is recorded only for newly inserted inbound group messages. It prefers the
            // event's own actor and timestamp over the transport values.
            if (inserted && normalizedDirection == "inbound" && groupEvent.isMessage()) {
                appContext?.let {
                    AlneMexPeerActivityStore(it).record(
                        walletAddress,
                        groupEvent.actorAddress ?: resolvedPeerAddress,
                        groupEvent.createdAtMillis ?: createdAtMillis,
                        AlneMexPeerActivitySignal.VisibleInboundNormalMessage,
                    )
                }
            }
            return ContextualMessageIngestOutcome(if (inserted) 1 else 0, true)
        }
        val parsedPayload = decrypted?.plaintext?.let { AlneMexChatPayload.parse(it) }
        val isContactRequestPayload = ContactRequestPayloadCodec.isContactRequestType(parsedPayload?.type)
        // Payloads that allow recipient rotation are routed to the peer behind the wallet identity.
        if (
            normalizedDirection == "inbound" &&
            parsedPayload != null &&
            WalletIdentityDirectChatRoutingPolicy.allowsRecipientRotation(
                DirectChatIdentityPayloadClassifier.classify(parsedPayload),
            )
        ) {
            // An injected resolver wins over one built from appContext. If neither exists or
            // walletNetwork is null, the peer is kept unchanged.
            val resolver = inboundIdentityResolver
                ?: appContext?.let { WalletIdentityDirectChatRuntime.inboundResolver(it, WalletAddressSurface.Chat) }
            if (resolver != null && walletNetwork != null) {
                val resolution = try {
                    resolver.resolve(
                        resolvedPeerAddress,
                        message.sender,
                        walletNetwork,
                        System.currentTimeMillis(),
                    )
                } catch (cancellation: CancellationException) {
                    // Cancellation is rethrown so a cancelled coroutine is not logged and counted
                    // as a rejected route.
                    throw cancellation
                } catch (throwable: Throwable) {
                    Log.w(
                        "AlneMexIdentityIngest",
                        "Inbound identity route rejected tx=${message.txId.take(16)} reason=${throwable.javaClass.simpleName}",
                    )
                    // A failed resolution drops the message but still reports true.
                    return ContextualMessageIngestOutcome(0, true)
                }
                resolvedPeerAddress = resolution.peerAddress
                // The conversation is recomputed so the reset, deletion and gating checks below
                // use the rotated peer.
                conversationId = conversationIdForAddress(resolvedPeerAddress)
                senderAddress = when (resolution.mode) {
                    WalletIdentitySurfaceBindingMode.ContactCurrent,
                    WalletIdentitySurfaceBindingMode.ContactGracePrevious -> resolvedPeerAddress
                    else -> resolvedPeerAddress
                }
            }
        }
        // Messages older than the peer's last reset are dropped unless they carry a contact request.
        val peerResetAtMillis = contactRequestRepository?.peerResetAtMillis(resolvedPeerAddress)
        // Inclusive cutoff: a message stamped exactly at the reset time is also dropped.
        if (peerResetAtMillis != null && createdAtMillis <= peerResetAtMillis && !isContactRequestPayload) {
            return ContextualMessageIngestOutcome(0, true)
        }
        if (
            normalizedDirection == "inbound" &&
            applyAlneMexCapabilityInvite(
                decrypted?.plaintext,
                alias,
                conversationId,
                resolvedPeerAddress,
                walletAddress,
                message.txId,
                createdAtMillis,
            )
        ) {
            // An inbound capability invite is consumed here and never stored as a chat row.
            return ContextualMessageIngestOutcome(0, true)
        }
        // Runs before the deletion and gating checks, so quarantined or dropped messages still
        // update protocol signals.
        rememberProtocolSignal(resolvedPeerAddress, alias, decrypted, parsedPayload, createdAtMillis)
        // The indexer alias is only stored when the peer was derived from the message itself.
        val storedAlias = if (peerAddress != null) null else alias
        // A locally deleted conversation never gets a row. Only an inbound reactivation payload
        // leaves a trace, as a request plus a quarantined copy.
        if (conversationRepository.isLocallyDeleted(conversationId, resolvedPeerAddress)) {
            if (
                normalizedDirection == "inbound" &&
                isDeletedContactReactivationPayload(parsedPayload, decrypted?.plaintext)
            ) {
                // Both timestamp arguments receive the message time.
                contactRequestRepository?.upsertDeletedContactReactivationRequest(
                    resolvedPeerAddress,
                    walletAddress,
                    message.txId,
                    createdAtMillis,
                    createdAtMillis,
                )
                // The stored body falls back from the non-blank raw payload to the plaintext, then
                // to an empty string.
                contactRequestQuarantineRepository?.append(
                    resolvedPeerAddress,
                    conversationId,
                    resolvedPeerAddress,
                    message.txId,
                    parsedPayload?.raw?.takeIf { it.isNotBlank() } ?: decrypted?.plaintext ?: "",
                    parsedPayload?.payloadType ?: "alnemex/indexer-contextual",
                    normalizedDirection,
                    createdAtMillis,
                )
            }
            return ContextualMessageIngestOutcome(0, true)
        }
        val messagingGate = contactRequestRepository?.messagingGateForPeer(resolvedPeerAddress)
        // A normal message from an unknown peer without any request opens a reactivation request instead.
        val needsReactivationRequest =
            normalizedDirection == "inbound" &&
                parsedPayload?.kind != AlneMexChatPayloadKind.Internal &&
                !isContactRequestPayload &&
                messagingGate == ContactRequestMessagingGate.NoRequest &&
                !ContactConnectionEligibilityPolicy.isConnected(contactRepository.getContact(resolvedPeerAddress)) &&
                !messageRepository.hasEstablishedMessages(conversationId)
        if (needsReactivationRequest) {
            contactRequestRepository?.upsertDeletedContactReactivationRequest(
                resolvedPeerAddress,
                walletAddress,
                message.txId,
                createdAtMillis,
                createdAtMillis,
            )
            contactRequestQuarantineRepository?.append(
                resolvedPeerAddress,
                conversationId,
                resolvedPeerAddress,
                message.txId,
                parsedPayload?.raw?.takeIf { it.isNotBlank() } ?: decrypted?.plaintext ?: "",
                parsedPayload?.payloadType ?: "alnemex/indexer-contextual",
                normalizedDirection,
                createdAtMillis,
            )
            return ContextualMessageIngestOutcome(0, true)
        }
        // If contactRequestRepository is null, the "== true" check treats messaging as not
        // blocked.
        if (
            normalizedDirection == "inbound" &&
            parsedPayload?.kind != AlneMexChatPayloadKind.Internal &&
            !isContactRequestPayload &&
            contactRequestRepository?.isNormalMessagingBlocked(resolvedPeerAddress) == true &&
            !messageRepository.hasEstablishedMessages(conversationId)
        ) {
            // Blocked messages are quarantined only when the repository asks for it; otherwise
            // they are dropped with no trace.
            if (contactRequestRepository?.shouldQuarantineInboundNormalMessage(resolvedPeerAddress) == true) {
                contactRequestQuarantineRepository?.append(
                    resolvedPeerAddress,
                    conversationId,
                    resolvedPeerAddress,
                    message.txId,
                    parsedPayload?.raw?.takeIf { it.isNotBlank() } ?: decrypted?.plaintext ?: "",
                    parsedPayload?.payloadType ?: "alnemex/indexer-contextual",
                    normalizedDirection,
                    createdAtMillis,
                )
            }
            return ContextualMessageIngestOutcome(0, true)
        }
        // Storing a message rewrites the contact with blocked = false and unarchives the
        // conversation.
        contactRepository.upsertContact(resolvedPeerAddress, storedAlias, blocked = false)
        conversationRepository.upsertConversation(
            conversationId,
            resolvedPeerAddress,
            storedAlias,
            lastMessageAtMillis = createdAtMillis,
            archived = false,
        )
        // The fixed placeholder text is used when there is no parsed payload or its raw body is
        // blank, for example with requireDecryptable false.
        val stored = messageRepository.addOrReplacePushPlaceholder(
            conversationId,
            senderAddress,
            message.txId,
            parsedPayload?.raw?.takeIf { it.isNotBlank() } ?: if (normalizedDirection == "outbound") {
                "Nachricht gesendet. Indexer-Bestaetigung liegt vor."
            } else {
                "Neue verschluesselte Nachricht empfangen. Vollstaendige Synchronisierung folgt."
            },
            parsedPayload?.payloadType ?: "alnemex/indexer-contextual",
            normalizedDirection,
            createdAtMillis,
        )
        // Contact requests are stored but never fire the stable-message callback or a peer
        // activity record.
        val isStableVisibleMessage = isStableVisibleAlneMexMessage(parsedPayload) && !isContactRequestPayload
        if (stored && isStableVisibleMessage) {
            onStableMessageStored?.invoke(resolvedPeerAddress)
            if (normalizedDirection == "inbound") {
                appContext?.let {
                    AlneMexPeerActivityStore(it).record(
                        walletAddress,
                        resolvedPeerAddress,
                        createdAtMillis,
                        AlneMexPeerActivitySignal.VisibleInboundNormalMessage,
                    )
                }
            }
        }
        return ContextualMessageIngestOutcome(if (stored) 1 else 0, true)
    }

}
