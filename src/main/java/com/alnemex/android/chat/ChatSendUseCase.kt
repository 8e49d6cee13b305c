package com.alnemex.android.chat

import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.core.NativeContextualAliases
import com.alnemex.android.core.NativeKasiaEncryptedMessage
import com.alnemex.android.core.NativeKaspaUtxo
import com.alnemex.android.data.StoredWallet
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.AlneMexLocalTruthPolicy
import com.alnemex.android.db.ContactConnectionKind
import com.alnemex.android.db.ContactInviteChainRequestBinding
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.ContactRequestDirection
import com.alnemex.android.db.ContactRequestEntity
import com.alnemex.android.db.ContactRequestRepository
import com.alnemex.android.db.ContactRequestStatus
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.db.DirectChatPeerAuthorityRuntime
import com.alnemex.android.db.MessageEntity
import com.alnemex.android.db.MessageRepository
import com.alnemex.android.db.OutboxMessageEntity
import com.alnemex.android.db.OutboxRepository
import com.alnemex.android.db.TimelineLocalMediaPostimage
import com.alnemex.android.protocol.AlneMexChatPayload
import com.alnemex.android.protocol.AlneMexChatPayloadKind
import com.alnemex.android.protocol.AlneMexContextualRealtimePushPolicy
import com.alnemex.android.protocol.AlneMexGroupPayload
import com.alnemex.android.protocol.ContactInviteV2Mode
import com.alnemex.android.protocol.ContactRequestOpenPayload
import com.alnemex.android.protocol.ContactRequestPayloadCodec
import com.alnemex.android.protocol.ContactRequestResponsePayload
import com.alnemex.android.protocol.ContextualAliasPolicy
import com.alnemex.android.protocol.Hex
import com.alnemex.android.protocol.ParsedAlneMexChatPayload
import com.alnemex.android.protocol.RelayPayloadCredentialCipher
import com.alnemex.android.wallet.FallbackKaspaUtxoSource
import com.alnemex.android.wallet.KaspaAddress
import com.alnemex.android.wallet.KaspaAddressType
import com.alnemex.android.wallet.KaspaUtxoSource
import com.alnemex.android.wallet.ToccataVGate
import com.alnemex.android.wallet.WalletGuardIdentityCodec
import com.alnemex.android.wallet.WalletGuardResult
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.identity.WalletIdentityOutboundDirectChatResolver
import java.math.BigDecimal
import java.security.MessageDigest
import java.time.Instant
import java.util.Locale
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

