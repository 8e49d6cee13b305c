package com.alnemex.android.db

import kotlinx.coroutines.CompletableDeferred

// Holds one first-overview-frame ticket at a time. Preparing a new ticket completes the
// previous one so its waiters are released; only the current ticket can be signalled.
internal class SqlPresentationFirstOverviewFrameGate {
    data class Ticket internal constructor(
        val ownerKey: String,
        val generation: Long,
        internal val signal: CompletableDeferred<Unit>,
    )

    private val lock = Any()
    private var current: Ticket? = null

    fun prepare(walletAddress: String?, generation: Long): Ticket = synchronized(lock) {
        val ownerKey = walletAddress.normalizedFirstOverviewFrameOwner()
        // Completing the replaced ticket releases its waiters. Completing an already-completed
        // signal has no effect.
        current?.signal?.complete(Unit)
        Ticket(
            ownerKey = ownerKey,
            generation = generation,
            signal = CompletableDeferred(),
        ).also { current = it }
    }

    fun capture(walletAddress: String?): Ticket? {
        val ownerKey = walletAddress.normalizedFirstOverviewFrameOwner()
        return synchronized(lock) {
            // Returns null unless the current ticket belongs to the same normalized owner.
            current?.takeIf { it.ownerKey == ownerKey }
        }
    }

    fun signal(ticket: Ticket): Boolean {
        // A ticket replaced by prepare returns false, since prepare already released its waiters.
        // A second signal also returns false.
        val superseded = synchronized(lock) { current !== ticket }
        if (superseded) return false
        return ticket.signal.complete(Unit)
    }

    /**
     * Returns at once if the ticket was already signalled or replaced.
     */
    suspend fun await(ticket: Ticket) {
        ticket.signal.await()
    }
}
