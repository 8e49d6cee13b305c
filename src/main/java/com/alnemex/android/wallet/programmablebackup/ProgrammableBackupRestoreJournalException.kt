/*
 * Unchecked exception carrying a journal failure code; the message names the code and keeps the
 * optional cause.
 */
package com.alnemex.android.wallet.programmablebackup

public class ProgrammableBackupRestoreJournalException internal constructor(
    public val failure: ProgrammableBackupRestoreJournalFailure,
    cause: Throwable? = null,
) : IllegalStateException(
    "Programmable backup restore journal rejected: $failure",
    cause,
)
