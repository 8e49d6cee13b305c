/*
 * Pulls pending Fast wake messages for the local wallet through a transport, then runs each
 * through ingestion, attachment prefetch, contact-request and content notification, and an ACK
 * when the outcome allows it. syncPending resolves a normalized wallet key and runs the work
 * through a shared single-flight, which re-reads the receive-watch plan before
 * syncReceiveWatchPending fetches deduplicated wakes and hands them to processPendingWakes. Most
 * stages re-check pushWorkAllowed, so a permission or policy change during a run stops further
 * side effects. ACKs go through ackWakeIfComplete, which needs an ackable ingest result and a
 * fresh authority check supplied as a lambda. Result counts are combined with a saturating sum.
 */
package com.alnemex.android.fast

import android.content.Context
import android.util.Log
import com.alnemex.android.growth.DirectInviteFastPassiveSafetyAuthorityProvider
import com.alnemex.android.growth.DirectInviteRecoveryV3VaultStoreProvider
import com.alnemex.android.growth.isDirectInviteFastWake
import com.alnemex.android.push.AlneMexPushAvailabilityRuntime
import com.alnemex.android.push.AlneMexPushPermissionGate
import com.alnemex.android.push.ContactRequestNotificationCoordinator
import com.alnemex.android.push.FastPendingWakeNotificationCoordinator
import com.alnemex.android.wallet.ActiveWalletGuardHandle
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletV2ReceiveWatchRegistrationPlan
import com.alnemex.android.wallet.communication.WalletKasiaReceiveBinding
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

internal object FastPushPendingSyncer {
    private const val TAG = "AlneMexFastPending"

    /**
     * Shared by every syncPending call; its run receives the normalized wallet key, and an
     * onJoined flag of true is logged as a scheduled catch-up.
     */
    private val pendingSingleFlight = FastPushPendingSingleFlight()

    /**
     * Returns an all-zero result without touching the network when push work is disallowed or no
     * local wallet can be found.
     */
    suspend fun syncPending(
        context: Context,
        reason: String,
        client: FastPushPendingTransport = FastPushClient()
    ): FastPushPendingSyncResult {
        val appContext = context.applicationContext
        if (!pushWorkAllowed(appContext)) {
            return FastPushPendingSyncResult(fetched = 0, handled = 0, acked = 0)
        }

        val repository = WalletRepository(appContext)
        val plan = repository.walletV2ReceiveWatchRegistrationPlan()
        // The receive-watch plan owner is preferred, and the stored wallet address is the fallback
        // when there is no plan.
        val localWallet = plan?.ownerAddress
            ?: repository.loadStoredWallet()?.address
        // Trimming and lowercasing with Locale.US give a stable key, so " 0xAB " and "0xab" both
        // become "0xab" and share one single-flight slot.
        val localWalletKey = localWallet?.trim()?.lowercase(Locale.US)
            ?: return FastPushPendingSyncResult(fetched = 0, handled = 0, acked = 0)

        return pendingSingleFlight.run(
            walletAddress = localWalletKey,
            onJoined = { scheduled ->
                if (scheduled) {
                    Log.i(TAG, "Fast pending sync scheduled one catch-up reason=$reason")
                }
            }
        ) {
            // A scheduled catch-up may run later, so the plan is resolved again here.
            val currentPlan = repository.walletV2ReceiveWatchRegistrationPlan()
                ?: return@run FastPushPendingSyncResult(fetched = 0, handled = 0, acked = 0)
            syncReceiveWatchPending(
                appContext = appContext,
                reason = reason,
                walletRepository = repository,
                plan = currentPlan,
                client = client
            )
        }
    }

