/*
 * Runs a fixed series of outbox, message and receipt repair steps in order, each awaited before
 * the next, so an exception stops the remaining steps.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.chat.PendingOutboxRetryPolicy
import com.alnemex.android.db.MessageReceiptRepository
import com.alnemex.android.db.MessageRepository
import com.alnemex.android.db.OutboxRepository

internal suspend fun runOutboxCleanup(
    outboxRepository: OutboxRepository,
    pendingOutboxRetryPolicy: PendingOutboxRetryPolicy,
    messageRepository: MessageRepository,
    messageReceiptRepository: MessageReceiptRepository,
) {
    outboxRepository.cleanupRestoredTransportDebris()
    outboxRepository.resetInterruptedBroadcasts()
    outboxRepository.resetRecentStale(1_800_000L)
    outboxRepository.markOldSilentContextualStale(45_000L)
    // Only this threshold comes from the retry policy; the other ages are fixed in this function.
    outboxRepository.markStalePending(pendingOutboxRetryPolicy.maxPendingAgeMillis)
    messageRepository.deleteStaleOutboundMessagesWithoutOutbox(1_800_000L)
    messageReceiptRepository.repairConversationIdsFromTargetMessages()
    messageReceiptRepository.deleteReceiptsWithoutOutboundTarget()
}
