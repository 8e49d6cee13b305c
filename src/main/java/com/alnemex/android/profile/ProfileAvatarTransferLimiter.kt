/*
 * Caps how many avatar transfers run at once: each block waits for a semaphore permit and gives it
 * back when the block ends.
 */
package com.alnemex.android.profile

import kotlinx.coroutines.sync.Semaphore

class ProfileAvatarTransferLimiter(maximumConcurrentTransfers: Int) {
    init {
        // A zero or negative limit throws IllegalArgumentException at construction.
        require(maximumConcurrentTransfers > 0)
    }

    private val semaphore = Semaphore(maximumConcurrentTransfers)

    suspend fun <T> withPermit(block: suspend () -> T): T {
        semaphore.acquire()

        try {
            return block()
        } finally {
            semaphore.release()
        }
    }
}
