package com.alnemex.android.push

import com.alnemex.android.fast.FastPushRegistrationResult
import com.alnemex.android.groups.GroupsFastFeedRegistrationRuntimeResult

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
    // Each step updates these before the next gate check, so a snapshot shows exactly the progress
    // made so far.
    var checkpoint = AlneMexFcmTokenRecoveryCheckpoint.NotStarted
    var rejectedTokenDeleted = false
    var deviceCount = 0
    var indexerRegistered = false
    var fastRegistered = false
    var groupsRegistered = false

    // With receive watch V2 off, receiveHealthy is always true, and groupsRegistered never affects
    // it.
    fun snapshot(optOutGated: Boolean) = AlneMexFcmTokenRecoveryResult(
        rejectedTokenDeleted = rejectedTokenDeleted,
        deviceCount = deviceCount,
        groupsRegistered = groupsRegistered,
        receiveHealthy = !receiveWatchV2Enabled || ReceiveWatchCombinedHealth.isHealthy(
            indexerRegistered = indexerRegistered,
            fastRequired = fastRequired,
            fastRegistered = fastRegistered,
        ),
        optOutGated = optOutGated,
        completedCheckpoint = checkpoint,
        indexerRegistered = indexerRegistered,
        fastRegistered = fastRegistered,
    )

    // This first push-specific gate must precede every SDK token read and backend mutation.
    if (!operations.refreshPushAllowed()) return snapshot(optOutGated = true)
    val currentToken = operations.currentToken()
    checkpoint = AlneMexFcmTokenRecoveryCheckpoint.CurrentTokenRead
    // Without rotation, the checkpoint moves straight from CurrentTokenRead to
    // IndexerRegistrationCompleted.
    val freshToken = if (shouldRotateRejectedFcmToken(rejectedToken, currentToken)) {
        if (!operations.refreshPushAllowed()) return snapshot(optOutGated = true)
        operations.deleteCurrentToken()
        // This is set before the next gate, so a gate that closes before the replacement read
        // still reports the deletion.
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
    // A null device count is reported as 0.
    deviceCount = indexer.deviceCount ?: 0
    indexerRegistered = indexer.registered
    checkpoint = AlneMexFcmTokenRecoveryCheckpoint.IndexerRegistrationCompleted
    if (!operations.refreshPushAllowed()) return snapshot(optOutGated = true)
    // Fast and Groups still run when the indexer reports unregistered; only a closed gate ends the
    // sequence early.
    val fast: FastPushRegistrationResult = operations.registerFast(freshToken)
    fastRegistered = fast.registered
    checkpoint = AlneMexFcmTokenRecoveryCheckpoint.FastRegistrationCompleted
    if (!operations.refreshPushAllowed()) return snapshot(optOutGated = true)
    val groups: GroupsFastFeedRegistrationRuntimeResult = operations.registerGroups(freshToken)
    groupsRegistered = groups.registered
    checkpoint = AlneMexFcmTokenRecoveryCheckpoint.GroupsRegistrationCompleted
    return snapshot(optOutGated = false)
}

private fun notificationOptOutResult(): AlneMexFcmTokenRecoveryResult = AlneMexFcmTokenRecoveryResult(
    rejectedTokenDeleted = false,
    deviceCount = 0,
    groupsRegistered = false,
    receiveHealthy = false,
    optOutGated = true,
)

/** True when both tokens are non-blank and equal once surrounding whitespace is trimmed. */
fun shouldRotateRejectedFcmToken(rejectedToken: String, currentToken: String): Boolean {
    // After trimming, " abc" matches "abc"; a blank token never matches, so it never triggers
    // deletion.
    val rejected = rejectedToken.trim()
    val current = currentToken.trim()
    return rejected.isNotEmpty() && current.isNotEmpty() && rejected == current
}