class ChatSendUseCase(
    internal val walletRepository: WalletRepository,
    internal val messageRepository: MessageRepository,
    internal val outboxRepository: OutboxRepository,
    internal val conversationRepository: ConversationRepository,
    private val contactRequestRepository: ContactRequestRepository? = null,
    internal val contactPreferencesStore: ContactChatPreferencesStore? = null,
    internal val utxoSource: KaspaUtxoSource = FallbackKaspaUtxoSource(),
    internal val identityOutboundDirectChatResolver: WalletIdentityOutboundDirectChatResolver? = null,
    internal val identityOutboxRouteStore: DirectChatIdentityOutboxRouteStore? = null,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
) {
    companion object {
        const val handshakePayloadType = "kasia/handshake-v1"
        const val paymentPayloadType = "kasia/payment-v1"
        const val kasiaContextualPayloadType = "kasia/contextual-v1"
        const val kasiaContextualControlPayloadType = "kasia/contextual-control-v1"
        const val kasiaCompatibleContextualPayloadType = "kasia/contextual-compatible-v1"
        val sweepMinimumBalanceSompi: ULong = 10_000_000uL
        /**
         * 20,010,000 sompi is 10,000 sompi more than kasiaCompatibleMessageAmountSompi.
         */
        val handshakeAmountSompi: ULong = 20_010_000uL
        val kasiaCompatibleMessageAmountSompi: ULong = 20_000_000uL
        /**
         * 24 h = 86,400,000 ms.
         */
        const val deleteForEveryoneWindowMillis = 24L * 60L * 60L * 1_000L
        /**
         * 15 min = 900,000 ms.
         */
        const val contactInviteChainVerificationWindowMillis = 15L * 60L * 1_000L
        const val kaspaPrincipalDustMinimumSompi: Long = 20_000_000L
        private val successfulRetryReapMutex = Mutex()
    }

    /**
     * A clock as a function value.
     */
    private object CurrentTimeMillis : () -> Long {
        override fun invoke(): Long = System.currentTimeMillis()
    }

    private suspend fun deriveKasiaOutgoingBaseAliasDerived(
        wallet: StoredWallet,
        entity: ConversationEntity
    ): NativeContextualAliases? {
        // Any failure, including while remembering the aliases, yields null.
        return runCatching {
            // When no preferences store is present, the aliases are still returned, just not
            // remembered.
            NativeAlneMexCore.deriveContextualAliases(wallet.privateKeyHex, entity.peerAddress).also { aliases ->
                contactPreferencesStore?.rememberDeterministicAliases(
                    address = entity.peerAddress,
                    myAlias = aliases.myAlias,
                    theirAlias = aliases.theirAlias
                )
            }
        }.getOrNull()
    }

    private suspend fun deriveRoutingAliasDerived(
        senderAddress: String,
        receiverAddress: String,
        visiblePush: Boolean
    ): String {
        // No fallback route exists: a null from the policy aborts the send with
        // IllegalStateException.
        return ContextualAliasPolicy.canonicalModernRouteAlias(
            senderAddress = senderAddress,
            receiverAddress = receiverAddress,
            visiblePush = visiblePush
        ) ?: throw IllegalStateException("Moderne AlneMex-Route konnte nicht abgeleitet werden.")
    }

    private suspend fun enqueueDirectSendAdmissionDerived(
        database: AlneMexDatabase,
        entity: ConversationEntity,
        normalizedPayload: String,
        spec: ContactInviteChainReservationSpec,
        owner: ProcessOwnedSendExpectedOwner,
        trackLocally: Boolean,
        controlCreatedAtMillis: Long?
    ) {
        // Any exception from admission propagates to the caller, so nothing is enqueued on
        // rejection.
        requireDirectSendAdmission(
            database = database,
            entity = entity,
            normalizedPayload = normalizedPayload,
            spec = spec,
            owner = owner,
            trackLocally = trackLocally,
            controlCreatedAtMillis = controlCreatedAtMillis
        )
    }

    private fun rememberPlainTextRouteDecisionDerived(
        conversation: ConversationEntity,
        routeDecision: KasiaRouteDecision
    ) {
        // Does nothing without a preferences store; the protocol family is always recorded as
        // "plainText" for this path.
        contactPreferencesStore?.rememberRouteDecision(
            peerAddress = conversation.peerAddress,
            protocolFamily = "plainText",
            routeName = routeDecision.route,
            reason = routeDecision.reason,
            routeAlias = routeDecision.alias
        )
    }

    private suspend fun encryptKasiaDerived(
        recipientPublicKeyHex: String,
        encryptedPlaintext: String
    ): NativeKasiaEncryptedMessage {
        return NativeAlneMexCore.encryptKasiaUtf8(recipientPublicKeyHex, encryptedPlaintext)
    }

    private suspend fun outboundSenderAddressDerived(storedWallet: StoredWallet): String {
        // The chat sender route's address takes precedence; the stored wallet address is used only
        // when that route or its address is null.
        return walletRepository.walletV2ChatSenderRoute()?.address ?: storedWallet.address
    }

    // Trimmed and lower-cased with Locale.US. An empty result throws direct_peer_missing.
    private fun normalizedDirectPeer(peerAddress: String): String =
        peerAddress.trim().lowercase(Locale.US).takeIf { it.isNotEmpty() }
            ?: throw IllegalArgumentException("direct_peer_missing")

    internal suspend fun enqueueContextualPayload(
        conversation: ConversationEntity,
        payload: String,
        trackLocally: Boolean = true,
        routingAliasOverride: String? = null,
        idempotencyCreatedAtMillis: Long? = null,
        controlCreatedAtMillis: Long? = null,
        expectedWalletAddress: String? = null,
        expectedOwner: ProcessOwnedSendExpectedOwner? = null,
        contactInviteChainReservation: ContactInviteChainReservationSpec? = null,
        localMediaPostimage: TimelineLocalMediaPostimage? = null,
        onLocalMessagePreparedBeforeCommit: (Long) -> Unit = {},
    ): EnqueuedContextualChatPayload {
        val body = payload.trim()
        require(body.isNotBlank()) { "Nachricht fehlt." }
        // Rules for the timestamp overrides: each must be positive. The idempotency time needs
        // local tracking, the control time needs trackLocally = false, and the two cannot both be
        // set.
        require(idempotencyCreatedAtMillis == null || idempotencyCreatedAtMillis > 0L) {
            "accepted_attachment_idempotency_time"
        }
        require(idempotencyCreatedAtMillis == null || trackLocally) {
            "accepted_attachment_idempotency_requires_local_tracking"
        }
        require(controlCreatedAtMillis == null || controlCreatedAtMillis > 0L) {
            "contextual_control_created_at_invalid"
        }
        require(controlCreatedAtMillis == null || !trackLocally) {
            "contextual_control_created_at_requires_control_payload"
        }
        require(idempotencyCreatedAtMillis == null || controlCreatedAtMillis == null) {
            "contextual_created_at_authority_conflict"
        }
        // A blank expected address is treated as absent.
        val normalizedExpected = expectedWalletAddress
            ?.trim()
            ?.lowercase(Locale.US)
            ?.ifBlank { null }
        val parsed = AlneMexChatPayload.parse(body)
        val peerAddress = normalizedDirectPeer(conversation.peerAddress)
        val database = walletRepository.operationAuthorityDatabase()
        // Runs inside the peer operation keyed by the normalized address, so different casing or
        // surrounding spaces of one peer share a key.
        return DirectChatPeerAuthorityRuntime.withPeerOperation(
            peerAddress,
        ) contextualOwner@{
            // Without an expected owner, only an untracked intent is recorded. No wallet authority
            // is taken, no outbox row is reserved (the intent id is -1) and no transfer is built.
            val startOwner = expectedOwner
                ?: return@contextualOwner EnqueuedContextualChatPayload(
                    storedMessage = messageRepository.recordContextualPayloadIntent(
                        conversationId = conversation.id,
                        payload = body,
                        txId = null,
                        trackLocally = false,
                    ),
                    outboxIntentId = -1L,
                )
            run {
                var localMessagePrepared = false
                var preparedStoredMessage: StoredMessage? = null
                var preparedIntentId: Long? = null
                try {
                walletRepository.withDirectSendAuthority(
                    expectedWalletAddress = normalizedExpected,
                    expectedOwner = startOwner,
                ) {
                    requireStoredWalletMatchesExpectedOwner(
                        wallet = walletRepository.getStoredWallet(),
                        expectedOwner = startOwner,
                    )
                    val storedMessage: StoredMessage
                    val intentId: Long
                    // A control timestamp is only honoured for contact-clear requests. Any other
                    // payload type carrying one is rejected just below.
                    if (controlCreatedAtMillis != null && ContactClearPayloadCodec.isClearRequestType(parsed.type)) {
                        val effectiveRouting = when {
                            routingAliasOverride != null -> routingAliasOverride.trim()
                                .takeIf(String::isNotBlank)
                                ?.also { ConversationRoutingAliasCodec.requireValidAlias(it) }
                            parsed.threadId != null -> ConversationRoutingAliasCodec.normalizeOptional(
                                parsed.threadId
                            )
                            else -> null
                        }
                        val stored = messageRepository.recordContextualPayloadIntent(
                            conversationId = conversation.id,
                            payload = body,
                            txId = null,
                            trackLocally = true,
                            routingAlias = effectiveRouting,
                            stampRoutingAlias = true,
                            createdAtOverrideMillis = controlCreatedAtMillis,
                        )
                        storedMessage = stored
                        // The clear-request intent's txId is derived from the message id, and its
                        // createdAt matches the control timestamp given to the message.
                        intentId = outboxRepository.reserve(
                            txId = ContactClearQueueContract.intentTxIdForMessage(
                                stored.messageIdHex
                            ),
                            amountSompi = handshakeAmountSompi,
                            feeSatoshi = 0L,
                            status = "local_outgoing",
                            payloadKind = kasiaContextualControlPayloadType,
                            targetTxId = stored.messageIdHex,
                            createdAtMillis = controlCreatedAtMillis,
                        )
                    } else if (controlCreatedAtMillis != null) {
                        throw IllegalArgumentException("contextual_control_created_at_payload_mismatch")
                    } else
                        when {
                    // Untracked payloads get no outbox reservation, so their intent id is -1.
                    !trackLocally -> {
                        storedMessage = messageRepository.recordContextualPayloadIntent(
                            conversationId = conversation.id,
                            payload = body,
                            txId = null,
                            trackLocally = false,
                        )
                        intentId = -1L
                    }
                    // Internal, contact-request and group payloads skip prepareContextual. Their
                    // routing alias comes only from the override, which must be a valid alias if
                    // present.
                    parsed.kind == AlneMexChatPayloadKind.Internal ||
                        ContactRequestPayloadCodec.isContactRequestType(parsed.type) ||
                        AlneMexGroupPayload.parseOrNull(body) != null -> {
                        val effectiveRouting = routingAliasOverride
                            ?.trim()
                            ?.takeIf { it.isNotBlank() }
                            ?.also { ConversationRoutingAliasCodec.requireValidAlias(it) }
                        val stored = messageRepository.recordContextualPayloadIntent(
                            conversationId = conversation.id,
                            payload = body,
                            txId = null,
                            trackLocally = true,
                            routingAlias = effectiveRouting,
                            stampRoutingAlias = true,
                            createdAtOverrideMillis = idempotencyCreatedAtMillis,
                        )
                        storedMessage = stored
                        intentId = outboxRepository.reserve(
                            txId = AcceptedAttachmentSendIdempotencyContract.intentTxClientId(
                                stored.messageIdHex,
                            ),
                            amountSompi = handshakeAmountSompi,
                            feeSatoshi = 0L,
                            status = "local_outgoing",
                            payloadKind = kasiaContextualPayloadType,
                            targetTxId = stored.messageIdHex,
                            createdAtMillis = idempotencyCreatedAtMillis,
                        )
                    }
                    else -> {
                        val outbound = ChatOutboundIntent.prepareContextual(
                            parsed = parsed,
                            routingAliasOverride = routingAliasOverride,
                            conversationDestinationHex = conversation.peerAddress.hex32FromKaspaAddress(),
                        )
                        // Routing alias precedence: the alias from the outbound intent, then the
                        // conversation default, then the stored contact preference. If all are
                        // absent, the alias is null.
                        val effectiveRouting = outbound.routingAlias
                            ?: conversation.defaultRoutingAlias
                            ?: contactPreferencesStore?.preferenceForAddress(conversation.peerAddress)
                                ?.defaultRoutingAlias
                        val stored = messageRepository.recordContextualPayloadIntent(
                            conversationId = conversation.id,
                            payload = outbound.persistedPayload,
                            txId = null,
                            trackLocally = true,
                            routingAlias = effectiveRouting,
                            createdAtOverrideMillis = idempotencyCreatedAtMillis,
                        )
                        storedMessage = stored
                        // Without an idempotency time, the txId is null. With one, it is derived
                        // from the message id, so the same message always maps to the same client
                        // id.
                        intentId = outboxRepository.reserve(
                            txId = if (idempotencyCreatedAtMillis == null) null
                            else AcceptedAttachmentSendIdempotencyContract.intentTxClientId(
                                stored.messageIdHex,
                            ),
                            amountSompi = outbound.amountSompi,
                            feeSatoshi = 0L,
                            status = "local_outgoing",
                            payloadKind = outbound.payloadKind,
                            targetTxId = stored.messageIdHex,
                            createdAtMillis = idempotencyCreatedAtMillis,
                        )
                    }
                }
                    // Set before the size check and transfer creation. From here on, any failure
                    // is rethrown as ContextualPayloadCompletionAuthorityLostException, which
                    // tells the caller a local message and intent already exist.
                    localMessagePrepared = true
                    preparedStoredMessage = storedMessage
                    preparedIntentId = intentId
                val bytes = body.toByteArray(Charsets.UTF_8)
                // The limit applies to the trimmed body in UTF-8, not to the persisted payload
                // built by prepareContextual.
                require(bytes.size <= KaspaSubmissionLimits.PayloadBytesMax) { "Nachricht ist zu groß." }
                    // A blank or missing expected address only fails here, after the local message
                    // exists, so the error arrives wrapped as a lost-completion failure.
                    normalizedExpected
                        ?: throw IllegalArgumentException("expected_wallet_address_missing")
                    // The wallet is re-read and re-checked after the local writes, so a wallet
                    // swapped while the intent was being recorded rejects the send.
                    val storedWallet = walletRepository.getStoredWallet()
                    requireStoredWalletMatchesExpectedOwner(
                        wallet = storedWallet,
                        expectedOwner = startOwner,
                    )
                    // The caller learns the intent id before the transfer is built, so it can
                    // track the intent even if transfer creation fails.
                    onLocalMessagePreparedBeforeCommit(intentId)
                    val transfer = OutboxTransferPersistenceCoordinator.createStaticSameSlotTransferForPassportScope(
                        outboxRepository = outboxRepository,
                        intentId = intentId,
                        network = storedWallet.network,
                        fromAddress = normalizedExpected,
                        utxoSource = utxoSource,
                        toAddress = conversation.peerAddress,
                        context = "contextual_payload_enqueue",
                        feeRateSompiPerGram = storedWallet.feeRateSompiPerGram,
                        payloadText = body,
                        localMediaAttachment = localMediaPostimage?.asLocalMediaPackage(),
                        compatibilityMode = KaspaRecipientCompatibilityMode.Strict,
                        sendAmountSompi = storedWallet.sendAmountSompi,
                        rewardAddressHex32 = storedWallet.rewardAddressHex,
                        onUtxoSelected = { tracking -> walletRepository.rememberPendingTransferUtxos(tracking) },
                    ) { false }
                    // The intent counts as enqueued only when the coordinator returns null. Any
                    // returned transfer is treated as an inconsistent artifact.
                    if (transfer == null && localMessagePrepared) {
                        EnqueuedContextualChatPayload(
                            storedMessage = checkNotNull(preparedStoredMessage),
                            outboxIntentId = checkNotNull(preparedIntentId),
                        )
                    } else throw IllegalStateException("contextual_payload_artifact_inconsistent")
                }
                } catch (cause: WalletDirectSendAuthorityRollbackException) {
                    // Rollback wrappers are unwrapped so callers see the original failure. The
                    // rollback exception itself is thrown only if it has no cause.
                    throw cause.cause ?: cause
                } catch (cause: Throwable) {
                    when {
                        localMessagePrepared -> throw ContextualPayloadCompletionAuthorityLostException(cause)
                        else -> throw cause
                    }
                }
            }
        }
    }

    // Same condition as the branch that bypasses prepareContextual, but the group check uses
    // parsed.raw.
    internal fun canBypassContactRequestGate(parsed: ParsedAlneMexChatPayload): Boolean =
        parsed.kind == AlneMexChatPayloadKind.Internal ||
            ContactRequestPayloadCodec.isContactRequestType(parsed.type) ||
            AlneMexGroupPayload.parseOrNull(parsed.raw) != null

    internal fun processOwnedSendExpectedOwner(wallet: StoredWallet): ProcessOwnedSendExpectedOwner =
        when (val identity = WalletGuardIdentityCodec.derive(wallet)) {
            is WalletGuardResult.Allowed -> {
                val value = identity.value
                // The wallet's createdAtMillis serves as its revision, so it must be positive.
                require(wallet.createdAtMillis > 0L) { "direct_wallet_revision" }
                ProcessOwnedSendExpectedOwner(
                    walletAddress = value.address,
                    walletIdentityHash = value.walletBindingHash,
                    walletRevision = wallet.createdAtMillis,
                )
            }
            is WalletGuardResult.GuardRejected ->
                throw ProcessOwnedSendAuthorityRejectedException("direct_wallet_identity")
        }

    internal fun requireStoredWalletMatchesExpectedOwner(
        wallet: StoredWallet,
        expectedOwner: ProcessOwnedSendExpectedOwner,
    ) {
        // The owner is re-derived from the wallet passed in. Any inequality with the owner
        // captured at start rejects the send.
        if (processOwnedSendExpectedOwner(wallet) != expectedOwner) {
            throw ProcessOwnedSendAuthorityRejectedException("direct_stored_wallet_owner")
        }
    }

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

    // Runs block for the conversation's peer while holding the send authority of the stored wallet;
    // block receives the conversation as re-read from the operation database.
    private suspend fun <T> withDirectSendAuthority(
        conversation: ConversationEntity,
        operation: String,
        block: suspend (
            StoredWallet,
            ConversationEntity,
            ProcessOwnedSendAuthority,
            AlneMexDatabase,
            ProcessOwnedSendExpectedOwner,
        ) -> T,
    ): T {
        val peer = normalizedDirectPeer(conversation.peerAddress)
        val operationDatabase = walletRepository.operationAuthorityDatabase()
        // The whole wallet read, authority hold, admission and block run inside this peer's
        // operation, so the wallet is read only after the peer operation has been entered.
        return DirectChatPeerAuthorityRuntime.withPeerOperation(peer) {
            val wallet = withContext(Dispatchers.IO) {
                walletRepository.storedWallet()
            } ?: error("Wallet fehlt.")
            val expectedOwner = wallet.processOwnedSendExpectedOwner()
            // `use` closes the authority when the block returns or throws, so a failed admission
            // or send still releases it.
            ProcessOwnedSendAuthority.acquire(
                operationDatabase,
                expectedOwner.walletAddress,
            ).use { authority ->
                authority.requireExpectedOwner(expectedOwner, "${operation}_expected_owner")
                authority.mutate(operation = "${operation}_admission") {
                    withDirectSendAdmission(
                        walletRepository = walletRepository,
                        operationDatabase = operationDatabase,
                        conversation = conversation,
                        expectedOwner = expectedOwner,
                    )
                }
                // The conversation is re-read after admission, and block gets this row rather than
                // the caller's copy. The id is trimmed first, and a row missing by then fails with
                // an error tagged by the operation name.
                val liveConversation = operationDatabase.conversationDao()
                    .get(conversation.id.trim())
                    ?: error("${operation}_conversation_missing")
                block(wallet, liveConversation, authority, operationDatabase, expectedOwner)
            }
        }
    }

    // Returns the contact request gate message, unless the conversation already has established messages.
    internal suspend fun contactRequestGateMessageForNormalSend(conversation: ConversationEntity): String? {
        // Without a contact request repository there is never a gate.
        val repository = contactRequestRepository ?: return null
        val gateMessage = repository.contactRequestGateMessage(conversation.peerAddress) ?: return null
        // The gate is looked up first but is dropped once the conversation has established
        // messages.
        if (messageRepository.hasEstablishedMessages(conversation.id)) {
            return null
        }
        return gateMessage
    }

    suspend fun enqueuePayment(
        conversation: ConversationEntity,
        amountSompi: ULong,
        note: String?,
    ): EnqueuedContextualChatPayload {
        require(amountSompi > 0uL) { "Betrag muss groesser als 0 sein." }
        // The timestamp is taken before waiting on the peer operation and send authority, so it
        // reflects when the request was made.
        val createdAtMillis = nowMillis()
        val changeOutputCount = chatPaymentChangeOutputCount()
        return enqueuePayment(
            conversation,
            amountSompi,
            note,
            createdAtMillis,
            chatPaymentMinimumFeeMultiplier(false),
            changeOutputCount,
        )
    }

    suspend fun enqueueSweepPayment(
        conversation: ConversationEntity,
        note: String?,
        minimumBalanceSompi: ULong = sweepMinimumBalanceSompi,
    ): EnqueuedContextualChatPayload {
        val createdAtMillis = nowMillis()
        val changeOutputCount = chatPaymentChangeOutputCount()
        // A null amount selects sweep mode, and the minimum fee multiplier is taken with true
        // instead of false.
        return enqueuePayment(
            conversation,
            null,
            note,
            createdAtMillis,
            chatPaymentMinimumFeeMultiplier(true),
            changeOutputCount,
            minimumBalanceSompi,
        )
    }

    // Exactly one of requestedAmountSompi (normal payment) and exactSweepMinimumBalanceSompi (sweep) is set.
    private suspend fun enqueuePayment(
        conversation: ConversationEntity,
        requestedAmountSompi: ULong?,
        note: String?,
        createdAtMillis: Long,
        minimumFeeMultiplier: Double? = null,
        changeOutputCount: Int,
        exactSweepMinimumBalanceSompi: ULong? = null,
    ): EnqueuedContextualChatPayload {
        // Both set or both null throws, so a call cannot mix normal and sweep modes.
        require((exactSweepMinimumBalanceSompi != null) != (requestedAmountSompi != null)) {
            "Payment mode mismatch."
        }
        // Zero is rejected here too, because this path can be reached without the public check.
        require(requestedAmountSompi == null || requestedAmountSompi > 0uL) {
            "Betrag muss groesser als 0 sein."
        }
        return withDirectSendAuthority(conversation, "direct_payment") {
                wallet, liveConversation, authority, database, expectedOwner ->
            enqueueDirectPayment(
                wallet,
                liveConversation,
                authority,
                database,
                expectedOwner,
                requestedAmountSompi,
                exactSweepMinimumBalanceSompi,
                note,
                createdAtMillis,
                minimumFeeMultiplier,
                changeOutputCount,
            )
        }
    }

    internal suspend fun resolveExactSweepPayment(
        wallet: StoredWallet,
        conversation: ConversationEntity,
        note: String,
        createdAtMillis: Long,
        minimumBalanceSompi: ULong,
    ): ResolvedExactSweepPayment {
        // Parsed before any UTXO loading, so a contact address without a public key fails fast
        // with no network work.
        val recipientPublicKeyHex = publicKeyHexFromAddress(conversation.peerAddress)
            ?: throw IllegalArgumentException("Kontaktadresse enthaelt keinen Public Key.")
        val scriptPublicKeyHex = NativeAlneMexCore.kaspaScriptPublicKeyHex(wallet.address)
        val utxos: List<NativeKaspaUtxo> = withContext(Dispatchers.IO) {
            loadSpendableUtxos(wallet, scriptPublicKeyHex)
        }
        // An empty UTXO set is rejected here, so the total below is never zero from an empty list.
        require(utxos.isNotEmpty()) {
            "Keine spendierbaren UTXOs gefunden. Bitte kurz warten und erneut senden."
        }
        var totalSompi = 0UL
        for (utxo in utxos) {
            totalSompi += utxo.amountSompi
        }
        // A sweep must leave something above the minimum balance to be worth sending.
        require(totalSompi > minimumBalanceSompi) {
            "Gesamtes Guthaben kann erst ab mehr als 0.1 KAS gesendet werden."
        }
        val nativePolicy = ToccataVGate.resolve().nativePolicy
        // The fingerprint is taken over the same canonical list passed to the builder, so both see
        // one input order.
        val canonicalUtxos = canonicalExactSweepUtxos(utxos)
        val inputFingerprint = exactSweepInputFingerprint(canonicalUtxos)
        return withContext(Dispatchers.IO) {
            buildExactSweepPayment(
                totalSompi,
                note,
                createdAtMillis,
                recipientPublicKeyHex,
                inputFingerprint,
                wallet,
                conversation,
                canonicalUtxos,
                nativePolicy,
            )
        }
    }

    suspend fun enqueueHandshake(
        conversation: ConversationEntity,
        isResponse: Boolean = false,
    ): EnqueuedContextualChatPayload =
        withDirectSendAuthority(conversation, "direct_handshake") { wallet, currentConversation, authority, database, expectedOwner ->
            val recipientPublicKeyHex = publicKeyHexFromAddress(currentConversation.peerAddress)
                ?: throw IllegalArgumentException("Kontaktadresse enthaelt keinen Public Key.")
            val (alias, theirAlias) = authority.external("direct_handshake_route") {
                resolveHandshakeAliases(wallet, currentConversation)
            }
            // One timestamp goes into both the JSON payload and the outbox message, so they agree.
            val timestamp = nowMillis()
            val handshake = JSONObject()
                .put("type", "handshake")
                .put("alias", alias)
                .put("timestamp", timestamp)
                .put("version", 1)
            // The "theirAlias" and "isResponse" fields appear only in responses; "theirAlias" is
            // omitted when no peer alias is known.
            if (isResponse) {
                if (theirAlias != null) {
                    handshake.put("theirAlias", theirAlias)
                }
                handshake.put("isResponse", true)
            }
            // This exact string is both encrypted and stored, so the stored text matches what was
            // sent.
            val payloadJson = handshake.toString()
            val transportPayloadHex = authority.external("direct_handshake_encrypt") {
                encryptHandshakePayloadHex(recipientPublicKeyHex, payloadJson)
            }
            val outboxMessage = withContext(Dispatchers.IO) {
                createHandshakeOutboxMessage(
                    authority,
                    database,
                    currentConversation,
                    expectedOwner,
                    wallet,
                    payloadJson,
                    timestamp,
                    transportPayloadHex,
                )
            }
            // Preferences are saved only after the outbox message exists; if creation throws, they
            // stay unchanged.
            authority.external("direct_handshake_preferences") {
                rememberHandshakePreferences(currentConversation, isResponse, alias)
            }
            EnqueuedContextualChatPayload(
                outbox = outboxMessage,
                wallet = wallet,
                peerCapability = "kasia",
                messageType = if (isResponse) "handshake_response" else "handshake",
                contentText = alias,
            )
        }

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

    // Sends a "refresh" open request to the peer's contact request inbox and
    // records the request locally as an accepted outgoing one.
    suspend fun enqueueContactRefresh(
        conversation: ConversationEntity,
        requesterDisplayName: String?,
        requesterDomain: String?,
        requesterBio: String?,
        localeIdentifier: String?
    ): EnqueuedContactRequestAction {
        // Reading the wallet runs on the IO dispatcher. With no stored wallet this throws
        // IllegalStateException before anything is sent.
        val wallet = withContext(Dispatchers.IO) { walletRepository.loadStoredWallet() }
            ?: error("Wallet fehlt.")
        // One timestamp serves the payload and both stored times, so the sent request and the
        // local record agree exactly.
        val now = nowMillis()
        val pairKey = ContactRequestPayloadCodec.pairKey(wallet.address, conversation.peerAddress)
        val openPayload = ContactRequestPayloadCodec.buildOpen(
            pairKey = pairKey,
            ownerAddress = wallet.address,
            peerAddress = conversation.peerAddress,
            requesterDomain = requesterDomain,
            requesterDisplayName = requesterDisplayName,
            requesterBio = requesterBio,
            requesterLocale = localeIdentifier,
            nowMillis = now,
            reason = "refresh"
        )
        val inboxAlias = ContextualAliasPolicy.contactRequestInboxAlias(conversation.peerAddress)
        // requiresDirectChat is false and the payload targets the peer's contact request inbox
        // alias rather than the conversation's direct chat.
        val enqueued = enqueueContextualPayload(
            conversation = conversation,
            payload = openPayload,
            requiresDirectChat = false,
            requestedToAlias = inboxAlias
        )
        // When no repository is given, nothing is recorded locally and the request is still sent.
        // The stored display name is the conversation alias, falling back to the peer address, not
        // requesterDisplayName.
        contactRequestRepository?.upsert(
            pairKey = pairKey,
            ownerAddress = wallet.address,
            peerAddress = conversation.peerAddress,
            requesterAddress = conversation.peerAddress,
            direction = ContactRequestDirection.Outgoing,
            status = ContactRequestStatus.Accepted,
            requesterDomain = requesterDomain,
            requesterDisplayName = conversation.alias ?: conversation.peerAddress,
            requesterBio = requesterBio,
            createdAtMillis = now,
            updatedAtMillis = now,
            autoReaddPolicy = true
        )
        // This writes back the conversation's existing fields unchanged.
        conversationRepository.upsertConversation(
            id = conversation.id,
            peerAddress = conversation.peerAddress,
            alias = conversation.alias,
            createdAtMillis = conversation.createdAtMillis,
            lastMessageAtMillis = conversation.lastMessageAtMillis
        )
        return EnqueuedContactRequestAction(
            outboxMessages = listOf(enqueued.outboxMessage),
            wallet = wallet
        )
    }

    suspend fun enqueueAcceptContactRequest(
        conversation: ConversationEntity,
        request: ContactRequestEntity,
        responderDisplayName: String,
        localeIdentifier: String,
    ): EnqueuedContactRequestAction {
        // Both preconditions throw IllegalArgumentException before anything is loaded, queued or
        // stored, so a rejected call leaves no side effects.
        require(request.direction == ContactRequestDirection.Incoming.value) {
            "Nur eingehende Anfragen koennen angenommen werden."
        }
        require(request.status == ContactRequestStatus.Pending.value) {
            "Anfrage ist nicht mehr offen."
        }
        // The wallet is read on the IO dispatcher; a missing wallet fails here, before any payload
        // is queued.
        val wallet = withContext(Dispatchers.IO) {
            walletRepository.loadStoredWallet()
        } ?: error("Wallet fehlt.")
        // This single timestamp is reused for the request's response time, its update time and the
        // conversation's update time, so all of them match.
        val respondedAtMillis = nowMillis()
        val usesKasiaHandshake = isKasiaHandshakeRequest(request)
        if (!usesKasiaHandshake) {
            val decision = prepareContactRequestDecision(
                request = request,
                status = ContactRequestStatus.Accepted,
                respondedAtMillis = respondedAtMillis,
                walletOverride = wallet,
            )
            // The response is queued before the decision is stored; if queuing throws, the request
            // stays pending and can be retried.
            val enqueuedResponse = enqueueContextualPayload(
                conversation = conversation,
                payloadText = decision.payload,
                preserveOrder = false,
                recipientAlias = ContextualAliasPolicy.contactRequestInboxAlias(request.requesterAddress),
            )
            persistContactRequestDecision(
                conversation = conversation,
                request = request,
                decision = decision,
            )
            return EnqueuedContactRequestAction(
                outboxMessages = listOf(enqueuedResponse.outboxMessage),
                wallet = wallet,
            )
        }
        // Kasia handshake requests are answered with a handshake response instead of a decision payload.
        val enqueuedResponse = enqueueHandshake(
            conversation = conversation,
            isResponse = true,
        )
        // Without a contact request repository, no request row is updated and the alias falls back
        // to the conversation's.
        val updatedRequest = contactRequestRepository?.upsert(
            request.copy(
                status = ContactRequestStatus.Accepted.value,
                responseBlockTimeMillis = respondedAtMillis,
                updatedAtMillis = respondedAtMillis,
            ),
        )
        // This uses the same timestamp so related pending requests for this peer share the
        // response time.
        markCrossedPendingContactRequestsAccepted(
            peerAddress = conversation.peerAddress,
            respondedAtMillis = respondedAtMillis,
        )
        // This falls back to the existing alias when the repository is absent or the stored
        // request has no display name.
        val updatedAlias = updatedRequest?.displayName ?: conversation.alias
        conversationRepository.upsertConversation(
            conversationId = conversation.id,
            peerAddress = conversation.peerAddress,
            alias = updatedAlias,
            updatedAtMillis = respondedAtMillis,
        )
        return EnqueuedContactRequestAction(
            outboxMessages = listOf(enqueuedResponse.outboxMessage),
            wallet = wallet,
        )
    }

    suspend fun enqueueRejectContactRequest(
        conversation: ConversationEntity,
        request: ContactRequestEntity,
    ): EnqueuedContactRequestAction {
        require(request.direction == ContactRequestDirection.Incoming.value) {
            "Nur eingehende Anfragen koennen abgelehnt werden."
        }
        require(request.status == ContactRequestStatus.Pending.value) {
            "Anfrage ist nicht mehr offen."
        }
        // No wallet override is passed here, so the returned wallet is the one the decision
        // resolved.
        val decision = prepareContactRequestDecision(
            request = request,
            status = ContactRequestStatus.Rejected,
            respondedAtMillis = nowMillis(),
        )
        // As with accepting, the payload is queued before the decision is persisted.
        val enqueuedResponse = enqueueContextualPayload(
            conversation = conversation,
            payloadText = decision.payload,
            preserveOrder = false,
            recipientAlias = ContextualAliasPolicy.contactRequestInboxAlias(request.requesterAddress),
        )
        persistContactRequestDecision(
            conversation = conversation,
            request = request,
            decision = decision,
        )
        return EnqueuedContactRequestAction(
            outboxMessages = listOf(enqueuedResponse.outboxMessage),
            wallet = decision.wallet,
        )
    }

    /**
     * Builds the response payload without writing anything. The caller passes the result to
     * persistContactRequestDecision, so nothing is stored if building fails.
     */
    suspend fun prepareContactRequestDecision(
        request: ContactRequestEntity,
        status: ContactRequestStatus,
        respondedAtMillis: Long,
        walletOverride: StoredWallet? = null,
    ): PreparedContactRequestDecision {
        // Only a pending incoming request can be answered, and only with Accepted or Rejected.
        // Each violation throws IllegalArgumentException before any wallet work.
        require(request.direction == ContactRequestDirection.Incoming.value) {
            "Nur eingehende Anfragen koennen beantwortet werden."
        }
        require(request.status == ContactRequestStatus.Pending.value) {
            "Anfrage ist nicht mehr offen."
        }
        require(status == ContactRequestStatus.Accepted || status == ContactRequestStatus.Rejected) {
            "Kontaktanfrage kann nur angenommen oder abgelehnt werden."
        }
        // A supplied walletOverride skips the IO load. If neither source yields a wallet, this
        // throws IllegalStateException.
        val selectedWallet = walletOverride
            ?: withContext(Dispatchers.IO) { walletRepository.loadStoredWallet() }
            ?: error("Wallet fehlt.")
        val payload = ContactRequestPayloadCodec.buildResponse(
            request.requestKey,
            request.requesterAddress,
            selectedWallet.address,
            status.value,
            respondedAtMillis,
        )
        return PreparedContactRequestDecision(
            payload = payload,
            wallet = selectedWallet,
            status = status,
            respondedAtMillis = respondedAtMillis,
        )
    }

    suspend fun persistContactRequestDecision(
        conversation: ConversationEntity,
        request: ContactRequestEntity,
        decision: PreparedContactRequestDecision,
    ) {
        // Without a contact request repository nothing is stored, savedRequest stays null, and the
        // alias below falls back to the conversation's.
        val savedRequest = contactRequestRepository?.upsert(
            request.copy(
                status = decision.status.value,
                responseBlockTimeMillis = decision.respondedAtMillis,
                updatedAtMillis = decision.respondedAtMillis,
            ),
            true,
        )
        // A rejection only updates the request record. The conversation and the peer's outgoing
        // requests stay as they are.
        if (decision.status == ContactRequestStatus.Accepted) {
            markCrossedPendingContactRequestsAccepted(
                peerAddress = conversation.peerAddress,
                respondedAtMillis = decision.respondedAtMillis,
            )
            // Prefer the name stored with the request over the conversation alias.
            conversationRepository.upsertConversation(
                id = conversation.id,
                peerAddress = conversation.peerAddress,
                alias = savedRequest?.displayName ?: conversation.alias,
                lastMessageTimeMillis = decision.respondedAtMillis,
            )
        }
    }

    private suspend fun isKasiaHandshakeRequest(request: ContactRequestEntity): Boolean {
        // A null or whitespace-only transaction id returns false without querying messages.
        val requestTxId = request.requestTxId?.trim().orEmpty()
        if (requestTxId.isEmpty()) {
            return false
        }
        val outbound = messageRepository.getByTxId(requestTxId) ?: return false
        return KasiaContactRequestState.isKasiaHandshakePayload(outbound.payloadType, outbound.payload)
    }

    // Our own pending outgoing requests to the same peer are settled as accepted too.
    private suspend fun markCrossedPendingContactRequestsAccepted(
        peerAddress: String,
        respondedAtMillis: Long,
    ) {
        // Without a repository there are no stored outgoing requests to settle.
        val repository = contactRequestRepository ?: return
        repository.listForPeer(peerAddress)
            .filter { it.direction == ContactRequestDirection.Outgoing.value }
            .filter { it.status == ContactRequestStatus.Pending.value }
            .forEach { pendingOutgoing ->
                repository.upsert(
                    pendingOutgoing.copy(
                        status = ContactRequestStatus.Accepted.value,
                        responseBlockTimeMillis = pendingOutgoing.responseBlockTimeMillis ?: respondedAtMillis,
                        updatedAtMillis = respondedAtMillis,
                    ),
                )
            }
    }

    suspend fun enqueueRetractContactRequest(
        conversation: ConversationEntity,
        request: ContactRequestEntity
    ): EnqueuedContactRequestAction {
        require(request.direction == ContactRequestDirection.Outgoing.value) {
            "Nur ausgehende Anfragen koennen zurueckgezogen werden."
        }
        require(request.status == ContactRequestStatus.Pending.value) {
            "Anfrage ist nicht mehr offen."
        }
        val wallet = withContext(Dispatchers.IO) { walletRepository.loadStoredWallet() }
            ?: error("Wallet fehlt.")
        // One timestamp feeds both the payload and the local update and activity times, so they
        // match.
        val timestampMillis = nowMillis()
        val payload = ContactRequestPayloadCodec.buildRetract(
            requestKey = request.requestKey,
            senderAddress = wallet.address,
            targetAddress = request.targetAddress,
            createdAtMillis = timestampMillis
        )
        val outboxMessage = enqueueContextualPayload(
            conversation = conversation,
            payloadJson = payload,
            countsAsMessage = false,
            contextualAlias = ContextualAliasPolicy.contactRequestInboxAlias(request.targetAddress)
        ).outboxMessage
        // This runs only after the retract payload is enqueued, so a failed enqueue leaves the
        // request pending. Without a repository, no local status change happens.
        contactRequestRepository?.upsert(
            request.copy(
                status = ContactRequestStatus.Retracted.value,
                updatedAtMillis = timestampMillis,
            )
        )
        return EnqueuedContactRequestAction(
            outboxMessages = listOf(outboxMessage),
            wallet = wallet
        )
    }

    suspend fun enqueueMessageDeleteForEveryone(
        conversation: ConversationEntity,
        target: MessageEntity
    ): EnqueuedContextualChatPayload {
        // A null or blank txId normalizes to "" and is rejected.
        val targetTxId = target.txId?.trim()?.lowercase().orEmpty()
        require(targetTxId.isNotEmpty()) {
            "Nachricht ist noch nicht auf der Chain."
        }
        require(target.direction.equals("outbound", ignoreCase = true)) {
            "Nur eigene Nachrichten koennen fuer alle geloescht werden."
        }
        // The window is 24 * 60 * 60 * 1000 = 86,400,000 ms, and a message exactly 24 hours old
        // still passes. A createdAtMillis later than now gives a negative difference, which also
        // passes.
        require(nowMillis() - target.createdAtMillis <= 24 * 60 * 60 * 1000L) {
            "Loeschen fuer alle ist nur innerhalb von 24 Stunden moeglich."
        }
        val targetPayloadType = target.payloadType.trim().lowercase()
        // The type is trimmed and lowercased first, so " AlneMex/Payment" is rejected too. Rejecting
        // "alnemex/delete-" types keeps delete payloads themselves from being deleted.
        require(
            targetPayloadType != "alnemex/payment" &&
                targetPayloadType != "alnemex/handshake" &&
                !targetPayloadType.startsWith("alnemex/delete-")
        ) {
            "Payments und Handshakes werden nicht fuer alle geloescht."
        }
        val wallet = withContext(Dispatchers.IO) { walletRepository.loadStoredWallet() }
            ?: error("Wallet fehlt.")
        val deletedAtMillis = nowMillis()
        // Each field is written under both a camelCase and a snake_case key with the same value,
        // so a reader looking up either spelling finds it.
        val payload = JSONObject()
            .put("type", "msg_delete_v1")
            .put("targetTxId", targetTxId)
            .put("target_tx_id", targetTxId)
            .put("deletedAt", deletedAtMillis)
            .put("deleted_at", deletedAtMillis)
            .put("actorAddress", wallet.address)
            .put("actor_address", wallet.address)
            .toString()
        // The payload is enqueued before the local effect is applied, so if enqueueing throws, the
        // stored message stays unchanged.
        val enqueued = enqueueContextualPayload(
            conversation = conversation,
            payloadJson = payload,
            countsAsMessage = false
        )
        // Applies the deletion to the locally stored message as well.
        withContext(Dispatchers.IO) {
            target.applyDeleteForEveryoneEffect(
                this@ChatSendUseCase,
                targetTxId
            )
        }
        return enqueued
    }

    suspend fun enqueueMessageDeleteAck(
        conversation: ConversationEntity,
        targetTxId: String,
        actorAddress: String
    ): EnqueuedContextualChatPayload {
        val normalizedTargetTxId = targetTxId.trim().lowercase()
        require(normalizedTargetTxId.isNotEmpty()) {
            "Ziel-Transaktion fehlt."
        }
        val normalizedActorAddress = actorAddress.trim()
        require(normalizedActorAddress.isNotEmpty()) {
            "ACK-Wallet fehlt."
        }
        val acknowledgedAtMillis = nowMillis()
        // The ack goes to the deleting actor's address rather than to a recipient chosen from the
        // conversation.
        return enqueueContextualPayload(
            conversation = conversation,
            payloadJson = JSONObject()
                .put("type", "msg_delete_ack_v1")
                .put("targetTxId", normalizedTargetTxId)
                .put("target_tx_id", normalizedTargetTxId)
                .put("actorAddress", normalizedActorAddress)
                .put("actor_address", normalizedActorAddress)
                .put("acknowledgedAt", acknowledgedAtMillis)
                .put("acknowledged_at", acknowledgedAtMillis)
                .toString(),
            countsAsMessage = false,
            recipientAddress = normalizedActorAddress
        )
    }

    suspend fun enqueueRelayAccessGrant(
        conversation: ConversationEntity,
        settings: RelayDataServerSettings,
    ): EnqueuedContextualChatPayload {
        // Fails with IllegalArgumentException before the wallet is loaded or anything is queued.
        require(settings.isVerified) { "Datenserver muss vor dem Teilen verifiziert sein." }
        val wallet = withContext(Dispatchers.IO) {
            walletRepository.loadStoredWallet()
        } ?: error("Wallet fehlt.")
        val now = nowMillis()
        // Grant and revoke both trim and lowercase the profile id, so " Relay " and "relay" name
        // the same relay. The grant also passes this form to the credential cipher.
        val relayProfileId = settings.profileId.trim().lowercase()
        val credentials = buildMap<String, String> {
            // Blank username or password entries are left out. If both are blank, the map is empty
            // and the payload carries no credEnc_v1 field.
            settings.username.trim().takeIf { it.isNotEmpty() }?.let { put("username", it) }
            settings.password.trim().takeIf { it.isNotEmpty() }?.let { put("password", it) }
        }
        val payload = JSONObject()
            .put("type", "relay_access_grant_v1")
            .put("relayProfileId", relayProfileId)
            .put("relayName", settings.displayName)
            .put("baseURL", settings.baseUrl.trim())
            .put("ownerAddress", wallet.address)
            .put("grantedAt", now)
            .put("canRevealCredentials", false)
            .put("canReshare", false)
        if (credentials.isNotEmpty()) {
            payload.put(
                "credEnc_v1",
                RelayPayloadCredentialCipher.encryptRelayAccessGrantCredentials(
                    credentials = credentials,
                    relayProfileId = relayProfileId,
                ),
            )
        }
        // Relay access messages are queued with visiblePush off.
        return enqueueContextualPayload(
            conversation = conversation,
            text = payload.toString(),
            visiblePush = false,
        )
    }

    suspend fun enqueueRelayAccessRevoke(
        conversation: ConversationEntity,
        settings: RelayDataServerSettings,
    ): EnqueuedContextualChatPayload {
        val wallet = withContext(Dispatchers.IO) {
            walletRepository.loadStoredWallet()
        } ?: error("Wallet fehlt.")
        val now = nowMillis()
        val payload = JSONObject()
            .put("type", "relay_access_revoke_v1")
            .put("ownerAddress", wallet.address)
            .put("relayProfileId", settings.profileId.trim().lowercase())
            .put("revokedAt", now)
        return enqueueContextualPayload(
            conversation = conversation,
            text = payload.toString(),
            visiblePush = false,
        )
    }

    // Uses the grant's owner and profile id exactly as stored, without re-normalizing, and needs
    // no local wallet.
    suspend fun enqueueRelayAccessRelease(
        conversation: ConversationEntity,
        grant: RelaySharedAccessGrantSettings,
        releasedBy: String,
    ): EnqueuedContextualChatPayload {
        val now = nowMillis()
        val payload = JSONObject()
            .put("type", "relay_access_release_v1")
            .put("ownerAddress", grant.ownerAddress)
            .put("relayProfileId", grant.relayProfileId)
            .put("releasedBy", releasedBy)
            .put("releasedAt", now)
        return enqueueContextualPayload(
            conversation = conversation,
            text = payload.toString(),
            visiblePush = false,
        )
    }

    private suspend fun deriveRoutingAlias(
        senderAddress: String,
        receiverAddress: String,
        visiblePush: Boolean,
    ): String = withContext(Dispatchers.IO) {
        ChatAddressBook.deriveRoutingAlias(
            senderAddress = senderAddress,
            receiverAddress = receiverAddress,
            visiblePush = visiblePush,
        )
    }

    internal suspend fun routeChoiceFor(
        wallet: StoredWallet,
        conversation: ConversationEntity,
        payload: ParsedAlneMexChatPayload,
        routingAlias: String?,
        database: AlneMexDatabase,
    ): KasiaRouteChoice {
        // Blank or whitespace-only aliases become null, so they never count as explicit.
        val explicitAlias = routingAlias?.trim()?.takeIf { it.isNotEmpty() }
        val preferences = contactPreferencesStore?.load(conversation.peerAddress)
        val contact = ContactRepository(database).getContact(conversation.peerAddress)
        val addressOnlyContact = contact?.connectionKind == ContactConnectionKind.AddressOnly
        // Group detection parses the raw text, so a text payload that is also a valid group
        // payload counts as a group.
        val isGroupPayload = AlneMexGroupPayload.parseOrNull(payload.raw) != null
        val canUseKasiaTextRoute = shouldUseKasiaTextRoute(
            isGroupPayload = isGroupPayload,
            isTextPayload = payload.kind == AlneMexChatPayloadKind.Text,
            addressOnlyContact = addressOnlyContact,
            prefersKasia = preferences?.prefersKasiaCompatibleRoute == true,
        )
        if (!canUseKasiaTextRoute) {
            return KasiaRouteChoice(
                route = "alnemex",
                reason = when {
                    preferences?.compatibilityOverride == ContactCompatibilityOverride.AlneMex -> "manual_alnemex"
                    // A missing preference or timestamp counts as 0, so either a modern signal or
                    // a probe ack alone yields "modern_signal_seen".
                    maxOf(
                        preferences?.lastModernAlneMexSignalAtMillis ?: 0L,
                        preferences?.lastModernProbeAckAtMillis ?: 0L,
                    ) > 0L -> "modern_signal_seen"
                    isGroupPayload -> "group_payload"
                    payload.kind != AlneMexChatPayloadKind.Text -> "modern_payload"
                    else -> "default_modern"
                },
                explicitAlias = explicitAlias,
                kasiaAlias = null,
            )
        }

        val outgoingAlias = deriveKasiaOutgoingBaseAlias(
            wallet = wallet,
            conversation = conversation,
            explicitAlias = explicitAlias,
        )
        // The first matching branch wins, so an address-only contact reports "address_only" even
        // when a manual Kasia override or Kasia signal also exists.
        val reason = when {
            addressOnlyContact -> "address_only"
            explicitAlias.isKasiaBaseAlias() -> "explicit_compatible_alias"
            preferences?.compatibilityOverride == ContactCompatibilityOverride.Kasia -> "manual_kasia"
            (preferences?.preferredCompatibleOutgoingAlias).isKasiaBaseAlias() -> "preferred_compatible_alias"
            !preferences?.legacyOutgoingAliases.isNullOrEmpty() -> "legacy_outgoing_alias"
            (preferences?.lastKasiaSignalAtMillis ?: 0L) > 0L -> "kasia_signal_seen"
            else -> "unknown_conservative"
        }
        return KasiaRouteChoice(
            route = "kasia",
            reason = reason,
            explicitAlias = explicitAlias,
            kasiaAlias = outgoingAlias,
        )
    }

    internal suspend fun finalizeRouteDecision(
        choice: KasiaRouteChoice,
        senderAddress: String,
        receiverAddress: String,
        payload: ParsedAlneMexChatPayload,
    ): KasiaRouteDecision {
        // A "kasia" choice from routeChoiceFor always carries kasiaAlias, so requireNotNull throws
        // only if a choice is built some other way.
        val routingAlias = if (choice.route == "kasia") {
            requireNotNull(choice.kasiaAlias)
        } else {
            // On the alnemex route, a non-blank explicit alias beats the derived one; the push flag
            // comes from the payload, not from the caller.
            choice.explicitAlias ?: deriveRoutingAlias(
                senderAddress = senderAddress,
                receiverAddress = receiverAddress,
                visiblePush = AlneMexContextualRealtimePushPolicy.usesVisiblePushAlias(payload),
            )
        }
        return KasiaRouteDecision(
            routingAlias = routingAlias,
            route = choice.route,
            reason = choice.reason,
        )
    }

    private val retryMutex = Mutex()
    private data class BuiltOutgoingPayload(
        val transportPayload: String,
        val displayPayload: String,
        val amountSompi: Long,
    )

    data class PendingOutgoing(
        val conversation: ConversationEntity,
        val message: MessageEntity,
        val contextualAlias: String,
        val plaintextPayload: String,
        val messageJson: String,
        val baseAlias: String,
        val recipientPublicKeyHex: String,
        val explorerPayloadHex: String,
        val amountSompi: Long,
        val skipConversationTouch: Boolean,
    ) {
        // Fields are joined with colons after a fixed "ciph_msg:1" prefix. Payments use "pay"
        // instead of "comm" and append the message id and metadata hex.
        val transportPayload: String get() = "ciph_msg:1:comm:$contextualAlias:$explorerPayloadHex"
        fun transportPayloadWithMessageId(messageId: Long): String =
            "ciph_msg:1:comm:$contextualAlias:$explorerPayloadHex:$messageId"
        fun transportPayloadWithHandshakeId(handshakeId: String): String =
            "ciph_msg:1:comm:$contextualAlias:$explorerPayloadHex:$handshakeId"
        fun transportPayloadWithPaymentMetadata(messageId: Long, paymentMetadataHex: String): String =
            "ciph_msg:1:pay:$contextualAlias:$explorerPayloadHex:$messageId:$paymentMetadataHex"
    }

    private var kasiaCompatibleSubmissionOverride: (
        suspend (WalletAccountSnapshot, String, String) -> TransactionSubmissionResult
    )? = null
    private var paymentSubmissionOverride: (
        suspend (WalletAccountSnapshot, String, String, Long, String) -> TransactionSubmissionResult
    )? = null
    private var paymentRequestSubmissionOverride: (
        suspend (WalletAccountSnapshot, String, String) -> TransactionSubmissionResult
    )? = null
    /**
     * A null default means no prepared quote is available.
     */
    private var preparedPaymentQuoteOverride: suspend (String, Long, String) -> Long? = { _, _, _ -> null }
    /**
     * The default probe always reports false.
     */
    private var aiChatInitOutgoingProbeOverride:
        suspend (StoredWallet, String, String, String, String) -> Boolean = { _, _, _, _, _ -> false }

    internal suspend fun deriveKasiaOutgoingBaseAlias(
        wallet: StoredWallet,
        conversation: ConversationEntity,
        explicitAlias: String? = null,
    ): String {
        // Without a preferences store, only the explicit, derived and conversation aliases can be
        // chosen.
        val preferences = contactPreferencesStore?.load(conversation.peerAddress)
        // A stored last alias that fails the base-alias check is ignored, so it cannot exclude any
        // candidate.
        val lastKasiaAlias = preferences?.lastKasiaAlias?.takeIf { it.isKasiaBaseAlias() }
        // Alias derivation runs on the IO dispatcher, keeping it off the caller's thread.
        val derived: NativeContextualAliases? = withContext(Dispatchers.IO) {
            deriveContextualAliases(wallet, conversation)
        }

        // A candidate is only usable if it differs from the alias last used with Kasia.
        fun outgoingCandidate(alias: String?): String? =
            ContextualAliasPolicy.kasiaBaseAliasOrNull(alias)?.takeIf { it != lastKasiaAlias }

        // Each preference is tried in turn, skipping any that is not a Kasia base alias or equals
        // the last one used. The final two fallbacks drop that restriction, so a repeated derived
        // alias beats throwing.
        return outgoingCandidate(explicitAlias)
            ?: outgoingCandidate(preferences?.preferredCompatibleOutgoingAlias)
            ?: preferences?.legacyOutgoingAliases.orEmpty().firstNotNullOfOrNull { outgoingCandidate(it) }
            ?: outgoingCandidate(derived?.myAlias)
            ?: outgoingCandidate(conversation.alias)
            ?: ContextualAliasPolicy.kasiaBaseAliasOrNull(derived?.myAlias)
            ?: ContextualAliasPolicy.kasiaBaseAliasOrNull(derived?.theirAlias)
            ?: throw IllegalStateException("Kasia-kompatibler Alias fehlt.")
    }

    /**
     * Returns null for undecodable addresses and for script-hash addresses, which carry no public
     * key.
     */
    fun publicKeyHexFromAddress(address: String): String? {
        val decoded = KaspaAddress.decode(address) ?: return null
        return when (decoded.type) {
            KaspaAddressType.PubKey, KaspaAddressType.PubKeyEcdsa -> Hex.encode(decoded.payload)
            KaspaAddressType.ScriptHash -> null
        }
    }

    internal fun recipientOutboxPayload(
        transportPayload: String? = null,
        transportPayloadHex: String? = null,
        recipientAddress: String? = null,
        recipientAmountSompi: ULong,
        minimumFeeMultiplier: Double? = null,
        changeOutputCount: Int? = null,
        exactSweepBinding: ExactSweepOutboxBinding? = null,
    ): String {
        val payload = JSONObject()
            .put("transportPayload", transportPayload.orEmpty())
            .put("transportPayloadHex", transportPayloadHex.orEmpty())
            .put("recipientAddress", recipientAddress.orEmpty())
            .put("recipientAmountSompi", recipientAmountSompi.toString())
        // Multipliers below 1.0 or not finite are left out.
        minimumFeeMultiplier?.takeIf { it.isFinite() && it >= 1.0 }?.let {
            payload.put("minimumFeeMultiplier", it)
        }
        // Unsupported change output counts are left out rather than rejected.
        changeOutputCount?.takeIf { isSupportedPaymentChangeOutputCount(it) }?.let {
            payload.put("changeOutputCount", it)
        }
        if (exactSweepBinding != null) {
            // A binding that does not match the amount throws IllegalArgumentException, so no
            // sweep fields are written for it.
            require(exactSweepBinding.validates(recipientAmountSompi)) {
                "Invalid exact sweep binding."
            }
            payload.put("exactSweep", true)
            payload.put("sweepInputFingerprint", exactSweepBinding.inputFingerprint)
            payload.put("sweepTotalInputSompi", exactSweepBinding.totalInputSompi.toString())
            payload.put("sweepFeeSompi", exactSweepBinding.feeSompi.toString())
        }
        return payload.toString()
    }

    internal fun buildPaymentJson(amountSompi: ULong, note: String, createdAtMillis: Long): String {
        // A sompi is 1e-8 KAS, so 20_000_000 gives "0.2". toPlainString keeps 1_000_000_000 as
        // "10" rather than "1E+1" after trailing zeros are stripped.
        val amount = BigDecimal(amountSompi.toString()).movePointLeft(8).stripTrailingZeros().toPlainString()
        return JSONObject()
            .put("type", "payment")
            .put("message", note.trim())
            .put("amount", amount)
            .put("amountSompi", amountSompi.toString())
            .put("timestamp", createdAtMillis)
            .put("version", 1)
            .toString()
    }

    private fun buildPaymentLocalPayload(amountSompi: ULong, note: String): String {
        val amount = BigDecimal(amountSompi.toString()).movePointLeft(8).stripTrailingZeros().toPlainString()
        val trimmedNote = note.trim()
        // A blank note yields the text without the trailing separator.
        if (trimmedNote.isBlank()) {
            return "Zahlung wird gesendet: $amount KAS"
        }
        return "Zahlung wird gesendet: $amount KAS \u00b7 $trimmedNote"
    }

    @Throws(JSONException::class)
    private fun buildAiChatInitPayload(
        walletAddress: String,
        walletAlias: String?,
        localeIdentifier: String?,
        action: String,
        requestKey: String,
        targetAddress: String,
        sentAtMillis: Long,
    ): String {
        val payload = JSONObject()
            .put("type", "ai_chat_init_v1")
            .put("walletAddress", walletAddress.trim().lowercase(Locale.ROOT))
            .put("sentAt", Instant.ofEpochMilli(sentAtMillis).toString())
            .put("action", action)
            .put("requestKey", requestKey.trim().lowercase(Locale.ROOT))
            .put("targetAddress", targetAddress.trim().lowercase(Locale.ROOT))
        // Blank alias or locale values are left out instead of being sent as empty strings.
        walletAlias?.trim()?.takeIf { it.isNotEmpty() }?.let { payload.put("walletAlias", it) }
        localeIdentifier?.trim()?.takeIf { it.isNotEmpty() }?.let { payload.put("locale", it) }
        return payload.toString()
    }
}

