/*
 * Sends queued chat outbox messages and keeps the caller's broadcast state up to date. Each batch
 * is first trimmed so reply-lane payloads wait behind visible sends. Its ids are then claimed so
 * overlapping batches cannot run twice. The batch then either becomes the primary broadcast, which
 * sets the shared busy flag and may drain the outbox in a loop, or is sent alongside one already
 * running. Busy, drain and retry flags live with the caller and are read and written through the
 * constructor lambdas, so every path here and any other user of those lambdas sees one shared
 * state. Failures and deferrals lead to at most one pending retry ten seconds later, and each sent
 * message with a transaction id triggers a direct push hint on a separate IO scope.
 */
package com.alnemex.android.ui.wallet

import android.util.Log
import com.alnemex.android.chat.ChatOutboxBroadcastMessageEvent
import com.alnemex.android.chat.ChatOutboxBroadcastUseCase
import com.alnemex.android.chat.DirectChatIdentityOutboxRouteStore
import com.alnemex.android.chat.DirectChatIdentityPushRoute
import com.alnemex.android.chat.DirectContextualPushHint
import com.alnemex.android.chat.PendingOutboxRetryPolicy
import com.alnemex.android.chat.PendingReadReceiptOutboxMarker
import com.alnemex.android.chat.isModernAlneMexReplyLanePayload
import com.alnemex.android.chat.isModernAlneMexVisibleLanePayload
import com.alnemex.android.chat.sendDirectContextualPushHintWithRetry
import com.alnemex.android.data.StoredWallet
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.DiagnosticLogSanitizer
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.MessageRepository
import com.alnemex.android.db.OutboxMessageEntity
import com.alnemex.android.db.OutboxRepository
import com.alnemex.android.db.SyncStateRepository
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.i18n.localizedUiError
import com.alnemex.android.push.PushRegistrationClient
import com.alnemex.android.wallet.WalletRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The coordinator keeps no UI or broadcast flags of its own. Status, error, busy, drain and retry
 * state belong to the caller and pass through the getter and setter lambdas, so changes made here
 * are visible wherever those lambdas lead.
 */
