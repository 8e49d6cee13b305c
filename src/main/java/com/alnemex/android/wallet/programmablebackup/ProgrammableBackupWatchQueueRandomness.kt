/*
 * Supplies random bytes for the watch queue, requested by count.
 */
package com.alnemex.android.wallet.programmablebackup

interface ProgrammableBackupWatchQueueRandomness {
    fun randomBytes(count: Int): ByteArray
}
