/*
 * Sends short signed push events to a chat peer through a presence endpoint: activity, typing,
 * voice recording, probe, ack, beaming, contextual and payment wake hints, and direct read or
 * received receipts. Every public sender funnels into sendPresenceEventOrThrow and then
 * sendPresenceEventOnceOrThrow, which picks the sender route, fetches a challenge, signs a
 * preimage and posts the payload. Receipts take a longer path through a retry outbox, a per-peer
 * operation, a local-authority pin and a sent-receipt record, and map each case to a
 * DirectReceiptRetryOutcome. Two pieces of shared state live on the object: a disabled-until time
 * for the endpoint and the last issued typing timestamp.
 */
package com.alnemex.android.push

import android.content.Context
import android.util.Log
import com.alnemex.android.chat.ContactChatPreferencesStore
import com.alnemex.android.db.DirectChatPeerAuthorityRuntime
import com.alnemex.android.protocol.AlneMexReadReceiptState
import java.util.concurrent.atomic.AtomicLong
import kotlin.ULong
import kotlinx.coroutines.delay
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.wallet.DirectChatLocalAuthorityRuntime
import com.alnemex.android.wallet.WalletRepository
import java.util.concurrent.CancellationException
import com.alnemex.android.db.SentReadReceiptRepository
import com.alnemex.android.db.SentReadReceiptTransport
import com.alnemex.android.db.SyncStateRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import com.alnemex.android.protocol.KasiaPayload
import com.alnemex.android.protocol.KasiaPayloadType
import java.util.Locale
import com.alnemex.android.protocol.PushAuthPreimage
import com.alnemex.android.wallet.WalletAddressSurface
import com.alnemex.android.db.DiagnosticLogRepository

/*
 * Sends presence, typing, recording, probe, ack, beaming and receipt-hint events to a peer.
 */
object AlneMexPresencePushManager {
    private const val presencePath = "/v1/push/presence"
    private const val endpointBackoffMillis = 10 * 60 * 1000L
    private const val tag = "AlneMexPresencePush"
    /**
     * Epoch milliseconds before which every send short-circuits to false; 0 means the endpoint is
     * open. It is written only when a failure message contains HTTP 404 or 405, and read without
     * locking by several coroutines, hence the volatile.
     */
    @Volatile
    private var endpointDisabledUntilMillis = 0L
    /**
     * The last typing timestamp handed out. nextTypingEventTimestampMillis advances it with
     * compare-and-set, so concurrent callers never receive the same value.
     */
    private val lastTypingEventTimestampMillis = AtomicLong(0L)

    /**
     * Fire-and-forget activity ping: it returns nothing, and any failure is absorbed by
     * sendPresenceEvent, so callers cannot tell whether the event went out.
     */
    suspend fun sendActivity(
        context: Context,
        peerAddress: String,
        client: PushRegistrationClient = PushRegistrationClient(),
    ) {
        val appContext = context.applicationContext
        val settings = AlneMexPresenceSettingsStore(appContext).load()
        // With activity status switched off the call returns before any wallet, network or
        // timestamp work happens.
        if (!settings.sendActivityStatus) return
        sendPresence(
            context = context,
            peerAddress = peerAddress,
            kind = AlneMexPresenceKind.Activity,
            client = client,
        )
    }

    /**
     * Typing start and stop share one timestamp stream, so the peer can order a late start against
     * an earlier stop.
     */
    suspend fun sendTyping(
        context: Context,
        peerAddress: String,
        isTyping: Boolean,
        client: PushRegistrationClient = PushRegistrationClient(),
        eventTimestampMs: ULong? = null,
    ) {
        // The timestamp is taken before the settings check, so the counter advances even when the
        // settings block the send. A caller that passes its own eventTimestampMs bypasses the
        // counter entirely.
        val dispatchTimestampMs = eventTimestampMs ?: reserveTypingEventTimestampMillis()
        val appContext = context.applicationContext
        val settings = AlneMexPresenceSettingsStore(appContext).load()
        // Typing needs both switches on: activity status and typing status. Voice recording below
        // uses the same pair.
        if (settings.sendActivityStatus && settings.sendTypingStatus) {
            sendPresence(
                context = appContext,
                peerAddress = peerAddress,
                kind = if (isTyping) AlneMexPresenceKind.TypingStart else AlneMexPresenceKind.TypingStop,
                timestampMs = dispatchTimestampMs,
                client = client,
            )
        }
    }

    /**
     * Exposed so a caller can reserve the value when the user acts and send it later. Since the
     * value is monotonic, an event reserved earlier always carries the smaller timestamp.
     */
    fun reserveTypingEventTimestampMillis(): ULong = nextTypingEventTimestampMillis().toULong()

    /**
     * Unlike typing, recording events pass no timestamp, so the server-side time defaults to the
     * clock reading at the moment of signing.
     */
    suspend fun sendVoiceRecording(
        context: Context,
        peerAddress: String,
        isRecording: Boolean,
        client: PushRegistrationClient = PushRegistrationClient(),
    ) {
        val appContext = context.applicationContext
        val settings = AlneMexPresenceSettingsStore(appContext).load()
        if (settings.sendActivityStatus && settings.sendTypingStatus) {
            sendPresence(
                context = appContext,
                peerAddress = peerAddress,
                kind = if (isRecording) AlneMexPresenceKind.VoiceRecordingStart else AlneMexPresenceKind.VoiceRecordingStop,
                client = client,
            )
        }
    }

