/*
 * Records the worker start in the coalesced kick registry under a fixed key, then enqueues the
 * drain worker through its deadline path, and always reports success.
 */
package com.alnemex.android.chat

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.alnemex.android.push.AlneMexCoalescedWorkKickRegistry

class DirectContextualPushHintDeadlineWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        AlneMexCoalescedWorkKickRegistry.workerStarted(
            "alnemex-direct-contextual-push-hint-drain-deadline"
        )
        DirectContextualPushHintWorker.enqueueFromDeadline(applicationContext)
        return Result.success()
    }
}
