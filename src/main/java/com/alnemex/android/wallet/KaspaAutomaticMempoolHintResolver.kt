/*
 * Fetches the mempool size as an optional hint on the IO dispatcher. It returns null when there is
 * no source, the timeout is not positive, the timeout elapses, or the source throws. Negative
 * sizes are clamped to 0.
 */
package com.alnemex.android.wallet

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

object KaspaAutomaticMempoolHintResolver {

    suspend fun fetchOptional(
        source: KaspaMempoolInfoSource?,
        timeoutMillis: Long = 1_500L,
    ): Long? {
        if (source == null || timeoutMillis <= 0L) return null
        return withContext(Dispatchers.IO) {
            try {
                withTimeoutOrNull(timeoutMillis) {
                    source.fetchMempoolSize().coerceAtLeast(0L)
                }
            } catch (cancelled: CancellationException) {
                // Rethrown so that cancellation of the caller still propagates instead of turning
                // into null.
                throw cancelled
            } catch (ignored: Throwable) {
                null
            }
        }
    }
}
