/*
 * Records inbound traffic with the outbox coordinator, using the tag "push:" followed by the
 * payload type.
 */
package com.alnemex.android.push

import com.alnemex.android.chat.OutboxTrafficCoordinator

internal suspend fun recordPushInbound(payload: AlneMexPushPayload) {
    OutboxTrafficCoordinator.recordInbound("push:${payload.type}")
}
