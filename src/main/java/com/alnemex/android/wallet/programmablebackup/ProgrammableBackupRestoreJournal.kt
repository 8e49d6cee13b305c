/*
 * Throws a failure code as ProgrammableBackupRestoreJournalException; the Nothing return lets
 * callers use it as an expression.
 */
package com.alnemex.android.wallet.programmablebackup

internal fun restoreJournalFailure(
    failure: ProgrammableBackupRestoreJournalFailure,
    cause: Throwable? = null,
): Nothing {
    throw ProgrammableBackupRestoreJournalException(failure, cause)
}
