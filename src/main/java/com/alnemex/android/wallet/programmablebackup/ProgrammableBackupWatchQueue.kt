/*
 * Always throws the given failure, with an optional cause, as a watch queue exception.
 */
package com.alnemex.android.wallet.programmablebackup

internal fun watchQueueFailure(
    failure: ProgrammableBackupWatchQueueFailure,
    cause: Throwable? = null,
): Nothing {
    throw ProgrammableBackupWatchQueueException(failure, cause)
}
