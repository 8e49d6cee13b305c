/*
 * Pairs an opened queue database with whether its files existed before opening.
 */
package com.alnemex.android.wallet.programmablebackup

data class ProgrammableBackupWatchQueueOpenedDatabase(
    val database: ProgrammableBackupWatchQueueDatabase,
    val artifactsExistedBeforeOpen: Boolean,
)
