/*
 * Serialises media resolution through one background worker that reads a conflated wakeup channel,
 * moves the queued entry into the active slot under a shared lock and runs its resolver in a
 * supervised child coroutine. request, retainExactAuthorities, pauseActiveAndPending and cancel
 * change the same active and pending slots and the completed cache under that lock, then cancel
 * deferreds or signal the worker outside it. finish is what frees the active slot after each
 * resolve and wakes the worker if another entry is queued.
 */
package com.alnemex.android.ui.wallet

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.channels.Channel

/**
 * Coalesces fullscreen media resolution by exact media identity. One request
 * resolves at a time and at most one waits behind it. Completed values are
 * cached, bounded by [completedLimit], and reused only while they still pass
 * the caller's validator.
 */
class FullscreenExactRevisionSingleFlight<T>(
    scope: CoroutineScope,
    private val completedLimit: Int = 32,
) {
    /**
     * One request. Its response is shared by every caller that joins the same identity, and loader
     * is set once resolving starts so that outside cancellers can stop it.
     */
    private data class Entry<T>(
        val identity: FullscreenSqlMediaIdentity,
        val response: CompletableDeferred<T?>,
        val isValid: (T) -> Boolean,
        val resolve: suspend () -> T?,
        var loader: Deferred<T?>? = null,
    )

    private data class Completed<T>(val value: T)

    private val lock = Any()
    /**
     * Conflated, so several signals collapse into one; the inner loop below drains both slots on
     * each wakeup, so no queued entry is lost.
     */
    private val wakeups = Channel<Unit>(Channel.CONFLATED)
    /**
     * Insertion order makes the first entry the oldest one, which finish evicts first.
     */
    private val completed = linkedMapOf<FullscreenSqlMediaIdentity, Completed<T>>()
    private var active: Entry<T>? = null
    private var pending: Entry<T>? = null
    private val worker = scope.launch {
        for (signal in wakeups) {
            while (isActive) {
                // Takes the active entry if one is still set, otherwise promotes pending; with
                // both slots empty the loop waits for the next signal.
                val next = synchronized(lock) {
                    active ?: pending?.also {
                        pending = null
                        active = it
                    }
                } ?: break
                if (next.response.isCancelled) {
                    // A request cancelled while queued is dropped without resolving.
                    finish(next, cache = false, value = null)
                    continue
                }
                supervisorScope {
                    val loader = async { next.resolve() }
                    // The loader is stored only if the entry is still active and uncancelled; a
                    // pause or authority change between promotion and this point would never reach
                    // it, so it is cancelled here.
                    synchronized(lock) {
                        if (active === next && !next.response.isCancelled) {
                            next.loader = loader
                        } else {
                            loader.cancel()
                        }
                    }
                    var cancellation: CancellationException? = null
                    try {
                        val value = loader.await()
                        // Keeps a cancellation of the worker itself from being treated as a
                        // resolved value.
                        currentCoroutineContext().ensureActive()
                        when {
                            // finish runs before complete in each branch, so the slot is freed and
                            // any pending entry is signalled before awaiting callers resume.
                            value != null && !next.isValid(value) -> {
                                finish(next, cache = false, value = null)
                                next.response.complete(null)
                            }
                            value == null -> {
                                // A null result is not cached, so a later
                                // request for the identity resolves again.
                                finish(next, cache = false, value = null)
                                next.response.complete(null)
                            }
                            else -> {
                                finish(next, cache = true, value = value)
                                next.response.complete(value)
                            }
                        }
                    } catch (cancelled: CancellationException) {
                        cancellation = cancelled
                    } catch (_: Exception) {
                        finish(next, cache = false, value = null)
                        next.response.complete(null)
                    }
                    // If the worker is still active, only the loader was cancelled, so the loop
                    // goes on to the next entry; otherwise the exception is rethrown to end the
                    // worker.
                    cancellation?.let {
                        // On cancellation, wait for the loader to finish before
                        // releasing the entry.
                        if (isActive) loader.join()
                        finish(next, cache = false, value = null)
                        next.response.cancel(it)
                        if (!isActive) throw it
                    }
                }
            }
        }
    }

    /**
     * Checks run in order: a cached value that passes isValid, then a matching active entry, then
     * a matching pending entry, else a new pending entry. Example: with A active, B pending and a
     * request for C, B is cancelled and C is queued without a signal, since finishing A will
     * signal.
     */
    fun request(
        identity: FullscreenSqlMediaIdentity,
        isValid: (T) -> Boolean,
        resolve: suspend () -> T?,
    ): Deferred<T?> {
        var replaced: Entry<T>? = null
        var wake = false
        val response = synchronized(lock) {
            completed[identity]?.takeIf { isValid(it.value) }?.let {
                // Being served from the cache or the active entry still supersedes whatever was
                // queued.
                replaced = pending?.also { pending = null }
                return@synchronized CompletableDeferred(it.value)
            }
            // Reached only on a miss or a failed validation, so a stale value is dropped.
            completed.remove(identity)
            val current = active
            if (current != null && current.identity == identity && !current.response.isCancelled) {
                replaced = pending?.also { pending = null }
                return@synchronized current.response
            }
            pending?.takeIf { it.identity == identity && !it.response.isCancelled }?.let {
                return@synchronized it.response
            }
            val created = Entry(identity, CompletableDeferred(), isValid, resolve)
            // The newest request supersedes any queued one.
            replaced = pending
            pending = created
            wake = active == null
            created.response
        }
        // Cancellation happens outside the lock so that completion handlers never run while it is
        // held.
        replaced?.response?.cancel(CancellationException("Superseded fullscreen media request."))
        if (wake) wakeups.trySend(Unit)
        return response
    }

    /**
     * The active slot is not cleared here; the cancelled loader makes the worker call finish,
     * which frees it.
     */
    fun retainExactAuthorities(authorities: Collection<FullscreenSqlMediaIdentity>) {
        val retained = authorities.toSet()
        var orphanPending: Entry<T>? = null
        var orphanActive: Entry<T>? = null
        synchronized(lock) {
            completed.keys.retainAll(retained)
            pending?.takeIf { it.identity !in retained }?.let {
                orphanPending = it
                pending = null
            }
            active?.takeIf { it.identity !in retained }?.let { orphanActive = it }
        }
        orphanPending?.response?.cancel(CancellationException("Fullscreen authority changed."))
        orphanActive?.let {
            it.response.cancel(CancellationException("Fullscreen authority changed."))
            it.loader?.cancel(CancellationException("Fullscreen authority changed."))
        }
    }

    /**
     * Cancels both slots whatever their identity but keeps the cache.
     */
    fun pauseActiveAndPending() {
        val removedPending: Entry<T>?
        val cancelledActive: Entry<T>?
        synchronized(lock) {
            removedPending = pending
            pending = null
            cancelledActive = active
        }
        val cause = CancellationException("Fullscreen media resolution paused for scrolling.")
        removedPending?.response?.cancel(cause)
        cancelledActive?.let {
            it.response.cancel(cause)
            it.loader?.cancel(cause)
        }
    }

    /**
     * Clears every slot and the cache, then stops the worker and closes the channel.
     */
    fun cancel() {
        val doomed = synchronized(lock) {
            listOfNotNull(active, pending).also {
                active = null
                pending = null
                completed.clear()
            }
        }
        doomed.forEach {
            it.response.cancel(CancellationException("Fullscreen viewer closed."))
            it.loader?.cancel(CancellationException("Fullscreen viewer closed."))
        }
        worker.cancel()
        wakeups.cancel()
    }

    internal fun pendingCountForTesting(): Int = synchronized(lock) { pending?.let { 1 } ?: 0 }

    private fun finish(entry: Entry<T>, cache: Boolean, value: T?) {
        var wake = false
        synchronized(lock) {
            // The identity check keeps a late finish from clearing an entry that has since
            // replaced this one, or a slot that cancel already emptied.
            if (active !== entry) return
            active = null
            if (cache && value != null && !entry.response.isCancelled) {
                completed[entry.identity] = Completed(value)
                // Example: with the default limit of 32, the 33rd value evicts the oldest one. A
                // limit of zero or below still keeps one. Overwriting an existing key keeps its
                // place in the order.
                while (completed.size > completedLimit.coerceAtLeast(1)) {
                    completed.remove(completed.entries.first().key)
                }
            }
            wake = pending != null
        }
        if (wake) wakeups.trySend(Unit)
    }
}
