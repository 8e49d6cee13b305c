/*
 * Encrypts attachments with AES-GCM under a fresh random key, uploads the IV-prefixed ciphertext
 * to relay endpoints over HTTP PUT or SFTP, and returns a chat payload carrying the download URL,
 * the key and the plaintext SHA-256. The reverse path downloads, decrypts, hash-checks and stores
 * attachments under app storage. The attachment uploads encrypt once, then walk
 * orderedUploadEndpoints in order, report progress through callbacks, and feed the sweep result to
 * the route selector only when automatic pool health is on. Top-level helpers parse endpoint
 * configs, match credentials by host and port, open SFTP sessions, copy streams with cancellation
 * checks and move finished temp files into place. Cancellation is passed as a CoroutineContext
 * into the blocking IO loops, and throwIfCancellation rethrows any CancellationException found in
 * a cause chain so catch-all handlers never swallow it.
 */
package com.alnemex.android.chat

import android.content.Context
import com.alnemex.android.protocol.AlneMexChatPayload
import com.alnemex.android.protocol.ParsedAlneMexChatPayload
import com.alnemex.android.wallet.WalletV2AdvancedPersistenceGate
import com.alnemex.android.chat.getEncryptedBlob as getEncryptedBlobWork
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.ranges.coerceAtLeast
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import net.schmizz.sshj.AndroidConfig
import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.common.KeyType
import net.schmizz.sshj.common.StreamCopier
import net.schmizz.sshj.sftp.OpenMode
import net.schmizz.sshj.sftp.SFTPClient
import net.schmizz.sshj.transport.verification.OpenSSHKnownHosts
import net.schmizz.sshj.xfer.TransferListener
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.json.JSONArray
import org.json.JSONObject

/**
 * The private primary constructor takes the whole config bundle; the public secondary constructors
 * below build that bundle from runtime settings or from explicit configs.
 */