// Accepts or rejects incoming contact requests and queues the resulting chat payloads.

data class SentHandshake(
    val handshakePayload: String,
    val transferTxid: String,
    val mate: String,
)

data class ResentHandshake(
    val transferTxid: String,
    val mate: String,
    val createdAtMillis: Long,
)

data class KasiaCompatibleOutgoingResult(
    val transferTxid: String,
    val payload: String,
    val baseAlias: String? = null,
    val recipientPublicKeyHex: String? = null,
    val plaintextPayload: String? = null,
    val explorerPayloadHex: String? = null,
    val contextualAlias: String? = null,
)

data class PaymentRequestQuote(
    val amountSompi: Long
)

data class PaymentTerms(
    val amountSompi: Long,
    val recipientAddress: String = ""
)

private data class SendFailureContext(
    val failureClass: String,
    val failureCode: String,
)

private class LiveTransactionSubmissionRejectedException(message: String) : IllegalStateException(message)

enum class OutgoingState {
    Pending,
    Sent,
    Failed,
    TimedOutPendingConfirmation,
}

data class ConversationSummary(
    val id: Long,
    val peerAddress: String,
    val alias: String?,
    val latestBodyPreview: String,
    val updatedAtMillis: Long,
    val unreadCount: Int,
)

data class SweepOutcome(
    val complete: Boolean,
    val totalInputSompi: Long,
    val feeSompi: Long,
    val transactionCount: Int,
)

