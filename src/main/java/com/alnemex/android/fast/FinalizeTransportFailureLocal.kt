/*
 * Finalizes an outbound message after its transport send failed. Transient control messages are
 * deleted with their receipts. Other messages become Failed, and a reference attachment is marked
 * WakeFailed with a fixed error text.
 */
package com.alnemex.android.fast

internal suspend fun FastMessageRepository.finalizeTransportFailureLocal(
        handoff: FastLocalFinalizationHandoff
    ): FastLocalFinalization {
        val current =
            database.fastMessageDao().getByFastMessageId(handoff.fastMessageId)
                ?: return FastLocalFinalization.Applied
        if (!current.isOutboundOwnedBy(handoff)) return FastLocalFinalization.Deferred
        if (handoff.transientControl) {
            database.messageReceiptDao().deleteForFastMessageId(handoff.fastMessageId)
            return if (
                database.fastMessageDao().deleteByFastMessageId(handoff.fastMessageId) > 0
            ) {
                FastLocalFinalization.Applied
            } else {
                FastLocalFinalization.Deferred
            }
        }
        val changed =
            database.fastMessageDao().updateStatus(
                handoff.fastMessageId,
                FastMessageStatus.Failed.wireValue
            ) > 0
        // If the Failed update touched no row, the attachment is left untouched.
        if (!changed) return FastLocalFinalization.Deferred
        if (handoff.referenceAttachment) {
            // The row count of this update is ignored, so the result is Applied even when no
            // attachment row exists.
            database.fastAttachmentDao().updateStatus(
                fastMessageId = handoff.fastMessageId,
                status = FastAttachmentMaterializationStatus.WakeFailed.wireValue,
                errorMessage = "Fast wake konnte nicht gesendet werden.",
                updatedAtMillis = System.currentTimeMillis()
            )
        }
        return FastLocalFinalization.Applied
    }
