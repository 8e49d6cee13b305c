/*
 * Holds the recovery state of one accepted chat attachment as an immutable record, and the
 * constructor rejects any inconsistent combination of fields. The init block bounds identifiers,
 * lengths and sizes, and links the content source, camera capture and publication fields to one
 * another. It then checks that the current checkpoint has every artifact its stage needs. Kotlin
 * data class copy() runs the same init block, so a caller that advances the checkpoint must set
 * the matching fields in the same copy call.
 */
package com.alnemex.android.ui.wallet

import java.io.File

data class ChatAcceptedAttachmentRecoveryItem(
    val uploadId: String,
    val index: Int,
    val sourceUri: String?,
    val cameraSourcePath: String?,
    val cameraKind: ChatCameraCaptureKind?,
    val persistableGrantTaken: Boolean,
    val fileName: String,
    val mimeType: String,
    val sizeBytes: Long?,
    val sourceRelativePath: String?,
    val preparedRelativePath: String?,
    val preparedFileName: String?,
    val preparedMimeType: String?,
    val preparedSizeBytes: Long?,
    val qualityTier: String?,
    val stableCreatedAtMillis: Long,
    val stableFastMessageId: String,
    val stableGroupEventId: String,
    val relayPayload: String?,
    val durableReference: String?,
    val checkpoint: ChatAcceptedAttachmentCheckpoint,
    val captureSessionId: String? = null,
    val cameraPublishedUri: String? = null,
    val cameraPublished: Boolean = false,
    val lastFailureClass: String? = null,
    val voiceDurationMillis: Int? = null,
    val voiceWaveformBars: List<Float>? = null,
    val visualWidthPx: Int? = null,
    val visualHeightPx: Int? = null,
    val handoffBatchId: String = uploadId,
    val handoffBatchIndex: Int = 0,
    val handoffBatchSize: Int = 1
) {
    /**
     * Each failing require throws IllegalArgumentException, so no invalid item can exist.
     */
    init {
        require(recoveryOpaqueIdPattern.matches(uploadId))
        // The position cap matches the batch size cap of 50 below, so valid indices are 0 to 49.
        require(index in 0 until 50)
        require(recoveryOpaqueIdPattern.matches(handoffBatchId))
        require(handoffBatchSize in 1..50)
        // A batch of size 3 allows indices 0, 1 and 2. With the defaults of size 1, only index 0
        // passes.
        require(handoffBatchIndex in 0 until handoffBatchSize)
        require(fileName.isNotBlank() && fileName.length <= 512)
        require(mimeType.isNotBlank() && mimeType.length <= 160)
        sourceUri?.let { source ->
            require(source.isNotBlank() && source.length <= 8_192)
            require(source.substringBefore(':', missingDelimiterValue = "")
                .equals("content", ignoreCase = true))
        }
        cameraSourcePath?.let { source ->
            require(source.isNotBlank() && source.length <= 4_096)
            require(File(source).isAbsolute)
        }
        // Taken with the next check, the camera path, camera kind and capture session id must be
        // all set or all null.
        require((cameraSourcePath == null) == (cameraKind == null))
        require((cameraKind == null) == (captureSessionId == null))
        captureSessionId?.let { opaqueId ->
            require(recoveryOpaqueIdPattern.matches(opaqueId))
        }
        // A persistable grant is allowed only for an item that came from a content source, not
        // from the camera.
        require(!persistableGrantTaken || cameraKind == null)
        // An item must come from at least one source.
        require(sourceUri != null || cameraSourcePath != null)
        // Zero-byte sizes are rejected. The upper bound is 2^32 bytes inclusive.
        require(sizeBytes == null || sizeBytes in 1L..4_294_967_296L)
        require(preparedSizeBytes == null || preparedSizeBytes in 1L..4_294_967_296L)
        require(stableCreatedAtMillis > 0L)
        require(recoveryStableFastIdPattern.matches(stableFastMessageId))
        require(recoveryStableGroupEventIdPattern.matches(stableGroupEventId))
        sourceRelativePath?.let(::requireSafeRecoveryRelativeName)
        preparedRelativePath?.let(::requireSafeRecoveryRelativeName)
        preparedFileName?.let { name ->
            require(name.isNotBlank() && name.length <= 512)
        }
        preparedMimeType?.let { type ->
            require(type.isNotBlank() && type.length <= 160)
        }
        relayPayload?.let { payload ->
            require(payload.isNotBlank() && payload.length <= 262_144)
        }
        durableReference?.let { reference ->
            require(reference.isNotBlank() && reference.length <= 512)
        }
        cameraPublishedUri?.let { source ->
            require(cameraKind != null)
            require(source.length <= 8_192)
            require(source.substringBefore(':', missingDelimiterValue = "")
                .equals("content", ignoreCase = true))
        }
        // The published flag and the published URI must agree, so a URI can never be recorded
        // without setting the flag.
        require(cameraPublished == (cameraPublishedUri != null))
        lastFailureClass?.let { failureClass ->
            require(recoveryFailureClassPattern.matches(failureClass))
        }
        voiceDurationMillis?.let { duration ->
            require(duration in 1..86_400_000)
        }
        voiceWaveformBars?.let { waveform ->
            require(waveform.isNotEmpty() && waveform.size <= 256)
            // NaN and infinite values fail isFinite before the range check.
            require(waveform.all { value -> value.isFinite() && value in 0f..1f })
        }
        require((visualWidthPx == null) == (visualHeightPx == null))
        visualWidthPx?.let { width ->
            val height = visualHeightPx ?: return@let
            // Width and height are validated as a pair. The early return is never taken, because
            // the check above already ensures both are present.
            require(chatVisualMediaDimensions(width, height) != null)
        }
        // Each checkpoint requires the artifacts produced by the steps before it.
        when (checkpoint) {
            ChatAcceptedAttachmentCheckpoint.Accepted -> Unit
            ChatAcceptedAttachmentCheckpoint.SourceReady ->
                require(sourceRelativePath != null)
            ChatAcceptedAttachmentCheckpoint.PreparedReady ->
                require(
                    sourceRelativePath != null &&
                        preparedRelativePath != null &&
                        preparedSizeBytes != null
                )
            // This stage and PublishAttempted do not re-check sourceRelativePath, while Durable
            // requires it again.
            ChatAcceptedAttachmentCheckpoint.RelayPayloadReady ->
                require(preparedRelativePath != null && relayPayload != null)
            ChatAcceptedAttachmentCheckpoint.PublishAttempted ->
                require(preparedRelativePath != null && relayPayload != null)
            ChatAcceptedAttachmentCheckpoint.Durable ->
                require(
                    sourceRelativePath != null &&
                        preparedRelativePath != null &&
                        relayPayload != null &&
                        durableReference != null
                )
            ChatAcceptedAttachmentCheckpoint.Cancelled -> Unit
            ChatAcceptedAttachmentCheckpoint.Failed ->
                require(lastFailureClass != null)
            // Expired needs the exact failure class "Expired", while Failed accepts any class that
            // matches the pattern.
            ChatAcceptedAttachmentCheckpoint.Expired ->
                require(lastFailureClass == "Expired")
        }
    }
}
