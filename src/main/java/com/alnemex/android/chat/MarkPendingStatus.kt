package com.alnemex.android.chat

import com.alnemex.android.db.OutboxMessageEntity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

private class MarkPendingStatus(private val message: OutboxMessageEntity, private val submittedTxId: Ref.ObjectRef<String?>, private val networkAttemptStarted: Ref.BooleanRef, private val authority: ProcessOwnedSendAuthority, private val useCase: ChatOutboxBroadcastUseCase) {
    // The message stays local only while no transaction id exists and no network attempt has begun.
    suspend operator fun invoke(scope: CoroutineScope) {
        // Both refs are read only when invoked, so a transaction id or attempt flag set after
        // construction still changes the status.
        ChatOutboxBroadcastUseCase.updateStatusGuarded(authority, useCase, message.id, if (submittedTxId.element == null && !networkAttemptStarted.element) "pending_local" else "pending_verification")
    }
}
