/*
 * Tracks which wallet chat sync belongs to, plus the one sync job attached for it. Callers capture
 * a WalletScope, attach their job, check requireCurrent while working, and call complete when
 * done. A wallet change or invalidation bumps the generation and cancels the attached job, so
 * every earlier scope stops matching. All state is guarded by one lock, and jobs are cancelled
 * after the lock is released.
 */
package com.alnemex.android.ui.wallet

import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin

internal class ChatIncrementalSyncRuntime {
    data class WalletScope(
        val walletAddress: String,
        val generation: Long,
    )

    private val lock = Any()
    private var walletAddress: String? = null
    private var generation = 0L
    private var activeJob: Job? = null
    private var activeJobIsBroad = false

    fun updateWallet(rawWalletAddress: String?) {
        val normalizedWallet = rawWalletAddress.normalizedWalletAddress()
        val staleJob = synchronized(lock) {
            // The return leaves updateWallet, not just the lock block. An address that normalizes
            // the same (for example "Abc " and "abc") keeps the generation and the attached job.
            if (walletAddress == normalizedWallet) return
            walletAddress = normalizedWallet
            // Wraps to 1 instead of overflowing, so a scope taken before the wrap still differs
            // from the new generation.
            generation = if (generation == Long.MAX_VALUE) 1L else generation + 1L
            activeJob.also {
                activeJob = null
                activeJobIsBroad = false
            }
        }
        // Cancels without waiting, unlike invalidateAndJoin, so this can be called from
        // non-suspending code.
        staleJob?.cancel(CancellationException("Chat sync wallet changed."))
    }

    suspend fun invalidateAndJoin() {
        val staleJob = synchronized(lock) {
            walletAddress = null
            generation = if (generation == Long.MAX_VALUE) 1L else generation + 1L
            activeJob.also {
                activeJob = null
                activeJobIsBroad = false
            }
        }
        staleJob?.cancelAndJoin()
    }

    fun capture(rawWalletAddress: String): WalletScope {
        updateWallet(rawWalletAddress)
        synchronized(lock) {
            // A blank or whitespace-only address normalizes to null, so checkNotNull throws here.
            return WalletScope(
                walletAddress = checkNotNull(rawWalletAddress.normalizedWalletAddress()),
                generation = generation,
            )
        }
    }

    fun attach(scope: WalletScope, job: Job, broad: Boolean): Boolean {
        synchronized(lock) {
            // A job that has already finished but was never completed does not block a new attach.
            if (!isCurrentLocked(scope) || activeJob?.isActive == true) return false
            activeJob = job
            activeJobIsBroad = broad
            return true
        }
    }

    fun prioritizeTarget(): Boolean {
        val broadJob = synchronized(lock) {
            if (!activeJobIsBroad) return false
            // If the broad job is already inactive, it stays attached and the method returns
            // false.
            activeJob?.takeIf { it.isActive }?.also {
                activeJob = null
                activeJobIsBroad = false
            }
        } ?: return false
        broadJob.cancel(CancellationException("Targeted chat sync preempted broad catch-up."))
        return true
    }

    fun requireCurrent(scope: WalletScope) {
        // Throws CancellationException so a sync coroutine ends as if cancelled, not as a failure.
        if (!isCurrent(scope)) throw CancellationException("Chat sync belongs to an inactive wallet.")
    }

    fun isCurrent(scope: WalletScope): Boolean =
        synchronized(lock) { isCurrentLocked(scope) }

    fun complete(scope: WalletScope, job: Job) {
        synchronized(lock) {
            // Compares by identity, so a late complete from a replaced job leaves the newer job
            // attached.
            if (activeJob === job) {
                activeJob = null
                activeJobIsBroad = false
            }
        }
    }

    private fun isCurrentLocked(scope: WalletScope): Boolean =
        walletAddress == scope.walletAddress && generation == scope.generation

    private fun String?.normalizedWalletAddress(): String? =
        this?.trim()?.lowercase(Locale.US)?.takeIf { it.isNotEmpty() }
}
