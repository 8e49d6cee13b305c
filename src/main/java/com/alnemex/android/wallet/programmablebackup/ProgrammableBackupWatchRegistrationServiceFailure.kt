/*
 * Lists the five kinds of service failure carried by
 * ProgrammableBackupWatchRegistrationServiceException.
 */
package com.alnemex.android.wallet.programmablebackup

enum class ProgrammableBackupWatchRegistrationServiceFailure {
    TEMPORARY_UNAVAILABLE,
    TRANSPORT,
    RESPONSE_LOST,
    REJECTED,
    PROTOCOL,
}
