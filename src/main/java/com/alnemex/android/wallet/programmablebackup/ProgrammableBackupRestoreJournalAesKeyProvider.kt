/*
 * Interface returning a SecretKey for the restore journal, given a createIfAbsent flag.
 */
package com.alnemex.android.wallet.programmablebackup

import javax.crypto.SecretKey

interface ProgrammableBackupRestoreJournalAesKeyProvider {
    fun acquire(createIfAbsent: Boolean): SecretKey
}
