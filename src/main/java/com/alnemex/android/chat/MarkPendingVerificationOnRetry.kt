/*
 * Moves the message to pending_verification by calling the use case's updateStatusGuarded with the
 * send authority, the use case itself and the message id.
 */
package com.alnemex.android.chat

import com.alnemex.android.db.OutboxMessageEntity
import kotlinx.coroutines.CoroutineScope

private class MarkPendingVerificationOnRetry(
    private val message: OutboxMessageEntity,
    private val authority: ProcessOwnedSendAuthority,
    private val useCase: ChatOutboxBroadcastUseCase
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        ChatOutboxBroadcastUseCase.updateStatusGuarded(authority, useCase, message.id, "pending_verification")
    }
}