    /**
     * Targets are computed from the plan at the current time, and the guard handle is captured
     * before fetching, so later ACK checks compare against the authority held at sync start.
     */
    internal suspend fun syncReceiveWatchPending(
        appContext: Context,
        reason: String,
        walletRepository: WalletRepository,
        plan: WalletV2ReceiveWatchRegistrationPlan,
        client: FastPushPendingTransport
    ): FastPushPendingSyncResult {
        val now = System.currentTimeMillis()
        val targets = FastPushPendingPlanner.receiveWatchTargets(plan, now)
        val expectedWalletHandle = directInvitePassiveSafetyHandle(
            appContext = appContext,
            walletRepository = walletRepository
        )
        // Checked after the suspending handle lookup, because availability can change while it
        // runs.
        if (!pushWorkAllowed(appContext)) {
            return FastPushPendingSyncResult(fetched = 0, handled = 0, acked = 0)
        }

        // Duplicate wakes across targets are merged by the planner, and per-target errors are
        // collected in fetch.failures rather than thrown.
        val fetch = FastPushPendingPlanner.fetchDeduplicated(
            targets = targets,
            client = client,
            shouldContinue = {
                receiveWatchFetch(
                    appContext = appContext
                )
            }
        )
        // Each failure first passes through throwIfFastPushPendingCancellation, which can abort
        // the sync; any other failure is only logged, and the wakes that were fetched are still
        // processed.
        fetch.failures.forEach { failure ->
            throwIfFastPushPendingCancellation(failure.error)
            Log.w(
                TAG,
                "Failed to fetch Wallet V2 Fast pending wakes reason=$reason source=${failure.target.source.wireValue}",
                failure.error
            )
        }
        return processPendingWakes(
            appContext = appContext,
            reason = reason,
            walletRepository = walletRepository,
            wakes = fetch.wakes,
            expectedWalletHandle = expectedWalletHandle,
            client = client
        )
    }

    /**
     * fetched is always wakes.size, even on an early return. handled counts ingest results marked
     * handled, and acked counts ACKs the server confirmed.
     */
    internal suspend fun processPendingWakes(
        appContext: Context,
        reason: String,
        walletRepository: WalletRepository,
        wakes: List<FastPushPendingWake>,
        expectedWalletHandle: ActiveWalletGuardHandle?,
        client: FastPushPendingTransport
    ): FastPushPendingSyncResult {
        var handled = 0
        var acked = 0
        wakes.forEach { wake ->
            if (!pushWorkAllowed(appContext)) {
                return FastPushPendingSyncResult(fetched = wakes.size, handled = handled, acked = acked)
            }
            val data = wake.toDataMap()
            // An ingest error skips the wake entirely, so it is neither counted nor acknowledged
            // and stays available for a later sync.
            val result = runCatching {
                FastPushWakeIngestor.ingest(appContext, data)
            }.getOrElse { t ->
                throwIfFastPushPendingCancellation(t)
                Log.w(TAG, "Failed to ingest Fast pending wake id=${wake.fastMessageId}", t)
                return@forEach
            }
            if (result.handled) {
                handled += 1
            }
            if (!pushWorkAllowed(appContext)) {
                return@forEach
            }
            // The payload is parsed from a fresh data map. A null payload skips the prefetch and
            // makes directInviteWake false.
            val payload = FastPushWakePayload.fromData(wake.toDataMap())
            payload?.let {
                FastAttachmentPrefetchWorker.enqueueIfNeeded(
                    context = appContext,
                    wake = it,
                    result = result
                )
            }
            if (!pushWorkAllowed(appContext)) {
                return@forEach
            }
            val directInviteWake = payload?.let { isDirectInviteFastWake(it) } == true
            // An error here skips the wake. A null outcome counts as not recognized when the
            // content presentation below is called.
            val contactOutcome = runCatching {
                ContactRequestNotificationCoordinator.presentForFastWake(
                    context = appContext,
                    data = data,
                    result = result
                )
            }.getOrElse { t ->
                throwIfFastPushPendingCancellation(t)
                Log.w(TAG, "Failed to present Fast contact-request state id=${wake.fastMessageId}", t)
                return@forEach
            }
            if (!pushWorkAllowed(appContext)) {
                return@forEach
            }
            // Content presentation must succeed before an ACK. A failure is logged and leaves the
            // wake unacknowledged.
            val contentPresented = runCatching {
                FastPendingWakeNotificationCoordinator.presentForPendingWake(
                    context = appContext,
                    data = data,
                    result = result,
                    contactRequestRecognized = contactOutcome?.recognized == true
                )
            }.onFailure { t ->
                throwIfFastPushPendingCancellation(t)
                Log.w(TAG, "Failed to present Fast pending content id=${wake.fastMessageId}", t)
            }.isSuccess
            if (!contentPresented) {
                return@forEach
            }
            if (!pushWorkAllowed(appContext)) {
                return@forEach
            }
            // The receive route is looked up from the wake's own recipient, sender and alias, so a
            // wake addressed to an unknown route is never acknowledged.
            val kasiaBinding = WalletKasiaReceiveBinding.fastControl(
                expectedRecipientAddress = wake.toWallet,
                senderAddress = wake.fromWallet,
                routeAlias = wake.routeAlias
            )
            // Lookup exceptions are treated the same as no route.
            val recognizedRecipient = runCatching {
                walletRepository.walletV2KasiaReceiveRoute(kasiaBinding)?.recipientAddress
            }.getOrNull()
            if (recognizedRecipient == null) {
                return@forEach
            }
            if (!pushWorkAllowed(appContext)) {
                return@forEach
            }
            // Inside stillAuthorized, direct-invite wakes compare the recovery V3 handle and other
            // wakes compare a freshly resolved passive-safety handle. Either is checked against
            // expectedWalletHandle, and the route must still map to the same recipient.
            val ackSucceeded = ackWakeIfComplete(
                client = client,
                localWallet = recognizedRecipient,
                routeAlias = wake.routeAlias,
                fastMessageId = wake.fastMessageId,
                deliveryKind = wake.deliveryKind,
                receiptState = wake.receiptState,
                ingestResult = result,
                stillAuthorized = {
                    // Re-checks wallet authority and route right before the ACK is sent.
                    val currentHandle = if (directInviteWake) {
                        walletRepository.directInviteRecoveryV3CurrentHandle()
                    } else {
                        directInvitePassiveSafetyHandle(appContext, walletRepository)
                    }
                    pushWorkAllowed(appContext) &&
                        currentHandle == expectedWalletHandle &&
                        walletRepository.walletV2KasiaReceiveRoute(kasiaBinding)?.recipientAddress ==
                        recognizedRecipient
                }
            )
            if (ackSucceeded) {
                acked += 1
            }
        }
        // Empty syncs log nothing, to avoid a log line on every idle wake-up.
        if (wakes.isNotEmpty()) {
            Log.i(
                TAG,
                "Fast pending sync reason=$reason fetched=${wakes.size} handled=$handled acked=$acked"
            )
        }
        return FastPushPendingSyncResult(fetched = wakes.size, handled = handled, acked = acked)
    }

