/*
 * Writes a message's closing status through the guarded update. The two Boolean refs are read when
 * invoked, while the transaction id is fixed when the object is built.
 */
package com.alnemex.android.chat

import com.alnemex.android.db.OutboxMessageEntity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

private class MarkTerminalStatus(private val message: OutboxMessageEntity, private val terminalCommitted: Ref.BooleanRef, private val submittedTxId: String?, private val networkAttemptStarted: Ref.BooleanRef, private val authority: ProcessOwnedSendAuthority, private val useCase: ChatOutboxBroadcastUseCase) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // A commit gives submitted, and no txId with no network attempt gives pending_local.
        // Anything else, such as a txId without a commit, gives pending_verification.
        ChatOutboxBroadcastUseCase.updateStatusGuarded(authority, useCase, message.id, if (terminalCommitted.element) "submitted" else if (submittedTxId == null && !networkAttemptStarted.element) "pending_local" else "pending_verification")
    }
}
