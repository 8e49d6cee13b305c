/*
 * Produces random sibling entropy bytes from an injectable SecureRandom that defaults to a new
 * instance, and rejects sizes that are zero or negative with INVALID_ENTROPY.
 */
package com.alnemex.android.wallet.programmablebackup

import java.security.SecureRandom

class SecureRandomProgrammableBackupSiblingEntropySource(
    private val secureRandom: SecureRandom = SecureRandom(),
) : ProgrammableBackupSiblingEntropySource {
    override fun nextBytes(byteCount: Int): ByteArray {
        if (byteCount <= 0) {
            siblingFailure(ProgrammableBackupSiblingCodecFailure.INVALID_ENTROPY)
        }
        return ByteArray(byteCount).also { bytes ->
            synchronized(secureRandom) {
                secureRandom.nextBytes(bytes)
            }
        }
    }
}