    /**
     * ACK path for a single wake given as a data map with its ingest result. It only ever
     * acknowledges direct-invite wakes that carry a non-blank route alias.
     */
    suspend fun ackDirectWakeIfComplete(
        context: Context,
        data: Map<String, String>,
        ingestResult: FastPushWakeIngestResult,
        client: FastPushPendingTransport = FastPushClient()
    ): Boolean {
        val appContext = context.applicationContext
        if (!pushWorkAllowed(appContext) || !shouldAckFastWakeResult(ingestResult)) {
            return false
        }
        val payload = FastPushWakePayload.fromData(data) ?: return false
        if (!isDirectInviteFastWake(payload)) {
            return false
        }
        val routeAlias = payload.routeAlias?.trim()?.takeIf { it.isNotBlank() } ?: return false
        val walletRepository = WalletRepository(appContext)
        val kasiaBinding = WalletKasiaReceiveBinding.fastControl(
            expectedRecipientAddress = payload.toWallet,
            senderAddress = payload.fromWallet,
            routeAlias = payload.routeAlias
        )
        // The recipient comes from the local route table, not the payload, and any lookup error
        // returns false.
        val localWallet = runCatching {
            walletRepository.walletV2KasiaReceiveRoute(kasiaBinding)?.recipientAddress
        }.getOrNull() ?: return false
        // Without a current recovery V3 handle there is nothing to compare against at ACK time, so
        // no ACK is sent.
        val expectedWalletHandle = walletRepository.directInviteRecoveryV3CurrentHandle() ?: return false
        // The payload's toWallet must equal the routed recipient case-insensitively, so "0xAB"
        // matches "0xab".
        if (!payload.toWallet.equals(localWallet, ignoreCase = true)) {
            return false
        }
        return ackWakeIfComplete(
            client = client,
            localWallet = localWallet,
            routeAlias = routeAlias,
            fastMessageId = payload.fastMessageId,
            deliveryKind = payload.deliveryKind,
            receiptState = payload.receiptState,
            ingestResult = ingestResult,
            stillAuthorized = {
                // Re-checks wallet authority and route right before the ACK is sent.
                pushWorkAllowed(appContext) &&
                    walletRepository.directInviteRecoveryV3CurrentHandle() == expectedWalletHandle &&
                    walletRepository.walletV2KasiaReceiveRoute(kasiaBinding)?.recipientAddress == localWallet
            }
        )
    }

