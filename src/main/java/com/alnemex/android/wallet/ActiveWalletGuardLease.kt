/*
 * A Closeable ticket returned by acquireLease, carrying the four fields of the handle it was
 * granted on. Closing it hands its generation to the owning authority's releaseLease, which
 * decrements the lease count that drains wait on.
 */
package com.alnemex.android.wallet

import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean

/**
 * In-process lease on an active wallet guard; closing it releases it back to its authority once.
 */
class ActiveWalletGuardLease internal constructor(
    val walletBindingHash: String,
    val walletRevision: Long,
    val walletSessionEpochHash: String,
    val generation: Long,
    private val authority: ActiveWalletGuardAuthority,
) : Closeable {
    /**
     * Flipped once by close; isOpen reads it.
     */
    private val closed = AtomicBoolean(false)

    internal val isOpen: Boolean
        get() = !closed.get()

    internal fun isOpenAndOwnedBy(expectedAuthority: ActiveWalletGuardAuthority): Boolean =
        isOpen && authority === expectedAuthority

    internal fun toHandle(): ActiveWalletGuardHandle = ActiveWalletGuardHandle(
        walletBindingHash = walletBindingHash,
        walletRevision = walletRevision,
        walletSessionEpochHash = walletSessionEpochHash,
        generation = generation,
    )

    override fun close() {
        // Only the first close, including among concurrent callers, reaches releaseLease; later
        // calls do nothing.
        if (closed.compareAndSet(false, true)) {
            authority.releaseLease(generation)
        }
    }
}
