/*
 * Hands progress reporting out to one listener per copied file, all sharing one cancellation
 * context and callback.
 */
package com.alnemex.android.chat

import kotlin.coroutines.CoroutineContext
import net.schmizz.sshj.common.StreamCopier
import net.schmizz.sshj.xfer.TransferListener

/** Outer TransferListener for the file-output SFTP download; each file gets a [SftpFileProgressListener]. */
internal class SftpFileTransferListener(
    private val cancellationContext: CoroutineContext,
    private val onProgress: (RelayDownloadProgressEvent) -> Unit,
    private val total: Long,
) : TransferListener {
    /**
     * Nested directories reuse this same listener, so every file below them still reports against
     * the same overall total.
     */
    override fun directory(name: String): TransferListener = this
    override fun file(name: String, size: Long): StreamCopier.Listener =
        SftpFileProgressListener(
            cancellationContext = cancellationContext,
            onProgress = onProgress,
            size = size,
            total = total,
        )
}