/**
 * Trims and lowercases both addresses, so only case or outer whitespace may differ; a blank value
 * on either side never matches, even when both are blank.
 */
internal fun messageDeleteAckWalletMatches(
    expectedWalletAddress: String,
    currentWalletAddress: String,
): Boolean {
    val expected = expectedWalletAddress.trim().lowercase(Locale.US)
    val current = currentWalletAddress.trim().lowercase(Locale.US)
    return expected.isNotEmpty() && current.isNotEmpty() && expected == current
}

/**
 * Walks the cause chain outermost first and returns the reason code of the first retry or contract
 * sweep exception; null when the chain holds neither.
 */
internal fun chatPaymentSweepFailureReasonCode(throwable: Throwable): String? =
        generateSequence(throwable) { it.cause }
                .mapNotNull { error ->
                    when (error) {
                        is ChatPaymentSweepRetryException -> error.reasonCode
                        is ChatPaymentSweepContractException -> error.reasonCode
                        else -> null
                    }
                }
                .firstOrNull()

/**
 * A contract exception anywhere in the cause chain makes the failure terminal, even when a retry
 * exception wraps it.
 */
internal fun isTerminalChatPaymentSweepFailure(throwable: Throwable): Boolean =
        generateSequence(throwable) { it.cause }.any { it is ChatPaymentSweepContractException }

