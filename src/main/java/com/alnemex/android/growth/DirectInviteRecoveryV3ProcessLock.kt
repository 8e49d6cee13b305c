/*
 * Exposes the lock only through one wrapper and a test probe.
 */
package com.alnemex.android.growth

import java.util.concurrent.locks.ReentrantLock

/** Process-wide fair lock serializing direct-invite recovery work. */
object DirectInviteRecoveryV3ProcessLock {
    private val lock = ReentrantLock(true)

    /**
     * Releases in finally, so a throwing block still unlocks, and reentrancy lets nested calls on
     * one thread proceed.
     */
    fun <T> withExclusiveAccess(block: () -> T): T {
        lock.lock()
        return try {
            block()
        } finally {
            lock.unlock()
        }
    }

    internal fun hasQueuedThreadForTesting(thread: Thread): Boolean = lock.hasQueuedThread(thread)
}
