/*
 * Holds an outbox message, its local message id and an optional durable transaction id.
 */
package com.alnemex.android.chat

import com.alnemex.android.db.OutboxMessageEntity

internal data class AcceptedAttachmentChainIdempotencyMatch(
    val outboxMessage: OutboxMessageEntity,
    val localMessageId: Long,
    val durableTxId: String?
)
