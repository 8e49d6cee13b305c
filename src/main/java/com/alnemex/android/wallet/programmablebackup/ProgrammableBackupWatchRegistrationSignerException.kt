/*
 * Wraps a signer failure kind in an IllegalStateException whose message names that kind.
 */
package com.alnemex.android.wallet.programmablebackup

class ProgrammableBackupWatchRegistrationSignerException(
    val failure: ProgrammableBackupWatchRegistrationSignerFailure,
) : IllegalStateException("Programmable backup watch registration signer rejected: $failure")
