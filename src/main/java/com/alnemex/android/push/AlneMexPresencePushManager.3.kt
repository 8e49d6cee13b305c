package com.alnemex.android.push

import android.content.Context
import android.util.Log
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.SentReadReceiptRepository
import com.alnemex.android.db.SentReadReceiptTransport
import com.alnemex.android.db.SyncStateRepository
import com.alnemex.android.protocol.AlneMexReadReceiptState
import com.alnemex.android.wallet.DirectChatLocalAuthorityRuntime
import com.alnemex.android.wallet.WalletRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

object AlneMexPresencePushManager {
    private const val TAG = "AlneMexPresencePush"
    private const val INCOMING_RECEIPT_RECEIVED_EVENT = "alnemex_receipt_received_v1"
    private const val INCOMING_RECEIPT_READ_EVENT = "alnemex_receipt_read_v1"

    // Attempts delivery of a pending direct receipt hint to its peer: checks the contact
    // gate, claims the outbox entry, pins the local wallet authority and sends the event.
    suspend fun attemptPendingReceiptHintPeerLocked(
        context: Context,
        walletRepository: WalletRepository,
        pending: PendingDirectReceiptRetry,
        initialClaim: DirectReceiptAttemptClaim?,
        client: PushRegistrationClient,
    ): DirectReceiptRetryOutcome {
        val appContext = context.applicationContext
        val outbox = AlneMexDirectReceiptRetryOutbox(appContext)
        val senderContact =
            directAuxiliaryConnectedContactAuthority(
                appContext,
                pending.peerAddress,
                pending.senderWallet,
            )
        // Without a connected contact authority, every pending receipt to this peer for this owner
        // is terminalized, not just this one.
        if (senderContact == null) {
            outbox.terminalizePeerRoute(
                ownerAuthority = pending.ownerAuthority,
                peerAddress = pending.peerAddress,
            )
            return DirectReceiptRetryOutcome.PeerParked
        }
        // No dominant pending entry means nothing is left to send, which is reported as Accepted.
        val current =
            outbox.dominantPending(pending)
                ?: return DirectReceiptRetryOutcome.Accepted
        val claim =
            if (initialClaim?.attempted?.key == current.key) {
                initialClaim
            } else {
                outbox.markAttempt(
                    pending = current,
                )
                    ?: return DirectReceiptRetryOutcome.Superseded
            }
        val database = AlneMexDatabaseProvider.get(appContext)
        val authority = DirectChatLocalAuthorityRuntime.controller
        val currentAuthority =
            authority.captureCurrent(
                database = database,
                walletAddress = current.ownerAuthority.walletAddress,
            )
                ?: run {
                    outbox.restoreUnsentAttempt(claim)
                    return DirectReceiptRetryOutcome.ParkedOwner
                }
        // A captured authority for a different owner parks the attempt instead of sending under
        // the wrong wallet.
        if (!current.ownerAuthority.matches(currentAuthority)) {
            outbox.restoreUnsentAttempt(claim)
            return DirectReceiptRetryOutcome.ParkedOwner
        }
        val outboundPin =
            DirectChatLocalAuthorityRuntime.controller.acquireOperationPin(
                database = database,
                captured = currentAuthority,
            )
                ?: run {
                    outbox.restoreUnsentAttempt(claim)
                    return DirectReceiptRetryOutcome.ParkedOwner
                }
        return outboundPin.use {
            if (!outboundPin.isCurrent()) {
                outbox.restoreUnsentAttempt(claim)
                return@use DirectReceiptRetryOutcome.ParkedOwner
            }
            val sentReceiptRepository =
                SentReadReceiptRepository(SyncStateRepository(database))
            // The receipt was already recorded as sent over DirectPush, so no network call is
            // made. The attempt is closed unsent and the worker is re-enqueued.
            if (
                sentReceiptRepository.hasSent(
                    targetTxId = current.targetTxId,
                    state = current.state.wireValue,
                    transport = SentReadReceiptTransport.DirectPush,
                )
            ) {
                withContext(Dispatchers.IO) {
                    outbox.finishUnsentAttemptFailure(claim)
                }
                AlneMexDirectReceiptRetryWorker.enqueue(appContext, current.ownerAuthority)
                return@use DirectReceiptRetryOutcome.Accepted
            }
            val claimedAttempt = claim.attempted
            // A reused initial claim may belong to a different owner than the current entry.
            if (claimedAttempt.ownerAuthority != current.ownerAuthority) {
                outbox.restoreUnsentAttempt(claim)
                return@use DirectReceiptRetryOutcome.ParkedOwner
            }
            // The pin can go stale between acquisition and this point, so it is checked again just
            // before the send.
            if (!outboundPin.isCurrent()) {
                outbox.restoreUnsentAttempt(claim)
                return@use DirectReceiptRetryOutcome.ParkedOwner
            }
            val eventName =
                when (claimedAttempt.state) {
                    AlneMexReadReceiptState.Received -> INCOMING_RECEIPT_RECEIVED_EVENT
                    AlneMexReadReceiptState.Read -> INCOMING_RECEIPT_READ_EVENT
                }
            AlneMexPushAvailabilityRuntime.refresh(appContext)
            if (!AlneMexPushPresenceOutboundPolicy.allows(eventName)) {
                outbox.restoreUnsentAttempt(claim)
                return@use DirectReceiptRetryOutcome.GatePaused
            }

            // During endpoint backoff no send is tried. The attempt counts as an unsent failure
            // and retry is left to the worker.
            if (presenceEndpointBackoffActive()) {
                outbox.finishUnsentAttemptFailure(claim)
                AlneMexDirectReceiptRetryWorker.enqueue(appContext, claimedAttempt.ownerAuthority)
                return@use DirectReceiptRetryOutcome.RetryPending
            }
            // Set by the send callbacks while the event is in flight.
            var transportAccepted = false
            var peerParked = false
            val sent =
                try {
                    sendPresenceEvent(
                        walletRepository,
                        claimedAttempt.peerAddress,
                        eventName,
                        claimedAttempt.targetTxId,
                        claimedAttempt.state.wireValue,
                        null,
                        null,
                        null,
                        senderWallet = claimedAttempt.senderWallet,
                        client = client,
                        onTransportAccepted = {
                            transportAccepted = true
                        },
                        onPeerParked = {
                            peerParked = true
                        },
                    )
                } catch (e: CancellationException) {
                    // A cancellation that arrives before the transport accepted the event hands
                    // the claim back so the receipt can be sent later. Once the transport has
                    // accepted it, the attempt is closed as sent under NonCancellable so the same
                    // receipt is not pushed twice. The exception is always rethrown.
                    if (!transportAccepted) {
                        outbox.restoreUnsentAttempt(claim)
                    } else {
                        withContext(NonCancellable + Dispatchers.IO) {
                            outbox.finishSentAttempt(claim)
                        }
                    }
                    throw e
                } catch (e: AlneMexDirectAuxiliaryAdmissionRevokedException) {
                    // The route is terminalized only while nothing reached the transport. In
                    // either case the outcome is PeerParked.
                    if (!transportAccepted) {
                        outbox.terminalizePeerRoute(
                            ownerAuthority = claimedAttempt.ownerAuthority,
                            peerAddress = claimedAttempt.peerAddress,
                        )
                    }
                    return@use DirectReceiptRetryOutcome.PeerParked
                }
            if (!sent) {
                // An authoritatively parked route takes precedence over transport acceptance. It
                // ends the whole peer route for this owner rather than just this attempt.
                if (
                    AlneMexPeerPushCircuitStore(appContext).isRouteAuthoritativelyParked(
                        claimedAttempt.senderWallet,
                        claimedAttempt.peerAddress,
                    )
                ) {
                    withContext(Dispatchers.IO) {
                        outbox.terminalizePeerRoute(
                            ownerAuthority = claimedAttempt.ownerAuthority,
                            peerAddress = claimedAttempt.peerAddress,
                        )
                    }
                    AlneMexDirectReceiptRetryWorker.enqueue(appContext, claimedAttempt.ownerAuthority)
                    return@use DirectReceiptRetryOutcome.PeerParked
                }
                // The send reported failure, but the transport had already accepted the event. It
                // is closed as sent to avoid a duplicate push.
                if (transportAccepted) {
                    withContext(Dispatchers.IO) {
                        outbox.finishSentAttempt(claim)
                    }
                    AlneMexDirectReceiptRetryWorker.enqueue(appContext, claimedAttempt.ownerAuthority)
                    return@use DirectReceiptRetryOutcome.Accepted
                }
                // Availability is refreshed again because the failed send may have changed it. The
                // gate below must see the new state before the attempt is counted as a plain
                // failure.
                AlneMexPushAvailabilityRuntime.refresh(appContext)
                if (peerParked) {
                    outbox.restoreUnsentAttempt(claim)
                    return@use DirectReceiptRetryOutcome.PeerParked
                }
                if (!AlneMexPushPresenceOutboundPolicy.allows(eventName)) {
                    outbox.restoreUnsentAttempt(claim)
                    return@use DirectReceiptRetryOutcome.GatePaused
                }
                if (!outboundPin.isCurrent()) {
                    outbox.restoreUnsentAttempt(claim)
                    return@use DirectReceiptRetryOutcome.ParkedOwner
                }
                outbox.finishUnsentAttemptFailure(claim)
                AlneMexDirectReceiptRetryWorker.enqueue(appContext, claimedAttempt.ownerAuthority)
                return@use DirectReceiptRetryOutcome.RetryPending
            }
            // The receipt left the device; record it locally even if the caller is cancelled.
            try {
                val marked =
                    withContext(NonCancellable + Dispatchers.IO) {
                        if (!outboundPin.isCurrent()) {
                            false
                        } else {
                            sentReceiptRepository.markSent(
                                claimedAttempt.targetTxId,
                                claimedAttempt.state.wireValue,
                                SentReadReceiptTransport.DirectPush,
                            )
                            outbox.finishSentAttempt(claim)
                            true
                        }
                    }
                if (!marked) {
                    Log.w(TAG, "Direct receipt accepted remotely; local confirmation scope changed")
                }
            } catch (e: CancellationException) {
                withContext(NonCancellable + Dispatchers.IO) {
                    outbox.finishSentAttempt(claim)
                }
                throw e
            } catch (e: Throwable) {
                withContext(NonCancellable + Dispatchers.IO) {
                    outbox.finishSentAttempt(claim)
                }
                Log.w(TAG, "Direct receipt was transported but local confirmation is still pending", e)
            }
            AlneMexDirectReceiptRetryWorker.enqueue(appContext, claimedAttempt.ownerAuthority)
            DirectReceiptRetryOutcome.Accepted
        }
    }
}
