package com.alnemex.android.wallet.programmablebackup

/** Stable local failure category; the message carries only the category. */
class ProgrammableBackupWatchQueueException(
    val failure: ProgrammableBackupWatchQueueFailure,
    cause: Throwable? = null,
) : IllegalStateException("Programmable backup watch queue rejected: $failure", cause)
