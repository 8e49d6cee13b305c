/*
 * Retries delivery of fast-message receipts from a persisted outbox as WorkManager work, with one
 * unique work chain per owner authority (wallet address, binding hash and revision). The companion
 * schedules either an immediate worker or a delayed deadline worker from the outbox's next attempt
 * time, passing the authority as input data. doWork rebuilds that authority and ends quietly
 * unless it equals the one captured from the active wallet; it then retires revoked rows, promotes
 * or drops receipts awaiting a local read, attempts each due row under a per-peer wrapper and an
 * operation pin, and reschedules itself from the next attempt time. Every scheduling step and most
 * worker phases first re-check the push permission gate and outbound policy, and a refused
 * follow-up cancels both work chains. The coalesced-kick registry is reserved before each enqueue,
 * monitored afterwards, and abandoned when work is cancelled or the enqueue throws.
 */
package com.alnemex.android.fast

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.protocol.Hashing
import com.alnemex.android.push.AlneMexCoalescedWorkKickRegistry
import com.alnemex.android.push.AlneMexPushAvailabilityRuntime
import com.alnemex.android.push.AlneMexPushPermissionGate
import com.alnemex.android.wallet.DirectChatLocalAuthorityRuntime
import com.alnemex.android.wallet.WalletRepository
import java.util.concurrent.TimeUnit

class FastReceiptRetryWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    /**
     * Every return path yields Result.success(), so later attempts are never driven by
     * WorkManager's retry; they come from the enqueue calls at the end of a full pass.
     */
    override suspend fun doWork(): Result {
        // A missing or unbuildable authority in the input data ends the run before anything is
        // registered or touched.
        val requestedAuthority = requestedAuthority() ?: return Result.success()
        // Reported before the push check, so the registry learns of the start even when the run
        // stops at the next line.
        AlneMexCoalescedWorkKickRegistry.workerStarted(uniqueWorkName(requestedAuthority))
        if (!pushWorkAllowed(this)) {
            return Result.success()
        }
        val outbox = FastReceiptRetryOutbox(applicationContext)
        // Pruned once before processing and again after the due loop, so both passes work on a
        // trimmed outbox.
        outbox.prune()
        val database = AlneMexDatabaseProvider.get(applicationContext)
        // Test hooks take precedence over the stored wallet; with no active wallet there is no
        // authority to compare against, so the run ends.
        val activeWalletAddress = FastReceiptRetryWorkerTestHooks.loadActiveWalletAddress?.invoke()
            ?: WalletRepository(applicationContext, database).loadStoredWallet()?.address
            ?: return Result.success()
        val controller = FastReceiptRetryWorkerTestHooks.authorityController
            ?: DirectChatLocalAuthorityRuntime.controller
        val token = controller.captureCurrent(database, activeWalletAddress) ?: return Result.success()
        val currentAuthority = FastReceiptOwnerAuthority.from(token)
        // Work queued for another wallet, binding or revision is stale; it ends without reading or
        // changing that authority's rows.
        if (requestedAuthority != currentAuthority) {
            return Result.success()
        }
        // The gate is refreshed and re-read between phases, because permission or policy can
        // change while earlier phases run.
        if (!pushWorkAllowed(this)) return Result.success()
        retireIneligibleRows(outbox, currentAuthority, this)
        if (!pushWorkAllowed(this)) return Result.success()
        // Receipts waiting for a local read become active once the inbound message is read;
        // those still unread after 30 seconds are dropped.
        outbox.loadAwaitingLocalRead(currentAuthority).forEach { retry ->
            val peerWallet = retry.toWallet
            // The same per-peer wrapper, keyed by the recipient wallet, surrounds the revocation
            // pass and each due attempt.
            withFastReceiptRetryWorkerPeerOperation(peerWallet) {
                // Revocation is checked first, so a revoked receipt is retired rather than
                // activated even if its message was read.
                if (authoritativeAdmissionRevoked(this, retry)) {
                    outbox.retireIneligible(retry)
                } else {
                val row = database.fastMessageDao().getByFastMessageId(retry.fastMessageId)
                // The receipt goes back to the message's sender, so the stored message must be
                // inbound from the receipt's toWallet to its fromWallet, and read either by
                // timestamp or by status.
                if (
                    row != null &&
                    row.direction.equals(FastMessageDirection.Inbound.wireValue, ignoreCase = true) &&
                    row.senderAddress.equals(retry.toWallet, ignoreCase = true) &&
                    row.receiverAddress.equals(retry.fromWallet, ignoreCase = true) &&
                    (
                        row.readAtMillis != null ||
                            row.status.equals(FastMessageStatus.Read.wireValue, ignoreCase = true)
                        )
                ) {
                    outbox.activateAwaitingLocalRead(retry)
                } else if (System.currentTimeMillis() - retry.createdAtMillis >= 30_000L) {
                    outbox.discardAwaitingLocalRead(retry)
                }
                }
            }
        }
        // The gates are passed as lambdas, so the attempt can re-check them, with the same test
        // hooks, while each row runs.
        val fastReceiptService = FastReceiptRetryWorkerAttempt(
            context = applicationContext,
            outbox = outbox,
            pushWorkAllowed = { pushWorkAllowed(this) },
            baseAdmissionAllowed = { retry -> baseAdmissionAllowed(this, retry) },
            authoritativeAdmissionRevoked = { retry -> authoritativeAdmissionRevoked(this, retry) },
            transport = FastReceiptRetryWorkerTestHooks.transport ?: FastPushClient(),
        )
        // Counts rows left pending; it only selects the reason string for the follow-up schedule.
        var retryPending = 0
        outbox.loadDue(currentAuthority).forEach { entity ->
            if (!pushWorkAllowed(this)) return Result.success()
            val peerWallet = entity.toWallet
            val outcome =
                withFastReceiptRetryWorkerPeerOperation(peerWallet) {
                    // Only hand the active token over when the row belongs to it.
                    val releaseAuthority = token.takeIf { entity.ownerAuthority.matches(it) }
                    // Without a pin the block yields null; the row stays in the outbox and is
                    // treated like any other non-terminal outcome.
                    val operationPin =
                        controller.acquireOperationPin(database, releaseAuthority)
                            ?: return@withFastReceiptRetryWorkerPeerOperation null
                    // use closes the pin when the attempt finishes, including when runPeerLocked
                    // throws.
                    operationPin.use {
                        fastReceiptService.runPeerLocked(
                            entry = entity,
                            pin = operationPin,
                        )
                    }
                }
            when (outcome) {
                FastReceiptRetryOutcome.Accepted -> Unit
                FastReceiptRetryOutcome.RetryPending -> retryPending += 1
                FastReceiptRetryOutcome.Superseded -> Unit
                // Either outcome stops the run at once, leaving scheduling to whoever resumes the
                // owner or the gate.
                FastReceiptRetryOutcome.ParkedOwner,
                FastReceiptRetryOutcome.GatePaused,
                -> return Result.success()
                null -> Unit
            }
        }
        // Repeated after the attempts, because a row's admission may have been revoked while the
        // loop ran.
        retireIneligibleRows(outbox, currentAuthority, this)
        outbox.prune()
        if (!pushWorkAllowed(this)) return Result.success()
        val nextAttemptAt = outbox.nextAttemptAtMillisForAuthority(currentAuthority)
        // No remaining entry means nothing to wait for, so only the deadline chain is cancelled.
        if (nextAttemptAt == null) {
            cancelDeadline(applicationContext, currentAuthority)
        } else if (nextAttemptAt <= System.currentTimeMillis()) {
            // Already due: enqueue re-checks the gate and appends an immediate run behind this one
            // on the same unique name.
            enqueue(applicationContext, currentAuthority)
        } else {
            // Only a later due time reaches here; with retryPending of 2 the log reason is
            // "due_attempt_failed", with 0 it is "future_due".
            enqueueFollowUp(
                context = applicationContext,
                ownerAuthority = currentAuthority,
                nextAttemptAtMillis = nextAttemptAt,
                reason = if (retryPending > 0) "due_attempt_failed" else "future_due",
            )
        }
        return Result.success()
    }

    /**
     * Refreshes push availability before reading the permission gate; a test hook, when set,
     * replaces the outbound policy but not the gate.
     */
    private fun pushWorkAllowed(worker: FastReceiptRetryWorker): Boolean {
        AlneMexPushAvailabilityRuntime.refresh(worker.applicationContext)
        return AlneMexPushPermissionGate.outboundAllowed &&
            (FastReceiptRetryWorkerTestHooks.pushWorkAllowed?.invoke() ?: FastPushOutboundPolicy.allowed)
    }

    private suspend fun baseAdmissionAllowed(
        worker: FastReceiptRetryWorker,
        row: PendingFastReceiptRetry,
    ): Boolean {
        // A set test hook fully decides the answer; otherwise the shared admission check for the
        // row is used.
        return FastReceiptRetryWorkerTestHooks.baseAdmissionAllowed?.invoke(row) ?: fastReceiptBaseAdmissionAllowed(
            worker.applicationContext,
            row,
        )
    }

    private suspend fun authoritativeAdmissionRevoked(
        worker: FastReceiptRetryWorker,
        row: PendingFastReceiptRetry,
    ): Boolean {
        return FastReceiptRetryWorkerTestHooks.authoritativeAdmissionRevoked?.invoke(row)
            ?: fastReceiptAuthoritativeAdmissionRevoked(worker.applicationContext, row)
    }

    private suspend fun retireIneligibleRows(
        outbox: FastReceiptRetryOutbox,
        authority: FastReceiptOwnerAuthority,
        worker: FastReceiptRetryWorker,
    ) {
        // Every row of the authority is checked, not just due ones, each inside its peer wrapper.
        outbox.entriesForAuthority(authority).forEach { row ->
            val peerWallet = row.toWallet
            withFastReceiptRetryWorkerPeerOperation(peerWallet) {
                if (authoritativeAdmissionRevoked(worker, row)) {
                    outbox.retireIneligible(row)
                }
            }
        }
    }

    /**
     * Missing keys become an empty string or revision 0; if the constructor throws on such input,
     * the result is null.
     */
    private fun requestedAuthority(): FastReceiptOwnerAuthority? = runCatching {
        FastReceiptOwnerAuthority(
            walletAddress = inputData.getString(inputWalletAddress).orEmpty(),
            walletBindingHash = inputData.getString(inputWalletBindingHash).orEmpty(),
            walletRevision = inputData.getLong(inputWalletRevision, 0L),
        )
    }.getOrNull()

    companion object {
        private const val tag = "AlneMexFastReceiptRetry"
        private const val uniqueWorkPrefix = "alnemex-fast-receipt-retry-v1-"
        private const val minimumFollowUpDelayMillis = 10_000L
        const val inputWalletAddress: String = "wallet_address"
        const val inputWalletBindingHash: String = "wallet_binding_hash"
        const val inputWalletRevision: String = "wallet_revision"

        // Routes to an immediate run when a row is already due, to a deadline run when the
        // earliest is in the future, and clears the deadline when the outbox has nothing for the
        // authority.
        fun enqueue(context: Context, ownerAuthority: FastReceiptOwnerAuthority) {
            val appContext = context.applicationContext
            val workName = uniqueWorkName(ownerAuthority)
            // When scheduling is refused, both the immediate and deadline chains for the authority
            // are cancelled.
            if (!pushWorkAllowedForScheduling(appContext)) {
                cancelScheduledForConfirmedOptOut(appContext, ownerAuthority)
                return
            }
            val now = System.currentTimeMillis()
            val nextAttemptAt = FastReceiptRetryOutbox(appContext)
                .nextAttemptAtMillisForAuthority(ownerAuthority, now)
            if (nextAttemptAt == null) {
                cancelDeadline(appContext, ownerAuthority)
            } else if (nextAttemptAt > now) {
                enqueueFollowUp(appContext, ownerAuthority, nextAttemptAt, "persisted_deadline")
            } else {
                // The pending deadline is cancelled before the immediate run, since that run
                // reschedules from whatever remains afterwards.
                cancelDeadline(appContext, ownerAuthority)
                enqueueImmediate(appContext, ownerAuthority)
            }
        }

        // Unlike enqueue, an empty outbox leaves everything untouched and the deadline is not
        // cancelled before an immediate run.
        internal fun enqueueFromDeadline(context: Context, ownerAuthority: FastReceiptOwnerAuthority) {
            val appContext = context.applicationContext
            if (!pushWorkAllowedForScheduling(appContext)) {
                cancelScheduledForConfirmedOptOut(appContext, ownerAuthority)
                return
            }
            val now = System.currentTimeMillis()
            val nextAttemptAt = FastReceiptRetryOutbox(appContext)
                .nextAttemptAtMillisForAuthority(ownerAuthority, now)
            if (nextAttemptAt == null) {
                return
            }
            if (nextAttemptAt > now) {
                enqueueFollowUp(appContext, ownerAuthority, nextAttemptAt, "deadline_recheck")
            } else {
                enqueueImmediate(appContext, ownerAuthority)
            }
        }

        private fun enqueueImmediate(appContext: Context, ownerAuthority: FastReceiptOwnerAuthority) {
            // Checked again here, because enqueueFromDeadline calls this without an intervening
            // check after its own.
            if (!pushWorkAllowedForScheduling(appContext)) {
                cancelScheduledForConfirmedOptOut(appContext, ownerAuthority)
                return
            }
            val workName = uniqueWorkName(ownerAuthority)
            val request =
                immediateRequest(ownerAuthority)
            // A refused reservation means the registry already holds a kick for this name, so
            // nothing new is enqueued.
            if (!AlneMexCoalescedWorkKickRegistry.reserve(workName)) return
            try {
                val operation =
                    WorkManager.getInstance(appContext).enqueueUniqueWork(
                        workName,
                        ExistingWorkPolicy.APPEND_OR_REPLACE,
                        request,
                    )
                AlneMexCoalescedWorkKickRegistry.monitorEnqueue(workName, operation)
            } catch (error: Throwable) {
                // Releasing the reservation before rethrowing keeps a failed enqueue from blocking
                // later kicks.
                AlneMexCoalescedWorkKickRegistry.abandon(workName)
                throw error
            }
        }

        // The input keys match those requestedAuthority reads, so the worker rebuilds exactly this
        // authority.
        private fun immediateRequest(
            ownerAuthority: FastReceiptOwnerAuthority,
        ): OneTimeWorkRequest =
            OneTimeWorkRequestBuilder<FastReceiptRetryWorker>()
                .addTag("alnemex-push-dependent-work-v1")
                .setInputData(
                    androidx.work.workDataOf(
                        inputWalletAddress to ownerAuthority.walletAddress,
                        inputWalletBindingHash to ownerAuthority.walletBindingHash,
                        inputWalletRevision to ownerAuthority.walletRevision,
                    ),
                )
                .setInitialDelay(0L, TimeUnit.MILLISECONDS)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10L, TimeUnit.SECONDS)
                .build()

        // Schedules the delayed deadline worker for the authority; the registry decides whether
        // this due time should replace one already reserved.
        private fun enqueueFollowUp(
            context: Context,
            ownerAuthority: FastReceiptOwnerAuthority,
            nextAttemptAtMillis: Long,
            reason: String,
        ) {
            val appContext = context.applicationContext
            if (!pushWorkAllowedForScheduling(appContext)) {
                // Refusal here cancels the immediate chain and the deadline chain alike, as a
                // confirmed opt-out does.
                val workName = uniqueWorkName(ownerAuthority)
                AlneMexCoalescedWorkKickRegistry.abandon(workName)
                WorkManager.getInstance(appContext).cancelUniqueWork(workName)
                cancelDeadline(appContext, ownerAuthority)
                return
            }
            val workName = deadlineWorkName(ownerAuthority)
            if (!AlneMexCoalescedWorkKickRegistry.reserveEarlierDeadline(workName, nextAttemptAtMillis)) {
                return
            }
            // Never shorter than 10 seconds: a due time 3_000 ms away, or one already past, waits
            // 10_000 ms, while 45_000 ms away waits 45_000 ms.
            val delayMillis =
                (nextAttemptAtMillis - System.currentTimeMillis())
                    .coerceAtLeast(minimumFollowUpDelayMillis)
            Log.d(tag, "Scheduling Fast receipt follow-up reason=$reason delayMs=$delayMillis")
            // Checked again after the reservation, which is dropped on refusal so it cannot hold
            // back later deadlines.
            if (!pushWorkAllowedForScheduling(appContext)) {
                AlneMexCoalescedWorkKickRegistry.abandon(workName)
                cancelScheduledForConfirmedOptOut(appContext, ownerAuthority)
                return
            }
            try {
                val operation =
                    WorkManager.getInstance(appContext).enqueueUniqueWork(
                        workName,
                        ExistingWorkPolicy.REPLACE,
                        deadlineRequest(ownerAuthority, delayMillis),
                    )
                AlneMexCoalescedWorkKickRegistry.monitorEnqueue(workName, operation)
            } catch (error: Throwable) {
                AlneMexCoalescedWorkKickRegistry.abandon(workName)
                throw error
            }
        }

        // Runs FastReceiptRetryDeadlineWorker with the same tag and input keys as the immediate
        // request.
        private fun deadlineRequest(
            ownerAuthority: FastReceiptOwnerAuthority,
            delayMillis: Long,
        ): OneTimeWorkRequest =
            OneTimeWorkRequestBuilder<FastReceiptRetryDeadlineWorker>()
                .addTag("alnemex-push-dependent-work-v1")
                .setInputData(
                    androidx.work.workDataOf(
                        inputWalletAddress to ownerAuthority.walletAddress,
                        inputWalletBindingHash to ownerAuthority.walletBindingHash,
                        inputWalletRevision to ownerAuthority.walletRevision,
                    ),
                )
                .setInitialDelay(delayMillis, TimeUnit.MILLISECONDS)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10L, TimeUnit.SECONDS)
                .build()

        // Work name is keyed by a truncated hash of the owner authority fields.
        internal fun uniqueWorkName(
            ownerAuthority: FastReceiptOwnerAuthority,
        ): String = "$uniqueWorkPrefix${
            Hashing.sha256Hex(
                "${ownerAuthority.walletAddress}\u0000${ownerAuthority.walletBindingHash}\u0000${ownerAuthority.walletRevision}",
            ).take(24)
        }"

        // The immediate name is the prefix plus the first 24 hex characters of a SHA-256 over the
        // three fields joined by NUL characters, which keeps field boundaries distinct; the suffix
        // gives the deadline worker its own unique chain.
        internal fun deadlineWorkName(
            ownerAuthority: FastReceiptOwnerAuthority,
        ): String = "${uniqueWorkName(ownerAuthority)}-deadline"

        // Companion twin of pushWorkAllowed, usable without a worker instance; the refresh runs
        // before the gate is read.
        private fun pushWorkAllowedForScheduling(context: Context): Boolean =
            context.applicationContext.let { appContext ->
                AlneMexPushAvailabilityRuntime.refresh(appContext)
                AlneMexPushPermissionGate.outboundAllowed &&
                    (
                        FastReceiptRetryWorkerTestHooks.pushWorkAllowed?.invoke()
                            ?: FastPushOutboundPolicy.allowed
                        )
            }

        // Clears the immediate chain and its registry reservation, then the deadline chain through
        // cancelDeadline.
        private fun cancelScheduledForConfirmedOptOut(
            context: Context,
            ownerAuthority: FastReceiptOwnerAuthority,
        ) {
            val workName = uniqueWorkName(ownerAuthority)
            AlneMexCoalescedWorkKickRegistry.abandon(workName)
            WorkManager.getInstance(context.applicationContext).cancelUniqueWork(workName)
            cancelDeadline(context, ownerAuthority)
        }

        // Abandons the deadline reservation as well as cancelling the work, so a later
        // reserveEarlierDeadline call does not see a stale time.
        private fun cancelDeadline(
            context: Context,
            ownerAuthority: FastReceiptOwnerAuthority,
        ) {
            val workName = deadlineWorkName(ownerAuthority)
            AlneMexCoalescedWorkKickRegistry.abandon(workName)
            WorkManager.getInstance(context.applicationContext)
                .cancelUniqueWork(workName)
        }
    }
}
