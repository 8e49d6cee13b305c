/*
 * Reasons a watchtower registration exception can report, each naming the input found invalid.
 */
package com.alnemex.android.wallet.programmablebackup

enum class ProgrammableBackupWatchtowerRegistrationFailure {
    INVALID_SEED,
    INVALID_SERVICE,
    INVALID_CHALLENGE,
    INVALID_SIGNATURE,
    INVALID_REGISTRATION_REQUEST,
    INVALID_ACKNOWLEDGEMENT,
}
