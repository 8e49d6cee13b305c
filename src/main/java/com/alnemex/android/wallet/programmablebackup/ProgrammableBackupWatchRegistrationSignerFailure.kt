/*
 * Lists the three kinds of signer failure carried by
 * ProgrammableBackupWatchRegistrationSignerException.
 */
package com.alnemex.android.wallet.programmablebackup

enum class ProgrammableBackupWatchRegistrationSignerFailure {
    TEMPORARY_UNAVAILABLE,
    KEY_UNAVAILABLE,
    REJECTED,
}
