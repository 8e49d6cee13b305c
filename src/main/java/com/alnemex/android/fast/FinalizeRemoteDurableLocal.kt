/*
 * Finalizes a locally stored outbound message after its remote send is durable. Transient control
 * messages are deleted along with their receipts. Other messages move to Sent, and a reference
 * attachment then moves to PendingDownload. The result is Applied or Deferred, or a thrown
 * exception.
 */
package com.alnemex.android.fast

internal suspend fun FastMessageRepository.finalizeRemoteDurableLocal(
        handoff: FastLocalFinalizationHandoff
    ): FastLocalFinalization {
        val current =
            database.fastMessageDao().getByFastMessageId(handoff.fastMessageId)
                ?: return FastLocalFinalization.Applied
        // A row this handoff does not own is left for later rather than changed.
        if (!current.isOutboundOwnedBy(handoff)) return FastLocalFinalization.Deferred
        if (handoff.transientControl) {
            // Receipts are removed before the message, and only the message delete's row count
            // decides between Applied and Deferred.
            database.messageReceiptDao().deleteForFastMessageId(handoff.fastMessageId)
            return if (
                database.fastMessageDao().deleteByFastMessageId(handoff.fastMessageId) > 0
            ) {
                FastLocalFinalization.Applied
            } else {
                FastLocalFinalization.Deferred
            }
        }
        // For reference attachments, the attachment row must exist before anything is written;
        // otherwise nothing changes.
        if (handoff.referenceAttachment) {
            database.fastAttachmentDao().getByFastMessageId(handoff.fastMessageId)
                ?: return FastLocalFinalization.Deferred
        }
        val statusChanged =
            database.fastMessageDao().updateStatus(
                handoff.fastMessageId,
                FastMessageStatus.Sent.wireValue
            ) > 0
        if (!statusChanged) return FastLocalFinalization.Deferred
        if (!handoff.referenceAttachment) return FastLocalFinalization.Applied
        val attachmentChanged =
            database.fastAttachmentDao().updateStatus(
                fastMessageId = handoff.fastMessageId,
                status =
                    FastAttachmentMaterializationStatus.PendingDownload.wireValue,
                errorMessage = null,
                updatedAtMillis = System.currentTimeMillis()
            ) > 0
        // Here the message is already Sent, so a zero-row attachment update throws instead of
        // returning Deferred.
        if (!attachmentChanged) throw FastReferenceFinalizationRollback()
        return FastLocalFinalization.Applied
    }
