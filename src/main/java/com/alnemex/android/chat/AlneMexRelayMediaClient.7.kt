package com.alnemex.android.chat

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import net.schmizz.sshj.common.StreamCopier
import net.schmizz.sshj.xfer.TransferListener

class AlneMexRelayMediaClient {
    private suspend fun getEncryptedBlobSingleAttempt(
        downloadUrl: String,
        relayUser: String,
        relayPassword: String,
        expectedSizeBytes: Long?,
        onProgress: (RelayDownloadProgressEvent) -> Unit,
    ): ByteArray = withContext(Dispatchers.IO) {
        // A job that is already cancelled stops here, before any URL parsing or network work.
        coroutineContext.ensureActive()
        val relayUrl = URI.create(downloadUrl)
        // Scheme matching ignores case. A URL without a scheme falls through to the unsupported
        // case.
        when (relayUrl.scheme?.lowercase(Locale.ROOT)) {
            "http", "https" -> getEncryptedBlobHTTP(relayUrl, relayUser, relayPassword, expectedSizeBytes, coroutineContext, onProgress)
            "sftp" -> getEncryptedBlobSFTP(relayUrl, relayUser, relayPassword, expectedSizeBytes, coroutineContext, onProgress)
            else -> throw IllegalArgumentException("Nicht unterstützte Relay-Download-URL: $downloadUrl")
        }
    }

    private suspend fun getEncryptedBlobFile(
        downloadUrl: String,
        relayUser: String,
        relayPassword: String,
        expectedSizeBytes: Long?,
        onProgress: (RelayDownloadProgressEvent) -> Unit,
    ): File = withContext(Dispatchers.IO) {
        coroutineContext.ensureActive()
        val relayUrl = URI.create(downloadUrl)
        when (relayUrl.scheme?.lowercase(Locale.ROOT)) {
            "http", "https" -> getEncryptedBlobFileHTTP(
                relayUrl,
                relayUser,
                relayPassword,
                expectedSizeBytes,
                coroutineContext,
                onProgress,
            )
            "sftp" -> getEncryptedBlobFileSFTP(
                relayUrl,
                relayUser,
                relayPassword,
                expectedSizeBytes,
                coroutineContext,
                onProgress,
            )
            else -> throw IllegalArgumentException("Nicht unterstützte Relay-Download-URL: $downloadUrl")
        }
    }

