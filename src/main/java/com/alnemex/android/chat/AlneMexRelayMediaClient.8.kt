package com.alnemex.android.chat

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive

class AlneMexRelayMediaClient {

    private data class PreparedRelayBlob(
        val encryptedBlob: ByteArray,
        val keyBase64: String,
        val sha256Hex: String,
    )

    private fun prepareEncryptedRelayFileUpload(
        fileName: String,
        mimeType: String,
        sourceFile: File,
        sizeBytes: Long,
        retentionDays: Long,
        cancellationContext: CoroutineContext,
    ): PreparedRelayFileUpload {
        val safeDisplayName = AlneMexRelayPayloadFileNamePolicy.normalizedDisplayName(fileName)
        /**
         * A blank MIME type becomes the generic binary type.
         */
        val safeMimeType = mimeType.trim().lowercase().ifEmpty { "application/octet-stream" }
        val fileExtension = normalizedFileExtension(
            fileName = safeDisplayName,
            mimeType = safeMimeType,
        )
        val fileId = UUID.randomUUID().toString().lowercase()
        /**
         * A null directory makes the temp file go to the default temp location.
         */
        val encryptedBlobFile = File.createTempFile(
            "alnemex-relay-upload-",
            ".enc",
            sourceFile.parentFile?.takeIf { it.isDirectory },
        )
        /**
         * Each upload gets a fresh key and IV, so a key/IV pair is never reused across files.
         */
        val key = ByteArray(32)
        val iv = ByteArray(12)
        secureRandom.nextBytes(key)
        secureRandom.nextBytes(iv)

        val plaintextDigest = MessageDigest.getInstance("SHA-256")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(
                Cipher.ENCRYPT_MODE,
                SecretKeySpec(key, "AES"),
                GCMParameterSpec(128, iv),
            )
        }
        // The encrypted file starts with the IV, followed by the ciphertext and GCM tag.
        try {
            FileOutputStream(encryptedBlobFile).use { output ->
                output.write(iv)
                FileInputStream(sourceFile).use { input ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        // Cancellation is checked before every 64 KiB read, so large files stop
                        // promptly.
                        cancellationContext.ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        // The digest covers the plaintext, not the encrypted blob, so it matches
                        // the source file.
                        plaintextDigest.update(buffer, 0, read)
                        // GCM may buffer input and return null or an empty array here; only
                        // non-empty chunks are written.
                        cipher.update(buffer, 0, read)
                            ?.takeIf { it.isNotEmpty() }
                            ?.let(output::write)
                    }
                    // doFinal emits any buffered ciphertext plus the 16-byte tag, so a 1000-byte
                    // file yields 12 + 1000 + 16 = 1028 bytes on disk.
                    cipher.doFinal()
                        .takeIf { it.isNotEmpty() }
                        ?.let(output::write)
                }
            }
        } catch (throwable: Throwable) {
            // Any failure, including cancellation, removes the partial blob before rethrowing, so
            // no orphaned temp files remain.
            encryptedBlobFile.delete()
            throw throwable
        }

        /**
         * Millisecond precision keeps the ISO-8601 strings to at most three fractional digits.
         */
        val createdAt = Instant.now().truncatedTo(ChronoUnit.MILLIS)
        /**
         * A zero or negative retention still yields one day.
         */
        val expiresAt = createdAt.plus(retentionDays.coerceAtLeast(1L), ChronoUnit.DAYS)
        return PreparedRelayFileUpload(
            fileID = fileId,
            fileName = fileExtension,
            displayName = safeDisplayName,
            mimeType = safeMimeType,
            sizeBytes = sizeBytes.toInt(),
            createdAt = createdAt.toString(),
            expiresAt = expiresAt.toString(),
            fileKeyBase64 = Base64.getEncoder().encodeToString(key),
            sha256Hex = plaintextDigest.digest().joinToString(separator = "") { "%02x".format(it) },
            encryptedBlobFile = encryptedBlobFile,
            encryptedBlobLength = encryptedBlobFile.length(),
        )
    }

    private fun prepareEncryptedRelayBlob(bytes: ByteArray): PreparedRelayBlob {
        val key = ByteArray(32)
        val iv = ByteArray(12)
        secureRandom.nextBytes(key)
        secureRandom.nextBytes(iv)

        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(
                Cipher.ENCRYPT_MODE,
                SecretKeySpec(key, "AES"),
                GCMParameterSpec(128, iv),
            )
        }
        // Same layout as file uploads: the 12-byte IV is prepended to the ciphertext and tag.
        val encryptedBytes = cipher.doFinal(bytes)

        return PreparedRelayBlob(
            encryptedBlob = iv + encryptedBytes,
            keyBase64 = Base64.getEncoder().encodeToString(key),
            sha256Hex = sha256Hex(bytes),
        )
    }

    private fun relayUploadUrl(baseUrl: String, fileId: String, extension: String): String {
        val normalizedUrl = baseUrl.trim().trimEnd('/')
        val parsedUrl = runCatching { URI(normalizedUrl) }.getOrNull()
            ?: throw IllegalArgumentException("Relay base URL is invalid.")
        require(parsedUrl.rawUserInfo == null) {
            "Relay base URL must not contain embedded credentials."
        }
        val safeExtension = extension.trim().takeIf(String::isNotEmpty)
            ?.let { ".$it" }
            .orEmpty()
        return requireRelayReferenceUrlWithoutUserInfo("$normalizedUrl/$fileId$safeExtension.enc")
    }

    private fun normalizedFileExtension(fileName: String, mimeType: String): String {
        // Takes the text after the last dot, keeping up to 12 lowercase letters or digits, so
        // "Report.TAR.GZ" gives "gz". A name without a dot falls back to the MIME type.
        val fromName = fileName.substringAfterLast('.', "")
            .lowercase()
            .filter { it.isLetterOrDigit() }
            .take(12)
        if (fromName.isNotEmpty()) {
            return fromName
        }

        return when (mimeType.lowercase()) {
            "application/pdf" -> "pdf"
            "audio/mp4" -> "m4a"
            "audio/mpeg" -> "mp3"
            "audio/wav" -> "wav"
            "audio/webm" -> "webm"
            "image/gif" -> "gif"
            "image/jpeg" -> "jpg"
            "image/png" -> "png"
            "image/webp" -> "webp"
            "video/mp4" -> "mp4"
            "video/webm" -> "webm"
            else -> "bin"
        }
    }

    private fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256")
            .digest(bytes)
            .joinToString(separator = "") { byte -> "%02x".format(byte) }

    private fun relayCacheDir(context: Context): File =
        File(context.cacheDir, "alnemex-relay").apply { mkdirs() }

    private fun relayStorageDir(context: Context): File =
        File(context.filesDir, "alnemex-relay").apply { mkdirs() }

    private companion object {
        val secureRandom = SecureRandom()

        val routeSelector: AlneMexRelayRouteSelector
            get() = AlneMexRelayRouteHealthRuntime.selector

        fun elapsedMillis(startedAtNanos: Long): Double =
            (System.nanoTime() - startedAtNanos).toDouble() / 1_000_000.0

        fun relayAttemptError(endpoint: AlneMexRelayEndpointConfig, error: Throwable): String {
            val uri = endpoint.uri
            val host = uri?.host?.takeIf(String::isNotBlank) ?: "<host fehlt>"
            // A URI without an explicit port reports -1, so the scheme's default port is shown
            // instead.
            val port = uri?.port?.takeIf { it > 0 } ?: defaultPort(uri?.scheme)
            val label = endpoint.routeKind.ifBlank { endpoint.region }.ifBlank { "custom" }
            val detail = error.message
                ?.lineSequence()
                ?.firstOrNull()
                ?.take(180)
                ?.takeIf(String::isNotBlank)
                ?.let { ": $it" }
                .orEmpty()
            return "$label@$host:$port ${error.javaClass.simpleName}$detail"
        }

        /**
         * Redaction runs before truncation, so a masked value is never cut back into view. With no
         * usable message, the class name is returned.
         */
        fun relayTimingError(error: Throwable): String =
            error.message
                ?.lineSequence()
                ?.firstOrNull()
                ?.replace(
                    Regex("""(?i)(password|token|secret|key|credential|credentials)=([^,;\s}]+)"""),
                    "$1=<redacted>",
                )
                ?.take(180)
                ?.takeIf(String::isNotBlank)
                ?: error.javaClass.simpleName
    }
}
