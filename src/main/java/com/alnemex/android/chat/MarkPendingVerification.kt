/*
 * Moves the message to pending_verification through the use case's guarded status update, which
 * receives the send authority along with the message id.
 */
package com.alnemex.android.chat

import com.alnemex.android.db.OutboxMessageEntity
import kotlinx.coroutines.CoroutineScope

private class MarkPendingVerification(
    private val message: OutboxMessageEntity,
    private val authority: ProcessOwnedSendAuthority,
    private val useCase: ChatOutboxBroadcastUseCase
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        ChatOutboxBroadcastUseCase.updateStatusGuarded(authority, useCase, message.id, "pending_verification")
    }
}
