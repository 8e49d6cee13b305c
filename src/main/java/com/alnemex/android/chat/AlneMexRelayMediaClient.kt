package com.alnemex.android.chat

import java.security.SecureRandom

class AlneMexRelayMediaClient private constructor(
    configs: AlneMexRelayClientConfigs
) {
    constructor() : this(runtimeRelayClientConfigs())

    /**
     * Explicitly given configs never record automatic pool health.
     */
    constructor(config: AlneMexRelayConfig) : this(
        AlneMexRelayClientConfigs(
            uploadConfigs = listOf(config),
            credentialConfigs = listOf(config),
            recordsAutomaticPoolHealth = false
        )
    )

    /**
     * The upload config stays first in the credential list, ahead of credentialConfig.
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
     * Unconfigured endpoints are dropped and duplicates are removed. Credential configs are
     * deduplicated but not filtered.
     */
    private val uploadConfigs = configs.uploadConfigs.filter { it.isConfigured }.distinct()
    private val credentialConfigs = configs.credentialConfigs.distinct()
    private val recordsAutomaticPoolHealth = configs.recordsAutomaticPoolHealth
    /**
     * Retention comes from the first configured upload endpoint. The 7-day fallback only applies
     * when there is none, and then isConfigured rejects uploads anyway.
     */
    private val retentionDays = uploadConfigs.firstOrNull()?.retentionDays ?: 7L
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
        // A failed require throws IllegalArgumentException before any bytes are prepared.
        require(isConfigured) {
            "Relay ist nicht konfiguriert. Setze ALNEMEX_RELAY_BASE_URL oder ALNEMEX_RELAY_ENDPOINTS_JSON fuer grosse Anhaenge."
        }
        require(bytes.isNotEmpty()) { "Datei ist leer." }
        onProgress(RelayUploadProgressEvent(0L, bytes.size.toLong().coerceAtLeast(1L), RelayUploadPhase.Preparing))
        val prepareStartedAt = System.nanoTime()
        AlneMexRelayTimingLogger.log(
            AlneMexRelayTimingEvent(
                phase = "prepare_bytes_start",
                uploadUrl = "",
                endpointIdentity = "",
                routeClass = "local",
                byteCount = bytes.size.toLong(),
                durationMs = null,
                success = true
            )
        )
        val preparedUpload = prepareEncryptedRelayUpload(
            fileName = fileName,
            mimeType = mimeType,
            bytes = bytes,
            retentionDays = retentionDays
        )
        AlneMexRelayTimingLogger.log(
            AlneMexRelayTimingEvent(
                phase = "prepare_bytes_done",
                uploadUrl = "",
                endpointIdentity = "",
                routeClass = "local",
                durationMs = elapsedMillis(prepareStartedAt),
                byteCount = preparedUpload.encryptedBlob.size.toLong(),
                success = true
            )
        )
        // The total switches from the plain byte count to the encrypted blob size.
        // coerceAtLeast(1) keeps the total non-zero for progress ratios.
        onProgress(RelayUploadProgressEvent(0L, preparedUpload.encryptedBlob.size.toLong().coerceAtLeast(1L), RelayUploadPhase.Uploading))
        val failures = mutableListOf<String>()
        val attemptedUploadUrls = mutableListOf<String>()
        var lastFailure: Throwable? = null
        for (endpointConfig in orderedUploadEndpoints()) {
            val uploadUrl = relayUploadUrl(
                baseUrl = endpointConfig.baseUrl,
                fileId = preparedUpload.fileId,
                extension = preparedUpload.extension
            )
            val uploadStartedAt = System.nanoTime()
            logEndpointTiming(
                phase = "endpoint_upload_start",
                uploadUrl = uploadUrl,
                endpoint = endpointConfig,
                byteCount = preparedUpload.encryptedBlob.size.toLong()
            )
            // runCatching is inline, so the return inside it leaves the function on the first
            // success. An exception from onProgress, logging or recordUploadSweepOutcome after the
            // PUT also counts as a failure of this endpoint, and the next endpoint is then tried.
            runCatching {
                putEncryptedBlob(
                    uploadUrl = uploadUrl,
                    encryptedBlob = preparedUpload.encryptedBlob,
                    endpoint = endpointConfig,
                    onProgress = onProgress
                )
                val durationMs = elapsedMillis(uploadStartedAt)
                // Only the URLs that failed before this one are passed. The successful URL is
                // added to attemptedUploadUrls only in the failure branch.
                recordUploadSweepOutcome(
                    successUploadUrl = uploadUrl,
                    failedUploadUrls = attemptedUploadUrls,
                    latencyMs = durationMs
                )
                AlneMexRelayRouteRuntimeStatus.recordUpload(endpointConfig, uploadUrl, durationMs)
                logEndpointTiming(
                    phase = "endpoint_upload_done",
                    uploadUrl = uploadUrl,
                    endpoint = endpointConfig,
                    byteCount = preparedUpload.encryptedBlob.size.toLong(),
                    startedAtNanos = uploadStartedAt
                )
                val encryptedBytes = preparedUpload.encryptedBlob.size.toLong()
                // Finalizing and Completed are emitted back to back, both with completed equal to
                // total.
                onProgress(RelayUploadProgressEvent(encryptedBytes, encryptedBytes.coerceAtLeast(1L), RelayUploadPhase.Finalizing))
                onProgress(
                    RelayUploadProgressEvent(
                        completedBytes = encryptedBytes,
                        totalBytes = encryptedBytes.coerceAtLeast(1L),
                        phase = RelayUploadPhase.Completed
                    )
                )
                return preparedUpload.payloadFor(
                    uploadUrl = uploadUrl,
                    endpointConfig = endpointConfig,
                    caption = caption,
                    durationSeconds = durationSeconds,
                    waveformBars = waveformBars,
                    qualityTier = qualityTier
                )
            }.onFailure { error ->
                lastFailure = error
                // This runs before the error is recorded or logged, so anything it throws ends the
                // sweep at once and skips the final sweep record.
                throwIfCancellation(error)
                failures += relayAttemptError(endpointConfig, error)
                attemptedUploadUrls += uploadUrl
                logEndpointTiming(
                    phase = "endpoint_upload_failed",
                    uploadUrl = uploadUrl,
                    endpoint = endpointConfig,
                    byteCount = preparedUpload.encryptedBlob.size.toLong(),
                    startedAtNanos = uploadStartedAt,
                    success = false,
                    details = relayTimingError(error)
                )
            }
        }

        // This is reached when every endpoint failed or none was returned. In that case failures
        // may be empty and lastFailure null.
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
        throw IllegalStateException(detail, lastFailure)
    }

    private companion object {
        const val fileKeySizeBytes = 32
        const val nonceSizeBytes = 12
        const val tagSizeBits = 128
        private val secureRandom = SecureRandom()
    }
}
