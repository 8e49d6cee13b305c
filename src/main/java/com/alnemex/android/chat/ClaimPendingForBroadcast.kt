/*
 * Asks the use case's outbox repository to claim the message's id for broadcast and passes back
 * its Boolean result unchanged.
 */
package com.alnemex.android.chat

import com.alnemex.android.db.OutboxMessageEntity

private class ClaimPendingForBroadcast(private val useCase: ChatOutboxBroadcastUseCase, private val message: OutboxMessageEntity) {
    suspend operator fun invoke(): Boolean {
        return useCase.outboxRepository.claimPendingForBroadcast(message.id)
    }
}
