/*
 * A single suspending check, implementable by a lambda since it is a fun interface, answering
 * whether a transaction for an outbox message was accepted.
 */
package com.alnemex.android.chat

import com.alnemex.android.db.OutboxMessageEntity

internal fun interface ContextualOutboxAcceptanceVerifier {
    suspend fun verifyAccepted(
        txId: String,
        senderAddress: String,
        message: OutboxMessageEntity
    ): Boolean
}
