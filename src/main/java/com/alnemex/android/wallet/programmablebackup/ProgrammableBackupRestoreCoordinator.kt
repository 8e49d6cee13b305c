package com.alnemex.android.wallet.programmablebackup

/**
 * Returns Nothing, so it can end an elvis chain or a when branch.
 */
private fun coordinatorFailure(
    failure: ProgrammableBackupRestoreCoordinatorFailure,
    cause: Throwable? = null
): Nothing = throw ProgrammableBackupRestoreCoordinatorException(failure, cause)
