/*
 * Fixed alias and 256-bit size of the watch queue's encryption key.
 */
package com.alnemex.android.wallet.programmablebackup

internal object ProgrammableBackupWatchQueueKeyContract {
    const val EncryptionAlias = "alnemex_wallet_programmable_backup_watch_queue_encryption_v1"
    const val KeyBits = 256
}
