/*
 * Run by WorkManager, it rebuilds the owner authority from the job's input data, tells the
 * coalesced kick registry that the deadline work has started, and then enqueues the retry worker.
 */
package com.alnemex.android.push

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class AlneMexDirectReceiptRetryDeadlineWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        // If the input cannot form an authority, the job still ends as success, so WorkManager
        // does not run it again.
        val ownerAuthority = runCatching {
            DirectReceiptOwnerAuthority(
                inputData.getString("wallet_address").orEmpty(),
                inputData.getString("wallet_binding_hash").orEmpty(),
                inputData.getLong("wallet_revision", 0L),
            )
        }.getOrNull() ?: return Result.success()
        AlneMexCoalescedWorkKickRegistry.workerStarted(AlneMexDirectReceiptRetryWorker.deadlineWorkName(ownerAuthority))
        AlneMexDirectReceiptRetryWorker.enqueueFromDeadline(applicationContext, ownerAuthority)
        return Result.success()
    }
}
