package com.alnemex.android.chat

import android.content.Context

import com.alnemex.android.db.ContactConnectionEligibilityPolicy
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.AlneMexLocalTruthPolicy
import com.alnemex.android.db.MessageRepository
import com.alnemex.android.db.SyncStateRepository
import com.alnemex.android.protocol.ContextualAliasPolicy
import com.alnemex.android.protocol.KasiaPayload
import com.alnemex.android.protocol.KasiaPayloadType
import com.alnemex.android.push.AlneMexPeerPushCircuitStore
import com.alnemex.android.push.AlneMexPushAvailabilityRuntime
import com.alnemex.android.push.AlneMexPushPermissionGate
import com.alnemex.android.push.AlneMexPushPresenceOutboundPolicy
import com.alnemex.android.push.directAuxiliaryContactAuthorityAllowed
import com.alnemex.android.wallet.DirectChatLocalAuthorityRuntime
import com.alnemex.android.wallet.KaspaAddress
import com.alnemex.android.wallet.WalletRepository

import java.util.concurrent.CancellationException

private fun PendingDirectContextualPushHint.hasValidAuxiliarySemantic(): Boolean {
    val bytes = payload.toByteArray(Charsets.UTF_8)
    // The declared byte count must equal the UTF-8 length of the payload, so a hint whose payload
    // changed after sizing is rejected.
    if (payloadBytes != bytes.size) return false
    // Only "contextual" and "payment" hints are valid. Contextual ones need the "ciph_msg:1:comm:"
    // prefix, the "__kbp1" alias suffix and a recognised alias kind. Payment ones need a blank
    // alias and a payload that parses as a payment.
    return when (eventType) {
        "contextual" ->
            payload.startsWith("ciph_msg:1:comm:", ignoreCase = true) &&
                alias.endsWith("__kbp1") &&
                (
                    ContextualAliasPolicy.isRouteScopedAlias(alias) ||
                        ContextualAliasPolicy.isLegacyTruncatedRouteAlias(alias) ||
                        ContextualAliasPolicy.isContactRequestInboxAlias(alias)
                )
        "payment" ->
            alias.isBlank() && KasiaPayload.parseTransport(payload).type == KasiaPayloadType.Payment
        else -> false
    }
}

internal suspend fun resolveDirectContextualPushAdmission(
    context: Context,
    event: ChatOutboxBroadcastMessageEvent,
    walletRepository: WalletRepository,
    identityOutboxRouteStore: DirectChatIdentityOutboxRouteStore,
    messageRepository: MessageRepository,
    contactRepository: ContactRepository
): DirectContextualPushAdmission? {
    // Only submit and send events produce a push hint. Every other event yields no admission.
    if (
        event.event != "message_submitted" &&
        event.event != "message_sent" &&
        event.event != "message_sent_pending_indexer"
    ) {
        return null
    }
    val appContext = context.applicationContext
    // The availability runtime is refreshed first so the gate below reads current state.
    AlneMexPushAvailabilityRuntime.refresh(appContext)
    if (!AlneMexPushPermissionGate.outboundAllowed) return null
    val txId = event.txId?.trim()?.lowercase() ?: return null
    // Transaction ids must be 64 lowercase hex characters.
    if (txId.length != 64 || !txId.all { char -> char in '0'..'9' || char in 'a'..'f' }) return null
    val hint = directContextualPushHintOrNull(event.message, event.localPayloadType) ?: return null
    val wallet = walletRepository.loadStoredWallet() ?: return null
    val canonicalPeer = event.message.peerAddress.trim().lowercase()
    val canonicalLocal = wallet.address.trim().lowercase()
    if (KaspaAddress.decode(canonicalLocal) == null || KaspaAddress.decode(canonicalPeer) == null) return null
    // A message addressed to the local wallet itself gets no push.
    if (canonicalPeer == wallet.address.trim().lowercase()) return null
    val database = AlneMexDatabaseProvider.get(appContext)
    // Without a captured local authority scope, no owner tag can be derived and the hint is
    // dropped.
    val scope = DirectChatLocalAuthorityRuntime.controller.captureCurrent(database, wallet.address) ?: return null
    val ownerTag = directAuxiliaryProbeAckExactOwnerTag(
        walletAddress = scope.walletAddress,
        walletBindingHash = scope.walletBindingHash,
        revision = scope.walletRevision
    ) ?: return null
    val contact = contactRepository.getContact(canonicalPeer) ?: return null
    if (!ContactConnectionEligibilityPolicy.isConnected(contact)) return null
    if (AlneMexLocalTruthPolicy.isContactDeleted(database, canonicalPeer)) return null
    if (!ContactChatPreferencesStore(appContext).hasAuthenticatedModernDirectAuxiliaryCapability(
            peerAddress = canonicalPeer,
            walletAddress = wallet.address,
            ownerTag = ownerTag,
            contactCreatedAt = contact.createdAtMillis
        )
    ) {
        return null
    }
    val route = try {
        identityOutboxRouteStore.pushRoute(
            messageId = event.message.id,
            conversationId = event.message.conversationId,
            peerAddress = event.message.peerAddress,
            expectedSenderAddress = messageRepository.outboundSenderAddress(
                conversationId = event.message.conversationId,
                eventTimestampMillis = event.message.createdAtMillis
            ),
            localAddress = wallet.address,
            contextualMessage = event.message.payloadType == "kasia/contextual-v1"
        )
    } catch (exception: CancellationException) {
        throw exception
    } catch (_: Throwable) {
        return null
    }
    // When the route has no expected sender, the local wallet address is the sender.
    val sender = (route.expectedSenderAddress ?: wallet.address).trim().lowercase()
    val recipient = route.wireRecipientAddress.trim().lowercase()
    if (KaspaAddress.decode(sender) == null || KaspaAddress.decode(recipient) == null || sender == recipient) return null
    if (!AlneMexPeerPushCircuitStore(appContext).admissionEligible(sender, recipient)) return null
    // Permission is read again after the suspending lookups above, since it may have changed while
    // they ran.
    AlneMexPushAvailabilityRuntime.refresh(appContext)
    if (!AlneMexPushPermissionGate.outboundAllowed) return null
    // persistedAtMillis reuses the message creation time, not the current clock.
    return DirectContextualPushAdmission(
        pending = PendingDirectContextualPushHint(
            txId = txId,
            peerAddress = event.message.peerAddress,
            payload = hint.payload,
            alias = hint.alias,
            payloadBytes = hint.payloadBytes,
            payloadKind = hint.payloadKind,
            eventType = hint.eventType,
            amount = hint.amount,
            amountSompi = hint.amountSompi,
            conversationId = event.message.conversationId,
            messageId = event.message.id,
            eventTimestampMillis = event.message.createdAtMillis,
            payloadType = event.message.payloadType,
            senderAddress = sender,
            wireRecipientAddress = recipient,
            persistedAtMillis = event.message.createdAtMillis
        ),
        pushRoute = route,
        resolvedSenderAddress = sender,
        walletScopeAddress = wallet.address.trim().lowercase()
    )
}

