/*
 * Abstracts broadcasting an outbox message from a stored wallet, with submitted transaction ids
 * passed to a suspending callback.
 */
package com.alnemex.android.chat

import com.alnemex.android.data.StoredWallet
import com.alnemex.android.db.OutboxMessageEntity

interface ChatOutboxMessageBroadcaster {
    suspend fun broadcast(
        wallet: StoredWallet,
        message: OutboxMessageEntity,
        onSubmittedTxId: suspend (String) -> Unit
    ): ContextualOutboxBroadcastResult
}
