/*
 * Recovers from a rejected FCM token by rotating it when needed and registering the resulting
 * token with the indexer, Fast and Groups, stopping whenever push permission is withdrawn.
 * AlneMexFcmTokenRecovery.recover checks the permission gate, takes a process-wide mutex and
 * checks again. It then wires Firebase and the three registration managers into an operations
 * bundle for recoverFcmTokenWithFreshPushGates. That function re-reads the gate before each step
 * and records the last finished step as a checkpoint, so a gate stop returns a partial result.
 * Every result that recover returns is logged first.
 */
package com.alnemex.android.push

import com.alnemex.android.fast.FastPushRegistrationResult
import com.alnemex.android.groups.GroupsFastFeedRegistrationRuntimeResult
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

/**
 * Recovers a rejected FCM token in one pass.
 *
 * The token is rotated when the rejected token is still the current one, then the resulting token
 * is registered with the indexer, Fast and Groups in that order. The push gate is checked before
 * each step; when it closes, the result reports the last completed checkpoint.
 */
internal suspend fun recoverFcmTokenWithFreshPushGates(
    rejectedToken: String,
    receiveWatchV2Enabled: Boolean,
    fastRequired: Boolean,
    operations: AlneMexFcmTokenRecoveryOperations,
): AlneMexFcmTokenRecoveryResult {
    // Progress read by snapshot; each value is set only after its operation returns, so an early
    // return reports exactly the steps that finished.
    var checkpoint = AlneMexFcmTokenRecoveryCheckpoint.NotStarted
    var rejectedTokenDeleted = false
    var deviceCount = 0
    var indexerRegistered = false
    var fastRegistered = false
    var groupsRegistered = false

    // A Boolean expression whose first operand is true makes receiveWatchServicesHealthy true
    // whenever V2 receive-watch is off; otherwise ReceiveWatchCombinedHealth judges the indexer
    // and Fast flags.
    fun snapshot(optOutGated: Boolean) = AlneMexFcmTokenRecoveryResult(
        rotated = rejectedTokenDeleted,
        deviceCount = deviceCount,
        groupsRegistered = groupsRegistered,
        receiveWatchServicesHealthy = !receiveWatchV2Enabled || ReceiveWatchCombinedHealth.isHealthy(
            indexerRegistered = indexerRegistered,
            fastRequired = fastRequired,
            fastRegistered = fastRegistered,
        ),
        stoppedForNotificationOptOut = optOutGated,
        checkpoint = checkpoint,
        indexerRegistered = indexerRegistered,
        fastRegistered = fastRegistered,
    )

    // This first push-specific gate must precede every SDK token read and backend mutation.
    if (!operations.refreshPushAllowed()) return snapshot(optOutGated = true)
    // An exception thrown by any operation leaves this function with no result and no checkpoint.
    val currentToken = operations.currentToken()
    checkpoint = AlneMexFcmTokenRecoveryCheckpoint.CurrentTokenRead
    // Example: rejected " abc " and current "abc" rotate; differing tokens keep the current token,
    // skip deletion and leave the checkpoint at CurrentTokenRead.
    val freshToken = if (shouldRotateRejectedFcmToken(rejectedToken, currentToken)) {
        if (!operations.refreshPushAllowed()) return snapshot(optOutGated = true)
        operations.deleteCurrentToken()
        // Set right after deletion, so a gate stop before the replacement read still reports
        // rotated=true.
        rejectedTokenDeleted = true
        checkpoint = AlneMexFcmTokenRecoveryCheckpoint.RejectedTokenDeleted
        if (!operations.refreshPushAllowed()) return snapshot(optOutGated = true)
        operations.currentToken().also {
            checkpoint = AlneMexFcmTokenRecoveryCheckpoint.ReplacementTokenRead
        }
    } else {
        currentToken
    }
    if (!operations.refreshPushAllowed()) return snapshot(optOutGated = true)
    val indexer = operations.registerIndexer(freshToken)
    // A missing device count is reported as 0.
    deviceCount = indexer.deviceCount ?: 0
    indexerRegistered = indexer.registered
    checkpoint = AlneMexFcmTokenRecoveryCheckpoint.IndexerRegistrationCompleted
    if (!operations.refreshPushAllowed()) return snapshot(optOutGated = true)
    // Fast runs even when the indexer did not register; only a closed gate or an exception ends
    // the sequence early.
    val fast: FastPushRegistrationResult = operations.registerFast(freshToken)
    fastRegistered = fast.registered
    checkpoint = AlneMexFcmTokenRecoveryCheckpoint.FastRegistrationCompleted
    if (!operations.refreshPushAllowed()) return snapshot(optOutGated = true)
    val groups: GroupsFastFeedRegistrationRuntimeResult = operations.registerGroups(freshToken)
    groupsRegistered = groups.registered
    checkpoint = AlneMexFcmTokenRecoveryCheckpoint.GroupsRegistrationCompleted
    // Reaching here means every gate passed, so opt-out is false even if some registrations
    // failed.
    return snapshot(optOutGated = false)
}