    /**
     * Probe and ack ignore the presence settings altogether, so they are sent even when activity
     * status is off.
     */
    suspend fun sendModernProbe(
        context: Context,
        peerAddress: String,
        client: PushRegistrationClient = PushRegistrationClient(),
    ) {
        val appContext = context.applicationContext
        // The probe time is stored before the send is attempted, so it is recorded even when the
        // push fails or is filtered out.
        ContactChatPreferencesStore(appContext).markModernProbeSent(peerAddress, System.currentTimeMillis())
        sendPresence(appContext, peerAddress, AlneMexPresenceKind.ModernProbe, client = client)
    }

    /**
     * Sends the probe reply. No preference is written here, unlike sendModernProbe.
     */
    suspend fun sendModernAck(
        context: Context,
        peerAddress: String,
        client: PushRegistrationClient = PushRegistrationClient(),
    ) {
        val appContext = context.applicationContext
        sendPresence(appContext, peerAddress, AlneMexPresenceKind.ModernAck, client = client)
    }

    /**
     * Gated by activity status only, like sendActivity.
     */
    suspend fun sendMessageBeaming(
        context: Context,
        peerAddress: String,
        client: PushRegistrationClient = PushRegistrationClient(),
    ) {
        val appContext = context.applicationContext
        val settings = AlneMexPresenceSettingsStore(appContext).load()
        if (!settings.sendActivityStatus) return
        sendPresence(appContext, peerAddress, AlneMexPresenceKind.MessageBeaming, client = client)
    }

    /**
     * Returns true when the hint was delivered, is already durably staged, or needs no more work
     * from the caller. Returns false for malformed input, a disabled setting or a transient block.
     */
    suspend fun sendReceiptHint(
        context: Context,
        peerAddress: String,
        targetTxId: String,
        state: AlneMexReadReceiptState,
        client: PushRegistrationClient = PushRegistrationClient(),
    ): Boolean {
        // Example: "  ABCD…(64 hex)  " becomes its 64-character lowercase form. Whitespace alone
        // yields an empty string and returns false.
        val normalizedTxId = targetTxId.trim().lowercase().takeIf { it.isNotEmpty() } ?: return false
        // Only 64-character lowercase hex transaction ids are accepted.
        if (normalizedTxId.length != 64 || !normalizedTxId.all { it in '0'..'9' || it in 'a'..'f' }) return false
        val normalizedPeer = peerAddress.trim()
            .lowercase()
            .takeIf { it.isNotEmpty() }
            ?: return false
        // The rest runs inside withPeerOperation keyed by the normalized peer, which is the
        // context the PeerLocked helper below is named for. Settings are read inside that block.
        return DirectChatPeerAuthorityRuntime.withPeerOperation(normalizedPeer) {
            val appContext = context.applicationContext
            val settings = AlneMexPresenceSettingsStore(appContext).load()
            // Receipt hints follow the activity-status setting.
            if (!settings.sendActivityStatus) return@withPeerOperation false
            sendReceiptHintPeerLocked(
                context = context,
                normalizedPeer = normalizedPeer,
                normalizedTarget = normalizedTxId,
                state = state,
                client = client,
            )
        }
    }

    private const val TAG = "AlneMexPresencePush"

    // Stages a read-receipt hint for the peer in the retry outbox and, when the
    // claim is ready, attempts delivery right away.
    internal suspend fun sendReceiptHintPeerLocked(
        context: Context,
        normalizedPeer: String,
        normalizedTarget: String,
        state: AlneMexReadReceiptState,
        client: PushRegistrationClient,
    ): Boolean {
        // Push availability is refreshed first so that the permission gate read on the next line
        // reflects the current state.
        val applicationContext = context.applicationContext
        AlneMexPushAvailabilityRuntime.refresh(applicationContext)
        // When the permission gate blocks outbound pushes, nothing is staged in the outbox.
        if (!AlneMexPushPermissionGate.outboundAllowed) {
            return false
        }
        val database = AlneMexDatabaseProvider.get(applicationContext)
        val repository = WalletRepository(applicationContext, database)
        // A failing wallet load is logged and treated as "no wallet". Cancellation is rethrown so
        // it is never swallowed as an ordinary failure.
        val ownerAddress = try {
            repository.loadWallet()?.address
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Log.w(TAG, "Unable to stage direct receipt without an active wallet", e)
            null
        } ?: return false
        // Captures the current local authority token for this wallet. Without one the receipt
        // cannot be tied to an owner, so staging is skipped.
        val token = DirectChatLocalAuthorityRuntime.controller.captureCurrent(database, ownerAddress)
            ?: return false
        // Only the non-null result matters here: a peer that is not a connected contact for this
        // owner gets no receipt staged.
        directAuxiliaryConnectedContactAuthority(applicationContext, normalizedPeer, ownerAddress)
            ?: return false
        val outbox = AlneMexDirectReceiptRetryOutbox(applicationContext)
        val authority = DirectReceiptOwnerAuthority.from(token)
        // Ready hands back a claim for an immediate attempt. DurablePendingOrTerminal means the
        // outbox already holds or has finished this entry, so the caller is told it is handled.
        // Unavailable means the entry could not be staged.
        val claim = when (
            val outcome = outbox.stageAndClaimOutcome(authority, normalizedPeer, normalizedTarget, state)
        ) {
            is DirectReceiptStageOutcome.Ready -> outcome.claim
            DirectReceiptStageOutcome.DurablePendingOrTerminal -> return true
            DirectReceiptStageOutcome.Unavailable -> return false
        }
        // Outcomes after which the hint no longer needs to be retried by the caller.
        val handledOutcomes = setOf(
            DirectReceiptRetryOutcome.Accepted,
            DirectReceiptRetryOutcome.PeerParked,
            DirectReceiptRetryOutcome.Superseded,
        )
        // The claim's attempted entry becomes the pending item, and the claim itself is passed
        // along so the attempt can reuse it instead of marking a second attempt. RetryPending,
        // GatePaused and ParkedOwner map to false.
        return attemptPendingReceiptHint(
            applicationContext,
            repository,
            claim.attempted,
            claim,
            client,
        ) in handledOutcomes
    }

