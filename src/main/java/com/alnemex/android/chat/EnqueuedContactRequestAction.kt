/*
 * Bundles the outbox message entities enqueued for a contact request with its stored wallet.
 */
package com.alnemex.android.chat

import com.alnemex.android.data.StoredWallet
import com.alnemex.android.db.OutboxMessageEntity

internal data class EnqueuedContactRequestAction(
    val outboxMessages: List<OutboxMessageEntity>,
    val wallet: StoredWallet,
)
