/*
 * Records what one token recovery attempt achieved.
 */
package com.alnemex.android.push

data class AlneMexFcmTokenRecoveryResult(
    val rotated: Boolean,
    val deviceCount: Int,
    val groupsRegistered: Boolean,
    val receiveWatchServicesHealthy: Boolean = true,
    val stoppedForNotificationOptOut: Boolean = false,
    val checkpoint: AlneMexFcmTokenRecoveryCheckpoint =
        AlneMexFcmTokenRecoveryCheckpoint.NotStarted,
    val indexerRegistered: Boolean = false,
    val fastRegistered: Boolean = false
) {
    /**
     * An opt-out stop always suppresses a retry. Otherwise, a groups failure or unhealthy
     * receive-watch services ask for one. The indexer and fast flags are ignored here.
     */
    val retryRecommended: Boolean
        get() = !stoppedForNotificationOptOut &&
            (!groupsRegistered || !receiveWatchServicesHealthy)
}