    @Throws(IOException::class)
    private fun getEncryptedBlobHTTP(
        uri: URI,
        relayUser: String,
        relayPassword: String,
        expectedSizeBytes: Long?,
        cancellationContext: kotlin.coroutines.CoroutineContext,
        onProgress: (RelayDownloadProgressEvent) -> Unit,
    ): ByteArray {
        val connection = uri.toURL().openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 30_000
        connection.readTimeout = 120_000
        val trimmedUser = relayUser.trim()
        // Both parts are trimmed, and Basic auth is sent only for a non-blank username. A blank
        // username sends no credentials, even if a password is set.
        if (trimmedUser.isNotEmpty()) {
            val credentials = "$trimmedUser:${relayPassword.trim()}".toByteArray(Charsets.UTF_8)
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials))
        }
        // If the job is cancelled, the handler disconnects the connection from outside. A read
        // blocked on the socket then fails at once instead of waiting for the 120 s read timeout.
        val cancellationHandle = cancellationContext[Job]?.invokeOnCompletion { cause ->
            if (cause is CancellationException) connection.disconnect()
        }
        try {
            val code = connection.responseCode
            // Reading responseCode performs the request. Any status outside 2xx is reported with
            // its code and no body is read.
            if (code !in 200..299) {
                throw RelayHttpDownloadException(code)
            }
            val contentLength = connection.contentLengthLong.takeIf { it > 0L } ?: 0L
            // The total adds 12 and 16 bytes to the expected size, so an expected size of 1000
            // gives 1028. It is 0 when no size is known, so that it never wins the maxOf below.
            val expectedContentLength = expectedSizeBytes?.plus(12L)?.plus(16L)?.coerceAtLeast(1L) ?: 0L
            // The progress total is whichever is larger, the Content-Length header or the expected
            // size, and never less than 1. An unknown length with no expected size gives 1.
            val totalBytes = maxOf(contentLength, expectedContentLength, 1L)
            onProgress(RelayDownloadProgressEvent(0L, totalBytes, RelayDownloadPhase.Downloading))
            val bytes = connection.inputStream.use { input ->
                ByteArrayOutputStream().also { output ->
                    copyRelayDownloadStreamCooperatively(input, output, cancellationContext) { completedBytes ->
                        onProgress(
                            RelayDownloadProgressEvent(
                                completedBytes,
                                maxOf(totalBytes, completedBytes),
                                RelayDownloadPhase.Downloading,
                            )
                        )
                    }
                }.toByteArray()
            }
            return bytes
        } finally {
            // The handler is disposed before the normal disconnect, so it cannot fire after this
            // call has returned.
            cancellationHandle?.dispose()
            connection.disconnect()
            // When the job was cancelled, this throws from finally and replaces the IOException
            // that the forced disconnect caused. Callers then see cancellation, not a network
            // error.
            cancellationContext.ensureActive()
        }
    }

    @Throws(IOException::class)
    private fun getEncryptedBlobFileHTTP(
        uri: URI,
        relayUser: String,
        relayPassword: String,
        expectedSizeBytes: Long?,
        cancellationContext: kotlin.coroutines.CoroutineContext,
        onProgress: (RelayDownloadProgressEvent) -> Unit,
    ): File {
        val tempFile = File.createTempFile("alnemex-relay-download-", ".enc")
        return tempFile.runWithRelayOwnedTemporaryFile { ownedTemp ->
            val connection = uri.toURL().openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 30_000
            connection.readTimeout = 120_000
            val trimmedUser = relayUser.trim()
            if (trimmedUser.isNotEmpty()) {
                val credentials = "$trimmedUser:${relayPassword.trim()}".toByteArray(Charsets.UTF_8)
                connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials))
            }
            val cancellationHandle = cancellationContext[Job]?.invokeOnCompletion { cause ->
                if (cause is CancellationException) connection.disconnect()
            }
            try {
                val code = connection.responseCode
                if (code !in 200..299) {
                    throw RelayHttpDownloadException(code)
                }
                val contentLength = connection.contentLengthLong.takeIf { it > 0L } ?: 0L
                val expectedContentLength = expectedSizeBytes?.plus(12L)?.plus(16L)?.coerceAtLeast(1L) ?: 0L
                val totalBytes = maxOf(contentLength, expectedContentLength, 1L)
                onProgress(RelayDownloadProgressEvent(0L, totalBytes, RelayDownloadPhase.Downloading))
                connection.inputStream.use { input ->
                    FileOutputStream(ownedTemp).use { output ->
                        copyRelayDownloadStreamCooperatively(input, output, cancellationContext) { completedBytes ->
                            onProgress(
                                RelayDownloadProgressEvent(
                                    completedBytes,
                                    maxOf(totalBytes, completedBytes),
                                    RelayDownloadPhase.Downloading,
                                )
                            )
                        }
                    }
                }
                ownedTemp
            } finally {
                cancellationHandle?.dispose()
                connection.disconnect()
                cancellationContext.ensureActive()
            }
        }
    }

    @Throws(IOException::class)
    private fun getEncryptedBlobSFTP(
        uri: URI,
        relayUser: String,
        relayPassword: String,
        expectedSizeBytes: Long?,
        cancellationContext: kotlin.coroutines.CoroutineContext,
        onProgress: (RelayDownloadProgressEvent) -> Unit,
        allowPathFallback: Boolean = true,
    ): ByteArray {
        // SFTP needs a username. HTTP instead leaves out the Authorization header when the
        // username is blank.
        require(relayUser.trim().isNotEmpty()) { "SFTP Relay Username fehlt." }
        val tempFile = File.createTempFile("alnemex-relay-download-", ".enc")
        try {
            withSftpClient(uri, relayUser, relayPassword, cancellationContext = cancellationContext) { sftpClient ->
                var lastError: Throwable? = null
                // With allowPathFallback false, only the first remote path candidate is tried.
                for (candidate in remotePathCandidates(uri).let { if (allowPathFallback) it else it.take(1) }) {
                    try {
                        cancellationContext.ensureActive()
                        // A failed or non-positive stat is ignored. The size then falls back to
                        // the expected size plus 28, or to 1.
                        val size = runCatching { sftpClient.stat(candidate).size }.getOrNull()?.takeIf { it > 0L }
                            ?: expectedSizeBytes?.plus(12L)?.plus(16L)
                            ?: 1L
                        // The listener is replaced for each candidate so that progress uses that
                        // candidate's size.
                        sftpClient.fileTransfer.transferListener = object : TransferListener {
                            override fun directory(name: String): TransferListener = this

                            override fun file(name: String, fileSize: Long): StreamCopier.Listener =
                                StreamCopier.Listener { transferred ->
                                    cancellationContext.ensureActive()
                                    onProgress(
                                        RelayDownloadProgressEvent(
                                            transferred,
                                            maxOf(size, transferred),
                                            RelayDownloadPhase.Downloading,
                                        )
                                    )
                                }
                        }
                        onProgress(RelayDownloadProgressEvent(0L, size, RelayDownloadPhase.Downloading))
                        sftpClient.get(candidate, tempFile.absolutePath)
                        cancellationContext.ensureActive()
                        return@withSftpClient
                    } catch (error: Throwable) {
                        lastError = error
                        // A cancellation is rethrown here so it is never swallowed as an ordinary
                        // path failure.
                        throwIfCancellation(error)
                        cancellationContext.ensureActive()
                    }
                }
                // This runs only when every candidate failed, and the last failure becomes the
                // cause. With no candidates the cause is null.
                throw IllegalStateException("SFTP Download fehlgeschlagen.", lastError)
            }
            cancellationContext.ensureActive()
            return tempFile.readBytes()
        } finally {
            // The temporary file is deleted on every outcome, and its bytes are already in memory
            // before this point.
            tempFile.delete()
        }
    }

    @Throws(IOException::class)
    private fun getEncryptedBlobFileSFTP(
        uri: URI,
        relayUser: String,
        relayPassword: String,
        expectedSizeBytes: Long?,
        cancellationContext: kotlin.coroutines.CoroutineContext,
        onProgress: (RelayDownloadProgressEvent) -> Unit,
    ): File {
        require(relayUser.trim().isNotEmpty()) { "SFTP Relay Username fehlt." }
        val tempFile = File.createTempFile("alnemex-relay-download-", ".enc")
        return tempFile.runWithRelayOwnedTemporaryFile { ownedTemp ->
            withSftpClient(uri, relayUser, relayPassword, cancellationContext = cancellationContext) { sftpClient ->
                var lastError: Throwable? = null
                // Unlike the in-memory variant, this one always tries every candidate path.
                for (candidate in remotePathCandidates(uri)) {
                    try {
                        cancellationContext.ensureActive()
                        val size = runCatching { sftpClient.stat(candidate).size }.getOrNull()?.takeIf { it > 0L }
                            ?: expectedSizeBytes?.plus(12L)?.plus(16L)
                            ?: 1L
                        sftpClient.fileTransfer.transferListener = object : TransferListener {
                            override fun directory(name: String): TransferListener = this

                            override fun file(name: String, fileSize: Long): StreamCopier.Listener =
                                StreamCopier.Listener { transferred ->
                                    cancellationContext.ensureActive()
                                    onProgress(
                                        RelayDownloadProgressEvent(
                                            transferred,
                                            maxOf(size, transferred),
                                            RelayDownloadPhase.Downloading,
                                        )
                                    )
                                }
                        }
                        onProgress(RelayDownloadProgressEvent(0L, size, RelayDownloadPhase.Downloading))
                        sftpClient.get(candidate, ownedTemp.absolutePath)
                        cancellationContext.ensureActive()
                        return@withSftpClient
                    } catch (error: Throwable) {
                        lastError = error
                        throwIfCancellation(error)
                        cancellationContext.ensureActive()
                    }
                }
                throw IllegalStateException("SFTP Download fehlgeschlagen.", lastError)
            }
            cancellationContext.ensureActive()
            ownedTemp
        }
    }

    private fun prepareEncryptedRelayUpload(
        fileName: String,
        mimeType: String,
        bytes: ByteArray,
        retentionDays: Long,
    ): PreparedRelayUpload {
        val normalizedFileName = AlneMexRelayPayloadFileNamePolicy.normalizedDisplayName(fileName)
        // A blank MIME type becomes application/octet-stream, and any other value is trimmed and
        // lowercased.
        val normalizedMimeType = mimeType.trim().lowercase(Locale.ROOT).ifEmpty { "application/octet-stream" }
        val extension = normalizedFileExtension(normalizedFileName, normalizedMimeType)
        // The display id is a random lowercase UUID, so it is not derived from the file name or
        // content.
        val displayId = UUID.randomUUID().toString().lowercase(Locale.ROOT)
        val prepared = prepareEncryptedRelayBlob(bytes)
        // The time is truncated to milliseconds, so both ISO strings carry at most millisecond
        // precision. Expiry is computed from the truncated value.
        val uploadedAt = Instant.now().truncatedTo(ChronoUnit.MILLIS)
        // A retention of zero or below is raised to one day, so expiry is always after upload.
        val expiresAt = uploadedAt.plus(retentionDays.coerceAtLeast(1), ChronoUnit.DAYS)
        return PreparedRelayUpload(
            displayId,
            extension,
            normalizedFileName,
            normalizedMimeType,
            bytes.size,
            uploadedAt.toString(),
            expiresAt.toString(),
            prepared.keyBase64,
            prepared.sha256Hex,
            prepared.encryptedBlob,
        )
    }
}
