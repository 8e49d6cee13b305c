package com.alnemex.android.profile

import kotlinx.coroutines.CompletableDeferred

/**
 * Wallet-scoped release for the Avatar-first Overview pass.
 *
 * Each wallet selection releases the previous ticket and creates a new one. Callers must hold the
 * captured ticket and proceed only when that exact ticket completes.
 */
class ProfileAvatarFirstOverviewFrameGate {

    data class Ticket(
        val walletAddress: String,
        val epoch: Long,
        internal val release: CompletableDeferred<Unit>,
    )

    private val lock = Any()
    private var epoch: Long = 0L
    private var current: Ticket? = null

    /**
     * A null or empty address still releases the old ticket and bumps the epoch, but leaves no
     * current ticket.
     */
    fun selectWallet(walletAddress: String?): Ticket? = synchronized(lock) {
        val normalized = normalizedOwner(walletAddress).takeIf { it.isNotEmpty() }
        current?.release?.complete(Unit)
        // Wraps to 1 rather than 0, so once a wallet has been selected the epoch is never 0.
        epoch = if (epoch == Long.MAX_VALUE) 1L else epoch + 1L
        val next = normalized?.let { Ticket(it, epoch, CompletableDeferred()) }
        current = next
        next
    }

    fun capture(walletAddress: String?): Ticket? {
        val owner = normalizedOwner(walletAddress)
        return synchronized(lock) { current?.takeIf { it.walletAddress == owner } }
    }

    /**
     * A superseded ticket returns false. So does a second signal, since complete() succeeds only
     * once.
     */
    fun signal(ticket: Ticket): Boolean =
        synchronized(lock) { current === ticket }
            && ticket.release.complete(Unit)

    fun isReleased(walletAddress: String?): Boolean {
        val owner = normalizedOwner(walletAddress)
        return synchronized(lock) {
            val ticket = current
            ticket != null && ticket.walletAddress == owner && ticket.release.isCompleted
        }
    }

    /** Returns once the current ticket is released while still current, or at once when there is none. */
    suspend fun awaitCurrent() {
        while (true) {
            val ticket = synchronized(lock) { current } ?: return
            ticket.release.await()
            // A release caused by a newer selection does not count, so loop and wait on the new
            // ticket.
            if (synchronized(lock) { current } === ticket) return
        }
    }
}
