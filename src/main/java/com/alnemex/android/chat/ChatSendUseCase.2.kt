package com.alnemex.android.chat

import com.alnemex.android.data.StoredWallet
import com.alnemex.android.db.ContactRequestRepository
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.db.DirectChatPeerAuthorityRuntime
import com.alnemex.android.db.MessageRepository
import com.alnemex.android.db.OutboxRepository
import com.alnemex.android.db.TimelineLocalMediaPostimage
import com.alnemex.android.protocol.ContactRequestPayloadCodec
import com.alnemex.android.protocol.AlneMexChatPayload
import com.alnemex.android.protocol.AlneMexChatPayloadKind
import com.alnemex.android.protocol.AlneMexGroupPayload
import com.alnemex.android.protocol.ParsedAlneMexChatPayload
import com.alnemex.android.wallet.FallbackKaspaUtxoSource
import com.alnemex.android.wallet.KaspaUtxoSource
import com.alnemex.android.wallet.WalletGuardIdentityCodec
import com.alnemex.android.wallet.WalletGuardResult
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.identity.WalletIdentityOutboundDirectChatResolver
import java.util.Locale

class ChatSendUseCase(
    private val walletRepository: WalletRepository,
    private val messageRepository: MessageRepository,
    private val outboxRepository: OutboxRepository,
    private val conversationRepository: ConversationRepository,
    private val contactRequestRepository: ContactRequestRepository? = null,
    private val contactPreferencesStore: ContactChatPreferencesStore? = null,
    private val utxoSource: KaspaUtxoSource = FallbackKaspaUtxoSource(),
    private val identityOutboundDirectChatResolver: WalletIdentityOutboundDirectChatResolver? = null,
    private val identityOutboxRouteStore: DirectChatIdentityOutboxRouteStore? = null,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
) {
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
    private fun canBypassContactRequestGate(parsed: ParsedAlneMexChatPayload): Boolean =
        parsed.kind == AlneMexChatPayloadKind.Internal ||
            ContactRequestPayloadCodec.isContactRequestType(parsed.type) ||
            AlneMexGroupPayload.parseOrNull(parsed.raw) != null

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
    }

    private fun processOwnedSendExpectedOwner(wallet: StoredWallet): ProcessOwnedSendExpectedOwner =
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

    private fun requireStoredWalletMatchesExpectedOwner(
        wallet: StoredWallet,
        expectedOwner: ProcessOwnedSendExpectedOwner,
    ) {
        // The owner is re-derived from the wallet passed in. Any inequality with the owner
        // captured at start rejects the send.
        if (processOwnedSendExpectedOwner(wallet) != expectedOwner) {
            throw ProcessOwnedSendAuthorityRejectedException("direct_stored_wallet_owner")
        }
    }
}
