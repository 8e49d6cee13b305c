package com.alnemex.android.wallet.programmablebackup

/** Safe export failures expose stage identity only. */
internal class ProgrammableBackupExportException(
    val failure: ProgrammableBackupExportFailure,
    cause: Throwable? = null,
) : IllegalStateException("Programmable backup export rejected: $failure", cause)
