/*
 * Runs one push registration pass for MainActivity, calling each backend in a fixed order. Before
 * every stage it checks pushRegistrationAllowedNow again, and if that fails it returns without
 * publishing any state. Each backend call is wrapped in runCatching, so a failing stage does not
 * stop later stages. The outcome is decided at the end from the kept Result values: in Wallet V2
 * receive-watch mode it uses combined indexer and Fast Push health, otherwise only the indexer
 * result. isPushRegistrationRunning is cleared before each state publication or token recovery.
 */
package com.alnemex.android

import android.util.Log
import com.google.android.gms.tasks.Task
import com.alnemex.android.chat.ModernCompatibilityProbeSender
import com.alnemex.android.db.DiagnosticLogRepository
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.fast.FastPushFeatureFlags
import com.alnemex.android.fast.FastPushPendingSyncer
import com.alnemex.android.fast.FastPushRegistrationManager
import com.alnemex.android.fast.throwIfFastPushPendingCancellation
import com.alnemex.android.groups.GroupsFastFeedRuntime
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.i18n.localizedUiError
import com.alnemex.android.push.AlneMexPushPlaceholderCleanup
import com.alnemex.android.push.AlneMexPushRegistrationRefreshWorker
import com.alnemex.android.push.PushRegistrationManager
import com.alnemex.android.push.PushRegistrationUiState
import com.alnemex.android.push.ReceiveWatchCombinedHealth
import com.alnemex.android.wallet.WalletRepository
import java.util.concurrent.CancellationException

