package com.alnemex.android.push

import com.alnemex.android.wallet.WalletRepository
import java.util.concurrent.CancellationException

object AlneMexPresencePushManager {

    private suspend fun sendPresenceEventOrThrow(
        walletRepository: WalletRepository,
        peerAddress: String,
        eventType: String,
        targetTxId: String,
        receiptState: String,
        contextualPayload: String,
        contextualAlias: String,
        payloadKind: String,
        amount: String? = null,
        amountSompi: String? = null,
        timestampMs: ULong? = null,
        expectedSenderAddress: String? = null,
        client: PushRegistrationClient,
        onTransportStarted: suspend () -> Unit = {},
    ): Boolean {
        // Event types the outbound policy rejects return false without any send attempt or log
        // entry.
        if (!AlneMexPushPresenceOutboundPolicy.allows(eventType)) {
            return false
        }
        val attempt: suspend (suspend () -> Unit) -> Boolean = { transportStarted ->
            postPresenceEvent(
                walletRepository,
                peerAddress,
                eventType,
                targetTxId,
                receiptState,
                contextualPayload,
                contextualAlias,
                payloadKind,
                amount,
                amountSompi,
                timestampMs,
                expectedSenderAddress,
                client,
                transportStarted,
            )
        }
        if (usesDurablePeerCircuit(eventType)) {
            // Once the transport has started, a retry could deliver the event twice.
            var transportStarted = false
            // The flag is set before the caller's callback runs, so an exception thrown by the
            // callback itself is never retried.
            val boundary: suspend () -> Unit = {
                transportStarted = true
                onTransportStarted()
            }
            return try {
                attempt(boundary)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // At most one retry. A failure from the second attempt propagates to the caller.
                if (transportStarted || !shouldRetryWithFreshChallenge(e)) {
                    throw e
                }
                logPresencePush(
                    walletRepository,
                    "INFO",
                    "presence_push_out_pre_transport_retry",
                    eventType,
                    peerAddress,
                    targetTxId,
                    receiptState,
                    payloadKind,
                    e,
                )
                attempt(boundary)
            }
        }
        // For other event types, a retriable error triggers one more attempt even if the transport
        // had already started.
        return try {
            attempt(onTransportStarted)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            if (!shouldRetryWithFreshChallenge(e)) {
                throw e
            }
            logPresencePush(
                walletRepository,
                "INFO",
                "presence_push_out_fresh_challenge_retry",
                eventType,
                peerAddress,
                targetTxId,
                receiptState,
                payloadKind,
                e,
            )
            attempt(onTransportStarted)
        }
    }
}