    /**
     * Entry point for the retry worker. Passing a null claim forces the attempt to call
     * markAttempt itself on the dominant entry. The repository here is built from the context
     * alone, without the database handle.
     */
    internal suspend fun retryPendingReceiptHint(
        context: Context,
        pending: PendingDirectReceiptRetry,
        client: PushRegistrationClient = PushRegistrationClient(),
    ): DirectReceiptRetryOutcome =
        attemptPendingReceiptHint(
            context.applicationContext,
            WalletRepository(context.applicationContext),
            pending,
            null,
            client,
        )

    /**
     * Wraps the attempt in the per-peer operation keyed by the pending entry's peer, so the
     * staging path and the retry path go through the same per-peer call.
     */
    private suspend fun attemptPendingReceiptHint(
        context: Context,
        walletRepository: WalletRepository,
        pending: PendingDirectReceiptRetry,
        initialClaim: DirectReceiptAttemptClaim?,
        client: PushRegistrationClient,
    ): DirectReceiptRetryOutcome =
        DirectChatPeerAuthorityRuntime.withPeerOperation(pending.peerAddress) {
            attemptPendingReceiptHintPeerLocked(context, walletRepository, pending, initialClaim, client)
        }

    /**
     * Wire event names for the two receipt states. The outbound policy must allow them separately
     * from plain presence events.
     */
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
        // When the sender is no longer a connected contact, the whole peer route is terminalized
        // for this owner rather than just this entry, and no network call is made.
        if (senderContact == null) {
            outbox.terminalizePeerRoute(
                ownerAuthority = pending.ownerAuthority,
                peerAddress = pending.peerAddress,
            )
            return DirectReceiptRetryOutcome.PeerParked
        }
        // dominantPending may resolve to a newer entry that supersedes the one passed in. Null
        // means nothing is left to send, which counts as Accepted.
        val current =
            outbox.dominantPending(pending)
                ?: return DirectReceiptRetryOutcome.Accepted
        // The staging claim is reused only when it points at the same key as the dominant entry.
        // Otherwise a fresh attempt is marked, and a null there means another claim won the entry.
        val claim =
            if (initialClaim?.attempted?.key == current.key) {
                initialClaim
            } else {
                outbox.markAttempt(
                    entry = current,
                )
                    ?: return DirectReceiptRetryOutcome.Superseded
            }
        val database = AlneMexDatabaseProvider.get(appContext)
        val authority = DirectChatLocalAuthorityRuntime.controller
        // Looks up the authority for the wallet that owns the entry. If it cannot be captured, the
        // claim is returned unsent and the owner is parked, so the entry stays retryable once the
        // owner is active again.
        val currentAuthority =
            authority.captureCurrent(
                database = database,
                expectedWalletAddress = current.ownerAuthority.walletAddress,
            )
                ?: run {
                    outbox.restoreUnsentAttempt(claim)
                    return DirectReceiptRetryOutcome.ParkedOwner
                }
        // The captured authority can belong to the same wallet address yet not match the stored
        // owner authority. Sending under a mismatched owner is refused the same way.
        if (!current.ownerAuthority.matches(currentAuthority)) {
            outbox.restoreUnsentAttempt(claim)
            return DirectReceiptRetryOutcome.ParkedOwner
        }
        // The operation pin ties the rest of the attempt to this exact authority. Every later
        // isCurrent check asks whether it is still valid across suspension points.
        val outboundPin =
            DirectChatLocalAuthorityRuntime.controller.acquireOperationPin(
                database = database,
                token = currentAuthority,
            )
                ?: run {
                    outbox.restoreUnsentAttempt(claim)
                    return DirectReceiptRetryOutcome.ParkedOwner
                }
        // use closes the pin on every return path, including the early return@use branches and
        // thrown exceptions.
        return outboundPin.use {
            // Checked again because the authority can change between acquiring the pin and
            // entering the block.
            if (!outboundPin.isCurrent()) {
                outbox.restoreUnsentAttempt(claim)
                return@use DirectReceiptRetryOutcome.ParkedOwner
            }
            val sentReceiptRepository =
                SentReadReceiptRepository(SyncStateRepository(database))
            // The receipt was already recorded as sent over DirectPush, so no network call is
            // made. The attempt is closed as accepted and the worker is re-enqueued.
            if (
                sentReceiptRepository.hasSent(
                    targetTxId = current.targetTxId,
                    state = current.state.wireValue,
                    transport = SentReadReceiptTransport.DirectPush,
                )
            ) {
                // Completion is written on the IO dispatcher. The worker is still enqueued so any
                // remaining entries for this owner keep draining.
                withContext(Dispatchers.IO) {
                    outbox.completeAccepted(claim)
                }
                AlneMexDirectReceiptRetryWorker.enqueue(appContext, current.ownerAuthority)
                return@use DirectReceiptRetryOutcome.Accepted
            }
            val claimedAttempt = claim.attempted
            // The claimed attempt must carry the same owner authority as the dominant entry. A
            // claim made under another owner is handed back unsent.
            if (claimedAttempt.ownerAuthority != current.ownerAuthority) {
                outbox.restoreUnsentAttempt(claim)
                return@use DirectReceiptRetryOutcome.ParkedOwner
            }
            // A repeated pin check right before the gate and network steps, since hasSent and
            // completeAccepted above may have suspended.
            if (!outboundPin.isCurrent()) {
                outbox.restoreUnsentAttempt(claim)
                return@use DirectReceiptRetryOutcome.ParkedOwner
            }
            // Only the Received and Read states exist in this when, and each maps to one wire
            // event name.
            val eventName =
                when (claimedAttempt.state) {
                    AlneMexReadReceiptState.Received -> INCOMING_RECEIPT_RECEIVED_EVENT
                    AlneMexReadReceiptState.Read -> INCOMING_RECEIPT_READ_EVENT
                }
            // Availability is refreshed so the policy check reads the latest gate state. A closed
            // gate returns the claim without counting a failure.
            AlneMexPushAvailabilityRuntime.refresh(appContext)
            if (!AlneMexPushPresenceOutboundPolicy.allows(eventName)) {
                outbox.restoreUnsentAttempt(claim)
                return@use DirectReceiptRetryOutcome.GatePaused
            }

            // During the endpoint's disabled window the attempt counts as a failure and is
            // rescheduled through the worker, unlike GatePaused, which only restores the claim.
            if (presenceEndpointBackoffActive()) {
                // finishUnsentAttemptFailure is used where a retry should be scheduled, while
                // restoreUnsentAttempt is used where the cause is outside this peer's send, such
                // as the owner, the gate or a deferral.
                outbox.finishUnsentAttemptFailure(claim)
                AlneMexDirectReceiptRetryWorker.enqueue(appContext, claimedAttempt.ownerAuthority)
                return@use DirectReceiptRetryOutcome.RetryPending
            }
            // Set by the send callbacks while the event is in flight.
            var transportAccepted = false
            var peerParked = false
            // The three nulls are contextualPayload, contextualAlias and payloadKind. The receipt
            // carries only the target id and the wire state, and it is signed as the senderWallet
            // stored with the entry.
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
                        expectedSenderAddress = claimedAttempt.senderWallet,
                        client = client,
                        onTransportStarted = {
                            transportAccepted = true
                        },
                        onTransportDeferred = {
                            peerParked = true
                        },
                    )
                } catch (e: CancellationException) {
                    // On cancellation the outcome depends on whether the transport had already
                    // started. Before that point the claim is returned so it can be retried. After
                    // it, the receipt may have reached the server, so the claim is completed under
                    // NonCancellable to keep the write from being cancelled too.
                    if (!transportAccepted) {
                        outbox.restoreUnsentAttempt(claim)
                    } else {
                        withContext(NonCancellable + Dispatchers.IO) {
                            outbox.completeAccepted(claim)
                        }
                    }
                    throw e
                } catch (e: AlneMexDirectAuxiliaryAdmissionRevokedException) {
                    // A revoked admission before the transport started terminalizes the peer
                    // route. After the transport started, the route is left alone, but the result
                    // is PeerParked in both cases.
                    if (!transportAccepted) {
                        outbox.terminalizePeerRoute(
                            ownerAuthority = claimedAttempt.ownerAuthority,
                            peerAddress = claimedAttempt.peerAddress,
                        )
                    }
                    return@use DirectReceiptRetryOutcome.PeerParked
                }
            // sendPresenceEvent converts most failures into false, so the booleans set by the
            // callbacks and the circuit store are what tell the failure cases apart here.
            if (!sent) {
                // A route that the circuit store has persisted as parked is terminal, so the
                // outbox drops the peer route instead of retrying it.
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
                // The transport started even though the send reported false, for example when the
                // permit commit failed after acceptance. The receipt may be at the server, so it
                // is closed as accepted to avoid sending it twice.
                if (transportAccepted) {
                    withContext(Dispatchers.IO) {
                        outbox.completeAccepted(claim)
                    }
                    AlneMexDirectReceiptRetryWorker.enqueue(appContext, claimedAttempt.ownerAuthority)
                    return@use DirectReceiptRetryOutcome.Accepted
                }
                // Refreshed again because the failed send may have been caused by a gate change
                // that happened while it was in flight.
                AlneMexPushAvailabilityRuntime.refresh(appContext)
                // A deferral from the circuit store means another transport holds the route or it
                // is parked. The claim is returned unsent without counting a failure.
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
                // The remaining failures are ordinary send errors, counted as a failed attempt and
                // retried later by the worker.
                outbox.finishUnsentAttemptFailure(claim)
                AlneMexDirectReceiptRetryWorker.enqueue(appContext, claimedAttempt.ownerAuthority)
                return@use DirectReceiptRetryOutcome.RetryPending
            }
            // The receipt left the device; record it locally even if the caller is cancelled.
            try {
                // markSent and completeAccepted run together under NonCancellable on the IO
                // dispatcher, so cancelling the caller cannot leave the receipt sent but
                // unrecorded.
                val marked =
                    withContext(NonCancellable + Dispatchers.IO) {
                        // If the pin went stale during the send, the local sent-receipt record is
                        // not written, because it would be written under the wrong authority. The
                        // outbox claim is also left untouched in this case.
                        if (!outboundPin.isCurrent()) {
                            false
                        } else {
                            sentReceiptRepository.markSent(
                                claimedAttempt.targetTxId,
                                claimedAttempt.state.wireValue,
                                SentReadReceiptTransport.DirectPush,
                            )
                            outbox.completeAccepted(claim)
                            true
                        }
                    }
                // Reached when the pin went stale: the server accepted the receipt but nothing was
                // recorded locally.
                if (!marked) {
                    Log.w(TAG, "Direct receipt accepted remotely; local confirmation scope changed")
                }
            } catch (e: CancellationException) {
                withContext(NonCancellable + Dispatchers.IO) {
                    outbox.completeAccepted(claim)
                }
                throw e
            } catch (e: Throwable) {
                // When markSent throws, the outbox is still closed as accepted, because the
                // network side succeeded. Only the local sent record may be missing, which is what
                // the warning reports.
                withContext(NonCancellable + Dispatchers.IO) {
                    outbox.completeAccepted(claim)
                }
                Log.w(TAG, "Direct receipt was transported but local confirmation is still pending", e)
            }
            // Every path that reaches Accepted after a network send enqueues the worker so other
            // pending receipts for this owner are processed.
            AlneMexDirectReceiptRetryWorker.enqueue(appContext, claimedAttempt.ownerAuthority)
            DirectReceiptRetryOutcome.Accepted
        }
    }

    // True while the presence endpoint is still in its disabled window.
    private fun presenceEndpointBackoffActive(nowMillis: Long = System.currentTimeMillis()): Boolean {
        // Example: a 404 at 1_000_000 ms sets the limit to 1_600_000, so this returns true for now
        // values up to 1_599_999.
        return nowMillis < endpointDisabledUntilMillis
    }

    /**
     * Unlike the presence senders, this calls sendPresenceEventOrThrow directly, so network and
     * signing errors reach the caller instead of being logged and absorbed.
     */
    suspend fun sendContextualMessageHint(
        walletRepository: WalletRepository,
        peerAddress: String,
        targetTxId: String,
        contextualPayload: String,
        contextualAlias: String,
        payloadKind: String? = null,
        expectedSenderAddress: String? = null,
        client: PushRegistrationClient = PushRegistrationClient(),
        onTransportStarted: suspend () -> Unit = {}
    ) {
        // Target must be a 64-character transaction id.
        val normalizedTarget = targetTxId.trim().lowercase(Locale.ROOT)
        // Only the length is checked here, not the hex digits. A bad length returns silently
        // rather than throwing.
        if (normalizedTarget.length != 64) return
        val normalizedPayload = contextualPayload.trim()
        // The payload prefix is compared case-insensitively after trimming, but the payload itself
        // is passed on with its original case.
        if (!normalizedPayload.startsWith("ciph_msg:1:comm:", ignoreCase = true)) return
        val normalizedAlias = contextualAlias.trim().lowercase(Locale.ROOT)
        // The alias must start with kbr1_ and end with __kbp1 after lowercasing. Either mismatch
        // drops the hint silently.
        if (!normalizedAlias.startsWith("kbr1_") || !normalizedAlias.endsWith("__kbp1")) return
        val sent = sendPresenceEventOrThrow(
            walletRepository,
            peerAddress,
            "contextual",
            normalizedTarget,
            null,
            normalizedPayload,
            normalizedAlias,
            payloadKind,
            expectedSenderAddress = expectedSenderAddress,
            client = client,
            onTransportStarted = onTransportStarted
        )
        // A false result becomes an IllegalStateException. During the endpoint's disabled window,
        // for instance, the lower layer returns false and this check throws.
        check(sent) { "Contextual push payload was not transported" }
    }

    /**
     * Same validation and error behaviour as sendContextualMessageHint, but without a payload, so
     * the peer receives only the target and alias.
     */
    suspend fun sendContextualWakeHint(
        walletRepository: WalletRepository,
        peerAddress: String,
        targetTxId: String,
        contextualAlias: String,
        payloadKind: String? = null,
        expectedSenderAddress: String? = null,
        client: PushRegistrationClient = PushRegistrationClient(),
        onTransportStarted: suspend () -> Unit = {}
    ) {
        val normalizedTarget = targetTxId.trim().lowercase(Locale.ROOT)
        if (normalizedTarget.length != 64) return
        val normalizedAlias = contextualAlias.trim().lowercase(Locale.ROOT)
        if (!normalizedAlias.startsWith("kbr1_") || !normalizedAlias.endsWith("__kbp1")) return
        val sent = sendPresenceEventOrThrow(
            walletRepository,
            peerAddress,
            "contextual",
            normalizedTarget,
            null,
            null,
            normalizedAlias,
            payloadKind,
            expectedSenderAddress = expectedSenderAddress,
            client = client,
            onTransportStarted = onTransportStarted
        )
        // A false result, such as from a closed gate, a missing wallet or a self-addressed peer,
        // throws here instead of returning quietly.
        check(sent) { "Contextual push wake was not transported" }
    }

    /**
     * payloadKind has two defaults: an omitted argument gives "payment", and an explicit null also
     * falls back to "payment" below.
     */
    suspend fun sendPaymentMessageHint(
        walletRepository: WalletRepository,
        peerAddress: String,
        targetTxId: String,
        paymentPayload: String,
        payloadKind: String? = "payment",
        amount: String? = null,
        amountSompi: String? = null,
        expectedSenderAddress: String? = null,
        client: PushRegistrationClient = PushRegistrationClient(),
        onTransportStarted: suspend () -> Unit = {}
    ) {
        val normalizedTarget = targetTxId.trim().lowercase(Locale.ROOT)
        if (normalizedTarget.length != 64) return
        val normalizedPayload = paymentPayload.trim()
        // The trimmed payload must parse as a Payment transport, which makes the payload check
        // stricter than the prefix test used for contextual hints.
        if (KasiaPayload.parseTransport(normalizedPayload).type != KasiaPayloadType.Payment) return
        // Guarantees the payment event always carries a payloadKind, even when the caller passes
        // null.
        val kind = payloadKind ?: "payment"
        val sent = sendPresenceEventOrThrow(
            walletRepository,
            peerAddress,
            "payment",
            normalizedTarget,
            null,
            normalizedPayload,
            null,
            kind,
            amount,
            amountSompi,
            expectedSenderAddress = expectedSenderAddress,
            client = client,
            onTransportStarted = onTransportStarted
        )
        check(sent) { "Payment push payload was not transported" }
    }

    /**
     * A wake-only variant: no payload is sent, just the target, kind and optional amounts, with
     * the same length check and the same throwing check.
     */
    suspend fun sendPaymentWakeHint(
        walletRepository: WalletRepository,
        peerAddress: String,
        targetTxId: String,
        payloadKind: String? = "payment",
        amount: String? = null,
        amountSompi: String? = null,
        expectedSenderAddress: String? = null,
        client: PushRegistrationClient = PushRegistrationClient(),
        onTransportStarted: suspend () -> Unit = {}
    ) {
        val normalizedTarget = targetTxId.trim().lowercase(Locale.ROOT)
        if (normalizedTarget.length != 64) return
        val kind = payloadKind ?: "payment"
        val sent = sendPresenceEventOrThrow(
            walletRepository,
            peerAddress,
            "payment",
            normalizedTarget,
            null,
            null,
            null,
            kind,
            amount,
            amountSompi,
            expectedSenderAddress = expectedSenderAddress,
            client = client,
            onTransportStarted = onTransportStarted
        )
        // As with the other hint senders, a false result from the send path surfaces as an
        // IllegalStateException.
        check(sent) { "Payment push wake was not transported" }
    }

    private const val PRESENCE_ENDPOINT_DISABLED_MS = 10 * 60 * 1_000L

    /**
     * Bridges presence kinds onto the generic event sender: kind.wireType becomes the event name,
     * and every receipt and hint field is null.
     */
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

    /**
     * Overload for callers holding only a Context. It builds its own WalletRepository and then
     * delegates, so no expectedSenderAddress or onTransportDeferred callback is passed through.
     */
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
        // The repository is created with a single-argument constructor, unlike
        // sendReceiptHintPeerLocked, which also passes the database.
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
     * The absorbing layer: it returns true only on confirmed delivery. Cancellation, revoked
     * admission and any exceptions raised before the try rethrow, and every other failure becomes
     * false, after updating endpoint backoff, route health or registration as needed.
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
        // The policy and backoff checks repeat here and in the layers below, so they also apply to
        // callers that skip this method and use the lower layers directly.
        if (!AlneMexPushPresenceOutboundPolicy.allows(eventType)) {
            return false
        }
        // Reads the endpoint window directly, and so matches presenceEndpointBackoffActive with
        // the current clock.
        if (System.currentTimeMillis() < endpointDisabledUntilMillis) return false
        val wallet = walletRepository.loadWallet() ?: return false
        val localAddress = wallet.address.trim().lowercase().takeIf { it.isNotEmpty() } ?: return false
        // A blank expected sender counts as absent, in which case the wallet's own address is used
        // for the self-send comparison.
        val requestedSenderAddress = expectedSenderAddress?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
        val effectiveSenderAddress = requestedSenderAddress ?: localAddress
        val cleanPeer = peerAddress.trim().lowercase().takeIf { it.isNotEmpty() } ?: return false
        // An event addressed to the sender itself is dropped before any network work.
        if (effectiveSenderAddress == cleanPeer) return false
        try {
            // Only requestedSenderAddress is passed down, not the effective address. A null there
            // tells the lower layer to sign with the wallet's primary key instead of looking up a
            // chat route.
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
            // A false result from the lower layer, such as a closed gate or a blank address,
            // leaves route health untouched. Only a real delivery marks success.
            if (!delivered) return false
            AlneMexPushRouteHealthStore(walletRepository.appContextForDiagnostics())
                .markPresenceSuccess(cleanPeer)
            return true
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            val meaningfulMessage = error.message.orEmpty()
            // Revoked admission is rethrown so the receipt path can terminalize the route. The
            // check comes before the generic handling below, which would otherwise turn it into
            // false.
            if (error is AlneMexDirectAuxiliaryAdmissionRevokedException) throw error
            // A deferral means the circuit store refused a transport permit. The callback lets the
            // receipt path tell this apart from a real failure.
            if (error is AlneMexPeerPushTransportDeferredException) {
                onTransportDeferred()
                return false
            }
            // The peer authoritatively has no push target. This is logged at INFO and is not
            // counted as route degradation or a reason to refresh registration.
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
                // PRESENCE_ENDPOINT_DISABLED_MS is ten minutes. The code then falls through, so
                // the same error can also be classified as transient or mark the route degraded
                // with the reason "endpoint".
                endpointDisabledUntilMillis = System.currentTimeMillis() + PRESENCE_ENDPOINT_DISABLED_MS
            }
            // A transient network failure is logged and returns false without degrading route
            // health, so a brief outage does not trigger a registration refresh.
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
            // Any other failure marks the route degraded, for example the reason "auth" for HTTP
            // 401, and forces a registration refresh through the worker.
            AlneMexPushRouteHealthStore(walletRepository.appContextForDiagnostics())
                .markDegraded(
                    reason = pushRouteFailureReason(error),
                    peerAddress = cleanPeer,
                )
            // force = true asks for a refresh even if one was done recently, with the reason
            // "presence_push_failed" recorded.
            AlneMexPushRegistrationRefreshWorker.enqueue(
                context = walletRepository.appContextForDiagnostics(),
                reason = "presence_push_failed",
                force = true,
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

    /**
     * Adds at most one retry around a single send, always with a new challenge. Errors that are
     * not retried propagate to the caller.
     */
    private suspend fun sendPresenceEventOrThrow(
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
    ): Boolean {
        // Checked once here so a blocked event builds no retry closure, even though the
        // single-attempt function checks again.
        if (!AlneMexPushPresenceOutboundPolicy.allows(eventType)) {
            return false
        }
        // Every call to attempt runs the whole single send again, including a new challenge
        // request, which is why the retry counts as a fresh challenge.
        val attempt: suspend (suspend () -> Unit) -> Boolean = { transportStarted ->
            sendPresenceEventOnceOrThrow(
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
        // Contextual, payment and contextual-receipt events go through the durable peer circuit.
        // For these, a retry is allowed only while the transport has not started, because a second
        // send after acceptance could reach the peer twice.
        if (usesDurablePeerCircuit(eventType)) {
            // Once the transport has started, a retry could deliver the event twice.
            var transportStarted = false
            // The boundary records that the transport has started before forwarding to the
            // caller's callback, so the flag is set even if that callback throws.
            val boundary: suspend () -> Unit = {
                transportStarted = true
                onTransportStarted()
            }
            return try {
                attempt(boundary)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // Example: a stale challenge nonce before transport gets one retry. The same error
                // after the transport started, or any deferral, is rethrown.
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
                // The second attempt is not caught, so its failure propagates as is.
                attempt(boundary)
            }
        }
        // Non-durable presence events retry on the same conditions without tracking the transport
        // start, since duplicating a typing or activity ping does no lasting harm.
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
            // At most two attempts in total, and a failure on the second reaches the caller.
            attempt(onTransportStarted)
        }
    }

    /**
     * Performs exactly one signed POST. It returns false for the quiet skips (gate, backoff, no
     * wallet, blank or self peer) and throws on route mismatch, signing failure, deferral or
     * network error, keeping the circuit permit consistent in every case.
     */
    internal suspend fun sendPresenceEventOnceOrThrow(
        walletRepository: WalletRepository,
        peerAddress: String,
        eventType: String,
        targetTxId: String?,
        receiptState: String?,
        contextualPayload: String?,
        contextualAlias: String?,
        payloadKind: String?,
        amount: String?,
        amountSompi: String?,
        timestampMs: ULong?,
        expectedSenderAddress: String?,
        client: PushRegistrationClient,
        onTransportStarted: (suspend () -> Unit)?,
    ): Boolean {
        // Checked again here because callers can reach this internal function without going
        // through the higher layers.
        if (!AlneMexPushPresenceOutboundPolicy.allows(eventType)) return false
        val nowEpochMs = System.currentTimeMillis()
        if (nowEpochMs < endpointDisabledUntilMillis) return false
        val w = walletRepository.loadWallet() ?: return false
        val summaryAddress = w.address.trim().lowercase()
        if (summaryAddress.isEmpty()) return false
        val requestedSender = expectedSenderAddress?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
        // No route lookup when no sender is requested or it equals the wallet address. A different
        // requested sender must match the Wallet V2 chat route, otherwise error throws
        // IllegalStateException before any network call.
        val selectedChatRoute = if (requestedSender == null || requestedSender == summaryAddress) {
            null
        } else {
            walletRepository.walletV2ChatSenderRoute()
                ?.takeIf { it.address.trim().lowercase() == requestedSender }
                ?: error("Wallet V2 presence sender route mismatch")
        }
        // The address and public key come from the same source, either the chat route or the
        // wallet, so the signed identity stays consistent.
        val address = selectedChatRoute?.address?.trim()?.lowercase() ?: summaryAddress
        val pubkey = selectedChatRoute?.publicKeyHex?.trim()?.lowercase()
            ?: w.publicKeyHex.trim().lowercase()
        // Despite its name, this holds the normalized peer and is sent below as recipientAddress.
        val senderAddress = peerAddress.trim().lowercase()
        if (senderAddress.isEmpty()) return false
        // Skip pushes addressed to this wallet itself.
        if (address == senderAddress) return false
        // The store is created only for durable event types. Plain presence events carry no
        // permit.
        val useDurableCircuit = usesDurablePeerCircuit(eventType)
        val circuitStore = if (useDurableCircuit) {
            AlneMexPeerPushCircuitStore(walletRepository.appContextForDiagnostics())
        } else {
            null
        }
        // The permit is held for the whole attempt. A refused permit throws the deferral
        // exception, which the upper layers treat as parked, not failed.
        val transportPermit = if (useDurableCircuit) {
            // circuitStore is never null when useDurableCircuit is true, so this throw is reached
            // only through the refused permit below.
            val store = circuitStore ?: throw AlneMexPeerPushTransportDeferredException()
            store.tryAcquireTransport(senderAddress = address, recipientAddress = senderAddress)
                ?: throw AlneMexPeerPushTransportDeferredException()
        } else {
            null
        }
        var transportAccepted = false
        try {
            // A single challenge request, and its nonce and expiry are bound into both the
            // preimage and the auth block.
            val challenge = client.createChallengeSingleAttempt()
            // The same timestamp value goes into the preimage and the payload. When the caller
            // gives none, the current clock is used.
            val timestamp = timestampMs ?: System.currentTimeMillis().toULong()
            // The preimage names POST and the presence path, with the resolved address used as
            // both address and senderRouteAddress.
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
            // Route signing must come back for the same address that was resolved above. A
            // different route throws instead of sending a signature for the wrong identity.
            val preimageSignature = if (selectedChatRoute != null) {
                walletRepository.signWalletV2CommunicationRawUtf8(
                    message = preimage,
                    surface = WalletAddressSurface.Chat,
                )?.also { signed ->
                    val signedAddress = signed.route.address.trim().lowercase()
                    if (signedAddress != address) error("Wallet V2 presence signature route mismatch")
                }?.signatureHex
            } else {
                walletRepository.signRawUtf8(preimage)
            } ?: error("Wallet disappeared before presence push could be signed")
            // The payload repeats the address, nonce, timestamp and expiry that were signed, so
            // the server can rebuild the preimage from them.
            val payload = PushPresencePayload(
                senderAddress = address,
                recipientAddress = senderAddress,
                eventType = eventType,
                timestampMs = timestamp,
                targetTxId = targetTxId,
                receiptState = receiptState,
                contextualPayload = contextualPayload,
                contextualAlias = contextualAlias,
                payloadKind = payloadKind,
                amount = amount,
                amountSompi = amountSompi,
                auth = PushAuthPayload(
                    walletPubkey = pubkey,
                    walletAddress = address,
                    nonce = challenge.nonce,
                    timestampMs = timestamp,
                    expiresAtMs = challenge.expiresAtMs,
                    signature = preimageSignature,
                ),
            )
            // The callback flips transportAccepted before the caller's hook, and that flag decides
            // how the permit is handled if anything later fails.
            client.sendPresence(
                payload = payload,
                onTransportStarted = {
                    transportAccepted = true
                    onTransportStarted?.invoke()
                },
            )
            val store = circuitStore
            // Without a permit, acceptance counts as committed. With one, the store must confirm
            // the success, otherwise the error below throws after the transport was accepted and
            // the permit is left as it is.
            val acceptanceCommitted = transportPermit?.let { store?.markTransportSucceeded(it) == true } ?: true
            if (!acceptanceCommitted) {
                error("Peer push transport permit is no longer current after acceptance")
            }
        } catch (err: CancellationException) {
            // On cancellation the permit is released only if the transport never started. Once
            // accepted, it is not released.
            val permit = transportPermit
            if (permit != null && !transportAccepted) {
                circuitStore?.releaseTransport(permit)
            }
            throw err
        } catch (err: Throwable) {
            val permit = transportPermit
            // A no-active-target response is persisted in the circuit. If that write fails, an
            // IllegalStateException replaces the original error, because losing the parked state
            // must not look like an ordinary network failure.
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
        // Success is logged only after the permit commit, so failed commits never produce a
        // presence_push_out entry.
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


    /**
     * These event types carry message or receipt content, so they go through the durable circuit:
     * permits, parking and transport-start tracking.
     */
    private fun usesDurablePeerCircuit(eventType: String): Boolean =
        eventType == "contextual" ||
            eventType == "payment" ||
            AlneMexPushPresenceOutboundPolicy.isContextualDirectReceipt(eventType)

    // Deferred transport failures are never retried; challenge-nonce failures and retryable
    // network failures are retried with a fresh challenge.
    internal fun shouldRetryWithFreshChallenge(error: Throwable): Boolean =
        error !is AlneMexPeerPushTransportDeferredException &&
            (
                isChallengeNonceFailure(error) ||
                    isRetryablePushNetworkFailure(error)
            )

    /**
     * Writes a transport-category diagnostic row; the target id also goes into the txId column,
     * untruncated.
     */
    private suspend fun logPresencePush(
        walletRepository: WalletRepository,
        level: String,
        event: String,
        eventType: String,
        peerAddress: String,
        targetTxId: String?,
        receiptState: String?,
        payloadKind: String?,
        error: Throwable?,
    ) {
        // Any failure while building or writing the row is swallowed, so logging never changes a
        // send's outcome.
        runCatching {
            val detail =
                buildString {
                    append("type=")
                    append(eventType)
                    append("; peer=")
                    // Truncation keeps rows short: the peer is cut to 32 characters, the target to
                    // 18 and the error message to 180, and a blank error message is omitted.
                    append(peerAddress.take(32))
                    targetTxId?.let {
                        append("; target=")
                        append(it.take(18))
                    }
                    receiptState?.let {
                        append("; receiptState=")
                        append(it)
                    }
                    payloadKind?.let {
                        append("; payloadKind=")
                        append(it)
                    }
                    error?.message?.takeIf { it.isNotBlank() }?.let {
                        append("; error=")
                        append(it.take(180))
                    }
                }
            // The database is reached through the repository's diagnostic context, so this needs
            // no Context argument of its own.
            DiagnosticLogRepository(
                AlneMexDatabaseProvider.get(walletRepository.appContextForDiagnostics()),
            ).log(
                level = level,
                category = "transport",
                event = event,
                txId = targetTxId,
                details = detail,
            )
        }
    }

    /**
     * Turns a failure message into a coarse reason for route-health records by case-insensitive
     * substring matching.
     */
    private fun pushRouteFailureReason(error: Throwable): String {
        val normalized = error.message.orEmpty().lowercase()
        // The first match wins. "HTTP 404 timed out" gives "timeout", "Unable to resolve host"
        // gives "dns", and a message with no known marker, or none at all, gives "failed".
        return when {
            "timeout" in normalized || "timed out" in normalized -> "timeout"
            "unknownhost" in normalized || "unable to resolve host" in normalized -> "dns"
            "http 401" in normalized || "http 403" in normalized -> "auth"
            "http 404" in normalized || "http 405" in normalized -> "endpoint"
            else -> "failed"
        }
    }

    // Hands out strictly increasing timestamps, even for calls within the same millisecond.
    private fun nextTypingEventTimestampMillis(): Long {
        // Retries until compare-and-set succeeds, so a concurrent update only causes another pass,
        // never a duplicate value.
        while (true) {
            val previous = lastTypingEventTimestampMillis.get()
            // Example: previous 1000, clock 1000 gives 1001; previous 1000, clock 1005 gives 1005.
            // If the clock goes back, values keep rising from the previous one.
            val next = maxOf(System.currentTimeMillis(), previous + 1L)
            if (lastTypingEventTimestampMillis.compareAndSet(previous, next)) {
                return next
            }
        }
    }
}
