/*
 * Builds the local timeline media postimage for an outgoing fast attachment. It resolves the path
 * where the relay media client expects this attachment, copies the source file there if it lives
 * elsewhere, and then prepares a postimage from the reference payload, preview bytes, local path
 * and visual size. A null result from preparation is turned into an IllegalStateException.
 */
package com.alnemex.android.fast

import com.alnemex.android.chat.AlneMexRelayMediaClient
import com.alnemex.android.db.TimelineLocalMediaPostimage
import com.alnemex.android.db.prepareTimelineLocalMediaPostimage
import com.alnemex.android.protocol.ParsedAlneMexChatPayload

internal class FastLocalMediaPostimageBuilder(
    private val useCase: FastReferenceSendUseCase,
    private val prefitParsedAttachment: ParsedAlneMexChatPayload,
    private val attachment: FastReferenceAttachment,
    private val attachmentReferencePayload: String,
) {
    operator fun invoke(): TimelineLocalMediaPostimage {
        // The path is derived from the parsed payload as it was before fitting, not from the final
        // reference payload.
        val localFile = AlneMexRelayMediaClient().localAttachmentFile(
            context = useCase.walletRepository.applicationContext,
            payload = prefitParsedAttachment,
        )
        // Place a copy of the source file where the relay media client expects it locally.
        if (localFile.absolutePath != attachment.sourceFile.absolutePath) {
            // The result of mkdirs is ignored. With overwrite = true, any file already at the
            // target path is replaced.
            localFile.parentFile?.mkdirs()
            attachment.sourceFile.copyTo(localFile, overwrite = true)
        }
        return prepareTimelineLocalMediaPostimage(
            payload = attachmentReferencePayload,
            previewBytes = attachment.previewBytes,
            localMediaPath = localFile.absolutePath,
            widthPx = attachment.visualWidthPx,
            heightPx = attachment.visualHeightPx,
        ) ?: throw IllegalStateException("accepted_attachment_fast_visual_postimage")
    }
}
