package com.alnemex.android.chat

import java.util.UUID

class AlneMexRelayMediaClient(private val isConfigured: Boolean) {
    suspend fun uploadFastEnvelopeReference(
        envelopeBytes: ByteArray,
        onProgress: (RelayUploadProgressEvent) -> Unit
    ): String {
        require(isConfigured) { "Relay ist nicht konfiguriert. Setze ALNEMEX_RELAY_BASE_URL oder ALNEMEX_RELAY_ENDPOINTS_JSON fuer Fast-Anhaenge." }
        require(envelopeBytes.isNotEmpty()) { "Fast Envelope ist leer." }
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
                onProgress(RelayUploadProgressEvent(0L, totalBytes, RelayUploadPhase.Uploading))
                putEncryptedBlob(uploadUrl, envelopeBytes, endpoint, onProgress)
                val latencyMs = startedAt.elapsedMillis()
                recordUploadSweepOutcome(uploadUrl, failedAttempts, latencyMs)
                AlneMexRelayRouteRuntimeStatus.recordUpload(endpoint, uploadUrl, latencyMs)
                onProgress(RelayUploadProgressEvent(totalBytes, totalBytes, RelayUploadPhase.Finalizing))
                onProgress(RelayUploadProgressEvent(totalBytes, totalBytes, RelayUploadPhase.Completed))
                return uploadUrl
            } catch (error: Throwable) {
                throwIfCancellation(error)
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
                putEncryptedBlob(uploadUrl, preparedUpload.encryptedBlob, endpoint, onProgress = { _ -> })
                val latencyMs = startedAt.elapsedMillis()
                recordUploadSweepOutcome(uploadUrl, failedAttempts, latencyMs)
                AlneMexRelayRouteRuntimeStatus.recordUpload(endpoint, uploadUrl, latencyMs)
                // The test blob is removed best-effort; a failed delete does not fail the test.
                runCatching { deleteUploadedBlob(uploadUrl, endpoint) }
                return RelayConnectionTestResult(endpoint, uploadUrl, latencyMs)
            } catch (error: Throwable) {
                throwIfCancellation(error)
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

}