    /**
     * The cheap result check runs before the suspending authority check, and both run before any
     * network call. Success means the server reported at least one removed entry.
     */
    internal suspend fun ackWakeIfComplete(
        client: FastPushPendingTransport,
        localWallet: String,
        routeAlias: String,
        fastMessageId: String,
        deliveryKind: String?,
        receiptState: String?,
        ingestResult: FastPushWakeIngestResult,
        stillAuthorized: suspend () -> Boolean
    ): Boolean {
        if (!shouldAckFastWakeResult(ingestResult)) {
            return false
        }
        if (!stillAuthorized()) {
            return false
        }
        return runCatching {
            client.ackWake(
                FastPushAckRequest(
                    wallet = localWallet,
                    routeAlias = routeAlias,
                    fastMessageId = fastMessageId,
                    deliveryKind = deliveryKind,
                    receiptState = receiptState
                )
            ).removed > 0
        }.getOrElse { t ->
            throwIfFastPushPendingCancellation(t)
            Log.w(TAG, "Failed to ACK Fast pending wake id=$fastMessageId", t)
            false
        }
    }

    /**
     * A new provider is built on each call, so the handle reflects the wallet and vault state at
     * that moment.
     */
    internal suspend fun directInvitePassiveSafetyHandle(
        appContext: Context,
        walletRepository: WalletRepository
    ): ActiveWalletGuardHandle? {
        return DirectInviteFastPassiveSafetyAuthorityProvider(
            walletRepository = walletRepository,
            vault = DirectInviteRecoveryV3VaultStoreProvider.get(appContext)
        ).resolveHandle()
    }

    /**
     * The availability runtime is refreshed before the flags are read, and work is allowed only
     * when both the permission gate and the outbound policy allow it.
     */
    internal fun pushWorkAllowed(context: Context): Boolean {
        val appContext = context.applicationContext
        AlneMexPushAvailabilityRuntime.refresh(appContext)
        return AlneMexPushPermissionGate.outboundAllowed && FastPushOutboundPolicy.allowed
    }

}

/**
 * SupervisorJob keeps one failing child from cancelling the others in this scope, and
 * Dispatchers.IO suits the blocking network and storage work.
 */
internal val fastPushPendingProcessScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

/**
 * Sums each count field by field with saturation; for example, fetched Int.MAX_VALUE merged with 5
 * stays Int.MAX_VALUE instead of wrapping negative.
 */
internal fun FastPushPendingSyncResult.mergedWith(other: FastPushPendingSyncResult): FastPushPendingSyncResult {
    return FastPushPendingSyncResult(
        fetched = saturatingFastPendingCount(fetched, other.fetched),
        handled = saturatingFastPendingCount(handled, other.handled),
        acked = saturatingFastPendingCount(acked, other.acked),
    )
}


/**
 * Both wallets are trimmed and lowercased, and a blank value on either side fails. For example, "
 * 0xAB" against "0xab" passes, but with requiresDirectHandle a null expected handle fails even
 * when both handles are null.
 */
internal fun isFastPushPendingAckAuthorized(
    requiresDirectHandle: Boolean,
    expectedWallet: String,
    expectedHandle: ActiveWalletGuardHandle?,
    currentWallet: String?,
    currentHandle: ActiveWalletGuardHandle?,
): Boolean {
    val normalizedExpected = expectedWallet.trim().lowercase(Locale.US)
        .takeIf { it.isNotBlank() }
        ?: return false
    val normalizedCurrent = currentWallet?.trim()?.lowercase(Locale.US).orEmpty().takeIf { it.isNotBlank() }
        ?: return false
    return normalizedCurrent == normalizedExpected &&
        (!requiresDirectHandle || (expectedHandle != null && currentHandle == expectedHandle))
}

/**
 * A stored result is always ackable. Otherwise, only a reason in the permanent set allows an ACK,
 * and a null reason does not.
 */
internal fun shouldAckFastWakeResult(result: FastPushWakeIngestResult): Boolean {
    if (result.stored) {
        return true
    }
    return result.reason in permanentFastWakeAckReasons
}

/**
 * Non-stored ingest reasons that still allow an ACK. A reason not listed here gets no ACK, so the
 * wake can come back in a later sync.
 */
private val permanentFastWakeAckReasons = setOf(
    "self_authored",
    "not_for_wallet",
    "invalid_inline_envelope",
    "invalid_envelope_ref",
    "reference_envelope_size_rejected",
    "invalid_reference_envelope",
    "reference_envelope_mismatch",
    "envelope_mismatch",
    "invalid_receipt_state",
    "receipt_target_mismatch",
    FastOrphanReceiptDecision.TerminalStale.ingestReason,
    FastOrphanReceiptDecision.TerminalExpired.ingestReason,
    FastOrphanReceiptDecision.TerminalMalformed.ingestReason,
    "direct_invite_security_terminal",
)

// Adds two counts without overflowing, clamped to 0..Int.MAX_VALUE.
private fun saturatingFastPendingCount(first: Int, second: Int): Int =
    (first.toLong() + second).coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
