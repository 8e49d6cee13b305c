/*
 * Downloads a fast message's attachment in the background through WorkManager. enqueueIfNeeded
 * checks the prefetch policy against a wake payload and its ingest result, then enqueue schedules
 * one unique job per trimmed message id. doWork checks the push permission gate again, requires a
 * stored attachment row, reloads relay settings and asks the materializer to fetch the file.
 */
package com.alnemex.android.fast

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.alnemex.android.chat.AlneMexRelayRuntimeSettings
import com.alnemex.android.chat.RelayDataServerSettingsStore
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.push.AlneMexPushAvailabilityRuntime
import com.alnemex.android.push.AlneMexPushPermissionGate
import com.alnemex.android.wallet.WalletRepository

class FastAttachmentPrefetchWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    /**
     * Every path returns success, so WorkManager never retries this job; a failed materialization
     * is only logged.
     */
    override suspend fun doWork(): androidx.work.ListenableWorker.Result {
        AlneMexPushAvailabilityRuntime.refresh(applicationContext)
        // The gate is read again at run time because its state at enqueue time may have changed
        // before the job runs.
        if (!AlneMexPushPermissionGate.outboundAllowed) {
            return androidx.work.ListenableWorker.Result.success()
        }
        val fastMessageId = inputData.getString(keyFastMessageId)?.trim().orEmpty()
        if (fastMessageId.isEmpty()) {
            return androidx.work.ListenableWorker.Result.success()
        }
        val database = AlneMexDatabaseProvider.get(applicationContext)
        val repository = FastAttachmentRepository(database)
        // Only the row's existence matters here; with no row the job ends before any settings
        // reload or download.
        val blob = repository.getByFastMessageId(fastMessageId) ?: return androidx.work.ListenableWorker.Result.success()
        // Settings are reloaded before the materializer is built so it uses the current relay
        // server configuration.
        AlneMexRelayRuntimeSettings.reloadFrom(RelayDataServerSettingsStore(applicationContext))
        val walletRepository = WalletRepository(applicationContext)
        val materializer = FastAttachmentMaterializer(applicationContext, walletRepository, database)
        val result = materializer.materialize(fastMessageId)
        if (!result.materialized) {
            Log.i(
                tag,
                "Fast attachment background prefetch finished without local file id=${fastMessageId.take(16)}",
            )
        }
        return androidx.work.ListenableWorker.Result.success()
    }

    companion object {
        private const val tag = "AlneMexFastMediaPrefetch"
        private const val keyFastMessageId = "fast_message_id"

        /**
         * True means a job was requested, not that one was queued, because enqueue can still
         * return early on the gate or a blank id.
         */
        fun enqueueIfNeeded(
            context: Context,
            wake: FastPushWakePayload,
            result: FastPushWakeIngestResult,
        ): Boolean {
            if (
                !FastAttachmentPrefetchPolicy.shouldEnqueue(
                    wake.type,
                    wake.payloadKind,
                    wake.deliveryKind,
                    result.stored,
                )
            ) {
                return false
            }

            enqueue(context, wake.fastMessageId)
            return true
        }

        fun enqueue(context: Context, fastMessageId: String) {
            AlneMexPushAvailabilityRuntime.refresh(context.applicationContext)
            if (!AlneMexPushPermissionGate.outboundAllowed) {
                return
            }
            // The trimmed id feeds both the input data and the unique work name.
            val cleanId = fastMessageId.trim().takeIf { it.isNotEmpty() } ?: return
            val request = OneTimeWorkRequestBuilder<FastAttachmentPrefetchWorker>()
                .addTag("alnemex-push-dependent-work-v1")
                .setInputData(workDataOf(keyFastMessageId to cleanId))
                .apply {
                    // On API 31 and later the request is expedited, and it runs as normal work
                    // when expedited quota is exhausted.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    }
                }
                .build()
            // With KEEP, a repeat enqueue for the same id is ignored while the earlier job is
            // pending or running.
            WorkManager.getInstance(context.applicationContext)
                .enqueueUniqueWork(
                    "alnemex-fast-attachment-prefetch-$cleanId",
                    ExistingWorkPolicy.KEEP,
                    request,
                )
        }
    }
}