internal fun matchAcceptedAttachmentChainResume(
    conversation: ConversationEntity,
    normalizedPayload: String,
    localPayloadType: String,
    outboxPayload: String,
    outboxPayloadType: String,
    createdAtMillis: Long,
    localCandidates: List<MessageEntity>,
    outboxCandidates: List<OutboxMessageEntity>,
): AcceptedAttachmentChainIdempotencyMatch? {
    // No prior local or outbox rows means there is nothing to resume.
    if (localCandidates.isEmpty() && outboxCandidates.isEmpty()) return null
    val currentLocalMatches = localCandidates.filter { message ->
        message.direction.equals("outbound", ignoreCase = true) &&
            message.payload == normalizedPayload &&
            message.payloadType == localPayloadType
    }
    // There must be exactly one local candidate, and it must be the matching outbound message; any
    // extra row is a conflict.
    if (currentLocalMatches.size != 1 || localCandidates.size != 1) {
        throw IllegalStateException("accepted_attachment_chain_local_idempotency_conflict")
    }
    val currentOutboxMatches = outboxCandidates.filter { outbox ->
        outbox.peerAddress.equals(conversation.peerAddress, ignoreCase = true) &&
            outbox.payloadType == outboxPayloadType
    }
    // Every outbox candidate must match the peer and payload type, and at most one may exist.
    if (currentOutboxMatches.size != outboxCandidates.size || currentOutboxMatches.size > 1) {
        throw IllegalStateException("accepted_attachment_chain_outbox_idempotency_conflict")
    }
    val localMessage = currentLocalMatches.single()
    // Only a 64-character lowercase hex id after trimming counts as durable; anything else becomes
    // null.
    val durableTxId = localMessage.txId?.trim()?.lowercase()?.takeIf {
        it.matches(acceptedAttachmentChainTxIdRegex)
    }
    // A missing outbox row is rebuilt with id 0 and status "submitted", but only when the local
    // message already holds a durable tx id.
    val outboxSend = currentOutboxMatches.singleOrNull() ?: run {
        if (durableTxId == null) {
            throw IllegalStateException(
                "accepted_attachment_chain_outbox_missing_without_durable_tx",
            )
        }
        OutboxMessageEntity(
            0L,
            conversation.id,
            conversation.peerAddress,
            outboxPayload,
            outboxPayloadType,
            "submitted",
            createdAtMillis,
        )
    }
    return AcceptedAttachmentChainIdempotencyMatch(
        outboxSend,
        localMessage.id,
        durableTxId,
    )
}

