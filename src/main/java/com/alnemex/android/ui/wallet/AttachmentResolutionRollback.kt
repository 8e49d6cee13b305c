/*
 * Undoes a cancelled attachment resolution by passing the recorded rollback snapshot to the SQL
 * rollback for this message's id.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.MessageEntity
import com.alnemex.android.db.TimelinePayloadPresentationEntity

import kotlin.jvm.internal.Ref

internal suspend fun ChatAttachmentController.rollbackCancelledAttachmentResolution(
    cancellationRollback: Ref.ObjectRef<ChatAttachmentResolutionRollbackSnapshot?>,
    message: MessageEntity,
    expected: TimelinePayloadPresentationEntity,
    onStateChanged: (AttachmentBubbleState) -> Unit
) {
    // A null element means no snapshot was taken, so nothing is rolled back.
    cancellationRollback.element?.let {
        rollbackCancelledSqlAttachmentResolution(message.id, expected, it, onStateChanged)
    }
}
