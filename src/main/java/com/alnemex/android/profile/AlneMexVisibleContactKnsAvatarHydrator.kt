/*
 * Keeps one latest-wins request naming the contact owners visible under a wallet scope, and
 * refreshes their avatars in the background. updateInterests and removeInterests swap that request
 * atomically and post a conflated signal. A single coroutine started in init drains the request
 * owner by owner, checking before each owner that the request and the store's wallet scope still
 * match. claimAttempt limits each wallet and owner pair to one attempt per minute, and each
 * attempt refreshes at most twice. After a pass the owners are cleared, unless a newer request
 * arrived, which is then drained in turn.
 */
package com.alnemex.android.profile

import java.util.Locale
import android.content.Context
import android.util.Log
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch


/**
 * Owners past this count, after normalizing, are dropped from a request.
 */
internal const val maxVisibleContactKnsAvatarHydrationOwners = 24
internal const val visibleContactKnsAvatarImmediateRetryDelayMillis = 2000L
internal const val visibleContactKnsAvatarMaximumAttemptsPerEvent = 2
internal const val visibleContactKnsAvatarRetryIntervalMillis = 60000L

/**
 * Trims, lowercases with Locale.US, drops blank and "group:" entries, keeps first occurrences,
 * takes the first maximumCount, then sorts. For example, [" 0xB", "0xb", "group:1", "0xA"] gives
 * {"0xa", "0xb"}. Because take runs before sorting, input order decides which owners survive the
 * cap.
 */
internal fun boundedVisibleContactKnsAvatarOwners(
    stableOwnerAddresses: Collection<String>,
    maximumCount: Int = maxVisibleContactKnsAvatarHydrationOwners
): Set<String> {
    // A negative count throws IllegalArgumentException; zero yields an empty set.
    require(maximumCount >= 0)

    return stableOwnerAddresses.asSequence()
        .map { it.trim().lowercase(Locale.US) }
        .filter { it.isNotEmpty() && !it.startsWith("group:") }
        .distinct()
        .take(maximumCount)
        .toSortedSet()
}

/**
 * Each round stops early with false if no longer active, then refreshes and returns the result
 * unless a retry is allowed. With the cap at 2, a failed first round waits once, and the second
 * round's result is returned as is.
 */
internal suspend fun hydrateVisibleContactKnsAvatarOwner(
    isActive: () -> Boolean,
    cachedAvatarUrl: suspend () -> String?,
    refresh: suspend (Boolean) -> Boolean,
    waitBeforeRetry: suspend () -> Unit
): Boolean {
    for (attemptNumber in 1..visibleContactKnsAvatarMaximumAttemptsPerEvent) {
        if (!isActive()) return false
        // A missing or blank cached URL makes refresh run with true.
        val forceReloadImage = cachedAvatarUrl().isNullOrBlank()
        val materialized = refresh(forceReloadImage)
        if (!shouldRetryVisibleContactKnsAvatarHydration(attemptNumber, materialized)) {
            return materialized
        }
        waitBeforeRetry()
    }
    return false
}

/**
 * Due when never attempted (zero or less), when the clock went backwards, or after 60 s. For
 * example, previous 10_000 and now 69_999 is not due; now 70_000 is due.
 */
internal fun isVisibleContactKnsAvatarHydrationDue(
    previousAttemptAtMillis: Long,
    nowMillis: Long
): Boolean {
    return previousAttemptAtMillis <= 0L ||
        nowMillis < previousAttemptAtMillis ||
        nowMillis - previousAttemptAtMillis >= visibleContactKnsAvatarRetryIntervalMillis
}

/**
 * Retries only after a failure, and only for attempt numbers from 1 to one below the cap, so only
 * after the first attempt while the cap is 2.
 */
internal fun shouldRetryVisibleContactKnsAvatarHydration(
    completedAttempts: Int,
    materialized: Boolean
): Boolean {
    return !materialized &&
        completedAttempts in 1 until visibleContactKnsAvatarMaximumAttemptsPerEvent
}

object AlneMexVisibleContactKnsAvatarHydrator {
    private const val tag = "AlneMexVisibleKnsAvatar"
    private const val maxAttemptEntries = 4_096

    /**
     * SupervisorJob keeps one failed child from cancelling the scope and its drain loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val latestRequest = AtomicReference<Request?>()
    /**
     * Several sends fold into one pending wake-up, so trySend does not fail for lack of room; the
     * drain reads latestRequest itself.
     */
    private val signals = Channel<Unit>(Channel.CONFLATED)
    private val attemptLock = Any()
    /**
     * Keyed by wallet scope and owner, guarded by attemptLock; the map keeps insertion order,
     * which is what eviction relies on.
     */
    private val lastAttemptAtByOwner = mutableMapOf<String, Long>()

    init {
        // A single consumer means drain passes never overlap.
        scope.launch {
            for (ignored in signals) {
                drainLatestRequest()
            }
        }
    }

