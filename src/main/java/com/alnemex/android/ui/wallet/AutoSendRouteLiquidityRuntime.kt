/*
 * Caches per-wallet route liquidity results and decides when to check again. Addresses are trimmed
 * and lowercased, so case variants share one entry. refresh fetches liquidity under one global
 * mutex, updates the snapshot and records the attempt. A repeat call within two seconds for the
 * same signal generation reuses that record. signal bumps a per-wallet generation that
 * awaitSignalOrTimeout waits on, and each snapshot keeps the generation it was refreshed for,
 * which resumeCooldownAfter compares.
 */
package com.alnemex.android.ui.wallet

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Per-wallet cache of automatic-send route liquidity checks, with signal generations that let
 * waiters wake as soon as the wallet's route state changes.
 */
internal object AutoSendRouteLiquidityRuntime {
    private const val fundedIntervalMillis = 5L * 60_000L
    private const val firstEmptyIntervalMillis = 15_000L
    private const val secondEmptyIntervalMillis = 30_000L
    private const val thirdEmptyIntervalMillis = 60_000L
    private const val dormantEmptyIntervalMillis = 5L * 60_000L
    private const val failureIntervalMillis = 60_000L
    const val resumeCooldownMillis = 30_000L
    /**
     * Window in which another refresh for the same generation reuses the previous result.
     */
    private const val duplicateAttemptCoalesceMillis = 2_000L

    /**
     * Last successful check per normalized address; a failed fetch leaves the entry unchanged.
     */
    private val snapshots = ConcurrentHashMap<String, AutoSendRouteLiquiditySnapshot>()
    /**
     * Most recent refresh result, returned to coalesced callers.
     */
    private val attempts = ConcurrentHashMap<String, AutoSendRouteLiquidityRefresh>()
    private val attemptTimes = ConcurrentHashMap<String, Long>()
    /**
     * Generation each recorded attempt was made for; coalescing requires a match.
     */
    private val attemptGenerations = ConcurrentHashMap<String, Long>()
    // One mutex serializes refreshes for every wallet.
    private val refreshMutex = Mutex()
    /**
     * Created lazily per address and never removed.
     */
    private val signals = ConcurrentHashMap<String, LiquiditySignalState>()

    /**
     * Advances this wallet's signal generation and publishes it to [LiquiditySignalState.changes]
     * so that waiting collectors wake immediately.
     */
    fun signal(walletAddress: String?) {
        val key = walletAddress.normalized() ?: return
        val signal = signalState(key)
        val generation = signal.generation.incrementAndGet()
        // maxOf keeps the flow from moving backwards when concurrent signals publish out of order,
        // e.g. 5 written after 6 leaves 6.
        signal.changes.update { observed -> maxOf(observed, generation) }
    }

    fun signalGeneration(walletAddress: String): Long {
        // A blank address reports 0, the starting generation of a fresh state.
        val key = walletAddress.normalized() ?: return 0L
        return signalState(key).generation.get()
    }

    fun snapshot(walletAddress: String): AutoSendRouteLiquiditySnapshot? {
        val key = walletAddress.normalized() ?: return null
        return snapshots[key]
    }