/**
 * Result for a gate that is closed before recovery starts: nothing rotated or registered, and
 * receive-watch reported unhealthy.
 */
private fun notificationOptOutResult(): AlneMexFcmTokenRecoveryResult = AlneMexFcmTokenRecoveryResult(
    rotated = false,
    deviceCount = 0,
    groupsRegistered = false,
    receiveWatchServicesHealthy = false,
    stoppedForNotificationOptOut = true,
)

/** True when both tokens are non-blank and equal once surrounding whitespace is trimmed. */
fun shouldRotateRejectedFcmToken(rejectedToken: String, currentToken: String): Boolean {
    val rejected = rejectedToken.trim()
    val current = currentToken.trim()
    // Blank tokens never trigger rotation, e.g. two empty strings return false despite being
    // equal.
    return rejected.isNotEmpty() && current.isNotEmpty() && rejected == current
}

object AlneMexFcmTokenRecovery {
    private const val tag = "AlneMexFcmRecovery"
    /**
     * One lock for the whole process, so concurrent recover calls run one at a time and cannot
     * interleave token deletion and registration.
     */
    private val recoveryMutex = Mutex()

    suspend fun recover(
        context: Context,
        walletRepository: WalletRepository,
        rejectedToken: String,
    ): AlneMexFcmTokenRecoveryResult {
        val appContext = context.applicationContext
        // Checking before the lock avoids queueing behind another recovery when push is already
        // disallowed.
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

            val result =
                recoverFcmTokenWithFreshPushGates(
                    rejectedToken = rejectedToken,
                    receiveWatchV2Enabled = walletRepository.walletV2ReceiveWatchRegistrationPlan() != null,
                    fastRequired = FastPushFeatureFlags.receiveWatchEnabled,
                    operations =
                        AlneMexFcmTokenRecoveryOperations(
                            refreshPushAllowed = { appContext.refreshPushRegistrationAllowed() },
                            currentToken = { currentFcmToken() },
                            deleteCurrentToken = { deleteCurrentFcmToken() },
                            registerIndexer = { token ->
                                PushRegistrationManager.registerFcmToken(
                                    walletRepository = walletRepository,
                                    token = token,
                                )
                            },
                            registerFast = { token ->
                                FastPushRegistrationManager.registerFcmToken(walletRepository, token, true)
                            },
                            registerGroups = { token ->
                                GroupsFastFeedRuntime.registerFcmToken(
                                    context = appContext,
                                    walletRepository = walletRepository,
                                    token = token,
                                    true,
                                )
                            },
                        ),
                )
            // The result is logged inside the lock, so log lines follow the order in which
            // recoveries ran.
            result.logResult()
            result
        }
    }

    /**
     * Calls refresh before every read of outboundAllowed, so each gate check in a recovery follows
     * its own refresh.
     */
    private fun Context.refreshPushRegistrationAllowed(): Boolean {
        AlneMexPushAvailabilityRuntime.refresh(this)
        return AlneMexPushPermissionGate.outboundAllowed
    }

    private fun AlneMexFcmTokenRecoveryResult.logResult() {
        // Logs only flags and the checkpoint, never the token itself.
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
     * Bridges Firebase's asynchronous Task into a suspend call, resuming with the token on
     * success, or with the Task's exception, or an IllegalStateException when the Task carries
     * none.
     */
    internal suspend fun currentFcmToken(): String =
        suspendCancellableCoroutine { continuation ->
            FirebaseMessaging.getInstance().token
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        continuation.resume(task.result)
                    } else {
                        continuation.resumeWithException(
                            task.exception ?: IllegalStateException("Firebase did not return an FCM token."),
                        )
                    }
                }
        }

    internal suspend fun deleteCurrentFcmToken() {
        // Same bridging for deletion; a failed delete throws, so the caller never marks the token
        // as deleted.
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