    fun updateInterests(
        context: Context,
        consumerToken: Any,
        walletAddress: String?,
        stableOwnerAddresses: Collection<String>,
    ) {
        // A null or blank wallet address withdraws this consumer's interest.
        val normalizedScope = walletAddress?.trim()?.lowercase(Locale.US)?.takeIf(String::isNotEmpty)
        if (normalizedScope == null) {
            removeInterests(consumerToken)
            return
        }
        val request = Request(
            appContext = context.applicationContext,
            consumerToken = consumerToken,
            walletScope = normalizedScope,
            owners = boundedVisibleContactKnsAvatarOwners(stableOwnerAddresses),
        )
        // Compare-and-set loop; an equal request returns without signalling.
        while (true) {
            val current = latestRequest.get()
            if (current == request) return
            if (latestRequest.compareAndSet(current, request)) {
                signals.trySend(Unit)
                return
            }
        }
    }

    fun removeInterests(consumerToken: Any) {
        while (true) {
            val current = latestRequest.get()
            // Only the consumer that owns the current request, matched by identity, can clear it.
            if (current == null || current.consumerToken !== consumerToken) return
            // Keeps the scope and token but empties the owners, so a running pass skips every
            // remaining owner.
            if (latestRequest.compareAndSet(current, current.copy(owners = emptySet()))) {
                signals.trySend(Unit)
                return
            }
        }
    }

    private suspend fun drainLatestRequest() {
        // The request is read only after this returns, so updates made while waiting are picked
        // up.
        AlneMexProfileAvatarSnapshotRuntime.awaitFirstOverviewFrame()
        var request = latestRequest.get() ?: return

        while (true) {
            val currentRequest = request
            val store = AlneMexProfileStore(currentRequest.appContext)
            val materializer = AlneMexKnsAvatarMaterializer(currentRequest.appContext)
            val client = KnsProfileClient(currentRequest.appContext)

            for (owner in currentRequest.owners) {
                val current = latestRequest.get()
                // Stop this pass once the interest moves to another wallet or consumer or is
                // withdrawn; a newer consumer's pass then claims the owners left.
                if (current == null || current.walletScope != currentRequest.walletScope) break
                if (current.consumerToken !== currentRequest.consumerToken) break
                // Owners dropped from the newest request are skipped, but the pass goes on with
                // the rest.
                if (!current.owners.contains(owner)) continue
                if (
                    store.currentWalletScopeOrNull()
                        ?.trim()
                        ?.lowercase(Locale.US) != currentRequest.walletScope
                ) {
                    break
                }
                // The claim is recorded before hydrating, so even a failed hydration blocks that
                // owner for a minute.
                if (!claimAttempt(currentRequest.walletScope, owner, System.currentTimeMillis())) continue

                hydrateVisibleContactKnsAvatarOwner(
                    {
                        val latest = latestRequest.get()
                        val storeScope = store
                            .currentWalletScopeOrNull()
                            ?.trim()
                            ?.lowercase(Locale.US)
                        latest != null &&
                            latest.consumerToken === currentRequest.consumerToken &&
                            latest.walletScope == currentRequest.walletScope &&
                            latest.owners.contains(owner) &&
                            storeScope == currentRequest.walletScope
                    },
                    {
                        client.cached(owner)?.profileAvatarUrl
                    },
                    { forceRefresh ->
                        runCatching {
                            materializer.refresh(
                                stableContactAddress = owner,
                                forceRevalidate = forceRefresh,
                            )
                        }.getOrElse { error ->
                            if (error is CancellationException) throw error
                            Log.w(tag, "Visible KNS avatar hydration failed", error)
                            false
                        }
                    },
                    { delay(2_000L) },
                )
            }

            // Clear the drained owners unless a newer request replaced this one meanwhile.
            if (latestRequest.compareAndSet(currentRequest, currentRequest.copy(owners = emptySet()))) {
                return
            }
            // A newer request replaced this one, so it is drained next; null ends the loop.
            request = latestRequest.get() ?: return
        }
    }

    private fun claimAttempt(
        walletScope: String,
        ownerWalletAddress: String,
        nowMillis: Long,
    ): Boolean = synchronized(attemptLock) {
        // The separator character keeps scope and owner apart within one string key.
        val key = "$walletScope\u0000$ownerWalletAddress"
        val lastAttemptAt = lastAttemptAtByOwner[key] ?: 0L
        if (!isVisibleContactKnsAvatarHydrationDue(lastAttemptAt, nowMillis)) return false

        lastAttemptAtByOwner[key] = nowMillis
        // Evicts from the front of insertion order until the map holds at most 4,096 entries.
        while (lastAttemptAtByOwner.size > maxAttemptEntries) {
            val eldestKey = lastAttemptAtByOwner.entries.firstOrNull()?.key ?: break
            lastAttemptAtByOwner.remove(eldestKey)
        }
        true
    }

    /**
     * Equality over all four fields lets updateInterests skip identical updates.
     */
    private data class Request(
        val appContext: Context,
        val consumerToken: Any,
        val walletScope: String,
        val owners: Set<String>,
    )
}
