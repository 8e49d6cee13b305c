/*
 * Finalizes an already accepted fast attachment send. It reloads the stored fast message row and
 * its attachment metadata by the stable ID. It checks both against the expected conversation,
 * wallets, creation time and prefit metadata. It binds any local media postimage under the "fast"
 * kind, and only then hands the ID to the callback.
 */
package com.alnemex.android.fast

import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.TimelineLocalMediaPostimage
import com.alnemex.android.db.bindOutboundTimelineMediaPostimage

internal class FastReferenceFinalizeLambda(
    private val useCase: FastReferenceSendUseCase,
    private val stableFastMessageId: String,
    private val conversation: ConversationEntity,
    private val senderWallet: String,
    private val receiverWallet: String,
    private val existingCreatedAtMillis: Long,
    private val prefitMetadata: FastAttachmentMetadata,
    private val localMediaPostimage: TimelineLocalMediaPostimage?,
    private val onFinalRowPrepared: (String) -> Unit,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // A missing row or metadata throws IllegalStateException with these codes, so nothing is
        // bound and the callback never fires.
        val row = checkNotNull(useCase.fastMessages.getByFastMessageId(stableFastMessageId)) {
            "accepted_attachment_fast_row_missing"
        }
        val metadata = checkNotNull(useCase.fastAttachments.getByFastMessageId(stableFastMessageId)) {
            "accepted_attachment_fast_metadata_missing"
        }
        useCase.requireMatchingExistingAcceptedAttachment(
            conversation,
            row,
            metadata,
            senderWallet,
            receiverWallet,
            existingCreatedAtMillis,
            prefitMetadata,
        )
        localMediaPostimage?.let { image ->
            bindOutboundTimelineMediaPostimage(
                useCase.database,
                "fast",
                stableFastMessageId,
                image,
                "accepted_attachment_fast",
            )
        }
        // This runs only after validation and any binding have succeeded.
        onFinalRowPrepared(stableFastMessageId)
    }
}
