/*
 * Source of the journal's HMAC SecretKey, given a createIfAbsent flag.
 */
package com.alnemex.android.wallet.programmablebackup

import javax.crypto.SecretKey

public interface ProgrammableBackupRestoreJournalHmacKeyProvider {
    public fun acquire(createIfAbsent: Boolean): SecretKey
}
