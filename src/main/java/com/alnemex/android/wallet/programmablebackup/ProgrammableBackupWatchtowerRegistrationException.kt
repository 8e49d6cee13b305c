/*
 * Rejected watchtower registration, thrown as an IllegalArgumentException with the failure reason
 * kept as a field and in the message.
 */
package com.alnemex.android.wallet.programmablebackup

class ProgrammableBackupWatchtowerRegistrationException(
    val failure: ProgrammableBackupWatchtowerRegistrationFailure,
    cause: Throwable? = null,
) : IllegalArgumentException(
    "Programmable backup watchtower registration rejected: $failure",
    cause,
)