/**
 * Rechecks the hint semantic, the outbound presence policy, the route addresses,
 * the contact authority and the peer push circuit right before sending.
 */
internal suspend fun directContextualFinalAdmissionAllowed(
    context: Context,
    admission: DirectContextualPushAdmission,
    nowMillis: Long = System.currentTimeMillis()
): Boolean {
    val appContext = context.applicationContext
    val pending = admission.pending
    // Every step here fails closed; the first failing check returns false.
    if (!pending.hasValidAuxiliarySemantic()) return false
    AlneMexPushAvailabilityRuntime.refresh(appContext)
    if (!AlneMexPushPresenceOutboundPolicy.allows(pending.eventType)) return false
    val sender = admission.resolvedSenderAddress.trim().lowercase()
    val recipient = admission.pushRoute.wireRecipientAddress.trim().lowercase()
    if (KaspaAddress.decode(sender) == null || KaspaAddress.decode(recipient) == null || sender == recipient) return false
    // A stored address that is null skips this check. A present one must match the admission's
    // address after trimming and lowercasing.
    if (pending.senderAddress?.trim()?.lowercase()?.let { it != sender } == true) return false
    if (pending.wireRecipientAddress?.trim()?.lowercase()?.let { it != recipient } == true) return false
    if (!directAuxiliaryContactAuthorityAllowed(
            appContext,
            pending.peerAddress,
            admission.walletScopeAddress,
            nowMillis
        )
    ) return false
    if (!AlneMexPeerPushCircuitStore(appContext).admissionEligible(sender, recipient, nowMillis)) return false
    // Availability is refreshed once more, so the final presence decision reflects the latest
    // state after the contact and circuit checks.
    AlneMexPushAvailabilityRuntime.refresh(appContext)
    return AlneMexPushPresenceOutboundPolicy.allows(pending.eventType)
}

/**
 * Resolves the admission for a broadcast event and queues its pending hint.
 */
internal suspend fun enqueueDirectContextualPushHint(
    context: Context,
    event: ChatOutboxBroadcastMessageEvent
): Boolean {
    val appContext = context.applicationContext
    val database = AlneMexDatabaseProvider.get(appContext)
    val admission = resolveDirectContextualPushAdmission(
        context = appContext,
        event = event,
        walletRepository = WalletRepository(appContext),
        identityOutboxRouteStore = DirectChatIdentityOutboxRouteStore(SyncStateRepository(database)),
        messageRepository = MessageRepository(database),
        contactRepository = ContactRepository(database)
    ) ?: return false
    // Returns false when no admission resolves; otherwise the queue's own admit result.
    return DirectContextualPushHintQueue(appContext).admit(admission.pending)
}
