/*
 * Uploads an attachment through the use case's uploader. It then returns the resulting payload
 * with the attachment's reply reference added.
 */
package com.alnemex.android.fast

import com.alnemex.android.chat.RelayUploadProgressEvent
import com.alnemex.android.protocol.AlneMexChatPayload

internal class FastUploadedReferencePayloadBuilder(
    private val useCase: FastReferenceSendUseCase,
    private val attachment: FastReferenceAttachment,
    private val onAttachmentUploadProgress: ((RelayUploadProgressEvent) -> Unit)?,
) {
    suspend operator fun invoke(): String {
        val attachmentPayload = useCase.attachmentUploader.uploadReferencePayload(
            attachment = attachment,
            onProgress = onAttachmentUploadProgress ?: {},
        )
        return AlneMexChatPayload.withOutgoingReplyReference(
            payload = attachmentPayload,
            reference = attachment.replyReference,
        )
    }
}
