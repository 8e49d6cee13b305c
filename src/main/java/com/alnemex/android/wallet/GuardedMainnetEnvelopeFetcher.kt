/*
 * Suspending fetch that takes an optional cached validator, a byte limit and a timeout.
 */
package com.alnemex.android.wallet

fun interface GuardedMainnetEnvelopeFetcher {
    suspend fun fetch(
        cachedValidator: String?,
        maximumBytes: Int,
        timeoutMillis: Long,
    ): GuardedMainnetEnvelopeFetchResult
}