// Registers the FCM token with the push indexer, Fast Push and Groups Fast Feed,
// then publishes the resulting push registration state.
internal suspend fun MainActivity.registerFcmTokenWork(
    allowTokenReset: Boolean,
    walletRepository: WalletRepository,
    task: Task<String>,
    replaceExisting: Boolean,
    replaceWalletDevices: Boolean,
    force: Boolean,
) {
    if (!pushRegistrationAllowedNow()) return
    // The mode is true only when a Wallet V2 receive-watch plan exists. If resolving the plan
    // throws, the whole pass ends with a failed state before any backend is contacted.
    val receiveWatchV2Mode = runCatching {
        walletRepository.walletV2ReceiveWatchRegistrationPlan() != null
    }.getOrElse { throwable ->
        Log.w("AlneMexFCM", "Failed to resolve Wallet V2 receive-watch registration mode", throwable)
        isPushRegistrationRunning = false
        setPushRegistrationState(PushRegistrationUiState.failed(alnemexText("Push nicht verbunden")))
        return
    }
    if (!pushRegistrationAllowedNow()) return
    // The Result is kept rather than unwrapped because the end of the function branches on both
    // its success value and its exception.
    val pushResult = runCatching {
        val appDatabase = AlneMexDatabaseProvider.get(applicationContext)
        // Placeholder rows are cleaned before the indexer call. A diagnostic entry is written only
        // when the cleanup changed something, with removed conversation and contact counts as
        // details.
        val cleanup = AlneMexPushPlaceholderCleanup.run(appDatabase)
        if (cleanup.changed) {
            DiagnosticLogRepository(appDatabase).log(
                level = "INFO",
                category = "push",
                event = "false_push_placeholders_cleaned_before_register",
                details = "conversations=${cleanup.conversationsRemoved}; contacts=${cleanup.contactsRemoved}",
            )
        }
        // Reading task.result inside runCatching turns a failed or unfinished token task into a
        // failed pushResult instead of an exception escaping the function.
        PushRegistrationManager.registerFcmToken(
            walletRepository,
            task.result,
            replaceExisting,
            replaceWalletDevices,
            force,
        )
    }
    if (!pushRegistrationAllowedNow()) return
    // A Fast Push failure is only logged here. Its result matters only in V2 mode, where it feeds
    // the health check.
    val fastPushResult = runCatching {
        FastPushRegistrationManager.registerFcmToken(walletRepository, task.result, force)
    }.onFailure { throwable ->
        Log.w("AlneMexFCM", "Failed to register FCM token with Fast Push broker", throwable)
    }
    if (!pushRegistrationAllowedNow()) return
    val groupsFastPushResult = runCatching {
        GroupsFastFeedRuntime.registerFcmToken(
            applicationContext,
            walletRepository,
            task.result,
            force,
        )
    }.onFailure { throwable ->
        Log.w("AlneMexFCM", "Failed to register FCM token with Groups Fast Feed", throwable)
    }
    if (!pushRegistrationAllowedNow()) return
    // A Groups token rejection triggers recovery only when allowTokenReset is true. In that case
    // pending sync, the probe retry and state publication are all skipped for this pass.
    if (allowTokenReset && groupsFastPushResult.getOrNull()?.tokenRejected == true) {
        Log.w("AlneMexFCM", "Groups Fast Feed rejected the FCM token; requesting a fresh token")
        isPushRegistrationRunning = false
        recoverRejectedFcmToken(
            walletRepository = walletRepository,
            oldToken = task.result,
            reason = "groups_provider_rejected",
        )
        return
    }
    if (!pushRegistrationAllowedNow()) return
    // This sync runs after the Fast registration attempt and regardless of its outcome. Any other
    // failure besides cancellation is only logged.
    runCatching {
        FastPushPendingSyncer.syncPending(applicationContext, "fast_registered")
    }.onFailure { throwable ->
        throwIfFastPushPendingCancellation(throwable)
        Log.w("AlneMexFCM", "Failed to sync Fast pending wakes after Fast registration", throwable)
    }
    if (!pushRegistrationAllowedNow()) return
    runCatching {
        ModernCompatibilityProbeSender.retryPendingModernCompatibilityDiscovery(
            context = applicationContext,
            reason = "fcm_registered",
        )
    }.onFailure { throwable ->
        if (throwable is CancellationException) throw throwable
        Log.w("AlneMexFCM", "Failed to retry modern discovery after FCM registration", throwable)
    }
    if (!pushRegistrationAllowedNow()) return
    if (receiveWatchV2Mode) {
        // In Wallet V2 mode both the indexer and Fast Push must be healthy.
        val indexerRegistered = pushResult.getOrNull()?.registered == true
        val fastPushRegistered = fastPushResult.getOrNull()?.registered == true
        if (
            ReceiveWatchCombinedHealth.isHealthy(
                indexerRegistered = indexerRegistered,
                fastRequired = FastPushFeatureFlags.receiveWatchEnabled,
                fastRegistered = fastPushRegistered,
            )
        ) {
            // requireNotNull throws if the indexer call failed. This branch is reached only after
            // isHealthy accepted the flags.
            val deviceCount = requireNotNull(pushResult.getOrNull()).deviceCount
            isPushRegistrationRunning = false
            runContactRequestInboxBackfill("fcm_registered")
            setPushRegistrationState(PushRegistrationUiState.registered(deviceCount))
        } else {
            Log.w(
                "AlneMexFCM",
                "Wallet V2 receive-watch registration is degraded; " +
                    "indexerHealthy=$indexerRegistered fastHealthy=$fastPushRegistered",
            )
            // A failure writing the diagnostic entry is ignored, so the refresh worker is still
            // enqueued.
            runCatching {
                DiagnosticLogRepository(AlneMexDatabaseProvider.get(applicationContext)).log(
                    level = "WARN",
                    category = "push",
                    event = "receive_watch_v2_registration_degraded",
                    details = "platform=android; indexerHealthy=$indexerRegistered; fastHealthy=$fastPushRegistered",
                )
            }
            AlneMexPushRegistrationRefreshWorker.enqueue(
                applicationContext,
                "wallet_v2_receive_watch_degraded",
                false,
            )
            isPushRegistrationRunning = false
            setPushRegistrationState(PushRegistrationUiState.failed(alnemexText("Push nicht verbunden")))
        }
        // Returning here keeps the indexer-only logic below from also publishing a state.
        return
    }
    // Outside V2 mode, the Fast Push and Groups results do not affect the published state. A
    // success with registered=false shows waitingForWallet instead of an error.
    pushResult.onSuccess { result ->
        isPushRegistrationRunning = false
        val state = if (result.registered) {
            runContactRequestInboxBackfill("fcm_registered")
            PushRegistrationUiState.registered(result.deviceCount)
        } else {
            PushRegistrationUiState.waitingForWallet
        }
        setPushRegistrationState(state)
    }.onFailure { throwable ->
        Log.w("AlneMexFCM", "Failed to register FCM token with push indexer", throwable)
        // A token bound to another wallet leads to token recovery only when resets are allowed.
        // Every other indexer failure publishes a failed state with a localized message from the
        // throwable.
        if (allowTokenReset && throwable.isDeviceTokenBoundToAnotherWallet()) {
            isPushRegistrationRunning = false
            recoverRejectedFcmToken(
                walletRepository = walletRepository,
                oldToken = task.result,
                reason = "wallet_binding_conflict",
            )
        } else {
            isPushRegistrationRunning = false
            setPushRegistrationState(PushRegistrationUiState.failed(throwable.localizedUiError("Indexer Registrierung fehlgeschlagen.")))
        }
    }
}
