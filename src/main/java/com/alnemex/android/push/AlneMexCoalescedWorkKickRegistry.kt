package com.alnemex.android.push

import androidx.work.Operation
import java.util.concurrent.Executor

/**
 * Coalesces enqueues per worker identity within this process. A reservation stays held until the
 * worker starts or the reservation is abandoned.
 */
object AlneMexCoalescedWorkKickRegistry {
    private val lock = Any()
    private val reservedWorkNames = mutableSetOf<String>()
    private val reservedDeadlines = mutableMapOf<String, Long>()

    /**
     * Reserve one enqueue slot for a AlneMex worker identity.
     */
    fun reserve(workName: String): Boolean = synchronized(lock) {
        // False when already reserved, so the caller skips a duplicate enqueue.
        reservedWorkNames.add(workName)
    }

    /** Clear a worker identity's reservation and deadline once its worker starts. */
    fun workerStarted(workName: String) {
        synchronized(lock) {
            reservedWorkNames.remove(workName)
            reservedDeadlines.remove(workName)
        }
    }

    fun abandon(workName: String) {
        synchronized(lock) {
            reservedWorkNames.remove(workName)
            reservedDeadlines.remove(workName)
        }
    }

    fun abandonAll() {
        synchronized(lock) {
            reservedWorkNames.clear()
            reservedDeadlines.clear()
        }
    }

    /**
     * Reserve only when no deadline is recorded for the work identity or when
     * dueAtMillis is earlier than the recorded one.
     */
    fun reserveEarlierDeadline(workName: String, dueAtMillis: Long): Boolean =
        synchronized(lock) {
            val existing = reservedDeadlines[workName]
            // An equal or later deadline is refused; only a strictly earlier one replaces the
            // recorded deadline.
            if (existing != null && existing <= dueAtMillis) return false
            reservedDeadlines[workName] = dueAtMillis
            true
        }

    /** Observe only enqueue acceptance; a failed enqueue abandons the reservation. */
    fun monitorEnqueue(workName: String, operation: Operation) {
        val result = operation.result
        result.addListener(
            {
                // On success the reservation stays until workerStarted. Any failure from get,
                // including cancellation, clears both name and deadline.
                runCatching { result.get() }.onFailure { abandon(workName) }
            },
            directExecutor,
        )
    }

    internal fun resetForTests() {
        abandonAll()
    }

    /**
     * Listener runs on the completing thread; abandon only takes the lock.
     */
    private val directExecutor = Executor { command -> command.run() }
}
