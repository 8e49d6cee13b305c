package com.alnemex.android.chat

import java.io.File
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext

class AlneMexRelayMediaClient(
    private val retentionDays: Long,
    private val isConfigured: Boolean
) {
    // Validates the source file, prepares the encrypted upload, and tries each relay
    // endpoint in turn until one accepts the blob. The encrypted temp file is always deleted.
    suspend fun uploadFileReferencePayloadFromFile(
        fileName: String,
        mimeType: String,
        sourceFile: File,
        sizeBytes: Long,
        caption: String,
        durationSeconds: Double?,
        waveformBars: List<Float>?,
        qualityTier: String?,
        onProgress: (RelayUploadProgressEvent) -> Unit
    ): String {
        require(isConfigured) {
            "Relay ist nicht konfiguriert. Setze ALNEMEX_RELAY_BASE_URL oder ALNEMEX_RELAY_ENDPOINTS_JSON fuer grosse Anhaenge."
        }
        require(sourceFile.isFile && sourceFile.canRead()) {
            "Datei konnte nicht gelesen werden."
        }
        require(sizeBytes > 0) {
            "Datei ist leer."
        }
        // The payload format cannot carry a size above Int.MAX_VALUE, so larger files are rejected
        // before any encryption work.
        require(sizeBytes <= Int.MAX_VALUE.toLong()) {
            "Datei ist zu gross fuer das aktuelle AlneMex Payload-Format."
        }
        onProgress(
            RelayUploadProgressEvent(
                encryptedBytesUploaded = 0,
                encryptedTotalBytes = sizeBytes.coerceAtLeast(1L),
                phase = RelayUploadPhase.Preparing
            )
        )
        val prepareStartedAt = System.nanoTime()
        AlneMexRelayTimingLogger.log(
            AlneMexRelayTimingEvent(
                name = "prepare_file_start",
                baseUrl = "",
                uploadUrl = "",
                serverId = "local",
                sizeBytes = sizeBytes,
                durationMs = null,
                success = true
            )
        )
        // Preparation runs on the IO dispatcher and is given the current coroutine context so that
        // it can observe cancellation.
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
        AlneMexRelayTimingLogger.log(
            AlneMexRelayTimingEvent(
                name = "prepare_file_done",
                baseUrl = "",
                uploadUrl = "",
                serverId = "local",
                durationMs = elapsedMillis(prepareStartedAt),
                sizeBytes = prepared.encryptedSizeBytes,
                success = true
            )
        )
        // The try starts only after preparation succeeds, so the temp file is deleted on success,
        // on total failure and on cancellation; if preparation throws, there is no prepared file
        // to delete.
        try {
            onProgress(
                RelayUploadProgressEvent(
                    encryptedBytesUploaded = 0,
                    encryptedTotalBytes = prepared.encryptedSizeBytes.coerceAtLeast(1L),
                    phase = RelayUploadPhase.Uploading
                )
            )
            val deadUploadUrls = mutableListOf<String>()
            val errors = mutableListOf<String>()
            var lastUploadError: Throwable? = null
            orderedUploadEndpoints().forEach { endpoint ->
                val uploadUrl = relayUploadUrl(
                    baseUrl = endpoint.baseUrl,
                    fileId = prepared.fileId,
                    extension = prepared.extension
                )
                val attemptStartedAt = System.nanoTime()
                logEndpointTiming(
                    phase = "endpoint_file_upload_start",
                    uploadUrl = uploadUrl,
                    endpoint = endpoint,
                    byteCount = prepared.encryptedSizeBytes
                )
                try {
                    putEncryptedBlobFile(
                        uploadUrl = uploadUrl,
                        encryptedFile = prepared.encryptedFile,
                        endpoint = endpoint,
                        onProgress = onProgress
                    )
                    val latencyMs = elapsedMillis(attemptStartedAt)
                    // A successful sweep also reports the URLs that failed before it in this
                    // sweep.
                    recordUploadSweepOutcome(
                        successUploadUrl = uploadUrl,
                        failedUploadUrls = deadUploadUrls,
                        latencyMs = latencyMs
                    )
                    AlneMexRelayRouteRuntimeStatus.recordUpload(
                        endpoint = endpoint,
                        uploadUrl = uploadUrl,
                        latencyMs = latencyMs
                    )
                    logEndpointTiming(
                        phase = "endpoint_file_upload_done",
                        uploadUrl = uploadUrl,
                        endpoint = endpoint,
                        startedAtNanos = attemptStartedAt,
                        byteCount = prepared.encryptedSizeBytes
                    )
                    // Finalizing and Completed are both sent with the full encrypted size, one
                    // right after the other.
                    onProgress(
                        RelayUploadProgressEvent(
                            encryptedBytesUploaded = prepared.encryptedSizeBytes,
                            encryptedTotalBytes = prepared.encryptedSizeBytes.coerceAtLeast(1L),
                            phase = RelayUploadPhase.Finalizing
                        )
                    )
                    onProgress(
                        RelayUploadProgressEvent(
                            encryptedBytesUploaded = prepared.encryptedSizeBytes,
                            encryptedTotalBytes = prepared.encryptedSizeBytes.coerceAtLeast(1L),
                            phase = RelayUploadPhase.Completed
                        )
                    )
                    // This returns from the whole function, not only from the forEach lambda, so
                    // the remaining endpoints are skipped; the finally block still deletes the
                    // temp file.
                    return prepared.payloadFor(
                        uploadUrl = uploadUrl,
                        endpoint = endpoint,
                        caption = caption,
                        durationSeconds = durationSeconds,
                        waveformBars = waveformBars,
                        qualityTier = qualityTier
                    )
                } catch (exception: Throwable) {
                    // Runs before the failure bookkeeping, so a cancellation that is rethrown here
                    // is not counted as a dead endpoint and stops the sweep instead of moving to
                    // the next route.
                    throwIfCancellation(exception)
                    errors += relayAttemptError(endpoint, exception)
                    deadUploadUrls += uploadUrl
                    logEndpointTiming(
                        phase = "endpoint_file_upload_failed",
                        uploadUrl = uploadUrl,
                        endpoint = endpoint,
                        startedAtNanos = attemptStartedAt,
                        byteCount = prepared.encryptedSizeBytes,
                        success = false,
                        details = relayTimingError(exception)
                    )
                    lastUploadError = exception
                }
            }
            // Reached only if no endpoint accepted the blob, including when there are no endpoints
            // at all.
            recordUploadSweepOutcome(
                successUploadUrl = null,
                failedUploadUrls = deadUploadUrls,
                latencyMs = null
            )
            // With no endpoints tried, the message has no error suffix and the cause is null;
            // otherwise the per-endpoint errors are joined with " | ", and the cause is the last
            // failure.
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
}
