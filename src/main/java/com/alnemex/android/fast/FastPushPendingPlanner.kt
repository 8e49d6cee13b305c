/*
 * Turns a receive-watch registration plan into one fetch target per route registration, then asks
 * the transport for pending wakes target by target. Successful responses are pooled and failed
 * ones become per-target failure entries. A cancellation anywhere in an error's cause chain is
 * rethrown instead of recorded. The pooled wakes are deduplicated by fast message id before the
 * result is returned.
 */
package com.alnemex.android.fast

import com.alnemex.android.wallet.WalletV2ReceiveWatchRegistrationPlan
import java.util.concurrent.CancellationException

internal object FastPushPendingPlanner {
    fun receiveWatchTargets(
        plan: WalletV2ReceiveWatchRegistrationPlan,
        nowMillis: Long
    ): List<FastPushPendingTarget> {
        val scope = FastReceiveWatchRegistrationPlanner.receiveWatchScope(plan, nowMillis)
        return scope.routeRegistrations.map { route ->
            FastPushPendingTarget(
                source = route.source,
                wallet = route.wallet,
                aliases = route.aliases
            )
        }
    }

    /**
     * Keeps the first wake for each fastMessageId in original order, so ids [a, b, a] yield [a,
     * b].
     */
    fun deduplicateWakes(wakes: List<FastPushPendingWake>): List<FastPushPendingWake> {
        return wakes.distinctBy { it.fastMessageId }
    }

    suspend fun fetchDeduplicated(
        targets: List<FastPushPendingTarget>,
        client: FastPushPendingTransport,
        shouldContinue: suspend () -> Boolean = { true }
    ): FastPushPendingFetchResult {
        val wakes = mutableListOf<FastPushPendingWake>()
        val failures = mutableListOf<FastPushPendingFetchFailure>()
        // Targets with no aliases are skipped: they get no request and no failure entry.
        for (target in targets.filter { it.aliases.isNotEmpty() }) {
            // Stop fetching the remaining targets once the caller no longer wants to continue.
            if (!shouldContinue()) {
                break
            }
            // A failing target is recorded and the loop moves on, so one bad route does not stop
            // the rest.
            runCatching {
                client.pendingWakes(
                    FastPushPendingRequest(
                        wallet = target.wallet,
                        routeAliases = target.aliases
                    )
                )
            }.onSuccess { fetched ->
                wakes += fetched
            }.onFailure { error ->
                throwIfFastPushPendingCancellation(error)
                failures += FastPushPendingFetchFailure(target, error)
            }
        }
        return FastPushPendingFetchResult(
            wakes = deduplicateWakes(wakes),
            failures = failures
        )
    }
}

/**
 * Rethrows the first CancellationException found in the cause chain, so a wrapped cancellation
 * still aborts the coroutine rather than becoming a failure.
 */
internal fun throwIfFastPushPendingCancellation(error: Throwable) {
    var current: Throwable? = error
    while (current != null) {
        if (current is CancellationException) {
            throw current
        }
        // Stops on a self-referencing cause, which would otherwise loop forever.
        if (current.cause === current) {
            break
        }
        current = current.cause
    }
}
