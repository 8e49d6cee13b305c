/*
 * Runs when an owner's retry deadline is reached: it rebuilds the owner authority from the work
 * input, reports the start to the coalesced kick registry under the deadline work name, then
 * enqueues retry work for that owner.
 */
package com.alnemex.android.fast

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.alnemex.android.push.AlneMexCoalescedWorkKickRegistry

class FastReceiptRetryDeadlineWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // Input that does not form a valid owner authority ends the work quietly.
        val authority = runCatching {
            FastReceiptOwnerAuthority(
                walletAddress = inputData.getString("wallet_address").orEmpty(),
                walletBindingHash = inputData.getString("wallet_binding_hash").orEmpty(),
                walletRevision = inputData.getLong("wallet_revision", 0L),
            )
        }.getOrNull() ?: return Result.success()
        AlneMexCoalescedWorkKickRegistry.workerStarted(
            FastReceiptRetryWorker.deadlineWorkName(authority),
        )
        FastReceiptRetryWorker.enqueueFromDeadline(applicationContext, authority)
        // Success is returned once the enqueue call returns.
        return Result.success()
    }
}
