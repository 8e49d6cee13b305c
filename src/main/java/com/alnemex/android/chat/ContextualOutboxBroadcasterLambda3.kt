/*
 * Suspend handler taking an outbox message and a sender address; it uses neither and returns null.
 */
package com.alnemex.android.chat

import com.alnemex.android.db.OutboxMessageEntity

private object ContextualOutboxBroadcasterLambda3 : suspend (OutboxMessageEntity, String) -> Any? {
    override suspend fun invoke(outboxMessage: OutboxMessageEntity, senderAddress: String): Any? =
        null
}
