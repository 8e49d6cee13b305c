/*
 * Drains the direct receipt retry outbox for one owner authority (wallet address, binding hash and
 * revision) as WorkManager work, and keeps one follow-up per authority scheduled. Callers go
 * through enqueue or enqueueFromDeadline. Both read the outbox's next attempt time, then either
 * run this worker at once under a unique name or arm a separate deadline work under a derived
 * name. Each enqueue first needs a reservation from AlneMexCoalescedWorkKickRegistry, which also
 * hears when a run starts and when an enqueue is abandoned. The push permission gate is checked
 * before scheduling and before and during each run; when it is closed, scheduling cancels both
 * works and a run stops sending.
 */
package com.alnemex.android.push

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.protocol.Hashing
import com.alnemex.android.wallet.DirectChatLocalAuthorityRuntime
import com.alnemex.android.wallet.WalletRepository
import java.util.concurrent.TimeUnit

/**
 * Sends the due rows of the direct receipt retry outbox for one owner authority, then schedules
 * the next deadline through [AlneMexDirectReceiptRetryDeadlineWorker].
 */
class AlneMexDirectReceiptRetryWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    /**
     * Every return is success, never retry, so further attempts come only from the rescheduling at
     * the end of the run. Input that cannot build an authority ends the run at once; a missing
     * string becomes empty and a missing revision becomes 0 before the constructor sees them.
     */
    override suspend fun doWork(): Result {
        val requested = runCatching {
            DirectReceiptOwnerAuthority(
                inputData.getString(inputWalletAddress).orEmpty(),
                inputData.getString(inputWalletBindingHash).orEmpty(),
                inputData.getLong(inputWalletRevision, 0L),
            )
        }.getOrNull() ?: return Result.success()
        // Reported before the gate check, so the registry hears of every run that got a valid
        // authority, including runs that stop right after.
        AlneMexCoalescedWorkKickRegistry.workerStarted(uniqueWorkName(requested))
        if (!outboundAllowed(applicationContext)) return Result.success()
        val outbox = AlneMexDirectReceiptRetryOutbox(applicationContext)
        outbox.prune()
        val database = AlneMexDatabaseProvider.get(applicationContext)
        val wallet = WalletRepository(applicationContext, database).loadStoredWallet() ?: return Result.success()
        // The token is captured for the wallet stored now; no stored wallet or no token ends the
        // run with nothing sent.
        val token = DirectChatLocalAuthorityRuntime.controller.captureCurrent(database, wallet.address)
            ?: return Result.success()
        // A job whose authority is not equal to the one derived from the current token ends
        // without sending, so rows are only sent under the authority they were queued for.
        if (DirectReceiptOwnerAuthority.from(token) != requested) return Result.success()
        for (pending in outbox.loadDue(requested)) {
            // Rechecked before each row, so a gate that closes mid-run stops the loop between two
            // sends.
            if (!outboundAllowed(applicationContext)) return Result.success()
            when (AlneMexPresencePushManager.retryPendingReceiptHint(applicationContext, pending)) {
                // A parked owner or a paused gate ends the run at once: the remaining due rows
                // stay unsent and this run schedules no follow-up. Any other outcome moves on to
                // the next row.
                DirectReceiptRetryOutcome.ParkedOwner,
                DirectReceiptRetryOutcome.GatePaused,
                -> return Result.success()
                else -> Unit
            }
        }
        // Pruned again after the sends, so the next-attempt lookup below sees the outbox as these
        // attempts left it.
        outbox.prune()
        if (!outboundAllowed(applicationContext)) return Result.success()
        val nextAttemptAt = outbox.nextAttemptAtMillisForAuthority(requested)
        // Null means nothing is left for this authority, so the deadline is cancelled. A time
        // already reached enqueues immediate work, which APPEND_OR_REPLACE chains behind this
        // running work under the same name. A later time arms the deadline work instead.
        when {
            nextAttemptAt == null -> cancelDeadline(applicationContext, requested)
            nextAttemptAt <= System.currentTimeMillis() -> enqueue(applicationContext, requested)
            else -> enqueueDeadline(applicationContext, requested, nextAttemptAt)
        }
        return Result.success()
    }

    companion object {
        private const val uniqueWorkPrefix = "alnemex-direct-receipt-retry-v1-"
        /**
         * Floor for the deadline delay: a deadline 3,000 ms away is still scheduled 10,000 ms out,
         * while one 60,000 ms away keeps its 60,000 ms.
         */
        private const val minimumFollowUpDelayMillis = 10_000L
        /**
         * These keys are written by request() and read back by doWork.
         */
        private const val inputWalletAddress = "wallet_address"
        private const val inputWalletBindingHash = "wallet_binding_hash"
        private const val inputWalletRevision = "wallet_revision"

        fun enqueue(context: Context, ownerAuthority: DirectReceiptOwnerAuthority) {
            schedule(context.applicationContext, ownerAuthority, cancelWhenIdle = true)
        }

        /**
         * Unlike enqueue, passes cancelWhenIdle = false, so the deadline work is left in place
         * both when nothing is due and when a run is queued now.
         */
        internal fun enqueueFromDeadline(context: Context, ownerAuthority: DirectReceiptOwnerAuthority) {
            schedule(context.applicationContext, ownerAuthority, cancelWhenIdle = false)
        }

        /**
         * With the gate closed, the immediate and deadline works are both cancelled and their
         * registry entries abandoned. Otherwise the next attempt at the current time picks the
         * branch: none, in the future (deadline work), or already reached (immediate run, with the
         * deadline cancelled first when cancelWhenIdle is set).
         */
        private fun schedule(appContext: Context, ownerAuthority: DirectReceiptOwnerAuthority, cancelWhenIdle: Boolean) {
            if (!outboundAllowed(appContext)) {
                val workName = uniqueWorkName(ownerAuthority)
                AlneMexCoalescedWorkKickRegistry.abandon(workName)
                WorkManager.getInstance(appContext).cancelUniqueWork(workName)
                cancelDeadline(appContext, ownerAuthority)
                return
            }
            val now = System.currentTimeMillis()
            val nextAttemptAt = AlneMexDirectReceiptRetryOutbox(appContext)
                .nextAttemptAtMillisForAuthority(ownerAuthority, now)
            when {
                nextAttemptAt == null -> if (cancelWhenIdle) cancelDeadline(appContext, ownerAuthority)
                nextAttemptAt > now -> enqueueDeadline(appContext, ownerAuthority, nextAttemptAt)
                else -> {
                    if (cancelWhenIdle) cancelDeadline(appContext, ownerAuthority)
                    // The reserve call runs as an argument before enqueueUnique, and its result
                    // decides whether anything is enqueued; without a reservation the existing
                    // work stays as it is.
                    enqueueUnique(
                        appContext,
                        uniqueWorkName(ownerAuthority),
                        ExistingWorkPolicy.APPEND_OR_REPLACE,
                        request<AlneMexDirectReceiptRetryWorker>(ownerAuthority, 0L),
                        AlneMexCoalescedWorkKickRegistry.reserve(uniqueWorkName(ownerAuthority)),
                    )
                }
            }
        }

        private fun enqueueDeadline(appContext: Context, ownerAuthority: DirectReceiptOwnerAuthority, atMillis: Long) {
            val workName = deadlineWorkName(ownerAuthority)
            // The delay is measured against the clock again here, so a deadline that has passed
            // since it was read still gets the 10,000 ms floor rather than a negative delay.
            val delayMillis = (atMillis - System.currentTimeMillis()).coerceAtLeast(minimumFollowUpDelayMillis)
            // REPLACE swaps any queued deadline work for this one, but only after
            // reserveEarlierDeadline agrees for this time.
            enqueueUnique(
                appContext,
                workName,
                ExistingWorkPolicy.REPLACE,
                request<AlneMexDirectReceiptRetryDeadlineWorker>(ownerAuthority, delayMillis),
                AlneMexCoalescedWorkKickRegistry.reserveEarlierDeadline(workName, atMillis),
            )
        }

        private fun enqueueUnique(
            appContext: Context,
            workName: String,
            policy: ExistingWorkPolicy,
            request: OneTimeWorkRequest,
            reserved: Boolean,
        ) {
            // Without a reservation nothing is enqueued or monitored.
            if (!reserved) return
            try {
                val operation = WorkManager.getInstance(appContext).enqueueUniqueWork(workName, policy, request)
                AlneMexCoalescedWorkKickRegistry.monitorEnqueue(workName, operation)
            } catch (error: Throwable) {
                // An enqueue that throws abandons this name's registry entry before the error
                // reaches the caller.
                AlneMexCoalescedWorkKickRegistry.abandon(workName)
                throw error
            }
        }

        /**
         * Both workers get the same tag and the three authority fields as input, so doWork can
         * rebuild the authority; immediate runs use a delay of 0.
         */
        private inline fun <reified W : CoroutineWorker> request(
            ownerAuthority: DirectReceiptOwnerAuthority,
            delayMillis: Long,
        ): OneTimeWorkRequest =
            OneTimeWorkRequestBuilder<W>()
                .addTag("alnemex-push-dependent-work-v1")
                .setInputData(
                    workDataOf(
                        inputWalletAddress to ownerAuthority.walletAddress,
                        inputWalletBindingHash to ownerAuthority.walletBindingHash,
                        inputWalletRevision to ownerAuthority.walletRevision,
                    ),
                )
                .setInitialDelay(delayMillis, TimeUnit.MILLISECONDS)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10L, TimeUnit.SECONDS)
                .build()

        /**
         * The fields are joined with NUL separators so different splits cannot give the same
         * input, e.g. address "ab" with hash "c" versus "a" with "bc". Only the first 24 hex
         * characters (96 bits) of the SHA-256 digest follow the prefix, so the raw address never
         * appears in the name.
         */
        internal fun uniqueWorkName(ownerAuthority: DirectReceiptOwnerAuthority): String =
            uniqueWorkPrefix + Hashing.sha256Hex(
                "${ownerAuthority.walletAddress}\u0000${ownerAuthority.walletBindingHash}\u0000${ownerAuthority.walletRevision}",
            ).take(24)

        /**
         * A separate name keeps the deadline work apart from the immediate work, so a REPLACE or
         * cancel on one never touches the other.
         */
        internal fun deadlineWorkName(ownerAuthority: DirectReceiptOwnerAuthority): String =
            "${uniqueWorkName(ownerAuthority)}-deadline"

        /**
         * The gate's flag is read only after the availability runtime is refreshed.
         */
        private fun outboundAllowed(context: Context): Boolean {
            AlneMexPushAvailabilityRuntime.refresh(context.applicationContext)
            return AlneMexPushPermissionGate.outboundAllowed
        }

        /**
         * Abandons the registry entry, then cancels the unique deadline work. Cancelling a name
         * with no work does nothing.
         */
        private fun cancelDeadline(context: Context, ownerAuthority: DirectReceiptOwnerAuthority) {
            val workName = deadlineWorkName(ownerAuthority)
            AlneMexCoalescedWorkKickRegistry.abandon(workName)
            WorkManager.getInstance(context.applicationContext).cancelUniqueWork(workName)
        }
    }
}
