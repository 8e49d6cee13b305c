/*
 * Detects changes to the snapshot rows by fingerprinting them and comparing the result with the
 * stored fingerprint. requestReconcile drops a token into a conflated channel. One worker
 * coroutine waits out both the debounce and the throttle, drains any extra tokens, and then calls
 * reconcileNow. reconcileNow runs under a mutex and persists the new fingerprint only when
 * onCanonicalChange returns true. On failure the worker backs off and re-queues a request.
 */
package com.alnemex.android.backup

import android.content.Context
import android.util.Log
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.StateSnapshotEntity
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Coalesces reconcile requests, debounces and throttles bursts, and only persists the canonical
 * snapshot fingerprint after [onCanonicalChange] accepts the change.
 */
internal class AlneMexAutoBackupSnapshotFingerprintTracker(
    context: Context,
    private val database: AlneMexDatabase,
    scope: CoroutineScope,
    private val debounceMillis: Long = 1_500L,
    private val minimumReconcileIntervalMillis: Long = 30_000L,
    private val retryBaseMillis: Long = 30_000L,
    private val loadRows: suspend () -> List<StateSnapshotEntity> = {
        database.stateSnapshotDao().listAllForBackupChangeTracking()
    },
    private val onCanonicalChange: () -> Boolean,
) {
    private val fingerprintStore = AlneMexAutoBackupSnapshotFingerprintStore(context)
    private val active = AtomicBoolean(true)
    private val lastReconcileAttemptAtMillis = AtomicLong(0L)
    private val reconcileMutex = Mutex()
    // CONFLATED keeps at most one pending token, so any number of requests made while the worker
    // is busy collapse into one.
    private val requests = Channel<Unit>(Channel.CONFLATED)

    private val worker: Job = scope.launch {
        var consecutiveFailures = 0
        for (ignored in requests) {
            val now = System.currentTimeMillis()
            val debounceReadyAt = now + debounceMillis.coerceAtLeast(0L)
            val throttleReadyAt = lastReconcileAttemptAtMillis.get() +
                minimumReconcileIntervalMillis.coerceAtLeast(0L)
            // With the default values, if the last attempt was 10s ago, throttleReadyAt is
            // now+20000 and debounceReadyAt is now+1500, so the worker waits 20000 ms.
            delay((maxOf(debounceReadyAt, throttleReadyAt) - now).coerceAtLeast(0L))
            while (requests.tryReceive().isSuccess) {
                // Coalesce a rapid burst into the read we are about to start.
            }
            if (!active.get()) break

            runCatching { reconcileNow() }
                .onSuccess { consecutiveFailures = 0 }
                .onFailure { failure ->
                    Log.w(tag, "Canonical snapshot fingerprint reconciliation failed.", failure)
                    // Capping the counter at 5 keeps the shift at 4 or less. With a 30000 ms base,
                    // the delays are 30s, 60s, 120s, 240s, and then 480s, which is cut to 300s.
                    consecutiveFailures = minOf(consecutiveFailures + 1, 5)
                    // Exponential backoff, capped at maxRetryDelayMillis.
                    val delayMillis = minOf(
                        retryBaseMillis.coerceAtLeast(1L) * (1L shl (consecutiveFailures - 1)),
                        maxRetryDelayMillis,
                    )
                    delay(delayMillis)
                    // The retry goes through the channel, so it merges with any request that
                    // arrived during the backoff.
                    if (active.get()) requests.trySend(Unit)
                }
        }
    }

    fun requestReconcile() {
        if (active.get()) requests.trySend(Unit)
    }

    /**
     * Returns true only when the fingerprint changed and [onCanonicalChange] accepted it.
     * On an unchanged fingerprint or a rejected change the previously stored fingerprint remains intact.
     */
    suspend fun reconcileNow(): Boolean = reconcileMutex.withLock {
        if (!active.get()) return@withLock false
        val rows = loadRows()
        val fingerprint = AlneMexAutoBackupCanonicalSnapshotFingerprint.fingerprint(rows)
        // This is set after a successful read even when nothing changed, so the throttle spaces
        // out reads rather than saved changes. If loadRows throws, the timestamp is not updated.
        lastReconcileAttemptAtMillis.set(System.currentTimeMillis())
        // Re-checks active because close may run while the rows are loading. After a rejected
        // change the old fingerprint remains, so the next reconcile reports the change again.
        if (!active.get() ||
            fingerprintStore.load() == fingerprint ||
            !onCanonicalChange()
        ) return@withLock false

        fingerprintStore.persist(fingerprint)
        true
    }

    fun close() {
        // compareAndSet makes close take effect once; later calls return early.
        if (!active.compareAndSet(true, false)) return
        requests.close()
        worker.cancel()
    }

    private companion object {
        const val tag = "AlneMexBackupChanges"
        const val maxRetryDelayMillis = 5 * 60_000L
    }
}
