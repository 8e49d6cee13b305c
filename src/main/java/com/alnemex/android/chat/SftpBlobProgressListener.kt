/*
 * Maps SSHJ copy progress for one file to Downloading events for the in-memory SFTP download.
 */
package com.alnemex.android.chat

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive
import net.schmizz.sshj.common.StreamCopier

/**
 * Inner StreamCopier.Listener for the per-file onProgress callback. Checks
 * coroutine cancellation through the captured `cancellationContext` before
 * each progress report.
 */
internal class SftpBlobProgressListener(
    private val cancellationContext: CoroutineContext,
    private val onProgress: (RelayDownloadProgressEvent) -> Unit,
    private val size: Long,
    private val total: Long,
) : StreamCopier.Listener {
    override fun reportProgress(transferred: Long) {
        cancellationContext.ensureActive()
        // The reported total is the file size if positive, else the overall total, raised to at
        // least transferred and at least 1. For example, size 0, total 0 and transferred 0 give 1,
        // while size 100 and transferred 150 give 150.
        val max = (size.takeIf { it > 0 } ?: total).coerceAtLeast(transferred.coerceAtLeast(1L))
        onProgress(
            RelayDownloadProgressEvent(
                downloadedBytes = transferred,
                totalBytes = max,
                phase = RelayDownloadPhase.Downloading,
            ),
        )
    }
}
