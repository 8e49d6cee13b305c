package com.alnemex.android.ui.wallet

import com.alnemex.android.chat.RelayDownloadProgressEvent
import com.alnemex.android.protocol.ParsedAlneMexChatPayload
import java.io.File

/**
 * Downloads the attachment and prepares its cache file through the relay media client.
 */
internal class ChatAttachmentCacheResolver(
    private val controller: ChatAttachmentController,
    private val parsedPayload: ParsedAlneMexChatPayload,
    private val publishProgress: (RelayDownloadProgressEvent) -> Unit
) {
    /**
     * Passes the application context rather than controller.context itself; each download progress
     * event is handed on to publishProgress.
     */
    suspend fun resolve(): File = controller.mediaClient.resolveAttachmentToCache(controller.context.applicationContext, parsedPayload, true, publishProgress)
}