internal class ChatOutboxUiCoordinator(
    private val scope: CoroutineScope,
    internal val repository: WalletRepository,
    internal val outboxRepository: OutboxRepository,
    private val outboxBroadcastUseCase: ChatOutboxBroadcastUseCase,
    private val pendingOutboxRetryPolicy: PendingOutboxRetryPolicy,
    private val chatReceiptController: ChatReceiptController,
    private val setOutboxBroadcastStatus: (String) -> Unit,
    private val setUiError: (String?) -> Unit,
    private val isOutboxBroadcasting: () -> Boolean,
    private val setIsOutboxBroadcasting: (Boolean) -> Unit,
    private val shouldDrainOutboxAfterBroadcast: () -> Boolean,
    private val setShouldDrainOutboxAfterBroadcast: (Boolean) -> Unit,
    private val isOutboxRetryScheduled: () -> Boolean,
    private val setIsOutboxRetryScheduled: (Boolean) -> Unit,
    internal val logDiagnostic: (
        level: String,
        area: String,
        event: String,
        conversationId: String?,
        messageId: Long?,
        txHash: String?,
        details: String?,
    ) -> Unit,
) {
    /**
     * Hint sends run here rather than in the caller's scope. The SupervisorJob keeps one failed
     * hint from cancelling the others.
     */
    private val transportScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The database opens on first use from the repository's app context, and the three stores
     * below share this one instance.
     */
    private val identityRouteDatabase by lazy { AlneMexDatabaseProvider.get(repository.appContextForDiagnostics()) }
    internal val identityOutboxRouteStore by lazy {
        DirectChatIdentityOutboxRouteStore(SyncStateRepository(identityRouteDatabase))
    }
    internal val identityRouteMessageRepository by lazy {
        MessageRepository(identityRouteDatabase)
    }
    internal val identityRouteContactRepository by lazy {
        ContactRepository(identityRouteDatabase)
    }
    /**
     * The lock guards the set below, so checking for overlap and adding ids happen as one atomic
     * step.
     */
    private val activeBroadcastLock = Any()
    /**
     * Holds ids of outbox rows that a broadcast in this instance is currently sending; ids are
     * added at claim time and removed in the outer finally.
     */
    private val activeBroadcastOutboxIds = mutableSetOf<Long>()

    /**
     * Runs on IO. The debris cleanup always happens first, and any reset comes before the load, so
     * rows the reset changes are seen by the retry-policy query that follows.
     */
    suspend fun loadRetryableOutbox(resetInterruptedBroadcasts: Boolean = false): List<OutboxMessageEntity> =
        withContext(Dispatchers.IO) {
            outboxRepository.cleanupRestoredTransportDebris()
            if (resetInterruptedBroadcasts) {
                outboxRepository.resetInterruptedBroadcasts()
            }
            outboxRepository.loadRetryablePending(pendingOutboxRetryPolicy)
        }

    suspend fun broadcastOutboxMessages(
        messages: List<OutboxMessageEntity>,
        wallet: StoredWallet,
        deferForInboundQuietWindow: Boolean = true,
        drainRetryableAfterProgress: Boolean = false,
        allowWaitForTransportSlotWhenBusy: Boolean = true,
    ) {
        // An empty list posts a "nothing to send" status and returns without scheduling a retry.
        if (messages.isEmpty()) {
            setOutboxBroadcastStatus(alnemexText("Keine lokalen Payloads zum Senden."))
            logDiagnostic("INFO", "outbox", "broadcast_empty", null, null, null, null)
            return
        }
        // The markers are keyed by outbox id, and a message counts as a read receipt exactly when
        // its id is a key here.
        val readReceiptOutboxMarkers = chatReceiptController.readReceiptMarkersFor(messages)
        // If every message is held back behind a visible send, a retry is scheduled so the
        // deferred reply-lane rows are tried again later.
        val currentMessages = deferModernReplyLaneBehindVisibleSends(messages, readReceiptOutboxMarkers)
        if (currentMessages.isEmpty()) {
            logDiagnostic(
                "INFO",
                "outbox",
                "modern_reply_broadcast_deferred_for_visible_send",
                null,
                null,
                null,
                "count=${messages.size}",
            )
            scheduleRetryIfNeeded()
            return
        }
        // A null result means some id is already being broadcast. The batch is dropped without a
        // retry because the running broadcast owns those rows.
        val activeOutboxIds = claimActiveBroadcastIds(currentMessages)
        if (activeOutboxIds == null) {
            logDiagnostic(
                "INFO",
                "outbox",
                "broadcast_duplicate_active_skipped",
                null,
                null,
                null,
                "count=${currentMessages.size}; original=${messages.size}; ids=${currentMessages.take(12).joinToString(",") { it.id.toString() }}",
            )
            return
        }
        try {
            // True only when every message in the batch carries a read-receipt marker.
            val receiptsOnly = currentMessages.all { it.id in readReceiptOutboxMarkers }
            // Another broadcast holds the shared busy flag; this branch never sets or clears that
            // flag.
            if (isOutboxBroadcasting()) {
                // Receipt-only batches are never sent next to a running broadcast; they wait for
                // the scheduled retry.
                if (receiptsOnly) {
                    logDiagnostic(
                        "INFO",
                        "outbox",
                        "receipt_broadcast_deferred_transport_busy",
                        null,
                        null,
                        null,
                        "count=${currentMessages.size}; original=${messages.size}",
                    )
                    scheduleRetryIfNeeded()
                    return
                }
                // Sets the drain flag, which the running primary loop checks after its pass, so it
                // reloads the outbox and picks these rows up itself.
                if (!allowWaitForTransportSlotWhenBusy) {
                    setShouldDrainOutboxAfterBroadcast(true)
                    logDiagnostic("INFO", "outbox", "broadcast_deferred", null, null, null, "count=${messages.size}")
                    return
                }
                // Another broadcast owns the transport: send this batch alongside it without touching the shared broadcast flags.
                val transportLane = "interactive"
                logDiagnostic(
                    "INFO",
                    "outbox",
                    "${transportLane}_broadcast_waiting_for_transport_slot",
                    null,
                    null,
                    null,
                    "count=${currentMessages.size}; original=${messages.size}",
                )
                try {
                    // Sends with the inbound quiet window turned off and a no-op status callback,
                    // so the running broadcast's status text is not overwritten.
                    val summary = outboxBroadcastUseCase.broadcast(
                        currentMessages,
                        wallet,
                        readReceiptOutboxMarkers,
                        false,
                        {},
                        { event -> handleBroadcastMessageEvent(event) },
                    )
                    // Reports which receipt markers completed or were dropped, so the receipt
                    // controller can settle them.
                    chatReceiptController.markBroadcastSettled(
                        summary.completedReceiptMarkerIds,
                        summary.droppedReceiptMarkerIds,
                    )
                    logDiagnostic(
                        "INFO",
                        "outbox",
                        "${transportLane}_broadcast_done",
                        null,
                        null,
                        summary.lastTxId,
                        "requested=${summary.requestedCount}; original=${messages.size}; sent=${summary.sentCount}; skippedOversized=${summary.skippedOversizedCount}; skippedInvalid=${summary.skippedInvalidCount}; status=${summary.finalStatus}",
                    )
                } catch (error: Throwable) {
                    // Non-critical errors show only a "will retry" status; other errors also set
                    // the UI error with a localized message.
                    val nonCriticalError = isNonCriticalOutboxBroadcastError(error)
                    val broadcastStatus = if (nonCriticalError) {
                        alnemexText("Senden wird automatisch erneut versucht.")
                    } else {
                        localizedUiError(error, "Broadcast fehlgeschlagen.")
                    }
                    if (!receiptsOnly) {
                        setOutboxBroadcastStatus(broadcastStatus)
                    }
                    if (!receiptsOnly && !nonCriticalError) {
                        setUiError(broadcastStatus)
                    }
                    logDiagnostic(
                        if (nonCriticalError) "INFO" else "WARN",
                        "outbox",
                        if (nonCriticalError) "${transportLane}_broadcast_retry_scheduled" else "${transportLane}_broadcast_failed",
                        null,
                        null,
                        null,
                        DiagnosticLogSanitizer.errorSummary(error),
                    )
                    scheduleRetryIfNeeded()
                }
                // Returns here so the finally blocks below only release the claimed ids and leave
                // the shared busy and drain flags as they were.
                return
            }
            // From here on this call is the primary broadcast: it marks the transport busy and
            // clears any earlier UI error.
            setIsOutboxBroadcasting(true)
            setOutboxBroadcastStatus(alnemexText("Broadcast wird vorbereitet..."))
            setUiError(null)
            logDiagnostic(
                "INFO",
                "outbox",
                "broadcast_start",
                null,
                null,
                null,
                "count=${currentMessages.size}; original=${messages.size}; ids=${currentMessages.take(12).joinToString(",") { it.id.toString() }}",
            )
            val drainRequested = drainRetryableAfterProgress
            // Starts with the claimed batch; later passes replace it with reloaded rows.
            var drainMessages = currentMessages
            try {
                while (drainMessages.isNotEmpty()) {
                    // Cleared before each pass, so only drain requests raised during this pass
                    // cause another reload.
                    setShouldDrainOutboxAfterBroadcast(false)
                    // Markers are recomputed for each pass because a reloaded batch can hold
                    // different receipt rows.
                    val drainReceiptOutboxMarkers = chatReceiptController.readReceiptMarkersFor(drainMessages)
                    val summary = outboxBroadcastUseCase.broadcast(
                        drainMessages,
                        wallet,
                        drainReceiptOutboxMarkers,
                        deferForInboundQuietWindow,
                        setOutboxBroadcastStatus,
                        { event -> handleBroadcastMessageEvent(event) },
                    )
                    chatReceiptController.markBroadcastSettled(
                        summary.completedReceiptMarkerIds,
                        summary.droppedReceiptMarkerIds,
                    )
                    logDiagnostic(
                        "INFO",
                        "outbox",
                        "broadcast_done",
                        null,
                        null,
                        summary.lastTxId,
                        "requested=${summary.requestedCount}; sent=${summary.sentCount}; skippedOversized=${summary.skippedOversizedCount}; skippedInvalid=${summary.skippedInvalidCount}; status=${summary.finalStatus}",
                    )
                    // Draining continues only if the caller asked for it and the pass made
                    // progress. For example, sent=0 with no skips stops the loop, while sent=3
                    // triggers a reload; a drain flag raised meanwhile also forces a reload.
                    val keepDraining = drainRequested && (
                        summary.sentCount > 0 ||
                            summary.skippedOversizedCount > 0 ||
                            summary.skippedInvalidCount > 0
                        )
                    if (!keepDraining && !shouldDrainOutboxAfterBroadcast()) {
                        drainMessages = emptyList()
                    } else {
                        // Reloads without resetting interrupted broadcasts.
                        val reloadedMessages = loadRetryableOutbox()
                        drainMessages = deferModernReplyLaneBehindVisibleSends(
                            reloadedMessages,
                            chatReceiptController.readReceiptMarkersFor(reloadedMessages),
                        )
                        // If the reload found rows but all were deferred behind a visible send,
                        // the loop ends and a retry is scheduled instead.
                        if (drainMessages.isEmpty() && reloadedMessages.isNotEmpty()) {
                            scheduleRetryIfNeeded()
                        }
                    }
                }
            } catch (error: Throwable) {
                // Any throw ends the drain loop; the rows are left for the scheduled retry.
                val nonCriticalError = isNonCriticalOutboxBroadcastError(error)
                val broadcastStatus = if (nonCriticalError) {
                    alnemexText("Senden wird automatisch erneut versucht.")
                } else {
                    localizedUiError(error, "Broadcast fehlgeschlagen.")
                }
                setOutboxBroadcastStatus(broadcastStatus)
                if (!nonCriticalError) {
                    setUiError(broadcastStatus)
                }
                if (nonCriticalError) {
                    Log.i("AlneMexApp", "Outbox broadcast deferred; retry scheduled.")
                } else {
                    Log.w("AlneMexApp", "Outbox broadcast failed; scheduling retry.", error)
                }
                logDiagnostic(
                    if (nonCriticalError) "INFO" else "WARN",
                    "outbox",
                    if (nonCriticalError) "broadcast_retry_scheduled" else "broadcast_failed",
                    null,
                    null,
                    null,
                    DiagnosticLogSanitizer.errorSummary(error),
                )
                scheduleRetryIfNeeded()
            } finally {
                // Both flags are reset even after an error, so later calls never see a busy
                // transport that no broadcast owns.
                setShouldDrainOutboxAfterBroadcast(false)
                setIsOutboxBroadcasting(false)
            }
        } finally {
            // Runs on every path after a successful claim, including the early returns in the busy
            // branch.
            releaseActiveBroadcastIds(activeOutboxIds)
        }
    }

    // Holds back reply-lane payloads while a visible modern send is still queued, so replies never overtake it.
    private suspend fun deferModernReplyLaneBehindVisibleSends(
        messages: List<OutboxMessageEntity>,
        readReceiptOutboxMarkers: Map<Long, PendingReadReceiptOutboxMarker>,
    ): List<OutboxMessageEntity> {
        // If the batch holds a visible-lane send that is not a read receipt, reply-lane payloads
        // are removed from this batch and the rest go out.
        if (
            messages.any {
                it.id !in readReceiptOutboxMarkers && it.isModernAlneMexVisibleLanePayload
            }
        ) {
            return messages.filterNot { it.isModernAlneMexReplyLanePayload }
        }
        // A batch with no visible send but some non-reply payload is returned unchanged.
        if (messages.any { !it.isModernAlneMexReplyLanePayload }) {
            return messages
        }
        // The batch is all reply-lane payloads, so the whole pending outbox is checked on IO. For
        // example, a batch with reply A while visible B sits in the pending outbox returns empty.
        val hasPendingVisibleModernSend = withContext(Dispatchers.IO) {
            outboxRepository.loadPending().any { it.isModernAlneMexVisibleLanePayload }
        }
        return if (hasPendingVisibleModernSend) emptyList() else messages
    }

    /**
     * Launches in the caller's scope. A missing wallet raises IllegalStateException inside that
     * coroutine. Busy transport turns into a drain request because waiting for a transport slot is
     * disabled.
     */
    fun broadcastPendingOutbox(resetInterruptedBroadcasts: Boolean = true, showEmptyStatus: Boolean = true) {
        scope.launch {
            val storedWallet = withContext(Dispatchers.IO) { repository.loadStoredWallet() }
                ?: error("Wallet fehlt.")
            val pending = loadRetryableOutbox(resetInterruptedBroadcasts)
            // With showEmptyStatus true, an empty list is still passed on so
            // broadcastOutboxMessages posts its "nothing to send" status.
            if (pending.isEmpty() && !showEmptyStatus) return@launch
            broadcastOutboxMessages(
                messages = pending,
                wallet = storedWallet,
                drainRetryableAfterProgress = true,
                allowWaitForTransportSlotWhenBusy = false,
            )
        }
    }

    fun showOutboxBroadcastStatus(status: String) {
        setOutboxBroadcastStatus(status)
    }

    fun cleanupConversationOutbox(conversationId: String?, messageRepository: MessageRepository) {
        // Null or blank ids are ignored; otherwise the trimmed id is used for cleanup and logging.
        val canonicalConversationId = conversationId?.trim().orEmpty()
        if (canonicalConversationId.isEmpty()) return
        scope.launch {
            val removed = withContext(Dispatchers.IO) {
                messageRepository.cleanupConversation(canonicalConversationId)
            }
            // The pair holds the removed outbox rows first and the removed messages second,
            // matching the log fields below.
            val removedVisibleEntries = removed.first + removed.second
            // Clearing the retry flag does not cancel a retry coroutine that is already delayed;
            // it only allows a new one to be scheduled.
            setIsOutboxRetryScheduled(false)
            setShouldDrainOutboxAfterBroadcast(false)
            setOutboxBroadcastStatus(
                if (removedVisibleEntries > 0) {
                    alnemexText("Chat-Outbox bereinigt: %d Eintraege", removedVisibleEntries)
                } else {
                    alnemexText("Chat-Outbox war leer")
                },
            )
            logDiagnostic(
                "INFO",
                "outbox",
                "cleanup_selected_conversation",
                canonicalConversationId,
                null,
                null,
                "outbox=${removed.first},messages=${removed.second}",
            )
        }
    }

    // Returns null when any of the ids is already part of a running broadcast.
    private fun claimActiveBroadcastIds(messages: List<OutboxMessageEntity>): Set<Long>? {
        // Only positive ids are claimed, and a LinkedHashSet keeps batch order without duplicates.
        // A batch with no positive ids gets an empty set, so it proceeds and its release does
        // nothing.
        val ids = messages.asSequence()
            .map { it.id }
            .filter { it > 0 }
            .toCollection(LinkedHashSet())
        if (ids.isEmpty()) return emptySet()
        synchronized(activeBroadcastLock) {
            // All-or-nothing: with {5} active, the batch [4, 5] returns null and claims nothing.
            if (ids.any { it in activeBroadcastOutboxIds }) return null
            activeBroadcastOutboxIds += ids
        }
        return ids
    }

    private fun releaseActiveBroadcastIds(ids: Set<Long>) {
        if (ids.isEmpty()) return
        synchronized(activeBroadcastLock) {
            activeBroadcastOutboxIds.removeAll(ids)
        }
    }

    /**
     * The retry flag keeps at most one delayed retry pending; later calls return early until it
     * fires.
     */
    private fun scheduleRetryIfNeeded() {
        if (isOutboxRetryScheduled()) return
        setIsOutboxRetryScheduled(true)
        scope.launch {
            delay(10_000L)
            // The flag is cleared before the check, so a deferral during this retry's broadcast
            // can schedule the next one.
            setIsOutboxRetryScheduled(false)
            // If a broadcast is running, the retry only asks it to drain rather than start a
            // second sender.
            if (isOutboxBroadcasting()) {
                setShouldDrainOutboxAfterBroadcast(true)
                return@launch
            }
            // If no wallet is stored, the retry stops quietly and nothing is rescheduled.
            val retryWallet = withContext(Dispatchers.IO) { repository.loadStoredWallet() } ?: return@launch
            val pending = loadRetryableOutbox(resetInterruptedBroadcasts = true)
            if (pending.isNotEmpty()) {
                broadcastOutboxMessages(
                    messages = pending,
                    wallet = retryWallet,
                    drainRetryableAfterProgress = true,
                    allowWaitForTransportSlotWhenBusy = false,
                )
            }
        }
    }

    /**
     * Every event is logged, at WARN when it carries an error. Payment messages with an error get
     * an extra summary entry.
     */
    internal fun handleBroadcastMessageEvent(event: ChatOutboxBroadcastMessageEvent) {
        logDiagnostic(
            if (event.error == null) "INFO" else "WARN",
            "outbox",
            event.event,
            event.message.conversationId,
            event.message.id,
            event.txId,
            diagnosticOutboxMessageDetails(event),
        )
        val error = event.error
        if (
            error != null &&
            isPaymentOutboxMessage(event.message)
        ) {
            logDiagnostic(
                "WARN",
                "outbox",
                "payment_outbox_error",
                event.message.conversationId,
                event.message.id,
                event.txId,
                diagnosticOutboxMessageDetails(event) +
                    "; sourceEvent=${event.event}" +
                    "; errorSummary=${DiagnosticLogSanitizer.errorSummary(error)}",
            )
        }
        // Only these three events with a transaction id count as outbound transactions; they
        // produce tx_out and push_out_expected logs and then a hint attempt.
        if (
            (event.event == "message_submitted" || event.event == "message_sent" || event.event == "message_sent_pending_indexer") &&
            event.txId != null
        ) {
            val outboxDetails = diagnosticOutboxMessageDetails(event)
            logDiagnostic(
                "INFO",
                "transport",
                "tx_out",
                event.message.conversationId,
                event.message.id,
                event.txId,
                outboxDetails,
            )
            logDiagnostic(
                "INFO",
                "transport",
                "push_out_expected",
                event.message.conversationId,
                event.message.id,
                event.txId,
                outboxDetails + "; peer=${event.message.peerAddress.take(32)}",
            )
            sendDirectContextualHintIfEligible(event)
        }
    }

    private fun sendDirectContextualHintIfEligible(event: ChatOutboxBroadcastMessageEvent) {
        // The context is taken before launching, and the hint body then runs on the IO transport
        // scope, so the broadcast does not wait for it.
        val context = repository.appContextForDiagnostics()
        transportScope.launch {
            sendDirectContextualHintIfEligibleBody(context, event)
        }
    }

    internal suspend fun sendDirectContextualHintWithRetry(
        event: ChatOutboxBroadcastMessageEvent,
        txId: String?,
        hint: DirectContextualPushHint,
        pushRoute: DirectChatIdentityPushRoute,
        client: PushRegistrationClient,
        onTransportStarted: suspend () -> Unit,
    ): Result<Int> {
        // A null txId returns a failure at once, before any send is tried.
        val sendResult = sendDirectContextualPushHintWithRetry(
            repository.appContextForDiagnostics(),
            repository,
            pushRoute.wireRecipientAddress,
            txId ?: return Result.failure(IllegalStateException("Direct contextual hint has no transaction id")),
            hint,
            pushRoute.expectedSenderAddress,
            client,
            onTransportStarted,
        )
        // onSuccess is inline, so the return inside it exits this function with the attempt
        // number. The lambda parameter hides the outer sendResult name.
        sendResult.onSuccess { sendResult ->
            logDiagnostic(
                "INFO",
                "transport",
                "direct_contextual_push_hint_mode",
                event.message.conversationId,
                event.message.id,
                txId,
                "eventType=${hint.eventType}; alias=${hint.alias}; payloadBytes=${hint.payloadBytes}; payloadKind=${hint.payloadKind ?: ""}; mode=${sendResult.mode}; attempt=${sendResult.attempt}",
            )
            return Result.success(sendResult.attempt)
        }
        // Only reached when the send failed, so exceptionOrNull is non-null here.
        return Result.failure(sendResult.exceptionOrNull()!!)
    }

}
