/*
 * Stores a submitted transaction id for an outbox message through the authority's mutate call. It
 * copies the id into the shared submittedTxId holder only when that call reports success.
 */
package com.alnemex.android.chat

import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.OutboxMessageEntity
import kotlin.jvm.internal.Ref

internal suspend inline fun recordSubmittedTxIdRecorded(
    authority: ProcessOwnedSendAuthority,
    submittedTxId: Ref.ObjectRef<String?>,
    normalizedTxId: String,
    useCase: ChatOutboxBroadcastUseCase,
    message: OutboxMessageEntity,
    database: AlneMexDatabase,
    queuedMessage: OutboxMessageEntity,
    expectedOwner: ProcessOwnedSendExpectedOwner,
    requiresLocalTxAttach: Ref.BooleanRef,
    hasLocalOutboundMessage: Ref.BooleanRef,
): Boolean {
    // The persisting call runs as the block of mutate under the operation name
    // outbox_message_submitted, and recorded holds mutate's Boolean result.
    val recorded = authority.mutate(
        operation = "outbox_message_submitted",
        block = {
            useCase.recordSubmittedTxIdPersisted(
                message = message,
                database = database,
                queuedMessage = queuedMessage,
                expectedOwner = expectedOwner,
                requiresLocalTxAttach = requiresLocalTxAttach,
                hasLocalOutboundMessage = hasLocalOutboundMessage,
                normalizedTxId = normalizedTxId,
            )
        },
    )
    // On false, submittedTxId keeps its earlier value, so this function never publishes an id that
    // was not stored.
    if (recorded) {
        submittedTxId.element = normalizedTxId
    }
    return recorded
}
