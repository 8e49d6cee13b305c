package com.alnemex.android.chat

import com.alnemex.android.protocol.ParsedAlneMexChatPayload
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.util.Base64
import kotlinx.coroutines.ensureActive
import net.schmizz.sshj.sftp.OpenMode

class AlneMexRelayMediaClient {
    /**
     * Uploads an in-memory blob over SFTP, reporting progress after each chunk plus a final
     * full-size event.
     */
    internal fun putEncryptedBlobSFTP(
        uri: URI,
        encryptedBlob: ByteArray,
        username: String,
        password: String,
        cancellationContext: kotlin.coroutines.CoroutineContext,
        onProgress: (RelayUploadProgressEvent) -> Unit
    ) {
        if (username.trim().isEmpty()) {
            throw IllegalArgumentException("SFTP Relay Username fehlt.")
        }
        // Coerced to at least 1 so progress always has a non-zero total. An empty blob reports 0
        // of 1 until the final event reports 1 of 1.
        val totalBytes = encryptedBlob.size.toLong().coerceAtLeast(1L)

        withSftpClient(uri, username, password, totalBytes) { sftp ->
            var lastThrowable: Throwable? = null
            // Candidates are tried in order. A failure before open moves on to the next path, and
            // the first complete write ends the loop.
            for (remotePath in remotePathCandidates(uri)) {
                var opened = false
                try {
                    onProgress(RelayUploadProgressEvent(0L, totalBytes, RelayUploadPhase.Uploading))
                    val openStartedAt = System.nanoTime()
                    logRelayTiming("sftp_bytes_open_start", uri, endpoint = null, byteCount = totalBytes)
                    val remoteFile = sftp.open(remotePath, setOf(OpenMode.WRITE, OpenMode.CREAT, OpenMode.TRUNC))
                    opened = true
                    logRelayTiming("sftp_bytes_open_done", uri, endpoint = null, byteCount = totalBytes, startedAtNanos = openStartedAt)
                    try {
                        val writeStartedAt = System.nanoTime()
                        logRelayTiming("sftp_bytes_write_start", uri, endpoint = null, byteCount = totalBytes)
                        var offset = 0
                        while (offset < encryptedBlob.size) {
                            cancellationContext.ensureActive()
                            // Writes 64 KiB chunks and checks cancellation before each one. For
                            // example, 150,000 bytes go out as 65,536, 65,536 and 18,928.
                            val length = minOf(65_536, encryptedBlob.size - offset)
                            // The blob is written from remote position 0, so offset serves as both
                            // the remote file offset and the array index.
                            remoteFile.write(offset.toLong(), encryptedBlob, offset, length)
                            offset += length
                            onProgress(
                                RelayUploadProgressEvent(
                                    transferredBytes = offset.toLong(),
                                    totalBytes = totalBytes,
                                    phase = RelayUploadPhase.Uploading
                                )
                            )
                        }
                        logRelayTiming("sftp_bytes_write_done", uri, endpoint = null, byteCount = totalBytes, startedAtNanos = writeStartedAt)
                    } finally {
                        // The remote file is always closed; a failed close is logged and rethrown.
                        val closeStartedAt = System.nanoTime()
                        logRelayTiming("sftp_bytes_close_start", uri, endpoint = null, byteCount = totalBytes)
                        try {
                            remoteFile.close()
                            logRelayTiming("sftp_bytes_close_done", uri, endpoint = null, byteCount = totalBytes, startedAtNanos = closeStartedAt)
                        } catch (throwable: Throwable) {
                            logRelayTiming(
                                "sftp_bytes_close_failed",
                                uri,
                                endpoint = null,
                                byteCount = totalBytes,
                                startedAtNanos = closeStartedAt,
                                success = false,
                                details = relayTimingError(throwable),
                            )
                            throw throwable
                        }
                    }
                    onProgress(RelayUploadProgressEvent(totalBytes, totalBytes, RelayUploadPhase.Uploading))
                    // Leaves the whole withSftpClient block, so later candidates are never tried
                    // after a success.
                    return@withSftpClient
                } catch (throwable: Throwable) {
                    lastThrowable = throwable
                    // Runs before logging, so a cancellation can leave this block without a
                    // failed-attempt log entry.
                    throwIfCancellation(throwable)
                    logRelayTiming(
                        "sftp_bytes_attempt_failed",
                        uri,
                        endpoint = null,
                        byteCount = totalBytes,
                        success = false,
                        details = relayTimingError(throwable),
                    )
                    // Once a path has been opened with TRUNC, it may already be truncated or
                    // partly written, so the upload aborts instead of trying the next candidate.
                    if (opened) {
                        throw IllegalStateException("SFTP Upload fehlgeschlagen.", throwable)
                    }
                }
            }
            // Reached only when no candidate could be opened. If remotePathCandidates yields
            // nothing, the cause is null.
            throw IllegalStateException("SFTP Upload fehlgeschlagen.", lastThrowable)
        }
    }

