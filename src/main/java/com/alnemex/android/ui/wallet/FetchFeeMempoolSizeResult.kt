/*
 * Fetches the mempool size as a Result: a thrown error becomes a failure, and no reply within
 * 10,000 ms gives success holding null.
 */
package com.alnemex.android.ui.wallet

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun fetchFeeMempoolSizeResult(): Result<Long?> {
    return kotlin.runCatching {
        withTimeoutOrNull(10_000) {
            fetchFeeMempoolSize()
        }
    }
}
