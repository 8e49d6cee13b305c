package com.alnemex.android.chat

import kotlin.coroutines.CoroutineContext
import net.schmizz.sshj.common.StreamCopier
import net.schmizz.sshj.xfer.TransferListener

/**
 * Outer TransferListener for the SFTP blob download. Directory callbacks
 * return this listener; each file gets a [SftpBlobProgressListener].
 */
internal class SftpBlobTransferListener(
    private val cancellationContext: CoroutineContext,
    private val onProgress: (RelayDownloadProgressEvent) -> Unit,
    private val total: Long,
) : TransferListener {
    /**
     * Nested directories report through this same listener.
     */
    override fun directory(name: String): TransferListener = this
    /**
     * Each file gets a fresh listener holding its own reported size, with the overall total as
     * fallback.
     */
    override fun file(name: String, size: Long): StreamCopier.Listener =
        SftpBlobProgressListener(
            cancellationContext = cancellationContext,
            onProgress = onProgress,
            size = size,
            total = total,
        )
}
