/*
 * Takes a non-blocking exclusive file lock for a recovery job id; close releases the lock, then
 * the stream, ignoring a failure in either.
 */
package com.alnemex.android.ui.wallet

import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.nio.channels.FileLock

internal class ChatAcceptedAttachmentJobLock private constructor(
    internal val jobId: String,
    private val stream: FileOutputStream,
    private val lock: FileLock
) : Closeable {
    override fun close() {
        runCatching { lock.release() }
        runCatching { stream.close() }
    }

    companion object {
        fun tryAcquire(jobId: String, file: File): ChatAcceptedAttachmentJobLock? {
            requireValidRecoveryJobId(jobId)
            file.parentFile?.mkdirs()
            // Append mode keeps an existing lock file's contents intact.
            val stream = FileOutputStream(file, true)
            // If the lock is held elsewhere or locking fails, the result is null and the stream is
            // closed first.
            val lock = runCatching { stream.channel.tryLock() }.getOrNull()
            if (lock == null) {
                stream.close()
                return null
            }
            return ChatAcceptedAttachmentJobLock(jobId, stream, lock)
        }
    }
}