internal const val chatPaymentSweepRetryMessage =
        "Dein KAS-Guthaben wird gerade synchronisiert. Bitte kurz warten und erneut senden."
internal const val chatPaymentSweepContractMessage =
        "Das gesamte KAS-Guthaben konnte nicht sicher vorbereitet werden. Es wurde nichts gesendet."

/**
 * DAA score is left out, so one outpoint reported at different scores is not a conflict.
 */
private fun sameSweepLiquidityObservation(lhs: NativeKaspaUtxo, rhs: NativeKaspaUtxo): Boolean =
        lhs.amountSompi == rhs.amountSompi &&
            lhs.scriptPublicKeyHex.trim().lowercase(Locale.US) ==
                rhs.scriptPublicKeyHex.trim().lowercase(Locale.US) &&
            lhs.isCoinbase == rhs.isCoinbase

internal fun chatPaymentChangeOutputCount(
    settings: MessagingLiquiditySettings = MessagingLiquidityRuntimeSettings.current(),
): Int = settings.normalized.preparedUtxoCount

internal fun isSupportedPaymentChangeOutputCount(value: Int): Boolean =
        value == 4 || value == 8

/**
 * Sweeps need at least five times the minimum fee; null leaves other payments at the default.
 */
internal fun chatPaymentMinimumFeeMultiplier(isSweep: Boolean): Double? =
        if (isSweep) 5.0 else null

