/*
 * Rejected-restore exception whose message names the failure; any cause is passed to
 * IllegalStateException.
 */
package com.alnemex.android.wallet.programmablebackup

class ProgrammableBackupLifecycleRestoreException(
    val failure: ProgrammableBackupLifecycleRestoreFailure,
    cause: Throwable? = null,
) : IllegalStateException("Programmable backup lifecycle restore rejected: $failure", cause)
