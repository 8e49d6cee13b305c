/*
 * Runs a periodic background job that refreshes the automatic relay route pool, and schedules that
 * job through WorkManager. schedule builds a constrained periodic request and enqueues it under
 * one unique name. When WorkManager later runs the job, doWork calls install with the application
 * context first and then forces a pool refresh.
 */
package com.alnemex.android.chat

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

class AlneMexRelayRouteHealthWorker(
    appContext: Context,
    workerParameters: WorkerParameters
) : CoroutineWorker(appContext, workerParameters) {
    override suspend fun doWork(): Result {
        AlneMexRelayRouteHealthRuntime.install(applicationContext)
        AlneMexRelayRouteHealthRuntime.refreshAutomaticPool(force = true)
        // Success is returned whenever refreshAutomaticPool returns, so WorkManager never
        // schedules a retry for a completed run.
        return Result.success()
    }

    companion object {
        private const val uniqueWorkName = "alnemex-relay-route-health-v1"

        fun schedule(context: Context): Boolean {
            return try {
                // There is a 30-minute period with a 10-minute flex, so each run falls in the last
                // 10 minutes of its period. A run starts only while a network is connected and the
                // battery is not low.
                val request = PeriodicWorkRequest.Builder(
                    AlneMexRelayRouteHealthWorker::class.java,
                    30,
                    TimeUnit.MINUTES,
                    10,
                    TimeUnit.MINUTES
                )
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .setRequiresBatteryNotLow(true)
                            .build()
                    )
                    .build()
                // With UPDATE, calling schedule again updates the existing unique work instead of
                // adding a second periodic job.
                WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
                    uniqueWorkName,
                    ExistingPeriodicWorkPolicy.UPDATE,
                    request
                )
                true
            } catch (_: IllegalStateException) {
                // WorkManager.getInstance throws IllegalStateException when WorkManager is not
                // initialized. In that case the caller gets false.
                false
            }
        }
    }
}