    /**
     * Uploads a file with a single HTTP PUT. It does not retry, and any non-2xx status becomes an
     * IllegalStateException.
     */
    internal fun putEncryptedBlobFileHTTP(
        uri: URI,
        encryptedFile: File,
        username: String,
        password: String,
        cancellationContext: kotlin.coroutines.CoroutineContext,
        onProgress: (RelayUploadProgressEvent) -> Unit
    ) {
        val totalBytes = encryptedFile.length().coerceAtLeast(1L)
        val connection = (uri.toURL().openConnection() as HttpURLConnection).apply {
            requestMethod = "PUT"
            // Connect may take up to 30 s, and each read of the response may wait up to 120 s.
            connectTimeout = 30_000
            readTimeout = 120_000
            doOutput = true
            // Stream the body with its known length instead of buffering it.
            setFixedLengthStreamingMode(totalBytes)
            setRequestProperty("Content-Type", "application/octet-stream")
            val normalizedUsername = username.trim()
            // Authorization is sent only for a non-blank username. Both parts are trimmed, so "u "
            // and " p" become "u:p" before Base64 encoding.
            if (normalizedUsername.isNotEmpty()) {
                val token = "$normalizedUsername:${password.trim()}"
                setRequestProperty(
                    "Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(token.toByteArray(Charsets.UTF_8))
                )
            }
        }
        try {
            val writeStartedAt = System.nanoTime()
            logRelayTiming("http_file_write_start", uri, endpoint = null, byteCount = totalBytes)
            encryptedFile.inputStream().use { inputStream ->
                connection.outputStream.use { outputStream ->
                    val buffer = ByteArray(65_536)
                    var transferred = 0L
                    while (true) {
                        cancellationContext.ensureActive()
                        val read = inputStream.read(buffer)
                        if (read < 0) break
                        outputStream.write(buffer, 0, read)
                        transferred += read
                        onProgress(
                            RelayUploadProgressEvent(
                                transferredBytes = transferred,
                                totalBytes = totalBytes,
                                phase = RelayUploadPhase.Uploading
                            )
                        )
                    }
                }
            }
            logRelayTiming("http_file_write_done", uri, endpoint = null, byteCount = totalBytes, startedAtNanos = writeStartedAt)
            val responseStartedAt = System.nanoTime()
            // Read only after the body stream has been closed. This is where the server's status
            // is awaited.
            val responseCode = connection.responseCode
            logRelayTiming(
                "http_file_response",
                uri,
                endpoint = null,
                byteCount = totalBytes,
                startedAtNanos = responseStartedAt,
                success = responseCode in 200..299,
                details = "code=$responseCode",
            )
            if (responseCode !in 200..299) {
                // Attach a short excerpt of the response body to the error.
                val errorSnippet = runCatching {
                    // errorStream can be null, so it falls back to inputStream. runCatching turns
                    // any read failure into an empty snippet rather than masking the status error.
                    val stream = connection.errorStream ?: connection.inputStream
                    stream?.bufferedReader(Charsets.UTF_8)?.use { r ->
                        r.readText().take(200)
                    }
                }.getOrNull().orEmpty()
                // The message carries the status code and at most 200 characters of the body.
                throw IllegalStateException("Relay Upload fehlgeschlagen ($responseCode): $errorSnippet")
            }
        } finally {
            // Runs on success, error status and cancellation alike.
            connection.disconnect()
        }
    }

