/*
 * Unchecked exception carrying which coordinator check rejected the restore, plus an optional
 * cause.
 */
package com.alnemex.android.wallet.programmablebackup

class ProgrammableBackupRestoreCoordinatorException(
    val failure: ProgrammableBackupRestoreCoordinatorFailure,
    cause: Throwable? = null
) : IllegalStateException("Programmable backup restore rejected: $failure", cause)
