/*
 * Carries one enqueued contextual chat outbox message and its stored wallet; the local id, durable
 * transaction id and compatibility fields are optional and default to null.
 */
package com.alnemex.android.chat

import com.alnemex.android.data.StoredWallet
import com.alnemex.android.db.OutboxMessageEntity

internal data class EnqueuedContextualChatPayload(
    val outboxMessage: OutboxMessageEntity,
    val wallet: StoredWallet,
    val localMessageId: Long? = null,
    val durableTxId: String? = null,
    val compatibilityRoute: String? = null,
    val compatibilityReason: String? = null,
    val compatibilityAlias: String? = null,
)