internal fun shouldRejectAddressOnlyDirectPayload(
    isAddressOnlyContact: Boolean,
    isMediaPayload: Boolean,
): Boolean = isAddressOnlyContact && isMediaPayload

/**
 * Never for group or non-text payloads; address-only contacts always take this route for text.
 */
internal fun shouldUseKasiaTextRoute(
    isGroupPayload: Boolean,
    isTextPayload: Boolean,
    isAddressOnlyContact: Boolean,
    preferencesPreferKasia: Boolean,
): Boolean =
        !isGroupPayload &&
                isTextPayload &&
                (isAddressOnlyContact || preferencesPreferKasia)

/**
 * Snapshots with conflicting data for one outpoint throw a retry exception, and every cached
 * pending output must appear unchanged in the node snapshot.
 */
internal fun buildSweepLiquidityCandidates(
    fetchedUtxos: List<NativeKaspaUtxo>,
    cachedPendingUtxos: List<NativeKaspaUtxo>,
): List<NativeKaspaUtxo> {
    val fetchedByOutpoint = linkedMapOf<String, NativeKaspaUtxo>()
    for (utxo in fetchedUtxos) {
        val key = sweepLiquidityOutpointKey(utxo)
        val existing = fetchedByOutpoint[key]
        if (existing != null && !sameSweepLiquidityObservation(existing, utxo)) {
            throw ChatPaymentSweepRetryException("conflicting_node_snapshot_outpoint")
        }
        // Keeps the highest DAA score; on a tie the first one seen stays.
        if (existing == null || utxo.blockDaaScore.toULong() > existing.blockDaaScore.toULong()) {
            fetchedByOutpoint[key] = utxo
        }
    }

    val pendingByOutpoint = linkedMapOf<String, NativeKaspaUtxo>()
    for (utxo in cachedPendingUtxos) {
        val key = sweepLiquidityOutpointKey(utxo)
        val existing = pendingByOutpoint[key]
        if (existing != null && !sameSweepLiquidityObservation(existing, utxo)) {
            throw ChatPaymentSweepRetryException("conflicting_cached_pending_outpoint")
        }
        if (existing == null || utxo.blockDaaScore.toULong() > existing.blockDaaScore.toULong()) {
            pendingByOutpoint[key] = utxo
        }
    }

    // Every cached pending output must appear in the node snapshot with the same observation.
    for ((key, pending) in pendingByOutpoint) {
        val confirmed = fetchedByOutpoint[key]
            ?: throw ChatPaymentSweepRetryException("pending_change_not_observed")
        if (!sameSweepLiquidityObservation(pending, confirmed)) {
            throw ChatPaymentSweepRetryException("pending_change_snapshot_mismatch")
        }
    }

    // Coinbase outputs are dropped, and outputs with a DAA score of zero go after all scored ones.
    val chronologicallyOrderable = fetchedByOutpoint.values
        .filter { !it.isCoinbase && it.blockDaaScore != 0uL }
        .sortedWith(sweepLiquidityComparator)
    val nodeReported = fetchedByOutpoint.values
        .filter { !it.isCoinbase && it.blockDaaScore == 0uL }
        .sortedWith(sweepLiquidityComparator)
    return chronologicallyOrderable + nodeReported
}

