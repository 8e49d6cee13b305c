/*
 * Suspend callback that accepts an outbox message, reads nothing from it and yields null.
 */
package com.alnemex.android.chat

import com.alnemex.android.db.OutboxMessageEntity

private object ContextualOutboxBroadcasterLambda6 : suspend (OutboxMessageEntity) -> Any? {
    override suspend fun invoke(outboxMessage: OutboxMessageEntity): Any? =
        null
}
