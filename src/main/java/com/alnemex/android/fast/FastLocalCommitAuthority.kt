/*
 * Commits an outgoing fast reference message locally in a fixed order: wallet check,
 * pending-message save guarded by the expected authority, pending attachment row, optional
 * timeline media binding, then the prepared-row callback. Each step runs only after the one before
 * it returns without throwing. A rejected save or a changed authority stops the commit before any
 * attachment row or postimage is written. The returned authority is always equal to the one passed
 * in.
 */
package com.alnemex.android.fast

import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.bindOutboundTimelineMediaPostimage
import com.alnemex.android.db.TimelineLocalMediaPostimage

internal class FastLocalCommitAuthority(
    private val validateWalletBeforeMutation: suspend () -> Unit,
    private val useCase: FastReferenceSendUseCase,
    private val conversation: ConversationEntity,
    private val sendEnvelope: FastMessageEnvelope,
    private val localPreviewText: String?,
    private val localSendAuthority: FastLocalFinalizationAuthority,
    private val metadata: FastAttachmentMetadata,
    private val createdAtMillis: Long,
    private val localMediaPostimage: TimelineLocalMediaPostimage?,
    private val onFinalRowPrepared: (String) -> Unit,
) {
    suspend operator fun invoke(): FastLocalFinalizationAuthority {
        // This runs before any write, so if it throws, nothing below is stored.
        validateWalletBeforeMutation()

        // The cast throws ClassCastException if fastMessages is not a FastMessageLocalStore.
        // Passing expectedAuthority lets the store refuse the save.
        val saveResult = (useCase.fastMessages as FastMessageLocalStore).saveOutboundPending(
            conversationId = conversation.id,
            envelope = sendEnvelope,
            localPreviewText = localPreviewText,
            expectedAuthority = localSendAuthority,
        )
        // A rejected save becomes an exception tagged with this step's name. A stored result
        // yields the authority the store now holds.
        val sendAuthority = when (saveResult) {
            FastLocalSaveResult.AuthorityRejected -> {
                throw FastLocalAuthorityRejectedException("save_outbound_reference")
            }
            is FastLocalSaveResult.Stored -> saveResult.authority
        }
        // A successful save must still report the expected authority. Any other value aborts
        // before the attachment row is written.
        if (sendAuthority != localSendAuthority) {
            throw IllegalStateException("Fast reference authority changed")
        }

        // The attachment row is keyed by the envelope's message id and stamped with the commit's
        // creation time.
        useCase.fastAttachments.upsertPendingReference(
            fastMessageId = sendEnvelope.fastMessageId,
            conversationId = conversation.id,
            direction = FastMessageDirection.Outbound,
            metadata = metadata,
            nowMillis = createdAtMillis,
        )
        localMediaPostimage?.let { postimage ->
            bindOutboundTimelineMediaPostimage(
                database = useCase.database,
                protocol = "fast",
                messageId = sendEnvelope.fastMessageId,
                postimage = postimage,
                source = "accepted_attachment_fast",
            )
        }
        // Called only after every row above is written, with the message id just committed.
        onFinalRowPrepared(sendEnvelope.fastMessageId)
        return sendAuthority
    }
}
