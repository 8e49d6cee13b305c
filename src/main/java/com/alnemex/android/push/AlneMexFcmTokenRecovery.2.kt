package com.alnemex.android.push

import android.content.Context
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import com.alnemex.android.fast.FastPushFeatureFlags
import com.alnemex.android.fast.FastPushRegistrationManager
import com.alnemex.android.groups.GroupsFastFeedRuntime
import com.alnemex.android.wallet.WalletRepository
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

object AlneMexFcmTokenRecovery {
    private const val tag = "AlneMexFcmRecovery"
    /**
     * Serializes recoveries so one caller's token delete and re-registration cannot interleave
     * with another's.
     */
    private val recoveryMutex = Mutex()

    suspend fun recover(
        context: Context,
        walletRepository: WalletRepository,
        rejectedToken: String,
    ): AlneMexFcmTokenRecoveryResult {
        val appContext = context.applicationContext
        // Checked before taking the lock so a caller whose push is not allowed returns at once
        // instead of waiting behind a recovery already in progress.
        if (!appContext.refreshPushRegistrationAllowed()) {
            return notificationOptOutResult().also {
                it.logResult()
            }
        }

        return recoveryMutex.withLock {
            // Permission may have changed while waiting for the lock.
            if (!appContext.refreshPushRegistrationAllowed()) {
                return@withLock notificationOptOutResult().also {
                    it.logResult()
                }
            }

            // The gate is also passed as a function, so the operations can re-read it later
            // instead of relying on this check.
            val result =
                recoverFcmTokenWithFreshPushGates(
                    rejectedToken = rejectedToken,
                    hasReceiveWatchPlan = walletRepository.walletV2ReceiveWatchRegistrationPlan() != null,
                    receiveWatchEnabled = FastPushFeatureFlags.receiveWatchEnabled,
                    operations =
                        AlneMexFcmTokenRecoveryOperations(
                            canRefreshPushRegistration = { appContext.refreshPushRegistrationAllowed() },
                            fetchFcmToken = { currentFcmToken() },
                            deleteToken = { deleteCurrentFcmToken() },
                            registerContactsToken = { token ->
                                PushRegistrationManager.registerFcmToken(
                                    repository = walletRepository,
                                    token = token,
                                    awaitTokenStoragePersistence = true,
                                    observeTokenStorageFailure = true,
                                )
                            },
                            registerFastToken = { token ->
                                FastPushRegistrationManager.registerFcmToken(walletRepository, token, true)
                            },
                            registerGroupsToken = { token ->
                                GroupsFastFeedRuntime.registerFcmToken(
                                    context = appContext,
                                    walletRepository = walletRepository,
                                    token = token,
                                    true,
                                )
                            },
                        ),
                )
            // Every outcome is logged, including the opt-out paths above.
            result.logResult()
            result
        }
    }

    /**
     * Refreshes availability first so the permission gate is read from current state rather than a
     * stale one; this has side effects on every call.
     */
    private fun Context.refreshPushRegistrationAllowed(): Boolean {
        AlneMexPushAvailabilityRuntime.refresh(this)
        return AlneMexPushPermissionGate.outboundAllowed
    }

    private fun AlneMexFcmTokenRecoveryResult.logResult() {
        Log.i(
            tag,
            "FCM recovery result; checkpoint=$checkpoint; " +
                "notificationOptOut=$stoppedForNotificationOptOut; rotated=$rotated; " +
                "indexer=$indexerRegistered; fast=$fastRegistered; groups=$groupsRegistered; " +
                "receiveWatchHealthy=$receiveWatchServicesHealthy; " +
                "retryRecommended=$retryRecommended",
        )
    }

    /**
     * Bridges the Firebase Task callback into a suspend call. Cancelling the coroutine does not
     * cancel the Firebase request, and a late result is dropped.
     */
    internal suspend fun currentFcmToken(): String =
        suspendCancellableCoroutine { continuation ->
            FirebaseMessaging.getInstance().token
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        continuation.resume(task.result)
                    } else {
                        // A failed task with no exception still resumes the coroutine, so the
                        // caller never hangs waiting.
                        continuation.resumeWithException(
                            task.exception ?: IllegalStateException("Firebase did not return an FCM token."),
                        )
                    }
                }
        }

    internal suspend fun deleteCurrentFcmToken() {
        suspendCancellableCoroutine<Unit> { continuation ->
            FirebaseMessaging.getInstance().deleteToken()
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        continuation.resume(Unit)
                    } else {
                        continuation.resumeWithException(
                            task.exception ?: IllegalStateException("Firebase did not delete the rejected FCM token."),
                        )
                    }
                }
        }
    }
}
