/*
 * Sends one direct contextual chat payload into the outbox under a process-owned send authority.
 * The stored wallet is checked against the required address and the expected owner before the
 * authority is acquired. With the authority held, the code admits the send, applies the
 * contact-request gate, picks a route and recipient (possibly a rotated one), then encrypts and
 * wraps the payload. The outbox row is then written or reused. The authority is re-checked after
 * each step that suspends or takes time, and the result returns the row, wallet, ids and route
 * decision.
 */
package com.alnemex.android.chat

import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.TimelineLocalMediaPostimage
import com.alnemex.android.protocol.AlneMexPayloadCodec
import com.alnemex.android.protocol.KasiaPayload
import com.alnemex.android.protocol.ParsedAlneMexChatPayload
import com.alnemex.android.wallet.WalletAddressSurface
import com.alnemex.android.wallet.identity.WalletIdentityDirectChatRoutingPolicy
import com.alnemex.android.wallet.identity.WalletIdentitySurfaceBindingMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class ContextualPayloadEnqueue(
    private val parsedLocalPayload: ParsedAlneMexChatPayload,
    private val conversation: ConversationEntity,
    private val normalizedPayload: String,
    private val contactInviteChainReservation: ContactInviteChainReservationSpec?,
    private val trackLocally: Boolean,
    private val controlCreatedAtMillis: Long?,
    private val idempotencyCreatedAtMillis: Long?,
    private val localMediaPostimage: TimelineLocalMediaPostimage?,
    private val onLocalMessagePreparedBeforeCommit: (Long) -> Unit,
    private val authorityDatabase: AlneMexDatabase,
    private val requiredWalletAddress: String?,
    private val expectedOwner: ProcessOwnedSendExpectedOwner?,
    private val routingAliasOverride: String?,
    private val useCase: ChatSendUseCase,
) {
    suspend fun run(): EnqueuedContextualChatPayload {
        // A missing stored wallet fails the whole send before any authority is acquired.
        val wallet = withContext(Dispatchers.IO) { loadStoredWallet(useCase) }
            ?: error("Wallet fehlt.")
        // The required address only constrains the stored wallet when the caller supplied one;
        // otherwise any stored wallet passes this check.
        if (
            requiredWalletAddress != null &&
            !messageDeleteAckWalletMatches(requiredWalletAddress, wallet.address)
        ) {
            throw ProcessOwnedSendAuthorityRejectedException("direct_expected_wallet")
        }
        // Without an explicit owner, the owner is derived from the loaded wallet, so the check on
        // the next line then tests the wallet against its own derived owner.
        val effectiveExpectedOwner = expectedOwner ?: useCase.processOwnedSendExpectedOwner(wallet)
        useCase.requireStoredWalletMatchesExpectedOwner(wallet, effectiveExpectedOwner)
        // The authority is keyed to the required address when given, else to the wallet's own
        // address, and `use` scopes it to the rest of the send.
        return ProcessOwnedSendAuthority.acquire(
            database = authorityDatabase,
            expectedWalletAddress = requiredWalletAddress ?: wallet.address,
        ).use { authority ->
            authority.requireExpectedOwner(effectiveExpectedOwner, reason = "direct_expected_owner")
            // This first admission runs inside a mutation before any route or encryption work, so
            // a rejected send fails before resolver, key or crypto calls.
            authority.mutate(reason = "direct_send_admission") {
                admitDirectSend(
                    useCase = useCase,
                    authorityDatabase = authorityDatabase,
                    conversation = conversation,
                    normalizedPayload = normalizedPayload,
                    contactInviteChainReservation = contactInviteChainReservation,
                    expectedOwner = effectiveExpectedOwner,
                    trackLocally = trackLocally,
                    controlCreatedAtMillis = controlCreatedAtMillis,
                )
            }
            // Admission may have changed state, so currency is confirmed before route preparation
            // starts.
            authority.requireCurrent(reason = "direct_route_prepare")
            val committedLocalPayload = parsedLocalPayload
            // Payloads that may bypass the gate skip it; for all others, a non-null gate message
            // aborts the send with that message.
            if (!useCase.canBypassContactRequestGate(committedLocalPayload)) {
                useCase.contactRequestGateMessageForNormalSend(conversation)?.let { message ->
                    error(message)
                }
            }
            // The classification decides later whether recipient rotation is allowed for this
            // payload.
            val payloadClassification = DirectChatIdentityPayloadClassifier.classify(committedLocalPayload)
            val routeChoice = useCase.routeChoiceFor(
                wallet = wallet,
                conversation = conversation,
                parsedLocalPayload = committedLocalPayload,
                routingAliasOverride = routingAliasOverride,
                authorityDatabase = authorityDatabase,
            )
            // Recipient rotation is resolved only for tracked sends on the "alnemex" route with no
            // explicit alias, when both the resolver and the route store exist and the payload
            // class allows rotation.
            val currentRotationResolution = if (
                trackLocally &&
                routeChoice.route == "alnemex" &&
                routeChoice.explicitAlias == null &&
                useCase.identityOutboundDirectChatResolver != null &&
                useCase.identityOutboxRouteStore != null &&
                WalletIdentityDirectChatRoutingPolicy.allowsOutboundRecipientRotation(payloadClassification)
            ) {
                checkNotNull(useCase.identityOutboundDirectChatResolver)
                    .resolve(
                        conversationPeerAddress = conversation.peerAddress,
                        network = wallet.network.directChatCoreNetwork(),
                    )
            } else {
                null
            }
            // A null resolution compares unequal to ContactCurrent, so this is false whenever
            // rotation was not attempted.
            val currentRotationResolved = currentRotationResolution?.mode ==
                WalletIdentitySurfaceBindingMode.ContactCurrent
            // The surface check applies to any non-null resolution, even one whose mode is not
            // ContactCurrent and would not be used.
            if (
                currentRotationResolution != null &&
                currentRotationResolution.surface != WalletAddressSurface.Chat
            ) {
                error("Wallet V2 chat resolver surface mismatch")
            }
            // Recipient and sender switch together: a rotated wire recipient pairs with the
            // outbound sender address, otherwise the conversation peer pairs with the wallet
            // address.
            val recipientAddress = if (currentRotationResolved) {
                checkNotNull(currentRotationResolution).wireRecipientAddress
            } else {
                conversation.peerAddress
            }
            val senderAddress = if (currentRotationResolved) {
                withContext(Dispatchers.IO) {
                    outboundSenderAddress(useCase, wallet)
                }
            } else {
                wallet.address
            }
            val routeDecision = useCase.finalizeRouteDecision(
                choice = routeChoice,
                senderAddress = senderAddress,
                recipientAddress = recipientAddress,
                parsedLocalPayload = committedLocalPayload,
            )
            // The key comes from the chosen recipient, so a rotated send is encrypted to the
            // rotated address rather than the conversation peer.
            val recipientPublicKeyHex = useCase.publicKeyHexFromAddress(recipientAddress)
                ?: throw IllegalArgumentException("Kontaktadresse enthaelt keinen Public Key.")
            // Precedence example: idempotency null and control 5000 gives 5000, and both null
            // gives the current time.
            val effectiveCreatedAtMillis = idempotencyCreatedAtMillis
                ?: controlCreatedAtMillis
                ?: useCase.nowMillis()
            val effectivePayload = AlneMexPayloadCodec.encodeIfNeeded(normalizedPayload)
            val encrypted = withContext(Dispatchers.IO) {
                encryptedMessage(
                    recipientPublicKeyHex = recipientPublicKeyHex,
                    plaintext = effectivePayload,
                )
            }
            // Encryption ran on another dispatcher, so the authority is checked again before the
            // ciphertext is used.
            authority.requireCurrent(reason = "direct_after_encryption")
            val ciphertext = encrypted.encryptedBase64
            val payload = KasiaPayload.contextualMessage(
                alias = routeDecision.alias,
                ciphertextBase64 = ciphertext,
            )
            // Tracked sends and untracked control sends are told apart in the stored row only by
            // this content type.
            val contentType = if (trackLocally) {
                "kasia/contextual-v1"
            } else {
                "kasia/contextual-control-v1"
            }
            // These are set inside the IO block below and are still null here if that block throws
            // before assigning them.
            var outboxId: Long? = null
            var sendId: String? = null

            // Writes the outbox row and reports its id and send id through the captured variables.
            val message = withContext(Dispatchers.IO) {
                // Admission is repeated right before the write because route resolution and
                // encryption ran in between.
                authority.requireCurrent(reason = "direct_before_mutation")
                admitDirectSend(
                    useCase = useCase,
                    authorityDatabase = authorityDatabase,
                    conversation = conversation,
                    normalizedPayload = normalizedPayload,
                    contactInviteChainReservation = contactInviteChainReservation,
                    expectedOwner = effectiveExpectedOwner,
                    trackLocally = trackLocally,
                    controlCreatedAtMillis = controlCreatedAtMillis,
                )
                // A tracked send with an idempotency time gets an id built from that time, dedupe
                // key, payload and reservation, so the same inputs map to the same row. Tracked
                // sends without one get a fresh id. Untracked sends get a maintenance id keyed by
                // the control time, or by the effective time when there is none.
                val outboxSendId = if (trackLocally) {
                    idempotencyCreatedAtMillis
                        ?.let { deterministicIdentity ->
                            deterministicKasiaSendId(
                                kind = KASIA_SEND_KIND_DIRECT,
                                deterministicIdentity = deterministicIdentity,
                                canonicalDedupeKey = conversation.canonicalDedupeKey,
                                payload = normalizedPayload,
                                contactInviteChainReservation = contactInviteChainReservation,
                            )
                        }
                        ?: KasiaSendId.fresh()
                } else {
                    KasiaSendId.maintenance(
                        kind = KASIA_SEND_KIND_DIRECT,
                        deterministicIdentity = controlCreatedAtMillis ?: effectiveCreatedAtMillis,
                    )
                }
                sendId = outboxSendId
                // An existing row with this send id is reused instead of inserting a second one,
                // unless the collision check returns a message, which aborts the send.
                val existing = useCase.kasiaSendOutbox.dao.findBySendId(outboxSendId)
                deterministicSendIdCollisionMessage(existing, payload)?.let { collision ->
                    error(collision)
                }
                val persistedMessage = existing ?: run {
                    val created = KasiaOutgoingMessageFactory.create(
                        chatId = conversation.chatId,
                        conversationKey = conversation.canonicalDedupeKey,
                        recipientAddress = recipientAddress,
                        senderAddress = senderAddress,
                        payload = payload,
                        timestampMillis = effectiveCreatedAtMillis,
                        isHistorical = false,
                        initialStatus = "pending",
                        sendId = outboxSendId,
                        contentType = contentType,
                        contactInviteChainReservation = contactInviteChainReservation,
                    )
                    useCase.kasiaSendOutbox.dao.insert(created)
                    // The row is re-read after insert to pick up its stored id, falling back to
                    // the built object if the read finds nothing.
                    useCase.kasiaSendOutbox.dao.findBySendId(outboxSendId) ?: created
                }
                outboxId = persistedMessage.id
                // The callback receives the outbox id while still inside the write block, before
                // contact preferences are applied and before the result is returned.
                onLocalMessagePreparedBeforeCommit(persistedMessage.id)
                val timelineMedia = localMediaPostimage
                // Media is copied with this send id so the timeline entry links to the outbox row;
                // sends without media write nothing here.
                if (timelineMedia != null) {
                    useCase.transcriptDatabaseProvider.outgoingMediaDao.insert(
                        timelineMedia.copy(sendId = outboxSendId),
                    )
                }
                persistedMessage
            }
            // Contact preferences are applied only after the outbox row exists, and they run as an
            // external step of the authority.
            authority.external(reason = "direct_contact_preferences") {
                applyContactPreferences(useCase, conversation, routeDecision)
            }
            // The outbox id and send id are the values captured from the write block.
            EnqueuedContextualChatPayload(
                message,
                wallet,
                outboxId,
                sendId,
                routeDecision.route,
                routeDecision.reason,
                routeDecision.alias,
            )
        }
    }
}
