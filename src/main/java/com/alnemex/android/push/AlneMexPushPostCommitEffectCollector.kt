/*
 * Queues suspend effects under a lock and runs them later, in the order they were added, through
 * runAll. Effects wait until runAll takes a snapshot of them or discard clears them. A failing
 * effect goes to onFailure and the remaining effects still run, but cancellation is rethrown.
 */
package com.alnemex.android.push

import java.util.concurrent.CancellationException

internal class AlneMexPushPostCommitEffectCollector : AlneMexPushPostCommitEffectSink {
    private val lock = Any()
    private val effects = mutableListOf<suspend () -> Unit>()

    override fun defer(effect: suspend () -> Unit) {
        synchronized(lock) {
            effects.add(effect)
        }
    }

    fun discard() {
        synchronized(lock) {
            effects.clear()
        }
    }

    suspend fun runAll(
        shouldContinue: () -> Boolean = { true },
        onFailure: (index: Int, throwable: Throwable) -> Unit = { _, _ -> },
    ) {
        // Copying and clearing under the lock means effects deferred during a run wait for the
        // next runAll.
        val pending = synchronized(lock) {
            effects.toList().also { effects.clear() }
        }
        pending.forEachIndexed { index, effect ->
            if (!shouldContinue()) return
            try {
                effect()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (throwable: Throwable) {
                onFailure(index, throwable)
            }
        }
    }
}
