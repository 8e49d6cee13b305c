/*
 * Names the journal database's version, its two tables and its two indexes as constants; the
 * version and table names match the annotation and the DAO's SQL.
 */
package com.alnemex.android.wallet.programmablebackup

object ProgrammableBackupRestoreJournalDatabaseContract {
    const val DatabaseVersion = 1
    const val JournalTable = "wallet_programmable_backup_restore_journal"
    const val MetadataTable = "wallet_programmable_backup_restore_journal_metadata"
    const val RecoveryIndex = "idx_wallet_programmable_backup_restore_journal_recovery"
    const val BundleUniqueIndex = "idx_wallet_programmable_backup_restore_journal_bundle"
}