    /**
     * Same retry and abort rules as the in-memory SFTP upload, but streams from a local file.
     */
    internal fun putEncryptedBlobFileSFTP(
        uri: URI,
        encryptedFile: File,
        username: String,
        password: String,
        cancellationContext: kotlin.coroutines.CoroutineContext,
        onProgress: (RelayUploadProgressEvent) -> Unit
    ) {
        // SFTP needs a username. The HTTP upload sends no credentials when the username is blank.
        if (username.trim().isEmpty()) {
            throw IllegalArgumentException("SFTP Relay Username fehlt.")
        }
        val totalBytes = encryptedFile.length().coerceAtLeast(1L)

        withSftpClient(uri, username, password, totalBytes) { sftp ->
            var lastThrowable: Throwable? = null
            for (remotePath in remotePathCandidates(uri)) {
                var opened = false
                try {
                    onProgress(RelayUploadProgressEvent(0L, totalBytes, RelayUploadPhase.Uploading))
                    val openStartedAt = System.nanoTime()
                    logRelayTiming("sftp_file_open_start", uri, endpoint = null, byteCount = totalBytes)
                    val remoteFile = sftp.open(remotePath, setOf(OpenMode.WRITE, OpenMode.CREAT, OpenMode.TRUNC))
                    opened = true
                    logRelayTiming("sftp_file_open_done", uri, endpoint = null, byteCount = totalBytes, startedAtNanos = openStartedAt)
                    try {
                        val writeStartedAt = System.nanoTime()
                        logRelayTiming("sftp_file_write_start", uri, endpoint = null, byteCount = totalBytes)
                        encryptedFile.inputStream().use { inputStream ->
                            val buffer = ByteArray(65_536)
                            var transferred = 0L
                            while (true) {
                                cancellationContext.ensureActive()
                                val read = inputStream.read(buffer)
                                if (read < 0) break
                                // Reads may return fewer bytes than the buffer holds, so the
                                // remote offset follows the running total rather than a chunk
                                // count.
                                remoteFile.write(transferred, buffer, 0, read)
                                transferred += read
                                onProgress(
                                    RelayUploadProgressEvent(
                                        transferredBytes = transferred,
                                        totalBytes = totalBytes,
                                        phase = RelayUploadPhase.Uploading
                                    )
                                )
                            }
                        }
                        logRelayTiming("sftp_file_write_done", uri, endpoint = null, byteCount = totalBytes, startedAtNanos = writeStartedAt)
                    } finally {
                        // The remote file is always closed; a failed close is logged and rethrown.
                        val closeStartedAt = System.nanoTime()
                        logRelayTiming("sftp_file_close_start", uri, endpoint = null, byteCount = totalBytes)
                        try {
                            remoteFile.close()
                            logRelayTiming("sftp_file_close_done", uri, endpoint = null, byteCount = totalBytes, startedAtNanos = closeStartedAt)
                        } catch (throwable: Throwable) {
                            logRelayTiming(
                                "sftp_file_close_failed",
                                uri,
                                endpoint = null,
                                byteCount = totalBytes,
                                startedAtNanos = closeStartedAt,
                                success = false,
                                details = relayTimingError(throwable),
                            )
                            throw throwable
                        }
                    }
                    onProgress(RelayUploadProgressEvent(totalBytes, totalBytes, RelayUploadPhase.Uploading))
                    return@withSftpClient
                } catch (throwable: Throwable) {
                    lastThrowable = throwable
                    throwIfCancellation(throwable)
                    logRelayTiming(
                        "sftp_file_attempt_failed",
                        uri,
                        endpoint = null,
                        byteCount = totalBytes,
                        success = false,
                        details = relayTimingError(throwable),
                    )
                    if (opened) {
                        throw IllegalStateException("SFTP Upload fehlgeschlagen.", throwable)
                    }
                }
            }
            throw IllegalStateException("SFTP Upload fehlgeschlagen.", lastThrowable)
        }
    }

    private fun decodeInlinePayload(payload: ParsedAlneMexChatPayload): ByteArray {
        val inline = payload.inlineContentBase64
            ?: throw IllegalArgumentException("Inline-Anhang enthaelt keine Daten.")
        // Strips a data-URI prefix such as "data:image/png;base64,AAAA" to "AAAA". Without the
        // marker the whole string is decoded.
        val normalized = inline.substringAfter("base64,", inline)
        // The basic decoder throws IllegalArgumentException on characters outside the Base64
        // alphabet, including line breaks.
        return Base64.getDecoder().decode(normalized)
    }

}
