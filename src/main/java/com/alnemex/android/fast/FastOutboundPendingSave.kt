/*
 * Writes one outbound envelope as a Pending row with no received or read time, keeping the
 * envelope's own sender and receiver. It then reports the row stored under the captured authority.
 * saveOutboundPending runs it inside the authority-guarded mutate block. When asked, it also
 * advances the conversation's last activity to the envelope's creation time, after the row is
 * written.
 */
package com.alnemex.android.fast

import com.alnemex.android.wallet.DirectChatLocalAuthorityToken

internal class FastOutboundPendingSave(
    private val repository: FastMessageRepository,
    private val envelope: FastMessageEnvelope,
    private val conversationId: String,
    private val localPreviewText: String?,
    private val updateConversationActivity: Boolean,
    private val capturedAuthority: DirectChatLocalAuthorityToken
) {
    suspend operator fun invoke(): FastLocalSaveResult {
        repository.database.fastMessageDao().upsert(
            envelope.toEntity(
                conversationId = conversationId,
                direction = FastMessageDirection.Outbound,
                status = FastMessageStatus.Pending,
                localPreviewText = localPreviewText,
                receivedAtMillis = null,
                readAtMillis = null
            )
        )
        if (updateConversationActivity) {
            repository.touchExistingConversationActivity(
                conversationId,
                envelope.createdAtMillis
            )
        }
        return FastLocalSaveResult.Stored(capturedAuthority.toFastLocalFinalizationAuthority())
    }
}
