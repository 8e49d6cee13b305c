/*
 * Supplies the queue's SecretKey, where the flag says whether a key may be created and the result
 * may be null.
 */
package com.alnemex.android.wallet.programmablebackup

import javax.crypto.SecretKey

interface ProgrammableBackupWatchQueueAesKeyProvider {
    fun acquire(createIfAbsent: Boolean): SecretKey?
}
