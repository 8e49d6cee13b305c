package com.alnemex.android.push

import android.content.Context
import android.util.Log
import com.alnemex.android.wallet.WalletRepository
import java.util.concurrent.CancellationException

object AlneMexPresencePushManager {
    private const val TAG = "AlneMexPresencePush"
    private const val PRESENCE_ENDPOINT_DISABLED_MS = 10 * 60 * 1_000L

    /**
     * Volatile makes the cooldown visible across threads. Concurrent failures simply overwrite it,
     * and the last write wins.
     */
    @Volatile
    private var endpointDisabledUntilMillis: Long = 0L

    private suspend fun sendPresence(
        context: Context,
        peerAddress: String,
        kind: AlneMexPresenceKind,
        timestampMs: ULong? = null,
        client: PushRegistrationClient,
    ) {
        sendPresenceEvent(
            context = context,
            peerAddress = peerAddress,
            eventType = kind.wireType,
            targetTxId = null,
            receiptState = null,
            contextualPayload = null,
            contextualAlias = null,
            payloadKind = null,
            timestampMs = timestampMs,
            client = client,
        )
    }

    private suspend fun sendPresenceEvent(
        context: Context,
        peerAddress: String,
        eventType: String,
        targetTxId: String?,
        receiptState: String?,
        contextualPayload: String?,
        contextualAlias: String?,
        payloadKind: String?,
        amount: String? = null,
        amountSompi: String? = null,
        timestampMs: ULong? = null,
        client: PushRegistrationClient,
        onTransportStarted: suspend () -> Unit = {},
    ): Boolean {
        val walletRepository = WalletRepository(context.applicationContext!!)
        return sendPresenceEvent(
            walletRepository = walletRepository,
            peerAddress = peerAddress,
            eventType = eventType,
            targetTxId = targetTxId,
            receiptState = receiptState,
            contextualPayload = contextualPayload,
            contextualAlias = contextualAlias,
            payloadKind = payloadKind,
            amount = amount,
            amountSompi = amountSompi,
            timestampMs = timestampMs,
            client = client,
            onTransportStarted = onTransportStarted,
        )
    }

    /**
     * Returns true only when the transport reports delivery. Policy rejection, the cooldown, a
     * missing wallet, empty or self addresses and handled failures all give false.
     */
    private suspend fun sendPresenceEvent(
        walletRepository: WalletRepository,
        peerAddress: String,
        eventType: String,
        targetTxId: String?,
        receiptState: String?,
        contextualPayload: String?,
        contextualAlias: String?,
        payloadKind: String?,
        amount: String? = null,
        amountSompi: String? = null,
        timestampMs: ULong? = null,
        expectedSenderAddress: String? = null,
        client: PushRegistrationClient,
        onTransportStarted: suspend () -> Unit = {},
        onTransportDeferred: suspend () -> Unit = {},
    ): Boolean {
        if (!AlneMexPushPresenceOutboundPolicy.allows(eventType)) {
            return false
        }
        // This is checked before the wallet is loaded, so a disabled endpoint costs no wallet
        // read.
        if (System.currentTimeMillis() < endpointDisabledUntilMillis) return false
        val wallet = walletRepository.loadWallet() ?: return false
        val localAddress = wallet.address.trim().lowercase().takeIf { it.isNotEmpty() } ?: return false
        val requestedSenderAddress = expectedSenderAddress?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
        val effectiveSenderAddress = requestedSenderAddress ?: localAddress
        val cleanPeer = peerAddress.trim().lowercase().takeIf { it.isNotEmpty() } ?: return false
        // Never sends to the sender itself. Both sides are trimmed and lowercased, so case
        // differences do not matter.
        if (effectiveSenderAddress == cleanPeer) return false
        try {
            // The requested sender is forwarded rather than the local fallback, so it stays null
            // when none was given.
            val delivered = sendPresenceEventOrThrow(
                walletRepository = walletRepository,
                peerAddress = cleanPeer,
                eventType = eventType,
                targetTxId = targetTxId,
                receiptState = receiptState,
                contextualPayload = contextualPayload,
                contextualAlias = contextualAlias,
                payloadKind = payloadKind,
                amount = amount,
                amountSompi = amountSompi,
                timestampMs = timestampMs,
                expectedSenderAddress = requestedSenderAddress,
                client = client,
                onTransportStarted = onTransportStarted,
            )
            if (!delivered) return false
            AlneMexPushRouteHealthStore(walletRepository.appContextForDiagnostics())
                .markPresenceSuccess(cleanPeer)
            return true
        } catch (error: CancellationException) {
            // Rethrow cancellation so the coroutine really stops. Otherwise the Throwable branch
            // below would turn it into a plain false.
            throw error
        } catch (error: Throwable) {
            val meaningfulMessage = error.message.orEmpty()
            // Revoked admission goes to the caller instead of being reported as an ordinary failed
            // push.
            if (error is AlneMexDirectAuxiliaryAdmissionRevokedException) throw error
            // A deferral is passed to the caller's callback, and route health and refresh are left
            // alone.
            if (error is AlneMexPeerPushTransportDeferredException) {
                onTransportDeferred()
                return false
            }
            // A peer with no active push target is logged at INFO and returns without degrading
            // the route.
            if (isAuthoritativeNoActivePushTarget(error)) {
                logPresencePush(
                    walletRepository = walletRepository,
                    level = "INFO",
                    event = "presence_push_out_peer_parked",
                    eventType = eventType,
                    peerAddress = cleanPeer,
                    targetTxId = targetTxId,
                    receiptState = receiptState,
                    payloadKind = payloadKind,
                    error = error,
                )
                return false
            }
            // The presence endpoint is missing on the server: stop calling it for a while.
            if (meaningfulMessage.contains("HTTP 404") || meaningfulMessage.contains("HTTP 405")) {
                // Every later call is blocked for 10 minutes, so a failure at t=1,000 ms blocks
                // sends until t=601,000 ms. Execution continues after this, so the same error is
                // still logged and may mark the route degraded.
                endpointDisabledUntilMillis = System.currentTimeMillis() + PRESENCE_ENDPOINT_DISABLED_MS
            }
            // Transient failures are only logged. They neither mark the route degraded nor enqueue
            // a registration refresh.
            if (isTransientPresencePushFailure(error)) {
                logPresencePush(
                    walletRepository = walletRepository,
                    level = "WARN",
                    event = "presence_push_out_transient_network",
                    eventType = eventType,
                    peerAddress = cleanPeer,
                    targetTxId = targetTxId,
                    receiptState = receiptState,
                    payloadKind = payloadKind,
                    error = error,
                )
                Log.d(
                    TAG,
                    "Presence push deferred by transient network failure: ${meaningfulMessage.take(160)}",
                )
                return false
            }
            AlneMexPushRouteHealthStore(walletRepository.appContextForDiagnostics())
                .markDegraded(
                    reason = pushRouteFailureReason(error),
                    peerAddress = cleanPeer,
                )
            AlneMexPushRegistrationRefreshWorker.enqueue(
                context = walletRepository.appContextForDiagnostics(),
                reason = "presence_push_failed",
                allowImmediatePeerProbe = true,
            )
            logPresencePush(
                walletRepository = walletRepository,
                level = "WARN",
                event = "presence_push_out_failed",
                eventType = eventType,
                peerAddress = cleanPeer,
                targetTxId = targetTxId,
                receiptState = receiptState,
                payloadKind = payloadKind,
                error = error,
            )
            Log.d(TAG, "Presence push skipped: ${meaningfulMessage.take(160)}")
            return false
        }
    }

}