    /**
     * The default generation is read before the mutex is taken, so a signal arriving while this
     * call waits makes its snapshot count as older.
     */
    suspend fun refresh(
        walletAddress: String,
        triggerGeneration: Long = signalGeneration(walletAddress),
    ): AutoSendRouteLiquidityRefresh =
        refreshMutex.withLock {
            // A blank address yields a failed result without touching any map.
            val key = walletAddress.normalized()
                ?: return@withLock AutoSendRouteLiquidityRefresh(snapshot = null, requestSucceeded = false)
            val now = System.currentTimeMillis()
            val lastAttempt = attemptTimes[key] ?: 0L
            // Example: a call 1500 ms after an attempt for the same generation reuses it; at 2000
            // ms, or for a newer generation, it fetches again.
            if (lastAttempt > 0L && now - lastAttempt < duplicateAttemptCoalesceMillis &&
                attemptGenerations[key] == triggerGeneration
            ) {
                return@withLock attempts[key] ?: AutoSendRouteLiquidityRefresh(snapshots[key], requestSucceeded = false)
            }

            // Null means the request failed; true or false is the liquidity answer.
            val hasLiquidity = fetchAutomaticSendRouteLiquidity(key)
            val current = snapshots[key]
            val updated = hasLiquidity?.let {
                AutoSendRouteLiquiditySnapshot(
                    hasSpendableKas = it,
                    checkedAtMillis = System.currentTimeMillis(),
                    emptyRuns = if (it) 0 else (current?.emptyRuns ?: 0) + 1,
                    refreshedSignalGeneration = triggerGeneration,
                ).also { replacement -> snapshots[key] = replacement }
            } ?: current
            AutoSendRouteLiquidityRefresh(updated, hasLiquidity != null)
                .also {
                    // Stamped after the fetch, so the coalescing window starts when the request
                    // ends.
                    attemptTimes[key] = System.currentTimeMillis()
                    attemptGenerations[key] = triggerGeneration
                    attempts[key] = it
                }
        }

    /**
     * Resolves when the signal generation advances past [observedGeneration] or [timeoutMillis]
     * elapses, and returns the current generation.
     */
    suspend fun awaitSignalOrTimeout(
        walletAddress: String?,
        observedGeneration: Long,
        timeoutMillis: Long,
    ): Long {
        val key = walletAddress.normalized() ?: return observedGeneration
        val signal = signalState(key)
        val current = signal.generation.get()
        // Returns at once if a signal arrived after the caller observed the generation.
        if (current != observedGeneration || timeoutMillis <= 0L) return current
        withTimeoutOrNull(timeoutMillis) {
            // Compares against the flow value, so a signal published before collection starts
            // still ends the wait.
            signal.changes.first { it != observedGeneration }
        }
        // After a timeout this is usually the unchanged generation.
        return signal.generation.get()
    }

    /**
     * Failed requests retry after a minute and a funded route is rechecked every five minutes;
     * empty results back off from 15 seconds up to five minutes.
     */
    internal fun intervalAfter(hasSpendableKas: Boolean?, emptyRuns: Int, requestSucceeded: Boolean): Long =
        when {
            !requestSucceeded -> failureIntervalMillis
            hasSpendableKas == true -> fundedIntervalMillis
            // Zero or one empty runs both use the 15 second interval.
            emptyRuns <= 1 -> firstEmptyIntervalMillis
            emptyRuns == 2 -> secondEmptyIntervalMillis
            emptyRuns == 3 -> thirdEmptyIntervalMillis
            else -> dormantEmptyIntervalMillis
        }

    /**
     * No cooldown applies when [snapshot] is missing or was taken for an older signal generation
     * than [currentSignalGeneration].
     */
    internal fun resumeCooldownAfter(
        snapshot: AutoSendRouteLiquiditySnapshot?,
        currentSignalGeneration: Long,
        nowMillis: Long,
    ): Long {
        if (snapshot == null || snapshot.refreshedSignalGeneration != currentSignalGeneration) return 0L
        // Example: checked at 100000 and now 110000 leaves 20000 ms; after 30000 ms it stays 0.
        return (snapshot.checkedAtMillis + resumeCooldownMillis - nowMillis).coerceAtLeast(0L)
    }

    private fun String?.normalized(): String? = this?.trim()?.lowercase(Locale.US)?.takeIf { it.isNotEmpty() }

    /**
     * computeIfAbsent makes concurrent first calls share one state.
     */
    private fun signalState(address: String): LiquiditySignalState =
        signals.computeIfAbsent(address) { LiquiditySignalState() }

    private class LiquiditySignalState {
        /**
         * The counter that signal increments; changes mirrors it for suspending waiters.
         */
        val generation = AtomicLong(0L)
        val changes = MutableStateFlow(0L)
    }
}
