/*
 * Holds at most one pending request to open a direct or group chat from a push link, published as
 * a state flow. Each accepted offer clears the previous request's armed target in the shared
 * visibility coordinator, then stores a new request with a fresh id and an expiry twelve seconds
 * ahead on the monotonic clock. Consume removes the request by id, or by matching the peer or
 * group a screen shows.
 */
package com.alnemex.android.push

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object AlneMexPushChatNavigationInbox {
    const val exactTargetWaitMillis: Long = 12_000L

    private val nextRequestId = AtomicLong(0L)
    private val mutableRequests = MutableStateFlow<AlneMexPushChatNavigationRequest?>(null)
    val requests: StateFlow<AlneMexPushChatNavigationRequest?> = mutableRequests

    fun offer(link: AlneMexPushDeepLink) {
        // Other links are ignored and keep any pending request.
        if (!link.isDirectChatNotification && !link.isGroupChatNotification) return
        mutableRequests.value?.let { previous ->
            AlneMexPushChatNavigationVisibility.clear(previous.requestId)
        }
        mutableRequests.value = AlneMexPushChatNavigationRequest(
            requestId = nextRequestId.incrementAndGet(),
            link = link,
            expiresAtMonotonicMillis = AlneMexPushChatNavigationClock.monotonicMillis() + exactTargetWaitMillis,
        )
    }

    fun consume(requestId: Long) {
        mutableRequests.value?.let { request ->
            if (request.requestId == requestId && mutableRequests.compareAndSet(request, null)) {
                AlneMexPushChatNavigationVisibility.clear(requestId)
            }
        }
    }

    fun consumeIfTargetingDirectPeer(peerAddress: String?) {
        // Null or blank ids never match.
        val peer = peerAddress?.trim()?.takeIf { it.isNotEmpty() } ?: return
        val request = mutableRequests.value ?: return
        if (request.link.isDirectChatNotification && request.link.sender?.trim().equals(peer, ignoreCase = true)) {
            consume(request.requestId)
        }
    }

    fun consumeIfTargetingGroup(groupId: String?) {
        val normalizedGroupId = groupId?.trim()?.takeIf { it.isNotEmpty() } ?: return
        val request = mutableRequests.value ?: return
        if (request.link.isGroupChatNotification && request.link.groupId?.trim().equals(normalizedGroupId, ignoreCase = true)) {
            consume(request.requestId)
        }
    }
}
