package com.alnemex.android.wallet.programmablebackup

/** Storage-local provenance witness for complete cursors. */
internal object ProgrammableBackupRestoreJournalCursorSeal
