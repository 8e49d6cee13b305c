/*
 * Wraps a service failure kind in an IllegalStateException whose message names that kind.
 */
package com.alnemex.android.wallet.programmablebackup

class ProgrammableBackupWatchRegistrationServiceException(
    val failure: ProgrammableBackupWatchRegistrationServiceFailure,
) : IllegalStateException("Programmable backup watch registration service rejected: $failure")
