/*
 * Runs the relay media download for one payload on Dispatchers.IO and returns the cache file.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.chat.RelayDownloadProgressEvent
import com.alnemex.android.protocol.ParsedAlneMexChatPayload
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the attachment cache resolution on the I/O dispatcher.
 */
internal class ChatAttachmentResolveStep(
    private val controller: ChatAttachmentController,
    private val parsedPayload: ParsedAlneMexChatPayload
) {
    /**
     * withContext returns the resolver's file or rethrows its exception in the caller, and
     * cancelling the caller cancels this block.
     */
    suspend operator fun invoke(publishProgress: (RelayDownloadProgressEvent) -> Unit): File = withContext(Dispatchers.IO) {
        ChatAttachmentCacheResolver(controller, parsedPayload, publishProgress).resolve()
    }
}
