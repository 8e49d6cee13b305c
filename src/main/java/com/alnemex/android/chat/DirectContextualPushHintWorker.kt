/*
 * Drains a persisted queue of direct contextual push hints as a WorkManager job. Each run checks
 * every queued hint again against contact, capability, outbox route and circuit state, retires
 * hints that no longer qualify, sends the due ones inside a peer operation, and settles each claim
 * as sent, failed or retired. The companion schedules two unique jobs: an immediate drain and a
 * delayed deadline job for the queue's next due time, both coordinated through a coalescing
 * registry. The push permission is checked again before most queue and scheduling side effects,
 * and when push is not allowed that check cancels both jobs. The outbox route entry for a message
 * is deleted whenever its hint is retired, pruned or terminally completed.
 */
package com.alnemex.android.chat

import android.content.Context
import android.os.Build
import androidx.work.BackoffPolicy
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.alnemex.android.db.ContactConnectionEligibilityPolicy
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.DiagnosticLogRepository
import com.alnemex.android.db.DirectChatPeerAuthorityRuntime
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.AlneMexLocalTruthPolicy
import com.alnemex.android.db.MessageRepository
import com.alnemex.android.db.OutboxRepository
import com.alnemex.android.db.SyncStateRepository
import com.alnemex.android.push.AlneMexCoalescedWorkKickRegistry
import com.alnemex.android.push.AlneMexDirectAuxiliaryAdmissionRevokedException
import com.alnemex.android.push.AlneMexPeerPushCircuitStore
import com.alnemex.android.push.AlneMexPushAvailabilityRuntime
import com.alnemex.android.push.AlneMexPushPermissionGate
import com.alnemex.android.wallet.DirectChatLocalAuthorityRuntime
import com.alnemex.android.wallet.KaspaAddress
import com.alnemex.android.wallet.WalletRepository
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

/**
 * Runs as a coroutine worker; all queue and repository objects are built fresh for each run inside
 * doWork.
 */
