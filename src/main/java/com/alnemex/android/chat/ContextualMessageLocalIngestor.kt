/*
 * Turns decrypted contextual chain messages and fast control payloads into local state: contacts,
 * conversations, messages, receipts, group events, contact requests, relay grants, profile avatars
 * and protocol signals. ingest and ingestWithOutcome decrypt a message and try, in order, a
 * receipt, an internal control payload, a group event, identity rerouting, the peer reset cutoff,
 * a capability invite and the messaging gates before a visible message is stored. Contact request
 * payloads from either entry point end in applyContactRequestPayload, which runs under a per-peer
 * operation guard and may answer an active live invite at once. Top-level helpers parse receipt
 * targets, pick the delete acknowledgement transport and send control payloads over the chain or
 * the fast path.
 */
package com.alnemex.android.chat

import android.content.Context
import android.util.Log
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.ContactConnectionEligibilityPolicy
import com.alnemex.android.db.ContactConnectionKind
import com.alnemex.android.db.ContactInviteChainRequestBinding
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.ContactRequestDirection
import com.alnemex.android.db.ContactRequestEntity
import com.alnemex.android.db.ContactRequestMessagingGate
import com.alnemex.android.db.ContactRequestQuarantineRepository
import com.alnemex.android.db.ContactRequestRepository
import com.alnemex.android.db.ContactRequestStatus
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.db.DirectChatPeerAuthorityRuntime
import com.alnemex.android.db.GroupRepository
import com.alnemex.android.db.MessageEntity
import com.alnemex.android.db.MessageReceiptRepository
import com.alnemex.android.db.MessageRepository
import com.alnemex.android.db.OutboxRepository
import com.alnemex.android.fast.FastTextSendUseCase
import com.alnemex.android.profile.AlneMexProfileStore
import com.alnemex.android.profile.AlneMexRemoteProfileAvatar
import com.alnemex.android.profile.ProfileAvatarPayload
import com.alnemex.android.protocol.AlneMexChatPayload
import com.alnemex.android.protocol.AlneMexChatPayloadKind
import com.alnemex.android.protocol.AlneMexGroupPayload
import com.alnemex.android.protocol.AlneMexReceiptState
import com.alnemex.android.protocol.ContactInviteV2IngressGate
import com.alnemex.android.protocol.ContactInviteV2LiveRegistry
import com.alnemex.android.protocol.ContactInviteV2Mode
import com.alnemex.android.protocol.ContactRequestOpenPayload
import com.alnemex.android.protocol.ContactRequestPayload
import com.alnemex.android.protocol.ContactRequestPayloadCodec
import com.alnemex.android.protocol.ContactRequestRequestPayload
import com.alnemex.android.protocol.ContactRequestRetractPayload
import com.alnemex.android.protocol.ContactRequestResponsePayload
import com.alnemex.android.protocol.ContextualAliasPolicy
import com.alnemex.android.protocol.DecryptedKasiaPayload
import com.alnemex.android.protocol.Hex
import com.alnemex.android.protocol.KasiaPayloadType
import com.alnemex.android.protocol.ParsedAlneMexChatPayload
import com.alnemex.android.protocol.RelayPayloadCredentialCipher
import com.alnemex.android.push.AlneMexPeerActivitySignal
import com.alnemex.android.push.AlneMexPeerActivityStore
import com.alnemex.android.push.AlneMexPushPostCommitEffectSink
import com.alnemex.android.ui.wallet.ContactRequestKasBalanceState
import com.alnemex.android.ui.wallet.createContactRequestKasBalanceChecker
import com.alnemex.android.wallet.KaspaAddress
import com.alnemex.android.wallet.KaspaAddressType
import com.alnemex.android.wallet.WalletAddressSurface
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.identity.WalletIdentityDirectChatRoutingPolicy
import com.alnemex.android.wallet.identity.WalletIdentityDirectChatRuntime
import com.alnemex.android.wallet.identity.WalletIdentityInboundDirectChatResolver
import com.alnemex.android.wallet.identity.WalletIdentityInboundProfileResolver
import com.alnemex.android.wallet.identity.WalletIdentityProfileRuntime
import com.alnemex.android.wallet.identity.WalletIdentitySurfaceBindingMode
import java.security.MessageDigest
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlin.text.Charsets
import org.json.JSONObject

/**
 * Most collaborators are nullable, and the step that needs one is skipped when it is absent: with
 * no contactRequestRepository, contact request payloads change nothing, and with no
 * enqueueControlPayload, no delete acknowledgement is sent. decryptPayload is the only required
 * function. contactRequestChainFundingPreflight, when present, replaces the wallet balance check.
 * prepareLiveAcceptedResponse must finish before a live invite is marked accepted locally.
 */
