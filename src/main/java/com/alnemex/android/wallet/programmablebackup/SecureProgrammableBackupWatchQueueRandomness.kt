/*
 * Supplies strong random bytes for the watch queue from one SecureRandom that this singleton holds
 * and shares.
 */
package com.alnemex.android.wallet.programmablebackup

import java.security.SecureRandom

object SecureProgrammableBackupWatchQueueRandomness : ProgrammableBackupWatchQueueRandomness {
    private val random = SecureRandom()

    override fun randomBytes(count: Int): ByteArray {
        // Requests outside 1 to 64 bytes go to watchQueueFailure with LOCAL_STORAGE, so a count of
        // 0 or 65 is rejected while 32 yields 32 random bytes.
        if (count !in 1..64) {
            watchQueueFailure(ProgrammableBackupWatchQueueFailure.LOCAL_STORAGE)
        }
        return ByteArray(count).also(random::nextBytes)
    }
}
