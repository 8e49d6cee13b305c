package com.alnemex.android.chat

import android.content.Context
import com.alnemex.android.protocol.ParsedAlneMexChatPayload
import com.alnemex.android.wallet.WalletV2AdvancedPersistenceGate
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class AlneMexRelayMediaClient {
    suspend fun resolveAttachmentToCache(
        context: Context,
        payload: ParsedAlneMexChatPayload,
        forceRefresh: Boolean = false,
        onProgress: (RelayDownloadProgressEvent) -> Unit = {},
    ): File {
        val localFile = localAttachmentFile(context, payload)
        // A zero-length file counts as missing, so an interrupted write is downloaded again.
        if (!forceRefresh && localFile.isFile && localFile.length() > 0L) {
            return localFile
        }

        val legacyFile = legacyLocalAttachmentFile(context, payload)
        if (!forceRefresh && legacyFile.isFile && legacyFile.length() > 0L) {
            // A legacy cache hit is copied into persistent storage. An existing file at the new
            // path is never overwritten.
            WalletV2AdvancedPersistenceGate.withExternalMutation {
                localFile.parentFile?.mkdirs()
                if (!localFile.exists()) {
                    legacyFile.copyTo(localFile, overwrite = false)
                }
            }
            return localFile
        }

        if (payload.type == "file") {
            val bytes = decodeInlinePayload(payload)
            onProgress(
                RelayDownloadProgressEvent(
                    downloadedBytes = bytes.size.toLong(),
                    totalBytes = maxOf(bytes.size.toLong(), 1L),
                    phase = RelayDownloadPhase.Finalizing,
                ),
            )
            WalletV2AdvancedPersistenceGate.withExternalMutation {
                localFile.parentFile?.mkdirs()
                localFile.writeBytes(bytes)
            }
            val totalBytes = bytes.size.toLong()
            onProgress(
                RelayDownloadProgressEvent(
                    downloadedBytes = totalBytes,
                    totalBytes = maxOf(totalBytes, 1L),
                    phase = RelayDownloadPhase.Completed,
                ),
            )
            return localFile
        }

        val downloadedBytes = downloadAndDecryptRelayPayloadToFile(
            payload = payload,
            target = localFile,
            replaceExisting = forceRefresh,
            onProgress = onProgress,
        )
        onProgress(
            RelayDownloadProgressEvent(
                downloadedBytes = downloadedBytes,
                totalBytes = maxOf(downloadedBytes, 1L),
                phase = RelayDownloadPhase.Completed,
            ),
        )
        return localFile
    }

    fun localAttachmentFile(
        context: Context,
        payload: ParsedAlneMexChatPayload,
    ): File {
        // An explicit fileExtension wins; otherwise it is derived from name and MIME type.
        val fileExtension = payload.fileExtension ?: normalizedFileExtension(
            fileName = payload.fileName.orEmpty(),
            mimeType = payload.mimeType.orEmpty(),
        )
        return fileInsideDirectory(relayStorageDir(context), "${attachmentBaseName(payload)}.$fileExtension")
    }

    fun existingLocalAttachmentFile(
        context: Context,
        payload: ParsedAlneMexChatPayload,
    ): File? {
        val localFile = localAttachmentFile(context, payload)
        if (localFile.isFile && localFile.length() > 0L) {
            return localFile
        }

        val legacyFile = legacyLocalAttachmentFile(context, payload)
        if (legacyFile.isFile && legacyFile.length() > 0L) {
            return try {
                WalletV2AdvancedPersistenceGate.withExternalMutation {
                    localFile.parentFile?.mkdirs()
                    if (!localFile.exists()) {
                        legacyFile.copyTo(localFile, overwrite = false)
                    }
                }
                localFile
            } catch (error: CancellationException) {
                throw error
            } catch (error: Error) {
                throw error
            } catch (error: Exception) {
                // Any other failure while migrating leaves the attachment readable from its legacy
                // location instead of failing the lookup.
                legacyFile
            }
        }

        return null
    }

    private fun legacyLocalAttachmentFile(
        context: Context,
        payload: ParsedAlneMexChatPayload,
    ): File {
        val fileExtension = payload.fileExtension ?: normalizedFileExtension(
            fileName = payload.fileName.orEmpty(),
            mimeType = payload.mimeType.orEmpty(),
        )
        return fileInsideDirectory(relayCacheDir(context), "${attachmentBaseName(payload)}.$fileExtension")
    }

    private fun fileInsideDirectory(
        directory: File,
        name: String,
    ): File {
        val file = File(directory, name)
        val base = directory.canonicalFile
        val resolved = file.canonicalFile
        // Canonical paths resolve ".." segments and symlinks, so a fileId such as "../x" or one
        // naming the directory itself is rejected with IllegalArgumentException. The
        // uncanonicalized file is still what gets returned.
        require(resolved != base && resolved.toPath().startsWith(base.toPath())) {
            "Attachment path outside of storage directory"
        }
        return file
    }

    private fun attachmentBaseName(
        payload: ParsedAlneMexChatPayload,
    ): String {
        // A blank or missing fileId falls back to a content hash, so identical inline payloads
        // always map to the same cache file. The name is "inline-" plus the first 16 hex digits of
        // the SHA-256 of raw.
        return payload.fileId
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: "inline-${sha256Hex(payload.raw.toByteArray()).take(16)}"
    }

    suspend fun resolveAttachmentBytes(payload: ParsedAlneMexChatPayload): ByteArray {
        return when {
            payload.type == "file" -> decodeInlinePayload(payload)
            else -> downloadAndDecryptRelayPayload(
                payload = payload,
            )
        }
    }

    /**
     * Same as resolveAttachmentBytes, but the relay download is asked for a single attempt.
     */
    suspend fun resolveAttachmentBytesSingleAttempt(payload: ParsedAlneMexChatPayload): ByteArray {
        return when {
            payload.type == "file" -> decodeInlinePayload(payload)
            else -> downloadAndDecryptRelayPayload(
                payload = payload,
                singleAttempt = true,
            )
        }
    }

    private suspend fun putEncryptedBlob(
        uploadUrl: String,
        encryptedBlob: ByteArray,
        endpoint: AlneMexRelayEndpointConfig,
        onProgress: (RelayUploadProgressEvent) -> Unit,
    ) {
        withContext(Dispatchers.IO) {
            uploadEncryptedBlob(uploadUrl, encryptedBlob, endpoint, onProgress)
        }
    }

    private fun logRelayTiming(
        phase: String,
        uri: URI?,
        endpoint: AlneMexRelayEndpointConfig?,
        byteCount: Long? = null,
        startedAtNanos: Long? = null,
        success: Boolean = true,
        details: String? = null,
    ) {
        AlneMexRelayTimingLogger.log(
            AlneMexRelayTimingEvent(
                phase = phase,
                providerScheme = uri?.scheme?.lowercase().orEmpty(),
                providerHost = uri?.host?.takeIf { it.isNotBlank() } ?: endpoint?.displayHost.orEmpty(),
                routeKind = endpoint?.routeKind?.ifBlank { endpoint.region }?.ifBlank { "custom" }.orEmpty(),
                byteCount = byteCount,
                durationMs = startedAtNanos?.let { elapsedMillis(it) },
                success = success,
                details = details,
            ),
        )
    }

    private fun logEndpointTiming(
        phase: String,
        rawValue: String,
        endpoint: AlneMexRelayEndpointConfig?,
        byteCount: Long?,
        startedAtNanos: Long? = null,
        success: Boolean = true,
        details: String? = null,
    ) {
        logRelayTiming(
            phase = phase,
            uri = runCatching { URI(rawValue) }.getOrNull(),
            endpoint = endpoint,
            byteCount = byteCount,
            startedAtNanos = startedAtNanos,
            success = success,
            details = details,
        )
    }

    private suspend fun putEncryptedBlobFile(
        uploadUrl: String,
        encryptedFile: File,
        endpoint: AlneMexRelayEndpointConfig,
        onProgress: (RelayUploadProgressEvent) -> Unit,
    ) {
        withContext(Dispatchers.IO) {
            uploadEncryptedBlobFile(uploadUrl, encryptedFile, endpoint, onProgress)
        }
    }

    private fun deleteUploadedBlob(
        uploadUrl: String,
        endpoint: AlneMexRelayEndpointConfig,
    ) {
        val uploadUri = URI(uploadUrl)
        // Schemes other than ssh, sftp, http and https are left untouched.
        when (uploadUri.scheme?.lowercase().orEmpty()) {
            "ssh", "sftp" -> {
                withSftpClient(
                    rawHost = uploadUri,
                    username = endpoint.username,
                    password = endpoint.password,
                ) { sftp ->
                    sftp.rm(remotePathCandidates(uploadUri).first())
                }
            }

            "http", "https" -> {
                val connection = (uploadUri.toURL().openConnection() as HttpURLConnection).apply {
                    requestMethod = "DELETE"
                    connectTimeout = 10_000
                    readTimeout = 10_000
                    val credentials = endpoint.username.trim()
                    if (credentials.isNotEmpty()) {
                        setRequestProperty(
                            "Authorization",
                            "Basic ${Base64.getEncoder().encodeToString("$credentials:${endpoint.password.trim()}".toByteArray())}",
                        )
                    }
                }
                try {
                    // The response code is only read so the DELETE is actually sent. Its status is
                    // never checked.
                    connection.responseCode
                } finally {
                    connection.disconnect()
                }
            }
        }
    }

    fun putEncryptedBlobHTTP(
        uploadUri: URI,
        encryptedBlob: ByteArray,
        username: String,
        password: String,
        cancellationContext: CoroutineContext,
        onProgress: (RelayUploadProgressEvent) -> Unit,
    ) {
        // Same floor as elsewhere: an empty blob reports a total of 1, and no Uploading event is
        // emitted.
        val totalBytes = maxOf(encryptedBlob.size.toLong(), 1L)
        val connection = (uploadUri.toURL().openConnection() as HttpURLConnection).apply {
            requestMethod = "PUT"
            connectTimeout = 30_000
            readTimeout = 120_000
            doOutput = true
            // Fixed-length streaming avoids buffering the whole body. The byte count written must
            // equal encryptedBlob.size exactly, or the request fails.
            setFixedLengthStreamingMode(encryptedBlob.size)
            setRequestProperty("Content-Type", "application/octet-stream")
            // Basic auth is sent only when the trimmed username is non-empty. The password is
            // trimmed as well.
            val credentials = username.trim()
            if (credentials.isNotEmpty()) {
                setRequestProperty(
                    "Authorization",
                    "Basic ${Base64.getEncoder().encodeToString("$credentials:${password.trim()}".toByteArray())}",
                )
            }
        }

        try {
            connection.outputStream.use { stream ->
                var uploadedBytes = 0
                while (uploadedBytes < encryptedBlob.size) {
                    // Cancellation is checked before every chunk of up to 64 KiB. A 150 KiB blob
                    // is written as 64 + 64 + 22 KiB, with three Uploading events.
                    cancellationContext.ensureActive()
                    val nextChunkSize = minOf(64 * 1024, encryptedBlob.size - uploadedBytes)
                    stream.write(encryptedBlob, uploadedBytes, nextChunkSize)
                    uploadedBytes += nextChunkSize
                    onProgress(
                        RelayUploadProgressEvent(
                            uploadedBytes = uploadedBytes.toLong(),
                            totalBytes = totalBytes,
                            phase = RelayUploadPhase.Uploading,
                        ),
                    )
                }
            }
            // Reading responseCode finishes the request. For non-2xx responses, up to 200
            // characters of the body are added to the error, and read failures there are ignored.
            val code = connection.responseCode
            if (code !in 200..299) {
                val details = runCatching {
                    (connection.errorStream ?: connection.inputStream)
                        ?.bufferedReader(Charsets.UTF_8)
                        ?.use { reader -> reader.readText().take(200) }
                }.getOrNull().orEmpty()
                error("Relay Upload fehlgeschlagen ($code): $details")
            }
        } finally {
            connection.disconnect()
        }
    }

}
