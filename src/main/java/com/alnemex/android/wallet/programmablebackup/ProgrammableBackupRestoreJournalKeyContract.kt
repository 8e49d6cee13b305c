/*
 * Fixed aliases for the journal's lookup and encryption keys, together with a 256-bit key size.
 */
package com.alnemex.android.wallet.programmablebackup

public object ProgrammableBackupRestoreJournalKeyContract {
    public const val LookupAlias: String =
        "alnemex_wallet_programmable_backup_restore_journal_lookup_v1"

    public const val EncryptionAlias: String =
        "alnemex_wallet_programmable_backup_restore_journal_encryption_v1"

    public const val KeyBits: Int = 256
}
