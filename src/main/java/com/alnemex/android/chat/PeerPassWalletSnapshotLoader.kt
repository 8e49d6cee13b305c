/*
 * Picks the larger of two fetch limits, each clamped to zero, and calls the supplied loader once
 * with it, or returns null instead when that limit is zero.
 */
package com.alnemex.android.chat

import kotlin.math.max

internal object PeerPassWalletSnapshotLoader {
    suspend fun loadOnce(
        contextualFetchLimit: Int,
        handshakeFetchLimit: Int,
        loadSnapshot: suspend (Int) -> IndexerChatSnapshot,
    ): IndexerChatSnapshot? {
        val normalizedFetchLimit = max(
            handshakeFetchLimit.coerceAtLeast(0),
            contextualFetchLimit.coerceAtLeast(0),
        )
        // For example, limits 3 and -2 load with 3, while -1 and 0 both clamp to 0 and return
        // null.
        if (normalizedFetchLimit <= 0) return null
        return loadSnapshot(normalizedFetchLimit)
    }
}
