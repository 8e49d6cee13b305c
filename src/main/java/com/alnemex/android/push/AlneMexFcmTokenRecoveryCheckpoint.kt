/*
 * Ordered recovery stages; each names the last step that finished before recovery stopped.
 */
package com.alnemex.android.push

enum class AlneMexFcmTokenRecoveryCheckpoint {
    NotStarted,
    CurrentTokenRead,
    RejectedTokenDeleted,
    ReplacementTokenRead,
    IndexerRegistrationCompleted,
    FastRegistrationCompleted,
    GroupsRegistrationCompleted,
}
