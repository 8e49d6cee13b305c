/*
 * Wraps another outbox broadcaster so that a transport-state callback runs before each broadcast;
 * the delegate does the work, and its result is returned unchanged.
 */
package com.alnemex.android.chat

import com.alnemex.android.data.StoredWallet
import com.alnemex.android.db.OutboxMessageEntity

internal class TransportStateNotifyingBroadcaster(
    private val onTransportStateChanged: (Boolean) -> Unit,
    private val delegate: ChatOutboxMessageBroadcaster,
) : ChatOutboxMessageBroadcaster {
    override suspend fun broadcast(
        wallet: StoredWallet,
        outboxMessage: OutboxMessageEntity,
        onTransactionPrepared: suspend (String) -> Unit,
    ): ContextualOutboxBroadcastResult {
        // Only true is signalled here, even if the delegate then fails or throws.
        onTransportStateChanged(true)
        return delegate.broadcast(wallet, outboxMessage, onTransactionPrepared)
    }
}