class ContextualMessageLocalIngestor internal constructor(
    private val appContext: Context? = null,
    private val contactRepository: ContactRepository,
    private val conversationRepository: ConversationRepository,
    val messageRepository: MessageRepository,
    internal val receiptRepository: MessageReceiptRepository? = null,
    private val contactRequestRepository: ContactRequestRepository? = null,
    private val contactRequestQuarantineRepository: ContactRequestQuarantineRepository? = null,
    private val groupRepository: GroupRepository? = null,
    private val relayDataServerSettingsStore: RelayDataServerSettingsStore? = null,
    internal val profileStore: AlneMexProfileStore? = null,
    private val contactPreferencesStore: ContactChatPreferencesStore? = null,
    private val enqueueControlPayload: (suspend (ConversationControlPayload) -> Unit)? = null,
    private val prepareLiveAcceptedResponse: (
        suspend (ConversationControlPayload) -> ContactInviteLiveAcceptedResponseProof
    )? = null,
    private val contactRequestChainFundingPreflight: (
        suspend (String) -> ContactRequestKasBalanceState
    )? = null,
    private val onContactRequestChainFundingBlocked: (
        suspend (ContactRequestKasBalanceState) -> Unit
    )? = null,
    private val onAlneMexCapabilityInviteVerified: (suspend (String) -> Unit)? = null,
    private val onStableMessageStored: (suspend (String) -> Unit)? = null,
    private val inboundIdentityResolver: WalletIdentityInboundDirectChatResolver? = null,
    private val inboundProfileResolver: WalletIdentityInboundProfileResolver? = null,
    private val decryptPayload: (String) -> DecryptedKasiaPayload?,
    private val postCommitEffectSink: AlneMexPushPostCommitEffectSink? = null,
) {
    // Tag strings for log output about identity routing and receipts.
    private companion object {
        const val identityLogTag = "AlneMexIdentityIngest"
        const val receiptLogTag = "AlneMexReceipt"
    }

    // Used only by the last line of applyInternalContextualPayload. A JSON type found here that no
    // earlier branch handled still counts as internal and is never stored as a visible message.
    // For example, "translation_request_v1" returns true and changes nothing. Receipt types listed
    // here normally never reach that point, because applyInternalReceiptPayload already claims
    // every type whose name contains "receipt".
    private val internalPayloadTypes = setOf(
        "relay_receipt_v1",
        "relay_file_receipt_v1",
        "file_receipt_v1",
        "seen_receipt_v1",
        "msg_delete_v1",
        "message_delete_v1",
        "msg_delete_ack_v1",
        "message_delete_ack_v1",
        "relay_access_grant_v1",
        "relay_access_revoke_v1",
        "relay_access_release_v1",
        "profile_avatar_v1",
        "translation_request_v1",
        "translation_result_v1",
        "contact_request_open_v1",
        "contact_request_v1",
        "contact_request_response_v1",
        "contact_request_retract_v1",
        "contact_request_quarantine_ack_v1",
        "contact_request_hint_v1",
    )

    /**
     * Applies an authenticated alnemex capability ack or probe control payload discovered
     * at the owner admission boundary. Any other payload type is rejected.
     */
    suspend fun ingestAuthenticatedFastCapabilityControl(
        content: String,
        walletAddress: String,
        peerAddress: String,
        wireSenderAddress: String,
        conversationId: String,
        updatedAtMillis: Long,
        exactOwnerAuthorityTag: String?,
    ): Boolean {
        // Content that is not JSON gives null, and any type other than the two capability types
        // fails takeIf. Both cases return false and apply nothing. applyInternalContextualPayload
        // parses the same JSON again.
        runCatching { JSONObject(content).optString("type") }.getOrNull()
            ?.takeIf { it == "alnemex_capability_ack_v1" || it == "alnemex_capability_probe_v1" }
            ?: return false
        // The payload is treated as inbound with an empty source transaction id and no network, so
        // the identity and avatar resolvers never run here. The caller's exactOwnerAuthorityTag is
        // passed on, and it is what lets a matching ack promote an address-only contact.
        return applyInternalContextualPayload(
            content = content,
            alias = null,
            conversationId = conversationId,
            peerAddress = peerAddress,
            wireSenderAddress = wireSenderAddress,
            walletAddress = walletAddress,
            walletNetwork = null,
            direction = "inbound",
            sourceTxId = "",
            updatedAtMillis = updatedAtMillis,
            exactOwnerAuthorityTag = exactOwnerAuthorityTag,
        )
    }

    /**
     * Applies a single immediately discovered contact invite control payload.
     * Live acceptance is disabled on this path.
     */
    suspend fun ingestFastContactInviteControl(
        content: String,
        walletAddress: String,
        peerAddress: String,
        conversationId: String,
        sourceTxId: String,
        updatedAtMillis: Long,
        authenticatedEnvelopeDigest: String? = null,
    ): Boolean {
        // Content the codec cannot read as a contact request returns false, so the caller can
        // handle it another way. A v2 invite that the ingress gate drops returns true, meaning it
        // was consumed.
        val parsed = ContactRequestPayloadCodec.parse(content) ?: return false
        if (shouldDropContactInviteV2(parsed)) return true

        // Only responses are checked against the locally known requests for this peer.
        val responseBoundaryRows = if (parsed is ContactRequestResponsePayload) {
            contactRequestRepository?.listForPeer(peerAddress).orEmpty()
        } else {
            emptyList()
        }
        // The expected-inbound policy checks the payload against this wallet, the peer and, for
        // responses, the peer's stored request rows. A payload that does not fit is reported as
        // not applied.
        if (!FastContactInviteControlPolicy.isExpectedInbound(
                parsed,
                walletAddress,
                peerAddress,
                responseBoundaryRows,
            )
        ) {
            return false
        }

        // Keep the digest only when it is a 64-character lowercase hex string.
        val trustedDigest = authenticatedEnvelopeDigest
            ?.trim()
            ?.lowercase(Locale.US)
            ?.takeIf { it.matches(Regex("^[0-9a-f]{64}$")) }
        // requiresChainFunding is false, so the live auto-accept branch in
        // applyContactRequestPayloadPeerLocked never runs from here. A valid digest becomes the
        // capability evidence id, and a stored request written with evidence is not kept
        // provisional.
        applyContactRequestPayload(
            payload = parsed,
            walletAddress = walletAddress,
            peerAddress = peerAddress,
            conversationId = conversationId,
            sourceTxId = sourceTxId,
            updatedAtMillis = updatedAtMillis,
            requiresChainFunding = false,
            authenticatedCapabilityEvidenceId = trustedDigest,
        )
        // True even when applyContactRequestPayload returns early, for example when there is no
        // contact request repository or the peer address is blank.
        return true
    }

    // Returns how many messages were stored, 0 or 1, with requireDecryptable left true. Here the
    // peer address is required, so the peer is never derived from the message.
    suspend fun ingest(
        message: IndexerContextualMessage,
        walletAddress: String,
        peerAddress: String,
        direction: String,
        walletNetwork: CoreNetwork? = null,
        decryptedPayload: DecryptedKasiaPayload? = null,
    ): Int = ingestWithOutcome(
        message = message,
        walletAddress = walletAddress,
        peerAddress = peerAddress,
        direction = direction,
        walletNetwork = walletNetwork,
        decryptedPayload = decryptedPayload,
    ).inserted

    // The outcome holds the inserted count and a handled flag. Checked return by return, handled
    // is false only when the transaction id should not be processed, when a required decryption
    // fails, or when a receipt's target message is not stored yet. Every other path, including
    // silent drops, reports true.
    internal suspend fun ingestWithOutcome(
        message: IndexerContextualMessage,
        walletAddress: String,
        peerAddress: String?,
        direction: String,
        walletNetwork: CoreNetwork? = null,
        decryptedPayload: DecryptedKasiaPayload? = null,
        requireDecryptable: Boolean = true,
    ): ContextualMessageIngestOutcome {
        // Case and surrounding spaces are ignored, so " Inbound" is accepted. Any other value
        // makes require throw IllegalArgumentException before anything is written.
        val normalizedDirection = direction.trim().lowercase()
        require(normalizedDirection == "inbound" || normalizedDirection == "outbound") {
            "Contextual direction must be inbound or outbound."
        }
        // The message repository decides whether this indexer transaction id is still to be
        // processed. A repeat returns at once, and nothing is applied twice.
        if (!messageRepository.shouldProcessIndexerTxId(message.txId)) return ContextualMessageIngestOutcome(0, false)
        var decrypted = decryptedPayload
        val alias = message.alias.takeIf { it.isNotBlank() }
        // An explicit peer wins. Otherwise inbound uses the chain sender, and outbound uses
        // "contextual:" plus the alias, or plus aliasHex when the alias is blank. For example,
        // alias "bob" gives "contextual:bob".
        var resolvedPeerAddress = peerAddress ?: if (normalizedDirection == "inbound") {
            message.sender
        } else {
            alias?.let { "contextual:$it" } ?: "contextual:${message.aliasHex}"
        }
        // The conversation id is a hash of the peer, so the same address in any letter case gives
        // the same id. It is recomputed if identity routing later replaces the peer.
        var conversationId = conversationIdForAddress(resolvedPeerAddress)
        // For outbound this is walletAddress.
        var senderAddress = if (normalizedDirection == "outbound") walletAddress else resolvedPeerAddress
        // A block time of 1700000000 is below 10^10, so it becomes 1700000000000 ms. A missing
        // block time falls back to the current clock.
        val createdAtMillis = blockTimeToMillis(message.blockTime)
        // The envelope is only decrypted when the caller did not pass a decrypted payload. A null
        // envelope leaves decrypted null.
        val encodedPayload = IndexerChatClient.contextualPayloadEnvelope(message)
        if (decrypted == null) decrypted = encodedPayload?.let(decryptPayload)
        if (requireDecryptable && decrypted == null) return ContextualMessageIngestOutcome(0, false)
        // Receipts are checked before anything else. Inbound receipts store each target through
        // receiptIngested. Outbound ones pass retryMissingTargets as false, so they are accepted
        // as Applied without storing anything.
        val receiptOutcome = decrypted?.plaintext?.let { plaintext ->
            applyInternalReceiptPayload(plaintext, normalizedDirection == "inbound") { targetTxId, receiptStatus ->
                receiptIngested(
                    conversationId,
                    resolvedPeerAddress,
                    message,
                    createdAtMillis,
                    targetTxId,
                    receiptStatus,
                )
            }
        } ?: InternalReceiptApplyOutcome.NotReceipt
        // Applied means consumed. PendingTarget reports unhandled so the same transaction can be
        // processed again once the target message exists.
        val appliedInternalPayload = when (receiptOutcome) {
            InternalReceiptApplyOutcome.Applied -> return ContextualMessageIngestOutcome(0, true)
            InternalReceiptApplyOutcome.PendingTarget -> return ContextualMessageIngestOutcome(0, false)
            // The chain sender is passed as the wire sender, and exactOwnerAuthorityTag is null. A
            // capability ack arriving this way can therefore mark the probe ack but never promote
            // the contact.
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
                    null,
                )
            } ?: false
        }
        // Internal payloads never create a visible message, whether or not they changed anything.
        if (appliedInternalPayload) return ContextualMessageIngestOutcome(0, true)
        // Group events are claimed next. Every path through this block returns, so group payloads
        // never reach the direct-chat gates below.
        val groupEvent = decrypted?.plaintext?.let { AlneMexGroupPayload.parseOrNull(it) }
        if (groupEvent != null) {
            contactPreferencesStore?.markModernAlneMexSignal(
                resolvedPeerAddress,
                alias,
                createdAtMillis,
                "group_event_sender",
            )
            // The wallet's own address is removed case-insensitively, so only other members are
            // marked as seen with the modern protocol.
            val groupParticipants = groupEvent.participants.filterNot { it.equals(walletAddress, ignoreCase = true) }
            groupParticipants.forEach { participant ->
                contactPreferencesStore?.markModernAlneMexSignal(
                    participant,
                    null,
                    createdAtMillis,
                    "group_participant_seen",
                )
            }
            // The actor passed on is this wallet for outbound events and the peer for inbound
            // ones. With no group repository, inserted is false but the event still counts as
            // handled.
            val inserted = groupRepository?.ingestEvent(
                groupEvent,
                walletAddress,
                if (normalizedDirection == "outbound") walletAddress else resolvedPeerAddress,
                message.txId,
                createdAtMillis,
            ) ?: false
            // Peer activity is recorded only for a newly inserted inbound group message. It uses
            // the event's actor and time when present, and falls back to the chain peer and block
            // time.
            if (inserted && normalizedDirection == "inbound" && groupEvent.isMessage) {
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
        // A null parse leaves parsedPayload null. Every later check then treats the message as a
        // plain, non-contact-request payload.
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
            // The injected resolver is preferred, and one is built from the app context otherwise.
            // Rerouting happens only when a resolver and a wallet network are both available.
            // Otherwise the peer from the message stays in place.
            val resolver = inboundIdentityResolver
                ?: appContext?.let { WalletIdentityDirectChatRuntime.inboundResolver(it, WalletAddressSurface.Chat) }
            if (resolver != null && walletNetwork != null) {
                // Cancellation is rethrown so coroutine cancellation still propagates. Any other
                // resolver failure drops the message as handled, and the log shows only the first
                // 16 characters of the transaction id.
                val resolution = try {
                    resolver.resolve(
                        resolvedPeerAddress,
                        message.sender,
                        walletNetwork,
                        System.currentTimeMillis(),
                    )
                } catch (cancellation: CancellationException) {
                    throw cancellation
                } catch (throwable: Throwable) {
                    Log.w(
                        "AlneMexIdentityIngest",
                        "Inbound identity route rejected tx=${message.txId.take(16)} reason=${throwable.javaClass.simpleName}",
                    )
                    return ContextualMessageIngestOutcome(0, true)
                }
                // The resolved peer replaces the wire peer, and the conversation id is derived
                // again from it. senderAddress follows the resolved peer in every binding mode.
                resolvedPeerAddress = resolution.peerAddress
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
        // The comparison is inclusive. With a reset at 5000 ms, a message created at 5000 ms is
        // dropped, while one at 5001 ms continues. Contact request payloads are exempt so that a
        // new request can arrive after a reset.
        if (peerResetAtMillis != null && createdAtMillis <= peerResetAtMillis && !isContactRequestPayload) {
            return ContextualMessageIngestOutcome(0, true)
        }
        // Only inbound messages are checked for a capability invite. A verified invite is consumed
        // here and never stored as a chat message.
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
            return ContextualMessageIngestOutcome(0, true)
        }
        // Signals are recorded before the deletion and gate checks, so a message that is later
        // dropped or quarantined still updates the peer's protocol preferences.
        rememberProtocolSignal(resolvedPeerAddress, alias, decrypted, parsedPayload, createdAtMillis)
        // The indexer alias is only stored when the peer was derived from the message itself.
        val storedAlias = if (peerAddress != null) null else alias
        // Nothing is stored for a locally deleted conversation. An inbound, non-internal,
        // non-contact-request plaintext instead opens a reactivation request and keeps a copy in
        // quarantine.
        if (conversationRepository.isLocallyDeleted(conversationId, resolvedPeerAddress)) {
            if (
                normalizedDirection == "inbound" &&
                isDeletedContactReactivationPayload(parsedPayload, decrypted?.plaintext)
            ) {
                // The message's transaction id and creation time identify the reactivation
                // request. The same time is passed for both timestamp arguments.
                contactRequestRepository?.upsertDeletedContactReactivationRequest(
                    resolvedPeerAddress,
                    walletAddress,
                    message.txId,
                    createdAtMillis,
                    createdAtMillis,
                )
                // The quarantined text falls back from the raw parsed payload to the decrypted
                // plaintext, and then to an empty string. The payload type falls back to the
                // indexer-contextual type.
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
        // The gate is read once and is used only to detect a peer that has no contact request at
        // all.
        val messagingGate = contactRequestRepository?.messagingGateForPeer(resolvedPeerAddress)
        // A normal message from an unknown peer without any request opens a reactivation request instead.
        val needsReactivationRequest =
            normalizedDirection == "inbound" &&
                parsedPayload?.kind != AlneMexChatPayloadKind.Internal &&
                !isContactRequestPayload &&
                messagingGate == ContactRequestMessagingGate.NoRequest &&
                !ContactConnectionEligibilityPolicy.isConnected(contactRepository.getContact(resolvedPeerAddress)) &&
                !messageRepository.hasEstablishedMessages(conversationId)
        // This applies to an inbound normal message from a peer with no request, no connected
        // contact and no established messages in this conversation. It gets the same reactivation
        // request and quarantine entry as a deleted conversation, and nothing visible is stored.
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
        if (
            normalizedDirection == "inbound" &&
            parsedPayload?.kind != AlneMexChatPayloadKind.Internal &&
            !isContactRequestPayload &&
            contactRequestRepository?.isNormalMessagingBlocked(resolvedPeerAddress) == true &&
            !messageRepository.hasEstablishedMessages(conversationId)
        ) {
            // When normal messaging is blocked and the conversation has no established messages,
            // the message is dropped. It is kept in quarantine only when the repository asks for
            // it, and either way it counts as handled.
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
        // Storing a message upserts the contact and the conversation.
        contactRepository.upsertContact(resolvedPeerAddress, storedAlias)
        // The conversation's last message time moves to this message's creation time. The alias is
        // set only when the peer came from the message itself.
        conversationRepository.upsertConversation(
            conversationId,
            resolvedPeerAddress,
            storedAlias,
            lastMessageAtMillis = createdAtMillis,
        )
        // The stored text is the raw payload when present, and otherwise a fixed placeholder line
        // that depends on direction. The result is whether a row was written, and it becomes the
        // inserted count of 0 or 1.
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
        // The callback and peer activity fire only for a newly stored, parsed, non-internal
        // message. Push and indexer placeholder types and contact request payloads are excluded.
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
        // Reaching this point always reports handled, even when the repository stored nothing.
        return ContextualMessageIngestOutcome(if (stored) 1 else 0, true)
    }

    // The type is compared after trimming and lowercasing, so " Alnemex/Push-Text" counts as a
    // push placeholder and is not stable. A null or internal payload is never stable.
    private fun isStableVisibleAlneMexMessage(parsedPayload: ParsedAlneMexChatPayload?): Boolean {
        val payload = parsedPayload ?: return false
        if (payload.isInternal) return false
        val payloadType = payload.payloadType.trim().lowercase(Locale.ROOT)
        return !payloadType.startsWith("alnemex/push-") &&
            !payloadType.startsWith("alnemex/indexer-")
    }

    // This is true for any non-blank plaintext that is neither internal nor a contact request.
    // Plaintext that did not parse at all also qualifies, because a null kind and a null type both
    // pass.
    private fun isDeletedContactReactivationPayload(
        parsedPayload: ParsedAlneMexChatPayload?,
        plaintext: String?,
    ): Boolean {
        if (plaintext.isNullOrBlank()) return false
        if (parsedPayload?.kind == AlneMexChatPayloadKind.Internal) return false
        return !ContactRequestPayloadCodec.isContactRequestType(parsedPayload?.type)
    }

    // Kasia handshake and payment types are recorded first. Then a marker alias or a modern parsed
    // payload is recorded. Only as a last resort is a Kasia base alias carrying text/plain
    // recorded as a plain Kasia signal. At most one mark is written per call.
    private fun rememberProtocolSignal(
        peerAddress: String,
        alias: String?,
        decrypted: DecryptedKasiaPayload?,
        parsedPayload: ParsedAlneMexChatPayload?,
        observedAtMillis: Long,
    ) {
        val store = contactPreferencesStore ?: return
        // A blank peer address records nothing.
        val address = peerAddress.trim().takeIf(String::isNotEmpty) ?: return
        when (decrypted?.type) {
            KasiaPayloadType.Handshake ->
                store.markKasiaSignal(address, alias, observedAtMillis, "handshake")
            KasiaPayloadType.Payment ->
                store.markKasiaSignal(address, alias, observedAtMillis, "payment")
            else -> {
                // Any one of these alias markers is enough. For example, an alias ending in
                // "__push" counts as modern even when the payload did not parse.
                val hasAlneMexAlias = alias?.let { value ->
                    value.contains("__kbp1") ||
                        value.contains("__kbs1") ||
                        value.contains("__push") ||
                        value.contains("__silent")
                } == true
                // Any parsed payload counts as modern except visible text/plain; internal
                // text/plain still counts. This comparison is case-sensitive, unlike the one in
                // isStableVisibleAlneMexMessage.
                val parsedPayloadIsModern = parsedPayload != null &&
                    !(parsedPayload.payloadType == "text/plain" && !parsedPayload.isInternal)
                if (hasAlneMexAlias || parsedPayloadIsModern) {
                    store.markModernAlneMexSignal(
                        address = address,
                        alias = alias,
                        observedAtMillis = observedAtMillis,
                        reason = if (hasAlneMexAlias) "modern_alias_seen" else "modern_payload_seen",
                    )
                    return
                }
                // Reached only when neither modern condition held, so an internal text/plain
                // payload never gets here.
                if (
                    decrypted?.type == KasiaPayloadType.ContextualMessage &&
                    alias.isKasiaBaseAlias() &&
                    parsedPayload?.payloadType == "text/plain"
                ) {
                    store.markKasiaSignal(address, alias, observedAtMillis, "plainText")
                }
            }
        }
    }

    // Returns true only when the plaintext verifies as a capability invite signed by the key
    // inside the peer's address, sent from the peer to this wallet. Without a preferences store it
    // always returns false.
    private suspend fun applyAlneMexCapabilityInvite(
        content: String?,
        alias: String?,
        conversationId: String,
        peerAddress: String,
        walletAddress: String,
        sourceTxId: String,
        updatedAtMillis: Long,
    ): Boolean {
        val store = contactPreferencesStore ?: return false
        // Only pubkey-type addresses carry a key. A script-hash or undecodable address gives null,
        // so no invite can verify for it.
        val expectedPublicKey = publicKeyHexFromAddress(peerAddress) ?: return false
        val verified = AlneMexCapabilityInvite.isVerified(
            text = content,
            senderAddress = peerAddress,
            recipientAddress = walletAddress,
        ) { signableUtf8, signatureHex ->
            runCatching {
                // Any exception from native verification counts as a failed signature, never as a
                // pass.
                NativeAlneMexCore.verifyRawUtf8Schnorr(
                    publicKeyHex = expectedPublicKey,
                    message = signableUtf8,
                    signatureHex = signatureHex,
                )
            }.getOrDefault(false)
        }
        if (!verified) return false
        // The modern mark is written only after the signature check passes, and the callback
        // runs after the mark is stored.
        store.markModernAlneMexSignal(
            address = peerAddress,
            alias = alias,
            observedAtMillis = updatedAtMillis,
            reason = "alnemex_chain_invite",
        )
        onAlneMexCapabilityInviteVerified?.invoke(peerAddress)
        return true
    }

    // SHA-256 of the trimmed, lowercased address, written as 64 hex characters. Only the first 24
    // are kept, so every id is "peer_" plus 24 hex characters, 29 characters in total.
    private fun conversationIdForAddress(address: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(address.trim().lowercase(Locale.ROOT).toByteArray(Charsets.UTF_8))
        return "peer_" + digest.joinToString(separator = "") { "%02x".format(it) }.take(24)
    }

    // Values above 10^10 are taken as milliseconds already; smaller ones as seconds.
    private fun blockTimeToMillis(blockTime: Long?): Long =
        blockTime?.let { value -> if (value > 10_000_000_000L) value else value * 1_000L }
            ?: System.currentTimeMillis()

    // Decodes an internal contextual payload and routes contact request, capability, profile avatar,
    // delete, delete ack and relay access messages. Returns true when the payload was handled as internal.
    private suspend fun applyInternalContextualPayload(
        content: String,
        alias: String?,
        conversationId: String,
        peerAddress: String,
        wireSenderAddress: String,
        walletAddress: String,
        walletNetwork: CoreNetwork?,
        direction: String,
        sourceTxId: String,
        updatedAtMillis: Long,
        exactOwnerAuthorityTag: String?,
    ): Boolean {
        // Non-JSON content returns false, so ingestWithOutcome goes on to group and chat parsing.
        val json = runCatching { JSONObject(content) }.getOrNull() ?: return false
        // Type matching below is case-insensitive, so "MSG_DELETE_V1" selects the delete branch.
        val type = json.optString("type").trim().lowercase(Locale.ROOT)
        // The contact request codec is tried before the type switch, so any content it accepts is
        // handled here whatever the type field says. Every contact request that parses returns
        // true.
        ContactRequestPayloadCodec.parse(content)?.let { request ->
            if (shouldDropContactInviteV2(request)) return true
            // A payload whose wire binding does not match the wallet, peer, sender and direction
            // is consumed silently instead of being stored or shown.
            if (!ContactRequestWireBindingPolicy.isExpected(
                    payload = request,
                    walletAddress = walletAddress,
                    peerAddress = peerAddress,
                    wireSenderAddress = wireSenderAddress,
                    direction = direction,
                )
            ) return true
            // Only an inbound request with a 64-hex transaction id came over the chain and needs
            // chain funding.
            val pendingTx = sourceTxId.trim().lowercase(Locale.US).takeIf {
                // For example, an inbound id of 64 uppercase hex digits is lowercased and
                // qualifies. The fast path's empty id, or any outbound id, leaves pendingTx null
                // and disables the live auto-accept.
                direction == "inbound" && Regex("^[0-9a-f]{64}$").matches(it)
            }
            applyContactRequestPayload(
                payload = request,
                walletAddress = walletAddress,
                peerAddress = peerAddress,
                conversationId = conversationId,
                sourceTxId = sourceTxId,
                updatedAtMillis = updatedAtMillis,
                requiresChainFunding = pendingTx != null,
            )
            return true
        }
        // Outbound capability payloads are consumed unchanged. Inbound ones first apply any
        // display name or domain hint they carry.
        if (type == "alnemex_capability_probe_v1" || type == "alnemex_capability_ack_v1") {
            if (direction != "inbound") return true
            applyCompatibilityProfileHint(json, peerAddress, conversationId, updatedAtMillis)
            if (type == "alnemex_capability_ack_v1") {
                // An ack needs an existing contact. The probe time it is matched against defaults
                // to 0 when no probe was recorded.
                val contact = contactRepository.getContact(peerAddress)
                val expectedProbeSentAt = contactPreferencesStore?.load(peerAddress)?.lastModernProbeSentAtMillis ?: 0L
                val accepted = contact?.let {
                    contactPreferencesStore?.markModernProbeAck(
                        address = peerAddress,
                        ackAtMillis = updatedAtMillis,
                        alias = alias,
                        exactOwnerAuthorityTag = exactOwnerAuthorityTag,
                        probeSentAtMillis = expectedProbeSentAt,
                        contactIncarnationCreatedAtMillis = contact.createdAtMillis,
                    )
                } == true
                // Promotion also needs the exact owner authority tag, so acks that come through
                // ingestWithOutcome, which passes null, can mark the ack but never promote the
                // contact.
                if (accepted && exactOwnerAuthorityTag != null && contact != null) {
                    contactRepository.promoteAddressOnlyAfterAuthenticatedModernProbeAck(
                        address = peerAddress,
                        ackAtMillis = updatedAtMillis,
                        lastModernProbeSentAtMillis = expectedProbeSentAt,
                        expectedContactCreatedAtMillis = contact.createdAtMillis,
                    )
                }
            } else {
                // An inbound probe only records a modern signal, and nothing is sent back from
                // here.
                contactPreferencesStore?.markModernAlneMexSignal(
                    address = peerAddress,
                    alias = alias,
                    observedAtMillis = updatedAtMillis,
                    reason = "capability_probe",
                )
            }
            return true
        }
        // An avatar payload that fails to parse is consumed without effect.
        if (type == "profile_avatar_v1") {
            val payload = ProfileAvatarPayload.parse(content) ?: return true
            var ownerAddress = payload.ownerAddress
            // The owner named in the payload is used as is, unless an inbound message with a known
            // network can be resolved to a stable peer.
            if (direction == "inbound" && walletNetwork != null) {
                val resolver = inboundProfileResolver ?: appContext?.let { WalletIdentityProfileRuntime.inboundResolver(it) }
                if (resolver != null) {
                    val resolution = try {
                        resolver.resolve(
                            legacyPeerAddress = peerAddress,
                            wireOwnerAddress = payload.ownerAddress,
                            network = walletNetwork,
                            nowMillis = System.currentTimeMillis(),
                        )
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Throwable) {
                        Log.w("AlneMexProfile", "Rejecting profile avatar identity tx=${sourceTxId.take(16)} reason=${error.javaClass.simpleName}")
                        return true
                    }
                    // Outside the legacy-disabled mode, the resolved wire owner must equal the
                    // chain sender and the stable peer must equal this peer. Otherwise the avatar
                    // is rejected and consumed.
                    if (
                        resolution.mode != WalletIdentitySurfaceBindingMode.LegacyFeatureDisabled &&
                        (resolution.wireOwnerAddress != wireSenderAddress || resolution.stablePeerAddress != peerAddress)
                    ) {
                        Log.w("AlneMexProfile", "Rejecting profile avatar route mismatch tx=${sourceTxId.take(16)}")
                        return true
                    }
                    ownerAddress = resolution.stablePeerAddress
                }
            }
            // Avatars are applied only for an owner whose stored contact counts as connected.
            val ownerContact = contactRepository.getContact(ownerAddress)
            if (!ContactConnectionEligibilityPolicy.isConnected(ownerContact)) {
                Log.i("AlneMexProfile", "Ignoring profile avatar payload from non-contact owner=${ownerAddress.take(32)}")
                return true
            }
            // The remote avatar is stored first. Building the profile from it then runs either
            // after the commit through the sink, when one is set, or right away.
            profileStore?.applyRemoteAvatar(
                AlneMexRemoteProfileAvatar(
                    ownerAddress = ownerAddress,
                    emoji = payload.emoji,
                    fileReferenceJson = payload.fileReferenceJson,
                    updatedAtMillis = payload.updatedAtMillis,
                )
            )
            val materializeProfile: suspend () -> Unit = {
                this.materializeProfile(ownerAddress)
            }
            val sink = postCommitEffectSink
            if (sink != null) sink.defer(materializeProfile) else materializeProfile()
            return true
        }
        if (type == "msg_delete_v1" || type == "message_delete_v1") {
            if (direction != "inbound") return true
            // The target id is read from the first non-blank of three key spellings and
            // lowercased. A payload with no target is consumed without effect.
            val targetTxId = json.firstNonBlank("targetTxId", "target_tx_id", "target")?.lowercase(Locale.ROOT)
            val actorAddress = json.firstNonBlank("actorAddress", "actor_address").orEmpty()
            if (targetTxId.isNullOrBlank()) return true
            val targetMessage = messageRepository.getByTxId(targetTxId)
            // A blank actor counts as permitted. A named actor must be the peer itself or the
            // sender of the target message.
            val actorMayDelete =
                actorAddress.isBlank() ||
                    actorAddress.equals(peerAddress, ignoreCase = true) ||
                    targetMessage?.senderAddress?.equals(actorAddress, ignoreCase = true) == true
            val targetType = targetMessage?.payloadType?.trim()?.lowercase(Locale.ROOT)
            val targetIsDeleteNotice = targetType == "alnemex/delete-received"
            // Payment, handshake and delete-state rows cannot be deleted this way. The one
            // exception is a row already marked as delete-received, so a repeated delete for it
            // can be acknowledged again.
            val targetIsControl =
                targetMessage != null &&
                    !targetIsDeleteNotice &&
                    (
                        targetMessage.payloadType == "alnemex/payment" ||
                            targetMessage.payloadType == "alnemex/handshake" ||
                            targetMessage.payloadType?.trim()?.startsWith("alnemex/delete-", ignoreCase = true) == true
                        )
            if (!actorMayDelete || targetIsControl) return true
            val targetIsMedia = targetMessage != null && isDeleteTargetMedia(targetMessage)
            val occurredAtMillis = targetMessage?.createdAtMillis ?: updatedAtMillis
            // The target's own creation time is used when the message is known, and the delete's
            // time otherwise. The result is a count of marked rows.
            val marked = messageRepository.markDeleteForEveryoneReceived(
                txId = targetTxId,
                conversationId = conversationId,
                senderAddress = peerAddress,
                isMedia = targetIsMedia,
                createdAtMillis = occurredAtMillis,
            )
            // When nothing was marked and the target is not an earlier delete notice, no
            // acknowledgement is sent. Without an enqueue callback, nothing is sent either.
            if (marked <= 0 && !targetIsDeleteNotice) return true
            val enqueue = enqueueControlPayload ?: return true
            // A funded wallet acknowledges over the chain, and any other balance state, including
            // an unavailable check, uses the fast transport.
            val fundingState = contactRequestChainFundingState(walletAddress)
            val transport = selectMessageDeleteAckTransport(fundingState)
            enqueue(
                ConversationControlPayload(
                    conversationId = conversationId,
                    peerAddress = peerAddress,
                    type = "msg_delete_ack_v1",
                    targetTxId = targetTxId,
                    actorAddress = walletAddress,
                    transport = transport,
                )
            )
            return true
        }
        if (type == "msg_delete_ack_v1" || type == "message_delete_ack_v1") {
            // Only inbound acks with a target id are considered, and the ack's own actor may be
            // blank because no explicit actor is required.
            val targetTxId = json.firstNonBlank("targetTxId", "target_tx_id", "target")?.lowercase(Locale.ROOT)
            val actorAddress = json.firstNonBlank("actorAddress", "actor_address").orEmpty()
            if (targetTxId.isNullOrBlank() || direction != "inbound") return true
            val message = messageRepository.getByTxId(targetTxId)
            val authority = message?.let {
                ChainDeleteAckTargetAuthority.authorize(
                    targetTxId,
                    actorAddress,
                    wireSenderAddress,
                    walletAddress,
                    conversationId,
                    it,
                    requireExplicitActor = false,
                )
            }
            // The local message is confirmed as deleted for everyone only when the authority check
            // reports the target as still pending.
            if (message != null && authority == ChainDeleteAckTargetState.Pending) {
                messageRepository.markDeleteForEveryoneConfirmed(
                    txId = targetTxId,
                    conversationId = conversationId,
                    senderAddress = walletAddress,
                    isMedia = isDeleteTargetMedia(message),
                    createdAtMillis = message.createdAtMillis,
                )
            }
            return true
        }
        if (type == "relay_access_grant_v1") {
            // A grant is accepted only inbound, and only when its owner is the peer that sent it.
            if (direction != "inbound") return true
            val ownerAddress = json.optString("ownerAddress").trim()
            if (!ownerAddress.equals(peerAddress, ignoreCase = true)) return true
            val relayProfileId = json.optString("relayProfileId").trim().lowercase(Locale.ROOT)
            val encrypted = json.optJSONObject("credEnc_v1")
            // The encrypted credential block is decrypted with the relay profile id. When it is
            // missing or decryption throws, the plain username and password fields are used
            // instead.
            val decrypted = encrypted?.let {
                runCatching {
                    RelayPayloadCredentialCipher.decryptRelayAccessGrantCredentials(it, relayProfileId)
                }.getOrNull()
            }
            val username = decrypted?.get("username") ?: json.optString("username").trim()
            val password = decrypted?.get("password") ?: json.optString("password").trim()
            // A grant without a relay profile id stores nothing and adds no notice, but is still
            // consumed.
            if (relayProfileId.isNotBlank()) {
                relayDataServerSettingsStore?.upsertSharedGrant(
                    RelaySharedAccessGrantSettings(
                        ownerAddress = ownerAddress,
                        relayProfileId = relayProfileId,
                        relayName = json.optString("relayName").trim(),
                        baseUrl = json.optString("baseURL").trim(),
                        username = username,
                        password = password,
                        grantedAtMillis = json.optLong("grantedAt", updatedAtMillis),
                        canRevealCredentials = json.optBoolean("canRevealCredentials", false),
                        canReshare = json.optBoolean("canReshare", false),
                    )
                )
                // The notice is stored as a visible inbound message under the grant's own
                // transaction id. It repeats the relay details but contains no credentials.
                val noticePayloadJson = JSONObject()
                    .put("type", "relay_access_notice_v1")
                    .put("ownerAddress", ownerAddress)
                    .put("relayProfileId", relayProfileId)
                    .put("relayName", json.optString("relayName").trim())
                    .put("baseURL", json.optString("baseURL").trim())
                    .put("grantedAt", json.optLong("grantedAt", updatedAtMillis))
                    .toString()
                messageRepository.addOrReplacePushPlaceholder(
                    conversationId = conversationId,
                    senderAddress = peerAddress,
                    txId = sourceTxId,
                    payload = noticePayloadJson,
                    payloadType = "alnemex/relay-access-notice",
                    direction = "inbound",
                    createdAtMillis = updatedAtMillis,
                )
            }
            return true
        }
        if (type == "relay_access_revoke_v1") {
            // A revoke needs the owner to be the sending peer and a profile id. The revoke time
            // defaults to now, and the runtime's selected shared grant is then refreshed from the
            // store.
            if (direction == "inbound") {
                val ownerAddress = json.optString("ownerAddress").trim()
                val relayProfileId = json.optString("relayProfileId").trim()
                if (ownerAddress.equals(peerAddress, ignoreCase = true) && relayProfileId.isNotBlank()) {
                    relayDataServerSettingsStore?.revokeSharedGrant(
                        ownerAddress = ownerAddress,
                        relayProfileId = relayProfileId,
                        revokedAtMillis = json.optLong("revokedAt", System.currentTimeMillis()),
                    )
                    AlneMexRelayRuntimeSettings.updateSelectedSharedGrant(
                        relayDataServerSettingsStore?.selectedSharedGrant(),
                    )
                }
            }
            return true
        }
        if (type == "relay_access_release_v1") {
            if (direction == "inbound") {
                // A release from the peer removes that peer's address from the shared contact
                // list, comparing case-insensitively. It needs loaded settings.
                val grantOwnerAddress = json.optString("releasedBy").trim().lowercase(Locale.ROOT)
                val settings = relayDataServerSettingsStore?.load()
                if (
                    settings != null &&
                    grantOwnerAddress.isNotBlank() &&
                    grantOwnerAddress.equals(peerAddress, ignoreCase = true)
                ) {
                    relayDataServerSettingsStore?.updateSharedContacts(
                        settings.sharedContactAddresses.filterNot { it.equals(grantOwnerAddress, ignoreCase = true) }
                    )
                }
            }
            return true
        }
        // Any other JSON type is internal only when listed in internalPayloadTypes. Everything
        // else returns false and can still become a chat message.
        return type in internalPayloadTypes
    }

    // The peer is trimmed and lowercased before it is used as the lock key, so case variants of
    // one address share a guard. A blank peer applies nothing.
    private suspend fun applyContactRequestPayload(
        payload: ContactRequestPayload,
        walletAddress: String,
        peerAddress: String,
        conversationId: String,
        sourceTxId: String,
        updatedAtMillis: Long,
        requiresChainFunding: Boolean,
        authenticatedCapabilityEvidenceId: String? = null
    ) {
        val normalizedPeer = peerAddress.trim().lowercase(Locale.US)
        if (normalizedPeer.isEmpty()) return
        // Serialize contact-request processing for this peer under its peer operation guard.
        DirectChatPeerAuthorityRuntime.withPeerOperation(normalizedPeer) {
            applyContactRequestPayloadPeerLocked(
                payload = payload,
                walletAddress = walletAddress,
                normalizedPeer = normalizedPeer,
                conversationId = conversationId,
                sourceTxId = sourceTxId,
                updatedAtMillis = updatedAtMillis,
                requiresChainFunding = requiresChainFunding,
                authenticatedCapabilityEvidenceId = authenticatedCapabilityEvidenceId
            )
        }
    }

    // Applies one contact request payload while the peer's operation guard is held. Opens and
    // requests write the request row, responses and retracts settle the stored row, and the other
    // kinds need no local change. Only a payload that came over the chain (requiresChainFunding)
    // may be answered at once through this wallet's active live invite.
    private suspend fun applyContactRequestPayloadPeerLocked(
        payload: ContactRequestPayload,
        walletAddress: String,
        normalizedPeer: String,
        conversationId: String,
        sourceTxId: String,
        updatedAtMillis: Long,
        requiresChainFunding: Boolean,
        authenticatedCapabilityEvidenceId: String?,
    ) {
        // Without a contact request repository, no payload kind changes anything.
        val repository = contactRequestRepository ?: return
        val wallet = walletAddress.trim().lowercase(Locale.US)
        // An empty source transaction id is stored as null rather than as an empty string.
        val txId = sourceTxId.trim().lowercase(Locale.US).ifEmpty { null }
        // The payload is outgoing when its requester is this wallet, compared case-insensitively,
        // and incoming otherwise.
        val outgoing = payload.requesterAddress.trim().equals(wallet, ignoreCase = true)
        val direction = if (outgoing) ContactRequestDirection.Outgoing else ContactRequestDirection.Incoming
        when (payload) {
            is ContactRequestOpenPayload, is ContactRequestRequestPayload -> {
                val open = payload as? ContactRequestOpenPayload
                val legacy = payload as? ContactRequestRequestPayload
                // A missing target means this wallet, and a missing request time means the ingest
                // time.
                val target = open?.targetAddress ?: legacy?.targetAddress ?: wallet
                val requestedAt = open?.requestedAtMillis ?: legacy?.requestedAtMillis ?: updatedAtMillis
                // An incoming open dated at or before the peer's last reset is ignored. Outgoing
                // ones are always stored.
                if (!outgoing && !allowsOpenAfterPeerReset(repository, normalizedPeer, requestedAt)) return
                // An explicit key is trimmed and lowercased. Otherwise the codec's pair key for
                // requester and target is used, so a repeated open without a key maps to the same
                // row.
                val requestKey = payload.requestKey?.trim()?.lowercase(Locale.US)?.takeIf { it.isNotEmpty() }
                    ?: ContactRequestPayloadCodec.pairKey(payload.requesterAddress, target)
                // The row stays provisional only if it already was and this call has no
                // authenticated evidence, so a new row is never provisional. A null result from
                // upsert stops processing.
                val existing = repository.get(requestKey)
                // A repeated open keeps the stored status and transaction ids; a new one is pending.
                val stored = repository.upsert(
                    ContactRequestEntity(
                        requestKey = requestKey,
                        peerAddress = normalizedPeer,
                        requesterAddress = payload.requesterAddress,
                        targetAddress = target,
                        knsDomain = open?.requesterDomain ?: legacy?.requesterDomain,
                        displayName = open?.requesterDisplayName ?: legacy?.requesterDisplayName ?: normalizedPeer,
                        bio = open?.requesterBio ?: legacy?.requesterBio,
                        direction = direction.value,
                        status = existing?.status ?: ContactRequestStatus.Pending.value,
                        requestTxId = existing?.requestTxId ?: txId,
                        requestBlockTimeMillis = requestedAt,
                        responseTxId = existing?.responseTxId,
                        responseBlockTimeMillis = existing?.responseBlockTimeMillis,
                        updatedAtMillis = updatedAtMillis,
                        isProvisional = authenticatedCapabilityEvidenceId == null && existing?.isProvisional == true,
                        verificationDeadlineMillis = existing?.verificationDeadlineMillis,
                        protocolPurpose = open?.purpose,
                        inviteId = open?.inviteId,
                        inviteMode = open?.inviteMode?.wireValue,
                    ),
                    isLiveInvite = open?.inviteMode == ContactInviteV2Mode.Live,
                ) ?: return
                // The inviter of a live invite is this wallet.
                if (outgoing || !requiresChainFunding || open == null ||
                    !hasExactActiveLiveInvite(existing != null, true, open, repository, wallet)
                ) {
                    // Live acceptance needs an incoming chain open that is new and matches an
                    // active live invite of this wallet. Anything else stays as the stored pending
                    // row.
                    return
                }
                // Without funding, the blocked callback receives the actual state and the row
                // stays pending.
                val funding = contactRequestChainFundingState(wallet)
                if (funding != ContactRequestKasBalanceState.Funded) {
                    onContactRequestChainFundingBlocked?.invoke(funding)
                    return
                }
                val prepare = prepareLiveAcceptedResponse ?: return
                // checkNotNull throws IllegalStateException if the open has no invite id. The
                // response time comes from the stored row.
                val spec = ContactInviteLiveResponsePlanner.dispatchSpec(
                    checkNotNull(open.inviteId),
                    requestKey,
                    wallet,
                    ContactInviteLiveResponsePlanner.respondedAtMillis(stored),
                )
                // The response is prepared before the row is marked accepted, so a failure while
                // preparing leaves the request pending.
                prepare(
                    ConversationControlPayload(
                        conversationId = conversationId,
                        peerAddress = normalizedPeer,
                        type = "contact_request_response_v1",
                        plaintext = ContactRequestPayloadCodec.buildResponse(
                            requestKey,
                            payload.requesterAddress,
                            wallet,
                            ContactRequestStatus.Accepted.value,
                            spec.respondedAtMillis,
                        ),
                        liveResponse = spec,
                    )
                )
                // The accepted status and the response time are written onto the row that was just
                // stored.
                repository.upsert(
                    stored.copy(
                        status = ContactRequestStatus.Accepted.value,
                        responseBlockTimeMillis = spec.respondedAtMillis,
                        updatedAtMillis = spec.respondedAtMillis,
                    )
                )
                // The conversation id is the first argument, and the contact is the normalized
                // peer named with the stored display name.
                ensureAcceptedPeer(conversationId, spec.respondedAtMillis, normalizedPeer, stored.displayName)
            }
            is ContactRequestResponsePayload -> {
                // A response is ignored unless it matches one stored request exactly.
                val stored = exactStoredRequestForResponse(repository, payload, normalizedPeer, direction) ?: return
                val status = ContactRequestStatus.canonical(payload.status)
                // Any other status, such as pending, leaves the stored row unchanged.
                if (status != ContactRequestStatus.Accepted && status != ContactRequestStatus.Rejected) return
                val respondedAt = payload.respondedAtMillis ?: updatedAtMillis
                // An earlier response transaction id and time are kept, so a repeated response
                // only refreshes the status and the update time.
                repository.upsert(
                    stored.copy(
                        status = status.value,
                        responseTxId = stored.responseTxId ?: txId,
                        responseBlockTimeMillis = stored.responseBlockTimeMillis ?: respondedAt,
                        updatedAtMillis = updatedAtMillis,
                    )
                )
                if (status == ContactRequestStatus.Accepted) {
                    // Only acceptance creates or refreshes the contact and conversation, and
                    // rejection just records the status.
                    ensureAcceptedPeer(conversationId, respondedAt, normalizedPeer, stored.displayName)
                }
            }
            is ContactRequestRetractPayload -> {
                val requestKey = payload.requestKey?.trim()?.lowercase(Locale.US)?.takeIf { it.isNotEmpty() }
                    ?: ContactRequestPayloadCodec.pairKey(payload.requesterAddress, payload.targetAddress)
                // The key is derived the same way as for an open, so a retract finds the row its
                // open created. An unknown key does nothing.
                val stored = repository.get(requestKey) ?: return
                // Only a pending request can be retracted, and only by its own requester.
                if (!stored.requesterAddress.equals(payload.requesterAddress, ignoreCase = true) ||
                    ContactRequestStatus.canonical(stored.status) != ContactRequestStatus.Pending
                ) {
                    return
                }
                repository.upsert(
                    stored.copy(
                        status = ContactRequestStatus.Retracted.value,
                        updatedAtMillis = payload.retractedAtMillis ?: updatedAtMillis,
                    )
                )
            }
            else -> Unit
        }
    }

    // True when the peer has no reset or the request is strictly later. For example, reset 5000
    // with request 5000 is false.
    private suspend fun allowsOpenAfterPeerReset(
        repository: ContactRequestRepository,
        peerAddress: String,
        requestedAtMillis: Long
    ): Boolean {
        val resetAt = repository.peerResetAtMillis(peerAddress)
        return resetAt == null || requestedAtMillis > resetAt
    }

    // The key is trimmed but not lowercased here, and a response without a key matches nothing.
    // Direction, requester, responder as target, and peer must all agree with the stored row.
    private suspend fun exactStoredRequestForResponse(
        repository: ContactRequestRepository,
        payload: ContactRequestResponsePayload,
        peerAddress: String,
        direction: ContactRequestDirection
    ): ContactRequestEntity? {
        val requestKey = payload.requestKey?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val stored = repository.get(requestKey) ?: return null
        return stored.takeIf {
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
        // The contact and the conversation are both checked, and either one being locally deleted
        // blocks the update.
        if (!allowDeleted &&
            (contactRepository.isLocallyDeleted(contactAddress) ||
                conversationRepository.isLocallyDeleted(peerAddress, contactAddress))
        ) {
            return
        }
        // With allowDeleted set, a deleted contact and conversation are revived.
        contactRepository.upsertContact(
            address = contactAddress,
            displayName = contactName,
            connectionKind = ContactConnectionKind.Connected,
            allowDeletedRevival = allowDeleted
        )
        // This call's peerAddress parameter is the conversation id, and the conversation's peer is
        // the contact address.
        conversationRepository.upsertConversation(
            id = peerAddress,
            peerAddress = contactAddress,
            alias = contactName,
            lastMessageAtMillis = timestampMillis,
            allowDeletedRevival = allowDeleted
        )
    }

    // The peerAddress parameter is compared with the registry as a wallet address, and the caller
    // passes this wallet.
    private suspend fun hasExactActiveLiveInvite(
        duplicate: Boolean,
        activated: Boolean,
        payload: ContactRequestPayload,
        repository: ContactRequestRepository,
        peerAddress: String
    ): Boolean {
        // A duplicate open never qualifies, so a repeated open cannot trigger a second live
        // response.
        if (duplicate || !activated) return false
        // The cast throws ClassCastException for any other payload type, and the only caller
        // passes an open payload.
        val open = payload as ContactRequestOpenPayload
        if (open.inviteMode != ContactInviteV2Mode.Live) return false
        return ContactInviteV2PeerResetPolicy.shouldBypass(
            isOutgoing = false,
            purpose = open.purpose,
            inviteMode = open.inviteMode,
            isLocalInviteActive = ContactInviteV2LiveRegistry.isActive(
                database = repository.database,
                walletAddress = peerAddress,
                inviteId = open.inviteId,
                nowMillis = System.currentTimeMillis()
            )
        )
    }

    // When v2 contact invites are enabled, nothing is dropped. Otherwise the gate decides, either
    // from the payload alone or with stored provenance. Provenance is looked up through the
    // correlated request key.
    private suspend fun shouldDropContactInviteV2(payload: ContactRequestPayload): Boolean {
        if (ContactInviteV2IngressGate.contactEnabled()) return false
        if (!ContactInviteV2IngressGate.requiresStoredProvenanceLookup(payload)) {
            return ContactInviteV2IngressGate.shouldDrop(
                payload = payload,
                contactEnabled = false
            )
        }
        // When provenance is needed but there is no repository, the payload is dropped.
        val repository = contactRequestRepository ?: return true
        val provenance = repository.storedIngressProvenance(
            ContactInviteV2IngressGate.correlationRequestKey(payload)?.let { repository.getWithInviteV2Provenance(it) }
        )
        return ContactInviteV2IngressGate.shouldDrop(
            payload = payload,
            contactEnabled = false,
            storedProvenance = provenance
        )
    }

    // The injected preflight wins. Otherwise the stored wallet is loaded and checked. A missing
    // context or wallet, or a stored wallet with another address, gives CheckUnavailable.
    private suspend fun contactRequestChainFundingState(walletAddress: String): ContactRequestKasBalanceState {
        contactRequestChainFundingPreflight?.let { return it(walletAddress) }
        val context = appContext?.applicationContext ?: return ContactRequestKasBalanceState.CheckUnavailable
        val walletRepository = WalletRepository(context)
        val summary = walletRepository.loadWallet() ?: return ContactRequestKasBalanceState.CheckUnavailable
        // The loaded wallet must be the one the request is for.
        if (!summary.address.trim().equals(walletAddress.trim(), ignoreCase = true)) {
            return ContactRequestKasBalanceState.CheckUnavailable
        }
        return createContactRequestKasBalanceChecker(walletRepository).check(summary)
    }

    private suspend fun applyCompatibilityProfileHint(
        root: JSONObject,
        peerAddress: String,
        conversationId: String,
        timestampMillis: Long,
    ) {
        // Both fields accept camel and snake case keys. The domain also accepts a plain "domain"
        // key.
        val displayName = root.firstNonBlank("displayName", "display_name")
        val kns = root.firstNonBlank("knsDomain", "kns_domain", "domain")
        val alias = displayName ?: kns
        // The display name is preferred as the alias, with the domain as a fallback. The source is
        // "kns" whenever a domain is present, even if a display name was chosen.
        val source = if (kns.isNullOrBlank()) "capability" else "kns"
        if (alias.isNullOrBlank() && kns.isNullOrBlank()) return

        // The conversation's last message time is left unchanged.
        contactRepository.upsertContact(
            address = peerAddress,
            alias = alias,
            displayName = alias,
            displayNameSource = source,
            knsDomain = kns,
            nowMillis = timestampMillis,
        )
        // The hint time is passed as the creation time, not as a last message time.
        conversationRepository.upsertConversation(
            id = conversationId,
            peerAddress = peerAddress,
            alias = alias,
            createdAtMillis = timestampMillis,
        )
    }

    // Both pubkey address types return their raw payload as hex, and script-hash addresses return
    // null.
    private fun publicKeyHexFromAddress(address: String): String? {
        val decoded = KaspaAddress.decode(address) ?: return null
        return when (decoded.type) {
            KaspaAddressType.PubKey,
            KaspaAddressType.PubKeyEcdsa,
            -> Hex.encode(decoded.payload)
            KaspaAddressType.ScriptHash -> null
        }
    }
}

/**
 * Receipt ingest shared by callers. Non-JSON and types without "receipt" give NotReceipt. Receipts
 * with no valid target or no known state give Applied, so they are consumed without storing.
 */
internal suspend fun applyInternalReceiptPayload(
    content: String,
    retryMissingTargets: Boolean = true,
    storeReceipt: suspend (targetTxId: String, receiptState: String) -> Boolean
): InternalReceiptApplyOutcome {
    val json = runCatching { JSONObject(content) }.getOrElse {
        return InternalReceiptApplyOutcome.NotReceipt
    }
    val type = json.optString("type").trim().lowercase()
    // A substring test, so "seen_receipt_v1" and "relay_file_receipt_v1" both qualify, as does any
    // other type containing the word.
    if (!type.contains("receipt")) return InternalReceiptApplyOutcome.NotReceipt

    val targetTxIds = internalReceiptTargets(json)
    // The first of the three keys whose value canonicalizes to a known receipt state wins.
    val receiptState = listOf("receiptState", "state", "status")
        .asSequence()
        .mapNotNull { key -> AlneMexReceiptState.canonical(json.optString(key)) }
        .firstOrNull()

    if (targetTxIds.isEmpty() || receiptState == null) {
        return InternalReceiptApplyOutcome.Applied
    }
    // With retries off, the receipt is consumed without any target being stored.
    if (!retryMissingTargets) {
        return InternalReceiptApplyOutcome.Applied
    }

    // map stores every target before all is checked, so all targets are attempted. For example,
    // with two targets and the second missing, the first is stored and the result is
    // PendingTarget.
    val stored = targetTxIds
        .map { targetTxId -> storeReceipt(targetTxId, receiptState) }
        .all { it }
    return if (stored) InternalReceiptApplyOutcome.Applied else InternalReceiptApplyOutcome.PendingTarget
}

/**
 * Array values come before scalar ones. Each is lowercased and must be 64 hex characters, and
 * duplicates are removed. For example, "ABC…" of 64 uppercase hex digits is kept as lowercase.
 */
private fun internalReceiptTargets(json: JSONObject): List<String> {
    val fromScalar = listOf("targetTxId", "target_tx_id", "target")
        .mapNotNull { key -> json.optString(key).trim().takeIf { it.isNotEmpty() } }
    val fromArray = buildList {
        listOf("targetTxIds", "target_tx_ids", "targets").forEach { key ->
            val values = json.optJSONArray(key) ?: return@forEach
            for (index in 0 until values.length()) {
                values.optString(index).trim().takeIf { it.isNotEmpty() }?.let(::add)
            }
        }
    }
    return (fromArray + fromScalar)
        .map(String::lowercase)
        .filter(::isValidChainReceiptTarget)
        .distinct()
}

/**
 * The caller has already lowercased the value, so uppercase hex digits never reach this check.
 */
private fun isValidChainReceiptTarget(targetTxId: String): Boolean {
    return targetTxId.length == 64 && targetTxId.all { char ->
        char in '0'..'9' || char in 'a'..'f'
    }
}

internal fun selectMessageDeleteAckTransport(
    balanceState: ContactRequestKasBalanceState
): MessageDeleteAckTransport {
    // Only Funded selects the chain. Every other balance state, including a failed check, selects
    // the fast transport.
    return if (balanceState == ContactRequestKasBalanceState.Funded) {
        MessageDeleteAckTransport.Chain
    } else {
        MessageDeleteAckTransport.Fast
    }
}

internal suspend fun dispatchConversationControlPayload(
    control: ConversationControlPayload,
    conversation: ConversationEntity,
    walletRepository: WalletRepository,
    database: AlneMexDatabase,
    contactPreferencesStore: ContactChatPreferencesStore? = null,
    logTag: String,
    onChainEnqueued: () -> Unit = {}
) {
    val plaintext = control.plaintext
    when {
        // The chain path is used when the control carries plaintext or its transport is not Fast.
        // Only a Fast delete acknowledgement without plaintext goes to the fast sender.
        !plaintext.isNullOrBlank() ||
            control.transport != MessageDeleteAckTransport.Fast -> {
            val chainUseCase = ChatSendUseCase(
                walletRepository = walletRepository,
                messageRepository = MessageRepository(database),
                outboxRepository = OutboxRepository(database),
                conversationRepository = ConversationRepository(database),
                contactRequestRepository = ContactRequestRepository(database),
                contactPreferencesStore = contactPreferencesStore
            )
            // Without plaintext, a delete acknowledgement is built from the target and actor.
            // Otherwise the plaintext is sent as a contextual payload without a local copy.
            val payload = if (plaintext.isNullOrBlank()) {
                chainUseCase.enqueueMessageDeleteAck(
                    conversation,
                    control.targetTxId,
                    control.actorAddress
                )
            } else {
                chainUseCase.enqueueContextualPayload(
                    conversation = conversation,
                    payload = plaintext,
                    trackLocally = false
                )
            }
            // Runs only after the enqueue call returns. An exception from it skips the callback.
            onChainEnqueued()
        }
        else -> {
            // Cancellation propagates, and any other fast-send failure is logged with the first 16
            // characters of the target id instead of being rethrown.
            try {
                FastTextSendUseCase(walletRepository, database).sendMessageDeleteAck(
                    conversation = conversation,
                    targetTxId = control.targetTxId,
                    actorAddress = control.actorAddress
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                // Failures of the fast acknowledgement are only logged.
                Log.w(logTag, "Fast delete acknowledgement deferred target=${control.targetTxId.take(16)}", error)
            }
        }
    }
}

/**
 * Throws IllegalStateException when the live response spec or a non-blank plaintext is missing. No
 * chain payload is queued in that case.
 */
internal suspend fun prepareLiveAcceptedChainResponse(
    control: ConversationControlPayload,
    conversation: ConversationEntity,
    walletRepository: WalletRepository,
    database: AlneMexDatabase,
    contactPreferencesStore: ContactChatPreferencesStore? = null
): ContactInviteLiveAcceptedResponseProof.Chain {
    val responseSpec = control.liveResponse
        ?: throw IllegalStateException("contact_invite_live_response_spec_missing")
    val plaintext = control.plaintext?.trim()?.takeIf { it.isNotEmpty() }
        ?: throw IllegalStateException("contact_invite_live_response_payload_missing")
    val chainUseCase = ChatSendUseCase(
        walletRepository = walletRepository,
        messageRepository = MessageRepository(database),
        outboxRepository = OutboxRepository(database),
        conversationRepository = ConversationRepository(database),
        contactRequestRepository = ContactRequestRepository(database),
        contactPreferencesStore = contactPreferencesStore
    )
    // The response is queued with the spec's response time and routed to the peer's contact
    // request inbox alias. It is tied to the invite's chain dispatch id and request key as an
    // existing incoming live request.
    val payload = chainUseCase.enqueueContextualPayload(
        conversation = conversation,
        payload = plaintext,
        trackLocally = false,
        controlCreatedAtMillis = responseSpec.respondedAtMillis,
        routingAliasOverride = ContextualAliasPolicy.contactRequestInboxAlias(control.peerAddress),
        contactInviteChainReservation = ContactInviteChainReservationSpec(
            inviteId = responseSpec.chainDispatchId,
            requestKey = responseSpec.requestKey,
            requestBinding = ContactInviteChainRequestBinding.ExistingIncomingLive
        )
    )
    // The proof carries the dispatch id and the id of the queued outbox message.
    return ContactInviteLiveAcceptedResponseProof.Chain(
        dispatchId = responseSpec.chainDispatchId,
        outboxId = payload.outboxMessage.id
    )
}

/**
 * Returns the first value that is non-blank after trimming, in key order, or null when all are
 * blank. org.json's optString gives an empty string for a missing key, so missing keys are
 * skipped.
 */
internal fun JSONObject.firstNonBlank(vararg keys: String): String? {
    return keys.asSequence()
        .map { key -> optString(key).trim() }
        .firstOrNull(String::isNotEmpty)
}

/**
 * A pending-delete row holds no parsed payload, so its text is searched for the word Anhang
 * without regard to case. Any other row is parsed as a chat payload, and its media flag is used.
 */
internal fun isDeleteTargetMedia(message: MessageEntity): Boolean {
    return if (message.payloadType.trim().equals("alnemex/delete-pending", ignoreCase = true)) {
        message.payload.contains("Anhang", ignoreCase = true)
    } else {
        AlneMexChatPayload.parse(message.payload).isMedia
    }
}