/**
 * Smallest amount first; ties are broken by lowercase tx id, then index.
 */
private val sweepLiquidityComparator: Comparator<NativeKaspaUtxo> = compareBy<NativeKaspaUtxo>
    { it.amountSompi }
    .thenBy { it.transactionIdHex.lowercase(Locale.ROOT) }
    .thenBy { it.index }

internal fun ensureNoActiveSweepInputReservations(
    fetchedUtxos: List<NativeKaspaUtxo>,
    reservedOutpointKeys: Set<String>,
) {
    if (reservedOutpointKeys.isEmpty()) return
    val normalizedReservations = reservedOutpointKeys.map { it.trim().lowercase(Locale.US) }.toSet()
    if (fetchedUtxos.any { sweepLiquidityOutpointKey(it) in normalizedReservations }) {
        throw ChatPaymentSweepRetryException("active_input_reservation")
    }
}

/**
 * Tx id "AB12" with index 3 gives "ab12:3".
 */
internal fun sweepLiquidityOutpointKey(utxo: NativeKaspaUtxo): String =
        "${utxo.transactionIdHex.trim().lowercase(Locale.ROOT)}:${utxo.index}"

/**
 * Sorting by tx id, then index, makes the result independent of input order.
 */
internal fun canonicalExactSweepUtxos(utxos: List<NativeKaspaUtxo>): List<NativeKaspaUtxo> =
        utxos
                .filterNot { it.isCoinbase }
                .distinctBy { sweepLiquidityOutpointKey(it) }
                .sortedWith(
                        compareBy<NativeKaspaUtxo> { it.transactionIdHex.trim().lowercase(Locale.US) }
                                .thenBy { it.index.toLong() },
                )

internal fun exactSweepInputFingerprint(utxos: List<NativeKaspaUtxo>): String {
    val canonical = canonicalExactSweepUtxos(utxos)
    require(canonical.isNotEmpty()) { "Exact sweep input snapshot is empty." }
    // Also fails when any input is coinbase, since those are filtered out above.
    require(canonical.size == utxos.size) { "Exact sweep input snapshot contains duplicates." }
    val material = buildString {
        append("alnemex-exact-recipient-sweep-inputs-v1\n")
        for (utxo in canonical) {
            append(utxo.transactionIdHex.trim().lowercase(Locale.US)).append(':')
                    .append(utxo.index).append(':')
                    .append(utxo.amountSompi).append(':')
                    .append(utxo.scriptPublicKeyHex.trim().lowercase(Locale.US))
                    .append('\n')
        }
    }.toByteArray(Charsets.UTF_8)
    // Hex-encoded SHA-256 (64 characters) of a versioned header followed by one line per input.
    return Hex.encode(MessageDigest.getInstance("SHA-256").digest(material))
}

private val acceptedAttachmentChainTxIdRegex = Regex("^[0-9a-f]{64}$")

private const val exactSweepFixedPointLimit = 16
