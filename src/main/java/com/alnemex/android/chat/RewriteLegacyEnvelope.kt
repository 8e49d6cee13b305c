/*
 * Passes the failure and the message to the use case's legacy envelope rewrite and returns its
 * Boolean. The payload-type ref is read only when invoked.
 */
package com.alnemex.android.chat

import com.alnemex.android.db.OutboxMessageEntity
import kotlin.jvm.internal.Ref

private class RewriteLegacyEnvelope(
    private val useCase: ChatOutboxBroadcastUseCase,
    private val throwable: Throwable,
    private val message: OutboxMessageEntity,
    private val localOutboundPayloadType: Ref.ObjectRef<String?>
) {
    suspend operator fun invoke(): Boolean {
        return useCase.rewriteLegacyRecipientTextEnvelopeIfNeeded(throwable, message, localOutboundPayloadType.element)
    }
}
