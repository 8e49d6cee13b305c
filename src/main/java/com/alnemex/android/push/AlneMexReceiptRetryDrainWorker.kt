/*
 * Decides whether to wake the direct and fast receipt retry workers, based on whether push
 * outbound is allowed and whether any retry rows are pending. enqueue makes a cheap check for
 * pending rows from any owner and then schedules a single drain. doWork loads the stored wallet
 * and captures the current local token. It turns that token into a direct authority and a fast
 * authority, and hands each to its retry worker only if rows are pending for it. The permission
 * gate is refreshed and read again just before each enqueue.
 */
package com.alnemex.android.push

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.fast.FastReceiptOwnerAuthority
import com.alnemex.android.fast.FastReceiptRetryOutbox
import com.alnemex.android.fast.FastReceiptRetryWorker
import com.alnemex.android.wallet.DirectChatLocalAuthorityRuntime
import com.alnemex.android.wallet.WalletRepository

/**
 * Once push outbound is allowed, enqueues the direct and fast receipt retry workers when a pending
 * row exists for the current local owner authority.
 */
internal class AlneMexReceiptRetryDrainWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    companion object {
        /**
         * Shared by cancelUniqueWork and enqueueUniqueWork, so a closed gate cancels the same
         * drain that an open gate schedules.
         */
        private const val uniqueWorkName = "alnemex-receipt-retry-drain-kick-v1"

        fun enqueue(context: Context) {
            val app = context.applicationContext
            AlneMexPushAvailabilityRuntime.refresh(app)
            if (!AlneMexPushPermissionGate.outboundAllowed) {
                // Drops any queued drain so it cannot run after outbound is closed.
                WorkManager.getInstance(app).cancelUniqueWork(uniqueWorkName)
                return
            }

            val hasDirect = AlneMexDirectReceiptRetryOutbox(app).hasAnyPending()
            val hasFast = FastReceiptRetryOutbox(app).hasAnyPending()
            // This checks pending rows from any owner; doWork filters by the current authority
            // later.
            if (!hasDirect && !hasFast) {
                return
            }

            val request =
                OneTimeWorkRequest.Builder(AlneMexReceiptRetryDrainWorker::class.java)
                    .addTag("alnemex-push-dependent-work-v1")
                    .build()
            // REPLACE makes repeated kicks collapse into one drain, cancelling any existing one.
            WorkManager.getInstance(app).enqueueUniqueWork(
                uniqueWorkName,
                ExistingWorkPolicy.REPLACE,
                request,
            )
        }
    }

    override suspend fun doWork(): Result {
        AlneMexPushAvailabilityRuntime.refresh(applicationContext)
        if (!AlneMexPushPermissionGate.outboundAllowed) {
            // Success rather than retry keeps WorkManager from rescheduling while the gate is
            // closed.
            return Result.success()
        }

        val appContext = applicationContext
        val database = AlneMexDatabaseProvider.get(appContext)
        val wallet =
            WalletRepository(appContext, database).loadStoredWallet()
                ?: return Result.success()

        val localToken =
            DirectChatLocalAuthorityRuntime.controller.captureCurrent(
                database,
                wallet.address,
            )
        // Both authorities come from this one token, so a null token skips both enqueues.
        val directAuthority = localToken?.let(DirectReceiptOwnerAuthority::from)
        if (
            AlneMexPushPermissionGate.outboundAllowed &&
            directAuthority != null &&
            AlneMexDirectReceiptRetryOutbox(appContext).hasPendingForAuthority(directAuthority)
        ) {
            AlneMexDirectReceiptRetryWorker.enqueue(appContext, directAuthority)
        }

        // Refreshed again so the fast-path gate read reflects availability after the direct
        // enqueue.
        AlneMexPushAvailabilityRuntime.refresh(appContext)
        val fastAuthority = localToken?.let(FastReceiptOwnerAuthority::from)
        if (
            AlneMexPushPermissionGate.outboundAllowed &&
            fastAuthority != null &&
            FastReceiptRetryOutbox(appContext).hasPendingForAuthority(fastAuthority)
        ) {
            FastReceiptRetryWorker.enqueue(appContext, fastAuthority)
        }

        return Result.success()
    }
}