internal class DirectContextualPushHintWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    /**
     * Every explicit return is Result.success(), so WorkManager does not retry these paths itself;
     * later runs come only from the rescheduling at the end of each path.
     */
    override suspend fun doWork(): Result {
        val context = applicationContext
        // Reported before any check, so the registry sees the start even when the run exits at
        // once.
        AlneMexCoalescedWorkKickRegistry.workerStarted(uniqueWorkName)
        if (!pushWorkAllowed(context)) return Result.success()
        val queue = DirectContextualPushHintQueue(context)
        val database = AlneMexDatabaseProvider.get(context)
        val diagnostics = DiagnosticLogRepository(database)
        val store = DirectChatIdentityOutboxRouteStore(SyncStateRepository(database))
        val messageRepository = MessageRepository(database)
        val outboxRepository = OutboxRepository(database)
        val walletRepository = WalletRepository(context)
        // Without a stored wallet there is no sender identity, so the run ends without touching
        // the queue or scheduling.
        val localAddress = walletRepository.loadStoredWallet()?.address
            ?: return Result.success()
        // A null capture ends the run; the guard's wallet fields feed the owner tag below.
        val guard = DirectChatLocalAuthorityRuntime.controller
            .captureCurrent(database, localAddress)
            ?: return Result.success()
        // The owner tag is passed to every capability check, so all hints in this run are judged
        // against one wallet binding.
        val exactOwner = directAuxiliaryProbeAckExactOwnerTag(
            guard.walletAddress,
            guard.walletBindingHash,
            guard.walletRevision,
        ) ?: return Result.success()
        val contacts = ContactRepository(database)
        // The first pass walks the whole queue, not only due rows, and retires rows that fail
        // admission; false means push became disallowed during the pass.
        if (!retireIneligibleRows(
                queue,
                context,
                localAddress,
                contacts,
                database,
                exactOwner,
                outboxRepository,
                store,
                messageRepository,
            )
        ) {
            return Result.success()
        }
        val pending = queue.loadDue()
        // With nothing due, the run only prunes expired hints, drops their route entries and sets
        // the next wake-up.
        if (pending.isEmpty()) {
            if (!pushWorkAllowed(context)) return Result.success()
            val expired = queue.prune()
            val expiredMessageIds = expired.mapNotNull { hint -> hint.messageId }
            expiredMessageIds.forEach { messageId -> store.delete(messageId) }
            if (expired.isNotEmpty()) {
                diagnostics.log(
                    level = "INFO",
                    category = "transport",
                    event = "direct_contextual_push_hint_queue_pruned",
                    details = "count=${expired.size}",
                )
            }
            if (!pushWorkAllowed(context)) return Result.success()
            // A next attempt time leads to an immediate or deadline run; with none left, only the
            // pending deadline job is cancelled.
            queue.nextAttemptAtMillis()?.let { nextAttemptAtMillis ->
                schedulePersistedWork(context, nextAttemptAtMillis)
            } ?: cancelDeadline(context)
            return Result.success()
        }
        var sent = 0
        var failed = 0
        // forEach is inline, so the return Result.success() calls inside exit doWork itself, while
        // return@forEach moves on to the next hint.
        pending.forEach { hint ->
            if (!pushWorkAllowed(context)) return Result.success()
            // Admission is resolved again for each due hint because contact or route state may
            // have changed since the first pass.
            val admission = resolvePersistedAdmission(
                context = context,
                localAddress = localAddress,
                contactRepository = contacts,
                database = database,
                exactOwner = exactOwner,
                outboxRepository = outboxRepository,
                outboxRouteStore = store,
                messageRepository = messageRepository,
                hint = hint,
            )
            if (admission == null) {
                if (!pushWorkAllowed(context)) return Result.success()
                // The route entry is deleted only when the queue reports that it actually retired
                // the row.
                if (queue.retireIneligible(hint)) {
                    hint.messageId?.let { messageId -> store.delete(messageId) }
                }
                return@forEach
            }
            val route = admission.pushRoute
            if (!pushWorkAllowed(context)) return Result.success()
            // Without a claim the hint is left as it is and skipped.
            val claim = queue.markAttempt(hint) ?: return@forEach
            // If the sender and wire recipient cannot be bound to the claim, the claim is released
            // as unsent so that this pass does not count as a transport attempt.
            if (!queue.bindTransportRoute(
                    claim,
                    admission.resolvedSenderAddress,
                    route.wireRecipientAddress,
                )
            ) {
                queue.releaseUnsentAttempt(claim)
                return@forEach
            }
            // Passed to the send call as transportStarted; its value afterwards tells settlement
            // whether the failure came before or after the transport was reached.
            val attemptStarted = Ref.BooleanRef()
            val sendResult = try {
                // The send runs inside a peer operation keyed by the hint's peer address.
                DirectChatPeerAuthorityRuntime.withPeerOperation(hint.peerAddress) {
                    sendDirectContextualPushHintAttempt(
                        appContext = context,
                        walletRepository = walletRepository,
                        pushRoute = route,
                        entry = hint,
                        admission = admission,
                        queue = queue,
                        attemptClaim = claim,
                        transportStarted = attemptStarted,
                    )
                }
            } catch (cancelled: CancellationException) {
                // On cancellation the claim is settled first and the exception is rethrown, so the
                // worker's cancellation still goes ahead.
                queue.settleFailedTransport(
                    claim = claim,
                    senderAddress = admission.resolvedSenderAddress,
                    wireRecipientAddress = route.wireRecipientAddress,
                    transportStarted = attemptStarted.element,
                    error = cancelled,
                )
                throw cancelled
            } catch (t: Throwable) {
                // Any other throwable becomes a failed result and is handled below like an
                // unsuccessful send.
                kotlin.Result.failure(t)
            }
            val sendError = sendResult.exceptionOrNull()
            // A revoked admission is final: the claimed row is retired, its route entry removed,
            // and no retry is scheduled for it.
            if (sendError is AlneMexDirectAuxiliaryAdmissionRevokedException) {
                queue.retireClaimIneligible(claim)?.messageId?.let { messageId -> store.delete(messageId) }
                diagnostics.log(
                    level = "INFO",
                    category = "transport",
                    event = "direct_contextual_push_hint_contact_revoked",
                    conversationId = hint.conversationId,
                    messageId = hint.messageId,
                    txId = hint.txId,
                    details = "finalGate=true; retryScheduled=false",
                )
                return@forEach
            }
            val send = sendResult.getOrNull()
            if (send != null) {
                // completeAccepted reports whether this claim was still the terminal one; a stale
                // claim keeps its route entry and is logged at WARN instead of INFO.
                val terminalClaim = queue.completeAccepted(claim)
                sent += 1
                if (terminalClaim) hint.messageId?.let { messageId -> store.delete(messageId) }
                // queuedAttempts adds one to the hint's stored count to include this attempt, for
                // example 2 earlier attempts log as 3.
                diagnostics.log(
                    level = if (terminalClaim) "INFO" else "WARN",
                    category = "transport",
                    event = if (terminalClaim) {
                        "direct_contextual_push_hint_queue_sent"
                    } else {
                        "direct_contextual_push_hint_queue_accepted_stale_claim"
                    },
                    conversationId = hint.conversationId,
                    messageId = hint.messageId,
                    txId = hint.txId,
                    details = "eventType=${hint.eventType}; alias=${hint.alias}; " +
                        "payloadKind=${hint.payloadKind.orEmpty()}; mode=${send.mode}; " +
                        "attempt=${send.attempt}; queuedAttempts=${hint.attempts + 1}; " +
                        "terminalClaim=$terminalClaim",
                )
            } else {
                // A send that never reached the transport, now with push disallowed, is released
                // as unsent and the run ends, leaving the hint to be retried later.
                if (!attemptStarted.element && !pushWorkAllowed(context)) {
                    queue.releaseUnsentAttempt(claim)
                    return Result.success()
                }
                // A successful result holding null has no exception, so a generic error stands in
                // for it during settlement.
                val error = sendError ?: IllegalStateException("Direct contextual push hint failed")
                queue.settleFailedTransport(
                    claim = claim,
                    senderAddress = admission.resolvedSenderAddress,
                    wireRecipientAddress = route.wireRecipientAddress,
                    transportStarted = attemptStarted.element,
                    error = error,
                )
                failed += 1
                // The error message is cut to 180 characters for the log details.
                diagnostics.log(
                    level = "WARN",
                    category = "transport",
                    event = "direct_contextual_push_hint_queue_failed",
                    conversationId = hint.conversationId,
                    messageId = hint.messageId,
                    txId = hint.txId,
                    details = "eventType=${hint.eventType}; alias=${hint.alias}; " +
                        "payloadKind=${hint.payloadKind.orEmpty()}; " +
                        "queuedAttempts=${hint.attempts + 1}; " +
                        "error=${error.message.orEmpty().take(180)}",
                )
            }
        }
        // After the sends, a second full pass retires hints that became ineligible while the batch
        // was running.
        if (!pushWorkAllowed(context)) return Result.success()
        if (!retireIneligibleRows(
                queue,
                context,
                localAddress,
                contacts,
                database,
                exactOwner,
                outboxRepository,
                store,
                messageRepository,
            )
        ) {
            return Result.success()
        }
        // Expired hints are pruned only after the sends, and their route entries are deleted by
        // message id.
        val expired = queue.prune()
        val expiredMessageIds = expired.mapNotNull { hint -> hint.messageId }
        expiredMessageIds.forEach { messageId -> store.delete(messageId) }
        if (!pushWorkAllowed(context)) return Result.success()
        // The next due time, if any, decides between an immediate run and a deadline job; an empty
        // queue cancels the deadline.
        queue.nextAttemptAtMillis()?.let { nextAttemptAtMillis ->
            schedulePersistedWork(context, nextAttemptAtMillis)
        } ?: cancelDeadline(context)
        // The summary counts only hints that reached send or settlement; skipped and retired hints
        // are not counted.
        diagnostics.log(
            level = "INFO",
            category = "transport",
            event = "direct_contextual_push_hint_queue_done",
            details = "sent=$sent; failed=$failed; workerAttempt=$runAttemptCount",
        )
        return Result.success()
    }

    /**
     * Returns null whenever the hint must not be sent, and callers treat null as grounds to retire
     * the row; a non-null result carries the resolved sender and route for the send.
     */
    private suspend fun resolvePersistedAdmission(
        context: Context,
        localAddress: String,
        contactRepository: ContactRepository,
        database: AlneMexDatabase,
        exactOwner: String,
        outboxRepository: OutboxRepository,
        outboxRouteStore: DirectChatIdentityOutboxRouteStore,
        messageRepository: MessageRepository,
        hint: PendingDirectContextualPushHint,
    ): DirectContextualPushAdmission? {
        if (!pushWorkAllowed(context) || !hint.hasValidAuxiliarySemantic()) return null
        // Both addresses are trimmed and lowercased with Locale.ROOT before comparison, so "  ABC
        // " and "abc" count as the same address.
        val recipient = hint.peerAddress.trim().lowercase(Locale.ROOT)
        val local = localAddress.trim().lowercase(Locale.ROOT)
        val contact = contactRepository.getContact(recipient) ?: return null
        // Rejects the hint when either address fails to decode, when it targets the local wallet,
        // or when the contact is not connected, is deleted, or lacks the authenticated modern
        // auxiliary capability for this owner tag.
        if (KaspaAddress.decode(local) == null ||
            KaspaAddress.decode(recipient) == null ||
            local == recipient ||
            !ContactConnectionEligibilityPolicy.isConnected(contact) ||
            AlneMexLocalTruthPolicy.isContactDeleted(database, recipient) ||
            !ContactChatPreferencesStore(context).hasAuthenticatedModernDirectAuxiliaryCapability(
                recipient,
                local,
                exactOwner,
                contact.createdAtMillis,
            )
        ) {
            return null
        }
        // A hint without a message id or conversation id cannot be tied to an outbox route.
        val messageId = hint.messageId ?: return null
        val conversationId = hint.conversationId ?: return null
        // Any failure while resolving the route drops the admission.
        val route = try {
            // Prefer the facts captured when the hint was queued; otherwise consult the outbox row.
            val persistedOutbox = if (hint.outboxCreatedAtMillis != null &&
                hint.outboxPayloadType != null
            ) {
                // Both facts were recorded when the hint was queued, so the outbox row is not
                // read.
                null
            } else {
                outboxRepository.getById(messageId)
            }
            val admittedPayloadType = hint.outboxPayloadType ?: persistedOutbox?.payloadType
            // Only this payload type makes the route require a persisted sender address.
            val contextualPeerRelaySemantic = admittedPayloadType == "kasia/contextual-v1"
            val admittedCreatedAt = hint.outboxCreatedAtMillis ?: persistedOutbox?.createdAtMillis
            // The expected sender is looked up by conversation and outbox creation time; without a
            // creation time it stays null.
            val expectedSender = admittedCreatedAt?.let { createdAt ->
                messageRepository.outboundSenderAddress(conversationId, createdAt)
            }
            outboxRouteStore.pushRoute(
                outboxId = messageId,
                conversationId = conversationId,
                localPeerAddress = hint.peerAddress,
                persistedSenderAddress = expectedSender,
                legacySenderAddress = localAddress,
                requiresPersistedSenderAddress = contextualPeerRelaySemantic,
            )
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so that it is not turned into a plain rejection.
            throw cancelled
        } catch (error: Throwable) {
            return null
        }
        // A route without an expected sender falls back to the local address, normalized the same
        // way.
        val senderAddress = (route.expectedSenderAddress ?: localAddress)
            .trim()
            .lowercase(Locale.ROOT)
        val walletAddress = route.wireRecipientAddress.trim().lowercase(Locale.ROOT)
        // Requires a decodable sender and recipient that differ, a match with any sender or wire
        // recipient already recorded on the hint, and admission by the per-pair push circuit
        // store.
        if (KaspaAddress.decode(senderAddress) == null ||
            KaspaAddress.decode(walletAddress) == null ||
            senderAddress == walletAddress ||
            !(hint.senderAddress == null || hint.senderAddress == senderAddress) ||
            (hint.wireRecipientAddress != null && hint.wireRecipientAddress != walletAddress) ||
            !AlneMexPeerPushCircuitStore(context).admissionEligible(senderAddress, walletAddress)
        ) {
            return null
        }
        // Checked once more just before the admission is built, as the route lookup may have taken
        // time.
        if (!pushWorkAllowed(context)) return null
        return DirectContextualPushAdmission(hint, route, senderAddress, local)
    }

    /**
     * Returns false when push becomes disallowed partway through, which makes doWork stop; true
     * means every row was checked and any failures retired.
     */
    private suspend fun retireIneligibleRows(
        queue: DirectContextualPushHintQueue,
        context: Context,
        localAddress: String,
        contactRepository: ContactRepository,
        database: AlneMexDatabase,
        exactOwner: String,
        outboxRepository: OutboxRepository,
        outboxRouteStore: DirectChatIdentityOutboxRouteStore,
        messageRepository: MessageRepository,
    ): Boolean {
        // The snapshot covers all rows, due or not, so future hints are retired early too.
        queue.snapshot().forEach { queuedHint ->
            if (!pushWorkAllowed(context)) return false
            val revalidated = resolvePersistedAdmission(
                context = context,
                localAddress = localAddress,
                contactRepository = contactRepository,
                database = database,
                exactOwner = exactOwner,
                outboxRepository = outboxRepository,
                outboxRouteStore = outboxRouteStore,
                messageRepository = messageRepository,
                hint = queuedHint,
            ) != null
            if (revalidated) return@forEach
            if (!pushWorkAllowed(context)) return false
            if (queue.retireIneligible(queuedHint)) {
                queuedHint.messageId?.let { messageId -> outboxRouteStore.delete(messageId) }
            }
        }
        return true
    }

    companion object {
        /**
         * Name of the immediate drain job, also used as its key in the coalescing registry.
         */
        const val uniqueWorkName = "alnemex-direct-contextual-push-hint-drain"
        /**
         * Name of the separate delayed job that wakes the drain at the queue's next due time.
         */
        const val deadlineWorkName =
            "alnemex-direct-contextual-push-hint-drain-deadline"
        /**
         * Lower bound on the deadline delay: a due time 200 ms ahead still waits 1,000 ms.
         */
        private const val minimumFollowUpDelayMillis = 1_000L

        /**
         * A direct kick cancels any pending deadline first, since the immediate run reschedules on
         * its own; when push is disallowed it only drops the registry reservation.
         */
        fun enqueue(context: Context) {
            val appContext = context.applicationContext
            if (!pushWorkAllowed(appContext)) {
                AlneMexCoalescedWorkKickRegistry.abandon(uniqueWorkName)
                return
            }
            cancelDeadline(appContext)
            enqueueImmediate(appContext)
        }

        /**
         * Unlike enqueue, this does not cancel the deadline job first; a due time still in the
         * future rearms it, and a time already reached starts the drain.
         */
        internal fun enqueueFromDeadline(context: Context) {
            val appContext = context.applicationContext
            if (!pushWorkAllowed(appContext)) {
                return
            }
            val queue = DirectContextualPushHintQueue(appContext)
            val now = System.currentTimeMillis()
            val nextAttemptAtMillis = queue.nextAttemptAtMillis(now) ?: return
            if (nextAttemptAtMillis > now) {
                enqueueFollowUp(appContext, nextAttemptAtMillis)
            } else {
                enqueueImmediate(appContext)
            }
        }

        /**
         * Expedited on Android 12 and later, falling back to normal work when out of quota, with
         * linear backoff starting at 10 seconds.
         */
        private fun enqueueImmediate(appContext: Context) {
            if (!pushWorkAllowed(appContext)) return
            val request = OneTimeWorkRequest.Builder(DirectContextualPushHintWorker::class.java)
                .addTag("alnemex-push-dependent-work-v1")
                .setInitialDelay(0, TimeUnit.MILLISECONDS)
                .apply {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    }
                }
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)
                .build()
            // If the registry does not grant a reservation, no request is enqueued.
            if (!AlneMexCoalescedWorkKickRegistry.reserve(uniqueWorkName)) return
            try {
                // APPEND_OR_REPLACE chains this run after an unfinished drain, or replaces one
                // that has failed or been cancelled.
                val operation = WorkManager.getInstance(appContext)
                    .enqueueUniqueWork(
                        uniqueWorkName,
                        ExistingWorkPolicy.APPEND_OR_REPLACE,
                        request,
                    )
                AlneMexCoalescedWorkKickRegistry
                    .monitorEnqueue(uniqueWorkName, operation)
            } catch (t: Throwable) {
                AlneMexCoalescedWorkKickRegistry.abandon(uniqueWorkName)
                throw t
            }
        }

        /**
         * Rebuilds scheduling from the persisted queue: an empty queue cancels the deadline, a due
         * hint starts a drain, and a future one sets a deadline job.
         */
        fun recoverPending(context: Context) {
            val appContext = context.applicationContext
            if (!pushWorkAllowed(appContext)) return
            val now = System.currentTimeMillis()
            val nextAttemptAtMillis = DirectContextualPushHintQueue(appContext)
                .nextAttemptAtMillis(now)
                ?: run {
                    cancelDeadline(appContext)
                    return
                }
            if (nextAttemptAtMillis <= now) {
                enqueue(appContext)
            } else {
                enqueueFollowUp(appContext, nextAttemptAtMillis)
            }
        }

        /**
         * Delay until the next attempt, never negative: next at 5,000 with now at 3,000 gives
         * 2,000, next at 1,000 gives 0, and an empty queue gives null.
         */
        internal fun recoveryDelayMillis(
            queue: DirectContextualPushHintQueue,
            nowMillis: Long,
        ): Long? = queue.nextAttemptAtMillis(nowMillis)?.minus(nowMillis)?.coerceAtLeast(0L)

        /**
         * A time at or before now is treated as due and goes through enqueue, which also cancels
         * the deadline.
         */
        private fun schedulePersistedWork(context: Context, nextAttemptAtMillis: Long) {
            if (nextAttemptAtMillis <= System.currentTimeMillis()) {
                enqueue(context)
            } else {
                enqueueFollowUp(context, nextAttemptAtMillis)
            }
        }

        /**
         * Schedules the deadline job to fire at the given time; the registry call lets it go ahead
         * only for a deadline earlier than one already reserved.
         */
        private fun enqueueFollowUp(context: Context, nextAttemptAtMillis: Long) {
            val appContext = context.applicationContext
            if (!pushWorkAllowed(appContext)) {
                cancelScheduledForConfirmedOptOut(appContext)
                return
            }
            // Example: a next attempt 30,000 ms ahead gives a 30,000 ms delay, and one already
            // past is raised to the 1,000 ms floor.
            val delay = (nextAttemptAtMillis - System.currentTimeMillis())
                .coerceAtLeast(minimumFollowUpDelayMillis)
            if (!AlneMexCoalescedWorkKickRegistry.reserveEarlierDeadline(
                    deadlineWorkName,
                    nextAttemptAtMillis,
                )
            ) {
                return
            }
            // Permission is read again after the reservation, and the reservation is dropped if
            // push was turned off in between.
            if (!pushWorkAllowed(appContext)) {
                AlneMexCoalescedWorkKickRegistry.abandon(deadlineWorkName)
                return
            }
            val request = OneTimeWorkRequest.Builder(DirectContextualPushHintDeadlineWorker::class.java)
                .addTag("alnemex-push-dependent-work-v1")
                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)
                .build()
            try {
                val operation = WorkManager.getInstance(appContext)
                    .enqueueUniqueWork(
                        deadlineWorkName,
                        ExistingWorkPolicy.REPLACE,
                        request,
                    )
                AlneMexCoalescedWorkKickRegistry
                    .monitorEnqueue(deadlineWorkName, operation)
            } catch (t: Throwable) {
                // A failed enqueue releases the deadline reservation before rethrowing.
                AlneMexCoalescedWorkKickRegistry.abandon(deadlineWorkName)
                throw t
            }
        }

        /**
         * Not a pure query: it refreshes push availability and, when outbound push is not allowed,
         * cancels both scheduled jobs before returning false.
         */
        private fun pushWorkAllowed(context: Context): Boolean {
            val appContext = context.applicationContext
            AlneMexPushAvailabilityRuntime.refresh(appContext)
            if (AlneMexPushPermissionGate.outboundAllowed) return true
            cancelScheduledForConfirmedOptOut(appContext)
            return false
        }

        /**
         * Clears the drain reservation, cancels the unique drain job and then removes the deadline
         * job with its reservation.
         */
        fun cancelScheduledForConfirmedOptOut(context: Context) {
            AlneMexCoalescedWorkKickRegistry.abandon(uniqueWorkName)
            val appContext = context.applicationContext
            WorkManager.getInstance(appContext).cancelUniqueWork(uniqueWorkName)
            cancelDeadline(appContext)
        }

        /**
         * Drops the deadline reservation before cancelling the job, so a later follow-up can
         * reserve again.
         */
        private fun cancelDeadline(context: Context) {
            AlneMexCoalescedWorkKickRegistry.abandon(deadlineWorkName)
            val appContext = context.applicationContext
            WorkManager.getInstance(appContext).cancelUniqueWork(deadlineWorkName)
        }
    }
}
