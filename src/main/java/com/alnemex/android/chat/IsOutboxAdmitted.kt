/*
 * Decides whether a queued outbox message may be broadcast by reading its stored row again and
 * then deferring to the use case's admission check.
 */
package com.alnemex.android.chat

import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.OutboxMessageEntity

private class IsOutboxAdmitted(private val useCase: ChatOutboxBroadcastUseCase, private val queuedMessage: OutboxMessageEntity, private val database: AlneMexDatabase, private val expectedOwner: ProcessOwnedSendExpectedOwner) {
    // Re-reads the stored row; only a message still pending locally can be admitted.
    suspend operator fun invoke(): Boolean {
        // A row that no longer exists yields false, so a deleted message is never admitted.
        val visible = useCase.outboxRepository.getById(queuedMessage.id) ?: return false
        if (visible.status != "pending_local") return false
        return useCase.isOutboxBroadcastAdmitted(database, queuedMessage, visible, expectedOwner)
    }
}
