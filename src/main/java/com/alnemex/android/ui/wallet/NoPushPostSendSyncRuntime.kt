/*
 * Process-wide channel: signal emits a post-send sync request for a peer, and collectors of
 * requests receive it.
 */
package com.alnemex.android.ui.wallet

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

internal object NoPushPostSendSyncRuntime {
    private val mutableRequests = MutableSharedFlow<NoPushPostSendSyncRequest>(extraBufferCapacity = 8)
    val requests: SharedFlow<NoPushPostSendSyncRequest> = mutableRequests.asSharedFlow()

    fun signal(peerAddress: String) {
        // Nothing is emitted when the fallback policy disallows running now, or when the trimmed
        // address is empty or starts with "group:".
        if (!NoPushFallbackSyncPolicy.canRunNow()) return
        val normalizedPeerAddress = peerAddress.trim()
            .takeIf { it.isNotEmpty() && !it.startsWith("group:") }
            ?: return
        // tryEmit never suspends; if subscribers fill the eight-slot buffer it returns false and
        // the request is lost.
        mutableRequests.tryEmit(
            NoPushPostSendSyncRequest(peerAddress = normalizedPeerAddress),
        )
    }
}
