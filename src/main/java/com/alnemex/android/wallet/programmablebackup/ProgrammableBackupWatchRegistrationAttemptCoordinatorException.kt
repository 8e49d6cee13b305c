/*
 * Exception thrown by the registration attempt coordinator, exposing its failure code as a field
 * and in the message.
 */
package com.alnemex.android.wallet.programmablebackup

class ProgrammableBackupWatchRegistrationAttemptCoordinatorException(
    val failure: ProgrammableBackupWatchRegistrationAttemptCoordinatorFailure
) : IllegalStateException(
    "Programmable backup watch registration attempt rejected: $failure"
)
