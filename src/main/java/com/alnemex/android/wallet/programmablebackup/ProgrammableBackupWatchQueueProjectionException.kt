/*
 * Exception raised by the watch-queue projector, carrying a failure code and an optional cause.
 */
package com.alnemex.android.wallet.programmablebackup

class ProgrammableBackupWatchQueueProjectionException(
    val failure: ProgrammableBackupWatchQueueProjectionFailure,
    cause: Throwable? = null
) : IllegalStateException("Programmable backup watch projection rejected: $failure", cause)
