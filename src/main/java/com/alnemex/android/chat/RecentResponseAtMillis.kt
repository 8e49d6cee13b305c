/*
 * Reads the conversation's latest inbound message time inside sendAuthority.external, labelled
 * "outbox_recent_response"; the inner lookup gives 0 when there is none.
 */
package com.alnemex.android.chat

import com.alnemex.android.db.OutboxMessageEntity

internal suspend fun ChatOutboxBroadcastUseCase.recentResponseAtMillis(
    sendAuthority: ProcessOwnedSendAuthority,
    outboxMessage: OutboxMessageEntity,
): Long = sendAuthority.external("outbox_recent_response") {
    latestInboundMessageAtMillis(
        outboxMessage = outboxMessage,
    )
}