class AlneMexRelayMediaClient private constructor(
    configs: AlneMexRelayClientConfigs
) {
    /**
     * Shared state for every instance: one random source and the route selector, plus helpers that
     * turn errors and timings into short log text.
     */
    private companion object {
        /**
         * AES-256-GCM sizes: a 32-byte key, a 12-byte nonce and a 128-bit tag. The encrypt and
         * decrypt code below uses the same values as literals, which is why an encrypted blob is
         * always 28 bytes longer than its plaintext.
         */
        const val fileKeySizeBytes = 32
        const val nonceSizeBytes = 12
        const val tagSizeBits = 128
        /**
         * One SecureRandom serves every key and IV this class generates.
         */
        val secureRandom = SecureRandom()

        /**
         * Read from the health runtime on each access rather than stored, so every caller sees the
         * selector that is current at that moment.
         */
        val routeSelector: AlneMexRelayRouteSelector
            get() = AlneMexRelayRouteHealthRuntime.selector

        /**
         * Converts a System.nanoTime start into elapsed milliseconds as a Double; a start
         * 2_500_000 ns ago gives 2.5.
         */
        fun elapsedMillis(startedAtNanos: Long): Double =
            (System.nanoTime() - startedAtNanos).toDouble() / 1_000_000.0

        fun relayAttemptError(endpoint: AlneMexRelayEndpointConfig, error: Throwable): String {
            val uri = endpoint.uri
            val host = uri?.host?.takeIf(String::isNotBlank) ?: "<host fehlt>"
            // URI.port is -1 when the URL names no port, so the scheme's default from defaultPort
            // is shown instead.
            val port = uri?.port?.takeIf { it > 0 } ?: defaultPort(uri?.scheme)
            val label = endpoint.routeKind.ifBlank { endpoint.region }.ifBlank { "custom" }
            // Only the first line of the message is kept, cut to 180 characters; a null or blank
            // message leaves just the exception class name.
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
         * Log-safe error text: the first message line has values after password=, token=, secret=,
         * key= or credential(s)= replaced, case-insensitively, before it is cut to 180 characters.
         * Example "auth failed token=abc; retry" becomes "auth failed token=<redacted>; retry". A
         * null or blank message yields the exception's class name.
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

    /**
     * Uses the configs the runtime settings currently hold, including whether pool health is
     * recorded.
     */
    constructor() : this(runtimeRelayClientConfigs())

    /**
     * One config serves both uploads and credential lookups; pool health recording is off, so
     * endpoints are tried in the config's own order.
     */
    constructor(config: AlneMexRelayConfig) : this(
        AlneMexRelayClientConfigs(
            uploadConfigs = listOf(config),
            credentialConfigs = listOf(config),
            recordsAutomaticPoolHealth = false
        )
    )

    /**
     * Uploads go only through the first config, while credential lookups search both; because
     * relayCredentialsFor takes the first match, an endpoint in the first config wins over an
     * equal one in the second.
     */
    constructor(
        config: AlneMexRelayConfig,
        credentialConfig: AlneMexRelayConfig
    ) : this(
        AlneMexRelayClientConfigs(
            uploadConfigs = listOf(config),
            credentialConfigs = listOf(config, credentialConfig),
            recordsAutomaticPoolHealth = false
        )
    )

    /**
     * Configs that are not configured are dropped and equal ones collapse to their first
     * occurrence; the order of the rest is kept.
     */
    private val uploadConfigs = configs.uploadConfigs.filter { it.isConfigured }.distinct()
    /**
     * Credential configs are not filtered by isConfigured, so an endpoint can lend credentials for
     * downloads even if it takes no uploads.
     */
    private val credentialConfigs = configs.credentialConfigs.distinct()
    private val recordsAutomaticPoolHealth = configs.recordsAutomaticPoolHealth
    /**
     * Retention comes from the first upload config, or 7 days when there is none; the prepare
     * methods raise anything below 1 to 1 day.
     */
    private val retentionDays = uploadConfigs.firstOrNull()?.retentionDays ?: 7L
    /**
     * Every upload entry point checks this first, so no work happens when no config is usable.
     */
    private val isConfigured: Boolean = uploadConfigs.isNotEmpty()

    // Tries each upload endpoint in turn; the first successful upload yields the payload.
    suspend fun uploadFileReferencePayload(
        fileName: String,
        mimeType: String,
        bytes: ByteArray,
        caption: String? = null,
        durationSeconds: Double? = null,
        waveformBars: List<Float>? = null,
        qualityTier: String? = null,
        onProgress: (RelayUploadProgressEvent) -> Unit = {}
    ): String {
        // The preconditions throw IllegalArgumentException before any progress event or timing log
        // is emitted.
        require(isConfigured) {
            "Relay ist nicht konfiguriert. Setze ALNEMEX_RELAY_BASE_URL oder ALNEMEX_RELAY_ENDPOINTS_JSON fuer grosse Anhaenge."
        }
        require(bytes.isNotEmpty()) { "Datei ist leer." }
        // Progress totals are floored at 1 here and below, so a ratio of uploaded to total bytes
        // is always defined.
        onProgress(RelayUploadProgressEvent(0L, bytes.size.toLong().coerceAtLeast(1L), RelayUploadPhase.Preparing))
        val prepareStartedAt = System.nanoTime()
        // Empty scheme and host with routeKind "local" mark this timing event as on-device work
        // rather than a network step.
        AlneMexRelayTimingLogger.log(
            AlneMexRelayTimingEvent(
                phase = "prepare_bytes_start",
                scheme = "",
                host = "",
                routeKind = "local",
                byteCount = bytes.size.toLong(),
                elapsedMs = null,
                success = true
            )
        )
        // Encryption runs in memory on the caller's dispatcher; the resulting blob is reused
        // unchanged for every endpoint attempt.
        val preparedUpload = prepareEncryptedRelayUpload(
            fileName = fileName,
            mimeType = mimeType,
            bytes = bytes,
            retentionDays = retentionDays
        )
        AlneMexRelayTimingLogger.log(
            AlneMexRelayTimingEvent(
                phase = "prepare_bytes_done",
                scheme = "",
                host = "",
                routeKind = "local",
                elapsedMs = elapsedMillis(prepareStartedAt),
                byteCount = preparedUpload.encryptedBlob.size.toLong(),
                success = true
            )
        )
        // From here the total is the encrypted size, 28 bytes more than the plaintext: 1000 input
        // bytes become a 1028-byte blob.
        onProgress(RelayUploadProgressEvent(0L, preparedUpload.encryptedBlob.size.toLong().coerceAtLeast(1L), RelayUploadPhase.Uploading))
        val failures = mutableListOf<String>()
        val attemptedUploadUrls = mutableListOf<String>()
        var lastFailure: Throwable? = null
        // Every endpoint gets its own URL but the same fileId and ciphertext, so an attempt on the
        // next endpoint uploads identical bytes.
        for (endpointConfig in orderedUploadEndpoints()) {
            val uploadUrl = relayUploadUrl(
                baseUrl = endpointConfig.baseUrl,
                fileId = preparedUpload.fileId,
                extension = preparedUpload.extension
            )
            val uploadStartedAt = System.nanoTime()
            logEndpointTiming(
                phase = "endpoint_upload_start",
                rawValue = uploadUrl,
                endpoint = endpointConfig,
                byteCount = preparedUpload.encryptedBlob.size.toLong()
            )
            // runCatching is inline, so the return inside it leaves the whole function on success
            // and onFailure never runs for that endpoint.
            runCatching {
                putEncryptedBlob(
                    uploadUrl = uploadUrl,
                    encryptedBlob = preparedUpload.encryptedBlob,
                    endpoint = endpointConfig,
                    onProgress = onProgress
                )
                val durationMs = elapsedMillis(uploadStartedAt)
                // The URLs that already failed in this sweep are reported together with the
                // winning one, so the selector learns the whole outcome at once.
                recordUploadSweepOutcome(
                    successUploadUrl = uploadUrl,
                    failedUploadUrls = attemptedUploadUrls,
                    latencyMs = durationMs
                )
                // Route runtime status is recorded on every success, whether or not pool health
                // recording is on.
                AlneMexRelayRouteRuntimeStatus.recordUpload(endpointConfig, uploadUrl, durationMs)
                logEndpointTiming(
                    phase = "endpoint_upload_done",
                    rawValue = uploadUrl,
                    endpoint = endpointConfig,
                    byteCount = preparedUpload.encryptedBlob.size.toLong(),
                    startedAtNanos = uploadStartedAt
                )
                val encryptedBytes = preparedUpload.encryptedBlob.size.toLong()
                // Finalizing and Completed are both sent with the full encrypted size once the
                // transfer has been accepted.
                onProgress(RelayUploadProgressEvent(encryptedBytes, encryptedBytes.coerceAtLeast(1L), RelayUploadPhase.Finalizing))
                onProgress(
                    RelayUploadProgressEvent(
                        uploadedBytes = encryptedBytes,
                        totalBytes = encryptedBytes.coerceAtLeast(1L),
                        phase = RelayUploadPhase.Completed
                    )
                )
                // The payload's download URL is the exact URL that accepted the upload, along with
                // that endpoint's credentials.
                return preparedUpload.payloadFor(
                    uploadUrl = uploadUrl,
                    endpoint = endpointConfig,
                    caption = caption,
                    durationSeconds = durationSeconds,
                    waveformBars = waveformBars,
                    qualityTier = qualityTier
                )
            }.onFailure { error ->
                lastFailure = error
                // runCatching also catches CancellationException; this rethrows it so a cancelled
                // upload does not move on to the next endpoint or get counted as a route failure.
                error.throwIfCancellation()
                failures += relayAttemptError(endpointConfig, error)
                attemptedUploadUrls += uploadUrl
                logEndpointTiming(
                    phase = "endpoint_upload_failed",
                    rawValue = uploadUrl,
                    endpoint = endpointConfig,
                    byteCount = preparedUpload.encryptedBlob.size.toLong(),
                    startedAtNanos = uploadStartedAt,
                    success = false,
                    details = relayTimingError(error)
                )
            }
        }

        // Reached only when every endpoint failed or the list was empty; in the empty case there
        // are no failures and the message is just the first sentence.
        recordUploadSweepOutcome(
            successUploadUrl = null,
            failedUploadUrls = attemptedUploadUrls,
            latencyMs = null
        )
        val detail = buildString {
            append("Relay Upload ueber alle aktiven Datenserver-Routen fehlgeschlagen.")
            if (failures.isNotEmpty()) {
                append(" ")
                append(failures.joinToString(" | "))
            }
        }
        // The last endpoint's error becomes the cause; it is null when no endpoint was tried.
        throw IllegalStateException(detail, lastFailure)
    }

    // Validates the source file, prepares the encrypted upload, and tries each relay
    // endpoint in turn until one accepts the blob. The encrypted temp file is always deleted.
    suspend fun uploadFileReferencePayloadFromFile(
        fileName: String,
        mimeType: String,
        sourceFile: File,
        sizeBytes: Long,
        caption: String? = null,
        durationSeconds: Double? = null,
        waveformBars: List<Float>? = null,
        qualityTier: String? = null,
        onProgress: (RelayUploadProgressEvent) -> Unit = {}
    ): String {
        require(isConfigured) {
            "Relay ist nicht konfiguriert. Setze ALNEMEX_RELAY_BASE_URL oder ALNEMEX_RELAY_ENDPOINTS_JSON fuer grosse Anhaenge."
        }
        // The file must exist, be a regular file and be readable before any progress is reported.
        require(sourceFile.isFile && sourceFile.canRead()) {
            "Datei konnte nicht gelesen werden."
        }
        require(sizeBytes > 0) {
            "Datei ist leer."
        }
        // The payload stores the size as Int, so anything above Int.MAX_VALUE bytes is refused
        // here.
        require(sizeBytes <= Int.MAX_VALUE.toLong()) {
            "Datei ist zu gross fuer das aktuelle AlneMex Payload-Format."
        }
        onProgress(
            RelayUploadProgressEvent(
                uploadedBytes = 0,
                totalBytes = sizeBytes.coerceAtLeast(1L),
                phase = RelayUploadPhase.Preparing
            )
        )
        val prepareStartedAt = System.nanoTime()
        AlneMexRelayTimingLogger.log(
            AlneMexRelayTimingEvent(
                phase = "prepare_file_start",
                scheme = "",
                host = "",
                routeKind = "local",
                byteCount = sizeBytes,
                elapsedMs = null,
                success = true
            )
        )
        // Encryption reads and writes files, so it moves to the IO dispatcher;
        // currentCoroutineContext here is the IO block's context, so cancelling the caller stops
        // the read loop.
        val prepared = withContext(Dispatchers.IO) {
            prepareEncryptedRelayFileUpload(
                fileName = fileName,
                mimeType = mimeType,
                sourceFile = sourceFile,
                sizeBytes = sizeBytes,
                retentionDays = retentionDays,
                cancellationContext = currentCoroutineContext()
            )
        }
        // byteCount now reports the encrypted file's length, the plaintext plus 28 bytes.
        AlneMexRelayTimingLogger.log(
            AlneMexRelayTimingEvent(
                phase = "prepare_file_done",
                scheme = "",
                host = "",
                routeKind = "local",
                elapsedMs = elapsedMillis(prepareStartedAt),
                byteCount = prepared.encryptedSizeBytes,
                success = true
            )
        )
        try {
            onProgress(
                RelayUploadProgressEvent(
                    uploadedBytes = 0,
                    totalBytes = prepared.encryptedSizeBytes.coerceAtLeast(1L),
                    phase = RelayUploadPhase.Uploading
                )
            )
            // URLs that failed in this sweep, passed to the selector with the final outcome.
            val deadUploadUrls = mutableListOf<String>()
            val errors = mutableListOf<String>()
            var lastUploadError: Throwable? = null
            // forEach is inline, so the return on success leaves the function at once; the finally
            // block still deletes the encrypted temp file.
            orderedUploadEndpoints().forEach { endpoint ->
                val uploadUrl = relayUploadUrl(
                    baseUrl = endpoint.baseUrl,
                    fileId = prepared.fileId,
                    extension = prepared.extension
                )
                val attemptStartedAt = System.nanoTime()
                logEndpointTiming(
                    phase = "endpoint_file_upload_start",
                    rawValue = uploadUrl,
                    endpoint = endpoint,
                    byteCount = prepared.encryptedSizeBytes
                )
                // Each endpoint reads the same encrypted temp file from its start.
                try {
                    putEncryptedBlobFile(
                        uploadUrl = uploadUrl,
                        encryptedFile = prepared.encryptedFile,
                        endpoint = endpoint,
                        onProgress = onProgress
                    )
                    val latencyMs = elapsedMillis(attemptStartedAt)
                    recordUploadSweepOutcome(
                        successUploadUrl = uploadUrl,
                        failedUploadUrls = deadUploadUrls,
                        latencyMs = latencyMs
                    )
                    AlneMexRelayRouteRuntimeStatus.recordUpload(
                        endpoint = endpoint,
                        uploadUrl = uploadUrl,
                        elapsedMs = latencyMs
                    )
                    logEndpointTiming(
                        phase = "endpoint_file_upload_done",
                        rawValue = uploadUrl,
                        endpoint = endpoint,
                        startedAtNanos = attemptStartedAt,
                        byteCount = prepared.encryptedSizeBytes
                    )
                    onProgress(
                        RelayUploadProgressEvent(
                            uploadedBytes = prepared.encryptedSizeBytes,
                            totalBytes = prepared.encryptedSizeBytes.coerceAtLeast(1L),
                            phase = RelayUploadPhase.Finalizing
                        )
                    )
                    onProgress(
                        RelayUploadProgressEvent(
                            uploadedBytes = prepared.encryptedSizeBytes,
                            totalBytes = prepared.encryptedSizeBytes.coerceAtLeast(1L),
                            phase = RelayUploadPhase.Completed
                        )
                    )
                    return prepared.payloadFor(
                        uploadUrl = uploadUrl,
                        endpoint = endpoint,
                        caption = caption,
                        durationSeconds = durationSeconds,
                        waveformBars = waveformBars,
                        qualityTier = qualityTier
                    )
                } catch (exception: Throwable) {
                    // Cancellation propagates here instead of counting as a failed route.
                    exception.throwIfCancellation()
                    errors += relayAttemptError(endpoint, exception)
                    // This URL joins the failed list that the next success or the final sweep
                    // record will carry.
                    deadUploadUrls += uploadUrl
                    logEndpointTiming(
                        phase = "endpoint_file_upload_failed",
                        rawValue = uploadUrl,
                        endpoint = endpoint,
                        startedAtNanos = attemptStartedAt,
                        byteCount = prepared.encryptedSizeBytes,
                        success = false,
                        details = relayTimingError(exception)
                    )
                    lastUploadError = exception
                }
            }
            // All endpoints failed; the selector is told that the sweep had no winner.
            recordUploadSweepOutcome(
                successUploadUrl = null,
                failedUploadUrls = deadUploadUrls,
                latencyMs = null
            )
            // The joined per-endpoint errors are appended after a space only when there are any.
            throw IllegalStateException(
                "Relay Upload ueber alle aktiven Datenserver-Routen fehlgeschlagen." +
                    errors.takeIf { it.isNotEmpty() }
                        ?.joinToString(separator = " | ")
                        ?.let { " $it" }
                        .orEmpty(),
                lastUploadError
            )
        } finally {
            prepared.encryptedFile.delete()
        }
    }

    /**
     * Uploads the given bytes as they are, with no encryption, under a random name
     * "fast-envelope-<uuid>"; with extension "json" the URL becomes
     * base/fast-envelope-<uuid>.json.enc. Returns that URL rather than a payload, and writes no
     * timing logs.
     */
    suspend fun uploadFastEnvelopeReference(
        envelopeBytes: ByteArray,
        onProgress: (RelayUploadProgressEvent) -> Unit
    ): String {
        require(isConfigured) { "Relay ist nicht konfiguriert. Setze ALNEMEX_RELAY_BASE_URL oder ALNEMEX_RELAY_ENDPOINTS_JSON fuer Fast-Anhaenge." }
        require(envelopeBytes.isNotEmpty()) { "Fast Envelope ist leer." }
        // A new reference per call, so repeated uploads of the same bytes never overwrite each
        // other.
        val envelopeRef = "fast-envelope-${UUID.randomUUID().toString().lowercase()}"
        val totalBytes = envelopeBytes.size.toLong().coerceAtLeast(1L)
        onProgress(RelayUploadProgressEvent(0L, totalBytes, RelayUploadPhase.Preparing))
        val errors = mutableListOf<String>()
        val failedAttempts = mutableListOf<String>()
        var lastFailure: Throwable? = null
        for (endpoint in orderedUploadEndpoints()) {
            val uploadUrl = relayUploadUrl(endpoint.baseUrl, envelopeRef, "json")
            val startedAt = System.nanoTime()
            try {
                // Sent at the start of each endpoint attempt, so shown progress drops back to 0
                // when the next endpoint is tried.
                onProgress(RelayUploadProgressEvent(0L, totalBytes, RelayUploadPhase.Uploading))
                putEncryptedBlob(uploadUrl, envelopeBytes, endpoint, onProgress)
                val latencyMs = elapsedMillis(startedAt)
                recordUploadSweepOutcome(uploadUrl, failedAttempts, latencyMs)
                AlneMexRelayRouteRuntimeStatus.recordUpload(endpoint, uploadUrl, latencyMs)
                onProgress(RelayUploadProgressEvent(totalBytes, totalBytes, RelayUploadPhase.Finalizing))
                onProgress(RelayUploadProgressEvent(totalBytes, totalBytes, RelayUploadPhase.Completed))
                return uploadUrl
            } catch (error: Throwable) {
                // Cancellation is rethrown before the error is recorded, so a cancelled attempt
                // never appears in the failure text.
                error.throwIfCancellation()
                lastFailure = error
                errors += relayAttemptError(endpoint, error)
                failedAttempts += uploadUrl
            }
        }
        recordUploadSweepOutcome(null, failedAttempts, null)
        throw IllegalStateException(
            buildString {
                append("Fast Envelope Upload ueber alle konfigurierten Datenserver-Endpunkte fehlgeschlagen.")
                if (errors.isNotEmpty()) {
                    append(" ")
                    append(errors.joinToString(" | "))
                }
            },
            lastFailure
        )
    }

    /**
     * Fetches an envelope reference exactly as stored: the trimmed reference is used as the URL,
     * with no relay credentials, no expected size and no decryption.
     */
    suspend fun downloadFastEnvelopeReference(
        envelopeRef: String,
        onProgress: (RelayDownloadProgressEvent) -> Unit = { _ -> }
    ): ByteArray {
        val trimmedRef = envelopeRef.trim()
        require(trimmedRef.isNotEmpty()) { "Fast envelope_ref fehlt." }
        return getEncryptedBlob(
            downloadUrl = trimmedRef,
            relayUser = null,
            relayPassword = null,
            expectedSizeBytes = null,
            onProgress = onProgress
        )
    }

    /**
     * Checks that some endpoint accepts uploads by encrypting a short fixed test text with 1-day
     * retention and trying the endpoints in the normal order. The first success is returned with
     * its URL and latency; the route selector sees the same sweep outcome as a real upload.
     */
    suspend fun verifyConnection(): RelayConnectionTestResult {
        require(isConfigured) { "Datenserver ist nicht konfiguriert." }
        val preparedUpload = prepareEncryptedRelayUpload(
            fileName = "alnemex-relay-connection-test.bin",
            mimeType = "application/octet-stream",
            bytes = "alnemex-relay-connection-test".toByteArray(Charsets.UTF_8),
            retentionDays = 1L
        )
        val errors = mutableListOf<String>()
        val failedAttempts = mutableListOf<String>()
        var lastFailure: Throwable? = null
        for (endpoint in orderedUploadEndpoints()) {
            val uploadUrl = relayUploadUrl(endpoint.baseUrl, preparedUpload.fileId, preparedUpload.extension)
            val startedAt = System.nanoTime()
            try {
                // The test sends no progress to anyone, so an empty callback is passed.
                putEncryptedBlob(uploadUrl, preparedUpload.encryptedBlob, endpoint, onProgress = { _ -> })
                val latencyMs = elapsedMillis(startedAt)
                recordUploadSweepOutcome(uploadUrl, failedAttempts, latencyMs)
                AlneMexRelayRouteRuntimeStatus.recordUpload(endpoint, uploadUrl, latencyMs)
                // The test blob is removed best-effort; a failed delete does not fail the test.
                runCatching { deleteUploadedBlob(uploadUrl, endpoint) }
                // Latency covers only the upload, not the delete that follows it.
                return RelayConnectionTestResult(endpoint, uploadUrl, latencyMs)
            } catch (error: Throwable) {
                error.throwIfCancellation()
                lastFailure = error
                errors += relayAttemptError(endpoint, error)
                failedAttempts += uploadUrl
            }
        }
        recordUploadSweepOutcome(null, failedAttempts, null)
        throw IllegalStateException(
            buildString {
                append("Datenserver-Test fehlgeschlagen.")
                if (errors.isNotEmpty()) {
                    append(" ")
                    append(errors.joinToString(" | "))
                }
            },
            lastFailure
        )
    }

    /**
     * Returns a local file for an attachment, in this order: the persistent copy, a legacy cache
     * copy (moved over), an inline base64 body written out, or a relay download decrypted into
     * place. forceRefresh skips both local checks, and a zero-length file always counts as
     * missing.
     */
    suspend fun resolveAttachmentToCache(
        context: Context,
        payload: ParsedAlneMexChatPayload,
        forceRefresh: Boolean = false,
        onProgress: (RelayDownloadProgressEvent) -> Unit = {},
    ): File {
        val localFile = localAttachmentFile(context, payload)
        // A non-empty persistent file is returned as it is, with no hash check and no progress
        // events.
        if (!forceRefresh && localFile.isFile && localFile.length() > 0L) {
            return localFile
        }

        val legacyFile = legacyLocalAttachmentFile(context, payload)
        if (!forceRefresh && legacyFile.isFile && legacyFile.length() > 0L) {
            // A legacy cache hit is copied into persistent storage. A non-empty file at the new
            // path is never overwritten.
            WalletV2AdvancedPersistenceGate.withExternalMutation {
                localFile.parentFile?.mkdirs()
                if (!localFile.exists() || (localFile.isFile && localFile.length() == 0L)) {
                    legacyFile.copyTo(localFile, overwrite = true)
                }
            }
            // The persistent path is returned even when the copy was skipped because something
            // already exists there.
            return localFile
        }

        // Inline attachments carry their bytes in the payload, so nothing is downloaded and any
        // existing file at the path is overwritten.
        if (payload.type == "file") {
            val bytes = decodeInlinePayload(payload)
            // Finalizing is sent before the write and Completed after it, both with the decoded
            // size.
            onProgress(
                RelayDownloadProgressEvent(
                    downloadedBytes = bytes.size.toLong(),
                    totalBytes = maxOf(bytes.size.toLong(), 1L),
                    phase = RelayDownloadPhase.Finalizing,
                ),
            )
            // File changes under app storage go through withExternalMutation, as do the legacy
            // copy above and the publish of a download.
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

        // Without forceRefresh the early returns ensure the target is missing or empty here, so
        // replaceExisting is true just when a refresh was asked for or an empty placeholder has to
        // be replaced.
        val downloadedBytes = downloadAndDecryptRelayPayloadToFile(
            payload = payload,
            target = localFile,
            replaceExisting = forceRefresh || (localFile.isFile && localFile.length() == 0L),
            onProgress = onProgress,
        )
        // The download method sends only a Finalizing event at the start of decryption; Completed,
        // with the plaintext size, is sent here.
        onProgress(
            RelayDownloadProgressEvent(
                downloadedBytes = downloadedBytes,
                totalBytes = maxOf(downloadedBytes, 1L),
                phase = RelayDownloadPhase.Completed,
            ),
        )
        return localFile
    }

    /**
     * The persistent location: filesDir/alnemex-relay/<base name>.<extension>. The payload's own
     * extension wins over one derived from the name or MIME type, and fileInsideDirectory rejects
     * names that would leave the directory.
     */
    fun localAttachmentFile(
        context: Context,
        payload: ParsedAlneMexChatPayload,
    ): File {
        val fileExtension = payload.fileExtension ?: normalizedFileExtension(
            fileName = payload.fileName.orEmpty(),
            mimeType = payload.mimeType.orEmpty(),
        )
        return fileInsideDirectory(relayStorageDir(context), "${attachmentBaseName(payload)}.$fileExtension")
    }

    /**
     * Looks for a local copy without downloading. A legacy cache hit is copied to the persistent
     * path if that path is empty; if the copy fails with an Exception the legacy file itself is
     * returned, while cancellation and Errors still propagate. Returns null when neither copy
     * exists with content.
     */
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
                    // overwrite=false makes copyTo throw if another caller created the file in the
                    // meantime, which lands in the fallback to the legacy file.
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
                legacyFile
            }
        }

        return null
    }

    /**
     * The older location: the same name as localAttachmentFile but under cacheDir, which the
     * system may clear.
     */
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

    /**
     * Canonical paths resolve ".." and symbolic links before the check, so a name such as
     * "../../x.bin" ends up outside the directory and throws IllegalArgumentException. A name that
     * resolves to the directory itself, such as ".", is refused too. The returned File is the
     * plain, non-canonical one.
     */
    private fun fileInsideDirectory(
        directory: File,
        name: String,
    ): File {
        val file = File(directory, name)
        val base = directory.canonicalFile
        val resolved = file.canonicalFile
        require(resolved != base && resolved.toPath().startsWith(base.toPath())) {
            "Attachment path outside of storage directory"
        }
        return file
    }

    /**
     * Uses the trimmed fileId when present; otherwise "inline-" plus the first 16 hex characters
     * of the SHA-256 of the raw payload text, so the same inline payload always maps to the same
     * file name.
     */
    private fun attachmentBaseName(
        payload: ParsedAlneMexChatPayload,
    ): String {
        return payload.fileId
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: "inline-${sha256Hex(payload.raw.toByteArray()).take(16)}"
    }

    /**
     * Returns the plaintext in memory and caches nothing; inline payloads are decoded, all other
     * types go through the relay download with its normal request path.
     */
    suspend fun resolveAttachmentBytes(payload: ParsedAlneMexChatPayload): ByteArray {
        return when {
            payload.type == "file" -> decodeInlinePayload(payload)
            else -> downloadAndDecryptRelayPayload(
                payload = payload,
            )
        }
    }

    /**
     * Same as resolveAttachmentBytes, except that the relay download is requested with
     * singleAttempt set.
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

    /**
     * Runs the upload on the IO dispatcher so the calling dispatcher is never blocked by network
     * writes.
     */
    private suspend fun putEncryptedBlob(
        uploadUrl: String,
        encryptedBlob: ByteArray,
        endpoint: AlneMexRelayEndpointConfig,
        onProgress: (RelayUploadProgressEvent) -> Unit,
    ) {
        withContext(Dispatchers.IO) {
            putEncryptedBlobScope(uploadUrl, encryptedBlob, endpoint, onProgress)
        }
    }

    /**
     * Fills a timing event from a URI and an endpoint. The host falls back to the endpoint's
     * displayHost when the URI has none; routeKind falls back to region and then "custom", and is
     * empty without an endpoint. Elapsed time is set only when a start time is given.
     */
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
                scheme = uri?.scheme?.lowercase().orEmpty(),
                host = uri?.host?.takeIf { it.isNotBlank() } ?: endpoint?.displayHost.orEmpty(),
                routeKind = endpoint?.routeKind?.ifBlank { endpoint.region }?.ifBlank { "custom" }.orEmpty(),
                byteCount = byteCount,
                elapsedMs = startedAtNanos?.let { elapsedMillis(it) },
                success = success,
                details = details,
            ),
        )
    }

    /**
     * A URL that does not parse becomes a null URI instead of an exception, so logging can never
     * fail an upload.
     */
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

    /**
     * Like putEncryptedBlob but streams from a file, on the IO dispatcher.
     */
    private suspend fun putEncryptedBlobFile(
        uploadUrl: String,
        encryptedFile: File,
        endpoint: AlneMexRelayEndpointConfig,
        onProgress: (RelayUploadProgressEvent) -> Unit,
    ) {
        withContext(Dispatchers.IO) {
            putEncryptedBlobFileScope(uploadUrl, encryptedFile, endpoint, onProgress)
        }
    }

    /**
     * Removes an uploaded blob. For ssh/sftp only the first path candidate is removed; for
     * http/https a DELETE is sent with 10-second timeouts; other schemes do nothing. Failures
     * throw, which verifyConnection ignores by wrapping this call in runCatching.
     */
    private fun deleteUploadedBlob(
        uploadUrl: String,
        endpoint: AlneMexRelayEndpointConfig,
    ) {
        val uploadUri = URI(uploadUrl)
        when (uploadUri.scheme?.lowercase().orEmpty()) {
            "ssh", "sftp" -> {
                withSftpClient(
                    uri = uploadUri,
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
                    // Reading responseCode sends the request; the code itself is not checked.
                    connection.responseCode
                } finally {
                    connection.disconnect()
                }
            }
        }
    }

    /**
     * HTTP PUT of an in-memory blob in 64 KiB chunks, checking cancellation before each chunk and
     * reporting cumulative progress after it. Example: 153600 bytes go out as 65536, 65536 and
     * 22528, with progress 65536, 131072 and 153600. A non-2xx response throws with up to 200
     * characters of the response body.
     */
    fun putEncryptedBlobHTTP(
        uploadUri: URI,
        encryptedBlob: ByteArray,
        username: String,
        password: String,
        cancellationContext: CoroutineContext,
        onProgress: (RelayUploadProgressEvent) -> Unit,
    ) {
        val totalBytes = maxOf(encryptedBlob.size.toLong(), 1L)
        val connection = (uploadUri.toURL().openConnection() as HttpURLConnection).apply {
            requestMethod = "PUT"
            connectTimeout = 30_000
            readTimeout = 120_000
            doOutput = true
            // Fixed-length streaming sends the body without buffering all of it inside the
            // connection, and it requires exactly encryptedBlob.size bytes to be written before
            // the response is read.
            setFixedLengthStreamingMode(encryptedBlob.size)
            setRequestProperty("Content-Type", "application/octet-stream")
            // Basic authentication is added only for a non-blank username; the username and
            // password are both trimmed.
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
            val code = connection.responseCode
            if (code !in 200..299) {
                // The error body is read from errorStream, or from inputStream when there is none;
                // any failure while reading leaves the detail empty instead of hiding the status
                // code.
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

    /**
     * Uploads an in-memory blob over SFTP. Path candidates are tried in order; a failure before
     * the remote file opens moves on to the next candidate, while a failure after it opened ends
     * the upload at once.
     */
    internal fun putEncryptedBlobSFTP(
        uri: URI,
        encryptedBlob: ByteArray,
        username: String,
        password: String,
        cancellationContext: kotlin.coroutines.CoroutineContext,
        onProgress: (RelayUploadProgressEvent) -> Unit
    ) {
        // Credentials come only from the endpoint here; withSftpClient's fallback to user info in
        // the URI is never reached for a blank username.
        if (username.trim().isEmpty()) {
            throw IllegalArgumentException("SFTP Relay Username fehlt.")
        }
        val totalBytes = encryptedBlob.size.toLong().coerceAtLeast(1L)

        withSftpClient(uri, username, password, totalBytes) { sftp ->
            var lastThrowable: Throwable? = null
            for (remotePath in remotePathCandidates(uri)) {
                var opened = false
                try {
                    onProgress(RelayUploadProgressEvent(0L, totalBytes, RelayUploadPhase.Uploading))
                    val openStartedAt = System.nanoTime()
                    logRelayTiming("sftp_bytes_open_start", uri, endpoint = null, byteCount = totalBytes)
                    // CREAT with TRUNC makes an existing remote file be overwritten from its first
                    // byte instead of appended to.
                    val remoteFile = sftp.open(remotePath, setOf(OpenMode.WRITE, OpenMode.CREAT, OpenMode.TRUNC))
                    opened = true
                    logRelayTiming("sftp_bytes_open_done", uri, endpoint = null, byteCount = totalBytes, startedAtNanos = openStartedAt)
                    try {
                        val writeStartedAt = System.nanoTime()
                        logRelayTiming("sftp_bytes_write_start", uri, endpoint = null, byteCount = totalBytes)
                        var offset = 0
                        while (offset < encryptedBlob.size) {
                            cancellationContext.ensureActive()
                            val length = minOf(65_536, encryptedBlob.size - offset)
                            // Each chunk is written at its own offset in the blob, so the remote
                            // file is filled in order.
                            remoteFile.write(offset.toLong(), encryptedBlob, offset, length)
                            offset += length
                            onProgress(
                                RelayUploadProgressEvent(
                                    uploadedBytes = offset.toLong(),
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
                    // A final event at the full size in case the loop ended between reports.
                    onProgress(RelayUploadProgressEvent(totalBytes, totalBytes, RelayUploadPhase.Uploading))
                    // Returns from the withSftpClient block only, which then closes the session
                    // and the client.
                    return@withSftpClient
                } catch (throwable: Throwable) {
                    lastThrowable = throwable
                    // lastThrowable is set before the cancellation check, but a cancellation still
                    // propagates here rather than moving to the next path.
                    throwable.throwIfCancellation()
                    logRelayTiming(
                        "sftp_bytes_attempt_failed",
                        uri,
                        endpoint = null,
                        byteCount = totalBytes,
                        success = false,
                        details = relayTimingError(throwable),
                    )
                    // Once the file has been opened it may already hold partial data, so no other
                    // path is tried and the error is wrapped and thrown.
                    if (opened) {
                        throw IllegalStateException("SFTP Upload fehlgeschlagen.", throwable)
                    }
                }
            }
            // Reached only when no candidate path could be opened; the last open error is the
            // cause.
            throw IllegalStateException("SFTP Upload fehlgeschlagen.", lastThrowable)
        }
    }

    /**
     * HTTP PUT that streams the encrypted file from disk in 64 KiB reads, with cancellation
     * checked before each read and cumulative progress after each write. Write and response
     * timings are logged, and a non-2xx status throws with up to 200 characters of the body.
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
            connectTimeout = 30_000
            readTimeout = 120_000
            doOutput = true
            // Stream the body with its known length instead of buffering it.
            setFixedLengthStreamingMode(totalBytes)
            setRequestProperty("Content-Type", "application/octet-stream")
            val normalizedUsername = username.trim()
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
                        // A short read is forwarded as it is; only -1 ends the loop, so the byte
                        // count always matches what the file held.
                        val read = inputStream.read(buffer)
                        if (read < 0) break
                        outputStream.write(buffer, 0, read)
                        transferred += read
                        onProgress(
                            RelayUploadProgressEvent(
                                uploadedBytes = transferred,
                                totalBytes = totalBytes,
                                phase = RelayUploadPhase.Uploading
                            )
                        )
                    }
                }
            }
            logRelayTiming("http_file_write_done", uri, endpoint = null, byteCount = totalBytes, startedAtNanos = writeStartedAt)
            val responseStartedAt = System.nanoTime()
            // The response is read only after the output stream is closed, which finishes the
            // fixed-length body.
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
                    val stream = connection.errorStream ?: connection.inputStream
                    stream?.bufferedReader(Charsets.UTF_8)?.use { r ->
                        r.readText().take(200)
                    }
                }.getOrNull().orEmpty()
                throw IllegalStateException("Relay Upload fehlgeschlagen ($responseCode): $errorSnippet")
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * SFTP counterpart of putEncryptedBlobFileHTTP, with the same candidate-path rules as
     * putEncryptedBlobSFTP: errors before the open try the next path, errors after it abort.
     */
    internal fun putEncryptedBlobFileSFTP(
        uri: URI,
        encryptedFile: File,
        username: String,
        password: String,
        cancellationContext: kotlin.coroutines.CoroutineContext,
        onProgress: (RelayUploadProgressEvent) -> Unit
    ) {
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
                                // The running byte count doubles as the remote write offset, so
                                // each buffer lands right after the previous one.
                                remoteFile.write(transferred, buffer, 0, read)
                                transferred += read
                                onProgress(
                                    RelayUploadProgressEvent(
                                        uploadedBytes = transferred,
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
                    throwable.throwIfCancellation()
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
            // Every candidate path failed to open; the last error is the cause.
            throw IllegalStateException("SFTP Upload fehlgeschlagen.", lastThrowable)
        }
    }

    /**
     * Decodes an inline attachment. Anything up to and including "base64," is removed, so
     * "data:image/png;base64,iVBO" decodes "iVBO"; without that marker the whole string is
     * decoded. The basic decoder rejects line breaks and other non-alphabet characters with
     * IllegalArgumentException.
     */
    private fun decodeInlinePayload(payload: ParsedAlneMexChatPayload): ByteArray {
        val inline = payload.inlineContentBase64
            ?: throw IllegalArgumentException("Inline-Anhang enthaelt keine Daten.")
        val normalized = inline.substringAfter("base64,", inline)
        return Base64.getDecoder().decode(normalized)
    }

    /**
     * Downloads the whole blob into memory, splits it into the 12-byte nonce and the ciphertext
     * with its 16-byte tag, and decrypts it in one doFinal; a wrong key or altered data makes
     * doFinal throw. The plaintext SHA-256 is compared only when the payload carries one. A size
     * of 0 or less in the payload is treated as unknown.
     */
    private suspend fun downloadAndDecryptRelayPayload(
        payload: ParsedAlneMexChatPayload,
        onProgress: (RelayDownloadProgressEvent) -> Unit = {},
        singleAttempt: Boolean = false
    ): ByteArray {
        val downloadUrl = payload.downloadUrl ?: throw IllegalArgumentException("Relay-Anhang enthaelt keine Download-URL.")
        val key = Base64.getDecoder().decode(payload.keyBase64 ?: throw IllegalArgumentException("Relay-Anhang enthaelt keinen Schluessel."))
        val encrypted = if (singleAttempt) {
            getEncryptedBlobSingleAttemptScope(downloadUrl, payload.relayUser, payload.relayPassword, payload.sizeBytes?.takeIf { it > 0L }, onProgress)
        } else {
            getEncryptedBlob(downloadUrl, payload.relayUser, payload.relayPassword, payload.sizeBytes?.takeIf { it > 0L }, onProgress)
        }
        // At most 12 bytes cannot hold a nonce and any ciphertext, so the blob is refused before
        // the cipher is set up.
        require(encrypted.size > 12) { "Relay-Anhang ist unvollstaendig." }
        val nonce = encrypted.copyOfRange(0, 12)
        val ciphertext = encrypted.copyOfRange(12, encrypted.size)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        val plaintext = cipher.doFinal(ciphertext)
        // Trimmed and lowercased to match the lowercase hex from sha256Hex; an empty value skips
        // the check.
        val expectedHash = payload.sha256Hex?.trim()?.lowercase().orEmpty()
        if (expectedHash.isNotEmpty()) {
            check(sha256Hex(plaintext) == expectedHash) { "Relay-Anhang Hash stimmt nicht." }
        }
        return plaintext
    }

    /**
     * Streaming decryption for large attachments: the encrypted blob is downloaded to a temp file,
     * decrypted through a CipherInputStream into a .part file next to the target, hashed while it
     * is written, and published only once the hash matches. Returns the plaintext byte count; the
     * encrypted temp file is deleted in every case.
     */
    private suspend fun downloadAndDecryptRelayPayloadToFile(
        payload: ParsedAlneMexChatPayload,
        target: File,
        replaceExisting: Boolean,
        onProgress: (RelayDownloadProgressEvent) -> Unit = {}
    ): Long {
        // Cancellation is checked explicitly inside the blocking copy loop, which has no
        // suspension points.
        val currentJob = coroutineContext
        val downloadUrl = payload.downloadUrl ?: throw IllegalArgumentException("Relay-Anhang enthaelt keine Download-URL.")
        val key = Base64.getDecoder().decode(payload.keyBase64 ?: throw IllegalArgumentException("Relay-Anhang enthaelt keinen Schluessel."))
        val encryptedFile = getEncryptedBlobFile(
            downloadUrl = downloadUrl,
            relayUser = payload.relayUser,
            relayPassword = payload.relayPassword,
            expectedSizeBytes = payload.sizeBytes?.takeIf { it > 0L },
            onProgress = onProgress
        )
        try {
            currentJob.ensureActive()
            // More than 12 bytes are required so that readFully can take the whole nonce.
            require(encryptedFile.length() > 12L) { "Relay-Anhang ist unvollstaendig." }
            target.parentFile?.mkdirs()
            // The .part file sits in the target's own directory, so the rename in
            // publishRelayOwnedTemporaryFile stays within one file system;
            // runWithRelayOwnedTemporaryFile deletes it if anything below throws.
            val temporary = File.createTempFile(target.nameWithoutExtension, ".part", target.parentFile)
            return runWithRelayOwnedTemporaryFile(temporary) { ownedTemporary ->
                val digest = MessageDigest.getInstance("SHA-256")
                var sizeBytes = 0L
                encryptedFile.inputStream().use { encryptedInput ->
                    val nonce = ByteArray(12)
                    readFully(encryptedInput, nonce)
                    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                    cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
                    // Progress during decryption reports the plaintext size from the payload, or 1
                    // when unknown; only this one Finalizing event is sent before the loop.
                    val totalBytes = payload.sizeBytes?.takeIf { it > 0L } ?: 1L
                    onProgress(RelayDownloadProgressEvent(0L, totalBytes, RelayDownloadPhase.Finalizing))
                    CipherInputStream(encryptedInput, cipher).use { plainInput ->
                        FileOutputStream(ownedTemporary).use { output ->
                            val buffer = ByteArray(64 * 1024)
                            while (true) {
                                currentJob.ensureActive()
                                val count = plainInput.read(buffer)
                                if (count < 0) break
                                // Checked again after the blocking read, so a cancellation during
                                // the read writes nothing further.
                                currentJob.ensureActive()
                                output.write(buffer, 0, count)
                                digest.update(buffer, 0, count)
                                sizeBytes += count.toLong()
                            }
                        }
                    }
                }
                val expectedHash = payload.sha256Hex?.trim()?.lowercase().orEmpty()
                // The same lowercase hex format as sha256Hex, so the two can be compared as
                // strings.
                val actualHash = digest.digest().joinToString("") { "%02x".format(it) }
                check(expectedHash.isEmpty() || actualHash == expectedHash) { "Relay-Anhang Hash stimmt nicht." }
                // A last cancellation check, so a cancelled download never replaces the target.
                currentJob.ensureActive()
                WalletV2AdvancedPersistenceGate.withExternalMutation {
                    // The publish may keep an identical existing target and drop the .part file,
                    // or throw on a conflict when replaceExisting is false.
                    publishRelayOwnedTemporaryFile(ownedTemporary, target, sizeBytes, actualHash, replaceExisting)
                }
                sizeBytes
            }
        } finally {
            encryptedFile.delete()
        }
    }

    /**
     * Fills target completely, since a single read may return fewer bytes than asked for; reaching
     * the end first throws IllegalStateException.
     */
    @Throws(IOException::class)
    private fun readFully(input: FileInputStream, target: ByteArray) {
        var offset = 0
        while (offset < target.size) {
            val count = input.read(target, offset, target.size - offset)
            if (count < 0) {
                throw IllegalStateException("Relay-Anhang ist unvollstaendig.")
            }
            offset += count
        }
    }

    /**
     * Joins the upload endpoints of every config in config order; with pool health on, the
     * selector reorders the endpoints within each config. An endpoint equal to one seen earlier
     * keeps only its first position, so configs A [e1, e2] and B [e2, e3] give [e1, e2, e3].
     */
    private suspend fun orderedUploadEndpoints(): List<AlneMexRelayEndpointConfig> {
        val result = mutableListOf<AlneMexRelayEndpointConfig>()
        val seen = mutableSetOf<AlneMexRelayEndpointConfig>()
        for (config in uploadConfigs) {
            val endpoints = if (recordsAutomaticPoolHealth) {
                routeSelector.orderedEndpoints(config.uploadEndpoints)
            } else {
                config.uploadEndpoints
            }
            for (endpoint in endpoints) {
                if (seen.add(endpoint)) result += endpoint
            }
        }
        return result
    }

    /**
     * The selector hears sweep outcomes only when pool health is on, matching the ordering in
     * orderedUploadEndpoints.
     */
    private fun recordUploadSweepOutcome(
        successUploadUrl: String?,
        failedUploadUrls: List<String>,
        latencyMs: Double?
    ) {
        if (recordsAutomaticPoolHealth) {
            routeSelector.recordUploadSweepOutcome(successUploadUrl, failedUploadUrls, latencyMs)
        }
    }

    /**
     * Searches the endpoints of all credential configs in order, so the first config's endpoints
     * take precedence.
     */
    internal fun credentialsFor(uri: URI): Pair<String, String>? {
        return relayCredentialsFor(uri, credentialConfigs.flatMap { it.endpoints })
    }

    /**
     * Moves the download onto the IO dispatcher and passes its arguments through unchanged.
     */
    private suspend fun getEncryptedBlob(
        downloadUrl: String,
        relayUser: String?,
        relayPassword: String?,
        expectedSizeBytes: Long?,
        onProgress: (RelayDownloadProgressEvent) -> Unit
    ): ByteArray = withContext(Dispatchers.IO) {
        getEncryptedBlobWork(downloadUrl, relayUser, relayPassword, expectedSizeBytes, onProgress)
    }

    /**
     * One direct request with no retry: http/https go to getEncryptedBlobHTTP and sftp to
     * getEncryptedBlobSFTP; any other scheme, ssh included, is refused. coroutineContext here is
     * the IO block's own context, which the helpers use for their cancellation checks.
     */
    private suspend fun getEncryptedBlobSingleAttempt(
        downloadUrl: String,
        relayUser: String,
        relayPassword: String,
        expectedSizeBytes: Long?,
        onProgress: (RelayDownloadProgressEvent) -> Unit,
    ): ByteArray = withContext(Dispatchers.IO) {
        coroutineContext.ensureActive()
        val relayUrl = URI.create(downloadUrl)
        when (relayUrl.scheme?.lowercase(Locale.ROOT)) {
            "http", "https" -> getEncryptedBlobHTTP(relayUrl, relayUser, relayPassword, expectedSizeBytes, coroutineContext, onProgress)
            "sftp" -> getEncryptedBlobSFTP(relayUrl, relayUser, relayPassword, expectedSizeBytes, coroutineContext, onProgress)
            else -> throw IllegalArgumentException("Nicht unterstützte Relay-Download-URL: $downloadUrl")
        }
    }

    /**
     * Same scheme dispatch as getEncryptedBlobSingleAttempt, but the result is a temp file that
     * the caller owns and must delete.
     */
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

    /**
     * HTTP GET of an encrypted blob into memory. A non-2xx status throws
     * RelayHttpDownloadException with the code. The progress total is the largest of
     * Content-Length, the expected plaintext size plus 28, and 1: an expected 1000 bytes with no
     * Content-Length gives 1028. If more bytes arrive than expected, the total grows with them.
     */
    @Throws(IOException::class)
    internal fun getEncryptedBlobHTTP(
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
        if (trimmedUser.isNotEmpty()) {
            val credentials = "$trimmedUser:${relayPassword.trim()}".toByteArray(Charsets.UTF_8)
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials))
        }
        // On cancellation the connection is closed from the completion handler, which breaks a
        // read that is blocked in the stream.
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
            // The handler is disposed first, then the connection closed; the final ensureActive
            // turns a run that was cancelled while finishing into a CancellationException instead
            // of a returned result.
            cancellationHandle?.dispose()
            connection.disconnect()
            cancellationContext.ensureActive()
        }
    }

    /**
     * Like getEncryptedBlobHTTP, but streams into a temp file in the default temp directory.
     * runWithRelayOwnedTemporaryFile deletes it on any throw; on success the caller owns it and
     * must delete it.
     */
    @Throws(IOException::class)
    internal fun getEncryptedBlobFileHTTP(
        uri: URI,
        relayUser: String,
        relayPassword: String,
        expectedSizeBytes: Long?,
        cancellationContext: kotlin.coroutines.CoroutineContext,
        onProgress: (RelayDownloadProgressEvent) -> Unit,
    ): File {
        val tempFile = File.createTempFile("alnemex-relay-download-", ".enc")
        return runWithRelayOwnedTemporaryFile(tempFile) { ownedTemp ->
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

    /**
     * Downloads over SFTP into a temp file and returns its content in memory; the temp file is
     * deleted in every case. Path candidates are tried in order until one transfers;
     * allowPathFallback=false limits this to the first candidate.
     */
    @Throws(IOException::class)
    internal fun getEncryptedBlobSFTP(
        uri: URI,
        relayUser: String,
        relayPassword: String,
        expectedSizeBytes: Long?,
        cancellationContext: kotlin.coroutines.CoroutineContext,
        onProgress: (RelayDownloadProgressEvent) -> Unit,
        allowPathFallback: Boolean = true,
    ): ByteArray {
        require(relayUser.trim().isNotEmpty()) { "SFTP Relay Username fehlt." }
        val tempFile = File.createTempFile("alnemex-relay-download-", ".enc")
        try {
            withSftpClient(uri, relayUser, relayPassword, cancellationContext = cancellationContext) { sftpClient ->
                var lastError: Throwable? = null
                // A candidate that fails is skipped unless the failure is a cancellation; the last
                // error becomes the cause if none succeeds.
                for (candidate in remotePathCandidates(uri).let { if (allowPathFallback) it else it.take(1) }) {
                    try {
                        cancellationContext.ensureActive()
                        // A failed stat only costs the size estimate; the estimate falls back to
                        // the expected plaintext plus 28, then 1, and a file that is really
                        // missing fails in get.
                        val size = runCatching { sftpClient.stat(candidate).size }.getOrNull()?.takeIf { it > 0L }
                            ?: expectedSizeBytes?.plus(12L)?.plus(16L)
                            ?: 1L
                        // The listener is set on the client's shared fileTransfer before each
                        // attempt, and it checks cancellation on every progress tick so a
                        // cancellation aborts the copy from inside.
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
                        error.throwIfCancellation()
                        cancellationContext.ensureActive()
                    }
                }
                throw IllegalStateException("SFTP Download fehlgeschlagen.", lastError)
            }
            // Checked again after the session is torn down, so a cancelled run never returns
            // bytes.
            cancellationContext.ensureActive()
            return tempFile.readBytes()
        } finally {
            tempFile.delete()
        }
    }

    /**
     * SFTP counterpart of getEncryptedBlobFileHTTP: every path candidate is tried and the
     * downloaded temp file is returned to the caller, who owns it; on a throw the file is deleted.
     */
    @Throws(IOException::class)
    internal fun getEncryptedBlobFileSFTP(
        uri: URI,
        relayUser: String,
        relayPassword: String,
        expectedSizeBytes: Long?,
        cancellationContext: kotlin.coroutines.CoroutineContext,
        onProgress: (RelayDownloadProgressEvent) -> Unit,
    ): File {
        require(relayUser.trim().isNotEmpty()) { "SFTP Relay Username fehlt." }
        val tempFile = File.createTempFile("alnemex-relay-download-", ".enc")
        return runWithRelayOwnedTemporaryFile(tempFile) { ownedTemp ->
            withSftpClient(uri, relayUser, relayPassword, cancellationContext = cancellationContext) { sftpClient ->
                var lastError: Throwable? = null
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
                        error.throwIfCancellation()
                        cancellationContext.ensureActive()
                    }
                }
                throw IllegalStateException("SFTP Download fehlgeschlagen.", lastError)
            }
            cancellationContext.ensureActive()
            ownedTemp
        }
    }

    /**
     * Builds the metadata for an in-memory upload: a normalised display name and MIME type, a
     * derived extension, a random lowercase UUID as the file id, ISO-8601 UTC timestamps cut to
     * milliseconds, and the encrypted blob with its key and plaintext hash. A retention of 0 days
     * becomes 1.
     */
    private fun prepareEncryptedRelayUpload(
        fileName: String,
        mimeType: String,
        bytes: ByteArray,
        retentionDays: Long,
    ): PreparedRelayUpload {
        val normalizedFileName = AlneMexRelayPayloadFileNamePolicy.normalizedDisplayName(fileName)
        // An empty MIME type after trimming becomes application/octet-stream, so the extension
        // lookup still has a value.
        val normalizedMimeType = mimeType.trim().lowercase(Locale.ROOT).ifEmpty { "application/octet-stream" }
        val extension = normalizedFileExtension(normalizedFileName, normalizedMimeType)
        val displayId = UUID.randomUUID().toString().lowercase(Locale.ROOT)
        val prepared = prepareEncryptedRelayBlob(bytes)
        val uploadedAt = Instant.now().truncatedTo(ChronoUnit.MILLIS)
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

    /**
     * The result of in-memory encryption: IV plus ciphertext, the key as base64, and the plaintext
     * SHA-256 as lowercase hex.
     */
    private data class PreparedRelayBlob(
        val encryptedBlob: ByteArray,
        val keyBase64: String,
        val sha256Hex: String,
    )

    /**
     * Streams the source file through AES-GCM into a temp file laid out as IV, ciphertext and tag,
     * hashing the plaintext as it reads. The temp file goes into the source file's directory when
     * that is a directory, otherwise into the default temp directory, and it is deleted if
     * anything throws.
     */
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
         * Kotlin's lowercase() without a locale is locale-independent, so this gives the same
         * result as the Locale.ROOT form in prepareEncryptedRelayUpload.
         */
        val safeMimeType = mimeType.trim().lowercase().ifEmpty { "application/octet-stream" }
        val fileExtension = normalizedFileExtension(
            fileName = safeDisplayName,
            mimeType = safeMimeType,
        )
        val fileId = UUID.randomUUID().toString().lowercase()
        val encryptedBlobFile = File.createTempFile(
            "alnemex-relay-upload-",
            ".enc",
            sourceFile.parentFile?.takeIf { it.isDirectory },
        )
        /**
         * A new 32-byte key and 12-byte IV for every upload, so no key and IV pair is ever reused.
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
                        cancellationContext.ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        plaintextDigest.update(buffer, 0, read)
                        // GCM may return null or nothing from update, so only non-empty output is
                        // written.
                        cipher.update(buffer, 0, read)
                            ?.takeIf { it.isNotEmpty() }
                            ?.let(output::write)
                    }
                    // doFinal returns the remaining ciphertext plus the 16-byte tag, so the file
                    // ends up 28 bytes longer than the plaintext.
                    cipher.doFinal()
                        .takeIf { it.isNotEmpty() }
                        ?.let(output::write)
                }
            }
        } catch (throwable: Throwable) {
            encryptedBlobFile.delete()
            throw throwable
        }

        val createdAt = Instant.now().truncatedTo(ChronoUnit.MILLIS)
        val expiresAt = createdAt.plus(retentionDays.coerceAtLeast(1L), ChronoUnit.DAYS)
        return PreparedRelayFileUpload(
            fileId = fileId,
            extension = fileExtension,
            fileName = safeDisplayName,
            mimeType = safeMimeType,
            sizeBytes = sizeBytes.toInt(),
            createdAt = createdAt.toString(),
            expiresAt = expiresAt.toString(),
            keyBase64 = Base64.getEncoder().encodeToString(key),
            sha256Hex = plaintextDigest.digest().joinToString(separator = "") { "%02x".format(it) },
            encryptedFile = encryptedBlobFile,
            encryptedSizeBytes = encryptedBlobFile.length(),
        )
    }

    /**
     * One-shot AES-GCM of an in-memory array with a new key and IV; the blob is IV followed by
     * ciphertext and tag, so 5 input bytes give a 33-byte blob.
     */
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

    /**
     * Takes the text after the last dot, lowercased and cut down to letters and digits, at most 12
     * characters: "Report.P-D_F" gives "pdf". A name with no dot, or only symbols after it, falls
     * back to the MIME table, and an unknown MIME type gives "bin".
     */
    private fun normalizedFileExtension(fileName: String, mimeType: String): String {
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

    /**
     * Lowercase hex SHA-256, 64 characters; the same format is used for payload hashes and cache
     * names.
     */
    private fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256")
            .digest(bytes)
            .joinToString(separator = "") { byte -> "%02x".format(byte) }

    /**
     * The legacy location under cacheDir; the directory is created on each call if it is missing.
     */
    private fun relayCacheDir(context: Context): File =
        File(context.cacheDir, "alnemex-relay").apply { mkdirs() }

    /**
     * The persistent location under filesDir; the directory is created on each call if it is
     * missing.
     */
    private fun relayStorageDir(context: Context): File =
        File(context.filesDir, "alnemex-relay").apply { mkdirs() }

    /**
     * Metadata and the encrypted bytes of an in-memory upload, kept until one endpoint accepts the
     * blob.
     */
    private data class PreparedRelayUpload(
        val fileId: String,
        val extension: String,
        val fileName: String,
        val mimeType: String,
        val sizeBytes: Int,
        val createdAt: String,
        val expiresAt: String,
        val keyBase64: String,
        val sha256Hex: String,
        val encryptedBlob: ByteArray,
    ) {
        /**
         * Builds the chat payload after a successful upload. The download URL is the upload URL,
         * which must not contain user info, and the endpoint's trimmed credentials are included
         * only when non-blank.
         */
        fun payloadFor(
            uploadUrl: String,
            endpoint: AlneMexRelayEndpointConfig,
            caption: String?,
            durationSeconds: Double?,
            waveformBars: List<Float>?,
            qualityTier: String?,
        ): String = AlneMexChatPayload.buildRelayFileReferencePayload(
            fileId = fileId,
            fileName = fileName,
            sizeBytes = sizeBytes,
            mimeType = mimeType,
            sha256Hex = sha256Hex,
            fileExtension = extension,
            createdAt = createdAt,
            expiresAt = expiresAt,
            downloadUrl = requireRelayReferenceUrlWithoutUserInfo(uploadUrl),
            keyBase64 = keyBase64,
            relayUser = endpoint.username.trim().takeIf { it.isNotEmpty() },
            relayPassword = endpoint.password.trim().takeIf { it.isNotEmpty() },
            caption = caption,
            durationSeconds = durationSeconds,
            waveformBars = waveformBars,
            qualityTier = qualityTier,
        )
    }

    /**
     * Like PreparedRelayUpload, but the ciphertext stays in a temp file with its length;
     * uploadFileReferencePayloadFromFile deletes that file when it is done.
     */
    private data class PreparedRelayFileUpload(
        val fileId: String,
        val extension: String,
        val fileName: String,
        val mimeType: String,
        val sizeBytes: Int,
        val createdAt: String,
        val expiresAt: String,
        val keyBase64: String,
        val sha256Hex: String,
        val encryptedFile: File,
        val encryptedSizeBytes: Long,
    ) {
        /**
         * Same payload construction as PreparedRelayUpload.payloadFor, from the file-based
         * metadata.
         */
        fun payloadFor(
            uploadUrl: String,
            endpoint: AlneMexRelayEndpointConfig,
            caption: String?,
            durationSeconds: Double?,
            waveformBars: List<Float>?,
            qualityTier: String?,
        ): String = AlneMexChatPayload.buildRelayFileReferencePayload(
            fileId = fileId,
            fileName = fileName,
            sizeBytes = sizeBytes,
            mimeType = mimeType,
            sha256Hex = sha256Hex,
            fileExtension = extension,
            createdAt = createdAt,
            expiresAt = expiresAt,
            downloadUrl = requireRelayReferenceUrlWithoutUserInfo(uploadUrl),
            keyBase64 = keyBase64,
            relayUser = endpoint.username.trim().takeIf { it.isNotEmpty() },
            relayPassword = endpoint.password.trim().takeIf { it.isNotEmpty() },
            caption = caption,
            durationSeconds = durationSeconds,
            waveformBars = waveformBars,
            qualityTier = qualityTier,
        )
    }
}

// Two private value types describe a prepared relay upload, one with the encrypted file on disk
// and one with the encrypted bytes in memory, and each builds the file-reference payload for its upload.

const val alneMexRelayUsDirectHost = "us-direct.relay.example"

const val alneMexRelayLogicalStorage2Host = "logical-eu.relay.example"

const val alneMexRelayEuBypassHost = "eu-bypass.relay.example"

/**
 * Private aliases that the trial-relay matching below compares against lowercased hosts.
 */
private const val trialRelayUsHost = alneMexRelayUsDirectHost

private const val trialRelayEuHost = alneMexRelayLogicalStorage2Host

private const val trialRelayEuBypassHost = alneMexRelayEuBypassHost

internal val trialRelayEuBypassHosts = setOf(trialRelayEuBypassHost)

/**
 * Any of these hosts in an endpoint list makes withOfficialTrialRelayRoutes add the missing
 * official routes.
 */
private val officialTrialRelayHosts = setOf(trialRelayUsHost, trialRelayEuHost, trialRelayEuBypassHost)

/**
 * True when the host is one of the two EU trial hosts, or when a trial-flagged endpoint names
 * region "eu" or "europe", or a routeKind containing "eu" or "europe", all compared after trimming
 * and lowercasing. A non-trial endpoint on another host never matches.
 */
private fun isEuropeanTrialRelay(config: AlneMexRelayEndpointConfig): Boolean {
    val region = config.region.trim().lowercase()
    val routeKind = config.routeKind.trim().lowercase()
    val host = config.uri?.host?.lowercase().orEmpty()
    return host == trialRelayEuHost ||
        host == trialRelayEuBypassHost ||
        (config.usesTrialRelay && (
            region == "eu" ||
                region == "europe" ||
                routeKind.contains("eu") ||
                routeKind.contains("europe")
            ))
}

/**
 * Builds the config bundle from build-time settings through the runtime settings; pool health is
 * recorded only when the route policy's source is the automatic pool.
 */
internal fun runtimeRelayClientConfigs(): AlneMexRelayClientConfigs {
    val buildConfig = AlneMexRelayConfig.fromBuildConfigOnly()
    val snapshot = AlneMexRelayRuntimeSettings.routePolicy(buildConfig)
    return AlneMexRelayClientConfigs(
        uploadConfigs = AlneMexRelayRuntimeSettings.uploadConfigs(buildConfig),
        credentialConfigs = AlneMexRelayRuntimeSettings.credentialConfigs(buildConfig),
        recordsAutomaticPoolHealth = snapshot.source == RelayUploadRouteSource.AutomaticPool
    )
}

/**
 * Parses the trimmed URL only to reject it when it does not parse or has user info; the original
 * untrimmed string is returned as it was passed in.
 */
internal fun requireRelayReferenceUrlWithoutUserInfo(rawUrl: String): String {
    val uri = runCatching { URI(rawUrl.trim()) }.getOrElse {
        throw IllegalArgumentException("Relay reference URL is invalid.")
    }
    if (uri.rawUserInfo != null) {
        throw IllegalArgumentException("Relay reference URL must not contain embedded credentials.")
    }
    return rawUrl
}

internal fun relayCredentialsFor(
    uri: URI,
    endpoints: List<AlneMexRelayEndpointConfig>
): Pair<String, String>? {
    val host = uri.host?.lowercase().orEmpty()
    val cacheKey = host
        .takeIf { it.isNotEmpty() }
        ?.let { "$it:${uri.port.takeIf { value -> value > 0 } ?: defaultPort(uri.scheme)}" }
        .orEmpty()
    val endpoint = endpoints.firstOrNull { it.cacheKey == cacheKey }
        ?: endpoints.firstOrNull { it.uri?.host?.lowercase() == host && host.isNotEmpty() }
        ?: endpoints.firstOrNull { host in setOf(trialRelayEuHost, trialRelayEuBypassHost) && isEuropeanTrialRelay(it) }
        ?: return null
    val username = endpoint.username.trim()
    // A match with a blank username ends the search with null, even if a later endpoint has
    // credentials.
    if (username.isEmpty()) return null
    return username to endpoint.password.trim()
}

internal fun parseRelayEndpoints(
    baseUrl: String,
    baseUrls: String,
    endpointsJson: String,
    username: String,
    password: String
): List<AlneMexRelayEndpointConfig> {
    val endpointsFromJson = parseRelayEndpointsJson(endpointsJson)
    if (endpointsFromJson.isNotEmpty()) return endpointsFromJson

    return buildList {
        baseUrl.trim().takeIf { it.isNotEmpty() }?.let(::add)
        baseUrls
            .split(',', ';', '\n')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .forEach(::add)
    }
        .distinct()
        .map {
            AlneMexRelayEndpointConfig(
                baseUrl = it,
                username = username,
                password = password
            )
        }
        .filter { it.isUsable }
}

/**
 * Removes endpoints with a duplicate cacheKey, keeping the first, and, if any official trial host
 * is present, adds a US route and an EU-bypass route that copy scheme, port, path and credentials
 * from a template, unless an endpoint with the same cacheKey is already there. A list without
 * official hosts comes back only de-duplicated; an empty list is returned as it is.
 */
internal fun List<AlneMexRelayEndpointConfig>.withOfficialTrialRelayRoutes(): List<AlneMexRelayEndpointConfig> {
    if (isEmpty()) return this
    val uniqueEndpoints = fold(mutableListOf<AlneMexRelayEndpointConfig>()) { result, endpoint ->
        if (result.none { it.cacheKey == endpoint.cacheKey }) {
            result += endpoint
        }
        result
    }
    val officialEndpoints = uniqueEndpoints.filter { endpoint ->
        endpoint.uri?.host?.lowercase() in officialTrialRelayHosts
    }
    if (officialEndpoints.isEmpty()) return uniqueEndpoints
    // The EU template prefers an EU host and the US template the US host; each falls back to the
    // first official endpoint.
    val euProtocolTemplate = officialEndpoints.firstOrNull { endpoint ->
        endpoint.uri?.host?.lowercase() in setOf(trialRelayEuHost, trialRelayEuBypassHost)
    } ?: officialEndpoints.first()
    val usProtocolTemplate = officialEndpoints.firstOrNull { endpoint ->
        endpoint.uri?.host?.lowercase() == trialRelayUsHost
    }

    val missingOfficialRoutes = listOfNotNull(
        officialTrialRelayEndpoint(
            template = usProtocolTemplate ?: officialEndpoints.first(),
            host = trialRelayUsHost,
            region = "us",
            routeKind = "trial-us"
        ),
        officialTrialRelayEndpoint(
            template = euProtocolTemplate,
            host = trialRelayEuBypassHost,
            region = "eu",
            routeKind = "trial-eu-bypass"
        )
    ).filter { endpoint -> uniqueEndpoints.none { it.cacheKey == endpoint.cacheKey } }

    return uniqueEndpoints + missingOfficialRoutes
}

/**
 * Copies a template onto another host, keeping scheme, port, path, query, fragment and
 * credentials, and marks it as a trial route with the given region and routeKind. Returns null
 * when the template has no URI, has user info, or the new URI cannot be built.
 */
private fun officialTrialRelayEndpoint(
    template: AlneMexRelayEndpointConfig,
    host: String,
    region: String,
    routeKind: String
): AlneMexRelayEndpointConfig? {
    val uri = template.uri ?: return null
    if (uri.rawUserInfo != null) return null
    val replacementUri = runCatching {
        URI(uri.scheme, null, host, uri.port, uri.path, uri.query, uri.fragment)
    }.getOrElse { return null }
    return template.copy(
        baseUrl = replacementUri.toString(),
        region = region,
        routeKind = routeKind,
        usesTrialRelay = true
    )
}

/**
 * Accepts a top-level JSON array or an object with an "endpoints" array; each entry may use
 * "baseUrl" or "url", "username" or "user", "password" or "pass", and "routeKind" or "kind".
 * Non-object entries, unusable endpoints and duplicate cacheKeys are skipped, and any parse error
 * gives an empty list, which makes parseRelayEndpoints fall back to plain URLs.
 */
private fun parseRelayEndpointsJson(rawJson: String): List<AlneMexRelayEndpointConfig> {
    val trimmed = rawJson.trim()
    if (trimmed.isEmpty()) return emptyList()

    return runCatching {
        val entries = if (trimmed.startsWith("[")) {
            JSONArray(trimmed)
        } else {
            JSONObject(trimmed).optJSONArray("endpoints") ?: JSONArray()
        }
        buildList<AlneMexRelayEndpointConfig> {
            for (index in 0 until entries.length()) {
                val json = entries.optJSONObject(index) ?: continue
                val endpoint = AlneMexRelayEndpointConfig(
                    baseUrl = json.optString("baseUrl").ifBlank { json.optString("url") }.trim(),
                    username = json.optString("username").ifBlank { json.optString("user") },
                    password = json.optString("password").ifBlank { json.optString("pass") },
                    region = json.optString("region"),
                    routeKind = json.optString("routeKind").ifBlank { json.optString("kind") },
                    usesTrialRelay = json.optBoolean("usesTrialRelay", json.optBoolean("trial", false))
                )
                if (endpoint.isUsable && none { it.cacheKey == endpoint.cacheKey }) {
                    add(endpoint)
                }
            }
        }
    }.getOrElse { emptyList() }
}

/**
 * Downloads one exact Relay URL.
 *
 * A failed attempt is retried only for the same URL.
 */
suspend fun <T> runExactRelayDownloadWithRetry(
    downloadUrl: String,
    waitBeforeRetry: suspend (Long) -> Unit = { delay(it) },
    fetch: suspend (String) -> T
): T {
    // single() throws unless the retry policy produces exactly one URL.
    val exactUrl = AlneMexRelayDownloadRetryPolicy.exactAttemptUrls(downloadUrl).single()
    var lastError: Throwable? = null
    // At most two fetches; after a failure the policy decides whether the second one happens, with
    // a 250 ms wait before it.
    repeat(2) { zeroBasedAttempt ->
        val attemptNumber = zeroBasedAttempt + 1
        try {
            return fetch(exactUrl)
        } catch (error: Throwable) {
            // Cancellation is never retried and leaves at once.
            error.throwIfCancellation()
            lastError = error
            if (!AlneMexRelayDownloadRetryPolicy.shouldRetry(error, attemptNumber)) throw error
            waitBeforeRetry(250L)
        }
    }
    // Reached only when both attempts failed and the policy allowed retrying, so lastError is set.
    throw requireNotNull(lastError)
}

/**
 * A single fetch of the same exact URL, with no retry.
 */
suspend fun <T> runExactRelayDownloadOnce(
    downloadUrl: String,
    fetch: suspend (String) -> T
): T {
    return fetch(AlneMexRelayDownloadRetryPolicy.exactAttemptUrls(downloadUrl).single())
}

/**
 * Trimmed and lowercased first, so "H.example:443" and "h.example:443 " give the same 64-character
 * hex fingerprint.
 */
fun relayRouteFingerprint(cacheKey: String): String {
    return MessageDigest.getInstance("SHA-256")
        .digest(cacheKey.trim().lowercase().toByteArray())
        .joinToString(separator = "") { byte -> "%02x".format(byte) }
}

/**
 * Measures how long an authenticated HEAD request (HTTP) or a stat of the route path (SFTP)
 * takes on the given relay route. Returns null when the route cannot be reached.
 */
internal suspend fun measureAuthenticatedRelayRouteLatency(
    endpoint: AlneMexRelayEndpointConfig
): Double? {
    val uri = endpoint.uri ?: return null
    val started = System.nanoTime()
    return try {
        when (uri.scheme?.lowercase()) {
            "http", "https" -> {
                val connection = (uri.toURL().openConnection() as HttpURLConnection)
                // Closing the connection on cancellation breaks a blocked connect or read.
                val handle = coroutineContext[Job]?.invokeOnCompletion {
                    if (it is CancellationException) {
                        connection.disconnect()
                    }
                }
                try {
                    connection.requestMethod = "HEAD"
                    // Short timeouts, 3 s to connect and 4 s to read, so a dead route ends the
                    // probe quickly.
                    connection.connectTimeout = 3_000
                    connection.readTimeout = 4_000
                    val username = endpoint.username.trim()
                    if (username.isNotEmpty()) {
                        connection.setRequestProperty(
                            "Authorization",
                            "Basic ${Base64.getEncoder().encodeToString("$username:${endpoint.password.trim()}".toByteArray())}"
                        )
                    }
                    connection.connect()
                    // A non-2xx status counts as unreachable: the error is caught below and the
                    // result is null.
                    if (connection.responseCode !in 200..299) error("Check failed.")
                } finally {
                    handle?.dispose()
                    connection.disconnect()
                }
                coroutineContext.ensureActive()
                (System.nanoTime() - started) / 1_000_000.0
            }
            "sftp", "ssh" -> {
                // The SFTP probe times connect, password authentication, session setup and a stat
                // of the URL path, or "/" when the path is blank.
                withSftpClient(
                    uri = uri,
                    username = endpoint.username,
                    password = endpoint.password,
                    byteCount = null,
                    cancellationContext = coroutineContext,
                    connectTimeoutMillis = 3_000,
                    socketTimeoutMillis = 4_000
                ) { sftp ->
                    sftp.stat(uri.path?.takeIf { it.isNotBlank() } ?: "/")
                }
                coroutineContext.ensureActive()
                (System.nanoTime() - started) / 1_000_000.0
            }
            else -> error("unsupported relay probe scheme")
        }
    } catch (cause: CancellationException) {
        throw cause
    } catch (_: Throwable) {
        null
    }
}

private fun <T> withSftpClient(
    uri: URI,
    username: String,
    password: String,
    byteCount: Long? = null,
    cancellationContext: CoroutineContext? = null,
    connectTimeoutMillis: Int = 15_000,
    socketTimeoutMillis: Int = 30_000,
    block: (SFTPClient) -> T
): T {
    cancellationContext?.ensureActive()
    val host = uri.host?.trim().orEmpty().ifEmpty {
        throw IllegalArgumentException("SFTP Relay Host fehlt.")
    }
    val endpointUsername = username.trim().ifEmpty {
        uri.userInfo?.substringBefore(':')?.let(::decodeUrlComponent).orEmpty()
    }.ifEmpty {
        throw IllegalArgumentException("SFTP Relay Username fehlt.")
    }
    val endpointPassword = password.trim().ifEmpty {
        uri.userInfo?.substringAfter(':', "")?.let(::decodeUrlComponent).orEmpty()
    }
    val port = uri.port.takeIf { it > 0 } ?: 22
    // Runs before SSHClient is created so the library's provider is registered for the session.
    ensureModernBouncyCastleProvider()
    val client = SSHClient(androidSshConfig())
    // On cancellation the client is disconnected and closed from the completion handler, which
    // breaks blocking connect, auth or transfer calls.
    val contextHandle = cancellationContext?.get(Job)?.invokeOnCompletion { cause ->
        if (cause is CancellationException) {
            runCatching { client.disconnect() }
            runCatching { client.close() }
        }
    }
    // Host keys are checked against the app's known-hosts file described at
    // relayKnownHostsVerifier.
    client.addHostKeyVerifier(relayKnownHostsVerifier())
    client.connectTimeout = connectTimeoutMillis
    client.timeout = socketTimeoutMillis
    return try {
        cancellationContext?.ensureActive()
        val connectStarted = System.nanoTime()
        AlneMexRelayTimingLogger.log(
            AlneMexRelayTimingEvent(
                phase = "sftp_connect_start",
                scheme = uri.scheme?.lowercase().orEmpty(),
                host = host,
                routeKind = "",
                byteCount = byteCount,
                success = true,
                elapsedMs = null
            )
        )
        cancellationContext?.ensureActive()
        client.connect(host, port)
        AlneMexRelayTimingLogger.log(
            AlneMexRelayTimingEvent(
                phase = "sftp_connect_done",
                scheme = uri.scheme?.lowercase().orEmpty(),
                host = host,
                routeKind = "",
                byteCount = byteCount,
                elapsedMs = (System.nanoTime() - connectStarted) / 1_000_000.0,
                success = true
            )
        )
        val authStarted = System.nanoTime()
        cancellationContext?.ensureActive()
        client.authPassword(endpointUsername, endpointPassword)
        AlneMexRelayTimingLogger.log(
            AlneMexRelayTimingEvent(
                phase = "sftp_auth_done",
                scheme = uri.scheme?.lowercase().orEmpty(),
                host = host,
                routeKind = "",
                byteCount = byteCount,
                elapsedMs = (System.nanoTime() - authStarted) / 1_000_000.0,
                success = true
            )
        )
        val sessionStarted = System.nanoTime()
        // use closes the SFTP session before the finally block disconnects and closes the client.
        client.newSFTPClient().use { sftp ->
            AlneMexRelayTimingLogger.log(
                AlneMexRelayTimingEvent(
                    phase = "sftp_session_done",
                    scheme = uri.scheme?.lowercase().orEmpty(),
                    host = host,
                    routeKind = "",
                    byteCount = byteCount,
                    elapsedMs = (System.nanoTime() - sessionStarted) / 1_000_000.0,
                    success = true
                )
            )
            block(sftp)
        }
    } catch (error: Throwable) {
        // The failure log keeps the first message line cut to 180 characters, or the class name,
        // and the error is rethrown unchanged.
        AlneMexRelayTimingLogger.log(
            AlneMexRelayTimingEvent(
                phase = "sftp_client_failed",
                scheme = uri.scheme?.lowercase().orEmpty(),
                host = host,
                routeKind = "",
                byteCount = byteCount,
                success = false,
                details = error.message
                    ?.lineSequence()
                    ?.firstOrNull()
                    ?.take(180)
                    ?: error.javaClass.simpleName,
                elapsedMs = null
            )
        )
        throw error
    } finally {
        contextHandle?.dispose()
        runCatching { client.disconnect() }
        runCatching { client.close() }
        // A cancellation that happened during the run replaces the result or the original error
        // with a CancellationException.
        cancellationContext?.ensureActive()
    }
}

/**
 * The relay config carries no host key, so a host's key is recorded in the app's files on the
 * first connect and a different key for the same host and port is refused afterwards.
 */
private fun relayKnownHostsVerifier(): OpenSSHKnownHosts {
    // The app context must be registered with the route health runtime before any SFTP connect;
    // without it this throws IllegalStateException.
    val context = AlneMexRelayRouteHealthRuntime.appContext
        ?: throw IllegalStateException("SFTP Relay known hosts fehlen.")
    return object : OpenSSHKnownHosts(File(context.filesDir, "alnemex-relay-known-hosts")) {
        override fun hostKeyUnverifiableAction(hostname: String, key: PublicKey): Boolean {
            // The new key is added to the in-memory entries and the file is rewritten before the
            // connection goes on.
            entries().add(OpenSSHKnownHosts.HostEntry(null, hostname, KeyType.fromKey(key), key))
            write()
            return true
        }
    }
}

/**
 * Copies in 64 KiB reads, checking cancellation before and after each blocking read and reporting
 * the running total after each write. Reads of 65536 and 36864 bytes give callbacks of 65536 and
 * then 102400. Returns the total byte count.
 */
@Throws(IOException::class)
fun copyRelayDownloadStreamCooperatively(
    input: InputStream,
    output: OutputStream,
    cancellationContext: CoroutineContext,
    onProgress: (Long) -> Unit = {}
): Long {
    val buffer = ByteArray(64 * 1024)
    var totalBytes = 0L
    while (true) {
        cancellationContext.ensureActive()
        val bytesRead = input.read(buffer)
        if (bytesRead < 0) break
        cancellationContext.ensureActive()
        output.write(buffer, 0, bytesRead)
        totalBytes += bytesRead
        onProgress(totalBytes)
    }
    // A final check so a cancellation that arrived at end of stream still throws rather than
    // returning.
    cancellationContext.ensureActive()
    return totalBytes
}

/**
 * Runs [block] on a temporary download file and deletes that file when the block throws.
 */
fun <T> runWithRelayOwnedTemporaryFile(
    temporaryFile: File,
    block: (File) -> T
): T {
    return try {
        block(temporaryFile)
    } catch (cause: Throwable) {
        // The result of delete is ignored; the original error is rethrown.
        temporaryFile.delete()
        throw cause
    }
}

/**
 * Moves a completed temporary file to [target].
 *
 * An existing target with the expected length and hash is kept and the temporary file is
 * removed. When renaming fails and no target exists, the file is copied and the temporary
 * file is deleted afterwards.
 */
fun publishRelayOwnedTemporaryFile(
    temporaryFile: File,
    target: File,
    expectedLength: Long,
    expectedSha256: String,
    replaceExisting: Boolean
) {
    // The temporary file must be a regular file with exactly the expected length, or nothing is
    // published.
    if (!temporaryFile.isFile || temporaryFile.length() != expectedLength) {
        throw IllegalStateException("Relay-Anhang Temporaerdatei ist unvollstaendig.")
    }
    if (target.exists()) {
        // The hash is computed only when the length matches, because && stops at the first false.
        val sameVerifiedFile = target.isFile &&
            target.length() == expectedLength &&
            relayFileSha256Hex(target) == expectedSha256
        if (sameVerifiedFile) {
            // A failed delete counts only if the file still exists afterwards.
            if (!temporaryFile.delete() && temporaryFile.exists()) {
                throw IllegalStateException("Relay-Anhang Temporaerdatei konnte nicht bereinigt werden.")
            }
            return
        }
        // A different existing target is replaced only when replaceExisting is set and the rename
        // succeeds; otherwise the conflict error leaves the temporary file in place, and in the
        // download path runWithRelayOwnedTemporaryFile then deletes it.
        if (!replaceExisting || !temporaryFile.renameTo(target)) {
            throw IllegalStateException("Relay-Anhang Zielkonflikt.")
        }
        return
    }
    // When the rename fails the content is copied instead; overwrite=false makes the copy throw if
    // a target appeared in the meantime.
    if (!temporaryFile.renameTo(target)) {
        temporaryFile.copyTo(target, overwrite = false)
        if (!temporaryFile.delete() && temporaryFile.exists()) {
            throw IllegalStateException("Relay-Anhang Temporaerdatei konnte nicht bereinigt werden.")
        }
    }
}

/**
 * Streams the file through SHA-256 in 64 KiB reads and returns lowercase hex, the same format as
 * the hashes it is compared with.
 */
fun relayFileSha256Hex(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
    }
    return digest.digest().joinToString(separator = "") { byte -> "%02x".format(byte) }
}

private fun androidSshConfig(): AndroidConfig = AndroidConfig()

/**
 * Checks first without a lock; under the lock it checks again, removes any provider named "BC"
 * that is not this library's class and inserts the library's provider at position 1. As the most
 * preferred provider it is also chosen for the Cipher and MessageDigest lookups in this process
 * that name no provider.
 */
private fun ensureModernBouncyCastleProvider() {
    val existing = Security.getProvider("BC")?.javaClass?.name
    if (existing == BouncyCastleProvider::class.java.name) return
    synchronized(BouncyCastleProvider::class.java) {
        val refreshed = Security.getProvider("BC")?.javaClass?.name
        if (refreshed == BouncyCastleProvider::class.java.name) return
        if (refreshed != null) {
            // Replace a different provider registered under "BC".
            Security.removeProvider("BC")
        }
        Security.insertProviderAt(BouncyCastleProvider(), 1)
    }
}

/**
 * Decodes the raw URI path and returns it in both absolute and relative form, the form as written
 * first: "/relay/a%20b.enc" gives "/relay/a b.enc" and then "relay/a b.enc". URLDecoder also turns
 * "+" into a space. An empty path or "/" throws IllegalArgumentException.
 */
internal fun remotePathCandidates(uri: URI): List<String> {
    val rawPath = uri.rawPath
        ?.takeIf { it.isNotBlank() && it != "/" }
        ?: throw IllegalArgumentException("SFTP Relay Dateipfad fehlt.")
    val decodedPath = decodeUrlComponent(rawPath).trim()
    return buildList {
        if (decodedPath.startsWith("/")) {
            add(decodedPath)
            add(decodedPath.trimStart('/'))
        } else {
            add(decodedPath)
            add("/$decodedPath")
        }
    }.distinct()
}

private fun decodeUrlComponent(value: String): String {
    return URLDecoder.decode(value, Charsets.UTF_8.name())
}

/**
 * Walks the cause chain and throws the first CancellationException it finds, so an IOException
 * caused by a cancellation still cancels. A cause that points to itself ends the walk, and a null
 * receiver does nothing.
 */
internal fun Throwable?.throwIfCancellation() {
    var current: Throwable? = this
    while (current != null) {
        if (current is CancellationException) throw current
        if (current.cause === current) break
        current = current.cause
    }
}

/**
 * Any unknown or missing scheme, including sftp and ssh, maps to 22.
 */
internal fun defaultPort(scheme: String?): Int {
    return when (scheme?.lowercase()) {
        "http" -> 80
        "https" -> 443
        "ftp" -> 21
        "ftps" -> 990
        else -> 22
    }
}
