package com.alnemex.android.wallet.programmablebackup

/**
 * Opened journal database, together with whether its file existed before this open.
 */
public data class ProgrammableBackupRestoreJournalOpenedDatabase @PublishedApi internal constructor(
    val database: ProgrammableBackupRestoreJournalDatabase,
    val existedBeforeOpen: Boolean,
)
