package com.alnemex.android.push

import com.alnemex.android.protocol.PushAuthPreimage
import com.alnemex.android.wallet.WalletAddressSurface
import com.alnemex.android.wallet.WalletRepository
import java.util.concurrent.CancellationException
import kotlin.ULong

internal object AlneMexPresencePushManager {
    @Volatile
    private var endpointDisabledUntilMillis: Long = 0L

    /**
     * Returns false when the event is skipped (policy, endpoint cooldown, no wallet, empty or own
     * peer address) and true once the presence push was sent. Route mismatches, a deferred
     * transport and signing failures throw instead.
     */
    private suspend fun sendPresenceEventOnceOrThrow(
        walletRepository: WalletRepository,
        peerAddress: String,
        eventType: String,
        targetTxId: String,
        receiptState: String,
        contextualPayload: String?,
        contextualAlias: String?,
        payloadKind: String,
        amount: String,
        amountSompi: String,
        timestampMs: ULong?,
        expectedSenderAddress: String?,
        client: PushRegistrationClient,
        onTransportStarted: (suspend () -> Unit)?,
    ): Boolean {
        if (!AlneMexPushPresenceOutboundPolicy.allows(eventType)) return false
        val nowEpochMs = System.currentTimeMillis()
        // The cooldown check runs before the wallet is loaded, so a disabled endpoint costs no
        // wallet access.
        if (nowEpochMs < endpointDisabledUntilMillis) return false
        val w = walletRepository.loadWallet() ?: return false
        val summaryAddress = w.address.trim().lowercase()
        if (summaryAddress.isEmpty()) return false
        val requestedSender = expectedSenderAddress?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
        // Without a requested sender, or with the wallet's own address, the summary key signs. Any
        // other sender must match the Wallet V2 chat route or the call throws.
        val selectedChatRoute = if (requestedSender == null || requestedSender == summaryAddress) {
            null
        } else {
            walletRepository.walletV2ChatSenderRoute()
                ?.takeIf { it.address.trim().lowercase() == requestedSender }
                ?: error("Wallet V2 presence sender route mismatch")
        }
        val address = selectedChatRoute?.address?.trim()?.lowercase() ?: summaryAddress
        val pubkey = selectedChatRoute?.publicKeyHex?.trim()?.lowercase()
            ?: w.publicKeyHex.trim().lowercase()
        val senderAddress = peerAddress.trim().lowercase()
        if (senderAddress.isEmpty()) return false
        // Skip pushes addressed to this wallet itself.
        if (address == senderAddress) return false
        val useDurableCircuit = usesDurablePeerCircuit(eventType)
        val circuitStore = if (useDurableCircuit) {
            AlneMexPeerPushCircuitStore(walletRepository.appContextForDiagnostics())
        } else {
            null
        }
        // The durable circuit permit is taken before any network call. A refused permit throws a
        // deferred exception rather than returning false.
        val transportPermit = if (useDurableCircuit) {
            val store = circuitStore ?: throw AlneMexPeerPushTransportDeferredException()
            store.tryAcquireTransport(recipientAddress = address, peerAddress = senderAddress)
                ?: throw AlneMexPeerPushTransportDeferredException()
        } else {
            null
        }
        // Set from the send callback. Once the server has accepted the transport, the permit is no
        // longer released on later failure or cancellation.
        var transportAccepted = false
        try {
            val challenge = client.createChallengeSingleAttempt()
            // The same timestamp goes into the signed preimage and the payload, so the signature
            // covers what is sent.
            val timestamp = timestampMs ?: System.currentTimeMillis().toULong()
            val preimage = PushAuthPreimage.buildPresenceAuth(
                nonce = challenge.nonce,
                method = "POST",
                endpoint = "/v1/push/presence",
                address = address,
                senderAddress = senderAddress,
                event = eventType,
                pubkey = pubkey,
                senderRouteAddress = address,
                timestampMs = timestamp,
                expiresAtMs = challenge.expiresAtMs,
            )
            val preimageSignature = if (selectedChatRoute != null) {
                walletRepository.signWalletV2CommunicationRawUtf8(
                    rawMessage = preimage,
                    surface = WalletAddressSurface.Chat,
                )?.also { signed ->
                    val signedAddress = signed.route.address.trim().lowercase()
                    // The chat route that signed must be the address in the preimage, or the
                    // signature would not verify against it.
                    if (signedAddress != address) error("Wallet V2 presence signature route mismatch")
                }?.signatureHex
            } else {
                walletRepository.signRawUtf8(preimage)
            } ?: error("Wallet disappeared before presence push could be signed")
            val payload = PushPresencePayload(
                address = address,
                senderAddress = senderAddress,
                event = eventType,
                timestampMs = timestamp,
                targetTxId = targetTxId,
                receiptState = receiptState,
                contextualPayload = contextualPayload,
                contextualAlias = contextualAlias,
                payloadKind = payloadKind,
                amountKas = amount,
                amountSompi = amountSompi,
                auth = PushAuthPayload(
                    pubkey = pubkey,
                    senderRouteAddress = address,
                    nonce = challenge.nonce,
                    timestampMs = timestamp,
                    expiresAtMs = challenge.expiresAtMs,
                    signature = preimageSignature,
                    null,
                ),
            )
            client.sendPresence(
                payload = payload,
                onTransportAccepted = {
                    transportAccepted = true
                    onTransportStarted?.invoke()
                },
            )
            val store = circuitStore
            // Events without a permit count as committed. A permit that went stale after
            // acceptance turns the send into an error.
            val acceptanceCommitted = transportPermit?.let { store?.markTransportSucceeded(it) == true } ?: true
            if (!acceptanceCommitted) {
                error("Peer push transport permit is no longer current after acceptance")
            }
        } catch (err: CancellationException) {
            val permit = transportPermit
            if (permit != null && !transportAccepted) {
                circuitStore?.releaseTransport(permit)
            }
            throw err
        } catch (err: Throwable) {
            val permit = transportPermit
            // An authoritative no-target response is persisted on the circuit. If that fails, the
            // original error is replaced.
            if (permit != null && isAuthoritativeNoActivePushTarget(err)) {
                val store = circuitStore
                if (store?.markNoActiveTarget(permit) != true) {
                    throw IllegalStateException(
                        "Peer push circuit could not persist the authoritative no-target response",
                    )
                }
            } else if (permit != null && !transportAccepted) {
                circuitStore?.releaseTransport(permit)
            }
            throw err
        }
        // Only the success path is logged.
        logPresencePush(
            walletRepository = walletRepository,
            level = "INFO",
            event = "presence_push_out",
            eventType = eventType,
            peerAddress = senderAddress,
            targetTxId = targetTxId,
            receiptState = receiptState,
            payloadKind = payloadKind,
            error = null,
        )
        return true
    }
}
